/**
 * Baker's Dozen: thirteen columns of four, each King dealt to the bottom of its column. Top cards
 * move one at a time onto a card one rank higher whatever its suit, an empty column stays empty,
 * and the foundations build up in suit.
 */
public final class PuzzleLevelThree extends BaseGame {
	private static final int[] stepValues = {4, 7, 10, 13};
	private static final int[] bonuses = {5, 10, 15, 20};

	public PuzzleLevelThree() {
		super(3, Platform.getText(211), 65540, 400, 0, 4, stepValues, bonuses, 18, 3, 7);
	}

	/** Cell 0 is the deck (not shown), 1-4 the foundations, 5-11 and 12-17 the two rows of columns. */
	public final void buildBoard(int boardX, int boardY) {
		for (int i = 1; i < 5; i++) {
			// Foundations go to columns 1, 2, 4 and 5 (i = 3 jumps to 4), leaving column 3 between
			// them empty.
			addCell(i, i < 3 ? i : i + 1, 0, 4, 1, 0, 0);
		}
		for (int i = 5; i < 18; i++) {
			// Cells 5-11 are columns 0-6 of row 1 and 12-17 columns 0-5 of row 2: thirteen columns
			// in all.
			addCell(i, i < 12 ? i - 5 : i - 12, i < 12 ? 1 : 2, 2, 14, 4, 0);
		}
		setupBoard(new int[] {0, 6, 6}, boardX, boardY, true, true);
	}

	/** Each column is dealt four cards from the top of the deck: its Kings are moved to go first. */
	protected final void resetLevel() {
		setSelection(5);
		addShuffledDecks(cells[0], 1);
		int[] v = cells[0].values;
		for (int pass = 0; pass < 3; pass++) {
			for (int i = 0; i < 51; i++) {
				// A King swaps one place later within its group of four; i % 4 != 3 keeps it from
				// crossing into the next group, and three passes carry a King from slot 0 to slot
				// 3. Two Kings side by side are not swapped.
				if (i % 4 != 3 && (v[i] & 15) == 13 && (v[i + 1] & 15) != 13) {
					int king = v[i];
					v[i] = v[i + 1];
					v[i + 1] = king;
				}
			}
		}
		offeredHelpers = 0;
	}

	protected final void onSelectKey() {
		liftOrDrop();
	}

	protected final void onKeyPressed(int key) {
		if (key == '3') {
			playFocusFirst(1);
		}
	}

	protected final void onLanded(int index, boolean counts) {
		if (index >= 1 && index < 5) {
			advanceCell(index, true, true, counts);
		}
	}

	/** With nothing held the columns holding cards can be chosen; a held card goes where it fits. */
	protected final void updateHighlights() {
		updateMark();
		int n = pendingCell.count, card = pendingCell.values[0];
		for (int i = 0; i < 18; i++) {
			Cell c = cells[i];
			// A held card goes onto a foundation that canDrop allows, or as an Ace onto an empty
			// one (never cell 0); a column takes it only on a top card one rank higher, suit
			// ignored.
			c.locked = !(n == 0 ? i > 4 && c.count > 0 : i == hoverIndex || (i < 5 ? canDrop(card, c.value()) || (card & 15) == 1 && i > 0 && c.count == 0 : (c.value() & 15) == (card & 15) + 1));
		}
	}

	protected final int checkWin(boolean repeat) {
		// Won when the four foundations hold all 52 cards.
		return cellsHold(52, 1, 4) ? 5 : 0;
	}

	public final boolean isLevelComplete(int mode) {
		return foundationsComplete(mode, 1);
	}
}
