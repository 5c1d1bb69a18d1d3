/*
 * Runs the game's fixed-rate loop on its own thread and turns key events into a bit mask that game
 * code polls. The constructor loads font and glyph data from resource entries 0 and 1 before any
 * frame is drawn. start() launches run(), which each frame calls GameMain.update and then repaints
 * synchronously; paint hands drawing to GameMain.paint. The key fields are static and are zeroed
 * on start and on every hide or show, so keys held before losing the screen are dropped.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable
{
	/**
	 * Target frame length in milliseconds; run() waits out whatever part of it update and painting
	 * did not use.
	 */
	private static final int FRAME_TIME = 40;
	
	/**
	 * run() loops only while this still refers to its own thread, so replacing or clearing it ends
	 * the loop after the current frame; volatile makes that change visible to the loop thread.
	 */
	volatile Thread gameThread = null;
	
	/**
	 * Mask of keys currently held, maintained by setKey and read through isKeyDown.
	 */
	static int keyStates;
	static int pressedKeys;
	static int lastKeyStates;
	
	public static long currentTime;
	/**
	 * Set to 20 by showNotify, but run() treats any positive value as a request for a single 400
	 * ms sleep and then clears it.
	 */
	static int pauseFrames = 0;
	
	GameCanvas()
	{
		keyStates = 0;
		pressedKeys = 0;
		lastKeyStates = 0;
		
		GameMain.openResource("l");
		GameMain.loadFontData(new ByteArrayInputStream(GameMain.readEntry(0)));
		GameMain.loadGlyphData(new ByteArrayInputStream(GameMain.readEntry(1)));
		GameMain.closeResource();
	}
	
	protected final void paint(Graphics g)
	{
		GameMain.paint(g);
	}

	public static boolean isKeyDown(int bits)
	{
		if ((keyStates & bits) != 0)
			return true;
		return false;
	}

	public static boolean isPressed(int bits)
	{
		if ((pressedKeys & bits) != 0)
			return true;
		return false;
	}

	/**
	 * Keypad and soft keys get fixed bits, and the game action adds a direction or fire bit, so
	 * key 2 (0x4004) sets the same 0x4 bit as UP. A press first clears the four bits in 0x0F, so
	 * only the newest of those stays held; a release clears only that key's own bits.
	 */
	private void setKey(int keyCode, boolean pressed)
	{
		int key = 0;
		int action = 0;

		if (keyCode == -10)
			return;

		if (keyCode == Canvas.KEY_NUM1)
			key = 0x2000;
		else if (keyCode == Canvas.KEY_NUM2)
			key = 0x4004;
		else if (keyCode == Canvas.KEY_NUM3)
			key = 0x8000;
		else if (keyCode == Canvas.KEY_NUM4)
			key = 0x10001;
		else if (keyCode == Canvas.KEY_NUM5)
			key = 0x20010;
		else if (keyCode == Canvas.KEY_NUM6)
			key = 0x40002;
		else if (keyCode == Canvas.KEY_NUM7)
			key = 0x880000;
		else if (keyCode == Canvas.KEY_NUM8)
			key = 0x100008;
		else if (keyCode == Canvas.KEY_NUM9)
			key = 0x600000;
		else if (keyCode == Canvas.KEY_NUM0)
			key = 0x1000;
		else if (keyCode == Canvas.KEY_STAR)
			key = 0x800000;
		else if (keyCode == Canvas.KEY_POUND)
			key = 0x400000;
		else if (keyCode == FullCanvas.KEY_SOFTKEY1)
			key = 0x200;
		else if (keyCode == FullCanvas.KEY_SOFTKEY2)
			key = 0x400;

		if ((action = getGameAction(keyCode)) == Canvas.UP)
			key |= 0x4;
		else if (action == Canvas.DOWN)
			key |= 0x8;
		else if (action == Canvas.LEFT)
			key |= 0x1;
		else if (action == Canvas.RIGHT)
			key |= 0x2;
		else if (action == Canvas.FIRE)
			key |= 0x10;
		else if (action == Canvas.KEY_STAR)
			key |= 0x800000;
		else if (action == Canvas.KEY_POUND)
			key |= 0x400000;

		if (pressed)
		{
			keyStates &= ~0x0F;
			keyStates |= key;
		}
		else
		{
			keyStates &= ~key;
		}
	}

	protected final void keyPressed(int keyCode)
	{
		setKey(keyCode, true);
	}

	protected final void keyReleased(int keyCode)
	{
		setKey(keyCode, false);
	}

	protected final void hideNotify()
	{
		keyStates = 0;
		pressedKeys = 0;
		lastKeyStates = 0;
		
		GameMain.requestPause();
	}

	protected final void showNotify()
	{
		keyStates = 0;
		pressedKeys = 0;
		lastKeyStates = 0;
		
		GameMain.needsRepaint = true;
		
		// while the level data loads, paint one frame of the loading screen before painting normally
		if (GameMain.state == GameMain.STATE_LOADING_LEVEL)
		{
			// Switching state briefly makes the forced repaint draw the loading screen, then the
			// real state is restored.
			GameMain.state = GameMain.STATE_LOADING;
			repaint();
			serviceRepaints();
			GameMain.state = GameMain.STATE_LOADING_LEVEL;
		}
		
		repaint();
		// The platform may notify before the canvas is current, when there is nothing to service yet.
		if (isShown())
			serviceRepaints();
		pauseFrames = 20;
		
		GameMain.needsRepaint = false;
	}

	final synchronized void start()
	{
		keyStates = 0;
		pressedKeys = 0;
		lastKeyStates = 0;
		
		gameThread = new Thread(this);
		gameThread.start();
	}

	public final void run()
	{
		Thread currentThread = Thread.currentThread();

		try
		{
			while (currentThread == gameThread)
			{
				currentTime = System.currentTimeMillis();
				GameMain.update();
				repaint();
				serviceRepaints();
				
				long now = System.currentTimeMillis();

				if (pauseFrames > 0)
				{
					pauseFrames = 0;
					Thread.sleep(400);
				}
				// Example: if update and painting took 15 ms, the thread waits 25 ms; a frame that
				// ran 40 ms or longer only yields.
				if (now - currentTime < FRAME_TIME)
					synchronized (this)
					{
						wait(FRAME_TIME - (now - currentTime));
					}
				else
					Thread.yield();
			}
		}
		catch (Exception e)
		{
		}
	}
}
