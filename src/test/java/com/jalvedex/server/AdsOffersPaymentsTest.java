/*
 * Robolectric tests of what the home page's script can start: ads placed in the page or floating
 * at the bottom, the offer wall and its credit, payments, and the install referrer. logIn()
 * launches, logs in and waits for the home tab's page, then keeps the home activity and its script
 * in fields for the tests. page() returns the newest web view in the home history. Results are
 * read from views found in the hierarchy, the latest dialog and log lines. The server's own
 * records of devices and clients are read under the server object's lock.
 */
package com.jalvedex.server;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.jalvedex.web.WidgetsTest.find;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.admob.android.ads.AdView;
import com.google.ads.GoogleAdView;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.home.PapayaHomeWebActivity;
import com.jalvedex.offer.PPYOfferQuery;
import com.jalvedex.offer.PPYOffers;
import com.jalvedex.offerimpl.OfferWallDialog;
import com.jalvedex.offerimpl.OffersSdk;
import com.jalvedex.offerimpl.OfferWebUtils;
import com.jalvedex.web.App;
import com.jalvedex.web.PPYWebScript;
import com.jalvedex.web.PPYWebView;
import com.jalvedex.web.TabsTest;
import com.jalvedex.papayaandroidpark.R;
import com.paypal.android.MEP.PayPalActivity;
import com.telnerix.android.engine.notifications.ZongNotificationActivity;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Vector;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/** Ads a page places, the offer wall and offer credit, payments answered unpaid, the install referrer. */
@RunWith(RobolectricTestRunner.class)
public class AdsOffersPaymentsTest {
  /**
   * The phone the account logged in with, used by referral() to find this user's client on the
   * server.
   */
  String phone;
  PapayaHomeWebActivity home;
  PPYWebScript script;

  void logIn() {
    App.launch(new Intent());
    phone = TabsTest.login();
    // Waits for the home tab to be current with at least one page in its history and that page
    // visible, so the page() calls in tests have something to find.
    assertTrue(App.waitFor(() -> PapayaHomeWebActivity.instance() != null
        && EntryActivity.instance.currentIndex == 0 && PapayaHomeWebActivity.instance().getWebViewController().getHistories().size() > 0
        && page().getVisibility() == View.VISIBLE, 20000));
    home = PapayaHomeWebActivity.instance();
    script = App.script(home);
  }

  @After
  public void quit() {
    App.quit();
  }

  PPYWebView page() {
    // The newest history entry; after navigation this is the page that replaced the earlier one.
    return PapayaHomeWebActivity.instance().getWebViewController().getHistories().getLast().getWebView();
  }

  static boolean atBottom(View v) {
    // True only when ALIGN_PARENT_BOTTOM is set; the cast throws a ClassCastException if the
    // view's layout params are not RelativeLayout's.
    return ((RelativeLayout.LayoutParams) v.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM] == RelativeLayout.TRUE;
  }

  @Test
  public void adsArePlacedFixedInThePageOrFloatingAtTheBottomAndNoAdLeavesNoView() {
    logIn();
    PPYWebView page = page();
    ViewGroup main = page.getController().getMainView();
    // The last four numbers become the ad view's absolute x, y, width and height in the page.
    script.showAd("admob", 0, 10, 300, 320, 50);
    AdView admob = find(page, AdView.class);
    AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) admob.getLayoutParams();
    assertEquals(Arrays.asList(10, 300, 320, 50), Arrays.asList(lp.x, lp.y, lp.width, lp.height));

    // Each floating ad takes the place of the one before it in the main view, as the two swaps
    // below show.
    script.showFloatAd("adsense");
    assertNull(find(main, AdView.class));
    assertTrue(atBottom(find(main, GoogleAdView.class)));
    script.showAdmobx_y_w_(0, 0, 320);
    assertNull(find(main, GoogleAdView.class));
    assertTrue(atBottom(find(main, AdView.class)));

    // Tapjoy has no ad view: the admob banner goes and nothing takes its place
    int views = main.getChildCount();
    script.showAd("tapjoy");
    assertNull(find(main, AdView.class));
    assertEquals(views - 1, main.getChildCount());
    // Flurry through its app circle: with no ads, the hook's message view, blank as the app sets it
    script.showFloatAd("flurry");
    // The main view's last child is the newest floating ad.
    View flurry = main.getChildAt(main.getChildCount() - 1);
    assertEquals(TextView.class, flurry.getClass());
    assertEquals("", ((TextView) flurry).getText().toString());
    assertTrue(atBottom(flurry));
  }

  @Test
  public void theOfferWallListsTheHostsOffersAndACompletedOfferIsCredited() throws Exception {
    logIn();
    // the offers client logged on at start
    assertTrue(App.waitFor(() -> { synchronized (App.server) { return App.server.offers.devices.contains(PPYOffers.DUID); } }, 20000));
    script.showAdOffer_("papaya");
    // Texts from both offers: title, description and points.
    assertTrue(App.waitFor(() -> App.texts().containsAll(Arrays.asList("Try Papaya Catch", "Play one round", "50",
        "Invite a friend", "Invite a friend who signs up.", "200")), 20000));
    Dialog wall = ShadowDialog.getLatestDialog();
    assertTrue(wall instanceof OfferWallDialog);

    // tapping an offer opens its page in the browser; the browser's visit completes it
    ListView list = find(wall.getWindow().getDecorView(), ListView.class);
    // Clicking the first row opens that offer; the next started activity is the view intent for
    // its page.
    list.performItemClick(list.getChildAt(0), 0, 0);
    Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    // Opening the offer URL here does what the browser's visit would and completes the offer, as
    // the credit check below shows.
    try (InputStream in = new URL(view.getDataString()).openStream()) {
      assertTrue(new String(in.readAllBytes()).contains("you earned 50 points"));
    }
    // -1 means no answer yet, -2 a failed query; any other value is the points reported for this
    // user.
    int[] credit = { -1 };
    String uid = String.valueOf(EntryActivity.papaya.userid);
    OffersSdk.queryUserCredit(uid, new PPYOfferQuery.UserCreditDelegate() {
      public void onQueryFailed(PPYOfferQuery q) {
        credit[0] = -2;
      }

      public void onUserCreditResponse(PPYOfferQuery q, String userId, int points) {
        // Answers for another user id are ignored and keep the wait going.
        if (uid.equals(userId)) credit[0] = points;
      }
    });
    assertTrue(App.waitFor(() -> credit[0] != -1, 20000));
    assertEquals(50, credit[0]);
    assertEquals("none", OfferWebUtils.getJsonStringOrDefault(new JSONObject(), "error", "none")); // a missing key gives the default
  }

  static boolean logged(String tag, String text) {
    // True if any log line under the tag has a message containing the text.
    return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
  }

  @Test
  public void paymentsAnsweredUnpaidLeaveThePageAndAPaidOneRefreshesIt() {
    logIn();
    PPYWebView page = page();
    // The second argument becomes the button's y in the page, 20 here; the JSON gives the title
    // and options the click shows.
    script.showPaypalButton(10, 20, 0, "{\"title\":\"Buy papayas\",\"options\":[{\"text\":\"1000 papayas\",\"value\":1}],\"action\":\"buy\"}");
    Button paypal = find(page, Button.class);
    assertEquals(20, ((AbsoluteLayout.LayoutParams) paypal.getLayoutParams()).y);
    paypal.performClick();
    assertTrue(App.waitFor(() -> App.texts().containsAll(Arrays.asList("Buy papayas", "1000 papayas")), 5000));

    // The page's last loaded data is kept by reference; a reload replaces the object, which the
    // check at the end relies on.
    ShadowWebView.LoadDataWithBaseURL shown = shadowOf(page).getLastLoadDataWithBaseURL();
    script.showPayment(1.99f, "USD");
    // the checkout answers unpaid: the page is left as it is, the result only logged
    assertTrue(App.waitFor(() -> logged("PayPal", "not paid"), 5000));
    // The app logs each request's end; 0 is the result an unpaid checkout gives, and the page is
    // not reloaded.
    assertTrue(logged(PapayaConfig.TAG, "request 8 ended with result 0"));
    // carrier billing: the stand-in engine offers no price points and its payment screen answers unpaid
    script.startZong("Loading prices");
    assertTrue(App.waitFor(() -> logged("ZongWebView", "not paid"), 5000));
    assertTrue(logged(PapayaConfig.TAG, "request 9 ended with result 0"));
    // The notification screen builds its message from the URI: credits, price and confirmation id
    // from the query, the game name from the path.
    Intent note = new Intent(Intent.ACTION_VIEW, Uri.parse("zongnotification://pay/Park?creditsAmount=1000&price=1.99&confirmationId=C7"));
    assertEquals("You have received 1000 credits for the Park game for a total price of $1.99. Your confirmation id is C7",
        ((TextView) Robolectric.buildActivity(ZongNotificationActivity.class, note).setup().get().findViewById(R.id.label)).getText().toString());

    // A static switch makes the next checkout answer paid; the finally resets it so later tests
    // see unpaid again.
    PayPalActivity.setPaidForTests(true);
    try {
      script.showPayment(1.99f, "USD");
      assertTrue(App.waitFor(() -> logged("PayPal", "paid (test)"), 5000));
    } finally {
      PayPalActivity.setPaidForTests(false);
    }
    // A paid result reloads the page, replacing the data object saved before the first checkout.
    assertTrue(App.waitFor(() -> shadowOf(page()).getLastLoadDataWithBaseURL() != shown, 20000));
  }

  @Test
  public void aReceivedReferrerIsReportedSentAtLoginAndReadByThePage() throws Exception {
    String referrer = "utm_source=market&utm_campaign=spring%20sale";
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
    // Idling the main looper delivers the broadcast before logIn starts.
    shadowOf(Looper.getMainLooper()).idle(); // it comes at install, before the first launch
    logIn();
    assertTrue(logged("GoogleAnalyticsTracker", "event referrer/install/" + referrer));
    // The referral reaches the server when logging in; element 1 is the raw referrer string.
    assertTrue(App.waitFor(() -> referral() != null, 20000));
    assertEquals(referrer, referral().get(1));
    assertEquals(referrer, script.getReferrer());
    // Values come back URL-decoded, so %20 becomes a space; a missing key gives the default.
    assertEquals("spring sale", script.getReferralValue("utm_campaign", "none"));
    assertEquals("none", script.getReferralValue("utm_term", "none"));
    assertEquals("market", new JSONObject(script.getReferrals()).optString("utm_source"));
  }

  Vector referral() {
    // Searches the server's client list under its lock and returns the referral Vector of the
    // first client logged in with this test's phone, or null if there is none yet.
    synchronized (App.server) {
      for (StandInServer.Client c : App.server.clients)
        if (c.user != null && phone.equals(c.user.phone)) return c.referral;
    }
    return null;
  }
}
