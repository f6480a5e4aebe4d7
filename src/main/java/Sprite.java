/*
 * Parses a packed sprite-and-font resource from a byte array and draws it through the Nokia
 * DirectGraphics API. load reads its sections in a fixed order into parallel arrays: frame sizes,
 * part lists, group metrics, 5-byte animation records, sequences, palettes and compressed pixel
 * chunks. Drawing goes from a sequence and frame to a record, then to drawGroup, which walks a
 * group's parts and either recurses into nested groups or calls drawDecodedFrame to decode pixels
 * through the current palette and blit them with clipping and flips. Text drawing runs layoutText
 * first, which fills static line tables that drawTextLayout then walks. paletteIndex is shared
 * mutable state, changed by setPalette, by indexed parts and by digit escapes in text.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

/**
 * Each instance holds one loaded resource, but the text fields are static, so a layout made with
 * one font overwrites the tables read by another.
 */
final class Sprite
{
	// drawing
	int frameCount;
	/**
	 * Sizes are stored as signed bytes and always read with & 0xFF, giving 0 to 255 pixels.
	 */
	byte[] frameWidths, frameHeights;
	/**
	 * Number of part entries in each group, read as 0 to 255.
	 */
	private byte[] partCounts;
	/**
	 * Index of each group's first part entry; it is multiplied by 4 or 5 to reach a byte offset in
	 * partData.
	 */
	short[] partStarts;
	/**
	 * Four bytes per group: X offset, Y offset, width and height, used by computeBounds,
	 * getCharWidth and getLineHeight.
	 */
	private byte[] charMetrics;
	/**
	 * Part entries of 4 bytes (frame index, dx, dy, flag byte), or 5 bytes when frameIndexed, with
	 * a palette byte at 3 and the flag byte at 4.
	 */
	byte[] partData;
	byte[] sequenceLengths;
	short[] sequenceStarts;
	/**
	 * 5-byte records: low byte of the group index, duration, pivot X, pivot Y, and a flag byte
	 * whose low four bits are flips and whose bits 6 and 7 become bits 8 and 9 of the group index.
	 */
	byte[] frameRecords;
	/**
	 * 16-bit colours that drawPixels reads as 4444 ARGB, indexed by paletteIndex.
	 */
	private short[][] palettes;
	int paletteCount;
	/**
	 * Picks the palette for decodeFrame and the decodedCache slot.
	 */
	private int paletteIndex;
	private boolean hasTransparency;
	private int paletteSize;
	private short packMode;
	/**
	 * Pixel chunks laid end to end; pixelOffsets holds each frame's start, read with & 0xFFFF, so
	 * the total must fit in 65535 bytes.
	 */
	private byte[] pixelData;
	private short[] pixelOffsets;
	/**
	 * decodeFrame writes into this shared buffer, so it must hold the largest frame plus any
	 * overrun from packed modes, and each result must be copied before the next decode.
	 */
	static short[] pixelScratch;
	/**
	 * Decoded pixels indexed by palette, then by frame.
	 */
	private short[][][] decodedCache;
	boolean frameIndexed;
	private int flags;
	/**
	 * 0 marks a pixel frame, 1 a filled rectangle and 2 an outline rectangle.
	 */
	private byte[] frameTypes;
	/**
	 * ARGB colour of each rectangle frame; null when the resource has no rectangle frames.
	 */
	private int[] frameColors;

	// text
	static int textWidth, textHeight;
	private int spacing = 0, charPadding = 0;
	/**
	 * Characters and pixel width per laid-out line, for up to 50 lines; counts are read as 0 to
	 * 255.
	 */
	static byte[] lineCharCounts = new byte[50];
	static short[] lineWidths = new short[50];
	private static short tableSize;
	/**
	 * Hash buckets chosen by charCode % tableSize; each holds (code, glyph index) pairs.
	 */
	private static short[][] lookupTable;


	/**
	 * Sections follow in a fixed order. Each is led by a little-endian 16-bit count, and a zero
	 * count leaves that array null.
	 */
	final void load(byte[] data, int offset)
	{
		// header: the flags word is read from fixed positions 2..5 while the offset skips 6 bytes
		offset += 6;
		flags = (data[2] & 0xFF) + ((data[3] & 0xFF) << 8) + ((data[4] & 0xFF) << 16) + ((data[5] & 0xFF) << 24);

		// Bit 0x4000 switches part entries to 5 bytes that carry a palette index.
		if ((flags & 0x4000) != 0) { frameIndexed = true; } else { frameIndexed = false; }

		// frame size definition
		if ((flags & 1) != 0)
		{
			offset += 2;
			frameCount = (data[6] & 0xFF) + ((data[7] & 0xFF) << 8);
			if (frameCount > 0)
			{
				frameWidths = new byte[frameCount];
				frameHeights = new byte[frameCount];
				frameTypes = new byte[frameCount];
				frameColors = new int[frameCount];

				boolean isSimple = true;
				for (int i = 0; i < frameCount; i++)
				{
					// A size byte of -1 or -2 starts a rectangle frame: four colour bytes, least
					// significant first, then width and height. For example, bytes 00 00 FF FF
					// give 0xFFFF0000. Any other byte is the width, so a pixel frame cannot be 254
					// or 255 wide.
					byte sizeByte = data[offset++];
					if (sizeByte == -1)
					{
						byte b0 = data[offset++];
						byte b1 = data[offset++];
						byte b2 = data[offset++];
						byte b3 = data[offset++];
						frameWidths[i] = data[offset++];
						frameHeights[i] = data[offset++];
						frameTypes[i] = 2;
						frameColors[i] = (b3 & 0xFF) << 24 | (b2 & 0xFF) << 16 | (b1 & 0xFF) << 8 | b0 & 0xFF;
						isSimple = false;
					}
					else if (sizeByte == -2)
					{
						int c0 = data[offset++] & 0xFF;
						int c1 = data[offset++] & 0xFF;
						int c2 = data[offset++] & 0xFF;
						int c3 = data[offset++] & 0xFF;
						frameWidths[i] = data[offset++];
						frameHeights[i] = data[offset++];
						frameTypes[i] = 1;
						frameColors[i] = (c3 & 0xFF) << 24 | (c2 & 0xFF) << 16 | (c1 & 0xFF) << 8 | c0 & 0xFF;
						isSimple = false;
					}
					else
					{
						frameWidths[i] = sizeByte;
						frameHeights[i] = data[offset++];
						frameTypes[i] = 0;
					}
				}
				// The colour array is kept only when at least one rectangle frame exists.
				if (isSimple) frameColors = null;
			}
		}

		// frame definition
		int partDataLen;
		// The count is in entries, so the byte length is count times 5 when frameIndexed and count
		// times 4 otherwise.
		if ((partDataLen = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)) > 0)
		{
			if (frameIndexed) { partData = new byte[partDataLen * 5]; } else { partData = new byte[partDataLen << 2]; }
			System.arraycopy(data, offset, partData, 0, partData.length);
			offset += partData.length;
		}

		// character definition
		int charCount;
		if ((charCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)) > 0)
		{
			partCounts = new byte[charCount];
			partStarts = new short[charCount];

			for (int i = 0; i < charCount; i++)
			{
				partCounts[i] = data[offset++];
				// One byte after each count is skipped before the 16-bit start index.
				offset++;
				partStarts[i] = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
			}

			// Four metric bytes per group follow all the count and start entries.
			int metricLen = charCount << 2;
			charMetrics = new byte[metricLen];
			for (int i = 0; i < metricLen; i++)
			{
				charMetrics[i] = data[offset++];
			}
		}

		// animation definition
		int recordCount;
		if ((recordCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)) > 0)
		{
			frameRecords = new byte[recordCount * 5];
			System.arraycopy(data, offset, frameRecords, 0, frameRecords.length);
			offset += frameRecords.length;
		}

		// sequence definition
		int seqCount;
		if ((seqCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)) > 0)
		{
			sequenceLengths = new byte[seqCount];
			sequenceStarts = new short[seqCount];
			for (int i = 0; i < seqCount; i++)
			{
				sequenceLengths[i] = data[offset++];
				offset++;
				sequenceStarts[i] = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
			}
		}

		// frame image definition
		if (frameCount <= 0)
		{
			// Resources without frames end here and get no palettes or pixel data.
			return;
		}

		short format = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
		paletteCount = data[offset++] & 0xFF;
		paletteSize = data[offset++] & 0xFF;

		if (paletteCount != 0)
		{
			palettes = new short[paletteCount][];
		}
		for (int i = 0; i < paletteCount; i++)
		{
			palettes[i] = new short[paletteSize];

			// Only format 17476 fills the palettes. Any other format leaves them zero-filled, and
			// format -30584 also prints a message.
			if (format == -30584)
			{
				System.out.println("wrong format ************************************");
			}
			else if (format == 17476)
			{
				for (int j = 0; j < paletteSize; j++)
				{
					short clr = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
					// 61440 is 0xF000, so any colour whose alpha nibble is below full turns on
					// transparency for every drawPixels call.
					if ((clr & 0xF000) != 61440)
					{
						hasTransparency = true;
					}
					palettes[i][j] = clr;
				}
			}
		}

		packMode = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));

		// frame image pixel data
		if (frameCount > 0)
		{
			pixelOffsets = new short[frameCount];
			int totalSize = 0;
			{
				// A first pass over the length-prefixed chunks sizes one array; the second pass
				// copies them in. For example, chunks of 10 and 20 bytes give offsets 0 and 10 and
				// a total of 30.
				int scanOffset = offset;
				for (int i = 0; i < frameCount; i++)
				{
					int chunkSize = (data[scanOffset++] & 0xFF) + ((data[scanOffset++] & 0xFF) << 8);
					pixelOffsets[i] = (short)totalSize;
					scanOffset += chunkSize;
					totalSize += chunkSize;
				}
			}
			pixelData = new byte[totalSize];
			for (int i = 0; i < frameCount; i++)
			{
				int chunkSize = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
				System.arraycopy(data, offset, pixelData, pixelOffsets[i] & 0xFFFF, chunkSize);
				offset += chunkSize;
			}
		}
	}

	/**
	 * Drops the parsed arrays so a new load is needed before drawing. frameCount and paletteCount
	 * are kept, and the palettes and decodedCache outer arrays stay but have their entries
	 * emptied.
	 */
	final void release()
	{
		frameWidths = null;
		frameHeights = null;
		partCounts = null;
		partStarts = null;
		charMetrics = null;
		partData = null;
		sequenceLengths = null;
		sequenceStarts = null;
		frameRecords = null;

		if (palettes != null)
		{
			for (int i = 0; i < palettes.length; i++)
			{
				palettes[i] = null;
			}
		}

		pixelData = null;
		pixelOffsets = null;

		if (decodedCache != null)
		{
			for (int j = 0; j < decodedCache.length; j++)
			{
				decodedCache[j] = null;
			}
		}

		frameTypes = null;
		frameColors = null;
	}

	/**
	 * Frames already in decodedCache can still be drawn from it; decodeFrame returns null once
	 * pixelData is gone.
	 */
	final void unloadPixels()
	{
		pixelData = null;
		pixelOffsets = null;

		if (palettes != null)
		{
			for (int i = 0; i < palettes.length; i++)
			{
				palettes[i] = null;
			}
		}

		palettes = null;

		System.gc();
	}

	/**
	 * Pre-decodes pixel frames into decodedCache for palette start, or for every palette when
	 * frames are indexed. A frame is skipped when GameCanvas.framePaletteMask is set and its bit p is clear.
	 * paletteIndex is swapped during the loop because decodeFrame reads it, and it is restored
	 * afterwards.
	 */
	final void buildCache(int start, int a, int b, int c)
	{
		if (frameCount == 0)
		{
			return;
		}

		int lastFrame = frameCount - 1;

		if (decodedCache == null)
		{
			// The cache is sized by paletteCount, so every palette index used later must be below
			// it.
			decodedCache = new short[paletteCount][][];
		}

		// Without indexed frames only the start palette is built; indexed frames may use any
		// palette, so all of them are built.
		int pal = start, palEnd = start + 1;

		if (frameIndexed)
		{
			pal = 0;
			palEnd = paletteCount;
		}

		int savedPal = paletteIndex;
		for (int p = pal; p < palEnd; p++)
		{
			if (decodedCache[p] == null)
			{
				decodedCache[p] = new short[frameCount][];
			}
			paletteIndex = p;
			for (int f = 0; f <= lastFrame; f++)
			{
				// Only pixel frames are cached; rectangle frames draw straight from their colour.
				if ((GameCanvas.framePaletteMask == null || ((GameCanvas.framePaletteMask[f] >> p) & 1) != 0) && frameTypes[f] == 0)
				{
					int w = frameWidths[f] & 0xFF;
					int ht = frameHeights[f] & 0xFF;

					if (w == 0 || ht == 0)
					{
						continue;
					}

					// decodeFrame returns the shared scratch buffer, so the first w*h entries are
					// copied out before the next frame overwrites them.
					short[] data = decodeFrame(f, 0);
					decodedCache[p][f] = new short[w * ht];
					System.arraycopy(data, 0, decodedCache[p][f], 0, w * ht);
				}
			}
		}
		paletteIndex = savedPal;
	}

	final int getFrameDuration(int seq, int frame)
	{
		// Byte 1 of the record at sequenceStarts[seq] + frame is its duration.
		return frameRecords[(sequenceStarts[seq] + frame) * 5 + 1] & 255;
	}

	final int getSequenceLength(int seq)
	{
		return sequenceLengths[seq] & 255;
	}

	/**
	 * Sums the durations, wraps time by the total, then subtracts durations until the remainder
	 * turns negative. Durations 3, 2, 4 at time 13 give 13 % 9 = 4, then 4-3 = 1 and 1-2 = -1, so
	 * frame 1. A zero total makes % throw ArithmeticException, and a negative time returns -1.
	 */
	final int getFrameAtTime(int seq, long time)
	{
		int totalTime = 0;
		for (int i = 0; i < getSequenceLength(seq); i++)
		{
			totalTime += getFrameDuration(seq, i);
		}

		int frame = 0;
		long remaining = time % totalTime;
		while (remaining >= 0L && frame < getSequenceLength(seq))
		{
			remaining -= getFrameDuration(seq, frame);
			frame++;
		}
		return frame - 1;
	}

	private int getCharWidth(int ch)
	{
		return charMetrics[(ch << 2) + 2] & 0xFF;
	}

	private int getLineHeight(int ch)
	{
		// Ignores its argument and always returns the height of group 0.
		return charMetrics[3] & 0xFF;
	}

	final void getFrameBounds(int[] result, int seq, int frame, int x, int y, int flags, int pivotX, int pivotY)
	{
		int offset = (sequenceStarts[seq] + frame) * 5;
		int charIdx = frameRecords[offset] & 0xFF;
		int idx = charIdx | ((frameRecords[offset + 4] & 0x000000c0) << 2);

		// Flag 0x20 takes the pivot from the record, negated unless that axis is flipped;
		// otherwise the caller's pivot is used.
		if ((flags & 0x20) != 0)
		{
			if ((flags & 1) != 0)
			{
				pivotX = frameRecords[offset + 2];
			}
			else
			{
				pivotX = -frameRecords[offset + 2];
			}

			if ((flags & 2) != 0)
			{
				pivotY = frameRecords[offset + 3];
			}
			else
			{
				pivotY = -frameRecords[offset + 3];
			}
		}

		// & binds tighter than ^, so only the record's low four flip bits toggle the caller's
		// flags.
		computeBounds(result, idx, x, y, flags ^ frameRecords[offset + 4] & 0x0000000f, pivotX, pivotY);
	}

	/**
	 * Returns left, top, right and bottom in units where one pixel is 256; x and y are already in
	 * those units. For example, groupX = -3, w = 10 and pivot 0 unflipped give pivotX = 3, left =
	 * x - 768 and right = left + 2560. Flipped on X, pivotX becomes -3 + 10 = 7.
	 */
	final void computeBounds(int[] result, int ch, int x, int y, int flags, int pivotX, int pivotY)
	{
		int offset = ch << 2;
		byte groupX = charMetrics[offset++];
		byte groupY = charMetrics[offset++];
		int w = charMetrics[offset++] & 0xFF;
		int h = charMetrics[offset] & 0xFF;

		if ((flags & 1) != 0)
		{
			pivotX += groupX + w;
		}
		else
		{
			pivotX -= groupX;
		}

		if ((flags & 2) != 0)
		{
			pivotY += groupY + h;
		}
		else
		{
			pivotY -= groupY;
		}

		result[0] = x - (pivotX << 8);
		result[1] = y - (pivotY << 8);
		result[2] = result[0] + (w << 8);
		result[3] = result[1] + (h << 8);
	}

	/**
	 * Bounds of frame ch with its top-left at x, y, in the same 256-per-pixel units.
	 */
	final void getCornerBounds(int[] result, int ch, int x, int y)
	{
		result[0] = x;
		result[1] = y;
		result[2] = x + ((frameWidths[ch] & 0xFF) << 8);
		result[3] = y + ((frameHeights[ch] & 0xFF) << 8);
	}

	/**
	 * Unlike getFrameBounds, this always uses the record's pivot. A pivot byte of 5 unflipped
	 * gives relX = -5, so the group draws at x + 5.
	 */
	final void drawFrame(Graphics g, int seq, int frame, int x, int y, int flags, int pivotX, int pivotY)
	{
		int offset = (sequenceStarts[seq] + frame) * 5;
		int charIdx = frameRecords[offset] & 0xFF;
		int idx = charIdx | ((frameRecords[offset + 4] & 0x000000c0) << 2);

		int relX;
		if ((flags & 1) != 0)
		{
			relX = frameRecords[offset + 2];
		}
		else
		{
			relX = -frameRecords[offset + 2];
		}

		int relY;
		if ((flags & 2) != 0)
		{
			relY = frameRecords[offset + 3];
		}
		else
		{
			relY = -frameRecords[offset + 3];
		}
		drawGroup(g, idx, x - relX, y - relY, flags ^ frameRecords[offset + 4] & 0x0000000f, relX, relY);
	}

	/**
	 * Every part offset is added to the anchor, or subtracted on a flipped axis. Flag bit 0x10
	 * marks a nested group, drawn recursively with the combined flips. Any other part is a frame,
	 * moved back by its own size on flipped axes so it extends left or up from the anchor.
	 */
	final void drawGroup(Graphics g, int ch, int x, int y, int flags, int pivotX, int pivotY)
	{
		int charCount = partCounts[ch] & 0xFF;
		for (int i = 0; i < charCount; i++)
		{
			// + binds tighter than <<, so the 4-byte case is (partStarts[ch] + i) * 4.
			int offset = frameIndexed ? (partStarts[ch] + i) * 5 : partStarts[ch] + i << 2;
			int flipByte = partData[offset + (frameIndexed ? 4 : 3)] & 0xFF;
			int charIdx = partData[offset] & 0xFF;
			int idx = charIdx | ((flipByte & 0x000000c0) << 2);

			int dx, dy;
			if ((flags & 1) != 0)
			{
				dx = x - partData[offset + 1];
			}
			else
			{
				dx = x + partData[offset + 1];
			}

			if ((flags & 2) != 0)
			{
				dy = y - partData[offset + 2];
			}
			else
			{
				dy = y + partData[offset + 2];
			}

			if (frameIndexed)
			{
				// Indexed parts overwrite the shared palette, and the value stays set after this
				// call returns.
				paletteIndex = partData[offset + 3];
			}

			if ((flipByte & 0x00000010) != 0)
			{
				drawGroup(g, idx, dx, dy, flags ^ flipByte & 0x0000000f, pivotX, pivotY);
			}
			else
			{
				int drawX = dx;
				int drawY = dy;

				if ((flags & 1) != 0)
				{
					drawX -= frameWidths[idx] & 0xFF;
				}
				if ((flags & 2) != 0)
				{
					drawY -= frameHeights[idx] & 0xFF;
				}

				drawDecodedFrame(g, idx, drawX, drawY, flags ^ flipByte & 0x0000000f);
			}
		}
	}

	/**
	 * Draws one frame at a top-left position. Pixel frames are trimmed to the current clip by
	 * hand, unless GameCanvas.clipWholeFrames is set, in which case the clip is narrowed and the whole frame is
	 * passed.
	 */
	final void drawDecodedFrame(Graphics g, int frame, int x, int y, int flags)
	{
		if (frameTypes[frame] == 0)
		{
			int w = frameWidths[frame] & 0xFF;
			int h = frameHeights[frame] & 0xFF;

			if (w == 0 || h == 0)
			{
				return;
			}

			if (decodedCache == null)
			{
				// The cache arrays are created lazily on the first draw.
				decodedCache = new short[paletteCount][][];
			}

			if (decodedCache[paletteIndex] == null)
			{
				decodedCache[paletteIndex] = new short[frameCount][];
			}

			short[] framePixels = decodedCache[paletteIndex][frame];

			if (decodedCache[paletteIndex][frame] == null)
			{
				// A frame missing from the cache is decoded into a copy used for this draw only;
				// it is not stored, so it is decoded again on every draw until buildCache fills
				// it.
				short[] decoded = decodeFrame(frame, 0);
				framePixels = new short[w * h];
				System.arraycopy(decoded, 0, framePixels, 0, w * h);
			}

			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipW = g.getClipWidth();
			int clipH = g.getClipHeight();
			int srcOffset = 0;

			int srcW = w;
			int dstW = w;
			int dstH = h;
			int dx = x;
			int dy = y;
			int cropX = 0;
			int cropY = 0;

			// A frame lying wholly outside the clip draws nothing.
			if (clipX >= x + w || clipX + clipW <= x || clipY >= y + h || clipY + clipH <= y)
			{
				return;
			}

			// Trims the left and top. A frame at x = 10, w = 20 with the clip starting at 15 gives
			// srcOffset 5, cropX 5, dstW 15 and dx 15.
			if (x < clipX)
			{
				srcOffset = clipX - x;
				cropX = clipX - x;
				dstW -= clipX - x;
				dx = clipX;
			}

			if (y < clipY)
			{
				srcOffset += w * (clipY - y);
				cropY = clipY - y;
				dstH -= clipY - y;
				dy = clipY;
			}

			if (x + w > clipX + clipW)
			{
				dstW -= x + w - clipX - clipW;
			}

			if (y + h > clipY + clipH)
			{
				dstH -= y + h - clipY - clipH;
			}

			if (GameCanvas.clipWholeFrames)
			{
				// clipRect intersects with the current clip, which is restored after drawing.
				g.clipRect(x, y, w, h);
			}

			DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);

			if ((flags & 1) != 0)
			{
				if ((flags & 2) != 0)
				{
					try
					{
						if (!GameCanvas.clipWholeFrames)
						{
							// Flipped output takes visible screen columns from the opposite source
							// edge, starting at column w - cropX - dstW, and rows likewise from h
							// - cropY - dstH. For example, w = 20, cropX = 5 and dstW = 15 start
							// at column 0.
							directGraphics.drawPixels(framePixels, hasTransparency, srcOffset - cropX + w - cropX - dstW - cropY * w + (h - cropY - dstH) * w, srcW, dx, dy, dstW, dstH, DirectGraphics.ROTATE_180, DirectGraphics.TYPE_USHORT_4444_ARGB);
						}
						else
						{
							directGraphics.drawPixels(framePixels, hasTransparency, 0, w, x, y, w, h, DirectGraphics.ROTATE_180, DirectGraphics.TYPE_USHORT_4444_ARGB);
						}
					}
					catch (Exception e)
					{
					}
				}
				else
				{
					try
					{
						if (!GameCanvas.clipWholeFrames)
						{
							// Mirrored on X only: rows keep the normal crop, and the start column
							// is taken from the opposite edge.
							directGraphics.drawPixels(framePixels, hasTransparency, srcOffset - cropX + w - cropX - dstW, srcW, dx, dy, dstW, dstH, DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.TYPE_USHORT_4444_ARGB);
						}
						else
						{
							directGraphics.drawPixels(framePixels, hasTransparency, 0, w, x, y, w, h, DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.TYPE_USHORT_4444_ARGB);
						}
					}
					catch (Exception e)
					{
					}
				}
			}
			else if ((flags & 2) != 0)
			{
				try
				{
					if (!GameCanvas.clipWholeFrames)
					{
						// Mirrored on Y only: columns keep cropX, and rows start at h - cropY -
						// dstH.
						directGraphics.drawPixels(framePixels, hasTransparency, srcOffset - cropY * w + (h - cropY - dstH) * w, srcW, dx, dy, dstW, dstH, DirectGraphics.FLIP_VERTICAL, DirectGraphics.TYPE_USHORT_4444_ARGB);
					}
					else
					{
						directGraphics.drawPixels(framePixels, hasTransparency, 0, w, x, y, w, h, DirectGraphics.FLIP_VERTICAL, DirectGraphics.TYPE_USHORT_4444_ARGB);
					}
				}
				catch (Exception e)
				{
				}
			}
			else
			{
				try
				{
					if (!GameCanvas.clipWholeFrames)
					{
						// Unflipped: srcOffset already points at the first visible pixel.
						// Exceptions from drawPixels are discarded, so a failed draw leaves
						// nothing on screen.
						directGraphics.drawPixels(framePixels, hasTransparency, srcOffset, srcW, dx, dy, dstW, dstH, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
					}
					else
					{
						directGraphics.drawPixels(framePixels, hasTransparency, 0, w, x, y, w, h, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
					}
				}
				catch (Exception e)
				{
				}
			}

			if (GameCanvas.clipWholeFrames)
			{
				g.setClip(clipX, clipY, clipW, clipH);
			}
		}
		else if (frameTypes[frame] == 2)
		{
			g.setColor(frameColors[frame]);
			// MIDP drawRect covers width + 1 by height + 1 pixels, one more each way than
			// fillRect.
			g.drawRect(x, y, frameWidths[frame] & 0xFF, frameHeights[frame] & 0xFF);
		}
		else if (frameTypes[frame] == 1)
		{
			g.setColor(frameColors[frame]);
			g.fillRect(x, y, frameWidths[frame] & 0xFF, frameHeights[frame] & 0xFF);
		}
	}

	/**
	 * Returns the shared pixelScratch, or null when pixels are unloaded or the palette is missing.
	 * Decoding stops once w*h pixels exist, but a run or packed byte can write past that point. An
	 * unknown packMode leaves the buffer as it was.
	 */
	private short[] decodeFrame(int frame, int flags)
	{
		if (pixelData == null || pixelOffsets == null)
		{
			return null;
		}

		int w = frameWidths[frame] & 0xFF;
		int h = frameHeights[frame] & 0xFF;
		short[] output = pixelScratch;
		short[] palette;

		if ((palette = palettes[paletteIndex]) == null)
		{
			return null;
		}

		byte[] data = pixelData;
		int offset = pixelOffsets[frame] & 0xFFFF;
		int i = 0;
		int max = w * h;

		if (packMode == 10225)
		{
			while (i < max)
			{
				// A byte above 127 is a run of byte-128 copies of the next palette index; a
				// smaller byte is itself one pixel's index. For example, 0x83 0x05 gives three
				// pixels of palette[5].
				int marker = data[offset++] & 0xFF;
				if (marker > 127)
				{
					short color = palette[data[offset++] & 0xFF];
					marker -= 128;
					while (marker-- > 0)
					{
						output[i++] = color;
					}
				}
				else
				{
					output[i++] = palette[marker];
				}
			}
		}
		else if (packMode == 22258)
		{
			while (i < max)
			{
				// A byte above 127 is followed by byte-128 literal indices; a smaller byte is a
				// run count followed by one index. For example, 0x03 0x07 gives three pixels of
				// palette[7].
				int marker = data[offset++] & 0xFF;
				if (marker > 127)
				{
					marker -= 128;
					while (marker-- > 0)
					{
						output[i++] = palette[data[offset++] & 0xFF];
					}
				}
				else
				{
					short color = palette[data[offset++] & 0xFF];
					while (marker-- > 0)
					{
						output[i++] = color;
					}
				}
			}
		}
		else if (packMode == 5632)
		{
			while (i < max)
			{
				// Two 4-bit indices per byte, high nibble first; the mask removes sign extension
				// from the shift.
				output[i++] = palette[data[offset] >> 4 & 0xF];
				output[i++] = palette[data[offset] & 0xF];
				offset++;
			}
		}
		else if (packMode == 1024)
		{
			while (i < max)
			{
				// Four 2-bit indices per byte, highest bits first.
				output[i++] = palette[data[offset] >> 6 & 3];
				output[i++] = palette[data[offset] >> 4 & 3];
				output[i++] = palette[data[offset] >> 2 & 3];
				output[i++] = palette[data[offset] & 3];
				offset++;
			}
		}
		else if (packMode == 512)
		{
			while (i < max)
			{
				// Eight 1-bit indices per byte, most significant bit first.
				output[i++] = palette[data[offset] >> 7 & 1];
				output[i++] = palette[data[offset] >> 6 & 1];
				output[i++] = palette[data[offset] >> 5 & 1];
				output[i++] = palette[data[offset] >> 4 & 1];
				output[i++] = palette[data[offset] >> 3 & 1];
				output[i++] = palette[data[offset] >> 2 & 1];
				output[i++] = palette[data[offset] >> 1 & 1];
				output[i++] = palette[data[offset] & 1];
				offset++;
			}
		}

		return output;
	}

	final void setPalette(int pal)
	{
		// Must be below paletteCount, since it indexes the palettes and decodedCache.
		paletteIndex = pal;
	}

	final int getSpacing()
	{
		return spacing;
	}

	final void setSpacing(int s)
	{
		spacing = s;
	}

	final void setCharPadding(int cp)
	{
		charPadding = cp;
	}

	/**
	 * Splits text into at most 50 lines, filling lineCharCounts and lineWidths and measuring
	 * textWidth. Only lines after firstLine up to lastLine add to textHeight. A backslash escape counts
	 * as a newline with \n and as a tab with \t. A tab pads the line index up to the next multiple
	 * of 4. A word that overflows the available width moves to a new line.
	 */
	final void layoutText(String text, int maxWidth, int firstLine, int lastLine)
	{
		int strLen = text.length(), lineIdx = 0;
		short wordWidth = 0;
		byte wordLength = 0;
		boolean backslash = false;

		// The margin is group 0's advance plus padding, minus a difference of two part bytes;
		// available is the width left for line content.
		int spaceBefore = partData[(partStarts[0] << 2) + 1] - partData[partStarts[1]];
		int offset = getCharWidth(0) + charPadding - spaceBefore;
		int rowHeight = getLineHeight(0);
		int available = maxWidth - offset;

		for (int i = 0; i < 50; i++)
		{
			lineCharCounts[i] = 0;
			lineWidths[i] = 0;
		}

		textWidth = textHeight = 0;

		// The loop runs one step past the end with a synthetic newline so the last word is
		// flushed.
		for (int i = 0; i <= strLen; i++)
		{
			char ch;

			if (i == strLen)
			{
				ch = '\n';
			}
			else
			{
				ch = text.charAt(i);
				// Each character read, backslashes and escaped letters included, adds to the
				// count, so drawTextLayout can step through the same characters.
				wordLength++;
			}

			if (ch == '\t' || ch == '\n' || ch == 'n' && backslash || ch == 't' && backslash)
			{
				// If the pending word does not fit, the current line is closed first and the word
				// starts the next line.
				if (lineWidths[lineIdx] + wordWidth > available)
				{
					if (lineWidths[lineIdx] > textWidth)
					{
						textWidth = lineWidths[lineIdx];
					}
					lineIdx++;
					lineWidths[lineIdx] = 0;
					lineCharCounts[lineIdx] = 0;

					if (lineIdx > firstLine && lineIdx <= lastLine)
					{
						textHeight += spacing + rowHeight;
					}

					if (lineIdx == 50)
					{
						break;
					}
					if (lineIdx + 1 != 50)
					{
						lineCharCounts[lineIdx + 1] = 0;
						lineWidths[lineIdx + 1] = 0;
					}
				}
				else if (lineWidths[lineIdx] + wordWidth > textWidth)
				{
					textWidth = lineWidths[lineIdx] + wordWidth;
				}

				lineWidths[lineIdx] += wordWidth;
				lineCharCounts[lineIdx] += wordLength;
				wordLength = 0;
				wordWidth = 0;

				lineIdx++;

				if (lineIdx > firstLine && lineIdx <= lastLine)
				{
					textHeight += spacing + rowHeight;
				}

				if (lineIdx == 50)
				{
					break;
				}

				lineCharCounts[lineIdx] = 0;
				lineWidths[lineIdx] = 0;

				if (lineIdx + 1 != 50)
				{
					lineCharCounts[lineIdx + 1] = 0;
					lineWidths[lineIdx + 1] = 0;
				}

				if (ch == '\t' || ch == 't' && backslash)
				{
					while (lineIdx % 4 != 0 && lineIdx < 50)
					{
						lineCharCounts[lineIdx] = 0;
						lineWidths[lineIdx] = 0;
						lineIdx++;

						if (lastLine - firstLine != 4 && lineIdx > firstLine && lineIdx <= lastLine)
						{
							textHeight += spacing + rowHeight;
						}
					}
				}
			}
			else if (ch == '\\' && !backslash)
			{
				backslash = true;
				// continue skips the reset below, so the next character is read as an escape.
				continue;
			}
			else if (!backslash)
			{
				int index = lookupGlyph(ch);

				// A glyph index beyond the groups, or a group with no parts, is treated as a space
				// and so can break the line.
				if (index >= partStarts.length || partCounts[index] == 0)
				{
					ch = ' ';
					index = lookupGlyph(32);
				}

				if (ch == ' ')
				{
					// A space ends the word. If the word overflows, the finished line loses its
					// trailing space advance, and the word plus this space opens the new line.
					if (lineWidths[lineIdx] + wordWidth > available)
					{
						if (lineWidths[lineIdx] > textWidth)
						{
							textWidth = lineWidths[lineIdx];
						}
						lineWidths[lineIdx] -= getCharWidth(index) + charPadding;
						lineIdx++;

						if (lineIdx > firstLine && lineIdx <= lastLine)
						{
							textHeight += spacing + rowHeight;
						}

						if (lineIdx == 50)
						{
							break;
						}

						lineCharCounts[lineIdx] = wordLength;
						lineWidths[lineIdx] = (short)(wordWidth + getCharWidth(index) + charPadding);

						if (lineIdx + 1 != 50)
						{
							lineCharCounts[lineIdx + 1] = 0;
							lineWidths[lineIdx + 1] = 0;
						}
					}
					else
					{
						lineWidths[lineIdx] += wordWidth + getCharWidth(index) + charPadding;
						lineCharCounts[lineIdx] += wordLength;
					}
					wordWidth = wordLength = 0;
				}
				else
				{
					// Other characters only grow the pending word; it is placed when a space or
					// line break arrives.
					wordWidth += getCharWidth(index) + charPadding;
				}
			}

			backslash = false;
		}

		// Removes the spacing and padding counted once past the last line and character.
		textHeight -= spacing;
		textWidth -= charPadding;
	}

	/**
	 * data[0] is the bucket count, followed by one (code, glyph) pair per bucket, then overflow
	 * records of bucket, extra count and pairs. With [3, 66,10, 67,11, 68,12, 0,1, 69,13], bucket
	 * 0 ends up holding 66→10 and 69→13.
	 */
	static void loadLookup(short[] data)
	{
		tableSize = data[0];
		lookupTable = new short[tableSize][];
		int offset = 1;

		for (int i = 0; i < tableSize; i++)
		{
			lookupTable[i] = new short[2];
			lookupTable[i][0] = data[offset++];
			lookupTable[i][1] = data[offset++];
		}

		for (int i = offset; i < data.length; )
		{
			short bucket = data[i++];
			short extraCount = data[i++];
			short[] entries = new short[2 + (extraCount << 1)];
			entries[0] = lookupTable[bucket][0];
			entries[1] = lookupTable[bucket][1];

			for (int j = 1; j <= extraCount; j++)
			{
				entries[j << 1] = data[i++];
				entries[(j << 1) + 1] = data[i++];
			}

			lookupTable[bucket] = entries;
		}
	}

	/**
	 * Must follow loadLookup. Checks the bucket's first pair, then scans the extra pairs; a miss
	 * returns glyph 1. Looking up 69 with 3 buckets reaches bucket 0, skips 66 and returns 13.
	 */
	private static int lookupGlyph(int charCode)
	{
		int index = charCode % tableSize;

		if (lookupTable[index][0] == charCode)
		{
			return lookupTable[index][1];
		}

		int count = 2;
		int size = lookupTable[index].length;

		while (count < size)
		{
			if (lookupTable[index][count] == charCode)
				break;
			count += 2;
		}

		if (count >= size)
		{
			return 1;
		}

		return lookupTable[index][count + 1];
	}

	final int drawStringById(Graphics g, int id, int x, int y, int anchor)
	{
		// These wrappers all end in drawTextLayout over the whole 50-line range, without clamping,
		// at screen width unless a width is given.
		return drawTextAligned(g, GameCanvas.getString(id), x, y, anchor, GameCanvas.SCREEN_W, false);
	}

	final int drawStringIdAt(Graphics g, int id, int x, int y, int anchor, int maxWidth, boolean highlight)
	{
		return drawTextAligned(g, GameCanvas.getString(id), x, y, anchor, maxWidth, highlight);
	}

	final int drawString(Graphics g, String text, int x, int y, int anchor)
	{
		return drawTextAligned(g, text, x, y, anchor, GameCanvas.SCREEN_W, false);
	}

	final int drawTextAligned(Graphics g, String text, int x, int y, int anchor, int maxWidth, boolean highlight)
	{
		return drawTextRange(g, text, x, y, anchor, maxWidth, 0, 50, highlight);
	}

	final int drawTextRange(Graphics g, String text, int x, int y, int anchor, int maxWidth, int startLine, int endLine, boolean highlight)
	{
		return drawTextLayout(g, text, x, y, anchor, maxWidth, startLine, endLine, highlight, false);
	}

	final int drawTextLayout(Graphics g, String text, int x, int y, int anchor, int maxWidth, int startLine, int endLine, boolean highlight, boolean clamp)
	{
		if (this == GameCanvas.font && text == GameCanvas.caption)
		{
			// The game's font uses wider line spacing for the caption, and wider still on
			// screen 12. After drawing the caption, the spacing is set to 1.
			spacing = 2;
		}
		if (this == GameCanvas.font && GameCanvas.gameState == 12)
		{
			spacing = 4;
		}

		int charPos = 0;
		int lineHeight = getLineHeight(0);
		// Computed after the spacing overrides, so the caption and state-12 pitches apply to this
		// call.
		int linePitch = lineHeight + spacing;

		// Layout runs with the same line range, so textHeight counts only the lines to be drawn.
		layoutText(text, maxWidth, startLine, endLine);

		if ((anchor & Graphics.BOTTOM) != 0)
		{
			y -= textHeight;
		}
		else if ((anchor & Graphics.VCENTER) != 0)
		{
			y -= textHeight >> 1;
		}

		int ty = y;
		boolean inEscape = false;

		if (highlight)
		{
			// The band is drawn before the glyphs so the text appears on top of it.
			GameCanvas.drawTextBand(ty - 4, ty + textHeight + 3);
		}

		// Skips the characters of earlier lines; counts 5 and 7 with startLine 2 start at
		// character 12.
		for (int i = 0; i < startLine; i++)
		{
			charPos += lineCharCounts[i];
		}

		for (int i = startLine; i < endLine; i++)
		{
			int numChars = lineCharCounts[i] & 0xFF;

			int tx = x;
			if ((anchor & Graphics.RIGHT) != 0)
			{
				tx -= lineWidths[i];
			}
			else if ((anchor & Graphics.HCENTER) != 0)
			{
				tx -= lineWidths[i] >> 1;
			}

			// Unless clamp is set, each line is moved to stay between x = 1 and SCREEN_W - 1.
			if (!clamp)
			{
				if (tx < 1)
				{
					tx = 1;
				}
				if (tx + lineWidths[i] >= GameCanvas.SCREEN_W)
				{
					tx = GameCanvas.SCREEN_W - 1 - lineWidths[i];
				}
			}

			inEscape = false;

			for (int j = 0; j < numChars; j++)
			{
				char ch;
				// A line break ends the line and consumes its character, which layoutText counted
				// in the line.
				if ((ch = text.charAt(charPos)) == '\n' || ch == 'n' && inEscape)
				{
					charPos++;
					break;
				}

				if (ch == '\t' || ch == 't' && inEscape)
				{
					// With exactly four lines requested, a tab ends all drawing and returns the
					// height at once.
					if (endLine - startLine == 4)
					{
						return textHeight;
					}
					charPos++;
					break;
				}

				if (ch == '\\' && !inEscape)
				{
					inEscape = true;
					charPos++;
				}
				else if (inEscape)
				{
					if (ch >= '0' && ch <= '9')
					{
						// A digit escape switches the palette for the following glyphs, and it
						// stays switched after return.
						paletteIndex = ch - '0';
					}
					inEscape = false;
					charPos++;
				}
				else
				{
					int index = 0;

					if ((index = lookupGlyph(ch)) >= partStarts.length || partCounts[index] == 0)
					{
						ch = ' ';
						index = lookupGlyph(32);
					}

					// A space at the end of a line is consumed without advancing.
					if (ch == ' ' && j == numChars - 1)
					{
						charPos++;
						continue;
					}

					// Glyph 0 is not drawn but still advances by its width.
					if (index != 0)
					{
						// Each glyph is drawn lineHeight below the row top, so part offsets are
						// measured from the bottom of the row.
						drawGroup(g, index, tx, ty + lineHeight, 0, 0, 0);
					}

					tx += getCharWidth(index) + charPadding;
					charPos++;
				}
			}

			ty += linePitch;
		}

		if (this == GameCanvas.font && text == GameCanvas.caption)
		{
			spacing = 1;
		}

		return textHeight;
	}
}
