/*
 * Keeps the shared font and sprites and moves the persistent state in and out of Platform records.
 * save packs settings, progress and statistics into one record, and the running Sudoku game into
 * another when the current mode's flag allows it; load and loadGame read the same fields back in
 * exactly the same order, so a field added, dropped or moved in one must change the same way in
 * the other, or every later field is misread.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;

/**
 * Fonts, the screen state and everything the game keeps between runs: settings, progress,
 * statistics (record "settings") and the saved Sudoku games (records "sudoku" and "sudokuT").
 */
public final class Resources {
	/**
	 * One font instance, built from the platform's medium proportional plain font; loadImages
	 * hands it to Menu.setSkin twice.
	 */
	public static BitmapFont font = new BitmapFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), 0xFFFFFF);

	/** The background picture, drawn centred. */
	public static Sprite backdrop;

	public static Sprite menuFrame;

	public static Sprite menuCursor;

	/** Saved games are offered again (patience and Sudoku). */
	public static boolean saveEnabled = true;

	/** Sudoku screen state: 0 start menu, 50 playing, 9 paused, 15 left. */
	public static int sudokuState;

	/**
	 * Written last into the settings record; save writes the untimed Sudoku record only while this
	 * is set, and hasSavedTimedGame plays that part for the timed one.
	 */
	public static boolean hasSavedGame;

	public static boolean hasSavedTimedGame;

	public static boolean pausedByKey;

	public static boolean resetScroll;

	public static void loadImages() {
		backdrop = new Sprite(ImageLoader.load(131340, true), true);
		menuFrame = new Sprite(ImageLoader.load(131356, true), true);
		menuCursor = new Sprite(ImageLoader.load(131358, true), true);
		Menu.setSkin(menuFrame, font, font, menuCursor);
	}

	/**
	 * Writes exactly values.length ints of four bytes each, so the record size follows the array
	 * lengths at save time.
	 */
	private static void writeInts(DataOutputStream out, int[] values) throws IOException {
		for (int i = 0; i < values.length; i++) {
			out.writeInt(values[i]);
		}
	}

	/**
	 * Reads as many ints as the given array holds, so each array must keep the length it had at
	 * save time or every later field shifts.
	 */
	private static void readInts(DataInputStream in, int[] values) throws IOException {
		for (int i = 0; i < values.length; i++) {
			values[i] = in.readInt();
		}
	}

	/** Writes the settings record, and the running Sudoku game into its slot when one is kept. */
	public static void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(GameConfig.introSeenMask);
			writeInts(out, GameConfig.collectedBits);
			// The ten progress values travel as one block; load reads them into a ten-element
			// array and unpacks them by position in this order.
			writeInts(out, new int[] { GameConfig.group0Complete, GameConfig.group1Complete, GameConfig.group2Complete,
					GameConfig.group3Complete, GameConfig.medalWon, GameConfig.ribbonWon, GameConfig.starWon,
					GameConfig.cupWon, GameConfig.lastLevelMain, GameConfig.lastLevelChallenge });
			writeInts(out, StatsMenu.totalScores);
			writeInts(out, StatsMenu.playCounts);
			writeInts(out, StatsMenu.winCounts);
			writeInts(out, StatsMenu.totalTimes);
			writeInts(out, StatsMenu.helpersUsed);
			writeInts(out, StatsMenu.wonWithoutHelpers);
			writeInts(out, StatsMenu.challengeWins);
			writeInts(out, Config.gameTotals);
			writeInts(out, Stats.gamesPlayed);
			writeInts(out, Stats.totalScore);
			writeInts(out, Stats.totalTime);
			writeInts(out, Stats.bestTime);
			writeInts(out, Stats.bestScore);
			out.writeInt(Config.inputStyle);
			out.writeBoolean(hasSavedGame);
			out.writeBoolean(hasSavedTimedGame);
			Platform.saveRecord("settings", bytes.toByteArray(), 0);
			// Config.timedMode picks both the flag checked and the record name, so saving in one
			// mode leaves the other mode's game alone.
			if (Config.board != null && (Config.timedMode ? hasSavedTimedGame : hasSavedGame)) {
				bytes = new ByteArrayOutputStream();
				out = new DataOutputStream(bytes);
				Board board = Config.board;
				out.writeInt(Config.timedLevel);
				out.writeInt(board.difficulty);
				out.writeInt(Config.playTime);
				out.writeInt(Config.totalPlayTime);
				out.writeInt(Config.hintsLeft);
				// Each of the 81 cells takes a byte of value, a byte of givens and a two-byte
				// notes field: 324 bytes after the five leading ints, 344 in all.
				for (int col = 0; col < 9; col++) {
					for (int row = 0; row < 9; row++) {
						out.writeByte(board.values[col][row]);
						out.writeByte(board.givens[col][row]);
						out.writeShort(board.notes[col][row]);
					}
				}
				Platform.saveRecord(Config.timedMode ? "sudokuT" : "sudoku", bytes.toByteArray(), 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Reads the settings record written by save. */
	public static void load() {
		byte[] data = Platform.readRecord("settings");
		if (data == null) {
			return;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			GameConfig.introSeenMask = in.readInt();
			readInts(in, GameConfig.collectedBits);
			int[] progress = new int[10];
			readInts(in, progress);
			GameConfig.group0Complete = progress[0];
			GameConfig.group1Complete = progress[1];
			GameConfig.group2Complete = progress[2];
			GameConfig.group3Complete = progress[3];
			GameConfig.medalWon = progress[4];
			GameConfig.ribbonWon = progress[5];
			GameConfig.starWon = progress[6];
			GameConfig.cupWon = progress[7];
			GameConfig.lastLevelMain = progress[8];
			GameConfig.lastLevelChallenge = progress[9];
			readInts(in, StatsMenu.totalScores);
			readInts(in, StatsMenu.playCounts);
			readInts(in, StatsMenu.winCounts);
			readInts(in, StatsMenu.totalTimes);
			readInts(in, StatsMenu.helpersUsed);
			readInts(in, StatsMenu.wonWithoutHelpers);
			readInts(in, StatsMenu.challengeWins);
			readInts(in, Config.gameTotals);
			readInts(in, Stats.gamesPlayed);
			readInts(in, Stats.totalScore);
			readInts(in, Stats.totalTime);
			readInts(in, Stats.bestTime);
			readInts(in, Stats.bestScore);
			Config.inputStyle = in.readInt();
			hasSavedGame = in.readBoolean();
			hasSavedTimedGame = in.readBoolean();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Puts the saved Sudoku game of the current mode back on Config.board. */
	public static void loadGame() {
		// Config.timedMode must be set before this call, as it chooses the record read.
		byte[] data = Platform.readRecord(Config.timedMode ? "sudokuT" : "sudoku");
		if (data == null) {
			return;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			Config.timedLevel = in.readInt();
			Board board = new Board(false, in.readInt());
			Config.playTime = in.readInt();
			Config.totalPlayTime = in.readInt();
			Config.hintsLeft = in.readInt();
			for (int col = 0; col < 9; col++) {
				for (int row = 0; row < 9; row++) {
					board.values[col][row] = in.readByte();
					board.givens[col][row] = in.readByte();
					board.notes[col][row] = in.readShort();
				}
			}
			// The board is replaced only after all 81 cells are read, so a failed read keeps the
			// old board, though the timer and hint values are already overwritten.
			Config.board = board;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
