/*
 * Draws a vertically scrolling tile map through a ring buffer image 256 pixels high. The 420-byte
 * map holds 70 rows of 6 cells. generate or loadFromFile fills the map and prerenders 8 rows.
 * drawScrolled adds one row when needed and draws the buffer twice to cover the wrap.
 */
package brivevel;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollBackground {

	static Image backImage;
	static Image[] tiles;
	byte[] map;
	int rowIndex;
	Graphics screenGraphics;
	static Graphics tileGraphics;
	static short tileSize = 256;
	GameCanvas game;

	public ScrollBackground(GameCanvas game) {
		this.game = game;
		tiles = new Image[4];
		screenGraphics = GameCanvas.bufferGraphics;
		map = new byte[420];
		game.resources.loadForStage(5);
	}

	final void drawScrolled(int scrollOffset) {

		if ((scrollOffset >> 5) >= rowIndex) {
			drawRow();
		}
		screenGraphics.drawImage(backImage, 0, -tileSize + scrollOffset % tileSize,
				Graphics.TOP | Graphics.LEFT);
		if (scrollOffset % tileSize <= GameData.screenHeight) {
			screenGraphics.drawImage(backImage, 0, scrollOffset % tileSize,
					Graphics.TOP | Graphics.LEFT);
		}
	}

	private void drawRow() {
		// Rows past 69 are ignored, since 70 * 6 + 5 = 425 exceeds 420.
		if (rowIndex * 6 + 5 > 420) {
			return;
		}
		for (byte i = 0; i < 6; i++) {
			// A cell value of 12 selects tiles[1] at source x 64; row 0 goes to y 224, and row 8
			// wraps back to y 224.
			Painter.drawImageClipped(tileGraphics, tiles[map[rowIndex * 6
					+ i] / 10], map[rowIndex  * 6 + i] % 10 * 32, 0, i << 5, (7 - rowIndex % 8) << 5, 32, 32);
		}
		rowIndex++;
	}

	final void generate() {
		for (int i = 0; i < 420; i++) {
			map[i] = (byte) (10 + Math.abs(GameEngine.random.nextInt()) % 3);
		}
		rowIndex = 0;
		while (rowIndex < 8) {
			drawRow();
		}
	}

	final void loadFromFile() {
		try {
			InputStream inputStream = getClass().getResourceAsStream("/bg" + (GameEngine.levelIndex + 1) + ".dat");
			new DataInputStream(inputStream).readFully(map);
			inputStream.close();
		} catch (Exception e) {
		}
		rowIndex = 0;
		while (rowIndex < 8) {
			drawRow();
		}
	}
}
