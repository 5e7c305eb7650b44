/*
 * Holds a table of rectangles read from a binary resource and draws them from the sheet image.
 * load skips a leading int, reads the image name and the region count, then reads four ints per
 * region (x, y, width, height) and narrows them to shorts. The image is loaded only when
 * requested, from the name prefixed with "/".
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteSheet {

	private short[][] regions;

	public SpriteSheet() {}
	
	public SpriteSheet(String name, boolean withImage) throws Exception {
		load(name, withImage);
	}

	public final int getRegionX(int index) {
		return regions[index][0];
	}

	public final int getRegionY(int index) {
		return regions[index][1];
	}

	public final int getRegionWidth(int index) {
		return regions[index][2];
	}

	public final int getRegionHeight(int index) {
		return regions[index][3];
	}
	
	private void load(String path, boolean withImage) throws Exception {
		InputStream resourceStream = getClass().getResourceAsStream(path);
		DataInputStream stream = new DataInputStream(resourceStream);
		try {
			stream.readInt();
			String imageName = stream.readUTF();
			int count = stream.readInt();
			if (withImage) {
				// drawRegion and drawPart need this image, so a sheet loaded without it can serve
				// only the region getters.
				image = Image.createImage(new StringBuffer("/").append(imageName).toString());
			}
			regions = new short[count][];
			for (int i = 0; i < count; i++) {
				short[] region = new short[] { (short) stream.readInt(), (short) stream.readInt(), (short) stream.readInt(), (short) stream.readInt() };
				regions[i] = region;
			}
		} finally {
			stream.close();
		}
	}

	public final void unload() {
		image = null;
		regions = null;
	}

	public final void drawRegion(Graphics graphics, int index, int x, int y) {
		graphics.drawRegion(image, regions[index][0], regions[index][1], regions[index][2], regions[index][3], Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	public final void drawPart(Graphics graphics, int index, int x, int y, int w, int h, int dx, int dy) {
		try {
			// Draws a w by h window offset by dx and dy inside the region, anchored with 0; an
			// unknown index is silently skipped.
			graphics.drawRegion(image, regions[index][0] + dx, regions[index][1] + dy, w, h, Sprite.TRANS_NONE, x, y, 0);
			return;
		} catch (ArrayIndexOutOfBoundsException ex) {
			return;
		}
	}
	
	public Image image;
}
