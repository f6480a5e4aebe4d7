/*
 * Walks a new game's player to the trader places of block 57 and buys there, with the test methods
 * run in name order as one session. Each later test starts where the one before left the player,
 * with what it bought and its cash. Before each purchase the test sets playerCash directly, so
 * prices can be checked as exact differences. It reads the game's fields by name through field and
 * runs game methods by name through call.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The traders of block 57, below the spawn block, walked to from a new game: the market, a
 * property and the 25000 offer, opened with 0 and bought from with the keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TradeTest extends Play {

    /** Whether the player stands at a place of the given trade within the next few frames. */
    static boolean at(int trade) throws Exception {
        // Ten polls 40 ms apart, about 400 ms in all, for tradeKind to equal the trade.
        for (int i = 0; i < 10; i++) {
            if (GameCanvas.tradeKind == trade)
                return true;
            Thread.sleep(40);
        }
        return false;
    }

    /**
     * Walks with the key, the passers-by out of its way, until the player stands at the trade's
     * place, where message 58 shows.
     */
    static void walkTo(int key, int trade) throws Exception {
        // Up to 60 rounds. Each moves the passers-by aside, holds the key 150 ms, then polls at,
        // so one round can take about 550 ms.
        for (int i = 0; i < 60 && !at(trade); i++) {
            clearPassersBy(null);
            hold(key, 150);
        }
        // The 300 ms pause lets the place's message show before it is read.
        Thread.sleep(300);
        assertTrue("the player stands at the place", at(trade));
        assertEquals("message 58 shows", GameCanvas.getString(58), ((String[]) field("messages"))[0]);
    }

    @Test
    public void a_newGame() throws Exception {
        newGame();
    }

    @Test
    public void b_goodsAreBoughtAtTheMarket() throws Exception {
        walkTo(-2, 0);
        GameCanvas.playerCash = 1000;
        press(Canvas.KEY_NUM0);
        assertTrue("0 opens the market", waitFor(8, 3));
        // shopGoods[0] is the first goods' price. With a price of 120, the 1000 - 2 * price
        // checked below would be 760.
        short price = ((short[]) field("shopGoods"))[0];
        press(-5);          // the first goods, to buy
        press(-5);
        press(-4);          // two of them
        press(-4);
        press(-5);
        assertEquals("two are held", 2, ((short[]) field("heldGoods"))[1]);
        assertEquals("and paid for", 1000 - 2 * price, GameCanvas.playerCash);
        press(-7);
        assertTrue("the market closes", waitFor(7, 3));
    }

    @Test
    public void c_aPropertyIsRefusedWhenTheCashIsShort() throws Exception {
        walkTo(-4, 2);
        // 1000 is short of the 5000 asked, so the prompt only refuses, and the game stays in state
        // 7.
        GameCanvas.playerCash = 1000;
        press(Canvas.KEY_NUM0);
        assertEquals("0 offers the property, for 5000", Boolean.TRUE, field("tradePromptOpen"));
        press(-5);
        assertEquals("5 closes the refusal", Boolean.FALSE, field("tradePromptOpen"));
        assertEquals("nothing is paid", 1000, GameCanvas.playerCash);
        assertEquals("or held", -1, GameCanvas.propertyTable[5]);
        assertEquals(7, gameState());
    }

    @Test
    public void d_aPropertyIsBought() throws Exception {
        // Runs at the place where c left the player. With 1000 more than the price, 6000 - 5000
        // leaves 1000.
        GameCanvas.playerCash = 6000;
        press(Canvas.KEY_NUM0);
        assertEquals("0 offers the property", Boolean.TRUE, field("tradePromptOpen"));
        press(-1);          // Yes
        press(-5);
        assertTrue("its menu opens", waitFor(8, 3));
        assertEquals("for 5000", 1000, GameCanvas.playerCash);
        assertTrue("the property is held", GameCanvas.propertyTable[5] >= 0);
        assertEquals("and listed", 1, ((Number) field("listRowCount")).intValue());
        press(-7);
        assertTrue("the menu closes", waitFor(7, 3));
    }

    @Test
    public void e_theOfferOf25000IsBought() throws Exception {
        walkTo(-1, 3);
        // 40000 - 25000 leaves 15000. The account opened next costs 10 more, leaving 14990.
        GameCanvas.playerCash = 40000;
        press(Canvas.KEY_NUM0);
        assertEquals("0 makes the offer", Boolean.TRUE, field("tradePromptOpen"));
        press(-1);          // Yes
        press(-5);
        assertTrue("its menu opens", waitFor(8, 3));
        assertEquals("for 25000", 15000, GameCanvas.playerCash);
        assertEquals(Boolean.TRUE, field("bankJoined"));
        press(-5);          // New account
        press(-5);          // the first, Savings
        press(-3);          // Yes
        press(-5);
        short[] accounts = (short[]) field("bankAccounts");
        assertTrue("an account is open", accounts[0] >= 0);
        assertEquals("for the price listed, its upkeep times its level and one", 15000 - 10, GameCanvas.playerCash);
        assertEquals("and listed", 2, ((Number) field("listRowCount")).intValue());
        press(-7);
        assertTrue("the menu closes", waitFor(7, 3));
    }

    @Test
    public void ea_theListOfNewAccountsHoldsTheFreeSlotsOnly() throws Exception {
        press(Canvas.KEY_NUM0);
        assertTrue("0 opens the menu again", waitFor(8, 3));
        // Passing true runs a settlement before the accounts are browsed.
        call("settleAccounts", boolean.class, Boolean.TRUE);     // a settlement, which starts the account's period at 0
        press(-2);          // past the account held, New account
        press(-5);
        assertEquals(Boolean.TRUE, field("newAccountMode"));
        int last = 0;
        // The cursor moves down until itemSlot wraps back to 0, keeping the largest slot seen, so
        // six free slots give 5. The 30-round bound ends the loop if the slot never wraps.
        for (int i = 0, slot = -1; i < 30 && slot != 0; i++) {
            press(-2);
            slot = ((Number) field("itemSlot")).intValue();
            last = Math.max(last, slot);
        }
        assertEquals("the cursor runs over the six free slots and back to the first", 5, last);
        for (int i = 0; i < 10 && gameState() != 7; i++)
            press(-7);      // back to the accounts, and out
        assertTrue("the menu closes", waitFor(7, 3));
    }

    @Test
    public void f_aNegativeTotalCashesInWhatIsHeldOnce() throws Exception {
        // The amount brings the cash to exactly -100000: for 14990 held, -14990 - 100000 gives
        // -100000. Cashing in the property and the offer still leaves a debt, so the cash ends at
        // 0, and each is cashed in only once.
        call("addCash", int.class, Integer.valueOf(-GameCanvas.playerCash - 100000));
        assertEquals("the property is cashed in", -1, GameCanvas.propertyTable[55]);
        assertEquals("and the offer", Boolean.FALSE, field("bankJoined"));
        assertEquals("each once, short of the debt", 0, GameCanvas.playerCash);
    }
}
