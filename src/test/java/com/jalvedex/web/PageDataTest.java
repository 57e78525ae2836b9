/*
 * Exercises the page-data calls on a page's script bridge while the app runs under Robolectric
 * against a live server. Each test launches the entry activity, signs in with TabsTest.login,
 * waits for a named page to show, and then calls bridge methods directly. It checks either their
 * return values or the last javascript: URL the app loaded into the page. The first test reads
 * values back from other pages, another tab, a relaunch and a server stop, which shows how long
 * each of the scopes 1 to 6 keeps its data. The other two tests cover ajax with its callbacks, and
 * the user and friend info along with the keys the server writes.
 */
package com.jalvedex.web;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.chat.ImTest;
import com.jalvedex.db.PPYWebDatabaseManager;
import com.jalvedex.login.PapayaLoginWebActivity;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Page data through the Papaya bridge: the db_scope_* stores, ajax and user info. */
@RunWith(RobolectricTestRunner.class)
public class PageDataTest {
  @After
  public void quit() {
    // Runs after every test, even a failed one, so each test begins from its own App.launch.
    App.quit();
  }

  /** The bridge of the current tab's top page, once it shows that page. */
  static PPYWebScript page(String name) {
    // The wait asserts that the page is shown within 20 seconds, so the controller's page is read
    // only after it has become the named one.
    TabsTest.waitShown(name);
    return App.script(TabsTest.current());
  }

  static String lastJs(PPYWebScript s) {
    // The app talks to the page by loading javascript: URLs, so the last loaded URL is its latest
    // call into the page.
    return shadowOf(s.getWebView()).getLastLoadedUrl();
  }

  @Test
  public void aStoredValueIsReadBackInItsScopeAndGoneWhereItsScopeEnds() throws Exception {
    EntryActivity entry = App.launch(new Intent());
    TabsTest.login();
    PPYWebScript home = page("static_home");
    for (int scope = 1; scope <= 6; scope++) {
      // Opening a store returns 1 for each scope from 1 to 6; scope 0 is checked after the loop.
      assertEquals(1, home.db_scope_("t", scope));
      home.db_scope_key_value_("t", scope, "k", "v" + scope); // a new key
      assertEquals("v" + scope, home.db_scope_key_("t", scope, "k"));
      home.db_scope_key_value_("t", scope, "k", "w" + scope); // an existing one
      assertEquals("w" + scope, home.db_scope_key_("t", scope, "k"));
    }
    // Scope 0 opens nothing: opening returns 0 and reads return null.
    assertEquals(0, home.db_scope_("t", 0));
    assertNull(home.db_scope_key_("t", 0, "k"));
    // With a life of 0 the value has already lapsed when it is read back, while a life of 3600
    // keeps "long" readable.
    home.db_scope_key_value_life_("t", 5, "short", "x", 0); // a value past its life
    home.db_scope_key_value_life_("t", 5, "long", "y", 3600);
    assertNull(home.db_scope_key_("t", 5, "short"));
    assertEquals("y", home.db_scope_key_("t", 5, "long"));
    // The arguments are JSON array text, and the call returns 1 on success; the third statement
    // names a missing table and returns 0.
    assertEquals(1, home.db_scope_update_arguments_("t", 6, "create table if not exists score (name text, n integer)", "[]"));
    assertEquals(1, home.db_scope_update_arguments_("t", 6, "insert into score values (?, ?)", "[\"ann\", 3]"));
    assertEquals(0, home.db_scope_update_arguments_("t", 6, "insert into nothing values (?)", "[1]"));
    // Rows come back as JSON arrays of strings, so the integer 3 reads as "3"; only ann passes n >
    // 2.
    assertEquals("[[\"ann\",\"3\"]]", home.db_scope_query_arguments_("t", 6, "select name, n from score where n > ?", "[2]"));

    // a new page in the same tab: its own page store, the tab's controller store
    TabsTest.current().openUrl("papaya://slidenewpage?static_notification?from=a%20b");
    // The new page sees nothing in scope 1, yet it reads w2 in scope 2, which the tab shares.
    PPYWebScript next = page("static_notification");
    assertNull(next.db_scope_key_("t", 1, "k"));
    assertEquals("w2", next.db_scope_key_("t", 2, "k"));
    // The query is URL-decoded, so "a%20b" becomes "a b", and __page__ carries the page's path.
    JSONObject query = new JSONObject(next.requestQuery());
    assertEquals("a b", query.getString("from"));
    assertEquals("/a/static_notification", query.getString("__page__"));
    entry.setCurrentTab(5); // another tab: another controller, the same connection
    PPYWebScript more = page("static_more");
    // Tab 5 has its own scope 2, but scope 3 still holds w3.
    assertNull(more.db_scope_key_("t", 2, "k"));
    assertEquals("w3", more.db_scope_key_("t", 3, "k"));
    App.quit();

    // relaunched: the session's store is dropped, the user's and the global ones are kept
    App.launch(new Intent());
    home = page("static_home");
    assertNull(home.db_scope_key_("t", 3, "k"));
    assertNull(home.db_scope_key_("t", 4, "k"));
    assertEquals("w5", home.db_scope_key_("t", 5, "k"));
    assertEquals("w6", home.db_scope_key_("t", 6, "k"));
    // The score table written before the relaunch is still there.
    assertEquals("[[\"ann\",\"3\"]]", home.db_scope_query_arguments_("t", 6, "select name, n from score", "[]"));

    // the connection's store goes with the connection
    home.db_scope_key_value_("t", 3, "k", "v3");
    // home was reassigned above, so the lambda needs this effectively final copy.
    PPYWebScript s = home;
    App.stopServer();
    // The test polls for up to 20 seconds for the value to go once the server is down, then
    // restarts the server for later tests.
    assertTrue(App.waitFor(() -> s.db_scope_key_("t", 3, "k") == null, 20000));
    App.startServer();
  }

  @Test
  public void ajaxGoesThroughTheTunnelAndCallsThePageBackWithTheServersBody() {
    App.launch(new Intent());
    TabsTest.login();
    PPYWebScript home = page("static_home");
    String phone = EntryActivity.papaya.phone;

    // The callback reports the id, 1 for success and the page asked for.
    home.ajaxStart_url_callback_("a1", "static_home", 1);
    assertTrue(App.waitFor(() -> "javascript:ppy_onAjaxFinished('a1', 1, 'static_home')".equals(lastJs(home)), 20000));
    assertTrue(home.ajaxGet_convert_("a1", 1).contains("Phone " + phone));
    // A body is handed out only once, so the second read is null.
    assertNull(home.ajaxGet_convert_("a1", 0)); // handed out once

    // A failed request calls back with 0 and keeps no body.
    home.ajaxStart_url_callback_("a2", "static_nothing", 1); // the server has no such page
    assertTrue(App.waitFor(() -> "javascript:ppy_onAjaxFinished('a2', 0, 'static_nothing')".equals(lastJs(home)), 20000));
    assertNull(home.ajaxGet_convert_("a2", 0));

    home.ajaxStart_url_callback_("a3", "static_home", 1);
    // a3 is cancelled at once; the check further down shows it neither calls back nor keeps a
    // body.
    home.ajaxCancel_("a3");
    // saved into the page's store, without a call back
    home.db_scope_("c", 4);
    // With callback 0 there is no javascript: call; the body goes to store "c", scope 4, key
    // "home", with a life of 3600.
    home.ajaxStart_url_callback_db_scope_key_life_("a4", "static_home?status=busy", 0, "c", 4, "home", 3600);
    assertTrue(App.waitFor(() -> home.db_scope_key_("c", 4, "home") != null, 20000));
    assertTrue(home.db_scope_key_("c", 4, "home").contains("Status: busy"));
    // The last call into the page is still a2's, so neither a3 nor a4 called back.
    assertEquals("javascript:ppy_onAjaxFinished('a2', 0, 'static_nothing')", lastJs(home));
    assertNull(home.ajaxGet_convert_("a3", 0));
  }

  @Test
  public void userInfoFriendsAndTheStoresTheServerFills() throws Exception {
    ImTest.Peer me = new ImTest.Peer(), ann = new ImTest.Peer();
    HashMap<Integer, String> card = new HashMap<>();
    card.put(1, "Ann");
    card.put(4, ann.phone);
    me.send(17, card); // ann in my contacts
    me.next(1);
    // me's own socket is closed before the app signs in with the same phone.
    me.s.close();

    App.launch(new Intent());
    assertTrue(App.waitFor(() -> PapayaLoginWebActivity.instance() != null, 20000));
    App.script(PapayaLoginWebActivity.instance()).login_pwd_md5_(me.phone, "pw", 1);
    PPYWebScript home = page("static_home");
    assertTrue(App.pageText(home.getWebView()).contains("Phone " + me.phone + ", id " + home.userId()));
    assertEquals(me.phone, home.userNickname());
    assertEquals(EntryActivity.papaya.sessionid, home.sessionId());
    // listFriends_(1) empties once ann disconnects, while listFriends_(0) keeps her.
    assertTrue(App.waitFor(() -> home.listFriends_(1).contains("\"Ann\""), 20000));
    // The flat array pairs an id with a name: element 0 is Ann's id and element 1 is her name.
    JSONArray friends = new JSONArray(home.listFriends_(0));
    assertEquals("Ann", friends.get(1));
    assertEquals(1, home.isFriend_(friends.getInt(0)));
    // The user's own id is not counted as a friend.
    assertEquals(0, home.isFriend_(home.userId()));
    ann.s.close();
    assertTrue(App.waitFor(() -> home.listFriends_(1).equals("[]"), 20000));
    assertEquals(friends.toString(), home.listFriends_(0));
    assertTrue(new JSONObject(home.getSystemInfo()).getInt("width") > 0);
    assertTrue(new JSONObject(home.getTeleInfo()).has("phone_type"));

    // the server's SQL (108) keeps the unread mail count in the session's store
    assertNull(home.db_scope_key_("notices", 4, "unread2"));
    ImTest.Peer bob = new ImTest.Peer();
    bob.send(400, "http://gameportal.example/a/static_mail?to=" + home.userId() + "&text=hi");
    bob.next(400);
    // bob's mail raises the count to 1, and opening static_mail brings it back to 0.
    assertTrue(App.waitFor(() -> "1".equals(home.db_scope_key_("notices", 4, "unread2")), 20000));
    TabsTest.current().openUrl("papaya://slidenewpage?static_mail");
    assertTrue(App.waitFor(() -> "0".equals(home.db_scope_key_("notices", 4, "unread2")), 20000));
    bob.s.close();

    // feature visibility (109): asked once, then kept in the session's store
    PPYWebDatabaseManager dbs = PPYWebDatabaseManager.getInstance();
    // The first ask returns 0; once the server's answer lands in the __session__ store, the same
    // call returns 1.
    assertEquals(0, dbs.featureVisible("chat"));
    assertTrue(App.waitFor(() -> "1".equals(home.db_scope_key_("__session__", 4, "k_visible_chat")), 20000));
    assertEquals(1, dbs.featureVisible("chat"));
  }
}
