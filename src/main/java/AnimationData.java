/*
 * Reads a binary animation resource into named frame sequences, optionally loading the named
 * SpriteSheet too, and hands them to AnimationPlayer by name. Each frame is a flat short array.
 * Element 0 holds the frame's timing byte, followed by three shorts per part, which setFrame
 * places at offsets derived from stride. All frames in one sequence share a part count, because
 * each sequence is allocated as one rectangular array.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class AnimationData {

	public SpriteSheet spriteSheet;

	private short[][][] frames;

	private String[] frameNames;

	public static int stride = 3;

	public AnimationData() {}
	
	public AnimationData(String path, boolean withSheet) throws Exception {
		load(path, withSheet);
	}
	
	private void load(String path, boolean withSheet) throws Exception {
		InputStream resourceStream = getClass().getResourceAsStream(path);
		DataInputStream stream = new DataInputStream(resourceStream);
		try {
			byte version = stream.readByte();
			if (version < 1) {
				throw new Exception(new StringBuffer().append("Bad version number in SpriteAnimation file [").append(path).append("].").toString());
			}
			String sheetName = stream.readUTF();
			if (withSheet) {
				spriteSheet = new SpriteSheet(sheetName, true);
			}
			int count = stream.readInt();
			frames = new short[count][][];
			frameNames = new String[count];
			for (int i = 0; i < count; i++) {
				frameNames[i] = stream.readUTF();
				short frameCount = stream.readShort();
				short partCount = stream.readShort();
				// Each row holds partCount * stride shorts plus one leading slot, so 2 parts give
				// 7 shorts.
				frames[i] = new short[frameCount][partCount * stride + 1];
				for (int frame = 0; frame < frameCount; frame++) {
					short[] frameData = getFrame(i, frame);
					frameData[0] = stream.readByte();
					for (int part = 0; part < partCount; part++) {
						short x = stream.readShort();
						short y = stream.readShort();
						byte depth = stream.readByte();
						// The second byte moves up one bit so the following boolean fills bit 0:
						// byte 3 followed by true gives 7.
						byte bits = (byte) (stream.readByte() << 1);
						if (stream.readBoolean()) {
							bits |= 1;
						}
						setFrame(frameData, part, x, y, depth, bits);
					}
				}
			}
		} finally {
			stream.close();
		}
	}

	// Packs one part as x, y and (depth << 8 | bits).
	private static void setFrame(short[] data, int part, int x, int y, int depth, int bits) {
		int base = part * stride + 1;
		data[base] = (short) x;
		data[base + 1] = (short) y;
		// The high byte takes the first byte and the low byte takes the combined bits, so 2 and 7
		// pack to 519.
		data[base + 2] = (short) ((depth << 8 | bits & 0xff) & 0xffff);
	}

	public final void unload() {
		spriteSheet.unload();
		frames = null;
		frameNames = null;
		spriteSheet = null;
	}

	public final int maxSpriteCount() {
		int max = 0;
		// Only the first frame of each sequence is measured, which is enough because every frame
		// in a sequence has the same part count.
		for (int seq = 0; seq < frames.length; seq++) {
			int count;
			if ((count = (frames[seq][0].length - 1) / stride) > max) {
				max = count;
			}
		}
		return max;
	}

	public final short[][] getFrames(String name) {
		// The search is linear: the first sequence with an equal name wins, and null means nothing
		// matched.
		for (int i = 0; i < frameNames.length; i++) {
			if (frameNames[i].equals(name)) {
				return frames[i];
			}
		}
		return null;
	}

	private short[] getFrame(int sequence, int frame) {
		return frames[sequence][frame];
	}
}
