/*
 * Base activity that shows a stack of SubActivity screens inside one window. onCreate registers
 * the activity with EntryActivity.instance.childs and inflates the subclass layout into the
 * "title" container. startSubActivity saves the current container in history, rebuilds the content
 * view and makes the new screen current. back pops both stacks and restores the saved container.
 * The back key pops a screen, or shows exit dialog -1 when none is open. Dialog callbacks go to
 * the current sub-activity if there is one.
 */
package com.jalvedex.base;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.maps.MapActivity;
import com.jalvedex.game.CanvasActivity;
import com.jalvedex.login.PapayaLoginWebActivity;

import java.util.Vector;

public class TitleActivity extends MapActivity {

	View title;
	protected Vector<ViewGroup> history = new Vector<ViewGroup>();

	/**
	 * Holds the screens beneath current, so it always has one entry fewer than history; the first
	 * pushed screen has nothing under it.
	 */
	Vector<SubActivity> activitystack = new Vector<SubActivity>();
	SubActivity current = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Removed again in onDestroy so EntryActivity does not keep a finished child.
		EntryActivity.instance.childs.add(this);

		setContentView(RR.layout("title"));

		ViewGroup top = (ViewGroup) findViewById(RR.id("title"));
		// Subclasses override myLayout to choose what fills the title container.
		this.getLayoutInflater().inflate(myLayout(), top);


	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (EntryActivity.instance != null)
			EntryActivity.instance.childs.remove(this);
	}

	public void startSubActivity(SubActivity activity) {
		ViewGroup top = (ViewGroup) findViewById(RR.id("title"));

		// The container must be captured before setContentView below replaces it with a fresh one.
		history.add(top);

		setContentView(RR.layout("title"));

		ViewGroup top2 = (ViewGroup) findViewById(RR.id("title"));

		this.getLayoutInflater().inflate(activity.myLayout(), top2);
		activity.title();

		// Worked example: pushing A then B leaves history [t0, t1], activitystack [A] and current
		// B. Calling back destroys B, makes A current and shows t1; a second back destroys A, sets
		// current null and shows t0.
		if (current != null) {
			activitystack.add(current);
		}

		current = activity;
		// Called only after its layout is inflated and it has become current.
		activity.onCreate(null);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (current != null) {
			// While a sub-activity is open, the base dialogs from onMyDialog are not built.
			return current.onCreateDialog(id);
		}else {
			return onMyDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (current != null) {
			current.onPrepareDialog(id, dialog);
		}

		super.onPrepareDialog(id, dialog);
	}

	public void back() {
		if (current != null)
			current.onDestroy();

		if (activitystack.size() > 0)
			current = activitystack.remove(activitystack.size() - 1);
		else
			current = null;

		// Expects history to be non-empty; onKeyDown checks this before calling back.
		ViewGroup top = history.remove(history.size() - 1);
		setContentView(top);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (history.size() > 0) {
				back();
			}else {
				showDialog(-1);
			}

			// Back is always consumed here; other keys return false and are not handled.
			return true;
		}
		return false;
	}

	public void setPapayaTitle(String title) {

	}

	/**
	 * Id 2 builds an "Update pages" progress dialog, -1 builds the exit confirmation, and any
	 * other id returns null.
	 */
	protected Dialog onMyDialog(int id) {		
		Dialog dialog;
		switch (id) {
		case 2: {
			// progress dialog shown while pages are updated
			CustomDialog.Builder customBuilder = new CustomDialog.Builder(CanvasActivity.instance != null ? CanvasActivity.instance : this);
			LayoutInflater inflater = LayoutInflater.from(this);
			View layout = inflater.inflate(RR.layout("customdialog"), null);

			((TextView) layout.findViewById(RR.id("message"))).setText("Update pages");
			((TextView) layout.findViewById(RR.id("message"))).setTextColor(0xff4d4d4d);

			customBuilder.setTitle("Update pages...");

			customBuilder.setCancelable(false);
			customBuilder.setView(layout);
			dialog = customBuilder.create();
		}

		break;
		case -1:
		{
			CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
			customBuilder
			.setMessage(getString(RR.string("base_exit_confirm")))
			.setTitle(getString(RR.string("warning")));

			customBuilder.setNegativeButton(getString(RR.string("base_no")),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dismissDialog(-1);
					// Removing as well as dismissing makes onCreateDialog build the dialog afresh
					// on its next showDialog(-1).
					removeDialog(-1);
				}
			});

			customBuilder.setPositiveButton(getString(RR.string("base_yes")),
					new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Finishes the login activity if one exists, then the entry activity.
					if (PapayaLoginWebActivity.instance()!=null) {
						PapayaLoginWebActivity.instance().finish();
					}
					EntryActivity.instance.finish();
				}

			});

			dialog = customBuilder.create();
			break;
		}
		default:
			dialog = null;
		}
		return dialog;
	}

	public void updateTitle() {
		// The returned title is discarded; setPapayaTitle, which could use it, has an empty body.
		toptitle();
	}

	protected String title() {
		return null;
	}

	protected String toptitle() {
		// Falls back to the "not logged in" string while no display name is set.
		return EntryActivity.papaya.dispname != null ? EntryActivity.papaya.dispname : getString(RR
				.string("base_title_notlogin"));
	}

	protected int myLayout() {
		return 0;
	}

	/**
	 * MapActivity requires this override; false is returned because no route is shown.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

}
