/*
 * Reads a packed container of paletted images from a byte array and turns each image and palette
 * pair into an Android Bitmap on demand. The constructor parses an 8-byte header, a block of
 * equally sized palettes, one fixed-size record per image and the image data that follows, in that
 * order. MakePNG joins the static head and tail bytes with one palette, one record's checksum and
 * one data block, then decodes the result with BitmapFactory. Bitmaps are cached in buffer at slot
 * image_count * palette + index, and clear, buffer, setPalette and addPalette all keep that
 * layout.
 */
package com.jalvedex.game;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.jalvedex.utils.util;

import java.util.Arrays;

public class CNG4 {
	protected byte[] file;
	private static byte[] head = { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 30, 0, 0, 0, 16, 8, 3, 0, 0, 0 };
	private static byte[] tail = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
	private byte type;
	private byte CNG_HEAD_LENGTH = 8;
	private byte png_head_length = 8;
	private static final int CRC32_LENGTH = 4;

	private int image_count;
	private int plte_offset, plte_length;
	int plte_count;
	private int head_offset;
	private int[] data_offset;
	private Bitmap[] buffer;
	Paint paint;

	private boolean short_size, has_offset;

	public CNG4(byte[] data) {
		file = data;
		// Bit 0 of byte 2 selects 2-byte width and height in each record, and bit 1 adds two
		// signed draw-offset bytes. Each flag lengthens a record by 2, so with both set a record
		// is 12 bytes.
		type = file[2];
		short_size = (type & 1) != 0;
		if (short_size)
			png_head_length += 2;
		has_offset = (type & 2) != 0;
		if (has_offset)
			png_head_length += 2;
		image_count = file[3] & 0xff;
		plte_length = readUShort(file, 5);
		plte_count = file[7] & 0xff;

		plte_offset = CNG_HEAD_LENGTH;
		head_offset = plte_offset + plte_count * plte_length;
		data_offset = new int[image_count];
		// At least one image is assumed, since slot 0 is always written. Data blocks sit back to
		// back, each starting where the previous one ends: for 3 images, head_offset 100 and
		// 8-byte records, data starts at 124, and lengths 50 and 60 put the next two blocks at 174
		// and 234.
		data_offset[0] = head_offset + png_head_length * image_count;
		for (int i = 1; i < image_count; i++) {
			data_offset[i] = data_offset[i - 1] + readUShort(file, head_offset + png_head_length * (i - 1));
		}
		buffer = new Bitmap[image_count * plte_count];
	}

	/**
	 * Copies record bytes 2 to 5 right after head, then the palette, then the data block, then
	 * tail. Record bytes 6 onward overwrite width bytes 18 and 19 and height bytes 22 and 23, and
	 * header byte 4 replaces byte 24. The result is not cached here.
	 */
	private final Bitmap MakePNG(int index, int palette) {
		int headoff = head_offset + png_head_length * index;
		int datalength = readUShort(file, headoff);
		byte[] png = new byte[head.length + CNG4.CRC32_LENGTH + plte_length + datalength + tail.length];
		int pos = head.length;
		System.arraycopy(head, 0, png, 0, pos);
		System.arraycopy(file, headoff + 2, png, pos, CNG4.CRC32_LENGTH);
		System.arraycopy(file, plte_offset + plte_length * palette, png, pos + CNG4.CRC32_LENGTH, plte_length);
		System.arraycopy(file, data_offset[index], png, pos + CNG4.CRC32_LENGTH + plte_length, datalength);
		System.arraycopy(tail, 0, png, pos + CNG4.CRC32_LENGTH + plte_length + datalength, tail.length);
		if (short_size) {
			png[18] = file[headoff + 6];
			png[19] = file[headoff + 7];
			png[22] = file[headoff + 8];
			png[23] = file[headoff + 9];
		} else {
			png[19] = file[headoff + 6];
			png[23] = file[headoff + 7];
		}
		png[24] = file[4];
		return BitmapFactory.decodeByteArray(png, 0, png.length);
	}

	public final int getImageCount() {
		return image_count;
	}

	public final int getWidth(int index) {
		// Width is at record byte 6, as one unsigned byte or as a big-endian short.
		return short_size ? readUShort(file, head_offset + png_head_length * index + 6) : file[head_offset + png_head_length * index + 6] & 0xff;
	}

	public final int getHeight(int index) {
		return short_size ? readUShort(file, head_offset + png_head_length * index + 8) : file[head_offset + png_head_length * index + 7] & 0xff;
	}

	public final void clear(int index, int palette) {
		int si = 0;
		int sp = 0;
		int ei = image_count - 1;
		int ep = plte_count - 1;
		if (index != -1) {
			ei = index;
			si = index;
		}

		if (palette != -1) {
			ep = palette;
			sp = palette;
		}

		for (int j = sp; j <= ep; j++)
			for (int i = si; i <= ei; i++) {
				buffer[image_count * j + i] = null;
			}
	}

	/**
	 * With index below zero every image up to image_count + index is built, so -1 builds all of
	 * them and -2 all but the last. A palette of -1 covers every palette. Only empty slots are
	 * filled.
	 */
	public final void buffer(int index, int palette) {
		int si = 0;
		int sp = 0;
		int ei = image_count + index;
		int ep = plte_count - 1;
		if (index >= 0) {
			ei = index;
			si = index;
		}

		if (palette != -1) {
			ep = palette;
			sp = palette;
		}

		for (int j = sp; j <= ep; j++)
			for (int i = si; i <= ei; i++) {
				if (buffer[image_count * j + i] == null) {
					buffer[image_count * j + i] = MakePNG(i, j);
				}
			}
	}

	
	/**
	 * Negative bounds count from the end, so buffer(0, -1, p) covers every image for palette p.
	 * Both bounds are inclusive.
	 */
	public final void buffer(int si, int ei, int palette) {
		int sp = 0;
		int ep = plte_count - 1;
		if (si < 0) {
			si = image_count + si;
		}
		if (ei < 0) {
			ei = image_count + ei;
		}
		if (palette != -1) {
			ep = palette;
			sp = palette;
		}
		for (int j = sp; j <= ep; j++)
			for (int i = si; i <= ei; i++) {
				if (buffer[image_count * j + i] == null) {
					buffer[image_count * j + i] = MakePNG(i, j);
				}
			}
	}

	public final void drawImage(int index, int palette, int x, int y, int mode, Canvas canvas) {
		Bitmap bitmap = buffer[image_count * palette + index];
		if (bitmap == null) {
			bitmap = MakePNG(index, palette);
		}

		// Modes 1 to 9 form an anchor grid: 1 to 3 anchor the bottom, 4 to 6 the vertical centre,
		// 7 to 9 the top, and mode % 3 picks right (0), centre (2) or left (1). Mode 5 with a 40
		// by 20 bitmap at (100, 100) draws at (80, 90). Mode 0 behaves as 7 and leaves x and y
		// unchanged.
		if (mode == 0)
			mode = 7;
		if ((mode >= 1) && (mode <= 3)) // BOTTOM
			y -= bitmap.getHeight();
		if ((mode >= 4) && (mode <= 6)) // CENTER
			y -= bitmap.getHeight() / 2;
		if (mode % 3 == 0) // RIGHT
			x -= bitmap.getWidth();
		if (mode % 3 == 2) // CENTER
			x -= bitmap.getWidth() / 2;

		if (has_offset) {
			// The offsets follow width and height, at record byte 8, or 10 with short sizes. They
			// are read as signed bytes, so each lies in -128 to 127.
			int offset_offset = head_offset + png_head_length * index + 8 + (short_size ? 2 : 0);
			canvas.drawBitmap(bitmap, x + file[offset_offset], y + file[offset_offset + 1], paint);
		} else {
			canvas.drawBitmap(bitmap, x, y, paint);
		}
	}
	
	/**
	 * Anchors by the bitmap's own size, not by w and h, then stretches the bitmap into a w by h
	 * rectangle.
	 */
	public final void drawImage(int index, int palette, int x, int y, int mode, int w, int h, Canvas canvas) {
		Bitmap bitmap = buffer[image_count * palette + index];
		if (bitmap == null) {
			bitmap = MakePNG(index, palette);
		}

		if (mode == 0)
			mode = 7;
		if ((mode >= 1) && (mode <= 3)) // BOTTOM
			y -= bitmap.getHeight();
		if ((mode >= 4) && (mode <= 6)) // CENTER
			y -= bitmap.getHeight() / 2;
		if (mode % 3 == 0) // RIGHT
			x -= bitmap.getWidth();
		if (mode % 3 == 2) // CENTER
			x -= bitmap.getWidth() / 2;

		if (has_offset) {
			int offset_offset = head_offset + png_head_length * index + 8 + (short_size ? 2 : 0);
			x += file[offset_offset];
			y += file[offset_offset + 1];
			canvas.drawBitmap(bitmap, null, new Rect(x, y, x + w, y + h), paint);
		} else {
			canvas.drawBitmap(bitmap, null, new Rect(x,y,x + w, y + h), paint);
		}
	}

	/**
	 * Every method that reads file or buffer fails after this.
	 */
	public final void release() {
		clear(-1, -1);
		buffer = null;
		file = null;
	}

	public final static int readUShort(byte[] data, int start) {
		// Big-endian: bytes 0x01 and 0x2C give 300.
		return (data[start++] << 8) & 0xff00 | data[start++] & 0xff;
	}

	public final byte[] getPalette(int plteid) {
		byte[] plte = new byte[plte_length];
		System.arraycopy(file, plte_offset + plte_length * plteid, plte, 0, plte_length);
		return plte;
	}

	// plte is a PLTE chunk
	public final int addPalette(byte[] plte) {
		// plte must be exactly plte_length bytes long. It is inserted after the last palette, so
		// head_offset and each data_offset move forward by plte_length.
		byte[] newfile = new byte[file.length + plte_length];
		System.arraycopy(file, 0, newfile, 0, head_offset);
		System.arraycopy(plte, 0, newfile, head_offset, plte.length);
		System.arraycopy(file, head_offset, newfile, head_offset + plte_length, file.length - head_offset);
		file = null;
		file = newfile;
		head_offset += plte_length;
		for (int i = image_count - 1; i >= 0; i--) {
			data_offset[i] += plte_length;
		}
		Bitmap[] newbuffer = new Bitmap[image_count * (plte_count + 1)];
		// Existing slots keep their indexes because the layout is palette-major, and the new
		// palette's slots come last. The clear(-1, -1) that follows only empties the old array.
		for (int i = 0; i < buffer.length; i++) {
			newbuffer[i] = buffer[i];
		}
		clear(-1, -1);
		buffer = null;
		buffer = newbuffer;
		System.gc();
		// Returns the count before the increment, which is the new palette's index.
		return plte_count++;
	}

	public final void setPalette(int plteid, byte[] plte) {
		System.arraycopy(plte, 0, file, plte_offset + plte_length * plteid, plte_length);
		// temp starts at the last slot of this palette's row: with 4 images and plteid 1 it walks
		// slots 7 down to 4. Only bitmaps that were already cached are rebuilt.
		int temp = image_count * (plteid + 1) - 1;
		for (int i = image_count - 1; i >= 0; i--, temp--) {
			if (buffer[temp] != null) {
				clear(i, plteid);
				buffer(i, plteid);
			}
		}
	}

	// transform PLTE-Chunk to PLTE-Chunk with more colors by expanding
	// transparency
	public final void expandTrns() {
		int pstart = plte_offset;
		// Sizes are read from the first palette only, so every palette is assumed to share its
		// layout: a 4-byte length, 4 more bytes, colorLen colour bytes, 4 bytes, then a 4-byte
		// transparency length, 4 more bytes, that many entries and 4 closing bytes.
		int colorLen = util.readInt(file, pstart);
		int colors = colorLen / 3;
		int trnses = util.readInt(file, pstart + 4 + 4 + colorLen + 4);
		if (colors > trnses) {
			int adding = colors - trnses;
			int newlen = plte_length + adding;
			byte[] newpltes = new byte[plte_count * newlen];
			int newstart = 0;
			for (int i = 0; i < plte_count; i++) {
				// Copies each palette up to its last transparency entry and leaves out the old
				// closing 4 bytes. temp lands just past the enlarged entry list: with colorLen 48,
				// 16 colours and 10 entries, 6 bytes are filled, the length becomes 16, and new
				// closing bytes from util.crc32 over the 4 bytes before the entries plus the
				// entries are written at temp.
				System.arraycopy(file, pstart, newpltes, newstart, colorLen + 8 + 4 + 4 + 4 + trnses);
				int temp = newstart + colorLen + 8 + 4 + 4 + 4 + colors;
				// entries past the old tRNS are opaque, as PNG reads them
				Arrays.fill(newpltes, temp - adding, temp, (byte) 0xff);
				util.writeInt(colors, newpltes, temp - colors - 4 - 4);
				byte[] crc = util.crc32(newpltes, temp - colors - 4, colors + 4);
				System.arraycopy(crc, 0, newpltes, temp, 4);
				newstart += newlen;
				pstart += plte_length;
			}
			byte[] newfile = new byte[file.length + plte_count * adding];
			System.arraycopy(file, 0, newfile, 0, plte_offset);
			System.arraycopy(newpltes, 0, newfile, plte_offset, newpltes.length);
			// Copies everything from the old record start, so all palettes grow by adding bytes
			// each, and head_offset and each data_offset move forward by their total.
			System.arraycopy(file, head_offset, newfile, plte_offset + newpltes.length, file.length - head_offset);
			file = null;
			file = newfile;
			plte_length = newlen;
			int temp = adding * plte_count;
			head_offset += temp;
			for (int i = image_count - 1; i >= 0; i--) {
				data_offset[i] += temp;
			}
			System.gc();
		}
	}
}
