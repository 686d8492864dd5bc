package brivevel;

import static brivevel.Emulator.canvas;
import static brivevel.Emulator.press;
import static brivevel.Emulator.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** A boss that is left alive past the 10000-step end of its path row goes round it again. */
public class BossPathIT {
	@BeforeClass
	public static void start() {
		Emulator.startPlaying();
	}

	@Test
	public void aBossAliveForOver10100StepsKeepsMovingAndFiringAndCanBeShotDown() {
		EnemyWave boss = canvas.stage.scene.boss;
		waitFor("the boss to settle on its long run", () -> boss.state == 1 && boss.pathIndex == 4 && boss.enemy.age > 150);
		// paused, so the game thread does not step the counters meanwhile: skip ahead to 300
		// steps before the end of the row, keeping the age in step with the step counter
		press(-6);
		assertTrue(GameEngine.pauseMenu);
		boss.stepIndex = 9700;
		boss.enemy.age = 9641;
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed, true));
		try {
			press(-5);
			assertFalse(GameEngine.pauseMenu);
			waitFor("the path to start over", 10000, () -> boss.pathIndex == 0);
			int x = boss.enemy.posX;
			int y = boss.enemy.posY;
			int shots = boss.shotTimer;
			waitFor("over 10100 steps", 10000, () -> boss.pathIndex == 4 && boss.stepIndex > 40);
			assertTrue(boss.enemy.posX != x || boss.enemy.posY != y);
			assertTrue(boss.shotTimer > shots);
			waitFor("its bullets", () -> canvas.stage.scene.firstBullet != -1);
			Emulator.shootDownBoss();
			waitFor("the end of the level", () -> canvas.stage.upgradeScreen);
		} finally {
			System.setErr(err);
		}
		assertEquals("", printed.toString());
	}
}
