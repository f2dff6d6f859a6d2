/*
 * Chooses quick-play settings by key, loads and starts the song, then checks the chosen values. It
 * also compares the loaded notes with the chart read straight from the game's pack.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class QuickPlayTest {
	private Phone phone;

	@After
	public void stop() throws Exception {
		phone.stop();
	}

	// Quick play, difficulty 1, a character, song 3, venue 2: the song loads and plays chart 56 + 3 + 8 in venue 2's scenery.
	@Test
	public void quickPlayPlaysTheChosenSongAtTheChosenDifficultyInTheChosenVenue() throws Exception {
		phone = Phone.toMainMenu();
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.await("menuScreen", 8, 5000);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.await("menuScreen", 1, 5000);
		phone.press(Phone.RIGHT);
		phone.press(Phone.FIRE);
		phone.await("menuScreen", 7, 5000);
		for (int i = 0; i < 3; i++) {
			phone.press(Phone.DOWN);
		}
		phone.frames(10);
		phone.press(Phone.FIRE);
		phone.await("menuScreen", 9, 5000);
		phone.press(Phone.DOWN);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.await("appState", 7, 5000);
		phone.await("loadingStep", 72, 30000);
		phone.press(Phone.FIRE);
		phone.await("appState", 8, 5000);
		// These four fields confirm which difficulty, character, song and venue the key presses
		// picked.
		assertEquals("difficulty", 1, phone.getInt("quickDifficulty"));
		assertEquals("character", 1, phone.getInt("quickCharacter"));
		assertEquals("song", 3, phone.getInt("quickSong"));
		assertEquals("venue", 2, phone.getInt("quickVenue"));
		Object[] sheets = (Object[]) phone.get("hudSprites");
		assertNotNull("venue 2 has 11 scenery sheets", sheets[26]);
		// readPackedInts is private, so it is opened by reflection; the pack is loaded for the
		// read and unloaded after it.
		Method read = phone.game.getDeclaredMethod("readPackedInts", int.class, boolean.class);
		read.setAccessible(true);
		phone.game.getMethod("loadPack", String.class).invoke(null, "/d4");
		int[] chart = (int[]) read.invoke(null, 56 + 3 + 8, true);
		phone.game.getMethod("unloadPack").invoke(null);
		int n = phone.getInt("noteCount");
		// Each note takes three chart ints, so the count is the chart length over three.
		assertEquals("notes", chart.length / 3, n);
		int[][] notes = {(int[]) phone.get("noteStarts"), (int[]) phone.get("noteLanes"), (int[]) phone.get("noteLengths")};
		int[] loaded = new int[n * 3];
		// Rebuilds the chart's order of start, lane and length per note: for example, i=4 reads
		// array 1, noteLanes, at note 1.
		for (int i = 0; i < loaded.length; i++) {
			loaded[i] = notes[i % 3][i / 3];
		}
		// copyOf drops any trailing ints that do not fill a whole note.
		assertArrayEquals("chart", Arrays.copyOf(chart, n * 3), loaded);
	}
}
