package com.jalvedex.offerimpl;

import java.io.Serializable;

public class Offer implements Serializable {
  public int type = 0;
  public String link;
  public String label = "";
  public String iconUrl;
  public String title;
  public boolean featured = false;
  public String reward;
  public int status = -1;
  public int priority = 0;
  public String name;
  public String description;

  public String getLink() {
    return link == null ? "" : link;
  }
}
