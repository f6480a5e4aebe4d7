/*
 * Drives one running game through a mission's result cards, with the test methods run in name
 * order so each starts from the state the one before it left: a new game, mission 0 won for its
 * MISSION PASSED card, then mission 2's walk lost to the rival, retried from Retry?, and won. The
 * helpers move the player through GameCanvas's tile methods by reflection and read the game's
 * fields by name through field. They press 5 whenever a caption waits, so scripted messages do not
 * stall a mission.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The result cards of a mission: MISSION PASSED / FAILED and the walk's Retry. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResultTest extends Play {

    /** Puts the player on frame 0 of a block, where a mission's marker or goal is. */
    static void stepOn(int block) throws Exception {
        stepOn(block, 0);
    }

    /**
     * tileX and tileY are static, so they are invoked with a null receiver. 12 * 256 adds 12 px in
     * the same fixed-point units, with 8 fraction bits (TextScreenTest shifts tileX right by 8 to
     * get pixels). That sets the player at the centre of the 24 px marker square.
     */
    static void stepOn(int block, int frame) throws Exception {
        Method x = GameCanvas.class.getDeclaredMethod("tileX", int.class, int.class);
        Method y = GameCanvas.class.getDeclaredMethod("tileY", int.class, int.class);
        Actor p = (Actor) field("player");
        p.x = ((Integer) x.invoke(null, block, frame)).intValue() + 12 * 256;
        p.y = ((Integer) y.invoke(null, block, frame)).intValue() + 12 * 256;
    }

    static int intField(String name) throws Exception {
        return ((Number) field(name)).intValue();
    }

    /** Presses 5 through the mission's messages until the script reaches the given state. */
    static boolean pressUntil(String name, int value, int seconds) throws Exception {
        // Each of the seconds * 2 rounds either presses 5 to dismiss a shown caption or sleeps 500
        // ms, so with no captions the wait is about the given seconds: 30 gives up to 60 rounds.
        // The field is checked before acting, so a state already reached returns true at once.
        for (int i = 0; i < seconds * 2; i++) {
            if (intField(name) == value)
                return true;
            if (field("caption") != "")
                press(Canvas.KEY_NUM5);
            else
                Thread.sleep(500);
        }
        return false;
    }

    @Test
    public void a_newGame() throws Exception {
        newGame();
    }

    @Test
    public void b_fiveEndsTheResultCard() throws Exception {
        stepOn(50);
        assertTrue("mission 0 starts and its camera shows the goal", pressUntil("missionCommand", 8, 30));
        stepOn(43);
        // Up to 60 rounds, each a press or a 250 ms sleep, until a result card sets blockResult.
        for (int i = 0; i < 60 && intField("blockResult") == 0; i++) {
            if (field("caption") != "")
                press(Canvas.KEY_NUM5);
            else
                Thread.sleep(250);
        }
        assertEquals("MISSION PASSED pays 500", 500, intField("blockResult"));
        // frameTick counts the game's frames, so the difference taken below is how long the card
        // stayed after the payout showed.
        long shown = ((Long) field("frameTick")).longValue();
        // The first press shows the whole card (phase 50), the next one ends it.
        for (int i = 0; i < 3 && intField("blockResult") != 0; i++)
            press(Canvas.KEY_NUM5);
        long frames = ((Long) field("frameTick")).longValue() - shown;
        assertEquals("5 ends the card", 0, intField("blockResult"));
        assertTrue("before it would close by itself at phase 81: " + frames, frames < 81);
    }

    @Test
    public void c_aRivalFirstFailsTheWalkAndRetrysYesRestartsIt() throws Exception {
        // mission 0 opened mission 2, whose marker is at frame 1 of block 50
        stepOn(50, 1);
        assertTrue("mission 2 starts its walk (command 80) and reloads the level", waitFor(6, 10));
        assertTrue("the walk's level loads", waitFor(7, 60));
        assertEquals("the countdown and the walk (command 88) run", 88, intField("missionCommand"));
        // Waits up to 30 s for the countdown timer to run out. The extra second lets a result set
        // just after the countdown show before it is checked.
        for (int i = 0; i < 120 && intField("actionTimer") > 0 && intField("blockResult") == 0; i++)
            Thread.sleep(250);
        Thread.sleep(1000);
        assertEquals("the walk goes on after its countdown", 0, intField("blockResult"));
        // The player stands still, and the rival drives race 0's waypoints to the end.
        Actor rival = ((Actor[]) field("actorLists"))[3];
        // The rival is the actor in list 3's linked chain whose attrs[0] is 7.
        while (rival.attrs[0] != 7)
            rival = rival.next;
        for (int i = 0; i < 150 && intField("blockResult") == 0; i++)
            Thread.sleep(100);
        // attrs[16] is compared with the length of the first mapBytes row, the count of race 0's
        // waypoints.
        assertEquals("the rival has driven its whole row", GameCanvas.mapBytes[0].length, rival.attrs[16]);
        assertEquals("MISSION FAILED", -1, intField("blockResult"));
        // Phases up to 80 belong to the card itself. The presses stop as soon as the phase passes
        // 80, where Retry? shows.
        for (int i = 0; i < 5 && intField("phase") <= 80; i++)
            press(Canvas.KEY_NUM5);
        assertTrue("Retry? is offered", intField("phase") > 80 && intField("blockResult") == -1);
        // loadStep holds the chosen option, with 0 for Yes. Key -2 moves the choice to Yes.
        if (intField("loadStep") != 0)
            press(-2);
        assertEquals("Yes is chosen", 0, intField("loadStep"));
        press(Canvas.KEY_NUM5);
        assertEquals("Yes ends the card", 0, intField("blockResult"));
        assertEquals("the walk goes on as mission 2", 2, intField("selectedIndex"));
        assertEquals("from its countdown", 88, intField("missionCommand"));
        assertTrue("the countdown runs again", intField("actionTimer") > 0);
        assertEquals(Boolean.TRUE, field("raceMode"));
    }

    @Test
    public void d_aPlayerWhoDrivesAheadOfTheRivalWinsTheWalk() throws Exception {
        // Continues from c's retried walk: holding key -1 for up to 30 half-second rounds drives
        // the player ahead of the rival until the card shows.
        for (int i = 0; i < 30 && intField("blockResult") == 0; i++)
            hold(-1, 500);
        assertEquals("MISSION PASSED pays 500", 500, intField("blockResult"));
    }
}
