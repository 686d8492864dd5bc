/*
 * Pooled projectiles kept in the scene's shots array. spawn pops a slot from a free list headed
 * by freeShot and appends it to an active doubly linked list that runs from firstShot to
 * lastShot, with -1 ending every chain. Each frame, draw paints the shot and then calls move.
 * move steps the shot by a per-type offset pair and, when the shot leaves the screen vertically or
 * tryHit finds an enemy, unlinks it and pushes the slot back onto the free list. Positions are in
 * tenths of a pixel.
 */
package brivevel;

public final class Shot {
   /**
    * Pixel width and height as pairs: entry type*2 is the width and type*2+1 the height, so type 1
    * is 16 by 25.
    */
   final byte[] sizes;
   short posY;
   byte type;
   GameScene game;
   /**
    * Shared by every shot: it counts hits that land within 5 frames of the previous hit and drops
    * back to 0 after a slower one.
    */
   static short hitStreak;
   static int lastShotTick;
   byte prev;
   byte next;
   /**
    * Base damage per type. tryHit adds 55 when levelCode is 0, else weaponLevel*15, so a type-0
    * shot at levelCode 0 removes 65 health.
    */
   final short[] damage = new short[]{10, 20, 20, 20, 20, 20};
   short posX;
   /**
    * This shot's own slot: neighbours' next, lastShot, firstShot and the free-list head are all
    * set to it.
    */
   byte index;

   public Shot(GameScene game) {
      this.sizes = new byte[]{3, 16, 25, 11, 11, 25, 3, 15};
      this.game = game;
   }

   private void unlink() {
      if(this.prev == -1) {
         this.game.firstShot = this.next;
      } else {
         this.game.shots[this.prev].next = this.next;
      }

      if(this.next != -1) {
         this.game.shots[this.next].prev = this.prev;
      } else {
         this.game.lastShot = this.prev;
      }

      this.next = this.game.freeShot;
      this.game.freeShot = this.index;
   }

   private void move() {
      this.posX = (short)(this.posX + GameData.offsets[this.type << 1]);
      this.posY = (short)(this.posY + GameData.offsets[(this.type << 1) + 1]);
      // Only the vertical offset decides the exit test. Moving up, the shot is dropped once it is
      // more than 16 px above the top (-160 tenths); moving down, once it passes the screen
      // height.
      if((GameData.offsets[(this.type << 1) + 1] < 0 && this.posY < -160 || GameData.offsets[(this.type << 1) + 1] > 0 && this.posY > GameData.screenHeight * 10) || this.tryHit()) {
         this.unlink();
      }

   }

   // Scans enemy lists 0 and 2 for a unit hit by this shot
   private boolean tryHit() {
      byte list = 0;

      while(true) {
         byte current = list;
         if(list > 2) {
            return false;
         }

         // lanes[list] is the head of an enemy chain linked through next; list steps 0, 2, then 4
         // ends the scan. Shot boxes are scaled to tenths, so a type-1 shot tests 80 by 125.
         for(byte index = this.game.lanes[current]; index != -1; index = this.game.enemies[index].next) {
            if(this.game.enemies[index].state == 0 && this.game.enemies[index].active && MathUtil.overlaps(this.posX, this.posY, this.sizes[this.type * 2] * 5, this.sizes[this.type * 2 + 1] * 5, this.game.enemies[index].posX, this.game.enemies[index].posY, GameData.objects[this.game.enemies[index].typeId].width * 5 / 2, GameData.objects[this.game.enemies[index].typeId].height * 5 / 8)) {
               if(this.type != 1) {
                  GameEngine.advanceProgress();
               }

               // A kind-10 unit younger than 32 ticks takes no damage and the shot keeps flying,
               // although progress was already advanced above.
               if(this.game.enemies[index].kindId == 10 && this.game.enemies[index].age < 32) {
                  return false;
               }

               this.game.enemies[index].pendingFlip = true;
               Unit enemy = this.game.enemies[index];
               enemy.health = (short)(enemy.health - (this.damage[this.type] + (GameEngine.levelCode == 0?55:GameScene.weaponLevel * 15)));
               Effect.spawn(this.game, GameData.objects[this.game.enemies[index].typeId].hitEffect, true, this.posX, this.posY);
               if(GameEngine.frameTick - lastShotTick < 5) {
                  if(this.type < 10) {
                     ++hitStreak;
                  }
               } else {
                  hitStreak = 0;
               }

               if(this.type < 10) {
                  lastShotTick = GameEngine.frameTick;
               }

               // Returning true makes move unlink the shot, so one shot damages at most one unit.
               return true;
            }
         }

         list = (byte)(current + 2);
      }
   }

   // Takes a shot from the free list and appends it to the active list
   static void spawn(GameScene scene, byte type, short x, short y) {
      // When the pool is empty the request is dropped silently.
      if(scene.freeShot != -1) {
         Shot shot = scene.shots[scene.freeShot];
         scene.freeShot = shot.next;
         if(scene.lastShot != -1) {
            scene.shots[scene.lastShot].next = shot.index;
         } else {
            scene.firstShot = shot.index;
         }

         shot.prev = scene.lastShot;
         shot.next = -1;
         scene.lastShot = shot.index;
         shot.type = type;
         // Type 0 takes x and y as offsets from the player ship; other types take them as absolute
         // coordinates.
         if(type == 0) {
            shot.posX = (short)(PlayerShip.shipX + x);
            shot.posY = (short)(PlayerShip.shipY + y);
         } else {
            shot.posX = x;
            shot.posY = y;
         }

      }
   }

   public final void draw() {
      if(this.type != 0 && this.type != 1) {
         int x;
         int y;
         if(this.type == 2) {
            x = this.posX / 10;
            y = this.posY / 10;

            // Five pairs of 15 px lines spread outward and downward from the centre, fading from
            // (255,255,255) at i=0 to (51,51,255) at i=4.
            for(int i = 0; i < 5; ++i) {
               this.game.graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
               this.game.graphics.setColor(51 * (5 - i), 51 * (5 - i), 255);
               this.game.graphics.drawLine(x + i, y + i * 2, x + i, y + i * 2 + 15);
               this.game.graphics.drawLine(x - i, y + i * 2, x - i, y + i * 2 + 15);
            }
         } else if(this.type == 3) {
            x = this.posX / 10;
            y = this.posY / 10;
            this.game.graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            this.game.graphics.setColor(16777215);
            this.game.graphics.drawLine(x, y, x, y + 15);
            this.game.graphics.setColor(255);
            this.game.graphics.drawLine(x - 1, y, x - 1, y + 15);
            this.game.graphics.drawLine(x + 1, y, x + 1, y + 15);
         }
      } else {
         Painter.drawImageClipped(this.game.graphics, GameScene.shotImages[this.type], 0, 0, this.posX / 10 - this.sizes[this.type * 2] / 2, this.posY / 10 - this.sizes[this.type * 2 + 1] / 2, this.sizes[this.type * 2], this.sizes[this.type * 2 + 1]);
      }

      // Because the shot moves after it is painted, each frame shows the position from before this
      // tick's step.
      this.move();
   }
}
