// Stand-in for a Flurry SDK part (com.flurry.android): the ad manager under the app's
// controller n. The ad service is not rebuilt: there is no ad server, so this manager is never
// ready and has no hooks, ads or images; whatever it is handed is dropped.
package com.flurry.android;

import android.content.Context;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

final class s {

    private static final String TAG = "FlurryAgent";

    s(Context context, a params) {
    }

    /**
     * Whether ads are loaded: never.
     */
    boolean b() {
        return false;
    }

    /**
     * Would load the ads: there is nothing to load them from.
     */
    void d() {
        z.a(TAG, "no ad server in the stand-in: no ads");
    }

    void e() {
    }

    void a(Map hooks) {
        z.a(TAG, "hooks dropped: the stand-in keeps no ads");
    }

    void a(Map hooks, Map events, Map defaults, Map base) {
        z.a(TAG, "ad data dropped: the stand-in keeps no ads");
    }

    /**
     * Time of the last ad update: none.
     */
    long c() {
        return 0;
    }

    /**
     * Image ids: none.
     */
    Set a() {
        return Collections.emptySet();
    }

    AdImage a(long imageId) {
        return null;
    }

    AdImage a(short imageId) {
        return null;
    }

    e b(String hook) {
        return null;
    }

    o[] a(String hook) {
        return new o[0];
    }

    @Override
    public String toString() {
        return "ad manager with no ads";
    }
}
