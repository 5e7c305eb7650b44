import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs MID in MicroEmulator without a window, in this JVM, and presses its keys.
public final class Phone {

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	public interface Condition {
		boolean holds();
	}

	// Starts the MIDlet; "Name: value" lines become its JAD's properties
	public static void start(String... properties) throws Exception {
		java.util.List<String> args = new java.util.ArrayList<String>();
		args.add("--usesystemclassloader");
		if (properties.length > 0) {
			File jad = File.createTempFile("game", ".jad");
			jad.deleteOnExit();
			FileWriter out = new FileWriter(jad);
			out.write("MIDlet-Name: Number Chain\nMIDlet-Version: 0.12.0\nMIDlet-Vendor: Example Studio\nMIDlet-1: Number Chain,,MID\n");
			for (String p : properties) {
				out.write(p + "\n");
			}
			out.close();
			args.add("--propertiesjad");
			args.add(jad.getPath());
		}
		args.add("MID");
		Headless.main(args.toArray(new String[0]));
	}

	// Returns once an update has taken the press and its frame has ended: the host's event queue has passed the press on,
	// the canvas no longer holds it, then the loop counts the frame, or has stopped (a press that ends the MIDlet: its last
	// frame may be counted before this reads the count)
	public static void press(int key) throws InterruptedException {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		final CountDownLatch passedOn = new CountDownLatch(1);
		Display.getDisplay(GameBase.midlet).callSerially(passedOn::countDown);
		waitFor("the host to pass the press on", () -> passedOn.getCount() == 0);
		waitFor("an update to take the press", () -> !GameBase.canvas.keyLatched);
		final int frame = GameBase.frameCount;
		final GameLoop loop = GameBase.gameLoop;
		waitFor("the frame of that update to end", new Condition() {
			public boolean holds() {
				try {
					return GameBase.frameCount > frame || !(Boolean) field(loop, "running");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	public static void press(char key) throws InterruptedException {
		press((int) key);
	}

	public static void waitFor(String what, Condition condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	// The MIDlet has ended: MicroEmulator shows its launcher (between the two, there is no display)
	public static void waitForEnd() throws InterruptedException {
		waitFor("the MIDlet to end", new Condition() {
			public boolean holds() {
				MIDletAccess access = MIDletBridge.getMIDletAccess();
				DisplayAccess display = access == null ? null : access.getDisplayAccess();
				return display != null && display.getCurrent() != GameBase.canvas;
			}
		});
	}

	// The canvas's pixels in that rectangle
	public static int[] pixels(int x, int y, int w, int h) throws Exception {
		java.lang.reflect.Field buffer = javax.microedition.lcdui.game.GameCanvas.class.getDeclaredField("offscreenBuffer");
		buffer.setAccessible(true);
		int[] argb = new int[w * h];
		((javax.microedition.lcdui.Image) buffer.get(GameBase.canvas)).getRGB(argb, 0, w, x, y, w, h);
		return argb;
	}

	public static Object field(Object owner, String name) throws Exception {
		java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	public static void set(Object owner, String name, Object value) throws Exception {
		java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(owner, value);
	}

	// Waits until the field holds that value
	public static void waitFor(final Object owner, final String name, final Object value) throws InterruptedException {
		waitFor(name + " = " + value, new Condition() {
			public boolean holds() {
				try {
					return value.equals(field(owner, name));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	// Waits for the game scene, loaded
	public static GameScreen waitForGame() throws InterruptedException {
		waitFor("the game", new Condition() {
			public boolean holds() {
				return game() != null && GameBase.progressDone == GameBase.progressTotal;
			}
		});
		ticks(4);
		return game();
	}

	// The pause menu's Quit, and yes to its question
	public static void quitGame() throws InterruptedException {
		press(SOFT_RIGHT);
		for (int i = 0; i < 3; i++) {
			press(DOWN);
		}
		press(FIRE);
		press(UP);
		press(FIRE);
	}

	public static MainMenuCanvas menu() {
		return GameBase.scene instanceof MainMenuCanvas ? (MainMenuCanvas) GameBase.scene : null;
	}

	public static GameScreen game() {
		return GameBase.scene instanceof GameScreen ? (GameScreen) GameBase.scene : null;
	}

	// Waits for the menu in that state, and for two updates in it (the first one after a change takes no keys)
	public static MainMenuCanvas menuState(final int state) throws InterruptedException {
		waitFor("menu state " + state, new Condition() {
			public boolean holds() {
				return menu() != null && menu().state == state && GameBase.progressDone == GameBase.progressTotal;
			}
		});
		ticks(3);
		return menu();
	}

	public static void ticks(int count) throws InterruptedException {
		final long end = GameBase.tickCount + count;
		waitFor("ticks", new Condition() {
			public boolean holds() {
				return GameBase.tickCount >= end;
			}
		});
	}

	// From the language list to the main menu, sound off
	public static void toMainMenu(int language) throws InterruptedException {
		toMainMenu(language, SOFT_RIGHT);
	}

	// The sound question answered with that key: fire or the left soft key for on, the right one for off
	public static void toMainMenu(int language, int soundAnswer) throws InterruptedException {
		menuState(3);
		for (int i = 0; i < language; i++) {
			press(DOWN);
		}
		press(FIRE);
		menuState(40);
		press(soundAnswer);
		menuState(0);
	}
}
