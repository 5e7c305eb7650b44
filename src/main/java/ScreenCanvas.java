import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// The full-screen canvas: turns the phone's keys into the masks that the scenes test.
public final class ScreenCanvas extends GameCanvas {

	public static final int SOFT_LEFT = 65536;

	public static final int SOFT_RIGHT = 131072;

	public static final int STAR = 262144;

	public static final int POUND = 524288;

	public Graphics graphics;

	// The code of the press that this update took, 0 when none
	public int keyCode;

	// A press waits for the next update
	public boolean keyLatched;

	// A key is down
	public boolean keyHeld;

	int pressedKeys;

	// The last press's code, until the next update takes it
	int pressedCode;

	int heldKeys;

	public ScreenCanvas() {
		super(false);
		setFullScreenMode(true);
		graphics = getGraphics();
	}

	private int keyMask(int code) {
		switch (code) {
		case -6:
			return SOFT_LEFT;
		case -7:
			return SOFT_RIGHT;
		case KEY_STAR:
			return STAR;
		case KEY_POUND:
			return POUND;
		default:
			try {
				int action = getGameAction(code);
				return action == 0 ? 0 : 1 << action;
			} catch (IllegalArgumentException e) {
				return 0;
			}
		}
	}

	protected synchronized void keyPressed(int code) {
		int mask = keyMask(code);
		pressedCode = code;
		pressedKeys |= mask;
		heldKeys |= mask;
		keyLatched = true;
		keyHeld = true;
	}

	protected synchronized void keyReleased(int code) {
		heldKeys &= ~keyMask(code);
		keyHeld = heldKeys != 0;
	}
}
