import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * One sound of the game, a WAV clip, and the game's sound switch. Where the machine has no audio
 * line a player can't be made or started, and that sound stays silent.
 */
public final class SoundSettings implements PlayerListener {

    /**
     * 0 when sound is off, 255 when it is on.
     */
    public static int volume;
    private static final Vector sounds = new Vector();
    private final byte[] clip;
    Player player;

    /**
     * Takes its clip, the sheet's next entry in order.
     */
    public SoundSettings(final SpriteSheet sheet) {
        this.clip = sheet.nextData();
        sounds.addElement(this);
    }

    /**
     * Creates the player of every sound that has none, so the clips are ready before a round.
     */
    public static void load() {
        for (int i = 0; i < sounds.size(); ++i) {
            ((SoundSettings) sounds.elementAt(i)).prepare();
        }
    }

    private void prepare() {
        if (this.player != null) {
            return;
        }
        try {
            this.player = Manager.createPlayer(new ByteArrayInputStream(this.clip), "audio/x-wav");
            this.player.addPlayerListener(this);
            this.player.prefetch();
        }
        catch (Exception e) {
            this.player = null;
        }
    }

    /**
     * Plays the clip when volume is not 0.
     */
    public void play() {
        if (volume == 0) {
            return;
        }
        this.prepare();
        if (this.player == null) {
            return;
        }
        try {
            this.player.start();
        }
        catch (Exception e) {
            this.player = null;
        }
    }

    /**
     * Stops the clip and rewinds it to its start.
     */
    public void reset() {
        if (this.player == null) {
            return;
        }
        try {
            this.player.stop();
            this.player.setMediaTime(0);
        }
        catch (Exception e) {
            this.player = null;
        }
    }

    /**
     * A player that has played to its end is closed and dropped; the next play or load makes a new
     * one.
     */
    public void playerUpdate(final Player p, final String event, final Object data) {
        if (END_OF_MEDIA.equals(event) && p == this.player) {
            this.player = null;
            p.close();
        }
    }
}
