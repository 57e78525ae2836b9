package com.jalvedex.server;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.home.PapayaHomeWebActivity;
import com.jalvedex.utils.CountryCodeActivity;
import com.jalvedex.web.App;
import com.jalvedex.web.ExternalWebActivity;
import com.jalvedex.web.PPYWebScript;
import com.jalvedex.web.TabsTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Panels a page opens: submit score, chips exchange, the country picker, an external page. */
@RunWith(RobolectricTestRunner.class)
public class PagePanelsTest {
  String phone;
  PapayaHomeWebActivity home;
  PPYWebScript script;

  @Before
  public void logIn() {
    App.launch(new Intent());
    phone = TabsTest.login();
    // Waits for three things: the home activity exists, the entry activity's tab index is 0, and
    // its history holds at least one page. page() reads the history's last entry, so it needs at
    // least one.
    assertTrue(App.waitFor(() -> PapayaHomeWebActivity.instance() != null
        && EntryActivity.instance.currentIndex == 0 && PapayaHomeWebActivity.instance().getWebViewController().getHistories().size() > 0, 20000));
    home = PapayaHomeWebActivity.instance();
    // the home page has loaded (a page's load takes the panels of the page before it away)
    assertTrue(App.waitFor(() -> shadowOf(page()).getLastLoadDataWithBaseURL() != null, 20000));
    // App.script itself waits up to 20 s for the controller's web view before taking its bridge.
    script = App.script(home);
  }

  @After
  public void quit() {
    // Destroys every running activity and waits for the app's thread, so each test starts from a
    // fresh launch.
    App.quit();
  }

  WebView page() {
    // The panels are added to the top history entry's WebView, which is why the tests look up
    // their ids on it.
    return home.getWebViewController().getHistories().getLast().getWebView();
  }

  String lastScript() {
    // Script calls reach the page as javascript: URLs through loadUrl, and the shadow keeps only
    // the latest. Each assert on it must therefore come straight after the action that causes it.
    return shadowOf(page()).getLastLoadedUrl();
  }

  void pickCountry(int row) {
    // App.host starts CountryCodeActivity from the intent the page sent; polling waitFor gives it
    // the chance.
    assertTrue(App.waitFor(() -> App.activity(CountryCodeActivity.class) != null, 5000));
    ListView list = App.activity(CountryCodeActivity.class).findViewById(RR.id("countries"));
    // getChildAt takes the child view at that index, which is the list row of the same position
    // only while the list is unscrolled.
    list.performItemClick(list.getChildAt(row), row, row);
    // Not asserted: the host destroys the picker once it finishes, which hands its result back to
    // the caller.
    App.waitFor(() -> App.activity(CountryCodeActivity.class) == null, 5000);
  }

  @Test
  public void scoreSubmittedWithTheChosenCountry() {
    script.showSubmitScoreDialog(1234);
    // Polls because the panel is built on the main looper, which waitFor runs on each pass.
    App.waitFor(() -> page().findViewById(RR.id("score_label")) != null, 2000);
    // The replace turns a double space into one, so "Score:  1234" passes as well as "Score:
    // 1234".
    assertEquals("Score: 1234", ((TextView) page().findViewById(RR.id("score_label"))).getText().toString().replace("  ", " "));
    page().findViewById(RR.id("select_country")).performClick();
    // A condition that never holds just runs the looper and host for about 200 ms, so the click
    // can start the picker.
    App.waitFor(() -> false, 200);
    pickCountry(1);
    String country = ((TextView) page().findViewById(RR.id("select_country"))).getText().toString();
    // Row 1 must give a label other than "China", so a pick that changes nothing would fail here.
    assertNotEquals("China", country);
    ((EditText) page().findViewById(RR.id("nickname"))).setText("Ace");
    page().findViewById(RR.id("submit_confirm")).performClick();
    StandInServer.User u = App.server.byPhone.get(phone);
    // u is looked up once; the condition rereads its fields, so the server must update this same
    // User object.
    assertTrue(App.waitFor(() -> "Ace".equals(u.name) && country.equals(u.country), 10000));

    // the page's own country picker gets the pick through its action
    home.openUrl("papaya://showcountry~countryPicked");
    App.waitFor(() -> false, 200);
    pickCountry(1);
    // The word after ~ in showcountry names the page function, and the pick comes back as its
    // first argument. startsWith lets further arguments follow.
    assertTrue(lastScript().startsWith("javascript:countryPicked('" + country + "'"));
  }

  @Test
  public void chipsConfirmWithTheAmountAndCancel() {
    // Its numbers are passed as given; only the chip buttons' effect on the amount is checked.
    script.showExchangeChipsx_y_papaya_(0, 0, 100);
    App.waitFor(() -> page().findViewById(RR.id("chip_add")) != null, 2000);
    for (int i = 0; i < 3; i++) page().findViewById(RR.id("chip_add")).performClick();
    page().findViewById(RR.id("chip_decrease")).performClick();
    // Three adds and one decrease from a start of 0 give 3 - 1 = 2, the amount in
    // exchangePapaya(2).
    page().findViewById(RR.id("chip_confirm")).performClick();
    assertEquals("javascript:exchangePapaya(2)", lastScript());
    // The panel's cancel button is still there after confirm.
    page().findViewById(RR.id("chip_cancel")).performClick();
    assertEquals("javascript:cancelExchange()", lastScript());
  }

  @Test
  public void externalPageClosesWithARedirect() {
    script.open_url_in_external_activity("http://example.org/pay");
    assertTrue(App.waitFor(() -> App.activity(ExternalWebActivity.class) != null, 5000));
    WebView external = App.activity(ExternalWebActivity.class).findViewById(RR.id("webview"));
    shadowOf(external).getWebViewClient().shouldOverrideUrlLoading(external, "http://example.org/pay/card"); // its own site's link
    // A link within the same site loads in the external web view itself.
    assertEquals("http://example.org/pay/card", shadowOf(external).getLastLoadedUrl());
    shadowOf(external).getWebViewClient().shouldOverrideUrlLoading(external, "http://other.example/"); // another site's: the browser
    // The other site's link goes out as a new activity carrying the URL as its data. The next
    // check shows the web view did not load it.
    assertEquals("http://other.example/", shadowOf(App.activity(ExternalWebActivity.class)).getNextStartedActivity().getDataString());
    assertEquals("http://example.org/pay/card", shadowOf(external).getLastLoadedUrl());
    ((ExternalWebActivity.ScriptHook) shadowOf(external).getJavascriptInterface("_papaya_script")).closeAndRedirect("static_more");
    // The bridge's closeAndRedirect must finish the external activity, which the host then
    // destroys, and load the named page on top of the home history.
    assertTrue(App.waitFor(() -> App.activity(ExternalWebActivity.class) == null
        && home.getWebViewController().getHistories().getLast().getUri().toString().contains("static_more"), 10000));
  }
}
