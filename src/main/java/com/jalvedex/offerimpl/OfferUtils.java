/*
 * Static helpers for lenient number conversion, string checks, printf-style formatting with a
 * per-thread buffer, loading the device ID, checking for a market handler and finding a
 * non-loopback IP address.
 */
package com.jalvedex.offerimpl;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.List;

public final class OfferUtils {
  /**
   * Set by loadDuid; null until that method has run.
   */
  public static String DUID = null;

  private static ThreadLocal formatters = new ThreadLocal();

  private OfferUtils() {

  }

  /**
   * Any parse failure, such as "12a" or a value too large for an int, falls back to defaultValue.
   */
  private static int parseInt(String str, int defaultValue) {
    try {
      if (str == null)
        return defaultValue;
      return Integer.parseInt(str);
    } catch (Exception e) {
    }
    return defaultValue;
  }

  public static int toInt(Object obj, int defaultValue) {
    if (obj == null) {
      return defaultValue;
    } else if (obj instanceof Number) {
      // Non-integer numbers are truncated, so 3.9 becomes 3.
      return ((Number) obj).intValue();
    } else if (obj instanceof String) {
      return parseInt((String) obj, defaultValue);
    }
    return defaultValue;
  }

  public static String loadDuid(Context context) {
    String duid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    if (duid == null || duid.length() == 0) {
      NotificationHandler.warn("duid is empty, may be running in emulator?");
      // An empty or missing Android ID is replaced by a fixed string, so DUID is never null or
      // empty after this call.
      duid = "emulator";
    }
    DUID = duid;
    return duid;
  }

  /**
   * Adds an ellipsis after the cut, so truncate("abcdef", 3) returns "abc...", six characters
   * long.
   */
  public static String truncate(String str, int len) {
    if (str == null)
      return str;
    else if (str.length() > len)
      return str.substring(0, len) + "...";
    else
      return str;
  }

  public static boolean isMarketAvailable(Context context) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.jalvedex.papayafree2"));
    // True when at least one installed activity can handle the market URI.
    List list = context.getPackageManager().queryIntentActivities(intent, 0);
    if (list != null && list.size() > 0) {
      return true;
    }
    return false;
  }

  public static boolean isNullOrEmpty(String str) {
    return str == null || str.length() == 0;
  }

  public static Object cast(Object obj) {
    return obj;
  }

  static final class FormatBuffer {
    StringBuilder buffer = new StringBuilder();
    Formatter formatter = new Formatter(buffer);
  }

  public static String format(String format, Object... args) {
    // Each thread reuses its own Formatter and StringBuilder instead of creating a Formatter per
    // call; the buffer is cleared after reading so the next call starts empty.
    FormatBuffer fb = (FormatBuffer) formatters.get();
    if (fb == null) {
      fb = new FormatBuffer();
      formatters.set(fb);
    }
    fb.formatter.format(format, args);
    String ret = fb.buffer.toString();
    fb.buffer.setLength(0);
    return ret;
  }

  public static String getLocalIpAddress() {
    try {
      for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
        NetworkInterface intf = (NetworkInterface) en.nextElement();
        for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
          InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
          // Returns the first non-loopback address in enumeration order, which may be IPv4 or
          // IPv6. Returns null if there is none or an error occurs.
          if (!inetAddress.isLoopbackAddress()) {
            return inetAddress.getHostAddress();
          }
        }
      }
    } catch (Exception ex) {
      NotificationHandler.warn("Failed to get local ip address: " + ex);
    }
    return null;
  }

}
