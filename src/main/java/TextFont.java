import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// One font and one colour; draws single lines and blocks wrapped to a width.
public final class TextFont {

	private Font font;

	private int colour;

	public int height;

	// Lines of the last wrapped block
	public int lineCount;

	public TextFont(Font font, int colour) {
		this.font = font;
		this.colour = colour;
		height = font.getHeight();
	}

	public final void draw(Graphics g, StringBuffer text, int x, int y, int anchor) {
		// VCENTER is not allowed for text: centre by hand, and give a missing edge its default
		if ((anchor & Graphics.VCENTER) != 0) {
			// A font 14 pixels high moves the text up 7 pixels.
			y -= height / 2;
			anchor &= ~Graphics.VCENTER;
		}
		// drawString throws IllegalArgumentException when one direction has no edge.
		if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
			anchor |= Graphics.TOP;
		}
		if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
			anchor |= Graphics.LEFT;
		}
		g.setFont(font);
		g.setColor(colour);
		g.drawString(text.toString(), x, y, anchor);
	}

	public final void drawChar(Graphics g, char ch, int x, int y) {
		g.setFont(font);
		g.setColor(colour);
		g.drawChar(ch, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final int textWidth(StringBuffer text) {
		return font.stringWidth(text.toString());
	}

	public final void clear() {
		lineCount = 0;
	}

	public final void drawWrapped(Graphics g, StringBuffer text, int x, int y, int width) {
		drawLines(g, text, x, y, width, 0, Integer.MAX_VALUE, true, false);
	}

	// Returns the number of lines; with draw false it only measures
	public final int drawWrapped(Graphics g, StringBuffer text, int x, int y, int width, int firstLine, boolean draw, boolean centred) {
		return drawLines(g, text, x, y, width, firstLine, Integer.MAX_VALUE, draw, centred);
	}

	public final void drawTextScrolled(Graphics g, StringBuffer text, int x, int y, int width, int firstLine, int maxLines) {
		drawLines(g, text, x, y, width, firstLine, maxLines, true, false);
	}

	// Breaks the text at newlines and between words; line i stands at y + i * height,
	// and only lines firstLine .. firstLine + maxLines - 1 are drawn.
	private int drawLines(Graphics g, StringBuffer text, int x, int y, int width, int firstLine, int maxLines, boolean draw, boolean centred) {
		String s = text.toString();
		StringBuffer line = new StringBuffer();
		int count = 0;
		int start = 0;
		// "<=" makes an empty text one empty line, and a trailing break one more empty line.
		while (start <= s.length()) {
			int end = s.indexOf('\n', start);
			if (end < 0) {
				end = s.length();
			}
			line.setLength(0);
			int pos = start;
			while (pos < end) {
				int space = s.indexOf(' ', pos);
				// A space past the break belongs to a later line.
				if (space < 0 || space > end) {
					space = end;
				}
				String word = s.substring(pos, space);
				// The first word of a line always goes in, so a word wider than width runs over
				// instead of being split.
				if (line.length() > 0 && font.stringWidth(line.toString() + " " + word) > width) {
					// count rises for hidden lines too, so later lines keep their y and measuring
					// returns the total.
					drawLine(g, line, x, y, count++, firstLine, maxLines, draw, centred);
					line.setLength(0);
				} else if (line.length() > 0) {
					line.append(' ');
				}
				line.append(word);
				pos = space + 1;
			}
			drawLine(g, line, x, y, count++, firstLine, maxLines, draw, centred);
			start = end + 1;
		}
		lineCount = count;
		return count;
	}

	private void drawLine(Graphics g, StringBuffer line, int x, int y, int index, int firstLine, int maxLines, boolean draw, boolean centred) {
		// Lines are not moved up: with firstLine 2 the first drawn line stands at y + 2 * height,
		// so the caller shifts y.
		if (draw && index >= firstLine && index - firstLine < maxLines) {
			// Centred, x is the line's centre.
			draw(g, line, x, y + index * height, centred ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT);
		}
	}
}
