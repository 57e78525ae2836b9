package com.jalvedex.offerimpl;

public final class Base64 {
  private Base64() {

  }

  public static String encode(byte[] data) {
    return java.util.Base64.getEncoder().encodeToString(data);
  }

  public static byte[] decode(String str) {
    // Basic alphabet without line breaks; malformed input throws IllegalArgumentException.
    return java.util.Base64.getDecoder().decode(str);
  }
}
