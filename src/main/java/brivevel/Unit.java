/*
 * Pooled game objects whose stats are copied from GameData.objects when allocate takes a free
 * node. Each update runs move and then draw. move steps the unit along four-short path records in
 * GameData.buffer and fires. It then handles one of these per frame: destruction, leaving the
 * screen, ramming the ship, or a laser or sweep hit. Positions are tenths of a pixel. A destroyed
 * unit scores once and either frees its node or stays on to show its wreck frame.
 */
package brivevel;

/**
 * Pooled enemy node kept in scene.enemies and linked by byte indices. A free node sits on the free
 * list headed by scene.freeEnemy. A live node sits in one lane list, with its head in lanes[lane]
 * and its tail in lanes[lane+1].
 */
public final class Unit { 

	/**
	 * Each lane takes two lanes slots (head, tail), so the offsets step by 2. The lane comes from
	 * typeId / 10: kinds 0-9 use offset 0, kinds 10-19 use offset 2, and so on.
	 */
	final static byte[] LANE_OFFSETS = new byte[] { 0, 2, 4, 6};

	byte kindId;
	byte deathEffect;
	byte direction;
	byte angle;
	byte lane;
	short typeId;
	short health;
	short age;
	short posX;  
	short posY; 
	byte power;
	boolean active;    
	short dataIndex; 
	byte index;     
	/**
	 * animIndex points at the last short of a four-short record in GameData.buffer: [-3] is the
	 * sprite column, [-2] the x step, [-1] the y step, and [0] the age at which the record ends.
	 */
	short animIndex;  
	byte next;   //链表中的下一个节
	byte prev;
	/**
	 * 0 while alive; 1 once destroyed and scored.
	 */
	byte state;         
	GameScene owner;	
	short frameTimer;
	short reload;
	boolean nearPlayer;

	byte animFrame;
	boolean pendingFlip;

	public Unit(GameScene owner, byte index) {
		super();
		this.owner = owner;
		this.index = index;
	}
	
	/**
	 * Both boxes are half the sprite size: a half-extent of 5 * width / 2 tenths gives a full
	 * width of half the sprite, so width 20 makes a 10-pixel box. The ship's width is divided by
	 * its 3 frames first. Only kinds below 10, and only a ship that is not exploding, count.
	 */
	private boolean hitsPlayer() {
		return PlayerShip.explodeTimer == 0 
				&& kindId < 10 
				&& MathUtil.overlaps(PlayerShip.shipX, PlayerShip.shipY, PlayerShip.shipImage.getWidth() / 3 * 10 / 4,
						10 * PlayerShip.shipImage.getHeight() / 4, posX, posY, 5 * GameData.objects[typeId].width / 2, 5 * GameData.objects[typeId].height / 2);
	}

	private boolean hitsTarget() {
		if (GameEngine.laserActive) {
			// The laser box is centred 9 pixels right of and below the effect point and is 90 by
			// 32 pixels. Unit boxes here are only an eighth of the sprite height tall.
			if (state == 0 && active
					&& MathUtil.overlaps(GameEngine.effectX * 10 + 90, GameEngine.effectY * 10 + 90, 450, 160, posX, posY,
							5 * GameData.objects[typeId].width / 2, 5 * GameData.objects[typeId].height / 8)) {
				return true;
			}
		} else if (GameEngine.sweepActive) {
			if (state == 0 && active
					&& MathUtil.overlaps(PlayerShip.shipX, 0, (GameEngine.powerLevel + 1) * 30,
							10 * GameData.screenHeight * 2, posX, posY, 5 * GameData.objects[typeId].width / 2, 5 * GameData.objects[typeId].height / 8)) {
				return true;
			}
		} 

		return false;
	}

	//分配一个节到指定链表
	public static byte allocate(GameScene scene, short objectType, short x, short y, byte power, byte direction) {
		// freeEnemy == -1 means the pool is empty. Callers get -1 and no unit.
		if (scene.freeEnemy == -1) {
			return -1;
		} else {
			Unit unit = scene.enemies[scene.freeEnemy];
			byte lane = LANE_OFFSETS[(byte)(GameData.objects[objectType].kind / 10)];
			scene.freeEnemy = unit.next; // 指向下一个空闲节
			if (scene.lanes[lane + 1] != -1) { //lanes[lane+1]指向尾节
				scene.enemies[scene.lanes[lane + 1]].next = unit.index;  //尾节的next=新生成的节
			} else {
				scene.lanes[lane] = unit.index;  //head[lane]=新生成的节
			}
			unit.prev = scene.lanes[lane + 1]; //新生成的节的prev指向尾节
			unit.next = -1;
			scene.lanes[lane + 1] = unit.index;  //尾节=新生成的节
			unit.kindId = GameData.objects[objectType].kind;
			if (unit.kindId < 20) {
				GameEngine.cooldownB++;
			}
			// Health rises by 35 per world, so world 2 adds 70.
			unit.health = (short) (GameData.objects[objectType].hp + GameEngine.worldIndex * 35);
			unit.posX = x;
			unit.posY = y;
			unit.deathEffect = GameData.objects[objectType].deathEffect;
			unit.direction = direction;
			unit.power = power;
			unit.reload = GameData.objects[objectType].reload;
			unit.frameTimer = GameData.objects[objectType].frameTimer;
			unit.dataIndex = GameData.objects[objectType].dataIndex;
			unit.age = 1;
			unit.lane = lane;
			unit.animIndex = GameData.stageBounds[unit.dataIndex];
			unit.typeId = objectType;
			// A new unit stays inactive until move first finds it inside the screen, so the
			// off-screen release skips units still entering.
			unit.active = false;
			unit.nearPlayer = false;
			unit.state = 0;
			return unit.index;
		}
	}

	//释放节点
	public final void release() {
		// Unlinks the node from its own lane list, updating the head or tail when it sits at an
		// end, then pushes it onto the free list. Other fields are left for the next allocate to
		// overwrite.
		if (prev == -1) {
			owner.lanes[lane] = next;
		} else {
			owner.enemies[prev].next = next;
		}

		if (next != -1) {
			owner.enemies[next].prev = prev;
		} else {
			owner.lanes[lane + 1] = prev;
		}

		next = owner.freeEnemy;
		owner.freeEnemy = index;
	}

	private void draw() { 
		animFrame = 0;
		
		// pendingFlip shows row 1 for a single draw, then row 0 again.
		if(pendingFlip){
			pendingFlip = false;
			animFrame = 1;
		}

		// Kinds 7-9 keep drawing after their health reaches 0; other dead units show only a
		// nonzero wreck frame.
		if (health > 0 || (kindId >= 7 && kindId <= 9)) {
			if (GameData.objects[typeId].state == 0) { 
				if(GameScene.tileFrames[kindId / 10][kindId % 10]!=null){
					Painter.drawImageClipped(owner.graphics, 
							GameScene.tileFrames[kindId / 10][kindId % 10],
							GameData.buffer[animIndex - 3] * GameData.objects[typeId].width, 
							animFrame * GameData.objects[typeId].height, 
							(posX - 5 * GameData.objects[typeId].width) / 10, 
							(posY - 5 * GameData.objects[typeId].height) / 10, 
							GameData.objects[typeId].width,
							GameData.objects[typeId].height);				
				}else{
					release();
				}
				
			} else {
				int column;
				byte heading;
				// Step 27 is straight down, so a ship within one step of directly below picks
				// column 1, smaller headings pick column 2 and larger ones column 0.
				if ((heading = MathUtil.angleOf(PlayerShip.shipX - posX, PlayerShip.shipY - posY)) < 26) {
					column = 2;
				} else if (heading > 28) {
					column = 0;
				} else { //26~28
					column = 1;
				}
				
				Painter.drawImageClipped(owner.graphics, 
						GameScene.tileFrames[kindId / 10][kindId % 10], 
						column * GameData.objects[typeId].width, 
						animFrame * GameData.objects[typeId].height, 
						(posX - 5 * GameData.objects[typeId].width) / 10, 
						(posY - 5 * GameData.objects[typeId].height) / 10, 
						GameData.objects[typeId].width,
						GameData.objects[typeId].height);
			}
		} else if (GameData.objects[typeId].wreckFrame > 0) { 
			Painter.drawImageClipped(owner.graphics, 
					GameScene.tileFrames[kindId / 10][kindId % 10], 
					GameData.objects[typeId].wreckFrame * GameData.objects[typeId].width, 
					animFrame * GameData.objects[typeId].height, 
					(posX - 5 * GameData.objects[typeId].width) / 10, 
					(posY - 5 * GameData.objects[typeId].height) / 10, 
					GameData.objects[typeId].width,
					GameData.objects[typeId].height);
		}


	}


	private boolean outOfBounds() {
		// A unit counts as off screen only after it moves one full sprite size past an edge.
		return posY > 10 * GameData.screenHeight + 10 * GameData.objects[typeId].height
				|| posY < -10 * GameData.objects[typeId].height
				|| posX < -10 * GameData.objects[typeId].width
				|| posX > 10 * GameData.screenWidth + 10 * GameData.objects[typeId].width;
	}

	public final void update() {
		move();
		draw();
	}

	private void move() { 
		// At health -150 or below the unit no longer moves.
		if (health > -150) { 
			// Power flag bit 0 runs paths at half speed for kinds below 7: records end at twice
			// the age and steps are halved, so at age 9 the end age is compared with 5.
			if ((PlayerShip.powerFlags & 1) != 0 && kindId < 7) {
				if (GameData.buffer[animIndex] < (age + 1) / 2) {
					animIndex += 4;
				}

				posX = (short) (posX + GameData.buffer[animIndex - 2] / 2);
				posY = (short) (posY + GameData.buffer[animIndex - 1] / 2);
			} else {
				if (GameData.buffer[animIndex] < age) {
					animIndex += 4;
				}

				posX = (short) (posX + GameData.buffer[animIndex - 2]);
				posY = (short) (posY + GameData.buffer[animIndex - 1]);
			}
		} 

		++age;
		if (kindId < 20 && state == 0) {
			++frameTimer;
			// The fire timer wraps at reload, or at twice reload under bit 0, so a reload of 30
			// becomes 60.
			if (frameTimer >= reload << ((PlayerShip.powerFlags & 1) == 0 ? 0 : 1) ) {
				frameTimer = 0;
			}

			if (PlayerShip.weaponDelay == 0) {
				if (frameTimer == 0) {
					// Powers 29-32 re-aim at the ship each time the timer wraps; other powers keep
					// the last angle.
					if (power > 28 && power < 33) {
						angle = MathUtil.angleOf(PlayerShip.shipX - posX, PlayerShip.shipY - posY);
					}

				} 
				Bullet.spawnEffect(owner, this, power, false, angle);
			} 

			if (kindId < 10) {
				// Near means within 20 pixels of the ship on both axes.
				if (Math.abs(posX - PlayerShip.shipX) < 200 && Math.abs(posY - PlayerShip.shipY) < 200) {
					nearPlayer = true;
				} else if (nearPlayer) {
					nearPlayer = false;
				} 
			}
		} 

		if (active == false && outOfBounds() == false) { //出现在屏内 ，active = true
			active = true;
		}

		
		// State 1 makes scoring happen once. A unit whose wreckFrame is nonzero stays linked so its
		// wreck frame keeps being drawn.
		if (health <= 0 && (kindId > 9 || kindId < 7) && state == 0) {
			state = 1;
			if (GameData.objects[typeId].wreckFrame == 0) {
				release();
			} 

			GameScene.score += GameData.objects[typeId].score;
			Effect.spawn(owner, deathEffect, true, posX, posY);
			++GameEngine.spawnTimer; //素材被击毁数量
			return;
		} else if (active && outOfBounds() && (kindId > 9 || kindId < 7)) {
			release();
		} else if (hitsPlayer()) { 
			// Kinds 7-9 take no ramming damage except on level 1.
			if((kindId >= 7 && kindId <= 9) && (GameEngine.levelIndex != 1))
				return;
			

			// Contact damage grows with the weapon level. For example, level 2 gives 10 + 6 = 16.
			health = (short) (health - (10 + GameScene.weaponLevel * 3));
			
			// Without flag bit 2, and once isTimeUp holds, the billing screen offers a revive. A
			// failed or completed send starts the ship's explosion; any other result sets
			// fireLimit to 50.
			if ((PlayerShip.powerFlags & 2) != 2 && (GameEngine.isTimeUp())) {
				owner.owner.billing.updateContent("发送一条短信，取得飞机复活的机会，不用从头开始，保留当前分数。每条收取信息费2元，无需包月。", "_RELIVE", null);
				int result = owner.owner.billing.runStateMachine();
				
				System.out.println(result);
				if(result == SmsSendScreen.STATE_FAILED || result == SmsSendScreen.STATE_SENDING_DONE )
				{
					PlayerShip.deathCounter = 1;
					PlayerShip.explodeTimer = 1;
					Effect.spawn(owner, (byte) 0, true, PlayerShip.shipX, PlayerShip.shipY);
					return;
				}
				PlayerShip.fireLimit = 50;
			}
		} else if (hitsTarget() && GameEngine.frameTick % 3 == 2) {
			if (kindId == 30) {
				return;
			}

			health = (short) (health - 15);
			// The hit effect is offset by (random % width) * 5 tenths, up to half the sprite width
			// either side.
			Effect.spawn(owner,
					GameData.objects[typeId].hitEffect, true,
					(short) (posX + GameData.random.nextInt() % GameData.objects[typeId].width * 5),
					(short) (posY + GameData.random.nextInt() % GameData.objects[typeId].height * 5));
		}

	}

}
