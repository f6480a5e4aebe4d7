/*
 * Reaches the main menu's network item, opens its box, checks that the box stays open under keys,
 * and closes it back to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The main menu's network item (item 2), which opens the message box.
 */
public class NetworkItemTest extends Play {

    @Test
    public void theItemOpensTheBoxAndTheBoxClosesBackToTheMenu() throws Exception {
        mainMenu();
        // loadStep serves as the menu index here, and up to seven down presses move it to 2.
        for (int i = 0; i < 7 && ((Integer) field("loadStep")).intValue() != 2; i++)
            press(-2);
        assertEquals("the down key reaches the network item", 2, ((Integer) field("loadStep")).intValue());
        press(-5);
        assertTrue("the item opens the box", waitFor(14, 5));
        press(-2);
        press(-5);
        // A down press and -5 inside the box keep the state at 14.
        assertEquals("the box takes the keys and stays open", 14, gameState());
        press(-7);
        assertTrue("back closes the box", waitFor(5, 5));
        // Leaves 300 ms of frames before the header is read.
        Thread.sleep(300);
        assertEquals("onto the main menu", GameCanvas.getString(11), field("headerText"));
    }
}
