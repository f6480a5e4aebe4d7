package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves. Only
 * getDirectGraphics, the one member the game calls, is here.
 */
public class DirectUtils
{
	/**
	 * Returns a DirectGraphics that draws through g.
	 */
	public static DirectGraphics getDirectGraphics(Graphics g)
	{
		return new DirectGraphics(g);
	}
}
