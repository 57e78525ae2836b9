/*
 * Serializable data holder for one offer and its price tiers; the two getters return empty
 * defaults so callers need no null check.
 */
package com.jalvedex.offerimpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Offer implements Serializable {
  public int type = 0;
  public String link;
  public String label = "";
  public String iconUrl;
  public String title;
  public boolean featured = false;
  public String reward;
  /**
   * Defaults to -1, unlike the other int fields, which default to 0.
   */
  public int status = -1;
  public int priority = 0;
  public String name;
  public String description;
  public int points;
  public String pointsText;
  public String source;
  public String url;
  public String id;
  public String shortDescription;
  public ArrayList prices;

  public static class Price implements Serializable {
    public String amount;
    public int points;
    public String pointsText;
    public String text;
  }

  public List getPrices() {
    // When unset, returns the shared immutable empty list, so callers must not add to the result.
    return prices == null ? Collections.EMPTY_LIST : prices;
  }

  public String getLink() {
    return link == null ? "" : link;
  }
}
