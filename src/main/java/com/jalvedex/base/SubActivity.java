package com.jalvedex.base;

import android.app.Dialog;
import android.os.Bundle;

/**
 * A screen shown inside a TitleActivity. TitleActivity.startSubActivity inflates myLayout() into
 * its title frame and calls onCreate; back() calls onDestroy. While it is current, the parent's
 * dialogs are built and prepared here. Views and dialogs are reached through parent.
 */
public class SubActivity {
	protected TitleActivity parent;

	public SubActivity(TitleActivity p) {
		parent = p;
	}

	public TitleActivity getParent() {
		return parent;
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onDestroy() {
	}

	/**
	 * Null means this screen has no dialog for id.
	 */
	protected Dialog onCreateDialog(int id) {
		return null;
	}

	protected void onPrepareDialog(int id, Dialog dialog) {
	}

	/**
	 * Subclasses return the layout that goes into the parent's title frame.
	 */
	public int myLayout() {
		return 0;
	}

	public String title() {
		return null;
	}
}
