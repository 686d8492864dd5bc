/*
 * Plays the first level and checks the ship's movement limits, the volley shapes at weapon levels
 * 0 and 3, and the trading of hits and kills. A second test calls MathUtil's angle, trigonometry,
 * overlap and random helpers with fixed inputs. The game is started with the default armour, so
 * the hit check can see the armour drop below 50.
 */
package brivevel;

import static brivevel.Emulator.canvas;
import static brivevel.Emulator.hold;
import static brivevel.Emulator.release;
import static brivevel.Emulator.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayIT {
	@BeforeClass
	public static void start() {
		Emulator.start();
		Emulator.newGame();
	}

	/** Holds key until the ship stops at the edge it moves to; returns the ship's last position. */
	private static int moveToEdge(int key, boolean horizontal) {
		// The key stays held while the position is sampled every three frames. When two samples
		// match, the ship has stopped at the edge.
		hold(key);
		int[] last = {-1};
		Emulator.until("the edge", () -> {
			last[0] = horizontal ? PlayerShip.shipX : PlayerShip.shipY;
			Emulator.frames(3);
		}, () -> last[0] == (horizontal ? PlayerShip.shipX : PlayerShip.shipY));
		release(key);
		// Positions are kept in tenths of a pixel; for example, a left edge of 80 gives 8, within
		// the range of 6 to 10 that is checked.
		return last[0] / 10;
	}

	/** Offsets from the ship of the player's plain shots in flight, read while the game moves them. */
	private static Set<Integer> volley() {
		Set<Integer> offsets = new TreeSet<>();
		GameScene scene = canvas.stage.scene;
		int steps = 0;
		// The walk is capped at shots.length steps because the game thread relinks the list during
		// the walk, and a changed link could otherwise loop forever.
		for (byte i = scene.firstShot; i != -1 && steps++ < scene.shots.length; i = scene.shots[i].next) {
			if (scene.shots[i].type == 0) {
				offsets.add(scene.shots[i].posX - PlayerShip.shipX);
			}
		}
		return offsets;
	}

	@Test
	public void theShipMovesFiresVolleysByWeaponLevelAndTradesHits() {
		int left = moveToEdge(-3, true);
		assertTrue(left >= 6 && left <= 10);
		int right = moveToEdge(54, true);
		assertTrue(right >= 166 && right <= 170);
		int top = moveToEdge(50, false);
		assertTrue(top >= 6 && top <= 10);
		int bottom = moveToEdge(-2, false);
		assertTrue(bottom >= 198 && bottom <= 202);
		hold(52);
		// An x of 880 is 88 px, the middle of the 176 px wide screen.
		waitFor("the ship at the centre", () -> PlayerShip.shipX <= 880);
		release(52);
		Emulator.frames(60);
		// At weapon level 0, the plain shots sit 45 on each side of the ship; at level 3 there are
		// five, 90 apart.
		waitFor("a volley of two", () -> volley().equals(new TreeSet<>(java.util.Arrays.asList(-45, 45))));
		GameScene.weaponLevel = 3;
		Emulator.frames(60);
		waitFor("a volley of five", () -> volley().equals(new TreeSet<>(java.util.Arrays.asList(-180, -90, 0, 90, 180))));
		GameScene.weaponLevel = 0;
		GameScene scene = canvas.stage.scene;
		waitFor("enemy bullets", () -> scene.firstBullet != -1);
		// A timeLeft under 50 means an enemy bullet has hit the ship; the armour is then raised so
		// that later hits do not end the game.
		waitFor("a hit on the ship", () -> PlayerShip.timeLeft < 50);
		PlayerShip.timeLeft = 10000;
		waitFor("an enemy shot down", () -> GameScene.score > 0);
	}

	@Test
	public void anglesStepBy10DegreesAndBoxesOverlapWhenTheyTouch() {
		// Angles are in steps of 10 degrees, with negative y pointing up; for example, (0, -5)
		// gives 9, or 90 degrees, and (10, 10) gives 31.
		assertEquals(9, MathUtil.angleOf(0, -5));
		assertEquals(27, MathUtil.angleOf(0, 5));
		assertEquals(0, MathUtil.angleOf(10, 0));
		assertEquals(18, MathUtil.angleOf(-10, 0));
		assertEquals(5, MathUtil.angleOf(10, -10));
		assertEquals(13, MathUtil.angleOf(-10, -10));
		assertEquals(23, MathUtil.angleOf(-10, 10));
		assertEquals(31, MathUtil.angleOf(10, 10));
		// Sine and cosine are scaled by 1000, so step 6 (60 degrees) gives a cosine of 500.
		assertEquals(1000, MathUtil.sinOf((byte) 9));
		assertEquals(-1000, MathUtil.sinOf((byte) -9));
		assertEquals(-1000, MathUtil.cosOf((byte) 18));
		assertEquals(500, MathUtil.cosOf((byte) 6));
		// Boxes whose edges just touch, 10 apart with sizes of 5 each, count as overlapping; at 11
		// apart they do not.
		assertTrue(MathUtil.overlaps(0, 0, 5, 5, 10, 10, 5, 5));
		assertFalse(MathUtil.overlaps(0, 0, 5, 5, 11, 0, 5, 5));
		assertFalse(MathUtil.overlaps(0, 0, 5, 5, 0, -11, 5, 5));
		int seed = MathUtil.seed;
		// A range of 0 gives 0 and leaves the seed unchanged; for any other range, the result lies
		// in [0, range).
		assertEquals(0, MathUtil.randomBelow(7, 0));
		assertEquals(seed, MathUtil.seed);
		int r = MathUtil.randomBelow(7, 36);
		assertTrue(r >= 0 && r < 36);
	}
}
