import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Missions 3..9 of the level, each opened by the one before, played from their markers. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionTest extends Play {

    /** Steps on a mission's marker and presses 5 through its messages until the script's state. */
    static void start(int block, int frame, int state) throws Exception {
        ResultTest.stepOn(block, frame);
        assertTrue("the mission starts and reaches state " + state, ResultTest.pressUntil("missionCommand", state, 30));
    }

    /** Presses 5 through the messages until the block ends; its result. */
    static int result(int seconds) throws Exception {
        for (int i = 0; i < seconds * 4 && ResultTest.intField("blockResult") == 0; i++) {
            if (field("caption") != "")
                press(Canvas.KEY_NUM5);
            else
                Thread.sleep(250);
        }
        int result = ResultTest.intField("blockResult");
        for (int i = 0; i < 4 && ResultTest.intField("blockResult") != 0; i++)
            press(Canvas.KEY_NUM5);
        assertEquals("5 ends the result card", 0, ResultTest.intField("blockResult"));
        return result;
    }

    /** A hit from the player that takes all the actor's health, as a shot does. */
    static void kill(Actor a) throws Exception {
        assertNotNull(a);
        a.performAction(6 | a.stats[0] << 8, (Actor) field("player"));
    }

    /** Puts the player on an actor, as walking onto it does. */
    static void stepOn(Actor a) throws Exception {
        assertNotNull(a);
        Actor p = (Actor) field("player");
        p.x = a.x;
        p.y = a.y;
    }

    @Test
    public void a_missionZeroOpensTheFirst() throws Exception {
        newGame();
        // Shots raise no wanted level (cheat 3), so that no policeman comes.
        ((boolean[]) field("cheatFlags"))[3] = true;
        start(50, 0, 8);
        ResultTest.stepOn(43);
        assertEquals(500, result(30));
    }

    @Test
    public void b_cleanUp() throws Exception {
        start(57, 0, 1);
        assertEquals("the man is the target", GameCanvas.findScriptActor(2, -1, 0), field("missionTarget"));
        kill(GameCanvas.findScriptActor(2, -1, 0));
        assertTrue("then a package", ResultTest.pressUntil("missionCommand", 16, 10));
        stepOn(GameCanvas.findScriptActor(0, 2, 1));
        assertTrue("then the other packages", ResultTest.pressUntil("missionCommand", 24, 10));
        Actor second = GameCanvas.findScriptActor(0, 2, 3);
        stepOn(GameCanvas.findScriptActor(0, 2, 2));
        Thread.sleep(500);
        assertEquals("one is not enough", 24, ResultTest.intField("missionCommand"));
        stepOn(second);
        assertEquals("MISSION PASSED", 500, result(20));
    }

    /** Wrecks the van (state 3) and gets into the bomb car (state 32), which leads to state 4. */
    static Actor vanAndCar() throws Exception {
        start(41, 0, 3);
        Actor van = GameCanvas.findScriptActor(3, -1, 1);
        assertEquals("the van is the target", van, field("missionTarget"));
        kill(van);
        assertTrue("then the car", ResultTest.pressUntil("missionCommand", 32, 10));
        Actor car = getIn(GameCanvas.findScriptActor(3, -1, 0));
        assertTrue("then the spot", ResultTest.pressUntil("missionCommand", 4, 10));
        Thread.sleep(500);
        assertEquals("the gauge is the car's health", GameCanvas.getString(75), field("missionBarLabel"));
        assertEquals(car.stats[0], ResultTest.intField("missionBarValue"));
        return car;
    }

    @Test
    public void c_carBombWreckedFails() throws Exception {
        kill(vanAndCar());
        assertEquals("MISSION FAILED", -1, result(5));
        // The blast threw the driver out, hurt; it is healed, as the hospital would.
        ((Actor) field("player")).stats[0] = 100;
    }

    @Test
    public void d_carBomb() throws Exception {
        Actor car = vanAndCar();
        ResultTest.stepOn(40);
        Thread.sleep(500);
        press(Canvas.KEY_NUM0);
        assertTrue("out of the car", field("player") != car);
        assertEquals("left at the spot, the bomb counts down", GameCanvas.getString(69), field("missionBarLabel"));
        Actor walker = (Actor) field("player");
        walker.x += 300 << 8;
        assertEquals("and blows up: MISSION PASSED", 1000, result(20));
        assertTrue(car.stats[0] <= 0 && walker.stats[0] > 0);
    }

    @Test
    public void e_passengerKilledFails() throws Exception {
        start(48, 0, 40);
        assertTrue("the label shows the drop-offs", ((String) field("eventLabel")).startsWith(GameCanvas.getString(299)));
        kill(GameCanvas.findScriptActor(2, -1, 1));
        assertEquals("MISSION FAILED", -1, result(5));
    }

    @Test
    public void f_passenger() throws Exception {
        start(48, 0, 40);
        getIn(GameCanvas.findScriptActor(3, -1, 0));
        ResultTest.stepOn(32);
        assertEquals("MISSION PASSED", 500, result(20));
        assertEquals("and the label is gone", "", field("eventLabel"));
        press(Canvas.KEY_NUM0);
        assertEquals("the player gets out", Boolean.TRUE, field("onFoot"));
    }

    @Test
    public void g_debt() throws Exception {
        start(58, 1, 144);
        assertEquals(GameCanvas.getString(302), field("choiceQuestion"));
        int cash = GameCanvas.playerCash;
        press(-2);
        for (int i = 0; i < 3 && ResultTest.intField("missionCommand") == 144; i++)
            press(-6);
        assertEquals("Pay goes on in this mission", 6, ResultTest.intField("selectedIndex"));
        assertEquals("MISSION PASSED", 1, result(20));
        assertEquals("1000 taken", cash - 1000, GameCanvas.playerCash);
    }

    @Test
    public void h_visitorsTimeOut() throws Exception {
        start(56, 0, 72);
        assertTrue("the men come after 3 s", ResultTest.pressUntil("missionCommand", 168, 10));
        assertEquals(GameCanvas.getString(77), field("missionBarLabel"));
        assertEquals("MISSION FAILED when the time runs out", -1, result(40));
    }

    @Test
    public void i_visitors() throws Exception {
        start(56, 0, 168);
        kill(GameCanvas.findScriptActor(2, -1, 0));
        Thread.sleep(500);
        assertEquals("one is not enough", 168, ResultTest.intField("missionCommand"));
        kill(GameCanvas.findScriptActor(2, -1, 1));
        assertTrue("the timer is cleared", ResultTest.pressUntil("actionTimer", 0, 5));
        assertEquals("MISSION PASSED", 1000, result(20));
    }

    @Test
    public void j_sniper() throws Exception {
        start(56, 1, 2);
        assertEquals("the scope's round view", Boolean.TRUE, field("scopeMode"));
        Actor man = GameCanvas.findScriptActor(2, -1, 0);
        // the arrows move the scope until its crosshair is on the man, and 5 shoots; the
        // passers-by are kept out of the view, where one could stand between
        for (int i = 0; i < 60 && man.stats[0] > 0; i++) {
            clearPassersBy(man);
            int dx = (man.centerX() >> 8) + GameCanvas.offsetX - ResultTest.intField("scopeW") / 2;
            int dy = (man.centerY() >> 8) + GameCanvas.offsetY - ResultTest.intField("scopeH") / 2;
            if (Math.abs(dx) > 3)
                hold(dx > 0 ? -4 : -3, 150);
            else if (Math.abs(dy) > 3)
                hold(dy > 0 ? -2 : -1, 150);
            else
                hold(Canvas.KEY_NUM5, 300);
            Thread.sleep(400);
        }
        assertEquals("MISSION PASSED", 2000, result(20));
        assertEquals("and the view is back", Boolean.FALSE, field("scopeMode"));
    }

    /**
     * Mission 9 from its marker, on foot: into the orange car, and the blue one sets off; the player
     * drives off with it (up) or stands.
     */
    static Actor tail(boolean drive) throws Exception {
        if (field("onFoot") == Boolean.FALSE)
            press(Canvas.KEY_NUM0);
        // the cars of a try before are put out of the way, so that 0 takes the one of this try
        for (Actor a = ((Actor[]) field("actorLists"))[3]; a != null; a = a.next)
            a.x = a.y = 0;
        start(18, 0, 32);
        Actor car = GameCanvas.findScriptActor(3, -1, 1);
        Actor walker = (Actor) field("player");
        walker.x = car.x - (24 << 8);
        walker.y = car.y;
        key(Canvas.KEY_NUM0, true);
        for (int i = 0; i < 400 && field("player") != car; i++)
            Thread.sleep(10);
        if (drive)
            key(-1, true);
        key(Canvas.KEY_NUM0, false);
        assertTrue("in the orange car, the blue one is to be followed", ResultTest.pressUntil("missionCommand", 48, 10));
        return (Actor) field("missionTarget");
    }

    @Test
    public void k_tailLostFails() throws Exception {
        Actor blue = tail(false);
        assertEquals("MISSION FAILED when it gets away", -1, result(30));
        assertTrue("before the end of its row", blue.attrs[16] < GameCanvas.mapBytes[1].length);
    }

    @Test
    public void l_tail() throws Exception {
        Actor blue = tail(true);
        // up, all the way behind it
        for (int i = 0; i < 300 && blue.attrs[16] < GameCanvas.mapBytes[1].length && ResultTest.intField("blockResult") == 0; i++)
            Thread.sleep(100);
        key(-1, false);
        assertEquals("the blue car has driven its row", GameCanvas.mapBytes[1].length, blue.attrs[16]);
        assertEquals("MISSION PASSED", 1000, result(5));
    }
}
