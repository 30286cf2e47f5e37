/*
 * Wraps an MIDP Graphics held in the public graphics field, which callers must set before any
 * drawing call, and routes coordinates through a static adjust step before delegating to it. The
 * adjust mapping returns its argument unchanged, so every drawing call reaches Graphics with the
 * caller's values, apart from the one-pixel upward shift on text. Image calls skip the adjust step
 * when the shared static mode equals 1, text and rectangle calls choose per call through a
 * boolean, and the remaining shape calls always adjust.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class CanvasGraphics {

	/**
	 * Shared by every instance; only the value 1 is tested, and only by the two image methods, to
	 * bypass adjust.
	 */
	private static int mode = 73;
	public Graphics graphics;

	public static void setMode(int newMode) {
		mode = newMode;
	}

	// Identity coordinate mapping
	private static int adjust(int i) {
        return i;
    }

	/**
	 * Inverse of adjust; as that mapping is the identity, it returns i as given.
	 */
	public static int unadjust(int i) {
		return i;
	}

	public final void drawImage(Image image, int x, int y, int anchor) {
		if (mode != 1) {
			x = adjust(x);
			y = adjust(y);
		}
		graphics.drawImage(image, x, y, anchor);
	}

	public final void drawImageRegion(Image image, int x, int y, int width, int height, int transform, int dx, int dy, int anchor) {
		if (mode != 1) {
			dx = adjust(dx);
			dy = adjust(dy);
		}
		// TRANS_NONE over the whole image draws it at dx, dy without a region.
		if (transform == Sprite.TRANS_NONE && x == 0 && y == 0 && width == image.getWidth() && height == image.getHeight()) {
			graphics.drawImage(image, dx, dy, anchor);
			return;
		}
		graphics.drawRegion(image, x, y, width, height, transform, dx, dy, anchor);
	}

	public final void drawText(String text, int x, int y, int anchor) {
		x = adjust(x);
		y = adjust(y);
		// Text is drawn one pixel above the requested y, so y 10 reaches drawString as 9.
		graphics.drawString(text, x, y - 1, anchor);
	}

	/**
	 * Same as drawText, but the caller decides whether coordinates pass through adjust; the
	 * one-pixel shift applies either way.
	 */
	public final void drawTextAdjusted(String text, int x, int y, int anchor, boolean adjust) {
		if (adjust) {
			x = adjust(x);
			y = adjust(y);
		}
		graphics.drawString(text, x, y - 1, anchor);
	}

	public final void fillRectangle(int x, int y, int width, int height) {
		x = adjust(x);
		y = adjust(y);
		width = adjust(width);
		height = adjust(height);
		graphics.fillRect(x, y, width, height);
	}

	public final void fillRectAdjusted(int x, int y, int width, int height, boolean adjust) {
		if (adjust) {
			x = adjust(x);
			y = adjust(y);
			width = adjust(width);
			height = adjust(height);
		}
		graphics.fillRect(x, y, width, height);
	}

	public final void drawRectangle(int x, int y, int width, int height) {
		x = adjust(x);
		y = adjust(y);
		width = adjust(width);
		height = adjust(height);
		graphics.drawRect(x, y, width, height);
	}

	public final void drawRectAdjusted(int x, int y, int width, int height, boolean adjust) {
		if (adjust) {
			x = adjust(x);
			y = adjust(y);
			width = adjust(width);
			height = adjust(height);
		}
		graphics.drawRect(x, y, width, height);
	}

	public final void drawLine(int x1, int y1, int x2, int y2) {
		x1 = adjust(x1);
		y1 = adjust(y1);
		x2 = adjust(x2);
		y2 = adjust(y2);
		graphics.drawLine(x1, y1, x2, y2);
	}

    public final void translate(int x, int y) {
        graphics.translate(x, y);
    }

	public final int getTranslationY() {
		return graphics.getTranslateY();
	}

	public final void setClipRect(int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
	}

	public final void setFont(Font font) {
		graphics.setFont(font);
	}

	public final void setColor(int color) {
		graphics.setColor(color);
	}

	public final void setRgbColor(int r, int g, int b) {
		graphics.setColor(r, g, b);
	}
	
}
