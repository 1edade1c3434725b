/*
 * Shows a three-page statistics screen that slides sideways between pages and scrolls vertically
 * when it does not fit the screen. setPhase fills it in steps: phase 0 sets the title and headers,
 * phase 1 the cell text and star counts, and phase 4 runs layout, which measures that text and so
 * must come after phase 1. handleKey records held directions in inputMask, or a command in
 * pendingCommand. update turns these into page or scroll moves, running at most one logic step per
 * 16 ms, and returns 36 once command 5 arrives. paint draws the columns at their fixed-point page
 * offset.
 */
import javax.microedition.lcdui.Graphics;

public final class TrackScene {
    private String title;
    private String[] headers;
    private String[][] cells;
    /**
     * -1 means no command. handleKey stores any type-3 key here, but update acts only on 5.
     */
    private int pendingCommand;
    /**
     * Bits 1, 2, 4 and 8 are left, right, up and down.
     */
    private int inputMask;
    private int frameTime;
    private boolean restartPending;

    /**
     * Width of one page; layout makes it at least the screen width plus 5.
     */
    private int colWidth;
    private int barHeight;
    private int lineStep;
    /**
     * Height of the full eight-line page content, set by layout.
     */
    private int contentHeight;
    private int panelH;
    private int baseY;
    private int viewH;
    /**
     * -1 when the content fits the screen; otherwise the top of the scrolled window, whose height
     * layout stores in viewH.
     */
    private int clipY;
    /**
     * Vertical scroll in pixels, kept to a multiple of lineStep.
     */
    private int scrollOffset;
    /**
     * Horizontal position of the strip in 1/256 pixel, growing more negative for higher pages;
     * page p rests at -(p*colWidth << 8).
     */
    private int pageOffset;
    /**
     * In 1/256 pixel per second. A negative speed slides toward a higher page, and 0 means the
     * strip is at rest.
     */
    private int slideSpeed;
    private int selectedPage;

    private static Sprite starOn;
    private static Sprite starOff;
    /**
     * The y positions of the two star rows, shared by paint's column passes.
     */
    private static int row1Y;
    private static int row2Y;
    /**
     * Lit stars in each row, 0 to 5, set by setPhase.
     */
    private static int topRowStars;
    private static int bottomRowStars;
    private int screenWidth;
    private int screenHeight;
    private int travelled;

    public TrackScene() {
        // Four rows by three columns, with one column per page.
        cells = new String[4][3];
        headers = new String[3];
        pendingCommand = -1;
        screenWidth = Platform.getWidth();
        screenHeight = Platform.getHeight();
    }

    public final int update(int delta) {
        GfxUtil.medalIcon.update(delta);
        GfxUtil.ribbonIcon.update(delta + 5);
        GfxUtil.starIcon.update(delta + 10);
        GfxUtil.cupIcon.update(delta + 15);
        travelled += delta;
        // The command reset requested by requestRestart waits for the next update call.
        if (restartPending) {
            Platform.clearCommands();
            Platform.setCommand(5, 0);
            restartPending = false;
        }

        frameTime += delta;
        // Short calls only add to frameTime, so logic runs about every 16 ms; three calls of 6 ms
        // each produce one step of 18 ms.
        if (frameTime < 16) return 0;
        // Caps one logic step at 333 ms so a long stall cannot make a slide jump past its target
        // in one frame.
        int step = frameTime > 333 ? 333 : frameTime;
        frameTime = 0;

        // Command 5 clears input and returns 36 before any movement.
        if (pendingCommand == 5) {
            clearInput();
            return 36;
        }

        // column offset of the selected page, in 8-bit fixed point
        int target = selectedPage * colWidth << 8;
        // Page change and vertical scroll are only accepted while the strip is at rest; during a
        // slide only a press in the sliding direction is honoured.
        if (slideSpeed == 0) {
            Motion.advance(step);
            if ((inputMask & 4) != 0) {
                // Up moves one line; at the top the step is undone, so scrollOffset stays at 0.
                scrollOffset -= lineStep;
                if (scrollOffset < 0) scrollOffset += lineStep;
                clearInput();
            } else if ((inputMask & 8) != 0) {
                scrollOffset += lineStep;
                // The step is undone when one more line would reach the end. With lineStep 14,
                // contentHeight 116 and viewH 60 the limit is 56, so scrolling stops at 28.
                if (scrollOffset + lineStep >= contentHeight - viewH) scrollOffset -= lineStep;
                clearInput();
            } else if ((inputMask & 2) != 0 && selectedPage < 2) {
                // selectedPage stays within 0 to 2. A right press on page 2 falls through this
                // chain and is not cleared.
                selectedPage += 1;
                slideSpeed = -128000;
                clearInput();
            } else if ((inputMask & 1) != 0 && selectedPage > 0) {
                selectedPage -= 1;
                slideSpeed = 128000;
                clearInput();
            }
        } else {
            if ((inputMask & 2) != 0 && slideSpeed < 0) {
                // Pressing again in the sliding direction snaps the strip to the selected page
                // at once.
                pageOffset = -target;
                slideSpeed = 0;
                Motion.offset = 0;
                clearInput();
            } else if ((inputMask & 1) != 0 && slideSpeed > 0) {
                pageOffset = -target;
                slideSpeed = 0;
                Motion.offset = 0;
                clearInput();
            }
            // A speed of 128000 over a 16 ms step moves 2048 units, which is 8 pixels.
            pageOffset += slideSpeed * step / 1000;
            if (slideSpeed < 0) {
                // Overshoot is clamped to the selected page, which also ends the slide and resets
                // vertical scroll.
                if (-target >= pageOffset) {
                    pageOffset = -target;
                    slideSpeed = 0;
                    scrollOffset = 0;
                    Motion.offset = 0;
                }
            } else if (-target <= pageOffset) {
                pageOffset = -target;
                slideSpeed = 0;
                scrollOffset = 0;
                Motion.offset = 0;
            }
        }
        GfxUtil.arrowImage.update(step);
        GfxUtil.arrowImage.update(step);
        return 0;
    }

    public final void paint(Graphics g) {
        g.setColor(0x5EBFF4);
        g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
        Resources.backdrop.drawAt(Platform.getWidth() >> 1, Platform.getHeight() >> 1);

        int x0;
        // pageOffset is fixed point; shifting by 8 gives whole pixels.
        int offset = pageOffset >> 8;
        // layout leaves baseY at 0, so the title bar sits at the top of the screen.
        GfxUtil.drawBar(g, baseY, barHeight, true);
        Resources.font.drawString(g, title, screenWidth >> 1, baseY, Graphics.HCENTER | Graphics.TOP);

        int labelY = baseY + barHeight + 2;
        for (int col = 0; col < 3; col++) {
            int textY = labelY - barHeight / 6;
            // A column's header is drawn only while part of that column is on screen. At rest the
            // next page starts at colWidth+5, past the right edge, and is skipped.
            if (((x0 = offset + 5 + colWidth * col) + colWidth >= 0) && (x0 <= screenWidth)) {
                GfxUtil.drawText(g, headers[col], GfxUtil.centerX(headers[col]) + offset + colWidth * col, textY);
            }
        }

        // The clip limits drawing to the scroll window, but only when layout chose scrolling.
        if (clipY > -1) {
            g.setClip(0, clipY, screenWidth, viewH);
        }
        for (int col = 0; col < 3; col++) {
            // Without scrolling, rows start 32 pixels below the header bar.
            int y = baseY + barHeight + 20 + 12;
            if (clipY > 0) {
                y = clipY - scrollOffset;
            }
            int colX = offset + 5 + colWidth * col;
            // The star rows lie one and three icon heights below the first line; y does not depend
            // on the column, so every column pass stores the same values.
            row1Y = y + GfxUtil.medalIcon.getHeight();
            row2Y = y + (GfxUtil.medalIcon.getHeight() << 1) + GfxUtil.medalIcon.getHeight();
            if ((colX + colWidth >= 0) && (colX <= screenWidth)) {
                // The stars and award icons are drawn once per row, so each set is drawn four times
                // at the same place.
                for (int row = 0; row < 4; row++) {
                    if (col == 0) {
                        for (int idx = 0; idx < topRowStars; idx++) {
                            // Star slot idx lies at W/10 + idx*W/5. With W 240 the five slots are
                            // at 24, 72, 120, 168 and 216, filled with lit stars first and unlit
                            // ones after.
                            starOn.paint(g, Platform.getWidth() / 10 + Platform.getWidth() / 5 * idx + offset, row1Y);
                        }
                        for (int idx = 0; idx < 5 - topRowStars; idx++) {
                            starOff.paint(g, Platform.getWidth() / 10 + Platform.getWidth() / 5 * (idx + topRowStars) + offset, row1Y);
                        }
                        for (int idx = 0; idx < bottomRowStars; idx++) {
                            starOn.paint(g, Platform.getWidth() / 10 + Platform.getWidth() / 5 * idx + offset, row2Y);
                        }
                        for (int idx = 0; idx < 5 - bottomRowStars; idx++) {
                            starOff.paint(g, Platform.getWidth() / 10 + Platform.getWidth() / 5 * (idx + bottomRowStars) + offset, row2Y);
                        }
                    }
                    if (col == 2) {
                        // Award slots sit at W/8, 3W/8, 5W/8 and 7W/8 plus a quarter of the medal
                        // width; with W 240 that is 30, 90, 150 and 210.
                        if (GameConfig.group0Complete == 1) {
                            // Column 2 sits two column widths to the right, so these x positions
                            // add twice the column width plus the scroll offset.
                            GfxUtil.medalIcon.paint(g, (GfxUtil.medalIcon.getWidth() >> 2) + (Platform.getWidth() >> 3) + offset + (colWidth << 1), row1Y);
                        } else {
                            starOff.paint(g, (GfxUtil.medalIcon.getWidth() >> 2) + (Platform.getWidth() >> 3) + offset + (colWidth << 1), row1Y);
                        }
                        if (GameConfig.group1Complete == 1) {
                            GfxUtil.ribbonIcon.paint(g, (GfxUtil.medalIcon.getWidth() >> 2) + (Platform.getWidth() >> 3) * 3 + offset + (colWidth << 1), row1Y);
                        } else {
                            starOff.paint(g, (GfxUtil.medalIcon.getWidth() >> 2) + (Platform.getWidth() >> 3) * 3 + offset + (colWidth << 1), row1Y);
                        }
                        if (GameConfig.group2Complete == 1) {
                            GfxUtil.starIcon.paint(g, (GfxUtil.medalIcon.getWidth() >> 2) + (Platform.getWidth() >> 3) * 5 + offset + (colWidth << 1), row1Y);
                        } else {
                            starOff.paint(g, (GfxUtil.medalIcon.getWidth() >> 2) + (Platform.getWidth() >> 3) * 5 + offset + (colWidth << 1), row1Y);
                        }
                        if (GameConfig.group3Complete == 1) {
                            GfxUtil.cupIcon.paint(g, (GfxUtil.medalIcon.getWidth() >> 2) + (Platform.getWidth() >> 3) * 7 + offset + (colWidth << 1), row1Y);
                        } else {
                            starOff.paint(g, (GfxUtil.medalIcon.getWidth() >> 2) + (Platform.getWidth() >> 3) * 7 + offset + (colWidth << 1), row1Y);
                        }
                        if (GameConfig.medalWon == 1) {
                            GfxUtil.medalIcon.paint(g, (GfxUtil.medalIcon.getWidth() >> 2) + (Platform.getWidth() >> 3) + offset + (colWidth << 1), row2Y);
                        } else {
                            starOff.paint(g, (GfxUtil.medalIcon.getWidth() >> 2) + (Platform.getWidth() >> 3) + offset + (colWidth << 1), row2Y);
                        }
                        if (GameConfig.ribbonWon == 1) {
                            GfxUtil.ribbonIcon.paint(g, (GfxUtil.medalIcon.getWidth() >> 2) + (Platform.getWidth() >> 3) * 3 + offset + (colWidth << 1), row2Y);
                        } else {
                            starOff.paint(g, (GfxUtil.medalIcon.getWidth() >> 2) + (Platform.getWidth() >> 3) * 3 + offset + (colWidth << 1), row2Y);
                        }
                        if (GameConfig.starWon == 1) {
                            GfxUtil.starIcon.paint(g, (GfxUtil.medalIcon.getWidth() >> 2) + (Platform.getWidth() >> 3) * 5 + offset + (colWidth << 1), row2Y);
                        } else {
                            starOff.paint(g, (GfxUtil.medalIcon.getWidth() >> 2) + (Platform.getWidth() >> 3) * 5 + offset + (colWidth << 1), row2Y);
                        }
                        if (GameConfig.cupWon == 1) {
                            GfxUtil.cupIcon.paint(g, (GfxUtil.medalIcon.getWidth() >> 2) + (Platform.getWidth() >> 3) * 7 + offset + (colWidth << 1), row2Y);
                        } else {
                            starOff.paint(g, (GfxUtil.medalIcon.getWidth() >> 2) + (Platform.getWidth() >> 3) * 7 + offset + (colWidth << 1), row2Y);
                        }
                    }
                    // Rows advance by the medal icon height, not by lineStep.
                    GfxUtil.drawText(g, cells[row][col], GfxUtil.centerX(cells[row][col]) + offset + colWidth * col, y);
                    y += GfxUtil.medalIcon.getHeight();
                    int limit = screenHeight - Platform.softkeyHeight();
                    // Only when the content exceeds the available space: this column stops drawing
                    // once the next line would pass the bottom of the clip window.
                    if ((contentHeight + lineStep > limit) && (y + lineStep > clipY + viewH)) {
                        break;
                    }
                }
            }
        }

        // Arrows are drawn only while the strip is at rest, with the clip reset to the full screen
        // first.
        if (slideSpeed == 0) {
            g.setClip(0, 0, screenWidth, screenHeight);
            // Centres the arrow in the header bar, 2 pixels higher, or 4 pixels higher at font
            // size 18.
            int hintY = labelY + (barHeight - GfxUtil.arrowImage.getHeight()) / 2 - 2;
            if (GfxUtil.fontSize() == 18) {
                hintY -= 2;
            }
            // Side arrows show only where another page exists; there are exactly three pages, 0 to
            // 2.
            if (selectedPage > 0) {
                GfxUtil.drawArrow(g, 5, hintY + 5, 1);
            }
            if (selectedPage < 2) {
                GfxUtil.drawArrow(g, GfxUtil.screenWidth - GfxUtil.arrowImage.getWidth() - 5, hintY + 5, 0);
            }
            if (clipY > 0) {
                if (scrollOffset > 0) {
                    GfxUtil.drawArrow(g, GfxUtil.screenWidth / 2 - GfxUtil.arrowImage.getHalfWidth(), baseY + barHeight + lineStep, 2);
                }
                // This matches the test update makes before scrolling down, so the down arrow
                // shows only when another step is allowed.
                if (scrollOffset + (lineStep << 1) < contentHeight - viewH) {
                    GfxUtil.drawArrow(g, GfxUtil.screenWidth / 2 - GfxUtil.arrowImage.getHalfWidth(), clipY + viewH, 3);
                }
            }
        }
    }

    public final void handleKey(int key, int type) {
        // Types 0 and 2 set a direction bit and type 1 clears it; type 3 stores the key as a
        // pending command.
        if (type == 0 || type == 1 || type == 2) {
            int keyChar = Platform.getKeyChar(key);
            int bit = 0;
            switch (keyChar) {
                // Key chars 50, 52, 54 and 56 map to up, left, right and down bits 4, 1, 2 and 8;
                // other keys give bit 0 and change nothing.
                case 50: bit = 4; break;
                case 52: bit = 1; break;
                case 54: bit = 2; break;
                case 56: bit = 8; break;
            }
            if (type == 0 || type == 2) {
                inputMask |= bit;
            } else {
                inputMask &= ~bit;
            }
        } else if (type == 3) {
            pendingCommand = key;
        }
    }

    /**
     * Clears both queued command and held keys, so one press moves only one step.
     */
    private void clearInput() {
        pendingCommand = -1;
        inputMask = 0;
    }

    public final void requestRestart() {
        restartPending = true;
    }

    public final void setPhase(int phase) {
        if (phase == 0) {
            title = Platform.getText(71);
            headers[0] = Platform.getText(72);
            headers[1] = Platform.getText(398);
            headers[2] = Platform.getText(73);
            return;
        }
        if (phase == 1) {
            // Phase 1 sums 16 entries of StatsMenu.totalScores for the middle page.
            int total = 0;
            for (int k = 0; k < 16; k++) {
                total += StatsMenu.totalScores[k];
            }
            // group3Complete and cupWon count double, so with all four set a row shows five lit
            // stars.
            topRowStars = GameConfig.group0Complete + GameConfig.group1Complete + GameConfig.group2Complete + (GameConfig.group3Complete << 1);
            bottomRowStars = GameConfig.medalWon + GameConfig.ribbonWon + GameConfig.starWon + (GameConfig.cupWon << 1);
            for (int col = 0; col < 3; col++) {
                cells[0][col] = Platform.getText(56);
                // Rows 1 and 3 stay blank on pages 0 and 2, where paint draws the star rows and
                // award icons at row1Y and row2Y instead. Page 1 shows the total and
                // Config.gameTotals[2].
                if (col == 0) {
                    cells[1][0] = "";
                } else if (col == 2) {
                    cells[1][2] = "";
                } else {
                    cells[1][1] = "" + total;
                }
                cells[2][col] = Platform.getText(52);
                if (col == 0) {
                    cells[3][0] = "";
                } else if (col == 2) {
                    cells[3][2] = "";
                } else {
                    cells[3][1] = "" + Config.gameTotals[2];
                }
            }
        } else if (phase == 4) {
            // Phases other than 0, 1 and 4 change nothing.
            layout();
        }
    }

    private void layout() {
        // Lit and unlit stars are both the drawn star icon; the unlit one is struck through
        // (state 3) and also stands in for an award not won.
        starOn = new Sprite(GfxUtil.icon(2), false);
        starOff = new Sprite(GfxUtil.icon(2), false);
        starOff.setState(3);
        // Starting at screenWidth + 5 keeps the next page off screen at rest. A cell text wider
        // than that widens every page.
        colWidth = screenWidth + 5;
        for (int col = 0; col < 3; col++) {
            for (int row = 0; row < 4; row++) {
                int w;
                if ((w = GfxUtil.textWidth(cells[row][col])) > colWidth) {
                    colWidth = w;
                }
            }
        }
        // Line height follows the font size, with lineStep 14 at size 18 and both values 20 at
        // size 19.
        barHeight = GfxUtil.fontSize();
        lineStep = barHeight;
        if (GfxUtil.fontSize() == 18) {
            lineStep = 14;
        } else if (GfxUtil.fontSize() == 19) {
            barHeight = 20;
            lineStep = 20;
        }
        // Eight lines plus 4 pixels; lineStep 14 gives 116.
        contentHeight = 8 * lineStep + 4;
        int avail = screenHeight - Platform.softkeyHeight();
        // In the fit case, panelH is contentHeight rounded up to a multiple of 20 plus one more
        // 20, so 116 gives 140. It drops by 20 if the centred content would end above it.
        if (contentHeight + lineStep <= avail) {
            panelH = contentHeight / 20;
            if (contentHeight % 20 > 0) {
                panelH += 1;
            }
            panelH += 1;
            panelH *= 20;
            baseY = (avail - (panelH + lineStep)) / 2;
            if (baseY + contentHeight < panelH) {
                panelH -= 20;
                baseY = (avail - (panelH + lineStep)) / 2;
            }
            clipY = -1;
        } else {
            // In the scroll case, with avail 200, lineStep 20 and barHeight 20, baseY is -10,
            // viewH is 128 and clipY is 55.
            panelH = avail;
            baseY = (avail - (panelH + lineStep)) / 2;
            viewH = panelH - 50 - lineStep - 2;
            clipY = baseY + barHeight + lineStep + 25;
        }
        // paint draws from 0; the centred baseY only fed the checks and clipY above.
        baseY = 0;
    }
}
