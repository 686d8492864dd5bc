/*
 * Runs the title menu and its sub-screens, drawing every frame into the canvas's shared off-screen
 * buffer. handleKey only changes state: while active is false, screenMode picks a menu entry, and
 * once an entry is opened, active stays true until one of the close keys is pressed. A menu
 * selection is stored in pendingSelect and carried out at the end of the next paint, which either
 * starts the game, sets the canvas's exiting flag or opens the sub-screen. paint also loads
 * resource groups through canvas.resources, on its first call and again after a game has been
 * started from here.
 */
package brivevel;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;

// Main menu and its sub-screens: help, about, high scores, options, loading overlay.
public final class GameView {
  /**
   * Holds two 8x8 arrow frames side by side, the left-pointing one at x 0 and the right-pointing
   * one at x 8.
   */
  static Image arrowImage;
  /**
   * Counts paints on screen 8 so that the cursor arrows blink.
   */
  int blinkCount;
  /**
   * Goes up by one on each paint and drives both the background scroll and the bobbing of the menu
   * arrows.
   */
  int frameCount;
  /**
   * Selects the row on the options screen: 0 is the sound toggle and 1 is the hint selector.
   */
  int optionIndex;
  Graphics graphics;
  static Image titleImage;
  /**
   * A selection is only recorded here, and paint acts on it after drawing the current frame.
   */
  boolean pendingSelect;
  /**
   * Stays 0 until the first paint has loaded resource group 0.
   */
  int initStep;
  static Image backgroundImage;
  static Image bufferImage;
  GameCanvas canvas;
  /**
   * Selects one of two cursor rows on screen 8, 50 px apart.
   */
  byte cursorRow;
  /**
   * Set when a game starts, so that the next menu paint reloads groups 3, 6 and 0.
   */
  boolean needsReload;
  /**
   * False while the top menu is browsed, and true while the sub-screen chosen by screenMode is
   * open.
   */
  boolean active;
  /**
   * Index of the menu entry. Entry 0 starts the game, 5 exits, and 1 to 4 open sub-screens.
   */
  byte screenMode;
  /**
   * Top y of the scrolling text on screen 1. It starts at 4 and changes in steps of 18.
   */
  int cursorY;

  public GameView(GameCanvas gameCanvas) {
    this.screenMode = 0;
    this.cursorY = 4;
    this.initStep = 0;
    this.frameCount = 0;
    this.optionIndex = 0;
    this.canvas = gameCanvas;
    // Takes the canvas's shared buffer Graphics, so GameCanvas.bufferGraphics must already exist
    // when this view is built.
    this.graphics = GameCanvas.bufferGraphics;
  }

  /**
   * Draws the text eight times, shifted one pixel toward each neighbour, in outlineColor, then
   * once on top in textColor. This leaves a 1-px outline. Callers pass anchor 17, which is
   * TOP|HCENTER.
   */
  private static void drawOutlinedText(String text, Graphics g, int x, int y, int outlineColor, int textColor, int anchor) {
    g.setColor(outlineColor);
    g.drawString(text, x + 1, y, anchor);
    g.drawString(text, x - 1, y, anchor);
    g.drawString(text, x, y + 1, anchor);
    g.drawString(text, x, y - 1, anchor);
    g.drawString(text, x + 1, y + 1, anchor);
    g.drawString(text, x - 1, y - 1, anchor);
    g.drawString(text, x + 1, y - 1, anchor);
    g.drawString(text, x - 1, y + 1, anchor);
    g.setColor(textColor);
    g.drawString(text, x, y, anchor);
  }

  // Left/right cycle menu entries and select opens one; inside a sub-screen select/soft keys return to the menu.
  final void handleKey(int key) {
    // On the top menu, 52 and 54 are the number keys 4 and 6.
    if (!this.active) {
      if (key == -3 || key == 52) {
        this.screenMode = (byte) ((this.screenMode + 5) % 6);
      } else if (key == -4 || key == 54) {
        this.screenMode = (byte) ((this.screenMode + 1) % 6);
      } else if (key == 53 || key == -20 || key == -21 || key == -5 || key == -6) {
        // The entry is only flagged here; paint opens it.
        this.pendingSelect = true;
      }
    } else if (key == 53 || key == -20 || key == 20 || key == 21 || key == 22 || key == -21 || key == -22 || key == -5 || key == -6 || key == -7) {
      // Any of these keys closes the sub-screen and returns to the menu.
      this.active = false;
      if (this.screenMode == 4) {
        // Leaving the options screen writes the sound flag to storage.
        ScoreStore.saveOptions(GameCanvas.musicPlaying);
      }
    } else if (this.screenMode == 1) {
      if (key == -2) {
        // Text height is ceil(length / 8) lines of 18 px, matching the 8 passed to
        // drawWrappedText. The text scrolls up only while its bottom is still below the screen.
        // Example: 20 chars give 3 lines, 54 px.
        if (("\u51fb\u8d25\u6bcf\u5173\u6240\u6709\u654c\u4eba\u901a\u8fc7\u4e00\u5173\u3002\u4e0a\u4e0b\u5de6\u53f3\u548c\uff12\uff0c\uff14\uff0c\uff16\uff0c\uff18\u63a7\u5236\u79fb\u52a8\u3002\u786e\u8ba4\u952e\u7279\u6b8a\u653b\u51fb\uff0c\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a\uff0f\u8c03\u7528\u83dc\u5355\u3002\u53f3\u8f6f\u952e\uff1a\u53d6\u6d88\uff0f\u8fd4\u56de\u3002\u62a4\u7532\u964d\u4e3a\uff10\u5219\u6e38\u620f\u5931\u8d25\u3002".length() / 8 + ("\u51fb\u8d25\u6bcf\u5173\u6240\u6709\u654c\u4eba\u901a\u8fc7\u4e00\u5173\u3002\u4e0a\u4e0b\u5de6\u53f3\u548c\uff12\uff0c\uff14\uff0c\uff16\uff0c\uff18\u63a7\u5236\u79fb\u52a8\u3002\u786e\u8ba4\u952e\u7279\u6b8a\u653b\u51fb\uff0c\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a\uff0f\u8c03\u7528\u83dc\u5355\u3002\u53f3\u8f6f\u952e\uff1a\u53d6\u6d88\uff0f\u8fd4\u56de\u3002\u62a4\u7532\u964d\u4e3a\uff10\u5219\u6e38\u620f\u5931\u8d25\u3002".length() % 8 == 0 ? 0 : 1)) * 18 + this.cursorY > GameData.screenHeight) {
          this.cursorY -= 18;
        }
      } else if (key == -1 && this.cursorY < 24) {
        // Scrolls the text back down by 18 px while cursorY is below 24. Starting from 4, one
        // press gives 22, and a second press gives 40.
        this.cursorY += 18;
      }
    } else if (this.screenMode == 2) {
      if (key == -2) {
        // Applies the same bottom-edge test, but measured on the length of this string.
        if (("\u793a\u4f8b\u4e59\u516c\u53f8wap.studio.example\u5ba2\u670d\u7535\u8bdd\uff1a000-000-00000000\u5ba2\u670dE-mail\uff1ahelp@support.example".length() / 8 + ("\u793a\u4f8b\u4e59\u516c\u53f8wap.studio.example\u5ba2\u670d\u7535\u8bdd\uff1a000-000-00000000\u5ba2\u670dE-mail\uff1ahelp@support.example".length() % 8 == 0 ? 0 : 1)) * 18 + this.cursorY > GameData.screenHeight) {
          this.cursorY -= 18;
        }
      } else if (key == -1 && this.cursorY < 24) {
        this.cursorY += 18;
      }
    } else if (this.screenMode == 4) {
      // Up and down, including the number keys 2 (50) and 8 (56), move between the two option
      // rows.
      if (key == -1 || key == 50 || key == -2 || key == 56) {
        this.optionIndex = (this.optionIndex + 1) % 2;
      }
      // Only left and right change a value; any other key stops here.
      if (!(key == -3 || key == 52 || key == -4 || key == 54)) {
        return;
      }
      if (this.optionIndex == 0) {
        // Toggling sound starts or stops canvas.player at once. The flag is saved only when the
        // screen is closed.
        GameCanvas.musicPlaying = !GameCanvas.musicPlaying;
        if (GameCanvas.musicPlaying) {
          try {
            this.canvas.player.start();
            return;
          } catch (MediaException e) {
            e.printStackTrace();
            return;
          }
        }
        try {
          this.canvas.player.stop();
        } catch (MediaException e2) {
          e2.printStackTrace();
        }
      } else if (this.optionIndex == 1) {
        if (key == -3 || key == 52) {
          // hintIndex cycles through six values, and paint uses it to index stage.skillNames.
          GameEngine.hintIndex = (GameEngine.hintIndex + 5) % 6;
        }
        if (key == -4 || key == 54) {
          GameEngine.hintIndex = (GameEngine.hintIndex + 1) % 6;
        }
      }
    }
  }

  public final void paint() {
    // The first call only loads group 0 and returns, so nothing is drawn on that frame.
    if (this.initStep == 0) {
      this.canvas.resources.loadForStage(0);
      this.initStep++;
      return;
    }
    if (this.needsReload) {
      this.canvas.resources.loadForStage(3);
      this.canvas.resources.loadForStage(6);
      this.canvas.resources.loadForStage(0);
      this.needsReload = false;
    }
    // Sub-screens leave narrow clips behind, such as the 8x8 arrow clips on screen 8, so the clip
    // is reset to the full screen before drawing.
    this.graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
    this.frameCount++;
    // Two copies of the buffer, one screen height apart, scroll down together and cover the
    // screen. With a height of 200 and frameCount 250, they sit at y 50 and y -150.
    Painter.drawImageClipped(this.graphics, bufferImage, 0, 0, 0, this.frameCount % GameData.screenHeight, GameData.screenWidth, GameData.screenHeight);
    Painter.drawImageClipped(this.graphics, bufferImage, 0, 0, 0, (this.frameCount % GameData.screenHeight) - GameData.screenHeight, GameData.screenWidth, GameData.screenHeight);
    if (!this.active) {
      Painter.drawImageClipped(this.graphics, backgroundImage, 0, 0, 0, 4, GameData.screenWidth, GameData.screenHeight);
      // Each menu entry has an 18-px row in titleImage, and screenMode selects the row.
      Painter.drawImageClipped(this.graphics, titleImage, 0, this.screenMode * 18, 67, 160, 42, 18);
      // (frameCount / 3) % 5 * 2 runs 0, 2, 4, 6, 8 and changes every third frame. The left arrow
      // moves from x 50 to 42, and the right arrow moves from x 120 to 128.
      Painter.drawImageClipped(this.graphics, arrowImage, 0, 0, 50 - (((this.frameCount / 3) % 5) * 2), 163, 8, 8);
      Painter.drawImageClipped(this.graphics, arrowImage, 8, 0, 120 + (2 * ((this.frameCount / 3) % 5)), 163, 8, 8);
      this.graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
    } else if (this.screenMode == 8) {
      // Each clip shows a 20-px band of titleImage. The second copy is drawn at y 113 but clipped
      // from y 133, so image rows 20 to 39 appear there.
      this.graphics.setClip(30, 83, 121, 20);
      this.graphics.drawImage(titleImage, 30, 83, 20);
      this.graphics.setClip(30, 133, 121, 20);
      this.graphics.drawImage(titleImage, 30, 113, 20);
      // The post-increment modulo 3 hides the arrows on one frame in three, which makes them
      // blink.
      if (this.blinkCount++ % 3 != 0) {
        this.graphics.setClip(86, 87 + (50 * this.cursorRow), 8, 8);
        this.graphics.drawImage(arrowImage, 86, 87 + (50 * this.cursorRow), 20);
        this.graphics.setClip(142, 87 + (50 * this.cursorRow), 8, 8);
        // The image is drawn at x 134 but clipped from x 142, so only its right 8 px, the
        // right-pointing frame, shows.
        this.graphics.drawImage(arrowImage, 134, 87 + (50 * this.cursorRow), 20);
      }
    } else if (this.screenMode == 1) {
      // 16777215 is 0xFFFFFF, which is white.
      this.graphics.setColor(16777215);
      Painter.drawWrappedTextColor(this.graphics, "\u51fb\u8d25\u6bcf\u5173\u6240\u6709\u654c\u4eba\u901a\u8fc7\u4e00\u5173\u3002\u4e0a\u4e0b\u5de6\u53f3\u548c\uff12\uff0c\uff14\uff0c\uff16\uff0c\uff18\u63a7\u5236\u79fb\u52a8\u3002\u786e\u8ba4\u952e\u7279\u6b8a\u653b\u51fb\uff0c\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a\uff0f\u8c03\u7528\u83dc\u5355\u3002\u53f3\u8f6f\u952e\uff1a\u53d6\u6d88\uff0f\u8fd4\u56de\u3002\u62a4\u7532\u964d\u4e3a\uff10\u5219\u6e38\u620f\u5931\u8d25\u3002", 29, this.cursorY, 8, 16777215);
      Painter.drawWrappedTextColor(this.graphics, "\u51fb\u8d25\u6bcf\u5173\u6240\u6709\u654c\u4eba\u901a\u8fc7\u4e00\u5173\u3002\u4e0a\u4e0b\u5de6\u53f3\u548c\uff12\uff0c\uff14\uff0c\uff16\uff0c\uff18\u63a7\u5236\u79fb\u52a8\u3002\u786e\u8ba4\u952e\u7279\u6b8a\u653b\u51fb\uff0c\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a\uff0f\u8c03\u7528\u83dc\u5355\u3002\u53f3\u8f6f\u952e\uff1a\u53d6\u6d88\uff0f\u8fd4\u56de\u3002\u62a4\u7532\u964d\u4e3a\uff10\u5219\u6e38\u620f\u5931\u8d25\u3002", 31, this.cursorY, 8, 16777215);
      Painter.drawWrappedTextColor(this.graphics, "\u51fb\u8d25\u6bcf\u5173\u6240\u6709\u654c\u4eba\u901a\u8fc7\u4e00\u5173\u3002\u4e0a\u4e0b\u5de6\u53f3\u548c\uff12\uff0c\uff14\uff0c\uff16\uff0c\uff18\u63a7\u5236\u79fb\u52a8\u3002\u786e\u8ba4\u952e\u7279\u6b8a\u653b\u51fb\uff0c\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a\uff0f\u8c03\u7528\u83dc\u5355\u3002\u53f3\u8f6f\u952e\uff1a\u53d6\u6d88\uff0f\u8fd4\u56de\u3002\u62a4\u7532\u964d\u4e3a\uff10\u5219\u6e38\u620f\u5931\u8d25\u3002", 30, this.cursorY - 1, 8, 16777215);
      Painter.drawWrappedTextColor(this.graphics, "\u51fb\u8d25\u6bcf\u5173\u6240\u6709\u654c\u4eba\u901a\u8fc7\u4e00\u5173\u3002\u4e0a\u4e0b\u5de6\u53f3\u548c\uff12\uff0c\uff14\uff0c\uff16\uff0c\uff18\u63a7\u5236\u79fb\u52a8\u3002\u786e\u8ba4\u952e\u7279\u6b8a\u653b\u51fb\uff0c\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a\uff0f\u8c03\u7528\u83dc\u5355\u3002\u53f3\u8f6f\u952e\uff1a\u53d6\u6d88\uff0f\u8fd4\u56de\u3002\u62a4\u7532\u964d\u4e3a\uff10\u5219\u6e38\u620f\u5931\u8d25\u3002", 30, this.cursorY + 1, 8, 16777215);
      Painter.drawWrappedText(this.graphics, "\u51fb\u8d25\u6bcf\u5173\u6240\u6709\u654c\u4eba\u901a\u8fc7\u4e00\u5173\u3002\u4e0a\u4e0b\u5de6\u53f3\u548c\uff12\uff0c\uff14\uff0c\uff16\uff0c\uff18\u63a7\u5236\u79fb\u52a8\u3002\u786e\u8ba4\u952e\u7279\u6b8a\u653b\u51fb\uff0c\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a\uff0f\u8c03\u7528\u83dc\u5355\u3002\u53f3\u8f6f\u952e\uff1a\u53d6\u6d88\uff0f\u8fd4\u56de\u3002\u62a4\u7532\u964d\u4e3a\uff10\u5219\u6e38\u620f\u5931\u8d25\u3002", 30, this.cursorY, 8);
    } else if (this.screenMode == 3) {
      // Only the first five of the ten score slots are shown, in rows 15 px apart. Each row has a
      // black bar, the rank b + 1 and the score, drawn from frames of iconImage.
      for (byte b = 0; b < 5; b = (byte) (b + 1)) {
        this.graphics.setColor(0);
        this.graphics.fillRect(15, 39 + (b * 15), 91, 9);
        Painter.drawFrameSprite(this.graphics, GameScene.iconImage, 6, 7, 0, b + 1, 20, 40 + (b * 15), true);
        // Rebuilds the score from two big-endian bytes. For example, 0x01 and 0xF4 give 500.
        Painter.drawFrameSprite(this.graphics, GameScene.iconImage, 6, 7, 0, ((ScoreStore.scores[b * 2] << 8) & 65280) | (ScoreStore.scores[(b * 2) + 1] & 255), 95, 40 + (b * 15), true);
      }
    } else if (this.screenMode == 2) {
      // Each line is drawn in white at four 1-px offsets around (10, y + 5), then in black at the
      // centre. Lines are 22 px apart.
      this.graphics.setColor(16777215);
      int offset = 0;
      this.graphics.drawString("\u793a\u4f8b\u7532\u516c\u53f8", 10, 0 + 4, 20);
      this.graphics.drawString("wap.studio.example", 10, 22 + 4, 20);
      this.graphics.drawString("\u5ba2\u670d\u7535\u8bdd\uff1a", 10, 44 + 4, 20);
      this.graphics.drawString("000-00000000", 10, 66 + 4, 20);
      this.graphics.drawString("\u5ba2\u670dE-mail\uff1a", 10, 88 + 4, 20);
      this.graphics.drawString("info@", 10, 110 + 4, 20);
      this.graphics.drawString("mail.example", 10, 132 + 4, 20);
      this.graphics.drawString("\u793a\u4f8b\u7532\u516c\u53f8", 10, 154 + 4, 20);
      this.graphics.drawString("\u793a\u4f8b\u7532\u516c\u53f8", 10, 0 + 6, 20);
      this.graphics.drawString("wap.studio.example", 10, 22 + 6, 20);
      this.graphics.drawString("\u5ba2\u670d\u7535\u8bdd\uff1a", 10, 44 + 6, 20);
      this.graphics.drawString("000-00000000", 10, 66 + 6, 20);
      this.graphics.drawString("\u5ba2\u670dE-mail\uff1a", 10, 88 + 6, 20);
      this.graphics.drawString("info@", 10, 110 + 6, 20);
      this.graphics.drawString("mail.example", 10, 132 + 6, 20);
      this.graphics.drawString("\u793a\u4f8b\u7532\u516c\u53f8", 10, 154 + 6, 20);
      this.graphics.drawString("\u793a\u4f8b\u7532\u516c\u53f8", 9, 0 + 5, 20);
      this.graphics.drawString("wap.studio.example", 9, 22 + 5, 20);
      this.graphics.drawString("\u5ba2\u670d\u7535\u8bdd\uff1a", 9, 44 + 5, 20);
      this.graphics.drawString("000-00000000", 9, 66 + 5, 20);
      this.graphics.drawString("\u5ba2\u670dE-mail\uff1a", 9, 88 + 5, 20);
      this.graphics.drawString("info@", 9, 110 + 5, 20);
      this.graphics.drawString("mail.example", 9, 132 + 5, 20);
      this.graphics.drawString("\u793a\u4f8b\u7532\u516c\u53f8", 9, 154 + 5, 20);
      this.graphics.drawString("\u793a\u4f8b\u7532\u516c\u53f8", 11, 0 + 5, 20);
      this.graphics.drawString("wap.studio.example", 11, 22 + 5, 20);
      this.graphics.drawString("\u5ba2\u670d\u7535\u8bdd\uff1a", 11, 44 + 5, 20);
      this.graphics.drawString("000-00000000", 11, 66 + 5, 20);
      this.graphics.drawString("\u5ba2\u670dE-mail\uff1a", 11, 88 + 5, 20);
      this.graphics.drawString("info@", 11, 110 + 5, 20);
      this.graphics.drawString("mail.example", 11, 132 + 5, 20);
      this.graphics.drawString("\u793a\u4f8b\u7532\u516c\u53f8", 11, 154 + 5, 20);
      this.graphics.setColor(0);
      this.graphics.drawString("\u793a\u4f8b\u7532\u516c\u53f8", 10, 0 + 5, 20);
      this.graphics.drawString("wap.studio.example", 10, 22 + 5, 20);
      this.graphics.drawString("\u5ba2\u670d\u7535\u8bdd\uff1a", 10, 44 + 5, 20);
      this.graphics.drawString("000-00000000", 10, 66 + 5, 20);
      this.graphics.drawString("\u5ba2\u670dE-mail\uff1a", 10, 88 + 5, 20);
      this.graphics.drawString("info@", 10, 110 + 5, 20);
      this.graphics.drawString("mail.example", 10, 132 + 5, 20);
      this.graphics.drawString("\u793a\u4f8b\u7532\u516c\u53f8", 10, 154 + 5, 20);
    } else if (this.screenMode == 4) {
      this.graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
      this.graphics.setColor(16777215);
      // Both options are centred at half the screen width with anchor 17, black text with a white
      // outline, 20 px apart.
      this.graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      // The label is followed by one of two values, chosen by musicPlaying.
      String optionText = new StringBuffer().append("\u58f0\u97f3\uff1a").append(GameCanvas.musicPlaying ? "\u5f00" : "\u5173").toString();
      drawOutlinedText(optionText, this.graphics, GameData.screenWidth / 2, 40, 16777215, 0, 17);
      drawOutlinedText(this.canvas.stage.skillNames[GameEngine.hintIndex], this.graphics, GameData.screenWidth / 2, 60, 16777215, 0, 17);
      // The arrows bracket the selected row, at y 42 for row 0 and y 62 for row 1.
      Painter.drawImageClipped(this.graphics, arrowImage, 0, 0, 30, 42 + (this.optionIndex * 20), 8, 8);
      Painter.drawImageClipped(this.graphics, arrowImage, 8, 0, 140, 42 + (this.optionIndex * 20), 8, 8);
    }
    // Carries out the selection recorded by handleKey, after this frame is drawn.
    if (this.pendingSelect) {
      if (this.screenMode == 0) {
        // Screen 1 is the value that pauseApp checks for. The stage is reset and groups 1 and 2
        // are loaded before play.
        this.canvas.screen = 1;
        this.canvas.reloadMusic = true;
        this.canvas.stage.resetState();
        this.canvas.resources.loadForStage(1);
        this.canvas.resources.loadForStage(2);
        // Makes the menu reload its own resources the next time it paints.
        this.needsReload = true;
        GameCanvas.bufferGraphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        GameCanvas.bufferGraphics.setColor(0);
        GameCanvas.bufferGraphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
        // 255 is a blue outline around white text, centred 20 px above the middle of the screen.
        drawOutlinedText("正在加载...", GameCanvas.bufferGraphics, GameData.screenWidth / 2, (GameData.screenHeight / 2) - 20, 255, 16777215, 17);
      } else if (this.screenMode == 5) {
        this.canvas.exiting = true;
      } else {
        // Entries 1 to 4 open their sub-screen; the next paint draws it.
        this.active = true;
      }
      this.pendingSelect = false;
    }
  }
}
