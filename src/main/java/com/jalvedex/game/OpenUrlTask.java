/*
 * When run, creates and shows a web dialog on the canvas activity, then loads url through its
 * controller.
 */
package com.jalvedex.game;

import com.jalvedex.view.PapayaWebDialog;

class OpenUrlTask implements Runnable {
	final String url;

	OpenUrlTask(final GameEngine gameEngine, final String url) {
		this.gameEngine = gameEngine;
		this.url = url;
	}

	public void run() {
		PapayaWebDialog dialog = new PapayaWebDialog(CanvasActivity.instance);
		dialog.show();
		dialog.getController().openUrl(url);
	}
	final GameEngine gameEngine;
}
