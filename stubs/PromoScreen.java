/*
 * Stand-in for the in-game promotion screen (links to other products, opened through
 * platformRequest): an ad service that is not rebuilt here. It is enabled, so the main menu shows
 * its row; it draws a plain screen with the loading text it was given, finishes on select or back,
 * and never sets a URL.
 */
import javax.microedition.lcdui.Graphics;

public final class PromoScreen {
	public static String pendingUrl;
	public static boolean enabled = true;
	public static boolean confirmed;
	private static String text;

	public static void init() {
	}

	public static void reset() {
		text = null;
	}

	// Enters the screen with the loading text to show.
	public static void open(String loadingText, int language) {
		text = loadingText;
	}

	// Actions: 25 select, 26 back; true when the screen is finished.
	public static boolean handleKey(int action) {
		return action == 25 || action == 26;
	}

	public static void draw(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 300);
		g.setColor(0xFFFFFF);
		if (text != null) {
			g.drawString(text, 120, 150, Graphics.HCENTER | Graphics.BASELINE);
		}
	}
}
