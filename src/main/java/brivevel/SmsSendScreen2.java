/*
 * Shows a charge notice for a text message and, once the user confirms, sends the message on a
 * worker thread through the Wireless Messaging API. The screen moves through four stages: 0
 * prompt, 3 sending, then 1 failure or 2 success. Each stage sets its own text and soft commands.
 * A second thread started by startSending advances a dot animation until stopAnimation. Leaving
 * the screen records the outcome in result and shows app.infoScreen.
 */
package brivevel;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSendScreen2 extends Canvas implements
		CommandListener, Runnable{
	/**
	 * Stays 0 until the user leaves; it is 1 after OK on success and 2 after exiting at the
	 * prompt.
	 */
	public byte result=0;
	
	/**
	 * Cycles 0..59; paint appends dotTick/10 dots, so 0 to 5 dots appear.
	 */
	private int dotTick;
	private boolean animating;	
	/**
	 * Y of the first text line; the up and down keys move it by 10.
	 */
	private int scrollY ;
	DFMIDlet app;	
	private String text="";
	String message="YX", number="5550100";	
	Thread sendThread;
	Thread pollThread;	
	Command leftCommand;	
	Command rightCommand;
	Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	byte stage=0;	

	public SmsSendScreen2(DFMIDlet app,String message, String number) {
		font.getHeight();
		scrollY=1;
		this.animating=true;
		this.app = app;
		this.message = message;
		this.number = number;
		setCommandListener(this);		
		setStage((byte) 0);
	}
	/**
	 * Resets the scroll, sets text and commands for the stage, then repaints at once. Stage 3
	 * shows no commands, so nothing can be pressed while sending.
	 */
	public final void setStage(byte stage) {	
		this.stage = stage;
		this.scrollY=1;
		switch (stage) {
		case 0:
			this.text="本条信息收费1元，无需包月。";
			setCommands("确认", "退出");
			break;
		case 1:
			this.text="短信没有发送成功，扣除失败";
			setCommands("重试", "返回");
			break;
		case 2:
			this.text="发送成功";
			setCommands("确定","");
			break;
		case 3:
			this.dotTick=0;
			this.text="正在发送短信，进行扣费，如果当中提示是否允许发送请选择是， 请等候";
			setCommands("","");
			break;
		}
		this.repaint();
		this.serviceRepaints();
	}

	
	/**
	 * Left in the prompt or failure stage starts a new send thread. Right in the failure stage
	 * returns to the prompt. A command that has no case here does nothing.
	 */
	public final void commandAction(Command c, Displayable d) {
		if (c == leftCommand) {
			switch (stage) {
			case 0:
			case 1:
				this.setStage((byte) 3);
				this.sendThread = new Thread(this);
				this.sendThread.start();
				break;
			case 2:
				result=1;				
				app.infoScreen.show();		
				break;
			}
		} else if (c == rightCommand) {
			switch (stage) {
			case 0:
				result=2;			
				app.infoScreen.show();		
				break;
			case 1:
				this.setStage((byte) 0);
				break;
			}
		}
	}
	
	private static void drawWrapped(Graphics g, String text, int x0, int y,
			int w, int borderColor, int color) {
		// Lines break after a space, comma, question mark or exclamation mark. Anchor 17 is
		// HCENTER|TOP, so x0 is each line's centre, and line i is drawn at y plus i font heights.
		Vector vq = wrapText(text, g.getFont(), w, " ,?!");
		for (int i = 0; i < vq.size(); i++) {
			Painter.drawOutlinedText(g, borderColor, color, (String) (vq
							.elementAt(i)), x0, y + g.getFont().getHeight() * i, 17);			
		}
	}
	/**
	 * A newline is used as the break when the text before it fits. Otherwise w2 starts at the
	 * previous line's length and steps by one until the prefix fits and one more character would
	 * not, or the end is reached. It then backs off to just after the last break character; if
	 * none is found, the fitted width is kept. With four characters fitting, "ab cd" gives the
	 * lines "ab " and "cd". On an exception, the lines found so far are returned.
	 */
	private static Vector wrapText(String str, Font f, int width,
			String breakChars) {
		Vector result = new Vector();
		String src = str;
		int brk = -1;
		int w = 1;
		try {
			while (!src.equals("")) {
				String str1;
				brk = src.indexOf("\n");
				if (brk > 0 && f.stringWidth(src.substring(0, brk - 1)) >= width)
					brk = -1;
				if (brk == -1) {
					int w2 = 0;
					if (w <= src.length())
						w2 = w;
					else
						w2 = src.length();
					int dir = 1;
					if (f.stringWidth(src.substring(0, w2)) > width)
						dir = -1;
					if (w2 < src.length())
						while (true) {
							if (f.stringWidth(src.substring(0, w2)) <= width
									&& f.stringWidth(src.substring(0, w2 + 1)) > width)
								break;
							w2 += dir;
							if (w2 == src.length())
								break;
						}
					brk = w2;
					if (!breakChars.equals("") && w2 < src.length()) {
						do {
							if (breakChars.indexOf(src.substring(w2 - 1,
									w2)) != -1) {
								brk = w2;
								break;
							}
							w2--;
						} while (w2 != 0);
					}
				}
				int w1 = brk;
				// the previous line's length is the starting guess for the next one
				w = w1;
				result.addElement(src.substring(0, w1));
				if (w1 == src.length()) {
					str1 = "";
				} else {
					src = src.substring(w1);
					// A newline at the start of the remainder is dropped so the next line does not
					// begin with it.
					if (src.substring(0, 1).equals("\n"))
						str1 = src.substring(1);
					else
						str1 = src;
				}
				src = str1;
			}
		} catch (Exception e) {
			System.out.println("getSubsection:" + e);
		}
		return result;
	}
	
	public final void keyPressed(int keyCode) {
		// Up increases scrollY, moving the text down.
		if (keyCode == Canvas.KEY_NUM2 || this.getGameAction(keyCode) == Canvas.UP){
			this.scrollY+=10;
			return;
		}
		if (keyCode == Canvas.KEY_NUM8 || this.getGameAction(keyCode) == Canvas.DOWN){
			this.scrollY-=10;
			return;
		}	
	}
	
	protected final void paint(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());		
		g.setFont(this.font);
		String addstr="";
		if (this.stage==3){
			for(int i=0;i<this.dotTick/10;i++){
		     	addstr=addstr+'.';
		     }
		}
		
		drawWrapped(g, text+addstr, getWidth() / 2, this.scrollY, getWidth() - 4, 20, 0xCCCCFF);	
	}
	private void clearCommands() {
		if (leftCommand != null) {
			removeCommand(leftCommand);
		}
		leftCommand = null;
		if (rightCommand != null) {
			removeCommand(rightCommand);
		}
		rightCommand = null;
	}
	public final void run() {
		Thread tr = Thread.currentThread();
		if (tr == this.pollThread) {
			while (this.animating) {
				this.dotTick++;
				this.dotTick%=60;
				try {
					Thread.sleep(80);
				} catch (InterruptedException ie) {
				}
				repaint();
				serviceRepaints();
			}
		} else if (tr == this.sendThread) {			
			MessageConnection smsconn = null;
			String err="";
			try {
				smsconn = (MessageConnection) Connector.open("sms://"+this.number);
			} catch (IOException ioe) {
				err="发送短信出错1"+ioe.getMessage();
			} catch (SecurityException se) {
				err="发送短信出错2";
			} catch (NullPointerException npe) {
				err="发送短信出错3";
			}
			try {
				Message smsMsg = smsconn.newMessage("text");
				((TextMessage) smsMsg).setPayloadText(this.message);
				smsMsg.setAddress("sms://"+this.number);
				smsconn.send(smsMsg);
				smsconn.close();
			} catch (IOException ioe) {
				err="发送短信出错4";
			} catch (SecurityException se) {
				err="发送短信出错5";
			} catch (NullPointerException npe) {
				// A failed open leaves smsconn null, which raises this exception; the check keeps
				// the open's error instead of replacing it.
				if (err == "") {
					err="发送短信出错6";
				}
			}finally{
				try {
					if (smsconn != null) {
						smsconn.close();
					}
				} catch (IOException es) {
				}
			}
			// An empty error means the send went through, giving stage 2; otherwise stage 1 is
			// shown.
			err=(err=="")?"success":err;
			if (err.equals("success")||err.equals("ordered")){
				this.setStage((byte)2);
			}else{
				this.setStage((byte)1);
				// Appended after setStage has reset the text, so the error appears on the next
				// repaint.
				this.text=this.text+" "+err;
			}
		}
	}

	/**
	 * A null or empty label leaves that side without a command; left is OK with priority 1 and
	 * right is BACK with priority 2.
	 */
	private void setCommands(String left, String right) {
		clearCommands();
		if (left != null && left != "") {
			leftCommand = new Command(left, Command.OK, 1);
			addCommand(leftCommand);
		}
		if (right != null && right != "") {
			rightCommand = new Command(right, Command.BACK, 2);
			addCommand(rightCommand);
		}
	}

	public final void startSending() {
		this.pollThread = new Thread(this);
		this.pollThread.start();
	}

	/**
	 * The poll loop checks this flag once per pass, so it ends after at most one more 80 ms sleep
	 * and repaint.
	 */
	public final void stopAnimation() {
		this.animating = false;
	}
}
