import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The level's pickups, zones and shop, walked into on the shipped level from a new game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest extends Play {

    @Test
    public void a_newGame() throws Exception {
        newGame();
    }

    @Test
    public void b_walkingOverAPistolArmsThePlayer() throws Exception {
        Actor player = (Actor) field("player");
        for (int i = 0; i < 3 && GameCanvas.bestScores[1] == 0; i++)
            press(-2);
        assertTrue("the pistol's rounds are the player's", GameCanvas.bestScores[1] != 0);
        assertTrue("and it holds a weapon", player.attrs[3] != 0);
    }

    @Test
    public void c_theHospitalsYesHeals() throws Exception {
        Actor player = (Actor) field("player");
        player.stats[0] = 50;
        for (int i = 0; i < 8 && field("showRange") == Boolean.FALSE; i++)
            press(-4);
        assertEquals("walking in opens the zone's dialog", Boolean.TRUE, field("showRange"));
        press(-1);
        int health = player.stats[0];
        press(Canvas.KEY_NUM5);
        assertEquals("Yes closes it", Boolean.FALSE, field("showRange"));
        assertTrue("and heals", player.stats[0] > health);
        Thread.sleep(500);
        assertEquals("out of the zone", Boolean.FALSE, field("showRange"));
    }
}
