import java.util.Vector;

public final class IntroScreen extends Screen {

    public IntroScreen(GameView gameView) {
        this.gameView = gameView;
        imagePaths = new Vector();
    }

    public void enter() {
    }

    /**
     * Empties the shared image slots so the next screen loads from slot 0.
     */
    public void exit() {
        if (gameView != null) {
            gameView.resetImages();
        }
    }

    public void keyPressed(int key) {
    }

    /**
     * Moves on to the menu on the first painted frame. The menu waits in state 18, drawing
     * nothing and taking no key, until showMenu opens it.
     */
    public void update() {
        gameView.menuScreen.showMenu();
        gameView.loadingScreen.show(this, gameView.menuScreen);
    }

    public void reset() {
        index = 0;
    }
}
