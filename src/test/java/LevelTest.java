import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The level's pickups, zones and shop, walked into on the shipped level from a new game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest extends Play {

    /**
     * Walks the player 60 px down, the passers-by out of its way, and waits for the companion to
     * come within 30 px of it.
     */
    static boolean followed(Actor player) throws Exception {
        Actor companion = GameCanvas.companions[0];
        int y = player.y;
        for (int i = 0; i < 40 && player.y < y + (60 << 8); i++) {
            clearPassersBy(companion);
            press(-2);
        }
        for (int i = 0; i < 100 && companion.distanceTo(player) >= 900; i++)
            Thread.sleep(100);
        assertTrue("the player walks down", player.y >= y + (60 << 8));
        return companion.distanceTo(player) < 900;
    }

    @Test
    public void a_newGame() throws Exception {
        newGame();
    }

    @Test
    public void b_walkingOverAPistolArmsThePlayer() throws Exception {
        Actor player = (Actor) field("player");
        for (int i = 0; i < 20 && GameCanvas.weaponAmmo[1] == 0; i++)
            press(-2);
        assertTrue("the pistol's rounds are the player's", GameCanvas.weaponAmmo[1] != 0);
        assertTrue("and it holds a weapon", player.attrs[3] != 0);
    }

    @Test
    public void c_theHospitalsYesHeals() throws Exception {
        Actor player = (Actor) field("player");
        player.stats[0] = 50;
        for (int i = 0; i < 60 && field("zonePromptOpen") == Boolean.FALSE; i++) {
            clearPassersBy(null);
            press(-4);
        }
        assertEquals("walking in opens the zone's dialog", Boolean.TRUE, field("zonePromptOpen"));
        press(-1);
        int health = player.stats[0];
        press(Canvas.KEY_NUM5);
        assertEquals("Yes closes it", Boolean.FALSE, field("zonePromptOpen"));
        assertTrue("and heals", player.stats[0] > health);
        Thread.sleep(500);
        assertEquals("out of the zone", Boolean.FALSE, field("zonePromptOpen"));
    }

    @Test
    public void d_theDealerSellsACompanionThatFollows() throws Exception {
        Actor player = (Actor) field("player");
        // mission 0's reward sets flag 0, which puts the dealer in the spawn block; the corners and
        // the cells that they held before (previousCornerCells) are marked unloaded, as after a new
        // round, so the block's objects load again. That runs between two frames, so that no frame
        // sees some corners marked and others not.
        ((byte[]) field("flagBits"))[0] = 1;
        final int[] heldBefore = (int[]) field("previousCornerCells");
        Display.getDisplay(GloftGAN2.instance).callSerially(new Runnable() {
            public void run() {
                java.util.Arrays.fill(GameCanvas.cornerCells, -1);
                java.util.Arrays.fill(heldBefore, -1);
            }
        });
        GameCanvas.playerCash = 1000;
        // The player is put below the dealer (kind 11, the street actor above it: the traders of
        // block 57 stand below) and walks up to it, the passers-by out of its way, as they are
        // while it waits, so that none pushes it back into the hospital's zone.
        Actor dealer = null;
        for (int i = 0; i < 100 && dealer == null; i++) {
            clearPassersBy(null);
            Thread.sleep(100);
            for (Actor a = ((Actor[]) field("actorLists"))[2]; a != null; a = a.next)
                if (a.attrs[0] == 11 && a.y < player.y)
                    dealer = a;
        }
        assertTrue("the dealer is there", dealer != null);
        player.x = dealer.x;
        player.y = dealer.y + (60 << 8);
        for (int i = 0; i < 20 && GameCanvas.nearbyDealer == null; i++) {
            clearPassersBy(null);
            press(-1);
        }
        assertTrue("a dealer stands near", GameCanvas.nearbyDealer != null);
        press(Canvas.KEY_NUM0);
        assertTrue("0 opens the shop", waitFor(8, 3));
        for (int i = 0; i < 5; i++)
            press(-2);
        press(-5);
        press(-3);
        press(-5);
        assertEquals("a companion costs 500", 500, GameCanvas.playerCash);
        press(-7);
        assertTrue("the shop closes", waitFor(7, 3));
        Actor companion = GameCanvas.companions[0];
        assertTrue("the companion stands by the player", companion != null && companion.distanceTo(player) < 100);
        assertTrue("and follows", followed(player));
    }

    @Test
    public void e_theCompanionFollowsThePlayerOutOfACar() throws Exception {
        Actor walker = (Actor) field("player");
        assertNotNull("the companion bought from the dealer", GameCanvas.companions[0]);
        // a block to the left with the companion, away from the dealer, whom 0 would go to
        walker.x -= 192 << 8;
        GameCanvas.companions[0].x -= 192 << 8;
        Actor car = GameCanvas.allocActor(3);
        car.init((byte) 6, walker.x >> 8, walker.y >> 8, GameCanvas.sprites[14], 0, (byte) 1, 3, 3300, 500, 40, -1);
        getIn(car);
        press(Canvas.KEY_NUM0);
        for (int i = 0; i < 100 && field("player") != walker; i++)
            Thread.sleep(100);
        assertTrue("and out", field("player") == walker);
        assertTrue("the companion follows the player, not the car", followed(walker));
    }

    @Test
    public void f_aNewRoundAfterWastedLetsTheCompanionGo() throws Exception {
        Actor player = (Actor) field("player");
        player.performAction(6 | player.stats[0] << 8, null);
        assertEquals("WASTED", Boolean.TRUE, field("playerDead"));
        for (int i = 0; i < 300 && GameCanvas.playerDead; i++)
            Thread.sleep(100);
        assertTrue("the card runs its course to a new round", !GameCanvas.playerDead);
        assertEquals("without the companion", null, GameCanvas.companions[0]);
    }
}
