import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Equal frames cut from one image, in columns across and rows down.
 */
public final class Sprite {

    private final Image image;
    private final int frameWidth;
    private final int frameHeight;

    public Sprite(final Image image, final int frameWidth, final int frameHeight) {
        this.image = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }

    /**
     * Draws the frame at column, row with its top-left corner at (x, y).
     */
    public void draw(final Graphics g, final int x, final int y, final int column, final int row) {
        CardGame.drawClipped(g, this.image, x, y, column * this.frameWidth, row * this.frameHeight, this.frameWidth, this.frameHeight);
    }

    /**
     * Draws value in digits places with the frames of row 0, the column being the digit, gap
     * pixels apart (-1 overlaps them by one) and placed by the Graphics anchor. Leading zeros are
     * drawn when zeros is true and left blank otherwise.
     */
    public void draw(final Graphics g, final int value, final int digits, int x, int y, final int anchor, final boolean zeros, final int gap) {
        final int step = this.frameWidth + gap;
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= (digits * step - gap) / 2;
        }
        else if ((anchor & Graphics.RIGHT) != 0) {
            x -= digits * step - gap;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= this.frameHeight / 2;
        }
        else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= this.frameHeight;
        }
        int rest = value;
        for (int place = digits - 1; place >= 0; --place) {
            if (zeros || rest != 0 || place == digits - 1) {
                this.draw(g, x + place * step, y, rest % 10, 0);
            }
            rest /= 10;
        }
    }
}
