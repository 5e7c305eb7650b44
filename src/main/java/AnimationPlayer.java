/*
 * Steps through one named frame sequence of an AnimationData and draws its current frame from the
 * sprite sheet. playSequence or loopSequence picks the sequence, and startSequence shows frame 0
 * at once. After that, update is called once per tick and swaps in the next frame when its tick
 * count runs out. Each frame that is shown is copied into spriteBuffer and reordered by
 * sortByDepth, and draw reads only that buffer.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimationPlayer extends GameBase {

	public AnimationData animation;
	private short[][] frameTable;
	private short[] prevFrame;
	private short[] nextFrame;
	private short[] currentFrame;
	public short[] spriteBuffer;
	private int spriteCount;
	private boolean playing;
	public static int stride = 3;
	private int frameDuration;
	private int ticksPerFrame;
	private int tick;
	private int frameIndex;
	private boolean looping;
	private int loopCount;
	private int maxLoops;

	public AnimationPlayer() {}
	
	public AnimationPlayer(AnimationData anim) {
		init(anim);
	}
	
	private void init(AnimationData animation) {
		this.animation = animation;
		frameTable = null;
		// The buffer is sized for the largest frame in the whole animation, so any frame's parts
		// fit.
		spriteBuffer = new short[animation.maxSpriteCount() * stride];
	}

	public final void update() {
		if (playing) {
			tick++;
			if (tick >= ticksPerFrame) {
				tick = 0;
				currentFrame = nextFrame;
				sortByDepth(currentFrame, spriteBuffer);
				
				frameIndex++;
				if (frameIndex >= frameTable.length) {
					if (looping) {
						loopCount++;
						// With maxLoops at -1, as loopSequence sets it, this test never holds and
						// the sequence wraps forever.
						if (loopCount >= maxLoops && maxLoops >= 0) {
							playing = false;
							return;
						}
						frameIndex = 0;
						prevFrame = nextFrame;
						nextFrame = frameTable[0];
						// When leaving the last frame, frame 0's timing value decides how long the
						// last frame stays up before the wrap.
						ticksPerFrame = (nextFrame[0] << 16) / frameDuration;
						loopCount--;
						return;
					}
					playing = false;
					return;
				}
				prevFrame = nextFrame;
				nextFrame = frameTable[frameIndex];
				// A frame's first value sets how long the frame before it stays on screen, as
				// ticks = value × 65536 / frameDuration. With a duration of 65536, a value of 4
				// gives 4 ticks.
				ticksPerFrame = (nextFrame[0] << 16) / frameDuration;
			}
		}
	}
	
	public final void playSequence(String name) {
		frameTable = animation.getFrames(name);
		if (frameTable != null && frameTable.length > 0) {
			startSequence(65536);
			return;
		}
		playing = false;
	}

	private void startSequence(int duration) {
		looping = false;
		if (frameTable != null && frameTable.length > 0) {
			prevFrame = frameTable[0];
			currentFrame = prevFrame;
			sortByDepth(currentFrame, spriteBuffer);
			// A one-frame sequence stays on screen but never plays, so isFinished reports true at
			// once.
			if (frameTable.length == 1) {
				playing = false;
				return;
			}
			frameDuration = duration;
			tick = 0;
			frameIndex = 1;
			nextFrame = frameTable[1];
			ticksPerFrame = (nextFrame[0] << 16) / duration;
			playing = true;
		}
	}
	
	public final void loopSequence(String name) {
		frameTable = animation.getFrames(name);
		if (frameTable != null && frameTable.length > 0) {
			startLoop(-1, 65536);
			return;
		}
		playing = false;
	}
	
	private void startLoop(int loops, int duration) {
		maxLoops = loops;
		loopCount = 0;
		startSequence(duration);
		// This is set after startSequence, which clears looping; otherwise the sequence would stop
		// at its end.
		looping = true;
	}
	
	public final boolean isFinished() {
		if (!playing) {
			return true;
		}
		return false;
	}
	
	public final void draw(Graphics graphics, int x, int y) {
		SpriteSheet spriteSheet = animation.spriteSheet;
		for (int i = 0; i < spriteCount; i += stride) {
			// The high byte of each part's third value selects the sheet region, and x and y are
			// offsets from the given position.
			spriteSheet.drawRegion(graphics, spriteBuffer[i + 2] >> 8 & 255, x + spriteBuffer[i], y + spriteBuffer[i + 1]);
		}
	}

	public final int currentIndex() {
		for (int i = 0; i < frameTable.length; i++) {
			// This compares array identity, so -1 means the frame on screen is not in the current
			// table.
			if (currentFrame == frameTable[i]) {
				return i;
			}
		}
		return -1;
	}

	// Copies the sprite entries of a frame and bubble-sorts them by the layer bits of their third value.
	private void sortByDepth(short[] source, short[] target) {
		// spriteCount counts shorts, not sprites: a 7-short frame gives 6, which is two parts.
		spriteCount = source.length - 1;
		for (int i = 0; i < spriteCount; i++) {
			target[i] = source[i + 1];
		}
		int swapped = 1;
		while (swapped != 0) {
			swapped = 0;
			for (int i = 0; i < spriteCount - stride; i += stride) {
				if ((target[i + 2] & 0xFE) << 24 > (target[i + stride + 2] & 0xFE) << 24) {
					short tmp0 = target[i];
					short tmp1 = target[i + 1];
					short tmp2 = target[i + 2];
					target[i] = target[i + stride];
					target[i + 1] = target[i + stride + 1];
					target[i + 2] = target[i + stride + 2];
					target[i + stride] = tmp0;
					target[i + stride + 1] = tmp1;
					target[i + stride + 2] = tmp2;
					swapped = 1;
				}
			}
		}
	}
}
