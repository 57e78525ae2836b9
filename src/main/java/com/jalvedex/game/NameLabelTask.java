/*
 * Adds a TextView for the name at index values[0] to the game layout. values[1] and [2] give the
 * position, [3] the text size and [4] the background colour. The optional [6] sets the width
 * (default 200) and [7] the height (default 100). All four box values are multiplied by
 * scaleX/scaleY. The label is stored in nameLabels under its index so it can be removed later.
 */
package com.jalvedex.game;

import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import com.jalvedex.base.RR;
import com.jalvedex.utils.LangUtils;

class NameLabelTask implements Runnable {
	final Object[] values;

	NameLabelTask(final GameEngine gameEngine, final Object[] values) {
		this.gameEngine = gameEngine;
		this.values = values;
	}

	public void run() {
		int index = LangUtils.intValue(values[0]);
		// An index past the names array adds nothing.
		if (index < gameEngine.names.length) {
			AbsoluteLayout layout = (AbsoluteLayout)CanvasActivity.instance.
				findViewById(RR.id("gameengine_layout"));
			TextView nameLabel = new TextView(layout.getContext());
			int ti;
			String text = gameEngine.names[LangUtils.intValue(values[0])];
			ti = ((Number)values[3]).intValue();
			nameLabel.setTextSize(ti);
			nameLabel.setVisibility(View.VISIBLE);
			nameLabel.setBackgroundColor(((Number)values[4]).intValue());
			int width = 200;
			if (values.length >= 7) {
				width = ((Number)values[6]).intValue();
			}
			// measureText below works at the label's size; the old font size is put back before
			// the text is set.
			float oldsize = gameEngine.canvasFont.getTextSize();
			gameEngine.canvasFont.setTextSize(ti);
			if (gameEngine.papaya.fontstringWidth(text) > width) {
				// Estimates characters per pixel from "NameRank": a width of 80 gives fw = 80 / 8
				// - 1 = 9, so with width 200 the search starts at min(22, text length) characters.
				int fw = (int)gameEngine.canvasFont.measureText("NameRank") / 8 - 1;
				// Grows the prefix while the prefix plus "..." is narrower than width, stopping
				// before the last character.
				for (ti = Math.min(width / fw, text.length()); gameEngine.papaya.fontstringWidth(text.
					substring(0, ti) + "...") < width && ti < text.length() - 1; ti++) {
					;
				}
				// Then shrinks it until it fits, keeping at least one character.
				for (; gameEngine.papaya.fontstringWidth(text.substring(0, ti) + "...") > width &&
					 ti > 1; ti--) {
					;
				}
				text = text.substring(0, ti) + "...";
			}
			gameEngine.canvasFont.setTextSize(oldsize);
			nameLabel.setText(text);
			gameEngine.papaya.fontgetHeight();
			int height = 100;
			if (values.length >= 8) {
				height = (Integer)this.values[7];
			}

			nameLabel.setLayoutParams(new AbsoluteLayout.LayoutParams(
				(int)(width * gameEngine.scaleX),
				(int)(height * gameEngine.scaleY),
				(int)(LangUtils.intValue(values[1]) * gameEngine.scaleX),
				(int)(LangUtils.intValue(values[2]) * gameEngine.scaleY)));
			layout.addView(nameLabel);
			gameEngine.nameLabels.put(index, nameLabel);
		}
	}
	final GameEngine gameEngine;
}
