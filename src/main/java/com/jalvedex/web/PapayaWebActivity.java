package com.jalvedex.web;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.base.RR;
import com.jalvedex.base.TitleActivity;
import com.jalvedex.location.PPYLocationListener;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.paypal.android.MEP.PayPal;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the web tabs and the login screen: one PPYWebViewController on the "webbase" layout,
 * opened at getInitUrl(), which gets this activity's lifecycle, back key and orientation, and the
 * results of the activities its pages start (request codes as in WebConstants.IntentRequest).
 */
public abstract class PapayaWebActivity extends TitleActivity {
    /** The live instance of each web activity class; subclasses' instance() read it. */
    public static final Map<Class<?>, PapayaWebActivity> web_activities = new HashMap<Class<?>, PapayaWebActivity>();

    /** The PayPal library, set up once by the first page that shows a PayPal button. */
    public static PayPal ppObj;

    protected PPYWebViewController _webViewController;

    /** An upload result for "hash-id" upload ids: goes to the web activity with that hash. */
    public static void fireImageUploaded(int hash, int uploadId, int pid) {
        // Only the first activity whose hashCode matches gets the result.
        for (PapayaWebActivity activity : web_activities.values()) {
            if (activity.hashCode() == hash) {
                activity.onImageUploaded(uploadId, pid);
                break;
            }
        }
    }

    public static void fireImageUploadFailed(int hash, int uploadId) {
        for (PapayaWebActivity activity : web_activities.values()) {
            if (activity.hashCode() == hash) {
                activity.onImageUploadFailed(uploadId);
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A newer instance of the same class replaces the older one here.
        web_activities.put(getClass(), this);
        _webViewController = prepareWebViewController();
        _webViewController.setActivityContext(this);
        _webViewController.setDefaultTitle(title());
        _webViewController.openInitUrlIfPossible();
    }

    @Override
    protected void onResume() {
        super.onResume();
        _webViewController.openInitUrlIfPossible();
        if (PPYLocationListener.instance != null) {
            PPYLocationListener.instance.resume(_webViewController);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        _webViewController.stopLocation(false);
    }

    @Override
    public void onDestroy() {
        // Only removes its own entry, so destroying an older instance keeps a newer one
        // registered.
        if (web_activities.get(getClass()) == this) {
            web_activities.remove(getClass());
        }
        _webViewController.stopLocation(true);
        // The controller loses this activity before it closes and before the activity itself is
        // torn down.
        _webViewController.setActivityContext(null);
        _webViewController.close();
        super.onDestroy();
    }

    @Override
    protected int myLayout() {
        return RR.layout("webbase");
    }

    protected abstract String getInitUrl();

    /** The name the pages see through Papaya.tabName(). */
    public String getTabName() {
        return null;
    }

    protected PPYWebViewController prepareWebViewController() {
        return new PPYWebViewController((RelativeLayout) findViewById(RR.id("webbase")), getInitUrl());
    }

    public PPYWebViewController getWebViewController() {
        return _webViewController;
    }

    public void openUrl(String url) {
        _webViewController.openUrl(url);
    }

    public String getWebServerPrefix() {
        return PapayaConfig.DEFAULT_WEB_HOST;
    }

    /** The page hears of a finished upload as imageuploaded(1, uploadId, pid). */
    public void onImageUploaded(int uploadId, int pid) {
        PPYWebView webView = _webViewController.webView();
        if (webView != null) {
            // 1 marks success to the page.
            webView.noWarnCallJS("imageuploaded", LangUtils.format("imageuploaded(1, %d, %d)", uploadId, pid));
        }
    }

    public void onImageUploadFailed(int uploadId) {
        Toast.makeText(this, RR.string("fail_to_upload_photo"), Toast.LENGTH_SHORT).show();
        PPYWebView webView = _webViewController.webView();
        if (webView != null) {
            // 0 marks failure to the page, with pid 0.
            webView.noWarnCallJS("imageuploaded", LangUtils.format("imageuploaded(0, %d, 0)", uploadId));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && _webViewController.onBackClicked()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        _webViewController.onOrientationChanged(newConfig.orientation);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or other results are only logged; data may be null then, and no branch below
        // would check it.
        if (resultCode != RESULT_OK) {
            LogUtils.i("request %d ended with result %d", requestCode, resultCode);
            return;
        }
        PPYWebView webView = _webViewController.webView();
        switch (requestCode) {
        case WebConstants.IntentRequest.CHANGEHP_CAMERA: // head photo from the camera
        case WebConstants.IntentRequest.CHANGEHP_PICS: // head photo from the gallery
            // Gallery picks are read from the returned URI; camera shots are read from the intent
            // itself.
            uploadPhoto(requestCode == WebConstants.IntentRequest.CHANGEHP_PICS, WebConstants.Upload.CHANGEHP, data);
            break;
        case WebConstants.IntentRequest.UPLOAD_CAMERA: // page photo from the camera
        case WebConstants.IntentRequest.UPLOAD_PICS: // page photo from the gallery
            uploadPhoto(requestCode == WebConstants.IntentRequest.UPLOAD_PICS, WebConstants.Upload.PHOTO, data);
            break;
        case WebConstants.IntentRequest.ADDRESSBOOK: // a contact picked from the address book
            if (webView != null) {
                // Values are escaped because they go into single-quoted JS strings.
                webView.noWarnCallJS("addressbookselected", LangUtils.format("addressbookselected('%s', '%s')",
                        WebUtils.escapeJS(data.getStringExtra("name")), WebUtils.escapeJS(data.getStringExtra("phone"))));
            }
            break;
        case WebConstants.IntentRequest.COUNTRIESCODE: { // a country for the page: its action is called with the name and code
            String action = data.getStringExtra("action");
            if (!LangUtils.isEmpty(action)) {
                // The action is used as given as the function name; only the two values are
                // escaped.
                _webViewController.callJS(LangUtils.format("%s('%s', '%s')", action,
                        WebUtils.escapeJS(data.getStringExtra("country")), WebUtils.escapeJS(data.getStringExtra("ccode"))));
            }
            break;
        }
        case WebConstants.IntentRequest.SUBMITSCORE_COUNTRYCODE: // a country for the submit-score panel
            if (webView != null) {
                webView.getPapayaScript().setSubmitScoreCountryInfo(data.getStringExtra("country"), data.getStringExtra("ccode"));
            }
            break;
        case WebConstants.IntentRequest.PAYPAL_FINISH: // PayPal payment
        case WebConstants.IntentRequest.ZONG_FINISH: // carrier billing payment
            // the server credits the payment; reload the page to show it
            if (webView != null && webView.getPapayaURL() != null) {
                // Reopens the current page through sliderefresh.
                _webViewController.openUrl("papaya://sliderefresh?" + webView.getPapayaURL());
            }
            break;
        case WebConstants.IntentRequest.EXTERNAL_URL: { // external page closed with a redirect or a script for this page
            String url = data.getStringExtra("url");
            String script = data.getStringExtra("script");
            // A URL wins over a script when both are set.
            if (!LangUtils.isEmpty(url)) {
                _webViewController.openUrl(url);
            } else if (!LangUtils.isEmpty(script)) {
                _webViewController.callJS(script);
            }
            break;
        }
        default:
            LogUtils.w("unknown request code: %d", requestCode);
            break;
        }
    }

    /**
     * Scales the picture to 240x240 like chat photos and sends it over the server link as
     * [72, "hashCode-kind", kind, jpeg, "jpg"]; the server answers with 71 carrying the same
     * upload id, which fireImageUploaded/fireImageUploadFailed bring back here.
     */
    private void uploadPhoto(boolean fromGallery, int kind, Intent data) {
        try {
            Bitmap bm;
            if (fromGallery) {
                bm = ViewUtils.createScaledBitmap(getContentResolver(), data.getData(), 240, 240, true);
            } else {
                bm = ViewUtils.getCameraBitmap(this, data, 240, 240, true);
            }
            if (bm == null) {
                // The page's upload id is the kind, the same value that goes after the dash in the
                // id sent below.
                onImageUploadFailed(kind);
                return;
            }
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // JPEG quality 35. The bitmap is recycled right after, because the bytes are already
            // in os.
            bm.compress(Bitmap.CompressFormat.JPEG, 35, os);
            bm.recycle();
            // The "hashCode-kind" id is what lets the server's reply find this activity again
            // through fireImageUploaded.
            EntryActivity.papaya.send(72, hashCode() + "-" + kind, kind, os.toByteArray(), "jpg");
        } catch (Exception e) {
            LogUtils.w(e, "Failed to upload photo");
            onImageUploadFailed(kind);
        }
    }
}
