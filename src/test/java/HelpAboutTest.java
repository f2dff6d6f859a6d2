/*
 * Drives the emulated phone through the help and about screens, waiting on game fields after each
 * key to check the page indexes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class HelpAboutTest {
	private Phone phone;

	@After
	public void stop() throws Exception {
		phone.stop();
	}

	// Left/right (4/6) page the help topics, wrapping and skipping header 109; down/up page the about text; back returns to the menu.
	@Test
	public void helpAndAboutPageWithTheKeysAndBackReturnsToTheMenu() throws Exception {
		phone = Phone.toMainMenu();
		// Keys 2 and 5 act as up and fire: three ups from row 0 wrap to exit, then climb to row 6,
		// which opens screen 12.
		phone.type("2225");
		phone.await("menuScreen", 12, 3000);
		phone.press(Phone.LEFT);
		phone.await("howToPlayPage", 12, 2000);
		phone.press(Phone.RIGHT);
		phone.await("howToPlayPage", 0, 2000);
		phone.type("66666");
		phone.await("howToPlayPage", 5, 2000);
		// From page 5 one step lands on 7, so page 6 is the one skipped.
		phone.press(Phone.RIGHT);
		phone.await("howToPlayPage", 7, 2000);
		phone.press(Phone.SOFT_RIGHT);
		phone.await("menuScreen", 0, 3000);

		phone.type("225");
		phone.await("menuScreen", 11, 3000);
		phone.press(Phone.DOWN);
		phone.await("pageHistoryIndex", 1, 2000);
		// In the about screen menuRow holds the first line of the shown page.
		int second = phone.getInt("menuRow");
		phone.press(Phone.DOWN);
		phone.await("pageHistoryIndex", 2, 2000);
		assertTrue("each page starts further down", 0 < second && second < phone.getInt("menuRow"));
		phone.press(Phone.UP);
		phone.await("pageHistoryIndex", 1, 2000);
		assertEquals("up goes back a page", second, phone.getInt("menuRow"));
		phone.press(Phone.SOFT_RIGHT);
		phone.await("menuScreen", 0, 3000);
	}
}
