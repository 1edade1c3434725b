/*
 * Checks Sudoku as a player meets it: easy, timed and tutorial games from the main menu, notes,
 * hints, pausing, and a saved game reloaded from storage. It also checks the Board rules directly.
 * Puzzles must have exactly one solution, counted by a plain backtracking solver kept in this
 * class. A digit found by solveStep must be forced in its cell, column, row or box. Each test
 * starts at the main menu with no saved game and input style 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The Sudoku features as a player reaches them from the main menu, and the rules of the board. */
public class SudokuTest {
	private MainCanvas canvas;

	@Before
	public void start() {
		canvas = Phone.start();
		Config.inputStyle = 0;
		Resources.hasSavedGame = false;
		Resources.hasSavedTimedGame = false;
		canvas.openMain();
	}

	/** Main menu: Sudoku, then start menu item (0 tutorial, 1..4 difficulties, 5 input style). */
	private static void newGame(int item) {
		Phone.choose(2);
		Phone.choose(item);
		Phone.run(300);
	}

	private static void hint(int moves) {
		// Command 27 opens the hint menu. The item index chooses the kind of hint.
		Phone.command(27);
		Phone.choose(moves);
		Phone.run(300);
	}

	private static void solve() {
		// When no digit can be written, solveStep returns false, and selectNext moves on so that
		// the next step can find one.
		while (!Config.board.isSolved()) {
			if (!Config.board.solveStep(true)) {
				Config.board.selectNext(true, true);
			}
		}
	}

	private static void hold(int key) {
		// An 800 ms press counts as a hold, not a tap.
		Phone.canvas.keyPressed(key);
		Phone.run(800);
		Phone.canvas.keyReleased(key);
		Phone.run(40);
	}

	@Test
	public void easyGameWithDigitsNotesHintsSummaryAndRecord() {
		newGame(1);
		assertEquals(50, Resources.sudokuState);
		Board b = Config.board;
		int x = Board.cursorX;
		int y = Board.cursorY;
		assertEquals(0, b.values[x][y]);
		int wrong = 0;
		for (int r = 0; r < 9; r++) {
			// The largest given digit in column x already appears in that column, so writing it at
			// (x, y) is always an error.
			wrong = Math.max(wrong, b.givens[x][r]);
		}
		Phone.press(canvas.getKeyCode(Canvas.FIRE));
		Phone.press(canvas.getKeyCode(Canvas.RIGHT));
		assertEquals((x + 1) % 9, Board.cursorX);
		Phone.press(canvas.getKeyCode(Canvas.LEFT));
		assertEquals(0, b.values[x][y]);
		hold('3');
		assertEquals(1 << 3, b.notes[x][y]);
		Phone.press('5');
		Phone.press('0' + wrong);
		assertEquals(wrong, b.values[x][y]);
		assertEquals(0, b.notes[x][y]);

		hint(2);
		assertTrue(Board.hasError);
		assertEquals(1, b.cellFlags[x][y]);
		// Each hint costs one, taking hintsLeft to 7, 6 and then 5.
		assertEquals(7, Config.hintsLeft);
		hint(1);
		assertTrue(b.values[x][y] != wrong && b.values[x][y] > 0);
		assertEquals(6, Config.hintsLeft);
		hint(1);
		assertEquals(5, b.cellFlags[b.selectedX][b.selectedY]);
		assertEquals(5, Config.hintsLeft);

		int games = Config.gameTotals[0];
		int score = Config.gameTotals[2];
		int played = Stats.gamesPlayed[0];
		solve();
		Phone.run(6000);
		Phone.paint();
		Phone.run(3000);
		assertEquals(0, Config.hintsLeft);
		assertEquals(games + 1, Config.gameTotals[0]);
		// Solving with 5 hints left adds 50 + 5 * 10 = 100 to the total score and uses up the
		// hints.
		assertEquals(score + 50 + 5 * 10, Config.gameTotals[2]);
		assertEquals(played + 1, Stats.gamesPlayed[0]);
		Phone.press('5');
		Phone.run(100);
		assertTrue(Config.board != b && !Config.board.isSolved());
	}

	@Test
	public void noHintsLeftShowsAMessageAndCostsNothing() {
		newGame(1);
		Config.hintsLeft = 0;
		int[][] before = copy(Config.board.values);
		hint(0);
		assertNotNull(Config.activeDialog);
		assertEquals(0, Config.hintsLeft);
		assertEquals(before[Board.cursorX][Board.cursorY], Config.board.values[Board.cursorX][Board.cursorY]);
	}

	@Test
	public void timedGameRunsTheClockAndScoresTheTimeLeft() {
		Phone.choose(3);
		Phone.choose(1);
		Phone.run(2000);
		assertTrue(Config.timedMode);
		assertEquals(1, Config.board.difficulty);
		assertEquals(3, Config.hintsLeft);
		assertTrue(Config.playTime >= 1900);
		Phone.paint();
		int score = Config.gameTotals[2];
		solve();
		int left = 901000 - Config.playTime;
		Phone.run(12000);
		// The time bonus is the milliseconds left, rounded up to whole 10000s. For example, if
		// playTime is 2000, then left = 899000 and (899000 + 9999) / 10000 = 90, for 290 points in
		// all.
		assertEquals(score + 200 + (left + 9999) / 10000, Config.gameTotals[2]);
	}

	@Test
	public void timeUpEndsATimedGameWithNoPoints() {
		Phone.choose(3);
		Phone.choose(0);
		int games = Config.gameTotals[0];
		int score = Config.gameTotals[2];
		// Once playTime passes 900000, the time-up dialog ends the game. It counts as played but
		// scores nothing, and the timed save is dropped.
		Config.playTime = 900000;
		Phone.run(1200);
		assertNotNull(Config.activeDialog);
		assertEquals(games + 1, Config.gameTotals[0]);
		assertEquals(score, Config.gameTotals[2]);
		Phone.command(1);
		Phone.run(100);
		assertEquals(0, Config.playTime / 1000);
		assertFalse(Resources.hasSavedTimedGame);
	}

	@Test
	public void tutorialShowsItsMessageAndMovesOnWhenSolved() {
		newGame(0);
		assertTrue(Config.campaignMode);
		assertEquals(0, Config.board.level);
		Phone.run(600);
		assertNotNull(Config.activeDialog);
		Phone.command(1);
		assertNull(Config.activeDialog);
		solve();
		Phone.run(700);
		assertEquals(1, Config.board.level);
		assertNotNull(Config.activeDialog);
	}

	@Test
	public void pausedGameResumesAndComesBackAfterARestart() {
		newGame(1);
		Phone.press('5');
		Phone.press('7');
		Phone.command(9);
		assertEquals(9, Resources.sudokuState);
		Phone.paint();
		Phone.command(13);
		assertEquals(50, Resources.sudokuState);
		Phone.run(300);
		Phone.command(9);
		Phone.choose(1);
		assertEquals(MainCanvas.MAIN, canvas.screen);
		int[][] saved = copy(Config.board.values);
		int hints = Config.hintsLeft;

		Config.board = null;
		Resources.hasSavedGame = false;
		Resources.load();
		canvas.openMain();
		// Resources.load restores hasSavedGame, so item 4, the continue entry, reopens the saved
		// board and its hints.
		Phone.choose(4);
		assertEquals(50, Resources.sudokuState);
		for (int c = 0; c < 9; c++) {
			for (int r = 0; r < 9; r++) {
				assertEquals(saved[c][r], Config.board.values[c][r]);
			}
		}
		assertEquals(hints, Config.hintsLeft);
	}

	@Test
	public void holdStyleWritesOnPressNotesOnHoldAndMovesWithTheJoystick() {
		newGame(5);
		assertEquals(1, Config.inputStyle);
		for (int i = 0; i < 4; i++) {
			Phone.press('2');
		}
		Phone.press('5');
		Phone.run(300);
		Board b = Config.board;
		int x = Board.cursorX;
		int y = Board.cursorY;
		Phone.press('7');
		assertEquals(7, b.values[x][y]);
		hold('4');
		assertEquals(0, b.values[x][y]);
		assertEquals(1 << 4, b.notes[x][y]);
		Phone.press(canvas.getKeyCode(Canvas.RIGHT));
		assertEquals((x + 1) % 9, Board.cursorX);
		assertEquals(1 << 4, b.notes[x][y]);
	}

	@Test
	public void newPuzzlesAndTutorialBoardsHaveOneSolution() {
		int[] givens = { 38, 32, 28, 25 };
		for (int d = 0; d < 4; d++) {
			Board b = new Board(false, d);
			b.newPuzzle();
			int n = 81 - empty(b);
			// Each difficulty gives between its minimum number of givens and six more; for
			// example, difficulty 0 gives 38 to 44.
			assertTrue(n >= givens[d] && n <= givens[d] + 6);
			assertEquals(1, solutions(copy(b.givens), 2));
		}
		int[] blanks = { 2, 3, 5, 8, 10, 30 };
		for (int level = 0; level < 6; level++) {
			Board b = new Board(true, level);
			assertEquals(blanks[level], empty(b));
			assertEquals(1, solutions(copy(b.givens), 2));
		}
	}

	@Test
	public void solveStepWritesAForcedDigitAndErrorsClearWhenMended() {
		Board b = new Board(false, 2);
		b.newPuzzle();
		assertTrue(b.solveStep(false));
		int x = b.selectedX;
		int y = b.selectedY;
		assertEquals(0, b.values[x][y]);
		b.fillSelected(false);
		int d = b.values[x][y];
		b.values[x][y] = 0;
		int inCell = 0;
		int inCol = 0;
		int inRow = 0;
		int inBox = 0;
		for (int k = 0; k < 9; k++) {
			// The digit is forced if it is the only candidate for its cell, or the only empty
			// place for d in its column, row or box.
			inCell += fits(b.values, x, y, k + 1) ? 1 : 0;
			inCol += b.values[x][k] == 0 && fits(b.values, x, k, d) ? 1 : 0;
			inRow += b.values[k][y] == 0 && fits(b.values, k, y, d) ? 1 : 0;
			// k walks the 3 × 3 box of (x, y). For example, x = 4 and y = 7 give columns 3 to 5
			// and rows 6 to 8.
			int c = x / 3 * 3 + k / 3;
			int r = y / 3 * 3 + k % 3;
			inBox += b.values[c][r] == 0 && fits(b.values, c, r, d) ? 1 : 0;
		}
		assertTrue(inCell == 1 || inCol == 1 || inRow == 1 || inBox == 1);
		b.values[x][y] = d;
		assertEquals(1, solutions(copy(b.values), 2));

		Board.cursorX = x;
		Board.cursorY = y;
		b.revealCell();
		assertTrue(Board.cursorX != x || Board.cursorY != y);
		// value % 9 + 1 is always a different digit, so the cell becomes wrong until it is cleared
		// by setDigit(0).
		b.setDigit(b.values[Board.cursorX][Board.cursorY] % 9 + 1);
		b.checkErrors(false);
		assertTrue(Board.hasError);
		b.setDigit(0);
		assertFalse(Board.hasError);
	}

	private static int empty(Board b) {
		int n = 0;
		for (int i = 0; i < 81; i++) {
			n += b.values[i / 9][i % 9] == 0 ? 1 : 0;
		}
		return n;
	}

	private static int[][] copy(int[][] v) {
		int[][] out = new int[9][9];
		for (int c = 0; c < 9; c++) {
			System.arraycopy(v[c], 0, out[c], 0, 9);
		}
		return out;
	}

	private static boolean fits(int[][] v, int c, int r, int d) {
		for (int k = 0; k < 9; k++) {
			// A box is visited as its top-left corner plus k / 3 and k % 3. The cell itself holds
			// 0 when this is called, so it never blocks d.
			if (v[c][k] == d || v[k][r] == d || v[c / 3 * 3 + k / 3][r / 3 * 3 + k % 3] == d) {
				return false;
			}
		}
		return true;
	}

	/** Counts the solutions of v up to limit, plain backtracking. */
	private static int solutions(int[][] v, int limit) {
		for (int i = 0; i < 81; i++) {
			int c = i / 9;
			int r = i % 9;
			if (v[c][r] == 0) {
				int n = 0;
				// Only the budget left, limit − n, goes down a level, so counting stops as soon as
				// limit solutions are found.
				for (int d = 1; d <= 9 && n < limit; d++) {
					if (fits(v, c, r, d)) {
						v[c][r] = d;
						n += solutions(v, limit - n);
					}
				}
				// The cell is reset so that v returns to the caller unchanged.
				v[c][r] = 0;
				return n;
			}
		}
		// No empty cell is left, so v is one full solution.
		return 1;
	}
}
