import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class PuzzleLevelOne extends BaseGame {
	private static final int[] stepValues = {2, 4, 8, 12};
	private static final int[] bonuses = {10, 15, 15, 20};

	private int refillTarget; // empty reserve cell to refill from the row below, or -1

	public PuzzleLevelOne() {
		super(10, Platform.getText(257), 65547, 125, 50, 7, stepValues, bonuses, 37, 5, 8);
	}

	/**
	 * Cell 0 is the draw pile and cell 1 the goal stack; cells 2 to 8 form one row of seven, and
	 * the reserve grid takes indexes 9 to 36.
	 */
	public final void buildBoard(int boardX, int boardY) {
		addCell(0, 0, 2, 5, 13, 0, 0);
		addEdge(0, 2, 0, 2);
		addCell(1, 0, 4, 4, 13, 0, 0);
		addEdge(0, 4, 0, 1);
		int col;

		for(col = 0; col < 7; ++col) {
			addCell(col + 2, col + 1, 0, 4, 13, 1, 0);
		}

		// cells 9 to 36 form four rows of seven reserve cells
		for(int i = 0; i < 28; ++i) {
			addCell(i + 9, 1 + i % 7, 1 + i / 7, 4, 13, 1, 0);
		}

		setupBoard(new int[]{0, 0, 0, 0, 0}, boardX, boardY, true, true);
	}

	protected final void resetLevel() {
		refillTarget = -1;
		setSelection(19);
		// Seven suit passes of ranks 1 to 11 give 77 cards; the suit field is pass & 3, so passes 4
		// to 6 repeat suits 0 to 2.
		Cell pile = cells[0];
		pile.clear();

		// card value: suit in the upper bits, rank in the low four bits
		int pass;
		for(pass = 0; pass < 7; ++pass) {
			for(int rank = 1; rank <= 11; ++rank) {
				pile.add(((pass & 3) << 4) + rank);
			}
		}

		// The seven rank-12 cards are added only after shuffle() runs on the first 77 cards.
		pile.shuffle();
		for(pass = 0; pass < 7; ++pass) {
			pile.add(((pass & 3) << 4) + 12);
		}

		offeredHelpers = 0;
	}
	protected final void onDirectionKey(int key, int dir) {
		if(moveCursor(key, dir, 1)) {
			updateMark();
		}

	}

	protected final void onSelectKey() {
		if(pendingCell.count > 0) {
			commitPending();
			// After a drop, the goal stack is refilled from the pile only when it is empty and the
			// card did not return to the cell it was lifted from.
			if(cells[1].count == 0 && cells[0].count > 0 && focus != hoverIndex) {
				moveCell(0, 1, 1, true);
			}

			// Any committed drop clears a pending refill target.
			refillTarget = -1;
		} else if(focus == 0) {
			nextMove();
		} else if(focus == 1) {
			liftOrPutBack();
		} else if(focus >= 9) {
			if(refillTarget < 0) {
				liftOrPutBack();
			} else if(cells[focus].count > 0) {
				moveCell(focus, refillTarget, 1, true);
			}
		}

	}

	protected final void onKeyPressed(int key) {
		if(key == '3') {
			// Only the goal stack and the first reserve row, cells 9 to 15, can show move hints.
			if(focus == 1 || focus >= 9 && focus < 16) {
				playOrHint(focus, -1, 2, 7, false);
			}
		}

	}

	protected final void onFocus(boolean focused) {
	}

	protected final void onTick() {
		if(!isBusy()) {
			onSelectKey();
		}

	}

	protected final void onHelperStart() {
	}

	protected final void onHelperEnd() {
	}

	protected final void nextMove() {
		if(refillTarget < 0 && cells[0].count > 0) {
			moveCell(0, 1, 1, true);
		}

	}

	protected final void onLanded(int index, boolean counts) {
		if(index >= 2 && index < 9) {
			advanceCell(index, true, false, counts);
		}

	}
	protected final void updateHighlights() {
		updateMark();
		if(this.pendingCell.count > 0) {
			int card = this.pendingCell.values[0];
			boolean fromGoal = this.hoverIndex == 1;
			// Non-reserve hover indexes give -1, so only the fromGoal test can open reserve rows.
			int hoverRow = this.hoverIndex < 9 ? -1 : (this.hoverIndex - 9) / 7;

			for(int index = 0; index < this.cells.length; ++index) {
				boolean allowed = false;
				Cell cell = this.cells[index];
				int value = cell.value();
				// Only used when index is 9 or more; row runs from 0 to 3.
				int row = (index - 9) / 7;
				if(this.hoverIndex == index) {
					allowed = true;
				} else if(index >= 9) {
					// reserve cells one row above the lifted card, or the last row when lifted from the goal stack
					if(hoverRow == row + 1 || fromGoal && row == 3) {
						allowed = cell.count > 0 && this.canStack(card, value);
					}
				} else if(index >= 2) {
					// A row cell accepts the card only when it was lifted from the goal stack or
					// the first reserve row, and canDrop allows it.
					allowed = !(!fromGoal && hoverRow != 0 || !this.canDrop(value, card));
				}

				this.cells[index].locked = !allowed;
			}
		} else {
			// With nothing lifted and no moves left, the first empty reserve cell is refilled:
			// from the goal stack or pile when it is in the last row, otherwise by choosing a card
			// from the row below.
			if(!hasMoves()) {
				boolean found = false;
				int emptyIndex = 0;
				int row = 0;

				// first empty reserve cell, searched row by row
				search:
				for(; row < 4; ++row) {
					for(int column = 0; column < 7; ++column) {
						emptyIndex = row * 7 + column + 9;
						if(this.cells[emptyIndex].count == 0) {
							found = true;
							break search;
						}
					}
				}

				this.refillTarget = -1;

				if(found) {
					if(row == 3) {
						if(this.cells[1].count > 0) {
							pickCell(1, emptyIndex, 1, true);
						} else if(this.cells[0].count > 0) {
							pickCell(0, emptyIndex, 1, true);
						}
					} else {
						for(int column = 0; column < 7; ++column) {
							if(this.cells[(row + 1) * 7 + column + 9].count > 0) {
								this.refillTarget = emptyIndex;
								// Cursor goes to the middle column (offset 3) of the row below.
								this.setSelection((row + 1) * 7 + 9 + 3);
								break;
							}
						}
					}
				}
			}

			for(int index = 0; index < this.cells.length; ++index) {
				// While a refill target is set, every cell outside the row below it is locked;
				// otherwise nothing is locked.
				this.cells[index].locked = this.refillTarget >= 0 && (index - 9) / 7 != (this.refillTarget - 9) / 7 + 1;
			}
		}

	}

	protected final boolean tryAutoMove(boolean demo) {
		if(cells[1].count == 0 && cells[0].count > 0) {
			nextMove();
			return true;
		} else {
			return false;
		}
	}

	protected final int checkWin(boolean repeat) {
		// The cursor is restored when no move is found so a failed search leaves it where it
		// started.
		int savedCursor = autoSource;

		while(canStep()) {
			if(!repeat) {
				break;
			}

			stepOnce();
		}

		if(cellsHold(84, 2, 7)) {
			return 5;
		} else {
			autoSource = savedCursor;
			stepOnce();
			return 0;
		}
	}

	public final boolean isLevelComplete(int mode) {
		if(mode == 5) {
			progress = 0;

			for(int index = 2; index < 9; ++index) {
				progress += cells[index].count;
			}

			// Each of the seven row cells holds one card at the start, so progress counts only
			// cards added; for example counts totalling 19 give 12.
			progress -= 7;
			return progress >= GameConfig.goalTarget;
		} else {
			// Outside mode 5 the level ends when cellsHold finds all 84 cards on the queens or the
			// step limit is passed; a timerLimit of -1 means no limit.
			return cellsHold(84, 2, 7) || GameConfig.timerLimit > -1 && steps > GameConfig.timerLimit;
		}
	}

	public final void saveState(DataOutputStream stream) {
	}

	public final void loadState(DataInputStream stream) {
	}
}
