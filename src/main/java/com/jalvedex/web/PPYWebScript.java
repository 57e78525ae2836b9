/*
 * Serves as the scripting bridge for a PPYWebView: page script calls these methods by name to
 * create and drive native widgets, read device, user and history data, run key-value and SQL
 * storage, start ajax requests, open payment and upload screens, and forward calls to the game
 * engine. Most widget methods hand a Runnable to ViewUtils.post or runInHandlerThread, and getters
 * block through callInUIThread, which falls back to a default on a null result or an exception.
 * Widgets live in per-id maps or in a PPYWebUIHelper chosen by addView, findView and removeView
 * from the view id prefix. clearSessionState tears all of that down, and close runs it and drops
 * the web view, so no method that touches _webView may run afterwards.
 */
package com.jalvedex.web;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.jalvedex.analytics.PPYReferralReceiver;
import com.jalvedex.base.CustomDialog;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.PPYConnectionDelegate;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.base.PapayaThread;
import com.jalvedex.base.RR;
import com.jalvedex.chat.vCard;
import com.jalvedex.db.PPYDatabase;
import com.jalvedex.db.PPYWebDatabaseManager;
import com.jalvedex.game.CanvasActivity;
import com.jalvedex.location.PPYLocationListener;
import com.jalvedex.login.PapayaLoginWebActivity;
import com.jalvedex.offer.PPYOffers;
import com.jalvedex.utils.CountryCodeActivity;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.utils.util;
import com.jalvedex.view.JsonConfigurable;
import com.jalvedex.view.PPYAdWrapperView;
import com.jalvedex.view.PPYAvatarBar;
import com.jalvedex.view.PPYHorizontalBar;
import com.jalvedex.view.PPYMaskLoadingView;
import com.jalvedex.view.PPYWebAlertDialog;
import com.jalvedex.view.PPYWebMenuView;
import com.jalvedex.view.PPYWebSelectorDialog;
import com.jalvedex.view.PapayaWebDatePickerDialogWrapper;
import com.jalvedex.view.PapayaWebDialog;
import com.jalvedex.view.PapayaWebListDialogWrapper;
import com.jalvedex.view.PapayaWebMultipleInputView;
import com.jalvedex.view.PapayaWebPicturesDialog;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalActivity;
import com.paypal.android.MEP.PayPalPayment;
import com.telnerix.android.engine.activities.ZgPaymentRequest;
import com.telnerix.android.engine.provider.ZongPhoneManager;
import com.telnerix.android.engine.task.PricePointTask;
import com.telnerix.android.engine.web.ZongWebView;
import com.telnerix.android.engine.xml.pojo.lookup.ZgPricePoint;
import com.telnerix.android.engine.xml.pojo.lookup.ZgPricePointItem;

import java.net.URL;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the delegate of every horizontal bar it creates, so bar taps come back through
 * barButtonClicked, and as a connection delegate so loading views can be hidden when the
 * connection drops.
 */
public class PPYWebScript implements PPYHorizontalBar.Delegate, PPYConnectionDelegate {
	/**
	 * The page this script serves; close sets it to null.
	 */
	private PPYWebView _webView;
	private PPYAjaxHelper _ajaxHelper;
	/**
	 * Script-local registry for views whose ids lack the "___" prefix; the prefixed ones go to the
	 * controller's or the app's helper.
	 */
	private PPYWebUIHelper _uiHelper;
	/**
	 * Ids of prefixed views registered outside this script, kept so clearSessionState can ask the
	 * app-wide helper to drop the non-persistent ones.
	 */
	private HashSet<String> _otherViewIdSet = new HashSet<String>();
	/**
	 * Only page-scope in-memory databases, keyed by id; they are closed and forgotten on
	 * clearSessionState.
	 */
	private HashMap<String, PPYDatabase> _databases = new HashMap<String, PPYDatabase>();
	/**
	 * Bars made by horibarCreate_json_x_y_w_h_, keyed by the script's id; the helper-registered
	 * bars from horibarCreate_x_y_w_h_ are not in here.
	 */
	private HashMap<String, PPYHorizontalBar> _horiBars = new HashMap<String, PPYHorizontalBar>();
	private HashMap<String, PPYWebMenuView> _menus = new HashMap<String, PPYWebMenuView>();
	private HashMap<String, PPYAvatarBar> _avatarBars = new HashMap<String, PPYAvatarBar>();
	private HashMap<String, ProgressBar> _indicators = new HashMap<String, ProgressBar>();
	/**
	 * Made on first use and then reused, so a second show only updates the title and message.
	 */
	private ProgressDialog _progressDialog = null;
	/**
	 * Country name and dialing code sent with a score submission; showSubmitScoreDialog resets
	 * both each time it opens.
	 */
	private String _country="United States of America";
	private String _ccode="1";
	/**
	 * Raw JSON request passed to the page; requestQuery returns "{}" while it is null or empty.
	 */
	private String _requestJson;
	/**
	 * Chip exchange state: _totalPapaya is the clamped upper bound and _currentPapaya the chosen
	 * amount, always between 0 and _totalPapaya.
	 */
	private int _currentPapaya, _totalPapaya;
	/**
	 * Inflated chip exchange panel, created once by showExchangeChipsx_y_papaya_ and removed in
	 * clearSessionState.
	 */
	private AbsoluteLayout _seekBar;
	/**
	 * Score submission overlay; inflated once and reused, and setSubmitScoreCountryInfo does
	 * nothing until it exists.
	 */
	private LinearLayout submitView;

	public PPYWebScript(PPYWebView webView) {
		_requestJson = null;
		_webView = webView;
		_ajaxHelper = new PPYAjaxHelper(this);
		_uiHelper = new PPYWebUIHelper();
		// EntryActivity.papaya can be null this early, in which case connection-lost events never
		// reach this script.
		if (EntryActivity.papaya != null)
			EntryActivity.papaya.addConnectionDelegate(this);
	}

	@Override public void onSessionIdUpdated(String oldSid, String newValue) {}

	@Override public void onConnectionEstablished() {}

	/**
	 * Only the local helper's loading views are hidden; those of the controller or app helpers are
	 * left alone.
	 */
	@Override
	public void onConnectionLost() {
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				_uiHelper.hideLoadingViews();
			}
		});
	}

	public PPYWebView getWebView() {
		return _webView;
	}

	public void setWebView(PPYWebView webView) {
		_webView = webView;
	}

	public String getRequestJson() {
		return _requestJson;
	}

	public void setRequestJson(String requestJson) {
		this._requestJson = requestJson;
	}
	/**
	 * Returns null when there is no web view or controller; otherwise it casts the controller's
	 * activity, so that activity must be a PapayaWebActivity.
	 */
	public PapayaWebActivity getWebActivity(){
		return (_webView==null || _webView.getController()==null)?null:(PapayaWebActivity)_webView.getController().getActivityContext();		
	}
	/**
	 * Undoes everything the script created for the current page: pending ajax, controller and app
	 * views registered through prefixed ids, local helper views, page databases, bars, menus,
	 * avatar bars, indicators, the chip panel and the controller's ad. Its helpers are cleared and
	 * emptied, so a new page starts with no ids in use.
	 */
	public void clearSessionState() {
		_ajaxHelper.clear();
		// Guarded because the controller may already be gone; a failure here is only logged so the
		// rest of the teardown still runs.
		try {
			if (_webView != null && _webView.getController() != null)
				_webView.getController().getUiHelper().removeNonPersistFromSuperview();
		} catch (Exception e) {
			LogUtils.w(e, "failed to remove view from super");
		}
		// Only ids this script routed to the app-wide helper are passed, so views of other scripts
		// stay in place.
		EntryActivity.instance.getUIHelper().removeNonPersistentFromSuperviewInSet(_otherViewIdSet);
		_otherViewIdSet.clear();
		_uiHelper.clear();
		// Page-scope databases live in memory only, so closing them drops their data.
		for (PPYDatabase db : _databases.values()) {
			db.close();
		}
		_databases.clear();

		for (PPYHorizontalBar bar : _horiBars.values()) {
			ViewUtils.removeFromSuperView(bar);
		}
		_horiBars.clear();

		for (PPYWebMenuView menu : _menus.values()) {
			ViewUtils.removeFromSuperView(menu);
		}
		_menus.clear();

		// Avatar bars hold extra resources, released after detaching.
		for (PPYAvatarBar avatarBar : _avatarBars.values()) {
			ViewUtils.removeFromSuperView(avatarBar);
			avatarBar.clearResources();
		}
		_avatarBars.clear();

		for (ProgressBar bar : _indicators.values()) {
			ViewUtils.removeFromSuperView(bar);
		}
		_indicators.clear();
		// Nulled so the next exchange call inflates a fresh panel.
		if(_seekBar!=null){
			ViewUtils.removeFromSuperView(_seekBar);
			_seekBar = null;
		}
		if(_webView != null && _webView.getController()!=null && _webView.getController()._adView!=null)
			_webView.getController()._adView.removeFromSuperView();
	}

	public void log_(String text) {
	}

	public void d_(String text) {
		LogUtils.i("js log %s", text);
	}

	/**
	 * Turns a page-relative or absolute URI into a local cache or bundle URI when one exists.
	 * Already-local URIs are returned as they are; anything else is resolved against the page URL
	 * first, and a missing entry or any exception (for example a null web view) yields the
	 * original string.
	 */
	public String cachePath_(String uri) {
		try {
			if (uri.startsWith(WebConstants.CONTENT_WEB_BUNDLE_PREFIX) || uri.startsWith(WebConstants.CONTENT_WEB_CACHE_PREFIX)) {
				return uri;
			} else {
				// make absolute uri
				String absoluteUri = WebUtils.createURL(uri, _webView.getPapayaURL()).toString();
				PapayaWebCache webCache = EntryActivity.instance.getWebCache();
				String cacheUri = webCache.cacheOrBundleContentUri(absoluteUri, uri);
				return cacheUri != null ? cacheUri : uri;
			}
		} catch (Exception e) {
			LogUtils.w("Failed to find cache path for %s", uri);
		}
		return uri;
	}

	/**
	 * Same lookup as cachePath_, under the second script name.
	 */
	public String cacheUri_(String uri) {
		return cachePath_(uri);
	}

	/**
	 * Posted rather than called directly, so the delegate hears about the load on the posting
	 * thread, and only if one is set when the Runnable runs.
	 */
	public void webloaded(){
		ViewUtils.post(new Runnable() {
			public void run(){
				PPYWebView.Delegate delegate=_webView.getDelegate();
				if(delegate!=null) delegate.onWebLoaded(_webView);
			}
		});
	}
	public void clearBrowserHistory(){
		
	}
	/**
	 * Parses the JSON into the current history entry's title context and then asks the controller
	 * to redraw the activity title; with no web view or history it only logs.
	 */
	public void setTitleJson_(final String json) {
		ViewUtils.post(new Runnable() {
			public void run() {
				if (_webView == null || _webView.getHistory() == null) {
					LogUtils.e("_webView %s, history%s", _webView, _webView != null ? _webView.getHistory() : null);
					return;
				}
				_webView.getHistory().setTitleCtx(WebUtils.parseJsonObject(json));
				_webView.getController().updateActivityTitle(_webView);
			}
		});
	}

	public void updateTitle_(String url){
		
		
		
	}
	public int orientation() {
		return _webView.getOrientation();
	}

	/**
	 * Creates the bar on the first call for an id and only moves it on later calls; both paths
	 * then rebuild its buttons from the JSON. The bar is not attached here: horibarShow_ does
	 * that.
	 */
	public void horibarCreate_json_x_y_w_h_(final String id, final String json, final int x, final int y, final int w, final int h) {
		ViewUtils.post(new Runnable() {

			@Override
			public void run() {
				PPYHorizontalBar bar = _horiBars.get(id);
				if (bar == null) {
					bar = new PPYHorizontalBar(_webView.getActivity(), 
							ViewUtils.rawAbsoluteLayoutParams(_webView.getActivity(), w, h, x, y));
					bar.setDelegate(PPYWebScript.this);
					bar.setViewId(id);
					_horiBars.put(id, bar);
				} else {
					bar.setLayoutParams(ViewUtils.rawAbsoluteLayoutParams(_webView.getActivity(), w, h, x, y));
				}
				bar.refreshWithCtx(WebUtils.parseJsonObject(json));
			}

		});
	}

	public void horibarShow_(final String id) {
		ViewUtils.post(new Runnable() {

			@Override
			public void run() {
				PPYHorizontalBar bar = _horiBars.get(id);
				// The parent check keeps a second show from adding an already attached view, which
				// Android rejects.
				if(bar!=null && bar.getParent()==null){
					_webView.addView(bar);
				}
			}
		});
	}

	public void horibarHide_(final String id) {
		ViewUtils.post(new Runnable() {

			@Override
			public void run() {
				PPYHorizontalBar bar = _horiBars.get(id);
				if (bar != null) {
					ViewUtils.removeFromSuperView(bar);
				}
			}
		});
	}

	/**
	 * Unlike horibarHide_, also drops the id, so a later create builds a new bar.
	 */
	public void horibarDispose_(final String id) {
		ViewUtils.post(new Runnable() {

			@Override
			public void run() {
				PPYHorizontalBar bar = _horiBars.get(id);
				if (bar != null) {
					ViewUtils.removeFromSuperView(bar);
					_horiBars.remove(id);
				}
			}

		});

	}

	public void horibarSet_x_y_w_h_(final String id, final int x, final int y, final int w, final int h) {
		ViewUtils.post(new Runnable() {

			@Override
			public void run() {
				PPYHorizontalBar bar = _horiBars.get(id);
				if (bar != null) {
					bar.setLayoutParams(ViewUtils.rawAbsoluteLayoutParams(_webView.getActivity(), w, h, x, y));
				} else {
					LogUtils.w("unknown bar");
				}
			}
		});
	}

	public void horibarReload_json_(final String id, final String json) {
		ViewUtils.post(new Runnable() {

			@Override
			public void run() {
				PPYHorizontalBar bar = _horiBars.get(id);
				if (bar != null) {
					bar.refreshWithCtx(WebUtils.parseJsonObject(json));
				}
			}

		});
	}

	/**
	 * Opens ExternalWebActivity with the URL in the "url" extra; the result comes back under the
	 * EXTERNAL_URL request code. Assumes getWebActivity is not null when the Runnable runs.
	 */
	public void open_url_in_external_activity(final String url) {
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				Intent intent = new Intent(getWebActivity(), ExternalWebActivity.class);
				intent.putExtra("url", url);
				getWebActivity().startActivityForResult(intent, WebConstants.IntentRequest.EXTERNAL_URL);
			}
		});
	}

	/**
	 * Same create-or-move-then-refresh pattern as the horibar version; the menu is given the web
	 * view so its items can reach the page.
	 */
	public void menuCreate_json_x_y_w_h_(final String id, final String json, final int x, final int y, final int w, final int h) {
		ViewUtils.post(new Runnable() {

			@Override
			public void run() {
				PPYWebMenuView menu = _menus.get(id);
				if (menu == null) {
					menu = new PPYWebMenuView(_webView.getActivity(), id, ViewUtils.rawAbsoluteLayoutParams(_webView.getActivity(), w, h, x, y));
					menu.setWebView(_webView);
					_menus.put(id, menu);
				} else {
					menu.setLayoutParams(ViewUtils.rawAbsoluteLayoutParams(_webView.getActivity(), w, h, x, y));
				}
				menu.refreshWithCtx(WebUtils.parseJsonObject(json));
			}

		});
	}

	public void menuShow_(final String id) {
		ViewUtils.post(new Runnable() {

			@Override
			public void run() {
				PPYWebMenuView menu = _menus.get(id);
				if (menu != null && menu.getParent() == null) {
					_webView.addView(menu);
				}
			}
		});
	}

	public void menuHide_(final String id) {
		ViewUtils.post(new Runnable() {

			@Override
			public void run() {
				// The id may be unknown, so a null menu is passed to removeFromSuperView as is.
				PPYWebMenuView menu = _menus.get(id);
				ViewUtils.removeFromSuperView(menu);
			}

		});
	}

	public void menuReload_json_(final String id, final String json) {
		ViewUtils.post(new Runnable() {

			@Override
			public void run() {
				PPYWebMenuView menu = _menus.get(id);
				if (menu != null) {
					menu.refreshWithCtx(WebUtils.parseJsonObject(json));
				}
			}

		});
	}

	public void menuClearSelection_(final String id) {

	}

	public void menuPack_(final String id) {
		runInUIThread(new Runnable() {

			@Override
			public void run() {
				PPYWebMenuView menu = _menus.get(id);
				if (menu != null) {
					menu.pack();
				}
			}
		});
	}

	/**
	 * Reports the menu frame as a JSON array [x, y, width, height] from its absolute layout
	 * params, for example "[10,20,300,44]". An unknown id logs and yields four zeros, the same as
	 * the fallback when the UI call fails.
	 */
	public String menuFrame_(final String id) {
		return callInUIThread(new Callable<String>() {

			@Override
			public String call() throws Exception {
				PPYWebMenuView menu = _menus.get(id);
				JSONArray jsonArray = new JSONArray();
				if (menu != null) {
					AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) menu.getLayoutParams();
					jsonArray.put(params.x);
					jsonArray.put(params.y);
					jsonArray.put(params.width);
					jsonArray.put(params.height);
				} else {
					LogUtils.w("can't find menu %s", id);
					jsonArray.put(0);
					jsonArray.put(0);
					jsonArray.put(0);
					jsonArray.put(0);
				}
				return jsonArray.toString();
			}
		}, "[0, 0, 0, 0]");
	}

	public void menuSet_x_y_w_h_(final String id, final int x, final int y, final int w, final int h) {
		ViewUtils.runInHandlerThread(new Runnable() {

			@Override
			public void run() {
				PPYWebMenuView menu = _menus.get(id);
				if (menu != null) {
					menu.setLayoutParams(ViewUtils.rawAbsoluteLayoutParams(_webView.getActivity(), w, h, x, y));
				}
			}

		});
	}

	/**
	 * The avatar bar needs the page URL on every refresh, presumably to resolve item URLs relative
	 * to it.
	 */
	public void avatarBarCreate_json_x_y_w_h_(final String id, final String json, final int x, final int y, final int w, final int h) {
		ViewUtils.post(new Runnable() {

			@Override
			public void run() {
				PPYAvatarBar avatarBar = _avatarBars.get(id);
				if (avatarBar == null) {
					avatarBar = new PPYAvatarBar(_webView.getActivity());
					avatarBar.setLayoutParams(ViewUtils.rawAbsoluteLayoutParams(_webView.getActivity(), w, h, x, y));
					avatarBar.setWebView(_webView);
					_avatarBars.put(id, avatarBar);
				} else {
					avatarBar.setLayoutParams(ViewUtils.rawAbsoluteLayoutParams(_webView.getActivity(), w, h, x, y));
				}
				avatarBar.refreshWithCtx(WebUtils.parseJsonObject(json), _webView.getPapayaURL());
			}

		});
	}

	public void avatarBarShow_(final String id) {
		ViewUtils.post(new Runnable() {

			@Override
			public void run() {
				PPYAvatarBar avatarBar = _avatarBars.get(id);
				// ViewUtils.addView gets whatever the map holds, which is null for an unknown id.
				ViewUtils.addView(_webView, avatarBar);
			}

		});
	}

	public void avatarBarHide_(final String id) {
		ViewUtils.post(new Runnable() {

			@Override
			public void run() {
				PPYAvatarBar avatarBar = _avatarBars.get(id);
				ViewUtils.removeFromSuperView(avatarBar);
			}
		});
	}

	/**
	 * Removing from the map first means a repeated dispose finds nothing and does nothing.
	 */
	public void avatarBarDispose_(final String id) {
		ViewUtils.post(new Runnable() {

			@Override
			public void run() {
				PPYAvatarBar avatarBar = _avatarBars.remove(id);
				if (avatarBar != null) {
					ViewUtils.removeFromSuperView(avatarBar);
					avatarBar.clearResources();
				}
			}
		});
	}

	public void avatarBarSet_x_y_w_h_(final String id, final int x, final int y, final int w, final int h) {
		ViewUtils.post(new Runnable() {

			@Override
			public void run() {
				PPYAvatarBar avatarBar = _avatarBars.get(id);
				if (avatarBar != null) {
					avatarBar.setLayoutParams(ViewUtils.rawAbsoluteLayoutParams(_webView.getActivity(), w, h, x, y));
				}
			}
		});
	}

	public void avatarBarReload_json_(final String id, final String json) {
		ViewUtils.post(new Runnable() {

			@Override
			public void run() {
				PPYAvatarBar avatarBar = _avatarBars.get(id);
				if (avatarBar != null) {
					avatarBar.refreshWithCtx(WebUtils.parseJsonObject(json), _webView.getPapayaURL());
				}
			}
		});
	}

	/**
	 * 1 only when the bar exists and is attached to a parent; an unknown id or a failed UI call
	 * gives 0.
	 */
	public int avatarBarVisible_(final String id) {
		return callInUIThread(new Callable<Integer>() {

			@Override
			public Integer call() throws Exception {
				PPYAvatarBar avatarBar = _avatarBars.get(id);
				return avatarBar != null ? (avatarBar.getParent() != null ? 1 : 0) : 0;
			}
		}, 0);
	}

	/**
	 * -1 stands for both an unknown id and a failed call.
	 */
	public int avatarBarSelectedIndex_(final String id) {
		return callInUIThread(new Callable<Integer>() {

			@Override
			public Integer call() throws Exception {
				PPYAvatarBar avatarBar = _avatarBars.get(id);
				return avatarBar != null ? avatarBar.getSelectedIndex() : -1;
			}
		}, -1);
	}

	/**
	 * Any positive flag selects, zero or negative deselects; the same positive-means-true rule
	 * holds for animated in the next method.
	 */
	public void avatarBarSet_index_selected_(final String id, final int index, final int selected) {
		ViewUtils.runInHandlerThread(new Runnable() {

			@Override
			public void run() {
				PPYAvatarBar avatarBar = _avatarBars.get(id);
				if (avatarBar != null) {
					avatarBar.selectButton(index, selected > 0);
				}
			}
		});
	}

	public void avatarBarSet_scroll_animated_(final String id, final int itemIndex, final int animated) {
		ViewUtils.runInHandlerThread(new Runnable() {

			@Override
			public void run() {
				PPYAvatarBar avatarBar = _avatarBars.get(id);
				if (avatarBar != null) {
					avatarBar.scrollToItem(itemIndex, animated > 0);
				}
			}
		});
	}

	/**
	 * Creates a spinner once per id and places it on every call, but does not attach it;
	 * indicatorShow_ does that.
	 */
	public void indicatorCreate_x_y_w_h_(final String id, final int x, final int y, final int w, final int h) {
		ViewUtils.post(new Runnable() {

			@Override
			public void run() {
				ProgressBar indicator = _indicators.get(id);
				if (indicator == null) {
					indicator = new ProgressBar(_webView.getActivity());
					_indicators.put(id, indicator);
				}
				indicator.setLayoutParams(ViewUtils.rawAbsoluteLayoutParams(_webView.getActivity(), w, h, x, y));
			}

		});
	}

	public void indicatorShow_(final String id) {
		ViewUtils.post(new Runnable() {

			@Override
			public void run() {
				ViewUtils.addView(_webView, _indicators.get(id));
			}

		});
	}

	public void indicatorHide_(final String id) {
		ViewUtils.post(new Runnable() {

			@Override
			public void run() {
				ProgressBar indicator = _indicators.get(id);
				ViewUtils.removeFromSuperView(indicator);
			}

		});
	}

	public int indicatorVisible_(final String id) {
		return callInUIThread(new Callable<Integer>() {

			@Override
			public Integer call() throws Exception {
				ProgressBar indicator = _indicators.get(id);
				return indicator != null ? (indicator.getParent() != null ? 1 : 0) : 0;
			}
		},0);
	}

	/**
	 * Formats the frame as "[x, y, w, h]" text; an unknown id or failure gives "[0, 0, 0, 0]".
	 */
	public String indicatorFrame_(final String id) {
		return callInUIThread(new Callable<String>() {
			@Override
			public String call() {
				ProgressBar view = _indicators.get(id);
				if (view != null) {
					AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
					return LangUtils.format("[%d, %d, %d, %d]", params.x, params.y, params.width, params.height);
				} else {
					return "[0, 0, 0, 0]";
				}
			}
		}, "[0, 0, 0, 0]");
	}

	public void indicatorSet_style_(final String id, final int style) {

	}

	public void indicatorSet_animating_(String id, int isAnimating) {
	}

	public void indicatorSet_x_y_w_h_(final String id, final int x, final int y, final int w, final int h) {
		ViewUtils.post(new Runnable() {

			@Override
			public void run() {
				ProgressBar indicator = _indicators.get(id);
				if (indicator != null) {
					indicator.setLayoutParams(ViewUtils.rawAbsoluteLayoutParams(_webView.getActivity(), w, h, x, y));
				}
			}
		});
	}

	/**
	 * Each call builds a new alert; unlike the AlertView created by viewCreate_type_, it is not
	 * registered under an id.
	 */
	public void alertShow_(final String json) {
		ViewUtils.post(new Runnable() {

			@Override
			public void run() {
				PPYWebAlertDialog dlg = new PPYWebAlertDialog(_webView.getActivity());
				dlg.setWebView(_webView);
				dlg.refreshWithCtx(WebUtils.parseJsonObject(json));
				dlg.show();
			}
		});
	}

	public void selectorShow_(final String json) {
		ViewUtils.post(new Runnable() {
			public void run() {
				PapayaWebListDialogWrapper list = new PapayaWebListDialogWrapper(new CustomDialog.Builder( _webView.getActivity()).create(), _webView, WebUtils.parseJsonObject(json));
				list.getDialog().show();
			}
		});
	}

	public void datePickerShow_(final String json) {
		ViewUtils.post(new Runnable() {
			public void run() {
				PapayaWebDatePickerDialogWrapper dp=new PapayaWebDatePickerDialogWrapper(_webView, WebUtils.parseJsonObject(json));
				dp.getDialog().show();
			}
		});
	}

	/**
	 * Receives the raw JSON string, not a parsed object, unlike the other dialogs here.
	 */
	public void picturesShow_(final String json) {
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				PapayaWebPicturesDialog dialog = new PapayaWebPicturesDialog(_webView.getActivity(), _webView, json);
				dialog.show();
			}
		});
	}

	public void multipleLineInputShow_(final String json) {
		ViewUtils.post(new Runnable() {
			@Override
			public void run() {
				PapayaWebMultipleInputView dlg = new PapayaWebMultipleInputView(_webView.getActivity());
				dlg.setWebView(_webView);
				dlg.configureWithJson(WebUtils.parseJsonObject(json));
				dlg.show();
			}
		});
	}

	/**
	 * Built non-cancelable, so it stays until progressDlgHide dismisses it.
	 */
	public void progressDlgShow_msg_(final String title, final String msg) {

		ViewUtils.post(new Runnable() {

			@Override
			public void run() {
				if (_progressDialog == null) {
					_progressDialog = new ProgressDialog(_webView.getActivity());
					_progressDialog.setCancelable(false);
				}
				_progressDialog.setTitle(title);
				_progressDialog.setMessage(msg);
				if (!_progressDialog.isShowing()) {
					_progressDialog.show();
				}
			}
		});

	}

	/**
	 * Stores the chosen country so the confirm button sends it; the code and name are kept only
	 * while the submit overlay exists.
	 */
	public void setSubmitScoreCountryInfo(final String country, final String ccode){
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				if(submitView==null)
					return;
				_country=country;
				_ccode=ccode;
				TextView bt = (TextView)submitView.findViewById(RR.id("select_country"));
				if("China".equals(country)){
					bt.setText("China");
				}else{
					bt.setText(country);
				}

			}
		});
	}
	/**
	 * Inflates the overlay once with a translucent black background; setClickable stops taps from
	 * falling through to the page under it. Every call resets the country to the default pair and
	 * rewrites the score label, then rebinds the three buttons.
	 */
	public void showSubmitScoreDialog(final int score){
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				LayoutInflater inflater = (LayoutInflater)_webView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if(submitView==null){
					submitView = (LinearLayout)inflater.inflate(RR.layout("submitscore"), _webView,false);
					submitView.setBackgroundColor(Color.argb(150, 0, 0, 0));
					submitView.setClickable(true);
					_webView.addView(submitView);
				}
				// The default shown and sent is "China" with code "86", whatever
				// setSubmitScoreCountryInfo held before.
				TextView bt = (TextView)submitView.findViewById(RR.id("select_country"));
				_ccode="86";
				_country="China";
				
				bt.setText("China");
				TextView tv = (TextView)submitView.findViewById(RR.id("score_label"));
				tv.setText(_webView.getContext().getString(RR.string("score"))+score);

				// The country list opens with SUBMITSCORE_COUNTRYCODE as request code; its result
				// is handled by the activity.
				submitView.findViewById(RR.id("select_country")).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Activity activity = _webView.getController().getActivityContext();
						if(activity != null) {
							activity.startActivityForResult(new Intent(activity, CountryCodeActivity.class), WebConstants.IntentRequest.SUBMITSCORE_COUNTRYCODE);
						}
					}
				});
				submitView.findViewById(RR.id("submit_confirm")).setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						EditText et = (EditText)submitView.findViewById(RR.id("nickname"));
						// Nothing is sent for an empty nickname, and the overlay stays open.
						if(et.getText().length()>0){
							// Sends message 10004 with device model, device id, nickname, dialing
							// code, country, protocol version, language and client type, in that
							// order, then takes the nickname as the display name.
							EntryActivity.papaya.send(10004, model(), DUID(),
									et.getText().toString(), _ccode, _country, version(),
									"en", PapayaConfig.CLIENTTYPE);
							LogUtils.w("DUID:%s,name:%s,code:%s,country:%s,dispname:%s",DUID(), et.getText().toString(), _ccode, _country,et.getText().toString());
							EntryActivity.papaya.dispname = et.getText().toString();
							ViewUtils.removeFromSuperView(submitView);
						}
					}
				});
				submitView.findViewById(RR.id("submit_cancel")).setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						ViewUtils.removeFromSuperView(submitView);
					}
				});
			}
		});
	}
	public void progressDlgHide() {
		ViewUtils.post(new Runnable() {

			@Override
			public void run() {
				if (_progressDialog != null) {
					_progressDialog.dismiss();
				}
			}
		});
	}

	public void ajaxFinished_(String id) {
	}

	/**
	 * Opens a popup web dialog on the URL and links its controller to this page's controller,
	 * which webDlgParentCall_ later uses to reach back here.
	 */
	public void webDlgShow_(final String str) {
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				PapayaWebDialog dialog = new PapayaWebDialog(EntryActivity.instance);
				dialog.show();
				dialog.getController().openUrl(str);
				dialog.getController().setParentController(_webView.getController());
			}
		});
	}

	/**
	 * Only has an effect when this page itself runs inside a web dialog; the script is then
	 * evaluated in the page that opened it.
	 */
	public void webDlgParentCall_(final String js) {
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				if (_webView.getController() instanceof PPYWebDialogViewController) {
					((PPYWebDialogViewController) _webView.getController()).getParentController().callJS(js);
				}
			}
		});
	}

	public void webDlgHide() {
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				if (_webView.getController() instanceof PPYWebDialogViewController) {
					((PPYWebDialogViewController) _webView.getController()).getDialog().dismiss();
				}
			}
		});
	}

	/**
	 * Closes the login screen if it is open, stores the credentials on the session object and
	 * starts a login. Only isMd5 == 0 means the password is plain text and gets hashed; any other
	 * value is taken as already hashed and only UTF-8 encoded.
	 */
	public void login_pwd_md5_(final String user,final String pass,final int isMd5)
	{
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				if(PapayaLoginWebActivity.instance() != null) {
					PapayaLoginWebActivity.instance().finish();
				} else {
					LogUtils.e("Login activity is null in login_pwd_md5");
				}
				EntryActivity.papaya.firstSignin = true;
				EntryActivity.papaya.phone = user;
				if (isMd5 == 0) {
					EntryActivity.papaya.pass = util.getmd5(util.utf8_encode(pass));
				} else {
					EntryActivity.papaya.pass = util.utf8_encode(pass);
				}
				EntryActivity.papaya.trylogin();
			}
		});

	}

	public void login_pwd_(final String user,final String pass) {
		login_pwd_md5_(user, pass, 0);
	}
	/**
	 * Stores the credentials without logging in. Here only a positive flag means already hashed,
	 * so zero or a negative value is hashed.
	 */
	public void saveUser_pwd_md5_(final String user, final String pass, final int ismd5) {
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				EntryActivity.papaya.phone = user;
				if (ismd5 > 0) {
					EntryActivity.papaya.pass = util.utf8_encode(pass);
				} else {
					EntryActivity.papaya.pass = util.getmd5(util.utf8_encode(pass));
				}
				EntryActivity.papaya.saveLogin();
			}
		});

	}
	/**
	 * Both mask methods do nothing when the page has no controller.
	 */
	public void maskShow_(final String msg){
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				PPYWebViewController controller = _webView.getController();
				if (controller != null) {
					controller.showLoading(msg);
				}
			}
		});
	}

	public void maskHide(){
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				PPYWebViewController controller = _webView.getController();
				if (controller != null) {
					controller.hideLoading();
				}
			}
		});

	}
	/**
	 * No extra arguments, so showAd uses the float-bottom mode and its default frame.
	 */
	public void showFloatAd(String type){
		showAd(type);
	}
	/**
	 * Passes 0 as the mode ahead of x, y and w; height keeps its default of 50.
	 */
	public void showAd(String type,int x,int y,int w){
		showAd(type,0,x,y,w);
	}
	public void showMap(int x,int y,int w,int h){
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				_webView.getController().showMap(x,y,w,h);
			}
		});

	}
	
	/**
	 * The optional Integers are read in order mode, x, y, w, h; missing ones default to
	 * float-bottom, 0, 0, the web view width and 50. For example showAd("admob", 0, 10, 20, 300)
	 * places a 300 by 50 ad at (10, 20) in mode 0.
	 */
	public void showAd(final String type,final Integer ...args){
		if(_webView!=null ){
			
			int tmod=PPYAdWrapperView.PPY_Ad_Show_Mode_Float_Bottom;
			int x=0;
			int y=0;
			int w=_webView.getWidth();
			int h=50;	
			
			if(args.length>0) tmod=args[0];
			if(args.length>1) x=args[1];
			if(args.length>2) y=args[2];
			if(args.length>3) w=args[3];
			if(args.length>4) h=args[4];
			final AbsoluteLayout.LayoutParams para =new AbsoluteLayout.LayoutParams(w, h, x, y);
			final int mod=tmod;
			ViewUtils.runInHandlerThread(new Runnable() {
				public void run() {
					// Any type other than the three names checked below selects the Admob wrapper.
					int itype=PPYAdWrapperView.PPY_Ad_Admob;
					if(type.equals("tapjoy"))
						itype=PPYAdWrapperView.PPY_Ad_Tapjoy;
					else if(type.equals("adsense"))
						itype=PPYAdWrapperView.PPY_Ad_Adsense;
					else if(type.equals("flurry"))
						itype=PPYAdWrapperView.PPY_Ad_Flurry;
					
					// An ad of the same type is reused: detached and given the new mode and frame
					// before being re-added below. A different type replaces the old wrapper.
					if(_webView.getController()._adView!=null && _webView.getController()._adView.adType==itype ){
						_webView.getController()._adView.removeFromSuperView();
						_webView.getController()._adView.showMode=mod;
						_webView.getController()._adView.setParams(para);
					}else{
						if(_webView.getController()._adView!=null){
							_webView.getController()._adView.removeFromSuperView();
							_webView.getController()._adView=null;
						}
						// A float-bottom ad is built without the layout params, so the frame
						// computed above only applies in the other modes.
						if(mod==PPYAdWrapperView.PPY_Ad_Show_Mode_Float_Bottom)
							_webView.getController()._adView=new PPYAdWrapperView(itype);
						else 
							_webView.getController()._adView=new PPYAdWrapperView(itype,para);
					}
					_webView.getController()._adView.addToView(_webView);
				}
			});

		}
	}

	/**
	 * GeoPoint takes microdegrees, so degrees are scaled by a million and truncated; latitude 37.5
	 * becomes 37500000.
	 */
	public void addOverlay(final double la,final double lon,final String userurl,final int pnum){
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				_webView.getController().addOverlay(new GeoPoint((int)(la*1E6),(int)(lon*1E6)),userurl, pnum);
			}
		});
	}
	public void animateTo(final double la,final double lon){
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				_webView.getController().animateTo(new GeoPoint((int)(la*1E6),(int)(lon*1E6)));
			}
		});		
	}
	/**
	 * Returns a JSON array of three strings: latitude, longitude and address. They stay empty
	 * strings when there is no position fix, for example ["","",""].
	 */
	public String getCurrentPos(){
		JSONArray arr = new JSONArray();
		arr.put("");
		arr.put("");
		arr.put("");
		Location p = PPYLocationListener.getInstance().getPosition();
		if(p!=null){
			try {
				arr.put(0,""+p.getLatitude());
				arr.put(1,""+p.getLongitude());
				String addr = PPYLocationListener.getInstance().getAddress(p);
				arr.put(2, addr);
			} catch (JSONException e) {
				e.printStackTrace();
				LogUtils.w("failed to get current pos:%s", e.toString());
			}
		}
		return arr.toString();
	}
	/**
	 * 1 when the controller reports GPS can start, otherwise 0.
	 */
	public int canStartGPS() {
		return _webView.getController().canStartGPS()?1:0;
	}
	public void startLocationManager() {
		PPYLocationListener.getInstance().register(getWebView().getController());		
	}
	/**
	 * Checks the static instance first, so stopping before any start does not create a listener.
	 */
	public void stopLocationManager() {
		if(PPYLocationListener.instance != null)
			PPYLocationListener.instance.unregister(getWebView().getController());
	}
	
	/**
	 * Only the "papaya" offer source is handled; any other name is ignored.
	 */
	public void showAdOffer_(final String ad){
		if("papaya".equals(ad)){
			ViewUtils.runInHandlerThread(new Runnable() {
				public void run() {
					PPYOffers.show(_webView.getActivity(),String.valueOf(EntryActivity.papaya.userid));
				}
			});
		}
	}
	/**
	 * The coordinates are not used: the ad takes the default float-bottom frame.
	 */
	public void showAdmobx_y_w_(final int x,final int y , final int w){
		showAd("admob");
	}
	
	/**
	 * Shows a 275 by 165 panel for choosing how many papayas to exchange. The total is clamped to
	 * 0 through 9999 and the choice restarts at 0 on every call. The panel is inflated once and
	 * reused, so the listeners are rebound each time.
	 */
	public void showExchangeChipsx_y_papaya_(final int x, final int y, final int papaya){
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				int w=275;
				int h=165;
				if (papaya < 0)
					_totalPapaya = 0;
				else if (papaya >= 10000)
					_totalPapaya = 9999;
				else
					_totalPapaya = papaya;
				_currentPapaya = 0;
				if(_seekBar == null) {
					LayoutInflater inflater = (LayoutInflater)_webView.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					_seekBar = (AbsoluteLayout)inflater.inflate(RR.layout("chip_seeker"),_webView, false);
					_webView.addView(_seekBar);
				}
				_seekBar.setLayoutParams(ViewUtils.rawAbsoluteLayoutParams(_webView.getActivity(), w, h, x, y));
				final SeekBar sb=(SeekBar)_seekBar.findViewById(RR.id("chip_seekbar"));
				final ImageView view = (ImageView)_seekBar.findViewById(RR.id("chip_percent"));
				sb.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							// Dragging maps percent to an amount by integer division: with a total
							// of 250, progress 40 gives 250 * 40 / 100 = 100. Changes made in code
							// (fromUser false) leave the amount alone and only refresh the labels.
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
								if(fromUser) {
									_currentPapaya = _totalPapaya * progress / 100;
								}
								updateProgress();

							}
							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
							}
							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
							}
						});
				_seekBar.findViewById(RR.id("chip_add")).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// The bound check also means a total of 0 never reaches the division
							// below. With a total of 250, stepping from 100 to 101 sets progress
							// to 10100 / 250 = 40.
							if (_currentPapaya < _totalPapaya) {
								_currentPapaya++;
								sb.setProgress(_currentPapaya*100/_totalPapaya);
								updateProgress();
							}
						}
					});
				_seekBar.findViewById(RR.id("chip_decrease")).setOnClickListener(new View.OnClickListener() {

						@Override
							public void onClick(View v) {
							// _currentPapaya is positive here, and it never exceeds the total, so
							// the total is also positive and the division is well defined.
							if (_currentPapaya > 0) {
								_currentPapaya--;
								sb.setProgress(_currentPapaya*100/_totalPapaya);
								updateProgress();
							}
						}
					});
				_seekBar.findViewById(RR.id("chip_confirm")).setOnClickListener(new View.OnClickListener() {

						@Override
							public void onClick(View v) {
							// The page gets the chosen amount as a JS call, for example
							// exchangePapaya(100); the panel stays on screen.
							_webView.callJS("exchangePapaya("+_currentPapaya+")");
						}
					});
				_seekBar.findViewById(RR.id("chip_cancel")).setOnClickListener(new View.OnClickListener() {

						@Override
							public void onClick(View v) {
							_webView.callJS("cancelExchange()");
						}
					});
				updateProgress();
			}
		});
	}

	public String DUID(){
		return EntryActivity.deviceId;
	}
	public String androidID() {
		return LangUtils.getDeviceID(EntryActivity.instance);
	}
	public int model() {
		return PapayaThread.model;
	}
	public int version(){
		return PapayaThread.version;
	}
	public int supportPaypal(){
		return 1;
	}
	public String language() {
		return "en";
	}
	
	/**
	 * Asks the game cache for the locally stored version; -1 when the call fails.
	 */
	public int gameVersion_lang_(final int game_id, final String language_code){
		
		return ViewUtils.callInHandlerThread(new Callable<Integer>() {
			public Integer call() {
				return EntryActivity.instance.getGameCache().getVersion().getLocalVersion(game_id, language_code);
			}
		}, -1);
		
	}	
	/**
	 * 1 when the download was started, -1 when it was refused or the call failed.
	 */
	public int gameDownload_lang_name_(final int game_id, final String language_code ,final String version){	
		Boolean retn = ViewUtils.callInHandlerThread(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				
				return EntryActivity.instance.getGameCache().getVersion().startDownload(game_id, language_code,version);
			}
		}, false);
		if (retn)
			return 1;
		else
			return -1;
	}
	public void gameDownloadShow(){
		
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				
				// Expects the web view's grandparent to be a RelativeLayout; the download strip is
				// added there full-width and 30 pixels high.
				RelativeLayout l = (RelativeLayout)_webView.getParent().getParent();
				
				EntryActivity.instance.getGameCache().getVersion().showDownloadView(l,new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,30));
			}
		});
		
	}
	public int gameDownloadExists(){
		
		return ViewUtils.callInHandlerThread(new Callable<Integer>() {
		
			public Integer call() throws Exception {
			
				return EntryActivity.instance.getGameCache().getVersion().hasDownloadView() ? 1 : 0;
			}
		},0);	
	}	
	/**
	 * Creates the payment library object once and keeps it in a static field on PapayaWebActivity,
	 * so later buttons reuse it with shipping disabled. The button is kept on the controller and
	 * placed at (x, y) at its natural size; tapping it opens a list dialog built from the JSON.
	 */
	public void showPaypalButton(final int x, final int y, final int style, final String json)
		{
		ViewUtils.runInHandlerThread(new Runnable() 
			{	
			public void run() 
				{	
				if(PapayaWebActivity.ppObj == null)
					{	
					PapayaWebActivity.ppObj = PayPal.initWithAppID(getWebActivity().getBaseContext(),"YOUR_PAYPAL_APP_ID",1);	
					PapayaWebActivity.ppObj.setShippingEnabled(false);
					}
				_webView.getController().payPalButton = PapayaWebActivity.ppObj.getPaymentButton(
						style, getWebActivity(), 1);			
				AbsoluteLayout.LayoutParams para =new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, x,y);	
				_webView.addView(_webView.getController().payPalButton,para);
				_webView.getController().payPalButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						PapayaWebListDialogWrapper list = new PapayaWebListDialogWrapper(new CustomDialog.Builder( _webView.getActivity()).create(), _webView, WebUtils.parseJsonObject(json));
						list.getDialog().show();
				}});
			}
		});
	}
	public int supportZong(){
		return 1;
	}
	/**
	 * Tags the pending request with the user id, a dash and the current time in milliseconds so
	 * each transaction reference differs, then starts the payment screen with request code 9.
	 * startZong must have filled controller.paymentRequest first.
	 */
	private void runZongPaymentActivity(){
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				ZgPaymentRequest paymentRequest = _webView.getController().paymentRequest;
				paymentRequest.setTransactionRef(EntryActivity.papaya.userid + "-" +   System.currentTimeMillis());
				Intent paymentIntent = new Intent(getWebActivity(), ZongWebView.class);
				paymentIntent.putExtra("request", _webView.getController().paymentRequest);
				getWebActivity().startActivityForResult(paymentIntent, 9);
			}
		});
	}
	/**
	 * Runs off the UI thread on its own thread because fetching price points is a network call. It
	 * builds a payment request, keeps price points that both fit the phone's carrier and match one
	 * of four fixed prices, then starts the payment screen. Any exception hides the loading mask
	 * and no payment screen opens.
	 */
	public void startZong(final String msg){
		Thread ppLoader = new Thread(new Runnable() {
			public void run() {
				PPYWebViewController controller = _webView.getController();
				if (controller != null) {
					try {
						controller.showLoading(msg);
						ZongPhoneManager.PhoneState state = ZongPhoneManager.getInstance().getPhoneState(EntryActivity.instance);
						String carrierId = state.getSimOp();
						controller.paymentRequest = new ZgPaymentRequest();
						controller.paymentRequest.setAppName("Papaya");
						controller.paymentRequest.setLang("en");
						// In simulation mode a fixed test number replaces the SIM's number.
						if(!controller.paymentRequest.getSimulationMode())
							controller.paymentRequest.setPhoneNumber(state.getMsisdn());
						else
							controller.paymentRequest.setPhoneNumber("+15555550001");
						PricePointTask task = new PricePointTask();
						ZgPricePoint points = task.getPricePoints(getWebActivity(), "https://pay01.telnerix.com/zongpay/actions/default", "YOUR_ZONG_CUSTOMER_KEY", "US", "USD");
						String search = "?purchaseKey=";
						ArrayList<Float> allowedPrice = new ArrayList<Float>(4);
						allowedPrice.add(new Float(1.0));
						allowedPrice.add(new Float(1.99));
						allowedPrice.add(new Float(4.99));
						allowedPrice.add(new Float(9.99));
						// Walks the items from last to first. An item tied to specific carriers is
						// skipped unless one of its provider ids equals the SIM operator id.
						for(int i = points.getItems().size()-1; i >= 0; i--) {
							ZgPricePointItem item = (ZgPricePointItem) points.getItems().get(i);
							if(item.isSupportedAllProviders()){
								// no handle
							}
							else{
								boolean found=false;
								for(String id:item.getProviders().keySet()){
									if(id.equals(carrierId)){
										found=true;
										break;
									}
								}
								if (!found) {
									continue;
								}
							}
							// The price must equal one of the four allowed values exactly, as
							// boxed Float equality is used.
							if(allowedPrice.contains(item.getExactPrice())){
								String url = item.getEntrypointUrl();
								// The entry URL is split at "?purchaseKey=": the decoded remainder
								// becomes the purchase key and the part before it the request URL.
								// Without that marker the substring calls throw and the catch
								// below runs.
								final int searchStartIndex = url.indexOf(search);
								final int purchaseKeyStartIndex = url.indexOf(search) + search.length();
								final String purchaseKey = URLDecoder.decode(url.substring(purchaseKeyStartIndex));
								url = url.substring(0,searchStartIndex);
								float price = item.getExactPrice();
								DecimalFormat df = new DecimalFormat("########.00 ");  
								// Adds one cent and formats to two decimals, so 4.99 becomes 5.00
								// and 9.99 becomes 10.00.
								float exactPrice = Float.parseFloat(df.format((price*100+1)/100));
								// Below 10 dollars each dollar buys 1000 papayas, from 10 up 1300:
								// 5.00 gives 5000 and 10.00 gives 13000, labelled "$4.99 for 5000
								// papayas".
								Integer amount = (int)((exactPrice < 10.0f? 1000:1300) * exactPrice);
								String productDetails = amount + " papayas";
								String buyString = "$" + price + " for " + amount + " papayas";
								_webView.getController().paymentRequest.setUrl(url);
								_webView.getController().paymentRequest.addPricePoint(purchaseKey,price,amount,productDetails,buyString);
							}	
						}
						controller.hideLoading();
						runZongPaymentActivity();
					}
					catch(Exception e) {
						LogUtils.w("failed to get price list from Zong. ex:%s", e.toString());
						controller.hideLoading();
					}
				}
			}
		});
		ppLoader.start();
	}
	/**
	 * Starts the checkout activity with a single payment of the given amount and currency; the
	 * result returns to the web activity under request code 8.
	 */
	public void showPayment(final float amount ,final String currency)
	{
		 ViewUtils.runInHandlerThread(new Runnable() {	
			public void run(){
				PayPalPayment newPayment = new PayPalPayment();
				newPayment.setAmount(amount);
				newPayment.setCurrency(currency);
				newPayment.setRecipient("merchant@shop.example");
				newPayment.setItemDescription("buy papayas");
				newPayment.setMerchantName("Example Merchant");		
				Intent checkoutIntent = new Intent(getWebActivity(), PayPalActivity.class);
				checkoutIntent.putExtra("com.paypal.android.PAYPAL_PAYMENT", newPayment);
				getWebActivity().startActivityForResult(checkoutIntent, 8);
			}
		});
	}
	/**
	 * Both upload methods do nothing when there is no web activity; results come back under the
	 * UPLOAD_CAMERA or UPLOAD_PICS request codes.
	 */
	public void uploadCamera(){
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				PapayaWebActivity activity = getWebActivity();
				if (activity != null) {
					ViewUtils.startCameraActivity(activity, WebConstants.IntentRequest.UPLOAD_CAMERA);
				}
			}
		});
	}
	
	public void uploadLocal(){
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				PapayaWebActivity activity = getWebActivity();
				if (activity != null) {
					activity.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI ), WebConstants.IntentRequest.UPLOAD_PICS);
				}
			}
		});		
	}
	
	/**
	 * 1 when a database can be opened for that id and scope, else 0; the db_ methods below share
	 * this lookup and do nothing, or return null or 0, when it fails.
	 */
	public int db_scope_(String dbId, int scope) {
		PPYDatabase db = openDatabase(dbId, scope);
		return db != null ? 1 : 0;
	}

	public void db_scope_key_value_(String dbId, int scope, String key, String value) {
		PPYDatabase db = openDatabase(dbId, scope);
		if (db != null) {
			db.kvSave(key, value);
		}
	}

	public void db_scope_key_value_life_(String dbId, int scope, String key, String value, int life) {
		PPYDatabase db = openDatabase(dbId, scope);
		if (db != null) {
			db.kvSave(key, value, life);
		}
	}

	/**
	 * Reads the value through newKV; null when the database cannot be opened.
	 */
	public String db_scope_key_(String dbId, int scope, String key) {
		String ret = null;
		PPYDatabase db = openDatabase(dbId, scope);
		if (db != null) {
			ret = db.newKV(key);
		}
		return ret;
	}

	/**
	 * The arguments arrive as a JSON array string bound to the query's placeholders; 1 means the
	 * update succeeded.
	 */
	public int db_scope_update_arguments_(String dbId, int scope, String query, String arg) {
		int ret = 0;
		PPYDatabase db = openDatabase(dbId, scope);
		if (db != null) {
			if (db.update(query, WebUtils.parseJsonAsArray(arg)))
				ret = 1;
			else
				ret = 0;
		}
		return ret;
	}

	/**
	 * Returns every row as a JSON array of column values, for example two rows give
	 * [[1,"a"],[2,"b"]]. No rows give "[]", and a database that cannot be opened gives null.
	 */
	public String db_scope_query_arguments_(String dbId, int scope, String query, String arg) {
		String ret = null;
		PPYDatabase db = openDatabase(dbId, scope);
		if (db != null) {
			Object results[][] = db.newQueryResult(query, WebUtils.parseJsonAsArray(arg));
			JSONArray rows = new JSONArray();
			for (int i = 0; i < results.length; i++) {
				Object row[] = results[i];
				JSONArray jsonRow = new JSONArray();
				rows.put(jsonRow);
				for (int j = 0; j < row.length; j++) {
					Object o = row[j];
					jsonRow.put(o);
				}
			}
			ret = rows.toString();
		}
		return ret;
	}

	/**
	 * No database, scope or key is passed, so the response is not stored; callback > 0 asks for a
	 * callback.
	 */
	public void ajaxStart_url_callback_(String ajaxId, String url, int callback) {
		_ajaxHelper.startRequest(ajaxId, url, callback > 0, null, 0, null, 0);
	}

	/**
	 * Also names a key-value target, so the helper can store the response under kvKey with kvLife
	 * in that database.
	 */
	public void ajaxStart_url_callback_db_scope_key_life_(String ajaxId, String url, int callback, String db, int scope, String kvKey,
			int kvLife) {
		_ajaxHelper.startRequest(ajaxId, url, callback > 0, db, scope, kvKey, kvLife);
	}

	public void ajaxCancel_(String ajaxId) {
		_ajaxHelper.cancelRequest(ajaxId);
	}

	public void ajaxClear() {
		_ajaxHelper.clear();
	}

	/**
	 * Fetches the finished response through newRemoveContent; with convert > 0 its references are
	 * rewritten to local cache URIs against the page URL. A missing response stays null.
	 */
	public String ajaxGet_convert_(String ajaxId, int convert) {
		String content = _ajaxHelper.newRemoveContent(ajaxId);
		if (content != null && convert > 0) {
			content = EntryActivity.instance.getWebCache().createLocalRefHtml(content, _webView.getPapayaURL(), true, _webView.isRequireSid());
		}
		return content;
	}

	public String convertHtml_(String html)
	{
		return html != null ? EntryActivity.instance.getWebCache().
				createLocalRefHtml(html, _webView.getPapayaURL(), true, _webView.isRequireSid()) : html;
	}
	public String requestQuery(){
		return LangUtils.isEmpty(_requestJson) ? "{}" : _requestJson;
	}
	/**
	 * Creates a view only when none exists for the id and type. Only selector and alert dialogs
	 * are built here; menus, avatar bars, activity views and horibars have their own create
	 * methods, and the listed other types are accepted without creating anything.
	 */
	public void viewCreate_type_(final String viewId, final int type) {
		runInUIThread(new Runnable() {

			@Override
			public void run() {
				Object view = findView(type, viewId);
				if (view == null) {
					switch (type) {
					case PPYWebUIHelper.Type.Menu:
						LogUtils.w("menu view should not be here");
						break;
					case PPYWebUIHelper.Type.AvatarBar:
						LogUtils.w("avatar bar should not be here");
						break;
					case PPYWebUIHelper.Type.Activity:
						LogUtils.w("activity should not be here");
						break;
					case PPYWebUIHelper.Type.Horibar:
						LogUtils.w("Horibar should not be here");
						break;
					case PPYWebUIHelper.Type.Selector_Dialog:{
						PPYWebSelectorDialog dlg = new PPYWebSelectorDialog(_webView.getActivity());
						dlg.setViewId(viewId);
						dlg.setTitleBgRes(RR.drawable("dialog_title_bg"));
						dlg.setIcon(RR.drawable("alert_icon_check"));
						// The selector is registered before it gets the web view; the alert below
						// does it in the opposite order.
						addView(type, viewId, dlg);
						dlg.setWebView(_webView);							
						break;
					}
					case PPYWebUIHelper.Type.AlertView:{
						PPYWebAlertDialog dlg = new PPYWebAlertDialog(_webView.getActivity());
						dlg.setViewId(viewId);
						dlg.setWebView(_webView);
						addView(type, viewId, dlg);
						break;
					}
					case PPYWebUIHelper.Type.Indicator:
					case PPYWebUIHelper.Type.ExchangeChips:
					case PPYWebUIHelper.Type.Facebook_Login_Button:
					case PPYWebUIHelper.Type.WebView:
					case PPYWebUIHelper.Type.InputView:
					case PPYWebUIHelper.Type.Multi_InputView:{
						break;
					}
					default:
						LogUtils.w("Unknown type of view to create, %s, %d", viewId, type);
						break;
					}
				}
			}
		});
	}

	/**
	 * setViewFrame receives whatever findView returns, including null for an unknown id.
	 */
	public void viewSet_type_x_y_w_h_(final String viewId, final int type, final int x, final int y, final int w, final int h) {
		runInUIThread(new Runnable() {

			@Override
			public void run() {
				Object o = findView(type, viewId);
				ViewUtils.setViewFrame(o, x, y, w, h);
			}
		});
	}

	/**
	 * Returns "[x, y, w, h]" for a View with absolute layout params. A non-View, a missing view or
	 * a failure returns null, which callInUIThread turns into "[0, 0, 0, 0]".
	 */
	public String viewFrame_type_(final String viewId, final int type) {
		return callInUIThread(new Callable<String>() {

			@Override
			public String call() {
				Object o = null;
				try {
					o = findView(type, viewId);
					if (o instanceof View) {
						View v = (View) o;
						AbsoluteLayout.LayoutParams layout = (AbsoluteLayout.LayoutParams) v.getLayoutParams();
						PPYWebScript.this.language();
						return String.format("[%d, %d, %d, %d]", layout.x, layout.y, layout.width, layout.height);
					}
				} catch (Exception e) {
					LogUtils.e(e, "Failed to get frame of %s", o);
				}
				return null;
			}
		}, "[0, 0, 0, 0]");
	}

	/**
	 * Only views that accept a JSON context are configured; anything else is silently skipped.
	 */
	public void viewConfig_type_json_(final String viewId, final int type, final String json) {
		runInUIThread(new Runnable() {

			@Override
			public void run() {
				Object o = findView(type, viewId);
				if (o instanceof JsonConfigurable) {
					((JsonConfigurable) o).refreshWithCtx(WebUtils.parseJsonObject(json));
				}
			}
		});
	}

	/**
	 * The parent code goes through findParent, so 0 means the web view itself and 1 to 6 its
	 * parent.
	 */
	public void viewShow_type_parent_animated_(final String viewId, final int type, final int parent, final int animated) {
		runInUIThread(new Runnable() {

			@Override
			public void run() {
				ViewUtils.showInView(findView(type, viewId), findParent(parent), animated > 0);
			}
		});
	}

	public void viewHide_type_animated_(final String viewId, final int type, final int animated) {
		runInUIThread(new Runnable() {

			@Override
			public void run() {
				ViewUtils.hide(findView(type, viewId), animated > 0);
			}
		});
	}

	/**
	 * For a View, 1 means attached to a parent; for a Dialog, 1 means showing. Any other object, a
	 * missing view or a failed call gives 0.
	 */
	public int viewVisible_type_(final String viewId, final int type) {
		return callInUIThread(new Callable<Integer>() {

			@Override
			public Integer call() throws Exception {
				int ret = 0;
				Object view = findView(type, viewId);
				if(view instanceof View) {
					if( ((View)view).getParent() != null) {
						ret = 1;
					} else {
						ret = 0;
					}
				} else if(view instanceof Dialog) {
					if(((Dialog)view).isShowing()) {
						ret = 1;
					} else {
						ret = 0;
					}
				}
				return ret;
			}
		}, 0);
	}

	public void viewDestroy_type_(final String viewId, final int type) {
		runInUIThread(new Runnable() {

			@Override
			public void run() {
				removeView(type, viewId);
			}
		});
	}

	/**
	 * Reads a named property and returns it JSON-encoded; "undefined" when the UI call fails or
	 * returns null.
	 */
	public String view_type_property_(final String viewId, final int type, final String property) {
		return callInUIThread(new Callable<String>() {

			@Override
			public String call() throws Exception {
				Object view = findView(type, viewId);
				Object value = null;
				if (view != null) {
					value = PPYWebBeanHelper.getProperty(view, property);
				}
				return WebUtils.object2JSONString(value);
			}
		}, "undefined");
	}

	public void viewSet_type_property_value_(final String viewId, final int type, final String property, final String value) {
		runInUIThread(new Runnable() {

			@Override
			public void run() {
				Object view = findView(type, viewId);
				PPYWebBeanHelper.setProperty(view, property, value);
			}
		});
	}

	/**
	 * Packs alpha into the top byte of the colour: alpha 255 and colour 0xFF0000 give 0xFFFF0000,
	 * opaque red. The colour is expected to have no bits above its low 24.
	 */
	public void viewSetColor_type_property_color_alpha_(final String viewId, final int type, final String property,
			final int color, final int alpha) {
		runInUIThread(new Runnable() {

			@Override
			public void run() {
				Object view = findView(type, viewId);
				if (view != null) {
					PPYWebBeanHelper.setProperty(view, property, (alpha << 24) + color);
				}
			}
		});
	}
	public void viewSetFont_type_property_fontName_size_(String viewId, int type, String property, String fontName, int size){
		LogUtils.warnIncomplete();
	}

	public void viewResetDelegate_type_(String viewId, int type) {
		LogUtils.warnIncomplete();
	}

	/**
	 * Creates the mask loading view once per id; later calls with the same id keep the first style
	 * and position.
	 */
	public void activityViewCreate_style_position_(final String viewId, final int style, final int position) {
		runInUIThread(new Runnable() {

			@Override
			public void run() {
				if (findView(PPYWebUIHelper.Type.Activity, viewId) == null) {
					PPYMaskLoadingView activityView = new PPYMaskLoadingView(_webView.getActivity(), style, position);
					addView(PPYWebUIHelper.Type.Activity, viewId, activityView);
				}
			}
		});
	}

	public void exchangeChipsViewCreate_papayas_(String viewId, int papayas) {
		LogUtils.warnIncomplete();
	}

	public void exchangeChipsViewSet_papayas_(String viewId, int papayas) {
		LogUtils.warnIncomplete();
	}

	/**
	 * Unlike horibarCreate_json_x_y_w_h_, registers the bar through addView, so viewShow,
	 * viewConfig and horibarSet_active_ can find it by id and type.
	 */
	public void horibarCreate_x_y_w_h_(final String viewId, final int x, final int y, final int w, final int h) {
		runInUIThread(new Runnable() {

			@Override
			public void run() {
				if (findView(PPYWebUIHelper.Type.Horibar, viewId) == null) {
					PPYHorizontalBar bar = new PPYHorizontalBar(_webView.getActivity(), 
							ViewUtils.rawAbsoluteLayoutParams(_webView.getActivity(), w, h, x, y));
					bar.setDelegate(PPYWebScript.this);
					bar.setViewId(viewId);
					addView(PPYWebUIHelper.Type.Horibar, viewId, bar);
				}
			}
		});
	}

	public void horibarSet_active_(final String viewId, final int index) {
		runInUIThread(new Runnable() {

			@Override
			public void run() {
				PPYHorizontalBar bar = (PPYHorizontalBar) findView(PPYWebUIHelper.Type.Horibar, viewId);
				if (bar != null) {
					bar.setActiveButton(index);
				}
			}
		});
	}

	public void avatarBarCreate_x_y_w_h_(String viewId, int x, int y, int w, int h) {
		LogUtils.warnIncomplete();
	}

	public void menuCreate_x_y_w_h_(String viewId, int x, int y, int w, int h) {
		LogUtils.warnIncomplete();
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

	public void setUserNickname_(String nickname) {
		EntryActivity.papaya.dispname = nickname;
	}

	public String sessionId() {
		return EntryActivity.papaya.sessionid;
	}

	/**
	 * An empty string clears the page URL; a string newURI cannot parse leaves the old URL in
	 * place.
	 */
	public void setUrl_(String urlString) {
		if (LangUtils.isEmpty(urlString)) {
			_webView.setPapayaURL(null);
		} else {
			URL uri = _webView.newURI(urlString);
			if (uri != null) {
				_webView.setPapayaURL(uri);
			}
		}
	}

	/**
	 * Lists every history entry's URI as a JSON array of strings, with "" for entries without one;
	 * "[]" on failure.
	 */
	public String histories() {
		return callInUIThread(new Callable<String>() {

			@Override
			public String call() throws Exception {
				JSONArray uris = new JSONArray();
				for (PPYWebHistory h : _webView.getController().getHistories()) {
					if (h.getUri() != null) {
						uris.put(h.getUri().toString());
					} else {
						uris.put("");
					}
				}
				return uris.toString();
			}
		}, "[]");
	}

	public int historyCount() {
		return callInUIThread(new Callable<Integer>() {

			@Override
			public Integer call() throws Exception {
				return _webView.getController().getHistories().size();
			}
		}, 0);
	}

	/**
	 * -1 when the controller call fails.
	 */
	public int historyIndex() {
		return callInUIThread(new Callable<Integer>() {

			@Override
			public Integer call() throws Exception {
				return _webView.getController().historyIndex(_webView);
			}
		}, -1);
	}

	public void historyClear_(final int mode) {
		runInUIThread(new Runnable() {

			@Override
			public void run() {
				_webView.getController().clearHistory(mode, _webView);
			}
		});
	}

	public void switchRecyclable_(int flag) {
		_webView.setRecyclable(flag > 0);
	}

	public void switchReusable_(int flag) {
		_webView.setReusable(flag > 0);

	}

	/**
	 * 1 when the user id is in the session's contact list, else 0.
	 */
	public int isFriend_(final int userId) {
		return callInUIThread(new Callable<Integer>() {

			@Override
			public Integer call() throws Exception {
				return EntryActivity.papaya.existuserid(userId) != null ? 1 : 0;
			}
		}, 0);
	}

	/**
	 * Returns a flat array alternating id and name, such as [7,"Ann",9,"Bo"]. Contacts without a
	 * name are skipped, and with onlyOnline > 0 so are those whose state is 0. The list is copied
	 * first so the loop does not walk the live collection.
	 */
	public String listFriends_(final int onlyOnline) {
		return callInUIThread(new Callable<String>() {

			@Override
			public String call() throws Exception {
				JSONArray array = new JSONArray();
				ArrayList<vCard> friends=new ArrayList<vCard>(EntryActivity.papaya.all);
				for (int i = 0; i <friends.size(); ++i) {
					vCard friend = friends.get(i);
					if (friend.getname() != null) {
						if (onlyOnline > 0) {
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

	/**
	 * 1 only when this web view is the one its controller currently shows; a null web view gives
	 * 0.
	 */
	public int isVisible() {
		return _webView != null && _webView == _webView.getController().webView() ? 1 : 0;
	}

	/**
	 * A one-off alert whose icon is chosen by the type code and whose text is the message; it is
	 * not registered under an id.
	 */
	public void info_type_(final String msg, final int type) {
		runInUIThread(new Runnable() {

			@Override
			public void run() {
				PPYWebAlertDialog dlg = new PPYWebAlertDialog(_webView.getActivity());
				dlg.setIcon(type);
				dlg.setText(msg);
				dlg.show();
			}
		});
	}

	public String tabName() {
		return callInUIThread(new Callable<String>() {

			@Override
			public String call() throws Exception {
				return getWebActivity().getTabName();
			}
		}, "");
	}

	public int isDebug() {
		return 0;
	}

	public void ga_track_page(final String page) {
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				if (EntryActivity.instance != null && EntryActivity.instance.tracker != null) {
					EntryActivity.instance.tracker.trackPageView(page);
				}
			}
		});
	}

	public void ga_track_event(final String category, final String action, final String label, final int value) {
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				if (EntryActivity.instance != null && EntryActivity.instance.tracker != null) {
					EntryActivity.instance.tracker.trackEvent(category, action, label, value);
				}
			}
		});
	}

	/**
	 * The three referral getters return an empty string or "{}" when the referral store throws, so
	 * script always gets a string.
	 */
	public String getReferrer() {
		String referrer;
		try {
			referrer = PPYReferralReceiver.getReferrer(getWebView().getContext());
		} catch (Exception e) {
			e.printStackTrace();
			referrer = "";
		}
		return referrer;
	}

	public String getReferralValue(String key, String defaultValue) {
		String referrerValue;
		try {
			referrerValue = PPYReferralReceiver.getReferrerValue(getWebView().getContext(), key, defaultValue);
		} catch (Exception e) {
			e.printStackTrace();
			referrerValue = "";
		}
		return referrerValue;
	}

	public String getReferrals() {
		String referrals;
		try {
			referrals = PPYReferralReceiver.getReferralJSON(getWebView().getContext()).toString();
		} catch (Exception e) {
			e.printStackTrace();
			referrals = new JSONObject().toString();
		}
		return referrals;
	}

	public String getSystemInfo() {
		JSONObject info = new JSONObject();
		LangUtils.getSystemInfo(info, getWebView().getContext());
		return info.toString();
	}

	public String getTeleInfo() {
		JSONObject info = new JSONObject();
		LangUtils.getTelephonyInfo(info, getWebView().getContext());
		return info.toString();
	}

	/**
	 * A non-empty "action" in the button's context is run as script; otherwise the page hears
	 * onHoribarTapped with the bar id and index, for example onHoribarTapped('tabs', 2).
	 */
	@Override
	public void barButtonClicked(PPYHorizontalBar bar, int index, JSONObject ctx) {
		String action = WebUtils.getJsonString(ctx, "action");
		if (action != null && action.length() > 0) {
			_webView.callJS(action);
		} else {
			_webView.callJSFunc("onHoribarTapped('%s', %d)", bar.getViewId(), index);
		}
	}

	/**
	 * Runs the callable on the handler thread and waits for it. A null result or any exception
	 * yields defaultRet, so script never sees null from the getters that use this.
	 */
	private static <T> T callInUIThread(Callable<T> callable, T defaultRet) {
		T ret = defaultRet;
		try {
			ret = ViewUtils.callInHandlerThread(callable, defaultRet);
			if (ret == null)
				ret = defaultRet;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Exceptions thrown while scheduling are printed and swallowed.
	 */
	private static void runInUIThread(Runnable runnable) {
		try {
			ViewUtils.runInHandlerThread(runnable);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Chooses the store by scope. Page databases are in-memory, cached per script and closed on
	 * clearSessionState; Window databases come from the controller and are null without one.
	 * Undefined always yields null; every other scope goes to the shared database manager.
	 */
	protected PPYDatabase openDatabase(String dbId, int scope) {
		PPYDatabase db = null;
		switch (scope) {
		case PPYDatabase.Scope.Page: // in-memory database kept for this script
			db = _databases.get(dbId);
			if (db == null) {
				db = PPYDatabase.openMemoryDatabase();
				db.setDbId(dbId);
				db.setScope(scope);
				_databases.put(dbId, db);
			}
			break;
		case PPYDatabase.Scope.Window: // database owned by the controller
			if (_webView != null && _webView.getController() != null) {
				db = _webView.getController().openDatabase(dbId);
			}
			break;
		case PPYDatabase.Scope.Undefined:
			LogUtils.w("Never use Scope_Undefined");
			break;
		default:
			db = PPYWebDatabaseManager.getInstance().openDatabase(dbId, scope);
			break;
		}
		return db;
	}

	///////////////////////////
	// different control view

	private void addView(int type, String viewId, Object o) {
		// Ids starting "___" are routed by their fourth character: 'c' to the controller's helper,
		// 'a' to the app-wide helper. Every such id is recorded, whatever that character, and a
		// bare "___" is rejected.
		if (viewId.startsWith("___")) {
			if (viewId.length() > 3) {
				_otherViewIdSet.add(viewId);
				int c = viewId.charAt(3);
				if (c == 'c') {
					_webView.getController().getUiHelper().addView(type, viewId, o);
				} else if (c == 'a') {
					EntryActivity.instance.getUIHelper().addView(type, viewId, o);
				}
			} else {
				LogUtils.e("invalid ___ viewId %s", viewId);
			}
		} else {
			_uiHelper.addView(type, viewId, o);
		}
	}

	/**
	 * Uses the same prefix routing as addView. For unprefixed ids the WebView type always resolves
	 * to this script's own web view, whatever the id; a bare "___" gives null.
	 */
	private Object findView(int type, String viewId) {
		Object ret = null;
		if (viewId.startsWith("___")) {
			if (viewId.length() > 3) {
				char c = viewId.charAt(3);
				if (c == 'c') {
					ret = _webView.getController().getUiHelper().findView(type, viewId);
				} else if (c == 'a') {
					ret = EntryActivity.instance.getUIHelper().findView(type, viewId);
				} else {
					LogUtils.e("invalid ___ viewId %s", viewId);
				}
			}
		} else {
			if (type == PPYWebUIHelper.Type.WebView)
				ret = _webView;
			else
				ret = _uiHelper.findView(type, viewId);
		}
		return ret;
	}

	/**
	 * Mirrors findView's routing; removing an app-wide view does not drop its id from
	 * _otherViewIdSet, which clearSessionState clears anyway.
	 */
	private void removeView(int type, String viewId) {
		if (viewId.startsWith("___")) {
			if (viewId.length() > 3) {
				char c = viewId.charAt(3);
				if (c == 'c') {
					_webView.getController().getUiHelper().removeView(type, viewId);
				} else if (c == 'a') {
					EntryActivity.instance.getUIHelper().removeView(type, viewId);
				} else {
					LogUtils.e("invalid ___ viewId %s", viewId);
				}
			}
		} else {
			_uiHelper.removeView(type, viewId);
		}
	}

	/**
	 * Code 0 is the web view, codes 1 through 6 all resolve to the web view's parent, and any
	 * other code gives null.
	 */
	private ViewGroup findParent(int parent) {
		ViewGroup ret = null;
		switch (parent) {
		case 0:
			try {
				ret = _webView;
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 1:
			try {
				ret = (ViewGroup) _webView.getParent();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 2:
			try {
				ret = (ViewGroup) _webView.getParent();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 3:
			try {
				ret = (ViewGroup) _webView.getParent();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 4:
			try {
				ret = (ViewGroup) _webView.getParent();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 5:
			try {
				ret = (ViewGroup) _webView.getParent();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 6:
			try {
				ret = (ViewGroup) _webView.getParent();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
		return ret;
	}

	public void updateViewsVisibility(int visibility) {
		_uiHelper.updateViewsVisibility(visibility);
	}

	/**
	 * Recursively turns JSON arrays into Vectors and objects into HashMaps with String keys; other
	 * values, including JSONObject.NULL, pass through. For example ["a",{"k":[1]}] becomes a
	 * Vector of "a" and a map of k to a Vector holding 1.
	 */
	private Object jsonToPlain(Object o) throws Exception {
		Object ret = null;
		if (o instanceof JSONArray) {
			JSONArray array = (JSONArray) o;
			Vector<Object> v = new Vector<Object>(array.length());
			for (int i = 0; i < array.length(); ++i) {
				v.add(jsonToPlain(array.get(i)));
			}
			ret = v;
		} else if (o instanceof JSONObject) {
			JSONObject json = (JSONObject) o;
			HashMap<Object, Object> m = new HashMap<Object, Object>();
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				m.put(key, jsonToPlain(json.opt(key)));
			}
			ret = m;
		} else {
			ret = o;
		}
		return ret;

	}

	/**
	 * The argument must be a JSON array, so the top-level cast to Vector holds. The call is
	 * dropped when no canvas activity or engine exists, and invalid JSON is only printed.
	 */
	public void callPPY_(final String method, String jsonArgument) {
		try {
			JSONArray jsonParams = new JSONArray(jsonArgument);
			final Vector<Object> params = (Vector<Object>) jsonToPlain(jsonParams);
			EntryActivity.instance.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (CanvasActivity.instance != null && CanvasActivity.instance.engine != null) {
						CanvasActivity.instance.engine.call(method, params.toArray());
					}
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * After this _webView is null, so the script must not be used again.
	 */
	public void close() {
		clearSessionState();
		_webView = null;
	}
	/**
	 * Moves the percent marker along a 175-pixel track starting at x 45: progress 40 puts it at 45
	 * + 70 = 115. The labels show the chosen papayas and 100 chips per papaya, so 100 papayas show
	 * 10000 chips.
	 */
	private void updateProgress(){
		if(_seekBar!=null){
			SeekBar sb=(SeekBar)_seekBar.findViewById(RR.id("chip_seekbar"));
			ImageView iv =(ImageView)_seekBar.findViewById(RR.id("chip_percent"));
			int i=sb.getProgress();				
			iv.setLayoutParams(ViewUtils.rawAbsoluteLayoutParams(getWebActivity(), 20, 36, 45+ (175*i)/100, 84));				
			TextView tv1=(TextView)_seekBar.findViewById(RR.id("chip_papaya"));
			tv1.setText(""+_currentPapaya);
			TextView tv2=(TextView)_seekBar.findViewById(RR.id("chip_chip"));
			tv2.setText(""+(_currentPapaya*100));				
		}
	}
}
