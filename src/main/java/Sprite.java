import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image or a set of frames drawn centred on a point. An animation shows one frame for a
 * number of loops of LOOP_MS each (-1 loops for ever); state 3 strikes the sprite through with a
 * dark diagonal line.
 */
public final class Sprite {
	public static final int LOOP_MS = 400;

	/** Where drawAt draws: the screen being painted. */
	public static Graphics graphics;

	private Image[] frames;

	private int frame;

	private int loops = -1;

	private int time;

	private int state;

	private boolean looping;

	public Sprite(Image image) {
		this(new Image[] { image }, true);
	}

	public Sprite(Image image, boolean looping) {
		this(new Image[] { image }, looping);
	}

	public Sprite(Image[] frames, boolean looping) {
		this.frames = frames;
		this.looping = looping;
	}

	public Sprite(int imageId) {
		this(ImageLoader.load(imageId, true));
	}

	public final void setAnimation(int frameIndex, int loops, boolean restart) {
		setFrame(frameIndex);
		// A sprite made without looping plays once, whatever loops asks for.
		this.loops = looping ? loops : 1;
		if (restart) {
			// Without restart the time already spent keeps counting toward the end.
			time = 0;
		}
	}

	public final void setFrame(int index) {
		if (frames != null && frames.length > 0) {
			// Any index wraps: 5 over 3 frames shows frame 2, and -1 shows frame 1.
			frame = Math.abs(index) % frames.length;
		}
	}

	public final void setState(int state) {
		this.state = state;
	}

	public final void update(int ms) {
		time += ms;
	}

	public final boolean isFinished() {
		// loops -1 never finishes; loops 2 finishes after 800 ms.
		return loops >= 0 && time >= loops * LOOP_MS;
	}

	public final void paint(Graphics g, int x, int y) {
		// After dispose, paint draws nothing.
		if (frames == null || frames[frame] == null) {
			return;
		}
		Image image = frames[frame];
		// x and y are the centre: a 20 by 10 image at (50, 50) starts at (40, 45).
		g.drawImage(image, x - image.getWidth() / 2, y - image.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
		if (state == 3) {
			g.setColor(0x404040);
			// The line runs from the bottom-left corner to the top-right one.
			g.drawLine(x - image.getWidth() / 2, y + image.getHeight() / 2, x + image.getWidth() / 2, y - image.getHeight() / 2);
		}
	}

	public final void drawAt(int x, int y) {
		// graphics must be set to the screen being painted before this is called.
		paint(graphics, x, y);
	}

	public final int getWidth() {
		// Zero after dispose.
		return frames == null ? 0 : frames[frame].getWidth();
	}

	public final int getHeight() {
		return frames == null ? 0 : frames[frame].getHeight();
	}

	public final int getHalfWidth() {
		return getWidth() / 2;
	}

	/** The anchor is the centre of the frame. */
	public final int getAnchorX() {
		return getWidth() / 2;
	}

	public final int offsetY() {
		return getHeight() / 2;
	}

	public final void dispose() {
		frames = null;
	}
}
