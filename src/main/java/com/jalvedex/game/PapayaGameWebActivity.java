/*
 * Hosts the games tab: supplies its title, the configured start URL and a PPYGameWebViewController
 * built on the "webbase" view, and forwards game-closed notices to that controller.
 */
package com.jalvedex.game;

import android.widget.RelativeLayout;

import com.jalvedex.base.PapayaConfig;
import com.jalvedex.base.RR;
import com.jalvedex.web.PPYWebViewController;
import com.jalvedex.web.PapayaWebActivity;

public class PapayaGameWebActivity extends PapayaWebActivity {
	/**
	 * Looks up the registered instance in web_activities by class; the cast expects that entry to
	 * be this type.
	 */
	public static PapayaGameWebActivity instance() {
		return (PapayaGameWebActivity) web_activities.get(PapayaGameWebActivity.class);
	}

	@Override
	protected String title() {
		return getString(RR.string("base_menu_1"));
	}

	@Override
	protected String getInitUrl() {
		return PapayaConfig.initgameurl;
	}

	@Override
	protected PPYWebViewController prepareWebViewController() {
		return new PPYGameWebViewController(
				(RelativeLayout) findViewById(RR.id("webbase")), getInitUrl());
	}
	
	public void onGameClosed() {
		((PPYGameWebViewController) _webViewController).onGameClosed();
	}

	@Override
	public String getTabName() {
		return "games";
	}
}
