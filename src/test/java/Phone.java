import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the game once in MicroEmulator without a window, stops its loop, and then drives the
 * canvas step by step: keys in, time on, a paint to check that the screen draws. Test classes
 * extend it for its helpers; the patience texts games are built with are loaded.
 */
public class Phone {
	public static MainCanvas canvas;

	static {
		start();
		BaseGame.loadResources();
	}

	/**
	 * Starts the emulator once; every call stops the canvas loop again so only the tests move time
	 * on.
	 */
	public static synchronized MainCanvas start() {
		if (canvas == null) {
			Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "GameMidlet",
					"--propertiesjad", "GameMidlet.jad" });
			// Waits up to 200 × 50 ms = 10 s for the midlet to build its canvas; if it never does,
			// the lines below throw NullPointerException.
			for (int i = 0; i < 200 && (GameMidlet.game == null || GameMidlet.game.canvas == null); i++) {
				sleep(50);
			}
			canvas = GameMidlet.game.canvas;
		}
		canvas.stop();
		return canvas;
	}

	private static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** Runs the game for ms milliseconds in 20 ms steps. */
	public static void run(int ms) {
		// A time not a multiple of 20 rounds up: run(30) makes two steps, 40 ms; zero or less
		// makes none.
		for (int t = 0; t < ms; t += 20) {
			canvas.update(20);
		}
	}

	/** Presses and releases a key, with a step between. */
	public static void press(int keyCode) {
		canvas.keyPressed(keyCode);
		run(40);
		canvas.keyReleased(keyCode);
		run(40);
	}

	/** Presses the soft key that carries command. */
	public static void command(int command) {
		canvas.key(command, 3);
		run(40);
	}

	/** Presses 8 item times, then 5: an item of the menu shown. */
	public static void choose(int item) {
		for (int i = 0; i < item; i++) {
			press('8');
		}
		press('5');
	}

	/** Pages through a patience game's rules, each page painted, until play starts. */
	public static void readRules() {
		for (int page = 0; page < 8 && GameConfig.state == 1; page++) {
			run(1500);
			paint();
			command(1002);
		}
	}

	/** Starts quick play position index of the patience list, its rules already read. */
	public static MainCanvas play(int index) {
		start();
		GameConfig.introSeenMask = -1;
		GameConfig.lastLevelMain = -1;
		canvas.startPatience(0, index);
		run(100);
		return canvas;
	}

	/** A card: suit 0 spades, 1 hearts, 2 diamonds, 3 clubs << 4 | rank 1..13; 64 face down. */
	public static int c(int suit, int rank) {
		// c(2, 5) = 2 << 4 | 5 = 37; rank is the low four bits, value & 15, and 64 sits clear of
		// suit and rank.
		return suit << 4 | rank;
	}

	/** Lays cards on cell of the patience board, bottom first. */
	public static void set(int cell, int[] cards) {
		BaseGame.cells[cell].clear();
		for (int i = 0; i < cards.length; i++) {
			BaseGame.cells[cell].add(cards[i]);
		}
	}

	/** Empties the patience board. */
	public static void clear() {
		for (int i = 0; i < BaseGame.cells.length; i++) {
			BaseGame.cells[i].clear();
		}
	}

	/** Deals game outside the screens, no helper used yet, and empties its board. */
	public static BaseGame deal(BaseGame game) {
		// Cleared so helpers used in an earlier test do not carry over.
		GameConfig.usedHelpers = 0;
		GameConfig.helperActive = false;
		game.init();
		clear();
		return game;
	}

	/** Lets game's moves land (60 steps of 200 ms); returns its state, 3 won and 4 lost. */
	public static int run(BaseGame game) {
		int state = 0;
		// Returns only the state after the last step.
		for (int i = 0; i < 60; i++) {
			state = game.update(200);
		}
		return state;
	}

	/** Once the board has settled, presses 5 on cell with the cursor on its card at index mark. */
	public static int pick(BaseGame game, int cell, int mark) {
		// The board settles first; focus and mark are then set directly, bypassing the cursor
		// keys.
		run(game);
		game.focus = cell;
		game.mark = mark;
		game.handleKey('5', 0);
		return run(game);
	}

	/** Presses 5 on the top card of cell. */
	public static int select(BaseGame game, int cell) {
		// On an empty cell the mark is -1.
		return pick(game, cell, BaseGame.cells[cell].count - 1);
	}

	/** Paints the screen into an image and returns it. */
	public static Image paint() {
		Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
		Graphics g = image.getGraphics();
		canvas.paint(g);
		return image;
	}
}
