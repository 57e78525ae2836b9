/*
 * Tests the tab host: signing in, the options menu's six tabs, switching tabs by name, the page
 * stack inside a tab with its back key, and page updates from the server. Its static helpers are
 * shared with other tests. login signs in, current returns the tab activity, shown and waitShown
 * read what the top web view shows, and back sends the back key. All of them go through the same
 * EntryActivity.instance and its local activity manager. The page store is checked both through
 * tab loads and through PPYWebPageManager directly.
 */
package com.jalvedex.web;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.chat.FriendActivity;
import com.jalvedex.db.PPYWebPageManager;
import com.jalvedex.login.PapayaLoginWebActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {
  /** Signs in with a new phone, as the login page would, and returns the phone. */
  public static String login() {
    // The phone is "556" followed by nanoTime mod 10,000,000, so each call signs up a new account;
    // for example, 123456789012 gives "5566789012", while a remainder with leading zeros gives a
    // shorter phone.
    String phone = "556" + System.nanoTime() % 10000000;
    assertTrue(App.waitFor(() -> PapayaLoginWebActivity.instance() != null, 20000));
    App.script(PapayaLoginWebActivity.instance()).login_pwd_(phone, "secret");
    // the login page closes at once; signed in, the app opens the home tab
    assertTrue(App.waitFor(() -> EntryActivity.papaya.sessionid != null
        && EntryActivity.instance.getLocalActivityManager().getActivity("papaya0") != null, 20000));
    return phone;
  }

  static PapayaWebActivity current() {
    // Only valid while a web tab is current; tab 2 holds a FriendActivity and would make the cast
    // fail.
    return (PapayaWebActivity) EntryActivity.instance.getLocalActivityManager().getCurrentActivity();
  }

  /** The current tab's top page (base URL, a newline, the HTML) once it has loaded and shows, or null. */
  static String shown() {
    // This guard makes tab 2 yield null instead of throwing.
    if (!(EntryActivity.instance.getLocalActivityManager().getCurrentActivity() instanceof PapayaWebActivity)) return null;
    PPYWebViewController c = current().getWebViewController();
    PPYWebView w = c.webView();
    // A page counts as shown only when its web view is visible, the loading view is not, and
    // content has been given through loadDataWithBaseURL.
    if (w == null || w.getVisibility() != View.VISIBLE || c._loadingView.getVisibility() == View.VISIBLE
        || shadowOf(w).getLastLoadDataWithBaseURL() == null) return null;
    return shadowOf(w).getLastLoadDataWithBaseURL().baseUrl + "\n" + shadowOf(w).getLastLoadDataWithBaseURL().data;
  }

  static String waitShown(String page) {
    // The trailing "?" keeps a name from matching a longer one, so "static_mail" never matches
    // "static_mailbox".
    String prefix = PapayaConfig.DEFAULT_WEB_HOST + page + "?";
    assertTrue(page, App.waitFor(() -> shown() != null && shown().startsWith(prefix), 20000));
    return shown();
  }

  static void back() {
    // Only ACTION_DOWN is dispatched, and it goes to the entry activity, which hosts the tabs.
    EntryActivity.instance.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
  }

  @After
  public void quit() {
    App.quit();
  }

  @Test
  public void theMenuOpensEachTabsPageAndSwitchtabFindsEachTabByItsName() {
    EntryActivity entry = App.launch(new Intent());
    login();
    Menu menu = new RoboMenu(entry);
    entry.onCreateOptionsMenu(menu);
    // There is one item per tab index from 0 to 5.
    assertEquals(6, menu.size());
    assertEquals("My location", menu.getItem(4).getTitle().toString()); // it opens the location page
    // Index 2 opens a FriendActivity, not a web page, so it has no page name.
    String[] pages = { "static_home", "static_gamelist", null, "static_mycircles", "static_mylocation", "static_more" };
    for (int i = 0; i < 6; i++) {
      entry.onOptionsItemSelected(menu.getItem(i));
      assertEquals(i, entry.currentIndex);
      if (pages[i] == null) {
        assertTrue(entry.getLocalActivityManager().getCurrentActivity() instanceof FriendActivity);
        continue;
      }
      // a page in the page store is handed to the web view at once, without a fetch
      if (i == 5) assertNotNull(shadowOf(current().getWebViewController().webView()).getLastLoadDataWithBaseURL());
      String page = waitShown(pages[i]);
      if (i == 0) assertTrue(page, page.contains(EntryActivity.papaya.phone)); // through the 400 tunnel, in the session
    }
    String[] names = new String[6];
    // Index 2 is skipped because it has no web tab name.
    for (int i : new int[] { 0, 1, 3, 4, 5 }) {
      entry.setCurrentTab(i);
      names[i] = App.script(current()).tabName();
    }
    for (int i : new int[] { 0, 1, 3, 4, 5 }) {
      // The switch starts from another tab, so a changed index proves the name was found.
      entry.setCurrentTab(i == 0 ? 5 : 0);
      current().openUrl("papaya://switchtab~" + names[i]);
      assertEquals(names[i], i, entry.currentIndex);
    }
    // A name followed by "?page" switches tabs and opens that page in the tab.
    current().openUrl("papaya://switchtab~home?static_notification");
    assertEquals(0, entry.currentIndex);
    waitShown("static_notification");

    // view uses index 6, which has no menu item; the second view is pushed onto the same history.
    PapayaOtherWebActivity.view("static_newchatgroup");
    assertEquals(6, entry.currentIndex);
    waitShown("static_newchatgroup");
    PapayaOtherWebActivity.view("static_searchchatgroup");
    waitShown("static_searchchatgroup");
    assertEquals(2, current().getWebViewController().getHistories().size());
  }

  @Test
  public void slidenewpagePushesAPageAndTheBackKeyReturnsToTheSameOneOrRunsTheTitlesAction() {
    App.launch(new Intent());
    login();
    waitShown("static_home");
    PapayaWebActivity home = current();
    PPYWebView first = home.getWebViewController().webView();
    home.openUrl("papaya://slidenewpage?static_notification");
    waitShown("static_notification");
    // The first web view is hidden, not dropped, so back can show it again.
    assertEquals(View.INVISIBLE, first.getVisibility());
    // Replacing the top page keeps the history at two entries.
    home.openUrl("papaya://slidetoleft?static_mail"); // replaces the top page
    waitShown("static_mail");
    assertEquals(2, home.getWebViewController().getHistories().size());

    back();
    waitShown("static_home");
    assertSame(first, home.getWebViewController().webView());
    assertEquals(1, home.getWebViewController().getHistories().size());
    // The restored view is told through webappeared(false).
    assertEquals("javascript:if (typeof webappeared != 'undefined') webappeared(false);", shadowOf(first).getLastLoadedUrl());

    // Once a left-button action is set, back runs that action instead of popping the page.
    App.script(home).setTitleJson_("{\"title\":\"Me\",\"leftbtn\":{\"action\":\"closeMe()\"}}");
    assertTrue(App.waitFor(() -> first.getHistory().getTitleCtx() != null, 5000));
    back();
    assertEquals("javascript:closeMe()", shadowOf(first).getLastLoadedUrl());
  }

  @Test
  public void aPageUpdateFromTheServerReplacesAStoredPage() throws Exception {
    Path content = App.content("tabs-content");
    try {
      EntryActivity entry = App.launch(new Intent());
      // a fresh install fills its page store from the server before the login page opens
      assertTrue(App.waitFor(() -> PapayaLoginWebActivity.instance() != null
          && PapayaLoginWebActivity.instance().getWebViewController().webView() != null, 20000));
      PPYWebPageManager pages = PPYWebPageManager.getInstance();
      String stored = pages.newPageContent("static_more");
      assertNotNull(stored);
      // The progress view has no parent, so it is not on screen.
      assertNull(PPYWebPageManager.updateProgressView.getParent());
      int version = pages.getVersion();

      // The server's copy of static_more is rewritten with a new heading.
      Files.write(content.resolve("pages/static_more.html"), stored.replace("<h3>More", "<h3>More, updated").getBytes(StandardCharsets.UTF_8));
      login(); // the server tells the page version (107); the app asks for the pages (106)
      // A changed version shows the update was stored.
      assertTrue(App.waitFor(() -> pages.getVersion() != version, 20000));
      assertTrue(pages.newPageContent("static_more").contains("<h3>More, updated"));
      entry.setCurrentTab(5);
      assertTrue(waitShown("static_more").contains("<h3>More, updated"));

      // an update with a page it cannot read keeps none of its pages and leaves the version to ask again
      int now = pages.getVersion();
      // Each page takes four entries: a name, two numbers and content; here static_more's content
      // is given as bytes and static_mail's as a String.
      pages.updatePagesFromResponse(new Vector<Object>(Arrays.asList(106, now + 1,
          new Vector<Object>(Arrays.asList("static_more", 0, 2, "<h3>Other".getBytes(), "static_mail", 0, 2, "<h3>Mail")))));
      assertEquals(now, pages.getVersion());
      assertTrue(pages.newPageContent("static_more").contains("<h3>More, updated"));
    } finally {
      App.quit();
      // The server is stopped only if it is running, and the content property is cleared either
      // way.
      if (App.server != null) App.stopServer();
      System.clearProperty("standin.content");
    }
  }
}
