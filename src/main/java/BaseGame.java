import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * STUB until the patience engine issue lands: the members the games and GameConfig use.
 */
public abstract class BaseGame {
	public static Cell activeCell = new Cell();
	public static int activeIndex;
	public static int arrowMode;
	public static Cell[] cells = new Cell[0];
	public static boolean demoMode;
	public static int elapsed;
	public static boolean flawless;
	public static int helperMask;
	public static boolean hideBanner;
	public static int inputMode;
	public static int menuRow;
	public static boolean timedOut;
	public static Cell pendingCell = new Cell();
	public static boolean isLeft;
	public static boolean isRight;
	public int levelId;
	public int moves;
	public boolean optionEnabled = true;
	public String pagesResource;
	public int progress;
	public int focus;
	public int hoverIndex;
	public int mark;
	public int selectionStart;
	public int countB;
	public int sequence;
	public int rowStart;
	public int rowCount;
	public int timer;
	public int steps;
	public int goal;
	public int cursor;
	public int sourceIndex;
	public int levelNumber;
	public int[][] pileParams = new int[16][1];
	public int[] rewardIndexes;
	public String[] rewardTexts;
	public String[] messages;

	protected BaseGame(int levelId, String name, int pagesId, int a, int b, int count, int[] values, int[] costs, int cellCount, int c, int d) {
		this.levelId = levelId;
	}

	public static void loadCommon() {}
	public static void loadResources() {}
	public static int getScore() { return 0; }
	public static String getResultText() { return ""; }
	public static void setInputEnabled(boolean on) {}
	public static void resetDemo() {}
	public static void startDemo(int a, int b) {}
	public static void queueCommand(int c) {}
	public static void finishDemo() {}
	public static void stopDemo() {}
	protected static void beginMove() {}
	protected static void endMove() {}
	protected static void moveCard(int from, int to, int index, boolean record) {}
	protected static void moveCards(int from, int to, int count, boolean record) {}

	public void init() {}
	public int update(int ms) { return 0; }
	public void paint(Graphics g, boolean full, int code) {}
	public void handleKey(int keyChar, int keyCode) {}
	public void suspend() {}
	public void refreshBoard() {}
	public void resetState(int s) {}
	public int evaluate(boolean b) { return 0; }
	public boolean isGoalReached(int level) { return false; }
	public void useHelper(int side) {}
	public void setPageMenu(Menu m, int mode) {}
	public void applyStage(int id, int[] layout) {}
	public void writeBoard(DataOutputStream out) {}
	public void readBoard(DataInputStream in) {}
	public void writeExtra(DataOutputStream out) {}
	public void readExtra(DataInputStream in) {}
	public void restoreCells(int[] indices, Cell[] cellsIn) {}

	public abstract void buildBoard(int x, int y);
	protected abstract void resetLevel();
	protected abstract void handleTouch(int x, int y);
	protected abstract void applyRules();
	protected abstract void onKeyPressed(int key);
	protected abstract void onFocus(boolean focused);
	protected void onTick() {}
	protected abstract void onEnter();
	protected void onExit() {}
	protected void moveFirstPending() {}
	protected abstract void tryAdvance(int index, boolean flag);
	protected abstract void updateHighlights();
	protected boolean tryAutoMove(boolean flag) { return false; }
	protected abstract int selectAction(boolean repeat);
	public abstract boolean isLevelComplete(int mode);
	public abstract void saveState(DataOutputStream out);
	public abstract void loadState(DataInputStream in);
	protected void refreshCounters() {}
	protected void tryAdvanceTo(int index, boolean flag, int a, int b) {}

	protected void addCell(int index, int col, int row, int kind, int max, int fan, int flags) {}
	protected void addEdge(int a, int b, int c, int d) {}
	protected void setupBoard(int[] rows, int x, int y, boolean a, boolean b) {}
	protected void setSelection(int index) {}
	protected void markCell(Cell cell, int n) {}
	protected boolean tapCell(int x, int y, int n) { return false; }
	protected void commitPending() {}
	protected void cancelSelection() {}
	protected void moveCell(int from, int to, int count, boolean record) {}
	protected void pickCell(int from, int to, int count, boolean record) {}
	protected void highlightMoves(int cell, int index, int start, int count, boolean apply) {}
	protected boolean isBusy() { return false; }
	protected boolean hasMoves() { return false; }
	protected boolean canStep() { return false; }
	protected void stepOnce() {}
	protected boolean tryMove(int total, int start, int count) { return false; }
	protected boolean tryMove(int cell, int index, int start, int count, boolean apply) { return false; }
	protected void advanceCell(int index, boolean a, boolean b, boolean c) {}
	protected boolean canStack(int below, int card) { return false; }
	protected boolean canDrop(int below, int card) { return false; }
	protected void finishLevel(int state) {}
	protected void moveFromIndex(int from, int to, int index) {}
	protected int findIndex(int value, int start) { return -1; }
	protected void showReward(String text, String sprite) {}
	protected boolean handleKey(int key, int action, int mode) { return false; }
	protected void placeCursor(int a, boolean b, int c, int d) {}
	protected void cancelHeld() {}
	protected void defaultAction() {}
	protected void endTurn() {}
	protected boolean hasAutoMoves(int a, int b, int c, int d) { return false; }
	protected void runAutoMove() {}
	protected void refreshPile(int p, boolean a, boolean b, boolean c) {}
	protected void autoMove(int a, int b, int c) {}
}
