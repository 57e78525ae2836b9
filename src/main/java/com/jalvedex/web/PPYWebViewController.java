package com.jalvedex.web;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.jalvedex.base.CustomDialog;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.PPYConnectionDelegate;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.base.RR;
import com.jalvedex.base.TitleActivity;
import com.jalvedex.chat.AddFromContactActivity;
import com.jalvedex.chat.FriendActivity;
import com.jalvedex.db.PPYDatabase;
import com.jalvedex.db.PPYWebPageManager;
import com.jalvedex.location.PPYLocationListener;
import com.jalvedex.location.PPYLocationOverlay;
import com.jalvedex.utils.CountryCodeActivity;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.utils.util;
import com.jalvedex.view.PPYAdWrapperView;
import com.jalvedex.view.PPYMaskLoadingView;
import com.telnerix.android.engine.activities.ZgPaymentRequest;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * Implements the four delegate interfaces so that web view, photo, Picasa and connection callbacks
 * all arrive here.
 */
public class PPYWebViewController implements PPYWebView.Delegate, PPYPhotoHelper.Delegate, PapayaPicasaHelper.Delegate, PPYConnectionDelegate {
  /**
   * Shared across threads: the constructor, close and freeWebViews change or walk it only while
   * synchronized on PPYWebViewController.class.
   */
  public static final ArrayList<PPYWebViewController> instances = new ArrayList<PPYWebViewController>(4);

  /**
   * Asks controllers to release web views and returns how many were freed. An expectedCount of 0
   * does nothing, and a negative count means no limit, so each controller frees all it can.
   * Example: expectedCount 3 with instances A (the parent), B and C, shuffled to C, A, B. C frees
   * 1, A is skipped and B frees 1, which leaves freeCount at 2. With force set, the parent is then
   * asked for the last 1.
   */
  public static int freeWebViews(int expectedCount, PPYWebViewController parent, boolean force) {
    int freeCount = 0;
    if (expectedCount == 0) return freeCount;
    synchronized (PPYWebViewController.class) {
      int size = instances.size();
      if (size <= 0) return freeCount;
      // Zero already returned above, so this branch covers a negative count or a single
      // controller. That single controller may be the parent, and it is asked even when force is
      // false.
      if (expectedCount <= 0 || size <= 1) {
        // For a negative limit, expectedCount - freeCount stays negative, so forceFreeWebViews
        // treats each request as "free everything".
        for (int i=0; i<size && (expectedCount <=0 || freeCount < expectedCount); ) {
          freeCount += instances.get(i).forceFreeWebViews(expectedCount - freeCount);
          i++;
        }
      } else {
        ArrayList<Integer> indices = new ArrayList<Integer>();
        for (int i=0; i<size; i++) {
          indices.add(i);
        }
        // A random visiting order spreads the reclaiming over the other controllers instead of
        // always draining the first ones in the list.
        Collections.shuffle(indices);
        for (int i=0; i<size; i++) {
          if (freeCount >= expectedCount) break;
          if (instances.get(indices.get(i))==parent) continue;
          freeCount += instances.get(indices.get(i)).forceFreeWebViews(expectedCount - freeCount);
        }
        // The parent is asked last and only when force is set, so it keeps its own pages whenever
        // the others can cover the request.
        if (freeCount < expectedCount && force) {
          freeCount += parent.forceFreeWebViews(expectedCount - freeCount);
        }
      }
    }
    return freeCount;
  }

  protected PPYMaskLoadingView _loadingView;
  protected CustomDialog _alertDialog;
  protected RelativeLayout _layout;
  protected FrameLayout _contentView;
  protected String _initUrl;
  protected URL _initURI;
  /**
   * Set by onReceivedError and read by the retry button in the error dialog, which clears it after
   * reloading.
   */
  protected String _failedUri;
  /**
   * Oldest entry first and the visible page last. webView() and the navigation code depend on that
   * order.
   */
  protected LinkedList<PPYWebHistory> _histories = new LinkedList<PPYWebHistory>();
  protected PPYPhotoHelper _photoHelper;
  protected PapayaPicasaHelper _picasaHelper;
  /**
   * Written by handlePapayaUrl just before each navigation and read by openURI to choose between
   * hiding and freeing the current page.
   */
  protected int _pageAnimation = WebConstants.PageAnimation.Page_Normal;
  /**
   * Only when true does setupDialogs build the load-error dialog. It may be set after construction
   * because showLoadErrorInUIThread calls setupDialogs again.
   */
  protected boolean _supportReload = false;
  /**
   * Held weakly, so this controller does not keep the activity alive. Callers of
   * getActivityContext must handle null.
   */
  protected WeakReference<Activity> _activityRef;
  protected Context _context;
  protected boolean _requireSid = true;
  PPYAdWrapperView _adView = null;
  MapView mapView = null;
  /**
   * The number of menu-hint toasts shown so far. The persisted copy under "rmspressmenucnt" takes
   * priority when it can be read.
   */
  protected int pressmenucnt =0;
  /**
   * Set after the first hint, so one controller shows the toast at most once.
   */
  protected boolean pressmenu=false;
  Button payPalButton = null;
  ZgPaymentRequest paymentRequest = null;
  PPYWebUIHelper _uiHelper;

  public PPYWebUIHelper getUiHelper() {
    return _uiHelper;
  }

  public Activity getActivityContext() {
    return (_activityRef!=null) ? _activityRef.get() : null;
  }

  public Context getContext() {
    return _context;
  }

  /**
   * Dialogs are built for a specific activity. Switching to another activity disposes them first,
   * and setupDialogs then rebuilds them for the new one. Passing the same activity again keeps the
   * existing dialog, because setupDialogs only builds when _alertDialog is null.
   */
  public void setActivityContext(Activity activity) {
    if (activity == null) {
      disposeDialogs();
      _activityRef = null;
    } else {
      if (activity != getActivityContext()) disposeDialogs();
      _activityRef = new WeakReference<Activity>(activity);
      setupDialogs();
    }
  }

  public boolean isSupportReload() {
    return _supportReload;
  }

  public void setSupportReload(boolean supportReload) {
    this._supportReload = supportReload;
  }

  public boolean isRequireSid() {
    return _requireSid;
  }

  public void setRequireSid(boolean aRequireSid) {
    this._requireSid = aRequireSid;
  }

  public LinkedList<PPYWebHistory> getHistories() {
    return _histories;
  }

  public ViewGroup getMainView() {
    return _layout;
  }

  public ViewGroup getContentView() {
    return _contentView;
  }

  /**
   * Passes a null view, so shouldOverrideUrlLoading resolves against PapayaConfig.DEFAULT_WEB_URI
   * and does not take the "view is loading from a string" exception.
   */
  public void openUrl(String urlString) {
    if (urlString == null || urlString.length() == 0) return;
    shouldOverrideUrlLoading(null, urlString);
  }

  /**
   * A non-empty stack is changed according to _pageAnimation. Page_Slide_New and Page_Back only
   * hide the top page, so a later slideback can restore it. Any other animation frees the top page
   * and drops it, so the new page replaces it. On an empty stack, a target other than _initURI
   * first gets an entry for _initURI with no web view, so that back can still return to the
   * initial page.
   */
  protected void openURI(URL uri, boolean shouldReuse) {
    if (uri == null) return;
    if (!_histories.isEmpty()) {
      if (_pageAnimation == WebConstants.PageAnimation.Page_Slide_New || _pageAnimation == WebConstants.PageAnimation.Page_Back) {
        _histories.getLast().hideWebView();
      } else {
        _histories.getLast().freeWebView();
        _histories.removeLast();
      }
    } else if (_initURI != null && !uri.toString().equals(_initURI.toString())) {
      PPYWebHistory h = new PPYWebHistory(_initURI, null);
      _histories.addLast(h);
    }
    PPYWebHistory h = new PPYWebHistory(uri, null);
    // When openWebView returns true, post-processing runs right here with firstTime false. The
    // page then receives webappeared(false) instead of webloaded().
    boolean reuse = h.openWebView(this, uri, shouldReuse);
    _histories.addLast(h);
    ViewUtils.addView(_contentView, h.getWebView(), true);
    updateActivityTitle(h.getWebView());
    if (reuse) {
      webViewPostProcess(webView(), false);
    }
  }

  /**
   * Returns the top page's view, or null when no page has been opened.
   */
  protected PPYWebView webView() {
    return !_histories.isEmpty() ? _histories.getLast().getWebView() : null;
  }

  public boolean onBackClicked() {
    PPYWebView webView = webView();
    if (webView != null) {
      // The page's title context may define a "leftbtn" action. When present, that script handles
      // back instead of the native history.
      JSONObject btnContext = WebUtils.getJsonObject(_histories.getLast().getTitleCtx(), "leftbtn");
      String onCloseValue = WebUtils.getJsonString(btnContext, "action");
      if (LangUtils.isEmpty(onCloseValue)) {
        if (_histories.size() > 1) {
          shouldOverrideUrlLoading(webView, "papaya://slideback");
          return true;
        } else {
          // With only one entry there is nothing to slide back to. False tells the caller that
          // back was not consumed.
          return false;
        }
      } else {
        webView.callJS(onCloseValue);
      }
      return true;
    } else {
      return false;
    }
  }



  /**
   * Needs _context and _layout to be set, which the constructor does first. The content frame is
   * added before the loading mask, so the mask sits above every page in the RelativeLayout.
   */
  protected void setupViews() {
    _photoHelper = new PPYPhotoHelper(_context);
    _photoHelper.setDelegate(this);
    _picasaHelper = new PapayaPicasaHelper(_context);
    _picasaHelper.setDelegate(this);

    _contentView = new FrameLayout(_context);
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
    _layout.addView(_contentView, layoutParams);

    _loadingView = new PPYMaskLoadingView(_context, 1, 0);
    _loadingView.setVisibility(View.GONE);
    _layout.addView(_loadingView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));

    setupDialogs();
  }

  protected void setupDialogs() {
    Activity activity = getActivityContext();
    if (activity == null) return;

    // Built once per activity and only when reload is supported. Without an activity, or with
    // _supportReload false, no error dialog exists and showLoadErrorInUIThread shows nothing.
    if (_alertDialog == null) {
      if (_supportReload) {
        CustomDialog.Builder customBuilder = new CustomDialog.Builder(activity);
        customBuilder.setTitle(EntryActivity.instance.getString(RR.string("error")));
        customBuilder.setMessage(EntryActivity.instance.getString(RR.string("fail_load_page"))).setCancelable(false)
        .setNegativeButton(EntryActivity.instance.getString(RR.string("close")),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog,int id) {
                dialog.dismiss();
              }
            })
        .setPositiveButton(EntryActivity.instance.getString(RR.string("retry")),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog,int id) {
                dialog.dismiss();
                // The failed URL is resolved against the top page's current URL, so a relative
                // failing URL reloads inside the same site.
                if (_failedUri != null) {
                  PPYWebView webView = webView();
                  webView.loadPapayaUri(WebUtils.createURL(_failedUri, webView.getPapayaURL()));
                  _failedUri = null;
                }
              }
            });
        _alertDialog = customBuilder.create();
      }
    }
  }

  protected void disposeDialogs() {
    if (_alertDialog != null) {
      _alertDialog.dismiss();
      _alertDialog = null;
    }

  }

  /**
   * The constructor does not load anything by itself. Pages open through openInitUrlIfPossible,
   * which runs once a session or connection event arrives or when it is called directly. _layout
   * must be assigned before setupViews, because setupViews adds its children to it.
   */
  public PPYWebViewController(RelativeLayout root, String initUrl) {
    _context = root.getContext();
    if (_context instanceof Activity) {
      _activityRef = new WeakReference<Activity>((Activity)_context);
    }
    _layout = root;

    _initUrl = initUrl;
    _initURI = WebUtils.createURL(_initUrl);
    setupViews();
    EntryActivity.papaya.addConnectionDelegate(this);
    _uiHelper = new PPYWebUIHelper();
    synchronized (PPYWebViewController.class) {
      instances.add(this);
    }
  }

  /**
   * Both orientations currently set the same background color. The orientation is also forwarded
   * to the top page, if one exists.
   */
  public void onOrientationChanged(int orientation) {
    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
      _contentView.setBackgroundColor(4095);
    } else {
      _contentView.setBackgroundColor(4095);
    }
    if (webView() != null) {
      webView().changeOrientation(orientation);
    }
  }

  /**
   * Collects one title per history entry, from the oldest to the newest.
   */
  public void updateActivityTitle(PPYWebView webView) {
    String[] titles = new String[_histories.size()];
    for (int i=0; i<_histories.size(); i++) {
      PPYWebHistory history = _histories.get(i);
      titles[i] = history.getTitle();
    }
    Activity activity = getActivityContext();
    if (activity != null && activity instanceof TitleActivity) {
    }
  }

  public void onPhotoSaved(URL photoUri, URL baseUri, String photoId, boolean result) {
    PPYWebView webView = webView();
    // Results are reported only when baseUri is the same object as the top page's URL (compared
    // with ==). Results for a page that is no longer on top are dropped.
    if (webView != null && baseUri == webView.getPapayaURL()) {
      webView.callJS(LangUtils.format("photosaved(%d, '%s')", (result ? 1 : 0), photoId));
    }
  }

  public void onPhotoPicasa(URL photoUri, URL baseUri, String photoId, boolean result) {
    PPYWebView webView = webView();
    if (webView != null && baseUri == webView.getPapayaURL()) {
      webView.callJS(LangUtils.format("picasaupload(%d, '%s')", (result ? 1 : 0), photoId));
    }
  }

  public void onWebLoaded(PPYWebView webView) {
    updateActivityTitle(webView);
  }


  /**
   * A null msg keeps whatever text the mask showed before. Exceptions are logged and swallowed so
   * that a view problem does not break navigation.
   */
  protected void showLoadingInUIThread(String msg) {
    try {
      if (msg != null) {
        _loadingView.getLoadingView().getTextView().setText(msg);
      }
      _loadingView.setVisibility(View.VISIBLE);
    } catch (Exception e) {
      LogUtils.w("show loading e:%s", e.toString());
      e.printStackTrace();
    }
  }

  protected void showLoading() {
    showLoading(null);
  }

  /**
   * Posts the view change through ViewUtils.runInHandlerThread. msg is final so that the Runnable
   * can capture it.
   */
  public void showLoading(final String msg) {
    ViewUtils.runInHandlerThread(new Runnable() {
      public void run() {
        showLoadingInUIThread(msg);
      }
    });
  }

  protected void hideLoadingInUIThread() {
    try {
      _loadingView.setVisibility(View.GONE);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  protected void hideLoading() {
    ViewUtils.runInHandlerThread(new Runnable() {
      public void run() {
        hideLoadingInUIThread();
      }
    });
  }

  /**
   * Calls setupDialogs first, so the dialog is created lazily if the activity was attached or
   * reload support was enabled after construction.
   */
  protected void showLoadErrorInUIThread() {
    setupDialogs();
    if (_alertDialog != null) {
      _alertDialog.show();
    }

  }

  protected void showLoadError() {
    ViewUtils.runInHandlerThread(new Runnable() {
      public void run() {
        showLoadErrorInUIThread();
      }
    });
  }


  /**
   * overlay is created in showMap together with mapView, so a non-null mapView implies that
   * overlay exists.
   */
  public void resumeMylocation() {
    if(mapView != null){
      overlay.enableMyLocation();
    }
  }
  /**
   * With destroy true, the markers are cleared, the map is detached and the controller is
   * unregistered from location updates. With false, the location listener is only paused. mapView
   * itself is kept either way, so showMap can reuse it.
   */
  public void stopLocation(boolean destroy) {
    if (mapView != null) {
      overlay.disableMyLocation();
      overlay.disableCompass();
      if (destroy) {
        mapView.getOverlays().clear();
        ViewUtils.removeFromSuperView(mapView);
      }
    }
    if (PPYLocationListener.instance != null) {
      if (destroy) {
        PPYLocationListener.instance.unregister(this);
      } else {
        PPYLocationListener.instance.pause(this);
      }
    }
  }


  /**
   * Cleans up page-specific extras before a page is considered shown. It removes the ad view and
   * PayPal button of the web view's own controller, tears down the map and location updates, and
   * hides the mask. It then fires the page's JS hooks: firstTime true sends webloaded() and
   * webappeared(true), while false only sends webappeared(false).
   */
  protected void webViewPostProcess(PPYWebView webView, boolean firstTime) {
    if (webView.getController()._adView != null) {
      webView.getController()._adView.removeFromSuperView();
    }
    if(webView.getController().payPalButton !=null){
      ViewUtils.removeFromSuperView(webView.getController().payPalButton);
    }
    stopLocation(true);
    hideLoading();
    if (firstTime) {
      webView.noWarnCallJS("webloaded", "webloaded()");
      webView.noWarnCallJS("webappeared","webappeared(true)");
    } else {
      webView.noWarnCallJS("webappeared","webappeared(false)");
    }
    FlurryAgent.onPageView();
  }


  /**
   * Dispatches a parsed papaya action. A null type or context is turned into "" first, so the
   * startsWith and equals checks below never see null.
   */
  protected void handlePapayaUrl(PPYWebView from, String type, String param, String ctxString, URL baseUri) {
    if (type == null) type = "";
    if (ctxString == null) ctxString = "";
    if (type.startsWith("slide")) {
      if ("slideback".equals(type) || !LangUtils.isEmpty(ctxString)) {
        _pageAnimation = WebConstants.PageAnimation.Page_Normal;
        if (type.equals("slidetoright")) {
          _pageAnimation = WebConstants.PageAnimation.Page_SlideIn_Right;
        } else if (type.equals("slidetoleft")) {
          _pageAnimation = WebConstants.PageAnimation.Page_SlideIn_Left;
        } else if (type.equals("slidetotop")) {
          _pageAnimation = WebConstants.PageAnimation.Page_SlideIn_Top;
        } else if (type.equals("slidetobottom")) {
          _pageAnimation = WebConstants.PageAnimation.Page_SlideIn_Bottom;
        } else if (type.equals("slidenewpage")) {
          _pageAnimation = WebConstants.PageAnimation.Page_Slide_New;
        } else if (type.equals("slideback")) {
          _pageAnimation = WebConstants.PageAnimation.Page_Back;
        } else if(type.startsWith("sliderefresh")){
          _pageAnimation = WebConstants.PageAnimation.Page_Refresh;
        } else if(type.startsWith("slideno")){
          _pageAnimation = WebConstants.PageAnimation.Page_Normal;
        }
      }

      // A request from a page that is not on top must not replace the top page. Refresh and normal
      // navigations are turned into Page_Slide_New, and a slideback from a hidden page is ignored.
      if (from != null && webView() != null && from != webView()) {
        if (_pageAnimation == WebConstants.PageAnimation.Page_Refresh || _pageAnimation == WebConstants.PageAnimation.Page_Normal) {
          _pageAnimation = WebConstants.PageAnimation.Page_Slide_New;
        } else if (_pageAnimation == WebConstants.PageAnimation.Page_Back){
          LogUtils.w("Skip slide back request: %s, %s", from, webView());
          return;
        }
      }

      if (_pageAnimation != WebConstants.PageAnimation.Page_Back) {
        URL target = WebUtils.createURL(ctxString, baseUri);
        // Only a refresh opens without reuse, so a refresh always loads a fresh page.
        openURI(target, _pageAnimation != WebConstants.PageAnimation.Page_Refresh);
      } else {
        // Going back frees the top page and reopens the entry below it, passing a null URL and
        // asking for reuse.
        if (_histories.size() > 1) {
          _histories.getLast().freeWebView();
          _histories.removeLast();

          PPYWebHistory h = _histories.getLast();
          boolean reuse = h.openWebView(this, null, true);
          ViewUtils.addView(_contentView, h.getWebView(), true);
          updateActivityTitle(h.getWebView());
          if (reuse) {
            webViewPostProcess(webView(), false);
          }
        } else {
          LogUtils.w("incorrect history size %d", _histories.size());
        }
      }
    } else if ("ajax".equals(type)) {
      LogUtils.e("ajax is deprecated");
      EntryActivity.instance.showInfo("ajax is deprecated");
    } else if ("changehp".equals(type)) {
      (new CustomDialog.Builder(_context))
      .setTitle(RR.string("web_hp_title"))
      .setItems(new CharSequence[] { _context.getString(RR.string("web_hp_camera")), _context.getString(RR.string("web_hp_pictures")), _context.getString(RR.string("web_hp_papaya"))},
          new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          if (which == 0) {
            Activity activity = getActivityContext();
            if (activity != null) ViewUtils.startCameraActivity(activity, WebConstants.IntentRequest.CHANGEHP_CAMERA);
          } else if (which == 1) {
            Activity activity = getActivityContext();
            if (activity != null) activity.startActivityForResult(new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI), WebConstants.IntentRequest.CHANGEHP_PICS);
          } else if (which == 2) {
            shouldOverrideUrlLoading(webView(), "papaya://slideto?static_photos?pub=1&hpmode=1");
          }
        }
      }).show();
    } else if ("uploadphoto".equals(type)) {
      (new CustomDialog.Builder(_context))
      .setTitle(RR.string("web_up_photo_title"))
      .setItems(new CharSequence[]{_context.getString(RR.string("web_up_photo_camera")), _context.getString(RR.string("web_up_photo_pictures"))},
          new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          Activity activity = getActivityContext();
          if (activity == null) return;
          if (which == 0) {
            ViewUtils.startCameraActivity(activity, WebConstants.IntentRequest.UPLOAD_CAMERA);
          } else if (which == 1) {
            activity.startActivityForResult(new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI), WebConstants.IntentRequest.UPLOAD_PICS);
          }
        }
      }
      )
      .show();
    } else if ("savetoalbum".equals(type)) {
      if (from == null) from = webView(); // opened through openUrl: the page on top asked
      // A return of 1 or -1 is reported to the page at once as success or failure. Any other value
      // sends nothing here; onPhotoSaved is the delegate path that calls photosaved(...) for the
      // top page.
      int ret = _photoHelper.saveToPictures(ctxString, from.getPapayaURL(), param);
      if (ret == 1) {
        from.callJS(LangUtils.format("photosaved(%d, '%s')", 1, param));
      } else if (ret == -1) {
        from.callJS(LangUtils.format("photosaved(%d, '%s')", 0, param));
      }
    } else if ("uploadtopicasa".equals(type)) {
      if (from == null) from = webView(); // opened through openUrl: the page on top asked
      // Uses the same return convention as savetoalbum. Delayed results come back through
      // onPhotoPicasa.
      int ret = _picasaHelper.uploadToPicasa(ctxString, from.getPapayaURL(), param);
      if (ret == 1) {
        from.callJS(LangUtils.format("picasaupload(%d, '%s')", 1, param));
      } else if (ret == -1) {
        from.callJS(LangUtils.format("picasaupload(%d, '%s')", 0, param));
      }
    } else if ("createselector".equals(type)) {
      LogUtils.w("createselector is deprecated");
      // This action and the ones below forward param unchanged as the argument of a window.Papaya
      // JS function on the requesting page.
      from.callJS(LangUtils.format("window.Papaya.selectorShow_(%s)", param));
    } else if ("createdatepicker".equals(type)) {
      LogUtils.w("createdatepicker is deprecated");
      from.callJS(LangUtils.format("window.Papaya.datePickerShow_(%s)", param));
    } else if ("showpictures".equals(type)) {
      from.callJS(LangUtils.format("window.Papaya.picturesShow_(%s)", param));
    } else if ("showalert".equals(type)) {
      from.callJS(LangUtils.format("window.Papaya.alertShow_(%s)", param));
    } else if ("synccontactsimport".equals(type)) {
      EntryActivity.papaya.preimportContacts();
    } else if ("synccontactsexport".equals(type)) {
      EntryActivity.papaya.preexportContacts();
    } else if ("synccontactsmerge".equals(type)) {
      EntryActivity.papaya.presyncContacts();
    } else if ("startchat".equals(type)) {
      // param holds the user id as text and is converted with LangUtils.intValue.
      int userId = LangUtils.intValue(param);
      EntryActivity.papaya.startchat(userId);
    } else if ("showmultiplelineinput".equals(type)) {
      from.callJS(LangUtils.format("window.Papaya.multipleLineInputShow_(%s)", param));
    } else if ("showaddressbook".equals(type)) {
      Activity activity = getActivityContext();
      if (activity != null) activity.startActivityForResult(new Intent(activity, AddFromContactActivity.class), WebConstants.IntentRequest.ADDRESSBOOK);
    } else if ("switchtab".equals(type)) {
      // Maps tab names to indexes; note that circle is 3 while lbs is 4. An unknown name leaves
      // -1, and then nothing happens at all.
      int tabIndex = -1;
      if ("home".equals(param)) {
        tabIndex = 0;
      } else if ("games".equals(param)) {
        tabIndex = 1;
      } else if ("im".equals(param)) {
        tabIndex = 2;
      } else if ("lbs".equals(param)) {
        tabIndex = 4;
      } else if ("more".equals(param)) {
        tabIndex = 5;
      } else if ("circle".equals(param)) {
        tabIndex = 3;
      }
      if (tabIndex != -1) {
        EntryActivity.instance.setCurrentTab(tabIndex);
        if (!LangUtils.isEmpty(ctxString)) {
          if (!ctxString.contains("://")) {
            ctxString = "papaya://slidenewpage?" + ctxString;
          }
          Activity currentActivity = EntryActivity.instance.getCurrentActivity();
          if (currentActivity instanceof PapayaWebActivity) {
            ((PapayaWebActivity) currentActivity).getWebViewController().openUrl(ctxString);
          }
        }
      }
    } else if ("showcountry".equals(type)) {
      Activity activity = getActivityContext();
      if (activity != null) activity.startActivityForResult(new Intent(activity, CountryCodeActivity.class).putExtra("action", param), WebConstants.IntentRequest.COUNTRIESCODE);
    } else if ("clearcache".equals(type)) {
      EntryActivity.instance.clearCaches();
    } else if ("papayalogout".equals(type)) {
      // Logout and finishing the entry activity are queued together on its UI thread.
      EntryActivity.instance.runOnUiThread(new Runnable() {
        public void run() {
          EntryActivity.papaya.logout();
          EntryActivity.instance.finish();
        }
      });
    } else if("showchatgroupinvite".equals(type)){
      EntryActivity.instance.setCurrentTab(2);
      // Integer.parseInt throws on a non-numeric param. The exception is caught and logged by
      // shouldOverrideUrlLoading.
      FriendActivity.instance.showInvite(Integer.parseInt(param));
    }else if("openMarket".equals(type)){
      // Opens ctxString with ACTION_VIEW only when it is non-empty and an activity is attached.
      if(ctxString != null && ctxString.length() > 0 && getActivityContext() != null){
        getActivityContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ctxString)));  
      }
      
    } else {
      LogUtils.w("unknown papaya uri %s %s, %s, %s", type, param, ctxString, baseUri);
    }
  }

  public boolean shouldOverrideUrlLoading(PPYWebView view, String url) {
    URL currentURI = (view != null) ? view.getPapayaURL() : null;
    if (currentURI == null) currentURI = PapayaConfig.DEFAULT_WEB_URI;
    try {
      int index = url.indexOf("://");
      String path = url;
      String scheme = null;
      // If "://" ends the string, nothing follows the scheme, so scheme stays null and the URL is
      // treated as a plain one.
      if (index != -1 && (index + 3) < url.length()) {
        path = url.substring(index + 3);
        scheme = url.substring(0, index);
      }
      if ("papaya".equals(scheme)) {
        // papaya://action~param?relativeUrl
        String param = null;
        String ctxString = null;
        index = path.indexOf('?');
        // A trailing '?' or '~' is still removed, but it leaves ctxString or param null.
        if (index != -1 && index != path.length() - 1) {
          ctxString = path.substring(index + 1);
        }
        if (index != -1) path = path.substring(0, index);
        index = path.indexOf('~');

        if (index != -1 && index != path.length() - 1) {
          param = path.substring(index + 1);
        }
        String type = (index != -1) ? path.substring(0, index) : path;
        try {

          handlePapayaUrl(view, type, param, ctxString, currentURI);
        } catch (Exception e) {
          LogUtils.e(e, "failed to handle papaya url %s", ctxString);
        }

        return true;
      } else if (view==null || !view.isLoadFromString()) {
        handlePapayaUrl(view, "slideno", null, url, currentURI);
        return true;
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      return true;
    }

    // Reached only for a non-null view that is loading from a string, so this returns false and
    // leaves the URL unhandled here.
    return view == null || !view.isLoadFromString();
  }

  /**
   * Each load shows the mask and clears the script's session state before the new page runs.
   */
  public void onPageStarted(PPYWebView webView, String url, Bitmap favicon) {
    showLoading();
    webView.getPapayaScript().clearSessionState();
  }

  /**
   * Builds a long-duration toast from the toast_layout resource with a fixed English hint text.
   */
  public void showToast(){
    LayoutInflater inflator = LayoutInflater.from(_context);
    View layout = inflator.inflate(RR.layout("toast_layout"),null);     
    ImageView image = (ImageView) layout.findViewById(RR.id("toastimage"));       
    image.setImageResource(RR.drawable("toast_image"));       
    TextView text = (TextView) layout.findViewById(RR.id("toasttext"));       
    text.setText("Press Menu to find more!");       
    Toast toast = new Toast(_context);       
    toast.setDuration(Toast.LENGTH_LONG);      
    toast.setView(layout);       
    toast.show();  
  }
  public void onPageFinished(PPYWebView webView, String url) {
    // Closed views are ignored. A page that finishes while it is not on top is still
    // post-processed, but it is not made visible.
    if (!webView.isClosed()) {
      if (webView == webView()) {
        webView.setVisibility(View.VISIBLE);
      } else {
        LogUtils.e("not the top webview!!!, %s", url);
      }
      webView.noWarnCallJS("webloading", "webloading()");
      webViewPostProcess(webView, true);
      // After the first finished load, later navigations from this view go through the
      // ordinary-URL branch of shouldOverrideUrlLoading.
      webView.setLoadFromString(false);
      updateActivityTitle(webView);

      // the menu hint toast is shown at most 5 times, the count is persisted in "rmspressmenucnt"
      if (PapayaConfig.CLIENTTYPE == 0){
        // Client type 0 watches pages whose URL contains "static_home"; other client types watch
        // "static_game_" pages.
        if (url.indexOf("static_home") != -1){
          boolean exist = false;
          if (util.exist("rmspressmenucnt") && exist==false){
            exist = true;
            // The record is a serialized Vector holding one Integer count. Example: a stored 4
            // becomes 5, is written back and shows the toast. A stored 5 shows nothing from then
            // on.
            byte [] fb = util.read("rmspressmenucnt");
            if (fb != null){
              try {
                Vector fact = (Vector)util.loads(fb);
                pressmenucnt = ((Integer)fact.elementAt(0)).intValue();
                if (pressmenucnt < 5 && pressmenu == false) {
                  pressmenucnt += 1;
                  pressmenu = true;
                  Vector press = new Vector();
                  press.addElement(new Integer(pressmenucnt));
                  util.write("rmspressmenucnt", util.dumps(press));
                  showToast();
                }

              }catch(Exception e){

              }
              // Once the record has been read, the method returns even if decoding failed, so the
              // in-memory fallback below runs only when the record is missing or unreadable.
              return;
            }    
          }

          // Fallback path: counts with the in-memory pressmenucnt and writes it out, creating the
          // record.
          if (pressmenucnt < 5 && pressmenu == false) {
            pressmenucnt += 1;
            pressmenu = true;
            Vector press = new Vector();
            press.addElement(new Integer(pressmenucnt));
            util.write("rmspressmenucnt",  util.dumps(press));
            showToast();
          }
        }
      }
      else{
        if (url.indexOf("static_game_") != -1){
          boolean exist = false;
          // Same logic as the home-page case above, but for game pages.
          if (util.exist("rmspressmenucnt") && exist==false){
            exist = true;
            byte [] fb = util.read("rmspressmenucnt");
            if (fb != null){
              try{
                Vector fact = (Vector)util.loads(fb);
                pressmenucnt = ((Integer)fact.elementAt(0)).intValue();
                if (pressmenucnt < 5 && !pressmenu){
                  pressmenucnt += 1;
                  pressmenu = true;
                  Vector press = new Vector();
                  press.addElement(new Integer(pressmenucnt));
                  util.write("rmspressmenucnt", util.dumps(press));
                  showToast();
                }
              }catch(Exception e){
              }
              return ;
            }    
          }
          if (pressmenucnt < 5 && !pressmenu){
            pressmenucnt += 1;
            pressmenu = true;
            Vector press = new Vector();
            press.addElement(new Integer(pressmenucnt));
            util.write("rmspressmenucnt",  util.dumps(press));
            showToast();
          }

        }
      }
    }
  }

  /**
   * Remembers the failing URL for the retry button, hides the mask and shows the error dialog when
   * one exists.
   */
  public void onReceivedError(PPYWebView view, int errorCode, String description, String failingUrl) {
    hideLoading();
    _failedUri = failingUrl;
    showLoadError();
  }

  public void setDefaultTitle(String title) {

  }

  /**
   * Runs the script on the top page only; with an empty history it does nothing.
   */
  public void callJS(String js) {
    PPYWebView webView = webView();
    if (webView != null) webView.callJS(js);
  }

  /**
   * The controller is removed from instances first, so freeWebViews cannot pick it during
   * teardown. Databases are then closed, the connection delegate is unregistered, and each history
   * view is detached and cleared. _databases is declared further down, but field initializers run
   * before the constructor body, so it is never null here.
   */
  public void close() {
    synchronized (PPYWebViewController.class) {
      instances.remove(this);
    }
    _uiHelper.clear();
    for (Iterator<PPYDatabase> ite = _databases.values().iterator(); ite.hasNext();) {
      ite.next().close();
    }
    _databases.clear();
    if (EntryActivity.papaya != null) {
      EntryActivity.papaya.removeConnectionDelegate(this);
    }
    for (int i=0; i<_histories.size(); i++) {
      PPYWebHistory h = _histories.get(i);
      ViewUtils.removeFromSuperView(h.getWebView());
      h.setWebView(null);
    }
    _histories.clear();
  }

  public void openInitUrlIfPossible() {
    // Opens the initial URL only when no session id is needed or one exists, no page is open and
    // the page manager is ready. The webView() check makes repeated session or connection events
    // open it only once.
    if ((!_requireSid || EntryActivity.papaya.sessionid != null) && webView() == null && PPYWebPageManager.getInstance().isReady()) {
      openUrl(_initUrl);
    }
  }

  /**
   * One memory database per id, owned by this controller and closed in close().
   */
  private HashMap<String, PPYDatabase> _databases = new HashMap<String, PPYDatabase>();

  /**
   * Repeated calls with the same id return the same database. A new one is an in-memory database
   * with Window scope.
   */
  public PPYDatabase openDatabase(String id) {
    PPYDatabase db = _databases.get(id);
    if (db == null) {
      db = PPYDatabase.openMemoryDatabase();
      db.setDbId(id);
      db.setScope(PPYDatabase.Scope.Window);
      _databases.put(id, db);
    }
    return db;
  }

  /**
   * Session and connection callbacks do not open pages directly; they post openInitUrlIfPossible
   * through ViewUtils.runInHandlerThread.
   */
  public void onSessionIdUpdated(String oldId, String currentId) {
    ViewUtils.runInHandlerThread(new Runnable() {
      public void run() {
        openInitUrlIfPossible();
      }
    });
  }

  public void onConnectionEstablished() {
    ViewUtils.runInHandlerThread(new Runnable() {
      public void run() {
        openInitUrlIfPossible();
      }
    });
  }

  public void onConnectionLost() {

  }

  /**
   * Adds a web view created elsewhere to the content frame and wires it to this controller,
   * including the session id requirement.
   */
  public void configWebView(PPYWebView webView) {
    ViewUtils.addView(_contentView, webView, true);
    webView.setController(this);
    webView.setDelegate(this);
    webView.setRequireSid(_requireSid);
  }

  /**
   * Compares by identity and returns -1 for null or for a view that is not in the history.
   */
  public int historyIndex(PPYWebView webView) {
    int ret = -1;
    if (webView != null) {
      for (int i=0; i<_histories.size(); i++) {
        PPYWebHistory history = _histories.get(i);
        if (webView == history.getWebView()) {
          ret = i;
          break;
        }
      }
    }
    return ret;
  }

  /**
   * Mode 1 drops the oldest entries until one remains or the given view's entry is reached. For
   * example, [A,B,C,D] with C becomes [C,D]. Mode 2 keeps the first entry and removes everything
   * between it and the given view. For example, [A,B,C,D] with D removes index 1 twice and becomes
   * [A,D]. A view at index 0 or 1 removes nothing.
   */
  public void clearHistory(int mode, PPYWebView webView) {
    if (mode == 1) {
      while (_histories.size() > 1) {
        PPYWebHistory h = _histories.getFirst();
        if (webView != null && webView == h.getWebView()) {
          break;
        }
        h.setWebView(null);
        _histories.removeFirst();
      }
    } else if (mode == 2) {
      int index = historyIndex(webView);
      if (index > 1) {
        for (int i=1; i<index; i++) {
          PPYWebHistory h = _histories.get(1);
          h.setWebView(null);
          _histories.remove(1);
        }
      }
    } else {
      LogUtils.e("Unknown mode for clear history %d", mode);
    }
    updateActivityTitle(webView);
  }

  /**
   * Never touches the last entry, because that is the visible page. Only entries whose view exists
   * and reports itself recyclable are freed. A negative expectedCount is replaced by the history
   * size, which means free as many as possible. Example: expectedCount 1 with [A,B,C] and A
   * recyclable frees A and stops.
   */
  public int forceFreeWebViews(int expectedCount) {
    int count = 0;
    if (expectedCount < 0) expectedCount = _histories.size();
    for (int i=0; i<_histories.size()-1; i++) {
      PPYWebHistory h = _histories.get(i);
      if (h.getWebView() != null && h.getWebView().isRecyclable()) {
        h.freeWebView();
        count++;
      }
      if (count >= expectedCount) break;
    }
    return count;
  }
  public void animateTo(GeoPoint p) {
    if(mapView != null){
      mapView.getController().animateTo(p);
      mapView.getController().setZoom(17);   
    }
  }
  /**
   * Despite the name, this reports only whether the network location provider is enabled.
   */
  public boolean canStartGPS() {
    return ((android.location.LocationManager) EntryActivity.instance.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.NETWORK_PROVIDER);
  }  
  PPYLocationOverlay overlay;
  /**
   * The arguments are a position and size applied as absolute layout params inside the top web
   * view, so a page must be open. The first call builds the map and overlay and centers on the
   * first location fix. Later calls reset the overlays to only the location overlay, which drops
   * earlier markers, and detach the map before adding it again.
   */
  public void showMap(int x,int y,int w,int h)  {
    PPYLocationListener.getInstance().register(this);
    if (mapView == null) {
      mapView = new MapView(getActivityContext(), "YOUR_MAPS_API_KEY");
      mapView.setEnabled(true);
      mapView.setClickable(true);
      mapView.setBuiltInZoomControls(true);

      overlay = new PPYLocationOverlay(getActivityContext(),mapView);
      List<Overlay> listOfOverlays = mapView.getOverlays();
      listOfOverlays.add(overlay);      
      overlay.runOnFirstFix(new Runnable() { public void run() {
        ViewUtils.runInHandlerThread(new Runnable() {
          public void run() {
            mapView.getController().animateTo(overlay.getMyLocation());
          }
        });
      } });
    } else {
      List<Overlay> listOfOverlays = mapView.getOverlays();
      listOfOverlays.clear();
      listOfOverlays.add(overlay);
      ViewUtils.removeFromSuperView(mapView);
    }
    mapView.invalidate();
    resumeMylocation();
    mapView.setLayoutParams(ViewUtils.rawAbsoluteLayoutParams(webView().getActivity(), w, h, x, y));
    webView().addView(mapView);
    Location point = PPYLocationListener.instance.getPosition();
    if(point!=null){
      // Converts degrees to the microdegree integers that GeoPoint takes. For example, a latitude
      // of 37.5 becomes 37500000.
      GeoPoint p2 = new GeoPoint((int) (point.getLatitude() * 1E6),  (int) (point.getLongitude() * 1E6));    
      mapView.getController().animateTo(p2);     
    }
    mapView.getController().setZoom(17);
  }

  /**
   * Appends a marker after the existing overlays. After showMap the location overlay is at index
   * 0, so the first marker added is at index 1 for removeOverlay.
   */
  public MapOverlay addOverlay(GeoPoint p,String userurl,int pnum){
    MapOverlay mapOverlay = new MapOverlay(p,userurl,pnum);
    List<Overlay> listOfOverlays = mapView.getOverlays();
    listOfOverlays.add(mapOverlay);        
    mapView.invalidate();
    return mapOverlay;
  }

  /**
   * An out-of-range index returns false and leaves the map unchanged.
   */
  public boolean removeOverlay(int num){
    boolean isOK;
    List<Overlay> list = mapView.getOverlays();
    if( num>=0 && num< list.size()){
      isOK = true;
      list.remove(num);
      mapView.invalidate();
    }else{
      isOK = false;
    }
    return isOK; 
  }

  /**
   * A map marker for one place. It draws the icon downloaded from userurl when available,
   * otherwise a "count+" badge or a location dot. A cached bitmap is used at once; otherwise a
   * request is queued and the icon fills in later.
   */
  class MapOverlay extends Overlay implements PapayaUrlConnection.Delegate{
    GeoPoint p;
    String userurl ;
    int pnum;
    Bitmap kingIcon = null;
    public MapOverlay(GeoPoint p,String userurl,int pnum){
      this.p = p;
      this.userurl = userurl;
      this.pnum = pnum;
      URL uri = WebUtils.createURL(userurl);
      Bitmap bm = PapayaUrlConnection.getCachedBitmap(uri);
      if (bm == null) {
        request = new PPYUrlRequest(uri, true);
        request.setRequireSid(false);
        request.setDelegate(this);
        EntryActivity.instance.getWebCache().appendRequest(request);
      } else {
        kingIcon = bm;
      }
    }

    @Override
    public boolean draw(Canvas canvas, final MapView mapView, boolean shadow,long when) {
      super.draw(canvas, mapView, shadow);
      Paint paint = new Paint();
      paint.setColor(Color.BLACK);
      paint.setTextSize(22);
      Point screenPts = new Point();
      mapView.getProjection().toPixels(p, screenPts);
      final int spx = ViewUtils.rp(screenPts.x);
      final int spy = ViewUtils.rp(screenPts.y);
      Bitmap under = BitmapFactory.decodeResource(getActivityContext()
          .getResources(), RR.drawable("lbs_header"));
      if (kingIcon != null) {
        canvas.drawBitmap(under, null, new Rect(spx - ViewUtils.rp(23), spy
            - ViewUtils.rp(56), spx + ViewUtils.rp(23), spy), null);
        canvas.drawBitmap(kingIcon, null, new Rect(spx - ViewUtils.rp(23) + ViewUtils.rp(4), spy - ViewUtils.rp(56) + ViewUtils.rp(5), spx + ViewUtils.rp(23) - ViewUtils.rp(5), spy - ViewUtils.rp(10) - ViewUtils.rp(5)), null);
      } else if (pnum > 1) {
        canvas.drawBitmap(under, null, new Rect(spx - ViewUtils.rp(23), spy
            - ViewUtils.rp(56), spx + ViewUtils.rp(23), spy), null);
        canvas.drawText(pnum + "+", spx - ViewUtils.rp(23)
            + ViewUtils.rp(10), spy - ViewUtils.rp(33), paint);
      } else {
        Bitmap bmp = BitmapFactory.decodeResource(getActivityContext()
            .getResources(), RR.drawable("mylocation"));
        canvas.drawBitmap(bmp, spx - ViewUtils.rp(bmp.getWidth()) / 2, spy - ViewUtils.rp(bmp.getHeight()) / 2, null);
      }
      return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {

      if (event.getAction() == MotionEvent.ACTION_UP) {
        GeoPoint p = mapView.getProjection().fromPixels((int) event.getX(),(int) event.getY());
      }
      return false;
    }

    /**
     * Non-null while a download is pending. connectionFinished matches results against it and then
     * clears it.
     */
    private PPYUrlRequest request;

    @Override
    public void connectionFailed(PapayaUrlConnection connection, int statusCode) {

    }

    @Override
    public void connectionFinished(PapayaUrlConnection connection) {
      if(connection.getRequest() == request){
        try {
          request = null;
          ViewUtils.runInHandlerThread(new Runnable() {
            public void run() {
              kingIcon = connection.getBitmap();
              mapView.invalidate();
            }
          });
        } catch (Exception e) {
          LogUtils.w("Failed to execute bitmap callback: %s", e);
        }
      }

    }

  }

}
