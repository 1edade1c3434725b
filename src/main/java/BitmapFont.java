import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The text face of the game: the phone's font drawn in one colour.
 */
public final class BitmapFont {
	private final Font face;

	private final int color;

	public BitmapFont(Font face, int color) {
		this.face = face;
		this.color = color;
	}

	/**
	 * Height of the phone font, in pixels.
	 */
	public final int getHeight() {
		return face.getHeight();
	}

	/**
	 * A null string measures 0 wide.
	 */
	public final int stringWidth(String s) {
		return s == null ? 0 : face.stringWidth(s);
	}

	/**
	 * A null string draws nothing.
	 */
	public final void drawString(Graphics g, String s, int x, int y, int anchor) {
		if (s == null) {
			return;
		}
		// Font and colour are set on every call because the Graphics is shared with other drawing.
		g.setFont(face);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}
}
