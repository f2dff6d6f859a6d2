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
		phone.await("fadeTarget", 8, 2000);
		phone.press(Phone.DOWN);
		phone.await("fadeTarget", 0, 2000);
		phone.type("888");
		phone.await("fadeTarget", 4, 2000);
		phone.press(Phone.UP);
		phone.await("fadeTarget", 2, 2000);

		phone.game.getClassLoader().loadClass("SaveManager").getField("enabled").setBoolean(null, false);
		phone.press(Phone.FIRE);
		phone.await("fadeStep", 5, 3000);
		phone.press(Phone.SOFT_RIGHT);
		phone.await("fadeStep", 0, 3000);
		phone.type("88");
		phone.await("fadeTarget", 2, 2000);
		phone.press(Phone.DOWN);
		phone.await("fadeTarget", 5, 2000);
		phone.press(Phone.UP);
		phone.await("fadeTarget", 2, 2000);
	}
}
