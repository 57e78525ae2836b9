// Stand-in for a Flurry SDK part (com.flurry.android): one showing of an ad on a hook (kind 1 a
// banner, 2 a canvas or offer). Its id is its wall-clock creation time in ms; its events are only
// logged.
package com.flurry.android;

final class y {

    /** hook name */
    final String a;
    /** the ad shown */
    o b;
    private final byte kind;
    private final long elapsed;
    private final long id = System.currentTimeMillis();

    y(String hook, byte kind, long elapsed) {
        this.a = hook;
        this.kind = kind;
        this.elapsed = elapsed;
    }

    long a() {
        return id;
    }

    void a(i event) {
        z.a("FlurryAgent", "hook " + a + " (kind " + kind + ", from " + elapsed + "ms, id " + id + "): " + event);
    }
}
