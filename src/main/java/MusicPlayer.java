/*
 * Plays numbered MIDI tracks loaded from /snd/<track>.mid, keeping one player and all track state
 * in static fields shared by every instance. A caller stores a track with setPendingTrack and runs
 * this object. Playing stops and closes any previous player, then loads the new track, sets
 * looping and volume, and starts it. Loading and playback errors are swallowed, leaving music off.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer implements Runnable {   
    private static int pendingTrack = -1;  
    private static int currentTrack = -1;
    private static int storedTrack = -1;
    /**
     * One offset per track number 0 to 31, added to the base volume from volumeLevels.
     */
    private static final byte[] volumeOffsets = new byte[]{ -20, -20, -25, -20, -15, -1, -20, -20, 0, -15, 8, 10, -11, 0, 0, 8, 0, 0, 0, 0, 8, 4, 0, 0, 0, 0, 0, 0, 15, 0, 20, 0 };
    /**
     * Base volume indexed by GameCanvas.settings[1]; setting 3 with track 0 gives 54 + (-20) = 34,
     * and setting 5 with track 30 gives 100, the cap.
     */
    private static final byte[] volumeLevels = new byte[]{ 0,  30,  42,  54,  66,  80};

    public final void run() {
        if (pendingTrack != -1) {
            playTrack(pendingTrack);
        }
    }
    
    public static void setPendingTrack(int track) {
        pendingTrack = track;
    }
    
    public static int getStoredTrack() {
        return storedTrack;
    }
    
    public static void setStoredTrack(int track) {
        storedTrack = track;
    }

    private void loadMidi(int track) {
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(new StringBuffer().append("/snd/").append(track).append(".mid").toString()), "audio/midi");
            player.realize();
            // Polls the state at most five times with a 1 ms pause; if the player is still not
            // realized, playTrack declines to start it.
            for (int i = 0; i < 5; i++) {
                if (player.getState() == Player.REALIZED) {
                    return;
                }
                Thread.sleep(1L);
            }
        } catch (Exception ignored) {
        }
    }

    private static Player player;

    private synchronized void playTrack(int track) {
        // Track 31 already playing is left running rather than restarted.
        if (currentTrack == 31 && (player != null) && (player.getState() == Player.STARTED)) {
            return;
        }
        stopMusic();
        loadMidi(track);
        // Only a realized player is started; otherwise currentTrack keeps its previous value. A
        // track whose player could not be created leaves player null.
        if (player == null || player.getState() != Player.REALIZED) return;
        currentTrack = track;
        try {
            // Tracks below 13 loop forever, except 7 and 11, which, like all tracks from 13 up,
            // play once.
            if (track < 13 && track != 7 && track != 11) {
                player.setLoopCount(-1);
            }
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            vc.setLevel(Math.min(volumeLevels[GameCanvas.settings[1]] + volumeOffsets[track], 100));
            player.start();
        } catch (MediaException ex) {
        }
        pendingTrack = -1;
    }

    public static void stopMusic() {
        pendingTrack = -1;
        if (player != null) {
            if (player.getState() == Player.STARTED) {
                try {
                    player.stop();
                } catch (Exception ex) {
                }
            }
            player.close();
        }
        player = null;
    }
}
