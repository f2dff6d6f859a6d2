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
		if (game == null) {
			game = new GameState();
		} else {
			game.restoreDisplay();
		}
	}

	public final void pauseApp() {
		GameState.pauseGame();
	}

	public final void destroyApp(boolean unconditional) {
		if (game != null) {
			game.refreshAll();
		}
		notifyDestroyed();
	}
}
