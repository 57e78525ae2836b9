/*
 * Wraps one third-party ad banner for a PPYWebView. The ad type picks the SDK used to build the
 * view, and the constructor picks where it goes. addToView builds the view once and then places
 * it, and removeFromSuperView detaches it.
 */
package com.jalvedex.view;

import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;

import com.admob.android.ads.AdManager;
import com.admob.android.ads.AdView;
import com.flurry.android.AppCircle;
import com.flurry.android.FlurryAgent;
import com.google.ads.AdSenseSpec;
import com.google.ads.GoogleAdView;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.web.PPYWebView;

public class PPYAdWrapperView {

	/**
	 * ad types constants
	 */
	public static final int PPY_Ad_Admob   = 0;
	public static final int PPY_Ad_Tapjoy  = 1;
	public static final int PPY_Ad_Adsense = 2;
	public static final int PPY_Ad_Flurry = 3;
	
	/**
	 * strategy of show ad view
	 */
	public static final int PPY_Ad_Show_Mode_Fix          = 0;
	public static final int PPY_Ad_Show_Mode_Float_Bottom = 1;
	
	public static boolean runTapjoyInstance = false;
	
	/**
	 * ad type
	 * @see #PPY_Ad_Admob
	 */
	public int adType;
	/**
	 * show strategy
	 * @see #PPY_Ad_Show_Mode_Fix
	 * @see #PPY_Ad_Show_Mode_Float_Bottom
	 */
	public int showMode;
	
	/**
	 * Built on the first addToView and kept afterwards. removeFromSuperView does not clear it, so
	 * a later addToView adds the same view again.
	 */
	private View adView = null;
	private AbsoluteLayout.LayoutParams params;
	
	/**
	 * Float-bottom mode, with params left null because only fixed mode uses it.
	 */
	public PPYAdWrapperView(int _adType) {
		adType = _adType;
		showMode = PPY_Ad_Show_Mode_Float_Bottom;
	}
	
	/**
	 * Fixed mode places the ad in the web view at these absolute layout params.
	 */
	public PPYAdWrapperView(int _adType, AbsoluteLayout.LayoutParams _params) {
		adType = _adType;
		showMode = PPY_Ad_Show_Mode_Fix;
		params = _params;
	}
	
	public void setParams(AbsoluteLayout.LayoutParams _params) {
		params = _params;
	}
	
	public void removeFromSuperView() {
		if (adView != null) {
			ViewUtils.removeFromSuperView(adView);
		}
	}
	
	public void addToView(PPYWebView _webView) {
		if (adView == null) {
			if (adType == PPY_Ad_Admob) {
				AdView admob = new AdView(_webView.getActivity());
				admob.setBackgroundColor(0);
				admob.setTextColor(0xffffff);
				admob.setKeywords("Android application");
				admob.setRequestInterval(500);
				// Gender 1 maps to female and 0 to male; any other value leaves gender unset.
				if (EntryActivity.papaya.gender == 1)
					AdManager.setGender(AdManager.Gender.FEMALE);
				else if (EntryActivity.papaya.gender == 0)
					AdManager.setGender(AdManager.Gender.MALE);
				// birthday is formatted as yyyyMMdd
				if (EntryActivity.papaya.bday != null)
				{
					String bd = EntryActivity.papaya.bday;
					// Integer.parseInt throws NumberFormatException on non-digits, and substring
					// throws when the string is shorter than six characters.
					AdManager.setBirthday(Integer.parseInt(bd.substring(0, 4)), 
							Integer.parseInt(bd.substring(4, 6)),
							Integer.parseInt(bd.substring(6)));
				}
				adView = admob;
			}
			else if (adType == PPY_Ad_Adsense) {
				
				GoogleAdView gadview = new GoogleAdView(_webView.getActivity());
				AdSenseSpec adSenseSpec =
		                new AdSenseSpec("ca-mb-app-pub-XXXXXXXXXXXXXXXX")
		                .setCompanyName("Example Co")
		                .setAppName(PapayaConfig.appname);
				adSenseSpec.setAdTestEnabled(false);
		        gadview.showAds(adSenseSpec);
				adView = gadview;
			} else if (adType==PPY_Ad_Flurry) {
				AppCircle appCircle = FlurryAgent.getAppCircle();
		        appCircle.setDefaultNoAdsMessage("");
		        // The hook view can be null, which the check below handles.
		        View promoView = appCircle.getHook(_webView.getActivity(), 
		        	PapayaConfig.flurry_key, 
		        	1);
		        appCircle.clearUserCookies();
		        // Appending "" turns the user id into the string value the cookie takes.
		        appCircle.addUserCookie("userid",EntryActivity.papaya.userid+"");
		        appCircle.launchCanvasOnBannerClicked(false);
				// When Flurry returns no hook view adView stays null and no view is added.
				if (promoView != null)
					adView = promoView;
			}
		}
		// Types with no branch here, such as Tapjoy, leave adView null too: no ad, no view.
		if (adView == null)
			return;
		// Float-bottom mode: full width with wrapped height, pinned to the bottom and centred,
		// added to the controller's main view rather than the web view.
		if (showMode == PPY_Ad_Show_Mode_Float_Bottom) {
			RelativeLayout.LayoutParams layoutParams = new
				RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			_webView.getController().getMainView().addView(adView,layoutParams);
		} else 
			_webView.addView(adView, params);
	}
}
