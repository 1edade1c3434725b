/**
 * Yukon: cell 0 holds the deck until the deal, 1-4 are the foundations (Ace up to King in suit),
 * 5-11 the seven piles. Any face-up card moves with the cards on it onto a card one rank higher
 * of the other colour, a King onto an empty pile. Dig brings a pile's bottom card to its top,
 * Joker drops one move on any pile.
 */
public final class PuzzleLevelEight extends BaseGame {
	private static final int[] stepValues = {5, 9, 13};
	private static final int[] bonuses = {10, 15, 25};

	public PuzzleLevelEight() {
		super(9, Platform.getText(249), 65546, 200, 50, 4, stepValues, bonuses, 12, 2, 7);
	}

	public final void buildBoard(int x, int y) {
		for (int i = 0; i < 4; i++) {
			addCell(1 + i, 3 + i, 0, 4, 0, 0, 0);
		}
		for (int i = 0; i < 7; i++) {
			addCell(5 + i, i, 1, 2, 25, i == 0 ? 1 : i + 5, i);
		}
		setupBoard(new int[] {0, 14}, x, y, true, true);
	}

	protected final void resetLevel() {
		setSelection(5);
		addShuffledDecks(cells[0], 1);
		rowStart = 5;
		rowCount = 7;
		offeredHelpers = 3;
	}

	/** A pile's face-up cards can be taken from any of them; with Dig only its bottom card. */
	protected final void updateMark() {
		Cell c = cells[focus];
		// With Dig only index 0, the bottom card, can be marked; otherwise the top card, which is
		// 0 for an empty pile.
		int top = leftHelperOn ? 0 : Math.max(0, c.count - 1), start = top;
		// Only the piles (above 4) widen the range downwards. It runs down while the card below
		// has bit 64 clear, so a card with that bit set ends the movable run.
		while (focus > 4 && start > 0 && (c.values[start - 1] & 64) == 0) {
			start--;
		}
		selectionStart = start;
		selectionEnd = top;
		// A mark outside the range, such as the -1 set on a cursor move, falls back to the lowest
		// movable card.
		if (mark < start || mark > top) {
			mark = start;
		}
	}

	protected final void onDirectionKey(int key, int dir) {
		if (moveCursor(key, dir, pendingCell.count > 0 ? 0 : 1)) {
			mark = -1;
			updateMark();
		}
	}

	protected final void onSelectKey() {
		if (leftHelperOn) {
			if (!cells[focus].locked) {
				dig(0);
			}
		} else if (pendingCell.count > 0) {
			if (!useless(1)) {
				dropPending();
			}
		} else if (focus > 4) {
			liftOrPutBack();
		}
	}

	protected final void onKeyPressed(int key) {
		if (key == '3') {
			playToFoundations(1);
		}
	}

	/** Dig: the cursor goes to the first pile of two cards or more. */
	protected final void onHelperStart() {
		updateHighlights();
		focusUnlocked(5, 11);
	}

	protected final void onLanded(int index, boolean counts) {
		if (index >= 1 && index < 5) {
			advanceCell(index, true, true, counts);
		}
	}

	protected final void updateHighlights() {
		updateMark();
		int n = pendingCell.count, card = pendingCell.values[0];
		for (int i = 0; i < 12; i++) {
			Cell c = cells[i];
			// A held card goes on a pile as a King when the pile is empty, else by canStack, or
			// onto any pile under Joker. A foundation takes only a single card, and an Ace when
			// empty.
			c.locked = !(n == 0 ? c.count > (leftHelperOn ? 1 : 0) && i > 4 : i == hoverIndex
				|| (i > 4 ? rightHelperOn || (c.count == 0 ? (card & 15) == 13 : canStack(c.value(), card))
				: i > 0 && n == 1 && (c.count == 0 ? (card & 15) == 1 : canDrop(card, c.value()))));
		}
	}

	protected final int checkWin(boolean repeat) {
		return cellsHold(52, 1, 4) ? 5 : 0;
	}

	public final boolean isLevelComplete(int mode) {
		return foundationsComplete(mode, 1);
	}
}
