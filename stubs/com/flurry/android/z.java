// Stand-in for a Flurry SDK part (com.flurry.android): logging through android.util.Log
// (a debug, b info, c error, d warning).
package com.flurry.android;

import android.util.Log;

final class z {

    private z() {
    }

    static void a(String tag, String msg) {
        Log.d(tag, msg);
    }

    static void b(String tag, String msg) {
        Log.i(tag, msg);
    }

    static void c(String tag, String msg) {
        Log.e(tag, msg);
    }

    static void d(String tag, String msg) {
        Log.w(tag, msg);
    }

    static void c(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    static void d(String tag, String msg, Throwable t) {
        Log.w(tag, msg, t);
    }
}
