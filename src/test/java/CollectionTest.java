import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

public class CollectionTest {
	private Phone phone;

	@After
	public void stop() throws Exception {
		phone.stop();
	}

	// The collection pages through 23 items, all locked in a new game; an item won (its bit in itemFlags) shows as won after a restart.
	@Test
	public void collectionHas23ItemsShownLockedOrWonFromTheSavedProgress() throws Exception {
		phone = Phone.toMainMenu();
		// Two downs and select: row 2 opens the collection, screen 5.
		phone.type("885");
		phone.await("menuScreen", 5, 3000);
		// LEFT from item 0 wraps to item 22, and RIGHT wraps back.
		phone.press(Phone.LEFT);
		phone.await("menuRow", 22, 2000);
		phone.press(Phone.RIGHT);
		phone.await("menuRow", 0, 2000);
		assertEquals("00000000000000000000000", won());

		// Item 3's bit is set just before the stop and has to survive the restart.
		phone.set("itemFlags", 1 << 3);
		phone.stop();
		phone = phone.restart();
		// The same path back to the main menu as OptionsTest.restart.
		phone.await("appState", 12, 10000);
		phone.press(Phone.SOFT_RIGHT);
		phone.await("appState", 10, 10000);
		phone.press(Phone.FIRE);
		phone.await("appState", 6, 5000);
		phone.type("885");
		phone.await("menuScreen", 5, 3000);
		assertEquals("00010000000000000000000", won());
	}

	// Item sheets use palette 0 when won and 1 when locked.
	private String won() throws Exception {
		StringBuilder s = new StringBuilder();
		for (Object sheet : (Object[]) phone.get("iconSprites")) {
			Field palette = sheet.getClass().getDeclaredField("palette");
			palette.setAccessible(true);
			s.append(palette.getInt(sheet) == 0 ? '1' : '0');
		}
		return s.toString();
	}
}
