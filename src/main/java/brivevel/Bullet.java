/*
 * Enemy bullets live in a fixed array owned by GameScene and are threaded through two lists: an
 * active doubly linked list from firstBullet to lastBullet, and a free list headed by freeBullet.
 * spawnEffect turns a unit's firing style and its frameTimer into calls to spawnBullet.
 * spawnBullet pops a free slot, appends it to the active tail and sets its velocity from a speed
 * and an angle; the angle is either given or aimed at PlayerShip's position. update moves one
 * bullet, advances its animation and draws it. It then recycles the bullet when it leaves the
 * screen, meets the laser box or hits the ship. A ship hit can start a billing prompt whose result
 * decides whether the ship dies.
 */
package brivevel;

/**
 * Pooled bullet. Positions and velocities are in tenths of a pixel. next, prev and index are slots
 * in scene.bullets, with -1 meaning none.
 */
public final class Bullet {
	byte next;
	byte prev;
	/**
	 * Fixed at construction and written into list links by spawnBullet and recycle, so it must
	 * equal this bullet's slot in scene.bullets. As a byte with -1 reserved for none, the usable
	 * slots are 0 to 127.
	 */
	byte index;
	/**
	 * Reset to 0 on spawn and wrapped by update when it reaches the row's frame count. draw
	 * multiplies it by the sprite width to pick the tile.
	 */
	byte frame;
	/**
	 * Set by spawnBullet from its attackDirection argument. It must name a row of frameTable (0 or
	 * 1 here), because draw and update index frameTable[kind * 5 + n].
	 */
	byte kind;
	
	/**
	 * Centre of the sprite. draw divides by 10 and then subtracts half the width or height.
	 */
	short posX;
	short posY;
	/**
	 * Added to the position on each update, or halved first when powerFlags bit 0 is set. Only
	 * spawnBullet assigns it.
	 */
	short velX;
	short velY;
	// 每种子弹5项：图块x、图块y、宽、高、帧数
	static final byte[] frameTable = { 
		0, 0, 6, 6, 4,
		24, 0, 4, 4, 2
	};
	
	/**
	 * next and prev keep the field default of 0 here, so whoever fills scene.bullets must link the
	 * slots into the free list before spawnBullet runs.
	 */
	public Bullet(byte index) {
		this.index = index;
	}
	
	// 从活动链表中移除，放回空闲链表
	static void recycle(GameScene scene, Bullet bullet) {
		// Unlinks the bullet from the active list. firstBullet is the list's first entry and
		// lastBullet its last, so removing either end moves that pointer. The bullet must be on the
		// active list when this is called; recycling it twice corrupts both lists.
		if (bullet.prev == -1) {
			scene.firstBullet = bullet.next;
		} else {
			scene.bullets[bullet.prev].next = bullet.next;
		}
		
		if (bullet.next != -1) {
			scene.bullets[bullet.next].prev = bullet.prev;
		} else {
			scene.lastBullet = bullet.prev;
		}
		
		// Pushes the bullet onto the free list headed by scene.freeBullet, linked through next only,
		// so prev is left stale. Because next is overwritten here, a loop walking the active list
		// must read next before calling update or recycle.
		bullet.next = scene.freeBullet;
		scene.freeBullet = bullet.index;
	}
	
	/**
	 * Fires one pattern for a unit, chosen by style and timed by unit.frameTimer, which is read
	 * here but never changed. Most styles fire only at chosen timer values. force makes some
	 * styles fire whatever the timer, but 8, 16 to 18, 22 to 33, 35 and 36 ignore it. arg is an
	 * angle used by styles 29 to 33 and passed on by 18. Speeds grow with GameEngine.worldIndex:
	 * 20 + worldIndex * 10 gives 20 in world 0 and 40 in world 2.
	 */
	static void spawnEffect(GameScene scene, Unit unit, byte style, boolean force, byte arg) {
		// A negative timer stops every style, even with force set.
		if (unit.frameTimer < 0) {
			return;
		}
		
		// Styles 0 to 4 fire one shot aimed by spawnBullet, so it is dropped when the ship is
		// above the unit. Styles 1 and 2 shift the target by -250 or +250 on y, and styles 3 and 4
		// shift it the same amounts on x, in tenths of a pixel.
		if (style == 0) {
			if (unit.frameTimer == 0 || force) {
				spawnBullet(scene,  
					unit.direction,
					unit.posX,
					unit.posY,
					20 + GameEngine.worldIndex * 10, 0, 0, 0, 0);
				
			}
	
		} else if (style == 1) {
			if (unit.frameTimer == 0 || force) {
				spawnBullet(scene, 
						unit.direction,
						unit.posX,
						unit.posY,
						20 + GameEngine.worldIndex * 10, 0, 0, 0, -250);
			}
		} else if (style == 2) {
			if (unit.frameTimer == 0 || force) {
				spawnBullet(scene, 
						unit.direction,
						unit.posX,
						unit.posY,
						20 + GameEngine.worldIndex * 10, 0, 0, 0, 250);
			}
		} else if (style == 3) {
			if (unit.frameTimer == 0 || force) {
				spawnBullet(scene, 
						unit.direction,
						unit.posX,
						unit.posY,
						20 + GameEngine.worldIndex * 10, 0, 0, -250, 0);
			}
		} else if (style == 4) {
			if (unit.frameTimer == 0 || force) {
				spawnBullet(scene, 
						unit.direction,
						unit.posX,
						unit.posY,
						20 + GameEngine.worldIndex * 10, 0, 0, 250, 0);
			}
		} else if (style == 5) {
			// From here on, posFromPlayer 1 makes spawnBullet use the given angle (27 here)
			// instead of aiming.
			if (unit.frameTimer == 0 || force) {
				spawnBullet(scene, 
						unit.direction,
						unit.posX,
						unit.posY,
						20 + GameEngine.worldIndex * 10, 1, 27, 0, 0);
			}
		} else if (style == 6) {
			// Two parallel shots 140 tenths either side of the unit, both at angle 27.
			if (unit.frameTimer == 0 || force) {
				spawnBullet(scene, 
						unit.direction,
						unit.posX - 140,
						unit.posY,
						20 + GameEngine.worldIndex * 10, 1,27, 0, 0);
				spawnBullet(scene, 
						unit.direction,
						unit.posX + 140,
						unit.posY,
						20 + GameEngine.worldIndex * 10, 1,27, 0, 0);
			}
		} else if (style == 7) {
			// Three shots: left at angle 24, centre at 27 and right at 30, 100 apart. kind is
			// always 0 here, whatever the unit's direction.
			if (unit.frameTimer == 0 || force) {
				spawnBullet(scene, 
						0,
						unit.posX,
						unit.posY,
						25 + GameEngine.worldIndex * 5, 1,27, 0, 0);
				spawnBullet(scene, 
						0,
						unit.posX - 100,
						unit.posY,
						25 + GameEngine.worldIndex * 5, 1,24, 0, 0);
				spawnBullet(scene, 
						0,
						unit.posX + 100,
						unit.posY,
						25 + GameEngine.worldIndex * 5, 1,30, 0, 0);
			}
		} else if (style == 8) {
			// Fires the style 6 pair three times, at timer 0, 20 and 40; force has no effect.
			if (unit.frameTimer== 0 || unit.frameTimer == 20 || unit.frameTimer == 40) {
				
				spawnBullet(scene, 
						unit.direction,
						unit.posX - 140,
						unit.posY,
						20 + GameEngine.worldIndex * 10, 1,27, 0, 0);
				spawnBullet(scene, 
						unit.direction,
						unit.posX + 140,
						unit.posY,
						20 + GameEngine.worldIndex * 10, 1,27, 0, 0);
			}
		} else if (style == 9) {
			
			if (unit.frameTimer == 0 || force) {
				// i takes 0, 2, 4, 6 and 8. That gives five shots 100 apart from x-200 to x+200,
				// with angles 23 to 31 in steps of 2.
				for (byte i = 0; i <= 8; i += 2) {
					spawnBullet(scene, 
							unit.direction,
							unit.posX - 200 + i*50,
							unit.posY,
							25 + GameEngine.worldIndex * 5, 1, 23 + i, 0, 0);
				}
			}
		} else if (style == 10) {
			
			// One shot per tick while the timer is below 18, with an angle of timer * 2: 0 at
			// timer 0 rising to 34 at timer 17.
			if (unit.frameTimer < 18 || force) {
				spawnBullet(scene, 
						unit.direction,
						unit.posX ,
						unit.posY,
						15 + GameEngine.worldIndex * 5, 1, unit.frameTimer * 2, 0,  0);
			}
		} else if (style == 11) {
			// Mirror of style 10: the angle (18 - timer) * 2 falls from 36 at timer 0 to 2 at
			// timer 17.
			if (unit.frameTimer  < 18 || force) {
				spawnBullet(scene, 
						unit.direction ,
						unit.posX,
						unit.posY,
						15 + GameEngine.worldIndex * 5, 1, (18 - unit.frameTimer ) * 2, 0,  0);
			}
		} else if (style == 12) {
			if (unit.frameTimer == 0 || force) {
				
				// The angle to the ship is computed here and both shots use posFromPlayer 1, so
				// they fire even when the ship is above the unit. Neither shot goes straight at
				// the ship; they go at angle - 2 and angle + 2.
				int deltaX = PlayerShip.shipX - unit.posX;
				int deltaY = PlayerShip.shipY - unit.posY;
				byte angle = MathUtil.angleOf(deltaX, deltaY);
				
				spawnBullet(scene, 
						unit.direction,
						unit.posX,
						unit.posY,
						25 + GameEngine.worldIndex * 5, 1, 
						(byte)((byte)angle - 2),
						0,  0);
				
				spawnBullet(scene, 
						unit.direction,
						unit.posX,
						unit.posY,
						25 + GameEngine.worldIndex * 5, 1, 
						(byte)((byte)angle + 2),
						0,  0);
			}
		} else if (style == 13) {
			// 瞄准玩家发射三个
			if (unit.frameTimer == 0 || force) {
				
				// posFromPlayer 0 aims this centre shot at the ship and returns the angle it used.
				// The two side shots take that angle minus and plus 3.
				byte angle = spawnBullet(scene, 
						unit.direction, 
						unit.posX,
						unit.posY,
						25 + GameEngine.worldIndex * 5, 0, 
						0,  0, 0);
				
				
				spawnBullet(scene, 
						unit.direction, 
						unit.posX,
						unit.posY,
						25 + GameEngine.worldIndex * 5, 1, 
						(byte)((byte)angle - 3),  0, 0);
				
				spawnBullet(scene, 
						unit.direction, 
						unit.posX,
						unit.posY,
						25 + GameEngine.worldIndex * 5, 1, 
						(byte)((byte)angle + 3),  0, 0);
			}
		} else if (style == 14) {
			if (unit.frameTimer == 0 || force) {
				
				// Like style 12 but with four shots at the ship's angle ±2 and ±5, none on the
				// centre line.
				int deltaX = PlayerShip.shipX - unit.posX;
				int deltaY = PlayerShip.shipY - unit.posY;
				byte angle = MathUtil.angleOf(deltaX, deltaY);
				
				spawnBullet(scene, 
						unit.direction,
						unit.posX,
						unit.posY,
						25 + GameEngine.worldIndex * 5, 1, 
						(byte)((byte)angle - 2),
						0,  0);
				
				spawnBullet(scene, 
						unit.direction,
						unit.posX,
						unit.posY,
						25 + GameEngine.worldIndex * 5, 1, 
						(byte)((byte)angle + 2),
						0,  0);
				spawnBullet(scene, 
						unit.direction,
						unit.posX,
						unit.posY,
						25 + GameEngine.worldIndex * 5, 1, 
						(byte)((byte)angle - 5),
						0,  0);
				spawnBullet(scene, 
						unit.direction,
						unit.posX,
						unit.posY,
						25 + GameEngine.worldIndex * 5, 1, 
						(byte)((byte)angle + 5),
						0,  0);
			}
		} else if (style == 15) {
			// 瞄准玩家发射5个
			if (unit.frameTimer == 0 || force) {
				
				// A centre shot aimed at the ship, then pairs at ±3 and ±6 around the angle it
				// returns: five shots in all.
				byte angle = spawnBullet(scene, 
						 unit.direction, 
						 unit.posX,
							unit.posY,
						 25 + GameEngine.worldIndex * 5, 0, 
						 0,  0, 0);
				
				spawnBullet(scene, 
						 unit.direction, 
						 unit.posX,
							unit.posY,
						 25 + GameEngine.worldIndex * 5, 1, 
						((byte)angle - 3),  0, 0);
				
				spawnBullet(scene, 
						 unit.direction, 
						 unit.posX,
							unit.posY,
						 25 + GameEngine.worldIndex * 5, 1, 
						((byte)angle + 3),  0, 0);
				
				spawnBullet(scene, 
						 unit.direction, 
						 unit.posX,
							unit.posY,
						 25 + GameEngine.worldIndex * 5, 1, 
						((byte)angle - 6),  0, 0);
				
				spawnBullet(scene, 
						 unit.direction, 
						 unit.posX,
							unit.posY,
						 25 + GameEngine.worldIndex * 5, 1, 
						((byte)angle + 6),  0, 0);
			}
		} else if (style == 16) {
			// Style 12's pair, fired only at timer 0 and 20.
			if (unit.frameTimer == 0 || unit.frameTimer == 20) {
				
				int deltaX = PlayerShip.shipX - unit.posX;
				int deltaY = PlayerShip.shipY - unit.posY;
				byte angle = MathUtil.angleOf(deltaX, deltaY);
				
				spawnBullet(scene, 
						unit.direction,
						unit.posX,
						unit.posY,
						25 + GameEngine.worldIndex * 5, 1, 
						(byte)((byte)angle - 2),
						0,  0);
				
				spawnBullet(scene, 
						unit.direction,
						unit.posX,
						unit.posY,
						25 + GameEngine.worldIndex * 5, 1, 
						(byte)((byte)angle + 2),
						0,  0);
				
			}
		} else if (style == 17) {
			// 瞄准玩家发射3个
			if (unit.frameTimer == 0 || unit.frameTimer == 20) {
				
				// Style 13's triple, fired only at timer 0 and 20.
				byte angle = spawnBullet(scene, 
						 unit.direction, 
						 unit.posX,
							unit.posY,
						 25 + GameEngine.worldIndex * 5, 0, 
						 0,  0, 0);
				
				spawnBullet(scene, 
						 unit.direction, 
						 unit.posX,
							unit.posY,
						 25 + GameEngine.worldIndex * 5, 1, 
						((byte)angle - 3),  0, 0);
				
				spawnBullet(scene, 
						 unit.direction, 
						 unit.posX,
							unit.posY,
						 25 + GameEngine.worldIndex * 5, 1, 
						((byte)angle + 3),  0, 0);
			}
		} else if (style == 18) {
			// Only timer 0, 30, 60, 90 and 120 pass this guard.
			if (unit.frameTimer > 120 || unit.frameTimer % 30 != 0) {
				return;
			}
			
			// Timer 0 fires one aimed shot. At 30, 60, 90 and 120 the else branch reruns a style
			// with force set; timer 60 gives 60 / 30 + 11 = 13.
			if (unit.frameTimer == 0) {
				
				spawnBullet(scene, 
						 unit.direction, 
						 unit.posX,
						 unit.posY,
						 25 + GameEngine.worldIndex * 5, 0, 
						 0,  0, 0);
			} else {
				// 依次调用样式12到15
				spawnEffect(scene, unit, 
						(byte)(unit.frameTimer/30 + 11), 
						true, arg);
	
			}
		} else if (style == 19) {
			if (unit.frameTimer == 0 || force) {
				
				// i runs 0, 3, ... 33, a ring of 12 shots spaced 3 angle units apart; the byte
				// cast keeps i + 3 a byte.
				for (byte i = 0; i <= 33; i = (byte) (i + 3)) {
					spawnBullet(scene, 
							0, 
							unit.posX,
							unit.posY,
							30 + GameEngine.worldIndex * 10, 1, 
							i,  0, 0);
				}
			}
		} else if (style == 20) {
			// && binds tighter than ||, so this reads (timer a multiple of 3 and at most 21) or
			// force. That fires eight shots, at timer 0 to 21.
			if (unit.frameTimer % 3 == 0 && unit.frameTimer <= 21 || force) {
				
				spawnBullet(scene, 
						0, 
						unit.posX,
						unit.posY,
						40 + GameEngine.worldIndex * 10, 1, 
						27,  0, 0);
				
			}
		} else if (style == 21) {
			//魔王随机火球
			if ( (unit.frameTimer % 3 == 0
					&& unit.frameTimer <= 39) 
					|| force ) {
				
				// Fires every third tick up to 39, 14 shots in all. Position jitter, speed and
				// angle all come from MathUtil.randomBelow with unit.age. The speed term,
				// randomBelow(age, 40) + 5, does not depend on worldIndex.
				spawnBullet(scene, 
						0, 
						unit.posX + MathUtil.randomBelow(unit.age, 100) - 50,
						unit.posY + MathUtil.randomBelow(unit.age, 100) - 50,
						MathUtil.randomBelow(unit.age, 40) + 5,
						1, 
						(byte)(MathUtil.randomBelow(unit.age, 36)) ,  0, 0);
				
			}
		} else if (style == 22) {
			// Rings of 12 fire at ticks 0 and 70 of each 200-tick cycle. Style 13's aimed triple
			// fires every 60 ticks, at 30, 90, 150 and so on.
			if (unit.frameTimer % 200 == 0){
				for (byte i = 0; i <= 33; i = (byte) (i + 3)) {
					spawnBullet(scene, 
							0, 
							unit.posX,
							unit.posY,
							35 + GameEngine.worldIndex * 5, 1, 
							i,  0, 0);
				} 
			}
			
			if (unit.frameTimer % 200 == 70){
				for (byte i = 0; i <= 33; i = (byte) (i + 3)) {
					spawnBullet(scene, 
							0, 
							unit.posX,
							unit.posY,
							35 + GameEngine.worldIndex * 5, 1, 
							i,  0, 0);
				} 
			}
			if (unit.frameTimer % 60 == 30){
				
				byte angle = spawnBullet(scene, 0, 
						 unit.posX,
						 unit.posY,
						 25 + GameEngine.worldIndex * 5, 0, 
						 0,  0, 0);
				
				spawnBullet(scene, 0, 
						 unit.posX,
						 unit.posY,
						 25 + GameEngine.worldIndex * 5, 1, 
						((byte)angle - 3),  0, 0);
				
				spawnBullet(scene, 0, 
						 unit.posX,
						 unit.posY,
						 25 + GameEngine.worldIndex * 5, 1, 
						((byte)angle + 3),  0, 0);
			}
		} else if (style == 23) {
			// For the first 108 ticks of each 200, every third tick fires two sweeps that mirror
			// each other. At timer 27 the angles are 27 / 3 - 9 = 0 and 27 - 9 = 18. The angle
			// uses the raw timer, not the timer modulo 200.
			if (unit.frameTimer % 200 < 108) {
				if (unit.frameTimer % 3 == 0){
					spawnBullet(scene, 0, 
							unit.posX,
							unit.posY,
							20 + GameEngine.worldIndex * 5, 1, 
							unit.frameTimer/3 - 9,  0, 0);
					
					spawnBullet(scene, 0, 
							unit.posX,
							unit.posY,
							20 + GameEngine.worldIndex * 5, 1, 
							27 - unit.frameTimer/3,  0, 0);
				}
				
			}
			
			// Pairs 140 either side of the unit at angle -9, fired at ticks 40, 50 and 60 of each
			// 120.
			if (unit.frameTimer % 120 == 40 
					|| unit.frameTimer % 120 == 50 
					|| unit.frameTimer % 120 == 60){
				spawnBullet(scene, 0, 
						unit.posX - 140,
						unit.posY,
						30 + GameEngine.worldIndex * 10, 1, 
						-9,  0, 0);
				
				spawnBullet(scene, 0, 
						unit.posX + 140,
						unit.posY,
						30 + GameEngine.worldIndex * 10, 1, 
						-9,  0, 0);
			}
			
			if (unit.frameTimer % 160 == 35){
				// i runs 0, 2, ... 34, a ring of 18 shots, fired at tick 35 of each 160.
				for (byte i = 0; i < 36; i += 2) {
					spawnBullet(scene, 0, 
							unit.posX,
							unit.posY,
							30 + GameEngine.worldIndex * 10, 1, 
							i,  0, 0);
				} 
			}
			
		} else if (style == 24) {
			// Aimed triple at tick 20 of each 30, faster than in style 22.
			if (unit.frameTimer % 30 == 20){
				
				byte angle = spawnBullet(scene, 0, 
						 unit.posX,
						 unit.posY,
						 30 + GameEngine.worldIndex * 10, 0, 
						 0,  0, 0);
				
				spawnBullet(scene, 0, 
						 unit.posX,
						 unit.posY,
						 30 + GameEngine.worldIndex * 10, 1, 
						((byte)angle - 3),  0, 0);
				
				spawnBullet(scene, 0, 
						 unit.posX,
						 unit.posY,
						 30 + GameEngine.worldIndex * 10, 1, 
						((byte)angle + 3),  0, 0);
			}
			
			// The angle is measured from the unit's centre, but the pair fires from 100 either
			// side of it, at that angle -2 and +2.
			if (unit.frameTimer % 40 == 10){
				byte angle = MathUtil.angleOf(PlayerShip.shipX - unit.posX, PlayerShip.shipY - unit.posY);
				spawnBullet(scene, 0,
						unit.posX - 100,
						unit.posY,
						15 + GameEngine.worldIndex * 5, 1, angle - 2,  0, 0);
				
				spawnBullet(scene, 0,
						unit.posX + 100,
						unit.posY,
						15 + GameEngine.worldIndex * 5, 1, angle + 2,  0, 0);
			}
			
			//摆动火球
			if (unit.frameTimer % 200 < 72) {
				
				// Two sweeps on even ticks in the first 72 of each 200, opening outward from 9. At
				// timer 10 the angles are 10 / 2 + 9 = 14 and 9 - 5 = 4.
				if (unit.frameTimer % 2 == 0){
					spawnBullet(scene, 0, 
							unit.posX,
							unit.posY,
							20 + GameEngine.worldIndex * 5, 1, 
							unit.frameTimer/2 + 9,  0, 0);
					
					spawnBullet(scene, 0, 
							unit.posX,
							unit.posY,
							20 + GameEngine.worldIndex * 5, 1, 
							9 - unit.frameTimer/2,  0, 0);
				}
				
			}
			
			// At timer 0 to 24, every 3 ticks: nine volleys of three shots, 180 apart and 80 below
			// the unit's centre, at angle 27.
			if (unit.frameTimer % 3 == 0 
					&& unit.frameTimer >= 0 && unit.frameTimer <= 24){
				spawnBullet(scene, 0, 
						unit.posX - 180,
						unit.posY  + 80,
						40 + GameEngine.worldIndex * 15, 1, 
						27,  0, 0);
				
				spawnBullet(scene, 0, 
						unit.posX,
						unit.posY  + 80,
						40 + GameEngine.worldIndex * 15, 1, 
						27,  0, 0);
				
				spawnBullet(scene, 0, 
						unit.posX + 180,
						unit.posY  + 80,
						40 + GameEngine.worldIndex * 15, 1, 
						27,  0, 0);
			}
		} else if (style == 25) {
			// Fans of 8 at angles 20 to 34 fire from 300 left of the unit at timer 10, 40 and 60,
			// and from 300 right at 20, 50 and 70. Their speed is worldIndex + 24.
			if (unit.frameTimer == 10 
					|| unit.frameTimer == 40 
					|| unit.frameTimer == 60){
				
				for (byte i = 0; i < 8; i ++) {
					spawnBullet(scene, 0, 
							unit.posX - 300,
							unit.posY + 100,
							GameEngine.worldIndex + 24, 1, 
							20 + i * 2,  0, 0);
				}
			} else if (unit.frameTimer == 20 
					|| unit.frameTimer == 50 
					|| unit.frameTimer == 70) {
				for (byte i = 0; i < 8; i ++) {
					spawnBullet(scene, 0, 
							unit.posX + 300,
							unit.posY + 100,
							GameEngine.worldIndex + 24, 1, 
							20 + i * 2,  0, 0);
				}
			}
			
			
			// Single shot at timer 0, 6, 12, 18 and 24.
			if (unit.frameTimer % 6 == 0 
					&& unit.frameTimer >= 0 && unit.frameTimer <= 24){
				spawnBullet(scene, 0, 
						unit.posX ,
						unit.posY  + 80,
						20 + GameEngine.worldIndex * 15, 1, 
						27,  0, 0);
			}
		} else if (style == 26) {
			// The first branch sweeps from angle 22 to 31 over timer 0 to 48. The second covers
			// timer 54 to 96 and sweeps back from 31 - 10 + 11 = 32 down to 31 - 19 + 11 = 23.
			if (unit.frameTimer <= 50 && unit.frameTimer % 6 == 0){
				spawnBullet(scene, 0, 
						unit.posX,
						unit.posY,
						GameEngine.worldIndex + 24, 1, 
						22 + unit.frameTimer/5,  0, 0);
			} else if (unit.frameTimer <= 100 &&  unit.frameTimer % 6 == 0) {
				spawnBullet(scene, 0, 
						unit.posX,
						unit.posY,
						GameEngine.worldIndex + 24, 1, 
						31 - unit.frameTimer/5 + 11,  0, 0);
			}
			
			// Volley of three at timer 0, 6, 12, 18 and 24, slower and less frequent than style
			// 24's.
			if (unit.frameTimer % 6 == 0 
					&& unit.frameTimer >= 0 && unit.frameTimer <= 24){
				spawnBullet(scene, 0, 
						unit.posX - 180,
						unit.posY  + 80,
						20 + GameEngine.worldIndex * 15, 1, 
						27,  0, 0);
				spawnBullet(scene, 0, 
						unit.posX,
						unit.posY  + 80,
						20 + GameEngine.worldIndex * 15, 1, 
						27,  0, 0);
				spawnBullet(scene, 0, 
						unit.posX + 180,
						unit.posY  + 80,
						20 + GameEngine.worldIndex * 15, 1, 
						27,  0, 0);
				
			}
		} else if (style == 27) {
			// Every fourth tick up to 148, two shots fire from 210 either side. timer / 16 * 2
			// moves both angles by 2 every 16 ticks: left rises from 18 and right falls from 36.
			// At timer 40 the angles are 18 + 4 = 22 and 36 - 4 = 32.
			if (unit.frameTimer % 4 == 0
					&& unit.frameTimer <= 150) {
				spawnBullet(scene, 0, 
						unit.posX - 210,
						unit.posY,
						GameEngine.worldIndex + 30, 1, 
						18 + unit.frameTimer/16*2,  0, 0);
				
				spawnBullet(scene, 0, 
						unit.posX + 210,
						unit.posY,
						GameEngine.worldIndex + 30, 1, 
						36 - unit.frameTimer/16*2,  0, 0);
			}
			
			if (unit.frameTimer % 6 == 0 
					&& unit.frameTimer >= 0 && unit.frameTimer <= 24){
				spawnBullet(scene, 0, 
						unit.posX ,
						unit.posY  + 80,
						20 + GameEngine.worldIndex * 15, 1, 
						27,  0, 0);
			}
		} else if (style == 28) {
			// Eight shots at timer 0, 2, ... 14, each one 4 faster than the last.
			if (unit.frameTimer < 16 && unit.frameTimer % 2 == 0){
				spawnBullet(scene, unit.direction, 
						unit.posX,
						unit.posY + 50,
						25 + GameEngine.worldIndex * 5 + unit.frameTimer * 2, 1, 
						27,  0, 0);
			}
		} else if (style == 29) {
			
			// Each pair sits at ±(k * sinOf / 100, 8 * cosOf / 100) around the unit. When k is 8,
			// as at timer 4, that offset is at right angles to the (cosOf, -sinOf) velocity
			// spawnBullet sets, so the two shots fly side by side. Over timer 0, 2 and 4, k
			// narrows 12, 10, 8 while speed rises 25, 30, 35.
			if (unit.frameTimer == 0) {
				spawnBullet(scene, unit.direction, 
						unit.posX + 12 * MathUtil.sinOf(arg)/100,
						unit.posY + 8 * MathUtil.cosOf(arg)/100,
						25 + GameEngine.worldIndex * 5, 1, 
						arg,  0, 0);
				
				spawnBullet(scene, unit.direction, 
						unit.posX - 12 * MathUtil.sinOf(arg)/100,
						unit.posY - 8 * MathUtil.cosOf(arg)/100,
						25 + GameEngine.worldIndex * 5, 1, 
						arg,  0, 0);
			} else if (unit.frameTimer == 2) {
				spawnBullet(scene, unit.direction, 
						unit.posX + 10 * MathUtil.sinOf(arg)/100,
						unit.posY + 8 * MathUtil.cosOf(arg)/100,
						30 + GameEngine.worldIndex * 5, 1, 
						arg,  0, 0);
				
				spawnBullet(scene, unit.direction, 
						unit.posX - 10 * MathUtil.sinOf(arg)/100,
						unit.posY - 8 * MathUtil.cosOf(arg)/100,
						30 + GameEngine.worldIndex * 5, 1, 
						arg,  0, 0);
			} else if (unit.frameTimer == 4) {
				spawnBullet(scene, unit.direction, 
						unit.posX + 8 * MathUtil.sinOf(arg)/100,
						unit.posY + 8 * MathUtil.cosOf(arg)/100,
						35 + GameEngine.worldIndex * 5, 1, 
						arg,  0, 0);
				
				spawnBullet(scene, unit.direction, 
						unit.posX - 8 * MathUtil.sinOf(arg)/100,
						unit.posY - 8 * MathUtil.cosOf(arg)/100,
						35 + GameEngine.worldIndex * 5, 1, 
						arg,  0, 0);
			}
		} else if (style == 30) {
			// Three shots abreast (style 29's offset with 8 on both axes). Their angle drifts from
			// arg - 3 at timer 0 to arg + 6 at timer 18, and speed rises by 2 each burst.
			if (unit.frameTimer < 20 && unit.frameTimer % 2 == 0){
				spawnBullet(scene, unit.direction, 
						unit.posX,
						unit.posY,
						20 + unit.frameTimer + GameEngine.worldIndex * 5, 1, 
						arg + unit.frameTimer / 2  - 3,  0, 0);
				
				spawnBullet(scene, unit.direction, 
						unit.posX + 8 * MathUtil.sinOf(arg)/100,
						unit.posY + 8 * MathUtil.cosOf(arg)/100,
						20 + unit.frameTimer + GameEngine.worldIndex * 5, 1, 
						arg + unit.frameTimer / 2  - 3,  0, 0);
				
				spawnBullet(scene, unit.direction, 
						unit.posX - 8 * MathUtil.sinOf(arg)/100,
						unit.posY - 8 * MathUtil.cosOf(arg)/100,
						20 + unit.frameTimer + GameEngine.worldIndex * 5, 1, 
						arg + unit.frameTimer / 2 - 3,  0, 0);
			}
		} else if(style == 31) {
			// Timer 0, 4, 8, 12 and 16 each fire four shots at angle arg. Java's % keeps the sign
			// of nextInt(), so each offset is a multiple of 10 from -90 to 90.
			if (unit.frameTimer < 20 && unit.frameTimer % 4 == 0){
				for (byte i = 0; i < 4; i ++) {
					spawnBullet(scene, unit.direction, 
							unit.posX + GameData.random.nextInt() % 10 * 10,
							unit.posY + GameData.random.nextInt() % 10 * 10,
							25 + unit.frameTimer + GameEngine.worldIndex * 5, 1, 
							arg,  0, 0);
					
					
				}
			}
		} else if(style == 32) {
			// The same three shots abreast as style 30, but all at arg. Speed rises from 20 at
			// timer 0 to 56 at timer 18, before the worldIndex term.
			if (unit.frameTimer < 20 && unit.frameTimer % 2 == 0){
				spawnBullet(scene, unit.direction, 
						unit.posX,
						unit.posY,
						unit.frameTimer * 2 + 20 + GameEngine.worldIndex * 5, 1, 
						arg,  0, 0);
				
				spawnBullet(scene, unit.direction, 
						unit.posX + 8 * MathUtil.sinOf(arg)/100,
						unit.posY + 8 * MathUtil.cosOf(arg)/100,
						unit.frameTimer * 2 + 20 + GameEngine.worldIndex * 5, 1, 
						arg,  0, 0);
				
				spawnBullet(scene, unit.direction, 
						unit.posX - 8 * MathUtil.sinOf(arg)/100,
						unit.posY - 8 * MathUtil.cosOf(arg)/100,
						unit.frameTimer * 2 + 20 + GameEngine.worldIndex * 5, 1, 
						arg,  0, 0);
			}
			
		} else if(style == 33) {
			// One shot at arg + timer / 4 - 3: arg - 3 at timer 0 up to arg + 1 at timer 18.
			if (unit.frameTimer < 20 && unit.frameTimer % 2 == 0){
				spawnBullet(scene, unit.direction, 
						unit.posX,
						unit.posY,
						unit.frameTimer + 20 + GameEngine.worldIndex * 5, 1, 
						arg + unit.frameTimer/4 - 3,  0, 0);
			}
		} else if(style == 34) {
			// Below timer 18, a pair either side of the unit at ±5 / 100 of sinOf and cosOf of
			// angle timer * 2, turning as the timer grows. Style 9's fan of five is added every 25
			// ticks.
			if (unit.frameTimer < 18|| force){
				spawnBullet( scene,
						unit.direction, 
					unit.posX + MathUtil.sinOf((byte)(unit.frameTimer * 2)) * 5/100, 
					unit.posY + MathUtil.cosOf((byte)(unit.frameTimer * 2)) * 5/100, 
					15 + GameEngine.worldIndex * 5, 1, 
					unit.frameTimer * 2,  0, 0);
				
				spawnBullet( scene,
						unit.direction, 
					unit.posX - MathUtil.sinOf((byte)(unit.frameTimer * 2)) * 5/100, 
					unit.posY - MathUtil.cosOf((byte)(unit.frameTimer * 2)) * 5/100, 
					15 + GameEngine.worldIndex * 5, 1, 
					unit.frameTimer * 2,  0, 0);
			}
			
			if (unit.frameTimer % 25 == 0 || force){
				for (byte i = 0; i <= 8; i = (byte) (i + 2)) {
					spawnBullet(scene, 
							unit.direction, 
							unit.posX - 200 + i*50,
							unit.posY,
							25 + GameEngine.worldIndex * 5, 1, 23 + i, 0, 0);
				} 
			}
		} else if (style == 35) {
			// Two groups of three shots, 2 apart, the second group 18 further round. The whole set
			// turns by 3 each burst, over 20 bursts at timer 0 to 57.
			if (unit.frameTimer < 60 && unit.frameTimer % 3 == 0){
				spawnBullet( scene,
						 unit.direction, 
					 unit.posX, 
					 unit.posY , 
						25 + GameEngine.worldIndex * 5, 
						1, 
					unit.frameTimer,  0, 0);
				spawnBullet( scene,
						 unit.direction, 
					 unit.posX, 
					 unit.posY , 
						25 + GameEngine.worldIndex * 5, 
						1, 
					unit.frameTimer + 2,  0, 0);
				spawnBullet( scene,
						 unit.direction, 
					 unit.posX, 
					 unit.posY , 
						25 + GameEngine.worldIndex * 5, 
						1, 
					unit.frameTimer + 4,  0, 0);
				spawnBullet( scene,
						 unit.direction, 
					 unit.posX, 
					 unit.posY , 
						25 + GameEngine.worldIndex * 5, 
						1, 
					unit.frameTimer + 18,  0, 0);
				spawnBullet( scene,
						 unit.direction, 
					 unit.posX, 
					 unit.posY , 
						25 + GameEngine.worldIndex * 5, 
						1, 
					unit.frameTimer + 20,  0, 0);
				spawnBullet( scene,
						 unit.direction, 
					 unit.posX, 
					 unit.posY , 
						25 + GameEngine.worldIndex * 5, 
						1, 
					unit.frameTimer + 22,  0, 0);
			}
		} else if (style == 36) {
			// Two triples abreast, each spaced by ±10 / 100 of its own angle's sinOf and cosOf.
			// One angle turns up from 7 and the other down from 11; timer 3 gives 10 and 8.
			if (unit.frameTimer < 60 && unit.frameTimer % 3 == 0){
				spawnBullet( scene,
						 unit.direction, 
					 unit.posX, 
					 unit.posY , 
						25 + GameEngine.worldIndex * 5, 
						1, 
						7 + unit.frameTimer,  0, 0);
				spawnBullet( scene, 
						 unit.direction, 
					 unit.posX + 10* MathUtil.sinOf((byte)(7 + unit.frameTimer))/100, 
					 unit.posY + 10* MathUtil.cosOf((byte)(7 + unit.frameTimer))/100, 
						25 + GameEngine.worldIndex * 5, 
						1, 
						7 + unit.frameTimer,  0, 0);
				spawnBullet( scene, 
						 unit.direction, 
					 unit.posX - 10* MathUtil.sinOf((byte)(7 + unit.frameTimer))/100, 
					 unit.posY - 10* MathUtil.cosOf((byte)(7 + unit.frameTimer))/100, 
						25 + GameEngine.worldIndex * 5, 
						1, 
						7 + unit.frameTimer,  0, 0);
				
				spawnBullet( scene,
						 unit.direction, 
					 unit.posX , 
					 unit.posY , 
						25 + GameEngine.worldIndex * 5, 
						1, 
						11 - unit.frameTimer,  0, 0);
				spawnBullet( scene,
						 unit.direction, 
					 unit.posX + 10* MathUtil.sinOf((byte)(11 - unit.frameTimer))/100, 
					 unit.posY + 10* MathUtil.cosOf((byte)(11 - unit.frameTimer))/100, 
						25 + GameEngine.worldIndex * 5, 
						1, 
						11 - unit.frameTimer,  0, 0);
				spawnBullet( scene,
						 unit.direction, 
					 unit.posX - 10* MathUtil.sinOf((byte)(11 - unit.frameTimer))/100, 
					 unit.posY - 10* MathUtil.cosOf((byte)(11 - unit.frameTimer))/100, 
						25 + GameEngine.worldIndex * 5, 
						1, 
						11 - unit.frameTimer,  0, 0);
				
			}
			
			// Three-shot volley at timer 0, 6 and 12 only.
			if (unit.frameTimer % 6 == 0 
					&& unit.frameTimer >= 0 && unit.frameTimer <= 12){
				
				spawnBullet(scene, 0, 
						unit.posX - 180,
						unit.posY  + 80,
						40 + GameEngine.worldIndex * 15, 1, 
						27,  0, 0);
				
				spawnBullet(scene, 0, 
						unit.posX,
						unit.posY  + 80,
						40 + GameEngine.worldIndex * 15, 1, 
						27,  0, 0);
				
				spawnBullet(scene, 0, 
						unit.posX + 180,
						unit.posY  + 80,
						40 + GameEngine.worldIndex * 15, 1, 
						27,  0, 0);
			}
		}
	}

	/**
	 * Copies one frame of bulletImage to the scene. The source x is the row's tile x plus frame
	 * times width, so kind 1 at frame 1 reads from 24 + 4 = 28. The destination is the position in
	 * pixels minus half the size, which centres the sprite: posX 1200 with width 4 draws at x 118.
	 */
	private static void draw(GameScene scene, Bullet bullet) {
		Painter.drawImageClipped(scene.graphics, GameScene.bulletImage, 
				frameTable[bullet.kind * 5] + bullet.frame * frameTable[bullet.kind * 5 + 2], 
				frameTable[bullet.kind * 5 + 1],
				(int) bullet.posX / 10 - frameTable[bullet.kind * 5 + 2] / 2,
                (int) bullet.posY / 10 - frameTable[bullet.kind * 5 + 3] / 2, 
                frameTable[bullet.kind * 5 + 2],
                frameTable[bullet.kind * 5 + 3]);
		
	}

	// posFromPlayer: 0 瞄准玩家（加偏移），2 瞄准给定点，其他使用 defaultAngle
	private static byte spawnBullet(
			GameScene scene,
			int attackDirection, 
			int posX, 
			int posY,
			int speed, 
			int posFromPlayer, 
			int defaultAngle,
			int playerXOffset, 
			int playerYOffset) {
        // Returns 0 without spawning when the free list is empty (scene.freeBullet is -1). It also
        // returns 0 for an aimed shot (posFromPlayer 0) when the player is above the spawn point,
        // that is, playerY < posY.
        if (scene.freeBullet != -1) {
            if (posFromPlayer != 0 || PlayerShip.shipY >= (posY)) {
            	// The free list's head is taken, and its next becomes the new head.
            	Bullet bullet = scene.bullets[scene.freeBullet];

                scene.freeBullet = bullet.next;
                // The bullet is appended at the tail (lastBullet). On an empty active list it also
                // becomes the head.
                if (scene.lastBullet != -1) {
                    scene.bullets[scene.lastBullet].next = bullet.index;
                } else {
                    scene.firstBullet = bullet.index;
                }
                bullet.prev = scene.lastBullet;
                bullet.next = -1;
                scene.lastBullet = bullet.index;
                bullet.frame = 0;
                bullet.kind = (byte)attackDirection;
                bullet.posX = (short)posX;
                bullet.posY = (short)posY;

                int deltaX;
                int targetY;
                // In mode 2, playerXOffset and playerYOffset are used as absolute target
                // coordinates rather than offsets from the ship.
                if (posFromPlayer == 0) {
                    deltaX = PlayerShip.shipX + playerXOffset - posX;
                    targetY = PlayerShip.shipY + playerYOffset;
                    defaultAngle = MathUtil.angleOf(deltaX, targetY - posY);
                } else if (posFromPlayer == 2) {
                    deltaX = playerXOffset - posX;
                    targetY = playerYOffset;
                    defaultAngle = MathUtil.angleOf(deltaX, targetY - posY);
				}

                // x velocity is speed times cosOf / 1000 and y velocity is -speed times sinOf /
                // 1000, so a positive sine moves the bullet up the screen. Integer division
                // truncates toward zero.
                bullet.velX = (short)(speed * MathUtil.cosOf((byte)defaultAngle) / 1000);
                bullet.velY = (short)(-speed * MathUtil.sinOf((byte)defaultAngle) / 1000);
                // The angle actually used comes back as a byte, so callers can fan extra shots
                // around an aimed one.
                return (byte)defaultAngle;
            }
        }
        return 0;
	}

	/**
	 * At the top and left a bullet may go 60 tenths (6 pixels) past the edge. At the bottom and
	 * right it counts as off screen once its centre passes the screen size times 10.
	 */
	private static boolean isOffScreen(Bullet bullet) {
		 return bullet.posY < -60 || bullet.posY > (GameData.screenHeight * 10) || bullet.posX < -60 || bullet.posX > (GameData.screenWidth * 10);
	}

	/**
	 * Returns true only when a hit ends in the ship's death below; every other outcome returns
	 * false, including recycling. Movement and animation happen before any check.
	 */
	static boolean update(GameScene scene, Bullet bullet) {
		// powerFlags bit 0 halves movement. >> 1 rounds down, so a velocity of -5 moves -3 and 5
		// moves 2.
		if ((PlayerShip.powerFlags & 1) != 1) {
			
			bullet.posX += bullet.velX;
			bullet.posY += bullet.velY;
        } else {
        	// 减速时半速移动
        	bullet.posX += bullet.velX >> 1;
        	bullet.posY += bullet.velY >> 1;
        }
		
		bullet.frame++;
		
        // Wraps at the row's frame count; kind 1 cycles through frames 0 and 1.
        if (bullet.frame >= frameTable[bullet.kind * 5 + 4]) {
            bullet.frame = 0;
        }
        
        // Drawing comes before the checks, so a bullet is still drawn on the tick it is recycled.
        draw(scene, bullet);
        if (isOffScreen(bullet)) {
            recycle(scene, bullet);
        } else if (GameEngine.laserActive) {
            if (MathUtil.overlaps(GameEngine.effectX * 10 + 90, 
            		GameEngine.effectY * 10 + 90,
                    450, 
                    160, 
                    bullet.posX, 
                    bullet.posY, 
                    frameTable[bullet.kind * 5 + 2] * 5, 
                    frameTable[bullet.kind * 5 + 3] * 5)) {
                recycle(scene, bullet);
            }
        } else if (PlayerShip.explodeTimer == 0 
        		&& MathUtil.overlaps(PlayerShip.shipX,
                PlayerShip.shipY,
                PlayerShip.shipImage.getWidth() / 3 * 10 / 4,
                PlayerShip.shipImage.getHeight() * 10 / 4, 
                bullet.posX, 
                bullet.posY, 
                frameTable[bullet.kind * 5 + 2] * 5, 
                frameTable[bullet.kind * 5 + 3] * 5)) {
            // The ship counts as hit only while explodeTimer is 0. Its box is a third of
            // shipImage's width and its full height, times 10 / 4 in tenths; a 60-pixel-wide image
            // gives 60 / 3 * 10 / 4 = 50. The bullet is recycled before the outcome is decided.
            recycle(scene, bullet);

            // When powerFlags bit 1 is set or isTimeUp() is false, the hit only removes the
            // bullet.
            if (((PlayerShip.powerFlags & 2) != 2) && GameEngine.isTimeUp()) {
                // Sets the billing prompt's text and key, then reads the state returned by the
                // billing state machine.
                scene.owner.billing.updateContent(
                		"发送一条短信，取得飞机复活的机会，不用从头开始，保留当前分数。每条收取信息费2元，无需包月。", 
                		"_RELIVE", null);
                
                
                int result;
                // FAILED or SENDING_DONE ends with the ship's death: deathCounter and explodeTimer
                // become 1, an effect of type 0 spawns at the ship, and true is returned. IDLE
                // sets fireLimit to 50. Any other state leaves the ship unchanged this tick.
                if ((result = scene.owner.billing.runStateMachine()) == SmsSendScreen.STATE_FAILED
                        || result == SmsSendScreen.STATE_SENDING_DONE) {
                	PlayerShip.deathCounter = 1;
                    PlayerShip.explodeTimer = 1;
                    Effect.spawn(scene, (byte) 0, true, PlayerShip.shipX,
                            PlayerShip.shipY);
                    return true;
                    
                } else if (result == SmsSendScreen.STATE_IDLE) {
                    PlayerShip.fireLimit = 50;
                }
            }
        }
		return false;
	}
}
