/**
 * Aces Up: a top card is discarded when another pile's top card is of its suit and higher (Aces
 * high), until only the four Aces are left. Cell 0 is the stock, which deals one card onto each
 * of the piles 1 to 4, and 5 the discards.
 */
public final class PuzzleLevelSeven extends BaseGame {
	private static final int[] stepValues = {12, 24, 36, 44};
	private static final int[] stepBonuses = {10, 20, 30, 40};

	public PuzzleLevelSeven() {
		super(2, Platform.getText(204), 65539, 300, 100, 1, stepValues, stepBonuses, 6, 1, 6);
	}

	public final void buildBoard(int boardX, int boardY) {
		addCell(0, 0, 0, 5, 48, 0, 0);
		for (int i = 1; i < 5; i++) {
			addCell(i, i, 0, 2, 13, 1, 0);
		}
		addCell(5, 5, 0, 4, 48, 0, 0);
		setupBoard(new int[] {12}, boardX, boardY, true, true);
	}

	protected final void resetLevel() {
		setSelection(0);
		addShuffledDecks(cells[0], 1);
		offeredHelpers = 2;
	}

	private static int high(int card) {
		// Aces count as 14, above the King.
		return (card & 15) == 1 ? 14 : card & 15;
	}

	/** Another pile's top card is of the suit of pile i's top card and higher. */
	private static boolean beaten(int i) {
		int v = cells[i].value();
		// A negative value() ends the check for pile i and is skipped as a rival, so such a pile
		// is neither beaten nor beats another.
		for (int j = 1; j < 5 && v >= 0; j++) {
			int w = cells[j].value();
			// Bits 4 and 5 (mask 48) hold the suit.
			if (w >= 0 && (w & 48) == (v & 48) && high(w) > high(v)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 5 on the stock deals, on a beaten card discards it; else a card over others is lifted when a
	 * pile is empty, and 5 there drops it.
	 */
	protected final void onSelectKey() {
		Cell c = cells[focus];
		if (pendingCell.count > 0) {
			commitPending();
		} else if (c.locked) {
			return;
		} else if (focus == 0) {
			// Deals one stock card onto each of piles 1 to 4.
			beginMove();
			for (int i = 1; i < 5; i++) {
				moveCell(0, i, 1, true);
			}
			endMove();
		} else if (rightHelperOn || beaten(focus)) {
			playFocused(5);
		} else if (c.count > 1 && cells[1].count * cells[2].count * cells[3].count * cells[4].count == 0) {
			liftOrPutBack();
		}
	}

	/** Key 3 puts the cursor on a card that can be discarded. */
	protected final void onKeyPressed(int key) {
		for (int i = 1; i < 5 && key == '3'; i++) {
			if (beaten(i)) {
				setSelection(i);
				updateMark();
				return;
			}
		}
	}

	protected final void onHelperEnd() {
		updateHighlights();
	}

	protected final void onLanded(int index, boolean counts) {
		if (index == 5) {
			advanceCell(5, true, true, counts);
		}
	}

	/** A held card goes back or onto an empty pile; Wild opens every top card but an Ace. */
	protected final void updateHighlights() {
		updateMark();
		for (int i = 0; i < 6; i++) {
			Cell c = cells[i];
			// Under Wild every top card but an Ace is open, and the stock is closed.
			boolean open = i < 5 && c.count > 0 && !(rightHelperOn && (i == 0 || high(c.value()) == 14));
			if (pendingCell.count > 0) {
				open = i == hoverIndex || i > 0 && i < 5 && c.count == 0;
			}
			c.locked = !open;
		}
	}

	protected final int checkWin(boolean repeat) {
		// 48 is all cards but the four Aces.
		return cells[5].count == 48 ? 5 : 0;
	}

	/** Progress is the cards discarded; mode 11 asks for all 48. */
	public final boolean isLevelComplete(int mode) {
		progress = cells[5].count;
		return progress >= (mode == 11 ? 48 : GameConfig.goalTarget);
	}
}
