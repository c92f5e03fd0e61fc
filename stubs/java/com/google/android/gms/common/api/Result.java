// Stand-in for Google Play services (absent on this host): a result that carries a status.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
