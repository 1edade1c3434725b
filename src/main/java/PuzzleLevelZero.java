/**
 * Klondike, draw one: cell 0 the stock, 1 the waste, 2-5 the foundations (Ace up to King in
 * suit), 6-12 the seven piles (down in alternate colours, a King on an empty pile). The stock is
 * dealt once; Redeal gives it a second pass, Joker drops one move on any pile.
 */
public final class PuzzleLevelZero extends BaseGame {
	private static final int[] stepValues = {5, 9, 13};
	private static final int[] bonuses = {10, 15, 25};

	public PuzzleLevelZero() {
		super(0, Platform.getText(190), 65537, 200, 50, 4, stepValues, bonuses, 13, 2, 7);
	}

	public final void buildBoard(int x, int y) {
		addCell(0, 0, 0, 5, 0, 0, 0);
		addCell(1, 1, 0, 4, 0, 0, 0);
		for (int i = 0; i < 4; i++) {
			addCell(2 + i, 3 + i, 0, 4, 0, 0, 0);
		}
		for (int i = 0; i < 7; i++) {
			// Pile i gets i + 1 cards with i of them face down: 1 to 7 cards, 28 in all, leaving
			// 24 in the stock.
			addCell(6 + i, i, 1, 2, 19, i + 1, i);
		}
		setupBoard(new int[] {0, 13}, x, y, true, true);
	}

	protected final void resetLevel() {
		setSelection(6);
		addShuffledDecks(cells[0], 1);
		// The seven piles 6 to 12 are the row the mark moves along.
		rowStart = 6;
		rowCount = 7;
		offeredHelpers = 3;
	}

	protected final void onDirectionKey(int key, int dir) {
		if (moveCursor(key, dir, pendingCell.count > 0 ? 0 : 1)) {
			setMarkRange(1, true, rowStart, rowCount);
		}
	}

	protected final void onSelectKey() {
		if (pendingCell.count > 0) {
			if (!useless(1)) {
				dropPending();
			}
		} else if (focus == 0) {
			nextMove();
		} else if (focus == 1 || focus > 5) {
			liftOrPutBack();
		}
	}

	protected final void onKeyPressed(int key) {
		if (key == '3') {
			playToFoundations(2);
		}
	}

	protected final void nextMove() {
		if (cells[0].count > 0) {
			moveCell(0, 1, 1, true);
		}
	}

	protected final void onHelperStart() {
		if (leftHelperOn) {
			// Redeal puts the waste back into the stock for the second pass.
			redeal(0, 1);
		}
	}

	protected final void onLanded(int index, boolean counts) {
		if (index >= 2 && index < 6) {
			advanceCell(index, true, true, counts);
		}
	}

	protected final void updateHighlights() {
		updateMark();
		int n = pendingCell.count, card = pendingCell.values[0];
		for (int i = 0; i < 13; i++) {
			Cell c = cells[i];
			// Nothing held: the stock, the waste and non-empty piles open. Held: a pile takes a
			// card canStack allows, a King when empty, anything with the Joker; a foundation takes
			// a single card only, an Ace when empty.
			c.locked = !(n == 0 ? c.count > 0 && (i < 2 || i > 5) : i == hoverIndex
				|| (i > 5 ? rightHelperOn || (c.count == 0 ? (card & 15) == 13 : canStack(c.value(), card))
				: i > 1 && n == 1 && (c.count == 0 ? (card & 15) == 1 : canDrop(card, c.value()))));
		}
	}

	protected final int checkWin(boolean repeat) {
		// Won when the foundations hold all 52 cards.
		return cellsHold(52, 2, 4) ? 5 : 0;
	}

	public final boolean isLevelComplete(int mode) {
		return foundationsComplete(mode, 2);
	}
}
