import java.util.Vector;

/**
 * The help text cut into its lines; size is the number of lines.
 */
public final class Deck {

    public final String[] lines;
    public final int size;

    public Deck(final String text) {
        final Vector found = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            found.addElement(text.substring(start, end));
            start = end + 1;
        }
        this.lines = new String[found.size()];
        found.copyInto(this.lines);
        this.size = this.lines.length;
    }
}
