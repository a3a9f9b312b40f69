/*
 * Runs a three-seat card game on a 176x208 MIDP screen as a frame-driven state machine. Each
 * frame, paint reads keyCode, runs the handler and drawing for the current state, and may set
 * nextState. advanceState later moves to that state, resets animTimer and stepCount, and loads or
 * releases the images the new state needs. Game data lives in the TrickPlanner held in round:
 * hands as card arrays and 54-bit masks, bids, scores and the leader. The fields turn, tick,
 * animTimer and stepCount are shared by several states. loadResources and startGame must run
 * before the first state change, since the states draw from sheet, the sounds and round.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CardGame {

    /**
     * Multi-purpose frame counter: the deal index in state 12, the wait before leaving state 15,
     * the play/trick delay in state 14, and a marker that state 21 sets after a confirmed pass.
     */
    private int tick;
    private Sprite handSprite;
    private Sprite labelSprite;
    /**
     * Current game data; replaced with a fresh TrickPlanner at start and after game over, which
     * also resets the scores.
     */
    private TrickPlanner round;
    /**
     * Seat whose move it is, 0 to 2, where seat 0 is the local player; after a game-over, endTrick
     * stores the broke seat here instead.
     */
    private byte turn;
    /**
     * Set by handlePlayKey when a selection cannot beat the table. updatePlay shows the error
     * message for 20 frames and then clears the flag.
     */
    private boolean cannotPlay;
    /**
     * Set when the player tries to pass while leading; cleared by updatePlay after showing its
     * message, like cannotPlay.
     */
    private boolean passBlocked;
    /**
     * Number of frames between a seat's play and endTrick handing the turn on.
     */
    private byte stepFrames;
    /**
     * Index into round.handCards under the pointer; drawHandCards wraps it into 0 to remaining[0]
     * - 1.
     */
    private int cursor;
    private Image leaderImage;
    private Image pointerImage;
    private String message;
    /**
     * Per-seat face frame offset added in drawSeats: 0 or 1 idle, 2 or 3 after playing, 4 or 5
     * after passing.
     */
    private int[] seatOffsets;
    public SoundSettings dealerSound;
    public SoundSettings playSound;
    public SoundSettings failSound;
    public SoundSettings winSound;
    public SoundSettings loseSound;
    public SoundSettings passSound;
    private Image backgroundImage;
    // 坐标打包为 (x << 16) | y
    private final int[] seatPositions = { 5767313, 2031706, 9175130 };
    /**
     * Packed like seatPositions; the speech bubble for each seat is placed relative to these
     * points.
     */
    private final int[] handPositions = { 5374074, 1376304, 8454192 };
    /**
     * Packed like seatPositions; marks where the leader icon is drawn for the leading seat in
     * state 14.
     */
    private final int[] leaderPositions = { 3735678, 131141, 10354757 };
    /**
     * Picked at random by setSpeech(1) after a seat plays cards.
     */
    private final String[] playPhrases = { "看我的", "怎样?哈哈", "我厉害吧", "牌好没办法", "瞧俺的" };
    /**
     * Picked at random by setSpeech(0) after a seat passes.
     */
    private final String[] passPhrases = { "厉害", "这么强", "给点机会吧", "我闪", "让你一次", "点背啊" };
    private Sprite digitSprite;
    private Sprite bubbleSprite;
    private Image tableImage;
    /**
     * Kind of the last setSpeech call: -1 none, 0 pass, 1 play.
     */
    private int speechKind;
    /**
     * Frames left to show the speech bubble; drawSpeech counts it down.
     */
    private int speechTimer;
    public Image seatIcon;
    /**
     * -1 until the first transition, so paint draws nothing before advanceState runs.
     */
    public int state;
    /**
     * Pending state written by paint and the key handlers; -1 means no change, and advanceState
     * consumes it.
     */
    public int nextState;
    public int prevState;
    /**
     * Per-state animation counter, reset to 0 on each transition by advanceState.
     */
    public int animTimer;
    /**
     * Step within a rotating message cycle (bidding or play hints); reset to 0 on each transition.
     */
    public int stepCount;
    /**
     * Selected row in both the options menu (wraps over 4 entries) and the in-game menu (clamped
     * to 0 to 3).
     */
    private int menuIndex;
    public GameCanvas canvas;
    private static Random random;
    public SpriteSheet sheet;
    public SpriteSheet effectSheet;
    private Sprite arrowSprite;
    private Image blinkImageA;
    private Image blinkImageB;
    private Image flashImage;
    /**
     * First seat found with no cards left; selects both the flash image (19 + seat) and its
     * position in flashPositions.
     */
    private int emptySeat =0 ;
    /**
     * Key of the current frame. The title screen treats any value other than 268435455 as a key
     * press.
     */
    public int keyCode;
    public String speech;
    /**
     * Four 4-character labels; drawOptionsBar shows the slice starting at menuIndex * 4. Character
     * 11, the last of the third label, is rewritten each frame to match the volume.
     */
    private StringBuffer soundMenuText;
    /**
     * 4-character labels for the in-game menu. Rows 0 to 3 use offset row * 4, and offsets 16 and
     * 20 hold the alternate labels for sound off and hints off.
     */
    private String menuText;
    private boolean speaking;
    /**
     * When true, drawHandCards also draws an enlarged copy of the card under the cursor.
     */
    private boolean showHints;
    // 坐标打包为 (y << 16) | x
    private int[] flashPositions;
    /**
     * Top and height of the soft-key bar painted at the bottom of prompts, menus and result boxes.
     */
    private int buttonY;
    private int buttonHeight;
    /**
     * Only some states have named constants; the others (4, 7, 10, 11, 13 to 16, 19 to 22, 35)
     * appear as bare numbers in paint and advanceState.
     */
    private static final int STATE_INTRO_TITLE   = 0;
    private static final int STATE_OPTIONS_MENU  = 1;
    private static final int STATE_START_SCREEN  = 2;
    private static final int STATE_DEAL_ANIM     = 12;
    private static final int STATE_END_FRAME     = 9;
    private static final int STATE_GAME_OVER     = 23;

    /**
     * The game starts with no state; the owning canvas must set nextState before anything is
     * drawn.
     */
    public CardGame(GameCanvas canvas) {
        soundMenuText = new StringBuffer("开始游戏游戏帮助音效 开退出游戏音效关");
        menuText = "继续游戏音效 开开启放大退出游戏音效 关关闭放大";
        speaking = false;
        showHints = true;
        message = "";
        speech = "";
        state = -1;
        nextState = -1;
        prevState = -1;
        seatOffsets = new int[3];
        flashPositions = new int[] { 2228247, 2293797, 2424845 };
        buttonY = 184;
        buttonHeight = 24;
        this.canvas = canvas;
        this.state = -1;
        // The Random is static, so each new CardGame replaces the generator used by every
        // randomInt and nextRandom call.
        random = new Random(System.currentTimeMillis());
        random.setSeed(System.currentTimeMillis());
    }

    /**
     * Returns a value in the inclusive range min to max: randomInt(4, 5) takes abs % 2 + 4, giving
     * 4 or 5.
     */
    public static int randomInt(final int min, final int max) {
        int abs = Math.abs(random.nextInt());
        return abs % (max - min + 1) + min;
    }

    public static int nextRandom() {
        return Math.abs(random.nextInt());
    }

    /**
     * Must run before startGame and any state change: the sounds and sprites created here are used
     * by advanceState and paint.
     */
    public final void loadResources() {
        sheet = new SpriteSheet('r', 30, 9);
        effectSheet = new SpriteSheet('p', 10, 6);
        bubbleSprite = new Sprite(sheet.nextFrame(), 21, 13);
        leaderImage = sheet.nextFrame();
        pointerImage = sheet.nextFrame();
        digitSprite = new Sprite(sheet.nextFrame(), 7, 10);
        seatIcon = sheet.nextFrame();
        dealerSound = new SoundSettings(sheet);
        winSound = new SoundSettings(sheet);
        loseSound = new SoundSettings(sheet);
        playSound = new SoundSettings(sheet);
        failSound = new SoundSettings(sheet);
        passSound = new SoundSettings(sheet);
    }

    public final void startGame() {
        // The deck size also sets the help line count that drawHelp pages through.
        canvas.deck = new Deck(sheet.readDeckData());
        canvas.lineCount = canvas.deck.size;
        // pageCount is the line count divided by 13, rounded up: 54 lines give 4 full pages plus 1,
        // so 5.
        canvas.pageCount = canvas.deck.size / 13;
        if (canvas.lineCount % 13 != 0) {
        	canvas.pageCount++;
        }
        // Both sheets are reset after reading the deck data, before any state loads images from
        // them.
        sheet.reset();
        effectSheet.reset();
        this.round = new TrickPlanner();
        this.cursor = 0;
        this.turn = 0;
        this.animTimer = 0;
        this.stepCount = 0;
        this.cannotPlay = false;
        this.passBlocked = false;
        // Five frames between a play and the end of that seat's turn; see handlePlayKey.
        this.stepFrames = 5;
    }

    /**
     * Draws the part of the image starting at (sourceX, sourceY), of size width x height, at
     * screen position (x, y). The clip is then reset to the full 176x208 screen.
     */
    public static void drawClipped(final Graphics graphics, final Image image, final int x, final int y, final int sourceX, final int sourceY, final int width, final int height) {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - sourceX, y - sourceY, 20);
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Past the end, the index wraps to 0 when wrap is true and stays at count - 1 otherwise.
     * Example: nextIndex(3, 4, true) is 0.
     */
    public static int nextIndex(final int index, final int count, final boolean wrap) {
        final int next = index + 1;
        return ( next >= count ) ? (wrap ? 0 : (count - 1))
            : next;
    }

    /**
     * Below 0, the index wraps to count - 1 when wrap is true and stays at 0 otherwise.
     */
    public static int prevIndex(final int index, final int count, final boolean wrap) {
        final int previous = index - 1;
        return ( previous < 0 ) ? (wrap ? (count - 1) : 0)
            : previous;
    }

    /**
     * Applies a pending transition once. Every transition saves the old state in prevState and
     * zeroes animTimer and stepCount, so each state's animation starts fresh.
     */
    public final void advanceState() {
        if (this.nextState < 0) {
            return;
        }
        this.prevState = this.state;
        this.state = this.nextState;
        this.nextState = -1;
        this.animTimer = 0;
        this.stepCount = 0;
        switch (this.state) {
            case STATE_INTRO_TITLE: {
                this.dealerSound.reset();
                if (this.backgroundImage == null) {
                    // The background is loaded only when missing, so it is kept across returns to
                    // the title and options screens.
                    this.backgroundImage = this.sheet.loadImage(24);
                    break;
                }
                break;
            }
            case STATE_OPTIONS_MENU: {
                this.menuIndex = 0;
                this.animTimer = 0;
                this.tableImage = null;
                this.blinkImageA = null;
                this.blinkImageB = null;
                this.flashImage = null;
                this.handSprite = null;
                this.labelSprite = null;
                // Image fields are nulled before release so the table images from play can be
                // reclaimed before the menu images load.
                this.sheet.release();
                if (this.backgroundImage == null) {
                    this.backgroundImage = this.sheet.loadImage(24);
                }
                new Sprite(this.sheet.loadImage(28), 117, 23);
                this.arrowSprite = new Sprite(this.sheet.loadImage(27), 14, 12);
                SoundSettings.load();
                break;
            }
            case STATE_START_SCREEN: {
                // The start screen draws from effectSheet only, so the menu images are dropped
                // here.
                this.arrowSprite = null;
                this.backgroundImage = null;
                this.menuIndex = 0;
                this.animTimer = 0;
                this.stepCount = 0;
                break;
            }
            case 4: {
                this.canvas.helpPage = 0;
                break;
            }
            // Both end-of-round and game-over screens free the table images, collect garbage, and
            // load the two alternating blink frames.
            case STATE_GAME_OVER:
			case STATE_END_FRAME: {
                this.animTimer = 0;
                this.stepCount = 0;
                this.tableImage = null;
                this.handSprite = null;
                this.labelSprite = null;
                this.sheet.release();
                this.blinkImageA = null;
                this.blinkImageB = null;
                this.flashImage = null;
                System.gc();
                this.blinkImageA = this.sheet.loadImage(22);
                this.blinkImageB = this.sheet.loadImage(23);
                // In state 9 the win sound plays when seat 0's delta is positive. In state 23 it
                // plays when the broke seat, stored in turn, is not seat 0.
                if ((this.state == STATE_END_FRAME && round.deltas[0] > 0)
                    || (this.state == STATE_GAME_OVER && this.turn != 0)) {
                    this.winSound.play();
                }
                else {
                    this.loseSound.play();
                }
                // Picks the first seat with no cards left; drawEndFrame uses emptySeat to place
                // the matching flash image.
                for (int i = 0; i < 3; ++i) {
                    if (round.remaining[i] <= 0) {
                        flashImage = this.sheet.loadImage(19 + (this.emptySeat = i));
                        break;
                    }
                }
                break;
            }
            case STATE_DEAL_ANIM: {
                // Entering the deal frees everything from both sheets, then reloads the table
                // background and the two card sprites used during play.
                this.effectSheet.release();
                this.tableImage = null;
                this.blinkImageA = null;
                this.blinkImageB = null;
                this.flashImage = null;
                this.labelSprite = null;
                this.handSprite = null;
                this.sheet.release();
                if (this.tableImage == null) {
                    this.tableImage = this.sheet.loadImage(0);
                }
                if (this.handSprite == null) {
                    this.handSprite = new Sprite(this.sheet.loadImage(25), 15, 20);
                }
                if (this.labelSprite == null) {
                    this.labelSprite = new Sprite(this.sheet.loadImage(26), 20, 30);
                }
                // Seat 0's count starts at zero because dealCards raises every seat's count frame
                // by frame.
                round.remaining[0] = 0;
                break;
            }
            case 16: {
                break;
            }
            case 19: {
                this.menuIndex = 0;
                break;
            }
        }
    }

    /**
     * Covers the whole 176x208 screen with one colour.
     */
    public final void fillScreen(final Graphics graphics, final int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 176, 208);
    }

    /**
     * Per-frame entry point: each case handles input for its state, may set nextState, and draws.
     * The new state takes effect only when advanceState runs.
     */
    public final void paint(final Graphics g) {
        g.setFont(this.canvas.font);
        switch (this.state) {
            case STATE_INTRO_TITLE: {
                // Anchor 20 is TOP|LEFT and 17 is TOP|HCENTER in MIDP Graphics; the prompt is
                // outlined by four black copies offset one pixel each way, with a white copy on
                // top.
                if (this.keyCode != 268435455) {
                    this.nextState = STATE_OPTIONS_MENU;
                }
                this.fillScreen(g, 16777215);
                g.drawImage(this.backgroundImage, 0, 0, 20);
                if (this.animTimer < 4) {
                    g.setColor(0);
                    g.drawString("按任意键开始", 87, 140, 17);
                    g.drawString("按任意键开始", 89, 140, 17);
                    g.drawString("按任意键开始", 88, 141, 17);
                    g.drawString("按任意键开始", 88, 139, 17);
                    g.setColor(16777215);
                    g.drawString("按任意键开始", 88, 140, 17);
                }
                ++this.animTimer;
                // Masking with 7 cycles the timer 0 to 7, so the prompt is visible for 4 of every
                // 8 frames.
                this.animTimer &= 0x7;
                g.setColor(0);
                g.drawString("示例游戏", 89, 195, 33);
                g.drawString("games.example", 89, 208, 33);
                g.setColor(16777215);
                g.drawString("示例游戏", 88, 194, 33);
                g.drawString("games.example", 88, 207, 33);
                break;
            }
            case STATE_OPTIONS_MENU: {
                this.handleOptionsKey();
                g.drawImage(this.backgroundImage, 0, 0, 20);
                this.drawOptionsBar(g);
                break;
            }
            case STATE_START_SCREEN: {
                this.handleStartKey(this.keyCode);
                this.drawIntro(g);
                break;
            }
            case 15: {
                // Shows the bid summary for 10 frames, then moves to leader selection.
                if (this.tick == 10) {
                    this.nextState = 16;
                    this.tick = 0;
                    this.animTimer = 0;
                    this.stepCount = 0;
                    break;
                }
                ++this.tick;
                this.showScores();
                this.drawStatusLine(g);
                break;
            }
            case 10: {
                this.drawBottomCards(g);
                break;
            }
            case 16: {
                // A leader may already be set by a bid of 3 in updateBidding. If pickLeader still
                // leaves -1, the round ends at once on the end frame.
                if (round.leader == -1) {
                    round.pickLeader();
                }
                if (round.leader == -1) {
                    this.nextState = STATE_END_FRAME;
                    this.tick = 0;
                    break;
                }
                this.nextState = 7;
                this.tick = 0;
                break;
            }
            case 4: {
                this.canvas.drawHelp(g);
                break;
            }
            case 7: {
                // The leader receives the bottom cards and moves first.
                round.giveBottomCards();
                this.nextState = 14;
                this.turn = round.leader;
                this.tick = 0;
                break;
            }
            case STATE_END_FRAME: {
                this.handleConfirmKey(this.keyCode);
                this.drawEndFrame(g);
                break;
            }
            case STATE_DEAL_ANIM: {
                this.dealCards();
                this.showDealingText();
                this.drawSeats(g);
                this.drawHand(g);
                this.drawStatusLine(g);
                break;
            }
            // Keys 48 to 51 are '0' to '3' and set the player's bid. A bid of 3 skips the score
            // display and goes straight to leader selection.
            case 13: {
                switch (this.keyCode) {
                    case 48: {
                        round.bids[0] = 0;
                        this.nextState = 15;
                        break;
                    }
                    case 49: {
                        round.bids[0] = 1;
                        this.nextState = 15;
                        break;
                    }
                    case 50: {
                        round.bids[0] = 2;
                        this.nextState = 15;
                        break;
                    }
                    case 51: {
                        round.bids[0] = 3;
                        this.nextState = 16;
                        break;
                    }
                }
                this.updateBidding();
                this.drawHand(g);
                this.drawStatusLine(g);
                break;
            }
            case 14: {
                // Input and AI moves run before drawing so the frame shows the result of this
                // tick.
                this.handlePlayKey(this.keyCode);
                this.updatePlay();
                this.drawSeats(g);
                if (round.leader >= 0) {
                    g.drawImage(this.leaderImage, this.leaderPositions[round.leader] >> 16, this.leaderPositions[round.leader] & 0xFFFF, 20);
                }
                this.drawHand(g);
                this.drawAllTricks(g);
                this.drawStatusLine(g);
                this.drawHandCards(g);
                this.drawBottomCards(g);
                this.drawSpeech(g);
                break;
            }
            case 19: {
                this.handleGameMenuKey(this.keyCode);
                this.drawGameMenu(g);
                break;
            }
            case 21: {
                switch (this.keyCode) {
                    case -6:
                    case -5:
                    // Confirming the pass raises tick, so on return to state 14 handlePlayKey
                    // takes its counting branch and ends the player's turn after stepFrames
                    // frames.
                    case 53: {
                        this.nextState = 14;
                        this.setSpeech(0);
                        this.passSound.play();
                        ++this.tick;
                        break;
                    }
                    // Cancel returns to play without passing; tick is still 0, so the player is
                    // asked for input again.
                    case -7: {
                        this.nextState = 14;
                        break;
                    }
                }
                this.drawSeats(g);
                g.setColor(5205238);
                drawPrompt(g, "要PASS吗？");
                g.setColor(1274605);
                g.fillRect(0, this.buttonY, 176, this.buttonHeight);
                drawLeftButton(g, "确定", 16777215);
                drawRightButton(g, "取消", 16777215);
                break;
            }
            case 20: {
                switch (this.keyCode) {
                    case -5:
                    case 53: {
                        // Both confirm paths return to the options menu; the round object is kept.
                        this.nextState = STATE_OPTIONS_MENU;
                        break;
                    }
                    case -6: {
                        this.nextState = STATE_OPTIONS_MENU;
                        break;
                    }
                    case -7: {
                        this.nextState = 14;
                        break;
                    }
                }
                this.drawSeats(g);
                g.setColor(5205238);
                drawPrompt(g, "要退出吗？");
                g.setColor(1274605);
                g.fillRect(0, this.buttonY, 176, this.buttonHeight);
                drawLeftButton(g, "确定", 16777215);
                drawRightButton(g, "返回", 16777215);
                break;
            }
            case 35: {
                switch (this.keyCode) {
                    case -7: {
                        // Volume 0 mutes; any non-zero value counts as on elsewhere
                        // (drawOptionsBar, drawGameMenu).
                        SoundSettings.volume = 0;
                        this.nextState = STATE_INTRO_TITLE;
                        break;
                    }
                    case -6:
                    case -5:
                    case 53: {
                        SoundSettings.volume = 255;
                        this.nextState = STATE_INTRO_TITLE;
                        break;
                    }
                }
                this.fillScreen(g, 0);
                g.setColor(16777215);
                g.drawString("要打开音效吗?", 88, 94, 17);
                GameCanvas.drawLeftKey(g, "是", 16777215);
                GameCanvas.drawRightKey(g, "否", 16777215);
                break;
            }
            case STATE_GAME_OVER: {
                // Only a confirm key leaves the game-over screen; other keys keep it on screen.
                switch (this.keyCode) {
                    case -5:
                    case 53:
                    case -6: {
                        this.nextState = STATE_OPTIONS_MENU;
                        // The game is over: the next game starts with fresh scores.
                        this.round = new TrickPlanner();
                        break;
                    }
                }
                this.drawEndFrame(g);
                break;
            }
            case 22: {
                // Bids for the other seats are prepared before the bidding screen starts showing
                // them.
                round.rollBids();
                this.nextState = 13;
                break;
            }
            case 11: {
                // round is dropped before exitGame; no state may paint from round after this.
                this.round = null;
                this.handSprite = null;
                this.canvas.exitGame();
                break;
            }
            // State 8 draws nothing.
            case 8: {
                break;
            }
        }
    }

    /**
     * Drives the seats' faces and the speech bubble. While no one is speaking, each frame after
     * the timer runs out rerolls every face between 0 and 1.
     */
    private void drawSpeech(final Graphics g) {
        final int seat = this.turn;
        if (!this.speaking) {
            if (this.speechTimer > 0) {
                --this.speechTimer;
            }
            else {
                this.seatOffsets[0] = randomInt(0, 1);
                this.seatOffsets[1] = randomInt(0, 1);
                this.seatOffsets[2] = randomInt(0, 1);
            }
            return;
        }
        if (this.speechKind >= 0) {
            if (this.speechTimer > 0) {
                // The bubble is 19 px per character: a 4-character phrase gives a 76 px box plus 6
                // px padding.
                final int width = this.speech.length() * 19;
                // Seat 0's bubble is centred on its point, seat 1's extends to the right, and seat
                // 2's extends to the left so it stays on screen.
                switch (seat) {
                    case 0: {
                        g.setColor(16777215);
                        g.fillRect((this.handPositions[0] >> 16) - width / 2 - 4, (this.handPositions[0] & 0xFFFF) - 20, width + 6, 20);
                        g.setColor(0);
                        g.drawRoundRect((this.handPositions[0] >> 16) - width / 2 - 4, (this.handPositions[0] & 0xFFFF) - 20, width + 6, 20, 2, 2);
                        g.drawString(this.speech, (this.handPositions[0] >> 16) - width / 2, (this.handPositions[0] & 0xFFFF) + 1 - 20, 20);
                        break;
                    }
                    case 1: {
                        g.setColor(16777215);
                        g.fillRect((this.handPositions[1] >> 16) - 6, (this.handPositions[1] & 0xFFFF) - 20, width + 6, 20);
                        g.setColor(0);
                        g.drawRoundRect((this.handPositions[1] >> 16) - 6, (this.handPositions[1] & 0xFFFF) - 20, width + 6, 20, 2, 2);
                        g.drawString(this.speech, (this.handPositions[1] >> 16) - 2, (this.handPositions[1] & 0xFFFF) + 1 - 20, 20);
                        break;
                    }
                    case 2: {
                        g.setColor(16777215);
                        g.fillRect((this.handPositions[2] >> 16) - width + 12, (this.handPositions[2] & 0xFFFF) - 20, width + 6, 20);
                        g.setColor(0);
                        g.drawRoundRect((this.handPositions[2] >> 16) - width + 12, (this.handPositions[2] & 0xFFFF) - 20, width + 6, 20, 2, 2);
                        g.drawString(this.speech, (this.handPositions[2] >> 16) - width + 14, (this.handPositions[2] & 0xFFFF) + 1 - 20, 20);
                        break;
                    }
                }
                // The bubble tail uses the seat number as the sprite column, giving each seat its
                // own tail.
                this.bubbleSprite.draw(g, this.handPositions[seat] >> 16, this.handPositions[seat] & 0xFFFF, seat, 0);
                --this.speechTimer;
            }
            else {
                // Once the timer ends only the speaking seat's face returns to idle; speaking
                // stays true until setSpeech(-1).
                this.seatOffsets[seat] = randomInt(0, 1);
            }
            return;
        }
    }

    /**
     * Draws a single-line prompt band at y 84, 19 px tall, with the text centred.
     */
    private static void drawPrompt(final Graphics g, final String str) {
        g.setColor(1274605);
        g.fillRect(0, 84, 176, 19);
        g.setColor(16777215);
        g.drawString(str, 88, 86, 17);
    }

    private void drawLeftButton(final Graphics graphics, final String s, final int n) {
        GameCanvas.drawLeftKey(graphics, s, n);
    }

    private void drawRightButton(final Graphics graphics, final String s, final int n) {
        GameCanvas.drawRightKey(graphics, s, n);
    }

    /**
     * The arrows shift 4 px on alternate frames for a bounce, and animTimer wraps at 10.
     */
    private void drawOptionsBar(final Graphics g) {
        g.drawImage(this.backgroundImage, 0, 0, 20);
        this.sheet.selectFrame(29);
        g.drawImage(this.sheet.frame, 11, 96, 20);
        g.setColor(0);
        if (this.animTimer % 2 == 0) {
            this.arrowSprite.draw(g, 29, 157, 0, 0);
            this.arrowSprite.draw(g, 135, 157, 1, 0);
        }
        else {
            this.arrowSprite.draw(g, 33, 157, 0, 0);
            this.arrowSprite.draw(g, 131, 157, 1, 0);
        }
        // Rewrites the last character of the third label so it reflects the current volume.
        this.soundMenuText.setCharAt(11, (SoundSettings.volume != 0) ? '开' : '关');
        final String string = this.soundMenuText.toString();
        // The label is drawn twice, one pixel apart, for a bold effect.
        g.drawSubstring(string, this.menuIndex * 4, 4, 89, 154, 17);
        g.drawSubstring(string, this.menuIndex * 4, 4, 88, 154, 17);
        ++this.animTimer;
        if (this.animTimer >= 10) {
            this.animTimer = 0;
        }
    }

    private void drawGameMenu(final Graphics g) {
        // Subtraction binds before the shift, so n is (122 - 24) >> 1 = 49; the rows then start at
        // y 56, 20 px apart.
        final int n = 122 - this.buttonHeight >> 1;
        g.setColor(5205238);
        g.fillRect(54, n, 67, 86);
        g.setColor(16777215);
        g.drawRoundRect(55, n + 1, 65, 84, 2, 2);
        final int y = n + 7;
        for (int i = 0; i < 4; ++i) {
            g.setColor(15790330);
            // Despite its name, endIndex is the start offset of a 4-character slice of menuText.
            int endIndex = i << 2;
            switch (i) {
                case 1: {
                    if (SoundSettings.volume == 0) {
                        endIndex = 16;
                        break;
                    }
                    break;
                }
                case 2: {
                    if (!this.showHints) {
                        endIndex = 20;
                        break;
                    }
                    break;
                }
            }
            // The selected row is drawn in the highlight colour; the others use the default colour
            // set at the top of the loop.
            if (this.menuIndex == i) {
                g.setColor(16055304);
            }
            g.drawSubstring(this.menuText, endIndex, 4, 88, y + 20 * i, 17);
        }
        g.setColor(1274605);
        g.fillRect(0, this.buttonY, 176, this.buttonHeight);
        drawLeftButton(g, "确定", 16777215);
        drawRightButton(g, "返回", 16777215);
    }

    /**
     * Sets the status text shown while the deal animation runs.
     */
    private void showDealingText() {
        this.message = "发牌进行中...";
    }

    /**
     * Uses round.turn, the bidding seat in the TrickPlanner, not this.turn. While it is non-zero,
     * each step shows the next announcement for 20 frames.
     */
    private void updateBidding() {
        if (round.turn != 0) {
            if (this.animTimer != 0) {
                --this.animTimer;
                return;
            }
            ++this.stepCount;
            switch (this.stepCount) {
                case 1: {
                    if (round.turn == 1) {
                        this.message = new StringBuffer().append("左方给").append(round.bids[1]).append("分").toString();
                        // A bid of 3 from the left seat ends bidding at once with that seat as
                        // leader.
                        if (round.bids[1] == 3) {
                            this.nextState = 16;
                            round.leader = 1;
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 2: {
                    this.message = new StringBuffer().append("右方给").append(round.bids[2]).append("分").toString();
                    if (round.bids[2] == 3) {
                        this.nextState = 16;
                        round.leader = 2;
                        break;
                    }
                    break;
                }
                // Step 3 shows the bid prompt and restarts the cycle at step 1 after the next 20
                // frames.
                case 3: {
                    this.message = "0不叫 1/2/3叫牌";
                    this.stepCount = 0;
                    break;
                }
            }
            this.animTimer = 20;
            return;
        }
        // On the player's bid, the prompt stays on screen with no timer.
        this.message = "0不叫 1/2/3叫牌";
    }

    private void showScores() {
        this.message = new StringBuffer().append("三家给分:").append(round.bids[0]).append(" ").append(round.bids[1]).append(" ").append(round.bids[2]).toString();
    }

    /**
     * On the player's turn, cycles hint messages every 20 frames. Error flags take priority and
     * restart the hint cycle.
     */
    private void updatePlay() {
        if (this.turn == 0) {
            if (this.animTimer != 0) {
                --this.animTimer;
                return;
            }
            if (cannotPlay) {
                this.message = "不能出此牌";
                this.animTimer = 20;
                this.stepCount = 0;
                this.cannotPlay = false;
                return;
            }
            if (this.passBlocked) {
                this.message = "现在不能pass";
                this.animTimer = 20;
                this.stepCount = 0;
                this.passBlocked = false;
                return;
            }
            ++this.stepCount;
            // The hints depend on whether any card is flagged (selected): with no selection they
            // mention passing, with one they mention cancelling and playing.
            if (!round.hasFlaggedCard()) {
                switch (this.stepCount) {
                    case 1: {
                        this.message = "该你出牌了";
                        break;
                    }
                    case 2: {
                        this.message = "按 5 pass";
                        break;
                    }
                    case 3: {
                        this.message = "按2选择牌";
                        break;
                    }
                    case 4: {
                        this.message = "按4/6移动光标";
                        break;
                    }
                    case 5: {
                        this.message = "左软键菜单";
                        this.stepCount = 0;
                        break;
                    }
                    // Guards against a stepCount outside 1 to 5, which the flagged-list cycle can
                    // leave at 6 when the selection is cleared.
                    default: {
                        this.stepCount = 0;
                        break;
                    }
                }
            }
            else {
                switch (this.stepCount) {
                    case 1: {
                        this.message = "该你出牌了";
                        break;
                    }
                    case 2: {
                        this.message = "按2选择牌";
                        break;
                    }
                    case 3: {
                        this.message = "按8取消牌";
                        break;
                    }
                    case 4: {
                        this.message = "按0取消所有牌";
                        break;
                    }
                    case 5: {
                        this.message = "按4/6移动光标";
                        break;
                    }
                    case 6: {
                        this.message = "按5出牌";
                        break;
                    }
                    case 7: {
                        this.message = "左软键菜单";
                        this.stepCount = 0;
                        break;
                    }
                }
            }
            this.animTimer = 20;
        }
        else {
            // While another seat moves, the counters are zeroed so the player's hints restart from
            // the first message when the turn comes back.
            this.message = "请稍候...";
            this.animTimer = 0;
            this.stepCount = 0;
        }
    }

    private void dealCards() {
        if (this.tick <= 19) {
            // Copies one entry per frame from savedHand back into handCards, using tick as the
            // index into dealOrder. Ticks 0 to 19 copy 20 entries.
            round.handCards[round.dealOrder[this.tick]] = round.savedHand[round.dealOrder[this.tick]];
            ++this.tick;
            // The check runs after the increment, so counts rise on ticks 1 to 17: every seat
            // gains 17 cards in total.
            if (this.tick <= 17) {
                for (int i = 0; i < 3; ++i) {
                    round.remaining[i]++;
                }
            }
        }
        else {
            // After the last entry, the game moves to preparing the bids.
            this.nextState = 22;
            this.tick = 0;
        }
    }

    /**
     * Starts the next round from the end frame; see dealRound.
     */
    private void finishDeal() {
        dealRound();
    }

    /**
     * Seats 1 and 2 move in two phases: at tick 0 the seat plays and tick is set to stepFrames,
     * then tick counts down to 0 and endTrick passes the turn. With stepFrames 5 the play happens
     * on one frame and the turn passes five frames later.
     */
    private void handlePlayKey(final int keyCode) {
        if (this.turn != 0) {
            if (this.tick <= 0) {
                this.tick = 0;
                round.playCard(this.turn);
                // An empty played mask means the seat passed, which decides the phrase and sound.
                if (round.playedBits[this.turn] != 0L) {
                    this.setSpeech(1);
                    this.playSound.play();
                }
                else {
                    this.setSpeech(0);
                    this.passSound.play();
                }
                this.tick = this.stepFrames;
                return;
            }
            --this.tick;
            if (this.tick <= 0) {
                this.tick = 0;
                endTrick();
            }
        }
        else {
            if (this.tick <= 0) {
                this.tick = 0;
                // The player's played mask is cleared each waiting frame; unpackHand rebuilds it
                // from the flagged cards when 5 is pressed.
                round.playedBits[0] = 0L;
                switch (keyCode) {
                    case -6: { // 左软键：菜单
                        this.nextState = 19;
                        break;
                    }
                    case -5:
                    case 53: {
                        round.unpackHand();
                        if (round.playedBits[0] != 0L) {
                            if (round.canBeat()) {
                                // Flagged cards carry a negative value; zeroing them removes the
                                // played cards from the hand before compactHand closes the gaps.
                                for (int i = 0; i < 20; ++i) {
                                    if (round.handCards[i] < 0) {
                                        round.handCards[i] = 0;
                                    }
                                }
                                round.compactHand();
                                // Subtracting the mask clears the played bits, as long as every
                                // played bit is also set in handBits[0].
                                round.handBits[0] -= round.playedBits[0];
                                this.setSpeech(1);
                                this.playSound.play();
                                // tick 1 sends later frames to the counting branch below, which
                                // ends the turn after stepFrames frames.
                                ++this.tick;
                                byte inHand = 0;
                                byte played = 0;
                                // Recounts the 54 card bits so the hand size and the size of the
                                // played pile match the masks.
                                for (byte card = 0; card < 54; ++card) {
                                    if ((round.handBits[this.turn] >> card & 1L) > 0L) {
                                        ++inHand;
                                    }
                                    if ((round.playedBits[this.turn] >> card & 1L) > 0L) {
                                        ++played;
                                    }
                                }
                                round.remaining[0] = inHand;
                                round.counts[0] = played;
                            }
                            else {
                                this.cannotPlay = true;
                                this.animTimer = 0;
                                round.playedBits[0] = 0L;
                                this.failSound.play();
                            }
                        }
                        else if (round.playedBits[1] != 0L || round.playedBits[2] != 0L) {
                            this.nextState = 21;
                        }
                        else {
                            this.passBlocked = true;
                            this.animTimer = 0;
                            round.playedBits[0] = 0L;
                            this.failSound.play();
                        }
                        break;
                    }
                    case -2:
                    case 56: {
                        // Key 8 unflags the card under the cursor; only a flagged (negative) entry
                        // is changed.
                        if (round.handCards[this.cursor] < 0) {
                            round.handCards[this.cursor] = TrickPlanner.clearFlag(round.handCards[this.cursor]);
                            break;
                        }
                        break;
                    }
                    case -1:
                    case 50: {
                        // Key 2 flags the card under the cursor; an empty slot (0) is also at
                        // least 0 and gets flagged too.
                        if (round.handCards[this.cursor] >= 0) {
                            round.handCards[this.cursor] = TrickPlanner.setFlag(round.handCards[this.cursor]);
                            break;
                        }
                        break;
                    }
                    // Key 0 unflags every card in the hand.
                    case 48: {
                        for (int i = 0; i < round.handCards.length; ++i) {
                            if (round.handCards[i] < 0) {
                                round.handCards[i] = TrickPlanner.clearFlag(round.handCards[i]);
                            }
                        }
                        break;
                    }
                    case -3:
					case 52: {
                        // The cursor may go out of range here; drawHandCards wraps it before
                        // drawing the pointer.
                        --this.cursor;
                        break;
                    }
                    case -4:
					case 54: {
                        ++this.cursor;
                        break;
                    }
                }
            }
            else {
                // Counts up from the tick set by a play or a confirmed pass; at stepFrames the
                // turn ends and tick returns to 0 for the next seat.
                ++this.tick;
                if (this.tick >= this.stepFrames) {
                    this.tick = this.stepFrames;
                    this.endTrick();
                    this.tick = 0;
                    return;
                }
            }
        }
    }

    private void endTrick() {
        // endTrick leaves turn on the seat whose hand just emptied, and drawRoundScore compares
        // that seat with the leader.
        if (round.handBits[this.turn] <= 0L) {
            // Scores are settled for the seat whose hand emptied. The loop then flags any seat at
            // or below zero; if several are, the last one found is reported.
            round.adjustScores(this.turn);
            boolean broke = false;
            byte brokeSeat = -1;
            for (byte seat = 0; seat < 3; ++seat) {
                if (round.scores[seat] <= 0) {
                    broke = true;
                    brokeSeat = seat;
                }
            }
            if (broke) {
                this.turn = brokeSeat;
                this.nextState = STATE_GAME_OVER;
            }
            else {
                this.nextState = STATE_END_FRAME;
            }
        }
        else {
            // Passes the turn to the next seat, wrapping 2 to 0, and clears any speech.
            ++this.turn;
            this.turn %= 3;
            this.setSpeech(-1);
        }
    }

    /**
     * Draws the table, each seat's face, and the card counts for seats 1 and 2. Each seat has six
     * face frames: seat 2 with offset 5 uses frame 1 + 12 + 5 = 18.
     */
    private void drawSeats(final Graphics g) {
        g.drawImage(this.tableImage, 0, 0, 20);
        for (int i = 0; i < 3; ++i) {
            this.sheet.selectFrame(1 + 6 * i + this.seatOffsets[i]);
            // Anchor 33 is BOTTOM|HCENTER, so the packed point is the bottom centre of the face.
            g.drawImage(this.sheet.frame, this.seatPositions[i] >> 16, this.seatPositions[i] & 0xFFFF, 33);
            if (i != 0) {
                final int iconX = ( i == 1 ) ? 3 : 138;
                g.drawImage(this.seatIcon, iconX, (this.seatPositions[i] & 0xFFFF) - 80, 20);
                // The card count for seats 1 and 2 is drawn as two digits beside their icon, 80 px
                // above the seat point.
                this.digitSprite.draw(g, round.remaining[i], 2, iconX + 10, (this.seatPositions[i] & 0xFFFF) + 5 - 80, 20, true, -1);
            }
        }
    }

    /**
     * Lays out every card set in round.deck along the top edge, 15 px apart from x 65.
     */
    private void drawBottomCards(final Graphics graphics) {
        int n = 65;
        for (int n2 = 0; n2 < 54; ++n2) {
            if ((round.deck >> n2 & 1L) > 0L) {
                if (n2 == 52) {
                    this.handSprite.draw(graphics, n, 0, 1, 13);
                    n += 15;
                }
                else if (n2 == 53) {
                    this.handSprite.draw(graphics, n, 0, 0, 13);
                    n += 15;
                }
                else {
                    // Card index n maps to sprite cell (n & 3, n / 4): card 9 gives (1, 2). Cards
                    // 52 and 53 use cells in column 13 instead.
                    this.handSprite.draw(graphics, n, 0, n2 & 0x3, n2 / 4);
                    n += 15;
                }
            }
        }
    }

    /**
     * The pointer x follows the row centring in drawHand: with 17 cards (176 - 170) >> 1 - 3 is 0,
     * so cursor 0 sits at x 2.
     */
    private void drawHandCards(final Graphics g) {
        final byte b = 10;
        final int n = (176 - b * (( round.remaining[0] > 17 ) ? 17 : round.remaining[0]) >> 1) - 3 + this.cursor * b + 2;
        int n2 = 208 - this.buttonHeight - 7;
        int draw_position_x = n;
        // Wraps the cursor into range: past the end goes to 0, below 0 to the last card.
        if (this.cursor >= round.remaining[0]) {
            this.cursor = 0;
        }
        if (this.cursor < 0) {
            this.cursor = round.remaining[0] - 1;
        }
        // Cards from index 17 onward are in the second row, drawn 18 px higher and centred on
        // their own count.
        if (this.cursor > 16) {
            draw_position_x = (176 - (round.remaining[0] - 17) * b >> 1) - 3 + (this.cursor - 17) * b + 2;
            n2 -= 18;
        }
        // Anchor 36 is BOTTOM|LEFT.
        g.drawImage(this.pointerImage, draw_position_x, n2 + 10, 36);
        if (!this.showHints) {
            return;
        }
        // With hints on, the card under the cursor is also drawn enlarged above the hand.
        this.drawCardLine(g, this.cursor, draw_position_x - 5, n2 - 3 - 25);
    }

    /**
     * Rows hold at most 17 cards. n4 ends at the last slot before the 18th non-empty card, which
     * splits the hand into two rows.
     */
    private void drawHand(final Graphics g) {
        final byte b = 10;
        final int n = (176 - b * (( round.remaining[0] > 17 ) ? 17 : round.remaining[0]) >> 1) - 3;
        final int n2 = 208 - this.buttonHeight - 7 - 20;
        int n3 = 0;
        int n4 = 0;
        for (int i = 0; i < 20; ++i) {
            if (round.handCards[i] != 0) {
                ++n3;
            }
            if (n3 == 17) {
                n4 = i;
            }
        }
        if (n3 > 17) {
            this.drawCardRow(g, 0, n4 + 1, n, n2);
            // The second row is centred on its own card count: 20 cards leave 3 there, starting at
            // x (176 - 30) >> 1 - 3 = 70.
            this.drawCardRow(g, n4 + 1, 20, (176 - (n3 - 17) * b >> 1) - 3, n2 - 18);
            return;
        }
        this.drawCardRow(g, 0, 20, n, n2);
    }

    /**
     * Draws handCards slots n to n2 - 1 at 10 px steps. Zero entries are empty and skipped, and
     * flagged (negative) cards are raised 5 px.
     */
    private void drawCardRow(final Graphics g, final int n, final int n2, int n3, final int n4) {
        for (int i = n; i < n2; ++i) {
            if (round.handCards[i] != 0) {
                if (TrickPlanner.suitOf(round.handCards[i]) < 4) {
                    if (round.handCards[i] < 0) {
                        this.handSprite.draw(g, n3, n4 - 5, TrickPlanner.suitOf(round.handCards[i]), TrickPlanner.rankOf(round.handCards[i]) - 1);
                    }
                    else {
                        this.handSprite.draw(g, n3, n4, TrickPlanner.suitOf(round.handCards[i]), TrickPlanner.rankOf(round.handCards[i]) - 1);
                    }
                    n3 += 10;
                }
                else {
                    // Suits 4 and 5 are the two cards without a rank, drawn from the column 13
                    // cells.
                    switch (TrickPlanner.suitOf(round.handCards[i])) {
                        case 4: {
                            if (round.handCards[i] < 0) {
                                this.handSprite.draw(g, n3, n4 - 5, 1, 13);
                            }
                            else {
                                this.handSprite.draw(g, n3, n4, 1, 13);
                            }
                            n3 += 10;
                            break;
                        }
                        case 5: {
                            if (round.handCards[i] < 0) {
                                this.handSprite.draw(g, n3, n4 - 5, 0, 13);
                            }
                            else {
                                this.handSprite.draw(g, n3, n4, 0, 13);
                            }
                            n3 += 10;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Same cell choice as drawCardRow, but with the larger label sprite for the single slot n; the
     * loop runs once.
     */
    private void drawCardLine(final Graphics g, final int n, int n2, final int n3) {
        for (int i = n; i < n + 1; ++i) {
            if (round.handCards[i] != 0) {
                if (TrickPlanner.suitOf(round.handCards[i]) < 4) {
                    if (round.handCards[i] < 0) {
                        this.labelSprite.draw(g, n2, n3 - 5, TrickPlanner.suitOf(round.handCards[i]), TrickPlanner.rankOf(round.handCards[i]) - 1);
                    }
                    else {
                        this.labelSprite.draw(g, n2, n3, TrickPlanner.suitOf(round.handCards[i]), TrickPlanner.rankOf(round.handCards[i]) - 1);
                    }
                    n2 += 15;
                }
                else {
                    switch (TrickPlanner.suitOf(round.handCards[i])) {
                        case 4: {
                            if (round.handCards[i] < 0) {
                                this.labelSprite.draw(g, n2, n3 - 5, 1, 13);
                            }
                            else {
                                this.labelSprite.draw(g, n2, n3, 1, 13);
                            }
                            n2 += 15;
                            break;
                        }
                        case 5: {
                            if (round.handCards[i] < 0) {
                                this.labelSprite.draw(g, n2, n3 - 5, 0, 13);
                            }
                            else {
                                this.labelSprite.draw(g, n2, n3, 0, 13);
                            }
                            n2 += 15;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Places each seat's played cards 11 px apart. Seat 0 is centred on x 88 at y 123, seat 1
     * starts at x 0 once it has more than 4 cards, and seat 2 is right-aligned past 5 cards: 7
     * cards start at 176 - 70 - 10 = 96.
     */
    private void drawTrickPile(final int n, final Graphics graphics) {
        int n2 = 0;
        int n3 = 0;
        switch (n) {
            case 0: {
                n2 = 88 - 11 * (round.counts[0] >> 1);
                n3 = 123;
                break;
            }
            case 1: {
                n2 = 47 - 11 * (round.counts[1] >> 1);
                if (round.counts[1] > 4) {
                    n2 = 0;
                }
                // Past 5 cards, seat 1's pile moves down to y 75 and seat 2's moves up to y 55.
                n3 = 65 - (( round.counts[1] <= 5 ) ? 0 : -10);
                break;
            }
            case 2: {
                n2 = 107 - 11 * (round.counts[2] >> 1);
                if (round.counts[2] > 5) {
                    n2 = 176 - round.counts[2] * 10 - 10;
                }
                n3 = 65 - (( round.counts[2] <= 5 ) ? 0 : 10);
                break;
            }
        }
        // A pass leaves an empty mask, and nothing is drawn for that seat.
        if (round.playedBits[n] == 0L) {
            return;
        }
        for (int n4 = 0; n4 < 54; ++n4) {
            if ((round.playedBits[n] >> n4 & 1L) > 0L) {
                if (n4 == 52) {
                    this.handSprite.draw(graphics, n2, n3, 1, 13);
                    n2 += 11;
                }
                else if (n4 == 53) {
                    this.handSprite.draw(graphics, n2, n3, 0, 13);
                    n2 += 11;
                }
                else {
                    this.handSprite.draw(graphics, n2, n3, n4 & 0x3, n4 / 4);
                    n2 += 11;
                }
            }
        }
    }

    /**
     * Seat 0 is drawn last, so its pile lies over the others where they overlap.
     */
    private void drawAllTricks(final Graphics graphics) {
        this.drawTrickPile(1, graphics);
        this.drawTrickPile(2, graphics);
        this.drawTrickPile(0, graphics);
    }

    private void drawStatusLine(final Graphics graphics) {
        graphics.setColor(1274605);
        graphics.fillRect(0, 184, 176, 24);
        graphics.setColor(16777215);
        // Text uses anchor TOP|HCENTER at x (176 - length) / 2: an 8-character message is centred
        // on x 84.
        graphics.drawString(this.message, (176 - this.message.length()) / 2, 187, 17);
    }

    /**
     * Box top is (160 - 24 >> 1) + 25 = 93. The name of the broke seat comes from turn, which
     * endTrick set.
     */
    private void drawGameOver(final Graphics g) {
        final int n = (160 - this.buttonHeight >> 1) + 25;
        g.setColor(5205238);
        g.fillRect(34, n, 108, 48);
        g.setColor(16777215);
        g.drawRoundRect(34, n, 108, 48, 2, 2);
        int n2 = n + 5;
        String str = "";
        switch (this.turn) {
            case 0: {
                str = new StringBuffer().append(str).append("本家").toString();
                break;
            }
            case 1: {
                str = new StringBuffer().append(str).append("下家").toString();
                break;
            }
            case 2: {
                str = new StringBuffer().append(str).append("上家").toString();
                break;
            }
        }
        g.drawString(new StringBuffer().append(str).append("钱输光了").toString(), 88, n2, 17);
        g.drawLine(36, n2 + 14 + 5, 140, n2 + 14 + 5);
        n2 += 24;
        g.setColor(16776960);
        g.drawString("游戏结束", 88, n2, 17);
        g.setColor(1274605);
        g.fillRect(0, this.buttonY, 176, this.buttonHeight);
        drawLeftButton(g, "确定", 16777215);
    }

    private void drawEndFrame(final Graphics g) {
        // The two blink images alternate each frame, and the flash image joins after 5 frames.
        g.drawImage(( this.animTimer % 2 == 0 ) ? this.blinkImageA : this.blinkImageB, 0, 0, 20);
        if (this.animTimer > 5) {
            g.drawImage(this.flashImage, this.flashPositions[this.emptySeat] & 0xFFFF, this.flashPositions[this.emptySeat] >> 16 & 0xFFFF, 20);
        }
        ++this.animTimer;
        // For the first 50 frames only the animation is shown; after that the result box is drawn
        // every frame.
        if (this.animTimer < 50) {
            return;
        }
        if (this.state == STATE_END_FRAME) {
            this.drawRoundScore(g);
        }
        else {
            this.drawGameOver(g);
        }
    }

    /**
     * Box top is (114 - 24 >> 1) + 7 = 52. The leader won if the seat whose hand emptied (left in
     * turn by endTrick) is the leader.
     */
    private void drawRoundScore(final Graphics g) {
        final int n = (114 - this.buttonHeight >> 1) + 7;
        g.setColor(5205238);
        g.fillRect(34, n, 108, 94);
        g.setColor(16777215);
        g.drawRoundRect(34, n, 108, 94, 2, 2);
        int n2 = n + 6;
        String str;
		if (this.turn == round.leader) {
			str = "地主赢了";
		} else {
			str = "地主输了";
		}
        g.drawString(str, 88, n2, 17);
        g.drawLine(36, n2 + 14 + 3, 140, n2 + 14 + 3);
        n2 += 20;
        g.drawString("本轮", 88, n2, 17);
        g.drawString("总分", 124, n2, 17);
        n2 += 17;
        g.drawString("本方", 52, n2, 17);
        g.drawString(new StringBuffer().append("").append(round.deltas[0]).toString(), 88, n2, 17);
        g.drawString(new StringBuffer().append("").append(round.scores[0]).toString(), 124, n2, 17);
        n2 += 17;
        g.drawString("左方", 52, n2, 17);
        g.drawString(new StringBuffer().append("").append(round.deltas[1]).toString(), 88, n2, 17);
        g.drawString(new StringBuffer().append("").append(round.scores[1]).toString(), 124, n2, 17);
        n2 += 17;
        g.drawString("右方", 52, n2, 17);
        g.drawString(new StringBuffer().append("").append(round.deltas[2]).toString(), 88, n2, 17);
        g.drawString(new StringBuffer().append("").append(round.scores[2]).toString(), 124, n2, 17);
        g.setColor(1274605);
        g.fillRect(0, this.buttonY, 176, this.buttonHeight);
        drawLeftButton(g, "确定", 16777215);
    }

    /**
     * All three confirm keys start a new round through dealRound.
     */
    private void handleConfirmKey(final int keyCode) {
        switch (keyCode) {
            case -6:
            case -5:
            case 53: {
                this.finishDeal();
            }
            default: {}
        }
    }

    /**
     * The current seat speaks: speechKind 0 is a pass phrase, 1 a play phrase, -1 neither.
     */
    private void setSpeech(final int speechKind) {
        // speaking is true only for kinds 0 and 1, so setSpeech(-1) stops the bubble and returns
        // the faces to idle rerolling.
        this.speechKind = speechKind;
        this.speaking = speechKind >= 0;
        // Runs for 10 frames. A speechKind of -1 sets no phrase or face and only restarts this
        // timer.
        this.speechTimer = 10;
        // (turn + 2) % 3 is the previous seat (turn 0 gives 2), whose face goes back to idle frame
        // 0.
        this.seatOffsets[(this.turn + 2) % 3] = 0;
        if (speechKind == 0) {
            this.speech = this.passPhrases[randomInt(0, this.passPhrases.length - 1)];
            // Pass faces use offsets 4 and 5, and play faces use 2 and 3; drawSeats adds these to
            // the seat's frame base.
            this.seatOffsets[this.turn] = randomInt(4, 5);
        }
        if (speechKind == 1) {
            this.speech = this.playPhrases[randomInt(0, this.playPhrases.length - 1)];
            this.seatOffsets[this.turn] = randomInt(2, 3);
        }
    }

    /**
     * Resets the round and deals. The state-12 animation then copies the saved hand into handCards
     * through round.dealOrder, so the round calls come before the state change.
     */
    private void dealRound() {
        round.resetRound();
        this.setSpeech(-1);
        this.tick = 0;
        this.turn = 0;
        round.dealCards();
        round.packHand();
        round.saveAndShuffle();
        this.nextState = STATE_DEAL_ANIM;
    }

    private void drawIntro(final Graphics graphics) {
        this.effectSheet.selectFrame(6);
        graphics.drawImage(this.effectSheet.frame, 0, 0, 20);
        // animTimer / 5 selects an intro stage: frames 0 to 4 show one piece, 5 to 9 two, 10 to 14
        // three, and 15 to 19 swap in their alternate frames.
        switch (this.animTimer / 5) {
            case 0: {
                this.effectSheet.selectFrame(0);
                graphics.drawImage(this.effectSheet.frame, 32, 69, 20);
                break;
            }
            case 1: {
                this.effectSheet.selectFrame(0);
                graphics.drawImage(this.effectSheet.frame, 32, 69, 20);
                this.effectSheet.selectFrame(2);
                graphics.drawImage(this.effectSheet.frame, 89, 65, 20);
                break;
            }
            case 2: {
                this.effectSheet.selectFrame(0);
                graphics.drawImage(this.effectSheet.frame, 32, 69, 20);
                this.effectSheet.selectFrame(2);
                graphics.drawImage(this.effectSheet.frame, 89, 65, 20);
                this.effectSheet.selectFrame(4);
                graphics.drawImage(this.effectSheet.frame, 63, 105, 20);
                break;
            }
            case 3: {
                this.effectSheet.selectFrame(1);
                graphics.drawImage(this.effectSheet.frame, 27, 59, 20);
                this.effectSheet.selectFrame(3);
                graphics.drawImage(this.effectSheet.frame, 86, 67, 20);
                this.effectSheet.selectFrame(5);
                graphics.drawImage(this.effectSheet.frame, 61, 100, 20);
                break;
            }
        }
        if (this.animTimer / 5 > 3) {
            // From frame 20 the timer loops 20, 21, 20: frame 8 is shown at 20 and frame 7 at 21,
            // so the two alternate, and frame 9 blinks on even values.
            if (this.animTimer == 22) {
                this.animTimer = 20;
            }
            this.effectSheet.selectFrame(1);
            graphics.drawImage(this.effectSheet.frame, 27, 59, 20);
            this.effectSheet.selectFrame(3);
            graphics.drawImage(this.effectSheet.frame, 86, 67, 20);
            this.effectSheet.selectFrame(5);
            graphics.drawImage(this.effectSheet.frame, 61, 100, 20);
            if (this.animTimer <= 20) {
                this.effectSheet.selectFrame(8);
                graphics.drawImage(this.effectSheet.frame, 57, 0, 20);
            }
            else {
                this.effectSheet.selectFrame(7);
                graphics.drawImage(this.effectSheet.frame, 51, -1, 20);
            }
            if (this.animTimer % 2 == 0) {
                this.effectSheet.selectFrame(9);
                graphics.drawImage(this.effectSheet.frame, 25, 161, 20);
            }
        }
        ++this.animTimer;
        graphics.setColor(14281649);
        graphics.fillRect(0, 204, 176, 4);
    }

    private void handleStartKey(final int keyCode) {
        switch (keyCode) {
            // Key -7 returns to the options menu; the confirm keys deal a new round right away.
            case -7: {
                this.nextState = STATE_OPTIONS_MENU;
                break;
            }
            case -6:
            case -5:
            case 53: {
                this.dealRound();
                return;
            }
            default: {}
        }
    }

    private void handleOptionsKey() {
        switch (this.keyCode) {
            case -6:
            case -5:
            case 53: {
                // Entries in order: start, help (state 4), toggle volume between 0 and 255, exit.
                switch (this.menuIndex) {
                    case 0: {
                        this.nextState = STATE_START_SCREEN;
                        return;
                    }
                    case 1: {
                        this.nextState = 4;
                        return;
                    }
                    case 2: {
                        SoundSettings.volume = ((SoundSettings.volume != 0) ? 0 : 255);
                        return;
                    }
                    case 3: {
                        this.canvas.exitGame();
                        return;
                    }
                }
                return;
            }
            case -4:
            case 54: {
            	// The options menu wraps over its 4 entries, so moving past the last returns to
            	// the first.
            	this.menuIndex = nextIndex(this.menuIndex, 4, true);
                return;
            }
            case -3:
            case 52: {
            	this.menuIndex = prevIndex(this.menuIndex, 4, true);
                return;
            }
            default: {}
        }
    }

    private void handleGameMenuKey(final int keyCode) {
        switch (keyCode) {
            // Key -7 resumes play without using the menu.
            case -7: {
                this.nextState = 14;
                return;
            }
            case -6:
			case -5:
            case 53: {
                switch (this.menuIndex) {
                    case 0: {
                        this.nextState = 14;
                        break;
                    }
                    case 1: {
                        SoundSettings.volume = (( SoundSettings.volume != 0 ) ? 0 : 255);
                        break;
                    }
                    case 2: {
                        this.showHints = !this.showHints;
                        break;
                    }
                    // Quitting goes through the confirmation in state 20.
                    case 3: {
                        this.nextState = 20;
                        break;
                    }
                }
                return;
            }
            case -2:
			case 56: {
                // Unlike the options menu, this menu clamps at the ends: down stops at 3 and up at
                // 0.
                ++this.menuIndex;
                if (this.menuIndex > 3) {
                    this.menuIndex = 3;
                    return;
                }
                break;
            }
            case -1:
			case 50: {
                this.menuIndex--;
                if (this.menuIndex < 0) {
                    this.menuIndex = 0;
                    return;
                }
                break;
            }
            default: {
                break;
            }
        }
    }
}
