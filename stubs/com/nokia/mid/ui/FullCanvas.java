// Stand-in for the phone's own com.nokia.mid.ui.FullCanvas (Nokia UI API), which no registry serves.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
	public static final int KEY_SOFTKEY1 = -6;
	public static final int KEY_SOFTKEY2 = -7;

	protected FullCanvas()
	{
		// A full canvas covers the whole display, with no title or ticker.
		setFullScreenMode(true);
	}
}
