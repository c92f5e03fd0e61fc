// Stand-in for Google Play services (absent on this host): a result worked out when it is asked
// for, handed to its callback on the main looper as the real services do.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Supplier;

public class PendingResult<R extends Result> {
    private final Supplier<R> producer;

    public PendingResult(Supplier<R> producer) {
        this.producer = producer;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(producer.get()));
    }
}
