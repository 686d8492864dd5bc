/*
 * Checks the MIDlet's state on launch: the canvas is showing, the game thread is running, the
 * title menu is being redrawn, and the menu art and title music are loaded. A last check confirms
 * that the magenta hint is drawn only when the canvas is painted, not into the back buffer.
 */
package brivevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class LaunchIT {
	@BeforeClass
	public static void start() {
		Emulator.start();
	}

	@Test
	public void showsTheTitleMenuWithTheRankHint() {
		GameCanvas canvas = Emulator.canvas;
		assertSame(canvas, Emulator.current());
		assertTrue(canvas.thread.isAlive());
		int frames = canvas.titleScreen.frameCount;
		// Waiting for more than five new frames shows that the thread is drawing the menu, not
		// only alive.
		Emulator.waitFor("the menu to be redrawn", () -> canvas.titleScreen.frameCount > frames + 5);
		assertEquals(0, canvas.screen);
		assertFalse(canvas.titleScreen.active);
		assertNotNull(GameView.bufferImage);
		assertNotNull(GameView.backgroundImage);
		assertNotNull(GameView.titleImage);
		assertNotNull(GameView.arrowImage);
		assertNotNull(GameScene.iconImage);
		assertNotNull("title music", canvas.player);
		// the hint is drawn over the buffer when the canvas is painted
		Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
		canvas.paint(screen.getGraphics());
		// At least 21 pixels near 0xcc00cc have to appear on the painted image.
		assertTrue(Emulator.count(screen, 0xcc00cc, 0, 0, canvas.getWidth(), canvas.getHeight()) > 20);
		// The 176 by 208 buffer holds none of that colour, so the hint comes only from paint.
		assertEquals(0, Emulator.count(canvas.buffer, 0xcc00cc, 0, 0, 176, 208));
	}
}
