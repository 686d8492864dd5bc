package brivevel;

import static brivevel.Emulator.canvas;
import static brivevel.Emulator.current;
import static brivevel.Emulator.press;
import static brivevel.Emulator.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class UpgradesIT {
	@BeforeClass
	public static void start() {
		Emulator.startPlaying();
		// a repair raises the ship's level to 1, and the upgrade screen shows it in row 4
		GameEngine.selectedSkill = 4;
		press(-5);
		waitFor("the repair", () -> GameScene.weaponLevel == 1);
		Emulator.shootDownBoss();
		waitFor("the upgrade screen", () -> canvas.stage.upgradeScreen);
	}

	@Test
	public void upgradesAreOfferedBySmsWhichFailsHereThenTheNextLevelStarts() throws Exception {
		GameEngine stage = canvas.stage;
		Emulator.frames(2);
		assertArrayEquals(new int[] {0, 0, 0, 0, 0, 0, 0, 0, 1, 1}, stage.upgradeLevels);
		for (int row = 0; row < 5; row++) {
			// each row: its icon and four empty level boxes, but for row 4's one filled box
			int empty = row == 4 ? 3 : 4;
			Emulator.shows("the icon of row " + row, n -> n == 256, 0xaa5adc, 42, 42 + row * 19, 16, 16);
			Emulator.shows("the level boxes of row " + row, n -> n == empty * 14 * 8, 0x000000, 62, 45 + row * 19, 72, 10);
		}
		Emulator.until("the first row", () -> press(-1), () -> stage.selectedSlot == 0);
		press(-1);
		assertEquals(5, stage.selectedSlot);
		press(-2);
		press(-2);
		assertEquals(1, stage.selectedSlot);
		// buying asks for a premium SMS, which is never sent here: no level is added
		SmsSendScreen billing = canvas.billing;
		canvas.keyPressed(-4);
		waitFor("the purchase prompt", () -> current() == billing);
		assertTrue(billing.text.startsWith(stage.skillDescriptions[1]));
		assertEquals("YOUR_SMS_ORDER_CODE_SP1", billing.payload);
		billing.keyPressed(-6);
		waitFor("the send to fail", () -> "\u8fd4\u56de".equals(billing.rightLabel));
		billing.keyPressed(-7);
		waitFor("the game", () -> current() == canvas && !canvas.keyPending);
		Emulator.release(-4);
		assertEquals(0, stage.upgradeLevels[3]);
		// the last row starts the next level: levelCode 1, a random stitch of the three scripts
		Emulator.until("the last row", () -> press(-2), () -> stage.selectedSlot == 5);
		press(53);
		PlayerShip.timeLeft = 100000;
		assertTrue(!stage.upgradeScreen);
		assertEquals(1, GameEngine.levelCode);
		assertEquals("the repair is kept", 1, GameScene.weaponLevel);
		assertEquals(3, GameEngine.levelIndex);
		byte[][] scripts = {NewGameIT.resource("/lev1.dat", 600), NewGameIT.resource("/lev2.dat", 600), NewGameIT.resource("/lev3.dat", 600)};
		for (int at = 0; at < 600; at += 12) {
			byte[] piece = Arrays.copyOfRange(stage.levelData, at, at + 12);
			assertTrue("piece at " + at, Arrays.equals(piece, Arrays.copyOfRange(scripts[0], at, at + 12))
					|| Arrays.equals(piece, Arrays.copyOfRange(scripts[1], at, at + 12))
					|| Arrays.equals(piece, Arrays.copyOfRange(scripts[2], at, at + 12)));
		}
		waitFor("frame 1890", () -> GameEngine.frameTick >= 1890);
		assertEquals("no boss on a random level", 0, stage.scene.boss.state);
		waitFor("the end of the level", () -> stage.upgradeScreen);
		assertEquals(2, GameEngine.levelCode);
	}
}
