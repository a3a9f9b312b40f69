/*
 * Each test starts the MIDlet headless through a new Driver and closes it afterwards. In between,
 * it presses key codes, steps frames until a numbered CardGame state settles, and reads game
 * fields, TrickPlanner arrays, SoundSettings.volume or pixels of the canvas buffer. States follow
 * Driver's names: 35 sound question, 0 title, 1 options menu, 2 start screen, 12 deal, 13 bidding,
 * 14 play, 19 in-game menu, 9 round end and 23 game over. SoundSettings.volume is static, so tests
 * that check it set it first through the sound question.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The game's jobs, played through the MIDlet as MicroEmulator starts it.
 */
public class GameTest {

    /**
     * A new driver per test, so each test begins at the sound question.
     */
    private Driver d;

    @Before
    public void start() throws InterruptedException {
        d = new Driver();
    }

    @After
    public void stop() {
        d.close();
    }

    private Object field(String name) {
        // Reads a private CardGame field by reflection; a name that does not match exactly fails
        // the test with an AssertionError.
        return Driver.get(d.game, name);
    }

    @Test
    public void soundQuestionThenTitleThenMenu() {
        d.untilState(35);
        // The right soft key answers the sound question with no, which leaves volume 0; then 35,
        // the MIDP code of '#', leaves the title.
        d.press(-7);
        d.untilState(0);
        assertEquals(0, SoundSettings.volume);
        d.press(35);
        d.untilState(1);
    }

    @Test
    public void optionsMenuWrapsAndRunsEachItem() {
        d.toMenu(false);
        // Four moves with -4 bring menuIndex back to 0, so the index wraps past the last item.
        for (int i = 0; i < 4; i++) {
            d.press(-4);
        }
        assertEquals(0, field("menuIndex"));
        // 52, the '4' key, moves the other way; from 0 it wraps to 3.
        d.press(52);
        assertEquals(3, field("menuIndex"));
        d.press(-4);
        d.press(54);
        d.press(-4);
        // The item reached here switches the sound on and off: -5 and 53 both run it, 0 to 255 and
        // back.
        d.press(-5);
        assertEquals(255, SoundSettings.volume);
        d.press(53);
        assertEquals(0, SoundSettings.volume);
        d.press(-3);
        d.press(53);
        d.untilState(4);
        d.press(-7);
        d.untilState(1);
        d.press(-6);
        d.untilState(2);
        d.press(-7);
        d.untilState(1);
        d.press(-3);
        d.press(-5);
        // After the exit item runs, the emulator no longer has this MIDlet as its current one.
        assertNotSame(d.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void startScreenAnimatesGoesBackAndDeals() {
        d.toMenu(false);
        d.press(-5);
        d.untilState(2);
        // Waits for animTimer to reach 20, so the back key is also tried while the start screen is
        // animating.
        d.until("the animation's last phase", () -> d.game.animTimer >= 20);
        d.press(-7);
        d.untilState(1);
        d.press(-5);
        d.untilState(2);
        d.press(53);
        d.untilState(12);
    }

    @Test
    public void dealBidsAndLeaderTakesTheBottomCards() {
        d.toMenu(false);
        d.press(-5);
        d.untilState(2);
        d.press(-5);
        d.untilState(12);
        TrickPlanner r = d.round();
        d.untilState(13);
        assertArrayEquals(new byte[] { 17, 17, 17 }, r.remaining);
        assertTrue(r.bids[1] >= 1 && r.bids[2] >= 1);
        // Captured at bidding, before a leader exists, so it still holds the three bottom cards.
        long bottom = r.deck;
        d.press(50);
        assertEquals(2, r.bids[0]);
        d.untilState(15);
        assertEquals("三家给分:2 " + r.bids[1] + " " + r.bids[2], field("message"));
        d.untilState(14);
        int best = Math.max(2, Math.max(r.bids[1], r.bids[2]));
        assertEquals(best, r.bids[r.leader]);
        for (int seat = 0; seat < 3; seat++) {
            int played = Long.bitCount(r.playedBits[seat]);
            // The leader's cards in hand plus those played make 20, its 17 plus the 3 bottom
            // cards; the other seats make 17.
            assertEquals(seat == r.leader ? 20 : 17, r.remaining[seat] + played);
            assertEquals(r.remaining[seat], Long.bitCount(r.handBits[seat]));
        }
        // Masking with bottom keeps only the bottom cards; if all three reached the leader, the
        // mask gives bottom back unchanged.
        assertEquals(bottom, (r.handBits[r.leader] | r.playedBits[r.leader]) & bottom);
    }

    @Test
    public void playSelectsPlaysAndPasses() {
        d.toMenu(false);
        d.toPlay(51);
        TrickPlanner r = d.round();
        assertEquals(0, r.leader);
        d.until("the player's lead", d::playerIdle);
        // 53 with no card flagged is a pass, which the leader is refused.
        d.press(53);
        assertEquals("现在不能pass", field("message"));
        d.press(54);
        assertEquals(1, field("cursor"));
        d.press(52);
        // From cursor 0, -3 wraps to 19, the last of the leader's 20 cards.
        d.press(-3);
        assertEquals(19, field("cursor"));
        d.press(50);
        // A flagged card shows as a negative handCards entry.
        assertTrue(r.handCards[19] < 0);
        d.press(56);
        assertFalse(r.hasFlaggedCard());
        d.press(50);
        d.press(-4);
        d.press(-1);
        assertTrue(r.handCards[0] < 0 && r.handCards[19] < 0);
        // Cards 0 and 19 together are refused, and no card leaves the hand.
        d.press(53);
        assertEquals("不能出此牌", field("message"));
        assertEquals(20, r.remaining[0]);
        d.press(48);
        assertFalse(r.hasFlaggedCard());
        d.press(52);
        d.press(50);
        d.press(53);
        assertEquals(19, r.remaining[0]);
        assertEquals(1, r.counts[0]);
        // White at (17, 30) is the test's sign that seat 1's speech bubble is drawn.
        d.until("seat 1's speech bubble", () -> d.pixel(17, 30) == 0xFFFFFF);
        d.until("the computer seats' answers", () -> d.playerIdle() && d.othersOnTable() || d.roundOver());
        for (int seat = 1; seat < 3; seat++) {
            assertEquals(Long.bitCount(r.handBits[seat]), r.remaining[seat]);
        }
        // With cards on the table, -5 opens state 21; -7 there goes back to the same idle turn,
        // and -6 passes.
        d.press(-5);
        d.untilState(21);
        d.press(-7);
        d.untilState(14);
        assertTrue(d.playerIdle());
        d.press(-5);
        d.untilState(21);
        d.press(-6);
        d.until("the turn passed on", () -> (Byte) field("turn") != 0);
        // After the pass, seat 0 has no cards on the table.
        assertEquals(0L, r.playedBits[0]);
    }

    @Test
    public void inGameMenuSwitchesAndExits() {
        d.toMenu(false);
        d.toPlay(51);
        d.openGameMenu();
        d.press(56);
        d.press(-5);
        assertEquals(255, SoundSettings.volume);
        d.press(-2);
        d.press(53);
        // The item after the sound switch turns showHints off.
        assertEquals(false, field("showHints"));
        d.press(56);
        d.press(56);
        assertEquals(3, field("menuIndex"));
        d.press(-7);
        d.untilState(14);
        d.openGameMenu();
        // menuIndex is back at 0 each time the in-game menu opens.
        assertEquals(0, field("menuIndex"));
        d.press(50);
        d.press(-5);
        d.untilState(14);
        // Each pair is the answer to the question in state 20 and the state it leads to: -7 stays
        // in play, -5 returns to the options menu.
        int[][] answersAndStates = { { -7, 14 }, { -5, 1 } };
        for (int[] answer : answersAndStates) {
            d.openGameMenu();
            for (int i = 0; i < 3; i++) {
                d.press(-2);
            }
            d.press(-5);
            d.untilState(20);
            d.press(answer[0]);
            d.untilState(answer[1]);
        }
    }

    @Test
    public void roundEndsWithScoresAndGameOverStartsAfresh() {
        d.toMenu(false);
        d.toPlay(49);
        d.finishRound();
        d.untilState(9);
        TrickPlanner r = d.round();
        // The round's score changes sum to zero, and every score starts from 100.
        assertEquals(0, r.deltas[0] + r.deltas[1] + r.deltas[2]);
        for (int seat = 0; seat < 3; seat++) {
            assertEquals(100 + r.deltas[seat], r.scores[seat]);
        }
        d.until("the result box", () -> d.game.animTimer > 50);
        assertEquals(5205238, d.pixel(36, 100));
        d.press(-5);
        d.untilState(12);
        // With every score at 1, the test expects the next round to end in the game-over state 23
        // rather than 9.
        r.scores[0] = 1;
        r.scores[1] = 1;
        r.scores[2] = 1;
        d.bid(49);
        d.finishRound();
        d.untilState(23);
        d.press(-5);
        d.untilState(1);
        // Leaving the game-over screen puts every score back at 100.
        assertArrayEquals(new int[] { 100, 100, 100 }, d.round().scores);
    }

    @Test
    public void roundScreensDrawTheirArt() {
        d.toMenu(false);
        d.press(-5);
        d.untilState(2);
        d.canvas.frame();
        // Fixed colours at fixed points show the background art of the start, bidding and play
        // screens.
        assertEquals(0x4A235A, d.pixel(2, 2));
        d.press(-5);
        d.untilState(13);
        assertEquals(0x2E7D32, d.pixel(5, 120));
        assertEquals(0xFDFEFE, d.pixel(88, 170));
        d.press(51);
        d.untilState(14);
        d.canvas.frame();
        assertEquals(0xC0392B, d.pixel(60, 129));
        assertEquals(0xFDFEFE, d.pixel(70, 5));
    }

    @Test
    public void soundPlaysOnlyWhenSwitchedOn() throws InterruptedException {
        d.toMenu(true);
        // The sound switched on at the question, so load has already made this player.
        Player player = d.game.playSound.player;
        assertNotNull(player);
        CountDownLatch ended = new CountDownLatch(1);
        player.addPlayerListener((p, event, data) -> {
            if (PlayerListener.END_OF_MEDIA.equals(event)) {
                ended.countDown();
            }
        });
        d.toPlay(51);
        d.until("the player's lead", d::playerIdle);
        d.press(50);
        d.press(53);
        assertTrue("the play sound played", ended.await(10, TimeUnit.SECONDS));
        d.openGameMenu();
        d.press(56);
        d.press(-5);
        assertEquals(0, SoundSettings.volume);
        d.press(-7);
        // Waits up to 5 seconds for playerUpdate to drop the player that ended.
        for (int i = 0; i < 100 && d.game.playSound.player != null; i++) {
            Thread.sleep(50);
        }
        d.finishRound();
        // With volume 0, play returns before prepare, so no new player is made for the rest of the
        // round.
        assertNull(d.game.playSound.player);
    }

    @Test
    public void helpPagesTurnAndReturnToMenu() {
        d.toMenu(false);
        // 54 then -5 from the options menu opens help, state 4.
        d.press(54);
        d.press(-5);
        d.untilState(4);
        assertEquals(0, d.canvas.helpPage);
        assertTrue(d.canvas.pageCount > 1);
        d.press(50);
        // At page 0, a step back stays at 0: page turning does not wrap.
        assertEquals(0, d.canvas.helpPage);
        d.press(56);
        assertEquals(1, d.canvas.helpPage);
        d.press(-1);
        assertEquals(0, d.canvas.helpPage);
        // pageCount + 1 steps forward stop at the last page.
        for (int i = 0; i <= d.canvas.pageCount; i++) {
            d.press(-2);
        }
        assertEquals(d.canvas.pageCount - 1, d.canvas.helpPage);
        d.press(-7);
        d.untilState(1);
    }
}
