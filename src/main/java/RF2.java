/*
 * MIDlet entry point that records itself in instance and resets game state on construction, makes
 * GameMain.canvas current on each start, and forwards pausing and destruction to GameMain.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class RF2 extends MIDlet
{
	static RF2 instance = null;

	public RF2()
	{
		instance = this;
		GameMain.reset();
	}

	protected final void destroyApp(boolean unconditional)
	{
		GameMain.collectGarbage();
	}

	final void exit()
	{
		destroyApp(false);
		notifyDestroyed();
	}

	protected final void startApp() throws MIDletStateChangeException
	{
		GameMain.startGame();
		Display.getDisplay(this).setCurrent(GameMain.canvas);
	}

	protected final void pauseApp()
	{
		GameMain.requestPause();
	}
}
