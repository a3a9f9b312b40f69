import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator with no window and drives its canvas: keys go through
 * keyPressed and frames through the canvas's own frame method, beside its running loop.
 */
final class Driver {

    final GameMIDlet midlet;
    final GameCanvas canvas;
    final CardGame game;

    Driver() throws InterruptedException {
        Headless.main(new String[] { "--appclassloader", "system", "GameMIDlet" });
        GameCanvas shown = null;
        for (int i = 0; i < 100 && shown == null; i++) {
            Thread.sleep(50);
            if (MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet) {
                shown = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            }
        }
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        canvas = shown;
        game = canvas.game;
    }

    void press(int key) {
        synchronized (canvas) {
            canvas.keyPressed(key);
            canvas.frame();
        }
    }

    /** Steps frames until ok holds; fails after 5000. */
    void until(String what, BooleanSupplier ok) {
        for (int i = 0; i < 5000; i++) {
            synchronized (canvas) {
                if (ok.getAsBoolean()) {
                    return;
                }
                canvas.frame();
            }
        }
        fail("never reached: " + what);
    }

    void untilState(int state) {
        until("state " + state, () -> game.state == state && game.nextState < 0);
    }

    /** Answers the sound question and leaves the title screen for the options menu. */
    void toMenu(boolean sound) {
        untilState(35);
        press(sound ? -6 : -7);
        untilState(0);
        press(35);
        untilState(1);
    }

    /** From the options menu: start screen, deal, the player's bid, then play. */
    void toPlay(int bidKey) {
        press(-5);
        untilState(2);
        press(-5);
        bid(bidKey);
    }

    /** Bids with the key once bidding waits for the player, unless another seat took the lead. */
    void bid(int bidKey) {
        until("bidding", () -> game.state == 13 && game.nextState < 0 || game.state == 14);
        if (game.state == 13) {
            press(bidKey);
        }
        untilState(14);
    }

    boolean playerIdle() {
        return game.state == 14 && game.nextState < 0 && (Byte) get(game, "turn") == 0 && (Integer) get(game, "tick") == 0;
    }

    boolean roundOver() {
        return game.state == 9 || game.state == 23 || game.nextState == 9 || game.nextState == 23;
    }

    /** Waits for the player's turn and opens the in-game menu with the left soft key. */
    void openGameMenu() {
        until("the player's turn", this::playerIdle);
        press(-6);
        untilState(19);
    }

    boolean othersOnTable() {
        return round().playedBits[1] != 0 || round().playedBits[2] != 0;
    }

    /** Plays on until the round ends: a single when leading, a pass when following. */
    void finishRound() {
        while (!roundOver()) {
            until("the player's turn or the end", () -> playerIdle() || roundOver());
            if (roundOver()) {
                return;
            }
            if (othersOnTable()) {
                press(53);
                untilState(21);
                press(53);
            }
            else {
                press(50);
                press(53);
            }
            until("the play taken", () -> !playerIdle());
        }
    }

    TrickPlanner round() {
        return (TrickPlanner) get(game, "round");
    }

    /** The colour drawn at (x, y) in the last frame. */
    int pixel(int x, int y) {
        int[] rgb = new int[1];
        ((Image) get(canvas, "buffer")).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    static Object get(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        }
        catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    void close() {
        synchronized (canvas) {
            canvas.exitGame();
        }
    }
}
