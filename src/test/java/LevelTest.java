import static org.junit.Assert.assertTrue;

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
}
