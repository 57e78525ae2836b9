package com.jalvedex.web;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.chat.ImTest.Peer;
import com.jalvedex.db.PPYWebDatabaseManager;
import com.jalvedex.game.CanvasActivity;
import com.jalvedex.game.PapayaGameWebActivity;

import java.util.Arrays;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GamesTest {
  static final int SINGLE = 1, DUEL = 2; // stubs/server/games/list.txt

  @After
  public void quit() {
    App.quit();
  }

  /** Launches, signs in as a new user and opens the Games tab's game list. */
  static PapayaGameWebActivity games() {
    App.launch(new Intent());
    TabsTest.login();
    // Tab 1 is the one whose page is static_gamelist.
    EntryActivity.instance.setCurrentTab(1);
    TabsTest.waitShown("static_gamelist");
    return PapayaGameWebActivity.instance();
  }

  /** The last script the app handed to the games tab's top page. */
  static String js(PapayaGameWebActivity g) {
    String s = shadowOf(g.getWebViewController().webView()).getLastLoadedUrl();
    // An empty string instead of null keeps the pattern matcher in awaitJs from getting null
    // before any script has run.
    return s == null ? "" : s;
  }

  /** Waits for a script matching the pattern; returns its first group. */
  static String awaitJs(PapayaGameWebActivity g, String regex) {
    Pattern p = Pattern.compile("javascript:" + regex);
    // matches() needs the whole URL to fit. For example "javascript:joingametable(12,0);" fits
    // "joingametable\\((\\d+),0\\);", and awaitJs returns "12".
    assertTrue(regex + " / " + js(g), App.waitFor(() -> p.matcher(js(g)).matches(), 20000));
    Matcher m = p.matcher(js(g));
    // A new matcher must run matches() again before group() can be read.
    m.matches();
    // Patterns without a group give null; callers that only wait ignore the result.
    return m.groupCount() > 0 ? m.group(1) : null;
  }

  /** The page's part: a script setting document.location goes where it says, as in a browser. */
  static void follow(PapayaGameWebActivity g) {
    g.openUrl(awaitJs(g, "document.location='(papaya://[^']*)';?"));
  }

  static CanvasActivity canvas(int room) {
    // Room 0 is used for single and guide games. Also requiring that the host's running
    // CanvasActivity be this instance keeps an earlier, finishing game from passing.
    assertTrue(App.waitFor(() -> CanvasActivity.instance != null && CanvasActivity.instance.engine.room == room
        && App.activity(CanvasActivity.class) == CanvasActivity.instance, 20000));
    return CanvasActivity.instance;
  }

  static String text(int id, Object... args) {
    // Formats the string resource with the arguments, as the app would for its dialogs.
    return EntryActivity.instance.getString(id, args);
  }

  /** Waits for a dialog showing that text. */
  static boolean dialog(String text) {
    // App.texts holds whole view texts, so the dialog text must match exactly, not as a substring.
    return App.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
        && App.texts().contains(text), 20000);
  }

  @Test
  public void aTableCreatedHereStartsOnBothWhenAnotherClientJoinsAndEndsOnTheScorePage() throws Exception {
    PapayaGameWebActivity g = games();
    g.openUrl("papaya://creategametable~" + DUEL);
    App.tap(DialogInterface.BUTTON_POSITIVE); // no name yet: the dialog stays open
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    ((EditText) ShadowDialog.getLatestDialog().findViewById(RR.id("tablename"))).setText("Duel table");
    App.tap(DialogInterface.BUTTON_POSITIVE);
    // The second argument is a status: 0 on joining, 3 when already at the table, 1 when no table
    // has that id.
    int tid = Integer.parseInt(awaitJs(g, "joingametable\\((\\d+),0\\);"));
    // The joined table is kept under "tid" in the connection database; -1, the default here, means
    // no table.
    assertEquals(tid, PPYWebDatabaseManager.getInstance().connectionDB().kvInt("tid", -1));
    g.openUrl("papaya://joingametable~" + tid);
    awaitJs(g, "joingametable\\(" + tid + ",3\\);"); // already there
    g.openUrl("papaya://joingametable~" + (tid + 100));
    awaitJs(g, "joingametable\\(" + (tid + 100) + ",1\\);"); // no such table

    Peer peer = new Peer();
    // The peer joins with message 65. The 40 reply carries the table id, and the 121 start message
    // carries the table id, the game id and both players' names, the creator first.
    peer.send(65, tid);
    assertEquals(tid, peer.next(40).get(1));
    Vector start = peer.next(121);
    String me = EntryActivity.papaya.dispname;
    assertEquals(Arrays.asList(tid, 1, DUEL), Arrays.asList(start.get(2), start.get(3), start.get(7)));
    assertArrayEquals(new String[] { me, peer.phone }, (String[]) start.get(4));
    CanvasActivity c = canvas(tid);
    assertArrayEquals(new String[] { me, peer.phone }, c.engine.names);

    peer.send(68, tid, 5); // the other player ends with 5
    // The server answers the peer's score with 53, echoing the table id and score, then 1.
    assertEquals(Arrays.asList(53, tid, 5, 1), peer.next(53));
    assertTrue(App.waitFor(() -> c.engine.foescore == 5, 20000));
    peer.send(22, tid, "7"); // the game's script quits with 7 when told so
    assertTrue(dialog(text(RR.string("quitgame"))));
    App.tap(DialogInterface.BUTTON_POSITIVE);
    // The app reports its own final score, 7, to the peer as message 55.
    assertEquals(Arrays.asList(55, tid, 7), peer.next(55));
    // The game activity closes; the games page was given a document.location script to follow.
    assertTrue(App.waitFor(() -> CanvasActivity.instance == null && App.activity(CanvasActivity.class) == null, 20000));
    follow(g);
    assertTrue(TabsTest.waitShown("static_multigamescore_" + DUEL).contains("Score: 7"));

    // The part after ? in leavegametable is the page the app slides to, as the next script shows.
    g.openUrl("papaya://leavegametable~" + tid + "?static_gamelist");
    assertEquals(-1, PPYWebDatabaseManager.getInstance().connectionDB().kvInt("tid", -1));
    assertEquals("javascript:document.location='papaya://slidetoleft?static_gamelist'", js(g));
    // Message 39's third element is a list with "left" first and the leaving player's display name
    // fourth.
    Vector left = (Vector) peer.next(39).get(2);
    assertEquals(Arrays.asList("left", me), Arrays.asList(left.get(0), left.get(3)));
    g.openUrl("papaya://playnow~" + DUEL); // the table with a free seat
    awaitJs(g, "joingametable\\(" + tid + ",0\\);");
    assertEquals(tid, PPYWebDatabaseManager.getInstance().connectionDB().kvInt("tid", -1));
    // cancelplay leaves the table joined by playnow, clearing "tid" and telling the peer again.
    g.openUrl("papaya://cancelplay");
    assertEquals(-1, PPYWebDatabaseManager.getInstance().connectionDB().kvInt("tid", -1));
    left = (Vector) peer.next(39).get(2); // left again
    assertEquals(Arrays.asList("left", me), Arrays.asList(left.get(0), left.get(3)));
    peer.s.close();
  }

  @Test
  public void invitesAreSentAndAnsweredAndAnAcceptedOneStartsTheGame() throws Exception {
    PapayaGameWebActivity g = games();
    Peer peer = new Peer();
    String me = EntryActivity.papaya.dispname;
    g.openUrl("papaya://invitefriend~" + DUEL + "~" + peer.uid);
    // invitefriend creates a table and joins it, reported like creategametable with status 0.
    int tid = Integer.parseInt(awaitJs(g, "joingametable\\((\\d+),0\\);"));
    Vector inv = (Vector) peer.next(46).get(1);
    // The invite carries the inviter's name, the table id and the game name. Its fourth element is
    // echoed back in the peer's 56 reply, where 0 declines.
    assertEquals(Arrays.asList(me, tid, "Papaya Duel"), Arrays.asList(inv.get(2), inv.get(4), inv.get(5)));
    peer.send(56, inv.get(3), 0); // the peer declines
    assertTrue(dialog(peer.phone + " declined your invitation"));

    // Message 43 invites this user to a duel. The peer's 40 reply gives the id of the table it
    // opened for it.
    peer.send(43, EntryActivity.papaya.userid, DUEL);
    int theirs = (Integer) peer.next(40).get(1);
    assertTrue(dialog(text(RR.string("invitesplay"), peer.phone, "Papaya Duel")));
    App.tap(DialogInterface.BUTTON_NEGATIVE);
    // Refusing sends the peer a message 19 whose text says it was declined.
    assertTrue(((String) peer.next(19).get(1)).contains("declined"));

    peer.send(43, EntryActivity.papaya.userid, DUEL);
    assertTrue(dialog(text(RR.string("invitesplay"), peer.phone, "Papaya Duel")));
    App.tap(DialogInterface.BUTTON_POSITIVE);
    assertEquals(theirs, peer.next(121).get(2));
    CanvasActivity c = canvas(theirs);
    // Here the inviter created the table, so the peer's name comes first.
    assertArrayEquals(new String[] { peer.phone, me }, c.engine.names);

    Peer other = new Peer(); // accepting an invite to another table during the game: its game replaces this one
    other.send(43, EntryActivity.papaya.userid, DUEL);
    int next = (Integer) other.next(40).get(1);
    assertTrue(dialog(text(RR.string("invitesplay"), other.phone, "Papaya Duel")));
    App.tap(DialogInterface.BUTTON_POSITIVE);
    // Message 81 tells the first peer the app left its table before joining the next.
    assertEquals(theirs, peer.next(81).get(1)); // the app left that game
    assertEquals(next, other.next(121).get(2));
    canvas(next);
    // The earlier CanvasActivity was destroyed, not just hidden, when the new game started.
    assertTrue(c.isDestroyed());

    other.s.close(); // the other player goes: the app is told
    // The leaving player's phone is followed directly by the gameleft text.
    assertTrue(dialog(other.phone + text(RR.string("gameleft"))));
    peer.s.close();
  }

  @Test
  public void aSingleGameStartsAndEndsOnItsScorePageAndTheFirstTableListShowsTheGuideGame() throws Exception {
    PapayaGameWebActivity g = games();
    g.openUrl("papaya://playsinglegame~" + SINGLE);
    // A single game runs in room 0, with no server table.
    CanvasActivity c = canvas(0);
    assertTrue(dialog(text(RR.string("quitgame")))); // the game quits with 42 at once
    App.tap(DialogInterface.BUTTON_POSITIVE);
    assertTrue(App.waitFor(() -> App.activity(CanvasActivity.class) == null, 20000));
    follow(g);
    String page = TabsTest.waitShown("static_singlegamescore_" + SINGLE);
    // waitShown gives the page's HTML, so the name in the score table is followed by its closing
    // link tag.
    assertTrue(page, page.contains("Score: 42") && page.contains(EntryActivity.papaya.dispname + "</a> 42"));

    // The first entertablelist for a game plays the guide game before the list.
    g.openUrl("papaya://entertablelist~" + DUEL + "?static_gamelist?gid=" + DUEL); // the guide game first
    canvas(0);
    assertTrue(dialog("Sit at a table and wait for a second player."));
    App.tap(DialogInterface.BUTTON_POSITIVE); // the guide game ends
    assertTrue(App.waitFor(() -> App.activity(CanvasActivity.class) == null, 20000));
    follow(g);
    assertTrue(TabsTest.waitShown("static_gamelist").contains("Papaya Duel</h4>"));
    g.openUrl("papaya://entertablelist~" + DUEL + "?static_gamelist?gid=" + DUEL); // later: straight to the list
    // A second entertablelist goes straight to the list. Its script is checked at once, without
    // waiting, so it must be loaded during openUrl itself.
    assertEquals("javascript:document.location='papaya://slidenewpage?static_gamelist?gid=" + DUEL + "'", js(g));
  }
}
