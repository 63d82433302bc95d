import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Listens to SoundPlayer's players: a player that ends for good (not looping on) or fails is
 * closed, so SoundPlayer.getState reports it as closed and its resources go back to the phone.
 */
public class SoundListener implements PlayerListener {

    public void playerUpdate(Player player, String event, Object eventData) {
        try {
            // A player still STARTED at end of media is looping round again; only a finished or
            // failed one is closed.
            if (event.equals(PlayerListener.ERROR)
                    || (event.equals(PlayerListener.END_OF_MEDIA) && player.getState() != Player.STARTED)) {
                player.close();
            }
        } catch (Throwable t) {
        }
    }
}
