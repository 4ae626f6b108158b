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
		int quarkLo = sectionTable[index * 10 + 1 + 1 + 4];
		quarkLo &= 255;
		int offset = quarkLo << 24;
		quarkLo = sectionTable[index * 10 + 1 + 1 + 4 + 1];
		quarkLo &= 255;
		quarkLo <<= 16;
		offset |= quarkLo;
		quarkLo = sectionTable[index * 10 + 1 + 1 + 4 + 2];
		quarkLo &= 255;
		quarkLo <<= 8;
		offset |= quarkLo;
		quarkLo = sectionTable[index * 10 + 1 + 1 + 4 + 3];
		quarkLo &= 255;
		offset |= quarkLo;
		quarkLo = sectionTable[index * 10 + 1 + 1];
		quarkLo &= 255;
		int size = quarkLo << 24;
		quarkLo = sectionTable[index * 10 + 1 + 1 + 1];
		quarkLo &= 255;
		quarkLo <<= 16;
		size |= quarkLo;
		quarkLo = sectionTable[index * 10 + 1 + 1 + 2];
		quarkLo &= 255;
		quarkLo <<= 8;
		size |= quarkLo;
		quarkLo = sectionTable[index * 10 + 1 + 1 + 3];
		quarkLo &= 255;
		size |= quarkLo;
		// A stream left open for the same section is reused; a different section closes it first.
		if (currentSection != sectionIdx) {
			if (stream != null) {
				closeStream();
			}
			currentSection = sectionIdx;
		}
		if (stream == null) {
			try {
				Thread.yield();
			} catch (Exception e) {
			}
			stream = "".getClass().getResourceAsStream("/" + getSectionName(sectionIdx));
			bytesRead = 0;
		}
		int skip = offset - bytesRead;
		// Seeking backwards is not possible, so the resource is reopened and read from its start.
		if (skip < 0) {
			closeStream();
			stream = "".getClass().getResourceAsStream("/" + getSectionName(sectionIdx));
			bytesRead = 0;
			skip = offset;
		}
		try {
			// Skips in chunks of at most 5120 bytes so that no single buffer grows with the
			// offset.
			while (skip > 0) {
				byte buf[] = new byte[skip > 5120 ? 5120 : skip];
				new DataInputStream(stream).readFully(buf);
				skip -= buf.length;
			}
			byte[] data = new byte[size];
			new DataInputStream(stream).readFully(data);
			// The stream is closed after every section, so the next call always reopens the
			// resource.
			closeStream();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

}
