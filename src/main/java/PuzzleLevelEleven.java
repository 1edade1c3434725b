import java.io.DataInputStream;
import java.io.DataOutputStream;

/** STUB until the thirteen games issue lands. */
public final class PuzzleLevelEleven extends BaseGame {
	public PuzzleLevelEleven() { super(0, "", 0, 0, 0, 0, new int[0], new int[0], 0, 0, 0); }
	public final void buildBoard(int x, int y) {}
	protected final void resetLevel() {}
	protected final void handleTouch(int x, int y) {}
	protected final void applyRules() {}
	protected final void onKeyPressed(int key) {}
	protected final void onFocus(boolean focused) {}
	protected final void onEnter() {}
	protected final void onExit() {}
	protected final void tryAdvance(int index, boolean flag) {}
	protected final void updateHighlights() {}
	protected final int selectAction(boolean repeat) { return 0; }
	public final boolean isLevelComplete(int mode) { return false; }
	public final void saveState(DataOutputStream out) {}
	public final void loadState(DataInputStream in) {}
}
