/*
 * Stand-in for the offers (ad) service at http://offers.example/offer/ (part of StandInServer;
 * not the real service). GET access?api_version=0.8&x=<Base64 of PBEWithMD5AndDES(JSON)> answers
 * the actions logon, query (payload {"api":"user_credit","user_id":..,"allapps":1}) and
 * notification, encrypted the same way; GET offers lists <content>/offers.xml; GET complete?id=..
 * credits an offer's payout to the user and device that opened it.
 */
package com.jalvedex.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

class OfferHost {
  /** The app's request/response key (offerimpl.OfferWebUtils); salt 8 zero bytes, 1 iteration. */
  static final String SECRET = "PBE_PASSWORD_PLACEHOLDER";

  final StandInServer s;
  final HashMap<String, Integer> credits = new HashMap<String, Integer>(); // app_id|user_id -> points
  final HashMap<String, Integer> unseen = new HashMap<String, Integer>(); // device -> points not yet told
  final HashSet<String> devices = new HashSet<String>(); // devices that logged on

  OfferHost(StandInServer s) {
    this.s = s;
  }

  void handle(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath().substring("/offer/".length());
    Map<String, String> q = WebSite.query(ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery());
    String type = "text/plain; charset=utf-8";
    int status = 200;
    String body;
    synchronized (s) {
      if (path.equals("access")) {
        body = crypt(Cipher.ENCRYPT_MODE, access(q.get("x") == null ? "" : crypt(Cipher.DECRYPT_MODE, q.get("x"))));
      } else if (path.equals("offers")) {
        type = "text/xml; charset=utf-8";
        body = offers(q);
      } else if (path.equals("complete")) {
        type = "text/html; charset=utf-8";
        body = complete(q);
      } else {
        status = 404;
        body = "not found";
      }
    }
    byte[] b = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(status, b.length);
    OutputStream os = ex.getResponseBody();
    os.write(b);
    os.close();
  }

  /** Base64 PBE as the app does it; text that does not decrypt is taken as it is. */
  static String crypt(int mode, String text) {
    try {
      Cipher c = Cipher.getInstance("PBEWithMD5AndDES");
      c.init(mode, SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(new PBEKeySpec(SECRET.toCharArray())),
          new PBEParameterSpec(new byte[8], 1));
      if (mode == Cipher.ENCRYPT_MODE) return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
      return new String(c.doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
    } catch (Exception e) {
      return text;
    }
  }

  String access(String json) {
    Object o = Json.parse(json);
    if (!(o instanceof Map)) return "{\"status\":0,\"error\":\"bad request\"}";
    Map req = (Map) o;
    String action = String.valueOf(req.get("action"));
    String device = String.valueOf(req.get("device"));
    String app = String.valueOf(req.get("app_id"));
    if (action.equals("logon")) {
      devices.add(device);
      return "{\"status\":1,\"result\":{}}";
    }
    if (action.equals("notification")) {
      Integer n = unseen.remove(device);
      return n == null ? "{\"status\":1}" : "{\"status\":1,\"notification\":\"You earned " + n + " points.\"}";
    }
    if (action.equals("query")) {
      Object p = Json.parse(String.valueOf(req.get("payload")));
      if (!(p instanceof Map) || !"user_credit".equals(((Map) p).get("api"))) return "{\"status\":0,\"error\":\"unknown api\"}";
      String user = String.valueOf(((Map) p).get("user_id"));
      boolean all = ((Map) p).containsKey("allapps");
      int credit = 0;
      for (Map.Entry<String, Integer> e : credits.entrySet()) {
        if (e.getKey().endsWith("|" + user) && (all || e.getKey().equals(app + "|" + user))) credit += e.getValue();
      }
      return "{\"status\":1,\"result\":{\"user_id\":" + WebSite.jsonString(user) + ",\"credit\":" + credit + "}}";
    }
    return "{\"status\":0,\"error\":\"unknown action\"}";
  }

  String offerXml() {
    byte[] b = StandInServer.read(new File(s.content, "offers.xml"));
    return b == null ? "<offers n_pages=\"0\"></offers>" : new String(b, StandardCharsets.UTF_8);
  }

  String offers(Map<String, String> q) {
    Map<String, String> v = new HashMap<String, String>();
    try {
      for (String k : new String[] { "user_id", "device", "app_id" }) {
        v.put(k, WebSite.esc(URLEncoder.encode(q.get(k) == null ? "" : q.get(k), "UTF-8")));
      }
    } catch (java.io.UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
    return WebSite.fill(offerXml(), v);
  }

  String complete(Map<String, String> q) {
    String id = q.get("id") == null ? "" : q.get("id");
    Matcher m = Pattern.compile("<offer>.*?<id>\\s*" + Pattern.quote(id) + "\\s*</id>.*?<payout>\\s*(\\d+)\\s*</payout>", Pattern.DOTALL)
        .matcher(offerXml());
    if (id.length() == 0 || !m.find()) return "<html><body>Unknown offer.</body></html>";
    int points = Integer.parseInt(m.group(1));
    String key = q.get("app_id") + "|" + q.get("user_id");
    credits.put(key, (credits.containsKey(key) ? credits.get(key) : 0) + points);
    String device = q.get("device");
    if (device != null) unseen.put(device, (unseen.containsKey(device) ? unseen.get(device) : 0) + points);
    return "<html><body>Offer completed: you earned " + points + " points.</body></html>";
  }

  /** Just enough JSON for the offers requests: objects, arrays, strings, numbers, true/false/null. */
  static final class Json {
    final String t;
    int i;

    Json(String t) {
      this.t = t;
    }

    static Object parse(String text) {
      try {
        Json j = new Json(text);
        Object o = j.value();
        j.ws();
        return j.i == text.length() ? o : null;
      } catch (RuntimeException e) {
        return null;
      }
    }

    void ws() {
      while (i < t.length() && Character.isWhitespace(t.charAt(i))) i++;
    }

    Object value() {
      ws();
      char ch = t.charAt(i);
      if (ch == '{') {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        i++;
        ws();
        if (t.charAt(i) == '}') {
          i++;
          return m;
        }
        while (true) {
          ws();
          String k = string();
          ws();
          expect(':');
          m.put(k, value());
          ws();
          if (t.charAt(i++) == '}') return m;
        }
      }
      if (ch == '[') {
        List<Object> l = new ArrayList<Object>();
        i++;
        ws();
        if (t.charAt(i) == ']') {
          i++;
          return l;
        }
        while (true) {
          l.add(value());
          ws();
          if (t.charAt(i++) == ']') return l;
        }
      }
      if (ch == '"') return string();
      for (String w : new String[] { "true", "false", "null" }) {
        if (t.startsWith(w, i)) {
          i += w.length();
          return w.equals("null") ? null : Boolean.valueOf(w);
        }
      }
      int st = i;
      while (i < t.length() && "+-0123456789.eE".indexOf(t.charAt(i)) >= 0) i++;
      String num = t.substring(st, i);
      if (num.length() == 0) throw new IllegalArgumentException("bad json at " + st);
      return num.matches("-?\\d+") ? (Object) Long.valueOf(num) : (Object) Double.valueOf(num);
    }

    void expect(char ch) {
      if (t.charAt(i++) != ch) throw new IllegalArgumentException("expected " + ch);
    }

    String string() {
      expect('"');
      StringBuilder b = new StringBuilder();
      while (true) {
        char ch = t.charAt(i++);
        if (ch == '"') return b.toString();
        if (ch != '\\') {
          b.append(ch);
          continue;
        }
        ch = t.charAt(i++);
        if (ch == 'u') {
          b.append((char) Integer.parseInt(t.substring(i, i + 4), 16));
          i += 4;
        } else {
          b.append(ch == 'n' ? '\n' : ch == 't' ? '\t' : ch == 'r' ? '\r' : ch == 'b' ? '\b' : ch == 'f' ? '\f' : ch);
        }
      }
    }
  }
}
