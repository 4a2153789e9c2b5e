import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs MainMIDlet in MicroEmulator headless, once per test JVM, and drives it through GameView's
 * own frame (repaintFrame) and key (keyPressed) path. The frame timer is stopped so that each test
 * counts its frames itself.
 */
final class Emulator {
    static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5', SOFT1 = -6, SOFT2 = -7;

    static GameView view;

    private Emulator() {
    }

    /** The running game at its title menu, started or restarted as needed. */
    static GameView menu() throws Exception {
        if (view == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "MainMIDlet"});
            await();
        } else if (GameView.exitRequested) {
            restart();
        } else if (view.currentScreen != view.menuScreen) {
            view.goBack();
            frames(view.menuScreen.imagePaths.size() + 1);
        }
        view.menuScreen.showMenu();
        return view;
    }

    /** Starts the MIDlet again in the same emulator, its static fields as a new VM has them. */
    static GameView restart() throws Exception {
        GameView.exitRequested = false;
        GameData.coins = 0;
        GameData.topScore = 0;
        GameData.picNumber = 1;
        GameData.loadState = 0;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        await();
        return view;
    }

    private static void await() throws Exception {
        GameView old = view;
        for (int i = 0; i < 200; i++) {
            GameView current = GameView.midlet == null ? null : GameView.midlet.canvas;
            if (current != null && current != old && current.currentScreen == current.menuScreen) {
                view = current;
                // stops the frame timer; with paused cleared, showNotify does not start it again
                view.hideNotify();
                view.paused = false;
                Thread.sleep(100);
                return;
            }
            Thread.sleep(50);
        }
        throw new IllegalStateException("the title menu did not show");
    }

    /** Runs frames one by one, each waiting until its paint is done. */
    static void frames(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            view.repaintFrame();
            for (int wait = 0; wait < 1000 && view.needsRepaint; wait++) {
                Thread.sleep(1);
            }
        }
    }

    static void keys(int... codes) {
        for (int i = 0; i < codes.length; i++) {
            view.keyPressed(codes[i]);
        }
    }

    /**
     * Starts a hand from the title menu and, while the deal animation runs, sets both hands: the
     * first mineMelded / phoneMelded slots count as exposed melds, mine[13] is the player's drawn
     * tile, the player moves first, and the wall holds only wallTile. The deal then plays through,
     * so the table runs its own end-of-deal checks on these hands.
     */
    static MahjongTable rig(int[] mine, int mineMelded, int[] phone, int phoneMelded, int wallTile) throws Exception {
        menu();
        keys(FIRE);
        MahjongTable table = view.table;
        for (int i = 0; i < 100 && view.currentScreen != table; i++) {
            frames(1);
        }
        for (int i = 0; i < 14; i++) {
            table.hand[i][0] = mine[i];
            table.hand[i][1] = i < 13 ? phone[i] : 0;
        }
        table.handCount[0] = mineMelded;
        table.handCount[1] = phoneMelded;
        table.currentSeat = 0;
        table.claimSeat = -1;
        table.cursor = 13;
        table.wall[0] = 40;
        for (int i = 1; i <= 40; i++) {
            table.wall[i] = (short) wallTile;
        }
        for (int i = 0; i < 100 && table.state != 3; i++) {
            frames(1);
        }
        return table;
    }

    /** Frames until the given seat's discard count reaches count, or 200 frames. */
    static void untilDiscards(MahjongTable table, int seat, int count) throws InterruptedException {
        for (int i = 0; i < 200 && table.discards[0][seat] < count; i++) {
            frames(1);
        }
    }
}
