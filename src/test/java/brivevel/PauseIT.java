/*
 * Pauses a running game with the left soft key and checks that play halts, and that the pause rows
 * switch the AI hint and the sound. It checks that closing with the right soft key saves the sound
 * flag, and that pauseApp opens the same menu. Last, it checks that going back to the title stores
 * the score and clears it.
 */
package brivevel;

import static brivevel.Emulator.canvas;
import static brivevel.Emulator.press;
import static brivevel.Emulator.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class PauseIT {
	@BeforeClass
	public static void start() {
		Emulator.startPlaying();
		// Ten frames of play are waited for, so the pause below stops a game that is already
		// moving.
		Emulator.frames(10);
	}

	private static void cursorTo(int row) {
		// Down is pressed until the pause cursor is on row; until fails after 100 presses.
		Emulator.until("row " + row + " of the pause menu", () -> press(-2), () -> GameEngine.menuCursor == row);
	}

	@Test
	public void thePauseMenuResumesSwitchesSoundAndAiAndGoesBackToTheTitle() throws Exception {
		press(-6);
		assertTrue(GameEngine.pauseMenu);
		int tick = GameEngine.frameTick;
		// If the frame counter is unchanged after 100 ms, the game thread is not stepping play
		// while paused.
		Thread.sleep(100);
		assertEquals("the game stands still", tick, GameEngine.frameTick);
		assertEquals(0, GameEngine.menuCursor);
		// Up from row 0 wraps to row 3, the AI hint row; one more up below reaches row 2, the
		// sound row.
		press(-1);
		assertEquals(3, GameEngine.menuCursor);
		int hint = GameEngine.hintIndex;
		press(-5);
		assertEquals((hint + 1) % 6, GameEngine.hintIndex);
		press(-1);
		boolean sound = GameCanvas.musicPlaying;
		press(-5);
		assertEquals(!sound, GameCanvas.musicPlaying);
		// the right soft key closes the menu and saves the sound setting
		press(-7);
		assertFalse(GameEngine.pauseMenu);
		// The saved byte matches the current sound flag: 1 for on, 0 for off.
		assertEquals(GameCanvas.musicPlaying ? 1 : 0, RecordStore.openRecordStore("dfop6", false).getRecord(1)[0]);
		Emulator.frames(5);
		// the MIDlet being paused opens the menu too; resume closes it
		DFMIDlet.instance.pauseApp();
		assertTrue(GameEngine.pauseMenu);
		cursorTo(0);
		press(-5);
		assertFalse(GameEngine.pauseMenu);
		Emulator.frames(5);
		// back to the title records the score
		press(-6);
		cursorTo(1);
		// The score is raised just before selecting row 1, so the value checked in the top slot is
		// known.
		GameScene.score += 4321;
		int score = GameScene.score;
		press(-5);
		waitFor("the title menu", () -> canvas.screen == 0);
		assertEquals(score, (ScoreStore.scores[0] & 255) << 8 | ScoreStore.scores[1] & 255);
		// The score is cleared after it has been recorded.
		assertEquals(0, GameScene.score);
	}
}
