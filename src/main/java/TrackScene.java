import javax.microedition.lcdui.Graphics;

/**
 * Scrolling three-column results screen; columns slide sideways as a strip and rows scroll
 * vertically inside a clip when the table is too tall.
 */
public final class TrackScene {
    private String title;
    private String[] headers;
    private String[][] cells;
    private int pendingAction;
    private int inputMask;
    private int frameTime;
    private boolean restartPending;

    private int colWidth;
    private int itemH;
    private int lineH;
    private int trackLength;
    private int panelH;
    private int baseY;
    private int viewH;
    private int clipY;
    private int scrollOffset;
    private int roadOffset;
    private int swerveSpeed;
    private int lane;

    private static Sprite starOn;
    private static Sprite starOff;
    private static Sprite starDim;
    private static int row1Y;
    private static int row2Y;
    private static int leftStars;
    private static int rightStars;
    private int screenWidth;
    private int screenHeight;
    private int travelled;

    public TrackScene() {
        cells = new String[4][3];
        headers = new String[3];
        pendingAction = -1;
        screenWidth = Platform.getWidth();
        screenHeight = Platform.getHeight();
    }

    public final int update(int delta) {
        GfxUtil.medalIcon.update(delta);
        GfxUtil.ribbonIcon.update(delta + 5);
        GfxUtil.starIcon.update(delta + 10);
        GfxUtil.cupIcon.update(delta + 15);
        travelled += delta;
        if (restartPending) {
            Platform.clearCommands();
            Platform.setCommand(5, 0);
            restartPending = false;
        }

        frameTime += delta;
        // Frames under 16 ms accumulate in frameTime and are processed together later, so no
        // elapsed time is dropped.
        if (frameTime < 16) return 0;
        // Caps one logic step at 333 ms so a long stall cannot make a swerve jump past its target
        // in one frame.
        int step = frameTime > 333 ? 333 : frameTime;
        frameTime = 0;

        if (pendingAction == 5) {
            clearInput();
            return 36;
        }

        // column offset of the current lane, in 8-bit fixed point
        int span = lane * colWidth << 8;
        // Lane change and vertical scroll are only accepted while the strip is at rest; during a
        // swerve only a reversal key is honoured.
        if (swerveSpeed == 0) {
            Motion.advance(step);
            int lineStep = lineH;
            if ((inputMask & 4) != 0) {
                scrollOffset -= lineStep;
                // Scrolling up from the top undoes the step, so scrollOffset never goes below
                // zero.
                if (scrollOffset < 0) scrollOffset += lineStep;
                clearInput();
            } else if ((inputMask & 8) != 0) {
                scrollOffset += lineStep;
                // Stops scrolling once the last line would pass the bottom of the view; the step
                // is undone rather than clamped.
                if (scrollOffset + lineH >= trackLength - viewH) scrollOffset -= lineStep;
                clearInput();
            } else if ((inputMask & 2) != 0 && lane < 2) {
                lane += 1;
                // Speed is in 8-bit fixed-point pixels per second; moving right slides the strip
                // left, hence the negative sign.
                swerveSpeed = -128000;
                clearInput();
            } else if ((inputMask & 1) != 0 && lane > 0) {
                lane -= 1;
                swerveSpeed = 128000;
                clearInput();
            }
        } else {
            if ((inputMask & 2) != 0 && swerveSpeed < 0) {
                // Pressing toward the direction of travel again snaps the strip to the target lane
                // at once.
                roadOffset = -span;
                swerveSpeed = 0;
                Motion.offset = 0;
                clearInput();
            } else if ((inputMask & 1) != 0 && swerveSpeed > 0) {
                roadOffset = -span;
                swerveSpeed = 0;
                Motion.offset = 0;
                clearInput();
            }
            // Speed times milliseconds over 1000 gives fixed-point pixels; 128000 over a 16 ms
            // step is 2048, 8 screen pixels.
            roadOffset += swerveSpeed * step / 1000;
            if (swerveSpeed < 0) {
                // Overshoot is clamped to the target lane, which also ends the swerve and resets
                // vertical scroll.
                if (-span >= roadOffset) {
                    roadOffset = -span;
                    swerveSpeed = 0;
                    scrollOffset = 0;
                    Motion.offset = 0;
                }
            } else if (-span <= roadOffset) {
                roadOffset = -span;
                swerveSpeed = 0;
                scrollOffset = 0;
                Motion.offset = 0;
            }
        }
        GfxUtil.arrowImage.update(step);
        GfxUtil.arrowImage.update(step);
        return 0;
    }

    public final void paint(Graphics g) {
        g.setColor(6209524);
        g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
        Resources.backdrop.drawAt(Platform.getWidth() >> 1, Platform.getHeight() >> 1);

        int x0;
        // roadOffset is fixed point; shifting by 8 gives whole pixels.
        int offset = roadOffset >> 8;
        int screenOffset = 0;
        int item = itemH;
        GfxUtil.drawBar(g, baseY, item, true);
        Resources.font.drawString(g, title, screenWidth >> 1, baseY, Graphics.HCENTER | Graphics.TOP);

        int labelY = baseY + item + 2;
        for (int col = 0; col < 3; col++) {
            int textY = labelY - itemH / 6;
            // Headers of columns wholly off screen are skipped.
            if (((x0 = offset + 5 + colWidth * col) + colWidth >= 0) && (x0 <= screenWidth)) {
                GfxUtil.drawText(g, headers[col], GfxUtil.centerX(headers[col]) + offset + colWidth * col, textY);
            }
        }

        if (clipY > -1) {
            // clipY of -1 means the whole table fits, so no clip is set.
            g.setClip(0, clipY, screenWidth, viewH);
        }
        for (int col = 0; col < 3; col++) {
            int y = baseY + item + 20 + 12;
            if (clipY > 0) {
                y = clipY - scrollOffset;
            }
            int colX = offset + 5 + colWidth * col;
            // Static row positions are overwritten every column pass; the star rows always use the
            // last column's values.
            row1Y = y + GfxUtil.medalIcon.getHeight();
            row2Y = y + (GfxUtil.medalIcon.getHeight() << 1) + GfxUtil.medalIcon.getHeight();
            if ((colX + colWidth >= 0) && (colX <= screenWidth)) {
                // Star and flag icons are drawn once per row, so each set is drawn four times at
                // the same place.
                for (int row = 0; row < 4; row++) {
                    if (col == 0) {
                        for (int idx = 0; idx < leftStars; idx++) {
                            // Five star slots, each a fifth of the screen wide, starting a tenth
                            // in; lit stars first, then unlit up to five.
                            starOn.paint(g, Platform.getWidth() / 10 + Platform.getWidth() / 5 * idx + offset, row1Y);
                        }
                        for (int idx = 0; idx < 5 - leftStars; idx++) {
                            starOff.paint(g, Platform.getWidth() / 10 + Platform.getWidth() / 5 * (idx + leftStars) + offset, row1Y);
                        }
                        for (int idx = 0; idx < rightStars; idx++) {
                            starOn.paint(g, Platform.getWidth() / 10 + Platform.getWidth() / 5 * idx + offset, row2Y);
                        }
                        for (int idx = 0; idx < 5 - rightStars; idx++) {
                            starOff.paint(g, Platform.getWidth() / 10 + Platform.getWidth() / 5 * (idx + rightStars) + offset, row2Y);
                        }
                    }
                    if (col == 2) {
                        if (GameConfig.group0Complete == 1) {
                            // Column 2 sits two column widths to the right, so these x positions
                            // add twice the column width plus the scroll offset.
                            GfxUtil.medalIcon.paint(g, (GfxUtil.medalIcon.getWidth() >> 2) + (Platform.getWidth() >> 3) + offset + (colWidth << 1), row1Y);
                        } else {
                            starDim.paint(g, (GfxUtil.medalIcon.getWidth() >> 2) + (Platform.getWidth() >> 3) + offset + (colWidth << 1), row1Y);
                        }
                        if (GameConfig.group1Complete == 1) {
                            GfxUtil.ribbonIcon.paint(g, (GfxUtil.medalIcon.getWidth() >> 2) + (Platform.getWidth() >> 3) * 3 + offset + (colWidth << 1), row1Y);
                        } else {
                            starDim.paint(g, (GfxUtil.medalIcon.getWidth() >> 2) + (Platform.getWidth() >> 3) * 3 + offset + (colWidth << 1), row1Y);
                        }
                        if (GameConfig.group2Complete == 1) {
                            GfxUtil.starIcon.paint(g, (GfxUtil.medalIcon.getWidth() >> 2) + (Platform.getWidth() >> 3) * 5 + offset + (colWidth << 1), row1Y);
                        } else {
                            starDim.paint(g, (GfxUtil.medalIcon.getWidth() >> 2) + (Platform.getWidth() >> 3) * 5 + offset + (colWidth << 1), row1Y);
                        }
                        if (GameConfig.group3Complete == 1) {
                            GfxUtil.cupIcon.paint(g, (GfxUtil.medalIcon.getWidth() >> 2) + (Platform.getWidth() >> 3) * 7 + offset + (colWidth << 1), row1Y);
                        } else {
                            starDim.paint(g, (GfxUtil.medalIcon.getWidth() >> 2) + (Platform.getWidth() >> 3) * 7 + offset + (colWidth << 1), row1Y);
                        }
                        if (GameConfig.medalWon == 1) {
                            GfxUtil.medalIcon.paint(g, (GfxUtil.medalIcon.getWidth() >> 2) + (Platform.getWidth() >> 3) + offset + (colWidth << 1), row2Y);
                        } else {
                            starDim.paint(g, (GfxUtil.medalIcon.getWidth() >> 2) + (Platform.getWidth() >> 3) + offset + (colWidth << 1), row2Y);
                        }
                        if (GameConfig.ribbonWon == 1) {
                            GfxUtil.ribbonIcon.paint(g, (GfxUtil.medalIcon.getWidth() >> 2) + (Platform.getWidth() >> 3) * 3 + offset + (colWidth << 1), row2Y);
                        } else {
                            starDim.paint(g, (GfxUtil.medalIcon.getWidth() >> 2) + (Platform.getWidth() >> 3) * 3 + offset + (colWidth << 1), row2Y);
                        }
                        if (GameConfig.starWon == 1) {
                            GfxUtil.starIcon.paint(g, (GfxUtil.medalIcon.getWidth() >> 2) + (Platform.getWidth() >> 3) * 5 + offset + (colWidth << 1), row2Y);
                        } else {
                            starDim.paint(g, (GfxUtil.medalIcon.getWidth() >> 2) + (Platform.getWidth() >> 3) * 5 + offset + (colWidth << 1), row2Y);
                        }
                        if (GameConfig.cupWon == 1) {
                            GfxUtil.cupIcon.paint(g, (GfxUtil.medalIcon.getWidth() >> 2) + (Platform.getWidth() >> 3) * 7 + offset + (colWidth << 1), row2Y);
                        } else {
                            starDim.paint(g, (GfxUtil.medalIcon.getWidth() >> 2) + (Platform.getWidth() >> 3) * 7 + offset + (colWidth << 1), row2Y);
                        }
                    }
                    GfxUtil.drawText(g, cells[row][col], GfxUtil.centerX(cells[row][col]) + offset + colWidth * col, y);
                    y += GfxUtil.medalIcon.getHeight();
                    int limit = screenHeight - Platform.softkeyHeight();
                    // When the table is taller than the space, drawing stops at the bottom of the
                    // view.
                    if ((trackLength + lineH > limit) && (y + lineH > clipY + viewH)) {
                        break;
                    }
                }
            }
        }

        if (swerveSpeed == 0) {
            // Clip is reset before the hint arrows, which lie outside the table view.
            g.setClip(0, 0, screenWidth, screenHeight);
            int hintY = labelY + (itemH - GfxUtil.arrowImage.getHeight()) / 2 - 2;
            if (GfxUtil.fontSize() == 18) {
                hintY -= 2;
            }
            // Side arrows show only where another lane exists; there are exactly three lanes, 0 to
            // 2.
            if (lane > 0) {
                GfxUtil.drawArrow(g, 5, hintY + 5, (byte) 1);
            }
            if (lane < 2) {
                GfxUtil.drawArrow(g, GfxUtil.screenWidth - GfxUtil.arrowImage.getWidth() - 5, hintY + 5, (byte) 0);
            }
            if (clipY > 0) {
                if (scrollOffset > 0) {
                    GfxUtil.drawArrow(g, GfxUtil.screenWidth / 2 - GfxUtil.arrowImage.getHalfWidth(), baseY + itemH + lineH, (byte) 2);
                }
                // Down arrow uses two lines of margin, one more than the scroll limit in update.
                if (scrollOffset + (lineH << 1) < trackLength - viewH) {
                    GfxUtil.drawArrow(g, GfxUtil.screenWidth / 2 - GfxUtil.arrowImage.getHalfWidth(), clipY + viewH, (byte) 3);
                }
            }
        }
    }

    public final void handleKey(int key, int type) {
        // Types 0 and 2 set a direction bit and type 1 clears it; type 3 stores the key as a
        // pending action.
        if (type == 0 || type == 1 || type == 2) {
            int action = Platform.getKeyChar(key);
            int bit = 0;
            switch (action) {
                // Actions 50, 52, 54 and 56 map to up, left, right and down bits 4, 1, 2 and 8;
                // other actions give bit 0 and change nothing.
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
            pendingAction = key;
        }
    }

    /**
     * Clears both queued action and held keys, so one press moves only one step.
     */
    private void clearInput() {
        pendingAction = -1;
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
            int total = 0;
            for (int k = 0; k < 16; k++) {
                total += StatsMenu.totalScores[k];
            }
            // The D and H flags count double, so with all four set a row shows five lit stars.
            leftStars = GameConfig.group0Complete + GameConfig.group1Complete + GameConfig.group2Complete + (GameConfig.group3Complete << 1);
            rightStars = GameConfig.medalWon + GameConfig.ribbonWon + GameConfig.starWon + (GameConfig.cupWon << 1);
            for (int col = 0; col < 3; col++) {
                cells[0][col] = Platform.getText(56);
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
            // Layout needs the cell text from phase 1 to measure column width, so phase 4 must
            // follow it.
            layout();
        }
    }

    private void layout() {
        // The star images don't ship: the drawn star icon, struck through when not won.
        starOn = new Sprite(GfxUtil.icon(2), false);
        starOff = new Sprite(GfxUtil.icon(2), false);
        starOff.setState(3);
        starDim = starOff;
        int w0;
        GfxUtil.textWidth(cells[0][0]);
        w0 = 0;
        // A column is never narrower than the screen plus 5, so only one column is visible at a
        // time.
        colWidth = screenWidth + 5;
        for (int col = 0; col < 3; col++) {
            for (int row = 0; row < 4; row++) {
                int w;
                if ((w = GfxUtil.textWidth(cells[row][col])) > colWidth) {
                    colWidth = w;
                }
            }
        }
        itemH = GfxUtil.fontSize();
        lineH = itemH;
        if (GfxUtil.fontSize() == 18) {
            lineH = 14;
        } else if (GfxUtil.fontSize() == 19) {
            itemH = 20;
            lineH = 20;
        }
        trackLength = 8 * lineH + 4;
        int avail = screenHeight - Platform.softkeyHeight();
        // If the table fits, the panel height is rounded up to a multiple of 20 plus one extra 20
        // row, e.g. length 116 gives 140.
        if (trackLength + lineH <= avail) {
            panelH = trackLength / 20;
            if (trackLength % 20 > 0) {
                panelH += 1;
            }
            panelH += 1;
            panelH *= 20;
            baseY = (avail - (panelH + lineH)) / 2;
            // Drops the extra 20 row if the panel would be taller than the space above the table
            // end.
            if (baseY + trackLength < panelH) {
                panelH -= 20;
                baseY = (avail - (panelH + lineH)) / 2;
            }
            clipY = -1;
        } else {
            panelH = avail;
            baseY = (avail - (panelH + lineH)) / 2;
            viewH = panelH - 50 - lineH - 2;
            clipY = baseY + itemH + lineH + 25;
        }
        // baseY is always 0 after layout, whatever was computed above.
        baseY = 0;
    }
}
