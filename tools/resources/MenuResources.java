import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The archives read from the start of the game up to and in the main menu (GameCanvas states 0 to
 * 5, 12, 13, 14 and 16), and the shared ones this part owns:
 * <pre>
 * /a  0 sine table: 256 raw ints (readInt), sin(2 pi i / 256) * 256
 * /b  0 menu background (PNG 176x208)   1 menuCursorSprite: sequence 0 = menu cursor, 6 frames
 *     2 icon of the network item (PNG 16x12)
 * /c  0 font (game font, 5x7)   1 bannerFont (menu font, 7x10, as many palettes as frames)
 *     2 labelFont (5x7)   3 glyph lookup (readShortArray)
 * /d  2 menuSprite (entries 0 and 1 empty; nothing else of /d is read)
 * /n  sounds 0..6: 0..4 MIDI files, 5 and 6 AMR files (loadSound picks the types by number)
 * /o  string banks; only bank 2 is read (entries 0 and 1 are empty)
 * /t  0 title image (PNG 176x208)   1 intro animation: sequence 0, played once at 88,104
 * </pre>
 * /o and the sounds are written by {@link #finish}, which MakeResources calls after
 * LevelResources.make, so that the level part can set its strings first with {@link #setString}.
 */
final class MenuResources {

    // ---- strings (bank 2 of /o) ------------------------------------------------------------

    private static final List<String> strings = new ArrayList<String>();

    /** Sets string id of bank 2 (the only bank the game loads); ids between are left empty. */
    static void setString(int id, String text) {
        while (strings.size() <= id)
            strings.add("");
        strings.set(id, text);
    }

    /** The text of string id so far, "" when unset. */
    static String getString(int id) {
        return id < strings.size() ? strings.get(id) : "";
    }

    static {
        // Every id that a screen up to and in the main menu draws; the rest is empty.
        setString(0, "Loading...");        // progress screen, message box title
        setString(2, "Enable sound?");     // state 3 question
        setString(3, "Press 5");           // state 4 title screen (blinks)
        setString(4, "New game");          // main menu items 4..10
        setString(5, "Continue");
        setString(6, "More games");        // hidden while MessageBox has no entries
        setString(7, "Options");
        setString(8, "Help");
        setString(9, "About");
        setString(10, "Exit");
        setString(11, "Main menu");        // main menu header
        setString(12, "Yes");              // confirm items; vibration on (13 - vibrationSetting)
        setString(13, "No");
        setString(14, "Yes");              // state 3: 14/13 with the first choice selected,
        setString(15, "No");               // 12/15 with the second
        setString(16, "Quit the game?");   // exit confirmation
        setString(17, "Start a new game?"); // new game over a saved one
        setString(18, "Help");             // in-game help header (mode 7)
        setString(19, "Sound: ");          // options items, followed by 22 + soundVolume and
        setString(20, "Vibration: ");      // 13 - vibrationSetting
        setString(22, "Off");
        setString(23, "Low");
        setString(24, "Medium");
        setString(25, "High");
        setString(28, "Back");             // right soft key
        setString(29, "Select");           // left soft key
        // in-game menu (state 9, updateMenu): option labels, values and soft keys
        setString(30, "Sound: ");          // also the About screen's left soft key
        setString(31, "Vibration: ");      // 31..153 are also the About screen's lines
        setString(32, "Credits");
        setString(33, "Off");
        setString(34, "Version");          // About: followed by MIDlet-Version (in game: 33 + 1)
        setString(35, "Medium");
        setString(36, "High");
        setString(37, "English");          // 38 - languageId
        setString(38, "English");
        setString(39, "Back");
        setString(42, "Paused");
        setString(43, "Select");
        // Help (state 12): four pages, a title and a text each
        setString(154, "Moving");
        setString(155, "Arrows or 2 4 6 8 move.");
        setString(156, "Action");
        setString(157, "5 or the middle key acts.");
        setString(158, "Menu");
        setString(159, "The right soft key opens the menu.");
        setString(160, "Goal");
        setString(161, "Finish the missions.");
        setString(162, "Thank you for playing!"); // state 16
        setString(170, "OK");
        setString(173, "Connecting");      // network item while the message box works
        setString(174, "More games");
        setString(175, "");
    }

    // ---- entry points ------------------------------------------------------------------------

    static void make(String dir) throws Exception {
        sine(dir + "/a");
        background(dir + "/b");
        fonts(dir + "/c");
        menuSprite(dir + "/d");
        title(dir + "/t");
    }

    /** Writes the archives that the level part may add to: /o (strings) and /n (sounds). */
    static void finish(String dir) throws Exception {
        // the About screen (state 13) draws every id from 31 to 153; those that nothing else set
        // get a plain placeholder line
        for (int id = 31; id <= 153; id++)
            if (getString(id).length() == 0)
                setString(id, "-");
        Pack o = new Pack(3);
        o.bytes(2, Pack.strings(strings.toArray(new String[0])));
        o.write(dir + "/o");
        sounds(dir + "/n");
    }

    // ---- /a ----------------------------------------------------------------------------------

    private static void sine(String path) throws IOException {
        Pack a = new Pack(1);
        for (int i = 0; i < 256; i++)
            Pack.i32(a.entry(0), (int) Math.round(Math.sin(2 * Math.PI * i / 256) * 256));
        a.write(path);
    }

    // ---- /b ----------------------------------------------------------------------------------

    private static void background(String path) throws IOException {
        Pack b = new Pack(3);
        Raster bg = new Raster(176, 208);
        bg.gradient(0x101848, 0x302060);
        bg.rect(2, 2, 172, 204, 0x8080C0);
        b.bytes(0, bg.png());

        // menu cursor: an arrow pointing right, sliding 0..3 pixels
        Sprites s = new Sprites();
        int[] cols = new int[6];
        for (int i = 0; i < 6; i++)
            cols[i] = s.rect(0xFFD040, 2, 11 - 2 * i, true);
        int[] parts = new int[24];
        for (int i = 0; i < 6; i++) {
            parts[4 * i] = cols[i];
            parts[4 * i + 1] = 2 * i;
            parts[4 * i + 2] = i;
        }
        int arrow = s.group(parts);
        int[] shift = {0, 1, 2, 3, 2, 1};
        int[] records = new int[30];
        for (int i = 0; i < 6; i++) {
            records[5 * i] = arrow;
            records[5 * i + 1] = 1;
            records[5 * i + 2] = 4 + shift[i];
            records[5 * i + 3] = 1;
        }
        s.anim(records);
        b.bytes(1, s.toBytes());

        Raster icon = new Raster(16, 12);
        icon.fill(0, 0, 16, 12, 0x2060C0);
        icon.rect(0, 0, 16, 12, 0xFFFFFF);
        b.bytes(2, icon.png());
        b.write(path);
    }

    // ---- /c ----------------------------------------------------------------------------------

    private static void fonts(String path) throws IOException {
        Pack c = new Pack(4);
        // game font: 0 dark (on light backdrops), 1 white (on dark panels), 2 grey, 3 orange;
        // text may pick palettes 0..9 with a backslash and a digit, so every font has ten
        Sprites font = Sprites.font(1, 0xFF000000, 0xFFFFFFFF, 0xFF808080, 0xFFE06000);
        font.padPalettes(10);
        c.bytes(0, font.toBytes());
        // menu font: 0 white (selected), 1 grey (blink, disabled), 2 dark (progress screen),
        // 3 yellow (items, headers). GameCanvas caches every palette and then drops the pixels.
        Sprites banner = Sprites.fontSized(10, 0xFFFFFFFF, 0xFF808080, 0xFF202020, 0xFFFFD040);
        banner.padPalettes(10);
        c.bytes(1, banner.toBytes());
        // label font: 0 white, 1 yellow, 2 black, 3 orange
        Sprites label = Sprites.font(1, 0xFFFFFFFF, 0xFFFFD040, 0xFF000000, 0xFFE06000);
        label.padPalettes(10);
        c.bytes(2, label.toBytes());
        Pack.shortArray(c.entry(3), Sprites.lookup());
        c.write(path);
    }

    // ---- /d ----------------------------------------------------------------------------------

    private static void menuSprite(String path) throws IOException {
        Pack d = new Pack(3);
        Sprites s = new Sprites();
        s.box(0xFFFFFF, 8, 8, false);
        d.bytes(2, s.toBytes());
        d.write(path);
    }

    // ---- /t ----------------------------------------------------------------------------------

    private static void title(String path) throws IOException {
        Pack t = new Pack(2);
        Raster img = new Raster(176, 208);
        img.gradient(0x000000, 0x402010);
        img.rect(8, 40, 160, 60, 0xFFD040);
        t.bytes(0, img.png());

        // intro: four squares appear one after another around 88,104, then a bar grows under
        // them; the last frame holds 12 ticks, about 0.8 s
        Sprites s = new Sprites();
        int[] colours = {0xE02020, 0x20A020, 0x2040E0, 0xE0C020};
        int[] squares = new int[4];
        for (int i = 0; i < 4; i++)
            squares[i] = s.rect(colours[i], 16, 16, true);
        int outline = s.rect(0x404040, 83, 19, false);
        int[] bars = new int[4];
        for (int i = 0; i < 4; i++)
            bars[i] = s.rect(0x404040, 21 * (i + 1), 4, true);
        List<Integer> records = new ArrayList<Integer>();
        for (int n = 0; n <= 8; n++) {
            List<Integer> p = new ArrayList<Integer>();
            for (int i = 0; i < Math.min(n, 4); i++) {
                p.add(squares[i]); p.add(-40 + 21 * i); p.add(-20); p.add(0);
            }
            if (n >= 4) {
                p.add(outline); p.add(-42); p.add(-22); p.add(0);
            }
            if (n >= 5) {
                p.add(bars[n - 5]); p.add(-40); p.add(6); p.add(0);
            }
            if (p.isEmpty()) {
                p.add(outline); p.add(-42); p.add(-22); p.add(0);
            }
            int g = s.group(toArray(p));
            records.add(g); records.add(n == 8 ? 12 : 4); records.add(0); records.add(0); records.add(0);
        }
        s.anim(toArray(records));
        t.bytes(1, s.toBytes());
        t.write(path);
    }

    // ---- /n ----------------------------------------------------------------------------------

    private static void sounds(String path) throws IOException {
        Pack n = new Pack(7);
        for (int i = 0; i < 5; i++)
            n.bytes(i, midi(60 + 2 * i));
        for (int i = 5; i < 7; i++)
            n.bytes(i, amr());
        n.write(path);
    }

    /** A MIDI file of one track playing one short note. */
    private static byte[] midi(int note) {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        int[] events = {
            0x00, 0xC0, 0x00,                 // piano
            0x00, 0x90, note, 0x60,           // note on
            0x60, 0x80, note, 0x40,           // note off a quarter later
            0x00, 0xFF, 0x2F, 0x00,           // end of track
        };
        for (int e : events)
            track.write(e);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] header = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 0x60, 'M', 'T', 'r', 'k', 0, 0, 0, track.size()};
        for (int h : header)
            out.write(h);
        byte[] t = track.toByteArray();
        out.write(t, 0, t.length);
        return out.toByteArray();
    }

    /** An AMR-NB file of ten silent 4.75 kbit/s frames (0.2 s). */
    private static byte[] amr() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] magic = {'#', '!', 'A', 'M', 'R', '\n'};
        out.write(magic, 0, magic.length);
        for (int i = 0; i < 10; i++) {
            out.write(0x04);
            out.write(new byte[12], 0, 12);
        }
        return out.toByteArray();
    }

    // ---- helpers -----------------------------------------------------------------------------

    static int[] toArray(List<Integer> list) {
        int[] a = new int[list.size()];
        for (int i = 0; i < a.length; i++)
            a[i] = list.get(i);
        return a;
    }

    /** An RGB picture drawn with plain shapes, written as PNG. */
    static final class Raster {
        final int w, h;
        final BufferedImage image;

        Raster(int w, int h) {
            this.w = w;
            this.h = h;
            image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        }

        void fill(int x, int y, int fw, int fh, int rgb) {
            for (int j = Math.max(0, y); j < Math.min(h, y + fh); j++)
                for (int i = Math.max(0, x); i < Math.min(w, x + fw); i++)
                    image.setRGB(i, j, rgb);
        }

        void rect(int x, int y, int rw, int rh, int rgb) {
            fill(x, y, rw, 1, rgb);
            fill(x, y + rh - 1, rw, 1, rgb);
            fill(x, y, 1, rh, rgb);
            fill(x + rw - 1, y, 1, rh, rgb);
        }

        /** A vertical gradient from top to bottom colour. */
        void gradient(int top, int bottom) {
            for (int j = 0; j < h; j++) {
                int rgb = 0;
                for (int shift = 0; shift < 24; shift += 8) {
                    int a = top >> shift & 0xFF, b = bottom >> shift & 0xFF;
                    rgb |= (a + (b - a) * j / Math.max(1, h - 1)) << shift;
                }
                fill(0, j, w, 1, rgb);
            }
        }

        byte[] png() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        }
    }
}
