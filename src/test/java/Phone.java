import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the game once in MicroEmulator without a window, stops its loop, and then drives the
 * canvas step by step: keys in, time on, a paint to check that the screen draws.
 */
public final class Phone {
	public static MainCanvas canvas;

	public static synchronized MainCanvas start() {
		if (canvas == null) {
			Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "GameMidlet",
					"--propertiesjad", "GameMidlet.jad" });
			for (int i = 0; i < 200 && (GameMidlet.game == null || GameMidlet.game.canvas == null); i++) {
				sleep(50);
			}
			canvas = GameMidlet.game.canvas;
		}
		canvas.stop();
		return canvas;
	}

	private static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** Runs the game for ms milliseconds in 20 ms steps. */
	public static void run(int ms) {
		for (int t = 0; t < ms; t += 20) {
			canvas.update(20);
		}
	}

	/** Presses and releases a key, with a step between. */
	public static void press(int keyCode) {
		canvas.keyPressed(keyCode);
		run(40);
		canvas.keyReleased(keyCode);
		run(40);
	}

	/** Presses the soft key that carries command. */
	public static void command(int command) {
		canvas.key(command, 3);
		run(40);
	}

	/** Paints the screen into an image and returns it. */
	public static Image paint() {
		Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
		Graphics g = image.getGraphics();
		canvas.paint(g);
		return image;
	}
}
