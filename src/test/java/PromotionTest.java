import org.junit.After;
import org.junit.Test;

public class PromotionTest {
	private Phone phone;

	@After
	public void stop() throws Exception {
		phone.stop();
	}

	// The "More games" row opens the promotion screen (state 13); select and back each reload the game's main menu.
	@Test
	public void moreGamesOpensThePromotionScreenAndSelectOrBackReturns() throws Exception {
		phone = Phone.toMainMenu();
		// Runs once with FIRE (select) and once with SOFT_RIGHT (back).
		for (int key : new int[] {Phone.FIRE, Phone.SOFT_RIGHT}) {
			// Three presses of key 8 bring menuRow to 4, the "More games" row.
			phone.type("888");
			phone.await("menuRow", 4, 2000);
			phone.press(Phone.FIRE);
			phone.await("appState", 13, 3000);
			phone.press(key);
			phone.await("appState", 6, 10000);
			phone.await("menuScreen", 0, 1000);
		}
	}
}
