/*
 * Shows a "note" dialog built from a vector sent by the engine. Element 0 is only passed back on
 * clicks, element 1 is the UTF-8 message, element 2 is the icon, and elements 3 to 5 are optional
 * button labels. Each button dismisses the dialog and calls the engine's "alertClicked" with
 * element 0, the button number and that button's label. If the engine is null when the task runs,
 * no dialog is built.
 */
package com.jalvedex.game;

import android.content.DialogInterface;

import com.jalvedex.base.CustomDialog;
import com.jalvedex.base.RR;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.util;

import java.util.Vector;

class AlertTask implements Runnable {
	final Vector alertData;

	AlertTask(final GameEngine gameEngine, final Vector alertData) {
		this.gameEngine = gameEngine;
		this.alertData = alertData;
	}

	public void run() {
		if (gameEngine.papaya.engine != null) {
			CustomDialog.Builder builder = new CustomDialog.Builder(gameEngine.context);
			final CustomDialog dialog = builder.setTitle(RR.string("note"))
				.setIcon(LangUtils.intValue(alertData.get(2)))
				.setMessage(util.utf8_decode(alertData.get(1)))
				.create();
			// Math.min caps the loop at index 5, so there are at most three buttons and any later
			// elements are ignored; a vector of size 4 gets only a positive button.
			for (int i = 3; i < Math.min(alertData.size(), 6); i++) {
				// Each listener captures this per-iteration copy; the loop variable itself cannot
				// be captured by the anonymous classes.
				final int ti = i;
				// Label 3 goes to the positive button, 4 to the negative and 5 to the neutral; the engine
				// gets ti - 3, so 0, 1 or 2.
				if (ti == 3) {
					dialog.setButton(DialogInterface.BUTTON_POSITIVE, util.utf8_decode(alertData.get(ti)),
									 new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							// The engine is read again at click time, so it is the engine current
							// then, not the one checked when the dialog was built.
							gameEngine.papaya.engine.call("alertClicked",
													 new Object[] {
								alertData.get(0), new Integer(ti - 3),
								alertData.get(ti)
							});
						}
					});
				}
				else if (ti == 4) {
					dialog.setButton(DialogInterface.BUTTON_NEGATIVE, util.utf8_decode(alertData.get(ti)),
									 new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							gameEngine.papaya.engine.call("alertClicked",
													 new Object[] {
								alertData.get(0), new Integer(ti - 3),
								alertData.get(ti)
							});
						}
					});
				}
				else if (ti == 5) {
					dialog.setButton(DialogInterface.BUTTON_NEUTRAL, util.utf8_decode(alertData.get(ti)),
									 new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							gameEngine.papaya.engine.call("alertClicked",
													 new Object[] {
								alertData.get(0), new Integer(ti - 3),
								alertData.get(ti)
							});
						}
					});
				}
			}
			dialog.show();
		}
	}
	final GameEngine gameEngine;
}
