/**
 * Tri Peaks: a free card one rank above or below the goal card (King and Ace follow each other)
 * goes onto the goal stack, until the three peaks are clear. Cell 0 is the stock, 1 the goal
 * stack, 2 to 29 the peaks: rows of 3, 6 and 9 cards face down over a row of 10 face up.
 */
public final class PuzzleLevelThirteen extends BaseGame {
	private static final int[] stepValues = {3, 5, 8, 12};
	private static final int[] stepBonuses = {10, 20, 30, 50};

	public PuzzleLevelThirteen() {
		super(14, Platform.getText(285), 65551, 500, 100, 1, stepValues, stepBonuses, 30, 5, 19);
	}

	public final void buildBoard(int boardX, int boardY) {
		addCell(0, 7, 4, 5, 23, 0, 0);
		addCell(1, 11, 4, 4, 52, 1, 0);
		for (int k = 0; k < 28; k++) {
			// k 0-2 make row 0, 3-8 row 1, 9-17 row 2 and 18-27 the bottom row 3; cell k + 2 holds
			// position k.
			int r = k < 3 ? 0 : k < 9 ? 1 : k < 18 ? 2 : 3;
			// columns are half cards: peaks at 3, 9 and 15, two cards under each, then the odd and the even ones
			int col = r == 0 ? 6 * k + 3 : r == 1 ? (k - 3) / 2 * 6 + 2 + (k - 3) % 2 * 2 : r == 2 ? 2 * k - 17 : 2 * k - 36;
			// Worked columns: k = 3, 4, 5 give 2, 4, 8; k = 9 gives 1 and k = 18 gives 0. The
			// three upper rows pass 1 as the last argument and the row of 10 passes 0.
			addCell(k + 2, col, r, 4, 1, 1, r < 3 ? 1 : 0);
		}
		// margins of 8 fit the row of 10; the rows overlap like the cards they cover
		setupBoard(new int[5], 8, boardY, true, false);
		for (int i = 0; i < 30; i++) {
			// Rows step 24 pixels, so each row overlaps the one above; only the stock and goal
			// stack sit on row 4, and they drop 17 more to clear the bottom row.
			cells[i].y = boardY + GfxUtil.lineHeight() + cells[i].row * 24 + (cells[i].row == 4 ? 17 : 0);
		}
	}

	protected final void resetLevel() {
		setSelection(24);
		addShuffledDecks(cells[0], 1);
		offeredHelpers = 2;
	}

	/** No card of the row below lies on cell i. */
	private static boolean free(int i) {
		for (int j = 2; j < 30; j++) {
			// A card one row down, less than a card width away sideways, lies on this one; empty
			// cells never cover.
			if (cells[j].count > 0 && cells[j].row == cells[i].row + 1 && Math.abs(cells[j].x - cells[i].x) < GfxUtil.cardWidth) {
				return false;
			}
		}
		return true;
	}

	/** The card of cell i is one rank above or below the goal card. */
	private static boolean fits(int i) {
		// Adding 13 keeps the difference non-negative: King 13 on Ace 1 gives (13 - 1 + 13) % 13 =
		// 12, Ace on King gives 1, so the two wrap.
		int d = ((cells[i].value() & 15) - (cells[1].value() & 15) + 13) % 13;
		return d == 1 || d == 12;
	}

	protected final void onSelectKey() {
		if (cells[focus].locked) {
			return;
		}
		if (focus == 0) {
			moveCell(0, 1, 1, true);
		} else if (rightHelperOn || fits(focus)) {
			playFocused(1);
		}
	}

	/** Key 3 puts the cursor on a card that fits. */
	protected final void onKeyPressed(int key) {
		// Only key 3 runs the loop; the first unlocked fitting card in cell order wins, and
		// nothing moves when none fits.
		for (int i = 2; i < 30 && key == '3'; i++) {
			if (!cells[i].locked && fits(i)) {
				setSelection(i);
				updateMark();
				return;
			}
		}
	}

	protected final void onHelperEnd() {
		updateHighlights();
	}

	/** A run of peak cards pays the bonus its length reaches. */
	protected final void onLanded(int index, boolean counts) {
		if (index == 1 && streak > 0) {
			advanceCell(1, true, false, counts);
		}
	}

	/** Turns up the cards nothing lies on; only they and the stock can be chosen. */
	protected final void updateHighlights() {
		updateMark();
		for (int i = 0; i < 30; i++) {
			Cell c = cells[i];
			// The goal stack is never open; the stock closes while the right helper is on, so then
			// only peak cards can be played.
			boolean open = c.count > 0 && (i == 0 ? !rightHelperOn : i > 1 && free(i));
			if (open && i > 1) {
				// Clearing bit 64 turns the card face up once nothing lies on it.
				c.values[0] &= ~64;
			}
			c.locked = !open;
		}
		hideEmpty(2, 28);
	}

	protected final int checkWin(boolean repeat) {
		// Won when the 28 peak cells together hold no card; cards left in the stock do not matter.
		return cellsHold(0, 2, 28) ? 5 : 0;
	}

	/** Progress is the peak cards cleared; mode 11 asks for all 28. */
	public final boolean isLevelComplete(int mode) {
		progress = 28;
		for (int i = 2; i < 30; i++) {
			// Each card still on the peaks lowers progress from 28; with 5 left, progress is 23.
			progress -= cells[i].count;
		}
		return progress >= (mode == 11 ? 28 : GameConfig.goalTarget);
	}
}
