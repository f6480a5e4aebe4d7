import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds one sprite blob in the layout that Sprite.load parses, and the glyph lookup table that
 * Sprite.loadLookup reads.
 *
 * <pre>
 * Sprites s = new Sprites();
 * int f = s.rect(0xFF0000, 16, 24, true);      // frame: filled (or outlined) rectangle, colour 0xRRGGBB
 * int p = s.pixels(w, h, indexes);             // frame: w*h palette indexes (0..127), row by row
 *                                              // (s.bits() first: one bit a pixel, indexes 0/1)
 * s.palette(0x00000000, 0xFFFFFFFF);           // a palette of 0xAARRGGBB colours (alpha 0 = clear)
 * int g = s.group(f, 0, 0, 0,  f, 16, 0, 0);   // frame group ("module"): parts of 4 ints
 *                                              // {frame, dx, dy, flags}; flags 1 flip x, 2 flip y,
 *                                              // 0x10 the part names a group instead of a frame
 * int g2 = s.groupBox(mx, my, mw, mh, parts...);  // the same with its bounds given, not computed
 * int q = s.anim(g, 5, 0, 0, 0,  g2, 5, 0, 0, 0); // sequence: records of 5 ints
 *                                              // {group, duration, dx, dy, flags}; returns its index
 * byte[] blob = s.toBytes();
 * </pre>
 * Indexes are given out in call order from 0: frames, groups and sequences each count on their
 * own. Shorthands: {@link #box} makes a rectangle frame, a group holding it and a one-frame
 * sequence showing it (returns the sequence index; group and sequence index are equal when only
 * box is used). {@link #font} (or {@link #fontSized}) builds a font whose glyph order is the one
 * {@link #lookup} maps character codes to; every font of the game shares that one table (Sprite
 * keeps it static). {@link #frames} tells how many frames there are so far.
 *
 * Limits of the format: rectangle sides up to 127 (Sprite draws them with signed bytes), pixel
 * frames up to 255 per side and w*h up to 2492 (Sprite.pixelScratch, 2500, and the
 * one-bit decoder writes whole bytes), offsets -128..127, frame
 * and group indexes up to 1023, durations 0..255 (0 holds the frame forever; a sequence whose
 * durations sum to 0 breaks Sprite.getFrameAtTime).
 * Palettes: a blob with frames always gets at least one palette (buildCache needs it);
 * {@link #padPalettes} repeats the palettes until there are at least n (Sprite.buildCache(p, ...)
 * needs palette p to exist). Pixel frames are drawn through the Nokia drawPixels stand-in, so
 * clear palette colours show as clear only where that stand-in honours alpha.
 */
final class Sprites {

    private final ByteArrayOutputStream sizes = new ByteArrayOutputStream();
    private final List<byte[]> pixelChunks = new ArrayList<byte[]>();
    private final List<int[]> frameBoxes = new ArrayList<int[]>();
    private final ByteArrayOutputStream parts = new ByteArrayOutputStream();
    private int partCount;
    private final ByteArrayOutputStream groupHeads = new ByteArrayOutputStream();
    private final ByteArrayOutputStream groupMetrics = new ByteArrayOutputStream();
    private final List<int[]> groupBoxes = new ArrayList<int[]>();
    private final ByteArrayOutputStream records = new ByteArrayOutputStream();
    private int recordCount;
    private final ByteArrayOutputStream sequences = new ByteArrayOutputStream();
    private int sequenceCount;
    private final List<int[]> palettes = new ArrayList<int[]>();

    /** A rectangle frame of colour 0xRRGGBB, filled or outlined; returns the frame index. */
    int rect(int rgb, int w, int h, boolean filled) {
        if (w < 0 || w > 127 || h < 0 || h > 127)
            throw new IllegalArgumentException("rect " + w + "x" + h);
        sizes.write(filled ? -2 : -1);
        Pack.i32(sizes, rgb);
        sizes.write(w);
        sizes.write(h);
        pixelChunks.add(new byte[0]);
        frameBoxes.add(new int[] {w, h});
        return frameBoxes.size() - 1;
    }

    /** A pixel frame: w*h palette indexes (0..127), row by row; returns the frame index. */
    int pixels(int w, int h, byte[] indexes) {
        if (w < 1 || w > 255 || h < 1 || h > 255 || w * h > 2492 || indexes.length != w * h)
            throw new IllegalArgumentException("pixels " + w + "x" + h);
        for (int i = 0; i < indexes.length; i++)
            if (indexes[i] < 0 || bits && indexes[i] > 1)
                throw new IllegalArgumentException("palette index " + indexes[i]);
        sizes.write(w);
        sizes.write(h);
        pixelChunks.add(indexes.clone());
        frameBoxes.add(new int[] {w, h});
        return frameBoxes.size() - 1;
    }

    private boolean bits;

    /**
     * Packs the pixel frames one bit a pixel (packMode 512) instead of run-length bytes (packMode
     * 10225): pixel frames then take palette indexes 0 and 1 only. Call before the first pixels.
     */
    void bits() {
        bits = true;
    }

    /** The number of frames so far. */
    int frames() {
        return frameBoxes.size();
    }

    private byte[] pack(byte[] indexes) {
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        if (indexes.length == 0)
            return new byte[0];
        if (bits) {
            // eight pixels a byte, the first in the top bit, rows following on without padding
            for (int i = 0; i < indexes.length; i += 8) {
                int b = 0;
                for (int j = 0; j < 8; j++)
                    b |= (i + j < indexes.length ? indexes[i + j] : 0) << (7 - j);
                packed.write(b);
            }
            return packed.toByteArray();
        }
        // a byte above 127 repeats the next index (byte - 128) times, a smaller byte is one index
        for (int i = 0; i < indexes.length; ) {
            int index = indexes[i];
            int run = 1;
            while (i + run < indexes.length && indexes[i + run] == index && run < 127)
                run++;
            if (run > 1) {
                packed.write(128 + run);
                packed.write(index);
            } else {
                packed.write(index);
            }
            i += run;
        }
        return packed.toByteArray();
    }

    /** Adds a palette of 0xAARRGGBB colours (alpha 0 is clear); returns its index. */
    int palette(int... argb) {
        palettes.add(argb.clone());
        return palettes.size() - 1;
    }

    /** Repeats the palettes given so far (or one default palette) until there are at least n. */
    void padPalettes(int n) {
        if (palettes.isEmpty())
            palettes.add(new int[] {0xFF000000});
        for (int i = 0; palettes.size() < n; i++)
            palettes.add(palettes.get(i));
    }

    /** A frame group from parts of 4 ints {frame, dx, dy, flags}, bounds computed; returns its index. */
    int group(int... p) {
        int minX = 0, minY = 0, maxX = 0, maxY = 0;
        boolean first = true;
        for (int i = 0; i + 3 < p.length; i += 4) {
            int[] box = (p[i + 3] & 0x10) != 0 ? groupBoxes.get(p[i]) : frameBoxes.get(p[i]);
            int x0 = p[i + 1] + ((p[i + 3] & 0x10) != 0 ? box[0] : 0);
            int y0 = p[i + 2] + ((p[i + 3] & 0x10) != 0 ? box[1] : 0);
            int x1 = x0 + box[box.length - 2], y1 = y0 + box[box.length - 1];
            if (first || x0 < minX) minX = x0;
            if (first || y0 < minY) minY = y0;
            if (first || x1 > maxX) maxX = x1;
            if (first || y1 > maxY) maxY = y1;
            first = false;
        }
        return groupBox(minX, minY, maxX - minX, maxY - minY, p);
    }

    /** A frame group with its bounds (x, y offset, width, height) given; returns its index. */
    int groupBox(int mx, int my, int mw, int mh, int... p) {
        if (p.length % 4 != 0)
            throw new IllegalArgumentException("parts come in 4s");
        int count = p.length / 4;
        if (count > 255)
            throw new IllegalArgumentException("too many parts");
        groupHeads.write(count);
        groupHeads.write(0);
        Pack.u16(groupHeads, partCount);
        for (int i = 0; i < p.length; i += 4) {
            parts.write(p[i] & 0xFF);
            parts.write(p[i + 1]);
            parts.write(p[i + 2]);
            parts.write(p[i + 3] & 0x3F | (p[i] >> 8 & 3) << 6);
            partCount++;
        }
        groupMetrics.write(mx);
        groupMetrics.write(my);
        groupMetrics.write(mw);
        groupMetrics.write(mh);
        groupBoxes.add(new int[] {mx, my, mw, mh});
        return groupBoxes.size() - 1;
    }

    /** A sequence from records of 5 ints {group, duration, dx, dy, flags}; returns its index. */
    int anim(int... r) {
        if (r.length % 5 != 0 || r.length == 0 || r.length / 5 > 255)
            throw new IllegalArgumentException("records come in 5s, 1 to 255 of them");
        sequences.write(r.length / 5);
        sequences.write(0);
        Pack.u16(sequences, recordCount);
        for (int i = 0; i < r.length; i += 5) {
            records.write(r[i] & 0xFF);
            records.write(r[i + 1]);
            records.write(r[i + 2]);
            records.write(r[i + 3]);
            records.write(r[i + 4] & 0x0F | (r[i] >> 8 & 3) << 6);
            recordCount++;
        }
        return sequenceCount++;
    }

    /** A rectangle frame, a group of it alone and a one-frame sequence (duration 1) of that group. */
    int box(int rgb, int w, int h, boolean filled) {
        int g = group(rect(rgb, w, h, filled), 0, 0, 0);
        return anim(g, 1, 0, 0, 0);
    }

    /** The blob. */
    byte[] toBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int frameCount = frameBoxes.size();
        Pack.u16(out, 0);
        Pack.i32(out, 1);                  // flags: bit 0, frame sizes follow
        Pack.u16(out, frameCount);
        write(out, sizes);
        Pack.u16(out, partCount);
        write(out, parts);
        Pack.u16(out, groupBoxes.size());
        write(out, groupHeads);
        write(out, groupMetrics);
        Pack.u16(out, recordCount);
        write(out, records);
        Pack.u16(out, sequenceCount);
        write(out, sequences);
        if (frameCount > 0) {
            if (palettes.isEmpty())
                padPalettes(1);
            int size = 1;
            for (int[] p : palettes)
                size = Math.max(size, p.length);
            if (palettes.size() > 255 || size > 255)
                throw new IllegalArgumentException("palettes");
            Pack.u16(out, 17476);          // palette format: ARGB 4444
            Pack.u8(out, palettes.size());
            Pack.u8(out, size);
            for (int[] p : palettes)
                for (int i = 0; i < size; i++)
                    Pack.u16(out, i < p.length ? argb4444(p[i]) : 0);
            Pack.u16(out, bits ? 512 : 10225); // pixel packing: bits or run-length indexes
            for (byte[] indexes : pixelChunks) {
                byte[] chunk = pack(indexes);
                Pack.u16(out, chunk.length);
                out.write(chunk, 0, chunk.length);
            }
        }
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, ByteArrayOutputStream part) {
        byte[] b = part.toByteArray();
        out.write(b, 0, b.length);
    }

    /** 0xAARRGGBB to ARGB 4444. */
    static int argb4444(int argb) {
        return (argb >>> 28) << 12 | (argb >> 20 & 0xF) << 8 | (argb >> 12 & 0xF) << 4 | (argb >> 4 & 0xF);
    }

    // ---- fonts ----------------------------------------------------------------------------

    /** Glyph index of a character in every font: ' ' is 0, '!'..'~' are 2..95, anything else 1. */
    static int glyphOf(int ch) {
        if (ch == ' ')
            return 0;
        if (ch > ' ' && ch < 127)
            return ch - 31;
        return 1;
    }

    /** Number of glyphs in every font. */
    static final int GLYPHS = 96;

    /**
     * The table Sprite.loadLookup reads (as one readShortArray): 128 buckets, code i in bucket i,
     * each mapped to glyphOf(i); codes from 128 up are not found, which Sprite draws as glyph 1.
     */
    static short[] lookup() {
        short[] t = new short[1 + 2 * 128];
        t[0] = 128;
        for (int i = 0; i < 128; i++) {
            t[1 + 2 * i] = (short) i;
            t[2 + 2 * i] = (short) glyphOf(i);
        }
        return t;
    }

    /**
     * A font with the glyphs of {@link #lookup}, glyphs 7*scale high; the same as
     * fontSized(7 * scale, inks).
     */
    static Sprites font(int scale, int... inks) {
        return fontSized(7 * scale, inks);
    }

    /**
     * A font with the glyphs of {@link #lookup}, one palette per ink colour. Each glyph is a plain
     * placeholder: an outlined rectangle, height pixels high and 5*height/7 wide, one pixel frame
     * that all glyphs share, drawn in index 1, so each palette shows it in its own ink.
     * With gap = height/7 (at least 1), the advance width is the glyph's width plus gap, glyph 0
     * (space) is a clear pixel 3 gaps wide and the line height (glyph 0's height) is height plus gap.
     */
    static Sprites fontSized(int height, int... inks) {
        Sprites s = new Sprites();
        s.bits();
        for (int i = 0; i < inks.length; i++)
            s.palette(0x00000000, inks[i]);
        int gap = Math.max(1, height / 7);
        int cellW = Math.max(2, (5 * height + 3) / 7);
        int lineHeight = height + gap;
        byte[] outline = new byte[cellW * height];
        for (int i = 0; i < outline.length; i++)
            if (i % cellW == 0 || i % cellW == cellW - 1 || i < cellW || i >= outline.length - cellW)
                outline[i] = 1;
        int glyph = s.pixels(cellW, height, outline);
        for (int g = 0; g < GLYPHS; g++) {
            int frame;
            int width;
            if (g == 0) {
                // glyph 0 is never drawn, and a glyph with no parts would be laid out as a space
                frame = s.pixels(1, 1, new byte[1]);
                width = 3 * gap;
            } else {
                frame = glyph;
                width = cellW + gap;
            }
            // text is drawn with the pen one line height below the line's top
            s.groupBox(0, 0, width, lineHeight, frame, 0, -lineHeight, 0);
        }
        return s;
    }
}
