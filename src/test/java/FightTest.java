import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Fights, the wanted level and the police, played with the keys: the pistol comes from the
 * code's cheat, * 3 9 7 4, and # takes it in hand.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest extends Play {

    @Test
    public void a_newGameWithAPistol() throws Exception {
        newGame();
        int[] keys = { Canvas.KEY_STAR, Canvas.KEY_NUM3, Canvas.KEY_NUM9, Canvas.KEY_NUM7, Canvas.KEY_NUM4 };
        for (int i = 0; i < keys.length; i++)
            press(keys[i]);
        assertTrue("the cheat gives a pistol", GameCanvas.weaponAmmo[1] != 0);
        for (int i = 0; i < 6 && ((Actor) field("player")).attrs[3] != 1; i++)
            press(Canvas.KEY_POUND);
        assertEquals("# takes it", 1, ((Actor) field("player")).attrs[3]);
    }

    /** A walker just right of the player, which faces it; no one is wanted. */
    static Actor victim(int health) throws Exception {
        GameCanvas.wantedLevel = 0;
        set("wantedPoints", Integer.valueOf(0));
        Actor player = (Actor) field("player");
        Actor a = walker(5);
        assertNotNull(a);
        clear(a);
        a.setState(2, null);
        a.attrs[3] = 0;
        a.stats[0] = (short) health;
        a.x = player.x + (30 << 8);
        a.y = player.y;
        player.setFacing(0);
        return a;
    }

    /**
     * The other people and cars (parked round the spawn, traffic, police) are put out of the way,
     * so that the player's aim takes none of them and no policeman catches it.
     */
    static void clear(Actor a) throws Exception {
        for (int i = 2; i < 4; i++)
            for (Actor o = ((Actor[]) field("actorLists"))[i]; o != null; o = o.next)
                if (o != field("player") && o != a)
                    o.x = o.y = 0;
    }

    /** Fires until the test holds, at most ten presses. */
    static void fireUntil(Actor a, int health) throws Exception {
        for (int i = 0; i < 10 && a.stats[0] >= health; i++) {
            clear(a);
            press(-5);
        }
    }

    @Test
    public void b_hurtingSomeoneRaisesTheWantedLevel() throws Exception {
        assertEquals(0, GameCanvas.wantedLevel);
        assertEquals(Integer.valueOf(0), field("wantedPoints"));
        Actor a = victim(30000);
        fireUntil(a, 30000);
        assertTrue("the shot hits", a.stats[0] < 30000);
        assertTrue("and the wanted level rises", GameCanvas.wantedLevel > 0 || ((Integer) field("wantedPoints")).intValue() > 0);
    }

    @Test
    public void c_aBodyLiesStill() throws Exception {
        // From here shots raise no wanted level (cheat 3), so that no policeman comes to catch the
        // player.
        ((boolean[]) field("cheatFlags"))[3] = true;
        Actor a = victim(1);
        a.setState(7, null);
        // the drop that initPedestrian gives: cash
        a.attrs[8] = 6;
        fireUntil(a, 1);
        assertTrue("the shot kills", a.stats[0] <= 0);
        int x = a.x, y = a.y, timer = a.weaponTimer;
        Thread.sleep(1500);
        assertTrue("the body stays and does nothing " + (a.x - x) + " " + (a.y - y) + " " + (a.weaponTimer - timer), a.x == x && a.y == y && a.weaponTimer == timer);
        assertEquals("and shows its death frame", 27, a.attrs[5]);
        Actor drop = ((Actor[]) field("actorLists"))[0];
        while (drop != null && !(drop.attrs[0] == 2 && drop.attrs[12] == a.attrs[8] && drop.collides(a)))
            drop = drop.next;
        assertNotNull("and leaves its drop", drop);
    }

    @Test
    public void d_theClipRunsDownAndReloads() throws Exception {
        GameCanvas.weaponAmmo[1] = 1 << 16 | 2;
        Actor a = victim(30000);
        for (int i = 0; i < 10 && GameCanvas.weaponAmmo[1] == (1 << 16 | 2); i++) {
            clear(a);
            press(-5);
        }
        assertTrue("shots take rounds", GameCanvas.weaponAmmo[1] != (1 << 16 | 2));
        for (int i = 0; i < 50 && GameCanvas.weaponAmmo[1] != 30; i++)
            Thread.sleep(100);
        assertEquals("the last one reloads from the spare clip", 30, GameCanvas.weaponAmmo[1]);
        assertEquals(Boolean.FALSE, field("reloading"));
    }

    @Test
    public void e_anArmedPolicemanCatchesTheWantedPlayerOnFoot() throws Exception {
        Actor player = (Actor) field("player");
        Actor a = victim(85);
        a.flags |= 0x20;
        a.attrs[3] = 1;
        a.x = player.x + (40 << 8);
        GameCanvas.wantedLevel = 1;
        for (int i = 0; i < 80 && !a.collides(player); i++)
            Thread.sleep(100);
        assertTrue("he comes up to it", a.collides(player));
        for (int i = 0; i < 20 && !GameCanvas.playerBusted; i++)
            Thread.sleep(100);
        assertTrue("BUSTED", GameCanvas.playerBusted);
    }

    @Test
    public void f_bustedRestartsTheRoundAtThePoliceBlock() throws Exception {
        for (int i = 0; i < 300 && GameCanvas.playerBusted; i++)
            Thread.sleep(100);
        assertTrue("the card runs its course", !GameCanvas.playerBusted);
        // resetRound clears playerBusted before it places the player
        Thread.sleep(1000);
        assertEquals("not WASTED", Boolean.FALSE, field("playerDead"));
        Actor player = (Actor) field("player");
        int x = (player.x >> 8) - ((Integer) call("cellToX", int.class, Integer.valueOf(20))).intValue();
        int y = (player.y >> 8) - ((Integer) call("cellToY", int.class, Integer.valueOf(20))).intValue();
        assertTrue("the round restarts at the BUSTED block", x >= 0 && y >= 0 && x < ((Integer) field("blockPixelWidth")).intValue()
                && y < ((Integer) field("blockPixelHeight")).intValue());
        assertTrue("with the player alive", player.stats[0] > 0);
    }
}
