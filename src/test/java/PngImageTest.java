/*
 * Loads PngImage resources once the MIDlet has started. A paletted image must take a new palette,
 * and a non-png or missing resource must throw with its path in the message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PngImageTest {

	@Test
	public void aPalettedPngTakesNewColoursAndAnythingElseIsRefused() throws Exception {
		Phone.start();
		Phone.menuState(3);
		PngImage png = new PngImage("/palette.png");
		png.setPalette(new int[] { 0xff0000, 0xffff00 });
		Image image = png.toImage();
		int[] argb = new int[4];
		// A scan length of 2 reads the 2x2 block row by row, so index 2 is the bottom-left pixel.
		image.getRGB(argb, 0, 2, 0, 0, 2, 2);
		assertEquals(0xff0000, argb[0] & 0xffffff);
		assertEquals(0xffff00, argb[1] & 0xffffff);
		assertEquals(0xffff00, argb[2] & 0xffffff);
		try {
			new PngImage("/m1_en");
			fail("a text table is no png");
		} catch (Exception e) {
			assertEquals("Not a png file:/m1_en", e.getMessage());
		}
		try {
			new PngImage("/none.png");
			fail("no such resource");
		} catch (Exception e) {
			assertEquals("Could not load png file:/none.png", e.getMessage());
		}
	}
}
