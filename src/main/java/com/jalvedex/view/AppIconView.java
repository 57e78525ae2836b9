/*
 * Shows an app's icon by loading a URL built from its id, but only once the shared app URL info
 * contains that id. Until then the view registers as a monitor and retries on each data-state
 * change. The view hides itself while it has no image.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.utils.AppUrlInfo;
import com.jalvedex.utils.DataStateMonitor;
import com.jalvedex.utils.DataStateProvider;

public class AppIconView extends PPYLazyImageView implements DataStateMonitor {
	private int appID;
	public AppIconView(Context context) {
		super(context);
	}

	/**
	 * An id of 0 clears the image and unregisters the monitor; any other id loads at once or waits
	 * for the data.
	 */
	public void setApp(int app) {
		appID = app;
		AppUrlInfo urls = EntryActivity.instance.appUrlInfo;
		if (app == 0) {
			setImageUrl(null);
			urls.unregisterMonitor(this);
		} else {
			if (urls.contains(app)) {
				setImageUrl(composeAppIconUrl(app));
			} else {
				urls.registerMonitor(this);
			}
		}
	}

	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// A null drawable, such as after clearing the URL, makes the view GONE so it takes up no
		// layout space.
		setVisibility(drawable == null ? View.GONE : View.VISIBLE);
	}

	public int getAppID() {
		return appID;
	}

	public static String composeAppIconUrl(int app) {
		return "appicon?id=" + app;
	}

	@Override
	public boolean onDataStateChanged(DataStateProvider sender) {
		AppUrlInfo urls = EntryActivity.instance.appUrlInfo;
		if (urls.contains(appID)) {
			setImageUrl(composeAppIconUrl(appID));
			return true;
		}
		return false;
	}

}
