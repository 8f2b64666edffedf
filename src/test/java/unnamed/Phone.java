package unnamed;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the game in MicroEmulator without a window, as org.microemu.app.Headless does, so its
 * classes load through the host's MIDlet class loader. One emulator serves every start, so its
 * in-memory record store lasts across starts. The game's objects live in that loader, so tests
 * reach them by name.
 */
final class Phone {

	static final String MIDLET = "com.sonyericsson.app.game.alienscum.AlienScumMidlet";

	private static Common emulator;
	static MIDlet midlet;
	/** How long the last new game showed its level banner. */
	static long bannerMillis;

	private Phone() {
	}

	/** Starts the MIDlet anew from the JAD's properties; fresh empties the record store first. */
	static void start(boolean fresh) {
		if (emulator == null) {
			emulator = new Common(new EmulatorContext() {
				private DisplayComponent displayComponent = new NoUiDisplayComponent();
				private InputMethod inputMethod = new J2SEInputMethod();
				private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
				private FontManager fontManager = new J2SEFontManager();

				public DisplayComponent getDisplayComponent() {
					return displayComponent;
				}

				public InputMethod getDeviceInputMethod() {
					return inputMethod;
				}

				public DeviceDisplay getDeviceDisplay() {
					return deviceDisplay;
				}

				public FontManager getDeviceFontManager() {
					return fontManager;
				}

				public InputStream getResourceAsStream(String name) {
					return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
				}

				public boolean platformRequest(String url) {
					return false;
				}
			});
		}
		emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--quiet",
				"--propertiesjad", "target/alienscum.jad", MIDLET)),
				new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		if (fresh) {
			emulator.getRecordStoreManager().deleteStores();
		}
		emulator.initMIDlet(true);
		midlet = MIDletBridge.getCurrentMIDlet();
		sync();
	}

	/** A first start on an empty phone: English is chosen, and the main menu shows. */
	static void startEnglish() {
		start(true);
		key(Canvas.FIRE);
	}

	/** From the main menu, starts a new game and waits until the round is in play. */
	static Object newGame() throws InterruptedException {
		choose(1);
		Object game = get(get(midlet, "game"), "game");
		waitFor("the level banner", () -> get(game, "message") != null);
		long shown = System.currentTimeMillis();
		waitFor("the round", () -> get(game, "message") == null);
		bannerMillis = System.currentTimeMillis() - shown;
		return game;
	}

	static Object menu() {
		return get(get(midlet, "game"), "menuScreen");
	}

	static Object scores() {
		return get(get(midlet, "game"), "scoreScreen");
	}

	/** Moves the menu's selection down to item and fires it. */
	static void choose(int item) {
		while (getInt(menu(), "selected") != item) {
			key(Canvas.DOWN);
		}
		key(Canvas.FIRE);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	static Displayable current() {
		sync();
		return display().getCurrent();
	}

	/** Waits until the display's event queue has run everything put before this call. */
	static void sync() {
		CountDownLatch done = new CountDownLatch(1);
		try {
			Display.getDisplay(midlet).callSerially(done::countDown);
		} catch (NullPointerException e) {
			return; // the MIDlet has ended
		}
		try {
			done.await(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Presses and releases the key of a Canvas game action on the game's canvas. */
	static void key(int gameAction) {
		int code = ((Canvas) get(midlet, "game")).getKeyCode(gameAction);
		DisplayAccess display = display();
		display.keyPressed(code);
		display.keyReleased(code);
		sync();
	}

	/** Holds a game action's key down for a time. */
	static void hold(int gameAction, long millis) throws InterruptedException {
		int code = ((Canvas) get(midlet, "game")).getKeyCode(gameAction);
		DisplayAccess display = display();
		display.keyPressed(code);
		Thread.sleep(millis);
		display.keyReleased(code);
		sync();
	}

	/** Fires the command of that label on the current screen, as its soft key would. */
	static void command(String label) {
		Displayable d = current();
		Command c = find(d, label);
		if (c == null) {
			throw new AssertionError("no command " + label + " on " + d);
		}
		display().commandAction(c, d);
		sync();
	}

	static boolean hasCommand(String label) {
		return find(current(), label) != null;
	}

	private static Command find(Displayable d, String label) {
		for (Object c : (Vector<?>) call(d, "getCommands")) {
			if (((Command) c).getLabel().equals(label)) {
				return (Command) c;
			}
		}
		return null;
	}

	/** The title and every string item of a form, one per line. */
	static String formText(Displayable d) {
		StringBuilder sb = new StringBuilder(d.getTitle()).append('\n');
		Form f = (Form) d;
		for (int i = 0; i < f.size(); i++) {
			if (f.get(i) instanceof StringItem) {
				sb.append(((StringItem) f.get(i)).getText()).append('\n');
			}
		}
		return sb.toString();
	}

	static String text(int line) {
		return ((String[]) get("unnamed.GameData", "textLines"))[line];
	}

	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** A class of the game, as the MIDlet's class loader has it. */
	static Class<?> type(String name) {
		try {
			return Class.forName(name, true, midlet.getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Reads a field of an object, or a static one when target is a class name. */
	static Object get(Object target, String name) {
		try {
			return field(target, name).get(target instanceof String ? null : target);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	static int getInt(Object target, String name) {
		return (Integer) get(target, name);
	}

	static void set(Object target, String name, Object value) {
		try {
			field(target, name).set(target instanceof String ? null : target, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/** Calls a method by name and argument count, on an object or statically on a class name. */
	static Object call(Object target, String name, Object... args) {
		Class<?> c = target instanceof String ? type((String) target) : target.getClass();
		for (; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					try {
						m.setAccessible(true);
						return m.invoke(target instanceof String ? null : target, args);
					} catch (ReflectiveOperationException e) {
						throw new AssertionError(e);
					}
				}
			}
		}
		throw new AssertionError("no method " + name);
	}

	private static Field field(Object target, String name) {
		Class<?> c = target instanceof String ? type((String) target) : target.getClass();
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new AssertionError("no field " + name);
	}
}
