/*
 * Drives one running game through its frame loop, main menu, a new game, save and load, hiding,
 * the string bank and the street actors, reading and setting GameCanvas statics by reflection
 * through Play. Name order puts ca_ to cd_ after c_ and before d_, so they act on the player c_
 * spawned and moved. cc_ walks down from where c_ left it, and cca_ starts from wherever cc_ left
 * it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Plays the MIDlet through the keys a player presses. The game keeps its state in statics, so the
 * steps run in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest extends Play {

    @Test
    public void a_runsItsFrameLoop() throws Exception {
        long before = ((Long) field("frameTick")).longValue();
        // Polls up to 100 times at 100 ms, about 10 s, until more than five frames have passed
        // since the first reading.
        for (int i = 0; i < 100 && ((Long) field("frameTick")).longValue() <= before + 5; i++)
            Thread.sleep(100);
        assertTrue("frames are painted", ((Long) field("frameTick")).longValue() > before + 5);
    }

    @Test
    public void b_showsTheMainMenu() throws Exception {
        mainMenu();
        // The main menu's header is compared with string 11 of the bank.
        assertEquals("its title is string 11", GameCanvas.getString(11), field("headerText"));
    }

    @Test
    public void c_newGameShowsThePlayerOnTheMap() throws Exception {
        press(-5);
        // From the main menu, -5 starts the level, and state 7 must come within 60 s.
        assertTrue("New game loads the level", waitFor(7, 60));
        Actor player = (Actor) field("player");
        assertNotNull(player);
        assertTrue("the player stands on the map", player.x > 0 && player.y > 0);
        // Waits the same 6 s that Play.newGame waits before the player is walked.
        Thread.sleep(6000);
        int x = player.x;
        // The camera value is kept as a boxed object, so it is compared with equals after the
        // walk. Coordinates carry 8 fractional bits, so 180 << 8 is 180 whole units.
        Object camera = field("cameraFixedX");
        // about a block to the right, however busy the machine, so that cc_'s walk down passes
        // out of reach of the traders of block 57, whom 0 would go to
        for (int i = 0; i < 40 && player.x < x + (180 << 8); i++)
            press(-4);
        assertTrue("the right key walks the player right", player.x > x);
        assertTrue("the camera follows", !camera.equals(field("cameraFixedX")));
    }

    @Test
    public void d_savesAndLoadsTheGame() throws Exception {
        set("playerCash", Integer.valueOf(1234567));
        // Saving with TRUE writes the record, and loading with FALSE reads it. Cash is overwritten
        // with 5 in between, so only the load can bring 1234567 back.
        assertEquals(Boolean.TRUE, call("saveOrLoadGame", boolean.class, Boolean.TRUE));
        set("playerCash", Integer.valueOf(5));
        assertEquals(Boolean.TRUE, call("saveOrLoadGame", boolean.class, Boolean.FALSE));
        assertEquals("the money comes back from the record", Integer.valueOf(1234567), field("playerCash"));
    }

    @Test
    public void e_stopsPaintingWhileHidden() throws Exception {
        GloftGAN2.game.hideNotify();
        long hidden = ((Long) field("frameTick")).longValue();
        // After 500 ms of hiding, the tick must still equal the value read when hideNotify
        // returned.
        Thread.sleep(500);
        assertEquals("no frame runs while hidden", hidden, ((Long) field("frameTick")).longValue());
        GloftGAN2.game.showNotify();
        for (int i = 0; i < 100 && ((Long) field("frameTick")).longValue() == hidden; i++)
            Thread.sleep(100);
        assertTrue("frames run again when shown", ((Long) field("frameTick")).longValue() > hidden);
    }

    @Test
    public void f_readsNoStringOutsideTheBank() throws Exception {
        // Both a negative index and one far past the bank give the empty string, as does the last
        // index below stringCount.
        assertEquals("", GameCanvas.getString(-1));
        assertEquals("", GameCanvas.getString(100000));
        assertEquals("the last of the bank", "", GameCanvas.getString(((Number) field("stringCount")).intValue() - 1));
    }

    @Test
    public void ca_peopleWalkTheirWay() throws Exception {
        // Waits up to 20 s for the first living kind 9 actor in list 2.
        Actor a = walker(20);
        assertNotNull("people come out on the streets", a);
        int x = a.x, y = a.y;
        Thread.sleep(2000);
        assertTrue("and walk", a.x != x || a.y != y);
    }

    @Test
    public void cb_aHostileOneGoesForThePlayer() throws Exception {
        Actor player = (Actor) field("player");
        Actor a = walker(5);
        a.attrs[3] = 0;
        // 4 << 8 puts the walker four whole units right of the player, on the same row.
        a.x = player.x + (4 << 8);
        a.y = player.y;
        int health = player.stats[0];
        a.setState(7, null);
        // Polls up to 5 s for the player's stat 0 to drop below its earlier value.
        for (int i = 0; i < 50 && player.stats[0] == health; i++)
            Thread.sleep(100);
        // State 0 is restored before the assert, so a failure does not leave the walker in state 7
        // for the later steps.
        a.setState(0, null);
        assertTrue("it comes up and hits the player", player.stats[0] < health);
    }

    @Test
    public void cc_thePlayerGetsIntoACarAndOut() throws Exception {
        for (int i = 0; i < 6; i++)
            press(-2);
        Actor walker = (Actor) field("player");
        // The cars are taken from list 3, and the first one whose attrs[0] is 6 is used.
        Actor car = ((Actor[]) field("actorLists"))[3];
        while (car.attrs[0] != 6)
            car = car.next;
        car.x = walker.x + (24 << 8);
        car.y = walker.y;
        press(Canvas.KEY_NUM0);
        // Getting in replaces the player field with the car actor, and getting out sets it back to
        // the walker.
        for (int i = 0; i < 100 && field("player") == walker; i++)
            Thread.sleep(100);
        assertTrue("0 walks the player to a car and in", field("player") != walker);
        press(Canvas.KEY_NUM0);
        for (int i = 0; i < 100 && field("player") != walker; i++)
            Thread.sleep(100);
        assertTrue("0 again gets it out", field("player") == walker);
    }

    @Test
    public void cca_theCameraLeadsAlongADiagonal() throws Exception {
        Actor player = (Actor) field("player");
        clearPassersBy(null);
        // Key 3 is held until attrs[1] is 2 and vy is negative, and is released only after the
        // reading.
        key(Canvas.KEY_NUM3, true);
        for (int i = 0; i < 100 && (player.attrs[1] != 2 || player.vy >= 0); i++)
            Thread.sleep(100);
        long tick = ((Long) field("frameTick")).longValue();
        // Two more frames must pass, so followX and followY include the diagonal move.
        for (int i = 0; i < 100 && ((Long) field("frameTick")).longValue() < tick + 2; i++)
            Thread.sleep(100);
        // 176 << 7 is 88 << 8, half of 176 in fixed point, so the lead is the follow point's
        // distance from the player centre less that half-size. The two leads must differ by under
        // 3072, which is 12 units.
        int aheadX = ((Integer) field("followX")).intValue() - (player.centerX() - (176 << 7));
        int aheadY = ((Integer) field("followY")).intValue() - (player.centerY() - (180 << 7));
        key(Canvas.KEY_NUM3, false);
        assertTrue("walking up and right, it leads as far on either axis",
                Math.abs(Math.abs(aheadX) - Math.abs(aheadY)) < 3072);
    }

    @Test
    public void cd_thePoliceCatchTheWantedPlayer() throws Exception {
        Actor player = (Actor) field("player");
        Actor a = walker(5);
        // The walker gets bit 0x20 and stands four units right of the player.
        a.flags |= 0x20;
        a.x = player.x + (4 << 8);
        a.y = player.y;
        assertEquals(Boolean.FALSE, field("playerBusted"));
        // The wanted level is set directly, and playerBusted is polled for up to 5 s.
        GameCanvas.wantedLevel = 1;
        for (int i = 0; i < 50 && !GameCanvas.playerBusted; i++)
            Thread.sleep(100);
        assertTrue("BUSTED", GameCanvas.playerBusted);
    }
}
