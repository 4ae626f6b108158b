import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Starts MicroEmulator once in this JVM with the GloftDART MIDlet, and reads images back. */
final class Host {

	private static boolean started;

	static synchronized void start() {
		if (!started) {
			// Runs once per JVM; later tests share its display and MIDlet.
			Headless.main(new String[] { "GloftDART" });
			started = true;
		}
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}
}
