/*
 * Stand-in for the web host http://gameportal.example/ (part of StandInServer; not the real
 * service). Serves the static_* pages the tabs open (over HTTP and through the TCP 400 tunnel),
 * the page store sent with 106, a/notify, appicon, getgameresource, photos, avatars and uploads. Pages are
 * small HTML files in <content>/pages; {{name}} marks are filled from the server's state, and a
 * page without marks is also handed out through the page store.
 */
package com.jalvedex.server;

import com.jalvedex.server.StandInServer.Game;
import com.jalvedex.server.StandInServer.Group;
import com.jalvedex.server.StandInServer.Table;
import com.jalvedex.server.StandInServer.User;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.zip.CRC32;

class WebSite {
  static final String PREFIX = "http://gameportal.example/a/";

  final StandInServer s;
  final File pages;

  static class Reply {
    final int status;
    final String type;
    final byte[] body;

    Reply(int status, String type, byte[] body) {
      this.status = status;
      this.type = type;
      this.body = body;
    }
  }

  WebSite(StandInServer s) {
    this.s = s;
    pages = new File(s.content, "pages");
  }

  String photoUrl(int pid) {
    return PREFIX + "photo?id=" + pid;
  }

  void handle(HttpExchange ex) throws IOException {
    byte[] body = readAll(ex.getRequestBody());
    String uri = ex.getRequestURI().getRawPath() + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery());
    User u;
    synchronized (s) {
      u = s.userBySid(ex.getRequestHeaders().getFirst("papaya-sid"));
    }
    Reply r;
    try {
      r = serve(u, uri, body);
    } catch (RuntimeException e) {
      System.err.println("stand-in server: failed on " + uri + ": " + e);
      e.printStackTrace();
      r = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
    }
    ex.getResponseHeaders().set("Content-Type", r.type);
    byte[] b = r.body == null ? new byte[0] : r.body;
    ex.sendResponseHeaders(r.status, b.length == 0 ? -1 : b.length);
    OutputStream os = ex.getResponseBody();
    os.write(b);
    os.close();
  }

  static byte[] readAll(InputStream in) throws IOException {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    int n;
    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    return out.toByteArray();
  }

  /** url: absolute (tunnel) or host-relative (HTTP). body: an upload, or null. */
  Reply serve(User u, String url, byte[] body) {
    int scheme = url.indexOf("://");
    if (scheme >= 0) {
      int slash = url.indexOf('/', scheme + 3);
      url = slash < 0 ? "/" : url.substring(slash);
    }
    int hash = url.indexOf('#');
    if (hash >= 0) url = url.substring(0, hash);
    int qm = url.indexOf('?');
    String path = qm < 0 ? url : url.substring(0, qm);
    Map<String, String> q = query(qm < 0 ? "" : url.substring(qm + 1));
    String name = path.startsWith("/a/") ? path.substring(3) : path.startsWith("/") ? path.substring(1) : path;
    synchronized (s) {
      if (name.startsWith("static_")) return page(u, name, q);
      if (name.equals("notify")) return notify(q);
      if (name.equals("appicon")) return file(new File(s.content, "games/" + StandInServer.intv(q.get("id")) + ".png"));
      if (name.equals("getgameresource")) return file(q.get("path") == null ? null : s.gameFile(q.get("path")));
      if (name.equals("photo")) return file(new File(s.data, "photos/" + StandInServer.intv(q.get("id")) + ".jpg"));
      if (name.equals("avatar")) { // a user's head photo (map markers): uid
        User t = s.byUid.get(StandInServer.intv(q.get("uid")));
        return t == null || t.avatar == null ? notFound() : new Reply(200, "image/jpeg", t.avatar);
      }
      // uploads: a/upload, and the photo service's album feed (PapayaPicasaHelper posts there)
      if ((name.equals("upload") || name.startsWith("data/feed/api/")) && body != null && body.length > 0) {
        int pid = s.savePhoto(u, body);
        return json("{\"status\":1,\"id\":" + pid + ",\"url\":\"" + photoUrl(pid) + "\"}");
      }
      File f = new File(pages, name);
      try {
        if (name.length() > 0 && f.getCanonicalPath().startsWith(pages.getCanonicalPath() + File.separator)) return file(f);
      } catch (IOException e) {
      }
      return notFound();
    }
  }

  static Map<String, String> query(String raw) {
    Map<String, String> q = new HashMap<String, String>();
    for (String kv : raw.split("&")) {
      if (kv.length() == 0) continue;
      int eq = kv.indexOf('=');
      try {
        q.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
      } catch (Exception e) {
        // a malformed pair is skipped
      }
    }
    return q;
  }

  static Reply notFound() {
    return new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
  }

  static Reply json(String j) {
    return new Reply(200, "application/json; charset=utf-8", j.getBytes(StandardCharsets.UTF_8));
  }

  static Reply file(File f) {
    byte[] b = f == null ? null : StandInServer.read(f);
    if (b == null) return notFound();
    String n = f.getName();
    String type = n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") ? "image/jpeg" : n.endsWith(".html") ? "text/html; charset=utf-8"
        : n.endsWith(".js") ? "application/javascript" : n.endsWith(".css") ? "text/css" : "application/octet-stream";
    return new Reply(200, type, b);
  }

  static String esc(Object o) {
    String v = o == null ? "" : o.toString();
    StringBuilder b = new StringBuilder(v.length());
    for (char ch : v.toCharArray()) {
      if (ch == '<') b.append("&lt;");
      else if (ch == '>') b.append("&gt;");
      else if (ch == '&') b.append("&amp;");
      else if (ch == '"') b.append("&quot;");
      else if (ch == '\'') b.append("&#39;");
      else b.append(ch);
    }
    return b.toString();
  }

  static String jsonString(String v) {
    StringBuilder b = new StringBuilder("\"");
    for (char ch : v.toCharArray()) {
      if (ch == '"' || ch == '\\') b.append('\\').append(ch);
      else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
      else b.append(ch);
    }
    return b.append('"').toString();
  }

  /** Newest unread notice of the user as [title, type, text] (NotifyingService), or []. */
  Reply notify(Map<String, String> q) {
    User u = s.byUid.get(StandInServer.intv(q.get("uid")));
    if (u != null) {
      for (int i = u.notices.size() - 1; i >= 0; i--) {
        Object[] n = u.notices.get(i);
        if (n[2] == Boolean.FALSE) return json("[\"Papaya\"," + n[0] + "," + jsonString((String) n[1]) + "]");
      }
    }
    return json("[]");
  }

  // ---------------------------------------------------------------- page store (106 / 111)

  /** Pages without {{marks}}: name, type 0, version, bytes. */
  List<Object[]> storePages() {
    List<Object[]> r = new ArrayList<Object[]>();
    File[] fs = pages.listFiles();
    if (fs == null) return r;
    Arrays.sort(fs);
    for (File f : fs) {
      if (!f.getName().startsWith("static_") || !f.getName().endsWith(".html")) continue;
      byte[] b = StandInServer.read(f);
      if (b == null || new String(b, StandardCharsets.UTF_8).contains("{{")) continue;
      r.add(new Object[] { f.getName().substring(0, f.getName().length() - 5), b });
    }
    return r;
  }

  int pageVersion() {
    CRC32 crc = new CRC32();
    for (Object[] p : storePages()) {
      crc.update(((String) p[0]).getBytes(StandardCharsets.UTF_8));
      crc.update((byte[]) p[1]);
    }
    int v = (int) (crc.getValue() & 0x7fffffff);
    return v == 0 ? 1 : v;
  }

  Vector pageStore() {
    int version = pageVersion();
    Vector v = new Vector();
    for (Object[] p : storePages()) {
      v.add(p[0]);
      v.add(0);
      v.add(version);
      v.add(p[1]);
    }
    return v;
  }

  // ---------------------------------------------------------------- pages

  static String fill(String html, Map<String, String> v) {
    StringBuilder b = new StringBuilder(html.length() + 256);
    int i = 0;
    while (true) {
      int a = html.indexOf("{{", i);
      int e = a < 0 ? -1 : html.indexOf("}}", a);
      if (e < 0) break;
      b.append(html, i, a);
      String val = v.get(html.substring(a + 2, e).trim());
      b.append(val == null ? "" : val);
      i = e + 2;
    }
    return b.append(html.substring(i)).toString();
  }

  Reply page(User u, String name, Map<String, String> q) {
    String base = name;
    int id = 0;
    if (!new File(pages, name + ".html").isFile()) {
      int us = name.lastIndexOf('_');
      if (us > 0 && name.substring(us + 1).matches("\\d+")) {
        base = name.substring(0, us);
        id = Integer.parseInt(name.substring(us + 1));
      }
    }
    if (base.equals("static_singlegamescore") || base.equals("static_multigamescore") || base.equals("static_halloffame")) {
      q.put("__title", base.equals("static_halloffame") ? "Hall of fame" : "Your score");
      base = "static_gamescore";
    }
    Map<String, String> v = new HashMap<String, String>();
    if (u != null) {
      v.put("myname", esc(u.name));
      v.put("myuid", "" + u.uid);
    }
    String msg = null;
    int other = StandInServer.intv(q.get("uid"));
    if (base.equals("static_home") && u != null && other != 0 && other != u.uid) base = "static_userinfo";
    if (!new File(pages, base + ".html").isFile()) return notFound();

    String html = new String(StandInServer.read(new File(pages, base + ".html")), StandardCharsets.UTF_8);
    if (base.equals("static_login")) {
      v.put("error", esc(q.get("error")));
    } else if (u == null && html.contains("{{")) {
      // a page with the server's data belongs to a signed-in user
      return new Reply(403, "text/plain", "sign in first".getBytes(StandardCharsets.UTF_8));
    } else if (u == null) {
      // a plain page
    } else if (base.equals("static_home")) {
      if (q.containsKey("status")) s.setStatus(u, q.get("status"));
      if (q.get("name") != null && q.get("name").trim().length() > 0) u.name = q.get("name").trim();
      if (q.containsKey("gender")) {
        u.gender = StandInServer.intv(q.get("gender"));
        u.bday = q.get("bday");
        if (u.client != null) s.send(u.client, 93, u.gender, u.bday == null ? "" : u.bday);
      }
      v.put("myname", esc(u.name));
      v.put("phone", esc(u.phone));
      v.put("status", esc(u.status));
      v.put("photos", photos(u, false));
      for (int t = 0; t < 3; t++) v.put("unread" + t, "" + unread(u, t));
    } else if (base.equals("static_userinfo")) {
      User t = s.byUid.get(other);
      if (t == null) return notFound();
      v.put("uid", "" + t.uid);
      v.put("name", esc(t.name));
      v.put("status", esc(t.status));
      v.put("online", s.visible(t) ? "online" : "offline");
      StringBuilder b = new StringBuilder();
      for (Map.Entry<Integer, Integer> e : t.best.entrySet()) {
        Game g = s.games.get(e.getKey());
        b.append("<li>").append(esc(g == null ? "#" + e.getKey() : g.name)).append(": ").append(e.getValue()).append("</li>\n");
      }
      v.put("scores", b.toString());
      v.put("photos", photos(t, false));
    } else if (base.equals("static_gamelist")) {
      StringBuilder b = new StringBuilder();
      for (Game g : s.games.values()) {
        b.append("<li><b id=\"g").append(g.id).append("\">").append(esc(g.name)).append("</b> (").append(g.players).append(g.players == 1 ? " player" : " players").append(")<br>\n");
        if (g.players == 1) {
          b.append(" <a href=\"papaya://playsinglegame~").append(g.id).append("\">Play</a>\n");
        } else {
          b.append(" <a href=\"papaya://playnow~").append(g.id).append("\">Play now</a>\n");
          b.append(" <a href=\"papaya://creategametable~").append(g.id).append("\">New table</a>\n");
          b.append(" <a href=\"papaya://entertablelist~").append(g.id).append("?static_gamelist?gid=").append(g.id).append("\">Tables</a>\n");
        }
        b.append(" <a href=\"papaya://howtoplay~").append(g.id).append("\">How to play</a>\n");
        b.append(" <a href=\"papaya://slidenewpage?static_halloffame_").append(g.id).append("\">Scores</a>\n");
        b.append(" <a href=\"javascript:download(").append(g.id).append(")\">Download</a></li>\n");
      }
      v.put("games", b.toString());
      Game g = s.games.get(StandInServer.intv(q.get("gid")));
      StringBuilder t = new StringBuilder();
      if (g != null) {
        v.put("gid", "" + g.id);
        v.put("game", esc(g.name));
        for (Table x : s.tables.values()) {
          if (x.game != g) continue;
          t.append("<li>").append(esc(x.name)).append(" (").append(x.seats.size()).append('/').append(x.max).append(x.playing ? ", playing" : "")
              .append(") <a href=\"papaya://joingametable~").append(x.id).append("\">Join</a></li>\n");
        }
        if (t.length() == 0) t.append("<li>No tables yet.</li>\n");
      }
      v.put("tables", t.toString());
    } else if (base.equals("static_gamescore")) {
      Game g = s.games.get(id);
      if (g == null) return notFound();
      v.put("title", esc(q.get("__title")));
      v.put("game", esc(g.name));
      v.put("gid", "" + g.id);
      v.put("score", esc(q.get("score")));
      List<User> top = new ArrayList<User>();
      for (User x : s.byUid.values()) if (x.best.containsKey(g.id)) top.add(x);
      final int gid = g.id;
      Collections.sort(top, new Comparator<User>() {
        public int compare(User a, User b) {
          return b.best.get(gid) - a.best.get(gid);
        }
      });
      StringBuilder b = new StringBuilder();
      for (int i = 0; i < top.size() && i < 10; i++) {
        User x = top.get(i);
        b.append("<li><a href=\"static_userinfo?uid=").append(x.uid).append("\">").append(esc(x.name)).append("</a> ").append(x.best.get(gid)).append("</li>\n");
      }
      v.put("scores", b.toString());
    } else if (base.equals("static_mycircles")) {
      StringBuilder b = new StringBuilder();
      for (Group g : s.groups.values()) {
        if (!g.members.contains(u.uid)) continue;
        b.append("<li><b>").append(esc(g.name)).append("</b> (").append(g.members.size()).append(") ").append(esc(g.desc))
            .append(" <a href=\"papaya://showchatgroupinvite~").append(g.id).append("\">Members</a></li>\n");
      }
      v.put("groups", b.length() == 0 ? "<li>You are in no group yet.</li>\n" : b.toString());
    } else if (base.equals("static_newchatgroup")) {
      String n = q.get("name");
      if (n != null && n.trim().length() > 0) {
        Group g = s.createGroup(u, n.trim(), q.get("desc"));
        msg = "The group " + g.name + " was created.";
      }
    } else if (base.equals("static_editchatgroup")) { // the admin's group picture: pic = one of the admin's photos
      Group g = s.groups.get(StandInServer.intv(q.get("roomid")));
      if (g == null || !g.admins.contains(u.uid)) return notFound();
      int pic = StandInServer.intv(q.get("pic"));
      if (pic != 0 && u.photos.contains(pic)) {
        g.avatar = StandInServer.read(new File(s.data, "photos/" + pic + ".jpg"));
        g.avatarRev++;
        msg = "The group picture was changed.";
      }
      v.put("name", esc(g.name));
      v.put("roomid", "" + g.id);
      StringBuilder b = new StringBuilder();
      for (int pid : u.photos) {
        b.append("<li><img src=\"photo?id=").append(pid).append("\" width=\"80\"> <a href=\"papaya://slideno?static_editchatgroup?roomid=")
            .append(g.id).append("&pic=").append(pid).append("\">Use as group picture</a></li>\n");
      }
      v.put("photos", b.length() == 0 ? "<li>No photos yet.</li>\n" : b.toString());
    } else if (base.equals("static_searchchatgroup")) {
      Group j = s.groups.get(StandInServer.intv(q.get("join")));
      if (j != null) {
        String why = s.joinGroup(u, j);
        msg = why != null ? why : "You joined " + j.name + ".";
      }
      String word = q.get("q") == null ? "" : q.get("q").toLowerCase();
      v.put("q", esc(q.get("q")));
      StringBuilder b = new StringBuilder();
      for (Group g : s.groups.values()) {
        if (!g.name.toLowerCase().contains(word) && !g.desc.toLowerCase().contains(word)) continue;
        b.append("<li><b>").append(esc(g.name)).append("</b> (").append(g.members.size()).append('/').append(g.max).append(") ").append(esc(g.desc));
        if (!g.members.contains(u.uid)) b.append(" <a href=\"papaya://slideno?static_searchchatgroup?join=").append(g.id).append("\">Join</a>");
        b.append("</li>\n");
      }
      v.put("groups", b.length() == 0 ? "<li>No group found.</li>\n" : b.toString());
    } else if (base.equals("static_mylocation")) {
      if (q.containsKey("lat") && q.containsKey("lng")) {
        try {
          u.lat = Double.parseDouble(q.get("lat"));
          u.lng = Double.parseDouble(q.get("lng"));
          u.located = true;
        } catch (NumberFormatException e) {
          msg = "Unknown position";
        }
      }
      v.put("located", u.located ? "1" : "0");
      final User me = u;
      List<User> near = new ArrayList<User>();
      for (User x : s.byUid.values()) if (x != u && x.located) near.add(x);
      Collections.sort(near, new Comparator<User>() {
        public int compare(User a, User b) {
          return Double.compare(km(me, a), km(me, b));
        }
      });
      StringBuilder b = new StringBuilder(), m = new StringBuilder();
      for (int i = 0; i < near.size() && i < 20; i++) {
        User x = near.get(i);
        b.append("<li><a href=\"papaya://slidenewpage?static_home?uid=").append(x.uid).append("\">").append(esc(x.name)).append("</a>");
        if (u.located) b.append(String.format(" %.1f km", km(u, x)));
        b.append("</li>\n");
        m.append(String.format(java.util.Locale.ROOT, "  window.Papaya.addOverlay(%f, %f, 'avatar?uid=%d', 1);\n", x.lat, x.lng, x.uid));
      }
      v.put("people", b.length() == 0 ? "<li>Nobody nearby yet.</li>\n" : b.toString());
      v.put("marks", m.toString());
    } else if (base.equals("static_invite")) {
      StringBuilder b = new StringBuilder();
      for (HashMap ui : u.book.values()) {
        if (s.matchUid(ui) != 0) continue;
        b.append("<li>").append(esc(ui.get(1) == null ? ui.get(0) : ui.get(1)));
        for (int k = 4; k <= 12; k++) if (ui.get(k) != null) b.append(' ').append(esc(ui.get(k)));
        b.append("</li>\n");
      }
      v.put("contacts", b.length() == 0 ? "<li>All your contacts are here already.</li>\n" : b.toString());
      v.put("phone", esc(u.phone));
    } else if (base.equals("static_notification") || base.equals("static_request") || base.equals("static_mail")) {
      int type = base.equals("static_notification") ? 0 : base.equals("static_request") ? 1 : 2;
      v.put("to", esc(q.get("to")));
      if (type == 2 && q.get("to") != null && q.get("text") != null && q.get("text").length() > 0) {
        User t = s.byUid.get(StandInServer.intv(q.get("to")));
        if (t == null) msg = "No such user";
        else {
          s.notice(t, 2, "Mail from " + u.name + ": " + q.get("text"), u.uid, null);
          msg = "Sent to " + t.name + ".";
        }
      }
      StringBuilder b = new StringBuilder();
      for (int i = u.notices.size() - 1; i >= 0; i--) {
        Object[] n = u.notices.get(i);
        if ((Integer) n[0] != type) continue;
        b.append(n[2] == Boolean.FALSE ? "<li><b>" : "<li>").append(esc(n[1])).append(n[2] == Boolean.FALSE ? "</b>" : "");
        if ((Integer) n[3] != 0) b.append(" <a href=\"papaya://slidenewpage?static_home?uid=").append(n[3]).append("\">").append(type == 2 ? "Reply" : "View").append("</a>");
        if (n[4] != null) b.append(" <a href=\"papaya://slideno?").append(esc(n[4])).append("\">Accept</a>");
        b.append("</li>\n");
        n[2] = Boolean.TRUE;
      }
      s.unread(u, type);
      v.put("items", b.length() == 0 ? "<li>Nothing here.</li>\n" : b.toString());
    } else if (base.equals("static_bundleemail")) {
      if (q.get("email") != null && q.get("email").contains("@")) {
        u.email = q.get("email");
        msg = "Your email " + u.email + " was saved.";
      }
      v.put("email", esc(u.email));
    } else if (base.equals("static_photos")) {
      int sethead = StandInServer.intv(q.get("sethead"));
      if (sethead != 0 && u.photos.contains(sethead)) {
        s.setAvatar(u, StandInServer.read(new File(s.data, "photos/" + sethead + ".jpg")));
        msg = "Your head photo was changed.";
      }
      User t = other != 0 && s.byUid.get(other) != null ? s.byUid.get(other) : u;
      v.put("name", esc(t.name));
      v.put("photos", photos(t, t == u && "1".equals(q.get("hpmode"))));
    }
    v.put("msg", msg == null ? "" : "<p class=\"msg\">" + esc(msg) + "</p>");
    return new Reply(200, "text/html; charset=utf-8", fill(html, v).getBytes(StandardCharsets.UTF_8));
  }

  static double km(User a, User b) {
    double dl = Math.toRadians(b.lat - a.lat), dg = Math.toRadians(b.lng - a.lng);
    double h = Math.sin(dl / 2) * Math.sin(dl / 2)
        + Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) * Math.sin(dg / 2) * Math.sin(dg / 2);
    return 12742 * Math.asin(Math.sqrt(h));
  }

  int unread(User u, int type) {
    int n = 0;
    for (Object[] x : u.notices) if ((Integer) x[0] == type && x[2] == Boolean.FALSE) n++;
    return n;
  }

  String photos(User u, boolean headMode) {
    StringBuilder b = new StringBuilder();
    for (int pid : u.photos) {
      b.append("<li><img src=\"photo?id=").append(pid).append("\" width=\"80\"> ");
      if (headMode) b.append("<a href=\"papaya://slideno?static_photos?hpmode=1&sethead=").append(pid).append("\">Use as head photo</a>");
      else b.append("<a href=\"papaya://savetoalbum~").append(pid).append("?photo?id=").append(pid).append("\">Save</a>");
      b.append("</li>\n");
    }
    return b.length() == 0 ? "<li>No photos yet.</li>\n" : b.toString();
  }
}
