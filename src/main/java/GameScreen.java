import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas: its thread loads the section table, the font and the text, then repaints
 * while the game runs and is not paused.
 */
final class GameScreen extends Canvas implements Runnable {

	// Entries 0 and 1 are the font and its charMap in FONT, entry 2 the text in STRINGS.
	private static final int SECTION_COUNT = 3;

	private static Thread thread;

	private static volatile boolean running;

	private volatile boolean paused;

	// Set last, once the text is ready to draw.
	private volatile Sprite font;

	private byte[] text;

	static void startGame() {
		running = true;
		thread = new Thread(GloftDART.canvas);
		thread.start();
	}

	static void stopGame() {
		running = false;
		try {
			thread.join();
		} catch (InterruptedException e) {
		}
		thread = null;
	}

	protected void showNotify() {
		paused = false;
	}

	protected void hideNotify() {
		paused = true;
	}

	public void run() {
		try {
			InputStream in = getClass().getResourceAsStream("/TABLE");
			// Ten bytes per section entry, read in one go. If the read fails the thread ends, font
			// stays null and the screen stays black.
			ResourceLoader.sectionTable = new byte[SECTION_COUNT * 10];
			in.read(ResourceLoader.sectionTable);
			in.close();
		} catch (Exception e) {
			return;
		}
		Sprite loaded = new Sprite();
		loaded.load(ResourceLoader.readSection(0, false), 0);
		loaded.resetSpacing();
		Sprite.charMap = ResourceLoader.readSection(1, false);
		text = loaded.wrapText(ResourceLoader.readSection(2, false), getWidth());
		// Written after text, so that paint, on another thread, sees the wrapped text once its
		// volatile read of font is non-null.
		font = loaded;
		while (running) {
			if (!paused) {
				repaint();
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
	}

	protected void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (font != null) {
			Sprite.setGraphics(g);
			// 1 | 2 is Graphics.HCENTER | VCENTER, which centres the wrapped block on the canvas.
			font.drawWrappedText(text, getWidth() >> 1, getHeight() >> 1, 1 | 2);
		}
	}
}
