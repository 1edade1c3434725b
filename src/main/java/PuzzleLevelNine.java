/**
 * FreeCell: eight columns dealt face up build down in alternating colours, four free cells hold one
 * card each and the foundations build up in suit. A run moves whole when the free cells and empty
 * columns could carry it card by card.
 */
public final class PuzzleLevelNine extends BaseGame {
	private static final int[] stepValues = {4, 7, 10, 13};
	private static final int[] bonuses = {5, 10, 15, 20};

	public PuzzleLevelNine() {
		super(1, Platform.getText(197), 65538, 500, 100, 4, stepValues, bonuses, 17, 2, 8);
	}

	/** Cell 0 is the deck (not shown), 1-4 the free cells, 5-8 the foundations, 9-16 the columns. */
	public final void buildBoard(int boardX, int boardY) {
		for (int i = 1; i < 9; i++) {
			addCell(i, i - 1, 0, 4, 1, 0, 0);
		}
		for (int i = 9; i < 17; i++) {
			addCell(i, i - 9, 1, 2, 20, i < 13 ? 7 : 6, 0);
		}
		setupBoard(new int[] {0, 13}, boardX, boardY, true, true);
	}

	protected final void resetLevel() {
		setSelection(9);
		addShuffledDecks(cells[0], 1);
		rowStart = 9;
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
			playFocusFirst(5);
		}
	}

	/** Dig needs a column of two cards or more: the cursor goes to one. */
	protected final void onHelperStart() {
		updateHighlights();
		focusUnlocked(16, 9);
	}

	protected final void onLanded(int index, boolean counts) {
		if (index >= 5 && index < 9) {
			advanceCell(index, true, true, counts);
		}
	}

	/**
	 * With nothing held the mark goes to the top card and the free cells and columns holding cards
	 * can be chosen (with Dig only columns of two cards or more); held cards may go where the rules
	 * let them, with Joker on any column.
	 */
	protected final void updateHighlights() {
		updateMark();
		// free counts the moving card plus each empty free cell, and each empty column doubles
		// empty. The run limit is free * empty: 2 free cells and 1 empty column give 3 * 2 = 6
		// cards, halved to 3 onto an empty column.
		int n = pendingCell.count, card = pendingCell.values[0], free = 1, empty = 1;
		if (n == 0) {
			// With Dig the mark starts on the bottom card.
			mark = leftHelperOn ? 0 : selectionEnd;
		}
		for (int i = 1; i < 17; i++) {
			// The cell the cards came from is not counted as empty, and foundations are skipped.
			if (cells[i].count == 0 && i != hoverIndex && (i < 5 || i > 8)) {
				if (i < 5) {
					free++;
				} else {
					empty *= 2;
				}
			}
		}
		for (int i = 0; i < 17; i++) {
			Cell c = cells[i];
			boolean ok;
			if (n == 0) {
				ok = c.count > 0 && (i < 5 || i > 8) && (!leftHelperOn || i > 8 && c.count > 1);
			} else if (i == hoverIndex) {
				ok = true;
			} else if (i < 5) {
				// A free cell takes one card, only when empty.
				ok = i > 0 && n == 1 && c.count == 0;
			} else if (i < 9) {
				// A foundation takes one card at a time, and an Ace only onto an empty one.
				ok = n == 1 && ((card & 15) == 1 ? c.count == 0 : canDrop(card, c.value()));
			} else {
				// an empty column cannot be counted when it is the target
				ok = rightHelperOn || (c.count == 0 ? n * 2 <= free * empty : n <= free * empty && canStack(c.value(), card));
			}
			c.locked = !ok;
		}
	}

	protected final int checkWin(boolean repeat) {
		return cellsHold(52, 5, 4) ? 5 : 0;
	}

	public final boolean isLevelComplete(int mode) {
		return foundationsComplete(mode, 5);
	}
}
