/*
 * Holds the static state that the MIDlet, the game loop and the current scene all read, and the
 * helpers they call. launch sizes the canvas, centres a 128x160 play field in it and starts the
 * loop. Each update should call beforeUpdate first, because wasPressed and isDown read what it
 * latched from the canvas. preloadResources reads the "save" record once into two six-entry score
 * tables, the unlocked level and fourteen tip flags. saveHighScores writes them back in the same
 * order, and cleanup calls it only once those tables exist. Text tables come from resources named
 * by table number and language code.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

// The state that the MIDlet, the loop and the scenes share, and their helpers.
public class GameBase {

	public static MID midlet;
	public static ScreenCanvas canvas;
	public static GameLoop gameLoop;
	public static Scene scene;
	public static SoundPlayer sound;

	public static int frameCount;
	/**
	 * The clock for name entry: enterDigit and deleteChar compare cursorTime with it to decide
	 * whether a press cycles a letter.
	 */
	public static long tickCount;
	public static int gameState;
	public static int activeState;
	public static boolean exitOnPause;

	// The menus' area: the whole canvas
	public static int areaX, areaY, areaWidth, areaHeight;
	// The play field, centred in the canvas
	public static int viewX, viewY, viewWidth, viewHeight;
	public static int screenWidth;

	public static int progressTotal;
	/**
	 * Raised by one on each progress() call.
	 */
	public static int progressDone;

	// The image that loadImage loads, and the play field's buffer
	public static Image splashImage;
	public static Image boardImage;
	public static Graphics backBuffer;

	public static TextFont font, titleFont, promptFont, bannerRenderer, menuStyle;
	public static TextFont textRenderer, labelFont, menuFont, hintFont, fillFont;
	public static SpriteSheet menuSheet;

	public static byte languageIndex;
	public static StringBuffer[] menuTexts, promptTexts, menuLabels, helpLines;
	public static StringBuffer versionText, demoBanner, demoMessage, loadingText;

	public static Image logoImage;
	public static String logoPath, operatorUrl, moreGamesLabel;
	public static int operatorMode;
	public static boolean operatorEnabled, promptMissing, propertiesRead;

	// Saved: the two score tables, the last unlocked puzzle level and the tips still to show
	public static StringBuffer[][] rankNames;
	public static int[][] rankScores;
	public static int unlockedLevel;
	public static boolean[] classicTips, puzzleTips;
	public static int score;
	public static int scoreCategory;
	public static boolean selectionLocked;

	// Name entry
	public static byte[] entryField;
	public static byte cursorPos;
	public static long cursorTime;
	public static int cursorPeriod;

	/**
	 * The key-mask bits latched by the last beforeUpdate, in the masks ScreenCanvas.keyMask
	 * produces.
	 */
	private static int pressedKeys;
	private static Random random;
	/**
	 * Indexed by languageIndex and appended to resource names: loadResource("t", 1) with
	 * languageIndex 1 opens "t1_fr".
	 */
	private static final String[] LANGUAGES = { "en", "fr", "de", "it", "es" };
	/**
	 * Entry digit - 1 holds that key's letters in cycling order, so digit 1 gives "1", digit 2
	 * gives "ABC2", and digit 10 gives " 0".
	 */
	private static final String[] KEY_LETTERS = { "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9", " 0" };

	// Sets the shared state to that of a new start
	public static void setup() {
		// randomInt needs this, so setup must run before any call to it.
		random = new Random();
		scene = null;
		gameLoop = null;
		exitOnPause = false;
		selectionLocked = false;
		propertiesRead = false;
		promptMissing = false;
		operatorUrl = null;
		moreGamesLabel = null;
		logoPath = null;
		// A null table makes the next preloadResources read the record again and makes cleanup
		// skip saving.
		rankNames = null;
		score = 0;
		demoMessage = new StringBuffer();
		loadingText = new StringBuffer("Loading...");
		cursorPeriod = 30;
	}

	public static void launch(MID m) throws Exception {
		midlet = m;
		canvas = new ScreenCanvas();
		Display.getDisplay(m).setCurrent(canvas);
		areaWidth = canvas.getWidth();
		areaHeight = canvas.getHeight();
		screenWidth = areaWidth;
		// The play field is always 128x160; on a 176x208 canvas viewX = (176 - 128) / 2 = 24 and
		// viewY = (208 - 160) / 2 = 24.
		viewWidth = 128;
		viewHeight = 160;
		viewX = (areaWidth - viewWidth) / 2;
		viewY = (areaHeight - viewHeight) / 2;
		sound = new SoundPlayer();
		// Started last, so the canvas, view and sound fields are already set when its thread runs.
		new GameLoop().start();
	}

	public static void cleanup() {
		// The tables exist only after preloadResources, so saving before it has read them is
		// skipped.
		if (rankNames != null) {
			saveHighScores();
		}
	}

	public static void setScene(Scene s) {
		scene = s;
	}

	// Latches the presses since the last update for wasPressed, and the last one's code; keyCode lasts one update
	public static void beforeUpdate() {
		// keyPressed and keyReleased are synchronized methods on the canvas, so holding its lock
		// here keeps a press from landing half-way through the copy.
		synchronized (canvas) {
			if (canvas.keyLatched) {
				pressedKeys = canvas.pressedKeys;
				canvas.keyCode = canvas.pressedCode;
				canvas.keyLatched = false;
			} else {
				pressedKeys = 0;
				canvas.keyCode = 0;
			}
			// Cleared after copying, so each press shows in exactly one update.
			canvas.pressedKeys = 0;
		}
	}

	public static boolean wasPressed(int mask) {
		return (pressedKeys & mask) != 0;
	}

	public static boolean isDown(int mask) {
		// This update's presses count too, so a key tapped and released between two updates still
		// reads as down for one update.
		return ((pressedKeys | (canvas.keyHeld ? canvas.heldKeys : 0)) & mask) != 0;
	}

	/**
	 * Drops latched and held keys, so a press made before this call never reaches wasPressed or
	 * isDown.
	 */
	public static void resetInput() {
		pressedKeys = 0;
		canvas.pressedKeys = 0;
		canvas.heldKeys = 0;
		canvas.keyLatched = false;
	}

	public static void redraw() {
		// Needs a scene set; it draws straight into the canvas's graphics, and the flush makes the
		// frame visible.
		scene.render(canvas.graphics);
		canvas.flushGraphics();
	}

	// One load step: counted, then shown
	public static void progress() {
		progressDone++;
		redraw();
	}

	public static void drawLoadingBar(Graphics g, int percent) {
		// On a 176-wide area the bar is 117 wide at x = areaX + 29; at 50% the fill is (117 - 3) *
		// 50 / 100 = 57 px, inset 2 px inside the border.
		int width = areaWidth * 2 / 3;
		int x = areaX + (areaWidth - width) / 2;
		int y = areaY + areaHeight / 2;
		g.setClip(areaX, areaY, areaWidth, areaHeight);
		g.setColor(0);
		g.fillRect(areaX, areaY, areaWidth, areaHeight);
		g.setColor(0xffffff);
		g.drawRect(x, y, width, 6);
		g.fillRect(x + 2, y + 2, (width - 3) * percent / 100, 3);
	}

	public static void loadImage(String path) throws IOException {
		splashImage = Image.createImage(path);
	}

	// Makes the play field's buffer and paints the loaded image in
	public static void loadBackground() {
		// Needs loadImage first; loadResources also replaces boardImage and backBuffer, so
		// whichever of the two runs last decides the buffer's size.
		boardImage = Image.createImage(viewWidth, viewHeight);
		backBuffer = boardImage.getGraphics();
		// Drawn at -viewX, -viewY, so the part of the image under the play field lands at the
		// buffer's origin.
		backBuffer.drawImage(splashImage, -viewX, -viewY, Graphics.TOP | Graphics.LEFT);
	}

	// The fonts and the menus' buffer
	public static void loadResources() {
		Font plain = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		Font bold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		font = new TextFont(plain, 0x000000);
		menuStyle = new TextFont(plain, 0xffffff);
		titleFont = new TextFont(plain, 0xffffff);
		promptFont = new TextFont(plain, 0x000000);
		bannerRenderer = new TextFont(bold, 0xcc0000);
		textRenderer = new TextFont(bold, 0x000000);
		labelFont = new TextFont(bold, 0xffe000);
		fillFont = new TextFont(bold, 0xffffff);
		hintFont = new TextFont(plain, 0x000000);
		menuFont = new TextFont(plain, 0xffffff);
		// The menus' buffer is the whole area, unlike the field-size one loadBackground makes.
		boardImage = Image.createImage(areaWidth, areaHeight);
		backBuffer = boardImage.getGraphics();
	}

	// Reads the saved record once a run; empty tables when nothing is saved
	public static void preloadResources() {
		// Already read this run: the tables in memory stay as they are.
		if (rankNames != null) {
			return;
		}
		rankNames = new StringBuffer[2][6];
		rankScores = new int[2][6];
		classicTips = new boolean[7];
		puzzleTips = new boolean[7];
		// Empty tables first: what a shorter record (another version's) lacks stays so
		for (int c = 0; c < 2; c++) {
			for (int i = 0; i < 6; i++) {
				rankNames[c][i] = new StringBuffer();
			}
		}
		unlockedLevel = 0;
		for (int i = 0; i < 7; i++) {
			// Every classic tip starts unread except tip 2; every puzzle tip starts unread.
			classicTips[i] = i != 2;
			puzzleTips[i] = true;
		}
		DataInputStream in = null;
		try {
			// Opened with create true, so a first run makes an empty store and keeps the defaults.
			RecordStore store = RecordStore.openRecordStore("save", true);
			if (store.getNumRecords() > 0) {
				in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			}
			store.closeRecordStore();
		} catch (Exception e) {}
		if (in == null) {
			return;
		}
		try {
			// Fields are read in the order saveHighScores writes them; if the record ends early,
			// the IOException stops the reading and every field not yet reached keeps its default.
			for (int c = 0; c < 2; c++) {
				for (int i = 0; i < 6; i++) {
					rankNames[c][i] = new StringBuffer(in.readUTF());
					rankScores[c][i] = in.readInt();
				}
			}
			unlockedLevel = in.readInt();
			for (int i = 0; i < 7; i++) {
				classicTips[i] = in.readBoolean();
				puzzleTips[i] = in.readBoolean();
			}
		} catch (IOException e) {}
	}

	public static void saveHighScores() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Layout: twelve UTF names each followed by an int, the level as an int, then the
			// classic and puzzle flags interleaved for each of the seven tips.
			for (int c = 0; c < 2; c++) {
				for (int i = 0; i < 6; i++) {
					out.writeUTF(rankNames[c][i].toString());
					out.writeInt(rankScores[c][i]);
				}
			}
			out.writeInt(unlockedLevel);
			for (int i = 0; i < 7; i++) {
				out.writeBoolean(classicTips[i]);
				out.writeBoolean(puzzleTips[i]);
			}
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("save", true);
			// The first save adds record 1 and later saves overwrite it; preloadResources always
			// reads record 1.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {}
	}

	// A text table of the chosen language: one entry a line
	public static StringBuffer[] loadStrings(String name, int table) {
		String text = loadResource(name, table).toString();
		Vector lines = new Vector();
		int start = 0;
		// The <= keeps a last line that has no newline, and it turns empty text into one empty
		// entry: "a\n\nb" gives "a", "" and "b".
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			lines.addElement(new StringBuffer(text.substring(start, end)));
			start = end + 1;
		}
		StringBuffer[] entries = new StringBuffer[lines.size()];
		lines.copyInto(entries);
		return entries;
	}

	// A whole text file of the chosen language, without its last line break
	public static StringBuffer loadResource(String name, int table) {
		StringBuffer text = new StringBuffer();
		try {
			// The name is the base, the table number, an underscore and the language code, e.g.
			// "t2_de".
			InputStream in = GameBase.class.getResourceAsStream(name + table + "_" + LANGUAGES[languageIndex]);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int b;
			// The bytes are gathered first and decoded as UTF-8 in one go, so a multi-byte
			// character is never split.
			while ((b = in.read()) >= 0) {
				bytes.write(b);
			}
			in.close();
			// Nothing is appended unless the whole read succeeded, so a read error gives empty
			// text.
			text.append(new String(bytes.toByteArray(), "UTF-8"));
		} catch (IOException e) {}
		// Only one trailing newline is stripped, so "a\nb\n" splits into two entries rather than
		// three.
		if (text.length() > 0 && text.charAt(text.length() - 1) == '\n') {
			text.setLength(text.length() - 1);
		}
		return text;
	}

	public static void beginNameEntry(byte[] field, boolean keep) {
		// With keep false the field is zeroed; either way the cursor stands before the first cell
		// (-1), with no letter to cycle.
		entryField = field;
		if (!keep) {
			for (int i = 0; i < field.length; i++) {
				field[i] = 0;
			}
		}
		cursorPos = -1;
		cursorTime = 0;
	}

	// Phone-keypad letters: the same key again within cursorPeriod ticks cycles the letter
	public static void enterDigit(int digit) {
		String letters = KEY_LETTERS[digit - 1];
		// The position of the current character in this key's letters, or -1 when there is no
		// character yet or it belongs to another key.
		int index = cursorPos < 0 ? -1 : letters.indexOf(entryField[cursorPos]);
		// A new cell starts when the key differs or more than cursorPeriod ticks have passed; at
		// exactly cursorPeriod the letter still cycles. Keys 2, 2, 6, 6, 6, 2, 2 within the period
		// give "BOB".
		if (index < 0 || cursorTime < tickCount - cursorPeriod) {
			// A full field ignores the press and leaves the last letter as it is.
			if (cursorPos + 1 >= entryField.length) {
				return;
			}
			cursorPos++;
			index = -1;
		}
		// Wraps: the fifth quick press of 2 gives index (3 + 1) % 4 = 0, back to 'A'.
		entryField[cursorPos] = (byte) letters.charAt((index + 1) % letters.length());
		cursorTime = tickCount;
	}

	public static void deleteChar() {
		if (cursorPos >= 0) {
			entryField[cursorPos] = 0;
			cursorPos--;
		}
		// Ages the last press beyond the period, so the next digit starts a new cell instead of
		// cycling the letter now under the cursor.
		cursorTime = tickCount - cursorPeriod - 1;
	}

	// 0 .. n - 1
	public static int randomInt(int n) {
		// n <= 0 gives 0, so nextInt never sees an argument it would reject.
		return n > 0 ? random.nextInt(n) : 0;
	}

	// Degrees to 16.16 fixed point
	public static int sinFixed(int degrees) {
		// The cast truncates toward zero, so 90 gives 65536 but 30 gives 32767, because the sine
		// comes out just below 0.5.
		return (int) (Math.sin(Math.toRadians(degrees)) * 65536);
	}

	public static int cosFixed(int degrees) {
		return (int) (Math.cos(Math.toRadians(degrees)) * 65536);
	}

	// A copy of the pixels with that alpha
	public static int[] withAlpha(int[] argb, int alpha) {
		int[] out = new int[argb.length];
		for (int i = 0; i < argb.length; i++) {
			// Scales each pixel's own alpha and keeps its RGB: alpha 255 at 128 gives 128, and
			// alpha 128 at 128 gives 128 * 128 / 255 = 64.
			out[i] = ((argb[i] >>> 24) * alpha / 255) << 24 | argb[i] & 0xffffff;
		}
		return out;
	}

	public static void copyRegion(Graphics g, Image image, int sx, int sy, int w, int h, int dx, int dy, int anchor) {
		// An anchor of 0 means top-left.
		g.drawRegion(image, sx, sy, w, h, Sprite.TRANS_NONE, dx, dy, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	// A rounded panel in one colour, inset by that many pixels
	public static void drawPanel(Graphics g, int x, int y, int w, int h, int red, int green, int blue, int inset, int arcWidth, int arcHeight) {
		g.setColor(red, green, blue);
		// An inset of 2 on a 100-wide panel fills 96 px, starting at x + 2.
		g.fillRoundRect(x + inset, y + inset, w - 2 * inset, h - 2 * inset, arcWidth, arcHeight);
	}

	// The first font at the four one-pixel offsets, the second on top
	public static void drawText(Graphics g, StringBuffer text, int x, int y, int anchor, TextFont outline, TextFont fill, boolean outlined) {
		if (outlined) {
			// The four offset copies are drawn before the fill, so the fill lies on top and only a
			// one-pixel rim of the outline shows.
			outline.draw(g, text, x + 1, y, anchor);
			outline.draw(g, text, x - 1, y, anchor);
			outline.draw(g, text, x, y + 1, anchor);
			outline.draw(g, text, x, y - 1, anchor);
		}
		fill.draw(g, text, x, y, anchor);
	}

	// The same, wrapped to the width
	public static void drawText(Graphics g, StringBuffer text, int x, int y, TextFont outline, TextFont fill, boolean outlined, int width, boolean centred) {
		if (outlined) {
			outline.drawWrapped(g, text, x + 1, y, width, 0, true, centred);
			outline.drawWrapped(g, text, x - 1, y, width, 0, true, centred);
			outline.drawWrapped(g, text, x, y + 1, width, 0, true, centred);
			outline.drawWrapped(g, text, x, y - 1, width, 0, true, centred);
		}
		fill.drawWrapped(g, text, x, y, width, 0, true, centred);
	}

	// The game-over tune, once
	public static void showRestartPrompt() {
		sound.playTrack(2, 1);
	}
}
