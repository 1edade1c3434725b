import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The Sudoku board: the 9x9 puzzle with the player's digits and pencil notes (arrays indexed
 * [col][row]), the generator and solver behind new puzzles and hints, and the grid drawn with
 * Graphics.
 */
public final class Board {
	/** Set while wrong digits found by checkErrors stay on the board. */
	public static boolean hasError;

	public static int cursorX;

	public static int cursorY;

	/** The digit of each cell, givens included; 0 empty. */
	public int[][] values = new int[9][9];

	/** The puzzle's own digits; 0 where the player writes. */
	public int[][] givens = new int[9][9];

	/** Pencil notes: bit d for digit d. */
	public int[][] notes = new int[9][9];

	/** 1 a digit checkErrors found wrong, 5 a digit a hint wrote. */
	public int[][] cellFlags = new int[9][9];

	/** 0 easy .. 3 expert. */
	public int difficulty;

	/** The tutorial level. */
	public int level;

	/** The cell a hint picked. */
	public int selectedX;

	public int selectedY;

	public boolean modified;

	public boolean autoSolved;

	/** Givens per difficulty. */
	private static final int[] GIVENS = { 38, 32, 28, 25 };

	/** Empty cells of the six tutorial boards. */
	private static final int[] TUTORIAL_BLANKS = { 2, 3, 5, 8, 10, 30 };

	/** Digits 1..9 in 3x5 pixels for the notes: rows from the top, three bits each. */
	private static final int[] MINI = { 0x2c97, 0x73e7, 0x72cf, 0x5bc9, 0x79cf, 0x79ef, 0x7252, 0x7bef, 0x7bcf };

	/** Digit bits of the nine columns, rows and boxes of the grid given to mark. */
	private static final int[] used = new int[27];

	/** The answer, index col * 9 + row; worked out from the givens for a loaded game. */
	private int[] solution;

	private Random random;

	private int time;

	public Board(boolean tutorial, int n) {
		// hasError is static, so each new board starts it cleared.
		hasError = false;
		if (tutorial) {
			level = n;
			// a fixed seed: the same board every time
			random = new Random(n);
			// n picks from TUTORIAL_BLANKS, so it runs 0..5.
			make(81 - TUTORIAL_BLANKS[n]);
		} else {
			difficulty = n;
			// A game board holds no puzzle until newPuzzle.
			random = new Random();
		}
	}

	public void newPuzzle() {
		make(GIVENS[difficulty]);
	}

	/**
	 * A random full grid, then cells emptied in random order while the puzzle keeps one
	 * solution, down to keep givens; the cursor goes to the first empty cell.
	 */
	private void make(int keep) {
		int[] g = new int[81];
		int[] order = new int[81];
		solution = new int[81];
		// g is all zeros here, so this fills solution with a random full grid.
		count(g, 1, solution, random);
		System.arraycopy(solution, 0, g, 0, 81);
		// Builds a random order of 0..80: each i goes into a random place, and the entry that
		// stood there moves to i.
		for (int i = 0; i < 81; i++) {
			int j = random.nextInt(i + 1);
			order[i] = order[j];
			order[j] = i;
		}
		// Stops once left falls to keep. A cell whose removal leaves more than one solution gets
		// its digit back, and so does one where the search gives up after 300 steps. A puzzle can
		// therefore end with more givens than keep.
		for (int k = 0, left = 81; k < 81 && left > keep; k++) {
			g[order[k]] = 0;
			// A limit of 2 is enough to tell one solution from several.
			if (count(g, 2, null, null) == 1) {
				left--;
			} else {
				g[order[k]] = solution[order[k]];
			}
		}
		for (int i = 0; i < 81; i++) {
			// Flat index i is column i / 9, row i % 9.
			values[i / 9][i % 9] = givens[i / 9][i % 9] = g[i];
		}
		// From (8, 8), selectNext starts at reading position (8 * 9 + 8 + 1) % 81 = 0. The cursor
		// lands on the first empty cell.
		cursorX = cursorY = 8;
		selectNext(false, false);
		cursorX = selectedX;
		cursorY = selectedY;
	}

	private static int box(int i) {
		// Index i is col * 9 + row. Example: i = 40 is column 4, row 4, which gives 1 * 3 + 4 / 3
		// = 4, the centre box.
		return i / 27 * 3 + i % 9 / 3;
	}

	private static int bits(int m) {
		int n = 0;
		// Each step clears the lowest set bit, so the loop runs once per set bit.
		for (; m != 0; m &= m - 1) {
			n++;
		}
		return n;
	}

	private static void mark(int[] g) {
		for (int k = 0; k < 27; k++) {
			used[k] = 0;
		}
		for (int i = 0; i < 81; i++) {
			// Digit 0 gives bit 0, which the mask drops, so empty cells mark nothing.
			int b = 1 << g[i] & 0x3FE;
			used[i / 9] |= b;
			used[9 + i % 9] |= b;
			used[18 + box(i)] |= b;
		}
	}

	/** The digits cell i of the marked grid can still take, as bits. */
	private static int free(int i) {
		return ~(used[i / 9] | used[9 + i % 9] | used[18 + box(i)]) & 0x3FE;
	}

	/**
	 * Counts the solutions of g up to limit, filling the cell with the fewest digits left first
	 * (from a random digit on when random is given), and copies the last one found into first.
	 * A count without first gives up after 300 steps and answers limit, which keeps new puzzles
	 * quick to make. g comes back as it was.
	 */
	private static int count(int[] g, int limit, int[] first, Random random) {
		// used is shared by every board; solve reads it, so mark must run first.
		mark(g);
		nodes = 0;
		return solve(g, limit, first, random);
	}

	private static int nodes;

	/** count's search; used holds the digits of g. */
	private static int solve(int[] g, int limit, int[] first, Random random) {
		// Only counts without first have a step limit. A count that fills first always searches to
		// the end.
		if (first == null && ++nodes > 300) {
			return limit;
		}
		int best = -1;
		int mask = 0;
		int fewest = 10;
		// The scan ends once a cell with one digit or none turns up. A cell with none leaves mask
		// 0, so nothing is tried and the branch counts 0.
		for (int i = 0; i < 81 && fewest > 1; i++) {
			if (g[i] == 0) {
				// The same digits as free(i).
				int m = ~(used[i / 9] | used[9 + i % 9] | used[18 + i / 27 * 3 + i % 9 / 3]) & 0x3FE;
				int n = 0;
				for (int k = m; k != 0; k &= k - 1) {
					n++;
				}
				if (n < fewest) {
					best = i;
					mask = m;
					fewest = n;
				}
			}
		}
		// No empty cell means g is one full solution. With limit 1, first ends up holding the
		// first solution found.
		if (best < 0) {
			if (first != null) {
				System.arraycopy(g, 0, first, 0, 81);
			}
			return 1;
		}
		int found = 0;
		// Without random, digits are tried 1..9 in order.
		int turn = random == null ? 0 : random.nextInt(9);
		int boxUnit = 18 + box(best);
		// Passing limit - found down caps the whole count at limit.
		for (int k = 0; k < 9 && found < limit; k++) {
			int d = (k + turn) % 9 + 1;
			int b = 1 << d;
			if ((mask & b) != 0) {
				g[best] = d;
				used[best / 9] |= b;
				used[9 + best % 9] |= b;
				used[boxUnit] |= b;
				found += solve(g, limit - found, first, random);
				// The marks are undone so used again matches g for the caller.
				used[best / 9] &= ~b;
				used[9 + best % 9] &= ~b;
				used[boxUnit] &= ~b;
			}
		}
		g[best] = 0;
		return found;
	}

	private int[] answer() {
		// Worked out once, with no step limit. Givens without a solution leave it all zeros.
		if (solution == null) {
			int[] g = new int[81];
			for (int i = 0; i < 81; i++) {
				g[i] = givens[i / 9][i % 9];
			}
			solution = new int[81];
			count(g, 1, solution, null);
		}
		return solution;
	}

	/** 1 up, 2 down, 3 left, 4 right, round the edges; 0 stays. */
	public void moveCursor(int d) {
		if (d == 1 || d == 2) {
			// Adding 8 mod 9 steps back one and wraps: 0 becomes 8.
			cursorY = (cursorY + (d == 1 ? 8 : 1)) % 9;
		} else if (d == 3 || d == 4) {
			cursorX = (cursorX + (d == 3 ? 8 : 1)) % 9;
		}
	}

	/** Writes digit d (0 clears) into the cell at the cursor unless it is a given. */
	public void setDigit(int d) {
		if (givens[cursorX][cursorY] > 0) {
			return;
		}
		values[cursorX][cursorY] = d;
		notes[cursorX][cursorY] = 0;
		cellFlags[cursorX][cursorY] = 0;
		modified = true;
		// Only cells flagged before are checked, so this can clear flags but never sets a new one.
		checkErrors(true);
	}

	/** Adds or takes away note d (1..9) in the cell at the cursor; its digit makes way. */
	public void toggleNote(int d) {
		if (d < 1 || givens[cursorX][cursorY] > 0) {
			return;
		}
		// Worked out before setDigit(0), which wipes the notes.
		int n = notes[cursorX][cursorY] ^ 1 << d;
		setDigit(0);
		notes[cursorX][cursorY] = n;
	}

	/** Every row, column and box holds 1..9. */
	public boolean isSolved() {
		// Pass u checks column u, row u and box u. A unit with an empty cell holds at most eight
		// digits, so its mask misses one of 1..9.
		for (int u = 0; u < 9; u++) {
			int col = 0;
			int row = 0;
			int box = 0;
			for (int k = 0; k < 9; k++) {
				col |= 1 << values[u][k];
				row |= 1 << values[k][u];
				// Box u starts at column u / 3 * 3, row u % 3 * 3.
				box |= 1 << values[u / 3 * 3 + k / 3][u % 3 * 3 + k % 3];
			}
			if ((col & row & box) != 0x3FE) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Flags the player's wrong digits and sets hasError while one stays; again looks only at the
	 * digits flagged before, to let go of the mended ones.
	 */
	public void checkErrors(boolean again) {
		int[] a = answer();
		hasError = false;
		for (int i = 0; i < 81; i++) {
			int c = i / 9;
			int r = i % 9;
			if (!again || cellFlags[c][r] == 1) {
				boolean wrong = values[c][r] != 0 && values[c][r] != a[i];
				// A flag other than 1 is kept unless the digit is wrong.
				if (wrong || cellFlags[c][r] == 1) {
					cellFlags[c][r] = wrong ? 1 : 0;
				}
				hasError |= wrong;
			}
		}
	}

	/** Writes the answer into the cell at the cursor, or into the next open cell when that one is right. */
	public void revealCell() {
		selectedX = cursorX;
		selectedY = cursorY;
		// If no empty or wrong cell is left, the selection stays on the cursor cell and its right
		// digit is written again.
		if (values[cursorX][cursorY] == answer()[cursorX * 9 + cursorY]) {
			selectNext(true, false);
		}
		fillSelected(true);
	}

	/**
	 * Selects a cell whose digit follows from the right digits on the board: the one digit left
	 * for it, or the one place left for a digit in a column, row or box; writes it when fill.
	 */
	public boolean solveStep(boolean fill) {
		int[] a = answer();
		// Only right digits are kept, so wrong ones steer no deduction.
		int[] g = new int[81];
		for (int i = 0; i < 81; i++) {
			if (values[i / 9][i % 9] == a[i]) {
				g[i] = a[i];
			}
		}
		mark(g);
		int found = -1;
		for (int i = 0; i < 81 && found < 0; i++) {
			if (g[i] == 0 && bits(free(i)) == 1) {
				found = i;
			}
		}
		for (int u = 0; u < 27 && found < 0; u++) {
			for (int d = 1; d <= 9 && found < 0; d++) {
				int place = -1;
				int n = 0;
				for (int k = 0; k < 9; k++) {
					int b = u - 18;
					// u 0..8 are columns, 9..17 rows and 18..26 boxes. Example: box b = 4 with k =
					// 0 gives 27 + 3 = 30, which is column 3, row 3.
					int i = u < 9 ? u * 9 + k : u < 18 ? k * 9 + u - 9 : b / 3 * 27 + k / 3 * 9 + b % 3 * 3 + k % 3;
					if (g[i] == 0 && (free(i) >> d & 1) != 0) {
						place = i;
						n++;
					}
				}
				if (n == 1) {
					found = place;
				}
			}
		}
		if (found < 0) {
			return false;
		}
		selectedX = found / 9;
		selectedY = found % 9;
		if (fill) {
			fillSelected(false);
		}
		return true;
	}

	/**
	 * Selects the next cell after the cursor, in reading order, that is empty or, when wrong,
	 * holds a wrong digit; writes it when fill.
	 */
	public void selectNext(boolean wrong, boolean fill) {
		int[] a = answer();
		for (int k = 1; k <= 81; k++) {
			// p runs in reading order (row * 9 + col) from just after the cursor, wrapping round.
			// k = 81 comes back to the cursor cell last.
			int p = (cursorY * 9 + cursorX + k) % 81;
			int c = p % 9;
			int r = p / 9;
			// && binds before ||, so a wrong digit counts only when wrong is set.
			if (values[c][r] == 0 || wrong && values[c][r] != a[c * 9 + r]) {
				selectedX = c;
				selectedY = r;
				if (fill) {
					fillSelected(false);
				}
				return;
			}
		}
	}

	/** Writes the answer into the selected cell; the cursor goes there when move. */
	public void fillSelected(boolean move) {
		if (move) {
			cursorX = selectedX;
			cursorY = selectedY;
		}
		values[selectedX][selectedY] = answer()[selectedX * 9 + selectedY];
		notes[selectedX][selectedY] = 0;
		cellFlags[selectedX][selectedY] = 0;
		modified = true;
	}

	public void update(int ms) {
		// Drives the cursor blink.
		time += ms;
	}

	/**
	 * Draws the grid below the top line and the hints left under it; the cursor when cursor is
	 * set, blinking while Config waits for a digit.
	 */
	public void paint(Graphics g, boolean cursor) {
		// Leaves at least 12 px beside the grid. A 240 px screen gives s = 25, a 225 px grid and
		// x0 = 7.
		int s = (Platform.getWidth() - 12) / 9;
		int x0 = (Platform.getWidth() - 9 * s) / 2;
		int y0 = Resources.font.getHeight() + 8;
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
		g.setFont(font);
		g.setColor(0xF4F0E6);
		g.fillRect(x0, y0, 9 * s, 9 * s);
		for (int c = 0; c < 9; c++) {
			for (int r = 0; r < 9; r++) {
				int x = x0 + c * s;
				int y = y0 + r * s;
				if (cursor && c == cursorX && r == cursorY) {
					// Blinks every 500 ms: orange for the first half, yellow for the rest.
					g.setColor(Config.pencilMode && time % 500 < 250 ? 0xFF9020 : 0xFFD840);
					g.fillRect(x, y, s, s);
				}
				if (values[c][r] > 0) {
					g.setColor(givens[c][r] > 0 ? 0x000000 : cellFlags[c][r] == 1 ? 0xE00000 : cellFlags[c][r] == 5 ? 0x008A00 : 0x2050D0);
					g.drawString("" + values[c][r], x + s / 2 + 1, y + (s - font.getHeight()) / 2 + 1, Graphics.TOP | Graphics.HCENTER);
				}
				g.setColor(0x404040);
				// Notes show only in empty cells. Note d sits in sub-column (d - 1) % 3 and
				// sub-row (d - 1) / 3.
				for (int d = 1; d <= 9 && values[c][r] == 0; d++) {
					for (int b = 0; b < 15; b++) {
						// Pixel b is at column b % 3, row b / 3. Bit 14 is the top-left pixel.
						if ((notes[c][r] >> d & MINI[d - 1] >> 14 - b & 1) != 0) {
							g.fillRect(x + (d - 1) % 3 * s / 3 + s / 6 - 1 + b % 3, y + (d - 1) / 3 * s / 3 + s / 6 - 2 + b / 3, 1, 1);
						}
					}
				}
			}
		}
		for (int k = 0; k <= 9; k++) {
			// Every third line is 2 px thick to mark the boxes. w / 2 centres it on the border.
			int w = k % 3 == 0 ? 2 : 1;
			g.setColor(w == 2 ? 0x202020 : 0xA09880);
			g.fillRect(x0 + k * s - w / 2, y0 - 1, w, 9 * s + 2);
			g.fillRect(x0 - 1, y0 + k * s - w / 2, 9 * s + 2, w);
		}
		Resources.font.drawString(g, Platform.format(Platform.getText(64), new String[] { " " + Config.hintsLeft }), Platform.getWidth() >> 1, y0 + 9 * s + 3, Graphics.TOP | Graphics.HCENTER);
	}
}
