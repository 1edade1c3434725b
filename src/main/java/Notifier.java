import javax.microedition.lcdui.Display;

/**
 * Draws the player's attention to a popup: a short vibration.
 */
public final class Notifier {
	public static final Notifier instance = new Notifier();

	public final void signal() {
		// A 150 ms vibration on the running MIDlet's display.
		Display.getDisplay(GameMidlet.game).vibrate(150);
	}
}
