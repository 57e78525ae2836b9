/*
 * Tests IM accounts in the Friends tab: adding one through the add-IM screen, signing in and out,
 * keeping it across launches, messaging a buddy on another client and a failed sign-in. It also
 * holds helpers the other chat tests use: Peer, a second client speaking the server's framing over
 * a socket; friends, which launches, logs in and opens the Friends tab; and lookups for accounts,
 * group buttons and list rows. A frame is a 4-byte length followed by util.dumps of a Vector, read
 * back the same way with util.loads.
 */
package com.jalvedex.chat;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.login.PapayaLoginWebActivity;
import com.jalvedex.utils.util;
import com.jalvedex.web.App;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ImTest {
  /**
   * Used both as the index into AddimActivity.tabs and as the protocol value in frames.
   */
  static final int GTALK = 1;

  /** A second client on a raw socket, logged in with its own phone. */
  public static class Peer {
    public final Socket s;
    final DataInputStream in;
    final DataOutputStream out;
    /**
     * "556" plus up to seven digits of nanoTime gives each peer its own phone.
     */
    public final String phone = "556" + System.nanoTime() % 10000000;
    public int uid;

    public Peer() throws Exception {
      // The server must already be listening on local port 1237.
      s = new Socket("127.0.0.1", 1237);
      // With a 10 s read timeout, a frame that never comes fails the test instead of hanging it.
      s.setSoTimeout(10000);
      in = new DataInputStream(s.getInputStream());
      out = new DataOutputStream(s.getOutputStream());
      // The login frame, command 0; field 9 of the answer is the peer's uid.
      send(0, "peer", "1", phone, "pw".getBytes(), 0);
      uid = (Integer) next(0).get(9);
    }

    public void send(Object... a) throws Exception {
      byte[] b = util.dumps(new Vector<Object>(Arrays.asList(a)));
      // DataOutputStream writes the length as a big-endian int before the body.
      out.writeInt(b.length);
      out.write(b);
      out.flush();
    }

    /** The next frame of that command (and that first argument after the id, if given), skipping others. */
    public Vector next(int cmd, String... about) throws Exception {
      // Frames that do not match are read and dropped, so a later call cannot see them.
      while (true) {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        Vector v = (Vector) util.loads(b);
        // cmd is boxed to Integer, and about[0] is compared with field 2 when given.
        if (v.get(0).equals(cmd) && (about.length == 0 || v.get(2).equals(about[0]))) return v;
      }
    }
  }

  @After
  public void quit() {
    App.quit();
  }

  static String text(int id) {
    return EntryActivity.instance.getString(id);
  }

  /** Launches, logs in with that phone (unless the last login was kept) and opens the Friends tab. */
  static FriendActivity friends(String phone) {
    App.launch(new Intent());
    // Either the login page appears or a session kept from an earlier launch exists.
    assertTrue(App.waitFor(() -> PapayaLoginWebActivity.instance() != null || EntryActivity.papaya.sessionid != null, 20000));
    // Logs in only when no session exists; the password is always "secret".
    if (EntryActivity.papaya.sessionid == null) App.script(PapayaLoginWebActivity.instance()).login_pwd_(phone, "secret");
    // The Friends activity must be the one kept under "papaya2".
    assertTrue(App.waitFor(() -> FriendActivity.instance != null && PapayaLoginWebActivity.instance() == null
        && FriendActivity.instance == EntryActivity.instance.getLocalActivityManager().getActivity("papaya2"), 20000));
    EntryActivity.instance.setCurrentTab(2);
    return FriendActivity.instance;
  }

  /** Fills in the add-IM screen as a user would and logs in. */
  static void addIm(FriendActivity f, int prot, String user, String pass) {
    f.findViewById(RR.id("addimbtn")).performClick();
    // prot picks the protocol's tab by index.
    f.findViewById(RR.id(AddimActivity.tabs[prot])).performClick();
    ((EditText) f.findViewById(RR.id("addimuser"))).setText(user);
    ((EditText) f.findViewById(RR.id("addimpass"))).setText(pass);
    f.findViewById(RR.id("loginim")).performClick();
  }

  static IMObject account(String user) {
    for (IMObject o : EntryActivity.papaya.imlib.lib) if (o.username.equals(user)) return o;
    return null;
  }

  static Button button(PGroup g, int label) {
    for (int i = 0; i < g.bottom.getChildCount(); i++) {
      View v = g.bottom.getChildAt(i);
      // Every child of the group's bottom bar is cast to Button; the first whose label matches is
      // returned, or null.
      if (((Button) v).getText().toString().equals(text(label))) return (Button) v;
    }
    return null;
  }

  /** The group's header is one of the friend list's rows. */
  static boolean listed(FriendActivity f, PGroup g) {
    ListView lv = (ListView) f.findViewById(RR.id("friendlist"));
    // Compared by identity, since the adapter returns the group header itself as its row view.
    for (int i = 0; i < lv.getAdapter().getCount(); i++) if (lv.getAdapter().getView(i, null, lv) == g) return true;
    return false;
  }

  @Test
  public void addsAnAccountSignsInOutAndKeepsItAcrossLaunches() throws Exception {
    FriendActivity f = friends("557" + System.nanoTime() % 10000000);
    String user = "me" + System.nanoTime() + "@talk";
    addIm(f, GTALK, user, "pw");
    IMObject me = account(user);
    assertEquals(GTALK, me.prot);
    PGroup g = f.group.getIM(me.vid);
    // Signing in is done when state reaches 2 and the group offers logout.
    assertTrue(App.waitFor(() -> me.state == 2 && button(g, RR.string("friend_logout")) != null, 10000));
    assertTrue(listed(f, g)); // back on the friend list, with the account's group
    assertNotNull(button(g, RR.string("showall")));

    Peer peer = new Peer(); // sees the account signed in, then signed out
    // The peer signs its own account in to the same protocol, and so receives 6 frames for the
    // app's account: field 2 is the user and field 4 is 1 when online, 0 when offline.
    peer.send(4, GTALK, "peer" + System.nanoTime(), "x");
    Vector on = peer.next(6, user);
    assertEquals(Arrays.asList(user, 1), Arrays.asList(on.get(2), on.get(4)));
    button(g, RR.string("friend_logout")).performClick();
    App.tap(DialogInterface.BUTTON_POSITIVE);
    assertEquals(0, me.state);
    Vector off = peer.next(6, user);
    assertEquals(Arrays.asList(user, 0), Arrays.asList(off.get(2), off.get(4)));
    peer.s.close();
    assertNotNull(button(g, RR.string("signin")));
    App.quit();

    // After the relaunch the account is back, signed out.
    f = friends(null); // the login was kept
    IMObject back = account(user);
    assertNotNull(back);
    assertEquals(0, back.state);
    PGroup g2 = f.group.getIM(back.vid);
    button(g2, RR.string("delete")).performClick();
    App.tap(DialogInterface.BUTTON_POSITIVE);
    assertNull(account(user));
    // Deleting also removes the account's group.
    assertFalse(f.group.ims.contains(g2));
  }

  @Test
  public void exchangesMessagesWithAnotherClientsAccountAndShowsAFailedSignIn() throws Exception {
    FriendActivity f = friends("557" + System.nanoTime() % 10000000);
    String user = "me" + System.nanoTime() + "@talk", bob = "bob" + System.nanoTime() + "@talk";
    addIm(f, GTALK, user, "pw");
    assertTrue(App.waitFor(() -> account(user) != null && account(user).state == 2, 10000));
    IMObject me = account(user);
    PGroup g = f.group.getIM(me.vid);

    Peer peer = new Peer();
    peer.send(4, GTALK, bob, "x");
    // Field 1 of the 5 answer is bob's id.
    int bobId = (Integer) peer.next(5).get(1);
    assertEquals(1, peer.next(6, user).get(4)); // the app's account is online in bob's list
    // The label shows online over total buddies.
    assertTrue(App.waitFor(() -> g.topLabel.getText().toString().equals(user + " (1/1)"), 10000));
    IMCard card = me.get(bob);
    assertTrue(me.online.contains(card));

    peer.send(6, bobId, user, "hello");
    assertTrue(App.waitFor(() -> EntryActivity.papaya.chatting.contains(card), 10000));
    assertEquals("hello", card.messages.lastElement().text);

    g.getView(0, null).performClick(); // the buddy's row opens the chat
    EditText input = (EditText) f.findViewById(RR.id("messages"));
    input.setText("hi bob");
    // Only the Enter key's down event is sent.
    input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    Vector got = peer.next(8);
    // The reply reaches bob as [8, bob's id, my account, text].
    assertEquals(Arrays.asList(8, bobId, user, "hi bob"), got);
    f.back();

    peer.s.close(); // bob goes: the buddy is offline, shown under "show all"
    assertTrue(App.waitFor(() -> g.topLabel.getText().toString().equals(user + " (0/1)"), 10000));
    assertEquals(0, card.state);
    g.open();
    // Showing all raises the row count from 1 to 2, and the button then offers online-only.
    assertEquals(1, g.count());
    button(g, RR.string("showall")).performClick();
    assertEquals(2, g.count());
    assertNotNull(button(g, RR.string("onlineonly")));

    peer = new Peer(); // an account another client signed in with, with another password
    peer.send(4, GTALK, bob, "x");
    peer.next(5);
    // Another client is signed in as bob with "x", so signing in as bob with "wrong" fails.
    addIm(f, GTALK, bob, "wrong");
    assertTrue(App.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
    assertTrue(App.texts().contains(text(RR.string("login_fail"))));
    // The failed account stays in the list, signed out, and its group offers sign-in.
    assertEquals(0, account(bob).state);
    App.tap(DialogInterface.BUTTON_POSITIVE);
    assertNotNull(button(f.group.getIM(account(bob).vid), RR.string("signin")));
    peer.s.close();
  }
}
