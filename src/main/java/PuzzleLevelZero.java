import java.io.DataInputStream;
import java.io.DataOutputStream;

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
			addCell(6 + i, i, 1, 2, 19, i + 1, i);
		}
		setupBoard(new int[] {0, 13}, x, y, true, true);
	}

	protected final void resetLevel() {
		setSelection(6);
		markCell(cells[0], 1);
		rowStart = 6;
		rowCount = 7;
		timer = 3;
	}

	protected final void handleTouch(int key, int dir) {
		if (tapCell(key, dir, pendingCell.count > 0 ? 0 : 1)) {
			tryAdvanceTo(1, true, 6, 7);
		}
	}

	protected final void applyRules() {
		if (pendingCell.count > 0) {
			// the end check passes over moves that change nothing
			if (hasMoves() && useless()) {
				return;
			}
			boolean moved = focus != hoverIndex && !cells[focus].locked;
			commitPending();
			if (moved && isRight) {
				finishLevel(sequence);
			}
		} else if (focus == 0) {
			moveFirstPending();
		} else if (focus == 1 || focus > 5) {
			cancelSelection();
		}
	}

	/** The run lay on a card it fits that no foundation takes, or a King goes from a gap to a gap. */
	private boolean useless() {
		Cell c = cells[hoverIndex];
		int p = c.value();
		if (hoverIndex < 6 || focus < 6) {
			return false;
		}
		if (c.count == 0) {
			return cells[focus].count == 0;
		}
		if ((p & 64) != 0 || !canStack(p, pendingCell.values[0])) {
			return false;
		}
		for (int i = 2; i < 6; i++) {
			if (canDrop(p, cells[i].value())) {
				return false;
			}
		}
		return true;
	}

	/** Key 3 plays the first top card that fits onto its foundation. */
	protected final void onKeyPressed(int key) {
		for (int i = 1; key == '3' && i < 13; i++) {
			if ((i < 2 || i > 5) && highlightMoves(i, -1, 2, 4, true)) {
				break;
			}
		}
	}

	protected final void moveFirstPending() {
		if (cells[0].count > 0) {
			moveCell(0, 1, 1, true);
		}
	}

	protected final void onFocus(boolean focused) {
	}

	/** Redeal turns the waste over into the stock at once. */
	protected final void onEnter() {
		if (isLeft) {
			Cell waste = cells[1];
			while (waste.count > 0) {
				cells[0].add(waste.removeAt(waste.count - 1));
			}
			finishLevel(sequence);
		}
	}

	protected final void tryAdvance(int index, boolean counts) {
		if (index >= 2 && index < 6) {
			advanceCell(index, true, true, counts);
		}
	}

	protected final void updateHighlights() {
		refreshCounters();
		int n = pendingCell.count, card = pendingCell.values[0];
		for (int i = 0; i < 13; i++) {
			Cell c = cells[i];
			c.locked = !(n == 0 ? c.count > 0 && (i < 2 || i > 5) : i == hoverIndex
				|| (i > 5 ? isRight || (c.count == 0 ? (card & 15) == 13 : canStack(c.value(), card))
				: i > 1 && n == 1 && (c.count == 0 ? (card & 15) == 1 : canDrop(card, c.value()))));
		}
	}

	protected final int selectAction(boolean repeat) {
		return tryMove(52, 2, 4) ? 5 : 0;
	}

	/** Progress is the cards on the foundations. */
	public final boolean isLevelComplete(int mode) {
		progress = 0;
		for (int i = 2; i < 6; i++) {
			progress += cells[i].count;
		}
		return progress >= (mode == 11 ? 52 : GameConfig.timerType);
	}

	public final void saveState(DataOutputStream out) {
	}

	public final void loadState(DataInputStream in) {
	}
}
