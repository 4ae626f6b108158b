package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stands in for the phone's Nokia UI API, which no registry serves: only the member the game
 * calls, drawing through a MIDP RGB Image.
 */
public class DirectUtils {

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
					int width, int height, int manipulation, int format) {
				// Format is always taken as 4444 and rotation bits are ignored, unlike Nokia's
				// API.
				int[] rgb = new int[width * height];
				for (int row = 0; row < height; row++) {
					int srcRow = (manipulation & 16384) != 0 ? height - 1 - row : row;
					for (int col = 0; col < width; col++) {
						int srcCol = (manipulation & 8192) != 0 ? width - 1 - col : col;
						int p = pixels[offset + srcRow * scanlength + srcCol];
						// Each 4-bit channel n becomes n * 17, so 0xF gives 0xFF.
						rgb[row * width + col] = ((p >> 12 & 0xF) * 0x11000000) | ((p >> 8 & 0xF) * 0x110000)
								| ((p >> 4 & 0xF) * 0x1100) | ((p & 0xF) * 0x11);
					}
				}
				// Without transparency the Image is opaque. It is drawn as an Image since the host's
				// drawRGB ignores the Graphics' translation.
				g.drawImage(Image.createRGBImage(rgb, width, height, transparency), x, y, Graphics.TOP | Graphics.LEFT);
			}
		};
	}
}
