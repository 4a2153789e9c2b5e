import java.util.Vector;

public final class IntroScreen extends Screen {

    public IntroScreen(GameCanvas canvas) {
        this.canvas = canvas;
        items = new Vector();
    }

    public void enter() {
    }

    /**
     * Empties the shared image slots so the next screen loads from slot 0.
     */
    public void exit() {
        if (canvas != null) {
            canvas.resetImageSlots();
        }
    }

    public void keyPressed(int key) {
    }

    /**
     * Moves on to the menu on the first painted frame.
     */
    public void update() {
        canvas.screenManager.show(this, canvas.menuScreen);
    }

    public void reset() {
        index = 0;
    }
}
