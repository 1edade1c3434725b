/**
 * Eight Off: eight columns of six build down in suit, eight reserve cells (four dealt a card) hold
 * one card each, an empty column takes only a King, and the foundations build up in suit. A run
 * moves whole when the free reserve cells could carry it card by card.
 */
public final class PuzzleLevelTen extends BaseGame {
	private static final int[] stepValues = {4, 7, 10, 13};
	private static final int[] bonuses = {5, 10, 15, 20};

	public PuzzleLevelTen() {
		super(11, Platform.getText(265), 65548, 500, 100, 4, stepValues, bonuses, 21, 3, 8);
	}

	/** Cell 0 is the deck (not shown), 1-8 the reserve, 9-12 the foundations, 13-20 the columns. */
	public final void buildBoard(int boardX, int boardY) {
		for (int i = 1; i < 9; i++) {
			addCell(i, i - 1, 0, 4, 1, i < 5 ? 1 : 0, 0);
		}
		for (int i = 9; i < 13; i++) {
			addCell(i, i - 7, 1, 4, 1, 0, 0);
		}
		for (int i = 13; i < 21; i++) {
			addCell(i, i - 13, 2, 2, 20, 6, 0);
		}
		setupBoard(new int[] {0, 0, 12}, boardX, boardY, true, true);
	}

	protected final void resetLevel() {
		setSelection(13);
		addShuffledDecks(cells[0], 1);
		rowStart = 13;
		rowCount = 8;
		offeredHelpers = 3;
	}

	protected final void onDirectionKey(int key, int dir) {
		if (moveCursor(key, dir, leftHelperOn ? 0 : 1)) {
			updateHighlights();
		}
	}

	protected final void onSelectKey() {
		liftOrDrop();
	}

	protected final void onKeyPressed(int key) {
		if (key == '3') {
			playFocusFirst(9);
		}
	}

	/** Dig needs a column of two cards or more: the cursor goes to one. */
	protected final void onHelperStart() {
		updateHighlights();
		focusUnlocked(20, 13);
	}

	protected final void onLanded(int index, boolean counts) {
		if (index >= 9 && index < 13) {
			advanceCell(index, true, true, counts);
		}
	}

	/** Runs in the columns are built in suit. */
	protected final boolean canStack(int a, int b) {
		return canDrop(a, b);
	}

	/**
	 * With nothing held the mark goes to the top card and the reserve and columns holding cards
	 * can be chosen (with Dig only columns of two cards or more); held cards may go where the rules
	 * let them, with Joker on any column.
	 */
	protected final void updateHighlights() {
		updateMark();
		// free counts the moving card plus each empty reserve cell; empty columns add nothing.
		// With 3 empty cells, runs of up to 4 cards move.
		int n = pendingCell.count, card = pendingCell.values[0], free = 1;
		if (n == 0) {
			// With Dig the mark starts on the bottom card.
			mark = leftHelperOn ? 0 : selectionEnd;
		}
		for (int i = 1; i < 9; i++) {
			// The reserve cell the card came from is not counted.
			free += cells[i].count == 0 && i != hoverIndex ? 1 : 0;
		}
		for (int i = 0; i < 21; i++) {
			Cell c = cells[i];
			boolean ok;
			if (n == 0) {
				ok = c.count > 0 && (i < 9 || i > 12) && (!leftHelperOn || i > 12 && c.count > 1);
			} else if (i == hoverIndex) {
				ok = true;
			} else if (i < 9) {
				// A reserve cell takes one card, only when empty.
				ok = i > 0 && n == 1 && c.count == 0;
			} else if (i < 13) {
				// A foundation takes one card at a time, and an Ace only onto an empty one.
				ok = n == 1 && ((card & 15) == 1 ? c.count == 0 : canDrop(card, c.value()));
			} else {
				// An empty column takes only cards whose first card is a King. Otherwise that card
				// must be one rank below the top card, in suit.
				ok = rightHelperOn || n <= free && (c.count == 0 ? (card & 15) == 13 : canDrop(c.value(), card));
			}
			c.locked = !ok;
		}
	}

	protected final int checkWin(boolean repeat) {
		return cellsHold(52, 9, 4) ? 5 : 0;
	}

	public final boolean isLevelComplete(int mode) {
		return foundationsComplete(mode, 9);
	}
}
