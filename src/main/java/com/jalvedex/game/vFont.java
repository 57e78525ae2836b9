/*
 * Draws text with a bitmap font held in a CNG4 image set, one image per mapped character from 32
 * to 126; other characters fall back to the shared papaya font for measuring and drawing. Extra
 * colours come from copying palette 0 and patching its colour bytes, and setColorIndex picks the
 * palette drawString uses.
 */
package com.jalvedex.game;

import android.graphics.Canvas;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.utils.util;

public class vFont {
	public static final int FIRST_CHAR = 32;
	public static final int LAST_CHAR = 126;
	public static final int NUM_OF_CHARS = LAST_CHAR - FIRST_CHAR + 1;

	private byte[] ids;
	private CNG4 cng;
	private int colorId;
	private int[] colors;
	private byte[] alphas;
	public int height;

	/**
	 * bytes[0] counts character ranges, each given as a start character and a count, with image
	 * ids handed out in order. For example, ranges (48,10) and (65,26) give '0'-'9' ids 0-9 and
	 * 'A'-'Z' ids 10-35, with image data starting at index 5.
	 */
	public vFont(byte[] bytes) {
		ids = new byte[NUM_OF_CHARS];
		colorId = 0;
		for (int i = 0; i < NUM_OF_CHARS; i++)
			ids[i] = -1;
		byte imageId = 0;
		for (int j = 0; j < bytes[0]; j++)
			for (int k = bytes[(j << 1) + 1] - FIRST_CHAR, l = k + bytes[(j << 1) + 2]; k < l;)
				ids[k++] = imageId++;
		// The bytes after the range table are the image data; unmapped characters keep id -1.
		byte imageData[] = new byte[bytes.length - bytes[0] * 2 - 1];
		System.arraycopy(bytes, bytes.length - imageData.length, imageData, 0, imageData.length);
		cng = new CNG4(imageData);
		colors = new int[] { 0 };
		alphas = new byte[] { -1 };
		height = cng.getHeight(0);
	}

	public void buffer(int plte, int index) {
		cng.buffer(plte, index);
	}

	public void buffer(String s, int index) {
		for (int i = s.length() - 1; i >= 0; i--) {
			int c = s.charAt(i);
			if (c >= FIRST_CHAR && c <= LAST_CHAR && ids[c - FIRST_CHAR] != -1)
				cng.buffer(ids[c - FIRST_CHAR], index);
		}
	}

	public void clear(int plte, int index) {
		cng.clear(plte, index);
	}

	public void clear(String s, int index) {
		for (int i = s.length() - 1; i >= 0; i--) {
			int c = s.charAt(i);
			if (c >= FIRST_CHAR && c <= LAST_CHAR && ids[c - FIRST_CHAR] != -1)
				cng.clear(ids[c - FIRST_CHAR], index);
		}
	}

	public int charWidth(char c) {
		if (c < FIRST_CHAR || c > LAST_CHAR || ids[c - FIRST_CHAR] == -1)
			return (int) EntryActivity.papaya.font.measureText(""+c);
		return cng.getWidth(ids[c - FIRST_CHAR]);
	}

	public int stringWidth(String s) {
		int ret = 0;
		for (int i = s.length() - 1; i >= 0; i--) {
			int c = s.charAt(i);
			if (c < FIRST_CHAR || c > LAST_CHAR || ids[c - FIRST_CHAR] == -1)
				ret += (int) EntryActivity.papaya.font.measureText(""+(char)c);
			else
				ret += cng.getWidth(ids[(c - FIRST_CHAR)]);
		}
		return ret;
	}

	/**
	 * Copies palette 0, writes the new colour and alpha into the copy, adds it, and returns its
	 * index for setColorIndex or setColor.
	 */
	public int addColor(int rgb, byte alpha) {
		byte plte[] = cng.getPalette(0);
		setColor(plte, colors[0], alphas[0], rgb, alpha);
		cng.addPalette(plte);
		int len = colors.length;
		int ret[] = util.resize(colors, len + 1);
		ret[len] = rgb;
		colors = null;
		colors = ret;
		byte newAlphas[] = util.resize(alphas, len + 1);
		newAlphas[len] = alpha;
		alphas = null;
		alphas = newAlphas;
		return len;
	}

	public void setColor(int i, byte alpha, int rgb) {
		byte plte[] = cng.getPalette(i);
		setColor(plte, colors[i], alphas[i], rgb, alpha);
		cng.setPalette(i, plte);
		colors[i] = rgb;
		alphas[i] = alpha;
	}

	/**
	 * Patches fixed offsets only on change: RGB at 11-13 with a CRC32 of bytes 4-13 at 14, and
	 * alpha at 27 with a CRC32 of bytes 22-27 at 28.
	 */
	private void setColor(byte[] plte, int oRgb, int oa, int rgb, byte a) {
		if (rgb != oRgb) {
			plte[11] = (byte) (rgb >> 16 & 0xff);
			plte[12] = (byte) (rgb >> 8 & 0xff);
			plte[13] = (byte) (rgb & 0xff);
			System.arraycopy(util.crc32(plte, 4, 10), 0, plte, 14, 4);
		}
		if (a != oa) {
			plte[27] = a;
			System.arraycopy(util.crc32(plte, 22, 6), 0, plte, 28, 4);
		}
	}

	public void setColorIndex(int colorId) {
		this.colorId = colorId;
	}

	/**
	 * Anchor 0 means 7; 1-3 shift up by the height, 4-6 by half, a multiple of 3 aligns right and
	 * remainder 2 centres, so anchor 5 centres both ways and 7 is top-left.
	 */
	public void drawString(String s, int x, int y, int anchor, Canvas canvas) {
		int paletteId = colorId;
		if (anchor == 0)
			anchor = 7;
		if (anchor >= 1 && anchor <= 3) // bottom
			y -= height;
		if (anchor >= 4 && anchor <= 6) { // vcenter
			y -= height / 2;
		}
		if (anchor % 3 == 0) // right
			x -= stringWidth(s);
		if (anchor % 3 == 2) { // hcenter
			x -= stringWidth(s) / 2;
		}
		for (int i = 0, l = s.length(); i < l; ++i) {
			int c = s.charAt(i);
			if (c < FIRST_CHAR || c > LAST_CHAR || ids[c - FIRST_CHAR] == -1) {
				canvas.drawText(""+(char)c, x, 
						y - EntryActivity.papaya.font.ascent() + EntryActivity.papaya.font.descent(),
						EntryActivity.papaya.font);
				x += EntryActivity.papaya.fontstringWidth(""+(char)c);
			} else {
				cng.drawImage(ids[c - FIRST_CHAR], paletteId, x, y, 7, canvas);
				x += cng.getWidth(ids[c - FIRST_CHAR]);
			}
		}
	}

	public void release() {
		ids = null;
		colors = null;
		alphas = null;
		cng.release();
		cng = null;
	}
}
