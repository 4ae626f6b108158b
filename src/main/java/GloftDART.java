/*
 * MIDlet entry point that keeps one GameScreen in static fields. The first startApp creates it,
 * makes it current and starts the game, and later starts show it again. pauseApp and destroyApp
 * hand pausing and stopping to the screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftDART extends MIDlet {

	public static GloftDART instance = null;
	public static GameScreen canvas = null;
	public static Display display = null;

	public GloftDART() {
		super();
		System.gc();
		Thread.yield();
		instance = this;
	}

	public void startApp() {
		if (canvas == null) {
			canvas = new GameScreen();
			Display.getDisplay(this).setCurrent(canvas);
			GameScreen.startGame();
		}
		else {
			// MicroEmulator ends setCurrent of the displayable already current with its hideNotify,
			// which would leave the game paused.
			if (Display.getDisplay(this).getCurrent() != canvas) {
				Display.getDisplay(this).setCurrent(canvas);
			}
			canvas.showNotify();
		}
	}

	public void pauseApp() {
		if (canvas != null) {
			canvas.hideNotify();
		}

	}

	public void destroyApp(boolean unconditional) {
		if (canvas != null) {
			GameScreen.stopGame();
		}
		// With canvas cleared, a later startApp would build a new GameScreen and call startGame
		// again.
		canvas = null;
		notifyDestroyed();
	}
}
