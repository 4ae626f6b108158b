package com.nokia.mid.ui;

/**
 * Stands in for the phone's Nokia UI API, which no registry serves: only the member the game
 * calls.
 */
public interface DirectGraphics {

	/**
	 * Draws ARGB4444 pixels (format 4444) at x, y; manipulation 8192 flips them horizontally and
	 * 16384 vertically. Without transparency every pixel is drawn opaque.
	 */
	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
			int height, int manipulation, int format);
}
