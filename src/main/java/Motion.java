import javax.microedition.lcdui.Graphics;

/**
 * Scrolling of lines too long for their place: after a pause they run right to left and start
 * again. offset is how far the run has gone, in the <<8 fixed point; 0 starts it over.
 */
public final class Motion {
	public static final int DELAY_MS = 1500;

	public static int offset;

	private static int waited;

	public static void advance(int ms) {
		// The pause happens only at offset 0, so each run starts after DELAY_MS.
		if (offset == 0 && waited < DELAY_MS) {
			waited += ms;
			return;
		}
		waited = 0;
		offset += GfxUtil.scaleSpeed(30, ms);
	}

	/** Draws text between left and right; a text wider than that scrolls inside the space. */
	public static void drawRow(Graphics g, String text, BitmapFont font, int left, int y, int right, int rowHeight, int anchor) {
		int width = font.stringWidth(text);
		if (width <= right - left) {
			font.drawString(g, text, left, y, anchor);
			return;
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		g.clipRect(left, y, right - left, rowHeight);
		int gap = (right - left) / 2;
		// The second copy follows one width plus gap later, so the loop joins up. For example,
		// width 200 in a 100 px space gives a gap of 50 and repeats every 250 px.
		int shift = (offset >> 8) % (width + gap);
		font.drawString(g, text, left - shift, y, anchor);
		font.drawString(g, text, left - shift + width + gap, y, anchor);
		g.setClip(clipX, clipY, clipW, clipH);
	}
}
