// Stand-in for a Flurry SDK part (com.flurry.android): a hook's banner template, as the app's
// r lays a banner out with it.
package com.flurry.android;

final class c {

    /** title */
    String b;
    /** id of the background image */
    long c;
    /** font families: title, text, second text */
    String d;
    String g;
    String j;
    /** text sizes */
    float e;
    float h;
    float k;
    /** text colours */
    int f;
    int i;
    int l;
    /** icon width and height in dip */
    int m;
    int n;
    /** icon margins, left and top */
    int o;
    int p;
    /** banner width */
    int q;
}
