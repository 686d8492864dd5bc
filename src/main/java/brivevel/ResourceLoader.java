/*
 * Loads and drops images by step number, so only the images needed at a given point stay
 * referenced. loadForStage(k) picks one branch: 0 loads menu art, 1 and 6 drop menu and in-game
 * art, 2 loads in-game sprites, 3 and 4 clear the tile frames and the scroll buffer, and 5 creates
 * that buffer. Steps 100 to 103 load one level's tiles and map, and 200 loads a boss image. Any
 * exception is printed and ends the rest of its branch, and System.gc runs after every step.
 */
package brivevel;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {

	GameCanvas owner;

	public ResourceLoader(GameCanvas g) {
		owner = g;
	}

	/**
	 * An unmatched k, or 200 with levelIndex above 3, loads nothing and only runs System.gc.
	 */
	public final void loadForStage(int k) {
		try {
			if (k == 0) {
				// These are dropped before reloading, so a failed load below leaves them null.
				GameScene.iconImage = null;
				GameView.arrowImage = null;
				GameView.backgroundImage = Image.createImage("/menu/mainarrow.png");
				GameView.bufferImage = Image.createImage("/menu/mainbg.png");
				GameView.arrowImage = Image.createImage("/arrow.png");
				GameScene.iconImage = Image.createImage("/num.png");
				// loaded but not kept
				Image.createImage("/menu/help.png");
				GameView.titleImage = Image.createImage("/menu/menu.png");
			} else if (k == 1) {
				GameView.bufferImage = null;
				GameView.titleImage = null;
				GameView.backgroundImage = null;
				System.gc();
			} else if (k == 2) {
				GameScene.bulletImage = Image.createImage("/bullets.png");
				GameScene.effectImage = Image.createImage("/explode.png");
				GameScene.scoreBackImage = Image.createImage("/scoreBak.png");
				GameScene.buttonImage = Image.createImage("/spPower.png");
				GameScene.frameImage = Image.createImage("/spTable.png");
				GameScene.tileImage = Image.createImage("/bloodTable.png");
				GameScene.bannerImage = Image.createImage("/spCard.png");
				GameScene.cursorImage = Image.createImage("/spSpark.png");
				GameScene.playerImage = Image.createImage("/energyBall.png");
				GameScene.frames[0] = Image.createImage("/bomb.png");
				GameScene.frames[1] = Image.createImage("/p.png");
				GameScene.shotImages[0] = Image.createImage("/myb.png");
				GameScene.shotImages[1] = Image.createImage("/lei.png");
				// loaded but not kept
				Image.createImage("/life.png");
			} else if (k == 3) {
				// Nulls every entry of every row, whatever the row lengths.
				for (int i = 0; i < GameScene.tileFrames.length; i++) {
					for (int j = 0; j < GameScene.tileFrames[i].length; j++) {
						GameScene.tileFrames[i][j] = null;
					}
				}
				System.gc();
			} else if (k == 4) {
				ScrollBackground.backImage = null;
				ScrollBackground.tileGraphics = null;
				System.gc();
			} else if (k == 5) {
				// The buffer is GameData.screenWidth wide and tileSize (256) high. A non-positive
				// width makes createImage throw, which leaves backImage null. The
				// ScrollBackground constructor runs this step.
				ScrollBackground.backImage = Image.createImage(GameData.screenWidth, ScrollBackground.tileSize);
				// ScrollBackground.drawRow draws map tiles into backImage through this Graphics.
				ScrollBackground.tileGraphics = ScrollBackground.backImage
						.getGraphics();
			} else if (k == 6) {
				for (int i = 0; i < GameScene.frames.length; i++) {
					GameScene.frames[i] = null;
				}
				for (int j = 0; j < ScrollBackground.tiles.length; j++) {
					ScrollBackground.tiles[j] = null;
				}
				GameScene.shotImages[1] = null;
				GameScene.shotImages[0] = null;
				GameScene.effectImage = null;
				GameScene.bulletImage = null;
				GameScene.playerImage = null;
				GameScene.cursorImage = null;
				GameScene.bannerImage = null;
				GameScene.tileImage = null;
				GameScene.frameImage = null;
				GameScene.buttonImage = null;
				GameScene.scoreBackImage = null;
				System.gc();
			} else if (k == 100) {
				for (int j = 0; j < ScrollBackground.tiles.length; j++) {
					ScrollBackground.tiles[j] = null;
				}
				// Step 3 empties tileFrames so only this level's frames remain. Exceptions inside
				// that nested call are caught there, and this branch goes on.
				loadForStage(3);
				GameScene.tileFrames[0][0] = Image.createImage("/plane3.png");
				GameScene.tileFrames[0][1] = Image.createImage("/plane5.png");
				GameScene.tileFrames[1][0] = Image.createImage("/emplacement_sea2.png");
				GameScene.tileFrames[3][0] = Image.createImage("/stone.png");
				ScrollBackground.tiles[0] = Image.createImage("/bg1.png");
				// Comes last because loadFromFile draws the first 8 map rows at once, which needs
				// the tiles set above.
				owner.stage.background.loadFromFile();
			} else if (k == 101) {
				for (int j = 0; j < ScrollBackground.tiles.length; j++) {
					ScrollBackground.tiles[j] = null;
				}
				loadForStage(3);
				GameScene.tileFrames[0][2] = Image.createImage("/plane4.png");
				GameScene.tileFrames[0][1] = Image.createImage("/plane5.png");
				GameScene.tileFrames[1][0] = Image.createImage("/emplacement_sea.png");
				GameScene.tileFrames[1][1] = Image.createImage("/emplacement_land.png");
				ScrollBackground.tiles[0] = Image.createImage("/bg21.png");
				ScrollBackground.tiles[1] = Image.createImage("/bg2.png");
				ScrollBackground.tiles[3] = Image.createImage("/brick.png");
				owner.stage.background.loadFromFile();
			} else if (k == 102) {
				for (int j = 0; j < ScrollBackground.tiles.length; j++) {
					ScrollBackground.tiles[j] = null;
				}
				loadForStage(3);
				GameScene.tileFrames[0][3] = Image.createImage("/plane1.png");
				GameScene.tileFrames[0][2] = Image.createImage("/plane4.png");
				GameScene.tileFrames[0][1] = Image.createImage("/plane5.png");
				GameScene.tileFrames[1][1] = Image.createImage("/emplacement_land.png");
				GameScene.tileFrames[1][0] = Image.createImage("/emplacement_sea2.png");
				ScrollBackground.tiles[0] = Image.createImage("/bg1.png");
				ScrollBackground.tiles[2] = Image.createImage("/bg3.png");
				ScrollBackground.tiles[1] = Image.createImage("/bg2.png");
				ScrollBackground.tiles[3] = Image.createImage("/brick.png");
				owner.stage.background.loadFromFile();
			} else if (k == 103) {
				for (int j = 0; j < ScrollBackground.tiles.length; j++) {
					ScrollBackground.tiles[j] = null;
				}
				// Unlike 100 to 102, this branch skips step 3, so frames set for earlier levels
				// stay. It also fills the map with random values through generate instead of
				// reading a file.
				GameScene.tileFrames[0][3] = Image.createImage("/plane1.png");
				GameScene.tileFrames[0][0] = Image.createImage("/plane3.png");
				GameScene.tileFrames[0][2] = Image.createImage("/plane4.png");
				GameScene.tileFrames[0][1] = Image.createImage("/plane5.png");
				GameScene.tileFrames[1][1] = Image.createImage("/emplacement_land.png");
				GameScene.tileFrames[1][0] = Image.createImage("/emplacement_sea.png");
				ScrollBackground.tiles[1] = Image.createImage("/bg2.png");
				// generate only writes values 10 to 12, which all point into tiles[1], the one
				// tile image this branch loads.
				owner.stage.background.generate();
			} else if ((k == 200) && (GameEngine.levelIndex <= 3)) {
				GameScene.tileFrames[0][9] = Image.createImage("/boss"
						+ (GameEngine.levelIndex + 1) + ".png");
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("error in Manage k:" + k);
		}
		System.gc();
	}
}
