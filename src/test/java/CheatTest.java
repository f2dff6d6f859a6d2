import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class CheatTest {
	private Phone phone;

	@After
	public void stop() throws Exception {
		phone.stop();
	}

	/** From the main menu: quick play, the first song, to the intro banner before the song starts. */
	private void quickPlayIntro() throws Exception {
		phone.press(Phone.DOWN);
		for (int i = 0; i < 5; i++) {
			phone.press(Phone.FIRE);
		}
		long end = System.currentTimeMillis() + 20000;
		// appState 7 with loadingStep 72 marks the song as loaded. Frames step one at a time until
		// then, for at most 20 s.
		while (phone.getInt("appState") != 7 || phone.getInt("loadingStep") < 72) {
			assertTrue("song loaded", System.currentTimeMillis() < end);
			phone.frames(1);
		}
		phone.press(Phone.FIRE);
		phone.await("appState", 8, 5000);
	}

	private void code(String digits) throws Exception {
		phone.type(digits);
		phone.press('*');
	}

	// 77777 then '*' ends a running song as won; during the intro it does nothing.
	@Test
	public void songCodeEndsTheSongAsWon() throws Exception {
		phone = Phone.toMainMenu();
		quickPlayIntro();
		code("77777");
		assertEquals("intro still running", 1, phone.getInt("gameMode"));
		// songStart stays at -1500 through the intro, so the code left the song clock alone.
		assertEquals(-1500L, phone.get("songStart"));
		phone.press(Phone.FIRE);
		phone.await("gameMode", 2, 10000);
		code("77777");
		assertEquals("song ended", 4, phone.getInt("gameMode"));
		assertEquals("not failed", -1L, phone.get("failTime"));
		// The win code moves songStart to the song's end, at least 195000 ms in.
		assertTrue("at the song's end", (Long) phone.get("songStart") >= 195000L);
	}

	// Rule: only '*' applies the last five digits; unknown codes do nothing; 99779/99999 set and clear
	// noFailCheat; 79797 marks all levels but the last cleared; 77997 empties life only in play.
	@Test
	public void codesApplyOnlyOnStarAndOnlyWhereTheyBelong() throws Exception {
		phone = Phone.toMainMenu();
		int[] levels = (int[]) phone.get("levelRecords");
		// Digits typed without '*' apply nothing, even when split across two type calls.
		phone.type("7979");
		phone.type("7");
		assertEquals("no star yet", 0, levels[0]);
		code("13797");
		assertEquals(false, phone.get("allUnlockedCheat"));
		assertEquals(false, phone.get("noFailCheat"));
		code("99779");
		assertEquals(true, phone.get("noFailCheat"));
		code("99999");
		assertEquals(false, phone.get("noFailCheat"));
		// Only the last five digits count, so this applies 79797.
		code("1079797");
		assertEquals(true, phone.get("allUnlockedCheat"));
		assertEquals(1, levels[0]);
		// Levels 0 to 43 are marked cleared and level 44, the last, is not.
		assertEquals(1, levels[43]);
		assertEquals(0, levels[44]);
		quickPlayIntro();
		int life = phone.getInt("lifeLevel");
		code("77997");
		assertEquals("intro: life kept", life, phone.getInt("lifeLevel"));
		phone.press(Phone.FIRE);
		phone.await("gameMode", 2, 10000);
		code("77997");
		// With life at 0 or less, the song has to end as failed within 20 s.
		assertTrue("life emptied", phone.getInt("lifeLevel") <= 0);
		phone.await("gameMode", 4, 20000);
		assertTrue("song failed", (Long) phone.get("failTime") != -1L);
	}
}
