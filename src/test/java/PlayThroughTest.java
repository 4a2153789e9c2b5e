/*
 * Plays the game as a user would, from the title menu through GameView's keys and frames: menu and
 * help navigation, exit, the random deal, a turn passing to the phone and back, a drawn hand when
 * the wall runs out, the pause menu, and a self-drawn win with its scoring pages. It also checks
 * that coins, the best score and the picture order persist across a MIDlet restart. The winning
 * tests share winSelfDrawn, and they read saved data back with RecordStorage through the "date"
 * and "PicRes" records.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** What a player does, each played from the title menu through GameView's keys and frames. */
public class PlayThroughTest {
    /**
     * The phone's thirteen tiles: suited tiles only, so the honours thrown to it match none of
     * them.
     */
    static final int[] NO_CLAIMS = {0, 1, 2, 4, 5, 10, 11, 12, 14, 15, 20, 21, 22};
    /** An exposed chow, then two chows, a red dragon pung and the east pair. */
    static final int[] WINNING_HAND = {0, 1, 2, 10, 11, 12, 20, 21, 22, 34, 34, 34, 30, 30};

    /** The player wins self-drawn at the end of the deal with WINNING_HAND. */
    static MahjongTable winSelfDrawn() throws Exception {
        // Three melded slots make the 0-1-2 chow exposed, and the drawn 30 at index 13 completes
        // the east pair.
        MahjongTable table = Emulator.rig(WINNING_HAND, 3, NO_CLAIMS, 0, 33);
        assertTrue(table.canWin);
        Emulator.keys(Emulator.LEFT, Emulator.FIRE);
        // The points are set some frames after the win, so the loop waits for handPoints before
        // checking state.
        for (int i = 0; i < 100 && table.handPoints == 0; i++) {
            Emulator.frames(1);
        }
        assertEquals(17, table.state);
        return table;
    }

    @Test
    public void startGoesThroughIntroAndLoadingToTitleMenu() throws Exception {
        GameView view = Emulator.restart();
        assertSame(view.menuScreen, view.currentScreen);
        // The loading screen's previous screen is expected to be the intro, showing that start
        // passed through it.
        assertSame(view.introScreen, view.loadingScreen.previous);
        assertEquals(1, view.menuScreen.state);
        assertEquals(3, view.menuScreen.entries.length);
    }

    @Test
    public void menuSelectionWrapsBothWaysAndConfirmOpensEntry() throws Exception {
        GameView view = Emulator.menu();
        // up from the first entry wraps to "exit", down from there wraps to the first, down once more is help
        Emulator.keys(Emulator.UP, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertEquals(4, view.menuScreen.state);
        assertSame(view.menuScreen, view.currentScreen);
    }

    @Test
    public void helpPagesWrapAndRightSoftKeyReturns() throws Exception {
        // From the first entry, DOWN and FIRE open help; one frame then runs before totalPages is
        // read.
        MainMenu menu = Emulator.menu().menuScreen;
        Emulator.keys(Emulator.DOWN, Emulator.FIRE);
        Emulator.frames(1);
        assertTrue(menu.totalPages > 0);
        Emulator.keys(Emulator.UP);
        // Pages run from 0 to totalPages, so UP from page 0 wraps to totalPages and DOWN wraps
        // back to 0.
        assertEquals(menu.totalPages, menu.currentPage);
        Emulator.keys(Emulator.DOWN);
        assertEquals(0, menu.currentPage);
        Emulator.keys(Emulator.FIRE);
        assertEquals(1, menu.currentPage);
        Emulator.keys(Emulator.SOFT2);
        assertEquals(1, menu.state);
    }

    @Test
    public void exitDestroysTheMidletAfterTheFrame() throws Exception {
        Emulator.menu();
        MainMIDlet midlet = GameView.midlet;
        // UP from the first entry wraps to exit; the MIDlet stays current until the next frame
        // destroys it.
        Emulator.keys(Emulator.UP, Emulator.FIRE);
        assertSame(midlet, MIDletBridge.getCurrentMIDlet());
        Emulator.frames(1);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void dealGivesThirteenTilesASeatFromTheFullSet() throws Exception {
        Emulator.menu();
        // No rig here: FIRE starts a real, randomly dealt hand, and the loop waits for the state
        // rig also waits for.
        Emulator.keys(Emulator.FIRE);
        MahjongTable table = Emulator.view.table;
        for (int i = 0; i < 100 && table.state != 3; i++) {
            Emulator.frames(1);
        }
        assertFullSetDealtToTheDealer(table);
    }

    /** The wall, both seats' thirteen tiles and the dealer's fourteenth hold four copies of every tile. */
    static void assertFullSetDealtToTheDealer(MahjongTable table) {
        // 136 tiles less 13 for each seat and the dealer's fourteenth: 136 - 27 = 109 left in the
        // wall.
        assertEquals(109, table.wall[0]);
        assertEquals(table.dealerRotation, table.currentSeat);
        int[] copies = new int[37];
        for (int i = 1; i <= table.wall[0]; i++) {
            copies[table.wall[i]]++;
        }
        for (int i = 0; i < 13; i++) {
            copies[table.hand[i][0]]++;
            copies[table.hand[i][1]]++;
        }
        copies[table.hand[13][table.dealerRotation]]++;
        for (int tile = 0; tile < 37; tile++) {
            // Codes 9, 19 and 29 fall between suits and have no copies; every other code from 0 to
            // 36 has four.
            assertEquals("copies of " + tile, tile % 10 == 9 ? 0 : 4, copies[tile]);
        }
    }

    @Test
    public void playerDiscardsThenThePhoneDrawsDiscardsAndTheTurnReturns() throws Exception {
        MahjongTable table = Emulator.rig(new int[] {3, 6, 7, 13, 16, 17, 23, 26, 27, 30, 31, 32, 34, 35}, 0, NO_CLAIMS, 0, 33);
        // rig leaves the cursor on slot 13, so RIGHT wraps to slot 0 and LEFT returns to the drawn
        // 35, which FIRE throws.
        Emulator.keys(Emulator.RIGHT);
        assertEquals(0, table.cursor);
        Emulator.keys(Emulator.LEFT, Emulator.FIRE);
        assertEquals(1, table.discards[0][0]);
        assertEquals(35, table.discards[1][0]);
        assertEquals(1, table.currentSeat);
        Emulator.untilDiscards(table, 1, 1);
        assertEquals(33, table.discards[1][1]);
        for (int i = 0; i < 50 && table.tileDrawn == 0; i++) {
            Emulator.frames(1);
        }
        assertEquals(0, table.currentSeat);
        assertEquals(33, table.hand[13][0]);
        // Two draws, the phone's and then the player's, take the rigged wall from 40 tiles to 38.
        assertEquals(40 - 2, table.wall[0]);
    }

    @Test
    public void wallExhaustedEndsTheHandDrawnAndAKeyDealsTheNext() throws Exception {
        MahjongTable table = Emulator.rig(new int[] {3, 6, 7, 13, 16, 17, 23, 26, 27, 30, 31, 32, 34, 35}, 0, NO_CLAIMS, 0, 33);
        // At 10 the table treats the wall as empty, so the phone's next draw ends the hand with no
        // winner.
        table.wall[0] = 10;
        int dealer = table.dealerRotation;
        Emulator.keys(Emulator.FIRE);
        for (int i = 0; i < 100 && table.phase != 100; i++) {
            Emulator.frames(1);
        }
        assertEquals(100, table.phase);
        assertEquals(-1, table.winnerSeat);
        // the wall ran out on the phone's draw, so the seat to move is not the dealer
        assertEquals(1 - dealer, table.currentSeat);
        Emulator.keys(Emulator.FIRE);
        assertEquals(15, table.state);
        // A drawn hand keeps the dealer, unlike the phone's win, which passes the deal on.
        assertEquals(dealer, table.dealerRotation);
        assertFullSetDealtToTheDealer(table);
    }

    @Test
    public void pauseMenuContinuesOrExitsToTheTitleMenu() throws Exception {
        MahjongTable table = Emulator.rig(new int[] {3, 6, 7, 13, 16, 17, 23, 26, 27, 30, 31, 32, 34, 35}, 0, NO_CLAIMS, 0, 33);
        GameView view = Emulator.view;
        // SOFT1 opens the pause menu; FIRE on its first entry continues, and DOWN then FIRE exits
        // to the title menu after a few frames.
        Emulator.keys(Emulator.SOFT1);
        assertEquals(8, table.state);
        Emulator.frames(1);
        Emulator.keys(Emulator.FIRE);
        assertEquals(3, table.state);
        Emulator.keys(Emulator.SOFT1, Emulator.DOWN, Emulator.FIRE);
        Emulator.frames(3);
        assertSame(view.menuScreen, view.currentScreen);
        assertEquals(1, view.menuScreen.state);
        // the host's way back goes the same way
        Emulator.rig(new int[] {3, 6, 7, 13, 16, 17, 23, 26, 27, 30, 31, 32, 34, 35}, 0, NO_CLAIMS, 0, 33).backToHost();
        Emulator.frames(3);
        assertSame(view.menuScreen, view.currentScreen);
    }

    @Test
    public void winShowsScoredResultPagesAndSavesCoins() throws Exception {
        Emulator.menu();
        // The saved coins are read before the win, so the test can check that exactly handPoints
        // were added and stored.
        int coins = savedCoins();
        MahjongTable table = winSelfDrawn();
        assertTrue(table.scoreLines.contains("\u4e09\u8272\u4e09\u540c\u987a 8\u756a"));
        // The win is self-drawn, so it pays handScore times 20.
        assertEquals(table.handScore * 20, table.handPoints);
        assertEquals(coins + table.handPoints, GameData.coins);
        assertEquals(GameData.coins, savedCoins());
        assertTrue(GameData.topScore >= table.handPoints);
        // Right after the win, animPoints is still counting up toward handPoints.
        assertTrue(table.animPoints < table.handPoints);
        assertTrue(table.scorePageCount > 0);
        Emulator.keys(Emulator.DOWN);
        assertEquals(1, table.scoreLinePage);
        // FIRE on the pages finishes the count-up at once, and a second FIRE leaves the score
        // screen.
        Emulator.keys(Emulator.UP, Emulator.FIRE);
        assertEquals(0, table.scoreLinePage);
        assertEquals(table.handPoints, table.animPoints);
        Emulator.keys(Emulator.FIRE);
        assertEquals(9, table.state);
    }

    @Test
    public void confirmWhileWinningTilesShowStillScoresTheHand() throws Exception {
        Emulator.menu();
        int coins = savedCoins();
        MahjongTable table = Emulator.rig(WINNING_HAND, 3, NO_CLAIMS, 0, 33);
        Emulator.keys(Emulator.LEFT, Emulator.FIRE);
        for (int i = 0; i < 100 && table.state != 17; i++) {
            Emulator.frames(1);
        }
        // FIRE pressed while the winning tiles show must not skip the scoring: the state stays and
        // the coins are credited once.
        Emulator.frames(3);
        Emulator.keys(Emulator.FIRE);
        Emulator.frames(20);
        assertEquals(17, table.state);
        assertEquals(coins + table.handPoints, GameData.coins);
        assertTrue(table.handPoints > 0);
    }

    @Test
    public void coinsBestScoreAndPictureOrderSurviveARestart() throws Exception {
        Emulator.menu();
        // the order after two unlocks, which swapped entries 1 and 3, then 2 and 4
        byte[] order = new byte[73];
        for (int i = 0; i < order.length; i++) {
            order[i] = (byte) i;
        }
        // Index 0 holds 2, and entries 1 to 72 are a permutation of the picture numbers.
        order[0] = 2;
        order[1] = 3;
        order[2] = 4;
        order[3] = 1;
        order[4] = 2;
        RecordStorage.write("PicRes", order);
        MahjongTable table = winSelfDrawn();
        int coins = GameData.coins;
        int best = GameData.topScore;
        order = RecordStorage.read("PicRes");
        // The first byte grows by handScore, one for each point of the win.
        assertEquals(2 + table.handScore, order[0]);
        // every picture still comes once in the order
        Arrays.sort(order, 1, 73);
        for (int i = 1; i < order.length; i++) {
            assertEquals(i, order[i]);
        }
        Emulator.restart();
        // FIRE after the restart starts a hand, and the coins and best score must equal the values
        // saved before.
        Emulator.keys(Emulator.FIRE);
        assertEquals(coins, GameData.coins);
        assertEquals(best, GameData.topScore);
    }

    /** Coins as the "date" record holds them: its first int, after a one-byte placeholder 0. */
    static int savedCoins() throws Exception {
        byte[] record = RecordStorage.read("date");
        // A missing or too-short record counts as 0 coins, the value before anything has been
        // saved.
        return record == null || record.length < 4 ? 0 : new DataInputStream(new ByteArrayInputStream(record)).readInt();
    }
}
