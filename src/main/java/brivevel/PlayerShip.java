/*
 * Player ship control, shared mostly through static fields. handleKey turns key codes into
 * movement directions, pause-menu navigation or the selected skill, and stopMoving clears the
 * directions. update runs once per frame: it moves the ship within the screen, plays the respawn
 * and exit sequences, counts down power-up timers, fires the barrage and draws the ship. Once
 * deathCounter is nonzero, update instead shows the failure image and then calls resetGame.
 * Coordinates are tenths of a pixel.
 */
package brivevel;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;

public final class PlayerShip {
   /**
    * Horizontal direction: -1 idle, 0 left, 1 right. moveV uses 0 for up and 1 for down.
    */
   static byte moveH;
   /**
    * Column of the three-frame ship strip: 0 tilted left, 1 level, 2 tilted right.
    */
   static byte frame;
   static short shipX;
   static byte moveV;
   static boolean dying;
   /**
    * Respawn counter: 0 means idle; otherwise it rises by 1 per update up to 50. Movement and the
    * barrage are blocked while it is 1 to 15.
    */
   static byte explodeTimer;
   GameCanvas canvas;
   Graphics graphics;
   /**
    * Pixels per update; at 4 the ship moves 40 tenths.
    */
   static byte speed = 4;
   static short shipY;
   static short shieldTimer;
   static Image shipImage;
   static Image gameOverImage;
   /**
    * Barrage ticks left; each tick spawns two shots.
    */
   static byte weaponDelay;
   static short powerTimer;
   static Image thrusterImage;
   static short deathCounter;
   /**
    * Must be above 0 for the fire key to use a skill, and for a boss death to start the ship's
    * exit climb.
    */
   static int fireLimit;
   /**
    * Armour bar, 0 to 50: set to 50 for each level, drained by GameEngine.isTimeUp on every hit.
    */
   static int timeLeft;
   /**
    * Bit value 1 is the shield and bit value 2 the timed power; each bit clears when its timer
    * reaches 0.
    */
   static byte powerFlags;
   /**
    * Shot type used by the barrage, 1 to 3 once a barrage has fired.
    */
   int weaponMode = 0;

   public PlayerShip(GameCanvas canvas) {
      this.canvas = canvas;
      this.graphics = GameCanvas.bufferGraphics;

      try {
         this.shipImage = Image.createImage("/mp.png");
         this.thrusterImage = Image.createImage("/thruster.png");
         // Start position: horizontal centre (screenWidth * 5 tenths is half the width) and 20 px
         // above the bottom.
         this.shipX = (short)(GameData.screenWidth * 5);
         this.shipY = (short)((GameData.screenHeight - 20) * 10);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /** Resets ship position and state for a new run and records the score */
   private void resetGame() {
      this.shipX = (short)(GameData.screenWidth * 5);
      this.shipY = (short)((GameData.screenHeight - 20) * 10);
      GameEngine.initialized = false;
      GameEngine.pauseMenu = false;
      this.canvas.screen = 0;
      this.canvas.reloadMusic = true;
      // The score is passed to addScore and saved before it is zeroed below; reversing the order
      // would record 0.
      GameEngine.highScores.addScore((short)GameScene.score);
      ScoreStore.saveScores();
      GameEngine.frameTick = 0;
      GameScene.score = 0;
      this.canvas.stage.resetState();
      // Zeroing deathCounter sends the next update back to the normal play path.
      deathCounter = 0;
   }

   final void handleKey(int keyCode) {
      if(this.canvas.stage.upgradeScreen) {
         this.canvas.stage.onKeyPressed(keyCode);
      } else {
         byte direction;
         // Movement keys are ignored during the exit climb and the first 15 respawn ticks. Key
         // codes 50, 56, 52, 54 and 53 are the MIDP keypad digits 2, 8, 4, 6 and 5.
         if(!this.dying && (this.explodeTimer == 0 || this.explodeTimer > 15)) {
            if(keyCode == GameCanvas.keyUp || keyCode == 50) {
               direction = 0;
               this.moveV = direction;
            } else if(keyCode == GameCanvas.keyDown || keyCode == 56) {
               direction = 1;
               this.moveV = direction;
            }

            if(keyCode == GameCanvas.keyLeft | keyCode == 52) {
               direction = 0;
               this.moveH = direction;
            } else if(keyCode == GameCanvas.keyRight || keyCode == 54) {
               direction = 1;
               this.moveH = direction;
            }
         }

         // The direction block above still sets moveV while paused. In the menu, keyUp or 2 moves
         // the cursor back with wrap (0 goes to 3), and keyDown or 8 moves it forward.
         if(GameEngine.pauseMenu) {
            if(keyCode != GameCanvas.keyUp && keyCode != 50) {
               if(keyCode != GameCanvas.keyDown && keyCode != 56) {
                  // Fire or the left soft key acts on the cursor: 0 resumes, 1 ends the run and
                  // saves options, 2 toggles music, 3 cycles through 6 hints.
                  if(keyCode == GameCanvas.keyFire || keyCode == GameCanvas.softLeftCode) {
                     if(GameEngine.menuCursor == 0) {
                        GameEngine.pauseMenu = false;
                     } else if(GameEngine.menuCursor == 1) {
                        this.resetGame();
                        ScoreStore.saveOptions(GameCanvas.musicPlaying);
                     } else if(GameEngine.menuCursor == 2) {
                        GameCanvas.musicPlaying = !GameCanvas.musicPlaying;
                        if(GameCanvas.musicPlaying) {
                           try {
                              this.canvas.player.start();
                           } catch (MediaException e) {
                              e.printStackTrace();
                           }
                        } else {
                           try {
                              this.canvas.player.stop();
                           } catch (MediaException e) {
                              e.printStackTrace();
                           }
                        }
                     } else if(GameEngine.menuCursor == 3) {
                        GameEngine.hintIndex = (GameEngine.hintIndex + 1) % 6;
                     }
                  } else if(keyCode == GameCanvas.softRightCode) {
                     GameEngine.pauseMenu = false;
                     ScoreStore.saveOptions(GameCanvas.musicPlaying);
                  }
               } else {
                  GameEngine.menuCursor = (byte)((GameEngine.menuCursor + 1) % 4);
               }
            } else {
               GameEngine.menuCursor = (byte)((GameEngine.menuCursor + 3) % 4);
            }
         } else {
            // The frameTick guard stops a left soft key press in the first 5 frames from opening
            // the menu.
            if(keyCode == GameCanvas.softLeftCode && GameEngine.frameTick > 5) {
               GameEngine.pauseMenu = true;
               return;
            }

            if((keyCode == GameCanvas.keyFire || keyCode == 53) && fireLimit > 0) {
               GameEngine.readyShown = false;
               if(GameEngine.selectedSkill == 4) {
                  GameEngine.startRepair();
               } else if(GameEngine.selectedSkill == 2) {
                  GameEngine.startAiOff();
               } else if(GameEngine.selectedSkill == 0) {
                  GameEngine.startLaserStrike(this.shipX, this.shipY);
               } else if(GameEngine.selectedSkill == 3) {
                  if(this.weaponDelay == 0 && (this.explodeTimer == 0 || this.explodeTimer > 15)) {
                     this.weaponDelay = 20;
                     // Cycles 0→2→1→3→2, so successive barrages rotate through shot types 1 to 3.
                     this.weaponMode = (this.weaponMode + 1) % 3 + 1;
                     GameEngine.startEnergyBall();
                  }
               } else if(GameEngine.selectedSkill == 1) {
                  GameEngine.startSweep(this.shipX);
               }

               // The selected skill is cleared after any fire press, even when the barrage was
               // refused because of its delay.
               if(GameEngine.selectedSkill >= 0) {
                  GameEngine.resetSkill();
               }
            }
         }
      }

   }

   final void stopMoving() {
      this.moveV = -1;
      this.moveH = -1;
      if(this.canvas.stage.upgradeScreen) {
         return;
      }

   }

   /** Moves ship based on input, handles explosion/death sequence, updates shields, draws ship and thruster */
   public final void update() {
      int value;
      byte frameIndex;
      // Exit climb: the ship rises 8 px per update. Once it is 50 px above the top, dying and
      // initialized are cleared and speed returns to 4.
      if(this.dying) {
         this.shipY = (short)(this.shipY - 80);
         if(this.shipY / 10 < -50) {
            GameEngine.initialized = false;
            this.dying = false;
            this.speed = 4;
         }
      } else {
         if(this.moveH == 0) {
            // The edge test runs before the step, so a ship 11 px from the left edge moving at
            // speed 4 ends at 7 px.
            if(this.shipX / 10 > 10) {
               this.shipX = (short)(this.shipX - this.speed * 10);
            }

            frameIndex = 0;
         } else if(this.moveH == 1) {
            if(this.shipX / 10 < GameData.screenWidth - 10) {
               this.shipX = (short)(this.shipX + this.speed * 10);
            }

            frameIndex = 2;
         } else {
            frameIndex = 1;
         }

         this.frame = frameIndex;
         if(this.moveV == 0 && this.shipY / 10 > 10) {
            value = this.shipY - this.speed * 10;
            this.shipY = (short)value;
         } else if(this.moveV == 1 && this.shipY / 10 < GameData.screenHeight - 10) {
            value = this.shipY + this.speed * 10;
            this.shipY = (short)value;
         }
      }

      if(deathCounter == 0) {
         if(this.weaponDelay > 0) {
            if(this.weaponDelay == 20 + GameEngine.armorLevel * 5) {
               this.canvas.stage.scene.runLoop();
            }

            // Two shots per update start at random columns on the bottom edge and go into the
            // scene; a delay of 20 yields 40 shots.
            for(int i = 0; i < 2; ++i) {
               short column = (short)(Math.abs(GameData.random.nextInt()) % GameData.screenWidth);
               Shot.spawn(this.canvas.stage.scene, (byte)this.weaponMode, (short)(column * 10), (short)(GameData.screenHeight * 10));
            }

            this.weaponDelay = (byte)(this.weaponDelay - 1);
         }

         if(this.explodeTimer > 0) {
            // At tick 1 the ship jumps to the centre, 30 px below the screen. Ticks 8 to 14 lift
            // it 10 px each, so it ends 40 px above the bottom edge.
            if(this.explodeTimer == 1) {
               this.shipX = (short)((GameData.screenWidth >> 1) * 10);
               this.shipY = (short)(GameData.screenHeight * 10 + 300);
            } else if(this.explodeTimer > 7 && this.explodeTimer < 15) {
               value = this.shipY - 100;
               this.shipY = (short)value;
            } else if(this.explodeTimer == 50) {
               // Tick 50 ends the sequence and returns early, so this update's timers and drawing
               // are skipped.
               this.explodeTimer = 0;
               return;
            }

            explodeTimer = (byte)(this.explodeTimer + 1);
         }

         if((powerFlags & 2) == 2) {
            if(powerTimer > 0) {
               powerTimer = (short)(powerTimer - 1);
            } else {
               // 125 and 126 clear bit value 2 or bit value 1 respectively, together with the
               // byte's sign bit.
               powerFlags = (byte)(powerFlags & 125);
            }
         }

         if((powerFlags & 1) == 1) {
            if(shieldTimer > 0) {
               shieldTimer = (short)(shieldTimer - 1);
            } else {
               powerFlags = (byte)(powerFlags & 126);
            }
         }

         // During a respawn the ship is hidden for the first 7 ticks and then blinks, two frames
         // on and two off, following bit 1 of frameTick.
         if(this.explodeTimer == 0 || this.explodeTimer > 7 && (GameEngine.frameTick & 2) == 0) {
            // The thruster alternates between two 7×7 frames below the ship, and the ship sprite
            // column comes from frame.
            Painter.drawImageClipped(this.graphics, this.thrusterImage, GameEngine.frameTick % 2 * 7, 0, this.shipX / 10 - 3, this.shipY / 10 + 11, 7, 7);
            Painter.drawImageClipped(this.graphics, this.shipImage, this.frame * this.shipImage.getWidth() / 3, 0, this.shipX / 10 - 8, this.shipY / 10 - 10, this.shipImage.getWidth() / 3, this.shipImage.getHeight());
         }

         return;
      }

      // Counted ticks 1 to 149 draw the failure image in mode 0, loading it on first use. Tick 150
      // frees the image and resets the game.
      this.deathCounter = (short)(this.deathCounter + 1);
      if(deathCounter < 150) {
         if(GameEngine.gameMode == 0) {
            if(gameOverImage == null) {
               try {
                  gameOverImage = Image.createImage("/faild.png");
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }

            if(gameOverImage != null) {
               // Anchor 20 is MIDP's TOP|LEFT, so the offsets centre the image on (88, 104).
               GameCanvas.bufferGraphics.drawImage(gameOverImage, 88 - gameOverImage.getWidth() / 2, 104 - gameOverImage.getHeight() / 2, 20);
            }
         }

         return;
      }

      gameOverImage = null;
      this.resetGame();
   }

   static {
      // Initial state: level sprite, no movement, no respawn, and fireLimit 50.
      explodeTimer = 0;
      frame = 1;
      moveH = -1;
      moveV = -1;
      fireLimit = 50;
   }
}
