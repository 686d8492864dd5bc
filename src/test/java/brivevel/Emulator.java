package brivevel;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts DFMIDlet from the packaged jar in MicroEmulator without a window, as the emulator starts
 * it for a player, and drives it with key presses. One MIDlet per test class: the game keeps its
 * state in static fields.
 */
final class Emulator {
	static GameCanvas canvas;

	static void start() {
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "brivevel.DFMIDlet"});
		waitFor("the MIDlet to start", () -> DFMIDlet.instance != null && DFMIDlet.instance.started);
		canvas = DFMIDlet.instance.canvas;
		waitFor("the title menu", () -> canvas.titleScreen.frameCount > 2);
	}

	/** Starts the MIDlet and a new game, with armour enough that no hit ends it. */
	static void startPlaying() {
		start();
		newGame();
		PlayerShip.timeLeft = 100000;
	}

	static void waitFor(String what, BooleanSupplier condition) {
		waitFor(what, 60000, condition);
	}

	static void waitFor(String what, long millis, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Runs step until done holds; fails, naming what it waited for, after 100 steps. */
	static void until(String what, Runnable step, BooleanSupplier done) {
		for (int i = 0; !done.getAsBoolean(); i++) {
			if (i == 100) {
				fail("100 steps did not reach " + what);
			}
			step.run();
		}
	}

	static Displayable current() {
		return Display.getDisplay(DFMIDlet.instance).getCurrent();
	}

	/** Presses a key on the canvas and waits until the game thread has handled it. */
	static void hold(int key) {
		canvas.keyPressed(key);
		waitFor("key " + key + " to be handled", () -> !canvas.keyPending);
	}

	static void release(int key) {
		canvas.keyReleased(key);
		waitFor("key " + key + " to be released", () -> !canvas.releasePending);
	}

	static void press(int key) {
		hold(key);
		release(key);
	}

	/** Waits until the game has run n more frames of play. */
	static void frames(int n) {
		int end = GameEngine.frameTick + n;
		waitFor(n + " frames", () -> GameEngine.frameTick >= end);
	}

	/** Moves the title menu to entry and opens it. */
	static void open(int entry) {
		until("entry " + entry + " on the title menu", () -> press(-4), () -> canvas.titleScreen.screenMode == entry);
		press(-5);
		waitFor("entry " + entry + " to open", () -> canvas.titleScreen.active || canvas.screen == 1);
	}

	static void newGame() {
		open(0);
		waitFor("the first frames of play", () -> canvas.screen == 1 && GameEngine.initialized && GameEngine.frameTick > 2);
	}

	/** Steers the ship under the boss and keeps it there until the boss is shot down. */
	static void shootDownBoss() {
		EnemyWave boss = canvas.stage.scene.boss;
		waitFor("the boss", () -> boss.state == 1);
		long end = System.currentTimeMillis() + 120000;
		while (boss.state == 1) {
			if (System.currentTimeMillis() > end) {
				fail("the boss still flies after 120 s");
			}
			int key = PlayerShip.shipX < boss.enemy.posX - 40 ? -4 : PlayerShip.shipX > boss.enemy.posX + 40 ? -3 : 0;
			if (key != 0) {
				hold(key);
				frames(1);
				release(key);
			}
			frames(1);
		}
	}

	/**
	 * Waits until the frame buffer shows what the job must: a count of pixels near rgb in a
	 * rectangle that passes expected. The game thread redraws the buffer all the time, so one read
	 * may fall inside a frame; only a whole frame is judged.
	 */
	static void shows(String what, IntPredicate expected, int rgb, int x, int y, int w, int h) {
		int[] last = {-1};
		try {
			waitFor(what, () -> expected.test(last[0] = count(canvas.buffer, rgb, x, y, w, h)));
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + ": " + last[0] + " pixels");
		}
	}

	/** Counts the pixels near colour rgb (0xRRGGBB; text is smoothed) in a rectangle of image. */
	static int count(Image image, int rgb, int x, int y, int w, int h) {
		int[] px = new int[w * h];
		image.getRGB(px, 0, w, x, y, w, h);
		int n = 0;
		for (int p : px) {
			if (Math.abs((p >> 16 & 255) - (rgb >> 16 & 255)) < 48 && Math.abs((p >> 8 & 255) - (rgb >> 8 & 255)) < 48
					&& Math.abs((p & 255) - (rgb & 255)) < 48) {
				n++;
			}
		}
		return n;
	}
}
