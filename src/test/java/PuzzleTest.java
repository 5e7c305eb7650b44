/*
 * Plays puzzle levels through Phone key presses, using FullVersionTest to start and ClassicTest
 * for cursor moves. Each test opens the level select with GameBase.unlockedLevel set and picks a
 * level. It then reads the private board, level and flags of the GameScreen by reflection. The
 * static helpers share the game field, which they copy into ClassicTest before each use.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Puzzle mode, behind the demo check, through MID in MicroEmulator.
public class PuzzleTest {

	static GameScreen game;

	// Play > Puzzle with that many levels open, then that level chosen in the level select
	static void startLevel(int unlocked, int level) throws Exception {
		// Set after the start and before the select opens, because the select's cursor starts on
		// the highest open level.
		FullVersionTest.startFull();
		GameBase.unlockedLevel = unlocked;
		Phone.press(Phone.FIRE);
		Phone.menuState(1);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.menuState(30);
		assertEquals(unlocked, Phone.field(Phone.menu(), "cursor"));
		// The cursor only moves up from there, so level must not exceed unlocked.
		while ((Integer) Phone.field(Phone.menu(), "cursor") > level) {
			Phone.press(Phone.UP);
		}
		Phone.press(Phone.FIRE);
		game = Phone.waitForGame();
	}

	static void closeTips() throws Exception {
		// ClassicTest's helpers act on its own static game, so it must point at this one first.
		ClassicTest.game = game;
		ClassicTest.closeTips();
		Phone.ticks(4);
	}

	static void chain(int row, int fromCol, int toCol) throws Exception {
		ClassicTest.game = game;
		ClassicTest.moveTo(row, fromCol);
		Phone.press(Phone.FIRE);
		ClassicTest.moveTo(row, toCol);
		Phone.press(Phone.FIRE);
	}

	static int[] row(int row) throws Exception {
		return ((int[][]) Phone.field(game, "board"))[row];
	}

	static void waitForLevel(final int level) throws InterruptedException {
		Phone.waitFor("level " + level, new Phone.Condition() {
			public boolean holds() {
				try {
					// Both must hold: the new level number, and scoringActive cleared.
					return (Integer) Phone.field(game, "level") == level && !(Boolean) Phone.field(game, "scoringActive");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		Phone.ticks(4);
	}

	@Test
	public void theLevelSelectListsTheOpenLevelsAndMovesWithTheArrows() throws Exception {
		FullVersionTest.startFull();
		GameBase.unlockedLevel = 2;
		Phone.press(Phone.FIRE);
		Phone.menuState(1);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		MainMenuCanvas menu = Phone.menuState(30);
		assertEquals(2, Phone.field(menu, "cursor"));
		assertEquals("Procyon", MainMenuCanvas.levelNames[6].toString());
		Phone.press(Phone.DOWN);
		assertEquals(2, Phone.field(menu, "cursor"));
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		assertEquals(0, Phone.field(menu, "cursor"));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(1, Phone.field(Phone.waitForGame(), "level"));
	}

	@Test
	public void aLevelOpensWithItsBoardChainsClearAndStarRestartsIt() throws Exception {
		startLevel(1, 1);
		closeTips();
		assertArrayEquals(new int[] { -1, -1, 9, 6, 3, -1, -1, -1 }, row(7));
		assertArrayEquals(new int[] { -1, -1, 1, 2, 4, -1, -1, -1 }, row(6));
		chain(7, 2, 4);
		// After the 9,6,3 chain clears, the 1,2,4 above falls into the bottom row and leaves
		// column 2 of row 6 empty.
		Phone.ticks(20);
		assertArrayEquals(new int[] { -1, -1, 1, 2, 4, -1, -1, -1 }, row(7));
		assertEquals(-1, row(6)[2]);
		assertEquals(2700, GameBase.score);
		Phone.press('*');
		Phone.ticks(4);
		assertArrayEquals(new int[] { -1, -1, 9, 6, 3, -1, -1, -1 }, row(7));
		assertEquals(0, GameBase.score);
	}

	@Test
	public void anEmptyBoardOpensTheNextLevelAndIsSaved() throws Exception {
		startLevel(0, 0);
		closeTips();
		assertArrayEquals(new int[] { -1, -1, 1, 2, 3, 4, -1, -1 }, row(7));
		// The chain 1,2,3,4 takes every piece on level 0, which empties the board.
		chain(7, 2, 5);
		waitForLevel(1);
		assertEquals(1, GameBase.unlockedLevel);
		assertArrayEquals(new int[] { -1, -1, 9, 6, 3, -1, -1, -1 }, row(7));
		Phone.quitGame();
		Phone.menuState(0);
		// read the record again, as a new start would
		GameBase.rankNames = null;
		// Clearing both makes preloadResources read the stored record again, so the 1 can only
		// come from storage.
		GameBase.unlockedLevel = 0;
		GameBase.preloadResources();
		assertEquals(1, GameBase.unlockedLevel);
	}

	@Test
	public void noChainLeftShowsTheRetryPanelThenTheSameLevel() throws Exception {
		startLevel(0, 0);
		closeTips();
		// Chaining only 1,2,3 leaves the 4 alone, with no chain left to make.
		chain(7, 2, 4);
		Phone.waitFor(game, "retrying", true);
		Phone.waitFor(game, "scoringActive", true);
		waitForLevel(0);
		assertArrayEquals(new int[] { -1, -1, 1, 2, 3, 4, -1, -1 }, row(7));
	}

	@Test
	public void afterTheLastLevelTheGameIsWonAndTheScoreGoesIntoThePuzzleTable() throws Exception {
		startLevel(80, 80);
		closeTips();
		// A chain across the whole bottom row of level 80 wins the game, and unlockedLevel stays
		// at 80.
		chain(7, 0, 7);
		Phone.waitFor(game, "gameWon", true);
		assertEquals(80, GameBase.unlockedLevel);
		Phone.press(Phone.FIRE);
		Phone.menuState(23);
		// Category 1 is the puzzle table, where the name and score land below.
		assertEquals(1, GameBase.scoreCategory);
		// Three presses of the 5 key give the single letter L, and the left soft key then confirms
		// it.
		Phone.press('5');
		Phone.press('5');
		Phone.press('5');
		Phone.press(Phone.SOFT_LEFT);
		Phone.menuState(20);
		assertEquals("L", GameBase.rankNames[1][5].toString());
		assertEquals(5760, GameBase.rankScores[1][5]);
	}

	@Test
	public void thePuzzleTipsShowOnceForEachKindOfSpecialPiece() throws Exception {
		startLevel(3, 3);
		assertTrue("the puzzle's first tip", game.paused);
		closeTips();
		// Level 3 shows tips 0, 1 and 3 and marks each false once seen. The others stay true until
		// their piece appears.
		assertFalse(GameBase.puzzleTips[0]);
		assertFalse("the fuse's tip", GameBase.puzzleTips[1]);
		assertFalse("the bomb's tip, which a fuse turns into", GameBase.puzzleTips[3]);
		assertTrue(GameBase.puzzleTips[2] && GameBase.puzzleTips[4] && GameBase.puzzleTips[5] && GameBase.puzzleTips[6]);
		// Restarting the same level with the star key must not pause for a tip again.
		Phone.press('*');
		Phone.ticks(6);
		assertFalse("no tip again", game.paused);
	}
}
