package com.jalvedex.game;

import android.content.DialogInterface;

import java.util.Vector;

class AlertCallClickListener3 implements DialogInterface.OnClickListener {
	final Vector alerts;
	final int ti;
	final int tj;

	AlertCallClickListener3(final GameEngine gameEngine, final Vector alerts, final int ti,
							final int tj) {
		this.gameEngine = gameEngine;
		this.alerts = alerts;
		this.ti = ti;
		this.tj = tj;
	}

	/**
	 * Element ti is the label and ti + 1 its callback; the callback gets element 0, the button
	 * number tj and the label.
	 */
	public void onClick(DialogInterface dialog, int whichButton) {
		dialog.dismiss();
		ObjNative cb = (ObjNative)alerts.get(ti + 1);
		gameEngine.callfunc(cb,new Object[] {
				alerts.get(0), tj, alerts.get(ti)
		});
	}
	final GameEngine gameEngine;
}
