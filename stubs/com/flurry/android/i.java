// Stand-in for a Flurry SDK part (com.flurry.android): an event in an ad session (the app's
// n records 2 and 3 around building a banner, 4 for a click), at a time in ms since the
// session start.
package com.flurry.android;

final class i {

    final byte a;
    final long b;

    i(byte type, long time) {
        this.a = type;
        this.b = time;
    }

    @Override
    public String toString() {
        return "event " + a + " at " + b + "ms";
    }
}
