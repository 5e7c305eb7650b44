/*
 * Starts MID with no extra properties and walks the language list, the sound question and the main
 * menu. It checks the English prompt, sound mode 1 after the left soft key, and the five menu
 * labels from index 2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

	@Test
	public void languageListThenLogosAndSoundQuestionLeadToTheEnglishMainMenu() throws Exception {
		Phone.start();
		Phone.menuState(3);
		Phone.press(Phone.FIRE);
		Phone.menuState(40);
		assertEquals("Enable sound?", GameBase.promptTexts[0].toString());
		Phone.press(Phone.SOFT_LEFT);
		Phone.menuState(0);
		assertEquals(1, GameBase.sound.mode);
		String[] labels = { "Play", "Options", "High scores", "Help", "About" };
		for (int i = 0; i < labels.length; i++) {
			assertEquals(labels[i], GameBase.menuLabels[2 + i].toString());
		}
	}
}
