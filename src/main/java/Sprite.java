/*
 * Loads a packed sprite or bitmap font from a byte array and draws it through DirectGraphics. load
 * fills parallel arrays for several kinds of data: images with sizes and 4-bit packed pixels,
 * frames made of offset and flippable image parts, element groups that place frames, optional
 * per-frame glyph advances, and up to 16 ARGB4444 palettes. Images are decoded per palette into
 * renderCache, either through cacheFrame or on first draw, so setGraphics must run before drawing.
 * The text routines map bytes through the shared charMap to frames and measure them into the
 * static textWidth and textHeight. A shared static textStart/textEnd window limits which bytes
 * they read.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

final class Sprite {

	/**
	 * Counts images. frameWidths and frameHeight are indexed by image, as drawPart reads them
	 * through partFrames, not by the frame numbers drawFrame takes.
	 */
	private int frameCount;

	private byte[] frameWidths;

	private byte[] frameHeight;

	/**
	 * Per frame, the number of parts and where they begin in the part arrays. partStarts holds
	 * running totals, so counts 3, 2, 4 give starts 0, 3, 5.
	 */
	private byte[] partCounts;

	private short[] partStarts;

	/**
	 * Two bytes per frame, of which getAdvance reads only the first. It stays null unless the data
	 * flags advances as present.
	 */
	private byte[] glyphAdvances;

	private byte[] partFrames;

	private byte[] partOffsetX;

	private byte[] partOffsetY;

	private byte[] partFlags;

	/**
	 * Element groups: groupStarts are running totals of groupSizes, and each element names a frame
	 * with its own offset, flip flags and id.
	 */
	private byte[] groupSizes;

	private short[] groupStarts;

	private byte[] elementFrames;

	private byte[] elementIds;

	private byte[] elementOffsetX;

	private byte[] elementOffsetY;

	private byte[] elementFlags;

	/**
	 * Sixteen palette slots, of which only the first paletteCount are filled, each with
	 * paletteSize ARGB4444 colors.
	 */
	private short[][] pixelMaps;

	private int paletteCount;

	private int paletteSize;

	private int currentPalette;

	private boolean hasAlpha;

	/**
	 * All images' packed pixels back to back; pixelOffsets gives where each image's block begins.
	 */
	private byte[] pixelData;

	private int[] pixelOffsets;

	/**
	 * Decoded pixels indexed by palette, then by image; entries stay null until cacheFrame fills
	 * them.
	 */
	short[][][] renderCache;

	private int lineSpacing = 0;

	private int defaultPalette;

	private boolean dirty = false;

	private static int counter = 0;

	/**
	 * Set by setGraphics and shared by every Sprite; drawPart draws only through directGraphics.
	 */
	private static Graphics graphics;

	private static DirectGraphics directGraphics;

	private static int bufferSize = 100;

	private static byte[] textBuffer = new byte[bufferSize];

	private static int lineCount = 0;

	private static short[] lineOffsets = new short[200];

	private static char[] lineBreakChars = new char[] { '\n', '|' };

	/**
	 * Shared decode buffer, so any image's width times height must fit its 2048 entries.
	 */
	private static short[] pixelBuffer = new short[2048];

	/**
	 * Byte window for drawText and measureText; -1 for either bound means the array's start or
	 * end. Callers that set it put it back to -1 afterwards.
	 */
	private static int textStart = -1;

	private static int textEnd = -1;

	static int textWidth;

	static int textHeight;

	/**
	 * Maps byte values above 32 to frame numbers for text; shared by all Sprites.
	 */
	static byte[] charMap;

	/**
	 * Reads fields in a fixed order, moving pos forward. 16-bit counts and sizes are
	 * little-endian, so bytes 0x34, 0x12 give 0x1234. Any exception, such as running past the
	 * array end, prints a message and leaves the sprite partly loaded.
	 */
	final void load(byte[] data, int pos) {
		try {
			System.gc();
			frameCount = data[pos++] & 0xFF;
			if (frameCount > 0) {
				frameWidths = new byte[frameCount];
				frameHeight = new byte[frameCount];
				for (int i = 0; i < frameCount; i++) {
					frameWidths[i] = data[pos++];
					frameHeight[i] = data[pos++];
				}

			}
			int partTotal = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
			if (partTotal > 0) {
				partFrames = new byte[partTotal];
				partOffsetX = new byte[partTotal];
				partOffsetY = new byte[partTotal];
				partFlags = new byte[partTotal];
				for (int i = 0; i < partTotal; i++) {
					partFrames[i] = data[pos++];
					partOffsetX[i] = data[pos++];
					partOffsetY[i] = data[pos++];
					partFlags[i] = data[pos++];
				}
			}
			int groupTotal = data[pos++] & 0xFF;
			if (groupTotal > 0) {
				partCounts = new byte[groupTotal];
				partStarts = new short[groupTotal];
				short start = 0;
				for (int i = 0; i < groupTotal; i++) {
					partCounts[i] = data[pos++];
					partStarts[i] = start;
					start = (short) (start + (partCounts[i] & 0xFF));
				}

				// This flag byte is present only when there is at least one frame.
				byte hasAdvance = data[pos++];
				int advanceCount = groupTotal << 1;
				if (hasAdvance > 0) {
					glyphAdvances = new byte[advanceCount];
					for (int i = 0; i < advanceCount; i++) {
						glyphAdvances[i] = data[pos++];
					}
				}
			}
			int elementTotal = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
			if (elementTotal > 0) {
				elementFrames = new byte[elementTotal];
				elementIds = new byte[elementTotal];
				elementOffsetX = new byte[elementTotal];
				elementOffsetY = new byte[elementTotal];
				elementFlags = new byte[elementTotal];
				for (int i = 0; i < elementTotal; i++) {
					elementFrames[i] = data[pos++];
					elementIds[i] = data[pos++];
					elementOffsetX[i] = data[pos++];
					elementOffsetY[i] = data[pos++];
					elementFlags[i] = data[pos++];
				}
			}
			int groupSizeTotal = data[pos++] & 0xFF;
			if (groupSizeTotal > 0) {
				groupSizes = new byte[groupSizeTotal];
				groupStarts = new short[groupSizeTotal];
				short start = 0;
				for (int i = 0; i < groupSizeTotal; i++) {
					groupSizes[i] = data[pos++];
					groupStarts[i] = start;
					start = (short) (start + (groupSizes[i] & 0xFF));
				}

			}
			paletteCount = data[pos++] & 0xFF;
			paletteSize = data[pos++] & 0xFF;
			pixelMaps = new short[16][];
			for (int p = 0; p < paletteCount; p++) {
				pixelMaps[p] = new short[paletteSize];
				for (int j = 0; j < paletteSize; j++) {
					int lo = data[pos++] & 0xFF;
					int hi = data[pos++] & 0xFF;
					int color = lo + (hi << 8);
					// any color that is not fully opaque (ARGB4444) enables alpha drawing
					if ((color & 0xF000) != 61440) {
						hasAlpha = true;
					}
					pixelMaps[p][j] = (short) color;
				}
			}
			// Two passes: the first sums each image's length-prefixed block to size pixelData
			// once, the second copies the blocks in.
			if (frameCount > 0) {
				pixelOffsets = new int[frameCount];
				int readPos = pos;
				int totalSize = 0;
				for (int i = 0; i < frameCount; i++) {
					int f1 = data[readPos++] & 0xFF;
					int f2 = data[readPos++] & 0xFF;
					int size = f1 + (f2 << 8);
					pixelOffsets[i] = totalSize;
					readPos += size;
					totalSize += size;
				}

				pixelData = new byte[totalSize];
				for (int i = 0; i < frameCount; i++) {
					int f1 = data[pos++] & 0xFF;
					int f2 = data[pos++] & 0xFF;
					int size = f1 + (f2 << 8);
					System.arraycopy(data, pos, pixelData, pixelOffsets[i], size);
					pos += size;
				}

			}
			System.gc();
		} catch (Exception ex) {
			System.out.println(ex + " ASprite.Load()");
			return;
		}
	}

	/**
	 * Decodes images startFrame through endFrame, where -1 means the last, with palette
	 * paletteIndex into renderCache, allocating its rows on first use. currentPalette is switched
	 * for the decode and restored afterwards. Images with zero width or height, and images with no
	 * palette or pixel data, are left uncached.
	 */
	final void cacheFrame(int paletteIndex, int startFrame, int endFrame, int unused) {
		if (frameCount == 0)
			return;
		if (endFrame == -1) {
			endFrame = frameCount - 1;
		}
		if (renderCache == null) {
			renderCache = new short[paletteCount][][];
		}
		if (renderCache[paletteIndex] == null) {
			renderCache[paletteIndex] = new short[frameCount][];
		}
		int savedPalette = currentPalette;
		currentPalette = paletteIndex;
		System.gc();
		for (int i = startFrame; i <= endFrame; i++) {
			int w = frameWidths[i] & 0xFF;
			int h = frameHeight[i] & 0xFF;
			if (w > 0 && h > 0) {
				short[] cachePixels = null;
				if (pixelData != null && pixelOffsets != null) {
					int pixelCount = (frameWidths[i] & 0xFF) * (frameHeight[i] & 0xFF);
					byte[] pixelSrc = pixelData;
					int srcPos = pixelOffsets[i];
					int destPos = 0;
					short[] palette = pixelMaps[currentPalette];
					if (palette == null) {
						cachePixels = null;
					} else {
						// two 4-bit palette indices per byte, high nibble first
						while (destPos < pixelCount) {
							pixelBuffer[destPos++] = palette[pixelSrc[srcPos] >> 4 & 0xF];
							pixelBuffer[destPos++] = palette[pixelSrc[srcPos] & 0xF];
							srcPos++;
						}

						cachePixels = pixelBuffer;
					}
				}
				// pixelBuffer is reused by every decode, so its first w*h entries are copied into
				// an array of the image's own.
				if (cachePixels != null) {
					int size = w * h;
					renderCache[paletteIndex][i] = new short[size];
					System.arraycopy(cachePixels, 0, renderCache[paletteIndex][i], 0, size);
				}
			}
		}
		System.gc();
		currentPalette = savedPalette;
		System.gc();
	}

	/**
	 * After this, images not yet in renderCache have no source, so drawPart draws nothing for
	 * them.
	 */
	final void clearPixelData() {
		pixelData = null;
		pixelOffsets = null;
		System.gc();
	}

	/**
	 * renderCache and glyphAdvances are kept.
	 */
	final void releaseData() {
		frameWidths = null;
		frameHeight = null;
		partCounts = null;
		partStarts = null;
		partFrames = null;
		partOffsetX = null;
		partOffsetY = null;
		partFlags = null;
		groupSizes = null;
		groupStarts = null;
		elementFrames = null;
		elementIds = null;
		elementOffsetX = null;
		elementOffsetY = null;
		elementFlags = null;
		pixelMaps = null;
		pixelData = null;
		pixelOffsets = null;
	}

	final int getElementId(int group, int element) {
		int idx = groupStarts[group] + element;
		return elementIds[idx] & 0xFF;
	}

	final int getGroupSize(int group) {
		return groupSizes[group] & 0xFF;
	}

	static void setGraphics(Graphics gfx) {
		graphics = gfx;
		directGraphics = DirectUtils.getDirectGraphics(gfx);
	}

	/**
	 * Draws one element of a group: its frame at the element's offset, with the low four bits of
	 * its flags as flip flags.
	 */
	final void drawElement(int group, int element, int x, int y, int unused) {
		int idx = groupStarts[group] + element;
		int frame = elementFrames[idx] & 0xFF;
		drawFrame(frame, x + elementOffsetX[idx], y + elementOffsetY[idx], elementFlags[idx] & 0xF);
	}

	final void drawFrame(int frame, int x, int y, int flags) {
		int partTotal = partCounts[frame] & 0xFF;
		for (int i = 0; i < partTotal; i++) {
			drawPart(frame, i, x, y, flags);
		}
	}

	/**
	 * Combines the caller's flips with the part's own by XOR, so a part flipped in the data and
	 * drawn flipped comes out unflipped. A horizontal flip mirrors the offset about x: with offset
	 * 4 and width 10 at x = 100, the part covers 104 up to 114 unflipped and 86 up to 96 flipped.
	 */
	final void drawPart(int frame, int part, int x, int y, int flags) {
		int idx = partStarts[frame] + part;
		int srcFlags = partFlags[idx] & 0xFF;
		int frameIndex = partFrames[idx] & 0xFF;
		if ((flags & 1) != 0) {
			x -= partOffsetX[idx] + (frameWidths[frameIndex] & 0xFF);
		} else {
			x += partOffsetX[idx];
		}
		if ((flags & 2) != 0) {
			y -= partOffsetY[idx] + (frameHeight[frameIndex] & 0xFF);
		} else {
			y += partOffsetY[idx];
		}
		int totalFlags = flags ^ (srcFlags & 0xF);
		int w = frameWidths[frameIndex] & 0xFF;
		int h = frameHeight[frameIndex] & 0xFF;
		if (w > 0 && h > 0) {
			// Decodes on first use in the current palette; if that yields nothing, pixels stays
			// null and the part is skipped.
			short[] pixels = null;
			if (renderCache == null || renderCache[currentPalette] == null
					|| renderCache[currentPalette][frameIndex] == null) {
				cacheFrame(currentPalette, frameIndex, frameIndex, -1);
			}
			if (renderCache != null && renderCache[currentPalette] != null) {
				pixels = renderCache[currentPalette][frameIndex];
			}
			int transform = 0;
			// horizontal / vertical flip bits of DirectGraphics
			if ((totalFlags & 1) != 0) {
				transform += 8192;
			}
			if ((totalFlags & 2) != 0) {
				transform += 16384;
			}
			if (pixels != null) {
				directGraphics.drawPixels(pixels, hasAlpha, 0, w, x, y, w, h, transform, 4444);
			}
		}
	}

	private int getAdvance(int charCode) {
		return glyphAdvances[charCode << 1] & 0xFF;
	}

	final int getSpacing() {
		return lineSpacing;
	}

	final void resetSpacing() {
		lineSpacing = 2;
	}

	/**
	 * A space is as wide as image 0 less 3 pixels.
	 */
	private int getSpaceWidth() {
		return (frameWidths[0] & 0xFF) - 3;
	}

	final int getFrameHeight() {
		return frameHeight[0] & 0xFF;
	}

	final void drawString(String str, int x, int y, int flags) {
		try {
			drawText(str.getBytes(), x, y, flags);
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Flags 8 and 1 anchor right and horizontal centre, and 0x20 and 2 bottom and vertical centre,
	 * as in the Graphics constants. With none of them, x and y are the top left. Only bytes inside
	 * the textStart/textEnd window are drawn.
	 */
	final void drawText(byte[] text, int x, int y, int flags) {
		if ((flags & 0x2B) != 0) {
			measureText(text);
			if ((flags & 8) != 0) {
				x -= textWidth;
			} else if ((flags & 1) != 0) {
				x -= textWidth >> 1;
			}
			if ((flags & 0x20) != 0) {
				y -= textHeight;
			} else if ((flags & 2) != 0) {
				y -= textHeight >> 1;
			}
		}
		int penX = x;
		int penY = y;
		int start = textStart >= 0 ? textStart : 0;
		int end = textEnd >= 0 ? textEnd : text.length;
		int pos = start;
		while (pos < end) {
			int ch = text[pos] & 0xFF;
			if (ch == 32) {
				penX += getSpaceWidth();
				pos++;
				continue;
			}
			if (ch == 10 || ch == 124) {
				penX = x;
				// A line break returns to the anchored x and moves down by image 0's height plus
				// lineSpacing.
				penY += lineSpacing + (frameHeight[0] & 0xFF);
				pos++;
				continue;
			}
			if (ch == 94 || ch == 37) {
				pos += 2;
				continue;
			}
			if (ch == 126) {
				pos++;
				continue;
			}
			// control codes: 1 selects a palette, 2 draws the next byte as a raw frame index
			if (ch < 32) {
				if (ch == 1) {
					pos++;
					int idx2 = text[pos] & 0xFF;
					// 255 restores defaultPalette; out-of-range indices are ignored.
					if (idx2 == 255) {
						currentPalette = defaultPalette;
					} else if (idx2 < paletteCount) {
						currentPalette = idx2;
					}
					pos++;
					continue;
				}
				if (ch == 2) {
					pos++;
					ch = text[pos] & 0xFF;
				} else {
					pos++;
					continue;
				}
			} else if (ch > 32) {
				// Printable bytes other than space become frame numbers through charMap.
				ch = charMap[ch] & 0xFF;
			}
			if (ch == 3) {
				ch = 86;
			}
			drawFrame(ch, penX, penY, 0);
			// The pen moves by the frame's glyph advance, so drawn text relies on glyphAdvances.
			penX += getAdvance(ch);
			pos++;
		}
	}

	// Copies the text and inserts line breaks so that no line is wider than maxWidth.
	final byte[] wrapText(byte[] text, int maxWidth) {
		// Returns the shared static textBuffer, not a new array. It may be longer than text, with
		// zeros past the end, which drawText skips as control bytes. lineOffsets records each
		// break position.
		int textLen = text.length;
		if (textLen > textBuffer.length) {
			textBuffer = new byte[textLen];
			bufferSize = textLen;
		} else {
			for (int i = 0; i < bufferSize; i++) {
				textBuffer[i] = 0;
			}
		}
		System.arraycopy(text, 0, textBuffer, 0, textLen);
		lineCount = 0;
		int pos = 0;
		lineOffsets[lineCount] = 0;
		while (pos < textLen) {
			int remaining = maxWidth;
			int start = pos;
			int len = text.length;
			int wordStart = start;
			boolean inWord = true;
			int offset = start;
			int widthSoFar = 0;
			int lastBreak = offset;
			int breakPoint;
			// Measures words at spaces and adds a space width per space; lastBreak is the last
			// space where the total still fit. In "aa bb cc" with words 20 wide, space 5 and
			// maxWidth 50, the total is 20 after "aa" (lastBreak 2) and 45 after "bb" (lastBreak
			// 5). The next space reaches 50, so the line breaks at 5.
			while (true) {
				if (widthSoFar >= remaining) {
					breakPoint = lastBreak;
					break;
				}
				if (offset == len || text[offset] == 10 || text[offset] == 124) {
					breakPoint = offset;
					if (inWord) {
						textStart = wordStart;
						textEnd = offset;
						measureText(text);
						textStart = -1;
						textEnd = -1;
						widthSoFar += textWidth;
					}
					if (widthSoFar >= remaining) {
						breakPoint = lastBreak;
					}
					break;
				}
				if (!inWord) {
					if (text[offset] == 32) {
						widthSoFar += getSpaceWidth();
						offset++;
						continue;
					}
					wordStart = offset;
					inWord = true;
					continue;
				}
				if (text[offset] == 32) {
					textStart = wordStart;
					textEnd = offset;
					measureText(text);
					textStart = -1;
					textEnd = -1;
					widthSoFar += textWidth;
					if (widthSoFar < remaining) {
						lastBreak = offset;
						inWord = false;
						continue;
					}
					breakPoint = lastBreak;
					break;
				}
				offset++;
			}
			// A first word wider than maxWidth has no space to break at, so it ends its own line.
			if (breakPoint == start && text[start] != 32) {
				breakPoint = offset;
			}
			// A break at the text end adds no newline; that last line is counted after the loop.
			if (breakPoint < textLen) {
				textBuffer[breakPoint] = 10;
				lineCount++;
				lineOffsets[lineCount] = (short) breakPoint;
			}
			pos = breakPoint + 1;
		}
		lineCount++;
		lineOffsets[lineCount] = (short) textLen;
		textHeight = lineCount * (lineSpacing + frameHeight[0]);
		return textBuffer;
	}

	/**
	 * Splits only at the bytes in lineBreakChars, without measuring widths, and draws each line
	 * through drawText with the window set to it. Horizontal anchoring therefore applies to each
	 * line on its own. For a vertical anchor the block is raised first: three lines with a pitch
	 * of 12 and the bottom flag move y up by 24.
	 */
	final void drawWrappedText(byte[] text, int x, int y, int flags) {
		int maxLines = 100;
		int textLen = text.length;

		int lineBreaks[] = new int[maxLines];
		int numLines = 0;
		lineBreaks[0] = -1;

		int scanPos = 0;
		while (scanPos < textLen) {
			for (int d = 0; d < lineBreakChars.length; d++) {
				if (text[scanPos] == lineBreakChars[d]) {
					numLines++;
					lineBreaks[numLines] = scanPos;
					break;
				}
			}
			scanPos++;
		}
		numLines++;
		lineBreaks[numLines] = textLen;

		int linePitch = lineSpacing + (frameHeight[0] & 0xFF);
		if ((flags & 0x20) != 0) {
			y -= linePitch * (numLines - 1);
		} else if ((flags & 2) != 0) {
			y -= linePitch * (numLines - 1) >> 1;
		}
		for (int line = 0; line < numLines; line++) {
			textStart = lineBreaks[line] + 1;
			textEnd = lineBreaks[line + 1];
			drawText(text, x, y + line * linePitch, flags);
		}
		textStart = -1;
		textEnd = -1;
	}

	/**
	 * Sets textWidth to the widest line in the window. textHeight is image 0's height plus that
	 * height and lineSpacing for each line break, so two lines give twice the height plus the
	 * spacing. Skip rules follow drawText, except that byte 1 skips its argument without changing
	 * the palette.
	 */
	private void measureText(byte[] text) {
		textWidth = 0;
		textHeight = frameHeight[0] & 0xFF;
		int lineW = 0;
		int start = textStart >= 0 ? textStart : 0;
		int end = textEnd >= 0 ? textEnd : text.length;
		int pos = start;
		while (pos < end) {
			int ch = text[pos] & 0xFF;
			if (ch == 32) {
				lineW += getSpaceWidth();
				pos++;
				continue;
			}
			if (ch == 10 || ch == 124) {
				if (lineW > textWidth) {
					textWidth = lineW;
				}
				lineW = 0;
				textHeight += lineSpacing + (frameHeight[0] & 0xFF);
				pos++;
				continue;
			}
			// As in drawText, 94 and 37 skip themselves and the following byte.
			if (ch == 126 || ch == 94 || ch == 37) {
				pos += ch == 126 ? 1 : 2;
				continue;
			}
			if (ch < 32) {
				if (ch == 1) {
					pos += 2;
					continue;
				}
				if (ch == 2) {
					pos++;
					ch = text[pos] & 0xFF;
				} else {
					pos++;
					continue;
				}
			} else if (ch > 32) {
				ch = charMap[ch] & 0xFF;
			}
			lineW += getAdvance(ch);
			pos++;
		}
		if (lineW > textWidth) {
			textWidth = lineW;
		}
	}

	/**
	 * Indices at or above paletteCount are ignored, keeping the current palette.
	 */
	final void setPalette(int idx) {
		if (idx < paletteCount) {
			currentPalette = idx;
		}
	}

}
