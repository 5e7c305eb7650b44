/*
 * Starts the MIDlet through Phone for each test, drives the menus by key presses and checks menu
 * states, the shared GameBase fields and private fields that Phone.field reads by name. The tests
 * cover language tables, sound, help paging, the version text, exit, the demo's limits, a pause
 * from the host and how a press is latched. Nothing here sets isDemo, so every test runs as the
 * demo.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

// The menu jobs, each through MID in MicroEmulator, as the demo that a start by class name is.
public class MenuTest {

	@Test
	public void eachLanguageLoadsItsOwnTables() throws Exception {
		String[][] expected = { { "Play", "HOW TO PLAY", "Enable sound?" }, { "Jouer", "COMMENT JOUER", "Activer le son ?" },
				{ "Spielen", "SO WIRD GESPIELT", "Ton einschalten?" }, { "Gioca", "COME SI GIOCA", "Attivare l'audio?" },
				{ "Jugar", "CÓMO JUGAR", "¿Activar el sonido?" } };
		// Each language's list soft key is compared with the previous one, so a language whose
		// label draws no differently fails.
		int[] previousSoftKey = null;
		// The expected rows follow GameBase.LANGUAGES: en, fr, de, it, es.
		for (int language = 0; language < 5; language++) {
			Phone.start();
			Phone.menuState(3);
			for (int i = 0; i < language; i++) {
				Phone.press(Phone.DOWN);
			}
			// Gives the list time to draw before its pixels are grabbed.
			Phone.ticks(4);
			// An 88x20 strip at (0, 200), where the soft key is drawn.
			int[] softKey = Phone.pixels(0, 200, 88, 20);
			assertFalse("the list's soft key names the language", Arrays.equals(previousSoftKey, softKey));
			previousSoftKey = softKey;
			Phone.press(Phone.FIRE);
			Phone.menuState(40);
			// One entry from each of three tables shows they were loaded in the chosen language.
			assertEquals(expected[language][0], GameBase.menuLabels[2].toString());
			assertEquals(expected[language][1], GameBase.helpLines[45].toString());
			assertEquals(expected[language][2], GameBase.promptTexts[0].toString());
		}
	}

	@Test
	public void soundQuestionOptionsAndKeyOneTurnTheMusicOnAndOff() throws Exception {
		Phone.start();
		// FIRE answers the sound question, which turns sound on.
		Phone.toMainMenu(0, Phone.FIRE);
		assertEquals(1, GameBase.sound.mode);
		Phone.ticks(2);
		assertTrue("music plays", GameBase.sound.currentTrack >= 0);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.menuState(2);
		// The options screen's first item turns sound off, which also stops the track (-1).
		Phone.press(Phone.FIRE);
		Phone.ticks(2);
		assertEquals(0, GameBase.sound.mode);
		assertEquals("no music", -1, GameBase.sound.currentTrack);
		// RIGHT turns it back on and starts track 0.
		Phone.press(Phone.RIGHT);
		Phone.ticks(2);
		assertEquals(1, GameBase.sound.mode);
		assertEquals(0, GameBase.sound.currentTrack);
		// Key 1 turns it off again from the same screen.
		Phone.press('1');
		Phone.ticks(2);
		assertEquals(0, GameBase.sound.mode);
		assertEquals(-1, GameBase.sound.currentTrack);
	}

	@Test
	public void helpHasFivePagesThatScrollAndGoesBack() throws Exception {
		Phone.start();
		Phone.toMainMenu(0);
		for (int i = 0; i < 3; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		MainMenuCanvas menu = Phone.menuState(22);
		for (int page = 1; page <= 4; page++) {
			Phone.press(Phone.RIGHT);
			assertEquals(page, Phone.field(menu, "helpPage"));
		}
		// Page 4 is the last, so RIGHT stays there.
		Phone.press(Phone.RIGHT);
		assertEquals(4, Phone.field(menu, "helpPage"));
		Phone.press(Phone.LEFT);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.LEFT);
		assertEquals(0, Phone.field(menu, "helpPage"));
		Phone.press(Phone.DOWN);
		// One DOWN scrolls by exactly one line of GameBase.font.
		assertEquals(GameBase.font.height, Phone.field(menu, "scrollOffset"));
		Phone.press(Phone.UP);
		assertEquals(0, Phone.field(menu, "scrollOffset"));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.menuState(0);
	}

	@Test
	public void aboutShowsTheVersion() throws Exception {
		Phone.start();
		Phone.toMainMenu(0);
		for (int i = 0; i < 4; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		Phone.menuState(25);
		// The version is the last line of the about text.
		assertTrue(GameBase.versionText.toString().endsWith("\nVersion 0.12.0"));
	}

	@Test
	public void exitAsksThenTheBuyPromptThenTheCopyrightScreenThenTheMidletEnds() throws Exception {
		Phone.start();
		Phone.toMainMenu(0);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.menuState(42);
		assertEquals("Exit the game?", GameBase.promptTexts[6].toString());
		Phone.press(Phone.SOFT_LEFT);
		Phone.menuState(43);
		Phone.press(Phone.SOFT_RIGHT);
		// The state after the buy prompt, just before the MIDlet ends.
		Phone.menuState(-2);
		Phone.waitForEnd();
	}

	@Test
	public void theDemoOffersTheFullVersionForHighScoresPuzzleAndReset() throws Exception {
		Phone.start();
		Phone.toMainMenu(0);
		assertTrue(MainMenuCanvas.isDemo);
		assertEquals("Buy Full Version?", GameBase.demoMessage.toString());
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.menuState(43);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.menuState(0);
		Phone.press(Phone.FIRE);
		Phone.menuState(1);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.menuState(43);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.menuState(1);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.menuState(0);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.menuState(2);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.menuState(43);
		// MicroEmulator takes the platform request and answers that the MIDlet may go on: the game exits
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitForEnd();
		// A platform request that lets the MIDlet go on makes it set exitOnPause and exit.
		assertTrue(GameBase.exitOnPause);
	}

	@Test
	public void pausedByTheHostTheLoopAndMusicStopAndAKeyBringsTheMenuBack() throws Exception {
		Phone.start();
		Phone.toMainMenu(0, Phone.FIRE);
		// MicroEmulator's bridge pauses the MIDlet as the host would.
		MIDletBridge.getMIDletAccess().pauseApp();
		// The loop's thread asleep in its paused branch: the line of GameLoop.run that sleeps 300 ms
		List<String> loop = Files.readAllLines(Paths.get("src/main/java/GameLoop.java"));
		// Finds the sleep by its text, so the stack check below follows that source line wherever
		// it moves; the path is relative, so the test runs from the project root.
		int pausedLine = 1;
		while (!loop.get(pausedLine - 1).contains("Thread.sleep(300L)")) {
			pausedLine++;
		}
		final int line = pausedLine;
		Phone.waitFor("the loop to sleep while paused", new Phone.Condition() {
			public boolean holds() {
				for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
					for (StackTraceElement frame : stack) {
						if (frame.getClassName().equals("GameLoop") && frame.getLineNumber() == line) {
							return true;
						}
					}
				}
				return false;
			}
		});
		// Pausing stops the music.
		assertEquals(-1, GameBase.sound.currentTrack);
		MIDletBridge.getMIDletAccess().startApp();
		Phone.ticks(4);
		// After startApp the menu stays paused until a key.
		assertTrue(Phone.menu().paused);
		Phone.press(Phone.DOWN);
		Phone.ticks(2);
		assertFalse(Phone.menu().paused);
		assertEquals(0, Phone.menu().state);
	}

	@Test
	public void aPressReachesKeyCodeOnlyWhenAnUpdateTakesIt() throws Exception {
		Phone.start();
		Phone.toMainMenu(0);
		// Holding the canvas keeps beforeUpdate out: a press that comes in during an update waits for the next one
		synchronized (GameBase.canvas) {
			int code = GameBase.canvas.keyCode;
			// keyPressed and keyReleased are synchronized on this same canvas, and Java locks are
			// re-entrant, so this thread gets in while it holds the lock.
			GameBase.canvas.keyPressed('0');
			GameBase.canvas.keyReleased('0');
			// keyCode changes only in beforeUpdate.
			assertEquals(code, GameBase.canvas.keyCode);
			GameBase.beforeUpdate();
			// '0' arrives as its char code, 48.
			assertEquals('0', GameBase.canvas.keyCode);
			GameBase.beforeUpdate();
			// An update with no press in between clears keyCode to 0.
			assertEquals(0, GameBase.canvas.keyCode);
		}
	}
}
