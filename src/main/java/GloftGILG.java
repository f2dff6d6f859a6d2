import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: creates the game canvas on the first start and hands the platform's
// pause, resume and destroy calls on to it.
public final class GloftGILG extends MIDlet {
	public static GloftGILG instance;
	private GameState game;

	public GloftGILG() {
		instance = this;
	}

	public final void startApp() {
		// Only the first start builds the canvas; any later start resumes the one already made.
		if (game == null) {
			game = new GameState();
		} else if (Display.getDisplay(this).getCurrent() != game) {
			game.restoreDisplay();
		} else {
			// Still the current screen: setting it again would only hide it once more.
			game.showNotify();
		}
	}

	// A paused MIDlet is hidden too: the game stops its music and pauses.
	public final void pauseApp() {
		game.hideNotify();
		GameState.pauseGame();
	}

	public final void destroyApp(boolean unconditional) {
		// destroyApp can arrive before startApp ever ran, when there is no canvas to save.
		if (game != null) {
			game.stopAndSave();
		}
		notifyDestroyed();
	}
}
