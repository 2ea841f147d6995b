/*
 * Tests the rules of play on boards laid with Phone.board: lines in four directions, what each
 * special gem clears, a swap that makes no line, and when the level steps in either mode.
 * Phone.cleared reads the board while the gems blink, as 8 lines with x for a cleared cell and .
 * for a kept one. settle waits until the board is in play or shows the level dialog or the
 * no-moves message.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** The rules that play rests on: lines, specials, a swap that makes no line, the level steps. */
public class RulesTest {

	/**
	 * One line of cleared() in which nothing is cleared.
	 */
	private static final String E = "........\n";

	private static Phone play(int mode) throws Exception {
		Phone phone = new Phone().toMenu();
		phone.newGame(mode);
		return phone;
	}

	/** Waits for the move and what falls after it to end. */
	private static void settle(Phone phone) {
		phone.until("the move to settle", () -> phone.state() == 5 || phone.state() == 18 || phone.state() == 19);
	}

	@Test
	public void linesInARowAColumnAndBothDiagonals() throws Exception {
		Phone phone = play(0);
		phone.board("........", "........", "........", "11.1....", "........", "........", "........", "........");
		phone.swap(3, 3, Phone.LEFT);
		assertEquals(E + E + E + "xxx.....\n" + E + E + E + E, phone.cleared());
		assertEquals(3, phone.i("score"));
		settle(phone);

		// Column 5 holds 1s in rows 0 and 1; moving the 1 at row 2, column 4 right completes the
		// column.
		phone.board(".....1..", ".....1..", "....1...", "........", "........", "........", "........", "........");
		phone.swap(4, 2, Phone.RIGHT);
		assertEquals(".....x..\n.....x..\n.....x..\n" + E + E + E + E + E, phone.cleared());
		settle(phone);

		// With 1s at (0,0) and (1,1), moving the 1 at row 2, column 3 left puts it at (2,2),
		// making a down-right diagonal.
		phone.board("1.......", ".1......", "...1....", "........", "........", "........", "........", "........");
		phone.swap(3, 2, Phone.LEFT);
		assertEquals("x.......\n.x......\n..x.....\n" + E + E + E + E + E, phone.cleared());
		settle(phone);

		// Moving the 1 at row 5 left to column 4 lines it up with (6,3) and (7,2), making an
		// up-right diagonal.
		phone.board("........", "........", "........", "........", "........", ".....1..", "...1....", "..1.....");
		phone.swap(5, 5, Phone.LEFT);
		assertEquals(E + E + E + E + E + "....x...\n...x....\n..x.....\n", phone.cleared());
	}

	@Test
	public void specialsClearARowBothAColumnAnAreaAndNineCells() throws Exception {
		Phone phone = play(0);
		String[] expected = {
			E + E + E + "xxxxxxxx\n....x...\n....x...\n" + E + E,
			"...x....\n...x....\n...x....\nxxxxxxxx\n...xx...\n...xx...\n...x....\n...x....\n",
			"...x....\n...x....\n...x....\n...xx...\n...xx...\n...xx...\n...x....\n...x....\n",
			E + E + "..xxx...\n..xxx...\n..xxx...\n....x...\n" + E + E};
		// Each special sits at row 3, column 4, with a 1 to its left. The swap trades them, so the
		// 1 completes column 4 with the 1s in rows 4 and 5, and the special lands at row 3, column
		// 3.
		for (int special = 8; special <= 12; special++) {
			// The counter is reset each round so that no level step interrupts the loop.
			Phone.set(phone.canvas, "movesLeft", 100);
			phone.board("........", "........", "........", "...1" + Integer.toHexString(special) + "...", "....1...", "....1...", "........", "........");
			phone.swap(3, 3, Phone.RIGHT);
			String cleared = phone.cleared();
			if (special < 12) assertEquals("special " + special, expected[special - 8], cleared);
			else {
				// Each line of cleared() is 9 characters with its newline, so row 3, column 3 sits
				// at 3 * 9 + 3 and row 5, column 4 at 5 * 9 + 4.
				assertEquals("the special cell and the line", 'x', cleared.charAt(3 * 9 + 3));
				assertEquals('x', cleared.charAt(5 * 9 + 4));
				// Special 12 is checked only by count, at least 10 cleared cells, since its nine
				// cells are not given by position.
				assertTrue("nine cells beside the special cell", cleared.replaceAll("[^x]", "").length() >= 10);
			}
			settle(phone);
		}
	}

	@Test
	public void aSwapThatMakesNoLineSlidesBack() throws Exception {
		Phone phone = play(0);
		phone.board("........", "........", "........", "...1....", "........", "........", "........", "........");
		int[][] before = deepCopy((int[][]) Phone.get(phone.canvas, "board"));
		phone.swap(3, 3, Phone.RIGHT);
		phone.until("the slide back", () -> phone.state() == 10);
		phone.until("the slide back to end", () -> phone.state() == 5);
		// The slide back leaves the board as it was, the cursor on its first cell and the score at
		// 0.
		assertArrayEquals(before, (int[][]) Phone.get(phone.canvas, "board"));
		assertEquals(3, phone.i("cursorCol"));
		assertEquals(0, phone.i("score"));
	}

	@Test
	public void firstModeStepsALevelWhenTheCounterEndsAndDropsDiagonalsFromLevelFive() throws Exception {
		Phone phone = play(0);
		// With 3 on the counter, the line of three empties it and the level steps to 1, whose
		// counter starts at 200.
		Phone.set(phone.canvas, "movesLeft", 3);
		phone.board("........", "........", "........", "11.1....", "........", "........", "........", "........");
		phone.swap(3, 3, Phone.LEFT);
		phone.until("the level dialog of level 1 and its counter", () -> phone.state() == 18 && phone.i("level") == 1 && phone.i("movesLeft") == 200);
		phone.key(Phone.FIRE);
		phone.until("the board in play", () -> phone.state() == 5);

		// From level 4 the next step reaches level 5, whose dialog lists the loss of diagonal
		// lines; the diagonal board from the line test then slides back.
		Phone.set(phone.canvas, "level", 4);
		Phone.set(phone.canvas, "movesLeft", 3);
		phone.board("........", "........", "........", "11.1....", "........", "........", "........", "........");
		phone.swap(3, 3, Phone.LEFT);
		phone.until("the level dialog of level 5, with no diagonal lines", () -> phone.state() == 18 && phone.i("level") == 5
				&& ((Vector<?>) Phone.get(phone.canvas, "lines")).contains("-no diagonal lines"));
		phone.key(Phone.FIRE);
		phone.until("the board in play", () -> phone.state() == 5);
		phone.board("1.......", ".1......", "...1....", "........", "........", "........", "........", "........");
		phone.swap(3, 2, Phone.LEFT);
		phone.until("the slide back", () -> phone.state() == 10);

		phone.until("the board in play", () -> phone.state() == 5);
		// From level 7, an emptied counter brings no further level, and play goes on at level 7.
		Phone.set(phone.canvas, "level", 7);
		Phone.set(phone.canvas, "movesLeft", 3);
		phone.board("........", "........", "........", "11.1....", "........", "........", "........", "........");
		phone.swap(3, 3, Phone.LEFT);
		phone.cleared();
		settle(phone);
		assertEquals("no level after the eighth", 7, phone.i("level"));
		assertEquals(5, phone.state());
	}

	@Test
	public void secondModeStepsALevelWhenEveryCellIsMarked() throws Exception {
		Phone phone = play(1);
		boolean[][] locked = (boolean[][]) Phone.get(phone.canvas, "locked");
		for (boolean[] row : locked) java.util.Arrays.fill(row, true);
		// Every cell is marked except the three the line clears, so clearing them marks the whole
		// board and steps the level.
		locked[3][0] = locked[3][1] = locked[3][2] = false;
		phone.board("........", "........", "........", "11.1....", "........", "........", "........", "........");
		phone.swap(3, 3, Phone.LEFT);
		phone.until("the level dialog of level 1", () -> phone.state() == 18 && phone.i("level") == 1);
	}

	private static int[][] deepCopy(int[][] a) {
		// Rows are cloned so that later changes to the board can't alter the copy.
		int[][] copy = new int[a.length][];
		for (int i = 0; i < a.length; i++) copy[i] = a[i].clone();
		return copy;
	}
}
