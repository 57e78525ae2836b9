/*
 * Removes the name label stored under index from the game layout and from nameLabels; does nothing
 * when no label is stored there.
 */
package com.jalvedex.game;

import android.widget.AbsoluteLayout;
import android.widget.TextView;

import com.jalvedex.base.RR;

class RemoveNameLabelTask implements Runnable {
	final int index;

	RemoveNameLabelTask(final GameEngine gameEngine, final int index) {
		this.gameEngine = gameEngine;
		this.index = index;
	}

	public void run() {
		if (gameEngine.nameLabels.get(index) != null) {
			AbsoluteLayout layout = (AbsoluteLayout)CanvasActivity.instance.findViewById(RR.id("gameengine_layout"));
			TextView nameLabel = gameEngine.nameLabels.get(index);
			layout.removeView(nameLabel);
			gameEngine.nameLabels.remove(Integer.valueOf(index));
		}
	}
	final GameEngine gameEngine;
}
