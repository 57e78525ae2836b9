/*
 * Selects ads for named hooks, records each shown ad as a session, and builds tracking query
 * strings that are appended to base URLs before a canvas activity or a market link is launched.
 * Most ad-data calls are forwarded to the helper in field n, which the constructor builds from the
 * same context and params. Ad selection returns ads only while n.b() is true. Views built here get
 * this object as their click listener, and onClick either launches the canvas at once or posts the
 * launch to the handler, depending on flag r. Query values come from the constructor fields plus
 * the name/value pairs added through a(String, String).
 */
package com.flurry.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

@SuppressWarnings("unchecked")
final class n implements View.OnClickListener {

    /**
     * Log tag passed to every z logging call in this class.
     */
    static String a = "FlurryAgent";
    static String b;
    /**
     * Prefix that access$2400 and c(String) test to recognise market URLs.
     */
    static volatile String c;
    private static volatile String d;
    private static volatile String e;

    /**
     * Every recorded session, in the order it was recorded; a(y) stops adding at Short.MAX_VALUE -
     * 1 entries.
     */
    private List o = new ArrayList();
    /**
     * Client parameters, each appended to every query as c_<key>=<value>; j() empties it.
     */
    private Map p = new HashMap();
    /**
     * Sessions keyed by their a() value, so b(long) can find the session for an id.
     */
    private transient Map s = new HashMap();
    private Context f;
    /**
     * Base URL for direct canvas launches; it is also returned by h().
     */
    private String g;
    /**
     * Base URL used on click when r is false.
     */
    private String h_2;
    /**
     * Fields i, j, k and l are appended to every query as apik, pid, iid and sid.
     */
    private String i;
    private String j;
    private long k;
    private long l;
    /**
     * Start time on the elapsedRealtime clock; i() measures elapsed times from it.
     */
    private long m;
    /**
     * Handler that receives posted canvas launches.
     */
    private Handler q;
    /**
     * Chooses the click path in onClick.
     */
    private boolean r;
    private s n;

    static {
        c = "market://";
        d = "market://details?id=";
        e = "market://search?q=pname:";

        new Random().nextInt();
        // Text shown by the fallback view when no ad is available.
        b = "No Ad Available";
    }

    /**
     * Opens the given url in the market app if it uses the market scheme.
     */
    static void access$2400(n controller, Context context, String url) {

        // Only URLs starting with c are launched; any other URL is just logged.
        if (url.startsWith(c)) {
            try {
                // A failed launch, for example when no activity handles the URL, is caught and
                // logged, so the caller never sees it.
                context.startActivity(new Intent("android.intent.action.VIEW").setData(Uri.parse(url)));
            } catch (Exception e) {

                z.c(a, "Cannot launch Marketplace url " + url, e);
            }
        } else {

            z.d(a, "Unexpected android market url scheme: " + url);
        }
    }

    public n(Context c, a params) {

        this.f = c;
        this.g = params.f;
        this.h_2 = params.g;
        this.i = params.a;
        this.j = params.b;
        this.k = params.c;
        this.l = params.d;
        this.m = params.e;
        this.q = params.h;

        c.getResources().getDisplayMetrics();

        // n is built last, from the same context and params.
        n = new s(f, params);
    }

    final void a() {

        if (!n.b()) {
            n.d();
        }
    }

    final void b() {

        n.e();
    }

    final void a(Map hookMap) {

        n.a(hookMap);
    }

    final void a(Map hookMap, Map eventData, Map defaultParams, Map baseData) {

        n.a(hookMap, eventData, defaultParams, baseData);
    }

    final long c() {

        return n.c();
    }

    final Set d() {

        return n.a();
    }

    final AdImage a(long id) {

        return n.a(id);
    }

    final List e() {

        return o;
    }

    /**
     * Returns null when no session is stored under orderId.
     */
    final y b(long orderId) {

        return (y) s.get(orderId);
    }

    final void f() {

        s.clear();
    }

    /**
     * Implements the SDK API method
     */
    final synchronized void a(Context context, String hookName) {

        // Any failure during selection or launch is only logged.
        try {
            // Passing a single hook name selects at most one ad.
            List adData = a(Arrays.asList(new String[] {hookName}), null);
            if (adData == null || adData.isEmpty()) {
                // no ad data found
                return;
            }

            // Same measure as i(), taken inline.
            long elapsedTime = SystemClock.elapsedRealtime() - m;

            // create a new ad session
            y session = new y(hookName, (byte) 2, elapsedTime);
            session.b = (o) adData.get(0);
            // The session is recorded before its URL is built, so b(long) can later find it by its
            // a() value.
            a(session);

            // build the url query
            String buildAdUrl = a(session,
                    Long.valueOf(System.currentTimeMillis()));

            // Launches right away on the calling thread instead of posting to q.
            b(context, session, g + buildAdUrl);
        } catch (Exception e) {

            z.d(a, "Failed to launch promotional canvas for hook: " + hookName, e);
        }
    }

    final void a(boolean fullscreen) {

        this.r = fullscreen;
    }

    final boolean g() {

        return r;
    }

    final String h() {

        return g;
    }

    /**
     * Posts the canvas launch to the handler.
     */
    final synchronized void a(final Context context, final y session,
            final String adUrl) {

        // The context, session and URL go to an ab instance, which runs on the handler's thread.
        q.post(new ab(this, adUrl, context, session));
    }

    /**
     * Returns the content of a remote url, or the url itself when it is a market url
     * or the server does not answer with status 200.
     */
    static String c(String adUrl) {

        String detailsUrl = null;

        try {
            z.a(a, "using url: " + adUrl);

            detailsUrl = adUrl;
            // Market URLs are returned unchanged, with no network request.
            if (!detailsUrl.startsWith(c)) {
                // fetch remote url
                HttpGet httpRequest = new HttpGet(adUrl);
                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse response = httpClient.execute(httpRequest);
                int code = response.getStatusLine().getStatusCode();
                // Only status 200 replaces the result with the response body; any other code
                // returns adUrl itself.
                if (code == 200) {
                    detailsUrl = EntityUtils.toString(response.getEntity());
                } else {
                    z.c(a, "Cannot process with responseCode " + code);
                }
                httpClient.getConnectionManager().shutdown();
            }
        } catch (Exception e) {

            z.c(a, "Failed on url: " + adUrl, e);
            // On any exception the method returns null instead of the URL.
            detailsUrl = null;
        }

        return detailsUrl;
    }

    /**
     * Implements the SDK API method
     */
    final Offer a(String hookId) {

        // select ads for the hook
        List activeAds = a(Arrays.asList(new String[] {hookId}), null);
        if (activeAds == null || activeAds.isEmpty()) {
            // no ad data found
            return null;
        }

        // get the first ad
        o adData = (o) activeAds.get(0);

        // Session time comes from i(), while the ats value is the session's own a() value.
        y adSession = new y(hookId, (byte) 2, i());
        adSession.b = adData;

        long initStamp = adSession.a();
        String buildAdUrl = a(adSession, Long.valueOf(initStamp));

        // The base URL comes from FlurryAgent.c() rather than field g.
        String storeUrl = FlurryAgent.c() + buildAdUrl;

        return new Offer(adData.d, storeUrl, adData.h);
    }

    final List a(Context context, List hookNames, Long excludeAdId, int hookType,
            boolean mirror) {

        List views;
        // Returns an empty list when n.b() is false or hookNames is null.
        if (!n.b() || hookNames == null) {
            views = Collections.emptyList();
        } else {
            // select ads for the given hooks
            List adsData = a(hookNames, excludeAdId);

            // Ads are drawn only from the first hook's pool, but up to hookNames.size() of them;
            // with hooks ["x","y"] and five ads for "x", two x ads are paired with hooks x and y.
            int length = Math.min(hookNames.size(), adsData.size());
            views = new ArrayList();
            for (int i = 0; i < length; i++) {
                // look up the named hook
                e adHook = n.b((String) hookNames.get(i));
                // A missing hook skips its index, so the result can hold fewer than length views.
                if (adHook == null) {

                    z.d(a, "Cannot find hook: " + hookNames.get(i));
                    continue;
                }

                y session = new y((String) hookNames.get(i), (byte) 1,
                        i());
                a(session);
                session.b = (o) adsData.get(i);
                // Events with codes 2 and 3 bracket building the view.
                session.a(new i((byte) 2, i()));

                // create an ad view
                r adView = new r(context, this, session, adHook, hookType, mirror);

                // A null timestamp leaves the query ending in "ats=", so r.b can append the click
                // time later.
                String trackingData = a(session, null);
                adView.a(trackingData);

                session.a(new i((byte) 3, i()));

                views.add(adView);
            }
        }

        return views;
    }

    /**
     * Implements the SDK API method
     */
    final synchronized View a(Context context, String hookName, int orientation) {

        View view;

        List views = a(context, Arrays.asList(new String[] {hookName}), null,
                orientation, false);
        if (!views.isEmpty()) {
            r adView = (r) views.get(0);
            // Only this path attaches the click listener; views returned by the list method have
            // none.
            adView.setOnClickListener(this);
            view = adView;
        } else {
            // fail-safe message when no ad views are available
            z.a(a, "No ads from server");
            // Fallback view, so the caller always receives a non-null View.
            TextView messageView = new TextView(context);
            messageView.setText(b);
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            view = messageView;
        }

        return view;
    }

    private void a(y adSession) {

        // Once 32766 sessions are held, new sessions are neither listed nor mapped, and b(long)
        // will not find them.
        if (o.size() < Short.MAX_VALUE) {

            o.add(adSession);
            s.put(adSession.a(), adSession);
        }
    }

    private List a(List hookNames, Long excludeAdId) {

        // no ads are selected while the ad manager is not ready
        if (n.b() && hookNames != null && !hookNames.isEmpty()) {
            // Only the first hook name's ads are considered.
            o[] adsData = n.a((String) hookNames.get(0));
            // select the given number of ads
            if (adsData != null && adsData.length > 0) {
                // Copied into an ArrayList because the list from Arrays.asList is fixed-size and
                // would reject it.remove().
                List activeAds = new ArrayList((Arrays.asList(adsData)));

                // remove an ad id if necessary
                if (excludeAdId != null) {
                    for (Iterator it = activeAds.iterator(); it.hasNext();) {
                        if (((o) it.next()).a == excludeAdId.longValue()) {
                            it.remove();
                            // Removes the first matching ad only.
                            break;
                        }
                    }
                }

                // select a number of ads
                Collections.shuffle(activeAds);
                // Example: three ads, one excluded, two hooks; the two left are shuffled and both
                // returned. The result is a subList view of the shuffled copy.
                return activeAds.subList(0, Math.min(activeAds.size(), hookNames.size()));
            }
        }

        return Collections.emptyList();
    }

    /**
     * Returns the milliseconds elapsed since the start time.
     */
    final long i() {

        // elapsedRealtime keeps this unaffected by wall-clock changes.
        return SystemClock.elapsedRealtime() - m;
    }

    /**
     * Records the click and opens the canvas.
     */
    @Override
    public final synchronized void onClick(View v) {

        // The cast assumes only r views register this listener.
        r adView = (r) v;

        y session = adView.a;

        // record the click event
        session.a(new i((byte) 4, i()));

        // When r is true, the canvas launches at once with base g; otherwise the launch is posted
        // through q with base h_2. Either way, r.b appends the stored tracking data and the
        // current millis.
        if (r) {
            b(v.getContext(), adView.a, adView.b(g));
        } else {
            a(v.getContext(), session, adView.b(h_2));
        }
    }

    final void a(String name, String value) {

        p.put(name, value);
    }

    final void j() {

        p.clear();
    }

    /**
     * Builds an intent with the catalog action and the default category; "u" carries the URL, and
     * "o" carries the session id only when a session is given.
     */
    private static void b(Context context, y adSession, String adUrl) {

        // for debugging
        z.a(a, "showCanvas with " + adUrl);

        // create a new intent that will launch the catalog activity
        Intent intent = new Intent("com.flurry.android.ACTION_CATALOG");
        intent.addCategory("android.intent.category.DEFAULT");

        intent.putExtra("u", adUrl);

        if (adSession != null) {

            intent.putExtra("o", adSession.a());
        }

        // launch canvas activity
        context.startActivity(intent);
    }

    /**
     * The hook name and the client parameters pass through h.b, while i, j, k and l are appended
     * as they are; "ac" is the hex form of adData.g.
     */
    private String a(y adSession, Long timestamp) {

        final o adData = adSession.b;
        final long adInstanceTime = adSession.a();

        // append required fields

        String adParams = new StringBuilder()
            .append("?")
            .append("apik").append("=").append(i)
            .append("&")
            .append("cid").append("=").append(adData.e)
            .append("&")
            .append("adid").append("=").append(adData.a)
            .append("&")
            .append("pid").append("=").append(j)
            .append("&")
            .append("iid").append("=").append(k)
            .append("&")
            .append("sid").append("=").append(l)
            .append("&")
            .append("its").append("=").append(adInstanceTime)
            .append("&")
            .append("hid").append("=").append(h.b(adSession.a))
            .append("&")
            .append("ac").append("=").append(a(adData.g))
            .toString();

        StringBuilder sb = new StringBuilder();
        sb.append(adParams);

        // append the params passed by the client app
        if (p != null && !p.isEmpty()) {
            // c_ parameters follow HashMap iteration order, not insertion order.
            for (Iterator itr = p.entrySet().iterator(); itr.hasNext();) {
                Map.Entry entry = (Map.Entry) itr.next();
                String key = (String) entry.getKey();
                String value = (String) entry.getValue();
                key = h.b(key);
                value = h.b(value);
                sb.append("&");
                sb.append("c_" + key);
                sb.append("=");
                sb.append(value);
            }
        }

        // append the time instance the entire url was generated
        sb.append("&").append("ats").append("=");
        // A null timestamp leaves ats empty so a value can be appended later.
        if (timestamp != null) {

            sb.append(timestamp);
        }

        return sb.toString();
    }

    /**
     * Converts a byte array to hex string.
     */
    private static String a(byte[] buf) {

        StringBuilder hexString = new StringBuilder();
        for (int i = 0; i < buf.length; i++) {

            // Example: byte 0x3F gives 3 and 15, written as "3F"; byte -1 shifts to -1, and
            // masking with 0x0f leaves 15, so it is written as "FF".
            int left = (buf[i] >> 4) & 0x0f;
            if (left < 10) {
                hexString.append((char) ('0' + left));
            } else {
                hexString.append((char) ('A' + left - 10));
            }

            int right = buf[i] & 0x0f;
            if (right < 10) {
                hexString.append((char) ('0' + right));
            } else {
                hexString.append((char) ('A' + right - 10));
            }
        }

        return hexString.toString();
    }

    public static void k() {

        FlurryAgent.noteActivity();
    }

    @Override
    public final String toString() {

        return n.toString();
    }

    final AdImage l() {

        return n.a((short) 1);
    }
}
