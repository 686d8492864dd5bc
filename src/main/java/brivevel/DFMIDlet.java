/*
 * Creates the game canvas and the info screen once, and shows the canvas on the first startApp.
 * The started flag keeps later startApp calls, such as a resume after a pause, from calling
 * startGame again. quit stops any playing music before it ends the MIDlet.
 */
package brivevel;

import javax.microedition.lcdui.Display;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

// MIDlet entry point: owns the game canvas and the info screen, manages pause/resume.
public class DFMIDlet extends MIDlet {
  GameCanvas canvas;
  boolean started;
  static DFMIDlet instance;
  HighScoreMenu infoScreen;

  public DFMIDlet() {
    this.canvas = new GameCanvas(this);
    this.started = false;
    this.infoScreen = new HighScoreMenu(this);
    instance = this;
  }

  public final void startGame() {
    this.canvas.start();
    Display.getDisplay(this).setCurrent(this.canvas);
    this.started = true;
  }

  public void destroyApp(boolean unconditional) {
  }

  public void pauseApp() {
    // Pausing reaches the canvas only once a stage exists and screen 1 is showing, which is the
    // value GameView sets when it starts a game.
    if (this.started && this.canvas != null && this.canvas.stage != null && this.canvas.screen == 1) {
      this.canvas.hideNotify();
    }
  }

  public final void quit() {
    // stop() is called only when music is actually playing.
    if (this.canvas != null && this.canvas.player != null && this.canvas.player.getState() == Player.STARTED) {
      try {
        this.canvas.player.stop();
      } catch (MediaException e) {
        e.printStackTrace();
      }
    }
    // destroyApp is empty, so notifyDestroyed is what actually ends the MIDlet.
    instance.destroyApp(true);
    instance.notifyDestroyed();
    instance = null;
  }

  public void startApp() {
    if (!this.started) {
      startGame();
    }
  }

  public final void showInfo() {
    Display.getDisplay(this).setCurrent(this.infoScreen);
  }
}
