import javax.microedition.lcdui.Graphics;

public final class MenuScreen
{
    private static int keyState;        // held direction/select key bits
    private static int lastKey = -1;    // last key code from a type 3 event
    private int columnCount;            // number of panels (+1 with the extra level)
    private int extraCount;             // 1 if the extra level panel is shown
    private int row;                    // panel index
    private int page;                   // row within the panel, 0..1
    private int column;                 // column within the panel, 0..3
    private int labelWidth;             // pixel width of current label
    private BitmapFont font;
    private boolean needsRefresh;       // handled on the next update

    // Label scrolling animation
    private int ticks;         // total elapsed ticks
    /**
     * Stays at 2000 or more once the delay has passed, so the label keeps scrolling.
     */
    private int animTimer;     // delay before the label starts scrolling (2s)
    private int animWidth;     // fixed-point <<8 current label scroll offset

    private int scrollOffset;       // fixed-point <<8 panel scroll position
    private int scrollVelocity;     // fixed-point <<8 scroll velocity

    private String[] headerLabels = new String[5]; // panel titles
    private String[] itemLabels = new String[33];  // level names

    private static final int[][] cursorTable = { { 2, 6, 10, 13 }, { 3, 7, 11, 1 } };

    public static int selectedIndex;

    public static boolean exited;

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

        tickAccum += delta;
        // Work runs at most once per 16 ms; shorter updates only add to tickAccum.
        if (tickAccum < 16)
        {
            return 0;
        }

        int step;
        if ((step = tickAccum) > 333)
        {
            // Caps one step at 333 ms so a long pause does not jump the animation or the scroll.
            step = 333;
        }
        tickAccum = 0;

        // Keys are ignored while a panel is still scrolling.
        if (scrollVelocity == 0)
        {
            // Left
            if ((keyState & 1) != 0)
            {
                column--;
                if ((row > 0) && (column < 0))
                {
                    // Scroll to the previous panel
                    row--;
                    column = 3;
                    // 256000 is 1000 pixels per second in the <<8 format; the scroll code below
                    // divides by 1000 per ms.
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
                // Moving right on panel 0 with an extra level jumps to the next panel straight
                // away, because that panel has only one tile.
                if ((((row < (columnCount - 1)) && (column == 4))
                        || ((row == 0) && (GameConfig.lastLevelChallenge > -1) && Resources.saveEnabled)))
                {
                    // Scroll to the next panel
                    row++;
                    column = 0;
                    scrollVelocity = -256000;
                }
                else if (column == 4)
                {
                    column = 3;
                }
            }
            if ((keyState & 4) != 0)
            {
                if (page > 0)
                {
                    page--; // Row up
                }
            }
            else if ((keyState & 8) != 0)
            {
                if (page < 1)
                {
                    page++; // Row down
                }
            }
            else if (((keyState & 16) != 0) || (lastKey == 0)) // select
            {
                reset();
                if (Resources.saveEnabled)
                {
                    if ((GameConfig.lastLevelChallenge > -1) && (row == 0))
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
            else if (lastKey == 5)
            {
                reset();
                return 27;
            }
            if (keyState > 0)
            {
                if ((GameConfig.lastLevelChallenge > -1) && Resources.saveEnabled)
                {
                    // Panel 0 holds the extra level, stored at index 32
                    if (row == 0)
                    {
                        selectedIndex = 32;
                    }
                    else
                    {
                        // The extra panel moves the normal levels one panel to the right; for
                        // example row 1, page 1, column 2 gives 4 + 2 + 0 = 6.
                        selectedIndex = (page << 2) + column + ((row - 1) << 3);
                    }
                }
                else
                {
                    // Each panel holds 8 levels, 4 per page; for example row 2, page 0, column 3
                    // gives 3 + 16 = 19.
                    selectedIndex = (page << 2) + column + (row << 3);
                }

                labelWidth = font.stringWidth(itemLabels[selectedIndex]); // recompute label width
                animWidth = 1280;                                        // reset label scroll offset (5*256)
                animTimer = 0;                                           // restart the scroll delay
                reset();
            }
        }
        if (animTimer < 2000)
        {
            animTimer += step;
        }
        if (animTimer >= 2000)
        {
            animWidth -= GfxUtil.scaleSpeed(50, step);
            // When the label has scrolled fully off the left edge, it starts again from the right
            // edge.
            if (((animWidth >> 8) + labelWidth) < 0) animWidth = GfxUtil.screenWidth << 8;
        }
        if (scrollVelocity != 0)
        {
            // Velocity is in <<8 pixels per second, so multiplying by step in ms and dividing by
            // 1000 gives the change for this step.
            scrollOffset += (scrollVelocity * step) / 1000;
            int limit = (row * GfxUtil.screenWidth) << 8;
            // Stops when the scroll reaches or passes the target panel's position, so the final
            // value is exactly -row*screenWidth<<8.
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
        GfxUtil.tickBackground(step);
        GfxUtil.tickArrows(step);
        return 0;
    }

    public final void paint(Graphics g)
    {
        if (exited)
        {
            return;
        }
        GfxUtil.drawBackground(g);
        int lineHeight = GfxUtil.lineHeight();
        int half = GfxUtil.height >> 1;
        int stride = ((half / GfxUtil.tileSize) * GfxUtil.tileSize) + 0;
        int top = ((GfxUtil.height - Platform.softkeyHeight() - stride - (lineHeight << 1)) / 2) + 30;
        int scrollPixels = scrollOffset >> 8;
        int xOffset = 0;
        top += lineHeight;
        GfxUtil.lineHeight();
        GfxUtil.drawPanel(g, top, stride);
        top += stride;
        GfxUtil.drawBar(g, top, lineHeight, false);
        GfxUtil.drawText(g, itemLabels[selectedIndex], animWidth >> 8, top);
        top -= (lineHeight + stride);
        GfxUtil.drawBar(g, top, lineHeight, false);
        if ((GameConfig.lastLevelChallenge > -1) && Resources.saveEnabled)
        {
            int fw = font.stringWidth(headerLabels[0]);
            int startX = ((GfxUtil.screenWidth - fw) / 2) + scrollPixels;
            GfxUtil.drawText(g, headerLabels[0], startX, top);
            xOffset += GfxUtil.screenWidth;
        }
        for (int i = 0; i < 4; i++)
        {
            int fw = font.stringWidth(headerLabels[i + 1]);
            int startX = ((GfxUtil.screenWidth - fw) / 2) + scrollPixels + xOffset;
            GfxUtil.drawText(g, headerLabels[i + 1], startX, top);
            xOffset += GfxUtil.screenWidth;
        }
        int baseX = (GfxUtil.screenWidth - 153) / 2;
        int baseY = ((GfxUtil.height - 94 - Platform.softkeyHeight()) / 2) + 30;
        // Turns the screen-wide panel scroll into tile spacing. One screen width equals 210
        // pixels, five 42-pixel tile slots, which is the same 210 added for the extra panel.
        scrollPixels = (scrollPixels * 42 * 5) / GfxUtil.screenWidth;
        int[] headerRotations = { 2, 1, 3, 0 };
        if ((GameConfig.lastLevelChallenge > -1) && Resources.saveEnabled)
        {
            int rCol = GameConfig.lastLevelChallenge / 8;
            // collectedBits packs 16 level bits into each element; level 19 is bit 3 of element
            // 1.
            if ((GameConfig.collectedBits[GameConfig.lastLevelChallenge / 16] & (1 << (GameConfig.lastLevelChallenge % 16))) == 0)
            {
                // Locked extra level
                GfxUtil.setTheme(headerRotations[rCol]);
                GfxUtil.drawCardBack(g, ((GfxUtil.screenWidth / 2) - 13) + scrollPixels, baseY + 25, 18, false);
            }
            else
            {
                // Unlocked extra level tile
                int shapeRow = (GameConfig.lastLevelChallenge % 8) / 4;
                int tile = cursorTable[shapeRow][rCol] | (((((GameConfig.lastLevelChallenge - (rCol << 3)) - (shapeRow << 2)) | 0x30) << 4));
                GfxUtil.drawCard(g, ((GfxUtil.screenWidth / 2) - 13) + scrollPixels, baseY + 25, tile, false);
            }
        }
        for (int r = 0; r < 2; r++)
        {
            int levelX = baseX + scrollPixels;
            if ((GameConfig.lastLevelChallenge > -1) && Resources.saveEnabled)
            {
                levelX += 210;
            }
            int colIdx = 0;
            for (int idx = 0; idx < 16; idx++)
            {
                if (((levelX + 27) >= 0) && (levelX < GfxUtil.screenWidth))
                {
                    GfxUtil.setTheme(headerRotations[colIdx]);
                    // Turns row r and tile idx into a level index; idx 5 on row 1 gives 4 + 1 + 8
                    // = 13.
                    int flat = r * 4 + idx % 4 + ((idx / 4) * 8);
                    if ((GameConfig.collectedBits[flat / 16] & (1 << (flat % 16))) == 0)
                    {
                        // Locked level
                        GfxUtil.drawCardBack(g, levelX, baseY + (r * 50), 18, false);
                    }
                    else
                    {
                        // Unlocked level tile
                        int tile = cursorTable[r][idx / 4] | (((idx % 4 | 0x30) << 4));
                        GfxUtil.drawCard(g, levelX, baseY + (r * 50), tile, false);
                    }
                }
                levelX += 42;
                if ((idx + 1) % 4 == 0)
                {
                    // After every 4 tiles an empty 42-pixel slot is added, and the palette moves
                    // to the next panel.
                    levelX += 42;
                    colIdx++;
                }
            }
        }
        if (scrollVelocity == 0)
        {
            if ((row == 0) && (GameConfig.lastLevelChallenge > -1) && Resources.saveEnabled)
            {
                GfxUtil.drawCursor(g, (GfxUtil.screenWidth / 2), (baseY + 25) + GfxUtil.cursorImage.offsetY());
                GfxUtil.drawArrow(g, (GfxUtil.screenWidth / 2) + GfxUtil.arrowImage.getAnchorX(), (baseY + 25) + GfxUtil.arrowImage.offsetY(), (byte) 0);

                return;
            }
            int cursorX = (baseX + (42 * column)) + GfxUtil.cursorImage.getAnchorX();
            int cursorY = (baseY + (50 * page)) + GfxUtil.cursorImage.offsetY();
            GfxUtil.drawCursor(g, cursorX, cursorY);
            if ((column > 0) || (row > 0))
            {
                GfxUtil.drawArrow(g, ((((cursorX - GfxUtil.arrowImage.getAnchorX()) - GfxUtil.arrowImage.getAnchorX()) - ((GfxUtil.arrowImage.getAnchorX()) / 2))), (cursorY - GfxUtil.arrowImage.offsetY()), (byte) 1);
            }
            if (((column < 3) || (row < 4)) && (((row != 3) || (GameConfig.lastLevelChallenge >= 0)) || (column != 3)))
            {
                GfxUtil.drawArrow(g, (cursorX + GfxUtil.arrowImage.getAnchorX()), (cursorY - GfxUtil.arrowImage.offsetY()), (byte) 0);
            }
            if (page > 0)
            {
                GfxUtil.drawArrow(g, (cursorX - GfxUtil.arrowImage.getAnchorX()), (cursorY - 44), (byte) 2);
            }
            if (page < 1)
            {
                GfxUtil.drawArrow(g, (cursorX - GfxUtil.arrowImage.getAnchorX()), (cursorY + 22), (byte) 3);
            }
        }
    }

    public static void setKey(int unicode, int keyEvent)
    {
        if ((keyEvent != 0) && (keyEvent != 1))
        {
            if (keyEvent == 3)
            {
                lastKey = unicode;
            }
            return;
        }
        // Digit codes 52, 54, 50, 56 and 53 become the left, right, up, down and select bits.
        switch (Platform.getKeyChar(unicode))
        {
            case 52:
                unicode = 1;
                break;
            case 54:
                unicode = 2;
                break;
            case 50:
                unicode = 4;
                break;
            case 56:
                unicode = 8;
                break;
            case 53:
                unicode = 16;
                break;

            default:
                unicode = 0;
        }
        // Event 0 sets a key's bit and event 1 clears it, so keys held down keep repeating in
        // update.
        if (keyEvent != 0)
        {
            keyState &= ~unicode;
        }
        else
        {
            keyState |= unicode;
        }
    }

    public static void reset()
    {
        lastKey = -1;
        keyState = 0;
    }

    public final void prepare()
    {
        // Decompose level index into [row (panel), page, column]
        columnCount = 4;                                   // 4 panels
        extraCount = 0;
        page = (selectedIndex % 8) / 4;                    // 0..1
        row = selectedIndex / 8;                           // 0..panels-1
        // Gives 0..3 as long as selectedIndex is not negative; index 13 gives row 1, page 1,
        // column 1.
        column = selectedIndex - (row << 3) - (page << 2); // 0..3
        if ((GameConfig.lastLevelChallenge > -1) && Resources.saveEnabled)
        {
            // The extra level (index 32) gets its own first panel
            columnCount++;
            extraCount++;
            selectedIndex = 32;
            column = 0;
            page = 0;
            row = 0;
        }

        labelWidth = font.stringWidth(itemLabels[selectedIndex]);   // pixel width of label
        // Places the panel at once, with no animation, because scrollVelocity is left at 0.
        scrollOffset = -(row * GfxUtil.screenWidth) << 8; // instant (no scroll)
        animTimer = 0;                                    // restart the scroll delay
        animWidth = 1280;                                 // 5*256 fixed-point
        GfxUtil.setScroll(0);
        needsRefresh = true;
    }

    public final void loadLabels(int i)
    {
        if (i < 32)
        {
            int idx = i;
            String prefix = "" + Platform.getText(GameConfig.levelDescIds[i]) + " - ";

            // Goals with text id 319 fill in a value only for levels 2, 6, 11 and 14; any other
            // level with that goal keeps its old label.
            if (GameConfig.levelTitleIds[idx] == 319)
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
            if ((i == 31) && (GameConfig.lastLevelChallenge > -1))
            {
                // Runs only once the last normal label is built, so the copy for index 32 is
                // already filled in.
                itemLabels[32] = itemLabels[GameConfig.lastLevelChallenge];
            }
        }

        if (i == 0)
        {
            headerLabels[0] = Platform.getText(60);
            headerLabels[1] = Platform.getText(320);
            headerLabels[2] = Platform.getText(321);
            headerLabels[3] = Platform.getText(322);
            headerLabels[4] = Platform.getText(323);
            needsRefresh = true;
            font = Resources.font;
            animWidth = GfxUtil.screenWidth << 8;
        }
    }

    private int tickAccum;
}
