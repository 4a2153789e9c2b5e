/*
 * Base for game screens: the life-cycle and key hooks each screen implements, plus shared fields
 * such as the image list a loading screen reads.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Screen {
    public abstract void enter();

    public abstract void exit();

    public abstract void update();

    public abstract void keyPressed(int keyCode);

    public GameView gameView = null;
    public Graphics graphics = null;
    public Vector imagePaths = null;
    public byte state;
    public int index;
}
