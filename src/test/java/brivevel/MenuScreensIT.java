/*
 * Runs the title menu and each of its sub-screens in one MIDlet: entry cycling, help scrolling,
 * the about text, the high-score rows, and the options with their saved music flag. The helpers
 * leave and frame wait for the menu to redraw, so each pixel check sees a frame drawn after the
 * last key. The last test edits ScoreStore.scores directly and restores it afterwards.
 */
package brivevel;

import static brivevel.Emulator.canvas;
import static brivevel.Emulator.count;
import static brivevel.Emulator.open;
import static brivevel.Emulator.press;
import static brivevel.Emulator.shows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The title menu and its sub-screens: help, about, high scores, options. */
public class MenuScreensIT {
	@BeforeClass
	public static void start() {
		Emulator.start();
	}

	/**
	 * Presses the key that closes a sub-screen, then waits for two fresh menu frames so that the
	 * next check does not read the old screen.
	 */
	private static void leave(int key) {
		press(key);
		Emulator.waitFor("the title menu", () -> !canvas.titleScreen.active);
		frame();
	}

	private static void frame() {
		int n = canvas.titleScreen.frameCount;
		// Waiting for two frames past n, not one, makes sure that at least one whole frame was
		// drawn after the change.
		Emulator.waitFor("a menu frame", () -> canvas.titleScreen.frameCount > n + 1);
	}

	@Test
	public void leftAndRightCycleTheSixEntriesAndSelectOpensOne() {
		GameView menu = canvas.titleScreen;
		int first = menu.screenMode;
		// Odd steps press 54 and even steps press -4; the check after each step shows that both
		// move forward one entry, wrapping after six.
		for (int i = 1; i <= 6; i++) {
			press(i % 2 == 0 ? -4 : 54);
			assertEquals((first + i) % 6, menu.screenMode);
		}
		// After six steps the mode is back at first, so -3 goes back to first + 5 and 52 goes back
		// one more, to first + 4.
		press(-3);
		assertEquals((first + 5) % 6, menu.screenMode);
		press(52);
		assertEquals((first + 4) % 6, menu.screenMode);
		press(-4);
		press(-4);
		assertEquals(first, menu.screenMode);
		open(1);
		assertTrue(menu.active);
		leave(-5);
		open(2);
		// Leaving with -6 returns to the menu with entry 2 still selected.
		leave(-6);
		assertEquals(2, menu.screenMode);
	}

	@Test
	public void helpIsWrappedAndScrollsIn18PixelStepsWithinItsBounds() {
		open(1);
		GameView menu = canvas.titleScreen;
		frame();
		// 71 characters, 8 a line: 9 lines 18 px apart
		int top = menu.cursorY;
		// The ninth line, k = 8, must show more than 10 white pixels, and the tenth line's strip
		// must be empty.
		shows("the ninth help line", n -> n > 10, 0xffffff, 28, top + 8 * 18, 140, 14);
		assertEquals(0, count(canvas.buffer, 0xffffff, 28, top + 9 * 18, 140, 14));
		// Up moves the text down 18 px for each press while it starts above y 24; the next press
		// is held at that limit.
		for (int y = top; y < 24; y += 18) {
			press(-1);
			assertEquals(y + 18, menu.cursorY);
		}
		int lowest = menu.cursorY;
		press(-1);
		assertEquals(lowest, menu.cursorY);
		// the text fits above the bottom edge, so down does not move it up
		press(-2);
		assertEquals(lowest, menu.cursorY);
		leave(-7);
	}

	@Test
	public void aboutShowsTheCompanyLines() {
		// No black pixels appear before the about screen opens, so the later count comes from the
		// about text.
		assertEquals(0, count(canvas.buffer, 0x000000, 0, 0, 176, 208));
		open(2);
		frame();
		shows("the company lines", n -> n > 100, 0x000000, 9, 4, 120, 170);
		leave(-5);
	}

	@Test
	public void highScoresShowTheTopFiveOfTen() {
		// Rows are drawn from the stored order, not sorted: the first five entries, 12345, 999,
		// 50, 7 and 0, are shown, and 40000 in entry 5 is not shown.
		int[] values = {12345, 999, 50, 7, 0, 40000, 3, 2, 1, 0};
		for (int i = 0; i < 10; i++) {
			ScoreStore.scores[i * 2] = (byte) (values[i] >> 8);
			ScoreStore.scores[i * 2 + 1] = (byte) values[i];
		}
		open(3);
		frame();
		// each row: the rank digit, then the score's digits right to left from x 95, 6 px each
		int[] digits = {5, 3, 2, 1, 1};
		for (int row = 0; row < 5; row++) {
			// Each glyph counts as a full 6 by 7 white block; for example, row 0 shows the rank
			// plus 12345, which is 6 glyphs times 42, or 252 pixels.
			int pixels = (1 + digits[row]) * 6 * 7;
			shows("high-score row " + row, n -> n == pixels, 0xffffff, 0, 40 + row * 15, 110, 7);
		}
		assertEquals("no sixth row", 0, count(canvas.buffer, 0xffffff, 0, 40 + 5 * 15, 110, 7));
		leave(-5);
	}

	@Test
	public void optionsSwitchTheMusicSaveItAndCycleTheAiSkill() throws Exception {
		GameView menu = canvas.titleScreen;
		open(4);
		// Up moves the cursor back to option 0, the music switch.
		if (menu.optionIndex != 0) {
			press(-1);
		}
		assertFalse(GameCanvas.musicPlaying);
		press(-4);
		assertTrue(GameCanvas.musicPlaying);
		assertEquals(Player.STARTED, canvas.player.getState());
		// Leaving with select stores the music flag as byte 0 of record 1 of "dfop6", which is 1
		// now and 0 after the second visit.
		leave(-5);
		assertEquals(1, RecordStore.openRecordStore("dfop6", false).getRecord(1)[0]);
		open(4);
		press(-3);
		assertFalse(GameCanvas.musicPlaying);
		assertFalse(Player.STARTED == canvas.player.getState());
		// Down moves to option 1, where right adds 1 to hintIndex mod 6 and two lefts leave it at
		// hint + 5 mod 6.
		press(-2);
		assertEquals(1, menu.optionIndex);
		int hint = GameEngine.hintIndex;
		press(-4);
		assertEquals((hint + 1) % 6, GameEngine.hintIndex);
		press(-3);
		press(-3);
		assertEquals((hint + 5) % 6, GameEngine.hintIndex);
		leave(-7);
		assertEquals(0, RecordStore.openRecordStore("dfop6", false).getRecord(1)[0]);
	}

	@Test
	public void scoresRankInDescendingOrderAndTiesGoBelow() throws Exception {
		// The table is cloned and restored at the end so that the other tests see the scores that
		// were there before.
		byte[] saved = ScoreStore.scores.clone();
		java.util.Arrays.fill(ScoreStore.scores, (byte) 0);
		// 400 appears twice: the second 400 is ranked below the first, and 30000 goes to the top.
		for (int s : new int[] {300, 500, 400, 400, 30000}) {
			GameEngine.highScores.addScore((short) s);
		}
		for (int i = 0; i < 6; i++) {
			// Six tens compete for the last five slots, so one is dropped and the table stays at
			// ten entries.
			GameEngine.highScores.addScore((short) 10);
		}
		int[] expected = {30000, 500, 400, 400, 300, 10, 10, 10, 10, 10};
		for (int i = 0; i < 10; i++) {
			assertEquals(expected[i], (ScoreStore.scores[i * 2] & 255) << 8 | ScoreStore.scores[i * 2 + 1] & 255);
		}
		ScoreStore.saveScores();
		assertArrayEquals(ScoreStore.scores, RecordStore.openRecordStore("df406", false).getRecord(1));
		ScoreStore.scores = saved;
	}
}
