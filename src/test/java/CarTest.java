/*
 * Gets the walker into a parked car, then drives, rams and blows it up through key presses and
 * waits. The tests run in name order and share the static walker and car, so each step starts
 * where the one before left off and needs it to have passed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Drives the parked car with the keys: left alone it rolls to a stop, it runs people down, and shot
 * down it blows up. The steps build on each other.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CarTest extends Play {

    static Actor walker, car;

    @Test
    public void a_getsIntoACar() throws Exception {
        walker = newGame();
        for (int i = 0; i < 6; i++)
            press(-2);
        // Walks the fourth actor list to the first actor of kind 6, one of the kinds that blow up
        // when brought down.
        car = ((Actor[]) field("actorLists"))[3];
        while (car.attrs[0] != 6)
            car = car.next;
        getIn(car);
    }

    @Test
    public void b_leftAloneTheCarRollsToAStop() throws Exception {
        hold(-1, 1000);
        int speed = car.speed;
        // Waits up to a second for the speed to drop below what holding the key reached.
        for (int i = 0; i < 20 && car.speed >= speed; i++)
            Thread.sleep(50);
        assertTrue("up drives it, and let go it slows down", 0 < car.speed && car.speed < speed);
        for (int i = 0; i < 50 && car.speed != 0; i++)
            Thread.sleep(100);
        assertEquals("until it stands", 0, car.speed);
    }

    @Test
    public void c_drivingIntoAPersonHurtsIt() throws Exception {
        Actor a = walker(5);
        a.setState(2, null);
        int dir = car.attrs[1] << 1;
        // Each facing vector is 256 long, so times 24 it puts the walker 24 px ahead in 8.8 fixed
        // point.
        a.x = car.x + Actor.directions[dir] * 24;
        a.y = car.y + Actor.directions[dir + 1] * 24;
        int health = a.stats[0];
        hold(-1, 2000);
        assertTrue("it is hurt", a.stats[0] < health);
    }

    @Test
    public void d_aCarShotDownBlowsUp() throws Exception {
        for (int i = 0; i < 50 && car.speed != 0; i++)
            Thread.sleep(100);
        Actor a = walker(5);
        a.attrs[3] = 0;
        a.x = car.x + (8 << 8);
        a.y = car.y;
        int health = a.stats[0];
        // Health 1 with an unarmed walker in state 7: it goes for the player, the car, and its
        // first contact hit blows the car up.
        car.stats[0] = 1;
        a.setState(7, null);
        for (int i = 0; i < 50 && car.stats[0] > 0; i++)
            Thread.sleep(100);
        a.setState(0, null);
        assertEquals("a hit takes its last health", 0, car.stats[0]);
        assertTrue("the driver is thrown out", field("player") == walker && walker.stats[0] < 100);
        assertTrue("the blast hurts what stands next to the car", a.stats[0] < health);
        int x = walker.x;
        for (int i = 0; i < 4; i++)
            press(-4);
        assertTrue("and the driver gets up and walks", walker.x != x);
    }
}
