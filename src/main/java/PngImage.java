/*
 * Reads a PNG resource byte by byte into pngData while walking its chunks, and records where the
 * palette data sits. setPalette overwrites those entries in place and rewrites the chunk's CRC so
 * the edited bytes still form a valid PNG. toImage then decodes the buffer.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// Keeps a PNG resource in memory so its palette entries can be replaced before the image is created.
public final class PngImage {
	private byte[] pngData;
	private int dataPos;
	private int paletteStart;
	private int paletteSize;

	/**
	 * Lookup table for the CRC that PNG chunks carry, filled once when the class loads.
	 */
	private static int[] crcTable = new int[256];
	
	static {
		for (int i = 0; i < 256; i++) {
			int value = i;
			for (int bit = 0; bit < 8; bit++) {
				if ((value & 1) != 0) {
					value = 0xedb88320 ^ value >> 1 & 0x7fffffff;
				} else {
					value = value >> 1 & 0x7fffffff;
				}
			}
			crcTable[i] = value;
		}
	}
	
	public PngImage(String path) throws Exception {
		InputStream resourceStream;
		if ((resourceStream = getClass().getResourceAsStream(path)) == null) {
			throw new Exception(new StringBuffer().append("Could not load png file:").append(path).toString());
		}
		int length = 0;
		try {
			// The stream is read through once just to learn its size and is then reopened, because
			// the buffer must exist before readByte can copy into it.
			while (resourceStream.read() >= 0) {
				length++;
			}
		} catch (Exception e) {}
		resourceStream.close();
		pngData = new byte[length];
		InputStream pngStream = getClass().getResourceAsStream(path);

		// These are the fixed PNG signature bytes, and any mismatch rejects the file.
		int[] signature = new int[] { 137, 80, 78, 71, 13, 10, 26, 10 };
		for (int idx = 0; idx < signature.length; idx++) {
			if (readByte(pngStream) != signature[idx]) {
				pngStream.close();
				throw new Exception(new StringBuffer().append("Not a png file:").append(path).toString());
			}
		}
		boolean done = false;
		while (!done) {
			int chunkLength = readInt32(pngStream);
			switch (readInt32(pngStream)) {
			// IHDR
			case 1229472850:
				skipBytes(chunkLength, pngStream);
				readInt32(pngStream);
				continue;
			// PLTE: remember where the palette entries start
			case 1347179589:
				paletteSize = chunkLength / 3;
				// dataPos now points just past the chunk type, at the first palette entry. Entries
				// take 3 bytes each, so a 48-byte chunk holds 16.
				paletteStart = dataPos;
				skipBytes(chunkLength, pngStream);
				readInt32(pngStream);
				continue;
			// IEND
			case 1229278788:
				done = true;
				skipBytes(chunkLength, pngStream);
				readInt32(pngStream);
				continue;
			default:
				skipBytes(chunkLength, pngStream);
				readInt32(pngStream);
				continue;
			}
		}
		pngStream.close();
		System.gc();
	}
	
	private static int crc(byte[] data, int offset, int length) {
		int value = -1;
		for (int k = offset; k < offset + length; k++) {
			// Masking after the shift keeps the sign bit from spreading, which matches an unsigned
			// shift.
			value = crcTable[(value ^ data[k]) & 0xFF] ^ value >> 8 & 0xffffff;
		}
		return ~value;
	}

	private void writeChunkCrc() {
		// The CRC covers the 4-byte chunk type before the palette plus the palette bytes, and it
		// is stored in the 4 bytes right after them.
		int crcValue = crc(pngData, paletteStart - 4, paletteSize * 3 + 4);
		int pos = paletteStart + paletteSize * 3;
		pngData[pos + 0] = (byte) (crcValue >> 24 & 0xFF);
		pngData[pos + 1] = (byte) (crcValue >> 16 & 0xFF);
		pngData[pos + 2] = (byte) (crcValue >> 8 & 0xFF);
		pngData[pos + 3] = (byte) (crcValue >> 0 & 0xFF);
	}

	public final void setPalette(int[] colours) {
		// Extra colours are ignored, and entries beyond the supplied colours keep their values.
		int count = Math.min(colours.length, paletteSize);
		for (int i = 0; i < count; i++) {
			int off = i * 3;
			// Colours are 0xRRGGBB, so 0x112233 becomes the bytes 0x11, 0x22 and 0x33.
			pngData[paletteStart + off + 0] = (byte) (colours[i] >> 16 & 0xFF);
			pngData[paletteStart + off + 1] = (byte) (colours[i] >> 8 & 0xFF);
			pngData[paletteStart + off + 2] = (byte) (colours[i] >> 0 & 0xFF);
		}
		writeChunkCrc();
	}

	public final Image toImage() throws Exception {
		return Image.createImage(pngData, 0, pngData.length);
	}
	
	private int readInt32(InputStream stream) throws Exception {
		// The value is big-endian: the first byte read becomes the top 8 bits.
		return readByte(stream) << 24 & ~0xffffff | readByte(stream) << 16 & 0xff0000 | readByte(stream) << 8
				& 0xff00 | readByte(stream);
	}

	private void skipBytes(int count, InputStream stream) throws Exception {
		for (int k = 0; k < count; k++) {
			readByte(stream);
		}
	}

	// Reads one byte and keeps a copy of it in the buffer.
	private int readByte(InputStream stream) throws Exception {
		int value = stream.read();
		pngData[dataPos++] = (byte) value;
		return value;
	}
}
