/*
 * Turns a set of items into wrapped lines, keeps the selection and scroll, and holds each key's
 * effect until update hands it out once. A caller runs setup, addItem or addOption, setCommand and
 * setBounds, then show, then feeds handleKey and polls update every frame and calls paint. Fonts,
 * frame and cursor are static and shared by every menu through setSkin, and no layout or painting
 * happens until the item font is set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A box of text: a list to choose from (kind 0) or a text to read (kind 1), with a title and up
 * to two soft key commands. update returns {0, command} for a command and {1, item id} for a
 * chosen item, null while nothing happened.
 */
public final class Menu {
	/**
	 * Shared by every menu; refresh and paint do nothing while it is null.
	 */
	public static BitmapFont font;

	private static BitmapFont titleFont;

	/**
	 * Drawn only when it is a Sprite.
	 */
	private static Object frame;

	private static Object cursor;

	private int kind;

	/** Bit 0 centres the lines, bit 1 centres the text in the box. */
	private int align;

	private int style;

	private String title;

	private String[] texts;

	/**
	 * Values of option items; only the first is shown, after the label.
	 */
	private String[][] values;

	private Object[] icons;

	/**
	 * What update returns in {1, id} when an item is chosen.
	 */
	private int[] ids;

	/**
	 * One past the highest index added; gaps have null texts and lay out as empty lines.
	 */
	private int count;

	/**
	 * Command ids on the left and right sides, -1 for none; slots holds the slot each command
	 * asked for.
	 */
	private int[] commands = { -1, -1 };

	private int[] slots = new int[2];

	private int x;

	private int y;

	private int width;

	private int height;

	private int selected;

	private int scroll;

	/**
	 * The last command that arrived and that update has not yet returned.
	 */
	private int pendingCommand = -1;

	private boolean pendingSelect;

	/** Lines of the laid out text and the item each belongs to. */
	private String[] lines = new String[0];

	private int[] lineItems = new int[0];

	public static void setSkin(Object menuFrame, BitmapFont titleFace, BitmapFont itemFace, Object menuCursor) {
		frame = menuFrame;
		titleFont = titleFace;
		font = itemFace;
		cursor = menuCursor;
	}

	/**
	 * capacity is only the first size, since addItem grows the arrays. Items, title and commands
	 * are cleared; lines stay until the next refresh.
	 */
	public final void setup(int kind, int capacity, int align) {
		this.kind = kind;
		this.align = align;
		texts = new String[capacity];
		values = new String[capacity][];
		icons = new Object[capacity];
		ids = new int[capacity];
		count = 0;
		title = null;
		commands[0] = commands[1] = -1;
		selected = 0;
		scroll = 0;
	}

	/** Style 2 leaves the background to the caller; other styles draw the menu's own box. */
	public final void setStyle(int style) {
		this.style = style;
	}

	public final void setTitle(String title, Object icon, int align) {
		this.title = title;
	}

	public final void addItem(int index, int itemKind, String text, Object icon, int id) {
		grow(index);
		texts[index] = text;
		icons[index] = icon;
		ids[index] = id;
		values[index] = null;
		// Adding at an index that is already used replaces that item.
		count = Math.max(count, index + 1);
		refresh();
	}

	/** An item that shows its value beside its label, like "Easy 50 pts". */
	public final void addOption(int index, String label, Object icon, String[] optionValues, Object valueIcon, int id) {
		addItem(index, 0, label, icon, id);
		// Set after addItem, which clears values, so the layout runs again.
		values[index] = optionValues;
		refresh();
	}

	/**
	 * Grows each array to exactly index + 1, keeping the existing entries.
	 */
	private void grow(int index) {
		if (index < texts.length) {
			return;
		}
		String[] newTexts = new String[index + 1];
		String[][] newValues = new String[index + 1][];
		Object[] newIcons = new Object[index + 1];
		int[] newIds = new int[index + 1];
		System.arraycopy(texts, 0, newTexts, 0, texts.length);
		System.arraycopy(values, 0, newValues, 0, values.length);
		System.arraycopy(icons, 0, newIcons, 0, icons.length);
		System.arraycopy(ids, 0, newIds, 0, ids.length);
		texts = newTexts;
		values = newValues;
		icons = newIcons;
		ids = newIds;
	}

	public final void setCommand(int id, int slot) {
		// The left side is used when it is free, already holds this id, or asked for the same
		// slot; otherwise the right side is used. setCommand(0, 0) then setCommand(5, 1) gives
		// left 0 and right 5, and a third command replaces the right one.
		int side = commands[0] == -1 || commands[0] == id || slots[0] == slot ? 0 : 1;
		commands[side] = id;
		slots[side] = slot;
	}

	public final void setSize(int w, int h) {
		width = w;
		height = h;
		refresh();
	}

	public final void setBounds(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		setSize(w, h);
	}

	public final int getX() {
		return x;
	}

	public final int getY() {
		return y;
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	private int lineHeight() {
		return font.getHeight() + 2;
	}

	private int titleHeight() {
		return title == null ? 0 : titleFont.getHeight() + 4;
	}

	/** Height the menu needs at width w, at most maxHeight. */
	public final int measureHeight(int w, int maxHeight) {
		width = w;
		refresh();
		return Math.min(maxHeight, titleHeight() + lines.length * lineHeight() + 6);
	}

	/** Lays the items out again in lines that fit the width. */
	public final void refresh() {
		if (font == null || width <= 0) {
			return;
		}
		String[] outLines = new String[64];
		int[] outItems = new int[64];
		int n = 0;
		for (int i = 0; i < count; i++) {
			String text = texts[i] == null ? "" : texts[i];
			if (values[i] != null && values[i].length > 0) {
				text = text + "  " + values[i][0];
			}
			if (icons[i] instanceof Image[] && ((Image[]) icons[i]).length > 0) {
				text = text.length() == 0 ? " " : text;
			}
			int start = 0;
			// Items split at the two characters backslash and n; the next paragraph starts 2 past
			// the mark, and a mark at the end yields an empty line.
			while (start <= text.length()) {
				int brk = text.indexOf("\\n", start);
				String para = text.substring(start, brk < 0 ? text.length() : brk);
				// 12 px less than the box, leaving 6 px on each side for the text paint draws at
				// px + 6.
				String[] wrapped = wrap(para, width - 12);
				for (int k = 0; k < wrapped.length; k++) {
					// Doubles both output arrays when the first 64 lines are full.
					if (n == outLines.length) {
						String[] grownLines = new String[n * 2];
						int[] grownItems = new int[n * 2];
						System.arraycopy(outLines, 0, grownLines, 0, n);
						System.arraycopy(outItems, 0, grownItems, 0, n);
						outLines = grownLines;
						outItems = grownItems;
					}
					outLines[n] = wrapped[k];
					outItems[n++] = i;
				}
				if (brk < 0) {
					break;
				}
				start = brk + 2;
			}
		}
		lines = new String[n];
		lineItems = new int[n];
		System.arraycopy(outLines, 0, lines, 0, n);
		System.arraycopy(outItems, 0, lineItems, 0, n);
	}

	/**
	 * Greedy wrapping. A line grows while it still fits, then breaks at its last space after the
	 * start when text remains. A single character wider than w still takes one character, so the
	 * loop always moves on. Lines are trimmed, spaces after a break are skipped, and empty text
	 * gives one empty line.
	 */
	private static String[] wrap(String text, int w) {
		String[] out = new String[text.length() + 1];
		int n = 0;
		int start = 0;
		while (start < text.length()) {
			int end = start;
			int lastSpace = -1;
			while (end < text.length() && font.stringWidth(text.substring(start, end + 1)) <= w) {
				if (text.charAt(end) == ' ') {
					lastSpace = end;
				}
				end++;
			}
			if (end < text.length() && lastSpace > start) {
				end = lastSpace;
			} else if (end == start) {
				end++;
			}
			out[n++] = text.substring(start, end).trim();
			start = end;
			while (start < text.length() && text.charAt(start) == ' ') {
				start++;
			}
		}
		if (n == 0) {
			out[n++] = "";
		}
		String[] result = new String[n];
		System.arraycopy(out, 0, result, 0, n);
		return result;
	}

	/** Makes this the menu the soft keys serve: its commands go on them. */
	public final void show() {
		// The soft keys are cleared first, so only this menu's commands remain; pending input and
		// scroll start over.
		Platform.clearCommands();
		for (int side = 0; side < 2; side++) {
			if (commands[side] != -1) {
				Platform.setCommand(commands[side], slots[side]);
			}
		}
		pendingCommand = -1;
		pendingSelect = false;
		scroll = 0;
		refresh();
	}

	public final void select(int index) {
		// With no items, min gives -1 and the clamp leaves selection 0.
		selected = Math.max(0, Math.min(index, count - 1));
	}

	public final void close() {
		Platform.clearCommands();
		pendingCommand = -1;
		pendingSelect = false;
	}

	public final void handleKey(int key, int type) {
		// A command replaces any command not yet taken, and releases are ignored. Up and down wrap
		// in a list: 4 items with item 0 selected, up gives (0 - 1 + 4) % 4 = 3. A text box
		// scrolls between 0 and the last full page. Select reacts to presses only, not repeats.
		if (type == 3) {
			pendingCommand = key;
			return;
		}
		if (type == 1) {
			return;
		}
		int c = Platform.getKeyChar(key);
		if (c == '2' || c == '8') {
			int step = c == '2' ? -1 : 1;
			if (kind == 0 && count > 0) {
				selected = (selected + step + count) % count;
			} else {
				scroll = Math.max(0, Math.min(scroll + step, lines.length - visibleLines()));
			}
		} else if (c == '5' && type == 0) {
			pendingSelect = true;
		}
	}

	private int visibleLines() {
		return Math.max(1, (height - titleHeight() - 6) / lineHeight());
	}

	public final int[] update(int ms) {
		if (pendingCommand != -1) {
			int command = pendingCommand;
			pendingCommand = -1;
			// Command 0 on a list chooses the selected item; every result is returned once and
			// then cleared.
			if (command == 0 && kind == 0 && count > 0) {
				return new int[] { 1, ids[selected] };
			}
			return new int[] { 0, command };
		}
		if (pendingSelect) {
			pendingSelect = false;
			if (kind == 0 && count > 0) {
				return new int[] { 1, ids[selected] };
			}
			// Selecting in a text box fires its left command, if it has one.
			if (commands[0] != -1) {
				return new int[] { 0, commands[0] };
			}
		}
		return null;
	}

	/** Passes a command from the caller, -1 for none, and returns what update returns. */
	public final int[] poll(int command) {
		if (command != -1) {
			handleKey(command, 3);
		}
		return update(0);
	}

	public final void paint(Graphics g) {
		paint(g, x, y);
	}

	public final void paint(Graphics g, int px, int py) {
		if (font == null) {
			return;
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		// The box shrinks to its content but never grows beyond height.
		int h = Math.min(height, titleHeight() + lines.length * lineHeight() + 6);
		if (style != 2) {
			g.setColor(0x1A2A50);
			g.fillRoundRect(px, py, width, h, 10, 10);
			g.setColor(0xC0C8E0);
			g.drawRoundRect(px, py, width - 1, h - 1, 10, 10);
		}
		int ty = py + 3;
		if (title != null) {
			titleFont.drawString(g, title, px + width / 2, ty, Graphics.HCENTER | Graphics.TOP);
			ty += titleHeight();
		}
		int shown = visibleLines();
		if (kind == 0) {
			// Finds the first line of the selected item and moves scroll just enough to show it.
			// With 5 lines shown and that line at 7, scroll 0 becomes max(min(0, 7), 3) = 3.
			int firstLine = 0;
			while (firstLine < lines.length && lineItems[firstLine] != selected) {
				firstLine++;
			}
			scroll = Math.max(Math.min(scroll, firstLine), firstLine - shown + 1);
		}
		// With the centring bit set and fewer lines than fit, the text is moved to the middle of
		// the box.
		if ((align & 2) != 0 && lines.length < shown) {
			ty += (h - (ty - py) - lines.length * lineHeight()) / 2;
		}
		// Lines are clipped to the list area; the caller's clip is restored afterwards.
		g.clipRect(px, ty, width, shown * lineHeight());
		for (int i = scroll; i < lines.length && i < scroll + shown; i++) {
			int ly = ty + (i - scroll) * lineHeight();
			if (kind == 0 && lineItems[i] == selected) {
				g.setColor(0x4060A0);
				g.fillRect(px + 3, ly, width - 6, lineHeight());
				if (cursor instanceof Sprite) {
					((Sprite) cursor).paint(g, px + 6, ly + lineHeight() / 2);
				}
			}
			Object icon = icons[lineItems[i]];
			// An item's icon is drawn once, on its first line.
			if (icon instanceof Image[] && ((Image[]) icon).length > 0 && (i == 0 || lineItems[i - 1] != lineItems[i])) {
				g.drawImage(((Image[]) icon)[0], px + width / 2, ly, Graphics.HCENTER | Graphics.TOP);
			}
			if ((align & 1) != 0) {
				font.drawString(g, lines[i], px + width / 2, ly + 1, Graphics.HCENTER | Graphics.TOP);
			} else {
				font.drawString(g, lines[i], px + 6, ly + 1, Graphics.LEFT | Graphics.TOP);
			}
		}
		g.setClip(clipX, clipY, clipW, clipH);
		if (frame instanceof Sprite && style != 2) {
			((Sprite) frame).paint(g, px + width / 2, py + h / 2);
		}
	}
}
