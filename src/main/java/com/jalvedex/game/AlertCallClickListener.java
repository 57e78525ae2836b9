package com.jalvedex.game;

import android.content.DialogInterface;

import java.util.Vector;

class AlertCallClickListener implements DialogInterface.OnClickListener {
	final Vector alerts;
	final int labelIndex;
	final int button;

	AlertCallClickListener(final GameEngine gameEngine, final Vector alerts, final int labelIndex,
						   final int button) {
		this.gameEngine = gameEngine;
		this.alerts = alerts;
		this.labelIndex = labelIndex;
		this.button = button;
	}

	/**
	 * Element labelIndex is the label and labelIndex + 1 its callback; the callback gets element 0,
	 * the button number and the label.
	 */
	public void onClick(DialogInterface dialog, int whichButton) {
		dialog.dismiss();
		ObjNative cb = (ObjNative)alerts.get(labelIndex + 1);
		gameEngine.callfunc(cb,new Object[] {
				alerts.get(0), button, alerts.get(labelIndex)
		});
	}
	final GameEngine gameEngine;
}
