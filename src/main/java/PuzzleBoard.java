import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class PuzzleBoard extends BaseGame
{
    /**
     * Foundation sizes that pay a bonus, parallel to bonuses, the bonus points; both must keep
     * the same length.
     */
    private static final int[] stepValues = {1, 3, 7, 13};
    private static final int[] bonuses = {5, 10, 10, 15};

    public PuzzleBoard()
    {
        // Win bonus 100, 50 points per helper, 4 foundations, the bonus tables, 12 cells in a grid of
        // 2 rows and 7 columns.
        super(
            5, Platform.getText(224), 65542,
            100, 50,
            4, stepValues, bonuses, 12, 2, 7);
    }

    public final void buildBoard(int x, int y)
    {
        // Pile 1's first parameter holds 4096, so setupBoard fans it sideways.
        pileParams[1][0] = 4096;
        addCell(1, 0, 0, 2, 13, 16, 0);

        // Piles 2-5
        for (int col = 0; col < 4; col++) {
            // The four piles 2-5 take columns 3-6 of row 0 and are the piles the win checks test
            // as foundations.
            addCell(2 + col, col + 3, 0, 4, 0, 0, 0);
        }
        // Piles 6-11
        for (int i = 0; i < 6; i++) {
            // The six piles 6-11 take columns 1-6 of row 1.
            addCell(6 + i, i + 1, 1, 2, 13, 6, 0);
        }
        // Lays out the piles with the parameters set above, so every addCell call must come before
        // this line.
        setupBoard(new int[] {0, 12}, x, y, true, true);
    }

    protected final void resetLevel()
    {
        setSelection(6);
        // Fills pile 0, which the engine deals from, before the row and helper values are set below.
        addShuffledDecks(cells[0], 1);
        rowStart = 6;
        rowCount = 6;
        offeredHelpers = 3;
    }

    protected final void onDirectionKey(int key, int dir)
    {
        // Only pile 1 gets horizontal key handling (mode 2), and only there is dir passed on to
        // placeMark.
        boolean sideways = focus == 1;
        int mode = sideways ? 2 : 0;
        if (moveCursor(key, dir, mode)) {
            placeMark(true, sideways ? dir : 0);
        }
    }

    /**
     * Sets selectionStart, selectionEnd and mark for the cursor pile. On pile 1 a dx of -1 moves to
     * the last card, 1 to the first and anything else to the middle; with 5 cards the middle is
     * index 2. With activate false the index is only clamped below the count.
     */
    private void placeMark(boolean activate, int dx)
    {
        if (GameConfig.helperActive) {
            if (leftHelperOn) {
                int last = cells[focus].count;
                // Two decrements that stop at 0 leave the range two cards short of the pile end; a
                // 5-card pile gives selectionEnd 3, and a 1-card pile gives 0.
                if (last > 0) last--;
                if (last > 0) last--;
                selectionEnd = last; selectionStart = 0; mark = 0;
            }
            else if (rightHelperOn) {
                if (focus != 1) {
                    int last = cells[focus].count;
                    if (last > 0) last--;
                    selectionStart = last; selectionEnd = last; mark = last;
                }
                else {
                    selectionStart = 0;
                    int last = cells[1].count;
                    if (last > 0) last--;
                    selectionEnd = last;
                    int count = cells[1].count;
                    if (activate) {
                        switch (dx) {
                            case -1: mark = count - 1; break;
                            case 1: mark = 0; break;
                            default: mark = count / 2; break;
                        }
                    }
                    else {
                        if (mark >= count) {
                            // On an empty pile this gives -1, which onSelectKey raises to 0
                            // before picking a card up.
                            mark = count - 1;
                        }
                    }
                }
            }
        }
        else if (focus == 1) {
            selectionStart = 0;
            int last = cells[1].count;
            if (last > 0) last--;
            selectionEnd = last;
            int count = cells[1].count;
            if (activate) {
                switch (dx) {
                    case -1: mark = count - 1; break;
                    case 1: mark = 0; break;
                    default: mark = count / 2; break;
                }
            }
            else {
                if (mark >= count) {
                    mark = count - 1;
                }
            }
        }
        else {
            setMarkRange(1, activate, rowStart, rowCount);
        }
    }

    /**
     * While holding cards this drops them. A drop onto another enabled pile puts the cards back on
     * their source first and then replays the move through commitMove, so the move is recorded as
     * a normal move. With nothing held it picks up the card at the cursor on pile 1, and the run
     * from the mark up on the other piles.
     */
    protected final void onSelectKey()
    {
        if (pendingCell.count > 0) {
            if (!cells[focus].locked) {
                int n = pendingCell.count;
                if (hoverIndex != focus) {
                    if (hoverIndex == 1) {
                        // A card from pile 1 goes back to its own index, so the single-card move
                        // keeps its place in the pile.
                        cells[hoverIndex].insertAt(sourceIndex, pendingCell.removeAt(0));
                        commitMove(hoverIndex, sourceIndex, focus, 1);
                    } else {
                        pendingCell.moveTo(cells[hoverIndex], n);
                        commitMove(hoverIndex, -1, focus, n);
                    }
                }
                else {
                    liftOrPutBack();
                }
                // Whatever the outcome, the drop clears every pile's locked flag, the one set by
                // updateHighlights.
                for (int i = 0; i < 12; i++) {
                    cells[i].locked = false;
                }
            }
            if (rightHelperOn) {
                if (hoverIndex != focus) {
                    endHelper(stateBeforeHelper);
                    return;
                }
            }
        }
        else {
            Cell pile = cells[focus];
            if (focus != 1) {
                // With the left helper a press on piles 6-11 moves the marked card to the top of
                // its pile and ends the helper.
                if (leftHelperOn && focus >= 6) {
                    moveFromIndex(focus, focus, mark);
                    endHelper(stateBeforeHelper);
                    return;
                }
                liftOrPutBack();
                return;
            }
            // Pick up the card at the cursor
            if (pile.count > 0) {
                if (mark < 0) {
                    mark = 0;
                }
                pendingCell.add(pile.removeAt(mark));
                hoverIndex = focus;
                sourceIndex = mark;
                // Removing the last card leaves the cursor past the end, so it is pulled back to
                // the new top, or to 0 when the pile is empty.
                if (mark >= pile.count) {
                    mark = GfxUtil.max(0, pile.count - 1);
                }
                updateHighlights();
            }
        }
    }

    /**
     * With cards held, drops them on the first enabled pile other than their source, checking
     * foundations 2-5 before piles 6-11. If no pile fits, it falls through to onSelectKey.
     */
    protected final void nextMove()
    {
        Cell held = pendingCell;
        if (held.count > 0) {
            for (int i = 0; i < 12; i++) {
                int b;
                if (i < 4) {
                    b = i + 2;
                }
                else if (i < 10) {
                    // i values 4-9 map to piles 6-11; i values 10 and 11 are skipped.
                    b = i - 4 + 6;
                }
                else {
                    continue;
                }
                if (!cells[b].locked) {
                    if (b != hoverIndex) {
                        int n = held.count;
                        if (hoverIndex == 1) {
                            cells[hoverIndex].insertAt(sourceIndex, pendingCell.removeAt(0));
                            commitMove(hoverIndex, sourceIndex, b, 1);
                        }
                        else {
                            pendingCell.moveTo(cells[hoverIndex], n);
                            commitMove(hoverIndex, -1, b, n);
                        }
                        for (int j = 0; j < 12; j++) {
                            cells[j].locked = false;
                        }
                        updateHighlights();
                        return;
                    }
                }
            }
        }
        onSelectKey();
    }

    protected final void onKeyPressed(int key)
    {
        boolean moved = false;

        if (key == '3') {
            for (int b = 6; b <= 11; b++) {
                if (playOrHint(b, -1, 2, 4, true)) {
                    moved = true;
                    break;
                }
            }
        }

        // If a move succeeded, one card counts as gone from the cursor pile before mark is
        // clamped.
        int count = cells[focus].count - ((moved) ? 1 : 0);
        if (mark >= count) {
            mark = GfxUtil.max(0, count - 1);
        }
    }

    protected final void onLanded(int index, boolean counts)
    {
        // Only cards put on the foundation piles 2-5 score; any other pile is ignored.
        if (index < 2 || index >= 6) {
            return;
        }
        advanceCell(index, true, true, counts);
    }

    /**
     * Calls placeMark(false, 0) first to clamp the cursor, then locks every pile that cannot
     * take the current action.
     */
    protected final void updateHighlights()
    {
        placeMark(false, 0);

        for (int b = 0; b < 12; b++) {
            boolean available = false;
            Cell cell = cells[b];
            if (PuzzleBoard.pendingCell.count == 0) {
                available = (cell.count > 0);
            }
            else {
                int card = PuzzleBoard.pendingCell.values[0];
                // The low four bits of the card are compared with 1 when testing an empty
                // foundation, so only a card whose low nibble is 1 can start one.
                int rank = card & 0x0F;
                if (hoverIndex == b) {
                    available = true;
                }
                else if (b >= 6) {
                    available = cell.count == 0 || canStack(cell.value(), card);
                }
                else if (b >= 2) {
                    // A foundation takes one card at a time; a run of several held cards is only
                    // accepted when the pile is empty.
                    available = (cell.count == 0 && rank == 1) || (PuzzleBoard.pendingCell.count == 1 && canDrop(card, cell.value()));
                }
            }

            cells[b].locked = !available;
        }

        // With the right helper piles 6-11 always accept
        if (rightHelperOn) {
            for (int b = 6; b < 12; b++) {
                cells[b].locked = false;
            }
        }
    }

    private static void commitMove(int from, int index, int to, int count)
    {
        beginMove();
        // An index of -1 means a moveCell call over count cards; any other value is the index of
        // a single card inside the source pile.
        if (index != -1) {
            moveFromIndex(from, to, index);
        } else {
            moveCell(from, to, count, true);
        }
        endMove();
    }

    protected final int checkWin(boolean repeat)
    {
        // Run pending automatic moves before checking for a win
        while (canStep() && repeat) {
            stepOnce();
        }

        if (cellsHold(52, 2, 4)) {
            return 5;
        }
        return 0;
    }

    protected final boolean canStep()
    {
        return hasAutoMoves(6, 6, 2, 4);
    }

    public final boolean isLevelComplete(int mode)
    {
        if (mode == 11) {
            // Goal 11 is also met when a turn limit is set (greater than -1) and steps has passed
            // it.
            return cellsHold(52, 2, 4) || (GameConfig.timerLimit > -1 && steps > GameConfig.timerLimit);
        }

        // Top ranks of piles 2-5, -1 for an empty pile
        int[] ranks = new int[4];
        progress = 0;
        for (int p = 2; p < 6; p++) {
            if (cells[p].count == 0) {
                ranks[p - 2] = -1;
            }
            else {
                // The rank is the low four bits of the top card.
                ranks[p - 2] = cells[p].value() & 0x0F;
            }
        }
        // A bubble sort of the four ranks; four passes are more than the three needed for four
        // items.
        for (int pass = 0; pass < 4; pass++) {
            for (int n = 0; n < 3; n++) {
                if (ranks[n] > ranks[n + 1]) {
                    int swap = ranks[n];
                    ranks[n] = ranks[n + 1];
                    ranks[n + 1] = swap;
                }
            }
        }
        // The count is of neighbour pairs one rank apart, not of one longest run. Ranks 2,3,5,6
        // count 2 and become progress 3.
        for (int n = 0; n < 3; n++) {
            if (ranks[n] == ranks[n + 1] - 1) {
                progress++;
            }
        }
        // Turns the count of pairs into a count of cards; a count of 0 stays 0.
        if (progress > 0) {
            progress++;
        }
        return progress == GameConfig.goalTarget;
    }

    public final void saveState(DataOutputStream dataOutputStream)
    {
    }

    public final void loadState(DataInputStream dataInputStream)
    {
    }

    protected final void onHelperEnd()
    {
        // Leave an empty pile automatically
        if (focus >= 2 && focus < 6 && cells[focus].count == 0) {
            onDirectionKey(0, -1);
            syncSpot();
        }
        updateHighlights();
    }

    protected final void onHelperStart()
    {
        if (leftHelperOn) {
            // Only piles 6-11 holding more than one card stay enabled
            int count = 0;
            for (int b = 0; b < 12; b++) {
                // b >= 12 never holds inside this loop; the test that matters is b < 6 or a pile
                // with at most one card.
                if (b < 6 || b >= 12 || cells[b].count <= 1) {
                    cells[b].locked = true;
                }
                if (!cells[b].locked) {
                    // Only the first enabled pile is selected.
                    if (count == 0) {
                        setSelection(b);
                        count++;
                    }
                }
            }
        }
        else if (focus >= 2 && focus < 6 && cells[focus].count == 0) {
            // Leave an empty pile automatically
            onDirectionKey(0, 1);
            syncSpot();
        }
        placeMark(false, 0);
    }

    protected final void onFocus(boolean focused)
    {
    }
}
