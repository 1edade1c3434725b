/*
 * A card level built on BaseGame with a stock in cell 0, a goal stack in cell 1 and seven columns
 * in cells 2 to 8. Selecting a column moves its top card to the goal when its rank is one above or
 * below the goal's top rank, and selecting the stock deals one card to the goal. The left and
 * right helpers relax that rule once and then end themselves. Progress is the number of goal cards
 * beyond the goal baseline, which is reset at every deal.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class PuzzleLevelTwo extends BaseGame {
	private static final int[] stepValues = {5, 10, 15, 20, 30};
	private static final int[] bonuses = {10, 15, 15, 20, 30};

	public PuzzleLevelTwo() {
		super(8, Platform.getText(243), 65545, 700, 200, 1, stepValues, bonuses, 9, 2, 7);
	}

	public final void buildBoard(int boardX, int boardY) {
		addCell(0, 0, 0, 5, 13, 0, 0);
		addCell(1, 1, 0, 4, 0, 1, 0);
		for(int column = 0; column < 7; ++column) {
			addCell(column + 2, column, 1, 2, 13, 5, 0);
		}
		setupBoard(new int[]{-1, 6}, boardX, boardY, true, true);
	}

	protected final void resetLevel() {
		setSelection(5);
		addShuffledDecks(cells[0], 1);
		rowStart = 2;
		rowCount = 7;
		offeredHelpers = 3;
		// goal is the baseline subtracted in isLevelComplete; nextMove and the helper paths set it
		// to the goal count plus one.
		goal = 1;
	}

	protected final void onDirectionKey(int key, int dir) {
		if (this.moveCursor(key, dir, 1)) {
			this.updateMark();
		}
	}

	protected final void onSelectKey() {
		if (this.pendingCell.count > 0) {
			this.commitPending();
		} else if (this.focus == 0) {
			this.nextMove();
		} else if (this.focus >= 2) {
			// a card fits on the goal stack when its rank is one above or below the top card
			boolean adjacent = false;
			if (cells[this.focus].count != 0) {
				// The rank is the low four bits of the card value; for example, 43 & 15 gives 11.
				int rank = cells[this.focus].value() & 15;
				int goalRank = cells[1].value() & 15;
				// A goal rank of 7 accepts a 6 or an 8; this test gives no wrap between rank 1 and
				// rank 13.
				adjacent = (rank == goalRank - 1 || rank == goalRank + 1);
			}
			// With the right helper on, the focused top card goes to the goal whatever its rank,
			// and the baseline is reset before the helper ends.
			if (adjacent || rightHelperOn) {
				this.moveCell(this.focus, 1, 1, true);
				if (rightHelperOn) {
					goal = cells[1].count + 1;
					endHelper(stateBeforeHelper);
				}
			} else if (leftHelperOn && fitsGoal(this.focus, this.mark)) {
				this.moveFromIndex(this.focus, 1, this.mark);
				goal = cells[1].count + 1;
				endHelper(stateBeforeHelper);
			}
		}
	}

	protected final void onKeyPressed(int key) {
		if (key == '3' && this.focus >= 2) {
			this.onSelectKey();
		}
	}

	protected final void nextMove() {
		if (cells[0].count > 0) {
			// Setting goal before the deal makes progress 0 right after it: with 4 goal cards,
			// goal becomes 5, and the dealt card brings the count to 5.
			goal = cells[1].count + 1;
			this.moveCell(0, 1, 1, true);
		}
	}

	protected final void onLanded(int index, boolean counts) {
		// A reward is tried only when a card lands on the goal during a streak longer than one,
		// and bonusStep is given 35 minus the cards left in the columns.
		if (index == 1 && this.streak > 1) {
			int remaining = 0;
			for (int i = 2; i < 9; ++i) {
				remaining += cells[i].count;
			}
			int reward = this.bonusStep(35 - remaining, 0);
			if (reward >= 0) {
				this.showReward(Platform.format(messages[1], new String[]{Integer.toString(bonusPoints[reward])}),
						this.rewardTexts[reward]);
			}
		}
	}

	protected final void updateHighlights() {
		this.updateMark();
	}

	private static boolean fitsGoal(int cellIndex, int cardIndex) {
		if (cells[cellIndex].count == 0) {
			return false;
		} else {
			int rank = cells[cellIndex].values[cardIndex] & 15;
			int goalRank = cells[1].value() & 15;
			return rank == goalRank - 1 || rank == goalRank + 1;
		}
	}

	/**
	 * Returns 0 as soon as any column holds a card. Once all seven columns are empty, the rest of
	 * the stock is moved onto the goal and 5 is returned.
	 */
	protected final int checkWin(boolean repeat) {
		int column = 0;

		while(column < 7) {
			if (cells[column + 2].count <= 0) {
				++column;
				continue;
			}

			if ((GameConfig.usedHelpers & 2) != 0) {
				if ((GameConfig.usedHelpers & 1) != 0) {
					return 0;
				}

				for(int index = this.rowStart; index < this.rowStart + this.rowCount; ++index) {
					int count = cells[index].count;
					if (count > 1) {
						for (int card = 0; card < count; ++card) {
							if (fitsGoal(index, card)) {
								return 0;
							}
						}
					}
				}
			}

			return 0;
		}

		if (cells[0].count > 0) {
			this.moveCell(0, 1, cells[0].count, true);
		}

		return 5;
	}

	public final boolean isLevelComplete(int mode) {
		// In mode 11 the result comes from cellsHold(52, 1, 1) rather than the goal target.
		this.progress = cells[1].count - this.goal;
		return mode == 11 ? cellsHold(52, 1, 1) : this.progress >= GameConfig.goalTarget;
	}

	public final void saveState(DataOutputStream stream) {
	}

	public final void loadState(DataInputStream stream) {
	}

	/**
	 * mark indexes a card in the focused cell. Normally it is the top card (count - 1, or 0 when
	 * empty). The left helper steps two below the top, clamped at 0, and selects from 0 to there,
	 * so a count of 5 gives 3, and 4 otherwise.
	 */
	protected final void updateMark() {
		if (GameConfig.helperActive) {
			int last;
			if (leftHelperOn) {
				last = cells[this.focus].count;
				if (last > 0) --last;
				if (last > 0) --last;
				this.selectionStart = 0;
				this.mark = last;
				this.selectionEnd = last;
			}

			if (rightHelperOn) {
				last = cells[this.focus].count;
				if (last > 0) --last;
				this.selectionStart = last;
				this.selectionEnd = last;
				this.mark = last;
			}
		} else {
			int last = cells[this.focus].count;
			if (last > 0) --last;
			this.selectionStart = last;
			this.mark = last;
			this.selectionEnd = last;
		}
	}

	protected final void setMarkRange(int runs, boolean activate, int first, int count) {
		this.updateMark();
	}

	protected final void onHelperEnd() {
		for(int index = 0; index < 9; ++index) {
			cells[index].locked = false;
		}

		this.updateMark();
	}

	/**
	 * Locks the stock, the goal and every column with too few cards (the left helper needs at
	 * least two, the right helper one). Focus then moves to the first unlocked cell.
	 */
	protected final void onHelperStart() {
		boolean found;
		int index;
		if (leftHelperOn) {
			found = false;

			for(index = 0; index < 9; ++index) {
				if (index < 2 || index >= 9 || cells[index].count <= 1) {
					cells[index].locked = true;
				}

				if (!cells[index].locked && !found) {
					this.focus = index;
					found = true;
				}
			}
		} else {
			found = false;

			for(index = 0; index < 9; ++index) {
				if (index < 2 || index >= 9 || cells[index].count < 1) {
					cells[index].locked = true;
				}

				if (!cells[index].locked && !found) {
					this.focus = index;
					found = true;
				}
			}
		}

		this.updateMark();
	}

	protected final void onFocus(boolean focused) {
	}
}
