/*
 * Runs one play session: it loads a table of object records and a movement table from two resource
 * files, then keeps fixed pools of enemies, shots, effects and bullets. Each pool is linked by
 * byte indexes, with a free-list head and -1 ending every chain. initObjects rebuilds every pool
 * and resets the player before a level starts. After that, update is called each frame and walks
 * the enemy lanes, the boss, shots, effects and bullets in a fixed order. While the ship can fire,
 * update also spawns the player's volleys.
 */
package brivevel;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene {
	/**
	 * Head of the free bullet chain; initObjects sets it to 0 with the chain running 0 to 49, then
	 * -1.
	 */
	byte freeBullet;	
	/**
	 * Eight heads into the enemies pool, all -1 when empty; update walks lane 3 through prev links
	 * and lanes 6 and 0 through next links.
	 */
	byte[] lanes;
	Unit[] enemies;	
	byte lastEffect;
	byte freeEnemy;	
	static byte weaponLevel;	
	byte freeShot;	
	byte lastBullet;
	byte lastShot; 
	Tables[] slots;
	Shot[] shots;
	Bullet[] bullets;
	EnemyWave boss;
	byte firstBullet;
	byte bulletHead;  
	byte firstShot;   
	Effect[] effects;	
	byte freeEffect;
	/**
	 * Frames since the last main volley; it reaches 10 and is reset to 0.
	 */
	static byte spawnTimer;
	/**
	 * Frames counted toward the side pair of shots, which fires at 12 while power flag 4 is set.
	 */
	static byte effectTimer;
	GameCanvas owner;
	Graphics graphics;
	static Image tileImage;
	static Image[][] tileFrames;	
	static Image[] frames;
	static Image effectImage;
	static Image scoreBackImage;
	static Image iconImage;
	static Image[] shotImages;
	static Image bannerImage;
	static Image bulletImage;
	static Image buttonImage;
	static Image cursorImage;
	static Image frameImage;
	static Image playerImage;
	static int score;
	
	/**
	 * Only allocates the pool and image arrays; pool entries are created later by initObjects, so
	 * that must run before update.
	 */
	public GameScene(GameCanvas owner) {
		this.enemies = new Unit[20];
		this.shots = new Shot[37];
		this.effects = new Effect[10];
		this.bullets = new Bullet[50];
		this.slots = new Tables[3];
		this.lanes = new byte[8];
		this.owner = owner;
		this.graphics = GameCanvas.bufferGraphics;
		try {
			// Only the array slots are created here; no Image is loaded in this constructor.
			tileFrames=new Image[4][10];
			frames= new Image[2];
			shotImages= new Image[2];
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.boss = new EnemyWave(this);
		loadData();
	}	
	
	final void runLoop() {
		// The loop ends only when Bullet.recycle moves firstBullet to -1.
		while (this.firstBullet != -1) {
			Bullet.recycle(this, this.bullets[this.firstBullet]);
		}
	}
	
	/**
	 * Creates 40 empty ObjectData entries, then fills one per 20-byte record of pdata.dat in file
	 * order; byte 18 of each record is not read.
	 */
	private void loadData() {		
		for (byte slot = 0; slot < 40; slot++)
			GameData.objects[slot] = new ObjectData();
		byte[] record = new byte[20];
		try {
			InputStream inputStream = getClass().getResourceAsStream("/pdata.dat");
			int row = 0;
			while (inputStream.read(record) != -1) {
				GameData.objects[row].kind = record[0];
				// Little-endian 16-bit value: the low byte is masked to 0..255 and the high byte
				// keeps its sign, so bytes 0x2C,0x01 give 300.
				GameData.objects[row].dataIndex = (short) ((record[1] & 0xFF) | (record[2] << 8));
				GameData.objects[row].hp = (short) ((record[3] & 0xFF) | (record[4] << 8));
				GameData.objects[row].width = (short) ((record[5] & 0xFF) | (record[6] << 8));
				GameData.objects[row].height = (short) ((record[7] & 0xFF) | (record[8] << 8));
				GameData.objects[row].score = (short) ((record[9] & 0xFF) | (record[10] << 8));
				GameData.objects[row].reload = (short) ((record[11] & 0xFF) | (record[12] << 8));
				GameData.objects[row].frameTimer = (short) ((record[13] & 0xFF) | (record[14] << 8));
				GameData.objects[row].hitEffect = record[15];
				GameData.objects[row].wreckFrame = record[16];
				GameData.objects[row].deathEffect = record[17];
				GameData.objects[row].state = record[19];
				row++;
			}
			inputStream.close();
			inputStream = getClass().getResourceAsStream("/move.dat");
			int moveIndex = 0;
			record = new byte[2];
			while (inputStream.read(record) != -1) {
				// move.dat is a flat run of the same little-endian shorts, stored in
				// GameData.buffer from index 0.
				GameData.buffer[moveIndex] = (short) ((record[0] & 0xFF) | (record[1] << 8));
				moveIndex++;
			}
			inputStream.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Rebuilds every pool, so any unit, shot, effect or bullet still live from the previous level
	 * is dropped. The stage is then started, the boss is reset and the stage's resources are
	 * loaded.
	 */
	final void initObjects() {
		GameEngine.levelCode++;	
		for (byte idx = 0; idx < 3; idx++) {
			// Tiers become 1, 2 and then -1 for the third slot, which is overwritten below.
			this.slots[idx] = new Tables(this, idx);
			this.slots[idx].tier = (byte) (idx + 1);
		}
		this.slots[2].tier = -1;		
		this.bulletHead = -1;
		for (byte idx = 0; idx < 37; idx++) {
			this.shots[idx] = new Shot(this);
			this.shots[idx].next = (byte) (idx + 1);
			this.shots[idx].index = (byte) idx;
		}
		// The last shot ends the free chain, so freeShot 0 reaches all 37 shots.
		this.shots[36].next = -1;
		this.lastShot = -1;		
		this.firstShot = -1;
		this.freeShot = 0;
		for (byte idx = 0; idx < 20; idx++) {
			this.enemies[idx] = new Unit(this, idx);
			this.enemies[idx].next = (byte) (idx + 1);
		}
		this.enemies[19].next=-1;
		for (byte idx = 0; idx < 8; idx++)
			this.lanes[idx] = -1;
		this.freeEnemy = 0;
		for (byte idx = 0; idx < 10; idx++) {
			this.effects[idx] = new Effect(this, idx);
			this.effects[idx].next = (byte) (idx + 1);
		}
		this.effects[9].next = -1;		
		this.lastEffect = -1;		
		this.freeEffect = 0;
		for (byte idx = 0; idx < 50; idx++) {
			this.bullets[idx] = new Bullet(idx);
			this.bullets[idx].next = (byte) (idx + 1);
		}
		this.bullets[49].next = -1;		
		this.lastBullet = -1;		
		this.firstBullet = -1;		
		this.freeBullet = 0;		
		PlayerShip.powerFlags = 0;		
		PlayerShip.weaponDelay = 0;		
		PlayerShip.explodeTimer = 0;		
		// screenWidth * 5 tenths is the horizontal centre: 880 on a 176-px screen.
		PlayerShip.shipX = (short) (GameData.screenWidth * 5);
		// Positions are in tenths of a pixel; a screen height of 208 gives 1880, so the ship
		// starts 20 px above the bottom.
		PlayerShip.shipY = (short) ((GameData.screenHeight - 20) * 10);		
		owner.stage.startLevel();	
		this.boss.reset();		
		EnemyWave.waveCount = 0;
		Shot.hitStreak = 0;
		Shot.lastShotTick = 0;	
		owner.stage.setLevel();
		// Stage resources are keyed from 100, so level index 3 loads 103.
		this.owner.resources.loadForStage(100 + GameEngine.levelIndex);		
	}	
	
	/**
	 * Each walk reads the next index before calling update, so an update that changes that entry's
	 * links does not derail the walk. The order is lane 3, lane 6, boss, lane 0, shots, player
	 * fire, effects and then bullets.
	 */
	public final void update() {			
		int i;
		byte cur = 0;
		cur = this.lanes[3];
		while (cur != -1) {
			i = cur;
			cur = this.enemies[cur].prev;
			this.enemies[i].update();
		}
		cur = this.lanes[6];
		while (cur != -1) {
			i = cur;
			cur = this.enemies[cur].next;
			this.enemies[i].update();
		}		
		boss.update();
		cur = this.lanes[0];
		while (cur != -1) {
			byte following = this.enemies[cur].next;
			this.enemies[cur].update();
			cur=following;
		}		
		cur = this.firstShot;
		while (cur != -1) {			
			byte following = this.shots[cur].next;
			this.shots[cur].draw();			
			cur = following;
		}		
		// Firing is allowed while the ship is not exploding or once its explode timer is past 15.
		if (PlayerShip.explodeTimer == 0 || PlayerShip.explodeTimer > 15) {
			// Game mode 2 suppresses all player fire.
			if (!PlayerShip.dying && PlayerShip.deathCounter == 0 && GameEngine.gameMode != 2) {
				// Every 10 frames one volley fires, symmetric about the ship. Weapon levels 0 to 3
				// fire 2 to 5 shots, and any other level fires 6.
				if (++spawnTimer >= 10) {
					if (this.weaponLevel == 0) {
						Shot.spawn(this, (byte) 0, (short) -45, (short) -100);
						Shot.spawn(this, (byte) 0, (short) 45, (short) -100);
					} else if (this.weaponLevel == 1) {
						Shot.spawn(this, (byte) 0, (short) 0, (short) -150);
						Shot.spawn(this, (byte) 0, (short) -90, (short) -100);
						Shot.spawn(this, (byte) 0, (short) 90, (short) -100);
					} else if (this.weaponLevel == 2) {
						Shot.spawn(this, (byte) 0, (short) -45, (short) -150);
						Shot.spawn(this, (byte) 0, (short) 45, (short) -150);
						Shot.spawn(this, (byte) 0, (short) -135, (short) -75);
						Shot.spawn(this, (byte) 0, (short) 135, (short) -75);
					} else if (this.weaponLevel == 3) {
						Shot.spawn(this, (byte) 0, (short) 0, (short) -150);
						Shot.spawn(this, (byte) 0, (short) -90, (short) -75);
						Shot.spawn(this, (byte) 0, (short) 90, (short) -75);
						Shot.spawn(this, (byte) 0, (short) -180, (short)0);
						Shot.spawn(this, (byte) 0, (short) 180,  (short)0);
					} else {
						Shot.spawn(this, (byte) 0, (short) -45, (short) -150);
						Shot.spawn(this, (byte) 0, (short) 45, (short) -150);
						Shot.spawn(this, (byte) 0, (short) -135, (short) -75);
						Shot.spawn(this, (byte) 0, (short) 135, (short) -75);
						Shot.spawn(this, (byte) 0, (short) -225, (short) 0);
						Shot.spawn(this, (byte) 0, (short) 225, (short) 0);
					}				
					spawnTimer = 0;
				}
				// Power flag 4 adds a diagonal pair of type-8 shots every 12 frames.
				if ((PlayerShip.powerFlags & 4) == 4) {
					effectTimer++;
					if (effectTimer == 12) {
						Shot.spawn(this, (byte)8, (short) -200, (short) -200);
						Shot.spawn(this, (byte)8, (short) 200, (short) -200);
						effectTimer = 0;
					}
				}
			}			
		}
		cur = this.lastEffect;
		
		while (cur != -1 ) {
			i = cur;		
			cur = this.effects[cur].prev;
			// Kind-6 effects are pinned to the ship's current X before they update.
			if (this.effects[i].kind == 6){
				this.effects[i].posX=PlayerShip.shipX;
			}
			this.effects[i].update();
			
		}
		cur = this.lastBullet;
		while (cur != -1) {
			i = cur;
			cur = this.bullets[cur].prev;
			// A true result stops the walk, and the remaining bullets are not updated this frame.
			if (Bullet.update(this, this.bullets[i]))
				break;
		}
		// In a random level, reaching frame tick 1900 sets the ship dying.
		if(GameEngine.isRandomLevel() && GameEngine.frameTick==1900){
            PlayerShip.dying=true;
		}
	}
}
