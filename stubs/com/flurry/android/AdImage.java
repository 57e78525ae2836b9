// Stand-in for the Flurry SDK's AdImage (com.flurry.android): the bytes of an ad's image, as the
// app's n and r read them.
package com.flurry.android;

public final class AdImage {

    byte[] d;
}
