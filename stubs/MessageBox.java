import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the outside message box component that the game calls statically from its menu
 * (GameCanvas states 5, 14 and 16); no registry serves it. It has no network and no entries.
 *
 * The states, as the callers read them: -1 makes the menu item show "ERROR!", 0 and 1 each show a
 * string of their own there, and any other the item's usual label; while the box is open, state 0
 * has the caller draw its title over the box and state 2 the same title in another palette. This
 * stand-in reports 0 from init until a key closes the open box, then 2 until it is opened again.
 */
final class MessageBox
{
	private static int width;
	private static int height;
	private static boolean opened;
	private static int state;

	/**
	 * The box covers a screen of width x height. The MIDlet and the canvas are not needed here.
	 */
	static void init(MIDlet midlet, Canvas canvas, int w, int h)
	{
		width = w;
		height = h;
		opened = false;
		state = 0;
	}

	/**
	 * Always false: there are no entries, so the game hides the menu item that opens the box.
	 */
	static boolean hasEntries()
	{
		return false;
	}

	/**
	 * Opens the box. The text and the mode are not used.
	 */
	static void open(String text, int mode)
	{
		opened = true;
		state = 0;
	}

	/**
	 * Any key other than 0 closes the box. Returns true once the box is closed.
	 */
	static boolean handleKey(int key)
	{
		if (opened && key != 0)
		{
			opened = false;
			state = 2;
		}

		return !opened;
	}

	/**
	 * Draws a plain box with a white border over a black screen while the box is open.
	 */
	static void paint(Graphics g)
	{
		if (!opened)
		{
			return;
		}

		g.setColor(0);
		g.fillRect(0, 0, width, height);
		g.setColor(0xFFFFFF);
		g.drawRect(8, 8, width - 17, height - 17);
	}

	static int getState()
	{
		return state;
	}

	static void drawImage(Graphics g, Image image, int x, int y, int anchor)
	{
		g.drawImage(image, x, y, anchor);
	}
}
