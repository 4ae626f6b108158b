import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Drives the MIDlet through the host's calls. Its classes live in the host's MIDlet class loader,
 * so they are reached by reflection. The methods run in name order: the last one ends the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

	private static J2SEDeviceDisplay display() {
		return (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
	}

	// The bounds (left, top, right, bottom) of the placeholder glyphs' yellow on the phone's screen,
	// null before the first paint or where there is none.
	private static int[] textBox() {
		Image screen = display().getDisplayImage();
		if (screen == null) {
			return null;
		}
		int w = screen.getWidth();
		int h = screen.getHeight();
		int[] rgb = new int[w * h];
		screen.getRGB(rgb, 0, w, 0, 0, w, h);
		int[] box = { w, h, -1, -1 };
		for (int i = 0; i < rgb.length; i++) {
			// Only pure yellow counts; the top byte, the alpha, is masked off.
			if ((rgb[i] & 0xFFFFFF) == 0xFFFF00) {
				box[0] = Math.min(box[0], i % w);
				box[1] = Math.min(box[1], i / w);
				box[2] = Math.max(box[2], i % w);
				box[3] = Math.max(box[3], i / w);
			}
		}
		// box[2] is still -1 when no pixel matched.
		return box[2] < 0 ? null : box;
	}

	// Waits for two reads in a row to agree, so that no paint is caught half-way.
	private static int[] waitForText() throws InterruptedException {
		Host.start();
		for (int i = 0; i < 100; i++) {
			int[] box = textBox();
			Thread.sleep(50);
			// A second read 50 ms later must agree, so a half-drawn frame is never returned. The
			// wait gives up with null after about five seconds.
			if (box != null && Arrays.equals(box, textBox())) {
				return box;
			}
		}
		return null;
	}

	private static void blankScreen() {
		Image screen = display().getDisplayImage();
		Graphics g = screen.getGraphics();
		// Red over the whole image, so a later textBox finds yellow only if the game paints again.
		g.setColor(0xFF0000);
		g.fillRect(0, 0, screen.getWidth(), screen.getHeight());
	}

	@Test
	public void test1StartShowsTheTextWrappedAndCentred() throws Exception {
		int[] box = waitForText();
		assertNotNull(box);
		Rectangle canvas = display().getDisplayPaintable();
		// For inclusive bounds the box's centre is (left + right + 1) / 2; it must lie within a
		// pixel of the canvas centre.
		assertEquals(canvas.x + canvas.width / 2.0, (box[0] + box[2] + 1) / 2.0, 1);
		assertEquals(canvas.y + canvas.height / 2.0, (box[1] + box[3] + 1) / 2.0, 1);
		// Three 8-pixel lines two pixels apart: the '|' break and one wrap.
		assertEquals(3 * 8 + 2 * 2, box[3] - box[1] + 1);
		// The canvas's top-left pixel must be black, the colour paint clears to.
		assertEquals(0, Host.pixel(display().getDisplayImage(), canvas.x, canvas.y));
	}

	@Test
	public void test2ReadSectionAtAnOffsetThenBackwards() throws Exception {
		waitForText();
		Class<?> loader = MIDletBridge.getMIDletAccess().midlet.getClass().getClassLoader().loadClass("ResourceLoader");
		Method readSection = loader.getMethod("readSection", int.class, boolean.class);
		byte[] charMap = (byte[]) readSection.invoke(null, 1, false);
		assertEquals(256, charMap.length);
		assertEquals('A' - 33, charMap['A']);
		byte[] font = (byte[]) readSection.invoke(null, 0, false);
		assertEquals(728, font.length);
		assertEquals(1, font[0]);
		assertEquals(0x11, font[727]);
	}

	@Test(timeout = 20000)
	public void test3PauseResumeExit() throws Exception {
		waitForText();
		MIDletAccess access = MIDletBridge.getMIDletAccess();
		Field canvasField = access.midlet.getClass().getField("canvas");
		Object canvas = canvasField.get(null);
		access.pauseApp();
		Thread.sleep(200);
		blankScreen();
		// While paused the game stops repainting, so the red fill stays and no yellow appears.
		Thread.sleep(500);
		assertNull(textBox());

		// The host may paint once on its own when the MIDlet resumes; the game keeps repainting.
		access.startApp();
		assertSame(canvas, canvasField.get(null));
		assertNotNull(waitForText());
		blankScreen();
		assertNotNull(waitForText());

		Field threadField = canvas.getClass().getDeclaredField("thread");
		threadField.setAccessible(true);
		Thread thread = (Thread) threadField.get(null);
		access.destroyApp(true);
		// destroyApp must have joined the game thread before it returns.
		assertFalse(thread.isAlive());
		assertNull(canvasField.get(null));
	}
}
