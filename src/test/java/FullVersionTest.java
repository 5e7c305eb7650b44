import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

// What lies behind the demo check: the test itself sets MainMenuCanvas.isDemo = false once the menu is up.
// The JAD's Publish-Demo is no key, so the game starts as the demo and only leaves it when the test says so.
public class FullVersionTest {

	static final String NOT_THE_KEY = "Publish-Demo: none";

	static void startFull() throws Exception {
		Phone.start(NOT_THE_KEY);
		Phone.toMainMenu(0);
		MainMenuCanvas.isDemo = false;
	}

	@Test
	public void theHighScoreTableShowsBothCategories() throws Exception {
		startFull();
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		// 20 is the high score table; selectedIndex cycles between 0 and 1 in both directions.
		MainMenuCanvas menu = Phone.menuState(20);
		assertEquals(0, Phone.field(menu, "selectedIndex"));
		Phone.press(Phone.RIGHT);
		assertEquals(1, Phone.field(menu, "selectedIndex"));
		Phone.press(Phone.RIGHT);
		assertEquals(0, Phone.field(menu, "selectedIndex"));
		Phone.press(Phone.LEFT);
		assertEquals(1, Phone.field(menu, "selectedIndex"));
		// "Gus" heads the default puzzle table.
		assertEquals("Gus", GameBase.rankNames[1][0].toString());
		Phone.press(Phone.SOFT_RIGHT);
		Phone.menuState(0);
	}

	@Test
	public void resetScoresAsksThenRestoresTheDefaultTable() throws Exception {
		startFull();
		// Changed first, so the asserts below show the reset and not defaults already in place.
		GameBase.rankNames[0][0].setLength(0);
		GameBase.rankNames[0][0].append("ZED");
		GameBase.unlockedLevel = 9;
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.menuState(2);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.menuState(41);
		assertEquals("Reset the high scores?", GameBase.promptTexts[3].toString());
		Phone.press(Phone.SOFT_LEFT);
		Phone.menuState(2);
		assertEquals("Ava", GameBase.rankNames[0][0].toString());
		assertEquals(100000, GameBase.rankScores[0][0]);
		assertEquals(0, GameBase.unlockedLevel);
	}

	@Test
	public void aQualifyingScoreIsEnteredWithTheKeypadSavedAndReadBackAsTheNextRunReadsIt() throws Exception {
		startFull();
		Phone.press(Phone.FIRE);
		Phone.menuState(1);
		Phone.press(Phone.FIRE);
		while (Phone.waitForGame().paused) {
			Phone.press(Phone.FIRE);
		}
		// 60000 places in the classic table, so quitting leads to name entry (23).
		GameBase.score = 60000;
		Phone.quitGame();
		Phone.menuState(23);
		// 22 gives B, 666 gives O, 22 gives B and 4 gives G, which LEFT then deletes: BOB.
		for (char key : "22666224".toCharArray()) {
			Phone.press(key);
		}
		Phone.press(Phone.LEFT);
		Phone.press(Phone.SOFT_LEFT);
		Phone.menuState(20);
		assertEquals(60000, scoreOf("BOB"));
		Phone.press(Phone.SOFT_LEFT);
		Phone.menuState(0);
		// A restart is the demo again, whose load clears the table: read the saved record as a run's first load does
		GameBase.rankNames = null;
		GameBase.preloadResources();
		assertEquals(60000, scoreOf("BOB"));
	}

	@Test
	public void aShorterSavedRecordKeepsWhatItHoldsAndTheTablesStillShowAndSave() throws Exception {
		startFull();
		// Another version's record: one name and its score
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF("ANN");
		out.writeInt(7000);
		RecordStore store = RecordStore.openRecordStore("save", true);
		store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
		store.closeRecordStore();
		GameBase.rankNames = null;
		GameBase.preloadResources();
		assertEquals(7000, scoreOf("ANN"));
		// classicTips[0] lay past the record's end, so it keeps its default.
		assertTrue(GameBase.classicTips[0]);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.menuState(20);
		Phone.press(Phone.RIGHT);
		// Entries the record lacked stay as empty names.
		assertEquals("", GameBase.rankNames[1][5].toString());
		GameBase.saveHighScores();
		store = RecordStore.openRecordStore("save", true);
		// twelve names (ANN and eleven empty) with their scores, the level and fourteen tip flags
		assertEquals(12 * 6 + 3 + 4 + 14, store.getRecordSize(1));
		store.closeRecordStore();
	}

	// The classic table's score for that name, -1 when it is not there
	static int scoreOf(String name) {
		// The classic table only.
		for (int i = 0; i < 6; i++) {
			if (GameBase.rankNames[0][i].toString().equals(name)) {
				return GameBase.rankScores[0][i];
			}
		}
		return -1;
	}
}
