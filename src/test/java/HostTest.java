import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Plays on where the game meets its host: the play-time clock past its wrap, a tune played again,
 * and the window minimised and restored. The steps run in order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HostTest extends Play {

    static Actor player;

    @Test
    public void a_startsANewGame() throws Exception {
        player = newGame();
        assertNotNull(player);
    }

    @Test
    public void b_playGoesOnPastTheWrapOfTheSecondsCounter() throws Exception {
        set("idleTimeMs", Long.valueOf(255500L));
        for (int i = 0; i < 50 && ((Long) field("idleTimeMs")).longValue() < 256500L; i++)
            Thread.sleep(100);
        assertTrue("the clock goes past 256 s", ((Long) field("idleTimeMs")).longValue() >= 256500L);
        int x = player.x;
        for (int i = 0; i < 8; i++)
            press(-4);
        assertTrue("the player still walks", player.x > x);
    }

    @Test
    public void c_aTunePlaysAgain() throws Exception {
        // Sound on: the question's initial choice, taken by newGame, is the one without.
        set("soundVolume", Integer.valueOf(1));
        Player tune = ((Player[]) field("soundPlayers"))[0];
        call("playSound", int.class, Integer.valueOf(0));
        for (int i = 0; i < 50 && tune.getState() == Player.STARTED; i++)
            Thread.sleep(100);
        assertTrue("the tune ends", tune.getState() != Player.STARTED);
        call("playSound", int.class, Integer.valueOf(0));
        assertEquals("and plays again", Player.STARTED, tune.getState());
        assertEquals(Integer.valueOf(0), field("currentSound"));
    }

    @Test
    public void d_aRestoredGameGoesOnFromItsPauseMenu() throws Exception {
        GloftGAN2.instance.pauseApp();
        GloftGAN2.instance.startApp();
        assertTrue("the pause menu opens", waitFor(9, 5));
        long frames = ((Long) field("frameTick")).longValue();
        Thread.sleep(1000);
        assertTrue("frames run after the restore", ((Long) field("frameTick")).longValue() > frames + 5);
    }
}
