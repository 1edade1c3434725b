/**
 * Canfield, draw one: cell 0 the stock, 1 the waste, 2 the reserve of 13, 3-6 the foundations
 * (up in suit from the rank of the first card dealt to cell 3, a King followed by an Ace), 7-10
 * the four piles (down in alternate colours, an Ace taking a King; a gap is filled from the
 * reserve, once it is empty any card may fill it). The stock is dealt once; Redeal gives it a
 * second pass, Joker drops one move on any pile.
 */
public final class PuzzleLevelFour extends BaseGame {
	private static final int[] stepValues = {5, 9, 13};
	private static final int[] bonuses = {10, 15, 25};

	public PuzzleLevelFour() {
		super(4, Platform.getText(217), 65541, 250, 50, 4, stepValues, bonuses, 11, 2, 7);
	}

	public final void buildBoard(int x, int y) {
		addCell(0, 0, 0, 5, 0, 0, 0);
		addCell(1, 1, 0, 4, 0, 0, 0);
		addCell(2, 1, 1, 2, 4, 13, 12);
		for (int i = 0; i < 4; i++) {
			addCell(3 + i, 3 + i, 0, 4, 0, i == 0 ? 1 : 0, 0);
			addCell(7 + i, 3 + i, 1, 2, 14, 1, 0);
		}
		setupBoard(new int[] {0, 14}, x, y, true, true);
	}

	protected final void resetLevel() {
		setSelection(7);
		addShuffledDecks(cells[0], 1);
		rowStart = 7;
		rowCount = 4;
		offeredHelpers = 3;
	}

	private static int base() {
		// The foundations' start rank is that of the first card on cell 3, or 1 until one is
		// played.
		return cells[3].count > 0 ? cells[3].values[0] & 15 : 1;
	}

	protected final boolean canStack(int a, int b) {
		// An Ace counts as 14, and adding 13 keeps its suit bits. So on a pile a King may go onto
		// an Ace, and on a foundation an Ace goes onto a King.
		return super.canStack((a & 15) == 1 ? a + 13 : a, b);
	}

	protected final boolean canDrop(int a, int b) {
		return super.canDrop((a & 15) == 1 ? a + 13 : a, b);
	}

	protected final void onDirectionKey(int key, int dir) {
		if (moveCursor(key, dir, pendingCell.count > 0 ? 0 : 1)) {
			setMarkRange(1, true, rowStart, rowCount);
		}
	}

	protected final void onSelectKey() {
		if (pendingCell.count > 0) {
			if (!useless(base())) {
				dropPending();
			}
		} else if (focus == 0) {
			nextMove();
		} else if (focus < 3 || focus > 6) {
			liftOrPutBack();
		}
	}

	protected final void onKeyPressed(int key) {
		if (key == '3') {
			playToFoundations(3);
		}
	}

	protected final void nextMove() {
		if (cells[0].count > 0) {
			moveCell(0, 1, 1, true);
		}
	}

	/** A gap takes the reserve's top card. */
	protected final boolean tryAutoMove(boolean demo) {
		// Each call fills one gap, and only while the reserve still holds cards.
		for (int i = 7; i < 11 && cells[2].count > 0; i++) {
			if (cells[i].count == 0) {
				moveCell(2, i, 1, false);
				return true;
			}
		}
		return false;
	}

	protected final void onHelperStart() {
		if (leftHelperOn) {
			redeal(0, 1);
		}
	}

	protected final void onLanded(int index, boolean counts) {
		if (index >= 3 && index < 7) {
			advanceCell(index, true, true, counts);
		}
	}

	protected final void updateHighlights() {
		updateMark();
		int n = pendingCell.count, card = pendingCell.values[0];
		for (int i = 0; i < 11; i++) {
			Cell c = cells[i];
			// A held card goes onto a pile when it is empty or under Joker, else by canStack. A
			// foundation takes a single card, the base rank when empty.
			c.locked = !(n == 0 ? c.count > 0 && (i < 3 || i > 6) : i == hoverIndex
				|| (i > 6 ? rightHelperOn || c.count == 0 || canStack(c.value(), card)
				: i > 2 && n == 1 && (c.count == 0 ? (card & 15) == base() : canDrop(card, c.value()))));
		}
	}

	protected final int checkWin(boolean repeat) {
		return cellsHold(52, 3, 4) ? 5 : 0;
	}

	public final boolean isLevelComplete(int mode) {
		return foundationsComplete(mode, 3);
	}
}
