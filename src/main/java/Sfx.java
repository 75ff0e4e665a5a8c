import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's sounds: 0 the menu music, 1 the crash. A sound that cannot be loaded or started (a
 * machine with no audio device) is skipped, and the game carries on silently.
 */
public final class Sfx {
    /**
     * Empty until loadSounds, so play, stopAll and isPlaying do nothing before then.
     */
    private static Player[] players = new Player[0];
    /** While false, the music (sound 0) does not play. */
    public boolean musicEnabled = true;

    /** Makes a player for each of count WAV entries of the open archive, from firstEntry on. */
    public static void loadSounds(int firstEntry, int count) {
        players = new Player[count];
        for (int index = 0; index < count; ++index) {
            try {
                players[index] = Manager.createPlayer(DataReader.openStream(firstEntry + index), "audio/x-wav");
                // A sound that fails here stays null and play skips it.
                players[index].realize();
            } catch (Exception ex) {
                System.out.println("sound " + index + " " + ex);
            }
        }
    }

    public void play(int id) {
        this.play(id, 1);
    }

    /** Plays a sound loops times from its start; -1 loops for ever. */
    public void play(int id, int loops) {
        if (id >= players.length || players[id] == null || id == 0 && !this.musicEnabled) {
            return;
        }
        try {
            // Stopping and rewinding first makes a sound that is already playing restart from its
            // beginning.
            players[id].stop();
            players[id].setMediaTime(0L);
            players[id].setLoopCount(loops);
            players[id].start();
        } catch (Exception ex) {
            System.out.println("play " + id + " " + ex);
        }
    }

    public void stopAll() {
        for (int index = 0; index < players.length; ++index) {
            // A player that fails to stop is passed over, and the rest are still stopped.
            try {
                if (players[index] != null) {
                    players[index].stop();
                }
            } catch (Exception ex) {
            }
        }
    }

    public static boolean isPlaying() {
        for (int index = 0; index < players.length; ++index) {
            // Counts the music too.
            if (players[index] != null && players[index].getState() == Player.STARTED) {
                return true;
            }
        }
        return false;
    }
}
