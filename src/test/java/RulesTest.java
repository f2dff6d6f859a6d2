import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.util.MIDletSystemProperties;

public class RulesTest {
	private Phone phone;

	@After
	public void stop() throws Exception {
		// Cleared so later tests start with the default locale.
		MIDletSystemProperties.clearProperty("microedition.locale");
		phone.stop();
	}

	private Object call(String name, Object... args) throws Exception {
		for (Method m : phone.game.getDeclaredMethods()) {
			// Takes the first declared method with this name and argument count; boxed Integer
			// arguments are unboxed to int by invoke.
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(phone.canvas, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Stores levels 0..cleared-1 as cleared and loads the record as a start does. */
	private void load(int cleared) throws Exception {
		// 335 bytes; the per-level cleared bytes start at offset 14.
		byte[] r = new byte[335];
		for (int i = 0; i < cleared; i++) {
			r[14 + i] = 1;
		}
		// false: the store must already exist, so this only runs after the game's first start has
		// created it.
		RecordStore store = RecordStore.openRecordStore("GLEGENDS", false);
		store.setRecord(1, r, 0, r.length);
		store.closeRecordStore();
		call("resetProgress");
		call("loadGame");
	}

	// Rules: stars per stored score; a chapter unlocks the next only when all five levels are cleared
	// (never past the last); its fifth level shows once four are cleared; completion is a percentage.
	@Test
	public void storedScoresGiveStarsUnlocksAndCompletion() throws Exception {
		phone = Phone.start();
		phone.await("appState", 2, 10000);
		// Pairs of {score, stars}, covering both sides of each boundary: 29 gives 1 star, 30 gives
		// 2.
		int[][] stars = {{0, 0}, {1, 1}, {29, 1}, {30, 2}, {49, 2}, {50, 3}, {79, 3}, {80, 4}, {89, 4}, {90, 5}, {100, 5}};
		for (int[] s : stars) {
			assertEquals("score " + s[0], s[1], call("starsFromScore", s[0]));
		}
		load(3);
		// lastSongShown is checked only after updateLevelLock; unlockedChapter and
		// completionPercent are checked straight after loading.
		call("updateLevelLock");
		assertEquals("fifth level hidden", 0, phone.getInt("lastSongShown"));
		load(4);
		call("updateLevelLock");
		assertEquals("fifth level shown", 1, phone.getInt("lastSongShown"));
		assertEquals("chapter 1 locked", 0, phone.getInt("unlockedChapter"));
		load(5);
		assertEquals("chapter 1 unlocked", 1, phone.getInt("unlockedChapter"));
		// 5 of 45 levels: 5 * 100 / 45 = 11.1, kept as 11.
		assertEquals("percent", 11, phone.getInt("completionPercent"));
		load(45);
		// 45 levels make 9 chapters of five; the unlock stops at chapter 8, the last.
		assertEquals("last chapter", 8, phone.getInt("unlockedChapter"));
		assertEquals(100, phone.getInt("completionPercent"));
	}

	// Rule: a tap within one frame counts once as pressed, then as released; a held key is newly
	// pressed only once.
	@Test
	public void keyLatching() throws Exception {
		phone = Phone.start();
		phone.await("appState", 2, 10000);
		phone.set("isPaused", true);
		phone.frames(3);
		call("keyPressed", Phone.FIRE);
		call("keyReleased", Phone.FIRE);
		call("updateKeys");
		// 16384 is the bit the game uses for FIRE here, and 32 the bit for key 5.
		assertEquals("tap pressed", true, call("wasKeyPressed", 16384));
		call("updateKeys");
		assertEquals("tap not pressed again", false, call("wasKeyPressed", 16384));
		assertEquals("tap released", true, call("wasKeyReleased", 16384));
		assertEquals(false, call("isKeyDown", 16384));
		call("keyPressed", (int) '5');
		call("updateKeys");
		assertEquals("held, new", true, call("wasKeyPressed", 32));
		call("updateKeys");
		assertEquals("held, not new", false, call("wasKeyPressed", 32));
		assertEquals(true, call("isKeyDown", 32));
		assertEquals(false, call("wasKeyReleased", 32));
		call("keyReleased", (int) '5');
		call("updateKeys");
		assertEquals("released", true, call("wasKeyReleased", 32));
		assertEquals(false, call("isKeyDown", 32));
		// Leaves no key latched and the game unpaused.
		call("resetKeys");
		phone.set("isPaused", false);
	}

	// Rule: the first language follows the phone's locale, "pt-BR" giving Brazilian (5) before "PT".
	@Test
	public void localeChoosesTheFirstLanguage() throws Exception {
		// Set before start, because the first language is picked during start.
		MIDletSystemProperties.setProperty("microedition.locale", "pt-BR");
		phone = Phone.start();
		phone.await("appState", 2, 10000);
		assertEquals(5, phone.getInt("languageIndex"));
		MIDletSystemProperties.setProperty("microedition.locale", "pt-PT");
		assertEquals(6, call("getLocaleIndex"));
		MIDletSystemProperties.setProperty("microedition.locale", "de");
		assertEquals(1, call("getLocaleIndex"));
		MIDletSystemProperties.setProperty("microedition.locale", "ja-JP");
		// A locale that matches no language gives 0.
		assertEquals(0, call("getLocaleIndex"));
	}
}
