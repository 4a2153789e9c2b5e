/*
 * Plays a two-seat mahjong hand for the player (seat 0) against a computer seat (seat 1). It deals
 * from a 136-tile wall, turns keys into discards and claims, runs the computer's turns, tests
 * wins, scores fan and draws each screen state. Both seats share the hand, discards and handCount
 * arrays: exposed melds sit below handCount, concealed tiles above it, and a drawn or claimed tile
 * in slot 13. update draws a frame and paces turns and queued claims through processPendingAction
 * on the shared aiStep counter. A win goes through declareWin and checkWinShape into melds, which
 * computeScore reads through fanChecker before settleScore pays out.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MahjongTable extends Screen {
    /**
     * Picture order kept in the record store under "PicRes". Slot 0 counts how many leading
     * entries settleScore has drawn so far, and slots 1 to 72 hold picture indices in the order
     * they are drawn.
     */
    public byte[] picOrder = null;
    public int handScore = 0;
    public int currentSeat;
    public int phase;
    public int aiStep = 0;
    /**
     * 1 while the seat to move holds fourteen tiles (slot 13 in use) and must discard, 0 while it
     * must draw or while its discard waits to be claimed.
     */
    public int tileDrawn = 1;
    /**
     * Counts discards made this hand, by the player's key and by chooseDiscard; resetRound sets it
     * back to 0.
     */
    public int actionCount;
    /**
     * Slot 0 holds how many tiles remain, and slots 1 to wall[0] hold them in the sorted order
     * resetGame built. Removals close the gap, so the order holds and equal tiles stay next to
     * each other.
     */
    public short[] wall = new short[137];
    /**
     * Indexed hand[slot][seat]. Slots below handCount[seat] hold exposed melds in groups of three,
     * slots handCount to 12 the concealed tiles and slot 13 the fourteenth tile. A kong takes
     * three slots, with markers -1, -10 or -11 standing in for tiles.
     */
    public int[][] hand = new int[14][2];
    /**
     * discards[0][seat] is how many tiles the seat has thrown, and discards[1..count][seat] are
     * those tiles with the newest last. A claim decrements the count, so the taken tile leaves the
     * river.
     */
    public int[][] discards = new int[40][2];
    /**
     * Number of meld slots per seat, always a multiple of three because every meld adds exactly 3.
     */
    public int[] handCount = new int[2];
    /**
     * Slot of the player's selected tile, from handCount[0] to 13; 13 selects the drawn tile.
     */
    public int cursor = 13;
    /**
     * Seat whose queued claim processPendingAction will apply, or -1 when none is queued.
     */
    public int claimSeat = -1;
    /**
     * Chow option the player is choosing, using candidates chowIndex and chowIndex + 1 of
     * chowCandidates; -1 outside that choice.
     */
    public int chowIndex = -1;
    /**
     * Entry 1 of the claim menu is always available. Entries 2 to 5 are gated by canChow, canPong,
     * canKong and canWin, in that order.
     */
    public int menuIndex = 1;
    public boolean errorFlag;
    public boolean canChow;
    public boolean canKong;
    public boolean canPong;
    public boolean canWin;
    /**
     * Win layout filled by prepareMeldScan and checkWinShape: exposed melds first with kong
     * markers replaced by their tile, concealed sets packed after them up to slot 11, and the pair
     * in slots 12 and 13.
     */
    public int[] melds = new int[14];
    /**
     * Set together with claimSeat by the claim checks and cleared to 0 once processPendingAction
     * has applied the claim.
     */
    public int actionType = 0;
    public int winnerSeat;
    /**
     * Points for the finished hand, handScore fan times scoreMultiplier. 0 means settleScore has
     * not yet run for this hand, which both keyPressed and settleScore test.
     */
    public int handPoints;
    /**
     * Points shown on the score screen, climbing toward handPoints.
     */
    public int animPoints;
    public boolean isSelfDraw;
    /**
     * Together with randomCooldown, gates the random pause before the computer's draw in aiTurn.
     */
    public int lastBlockedSeat = 1;
    public int randomCooldown = 20;
    /**
     * Slot 0 counts the entries in slots 1 to 4, which hold the other tiles of every chow the
     * newest discard could complete, lowest first. A count of 0 means no choice is open.
     */
    public int[] chowCandidates = new int[5];
    /**
     * Banner drawn by drawActionBanner, 0 for none: 1 is set for a queued chow, 2 a pung, 3 a
     * kong, 4 a win on the player's discard and 5 the computer's held-back self-drawn win.
     */
    public int actionBanner;
    /**
     * Seat that deals, 0 or 1; windRound below is the round wind index 0 to 3. advanceDealer moves
     * both.
     */
    public int dealerRotation = 0;
    public int windRound = 0;
    /**
     * One switch per fan, all set true by resetGame. isThirteenOrphans clears some of them, and
     * computeScore reads entry 80 before counting self-draw.
     */
    public boolean[] fanFlags = new boolean[82];
    /**
     * Frame counter raised by update and by drawResultScreen. lastTimerMark takes its value when
     * the player confirms a claim, so drawActionIcon shows the icon for the next 10 counts.
     */
    private int frameTimer = 20;
    private long lastTimerMark = 0L;
    /**
     * Column of the claim icon in actionIcons: 0 chow, 1 pung, 2 kong, 4 win.
     */
    public byte actionIcon = 0;
    /**
     * Frames a win is held before play moves on. dealHands sets 3, and a win on the player's
     * discard sets 15.
     */
    private byte winDelay = 3;
    private boolean wonOnPlayerDiscard = false;
    /**
     * Text lines of the score screen, filled by computeScore and shown four to a page.
     */
    public Vector scoreLines = new Vector();
    /**
     * 10 for a win on a discard and 20 after a self-draw. Both handPoints and the count-up step
     * use it.
     */
    public int scoreMultiplier = 10;
    public byte scoreLinePage = 0;
    public byte scorePageCount = 0;
    public byte pauseIndex = 0;
    /**
     * Shape found by the last win test, read by computeScore to score the special shapes on their
     * own. isScatteredHand is cleared here and read there.
     */
    public boolean isSevenPairs;
    public boolean isThirteenOrphans;
    public boolean isScatteredHand;
    private Picture tileBase = null;
    private Picture tileFaces = null;
    private Picture roundWindIcons = null;
    private Picture topBanner = null;
    private Picture selectedTileFrame = null;
    private Picture selectedTileFaces = null;
    private Picture tileShadow = null;
    private Picture actionIcons = null;
    private Picture chowButtons = null;
    private Picture menuLogo = null;
    private Picture digitSprite = null;
    private Picture menuPanel = null;
    private Picture menuCursorSprite = null;
    private Picture dialogSprite = null;
    private Picture scrollArrows = null;
    private Picture dialogBackground = null;
    private Picture bottomBanner = null;
    /**
     * Full-screen picture drawn by drawContinueScreen. Picture 1 comes from the resources, the
     * others from HttpLoader.image.
     */
    private Image pictureImage = null;
    private Picture bottomButtons = null;
    /**
     * Created in enter. canWinWith, canSelfWin and computeScore all call it, so enter must run
     * before any win test.
     */
    public FanChecker fanChecker = null;
    public HttpLoader pictureLoader = new HttpLoader();
    /**
     * Tile tested by canWinWith and the code it derives for how the win uses that tile; drawnTile
     * and drawWinPatternCode do the same for canSelfWin. -1 means unset.
     */
    public int probeTile;
    public int winPatternCode = -1;
    public int drawnTile;
    public int drawWinPatternCode = -1;

    /**
     * Only records the view and the sprite paths; enter takes the images.
     */
    public MahjongTable(GameView gameView) {
        this.gameView = gameView;
        // The 18 paths here and the 18 nextImage calls in enter are in the same order.
        // Adding or moving one means doing the same in the other.
        imagePaths = new Vector();
        imagePaths.addElement("/res/paidi2.png");
        imagePaths.addElement("/res/userPai.png");
        imagePaths.addElement("/res/winds.png");
        imagePaths.addElement("/res/table.png");
        imagePaths.addElement("/res/dapai.png");
        imagePaths.addElement("/res/rim.png");
        imagePaths.addElement("/res/paidi.png");
        imagePaths.addElement("/res/speakword.png");
        imagePaths.addElement("/res/cpgh.png");
        imagePaths.addElement("/res/sfBG.png");
        imagePaths.addElement("/res/Num.png");
        imagePaths.addElement("/res/RankRecommendMenu.png");
        imagePaths.addElement("/res/point.png");
        imagePaths.addElement("/res/over.png");
        imagePaths.addElement("/res/jiantou.png");
        imagePaths.addElement("/res/hidegirl.png");
        imagePaths.addElement("/res/TableFragment.png");
        imagePaths.addElement("/res/sfShow.png");
    }

    public final void enter() {
        // Stored game data is saved on each entry before any picture work starts.
        GameData.openStore();
        GameData.saveData();
        GameData.closeStore();
        // Picture 1 comes from the bundled resources. Any other number starts a download whose
        // result keyPressed later takes from HttpLoader.image.
        if (GameData.picNumber == 1) {
            try {
                pictureImage = Image.createImage("/res/1.png");
            } catch (Exception e) {
            }
        } else {
            HttpLoader.requestPath = "http://pictures.example/png/" + GameData.picNumber + ".png";
            pictureLoader.download();
        }
        tileBase = gameView.nextImage();
        tileFaces = gameView.nextImage();
        roundWindIcons = gameView.nextImage();
        topBanner = gameView.nextImage();
        selectedTileFrame = gameView.nextImage();
        selectedTileFaces = gameView.nextImage();
        tileShadow = gameView.nextImage();
        actionIcons = gameView.nextImage();
        chowButtons = gameView.nextImage();
        menuLogo = gameView.nextImage();
        digitSprite = gameView.nextImage();
        menuPanel = gameView.nextImage();
        menuCursorSprite = gameView.nextImage();
        dialogSprite = gameView.nextImage();
        scrollArrows = gameView.nextImage();
        dialogBackground = gameView.nextImage();
        bottomBanner = gameView.nextImage();
        bottomButtons = gameView.nextImage();
        // Created last, after every sprite is in place.
        fanChecker = new FanChecker(this);
    }

    /**
     * Releases the sprites handed out by gameView, leaving enter to take them again.
     */
    public final void exit() {
        if (gameView != null) {
            gameView.resetImages();
        }
    }

    public final void backToHost() {
        if (gameView != null) {
            gameView.goBack();
        }
    }

    public final void keyPressed(int keyCode) {
        // Keys are routed by screen state: 3 play, 8 pause menu, 9 picture prompt, 11 picture
        // display, 17 result.
        switch (state) {
            case 3:
                handleGameKey(keyCode);
                return;
            case 8:
                // Confirm acts on the highlighted entry: 0 resumes play and 1 leaves through
                // gameView.goBack.
                if (keyCode == 1024 || keyCode == 16384) {
                    if (pauseIndex == 0) {
                        state = 3;
                        return;
                    }
                    if (pauseIndex == 1) {
                        gameView.goBack();
                        return;
                    }
                    break;
                }
                // Keys 4 and 8 step between the two entries and wrap, so from 0 key 4 gives 1 and
                // from 1 key 8 gives 0.
                if (keyCode == 4) {
                    if (pauseIndex > 0) {
                        pauseIndex--;
                        return;
                    }
                    pauseIndex = 1;
                    return;
                }
                if (keyCode == 8) {
                    if (pauseIndex < 1) {
                        pauseIndex++;
                        return;
                    }
                    pauseIndex = 0;
                    return;
                }
                break;
            case 9:
                // Confirm is taken only once a picture is ready: the bundled picture 1 needs
                // nothing, and the others need HttpLoader.image to be set by the download.
                if ((keyCode == 1024 || keyCode == 16384) && (GameData.picNumber == 1 || HttpLoader.image != null)) {
                    // With smsSent set, the ready picture is shown and the next one is fetched.
                    // Without it, the picture is passed over and a new hand is dealt.
                    if (GameView.smsSent) {
                        if (GameData.picNumber == 1) {
                            try {
                                pictureImage = Image.createImage("/res/1.png");
                            } catch (Exception e) {
                            }
                        } else {
                            pictureImage = HttpLoader.image;
                        }
                        HttpLoader.image = null;
                        // picNumber runs 1 to 24 and wraps. After picture 24 it becomes 25, is
                        // reset to 1, and no download starts because picture 1 is bundled; for 2
                        // to 24 the next download starts now.
                        GameData.picNumber++;
                        GameData.loadState = 1;
                        if (GameData.picNumber == 25) {
                            GameData.picNumber = 1;
                        } else {
                            HttpLoader.requestPath = "http://pictures.example/png/" + GameData.picNumber + ".png";
                            pictureLoader.download();
                        }
                        GameData.openStore();
                        GameData.saveData();
                        GameData.closeStore();
                        enterContinueState();
                        return;
                    }
                    advanceDealer();
                    resetGame();
                    return;
                }
                // Key 2048 skips the picture and deals again.
                if (keyCode == 2048) {
                    advanceDealer();
                    resetGame();
                    return;
                }
                break;
            case 11:
                // The next hand is dealt first, then the reference to the shown picture is
                // dropped.
                if (keyCode == 1024) {
                    advanceDealer();
                    resetGame();
                    pictureImage = null;
                }
                break;
            case 17:
                // The result screen takes keys only once the hand has ended, either won (phase 30)
                // or out of tiles (phase 100), and its score screen is up: settleScore has set
                // handPoints. Until then the winning tiles show, and a phone win deals again.
                if ((phase != 30 && phase != 100) || handPoints == 0) {
                    break;
                }
                if (keyCode == 1024 || keyCode == 16384) {
                    // The first confirm finishes the count-up at once, and the second moves on to
                    // showPaymentPrompt.
                    if (animPoints < handPoints) {
                        animPoints = handPoints;
                        return;
                    }
                    showPaymentPrompt();
                    return;
                }
                // Keys 4 and 8 page through scoreLines, four lines a page, stopping at page 0 and
                // at scorePageCount.
                if (keyCode == 4) {
                    if (scoreLinePage > 0) {
                        scoreLinePage--;
                        return;
                    }
                    break;
                }
                if (keyCode == 8 && scoreLinePage < scorePageCount) {
                    scoreLinePage++;
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void enterContinueState() {
        state = 11;
    }

    /**
     * Sends a message through gameView.sendSms with two fixed strings, reloads the saved data and
     * opens state 9, where keyPressed decides about the picture.
     */
    private void showPaymentPrompt() {
        gameView.sendSms("SMS_NUMBER", "PAYMENT_CODE");
        GameData.openStore();
        GameData.loadData();
        GameData.closeStore();
        state = 9;
    }

    /**
     * Play keys work in three modes chosen by the flags: a normal turn with no option open, the
     * claim menu while any can flag is set, and the chow choice while chowIndex is not -1. A
     * finished hand comes first: key 1024, 2048 or 16384 deals again.
     */
    private void handleGameKey(int keyCode) {
        if ((phase == 30 || phase == 100) && (keyCode == 1024 || keyCode == 2048 || keyCode == 16384)) {
            resetGame();
            return;
        }
        // Normal turn: the player moves and discards only while seat 0 is to move and holds
        // fourteen tiles.
        if (!canChow && !canPong && !canKong && !canWin) {
            if (keyCode == 1 && currentSeat == 0 && tileDrawn == 1) {
                // Key 1 moves left and wraps from the first concealed slot to slot 13; key 2 wraps
                // from 13 back to handCount[0]. Example: handCount[0] 3 and cursor 3, key 1 gives
                // 13.
                cursor = cursor <= handCount[0] ? 13 : cursor - 1;
            } else if (keyCode == 2 && currentSeat == 0 && tileDrawn == 1) {
                cursor = cursor >= 13 ? handCount[0] : cursor + 1;
            } else if (keyCode == 16384 && currentSeat == 0 && tileDrawn == 1) {
                // The chosen tile goes on top of seat 0's discards. The slots after the cursor
                // shift down so slot 13's tile fills the gap, then slots handCount to 12 are
                // re-sorted with slot 13 left spare.
                actionCount++;
                discards[0][0]++;
                discards[discards[0][0]][0] = hand[cursor][0];
                for (int i = cursor; i < 13; i++) {
                    hand[i][0] = hand[i + 1][0];
                }
                sortRange(0, handCount[0], 12);
                cursor = 13;
                tileDrawn = 0;
                // The computer may win on this discard at once. Otherwise kong, pung and chow are
                // tested in that order, each stopping the rest once it queues a claim, and the
                // turn passes to seat 1 only when none applies.
                int winSeat = findClaimSeat();
                if (winSeat != -1) {
                    // winDelay 15 keeps banner 4 up for that many frames in drawGameScreen before
                    // the result screen.
                    wonOnPlayerDiscard = true;
                    winDelay = 15;
                    declareWin(winSeat);
                } else if (!checkKongClaim(-1) && !checkPongClaim(-1) && !canClaimSequence()) {
                    currentSeat++;
                }
            }
            // Key 1024 opens the pause menu, but only on the player's own turn with no claim
            // option open.
            if (keyCode == 1024 && currentSeat == 0) {
                state = 8;
            }
        }
        if (canChow || canWin || canPong || canKong) {
            switch (keyCode) {
                case 1:
                    // Key 1 steps up, wraps from 1 to 5 and skips disabled entries. Example: only
                    // canPong set, from 1 it goes 0, wraps to 5, drops past 5 and 4 and stops at
                    // 3.
                    menuIndex--;
                    if (menuIndex <= 0) {
                        menuIndex = 5;
                    }
                    if (menuIndex == 5 && !canWin) {
                        menuIndex--;
                    }
                    if (menuIndex == 4 && !canKong) {
                        menuIndex--;
                    }
                    if (menuIndex == 3 && !canPong) {
                        menuIndex--;
                    }
                    if (menuIndex == 2 && !canChow) {
                        menuIndex = 1;
                    }
                    return;
                case 2:
                    // Key 2 steps down and skips disabled entries. Example: only canPong set, from
                    // 3 it goes 4, then 5, then wraps to 1.
                    menuIndex++;
                    if (menuIndex > 5) {
                        menuIndex = 1;
                    }
                    if (menuIndex == 2 && !canChow) {
                        menuIndex++;
                    }
                    if (menuIndex == 3 && !canPong) {
                        menuIndex++;
                    }
                    if (menuIndex == 4 && !canKong) {
                        menuIndex++;
                    }
                    if (menuIndex == 5 && !canWin) {
                        menuIndex = 1;
                    }
                    return;
                case 16384:
                    if (menuIndex != 1) {
                        // Any choice other than pass marks the timer, so drawActionIcon shows its
                        // icon for the next 10 counts.
                        lastTimerMark = frameTimer;
                    }
                    // Every option closes before the choice runs, so the menu goes away whatever
                    // is picked.
                    canKong = false;
                    canChow = false;
                    canPong = false;
                    canWin = false;
                    if (menuIndex == 2) {
                        // A chow either completes at once or, when the discard fits more than one
                        // chow, fills chowCandidates and starts the chow choice at option 1.
                        offerChows(0);
                        actionIcon = 0;
                        if (chowCandidates[0] != 0) {
                            chowIndex = 1;
                        } else {
                            chowIndex = -1;
                        }
                    } else {
                        // Pass while a discard is pending: after seat 1's discard the player takes
                        // the turn and draws; after the player's own discard the turn moves on to
                        // seat 1.
                        if (menuIndex == 1 && tileDrawn == 0) {
                            if (currentSeat >= 1) {
                                currentSeat = 0;
                                playerDrawTurn();
                            } else {
                                currentSeat++;
                            }
                        } else if (menuIndex == 3) {
                            actionIcon = 1;
                            formPung(0);
                        } else if (menuIndex == 4 && tileDrawn == 0) {
                            actionIcon = 2;
                            formKong(0);
                        } else if (menuIndex == 4 && tileDrawn == 1) {
                            actionIcon = 2;
                            formHandKong(0);
                        }
                        // phase 4 resumes turn pacing. The win is declared after this line because
                        // declareWin sets phase 20, which this line would otherwise overwrite.
                        phase = 4;
                        if (menuIndex == 5) {
                            actionIcon = 4;
                            declareWin(0);
                        }
                    }
                    menuIndex = 1;
                    return;
                default:
                    break;
            }
            return;
        }
        // Chow choice: only reached with every can flag clear, after a chow left more than one
        // option.
        if (chowIndex == -1) {
            return;
        }
        if (keyCode == 1) {
            // Keys 1 and 2 move between options 1 and chowCandidates[0] - 1 without wrapping,
            // since option k uses candidates k and k + 1. Example: discard 15 with 13, 14, 16 and
            // 17 held gives four candidates and options 1 to 3.
            chowIndex = chowIndex == 1 ? 1 : chowIndex - 1;
            return;
        }
        if (keyCode == 2) {
            chowIndex = chowIndex == chowCandidates[0] - 1 ? chowIndex : chowIndex + 1;
            return;
        }
        if (keyCode == 16384) {
            // The chosen pair is swapped into the first two concealed slots, the tile at the third
            // goes to slot 13, and the three meld slots are rewritten in rank order with the
            // discard. Example: discard 15 with pair 16, 17 gives 15, 16, 17.
            int tile = discards[discards[0][currentSeat]][currentSeat];
            for (int i = handCount[0]; i < 13; i++) {
                if (hand[i][0] == chowCandidates[chowIndex]) {
                    hand[i][0] = hand[handCount[0]][0];
                    break;
                }
            }
            for (int i = handCount[0] + 1; i < 13; i++) {
                if (hand[i][0] == chowCandidates[chowIndex + 1]) {
                    hand[i][0] = hand[handCount[0] + 1][0];
                    break;
                }
            }
            hand[13][0] = hand[handCount[0] + 2][0];
            if (tile < chowCandidates[chowIndex]) {
                hand[handCount[0]][0] = tile;
                hand[handCount[0] + 1][0] = chowCandidates[chowIndex];
                hand[handCount[0] + 2][0] = chowCandidates[chowIndex + 1];
            } else {
                hand[handCount[0]][0] = chowCandidates[chowIndex];
                if (tile < chowCandidates[chowIndex + 1]) {
                    hand[handCount[0] + 1][0] = tile;
                    hand[handCount[0] + 2][0] = chowCandidates[chowIndex + 1];
                } else {
                    hand[handCount[0] + 1][0] = chowCandidates[chowIndex + 1];
                    hand[handCount[0] + 2][0] = tile;
                }
            }
            // The player now holds fourteen tiles and must discard; the taken tile leaves seat 1's
            // discards.
            handCount[0] += 3;
            tileDrawn = 1;
            discards[0][currentSeat]--;
            currentSeat = 0;
            chowIndex = -1;
            chowCandidates[0] = 0;
            phase = 4;
            sortRange(0, handCount[0], 13);
        }
    }

    /**
     * Starts a new hand: rebuilds the full wall, clears both seats' melds and discards, deals
     * through resetRound and makes sure a picture order exists.
     */
    public final void resetGame() {
        GameData.openStore();
        GameData.loadData();
        GameData.closeStore();
        // Every fan switch starts on; win tests may turn some off for this hand.
        for (int i = fanFlags.length - 1; i >= 0; i--) {
            fanFlags[i] = true;
        }
        // tiles are encoded as suit * 10 + rank, honours use suit 3
        wall[0] = 136;
        for (int i = 0; i < 136; i++) {
            // Each group of four indices is one tile kind k from 0 to 33, written as (k / 9) * 10
            // + k % 9. Example: i 36 is kind 9, tile 10; i 108 is kind 27, tile 30; i 135 is kind
            // 33, tile 36.
            wall[i + 1] = (short) (i / 4 / 9 * 10 + i / 4 % 9);
        }
        for (int seat = 0; seat < 2; seat++) {
            handCount[seat] = 0;
            discards[0][seat] = 0;
        }
        resetRound();
        // A stored order carries over between games, and only when none is stored is a fresh one
        // written.
        picOrder = RecordStorage.read("PicRes");
        if (picOrder == null) {
            savePicOrder();
        }
        GameData.openStore();
        GameData.saveData();
        GameData.closeStore();
    }

    private void savePicOrder() {
        // 73 entries: slot 0 starts at 0 as the drawn count, and slots 1 to 72 hold 1 to 72 in
        // order.
        picOrder = new byte[73];
        for (int i = 0; i < picOrder.length; i++) {
            picOrder[i] = (byte) i;
        }
        RecordStorage.write("PicRes", picOrder);
    }

    /**
     * Clears every per-hand flag and result field, deals, and enters state 15, the deal animation.
     */
    private void resetRound() {
        canWin = false;
        canPong = false;
        canKong = false;
        canChow = false;
        errorFlag = false;
        actionBanner = 0;
        handPoints = 0;
        actionCount = 0;
        // Phase 3 holds play during the deal animation, and update moves it to 4 when the
        // deal ends.
        phase = 3;
        tileDrawn = 1;
        // The dealer moves first, and dealHands gives it the fourteenth tile.
        currentSeat = dealerRotation;
        dealHands();
        wonOnPlayerDiscard = false;
        state = 15;
        isSelfDraw = false;
        isSevenPairs = false;
        isThirteenOrphans = false;
        isScatteredHand = false;
        probeTile = -1;
        winPatternCode = -1;
        drawnTile = -1;
        drawWinPatternCode = -1;
        scoreLinePage = 0;
        scorePageCount = 0;
        animPoints = 0;
    }

    private void dealHands() {
        // Both seats get 13 tiles in slots 0 to 12, and one extra tile goes to slot 13 of
        // currentSeat, which resetRound has set to the dealer.
        for (int i = 0; i < 13; i++) {
            hand[i][0] = drawTileFromWall();
            hand[i][1] = drawTileFromWall();
        }
        // The hold before a self-drawn win starts from 3 in every hand.
        winDelay = 3;
        hand[13][currentSeat] = drawTileFromWall();
        // No chow choice, winner or score lines carry over from the last hand.
        chowCandidates[0] = 0;
        winnerSeat = -1;
        chowIndex = -1;
        scoreLines = new Vector();
    }

    private void advanceDealer() {
        // The deal passes only when the other seat won. A dealer win, or winnerSeat -1 after the
        // wall ran out, keeps it. With two seats dealerRotation toggles, and each return to 0
        // moves the round wind on, wrapping after 4. Example: dealer 1 and seat 0 wins, so
        // dealerRotation 2 becomes 0 and windRound 3 becomes 0.
        if (winnerSeat != -1 && winnerSeat != dealerRotation) {
            dealerRotation++;
            if (dealerRotation > 1) {
                dealerRotation = 0;
                windRound++;
                if (windRound == 4) {
                    windRound = 0;
                }
            }
        }
    }

    /**
     * Counts the copies of tile still in the wall. Because the wall stays sorted, the copies sit
     * together and the scan returns at the end of their run. Example: in 30, 30, 31 it returns 2
     * when it sees the 31; a tile not in the wall gives 0.
     */
    public final int countInWall(int tile) {
        int count = 0;
        for (int i = 1; i <= wall[0]; i++) {
            if (wall[i] == tile) {
                count++;
                if (wall[i + 1] != tile) {
                    return count;
                }
            }
        }
        return count;
    }

    /**
     * Takes a random tile out of the wall and closes the gap so the wall keeps its order. The hand
     * runs out once 10 or fewer tiles remain or either seat has 28 discards; then errorFlag is set
     * and -1 returned.
     */
    private int drawTileFromWall() {
        if (wall[0] > 10 && discards[0][0] < 28 && discards[0][1] < 28) {
            int index = gameView.randomInt(1, wall[0]);
            short tile = wall[index];
            wall[0]--;
            for (int i = index; i <= wall[0]; i++) {
                wall[i] = wall[i + 1];
            }
            return tile;
        }
        errorFlag = true;
        return -1;
    }

    /**
     * Sorts one seat's slots from and to ascending, both ends included. Callers start at handCount
     * so the negative kong markers in meld slots stay put, and pass 12 to leave slot 13 out or 13
     * to sort all fourteen.
     */
    public final void sortRange(int seat, int from, int to) {
        for (int i = from; i < to; i++) {
            for (int j = i + 1; j < to + 1; j++) {
                if (hand[i][seat] > hand[j][seat]) {
                    int tile = hand[i][seat];
                    hand[i][seat] = hand[j][seat];
                    hand[j][seat] = tile;
                }
            }
        }
    }

    // seat 5 searches the meld scan instead of a hand
    public final int countInRange(int seat, int value, int startIdx, int endIdx) {
        // Both ends are inclusive; callers pass 13 to include the drawn slot or 12 to leave it
        // out.
        int count = 0;
        if (seat == 5) {
            for (int i = startIdx; i <= endIdx; i++) {
                if (melds[i] == value) {
                    count++;
                }
            }
            return count;
        }
        for (int i = startIdx; i <= endIdx; i++) {
            if (hand[i][seat] == value) {
                count++;
            }
        }
        return count;
    }

    /**
     * First slot from startIdx to endIdx, both inclusive, holding value, or -1; seat 5 searches
     * melds as countInRange does.
     */
    public final int indexOfInRange(int seat, int value, int startIdx, int endIdx) {
        if (seat == 5) {
            for (int i = startIdx; i <= endIdx; i++) {
                if (melds[i] == value) {
                    return i;
                }
            }
            return -1;
        }
        for (int i = startIdx; i <= endIdx; i++) {
            if (hand[i][seat] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Claims the newest discard of currentSeat as an exposed pung for player. The two held copies
     * are swapped into the first two concealed slots, the concealed slots above move up one into
     * slot 13, and the three meld slots get the tile. The claimer then holds fourteen tiles, must
     * discard, and takes the turn.
     */
    private void formPung(int player) {
        int tile = discards[discards[0][currentSeat]][currentSeat];
        for (int i = handCount[player]; i <= 12; i++) {
            if (hand[i][player] == tile) {
                hand[i][player] = hand[handCount[player]][player];
                break;
            }
        }
        for (int i = handCount[player] + 1; i <= 12; i++) {
            if (hand[i][player] == tile) {
                hand[i][player] = hand[handCount[player] + 1][player];
                break;
            }
        }
        for (int i = 12; i >= handCount[player] + 2; i--) {
            hand[i + 1][player] = hand[i][player];
        }
        hand[handCount[player] + 2][player] = tile;
        hand[handCount[player] + 1][player] = tile;
        hand[handCount[player]][player] = tile;
        handCount[player] += 3;
        sortRange(player, handCount[player], 13);
        tileDrawn = 1;
        discards[0][currentSeat]--;
        currentSeat = player;
    }

    // an exposed kong keeps -10 in the middle slot of its meld
    private void formKong(int player) {
        // The three held copies are pulled into the first three concealed slots and rewritten as
        // tile, -10, tile. tileDrawn 0 makes the claimer draw a replacement before it discards,
        // and slot 13 stays out of the sort since it is not part of the hand while tileDrawn is 0.
        int tile = discards[discards[0][currentSeat]][currentSeat];
        for (int i = handCount[player]; i <= 12; i++) {
            if (hand[i][player] == tile) {
                hand[i][player] = hand[handCount[player]][player];
                break;
            }
        }
        for (int i = handCount[player] + 1; i <= 12; i++) {
            if (hand[i][player] == tile) {
                hand[i][player] = hand[handCount[player] + 1][player];
                break;
            }
        }
        for (int i = handCount[player] + 2; i <= 12; i++) {
            if (hand[i][player] == tile) {
                hand[i][player] = hand[handCount[player] + 2][player];
                break;
            }
        }
        hand[handCount[player] + 2][player] = tile;
        hand[handCount[player]][player] = tile;
        hand[handCount[player] + 1][player] = -10;
        handCount[player] += 3;
        sortRange(player, handCount[player], 12);
        tileDrawn = 0;
        discards[0][currentSeat]--;
        currentSeat = player;
    }

    /**
     * Builds a chow for player from the newest discard of currentSeat. If only one chow fits it is
     * made at once. If several fit, chowCandidates is filled and completed stays false, so nothing
     * else changes until the player picks.
     */
    private void offerChows(int player) {
        boolean completed = true;
        int tile = discards[discards[0][currentSeat]][currentSeat];
        if (tile < 30) {
            boolean hasMinusTwo = false;
            boolean hasMinusOne = false;
            boolean hasPlusOne = false;
            boolean hasPlusTwo = false;
            for (int i = handCount[player]; i < 13; i++) {
                int value = hand[i][player];
                // The rank guards keep neighbours in the same suit. Example: for discard 20, a
                // held 18 differs by 2, but rank 0 is not above 1, so it does not count.
                if (tile % 10 > 1 && tile - value == 2) {
                    hasMinusTwo = true;
                }
                if (tile % 10 > 0 && tile - value == 1) {
                    hasMinusOne = true;
                }
                if (tile % 10 < 8 && value - tile == 1) {
                    hasPlusOne = true;
                }
                if (tile % 10 < 7 && value - tile == 2) {
                    hasPlusTwo = true;
                }
            }
            // Holding tile - 2, tile - 1 and tile + 1 gives three options, four when tile + 2 is
            // also held. Holding tile - 1, tile + 1 and tile + 2 gives three; any other fit has a
            // single chow.
            if (hasMinusTwo && hasMinusOne) {
                if (hasPlusOne) {
                    // several chows are possible, the player picks one
                    chowCandidates[0] = 3;
                    chowCandidates[1] = tile - 2;
                    chowCandidates[2] = tile - 1;
                    chowCandidates[3] = tile + 1;
                    if (hasPlusTwo) {
                        chowCandidates[0]++;
                        chowCandidates[4] = tile + 2;
                    }
                    completed = false;
                } else {
                    makeRoomForChow(player, tile - 2, tile - 1);
                    hand[handCount[player]][player] = tile - 2;
                    hand[handCount[player] + 1][player] = tile - 1;
                    hand[handCount[player] + 2][player] = tile;
                }
            } else if (hasMinusOne && hasPlusOne) {
                if (hasPlusTwo) {
                    chowCandidates[0] = 3;
                    chowCandidates[1] = tile - 1;
                    chowCandidates[2] = tile + 1;
                    chowCandidates[3] = tile + 2;
                    completed = false;
                } else {
                    makeRoomForChow(player, tile - 1, tile + 1);
                    hand[handCount[player]][player] = tile - 1;
                    hand[handCount[player] + 1][player] = tile;
                    hand[handCount[player] + 2][player] = tile + 1;
                }
            } else if (hasPlusOne && hasPlusTwo) {
                makeRoomForChow(player, tile + 1, tile + 2);
                hand[handCount[player]][player] = tile;
                hand[handCount[player] + 1][player] = tile + 1;
                hand[handCount[player] + 2][player] = tile + 2;
            }
        }
        // A finished chow leaves the claimer with fourteen tiles to discard from and returns play
        // to phase 4.
        if (completed) {
            handCount[player] += 3;
            sortRange(player, handCount[player], 13);
            tileDrawn = 1;
            discards[0][currentSeat]--;
            currentSeat = player;
            phase = 4;
        }
    }

    /**
     * Shifts the concealed slots up one into slot 13, then swaps the first copy of first into
     * handCount + 1 and the first copy of second into handCount + 2; the caller then overwrites
     * the three meld slots. Setting i to 100 ends each search after one swap. The search starts
     * above handCount because after the shift that slot's tile also sits at handCount + 1.
     */
    private void makeRoomForChow(int player, int first, int second) {
        for (int i = 13; i > handCount[player]; i--) {
            hand[i][player] = hand[i - 1][player];
        }
        for (int i = handCount[player] + 1; i < 14; i++) {
            if (hand[i][player] == first) {
                hand[i][player] = hand[handCount[player] + 1][player];
                i = 100;
            }
        }
        for (int i = handCount[player] + 2; i < 14; i++) {
            if (hand[i][player] == second) {
                hand[i][player] = hand[handCount[player] + 2][player];
                i = 100;
            }
        }
    }

    // a concealed kong is stored as -1, tile, -11; an added kong marks the pung's middle slot with -10
    private void formHandKong(int player) {
        // Tries a concealed kong first, then an added kong on an exposed pung.
        int kongTile = -1;
        boolean found = false;
        // Starting positions stop at 10: of four copies in slots handCount to 13, at most three
        // fit in 11 to 13, so one always lies at 10 or below.
        for (int i = handCount[player]; i <= 10; i++) {
            if (countInRange(player, hand[i][player], handCount[player], 13) == 4) {
                kongTile = hand[i][player];
                found = true;
                break;
            }
        }
        if (found) {
            // Three copies go to the meld slots, and the fourth is replaced by the drawn tile from
            // slot 13, keeping the concealed part whole.
            for (int i = handCount[player]; i <= 12; i++) {
                if (hand[i][player] == kongTile) {
                    hand[i][player] = hand[handCount[player]][player];
                    break;
                }
            }
            for (int i = handCount[player] + 1; i <= 12; i++) {
                if (hand[i][player] == kongTile) {
                    hand[i][player] = hand[handCount[player] + 1][player];
                    break;
                }
            }
            for (int i = handCount[player] + 2; i <= 12; i++) {
                if (hand[i][player] == kongTile) {
                    hand[i][player] = hand[handCount[player] + 2][player];
                    break;
                }
            }
            for (int i = handCount[player] + 3; i <= 12; i++) {
                if (hand[i][player] == kongTile) {
                    hand[i][player] = hand[13][player];
                    break;
                }
            }
            hand[handCount[player]][player] = -1;
            hand[handCount[player] + 1][player] = kongTile;
            hand[handCount[player] + 2][player] = -11;
            handCount[player] += 3;
        } else {
            // Added kong: an exposed pung whose tile has exactly one more copy among the concealed
            // and drawn slots.
            for (int i = 0; i <= handCount[player]; i += 3) {
                if (hand[i][player] == hand[i + 1][player] && hand[i][player] == hand[i + 2][player] && countInRange(player, hand[i][player], handCount[player], 13) == 1) {
                    kongTile = hand[i][player];
                    found = true;
                    break;
                }
            }
            if (found) {
                // The pung's middle slot becomes -10, and the concealed copy is replaced by the
                // drawn tile.
                hand[indexOfInRange(player, kongTile, 0, handCount[player] - 2) + 1][player] = -10;
                for (int i = handCount[player]; i <= 12; i++) {
                    if (hand[i][player] == kongTile) {
                        hand[i][player] = hand[13][player];
                        break;
                    }
                }
            }
        }
        // tileDrawn 0 makes this seat draw a replacement next; the sort leaves slot 13 out.
        sortRange(player, handCount[player], 12);
        tileDrawn = 0;
    }

    /**
     * Records player as winner and lays out the winning hand in melds for scoring. On a win from a
     * discard (tileDrawn 0) the discard is written into slot 13. tileDrawn 1 afterwards keeps slot
     * 13 drawn on the table.
     */
    private void declareWin(int player) {
        winnerSeat = player;
        prepareMeldScan(player);
        // Phase 20 makes drawPlayArea draw the table once and move to phase 30, which
        // drawGameScreen turns into the result screen.
        phase = 20;
        isSelfDraw = true;
        if (tileDrawn == 0) {
            isSelfDraw = false;
            hand[13][player] = discards[discards[0][currentSeat]][currentSeat];
        }
        currentSeat = player;
        tileDrawn = 1;
    }

    /**
     * Returns the seat, other than the discarder, that can win on the newest discard, or -1. For
     * seat 0 it only opens the win option (canWin, phase 10).
     */
    private int findClaimSeat() {
        // Only the seat that did not discard is tested, since each test excludes currentSeat.
        canWin = false;
        int tile = discards[discards[0][currentSeat]][currentSeat];
        if (currentSeat != 0 && canWinWith(0, tile)) {
            phase = 10;
            canWin = true;
            return 0;
        }
        if (currentSeat != 1 && canWinWith(1, tile)) {
            return 1;
        }
        return -1;
    }

    /**
     * Tests whether player wins with tile placed in slot 13. The shape tests sort and swap slots
     * in place, so all fourteen slots are saved first and restored before returning, while tile
     * stays in slot 13.
     */
    private boolean canWinWith(int player, int tile) {
        // The shape fields tell computeScore about this hand only, not one declined before.
        isSevenPairs = isThirteenOrphans = isScatteredHand = false;
        hand[13][player] = tile;
        probeTile = tile;
        int[] saved = new int[14];
        for (int i = 0; i <= 13; i++) {
            saved[i] = hand[i][player];
        }
        boolean special = false;
        boolean wins;
        if (isSevenPairs(player)) {
            wins = true;
            special = true;
        } else if (isThirteenOrphans(player)) {
            wins = true;
            special = true;
        } else if (fanChecker.isSpecialWin(player)) {
            wins = true;
            special = true;
        } else {
            wins = checkWinShape(player, handCount[player], false);
        }
        int count = 0;
        // For a standard win, the number of concealed melds entries, from handCount on, equal to
        // probeTile picks winPatternCode: 1 gives 2, 2 gives 1, 3 gives 3 unless the pair holds it
        // (then 4), and 4 gives 4. Example: tile 15 only in the chow 14, 15, 16 gives 2.
        if (wins && !special) {
            for (int i = handCount[player]; i < melds.length; i++) {
                if (probeTile == melds[i]) {
                    count++;
                }
            }
            if (count == 1) {
                winPatternCode = 2;
            } else if (count == 2) {
                winPatternCode = 1;
            } else if (count == 3) {
                if (melds[12] != probeTile && melds[13] != probeTile) {
                    winPatternCode = 3;
                } else {
                    winPatternCode = 4;
                }
            } else if (count == 4) {
                winPatternCode = 4;
            }
        }
        for (int i = 0; i <= 13; i++) {
            hand[i][player] = saved[i];
        }
        return wins;
    }

    /**
     * Checks whether the seat after the discarder can chow the newest discard; honour tiles never
     * form chows.
     */
    private boolean canClaimSequence() {
        int tile = discards[discards[0][currentSeat]][currentSeat];
        if (tile >= 30) {
            return false;
        }
        // With two seats the next seat is 0 after seat 1 and 1 after seat 0.
        int seat = currentSeat >= 1 ? 0 : currentSeat + 1;
        boolean hasMinusTwo = false;
        boolean hasMinusOne = false;
        boolean hasPlusOne = false;
        boolean hasPlusTwo = false;
        boolean hasSame = false;
        for (int i = handCount[seat]; i < 13; i++) {
            int value = hand[i][seat];
            // The same rank guards as offerChows keep every neighbour in the discard's suit.
            if (tile % 10 > 1 && tile - value == 2) {
                hasMinusTwo = true;
            }
            if (tile % 10 > 0 && tile - value == 1) {
                hasMinusOne = true;
            }
            if (tile % 10 < 8 && value - tile == 1) {
                hasPlusOne = true;
            }
            if (tile % 10 < 7 && value - tile == 2) {
                hasPlusTwo = true;
            }
            if (tile == value) {
                hasSame = true;
            }
        }
        // Seat 0 gets the chow option (canChow, phase 10) when seat 1 discarded. Seat 1 queues a
        // chow on seat 0's discard only if it holds no copy of that tile.
        if (hasMinusTwo && hasMinusOne || hasMinusOne && hasPlusOne || hasPlusOne && hasPlusTwo) {
            if (currentSeat == 1) {
                phase = 10;
                canChow = true;
                return true;
            }
            if (!hasSame) {
                actionType = 4;
                claimSeat = currentSeat + 1;
                actionBanner = 1;
                return true;
            }
        }
        return false;
    }

    /**
     * Looks for a seat, other than the discarder, holding three concealed copies of the newest
     * discard, with slot 13 left out. The player gets both kong and pung, since three copies allow
     * either; the computer's kong is queued only when nobody is winning on this discard.
     */
    private boolean checkKongClaim(int winSeat) {
        int opponent = -1;
        for (int seat = 0; seat <= 1; seat++) {
            if (seat != currentSeat && countInRange(seat, discards[discards[0][currentSeat]][currentSeat], handCount[seat], 12) == 3) {
                opponent = seat;
            }
        }
        if (opponent == 0) {
            phase = 10;
            canKong = true;
            canPong = true;
            return true;
        }
        if (winSeat == -1 && !canWin && opponent != -1) {
            actionType = 2;
            claimSeat = opponent;
            actionBanner = 3;
            return true;
        }
        return false;
    }

    /**
     * Like checkKongClaim, but for exactly two copies, so a seat holding three is left to the kong
     * test.
     */
    private boolean checkPongClaim(int winSeat) {
        int opponent = -1;
        int targetTile = discards[discards[0][currentSeat]][currentSeat];
        for (int seat = 0; seat <= 1; seat++) {
            if (seat != currentSeat && countInRange(seat, targetTile, handCount[seat], 12) == 2) {
                opponent = seat;
            }
        }
        if (opponent == 0) {
            phase = 10;
            canPong = true;
            return true;
        }
        if (winSeat == -1 && !canWin && opponent != -1) {
            actionType = 1;
            claimSeat = opponent;
            actionBanner = 2;
            return true;
        }
        return false;
    }

    /**
     * True when the seat to move can kong from its hand: four copies among the concealed and drawn
     * slots, or an exposed pung whose fourth tile it holds. The tests match those formHandKong
     * uses to build the kong.
     */
    private boolean canClaimKongSelf() {
        for (int i = handCount[currentSeat]; i <= 10; i++) {
            if (countInRange(currentSeat, hand[i][currentSeat], handCount[currentSeat], 13) == 4) {
                return true;
            }
        }
        for (int i = 0; i < handCount[currentSeat]; i += 3) {
            if (hand[i][currentSeat] == hand[i + 1][currentSeat] && hand[i][currentSeat] == hand[i + 2][currentSeat] && countInRange(currentSeat, hand[i][currentSeat], handCount[currentSeat], 13) == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Like canWinWith, but for the tile already in slot 13 of the seat to move. It sets drawnTile
     * and drawWinPatternCode by the same rule and restores the hand afterwards.
     */
    private boolean canSelfWin() {
        isSevenPairs = isThirteenOrphans = isScatteredHand = false;
        drawnTile = hand[13][currentSeat];
        int[] saved = new int[14];
        for (int i = 0; i <= 13; i++) {
            saved[i] = hand[i][currentSeat];
        }
        boolean special = false;
        boolean wins;
        if (isSevenPairs(currentSeat)) {
            wins = true;
            special = true;
        } else if (isThirteenOrphans(currentSeat)) {
            wins = true;
            special = true;
        } else if (fanChecker.isSpecialWin(currentSeat)) {
            wins = true;
            special = true;
        } else {
            wins = checkWinShape(currentSeat, handCount[currentSeat], false);
        }
        int count = 0;
        if (wins && !special) {
            for (int i = handCount[currentSeat]; i < melds.length; i++) {
                if (drawnTile == melds[i]) {
                    count++;
                }
            }
            if (count == 1) {
                drawWinPatternCode = 2;
            } else if (count == 2) {
                drawWinPatternCode = 1;
            } else if (count == 3) {
                if (melds[12] != drawnTile && melds[13] != drawnTile) {
                    drawWinPatternCode = 3;
                } else {
                    drawWinPatternCode = 4;
                }
            } else if (count == 4) {
                drawWinPatternCode = 4;
            }
        }
        for (int i = 0; i <= 13; i++) {
            hand[i][currentSeat] = saved[i];
        }
        return wins;
    }

    /**
     * Runs one step of the computer seat's turn each time processPendingAction calls it: a draw
     * while it holds thirteen tiles, otherwise a self-drawn win, a kong from the hand, or a
     * discard followed by the claim tests.
     */
    private void aiTurn() {
        if (tileDrawn == 0) {
            // A random result can skip this draw, leaving tileDrawn 0 so the next call tries
            // again. After one skip lastBlockedSeat equals currentSeat - 1, which turns the random
            // test off until one of the two fields changes.
            if (randomCooldown >= 20 && lastBlockedSeat != currentSeat - 1) {
                if (gameView.randomInt(0, 9) == 5) {
                    randomCooldown = 0;
                    lastBlockedSeat = currentSeat - 1;
                    return;
                }
                tileDrawn = 1;
                hand[13][currentSeat] = drawTileFromWall();
                return;
            }
            tileDrawn = 1;
            hand[13][currentSeat] = drawTileFromWall();
            return;
        }
        if (canSelfWin()) {
            // A self-drawn win is held back while winDelay lasts, with banner 5 shown each
            // tick. dealHands sets the count to 3. The hand does not change meanwhile, so the test
            // repeats on every tick.
            if (winDelay > 0) {
                actionBanner = 5;
                winDelay--;
                return;
            }
            try {
                actionBanner = 0;
                declareWin(currentSeat);
            } catch (Exception e) {
                GameView.log("Ai Hu pai Error: " + e);
                return;
            }
        } else {
            // A kong from the hand is queued as action 3 for this seat, and aiStep -5 gives it a
            // pause before processPendingAction builds it.
            if (canClaimKongSelf()) {
                actionType = 3;
                claimSeat = currentSeat;
                actionBanner = 3;
                aiStep = -5;
                return;
            }
            // After the discard, the player's win is tested first; it opens the player's menu
            // rather than returning a seat that acts here.
            chooseDiscard();
            int winSeat = -1;
            try {
                winSeat = findClaimSeat();
            } catch (Exception e) {
                GameView.log("Ai DianPao pai Error: " + e);
            }
            boolean sequenceClaim = false;
            boolean pongClaim = false;
            boolean kongClaim = false;
            if (winSeat == -1 || winSeat == 0) {
                try {
                    pongClaim = checkPongClaim(winSeat);
                    kongClaim = checkKongClaim(winSeat);
                } catch (Exception e) {
                    GameView.log("Ai PengGang pai Error: " + e);
                }
                // currentSeat is 1 here. The chow test also runs when the player can pung or win,
                // so the chow option joins the same menu, or when nothing else was claimed.
                if (currentSeat == 1 && canPong || winSeat == 0 && currentSeat == 1 || !pongClaim && !kongClaim && winSeat == -1) {
                    sequenceClaim = canClaimSequence();
                }
            }
            if (winSeat != -1 && winSeat != 0) {
                try {
                    declareWin(winSeat);
                    return;
                } catch (Exception e) {
                    GameView.log("Ai Set Hu pai Error: " + e);
                    return;
                }
            }
            // With no player option open: if nothing was claimed the turn passes to seat 0 with
            // aiStep 0, so the player's draw follows after the usual wait; a queued claim waits
            // from aiStep -5.
            if (!canChow && !canKong && !canPong && !canWin) {
                if (!pongClaim && !kongClaim && !sequenceClaim) {
                    if (currentSeat < 1) {
                        currentSeat++;
                        return;
                    }
                    currentSeat = 0;
                    claimSeat = -1;
                    aiStep = 0;
                } else {
                    aiStep = -5;
                }
            }
        }
    }

    /**
     * Draws the player's fourteenth tile and opens whatever self kong or self win it allows; it
     * does nothing if the player already holds fourteen.
     */
    private void playerDrawTurn() {
        if (tileDrawn == 0) {
            hand[13][0] = drawTileFromWall();
            tileDrawn = 1;
            canKong = canClaimKongSelf();
            canWin = canSelfWin();
        }
    }

    /**
     * Builds the computer's queued chow, trusting canClaimSequence to have found a shape. Holding
     * tile - 1, it prefers tile - 2, tile - 1, tile and otherwise uses tile - 1, tile, tile + 1.
     * Without tile - 1 it uses tile, tile + 1, tile + 2.
     */
    private void formSequence(int player) {
        int tile = discards[discards[0][currentSeat]][currentSeat];
        boolean hasMinusTwo = false;
        boolean hasMinusOne = false;
        for (int i = handCount[player]; i < 13; i++) {
            int value = hand[i][player];
            if (tile % 10 > 1 && tile - value == 2) {
                hasMinusTwo = true;
            }
            if (tile % 10 > 0 && tile - value == 1) {
                hasMinusOne = true;
            }
        }
        // Holding tile - 1 but not tile - 2 still means tile + 1 is held, because every chow shape
        // with tile - 1 and without tile - 2 needs it. Example: discard 25 with 24 and 26 gives
        // 24, 25, 26.
        if (hasMinusOne) {
            if (hasMinusTwo) {
                for (int i = handCount[player]; i <= 12; i++) {
                    if (hand[i][player] == tile - 2) {
                        hand[i][player] = hand[handCount[player]][player];
                        break;
                    }
                }
                for (int i = handCount[player] + 1; i <= 12; i++) {
                    if (hand[i][player] == tile - 1) {
                        hand[i][player] = hand[handCount[player] + 1][player];
                        break;
                    }
                }
                hand[13][player] = hand[handCount[player] + 2][player];
                hand[handCount[player]][player] = tile - 2;
                hand[handCount[player] + 1][player] = tile - 1;
                hand[handCount[player] + 2][player] = tile;
            } else {
                for (int i = handCount[player]; i <= 12; i++) {
                    if (hand[i][player] == tile - 1) {
                        hand[i][player] = hand[handCount[player]][player];
                        break;
                    }
                }
                for (int i = handCount[player] + 1; i <= 12; i++) {
                    if (hand[i][player] == tile + 1) {
                        hand[i][player] = hand[handCount[player] + 1][player];
                        break;
                    }
                }
                hand[13][player] = hand[handCount[player] + 2][player];
                hand[handCount[player]][player] = tile - 1;
                hand[handCount[player] + 1][player] = tile;
                hand[handCount[player] + 2][player] = tile + 1;
            }
        } else {
            for (int i = handCount[player]; i <= 12; i++) {
                if (hand[i][player] == tile + 1) {
                    hand[i][player] = hand[handCount[player]][player];
                    break;
                }
            }
            for (int i = handCount[player] + 1; i <= 12; i++) {
                if (hand[i][player] == tile + 2) {
                    hand[i][player] = hand[handCount[player] + 1][player];
                    break;
                }
            }
            hand[13][player] = hand[handCount[player] + 2][player];
            hand[handCount[player]][player] = tile;
            hand[handCount[player] + 1][player] = tile + 1;
            hand[handCount[player] + 2][player] = tile + 2;
        }
        handCount[player] += 3;
        sortRange(player, handCount[player], 13);
        tileDrawn = 1;
        discards[0][currentSeat]--;
        currentSeat = player;
    }

    /**
     * Picks and makes the computer's discard, refilling the gap with slot 13. Tests run in order:
     * with four or more pairs, the tile with fewest copies left in the wall; else an off-suit tile
     * while a flush is in reach; then a lone honour; then a tile far from both neighbours; then
     * findFallbackDiscard; else the drawn slot 13.
     */
    private void chooseDiscard() {
        int pairCount = 0;
        int previous = -1;
        int suit0Count = 0;
        int suit1Count = 0;
        int suit2Count = 0;
        int honorCount = 0;
        try {
            actionCount++;
            sortRange(currentSeat, handCount[currentSeat], 13);
            // Each exposed meld adds 3 to its suit. A concealed kong starts with -1, so its tile
            // is read one slot later.
            for (int i = 0; i < handCount[currentSeat]; i += 3) {
                int index = hand[i][currentSeat] == -1 ? i + 1 : i;
                if ((previous = hand[index][currentSeat]) >= 30) {
                    honorCount += 3;
                } else if (previous >= 20) {
                    suit2Count += 3;
                } else if (previous >= 10) {
                    suit1Count += 3;
                } else {
                    suit0Count += 3;
                }
            }
            for (int i = handCount[currentSeat]; i < 14; i++) {
                if (hand[i][currentSeat] >= 30) {
                    honorCount++;
                } else if (hand[i][currentSeat] >= 20) {
                    suit2Count++;
                } else if (hand[i][currentSeat] >= 10) {
                    suit1Count++;
                } else {
                    suit0Count++;
                }
            }
            // A pair counts when two neighbouring concealed slots match and the first differs from
            // the slot before it, so three copies count once.
            for (int i = handCount[currentSeat]; i <= 12; i++) {
                if (hand[i][currentSeat] != previous && (previous = hand[i][currentSeat]) == hand[i + 1][currentSeat]) {
                    pairCount++;
                }
            }
        } catch (Exception e) {
            GameView.log("AI Da pai Error at 1:  " + e);
        }
        int discardIndex = -1;
        int fewestLeft = 100;
        int lastTile = -1;
        try {
            if (pairCount >= 4) {
                // many pairs: throw the tile with the fewest copies left in the wall
                for (int i = handCount[currentSeat]; i <= 13; i++) {
                    if (hand[i][currentSeat] != lastTile) {
                        lastTile = hand[i][currentSeat];
                        // Only the last copy in each run is scored, so each kind is checked once;
                        // 0 left cannot be beaten and ends the search.
                        if (i == 13 || lastTile != hand[i + 1][currentSeat]) {
                            int left = countInWall(lastTile);
                            if (left < fewestLeft) {
                                discardIndex = i;
                                fewestLeft = left;
                            }
                            if (fewestLeft == 0) {
                                break;
                            }
                        }
                    }
                }
            } else {
                boolean aimFullFlush = true;
                boolean aimHalfFlush = true;
                // Flush suit starts from the first exposed meld, stepping over a leading -1; with
                // no melds it is the lowest concealed tile.
                int suit = hand[hand[0][currentSeat] == -1 ? 1 : 0][currentSeat] / 10;
                // The exposed melds decide whether a flush is still open. An honour meld rules out
                // the full flush, and a meld of another suit rules out both. Kong markers are
                // skipped, since their tile stands beside them.
                for (int i = 0; i < handCount[currentSeat]; i++) {
                    if (hand[i][currentSeat] >= 30) {
                        aimFullFlush = false;
                    } else if (hand[i][currentSeat] >= 0 && hand[i][currentSeat] / 10 != suit) {
                        aimFullFlush = false;
                        aimHalfFlush = false;
                    }
                }
                // The suit with most tiles, counting melds, becomes the target. Example: suit
                // counts 6, 3, 4 with 2 honours give 6 + 2 = 8, below 10, so both flushes are
                // dropped; a count of 10 or more keeps the full flush.
                if (aimHalfFlush) {
                    suit = 0;
                    int best = suit0Count;
                    if (suit0Count < suit1Count) {
                        suit = 1;
                        best = suit1Count;
                    }
                    if (best < suit2Count) {
                        suit = 2;
                        best = suit2Count;
                    }
                    if (best + honorCount < 10) {
                        aimHalfFlush = false;
                        aimFullFlush = false;
                    } else if (best < 10) {
                        aimFullFlush = false;
                    }
                }
                // Half flush keeps honours, so the first suited tile outside the target suit goes.
                if (aimHalfFlush) {
                    for (int i = handCount[currentSeat]; i <= 13; i++) {
                        if (hand[i][currentSeat] < 30 && hand[i][currentSeat] / 10 != suit) {
                            discardIndex = i;
                            break;
                        }
                    }
                }
                // Full flush drops honours too, since an honour divided by 10 gives 3, which is
                // never the suit.
                if (aimFullFlush && discardIndex == -1) {
                    for (int i = handCount[currentSeat]; i <= 13; i++) {
                        if (hand[i][currentSeat] / 10 != suit) {
                            discardIndex = i;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            GameView.log("AI Da pai Error at 2:  " + e);
        }
        try {
            if (discardIndex == -1) {
                // a lone honour tile
                for (int i = handCount[currentSeat] + 1; i <= 13; i++) {
                    // Starting one above handCount lets every test read slot i - 1; slot 13 only
                    // has to differ from slot 12.
                    if (hand[i][currentSeat] >= 30 && (i == 13 && hand[i][currentSeat] != hand[i - 1][currentSeat]
                            || i < 13 && hand[i][currentSeat] != hand[i - 1][currentSeat] && hand[i][currentSeat] != hand[i + 1][currentSeat])) {
                        discardIndex = i;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            GameView.log("AI Da pai Error at 3:  " + e);
        }
        try {
            if (discardIndex == -1) {
                // A tile more than 2 from both neighbours goes. Example: in 3, 4, 9, 12 the 9 is
                // isolated since 9 < 12 - 2 and 9 > 4 + 2. A match stops the scan only when its
                // rank is 0 or it is tile 8, so otherwise the last match is used.
                for (int i = handCount[currentSeat]; i < 13; i++) {
                    if (i == handCount[currentSeat] && hand[i][currentSeat] < hand[i + 1][currentSeat] - 2
                            || i > 0 && i == 13 && hand[i][currentSeat] > hand[i - 1][currentSeat] + 2
                            || i > 0 && hand[i][currentSeat] < hand[i + 1][currentSeat] - 2 && hand[i][currentSeat] > hand[i - 1][currentSeat] + 2) {
                        discardIndex = i;
                        if (hand[i][currentSeat] % 10 == 0 || hand[i][currentSeat] == 8) {
                            break;
                        }
                    }
                }
            }
            if (discardIndex == -1) {
                // Same scan with a gap of more than 1, catching tiles with no neighbour one or two
                // away.
                for (int i = handCount[currentSeat]; i < 13; i++) {
                    if (i == handCount[currentSeat] && hand[i][currentSeat] < hand[i + 1][currentSeat] - 1 || i == 13 && hand[i][currentSeat] > hand[i - 1][currentSeat] + 1
                            || hand[i][currentSeat] < hand[i + 1][currentSeat] - 1 && hand[i][currentSeat] > hand[i - 1][currentSeat] + 1) {
                        discardIndex = i;
                        if (hand[i][currentSeat] % 10 == 0 || hand[i][currentSeat] == 8) {
                            break;
                        }
                    }
                }
            }
            if (discardIndex == -1) {
                discardIndex = findFallbackDiscard(currentSeat);
            }
        } catch (Exception e) {
            discardIndex = -1;
        }
        // Any exception in these searches leaves discardIndex at -1, and any value outside 0 to 13
        // becomes the drawn slot 13.
        if (discardIndex < 0 || discardIndex > 13) {
            discardIndex = 13;
        }
        // The discard goes on this seat's pile and the drawn tile takes its slot; tileDrawn 0
        // opens the discard to claims.
        discards[0][currentSeat]++;
        discards[discards[0][currentSeat]][currentSeat] = hand[discardIndex][currentSeat];
        hand[discardIndex][currentSeat] = hand[13][currentSeat];
        sortRange(currentSeat, handCount[currentSeat], 12);
        tileDrawn = 0;
    }

    /**
     * Looks for a pair or two-tile run to break when nothing simpler fits. Pairs set apart from
     * their neighbours are counted, and with two or more the slot of the last one is returned.
     * Otherwise adjacent runs of two are counted the same way. It returns -1 when neither reaches
     * two.
     */
    private int findFallbackDiscard(int seat) {
        int previous = hand[handCount[seat]][seat];
        int pairCount = 0;
        int index = -1;
        int start = handCount[seat];
        if (hand[start][seat] == hand[start + 1][seat] && hand[start][seat] < hand[start + 2][seat] - 1) {
            pairCount = 1;
        }
        for (int i = start + 1; i <= 11; i++) {
            if (hand[i][seat] != previous && hand[i][seat] == hand[i + 1][seat] && hand[i][seat] < hand[i + 2][seat] - 1
                    && hand[i][seat] > hand[i - 1][seat] + 1) {
                pairCount++;
                index = i;
            }
            previous = hand[i][seat];
        }
        if (hand[11][seat] < hand[12][seat] - 1 && hand[12][seat] == hand[13][seat]) {
            pairCount++;
            index = 13;
        }
        if (pairCount >= 2) {
            return index;
        }
        int runCount = 0;
        if (hand[start][seat] == hand[start + 1][seat] - 1 && hand[start][seat] < hand[start + 2][seat] - 2) {
            runCount = 1;
        }
        for (int i = start + 1; i <= 11; i++) {
            if (hand[i][seat] > hand[i - 1][seat] + 1 && hand[i][seat] == hand[i + 1][seat] - 1 && hand[i][seat] < hand[i + 2][seat] - 2) {
                runCount++;
                index = i;
            }
        }
        if (hand[11][seat] < hand[12][seat] - 1 && hand[12][seat] == hand[13][seat] - 1) {
            runCount++;
            index = 12;
        }
        if (runCount >= 2) {
            return index;
        }
        return -1;
    }

    /**
     * Drives play between keys, one step per call. Outside a claim it runs the next turn after a
     * short wait; a queued claim is applied after a longer one. Nothing runs outside phase 4 or
     * while the player holds fourteen tiles and must choose a discard.
     */
    private void processPendingAction() {
        if (phase == 4 && claimSeat == -1 && (currentSeat != 0 || tileDrawn != 1)) {
            // aiStep rises one per call, and the turn runs on the call that finds it at 5, then
            // resets to 0. From 0 that is every sixth call, and from -5 the eleventh.
            if (aiStep == 5) {
                if (currentSeat != 0) {
                    aiTurn();
                } else {
                    playerDrawTurn();
                }
                aiStep = 0;
            } else {
                aiStep++;
            }
            return;
        }
        if (claimSeat < 0) {
            return;
        }
        // A claim runs once aiStep reaches 10, so one queued with aiStep -5 waits 15 calls.
        if (aiStep == 10) {
            actionBanner = 0;
            int tile = discards[discards[0][currentSeat]][currentSeat];
            // Action 1 is a pung, 2 a kong on a discard, 3 a kong from the hand and 4 a chow. None
            // is applied while canChow is set.
            if (actionType == 1 && !canChow) {
                // Inline pung for the claimer: the discard leaves the river, two held copies move
                // toward the first concealed slots, the tile displaced from start + 2 is parked in
                // slot 13, and the discard is written three times. tileDrawn 1 then makes the
                // claimer discard.
                discards[0][currentSeat]--;
                currentSeat = claimSeat;
                int start = handCount[currentSeat];
                hand[13][currentSeat] = tile;
                for (int i = start; i <= 12; i++) {
                    if (hand[i][currentSeat] == tile) {
                        hand[i][currentSeat] = hand[start][currentSeat];
                        break;
                    }
                }
                for (int i = handCount[currentSeat]; i <= 12; i++) {
                    if (hand[i][currentSeat] == tile) {
                        hand[i][currentSeat] = hand[start + 1][currentSeat];
                        break;
                    }
                }
                hand[13][currentSeat] = hand[start + 2][currentSeat];
                hand[start][currentSeat] = tile;
                hand[start + 1][currentSeat] = tile;
                hand[start + 2][currentSeat] = tile;
                handCount[currentSeat] += 3;
                tileDrawn = 1;
            } else if (actionType == 2 && !canChow) {
                formKong(claimSeat);
                tileDrawn = 0;
            } else if (actionType == 3 && !canChow) {
                formHandKong(claimSeat);
                tileDrawn = 0;
            } else if (actionType == 4 && !canChow) {
                formSequence(claimSeat);
                tileDrawn = 1;
            }
            // After any claim the queue empties and the claimer's next step waits from aiStep -5.
            claimSeat = -1;
            aiStep = -5;
            phase = 4;
            actionType = 0;
            return;
        }
        aiStep++;
    }

    /**
     * Draws value as digits + 1 glyphs, 11 pixels apart, each glyph a 12-pixel cell of
     * digitSprite. Places where the rest is below the place value use cell 0. Example: 345 with
     * digits 3 gives place 3 cell 0, place 2 cell 36 (rest 45), place 1 cell 48 (rest 5), place 0
     * cell 60.
     */
    private void drawDigits(int value, int digits, int x, int y) {
        int rest = value;
        for (int place = digits; place >= 0; place--) {
            if (rest < powerOfTen(place)) {
                gameView.drawSprite(x + 11 * (digits - place), y, 12, 12, 0, 0, digitSprite);
            } else {
                gameView.drawSprite(x + 11 * (digits - place), y, 12, 12, rest / powerOfTen(place) * 12, 0, digitSprite);
                rest -= rest / powerOfTen(place) * powerOfTen(place);
            }
        }
    }

    /**
     * 10 to the exponent by repeated multiplication; 0 gives 1.
     */
    private static int powerOfTen(int exponent) {
        int result = 1;
        for (int i = 0; i < exponent; i++) {
            result *= 10;
        }
        return result;
    }

    /**
     * Fills the play band from y 150 down and lays the top and bottom banners over the 240 by 320
     * screen.
     */
    private void drawBackground() {
        graphics.setColor(7254054);
        graphics.fillRect(0, 150, 240, 170);
        gameView.drawSprite(0, 0, topBanner.width, topBanner.height, 0, 0, topBanner);
        gameView.drawSprite(0, 320 - bottomBanner.height, bottomBanner.width, bottomBanner.height, 0, 0, bottomBanner);
    }

    /**
     * Advances both frame counters and draws the frame for the current state. Play, pause and
     * result states also step processPendingAction, so turns move on inside drawing.
     */
    public final void update() {
        index++;
        frameTimer++;
        // The result state draws its own background, or the score screen in its place.
        if (state != 17) {
            drawBackground();
            graphics.setColor(16751616);
        }
        switch (state) {
            case 3:
                drawGameScreen();
                return;
            case 8:
                // Play goes on behind the pause menu: queued turns and claims still advance.
                drawDigits(GameData.coins, 6, 34, 154);
                processPendingAction();
                drawPlayArea();
                drawActionIcon();
                drawPauseMenu();
                graphics.setColor(16751616);
                return;
            // Picture prompt: loadState 0 picks the first of two fixed messages and any other
            // value the second, wrapped to 230 pixels and drawn 15 pixels apart.
            case 9: {
                graphics.setColor(16492108);
                graphics.fillRect(0, 0, 240, 320);
                gameView.drawSprite(0, 0, dialogBackground.width, dialogBackground.height, 0, 0, dialogBackground);
                gameView.drawOutlinedText("\u786e\u5b9a", 15, 304, 15721956, 9787418, Graphics.TOP | Graphics.HCENTER, gameView.smallFont);
                gameView.drawOutlinedText("\u8fd4\u56de", 225, 304, 15721956, 9787418, Graphics.TOP | Graphics.HCENTER, gameView.smallFont);
                String text = GameData.loadState == 0
                        ? "\u9999\u8273\u7f8e\u5973\u56fe\u7247\u4e0b\u8f7d\u4e2d\n \u6bcf\u5f20\u7f8e\u56fe2\u5757 "
                        : "\u56fe\u7247\u52a0\u8f7d\u4e2d\uff0e\uff0e\uff0e\uff0e\uff0e";
                graphics.setFont(gameView.smallFont);
                graphics.setColor(16711680);
                String[] lines = GameView.wrapText(text, 230, gameView.smallFont);
                for (int i = 0; i < lines.length; i++) {
                    graphics.drawString(lines[i], 120, -15 + 15 * i + 160, Graphics.TOP | Graphics.HCENTER);
                }
                return;
            }
            case 11:
                drawContinueScreen();
                break;
            // Deal animation, with aiStep counting its frames. After 15 frames phase goes from 3
            // to 4, both hands are sorted without slot 13, and a dealing player gets any self kong
            // or win options at once.
            case 15:
                drawDigits(GameData.coins, 6, 34, 180);
                aiStep++;
                drawPlayerHandAnim();
                if (aiStep >= 15) {
                    phase++;
                    aiStep = 0;
                    sortRange(0, handCount[0], 12);
                    sortRange(1, handCount[1], 12);
                    if (currentSeat == 0) {
                        canKong = canClaimKongSelf();
                        canWin = canSelfWin();
                    }
                    // Timers restart so no claim icon shows from the previous hand.
                    frameTimer = 20;
                    lastTimerMark = 0L;
                    state = 3;
                    return;
                }
                break;
            case 17:
                drawResultScreen();
                return;
            default:
                break;
        }
    }

    /**
     * Draws the picture taken in keyPressed over a full-screen fill, with a label at the bottom
     * left.
     */
    private void drawContinueScreen() {
        graphics.setColor(16492108);
        graphics.fillRect(0, 0, 240, 320);
        gameView.drawImage(0, 0, pictureImage.getWidth(), pictureImage.getHeight(), 0, 0, pictureImage);
        gameView.drawOutlinedText("\u7ee7\u7eed", 12, 304, 15721956, 9787418, Graphics.TOP | Graphics.HCENTER, gameView.smallFont);
    }

    /**
     * Result state: the winning table stays up until frameTimer passes the delay, then either a
     * new deal or the score screen follows.
     */
    private void drawResultScreen() {
        // frameTimer rises twice per frame here (in update and below), starting from 20. It
        // passes 50 on the 16th frame, or 35 on the 9th when seat 1 won. A hand won by seat 1 goes
        // straight to the next deal, and only a player win shows the score screen.
        int delay = 50;
        if (winnerSeat == 1) {
            delay = 35;
        }
        if (frameTimer > delay) {
            if (winnerSeat != 0) {
                advanceDealer();
                resetGame();
                return;
            }
            drawScoreScreen(graphics, true);
            return;
        }
        // Until then the table stays up and queued actions keep running.
        drawBackground();
        processPendingAction();
        drawPlayArea();
        drawActionIcon();
        if (actionBanner != 0) {
            drawActionBanner();
        }
        frameTimer++;
    }

    /**
     * Play state: draws the coins, steps play, draws the table and hands over to the result state
     * once a win has been drawn.
     */
    private void drawGameScreen() {
        drawDigits(GameData.coins, 6, 34, 180);
        processPendingAction();
        drawPlayArea();
        drawActionIcon();
        // Phase 30 means drawPlayArea has shown the winning table, so this hands over to the
        // result state.
        if (phase == 30) {
            drawTable();
            // After a win on the player's discard, banner 4 shows while winDelay counts down.
            if (wonOnPlayerDiscard) {
                if (winDelay > 0) {
                    actionBanner = 4;
                    winDelay--;
                } else {
                    actionBanner = 0;
                    frameTimer = 20;
                    state = 17;
                }
            } else {
                actionBanner = 0;
                frameTimer = 20;
                state = 17;
            }
        }
        if (actionBanner != 0) {
            drawActionBanner();
        }
        // errorFlag after an empty wall ends the hand as phase 100, and winnerSeat -1 keeps the
        // dealer in advanceDealer.
        if (errorFlag) {
            phase = 100;
            drawDialog();
            winnerSeat = -1;
        }
        // A fixed hint line scrolls along the bottom, moved by index each frame.
        String text = "\u5c0f\u63d0\u793a\uff1a\u6bcf\u8d62\u4e00\u5c40\uff0c\u5c31\u6709\u673a\u4f1a\u83b7\u53d6\u4e00\u5f20\u7f8e\u5973\u56fe\u7247";
        graphics.setColor(0);
        gameView.drawScrollText(text, 5, 291, 230, index, gameView.smallFont, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Shows the player's dealt tiles four at a time. Example: aiStep 4 gives (4 / 3 + 1) * 4 = 8
     * tiles, and from aiStep 9 the 16 is capped at 14; the opponent's row grows with it.
     */
    private void drawPlayerHandAnim() {
        int dealt = (aiStep / 3 + 1) * 4;
        int shown = dealt > 14 ? 14 : dealt;
        for (int i = 0; i < shown; i++) {
            if (i < 13) {
                drawTileFace(hand[i][0], i * 12, 151, false);
            }
            int x = i == 13 ? 2 : 160 - i * 12;
            if (i < 13) {
                gameView.drawSprite(x, 7, 12, 21, 84, 63, tileFaces);
            }
        }
    }

    /**
     * Draws one of the player's tiles from the 12 by 21 cell at rank, suit. A selected tile uses
     * the larger 18 by 29 cells and a frame.
     */
    private void drawTileFace(int tileIndex, int x, int y, boolean selected) {
        int suit = tileIndex / 10;
        int value = tileIndex % 10;
        // Values no tile encoding produces set errorFlag, the same flag an empty wall sets, so
        // drawGameScreen then ends the hand as phase 100.
        if (tileIndex < 0 || tileIndex > 36 || tileIndex == 9 || tileIndex == 19 || tileIndex == 29) {
            errorFlag = true;
            return;
        }
        if (selected) {
            gameView.drawSprite(x + 2, y, 18, 29, 18 * value, 29 * suit, selectedTileFrame);
            gameView.drawSprite(x, y - 1, selectedTileFaces.width, selectedTileFaces.height, 0, 0, selectedTileFaces);
        } else {
            gameView.drawSprite(x, y, tileBase.width, tileBase.height, 0, 0, tileBase);
            gameView.drawSprite(x, y, 12, 21, 12 * value, 21 * suit, tileFaces);
        }
    }

    /**
     * Draws an exposed or discarded tile with its shadow. Transform 0 draws it upright and 6
     * pixels higher, 2 draws it through drawSpriteFrame with frame 4, and any other value draws
     * nothing.
     */
    private void drawMeldTile(int tileIndex, int x, int y, int transform) {
        int suit = tileIndex / 10;
        int value = tileIndex % 10;
        if (tileIndex < 0 || tileIndex > 36 || tileIndex == 9 || tileIndex == 19 || tileIndex == 29) {
            errorFlag = true;
            return;
        }
        if (transform == 0) {
            gameView.drawSprite(x, y, tileShadow.width, tileShadow.height, 0, 0, tileShadow);
            gameView.drawSprite(x, y - 6, 12, 21, 12 * value, 21 * suit, tileFaces);
            return;
        }
        if (transform == 2) {
            gameView.drawSprite(x, y, tileShadow.width, tileShadow.height, 0, 0, tileShadow);
            gameView.drawSpriteFrame(x, y, 12, 21, 12 * value, 21 * suit, tileFaces, 4);
        }
    }

    /**
     * Centres dialogSprite on the 240 by 320 screen; it is shown when the hand ends without a
     * winner.
     */
    private void drawDialog() {
        gameView.drawSprite(240 - dialogSprite.width >> 1, 320 - dialogSprite.height >> 1, dialogSprite.width, dialogSprite.height, 0, 0, dialogSprite);
    }

    /**
     * The round wind column windRound is shown only while seat 0 deals.
     */
    private void drawWindMarker() {
        switch (dealerRotation) {
            case 0:
                gameView.drawSprite(6, 180, 11, 13, windRound * 11, 13, roundWindIcons);
                break;
            default:
                break;
        }
    }

    /**
     * Draws both hands, their melds and both discard piles.
     */
    private void drawTable() {
        drawWindMarker();
        boolean firstPending = true;
        boolean secondPending = true;
        for (int i = handCount[0]; i < 14; i++) {
            // Tiles after the cursor move 8 pixels right to open a gap, and the selected tile
            // rises 5 pixels while the player is to move.
            int x = i <= cursor ? i * 12 : i * 12 + 8;
            int y = i == cursor && currentSeat == 0 ? 146 : 151;
            // Slot 13 shows only while the player holds fourteen tiles and errorFlag is clear,
            // since a failed draw leaves -1 there.
            if (i < 13 || i == 13 && currentSeat == 0 && tileDrawn == 1 && !errorFlag) {
                drawTileFace(hand[i][0], x, y, i == cursor && currentSeat == 0);
                // During the chow choice the first tile matching each chosen candidate gets one
                // frame; the pending flags stop a second copy from being framed.
                if (chowIndex > 0 && firstPending && chowCandidates[chowIndex] == hand[i][0]) {
                    graphics.setColor(4783872);
                    graphics.drawRect(x - 1, 151, 12, 21);
                    firstPending = false;
                }
                if (chowIndex > 0 && secondPending && chowCandidates[chowIndex + 1] == hand[i][0]) {
                    graphics.setColor(4783872);
                    graphics.drawRect(x - 1, 151, 12, 21);
                    secondPending = false;
                }
            }
        }
        for (int i = handCount[1]; i < 14; i++) {
            // The opponent's row runs right to left from x 215, with slot 13 at x 2. Its tiles
            // stay hidden as cell 84, 63 until seat 1 wins.
            int x = i == 13 ? 2 : 215 - i * 12;
            if (i < 13 || i == 13 && currentSeat == 1 && tileDrawn == 1) {
                if (winnerSeat != 1) {
                    gameView.drawSprite(x, 7, 12, 21, 84, 63, tileFaces);
                } else {
                    drawMeldTile(hand[i][1], x, 7, 2);
                }
            }
        }
        // Kong markers: -1 draws cell 96, 63; -10 draws the pung's tile again 2 pixels higher; -11
        // draws cell 96, 63 plus the tile from the slot before, raised one slot to the left.
        for (int i = 0; i < handCount[0]; i++) {
            if (hand[i][0] == -1) {
                gameView.drawSprite(i * 12, 144, 12, 21, 96, 63, tileFaces);
            } else if (hand[i][0] == -10) {
                drawMeldTile(hand[i - 1][0], i * 12, 144, 0);
                drawMeldTile(hand[i - 1][0], i * 12, 142, 0);
            } else if (hand[i][0] == -11) {
                gameView.drawSprite(i * 12, 144, 12, 21, 96, 63, tileFaces);
                drawMeldTile(hand[i - 1][0], i * 12 - 12, 142, 0);
            } else {
                drawMeldTile(hand[i][0], i * 12, 144, 0);
            }
        }
        // Seat 1's concealed kong shows no faces: the -1 slot, the tile slot before -11 and the
        // -11 slot all draw cell 96, 63.
        for (int i = 0; i < handCount[1]; i++) {
            if (hand[i][1] == -1) {
                gameView.drawSprite(220 - i * 12, 4, 12, 21, 96, 63, tileFaces);
            } else if (hand[i][1] == -10) {
                drawMeldTile(hand[i - 1][1], 220 - i * 12, 4, 2);
                drawMeldTile(hand[i - 1][1], 220 - i * 12, 2, 2);
            } else if (hand[i][1] == -11) {
                gameView.drawSprite(220 - i * 12, 4, 12, 21, 96, 63, tileFaces);
                gameView.drawSprite(220 - i * 12 + 12, 2, 12, 21, 96, 63, tileFaces);
            } else if (i + 1 < handCount[1] && hand[i + 1][1] == -11) {
                gameView.drawSprite(220 - i * 12, 4, 12, 21, 96, 63, tileFaces);
            } else {
                drawMeldTile(hand[i][1], 220 - i * 12, 4, 2);
            }
        }
        // Discards fill rows of 14: 1 to 14 at y 121, 15 to 28 at y 100, and later ones at y 98.
        // Example: discard 16 sits at x 15, y 100.
        for (int i = discards[0][0]; i > 0; i--) {
            int x = i * 12 - 9;
            int y = 121;
            if (i > 28) {
                x = (i - 28) * 12;
                y = 98;
            } else if (i > 14) {
                x = (i - 14) * 12 - 9;
                y = 100;
            }
            drawMeldTile(discards[i][0], x, y, 0);
        }
        for (int i = discards[0][1]; i > 0; i--) {
            int x = 230 - i * 12;
            int y = 30;
            if (i > 28) {
                x = 230 - (i - 28) * 12;
                y = 69;
            } else if (i > 14) {
                x = 230 - (i - 14) * 12;
                y = 51;
            }
            drawMeldTile(discards[i][1], x, y, 2);
            // The newest discard from seat 1 is framed while the player has an option on it.
            if ((canKong || canPong || canWin || canChow) && currentSeat == 1 && i == discards[0][1]) {
                graphics.setColor(4783872);
                graphics.drawRect(x, y, 12, 21);
            }
        }
    }

    /**
     * Claim bar: every enabled entry that is not selected is drawn lit at its place, and the
     * selected entry is redrawn from the top row at its offset, 24 wide for pass and 13 for the
     * others.
     */
    private void drawActionButtons() {
        gameView.drawSprite(3, 200, chowButtons.width, 23, 0, 15, chowButtons);
        int offsetX = 0;
        int width = 13;
        switch (menuIndex) {
            case 1:
                offsetX = 88;
                width = 24;
                break;
            case 2:
                offsetX = 9;
                break;
            case 3:
                offsetX = 27;
                break;
            case 4:
                offsetX = 44;
                break;
            case 5:
                offsetX = 63;
                break;
            default:
                break;
        }
        if (canKong && menuIndex != 4) {
            gameView.drawSprite(47, 204, 13, 13, 44, 38, chowButtons);
        }
        if (canWin && menuIndex != 5) {
            gameView.drawSprite(66, 204, 13, 13, 63, 38, chowButtons);
        }
        if (canPong && menuIndex != 3) {
            gameView.drawSprite(30, 204, 13, 13, 27, 38, chowButtons);
        }
        if (canChow && menuIndex != 2) {
            gameView.drawSprite(12, 204, 13, 13, 9, 38, chowButtons);
        }
        gameView.drawSprite(3 + offsetX, 205, width, 13, offsetX, 1, chowButtons);
    }

    /**
     * Shows the claim icon for 10 counts after the player's confirm, with up to 2 pixels of random
     * jitter; it is hidden when seat 1 has won.
     */
    private void drawActionIcon() {
        if (winnerSeat == 1 || frameTimer - lastTimerMark > 10L) {
            return;
        }
        gameView.drawSprite(97 + gameView.randomInt(0, 2), 160 + gameView.randomInt(0, 2), 46, actionIcons.height, actionIcon * 46, 0, actionIcons);
    }

    /**
     * Banner frames line up with the icon columns: chow 0, pung 1, kong 2, win 4. Banner 5 uses
     * frame 5 at width 87.
     */
    private void drawActionBanner() {
        int frame = 0;
        int width = 46;
        if (actionBanner == 1) {
            frame = 0;
        } else if (actionBanner == 2) {
            frame = 1;
        } else if (actionBanner == 3) {
            frame = 2;
        } else if (actionBanner == 4) {
            frame = 4;
        } else if (actionBanner == 5) {
            frame = 5;
            width = 87;
        }
        gameView.drawSprite(7 + gameView.randomInt(0, 2), 7 + gameView.randomInt(0, 2), width, actionIcons.height, frame * 46, 0, actionIcons);
    }

    /**
     * Two panel copies form the pause menu; the cursor moves by half the panel height per entry
     * and cycles three frames with index.
     */
    private void drawPauseMenu() {
        int x = (240 - menuPanel.width) / 2;
        int y = (320 - menuPanel.height * 2 + 1) / 2;
        int width = menuPanel.width;
        int height = menuPanel.height * 2 - 1;
        for (int i = 0; i < 2; i++) {
            gameView.drawSprite(x, y + menuPanel.height * i, width, height, 0, 0, menuPanel);
        }
        gameView.drawSprite(32, 145 + height / 2 * pauseIndex - 6, 26, 22, index % 3 * 26, 0, menuCursorSprite);
        graphics.setFont(gameView.smallFont);
        graphics.setColor(163, 75, 0);
        graphics.drawString("\u7ee7\u7eed\u6e38\u620f", 120 - gameView.smallFont.stringWidth("\u7ee7\u7eed\u6e38\u620f") / 2, y + 5, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("\u9000\u51fa\u6e38\u620f", 120 - gameView.smallFont.stringWidth("\u9000\u51fa\u6e38\u620f") / 2, y + 30, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Phase 20 draws the table once with errorFlag cleared and moves to 30, so the errorFlag check
     * later in drawGameScreen cannot turn this frame's win into phase 100.
     */
    private void drawPlayArea() {
        if (phase == 20) {
            errorFlag = false;
            drawTable();
            phase = 30;
        } else {
            drawTable();
        }
        // The claim bar shows only before a win is declared.
        if ((canKong || canWin || canPong || canChow) && phase < 20) {
            drawActionButtons();
        }
    }

    /**
     * Only a hand with no melds qualifies. All fourteen slots are sorted and must pair up at 0 and
     * 1, 2 and 3, up to 12 and 13, so four copies of one tile count as two pairs.
     */
    private boolean isSevenPairs(int seat) {
        if (handCount[seat] > 0) {
            return false;
        }
        sortRange(seat, 0, 13);
        for (int i = 0; i < 13; i += 2) {
            if (hand[i][seat] != hand[i + 1][seat]) {
                return false;
            }
        }
        isSevenPairs = true;
        return true;
    }

    /**
     * Needs no melds, each of the thirteen listed tiles at least once and exactly one of them
     * twice. Fourteen tiles over thirteen kinds leave one pair. A pass switches off five fanFlags
     * entries for this hand.
     */
    private boolean isThirteenOrphans(int seat) {
        if (handCount[seat] > 0) {
            return false;
        }
        sortRange(seat, 0, 13);
        boolean hasPair = false;
        int[] orphans = new int[13];
        orphans[0] = 0;
        orphans[1] = 8;
        orphans[2] = 10;
        orphans[3] = 18;
        orphans[4] = 20;
        orphans[5] = 28;
        orphans[6] = 30;
        orphans[7] = 31;
        orphans[8] = 32;
        orphans[9] = 33;
        orphans[10] = 34;
        orphans[11] = 35;
        orphans[12] = 36;
        for (int i = 0; i < 13; i++) {
            int count = countInRange(seat, orphans[i], 0, 13);
            if (count == 0) {
                return false;
            }
            if (count == 2) {
                if (hasPair) {
                    return false;
                }
                hasPair = true;
            }
        }
        if (!hasPair) {
            return false;
        }
        isThirteenOrphans = true;
        fanFlags[51] = false;
        fanFlags[56] = false;
        fanFlags[79] = false;
        fanFlags[62] = false;
        fanFlags[55] = false;
        return hasPair;
    }

    // recursively splits the hand from start into one pair and sets, recording them in melds
    private boolean checkWinShape(int player, int start, boolean pairTaken) {
        // Each call sorts from start and tries, in order, a pair (only if none is taken yet), a
        // pung, then a suited chow. A set found after the pair is written two melds slots lower,
        // so sets pack into 0 to 11 and the pair lands in 12 and 13.
        sortRange(player, start, 13);
        // Example with handCount 9 and slots 9 to 13 holding 5, 5, 21, 22, 23: the pair is taken,
        // the call at 11 finds 21, 22, 23 ending at 14 and writes melds 9 to 11, then the pair
        // fills 12 and 13.
        if (!pairTaken && hand[start][player] == hand[start + 1][player]) {
            if (start + 2 == 14) {
                melds[12] = hand[start][player];
                melds[13] = hand[start][player];
                return true;
            }
            if (checkWinShape(player, start + 2, true)) {
                melds[12] = hand[start][player];
                melds[13] = hand[start][player];
                return true;
            }
        }
        // start + 3 < 15 keeps start at 11 or below, so start + 2 stays inside the 14 slots.
        if (start + 3 < 15 && hand[start][player] == hand[start + 1][player] && hand[start][player] == hand[start + 2][player]) {
            if (start + 3 == 14) {
                melds[11] = hand[start][player];
                melds[10] = hand[start][player];
                melds[9] = hand[start][player];
                return true;
            }
            if (checkWinShape(player, start + 3, pairTaken)) {
                if (pairTaken) {
                    melds[start] = hand[start][player];
                    melds[start - 1] = hand[start][player];
                    melds[start - 2] = hand[start][player];
                } else {
                    melds[start + 2] = hand[start][player];
                    melds[start + 1] = hand[start][player];
                    melds[start] = hand[start][player];
                }
                return true;
            }
        }
        // The chow's second and third tiles are swapped up beside the first, changing the hand;
        // callers restore their saved copy afterwards.
        if (hand[start][player] < 30) {
            int pos = indexOfInRange(player, hand[start][player] + 1, start + 1, 13);
            int pos2 = indexOfInRange(player, hand[start][player] + 2, start + 1, 13);
            if (pos != -1 && pos2 != -1) {
                if (start + 3 == 14) {
                    melds[9] = hand[start][player];
                    melds[10] = hand[start][player] + 1;
                    melds[11] = hand[start][player] + 2;
                    return true;
                }
                if (start + 3 < 15) {
                    hand[pos][player] = hand[start + 1][player];
                    hand[start + 1][player] = hand[start][player] + 1;
                    hand[pos2][player] = hand[start + 2][player];
                    hand[start + 2][player] = hand[start][player] + 2;
                    if (checkWinShape(player, start + 3, pairTaken)) {
                        if (pairTaken) {
                            melds[start - 2] = hand[start][player];
                            melds[start - 1] = hand[start][player] + 1;
                            melds[start] = hand[start][player] + 2;
                        } else {
                            melds[start] = hand[start][player];
                            melds[start + 1] = hand[start][player] + 1;
                            melds[start + 2] = hand[start][player] + 2;
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Distinct tiles of the pungs and kongs among the four sets in melds, -1 for unused entries.
     * Example: sets 5,5,5 / 12,13,14 / 5,5,5 / 31,31,31 give 5, 31, -1, -1.
     */
    public final int[] getTripletTiles() {
        int[] triplets = {-1, -1, -1, -1};
        int count = 0;
        for (int i = 0; i < 12; i += 3) {
            if (melds[i] == melds[i + 1] && melds[i + 1] == melds[i + 2]) {
                int j = 0;
                while (melds[i] != triplets[j] && ++j < count) {
                }
                if (j >= count) {
                    triplets[count++] = melds[i];
                }
            }
        }
        return triplets;
    }

    /**
     * Lowest tile of each suited chow among the four sets in melds, -1 for unused entries.
     * Example: 12, 13, 14 gives 12.
     */
    public final int[] getSequenceTiles() {
        int[] sequences = {-1, -1, -1, -1};
        int count = 0;
        for (int i = 0; i < 12; i += 3) {
            if (melds[i] == melds[i + 1] - 1 && melds[i + 1] == melds[i + 2] - 1 && melds[i] < 30) {
                sequences[count++] = melds[i];
            }
        }
        return sequences;
    }

    /**
     * Number of chows among the four sets in melds.
     */
    public final int countSequences() {
        int[] sequences = getSequenceTiles();
        int seqCount = 0;
        for (int i = 0; i < sequences.length; i++) {
            if (sequences[i] != -1) {
                seqCount++;
            }
        }
        return seqCount;
    }

    /**
     * Copies the exposed melds into melds with markers replaced by their tile: -1 and -10 read the
     * next slot and -11 the one before, so a kong reads as three equal tiles. checkWinShape then
     * lays out the concealed part, and the hand is restored after its reordering.
     */
    private void prepareMeldScan(int player) {
        int[] saved = new int[14];
        for (int i = 0; i <= 13; i++) {
            saved[i] = hand[i][player];
        }
        for (int i = 0; i <= handCount[player]; i++) {
            int source;
            if (hand[i][player] != -1 && hand[i][player] != -10) {
                if (hand[i][player] == -11) {
                    source = i - 1;
                } else {
                    source = i;
                }
            } else {
                source = i + 1;
            }
            melds[i] = hand[source][player];
        }
        checkWinShape(player, handCount[player], false);
        for (int i = 0; i <= 13; i++) {
            hand[i][player] = saved[i];
        }
    }

    /**
     * Adds the fan of the winning hand and records one line per fan in scoreLines. Special shapes
     * score on their own; otherwise every fanChecker test that passes adds its line and value.
     * Self-draw adds 1 and doubles the multiplier when fanFlags[80] is set, and a hand with no fan
     * still scores 1.
     */
    private int computeScore() {
        int n = 0;
        scoreMultiplier = 10;
        if (isSevenPairs) {
            if (fanChecker.isConnectedSevenPairs()) {
                scoreLines.addElement("\u8fde\u4e03\u5bf9 88\u756a");
                n += 88;
            } else {
                scoreLines.addElement("\u4e03\u5c0f\u5bf9 24\u756a");
                n += 24;
            }
        } else if (isScatteredHand) {
            if (fanChecker.isSevenStarsUnconnected()) {
                scoreLines.addElement("\u4e03\u661f\u4e0d\u9760\t24\u756a");
                n += 24;
            } else {
                scoreLines.addElement("\u5168\u4e0d\u9760 12\u756a");
                n += 12;
            }
        } else if (isThirteenOrphans) {
            scoreLines.addElement("13\u4e48 88\u756a");
            n += 88;
        } else {
            if (fanChecker.isBigFourWinds()) {
                scoreLines.addElement("\u5927\u56db\u559c 88\u756a");
                n += 88;
            }
            if (fanChecker.isBigThreeDragons()) {
                scoreLines.addElement("\u5927\u4e09\u5143 88\u756a");
                n += 88;
            }
            if (fanChecker.isAllGreen()) {
                scoreLines.addElement("\u7eff\u4e00\u8272 88\u756a");
                n += 88;
            }
            if (fanChecker.isNineGates()) {
                scoreLines.addElement("\u4e5d\u83b2\u5b9d\u706f 88\u756a");
                n += 88;
            }
            if (fanChecker.isFourKongs(winnerSeat)) {
                scoreLines.addElement("\u56db\u6760 88\u756a");
                n += 88;
            }
            if (fanChecker.isAllTerminals()) {
                scoreLines.addElement("\u6e05\u5e7a\u4e5d 64\u756a");
                n += 64;
            }
            if (fanChecker.isLittleFourWinds()) {
                scoreLines.addElement("\u5c0f\u56db\u559c 64\u756a");
                n += 64;
            }
            if (fanChecker.isLittleThreeDragons()) {
                scoreLines.addElement("\u5c0f\u4e09\u5143 64\u756a");
                n += 64;
            }
            if (fanChecker.isAllHonors()) {
                scoreLines.addElement("\u5b57\u4e00\u8272 64\u756a");
                n += 64;
            }
            if (fanChecker.isFourConcealedPungs()) {
                scoreLines.addElement("\u56db\u6697\u523b 64\u756a");
                n += 64;
            }
            if (fanChecker.isPureTerminalChows()) {
                scoreLines.addElement("\u4e00\u8272\u53cc\u9f99\u4f1a 64\u756a");
                n += 64;
            }
            if (fanChecker.isQuadrupleChow()) {
                scoreLines.addElement("\u4e00\u8272\u56db\u540c\u987a 48\u756a");
                n += 48;
            }
            if (fanChecker.isFourPureShiftedPungs()) {
                scoreLines.addElement("\u4e00\u8272\u56db\u8282\u9ad8 48\u756a");
                n += 48;
            }
            if (fanChecker.isFourPureShiftedChows()) {
                scoreLines.addElement("\u4e00\u8272\u56db\u6b65\u9ad8 32\u756a");
                n += 32;
            }
            if (fanChecker.isThreeKongs(winnerSeat)) {
                scoreLines.addElement("\u4e09\u6760 32\u756a");
                n += 32;
            }
            if (fanChecker.isAllTerminalsAndHonors()) {
                scoreLines.addElement("7\u6df7\u5e7a\u4e5d 32\u756a");
                n += 32;
            }
            if (fanChecker.isAllEvenPungs()) {
                scoreLines.addElement("\u5168\u53cc\u523b 24\u756a");
                n += 24;
            }
            if (fanChecker.isFullFlush()) {
                scoreLines.addElement("\u6e05\u4e00\u8272 24\u756a");
                n += 24;
            }
            if (fanChecker.isPureTripleChow()) {
                scoreLines.addElement("\u4e00\u8272\u4e09\u540c\u987a 24\u756a");
                n += 24;
            }
            if (fanChecker.isPureShiftedPungs()) {
                scoreLines.addElement("\u4e00\u8272\u4e09\u8282\u9ad8 24\u756a");
                n += 24;
            }
            if (fanChecker.isUpperTiles()) {
                scoreLines.addElement("\u5168\u5927 24\u756a");
                n += 24;
            }
            if (fanChecker.isMiddleTiles()) {
                scoreLines.addElement("\u5168\u4e2d 24\u756a");
                n += 24;
            }
            if (fanChecker.isLowerTiles()) {
                scoreLines.addElement("\u5168\u5c0f 24\u756a");
                n += 24;
            }
            if (fanChecker.isPureStraight()) {
                scoreLines.addElement("\u6e05\u9f99 16\u756a");
                n += 16;
            }
            if (fanChecker.isThreeSuitedTerminalChows()) {
                scoreLines.addElement("\u4e09\u8272\u53cc\u9f99\u4f1a 16\u756a");
                n += 16;
            }
            if (fanChecker.isPureShiftedChows()) {
                scoreLines.addElement("\u4e00\u8272\u4e09\u6b65\u9ad8 16\u756a");
                n += 16;
            }
            if (fanChecker.isAllFives()) {
                scoreLines.addElement("\u5168\u5e265 16\u756a");
                n += 16;
            }
            if (fanChecker.isTriplePung()) {
                scoreLines.addElement("\u4e09\u540c\u523b 16\u756a");
                n += 16;
            }
            if (fanChecker.isThreeConcealedPungs()) {
                scoreLines.addElement("\u4e09\u6697\u523b 16\u756a");
                n += 16;
            }
            if (fanChecker.isUpperFour()) {
                scoreLines.addElement("\u5927\u4e8e\u4e94 12\u756a");
                n += 12;
            }
            if (fanChecker.isLowerFour()) {
                scoreLines.addElement("\u5c0f\u4e8e\u4e94 12\u756a");
                n += 12;
            }
            if (fanChecker.isBigThreeWinds()) {
                scoreLines.addElement("\u4e09\u98ce\u523b 12\u756a");
                n += 12;
            }
            if (fanChecker.isMixedStraight()) {
                scoreLines.addElement("\u82b1\u9f99 8\u756a");
                n += 8;
            }
            if (fanChecker.isReversibleTiles()) {
                scoreLines.addElement("\u63a8\u4e0d\u5012 8\u756a");
                n += 8;
            }
            if (fanChecker.isMixedTripleChow()) {
                scoreLines.addElement("\u4e09\u8272\u4e09\u540c\u987a 8\u756a");
                n += 8;
            }
            if (fanChecker.isMixedShiftedPungs()) {
                scoreLines.addElement("\u4e09\u8272\u4e09\u8282\u9ad8 8\u756a");
                n += 8;
            }
            if (fanChecker.isChickenHand()) {
                scoreLines.addElement("\u65e0\u756a\u548c 8\u756a");
                n += 8;
            }
            if (fanChecker.isLastTileDraw()) {
                scoreLines.addElement("\u6d77\u5e95\u635e\u6708 8\u756a");
                n += 8;
            }
            if (fanChecker.isRobbingTheKong()) {
                scoreLines.addElement("\u62a2\u6760\u548c 8\u756a");
                n += 8;
            }
            if (fanChecker.isAllPungs()) {
                scoreLines.addElement("\u78b0\u78b0\u548c 6\u756a");
                n += 6;
            }
            if (fanChecker.isHalfFlush()) {
                scoreLines.addElement("\u6df7\u4e00\u8272 6\u756a");
                n += 6;
            }
            if (fanChecker.isMixedShiftedChows()) {
                scoreLines.addElement("\u4e09\u8272\u4e09\u6b65\u9ad8 6\u756a");
                n += 6;
            }
            if (fanChecker.isAllTypes()) {
                scoreLines.addElement("\u4e94\u95e8\u9f50 6\u756a");
                n += 6;
            }
            if (fanChecker.isMeldedHand()) {
                scoreLines.addElement("\u5168\u6c42\u4eba 6\u756a");
                n += 6;
            }
            if (fanChecker.isTwoConcealedKongs()) {
                scoreLines.addElement("\u53cc\u6697\u6760 6\u756a");
                n += 6;
            }
            if (fanChecker.isTwoDragonPungs()) {
                scoreLines.addElement("\u53cc\u7bad\u523b 6\u756a");
                n += 6;
            }
            if (fanChecker.isOutsideHand()) {
                scoreLines.addElement("\u5e26\u5e7a 4\u756a");
                n += 4;
            }
            if (fanChecker.isFullyConcealed()) {
                scoreLines.addElement("\u4e0d\u6c42\u4eba 4\u756a");
                n += 4;
            }
            if (fanChecker.isTwoMeldedKongs()) {
                scoreLines.addElement("\u53cc\u660e\u6760 4\u756a");
                n += 4;
            }
            if (fanChecker.isLastOfKind()) {
                scoreLines.addElement("\u548c\u7edd\u5f20 4\u756a");
                n += 4;
            }
            if (fanChecker.isDragonPung()) {
                scoreLines.addElement("\u7bad\u523b 2\u756a");
                n += 2;
            }
            if (fanChecker.isConcealedHand()) {
                scoreLines.addElement("\u95e8\u524d\u6e05 2\u756a");
                n += 2;
            }
            if (fanChecker.isAllChows()) {
                scoreLines.addElement("\u5e73\u80e1 2\u756a");
                n += 2;
            }
            if (fanChecker.isTileHog()) {
                scoreLines.addElement("\u56db\u5f52\u4e00 2\u756a");
                n += 2;
            }
            if (fanChecker.isDoublePung()) {
                scoreLines.addElement("\u53cc\u540c\u523b 2\u756a");
                n += 2;
            }
            if (fanChecker.isTwoConcealedPungs()) {
                scoreLines.addElement("\u53cc\u6697\u523b 2\u756a");
                n += 2;
            }
            if (fanChecker.isConcealedKong()) {
                scoreLines.addElement("\u6697\u6760 2\u756a");
                n += 2;
            }
            if (fanChecker.isAllSimples()) {
                scoreLines.addElement("\u65ad\u5e7a 2\u756a");
                n += 2;
            }
            if (fanChecker.countPureDoubleChows() > 0) {
                scoreLines.addElement("\u4e00\u822c\u9ad8" + fanChecker.countPureDoubleChows() + "\u756a");
                n += fanChecker.countPureDoubleChows();
            }
            if (fanChecker.countMixedDoubleChows() != 0) {
                scoreLines.addElement("\u559c\u76f8\u9022" + fanChecker.countMixedDoubleChows() + "\u756a");
                n += fanChecker.countMixedDoubleChows();
            }
            if (fanChecker.isShortStraight()) {
                scoreLines.addElement("\u8fde\u516d 1\u756a");
                n++;
            }
            if (fanChecker.countTwoTerminalChows() > 0) {
                scoreLines.addElement("\u8001\u5c11\u526f" + fanChecker.countTwoTerminalChows() + "\u756a");
                n += fanChecker.countTwoTerminalChows();
            }
            if (fanChecker.countTerminalPungs() > 0) {
                scoreLines.addElement("\u5e7a\u4e5d\u523b" + fanChecker.countTerminalPungs() + "\u756a");
                n += fanChecker.countTerminalPungs();
            }
            if (fanChecker.countMeldedKongs() != 0) {
                scoreLines.addElement("\u660e\u6760 1\u756a");
                n++;
            }
            if (fanChecker.isOneVoidedSuit()) {
                scoreLines.addElement("\u7f3a\u4e00\u95e8 1\u756a");
                n++;
            }
            if (fanChecker.isNoHonors()) {
                scoreLines.addElement("\u65e0\u5b57 1\u756a");
                n++;
            }
            if (fanChecker.isClosedWait()) {
                scoreLines.addElement("\u574e\u5f20 1\u756a");
                n++;
            }
            if (fanChecker.isSingleWait()) {
                scoreLines.addElement("\u5355\u9493\u5c06 1\u756a");
                n++;
            }
        }
        if (isSelfDraw && fanFlags[80]) {
            scoreLines.addElement("\u81ea\u6478 1\u756a");
            n++;
            scoreMultiplier = 20;
        }
        if (n == 0) {
            scoreLines.addElement("\u9e21\u80e1 1\u756a");
            n++;
        }
        // The last line shows the total. Example: 8 fan from a discard gives 8 times 10 = 80; with
        // self-draw, 9 fan gives 180.
        String total = "\u70b9\u548c\uff1a" + n + "\u756a" + "\u00d710 = " + n * 10;
        if (scoreMultiplier == 20) {
            total = "\u81ea\u6478:" + n + "\u756a" + "\u00d720=" + n * 20;
        }
        scoreLines.addElement(total);
        return n;
    }

    /**
     * Draws the score screen's background bands, logo, bottom buttons and continue label.
     */
    private void drawScoreBackground(Graphics graphics) {
        graphics.setColor(16762940);
        graphics.fillRect(0, 0, 240, 20);
        graphics.setColor(16765763);
        graphics.fillRect(0, 20, 240, 20);
        graphics.setColor(16768846);
        graphics.fillRect(0, 40, 240, 20);
        graphics.setColor(16771675);
        graphics.fillRect(0, 60, 240, 20);
        graphics.setColor(16776577);
        graphics.fillRect(0, 80, 240, 40);
        graphics.setColor(16771188);
        graphics.fillRect(0, 120, 240, 20);
        graphics.setColor(16768363);
        graphics.fillRect(0, 140, 240, 20);
        graphics.setColor(16762940);
        graphics.fillRect(0, 160, 240, 60);
        gameView.drawSprite(240 - menuLogo.width >> 1, 40, menuLogo.width, menuLogo.height, 0, 0, menuLogo);
        gameView.drawSprite(0, 320 - bottomButtons.height, bottomButtons.width, bottomButtons.height, 0, 0, bottomButtons);
        graphics.setColor(12547846);
        graphics.setFont(gameView.smallFont);
        graphics.drawString("\u7ee7\u7eed\u6e38\u620f", 10, 315 - gameView.smallFont.getHeight(), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Runs once per hand, guarded by handPoints 0. It scores the hand, draws handScore more
     * entries of picOrder, saves coins and best score for a player win, and sets the last score
     * page.
     */
    private void settleScore() {
        if (handPoints == 0) {
            handScore = computeScore();
            handPoints = handScore * scoreMultiplier;
            // Partial shuffle: each step raises picOrder[0] and swaps a random entry from the
            // undrawn part into that slot. Example: count 10 and 5 fan draw into slots 11 to 15.
            // When the count would reach 72 or more, every entry is marked drawn at once.
            if (picOrder[0] + handScore < 72) {
                for (int k = 0; k < handScore; k++) {
                    int index = gameView.randomInt(picOrder[0] + 1, 72);
                    picOrder[0]++;
                    byte value = picOrder[index];
                    picOrder[index] = picOrder[picOrder[0]];
                    picOrder[picOrder[0]] = value;
                }
            } else {
                picOrder[0] = 72;
            }
            RecordStorage.write("PicRes", picOrder);
            if (winnerSeat == 0) {
                // Coins stop at 9999999, the largest value drawDigits shows with its seven glyphs.
                GameData.coins += handPoints;
                if (GameData.coins > 9999999) {
                    GameData.coins = 9999999;
                }
                if (handPoints > GameData.topScore) {
                    GameData.topScore = handPoints;
                }
            }
            GameData.openStore();
            GameData.saveData();
            GameData.closeStore();
            // scorePageCount is the last page index for four lines a page. Example: 9 lines give
            // 2, and 8 lines give 1.
            if (scoreLines.size() % 4 != 0) {
                scorePageCount = (byte) (scoreLines.size() / 4);
            } else {
                scorePageCount = (byte) (scoreLines.size() / 4 - 1);
            }
        }
    }

    /**
     * Draws the page of scoreLines starting at line scoreLinePage * 4, 20 pixels apart from y 54,
     * with arrows when earlier or later pages exist.
     */
    private void drawScoreLines(Graphics graphics) {
        graphics.setColor(16720384);
        int y = 54;
        // The points count up by one fan a frame until the first confirm jumps to the end.
        animPoints = Math.min(animPoints + scoreMultiplier, handPoints);
        if (winnerSeat == 0) {
            drawDigits(animPoints, 3, 65, 21);
        }
        for (int i = 0; i < scoreLines.size(); i++) {
            if (i >= scoreLinePage * 4 && i < (scoreLinePage + 1) * 4) {
                gameView.drawOutlinedText((String) scoreLines.elementAt(i), 120, y, 16777215, 9787418, Graphics.TOP | Graphics.HCENTER, gameView.smallFont);
                y += 20;
            }
        }
        if (scoreLinePage > 0) {
            gameView.drawSpriteFrame(115, 46, 9, 6, 0, 0, scrollArrows, 2);
        }
        if (scoreLinePage < scorePageCount) {
            gameView.drawSprite(115, 134, 9, 6, 0, 0, scrollArrows);
        }
    }

    /**
     * settleScore runs first, so the points and page count exist before anything reads them.
     */
    private void drawScoreScreen(Graphics graphics, boolean phaseSet) {
        settleScore();
        drawScoreBackground(graphics);
        if (!phaseSet) {
            phase = 30;
        }
        drawHand();
        drawScoreLines(graphics);
    }

    /**
     * Shows the player's final hand at y 256: concealed tiles with slot 13 at x 160, then the
     * melds. Kong markers draw cell 96, 63, with the tile raised above for added and concealed
     * kongs.
     */
    private void drawHand() {
        for (int i = handCount[0]; i < 14; i++) {
            int x = i == 13 ? 160 : i * 12;
            gameView.drawSprite(x, 256, tileBase.width, tileBase.height, 0, 0, tileBase);
            gameView.drawSprite(x, 256, 12, 21, 12 * (hand[i][0] % 10), 21 * (hand[i][0] / 10), tileFaces);
        }
        for (int i = 0; i < handCount[0]; i++) {
            if (hand[i][0] == -1) {
                gameView.drawSprite(i * 12, 256, 12, 21, 96, 63, tileFaces);
            } else if (hand[i][0] == -10) {
                gameView.drawSprite(i * 12, 256, tileShadow.width, tileShadow.height, 0, 0, tileShadow);
                gameView.drawSprite(i * 12, 250, 12, 21, 96, 63, tileFaces);
                gameView.drawSprite(i * 12, 253, tileShadow.width, tileShadow.height, 0, 0, tileShadow);
                gameView.drawSprite(i * 12, 247, 12, 21, 12 * (hand[i - 1][0] % 10), 21 * (hand[i - 1][0] / 10), tileFaces);
            } else if (hand[i][0] == -11) {
                gameView.drawSprite(i * 12, 256, 12, 21, 96, 63, tileFaces);
            } else if (i + 1 < handCount[0] && hand[i + 1][0] == -11) {
                gameView.drawSprite(i * 12, 256, 12, 21, 96, 63, tileFaces);
                gameView.drawSprite(i * 12, 253, tileShadow.width, tileShadow.height, 0, 0, tileShadow);
                gameView.drawSprite(i * 12, 247, 12, 21, 12 * (hand[i][0] % 10), 21 * (hand[i][0] / 10), tileFaces);
            } else {
                gameView.drawSprite(i * 12, 256, tileShadow.width, tileShadow.height, 0, 0, tileShadow);
                gameView.drawSprite(i * 12, 250, 12, 21, 12 * (hand[i][0] % 10), 21 * (hand[i][0] / 10), tileFaces);
            }
        }
    }
}
