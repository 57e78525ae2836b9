/*
 * Asks the player to confirm quitting. The dialog appears only if the engine exists and is still
 * in this task's room. Cancel just dismisses it. Yes dismisses it, sends a quit message chosen by
 * the gameattribute bits, then calls "quitGameCallback" on the engine.
 */
package com.jalvedex.game;

import android.content.DialogInterface;

import com.jalvedex.base.CustomDialog;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.utils.LangUtils;

import java.util.Vector;

class QuitConfirmTask implements Runnable {
	final int quitScore;
	final Vector quitVector;

	QuitConfirmTask(final GameEngine gameEngine, final int quitScore, final Vector quitVector) {
		this.gameEngine = gameEngine;
		this.quitScore = quitScore;
		this.quitVector = quitVector;
	}

	public void run() {
		if (gameEngine.papaya.engine != null && gameEngine.papaya.engine.room == gameEngine.room) {
			CustomDialog.Builder customBuilder = new CustomDialog.Builder(
				gameEngine.context);
			customBuilder.setTitle(EntryActivity.instance.getString(RR.string("info")));
			customBuilder.setMessage(EntryActivity.instance.getString(RR.string("quitgame")));
			customBuilder
				.setNegativeButton(EntryActivity.instance.getString(RR.string("base_cancel")),
							   new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					((CustomDialog)dialog).dismiss();
				}
			})
				.setPositiveButton(EntryActivity.instance.getString(RR.string("base_yes")),
								   new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (gameEngine.papaya != null) {
						((CustomDialog)dialog).dismiss();
						// Bit 2 is checked first; if bits 2 and 4 are both set, only message 68
						// with the room and score is sent.
						if ((gameEngine.gameattribute & 2) > 0) {
							gameEngine.papaya.send(68, gameEngine.room, quitScore);
						}
						else if ((gameEngine.gameattribute & 4) > 0) {
							Vector v = quitVector;
							// Inserting the room and then 35 at index 0 leaves quitVector as [35,
							// room, original elements...]; the shared vector itself is changed.
							v.insertElementAt(new Integer(gameEngine.room), 0);
							v.insertElementAt(new Integer(35), 0);
							gameEngine.papaya.con.send(v);
							// The web page is told to rejoin the table with joingametable(room,
							// 5).
							PapayaGameWebActivity.instance().getWebViewController()
								.callJS(LangUtils.format("joingametable(%d, 5)",
													 gameEngine.room));
						}
						gameEngine.papaya.engine.call("quitGameCallback", null);
					}
				}
			});
			customBuilder.create().show();
		}
	}
	final GameEngine gameEngine;
}
