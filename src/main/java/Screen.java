import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Screen {
    public abstract void enter();

    public abstract void exit();

    public abstract void update();

    public abstract void keyPressed(int keyCode);

    public GameCanvas canvas = null;
    public Graphics graphics = null;
    /**
     * Resource paths as Strings, loaded by LoadingScreen before enter().
     */
    public Vector items = null;
    public byte mode;
    /**
     * LoadingScreen uses this as its load cursor.
     */
    public int index;
}
