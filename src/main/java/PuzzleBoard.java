import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class PuzzleBoard extends BaseGame
{
    /**
     * Parallel to frameDelays; index i of each array belongs to the same animation frame, so both
     * must keep the same length.
     */
    private static final int[] frameSteps = {1, 3, 7, 13};
    private static final int[] frameDelays = {5, 10, 10, 15};

    public PuzzleBoard()
    {
        // Passes the two frame tables to the base class together; their lengths must match the
        // count argument 4 just before them.
        super(
            5, Platform.getText(224), 65542,
            100, 50,
            4, frameSteps, frameDelays, 12, 2, 7);
    }

    public final void layoutGrid(int cellWidth, int cellHeight)
    {
        // Pile 1's first parameter holds 4096 only while the grid is laid out and is set back to 1
        // afterwards, so the layout sees a different value than play does.
        pileParams[1][0] = 4096;
        setupPile(1, 0, 0, 2, 13, 16, 0);

        // Piles 2-5
        for (int col = 0; col < 4; col++) {
            // The four piles 2-5 take columns 3-6 of row 0 and are the piles the win checks test
            // as foundations.
            setupPile(2 + col, col + 3, 0, 4, 0, 0, 0);
        }
        // Piles 6-11
        for (int i = 0; i < 6; i++) {
            // The six piles 6-11 take columns 1-6 of row 1.
            setupPile(6 + i, i + 1, 1, 2, 13, 6, 0);
        }
        // Lays out piles 0 through 12 with the parameters set above, so every setupPile call must
        // come before this line.
        layoutPiles(new int[] {0, 12}, cellWidth, cellHeight, true, true);
        // Restores the play-time value of pile 1 after layout.
        pileParams[1][0] = 1;
        pileParams[0][0] = 4096;
    }

    protected final void reset()
    {
        selectPile(6);
        // Deals from pile 0 before the start pile, cursor and deal values are set below.
        deal(piles[0], 1);
        startPile = 6;
        startCursor = 6;
        startDeal = 3;
    }

    protected final void handleInput(int key, int gameAction)
    {
        // Only pile 1 gets horizontal key handling (mode 2), and only there is the game action
        // passed on as a direction.
        int curY = (cursorPile == 1) ? 1 : 0;
        int mode = (curY != 0) ? 2 : 0;
        if (handleKey(key, gameAction, mode)) {
            moveCursor(true, (curY != 0) ? gameAction : 0);
        }
    }

    /**
     * Sets rangeStart, rangeEnd and cardIndex for the cursor pile. On pile 1 a dx of -1 moves to
     * the last card, 1 to the first and anything else to the middle; with 5 cards the middle is
     * index 2. With activate false the index is only clamped below the count.
     */
    private void moveCursor(boolean activate, int dx)
    {
        if (GameConfig.touchInput) {
            if (demoMode) {
                int rc = piles[cursorPile].count;
                // Two decrements that stop at 0 leave the range two cards short of the pile end; a
                // 5-card pile gives rangeEnd 3, and a 1-card pile gives 0.
                if (rc > 0) rc--;
                if (rc > 0) rc--;
                rangeEnd = rc; rangeStart = 0; cardIndex = 0;
            }
            else if (freeMode) {
                if (cursorPile != 1) {
                    int rc = piles[cursorPile].count;
                    if (rc > 0) rc--;
                    rangeStart = rc; rangeEnd = rc; cardIndex = rc;
                }
                else {
                    rangeStart = 0;
                    int rc = piles[1].count;
                    if (rc > 0) rc--;
                    rangeEnd = rc;
                    Cell cell = piles[1];
                    int nb = cell.count;
                    if (activate) {
                        switch (dx) {
                            case -1: cardIndex = nb - 1; break;
                            case 1: cardIndex = 0; break;
                            default: cardIndex = nb / 2; break;
                        }
                    }
                    else {
                        if (cardIndex >= nb) {
                            // On an empty pile this gives -1, which processMoves raises to 0
                            // before picking a card up.
                            cardIndex = nb - 1;
                        }
                    }
                }
            }
        }
        else if (cursorPile == 1) {
            rangeStart = 0;
            int rc = piles[1].count;
            if (rc > 0) rc--;
            rangeEnd = rc;
            Cell cell = piles[1];
            int nb = cell.count;
            if (activate) {
                switch (dx) {
                    case -1: cardIndex = nb - 1; break;
                    case 1: cardIndex = 0; break;
                    default: cardIndex = nb / 2; break;
                }
            }
            else {
                if (cardIndex >= nb) {
                    cardIndex = nb - 1;
                }
            }
        }
        else {
            placeCursor(1, activate, 6, 6);
        }
    }

    /**
     * While holding cards this drops them. A drop onto another enabled pile puts the cards back on
     * their source first and then replays the move through commitMove, so the move is recorded as
     * a normal move. With nothing held it picks up one card, and only from pile 1.
     */
    protected final void processMoves()
    {
        if (heldCards.count > 0) {
            if (!piles[cursorPile].disabled) {
                int moves = heldCards.count;
                if (sourcePile != cursorPile) {
                    if (sourcePile == 1) {
                        // A card from pile 1 goes back to its own index, so the single-card move
                        // keeps its place in the pile.
                        piles[sourcePile].insertAt(sourceIndex, heldCards.removeAt(0));
                        commitMove(sourcePile, sourceIndex, cursorPile, 1);
                    } else {
                        heldCards.moveTo(piles[sourcePile], moves);
                        commitMove(sourcePile, -1, cursorPile, moves);
                    }
                }
                else {
                    cancelHeld();
                }
                // Whatever the outcome, the drop clears every pile's disabled flag, the one set by
                // updateAvailability.
                for (int i = 0; i < 12; i++) {
                    piles[i].disabled = false;
                }
            }
            if (freeMode) {
                if (sourcePile != cursorPile) {
                    setState(nextState);
                    return;
                }
            }
        }
        else {
            Cell bc = piles[cursorPile];
            if (cursorPile != 1) {
                // In demo mode a press on piles 6-11 runs autoMove and then leaves to the next
                // state.
                if (demoMode && cursorPile >= 6) {
                    autoMove(cursorPile, cursorPile, cardIndex);
                    setState(nextState);
                    return;
                }
                defaultAction();
                return;
            }
            // Pick up the card at the cursor
            if (bc.count > 0) {
                if (cardIndex < 0) {
                    cardIndex = 0;
                }
                Cell cell = heldCards;
                int from = cursorPile;
                int pos = cardIndex;
                cell.add(bc.removeAt(pos));
                sourcePile = from;
                sourceIndex = pos;
                // Removing the last card leaves the cursor past the end, so it is pulled back to
                // the new top, or to 0 when the pile is empty.
                if (cardIndex >= bc.count) {
                    cardIndex = GfxUtil.max(0, bc.count - 1);
                }
                updateAvailability();
            }
        }
    }

    /**
     * With cards held, drops them on the first enabled pile other than their source, checking
     * foundations 2-5 before piles 6-11. If no pile fits, it falls through to processMoves.
     */
    protected final void advanceTurn()
    {
        Cell pc = heldCards;
        if (pc.count > 0) {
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
                if (!piles[b].disabled) {
                    pc = heldCards;
                    if (b != sourcePile) {
                        int moves = pc.count;
                        if (sourcePile == 1) {
                            piles[sourcePile].insertAt(sourceIndex, heldCards.removeAt(0));
                            commitMove(sourcePile, sourceIndex, b, 1);
                        }
                        else {
                            heldCards.moveTo(piles[sourcePile], moves);
                            commitMove(sourcePile, -1, b, moves);
                        }
                        for (int j = 0; j < 12; j++) {
                            piles[j].disabled = false;
                        }
                        updateAvailability();
                        return;
                    }
                }
            }
        }
        processMoves();
    }

    protected final void clampCursor(int curX)
    {
        boolean injury = false;

        if (curX == 51) {
            for (int b = 6; b <= 11; b++) {
                // The expression b == 1 is never true for b in 6-11, so the index passed is always
                // -1.
                if (tryMove(b, ((b == 1) ? 1 : 0) != 0 ? cardIndex : -1, 2, 4, true)) {
                    injury = true;
                    break;
                }
            }
        }

        // If a move succeeded, one card counts as gone from the cursor pile before cardIndex is
        // clamped.
        int nb = piles[cursorPile].count - ((injury) ? 1 : 0);
        if (cardIndex >= nb) {
            cardIndex = GfxUtil.max(0, nb - 1);
        }
    }

    protected final void selectGroup(int group, boolean windows)
    {
        // Only the foundation piles 2-5 are refreshed; any other group is ignored.
        if (group < 2 || group >= 6) {
            return;
        }
        refreshPile(group, true, true, windows);
    }

    /**
     * Calls moveCursor(false, 0) first to clamp the cursor, then marks every pile that cannot take
     * the current action as disabled.
     */
    protected final void updateAvailability()
    {
        moveCursor(false, 0);

        for (int b = 0; b < 12; b++) {
            boolean available = false;
            Cell cell = piles[b];
            if (PuzzleBoard.heldCards.count == 0) {
                available = (cell.count > 0);
            }
            else {
                int card = PuzzleBoard.heldCards.cards[0];
                // The low four bits of the card are compared with 1 when testing an empty
                // foundation, so only a card whose low nibble is 1 can start one.
                int color = card & 0x0F;
                if (sourcePile == b) {
                    available = true;
                }
                else if (b >= 6) {
                    available = (cell.count == 0) ? true : canStack(cell.top(), card);
                }
                else if (b >= 2) {
                    // A foundation takes one card at a time; a run of several held cards is only
                    // accepted when the pile is empty.
                    available = (cell.count == 0 && color == 1) || (PuzzleBoard.heldCards.count == 1 && canPlace(card, cell.top()));
                }
            }

            piles[b].disabled = !available;
        }

        // In this mode piles 6-11 always accept
        if (freeMode) {
            for (int b = 6; b < 12; b++) {
                piles[b].disabled = false;
            }
        }
    }

    private static void commitMove(int from, int target, int dest, int count)
    {
        beginMove();
        // A target of -1 means a moveCards call over count cards; any other value is the index of
        // a single card inside the source pile.
        if (target != -1) {
            moveCard(from, dest, target, true);
        } else {
            moveCards(from, dest, count, true);
        }
        endMove();
    }

    protected final int flushQueue(boolean blocked)
    {
        // Run pending automatic moves before checking for a win
        while (hasPending() && blocked) {
            runAutoMove();
        }

        if (isSolved(52, 2, 4)) {
            return 5;
        }
        return 0;
    }

    protected final boolean hasPending()
    {
        return hasAutoMoves(6, 6, 2, 4);
    }

    public final boolean isWinningPattern(int obj)
    {
        if (obj == 11) {
            // Goal 11 is also met when a turn limit is set (greater than -1) and turnCount has
            // passed it.
            return isSolved(52, 2, 4) || (GameConfig.turnLimit > -1 && turnCount > GameConfig.turnLimit);
        }

        // Top ranks of piles 2-5, -1 for an empty pile
        int[] ranks = new int[4];
        runLength = 0;
        for (int p = 2; p < 6; p++) {
            if (piles[p].count == 0) {
                ranks[p - 2] = -1;
            }
            else {
                // The rank is the low four bits of the top card.
                ranks[p - 2] = piles[p].top() & 0x0F;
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
        // count 2 and become runLength 3.
        for (int n = 0; n < 3; n++) {
            if (ranks[n] == ranks[n + 1] - 1) {
                runLength++;
            }
        }
        // Turns the count of pairs into a count of cards; a count of 0 stays 0.
        if (runLength > 0) {
            runLength++;
        }
        return runLength == GameConfig.targetRun;
    }

    public final void save(DataOutputStream dataOutputStream)
    {
    }

    public final void load(DataInputStream dataInputStream)
    {
    }

    protected final void autoAdvance()
    {
        // Leave an empty pile automatically
        if (cursorPile >= 2 && cursorPile < 6 && piles[cursorPile].count == 0) {
            handleInput(0, -1);
            endTurn();
        }
        updateAvailability();
    }

    protected final void prepareRound()
    {
        if (demoMode) {
            // Only piles 6-11 holding more than one card stay enabled
            int count = 0;
            for (int b = 0; b < 12; b++) {
                // b >= 12 never holds inside this loop; the test that matters is b < 6 or a pile
                // with at most one card.
                if (b < 6 || b >= 12 || piles[b].count <= 1) {
                    piles[b].disabled = true;
                }
                if (!piles[b].disabled) {
                    // Only the first enabled pile is selected.
                    if (count == 0) {
                        selectPile(b);
                        count++;
                    }
                }
            }
        }
        else if (cursorPile >= 2 && cursorPile < 6 && piles[cursorPile].count == 0) {
            // Leave an empty pile automatically
            handleInput(0, 1);
            endTurn();
        }
        moveCursor(false, 0);
    }

    protected final void onPause(boolean pause)
    {
    }
}
