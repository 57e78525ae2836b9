package com.jalvedex.offerimpl;

import java.util.HashMap;

public final class Strings {
  private static final HashMap strings = new HashMap();

  static {
    strings.put("LoadingView.loading", "Loading...");
  }

  private Strings() {

  }

  /**
   * Null for any key not listed above; only the loading text is defined.
   */
  public static String getString(String key) {
    return (String) strings.get(key);
  }
}
