/*
 * Runs the game on one worker thread that draws into a 176x208 off-screen image. Key callbacks
 * only record a code and set a volatile flag, and run consumes them between frames, so the screen
 * handlers are called only from the loop thread. screen selects the title view (0) or the stage
 * (1). Each pass reloads music if asked, dispatches keys, renders, copies the buffer to the
 * display and sleeps 5 ms. start launches the loop, and setting exiting ends it through
 * midlet.quit.
 */
package brivevel;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {  
	static int softKeyLeft,keyDown,keyLeft, keyRight, keyFire;
	Image buffer;

	ResourceLoader resources;
	GameView titleScreen;
	GameEngine stage;
	
	DFMIDlet midlet;
	SmsSendScreen billing;
	
	Player player;
	boolean reloadMusic = false;
	static boolean musicPlaying;

	static Graphics bufferGraphics;
	byte screen=0;
	boolean running = true;
	volatile boolean keyPending = false;
	volatile boolean releasePending = false;
	int pendingKey = 0;
	int pendingRelease = 0;
	boolean exiting = false;
	boolean autoPlay = false;//自动演示标志

	Thread thread;
	
	public GameCanvas(DFMIDlet midlet) {
		super();
		setFullScreenMode(true);
		
		new Command("确定", Command.OK, 1);
        new Command("返回", Command.CANCEL, 1);
        new Command("菜单", Command.OK, 1);
		
		this.midlet = midlet;
		// Player creation and initGame share one try, so a failure to create the player also skips
		// initGame.
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream("/richman.mid"),"audio/midi");
			initGame();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public final void hideNotify() {
		// Losing visibility during play raises the pause menu; on the title screen nothing
		// changes.
		if (screen == 1) {
			GameEngine.pauseMenu = true;
		}

	}

	private void initGame() throws Exception{
		// The size is fixed rather than read from the canvas, and Painter resets its clip to these
		// same dimensions.
		GameData.screenWidth = 176;
		GameData.screenHeight = 208;
		buffer = Image.createImage(GameData.screenWidth, GameData.screenHeight);
		bufferGraphics=buffer.getGraphics();
		
		bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));//设置字体

		resources = new ResourceLoader(this);
		titleScreen = new GameView(this);
		stage = new GameEngine(this);
		
        billing = new SmsSendScreen("", "YOUR_SMS_ORDER_CODE", "5550100", buffer, GameData.screenWidth, GameData.screenHeight, 
        		Display.getDisplay(midlet), this);
	}

	public final void keyPressed(int keyCode) {
		// Only the latest press is kept: a second press before run reads it replaces the first.
		pendingKey = keyCode;
		keyPending = true;
	}
	
	public final void keyReleased(int keyCode) {
		pendingRelease = keyCode;
		releasePending = true;
	}

	private void handleKey(int key) {
		if (screen == 0) {
			titleScreen.handleKey(key);
			
			// The # key opens the info screen only once the title view is no longer active.
			if (!titleScreen.active && key == KEY_POUND) {
				midlet.showInfo();
			}
			
		} else if (screen == 1) {
			stage.ship.handleKey(key);
		}
	}
	
	private void handleRelease(int key) {
		// Any key release stops the ship, whatever its code.
		if (screen == 1 ) {
			stage.ship.stopMoving();
		}
	}


	public final void paint(Graphics g) {
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        
        // The hint goes onto the display Graphics over the copied buffer, centred at x 88, half of
        // the 176-pixel width.
        if(screen==0 && !titleScreen.active)
        {
        	Painter.drawOutlinedText(g, 0xcc00cc, 0xf5f6fa, "按＃号键", 88, getHeight()-67, Graphics.HCENTER | Graphics.BOTTOM);
        	Painter.drawOutlinedText(g, 0xcc00cc, 0xf5f6fa, "查询排名", 88, getHeight()-50, Graphics.HCENTER | Graphics.BOTTOM);
        }
		
		
		
	}


	public final void run() 
	{
		/**
		 * 处理与绘制
		 */
		while (running) {
			try {
				// reloadMusic is cleared only after realize and prefetch succeed, so a failure
				// retries on the next pass.
				if (reloadMusic) {
					try {
						if (player != null) {
							player.stop();
							player.close();
						}
						player = null;
						if (screen == 0) {
							player = Manager.createPlayer(getClass().getResourceAsStream("/richman.mid"),"audio/midi");
						}else{
							player = Manager.createPlayer(getClass().getResourceAsStream("/music.mid"),"audio/midi");
						}
						player.realize();
						player.prefetch();
						reloadMusic = false;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				if(titleScreen.initStep>0 && musicPlaying)
				{
					if(player != null && player.getState()!=Player.STARTED)
					{
						 try {
								player.start();
								
							} catch (MediaException ex) {
								ex.printStackTrace();
							}
					}
			         
				}
				
				if (!exiting) {
					if (keyPending) {
						handleKey(pendingKey);
						pendingKey = 0;
						keyPending = false;
					}
					if (releasePending){
						handleRelease(pendingRelease);
						releasePending = false;
					}
					
					if(screen == 0){
						// Demo mode injects KEY_NUM5 as a fresh press every frame.
						if(autoPlay) {
							// Keys were already dispatched above, so this injected press is
							// handled on the following pass.
							keyPressed(KEY_NUM5);//自动演示
						}
						titleScreen.paint();
					}else if(screen == 1){
						if(autoPlay){
							PlayerShip.fireLimit = 50;
							// The upgrade screen is given slot 5 before the injected press
							// confirms it.
							GameEngine.hintIndex = 4;
							if(stage.upgradeScreen){
								stage.selectedSlot = 5;
								keyPressed(KEY_NUM5);//自动演示
							}
						}			
						stage.renderFrame();					
					}

					repaint();
					serviceRepaints();
					
					try {
						Thread.sleep(5);
					} catch (Exception es) {
						es.printStackTrace();
					}

				} else {
					midlet.quit();
					break;
				}
			} catch (Exception e) {
				// An exception in one frame is printed and the loop carries on.
				e.printStackTrace();
			}
		}
	}

	public final void start() {
		thread = new Thread(this);
		thread.start();
	}
	
	static {
		// Static initializers run in text order, so this block runs before the field initializers
		// below, which assign the same values again.
		softKeyLeft = softLeftCode = -6;
		softRightCode = -7;

		keyDown = -2;
		keyLeft = -3;
		keyRight = -4;
		keyFire = -5;
	}

    static int softLeftCode = -6;
    static int softRightCode = -7;

    static int keyUp = -1;
}
