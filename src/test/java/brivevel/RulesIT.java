/*
 * Checks rules the other tests rely on, on the title menu of a running MIDlet. setLevel maps each
 * levelCode, taken mod 5, to a script, a random mode and a world. The same method sets the upgrade
 * flag and the 50 armour. Both SMS screens' private wrapText must break text the same way.
 */
package brivevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules the jobs rest on, checked on the title menu of a running MIDlet. */
public class RulesIT {
	@BeforeClass
	public static void start() {
		Emulator.start();
	}

	@Test
	public void theLevelCodePicksTheScriptAndEveryOtherLevelOpensTheUpgradeScreen() {
		GameEngine stage = Emulator.canvas.stage;
		// remainder 0: lev2, 1 and 3: random stitches, 2: lev3, 4: lev1
		int[] index = {1, 3, 2, 3, 0};
		int[] random = {0, 1, 0, 2, 0};
		for (int code = 0; code < 10; code++) {
			GameEngine.levelCode = code;
			// The flag is cleared before each call so that the check sees only what this setLevel
			// call sets.
			stage.upgradeScreen = false;
			stage.setLevel();
			assertEquals(index[code % 5], GameEngine.levelIndex);
			assertEquals(random[code % 5], stage.randomMode);
			assertEquals(code / 5, GameEngine.worldIndex);
			assertEquals(code != 0, stage.upgradeScreen);
			assertEquals(50, PlayerShip.timeLeft);
			assertEquals(code % 5 == 1 || code % 5 == 3, GameEngine.isRandomLevel());
			assertEquals(!GameEngine.isRandomLevel(), GameEngine.isFixedLevel());
		}
		// In Java, -1 % 5 is -1, which matches no table entry, so levelIndex keeps 0 from code 9.
		GameEngine.levelCode = -1;
		stage.setLevel();
		assertEquals("keeps the last level", 0, GameEngine.levelIndex);
		assertFalse(GameEngine.isFixedLevel() || GameEngine.isRandomLevel());
		// resetState runs so that the later tests do not start from these changed level fields.
		stage.resetState();
	}

	@SuppressWarnings("unchecked")
	private static Vector<String> wrap(Class<?> screen, String text, int width) throws Exception {
		// wrapText is private and static, so it is reached through reflection and invoked with a
		// null receiver.
		Method m = screen.getDeclaredMethod("wrapText", String.class, Font.class, int.class, String.class);
		m.setAccessible(true);
		return (Vector<String>) m.invoke(null, text, Font.getDefaultFont(), width, " ,?!");
	}

	@Test
	public void bothSmsScreensWrapAtBreakCharactersNewlinesAndTheWidth() throws Exception {
		Font font = Font.getDefaultFont();
		String words = "send one, get one more?";
		// The width fits "send one, get " exactly, so the first break has to come at that space.
		int width = font.stringWidth("send one, get ");
		for (Class<?> screen : new Class<?>[] {SmsSendScreen.class, SmsSendScreen2.class}) {
			Vector<String> lines = wrap(screen, words, width);
			assertEquals(screen + ": " + lines, "send one, get ", lines.get(0));
			assertEquals(words, String.join("", lines));
			for (String line : lines) {
				assertTrue(font.stringWidth(line) <= width);
			}
			// A newline ends a line and is not kept in either piece.
			assertEquals("[ab, cd]", wrap(screen, "ab\ncd", width).toString());
			// no break character: cut at the width
			String word = "abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz";
			lines = wrap(screen, word, width);
			assertTrue(lines.size() > 1);
			assertEquals(word, String.join("", lines));
			// With no break character, the first line is the longest prefix that fits: adding one
			// more letter goes over the width.
			assertTrue(font.stringWidth(lines.get(0)) <= width && font.stringWidth(lines.get(0) + word.charAt(lines.get(0).length())) > width);
		}
	}
}
