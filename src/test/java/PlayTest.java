import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class PlayTest {
	/** Lane keys of control scheme 0 by chart lane value: 0-2 the middle lanes, 3 the left one, 4 the right one. */
	static final int[] LANE_KEYS = {Phone.LEFT, Phone.FIRE, Phone.RIGHT, '1', '3'};
	private Phone phone;

	@After
	public void stop() throws Exception {
		phone.stop();
	}

	/** Quick play, hard, first character, song and venue, until the notes run (state 8, gameMode 2). */
	static Phone playing() throws Exception {
		return playing(0);
	}

	static Phone playing(int venue) throws Exception {
		Phone phone = Phone.toMainMenu();
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.await("menuScreen", 8, 5000);
		phone.press(Phone.UP);
		phone.press(Phone.FIRE);
		phone.await("menuScreen", 1, 5000);
		phone.press(Phone.FIRE);
		phone.await("menuScreen", 7, 5000);
		phone.press(Phone.FIRE);
		phone.await("menuScreen", 9, 5000);
		for (int i = 0; i < venue; i++) {
			phone.press(Phone.DOWN);
		}
		phone.press(Phone.FIRE);
		return start(phone);
	}

	/** From the song's loading: fire once loaded, skip the first-play tutorial, wait for the notes. */
	static Phone start(Phone phone) throws Exception {
		phone.await("appState", 7, 5000);
		phone.await("loadingStep", 72, 30000);
		phone.press(Phone.FIRE);
		phone.await("appState", 8, 5000);
		phone.press(Phone.SOFT_RIGHT);
		phone.await("gameMode", 2, 10000);
		return phone;
	}

	/** Waits until the song clock is a frame before note i (keys are read on the next frame). */
	static int until(Phone phone, int i, int after) throws Exception {
		// Aims 60 before the note's start plus after: a note at 2000 with after 0 waits until the
		// clock reaches 1940.
		int t = ((int[]) phone.get("noteStarts"))[i] + after - 60;
		while (((Number) phone.get("songStart")).longValue() < t) {
			Thread.sleep(5);
		}
		return LANE_KEYS[((int[]) phone.get("noteLanes"))[i]];
	}

	/** Presses fire through the song's ending phases until the menus are back. */
	static void skipEnding(Phone phone) throws Exception {
		// At most 200 presses, about 50 s, while the song state (8) lasts.
		for (int i = 0; i < 200 && phone.getInt("appState") == 8; i++) {
			phone.press(Phone.FIRE);
		}
		phone.await("appState", 6, 20000);
	}

	static void hit(Phone phone, int i) throws Exception {
		phone.press(until(phone, i, 0));
	}

	// Hits and a held hold note raise score, multiplier and energy; misses reset the multiplier and drain life until the song fails; the results then offer a retry.
	@Test
	public void hitsHoldsAndMissesUntilTheSongFailsAndTheResultsOfferARetry() throws Exception {
		phone = playing();
		for (int i = 0; i < 4; i++) {
			hit(phone, i);
		}
		int score = phone.getInt("score");
		// Each hit is worth at least 15.
		assertTrue("score of 4 hits", score >= 4 * 15);
		int key = until(phone, 4, 0);
		// Pressed directly rather than through press() so the key stays down for the whole hold.
		MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess().keyPressed(key);
		// Waits until 60 past the hold's end: a 500-long hold releases at its start plus 560.
		until(phone, 4, ((int[]) phone.get("noteLengths"))[4] + 120);
		MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess().keyReleased(key);
		// At least the head's 20 plus two ticks of 10.
		assertTrue("a held hold note scores its head and ticks", phone.getInt("score") - score >= 20 + 2 * 10);
		for (int i = 5; i < 8; i++) {
			hit(phone, i);
		}
		assertEquals("notes hit", 8, phone.getInt("notesHit"));
		assertEquals("multiplier after 8 in a row", 2, phone.getInt("scoreMultiplier"));
		assertTrue("energy", phone.getInt("energy") > 0);
		for (int i = 8; i < 11; i++) {
			// Each press lands 560 before notes 9 to 11 rather than on them, so these keys count
			// as misses.
			phone.press(until(phone, i + 1, -500));
		}
		assertEquals("multiplier after misses", 1, phone.getInt("scoreMultiplier"));
		assertTrue("life after misses", phone.getInt("lifeLevel") < 4);
		phone.await("gameMode", 4, 10000);
		skipEnding(phone);
		assertEquals("results", 3, phone.getInt("menuScreen"));
		assertTrue("failed", ((Number) phone.get("failTime")).longValue() != -1);
		assertEquals("the retry question", 2, phone.getInt("resultsStage"));
		phone.press(Phone.FIRE);
		phone.await("appState", 7, 5000);
	}

	// Star power: key 0 does nothing on a short bar; once a hit fills it, key 0 starts bonus mode, where hits score 4 times and raise life 2 a time to its cap 8 (tuning table: life multiplier x2 from 5, x3 from 7).
	@Test
	public void aFullEnergyBarAndKeyZeroStartStarPower() throws Exception {
		phone = playing();
		// Before the bar is full, key 0 must leave star power off.
		phone.press('0');
		assertFalse("no star power on a short bar", (Boolean) phone.get("starPowerActive"));
		// 10 short of the full 6000, so the next hit fills the bar.
		phone.set("energy", 5990);
		hit(phone, 0);
		assertEquals("full bar", 6000, phone.getInt("energy"));
		phone.press('0');
		assertTrue("star power", (Boolean) phone.get("starPowerActive"));
		int score = phone.getInt("score");
		hit(phone, 1);
		assertTrue("four times the points", phone.getInt("score") - score >= 4 * 15);
		// Life moves by 2 per hit: 6 here, then 8 after the next hit, and it stays at the cap of 8
		// after the one after.
		assertEquals("life", 6, phone.getInt("lifeLevel"));
		assertEquals("life multiplier", 2, phone.getInt("lifeMultiplier"));
		hit(phone, 2);
		hit(phone, 3);
		assertEquals("life cap", 8, phone.getInt("lifeLevel"));
		assertEquals("life multiplier", 3, phone.getInt("lifeMultiplier"));
	}

	// The character drawn on a layer with no star-power area (venue 1, layer 2) leaves the clip as it found it, so what is drawn after it shows.
	@Test
	public void theCharacterLeavesTheClipAsItFoundIt() throws Exception {
		phone = playing(1);
		phone.set("isPaused", true);
		phone.frames(2);
		Object character = ((Object[][]) phone.get("loadedSprites"))[2][0];
		phone.set("sceneLayer", 2);
		Graphics g = Image.createImage(240, 300).getGraphics();
		// The clip starts at y 20 rather than covering the whole image, so a draw that leaves any
		// other clip behind is caught.
		g.setClip(0, 20, 240, 280);
		// setTarget is called on the SpriteSheet from the MIDlet's class loader; the test's own
		// SpriteSheet is a separate class with separate statics.
		phone.game.getClassLoader().loadClass("SpriteSheet").getMethod("setTarget", Graphics.class).invoke(null, g);
		character.getClass().getMethod("draw").invoke(character);
		assertEquals(Arrays.asList(0, 20, 240, 280), Arrays.asList(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()));
	}
}
