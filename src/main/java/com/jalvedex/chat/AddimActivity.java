/*
 * Reads the protocol tabs, account fields and login button from the parent's inflated layout,
 * wires each tab to select, and checks input before signing in. An empty name (after trimming) or
 * an empty password stores a localized message in error and shows dialog 0, which reads error when
 * it is built. Otherwise the account goes to addnewim with the current prot.
 */
package com.jalvedex.chat;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvedex.base.CustomDialog;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.base.SubActivity;
import com.jalvedex.base.TitleActivity;

/**
 * Adds an IM account: a protocol tab, the account name and password, then "log in" signs in
 * (PapayaThread.addnewim) and goes back to the friend list. The tab's index is the protocol
 * number.
 */
public class AddimActivity extends SubActivity {
	/**
	 * tabs doubles as the tab views' id names and names as the label string keys; both must keep
	 * the same order and length, since one index picks from each.
	 */
	static final String[] tabs = { "AIM", "Gtalk", "MSN", "Yahoo", "ICQ" };
	static final String[] names = { "aim", "gtalk", "msn", "yahoo", "icq" };
	
	View[] tabviews = new View[tabs.length];
	TextView imtypename;
	EditText user;
	EditText pass;
	int prot;
	String error;
	
	public AddimActivity(TitleActivity p) {
		super(p);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imtypename = (TextView)parent.findViewById(RR.id("imtypename"));
		user = (EditText)parent.findViewById(RR.id("addimuser"));
		pass = (EditText)parent.findViewById(RR.id("addimpass"));
		for (int i = 0; i < tabs.length; i++) {
			// n is copied into a final local so each listener keeps its own tab index rather than
			// the loop variable.
			final int n = i;
			tabviews[i] = parent.findViewById(RR.id(tabs[i]));
			tabviews[i].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					select(n);
				}
			});
		}
		// Starts on the first tab so prot and the label are set before any login.
		select(0);
		Button login = (Button)parent.findViewById(RR.id("loginim"));
		login.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String u = user.getText().toString().trim();
				// The password is taken as typed, unlike the name, so spaces in it are kept.
				String pw = pass.getText().toString();
				if (u.length() == 0) {
					error = EntryActivity.instance.getString(RR.string("name_empty_tip"));
					parent.showDialog(0);
				}
				else if (pw.length() == 0) {
					error = EntryActivity.instance.getString(RR.string("pass_empty_tip"));
					parent.showDialog(0);
				}
				else {
					// Returns to the previous screen right after handing the account to addnewim.
					EntryActivity.papaya.addnewim(prot, u, pw);
					parent.back();
				}
			}
		});
	}
	
	/**
	 * Marks tab n as chosen; the end tabs use their left/right backgrounds.
	 */
	void select(int n) {
		prot = n;
		for (int i = 0; i < tabviews.length; i++) {
			// The background name joins focus state and position; choosing tab 0 gives
			// addim_focusleft for it, addim_nofocus for the three middle tabs and
			// addim_nofocusright for the last.
			String bg = i == n ? "addim_focus" : "addim_nofocus";
			if (i == 0) bg += "left";
			else if (i == tabviews.length - 1) bg += "right";
			tabviews[i].setBackgroundResource(RR.drawable(bg));
		}
		imtypename.setText(EntryActivity.instance.getString(RR.string(names[n])));
	}
	
	/**
	 * Dialog 0: the missing account name or password.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 0:
			dialog = new CustomDialog.Builder(parent)
				.setTitle(EntryActivity.instance.getString(RR.string("error")))
				.setMessage(error)
				.setPositiveButton(EntryActivity.instance.getString(RR.string("base_ok")), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Removing rather than dismissing makes the next showDialog(0) build the
						// dialog again, so it shows the current error instead of the first one.
						parent.removeDialog(0);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						parent.removeDialog(0);
					}
				}).create();
			break;
		}
		return dialog;
	}
	
	@Override
	public int myLayout() {
		return RR.layout("addim");
	}
	
	@Override
	public String title() {
		return EntryActivity.instance.getString(RR.string("addim"));
	}
}
