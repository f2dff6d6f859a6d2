import org.junit.After;
import org.junit.Test;

public class MainMenuRulesTest {
	private Phone phone;

	@After
	public void stop() throws Exception {
		phone.stop();
	}

	// Main-menu cursor: down wraps from exit to the first row, up skips the separator, and with the promotion off its row is skipped too.
	@Test
	public void cursorWrapsAndSkipsTheSeparatorAndAHiddenPromotionRow() throws Exception {
		phone = Phone.toMainMenu();
		phone.press(Phone.UP);
		// UP from row 0 wraps to row 8, the exit row.
		phone.await("menuRow", 8, 2000);
		phone.press(Phone.DOWN);
		phone.await("menuRow", 0, 2000);
		phone.type("888");
		// Three downs go 0, 1, 2, 4: the separator row 3 is skipped.
		phone.await("menuRow", 4, 2000);
		phone.press(Phone.UP);
		phone.await("menuRow", 2, 2000);

		// With the promotion off, row 4 is skipped as well: DOWN from 2 goes straight to 5.
		phone.game.getClassLoader().loadClass("PromoScreen").getField("enabled").setBoolean(null, false);
		phone.press(Phone.FIRE);
		phone.await("menuScreen", 5, 3000);
		phone.press(Phone.SOFT_RIGHT);
		phone.await("menuScreen", 0, 3000);
		phone.type("88");
		phone.await("menuRow", 2, 2000);
		phone.press(Phone.DOWN);
		phone.await("menuRow", 5, 2000);
		phone.press(Phone.UP);
		phone.await("menuRow", 2, 2000);
	}
}
