/*
 * Checks FreeCell, Eight Off, Baker's Dozen and Beleaguered Castle, first through quick play on
 * the canvas and then one rule at a time on boards laid by hand. Each rule test calls deal before
 * it lays any cards, because deal empties every cell. pick and select then press 5 on a cell and
 * let the board settle. Afterwards the cells' locked flags show where the held cards may not go.
 * The board and the game flags are static, so each test sets whatever it later reads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Quick play of FreeCell, Eight Off, Baker's Dozen and Beleaguered Castle, and their own rules. */
public class GamesBTest extends Phone {
	/**
	 * True on a cell that the tests expect to refuse the cards being held after a pick.
	 */
	private static boolean locked(int cell) {
		return BaseGame.cells[cell].locked;
	}

	@Test
	public void eachGameDealsInQuickPlayAndLiftsItsTopCard() {
		int[] positions = { 10, 11, 3, 12 }, columns = { 9, 13, 5, 5 };
		for (int g = 0; g < 4; g++) {
			play(positions[g]);
			assertEquals(2, GameConfig.state);
			int cards = 0;
			for (int i = 0; i < BaseGame.cells.length; i++) {
				Cell cell = BaseGame.cells[i];
				cards += cell.count;
				// For position 3 (g is 2), a king above a column's bottom card must lie on another
				// king, so each column's kings form one unbroken run from its bottom.
				for (int k = 1; g == 2 && k < cell.count; k++) {
					assertTrue((cell.values[k] & 15) != 13 || (cell.values[k - 1] & 15) == 13);
				}
				assertTrue(g != 3 || i < 1 || i > 4 || (cell.value() & 15) == 1);
			}
			assertEquals(52, cards);
			Cell column = BaseGame.cells[columns[g]];
			int top = column.value();
			// The first 5 lifts the top card into pendingCell and the second lays it back, leaving
			// the column as it was.
			Phone.press('5');
			assertEquals(top, BaseGame.pendingCell.value());
			Phone.press('5');
			assertEquals(top, column.value());
		}
	}

	@Test
	public void freeCellMovesARunAsFarAsTheFreeCellsReachAndIsWonByKeyThree() {
		BaseGame game = deal(new PuzzleLevelNine());
		for (int i = 1; i < 17; i++) {
			set(i, i < 4 ? new int[] { c(3, i + 1) } : i > 11 ? new int[] { c(0, i - 9) } : new int[0]);
		}
		set(9, new int[] { c(1, 9), c(0, 8), c(1, 7) });
		set(10, new int[] { c(0, 10) });
		set(11, new int[] { c(2, 9) });
		// Lifting all three cards of column 9 leaves cells 10 and 4 locked. The two cards from
		// index 1 are accepted by cell 11, which then holds three.
		pick(game, 9, 0);
		assertTrue(locked(10));
		assertTrue(locked(4));
		select(game, 9);
		pick(game, 9, 1);
		assertFalse(locked(11));
		select(game, 11);
		assertEquals(3, BaseGame.cells[11].count);
		for (int s = 0; s < 4; s++) {
			int[] pile = new int[s == 0 ? 13 : 12];
			for (int r = 0; r < pile.length; r++) {
				pile[r] = c(s, r + 1);
			}
			set(5 + s, pile);
		}
		// Cells 5 to 8 keep their piles of 13 + 12 + 12 + 12 = 49 cards, and cells 1 to 3 take the
		// three missing kings, which makes 52. Every other cell is emptied.
		for (int i = 1; i < 17; i++) {
			set(i, i < 4 ? new int[] { c(i, 13) } : i < 5 || i > 8 ? new int[0] : BaseGame.cells[i].getValues());
		}
		game.resetState(0);
		GameConfig.goalTarget = 45;
		assertTrue(game.isLevelComplete(5));
		assertFalse(game.isLevelComplete(11));
		for (int k = 0; k < 3; k++) {
			game.handleKey('3', 0);
			run(game);
		}
		assertEquals(3, run(game));
		assertTrue(game.isLevelComplete(11));
	}

	@Test
	public void eightOffBuildsInSuitFillsAGapWithAKingAndHasDigAndJoker() {
		BaseGame game = deal(new PuzzleLevelTen());
		set(13, new int[] { c(1, 13), c(0, 5) });
		set(14, new int[] { c(0, 6) });
		set(15, new int[] { c(1, 6) });
		select(game, 13);
		assertTrue(locked(15));
		assertTrue(locked(16));
		select(game, 14);
		select(game, 13);
		assertFalse(locked(16));
		select(game, 16);
		assertEquals(c(1, 13), BaseGame.cells[16].value());
		GameConfig.helperActive = true;
		game.useHelper(0);
		assertEquals(14, game.focus);
		select(game, 14);
		assertEquals(c(0, 6), BaseGame.cells[14].value());
		game.useHelper(1);
		select(game, 14);
		select(game, 15);
		assertEquals(c(0, 6), BaseGame.cells[15].value());
		assertFalse(BaseGame.rightHelperOn);
	}

	@Test
	public void bakersDozenBuildsDownWhateverTheSuitAndLeavesAGapEmpty() {
		BaseGame game = deal(new PuzzleLevelThree());
		set(5, new int[] { c(0, 13), c(1, 4) });
		set(6, new int[] { c(2, 5) });
		set(7, new int[] { c(3, 9) });
		// The heart 4 may go onto the diamond 5 whatever its suit, but not onto the club 9 or into
		// the empty cell 8. After that move none is left, so select returns 4, lost.
		select(game, 5);
		assertTrue(locked(7));
		assertTrue(locked(8));
		assertEquals(4, select(game, 6));
		assertEquals(c(1, 4), BaseGame.cells[6].value());
	}

	@Test
	public void castleDigPlaysACoveredCardAndWildMovesOneCardAnywhere() {
		BaseGame game = deal(new PuzzleLevelEleven());
		for (int i = 6; i < 13; i++) {
			set(i, new int[] { i < 9 ? c(i - 5, 13) : i > 10 ? c(i - 11, 11) : i > 9 ? c(0, 13) : c(2, 12) });
		}
		set(1, new int[] { c(0, 1) });
		set(2, new int[] { c(1, 1) });
		set(5, new int[] { c(0, 2), c(3, 9), c(1, 7) });
		GameConfig.helperActive = true;
		game.useHelper(0);
		pick(game, 5, 0);
		assertEquals(c(0, 2), BaseGame.cells[1].value());
		assertFalse(BaseGame.leftHelperOn);
		// With helper 1, the club 9 (now the bottom card) moves alone onto the diamond queen, and
		// the heart 7 stays on cell 5.
		game.useHelper(1);
		pick(game, 5, 0);
		assertEquals(4, select(game, 9));
		assertEquals(c(3, 9), BaseGame.cells[9].value());
		assertEquals(1, BaseGame.cells[5].count);
	}
}
