import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet read from a pack: image i of the pack, then tables i*3 .. i*3+2.
 * actionFrames: action -> frame ids. frameData: frame id -> {clip, dx, dy, 0, body x1, y1, x2, y2
 * [, attack x1, y1, x2, y2]}, offsets relative to the anchor (the feet). frameMeta: clip ->
 * {x, y, w, h} in the image.
 */
public class Sprite {
	private static final int TRANS_MIRROR = 2;
	public short[][] actionFrames;
	public short[][] frameData;
	public short[][] frameMeta;
	private Image image;

	public Sprite(DataReader reader, int index) {
		image = reader.getImage(index);
		actionFrames = reader.readTable(index * 3);
		frameData = reader.readTable(index * 3 + 1);
		frameMeta = reader.readTable(index * 3 + 2);
	}

	/** Draws frame actionFrames[action][frame]; out-of-range actions or frames draw nothing. */
	public void drawFrame(int x, int y, int action, int frame, int transform, Graphics g) {
		if (action < 0 || action >= actionFrames.length || frame < 0 || frame >= actionFrames[action].length) {
			return;
		}
		drawFrame(x, y, actionFrames[action][frame], transform, g);
	}

	/** Draws one frame by id with its anchor at (x, y); transform 2 mirrors it horizontally. */
	public void drawFrame(int x, int y, int frameId, int transform, Graphics g) {
		if (frameId < 0 || frameId >= frameData.length) {
			return;
		}
		short[] f = frameData[frameId];
		short[] clip = frameMeta[f[0]];
		int dx = (transform & TRANS_MIRROR) != 0 ? -f[1] - clip[2] : f[1];
		// Callers leave clips of their own behind (tile strips, bars), so a frame opens the whole
		// screen again before it draws.
		g.setClip(0, 0, GameListener.SCREEN_WIDTH, GameListener.SCREEN_HEIGHT);
		g.drawRegion(image, clip[0], clip[1], clip[2], clip[3],
				(transform & TRANS_MIRROR) != 0 ? TRANS_MIRROR : 0, x + dx, y + f[2], Graphics.TOP | Graphics.LEFT);
	}
}
