import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;

/**
 * What the tests share: starts the MIDlet as the README's headless command does, in this JVM,
 * and reads, sets and presses what a player's game holds. Surefire gives each test class a JVM
 * of its own, as the game keeps its state in statics.
 */
public abstract class Play {

    @BeforeClass
    public static void startMidlet() throws Exception {
        Thread emulator = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(new String[] { "--appclassloader", "system",
                        "--propertiesjad", "src/main/GloftGAN2.jad", "GloftGAN2" });
            }
        };
        emulator.setDaemon(true);
        emulator.start();
        for (int i = 0; i < 100 && GloftGAN2.game == null; i++)
            Thread.sleep(100);
        assertNotNull("the MIDlet creates its canvas", GloftGAN2.game);
    }

    static Object field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static int gameState() throws Exception {
        return ((Integer) field("gameState")).intValue();
    }

    /** Presses and releases a key, leaving the game a few frames to see each. */
    static void press(int keyCode) throws Exception {
        hold(keyCode, 200);
        Thread.sleep(300);
    }

    /** Holds a key down for the given time, then lets go. */
    static void hold(int keyCode, int millis) throws Exception {
        key(keyCode, true);
        Thread.sleep(millis);
        key(keyCode, false);
    }

    /** Puts a key down or lets it go. */
    static void key(int keyCode, boolean down) throws Exception {
        Method m = Canvas.class.getDeclaredMethod(down ? "keyPressed" : "keyReleased", int.class);
        m.setAccessible(true);
        m.invoke(GloftGAN2.game, keyCode);
    }

    /** Waits up to the given seconds for the game to reach a state. */
    static boolean waitFor(int state, int seconds) throws Exception {
        for (int i = 0; i < seconds * 10; i++) {
            if (gameState() == state)
                return true;
            Thread.sleep(100);
        }
        return false;
    }

    static Object call(String name, Class type, Object argument) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name, type);
        m.setAccessible(true);
        return m.invoke(null, argument);
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** From the start: the sound question and the title, to the main menu. */
    static void mainMenu() throws Exception {
        assertTrue("the intro ends on the sound question", waitFor(3, 30));
        press(Canvas.KEY_NUM5);
        assertTrue("the title screen follows", waitFor(4, 5));
        press(-5);
        assertTrue("the main menu opens", waitFor(5, 5));
    }

    /** From the start: the main menu and New game, until the player can walk. */
    static Actor newGame() throws Exception {
        mainMenu();
        press(-5);
        assertTrue("New game loads the level", waitFor(7, 60));
        Thread.sleep(6000);
        return (Actor) field("player");
    }

    /** Brings the car beside the walking player and gets in with 0. */
    static Actor getIn(Actor car) throws Exception {
        assertNotNull(car);
        Actor walker = (Actor) field("player");
        // the other cars are put out of the way, so that 0 takes this one
        for (Actor a = ((Actor[]) field("actorLists"))[3]; a != null; a = a.next)
            if (a != car)
                a.x = a.y = 0;
        car.x = walker.x + (24 << 8);
        car.y = walker.y;
        car.setFacing(0);
        press(Canvas.KEY_NUM0);
        for (int i = 0; i < 100 && field("player") != car; i++)
            Thread.sleep(100);
        assertTrue("0 gets the player into the car", field("player") == car);
        return car;
    }

    /**
     * The people and cars that the level sends by at random (the ones with no spawn slot: walkers,
     * traffic, police) are put out of the way, but for a, so that none stands in the player's walk
     * or goes for it.
     */
    static void clearPassersBy(Actor a) throws Exception {
        for (int i = 2; i < 4; i++)
            for (Actor o = ((Actor[]) field("actorLists"))[i]; o != null; o = o.next)
                if (o.spawnId == -1 && o != field("player") && o != a)
                    o.x = o.y = 0;
    }

    /** The first walker (kind 9) in the people's list, waiting up to the given seconds. */
    static Actor walker(int seconds) throws Exception {
        for (int i = 0; i < seconds * 10; i++) {
            for (Actor a = ((Actor[]) field("actorLists"))[2]; a != null; a = a.next)
                if (a.attrs[0] == 9 && a.stats[0] > 0)
                    return a;
            Thread.sleep(100);
        }
        return null;
    }
}
