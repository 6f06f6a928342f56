import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * All state is static, so every instance shares one song table and one active Player.
 */
public final class MidiPlayer {

    public static ByteArrayInputStream stream    = null;
    /** midi-file / wav-file */
    public static byte[][]    songs;
    /** resource names of the midi / wav files */
    public static String[]    resourceNames;
    public static Player      player    = null;

    /** Midi-Player Cunstructor */
    public MidiPlayer() {

        resourceNames = null;
        songs = null;

    }

    /**
     * A failure while loading stops the loop; later entries of songs stay null.
     */
    public MidiPlayer(String[] sfxNames) throws Exception {
        try {
            resourceNames = sfxNames;

            songs = new byte[resourceNames.length][];
            for (byte nLoop = 0; nLoop < songs.length; nLoop++) {
                songs[nLoop] = readResource(resourceNames[nLoop]);
            }
        } catch (Exception error) {
            System.out.println("Exception " + error);
        }
    }

    /**
     * Plays the midi tune corresponding to idx in the songs array
     */
    public static final void playSong(int idx, int pCount) {
        // Throws if songs is still null, as after the no-argument constructor.
        if ((idx < 0) || (idx >= songs.length)) {
            return;
        }
        // Play the midi file on idx index
        playStream(songs[idx], pCount);

    }

    /** Plays the given midi data, looping when pCount is not 0 */
    private static void playStream(byte[] streamId, int pCount) {
        try {
            if (player != null) {
                // Only a started player is closed; a player in any other state is replaced without
                // being closed.
                if (player.getState() == Player.STARTED) {
                    try {
                        player.stop();
                        player.close();
                        player = null;
                    } catch (Exception e) {
                    }
                }
            }
            stream = new ByteArrayInputStream(streamId);
            String audioType = "audio/midi";

            player = Manager.createPlayer(stream, audioType);
            if (pCount != 0) {
                // Any non-zero pCount loops 255 times; the exact value of pCount does not matter.
                player.setLoopCount(255);
            }
            player.start();
            stream = null;
        } catch (Exception error) {
        }
    }

    /** Stop the currently playing song if any */
    public static final void stopSong() {

        if (null != player) {
            // A player that has closed itself at the end of its tune refuses stop(); it is
            // dropped all the same.
            try {
                player.stop();
                player.close();

            } catch (Exception exception) {
                exception.printStackTrace();
            }
            player = null;
            System.gc();

        }
    }

    /**
     * Read resource from the JAR resource folder to a byte array
     */
    private byte[] readResource(String resource) throws Exception {
        // Reads at most 20000 bytes in a single read call, so larger resources are cut short.
        byte[] d1 = new byte[20000];
        InputStream is = this.getClass().getResourceAsStream(resource);
        /** resources are read into a 20000-byte buffer */
        byte[] d2;
        try {
            int len = is.read(d1);
            // A read that returns -1 makes the array size negative and throws.
            d2 = new byte[len];
            System.arraycopy(d1, 0, d2, 0, len);
        } finally {
            is.close();
        }
        return d2;
    }
}
