// Stand-in for the Flurry SDK's Offer (com.flurry.android): an ad's title, store url and logo,
// as the app's n builds it.
package com.flurry.android;

public final class Offer {

    private final String name;
    private final String url;
    private final AdImage image;

    Offer(String name, String url, AdImage image) {
        this.name = name;
        this.url = url;
        this.image = image;
    }
}
