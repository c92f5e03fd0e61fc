// Stand-in for the Google Maps renderer (absent on this host): a circle on the map, holding what
// how large its options said it was when it was added, and a tag.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final List<Circle> onMap;
    private final double radius;
    private Object tag;

    public Circle(CircleOptions options, List<Circle> onMap) {
        this.onMap = onMap;
        radius = options.radius;
    }

    public double getRadius() {
        return radius;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void remove() {
        onMap.remove(this);
    }
}
