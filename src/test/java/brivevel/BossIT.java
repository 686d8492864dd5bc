/*
 * Runs the first level in the emulator until its boss arrives, then checks one boss through its
 * whole life in a single pass: the arrival tick and type, the halted scroll and the claimed lanes,
 * the firing and smoke, the shoot-down and score, and the level's end. Each step reads the same
 * boss wave and GameEngine's static counters, so the steps must stay in this order.
 */
package brivevel;

import static brivevel.Emulator.canvas;
import static brivevel.Emulator.press;
import static brivevel.Emulator.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class BossIT {
	@BeforeClass
	public static void start() {
		Emulator.startPlaying();
	}

	@Test
	public void theBossArrivesAtItsTickFiresSmokesAndEndsTheLevelWhenShotDown() {
		GameScene scene = canvas.stage.scene;
		EnemyWave boss = scene.boss;
		// Boss records take four entries per level: entry 0 is checked below as the boss's type
		// and entry 3 as its arrival tick.
		int tick = EnemyWave.spawnData[GameEngine.levelIndex * 4 + 3];
		waitFor("the boss", () -> boss.state == 1);
		// Arrival may trail the tick by up to nine frames, because waitFor polls only every 5 ms.
		assertTrue(GameEngine.frameTick > tick && GameEngine.frameTick < tick + 10);
		assertNotNull(GameScene.tileFrames[0][9]);
		assertEquals(EnemyWave.spawnData[GameEngine.levelIndex * 4], boss.enemy.typeId);
		// scrolling stops and the other enemies are cleared
		int scroll = canvas.stage.tickAccum;
		Emulator.frames(10);
		assertEquals(scroll, canvas.stage.tickAccum);
		assertEquals(boss.enemy.index, scene.lanes[0]);
		assertEquals(boss.enemy.index, scene.lanes[1]);
		assertEquals(-1, scene.lanes[2]);
		waitFor("the boss's first pattern", () -> boss.enemy.power == EnemyWave.fireTable[GameEngine.levelIndex][1]);
		waitFor("its bullets", () -> scene.firstBullet != -1);
		// paused, with no bullet in flight: the random fireballs (style 21) still come at timer 30
		press(-6);
		// While paused, one runLoop call is made by hand so the scene steps with no bullet in
		// flight before the fireball is spawned.
		scene.runLoop();
		boss.enemy.frameTimer = 30;
		Bullet.spawnEffect(scene, boss.enemy, (byte) 21, false, (byte) 0);
		assertTrue("a fireball", scene.firstBullet != -1);
		press(-7);
		// weak: it smokes
		boss.enemy.health = (short) (GameData.objects[boss.enemy.typeId].hp / 4 - 1);
		waitFor("smoke", () -> boss.counter > 0);
		int score = GameScene.score;
		Emulator.shootDownBoss();
		assertEquals(2, boss.state);
		// The check is at least rather than equal because other kills made meanwhile also add to
		// the score.
		assertTrue(GameScene.score >= score + GameData.objects[boss.enemy.typeId].score);
		waitFor("the boss to explode", () -> boss.state == 3);
		assertTrue(PlayerShip.dying);
		int y = PlayerShip.shipY;
		Emulator.frames(3);
		assertTrue("the ship climbs out", PlayerShip.shipY < y);
		waitFor("the end of the level", () -> canvas.stage.upgradeScreen);
		// Clearing the level moves levelCode from 0 to 1.
		assertEquals(1, GameEngine.levelCode);
	}
}
