/*
 * Checks claim, kong and win handling by rigging both hands with Emulator.rig, pressing keys and
 * stepping frames, then reading MahjongTable's public fields. The helpers set up one of two
 * moments: the phone (seat 1) throwing a 14 to the player, or the player throwing its drawn tile
 * to a phone. Each test then picks an option with LEFT/RIGHT and FIRE and checks the result. It
 * reads melds from a seat's first hand slots, handCount for how many leading slots are melds, and
 * discards[0][seat] for a seat's pile size with the tiles above it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Claims, kongs and win shapes, played through the table's own turn loop. */
public class ClaimRulesTest {
    /** A phone hand aiming at a character flush: it throws the first tile of another suit it draws. */
    static final int[] FLUSH_PHONE = {0, 1, 2, 3, 4, 5, 6, 7, 8, 30, 31, 32, 34};
    /**
     * The player's thirteen tiles when the phone is under test: no tile repeats, and each suit's
     * tiles are three apart.
     */
    static final int[] SCATTERED = {0, 3, 6, 10, 13, 16, 20, 23, 26, 30, 31, 32, 33};

    /**
     * Puts the drawn tile at index 13, the slot rig treats as the player's drawn tile; a shorter
     * array than 13 makes arraycopy throw.
     */
    static int[] with(int[] thirteen, int drawn) {
        int[] hand = new int[14];
        System.arraycopy(thirteen, 0, hand, 0, 13);
        hand[13] = drawn;
        return hand;
    }

    /** The player throws its drawn white dragon, the phone draws 14 and throws it: the player's options open. */
    static MahjongTable onPhoneDiscardOf14(int... mine) throws Exception {
        // The player draws 36 and the wall holds only 14s, so FIRE throws the drawn 36 (rig leaves
        // the cursor on slot 13). The phone then draws a 14, which is outside FLUSH_PHONE's
        // characters and honours, and throws it.
        MahjongTable table = Emulator.rig(with(mine, 36), 0, FLUSH_PHONE, 0, 14);
        Emulator.keys(Emulator.FIRE);
        Emulator.untilDiscards(table, 1, 1);
        assertEquals(14, table.discards[1][1]);
        return table;
    }

    /** The player throws its drawn tile to a phone holding the given hand. */
    static MahjongTable playerThrows(int drawn, int[] phone, int wallTile) throws Exception {
        // The dealer is fixed at seat 0 so that a later change of deal has a known start to
        // compare with.
        MahjongTable table = Emulator.rig(with(SCATTERED, drawn), 0, phone, 0, wallTile);
        table.dealerRotation = 0;
        Emulator.keys(Emulator.FIRE);
        return table;
    }

    /**
     * Gives up after 200 frames, and the assertion then reports the count actually reached.
     */
    static void framesUntil(MahjongTable table, int seat, int handCount) throws InterruptedException {
        for (int i = 0; i < 200 && table.handCount[seat] != handCount; i++) {
            Emulator.frames(1);
        }
        assertEquals(handCount, table.handCount[seat]);
    }

    /**
     * The first meld sits in slots 0 to 2 because handCount counts the leading slots held as
     * melds.
     */
    static int[] meld(MahjongTable table, int seat) {
        return new int[] {table.hand[0][seat], table.hand[1][seat], table.hand[2][seat]};
    }

    @Test
    public void playerChowsThePhonesDiscardChoosingAmongShapes() throws Exception {
        // 12, 13 and 15 each form a chow with the 14, and with no pair or triplet of 14 no other
        // claim is offered.
        MahjongTable table = onPhoneDiscardOf14(12, 13, 15, 20, 22, 24, 26, 28, 30, 31, 32, 33, 35);
        assertTrue(table.canChow);
        assertFalse(table.canPong || table.canKong || table.canWin);
        Emulator.keys(Emulator.RIGHT, Emulator.FIRE);
        // Slot 0 holds the number of choices, 3, and the tiles follow it.
        assertArrayEquals(new int[] {3, 12, 13, 15}, new int[] {table.chowCandidates[0], table.chowCandidates[1], table.chowCandidates[2], table.chowCandidates[3]});
        Emulator.keys(Emulator.RIGHT, Emulator.RIGHT, Emulator.FIRE);
        // Two more RIGHTs and FIRE pick the third choice, giving the sorted meld 13-14-15.
        assertArrayEquals(new int[] {13, 14, 15}, meld(table, 0));
        assertEquals(3, table.handCount[0]);
        assertEquals(1, table.tileDrawn);
        // The claimed 14 leaves the phone's pile, whose count falls back to 0.
        assertEquals(0, table.discards[0][1]);
        // The leftover 12 moves to slot 3, just after the new meld.
        assertEquals(12, table.hand[3][0]);
    }

    @Test
    public void playerPungsKongsWinsOrPassesOnThePhonesDiscard() throws Exception {
        int[] pair = {14, 14, 0, 3, 6, 20, 23, 26, 30, 31, 32, 33, 35};
        MahjongTable table = onPhoneDiscardOf14(pair);
        assertTrue(table.canPong && !table.canKong && !table.canChow);
        Emulator.keys(Emulator.RIGHT, Emulator.FIRE);
        assertArrayEquals(new int[] {14, 14, 14}, meld(table, 0));
        assertEquals(1, table.tileDrawn);

        // The same deal again, where FIRE alone passes: nothing is melded, the 14 stays on the
        // phone's pile, and the player draws the next wall tile, another 14.
        table = onPhoneDiscardOf14(pair);
        Emulator.keys(Emulator.FIRE);
        assertEquals(0, table.handCount[0]);
        assertEquals(1, table.discards[0][1]);
        assertEquals(14, table.hand[13][0]);
        assertEquals(1, table.tileDrawn);

        table = onPhoneDiscardOf14(14, 14, 14, 0, 3, 6, 20, 23, 26, 30, 31, 32, 33);
        assertTrue(table.canPong && table.canKong);
        Emulator.keys(Emulator.RIGHT, Emulator.RIGHT, Emulator.FIRE);
        // A kong from a discard is stored as tile, -10, tile.
        assertArrayEquals(new int[] {14, -10, 14}, meld(table, 0));
        // The replacement tile comes a few frames later, so the loop waits for tileDrawn before
        // reading it.
        for (int i = 0; i < 20 && table.tileDrawn == 0; i++) {
            Emulator.frames(1);
        }
        assertEquals(14, table.hand[13][0]);

        // Three chows, 13-15 waiting on 14 and a pair of 33, so the 14 offers both a win and a
        // chow.
        table = onPhoneDiscardOf14(0, 1, 2, 10, 11, 12, 20, 21, 22, 13, 15, 33, 33);
        assertTrue(table.canWin && table.canChow);
        Emulator.keys(Emulator.LEFT, Emulator.FIRE);
        assertEquals(0, table.winnerSeat);
        assertFalse(table.isSelfDraw);
        for (int i = 0; i < 100 && table.handPoints == 0; i++) {
            Emulator.frames(1);
        }
        // A win on a discard pays handScore times 10, where a self-drawn win pays times 20.
        assertEquals(table.handScore * 10, table.handPoints);

        // a seven-pairs win passed up leaves no mark on the ordinary win drawn after it
        table = onPhoneDiscardOf14(11, 11, 12, 12, 13, 13, 15, 15, 16, 16, 30, 30, 14);
        assertTrue(table.canChow && table.isSevenPairs);
        // Filling the wall with 17 means that after the pass the player draws 17, which makes
        // 11-12-13 twice, 14-15-16, 15-16-17 and the 30 pair.
        for (int i = 1; i <= table.wall[0]; i++) {
            table.wall[i] = 17;
        }
        Emulator.keys(Emulator.FIRE);
        assertTrue(table.canWin);
        Emulator.keys(Emulator.LEFT, Emulator.FIRE);
        assertEquals(0, table.winnerSeat);
        assertFalse(table.isSevenPairs);
    }

    @Test
    public void playerKongsFourConcealedOrAddsToAnExposedPung() throws Exception {
        MahjongTable table = Emulator.rig(new int[] {14, 14, 14, 0, 3, 6, 20, 23, 26, 30, 31, 32, 33, 14}, 0, FLUSH_PHONE, 0, 36);
        assertTrue(table.canKong);
        Emulator.keys(Emulator.RIGHT, Emulator.FIRE);
        // A concealed kong from the hand is stored as -1, tile, -11.
        assertArrayEquals(new int[] {-1, 14, -11}, meld(table, 0));
        assertEquals(3, table.handCount[0]);
        Emulator.frames(7);
        // Every wall tile is 36, so this checks that the replacement tile has been drawn.
        assertEquals(36, table.hand[13][0]);

        // With three slots already melded, the 14s are an exposed pung and the drawn 14 is added
        // to it as a melded kong.
        table = Emulator.rig(new int[] {14, 14, 14, 0, 3, 6, 20, 23, 26, 30, 31, 32, 33, 14}, 3, FLUSH_PHONE, 0, 36);
        assertTrue(table.canKong);
        Emulator.keys(Emulator.RIGHT, Emulator.FIRE);
        assertArrayEquals(new int[] {14, -10, 14}, meld(table, 0));
        // The call is expected to find no 14 left among seat 0's tiles after the meld.
        assertEquals(0, table.countInRange(0, 14, 3, 12));
        assertEquals(3, table.handCount[0]);
    }

    @Test
    public void phonePungsThePlayersDiscardThenThrows() throws Exception {
        // The phone's two 36s pung the player's thrown 36.
        MahjongTable table = playerThrows(36, new int[] {36, 36, 0, 3, 6, 10, 13, 16, 20, 23, 26, 30, 31}, 33);
        framesUntil(table, 1, 3);
        assertArrayEquals(new int[] {36, 36, 36}, meld(table, 1));
        // The claimed tile leaves the player's pile, so the player's count is 0.
        assertEquals(0, table.discards[0][0]);
        Emulator.untilDiscards(table, 1, 1);
        assertEquals(1, table.discards[0][1]);

        // two exposed pungs are six tiles: with seven characters and an honour no flush is kept, so the lone honour goes
        table = Emulator.rig(with(SCATTERED, 36), 0, new int[] {1, 1, 1, 2, 2, 2, 5, 11, 12, 13, 21, 22, 30}, 6, 23);
        Emulator.keys(Emulator.FIRE);
        Emulator.untilDiscards(table, 1, 1);
        assertEquals(30, table.discards[1][1]);

        // a concealed kong in the flush suit keeps the flush open, so the one tile of another suit goes
        table = Emulator.rig(with(SCATTERED, 36), 0, new int[] {-1, 11, -11, 12, 13, 14, 15, 16, 17, 18, 18, 25, 30}, 3, 15);
        Emulator.keys(Emulator.FIRE);
        Emulator.untilDiscards(table, 1, 1);
        assertEquals(25, table.discards[1][1]);
    }

    @Test
    public void phoneKongsChowsAndWinsOnThePlayersDiscard() throws Exception {
        // Three 36s in the phone's hand turn the thrown 36 into a melded kong.
        MahjongTable table = playerThrows(36, new int[] {36, 36, 36, 0, 3, 6, 10, 13, 16, 20, 23, 26, 30}, 33);
        framesUntil(table, 1, 3);
        assertArrayEquals(new int[] {36, -10, 36}, meld(table, 1));

        table = playerThrows(14, new int[] {13, 15, 0, 3, 6, 20, 23, 26, 30, 31, 32, 33, 34}, 33);
        framesUntil(table, 1, 3);
        assertArrayEquals(new int[] {13, 14, 15}, meld(table, 1));

        // Four sets and a lone 36, so the thrown 36 wins for the phone before any frame runs.
        table = playerThrows(36, new int[] {0, 1, 2, 10, 11, 12, 20, 21, 22, 30, 30, 30, 36}, 33);
        assertEquals(1, table.winnerSeat);
        assertFalse(table.isSelfDraw);
        // the phone's win hands the deal on and starts the next hand
        for (int i = 0; i < 100 && table.state != 15; i++) {
            Emulator.frames(1);
        }
        assertEquals(1, table.dealerRotation);
    }

    @Test
    public void phoneKongsFromItsHandAndWinsSelfDrawn() throws Exception {
        // The wall holds only 14s, so the phone's draw completes four 14s and it kongs them
        // concealed.
        MahjongTable table = playerThrows(36, new int[] {14, 14, 14, 0, 3, 6, 20, 23, 26, 30, 31, 32, 33}, 14);
        framesUntil(table, 1, 3);
        assertArrayEquals(new int[] {-1, 14, -11}, meld(table, 1));

        // The phone draws 33 from the wall to pair its lone 33 and completes its hand on its own
        // draw.
        table = playerThrows(36, new int[] {0, 1, 2, 10, 11, 12, 20, 21, 22, 30, 30, 30, 33}, 33);
        for (int i = 0; i < 200 && table.winnerSeat != 1; i++) {
            Emulator.frames(1);
        }
        assertEquals(1, table.winnerSeat);
        assertTrue(table.isSelfDraw);
    }

    @Test
    public void winShapesAreOfferedAndNearMissesAreNot() throws Exception {
        assertTrue(Emulator.rig(new int[] {0, 0, 0, 1, 2, 3, 13, 14, 15, 26, 27, 28, 33, 33}, 0, FLUSH_PHONE, 0, 36).canWin);
        // The last two tiles, 33 and 34, are not a pair, so the near miss is refused.
        assertFalse(Emulator.rig(new int[] {0, 0, 0, 1, 2, 3, 13, 14, 15, 26, 27, 28, 33, 34}, 0, FLUSH_PHONE, 0, 36).canWin);
        MahjongTable table = Emulator.rig(new int[] {0, 0, 3, 3, 14, 14, 17, 17, 22, 22, 31, 31, 35, 35}, 0, FLUSH_PHONE, 0, 36);
        assertTrue(table.canWin && table.isSevenPairs);
        // One of each terminal and honour, with 36 as the pair.
        table = Emulator.rig(new int[] {0, 8, 10, 18, 20, 28, 30, 31, 32, 33, 34, 35, 36, 36}, 0, FLUSH_PHONE, 0, 36);
        assertTrue(table.canWin && table.isThirteenOrphans);
        table = Emulator.rig(new int[] {0, 8, 10, 18, 20, 28, 30, 31, 32, 33, 34, 35, 36, 14}, 0, FLUSH_PHONE, 0, 36);
        assertFalse(table.canWin || table.isThirteenOrphans);
        // 0-3-6, 11-14-17 and 22-25 spread over the three suits, plus six different honours, with
        // no repeats.
        table = Emulator.rig(new int[] {0, 3, 6, 11, 14, 17, 22, 25, 30, 31, 32, 33, 34, 35}, 0, FLUSH_PHONE, 0, 36);
        assertTrue(table.canWin && table.isScatteredHand);
        table = Emulator.rig(new int[] {0, 3, 6, 11, 14, 17, 22, 25, 30, 31, 32, 33, 34, 34}, 0, FLUSH_PHONE, 0, 36);
        assertFalse(table.canWin || table.isScatteredHand);
    }
}
