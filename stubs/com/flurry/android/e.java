// Stand-in for a Flurry SDK part (com.flurry.android): an ad hook (a named place for banners) and
// its template.
package com.flurry.android;

final class e {

    /** name */
    String a;
    c d;

    @Override
    public String toString() {
        return a;
    }
}
