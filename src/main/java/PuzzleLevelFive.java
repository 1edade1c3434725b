/**
 * Pyramid: pairs of free cards whose ranks add up to 13 are removed, a King alone, until the
 * pyramid is clear. Cell 0 is the stock, 1 the waste, 2 to 29 the pyramid's seven rows (row r
 * holds r + 1 cards, each half over two cards of the row below) and 30 the removed cards.
 */
public final class PuzzleLevelFive extends BaseGame {
	private static final int[] stepValues = {8, 16, 28, 40};
	private static final int[] stepBonuses = {10, 15, 25, 40};

	public PuzzleLevelFive() {
		super(7, Platform.getText(237), 65544, 500, 100, 1, stepValues, stepBonuses, 31, 8, 15);
	}

	public final void buildBoard(int boardX, int boardY) {
		addCell(0, 1, 7, 5, 24, 0, 0);
		addCell(1, 3, 7, 4, 24, 0, 0);
		// Row r starts at cell 2 + r(r+1)/2 and spans columns 7 - r to 7 + r in steps of 2. Row 0
		// sits in column 7, row 6 in 1, 3, ..., 13.
		for (int r = 0, i = 2; r < 7; r++) {
			for (int k = 0; k <= r; k++) {
				addCell(i++, 7 - r + 2 * k, r, 4, 1, 1, 0);
			}
		}
		addCell(30, 13, 7, 4, 52, 0, 0);
		setupBoard(new int[8], boardX, boardY, true, false);
		// the rows overlap: each shows the top of its cards above the next
		for (int i = 0; i < 31; i++) {
			// Each row is 26 pixels. Row 7, with the stock, waste and removed pile, lies 12 lower.
			cells[i].y = boardY + GfxUtil.lineHeight() + cells[i].row * 26 + (cells[i].row == 7 ? 12 : 0);
		}
	}

	protected final void resetLevel() {
		setSelection(26);
		addShuffledDecks(cells[0], 1);
		offeredHelpers = 3;
	}

	/** Cell j is empty; a card held from it still counts as lying there. */
	private boolean gone(int j) {
		return cells[j].count == 0 && (pendingCell.count == 0 || j != hoverIndex);
	}

	/** No card of the row below lies on pyramid cell i. */
	private boolean free(int i) {
		int r = cells[i].row;
		// The cards over pyramid cell i of row r are i + r + 1 and i + r + 2: cell 2 is covered by
		// 3 and 4, cell 3 by 5 and 6. Row 6 is never covered.
		return r == 6 || gone(i + r + 1) && gone(i + r + 2);
	}

	private static int rank(int i) {
		return cells[i].value() & 15;
	}

	/**
	 * 5 on the stock turns a card onto the waste; on a free King it removes the King; on another
	 * free card it lifts it, and 5 on a free card that makes 13 with it removes both.
	 */
	protected final void onSelectKey() {
		Cell c = cells[focus];
		if (c.locked) {
			return;
		}
		if (pendingCell.count > 0) {
			// Only the held card's own cell, or a free card making 13 with it, gets past the lock
			// check above. Any other target removes both cards.
			boolean back = focus == hoverIndex;
			liftOrPutBack();
			if (!back) {
				beginMove();
				moveCell(hoverIndex, 30, 1, true);
				moveCell(focus, 30, 1, true);
				endMove();
			}
		} else if (focus == 0) {
			moveCell(0, 1, 1, true);
		} else if (rightHelperOn || rank(focus) == 13) {
			playFocused(30);
		} else {
			liftOrPutBack();
		}
	}

	/** Key 3 puts the cursor on a free King or on a card of a free pair. */
	protected final void onKeyPressed(int key) {
		if (key != '3' || pendingCell.count > 0) {
			return;
		}
		for (int i = 1; i < 30; i++) {
			for (int j = i; j < 30; j++) {
				// j starts at i, so i == j tests a lone King. Lock states come from
				// updateHighlights, so only open cards count.
				if (!cells[i].locked && !cells[j].locked && rank(i) + (i == j ? 0 : rank(j)) == 13) {
					setSelection(i);
					updateMark();
					return;
				}
			}
		}
	}

	/** Redeal turns the waste over into the stock at once; Joker waits for a free card. */
	protected final void onHelperStart() {
		if (leftHelperOn) {
			redeal(0, 1);
		}
		updateHighlights();
	}

	protected final void onHelperEnd() {
		updateHighlights();
	}

	protected final void onLanded(int index, boolean counts) {
		if (index == 30) {
			advanceCell(30, true, true, counts);
		}
	}

	/** Opens the free cards, the waste and the stock; with a card held, its partners. */
	protected final void updateHighlights() {
		updateMark();
		int held = pendingCell.count > 0 ? pendingCell.values[0] & 15 : -1;
		for (int i = 0; i < 31; i++) {
			Cell c = cells[i];
			// The waste opens whenever it holds cards, a pyramid cell only when free, and the
			// removed pile never.
			boolean open = c.count > 0 && (i == 1 || i > 1 && i < 30 && free(i));
			if (held >= 0) {
				open = i == hoverIndex || open && rank(i) + held == 13;
			} else if (i == 0) {
				// Under Joker the stock stays closed, since any free card may be removed instead.
				open = c.count > 0 && !rightHelperOn;
			}
			c.locked = !open;
		}
		hideEmpty(2, 28);
	}

	protected final int checkWin(boolean repeat) {
		return cellsHold(0, 2, 28) ? 5 : 0;
	}

	/** Mode 11: the pyramid is clear; mode 5: cards removed. */
	public final boolean isLevelComplete(int mode) {
		progress = cells[30].count;
		return mode == 11 ? cellsHold(0, 2, 28) : progress >= GameConfig.goalTarget;
	}
}
