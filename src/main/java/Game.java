/*
 * Holds the running MIDlet in a static field and switches screens. setScreen shows a Displayable
 * and restarts a Timer that runs a RepaintTask for it every 90 ms, so only the newest screen gets
 * frames. The constructor opens on GameCanvas2, and exit cancels the timer before notifying
 * destruction. Static helpers convert device key codes, map codes and number keys to Canvas game
 * actions, and map actions back to codes. The repainting flag is shared between the timer thread
 * and each screen's renderFrame.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet
{
	public Game()
	{
		// instance must be set before setScreen, which passes it to Display.getDisplay.
		instance = this;
		setScreen(new GameCanvas2());
	}

	public void startApp()
	{
	}

	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
	}

	public static void exit()
	{
		if (frameTimer != null) frameTimer.cancel();
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	// Set display to given screen
	public static void setScreen(Displayable screen)
	{
		if (frameTimer != null) // stop sending repaint events for previous screen
		{
			frameTimer.cancel();
			frameTimer = null;
		}
		if (frameTask != null)
		{
			frameTask.cancel();
			frameTask = null;
		}

		Display.getDisplay(instance).setCurrent(screen);

		// A fresh Timer is needed because a cancelled Timer cannot schedule again. The period 1000
		// / 11 is 90 ms by integer division.
		frameTimer = new Timer();
		frameTask = new RepaintTask(screen);
		// (re)start new repaint task running
		frameTimer.schedule(frameTask, 0, 1000 / 11); // 11fps
	}

	// Translate Minisoyo key code into system one
	public static int minisoyoKeyConvert(int keyCode)
	{
		// Example: -3 becomes -2, which minisoyoGameAction turns into LEFT. -6 becomes -21, which
		// maps to no action.
		if (keyCode == -6) return -21;
		else if (keyCode == -7) return -22;
		else if (keyCode == -5) return -20;
		else if (keyCode == -1) return -1;
		else if (keyCode == -2) return -6;
		else if (keyCode == -3) return -2;
		else if (keyCode == -4) return -5;
		return keyCode; // no match, so just return original key code
	}
	// Map converted key codes and number keys to game actions
	public static int minisoyoGameAction(int keyCode)
	{
		// Both converted soft keys give 0, the same result as an unmatched code.
		if (keyCode == -21) return 0;
		else if (keyCode == -22) return 0;
		else if (keyCode == -20 || keyCode == Canvas.KEY_NUM5) return Canvas.FIRE;
		else if (keyCode == -1 || keyCode == Canvas.KEY_NUM2) return Canvas.UP;
		else if (keyCode == -6 || keyCode == Canvas.KEY_NUM8) return Canvas.DOWN;
		else if (keyCode == -2 || keyCode == Canvas.KEY_NUM4) return Canvas.LEFT;
		else if (keyCode == -5 || keyCode == Canvas.KEY_NUM6) return Canvas.RIGHT;
		else if (keyCode == Canvas.KEY_POUND) return Canvas.GAME_D;
		else if (keyCode == Canvas.KEY_STAR) return Canvas.GAME_C;
		else if (keyCode == Canvas.KEY_NUM9) return Canvas.GAME_B;
		else if (keyCode == Canvas.KEY_NUM7) return Canvas.GAME_A;
		return 0;
	}
	// Map a game action back to its key code
	public static int minisoyoKeyCode(int gameAction)
	{
		// Returns converted codes, not raw ones. UP gives -1, which minisoyoGameAction maps back
		// to UP.
		if (gameAction == Canvas.UP) return -1;
		if (gameAction == Canvas.DOWN) return -6;
		else if (gameAction == Canvas.LEFT) return -2;
		else if (gameAction == Canvas.RIGHT) return -5;
		else if (gameAction == Canvas.FIRE) return -20;
		else if (gameAction == Canvas.GAME_A) return Canvas.KEY_NUM7;
		else if (gameAction == Canvas.GAME_B) return Canvas.KEY_NUM9;
		else if (gameAction == Canvas.GAME_C) return Canvas.KEY_STAR;
		else if (gameAction == Canvas.GAME_D) return Canvas.KEY_POUND;
		else return 0;
	}

	static Game instance;
	static Displayable currentScreen = null;
	static Displayable pendingScreen = null;
	static boolean running = true;
	/**
	 * volatile so the RepaintTask wait loop on the timer thread sees changes made by renderFrame.
	 */
	static volatile boolean repainting = false;
	static RepaintTask frameTask;
	static Timer frameTimer;
}
