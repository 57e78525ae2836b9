/*
 * Pools PPYWebView instances in one process-wide object, split into a free list and a working list
 * whose total is held around MAX_WEBVIEW. getWebView first tries to reuse a free view loaded from
 * the same URL. Failing that, it recycles the oldest free view once the pool is full, or else
 * creates a new one, and moves the view to the working list. freeWebView returns a view to the
 * free list, and freeWebViews destroys everything on it.
 */
package com.jalvedex.web;

import android.view.View;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.utils.Clearable;
import com.jalvedex.utils.Holder;
import com.jalvedex.utils.ViewUtils;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;

public class PapayaWebViewManager implements Clearable {
	public static final int MAX_WEBVIEW = 8; // limited to 8 webviews

	private static PapayaWebViewManager ourInstance = new PapayaWebViewManager();
	
	private ArrayList<PPYWebView> _freeViews = new ArrayList<PPYWebView>(MAX_WEBVIEW);
	private ArrayList<PPYWebView> _workViews = new ArrayList<PPYWebView>(MAX_WEBVIEW);
	/**
	 * Held weakly so the manager does not keep a controller alive; paired with a count of
	 * back-to-back requests from that controller.
	 */
	private WeakReference<PPYWebViewController> _lastControllerRef;
	private int _lastRequestCount = 0;
	
	private PapayaWebViewManager() {
	}
	
	public static PapayaWebViewManager getInstance() {
		return ourInstance;
	}
	
	/**
	 * Returns the index of the first free view that is reusable, was loaded from a URL rather than
	 * a string, and has the same URL text; returns -1 if none matches or uri is null.
	 */
	protected int findReuseWebViewIndex(URL uri) {
		int pos = -1;
		if (uri != null) {
			String uriStr = uri.toString();
			for (int i = 0; i < _freeViews.size(); i++) {
				PPYWebView webView = _freeViews.get(i);
				if (webView.isReusable() && !webView.isLoadFromString() && webView.getPapayaURL() != null && uriStr.equals(webView.getPapayaURL().toString())) {
					pos = i;
					break;
				}
			}
		}
		return pos;
	}

	public PPYWebView getWebView(PPYWebViewController controller) {
		return getWebView(controller, null, null);
	}
	
	public PPYWebView getWebView(PPYWebViewController controller, URL reuseUri, Holder<Boolean> retReuse) {
		ViewUtils.assertMainThread();
		if (retReuse != null) retReuse.value = false;
		if (_lastControllerRef == null || _lastControllerRef.get() != controller) {
			_lastControllerRef = new WeakReference<PPYWebViewController>(controller);
			_lastRequestCount = 1;
		} else {
			_lastRequestCount += 1;
		}
		if (_workViews.size() > MAX_WEBVIEW) {
			PPYWebViewController.freeWebViews(1, controller, true); 
		}
		int reusePos = findReuseWebViewIndex(reuseUri);
		if (reusePos != -1) {
			// Example: a controller asking three times in a row reaches a count of 3. If only two
			// views are free and free plus working already total 8, one more view is freed before
			// a view is picked.
			_lastRequestCount -= 1;
		} else if (_freeViews.size() < _lastRequestCount && _freeViews.size()+_workViews.size() >= MAX_WEBVIEW){
			PPYWebViewController.freeWebViews(1, controller, false);
		}
		PPYWebView webView = null;
		if (!_freeViews.isEmpty()) {
			if (reusePos != -1) {
				webView = _freeViews.remove(reusePos);
				if (retReuse != null) retReuse.value = true;
			}
			// Below the cap a new view is built rather than recycling a non-matching free one; at
			// the cap the oldest free view, at index 0, is taken.
			if (webView == null && _freeViews.size()+_workViews.size() >= MAX_WEBVIEW) {
				webView = _freeViews.remove(0);
			}
		}
		if (webView == null) {
			webView = new PPYWebView(EntryActivity.instance);
		}
		_workViews.add(webView);
		controller.configWebView(webView);
		return webView;
	}
	
	public void freeWebView(PPYWebView webView) {
		if (webView != null) {
			// The view is hidden and detached from its controller and delegate before it goes back
			// to the free list.
			webView.setVisibility(View.INVISIBLE);
			webView.setController(null);
			webView.setDelegate(null);

			_freeViews.add(webView);
			_workViews.remove(webView);
		}
	}
	
	public void freeWebViews() {
		for (int i = 0; i < _freeViews.size(); ++i) {	
			PPYWebView pwv = _freeViews.get(i);
			ViewUtils.removeFromSuperView(pwv);
			// Each free view is removed from its parent and notified through webdestroyed() before
			// it is closed; working views are not touched.
			pwv.noWarnCallJS("webdestroyed", "webdestroyed();"); //$NON-NLS-1$ //$NON-NLS-2$
			pwv.close();
		}
		_freeViews.clear();
	}
	
	public void clear() {
		freeWebViews();
		// Working views are only forgotten here, not closed.
		_workViews.clear();
	}
}
