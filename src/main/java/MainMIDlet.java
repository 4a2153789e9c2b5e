/*
 * Creates the game canvas on the first startApp, shows it and starts its timer. A later startApp
 * re-shows whatever is current, and destroyApp drops the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMIDlet extends MIDlet {

    public GameView canvas = null;

    public void pauseApp() {
    }

    public void startApp() throws MIDletStateChangeException {
        Displayable d = Display.getDisplay(this).getCurrent();
        // No current displayable means a first start.
        if (d == null) {
            canvas = new GameView(this);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.startTimer();
        } else if (d != canvas) {
            Display.getDisplay(this).setCurrent(d);
        }
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        canvas = null;
    }
}
