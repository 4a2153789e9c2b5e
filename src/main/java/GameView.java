/*
 * Runs the game as a full-screen canvas: a timer calls repaintFrame every 80 ms, which sets
 * needsRepaint and forces a synchronous repaint, and paint hands its Graphics to the current
 * screen's update for that one pass only. The needsRepaint flag is shared between the timer thread
 * and paint, so a tick that arrives before the last frame has finished is dropped. The class also
 * owns a 50-slot image pool that loadImage fills and nextImage hands out in fill order. It turns
 * device keys into bit-flag codes for the current screen, and provides clipped drawing, outlined
 * and scrolling text, word wrapping and a background SMS sender.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class GameView extends Canvas {
	/**
	 * Checked after every timer-driven frame; once true, the timer is cancelled and the midlet
	 * destroyed.
	 */
	public static boolean exitRequested = false;

	public static MainMIDlet midlet = null;

	public Graphics graphics = null;

	/**
	 * Number of pool slots filled since the last resetImages; loadImage writes slot imageCount.
	 */
	public short imageCount = 0;

	/**
	 * One-based position of the last slot returned by nextImage; 0 means none has been handed out
	 * since the reset.
	 */
	public short imageCursor = 0;

	/**
	 * The slots are created once in the constructor and reused, so at most 50 loadImage calls can
	 * be made between resets.
	 */
	public Picture[] images = null;

	public Screen currentScreen = null;

	public boolean needsRepaint;

	public MahjongTable table = null;

	public MainMenu menuScreen = null;

	public IntroScreen introScreen = null;

	public LoadingScreen loadingScreen = null;

	public Font largeFont;

	public Font smallFont;

	private Random random = new Random();

	/**
	 * Set by hideNotify so that showNotify knows the timer was stopped and must be restarted.
	 */
	public boolean paused = false;

	public Timer timer;

	public String smsAddress = "";

	/**
	 * Written by the SMS thread, so callers read whatever the most recent finished send left.
	 */
	public static boolean smsSent = false;

	public String smsText = "";

	private void loadFonts() {
		this.largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		this.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	/**
	 * Takes the absolute value of nextInt, then reduces it into the inclusive range; for min 1 and
	 * max 6, a draw of -17 becomes 17 % 6 + 1 = 6.
	 */
	public final int randomInt(int minValue, int maxValue) {
		int value = this.random.nextInt();
		if (value < 0) {
			value = -value;
		}
		return value % (maxValue + 1 - minValue) + minValue;
	}

	public GameView(MainMIDlet midlet) {
		setFullScreenMode(true);
		GameView.midlet = midlet;
		this.needsRepaint = true;

		this.images = new Picture[50];
		for (int i = 0; i < this.images.length; i++) {
			this.images[i] = new Picture();
		}

		this.table = new MahjongTable(this);

		this.menuScreen = new MainMenu(this);

		this.loadingScreen = new LoadingScreen(this);

		this.introScreen = new IntroScreen(this);

		// The loading screen is entered and the intro reset before the intro is passed to the
		// loading screen's show.
		this.loadingScreen.enter();

		this.introScreen.reset();

		this.loadingScreen.show(null, this.introScreen);

		// The fonts are loaded last, and drawOutlinedText restores smallFont after every call.
		loadFonts();
	}

	/**
	 * Back to the title menu from the table: the pause menu's exit entry and backToHost.
	 */
	public final void goBack() {
		this.menuScreen.showMenu();
		this.loadingScreen.show(this.table, this.menuScreen);
	}

	public final void preloadImages() {
		new Picture("/res/girl.png");
	}

	/**
	 * Drops the image references and rewinds both counters, so the next loadImage fills slot 0
	 * again.
	 */
	public final void resetImages() {
		for (int i = this.images.length - 1; i >= 0; i--) {
			this.images[i].image = null;
		}
		this.imageCount = 0;
		this.imageCursor = 0;
	}

	/**
	 * The count advances even when loading throws, so slot numbers stay aligned with the order of
	 * the requested paths; a failed slot is still returned.
	 */
	public final Picture loadImage(String path) {
		try {
			this.images[this.imageCount].load(path);
		} catch (Exception ex) {
			System.out.println("Image no found " + path);
		}

		this.imageCount = (short) (this.imageCount + 1);
		return this.images[(this.imageCount - 1)];
	}

	/**
	 * Hands out slots in the order loadImage filled them, so a screen's enter must take images in
	 * the order its resources were listed.
	 */
	public final Picture nextImage() {
		// With two loaded images, calls return slots 0, 1, 0, 1 and so on; with none loaded, slot
		// 0 is returned.
		this.imageCursor = (short) (this.imageCursor + 1);
		if (this.imageCursor > this.imageCount) {
			this.imageCursor = 1;
		}
		return this.images[(this.imageCursor - 1)];
	}

	public final void drawOutlinedText(String text, int x, int y, int fillColor, int strokeColor, int anchor,
			Font font) {
		// Eight stroke-coloured copies offset by one pixel in every direction form the outline,
		// and the fill colour is drawn over them.
		this.graphics.setFont(font);
		this.graphics.setColor(strokeColor);
		this.graphics.drawString(text, x - 1, y - 1, anchor);
		this.graphics.drawString(text, x + 1, y + 1, anchor);

		this.graphics.drawString(text, x - 1, y + 1, anchor);
		this.graphics.drawString(text, x + 1, y - 1, anchor);

		this.graphics.drawString(text, x - 1, y, anchor);
		this.graphics.drawString(text, x + 1, y, anchor);
		this.graphics.drawString(text, x, y + 1, anchor);
		this.graphics.drawString(text, x, y - 1, anchor);

		this.graphics.setColor(fillColor);
		this.graphics.drawString(text, x, y, anchor);
		this.graphics.setFont(this.smallFont);
	}

	public final void showNotify() {
		// Clears a flag that may have been left set while the canvas was hidden, since
		// repaintFrame skips every tick while the flag is true.
		this.needsRepaint = false;
		if (this.paused) {
			this.paused = false;
			startTimer();
		}
	}

	public final void hideNotify() {
		this.paused = true;
		stopTimer();
	}

	/**
	 * Paints not requested by repaintFrame are ignored; graphics is non-null only during update,
	 * so the drawing helpers do nothing at other times.
	 */
	public final void paint(Graphics g) {
		if (!this.needsRepaint) {
			return;
		}
		this.graphics = g;
		this.currentScreen.graphics = g;
		this.currentScreen.update();
		this.graphics = null;
		this.currentScreen.graphics = null;
		this.needsRepaint = false;
	}

	public final void startTimer() {
		TimerTask timerTask = new TimerTask() {
			public final void run() {
				repaintFrame();
			}
		};
		// A new Timer is created on each start because a cancelled Timer cannot be rescheduled;
		// the first tick runs at once.
		this.timer = new Timer();

		this.timer.schedule(timerTask, 0L, 80L);
	}

	private void stopTimer() {
		if (this.timer == null) {
			return;
		}
		this.timer.cancel();
		this.timer = null;
	}

	/**
	 * Runs on the timer thread; serviceRepaints blocks until paint has cleared needsRepaint, and
	 * the exit check follows the finished frame.
	 */
	public final void repaintFrame() {
		if ((this.needsRepaint) || (this.currentScreen == null)) {
			return;
		}
		this.needsRepaint = true;

		repaint(0, 0, 240, 320);
		serviceRepaints();
		if (exitRequested) {
			stopTimer();
			midlet.notifyDestroyed();
		}
	}

	public final void drawImage(int clipX, int clipY, int clipW, int clipH, int offsetX, int offsetY, Image image) {
		if ((image == null) || (this.graphics == null)) {
			return;
		}
		this.graphics.setClip(clipX, clipY, clipW, clipH);
		// offsetX/offsetY pick the part of the image seen through the clip.
		this.graphics.drawImage(image, clipX - offsetX, clipY - offsetY, Graphics.TOP | Graphics.LEFT);
		this.graphics.setClip(0, 0, 240, 320);
	}

	public final void drawSprite(int clipX, int clipY, int clipW, int clipH, int offsetX, int offsetY, Picture picture) {
		if ((picture == null) || (this.graphics == null)) {
			return;
		}
		this.graphics.setClip(clipX, clipY, clipW, clipH);
		this.graphics.drawImage(picture.image, clipX - offsetX, clipY - offsetY, Graphics.TOP | Graphics.LEFT);
		this.graphics.setClip(0, 0, 240, 320);
	}

	// Draws a region of the picture, mirrored or rotated according to the flip code.
	public final void drawSpriteFrame(int clipX, int clipY, int clipW, int clipH, int offsetX, int offsetY,
			Picture picture, int flip) {
		if ((picture == null) || (this.graphics == null)) {
			return;
		}
		// The whole image is drawn transformed, so the source offsets are recomputed in the
		// transformed image's frame; mirroring a 100-wide picture with offsetX 10 and clipW 20
		// gives sourceX 70.
		int sourceX = offsetX;
		int sourceY = offsetY;
		int width = clipW;
		int height = clipH;
		int transform = flip;
		switch (flip) {
		case 1:
			sourceX = picture.width - offsetX - clipW;
			transform = Sprite.TRANS_MIRROR;
			break;
		case 3:
		case 4:
			sourceX = picture.width - offsetX - clipW;
			sourceY = picture.height - offsetY - clipH;
			transform = Sprite.TRANS_ROT180;
			break;
		case 2:
			sourceY = picture.height - offsetY - clipH;
			transform = Sprite.TRANS_MIRROR_ROT180;
			break;
		case 8:
			// The 90 and 270 degree turns swap the clip's width and height along with the axes.
			sourceX = picture.height - offsetY - clipH;
			sourceY = offsetX;
			width = clipH;
			height = clipW;
			transform = Sprite.TRANS_ROT90;
			break;
		case 16:
			sourceX = offsetY;
			sourceY = picture.width - offsetX - clipW;
			width = clipH;
			height = clipW;
			transform = Sprite.TRANS_ROT270;
		}
		this.graphics.setClip(clipX, clipY, width, height);
		// TRANS_NONE is 0, so a flip of 0 or any value not listed above is drawn directly or
		// passed through as its own transform code.
		if (transform == Sprite.TRANS_NONE) {
			this.graphics.drawImage(picture.image, clipX - sourceX, clipY - sourceY, Graphics.TOP | Graphics.LEFT);
		} else {
			this.graphics.drawRegion(picture.image, 0, 0, picture.image.getWidth(), picture.image.getHeight(),
					transform, clipX - sourceX, clipY - sourceY, Graphics.TOP | Graphics.LEFT);
		}

		this.graphics.setClip(0, 0, 240, 320);
	}

	public final void keyPressed(int keyCode) {
		// currentScreen must already be set when a key arrives.
		this.currentScreen.keyPressed(mapKey(keyCode));
	}

	public final void keyReleased(int keyCode) {
		mapKey(keyCode);
	}

	/**
	 * Returns smsSent as left by the previous send (initially false), since the thread has not
	 * finished yet.
	 */
	public final boolean sendSms(final String address, final String text) {
		// The address and text are kept in fields; the thread uses the final parameters.
		this.smsAddress = address;
		this.smsText = text;
		new Thread() {
			public final void run() {
				MessageConnection mc = null;
				try {
					mc = (MessageConnection) Connector.open("sms://" + address);

					TextMessage txtmsg = (TextMessage) mc.newMessage("text");
					txtmsg.setAddress("sms://" + address);

					txtmsg.setPayloadText(text);
					mc.send(txtmsg);
					// The finally block still closes the connection after this return.
					GameView.smsSent = true;
					return;
				} catch (IOException e) {
					GameView.smsSent = false;
					e.printStackTrace();
				} catch (SecurityException ignored) {
				} catch (Exception ignored) {
				} finally {
					if (mc != null) {
						try {
							mc.close();
						} catch (IOException ignored) {
						}
					}
				}
				// Reached after any caught exception, so every outcome except a completed send
				// leaves the flag false.
				GameView.smsSent = false;
			}
		}.start();

		return smsSent;
	}

	// Maps device key codes to the game's action flags.
	private int mapKey(int keyCode) {
		// Codes -6 and -7 map to 1024 and 2048, which MainMenu treats as confirm and back.
		if (keyCode == -6)
			return 1024;
		if (keyCode == -7) {
			return 2048;
		}
		int action = 0;
		try {
			// getGameAction throws for codes it does not recognise; the action then stays 0, which
			// matches no game action.
			action = getGameAction(keyCode);
		} catch (Exception ignored) {
		}
		if (action == UP)
			return 4;
		if (action == DOWN)
			return 8;
		if (action == LEFT)
			return 1;
		if (action == RIGHT) {
			return 2;
		}
		if (action == FIRE) {
			return 16384;
		}

		// Digit keys are checked only after the game actions, so a device that maps 2 to UP yields
		// 4 either way; unmatched codes are returned unchanged.
		switch (keyCode) {
		case KEY_NUM4:
			return 1;
		case KEY_NUM6:
			return 2;
		case KEY_NUM2:
			return 4;
		case KEY_NUM8:
			return 8;
		case KEY_POUND:
			return 4096;
		case KEY_STAR:
			return 8192;
		case KEY_NUM0:
			return 32768;
		case KEY_NUM5:
			return 16384;
		}
		return keyCode;
	}

	public final void drawScrollText(String s, int x, int y, int w, int tick, Font font, int anchor) {
		// The clip is one font line high and w wide, so scrolled text outside the box is hidden.
		this.graphics.setClip(x, y, w, font.getHeight());
		// The text enters at the right edge and moves left by one pixel per tick, repeating every
		// textWidth + w; w 100, text 150, tick 30 draws at x + 70.
		int offset = tick % (font.stringWidth(s) + w);
		// Text that fits within w is drawn still at x.
		if (font.stringWidth(s) > w)
			this.graphics.drawString(s, x + w - offset, y, anchor);
		else {
			this.graphics.drawString(s, x, y, anchor);
		}
		this.graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * Splits on '|' or '\n' and wherever the next character would push the line past maxWidth pixels;
	 * explicit breaks never add empty lines.
	 */
	public static String[] wrapText(String s, int maxWidth, Font font) {
		Vector lineStrings = new Vector();
		StringBuffer current = new StringBuffer();
		int width = 0;
		for (int j = 0; j < s.length(); j++) {
			char c = s.charAt(j);
			if ((c == '|') || (c == '\n')) {
				if (current.length() != 0) {
					lineStrings.addElement(current.toString());
				}
				current = new StringBuffer();
				width = 0;
			} else {
				int charWidth = font.charWidth(c);
				// If a line's first character alone is wider than maxWidth, an empty line is
				// emitted before it.
				if (maxWidth < width + charWidth) {
					lineStrings.addElement(current.toString());
					current = new StringBuffer();
					width = 0;
				}
				current.append(c);
				width += charWidth;
			}
		}
		if (current.length() > 0) {
			lineStrings.addElement(current.toString());
		}
		// The lines are copied out of the Vector in order.
		String[] result = new String[lineStrings.size()];
		for (int k = 0; k < result.length; k++) {
			result[k] = ((String) lineStrings.elementAt(k));
		}
		return result;
	}

	public static void log(String message) {
		System.out.println(message);
	}
}
