package com.jalvedex.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import com.jalvedex.home.PapayaHomeWebActivity;
import com.jalvedex.login.PapayaLoginWebActivity;
import com.jalvedex.papayaandroidpark.R;
import com.jalvedex.utils.util;
import com.jalvedex.web.App;
import com.jalvedex.widget.PPYWidgetProvider;

import java.io.DataOutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class NotifyTest {
  @After
  public void quit() {
    App.quit();
  }

  /**
   * Each frame is a 4-byte big-endian length from writeInt, followed by the util.dumps bytes of
   * the command as a Vector; flushing makes the server see the frame at once.
   */
  static void frame(DataOutputStream out, Object... cmd) throws Exception {
    byte[] b = util.dumps(new Vector<Object>(Arrays.asList(cmd)));
    out.writeInt(b.length);
    out.write(b);
    out.flush();
  }

  @Test
  public void aRequestNotifiesWhileOpenAndClosedAndTheTapOpensItsPage() throws Exception {
    App.launch(new Intent());
    assertTrue(App.waitFor(() -> PapayaLoginWebActivity.instance() != null, 20000));
    // The name is "556" plus nanoTime % 10000000, so repeated runs log in with different names.
    App.script(PapayaLoginWebActivity.instance()).login_pwd_("556" + System.nanoTime() % 10000000, "pw");
    assertTrue(App.waitFor(() -> EntryActivity.papaya.sessionid != null && EntryActivity.instance.currentIndex == 0, 20000));
    NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

    // someone adds this user's phone to their contacts while the app runs: the server's 63 posts
    // a notification
    try (Socket friend = new Socket("127.0.0.1", 1237)) {
      DataOutputStream out = new DataOutputStream(friend.getOutputStream());
      // The peer's first frame is command 0 carrying its own fresh "557" number; then command 17
      // sends a map whose key 4 holds this user's phone.
      frame(out, 0, "m", "1", "557" + System.nanoTime() % 10000000, new byte[] {1}, 0, "market", 320, "en", 480);
      HashMap<Integer, String> card = new HashMap<>();
      card.put(4, EntryActivity.papaya.phone);
      frame(out, 17, card);
      assertTrue(App.waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1, 10000));
    }
    // Clearing the notifications here means the check after quit counts only the one posted while
    // the app is closed.
    nm.cancelAll();

    // closed: the service polls a/notify and posts the unread one
    App.quit();
    assertTrue(App.waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1, 10000));
    Notification n = shadowOf(nm).getAllNotifications().get(0);
    // Every digit is removed before comparing, so only " added you to contacts" is checked and the
    // numbers in the text play no part.
    assertEquals(" added you to contacts", shadowOf(n).getContentText().toString().replaceAll("\\d", ""));

    // its tap opens the app, logged in, on the notification page
    n.contentIntent.send();
    // EntryActivity.papaya is checked first because it can be null until the tap has relaunched
    // the app.
    assertTrue(App.waitFor(() -> EntryActivity.papaya != null && EntryActivity.papaya.sessionid != null
        && PapayaHomeWebActivity.instance() != null
        && !PapayaHomeWebActivity.instance().getWebViewController().getHistories().isEmpty()
        && PapayaHomeWebActivity.instance().getWebViewController().getHistories().getLast().getUri().toString().contains("static_request"), 20000));
  }

  @Test
  public void theWidgetOpensTheApp() {
    AppWidgetManager m = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
    ShadowAppWidgetManager sm = shadowOf(m);
    int id = sm.createWidget(PPYWidgetProvider.class, R.layout.appwidget_provider);
    sm.getViewFor(id).findViewById(R.id.appwidget_text).performClick();
    // The widget click must start EntryActivity, which shows up as the application's next started
    // activity.
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(EntryActivity.class.getName(), started.getComponent().getClassName());
  }
}
