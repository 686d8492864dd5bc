/*
 * Drives one scripted enemy through four states. State 0 waits for the spawn time and allocates
 * the unit; state 1 steers its animation path and firing from per-level tables while watching its
 * health; state 2 plays a 50-tick explosion and then releases the unit; state 3 is finished. Every
 * table is indexed by GameEngine.levelIndex. In game mode 3, state 3 resets the object, a new unit
 * arrives once frameTick passes 50, and waveCount is incremented.
 */
package brivevel;

public final class EnemyWave {
   short stepIndex;
   /**
    * Per level, in groups of four from pathIndex: +1 animation set, +2 age that triggers a rewind,
    * +3 age to rewind to, +4 step limit. Row 0 runs set 2 for 60 steps and rewinds age 10000 to
    * 41.
    */
   static final short[][] moveTable = new short[][]{{0, 2, 10000, 41, 60, 2, 10000, 1, 10000}, {0, 2, 10000, 41, 52, 2, 10000, 1, 10000}, {0, 2, 10000, 41, 62, 2, 10000, 1, 10000}};
   static final byte[] retreatFlags = new byte[]{0, 0, 0};
   Unit enemy;
   /**
    * Four shorts per level: unit kind, x, y in tenths of a pixel, and the frameTick after which
    * mode 0 spawns the unit. Level 1 spawns kind 15 at the horizontal centre, 26 px above the top.
    */
   static final short[] spawnData = new short[]{3, -370, 280, 1880, 15, (short)(GameData.screenWidth * 5), -260, 1900, 16, -370, 260, 1900, 1900, 1900, 1900, 1900};
   short pathIndex;
   short shotTimer;
   /**
    * Triples of (shotTimer tick, power, reload). Row 0 fires power 32 with reload 50 at tick 70,
    * then power 34 at tick 370.
    */
   static final short[][] fireTable = new short[][]{{70, 32, 50, 370, 34, 60, 770, 35, 100, 10000}, {70, 27, 100, 370, 25, 100, 670, 30, 100, 970, 26, 100, 10000}, {70, 24, 100, 370, 26, 100, 670, 36, 100, 10000}};
   short fireIndex;
   short counter;
   static byte waveCount;
   static int spawnIndex = 0;
   GameScene game;
   byte state;

   final void reset() {
      this.state = 0;
      this.stepIndex = 0;
      this.counter = 0;
      this.pathIndex = 0;
      this.fireIndex = 0;
      this.shotTimer = 0;
   }

   final void update() {
      if(this.state == 0) {
         if(GameEngine.gameMode == 3) {
            do {
               // The remainder is 0 or 1 and 0 is rejected, so mode 3 always settles on level 1.
               GameEngine.levelIndex = (byte)(Math.abs(GameData.random.nextInt()) % 2);
            } while(GameEngine.levelIndex == 0);
         }

         if(GameEngine.gameMode != 0) {
            if(GameEngine.gameMode == 3 && GameEngine.frameTick > 50) {
               this.enemy = this.game.enemies[Unit.allocate(this.game, (short)(byte)spawnData[GameEngine.levelIndex * 4], spawnData[GameEngine.levelIndex * 4 + 1], spawnData[GameEngine.levelIndex * 4 + 2], (byte)-1, (byte)0)];
               this.state = 1;
            }

            return;
         }

         if(spawnData[GameEngine.levelIndex * 4 + 3] < GameEngine.frameTick && GameEngine.isFixedLevel()) {
            this.game.owner.resources.loadForStage(3);
            this.game.owner.resources.loadForStage(200);
            spawnIndex = Unit.allocate(this.game, (short)(byte)spawnData[GameEngine.levelIndex * 4], spawnData[GameEngine.levelIndex * 4 + 1], spawnData[GameEngine.levelIndex * 4 + 2], (byte)-1, (byte)0);
            this.enemy = this.game.enemies[spawnIndex];
            this.state = 1;
         }
      } else if(this.state == 1) {
         if(this.enemy.age == moveTable[GameEngine.levelIndex][this.pathIndex + 2]) {
            this.enemy.age = moveTable[GameEngine.levelIndex][this.pathIndex + 3];

            this.enemy.animIndex = GameData.stageBounds[this.enemy.dataIndex];
            // stageBounds gives the first 5-short record of the set. The scan stops at the first
            // record whose key reaches the rewind age.
            while(GameData.buffer[this.enemy.animIndex] < moveTable[GameEngine.levelIndex][this.pathIndex + 3]) {
               this.enemy.animIndex = (short)(this.enemy.animIndex + 5);
            }
         }

         // The post-increment compares the old value, so with a limit of 60 the switch happens on
         // the 61st update; the new set restarts at age 1.
         if(this.stepIndex++ == moveTable[GameEngine.levelIndex][this.pathIndex + 4]) {
            this.pathIndex += 4;
            if(this.pathIndex == moveTable[GameEngine.levelIndex].length - 1) {
               this.pathIndex = 0;
               this.stepIndex = 0;
            }

            this.enemy.dataIndex = (short)(byte)moveTable[GameEngine.levelIndex][this.pathIndex + 1];
            this.enemy.animIndex = GameData.stageBounds[this.enemy.dataIndex];
            this.enemy.age = 1;
         }

         if(GameEngine.levelCode <= 0) {
            if(this.shotTimer++ == fireTable[GameEngine.levelIndex][this.fireIndex]) {
               this.enemy.power = (byte)fireTable[GameEngine.levelIndex][this.fireIndex + 1];
               this.enemy.frameTimer = -1;
               this.enemy.reload = fireTable[GameEngine.levelIndex][this.fireIndex + 2];
               this.fireIndex += 3;
               if(this.fireIndex >= fireTable[GameEngine.levelIndex].length) {
                  this.fireIndex = 0;
                  this.shotTimer = 0;
               }
            }
         } else if(this.shotTimer++ == 100) {
            this.enemy.power = (byte)(Math.abs(GameEngine.random.nextInt()) % 22 + 14);
            this.enemy.frameTimer = -1;
            this.enemy.reload = 50;
            this.shotTimer = 0;
         }

         // Death is declared only once health falls below -50, not at 0.
         if(this.enemy.health >= -50) {
            if(this.enemy.health < GameData.objects[this.enemy.typeId].hp / 4 && ++this.counter == 10) {
               this.counter = 0;
               // The % is applied before the *5, so the puff lands within (width-1)*5 tenths of the
               // unit on either side.
               Effect.spawn(this.game, (byte)0, true, (short)(this.enemy.posX + GameData.random.nextInt() % GameData.objects[this.enemy.typeId].width * 5), (short)(this.enemy.posY + GameData.random.nextInt() % GameData.objects[this.enemy.typeId].height * 5));
            }
         } else {
            this.state = 2;
            this.counter = 0;
            // Score is credited only once, on the switch to state 2.
            GameScene.score += GameData.objects[this.enemy.typeId].score;
            this.game.runLoop();
            this.enemy.power = -1;
         }
      } else if(this.state == 2) {
         if(retreatFlags[GameEngine.levelIndex] == 1) {
            this.enemy.posY = (short)(this.enemy.posY - 80);
         }

         if(++this.counter >= 50) {
            this.enemy.release();
            this.state = 3;
            // PlayerShip.dying makes the ship climb 8 px per update until it leaves the top of the
            // screen.
            if(GameEngine.gameMode == 0 && PlayerShip.fireLimit > 0) {
               PlayerShip.dying = true;
               PlayerShip.speed = 0;
            }

            return;
         }

         Effect.spawn(this.game, (byte)0, true, (short)(this.enemy.posX + GameData.random.nextInt() % GameData.objects[this.enemy.typeId].width * 5), (short)(this.enemy.posY + GameData.random.nextInt() % GameData.objects[this.enemy.typeId].height * 5));
      } else if(this.state == 3 && GameEngine.gameMode == 3) {
         GameEngine.frameTick = 0;
         ++waveCount;
         this.reset();
      }

   }

   public EnemyWave(GameScene game) {
      this.game = game;
   }
}
