/*
 * Tests a game from the mode choice to the board, a move that clears a line and the refill, the
 * no-moves message, the pause menu, a pause from the host, and saving and continuing a game.
 * Phone.board lays a known board and Phone.swap plays a move. The tests then wait for canvas
 * states: 5 in play, 6 covered, 9 revealed, 10 sliding back, 14 blinking, 15 falling, 16 the mode
 * screen, 18 the level dialog and 19 no moves.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 3, 4, 6, 8, 11 and 14: a new game, play, no more moves, pause, the saved game, the host's pause. */
public class PlayTest {

	@Test
	public void newGameShowsBothModesThenTheLevelDialogThenTheBoard() throws Exception {
		Phone phone = new Phone().toMenu();
		phone.pick("new game");
		phone.until("the mode screen", () -> phone.state() == 16 && Phone.get(phone.canvas, "tutorialB") != null);
		assertFalse(((Vector<?>) Phone.get(phone.canvas, "tutorialA")).isEmpty());
		assertFalse(((Vector<?>) Phone.get(phone.canvas, "tutorialB")).isEmpty());
		phone.slide(Phone.DOWN, "mode");
		assertEquals(1, phone.i("mode"));
		phone.key(Phone.FIRE);
		phone.until("the level dialog", () -> phone.state() == 18);
		assertEquals(Arrays.asList("-6 kinds of gems", "-20 seconds a move"), Phone.get(phone.canvas, "lines"));
		phone.key(Phone.FIRE);
		phone.until("the board revealed", () -> phone.state() == 9);
		phone.until("the board in play", () -> phone.state() == 5);
		// In mode 1 the counter starts at 64, one for each cell of the 8 by 8 board.
		assertEquals("cells to mark", 64, phone.i("movesLeft"));
	}

	@Test
	public void playMovesTheCursorSwapsAndClearsALineThatNewGemsRefill() throws Exception {
		Phone phone = new Phone().toMenu();
		phone.newGame(0);
		// Row 3 reads 1, 1, gap, 1; the swap moves the third 1 left into the gap, making a line of
		// three in columns 0 to 2.
		phone.board("........", "........", "........", "11.1....", "........", "........", "........", "........");
		phone.swap(3, 3, Phone.LEFT);
		phone.cleared();
		// The three cleared gems give 3 points and bring the counter to 97.
		assertEquals(97, phone.i("movesLeft"));
		assertEquals(3, phone.i("score"));
		assertEquals("a points popup", 1, ((Vector<?>) Phone.get(phone.canvas, "popups")).size());
		phone.until("the gems to fall", () -> phone.state() == 15);
		phone.until("the move to end", () -> phone.state() == 5 || phone.state() == 19);
		for (int[] row : (int[][]) Phone.get(phone.canvas, "board"))
			for (int gem : row) assertTrue("every cell refilled", gem > 0);
		assertTrue(phone.i("secondsLeft") > 0);
	}

	@Test
	public void withNoMoveLeftAMessageShowsAndThenAnySwapIsKept() throws Exception {
		Phone phone = new Phone().toMenu();
		phone.newGame(0);
		// The "." fill is 2 + (i + 2j) % 5, in which no two touching gems match; setting
		// possibleMoves to 0 then makes the game show its message.
		phone.board("........", "........", "........", "........", "........", "........", "........", "........");
		Phone.set(phone.canvas, "possibleMoves", 0);
		phone.until("the message", () -> phone.state() == 19);
		phone.key(Phone.FIRE);
		phone.until("the board in play", () -> phone.state() == 5);
		int[][] board = (int[][]) Phone.get(phone.canvas, "board");
		int left = board[3][3], right = board[3][4];
		// After the message any swap is kept even without a line, so the two gems trade places and
		// the cursor follows to column 4.
		phone.swap(3, 3, Phone.RIGHT);
		phone.until("the swap to be kept", () -> phone.state() == 5 && phone.i("cursorCol") == 4);
		assertEquals(right, board[3][3]);
		assertEquals(left, board[3][4]);
	}

	@Test
	public void aMoveInTheLastRowOrColumnIsAMoveLeft() throws Exception {
		Phone phone = new Phone().toMenu();
		phone.newGame(0);
		// The first board has a move in the last row, the second a move in the last column.
		String[][] boards = {
			{"........", "........", "........", "........", "........", "........", "........", "11.1...."},
			{".....11.", ".......1", "........", "........", "........", "........", "........", "........"}};
		for (String[] rows : boards) {
			phone.board(rows);
			Phone.set(phone.canvas, "possibleMoves", 0);
			phone.until("the message", () -> phone.state() == 19);
			phone.key(Phone.FIRE);
			phone.until("the board in play", () -> phone.state() == 5);
			// Swapping columns 1 and 2 in row 5 is kept while no moves are counted. The same swap
			// again makes no line, and because the recount found the move at the edge, it slides
			// back (state 10).
			phone.swap(1, 5, Phone.RIGHT);
			phone.until("the swap to be kept and the moves counted again", () -> phone.state() == 5 && phone.i("cursorCol") == 2);
			phone.swap(1, 5, Phone.RIGHT);
			phone.until("the same swap to slide back, as a move is left", () -> phone.state() == 10);
			phone.until("the board in play", () -> phone.state() == 5);
		}
	}

	@Test
	public void pauseMenuContinuesAndTheRightSoftKeyCoversTheBoard() throws Exception {
		Phone phone = new Phone().toMenu();
		phone.newGame(0);
		phone.key(Phone.LEFT_SOFT);
		phone.untilPaused();
		assertEquals(Arrays.asList("continue", "settings", "help", "save and quit", "exit"), Arrays.asList((String[]) Phone.get(phone.canvas, "items")));
		phone.pick("continue");
		phone.until("the game", () -> phone.state() == 5);
		phone.key(Phone.RIGHT_SOFT);
		phone.until("the board covered", () -> phone.state() == 6);
		phone.key(Phone.FIRE);
		phone.until("the game", () -> phone.state() == 5);
		assertFalse((Boolean) Phone.get(phone.canvas, "paused"));
	}

	@Test
	public void hostPauseOpensThePauseMenu() throws Exception {
		Phone phone = new Phone().toMenu();
		phone.newGame(0);
		MIDletBridge.getMIDletAccess().pauseApp();
		phone.untilPaused();
		assertEquals("continue", ((String[]) Phone.get(phone.canvas, "items"))[0]);
	}

	@Test
	public void savedGameContinuesNowAndAfterARestart() throws Exception {
		Phone phone = new Phone().toMenu();
		phone.newGame(1);
		int[][] board = (int[][]) Phone.get(phone.canvas, "board");
		// A score of 42 marks this game, so its continuation can be told apart from a new game.
		Phone.set(phone.canvas, "score", 42);
		phone.key(Phone.LEFT_SOFT);
		phone.untilPaused();
		phone.pick("save and quit");
		phone.until("the main menu", () -> phone.state() == 3);
		assertEquals("continue", ((String[]) Phone.get(phone.canvas, "items"))[0]);
		// The board is copied after save and quit, so play in the continued game can't change the
		// copy compared after the restart.
		int[][] saved = new int[8][];
		for (int i = 0; i < 8; i++) saved[i] = board[i].clone();
		phone.pick("continue");
		phone.until("the game", () -> phone.state() == 5);
		assertEquals(42, phone.i("score"));

		// toMenu restarts the MIDlet while the continued game is in play, and the first menu item
		// shows that game was saved on the destroy.
		phone.toMenu();
		assertEquals("a destroy in play saves the game", "continue", ((String[]) Phone.get(phone.canvas, "items"))[0]);
		phone.pick("continue");
		phone.until("the game", () -> phone.state() == 5);
		assertEquals(42, phone.i("score"));
		assertEquals(1, phone.i("mode"));
		assertArrayEquals(saved, (int[][]) Phone.get(phone.canvas, "board"));
	}

	@Test
	public void aNewGameAfterSaveAndQuitIsSavedByADestroy() throws Exception {
		Phone phone = new Phone().toMenu();
		phone.newGame(0);
		phone.key(Phone.LEFT_SOFT);
		phone.untilPaused();
		phone.pick("save and quit");
		phone.until("the main menu", () -> phone.state() == 3);
		phone.newGame(1);
		phone.toMenu();
		phone.pick("continue");
		phone.until("the game", () -> phone.state() == 5);
		// The game continued after the restart is the mode 1 game started after the save, not the
		// saved mode 0 game.
		assertEquals("the new game, not the one saved before it", 1, phone.i("mode"));
	}
}
