/*
 * Tests the start, the main menu, the settings, help and exit by pressing keys through Phone and
 * waiting on the canvas's state number. The states used are 0 for the sound question, 1 the
 * splash, 2 the logo, 3 the main menu, 4 the settings, 7 the pause menu, and 20 and 21 for help.
 * Each test makes a new Phone, whose record stores last only as long as it does. A second start
 * within one Phone is a restart that reads what the first run stored.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.microemu.app.classloader.MIDletClassLoader;

/** Jobs 1, 2, 9, 10 and 13: the start, the menus, settings, help and exit. */
public class MenuTest {

	@Test
	public void startAsksAboutSoundThenShowsSplashLogoAndMainMenu() throws Exception {
		Phone phone = new Phone().start(Phone.LEFT_SOFT);
		phone.until("the splash", () -> phone.state() == 1);
		// The left soft key answers the sound question; toMenu answers with FIRE instead, which
		// leaves the sound off.
		assertEquals("the left soft key turns the sound on at 50%", 50, phone.i("volume"));
		phone.until("the logo", () -> phone.state() == 2);
		phone.key(Phone.FIRE);
		phone.until("the main menu", () -> phone.state() == 3);
		assertEquals(Arrays.asList("new game", "records", "settings", "help", "exit"), Arrays.asList((String[]) Phone.get(phone.canvas, "items")));

		// Resources is loaded through the MIDlet's own class loader, once the test classes'
		// location has been added to that loader, so its tables are read through it.
		MIDletClassLoader loader = (MIDletClassLoader) phone.midlet.getClass().getClassLoader();
		loader.addURL(MenuTest.class.getProtectionDomain().getCodeSource().getLocation());
		Method getString = loader.loadClass("Resources").getDeclaredMethod("getString", int.class, String.class);
		getString.setAccessible(true);
		// Shows that the second argument picks the table an id is read from.
		assertEquals("the same id in another table", "partie", getString.invoke(null, 3, "/t.bin"));
	}

	@Test
	public void menuCursorSlidesIgnoringKeysMeanwhileAndFirePicks() throws Exception {
		Phone phone = new Phone().toMenu();
		phone.key(Phone.DOWN);
		// The second DOWN arrives 80 ms into the slide, while keysLocked is set, so the cursor
		// ends on 1, not 2.
		Thread.sleep(80);
		phone.key(Phone.DOWN);
		phone.until("the slide to end", () -> !(Boolean) Phone.get(phone.canvas, "keysLocked"));
		Thread.sleep(100);
		assertEquals("the second key came while the cursor slid", 1, phone.selected());
		phone.slide(Phone.UP, "selected");
		assertEquals(0, phone.selected());
		phone.pick("help");
		phone.until("the help", () -> phone.state() == 20);
	}

	@Test
	public void settingsStepTheVolumeToggleVibrationAndAreReadAtTheNextStart() throws Exception {
		Phone phone = new Phone().toMenu();
		phone.pick("settings");
		phone.until("the settings", () -> phone.state() == 4);
		String[] options = (String[]) Phone.get(phone.canvas, "optionsItems");
		// Sound starts off, so the FIREs step it from 10 to 100 in tens; the next goes to off, and
		// the one after back to 10.
		for (int volume = 10; volume <= 100; volume += 10) {
			phone.key(Phone.FIRE);
			String shown = "sound " + volume + "%";
			phone.until(shown, () -> options[0].equals(shown));
		}
		phone.key(Phone.FIRE);
		phone.until("sound off after 100%", () -> options[0].equals("sound off"));
		phone.key(Phone.FIRE);
		phone.until("sound 10%", () -> options[0].equals("sound 10%"));
		phone.slide(Phone.DOWN, "optionsSelected");
		phone.key(Phone.FIRE);
		phone.until("vibration off", () -> options[1].equals("vibration off"));
		phone.slide(Phone.DOWN, "optionsSelected");
		phone.key(Phone.FIRE);
		phone.until("the main menu", () -> phone.state() == 3);

		// A restart within the same Phone keeps its record stores, so the new run must read volume
		// 10 and vibration off.
		phone.start(Phone.LEFT_SOFT);
		phone.until("the splash", () -> phone.state() == 1);
		assertEquals(10, phone.i("volume"));
		assertFalse((Boolean) Phone.get(phone.canvas, "vibrateOn"));
	}

	@Test
	public void helpPagesCloseBackToTheMenuItWasOpenedFrom() throws Exception {
		Phone phone = new Phone().toMenu();
		phone.pick("help");
		phone.until("the help text in pages", () -> phone.state() == 20 && phone.i("pageCount") > 0);
		phone.key(Phone.DOWN);
		phone.until("the next page", () -> phone.i("pageIndex") == 1);
		phone.key(Phone.UP);
		phone.until("the first page", () -> phone.i("pageIndex") == 0);
		phone.key(Phone.LEFT_SOFT);
		phone.until("the main menu", () -> phone.state() == 3);

		// Help opened from the pause menu (state 21) must close back to the pause menu, not the
		// main one.
		phone.newGame(0);
		phone.key(Phone.LEFT_SOFT);
		phone.untilPaused();
		phone.pick("help");
		phone.until("the help over the board", () -> phone.state() == 21);
		phone.key(Phone.LEFT_SOFT);
		phone.untilPaused();
	}

	@Test
	public void exitEndsTheMidletFromTheMainAndThePauseMenu() throws Exception {
		Phone phone = new Phone().toMenu();
		phone.pick("exit");
		// The MIDlet has ended once the emulator's current MIDlet is a different object.
		phone.until("the MIDlet to end", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != phone.midlet);

		phone.toMenu();
		phone.newGame(0);
		phone.key(Phone.LEFT_SOFT);
		phone.untilPaused();
		phone.pick("exit");
		phone.until("the MIDlet to end", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != phone.midlet);
	}
}
