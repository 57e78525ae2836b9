/*
 * Stand-in for the outside servers the app talks to; it is not the real service. One plain
 * program plays the game server (TCP, default port 1237, host gameportal.example), the web host
 * (HTTP, default port 80, http://gameportal.example/ and /a/...) and the offers host
 * (http://offers.example/offer/...). It keeps in memory the state its replies need (accounts,
 * sessions, presence, contacts, rooms, groups, IM accounts, avatars, game tables) and relays
 * messages between connected clients. Frames are a 4-byte big-endian length followed by the
 * app's own util.dumps encoding of a Vector [cmd, args...]. Plain JDK only (plus
 * com.jalvedex.utils.util for the wire encoding). Uploaded photos go to the data dir; the rest
 * of what it serves is small text files in the content dir (stubs/server/):
 *   pages/static_NAME.html  page http://gameportal.example/a/static_NAME; {{name}} marks are filled
 *                           by the server; pages without marks also go out in the page store (106);
 *                           static_NAME_<id> falls back to static_NAME.html (score pages)
 *   games/list.txt          games: id|name|players|version|attributes|app url
 *   games/<id>.txt          the engine script sent with 121/183; games/<id>.howto.txt the tutorial
 *   games/<id>.png          the game's icon (a/appicon?id=)
 *   games/res/<path>        game resources (76/23, a/getgameresource?path=); games/res/<id>/ is
 *                           what a download of game <id> (406) fetches
 *   rooms.txt               chat rooms: id|name|max users|admin phones (comma)|rule
 *   facts.txt               fun facts shown while connecting (36), one a line
 *   offers.xml              the offers host's offer list ({{user_id}}, {{device}}, {{app_id}} filled)
 *
 * Run alone: java ... com.jalvedex.server.StandInServer [tcpPort] [httpPort] [dataDir] [contentDir]
 * In tests: StandInServer s = StandInServer.start(tcpPort, httpPort, dataDir); ... s.stop();
 */
package com.jalvedex.server;

import com.jalvedex.utils.util;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer {
  /** IM protocol slots 0..4 the IM stand-in accepts (the app only stores this list). */
  static final String[] PROTOCOLS = { "im0", "im1", "im2", "im3", "im4" };
  /** Tutorial ("how to play") scripts are offered as game id + this. */
  static final int HOWTO = 100000;
  /** Upload kind of a head photo (WebConstants.Upload.CHANGEHP). */
  static final int CHANGEHP = 74565;

  final File content, data;
  final WebSite web;
  final OfferHost offers;
  private ServerSocket tcp;
  private Thread acceptor;
  private HttpServer http;
  private ExecutorService httpPool;
  private volatile boolean running = true;

  // state
  final HashMap<String, User> byPhone = new HashMap<String, User>();
  final HashMap<Integer, User> byUid = new HashMap<Integer, User>();
  final HashMap<String, Client> bySid = new HashMap<String, Client>();
  final List<Client> clients = new ArrayList<Client>();
  final TreeMap<Integer, Room> rooms = new TreeMap<Integer, Room>();
  final TreeMap<Integer, Group> groups = new TreeMap<Integer, Group>();
  final TreeMap<Integer, Game> games = new TreeMap<Integer, Game>();
  final TreeMap<Integer, Table> tables = new TreeMap<Integer, Table>();
  final HashMap<String, Im> ims = new HashMap<String, Im>();
  final HashMap<Integer, int[]> invites = new HashMap<Integer, int[]>(); // token -> {inviterUid, tid}
  final List<String> facts = new ArrayList<String>();
  int nextUid = 1001, nextGroup = 1, nextTable = 10001, nextRoomSid = 1, nextImId = 1, nextToken = 1, nextPhoto = 1;
  final Random random = new Random();

  static class User {
    int uid;
    String phone, name, status = "", email, country;
    byte[] pass;
    long statusTime;
    int presence; // last value of cmd 24 (29 online, 28, 72; 0 = appear offline)
    int avatarRev;
    byte[] avatar;
    int gender = -1;
    String bday;
    double lat, lng;
    boolean located;
    int revision, nextCid = 1;
    final TreeMap<Integer, HashMap> book = new TreeMap<Integer, HashMap>(); // cid -> ui
    final HashMap<Integer, Integer> bookRev = new HashMap<Integer, Integer>(); // cid -> revision changed
    final HashMap<Integer, Integer> deleted = new HashMap<Integer, Integer>(); // cid -> revision deleted
    final List<Object[]> offline = new ArrayList<Object[]>(); // {fromUid, text}
    final List<Object[]> notices = new ArrayList<Object[]>(); // {type, text, read(Boolean), fromUid, link}
    final List<Integer> photos = new ArrayList<Integer>();
    final HashMap<Integer, Integer> best = new HashMap<Integer, Integer>(); // gid -> best score
    Client client;
  }

  static class Room {
    int id, max;
    String name, rule;
    final HashSet<String> admins = new HashSet<String>(); // phones
    final LinkedHashMap<Client, Integer> members = new LinkedHashMap<Client, Integer>(); // -> room sid
  }

  static class Group {
    int id, max = 50, avatarRev;
    byte[] avatar;
    String name, desc;
    final LinkedHashSet<Integer> members = new LinkedHashSet<Integer>();
    final HashSet<Integer> admins = new HashSet<Integer>(), blocked = new HashSet<Integer>();
  }

  static class Game {
    int id, players, version, attr;
    String name, url;
  }

  static class Table {
    int id, max, rounds;
    Game game;
    String name;
    final List<Client> seats = new ArrayList<Client>();
    final HashSet<Client> ready = new HashSet<Client>();
    final LinkedHashMap<Client, Integer> scores = new LinkedHashMap<Client, Integer>();
    boolean playing;
  }

  static class Im {
    int prot, imId;
    String user, pass;
    Client client;
  }

  /** One TCP connection of the app. */
  class Client implements Runnable {
    final Socket socket;
    final DataOutputStream out;
    User user;
    String sid;
    Vector device, referral;
    int singleGame;
    boolean roomsListed; // has had the room list (90), so room counts (91) can go to it
    Table table;
    final HashSet<Integer> watch = new HashSet<Integer>();
    final ByteArrayOutputStream chunks = new ByteArrayOutputStream();
    final HashMap<Integer, Integer> roomSids = new HashMap<Integer, Integer>(); // roomid -> my sid
    final HashMap<Integer, Im> ims = new HashMap<Integer, Im>(); // imId -> account

    Client(Socket s) throws IOException {
      socket = s;
      s.setTcpNoDelay(true);
      out = new DataOutputStream(s.getOutputStream());
    }

    public void run() {
      try {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        while (running) {
          int len = in.readInt();
          byte[] b = new byte[len];
          in.readFully(b);
          Object msg = util.loads(b);
          if (msg instanceof Vector && !((Vector) msg).isEmpty()) {
            try {
              handle(this, (Vector) msg);
            } catch (RuntimeException e) {
              System.err.println("stand-in server: failed on " + msg + ": " + e);
              e.printStackTrace();
            }
          }
        }
      } catch (IOException e) {
        // connection closed
      }
      disconnect(this);
    }

    void write(Vector v) {
      byte[] b = util.dumps(v);
      try {
        synchronized (out) {
          out.writeInt(b.length);
          out.write(b);
          out.flush();
        }
      } catch (IOException e) {
        close();
      }
    }

    void close() {
      try {
        socket.close();
      } catch (IOException e) {
      }
    }
  }

  // ---------------------------------------------------------------- life cycle

  StandInServer(File dataDir, File contentDir) {
    data = dataDir;
    content = contentDir;
    data.mkdirs();
    loadContent();
    web = new WebSite(this);
    offers = new OfferHost(this);
  }

  /** Starts on the given ports, content from stubs/server (or -Dstandin.content). */
  public static StandInServer start(int tcpPort, int httpPort, File dataDir) throws IOException {
    return start(tcpPort, httpPort, dataDir, new File(System.getProperty("standin.content", "stubs/server")));
  }

  public static StandInServer start(int tcpPort, int httpPort, File dataDir, File contentDir) throws IOException {
    final StandInServer s = new StandInServer(dataDir, contentDir);
    s.tcp = new ServerSocket();
    s.tcp.setReuseAddress(true);
    s.tcp.bind(new InetSocketAddress(tcpPort));
    s.http = HttpServer.create(new InetSocketAddress(httpPort), 0);
    s.http.createContext("/", new com.sun.net.httpserver.HttpHandler() {
      public void handle(com.sun.net.httpserver.HttpExchange ex) throws IOException {
        if (ex.getRequestURI().getPath().startsWith("/offer/")) s.offers.handle(ex);
        else s.web.handle(ex);
      }
    });
    s.httpPool = Executors.newCachedThreadPool();
    s.http.setExecutor(s.httpPool);
    s.http.start();
    Thread acceptor = s.acceptor = new Thread("stand-in accept") {
      public void run() {
        while (s.running) {
          try {
            Client c = s.new Client(s.tcp.accept());
            synchronized (s) {
              s.clients.add(c);
            }
            Thread t = new Thread(c, "stand-in client");
            t.setDaemon(true);
            t.start();
          } catch (IOException e) {
            if (s.running) System.err.println("stand-in server: accept failed: " + e);
          }
        }
      }
    };
    acceptor.setDaemon(true);
    acceptor.start();
    return s;
  }

  public int tcpPort() {
    return tcp.getLocalPort();
  }

  public int httpPort() {
    return http.getAddress().getPort();
  }

  public void stop() {
    running = false;
    try {
      tcp.close();
      // the port is freed once the thread blocked in accept has left it
      acceptor.join();
    } catch (Exception e) {
    }
    http.stop(0);
    httpPool.shutdownNow();
    List<Client> all;
    synchronized (this) {
      all = new ArrayList<Client>(clients);
    }
    for (Client c : all) c.close();
  }

  public static void main(String[] args) throws Exception {
    int tcpPort = args.length > 0 ? Integer.parseInt(args[0]) : 1237;
    int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 80;
    File dataDir = new File(args.length > 2 ? args[2] : "target/standin-data");
    File contentDir = new File(args.length > 3 ? args[3] : System.getProperty("standin.content", "stubs/server"));
    StandInServer s = start(tcpPort, httpPort, dataDir, contentDir);
    System.out.println("stand-in server: TCP " + s.tcpPort() + ", HTTP " + s.httpPort() + ", content " + contentDir
        + ", data " + dataDir);
  }

  void loadContent() {
    for (String line : lines(new File(content, "games/list.txt"))) {
      String[] f = line.split("\\|", -1);
      Game g = new Game();
      g.id = Integer.parseInt(f[0].trim());
      g.name = f[1].trim();
      g.players = Integer.parseInt(f[2].trim());
      g.version = Integer.parseInt(f[3].trim());
      g.attr = Integer.parseInt(f[4].trim());
      g.url = f.length > 5 ? f[5].trim() : "";
      games.put(g.id, g);
    }
    for (String line : lines(new File(content, "rooms.txt"))) {
      String[] f = line.split("\\|", -1);
      Room r = new Room();
      r.id = Integer.parseInt(f[0].trim());
      r.name = f[1].trim();
      r.max = Integer.parseInt(f[2].trim());
      for (String p : f[3].split(",")) if (p.trim().length() > 0) r.admins.add(p.trim());
      r.rule = f[4].trim();
      rooms.put(r.id, r);
    }
    facts.addAll(lines(new File(content, "facts.txt")));
  }

  /** Non-empty lines not starting with '#'. */
  static List<String> lines(File f) {
    List<String> r = new ArrayList<String>();
    if (!f.isFile()) return r;
    try {
      for (String l : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
        if (l.trim().length() > 0 && !l.startsWith("#")) r.add(l);
      }
    } catch (IOException e) {
      System.err.println("stand-in server: cannot read " + f + ": " + e);
    }
    return r;
  }

  static byte[] read(File f) {
    try {
      return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
    } catch (IOException e) {
      return null;
    }
  }

  // ---------------------------------------------------------------- helpers

  static Vector vec(Object... a) {
    return new Vector(Arrays.asList(a));
  }

  void send(Client c, Object... a) {
    if (c != null) c.write(vec(a));
  }

  static int intv(Object o) {
    if (o instanceof Number) return ((Number) o).intValue();
    if (o instanceof String) {
      try {
        return Integer.parseInt(((String) o).trim());
      } catch (NumberFormatException e) {
        return 0;
      }
    }
    return 0;
  }

  static Object arg(Vector m, int i) {
    return i < m.size() ? m.get(i) : null;
  }

  boolean visible(User u) {
    return u != null && u.client != null && u.presence != 0;
  }

  String newSid() {
    return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(System.nanoTime());
  }

  static String digits(Object o) {
    if (!(o instanceof String)) return "";
    StringBuilder b = new StringBuilder();
    for (char ch : ((String) o).toCharArray()) if (ch >= '0' && ch <= '9') b.append(ch);
    return b.toString();
  }

  /** The registered user whose phone is one of the card's phone fields (4..12), else 0. */
  int matchUid(HashMap ui) {
    for (int k = 4; k <= 12; k++) {
      String d = digits(ui.get(k));
      if (d.length() == 0) continue;
      for (User u : byUid.values()) if (digits(u.phone).equals(d)) return u.uid;
    }
    return 0;
  }

  User userBySid(String sid) {
    Client c = sid == null ? null : bySid.get(sid);
    return c == null ? null : c.user;
  }

  /**
   * Adds a notice for the notification/request/mail pages (type 0/1/2; link: a page to act on it,
   * or null) and pushes 63 if online.
   */
  void notice(User to, int type, String text, int fromUid, String link) {
    to.notices.add(new Object[] { type, text, Boolean.FALSE, fromUid, link });
    unread(to, type); // before the 63 that shows the notice
    if (to.client != null) send(to.client, 63, vec("Papaya", type, text));
  }

  /** Pushes the count of unread notices of that type into an online user's session store "notices" (108). */
  void unread(User u, int type) {
    if (u.client != null)
      send(u.client, 108, "notices", 4, "REPLACE INTO kv (key, value, utime, life) VALUES (?, ?, 0, -1)", null, vec("unread" + type, "" + web.unread(u, type)));
  }

  // ---------------------------------------------------------------- commands

  synchronized void handle(Client c, Vector m) {
    int cmd = intv(m.get(0));
    switch (cmd) {
    case 0:
      login(c, m);
      return;
    case 9999: // keepalive
      return;
    case 76: // game resources: (key, localSize)*
      for (int i = 1; i + 1 < m.size(); i += 2) gameResource(c, (String) m.get(i), intv(m.get(i + 1)));
      return;
    case 106: // page store update: pkg, 142, localVersion
      send(c, 106, web.pageVersion(), web.pageStore());
      return;
    case 111: // page store check
      send(c, 111, web.pageVersion() != intv(arg(m, 3)) ? 1 : 0);
      return;
    case 400: { // web request tunnelled over TCP: [400, url, ...]
      String url = (String) m.get(1);
      WebSite.Reply r = web.serve(c.user, url, null);
      send(c, 400, url, null, r.status, r.body);
      return;
    }
    case 406:
      downloadList(c, intv(m.get(1)), (String) arg(m, 2));
      return;
    }
    User u = c.user;
    if (u == null) return; // everything else needs a logged-in session
    switch (cmd) {
    case 4: // IM login: prot, user, pass
      imLogin(c, intv(m.get(1)), (String) m.get(2), (String) m.get(3));
      break;
    case 5: // IM logoff: imId
      imLogoff(c, intv(m.get(1)), false);
      break;
    case 6: // message: -1, userid, text | imId, address, text
      if (intv(m.get(1)) == -1) deliver(u, intv(m.get(2)), (String) m.get(3));
      else imSend(c, intv(m.get(1)), (String) m.get(2), (String) m.get(3));
      break;
    case 7: { // picture: -1, userid | -2, groupid | imId, address; lastChunk, "jpg"
      c.chunks.write((byte[]) m.get(3), 0, ((byte[]) m.get(3)).length);
      byte[] pic = c.chunks.toByteArray();
      c.chunks.reset();
      int pid = savePhoto(u, pic);
      String text = "[Picture " + web.photoUrl(pid) + "] ";
      send(c, 11, m.get(1), m.get(2), text, pic.length);
      int kind = intv(m.get(1));
      if (kind == -1) deliver(u, intv(m.get(2)), text);
      else if (kind == -2) groupMessage(u, groups.get(intv(m.get(2))), text);
      else imSend(c, kind, (String) m.get(2), text);
      break;
    }
    case 17: { // new contacts: ui*
      u.revision++;
      Vector r = vec(1);
      for (int i = 1; i < m.size(); i++) {
        int cid = u.nextCid++;
        putContact(u, cid, (HashMap) m.get(i));
        r.add(cid);
        r.add(matchUid(u.book.get(cid)));
      }
      c.write(r);
      break;
    }
    case 18: { // edited contact: cid, ui
      u.revision++;
      int cid = intv(m.get(1));
      putContact(u, cid, (HashMap) m.get(2));
      send(c, 1, cid, matchUid(u.book.get(cid)));
      break;
    }
    case 19: // deleted contacts: cid*
      u.revision++;
      for (int i = 1; i < m.size(); i++) {
        int cid = intv(m.get(i));
        u.book.remove(cid);
        u.bookRev.remove(cid);
        u.deleted.put(cid, u.revision);
      }
      break;
    case 20: // picture/photo chunk
      c.chunks.write((byte[]) m.get(1), 0, ((byte[]) m.get(1)).length);
      break;
    case 21:
      joinRoom(c, rooms.get(intv(m.get(1))));
      break;
    case 22: { // room message, or in-game message when the id is the caller's table
      int id = intv(m.get(1));
      if (c.table != null && c.table.id == id) {
        for (Client o : c.table.seats) if (o != c) o.write(m);
      } else {
        Room r = rooms.get(id);
        if (r != null && r.members.containsKey(c)) {
          for (Client o : r.members.keySet()) if (o != c) send(o, 26, id, u.uid, u.name, m.get(2));
        }
      }
      break;
    }
    case 23:
      leaveRoom(c, rooms.get(intv(m.get(1))));
      break;
    case 24: { // presence: 29 / 28 / 72 / 0
      boolean was = visible(u);
      u.presence = intv(m.get(1));
      if (was != visible(u)) presence(u);
      break;
    }
    case 32: { // private message in a room: targetSid, text, targetUid, targetName
      int sid = intv(m.get(1));
      User t = byUid.get(intv(m.get(3)));
      if (t == null || t.client == null) break;
      for (Map.Entry<Integer, Integer> e : t.client.roomSids.entrySet()) {
        if (e.getValue() == sid) {
          Integer mine = c.roomSids.get(e.getKey());
          send(t.client, 37, mine == null ? 0 : mine, u.uid, u.name, vec(-1, m.get(2)));
          break;
        }
      }
      break;
    }
    case 34: // in-game chat: table, text
      if (c.table != null && c.table.id == intv(m.get(1))) {
        for (Client o : c.table.seats) if (o != c) send(o, 41, c.table.id, vec(-1, u.name + ": " + m.get(2)));
      }
      break;
    case 35: { // leave table: tid [, quit vector...]
      Table t = tables.get(intv(m.get(1)));
      if (t == null || !t.seats.contains(c)) break;
      if (m.size() > 2 && t.playing) score(c, t, intv(m.get(2)), false);
      leaveTable(c, t, "left");
      break;
    }
    case 36: { // ready again at a table
      Table t = tables.get(intv(m.get(1)));
      if (t != null && t.seats.contains(c)) {
        t.ready.add(c);
        maybeStart(t);
      }
      break;
    }
    case 41: { // create table: name, gid, 9, 1, 0
      Game g = games.get(intv(m.get(2)));
      if (g == null) break;
      Table t = newTable(g, (String) m.get(1));
      sit(c, t);
      send(c, 43, t.id, vec(g.id, t.name, t.id, u.uid, u.name, t.seats.size(), t.max));
      send(c, 40, t.id);
      maybeStart(t);
      break;
    }
    case 43: { // invite: friendUid, gid
      Game g = games.get(intv(m.get(2)));
      User f = byUid.get(intv(m.get(1)));
      if (g == null || f == null) break;
      Table t = c.table;
      if (t == null || t.game != g) {
        t = newTable(g, u.name);
        sit(c, t);
        send(c, 40, t.id);
      }
      int token = nextToken++;
      invites.put(token, new int[] { u.uid, t.id });
      if (f.client != null) send(f.client, 46, vec(u.uid, g.id, u.name, token, t.id, g.name));
      else notice(f, 0, u.name + " invited you to play " + g.name, u.uid, null);
      break;
    }
    case 48: { // kick from room: roomid, uid
      Room r = rooms.get(intv(m.get(1)));
      if (r == null) break;
      if (!r.admins.contains(u.phone)) {
        send(c, 34, r.id, 0, "Only the room admin can kick");
        break;
      }
      for (Client o : new ArrayList<Client>(r.members.keySet())) {
        if (o.user.uid == intv(m.get(2))) {
          for (Client x : r.members.keySet()) send(x, 56, vec(r.id, o.user.name, u.uid, o.user.uid));
          leaveRoom(o, r);
        }
      }
      break;
    }
    case 50: { // name lookup
      User t = byUid.get(intv(m.get(1)));
      if (t != null) send(c, 57, t.uid, t.name);
      break;
    }
    case 56: { // 0, gid: single game | token, 0: reject invite | token, tid: accept invite
      int a = intv(m.get(1)), b = intv(m.get(2));
      if (a == 0) {
        singleGame(c, b);
        break;
      }
      int[] inv = invites.remove(a);
      if (inv == null) break;
      User from = byUid.get(inv[0]);
      if (b == 0) {
        if (from != null && from.client != null) send(from.client, 19, u.name + " declined your invitation");
      } else {
        joinTable(c, inv[1]);
      }
      break;
    }
    case 62: { // refuse private message: senderSid, senderUid, senderName
      User t = byUid.get(intv(m.get(2)));
      if (t == null || t.client == null) break;
      for (Map.Entry<Integer, Integer> e : t.client.roomSids.entrySet()) {
        if (e.getValue() == intv(m.get(1))) {
          send(t.client, 34, e.getKey(), 0, u.name + " does not accept private messages");
          break;
        }
      }
      break;
    }
    case 65:
      joinTable(c, intv(m.get(1)));
      break;
    case 66: { // play now: gid
      Game g = games.get(intv(m.get(1)));
      if (g == null) {
        send(c, 51, 0, new Vector());
        break;
      }
      Table t = null;
      for (Table x : tables.values()) {
        if (x.game == g && !x.playing && x.seats.size() < x.max && !x.seats.contains(c)) t = x;
      }
      if (t == null) t = newTable(g, "Quick game");
      send(c, 51, t.id, vec(t.id, g.id, t.name, t.seats.size(), t.max));
      break;
    }
    case 68: { // quit with score: room, score
      int room = intv(m.get(1)), sc = intv(m.get(2));
      Table t = tables.get(room);
      if (t != null && t.seats.contains(c)) {
        score(c, t, sc, true);
      } else {
        Game g = games.get(c.singleGame);
        if (g != null) best(u, g, sc);
        send(c, 65, room, sc);
      }
      break;
    }
    case 70: { // watch these users' presence
      Vector on = vec(13), st = new Vector();
      for (int i = 1; i < m.size(); i++) {
        int id = intv(m.get(i));
        if (!c.watch.add(id)) continue;
        User t = byUid.get(id);
        if (t == null) continue;
        if (visible(t)) on.add(id);
        if (t.status.length() > 0) {
          st.add(id);
          st.add(t.status);
          st.add(Long.valueOf((System.currentTimeMillis() - t.statusTime) / 1000));
        }
      }
      if (on.size() > 1) c.write(on);
      if (st.size() > 0) send(c, 80, st);
      break;
    }
    case 71: { // avatar: userid (-1 me) | groupid, 2 | 4, localRev
      int id = intv(m.get(1)), op = intv(m.get(2)), rev = intv(m.get(3));
      int have = 0;
      byte[] img = null;
      if (op == 2) {
        User t = id == -1 ? u : byUid.get(id);
        if (t != null) {
          have = t.avatarRev;
          img = t.avatar;
        }
      } else if (op == 4) {
        Group g = groups.get(id);
        if (g != null) {
          have = g.avatarRev;
          img = g.avatar;
        }
      }
      if (img != null && have != rev) send(c, 17, id, op, have, img);
      else send(c, 17, id, op, rev);
      break;
    }
    case 74: { // how to play: gid -> the tutorial's id, which the app then starts with 56
      int gid = intv(m.get(1));
      send(c, 74, new File(content, "games/" + gid + ".howto.txt").isFile() ? gid + HOWTO : gid);
      break;
    }
    case 77: // device info
      c.device = m;
      break;
    case 81: { // rules of rooms not entered yet
      Vector r = vec(92);
      for (int i = 1; i < m.size(); i++) {
        Room x = rooms.get(intv(m.get(i)));
        if (x != null) {
          r.add(x.id);
          r.add(x.rule);
        }
      }
      c.write(r);
      break;
    }
    case 82: { // room list
      Vector list = new Vector(), counts = vec(91);
      for (Room r : rooms.values()) {
        list.add(vec(r.id, r.name, r.members.size(), r.max, r.admins.contains(u.phone) ? 1 : 0, 1));
        counts.add(r.id);
        counts.add(r.members.size());
      }
      send(c, 90, list);
      c.write(counts);
      c.roomsListed = true;
      break;
    }
    case 109: // feature visibility: every feature is on in the stand-in
      send(c, 109, vec(m.get(1), 1));
      break;
    case 112: // referrer, system info, telephony info
      c.referral = m;
      break;
    case 300: { // my chat groups
      Vector r = vec(300);
      for (Group g : groups.values()) if (g.members.contains(u.uid)) r.add(groupCard(g, u));
      c.write(r);
      break;
    }
    case 303: { // leave group
      Group g = groups.get(intv(m.get(1)));
      if (g == null || !g.members.contains(u.uid)) break;
      removeMember(g, u.uid);
      send(c, 303, g.id, 0, "You left " + g.name);
      groupSystem(g, u.name + " left the group");
      break;
    }
    case 305: { // group members
      Group g = groups.get(intv(m.get(1)));
      if (g == null || !g.members.contains(u.uid)) break;
      Vector r = vec(305, g.id);
      for (int id : g.members) {
        User t = byUid.get(id);
        r.add(vec(id, t.name, visible(t) ? 1 : 0, g.admins.contains(id) ? 1 : 0));
      }
      c.write(r);
      break;
    }
    case 306: { // admin removes a member: groupid, uid
      Group g = groups.get(intv(m.get(1)));
      int id = intv(m.get(2));
      if (g == null || !g.members.contains(id)) break;
      if (!g.admins.contains(u.uid)) {
        send(c, 310, g.id, 0, "Only the group admin can do this");
        break;
      }
      removeMember(g, id);
      User t = byUid.get(id);
      if (t.client != null) send(t.client, 306, g.id, 0, "You were removed from " + g.name);
      groupSystem(g, t.name + " was removed from the group");
      break;
    }
    case 307: { // admin dissolves the group
      Group g = groups.get(intv(m.get(1)));
      if (g == null) break;
      if (!g.admins.contains(u.uid)) {
        send(c, 310, g.id, 0, "Only the group admin can do this");
        break;
      }
      groups.remove(g.id);
      for (int id : g.members) {
        User t = byUid.get(id);
        if (t.client != null) send(t.client, 307, g.id, "The group " + g.name + " was dissolved");
      }
      break;
    }
    case 308: // group message
      groupMessage(u, groups.get(intv(m.get(1))), (String) m.get(2));
      break;
    case 311: { // invite a friend into a group: groupid, uid
      Group g = groups.get(intv(m.get(1)));
      User t = byUid.get(intv(m.get(2)));
      if (g == null || t == null || !g.members.contains(u.uid)) break;
      if (g.members.contains(t.uid)) {
        send(c, 311, g.id, t.uid, t.name + " is in " + g.name + " already");
        break;
      }
      notice(t, 1, u.name + " invites you to the group " + g.name, u.uid, "static_searchchatgroup?join=" + g.id);
      send(c, 311, g.id, t.uid, "Invitation sent to " + t.name);
      break;
    }
    case 315: { // block / unblock a group's messages
      Group g = groups.get(intv(m.get(1)));
      if (g == null) break;
      if (intv(m.get(2)) == 1) g.blocked.add(u.uid);
      else g.blocked.remove(u.uid);
      break;
    }
    case 72: { // photo upload from a page: "hash-kind", kind, jpeg, "jpg"; kind 74565 = head photo
      byte[] pic = (byte[]) m.get(3);
      int pid = savePhoto(u, pic);
      if (intv(m.get(2)) == CHANGEHP) setAvatar(u, pic);
      send(c, 71, 1, m.get(1), pid, web.photoUrl(pid));
      break;
    }
    case 602: { // app url: appID (an app id is a game id here)
      Game g = games.get(intv(m.get(1)));
      send(c, 602, intv(m.get(1)), g == null ? "" : g.url);
      break;
    }
    case 10004: // submit-score sign up: model, DUID, nickname, ccode, country, 142, "en", clientType
      u.name = (String) m.get(3);
      u.country = (String) m.get(5);
      send(c, 10005);
      break;
    default:
      System.err.println("stand-in server: unhandled command " + m);
    }
  }

  // ---------------------------------------------------------------- login, presence, contacts

  void login(Client c, Vector m) {
    String phone = (String) arg(m, 3);
    byte[] pass = (byte[]) arg(m, 4);
    int rev = intv(arg(m, 5));
    if (phone == null || phone.length() == 0 || pass == null) {
      send(c, 0, 0);
      return;
    }
    User u = byPhone.get(phone);
    if (u == null) {
      u = new User();
      u.uid = nextUid++;
      u.phone = phone;
      u.pass = pass;
      u.name = phone;
      byPhone.put(phone, u);
      byUid.put(u.uid, u);
    } else if (!Arrays.equals(u.pass, pass)) {
      send(c, 0, 3, "Wrong password for " + phone);
      return;
    }
    if (u.client != null && u.client != c) { // signed in elsewhere: the old connection goes
      Client old = u.client;
      send(old, 19, "You signed in on another device");
      signOff(old);
      old.close();
    }
    if (c.user != null && c.user != u) signOff(c);
    boolean was = visible(u);
    c.user = u;
    u.client = c;
    if (c.sid != null) bySid.remove(c.sid);
    c.sid = newSid();
    bySid.put(c.sid, c);
    u.presence = 29;
    // [1] sid, [2] IM protocols, [3] name, [4] phone, [5] contacts revision, [6] avatar revision,
    // [7] keyevent (1 = on), [8] gender, [9] user id
    send(c, 0, c.sid, PROTOCOLS, u.name, u.phone, u.revision, u.avatarRev, 0, u.gender, u.uid);
    send(c, 107, web.pageVersion()); // the page store's version: a client with other pages asks (106)

    // contacts changed since the client's revision (all of them when it is unknown)
    boolean full = rev <= 0 || rev > u.revision;
    Vector upd = new Vector();
    for (Map.Entry<Integer, HashMap> e : u.book.entrySet()) {
      if (full || u.bookRev.get(e.getKey()) > rev) {
        upd.add(e.getKey());
        upd.add(matchUid(e.getValue()));
        upd.add(e.getValue());
      }
    }
    List<Integer> del = new ArrayList<Integer>();
    for (Map.Entry<Integer, Integer> e : u.deleted.entrySet()) if (full || e.getValue() > rev) del.add(e.getKey());
    int[] d = new int[del.size()];
    for (int i = 0; i < d.length; i++) d[i] = del.get(i);
    send(c, 2, u.revision, d, upd);

    if (u.gender >= 0) send(c, 93, u.gender, u.bday == null ? "" : u.bday);
    if (!facts.isEmpty()) send(c, 36, facts.get(random.nextInt(facts.size())));
    for (Object[] o : u.offline) send(c, 3, o[0], o[1]);
    u.offline.clear();
    if (!was) presence(u);
  }

  void setStatus(User u, String text) {
    u.status = text;
    u.statusTime = System.currentTimeMillis();
    for (Client o : clients) if (o.user != null && o.watch.contains(u.uid)) send(o, 15, u.uid, u.name, text);
  }

  /** Tells every client watching u that u came online (13) or went offline (14). */
  void presence(User u) {
    int cmd = visible(u) ? 13 : 14;
    for (Client o : clients) if (o != u.client && o.user != null && o.watch.contains(u.uid)) send(o, cmd, u.uid);
  }

  void putContact(User u, int cid, HashMap ui) {
    HashMap k = new HashMap(ui);
    k.remove(100); // the registered user id is worked out from the phones when sent
    u.book.put(cid, k);
    u.bookRev.put(cid, u.revision);
    u.deleted.remove(cid);
    int t = matchUid(k);
    if (t != 0 && t != u.uid) notice(byUid.get(t), 1, u.name + " added you to contacts", u.uid, null);
  }

  /** Leaves rooms, table and IM of a connection whose user goes away. */
  void signOff(Client c) {
    for (Room r : rooms.values()) if (r.members.containsKey(c)) leaveRoom(c, r);
    if (c.table != null) leaveTable(c, c.table, "logout");
    for (Integer imId : new ArrayList<Integer>(c.ims.keySet())) imLogoff(c, imId, false);
    User u = c.user;
    if (u != null && u.client == c) {
      u.client = null;
      presence(u);
    }
    if (c.sid != null) bySid.remove(c.sid);
    c.user = null;
  }

  synchronized void disconnect(Client c) {
    clients.remove(c);
    signOff(c);
    c.close();
  }

  void deliver(User from, int toUid, String text) {
    User t = byUid.get(toUid);
    if (t == null) return;
    if (t.client != null) {
      send(t.client, 3, from.uid, text);
    } else {
      t.offline.add(new Object[] { from.uid, text });
      notice(t, 0, "New message from " + from.name, from.uid, null);
    }
  }

  int savePhoto(User u, byte[] b) {
    int pid = nextPhoto++;
    File dir = new File(data, "photos");
    dir.mkdirs();
    try {
      Files.write(new File(dir, pid + ".jpg").toPath(), b);
    } catch (IOException e) {
      System.err.println("stand-in server: cannot save photo: " + e);
    }
    if (u != null) u.photos.add(pid);
    return pid;
  }

  void setAvatar(User u, byte[] b) {
    u.avatar = b;
    u.avatarRev++;
  }

  // ---------------------------------------------------------------- rooms

  void joinRoom(Client c, Room r) {
    if (r == null || r.members.containsKey(c)) return;
    User u = c.user;
    if (r.members.size() >= r.max) {
      send(c, 34, r.id, 0, "The room " + r.name + " is full");
      return;
    }
    int sid = nextRoomSid++;
    r.members.put(c, sid);
    c.roomSids.put(r.id, sid);
    Vector users = new Vector();
    for (Map.Entry<Client, Integer> e : r.members.entrySet()) {
      User t = e.getKey().user;
      users.add(vec(t.uid, t.avatarRev, t.name, t.presence, e.getValue()));
    }
    send(c, 27, r.id, users);
    for (Client o : r.members.keySet()) if (o != c) send(o, 25, r.id, vec("login", u.uid, u.avatarRev, u.name, sid));
    roomCount(r);
  }

  void leaveRoom(Client c, Room r) {
    if (r == null || r.members.remove(c) == null) return;
    c.roomSids.remove(r.id);
    for (Client o : r.members.keySet()) send(o, 25, r.id, vec("logout", c.user.uid));
    roomCount(r);
  }

  void roomCount(Room r) {
    for (Client o : clients) if (o.user != null && o.roomsListed) send(o, 91, r.id, r.members.size());
  }

  // ---------------------------------------------------------------- groups

  Vector groupCard(Group g, User u) {
    return vec(g.id, g.avatarRev, g.admins.contains(u.uid) ? 1 : 0, g.name, g.members.size(), g.max, g.desc,
        g.blocked.contains(u.uid) ? 1 : 0);
  }

  Group createGroup(User u, String name, String desc) {
    Group g = new Group();
    g.id = nextGroup++;
    g.name = name;
    g.desc = desc == null ? "" : desc;
    g.members.add(u.uid);
    g.admins.add(u.uid);
    groups.put(g.id, g);
    if (u.client != null) send(u.client, 313, groupCard(g, u));
    return g;
  }

  /** Returns null when joined, else why not. */
  String joinGroup(User u, Group g) {
    if (g.members.contains(u.uid)) return "You are already in " + g.name;
    if (g.members.size() >= g.max) return g.name + " is full";
    g.members.add(u.uid);
    if (u.client != null) send(u.client, 313, groupCard(g, u));
    groupSystem(g, u.name + " joined the group");
    return null;
  }

  void removeMember(Group g, int uid) {
    g.members.remove(uid);
    g.admins.remove(uid);
    g.blocked.remove(uid);
    if (g.members.isEmpty()) groups.remove(g.id);
    else if (g.admins.isEmpty()) g.admins.add(g.members.iterator().next());
  }

  void groupSystem(Group g, String text) {
    for (int id : g.members) {
      User t = byUid.get(id);
      if (t.client != null) send(t.client, 317, g.id, text);
    }
  }

  void groupMessage(User u, Group g, String text) {
    if (g == null || !g.members.contains(u.uid)) return;
    for (int id : g.members) {
      User t = byUid.get(id);
      if (id != u.uid && t.client != null && !g.blocked.contains(id)) send(t.client, 309, g.id, vec(u.uid, u.name, text));
    }
  }

  // ---------------------------------------------------------------- IM

  void imLogin(Client c, int prot, String user, String pass) {
    String key = prot + ":" + user.toLowerCase();
    Im a = ims.get(key);
    if (a != null && !a.pass.equals(pass)) {
      send(c, 5, -1, prot, user);
      return;
    }
    if (a == null) {
      a = new Im();
      a.prot = prot;
      a.user = user;
      a.pass = pass;
      ims.put(key, a);
    }
    if (a.client != null) imLogoff(a.client, a.imId, true); // signed in elsewhere: the old one is told it failed
    a.client = c;
    a.imId = nextImId++;
    c.ims.put(a.imId, a);
    send(c, 5, a.imId, prot, user);
    for (Im o : ims.values()) {
      if (o != a && o.prot == prot && o.client != null) {
        send(c, 6, a.imId, o.user, nick(o), 1, "");
        send(o.client, 6, o.imId, a.user, nick(a), 1, "");
      }
    }
  }

  void imLogoff(Client c, int imId, boolean tellClient) {
    Im a = c.ims.remove(imId);
    if (a == null) return;
    a.client = null;
    if (tellClient) send(c, 5, -1, a.prot, a.user);
    for (Im o : ims.values()) {
      if (o.prot == a.prot && o.client != null) send(o.client, 6, o.imId, a.user, nick(a), 0, "");
    }
  }

  static String nick(Im a) {
    int at = a.user.indexOf('@');
    return at > 0 ? a.user.substring(0, at) : a.user;
  }

  void imSend(Client c, int imId, String address, String text) {
    Im a = c.ims.get(imId);
    if (a == null) return;
    Im t = ims.get(a.prot + ":" + address.toLowerCase());
    if (t != null && t.client != null) send(t.client, 8, t.imId, a.user, text);
  }

  // ---------------------------------------------------------------- games

  Table newTable(Game g, String name) {
    Table t = new Table();
    t.id = nextTable++;
    t.game = g;
    t.name = name;
    t.max = g.players;
    tables.put(t.id, t);
    return t;
  }

  void sit(Client c, Table t) {
    if (c.table != null && c.table != t) leaveTable(c, c.table, "left");
    if (!t.seats.contains(c)) t.seats.add(c);
    t.ready.add(c);
    c.table = t;
  }

  void joinTable(Client c, int id) {
    Table t = tables.get(id);
    if (t == null) {
      send(c, 44, id, "del");
      return;
    }
    String why = t.seats.contains(c) ? "exist" : t.playing ? "more" : t.seats.size() >= t.max ? "full" : null;
    if (why != null) {
      send(c, 44, t.id, why);
      return;
    }
    sit(c, t);
    send(c, 40, t.id);
    maybeStart(t);
  }

  void maybeStart(Table t) {
    if (t.playing || t.seats.size() < t.max || !t.ready.containsAll(t.seats)) return;
    t.playing = true;
    t.scores.clear();
    String[] names = new String[t.seats.size()], uids = new String[t.seats.size()];
    for (int i = 0; i < names.length; i++) {
      names[i] = t.seats.get(i).user.name;
      uids[i] = String.valueOf(t.seats.get(i).user.uid);
    }
    byte[] script = read(new File(content, "games/" + t.game.id + ".txt"));
    if (script == null) script = new byte[0];
    int attr = t.game.attr | (t.rounds > 0 ? 0x40 : 0);
    t.rounds++;
    for (int i = 0; i < names.length; i++) {
      send(t.seats.get(i), 121, 0, t.id, i, names, uids, script, t.game.id, 0, attr, 0);
    }
  }

  /** A player's final score at a table: 53 to the player, 55 (foe score) to the others. */
  void score(Client c, Table t, int sc, boolean reply) {
    t.scores.put(c, sc);
    best(c.user, t.game, sc);
    if (reply) send(c, 53, t.id, sc, t.scores.size());
    for (Client o : t.seats) if (o != c) send(o, 55, t.id, sc);
    if (t.scores.keySet().containsAll(t.seats)) {
      t.playing = false;
      t.ready.clear();
    }
  }

  void best(User u, Game g, int sc) {
    Integer b = u.best.get(g.id);
    if (b == null || sc > b) u.best.put(g.id, sc);
  }

  void leaveTable(Client c, Table t, String why) {
    int seat = t.seats.indexOf(c);
    if (seat < 0) return;
    t.seats.remove(c);
    t.ready.remove(c);
    if (c.table == t) c.table = null;
    User u = c.user;
    if (t.playing) {
      String[] names = new String[t.seats.size()], uids = new String[t.seats.size()];
      for (int i = 0; i < names.length; i++) {
        names[i] = t.seats.get(i).user.name;
        uids[i] = String.valueOf(t.seats.get(i).user.uid);
      }
      for (Client o : t.seats) send(o, 81, t.id, seat, names, uids);
      if (t.seats.size() < 2) {
        t.playing = false;
        t.ready.clear();
      }
    }
    for (Client o : t.seats) send(o, 39, t.id, vec(why, u.uid, seat, u.name));
    if (t.seats.isEmpty()) tables.remove(t.id);
  }

  void singleGame(Client c, int gid) {
    int base = gid > HOWTO ? gid - HOWTO : gid;
    Game g = games.get(base);
    byte[] script = read(new File(content, "games/" + (gid > HOWTO ? base + ".howto" : "" + base) + ".txt"));
    c.singleGame = base;
    send(c, 183, script, g == null ? 0 : g.attr);
  }

  File gameFile(String path) {
    File root = new File(content, "games/res");
    File f = new File(root, path);
    try {
      if (!f.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) return null;
    } catch (IOException e) {
      return null;
    }
    return f.isFile() ? f : null;
  }

  void gameResource(Client c, String key, int localSize) {
    File f = gameFile(key);
    if (f == null) send(c, 23, key, null);
    else if (f.length() == localSize) send(c, 23, key);
    else send(c, 23, key, read(f));
  }

  void downloadList(Client c, int gid, String lang) {
    Game g = games.get(gid);
    Vector files = new Vector();
    File dir = new File(content, "games/res/" + gid);
    listFiles(dir, gid + "", files);
    send(c, 406, gid, lang, g == null ? 0 : g.version, files);
  }

  static void listFiles(File dir, String prefix, Vector out) {
    File[] fs = dir.listFiles();
    if (fs == null) return;
    Arrays.sort(fs);
    for (File f : fs) {
      if (f.isDirectory()) listFiles(f, prefix + "/" + f.getName(), out);
      else {
        out.add(prefix + "/" + f.getName());
        out.add(0);
        out.add((int) f.length());
      }
    }
  }
}
