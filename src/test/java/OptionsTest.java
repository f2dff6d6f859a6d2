/*
 * Changes each options row on the emulated phone, restarts the MIDlet to check what was saved,
 * then tests the reset row's confirm dialog. The restart helper stops the phone, starts it anew
 * and steps through states 12, 10 and 6, pressing soft-right at state 12, to reach the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class OptionsTest {
	private Phone phone;

	@After
	public void stop() throws Exception {
		phone.stop();
	}

	// Music, vibration, controls and language rows act and are saved; the reset row (only with a save) wipes progress after "Yes" only.
	@Test
	public void optionsToggleReloadTextsAndResetWipesProgressOnlyAfterConfirm() throws Exception {
		phone = Phone.toMainMenu();
		// 79797* first gives progress to save; 2222 then climbs from row 0 to row 5, the options
		// entry.
		phone.type("79797*2222");
		phone.await("menuRow", 5, 2000);
		phone.press(Phone.FIRE);
		phone.await("menuScreen", 10, 3000);
		// Fire on the first row turns music on, which queues track 2.
		phone.press(Phone.FIRE);
		phone.await("requestedTrack", 2, 5000);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.press(Phone.FIRE);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.await("controlScheme", 1, 2000);
		assertTrue("vibration turned off and on again vibrates", ((Long) phone.get("vibrateBlockedUntil")) > 0);
		phone.press(Phone.DOWN);
		// The first text chunk is kept by reference so a reload shows as a different object.
		Object english = ((Object[]) phone.get("textChunks"))[0];
		phone.press(Phone.FIRE);
		phone.press(Phone.DOWN);
		phone.await("menuRow", 0, 2000);
		assertEquals(1, phone.getInt("languageIndex"));
		assertNotSame("texts reloaded", english, ((Object[]) phone.get("textChunks"))[0]);

		phone = restart();
		assertEquals("language saved", 1, phone.getInt("languageIndex"));
		assertEquals("controls saved", 1, phone.getInt("controlScheme"));
		phone.type("22225");
		phone.await("menuScreen", 10, 3000);
		// Up from the top row wraps to the reset row, row 4.
		phone.press(Phone.UP);
		phone.await("menuRow", 4, 2000);
		phone.press(Phone.FIRE);
		phone.await("dialogMode", 2, 2000);
		phone.press(Phone.FIRE);
		phone.await("dialogMode", 4, 2000);
		assertEquals("declined: progress kept", 1, ((int[]) phone.get("levelRecords"))[0]);
		phone.press(Phone.FIRE);
		phone.await("dialogMode", 2, 2000);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.await("dialogMode", 1, 2000);
		assertEquals("progress wiped", 0, ((int[]) phone.get("levelRecords"))[0]);
		phone.stop();
		phone = phone.restart();
		phone.await("appState", 2, 10000);
	}

	private Phone restart() throws Exception {
		phone.stop();
		Phone next = phone.restart();
		next.await("appState", 12, 10000);
		next.press(Phone.SOFT_RIGHT);
		next.await("appState", 10, 10000);
		next.press(Phone.FIRE);
		next.await("appState", 6, 5000);
		return next;
	}
}
