// Stand-in for a Flurry SDK part (com.flurry.android): the settings the app's ad
// controller n is built with.
package com.flurry.android;

import android.os.Handler;

final class a {

    /** api key */
    final String a;
    /** the app's package */
    final String b;
    /** install id (made anew each run: the stand-in keeps nothing) */
    final long c;
    /** session id: wall-clock time of the session start */
    final long d;
    /** elapsedRealtime at the session start */
    final long e;
    /** base of canvas urls */
    final String f;
    /** base of click urls */
    final String g;
    /** where the canvas launches run */
    final Handler h;

    a(String apiKey, String packageName, long installId, long sessionId, long start,
            String canvasBase, String clickBase, Handler handler) {
        this.a = apiKey;
        this.b = packageName;
        this.c = installId;
        this.d = sessionId;
        this.e = start;
        this.f = canvasBase;
        this.g = clickBase;
        this.h = handler;
    }
}
