/*
 * Follows a first start on an empty store through each appState in turn, checking the language and
 * sound choices made by key.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class StartTest {
	private Phone phone;

	@After
	public void stop() throws Exception {
		phone.stop();
	}

	// Splash, the language picker on the first run, the sound prompt, the title, the main menu.
	@Test
	public void firstStartGoesFromSplashThroughLanguageAndSoundToTheMainMenu() throws Exception {
		phone = Phone.start();
		phone.await("appState", 11, 5000);
		phone.await("appState", 2, 10000);
		// Down then fire picks the second language row, index 1.
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.await("appState", 12, 5000);
		assertEquals("the language row chosen", 1, phone.getInt("languageIndex"));
		// The left soft key answers the sound prompt with music on.
		phone.press(Phone.SOFT_LEFT);
		phone.await("appState", 10, 10000);
		assertEquals("sound on", true, phone.get("musicOn"));
		phone.press(Phone.FIRE);
		phone.await("appState", 6, 5000);
		assertEquals("main menu", 0, phone.getInt("menuScreen"));
	}
}
