import java.io.DataInputStream;
import java.io.IOException;

/**
 * One intro page of a patience game. A game's page file (BaseGame.pagesResource) holds a count
 * byte, then one record per page:
 * <pre>
 * byte type      1 text, 2 demo (its commands run on the board), 3 the player tries on the board
 * byte counted   1 when the page counts in the "n/m" status
 * byte menuId    -1 for no text panel, else 0 and then: UTF text
 * byte panelRow  -1 for no layout, else the board row the text panel sits at (0: at the bottom),
 *                then a count byte and the layout bytes: groups of cell, n, n cards
 * byte count, then the command bytes: keys '2' '4' '5' '6' '8' '3', '1' the game's own move,
 *                below '0' a cell to put the cursor on
 * </pre>
 */
public final class Stage {
	public int[] commands;
	public boolean counted;
	public int[] layout;
	public int panelRow;
	public int menuId;
	public String text;
	public int type;

	public Stage(DataInputStream in) throws IOException {
		type = in.readByte();
		counted = in.readByte() != 0;
		menuId = in.readByte();
		// The UTF text follows only when menuId is not -1.
		if (menuId != -1) {
			text = in.readUTF();
		}
		panelRow = in.readByte();
		// Likewise the layout bytes exist only when panelRow is not -1.
		if (panelRow != -1) {
			layout = read(in);
		}
		commands = read(in);
	}

	private static int[] read(DataInputStream in) throws IOException {
		// The count is unsigned, 0 to 255; each entry is read signed, so bytes above 127 arrive
		// negative.
		int[] bytes = new int[in.readUnsignedByte()];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = in.readByte();
		}
		return bytes;
	}
}
