import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class MusicTest {
	private Phone phone;

	@After
	public void stop() throws Exception {
		phone.stop();
	}

	// With sound on, the title plays track 2 and a career song loads and plays its own track.
	@Test
	public void titlePlaysTrackTwoAndASongItsOwnTrack() throws Exception {
		phone = Phone.start();
		phone.await("appState", 2, 10000);
		phone.press(Phone.FIRE);
		phone.await("appState", 12, 5000);
		// SOFT_LEFT at the sound question turns sound on. The other tests use SOFT_RIGHT and run
		// with sound off.
		phone.press(Phone.SOFT_LEFT);
		phone.await("appState", 10, 10000);
		phone.await("requestedTrack", 2, 3000);
		assertEquals(2, phone.getInt("loadedTrack"));
		phone.press(Phone.FIRE);
		phone.await("appState", 6, 5000);
		phone.press(Phone.FIRE);
		phone.press(Phone.FIRE);
		phone.press(Phone.FIRE);
		phone.await("menuScreen", 2, 5000);
		phone.press(Phone.DOWN);
		// Level 1 uses track 0, which is the track awaited below.
		assertEquals("level 1, track 0", 1, phone.getInt("selectedLevel"));
		phone.press(Phone.FIRE);
		phone.await("loadedTrack", 0, 20000);
		long end = System.currentTimeMillis() + 20000;
		// FIRE is pressed repeatedly until the song's intro, appState 8, is reached.
		while (phone.getInt("appState") != 8) {
			assertTrue("song loaded", System.currentTimeMillis() < end);
			phone.press(Phone.FIRE);
		}
		phone.press(Phone.FIRE);
		phone.await("gameMode", 2, 10000);
		phone.await("requestedTrack", 0, 3000);
	}

	// Rule: with sound off nothing is queued; turning music on in the options queues the selected
	// song's track (level 1: track 0) only after a delay, and turning it off again within the delay cancels it.
	@Test
	public void musicOffQueuesNothingAndOnQueuesAfterADelay() throws Exception {
		phone = Phone.toMainMenu();
		// -2 means no track is queued.
		assertEquals("title and menu queued nothing", -2, phone.getInt("requestedTrack"));
		// Selecting level 1 fixes the track that music-on will queue at 0.
		phone.set("selectedLevel", 1);
		// Downs go 0, 1, 2, 4, 5, skipping the separator row, and row 5 opens options.
		for (int i = 0; i < 4; i++) {
			phone.press(Phone.DOWN);
		}
		phone.press(Phone.FIRE);
		phone.await("menuScreen", 10, 5000);
		phone.press(Phone.FIRE);
		// Music is turned on and off again inside the delay, so 30 frames later nothing is queued.
		phone.press(Phone.FIRE);
		assertEquals(false, phone.get("musicOn"));
		phone.frames(30);
		assertEquals("cancelled", -2, phone.getInt("requestedTrack"));
		phone.press(Phone.FIRE);
		assertEquals(true, phone.get("musicOn"));
		// Right after turning music on, nothing is queued yet; track 0 follows within 3 s.
		assertEquals("not yet", -2, phone.getInt("requestedTrack"));
		phone.await("requestedTrack", 0, 3000);
	}
}
