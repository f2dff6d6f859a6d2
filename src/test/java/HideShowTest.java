/*
 * Starts a quick-play song on the emulated phone, then calls the platform's pause and start hooks
 * directly to check that the frame loop halts and comes back in the pause menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class HideShowTest {
	private Phone phone;

	@After
	public void stop() throws Exception {
		phone.stop();
	}

	// The emulator's pauseApp/startApp (window minimised/restored) freeze a song and resume into the pause menu; exit then ends the MIDlet.
	@Test
	public void songFreezesWhileHiddenResumesIntoThePauseMenuAndExitEndsTheMidlet() throws Exception {
		phone = Phone.toMainMenu();
		phone.type("5555");
		phone.await("loadingStep", 72, 30000);
		phone.press(Phone.FIRE);
		// After loading step 72, fire leaves the intro for appState 8, the in-game state.
		phone.await("appState", 8, 5000);
		MIDletAccess platform = MIDletBridge.getMIDletAccess(phone.midlet);
		platform.pauseApp();
		assertEquals(true, phone.get("isPaused"));
		int frame = phone.getInt("frameCounter");
		phone.frames(8);
		// An unchanged counter after eight frame times shows no frame ran while paused.
		assertEquals("no frames while paused", frame, phone.getInt("frameCounter"));
		platform.startApp();
		phone.await("gameMode", 3, 3000);
		phone.frames(8);
		assertEquals("running again", false, phone.get("isPaused"));
		phone.press(Phone.UP);
		// Row 5 of the pause menu opens the quit dialog (mode 2); down then fire picks its second
		// answer.
		phone.await("pauseMenuRow", 5, 2000);
		phone.press(Phone.FIRE);
		phone.await("dialogMode", 2, 2000);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertTrue("the MIDlet has ended", phone.awaitEnd());
	}
}
