import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

/**
 * Scoring rules: seat 0 wins through MahjongTable's own canWinWith / canSelfWin, declareWin and
 * computeScore, and the totals and lines are checked against the Chinese official rules.
 */
public class FanCheckerTest {
    private MahjongTable t;

    /**
     * Tiles as digits and a suit letter: m, p, s, and z 1..7 for East, South, West, North, Red,
     * Green, White. Four equal digits make a melded kong, "#" before them a concealed kong.
     */
    private static int[] tiles(String s) {
        int[] r = new int[14];
        int n = 0;
        for (String g : s.trim().split(" +")) {
            if (g.isEmpty()) {
                continue;
            }
            boolean hidden = g.charAt(0) == '#';
            int base = "mpsz".indexOf(g.charAt(g.length() - 1)) * 10 - 1;
            String d = g.substring(hidden ? 1 : 0, g.length() - 1);
            int x = base + d.charAt(0) - '0';
            if (d.length() == 4 && d.charAt(0) == d.charAt(3)) {
                r[n++] = hidden ? -1 : x;
                r[n++] = hidden ? x : -10;
                r[n++] = hidden ? -11 : x;
            } else {
                for (char c : d.toCharArray()) {
                    r[n++] = base + c - '0';
                }
            }
        }
        return Arrays.copyOf(r, n);
    }

    /** On the running game's table, a new hand: seat 0 holds the exposed sets, then the 13 - 3 * sets concealed tiles. */
    private void deal(String exposed, String held) throws Exception {
        t = Emulator.menu().table;
        t.resetGame();
        t.fanChecker = new FanChecker(t);
        t.wall[0] = 60;
        int[] e = tiles(exposed);
        int[] h = tiles(held);
        t.handCount[0] = e.length;
        for (int i = 0; i < 13; i++) {
            t.hand[i][0] = i < e.length ? e[i] : h[i - e.length];
        }
    }

    /** Seat 0 wins on the tile, drawn or discarded by seat 1; returns computeScore's fan total. */
    private int win(String tile, boolean self) throws Exception {
        int w = tiles(tile)[0];
        if (self) {
            t.currentSeat = 0;
            t.tileDrawn = 1;
            t.hand[13][0] = w;
            assertTrue((Boolean) call("canSelfWin"));
        } else {
            t.currentSeat = 1;
            t.tileDrawn = 0;
            t.discards[++t.discards[0][1]][1] = w;
            assertTrue((Boolean) call("canWinWith", 0, w));
        }
        call("declareWin", 0);
        return (Integer) call("computeScore");
    }

    private int play(String exposed, String held, String tile, boolean self) throws Exception {
        deal(exposed, held);
        return win(tile, self);
    }

    private Object call(String name, Object... args) throws Exception {
        for (Method m : MahjongTable.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(t, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private boolean has(String label) {
        for (Object line : t.scoreLines) {
            if (((String) line).startsWith(label)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void honourHandsScoreTheirFans() throws Exception {
        // Big Three Dragons 88, Half Flush 6, Outside Hand 4, Two Concealed Pungs 2, Single Wait 1.
        assertEquals(101, play("555z", "666z 777z 123m 9m", "9m", false));
        assertTrue(has("\u5927\u4e09\u5143"));
        // Little Four Winds 64, Half Flush 6, Outside Hand 4, Two Concealed Pungs 2 (78p waits twice).
        assertEquals(76, play("111z", "222z 333z 44z 78p", "9p", false));
        assertTrue(has("\u5c0f\u56db\u559c"));
        // Big Three Winds 12, All Pungs 6, Two Concealed Pungs 2, One Voided Suit 1, Single Wait 1,
        // and one Pung of Terminals (9m) since the wind pungs are in Big Three Winds.
        assertEquals(23, play("111z 999m", "222z 333z 5p", "5p", false));
        assertTrue(has("\u4e09\u98ce\u523b") && has("\u5e7a\u4e5d\u523b1"));
    }

    @Test
    public void suitAndPatternHandsScoreTheirFans() throws Exception {
        // Nine Gates 88 alone: Full Flush, Concealed Hand and its concealed 1 and 9 pungs are in it.
        assertEquals(88, play("", "1112345678999p", "5p", false));
        // All Green 88, Dragon Pung 2, Pure Double Chow 1.
        assertEquals(91, play("234s", "234s 666s 88s 66z", "6z", false));
        // Reversible Tiles 8 (no One Voided Suit), No Honors 1, Single Wait 1.
        assertEquals(10, play("123p", "345p 456s 888s 9p", "9p", false));
        // Mixed Straight 8, All Types 6, Pung of Terminals 1 (East), Single Wait 1.
        assertEquals(16, play("123m", "456p 789s 111z 5z", "5z", false));
        // All Simples 2, All Chows 2, Mixed Double Chow twice 2, Short Straight 1, One Voided Suit 1.
        assertEquals(8, play("234m", "234p 567p 88m 56m", "7m", false));
        assertTrue(has("\u559c\u76f8\u90222"));
    }

    @Test
    public void chowHandsScoreTheirFans() throws Exception {
        // Pure Terminal Chows 64 and Single Wait 1; Full Flush, All Chows and the rest are in it.
        assertEquals(65, play("123m", "123m 789m 789m 5m", "5m", false));
        // Pure Triple Chow 24 (no Pure Double Chow), One Voided Suit 1, Single Wait 1.
        assertEquals(26, play("234s", "234s 234s 678p 1z", "1z", false));
        assertFalse(has("\u4e00\u822c\u9ad8"));
        // Mixed Shifted Chows 6, All Chows 2 (no No Honors), Single Wait 1.
        assertEquals(9, play("123m", "234p 345s 567m 9p", "9p", false));
    }

    @Test
    public void pungHandsScoreTheirFans() throws Exception {
        // Four Concealed Pungs 64 (not All Pungs nor Fully Concealed), Mixed Shifted Pungs 8,
        // All Types 6, Dragon Pung 2, Pung of Terminals 1, Single Wait 1, Self-Drawn 1.
        assertEquals(83, play("", "111m 222p 333s 777z 4z", "4z", true));
        // Triple Pung 16: the 5s pung completed by the discard is exposed, so one concealed pung.
        assertEquals(16, play("555m", "555p 55s 22z 678s", "5s", false));
        // Drawn, the same hand has Two Concealed Pungs 2 and Self-Drawn 1.
        assertEquals(19, play("555m", "555p 55s 22z 678s", "5s", true));
        // Three Concealed Pungs 16, Outside Hand 4, Double Pung 2, Tile Hog 2, three Pungs of
        // Terminals 3, Single Wait 1.
        assertEquals(28, play("123m", "111m 999p 999s 1z", "1z", false));
        assertTrue(has("\u56db\u5f52\u4e00") && has("\u5e7a\u4e5d\u523b3"));
    }

    @Test
    public void kongHandsScoreTheirFans() throws Exception {
        // Three Kongs 32 and Single Wait 1; no Melded Kong nor Concealed Kong line.
        assertEquals(33, play("5555m #7777p 3333s", "123p 1z", "1z", false));
        assertTrue(has("\u4e09\u6760") && !has("\u660e\u6760") && !has("\u6697\u6760"));
        // Two Concealed Kongs 6 (not Two Concealed Pungs nor Concealed Kong), Single Wait 1.
        assertEquals(7, play("#2222m #8888p 666s", "345s 5z", "5z", false));
        // Melded Kong 1, No Honors 1, Single Wait 1; the count is the same when asked again.
        assertEquals(3, play("5555m 666p", "234s 678s 9p", "9p", false));
        assertEquals(1, t.fanChecker.countMeldedKongs());
        assertEquals(1, t.fanChecker.countMeldedKongs());
    }

    @Test
    public void waitsAndLastTilesScoreTheirFans() throws Exception {
        // Mixed Straight 8, All Chows 2, Closed Wait 1, Mixed Double Chow 1, Short Straight 1.
        assertEquals(13, play("123m 456p", "789s 13p 99m", "2p", false));
        assertTrue(has("\u574e\u5f20"));
        // 2345p waits on 2p and 5p: no Single Wait for the 5p pair.
        assertEquals(10, play("123m 456p", "789s 2345p", "5p", false));
        assertFalse(has("\u5355\u9493\u5c06"));
        // Three 2p already discarded: Last Tile 4 on the fourth, the winning discard not counted.
        deal("123m 456p", "789s 13p 99m");
        t.discards[0][1] = 3;
        t.discards[1][1] = t.discards[2][1] = t.discards[3][1] = 11;
        assertEquals(17, win("2p", false));
        // After the last wall tile: Last Tile Claim 8, Melded Hand 6 (no Single Wait), Pung of
        // Terminals 1, Short Straight 1.
        deal("123m 456m 789p 111z", "9s");
        t.wall[0] = 10;
        assertEquals(16, win("9s", false));
        assertTrue(has("\u6d77\u5e95\u635e\u6708") && !has("\u5355\u9493\u5c06"));
    }

    @Test
    public void chickenHandNeedsNoOtherFanAndKeepsTheFlags() throws Exception {
        assertEquals(8, play("234m 567p 345m", "67s 11z", "8s", false));
        assertTrue(has("\u65e0\u756a\u548c"));
        for (int i = 1; i < 82; i++) {
            assertTrue("flag " + i, t.fanFlags[i]);
        }
        // 12m waits on 3m alone: Edge Wait is a fan, so no Chicken Hand; computeScore's floor of 1.
        assertEquals(1, play("345m 567p 678s", "12m 11z", "3m", false));
        assertFalse(has("\u65e0\u756a\u548c"));
    }

    @Test
    public void impliedFansAreNotCountedAgain() throws Exception {
        // Big Four Winds 88, Half Flush 6, Two Concealed Pungs 2, Single Wait 1: no All Pungs, Big
        // Three Winds or Pungs of Terminals.
        assertEquals(97, play("111z 222z", "333z 444z 5m", "5m", false));
        assertFalse(has("\u78b0\u78b0\u548c") || has("\u4e09\u98ce\u523b") || has("\u5e7a\u4e5d\u523b"));
        // Full Flush 24, Pure Straight 16, All Chows 2: no One Voided Suit, No Honors, Short
        // Straight or Two Terminal Chows.
        assertEquals(42, play("123s", "234s 456s 789s 5s", "5s", false));
        assertFalse(has("\u7f3a\u4e00\u95e8") || has("\u65e0\u5b57") || has("\u8fde\u516d") || has("\u8001\u5c11\u526f"));
        // Two Dragon Pungs 6, Half Flush 6, Short Straight 1: no Dragon Pung, no Pung of Terminals.
        assertEquals(13, play("555z 666z", "123p 456p 7p", "7p", false));
        assertFalse(has("\u7bad\u523b") || has("\u5e7a\u4e5d\u523b"));
        // Seven Pairs is scored alone; Seven Shifted Pairs with Self-Drawn.
        assertEquals(24, play("", "11m 22m 55p 66p 77s 88s 1z", "1z", false));
        assertEquals(2, t.scoreLines.size());
        assertEquals(89, play("", "11s 22s 33s 44s 55s 66s 7s", "7s", true));
    }

    @Test
    public void knittedHandsAndNearMisses() throws Exception {
        // Lesser Honors and Knitted Tiles 12 with Self-Drawn 1; Greater (all seven honours) 24.
        assertEquals(13, play("", "147m 258p 369s 1234z", "5z", true));
        assertTrue(has("\u5168\u4e0d\u9760"));
        assertEquals(24, play("", "14m 25p 36s 1234567z", "7m", false));
        assertTrue(has("\u4e03\u661f\u4e0d\u9760"));
        // Two suits on 1-4-7, a suit on two groups, a repeated tile, an exposed set.
        String[] misses = {"147m 147p 369s 1234z", "148m 25p 369s 12345z", "147m 258p 369s 1123z"};
        for (String hand : misses) {
            deal("", hand);
            t.hand[13][0] = 36;
            assertFalse(hand, t.fanChecker.isSpecialWin(0));
        }
        deal("123m", "47m 258p 369s 12z");
        t.hand[13][0] = 33;
        assertFalse(t.fanChecker.isSpecialWin(0));
        assertFalse(t.isScatteredHand);
    }
}
