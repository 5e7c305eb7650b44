/*
 * Plays Classic mode by key presses through Phone and checks GameScreen's private fields, which
 * Phone.field reads by name. startClassic brings the game to a settled board, and moveTo,
 * findChain and playChain work from that board as they find it, so no test needs a fixed layout.
 * Some tests force an end by setting goalScore or timeLeft, then follow the prompts by menu state.
 * The game field is static and shared by the helpers, so each test reaches it only after
 * startClassic.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

// Classic mode through MID in MicroEmulator: Play > Classic, then the keys a player presses.
public class ClassicTest {

	/**
	 * Set by startClassic; each test replaces it.
	 */
	static GameScreen game;

	// Play > Classic, the first-time tips closed, the board full
	static void startClassic(boolean full) throws Exception {
		// The full path leaves the demo, as FullVersionTest.startFull sets isDemo to false.
		if (full) {
			FullVersionTest.startFull();
		} else {
			Phone.start();
			Phone.toMainMenu(0);
		}
		Phone.press(Phone.FIRE);
		Phone.menuState(1);
		Phone.press(Phone.FIRE);
		game = Phone.waitForGame();
		closeTips();
		// Waits until the goals are set and no cell moves, so reads of the board see settled
		// numbers.
		Phone.waitFor(game, "goalsSet", true);
		Phone.waitFor(game, "anyCellMoving", false);
	}

	static void closeTips() throws InterruptedException {
		// Each press closes one tip; after 40 presses a still-paused game fails the assert.
		for (int i = 0; i < 40 && game.paused; i++) {
			Phone.press(Phone.FIRE);
		}
		assertFalse(game.paused);
	}

	static int[][] board() throws Exception {
		return (int[][]) Phone.field(game, "board");
	}

	static int cursorRow() throws Exception {
		return (Integer) Phone.field(game, "cursorRow");
	}

	static int cursorCol() throws Exception {
		return (Integer) Phone.field(game, "cursorCol");
	}

	static void moveTo(int row, int col) throws Exception {
		// The cursor is read again after every press; rows are walked first, then columns.
		while (cursorRow() != row) {
			Phone.press(cursorRow() < row ? Phone.DOWN : Phone.UP);
		}
		while (cursorCol() != col) {
			Phone.press(cursorCol() < col ? Phone.RIGHT : Phone.LEFT);
		}
	}

	// Three neighbouring cells whose numbers step evenly, as row, col pairs
	static int[][] findChain() throws Exception {
		int[][] b = board();
		// Right, down, left and up; every start cell is tried with every pair of directions.
		int[][] steps = { { 0, 1 }, { 1, 0 }, { 0, -1 }, { -1, 0 } };
		for (int r = 0; r < 8; r++) {
			for (int c = 0; c < 8; c++) {
				for (int[] s1 : steps) {
					for (int[] s2 : steps) {
						int r1 = r + s1[0], c1 = c + s1[1], r2 = r1 + s2[0], c2 = c1 + s2[1];
						// Skips cells off the 8x8 board and a second step that leads back onto the
						// start cell.
						if (r1 < 0 || r1 > 7 || c1 < 0 || c1 > 7 || r2 < 0 || r2 > 7 || c2 < 0 || c2 > 7 || (r2 == r && c2 == c)) {
							continue;
						}
						// Zero cells never take part; even steps such as 1, 2, 3 or 2, 2, 2 match,
						// and the first chain in row order is returned.
						if (b[r][c] > 0 && b[r1][c1] > 0 && b[r2][c2] > 0 && b[r1][c1] - b[r][c] == b[r2][c2] - b[r1][c1]) {
							return new int[][] { { r, c }, { r1, c1 }, { r2, c2 } };
						}
					}
				}
			}
		}
		throw new AssertionError("no chain on the board");
	}

	static void playChain(int[][] chain) throws Exception {
		// Each cell is a neighbour of the one before, so each later moveTo is one press and the
		// cursor walks exactly the chain.
		moveTo(chain[0][0], chain[0][1]);
		Phone.press(Phone.FIRE);
		moveTo(chain[1][0], chain[1][1]);
		moveTo(chain[2][0], chain[2][1]);
		Phone.press(Phone.FIRE);
	}

	@Test
	public void theBoardFillsWithTheLevelsNumbersAndTheArrowsMoveTheCursor() throws Exception {
		startClassic(false);
		for (int[] row : board()) {
			for (int value : row) {
				// Level 1 fills with 1, 2 and 3 only.
				assertTrue("level 1 has 1, 2 and 3 only: " + value, value >= 1 && value <= 3);
			}
		}
		moveTo(4, 4);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.DOWN);
		assertEquals(5, cursorRow());
		assertEquals(5, cursorCol());
		Phone.press(Phone.UP);
		Phone.press(Phone.LEFT);
		assertEquals(4, cursorRow());
		assertEquals(4, cursorCol());
	}

	@Test
	public void aChainOfThreeScoresClearsAndRefills() throws Exception {
		startClassic(false);
		int[][] chain = findChain();
		int[][] b = board();
		// Equal numbers score 9 * 10 * the number, so 2, 2, 2 gives 180; any other even step gives
		// 9 * 100 = 900.
		int expected = 9 * (b[chain[0][0]][chain[0][1]] == b[chain[1][0]][chain[1][1]] ? 10 * b[chain[0][0]][chain[0][1]] : 100);
		playChain(chain);
		assertEquals(expected, GameBase.score);
		Phone.waitFor("the board refilled", new Phone.Condition() {
			public boolean holds() {
				try {
					for (int[] row : board()) {
						for (int value : row) {
							if (value < 1 || value > 3) {
								return false;
							}
						}
					}
					// 64 is the whole 8x8 board.
					return (Integer) Phone.field(game, "filledCells") == 64;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	@Test
	public void aStepThatBreaksTheSequenceIsRefused() throws Exception {
		startClassic(false);
		int[][] b = board();
		// a cell with a neighbour whose number differs, then any third neighbour that breaks the step
		for (int r = 0; r < 8; r++) {
			for (int c = 0; c < 7; c++) {
				int step = b[r][c + 1] - b[r][c];
				// Above, below and to the right of the second cell; the left neighbour is the
				// first cell, and the column is never below 1, so only its upper bound is checked.
				int[][] thirds = { { r - 1, c + 1 }, { r + 1, c + 1 }, { r, c + 2 } };
				for (int[] t : thirds) {
					if (t[0] >= 0 && t[0] < 8 && t[1] < 8 && b[t[0]][t[1]] - b[r][c + 1] != step
							&& !(step != 0 && b[r][c] != 0 && isRatio(b[r][c], b[r][c + 1], b[t[0]][t[1]]))) {
						moveTo(r, c);
						Phone.press(Phone.FIRE);
						Phone.press(Phone.RIGHT);
						// Goes to the third cell from the second, which is one step away.
						Phone.press(t[0] < r ? Phone.UP : t[0] > r ? Phone.DOWN : Phone.RIGHT);
						// The refused move keeps the cursor on the second cell and chainLength at
						// 1.
						assertEquals(r, cursorRow());
						assertEquals(c + 1, cursorCol());
						assertEquals(1, Phone.field(game, "chainLength"));
						return;
					}
				}
			}
		}
		throw new AssertionError("no broken step on the board");
	}

	static boolean isRatio(int a, int b, int c) {
		// True for a ratio chain in either direction, e.g. 1, 2, 4 or 4, 2, 1; the caller checks
		// that a and the step are non-zero.
		return b % a == 0 && c % b == 0 && b / a == c / b || a % b == 0 && b % c == 0 && a / b == b / c;
	}

	@Test
	public void starRefillsTheBoardAndPoundShowsTheBestChainForSomeOfTheTimeLeft() throws Exception {
		startClassic(false);
		Phone.press('*');
		// Star takes one of the hints, leaving 2.
		assertEquals(2, Phone.field(game, "hintsLeft"));
		Phone.waitFor(game, "refilling", true);
		Phone.waitFor(game, "refilling", false);
		int time = (Integer) Phone.field(game, "timeLeft");
		Phone.press('#');
		// Pound costs at least 10000 of timeLeft.
		assertTrue((Integer) Phone.field(game, "timeLeft") <= time - 10000);
		Vector best = (Vector) Phone.field(game, "bestChainCells");
		assertNotNull(best);
		assertTrue(best.size() >= 3);
		assertTrue((Boolean) Phone.field(game, "bestChainShown"));
	}

	@Test
	public void theGoalEndsTheDemoAfterItsFirstLevelWithTheBuyPrompt() throws Exception {
		startClassic(false);
		// A goal of -1 is met by any score, including 0.
		Phone.set(game, "goalScore", -1);
		Phone.waitFor(game, "allLevelsDone", true);
		Phone.press(Phone.FIRE);
		Phone.menuState(43);
	}

	@Test
	public void theGoalEndsTheLevelWithTheBonusTallyThenTheNextLevelStarts() throws Exception {
		startClassic(true);
		final int timeLeft = (Integer) Phone.field(game, "timeLeft");
		Phone.set(game, "goalScore", -1);
		Phone.waitFor(game, "bonusStage", 100);
		assertTrue((Boolean) Phone.field(game, "scoringActive"));
		assertEquals(1, Phone.field(game, "level"));
		assertTrue((Integer) Phone.field(game, "bonusTotal") > 0);
		// The bonus is above 0 and at most a fifth of the time left at the start.
		assertTrue((Integer) Phone.field(game, "bonusTotal") <= timeLeft / 5);
		Phone.press(Phone.FIRE);
		// One FIRE leaves the tally and clears the goals, so the next level sets new ones.
		assertFalse((Boolean) Phone.field(game, "scoringActive"));
		assertFalse((Boolean) Phone.field(game, "goalsSet"));
	}

	@Test
	public void timeOutShowsTheRestartPromptThenTheBuyPrompt() throws Exception {
		startClassic(false);
		// Both the value and its display are lowered, so time runs out within a few updates.
		Phone.set(game, "timeLeft", 100);
		Phone.set(game, "timeShown", 100);
		Phone.waitFor(game, "restartPending", true);
		Phone.press(Phone.FIRE);
		Phone.menuState(43);
	}

	@Test
	public void thePauseMenuContinuesTogglesSoundShowsHelpAndQuitsAfterAsking() throws Exception {
		startClassic(false);
		Phone.press(Phone.SOFT_RIGHT);
		assertTrue(game.paused);
		Phone.press(Phone.FIRE);
		assertFalse("continue", game.paused);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.press(Phone.DOWN);
		// Sound mode flips between 0 and 1.
		int mode = GameBase.sound.mode;
		Phone.press(Phone.FIRE);
		assertEquals(1 - mode, GameBase.sound.mode);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertTrue("help", (Boolean) Phone.field(game, "menuOpen"));
		Phone.press(Phone.DOWN);
		assertEquals(1, Phone.field(game, "menuItem"));
		AnimationPlayer help = (AnimationPlayer) Phone.field(game, "helpAnim");
		Phone.ticks(2);
		assertEquals(0, help.currentIndex());
		Phone.press(Phone.DOWN);
		assertEquals(1, help.currentIndex());
		Phone.press(Phone.DOWN);
		assertEquals(2, help.currentIndex());
		// Played through, frame 1 shows once, for the two updates its press gives it
		help.playSequence("Help");
		help.update();
		help.update();
		help.update();
		assertEquals(2, help.currentIndex());
		// Soft right closes help but keeps the pause menu open.
		Phone.press(Phone.SOFT_RIGHT);
		assertFalse((Boolean) Phone.field(game, "menuOpen"));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertTrue("the quit question", (Boolean) Phone.field(game, "inSubMenu"));
		Phone.press(Phone.FIRE);
		assertFalse("no", (Boolean) Phone.field(game, "inSubMenu"));
		// Opens the quit question again; UP moves to the other answer, and FIRE picks it.
		Phone.press(Phone.FIRE);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.menuState(43);
	}

	@Test
	public void theFirstTimeTipsShowOnceAndAreRemembered() throws Exception {
		startClassic(true);
		// The first run's tip has been shown and marked read.
		assertFalse(GameBase.classicTips[0]);
		Phone.quitGame();
		Phone.menuState(0);
		assertFalse(GameBase.classicTips[0]);
		Phone.press(Phone.FIRE);
		Phone.menuState(1);
		Phone.press(Phone.FIRE);
		Phone.waitForGame();
		Phone.ticks(2);
		// The second game starts unpaused, with no tip.
		assertFalse("no tip the second time", Phone.game().paused);
	}
}
