import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static image helpers: loading a PNG from the jar, translucent fills and region copies.
 */
public class ImageLoader {
	public static Image load(String path) {
		try {
			return Image.createImage(path);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Fills the rectangle with the ARGB colour, alpha included. */
	public static void fillAlphaRect(Graphics g, int x, int y, int w, int h, int argb) {
		if (w <= 0 || h <= 0) {
			return;
		}
		int[] row = new int[w];
		for (int i = 0; i < w; i++) {
			row[i] = argb;
		}
		for (int j = 0; j < h; j++) {
			g.drawRGB(row, 0, w, x, y + j, w, 1, true);
		}
	}

	/** Copies a region of img so that its bottom-right corner lands at (x, y). */
	public static void drawRegion(Graphics g, Image img, int x, int y, int srcX, int srcY, int w, int h, int transform) {
		g.drawRegion(img, srcX, srcY, w, h, transform, x, y, Graphics.BOTTOM | Graphics.RIGHT);
	}
}
