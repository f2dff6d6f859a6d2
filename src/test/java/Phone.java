import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper: the game's MIDlet started as a user starts it, in MicroEmulator, headless, in
 * this process, on the 240x300 device. Keys go through the emulator's display to the game's key
 * handling; the game's classes live in the MIDlet's own class loader, so their state is read
 * by name.
 */
final class Phone {
	/**
	 * Key codes as the device passes them to the canvas; digit keys use their character codes
	 * instead (see type).
	 */
	static final int UP = -1, LEFT = -2, RIGHT = -5, DOWN = -6, FIRE = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;
	/**
	 * Milliseconds per frame: frames(2) sleeps 2 * 58 + 10 = 126 ms, so one press() takes about
	 * 252 ms.
	 */
	static final int FRAME = 58;

	/**
	 * Static so restart() launches again on the same emulator, which keeps the in-memory record
	 * store.
	 */
	private static Common emulator;
	MIDlet midlet;
	Class<?> game;
	Canvas canvas;

	/** A new phone with an empty record store. */
	static Phone start() throws Exception {
		Headless headless = new Headless();
		Field f = Headless.class.getDeclaredField("emulator");
		f.setAccessible(true);
		emulator = (Common) f.get(headless);
		// "--rms memory" keeps records in memory, so each start() begins with no saved progress.
		List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory", "--quiet", "--device",
				"phone/device.xml", "--propertiesjad", "src/main/jad/GloftGILG.jad", "--appclasspath", "target/classes",
				"GloftGILG"));
		emulator.initParams(params, new DeviceEntry("Phone 240x300", null, "phone/device.xml", true, false), J2SEDevice.class);
		Phone phone = new Phone();
		phone.launch();
		return phone;
	}

	/** From a first start to the main menu: English, sound off, past the title. */
	static Phone toMainMenu() throws Exception {
		Phone phone = start();
		phone.await("appState", 2, 10000);
		phone.press(FIRE);
		phone.await("appState", 12, 5000);
		phone.press(SOFT_RIGHT);
		phone.await("appState", 10, 10000);
		phone.press(FIRE);
		phone.await("appState", 6, 5000);
		return phone;
	}

	/** Ends the game as its own exit does: state -1 stops the loop, which destroys the MIDlet. */
	void stop() throws Exception {
		set("appState", -1);
		awaitEnd();
	}

	/** Waits up to 5 s for the MIDlet to end; true once it is no longer the current one. */
	boolean awaitEnd() throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		// Gives up after 5 s and returns false; stop() ignores the result.
		while (MIDletBridge.getCurrentMIDlet() == midlet && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		return MIDletBridge.getCurrentMIDlet() != midlet;
	}

	/** Starts the MIDlet again on the same phone, keeping its record store. */
	Phone restart() throws Exception {
		Phone phone = new Phone();
		phone.launch();
		return phone;
	}

	private void launch() throws Exception {
		// Remembered so a restart is not satisfied by the previous MIDlet still being current.
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		emulator.initMIDlet(true);
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			midlet = MIDletBridge.getCurrentMIDlet();
			// Only a new GloftGILG MIDlet whose current displayable is already the Canvas counts;
			// anything else is polled again until 10 s pass.
			if (midlet != null && midlet != before && midlet.getClass().getName().equals("GloftGILG")) {
				Object current = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrent();
				if (current instanceof Canvas) {
					canvas = (Canvas) current;
					// get and set use getDeclaredField on this class, so only fields declared on
					// the canvas class itself are reachable, not inherited ones.
					game = canvas.getClass();
					return;
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("the MIDlet did not start");
	}

	/** Presses and releases a key, a few frames apart, as a user does. */
	void press(int key) throws Exception {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
		frames(2);
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
		frames(2);
	}

	void type(String keys) throws Exception {
		for (int i = 0; i < keys.length(); i++) {
			// Each character's code is the key code, so "888" presses key 8 three times.
			press(keys.charAt(i));
		}
	}

	void frames(int n) throws InterruptedException {
		Thread.sleep(n * FRAME + 10);
	}

	/** A field of GameState, static or of the running canvas. */
	Object get(String name) throws Exception {
		Field f = game.getDeclaredField(name);
		f.setAccessible(true);
		// For a static field the canvas argument is ignored.
		return f.get(canvas);
	}

	void set(String name, Object value) throws Exception {
		Field f = game.getDeclaredField(name);
		f.setAccessible(true);
		f.set(canvas, value);
	}

	int getInt(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	/** Waits until the field has the value, failing after the timeout. */
	void await(String name, int value, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// Polls every 10 ms; the failure message reads the field again, so it may show a later
		// value.
		while (getInt(name) != value) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(name + " is " + getInt(name) + ", expected " + value);
			}
			Thread.sleep(10);
		}
	}
}
