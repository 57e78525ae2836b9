/*
 * Shows the web page named by the launching intent's "url" extra inside a WebView, with a loading
 * mask over it while each page loads. Links to the same host as that starting URL load in place,
 * and links to other hosts go to whatever activity handles ACTION_VIEW. Page script reaches the
 * app through a ScriptHook registered as _papaya_script. Through it the page can read device and
 * user values, query the friend list and send tracking calls. It can also finish the activity with
 * a RESULT_OK intent that carries a "url" or a "script" extra back to the caller.
 */
package com.jalvedex.web;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.base.PapayaThread;
import com.jalvedex.base.RR;
import com.jalvedex.base.TitleActivity;
import com.jalvedex.chat.vCard;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.view.PPYMaskLoadingView;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONArray;

public class ExternalWebActivity extends TitleActivity {
    private WebView webView;
    private PPYMaskLoadingView loadingView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = (WebView)findViewById(RR.id("webview"));
        // The mask is built in code, added to the "webbase" layout and kept hidden until
        // onPageStarted shows it.
        loadingView = new PPYMaskLoadingView(this, 1, 0);
        loadingView.setVisibility(View.GONE);

        RelativeLayout webBase = (RelativeLayout) findViewById(RR.id("webbase"));
        webBase.addView(loadingView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        // Caching is off, so every load goes to the network. Script is enabled but cannot open
        // windows by itself, and form input is not saved.
        WebSettings settings = webView.getSettings();
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setJavaScriptEnabled(true);
        settings.setLightTouchEnabled(true);
        settings.setSaveFormData(false);
        settings.setLoadsImagesAutomatically(true);

        WebViewClient wvc = new WebViewClient(){
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // the script hook is for the site the page opened: another site's links open in the browser
                String host = Uri.parse(url).getHost();
                if (host != null && host.equals(Uri.parse(getIntent().getExtras().getString("url")).getHost())) {
                    loadUrl(url);
                } else {
                    try {
                        // startActivity throws when no app handles the scheme. The error is logged
                        // and the current page stays as it is.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        LogUtils.w("Failed to open url: %s, %s", url, e);
                    }
                }
                // Returning true tells the WebView the app handled the URL, so the WebView never
                // navigates on its own.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loadingView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                loadingView.setVisibility(View.GONE);
            }

            // Errors are ignored here, so hiding the mask depends only on onPageFinished being
            // called.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }

        };
        webView.setWebViewClient(wvc);
        // The hook is added before the first loadUrl, so script on the first page can already see
        // it.
        webView.addJavascriptInterface(new ScriptHook(this), "_papaya_script");
        loadUrl(this.getIntent().getExtras().getString("url"));
    }

    @Override
    public void onDestroy() {
        try {
            // Failures while destroying the WebView are logged so that super.onDestroy still runs.
            webView.destroy();
        } catch (Exception e) {
            LogUtils.w("Failed to destroy webView: " + e);
        }
        super.onDestroy();
    }

    @Override
    protected int myLayout() {
        return RR.layout("external_url");
    }

    @Override
    protected String title() {
        return "what is this";
    }


    public void loadUrl(String url) {
        // A missing "url" extra gives null, and then nothing is loaded.
        if (url != null) webView.loadUrl(url);
    }


    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean result = false;
        // Back closes the activity instead of stepping back through the WebView history. Other
        // keys return false without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            result = true;
        }
        return result;
    }


    public static Boolean isExternalUrl(String url) {
        return (url != null && url.indexOf("://") > 0 && url.indexOf(PapayaConfig.DEFAULT_WEB_PREFIX) < 0);
    }


    /**
     * Its methods are called from page script. Calls that change the activity or the tracker are
     * posted with runInHandlerThread, and the queries read static state held by EntryActivity and
     * PapayaThread.
     */
    public static final class ScriptHook {
        ExternalWebActivity activity;

        public ScriptHook(ExternalWebActivity activity) {
            this.activity = activity;
        }

        /**
         * The caller receives RESULT_OK with the URL in the "url" extra. closeAndCallback does the
         * same with a "script" extra.
         */
        public void closeAndRedirect(final String url) {
            ViewUtils.runInHandlerThread(new Runnable(){
                public void run() {
                    Intent i = new Intent();
                    i.putExtra("url", url);
                    activity.setResult(Activity.RESULT_OK, i);
                    activity.finish();
                }
            });
        }

        public void closeAndCallback(final String script) {
            ViewUtils.runInHandlerThread(new Runnable(){
                public void run() {
                    Intent i = new Intent();
                    i.putExtra("script", script);
                    activity.setResult(Activity.RESULT_OK, i);
                    activity.finish();
                }
            });
        }

        public String DUID() {
            return EntryActivity.deviceId;
        }

        public String androidID() {
            return LangUtils.getDeviceID(EntryActivity.instance);
        }

        public int model() {
            return PapayaThread.model;
        }

        public int version() {
            return PapayaThread.version;
        }

        /**
         * Fixed answers: both capability flags report 1, and language is always "en".
         */
        public int supportPaypal() {
            return 1;
        }

        public String language() {
            return "en";
        }

        public int supportZong() {
            return 1;
        }

        public String identifier() {
            return PapayaConfig.packageName;
        }

        public int userId() {
            return EntryActivity.papaya.userid;
        }

        public String userNickname() {
            return EntryActivity.papaya.dispname;
        }

        public int isFriend_(final int uid) {
            // The lookup runs through callInHandlerThread, with 0 passed as its fallback. The
            // result is 1 when existuserid finds the uid and 0 otherwise.
            return ViewUtils.callInHandlerThread(new Callable<Integer>(){
                @Override
                public Integer call() throws Exception {
                    return EntryActivity.papaya.existuserid(uid) != null ? 1 : 0;
                }
            }, 0);
        }

        /**
         * Returns one flat JSON array of alternating ids and names, such as [12,"ann",40,"bo"].
         * Friends with no name are skipped, and when onlineOnly > 0 only friends whose state is
         * not 0 are kept. The list is copied before the loop, so the loop walks the copy rather
         * than papaya.all.
         */
        public String listFriends_(final int onlineOnly) {
            return ViewUtils.callInHandlerThread(new Callable<String>() {
                public String call() throws Exception {
                    JSONArray array = new JSONArray();
                    ArrayList<vCard> friends = new ArrayList<vCard>(EntryActivity.papaya.all);
                    for (int i = 0; i < friends.size(); i++) {
                        vCard friend = friends.get(i);
                        if (friend.getname() != null) {
                            if (onlineOnly > 0) {
                                if (friend.state != 0) {
                                    array.put(friend.getuserid());
                                    array.put(friend.getname());
                                }
                            } else {
                                array.put(friend.getuserid());
                                array.put(friend.getname());
                            }
                        }
                    }
                    return array.length() == 0 ? "[]" : array.toString();
                }
            }, "[]");
        }

        public void ga_track_page(final String page){
            ViewUtils.runInHandlerThread(new Runnable(){
                @Override
                public void run() {
                    // Tracking is dropped silently when the entry activity or its tracker does not
                    // exist.
                    if(EntryActivity.instance != null &&
                            EntryActivity.instance.tracker != null){
                        EntryActivity.instance.tracker.trackPageView(page);
                    }
                }

            });
        }

        public void ga_track_event(final String category,final String action,final String label,final int value){
            ViewUtils.runInHandlerThread(new Runnable(){
                @Override
                public void run() {
                    // Same guard as page tracking: the event is sent only when both the instance
                    // and the tracker are present.
                    if(EntryActivity.instance != null &&
                            EntryActivity.instance.tracker != null){
                        EntryActivity.instance.tracker.trackEvent(category, action, label, value);
                    }
                }

            });
        }

    }

}
