/**
 * Beleaguered Castle: the Aces start the foundations, which build up in suit; eight rows of six,
 * fanned sideways, build down whatever the suit. Only top cards move, one at a time, and an empty
 * row takes any card.
 */
public final class PuzzleLevelEleven extends BaseGame {
	private static final int[] stepValues = {4, 7, 10, 13};
	private static final int[] bonuses = {5, 10, 15, 20};

	public PuzzleLevelEleven() {
		super(12, Platform.getText(271), 65549, 400, 100, 4, stepValues, bonuses, 13, 5, 8);
	}

	/** Cell 0 is the deck (not shown), 1-4 the foundations by suit, 5-8 and 9-12 the rows. */
	public final void buildBoard(int boardX, int boardY) {
		for (int i = 1; i < 5; i++) {
			addCell(i, i + 1, 0, 4, 1, 0, 0);
		}
		for (int i = 5; i < 13; i++) {
			pileParams[i][0] = 4096;
			addCell(i, i < 9 ? 0 : 4, 1 + (i - 5) % 4, 2, 13, 6, 0);
		}
		setupBoard(new int[5], boardX, boardY, true, false);
	}

	protected final void resetLevel() {
		setSelection(5);
		Cell deck = cells[0];
		addShuffledDecks(deck, 1);
		// Walks down from 51 so removeAt(i) shifts only cards already checked. Each Ace goes to
		// foundation 1 plus its suit (value >> 4).
		for (int i = 51; i >= 0; i--) {
			if ((deck.values[i] & 15) == 1) {
				cells[1 + (deck.values[i] >> 4)].add(deck.removeAt(i));
			}
		}
		offeredHelpers = 3;
	}

	/** While a helper runs, 4 and 6 first move the mark along the row. */
	protected final void onDirectionKey(int key, int dir) {
		if (moveCursor(key, dir, leftHelperOn || rightHelperOn ? 2 : 0)) {
			updateHighlights();
		}
	}

	/**
	 * Lifts the top card or drops the held one. Dig plays the marked card to its foundation; Wild
	 * lifts the marked card alone and drops it on any row.
	 */
	protected final void onSelectKey() {
		Cell c = cells[focus];
		if (pendingCell.count > 0) {
			// Wild puts the card back in its old place at sourceIndex first, then moves it from
			// there to the chosen row.
			if (rightHelperOn && focus != hoverIndex && !c.locked) {
				cells[hoverIndex].insertAt(sourceIndex, pendingCell.removeAt(0));
				moveFromIndex(hoverIndex, focus, sourceIndex);
				endHelper(stateBeforeHelper);
			} else {
				commitPending();
			}
		} else if (c.locked) {
			return;
		} else if (leftHelperOn) {
			// The marked card's suit (bits 4 and 5) picks its foundation, 1 to 4.
			int f = 1 + (c.values[mark] >> 4 & 3);
			if (canDrop(c.values[mark], cells[f].value())) {
				moveFromIndex(focus, f, mark);
				endHelper(stateBeforeHelper);
			}
		} else if (rightHelperOn) {
			// Row and position are kept so the Wild move can restore the card where it was.
			hoverIndex = focus;
			sourceIndex = mark;
			pendingCell.add(c.removeAt(mark));
			updateHighlights();
		} else {
			liftOrPutBack();
		}
	}

	protected final void onKeyPressed(int key) {
		if (key == '3') {
			playFocusFirst(1);
		}
	}

	/** The helpers choose a card of a row: the cursor goes to one. */
	protected final void onHelperStart() {
		focusUnlocked(12, 5);
	}

	protected final void onLanded(int index, boolean counts) {
		if (index >= 1 && index < 5) {
			advanceCell(index, true, true, counts);
		}
	}

	/** The top card may be chosen, or with a helper any card of the row. */
	protected final void updateMark() {
		selectionEnd = Math.max(0, cells[focus].count - 1);
		selectionStart = leftHelperOn || rightHelperOn ? 0 : selectionEnd;
		if (mark < selectionStart || mark > selectionEnd) {
			mark = selectionEnd;
		}
	}

	/**
	 * With nothing held the mark goes to the top card and the rows holding cards can be chosen; a
	 * held card goes onto its foundation, an empty row or a card one rank higher, with Wild onto
	 * any row.
	 */
	protected final void updateHighlights() {
		int n = pendingCell.count, card = pendingCell.values[0];
		if (n == 0) {
			// -1 lies outside any range, so updateMark puts the mark on the top card.
			mark = -1;
		}
		updateMark();
		for (int i = 0; i < 13; i++) {
			Cell c = cells[i];
			// A held card may go back to its own row or onto a foundation by canDrop. A row takes
			// it when empty, when its top is one rank higher whatever the suit, or any row under
			// Wild.
			c.locked = !(n == 0 ? i > 4 && c.count > 0 : i == hoverIndex || (i < 5 ? canDrop(card, c.value()) : rightHelperOn || c.count == 0 || (c.value() & 15) == (card & 15) + 1));
		}
	}

	protected final int checkWin(boolean repeat) {
		return cellsHold(52, 1, 4) ? 5 : 0;
	}

	/** progress: the cards on the foundations, the four Aces among them. */
	public final boolean isLevelComplete(int mode) {
		return foundationsComplete(mode, 1);
	}
}
