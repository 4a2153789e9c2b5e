/**
 * The fans of the Chinese official (81-fan) rules behind MahjongTable.computeScore, and the knitted
 * shape for canWinWith and canSelfWin. Tiles are suit * 10 + rank (ranks 0..8 for 1..9; suit 0
 * characters, 1 dots, 2 bamboo), 30..33 the winds East, South, West, North and 34..36 the dragons
 * Red, Green, White. Fans go by their number in the official list, which indexes fanFlags.
 * The standard hand is read from the table's melds: four sets in 0..11, the pair in 12..13.
 */
public final class FanChecker {
    private final MahjongTable t;

    // Tile kinds for is(). Values from 0 up are rank ranges: lowest rank * 10 + highest rank.
    private static final int GREEN = -1, REVERSIBLE = -2, HONOUR = -3, TERMINAL = -4, OUTSIDE = -5, EVEN = -6;
    private static final int LOWER = 2, LOWER_FOUR = 3, SIMPLE = 17, MIDDLE = 35, FIVE = 44, UPPER_FOUR = 58, UPPER = 68;

    /**
     * The official "not counted" lists: a fan's number, the fans it implies, then 0. A fan that holds
     * clears their flags, so computeScore, which asks from the highest fan down, counts none twice.
     * Pungs of terminals or honours (73) that a dragon or wind fan already counts are left out by
     * countTerminalPungs instead, since other pungs of the hand still count.
     */
    private static final byte[] IMPLIES = {
        1, 38, 48, 60, 61, 73, 0,           // Big Four Winds
        2, 54, 59, 0,                       // Big Three Dragons
        3, 49, 0,                           // All Green
        4, 22, 56, 62, 66, 73, 75, 76, 0,   // Nine Gates (its 1 and 9 pungs are concealed)
        5, 17, 48, 53, 57, 67, 74, 79, 0,   // Four Kongs
        6, 19, 22, 56, 62, 75, 76, 79, 0,   // Seven Shifted Pairs
        8, 18, 48, 55, 65, 73, 76, 0,       // All Terminals
        9, 38, 0,                           // Little Four Winds
        10, 54, 59, 0,                      // Little Three Dragons
        11, 18, 48, 55, 73, 0,              // All Honors
        12, 33, 48, 56, 62, 66, 0,          // Four Concealed Pungs
        13, 19, 22, 63, 69, 72, 75, 76, 0,  // Pure Terminal Chows
        14, 23, 24, 64, 69, 0,              // Quadruple Chow
        15, 23, 24, 48, 0,                  // Four Pure Shifted Pungs
        16, 30, 71, 72, 0,                  // Four Pure Shifted Chows
        17, 53, 57, 67, 74, 0,              // Three Kongs
        18, 48, 55, 73, 0,                  // All Terminals and Honors
        20, 34, 51, 56, 62, 79, 0,          // Greater Honors and Knitted Tiles
        21, 48, 68, 76, 0,                  // All Even Pungs
        22, 75, 76, 0,                      // Full Flush
        23, 24, 69, 0,                      // Pure Triple Chow
        24, 23, 0,                          // Pure Shifted Pungs
        25, 36, 76, 0,                      // Upper Tiles
        26, 68, 76, 0,                      // Middle Tiles
        27, 37, 76, 0,                      // Lower Tiles
        28, 71, 72, 0,                      // Pure Straight
        29, 63, 70, 72, 76, 0,              // Three-Suited Terminal Chows
        31, 68, 76, 0,                      // All Fives
        32, 65, 0,                          // Triple Pung
        33, 66, 0,                          // Three Concealed Pungs
        36, 76, 0,                          // Upper Four
        37, 76, 0,                          // Lower Four
        40, 75, 0,                          // Reversible Tiles
        41, 70, 0,                          // Mixed Triple Chow
        47, 58, 0,                          // Robbing the Kong
        52, 79, 0,                          // Melded Hand
        53, 66, 67, 0,                      // Two Concealed Kongs
        54, 59, 0,                          // Two Dragon Pungs
        56, 62, 80, 0,                      // Fully Concealed Hand
        57, 74, 0,                          // Two Melded Kongs
        63, 76, 0,                          // All Chows
        68, 76, 0                           // All Simples
    };

    public FanChecker(MahjongTable table) {
        t = table;
    }

    /**
     * Lesser Honors and Knitted Tiles: 14 different tiles, honours and suit tiles, where each suit
     * keeps to one of 1-4-7, 2-5-8 and 3-6-9 and no two suits share one.
     */
    public boolean isSpecialWin(int player) {
        if (t.handCount[player] > 0) {
            return false;
        }
        int[] c = tiles(player);
        int[] group = {-1, -1, -1};
        for (int i = 0; i < 14; i++) {
            int x = c[i];
            if (x < 0 || i > 0 && x == c[i - 1]) {
                return false;
            }
            if (x < 30) {
                if (group[x / 10] >= 0 && group[x / 10] != x % 10 % 3) {
                    return false;
                }
                group[x / 10] = x % 10 % 3;
            }
        }
        if (group[0] == group[1] || group[1] == group[2] || group[0] == group[2]) {
            return false;
        }
        t.isScatteredHand = true;
        return true;
    }

    public boolean isConnectedSevenPairs() {
        int[] c = tiles(t.winnerSeat);
        boolean holds = c[13] < 30;
        for (int i = 0; i < 14; i += 2) {
            holds &= c[i] == c[i + 1] && (i == 0 || c[i] == c[i - 2] + 1);
        }
        return fan(6, holds);
    }

    public boolean isSevenStarsUnconnected() {
        // The knitted tiles are all different, so c[7] being East means c[7..13] are the 7 honours.
        return fan(20, tiles(t.winnerSeat)[7] == 30);
    }

    public boolean isBigFourWinds() {
        return fan(1, pungsIn(30, 33) == 4);
    }

    public boolean isBigThreeDragons() {
        return fan(2, pungsIn(34, 36) == 3);
    }

    public boolean isAllGreen() {
        return fan(3, all(GREEN));
    }

    public boolean isNineGates() {
        // The 13 tiles before the win are 1112345678999 of one suit.
        int[] n = new int[37];
        for (int i = 0; i < 14; i++) {
            n[t.melds[i]]++;
        }
        n[winTile()]--;
        int suit = t.melds[0] / 10 * 10;
        boolean holds = t.handCount[t.winnerSeat] == 0 && isFlush(suits());
        for (int r = 0; holds && r < 9; r++) {
            holds = n[suit + r] == (r % 8 == 0 ? 3 : 1);
        }
        return fan(4, holds);
    }

    public boolean isFourKongs(int seat) {
        return fan(5, kongs(seat, 3) == 4);
    }

    public boolean isAllTerminals() {
        return fan(8, all(TERMINAL));
    }

    public boolean isLittleFourWinds() {
        return fan(9, pungsIn(30, 33) == 3 && t.melds[12] >= 30 && t.melds[12] <= 33);
    }

    public boolean isLittleThreeDragons() {
        return fan(10, pungsIn(34, 36) == 2 && t.melds[12] >= 34);
    }

    public boolean isAllHonors() {
        return fan(11, all(HONOUR));
    }

    public boolean isFourConcealedPungs() {
        return fan(12, concealedPungs() == 4);
    }

    public boolean isPureTerminalChows() {
        // 1-2-3 and 7-8-9 twice each in one suit, with the 5 of that suit as the pair.
        int[] c = sets(true);
        return fan(13, c.length == 4 && c[0] % 10 == 0 && c[1] == c[0] && c[2] == c[0] + 6 && c[3] == c[2]
                && t.melds[12] == c[0] + 4);
    }

    public boolean isQuadrupleChow() {
        int[] c = sets(true);
        return fan(14, c.length == 4 && c[0] == c[3]);
    }

    public boolean isFourPureShiftedPungs() {
        // Four different pung tiles three codes apart can only be four ranks in a row of one suit.
        int[] p = sets(false);
        return fan(15, p.length == 4 && p[3] < 30 && p[3] - p[0] == 3);
    }

    public boolean isFourPureShiftedChows() {
        // Chows of two suits start at least four codes apart, so steps of 1 or 2 keep to one suit.
        int[] c = sets(true);
        int d = c.length == 4 ? c[1] - c[0] : 0;
        return fan(16, (d == 1 || d == 2) && c[2] - c[1] == d && c[3] - c[2] == d);
    }

    public boolean isThreeKongs(int seat) {
        return fan(17, kongs(seat, 3) == 3);
    }

    public boolean isAllTerminalsAndHonors() {
        return fan(18, all(OUTSIDE));
    }

    public boolean isAllEvenPungs() {
        // Every chow holds an odd rank, so all even tiles means pungs and an even pair.
        return fan(21, all(EVEN));
    }

    public boolean isFullFlush() {
        int m = suits();
        return fan(22, m < 8 && isFlush(m));
    }

    public boolean isPureTripleChow() {
        return fan(23, triple(sets(true), true, 0));
    }

    public boolean isPureShiftedPungs() {
        return fan(24, triple(sets(false), true, 1));
    }

    public boolean isUpperTiles() {
        return fan(25, all(UPPER));
    }

    public boolean isMiddleTiles() {
        return fan(26, all(MIDDLE));
    }

    public boolean isLowerTiles() {
        return fan(27, all(LOWER));
    }

    public boolean isPureStraight() {
        return fan(28, triple(sets(true), true, 3));
    }

    public boolean isThreeSuitedTerminalChows() {
        // 1-2-3 and 7-8-9 in two suits, with the 5 of the third suit as the pair.
        int[] c = sets(true);
        int p = t.melds[12];
        return fan(29, c.length == 4 && c[0] % 10 == 0 && c[1] == c[0] + 6 && c[2] % 10 == 0 && c[3] == c[2] + 6
                && c[0] != c[2] && p < 30 && p % 10 == 4 && p / 10 != c[0] / 10 && p / 10 != c[2] / 10);
    }

    public boolean isPureShiftedChows() {
        int[] c = sets(true);
        return fan(30, triple(c, true, 1) || triple(c, true, 2));
    }

    public boolean isAllFives() {
        return fan(31, eachSet(FIVE));
    }

    public boolean isTriplePung() {
        return fan(32, triple(sets(false), false, 0));
    }

    public boolean isThreeConcealedPungs() {
        return fan(33, concealedPungs() == 3);
    }

    public boolean isUpperFour() {
        return fan(36, all(UPPER_FOUR));
    }

    public boolean isLowerFour() {
        return fan(37, all(LOWER_FOUR));
    }

    public boolean isBigThreeWinds() {
        return fan(38, pungsIn(30, 33) >= 3);
    }

    public boolean isMixedStraight() {
        return fan(39, triple(sets(true), false, 3));
    }

    public boolean isReversibleTiles() {
        return fan(40, all(REVERSIBLE));
    }

    public boolean isMixedTripleChow() {
        return fan(41, triple(sets(true), false, 0));
    }

    public boolean isMixedShiftedPungs() {
        return fan(42, triple(sets(false), false, 1));
    }

    /**
     * Chicken Hand: no other fan applies, self-draw and the waits included. It runs the other checks
     * in computeScore's order on a copy of the flags, then puts the flags back.
     */
    public boolean isChickenHand() {
        boolean[] f = t.fanFlags;
        if (!f[43]) {
            return false;
        }
        boolean[] saved = new boolean[f.length];
        System.arraycopy(f, 0, saved, 0, f.length);
        int s = t.winnerSeat;
        boolean other = t.isSelfDraw && f[80] || waitKind() != 0 || isBigFourWinds() || isBigThreeDragons()
                || isAllGreen() || isNineGates() || isFourKongs(s) || isAllTerminals() || isLittleFourWinds()
                || isLittleThreeDragons() || isAllHonors() || isFourConcealedPungs() || isPureTerminalChows()
                || isQuadrupleChow() || isFourPureShiftedPungs() || isFourPureShiftedChows() || isThreeKongs(s)
                || isAllTerminalsAndHonors() || isAllEvenPungs() || isFullFlush() || isPureTripleChow()
                || isPureShiftedPungs() || isUpperTiles() || isMiddleTiles() || isLowerTiles() || isPureStraight()
                || isThreeSuitedTerminalChows() || isPureShiftedChows() || isAllFives() || isTriplePung()
                || isThreeConcealedPungs() || isUpperFour() || isLowerFour() || isBigThreeWinds()
                || isMixedStraight() || isReversibleTiles() || isMixedTripleChow() || isMixedShiftedPungs()
                || isLastTileDraw() || isAllPungs() || isHalfFlush() || isMixedShiftedChows() || isAllTypes()
                || isMeldedHand() || isTwoConcealedKongs() || isTwoDragonPungs() || isOutsideHand()
                || isFullyConcealed() || isTwoMeldedKongs() || isLastOfKind() || isDragonPung()
                || isConcealedHand() || isAllChows() || isTileHog() || isDoublePung() || isTwoConcealedPungs()
                || isConcealedKong() || isAllSimples() || isShortStraight() || isOneVoidedSuit() || isNoHonors()
                || countPureDoubleChows() + countMixedDoubleChows() + countTwoTerminalChows()
                        + countTerminalPungs() + countMeldedKongs() > 0;
        System.arraycopy(saved, 0, f, 0, f.length);
        return fan(43, !other);
    }

    /**
     * Labelled Last Tile Claim (fan 45): won on a discard when no seat can draw any more, by the same
     * limits as drawTileFromWall.
     */
    public boolean isLastTileDraw() {
        int[][] d = t.discards;
        return fan(45, !t.isSelfDraw && !(t.wall[0] > 10 && d[0][0] < 28 && d[0][1] < 28));
    }

    public boolean isRobbingTheKong() {
        // No seat can win on another seat's added kong in this game.
        return fan(47, false);
    }

    public boolean isAllPungs() {
        return fan(48, sets(false).length == 4);
    }

    public boolean isHalfFlush() {
        int m = suits();
        return fan(49, m >= 8 && isFlush(m));
    }

    public boolean isMixedShiftedChows() {
        return fan(50, triple(sets(true), false, 1));
    }

    public boolean isAllTypes() {
        return fan(51, suits() == 31);
    }

    public boolean isMeldedHand() {
        // Four exposed sets leave a single tile, so the discard completes the pair.
        return fan(52, exposedSets() == 4 && !t.isSelfDraw);
    }

    public boolean isTwoConcealedKongs() {
        return fan(53, kongs(t.winnerSeat, 1) == 2);
    }

    public boolean isTwoDragonPungs() {
        return fan(54, pungsIn(34, 36) == 2);
    }

    public boolean isOutsideHand() {
        return fan(55, eachSet(OUTSIDE));
    }

    public boolean isFullyConcealed() {
        return fan(56, exposedSets() == 0 && t.isSelfDraw);
    }

    public boolean isTwoMeldedKongs() {
        return fan(57, kongs(t.winnerSeat, 2) == 2);
    }

    /**
     * Last Tile: the other three copies of the winning tile lie in the discards or exposed melds.
     * The winning discard itself is still counted in its seat's discards, so it is taken off.
     */
    public boolean isLastOfKind() {
        int w = winTile();
        int n = t.isSelfDraw ? 0 : -1;
        for (int seat = 0; seat < 2; seat++) {
            n += t.countInRange(seat, w, 0, t.handCount[seat] - 1);
            for (int i = 1; i <= t.discards[0][seat]; i++) {
                if (t.discards[i][seat] == w) {
                    n++;
                }
            }
        }
        return fan(58, n == 3);
    }

    public boolean isDragonPung() {
        return fan(59, pungsIn(34, 36) > 0);
    }

    public boolean isConcealedHand() {
        return fan(62, exposedSets() == 0 && !t.isSelfDraw);
    }

    public boolean isAllChows() {
        return fan(63, sets(true).length == 4 && t.melds[12] < 30);
    }

    public boolean isTileHog() {
        // Four copies in the sets and pair: a kong shows only three there, so this is no kong.
        boolean holds = false;
        for (int i = 0; i < 14; i++) {
            holds |= t.countInRange(5, t.melds[i], 0, 13) == 4;
        }
        return fan(64, holds);
    }

    public boolean isDoublePung() {
        return fan(65, pairs(sets(false), 1) > 0);
    }

    public boolean isTwoConcealedPungs() {
        return fan(66, concealedPungs() == 2);
    }

    public boolean isConcealedKong() {
        return fan(67, kongs(t.winnerSeat, 1) > 0);
    }

    public boolean isAllSimples() {
        return fan(68, all(SIMPLE));
    }

    public int countPureDoubleChows() {
        return count(69, pairs(sets(true), 0));
    }

    public int countMixedDoubleChows() {
        return count(70, pairs(sets(true), 1));
    }

    public boolean isShortStraight() {
        return fan(71, pairs(sets(true), 3) > 0);
    }

    public int countTwoTerminalChows() {
        return count(72, pairs(sets(true), 2));
    }

    /**
     * Pungs of terminals or honours, leaving out dragon pungs, which always score a dragon fan, and
     * wind pungs once three of them score a wind fan.
     */
    public int countTerminalPungs() {
        int[] p = sets(false);
        boolean windFan = pungsIn(30, 33) >= 3;
        int n = 0;
        for (int i = 0; i < p.length; i++) {
            if (is(TERMINAL, p[i]) || p[i] >= 30 && p[i] <= 33 && !windFan) {
                n++;
            }
        }
        return count(73, n);
    }

    public int countMeldedKongs() {
        return count(74, kongs(t.winnerSeat, 2));
    }

    public boolean isOneVoidedSuit() {
        int s = suits() & 7;
        return fan(75, s == 3 || s == 5 || s == 6);
    }

    public boolean isNoHonors() {
        return fan(76, suits() < 8);
    }

    public boolean isClosedWait() {
        return fan(78, waitKind() == 2);
    }

    public boolean isSingleWait() {
        return fan(79, waitKind() == 3);
    }

    // Whether fan n counts: its flag is still set and it holds. If so, clears the fans it implies.
    private boolean fan(int n, boolean holds) {
        if (!t.fanFlags[n] || !holds) {
            return false;
        }
        int i = 0;
        while (i < IMPLIES.length) {
            int head = IMPLIES[i++];
            for (; IMPLIES[i] != 0; i++) {
                if (head == n) {
                    t.fanFlags[IMPLIES[i]] = false;
                }
            }
            i++;
        }
        return true;
    }

    private int count(int n, int value) {
        return t.fanFlags[n] ? value : 0;
    }

    private int winTile() {
        return t.isSelfDraw ? t.drawnTile : t.probeTile;
    }

    // Slots 0..13 of a seat's hand, sorted.
    private int[] tiles(int seat) {
        int[] c = new int[14];
        for (int i = 0; i < 14; i++) {
            c[i] = t.hand[i][seat];
        }
        sort(c);
        return c;
    }

    // Sorted tiles of the four sets: the pungs and kongs, or the first tiles of the chows.
    private int[] sets(boolean chows) {
        int[] s = chows ? t.getSequenceTiles() : t.getTripletTiles();
        int n = 0;
        while (n < 4 && s[n] != -1) {
            n++;
        }
        int[] r = new int[n];
        System.arraycopy(s, 0, r, 0, n);
        sort(r);
        return r;
    }

    private static void sort(int[] a) {
        for (int i = 1; i < a.length; i++) {
            for (int j = i; j > 0 && a[j - 1] > a[j]; j--) {
                int x = a[j];
                a[j] = a[j - 1];
                a[j - 1] = x;
            }
        }
    }

    private int pungsIn(int low, int high) {
        int[] p = sets(false);
        int n = 0;
        for (int i = 0; i < p.length; i++) {
            if (p[i] >= low && p[i] <= high) {
                n++;
            }
        }
        return n;
    }

    // Kongs of a seat: kinds 1 concealed, 2 melded or added, 3 both.
    private int kongs(int seat, int kinds) {
        int n = 0;
        for (int i = 0; i < t.handCount[seat]; i += 3) {
            if ((kinds & 1) != 0 && t.hand[i][seat] == -1 || (kinds & 2) != 0 && t.hand[i + 1][seat] == -10) {
                n++;
            }
        }
        return n;
    }

    // Exposed sets of the winner; a concealed kong lies below handCount but does not count.
    private int exposedSets() {
        int s = t.winnerSeat;
        int n = 0;
        for (int i = 0; i < t.handCount[s]; i += 3) {
            if (t.hand[i][s] != -1) {
                n++;
            }
        }
        return n;
    }

    // Concealed pungs and kongs. A pung completed by the winning discard counts as exposed, unless
    // that tile also fits a concealed chow.
    private int concealedPungs() {
        int s = t.winnerSeat;
        int w = winTile();
        int n = 0;
        boolean inPung = false;
        boolean inChow = false;
        for (int i = 0; i < 12; i += 3) {
            int x = t.melds[i];
            boolean pung = x == t.melds[i + 1];
            if (i >= t.handCount[s] || t.hand[i][s] == -1) {
                if (pung) {
                    n++;
                }
                inPung |= pung && x == w;
                inChow |= !pung && w >= x && w <= x + 2;
            }
        }
        return !t.isSelfDraw && inPung && !inChow ? n - 1 : n;
    }

    // Bits of what the hand holds: 1, 2, 4 the three suits, 8 winds, 16 dragons.
    private int suits() {
        int m = 0;
        for (int i = 0; i < 14; i++) {
            int x = t.melds[i];
            m |= 1 << (x < 30 ? x / 10 : x < 34 ? 3 : 4);
        }
        return m;
    }

    // Exactly one of the three suits.
    private static boolean isFlush(int m) {
        m &= 7;
        return m == 1 || m == 2 || m == 4;
    }

    private boolean all(int kind) {
        for (int i = 0; i < 14; i++) {
            if (!is(kind, t.melds[i])) {
                return false;
            }
        }
        return true;
    }

    // Whether each of the four sets and the pair holds a tile of the kind.
    private boolean eachSet(int kind) {
        int m = 0;
        for (int i = 0; i < 14; i++) {
            if (is(kind, t.melds[i])) {
                m |= 1 << (i < 12 ? i / 3 : 4);
            }
        }
        return m == 31;
    }

    private static boolean is(int kind, int x) {
        int r = x % 10;
        switch (kind) {
            case GREEN:
                return " 21 22 23 25 27 35 ".indexOf(" " + x + " ") >= 0;
            case REVERSIBLE:
                return " 10 11 12 13 14 17 18 21 23 24 25 27 28 36 ".indexOf(" " + x + " ") >= 0;
            case HONOUR:
                return x >= 30;
            case TERMINAL:
                return x < 30 && r % 8 == 0;
            case OUTSIDE:
                return x >= 30 || r % 8 == 0;
            case EVEN:
                return x < 30 && r % 2 == 1;
            default:
                return x < 30 && r >= kind / 10 && r <= kind % 10;
        }
    }

    // Whether three of the sets, in one suit or in three, have ranks r, r + step and r + 2 * step.
    private static boolean triple(int[] s, boolean oneSuit, int step) {
        for (int i = 0; i < s.length; i++) {
            for (int j = i + 1; j < s.length; j++) {
                for (int k = j + 1; k < s.length; k++) {
                    int a = s[i] / 10, b = s[j] / 10, c = s[k] / 10;
                    int x = s[i] % 10, y = s[j] % 10, z = s[k] % 10;
                    int low = Math.min(x, Math.min(y, z));
                    if (c < 3 && (oneSuit ? a == c : a != b && b != c && a != c)
                            && Math.max(x, Math.max(y, z)) - low == 2 * step && x + y + z == 3 * (low + step)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Pairs of sets, each set used once, that match: kind 0 the same chow, 1 the same rank in two
     * suits, 2 1-2-3 with 7-8-9 of a suit, 3 chows three ranks apart in a suit.
     */
    private static int pairs(int[] s, int kind) {
        int n = 0;
        int used = 0;
        for (int i = 0; i < s.length; i++) {
            for (int j = i + 1; j < s.length && (used & 1 << i) == 0; j++) {
                int a = s[i], b = s[j];
                if ((used & 1 << j) == 0 && (kind == 0 ? a == b : kind == 1 ? b < 30 && a != b && a % 10 == b % 10
                        : kind == 2 ? a % 10 == 0 && b == a + 6 : b == a + 3)) {
                    used |= 1 << i | 1 << j;
                    n++;
                }
            }
        }
        return n;
    }

    /**
     * How the winning tile completed the hand when it was the only tile the hand waited on: 1 edge,
     * 2 closed, 3 single; 0 otherwise. The edge wait has no line in the game but is a fan, which
     * the Chicken Hand must see.
     */
    private int waitKind() {
        int h = t.handCount[t.winnerSeat];
        int w = winTile();
        int[] n = new int[37];
        for (int i = h; i < 14; i++) {
            n[t.melds[i]]++;
        }
        n[w]--;
        int waits = 0;
        for (int x = 0; x < 37; x++) {
            n[x]++;
            if (x % 10 < 9 && n[x] < 5 && complete(n, false)) {
                waits++;
            }
            n[x]--;
        }
        if (waits != 1) {
            return 0;
        }
        if (t.melds[12] == w) {
            return 3;
        }
        for (int i = h; i < 12; i += 3) {
            int x = t.melds[i];
            if (x != t.melds[i + 1]) {
                if (w == x + 1) {
                    return 2;
                }
                if (w == x + 2 && x % 10 == 0 || w == x && x % 10 == 6) {
                    return 1;
                }
            }
        }
        return 0;
    }

    // Whether the tile counts split into sets and one pair; shapes 0 pair, 1 pung, 2 chow.
    private static boolean complete(int[] n, boolean pairTaken) {
        int i = 0;
        while (i < 37 && n[i] == 0) {
            i++;
        }
        if (i == 37) {
            return true;
        }
        for (int shape = pairTaken ? 1 : 0; shape < 3; shape++) {
            if (shape == 2 && (i >= 30 || i % 10 > 6)) {
                break;
            }
            int step = shape / 2;
            int size = shape == 0 ? 2 : 3;
            boolean fits = true;
            for (int k = 0; k < size; k++) {
                fits &= --n[i + k * step] >= 0;
            }
            boolean done = fits && complete(n, pairTaken || shape == 0);
            for (int k = 0; k < size; k++) {
                n[i + k * step]++;
            }
            if (done) {
                return true;
            }
        }
        return false;
    }
}
