/*
 * Robolectric tests of logging in through the login page's script: a first login, a relaunch from
 * a notification that logs in by itself, a wrong password after logout, and reconnecting after the
 * server stops. The static helpers are shared. phone() makes a fresh number, loginOnPage waits for
 * the login page and calls its script, and loggedIn waits until a session exists and the login
 * page has closed. Each test launches with App.launch, and quit() closes the app afterwards.
 */
package com.jalvedex.login;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.chat.ChatroomCard;
import com.jalvedex.chat.FriendActivity;
import com.jalvedex.server.StandInServer;
import com.jalvedex.utils.util;
import com.jalvedex.web.App;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
  /**
   * Appends the last seven decimal digits of System.nanoTime(), not zero-padded, so a nanoTime of
   * 123456789012 gives "5556789012" and tests rarely share a number.
   */
  static String phone() {
    return "555" + System.nanoTime() % 10000000;
  }

  static void loginOnPage(String phone, String password) {
    assertTrue(App.waitFor(() -> PapayaLoginWebActivity.instance() != null, 20000));
    App.script(PapayaLoginWebActivity.instance()).login_pwd_(phone, password);
  }

  static boolean loggedIn() {
    // Both must hold: a session id exists and the login page has closed, polled for up to 20
    // seconds.
    return App.waitFor(() -> EntryActivity.papaya.sessionid != null && PapayaLoginWebActivity.instance() == null, 20000);
  }

  @After
  public void quit() {
    App.quit();
  }

  @Test
  public void logsInThenRelaunchesLoggedIn() {
    App.launch(new Intent());
    String phone = phone();
    loginOnPage(phone, "secret");
    assertTrue(loggedIn());
    assertTrue(App.waitFor(() -> EntryActivity.instance.currentIndex == 0, 5000));
    // A successful login leaves the saved account file behind, which the relaunch below relies on.
    assertTrue(util.exist("papayaaccount1"));
    App.quit();

    // relaunched from a notification: logged in by itself, on the notification's page, and the
    // commands after login (82: the room list) still go out
    ChatroomCard.all.clear();
    FriendActivity.instance = null; // as in a new process
    App.launch(new Intent().putExtra("0", true));
    assertTrue(loggedIn());
    assertEquals(phone, EntryActivity.papaya.phone);
    assertNull(App.activity(PapayaLoginWebActivity.class));
    assertTrue(App.waitFor(() -> !ChatroomCard.all.isEmpty() && EntryActivity.instance.currentIndex == 0, 20000));
  }

  @Test
  public void wrongPasswordOpensTheLoginScreenWithItsErrorAndSavesNothing() {
    App.launch(new Intent());
    String phone = phone();
    loginOnPage(phone, "right");
    assertTrue(loggedIn());
    ((com.jalvedex.web.PapayaWebActivity) EntryActivity.instance.getLocalActivityManager().getCurrentActivity()).openUrl("papaya://papayalogout");
    assertTrue(App.waitFor(() -> EntryActivity.instance == null, 10000));

    App.launch(new Intent());
    // Logout removed the saved account, so this launch shows the login page.
    assertFalse(util.exist("papayaaccount1"));
    loginOnPage(phone, "wrong");
    // The rejected login reopens the login page with an error extra in its intent.
    assertTrue(App.waitFor(() -> PapayaLoginWebActivity.instance() != null
        && PapayaLoginWebActivity.instance().getIntent().getStringExtra("error") != null, 20000));
    assertNull(EntryActivity.papaya.sessionid);
    assertFalse(util.exist("papayaaccount1"));
  }

  @Test
  public void lostConnectionAsksAndReconnects() throws Exception {
    App.launch(new Intent());
    loginOnPage(phone(), "secret");
    assertTrue(loggedIn());
    App.stopServer();
    // The wait needs the showing dialog to be the entry activity's dialog with id 4.
    assertTrue(App.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
        && ShadowDialog.getLatestDialog() == ((ShadowActivity) Shadow.extract(EntryActivity.instance)).getDialogById(4), 20000));
    App.startServer();
    // Read after the server restarts but before the tap, so the check below can only pass on a new
    // login.
    String oldSession = EntryActivity.papaya.sessionid;
    App.tap(DialogInterface.BUTTON_POSITIVE);
    // Compared by reference, so any new session string ends the wait, even one with the same text.
    assertTrue(App.waitFor(() -> EntryActivity.papaya.sessionid != oldSession, 20000));
    App.waitFor(() -> false, 1000); // the replies that follow the new login are handled before quitting
  }
}
