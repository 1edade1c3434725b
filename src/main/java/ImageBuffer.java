/*
 * Wraps an MIDP Image and, only when the image is mutable, its Graphics for drawing onto it. An
 * optional clip size set by resetClip overrides the width and height this class reports and limits
 * the graphics clip to the top-left region. readPixels copies ARGB pixels straight from the image
 * through getRGB.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageBuffer {
	Image image;
	Graphics graphics;
	int[] rowBuffer;
	int[][] pixelGrid;
	int offsetX;
	int offsetY;
	int clipWidth;
	int clipHeight;

	public ImageBuffer(Image source) {
		this.image = source;
		// Immutable images have no Graphics, so graphics stays null for them and resetClip skips
		// the clip call.
		if (this.image.isMutable()) {
			this.graphics = this.image.getGraphics();
		}

	}

	public ImageBuffer(int width, int height) {
		this.image = Image.createImage(width, height);
		this.graphics = this.image.getGraphics();
	}

	public ImageBuffer(int resourceId) {
		this(ImageLoader.load(resourceId));
	}

	public final void resetClip(int mode, int width, int height) {
		this.offsetX = 0;
		this.offsetY = 0;
		// A zero width or height means no clip: getWidth and getHeight then fall back to the image
		// size, and the graphics clip covers the whole image.
		this.clipWidth = width;
		this.clipHeight = height;
		if (this.image.isMutable()) {
			if (this.hasClip()) {
				this.graphics.setClip(0, 0, width, height);
			} else {
				this.graphics.setClip(0, 0, this.image.getWidth(), this.image.getHeight());
			}
		}

	}

	public final boolean hasClip() {
		return this.clipWidth != 0 && this.clipHeight != 0;
	}

	public final int getHeight() {
		// For example, clipHeight 0 on a 120-pixel-tall image reports 120.
		return this.clipHeight != 0 ? this.clipHeight : this.image.getHeight();
	}

	public final void readPixels(int[] target, int offset, int scanLength, int x, int y, int width, int height) {
		if (this.hasClip()) {
		}

		this.image.getRGB(target, offset, scanLength, x, y, width, height);
	}

	public final int getWidth() {
		return this.clipWidth != 0 ? this.clipWidth : this.image.getWidth();
	}
}
