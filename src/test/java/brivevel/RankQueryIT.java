/*
 * Opens the rank menu from the title with the # key. It covers three entries: sending the best
 * score's rank query, asking for a typed rank, and going back to the game. Each send fails in the
 * emulator, and failToSend walks the sender screen back to the menu. The tests share the menu and
 * sender taken once at startup.
 */
package brivevel;

import static brivevel.Emulator.current;
import static brivevel.Emulator.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rank query that # opens on the title menu; its SMS is never sent here. */
public class RankQueryIT {
	static HighScoreMenu menu;
	static SmsSendScreen2 sender;

	@BeforeClass
	public static void start() {
		Emulator.start();
		// The menu and its sender are fetched once; every test opens and walks the same two
		// objects.
		menu = DFMIDlet.instance.infoScreen;
		sender = menu.sender;
	}

	private static void openMenu() {
		// Key 35 is the # character.
		Emulator.press(35);
		waitFor("the rank menu", () -> current() == menu);
		// The right soft key is pressed until the menu is on its first page, so a page left open
		// by an earlier test does not matter.
		Emulator.until("the rank menu's first page", () -> menu.keyPressed(-7), () -> menu.mode == 0);
	}

	private static void choose(int row) {
		Emulator.until("row " + row + " of the rank menu", () -> menu.keyPressed(-2), () -> menu.selected == row);
		menu.keyPressed(-5);
	}

	/** The send fails here: the screen reports it; back, then exit, returns to the rank menu. */
	private static void failToSend() {
		waitFor("the send screen", () -> current() == sender && sender.stage == 0);
		// The left command sends. The screen then moves to stage 1 and relabels that command to
		// the same label that GameOverIT checks on the revive screen.
		sender.commandAction(sender.leftCommand, sender);
		waitFor("the failure report", () -> sender.stage == 1);
		assertEquals("\u91cd\u8bd5", sender.leftCommand.getLabel());
		// In stage 1, right returns to stage 0, and a second right leaves with result 2.
		sender.commandAction(sender.rightCommand, sender);
		assertEquals(0, sender.stage);
		sender.commandAction(sender.rightCommand, sender);
		waitFor("the rank menu", () -> current() == menu);
		assertEquals(2, sender.result);
	}

	@Test
	public void currentScoreRankOffersToSendTheBestScore() {
		// Best score bytes of 3 and 20 give 3 << 8 | 20, which is 788, the last field of the
		// message checked below.
		ScoreStore.scores[0] = 3;
		ScoreStore.scores[1] = 20;
		openMenu();
		choose(0);
		assertEquals(1, menu.mode);
		menu.keyPressed(-5);
		assertEquals("577 dfxms_ms,39,10024,24,788", sender.message);
		assertEquals("558851", sender.number);
		failToSend();
		// a retry sends again and fails again
		menu.keyPressed(53);
		waitFor("the send screen", () -> current() == sender);
		sender.commandAction(sender.leftCommand, sender);
		waitFor("the failure report", () -> sender.stage == 1);
		sender.commandAction(sender.leftCommand, sender);
		waitFor("the second failure report", () -> sender.stage == 1);
		sender.commandAction(sender.rightCommand, sender);
		sender.commandAction(sender.rightCommand, sender);
		waitFor("the rank menu", () -> current() == menu);
		menu.keyPressed(-7);
		assertEquals(0, menu.mode);
	}

	@Test
	public void queryARankIgnoresAnEmptyOrZeroRank() {
		openMenu();
		choose(1);
		TextBox box = menu.queryBox;
		waitFor("the rank box", () -> current() == box);
		// The rank box accepts at most four characters.
		assertEquals(4, box.getMaxSize());
		String before = sender.message;
		for (String rank : new String[] {"", "0"}) {
			// An empty or zero rank leaves the box showing and the message unchanged.
			box.setString(rank);
			menu.commandAction(menu.okCommand, box);
			assertSame(box, current());
			assertEquals(before, sender.message);
		}
		// A valid rank, such as 12, becomes the last field of the query message.
		box.setString("12");
		menu.commandAction(menu.okCommand, box);
		assertEquals("577 dfxms_ss,39,10024,24,12", sender.message);
		failToSend();
		choose(1);
		waitFor("the rank box", () -> current() == menu.queryBox);
		// Back on the rank box returns to the menu without sending.
		menu.commandAction(menu.backCommand, menu.queryBox);
		waitFor("the rank menu", () -> current() == menu);
	}

	@Test
	public void backToGameReturnsToTheCanvas() {
		openMenu();
		choose(2);
		waitFor("the game canvas", () -> current() == Emulator.canvas);
	}
}
