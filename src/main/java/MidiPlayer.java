import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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
     * A song that fails to load stays null; the songs after it are still loaded.
     */
    public MidiPlayer(String[] sfxNames) throws Exception {
        resourceNames = sfxNames;

        songs = new byte[resourceNames.length][];
        for (byte nLoop = 0; nLoop < songs.length; nLoop++) {
            try {
                songs[nLoop] = readResource(resourceNames[nLoop]);
            } catch (Exception error) {
                System.out.println("Exception " + error);
            }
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
    private static void playStream(byte[] song, int pCount) {
        try {
            if (player != null) {
                // A started player is stopped first; the player is closed in any state, also after
                // its tune has ended by itself.
                try {
                    if (player.getState() == Player.STARTED) {
                        player.stop();
                    }
                    player.close();
                    player = null;
                } catch (Exception e) {
                }
            }
            stream = new ByteArrayInputStream(song);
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
        // Reads up to the end of the stream, 20000 bytes at a time.
        byte[] buffer = new byte[20000];
        InputStream is = this.getClass().getResourceAsStream(resource);
        /** resources are read through a 20000-byte buffer */
        byte[] data;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int len;
            while ((len = is.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            data = out.toByteArray();
        } finally {
            is.close();
        }
        return data;
    }
}
