// Stand-in for a Flurry SDK part (com.flurry.android): one ad, as the app's n and r read
// it.
package com.flurry.android;

final class o {

    /** ad id */
    long a;
    /** text */
    CharSequence c;
    /** title */
    String d;
    /** campaign id */
    long e;
    /** the ad's code, sent as hex */
    byte[] g;
    /** logo */
    AdImage h;
}
