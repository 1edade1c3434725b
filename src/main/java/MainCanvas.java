/*
 * Runs the game's screens: a thread calls update with the milliseconds since the last frame, then
 * repaints, and aims for one frame every 16 ms. The screen field chooses which object gets ticks,
 * keys and painting. The menu screens all use Menu's results, {0, command} or {1, item id}. Key
 * callbacks, update and paint all lock on this canvas, so a screen change never lands in the
 * middle of a frame. A transition sets screen and calls show on the new Menu, which moves that
 * menu's commands onto the soft keys.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's one canvas: runs the screens about every 16 ms with the elapsed time, paints the
 * current one with the soft key bar, and passes keys on as (key, type): 0 press, 1 release, 2
 * repeat, 3 a soft key's command.
 */
public final class MainCanvas extends Canvas implements Runnable {
	/**
	 * Ids for the screen field; key, update and paint each switch on it.
	 */
	static final int MAIN = 0;
	static final int GAME_LIST = 1;
	static final int PATIENCE = 2;
	static final int PATIENCE_PAUSE = 3;
	static final int CHALLENGES = 4;
	static final int SUDOKU = 5;
	static final int STATS = 6;
	static final int RECORDS = 7;
	static final int SCORES = 8;
	static final int RATE = 9;
	static final int TIMED_LIST = 10;

	/** Main menu entries; the rate entry takes the id RatingPrompt.getMenuKind gives. */
	static final int QUICK_PLAY = 100;
	static final int CHALLENGE = 101;
	static final int SUDOKU_NEW = 102;
	static final int SUDOKU_TIMED = 103;
	static final int SUDOKU_CONTINUE = 104;
	static final int SUDOKU_CONTINUE_TIMED = 105;
	static final int STATISTICS = 106;
	static final int AWARDS = 107;
	static final int SCORE_LIST = 108;
	static final int EXIT = 109;

	/** Pause menu entries. */
	static final int RESUME = 1;
	static final int RESTART = 2;
	static final int RULES = 3;
	static final int SKIP_RULES = 4;
	static final int SAVE_LEAVE = 5;

	/**
	 * Set by the constructor and by the transitions that update and the key paths start, so it
	 * changes only while the lock is held.
	 */
	int screen = MAIN;

	private Thread thread;

	/**
	 * Volatile so that stop, called on another thread, ends the run loop.
	 */
	private volatile boolean running;

	Menu mainMenu;

	Menu pauseMenu;

	Menu timedMenu;

	GameConfig patience;

	MenuScreen challenges;

	StatsMenu stats;

	TrackScene track;

	ScoreTable scoreTable;

	RatingPrompt rating;

	/**
	 * The last soft key command received on the RATE screen; the next update passes it to the
	 * rating prompt and resets it to -1.
	 */
	private int rateCommand = -1;

	/**
	 * True when the rating prompt was opened by Exit, so finishing it ends the app instead of
	 * going back to the main menu.
	 */
	private boolean exitAfterRating;

	public MainCanvas() {
		setFullScreenMode(true);
		Platform.setScreen(this);
		GfxUtil.load(0);
		Resources.loadImages();
		Resources.load();
		rating = new RatingPrompt();
		scoreTable = new ScoreTable();
		scoreTable.buildForms();
		patience = new GameConfig();
		// The two arrays pair by index, so command commands[i] gets label text labels[i] (command
		// 1002 shows text 16); they must stay the same length.
		int[] commands = { 0, 1, 2, 5, 6, 7, 9, 11, 13, 1002, 66666 };
		int[] labels = { 600, 601, 602, 605, 606, 607, 609, 611, 613, 16, 311 };
		for (int i = 0; i < commands.length; i++) {
			Platform.addCommand(commands[i], labels[i], null, 0);
		}
		GameConfig.updateLayout();
		challenges = new MenuScreen();
		// Comes last because openMain reads the rating prompt and the screen size set up above.
		openMain();
	}

	public final void start() {
		// A second start while the loop runs does nothing.
		if (running) {
			return;
		}
		running = true;
		thread = new Thread(this);
		thread.start();
	}

	public final void stop() {
		running = false;
		// Joining its own thread would never return, so a stop from inside run only clears the
		// flag; an interrupt while waiting is ignored and the thread is dropped anyway.
		if (thread != null && thread != Thread.currentThread()) {
			try {
				thread.join();
			} catch (InterruptedException e) {
			}
		}
		thread = null;
	}

	public final void run() {
		long last = System.currentTimeMillis();
		while (running) {
			long now = System.currentTimeMillis();
			synchronized (this) {
				// The first frame gets about 0 ms, because last starts at the loop's entry time.
				update((int) (now - last));
			}
			last = now;
			// Outside the synchronized block because paint takes the same lock; serviceRepaints
			// blocks until that paint is done.
			repaint();
			serviceRepaints();
			GameMidlet.redraw = false;
			long spent = System.currentTimeMillis() - now;
			try {
				// Fills the frame up to 16 ms: 5 ms of work sleeps 11, and 20 ms of work still
				// sleeps 1 so other threads get time.
				Thread.sleep(Math.max(1, 16 - spent));
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Platform keeps its own copy of the width and height, so it is refreshed here.
	 */
	protected final void sizeChanged(int w, int h) {
		Platform.setScreen(this);
		GfxUtil.load(0);
	}

	protected final synchronized void keyPressed(int keyCode) {
		// Remembered so keyRepeated passes on repeats of this key only.
		Platform.heldKey = keyCode;
		// Soft keys never reach screens as plain presses: they become the command they carry, with
		// type 3, and a soft key with no command is dropped.
		if (keyCode == Platform.SOFT_LEFT || keyCode == Platform.SOFT_RIGHT) {
			int command = Platform.getCommand(keyCode);
			if (command != -1) {
				key(command, 3);
			}
			return;
		}
		key(keyCode, 0);
	}

	protected final synchronized void keyReleased(int keyCode) {
		// Soft key releases are dropped, since their presses were already passed on as commands.
		if (keyCode != Platform.SOFT_LEFT && keyCode != Platform.SOFT_RIGHT) {
			key(keyCode, 1);
		}
	}

	protected final synchronized void keyRepeated(int keyCode) {
		if (keyCode == Platform.heldKey && keyCode != Platform.SOFT_LEFT && keyCode != Platform.SOFT_RIGHT) {
			key(keyCode, 2);
		}
	}

	/** Passes a key or command to the current screen. */
	final void key(int key, int type) {
		// CHALLENGES goes through MenuScreen's static setKey, and RATE keeps only commands for the
		// next update. Every other screen falls to its Menu.
		switch (screen) {
			case PATIENCE:
				patience.handleKey(key, type);
				break;
			case CHALLENGES:
				MenuScreen.setKey(key, type);
				break;
			case SUDOKU:
				keySudoku(key, type);
				break;
			case STATS:
				stats.handleKey(key, type);
				break;
			case RECORDS:
				track.handleKey(key, type);
				break;
			case RATE:
				if (type == 3) {
					rateCommand = key;
				}
				break;
			default:
				currentMenu().handleKey(key, type);
				break;
		}
	}

	/**
	 * GAME_LIST and SCORES both show ScoreTable forms; MAIN and any screen not listed fall back to
	 * mainMenu.
	 */
	private Menu currentMenu() {
		switch (screen) {
			case GAME_LIST:
				return scoreTable.forms[0];
			case SCORES:
				return scoreTable.shownForm;
			case PATIENCE_PAUSE:
				return pauseMenu;
			case TIMED_LIST:
				return timedMenu;
		}
		return mainMenu;
	}

	/** Runs the current screen for ms milliseconds and acts on what it returns. */
	final void update(int ms) {
		int[] chosen;
		// Screens that are not menus are ticked here and return. Their result codes: CHALLENGES 26
		// starts the challenge at MenuScreen.selectedIndex and 27 goes back; STATS 9 and RECORDS
		// 36 go back.
		switch (screen) {
			case PATIENCE:
				tickPatience(ms);
				return;
			case CHALLENGES:
				int result = challenges.update(ms);
				if (result == 26) {
					startPatience(1, MenuScreen.selectedIndex);
				} else if (result == 27) {
					openMain();
				}
				return;
			case SUDOKU:
				tickSudoku(ms);
				return;
			case STATS:
				if (stats.update(ms) == 9) {
					openMain();
				}
				return;
			case RECORDS:
				if (track.update(ms) == 36) {
					openMain();
				}
				return;
			case RATE:
				// Gets the stored command, or -1 when none came this frame; a nonzero step means
				// the prompt is finished.
				int step = rating.step(rateCommand);
				rateCommand = -1;
				if (step != 0) {
					if (exitAfterRating) {
						GameMidlet.game.destroyApp(false);
					} else {
						openMain();
					}
				}
				return;
		}
		GfxUtil.tick(ms);
		// null means nothing was chosen this frame; otherwise chosen[0] is 1 for an item id and 0
		// for a command.
		if ((chosen = currentMenu().update(ms)) == null) {
			return;
		}
		switch (screen) {
			case MAIN:
				// A chosen item passes its id on. Command 5, the back command here, counts as
				// Exit, and any other command maps to -1, which matches no fixed case.
				choose(chosen[0] == 1 ? chosen[1] : chosen[1] == 5 ? EXIT : -1);
				break;
			case GAME_LIST:
				if (chosen[0] == 1) {
					startPatience(0, chosen[1]);
				} else if (chosen[1] == 5) {
					openMain();
				}
				break;
			case PATIENCE_PAUSE:
				// Back on the pause menu resumes the game.
				pauseChoice(chosen[0] == 1 ? chosen[1] : chosen[1] == 5 ? RESUME : -1);
				break;
			case TIMED_LIST:
				if (chosen[0] == 1) {
					startTimedSudoku(chosen[1]);
				} else if (chosen[1] == 5) {
					openMain();
				}
				break;
			case SCORES:
				if (chosen[0] == 1) {
					scoreTable.showScores(chosen[1]);
				} else if (chosen[1] == 5 && scoreTable.shownForm == scoreTable.forms[1] && ScoreTable.dims[3] == 0) {
					choose(SCORE_LIST);
				} else if (chosen[1] == 5) {
					openMain();
				}
				break;
		}
	}

	/** Builds the main menu from what can be played now and shows it. */
	final void openMain() {
		// Rebuilt each time it opens, so the two continue entries follow the current saved-game
		// flags. The capacity of 12 covers the 11 entries possible, and addItem would grow it
		// anyway.
		screen = MAIN;
		mainMenu = new Menu();
		mainMenu.setup(0, 12, 1);
		mainMenu.setTitle(Platform.getText(500), null, 1);
		int n = 0;
		mainMenu.addItem(n++, 0, Platform.getText(501), null, QUICK_PLAY);
		mainMenu.addItem(n++, 0, Platform.getText(502), null, CHALLENGE);
		mainMenu.addItem(n++, 0, Platform.getText(503), null, SUDOKU_NEW);
		mainMenu.addItem(n++, 0, Platform.getText(504), null, SUDOKU_TIMED);
		if (Resources.hasSavedGame) {
			mainMenu.addItem(n++, 0, Platform.getText(505), null, SUDOKU_CONTINUE);
		}
		if (Resources.hasSavedTimedGame) {
			mainMenu.addItem(n++, 0, Platform.getText(506), null, SUDOKU_CONTINUE_TIMED);
		}
		mainMenu.addItem(n++, 0, Platform.getText(122), null, STATISTICS);
		mainMenu.addItem(n++, 0, Platform.getText(71), null, AWARDS);
		mainMenu.addItem(n++, 0, Platform.getText(42), null, SCORE_LIST);
		if (rating.getLink() != null) {
			mainMenu.addItem(n++, 0, rating.getLink(), null, rating.getMenuKind());
		}
		mainMenu.addItem(n++, 0, Platform.getText(507), null, EXIT);
		// Command 0 on the left soft key; on a list Menu.update turns it into choosing the
		// selected item.
		mainMenu.setCommand(0, 0);
		// 10 px margins; the bottom one also leaves room for the soft key bar.
		mainMenu.setBounds(10, 10, GfxUtil.screenWidth - 20, GfxUtil.height - Platform.softkeyHeight() - 20);
		mainMenu.show();
	}

	private void choose(int id) {
		switch (id) {
			case QUICK_PLAY:
				screen = GAME_LIST;
				scoreTable.forms[0].show();
				break;
			case CHALLENGE:
				openChallenges();
				break;
			case SUDOKU_NEW:
				openSudoku();
				break;
			case SUDOKU_TIMED:
				openTimedList();
				break;
			case SUDOKU_CONTINUE:
				continueSudoku(false);
				break;
			case SUDOKU_CONTINUE_TIMED:
				continueSudoku(true);
				break;
			case STATISTICS:
				stats = new StatsMenu();
				stats.setMode(5);
				stats.setMode(6);
				stats.setMode(7);
				stats.requestInit();
				screen = STATS;
				break;
			case AWARDS:
				track = new TrackScene();
				track.setPhase(0);
				track.setPhase(1);
				track.setPhase(4);
				track.requestRestart();
				screen = RECORDS;
				break;
			case SCORE_LIST:
				screen = SCORES;
				scoreTable.setMode(0);
				scoreTable.shownForm = scoreTable.forms[0];
				scoreTable.shownForm.show();
				break;
			case EXIT:
				// When the rating prompt takes command 2 it is shown first and the app ends when
				// it finishes; otherwise the app ends at once.
				exitAfterRating = true;
				if (rating.onCommand(2)) {
					screen = RATE;
				} else {
					GameMidlet.game.destroyApp(false);
				}
				break;
			default:
				// The optional rating entry carries rating.getMenuKind() as its id, so it can only
				// be matched here and not by a fixed case.
				if (id == rating.getMenuKind() && rating.onCommand(id)) {
					exitAfterRating = false;
					screen = RATE;
				}
				break;
		}
	}

	// ----- Patience -----

	/** Starts game index (gameType 0) or challenge index (gameType 1). */
	final void startPatience(int gameType, int index) {
		// gameType 0 stores the index as selectedLevel and 1 as levelIndex. All loading steps 0 to
		// 14 run, in order, before startLevel.
		GameConfig.gameType = gameType;
		if (gameType == 0) {
			GameConfig.selectedLevel = index;
		} else {
			GameConfig.levelIndex = index;
		}
		for (int step = 0; step <= 14; step++) {
			patience.loadStep(step);
		}
		patience.startLevel();
		screen = PATIENCE;
	}

	private void tickPatience(int ms) {
		// Tick results: 1 opens the pause menu, 22 saves, and 3 or 4 leave the game only while
		// GameConfig.state is 0.
		int result = patience.tick(ms);
		if (result == 1) {
			openPause();
		} else if (result == 22) {
			Resources.save();
		} else if ((result == 3 || result == 4) && GameConfig.state == 0) {
			leavePatience();
		}
	}

	private void leavePatience() {
		// The score is recorded and saved before going back to the list the game came from.
		ScoreTable.recordScore(BaseGame.getScore());
		Resources.save();
		if (GameConfig.gameType == 0) {
			screen = GAME_LIST;
			scoreTable.forms[0].show();
		} else {
			openChallenges();
		}
	}

	/** Shows the challenges; the labels are built again for the saved challenge's panel. */
	private void openChallenges() {
		screen = CHALLENGES;
		// Labels 0 to 31 are loaded before reset and prepare run.
		for (int i = 0; i < 32; i++) {
			challenges.loadLabels(i);
		}
		MenuScreen.reset();
		challenges.prepare();
	}

	private void openPause() {
		screen = PATIENCE_PAUSE;
		pauseMenu = new Menu();
		// The right soft key carries command 5, which update treats as resume. Skip rules is
		// listed only while GameConfig.state is 1.
		pauseMenu.setup(0, 5, 1);
		pauseMenu.setTitle(Platform.getText(508), null, 1);
		int n = 0;
		pauseMenu.addItem(n++, 0, Platform.getText(509), null, RESUME);
		pauseMenu.addItem(n++, 0, Platform.getText(510), null, RESTART);
		pauseMenu.addItem(n++, 0, Platform.getText(511), null, RULES);
		if (GameConfig.state == 1) {
			pauseMenu.addItem(n++, 0, Platform.getText(512), null, SKIP_RULES);
		}
		pauseMenu.addItem(n++, 0, Platform.getText(513), null, SAVE_LEAVE);
		pauseMenu.setCommand(0, 0);
		pauseMenu.setCommand(5, 1);
		// Centred: inset 20 px at the sides and covering the middle half of the screen height.
		pauseMenu.setBounds(20, GfxUtil.height / 4, GfxUtil.screenWidth - 40, GfxUtil.height / 2);
		pauseMenu.show();
	}

	private void pauseChoice(int id) {
		switch (id) {
			case RESUME:
				screen = PATIENCE;
				patience.onResume();
				break;
			case RESTART:
				screen = PATIENCE;
				patience.restartLevel();
				break;
			case RULES:
				screen = PATIENCE;
				patience.replayIntro();
				break;
			case SKIP_RULES:
				screen = PATIENCE;
				patience.skipIntro();
				break;
			case SAVE_LEAVE:
				// The board of the intro pages is not saved, so it marks no save either.
				if (!BaseGame.demoMode) {
					patience.saveProgress();
					// Remembers the level that was left in this mode, which depends on gameType.
					if (GameConfig.gameType == 0) {
						GameConfig.lastLevelMain = GameConfig.selectedLevel;
					} else {
						GameConfig.lastLevelChallenge = GameConfig.levelIndex;
					}
				}
				leavePatience();
				break;
		}
	}

	// ----- Sudoku -----

	private Config sudoku;

	/** Shows the Sudoku start menu: tutorial, the four difficulties and the input style. */
	private void openSudoku() {
		// Config's assets are loaded on first use only; sudoku being non-null marks that this was
		// done.
		if (sudoku == null) {
			sudoku = new Config();
			for (int i = 0; i <= 8; i++) {
				Config.loadScreenAssets(i);
			}
			for (int i = 0; i <= 2; i++) {
				Config.prepareScreen(i);
			}
		}
		screen = SUDOKU;
		// State 0 means the start menu is up; tickSudoku, keySudoku and paint all check it, and
		// startSudoku sets it to 50.
		Resources.sudokuState = 0;
		Config.buildMenu();
		// The option at index 5 shows the current input style as text 79 + inputStyle, so style 1
		// shows text 80; its id 13 toggles the style in tickSudoku.
		Config.startMenu.addOption(5, Platform.getText(115), null, new String[] { Platform.getText(79 + Config.inputStyle) }, null, 13);
		Config.startMenu.setCommand(5, 1);
		Config.startMenu.show();
	}

	private void openTimedList() {
		screen = TIMED_LIST;
		timedMenu = new Menu();
		timedMenu.setup(0, 6, 1);
		timedMenu.setTitle(Platform.getText(504), null, 1);
		for (int i = 0; i < 6; i++) {
			// Entry i has id i, and update passes it on to startTimedSudoku as the timed level.
			timedMenu.addItem(i, 0, Platform.getText(377 + i), null, i);
		}
		timedMenu.setCommand(0, 0);
		timedMenu.setCommand(5, 1);
		timedMenu.setBounds(10, 10, GfxUtil.screenWidth - 20, GfxUtil.height - Platform.softkeyHeight() - 20);
		timedMenu.show();
	}

	private void startTimedSudoku(int level) {
		startSudoku(true, level, false);
	}

	private void continueSudoku(boolean timed) {
		startSudoku(timed, 0, true);
	}

	/**
	 * Starts a game as Config's steps expect: timed level n or board difficulty n, the saved game
	 * of the mode when load, the tutorial when n is -2.
	 */
	private void startSudoku(boolean timed, int n, boolean load) {
		if (sudoku == null) {
			// Loads the assets if needed; the screen and state it sets are replaced below.
			openSudoku();
		}
		screen = SUDOKU;
		Config.timedMode = timed;
		Config.loading = load;
		Config.campaignMode = false;
		Config.activeDialog = null;
		Config.timedLevel = n;
		// A negative n starts the tutorial. Otherwise a board is made: timed levels map through
		// levelDifficulty, and untimed n is the difficulty itself. A load passes n = 0, and
		// Config.loading stays true while the init steps run.
		if (n < 0) {
			Config.startLevel(0);
		} else {
			Config.board = new Board(false, timed ? Config.levelDifficulty[n] : n);
		}
		for (int i = 0; i <= 12; i++) {
			Config.initScreen(i);
		}
		Config.loading = false;
		Resources.sudokuState = 50;
	}

	private void tickSudoku(int ms) {
		if (Resources.sudokuState == 0) {
			int[] chosen = Config.startMenu.update(ms);
			if (chosen == null) {
				return;
			}
			// Any command returns to the main menu; an item either toggles the input style (id 13)
			// or starts an untimed game with its id as n.
			if (chosen[0] == 0) {
				openMain();
			} else if (chosen[1] == 13) {
				// Switches between styles 0 and 1, saves it, and rebuilds the menu with the cursor
				// left on the option.
				Config.inputStyle ^= 1;
				Resources.save();
				openSudoku();
				Config.startMenu.select(5);
			} else {
				startSudoku(false, chosen[1], false);
			}
			return;
		}
		int result = Config.update(ms);
		// 5 replays the same kind of game, keeping the timed level or the board difficulty; any
		// other nonzero result goes back to the main menu.
		if (result == 5) {
			// the next game of the same kind
			startSudoku(Config.timedMode, Config.timedMode ? Config.timedLevel : Config.board.difficulty, false);
		} else if (result != 0) {
			openMain();
		}
	}

	private void keySudoku(int key, int type) {
		if (Resources.sudokuState == 0) {
			Config.startMenu.handleKey(key, type);
			return;
		}
		// Config takes the type first and the key second.
		Config.handleKey(type, key);
		// When the key set Resources.pausedByKey, the flag is cleared and the pause menu opens
		// with its first entry selected.
		if (Resources.pausedByKey) {
			Resources.pausedByKey = false;
			Config.pauseMenu.select(0);
			Config.setPaused(true);
		}
	}

	// ----- Painting -----

	protected final void paint(Graphics g) {
		synchronized (this) {
			// Sprite.graphics is set before any screen draws, so sprites paint on this frame's
			// Graphics.
			Sprite.graphics = g;
			g.setClip(0, 0, getWidth(), getHeight());
			switch (screen) {
				case PATIENCE:
					patience.paint(g);
					break;
				case CHALLENGES:
					challenges.paint(g);
					break;
				case SUDOKU:
					if (Resources.sudokuState == 0) {
						GfxUtil.drawBackground(g);
						Config.startMenu.paint(g, 10, 10);
						break;
					}
					Config.draw(g);
					// In state 9 the pause menu is drawn over the board.
					if (Resources.sudokuState == 9) {
						Config.pauseMenu.paint(g, 20, GfxUtil.height / 4);
					}
					break;
				case STATS:
					GfxUtil.drawBackground(g);
					stats.paint(g);
					break;
				case RECORDS:
					track.paint(g);
					break;
				case RATE:
					GfxUtil.drawBackground(g);
					if (rating.menu != null) {
						rating.menu.paint(g);
					}
					break;
				case PATIENCE_PAUSE:
					patience.paint(g);
					pauseMenu.paint(g);
					break;
				default:
					GfxUtil.drawBackground(g);
					currentMenu().paint(g);
					break;
			}
			// Screens may narrow the clip, so it is reset before the soft key bar is drawn.
			g.setClip(0, 0, getWidth(), getHeight());
			paintSoftkeys(g);
		}
	}

	private void paintSoftkeys(Graphics g) {
		int h = Platform.softkeyHeight();
		// The bar is a black strip as tall as the font plus 4 px, with labels inset 3 px from the
		// left and right edges.
		int y = getHeight() - h;
		g.setColor(0x000000);
		g.fillRect(0, y, getWidth(), h);
		if (Platform.softkeys[0] != -1) {
			Resources.font.drawString(g, Platform.getLabel(Platform.softkeys[0]), 3, y + 2, Graphics.TOP | Graphics.LEFT);
		}
		if (Platform.softkeys[1] != -1) {
			Resources.font.drawString(g, Platform.getLabel(Platform.softkeys[1]), getWidth() - 3, y + 2, Graphics.TOP | Graphics.RIGHT);
		}
	}
}
