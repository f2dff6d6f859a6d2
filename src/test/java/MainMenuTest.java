/*
 * Walks each main-menu row that opens a screen, then the exit dialog, reading game fields through
 * the Phone helper.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MainMenuTest {
	private Phone phone;

	@After
	public void stop() throws Exception {
		phone.stop();
	}

	// Each main-menu row opens its screen and back returns; exit asks (text 423), "No" stays, "Yes" ends the MIDlet.
	@Test
	public void rowsOpenTheirScreensAndExitEndsTheMidletOnlyAfterYes() throws Exception {
		phone = Phone.toMainMenu();
		// Pairs of row and the menuScreen it opens; rows 3 and 4 (separator and promotion) and 8
		// (exit) are left out.
		int[][] rowToScreen = {{0, 1}, {1, 8}, {2, 5}, {5, 10}, {6, 12}, {7, 11}};
		for (int[] row : rowToScreen) {
			// At most nine downs, one lap of the rows, so the loop ends even if the cursor never
			// reaches the row.
			for (int i = 0; i < 9 && phone.getInt("menuRow") != row[0]; i++) {
				phone.press(Phone.DOWN);
			}
			phone.press(Phone.FIRE);
			phone.await("menuScreen", row[1], 3000);
			phone.press(Phone.SOFT_RIGHT);
			phone.await("menuScreen", 0, 3000);
		}
		phone.press(Phone.UP);
		phone.await("menuRow", 8, 2000);
		phone.press(Phone.FIRE);
		phone.await("dialogMode", 2, 3000);
		phone.press(Phone.FIRE);
		phone.await("dialogMode", 4, 3000);
		// The first answer gives mode 4 and keeps appState 6 and the same MIDlet.
		assertEquals(6, phone.getInt("appState"));
		assertSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
		phone.press(Phone.FIRE);
		phone.await("dialogMode", 2, 3000);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertTrue("the MIDlet has ended", phone.awaitEnd());
		assertEquals(-1, phone.getInt("appState"));
	}
}
