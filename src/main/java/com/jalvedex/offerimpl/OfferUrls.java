/*
 * Holds the fixed base URL that server paths are resolved against; it stays null if the literal
 * fails to parse.
 */
package com.jalvedex.offerimpl;

import java.net.MalformedURLException;
import java.net.URL;

public final class OfferUrls {
  public static final URL offerUrl;

  static {
    URL url = null;
    try {
      url = new URL("http://offers.example/offer/");
    } catch (MalformedURLException e) {
    }
    offerUrl = url;
  }

  private OfferUrls() {
  }

}
