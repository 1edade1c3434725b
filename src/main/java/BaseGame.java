import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The patience engine that GameConfig drives and every game extends. A game lays out its cells in
 * buildBoard (addCell, addEdge, setupBoard), fills cell 0 in resetLevel (addShuffledDecks) and the
 * engine deals from it. Keys 2 4 6 8 go to onDirectionKey (which calls moveCursor), 5 to
 * onSelectKey, every key to onKeyPressed. Moves (moveCell, moveFromIndex, pickCell) are queued and
 * slide across the board;
 * once they have landed the engine calls onLanded for each, then updateHighlights, tryAutoMove,
 * and checks the end: checkWin (evaluate) says 5 when won, and the game is lost when no stock
 * card, no move (tried on a copy of the player's own choices) and no helper is left.
 */
public abstract class BaseGame {
	/**
	 * Length of one card slide in ms. paint moves the cards in a straight line over this time.
	 */
	private static final int ANIM_MS = 150;

	/** Cards in flight to cells[activeIndex]. */
	public static Cell activeCell = new Cell();
	public static int activeIndex;
	/** Intro page arrows are drawn when not 0. */
	public static int arrowMode;
	public static Cell[] cells = new Cell[0];
	/** Set while intro pages use the board; such a board is never saved. */
	public static boolean demoMode;
	/** Time played in ms. */
	public static int elapsed;
	/** The game was won. */
	public static boolean gameWon;
	/** Bit 0 the left helper, bit 1 the right one, as the game offers them. */
	public static int helperMask;
	/** A message covers the top bar. */
	public static boolean hideBanner;
	/** 2 play, 1 a demo runs, 0 the player tries an intro page. */
	public static int inputMode;
	/** Board row the intro text panel sits at (0: at the bottom). */
	public static int menuRow;
	public static boolean timedOut;
	/** Cards lifted from cells[hoverIndex], where they lay from card sourceIndex on. */
	public static Cell pendingCell = new Cell();
	/** The left or the right helper is in use. */
	public static boolean leftHelperOn;
	public static boolean rightHelperOn;

	/** The game being played. */
	static BaseGame game;
	private static int score;
	private static String[] texts;
	private static String banner;
	/** Queued moves, four ints each: from, to, count (or -1 - index of one card), flags. */
	private static int[] queue = new int[64];
	private static int queueHead, queueLength;
	private static int group;
	/**
	 * Stays true until the group's first counting move is queued. Only that move adds to moves.
	 */
	private static boolean groupFresh;
	/**
	 * While probing, queue only sets found and queues nothing, so choices can be tried without
	 * changing the board.
	 */
	private static boolean probing, found;
	private static int[] demo = new int[64];
	private static int demoHead, demoLength, demoStep, demoWait;
	private static boolean demoRunning, autoPlay;
	/**
	 * The bonus step bonusStep last found, -1 for none. showReward pays it once and clears it.
	 */
	private static int lastReward = -1;

	public int levelId;
	public int moves;
	public boolean rightHelperAllowed = true;
	public String pagesResource;
	public int progress;
	public int focus;
	public int hoverIndex = -1;
	/** The card the cursor is on; the player may move it from selectionStart to selectionEnd. */
	public int mark;
	public int selectionStart;
	public int selectionEnd;
	/** State to go back to when a helper ends. */
	public int stateBeforeHelper;
	/** Cells whose top run can be taken whole, and which give up cards to the foundations. */
	public int rowStart;
	public int rowCount;
	/** The helpers the game offers (helperMask). */
	public int offeredHelpers;
	/** Card moves made; moves counts the player's moves. */
	public int steps;
	public int goal;
	/** Cell of the automatic move canStep found, -1 for none. */
	public int autoSource = -1;
	public int sourceIndex;
	/** Moves in a row that did not come from a stock. */
	public int streak;
	/** pileParams[cell][0] is set to 4096 in buildBoard for a cell that setupBoard fans sideways. */
	public int[][] pileParams;
	/** Bonus points, one per step of the bonus table. */
	public int[] bonusPoints;
	public String[] rewardTexts;
	/** The game's name and the bonus points template. */
	public String[] messages;

	private final int[] bonusSteps;
	private final int winBonus, helperCost, foundations, cellCount, rows, cols;
	/**
	 * spots is the rows x cols grid of cursor places, each holding a cell index or -1. best[i] is
	 * the highest count cell i has reached.
	 */
	private int[] spots, rowTop, best;
	private int left, colWidth, lastCell, spot = -1;
	private int state, startFocus, hint = -1, hintTime, autoTarget;
	private int animFrom, animFlags, animTime, fromX, fromY;
	private boolean dirty;

	/**
	 * winBonus is added for a win and helperCost taken for each helper; stepValues are the values
	 * (streak or pile size) that pay bonuses[i]; the board is a grid of rows x cols.
	 */
	protected BaseGame(int levelId, String name, int pagesId, int winBonus, int helperCost, int foundations, int[] stepValues, int[] bonuses, int cellCount, int rows, int cols) {
		this.levelId = levelId;
		pagesResource = "/" + pagesId;
		this.winBonus = winBonus;
		this.helperCost = helperCost;
		this.foundations = foundations;
		bonusSteps = stepValues;
		bonusPoints = bonuses;
		rewardTexts = new String[stepValues.length];
		for (int i = 0; i < stepValues.length; i++) {
			// loadResources must have filled texts before any game is built. Steps past the third
			// reuse texts[2].
			rewardTexts[i] = texts[Math.min(i, 2)];
		}
		messages = new String[] { name, texts[3] };
		this.cellCount = cellCount;
		this.rows = rows;
		this.cols = cols;
		pileParams = new int[cellCount][1];
	}

	/** Clears the shared state: moves under way, cards held, the demo. */
	public static void loadCommon() {
		queueHead = queueLength = group = 0;
		activeCell.clear();
		pendingCell.clear();
		demoRunning = autoPlay = false;
	}

	public static void loadResources() {
		texts = new String[4];
		for (int i = 0; i < 4; i++) {
			texts[i] = Platform.getText(307 + i);
		}
	}

	public static int getScore() {
		return score;
	}

	public static String getResultText() {
		return GfxUtil.formatDuration(elapsed, false);
	}

	public static void setInputEnabled(boolean on) {
		inputMode = on ? 2 : 1;
	}

	/** Empties the board for the intro pages, which lay their cards on it. */
	public static void resetDemo() {
		loadCommon();
		demoMode = true;
		leftHelperOn = rightHelperOn = false;
		for (int i = 0; i < cells.length; i++) {
			cells[i].clear();
		}
		game.focus = game.startFocus;
		game.state = 0;
		game.hint = -1;
	}

	/** A demo runs its queued commands one every step ms, the first after delay ms. */
	public static void startDemo(int step, int delay) {
		demoStep = step;
		demoWait = delay;
		demoHead = demoLength = 0;
		demoRunning = false;
	}

	public static void queueCommand(int command) {
		demo[demoLength++] = command;
	}

	public static void finishDemo() {
		demoRunning = true;
	}

	public static void stopDemo() {
		demoRunning = autoPlay = false;
		demoHead = demoLength = 0;
	}

	/** Moves made until endMove count as one move of the player. */
	protected static void beginMove() {
		// Nested begins count only the outermost one.
		if (group++ == 0) {
			groupFresh = true;
		}
	}

	protected static void endMove() {
		group--;
	}

	/** Moves the top count cards; a recorded move counts as the player's. */
	protected static void moveCell(int from, int to, int count, boolean record) {
		queue(from, to, count, record, record);
	}

	/** Moves the card at index of cell from onto cell to. */
	protected static void moveFromIndex(int from, int to, int index) {
		queue(from, to, -1 - index, true, true);
	}

	/** A move that follows from the last one and counts with it. */
	protected static void pickCell(int from, int to, int count, boolean record) {
		queue(from, to, count, record, false);
	}

	private static void queue(int from, int to, int n, boolean record, boolean newMove) {
		if (probing) {
			found = true;
			return;
		}
		// Inside a group only the first new move counts. Later ones land as recorded steps without
		// adding to moves.
		if (newMove && group > 0) {
			newMove = groupFresh;
			groupFresh = false;
		}
		// Each entry is four ints, so the array is full at 16 moves and then doubles.
		if (queueLength * 4 == queue.length) {
			int[] grown = new int[queue.length * 2];
			System.arraycopy(queue, 0, grown, 0, queue.length);
			queue = grown;
		}
		int e = queueLength++ * 4;
		queue[e] = from;
		queue[e + 1] = to;
		queue[e + 2] = n;
		// Bit 0 set: the move is a recorded step and calls onLanded. Bit 1 set: it adds one to
		// moves.
		queue[e + 3] = (record ? 1 : 0) | (newMove ? 2 : 0);
	}

	/** Deals a new game: lays out the board, resetLevel fills cell 0 and the cells get their cards. */
	public void init() {
		game = this;
		cells = new Cell[cellCount];
		for (int i = 0; i < cellCount; i++) {
			cells[i] = new Cell();
		}
		best = new int[cellCount];
		spots = new int[rows * cols];
		for (int i = 0; i < spots.length; i++) {
			spots[i] = -1;
		}
		// a challenge's goal line takes the top line
		buildBoard(0, GameConfig.gameType == 1 ? GfxUtil.lineHeight() : 2);
		loadCommon();
		state = score = elapsed = moves = steps = streak = 0;
		gameWon = timedOut = leftHelperOn = rightHelperOn = demoMode = false;
		inputMode = 2;
		hint = hoverIndex = autoSource = -1;
		resetLevel();
		Cell deck = cells[0];
		// Cards come off the end of cell 0, and a cell stops short when the deck runs out. The
		// first down cards of a cell get bit 64 (face down).
		for (int i = 1; i < cellCount; i++) {
			Cell c = cells[i];
			for (int k = 0; k < c.deal && deck.count > 0; k++) {
				c.add(deck.removeAt(deck.count - 1) | (k < c.down ? 64 : 0));
			}
		}
		startFocus = focus;
		// Without the right helper, only bit 0 of the offered helpers remains.
		helperMask = rightHelperAllowed ? offeredHelpers : offeredHelpers & 1;
		onFocus(true);
		dirty = true;
	}

	/** Runs the moves, the demo and the clock; returns 3 when the game is won, 4 when lost. */
	public int update(int ms) {
		GfxUtil.setCursor(1);
		if (!demoMode && !timedOut) {
			elapsed += ms;
		}
		if (hint >= 0 && (hintTime -= ms) <= 0) {
			hint = -1;
		}
		// One update lands at most one slide.
		if (activeCell.count > 0 && (animTime += ms) >= ANIM_MS) {
			land();
		}
		// A move whose cards are gone takes nothing and leaves activeCell empty. The loop then
		// goes on to the next move, and the empty one never lands or counts.
		while (activeCell.count == 0 && queueHead < queueLength) {
			start();
		}
		if (!hasMoves()) {
			queueHead = queueLength = 0;
			if (dirty) {
				dirty = false;
				settle();
			}
			if (demoRunning && !hasMoves() && (demoWait -= ms) <= 0) {
				if (demoHead < demoLength) {
					int command = demo[demoHead++];
					// Demo commands below '0' are cell indices to focus. '1' asks the game for its
					// own move, and any other command is pressed as a key.
					if (command < '0') {
						setSelection(command);
						updateHighlights();
					} else if (command == '1') {
						nextMove();
					} else {
						press(command);
					}
					demoWait = demoStep;
				} else {
					demoRunning = false;
					autoPlay = true;
					// the page stays a while for its text to be read
					GfxUtil.animationLeft = 3000;
				}
			}
		}
		// after its commands a demo goes on by itself as long as the game makes moves
		if (autoPlay && !hasMoves()) {
			onTick();
			if (!hasMoves()) {
				autoPlay = false;
				if (pendingCell.count > 0) {
					liftOrPutBack();
				}
			}
		}
		if (hasMoves() || demoRunning) {
			GfxUtil.animationLeft = Math.max(GfxUtil.animationLeft, 50);
		}
		hideBanner = GfxUtil.isBlocked();
		return state;
	}

	private void start() {
		// A negative n encodes one card as -1 - index: -1 is card 0 and -3 is card 2.
		int e = queueHead++ * 4, n = queue[e + 2];
		Cell from = cells[queue[e]];
		if (n < 0) {
			n = -1 - n;
			// An index past the top moves nothing.
			if (n < from.count) {
				fromX = slotX(from, n, from.count);
				fromY = slotY(from, n, from.count);
				activeCell.add(from.removeAt(n));
			}
		} else {
			// A count larger than the cell moves what is there.
			n = Math.min(n, from.count);
			fromX = slotX(from, from.count - n, from.count);
			fromY = slotY(from, from.count - n, from.count);
			from.moveTo(activeCell, n);
		}
		animFrom = queue[e];
		activeIndex = queue[e + 1];
		animFlags = queue[e + 3];
		animTime = 0;
	}

	private void land() {
		activeCell.moveTo(cells[activeIndex], activeCell.count);
		if ((animFlags & 1) != 0) {
			steps++;
			// animFlags >> 1 is 1 only for a new move, so a follow-up pick adds a step but no
			// move.
			moves += animFlags >> 1;
			// A card taken from a stock (kind 5) breaks the streak.
			streak = cells[animFrom].kind == 5 ? 0 : streak + 1;
			onLanded(activeIndex, !demoMode);
		}
		dirty = true;
	}

	private void finishMoves() {
		// Lands everything at once, without animation.
		while (activeCell.count > 0 || queueHead < queueLength) {
			if (activeCell.count > 0) {
				land();
			} else {
				start();
			}
		}
		queueHead = queueLength = 0;
	}

	/** Lands every move and lets the board settle. */
	private void flush() {
		// Settling may queue automatic moves, so this repeats until nothing more is queued.
		do {
			finishMoves();
			if (dirty) {
				dirty = false;
				settle();
			}
		} while (queueLength > 0);
	}

	private void settle() {
		for (int i = 0; i < cellCount; i++) {
			Cell c = cells[i];
			// Cells whose kind has the 2 bit turn their top card face up.
			if ((c.kind & 2) != 0 && c.count > 0) {
				c.values[c.count - 1] &= ~64;
			}
		}
		updateHighlights();
		// The end is not checked while cards move, while a helper is in use, once the game is
		// over, right after an automatic move, or on a demo board.
		if (hasMoves() || leftHelperOn || rightHelperOn || state != 0 || tryAutoMove(demoMode) || demoMode) {
			return;
		}
		if (evaluate(false) == 5) {
			won();
			return;
		}
		// A card left in a stock means the game goes on.
		for (int i = 0; i < cellCount; i++) {
			if (cells[i].kind == 5 && cells[i].count > 0) {
				return;
			}
		}
		// canMove tries the player's choices before the last evaluate, which may itself make
		// moves.
		if (canMove()) {
			return;
		}
		if (evaluate(true) == 5) {
			won();
		} else if (!dirty && !hasMoves() && (helperMask & ~GameConfig.usedHelpers) == 0) {
			state = 4;
		}
	}

	private void won() {
		state = 3;
		gameWon = true;
		score += winBonus;
	}

	public void handleKey(int keyChar, int keyCode) {
		if (inputMode == 1 || state != 0) {
			return;
		}
		// Moves under way land first, so the key acts on the settled board.
		flush();
		press(keyChar);
	}

	private void press(int key) {
		// -2 and 2 are up and down, -1 and 1 left and right, matching moveCursor's vertical test.
		int dir = key == '2' ? -2 : key == '8' ? 2 : key == '4' ? -1 : key == '6' ? 1 : 0;
		if (dir != 0) {
			onDirectionKey(key, dir);
		} else if (key == '5') {
			onSelectKey();
		}
		onKeyPressed(key);
	}

	/** Lands what is under way and pauses. */
	public void suspend() {
		demoRunning = autoPlay = false;
		// Held cards go back before the flush, so no card stays off the board.
		if (pendingCell.count > 0) {
			putBack();
		}
		flush();
		demoMode = false;
		onFocus(false);
	}

	public void refreshBoard() {
		flush();
	}

	/** Back to state s: moves land, held cards go back, a helper in use ends. */
	public void resetState(int s) {
		// finishMoves rather than flush: the board is only marked dirty here, not settled.
		finishMoves();
		if (pendingCell.count > 0) {
			putBack();
		}
		if (leftHelperOn || rightHelperOn) {
			endHelper(s);
		} else {
			state = s;
		}
		dirty = true;
	}

	public int evaluate(boolean repeat) {
		return checkWin(repeat);
	}

	/** A challenge's goal: goalTarget 52 or none (-1) asks for the whole game, else for its progress. */
	public boolean isGoalReached(int level) {
		return isLevelComplete(GameConfig.goalTarget == 52 || GameConfig.goalTarget < 0 ? 11 : 5);
	}

	/** Side 0 the left helper, 1 the right one; it is spent now and ends with endHelper. */
	public void useHelper(int side) {
		leftHelperOn = side == 0;
		rightHelperOn = !leftHelperOn;
		// side + 1 sets bit 0 for the left helper and bit 1 for the right, as in helperMask.
		GameConfig.usedHelpers |= side + 1;
		// The cost never takes the score below 0.
		score = Math.max(0, score - helperCost);
		stateBeforeHelper = state;
		onHelperStart();
		syncSpot();
	}

	protected void endHelper(int s) {
		leftHelperOn = rightHelperOn = false;
		GameConfig.helperActive = false;
		GameConfig.needsRefresh = true;
		state = s;
		onHelperEnd();
		dirty = true;
	}

	/** mode: 2 a text page, 1 a demo page, 0 the player tries. */
	public void setPageMenu(Menu menu, int mode) {
		inputMode = mode;
		arrowMode = menu != null && mode != 0 ? 1 : 0;
		demoMode = true;
	}

	/** Lays an intro page's cards: groups of cell, n, n cards; panelRow is the text panel's row. */
	public void applyStage(int panelRow, int[] layout) {
		menuRow = panelRow;
		// layout holds a cell, n, then n card values. For example {3, 2, 5, 18, 7, 1, 1} gives
		// cell 3 the cards 5 and 18 and cell 7 the card 1. A trailing cell without a count is
		// ignored.
		for (int i = 0; i + 1 < layout.length; i += layout[i + 1] + 2) {
			Cell c = cells[layout[i]];
			c.clear();
			for (int k = 0; k < layout[i + 1]; k++) {
				c.add(layout[i + 2 + k]);
			}
		}
		dirty = true;
	}

	public void writeBoard(DataOutputStream out) throws IOException {
		// readBoard reads these fields in the same order and widths. One byte for focus holds cell
		// indices 0..127.
		out.writeByte(focus);
		out.writeInt(elapsed);
		out.writeInt(score);
		out.writeInt(steps);
		out.writeShort(streak);
		out.writeShort(goal);
	}

	public void readBoard(DataInputStream in) throws IOException {
		focus = in.readByte();
		elapsed = in.readInt();
		score = in.readInt();
		steps = in.readInt();
		streak = in.readShort();
		goal = in.readShort();
	}

	public void writeExtra(DataOutputStream out) {
		saveState(out);
	}

	public void readExtra(DataInputStream in) {
		loadState(in);
		dirty = true;
	}

	/** Puts saved cells back; every other cell is empty. */
	public void restoreCells(int[] indices, Cell[] saved) {
		for (int i = 0; i < cellCount; i++) {
			cells[i].clear();
		}
		for (int k = 0; k < indices.length; k++) {
			Cell c = cells[indices[k]];
			c.setKind(saved[k].kind);
			saved[k].moveTo(c, saved[k].count);
			// best starts at the restored counts, so cards already there do not score again.
			best[indices[k]] = c.count;
		}
	}

	public abstract void buildBoard(int x, int y);

	/** Fills cell 0 (addShuffledDecks) and sets the focus and the game's fields for a new deal. */
	protected abstract void resetLevel();

	/** A direction key (dir -1 left, 1 right, -2 up, 2 down): moveCursor, then updateMark. */
	protected void onDirectionKey(int key, int dir) {
		if (moveCursor(key, dir, 0)) {
			updateMark();
		}
	}

	/** The select key on cells[focus]. */
	protected abstract void onSelectKey();

	protected abstract void onKeyPressed(int key);

	/** The game goes on (true) or pauses. */
	protected void onFocus(boolean focused) {
	}

	/** Once a demo has run its commands it calls this until no move follows; see isBusy. */
	protected void onTick() {
	}

	/** A helper starts (leftHelperOn or rightHelperOn): the game locks what may not be chosen. */
	protected void onHelperStart() {
		updateHighlights();
	}

	/** The helper has ended. */
	protected void onHelperEnd() {
	}

	/** The game's own next move, the demo's command '1'. */
	protected void nextMove() {
	}

	/** A recorded move has landed on cell index; counts is false in demos. */
	protected abstract void onLanded(int index, boolean counts);

	/** Sets the locks (and through updateMark the mark) after every change. */
	protected abstract void updateHighlights();

	/** Makes an automatic move when the board has settled; true when one was made. */
	protected boolean tryAutoMove(boolean demo) {
		return false;
	}

	/** 5 when the game is won; with repeat set it may first make the automatic moves. */
	protected abstract int checkWin(boolean repeat);

	/** A challenge goal: mode 11 the whole game, 5 the game's progress against goalTarget. */
	public abstract boolean isLevelComplete(int mode);

	/** The game's own fields beyond those writeBoard saves. */
	public void saveState(DataOutputStream out) {
	}

	public void loadState(DataInputStream in) {
	}

	/** Puts the mark and its range on the focused cell. */
	protected void updateMark() {
		setMarkRange(1, false, rowStart, rowCount);
	}

	/**
	 * The range is the top card, or with runs set and focus in first..first+count-1 the run on
	 * top built by canStack; activate puts the mark at the run's bottom card.
	 */
	protected void setMarkRange(int runs, boolean activate, int first, int count) {
		Cell c = cells[focus];
		int top = Math.max(0, c.count - 1), start = top;
		if (runs > 0 && focus >= first && focus < first + count) {
			// The run grows downward while the card below is face up and takes the card above by
			// canStack.
			while (start > 0 && (c.values[start - 1] & 64) == 0 && canStack(c.values[start - 1], c.values[start])) {
				start--;
			}
		}
		selectionStart = start;
		selectionEnd = top;
		// The mark stays where it was while it lies inside the range.
		if (activate || mark < start || mark > top) {
			mark = start;
		}
	}

	/** Places cell index at grid place col, row; deal cards are dealt to it, the first down face down. */
	protected void addCell(int index, int col, int row, int kind, int max, int deal, int down) {
		Cell c = cells[index];
		c.col = col;
		c.row = row;
		c.kind = kind;
		c.max = max;
		c.deal = deal;
		c.down = down;
		// The grid place is row * cols + col, so col and row must lie inside the grid.
		spots[row * cols + col] = lastCell = index;
	}

	/** The last cell added also takes the cursor at the places width columns left, height rows up. */
	protected void addEdge(int col, int row, int width, int height) {
		// The rectangle includes (col, row) itself. For example width 1, height 0 adds only the
		// place to the left.
		for (int r = row - height; r <= row; r++) {
			for (int c = col - width; c <= col; c++) {
				spots[r * cols + c] = lastCell;
			}
		}
	}

	/**
	 * Lays the cells out from (x, y): fans[r] is how many fan steps row r leaves below its cards, a
	 * negative value puts the row at the bottom; center centres the columns, fit shortens the fan
	 * steps so the rows fit the screen.
	 */
	protected void setupBoard(int[] fans, int x, int y, boolean center, boolean fit) {
		int w = GfxUtil.cardWidth, h = GfxUtil.cardHeight, bottom = GfxUtil.height - Platform.softkeyHeight() - GfxUtil.lineHeight();
		// Example: screenWidth 176, x 0 and cols 7 give colWidth 25. With center, half of the 1 px
		// left over (0) is added.
		colWidth = (GfxUtil.screenWidth - 2 * x) / cols;
		left = x + (colWidth - w) / 2 + (center ? (GfxUtil.screenWidth - 2 * x - cols * colWidth) / 2 : 0);
		// The default fan step is 2/5 of a card: h 40 gives 16.
		int fixed = 0, total = 0, fan = h * 2 / 5;
		for (int r = 0; r < rows; r++) {
			fixed += h + 4;
			total += Math.max(0, fans[r]);
		}
		if (fit && total > 0) {
			// With fit, the fan steps share the height left below the fixed rows. For example 120
			// px over 10 steps gives 12.
			fan = Math.min(fan, (bottom - y - fixed) / total);
		}
		GfxUtil.boardTop = y;
		GfxUtil.rowHeight = h + 4;
		rowTop = new int[rows];
		for (int r = 0; r < rows; r++) {
			// Negative rows stack upward from the bottom in their order, 4 px apart.
			if (fans[r] < 0) {
				bottom -= h;
				rowTop[r] = bottom;
				bottom -= 4;
			} else {
				rowTop[r] = y;
				y += h + 4 + fans[r] * fan;
			}
		}
		for (int i = 0; i < cellCount; i++) {
			Cell c = cells[i];
			if (c.col < 0) {
				continue;
			}
			c.x = left + c.col * colWidth;
			c.y = rowTop[c.row];
			c.dx = c.dy = c.room = 0;
			// Cells without the 2 kind bit do not fan.
			if ((c.kind & 2) == 0) {
				continue;
			}
			if (pileParams[i][0] == 4096) {
				c.dx = w / 2;
				c.room = GfxUtil.screenWidth - c.x - w;
				// Scanning right to left leaves room ending at the nearest filled place right of
				// the cell.
				for (int k = cols - 1; k > c.col; k--) {
					if (spots[c.row * cols + k] >= 0) {
						c.room = (k - c.col) * colWidth - w - 4;
					}
				}
			} else {
				c.dy = fan;
				c.room = Math.max(0, fans[c.row]) * fan;
			}
			// room never exceeds what max cards need. For example max 13 with step 16 caps it at
			// 192.
			c.room = Math.min(c.room, (c.max - 1) * (c.dx + c.dy));
		}
	}

	protected void setSelection(int index) {
		focus = index;
		syncSpot();
	}

	/** Takes the focus the game may have set as the cursor's place. */
	protected void syncSpot() {
		Cell c = cells[focus];
		// A place from addEdge that still maps to the focus is kept. Otherwise the cursor takes
		// the cell's own place.
		if (c.col >= 0 && (spot < 0 || spots[spot] != focus)) {
			spot = c.row * cols + c.col;
		}
	}

	/** Puts decks shuffled decks into cell. */
	protected void addShuffledDecks(Cell cell, int decks) {
		for (int i = 0; i < decks * 52; i++) {
			// Rank 1..13 sits in bits 0-3 and the suit in bits 4-5. For example i = 27 gives suit
			// 2, rank 2, value 34. Further decks repeat the suits.
			cell.add((i / 13 & 3) << 4 | i % 13 + 1);
		}
		cell.shuffle();
	}

	/**
	 * Moves the cursor: with bit 0 (up, down) or bit 1 (left, right) of mode the mark first moves
	 * inside a fan; else to the nearest unlocked cell that way. True when the focus changed.
	 */
	protected boolean moveCursor(int key, int dir, int mode) {
		syncSpot();
		Cell c = cells[focus];
		boolean vertical = dir == -2 || dir == 2;
		int d = dir < 0 ? -1 : 1;
		// With the mode bit set and the cell fanned that way, the mark moves inside its range
		// first. The result is false because the focus stays.
		if ((mode & (vertical ? 1 : 2)) != 0 && (vertical ? c.dy : c.dx) != 0 && mark + d >= selectionStart && mark + d <= selectionEnd) {
			mark += d;
			return false;
		}
		if (spot < 0) {
			return false;
		}
		int bestSpot = -1, bestScore = Integer.MAX_VALUE;
		for (int s = 0; s < spots.length; s++) {
			int i = spots[s];
			if (i < 0 || i == focus || cells[i].locked) {
				continue;
			}
			// dy uses rowTop, so rows placed at the bottom are measured by their screen position.
			int dx = (s % cols - spot % cols) * colWidth, dy = rowTop[s / cols] - rowTop[spot / cols];
			int along = (vertical ? dy : dx) * d, across = Math.abs(vertical ? dx : dy);
			// Only places ahead count. Sideways distance weighs 8 times as much, so a place in
			// line beats a nearer one off the line.
			if (along > 0 && across * 8 + along < bestScore) {
				bestScore = across * 8 + along;
				bestSpot = s;
			}
		}
		if (bestSpot < 0) {
			return false;
		}
		focus = spots[bestSpot];
		spot = bestSpot;
		hint = -1;
		return true;
	}

	/** Drops the held cards on the focus unless it is locked; on their own cell they go back. */
	protected void commitPending() {
		if (pendingCell.count == 0 || cells[focus].locked) {
			return;
		}
		int n = pendingCell.count;
		// Dropped back on its own cell, nothing moves.
		boolean back = focus == hoverIndex;
		// The cards go back first so the move takes the top n cards of the source and slides from
		// there.
		putBack();
		if (back) {
			updateHighlights();
		} else {
			moveCell(hoverIndex, focus, n, true);
		}
	}

	/** Puts held cards back, or lifts the focused cell's cards from the mark up. */
	protected void liftOrPutBack() {
		if (pendingCell.count > 0) {
			putBack();
		} else {
			Cell c = cells[focus];
			// A face-down or out-of-range mark lifts nothing.
			if (mark < 0 || mark >= c.count || (c.values[mark] & 64) != 0) {
				return;
			}
			hoverIndex = focus;
			sourceIndex = mark;
			c.moveTo(pendingCell, c.count - mark);
		}
		updateHighlights();
	}

	private void putBack() {
		for (int k = 0; k < pendingCell.count; k++) {
			// Inserted in order from sourceIndex, the run returns to its old place.
			cells[hoverIndex].insertAt(sourceIndex + k, pendingCell.values[k]);
		}
		pendingCell.clear();
	}

	/**
	 * Finds a cell in start..start+count-1 that takes the card at index (-1 the top) of cell from
	 * by the game's own locks; apply moves it there, else it is shown as a hint.
	 */
	protected boolean playOrHint(int from, int index, int start, int count, boolean apply) {
		int to = target(from, index, start, count);
		if (to < 0) {
			return false;
		}
		if (!apply) {
			hint = to;
			hintTime = 1500;
		} else if (index < 0) {
			moveCell(from, to, 1, true);
		} else {
			moveFromIndex(from, to, index);
		}
		return true;
	}

	private int target(int from, int index, int start, int count) {
		Cell c = cells[from];
		// Nothing is found while cards are held or when the cell is empty.
		if (pendingCell.count > 0 || c.count == 0) {
			return -1;
		}
		if (index < 0) {
			index = c.count - 1;
		}
		// The locks are set as if this one card were held. probing stops any move from being
		// queued, and keep and restore return the focus, mark and locks.
		int[] kept = keep();
		boolean p = probing;
		probing = true;
		hoverIndex = from;
		pendingCell.add(c.values[index]);
		updateHighlights();
		int to = -1;
		for (int i = start; i < start + count && to < 0; i++) {
			if (i != from && !cells[i].locked) {
				to = i;
			}
		}
		pendingCell.clear();
		probing = p;
		restore(kept);
		// A face-down card has no target.
		return (c.values[index] & 64) != 0 ? -1 : to;
	}

	/** True while moves are under way (or being tried). */
	protected boolean hasMoves() {
		return probing || activeCell.count > 0 || queueHead < queueLength;
	}

	/** False only when a demo has run its commands and the board is still. */
	protected boolean isBusy() {
		return hasMoves() || !autoPlay;
	}

	/** An automatic move: the foundations are the cells just before rowStart. */
	protected boolean canStep() {
		return hasAutoMoves(rowStart, rowCount, rowStart - foundations, foundations);
	}

	/** Makes the move canStep found. */
	protected void stepOnce() {
		if (autoSource >= 0) {
			// finishMoves lands it at once.
			moveCell(autoSource, autoTarget, 1, true);
			autoSource = -1;
			finishMoves();
		}
	}

	/** Whether a top card of cells first..first+count-1 goes to one of the cells to..to+toCount-1. */
	protected boolean hasAutoMoves(int first, int count, int to, int toCount) {
		for (int i = first; i < first + count; i++) {
			int t = target(i, -1, to, toCount);
			if (t >= 0) {
				autoSource = i;
				autoTarget = t;
				return true;
			}
		}
		return false;
	}

	/** Key 3: plays the first top card from cell 1 up that fits onto the foundations to..to+3. */
	protected void playToFoundations(int to) {
		for (int i = 1; i < cellCount; i++) {
			// The foundation cells themselves are skipped.
			if ((i < to || i > to + 3) && playOrHint(i, -1, to, 4, true)) {
				break;
			}
		}
	}

	/**
	 * Key 3: plays the focused card, else the first unlocked top card from the last cell down, onto
	 * the foundations to..to+3.
	 */
	protected void playFocusFirst(int to) {
		// i == cellCount stands for the focus, which is tried first. Cell 0 is never tried.
		for (int i = cellCount; i > 0; i--) {
			int from = i == cellCount ? focus : i;
			if (!cells[from].locked && playOrHint(from, -1, to, 4, true)) {
				break;
			}
		}
	}

	/** Sets progress to the cards on the foundations to..to+3; mode 11 asks for all 52. */
	protected boolean foundationsComplete(int mode, int to) {
		progress = 0;
		for (int i = to; i < to + 4; i++) {
			progress += cells[i].count;
		}
		// Any other mode compares with goalTarget.
		return progress >= (mode == 11 ? 52 : GameConfig.goalTarget);
	}

	/**
	 * While the end check tries moves, a move that changes nothing: the held run lay on a card it fits
	 * that no foundation takes (those before rowStart; an empty one takes rank base), or it goes from
	 * a gap to a gap.
	 */
	protected boolean useless(int base) {
		Cell c = cells[hoverIndex];
		int p = c.value();
		if (!hasMoves() || hoverIndex < rowStart || focus < rowStart) {
			return false;
		}
		// The whole cell was lifted, so a move onto another empty cell changes nothing.
		if (c.count == 0) {
			return cells[focus].count == 0;
		}
		// p is the card the run lay on. If it is face down, or the run does not fit on it, the
		// move uncovers something.
		if ((p & 64) != 0 || !canStack(p, pendingCell.values[0])) {
			return false;
		}
		for (int i = rowStart - foundations; i < rowStart; i++) {
			// An empty foundation takes rank base; otherwise p must drop on its top.
			if (cells[i].count == 0 ? (p & 15) == base : canDrop(p, cells[i].value())) {
				return false;
			}
		}
		return true;
	}

	/** Drops the held cards (commitPending); a drop on another cell ends the Joker. */
	protected void dropPending() {
		// moved is decided before commitPending empties pendingCell.
		boolean moved = focus != hoverIndex && !cells[focus].locked;
		commitPending();
		if (moved && rightHelperOn) {
			endHelper(stateBeforeHelper);
		}
	}

	/** Drops the held cards, else on an unlocked cell digs (Dig) or lifts the marked cards. */
	protected void liftOrDrop() {
		if (pendingCell.count > 0) {
			dropPending();
		} else if (!cells[focus].locked) {
			if (leftHelperOn) {
				dig(0);
			} else {
				liftOrPutBack();
			}
		}
	}

	/** Moves the focused cell's top card onto cell to; a move under the Joker (rightHelperOn) ends it. */
	protected void playFocused(int to) {
		moveCell(focus, to, 1, true);
		if (rightHelperOn) {
			endHelper(stateBeforeHelper);
		}
	}

	/** Dig: the focused cell's card at index comes to its top, and the helper ends. */
	protected void dig(int index) {
		moveFromIndex(focus, focus, index);
		endHelper(stateBeforeHelper);
	}

	/** Redeal: the waste goes back onto the stock, turned over, and the helper ends. */
	protected void redeal(int stock, int waste) {
		Cell c = cells[waste];
		while (c.count > 0) {
			// Taking cards one by one from the top reverses their order.
			cells[stock].add(c.removeAt(c.count - 1));
		}
		endHelper(stateBeforeHelper);
	}

	/** The focus moves from cell from towards cell to while its cell is locked, then updateHighlights. */
	protected void focusUnlocked(int from, int to) {
		// Walks from..to inclusive while the focus cell is locked. If all are locked, the focus
		// ends on to.
		for (int i = from, d = from < to ? 1 : -1; i != to + d && cells[focus].locked; i += d) {
			focus = i;
		}
		updateHighlights();
	}

	/** Cells first..first+count-1 are not drawn while empty (a held card counts): col is -1 - col. */
	protected void hideEmpty(int first, int count) {
		for (int i = first; i < first + count; i++) {
			Cell c = cells[i];
			// -1 - col flips both ways: 2 becomes -3, and -3 becomes 2.
			if ((c.count > 0 || i == hoverIndex && pendingCell.count > 0) != c.col >= 0) {
				c.col = -1 - c.col;
			}
		}
	}

	/** Whether cells start..start+count-1 hold total cards together. */
	protected boolean cellsHold(int total, int start, int count) {
		for (int i = start; i < start + count; i++) {
			total -= cells[i].count;
		}
		return total == 0;
	}

	/** Tableau rule: card a is one rank above b and of the other colour. */
	protected boolean canStack(int a, int b) {
		// Suits 0 and 3 are one colour, 1 and 2 the other. For example 8 (rank 8, suit 0) takes 23
		// (rank 7, suit 1).
		return (a & 15) == (b & 15) + 1 && ((a >> 4 & 3) % 3 == 0) != ((b >> 4 & 3) % 3 == 0);
	}

	/** Foundation rule: card a is one rank above b in the same suit. */
	protected boolean canDrop(int a, int b) {
		// a & 48 holds the suit bits.
		return (a & 15) == (b & 15) + 1 && (a & 48) == (b & 48);
	}

	/**
	 * Whether the player can still move a card: every choice on every unlocked cell is tried
	 * through the game's own onSelectKey, with moves only counted, and put back.
	 */
	private boolean canMove() {
		int[] kept = keep();
		probing = true;
		found = false;
		// A move queued by the game's onSelectKey sets found and ends the search.
		for (int i = 0; i < cellCount && !found; i++) {
			if (cells[i].count == 0 || cells[i].locked) {
				continue;
			}
			focus = i;
			updateHighlights();
			// Cards from selectionStart up to the top are tried; last keeps k inside the cell.
			for (int k = selectionStart, last = Math.min(selectionEnd, cells[i].count - 1); k <= last && !found; k++) {
				focus = i;
				mark = k;
				onSelectKey();
				for (int j = 0; j < cellCount && pendingCell.count > 0 && !found; j++) {
					if (j != hoverIndex && !cells[j].locked) {
						focus = j;
						onSelectKey();
					}
				}
				if (pendingCell.count > 0) {
					putBack();
				}
				// Focus, mark and locks go back after every try.
				restore(kept);
			}
		}
		probing = false;
		restore(kept);
		return found;
	}

	private int[] keep() {
		// Six fields come first, then one lock flag per cell.
		int[] kept = new int[cellCount + 6];
		kept[0] = focus;
		kept[1] = mark;
		kept[2] = selectionStart;
		kept[3] = selectionEnd;
		kept[4] = hoverIndex;
		kept[5] = sourceIndex;
		for (int i = 0; i < cellCount; i++) {
			kept[6 + i] = cells[i].locked ? 1 : 0;
		}
		return kept;
	}

	private void restore(int[] kept) {
		focus = kept[0];
		mark = kept[1];
		selectionStart = kept[2];
		selectionEnd = kept[3];
		hoverIndex = kept[4];
		sourceIndex = kept[5];
		for (int i = 0; i < cellCount; i++) {
			cells[i].locked = kept[6 + i] != 0;
		}
	}

	/**
	 * Scores a card put on a foundation, unless the pile was that high before, and pays the bonus
	 * its streak (or pile size) reaches.
	 */
	protected void advanceCell(int index, boolean points, boolean byCount, boolean counts) {
		// Scores only when the cell grows past its best count, so a card taken off and put back
		// earns nothing twice.
		if (!counts || cells[index].count <= best[index]) {
			return;
		}
		best[index] = cells[index].count;
		if (points) {
			score += 10;
		}
		int k = bonusStep(byCount ? cells[index].count : streak, 0);
		if (k >= 0) {
			showReward(Platform.format(messages[1], new String[] { Integer.toString(bonusPoints[k]) }), rewardTexts[k]);
		}
	}

	/** Step of the bonus table that value reaches, -1 for none; showReward pays it. */
	protected int bonusStep(int value, int start) {
		for (int i = start; i < bonusSteps.length; i++) {
			if (bonusSteps[i] == value) {
				return lastReward = i;
			}
		}
		return -1;
	}

	protected void showReward(String text, String title) {
		banner = title + " " + text;
		GfxUtil.blockedLeft = 1500;
		// Paid only when bonusStep found a step since the last reward.
		if (lastReward >= 0) {
			score += bonusPoints[lastReward];
		}
		lastReward = -1;
	}

	private static int slotX(Cell c, int k, int n) {
		// Cards close up when the fan outgrows room. For example dx 10, room 40 and 7 cards give a
		// step of 6 instead of 10.
		return c.x + k * (n > 1 && c.dx * (n - 1) > c.room ? c.room / (n - 1) : c.dx);
	}

	private static int slotY(Cell c, int k, int n) {
		return c.y + k * (n > 1 && c.dy * (n - 1) > c.room ? c.room / (n - 1) : c.dy);
	}

	private static void card(Graphics g, Cell c, int k, int x, int y, boolean marked) {
		int v = c.values[k];
		if (c.kind == 5 || (v & 64) != 0) {
			GfxUtil.drawCardBack(g, x, y, 0, marked);
		} else {
			GfxUtil.drawCard(g, x, y, v, marked);
		}
	}

	/** code 255 play, 254 under a panel (no cursor), 16 and 17 under an intro page. */
	public void paint(Graphics g, boolean full, int code) {
		GfxUtil.drawBackground(g);
		int w = GfxUtil.cardWidth, h = GfxUtil.cardHeight;
		boolean hold = pendingCell.count > 0, cursorShown = GfxUtil.cursorMode != 0 && code != 254;
		for (int i = 0; i < cellCount; i++) {
			Cell c = cells[i];
			if (c.col < 0) {
				continue;
			}
			boolean target = hold && !c.locked && i != hoverIndex || i == hint;
			if (c.count == 0) {
				g.setColor(target ? 0xFFE060 : 0x90B0E0);
				g.drawRoundRect(c.x, c.y, w - 1, h - 1, 6, 6);
			}
			// Cells that do not fan draw only their top card.
			for (int k = (c.dx | c.dy) == 0 ? Math.max(0, c.count - 1) : 0; k < c.count; k++) {
				card(g, c, k, slotX(c, k, c.count), slotY(c, k, c.count), target && k == c.count - 1 || cursorShown && !hold && i == focus && k >= mark && c.dx == 0);
			}
			if (c.kind == 5 && c.count > 0) {
				Resources.font.drawString(g, Integer.toString(c.count), c.x + w / 2, c.y + (h - GfxUtil.fontSize()) / 2, Graphics.TOP | Graphics.HCENTER);
			}
		}
		if (activeCell.count > 0) {
			Cell to = cells[activeIndex];
			int p = Math.min(animTime, ANIM_MS);
			// The slide goes to the slot after the target's top card. For example fromX 10, slot
			// 70 and 75 of 150 ms give x 40.
			int x = fromX + (slotX(to, to.count, to.count + 1) - fromX) * p / ANIM_MS;
			int y = fromY + (slotY(to, to.count, to.count + 1) - fromY) * p / ANIM_MS;
			for (int k = 0; k < activeCell.count; k++) {
				// Cards in flight are spaced a third of a card's height apart.
				card(g, activeCell, k, x, y + k * h / 3, false);
			}
		}
		if (cursorShown) {
			Cell c = cells[focus];
			// Held cards hover over the slot after the top card.
			int k = hold ? c.count : Math.max(0, Math.min(mark, c.count - 1)), n = hold ? k + 1 : c.count;
			int x = slotX(c, k, n), y = slotY(c, k, n);
			if (hold) {
				for (int j = 0; j < pendingCell.count; j++) {
					card(g, pendingCell, j, x + 4, y - 8 + j * h / 3, true);
				}
			} else if (c.dx != 0 && c.count > 0) {
				// In a sideways fan the marked card is raised 6 px.
				card(g, c, k, x, y -= 6, true);
			}
			GfxUtil.drawCursor(g, x + w / 2, y + h / 2);
		}
		if (GfxUtil.isBlocked()) {
			GfxUtil.drawBar(g, 0, GfxUtil.lineHeight(), true);
			GfxUtil.drawText(g, banner, GfxUtil.centerX(banner), 0);
		}
		if (code == 255) {
			int y = GfxUtil.height - Platform.softkeyHeight() - GfxUtil.lineHeight();
			String s = Platform.getText(170) + " " + score;
			GfxUtil.drawText(g, messages[0], 2, y);
			GfxUtil.drawText(g, s, (GfxUtil.screenWidth - GfxUtil.textWidth(s)) / 2 + 20, y);
			if (GameConfig.gameType == 0) {
				GfxUtil.drawTimer(g, moves, elapsed);
			}
		}
	}
}
