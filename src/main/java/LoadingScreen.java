/*
 * Sits between two screens: show closes the old one and, if the new one lists images, installs
 * itself as the current screen. Each update then draws a progress bar and loads one more image
 * through gameView. When the list is done, or empty from the start, the next screen is entered and
 * made current.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Shows a progress bar while the images listed in the next screen's imagePaths load, one per frame.
 */
public final class LoadingScreen extends Screen {
    public Screen previous;
    public Screen next;
    public int itemCount;
    public Picture logo = null;

    public LoadingScreen(GameView view) {
        gameView = view;
        logo = new Picture("/res/logo2.png");
    }

    public final void enter() {
    }

    /**
     * Returns false and changes nothing when there is no target screen.
     */
    public final boolean show(Screen from, Screen to) {
        if (to == null) {
            return false;
        } else {
            previous = from;
            next = to;
            if (previous != null) {
                previous.exit();
            }
            itemCount = next.imagePaths.size();
            if (itemCount <= 0) {
                activateNext();
            } else {
                gameView.currentScreen = this;
                // index, inherited from Screen, counts the images already loaded.
                index = 0;
            }

            return true;
        }
    }

    private boolean loadNext() {
        if (index < itemCount) {
            gameView.loadImage((String) next.imagePaths.elementAt(index));
            ++index;
            return true;
        } else {
            return false;
        }
    }

    public final void update() {
        drawProgress(index, itemCount);
        if (!loadNext()) {
            activateNext();
        }

    }

    public final void exit() {
    }

    public final void keyPressed(int keyCode) {
    }

    private void drawProgress(int progress, int total) {
        if (previous == null) {
            return;
        }
        gameView.graphics.setColor(0x00008eff);
        gameView.graphics.fillRect(0, 0, 128, 160);
        // The length passed follows progress: 3 of 6 images gives 3*128/6-2 = 62.
        gameView.drawSprite(0, 151, progress * 128 / total - 2, logo.height, 0, 0, logo);
        gameView.graphics.setColor(0x00ffffff);
        gameView.graphics.setFont(Font.getDefaultFont());
        gameView.graphics.drawString("\u52A0\u8F7D\u4E2D...", 10, 131, Graphics.TOP | Graphics.LEFT);
    }

    private void activateNext() {
        if (next != null) {
            // enter runs before the screen becomes current, so it is set up before its first
            // update.
            next.enter();
            gameView.currentScreen = next;
        }

    }
}
