/*
 * Drawing helpers over MIDP Graphics: cropping one cell of a sheet by clipping, right-aligned
 * digit strings, text split into fixed-width chunks, and outlined text.
 */
package brivevel;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Painter {

	static void drawImageClipped(Graphics g, Image image, int srcX, int srcY, int x, int y, int width, int height) {
		// The image is shifted so that (srcX, srcY) lands at (x, y) and only the clip rectangle
		// shows. The clip is then reset to the full screen, even when the image is null.
		g.setClip(x, y, width, height);
		if(image != null)
			g.drawImage(image, x - srcX, y - srcY, Graphics.TOP
					| Graphics.LEFT);
		else
			System.out.println("error in DrawImage ,the null img is "+image);

		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
	}

	static void drawFrameSprite(Graphics g, Image image, int digitWidth, int digitHeight, int spacing, int value, int x, int y, boolean drawZero) {
		if (value < 10) {
			if (value == 0 && !drawZero) { 
				return;
			}

			drawImageClipped(g, image, value * digitWidth, 0, x, y, digitWidth, digitHeight);
		} else {
			// Digits go right to left: 305 at x 100 with width 8 and spacing 1 draws 5 at 100, 0
			// at 91 and 3 at 82.
			drawImageClipped(g, image, value % 10 * digitWidth, 0, x, y, digitWidth, digitHeight);
			drawFrameSprite(g, image, digitWidth, digitHeight, spacing, value / 10, x - spacing - digitWidth, y, false);
		}

	}

	static void drawWrappedText(Graphics g, String text, int x, int y, int lineLength) {
		g.setColor(0);

		// Text is split by character count, not by words, with 18 pixels per line, and anchor 20
		// is TOP | LEFT. 25 characters at lineLength 10 give lines of 10, 10 and 5.
		for(int line = 0; line < (text.length() / lineLength + (text.length() % lineLength != 0 ? 1 : 0)); ++line) {
			g.drawString(text.substring(line * lineLength, (line + 1) * lineLength > text.length() ? text.length() : (line + 1) * lineLength), x, y + line * 18, 20);
		}

	}

	static void drawWrappedTextColor(Graphics g, String text, int x, int y, int lineLength, int textColor) {
		g.setColor(textColor);

		for(int line = 0; line < (text.length() / lineLength + (text.length() % lineLength != 0 ? 1 : 0)); ++line) {
			g.drawString(text.substring(line * lineLength, (line + 1) * lineLength > text.length() ? text.length() : (line + 1) * lineLength), x, y + line * 18, 20);
		}

	}

	public static void drawOutlinedText(Graphics g, int colorCommon, int color, String text, int x, int y, int anchor) {
		// color paints the four one-pixel offsets that form the outline; colorCommon fills the
		// centre.
		g.setColor(color);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.setColor(colorCommon);
		g.drawString(text, x, y, anchor);
	}
}
