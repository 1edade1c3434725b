/*
 * Shows a statistics screen of sixteen pages, one per game slot, each with a game name over seven
 * stat lines. handleKey records direction bits and commands, and update consumes them at most once
 * per 16 ms, scrolling lines, starting page slides and animating them in 8.8 fixed point. paint
 * draws the current state and hides the arrows while a slide runs. setMode must be called with 6
 * before 7, because layoutRows measures the stat strings that mode 6 builds. The public static
 * arrays hold per-slot totals that mode 6 formats.
 */
import javax.microedition.lcdui.Graphics;

public final class StatsMenu {
	private int elapsedTotal;
	private int inputFlags;

	/**
	 * -1 means no command is pending.
	 */
	private int pendingCommand = -1;
	private int frameTime;
	private boolean needsInit;

	/**
	 * Every per-game array is indexed by slot 0 to 15, matching the sixteen pages.
	 */
	public static int[] totalScores = new int[16];
	public static int[] playCounts = new int[16];
	public static int[] winCounts = new int[16];
	public static int[] totalTimes = new int[16];
	public static int[] helpersUsed = new int[16];
	public static int[] wonWithoutHelpers = new int[16];
	public static int[] challengeWins = new int[16];
	/**
	 * statLines is indexed [line][slot], with seven lines for each of the sixteen slots.
	 */
	private String[][] statLines = new String[7][16];
	private String[] gameNames = new String[16];

	private String titleText;
	private int menuTop;
	private int panelHeight;
	private int contentHeight;
	private int viewHeight;
	/**
	 * -1 when all content fits; otherwise the top y of the scrolling window.
	 */
	private int clipTop;

	private int scrollOffset;

	/**
	 * pageOffset is in 8.8 fixed point and grows more negative as later pages come into view.
	 */
	private int pageOffset;
	/**
	 * slideSpeed is in 8.8 units per second; its sign gives the direction, and 0 means no slide is
	 * running.
	 */
	private int slideSpeed;
	private int colWidth;
	private int barHeight;
	private int itemHeight;
	private int selectedPage;

	public final int update(int deltaTime) {
		this.elapsedTotal += deltaTime;

		if (this.needsInit) {
			Platform.clearCommands();
			Platform.setCommand(5, 0);
			this.needsInit = false;
		}

		this.frameTime += deltaTime;

		// Below 16 ms nothing changes, and the time carries over to the next call.
		if (this.frameTime < 16) return 0;

		int elapsed = this.frameTime;
		// Capping the step at 333 ms keeps a long pause from jumping a slide or scroll far.
		if (elapsed > 333) elapsed = 333;

		this.frameTime = 0;

		motion:
		{
			if (this.pendingCommand == 5) {
				this.resetInput();
				// Command 5 returns 9 to the caller and clears all input.
				return 9;
			}

			// Page target in 8.8 fixed point, for example page 2 with colWidth 130 gives 2*130*256
			// = 66560; the shift binds after the multiply.
			int target = this.selectedPage * this.colWidth << 8;
			if (this.slideSpeed == 0) {
				Motion.advance(elapsed);
				int step = this.itemHeight;
				// Bit 4 scrolls up, bit 8 scrolls down, bit 2 goes to the next page and bit 1 to
				// the previous one; each handled key clears all input, so one press makes one
				// step.
				if ((this.inputFlags & 4) != 0) {
					this.scrollOffset -= step;
					// A step above the top is undone, so an offset of 0 with a step of 14 goes to
					// -14 and then back to 0.
					if (this.scrollOffset < 0) this.scrollOffset += step;
					this.resetInput();
				} else if ((this.inputFlags & 8) != 0) {
					this.scrollOffset += step;
					// A step down is undone when the next item would reach the end of the
					// scrollable content.
					if (this.scrollOffset + this.itemHeight >= this.contentHeight - this.viewHeight) {
						this.scrollOffset -= step;
					}
					this.resetInput();
				} else if ((this.inputFlags & 2) != 0 && this.selectedPage < 15) {
					++this.selectedPage;
					// 128000 / 256 gives a slide of 500 pixels per second.
					this.slideSpeed = -128000;
					this.resetInput();
				} else if ((this.inputFlags & 1) != 0 && this.selectedPage > 0) {
					--this.selectedPage;
					this.slideSpeed = 128000;
					this.resetInput();
				}
				break motion;
			}

			// Pressing the slide's direction again during a slide ends it at once.
			if (!((this.inputFlags & 2) != 0) || !(this.slideSpeed < 0)) {
				if ((this.inputFlags & 1) != 0 && this.slideSpeed > 0) {
					this.pageOffset = target;
					this.slideSpeed = 0;
					Motion.offset = 0;
					this.resetInput();
				}
			} else {
				this.pageOffset = -target;
				this.slideSpeed = 0;
				Motion.offset = 0;
				this.resetInput();
			}

			// Speed times milliseconds over 1000: -128000 × 20 / 1000 = -2560, which is 10 pixels.
			this.pageOffset += this.slideSpeed * elapsed / 1000;

			// stop the slide once the selected page is reached
			if (this.slideSpeed < 0) {
				// Clamps at the target page and resets the vertical scroll for the new page.
				if (-target >= this.pageOffset) {
					this.pageOffset = -target;
					this.slideSpeed = 0;
					this.scrollOffset = 0;
					Motion.offset = 0;
				}
			} else if (-target <= this.pageOffset) {
				this.pageOffset = -target;
				this.slideSpeed = 0;
				this.scrollOffset = 0;
				Motion.offset = 0;
			}
		}

		GfxUtil.tick(elapsed);
		return 0;
	}

	public final void paint(Graphics graphics) {
		Resources.backdrop.drawAt(Platform.getWidth() >> 1, Platform.getHeight() >> 1);

		// pageOffset holds the horizontal page shift in 8.8 fixed point; shifting by 8 gives
		// pixels.
		int shift = this.pageOffset >> 8;

		GfxUtil.drawBar(graphics, this.menuTop, this.barHeight, true);

		String title = this.titleText;
		int titleX = GfxUtil.centerX(this.titleText);
		GfxUtil.drawText(graphics, title, titleX, this.menuTop);

		int labelTop = this.menuTop + this.barHeight + 2;

		int column;
		for (column = 0; column < 16; ++column) {
			int labelY = labelTop - this.barHeight / 6;
			// Pages sit side by side colWidth apart, shifted by the slide, and only those
			// overlapping the screen are drawn.
			int left = shift + 5 + this.colWidth * column;
			if (left + this.colWidth >= 0 && left <= GfxUtil.screenWidth) {
				String label = this.gameNames[column];
				int labelX = GfxUtil.centerX(this.gameNames[column]);
				GfxUtil.drawText(graphics, label, labelX + shift + this.colWidth * column, labelY);
			}
		}

		if (this.clipTop > -1) {
			graphics.setClip(0, this.clipTop, GfxUtil.screenWidth, this.viewHeight);
		}

		for (column = 0; column < 16; ++column) {
			int y = this.menuTop + this.barHeight + GfxUtil.lineHeight() + 4;
			// With a scroll window, the lines start at clipTop minus scrollOffset.
			if (this.clipTop > 0) y = this.clipTop - this.scrollOffset;

			int left = shift + 5 + this.colWidth * column;
			if (left + this.colWidth >= 0 && left <= GfxUtil.screenWidth) {
				for (int line = 0; line < 7; ++line) {
					String text = this.statLines[line][column];
					int right = GfxUtil.screenWidth - 5;
					Motion.drawRow(graphics, text, Resources.font, left, y, right, this.itemHeight, Graphics.TOP | Graphics.LEFT);

					y += this.itemHeight;
					int available = GfxUtil.height - Platform.softkeyHeight();
					// stop once the lines run past the scroll window
					if (this.contentHeight + this.itemHeight > available
							&& y + this.itemHeight > this.clipTop + this.viewHeight) {
						break;
					}
				}
			}
		}

		// The clip reset and all arrows are skipped while a page slide runs.
		if (this.slideSpeed != 0) return;

		graphics.setClip(0, 0, GfxUtil.screenWidth, GfxUtil.height);

		labelTop += (this.barHeight - GfxUtil.arrowImage.getHeight()) / 2;
		if (GfxUtil.fontSize() == 18) labelTop -= 2;

		// The left arrow shows only when a previous page exists, and the right arrow only before
		// page 15.
		if (this.selectedPage > 0) {
			GfxUtil.drawArrow(graphics, 5, labelTop + 5, 1);
		}

		if (this.selectedPage < 15) {
			GfxUtil.drawArrow(graphics,
					GfxUtil.screenWidth - GfxUtil.arrowImage.getWidth() - 5, labelTop + 5, 0);
		}

		if (this.clipTop > 0) {
			if (this.scrollOffset > 0) {
				int arrowX = GfxUtil.screenWidth / 2 - GfxUtil.arrowImage.getHalfWidth();
				int arrowY = this.menuTop + this.barHeight + this.itemHeight;
				GfxUtil.drawArrow(graphics, arrowX, arrowY, 2);
			}

			// The down arrow shows while more content lies below the window.
			if (this.scrollOffset + (this.itemHeight << 1) < this.contentHeight - this.viewHeight) {
				int arrowX = GfxUtil.screenWidth / 2 - GfxUtil.arrowImage.getHalfWidth();
				int arrowY = this.clipTop + this.viewHeight;
				GfxUtil.drawArrow(graphics, arrowX, arrowY, 3);
			}
		}
	}

	public final void handleKey(int key, int type) {
		// Types 0 and 2 set a direction bit and type 1 clears it; type 3 stores the command id for
		// update() to read.
		if (type == 0 || type == 1 || type == 2) {
			// Keys '2', '4', '6' and '8' map to the up, left, right and down bits; any other key
			// gives flag 0 and leaves the bits unchanged.
			int keyChar = Platform.getKeyChar(key);
			int flag = 0;
			switch (keyChar) {
				case 50:
					flag = 4;
					break;
				case 52:
					flag = 1;
					break;
				case 54:
					flag = 2;
					break;
				case 56:
					flag = 8;
			}

			if (type == 0 || type == 2) {
				this.inputFlags |= flag;
			} else {
				this.inputFlags &= ~flag;
			}
		} else if (type == 3) {
			this.pendingCommand = key;
		}
	}

	private void resetInput() {
		this.pendingCommand = -1;
		this.inputFlags = 0;
	}

	public final void requestInit() {
		this.needsInit = true;
	}

	public final void setMode(int id) {
		if (id == 5) {
			this.titleText = Platform.getText(122);
			this.gameNames[0] = Platform.getText(190);
			this.gameNames[1] = Platform.getText(197);
			this.gameNames[2] = Platform.getText(204);
			this.gameNames[3] = Platform.getText(211);
			this.gameNames[4] = Platform.getText(217);
			this.gameNames[5] = Platform.getText(224);
			this.gameNames[6] = Platform.getText(230);
			this.gameNames[7] = Platform.getText(237);
			this.gameNames[8] = Platform.getText(243);
			this.gameNames[9] = Platform.getText(249);
			this.gameNames[10] = Platform.getText(257);
			this.gameNames[11] = Platform.getText(265);
			this.gameNames[12] = Platform.getText(271);
			this.gameNames[13] = Platform.getText(278);
			this.gameNames[14] = Platform.getText(285);
			this.gameNames[15] = Platform.getText(291);
		} else if (id == 6) {
			for (int slot = 0; slot < 16; ++slot) {
				this.statLines[0][slot] = Platform.getText(395) + " " + playCounts[slot];
				// The wins line adds winCounts and challengeWins together.
				this.statLines[1][slot] = Platform.getText(396) + " " + (winCounts[slot] + challengeWins[slot]);
				this.statLines[2][slot] = Platform.getText(397) + " " + GfxUtil.formatDuration(totalTimes[slot], true);
				this.statLines[3][slot] = Platform.getText(398) + " " + totalScores[slot];
				this.statLines[4][slot] = Platform.getText(399) + " " + helpersUsed[slot];
				// Averages use integer division and stay 0 when a slot has never been played; for
				// example, 3 plays totalling 100 give 33.
				int averageTime = 0;
				int averageScore = 0;
				if (playCounts[slot] > 0) {
					averageTime = totalTimes[slot] / playCounts[slot];
					averageScore = totalScores[slot] / playCounts[slot];
				}

				this.statLines[5][slot] = Platform.getText(400) + " " + GfxUtil.formatDuration(averageTime, false);
				this.statLines[6][slot] = Platform.getText(401) + " " + averageScore;
			}
		} else if (id == 7) {
			this.layoutRows();
		}
	}

	private void layoutRows() {
		int width;
		// Columns are at least the screen width plus 5, widened to the widest stat line so no text
		// overlaps the next page.
		this.colWidth = GfxUtil.screenWidth + 5;

		int column;
		int line;
		for (column = 0; column < 16; ++column) {
			for (line = 0; line < 7; ++line) {
				width = GfxUtil.textWidth(this.statLines[line][column]);
				if (width > this.colWidth) this.colWidth = width;
			}
		}

		this.barHeight = GfxUtil.fontSize();
		this.itemHeight = this.barHeight;
		if (GfxUtil.fontSize() == 18) {
			this.itemHeight = 14;
		} else if (GfxUtil.fontSize() == 19) {
			this.barHeight = GfxUtil.lineHeight();
			this.itemHeight = GfxUtil.lineHeight();
		}

		// Eight rows of itemHeight plus a 4-pixel margin.
		this.contentHeight = 8 * this.itemHeight + 4;
		int available = GfxUtil.height - Platform.softkeyHeight();

		if (this.contentHeight + this.itemHeight <= available) {
			// When the content fits, the panel is rounded up to whole text lines plus one more;
			// for example, 116 with a line height of 16 gives 8 lines, then 9, so 144.
			this.panelHeight = this.contentHeight / GfxUtil.lineHeight();
			if (this.contentHeight % GfxUtil.lineHeight() > 0) ++this.panelHeight;

			int lines = this.panelHeight + 1;
			this.panelHeight = lines * GfxUtil.lineHeight();
			int top = (available - (this.panelHeight + this.itemHeight)) / 2;
			this.menuTop = top;
			if (this.menuTop + this.contentHeight < this.panelHeight) {
				this.panelHeight -= GfxUtil.lineHeight();
				this.menuTop = (available - (this.panelHeight + this.itemHeight)) / 2;
			}

			this.clipTop = -1;
		} else {
			// content is taller than the screen: lines scroll inside a clipped window
			this.panelHeight = available / GfxUtil.lineHeight() - 1;
			this.panelHeight *= GfxUtil.lineHeight();
			int top = (available - (this.panelHeight + this.itemHeight)) / 2;
			this.menuTop = top;
			this.viewHeight = this.panelHeight - 50 - this.itemHeight;
			this.viewHeight -= 2;
			int visibleLines = this.viewHeight / this.itemHeight;
			this.viewHeight = visibleLines * this.itemHeight;
			int clip = this.menuTop + this.barHeight + this.itemHeight + 25;
			this.clipTop = clip;
		}
	}
}
