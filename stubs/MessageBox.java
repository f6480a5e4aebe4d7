import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the outside message box component that the game calls statically from its menu
 * (GameCanvas states 5, 14 and 16); no registry serves it. It holds a few entries, so the game
 * shows the menu item that opens it, and it has no network.
 *
 * The states, as the callers read them: -1 makes the menu item show "ERROR!", 0 and 1 each show a
 * string of their own there, and any other the item's usual label; while the box is open, state 0
 * has the caller draw its title over the box and state 2 the same title in another palette. This
 * stand-in reports 0 while it shows its entries, 1 while it connects for the chosen entry, -1 once
 * that failed for want of a network, and 2 once back closed the box, unless it failed.
 *
 * The keys, as state 14 passes them: 21 up, 32 down, 23 left, 24 right, 25 confirm, 26 back, 0
 * none.
 */
final class MessageBox
{
	private static final String[] entries = { "Entry 1", "Entry 2", "Entry 3" };

	private static int width;
	private static int height;
	private static boolean opened;
	private static int state;
	private static int selected;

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
	 * True while the box holds entries, so the game shows the menu item that opens it.
	 */
	static boolean hasEntries()
	{
		return entries.length > 0;
	}

	/**
	 * Opens the box on its first entry. The text and the mode are not used.
	 */
	static void open(String text, int mode)
	{
		opened = true;
		state = 0;
		selected = 0;
	}

	/**
	 * Up or left and down or right choose an entry, confirm connects for it, back closes the box.
	 * Returns true once the box is closed.
	 */
	static boolean handleKey(int key)
	{
		// There is no network, so a connection fails on the next call.
		if (state == 1)
		{
			state = -1;
		}

		if (key == 21 || key == 23)
		{
			selected = (selected + entries.length - 1) % entries.length;
			state = 0;
		}
		else if (key == 32 || key == 24)
		{
			selected = (selected + 1) % entries.length;
			state = 0;
		}
		else if (key == 25)
		{
			state = 1;
		}
		else if (key == 26)
		{
			opened = false;

			if (state != -1)
			{
				state = 2;
			}
		}

		return !opened;
	}

	/**
	 * Draws a plain box with a white border over a black screen while the box is open: the
	 * entries, the chosen one on white, and under them what the connection does.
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

		for (int i = 0; i < entries.length; i++)
		{
			g.setColor(0xFFFFFF);

			if (i == selected)
			{
				g.fillRect(12, 14 + i * 16, width - 25, 15);
				g.setColor(0);
			}

			g.drawString(entries[i], 16, 15 + i * 16, Graphics.TOP | Graphics.LEFT);
		}

		g.setColor(0xFFFFFF);

		if (state == 1)
		{
			g.drawString("Connecting", width / 2, height - 14, Graphics.BOTTOM | Graphics.HCENTER);
		}
		else if (state == -1)
		{
			g.drawString("No network", width / 2, height - 14, Graphics.BOTTOM | Graphics.HCENTER);
		}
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
