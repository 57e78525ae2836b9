/*
 * Tests the native widgets a page builds through its script bridge, and the calls those widgets
 * make back into the page. Each test signs in, waits for the home page's content to load, then
 * calls the bridge directly. It taps the widget or dialog that appears and checks the javascript:
 * URL the widget loaded into the page. The helpers loaded and find are also used by other tests.
 */
package com.jalvedex.web;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.jalvedex.chat.ContactsTest;
import com.jalvedex.home.PapayaHomeWebActivity;
import com.jalvedex.view.PPYAvatarBar;
import com.jalvedex.view.PPYHorizontalBar;
import com.jalvedex.view.PapayaWebDialog;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
  @After
  public void quit() {
    App.quit();
  }

  /** Waits for the page's content to be handed to its web view. */
  static PPYWebView loaded(PPYWebView page) {
    assertTrue(App.waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null, 20000));
    // What the app sends to the page (javascript: URLs) starts no page load, as in a browser.
    shadowOf(page).performNoPageLoadClientCallbacks();
    return page;
  }

  /** Logs in and returns the home tab's page. */
  static PPYWebView homePage() {
    App.launch(new Intent());
    TabsTest.login();
    assertTrue(App.waitFor(() -> PapayaHomeWebActivity.instance() != null
        && PapayaHomeWebActivity.instance().getWebViewController().webView() != null, 20000));
    // The home activity's web view is read only after both it and the view exist.
    return loaded(PapayaHomeWebActivity.instance().getWebViewController().webView());
  }

  public static <T extends View> T find(View v, Class<T> cls) {
    // The waits below rely on this returning null when no view of that class is under v.
    return ContactsTest.find(v, cls, 0);
  }

  @Test
  public void barSelectorAndAlertCallBackIntoThePage() {
    PPYWebView page = homePage();
    PPYWebScript papaya = page.getPapayaScript();

    // Bar "tabs" gets two buttons in a 320 by 40 frame at 0,0.
    papaya.horibarCreate_json_x_y_w_h_("tabs", "{\"buttons\":[{\"text\":\"All\"},{\"text\":\"Friends\"}]}", 0, 0, 320, 40);
    papaya.horibarShow_("tabs");
    assertTrue(App.waitFor(() -> find(page, PPYHorizontalBar.class) != null, 5000));
    find(page, PPYHorizontalBar.class).getChildAt(1).performClick();
    // A tap reports the bar's id and the tapped button's index, here 1.
    assertEquals("javascript:onHoribarTapped('tabs', 1)", shadowOf(page).getLastLoadedUrl());

    papaya.selectorShow_("{\"title\":\"Sort\",\"options\":[{\"text\":\"By name\",\"value\":\"name\"},"
        + "{\"text\":\"By score\",\"value\":2}],\"valueid\":\"sort\",\"action\":\"sorted\"}");
    assertTrue(App.waitFor(() -> App.texts().containsAll(Arrays.asList("Sort", "By name", "By score")), 5000));
    Dialog selector = ShadowDialog.getLatestDialog();
    ListView list = find(selector.getWindow().getDecorView(), ListView.class);
    list.performItemClick(list.getChildAt(1), 1, 1);
    // Picking row 1 calls the action with that option's value, 2, and closes the selector.
    assertEquals("javascript:sorted(2)", shadowOf(page).getLastLoadedUrl());
    assertFalse(selector.isShowing());

    papaya.alertShow_("{\"title\":\"Leave\",\"text\":\"Leave the circle?\",\"buttons\":[\"Yes\",\"No\"],\"action\":\"answered\"}");
    assertTrue(App.waitFor(() -> App.texts().containsAll(Arrays.asList("Leave", "Leave the circle?", "Yes", "No")), 5000));
    // The test expects the negative button to be "No", reported as index 1.
    App.tap(DialogInterface.BUTTON_NEGATIVE);
    assertEquals("javascript:answered(1)", shadowOf(page).getLastLoadedUrl());
  }

  @Test
  public void indicatorFrameAvatarBarDisposeAndViewsInAWebDialog() {
    PPYWebView page = homePage();
    PPYWebScript papaya = page.getPapayaScript();

    papaya.indicatorCreate_x_y_w_h_("spin", 10, 20, 30, 40);
    papaya.avatarBarCreate_json_x_y_w_h_("people", "{\"items\":[{\"icon\":\"img/a.png\",\"text\":\"Ann\"}],\"selected\":0}", 0, 60, 320, 70);
    papaya.avatarBarShow_("people");
    assertTrue(App.waitFor(() -> find(page, PPYAvatarBar.class) != null, 5000));
    // The frame comes back as text, just as it was given when the indicator was created.
    assertEquals("[10, 20, 30, 40]", papaya.indicatorFrame_("spin"));
    papaya.avatarBarDispose_("people");
    // Disposing takes the avatar bar out of the page's view tree.
    assertTrue(App.waitFor(() -> find(page, PPYAvatarBar.class) == null, 5000));

    papaya.webDlgShow_("static_more");
    assertTrue(App.waitFor(() -> ShadowDialog.getLatestDialog() instanceof PapayaWebDialog
        && ((PapayaWebDialog) ShadowDialog.getLatestDialog()).getController().webView() != null, 20000));
    PPYWebScript inDialog = loaded(((PapayaWebDialog) ShadowDialog.getLatestDialog()).getController().webView()).getPapayaScript();
    // The view "color" of type 7 is created, configured and then shown, with parent 0 and no
    // animation.
    inDialog.viewCreate_type_("color", 7);
    inDialog.viewConfig_type_json_("color", 7, "{\"title\":\"Color\",\"options\":[{\"text\":\"Red\",\"value\":\"red\"}],\"action\":\"picked\"}");
    inDialog.viewShow_type_parent_animated_("color", 7, 0, 0);
    assertTrue(App.waitFor(() -> App.texts().contains("Red"), 5000));
    inDialog.webDlgParentCall_("dialogDone()");
    // The call runs in the page that opened the dialog, not in the dialog's own page.
    assertEquals("javascript:dialogDone()", shadowOf(page).getLastLoadedUrl());
    papaya.setTitleJson_("{\"title\":\"Late\"}"); // a title asked for as the page closes
    // A title is asked for, then the history loses its web view; the 100 ms wait lets the queued
    // title work run against a null view, and the test passes only if nothing throws.
    page.getHistory().setWebView(null);
    App.waitFor(() -> false, 100);
  }
}
