import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays music and effects through MMAPI, one MIDI player at a time. Track n is the resource
 * "/snd" + n + ".mid"; a downloaded song comes as bytes. Every media failure is swallowed, so a
 * phone that cannot play stays silent. With sound turned off (setEnabled(false)) nothing plays.
 */
public class SoundPlayer {

    private Player player = null;
    private SoundListener listener = null;
    private boolean enabled = true;
    // The last source played, kept for reinitialize: a track, or song bytes when not null.
    private int track = -1;
    private byte song[] = null;
    private boolean loop = false;

    public void setListener(SoundListener listener) {
        this.listener = listener;
    }

    /** Turns sound on or off; off silences the current player for good. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            shutdown();
        }
    }

    /** Plays track, looping without end when loop is set. */
    public void play(int track, boolean loop) {
        this.track = track;
        // Drops any earlier song bytes, so reinitialize rebuilds this resource track.
        this.song = null;
        this.loop = loop;
        if (enabled) {
            start(getClass().getResourceAsStream("/snd" + track + ".mid"), true);
        }
    }

    /** Plays a downloaded song; track is its (negative) number. */
    public void play(byte song[], int track, boolean loop) {
        this.track = track;
        this.song = song;
        this.loop = loop;
        if (enabled) {
            start(new ByteArrayInputStream(song), true);
        }
    }

    /**
     * Replaces the player with a new one for the same source, realized and prefetched but not
     * started.
     */
    public void reinitialize() {
        // track starts at -1 with no bytes, so before the first play there is nothing to rebuild;
        // a downloaded song has bytes even with a negative track.
        if (enabled && (track >= 0 || song != null)) {
            start(song != null ? new ByteArrayInputStream(song)
                    : getClass().getResourceAsStream("/snd" + track + ".mid"), false);
        }
    }

    private void start(InputStream in, boolean play) {
        // Closes the previous player first, so there is only ever one; if creation below fails,
        // player stays null and getState reports CLOSED.
        shutdown();
        try {
            player = Manager.createPlayer(in, "audio/midi");
            // Added before start so this player's end-of-media and error events reach the
            // listener.
            if (listener != null) {
                player.addPlayerListener(listener);
            }
            player.realize();
            player.prefetch();
            // -1 repeats without end, 1 plays once; set before start, as MMAPI refuses a loop
            // count on a started player.
            player.setLoopCount(loop ? -1 : 1);
            if (play) {
                player.start();
            }
        } catch (Throwable t) {
        }
    }

    /** Pauses the player; resume goes on from the same place. */
    public void pause() {
        try {
            // With no player, or a closed one, the call throws and is swallowed, so pause does
            // nothing.
            player.stop();
        } catch (Throwable t) {
        }
    }

    public void resume() {
        try {
            player.start();
        } catch (Throwable t) {
        }
    }

    /** Stops the player and frees what it holds; a later play starts afresh. */
    public void stop() {
        try {
            player.stop();
            // deallocate frees what prefetch took; a later start has to fetch it again.
            player.deallocate();
        } catch (Throwable t) {
        }
    }

    /** Stops and closes the player. */
    public void shutdown() {
        // Separate try blocks, so a failed stop does not skip close.
        try {
            player.stop();
        } catch (Throwable t) {
        }
        try {
            player.close();
        } catch (Throwable t) {
        }
        // Dropped even when close failed, so getState then reports CLOSED.
        player = null;
    }

    /** The player's state (Player.UNREALIZED .. STARTED), Player.CLOSED when there is none. */
    public int getState() {
        if (player == null) {
            return Player.CLOSED;
        }
        return player.getState();
    }

    /** The player's volume level (0-100), 0 where it has no volume control. */
    public int getVolume() {
        try {
            // Without a volume control the call fails and 0 is returned.
            return ((VolumeControl) player.getControl("VolumeControl")).getLevel();
        } catch (Throwable t) {
        }
        return 0;
    }

    public void setVolume(int level) {
        try {
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(level);
        } catch (Throwable t) {
        }
    }
}
