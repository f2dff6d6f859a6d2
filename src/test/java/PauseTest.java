/*
 * Pauses a song and works through each pause-menu row in turn, reading game fields by name. Order
 * matters, since quitting returns to the menus and the song must be loaded again before resume and
 * exit are tried.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class PauseTest {
	private Phone phone;

	@After
	public void stop() throws Exception {
		phone.stop();
	}

	/**
	 * Presses down at most six times until pauseMenuRow is row, then fires and checks which
	 * sub-screen opened. If the row is never reached, the loop stops at the cap and the assertion
	 * fails rather than looping on.
	 */
	private void row(int row, int subScreen) throws Exception {
		for (int i = 0; i < 6 && phone.getInt("pauseMenuRow") != row; i++) {
			phone.press(Phone.DOWN);
		}
		phone.press(Phone.FIRE);
		assertEquals("pause row " + row, subScreen, phone.getInt("pauseScreen"));
	}

	/**
	 * Read through Number so the field's boxed type does not matter.
	 */
	private long clock() throws Exception {
		return ((Number) phone.get("songStart")).longValue();
	}

	// The soft key pauses the song; help, options, restart (confirm no, then yes), quit song (confirm), resume and exit (confirm) each do their job.
	@Test
	public void pauseMenuRowsHelpOptionsRestartQuitResumeAndExit() throws Exception {
		phone = PlayTest.playing();
		phone.press(Phone.SOFT_LEFT);
		assertEquals("paused", 3, phone.getInt("gameMode"));
		long clock = clock();
		phone.frames(5);
		assertEquals("the clock stops", clock, clock());
		row(1, 1);
		phone.press(Phone.SOFT_RIGHT);
		row(2, 5);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertEquals("vibration off", false, phone.get("vibrationOn"));
		phone.press(Phone.SOFT_RIGHT);
		row(3, 4);
		// Fire on the confirm's first choice declines; down then fire restarts.
		phone.press(Phone.FIRE);
		assertEquals("restart declined", 0, phone.getInt("pauseScreen"));
		assertEquals(3, phone.getInt("gameMode"));
		row(3, 4);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertEquals("restarted", 1, phone.getInt("gameMode"));
		assertTrue("clock back before the song", clock() <= 0);
		// Waits for play (gameMode 2) again before pausing.
		phone.await("gameMode", 2, 10000);
		phone.press(Phone.SOFT_LEFT);
		row(4, 2);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.await("appState", 6, 20000);
		assertEquals("quick play song list", 7, phone.getInt("menuScreen"));
		phone.press(Phone.FIRE);
		phone.await("menuScreen", 9, 5000);
		phone.press(Phone.FIRE);
		PlayTest.start(phone);
		// Fire without moving the cursor resumes.
		phone.press(Phone.SOFT_LEFT);
		phone.press(Phone.FIRE);
		assertEquals("resumed", 2, phone.getInt("gameMode"));
		clock = clock();
		phone.frames(3);
		assertTrue("the clock runs", clock() > clock);
		phone.press(Phone.SOFT_LEFT);
		assertEquals("paused again", 3, phone.getInt("gameMode"));
		row(5, 3);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		// Exit ends the loop with appState -1, the value Phone.stop also sets.
		phone.await("appState", -1, 5000);
	}
}
