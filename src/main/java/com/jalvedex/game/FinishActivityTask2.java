package com.jalvedex.game;

class FinishActivityTask2 implements Runnable {
	FinishActivityTask2(final GameEngine gameEngine) {
		this.gameEngine = gameEngine;
	}

	/**
	 * Does nothing when no CanvasActivity instance is set.
	 */
	public void run() {
		if (CanvasActivity.instance != null)
			CanvasActivity.instance.finish();
	}
	final GameEngine gameEngine;
}
