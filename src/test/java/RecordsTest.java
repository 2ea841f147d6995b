/*
 * Tests the records screen, reached from the menu and from the end of a game, by reading the Board
 * held in the canvas's records field. gameOver ends a game with the given score. A qualifying
 * score then opens the name panel (status 4), and a stored entry shows the table (status 2).
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 7 and 12: the end of a game, and the records table kept in the record store "muvrox". */
public class RecordsTest {

	private static Object board(Phone phone) {
		return Phone.get(phone.canvas, "records");
	}

	private static int status(Phone phone) {
		return (Integer) Phone.get(board(phone), "status");
	}

	/** Plays a game of the given score until its move's time runs out, and goes on with fire. */
	private static void gameOver(Phone phone, int score) {
		phone.newGame(0);
		Phone.set(phone.canvas, "score", score);
		// Thirty seconds back is past the move's time, so secondsLeft reaches 0 and the end panel
		// (state 17) opens.
		Phone.set(phone.canvas, "timerStart", System.currentTimeMillis() - 30000);
		phone.until("the end panel", () -> phone.state() == 17);
		assertEquals(0, phone.i("secondsLeft"));
		phone.key(Phone.FIRE);
	}

	@Test
	public void recordsShowTheStoredTableAndBackReturnsToTheMenu() throws Exception {
		Phone phone = new Phone().toMenu();
		phone.pick("records");
		phone.until("the table", () -> phone.current() == board(phone) && status(phone) == 2);
		// A new Phone starts with no store, so load leaves every cell empty.
		assertEquals("", ((String[][]) Phone.get(board(phone), "nameGrid"))[0][0]);
		phone.key(Phone.LEFT_SOFT);
		phone.until("the main menu", () -> phone.current() == phone.canvas && phone.state() == 3);
	}

	@Test
	public void aQualifyingScoreAsksForANameStoresItAndKeepsItAfterARestart() throws Exception {
		Phone phone = new Phone().toMenu();
		gameOver(phone, 120);
		phone.until("the name entry", () -> phone.current() == board(phone) && status(phone) == 4);
		phone.key(Phone.RIGHT_SOFT);
		// A blank name is refused: the board goes through status 7, and finish returns it to
		// typing with refused set.
		phone.until("an empty name refused", () -> status(phone) == 4 && (Boolean) Phone.get(board(phone), "refused"));
		// UP and UP give "a" then "b"; RIGHT appends "a"; DOWN wraps it back to "9"; RIGHT appends
		// "a" and LEFT deletes it, leaving "b9".
		for (int key : new int[] {Phone.UP, Phone.UP, Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.LEFT}) phone.key(key);
		phone.until("the name typed", () -> Phone.get(board(phone), "entryName").toString().equals("b9"));
		phone.key(Phone.RIGHT_SOFT);
		phone.until("the entry stored", () -> status(phone) == 2);
		assertEquals("b9", ((String[][]) Phone.get(board(phone), "nameGrid"))[0][0]);
		assertTrue("drawn highlighted", ((boolean[][]) Phone.get(board(phone), "storedGrid"))[0][0]);

		phone.toMenu();
		gameOver(phone, 300);
		phone.until("the name entry", () -> phone.current() == board(phone) && status(phone) == 4);
		phone.key(Phone.UP);
		phone.key(Phone.RIGHT_SOFT);
		phone.until("the entry stored", () -> status(phone) == 2);
		// 300 beats 120, so it takes row 0 and 120 moves down to row 1.
		String[][] names = (String[][]) Phone.get(board(phone), "nameGrid"), scores = (String[][]) Phone.get(board(phone), "scoreGrid");
		assertEquals("a", names[0][0]);
		assertEquals("300", scores[0][0]);
		assertEquals("b9", names[1][0]);
		assertEquals("120", scores[1][0]);
	}

	@Test
	public void aScoreBelowAFullTableGoesToTheMainMenu() throws Exception {
		Phone phone = new Phone().toMenu();
		int rows = (Integer) Phone.get(board(phone), "rows");
		for (int i = 0; i < rows; i++) {
			gameOver(phone, 10);
			phone.until("the name entry", () -> phone.current() == board(phone) && status(phone) == 4);
			phone.key(Phone.UP);
			phone.key(Phone.RIGHT_SOFT);
			phone.until("the entry stored", () -> status(phone) == 2);
			phone.key(Phone.LEFT_SOFT);
			phone.until("the main menu", () -> phone.current() == phone.canvas && phone.state() == 3);
		}
		// With every row holding 10, rowFor keeps equal scores above, so another 10 does not
		// qualify and the game goes back to the main menu.
		gameOver(phone, 10);
		phone.until("the main menu", () -> phone.state() == 3);
		// The pause checks that no records screen replaces the menu afterwards.
		Thread.sleep(300);
		assertSame(phone.canvas, phone.current());
	}
}
