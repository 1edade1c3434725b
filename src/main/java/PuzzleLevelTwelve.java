/**
 * Scorpion: seven columns of seven, the first four with three cards face down, build down in suit.
 * Any face-up card moves with all the cards on it; an empty column takes only a King. The stock's
 * last three cards go one onto each of the first three columns. A column ending in King to Ace of
 * one suit gives it up to the free places at the top; four of them win.
 */
public final class PuzzleLevelTwelve extends BaseGame {
	private static final int[] stepValues = {13};
	private static final int[] bonuses = {50};

	public PuzzleLevelTwelve() {
		super(13, Platform.getText(278), 65550, 600, 100, 4, stepValues, bonuses, 12, 2, 7);
	}

	/** Cell 0 the stock, 1 to 7 the columns, 8 to 11 the completed suits. */
	public final void buildBoard(int x, int y) {
		addCell(0, 0, 0, 5, 3, 0, 0);
		for (int i = 0; i < 7; i++) {
			// The first four columns pass 3 as the last argument, matching their three face-down
			// cards.
			addCell(1 + i, i, 1, 2, 24, 7, i < 4 ? 3 : 0);
		}
		for (int i = 0; i < 4; i++) {
			// The four completed-suit places sit in columns 3 to 6 of the stock's row.
			addCell(8 + i, 3 + i, 0, 4, 13, 0, 0);
		}
		setupBoard(new int[] {0, 14}, x, y, true, true);
	}

	protected final void resetLevel() {
		addShuffledDecks(cells[0], 1);
		setSelection(1);
		offeredHelpers = 3;
	}

	protected final void onDirectionKey(int key, int dir) {
		if (moveCursor(key, dir, 1)) {
			mark = -1;
			updateMark();
		}
	}

	/**
	 * Any face-up card of a column may be chosen, at first the lowest of the suit run on top; with
	 * Dig the bottom card.
	 */
	protected final void updateMark() {
		Cell c = cells[focus];
		// On an empty column top is clamped to 0 so the indexes below stay in range.
		int top = Math.max(0, c.count - 1), start = top, run = top;
		// Walks down while cards are face up (bit 64 clear): start ends on the lowest face-up
		// card.
		while (start > 0 && (c.values[start - 1] & 64) == 0) {
			start--;
		}
		// run stops at the lowest card that still continues the suit sequence up to the top card.
		while (run > start && canDrop(c.values[run - 1], c.values[run])) {
			run--;
		}
		if (leftHelperOn) {
			// Dig makes every card choosable from the bottom, face down or not.
			start = top = 0;
		}
		selectionStart = start;
		selectionEnd = top;
		// A mark still inside the range is kept; the -1 set after every move always resets it.
		if (mark < start || mark > top) {
			mark = leftHelperOn ? 0 : run;
		}
	}

	protected final void onSelectKey() {
		if (pendingCell.count > 0) {
			dropPending();
		} else if (focus == 0) {
			nextMove();
		} else if (focus < 8 && leftHelperOn) {
			dig(0);
		} else if (focus < 8) {
			liftOrPutBack();
		}
	}

	/** Key 3 shows where the chosen card can go. */
	protected final void onKeyPressed(int key) {
		if (key == '3' && focus > 0 && focus < 8 && pendingCell.count == 0) {
			// sourceIndex records where the run starts; updateHighlights uses it to tell a bottom
			// King from one above other cards.
			sourceIndex = mark;
			playOrHint(focus, mark, 1, 7, false);
		}
	}

	/** Dig asks for a column of two cards or more. */
	protected final void onHelperStart() {
		updateHighlights();
		focusUnlocked(1, 7);
	}

	protected final void onHelperEnd() {
		mark = -1;
		updateHighlights();
	}

	/** Deals the stock, one card onto each of the first three columns. */
	protected final void nextMove() {
		beginMove();
		for (int i = 1; i <= cells[0].count; i++) {
			moveCell(0, i, 1, true);
		}
		endMove();
	}

	/** The mark goes back to the run on top after every move. */
	protected final void onLanded(int index, boolean counts) {
		mark = -1;
		if (index >= 8) {
			advanceCell(index, true, true, counts);
		}
	}

	/**
	 * A held run goes onto the top card one rank above its first card in its suit, or a King from
	 * above other cards into an empty column; with the Joker onto any column.
	 */
	protected final void updateHighlights() {
		updateMark();
		boolean hold = pendingCell.count > 0;
		int card = pendingCell.values[0];
		for (int i = 0; i < 12; i++) {
			Cell c = cells[i];
			boolean allowed;
			if (i == hoverIndex && hold) {
				allowed = true;
			} else if (i == 0 || i >= 8) {
				allowed = i == 0 && !hold && c.count > 0;
			} else if (!hold) {
				// With Dig on, a column opens only with two cards or more.
				allowed = c.count > (leftHelperOn ? 1 : 0);
			} else {
				// sourceIndex > 0 keeps a King already at the bottom of its column from moving to
				// another empty one.
				allowed = rightHelperOn || (c.count == 0 ? (card & 15) == 13 && sourceIndex > 0 : canDrop(c.value(), card));
			}
			c.locked = !allowed;
		}
	}

	/** A column ending in a whole suit from King to Ace gives it up. */
	protected final boolean tryAutoMove(boolean demo) {
		for (int i = 1; i < 8; i++) {
			Cell c = cells[i];
			int k = c.count - 13;
			// Mask 79 is bit 64 plus the rank bits: the card 13 from the top must be a face-up
			// King.
			if (k < 0 || (c.values[k] & 79) != 13) {
				continue;
			}
			// k reaches count only if every card after the King is face up and continues the suit
			// downwards.
			while (++k < c.count && (c.values[k] & 64) == 0 && canDrop(c.values[k - 1], c.values[k])) {
			}
			// The first empty place takes all 13 cards; with none empty the run stays where it is.
			for (int f = 8; f < 12 && k == c.count; f++) {
				if (cells[f].count == 0) {
					pickCell(i, f, 13, true);
					return true;
				}
			}
		}
		return false;
	}

	protected final int checkWin(boolean repeat) {
		return cellsHold(52, 8, 4) ? 5 : 0;
	}

	public final boolean isLevelComplete(int mode) {
		progress = 0;
		for (int i = 8; i < 12; i++) {
			// Each full place holds 13 cards, so progress counts whole suits, 0 to 4.
			progress += cells[i].count / 13;
		}
		// Mode 5 asks for the goal target, any other mode for all four suits.
		return mode == 5 ? progress >= GameConfig.goalTarget : progress == 4;
	}
}
