import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * One resource letter's numbered entries, each a file named by the letter and the number, such as
 * "/r24". Entries 0 to count - 1 are frames; the entries after them are read once each, in order,
 * by nextFrame, nextData and readDeckData, until reset takes the order back to its start.
 */
public final class SpriteSheet {

    public Image frame;
    private final char letter;
    private final int count;
    private final int keep;
    private int next;
    private final Image[] frames;
    /**
     * Numbers of the decoded frames, oldest first; selectFrame drops the oldest past keep.
     */
    private final Vector kept;

    public SpriteSheet(final char letter, final int count, final int keep) {
        this.letter = letter;
        this.count = count;
        this.keep = keep;
        this.next = count;
        this.frames = new Image[count];
        this.kept = new Vector();
    }

    public Image loadImage(final int n) {
        try {
            return Image.createImage(this.name(n));
        }
        catch (IOException e) {
            throw new RuntimeException(this.name(n) + ": " + e);
        }
    }

    /**
     * Makes image n the field frame, decoding it unless it is one of the kept frames.
     */
    public void selectFrame(final int n) {
        if (this.frames[n] == null) {
            if (this.kept.size() >= this.keep) {
                this.frames[((Integer) this.kept.elementAt(0)).intValue()] = null;
                this.kept.removeElementAt(0);
            }
            this.frames[n] = this.loadImage(n);
            this.kept.addElement(new Integer(n));
        }
        this.frame = this.frames[n];
    }

    public void release() {
        for (int i = 0; i < this.count; ++i) {
            this.frames[i] = null;
        }
        this.kept.removeAllElements();
        this.frame = null;
    }

    public Image nextFrame() {
        return this.loadImage(this.next++);
    }

    /**
     * The next entry in order, as its bytes.
     */
    public byte[] nextData() {
        final String name = this.name(this.next++);
        final InputStream in = this.getClass().getResourceAsStream(name);
        if (in == null) {
            throw new RuntimeException(name + " is missing");
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] chunk = new byte[1024];
        try {
            for (int n = in.read(chunk); n > 0; n = in.read(chunk)) {
                out.write(chunk, 0, n);
            }
            in.close();
        }
        catch (IOException e) {
            throw new RuntimeException(name + ": " + e);
        }
        return out.toByteArray();
    }

    /**
     * The help text, the next entry in order, read as UTF-8.
     */
    public String readDeckData() {
        try {
            return new String(this.nextData(), "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public void reset() {
        this.next = this.count;
    }

    private String name(final int n) {
        return new StringBuffer().append('/').append(this.letter).append(n).toString();
    }
}
