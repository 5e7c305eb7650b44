/*
 * Calls the private scoring and high score methods of GameScreen and MainMenuCanvas by reflection,
 * without starting the MIDlet. GameBase.setup runs before each test, and the static combo state is
 * reset because static fields carry over between tests in one JVM. Scores are checked against
 * worked chains, and the rank tables against a series of inserts.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

// The rules that the jobs rest on, called as GameScreen and MainMenuCanvas call them.
public class RulesTest {

	@Before
	public void setUp() throws Exception {
		GameBase.setup();
		setStatic(GameScreen.class, "comboMultiplier", 1);
		setStatic(GameScreen.class, "comboCount", 0);
	}

	static void setStatic(Class<?> owner, String name, Object value) throws Exception {
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	// GameScreen.scoreLine over a chain as the selection holds it: values, then -1
	static int score(GameScreen game, boolean effects, int... values) throws Exception {
		// 64 slots filled with -1, so the chain ends at the first -1. Type 0 marks a plain piece.
		int[] gems = new int[64];
		int[] types = new int[64];
		java.util.Arrays.fill(gems, -1);
		java.util.Arrays.fill(types, -1);
		for (int i = 0; i < values.length; i++) {
			gems[i] = values[i];
			types[i] = 0;
		}
		Method m = GameScreen.class.getDeclaredMethod("scoreLine", int[].class, int[].class, boolean.class);
		m.setAccessible(true);
		return (Integer) m.invoke(game, gems, types, effects);
	}

	@Test
	public void evenStepsAndDoublingScoreAndABrokenOrShortChainDoesNot() throws Exception {
		GameScreen classic = new GameScreen(0, 0);
		// Equal steps and doubling score, up or down. A broken chain (1,2,4,5 or 2,4,7) or one of
		// only two pieces scores 0.
		assertEquals(900, score(classic, false, 1, 2, 3));
		assertEquals(1800, score(classic, false, 9, 7, 5));
		assertEquals(270, score(classic, false, 3, 3, 3));
		assertEquals(900, score(classic, false, 2, 4, 8));
		assertEquals(1600, score(classic, false, 1, 2, 4, 8));
		assertEquals(900, score(classic, false, 8, 4, 2));
		assertEquals(0, score(classic, false, 1, 2, 4, 5));
		assertEquals(0, score(classic, false, 2, 4, 7));
		assertEquals(0, score(classic, false, 1, 2));
	}

	@Test
	public void theMultiplierCountsInClassicAndSpecialChainsCountAsCombos() throws Exception {
		GameScreen classic = new GameScreen(0, 0);
		setStatic(GameScreen.class, "comboMultiplier", 3);
		// A multiplier of 3 turns the 900 of 1,2,3 into 2700.
		assertEquals(2700, score(classic, false, 1, 2, 3));
		// With effects on, the four 4s score 640 times the multiplier, and comboCount goes up by
		// one.
		assertEquals(16 * 10 * 4 * 3, score(classic, true, 4, 4, 4, 4));
		Field count = GameScreen.class.getDeclaredField("comboCount");
		count.setAccessible(true);
		assertEquals(1, count.get(null));
	}

	@Test
	public void puzzleChainsAddTheSpecialChainsPointsAndNoMultiplier() throws Exception {
		GameScreen puzzle = new GameScreen(1, 0);
		setStatic(GameScreen.class, "comboMultiplier", 3);
		// Puzzle mode adds 800 to the 640 and ignores the multiplier of 3.
		assertEquals(16 * 10 * 4 + 800, score(puzzle, true, 4, 4, 4, 4));
		assertEquals(900, score(puzzle, true, 1, 2, 3));
	}

	static void insert(String name, int points, int category) throws Exception {
		// Names go in as an 8-byte buffer, zero-padded after the last letter.
		byte[] bytes = new byte[8];
		for (int i = 0; i < name.length(); i++) {
			bytes[i] = (byte) name.charAt(i);
		}
		Method m = MainMenuCanvas.class.getDeclaredMethod("insertScore", byte[].class, int.class, int.class);
		m.setAccessible(true);
		m.invoke(null, bytes, points, category);
	}

	@Test
	public void aScoreTakesItsPlaceInTheSortedTableAndANameKeepsOneLine() throws Exception {
		GameBase.rankNames = new StringBuffer[2][6];
		GameBase.rankScores = new int[2][6];
		for (int c = 0; c < 2; c++) {
			for (int i = 0; i < 6; i++) {
				GameBase.rankNames[c][i] = new StringBuffer();
			}
		}
		String[] names = { "A", "B", "C", "D", "E", "F" };
		for (int i = 0; i < 6; i++) {
			// A to F with 1000 to 6000 sort highest first, so F leads and A's 1000 is last.
			insert(names[i], (i + 1) * 1000, 1);
		}
		assertEquals("F", GameBase.rankNames[1][0].toString());
		assertEquals(1000, GameBase.rankScores[1][5]);
		// 3500 falls below 6000, 5000 and 4000 into index 3, pushing A's 1000 off the bottom.
		insert("NEW", 3500, 1);
		assertEquals("NEW", GameBase.rankNames[1][3].toString());
		assertEquals(2000, GameBase.rankScores[1][5]);
		insert("LOW", 500, 1);
		assertEquals(2000, GameBase.rankScores[1][5]);
		// B's 9000 moves it to the top and drops its old 2000 line, so F's 6000 is second.
		insert("B", 9000, 1);
		assertEquals("B", GameBase.rankNames[1][0].toString());
		assertEquals(6000, GameBase.rankScores[1][1]);
		// Category 0 is untouched by inserts into category 1.
		assertEquals("", GameBase.rankNames[0][0].toString());
	}
}
