import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Sprites built by hand, drawn into a host Image through the Nokia stand-in. The methods run in
 * name order, so that text is drawn before anything has wrapped text.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SpriteTest {

	private static final int RED = 0xFF0000, BLUE = 0x0000FF, YELLOW = 0xFFFF00, GREEN = 0x00FF00,
			WHITE = 0xFFFFFF;

	// Modules 0 (4x2) and 1 (2x2), red in their top-left pixel and blue elsewhere in palette 0,
	// yellow and green in palette 1. Frame 0 is module 0 at (1, 2), advance 5; frame 1 is module 1
	// mirrored by its part's own flag, advance 3. Animation 0 holds element 7, animation 1
	// elements 8 and 9, the last frame 0 at (3, 4).
	private static final byte[] SPRITE = { 2, 4, 2, 2, 2,
			2, 0, 0, 1, 2, 0, 1, 0, 0, 1,
			2, 1, 1, 1, 5, 0, 3, 0,
			3, 0, 1, 7, 0, 0, 0, 0, 8, 0, 0, 0, 0, 9, 3, 4, 0,
			2, 1, 2,
			2, 2, 0x0F, (byte) 0xF0, 0x00, (byte) 0xFF, (byte) 0xF0, (byte) 0xF0, (byte) 0xF0, (byte) 0xFF,
			4, 0, 0x10, 0, 0, 0, 2, 0, 0x10, 0 };

	// The high byte of palette 0's blue, which holds its alpha.
	private static final int BLUE_ALPHA = 46;

	private static Sprite load(byte[] bytes, int pos) {
		byte[] data = new byte[pos + bytes.length];
		// Filler before pos, so a load that ignored pos would read the wrong tables.
		for (int i = 0; i < pos; i++) {
			data[i] = 7;
		}
		System.arraycopy(bytes, 0, data, pos, bytes.length);
		Sprite sprite = new Sprite();
		sprite.load(data, pos);
		return sprite;
	}

	private static Image image() {
		Host.start();
		Image image = Image.createImage(40, 40);
		Sprite.setGraphics(image.getGraphics());
		return image;
	}

	@Test
	public void drawPlacesFlipsAndRecoloursFrames() {
		Sprite sprite = load(SPRITE, 0);
		Image image = image();
		sprite.drawFrame(0, 5, 5, 0);
		assertEquals(RED, Host.pixel(image, 6, 7));
		assertEquals(BLUE, Host.pixel(image, 9, 8));
		// Module 0 is 4 wide and starts at x 6, so x 10 is past it and shows the Image's white.
		assertEquals(WHITE, Host.pixel(image, 10, 7));
		// Mirrored, the part lies left of x by its offset and width, its red on the right.
		sprite.drawFrame(0, 30, 5, 1);
		assertEquals(RED, Host.pixel(image, 28, 7));
		assertEquals(BLUE, Host.pixel(image, 25, 7));
		sprite.drawFrame(0, 5, 30, 2);
		// Flipped vertically, the part spans y 26 to 27 with its red on the lower row.
		assertEquals(RED, Host.pixel(image, 6, 27));
		assertEquals(BLUE, Host.pixel(image, 6, 26));
		// Frame 1's part mirrors itself; the caller's flip cancels that out.
		sprite.drawFrame(1, 20, 20, 0);
		assertEquals(RED, Host.pixel(image, 21, 20));
		assertEquals(BLUE, Host.pixel(image, 20, 20));
		sprite.drawFrame(1, 20, 30, 1);
		assertEquals(RED, Host.pixel(image, 18, 30));
		assertEquals(BLUE, Host.pixel(image, 19, 30));
		sprite.setPalette(1);
		// Animation 1's second element is frame 0 at (3, 4), so its module starts at (30 + 3 + 1,
		// 30 + 4 + 2).
		sprite.drawElement(1, 1, 30, 30, 0);
		assertEquals(YELLOW, Host.pixel(image, 34, 36));
		assertEquals(GREEN, Host.pixel(image, 35, 36));
	}

	@Test
	public void freedPixelDataLeavesCachedFramesDrawable() {
		Sprite sprite = load(SPRITE, 0);
		// Frame 0 is cached before the pixel data is dropped; drawFrame must then use the cache.
		sprite.cacheFrame(0, 0, -1, 0);
		sprite.clearPixelData();
		Image image = image();
		sprite.drawFrame(0, 5, 5, 0);
		assertEquals(RED, Host.pixel(image, 6, 7));
	}

	@Test
	public void loadReadsTheTablesAtAnyPositionAndTurnsOnAlpha() {
		for (int pos = 0; pos <= 3; pos += 3) {
			Sprite sprite = load(SPRITE, pos);
			assertEquals(1, sprite.getGroupSize(0));
			assertEquals(2, sprite.getGroupSize(1));
			assertEquals(7, sprite.getElementId(0, 0));
			assertEquals(9, sprite.getElementId(1, 1));
		}
		// A group of 129 elements: its size byte is unsigned, so the next group starts at 129.
		byte[] big = new byte[SPRITE.length + 127 * 5];
		System.arraycopy(SPRITE, 0, big, 0, 23);
		// 130 elements with ids 0 to 129 at every fifth byte; read signed, this count would be
		// -126.
		big[23] = (byte) 130;
		for (int i = 0; i < 130; i++) {
			big[26 + i * 5] = (byte) i;
		}
		// Group 0 holds 129 elements, so group 1 begins at element 129.
		System.arraycopy(new byte[] { 2, (byte) 129, 1 }, 0, big, 675, 3);
		System.arraycopy(SPRITE, 43, big, 678, SPRITE.length - 43);
		assertEquals(129, load(big, 0).getElementId(1, 0));
		// A colour that is not fully opaque is drawn with its alpha: the background shows.
		byte[] bytes = SPRITE.clone();
		bytes[BLUE_ALPHA] = 0;
		Image image = image();
		load(bytes, 0).drawFrame(0, 5, 5, 0);
		assertEquals(RED, Host.pixel(image, 6, 7));
		// (7, 7) is blue with its alpha cleared, so the white background shows.
		assertEquals(WHITE, Host.pixel(image, 7, 7));
	}

	@Test
	public void textDrawsGlyphsAtItsAnchorsLinesAndPalettes() {
		Sprite font = load(SPRITE, 0);
		Sprite.charMap = new byte[256];
		// Every other byte maps to frame 0, so 'A' draws frame 0 and 'B' frame 1.
		Sprite.charMap['B'] = 1;
		Image image = image();
		font.drawString("AB", 2, 2, 0);
		assertEquals(RED, Host.pixel(image, 3, 4));
		// A advances 5, so B is drawn at x 7 and its self-mirrored part puts red at x 8.
		assertEquals(RED, Host.pixel(image, 8, 2));
		// "AB" is 8 wide and 2 high: anchors move it back by all or half of that.
		font.drawString("AB", 30, 10, 8 | 0x20);
		assertEquals(RED, Host.pixel(image, 23, 10));
		font.drawString("AB", 30, 20, 1 | 2);
		// Half of 8 by 2 moves the origin to (26, 19); A's offset (1, 2) puts its red at (27, 21).
		assertEquals(RED, Host.pixel(image, 27, 21));
		font.resetSpacing();
		font.drawString("A|A", 2, 20, 0);
		// The '|' starts a new line, so the second A's red falls below the first's.
		assertEquals(RED, Host.pixel(image, 3, 26));
		font.drawText(new byte[] { 1, 1, 'A' }, 2, 30, 0);
		// The leading bytes 1, 1 put 'A' in palette 1, so its corner pixel is yellow.
		assertEquals(YELLOW, Host.pixel(image, 3, 32));
		// '^' hides itself and the next byte, so only "B" (3 wide, palette 1) is drawn and measured.
		font.drawString("^AB", 30, 35, 8);
		assertEquals(YELLOW, Host.pixel(image, 28, 35));
	}

	@Test
	public void wrapBreaksAtTheLastSpaceThatFitsAndDrawsTheBlock() {
		Sprite font = load(SPRITE, 0);
		Sprite.charMap = new byte[256];
		// "AA" is 10 wide and a space 1: "AA AA" (21) fits in 24, a third word does not.
		byte[] text = font.wrapText("AA AA AA".getBytes(), 24);
		assertEquals("AA AA\nAA", new String(text, 0, 8));
		// Two lines of glyph height 2.
		assertEquals(2 * 2, Sprite.textHeight);
		Image image = image();
		font.drawWrappedText(text, 30, 30, 8 | 0x20);
		// Each line ends at x 30, and the block's last line sits on y 30.
		assertEquals(RED, Host.pixel(image, 10, 28));
		assertEquals(RED, Host.pixel(image, 21, 30));
		// A first word wider than the line keeps its letters and breaks at its end.
		assertEquals("AAAAAAA\nAA", new String(font.wrapText("AAAAAAA AA".getBytes(), 24), 0, 10));
	}
}
