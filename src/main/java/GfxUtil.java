import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared drawing: background, bars and panels, text, cards and card backs, arrows, the cursor,
 * the four award icons and the confetti, and the layout sizes the screens work with.
 */
public final class GfxUtil {
	/**
	 * Stays at the 240 x 320 default until load step 0 reads the real size.
	 */
	public static int screenWidth = 240;

	public static int height = 320;

	/** The 320 px screen the layouts were made for. */
	public static final int referenceHeight = 320;

	/** Panels are built of rows this tall. */
	public static int tileSize = 16;

	/** Size of a card as the tiles and the boards draw it. */
	public static int cardWidth = 27;

	public static int cardHeight = 37;

	/** Arrow icon; drawArrow draws it pointing right (0), left (1), up (2) or down (3). */
	public static Sprite arrowImage;

	/** The frame drawCursor puts around a card. */
	public static Sprite cursorImage;

	/** The award icons: medal, ribbon, star and cup. */
	public static Sprite medalIcon;

	public static Sprite ribbonIcon;

	public static Sprite starIcon;

	public static Sprite cupIcon;

	public static Sprite fireworks;

	public static Sprite titleSprite;

	public static Sprite sideSprite;

	private static final int[][] THEMES = {
		{ 0x0B4D2C, 0x16703F }, { 0x0B2D5A, 0x1A4A86 }, { 0x5A1A0B, 0x86301A }, { 0x3E1A5A, 0x5C2E86 }
	};

	private static int theme;

	private static int clockMs;

	private static int effectTime;

	/** Milliseconds the board's card animation still runs; the intro waits for it. */
	public static int animationLeft;

	/** Milliseconds a message still covers the board. */
	public static int blockedLeft;

	/** Where the board's first row starts and how tall a row is; rowY gives a row's top. */
	public static int boardTop;

	public static int rowHeight = 40;

	/** Board cursor style: 0 hidden while a helper takes over, 1 shown. */
	public static int cursorMode = 1;

	/**
	 * Loading steps: step 0 sizes the screen and makes the icons; the other steps have nothing
	 * to load here.
	 */
	public static void load(int step) {
		// Step 0 always loads. Any other step loads only when nothing has been loaded yet.
		if (step != 0 && arrowImage != null) {
			return;
		}
		screenWidth = Platform.getWidth();
		height = Platform.getHeight();
		// These blanks only carry sizes. Arrows and the cursor are drawn with shapes, sized from
		// their sprite.
		arrowImage = new Sprite(blank(12, 16), true);
		cursorImage = new Sprite(blank(cardWidth, cardHeight), true);
		medalIcon = new Sprite(icon(0), true);
		ribbonIcon = new Sprite(icon(1), true);
		starIcon = new Sprite(icon(2), true);
		cupIcon = new Sprite(icon(3), true);
		fireworks = new Sprite(blank(screenWidth, height), true);
		// Needs Resources.font set, since lineHeight reads it.
		titleSprite = new Sprite(blank(screenWidth, lineHeight()), true);
		sideSprite = new Sprite(blank(32, 32), true);
	}

	private static Image blank(int w, int h) {
		// Every pixel is ARGB 0, so the image is fully see-through.
		return Image.createRGBImage(new int[w * h], w, h, true);
	}

	/**
	 * Draws award icon n (medal, ribbon, star, cup) into an image whose untouched pixels stay see
	 * through.
	 */
	static Image icon(int n) {
		int size = 24;
		Image image = Image.createImage(size, size);
		Graphics g = image.getGraphics();
		// Magenta marks untouched pixels, which the loop below makes see-through.
		g.setColor(0xFF00FF);
		g.fillRect(0, 0, size, size);
		switch (n) {
			case 0:
				g.setColor(0xC02020);
				g.fillTriangle(6, 0, 12, 10, 10, 0);
				g.fillTriangle(18, 0, 12, 10, 14, 0);
				g.setColor(0xE8B830);
				g.fillArc(4, 8, 16, 16, 0, 360);
				break;
			case 1:
				g.setColor(0x3060D0);
				g.fillArc(5, 2, 14, 14, 0, 360);
				g.fillTriangle(6, 12, 10, 24, 12, 14);
				g.fillTriangle(18, 12, 14, 24, 12, 14);
				g.setColor(0xFFFFFF);
				g.fillArc(9, 6, 6, 6, 0, 360);
				break;
			case 2:
				g.setColor(0xF0D040);
				g.fillTriangle(12, 0, 4, 23, 20, 23);
				g.fillTriangle(0, 8, 24, 8, 12, 18);
				break;
			default:
				g.setColor(0xE8B830);
				g.fillRect(5, 1, 14, 10);
				g.fillArc(5, 4, 14, 12, 180, 180);
				g.fillRect(10, 15, 4, 5);
				g.fillRect(6, 20, 12, 3);
				g.drawArc(1, 2, 8, 8, 90, 180);
				g.drawArc(15, 2, 8, 8, 270, 180);
				break;
		}
		int[] pixels = new int[size * size];
		image.getRGB(pixels, 0, size, 0, 0, size, size);
		for (int i = 0; i < pixels.length; i++) {
			// Magenta turns into alpha 0, and every other pixel is forced fully opaque.
			pixels[i] = (pixels[i] & 0xFFFFFF) == 0xFF00FF ? 0 : pixels[i] | 0xFF000000;
		}
		return Image.createRGBImage(pixels, size, size, true);
	}

	public static void reset() {
		animationLeft = 0;
		blockedLeft = 0;
		effectTime = 0;
		cursorMode = 1;
	}

	public static void tick(int ms) {
		tickBackground(ms);
		tickArrows(ms);
		// Clamped so the timers never go below 0.
		animationLeft = Math.max(0, animationLeft - ms);
		blockedLeft = Math.max(0, blockedLeft - ms);
	}

	public static void tickBackground(int ms) {
		clockMs += ms;
	}

	public static void tickArrows(int ms) {
		if (arrowImage != null) {
			arrowImage.update(ms);
		}
	}

	public static boolean isAnimating() {
		return animationLeft > 0;
	}

	public static boolean isBlocked() {
		return blockedLeft > 0;
	}

	public static void setScroll(int offset) {
		clockMs = offset;
	}

	public static void setTheme(int index) {
		// The & 3 keeps any index, negative ones too, within the four themes.
		theme = index & 3;
	}

	public static void setCursor(int mode) {
		cursorMode = mode;
	}

	public static int rowY(int row) {
		return boardTop + row * rowHeight;
	}

	/** The helper panel's choice changed: its effects start over. */
	public static void selectHelper(int side) {
		effectTime = 0;
	}

	public static void updateHelper(int ms) {
		effectTime += ms;
	}

	public static void updateResult(int ms) {
		effectTime += ms;
	}

	public static void updateFireworks(int ms) {
		effectTime += ms;
	}

	/** The distance, in the <<8 fixed point, that speed pixels per second cover in ms milliseconds. */
	public static int scaleSpeed(int speed, int ms) {
		// Example: 60 px/s over 50 ms gives (60 << 8) * 50 / 1000 = 768, which is 3 px.
		return (speed << 8) * ms / 1000;
	}

	public static int max(int a, int b) {
		return a > b ? a : b;
	}

	public static int lineHeight() {
		return Resources.font.getHeight() + 4;
	}

	public static int fontSize() {
		return Resources.font.getHeight();
	}

	public static int textWidth(String s) {
		return Resources.font.stringWidth(s);
	}

	/** The x that centres s on the screen. */
	public static int centerX(String s) {
		// Negative when s is wider than the screen.
		return (screenWidth - textWidth(s)) / 2;
	}

	/** Milliseconds as m:ss, or as h:mm:ss when hours is set. */
	public static String formatDuration(int ms, boolean hours) {
		// Milliseconds are dropped. Example: 3725000 ms gives 1:02:05 with hours and 62:05
		// without.
		int s = ms / 1000;
		StringBuffer out = new StringBuffer();
		int m = s / 60;
		if (hours) {
			out.append(m / 60).append(':');
			m %= 60;
			if (m < 10) {
				out.append('0');
			}
		}
		out.append(m).append(':');
		if (s % 60 < 10) {
			out.append('0');
		}
		return out.append(s % 60).toString();
	}

	public static void drawText(Graphics g, String s, int x, int y) {
		// The y + 2 drops the text into the line that lineHeight pads by 4.
		Resources.font.drawString(g, s, x, y + 2, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawBackground(Graphics g) {
		g.setColor(THEMES[theme][0]);
		g.fillRect(0, 0, screenWidth, height);
		g.setColor(THEMES[theme][1]);
		// The lines move one pixel every 40 ms. Wrapping at their 32 px spacing keeps the motion
		// seamless.
		int shift = (clockMs / 40) % 32;
		// Starting at -height lets the 45-degree lines cover the left edge too.
		for (int x = -height + shift; x < screenWidth; x += 32) {
			g.drawLine(x, height, x + height, 0);
		}
	}

	/** A title bar of height h; a light bar when strong is set. */
	public static void drawBar(Graphics g, int y, int h, boolean strong) {
		g.setColor(strong ? 0x2F5FA8 : 0x20406F);
		g.fillRect(0, y, screenWidth, h);
		g.setColor(0x90B0E0);
		g.drawLine(0, y, screenWidth, y);
		g.drawLine(0, y + h - 1, screenWidth, y + h - 1);
	}

	public static void drawPanel(Graphics g, int y, int h) {
		drawPanel(g, 0, y, screenWidth, h);
	}

	public static void drawPanel(Graphics g, int x, int y, int h) {
		// Centred on the screen, with a margin of x on each side.
		drawPanel(g, x, y, screenWidth - 2 * x, h);
	}

	public static void drawPanel(Graphics g, int x, int y, int w, int h) {
		g.setColor(0x102040);
		g.fillRect(x, y, w, h);
		g.setColor(0x5070A0);
		g.drawRect(x, y, w - 1, h - 1);
	}

	/** One row of panel sliding in, w wide. */
	public static void drawStripe(Graphics g, int x, int y, int w) {
		drawPanel(g, x, y, w, tileSize);
	}

	/** The result box under the result title. */
	public static void drawBox(Graphics g, int y, int h) {
		drawPanel(g, 10, y, screenWidth - 20, h);
	}

	/** Moves made and time played, at the bottom right just above the soft key bar. */
	public static void drawTimer(Graphics g, int moves, int ms) {
		String s = moves + "  " + formatDuration(ms, false);
		// Anchored at bottom right so the text ends just above the soft keys.
		Resources.font.drawString(g, s, screenWidth - 2, height - Platform.softkeyHeight() - 1, Graphics.BOTTOM | Graphics.RIGHT);
	}

	public static void drawArrow(Graphics g, int x, int y, int direction) {
		int w = arrowImage.getWidth();
		int h = arrowImage.getHeight();
		// Toggles between 0 and 1 every 150 ms, nudging the arrow by one pixel.
		int bob = (clockMs / 150) & 1;
		g.setColor(0xFFE060);
		switch (direction) {
			case 0:
				g.fillTriangle(x + bob, y, x + bob, y + h, x + w + bob, y + h / 2);
				break;
			case 1:
				g.fillTriangle(x + w - bob, y, x + w - bob, y + h, x - bob, y + h / 2);
				break;
			case 2:
				// Up and down arrows use the width for their length too.
				g.fillTriangle(x, y + w - bob, x + w, y + w - bob, x + w / 2, y - bob);
				break;
			default:
				g.fillTriangle(x, y + bob, x + w, y + bob, x + w / 2, y + w + bob);
				break;
		}
	}

	/** A frame around the card centred on (x, y). */
	public static void drawCursor(Graphics g, int x, int y) {
		// Switches colour every 250 ms.
		g.setColor((clockMs / 250 & 1) == 0 ? 0xFFE060 : 0xFFFFFF);
		// Two pixels clear of the card on each side, drawn twice for a 2 px frame.
		int w = cursorImage.getWidth() + 4;
		int h = cursorImage.getHeight() + 4;
		g.drawRoundRect(x - w / 2, y - h / 2, w, h, 6, 6);
		g.drawRoundRect(x - w / 2 - 1, y - h / 2 - 1, w + 2, h + 2, 8, 8);
	}

	private static final String RANKS = "A23456789TJQK";

	/**
	 * A card face with its top left at (x, y): rank in the low four bits, suit in bits 4 and 5.
	 * Marked cards are tinted.
	 */
	public static void drawCard(Graphics g, int x, int y, int card, boolean marked) {
		int w = cardWidth;
		int h = cardHeight;
		g.setColor(marked ? 0xFFF0A0 : 0xFFFFFF);
		g.fillRoundRect(x, y, w, h, 6, 6);
		g.setColor(0x404040);
		g.drawRoundRect(x, y, w - 1, h - 1, 6, 6);
		int rank = card & 15;
		// The & 3 drops bit 6, so Cell's face-down mark does not change the suit.
		int suit = (card >> 4) & 3;
		// Hearts and diamonds are red.
		g.setColor(suit == 1 || suit == 2 ? 0xD01010 : 0x101010);
		// A rank outside 1..13 shows as "?".
		String r = rank >= 1 && rank <= 13 ? RANKS.substring(rank - 1, rank) : "?";
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		if (rank == 10) {
			// Set close, so that the ten reads whole in the half card a sideways fan shows.
			g.drawString("1", x, y + 1, Graphics.TOP | Graphics.LEFT);
			g.drawString("0", x + w / 2, y + 1, Graphics.TOP | Graphics.RIGHT);
		} else {
			g.drawString(r, x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
		}
		// The suit is a third of the card's smaller side: 27 gives 9.
		drawSuit(g, suit, x + w / 2, y + h * 2 / 3, Math.min(w, h) / 3);
	}

	/** Suit 0 spades, 1 hearts, 2 diamonds, 3 clubs, centred on (cx, cy) with radius r. */
	private static void drawSuit(Graphics g, int suit, int cx, int cy, int r) {
		switch (suit) {
			case 0:
				g.fillTriangle(cx - r, cy, cx + r, cy, cx, cy - r - r / 2);
				g.fillArc(cx - r, cy - r / 2, r, r, 0, 360);
				g.fillArc(cx, cy - r / 2, r, r, 0, 360);
				g.fillTriangle(cx, cy, cx - r / 2, cy + r, cx + r / 2, cy + r);
				break;
			case 1:
				g.fillArc(cx - r, cy - r, r + 1, r + 1, 0, 360);
				g.fillArc(cx, cy - r, r + 1, r + 1, 0, 360);
				g.fillTriangle(cx - r, cy - r / 2, cx + r + 1, cy - r / 2, cx, cy + r);
				break;
			case 2:
				g.fillTriangle(cx, cy - r, cx - r, cy, cx + r, cy);
				g.fillTriangle(cx, cy + r, cx - r, cy, cx + r, cy);
				break;
			default:
				g.fillArc(cx - r / 2, cy - r, r, r, 0, 360);
				g.fillArc(cx - r, cy - r / 3, r, r, 0, 360);
				g.fillArc(cx, cy - r / 3, r, r, 0, 360);
				g.fillTriangle(cx, cy, cx - r / 2, cy + r, cx + r / 2, cy + r);
				break;
		}
	}

	/** A card back with its top left at (x, y), in the colours of the theme. */
	public static void drawCardBack(Graphics g, int x, int y, int design, boolean marked) {
		int w = cardWidth;
		int h = cardHeight;
		g.setColor(marked ? 0xFFF0A0 : 0xFFFFFF);
		g.fillRoundRect(x, y, w, h, 6, 6);
		// design shifts the theme colour, wrapping through the four themes.
		g.setColor(THEMES[(theme + design) & 3][1]);
		g.fillRoundRect(x + 2, y + 2, w - 4, h - 4, 4, 4);
		g.setColor(THEMES[(theme + design) & 3][0]);
		for (int i = 4; i < w + h; i += 5) {
			// Each line is x + y = i, clipped to the inner area, which gives stripes every 5 px.
			g.drawLine(x + 2 + Math.max(0, i - h + 4), y + 2 + Math.min(i, h - 4), x + 2 + Math.min(i, w - 4), y + 2 + Math.max(0, i - w + 4));
		}
	}

	public static void drawMedal(Graphics g, int x, int y) {
		medalIcon.paint(g, x, y);
	}

	public static void drawRibbon(Graphics g, int x, int y) {
		ribbonIcon.paint(g, x, y);
	}

	public static void drawStar(Graphics g, int x, int y) {
		starIcon.paint(g, x, y);
	}

	public static void drawCup(Graphics g, int x, int y) {
		cupIcon.paint(g, x, y);
	}

	/** Confetti falling over the whole screen. */
	public static void drawConfetti(Graphics g) {
		int[] colors = { 0xFF4040, 0x40FF40, 0x4080FF, 0xFFE040, 0xFF40FF };
		for (int i = 0; i < 40; i++) {
			// The spread is fixed and uses no Random, so each piece keeps its column from frame to
			// frame.
			int x = (i * 97 + (i * i * 13)) % screenWidth;
			// Pieces fall at 40, 55, 70, 85 or 100 px per second and wrap to the top.
			int y = ((i * 53) % height + effectTime * (40 + i % 5 * 15) / 1000) % height;
			g.setColor(colors[i % colors.length]);
			// Each piece wobbles one pixel either way, moving every 200 ms.
			g.fillRect(x + ((effectTime / 200 + i) % 3) - 1, y, 3, 4);
		}
	}
}
