import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * GameMidlet in MicroEmulator, started as the start command starts it but with no window
 * (as org.microemu.app.Headless does), and driven with the phone's keys. The record stores
 * live as long as the Phone: start() again is a restart of the MIDlet, in a new class loader.
 */
final class Phone {
	/**
	 * Raw key codes sent to the display; the tests rely on the emulated device mapping them to
	 * these keys.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/**
	 * The previous Phone is kept only so its canvas's gameThread can be set to null.
	 */
	private static Phone last;
	private final Common emulator;
	Object midlet, canvas;

	Phone() throws Exception {
		if (last != null && last.canvas != null) set(last.canvas, "gameThread", null);
		last = this;
		// The emulator is taken from a Headless instance's private field, so no window opens.
		emulator = (Common) field(Headless.class, "emulator").get(new Headless());
		// Each Phone gets its own emulator with in-memory record stores, so every test starts from
		// empty stores.
		emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "GameMidlet")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
	}

	/** Starts (or restarts) the MIDlet and answers the sound question with the given key. */
	Phone start(int soundKey) {
		// The old canvas is captured before initMIDlet replaces the MIDlet.
		Object previous = canvas;
		emulator.initMIDlet(true);
		if (previous != null) set(previous, "gameThread", null);
		midlet = MIDletBridge.getCurrentMIDlet();
		canvas = get(midlet, "screen");
		// The test waits for state 0 on the displayed canvas so the key cannot reach an older
		// screen.
		until("the sound question", () -> state() == 0 && current() == canvas);
		key(soundKey);
		return this;
	}

	/** Starts the MIDlet with sound off and passes the splash and the logo to the main menu. */
	Phone toMenu() {
		start(FIRE);
		until("the logo", () -> state() == 2);
		key(FIRE);
		until("the main menu", () -> state() == 3);
		return this;
	}

	/** Picks a menu item by its text, sliding the cursor to it. */
	void pick(String item) {
		String[] items = (String[]) get(canvas, "items");
		// Each step waits for its slide to end, because keys sent during a slide are ignored.
		int target = Arrays.asList(items).indexOf(item);
		if (target < 0) throw new AssertionError(item + " is not in " + Arrays.toString(items));
		while (selected() != target) slide(selected() < target ? DOWN : UP, "selected");
		key(FIRE);
	}

	/** Waits for the pause menu: the game sets its state before its items. */
	void untilPaused() {
		// Both are checked because the game sets its state before its items.
		until("the pause menu", () -> state() == 7 && get(canvas, "items") == get(canvas, "pauseItems"));
	}

	/** Slides a cursor with a key and waits for the slide, while which keys are ignored, to end. */
	void slide(int key, String cursor) {
		int from = i(cursor);
		key(key);
		until("the cursor to move", () -> i(cursor) != from);
		// The slide gets time to run before keysLocked is polled.
		try { Thread.sleep(300); } catch (InterruptedException e) { throw new AssertionError(e); }
		until("the slide to end", () -> !(Boolean) get(canvas, "keysLocked"));
	}

	/** From the main menu: a new game in the given mode, up to the board in play. */
	void newGame(int mode) {
		pick("new game");
		until("the mode screen", () -> state() == 16);
		if (mode == 1) slide(DOWN, "mode");
		key(FIRE);
		until("the level dialog", () -> state() == 18);
		key(FIRE);
		until("the board in play", () -> state() == 5);
	}

	/**
	 * Sets the running game's board: rows of gem kinds, a hex digit a cell (specials 8-12 as 8, 9, a, b, c);
	 * a "." is a gem of kinds 2-6 laid so that no two of a kind touch.
	 */
	void board(String... rows) {
		// Rows are indexed [row][col] and only the top 8 by 8 cells are read. possibleMoves is set
		// to 1; tests that want the no-more-moves message set it to 0 afterwards.
		int[][] board = (int[][]) get(canvas, "board");
		// For a "." cell, (i + 2j) % 5 differs by 2 across, 1 down and 3 or 4 diagonally, so no
		// two touching cells share a kind. Kind 1 stays free for the test's lines: (0,0) is 2,
		// (0,1) is 4, (1,0) is 3.
		for (int i = 0; i < 8; i++)
			for (int j = 0; j < 8; j++)
				board[i][j] = rows[i].charAt(j) == '.' ? 2 + (i + 2 * j) % 5 : Character.digit(rows[i].charAt(j), 16);
		set(canvas, "possibleMoves", 1);
	}

	/** Moves the cursor with keys to a cell, holds its gem and swaps it in a direction. */
	void swap(int col, int row, int direction) {
		// A gem still held from earlier is let go first.
		if ((Boolean) get(canvas, "swapPending")) {
			key(FIRE);
			until("the gem to be let go", () -> !(Boolean) get(canvas, "swapPending"));
		}
		while (i("cursorCol") != col) move("cursorCol", i("cursorCol") < col ? RIGHT : LEFT);
		while (i("cursorRow") != row) move("cursorRow", i("cursorRow") < row ? DOWN : UP);
		// The cursor moves column first, then row, waiting each time for play state 5.
		key(FIRE);
		until("the gem to be held", () -> (Boolean) get(canvas, "swapPending"));
		key(direction);
	}

	private void move(String cursor, int key) {
		int from = i(cursor);
		key(key);
		until("the cursor to move", () -> i(cursor) != from && state() == 5);
	}

	/** The cells that the last move cleared, while they blink: "x" cleared, "." kept. */
	String cleared() {
		// Cleared cells read as negative only while the blink (state 14) lasts.
		until("matched gems to blink", () -> state() == 14);
		StringBuilder sb = new StringBuilder();
		for (int[] row : (int[][]) get(canvas, "board")) {
			for (int cell : row) sb.append(cell < 0 ? 'x' : '.');
			sb.append('\n');
		}
		return sb.toString();
	}

	void key(int code) {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		// Press and release are both sent, as a real key would send them.
		display.keyPressed(code);
		display.keyReleased(code);
	}

	Object current() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
	}

	int state() { return i("state"); }

	int selected() { return i("selected"); }

	int i(String name) { return (Integer) get(canvas, name); }

	void until(String what, BooleanSupplier condition) {
		// The condition is polled every 20 ms for up to 20 s; a timeout reports the state.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + " (state " + state() + ")");
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
	}

	static Object get(Object o, String name) {
		try { return field(o.getClass(), name).get(o); } catch (Exception e) { throw new AssertionError(e); }
	}

	static void set(Object o, String name, Object value) {
		try { field(o.getClass(), name).set(o, value); } catch (Exception e) { throw new AssertionError(e); }
	}

	/**
	 * getDeclaredField finds only fields declared on the exact class, not inherited ones.
	 */
	private static Field field(Class<?> c, String name) throws NoSuchFieldException {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
