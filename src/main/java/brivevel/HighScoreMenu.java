/*
 * Full-screen menu canvas drawn over the menu background image, with three entries and a second
 * mode that shows the stored best score. Key presses move a wrapping selection, switch modes or
 * return to midlet.canvas. The query entry opens a numeric TextBox, and that box's commands come
 * back to commandAction. Both send paths build a message from a fixed prefix, channelCode and a
 * number, store it in sender.message, and then hand the display to sender through showSender.
 */
package brivevel;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

public final class HighScoreMenu extends Canvas implements CommandListener {

	Image background;
	DFMIDlet midlet;
	Command okCommand;
	Command backCommand;
	/**
	 * 0 shows the three-entry menu and 1 shows the best score; keyPressed and paint both branch on
	 * this value.
	 */
	byte mode;
	/**
	 * Menu row 0 to 2; paint draws the highlight at y 59 + 30 * selected, so row 1 gets y 89, just
	 * above its text at y 90.
	 */
	byte selected;
	TextBox queryBox;
	SmsSendScreen2 sender;
	String channelCode;

	public HighScoreMenu(DFMIDlet midlet) {
		okCommand = new Command("\u786e\u5b9a", Command.OK, 1);
		backCommand = new Command("\u8fd4\u56de", Command.EXIT, 1);
		channelCode = ",39,10024,24,";
		setFullScreenMode(true);
		this.midlet = midlet;
		sender = new SmsSendScreen2(this.midlet, "YX PACK", "558851");
		if (background == null) {
			try {
				background = Image.createImage("/menu/mainbg.png");
			} catch (Exception ex) {
			}
		}
	}

	public final void show() {
		sender.stopAnimation();
		Display.getDisplay(midlet).setCurrent(this);
	}

	/**
	 * Only queryBox registers this listener, so commands arrive from there. OK with an empty or
	 * non-positive rank does nothing and leaves the box shown. A positive rank such as 12 makes
	 * the message end with channelCode followed by 12.
	 */
	public final void commandAction(Command c, Displayable d) {
		if ((c == okCommand) && !queryBox.getString().equals("")
				&& (Integer.parseInt(queryBox.getString()) > 0)) {
			sender.message = "577 dfxms_ss" + channelCode
					+ Integer.parseInt(queryBox.getString());
			showSender();
		} else if (c == backCommand) {
			midlet.showInfo();
		}
	}

	public final void keyPressed(int keyCode) {
		// 50, 56 and 53 are Canvas.KEY_NUM2, KEY_NUM8 and KEY_NUM5; up and down wrap, so moving up
		// from row 0 lands on row 2.
		switch (keyCode) {
		case -1:
		case 50:
			selected--;
			if (selected < 0) {
				selected = 2;
			}
			break;

		case -2:
		case 56:
			selected++;
			if (selected > 2) {
				selected = 0;
			}
			break;

		case -5:
		case 53:
		case -6:
			if (mode == 0) {
				if (selected == 0) {
					mode = 1;
				} else if (selected == 1) {
					showQueryBox();
				} else if (selected == 2) {
					Display.getDisplay(midlet).setCurrent(midlet.canvas);
				}
			} else if (mode == 1) {
				// Uses the low byte of scores[0] as the high byte and the low byte of scores[1] as
				// the low byte; scores of 3 and 20 give 3 * 256 + 20 = 788.
				sender.message = "577 dfxms_ms" + channelCode
						+ ((ScoreStore.scores[0] << 8 & 0xff00)
						| (ScoreStore.scores[1] & 0xff));
				showSender();
			}
			break;
		case -7:
			if (mode == 0) {
				Display.getDisplay(midlet).setCurrent(midlet.canvas);
			} else if (mode == 1) {
				mode = 0;
			}
			break;
		}
		repaint();
	}

	protected final void paint(Graphics g) {
		g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		final int textColor = 66838;
		final int textOutline = 16119546;
		switch (mode) {
		case 0:
			Painter.drawOutlinedText(g, 13369548, textOutline,
					"\u5f53\u524d\u5206\u6570\u6392\u540d", 88, 60, 17);
			Painter.drawOutlinedText(g, 13369548, textOutline,
					"\u67e5\u8be2\u6307\u5b9a\u540d\u6b21\u5206\u6570", 88, 90, 17);
			Painter.drawOutlinedText(g, 13369548, textOutline,
					"\u8fd4\u56de\u6e38\u620f", 88, 120, 17);
			g.setColor(16711680);
			g.drawRect(20, 59 + 30 * selected, 136, 18);
			break;

		case 1:
			Painter.drawOutlinedText(g, 16711680, textOutline,
					"\u60a8\u7684\u6700\u9ad8\u5f97\u5206\u662f\uff1a"
					+ ((ScoreStore.scores[0] << 8 & 0xff00)
					| (ScoreStore.scores[1] & 0xff)), 88, 30, 17);
			Painter.drawOutlinedText(g, textColor, textOutline,
					"\u6309\u786e\u5b9a\u952e\u53d1\u9001", 88, 80, 17);
			Painter.drawOutlinedText(g, textColor, textOutline,
					"\u83b7\u53d6\u60a8\u76ee\u524d\u7684\u6392\u540d", 88, 100, 17);
			break;
		}
		Painter.drawOutlinedText(g, textColor, 16119546,
				"\u786e\u5b9a", 0, getHeight(), Graphics.BOTTOM
				| Graphics.LEFT);
		Painter.drawOutlinedText(g, textColor, 16119546,
				"\u8fd4\u56de", getWidth(), getHeight(), Graphics.BOTTOM
				| Graphics.RIGHT);
	}

	private void showSender() {
		Display d = Display.getDisplay(midlet);
		sender.setStage((byte) 0);
		sender.startSending();
		d.setCurrent(sender);
	}

	private void showQueryBox() {
		queryBox = new TextBox("\u67e5\u8be2\u6307\u5b9a\u540d\u6b21\u5206\u6570",
				null, 4, TextField.NUMERIC);
		queryBox.setTicker(new Ticker("\u8bf7\u6307\u5b9a\u60a8\u8981\u67e5\u8be2\u7684\u540d\u6b21        "));
		queryBox.addCommand(okCommand);
		queryBox.addCommand(backCommand);
		Display.getDisplay(midlet).setCurrent(queryBox);
		queryBox.setCommandListener(this);
	}
}
