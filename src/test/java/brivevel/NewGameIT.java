/*
 * Starts a new game from the title menu. It checks that the menu art is released and the play art
 * is loaded, that the game music replaces the title player, and that the level script and map
 * match their resource files. It also checks that the stage scrolls, the script's first enemy
 * appears, and a new map row is drawn.
 */
package brivevel;

import static brivevel.Emulator.canvas;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

public class NewGameIT {
	@BeforeClass
	public static void start() {
		Emulator.start();
	}

	static byte[] resource(String name, int length) throws Exception {
		// readFully fills exactly length bytes and throws if the resource is shorter, so a
		// shortened file fails the comparison early.
		byte[] data = new byte[length];
		new DataInputStream(NewGameIT.class.getResourceAsStream(name)).readFully(data);
		return data;
	}

	@Test
	public void newGameLoadsTheFirstLevelWhichScrollsAndSpawnsItsEnemies() throws Exception {
		Player titleMusic = canvas.player;
		Emulator.newGame();
		// needsReload set on the title screen shows that the loading screen ran during newGame.
		assertTrue("the loading screen was drawn", canvas.titleScreen.needsReload);
		assertNull("menu art released", GameView.bufferImage);
		assertNotNull(GameScene.bulletImage);
		assertNotNull(GameScene.effectImage);
		assertNotNull(GameScene.frames[0]);
		assertNotNull(GameScene.shotImages[0]);
		// canvas.reloadMusic clears once the music swap has happened; only then is the player
		// compared with the title player.
		Emulator.waitFor("the game music", () -> !canvas.reloadMusic);
		assertNotSame(titleMusic, canvas.player);
		// the first level is levelCode 0: script lev2.dat, map bg2.dat
		assertEquals(0, GameEngine.levelCode);
		assertEquals(1, GameEngine.levelIndex);
		// Only the first 600 bytes of levelData are compared, the length read from lev2.dat.
		byte[] script = resource("/lev2.dat", 600);
		byte[] loaded = new byte[600];
		System.arraycopy(canvas.stage.levelData, 0, loaded, 0, 600);
		assertArrayEquals(script, loaded);
		assertArrayEquals(resource("/bg2.dat", 420), canvas.stage.background.map);
		assertNotNull(ScrollBackground.tiles[1]);
		// tickAccum is the scroll counter, which has to grow over five frames of play.
		int scroll = canvas.stage.tickAccum;
		Emulator.frames(5);
		assertTrue(canvas.stage.tickAccum > scroll);
		// the script's first event, at tick 40, spawns object type 1 in lane 0
		GameScene scene = canvas.stage.scene;
		Emulator.waitFor("the first enemy", () -> scene.lanes[0] != -1);
		assertTrue(GameEngine.frameTick >= 40);
		// Byte 2 of the script holds the type of that first spawned object.
		assertEquals(script[2], scene.enemies[scene.lanes[0]].typeId);
		// 8 map rows fill the background image; one more is drawn every 32 px of scrolling
		Emulator.waitFor("a new map row", () -> canvas.stage.background.rowIndex > 8);
	}
}
