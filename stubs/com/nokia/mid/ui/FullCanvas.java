/*
 * Stand-in for the Nokia UI API's full-screen canvas, which no registry serves: a plain MIDP
 * Canvas that covers the whole screen, so the game draws on every pixel.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
