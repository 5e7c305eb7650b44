/*
 * Starts MID with extra JAD properties and checks how the publisher's demo text and the operator's
 * shop entry reach the game. Each test goes from the language list to the main menu through Phone.
 * It then reads GameBase statics, or the menu's private menuLayout by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The operator's JAD properties, given to MicroEmulator with --propertiesjad.
public class OperatorTest {

	static final String[] OPERATOR = { "Operator-Mode: 1", "Operator-URL-en: http://localhost/games", "Operator-Menu-en: Shop",
			"Operator-Prompt-en: Visit the shop? Caf\\u00e9 prices", "Operator-Logo: ho.png", "Publish-Demo: none" };

	@Test
	public void theDemoShowsThePublishersDemoText() throws Exception {
		Phone.start("Publish-DemoText-en: Get the full game!");
		Phone.toMainMenu(0);
		assertEquals("Get the full game!", GameBase.demoMessage.toString());
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.menuState(43);
	}

	@Test
	public void theOperatorsItemAsksWithItsTextThenOpensItsUrlAndTheMidletEnds() throws Exception {
		Phone.start(OPERATOR);
		Phone.menuState(3);
		// Cleared while the language list shows, before the main menu is built. The layout value
		// then reads 6 here, against 5 in the demo.
		MainMenuCanvas.isDemo = false;
		Phone.toMainMenu(0);
		assertEquals(6, ((int[][]) Phone.field(Phone.menu(), "menuLayout"))[0][3]);
		assertEquals("Shop", GameBase.moreGamesLabel);
		assertNotNull(GameBase.logoImage);
		for (int i = 0; i < 3; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		Phone.menuState(42);
		// The JAD holds the escape as plain text, and it must come back as é.
		assertEquals("Visit the shop? Café prices", GameBase.promptTexts[9].toString());
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitForEnd();
		assertTrue(GameBase.exitOnPause);
		assertEquals("http://localhost/games", GameBase.operatorUrl);
	}

	@Test
	public void inTheDemoTheOperatorsItemStaysAway() throws Exception {
		Phone.start(OPERATOR);
		Phone.toMainMenu(0);
		assertEquals(5, ((int[][]) Phone.field(Phone.menu(), "menuLayout"))[0][3]);
		assertEquals(0, GameBase.operatorMode);
	}
}
