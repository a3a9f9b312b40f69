import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full screen that owns the frame loop. About ten times a second frame runs
 * CardGame.advanceState and CardGame.paint into an off-screen image, which paint then shows; a
 * screen that draws only part of itself keeps the rest of the frame before.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * The key code CardGame reads as "no key"; keyCode goes back to it once a frame is painted.
     */
    private static final int NO_KEY = 268435455;
    public Deck deck;
    public int lineCount;
    public int pageCount;
    public int helpPage;
    public Font font;
    final CardGame game;
    private final GameMIDlet midlet;
    private final Image buffer;
    private boolean running;

    public GameCanvas(final GameMIDlet midlet) {
        this.midlet = midlet;
        this.setFullScreenMode(true);
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        this.buffer = Image.createImage(176, 208);
        this.game = new CardGame(this);
        this.game.loadResources();
        this.game.startGame();
        this.game.keyCode = NO_KEY;
        // The first screen is the sound question.
        this.game.nextState = 35;
    }

    public void start() {
        this.running = true;
        new Thread(this).start();
    }

    public void run() {
        while (this.running) {
            final long begin = System.currentTimeMillis();
            this.frame();
            final long wait = 100 - (System.currentTimeMillis() - begin);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            }
            catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * One frame: the requested state change, the frame painted with the key pressed since the last
     * one, then the key spent.
     */
    synchronized void frame() {
        this.game.advanceState();
        this.game.paint(this.buffer.getGraphics());
        this.game.keyCode = NO_KEY;
        this.repaint();
    }

    protected void paint(final Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.drawImage(this.buffer, 0, 0, 20);
    }

    protected synchronized void keyPressed(final int keyCode) {
        this.game.keyCode = keyCode;
    }

    /**
     * Draws a soft key's label in colour at the left end of the bottom bar (y 184 to 208).
     */
    public static void drawLeftKey(final Graphics g, final String label, final int colour) {
        g.setColor(colour);
        g.drawString(label, 4, 188, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a soft key's label in colour at the right end of the bottom bar (y 184 to 208).
     */
    public static void drawRightKey(final Graphics g, final String label, final int colour) {
        g.setColor(colour);
        g.drawString(label, 172, 188, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * The help screen: page helpPage, 13 lines of deck. Up/down and 2/8 turn the pages within
     * pageCount; the right soft key goes back to the options menu.
     */
    public void drawHelp(final Graphics g) {
        switch (this.game.keyCode) {
            case -1:
            case 50: {
                this.helpPage = CardGame.prevIndex(this.helpPage, this.pageCount, false);
                break;
            }
            case -2:
            case 56: {
                this.helpPage = CardGame.nextIndex(this.helpPage, this.pageCount, false);
                break;
            }
            case -7: {
                this.game.nextState = 1;
                break;
            }
        }
        this.game.fillScreen(g, 0);
        g.setColor(16777215);
        final int first = this.helpPage * 13;
        for (int i = first; i < first + 13 && i < this.lineCount; ++i) {
            g.drawString(this.deck.lines[i], 4, 2 + 14 * (i - first), Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(1274605);
        g.fillRect(0, 184, 176, 24);
        drawRightKey(g, "返回", 16777215);
    }

    /**
     * Ends the frame loop and the program.
     */
    public void exitGame() {
        this.running = false;
        this.midlet.notifyDestroyed();
    }
}
