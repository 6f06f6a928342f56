/*
 * Writes records straight into the BnBBC record store, then calls Game's loadSettings through
 * reflection. Only a record of exactly 11 bytes is accepted; one of 12 bytes is passed over and
 * leaves the defaults. After a restart, the game's fields must hold what the 11-byte record
 * carries.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The 11-byte record that keeps progress and options. */
public class RecordTest {
    private static boolean load() throws Exception {
        Object game = Phone.game();
        // The boolean result says whether a record was read.
        return (Boolean) game.getClass().getMethod("loadSettings", boolean.class).invoke(game, true);
    }

    @Test
    public void onlyAnElevenByteRecordIsReadAndItRoundTrips() throws Exception {
        Phone.start();
        Phone.await("the language screen", () -> Phone.num("state") == 7);
        RecordStore store = RecordStore.openRecordStore("BnBBC", true);
        store.addRecord(new byte[] {1, 2, 5, 1, 1, 1, 1, 0, 2, 1, 3, 9}, 0, 12);
        // Rejected: language stays 0 and music stays off.
        assertFalse("a record of 12 bytes is passed over", load());
        assertEquals(0, Phone.num("language"));
        assertFalse(Phone.flag("musicOn"));
        byte[] saved = {1, 2, 5, 0x3F, 0x42, 0x0F, 1, 0, 2, 1, 3};
        store.addRecord(saved, 0, 11);
        assertTrue(load());
        // The restart loads the settings again at start-up, so every value asserted below comes
        // from the saved record.
        Phone.restart();
        assertTrue(Phone.flag("musicOn"));
        assertEquals(2, Phone.num("difficulty"));
        assertEquals(5, Phone.num("levelIndex"));
        assertEquals(999999, Phone.num("score"));
        assertTrue(Phone.flag("stageUnlocked"));
        assertFalse(Phone.flag("soundOn"));
        assertEquals(2, Phone.num("detail"));
        assertTrue(Phone.flag("showHelp"));
        assertEquals(3, Phone.num("language"));
        assertTrue(Phone.flag("hasSave"));
    }
}
