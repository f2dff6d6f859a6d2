import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;

public class CareerTest {
	private Phone phone;

	@After
	public void stop() throws Exception {
		phone.stop();
	}

	/** Career, the second character, past the chapter intro to the song list. */
	private void songList() throws Exception {
		phone = Phone.toMainMenu();
		phone.press(Phone.FIRE);
		phone.await("menuScreen", 1, 5000);
		// RIGHT picks the second character, so careerCharacter reads 1.
		phone.press(Phone.RIGHT);
		phone.press(Phone.FIRE);
		phone.await("menuScreen", 4, 5000);
		// The intro runs ten frames before the FIRE that leaves it.
		phone.frames(10);
		phone.press(Phone.FIRE);
		phone.await("menuScreen", 2, 5000);
	}

	/** Plays the selected song and wins it with cheat 77777*, to the results. */
	private void win() throws Exception {
		phone.press(Phone.FIRE);
		PlayTest.start(phone);
		phone.type("77777");
		phone.press('*');
		phone.await("gameMode", 4, 5000);
		PlayTest.skipEnding(phone);
		assertEquals("results", 3, phone.getInt("menuScreen"));
		// A failTime of -1 means the song ended without failing.
		assertEquals("completed", -1L, phone.get("failTime"));
	}

	// A character, the chapter intro, chapter 1's list (its last song hidden, the next chapter locked), the first song won, the results, the new item, the list with the song's stars.
	@Test
	public void careerFromCharacterThroughTheFirstSongToItsItemAndStars() throws Exception {
		songList();
		assertEquals("character", 1, phone.getInt("careerCharacter"));
		assertEquals("first song", 0, phone.getInt("selectedLevel"));
		assertEquals("last song hidden", 0, phone.getInt("lastSongShown"));
		// RIGHT would move to the next chapter, but chapter 1 is locked and currentChapter stays
		// 0.
		phone.press(Phone.RIGHT);
		assertEquals("next chapter locked", 0, phone.getInt("currentChapter"));
		win();
		// Grade 4 is the top tier: at least 90 percent of notes hit, as the threshold test shows.
		assertEquals("all notes: top rating, text 321", 4, phone.getInt("resultGrade"));
		phone.press(Phone.FIRE);
		phone.await("menuScreen", 6, 5000);
		assertEquals("item 0 won", 1, phone.getInt("itemFlags"));
		phone.frames(10);
		phone.press(Phone.FIRE);
		phone.await("menuScreen", 2, 5000);
		// levelRecords holds the song's percent, and 100 percent maps to 5 stars in
		// starsFromScore.
		assertEquals("the song's percent, 5 stars", 100, ((int[]) phone.get("levelRecords"))[0]);
		assertEquals("the next song selected", 1, phone.getInt("selectedLevel"));
	}

	// Ending: with all other songs cleared (cheat 79797*, which also opens every chapter), winning the last chapter's last song wins item 22, then the ending screen, then the main menu.
	@Test
	public void winningTheLastSongShowsTheEnding() throws Exception {
		songList();
		phone.type("79797");
		phone.press('*');
		// Eight presses go from chapter 0 to chapter 8, the last, and need the chapters the cheat
		// opened.
		for (int i = 0; i < 8; i++) {
			phone.press(Phone.RIGHT);
		}
		assertEquals("last chapter", 8, phone.getInt("currentChapter"));
		assertEquals("its last song shown", 1, phone.getInt("lastSongShown"));
		for (int i = 0; i < 4; i++) {
			phone.press(Phone.DOWN);
		}
		assertEquals(44, phone.getInt("selectedLevel"));
		win();
		phone.press(Phone.FIRE);
		phone.await("menuScreen", 6, 5000);
		// Exactly bit 22: the levels the cheat marked cleared gave no items.
		assertEquals("item 22 won", 1 << 22, phone.getInt("itemFlags"));
		phone.frames(10);
		phone.press(Phone.FIRE);
		phone.await("menuScreen", 13, 5000);
		// The ending screen takes FIRE only once congratsReady is 1.
		phone.await("congratsReady", 1, 10000);
		phone.press(Phone.FIRE);
		phone.await("menuScreen", 0, 5000);
	}

	// Star ratings: results text 317 + tier by percent of notes hit (90, 80, 50, 30); list stars by stored percent (90, 80, 50, 30, above 0).
	@Test
	public void starRatingsFollowThePercentThresholds() throws Exception {
		phone = Phone.toMainMenu();
		// setMenuScreen(3) builds the results screen, which computes resultGrade from notesHit and
		// notesJudged.
		Method results = phone.game.getDeclaredMethod("setMenuScreen", int.class);
		Method stars = phone.game.getDeclaredMethod("starsFromScore", int.class);
		results.setAccessible(true);
		stars.setAccessible(true);
		phone.set("notesJudged", 200);
		phone.set("failTime", -1L);
		// Each pair sits either side of a threshold out of 200 notes: 180 is 90%, 179 is 89.5%,
		// 160 is 80%, 100 is 50%, 60 is 30%.
		int[][] tiers = {{180, 4}, {179, 3}, {160, 3}, {159, 2}, {100, 2}, {99, 1}, {60, 1}, {59, 0}};
		for (int[] t : tiers) {
			phone.set("notesHit", t[0]);
			results.invoke(phone.canvas, 3);
			assertEquals(t[0] + " of 200 hit", t[1], phone.getInt("resultGrade"));
		}
		int[][] list = {{100, 5}, {90, 5}, {89, 4}, {80, 4}, {79, 3}, {50, 3}, {49, 2}, {30, 2}, {29, 1}, {1, 1}, {0, 0}};
		for (int[] s : list) {
			// starsFromScore is static, so it is invoked with no receiver.
			assertEquals(s[0] + "%", s[1], stars.invoke(null, s[0]));
		}
	}
}
