/**
 * La Belle Lucie: eighteen fans of three cards (the last of one) and four foundations built up in
 * suit from the Aces, which go up by themselves. Only a fan's top card moves: onto a foundation or
 * onto the top card one rank above it in its suit; an empty fan stays empty. When no card can move
 * the fans are gathered, shuffled and dealt again in threes, twice a game (goal counts them).
 */
public final class PuzzleLevelFourteen extends BaseGame {
	private static final int[] stepValues = {7, 13};
	private static final int[] bonuses = {15, 30};

	public PuzzleLevelFourteen() {
		super(15, Platform.getText(291), 65552, 500, 100, 4, stepValues, bonuses, 23, 6, 8);
	}

	/**
	 * Cell 0 holds the deck and the gathered fans off the board, 1 to 4 are the foundations and 5
	 * to 22 the fans, four to a row, fanned sideways.
	 */
	public final void buildBoard(int x, int y) {
		for (int i = 0; i < 4; i++) {
			addCell(1 + i, 2 * i, 0, 4, 13, 0, 0);
		}
		for (int i = 0; i < 18; i++) {
			pileParams[5 + i][0] = 4096;
			addCell(5 + i, i % 4 * 2, 1 + i / 4, 2, 13, 3, 0);
		}
		setupBoard(new int[6], x, y, false, false);
		// The deck lies outside the fan grid, centred across the screen at row 3.
		cells[0].x = (GfxUtil.screenWidth - GfxUtil.cardWidth) / 2;
		cells[0].y = GfxUtil.rowY(3);
	}

	protected final void resetLevel() {
		addShuffledDecks(cells[0], 1);
		setSelection(5);
		// goal counts the redeals used in this game.
		goal = 0;
		offeredHelpers = 1;
	}

	protected final void onDirectionKey(int key, int dir) {
		if (moveCursor(key, dir, 2)) {
			mark = -1;
			updateMark();
		}
	}

	/** The top card; with the merci any card under it, 4 and 6 go along the fan. */
	protected final void updateMark() {
		int top = Math.max(0, cells[focus].count - 1);
		selectionStart = selectionEnd = top;
		if (leftHelperOn) {
			selectionStart = 0;
			// With the merci any card but the top one may be marked.
			selectionEnd = Math.max(0, top - 1);
		}
		if (mark < selectionStart || mark > selectionEnd) {
			mark = selectionEnd;
		}
	}

	protected final void onSelectKey() {
		if (pendingCell.count > 0) {
			if (!cells[focus].locked) {
				commitPending();
			}
		} else if (focus >= 5 && leftHelperOn) {
			dig(mark);
		} else if (focus >= 5) {
			liftOrPutBack();
		}
	}

	/** Key 3 plays the top card onto its foundation. */
	protected final void onKeyPressed(int key) {
		if (key == '3' && focus >= 5 && !leftHelperOn) {
			playOrHint(focus, -1, 1, 4, true);
		}
	}

	/** The merci asks for a fan of two cards or more. */
	protected final void onHelperStart() {
		updateHighlights();
		focusUnlocked(5, 22);
		mark = -1;
		updateMark();
	}

	protected final void onHelperEnd() {
		updateHighlights();
	}

	protected final void onLanded(int index, boolean counts) {
		if (index == 0) {
			cells[0].shuffle();
		} else if (index < 5) {
			advanceCell(index, true, true, counts);
		}
	}

	protected final void updateHighlights() {
		updateMark();
		boolean hold = pendingCell.count > 0;
		int card = pendingCell.values[0];
		for (int i = 0; i < 23; i++) {
			Cell c = cells[i];
			boolean allowed;
			if (!hold) {
				allowed = i >= 5 && c.count > (leftHelperOn ? 1 : 0);
			} else if (i == hoverIndex) {
				allowed = true;
			} else if (i >= 5) {
				// A fan takes a card only onto its top card, one rank above in suit (canDrop with
				// the arguments swapped). An empty fan takes nothing.
				allowed = c.count > 0 && canDrop(c.value(), card);
			} else {
				// Cell 0 is the deck and never a target; an empty foundation takes only an Ace.
				allowed = i > 0 && (c.count == 0 ? (card & 15) == 1 : canDrop(card, c.value()));
			}
			c.locked = !allowed;
		}
	}

	/** An Ace on top of a fan goes to the first empty foundation. */
	protected final boolean tryAutoMove(boolean demo) {
		for (int i = 5; i < 23; i++) {
			if ((cells[i].value() & 15) == 1) {
				for (int f = 1; f < 5; f++) {
					// Aces take the first empty foundation, not one fixed by suit. One card moves
					// per call.
					if (cells[f].count == 0) {
						pickCell(i, f, 1, true);
						return true;
					}
				}
			}
		}
		return false;
	}

	/** With repeat set and no move left the fans are dealt again, twice a game. */
	protected final int checkWin(boolean repeat) {
		if (cellsHold(52, 1, 4)) {
			return 5;
		}
		// There are at most two redeals, since goal stops at 2.
		if (repeat && goal < 2) {
			goal++;
			// Every fan is gathered into cell 0 before any is dealt, so the deal draws from the
			// whole pile, which onLanded shuffles as cards land there.
			for (int i = 5; i < 23; i++) {
				if (cells[i].count > 0) {
					pickCell(i, 0, cells[i].count, true);
				}
			}
			for (int i = 5; i < 23; i++) {
				pickCell(0, i, 3, true);
			}
		}
		return 0;
	}

	public final boolean isLevelComplete(int mode) {
		return foundationsComplete(mode, 1);
	}
}
