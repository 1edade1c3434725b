/*
 * Runs a level-select menu laid out as panels of two rows by four level tiles, with an optional
 * first panel holding one extra level. setKey records key presses and releases as bits in
 * keyState, and command events in pendingCommand. update consumes that input at most once per 16
 * ticks: it moves the cursor, converts it into selectedIndex, animates panel scrolling and the
 * scrolling label, and returns 26 on select or 27 on command 5. paint draws titles, tiles, the
 * label and the cursor from that shared state. loadLabels(0) must run before prepare or update,
 * because it is the only place font is assigned.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuScreen
{
    /**
     * Bits as update reads them: 1 left, 2 right, 4 up, 8 down, 16 select.
     */
    private static int keyState;        // held direction/select key bits
    /**
     * -1 means no command; update treats 0 as select and 5 as leaving the menu, and reset restores
     * -1.
     */
    private static int pendingCommand = -1; // command id from a type 3 event
    private int panelCount;             // number of panels (+1 with the extra level)
    private int extraCount;             // 1 if the extra level panel is shown
    private int panel;                  // panel index
    private int tileRow;                // row within the panel, 0..1
    private int column;                 // column within the panel, 0..3
    private int labelWidth;             // pixel width of current label
    private BitmapFont font;
    /**
     * Set by prepare and loadLabels(0), so the next update registers soft commands 0 and 5 again.
     */
    private boolean needsRefresh;       // handled on the next update

    // Label scrolling animation
    private int ticks;         // total elapsed ticks
    private int labelDelay;    // delay before the label starts scrolling (2s), then stays 2000+
    private int labelX;        // fixed-point <<8 x of the scrolling label

    /**
     * At rest this is -(panel*screenWidth)<<8; with screenWidth 240 and panel 2 that is -122880.
     */
    private int scrollOffset;       // fixed-point <<8 panel scroll position
    /**
     * update adds velocity*step/1000, so ±256000 moves 256*step, one pixel per tick; a 16-tick
     * step moves 16 px.
     */
    private int scrollVelocity;     // fixed-point <<8 scroll velocity

    /**
     * Slot 0 is the extra panel's title and slots 1-4 the normal panels; all are filled by
     * loadLabels(0).
     */
    private String[] panelTitles = new String[5];
    /**
     * Slots 0-31 are the levels; slot 32 copies the extra level's label.
     */
    private String[] itemLabels = new String[33];  // level names

    /**
     * Indexed [tileRow][panel]; paint ORs the entry with column bits to build the card code.
     */
    private static final int[][] tileRanks = { { 2, 6, 10, 13 }, { 3, 7, 11, 1 } };

    /**
     * 0-31 for a normal level, 32 for the extra level; paint shows its label.
     */
    public static int selectedIndex;

    /**
     * Set on select; from then on paint draws nothing.
     */
    public static boolean exited;

    /**
     * Returns 0 on an ordinary frame, 26 after select (with exited set) and 27 after command 5.
     */
    public final int update(int delta)
    {
        ticks += delta;
        if (needsRefresh)
        {
            Platform.clearCommands();
            Platform.setCommand(0, 0);
            Platform.setCommand(5, 0);
            needsRefresh = false;
        }

        // Frames run only once 16 ticks have gathered; smaller deltas just accumulate.
        tickAccum += delta;
        if (tickAccum < 16)
        {
            return 0;
        }

        int step;
        // The step is capped, and the remainder is dropped when tickAccum is cleared; an
        // accumulated 500 gives a step of 333.
        if ((step = tickAccum) > 333)
        {
            step = 333;
        }
        tickAccum = 0;

        // Input is read only while no scroll is running; held bits wait in keyState until it ends.
        if (scrollVelocity == 0)
        {
            // Left
            if ((keyState & 1) != 0)
            {
                column--;
                // On panel 0 the column stops at 0.
                if ((panel > 0) && (column < 0))
                {
                    // Scroll to the previous panel
                    panel--;
                    column = 3;
                    scrollVelocity = 256000;
                }
                else if (column == -1)
                {
                    column = 0;
                }
            }
            // Right
            else if ((keyState & 2) != 0)
            {
                column++;
                // When the extra panel is shown, a right press on panel 0 always scrolls to panel
                // 1, because that panel has a single tile.
                if ((((panel < (panelCount - 1)) && (column == 4))
                        || ((panel == 0) && (GameConfig.lastLevelChallenge > -1) && Resources.saveEnabled)))
                {
                    // Scroll to the next panel
                    panel++;
                    column = 0;
                    scrollVelocity = -256000;
                }
                else if (column == 4)
                {
                    column = 3;
                }
            }
            // Vertical keys are checked even after a horizontal move, but select and command 5 are
            // checked only when neither up nor down is held.
            if ((keyState & 4) != 0)
            {
                if (tileRow > 0)
                {
                    tileRow--; // Row up
                }
            }
            else if ((keyState & 8) != 0)
            {
                if (tileRow < 1)
                {
                    tileRow++; // Row down
                }
            }
            else if (((keyState & 16) != 0) || (pendingCommand == 0)) // select
            {
                // Clears the input so the same select is not acted on again.
                reset();
                if (Resources.saveEnabled)
                {
                    // Selecting on the extra panel reports the extra level's real index; selecting
                    // anywhere else drops the extra level by setting it to -1.
                    if ((GameConfig.lastLevelChallenge > -1) && (panel == 0))
                    {
                        selectedIndex = GameConfig.lastLevelChallenge;
                    }
                    else
                    {
                        GameConfig.lastLevelChallenge = -1;
                    }
                }
                exited = true;
                return 26;
            }
            else if (pendingCommand == 5)
            {
                reset();
                return 27;
            }
            // Any held bit recomputes the selection, and the reset below then clears every bit, so
            // a press moves one step until setKey sets it again.
            if (keyState > 0)
            {
                if ((GameConfig.lastLevelChallenge > -1) && Resources.saveEnabled)
                {
                    // Panel 0 holds the extra level, stored at index 32
                    if (panel == 0)
                    {
                        selectedIndex = 32;
                    }
                    else
                    {
                        // The extra panel moves the normal levels one panel to the right; for
                        // example panel 1, tile row 1, column 2 gives 4 + 2 + 0 = 6.
                        selectedIndex = (tileRow << 2) + column + ((panel - 1) << 3);
                    }
                }
                else
                {
                    // Each panel holds 8 levels, 4 per tile row; for example panel 2, tile row 0,
                    // column 3 gives 3 + 16 = 19.
                    selectedIndex = (tileRow << 2) + column + (panel << 3);
                }

                labelWidth = font.stringWidth(itemLabels[selectedIndex]); // recompute label width
                labelX = 1280;                                           // label back to x 5 (5*256)
                labelDelay = 0;                                          // restart the scroll delay
                reset();
            }
        }
        // The delay grows only to 2000; after that the label keeps scrolling on every frame.
        if (labelDelay < 2000)
        {
            labelDelay += step;
        }
        if (labelDelay >= 2000)
        {
            // Once the label's right edge is past x 0, it wraps to the right screen edge; with
            // width 100 this happens at x -101.
            labelX -= GfxUtil.scaleSpeed(50, step);
            if (((labelX >> 8) + labelWidth) < 0) labelX = GfxUtil.screenWidth << 8;
        }
        if (scrollVelocity != 0)
        {
            // With velocity -256000 and step 16, the offset drops by 4096, which is 16 px.
            scrollOffset += (scrollVelocity * step) / 1000;
            int limit = (panel * GfxUtil.screenWidth) << 8;
            // Stops when the scroll reaches or passes the target panel's position, so the final
            // value is exactly -panel*screenWidth<<8.
            if ((scrollVelocity < 0) && (-limit >= scrollOffset))
            {
                scrollOffset = -limit;
                scrollVelocity = 0;
            }
            else if ((scrollVelocity > 0) && (-limit <= scrollOffset))
            {
                scrollOffset = -limit;
                scrollVelocity = 0;
            }
        }
        // Background and arrow animations advance on every frame that runs, even with no input.
        GfxUtil.tickBackground(step);
        GfxUtil.tickArrows(step);
        return 0;
    }

    public final void paint(Graphics g)
    {
        // Once select has set exited, nothing more is drawn.
        if (exited)
        {
            return;
        }
        GfxUtil.drawBackground(g);
        int lineHeight = GfxUtil.lineHeight();
        int half = GfxUtil.height >> 1;
        // Half the height is rounded down to whole tiles; height 320 with tileSize 24 gives 6*24 =
        // 144.
        int panelHeight = (half / GfxUtil.tileSize) * GfxUtil.tileSize;
        // Centres the panel and its two bars above the softkeys, then moves everything 30 px down.
        int top = ((GfxUtil.height - Platform.softkeyHeight() - panelHeight - (lineHeight << 1)) / 2) + 30;
        int scrollPixels = scrollOffset >> 8;
        int xOffset = 0;
        // The panel is drawn one line down, the label bar below it, and top then returns to the
        // bar above the panel for the titles.
        top += lineHeight;
        GfxUtil.drawPanel(g, top, panelHeight);
        top += panelHeight;
        GfxUtil.drawBar(g, top, lineHeight, false);
        GfxUtil.drawText(g, itemLabels[selectedIndex], labelX >> 8, top);
        top -= (lineHeight + panelHeight);
        GfxUtil.drawBar(g, top, lineHeight, false);
        // Each title is centred in its own screen-width slot, and the slots move with the scroll;
        // the extra title takes the first slot and pushes the others one screen to the right.
        if ((GameConfig.lastLevelChallenge > -1) && Resources.saveEnabled)
        {
            int fw = font.stringWidth(panelTitles[0]);
            int startX = ((GfxUtil.screenWidth - fw) / 2) + scrollPixels;
            GfxUtil.drawText(g, panelTitles[0], startX, top);
            xOffset += GfxUtil.screenWidth;
        }
        for (int i = 0; i < 4; i++)
        {
            int fw = font.stringWidth(panelTitles[i + 1]);
            int startX = ((GfxUtil.screenWidth - fw) / 2) + scrollPixels + xOffset;
            GfxUtil.drawText(g, panelTitles[i + 1], startX, top);
            xOffset += GfxUtil.screenWidth;
        }
        int baseX = (GfxUtil.screenWidth - 153) / 2;
        int baseY = ((GfxUtil.height - 94 - Platform.softkeyHeight()) / 2) + 30;
        // Converts screen scrolling into grid scrolling, where one panel spans 210 px (five 42 px
        // steps); with screenWidth 240, -240 becomes -210.
        scrollPixels = (scrollPixels * 42 * 5) / GfxUtil.screenWidth;
        // The theme for each group of four tiles, by panel.
        int[] panelThemes = { 2, 1, 3, 0 };
        if ((GameConfig.lastLevelChallenge > -1) && Resources.saveEnabled)
        {
            // The normal panel the extra level belongs to; level 19 gives panel 2 and theme 3.
            int extraPanel = GameConfig.lastLevelChallenge / 8;
            // collectedBits packs 16 level bits into each element; level 19 is bit 3 of element
            // 1.
            if ((GameConfig.collectedBits[GameConfig.lastLevelChallenge / 16] & (1 << (GameConfig.lastLevelChallenge % 16))) == 0)
            {
                // Locked extra level
                GfxUtil.setTheme(panelThemes[extraPanel]);
                // The extra tile sits at screen centre, halfway between the two rows (baseY+25),
                // and moves with the scroll.
                GfxUtil.drawCardBack(g, ((GfxUtil.screenWidth / 2) - GfxUtil.cardWidth / 2) + scrollPixels, baseY + 25, 18, false);
            }
            else
            {
                // Unlocked extra level tile
                int extraTileRow = (GameConfig.lastLevelChallenge % 8) / 4;
                // Level 19 gives tile row 0 and column 19-16-0 = 3, so the code is 10 | (0x33<<4)
                // = 826.
                int tile = tileRanks[extraTileRow][extraPanel] | (((((GameConfig.lastLevelChallenge - (extraPanel << 3)) - (extraTileRow << 2)) | 0x30) << 4));
                GfxUtil.drawCard(g, ((GfxUtil.screenWidth / 2) - GfxUtil.cardWidth / 2) + scrollPixels, baseY + 25, tile, false);
            }
        }
        for (int r = 0; r < 2; r++)
        {
            // When the extra panel is shown, the whole grid starts one panel (210 px) further
            // right.
            int levelX = baseX + scrollPixels;
            if ((GameConfig.lastLevelChallenge > -1) && Resources.saveEnabled)
            {
                levelX += 210;
            }
            int tilePanel = 0;
            // idx walks four panels of four columns; row 1 with idx 9 gives level 4+1+16 = 21.
            for (int idx = 0; idx < 16; idx++)
            {
                // Tiles fully off screen are skipped, but levelX still advances for them.
                if (((levelX + GfxUtil.cardWidth) >= 0) && (levelX < GfxUtil.screenWidth))
                {
                    GfxUtil.setTheme(panelThemes[tilePanel]);
                    int level = r * 4 + idx % 4 + ((idx / 4) * 8);
                    if ((GameConfig.collectedBits[level / 16] & (1 << (level % 16))) == 0)
                    {
                        // Locked level
                        GfxUtil.drawCardBack(g, levelX, baseY + (r * 50), 18, false);
                    }
                    else
                    {
                        // Unlocked level tile
                        int tile = tileRanks[r][idx / 4] | (((idx % 4 | 0x30) << 4));
                        GfxUtil.drawCard(g, levelX, baseY + (r * 50), tile, false);
                    }
                }
                // Adding 42 per tile plus one extra 42 after every fourth tile keeps each panel
                // 210 px wide, matching the scaling above.
                levelX += 42;
                if ((idx + 1) % 4 == 0)
                {
                    levelX += 42;
                    tilePanel++;
                }
            }
        }
        // The cursor and arrows are drawn only when no scroll is running.
        if (scrollVelocity == 0)
        {
            // On the extra panel the cursor sits on the centred tile with only a right arrow.
            if ((panel == 0) && (GameConfig.lastLevelChallenge > -1) && Resources.saveEnabled)
            {
                GfxUtil.drawCursor(g, (GfxUtil.screenWidth / 2), (baseY + 25) + GfxUtil.cursorImage.offsetY());
                GfxUtil.drawArrow(g, (GfxUtil.screenWidth / 2) + GfxUtil.arrowImage.getAnchorX(), (baseY + 25) + GfxUtil.arrowImage.offsetY(), 0);

                return;
            }
            // At rest the current panel's tiles line up at baseX, so the cursor does not add the
            // scroll.
            int cursorX = (baseX + (42 * column)) + GfxUtil.cursorImage.getAnchorX();
            int cursorY = (baseY + (50 * tileRow)) + GfxUtil.cursorImage.offsetY();
            GfxUtil.drawCursor(g, cursorX, cursorY);
            // The left arrow is hidden only at column 0 of panel 0.
            if ((column > 0) || (panel > 0))
            {
                GfxUtil.drawArrow(g, ((((cursorX - GfxUtil.arrowImage.getAnchorX()) - GfxUtil.arrowImage.getAnchorX()) - ((GfxUtil.arrowImage.getAnchorX()) / 2))), (cursorY - GfxUtil.arrowImage.offsetY()), 1);
            }
            // The right arrow is hidden at column 3 of panel 4, and at column 3 of panel 3 when no
            // extra level is set.
            if (((column < 3) || (panel < 4)) && (((panel != 3) || (GameConfig.lastLevelChallenge >= 0)) || (column != 3)))
            {
                GfxUtil.drawArrow(g, (cursorX + GfxUtil.arrowImage.getAnchorX()), (cursorY - GfxUtil.arrowImage.offsetY()), 0);
            }
            if (tileRow > 0)
            {
                GfxUtil.drawArrow(g, (cursorX - GfxUtil.arrowImage.getAnchorX()), (cursorY - 44), 2);
            }
            if (tileRow < 1)
            {
                GfxUtil.drawArrow(g, (cursorX - GfxUtil.arrowImage.getAnchorX()), (cursorY + 22), 3);
            }
        }
    }

    public static void setKey(int key, int type)
    {
        // Type 3 stores a command id; types other than 0, 1 and 3 are ignored.
        if ((type != 0) && (type != 1))
        {
            if (type == 3)
            {
                pendingCommand = key;
            }
            return;
        }
        int bit;
        // Unmapped keys give bit 0, which leaves keyState unchanged.
        switch (Platform.getKeyChar(key))
        {
            case 52:
                bit = 1;
                break;
            case 54:
                bit = 2;
                break;
            case 50:
                bit = 4;
                break;
            case 56:
                bit = 8;
                break;
            case 53:
                bit = 16;
                break;

            default:
                bit = 0;
        }
        // Type 0 sets a key's bit and type 1 clears it, so keys held down keep repeating in
        // update.
        if (type != 0)
        {
            keyState &= ~bit;
        }
        else
        {
            keyState |= bit;
        }
    }

    /**
     * Clears both the held bits and the pending command, so consumed input does not act a second
     * time.
     */
    public static void reset()
    {
        pendingCommand = -1;
        keyState = 0;
    }

    /**
     * Needs font, so loadLabels(0) must have run first.
     */
    public final void prepare()
    {
        // Decompose level index into [panel, tileRow, column]
        panelCount = 4;                                    // 4 panels
        extraCount = 0;
        tileRow = (selectedIndex % 8) / 4;                 // 0..1
        panel = selectedIndex / 8;                         // 0..panels-1
        // Gives 0..3 as long as selectedIndex is not negative; index 13 gives panel 1, tile row
        // 1, column 1.
        column = selectedIndex - (panel << 3) - (tileRow << 2); // 0..3
        if ((GameConfig.lastLevelChallenge > -1) && Resources.saveEnabled)
        {
            // The extra level (index 32) gets its own first panel
            panelCount++;
            extraCount++;
            selectedIndex = 32;
            column = 0;
            tileRow = 0;
            panel = 0;
        }

        labelWidth = font.stringWidth(itemLabels[selectedIndex]);   // pixel width of label
        // Jumps straight to the resting position of the chosen panel; with the extra panel shown
        // this is 0.
        scrollOffset = -(panel * GfxUtil.screenWidth) << 8; // instant (no scroll)
        labelDelay = 0;                                     // restart the scroll delay
        labelX = 1280;                                      // 5*256 fixed-point
        GfxUtil.setScroll(0);
        needsRefresh = true;
    }

    /**
     * Builds the label for level i as description + " - " + title.
     */
    public final void loadLabels(int i)
    {
        if (i < 32)
        {
            String prefix = Platform.getText(GameConfig.levelDescIds[i]) + " - ";

            // Title text 319 is a template; levels 2, 6, 11 and 14 fill it with their own value.
            if (GameConfig.levelTitleIds[i] == 319)
            {
                String template = Platform.getText(GameConfig.levelTitleIds[i]);
                if (i == 2)
                {
                    itemLabels[i] = (prefix + Platform.format(template, new String[] { "2" }));
                }
                else if (i == 6)
                {
                    itemLabels[i] = (prefix + Platform.format(template, new String[] { "1:30" }));
                }
                else if (i == 11)
                {
                    itemLabels[i] = (prefix + Platform.format(template, new String[] { "3" }));
                }
                else if (i == 14)
                {
                    itemLabels[i] = (prefix + Platform.format(template, new String[] { "10" }));
                }
            }
            else
            {
                itemLabels[i] = (prefix + Platform.getText(GameConfig.levelTitleIds[i]));
            }
            // The extra label is copied when i is 31, so labels must be loaded in ascending order
            // for the source label to already exist.
            if ((i == 31) && (GameConfig.lastLevelChallenge > -1))
            {
                itemLabels[32] = itemLabels[GameConfig.lastLevelChallenge];
            }
        }

        // Index 0 also loads the titles and the font, and starts the label at the right screen
        // edge.
        if (i == 0)
        {
            panelTitles[0] = Platform.getText(60);
            panelTitles[1] = Platform.getText(320);
            panelTitles[2] = Platform.getText(321);
            panelTitles[3] = Platform.getText(322);
            panelTitles[4] = Platform.getText(323);
            needsRefresh = true;
            font = Resources.font;
            labelX = GfxUtil.screenWidth << 8;
        }
    }

    /**
     * Ticks gathered since the last frame that ran; update clears it after each such frame.
     */
    private int tickAccum;
}
