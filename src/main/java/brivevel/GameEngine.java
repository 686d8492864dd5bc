/*
 * Runs the in-game loop. It loads a level's spawn script into a byte buffer and reads it once per
 * frame to place enemies, draws the HUD and skill effects, and shows an upgrade screen between
 * levels. setLevel picks a script and a mode from levelCode and, for any code but 0, opens the
 * upgrade screen; loadLevelData then fills the buffer. renderFrame draws the upgrade screen, the
 * pause menu, or one gameplay frame. Skill effects share static flags and one timer: the static
 * start methods set them, drawEffects advances and clears them, and advanceProgress will not fill
 * the skill bar while any of them runs.
 */
package brivevel;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine {

	/**
	 * Static but created in the constructor, so each new engine replaces it.
	 */
	static ScoreStore highScores;

	/**
	 * Set by openUpgradeScreen and cleared when slot 5 is confirmed; while it is set, renderFrame
	 * draws only the upgrade screen and returns before the script or the scene moves.
	 */
	boolean upgradeScreen = false;

	/**
	 * Each upgrade slot uses two entries. The even index holds the level when the screen opened,
	 * and the odd index holds the level bought so far (0 to 4). Slot 4 uses indices 8 and 9, and
	 * index 9 feeds GameScene.weaponLevel.
	 */
	int[] upgradeLevels = new int[10];

	/**
	 * Ranges over 0 to 5: 0 to 4 are upgrade slots, and 5 is the next-level entry.
	 */
	int selectedSlot = 0;

	/**
	 * While set, renderFrame draws the pause box and returns before anything advances.
	 */
	static boolean pauseMenu;

	static int worldIndex = 0;
	/**
	 * Frame counter that is compared against nextEventTick; it is zeroed on each level load and
	 * whenever a looping script wraps.
	 */
	static int frameTick;
	/**
	 * Tick of the next script record, read as a little-endian 16-bit value; 32000 marks the end of
	 * a looping script.
	 */
	static int nextEventTick;
	/**
	 * Script layout as renderFrame reads it: a 2-byte first tick, then records of 8 data bytes,
	 * each followed by the 2-byte tick of the next record.
	 */
	byte[] levelData;
	short readPos;
	/**
	 * Values 0 to 2 choose lev1 to lev3 and the stepTable entry; the random modes use 3.
	 */
	static byte levelIndex = (byte) 0;
	/**
	 * Value 3 stops script reading, and value 1 makes the script loop at its end marker.
	 */
	static byte gameMode;
	/**
	 * Highlighted pause row, drawn 22 pixels per row.
	 */
	static byte menuCursor;
	static short spawnTimer;
	static short cooldownB;
	/**
	 * Grows by tickStep each frame and is divided by 10 for the scroll offset, so a step of 10
	 * scrolls one pixel per frame.
	 */
	int tickAccum;
	short tickStep;
	/**
	 * Indexed by levelIndex, so it needs an entry for each of 0 to 3.
	 */
	short[] stepTable = new short[] {
		10, 10, 10, 10
	};

	/**
	 * Shared phase counter; advanceProgress gains points only when it is divisible by
	 * selectedSkill + 2.
	 */
	static int spawnCounter = 0;
	/**
	 * A nonzero value makes loadLevelData stitch a script from the three files; it is set to 1 or
	 * 2 by setLevel and back to 0 after stitching.
	 */
	int randomMode = 0;
	/**
	 * A permutation of 0, 1 and 2 that gives the file order for stitching.
	 */
	int[] randomOrder = new int[3];
	/**
	 * Its remainder mod 5 picks the level kind. At -1 the remainder is -1, so no branch of
	 * setLevel, isFixedLevel or isRandomLevel matches.
	 */
	static int levelCode = -1;

	/**
	 * Static and never cleared here, so scene.initObjects runs on the first gameplay frame only.
	 */
	static boolean initialized;
	ScrollBackground background;
	GameScene scene;
	PlayerShip ship;
	GameCanvas canvas;
	static Random random = new Random();

	/**
	 * -1 means no skill is ready; advanceProgress raises it up to 4. It indexes upgradeNames and
	 * the bannerImage frames.
	 */
	static int selectedSkill = -1;
	/**
	 * Fills from 0 toward 50; each time it reaches 50, selectedSkill advances.
	 */
	static int progress = 0;

	static boolean readyShown = false;

	/**
	 * While set, drawEffects shows the banner of the running skill or, if none runs, rolls one.
	 */
	static boolean skillRollActive = false;
	static int readyOffset = 0;

	/**
	 * One timer shared by every effect. Each start method resets it, and each running effect
	 * increments it, so two effects running together advance it twice per frame.
	 */
	static int effectTimer = 0;
	/**
	 * Stored 1-based; upgrade slot 1 keeps powerLevel - 1.
	 */
	static int powerLevel = 1;
	/**
	 * speedLevel sets the laser length, 50 * (speedLevel + 1) ticks; rangeLevel slows the drain in
	 * isTimeUp.
	 */
	static int speedLevel = 0;
	static int rangeLevel = 0;
	static int armorLevel = 0;

	static int effectX = 0;
	static int effectY = 0;
	static boolean sweepActive = false;
	/**
	 * Set by every start method and cleared only by the cursor block in drawEffects; the other
	 * effects drop their own flags only once it is false.
	 */
	static boolean effectActive = false;
	static boolean laserActive = false;
	static boolean repairActive = false;
	static boolean energyBallActive = false;

	static boolean aiOffActive = false;

	/**
	 * Indexed by hintIndex for the pause menu line and the in-game hint.
	 */
	String[] skillNames = new String[] {
		"人工智能关闭", "能量球防护", "激光切割炮", "自动修理", "召唤无人机", "自动强化武器"
	};

	/**
	 * Makes the next renderFrame hand the fire key to the ship once.
	 */
	static boolean hintPending = false;
	/**
	 * 0 means no hint; otherwise bannerImage frame hintIndex - 1 is the hinted skill.
	 */
	static int hintIndex = 0;

	/**
	 * Indexed by Math.min(selectedSlot, 4) to build the prompt text for the message that buys an
	 * upgrade.
	 */
	String[] skillDescriptions = new String[] {
		"发送一条短信提高能量球的等级，能量球对您的保护将会持续更长的时间。",
		"增加激光切割炮的攻击范围和持续时间，只需发送一条短信。",
		"坚甲厚盾，令敌人攻击力大减，发送一条短信即刻拥有。",
		"威力惊人的全屏超级攻击，发送一条短信，增加攻击的时间和威力。",
		"提升武器的攻击力，令敌人抱头鼠窜，只需发送一条短信。",
		""
	};

	String[] upgradeNames = new String[] {
		"能量球", "激光切割炮", "机体修理", "无人机", "强化武器"
	};

	/**
	 * The background, scene and ship all share the canvas; the script buffer holds 2000 bytes.
	 */
	public GameEngine(GameCanvas gameCanvas) {
		this.canvas = gameCanvas;
		background = new ScrollBackground(gameCanvas);
		scene = new GameScene(gameCanvas);
		ship = new PlayerShip(gameCanvas);
		highScores = new ScoreStore();
		levelData = new byte[2000];
	}

	/**
	 * loadLevelData already zeros these counters, so zeroing them again here is repeated work.
	 */
	final void startLevel() {
		loadLevelData();
		tickAccum = 0;
		spawnTimer = 0;
		cooldownB = 0;
	}

	/**
	 * Returns every field to a new-game state; powerLevel goes back to 1 because it is stored
	 * 1-based.
	 */
	final void resetState() {
		levelCode = -1;
		worldIndex = 0;
		upgradeScreen = false;
		selectedSlot = 0;
		randomMode = 0;
		progress = 0;
		selectedSkill = -1;
		readyShown = false;
		readyOffset = 0;
		laserActive = false;
		effectX = 0;
		effectY = 0;
		effectTimer = 0;
		sweepActive = false;
		effectActive = false;
		aiOffActive = false;
		repairActive = false;
		skillRollActive = false;
		energyBallActive = false;
		speedLevel = 0;
		powerLevel = 1;
		rangeLevel = 0;
		armorLevel = 0;
		GameScene.weaponLevel = 0;
		for (int i = 0; i < 10; i++) {
			upgradeLevels[i] = 0;
		}
	}

	/**
	 * True for remainders 0, 2 and 4, the codes that read one whole file. For example, 7 leaves 2,
	 * which selects lev3.dat.
	 */
	static boolean isFixedLevel() {
		return (levelCode % 5 == 0 || levelCode % 5 == 2 || levelCode % 5 == 4);
	}

	static boolean isRandomLevel() {
		return (levelCode % 5 == 1 || levelCode % 5 == 3);
	}

	/**
	 * Keys 50, 56, 54 and 53 are the keypad digits 2, 8, 6 and 5.
	 */
	final void onKeyPressed(int keyCode) {
		if (keyCode == 50 || keyCode == GameCanvas.keyUp) {
			// Adding 5 modulo 6 steps back one with wrap: from 0 it goes to 5.
			selectedSlot = (selectedSlot + 5) % 6;
		} else if (keyCode == 56 || keyCode == GameCanvas.keyDown) {
			selectedSlot = (selectedSlot + 1) % 6;
		} else if ((keyCode == 54 || keyCode == GameCanvas.keyRight) && selectedSlot < 5) {
			// Right acts only on slots 0 to 4 whose bought level is below 4. The level rises only
			// when the message screen returns STATE_IDLE, but pauseMenu is cleared either way.
			if (upgradeLevels[Math.min(selectedSlot, 4) * 2 + 1] < 4) {
				scene.owner.billing.updateContent(skillDescriptions[Math.min(selectedSlot, 4)] + "每条收取信息费2元，无需包月。", "_SP" + Math.min(selectedSlot, 4), null);
				int billingResult = scene.owner.billing.runStateMachine();
				if (billingResult == SmsSendScreen.STATE_IDLE) {
					upgradeLevels[Math.min(selectedSlot, 4) * 2 + 1]++;
				}
				pauseMenu = false;
			}
		} else if (keyCode == 53 || keyCode == 8 || keyCode == GameCanvas.softKeyLeft) {
			// The order matters here. applyUpgrades copies the purchases into play, then setLevel
			// calls openUpgradeScreen, which sets the flag again and reloads upgradeLevels from
			// the applied values. The flag must be cleared afterwards.
			if (selectedSlot == 5) {
				frameTick = 0;
				applyUpgrades();
				setLevel();
				upgradeScreen = false;
			}
		}
	}

	/**
	 * Calls setLevel first so that levelIndex and randomMode match levelCode before any file is
	 * opened.
	 */
	private void loadLevelData() {
		Random rng = random;
		InputStream inputStream = null;
		setLevel();
		try {
			if (canvas.autoPlay) {
				System.out.println("readLev:" + levelIndex + " RandomLev:" + randomMode + " richLev:" + levelCode);
			}
			if (randomMode != 0) {
				// The result is discarded, so this only moves the generator on by one draw.
				Math.abs(rng.nextInt());
				int i = 0;
				randomOrder[0] = Math.abs(rng.nextInt() % 3);
				if (canvas.autoPlay) {
					System.out.println("randomQue[0]:" + randomOrder[0]);
				}
				do {
					randomOrder[1] = Math.abs(rng.nextInt() % 3);
				} while (randomOrder[1] == randomOrder[0]);
				// The indices 0, 1 and 2 sum to 3, so the third is whatever remains; for example,
				// picks 2 and 0 leave 1.
				randomOrder[2] = 3 - randomOrder[0] - randomOrder[1];
				System.out.println();
				// stitch consecutive segments of the three level files together in random order
				for (int idx = 0; idx < 3; idx++) {
					int j = Math.abs(rng.nextInt());
					inputStream = getClass().getResourceAsStream("/lev" + (randomOrder[idx] + 1) + ".dat");
					// Skipping up to 3000 bytes measures the file length. The stream is then
					// reopened because it cannot rewind.
					int readResult = (int) inputStream.skip(3000L);
					if (canvas.autoPlay) {
						System.out.println("tLen:" + readResult);
					}
					inputStream.close();
					inputStream = getClass().getResourceAsStream("/lev" + (randomOrder[idx] + 1) + ".dat");
					// i counts the 12-byte entries already copied; stop when this file has none
					// past that offset.
					if (readResult - i * 12 <= 0) {
						inputStream.close();
						break;
					}
					// The first two files give a random count from 0 to remaining - 1, and the
					// last file gives all that remain. For a 360-byte file with i = 0, remaining
					// is 30 entries, so j % 30 lies between 0 and 29.
					int segmentEntries = (idx < 2 && readResult - i * 12 >= 12) ? (j % ((readResult - i * 12) / 12)) : ((readResult - i * 12) / 12);
					// Each segment is taken from the same offset it fills, so the pieces line up
					// by position across the files.
					inputStream.skip(i * 12);
					inputStream.read(levelData, i * 12, segmentEntries * 12);
					inputStream.close();
					if (canvas.autoPlay) {
						System.out.println(" index*12:" + (i * 12) + " t*12:" + (segmentEntries * 12));
					}
					i += segmentEntries;
				}
				randomMode = 0;
			} else {
				if (levelIndex == 2) {
					inputStream = getClass().getResourceAsStream("/lev3.dat");
				} else if (levelIndex == 1) {
					inputStream = getClass().getResourceAsStream("/lev2.dat");
				} else if (levelIndex == 0) {
					inputStream = getClass().getResourceAsStream("/lev1.dat");
				}
				if (canvas.autoPlay) {
					System.out.println("random==0 readLev:" + levelIndex);
				}
				inputStream.read(levelData);
				inputStream.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		tickAccum = 0;
		frameTick = 0;
		readPos = 0;
		spawnTimer = 0;
		cooldownB = 0;
		tickStep = stepTable[levelIndex];
		// The low byte is masked and the high byte is sign-extended; bytes 0x2C and 0x01 give 300.
		nextEventTick = (levelData[readPos++] & 255) | (levelData[readPos++] << 8);
	}

	/**
	 * Each call does one thing: sends a pending hint key, then draws the upgrade screen, runs the
	 * one-time init, draws the pause box, or plays a gameplay frame. The gameplay frame scrolls
	 * the background, spawns the script events due at frameTick, updates the scene and ship, and
	 * draws the HUD.
	 */
	public final void renderFrame() {
		if (hintPending) {
			hintPending = false;
			ship.handleKey(GameCanvas.keyFire);
		}

		if (upgradeScreen) {
			GameCanvas.bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			// The images are loaded lazily the first time the upgrade screen is shown.
			if (ScrollBackground.tiles[1] == null || ScrollBackground.tiles[3] == null) {
				try {
					ScrollBackground.tiles[1] = Image.createImage("/bg2.png");
					ScrollBackground.tiles[3] = Image.createImage("/brick.png");
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}

			// Rows 0 to 6 tile bg2 in two 96-pixel columns, and rows 7 to 9 lay bricks along y
			// 168. Rows 1 to 6 add side bricks at x 8 and 136, and rows 1 to 3 add top bricks.
			for (int rowIdx = 0; rowIdx < 10; rowIdx++) {
				if (rowIdx < 7) {
					Painter.drawImageClipped(GameCanvas.bufferGraphics, ScrollBackground.tiles[1], 0, 0, 0, rowIdx * 32, 96, 32);
					Painter.drawImageClipped(GameCanvas.bufferGraphics, ScrollBackground.tiles[1], 0, 0, 96, rowIdx * 32, 96, 32);
				} else {
					Painter.drawImageClipped(GameCanvas.bufferGraphics, ScrollBackground.tiles[3], 0, 0, 40 + (rowIdx - 7) * 32, 168, 32, 32);
				}

				if (rowIdx < 7 && rowIdx > 0) {
					Painter.drawImageClipped(GameCanvas.bufferGraphics, ScrollBackground.tiles[3], 0, 0, 8, 8 + (rowIdx - 1) * 32, 32, 32);
					Painter.drawImageClipped(GameCanvas.bufferGraphics, ScrollBackground.tiles[3], 0, 0, 136, 8 + (rowIdx - 1) * 32, 32, 32);
					if (rowIdx < 4) {
						Painter.drawImageClipped(GameCanvas.bufferGraphics, ScrollBackground.tiles[3], 0, 0, 40 + (rowIdx - 1) * 32, 8, 32, 32);
					}
				}
			}

			GameCanvas.bufferGraphics.setColor(14277081);
			GameCanvas.bufferGraphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
			GameCanvas.bufferGraphics.fillRect(40, 40, 96, 128);

			for (int rowIdx = 0; rowIdx < 5; rowIdx++) {
				Painter.drawImageClipped(GameCanvas.bufferGraphics, GameScene.bannerImage, rowIdx * 16, 0, 42, 42 + rowIdx * 19, 16, 16);
				GameCanvas.bufferGraphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);

				// Cells below the bought level are filled. The cell matching the level held on
				// opening gets a different outline once more has been bought. For example, opened
				// at 1 and bought to 3: cells 0 to 2 are filled, and cell 0 is outlined
				// differently.
				for (int lvl = 0; lvl < 4; lvl++) {
					if (lvl < upgradeLevels[rowIdx * 2 + 1]) {
						GameCanvas.bufferGraphics.setColor(15819805);
					} else {
						GameCanvas.bufferGraphics.setColor(0);
					}

					GameCanvas.bufferGraphics.fillRect(62 + lvl * 18, 45 + rowIdx * 19, 16, 10);
					if (lvl + 1 == upgradeLevels[rowIdx * 2] && upgradeLevels[rowIdx * 2] < upgradeLevels[rowIdx * 2 + 1]) {
						GameCanvas.bufferGraphics.setColor(255);
					} else {
						GameCanvas.bufferGraphics.setColor(16711168);
					}

					GameCanvas.bufferGraphics.drawRect(62 + lvl * 18, 45 + rowIdx * 19, 15, 9);
				}
			}

			// The ship cursor moves 19 pixels per slot; slot 5 sits at a fixed spot by the
			// next-level label.
			if (selectedSlot < 5) {
				Painter.drawImageClipped(GameCanvas.bufferGraphics, PlayerShip.thrusterImage, frameTick % 2 * 12, 0, 27, selectedSlot * 19 + 50 + 5, 12, 15);
				Painter.drawImageClipped(GameCanvas.bufferGraphics, PlayerShip.shipImage, PlayerShip.shipImage.getWidth() / 3, 0, 24, selectedSlot * 19 + 50 - 10, PlayerShip.shipImage.getWidth() / 3, PlayerShip.shipImage.getHeight());
			} else {
				Painter.drawImageClipped(GameCanvas.bufferGraphics, PlayerShip.thrusterImage, frameTick % 2 * 12, 0, 27, 182, 12, 15);
				Painter.drawImageClipped(GameCanvas.bufferGraphics, PlayerShip.shipImage, PlayerShip.shipImage.getWidth() / 3, 0, 24, 172, PlayerShip.shipImage.getWidth() / 3, PlayerShip.shipImage.getHeight());
			}

			GameCanvas.bufferGraphics.setColor(0);
			if (upgradeLevels[Math.min(selectedSlot, 4) * 2 + 1] < 4) {
				GameCanvas.bufferGraphics.drawString("发送短信升级", GameData.screenWidth / 2, 134, 17);
			} else {
				GameCanvas.bufferGraphics.drawString("已到最高级别", GameData.screenWidth / 2, 134, 17);
			}

			if (upgradeLevels[Math.min(selectedSlot, 4) * 2 + 1] < 4) {
				GameCanvas.bufferGraphics.drawString("" + upgradeNames[Math.min(selectedSlot, 4)], GameData.screenWidth / 2, 151, 17);
			}

			GameCanvas.bufferGraphics.setColor(14277081);
			GameCanvas.bufferGraphics.fillRect(42, 16, 92, 16);
			GameCanvas.bufferGraphics.setColor(7430743);
			GameCanvas.bufferGraphics.drawRect(41, 15, 93, 17);
			GameCanvas.bufferGraphics.drawString("右方向键升级", GameData.screenWidth / 2, 15, 17);

			GameCanvas.bufferGraphics.setColor(14277081);
			GameCanvas.bufferGraphics.fillRect(42, 174, 92, 16);
			GameCanvas.bufferGraphics.setColor(7430743);
			GameCanvas.bufferGraphics.drawRect(41, 173, 93, 17);
			GameCanvas.bufferGraphics.setColor(255, 0, 0);
			GameCanvas.bufferGraphics.drawString("进入下一关", GameData.screenWidth / 2, 168, 17);

			drawGauge(GameCanvas.bufferGraphics, 153, GameData.screenHeight - 22);
			Painter.drawImageClipped(GameCanvas.bufferGraphics, GameScene.tileImage, 0, 0, 1, GameData.screenHeight - 57, 11, 56);
			Painter.drawImageClipped(GameCanvas.bufferGraphics, GameScene.tileImage, 11, 3, 4, GameData.screenHeight - 54, 5, 50);
			Painter.drawImageClipped(GameCanvas.bufferGraphics, GameScene.scoreBackImage, 0, 0, 130, 2, 44, 13);
			Painter.drawFrameSprite(GameCanvas.bufferGraphics, GameScene.iconImage, 6, 7, 0, GameScene.score, 164, 5, true);
			Painter.drawImageClipped(GameCanvas.bufferGraphics, GameScene.frameImage, 0, 0, 1, 2, 64, 10);
			Painter.drawImageClipped(GameCanvas.bufferGraphics, GameScene.buttonImage, 0, 0, 6, 5, 55, 4);
			// Animates the thruster only; the script is not read on this screen.
			++frameTick;
			return;
		}

		if (!initialized) {
			scene.initObjects();
			initialized = true;
			return;
		}

		if (pauseMenu) {
			GameCanvas.bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			// The box is shifted by (-10, -2), and the shift is undone before the centred text is
			// drawn.
			GameCanvas.bufferGraphics.translate(-10, -2);
			GameCanvas.bufferGraphics.setColor(16777215);
			GameCanvas.bufferGraphics.drawRect((GameData.screenWidth - 104) / 2, (GameData.screenHeight - 44) / 2, 124, 100);
			GameCanvas.bufferGraphics.setColor(0);
			GameCanvas.bufferGraphics.drawRect((GameData.screenWidth - 104) / 2 + 1, (GameData.screenHeight - 44) / 2 + 1, 122, 98);
			GameCanvas.bufferGraphics.setColor(14737632);
			GameCanvas.bufferGraphics.fillRect((GameData.screenWidth - 104) / 2 + 2, (GameData.screenHeight - 44) / 2 + 2, 121, 97);
			GameCanvas.bufferGraphics.setColor(0);
			GameCanvas.bufferGraphics.drawRect((GameData.screenWidth - 104) / 2 + 2, (GameData.screenHeight - 44) / 2 + 2 + menuCursor * 22, 121, 20);
			GameCanvas.bufferGraphics.translate(10, 2);
			GameCanvas.bufferGraphics.drawString("返回游戏", GameData.screenWidth / 2, (GameData.screenHeight - 44) / 2 + 2, 17);
			GameCanvas.bufferGraphics.drawString("返回主菜单", GameData.screenWidth / 2, (GameData.screenHeight - 44) / 2 + 24, 17);
			GameCanvas.bufferGraphics.drawString("声音：" + (GameCanvas.musicPlaying ? "开" : "关"), GameData.screenWidth / 2, (GameData.screenHeight - 44) / 2 + 46, 17);
			GameCanvas.bufferGraphics.drawString(skillNames[hintIndex], GameData.screenWidth / 2, (GameData.screenHeight - 44) / 2 + 68, 17);
			return;
		}

		// Scrolling continues only while frameTick is below the per-level limit kept at
		// spawnData[levelIndex * 4 + 3].
		if (EnemyWave.spawnData[levelIndex * 4 + 3] > frameTick) {
			tickAccum += tickStep;
		}

		background.drawScrolled(tickAccum / 10);
		if (gameMode != 3) {
			// Reads records until the next tick differs, so several spawns can share one tick.
			if (frameTick == nextEventTick) {
				// spawn every event scheduled for this tick
				do {
					// A record needs 10 bytes: 8 of data and 2 for the next tick.
					if (readPos + 10 > levelData.length) {
						if (canvas.autoPlay) {
							System.out.println(" error in tick check: tick:" + frameTick + " wtick:" + nextEventTick + " lpt:" + readPos + " lev.length:" + levelData.length);
						}
						break;
					}

					if (levelCode < 5) {
						short enemyType = (short) ((levelData[readPos++] & 255) | (levelData[readPos++] << 8));
						short spawnX = (short) ((levelData[readPos++] & 255) | (levelData[readPos++] << 8));
						short spawnY = (short) ((levelData[readPos++] & 255) | (levelData[readPos++] << 8));
						byte spawnType = levelData[readPos++];
						byte delay = levelData[readPos++];
						Unit.allocate(scene, enemyType, spawnX, spawnY, spawnType, delay);
					} else {
						short enemyType = (short) ((levelData[readPos++] & 255) | (levelData[readPos++] << 8));
						short spawnX = (short) ((levelData[readPos++] & 255) | (levelData[readPos++] << 8));
						short spawnY = (short) ((levelData[readPos++] & 255) | (levelData[readPos++] << 8));
						byte spawnType = (byte) (Math.abs(random.nextInt()) % 13 + 1);
						byte delay = levelData[readPos + 1];
						Unit.allocate(scene, enemyType, spawnX, spawnY, spawnType, delay);
						++readPos;
						++readPos;
					}

					nextEventTick = (levelData[readPos++] & 255) | (levelData[readPos++] << 8);
				} while (frameTick == nextEventTick);
				// In mode 1 the end marker rewinds the script, rereads its first tick and advances
				// worldIndex.
				if (gameMode == 1 && nextEventTick == 32000) {
					readPos = 0;
					frameTick = 0;
					nextEventTick = (levelData[readPos++] & 255) | (levelData[readPos++] << 8);
					++worldIndex;
				}
			} else {
				// If the frame has passed the scheduled tick without matching it, one record's 8
				// bytes are skipped per frame until the ticks line up again.
				if (frameTick > nextEventTick && readPos + 8 < levelData.length) {
					readPos += 8;
					nextEventTick = (levelData[readPos++] & 255) | (levelData[readPos++] << 8);
				}
			}
		}

		scene.update();
		ship.update();
		drawEffects(GameCanvas.bufferGraphics);
		++frameTick;
	}

	/**
	 * Advances and draws each running effect, rolls a skill when one is due, and draws the HUD:
	 * gauge, hint, ready banner, time bar, score and progress bar. The effects end through
	 * effectActive: the cursor block clears it once another effect has pushed effectTimer to 20,
	 * and each effect then drops its own flag.
	 */
	private void drawEffects(Graphics g) {
		if (effectActive) {
			if (effectTimer < 20) {
				// effectTimer % 5 maps to source x offsets -33, 0, 33, 66 and 33 for remainders 0
				// to 4.
				Painter.drawImageClipped(g, GameScene.cursorImage, effectTimer % 5 == 4 ? 33 : (effectTimer % 5 - 1) * 33, 0, PlayerShip.shipX / 10 - 17, PlayerShip.shipY / 10 - 16, 33, 33);
			} else {
				effectActive = false;
				skillRollActive = false;
			}
		}

		if (laserActive) {
			++effectTimer;
			// Speed level 2 gives 150 ticks. Five 24-pixel tiles are centred on effectX, each one
			// frame further along a 3-frame cycle that steps every 4 ticks.
			if (effectTimer < 50 * (speedLevel + 1)) {
				Painter.drawImageClipped(g, GameScene.frames[0], 24 * (effectTimer / 4 % 3), 0, effectX, effectY, 24, 24);
				Painter.drawImageClipped(g, GameScene.frames[0], 24 * ((effectTimer / 4 + 1) % 3), 0, effectX - 24, effectY, 24, 24);
				Painter.drawImageClipped(g, GameScene.frames[0], 24 * ((effectTimer / 4 + 2) % 3), 0, effectX + 24, effectY, 24, 24);
				Painter.drawImageClipped(g, GameScene.frames[0], 24 * ((effectTimer / 4 + 3) % 3), 0, effectX - 48, effectY, 24, 24);
				Painter.drawImageClipped(g, GameScene.frames[0], 24 * ((effectTimer / 4 + 4) % 3), 0, effectX + 48, effectY, 24, 24);
			} else if (!effectActive) {
				laserActive = false;
				skillRollActive = false;
			}
		}

		if (sweepActive) {
			++effectTimer;
			// The sweep lasts while effectTimer / 4 < powerLevel * 15; at power 2 that is 120
			// ticks. With n = (powerLevel + 1) * 3, it draws n + 1 lines each side of the ship.
			// Green and blue fall from 255 / n * n at the centre to 0 at the edge, while red stays
			// at 255.
			if (effectTimer / 4 < powerLevel * 15) {
				g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
				for (int i = 0; i <= (powerLevel + 1) * 3; ++i) {
					g.setColor(255, 255 / ((powerLevel + 1) * 3) * ((powerLevel + 1) * 3 - i), 255 / ((powerLevel + 1) * 3) * ((powerLevel + 1) * 3 - i));
					g.drawLine(PlayerShip.shipX / 10 + i, 0, PlayerShip.shipX / 10 + i, GameData.screenHeight);
					g.drawLine(PlayerShip.shipX / 10 - i, 0, PlayerShip.shipX / 10 - i, GameData.screenHeight);
				}
			} else if (!effectActive) {
				sweepActive = false;
				skillRollActive = false;
			}
		}

		// The energy ball draws nothing here; it only advances the shared timer.
		if (energyBallActive) {
			++effectTimer;
			if (!effectActive) {
				energyBallActive = false;
			}
		}

		if (aiOffActive) {
			++effectTimer;
			// The source offset 50 - effectTimer shrinks from 49 to 1, so the time bar refills
			// over 50 ticks. timeLeft is then set to full.
			if (effectTimer < 50) {
				Painter.drawImageClipped(g, GameScene.tileImage, 0, 0, 1, GameData.screenHeight - 57, 11, 56);
				Painter.drawImageClipped(g, GameScene.tileImage, 11, 3 + (50 - effectTimer), 4, GameData.screenHeight - 54 + (50 - effectTimer), 5, 50);
			} else if (!effectActive) {
				aiOffActive = false;
				skillRollActive = false;
				PlayerShip.timeLeft = 50;
			}
		}

		if (repairActive) {
			++effectTimer;
			// Tick 3 raises weaponLevel by one, capped at 5.
			if (effectTimer == 3) {
				GameScene.weaponLevel = (byte) Math.min(GameScene.weaponLevel + 1, 5);
			}

			if (!effectActive) {
				repairActive = false;
				skillRollActive = false;
			}
		}

		if (skillRollActive) {
			if (repairActive || aiOffActive || sweepActive || laserActive || energyBallActive) {
				// Picks the banner frame of the running skill; its row flips every 4 ticks.
				int activeSkill = laserActive ? 0 : (sweepActive ? 1 : (aiOffActive ? 2 : (energyBallActive ? 3 : 4)));
				Painter.drawImageClipped(g, GameScene.bannerImage, activeSkill * 16, effectTimer / 4 % 2 * 16, GameData.screenWidth / 2 - 8, 16, 16, 16);
			} else {
				// With no skill running, the roll picks 0 to 4. selectedSkill becomes 0, 0, 1, 1
				// or 2, and even picks hand the ship key 49 while odd picks hand it 51.
				int randomSkill = Math.abs(random.nextInt()) % 5;
				selectedSkill = randomSkill / 2;
				ship.handleKey(randomSkill % 2 == 0 ? 49 : 51);
			}

			++effectTimer;
		}

		drawGauge(g, 153, GameData.screenHeight - 22);

		// Anchor 24 is RIGHT | TOP, so the hint ends at the right screen edge.
		if (hintIndex != 0) {
			g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
			g.setColor(255, 255, 0);
			g.drawString(skillNames[hintIndex], GameData.screenWidth, GameData.screenHeight - 42, 24);
		}

		if (readyShown) {
			g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
			g.setColor(16776960);
			g.drawString(upgradeNames[selectedSkill], GameData.screenWidth / 2, GameData.screenHeight / 2 - 16, 17);
			g.drawString("准备就绪", GameData.screenWidth / 2, GameData.screenHeight / 2 + 4, 17);
			// The icon slides 1 pixel right and 3 down for each step of readyOffset. It stops when
			// readyOffset reaches 63, after 21 frames.
			readyOffset += 3;
			Painter.drawImageClipped(g, GameScene.bannerImage, selectedSkill * 16, 0, 91 + readyOffset, -4 + readyOffset * 3, 16, 16);
			if (readyOffset + 3 >= 64) {
				readyOffset = 0;
				readyShown = false;
			}
		} else if (frameTick / 30 % 2 == 0) {
			Painter.drawImageClipped(g, GameScene.bannerImage, selectedSkill * 16, 0, 155, 188, 16, 16);
			if (hintIndex != 0) {
				Painter.drawImageClipped(g, GameScene.bannerImage, (hintIndex - 1) * 16, 0, 155, GameData.screenHeight - 60, 16, 16);
			}
		}

		// The bar height follows timeLeft out of 50 and blinks in 20-frame halves once timeLeft is
		// 10 or less.
		if (!aiOffActive && (PlayerShip.timeLeft > 10 || frameTick / 20 % 2 == 0)) {
			Painter.drawImageClipped(g, GameScene.tileImage, 0, 0, 1, GameData.screenHeight - 57, 11, 56);
			Painter.drawImageClipped(g, GameScene.tileImage, 11, 3 + (50 - PlayerShip.timeLeft), 4, GameData.screenHeight - 54 + (50 - PlayerShip.timeLeft), 5, 50);
		}

		Painter.drawImageClipped(g, GameScene.scoreBackImage, 0, 0, 130, 2, 44, 13);
		Painter.drawFrameSprite(g, GameScene.iconImage, 6, 7, 0, GameScene.score, 164, 5, true);
		Painter.drawImageClipped(g, GameScene.frameImage, 0, 0, 1, 2, 64, 10);

		// the progress bar blinks once every skill has been readied
		if (selectedSkill < 4 || frameTick / 15 % 2 == 1) {
			// progress 25 gives 25 * 100 / 50 = 50, then 50 * 55 / 100 = 27 pixels; progress 50
			// fills all 55.
			int progressBarWidth = progress * 100 / 50 * 55 / 100;
			Painter.drawImageClipped(g, GameScene.buttonImage, 0, 0, 6, 5, progressBarWidth, 4);
			// Draws a one-pixel cap at the end of the filled part.
			Painter.drawImageClipped(g, GameScene.buttonImage, progress * 100 / 50 * 55 / 100, 2, 6 + progress * 100 / 50 * 55 / 100, 7, 1, 2);
		}
	}

	/**
	 * Each clip keeps only 3 pixels of its rectangle, leaving two facing brackets 20 pixels apart;
	 * the translate is undone at the end.
	 */
	private static void drawGauge(Graphics g, int x, int y) {
		g.setColor(16776960);
		g.translate(x, y);
		g.setClip(0, 0, 3, 20);
		g.drawRect(0, 0, 4, 19);
		g.setClip(17, 0, 3, 20);
		g.drawRect(15, 0, 4, 19);
		g.translate(-x, -y);
	}

	/**
	 * Every start method resets the shared effectTimer, so starting one restarts the timing of any
	 * effect already running.
	 */
	static void startAiOff() {
		effectActive = true;
		effectTimer = 0;
		aiOffActive = true;
	}

	static void startEnergyBall() {
		effectActive = true;
		effectTimer = 0;
		energyBallActive = true;
	}

	/**
	 * Input is in tenths of a pixel, as shipX is. x is clamped to [40, width - 60] after the
	 * 12-pixel shift, and y to at least 20: x = 300 gives 18, clamped to 40.
	 */
	static void startLaserStrike(int x, int y) {
		effectActive = true;
		effectTimer = 0;
		effectX = x / 10 - 12 > GameData.screenWidth - 60 ? GameData.screenWidth - 60 : (x / 10 - 12 < 40 ? 40 : x / 10 - 12);
		effectY = y / 10 - 35 < 20 ? 20 : y / 10 - 35;
		laserActive = true;
	}

	static void startSweep(int x) {
		effectActive = true;
		effectTimer = 0;
		sweepActive = true;
	}

	static void startRepair() {
		effectActive = true;
		effectTimer = 0;
		repairActive = true;
	}

	/**
	 * Unless AI-off or an effect is running, each call drains 3 - rangeLevel / 2: that is 3 at
	 * levels 0 and 1, 2 at levels 2 and 3, and 1 at level 4. It reports time up once timeLeft is
	 * below 0.
	 */
	static boolean isTimeUp() {
		if (!aiOffActive && !effectActive) {
			PlayerShip.timeLeft -= 3 - rangeLevel / 2;
		}

		if (PlayerShip.timeLeft < 0) {
			return true;
		}
		return false;
	}

	/**
	 * Both halves of each slot get the same value, so no cell is outlined as newly bought when the
	 * screen opens.
	 */
	private void syncUpgrades() {
		upgradeLevels[0] = upgradeLevels[1] = speedLevel;
		upgradeLevels[2] = upgradeLevels[3] = powerLevel - 1;
		upgradeLevels[4] = upgradeLevels[5] = rangeLevel;
		upgradeLevels[6] = upgradeLevels[7] = armorLevel;
		upgradeLevels[8] = upgradeLevels[9] = GameScene.weaponLevel;
	}

	/**
	 * Remainders map as follows: 0 reads lev2, 2 reads lev3 and 4 reads lev1; 1 and 3 use random
	 * modes 1 and 2 with levelIndex 3. For example, code 12 leaves 2, giving lev3 in world 2.
	 */
	final void setLevel() {
		if (canvas.autoPlay) {
			System.out.println("SetLevel richLev:" + levelCode);
		}
		randomMode = 0;
		if (levelCode != 0) {
			openUpgradeScreen();
		}

		worldIndex = (byte) levelCode / 5;
		PlayerShip.timeLeft = 50;
		if (levelCode % 5 == 0) {
			levelIndex = 1;
		} else if (levelCode % 5 == 1) {
			randomMode = 1;
			levelIndex = 3;
			frameTick = 0;
		} else if (levelCode % 5 == 2) {
			levelIndex = 2;
			randomMode = 0;
		} else if (levelCode % 5 == 3) {
			randomMode = 2;
			levelIndex = 3;
			frameTick = 0;
		} else if (levelCode % 5 == 4) {
			levelIndex = 0;
			randomMode = 0;
		}
	}

	/**
	 * Also clears the skill roll and every effect flag, so no effect carries into the next level.
	 */
	private void openUpgradeScreen() {
		upgradeScreen = true;
		selectedSkill = -1;
		progress = 0;
		syncUpgrades();
		effectActive = false;
		skillRollActive = false;
		repairActive = false;
		energyBallActive = false;
		aiOffActive = false;
		sweepActive = false;
		laserActive = false;
	}

	/**
	 * The inverse of syncUpgrades, turning slot 1 back into the 1-based powerLevel.
	 */
	private void applyUpgrades() {
		speedLevel = upgradeLevels[1];
		powerLevel = upgradeLevels[3] + 1;
		rangeLevel = upgradeLevels[5];
		armorLevel = upgradeLevels[7];
		GameScene.weaponLevel = (byte) upgradeLevels[9];
	}

	/**
	 * Adds nothing while any skill runs. With selectedSkill s below 4, the gain is 5 - s on every
	 * (s + 2)-th call: at s = -1 it adds 6 on each call, so 9 calls reach 54 and ready skill 0. At
	 * s = 4 the bar stays full.
	 */
	static void advanceProgress() {
		if (energyBallActive || laserActive || aiOffActive || sweepActive || repairActive || skillRollActive) {
			return;
		}

		if (selectedSkill < 4) {
			progress += spawnCounter++ % (selectedSkill + 2) == 0 ? 5 - selectedSkill : 0;
			if (progress >= 50) {
				++selectedSkill;
				readyShown = true;
				// If the newly ready skill is the hinted one, the next frame fires it.
				if (hintIndex - 1 == selectedSkill) {
					hintPending = true;
				}

				readyOffset = 0;
				progress = 0;
			}
		} else {
			progress = 50;
			if (hintIndex != 0) {
				hintPending = true;
			}
		}
	}

	static void resetSkill() {
		selectedSkill = -1;
		progress = 0;
	}
}
