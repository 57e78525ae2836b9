/*
 * Shows a user-info popup over the game when the engine exists. The popup is a black vertical
 * panel holding a 250x250 web view and a close button. The web view loads static_userinfo from the
 * default web host for the user id at ids[idIndex]. The close button removes the panel and closes
 * the web controller.
 */
package com.jalvedex.game;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.base.RR;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.web.PPYWebViewController;

class UserInfoTask implements Runnable {
	final int idIndex;

	UserInfoTask(final GameEngine gameEngine, final int idIndex) {
		this.gameEngine = gameEngine;
		this.idIndex = idIndex;
	}

	public void run() {
		if (gameEngine.papaya.engine != null) {
			// GameEngine is itself an AbsoluteLayout, so the panel is added straight into it.
			AbsoluteLayout layout = gameEngine;
			final LinearLayout panel = new LinearLayout(gameEngine.context);
			panel.setOrientation(LinearLayout.VERTICAL);
			panel.setBackgroundColor(Color.argb(255, 0, 0, 0));
			panel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
													 ViewGroup.LayoutParams.WRAP_CONTENT));
			panel.setGravity(Gravity.CENTER);
			RelativeLayout webFrame = new RelativeLayout(gameEngine.context);
			final PPYWebViewController web = new PPYWebViewController(webFrame, null);
			web.openUrl(LangUtils.format("%sstatic_userinfo?uid=%s",
										 PapayaConfig.DEFAULT_WEB_HOST,
										 gameEngine.ids[idIndex]));
			panel.addView(webFrame, new ViewGroup.LayoutParams(250, 250));
			Button close = new Button(gameEngine.context);
			close.setText(EntryActivity.instance.getString(RR.string("close")));
			close.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ViewUtils.removeFromSuperView(panel);
					web.close();
				}
			});
			panel.addView(close);
			// The 300 height is the 250 web frame plus 50 for the button, centred. A 480x800
			// layout gives x = (480 - 250) / 2 = 115 and y = (800 - 300) / 2 = 250.
			layout.addView(panel, new AbsoluteLayout.LayoutParams(250, 300,
				(layout.getWidth() - 250) / 2,
				(layout.getHeight() - 250 - 50) / 2));
		}
	}
	final GameEngine gameEngine;
}
