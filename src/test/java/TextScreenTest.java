import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * The in-game text screens write with the game font on black: its glyphs must show there.
 */
public class TextScreenTest extends Play {

    @Test
    public void missionTextShowsOnItsBlackScreen() throws Exception {
        Actor player = newGame();
        // the first mission's marker is a 24 px square at the top left of the crossing of the
        // block right of the spawn (frame 0 of block 50), a little lower than the spawn: walk
        // right short of it, down into its rows, then right onto it, which starts the mission
        int markX = (GameCanvas.tileX(50, 0) >> 8) + 12;
        int markY = (GameCanvas.tileY(50, 0) >> 8) + 12;
        for (int i = 0; i < 60 && player.x < markX - 48 << 8; i++)
            press(-4);
        for (int i = 0; i < 5 && player.y < markY - 12 << 8; i++)
            press(-2);
        for (int i = 0; i < 10 && "".equals(field("caption")); i++)
            press(-4);
        for (int i = 0; i < 10 && "".equals(field("lastCaption")); i++)
            press(-5);
        assertTrue("the mission has started", !"".equals(field("lastCaption")));
        // the camera first shows the goal; the left soft key pauses once play goes on
        for (int i = 0; i < 10 && gameState() != 9; i++) {
            press(-6);
            waitFor(9, 1);
        }
        assertTrue("the left soft key pauses", gameState() == 9);
        for (int i = 0; i < 7 && ((Integer) field("loadStep")).intValue() != 3; i++)
            press(-2);
        press(-5);
        assertTrue("the mission text opens", waitFor(11, 5));
        Thread.sleep(500);
        // the text is centred on y 104
        Image screen = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
        int[] rgb = new int[176 * 9];
        screen.getRGB(rgb, 0, 176, 0, 100, 176, 9);
        int lit = 0;
        for (int i = 0; i < rgb.length; i++)
            if ((rgb[i] & 0xFFFFFF) != 0)
                lit++;
        assertTrue("the mission text's glyphs show on black", lit > 20);
    }
}
