import java.util.Random;

/**
 * One place of a patience board: its cards, bottom first (suit << 4 | rank 1..13, bit 6 set while
 * a card lies face down), and where BaseGame.setupBoard has put it on the screen.
 */
public final class Cell {
	private static final Random random = new Random();

	public int count;

	/** 2 fanned, 4 squared stack, 5 stock (a squared stack drawn face down). */
	public int kind;

	public int[] values = new int[16];

	/** Set while the cell cannot be chosen or take the cards held. */
	public boolean locked;

	/** Grid place (col -1: not on the board), cards dealt to it and how many of them face down. */
	public int col = -1, row, deal, down;

	/** Most cards the fan spreads, top left corner, fan step and the room the fan may take. */
	public int max, x, y, dx, dy, room;

	public void add(int v) {
		// The array doubles when full, so add never fails for lack of room.
		if (count == values.length) {
			int[] grown = new int[count * 2];
			System.arraycopy(values, 0, grown, 0, count);
			values = grown;
		}
		values[count++] = v;
	}

	public void clear() {
		count = 0;
	}

	/** Shuffles the cards. */
	public void shuffle() {
		// Fisher-Yates: every order of the cards is equally likely.
		for (int i = count - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int v = values[i];
			values[i] = values[j];
			values[j] = v;
		}
	}

	public int[] getValues() {
		// A new array holding only the count cards, bottom first.
		int[] copy = new int[count];
		System.arraycopy(values, 0, copy, 0, count);
		return copy;
	}

	public int removeAt(int i) {
		int v = values[i];
		// Cards above i move down one place.
		System.arraycopy(values, i + 1, values, i, --count - i);
		return v;
	}

	public void insertAt(int i, int v) {
		// add makes room and raises count. The cards from i up then shift one place, and v is
		// written at i.
		add(v);
		System.arraycopy(values, i, values, i + 1, count - 1 - i);
		values[i] = v;
	}

	/** Moves the top n cards onto c, keeping their order. */
	public void moveTo(Cell c, int n) {
		// n may be at most count.
		for (int i = count - n; i < count; i++) {
			c.add(values[i]);
		}
		count -= n;
	}

	public void setKind(int k) {
		kind = k;
	}

	/** The top card, -1 when empty. */
	public int value() {
		return count > 0 ? values[count - 1] : -1;
	}
}
