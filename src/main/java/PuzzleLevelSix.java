/**
 * Calculation: foundation k (1..4) starts with a card of rank k and builds up by k, wrapping past
 * the King, regardless of suit, to 13 cards. The stock turns one card at a time into the hand; it
 * goes to a foundation or onto any of four waste piles, whose top cards go only to the foundations.
 */
public final class PuzzleLevelSix extends BaseGame {
	private static final int[] stepValues = {7, 10, 13};
	private static final int[] bonuses = {10, 15, 25};

	public PuzzleLevelSix() {
		super(6, Platform.getText(230), 65543, 500, 100, 4, stepValues, bonuses, 10, 2, 6);
	}

	/** Cell 0 the stock, 1 the hand, 2 to 5 the foundations, 6 to 9 the waste piles below them. */
	public final void buildBoard(int x, int y) {
		addCell(0, 0, 0, 5, 13, 0, 0);
		addCell(1, 1, 0, 4, 1, 0, 0);
		for (int i = 0; i < 4; i++) {
			addCell(2 + i, 2 + i, 0, 4, 13, 0, 0);
			addCell(6 + i, 2 + i, 1, 2, 24, 0, 0);
		}
		setupBoard(new int[] {0, 14}, x, y, true, true);
	}

	/** The first Ace, 2, 3 and 4 of the shuffled deck start the foundations. */
	protected final void resetLevel() {
		Cell deck = cells[0];
		addShuffledDecks(deck, 1);
		for (int rank = 1; rank <= 4; rank++) {
			int k = 0;
			// There is no bound check: every rank appears four times in the deck, so the search
			// always finds one.
			while ((deck.values[k] & 15) != rank) {
				k++;
			}
			// Rank r starts foundation 1 + r, so the Ace goes on 2 and the 4 on 5.
			cells[1 + rank].add(deck.removeAt(k));
		}
		setSelection(0);
		offeredHelpers = 3;
	}

	/** The rank foundation i takes next, 0 when it is full. */
	private static int next(int i) {
		Cell c = cells[i];
		// Foundation i builds by i - 1, wrapping past the King. Foundation 5 on a 12 wants (12 +
		// 3) % 13 + 1 = 3; foundation 3 on a King wants 2. 0 matches no rank, so a full foundation
		// takes nothing.
		return c.count == 13 ? 0 : ((c.value() & 15) + i - 2) % 13 + 1;
	}

	protected final void onSelectKey() {
		if (pendingCell.count > 0) {
			dropPending();
		} else if (focus == 0) {
			nextMove();
		} else if (focus == 1 || focus >= 6) {
			liftOrPutBack();
		}
	}

	/** Key 3 plays the card under the cursor onto the foundation that takes it. */
	protected final void onKeyPressed(int key) {
		if (key == '3' && !rightHelperOn && (focus == 1 || focus >= 6)) {
			playOrHint(focus, -1, 2, 4, true);
		}
	}

	/** Redeal: the waste piles go back onto the stock. */
	protected final void onHelperStart() {
		if (leftHelperOn) {
			beginMove();
			for (int i = 6; i < 10; i++) {
				if (cells[i].count > 0) {
					moveCell(i, 0, cells[i].count, true);
				}
			}
			endMove();
			setSelection(0);
			// Redeal ends at once, with no card to choose.
			endHelper(stateBeforeHelper);
		}
		updateHighlights();
	}

	protected final void onHelperEnd() {
		updateHighlights();
	}

	/** Turns the next stock card into the empty hand. */
	protected final void nextMove() {
		// The hand holds one card, and the stock turns only when the hand is empty.
		if (cells[1].count == 0 && cells[0].count > 0) {
			moveCell(0, 1, 1, true);
			setSelection(1);
		}
	}

	protected final void onLanded(int index, boolean counts) {
		if (index >= 2 && index < 6) {
			advanceCell(index, true, true, counts);
		}
	}

	/**
	 * Held cards go to a foundation that wants their rank; cards from the hand also to the waste
	 * piles. With the Joker any foundation that is not full and any waste pile take them.
	 */
	protected final void updateHighlights() {
		updateMark();
		boolean hold = pendingCell.count > 0;
		int rank = pendingCell.values[0] & 15;
		for (int i = 0; i < 10; i++) {
			Cell c = cells[i];
			boolean allowed;
			if (!hold) {
				allowed = i == 0 ? c.count > 0 && cells[1].count == 0 : (i == 1 || i >= 6) && c.count > 0;
			} else if (i == hoverIndex) {
				allowed = true;
			} else if (i >= 6) {
				// Only cards from the hand go onto waste piles, never from one waste pile to
				// another, unless under Joker.
				allowed = hoverIndex == 1 || rightHelperOn;
			} else {
				// A full foundation stays shut even under Joker.
				allowed = i >= 2 && next(i) != 0 && (rightHelperOn || next(i) == rank);
			}
			c.locked = !allowed;
		}
	}

	protected final int checkWin(boolean repeat) {
		return cellsHold(52, 2, 4) ? 5 : 0;
	}

	public final boolean isLevelComplete(int mode) {
		return foundationsComplete(mode, 2);
	}
}
