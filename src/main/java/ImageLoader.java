import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Loads the game's images by id from "/img/id.png". An image that does not ship is a blank,
 * see-through placeholder of the size the layouts assume for icons and buttons.
 */
public final class ImageLoader {
	public static final int PLACEHOLDER_SIZE = 27;

	private static Hashtable cache = new Hashtable();

	public static Image load(int id) {
		return load(id, false);
	}

	/** With keep set the image is held and later loads of the same id share it. */
	public static Image load(int id, boolean keep) {
		Integer key = new Integer(id);
		// A held image is returned even when keep is not set.
		Image image = (Image) cache.get(key);
		if (image != null) {
			return image;
		}
		try {
			image = Image.createImage("/img/" + id + ".png");
		} catch (Exception e) {
			image = Image.createRGBImage(new int[PLACEHOLDER_SIZE * PLACEHOLDER_SIZE], PLACEHOLDER_SIZE, PLACEHOLDER_SIZE, true);
		}
		// Without keep, every call decodes a fresh image.
		if (keep) {
			cache.put(key, image);
		}
		return image;
	}

	public static Image[] loadFrames(int[] ids, boolean keep) {
		// Frames come back in the order of ids.
		Image[] frames = new Image[ids.length];
		for (int i = 0; i < ids.length; i++) {
			frames[i] = load(ids[i], keep);
		}
		return frames;
	}
}
