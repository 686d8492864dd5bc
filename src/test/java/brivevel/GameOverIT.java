/*
 * Lets the armour run out so that the revive prompt appears. The SMS send, which fails in the
 * emulator, is tried twice before giving up. The test then resumes through the pause menu that
 * hiding the canvas raised, and checks that the score reaches the first high-score slot and the
 * record store.
 */
package brivevel;

import static brivevel.Emulator.canvas;
import static brivevel.Emulator.current;
import static brivevel.Emulator.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameOverIT {
	@BeforeClass
	public static void start() {
		Emulator.start();
		Emulator.newGame();
	}

	@Test
	public void whenTheArmourRunsOutTheReviveSmsFailsAndTheGameEndsWithTheScoreRecorded() throws Exception {
		SmsSendScreen billing = canvas.billing;
		String prompt = "\u53d1\u9001\u4e00\u6761\u77ed\u4fe1\uff0c\u53d6\u5f97\u98de\u673a\u590d\u6d3b\u7684\u673a\u4f1a";
		// With only 2 left, the next hits empty the armour, and the game shows the billing screen.
		PlayerShip.timeLeft = 2;
		waitFor("the revive prompt", () -> current() == billing);
		assertTrue(billing.text.startsWith(prompt));
		assertEquals("YOUR_SMS_ORDER_CODE_RELIVE", billing.payload);
		// the game waits on the prompt: the score stands still
		GameScene.score += 1234;
		int score = GameScene.score;
		billing.keyPressed(-6);
		waitFor("the send to fail", () -> "\u8fd4\u56de".equals(billing.rightLabel));
		assertEquals("\u91cd\u8bd5", billing.leftLabel);
		assertTrue(billing.text.startsWith("\u77ed\u4fe1\u53d1\u9001\u5931\u8d25"));
		// Pressing the left soft key on the failure screen brings back the prompt, which is a
		// retry.
		billing.keyPressed(-6);
		waitFor("the prompt again", () -> billing.text.startsWith(prompt));
		billing.keyPressed(-6);
		waitFor("the send to fail again", () -> "\u8fd4\u56de".equals(billing.rightLabel));
		// The right soft key gives up on reviving and hands the display back to the canvas.
		billing.keyPressed(-7);
		waitFor("the game", () -> current() == canvas);
		waitFor("the failure image", () -> PlayerShip.deathCounter > 1 && PlayerShip.gameOverImage != null);
		// the prompt hid the canvas, which raised the pause menu: resume
		assertTrue(GameEngine.pauseMenu);
		// Up is pressed until the pause cursor is on row 0, the resume row.
		Emulator.until("resume", () -> Emulator.press(-1), () -> GameEngine.menuCursor == 0);
		Emulator.press(-5);
		waitFor("the title menu", () -> canvas.screen == 0 && PlayerShip.deathCounter == 0);
		// Scores are two bytes, high byte first; for example 1300 is stored as 5 and 20, and 5 <<
		// 8 | 20 gives back 1300.
		assertEquals(score, (ScoreStore.scores[0] & 255) << 8 | ScoreStore.scores[1] & 255);
		// Record 1 of the "df406" store must hold exactly the in-memory score bytes, so the score
		// was saved as well as ranked.
		assertArrayEquals(ScoreStore.scores, RecordStore.openRecordStore("df406", false).getRecord(1));
	}
}
