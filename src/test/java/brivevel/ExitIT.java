/*
 * Starts the MIDlet on the title menu, turns the music on, and then chooses the exit entry. It
 * checks that the game thread ends, the player stops, and the emulator no longer holds this
 * MIDlet.
 */
package brivevel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

public class ExitIT {
	@BeforeClass
	public static void start() {
		Emulator.start();
	}

	@Test
	public void exitStopsTheMusicAndDestroysTheMidlet() throws Exception {
		GameCanvas canvas = Emulator.canvas;
		DFMIDlet midlet = DFMIDlet.instance;
		GameCanvas.musicPlaying = true;
		Emulator.waitFor("the title music", () -> canvas.player.getState() == Player.STARTED);
		// Left is pressed until the menu reaches entry 5, the exit entry; until fails after 100
		// presses.
		Emulator.until("the exit entry", () -> Emulator.press(-3), () -> canvas.titleScreen.screenMode == 5);
		Emulator.hold(-5);
		Emulator.waitFor("the MIDlet to be destroyed", () -> DFMIDlet.instance == null);
		// The join is bounded so that a thread that does not stop fails the next assertion instead
		// of hanging the run.
		canvas.thread.join(10000);
		assertFalse(canvas.thread.isAlive());
		assertFalse(canvas.player.getState() == Player.STARTED);
		assertNotSame(midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
	}
}
