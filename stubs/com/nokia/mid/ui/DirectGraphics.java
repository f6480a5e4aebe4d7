package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. Only drawPixels is
 * here, in the two forms the game calls: ARGB 4444 pixels in a short[] and ARGB 8888 pixels in an
 * int[], each with no manipulation, a horizontal flip, a vertical flip or a 180 degree rotation.
 * The pixels are turned into ARGB ints and drawn as an RGB image, so the clip and translation of
 * the Graphics apply.
 */
public class DirectGraphics
{
	public static final int FLIP_HORIZONTAL = 8192;
	public static final int FLIP_VERTICAL = 16384;
	public static final int ROTATE_180 = 180;
	public static final int TYPE_USHORT_4444_ARGB = 4444;
	public static final int TYPE_INT_8888_ARGB = 8888;

	private final Graphics g;

	DirectGraphics(Graphics g)
	{
		this.g = g;
	}

	/**
	 * Draws the width x height pixels that start at offset, rows scanlength apart, at x, y after
	 * applying manipulation to them. With transparency false the alpha is ignored and every pixel
	 * is drawn opaque.
	 */
	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
	{
		if (format != TYPE_USHORT_4444_ARGB)
		{
			throw new IllegalArgumentException("format " + format);
		}

		int flips = flips(manipulation);
		int[] rgb = new int[width * height];

		for (int row = 0; row < height; row++)
		{
			for (int col = 0; col < width; col++)
			{
				int p = pixels[source(offset, scanlength, width, height, flips, col, row)];
				// Each 4-bit channel n moves to the low half of its byte and is then copied to the
				// high half, giving n * 17: 0xF becomes 0xFF, 0x8 becomes 0x88.
				int c = (p & 0xF000) << 12 | (p & 0x0F00) << 8 | (p & 0x00F0) << 4 | (p & 0x000F);
				rgb[row * width + col] = c | c << 4;
			}
		}

		g.drawImage(Image.createRGBImage(rgb, width, height, transparency), x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * The same as the short[] form, for ARGB 8888 pixels.
	 */
	public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
	{
		if (format != TYPE_INT_8888_ARGB)
		{
			throw new IllegalArgumentException("format " + format);
		}

		int flips = flips(manipulation);
		int[] rgb = new int[width * height];

		for (int row = 0; row < height; row++)
		{
			for (int col = 0; col < width; col++)
			{
				rgb[row * width + col] = pixels[source(offset, scanlength, width, height, flips, col, row)];
			}
		}

		g.drawImage(Image.createRGBImage(rgb, width, height, transparency), x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Bit 1 set for a horizontal flip, bit 2 for a vertical one. A 180 degree rotation is both
	 * flips, so it toggles both bits. The 90 and 270 degree rotations are not in this stand-in.
	 */
	private static int flips(int manipulation)
	{
		int flips = 0;

		if ((manipulation & FLIP_HORIZONTAL) != 0)
		{
			flips |= 1;
		}

		if ((manipulation & FLIP_VERTICAL) != 0)
		{
			flips |= 2;
		}

		int rotation = manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL);

		if (rotation == ROTATE_180)
		{
			flips ^= 3;
		}
		else if (rotation != 0)
		{
			throw new IllegalArgumentException("manipulation " + manipulation);
		}

		return flips;
	}

	/**
	 * The index in the source of the pixel drawn at column col, row row of the width x height
	 * area.
	 */
	private static int source(int offset, int scanlength, int width, int height, int flips, int col, int row)
	{
		if ((flips & 1) != 0)
		{
			col = width - 1 - col;
		}

		if ((flips & 2) != 0)
		{
			row = height - 1 - row;
		}

		return offset + row * scanlength + col;
	}
}
