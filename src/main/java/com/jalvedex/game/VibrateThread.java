/*
 * Once started, makes one vibrate call for duration milliseconds on its own thread instead of the
 * caller's.
 */
package com.jalvedex.game;

import android.os.Vibrator;

class VibrateThread extends Thread {
	final Vibrator vibrator;
	final int duration;

	VibrateThread(final GameEngine gameEngine, final Vibrator vibrator, final int duration) {
		this.gameEngine = gameEngine;
		this.vibrator = vibrator;
		this.duration = duration;
	}

	public void run() {
		vibrator.vibrate(duration);
	}
	final GameEngine gameEngine;
}
