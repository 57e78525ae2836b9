/*
 * Networking and JSON helpers for the offer SDK. For server requests, buildUrlWithOptions folds
 * the action, the query and OffersSdk.defaultParams into one JSON object, encrypts it with
 * requestCipher and puts it in an access? query string; other URLs get plain encoded parameters
 * plus OffersSdk.authQuery. fetchFromServer resolves a path against OfferUrls.offerUrl, reads it
 * through openStream and decrypts the body with responseCipher. The JSON accessors return a
 * default or null instead of throwing, and most log the failure through NotificationHandler.
 */
package com.jalvedex.offerimpl;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfferWebUtils {
  private static final byte[] requestSalt = new byte[8];
  private static final byte[] responseSalt = new byte[8];
  /**
   * Both ciphers are shared by all threads, and each use is wrapped in synchronized on the
   * instance because PbeCipher re-initialises a single Cipher on every call.
   */
  private static final PbeCipher requestCipher;
  private static final PbeCipher responseCipher;

  static {
    for (int i = 0; i < 8; i++) {
      requestSalt[i] = 0;
      responseSalt[i] = 0;
    }
    requestCipher = new PbeCipher("PBE_PASSWORD_PLACEHOLDER", requestSalt, 1);
    responseCipher = new PbeCipher("PBE_PASSWORD_PLACEHOLDER", responseSalt, 1);
  }

  private OfferWebUtils() {

  }

  public static int optJsonInt(JSONObject node, String key, int defaultValue) {
    // Returns defaultValue when the node is null, the key is absent or the value is not an int;
    // getInt also accepts numeric strings such as "5".
    if (node != null && node.has(key)) {
      try {
        defaultValue = node.getInt(key);
      } catch (JSONException e) {
        NotificationHandler.error("Failed to getJsonInt %s", e);
      }
    }
    return defaultValue;
  }

  public static Bitmap fetchBitmap(URL url) {
    if (url == null) {
      return null;
    }
    Bitmap bmp = null;
    InputStream is = null;
    try {
      is = openStream(url);
      bmp = BitmapFactory.decodeStream(is);
    } catch (Exception e) {
      NotificationHandler.warn("failed to decode bitmap, %s", e);
      bmp = null;
    } finally {
      PbeCipher.closeQuietly(is);
    }
    return bmp;
  }

  public static String urlEncode(String str) {
    return Uri.encode(str);
  }

  public static String buildUrl(String path, Map query) {
    return buildUrlWithOptions(path, query, true, true);
  }

  public static String buildUrlWithOptions(String path, Map query, boolean forServer, boolean ep) {
    String ret = null;
    // A server path must not carry its own query, because every parameter travels inside the
    // encrypted payload; forServer with "a?b" throws.
    if (forServer && path.contains("?")) {
      throw new IllegalArgumentException();
    }
    if (forServer) {
      // server requests carry all parameters as an encrypted JSON payload
      JSONObject json = new JSONObject();
      StringBuilder builder = new StringBuilder("access?");
      try {
        json.put("action", path);
        if (query != null) {
          for (Iterator iterator = query.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            json.put((String) entry.getKey(), entry.getValue());
          }
        }
        // Default params are put after the caller's query, so a default overrides a caller key
        // with the same name.
        for (Iterator iterator = OffersSdk.defaultParams.entrySet().iterator(); iterator.hasNext();) {
          Map.Entry entry = (Map.Entry) iterator.next();
          json.put((String) entry.getKey(), entry.getValue());
        }
        synchronized (requestCipher) {
          builder.append("api_version=").append("0.8").append("&x=")
              .append(Uri.encode(requestCipher.encryptString(json.toString())));
        }
      } catch (Exception e) {
        // If a JSON put or the encryption fails, the error is logged and the partly built
        // "access?" string is still returned.
        NotificationHandler.error("web utils internal error, %s", e);
      }
      ret = builder.toString();
    } else {
      StringBuilder builder = new StringBuilder(path);
      int size = query == null ? 0 : query.size();
      if (size > 0) {
        // Uses & when the path already has a query, so ("p?a=1", {b:2}) gives "p?a=1&b=2".
        if (!path.contains("?")) {
          builder.append('?');
        } else {
          builder.append('&');
        }
        Set entrySet = query.entrySet();
        int counter = 0;
        for (Iterator iterator = entrySet.iterator(); iterator.hasNext();) {
          ++counter;
          Map.Entry entry = (Map.Entry) iterator.next();
          // Only values are percent-encoded; keys are appended as given, and a null value yields
          // "key=".
          builder.append((String) entry.getKey()).append('=').append(entry.getValue() == null ? "" : Uri.encode(entry.getValue().toString()));
          // Counting against the set size puts a separator between pairs but none after the last.
          if (counter < entrySet.size()) {
            builder.append('&');
          }
        }
      }
      if (ep) {
        // The auth query is joined with ? or &, depending on whether any query is present yet.
        if (builder.indexOf("?") == -1) {
          builder.append('?').append(OffersSdk.authQuery);
        } else {
          builder.append('&').append(OffersSdk.authQuery);
        }
      }
      ret = builder.toString();
    }
    return ret;
  }

  private static String fetchText(URL url, boolean useProxy) {
    String content = null;
    InputStreamReader reader = null;
    try {
      reader = new InputStreamReader(openStream(url), "utf-8");
      StringBuilder builder = new StringBuilder();
      int read = 0;
      char[] buffer = new char[1024];
      // Reads the whole body as UTF-8 in 1024-char chunks before decrypting it.
      while ((read = reader.read(buffer)) != -1) {
        builder.append(buffer, 0, read);
      }
      content = builder.toString();
      // decrypt returns its input unchanged when it is not valid ciphertext, so plain responses
      // also pass through.
      synchronized (responseCipher) {
        content = responseCipher.decrypt(content);
      }
    } catch (Exception e) {
      NotificationHandler.error("failed to get content from url: %s", e);
      content = null;
    } finally {
      PbeCipher.closeQuietly(reader);
    }
    return content;
  }

  public static String getJsonString(JSONObject node, String key) {
    String value = null;
    try {
      if (node != null && node.has(key)) {
        value = node.getString(key);
      }
    } catch (JSONException e) {
      NotificationHandler.error("Failed to get JsonString: %s", e);
    }
    return value;
  }

  public static String getJsonStringOrDefault(JSONObject node, String key, String value) {
    if (node == null) {
      return value;
    }
    try {
      if (node.has(key)) {
        String result = node.getString(key);
        return result == null ? value : result;
      }
    } catch (JSONException e) {
      NotificationHandler.error("Failed to get JsonString: %s", e);
    }
    return value;
  }

  public static URL resolveUrl(String path, URL baseUrl) {
    URL url = null;
    try {
      // A null path returns baseUrl itself, a relative path is resolved against baseUrl, and any
      // malformed input yields null.
      if (path == null) {
        url = baseUrl;
      } else if (baseUrl == null) {
        url = new URL(path);
      } else {
        url = new URL(baseUrl, path);
      }
    } catch (Exception e) {
    }
    return url;
  }

  public static JSONObject getJsonObjectAt(JSONArray node, int index) {
    JSONObject ret = null;
    try {
      if (node != null) {
        ret = node.getJSONObject(index);
      }
    } catch (JSONException e) {
    }
    return ret;
  }

  /**
   * Shows an alert with the response's error text (no message if that text is absent) and returns
   * false unless isSuccess holds.
   */
  public static boolean checkResponse(Activity context, JSONObject reponse, String errTitle) {
    if (!isSuccess(reponse)) {
      UiUtils.showAlertDialog(context, android.R.drawable.ic_dialog_alert, errTitle, getJsonStringOrDefault(reponse, "error", null));
      return false;
    }
    return true;
  }

  public static boolean isSuccess(JSONObject json) {
    // Success needs a positive status. A missing status counts as 0 and therefore as failure, and
    // an error string is only logged, not used in the result.
    int status = optJsonInt(json, "status", 0);
    String error = getJsonStringOrDefault(json, "error", null);
    if (error != null) {
      NotificationHandler.warn("failed to get response for query: %s", error);
    }
    return status > 0;
  }

  public static int optJsonIntOrMinusOne(JSONObject node, String key) {
    return optJsonInt(node, key, -1);
  }

  public static InputStream openStream(URL url) {
    InputStream is = null;
    if (url == null) {
      return null;
    }
    try {
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      // Requests gzip and then wraps the stream according to Content-Encoding, so callers read
      // decoded bytes for gzip or deflate bodies.
      conn.setRequestProperty("Accept-Encoding", "gzip");
      conn.setConnectTimeout(10000);
      conn.setReadTimeout(30000);
      conn.setInstanceFollowRedirects(true);
      conn.connect();
      // Any status other than 200, including other 2xx codes, returns null after logging and
      // disconnecting.
      if (conn.getResponseCode() == 200) {
        String encoding = conn.getContentEncoding();
        is = conn.getInputStream();
        if (encoding != null && encoding.toLowerCase().contains("gzip")) {
          is = new GZIPInputStream(is);
        } else if (encoding != null && encoding.toLowerCase().contains("deflate")) {
          is = new InflaterInputStream(is);
        }
      } else {
        NotificationHandler.warn("inputstream error code %d", conn.getResponseCode());
        conn.disconnect();
      }
    } catch (Exception e) {
      NotificationHandler.warn("failed to open inputstream, %s", e);
      is = null;
    }
    return is;
  }

  public static JSONObject getJsonObject(JSONObject node, String key) {
    if (node == null)
      return null;
    JSONObject ret = null;
    try {
      if (node.has(key)) {
        ret = node.getJSONObject(key);
      }
    } catch (JSONException e) {
      NotificationHandler.error("Failed to getJsonObject %s", e);
    }
    return ret;
  }

  public static JSONArray getJsonArray(JSONObject node, String key) {
    if (node == null)
      return null;
    JSONArray array = null;
    try {
      if (node.has(key)) {
        // A value that is not an array yields null without logging.
        array = node.getJSONArray(key);
      }
    } catch (JSONException e) {
    }
    return array;
  }

  public static String fetchFromServer(String path) {
    // The path is resolved relative to OfferUrls.offerUrl, so a null path fetches the base URL
    // itself.
    return fetchText(resolveUrl(path, OfferUrls.offerUrl), true);
  }

  public static JSONObject parseJsonObject(String json) {
    JSONObject ret;
    try {
      // Malformed input gives an empty object rather than null, so callers can query it directly.
      ret = new JSONObject(json);
    } catch (JSONException e) {
      ret = new JSONObject();
    }
    return ret;
  }
}
