/*
 * Runs a full-screen 128 by 160 canvas that drives whichever Screen is current. A Timer from
 * startTimer calls tick every 10 ms; tick marks a repaint pending and forces it with
 * serviceRepaints, and paint lends its Graphics to currentScreen.update for that call only, which
 * is the only time the draw helpers can draw. Key presses go through mapKey to the bit constants
 * and on to currentScreen.keyPressed. A pool of 50 Sprite slots is filled by loadImage and handed
 * back in load order by nextImage. hideNotify and showNotify stop and restart the timer while the
 * canvas is hidden.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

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
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class GameCanvas extends Canvas {

    public static final int WIDTH = 128;
    public static final int HEIGHT = 160;

    // key codes handed to the screens after mapping
    public static final int KEY_LEFT = 1;
    public static final int KEY_RIGHT = 2;
    public static final int KEY_UP = 4;
    public static final int KEY_DOWN = 8;
    public static final int KEY_SOFT1 = 1024;
    public static final int KEY_SOFT2 = 2048;
    public static final int KEY_HASH = 4096;
    public static final int KEY_ASTERISK = 8192;
    public static final int KEY_ENTER = 16384;
    public static final int KEY_ZERO = 32768;

    /**
     * Static, so any screen can set it; tick checks it only after a frame has been painted, then
     * stops the timer and destroys the MIDlet.
     */
    public static boolean exitRequested = false;
    /**
     * Non-null only while paint runs; the draw helpers that check it do nothing outside a paint.
     */
    public Graphics graphics = null;
    /**
     * imageCount counts slots filled by loadImage since the last resetImageSlots; imageIndex is
     * the 1-based number of the slot last returned by nextImage, or 0 when none has been returned.
     */
    public short imageCount = 0;
    public short imageIndex = 0;
    public Sprite[] images = null;
    public static MainMIDlet midlet = null;
    public Screen currentScreen = null;
    /**
     * True from the time tick requests a frame until paint has drawn it; while it is true, tick
     * requests nothing more, so frames never queue up. The constructor sets it true, so tick
     * requests nothing until showNotify or a system-driven paint clears it.
     */
    public boolean repaintPending;
    public MahjongTable mainScreen = null;
    public MainMenuScreen menuScreen = null;
    public IntroScreen introScreen = null;
    public LoadingScreen screenManager = null;
    public Font largeFont;
    public Font smallFont;
    private Random random = new Random();

    private void initFonts() {
        largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * Returns a value from min to max inclusive by taking the absolute value of nextInt modulo the
     * span max + 1 - min; with min 1 and max 6, a draw of 17 gives 17 % 6 + 1 = 6.
     */
    public int randomInt(int min, int max) {
        int value = random.nextInt();
        if (value < 0) {
            value = -value;
        }
        return value % (max + 1 - min) + min;
    }

    public GameCanvas(MainMIDlet midlet) {
        this.setFullScreenMode(true);
        GameCanvas.midlet = midlet;
        repaintPending = true;
        // All 50 slots get a Sprite up front, so loadImage and nextImage never meet a null slot;
        // resetImageSlots clears only their images.
        images = new Sprite[50];
        for (int i = 0; i < images.length; i++) {
            images[i] = new Sprite();
        }
        mainScreen = new MahjongTable(this);
        menuScreen = new MainMenuScreen(this);
        screenManager = new LoadingScreen(this);
        introScreen = new IntroScreen(this);
        screenManager.enter();
        introScreen.reset();
        screenManager.show(null, introScreen);
        // Fonts are set last, so largeFont and smallFont are still null while the screens above
        // are constructed and entered.
        initFonts();
    }

    public void resetImageSlots() {
        // Only the images are dropped; the Sprite objects stay, and both counters restart so the
        // next loadImage fills slot 0.
        for (int i = images.length - 1; i >= 0; i--) {
            images[i].image = null;
        }
        imageCount = 0;
        imageIndex = 0;
    }

    public Sprite loadImage(String path) {
        try {
            // A failed load is printed and still counts, so slot numbers stay in step with the
            // order of the paths; the slot keeps whatever image it had, which is null after
            // resetImageSlots.
            images[imageCount].load(path);
        } catch (Exception e) {
            System.out.println("Image no found " + path);
        }
        imageCount++;
        return images[imageCount - 1];
    }

    /**
     * Hands out slots in load order from slot 0. With imageCount 2, successive calls return slots
     * 0, 1, then 0 again.
     */
    public Sprite nextImage() {
        imageIndex++;
        // With imageCount 0 the index still wraps to 1, so slot 0 is returned.
        if (imageIndex > imageCount) {
            imageIndex = 1;
        }
        return images[imageIndex - 1];
    }

    public void drawOutlinedText(String text, int x, int y, int fillColor, int outlineColor, int anchor, Font font) {
        // Draws eight copies shifted one pixel in each direction in outlineColor, then the text in
        // fillColor on top, giving a one-pixel outline.
        graphics.setFont(font);
        graphics.setColor(outlineColor);
        graphics.drawString(text, x - 1, y - 1, anchor);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.drawString(text, x - 1, y + 1, anchor);
        graphics.drawString(text, x + 1, y - 1, anchor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.setColor(fillColor);
        graphics.drawString(text, x, y, anchor);
        // Leaves smallFont selected rather than the previous font, so callers set their own font
        // after this.
        graphics.setFont(smallFont);
    }

    public void showNotify() {
        // Clearing the flag lets the next tick request a frame. The timer is restarted only if
        // hideNotify paused it; the first timer is started from outside through startTimer.
        repaintPending = false;
        if (paused) {
            paused = false;
            startTimer();
        }
    }

    public void hideNotify() {
        paused = true;
        stopTimer();
    }

    public void paint(Graphics g) {
        // Paints that tick did not ask for draw nothing.
        if (!repaintPending) {
            return;
        }
        graphics = g;
        currentScreen.graphics = g;
        currentScreen.update();
        // Both references are dropped after update, so the Graphics is never used outside this
        // paint call.
        graphics = null;
        currentScreen.graphics = null;
        // Cleared only after the frame is drawn, which lets tick request the next one.
        repaintPending = false;
    }

    public void startTimer() {
        final GameCanvas canvas = this;
        TimerTask tick = new TimerTask() {
            public void run() {
                canvas.tick();
            }
        };
        timer = new Timer();
        // Runs tick on the timer thread every 10 ms, starting at once. Each call makes a new Timer
        // and keeps only the latest in timer, which is the one stopTimer cancels.
        timer.schedule(tick, 0L, 10L);
    }

    private void stopTimer() {
        // A null timer means none is running, so a second call returns here.
        if (timer == null) {
            return;
        }
        timer.cancel();
        timer = null;
    }

    public void tick() {
        // Runs on the timer thread and skips while a frame is still pending or no screen has been
        // set.
        if (!repaintPending && currentScreen != null) {
            repaintPending = true;
            repaint(0, 0, WIDTH, HEIGHT);
            // serviceRepaints blocks until paint has run, so the exit check below comes after the
            // frame is drawn.
            serviceRepaints();
            if (exitRequested) {
                stopTimer();
                midlet.notifyDestroyed();
            }
        }
    }

    /**
     * Copies the cw by ch region of image that starts at (ox, oy) to (cx, cy): the whole image is
     * shifted by the offset and the clip keeps only the window. For a 16-pixel frame at ox 32, the
     * image is drawn at cx - 32, so columns 32 to 47 land at cx to cx + 15. The clip is then reset
     * to the full screen.
     */
    public void drawImage(int cx, int cy, int cw, int ch, int ox, int oy, Image image) {
        if (image == null || graphics == null) {
            return;
        }
        graphics.setClip(cx, cy, cw, ch);
        graphics.drawImage(image, cx - ox, cy - oy, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, WIDTH, HEIGHT);
    }

    /**
     * Same region copy as drawImage, with the picture taken from a Sprite.
     */
    public void drawSprite(int cx, int cy, int cw, int ch, int ox, int oy, Sprite sprite) {
        if (sprite == null || graphics == null) {
            return;
        }
        graphics.setClip(cx, cy, cw, ch);
        graphics.drawImage(sprite.image, cx - ox, cy - oy, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, WIDTH, HEIGHT);
    }

    /**
     * Draws the same source region (ox, oy, cw, ch) as drawSprite, but flipped or rotated by Nokia
     * DirectGraphics. The offsets are mirrored within the sprite so that the chosen region still
     * falls inside the clip after the transform, and codes 8 and 16 swap the clip's width and
     * height.
     */
    public void drawRotatedSprite(int cx, int cy, int cw, int ch, int ox, int oy, Sprite sprite, int rotation) {
        if (sprite == null || graphics == null) {
            return;
        }
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        int clipW = cw;
        int clipH = ch;
        int drawX = ox;
        int drawY = oy;
        // unknown rotation codes are passed to DirectGraphics unchanged
        int transform = rotation;
        switch (rotation) {
            case 1:
                transform = DirectGraphics.FLIP_HORIZONTAL;
                // Mirrors the column offset: with a 64-pixel-wide sprite, ox 16 and cw 16 give
                // drawX 64 - 16 - 16 = 32, which is where source columns 16 to 31 land after the
                // flip.
                drawX = sprite.width - ox - cw;
                break;
            case 2:
                transform = DirectGraphics.FLIP_VERTICAL;
                drawY = sprite.height - oy - ch;
                break;
            case 3:
            // Codes 3 and 4 both give a half turn, which mirrors both offsets.
            case 4:
                transform = DirectGraphics.ROTATE_180;
                drawX = sprite.width - ox - cw;
                drawY = sprite.height - oy - ch;
                break;
            case 8:
                transform = DirectGraphics.ROTATE_270;
                // A quarter turn swaps the region's width and height, so the clip swaps them too.
                clipW = ch;
                clipH = cw;
                drawX = sprite.height - oy - ch;
                drawY = ox;
                break;
            case 16:
                transform = DirectGraphics.ROTATE_90;
                clipW = ch;
                clipH = cw;
                drawX = oy;
                drawY = sprite.width - ox - cw;
                break;
            default:
                break;
        }
        graphics.setClip(cx, cy, clipW, clipH);
        // Transform 0 needs no DirectGraphics, so the plain Graphics call draws it.
        if (transform == 0) {
            graphics.drawImage(sprite.image, cx - drawX, cy - drawY, Graphics.TOP | Graphics.LEFT);
        } else {
            directGraphics.drawImage(sprite.image, cx - drawX, cy - drawY, Graphics.TOP | Graphics.LEFT, transform);
        }
        graphics.setClip(0, 0, WIDTH, HEIGHT);
    }

    public void keyPressed(int keyCode) {
        // Every press is mapped first, so screens see either a bit constant or an unmapped raw
        // code.
        currentScreen.keyPressed(mapKey(keyCode));
    }

    public void keyReleased(int keyCode) {
        keyCode = mapKey(keyCode);
    }

    /**
     * Sends on a new thread and returns at once, so the value returned is smsSent from the
     * previous send. The thread sends the number and text of its own call.
     */
    public boolean sendSms(final String number, final String text) {
        smsNumber = number;
        smsText = text;
        new Thread() {
            public void run() {
                MessageConnection connection = null;
                try {
                    connection = (MessageConnection) Connector.open("sms://" + number);
                    TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
                    message.setAddress("sms://" + number);
                    message.setPayloadText(text);
                    connection.send(message);
                    // smsSent is static and shared by all sends; it becomes true only after send
                    // returns, and false on any exception.
                    GameCanvas.smsSent = true;
                } catch (IOException io) {
                    GameCanvas.smsSent = false;
                    io.printStackTrace();
                } catch (SecurityException se) {
                    GameCanvas.smsSent = false;
                } catch (Exception e) {
                    GameCanvas.smsSent = false;
                } finally {
                    // The connection is closed whether or not the send succeeded, and a failing
                    // close is ignored.
                    if (connection != null) {
                        try {
                            connection.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        }.start();
        return smsSent;
    }

    private int mapKey(int keyCode) {
        // Raw codes -6 and -7 are taken as the soft keys before any game-action lookup.
        if (keyCode == -6) {
            return KEY_SOFT1;
        }
        if (keyCode == -7) {
            return KEY_SOFT2;
        }
        int gameAction = 0;
        try {
            // getGameAction can throw for a code that is not a valid key; the action then stays 0
            // and matches nothing below.
            gameAction = getGameAction(keyCode);
        } catch (Exception ignored) {
        }
        // Game actions win over digits, so a phone that maps 2 to UP returns here; the digit cases
        // below cover keys without such a mapping.
        if (gameAction == UP) {
            return KEY_UP;
        }
        if (gameAction == DOWN) {
            return KEY_DOWN;
        }
        if (gameAction == LEFT) {
            return KEY_LEFT;
        }
        if (gameAction == RIGHT) {
            return KEY_RIGHT;
        }
        if (gameAction == FIRE) {
            return KEY_ENTER;
        }
        switch (keyCode) {
            case '#':
                return KEY_HASH;
            case '*':
                return KEY_ASTERISK;
            case '0':
                return KEY_ZERO;
            case '2':
                return KEY_UP;
            case '4':
                return KEY_LEFT;
            case '5':
                return KEY_ENTER;
            case '6':
                return KEY_RIGHT;
            case '8':
                return KEY_DOWN;
            default:
                // Codes that match nothing above are passed on unchanged.
                return keyCode;
        }
    }

    public void drawClippedText(String text, int x, int y, int width, int scroll, Font font, int anchor) {
        // Shows text in a one-line window that is width pixels wide. Text wider than the window
        // scrolls left: with i = scroll % (text width + width), it starts at x + width - i. For a
        // 150-pixel text in a 100-pixel window, scroll 0 puts it at the right edge, scroll 100 at
        // x, and scroll 250 back at the start. Text that fits is drawn still at x.
        graphics.setClip(x, y, width, font.getHeight());
        int i = scroll % (font.stringWidth(text) + width);
        graphics.drawString(text,
                x + (font.stringWidth(text) > width ? width - i : 0),
                y, anchor);
        graphics.setClip(0, 0, WIDTH, HEIGHT);
    }

    /**
     * Breaks text into lines character by character, not at word boundaries. A '|' or newline ends
     * a line, and a character that would take the line past maxWidth starts a new one. With
     * 12-pixel characters and maxWidth 100, each line holds 8 characters, since the ninth would
     * reach 108. Empty lines from back-to-back separators are dropped, but a single character
     * wider than maxWidth first adds an empty line.
     */
    public static String[] wrapText(String text, int maxWidth, Font font) {
        Vector lines = new Vector();
        StringBuffer current = new StringBuffer();
        int currentWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '|' || ch == '\n') {
                if (current.length() != 0) {
                    lines.addElement(current.toString());
                }
                current = new StringBuffer();
                currentWidth = 0;
            } else {
                int charWidth = font.charWidth(ch);
                if (maxWidth < currentWidth + charWidth) {
                    lines.addElement(current.toString());
                    current = new StringBuffer();
                    currentWidth = 0;
                }
                current.append(ch);
                currentWidth += charWidth;
            }
        }
        if (current.length() > 0) {
            lines.addElement(current.toString());
        }
        String[] result = new String[lines.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) lines.elementAt(i);
        }
        return result;
    }
    public static boolean smsSent = false;
    /**
     * Set by hideNotify; tells showNotify to restart the timer.
     */
    public boolean paused = false;
    /**
     * The running Timer, or null when stopped.
     */
    public Timer timer;
    public String smsNumber = "";
    public String smsText = "";
}
