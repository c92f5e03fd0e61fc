/*
 * Packages four ints and a tag into a Runnable that calls the static
 * CellTracker.logMyMethodLResult with them in the same order. This lets the call be posted to a
 * handler or another thread, and create is the only builder.
 */
package com.example.myandroid;

/**
 * Holds no tracker reference because the target is static, so a pending task keeps no tracker
 * instance alive. Values are fixed at construction.
 */
final class MyMethodLRunnable implements Runnable {
    private final int a;
    private final int b;
    private final int c;
    private final int d;
    private final String TAG;

    private MyMethodLRunnable(int a, int b, int c, int d, String TAG) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.TAG = TAG;
    }

    static Runnable create(int a, int b, int c, int d, String TAG) {
        return new MyMethodLRunnable(a, b, c, d, TAG);
    }

    @Override
    public void run() {
        CellTracker.logMyMethodLResult(this.a, this.b, this.c, this.d, this.TAG);
    }
}
