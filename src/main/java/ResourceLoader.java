/*
 * Reads one block of bytes out of the packed resource files listed in sectionTable, where each
 * entry names a file by id and gives the block's offset and size. The shared stream is closed
 * after every successful read. Each call therefore opens the file again and skips forward from its
 * start.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class ResourceLoader {

	public static byte[] sectionTable;

	private static InputStream stream;

	private static int currentSection;

	private static int bytesRead;

	private static String getSectionName(int id) {
		switch (id) {
			case 0:
				return "FONT";
			case 1:
				return "COMMON";
			case 2:
				return "GAMECOMMON";
			case 3:
				return "FACE";
			case 4:
				return "BG1";
			case 5:
				return "ARRAYS";
			case 6:
				return "STRINGS";
			case 7:
				return "IMAGES";
			case 8:
				return "SOUNDS";
			default:
				return "";
		}
	}

	/**
	 * If close throws, the failure is swallowed and stream and bytesRead keep their values.
	 */
	public static void closeStream() {
		if (stream == null) {
			return;
		}
		try {
			stream.close();
			stream = null;
			System.gc();
			Thread.yield();
			bytesRead = 0;
		} catch (Exception e) {
			return;
		}
	}

	// Each table entry is 10 bytes: section id at 0, size at 2..5 and offset at 6..9 (big-endian).
	public static byte[] readSection(int index, boolean rom) {
		byte sectionIdx = sectionTable[index * 10];
		int b = sectionTable[index * 10 + 6];
		b &= 255;
		int offset = b << 24;
		b = sectionTable[index * 10 + 7];
		b &= 255;
		b <<= 16;
		offset |= b;
		b = sectionTable[index * 10 + 8];
		b &= 255;
		b <<= 8;
		offset |= b;
		b = sectionTable[index * 10 + 9];
		b &= 255;
		offset |= b;
		b = sectionTable[index * 10 + 2];
		b &= 255;
		int size = b << 24;
		b = sectionTable[index * 10 + 3];
		b &= 255;
		b <<= 16;
		size |= b;
		b = sectionTable[index * 10 + 4];
		b &= 255;
		b <<= 8;
		size |= b;
		b = sectionTable[index * 10 + 5];
		b &= 255;
		size |= b;
		// Moving to another file drops any open stream, so the block below opens the right
		// resource.
		if (currentSection != sectionIdx) {
			if (stream != null) {
				closeStream();
			}
			currentSection = sectionIdx;
		}
		// A stream is opened whenever none is open. This covers the first read of section 0, where
		// currentSection already matches.
		if (stream == null) {
			try {
				Thread.yield();
			} catch (Exception e) {
			}
			// Section files are read as resources at the jar root, named by getSectionName.
			stream = "".getClass().getResourceAsStream("/" + getSectionName(sectionIdx));
			bytesRead = 0;
		}
		// bytesRead is zero after each open, so skip equals offset. A negative value reopens the
		// file and counts from its start.
		int skip = offset - bytesRead;
		if (skip < 0) {
			closeStream();
			stream = "".getClass().getResourceAsStream("/" + getSectionName(sectionIdx));
			bytesRead = 0;
			skip = offset;
		}
		try {
			// Skips in chunks of at most 5120 bytes to cap each allocation; offset 12000 reads
			// 5120, 5120, then 1760.
			while (skip > 0) {
				byte buf[] = new byte[skip > 5120 ? 5120 : skip];
				new DataInputStream(stream).readFully(buf);
				skip -= buf.length;
			}
			byte[] data = new byte[size];
			new DataInputStream(stream).readFully(data);
			closeStream();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

}
