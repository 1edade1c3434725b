/*
 * Runs one 9×9 number-puzzle game screen from static state. The constructor builds the pause and
 * start menus, and initScreen, loadScreenAssets and prepareScreen are called with step numbers to
 * load sprites, menus and texts piece by piece. Each frame, update turns the elapsed milliseconds
 * into one capped step and advances the timers, dialogs, hint menu and board. It returns 0 to
 * stay, or a nonzero code to leave. handleKey queues cursor moves in pendingMove and screen
 * changes in pendingAction for update to consume, and it enters digits and notes directly. draw
 * paints the background, board, banners, overlays and end-of-game summary from the same fields.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Config {

    // --- UI flags ---
    public static boolean needsInit = true;
    public static boolean boardDirty = false;
    public static boolean showGrid = false;
    public static boolean showTimer = false;
    public static boolean showScore = false;
    public static boolean soundOn = false;

    // --- Menu screen state ---
    private static int gameMode = -1;
    /**
     * Sum of every delta passed to update, including those shorter than a step.
     */
    private static int elapsedTime;
    /**
     * Pixel position in 8-bit fixed point (value >> 8 gives pixels), restarted at the right screen
     * edge in menu mode.
     */
    private static int scrollX;
    /**
     * Collects deltas until at least 16 ms have passed, then becomes one step capped at 333 ms.
     */
    private static int tickAccumulator;
    private static int animOffset;
    /**
     * Counts up to 2000 ms; the background drift starts once it gets there.
     */
    private static int introTime;

    // --- In-game state ---
    private static int remainingTime;
    /**
     * Milliseconds of play counted only while no dialog and no hint menu is open; it is the time
     * shown and recorded.
     */
    public static int playTime;
    /**
     * Counts like playTime but also runs under overlays, and stops after ten idle minutes.
     */
    public static int totalPlayTime;
    public static int errorCount;
    public static int tutorialStep;
    public static int selectionIndex;
    public static int hintsUsed;
    public static int bonusScore;
    public static int levelScore;
    /**
     * Milliseconds since the board was found solved; at 5000 the summary appears and most input
     * paths switch to end-of-game behavior.
     */
    private static int solvedTime;
    /**
     * Paces the auto-solve of a finished board at one step per 75 ms.
     */
    private static int autoSolveTimer;
    /**
     * Starts each game at -1000 and only grows once the summary is showing, so the first untimed
     * hint trade needs 1300 ms (from -1000 to above 300) and later ones 300 ms each.
     */
    private static int bonusTimer;
    public static int hintsLeft;
    /**
     * Reset by every key that passes the cooldown; see the totalPlayTime rule in update.
     */
    private static int idleTime;
    /**
     * While positive, handleKey drops every key that is not for the pause menu; update counts it
     * down by each step.
     */
    private static int inputCooldown;
    /**
     * When true, update and handleKey drive only the pause menu.
     */
    private static boolean paused;
    public static boolean timedMode;
    /**
     * Set once when a timed game passes 901000 ms of play; it zeroes the recorded score and
     * selects the time-up scoring branch.
     */
    private static boolean timeRanOut;
    private static boolean medalTipShown;
    private static boolean ribbonTipShown;
    private static boolean starTipShown;
    private static boolean cupTipShown;
    public static boolean hintMenuOpen;
    /**
     * Set together with timeRanOut; draw shows the red background while it holds, and the next OK
     * on the time-up dialog resets the board and starts a new game.
     */
    private static boolean timeUpPending = false;
    /**
     * Index 0 to 5 into the timed tables, the timed level names and the first-time tip checks.
     */
    public static int timedLevel;
    /**
     * In press mode, set by releasing key char 53 on a non-given cell so that the next digit
     * release writes that digit; in both modes a hold crossing 750 ms while it is set toggles a
     * note.
     */
    public static boolean pencilMode;
    /**
     * 0 does nothing; 1 makes the next in-game update set state 0 and return 27; 2 makes it keep
     * state 50 and return 5.
     */
    private static int pendingAction;
    /**
     * 0 means no move; 1 to 4 are passed to board.moveCursor by the next step, then cleared.
     */
    private static int pendingMove;
    /**
     * Digit of the last press, or -1 for a non-digit key, a joystick key or a command.
     */
    private static int pressedDigit;
    /**
     * 0 when no key is held; otherwise 1 plus the milliseconds held, advanced by update.
     */
    private static int holdTime;
    /**
     * 0 selects press mode and 1 hold mode in handleKey; it also picks which input help text the
     * settings dialog shows.
     */
    public static int inputStyle;
    /**
     * When true the board paints without its cursor, input is ignored, update auto-solves the
     * board, recordResult records a zero score and saveGame clears the saved game instead of
     * storing it.
     */
    public static boolean finished;
    public static boolean loading;
    /**
     * Set by the pause command so that exactly one in-game step is skipped.
     */
    private static boolean skipNextTick;
    public static boolean skipRequested = false;
    public static boolean campaignMode;
    /**
     * Set on the first frame the solved banner is drawn; it keeps the green background on later
     * frames.
     */
    private static boolean bannerShown;
    /**
     * Set when a dialog is opened from a settings result; showMessage then gives the dialog
     * command 5 instead of command 1.
     */
    private static boolean dialogFromSettings = false;

    /**
     * Points of the current game: the base from initScreen step 12, raised by the bonus steps in
     * update and zeroed by recordResult on a lost or finished game.
     */
    private static int gameScore;
    /**
     * Running totals across games: [0] counts games, [1] sums play milliseconds and [2] sums
     * points, all added by recordResult.
     */
    public static int[] gameTotals = new int[3];

    // --- Layout ---
    private static int fontHeight;
    public static int screenWidth = Platform.getWidth();
    public static int screenHeight = Platform.getHeight();

    // --- Objects ---
    public static Board board;
    public static Board previousBoard;
    public static Board solvedBoard;
    public static Menu activeDialog;
    static Menu pauseMenu;
    private static Menu hintMenu;
    private static Menu helpMenu;
    static Menu startMenu;
    public static Random random = new Random();

    // --- Sprites ---
    private static Sprite tilesSprite;
    private static Sprite backgroundSprite;
    private static Sprite redBackground;
    private static Sprite blueBackground;
    private static Sprite greenBackground;
    private static Sprite winIcon;
    public static Sprite loseIcon;
    private static Sprite badge;
    private static Sprite pausedIcon;
    private static Sprite timeUpIcon;
    public static int dialogIconType = -1; // selects the icon drawn beside the active dialog, -1 = none
    public static Sprite[] menuSprites;
    public static Sprite[] optionSprites;
    public static Sprite[] digitSprites;
    public static Sprite[] extraSprite;

    // --- Menus/Labels ---
    public static int tileHeight = 0;
    /**
     * Milliseconds left before the active dialog is shown and accepts keys; update counts it down
     * and calls show when it reaches 0.
     */
    private static int dialogDelay;

    private static String solvedText;
    private static String timeLabel;
    private static String solutionText;
    private static String pointsLabel;
    private static String medalWonText;
    private static String ribbonWonText;
    private static String starWonText;
    private static String cupWonText;

    // text ids of the timed level names, indexed by timedLevel
    private static int[] timedLevelTextIds = { 377, 378, 379, 380, 381, 382 };

    public static final int[] levelDifficulty = { 0, 1, 2, 2, 3, 3 };

    // base score of an untimed non-campaign game, indexed by board difficulty
    private static final int[] baseScores = { 50, 75, 100, 125 };
    // hints per game, indexed by board difficulty
    private static final int[] hintsPerGame = { 8, 5, 3, 1 };
    // points per hint left over, indexed by board difficulty
    private static final int[] pointsPerHintLeft = { 10, 15, 25, 50 };

    // timed mode points, indexed by timedLevel
    private static int[] timedLevelScores = { 150, 200, 250, 350, 400, 450 };
    /**
     * In the time-up bonus branch these replace gameScore, the fast table when playTime is at most
     * 1800000 ms (30 minutes) and the slow table otherwise.
     */
    private static int[] timedFastScores = { 75, 100, 125, 175, 200, 250 };
    private static int[] timedSlowScores = { 35, 50, 60, 85, 100, 125 };

    /**
     * Builds the pause menu with two items returning 13 and 27, which update's pause branch reads
     * as resume and quit. It is sized to the screen width minus 40 and half the height. startMenu
     * starts empty here; buildMenu fills a new one.
     */
    public Config() {
        pauseMenu = new Menu();
        pauseMenu.setup(0, 2, 1);
        pauseMenu.setTitle(Platform.getText(508), null, 1);
        pauseMenu.addItem(0, 0, Platform.getText(509), null, 13);
        pauseMenu.addItem(1, 0, Platform.getText(606), null, 27);
        pauseMenu.setCommand(0, 0);
        pauseMenu.setCommand(13, 1);
        pauseMenu.setSize(Platform.getWidth() - 40, Platform.getHeight() >> 1);
        startMenu = new Menu();
        new GameConfig();
        fontHeight = Platform.getFontHeight();
    }

    /**
     * Drops the single sprites and disposes each non-null entry of the menu, option and digit
     * arrays before dropping the arrays. If one of those arrays is already null, the exception
     * ends the call quietly, and the arrays after it are left as they are. extraSprite is not
     * released here.
     */
    public static void releaseSprites() {
        try {
            tilesSprite = null;
            backgroundSprite = null;
            redBackground = null;
            blueBackground = null;
            greenBackground = null;
            winIcon = null;
            loseIcon = null;
            badge = null;
            pausedIcon = null;
            timeUpIcon = null;
            for (int i = 0; i < menuSprites.length; i++) {
                if (menuSprites[i] != null) {
                    menuSprites[i].dispose();
                }
            }
            menuSprites = null;
            for (int i = 0; i < optionSprites.length; i++) {
                if (optionSprites[i] != null) {
                    optionSprites[i].dispose();
                }
            }
            optionSprites = null;
            for (int i = 0; i < digitSprites.length; i++) {
                if (digitSprites[i] != null) {
                    digitSprites[i].dispose();
                }
            }
            digitSprites = null;
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Loads or resets one part of the game screen per step number: 0 resets per-game state, 1 to 3
     * and 5 load sprites, 8 and 10 build menus, 9 loads digits, 11 sets hints and texts, and 12
     * prepares the level and its base score. Steps with no case do nothing, and any exception ends
     * the step quietly.
     */
    public static void initScreen(int i) {
        try {
            switch (i) {
                case 0: {

                    medalTipShown = false;
                    ribbonTipShown = false;
                    starTipShown = false;
                    cupTipShown = false;
                    bannerShown = false;
                    boardDirty = false;
                    needsInit = true;
                    finished = false;
                    hintMenuOpen = false;
                    solvedTime = 0;
                    paused = false;
                    autoSolveTimer = 0;
                    playTime = 0;
                    totalPlayTime = 0;
                    idleTime = 0;
                    gameScore = 0;
                    pencilMode = false;
                    // The release of the key that started the game must not reach the board.
                    inputCooldown = 300;
                    // The negative start delays the first bonus trade; see the bonusTimer field.
                    bonusTimer = -1000;
                    // Puts the start menu back on its first option and gives it a 1 ms update, so
                    // that a later return to the menu starts there.
                    startMenu.select(0);
                    startMenu.update(1);
                    timeRanOut = false;
                    // badge must already be loaded by loadScreenAssets step 8; otherwise the
                    // exception skips the saved-game load below.
                    badge.setAnimation(0, 1, true);
                    // A resumed game restores its saved board and counters here instead of
                    // starting fresh.
                    if (loading) {
                        Resources.loadGame();
                    }
                    break;
                }


                case 1: {
                    // Loads only on the first call; later calls keep the existing sprites.
                    if (menuSprites == null) {
                        menuSprites = new Sprite[2];
                        menuSprites[0] = new Sprite(ImageLoader.load(131322, true));
                        menuSprites[1] = new Sprite(ImageLoader.load(131327, true));


                    }
                    break;
                }

                case 2: {
                    if (tilesSprite == null) {
                        tilesSprite = new Sprite(ImageLoader.load(131338, true));
                        System.out.println("smTiles.getHeight() ::: " + tilesSprite.getHeight());
                        // Board drawing can read this once the tile strip is loaded.
                        tileHeight = tilesSprite.getHeight();
                    }
                    break;
                }

                case 3: {
                    if (optionSprites == null) {
                        optionSprites = new Sprite[3];
                        optionSprites[0] = new Sprite(ImageLoader.load(131337, true));
                        optionSprites[1] = new Sprite(ImageLoader.load(131336, true));
                        optionSprites[2] = new Sprite(ImageLoader.load(131324, true));
                    }
                    break;
                }

                case 7: {
                    break;
                }

                case 5: {
                    if (backgroundSprite == null) {
                        // This sprite is built from the resource id directly, not from a loaded
                        // image.
                        backgroundSprite = new Sprite(131340);
                    }
                    break;
                }

                case 8: {
                    // The three items return 1, 2 and 3, which update applies as reveal a cell,
                    // solve one step and check errors; command 5 closes the menu. The menu is
                    // rebuilt on every call.
                    hintMenu = new Menu();
                    hintMenu.setup(0, 4, 1);
                    hintMenu.setTitle(Platform.getText(106), null, 1);
                    hintMenu.addItem(0, 0, Platform.getText(61), null, 1);
                    hintMenu.addItem(1, 0, Platform.getText(62), null, 2);
                    hintMenu.addItem(2, 0, Platform.getText(63), null, 3);
                    hintMenu.setCommand(0, 0);
                    hintMenu.setCommand(5, 1);
                    hintMenu.setSize(Platform.getWidth() - 40, Platform.getHeight() - 40 - fontHeight);
                    break;
                }

                case 9: {
                    // Unlike the other steps this one has no null check, so each call loads all
                    // ten images again.
                    digitSprites = new Sprite[10];
                    digitSprites[0] = new Sprite(ImageLoader.load(131331, true));
                    digitSprites[1] = new Sprite(ImageLoader.load(131330, true));
                    digitSprites[2] = new Sprite(ImageLoader.load(131329, true));
                    digitSprites[3] = new Sprite(ImageLoader.load(131326, true));
                    digitSprites[4] = new Sprite(ImageLoader.load(131325, true));
                    digitSprites[5] = new Sprite(ImageLoader.load(131332, true));
                    digitSprites[6] = new Sprite(ImageLoader.load(131333, true));
                    digitSprites[7] = new Sprite(ImageLoader.load(131334, true));
                    digitSprites[8] = new Sprite(ImageLoader.load(131335, true));
                    digitSprites[9] = new Sprite(ImageLoader.load(131328, true));
                    break;
                }

                case 10: {
                    if (helpMenu == null) {
                        helpMenu = new Menu();
                        helpMenu.setup(0, 1, 0);
                        helpMenu.setSize(Platform.getWidth() - 40, Platform.getHeight() - 40);
                    }
                    break;
                }

                case 11: {

                    if (!loading) {
                        if (timedMode) {
                            // Timed levels 3 and 5 get no hints and the others get 3.
                            // Untimed games take 8, 5, 3 or 1 from hintsPerGame by board difficulty. A
                            // loaded game keeps its saved count.
                            if (timedLevel == 3 || timedLevel == 5) {
                                hintsLeft = 0;
                            } else {
                                hintsLeft = 3;
                            }
                        } else {
                            hintsLeft = hintsPerGame[board.difficulty];
                        }
                    }

                    // Texts are fetched once per game so draw does no lookups per frame.
                    solvedText = Platform.getText(85);
                    timeLabel = Platform.getText(81);
                    solutionText = Platform.getText(86);
                    pointsLabel = Platform.getText(82);
                    medalWonText = Platform.getText(409);
                    starWonText = Platform.getText(411);
                    ribbonWonText = Platform.getText(410);
                    cupWonText = Platform.getText(412);
                    break;
                }

                //new level
                case 12: {
                    // In campaign mode the board comes from startLevel, and a loaded game keeps
                    // its restored board.
                    if (!campaignMode) {
                        if (!loading) {
                            board.newPuzzle();
                        }
                    }
                    // Base score: 25 in campaign, timedLevelScores[timedLevel] in timed mode,
                    // otherwise baseScores[board.difficulty]. The 25, 50, 75, 100 and 125 labels in
                    // buildMenu show the campaign and untimed values.
                    gameScore = 0;
                    if (campaignMode) {
                        gameScore = 25;
                    } else if (!campaignMode) {
                        if (timedMode) {
                            gameScore = timedLevelScores[timedLevel];
                        } else {
                            gameScore = baseScores[board.difficulty];
                        }
                    }
                    break;
                }
            }
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Loads the same kinds of assets as initScreen under a second numbering: 0 menu sprites, 1
     * tiles, 2 option sprites, 3 backgrounds, 5 hint menu, 6 digits, 7 help menu and 8 the dialog
     * icons. As there, any exception ends the step quietly.
     */
    public static void loadScreenAssets(int screenType) {
        try {
            switch (screenType) {
                case 0: {
                    if (menuSprites == null) {
                        menuSprites = new Sprite[2];
                        menuSprites[0] = new Sprite(ImageLoader.load(131322, true));
                        menuSprites[1] = new Sprite(ImageLoader.load(131327, true));
                    }
                    break;
                }

                case 1: {
                    if (tilesSprite == null) {
                        tilesSprite = new Sprite(ImageLoader.load(131338, true));
                        System.out.println("smTiles.getHeight() ::: " + tilesSprite.getHeight());
                        tileHeight = tilesSprite.getHeight();
                    }
                    break;
                }

                case 2: {
                    if (optionSprites == null) {
                        optionSprites = new Sprite[3];
                        optionSprites[0] = new Sprite(ImageLoader.load(131337, true));
                        optionSprites[1] = new Sprite(ImageLoader.load(131336, true));
                        optionSprites[2] = new Sprite(ImageLoader.load(131324, true));
                    }
                    break;
                }


                case 3: {
                    if (backgroundSprite == null) {
                        backgroundSprite = new Sprite(131340);
                    }
                    // The three colored backgrounds are built again on every call, while the plain
                    // background is kept once made.
                    redBackground = new Sprite(ImageLoader.load(131378, false), true);
                    blueBackground = new Sprite(ImageLoader.load(131376, false), true);
                    greenBackground = new Sprite(ImageLoader.load(131383, false), true);
                    break;
                }

                case 4: {
                    break;
                }

                case 5: {
                    hintMenu = new Menu();
                    hintMenu.setup(0, 4, 0);
                    hintMenu.setTitle(Platform.getText(106), null, 1);
                    hintMenu.addItem(0, 0, Platform.getText(61), null, 1);
                    hintMenu.addItem(1, 0, Platform.getText(62), null, 2);
                    hintMenu.addItem(2, 0, Platform.getText(63), null, 3);
                    hintMenu.setCommand(0, 0);
                    hintMenu.setCommand(5, 1);
                    hintMenu.setSize(Platform.getWidth() - 40, Platform.getHeight() - 40 - fontHeight);
                    break;
                }

                case 6: {

                    digitSprites = new Sprite[10];
                    digitSprites[0] = new Sprite(ImageLoader.load(131331, true));
                    digitSprites[1] = new Sprite(ImageLoader.load(131330, true));
                    digitSprites[2] = new Sprite(ImageLoader.load(131329, true));
                    digitSprites[3] = new Sprite(ImageLoader.load(131326, true));
                    digitSprites[4] = new Sprite(ImageLoader.load(131325, true));
                    digitSprites[5] = new Sprite(ImageLoader.load(131332, true));
                    digitSprites[6] = new Sprite(ImageLoader.load(131333, true));
                    digitSprites[7] = new Sprite(ImageLoader.load(131334, true));
                    digitSprites[8] = new Sprite(ImageLoader.load(131335, true));
                    digitSprites[9] = new Sprite(ImageLoader.load(131328, true));
                    break;
                }

                case 7: {
                    if (helpMenu == null) {
                        helpMenu = new Menu();
                        helpMenu.setup(0, 1, 0);
                        helpMenu.setSize(Platform.getWidth() - 40, Platform.getHeight() - 40);
                    }
                    break;
                }

                case 8: {
                    // update and draw use these icons without null checks while a dialog or the
                    // summary is active, so this step has to run before play.
                    winIcon = new Sprite(ImageLoader.load(131384, false), true);
                    loseIcon = new Sprite(ImageLoader.load(131357, false), true);
                    badge = new Sprite(ImageLoader.load(131360, false), true);
                    timeUpIcon = new Sprite(ImageLoader.load(131355, false), true);
                    pausedIcon = new Sprite(ImageLoader.load(131359, false), true);
                    break;
                }
            }
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Step 0 adds two platform commands with the given ids, step 2 loads extraSprite once, and
     * other steps do nothing.
     */
    public static void prepareScreen(int screenType) {
        try {
            switch (screenType) {
                case 0: {
                    Platform.addCommand(27, 7, ImageLoader.load(131085), 0);
                    Platform.addCommand(14, 16, null, 0);
                    break;
                }

                case 1: {
                    break;
                }

                case 2: {
                    if (extraSprite == null) {
                        extraSprite = new Sprite[1];
                        extraSprite[0] = new Sprite(ImageLoader.load(131323, true));
                    }
                    break;
                }
            }
            return;
        } catch (Exception exception) {
            return;
        }
    }


    /**
     * Ends the current game for good: it clears the saved-game flag of the current mode, zeroes
     * hints and times, empties all 81 cells of values, givens and notes, and then saves so that
     * the cleared state is what gets stored. The arrays are indexed [column][row].
     */
    private static void resetBoard() {
        if(timedMode){
            Resources.hasSavedTimedGame = false;
        }
        else{
            Resources.hasSavedGame = false;
        }
        hintsLeft = 0;
        playTime = 0;
        totalPlayTime = 0;
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                board.values[col][row] = 0;
                board.givens[col][row] = 0;
                board.notes[col][row] = 0;
            }
        }
        boardDirty = false;
        board.modified = false;
        Resources.save();
    }

    /**
     * Chooses the background first: red while an error or a pending time-up shows on an unfinished
     * board, green once the banner has shown or the game is finished, and blue otherwise, each
     * sprite made on first need. On top it draws the board, the timed header and clock, the solved
     * banner, the hint menu, the active dialog and, last, the end-of-game summary.
     */
    public static void draw(Graphics g) {
        if ((Board.hasError || timeUpPending) && !finished) {
            // dark red
            g.setColor(0x30, 0x0C, 0x00);
            g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
            if (redBackground == null) {
                redBackground = new Sprite(ImageLoader.load(131378, false), false);
            }
            redBackground.paint(g, screenWidth >> 1, screenHeight >> 1);
        } else if (bannerShown || finished) {
            // dark green
            g.setColor(0x01, 0x2C, 0x09);
            g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
            if (greenBackground == null) {
                greenBackground = new Sprite(ImageLoader.load(131383, false), false);
            }
            greenBackground.paint(g, screenWidth >> 1, screenHeight >> 1);
        } else {
            // dark blue
            g.setColor(0x00, 0x0C, 0x30);
            g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
            if (blueBackground == null) {
                blueBackground = new Sprite(ImageLoader.load(131376, false), true);
            }
            blueBackground.paint(g, screenWidth >> 1, screenHeight >> 1);
        }
        if (board != null) {
            // The flag is false once finished, so a finished board paints differently from one
            // still being played.
            board.paint(g, !finished);

            if (timedMode) {
                if (!timeRanOut) {
                    if (activeDialog == null && !hintMenuOpen && !finished) {
                        // scrollPixels is 8-bit fixed point, so shifting by 8 gives the pixel x;
                        // for example 51200 >> 8 = 200.
                        int scrollTextX = GameConfig.scrollPixels >> 8;

                        // formatTime(900000) gives 900 s, 0 h, 15 min and 0 s, which format as
                        // "15:00".
                        GfxUtil.drawText(g, Platform.format(Platform.getText(319), new String[]{formatTime(900000)}), scrollTextX, 5);
                        // Remaining time is centered just above the softkey bar.
                        Menu.font.drawString(g, formatTime(remainingTime), screenWidth >> 1, screenHeight - Platform.softkeyHeight() - fontHeight, Graphics.TOP | Graphics.HCENTER);
                    }
                }
            }

            boolean boardSolved = board.isSolved();
            // Campaign levels below 6 never show the banner, because update moves straight on to
            // the next level when they are solved.
            if (campaignMode && board.level < 6) {
                boardSolved = false;
            }
            // Banner across the middle of the screen
            if (boardSolved) {
                // The banner band is one font height plus 6 pixels, centered on the screen's
                // middle.
                int h = Resources.font.getHeight() + 6;
                badge.drawAt(Platform.getWidth() - (badge.getWidth() >> 1), (screenHeight >> 1) - (Menu.font.getHeight() >> 1) - (badge.getWidth() >> 1));
                GfxUtil.drawPanel(g, 0, (screenHeight >> 1) - (h >> 1), Platform.getWidth(), h);
                if (!finished) {
                    bannerShown = true;
                    int scrollTextX = GameConfig.scrollPixels >> 8;
                    // Text wider than the screen scrolls with the shared scroll position; narrower
                    // text is centered.
                    if (Resources.font.stringWidth(solvedText) > screenWidth) {
                        GfxUtil.drawText(g, solvedText, scrollTextX, (screenHeight >> 1) - (Menu.font.getHeight() >> 1));
                    } else {
                        GfxUtil.drawText(g, solvedText, GfxUtil.centerX(solvedText), (screenHeight >> 1) - (Menu.font.getHeight() >> 1));
                    }
                } else {
                    // A finished board ends any skip request here, so it does not carry over.
                    if (skipRequested) {
                        skipRequested = false;
                    }
                    int scrollTextX = GameConfig.scrollPixels >> 8;
                    if (Resources.font.stringWidth(solutionText) > screenWidth) {
                        GfxUtil.drawText(g, solutionText, scrollTextX, (screenHeight >> 1) - (Menu.font.getHeight() >> 1));
                    } else {
                        GfxUtil.drawText(g, solutionText, GfxUtil.centerX(solutionText), (screenHeight >> 1) - (Menu.font.getHeight() >> 1));
                    }
                }
            }
        }
        if (hintMenuOpen) {
            g.setColor(0x999930);
            // The paused icon sits at the right edge, beside the hint menu.
            pausedIcon.paint(g, Platform.getWidth() - (pausedIcon.getWidth() >> 1) - 20, (screenHeight >> 1) - (pausedIcon.getHeight() >> 1));
            // The panel covers the lower half of the screen minus one font height.
            GfxUtil.drawPanel(g, 0, Platform.getHeight() >> 1, Platform.getWidth(), (Platform.getHeight() >> 1) - fontHeight);
            hintMenu.paint(g, 20, (screenHeight >> 1) - 20 - 7);
        }
        // A dialog with a pending dialogDelay is neither drawn nor given keys until the delay has
        // run out.
        if (activeDialog != null && dialogDelay <= 0) {
            GfxUtil.drawPanel(g, 0, Platform.getHeight() >> 1, Platform.getWidth(), (Platform.getHeight() >> 1) - fontHeight);
            try {
                activeDialog.paint(g, 20, (screenHeight >> 1) - 20 - 7);
                // Icon choice: 0 win, 1 and 3 lose, 2 badge, 4 paused; -1 or any other value draws
                // no icon.
                if (dialogIconType == 0) {
                    if (winIcon != null) {
                        winIcon.paint(g, Platform.getWidth() - (winIcon.getWidth() >> 1) - 20, (Platform.getHeight() >> 1) - (winIcon.getHeight() >> 1));
                    }
                } else if (dialogIconType == 1) {
                    loseIcon.paint(g, Platform.getWidth() - (loseIcon.getWidth() >> 1) - 20, (Platform.getHeight() >> 1) - (loseIcon.getHeight() >> 1));
                } else if (dialogIconType == 2) {
                    badge.paint(g, Platform.getWidth() - (badge.getWidth() >> 1) - 20, (Platform.getHeight() >> 1) - (badge.getHeight() >> 1));
                } else if (dialogIconType == 3) {
                    loseIcon.paint(g, Platform.getWidth() - (loseIcon.getWidth() >> 1) - 20, (Platform.getHeight() >> 1) - (loseIcon.getHeight() >> 1));
                } else if (dialogIconType == 4) {
                    pausedIcon.paint(g, Platform.getWidth() - (pausedIcon.getWidth() >> 1) - 20, (Platform.getHeight() >> 1) - (pausedIcon.getHeight() >> 1));
                }
            } catch (Exception e) {
                // Any failure while drawing the dialog rebuilds the win icon for later frames.
                winIcon = new Sprite(ImageLoader.load(131384, false), true);
            }
        }

        // The summary appears only once the board has been solved for 5000 ms, the game was not
        // finished, and the score is above zero.
        if (solvedTime < 5000 || finished || gameScore <= 0) {
            return;
        }
        try {
            g.setColor(0x300D);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (greenBackground == null) {
                greenBackground = new Sprite(ImageLoader.load(131383, false), false);
            }
            greenBackground.paint(g, screenWidth >> 1, screenHeight >> 1);
            // Each summary row is the font height plus 8 pixels; with a 16-pixel font a row is 24
            // pixels and yPos = screen height / 2 - 12.
            int yPos = (Platform.getHeight() >> 1) - (Menu.font.getHeight() + 5 + 3 >> 1);
            badge.drawAt(Platform.getWidth() - (badge.getWidth() >> 1), yPos - (badge.getHeight() >> 1));
            GfxUtil.drawBar(g, yPos, Menu.font.getHeight() + 5 + 3, true);
            Menu.font.drawString(g, Platform.getText(187), screenWidth >> 1, yPos, Graphics.TOP | Graphics.HCENTER);
            yPos += Menu.font.getHeight() + 5 + 3;
            // Three rows follow the title: time, hints left and points.
            GfxUtil.drawPanel(g, 0, yPos, Platform.getWidth(), (Menu.font.getHeight() + 5 + 3) * 3);
            if (timedMode && !timeRanOut) {
                // midY is the vertical middle of the three rows, where the award icon is drawn;
                // botY is their lower edge, where the award text scrolls.
                int midY = yPos + ((Menu.font.getHeight() + 5 + 3) * 3 >> 1);
                int botY = yPos + (Menu.font.getHeight() + 5 + 3) * 3;
                Menu.font.drawString(g, new StringBuffer().append(timeLabel).append(" ").append(formatTime(remainingTime)).toString(), screenWidth >> 1, yPos, Graphics.TOP | Graphics.HCENTER);
                int scrollTextX = GameConfig.scrollPixels >> 8;
                // A first-time tip shows for timed levels 0, 1, 4 and 5 while its GameConfig flag
                // is still 0. The flag is set on the first frame, so its medalTipShown..cupTipShown
                // field keeps the same tip on screen on later frames.
                if ((timedLevel == 0 && GameConfig.medalWon == 0) || medalTipShown) {
                    medalTipShown = true;
                    GfxUtil.drawText(g, medalWonText, scrollTextX, botY);
                    GfxUtil.drawMedal(g, (20 + GfxUtil.medalIcon.getWidth()) >> 1, midY);
                    GameConfig.medalWon = 1;
                } else if ((timedLevel == 1 && GameConfig.ribbonWon == 0) || ribbonTipShown) {
                    ribbonTipShown = true;
                    GfxUtil.drawText(g, ribbonWonText, scrollTextX, botY);
                    GfxUtil.drawRibbon(g, (20 + GfxUtil.medalIcon.getWidth()) >> 1, midY);
                    GameConfig.ribbonWon = 1;
                } else if ((timedLevel == 4 && GameConfig.starWon == 0) || starTipShown) {
                    starTipShown = true;
                    GfxUtil.drawText(g, starWonText, scrollTextX, botY);
                    GfxUtil.drawStar(g, (20 + GfxUtil.medalIcon.getWidth()) >> 1, midY);
                    GameConfig.starWon = 1;
                } else if ((timedLevel == 5 && GameConfig.cupWon == 0) || cupTipShown) {
                    cupTipShown = true;
                    GfxUtil.drawText(g, cupWonText, scrollTextX, botY);
                    GfxUtil.drawCup(g, (20 + GfxUtil.medalIcon.getWidth()) >> 1, midY);
                    GameConfig.cupWon = 1;
                }
            } else {
                // Untimed games, and timed ones that ran out, show the play time instead of the
                // time left.
                Menu.font.drawString(g, new StringBuffer().append(timeLabel).append(" ").append(formatTime(playTime)).toString(), screenWidth >> 1, yPos, Graphics.TOP | Graphics.HCENTER);
            }
            yPos += Menu.font.getHeight() + 5 + 3;
            // The hint count is formatted with one empty argument.
            Menu.font.drawString(g, Platform.format(new StringBuffer().append(Platform.getText(64)).append(" ").append(hintsLeft).toString(), new String[]{""}), screenWidth >> 1, yPos, Graphics.TOP | Graphics.HCENTER);
            yPos += Menu.font.getHeight() + 5 + 3;
            Menu.font.drawString(g, new StringBuffer().append(pointsLabel).append(" ").append(gameScore).toString(), screenWidth >> 1, yPos, Graphics.TOP | Graphics.HCENTER);
            if (timedMode) {
                // Confetti is drawn only on timed summaries.
                GfxUtil.drawConfetti(g);
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Does nothing once the summary is showing. The first part switches states: a pause from state
     * 50 goes to state 9 and shows the pause menu, and a resume from state 9 goes back to 50 with
     * only command 9 set. The second part runs even when no switch happened. A resume in state 50
     * drops pencil mode, sets the input cooldown and refreshes commands. A resume in state 0 shows
     * the start menu. A pause in state 9 closes the dialog and the hint menu and saves.
     */
    public static void setPaused(boolean pause) {
        if (solvedTime >= 5000) return;
        // Only state 50, the in-game state, switches to the pause menu, and only state 9, the
        // paused state, back to play.
        if (Resources.sudokuState == 50 || !pause && Resources.sudokuState == 9) {
            paused = pause;
            if (pause) {
                Resources.sudokuState = 9;
                pauseMenu.show();
            } else {
                Resources.sudokuState = 50;
                Platform.clearCommands();
                Platform.setCommand(9, 0);
            }
        }
        try {

            if (!pause) {
                if (Resources.sudokuState == 50) {
                    pencilMode = false;
                    Config.inputCooldown = 300;
                    refreshCommands();
                    return;
                }
                if (Resources.sudokuState == 0) {
                    startMenu.show();
                    return;
                }
            } else if (Resources.sudokuState == 9) {
                activeDialog = null;
                hintMenuOpen = false;
                saveGame();
                return;
            }
            return;
        } catch (Exception exception) {
            return;
        }
    }


    /**
     * Event type 2 returns at once; type 3 carries a command and stops key repeat; types 0 and 1
     * start and end a key hold. Priority runs: pause menu, cooldown, the pause command's save,
     * visible dialog, hint menu, solved board, other commands, and then digit and cursor input by
     * inputStyle.
     */
    public static void handleKey(int eventType, int keyCode) {
        if (eventType == 2) return;

        if (eventType == 3) {
            Platform.stopKeyRepeat(keyCode);
        }

        // Pause menu takes priority
        if (paused) {
            pauseMenu.handleKey(keyCode, eventType);
            return;
        }

        // Cooldown between actions
        if (inputCooldown > 0) return;

        idleTime = 0;

        // The pause command 9 (event type 3) saves; MainCanvas then opens the pause menu
        if (eventType == 3 && keyCode == 9) {
            System.out.println("pauseGame 4444444444444  pauseGame");
            saveGame();
            // pausedByKey and skipNextTick let the next step and the surrounding code treat this
            // as a pause request.
            Resources.pausedByKey = true;
            skipNextTick = true;
        }

        // Active dialog takes priority
        if (activeDialog != null && dialogDelay <= 0) {
            activeDialog.handleKey(keyCode, eventType);
            return;
        }

        // Hint menu
        if (Config.hintMenuOpen) {
            hintMenu.handleKey(keyCode, eventType);
            return;
        }

        // Board is solved
        if (board != null && board.isSolved()) {
            // Key code 1 or key char 53 advances only after the end of the game has settled:
            // untimed with the summary shown and every hint traded, or timed with no time left. It
            // then clears the board and sets pendingAction 2, so the next step returns 5.
            if ((keyCode == 1 || Platform.getKeyChar(keyCode) == 53)) {
                boolean canAdvance = (solvedTime >= 5000 && hintsLeft <= 0 && !timedMode)
                        || (timedMode && remainingTime <= 0);
                if (canAdvance) {
                    resetBoard();
                    Platform.clearCommands();
                    pendingAction = 2;
                }
            }
            return;
        }

        if (eventType == 3) {
            // Commands never carry a digit into the board logic.
            pressedDigit = -1;

            // Open the hint menu
            if (keyCode == 27) {
                Config.hintMenuOpen = true;
                // The title shows the hints left, for example "(3)".
                hintMenu.setTitle(Platform.getText(106) + " (" + hintsLeft + ")", null, 1);
                hintMenu.setSize(screenWidth - 40, screenHeight - 40 - fontHeight);
                hintMenu.show();
            }

            // Campaign mode navigation
            if (campaignMode) {
                // Commands 14 and 999 start the next campaign level, while 5 and 998 replay the
                // current one; startLevel's message then waits its own 500 ms.
                if (keyCode == 14 || keyCode == 999) {
                    Board.hasError = false;
                    activeDialog = null;
                    dialogDelay = 500;
                    startLevel(board.level + 1);
                    return;
                }
                if (keyCode == 5 || keyCode == 998) {
                    activeDialog = null;
                    dialogDelay = 500;
                    startLevel(board.level);
                    return;
                }
            }
            return;
        }

        // A finished board takes no digit or cursor input.
        if (finished) return;

        if (eventType == 0) {
            pressedDigit = Platform.getDigit(keyCode);
            // The joystick (negative key codes) only moves and selects: it writes no digit.
            if (keyCode < 0) pressedDigit = -1;
        }
        // Press mode
        if (inputStyle == 0) {
            // Press mode: direction key chars queue a move on press unless pencil mode is waiting
            // for a digit. Releasing a digit in pencil mode writes it, and releasing key char 53
            // on a non-given cell with no hold enters pencil mode.
            int keyChar = Platform.getKeyChar(keyCode);
            int digit = Platform.getDigit(keyCode);
            if (eventType == 0) {
                if ((!pencilMode || pressedDigit == -1) && digit != -1) {
                    // Key chars '2', '8', '4' and '6' (50, 56, 52, 54) become codes 1, 2, 3 and 4.
                    // update passes pendingMove to board.moveCursor and then clears it to 0.
                    if (keyChar == 52) pendingMove = 3;
                    if (keyChar == 54) pendingMove = 4;
                    if (keyChar == 50) pendingMove = 1;
                    if (keyChar == 56) pendingMove = 2;
                }
                // In pencil mode a digit press arms the hold timer; the return skips the release
                // logic for this press.
                if (holdTime == 0 && pencilMode && pressedDigit != -1) {
                    holdTime = 1;
                    return;
                }
            } else if (eventType == 1 && digit != -1) {
                if (pencilMode && pressedDigit != -1) {
                    board.setDigit(pressedDigit);
                    pencilMode = false;
                } else if (keyChar == 53 && holdTime == 0 && board.givens[Board.cursorX][Board.cursorY] <= 0) {
                    pencilMode = true;
                }
                holdTime = 0;
                return;
            } else if (eventType == 2 && (!pencilMode || pressedDigit == -1)) {
                if (keyChar == 52) pendingMove = 3;
                if (keyChar == 54) pendingMove = 4;
                if (keyChar == 50) pendingMove = 1;
                if (keyChar == 56) pendingMove = 2;
            }
            return;
        }

        // Hold mode
        if (inputStyle == 1) {
            // Hold mode: a press arms holdTime, and a digit released before 750 ms writes that
            // digit. A hold reaching 750 ms is turned into a note by update. Releasing a non-digit
            // or joystick key moves the cursor.
            if (eventType == 0) {
                if (holdTime == 0) {
                    // holdTime of 1 arms the hold timer, which update advances each step. 0 means
                    // no key is being held.
                    holdTime = 1;
                    return;
                }
            } else if (eventType == 1) {
                // Example: press '3', update brings holdTime to 400, then release gives
                // setDigit(3); if update had carried holdTime past 750, it toggled note 3 there
                // and this release writes nothing.
                if (pressedDigit == -1 || Platform.getDigit(keyCode) == -1) {
                    int code = Platform.getKeyChar(keyCode);
                    if (code == 52) pendingMove = 3;
                    if (code == 54) pendingMove = 4;
                    if (code == 50) pendingMove = 1;
                    if (code == 56) pendingMove = 2;
                } else if (holdTime < 750) {
                    board.setDigit(pressedDigit);
                }
                holdTime = 0;
                return;
            } else if (eventType == 2 && pressedDigit == -1) {
                int code = Platform.getKeyChar(keyCode);
                if (code == 52) pendingMove = 3;
                if (code == 54) pendingMove = 4;
                if (code == 50) pendingMove = 1;
                if (code == 56) pendingMove = 2;
            }
        }

    }

    /**
     * Levels 0 to 5 queue their campaign message with a 500 ms delay and the win icon, then build
     * a new board for that level and refresh commands. Level 6 or higher only leaves campaign
     * mode, keeping the current board.
     */
    public static void startLevel(int level){
        {
            dialogIconType = 0;
            winIcon.setAnimation(0, 1, true);
            if(level == 0){
                showMessage(Platform.getText(65), Platform.getText(95), 500);
            }
            if(level == 1){
                showMessage(Platform.getText(66), Platform.getText(95), 500);
            }
            if(level == 2){
                showMessage(Platform.getText(67), Platform.getText(95), 500);
            }
            if(level == 3){
                showMessage(Platform.getText(68), Platform.getText(95), 500);
            }
            if(level == 4){
                showMessage(Platform.getText(69), Platform.getText(95), 500);
            }
            if(level == 5){
                showMessage(Platform.getText(70), Platform.getText(95), 500);
            }
            if (level >= 6) {
                campaignMode = false;
            } else {
                board = new Board(true, level);
                campaignMode = true;
                refreshCommands();
            }
        }

    }

    /**
     * Replaces any current dialog. delay is in ms: 0 shows the dialog at once,
     * otherwise update counts it down and then calls show. An empty title leaves the dialog
     * untitled.
     */
    public static void showMessage(String contentText, String titleText, int delay) {
        (Config.activeDialog = new Menu()).setup(1, 1, 1);
        if (titleText.length() > 0) {
            Config.activeDialog.setTitle(titleText, null, 1);
        }
        Config.activeDialog.addItem(0, 1, contentText, null, 1);
        Config.activeDialog.setSize(Platform.getWidth() - 40, Platform.getHeight() >> 1);
        // A settings dialog gets command 5 at position 1, which update reads through
        // dialogFromSettings; any other dialog gets command 1 at position 0.
        if (!Config.dialogFromSettings) {
            Config.activeDialog.setCommand(1, 0);
        } else {
            Config.activeDialog.setCommand(5, 1);
        }
        Config.dialogDelay = delay;
        if (delay == 0) {
            Config.activeDialog.show();
        }
    }

    /**
     * Re-reads the screen and font sizes first, so the menu fits after a size change, then builds
     * a fresh start menu of five options, each labelled with its point value.
     */
    public static void buildMenu() {
        fontHeight = Platform.getFontHeight();
        screenWidth = Platform.getWidth();
        screenHeight = Platform.getHeight();
        startMenu = new Menu();
        startMenu.setup(0, 6, 0);
        startMenu.setTitle(Platform.getText(104), null, 1);
        startMenu.addOption(0, Platform.getText(95), null,
                new String[]{"" + 25 + Platform.getText(94)}, null, -2);
        startMenu.addOption(1, Platform.getText(97), null,
                new String[]{"" + 50 + Platform.getText(94)}, null, 0);
        startMenu.addOption(2, Platform.getText(98), null,
                new String[]{"" + 75 + Platform.getText(94)}, null, 1);
        startMenu.addOption(3, Platform.getText(99), null,
                new String[]{"" + 100 + Platform.getText(94)}, null, 2);
        startMenu.addOption(4, Platform.getText(100), null,
                new String[]{"" + 125 + Platform.getText(94)}, null, 3);
        startMenu.setCommand(0, 0);
        startMenu.setSize(screenWidth - 20, screenHeight - 20 - fontHeight);
        startMenu.show();
    }

    /**
     * Resets the softkeys to match the current state. A visible dialog is only re-shown. After the
     * summary, command 1 is offered once advancing is allowed. Otherwise an open hint menu is
     * re-shown, early campaign levels get commands 14 and 5, and an unsolved normal game gets
     * pause command 9 and hint command 27, which timed mode offers only while hints remain.
     */
    private static void refreshCommands() {
        Platform.clearCommands();
        if (activeDialog != null && dialogDelay <= 0) {
            activeDialog.show();
            return;
        }
        if (solvedTime >= 5000) {
            if (dialogDelay <= 0) {
                if ((hintsLeft <= 0 && !timedMode) || (timedMode && remainingTime <= 0)) {
                    Platform.setCommand(1, 0);
                }
            }
        } else {
            if (hintMenuOpen) {
                hintMenu.show();
            } else if (!finished && campaignMode && board.level < 5) {
                if (dialogDelay <= 0) {
                    Platform.setCommand(14, 0);
                    Platform.setCommand(5, 0);
                }
            } else if (!finished) {
                if (dialogDelay <= 0 && (board == null || !board.isSolved())) {
                    Platform.setCommand(9, 3);
                    if (!timedMode) {
                        Platform.setCommand(27, 1);
                    } else if (hintsLeft > 0) {
                        Platform.setCommand(27, 1);
                    }
                }
            }
        }
    }

    /**
     * Campaign games are never saved, and a finished game is cleared instead of stored; otherwise
     * the mode's saved-game flag is set before writing.
     */
    private static void saveGame() {
        if (campaignMode) return;
        if (finished) {
            resetBoard();
            return;
        }
        if (timedMode) {
            Resources.hasSavedTimedGame = true;
        } else {
            Resources.hasSavedGame = true;
        }
        Resources.save();
    }

    /**
     * Draws one frame of the tile strip at x, y; before the tiles are loaded it draws nothing, and
     * failures are printed and ignored.
     */
    public static void drawTile(int tileIndex, int x, int y) {
        try {
            if (tilesSprite != null) {
                tilesSprite.setFrame(tileIndex);
                tilesSprite.drawAt(x, y);
            }
            return;
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("Error in Sudoku::drawTile(): ").append(exception).toString());
            return;
        }

    }

    public static void drawBackground() {
        try {
            if (backgroundSprite != null) {
                // The background is centered 4 pixels above the screen's middle.
                backgroundSprite.drawAt(Platform.getWidth() >> 1, (Platform.getHeight() >> 1) - 4);
            }
            return;
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("Error in Sudoku::drawPuzzleBG(): ").append(exception).toString());
            return;
        }
    }

    /**
     * Returns 0 to stay on this screen; 34 or 27 in the two menu modes; 27 when the player quits
     * from the pause menu or pendingAction is 1; and 5 when pendingAction is 2. Deltas are
     * collected until at least 16 ms, and a longer gap is capped at 333 ms so timers cannot jump.
     * For example, deltas of 10 and 10 return 0 once, then step 20 ms, and a 500 ms stall steps
     * 333 ms.
     */
    public static int update(int deltaTime){
        // The award icons and blue background animate with the raw delta on every call, even when
        // no step runs.
        GfxUtil.medalIcon.update(deltaTime);
        GfxUtil.ribbonIcon.update(deltaTime);
        GfxUtil.starIcon.update(deltaTime);
        GfxUtil.cupIcon.update(deltaTime);
        if (blueBackground != null) {
            blueBackground.update(deltaTime);
        }
        elapsedTime += deltaTime;
        if ((tickAccumulator += deltaTime) < 16) {
            return 0;
        }
        int stepTime;
        if ((stepTime = tickAccumulator) > 333) stepTime = 333;
        tickAccumulator = 0;
        if (gameMode == 0)
        {
            MenuScreen.reset();
            // A pending scroll reset restarts the scroll from the right edge while no level
            // challenge is set.
            if (Resources.resetScroll && GameConfig.lastLevelChallenge <= -1) {
                GameConfig.lastLevelChallenge = -1;
                scrollX = GfxUtil.screenWidth << 8;
            }
            return 34;
        }
        if (gameMode == 5) {
            MenuScreen.reset();
            return 27;
        }
        // Intro
        if (introTime < 2000) introTime += stepTime;
        // Animated background drift
        if (introTime >= 2000) {
            // animOffset uses the same 8-bit fixed point and wraps to GfxUtil.screenWidth << 8 once
            // it goes negative.
            if ((animOffset -= GfxUtil.scaleSpeed(50, stepTime)) >> 8 < 0)
                animOffset = GfxUtil.screenWidth << 8;
        }
        if (paused)
        {
            GameMidlet.redraw = true;
            int[] result;
            // Result [1] of 13 resumes play; 27 clears the pause, sets state 15 and leaves the
            // screen.
            if ((result = pauseMenu.update(stepTime)) != null) {
                if (result[1] == 13) {
                    setPaused(false);
                } else if ((result[1] == 27) ||
						(result[0] == 0 && result[1] == 13)) {
                    paused = false;
                    Resources.sudokuState = 15;
                    return 27;
                }
            }
        } else if (Resources.sudokuState == 50) // in game, not paused
        {
            if (pendingAction == 1) {
                pendingAction = 0;
                Resources.sudokuState = 0;
                return 27;
            } else if (pendingAction == 2) {
                pendingAction = 0;
                Resources.sudokuState = 50;
                return 5;
            }
            // Scroll bonus text
            if (((GameConfig.scrollPixels -= GfxUtil.scaleSpeed(30, stepTime)) >> 8)
					+ GfxUtil.textWidth(medalWonText) < 0) {
                GameConfig.scrollPixels = GfxUtil.screenWidth << 8;
            }

            // Set by the pause command 9, so a single step skips timing, dialogs and board movement.
            if (skipNextTick) {
                skipNextTick = false;
            } else {
                // Any overlay, a finished game or a solved board marks a popup as open for
                // GameConfig.
                if ((activeDialog != null || hintMenuOpen)
						|| finished || board.isSolved()) {
                    GameConfig.popupOpen = true;
                } else {
                    GameConfig.popupOpen = false;
                }

                if (board != null && !board.isSolved()) {
                    // Count gameplay time when no overlay is shown
                    if (activeDialog == null && !hintMenuOpen) playTime += stepTime;
                    // totalPlayTime stops growing once no key has been accepted for 600000 ms (10
                    // minutes). handleKey resets idleTime on every key that gets past the
                    // cooldown.
                    if (idleTime < 600000) {
                        totalPlayTime += stepTime;
                    }
                    idleTime += stepTime;
                    if (timedMode) {
                        // Example: after 300000 ms of play, remainingTime = 901000 - 300000 =
                        // 601000, shown as "10:01".
                        remainingTime = 901000 - playTime;
                        // Runs once per game: it raises the time-up flags, picks the time-up icon
                        // and at once shows the time-up message titled with the timed level's
                        // name, then records the game with a zero score.
                        if (playTime >= 901000 && !timeRanOut) {
                            timeUpPending = true;
                            timeRanOut = true;
                            dialogIconType = 3;
                            timeUpIcon.setAnimation(0, 1, true);
                            showMessage(
									Platform.getText(186), Platform.getText(timedLevelTextIds[timedLevel]), 0);
                            // Takes back the extra second, so a game that crosses at exactly
                            // 901000 ms records 900000.
                            playTime -= 1000;
                            recordResult();
                        }
                        if (timeUpPending) {
                            // On each step while time-up is pending, only command 1 is offered.
                            Platform.clearCommands();
                            Platform.setCommand(1, 0);
                        }
                    }
                }

                if (needsInit) {
                    refreshCommands();
                    needsInit = false;
                }

                // Cooldown between typed actions
                if (inputCooldown > 0) {
                    inputCooldown -= stepTime;
                }

                // A campaign skip request removes the dialog and its delay at once.
                if (campaignMode && skipRequested) {
                    activeDialog = null;
                    dialogDelay = 0;
                }

                // Dialog handling and auto-show
                if (activeDialog != null) {
                    loseIcon.update(stepTime);
                    badge.update(stepTime);
                    winIcon.update(stepTime);
                    pausedIcon.update(stepTime);
                    timeUpIcon.update(stepTime);
                    if (dialogDelay <= 0) {
                        int[] toastResult;
                        if ((toastResult = activeDialog.update(stepTime)) != null) {
                            if (toastResult[0] == 0)
                            {
                                // Result 1 is OK: after a time-up it clears the board and starts a
                                // new game, and otherwise it closes the dialog, sets the cooldown
                                // and restores the softkeys.
                                if (toastResult[1] == 1) {
                                    if (timeUpPending) {
                                        activeDialog = null;
                                        resetBoard();
                                        pendingAction = 2;
                                        timeUpPending = false;
                                        return 0;
                                    }
                                    activeDialog = null;
                                    inputCooldown = 300;
                                    refreshCommands();
                                    return 0;
                                } else if (toastResult[1] == 5)
                                {
                                    // A settings dialog answered with 5 only clears the settings
                                    // flag and leaves the dialog in place; any other closes it.
                                    if (dialogFromSettings) {
                                        dialogFromSettings = false;
                                        return 0;
                                    } else {
                                        activeDialog = null;
                                    }
                                    return 0;
                                } else if (toastResult[1] == 13)
                                {
                                    // Results 13 and 7 close the dialog and start a new game on
                                    // the next step.
                                    activeDialog = null;
                                    pendingAction = 2;
                                    return 0;
                                } else if (toastResult[1] == 2)
                                {
                                    activeDialog = null;
                                    inputCooldown = 300;
                                    refreshCommands();
                                    return 0;
                                } else if (toastResult[1] == 7) {
                                    activeDialog = null;
                                    pendingAction = 2;
                                    return 0;
                                }
                            } else if (toastResult[0] == 1)
                            {
                                // Results with first field 1 open a settings help text; 13 picks
                                // the press or hold help by inputStyle.
                                dialogFromSettings = true;
                                if (toastResult[1] == 12) {
                                    showMessage(
											Platform.getText(111), Platform.getText(114), 0);
                                    return 0;
                                }
                                if (toastResult[1] == 13) {
                                    if (inputStyle == 0) {
                                        showMessage(
												Platform.getText(79), Platform.getText(115), 0);
                                    } else {
                                        showMessage(
												Platform.getText(80), Platform.getText(115), 0);
                                    }
                                    return 0;
                                }
                                if (toastResult[1] == 14) {
                                    showMessage(
											Platform.getText(116), Platform.getText(117), 0);
                                    return 0;
                                }
                                if (toastResult[1] == 15) {
                                    showMessage(
											Platform.getText(118), Platform.getText(119), 0);
                                    return 0;
                                }
                            }
                        }
                        return 0;
                    }
                    // Example: a 500 ms delay with 333 ms steps goes to 167, then to -166, and the
                    // dialog is shown on that second step.
                    if ((dialogDelay -= stepTime) <= 0) {
                        activeDialog.show();
                    }
                }

                // Hint menu
                if (hintMenuOpen) {
                    int[] dialogResult;
                    if ((dialogResult = hintMenu.update(stepTime)) != null) {
                        if (dialogResult[0] == 0) {
                            if (dialogResult[1] == 5) {
                                hintMenuOpen = false;
                                refreshCommands();
                            }
                        } else if (dialogResult[0] == 1) {
                            // Any of the three hints with none left shows a lose-icon message
                            // after 150 ms, titled with the count, and changes nothing on the
                            // board.
                            if (dialogResult[1] >= 1 && dialogResult[1] <= 3 && hintsLeft <= 0) {
                                // No hints left
                                dialogIconType = 1;
                                loseIcon.setAnimation(0, 1, true);
                                loseIcon.drawAt(Platform.getWidth() - (loseIcon.getWidth() >> 1) - 20, (Platform.getHeight() >> 1) - (loseIcon.getHeight() >> 1));
                                showMessage(Platform.getText(84),
                                        Platform.getText(106) + " (" + hintsLeft + ")", 150);
                                return 0;
                            } else {
                                // Apply chosen hint then close menu.
                                if (dialogResult[1] == 1) {
                                    Board.hasError = false;
                                    board.revealCell();
                                } else if (dialogResult[1] == 2) {
                                    Board.hasError = false;
                                    if (!board.solveStep(true)) {
                                        board.selectNext(true, true);
                                    }
                                    board.fillSelected(false);
                                    board.cellFlags[board.selectedX][board.selectedY] = 5;
                                } else if (dialogResult[1] == 3) {
                                    board.checkErrors(false);
                                }
                                inputCooldown = 300;
                                hintMenuOpen = false;
                                refreshCommands();
                                if (dialogResult[1] >= 1 && dialogResult[1] <= 3) {
                                    hintsLeft -= 1;
                                }
                            }
                        }
                    }
                } else {
                    // Keypad hold
                    if (holdTime > 0) {
                        int lastHoldTime = holdTime;
                        holdTime += stepTime;
                        // Only the step that carries the hold across 750 ms acts, so a long hold
                        // toggles one note, not one per step.
                        if (lastHoldTime < 750 && holdTime >= 750) {
                            if (pencilMode || inputStyle == 1) {
                                board.toggleNote(pressedDigit);
                                pencilMode = false;
                            }
                        }
                    }
                    // Move selection
                    if (board != null) {
                        // The board animates first, then takes the queued move; clearing the move
                        // makes each key press move the cursor once.
                        board.update(stepTime);
                        board.moveCursor(pendingMove);
                        pendingMove = 0;

                        if (board.isSolved()) {
                            if (campaignMode) {
                                // A solved campaign level moves straight on to the next one, and
                                // level 6 ends the campaign.
                                startLevel(board.level + 1);
                            } else {
                                if (solvedTime == 0) {
                                    Platform.clearCommands();
                                }
                                // Start summary countdown.
                                int lastSolvedTime = solvedTime;
                                solvedTime += stepTime;
                                // Only the step crossing 5000 ms acts. An unsolved-by-hand
                                // finished game is cleared and replaced, an untimed game with no
                                // hints left is recorded at once with OK offered, and other games
                                // are recorded by the bonus steps below.
                                if (lastSolvedTime < 5000 && solvedTime >= 5000) {
                                    if (!finished) {
                                        Platform.clearCommands();
                                        if (hintsLeft <= 0 && !timedMode) {
                                            recordResult();
                                            Platform.clearCommands();
                                            Platform.setCommand(1, 0);
                                        }
                                    } else {
                                        resetBoard();
                                        pendingAction = 2;
                                    }
                                }
                            }

                            // Cleared on every solved step so a solved game is never offered for
                            // resuming.
                            if (timedMode) {
                                Resources.hasSavedTimedGame = false;
                            } else {
                                Resources.hasSavedGame = false;
                            }
                            if (timedMode) {
                                GfxUtil.fireworks.update(stepTime >> 2);
                                GfxUtil.updateFireworks(stepTime);
                            }
                        } else if (finished) {
                            // The remainder is kept, but at most one solve step runs per update,
                            // even after a long step.
                            if ((autoSolveTimer += stepTime) > 75) {
                                autoSolveTimer -= 75;
                                if (!board.solveStep(true)) {
                                    board.selectNext(true, true);
                                }
                            }
                        }
                        // Bonus steps run only after the summary appears; each branch records the
                        // game once its bonus is used up and offers OK.
                        if (Config.solvedTime >= 5000) {
                            Config.bonusTimer += stepTime;
                            if (!timedMode) {
                                // Untimed bonus: every 300 ms one unused hint is traded for
                                // pointsPerHintLeft points. At board difficulty 1 with 5 hints left this
                                // adds 5 × 15 = 75 to the base 75, for 150 in total, over about
                                // 1.5 s.
                                if (hintsLeft > 0 && Config.bonusTimer > 300) {
                                    Config.bonusTimer -= 300;
                                    Config.hintsLeft--;
                                    Config.gameScore += pointsPerHintLeft[board.difficulty];
                                    if (Config.hintsLeft <= 0) {
                                        recordResult();
                                        Platform.clearCommands();
                                        Platform.setCommand(1, 0);
                                    }
                                }
                            } else if (timeRanOut) {
                                // The time-up branch applies once the clock has been drained below
                                // -1: it sets the fast or slow score for the level and records it.
                                if (Config.bonusTimer > 300 && Config.remainingTime < -1) {
                                    if (playTime <= 1800000) {
                                        Config.gameScore = timedFastScores[timedLevel];
                                    } else {
                                        Config.gameScore = timedSlowScores[timedLevel];
                                    }
                                    if (Config.remainingTime <= -1) {
                                        Config.remainingTime = 0;
                                        recordResult();
                                        Platform.clearCommands();
                                        Platform.setCommand(1, 0);
                                    }
                                }
                            } else if (Config.remainingTime > 0 && Config.bonusTimer > 50) {
                                Config.bonusTimer -= 50;
                                if(board.difficulty == 3){
                                    Config.remainingTime -= 2000;
                                }
                                else if(board.difficulty == 2){
                                    Config.remainingTime -= 5000;
                                }
                                else{
                                    Config.remainingTime -= 10000;
                                }
                                Config.gameScore++;
                                if (Config.remainingTime <= 0) {
                                    Config.remainingTime = 0;
                                    recordResult();
                                    Platform.clearCommands();
                                    Platform.setCommand(1, 0);
                                }
                            }
                        }
                    }
                    // Menu sprites must be loaded before play, as these updates do not check for
                    // null.
                    menuSprites[0].update(stepTime);
                    menuSprites[1].update(stepTime);
                }
                // The badge animates on every in-game step, including skipped ones.
                badge.update(stepTime);
            }
        }
        return 0;
    }

    public static int nextRandom(int n) {
        // The remainder of nextInt by n lies between -(n-1) and n-1, and abs folds it to 0..n-1
        // for positive n; for example -17 % 5 = -2 becomes 2. An n of 0 throws
        // ArithmeticException.
        return Math.abs(random.nextInt() % n);
    }

    // Formats milliseconds as [h:]mm:ss
    private static String formatTime(int millis) {
        int totalSeconds;
        // Example: 3725000 ms is 3725 s, giving 1 hour, 125 s left over, 2 minutes and 5 seconds,
        // which formats as "1:02:05"; hours are not padded and appear only when above 0.
        int hours = (totalSeconds = millis / 1000) / 3600;
        int rest;
        int minutes = (rest = totalSeconds - hours * 3600) / 60;
        int seconds = rest - minutes * 60;
        String text = "";
        if (hours > 0) {
            text = text + hours + ":";
        }
        if (minutes < 10) {
            text = text + "0";
        }
        String result = text + minutes + ":";
        if (seconds < 10) {
            result = result + "0";
        }
        return result + seconds;
    }

    /**
     * Unless the board was auto-solved, adds the game to gameTotals and the per-difficulty Stats,
     * with the score forced to 0 for a game that ran out of time or was finished. Any exception
     * skips the rest of the counting, but the saved-game flag of the mode is always cleared and
     * the data saved.
     */
    public static void recordResult() {
        try {
            if (!board.autoSolved) {
                if (timeRanOut || finished) {
                    gameScore = 0;
                }
                gameTotals[0]++;
                gameTotals[1] += playTime;
                gameTotals[2] += gameScore;
                Stats.gamesPlayed[board.difficulty]++;
                Stats.totalScore[board.difficulty] += gameScore;
                Stats.totalTime[board.difficulty] += playTime;
                // A best time of 0 means none yet; only games won by the player can set a best
                // time.
                if ((Stats.bestTime[board.difficulty] == 0 || playTime < Stats.bestTime[board.difficulty]) && !timeRanOut && !finished) {
                    Stats.bestTime[board.difficulty] = playTime;
                }
                // The best score also takes the first game's score, even when it is 0.
                if (Stats.bestScore[board.difficulty] == 0 || gameScore > Stats.bestScore[board.difficulty]) {
                    Stats.bestScore[board.difficulty] = gameScore;
                }
            }
        } catch (Exception ex) {
        }
        if (timedMode) {
            Resources.hasSavedTimedGame = false;
        } else {
            Resources.hasSavedGame = false;
        }
        Resources.save();
    }

}
