/*
 * Makes an animation loop by starting the animation set on the view again each time an animation
 * it listens to ends.
 */
package com.jalvedex.game;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;

class AnimationRestartListener implements Animation.AnimationListener {
	final View view;
	final AnimationSet animationSet;

	AnimationRestartListener(final GameEngine gameEngine, final View view,
							 final AnimationSet animationSet) {
		this.gameEngine = gameEngine;
		this.view = view;
		this.animationSet = animationSet;
	}

	public void onAnimationRepeat(Animation animation) {}

	public void onAnimationStart(Animation animation) {}

	public void onAnimationEnd(Animation animation) {
		// This restart only repeats if the listener is still attached to an animation that ends.
		view.startAnimation(animationSet);
	}
	final GameEngine gameEngine;
}
