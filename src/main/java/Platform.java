import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The phone as the game sees it: screen size, the text table, soft keys and their commands, key
 * codes, records, app properties and resources.
 */
public final class Platform {
	/** Key codes the phones send for the left and right soft keys. */
	public static final int SOFT_LEFT = -6;
	public static final int SOFT_RIGHT = -7;

	public static Canvas canvas;

	/**
	 * Defaults until setScreen reads the real canvas size.
	 */
	private static int width = 240;
	private static int height = 320;

	private static Hashtable texts;

	private static Hashtable labels = new Hashtable();

	/** Command ids on the left and right soft key, -1 for none. */
	public static int[] softkeys = { -1, -1 };

	/** The key held down; only its repeats are passed on. */
	public static int heldKey;

	public static void setScreen(Canvas c) {
		canvas = c;
		width = c.getWidth();
		height = c.getHeight();
	}

	public static int getWidth() {
		return width;
	}

	public static int getHeight() {
		return height;
	}

	/** Gap kept between panels and the screen edges: half the soft key bar. */
	public static int getMargin() {
		return softkeyHeight() >> 1;
	}

	public static int getFontHeight() {
		return Resources.font.getHeight();
	}

	public static int softkeyHeight() {
		return Resources.font.getHeight() + 4;
	}

	/**
	 * Reads the text table once: one "id=text" line per text; "\n" inside a text stays as the two
	 * characters and breaks the line where Menu shows it.
	 */
	public static String getText(int id) {
		if (texts == null) {
			// Set before reading, so a failed read is never tried again and unknown ids give "".
			texts = new Hashtable();
			try {
				InputStream in = Platform.class.getResourceAsStream("/text.txt");
				InputStreamReader reader = new InputStreamReader(in, "UTF-8");
				StringBuffer line = new StringBuffer();
				int c;
				do {
					c = reader.read();
					if (c == '\n' || c == -1) {
						String s = line.toString();
						int eq = s.indexOf('=');
						// Skips lines without a key before '=' and lines starting with '#'. The id
						// is trimmed; the text after '=' is kept as it is.
						if (eq > 0 && s.charAt(0) != '#') {
							texts.put(Integer.valueOf(s.substring(0, eq).trim()), s.substring(eq + 1));
						}
						line.setLength(0);
					} else if (c != '\r') {
						line.append((char) c);
					}
				} while (c != -1);
				reader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		String s = (String) texts.get(new Integer(id));
		return s == null ? "" : s;
	}

	/** Puts args[n] where the template holds {n}. */
	public static String format(String template, String[] args) {
		StringBuffer out = new StringBuffer(template);
		for (int n = 0; n < args.length; n++) {
			String mark = "{" + n + "}";
			int at;
			while ((at = out.toString().indexOf(mark)) >= 0) {
				out.delete(at, at + mark.length());
				out.insert(at, args[n]);
			}
		}
		return out.toString();
	}

	public static void clearCommands() {
		softkeys[0] = -1;
		softkeys[1] = -1;
	}

	/**
	 * Slot 0 asks for the left soft key and any other slot for the right one; a command whose key
	 * is taken goes to the other key.
	 */
	public static void setCommand(int id, int slot) {
		int side = slot == 0 ? 0 : 1;
		// When the asked key already holds another command, this one takes the other key and
		// replaces what that key held.
		if (softkeys[side] != -1 && softkeys[side] != id) {
			side = 1 - side;
		}
		softkeys[side] = id;
	}

	/** Gives a command the label text textId; a negative textId keeps the label it has. */
	public static void addCommand(int id, int textId, Image icon, int flags) {
		if (textId >= 0) {
			labels.put(new Integer(id), getText(textId));
		}
	}

	public static String getLabel(int id) {
		String label = (String) labels.get(new Integer(id));
		return label != null ? label : "";
	}

	/**
	 * Turns a soft key into its command: returns the command id, or -1 when the key is no soft
	 * key or carries none.
	 */
	public static int getCommand(int keyCode) {
		int side = keyCode == SOFT_LEFT ? 0 : keyCode == SOFT_RIGHT ? 1 : -1;
		if (side < 0) {
			return -1;
		}
		return softkeys[side];
	}

	/** A command taken stops the repeats of the key held down. */
	public static void stopKeyRepeat(int command) {
		// keyRepeated passes nothing more until a key is pressed again.
		heldKey = 0;
	}

	/**
	 * The keypad character of a key: digits, '*' and '#' as they are, the joystick as '2', '8',
	 * '4', '6' and '5'; 0 for any other key.
	 */
	public static int getKeyChar(int keyCode) {
		// Keypad keys send their character as the key code.
		if (keyCode >= '0' && keyCode <= '9' || keyCode == '*' || keyCode == '#') {
			return keyCode;
		}
		int action;
		try {
			action = canvas.getGameAction(keyCode);
		} catch (Exception e) {
			// Codes the canvas cannot map count as no key.
			return 0;
		}
		switch (action) {
			case Canvas.UP:
				return '2';
			case Canvas.DOWN:
				return '8';
			case Canvas.LEFT:
				return '4';
			case Canvas.RIGHT:
				return '6';
			case Canvas.FIRE:
				return '5';
		}
		return 0;
	}

	/** The digit of a key, -1 for a key that has none. */
	public static int getDigit(int keyCode) {
		int c = getKeyChar(keyCode);
		return c >= '0' && c <= '9' ? c - '0' : -1;
	}

	public static byte[] readRecord(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			// Only record 1 is used. A missing or empty store gives null.
			byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
			store.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	public static void saveRecord(String name, byte[] data, int flags) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			// The first save adds record 1; later saves overwrite it.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** App property id, read from the descriptor as "Prop-id". */
	public static String getProp(int id) {
		return GameMidlet.game.getAppProperty("Prop-" + id);
	}

	public static DataInputStream openResource(String name) {
		InputStream in = Platform.class.getResourceAsStream(name);
		return in == null ? null : new DataInputStream(in);
	}
}
