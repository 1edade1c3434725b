import java.io.DataInputStream;
import java.io.DataOutputStream;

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
		markCell(cells[0], 1);
		rowStart = 5;
		rowCount = 7;
		timer = 3;
	}

	/** A pile's face-up cards can be taken from any of them; with Dig only its bottom card. */
	protected final void refreshCounters() {
		Cell c = cells[focus];
		int top = isLeft ? 0 : Math.max(0, c.count - 1), start = top;
		while (focus > 4 && start > 0 && (c.values[start - 1] & 64) == 0) {
			start--;
		}
		selectionStart = start;
		countB = top;
		if (mark < start || mark > top) {
			mark = start;
		}
	}

	protected final void handleTouch(int key, int dir) {
		if (tapCell(key, dir, pendingCell.count > 0 ? 0 : 1)) {
			mark = -1;
			refreshCounters();
		}
	}

	protected final void applyRules() {
		if (isLeft) {
			if (!cells[focus].locked) {
				moveFromIndex(focus, focus, 0);
				finishLevel(sequence);
			}
		} else if (pendingCell.count > 0) {
			// the end check passes over moves that change nothing
			if (hasMoves() && useless()) {
				return;
			}
			boolean moved = focus != hoverIndex && !cells[focus].locked;
			commitPending();
			if (moved && isRight) {
				finishLevel(sequence);
			}
		} else if (focus > 4) {
			cancelSelection();
		}
	}

	/** The cards lay on a card they fit that no foundation takes, or a King goes from a gap to a gap. */
	private boolean useless() {
		Cell c = cells[hoverIndex];
		int p = c.value();
		if (focus < 5) {
			return false;
		}
		if (c.count == 0) {
			return cells[focus].count == 0;
		}
		if ((p & 64) != 0 || !canStack(p, pendingCell.values[0])) {
			return false;
		}
		for (int i = 1; i < 5; i++) {
			if (canDrop(p, cells[i].value())) {
				return false;
			}
		}
		return true;
	}

	/** Key 3 plays the first top card that fits onto its foundation. */
	protected final void onKeyPressed(int key) {
		for (int i = 5; key == '3' && i < 12; i++) {
			if (highlightMoves(i, -1, 1, 4, true)) {
				break;
			}
		}
	}

	protected final void onFocus(boolean focused) {
	}

	/** Dig: the cursor goes to the first pile of two cards or more. */
	protected final void onEnter() {
		updateHighlights();
		for (int i = 5; i < 12 && cells[focus].locked; i++) {
			focus = i;
		}
		refreshCounters();
	}

	protected final void tryAdvance(int index, boolean counts) {
		if (index >= 1 && index < 5) {
			advanceCell(index, true, true, counts);
		}
	}

	protected final void updateHighlights() {
		refreshCounters();
		int n = pendingCell.count, card = pendingCell.values[0];
		for (int i = 0; i < 12; i++) {
			Cell c = cells[i];
			c.locked = !(n == 0 ? c.count > (isLeft ? 1 : 0) && i > 4 : i == hoverIndex
				|| (i > 4 ? isRight || (c.count == 0 ? (card & 15) == 13 : canStack(c.value(), card))
				: i > 0 && n == 1 && (c.count == 0 ? (card & 15) == 1 : canDrop(card, c.value()))));
		}
	}

	protected final int selectAction(boolean repeat) {
		return tryMove(52, 1, 4) ? 5 : 0;
	}

	/** Progress is the cards on the foundations. */
	public final boolean isLevelComplete(int mode) {
		progress = 0;
		for (int i = 1; i < 5; i++) {
			progress += cells[i].count;
		}
		return progress >= (mode == 11 ? 52 : GameConfig.timerType);
	}

	public final void saveState(DataOutputStream out) {
	}

	public final void loadState(DataInputStream in) {
	}
}
