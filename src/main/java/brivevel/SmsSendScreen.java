/*
 * Full-screen canvas that shows wrapped text above two soft-key labels and, on confirmation, sends
 * payload as an SMS to phoneNumber through the messaging API. keyPressed only latches one key.
 * runStateMachine loops on that latch, either sending or switching to nextScreen, and repaints on
 * each pass. updateContent builds new text, payload and number from the constructor's defaults and
 * then shows the canvas.
 */
package brivevel;

import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSendScreen extends Canvas {

	static int softKeyRight = -7;
	static int softKeyLeft = -6;
	static int STATE_IDLE = 0;
	static int STATE_SENDING_DONE = 1;
	static int STATE_FAILED = 2;
	String text;
	String baseText;
	String defaultText;
	String phoneNumber;
	String payload;
	String defaultPhone;
	Display display;
	int canvasWidth;
	int canvasHeight;
	Displayable nextScreen;
	Image image;
	String leftLabel;
	String rightLabel;
	int leftLabelX;
	int rightLabelX;
	/**
	 * Set by keyPressed and cleared by runStateMachine; while it is set, further keys are dropped.
	 */
	private boolean keyPending;
	private int lastKey;
	
	public SmsSendScreen(String text, String payload, String phone, Image buf,
			int canvasWidth, int canvasHeight, Display display,
			Displayable next) {
		image = null;
		keyPending = false;
		lastKey = 0;
		setFullScreenMode(true);
		if (buf == null) {
			System.out.println("buf is null");
		}
		this.text = text;
		this.defaultText = text;
		this.payload = payload;
		this.baseText = payload;
		this.phoneNumber = phone;
		this.defaultPhone = phone;
		this.image = buf;
		if (this.image == null) {
			this.image = Image.createImage(canvasWidth, canvasHeight);
		}
		this.image.getGraphics();
		this.canvasWidth = canvasWidth;
		this.canvasHeight = canvasHeight;
		this.display = display;
		nextScreen = next;
		leftLabelX = 0;
		rightLabelX = this.canvasWidth;
		leftLabel = "\u53d1\u9001";
		rightLabel = "\u4e0d\u9700\u8981";
	}

	private static void drawWrappedText(Graphics g, String str, int x, int y,
			int maxWidth, int dontCare, int color) {
		g.setColor(color);
		Vector strs = wrapText(str, g.getFont(), maxWidth, " ,?!");
		// Lines are drawn one font height apart, starting at y.
		for (int i = 0; i < strs.size(); i++) {
			g.drawString((String) strs.elementAt(i), x, y + g.getFont().getHeight() * i, dontCare);
		}
	}

	/**
	 * Greedy wrapping: each line's width-based end is pulled back to just after the last space,
	 * comma, question mark or exclamation mark. If eight characters fit, "hello world" first ends
	 * at 8, backs up to the space, and gives "hello " and then "world".
	 */
	private static Vector wrapText(String str, Font font, int maxLineWidth, String wrapStr) {
		Vector subStrings = new Vector();
		// the previous line's length is the first guess for the next line
		int begin = 1;
		int increment = 1;
		int end = 0;
		String s = str;
		try {
			while (!s.equals("")) {
				int breakIndex;
				// A newline counts only if it is not the first character and the text before it
				// fits. A leading newline keeps breakIndex at 0 and gives an empty line.
				if (((breakIndex = s.indexOf("\n")) > 0) && (font.stringWidth(s.substring(0, breakIndex - 1)) >= maxLineWidth)) {
					breakIndex = -1;
				}
				if (breakIndex == -1) {
					if (begin > s.length()) {
						end = s.length();
					} else {
						end = begin;
						// Steps end down from a guess that is too wide, or up from one that is
						// narrow, until s[0,end) fits and one more character would not, or until
						// end reaches the string's length.
						increment = (font.stringWidth(s.substring(0, end)) > maxLineWidth) ? -1 : 1;
						if (end < s.length()) {
							while ((font.stringWidth(s.substring(0, end)) > maxLineWidth) || (font.stringWidth(s.substring(0, end + 1)) <= maxLineWidth)) {
								end += increment;
								if (end == s.length()) {
									break;
								}
							}
						}
					}
					if (!wrapStr.equals("")) {
						breakIndex = end;
						if (end < s.length()) {
							do {
								if (wrapStr.indexOf(s.substring(end - 1, end)) != -1) {
									break;
								}
							} while (--end != 0);
							// no break character found: keep the width-based end
							if (end == 0) {
								end = breakIndex;
							}
						}
					}
				} else {
					end = breakIndex;
				}
				begin = end;
				subStrings.addElement(s.substring(0, end));
				if (end != s.length()) {
					s = s.substring(end);
					if (s.substring(0, 1).equals("\n")) {
						s = s.substring(1);
					}
					
				} else {
					s = "";
				}
			}
		} catch (Exception e) {
			// Any exception ends wrapping and returns the lines collected so far.
			System.out.println("getSubsection:" + e);
		}
		return subStrings;
	}

	public final void keyPressed(int keyCode) {
		if (keyPending) {
			return;
		}
		lastKey = keyCode;
		keyPending = true;
	}

	protected final void paint(Graphics g) {
		// Clears the whole canvas to black and draws the text and labels in white.
		g.setClip(0, 0, canvasWidth, canvasHeight);
		g.setColor(0);
		g.fillRect(0, 0, canvasWidth, canvasHeight);
		g.setColor(16777215);
		int dontCare = Graphics.TOP | Graphics.LEFT;
		drawWrappedText(g, text, 0, 0, canvasWidth, dontCare, 16777215);
		g.drawString(leftLabel, leftLabelX, canvasHeight, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString(rightLabel, rightLabelX, canvasHeight, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Blocks until the user leaves the screen. It returns STATE_IDLE after a sent message and
	 * STATE_SENDING_DONE after declining, including from the failed state, so STATE_FAILED is
	 * never returned. It waits for keyPressed to set keyPending, so it sees no keys if run on the
	 * thread that delivers them.
	 */
	final int runStateMachine() {
		int lastState = STATE_IDLE;
		while (true) {
			if ((lastState == STATE_IDLE) && keyPending) {
				keyPending = false;
				// The left soft key or '1' sends payload as a text message to phoneNumber.
				if ((lastKey == softKeyLeft) || (lastKey == '1')) {
					MessageConnection conn = null;
					try {
						conn = (MessageConnection) Connector.open("sms"
								+ "://" + phoneNumber);
						TextMessage msg = (TextMessage) conn.newMessage("text");
						msg.setAddress("sms" + "://" + phoneNumber);
						msg.setPayloadText(payload);
						conn.send(msg);
						conn.close();
					} catch (Throwable ex) {
						ex.printStackTrace();
						try {
							conn.close();
						} catch (Exception e) {
							e.printStackTrace();
						} catch (Throwable e) {
							// any other failure while closing is ignored
						}
						// A failed send keeps the screen up, with new text and labels, and moves
						// to STATE_FAILED.
						lastState = STATE_FAILED;
						text = "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25\uff0c\u6309\u201c\u91cd\u8bd5\u201d\u91cd\u65b0\u53d1\u9001\uff0c\u6216\u6309\u201c\u8fd4\u56de\u201d\u5207\u6362\u81f3\u6e38\u620f\u3002";
						leftLabel = "重试";
						rightLabel = "返回";
						continue;
					}
					// a sent message leaves the state at STATE_IDLE
					display.setCurrent(nextScreen);
					leftLabel = "发送";
					rightLabel = "不需要";
					break;
				}
				if ((lastKey == softKeyRight) || (lastKey == '2')) {
					lastState = STATE_SENDING_DONE;
					display.setCurrent(nextScreen);
					leftLabel = "发送";
					rightLabel = "不需要";
					break;
				}
			} else if ((lastState == STATE_FAILED) && keyPending) {
				keyPending = false;
				if ((lastKey == softKeyRight) || (lastKey == '2')) {
					lastState = STATE_SENDING_DONE;
					display.setCurrent(nextScreen);
					leftLabel = "发送";
					rightLabel = "不需要";
					break;
				}
				if ((lastKey == softKeyLeft) || (lastKey == '1')) {
					// Retry only restores the idle text and labels; another left or '1' press is
					// needed to send.
					lastState = STATE_IDLE;
					text = defaultText;
					leftLabel = "发送";
					rightLabel = "不需要";
					
				}
			}
			repaint();
			serviceRepaints();
		}
		return lastState;
	}

	final void updateContent(String text, String query, String challengeCode) {
		if (text != null) {
			this.text = text;
			defaultText = text;
		}
		// A baseText of AB with query 7 gives AB7. A null query falls back to baseText, a null
		// challengeCode to defaultPhone, and a null text keeps the current text.
		payload = (query != null) ? baseText + query : baseText;
		phoneNumber = (challengeCode != null) ? challengeCode : defaultPhone;
		display.setCurrent(this);
	}
}
