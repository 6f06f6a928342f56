/*
 * Checks when effects and music play through MicroEmulator's MMAPI players. It reads MidiPlayer's
 * static player field and the state of that Player. Music plays only while effects are off. The
 * tests cover turning sound or music off in the in-game menu, pausing when the canvas is hidden,
 * the end screen after nine skipped levels, the accepted effect ids, each theme's tune, and
 * reading a long MIDI file whole. Each test starts on the main menu with Cheats: ON, so '*' can
 * skip levels.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.Before;
import org.junit.Test;

/**
 * Effects and music through MicroEmulator's MMAPI players. Where the machine has no sound device,
 * the stand-in of stubs/sound lets the players start; what plays shows in their state.
 */
public class SoundTest {
    @Before
    public void mainMenu() throws Exception {
        Phone.mainMenu("Cheats: ON");
    }

    /** The one player MidiPlayer keeps, or null. */
    private static Player player() throws Exception {
        // The field is static, so it is read with a null owner from the class of the game's player
        // object.
        return (Player) Phone.game("player").getClass().getField("player").get(null);
    }

    private static void awaitPlaying() throws Exception {
        // The player must be non-null and STARTED, because a player can exist before it starts.
        Phone.await("a player to start", () -> player() != null && player().getState() == Player.STARTED);
    }

    /** Main menu > Options: Music and Sound as asked, Back. */
    private static void options(boolean music, boolean sound) throws Exception {
        Phone.choose(3);
        // Each row is fired only when the current value differs, since options carry over from
        // earlier tests.
        if (Phone.flag("musicOn") != music) {
            Phone.choose(1);
        }
        if (Phone.flag("soundOn") != sound) {
            Phone.choose(2);
        }
        Phone.choose(6);
        Phone.await("the main menu", () -> Phone.num("hud.screenId") == 1);
    }

    @Test
    public void effectsPlayWhileSoundIsOnAndStopWhenItIsTurnedOff() throws Exception {
        options(false, true);
        Phone.newGame(1);
        Phone.awaitPlay();
        // With effects on, no music starts, so no player exists until an effect plays.
        assertNull("no music while effects are on", player());
        Phone.key(49);
        awaitPlaying();
        // The playing effect's player is the same one soundFx holds as currentPlayer.
        assertSame(player(), Phone.game("soundFx.currentPlayer"));
        Phone.key(35);
        Phone.await("the in-game menu", () -> Phone.num("state") == 4);
        // Row 3 of the in-game menu turns sound off, and the playing effect's player goes away at
        // once.
        Phone.choose(3);
        assertFalse(Phone.flag("soundOn"));
        assertNull(player());
        Phone.choose(0);
        Phone.await("play", () -> Phone.num("state") == 3);
        Phone.key(49);
        Thread.sleep(500);
        // With sound off, turning an arrow plays nothing.
        assertNull(player());
    }

    @Test
    public void musicLoopsWhileMusicIsOnAndSoundOffAndStopsWhenHidden() throws Exception {
        options(true, false);
        Phone.newGame(1);
        awaitPlaying();
        Player music = player();
        // The music player is set to loop 255 times.
        assertEquals(255, ((Number) Phone.get(music, "iLoopCount")).intValue());
        Object game = Phone.game();
        Phone.display().setCurrent(new Form("call"));
        Phone.await("the pause", () -> Phone.flag("paused"));
        assertNull(player());
        // Pausing closes the music player, not just stops it.
        assertEquals(Player.CLOSED, music.getState());
        Phone.display().setCurrent((Displayable) game);
        // The key '1' ends the pause, and the music comes back in a new player.
        Phone.key(49);
        awaitPlaying();
        assertNotSame("the music starts again", music, player());
        Phone.key(35);
        Phone.await("the in-game menu", () -> Phone.num("state") == 4);
        // Row 2 of the in-game menu turns music off and removes the player.
        Phone.choose(2);
        assertFalse(Phone.flag("musicOn"));
        assertNull(player());
    }

    @Test
    public void theEndScreenStopsTheMusicAndNextStartsTheFasterRound() throws Exception {
        options(true, false);
        Phone.newGame(1);
        awaitPlaying();
        // '*' skips each of the nine levels; after the ninth, levelIndex wraps to 0 (9 % 9).
        for (int level = 1; level <= 9; level++) {
            final int next = level;
            Phone.await("level " + level, () -> Phone.num("state") == 3 && Phone.num("currentLevel") == next - 1);
            Phone.key(42);
            Phone.await("the next level", () -> Phone.num("levelIndex") == next % 9);
        }
        // The end screen is state 5 and screen 11. No music plays there, and difficulty now reads
        // 1.
        Phone.await("the end screen", () -> Phone.num("state") == 5 && Phone.num("hud.screenId") == 11);
        assertEquals(1, Phone.num("difficulty"));
        assertNull(player());
        // FIRE is pressed only after congratsTimer has counted down to 0.
        Phone.await("the end screen's count", () -> Phone.num("congratsTimer") == 0);
        Phone.key(Phone.FIRE);
        Phone.await("the faster round", () -> Phone.num("state") == 3 && Phone.num("currentLevel") == 0);
        // The next round starts again at the first level with moveDelay 2, and its music starts.
        assertEquals(2, Phone.num("moveDelay"));
        awaitPlaying();
    }

    @Test
    public void effectsUseSlotsZeroToFiveAndMusicTheThemesTune() throws Exception {
        Object sfx = Phone.game("soundFx");
        // Sets the fields directly, without the menus, so each play call can be checked on its
        // own.
        Phone.set(Phone.game(), "soundOn", true);
        Phone.set(Phone.game(), "musicOn", true);
        // Ids 6 and -1 are refused while 5 is accepted; other values are not tried.
        assertFalse(play(sfx, "play", 6));
        assertFalse(play(sfx, "play", -1));
        assertTrue(play(sfx, "play", 5));
        // playMusic returns false while soundOn is true.
        assertFalse("music waits for sound to be off", play(sfx, "playMusic", 5));
        Phone.set(Phone.game(), "soundOn", false);
        int[] firstNotes = {60, 62, 57}; // in1, in2 and in3.mid
        for (int theme = 0; theme < 3; theme++) {
            Phone.set(Phone.game(), "theme", theme);
            assertTrue(play(sfx, "playMusic", 5));
            // The new player's sequence is the theme's tune, and its first note-on tells the three
            // apart.
            assertEquals(firstNotes[theme], firstNote((Sequence) Phone.get(player(), "sequence")));
        }
    }

    @Test
    public void aTuneLongerThanTheReadBufferIsReadWhole() throws Exception {
        Sequence tune = new Sequence(Sequence.PPQ, 24);
        Track track = tune.createTrack();
        for (int tick = 0; tick < 10000; tick++) {
            // 10000 note-ons 6 ticks apart make a file longer than MidiPlayer's read buffer.
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60 + tick % 12, 90), tick * 6L));
        }
        // Written at the root of the test classes, which is where the path /long.mid is looked up.
        File file = new File(new File(SoundTest.class.getResource("/").toURI()), "long.mid");
        MidiSystem.write(tune, 0, file);
        new MidiPlayer(new String[] {"/long.mid"});
        // songs[0] must hold the whole file, byte for byte.
        assertArrayEquals(Files.readAllBytes(file.toPath()), MidiPlayer.songs[0]);
    }

    private static boolean play(Object sfx, String method, int id) throws Exception {
        // Both methods take a byte id and an int; -1 is always passed as the int.
        return (Boolean) sfx.getClass().getMethod(method, byte.class, int.class).invoke(sfx, (byte) id, -1);
    }

    private static int firstNote(Sequence tune) {
        // Looks only at the first track and returns the key of its first note-on, or -1 if there
        // is none.
        for (int i = 0; i < tune.getTracks()[0].size(); i++) {
            MidiEvent event = tune.getTracks()[0].get(i);
            if (event.getMessage() instanceof ShortMessage
                    && ((ShortMessage) event.getMessage()).getCommand() == ShortMessage.NOTE_ON) {
                return ((ShortMessage) event.getMessage()).getData1();
            }
        }
        return -1;
    }
}
