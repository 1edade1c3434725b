import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: the MIDlet the phone runs. It makes the canvas, which runs the screens.
 */
public final class GameMidlet extends MIDlet {
	public static GameMidlet game;

	/** Set when a screen wants the canvas drawn again at once. */
	public static boolean redraw;

	/** Name texts of the sixteen patience games, in the order GameConfig.startLevel numbers them. */
	private static final int[] LEVEL_NAME_IDS = {
		190, 257, 243, 211, 217, 237, 230, 224, 204, 249, 197, 265, 271, 278, 285, 291
	};

	public MainCanvas canvas;

	protected void startApp() {
		// startApp runs again after a pause, so the canvas is made only once. It is restarted
		// every time.
		if (canvas == null) {
			game = this;
			canvas = new MainCanvas();
			Display.getDisplay(this).setCurrent(canvas);
		}
		canvas.start();
	}

	protected void pauseApp() {
		canvas.stop();
	}

	public void destroyApp(boolean unconditional) {
		canvas.stop();
		// Saved before notifyDestroyed, after which the MIDlet may get no more calls.
		Resources.save();
		notifyDestroyed();
	}

	/** Hands a link to the phone, which opens it once the game has closed. */
	public static void openLink(String url) {
		try {
			game.platformRequest(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final String[][] getLevelNames() {
		// Each name is held in its own one-element array.
		String[][] names = new String[LEVEL_NAME_IDS.length][1];
		for (int i = 0; i < names.length; i++) {
			names[i][0] = Platform.getText(LEVEL_NAME_IDS[i]);
		}
		return names;
	}

	public final String getLevelName(int level) {
		return Platform.getText(LEVEL_NAME_IDS[level]);
	}
}
