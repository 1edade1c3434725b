import javax.microedition.lcdui.Graphics;

/**
 * STUB until the Sudoku issue lands.
 */
public final class Board {
	public static boolean hasError;
	public static int cursorX;
	public static int cursorY;
	public int[][] values = new int[9][9];
	public int[][] givens = new int[9][9];
	public int[][] notes = new int[9][9];
	public int[][] cellFlags = new int[9][9];
	public int difficulty;
	public int level;
	public int selectedX;
	public int selectedY;
	public boolean modified;
	public boolean autoSolved;
	public Board(boolean tutorial, int n) {}
	public void newPuzzle() {}
	public boolean isSolved() { return false; }
	public void moveCursor(int d) {}
	public void setDigit(int d) {}
	public void toggleNote(int d) {}
	public void revealCell() {}
	public boolean solveStep(boolean b) { return false; }
	public void selectNext(boolean a, boolean b) {}
	public void fillSelected(boolean b) {}
	public void checkErrors(boolean b) {}
	public void update(int ms) {}
	public void paint(Graphics g, boolean b) {}
}
