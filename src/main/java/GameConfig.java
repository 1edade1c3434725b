/*
 * Runs the screen flow around one level of the puzzle game as a state machine: 0 decides whether
 * intro pages play, 1 shows them, 2 is play, 3 slides the helper panel in on short screens, 4
 * picks a helper, 5 slides the result panel up and 6 waits on it. handleKey turns key events into
 * held-key bits and a pending command, and tick consumes them, updates the current state and asks
 * for a change by writing pendingState. The next tick applies that change with its one-time setup.
 * paint draws the BaseGame and then the overlay for the state or popup. startLevel builds the
 * level's BaseGame and restores a saved board or starts fresh, after loadStep has loaded the
 * sprites and texts it uses.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Many fields are static, so intro bits, collected challenge levels, group flags and the save
 * markers outlive any one instance and are read directly by other classes.
 */
public final class GameConfig 
{
	/**
	 * Sixteen image resource ids that loadStep(3) loads as the frames of the left helper button
	 * sprite. The animation shown is then chosen by selectedLevel through setAnimation.
	 */
	private static final int[] leftButtonFrameIds = {
		131240, 131235, 131225, 131259, 131301, 131314,
		131297, 131276, 131285, 131320, 131284, 131310,
		131294, 131248, 131313, 131300
	};
	
	/**
	 * Frame resource ids for the right helper button sprite, loaded alongside the left one in
	 * loadStep(3).
	 */
	private static final int[] rightButtonFrameIds = {
		131238, 131245, 131239, 131269, 131318, 131282,
		131315, 131293, 131280, 131304, 131295, 131275,
		131299, 131306, 131311, 131266
	};
	
	/**
	 * Text ids indexed by challenge levelIndex, 0..31. startLevel appends the text to the banner.
	 * The entries equal to 319 (levels 2, 6, 11 and 14) are format templates that startLevel fills
	 * with a level-specific argument.
	 */
	public static final int[] levelTitleIds = {
		325, 327, 319, 330, 332, 334,
		319, 337, 339, 341, 318, 319,
		318, 346, 319, 348, 352, 317,
		355,  317,   317,   359, 361, 363,
		365, 367, 369, 317, 317, 374,
		350,  376 
	};
	
	/**
	 * Text ids indexed by levelIndex. Each gives the first part of the challenge banner, and
	 * startLevel also keeps it as levelTextId, the title of the end-of-challenge popup.
	 */
	public static final int[] levelDescIds = {
		324, 326, 328, 329, 331, 333,
		335, 336, 338, 340, 342, 343,
		344, 345, 371, 347, 351, 353,
		354,  356,   357,   358, 360, 362,
		364, 366, 368, 370, 372, 373,
		349,  375 
	};
	
	/**
	 * Read one per step by loadStep steps 11 to 14 into menuLabels. Slot 0 is the intro title, 1
	 * prefixes the score, 2 prefixes the result text, and 3 is drawn under both helper buttons.
	 */
	private static final int[] menuTextIds = {
		95, 170, 81, 311
	};
	
	/**
	 * Entry 0 is loaded by loadStep(11) as the short name under the left helper button. initGame
	 * loads entry leftHelperTextIndex[level] + 1 as the scrolling description, so table indexes
	 * 0..4 reach entries 1..5.
	 */
	private static final int[] leftHelperTextIds = {
		312, 297, 298, 299, 300, 301
	};
	
	/**
	 * Same layout as the left table. rightHelperTextIndex values 0..3 reach entries 1..4.
	 */
	private static final int[] rightHelperTextIds = {
		313, 302, 303, 304, 305
	};
	
	/**
	 * Indexed by selectedLevel, 0..15. -1 keeps the current helper text.
	 */
	private static final int[] leftHelperTextIndex = {
		0, 1, -1, -1, 
		0, 1, 0, 0,
		4, 1, -1, 1,
		2, 1, -1, 3
	};
	
	/**
	 * Indexed by selectedLevel with the same -1 convention. initGame ignores entry 2, because
	 * level 2 loads its own text.
	 */
	private static final int[] rightHelperTextIndex = {
		0, 0, 2, -1, 
		0, 3, 0, 0,
		2, 0, -1, 0,
		3, 0, 2, -1
	};	
	
	/**
	 * Set to 1 once every challenge level 0..7 has its collected bit.
	 * group1Complete..group3Complete do the same for levels 8..15, 16..23 and 24..31. The zero
	 * test in tick means each group is checked until it completes and is then left alone.
	 */
	public static int group0Complete = 0;
	
	public static int group1Complete = 0;
	
	public static int group2Complete = 0;
	
	public static int group3Complete = 0;
	
	public static int medalWon = 0;
	
	public static int ribbonWon = 0;
	
	public static int starWon = 0;
	
	public static int cupWon = 0;
	
	/**
	 * Set in tick when the current result completed group 0, and cleared at each challenge start.
	 * The result screen draws the badge and message of the first set flag in group order 0..3.
	 */
	private static boolean badgeGroup0Shown = false;
	
	private static boolean badgeGroup1Shown = false;
	
	private static boolean badgeGroup2Shown = false;
	
	private static boolean badgeGroup3Shown = false;
	
	/**
	 * Intro pages read by loadPages from currentGame.pagesResource. This is null when the resource
	 * cannot be opened or a read fails.
	 */
	private Stage[] pages;

	/**
	 * Index of the page on screen. It is -1 after loadPages until tick shows the first page.
	 */
	private int currentPage;
	
	/**
	 * Page the player or the idle timer asked for. Each tick in state 1 compares it with
	 * currentPage, and tick steps currentPage until the two match.
	 */
	private int pageCursor;
	
	/**
	 * Copy of the current page's type. Mode 2 runs a demo of the page's queued commands, mode 3
	 * sends keys to the game, and mode 1 counts as done only for pages without a menu.
	 */
	private int pageMode;
	
	/**
	 * While this is true, idleMs collects elapsed time, and 1500 ms of it advances the intro by
	 * one page.
	 */
	private boolean pageDone;
	
	private Menu pageMenu;
	
	private String pageStatus;
	
	/**
	 * Bit 0 draws the left arrow and bit 1 the right arrow. showPage sets them from the page
	 * position.
	 */
	private int pageArrows;
	
	/**
	 * One bit per level id, set when that level's intro finishes or is skipped. A clear bit makes
	 * startLevel and state 0 play the intro.
	 */
	public static int introSeenMask;
	
	/**
	 * Written by paint just before each framed panel is drawn: 1 for the helper panel, 3 for the
	 * intro panel, 4 or 5 for results, and 4 or 6 for popups.
	 */
	public static int paintState = -1;
	
	/**
	 * 0 is quick play, where selectedLevel picks the game, and 1 is challenge, where levelIndex
	 * picks it. It also selects the save record and the result titles.
	 */
	public static int gameType;
	
	private int idleMs;
	
	private Menu menu;
	
	/**
	 * Held-key bits from handleKey: 1 for '4', 2 for '6', 4 for '2', 8 for '8' and 16 for '5'.
	 * clearCommand zeroes them.
	 */
	private int pressedKeys;
	
	/**
	 * Last command code received with eventType 3, or -1 for none. tick reads it, and most
	 * branches that act on it call clearCommand.
	 */
	private int pendingCommand = -1;
	
	/**
	 * Active state 0..6. It changes only through pendingState at the top of tick, except in state
	 * 6, which sets it to 0 directly.
	 */
	public static int state;
	
	/**
	 * State requested for the next tick, or -1 for none. Several writes in one tick leave only the
	 * last one.
	 */
	private static int pendingState;
	
	/**
	 * Milliseconds collected since the last update step. Outside live play it must reach 16 before
	 * an update runs.
	 */
	private int tickAccum;
	
	/**
	 * Non-null while a popup is up. tick then routes all input to it instead of the state switch.
	 */
	public static Menu popup;
	
	/**
	 * 0 is the single-confirm result popup (command 1). 1 is the two-choice popup with commands 2
	 * and 7, which is also drawn 10 px higher.
	 */
	private int popupMode;
	
	public static boolean needsRefresh;
	
	private BaseGame currentGame;
	
	public static int selectedLevel;
	
	/**
	 * Command code registered in the constructor and offered in state 2 to open the helper panel.
	 */
	private int helperCommand = 66666;
	
	/**
	 * Recomputed by updateSoftKeys. It is true only in state 2 when helpers may be picked, and
	 * paint then draws the short-screen helper buttons.
	 */
	private boolean helperButtonsShown;
	
	private Sprite backdrop;
	
	private Sprite leftButton;
	
	private Sprite rightButton;
	
	/**
	 * Current x,y of the left button followed by x,y of the right button, used on short screens.
	 * The home values come from loadStep(3) and the targets are set on entry to state 3.
	 */
	private int[] buttonPositions = new int[4];
	
	private int[] buttonHomePositions = new int[4];
	
	private int[] buttonTargetPositions = new int[4];
	
	private Sprite leftLabel;
	
	private Sprite rightLabel;
	
	/**
	 * 0 selects the left helper and 1 the right. State 4 toggles it and currentGame.useHelper
	 * receives it.
	 */
	private int selectedSide;
	
	public static boolean helperActive;
	
	/**
	 * Bit 1 means the left helper has been used and bit 2 the right. A side can still be chosen
	 * only when its bit is clear here and set in BaseGame.helperMask.
	 */
	public static byte usedHelpers;
	
	/**
	 * Horizontal progress of the state 3 slide, growing linearly from 0 to screenWidth over 700 ms
	 * of slideMs.
	 */
	private int slideOffset;
	
	private int slideMs;
	
	/**
	 * Horizontal inset of both helper buttons from the screen edges, set to 50 when states 3 and 4
	 * are entered.
	 */
	private int buttonMargin;
	
	private boolean helpersAllowed;
	
	/**
	 * Greater than 0 while a result is owed. tick sets it to 2 when a result popup or the result
	 * slide starts. In states 5 and 6 a confirm acts only while it is positive, and in state 6 a
	 * value of 1 restarts the level.
	 */
	public byte resultPending;
	
	/**
	 * Collected flags for challenge levels 0..31, 16 per int. Level n is bit n % 16 of word n /
	 * 16, so level 21 is bit 5 of word 1.
	 */
	public static int[] collectedBits = new int[2];
	
	public static boolean levelCollected;
	
	public static int levelIndex;
	
	/**
	 * Challenge time limit in ms of BaseGame.elapsed, from initLevelRules. -1 means no limit, and
	 * -2 marks an overrun the player has acknowledged, which hides the banner and stops the goal
	 * check.
	 */
	public static int timerLimit;
	
	/**
	 * Level goal set by initLevelRules, -1 when the level has none.
	 */
	public static int goalTarget;
	
	/**
	 * Quick-play level whose board is held in the save record, or -1. replayIntro sets it, and it
	 * is reset to -1 once a restore has been tried. lastLevelChallenge does the same for
	 * levelIndex.
	 */
	public static int lastLevelMain = -1;
	
	public static int lastLevelChallenge = -1;
	
	private int levelTextId;
	
	private int scoreValue;
	
	private String scoreText;
	
	private String levelInfoText;
	
	/**
	 * scrollOffset in 8-bit fixed point, so the 200-unit slide speed can move the panel by
	 * fractions of a pixel.
	 */
	private int scrollPosFixed;
	
	/**
	 * Result panel top before it slides. It starts below the screen and rests at scrollBase -
	 * height.
	 */
	public static int scrollBase;
	
	public static int scrollOffset;
	
	private String resultTitle;
	
	/**
	 * Fixed-point progress of the state 5 slide, capped at 1.25 screen heights shifted by 8.
	 */
	private int slideFixed;
	
	private static String[] menuLabels;
	
	private String[] leftHelperTexts;
	
	private String[] rightHelperTexts;
	
	private String bannerText;
	
	/**
	 * X of the scrolling banner or helper text in 8-bit fixed point. 1280 starts the text at x =
	 * 5.
	 */
	public static int scrollPixels;
	
	/**
	 * Raised to at least 5 when state 4 is entered.
	 */
	private int holdFrames;
	
	private int helperTextWidth;
	
	/**
	 * Milliseconds waited before scrolling starts. Scrolling runs once 2000 ms have passed, and
	 * resetting this to 0 pauses the text again.
	 */
	private int scrollDelayMs;
	
	public static boolean popupOpen = false;
	
	public static boolean scoreUpdated;
	
	/**
	 * Chooses the compact layout with sliding helper buttons. updateLayout sets it.
	 */
	public static boolean shortScreen = true;

	/**
	 * Passed to currentGame.paint as its redraw flag. paint sets it to true again after each call.
	 */
	private boolean repaintNeeded;
	
	public static int frameTimer;
	
	/**
	 * Lets the level 16 overrun popup show once. initLevelRules sets it again.
	 */
	private static boolean overrunPopupArmed = false;
	
	/**
	 * Builds the intro text menu at full width and 40% of the screen height, and registers four
	 * soft commands. 1001, 1002 and 14 advance the intro in handleKey, and helperCommand opens the
	 * helper panel.
	 */
	public GameConfig() 
	{
		menu = new Menu();
		menu.setup(1, 1, 0);
		menu.setStyle(2);
		menu.setSize(Platform.getWidth(), (Platform.getHeight() * 40) / 100);
		Platform.addCommand(1001, 2, null, 0);
		// If registering 1002 throws, the trace is printed and construction goes on to register
		// the other commands.
		try {
			Platform.addCommand(1002, -2, null, 0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		Platform.addCommand(helperCommand, -2, null, 0);
		Platform.addCommand(14, 16, null, 0);
	}
	
	/**
	 * Returns 0 to continue. It returns 1 when command 9 arrives in states 1 or 2, 22 when the
	 * intro ends, 3 when a result is confirmed in state 6, or the game's own non-zero update
	 * result when play ends. The method is synchronized on this instance.
	 */
	public final synchronized int tick(int deltaMs) 
	{
		GfxUtil.tick(deltaMs);
		// The requested transition runs its one-time setup before any per-frame work, so the new
		// state's first update already sees reset positions and timers.
		if (pendingState != -1) {
			switch (pendingState) {
				case 1:
					MenuScreen.exited = false;
					GfxUtil.setTheme(selectedLevel);
					break;
				// Puts the helper buttons back at their home positions and restarts the banner 5
				// px from the left after a 0 ms delay. If a result was owed, the game is rebuilt
				// and the owed result is cleared.
				case 2:
					MenuScreen.exited = false;
					if (shortScreen)
					{
						leftButton.setAnimation(selectedLevel, -1, true);
						rightButton.setAnimation(selectedLevel, -1, true);
						if (buttonPositions == null) {
							buttonPositions = new int[4];
						}
						buttonPositions[0] = buttonHomePositions[0];
						buttonPositions[1] = buttonHomePositions[1];
						buttonPositions[2] = buttonHomePositions[2];
						buttonPositions[3] = buttonHomePositions[3];
						scrollPixels = 1280;
						scrollDelayMs = 0;
					}
					GfxUtil.setTheme(selectedLevel);
					if (resultPending > 0)
					{
						initGame(currentGame, false);
						resultPending = 0;
					}
					break;
				// Computes where the buttons slide to. With lineHeight 20 the panel area is 20 * 3
				// + 66 = 126, so each button's target y is 63 plus one and a half margins. The
				// left target x is its anchor plus 50, and the right one mirrors it from the right
				// edge.
				case 3:
					if (shortScreen)
					{
						slideOffset = 0;
						slideMs = 0;
						leftButton.setAnimation(selectedLevel, 1, true);
						rightButton.setAnimation(selectedLevel, 1, true);
						buttonMargin = 50;
						int menuArea = GfxUtil.lineHeight() * 3 + 44 + 22;
						buttonTargetPositions[0] = leftButton.getAnchorX() + buttonMargin;
						buttonTargetPositions[1] = (menuArea >> 1) + (3 * Platform.getMargin() >> 1);
						buttonTargetPositions[2] = GfxUtil.screenWidth - buttonMargin - rightButton.getAnchorX();
						buttonTargetPositions[3] = (menuArea >> 1) + (3 * Platform.getMargin() >> 1);
						scrollDelayMs = 0;
					}
					break;
				// Preselects the first side still usable, left before right. If neither is usable,
				// selectedSide keeps its old value. Used or unavailable buttons are drawn in state
				// 3.
				case 4:
					buttonMargin = 50;
					if ((usedHelpers & 1) == 0 && (BaseGame.helperMask & 1) != 0)
					{
						selectedSide = 0;
						helperTextWidth = Resources.font.stringWidth(leftHelperTexts[1]);
					}
					else if ((usedHelpers & 2) == 0 && (BaseGame.helperMask & 2) != 0)
					{
						selectedSide = 1;
						helperTextWidth = Resources.font.stringWidth(rightHelperTexts[1]);
					}
					if (holdFrames < 5)
					{
						holdFrames = 5;
					}
					scrollPixels = 1280;
					GfxUtil.selectHelper(selectedSide);
					leftButton.setAnimation(selectedLevel, 1, true);
					rightButton.setAnimation(selectedLevel, 1, true);
					if ((usedHelpers & 1) != 0 || (BaseGame.helperMask & 1) == 0) {
						leftButton.setState(3);
					}
					if ((usedHelpers & 2) != 0 || (BaseGame.helperMask & 2) == 0) {
						rightButton.setState(3);
					}
					break;
				// Sizes the result panel from three text lines rounded to whole tiles, then parks
				// it below the screen. With lineHeight 20 and tile 16: 60 / 16 = 3 gives 48, plus
				// one tile is 64. On a 300 px screen scrollBase = 300 + (300 - 84) / 2 = 408.
				case 5:
					int scoreHeight = GfxUtil.lineHeight();
					int scoreTotalSpan = (3 * scoreHeight / GfxUtil.tileSize) * GfxUtil.tileSize;
					if (3 * scoreHeight / GfxUtil.tileSize > 0) {
						scoreTotalSpan += GfxUtil.tileSize;
					}
					scrollBase = GfxUtil.height + ((GfxUtil.height - (scoreHeight + scoreTotalSpan)) / 2);
					scrollPosFixed = scrollBase << 8;
					scrollOffset = scrollBase;
					scoreValue = BaseGame.getScore();
					slideFixed = 0;
					int groupCount;
					int level;
					if (gameType == 1) {
						if (levelCollected)
						{
							// Only the group containing levelIndex is counted. So a badge flag is
							// set by the result that collects the group's eighth level, and by no
							// later one.
							if (levelIndex < 8 && group0Complete == 0)
							{
								groupCount = 0;
								for (level = 0; level < 8; level++)
								{
									if ((collectedBits[level / 16] & (1 << (level % 16))) != 0) {
										groupCount++;
									}
								}
								if (groupCount == 8)
								{
									group0Complete = 1;
									badgeGroup0Shown = true;
								}
							}
							else if (levelIndex >= 8 && levelIndex < 16 && group1Complete == 0)
							{
								groupCount = 0;
								for (level = 8; level < 16; level++)
								{
									if ((collectedBits[level / 16] & (1 << (level % 16))) != 0) groupCount++;
								}
								if (groupCount == 8)
								{
									group1Complete = 1;
									badgeGroup1Shown = true;
								}
							}
							else if (levelIndex >= 16 && levelIndex < 24 && group2Complete == 0)
							{
								groupCount = 0;
								for (level = 16; level < 24; level++)
								{
									if ((collectedBits[level / 16] & (1 << (level % 16))) != 0) groupCount++;
								}
								if (groupCount == 8)
								{
									group2Complete = 1;
									badgeGroup2Shown = true;
								}
							}
							else if (levelIndex >= 24 && levelIndex < 32 && group3Complete == 0)
							{
								groupCount = 0;
								for (level = 24; level < 32; level++)
								{
									if ((collectedBits[level / 16] & (1 << (level % 16))) != 0) groupCount++;
								}
								if (groupCount == 8)
								{
									group3Complete = 1;
									badgeGroup3Shown = true;
								}
							}
							// The title text differs for a collected challenge, an uncollected one
							// and a quick-play game.
							resultTitle = Platform.getText(185);
						}
						else
						{
							resultTitle = Platform.getText(186);
						}
					}
					else
					{
						resultTitle = Platform.getText(187);
					}
					scoreText = new StringBuffer().append(menuLabels[1]).append(": ").append(scoreValue).toString();
					levelInfoText = new StringBuffer().append(menuLabels[2]).append(" ").append(BaseGame.getResultText()).toString();
					// Every game, quick play or challenge, is added to the statistics.
					{
						// StatsMenu arrays are indexed by selectedLevel, so a challenge adds to
						// the statistics of the quick-play level whose game it reuses.
						StatsMenu.totalScores[selectedLevel] += scoreValue;
						StatsMenu.playCounts[selectedLevel]++;
						if (gameType == 0) {
							StatsMenu.winCounts[selectedLevel] += (levelCollected ? 1 : 0);
						}
						StatsMenu.totalTimes[selectedLevel] += BaseGame.elapsed;
						// Adds 0 when usedHelpers is 0, 1 when it is 1 or 2, and 2 when it is 3 or
						// more.
						StatsMenu.helpersUsed[selectedLevel] += (usedHelpers == 0 ? 0 : (usedHelpers < 3 ? 1 : 2));
						if (usedHelpers == 0 && gameType == 0)
						{
							if (BaseGame.gameWon)
							{
								StatsMenu.wonWithoutHelpers[selectedLevel] = 1;
							}
						}
						scoreUpdated = true;
					}
					break;
			}
			repaintNeeded = true;
			// pendingState takes effect only once, at the top of the next tick. state
			// then holds the active state until the next transition.
			state = pendingState;
			pendingState = -1;
			updateSoftKeys();
		}
		if (needsRefresh) 
		{
			updateSoftKeys();
			needsRefresh = false;
		}
		// Time keeps adding up between skipped calls, so no elapsed time is lost when an update is
		// skipped.
		tickAccum += deltaMs;
		/* outside of running gameplay, updates happen at most every 16 ms */
		if (tickAccum < 16 && (popup != null || state != 2)) return 0;
		// Caps one step at 333 ms, so after a long stall the animations move by at most a third of
		// a second.
		int stepMs = tickAccum;
		if (stepMs > 333) {
			stepMs = 333;
		}
		tickAccum = 0;
		if (popup == null) 
		{
			switch (state) {
				case 0:
					// State 0 shows the intro pages only if this level's bit in introSeenMask is
					// still clear.
					pendingState = 2;
					if ((introSeenMask & (1 << currentGame.levelId)) == 0) {
						pendingState = 1;
					}
					break;
				// Intro pages: the game and menu update each tick, and the page index moves by
				// key, soft command or the idle timer.
				case 1:
					currentGame.update(stepMs);
					menu.update(stepMs);
					if (pendingCommand > 0 && pendingCommand == 9)
					{
						clearCommand();
						return 1;
					}
					// A page that has been done for more than 1500 ms advances by itself.
					if (idleMs > 1500)
					{
						pageDone = false;
						idleMs = 0;
						pageCursor++;
					}
					if (pageCursor != currentPage) 
					{
						currentGame.suspend();
						// Going past the last page ends the intro. A save is restored only when
						// its marker names this level; otherwise the level starts fresh. The level
						// is then marked as having seen its intro, and tick returns 22.
						if (pageCursor >= pages.length)
						{
							int savedLevel = lastLevelMain;
							if (gameType == 1)
							{
								savedLevel = lastLevelChallenge;
							}
							if (Resources.saveEnabled)
							{
								if ((gameType == 1 ? levelIndex : selectedLevel) != savedLevel || !restoreProgress(currentGame)) {
									initGame(currentGame, false);
								}
							}
							else
							{
								initGame(currentGame, false);
							}
							if (Resources.saveEnabled)
							{
								if (gameType == 1) {
									lastLevelChallenge = -1;
								} else {
									lastLevelMain = -1;
								}
							}
							pendingState = 2;
							introSeenMask |= 1 << selectedLevel;
							return 22;
						}
						else
						{
							// Going back skips uncounted pages, stopping at a counted page or at
							// page 0.
							if (pageCursor < currentPage) 
							{
								while (pageCursor > 0 && !pages[pageCursor].counted) {
									pageCursor--;
								}
							}
							// Pages are rebuilt by replaying each showPage in order, so stage
							// layouts and demos pile up as on a forward pass. Going back restarts
							// from -1: with currentPage 3 and pageCursor 1, pages 0 and 1 are
							// shown again.
							if (pageCursor != currentPage) 
							{
								if (pageCursor < currentPage) {
									currentPage = -1;
								}
								do {
									currentPage++;
									currentGame.suspend();
									showPage();
								} while (pageCursor != currentPage);
							}
							needsRefresh = true;
							return 0;
						}
					}
					else
					{
						// Mode 1 is done once its page has no menu and animation has stopped, mode
						// 2 once animation has stopped, and any other mode is never done, so it
						// never times out.
						switch (pageMode) {
							case 1:
								pageDone = (pages[currentPage].menuId == -1 && !GfxUtil.isAnimating());
								break;
							case 2:
								pageDone = !GfxUtil.isAnimating();
								break;
							default:
								pageDone = false;
								break;
						}
						if (pageDone) {
							idleMs += stepMs;
						} else {
							idleMs = 0;
						}
					}
					break;
				// Live play. It runs on every call without the 16 ms wait unless a popup is open.
				case 2:
					int gamePlayResult = currentGame.update(stepMs);
					if (resultPending > 0)
					{
						showPopup(-1, 124);
						popupMode = 1;
						return 0;
					}
					if (pendingCommand > 0)
					{
						if (pendingCommand == 9)
						{
							clearCommand();
							return 1;
						}
						// Command 11 resets the game state and then falls through to the
						// clearCommand below.
						if (pendingCommand == 11)
						{
							currentGame.resetState(0);
						}
						// The helper command opens the helper panel: through the slide of state 3
						// on a short screen, or straight to state 4 otherwise. A pending
						// cell move is committed before the board is reset.
						if (pendingCommand == helperCommand && state == 2 && usedHelpers < BaseGame.helperMask)
						{
							if (shortScreen) 
							{
								pendingState = 3;
							}
							else
							{
								pendingState = 4;
							}
							clearCommand();
							needsRefresh = true;
							if (BaseGame.activeCell.count > 0)
							{
								BaseGame.activeCell.moveTo(BaseGame.cells[BaseGame.activeIndex], BaseGame.activeCell.count);
								GfxUtil.setCursor(0);
								currentGame.refreshBoard();
							}
							currentGame.resetState(0);
							return 0;
						}
						else 
						{
							clearCommand();
						}
					}
					// The challenge banner holds still for 2000 ms and then scrolls left by
					// GfxUtil.scaleSpeed(30, stepMs) fixed-point units per step.
					if (gameType == 1)
					{
						if (scrollDelayMs < 2000)
						{
							scrollDelayMs += stepMs;
						}
						else if (((scrollPixels -= GfxUtil.scaleSpeed(30, stepMs)) >> 8) + GfxUtil.textWidth(bannerText) < 0)
						{
							// Once the text has scrolled fully off the left edge, it restarts at
							// the right edge, GfxUtil.screenWidth in the same 8-bit fixed point.
							scrollPixels = GfxUtil.screenWidth << 8;
						}
						// The goal, or a time limit run out, is checked only while the banner is
						// settled and nothing blocks the screen. Once it fires, the method returns
						// without processing the result below.
						if (!levelCollected && (currentGame.isGoalReached(levelIndex) || timerLimit > -1 && BaseGame.elapsed > timerLimit) && !GfxUtil.isBlocked() && !GfxUtil.isAnimating() && timerLimit > -2)
						{ /* challenge goal reached or time up while the level part is not collected yet */
							// Time overrun. Level 16 sets its limit to -1, so the overrun is seen
							// once and the popup depends on overrunPopupArmed. Other levels show
							// the failure popup each time this branch is reached.
							if (timerLimit > -1 && BaseGame.elapsed > timerLimit)
							{
								if (levelIndex == 16) {
									timerLimit = -1;
								}
								if (overrunPopupArmed && levelIndex == 16) 
								{
									BaseGame.timedOut = true;
									showPopup(levelTextId, 186);
									popupMode = 0;
									resultPending = 2;
									overrunPopupArmed = false;
								}
								else if (levelIndex != 16) 
								{
									BaseGame.timedOut = true;
									showPopup(levelTextId, 186);
									popupMode = 0;
									resultPending = 2;
								}
							}
							else
							{
								// Goal reached: sets the level's collected bit, counts a challenge
								// win and evaluates the game. The success popup is skipped when
								// evaluate returns 5.
								collectedBits[levelIndex / 16] |= 1 << (levelIndex % 16);
								levelCollected = true;
								StatsMenu.challengeWins[selectedLevel]++;
								int evalResult = currentGame.evaluate(false);
								clearCommand();
								if (evalResult != 5)
								{
									showPopup(levelTextId, 185);
									popupMode = 0;
									resultPending = 2;
								}
							}
							return 0;
						}
					}
					// A challenge's end waits, like its goal check, until the last moves have landed.
					if (gamePlayResult != 0 && (gameType == 0 || !GfxUtil.isBlocked() && !GfxUtil.isAnimating()))
					{
						// Results 3 and 4 finish the level. Quick play stores whether evaluate
						// returned 5. A challenge that is already collected reopens the success
						// popup and leaves pendingState unchanged.
						if (gamePlayResult == 4 || gamePlayResult == 3)
						{
							if (gameType == 0) {
								levelCollected = (currentGame.evaluate(false) == 5);
							} else if (levelCollected) {
								showPopup(levelTextId, 185);
								popupMode = 0;
								return 0;
							}
							BaseGame.timedOut = false;
							pendingState = 5;
							resultPending = 2;
						}
						return gamePlayResult;
					}
					// Unusable helper buttons are set back to state 3 on every play tick on short
					// screens.
					if (shortScreen) 
					{
						if ((usedHelpers & 1) != 0 || (BaseGame.helperMask & 1) == 0) {
							leftButton.setState(3);
						}
						if ((usedHelpers & 2) != 0 || (BaseGame.helperMask & 2) == 0) {
							rightButton.setState(3);
						}
					}
					break;
				// Slides the stripes and buttons together over 700 ms. On a 240 px screen, slideMs
				// 350 gives slideOffset 120. Each button moves from x = 0 toward its target x and
				// up from the screen bottom by its target y. State 4 is requested once slideOffset
				// reaches the width.
				case 3:
					if (shortScreen) 
					{
						slideMs += stepMs;
						slideOffset = (slideMs * GfxUtil.screenWidth) / 700;
						if (slideOffset >= GfxUtil.screenWidth)
						{
							pendingState = 4;
							needsRefresh = true;
						}
						int travel = (slideMs * buttonTargetPositions[0]) / 700;
						buttonPositions[0] = travel;
						travel = (slideMs * buttonTargetPositions[1]) / 700;
						buttonPositions[1] = GfxUtil.height - travel;
						travel = (slideMs * buttonTargetPositions[2]) / 700;
						buttonPositions[2] = travel;
						travel = (slideMs * buttonTargetPositions[3]) / 700;
						buttonPositions[3] = GfxUtil.height - travel;
						leftButton.update(stepMs);
						rightButton.update(stepMs);
						// When the left button's animation finishes, both buttons switch to their
						// next animations.
						if (leftButton.isFinished())
						{
							leftButton.setAnimation(0, 1, true);
							rightButton.setAnimation(0, 2, true);
						}
					}
					break;
				// Helper choice: the description scrolls after a 2000 ms pause at 50 speed units,
				// wrapping like the banner.
				case 4:
					if (scrollDelayMs < 2000)
					{
						scrollDelayMs += stepMs;
					}
					else if (((scrollPixels -= GfxUtil.scaleSpeed(50, stepMs)) >> 8) + helperTextWidth < 0)
					{
						scrollPixels = GfxUtil.screenWidth << 8;
					}
					// '4' or '6' switches to the right side when on the left and the right is
					// usable. Otherwise it goes to the left if the left is usable. When on the
					// right with no usable left, the choice stays.
					if ((pressedKeys & 2) != 0 || (pressedKeys & 1) != 0)
					{
						if (selectedSide == 0 && (usedHelpers & 2) == 0 && (BaseGame.helperMask & 2) != 0)
						{
							selectedSide = 1;
							helperTextWidth = Resources.font.stringWidth(rightHelperTexts[1]);
						}
						else if ((usedHelpers & 1) == 0 && (BaseGame.helperMask & 1) != 0)
						{
							selectedSide = 0;
							helperTextWidth = Resources.font.stringWidth(leftHelperTexts[1]);
						}
						scrollPixels = 1280;
						scrollDelayMs = 0;
						GfxUtil.selectHelper(selectedSide);
						clearCommand();
					}
					else if ((pressedKeys & 16) != 0 || pendingCommand == 0)
					{
						// '5' or command 0 applies the chosen helper and returns to play, and
						// helperActive makes updateSoftKeys offer command 11.
						helperActive = true;
						currentGame.useHelper(selectedSide);
						pendingState = 2;
						clearCommand();
					}
					else if (pendingCommand == 11)
					{
						// Command 11 leaves without using a helper.
						clearCommand();
						pendingState = 2;
						return 0;
					}
					GfxUtil.updateHelper(stepMs);
					break;
				// Result slide: slideFixed grows at 300 units per step while the panel rises at
				// 200 until it reaches scrollBase - height, and then state 6 is requested.
				case 5:
					if (slideFixed < ((GfxUtil.height + GfxUtil.height / 4) << 8))
					{
						slideFixed += GfxUtil.scaleSpeed(300, stepMs);
					}
					// A confirm skips the slide by moving both values to their end values at once.
					if (((pressedKeys & 16) != 0 || pendingCommand == 1) && resultPending > 0)
					{
						clearCommand();
						pendingState = 6;
						slideFixed = (GfxUtil.height + GfxUtil.height / 4) << 8;
						scrollOffset = scrollBase - GfxUtil.height;
					}
					if (scrollOffset > scrollBase - GfxUtil.height)
					{
						scrollPosFixed -= GfxUtil.scaleSpeed(200, stepMs);
						scrollOffset = scrollPosFixed >> 8;
					}
					else
					{
						scrollOffset = scrollBase - GfxUtil.height;
						pendingState = 6;
					}
					GfxUtil.medalIcon.update(stepMs);
					GfxUtil.updateResult(stepMs);
					break;
				// Result wait: text 412 scrolls across, and a confirm leaves the screen.
				case 6:
					if (((scrollPixels -= GfxUtil.scaleSpeed(30, stepMs)) >> 8) + GfxUtil.textWidth(Platform.getText(412)) < 0)
					{
						scrollPixels = GfxUtil.screenWidth << 8;
					}
					if (((pressedKeys & 16) != 0 || pendingCommand == 1) && resultPending > 0)
					{
						clearCommand();
						// Confirming with resultPending other than 1 returns 3. A resultPending of
						// exactly 1 restarts the level in place.
						if (resultPending != 1)
						{
							state = 0;
							return 3;
						}
						restartLevel();
						state = 0;
					}
					GfxUtil.medalIcon.update(stepMs);
					GfxUtil.updateResult(stepMs);
					break;
			}
		} else {
			// In the result popup, a confirm closes it and starts the result slide of state 5.
			if (((pressedKeys & 16) != 0 || pendingCommand == 1) && popupMode == 0)
			{
				closePopup();
				needsRefresh = true;
				clearCommand();
				resultPending = 2;
				pendingState = 5;
				return 0;
			}
			if (popupMode == 1)
			{
				// Two-choice popup during a challenge with no result owed. '5' or command 2
				// returns to play and marks an overrun as acknowledged; command 7 goes to the
				// result screen.
				if (gameType == 1 && resultPending == 0) {
					if ((pressedKeys & 16) != 0 || pendingCommand == 2) 
					{
						if (timerLimit > -1 && BaseGame.elapsed > timerLimit) {
							// -2 marks an overrun the player has already acknowledged. From then
							// on the goal check and the banner are skipped.
							timerLimit = -2;
						}
						closePopup();
						needsRefresh = true;
						clearCommand();
						return 0;
					}
					else if (pendingCommand == 7) 
					{
						pendingState = 5;
						resultPending = 2;
						closePopup();
						needsRefresh = true;
						clearCommand();
						return 0;
					}
				}
				else 
				{
					// Otherwise '5' or command 2 goes to the results with the level rules reset,
					// while command 7 goes back and drops the owed result.
					if ((pressedKeys & 16) != 0 || pendingCommand == 2) {
						pendingState = 5;
						closePopup();
						needsRefresh = true;
						clearCommand();
						initLevelRules();
						return 0;
					}
					else if (pendingCommand == 7) 
					{
						closePopup();
						needsRefresh = true;
						clearCommand();
						resultPending = 0;
						return 0;
					}
				}
			}
			// Reached when no popup choice was made this tick, so the popup animates.
			popup.update(stepMs);
		}
		return 0;
	}
	
	/**
	 * Draws nothing in state 0. Otherwise the game is drawn first with a code that depends on the
	 * state, and the state's overlay, the result panel and any popup are drawn over it.
	 */
	public final void paint(Graphics g) 
	{
		if (state == 0) {
			return;
		}
		int paintCode;
		// The intro draws with code 16, or 17 on an interactive page. Play uses 255 and states 3
		// and above use 254.
		if (state == 1)
		{
			paintCode = 16;
			if (pageMode == 3) {
				paintCode = 17;
			}
		}
		else
		{
			paintCode = 255;
			if (state >= 3) {
				paintCode = 254;
			}
		}
		// The result screen resets the level theme, because drawing the challenge card later in
		// paint switches the theme by group.
		if (gameType == 1 && state >= 5)
		{
			GfxUtil.setTheme(selectedLevel);
		}
		currentGame.paint(g, repaintNeeded, paintCode);
		repaintNeeded = true;
		// The challenge banner is hidden once an overrun is acknowledged. The timer shows while
		// time remains or while there is no limit.
		if (gameType == 1 && state == 2 && !levelCollected)
		{
			if (!BaseGame.hideBanner)
			{
				int textScrollX = scrollPixels >> 8;
				if (timerLimit != -2) 
				{
					GfxUtil.drawText(g, bannerText, textScrollX, 0);
				}
			}
			if (timerLimit - BaseGame.elapsed >= 0 || timerLimit == -1)
			{
				GfxUtil.drawTimer(g, currentGame.moves, BaseGame.elapsed);
			}
		}
		// Short-screen helper buttons rest over a backdrop at the screen bottom during play.
		if (shortScreen && state == 2 && helperButtonsShown && BaseGame.helperMask > 0)
		{
			backdrop.paint(g, 0, GfxUtil.height);
			leftButton.paint(g, buttonPositions[0], buttonPositions[1]);
			rightButton.paint(g, buttonPositions[2], buttonPositions[3]);
		} 
		else if (shortScreen && state == 3)
		{
			// Stripe rows fill the helper area under a one-line bar. Rows round up: with
			// lineHeight 20 and tile 16, 126 - 20 = 106 gives 6 rows remainder 10, so 7 rows.
			int lineHeight = GfxUtil.lineHeight();
			int menuRegionH = lineHeight * 3 + 44 + 22;
			int menuRegionY = GfxUtil.height - menuRegionH - (Platform.getMargin() << 1);
			int rows = (menuRegionH - lineHeight) / GfxUtil.tileSize;
			if ((menuRegionH - lineHeight) % GfxUtil.tileSize > 0) {
				rows++;
			}
			menuRegionY += lineHeight;
			// Even rows slide in from the left edge and odd rows from the right, meeting at x = 0
			// when slideOffset equals the width.
			for (int i = 0; i < rows; i++) 
			{
				if (i % 2 == 0) {
					GfxUtil.drawStripe(g, slideOffset - GfxUtil.screenWidth, menuRegionY, GfxUtil.screenWidth);
				} else {
					GfxUtil.drawStripe(g, GfxUtil.screenWidth - slideOffset, menuRegionY, GfxUtil.screenWidth);
				}
				menuRegionY += GfxUtil.tileSize;
			}
			leftButton.paint(g, buttonPositions[0], buttonPositions[1]);
			rightButton.paint(g, buttonPositions[2], buttonPositions[3]);
		} 
		else if (state == 4)
		{
			// Helper panel: a bar with the selected helper's description scrolling across it, then
			// both buttons lineHeight + 44 px below the bar's top.
			int lineHeight = GfxUtil.lineHeight();
			int keyPanelH = lineHeight * 3 + 44 + 22;
			int keyPanelY = GfxUtil.height - keyPanelH - (Platform.getMargin() << 1);
			int rows = (keyPanelH - lineHeight) / GfxUtil.tileSize;
			if ((keyPanelH - lineHeight) % GfxUtil.tileSize > 0) {
				rows++;
			}
			paintState = 1;
			GfxUtil.drawPanel(g, 0, keyPanelY + lineHeight, GfxUtil.tileSize * rows);
			GfxUtil.drawBar(g, keyPanelY, lineHeight, false);
			int infoTextX = scrollPixels >> 8;
			if (selectedSide == 0) {
				GfxUtil.drawText(g, leftHelperTexts[1], infoTextX, keyPanelY);
			} else {
				GfxUtil.drawText(g, rightHelperTexts[1], infoTextX, keyPanelY);
			}
			int leftButtonX = leftButton.getAnchorX() + buttonMargin;
			int rightButtonX = GfxUtil.screenWidth - buttonMargin - rightButton.getAnchorX();
			keyPanelY += lineHeight + 44;
			leftButton.paint(g, leftButtonX, keyPanelY);
			rightButton.paint(g, rightButtonX, keyPanelY);
			// The cursor marks the selected button. The other side's label is drawn beside it only
			// when that other helper is still usable.
			if (selectedSide == 0)
			{
				GfxUtil.drawCursor(g, buttonMargin + leftButton.getAnchorX(), keyPanelY);
				if ((usedHelpers & 2) == 0 && (BaseGame.helperMask & 2) != 0)
				{
					rightLabel.paint(g, leftButtonX + 5 + rightLabel.getAnchorX() + leftButton.getWidth(), keyPanelY);
				}
			}
			else 
			{
				GfxUtil.drawCursor(g, GfxUtil.screenWidth - buttonMargin - rightButton.getAnchorX(), keyPanelY);
				if ((usedHelpers & 1) == 0 && (BaseGame.helperMask & 1) != 0)
				{
					leftLabel.paint(g, rightButtonX - leftLabel.getAnchorX() - rightButton.getWidth(), keyPanelY);
				}
			}
			// Each label is centred in a 27 px column under its button, with a second row for each
			// side's helper name one font line lower.
			BitmapFont font = Resources.font;
			font.drawString(g, menuLabels[3], (buttonMargin + (27 - font.stringWidth(menuLabels[3])) / 2), keyPanelY + 22, Graphics.TOP | Graphics.LEFT);
			font.drawString(g, menuLabels[3], 
					(GfxUtil.screenWidth - buttonMargin - (rightButton.getAnchorX() << 1) + (27 - font.stringWidth(menuLabels[3])) / 2), keyPanelY + 22, Graphics.TOP | Graphics.LEFT);
			keyPanelY = keyPanelY + font.getHeight();
			font.drawString(g, leftHelperTexts[0], (buttonMargin + (27 - font.stringWidth(leftHelperTexts[0])) / 2), keyPanelY + 22, Graphics.TOP | Graphics.LEFT);
			font.drawString(g, rightHelperTexts[0], 
					(GfxUtil.screenWidth - buttonMargin - (rightButton.getAnchorX() << 1) + (27 - font.stringWidth(rightHelperTexts[0])) / 2), keyPanelY + 22, Graphics.TOP | Graphics.LEFT);
		}
		// Intro overlay: the page menu is drawn only when the game's menu row lies above the
		// screen bottom.
		if (state == 1 && menu != null) {
			Menu infoMenu = null;
			int menuX = 0;
			int frameRowsHeight = 0;
			int menuY;
			if ((menuY = GfxUtil.rowY(BaseGame.menuRow)) < GfxUtil.height) {
				infoMenu = pageMenu;
			}
			int rowGap = (50 * Platform.getMargin()) / 100;
			int barHeight = GfxUtil.lineHeight();
			if (infoMenu != null)
			{
				int infoWidth = infoMenu.getWidth();
				int infoHeight = infoMenu.getHeight();
				// The panel opens one bar height above the menu row. If that is above the screen
				// top, the menu is centred and placed at the bottom instead.
				if ((menuY -= barHeight) < 0) 
				{
					menuX = (GfxUtil.screenWidth - infoWidth) / 2;
					menuY = GfxUtil.height - infoHeight - Platform.getMargin();
				}
				// The frame height rounds menu, gap and bar up to whole tiles.
				int rows = (infoHeight + rowGap + barHeight) / GfxUtil.tileSize;
				if ((infoHeight + rowGap + barHeight) % GfxUtil.tileSize > 0) {
					rows++;
				}
				int frameHeight = (frameRowsHeight = rows * GfxUtil.tileSize) + barHeight + rowGap;
				paintState = 3;
				GfxUtil.drawPanel(g, 0, menuY - Platform.getMargin(), frameHeight - (Platform.getMargin() << 1));
				GfxUtil.drawBar(g, menuY - Platform.getMargin(), barHeight, false);
				int contentY = menuY - Platform.getMargin() + (frameHeight - frameRowsHeight - barHeight) / 2;
				if (infoMenu != null) 
				{
					infoMenu.paint(g, menuX + 17, contentY + barHeight);
				}
			}
			// The page count is right-aligned leaving 29 px, and the title is centred. Arrows show
			// only when animation has stopped and BaseGame.arrowMode is non-zero.
			if (pageStatus != null && infoMenu != null)
			{
				int statusWidth = GfxUtil.textWidth(pageStatus);
				int statusX = GfxUtil.screenWidth - statusWidth - 7 - 17 - 5;
				GfxUtil.drawText(g, pageStatus, statusX, menuY - Platform.getMargin());
				int titleWidth = GfxUtil.textWidth(menuLabels[0]);
				int titleX = (GfxUtil.screenWidth - titleWidth) / 2;
				GfxUtil.drawText(g, menuLabels[0], titleX, menuY - Platform.getMargin());
				if (!GfxUtil.isAnimating() && BaseGame.arrowMode != 0) 
				{
					int arrowY = menuY + (GfxUtil.lineHeight() - 25) / 2;
					if ((pageArrows & 1) > 0) 
					{
						GfxUtil.drawArrow(g, 5, arrowY - Platform.getMargin() + frameRowsHeight / 2 - barHeight / 2, 1);
					}
					if ((pageArrows & 2) > 0) 
					{
						GfxUtil.drawArrow(g, GfxUtil.screenWidth - GfxUtil.arrowImage.getWidth() - 5, arrowY - Platform.getMargin() + frameRowsHeight / 2 - barHeight / 2, 
								0);
					}
				}
			}
		} 
		else if (state == 5 || state == 6)
		{
			// Result screen: a bar at scrollOffset, then a box three lines tall rounded up to
			// whole tiles, as in tick's state 5 setup.
			GfxUtil.drawBackground(g);
			int evalItemHeight = GfxUtil.lineHeight();
			int evalRegionHeight = 3 * evalItemHeight / GfxUtil.tileSize * GfxUtil.tileSize;
			if (3 * evalItemHeight % GfxUtil.tileSize > 0) {
				evalRegionHeight += GfxUtil.tileSize;
			}
			GfxUtil.drawBar(g, scrollOffset, evalItemHeight, true);
			if (gameType == 1 && !levelCollected) {
				paintState = 5;
			} else {
				paintState = 4;
			}
			int evalRegionY = scrollOffset + evalItemHeight;
			GfxUtil.drawBox(g, evalRegionY, evalRegionHeight);
			int panelY = scrollOffset;
			int line1Y = panelY + (evalItemHeight * 5 - GfxUtil.titleSprite.getHeight()) / 2 + GfxUtil.titleSprite.offsetY() + 5;
			// Only one badge is drawn, the first set flag in group order.
			if (gameType == 1)
			{
				if (badgeGroup0Shown)
				{
					GfxUtil.drawMedal(g, (20 + GfxUtil.medalIcon.getWidth()) >> 1, line1Y);
				}
				else if (badgeGroup1Shown)
				{
					GfxUtil.drawRibbon(g, (20 + GfxUtil.medalIcon.getWidth()) >> 1, line1Y);
				}
				else if (badgeGroup2Shown)
				{
					GfxUtil.drawStar(g, (20 + GfxUtil.medalIcon.getWidth()) >> 1, line1Y);
				}
				else if (badgeGroup3Shown)
				{
					GfxUtil.drawCup(g, (20 + GfxUtil.medalIcon.getWidth()) >> 1, line1Y);
				}
			}
			if (gameType == 1) 
			{
				// The challenge card uses the theme of the level's group of eight. With levelIndex
				// 13 that is groupThemes[1] = 1.
				int[] groupThemes = {
					2, 1, 3, 0
				};
				GfxUtil.setTheme(groupThemes[levelIndex / 8]);
				int cardX = GfxUtil.screenWidth / 2 - 13;
				int boxAlignY = scrollBase - GfxUtil.height;
				// The card is drawn above the panel only when the gap above it is more than
				// deltaOffset + 44 px, and it is face down until the level is collected.
				int deltaOffset = (10 * GfxUtil.height) / GfxUtil.referenceHeight;
				if (boxAlignY > deltaOffset + 44) {
					int iconY = panelY - 22 - GfxUtil.height * deltaOffset / GfxUtil.referenceHeight;
					if (!levelCollected) 
					{
						GfxUtil.drawCardBack(g, cardX, iconY, 18, false);
					} 
					else 
					{
						int[][] cardRanks = {
							{
									2, 6, 10, 13
							}, 
							{
									3, 7, 11, 1
							}
						};
						int group = levelIndex / 8;
						int half = levelIndex % 8 / 4;
						// Packs the table entry into the low 4 bits and (levelIndex % 4 | 0x30)
						// above them. For levelIndex 13: group 1, half 1, table entry 7, giving
						// (1 | 0x30) << 4 | 7 = 0x317.
						GfxUtil.drawCard(g, cardX, iconY,
								cardRanks[half][group] | (levelIndex - (group << 3) - (half << 2) | 0x30) << 4, false);
					}
				}
			}
			// A title wider than the space beside the side sprite scrolls; a narrower one is
			// centred.
			int textScrollX = scrollPixels >> 8;
			int rightColumnWidth = GfxUtil.sideSprite.getWidth();
			if (Resources.font.stringWidth(resultTitle) > (GfxUtil.screenWidth - rightColumnWidth)) {
				GfxUtil.drawText(g, resultTitle, textScrollX, panelY);
			} else {
				GfxUtil.drawText(g, resultTitle, GfxUtil.centerX(resultTitle), panelY);
			}
			line1Y = panelY + (evalItemHeight << 1);
			GfxUtil.drawText(g, scoreText, GfxUtil.centerX(scoreText), line1Y - 5);
			line1Y += evalItemHeight;
			GfxUtil.drawText(g, levelInfoText, GfxUtil.centerX(levelInfoText), line1Y - 5);
			if (levelCollected && gameType == 1)
			{
				if (badgeGroup0Shown)
				{
					GfxUtil.drawText(g, Platform.getText(409), textScrollX, line1Y + 30);
				}
				else if (badgeGroup1Shown)
				{
					GfxUtil.drawText(g, Platform.getText(410), textScrollX, line1Y + 30);
				}
				else if (badgeGroup2Shown)
				{
					GfxUtil.drawText(g, Platform.getText(411), textScrollX, line1Y + 30);
				}
				else if (badgeGroup3Shown)
				{
					GfxUtil.drawText(g, Platform.getText(412), textScrollX, line1Y + 30);
				}
			}
			if (gameType == 1 && levelCollected)
			{
				GfxUtil.drawConfetti(g);
			}
		}
		if (popup != null) 
		{
			// The popup frame rounds the popup height up to whole tiles and is centred on it.
			int popupHeight = popup.getHeight();
			int popupFrameHeight = popupHeight / GfxUtil.tileSize * GfxUtil.tileSize;
			if (popupHeight % GfxUtil.tileSize > 0) {
				popupFrameHeight += GfxUtil.tileSize;
			}
			int frameY;
			if (popupMode == 0)
			{
				frameY = popup.getY() + (popupHeight - popupFrameHeight) / 2;
			}
			else
			{
				frameY = popup.getY() + (popupHeight - popupFrameHeight) / 2 - 10;
			}
			if (gameType == 1 && levelCollected)
			{
				paintState = 4;
			}
			else 
			{
				paintState = 6;
			}
			GfxUtil.drawPanel(g, popup.getX(), frameY, popupFrameHeight);
			popup.paint(g);
		}
	}
	
	/**
	 * Replaces any open popup with one holding a title, a text item and a second item, sized to at
	 * most half the usable height but never under four font lines, and anchored at the bottom
	 * above two margins. clearCommand at the end stops the key that opened the popup from acting
	 * on it as well.
	 */
	private void showPopup(int titleId, int textId) 
	{
		int popupHeight;
		closePopup();
		popup = new Menu();
		popup.setup(1, 2, 3);
		popup.setStyle(2);
		Menu.setSkin(Resources.menuFrame, Resources.font, Resources.font, Resources.menuCursor);
		popup.setTitle(Platform.getText(titleId), null, 1);
		popup.addItem(0, 1, Platform.getText(textId), null, 0);
		popup.addItem(1, 1, Platform.getText(-1), null, 0);
		int maxHeight = (Platform.getHeight() - (Platform.getMargin() << 1)) / 2;
		maxHeight = Math.max(Resources.font.getHeight() << 2, maxHeight);
		popupHeight = popup.measureHeight(GfxUtil.screenWidth, maxHeight);
		int popupY = Platform.getHeight() - popupHeight - (Platform.getMargin() << 1);
		popup.setBounds(0, popupY, GfxUtil.screenWidth, popupHeight);		
		Notifier.instance.signal();
		needsRefresh = true;
		popupOpen = true;
		repaintNeeded = true;
		clearCommand();
	}
	
	/**
	 * Does nothing when no popup is open, so callers may call it freely.
	 */
	private void closePopup() {
		if (popup != null) {
			popup.close();
			popup = null;
			popupOpen = false;
			repaintNeeded = true;
		}
	}
	
	/**
	 * Routes a key event. Types 0 and 2 go to the popup, the game or the intro, type 3 stores a
	 * command, and types 0 and 1 set and clear held-key bits. keyChar values are character codes,
	 * 50 to 56 being '2' to '8'.
	 */
	public final void handleKey(int code, int eventType) 
	{
		int keyChar = Platform.getKeyChar(code);
		if (eventType == 0 || eventType == 2) {
			if (popup != null) {
				popup.handleKey(code, eventType);
			} else if (state == 2) {
				currentGame.handleKey(keyChar, code);
			} else if (state == 1) {
				if (pageMode == 3) {
					currentGame.handleKey(keyChar, code);
				} else {
					// In mode 1, '6' advances except on the last page, where '5' ends the intro.
					// In other modes '5' advances, and '4' goes back only in mode 1.
					boolean onLastPage = pageMode == 1 && pageCursor == pages.length - 1;
					/* keys '5' and '6' go forward, '4' goes back */
					if (keyChar == 53 && (pageMode != 1 || onLastPage)
							|| keyChar == 54 && pageMode == 1 && pageCursor < pages.length - 1) {
						pageCursor++;
					} else if (keyChar == 52 && pageCursor > 0 && pageMode == 1) {
						pageCursor--;
					} else {
						menu.handleKey(code, eventType);
					}
				}
			}
		}
		if (eventType == 3) {
			if (popup == null) {
				if (state == 1) {
					// Soft commands advance the intro. Leaving an interactive page also skips all
					// interactive pages right after it.
					if (code == 1001 || code == 1002 || code == 14) {
						boolean leavingTryPage = pages[currentPage].type == 3;
						pageCursor++;
						if (leavingTryPage) {
							while (pageCursor < pages.length && pages[pageCursor].type == 3) {
								pageCursor++;
							}
						}
						pageDone = false;
					}
				} else if (code == 1) {
					// Command 1 outside the intro suspends the game before the command is stored.
					currentGame.suspend();
				}
			}
			// Commands are stored even while a popup is up, because the popup branch of tick reads
			// them.
			pendingCommand = code;
		} else if (eventType == 1 && state == 1) {
			menu.handleKey(code, eventType);
		}
		if (eventType == 0 || eventType == 1) {
			int keyBit = 0;
			switch (keyChar) {
				case 50:
					keyBit = 4;
					break;
				case 52:
					keyBit = 1;
					break;
				case 53:
					keyBit = 16;
					break;
				case 54:
					keyBit = 2;
					break;
				case 56:
					keyBit = 8;
					break;
			}
			if (eventType == 0) {
				pressedKeys = pressedKeys | keyBit;
			} else {
				pressedKeys = pressedKeys & (~keyBit);
			}
		}
	}
	
	public static void updateLayout() 
	{
		// With height 300 and margin 40, 260 is under 264, so the compact layout is used.
		shortScreen = Platform.getHeight() - Platform.getMargin() < 264;
	}
	
	/**
	 * Clears input and redraws. On short screens both buttons are reset and then unusable ones are
	 * set to state 3 again.
	 */
	public final void onResume() 
	{
		clearCommand();
		needsRefresh = true;
		repaintNeeded = true;
		if (shortScreen)
		{
			leftButton.setState(0);
			rightButton.setState(0);
			if ((usedHelpers & 1) != 0 || (BaseGame.helperMask & 1) == 0) {
				leftButton.setState(3);
			}
			if ((usedHelpers & 2) != 0 || (BaseGame.helperMask & 2) == 0) {
				rightButton.setState(3);
			}
		}
	}
	
	/**
	 * Ends the intro at once with the same save handling as finishing it in tick, but without
	 * returning 22.
	 */
	public final void skipIntro() 
	{
		pendingState = 2;
		introSeenMask |= 1 << selectedLevel;
		currentGame.suspend();
		if (Resources.saveEnabled) {
			// As at the end of the intro, only a save marked for this level is restored.
			if ((gameType == 0 ? selectedLevel != lastLevelMain : levelIndex != lastLevelChallenge) || !restoreProgress(currentGame)) {
				initGame(currentGame, false);
			}
			if (gameType == 1) {
				lastLevelChallenge = -1;
			} else {
				lastLevelMain = -1;
			}
		} else {
			initGame(currentGame, false);
		}
		repaintNeeded = true;
	}
	
	/**
	 * Dropping the held-key bits too means a key still held through a transition must be pressed
	 * again before it acts.
	 */
	private void clearCommand() 
	{
		pendingCommand = -1;
		pressedKeys = 0;
	}
	
	/**
	 * Rebuilds the soft keys from scratch for the popup or the current state. States 0, 3 and 5
	 * get no commands.
	 */
	private void updateSoftKeys() 
	{
		Platform.clearCommands();
		helperButtonsShown = false;
		if (popup != null)
		{
			if (popupMode == 1)
			{
				Platform.setCommand(2, 1);
				Platform.setCommand(7, 3);
			}
			else
			{
				Platform.setCommand(1, 1);
			}
		}
		else
		{
			switch (state)
			{
				// Text pages show 1001 on the last page and 1002 otherwise. Other page types show
				// 14, and every page also offers 9.
				case 1:
					if (pages[pageCursor].type == 1)
					{
						if (pageCursor == pages.length - 1) {
							menu.setCommand(1001, 0);
						} else {
							menu.setCommand(1002, 0);
						}
					}
					else
					{
						menu.setCommand(14, 0);
					}
					menu.setCommand(9, 1);
					menu.show();
					break;
				case 2:
					Platform.setCommand(9, 0);
					// Helper soft keys are offered only when the level allows helpers and input
					// mode 2 is active. helperButtonsShown then lets paint draw the helper
					// buttons.
					if (helpersAllowed && BaseGame.inputMode == 2)
					{
						if (helperActive)
						{
							Platform.setCommand(11, 1);
						}
						else
						{
							if (usedHelpers < BaseGame.helperMask) {
								Platform.setCommand(helperCommand, 1);
							}
							helperButtonsShown = true;
						}
					}
					break;
				case 4:
					Platform.setCommand(0, 0);
					Platform.setCommand(11, 0);
					break;
				case 6:
					Platform.setCommand(1, 0);
					break;
			}
		}
	}
	
	/**
	 * Loads resources in numbered steps. Step 11 must come before steps 12 to 14, and step 3 must
	 * come before any state that moves the buttons. Steps 1 and 5 to 9 only call GfxUtil.load, and
	 * steps above 14 add nothing.
	 */
	public final void loadStep(int step) 
	{
		GfxUtil.load(step);
		if (step == 0)
		{
			BaseGame.loadCommon();
		}
		else if (step == 2)
		{
			helpersAllowed = true;
			// These challenge levels disable helpers.
			if (levelIndex == 19 || levelIndex == 28 || levelIndex == 27 || levelIndex == 17 || 
					levelIndex == 20 || levelIndex == 15 || levelIndex == 14 || 
					levelIndex == 9 || levelIndex == 5 || levelIndex == 25)
			{
				helperButtonsShown = false;
				helpersAllowed = false;
			}
		}
		else if (step == 3) 
		{
			leftButton = new Sprite(ImageLoader.loadFrames(leftButtonFrameIds, true), false);
			rightButton = new Sprite(ImageLoader.loadFrames(rightButtonFrameIds, true), false);
			if (shortScreen) 
			{
				backdrop = new Sprite(ImageLoader.load(131222, true), false);
				// Home positions: the left button at x = its width, the right at twice that, and
				// both half a button height above the screen bottom.
				buttonPositions[0] = buttonHomePositions[0] = leftButton.getWidth();
				buttonPositions[1] =  buttonHomePositions[1] = GfxUtil.height - (leftButton.getHeight() >> 1);
				buttonPositions[2] =  buttonHomePositions[2] = leftButton.getWidth() << 1;
				buttonPositions[3] =  buttonHomePositions[3] = GfxUtil.height - (leftButton.getHeight() >> 1);
			}
			leftButton.setAnimation(selectedLevel, -1, true);
			rightButton.setAnimation(selectedLevel, -1, true);
		}
		else if (step == 4) 
		{
			leftLabel = new Sprite(ImageLoader.load(131227, true), true);
			rightLabel = new Sprite(ImageLoader.load(131229, true), true);
		}
		else if (step >= 10)
		{
			if (step == 10) 
			{
				BaseGame.loadResources();
			}
			else
			{
				int labelIndex = step - 11;
				// Step 11 allocates the label and helper text arrays, so it must run before steps 12 to
				// 14, which fill menuLabels[1..3].
				if (labelIndex == 0)
				{
					menuLabels = new String[4];
					rightHelperTexts = new String[2];
					leftHelperTexts = new String[2];
					rightHelperTexts[labelIndex] = Platform.getText(rightHelperTextIds[labelIndex]);
					leftHelperTexts[labelIndex] = Platform.getText(leftHelperTextIds[labelIndex]);
				}
				if (labelIndex < 4)
				{
					menuLabels[labelIndex] = Platform.getText(menuTextIds[labelIndex]);
				}
			}
		}
	}
	
	/**
	 * Resets helper use and builds the level's BaseGame from selectedLevel in quick play or from
	 * levelIndex in a challenge. It then restores or starts the board and asks for state 1 if the
	 * intro is owed, otherwise state 2.
	 */
	public final void startLevel() 
	{
		helperActive = false;
		usedHelpers = 0;
		if (gameType == 0) 
		{
			// A challenge keeps what loadStep(2) chose.
			helpersAllowed = true;
			BaseGame gameplay = null;
			switch (selectedLevel) {
				case 0:
					gameplay = new PuzzleLevelZero();
					break;
				case 1:
					gameplay = new PuzzleLevelOne();
					break;
				case 2:
					gameplay = new PuzzleLevelTwo();
					break;
				case 3:
					gameplay = new PuzzleLevelThree();
					break;
				case 4:
					gameplay = new PuzzleLevelFour();
					break;
				case 5:
					gameplay = new PuzzleLevelFive();
					break;
				case 6:
					gameplay = new PuzzleLevelSix();
					break;
				case 7:
					gameplay = new PuzzleBoard();
					break;
				case 8:
					gameplay = new PuzzleLevelSeven();
					break;
				case 9:
					gameplay = new PuzzleLevelEight();
					break;
				case 10:
					gameplay = new PuzzleLevelNine();
					break;
				case 11:
					gameplay = new PuzzleLevelTen();
					break;
				case 12:
					gameplay = new PuzzleLevelEleven();
					break;
				case 13:
					gameplay = new PuzzleLevelTwelve();
					break;
				case 14:
					gameplay = new PuzzleLevelThirteen();
					break;
				case 15:
					gameplay = new PuzzleLevelFourteen();
					break;
			}
			currentGame = gameplay;
			selectedLevel = currentGame.levelId;
		} else {
			// A challenge start clears the badges and the collected flag and builds the banner as
			// "description - title". For level 6 the title template is filled with "1:30".
			levelTextId = levelDescIds[levelIndex];
			badgeGroup0Shown = false;
			badgeGroup1Shown = false;
			badgeGroup2Shown = false;
			badgeGroup3Shown = false;
			levelCollected = false;
			String levelString = Platform.getText(levelDescIds[levelIndex]);
			bannerText = new StringBuffer().append(levelString).append(" - ").toString();
			if (levelTitleIds[levelIndex] == 319) {
				levelString = Platform.getText(levelTitleIds[levelIndex]);
				if (levelIndex == 2) {
					bannerText = new StringBuffer().append(bannerText).append(Platform.format(levelString, new String[] {
						"2"
					})).toString();
				} else if (levelIndex == 6) {
					bannerText = new StringBuffer().append(bannerText).append(Platform.format(levelString, new String[] {
						"1:30"
					})).toString();
				} else if (levelIndex == 11) {
					bannerText = new StringBuffer().append(bannerText).append(Platform.format(levelString, new String[] {
						"3"
					})).toString();
				} else if (levelIndex == 14) {
					bannerText = new StringBuffer().append(bannerText).append(Platform.format(levelString, new String[] {
						"10"
					})).toString();
				}
			} else {
				bannerText = new StringBuffer().append(bannerText).append(Platform.getText(levelTitleIds[levelIndex])).toString();
			}
			// Runs before the game is built, so the rules and any helpersAllowed change are in
			// place when the level starts.
			initLevelRules();
			BaseGame gameplay = null;
			switch (levelIndex) {
				case 0:
					gameplay = new PuzzleLevelZero();
					break;
				case 1:
					gameplay = new PuzzleLevelOne();
					break;
				case 2:
					gameplay = new PuzzleLevelTwo();
					break;
				case 3:
					gameplay = new PuzzleLevelSeven();
					break;
				case 4:
					gameplay = new PuzzleLevelEight();
					break;
				case 5:
					gameplay = new PuzzleLevelNine();
					break;
				case 6:
					gameplay = new PuzzleLevelThirteen();
					break;
				case 7:
					gameplay = new PuzzleLevelFourteen();
					break;
				case 8:
					gameplay = new PuzzleLevelZero();
					break;
				case 9:
					gameplay = new PuzzleLevelThree();
					break;
				case 10:
					gameplay = new PuzzleLevelFour();
					break;
				case 11:
					gameplay = new PuzzleLevelFive();
					break;
				case 12:
					gameplay = new PuzzleLevelSix();
					break;
				case 13:
					gameplay = new PuzzleBoard();
					break;
				case 14:
					gameplay = new PuzzleLevelNine();
					break;
				case 15:
					gameplay = new PuzzleLevelEleven();
					break;
				case 16:
					gameplay = new PuzzleLevelTwo();
					break;
				case 17:
					gameplay = new PuzzleLevelFour();
					break;
				case 18:
					gameplay = new PuzzleLevelFive();
					break;
				case 19:
					gameplay = new PuzzleLevelSix();
					break;
				case 20:
					gameplay = new PuzzleBoard();
					break;
				case 21:
					gameplay = new PuzzleLevelTen();
					break;
				case 22:
					gameplay = new PuzzleLevelTwelve();
					break;
				case 23:
					gameplay = new PuzzleLevelFourteen();
					break;
				case 24:
					gameplay = new PuzzleLevelOne();
					break;
				case 25:
					gameplay = new PuzzleLevelThree();
					break;
				case 26:
					gameplay = new PuzzleLevelSeven();
					break;
				case 27:
					gameplay = new PuzzleLevelEight();
					break;
				case 28:
					gameplay = new PuzzleLevelTen();
					break;
				case 29:
					gameplay = new PuzzleLevelEleven();
					break;
				case 30:
					gameplay = new PuzzleLevelTwelve();
					break;
				case 31:
					gameplay = new PuzzleLevelThirteen();
					break;
			}
			currentGame = gameplay;
			// In challenge mode, levelIndex (0..31) chooses the gameplay, and selectedLevel is
			// taken from it. An index outside 0..31 leaves currentGame null.
			selectedLevel = currentGame.levelId;
			// These levels turn off the right helper on the game object.
			if (levelIndex == 10 || levelIndex == 12 || levelIndex == 15) {
				currentGame.rightHelperAllowed = false;
			}
		}
		// The intro bit is read from the game's levelId, which for a challenge may be shared with
		// other challenge levels using the same game.
		boolean introOwed = (introSeenMask & (1 << currentGame.levelId)) == 0;
		if ((Resources.saveEnabled && ((gameType == 0 && lastLevelMain == selectedLevel) 
				|| gameType == 1 && lastLevelChallenge == levelIndex))) 
		{
			// restoreProgress does not load pages, so an owed intro loads them here after a
			// successful restore.
			if (!restoreProgress(currentGame)) {
				initGame(currentGame, introOwed);
			} else if (introOwed) {
				loadPages();
			}
			currentGame.refreshBoard();
		} else {
			initGame(currentGame, introOwed);
		}
		// No result is owed at level start, and the save marker for this mode is dropped once a
		// restore has been tried.
		resultPending = 0;
		if (Resources.saveEnabled) {
			if (gameType == 1) {
				lastLevelChallenge = -1;
			} else {
				lastLevelMain = -1;
			}
		}
		pendingState = 2;
		if (introOwed) {
			pendingState = 1;
		}
		needsRefresh = true;
	}
	
	private void initLevelRules() 
	{
		// timerLimit is in ms; -1 means no limit. overrunPopupArmed is set again here, which allows the
		// level-16 overrun popup to appear again.
		timerLimit = -1;
		goalTarget = -1;
		overrunPopupArmed = true;

		// Levels without a case keep no goal and no limit. helpersAllowed is only ever cleared
		// here, never set.
		switch (levelIndex) {
			case 0:
				goalTarget = 6;
				break;
			case 1:
				goalTarget = 5;
				break;
			case 2:
				goalTarget = 52;
				timerLimit = 120000;
				break;
			case 3:
				goalTarget = 5;
				break;
			case 4:
				goalTarget = 6;
				break;
			case 5:
				goalTarget = 9;
				break;
			case 6:
				goalTarget = 28;
				timerLimit = 90000;
				break;
			case 7:
				goalTarget = 4;
				break;
			case 8:
				goalTarget = 4;
				break;
			case 10:
				goalTarget = 52;
				break;
			case 11:
				timerLimit = 180000;
				break;
			case 13:
				goalTarget = 4;
				break;
			case 14:
				goalTarget = 52;
				timerLimit = 600000;
				break;
			case 15:
				helpersAllowed = false;
				break;
			case 16:
				goalTarget = 28;
				break;
			case 17:
				helpersAllowed = false;
				break;
			case 18:
				goalTarget = 4;
				break;
			case 19:
				helpersAllowed = false;
				break;
			case 20:
				goalTarget = 52;
				helpersAllowed = false;
				break;
			case 21:
				goalTarget = 52;
				break;
			case 23:
				goalTarget = 5;
				break;
			case 24:
				goalTarget = 52;
				break;
			case 26:
				goalTarget = 10;
				break;
			case 27:
				goalTarget = 52;
				helpersAllowed = false;
				break;
			case 28:
				goalTarget = 52;
				helpersAllowed = false;
				break;
			case 29:
				goalTarget = 52;
				break;
			case 30:
				goalTarget = 3;
				break;
			case 31:
				goalTarget = 15;
				break;
		}
	}
	
	/**
	 * Resets and re-initialises the current game without replaying the intro, then lets state 0
	 * decide whether the intro pages play.
	 */
	public final void restartLevel() 
	{
		currentGame.resetState(0);
		currentGame.refreshBoard();
		GfxUtil.reset();
		initGame(currentGame, false);
		needsRefresh = true;
		usedHelpers = 0;
		helperActive = false;
		levelCollected = false;
		// State 0 decides on the next tick whether the intro pages are replayed, using
		// introSeenMask.
		pendingState = 0;
	}
	
	/**
	 * Plays the level's intro again. A pending cell move is committed first, and the board is
	 * saved with this level as the marker, so finishing the intro restores it.
	 */
	public final void replayIntro() 
	{
		if (BaseGame.activeCell.count > 0) {
			BaseGame.activeCell.moveTo(BaseGame.cells[BaseGame.activeIndex], BaseGame.activeCell.count);
		}
		GfxUtil.reset();
		if (Resources.saveEnabled && !BaseGame.demoMode) {
			saveProgress();
			if (gameType == 1) {
				lastLevelChallenge = levelIndex;
			} else {
				lastLevelMain = selectedLevel;
			}
		}
		// Reloading the pages leaves currentPage at -1, so the next tick in state 1 shows page 0.
		initGame(currentGame, true);
		needsRefresh = true;
		usedHelpers = 0;
		helperActive = false;
		levelCollected = false;
		pendingState = 1;
	}
	
	/**
	 * Loads this level's helper descriptions and then initialises the game. With selectedLevel 8,
	 * left index 4 reads leftHelperTextIds[5] and right index 2 reads rightHelperTextIds[3].
	 * Returns false for a null game or when loadPages or init throws, because the exception is
	 * swallowed.
	 */
	private boolean initGame(BaseGame game, boolean withIntro) 
	{
		levelCollected = false;
		if (leftHelperTextIndex[selectedLevel] > -1) {
			leftHelperTexts[1] = Platform.getText(leftHelperTextIds[leftHelperTextIndex[selectedLevel] + 1]);
		}
		// Level 2 uses its own right helper text instead of the table.
		if (selectedLevel == 2) {
			rightHelperTexts[1] = Platform.getText(306);
		} else if (rightHelperTextIndex[selectedLevel] > -1) {
			rightHelperTexts[1] = Platform.getText(rightHelperTextIds[rightHelperTextIndex[selectedLevel] + 1]);
		}
		try {
			usedHelpers = 0;
			if (withIntro) {
				loadPages();
			}
			if (game == null) {
				return false;
			}
			game.init();
			return true;
		} catch (Exception ex) {
		}
		return false;
	}
	
	/**
	 * Makes pages[currentPage] live: applies its board layout, sets its mode and input mode, fills
	 * the intro menu with its text and works out the page count and arrows.
	 */
	private void showPage() 
	{
		Stage page = pages[currentPage];
		int menuHeight;
		int inputMode = 2;
		// Page 0 turns player input off and resets the demo, so a replayed intro starts from the
		// same point.
		if (currentPage == 0) 
		{
			BaseGame.setInputEnabled(false);
			BaseGame.resetDemo();
		}
		if (page.layout != null) {
			currentGame.applyStage(page.panelRow, page.layout);
		}
		pageMode = page.type;
		pageDone = false;
		// Mode 2 queues the page's commands as a demo at 300 and hands the game input mode 1. Mode
		// 3 stops the demo with input mode 0, and other modes keep 2.
		switch (pageMode) {
			case 2:
				BaseGame.startDemo(300, 0);
				int[] pageCommands = page.commands;
				for (int idx = 0; idx < pageCommands.length; idx++) {
					BaseGame.queueCommand(pageCommands[idx]);
				}
				BaseGame.finishDemo();
				inputMode = 1;
				break;
			case 3:
				BaseGame.stopDemo();
				inputMode = 0;
				break;
		}
		Menu mainMenu = null;
		if (page.menuId != -1) 
		{
			mainMenu = menu;
			mainMenu.addItem(0, 1, page.text, null, 0);
			mainMenu.setStyle(2);
			Menu.setSkin(Resources.menuFrame, Resources.font, Resources.font, Resources.menuCursor);
			int menuWidth = Platform.getWidth() - 34;
			mainMenu.setSize(menuWidth, GfxUtil.height);
			// The menu takes 40% of the usable height, rounded down to whole item heights plus 10.
			// With height 320 and margin 20 that is 120; itemH 19 becomes 21, and 120 / 21 * 21 +
			// 10 = 115.
			menuHeight = 40 * (Platform.getHeight() - Platform.getMargin()) / 100;
			int itemH = GfxUtil.lineHeight();
			if (itemH == 19) {
				itemH += 2;
			} else if (itemH ==  17) {
				itemH += 5;
			}
			/* ensures that menu realigned to multiple of item height */
			menuHeight = menuHeight / itemH * itemH;
			menuHeight += 10;
			mainMenu.setSize(menuWidth, menuHeight);
			mainMenu.refresh();
			// Only counted pages are numbered. With counted flags true, false, true, true and
			// currentPage 2, the status reads "2/3".
			int pageNumber = 0;
			int pageCount = 0;
			for (int idx = 0; idx < pages.length; idx++) {
				if (pages[idx].counted) {
					pageCount++;
					if (idx <= currentPage) {
						pageNumber++;
					}
				}
			}
			pageStatus = new StringBuffer().append(pageNumber).append("/").append(pageCount).toString();
			/* 
			 * bit #0: the left arrow is displayed; 
			 * bit #1: the right arrow is displayed.
			 */
			pageArrows = (currentPage > 0 ? 1 : 0)
					+ (currentPage < pages.length - 1 ? 2 : 0);
			pageMenu = mainMenu;
		}
		// A page without a menu passes null to the game while pageMenu keeps its previous value.
		currentGame.setPageMenu(mainMenu, inputMode);
	}
	
	/**
	 * Writes the board to the record for the current mode. It does nothing when saving is off or
	 * in demo mode, and it suspends the game first.
	 */
	public final void saveProgress() 
	{
		if (!Resources.saveEnabled) {
			return;
		}
		if (BaseGame.demoMode) {
			return;
		}
		currentGame.suspend();
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);
			Cell[] cells = BaseGame.cells;
			int usedCells = 0;
			// The first pass counts cells with content for the leading count byte, and the second
			// writes them. Each field is one byte, so only the low 8 bits of an index, count or
			// value are stored.
			for (int i = 0; i < cells.length; i++) {
				Cell cell = cells[i];
				int count = cell.count;
				if (count > 0) {
					usedCells++;
				}
			}
			// Record layout: a count byte, then per used cell its index, count, kind and count
			// value bytes, then the board, usedHelpers, levelCollected, progress, moves and the
			// extra data. restoreProgress reads the fields in this exact order, so the two methods
			// must change together.
			out.writeByte(usedCells);
			for (int i = 0; i < cells.length; i++) {
				Cell cell = cells[i];
				int count = cell.count;
				if (count > 0) {
					out.writeByte(i);
					out.writeByte(count);
					out.writeByte(cells[i].kind);
					int[] values = cells[i].getValues();
					for (int j = 0; j < values.length; j++) {
						int value = values[j];
						out.writeByte(value);
					}
				}
			}
			currentGame.writeBoard(out);
			out.writeByte(usedHelpers);
			out.writeBoolean(levelCollected);
			out.writeInt(currentGame.progress);
			out.writeInt(currentGame.moves);
			currentGame.writeExtra(out);
			out.flush();
			out.close();
			// Quick play and challenge each keep one record, so a new save of the same mode
			// replaces the old one.
			if (gameType == 0) {
				Platform.saveRecord("sQuicDat", buffer.toByteArray(), 0);
			} else {
				Platform.saveRecord("sChalDat", buffer.toByteArray(), 0);
			}
		} catch (IOException ex) {
			return;
		}
	}
	
	/**
	 * Returns true after reading every field in the order saveProgress writes them. It returns
	 * false when saving is off, in demo mode, when there is no record or when a read throws, in
	 * which case callers start the level afresh.
	 */
	public final boolean restoreProgress(BaseGame game) 
	{
		if (!Resources.saveEnabled) {
			return false;
		}
		byte[] bytes;
		if (gameType == 0) {
			bytes = Platform.readRecord("sQuicDat");
		} else {
			bytes = Platform.readRecord("sChalDat");
		}
		if (BaseGame.demoMode) {
			return false;
		} else if (bytes != null) {
			ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
			DataInputStream inputStream = new DataInputStream(bin);
			try {
				// Saved cells are read into new objects before the game is touched, so a record
				// cut short inside the cell list leaves the board as it was.
				int totalCells = inputStream.readByte();
				int[] cellIndices = new int[totalCells];
				Cell[] savedCells = new Cell[totalCells];
				for (int i = 0; i < totalCells; i++) {
					// cell index
					cellIndices[i] = inputStream.readByte();
					int valueCount = inputStream.readByte();
					savedCells[i] = new Cell();
					savedCells[i].setKind(inputStream.readByte());
					for (int j = 0; j < valueCount; j++) {
						savedCells[i].add(inputStream.readByte());
					}
				}
				// The game is initialised before the saved cells, board, helper use, collected
				// flag, progress, moves and extra data are applied over it.
				initGame(game, false);
				game.init();
				game.restoreCells(cellIndices, savedCells);
				game.readBoard(inputStream);
				usedHelpers = inputStream.readByte();
				levelCollected = inputStream.readBoolean();
				game.progress = inputStream.readInt();
				game.moves = inputStream.readInt();
				game.readExtra(inputStream);
			} catch (IOException ex) {
				return false;
			} finally {
				// The stream is closed and the game state reset whether or not reading succeeded.
				try {
					inputStream.close();
					game.resetState(0);
				} catch (Exception ex) {
				}
			}
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Replaces the intro pages with those of currentGame.pagesResource. The page fields are
	 * cleared first, so a missing resource leaves no intro.
	 */
	private void loadPages() 
	{
		Stage[] stages;
		pages = null;
		pageStatus = null;
		pageMenu = null;
		DataInputStream input;
		if ((input = Platform.openResource(currentGame.pagesResource)) == null) 
		{
			return;
		}
		try {
			// A count byte is followed by that many stages, and each Stage reads itself from the
			// stream.
			int len = input.readByte();
			stages = new Stage[len];
			for (int i = 0; i < len; i++) {
				stages[i] = new Stage(input);
			}
			// pages is set only after every stage has been read. Cursor 0 against page -1 makes
			// the next state 1 tick show the first page.
			pages = stages;
			currentPage = -1;
			pageCursor = 0;
		} catch (IOException ex) {
			return;
		} finally {
			try {
				input.close();
			} catch (IOException ex) {
			}
		}
	}
	
}
