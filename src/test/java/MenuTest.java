/*
 * Drives the main menu, Options, language, help, Exit and the in-game menu by keys and taps, then
 * reads Game's fields to see where each choice led. Each test opens a fresh main menu; after the
 * first test the suite restarts in the same emulator and keeps its records, so saved options carry
 * over from earlier tests. Expected values are therefore derived from the current ones, not fixed.
 * Screens are told apart by hud.screenId (1 main menu, 2 in-game menu, 10 options, 12 language)
 * and by state (2 menu, 3 play, 4 in-game menu).
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Properties;

import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

/** The menus' rows, as a player runs each from the start, with the JAD's default properties. */
public class MenuTest {
    @Before
    public void mainMenu() throws Exception {
        Phone.mainMenu();
    }

    private static byte[] bytes(String path) throws Exception {
        // Follows a dotted path such as "hud.flags" from Game and casts the last field to a byte
        // array.
        return (byte[]) Phone.game(path);
    }

    @Test
    public void withoutASaveLoadGameIsHiddenAndSkipped() throws Exception {
        assertFalse(Phone.flag("hasSave"));
        // firstItems[1] is where the main menu's rows start in the shared flags array, so +1 is
        // its second row, Load game; 0 there keeps it hidden.
        assertEquals(0, bytes("hud.flags")[bytes("hud.firstItems")[1] + 1]);
        Phone.key(Phone.DOWN);
        // From row 0, one DOWN lands on row 2, because the hidden row 1 is passed over.
        assertEquals("the selection skips Load game", 2, Phone.num("hud.selectedIndex"));
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        // The first UP goes from row 2 back to row 0, skipping row 1 again; the second wraps past
        // the top to the last of the six rows, index 5.
        assertEquals("and wraps to Exit", 5, Phone.num("hud.selectedIndex"));
    }

    @Test
    public void withoutTheJadPropertiesThereIsNoMoreGamesRow() throws Exception {
        // itemCounts[1] is the main menu's row count; MoreGamesTest sees 7 once GMG-Modes is on.
        assertEquals(6, bytes("hud.itemCounts")[1]);
        byte[] commands = bytes("hud.commands");
        for (int row = 0; row < 6; row++) {
            // Command 30 belongs to the More games row, which MoreGamesTest finds at row 5 when it
            // is enabled.
            assertTrue(commands[row] != 30);
        }
    }

    @Test
    public void hashOpensTheInGameMenuWhoseQuitAsksFirst() throws Exception {
        Phone.soundOff();
        Phone.newGame(1);
        // Key code 35 is the '#' key.
        Phone.key(35);
        Phone.await("the in-game menu", () -> Phone.num("state") == 4 && Phone.num("hud.screenId") == 2);
        // Row 4 of the in-game menu is Quit, which opens a question (screen 3) instead of leaving
        // at once.
        Phone.choose(4);
        Phone.await("the question", () -> Phone.num("hud.screenId") == 3);
        // Row 1 of the question goes back to the in-game menu, and row 0 there resumes play.
        Phone.choose(1);
        Phone.await("the in-game menu again", () -> Phone.num("hud.screenId") == 2);
        Phone.choose(0);
        Phone.await("play", () -> Phone.num("state") == 3);
        Phone.key(35);
        Phone.await("the in-game menu", () -> Phone.num("state") == 4);
        Phone.choose(4);
        // This time row 2 of the question confirms, and the game returns to the main menu.
        Phone.choose(2);
        Phone.await("the main menu", () -> Phone.num("state") == 2 && Phone.num("hud.screenId") == 1);
    }

    @Test
    public void aTapOnTheMenuLabelOpensTheInGameMenu() throws Exception {
        Phone.soundOff();
        Phone.newGame(1);
        // hashLeft stays 0 until the label has been placed during play, so the tap must wait for
        // it.
        Phone.await("the label", () -> Phone.num("hashLeft") > 0);
        // The +5 offsets put the tap just inside the label's top-left corner.
        Phone.tap(Phone.num("hashLeft") + 5, Phone.num("hashTop") + 5);
        Phone.await("the in-game menu", () -> Phone.num("state") == 4 && Phone.num("hud.screenId") == 2);
    }

    @Test
    public void aHiddenCanvasPausesAndTheNextKeyOnlyResumes() throws Exception {
        Phone.soundOff();
        Phone.newGame(1);
        Phone.awaitPlay();
        Object game = Phone.game();
        // Showing another Displayable hides the game canvas, as an incoming call would, and that
        // sets paused.
        Phone.display().setCurrent(new Form("call"));
        Phone.await("the pause", () -> Phone.flag("paused"));
        Phone.display().setCurrent((javax.microedition.lcdui.Displayable) game);
        // The snapshot is taken before the first key, so any arrow turned by that key would show
        // up as a difference.
        byte[] arrows = bytes("dirBits").clone();
        Thread.sleep(300);
        assertTrue(Phone.flag("paused"));
        // Key 49 is '1', which turns cell 0's arrow during play; while paused it must only clear
        // paused.
        Phone.key(49);
        assertFalse(Phone.flag("paused"));
        Thread.sleep(200);
        // No arrow moved, so the resuming key was used up by the resume.
        assertArrayEquals(arrows, bytes("dirBits"));
        Phone.key(49);
        Phone.await("the key to turn cell 1", () -> bytes("dirBits")[0] != arrows[0]);
    }

    @Test
    public void optionsToggleAndSurviveARestart() throws Exception {
        boolean music = !Phone.flag("musicOn");
        boolean sound = !Phone.flag("soundOn");
        boolean hints = !Phone.flag("showHelp");
        int detail = Phone.num("detail");
        // Detail steps up by one and wraps to 0 after 4, or after 3 when alphaBlend is false. For
        // example, detail 3 without alphaBlend gives 0, and detail 2 gives 3.
        int cycled = detail >= 4 || detail >= 3 && !Phone.flag("alphaBlend") ? 0 : detail + 1;
        Phone.choose(3);
        Phone.await("the options", () -> Phone.num("hud.screenId") == 10);
        // Rows 1 and 2 of Options flip music and sound; rows 3 and 4 flip the hints and step the
        // detail. Each row is fired once.
        Phone.choose(1);
        Phone.choose(2);
        Phone.choose(3);
        Phone.choose(4);
        assertEquals(music, Phone.flag("musicOn"));
        assertEquals(sound, Phone.flag("soundOn"));
        assertEquals(hints, Phone.flag("showHelp"));
        assertEquals(cycled, Phone.num("detail"));
        // Row 5 opens the credits (screen 9), whose row 2 leads back to Options; Options row 6
        // returns to the main menu.
        Phone.choose(5);
        Phone.await("the credits", () -> Phone.num("hud.screenId") == 9);
        Phone.choose(2);
        Phone.await("the options again", () -> Phone.num("hud.screenId") == 10);
        Phone.choose(6);
        Phone.await("the main menu", () -> Phone.num("hud.screenId") == 1);
        // The restart reloads the options from the record store, which shows they were saved.
        Phone.restart();
        assertEquals(music, Phone.flag("musicOn"));
        assertEquals(sound, Phone.flag("soundOn"));
        assertEquals(hints, Phone.flag("showHelp"));
        assertEquals(cycled, Phone.num("detail"));
    }

    @Test
    public void theLanguageScreenSwitchesEveryLabelAndItSurvivesARestart() throws Exception {
        Properties french = new Properties();
        // The path is relative, so the test must run from the project root.
        french.load(new FileInputStream("src/main/resources/nokia5800/Text_fr_FR.properties"));
        Phone.choose(2);
        Phone.await("the language screen", () -> Phone.num("hud.screenId") == 12);
        // Row 1 of the language screen is French, which sets language to 1.
        Phone.choose(1);
        Phone.await("the main menu", () -> Phone.num("hud.screenId") == 1);
        assertEquals(1, Phone.num("language"));
        String[] labels = (String[]) Phone.game("hud.labels");
        assertEquals(french.getProperty("LUMA_MENU_NEW_GAME"), labels[0]);
        assertEquals(french.getProperty("LUMA_MENU_EXIT"), labels[5]);
        // The music option's label is the translated text with a colon appended.
        assertEquals(french.getProperty("LUMA_MENU_MUSIC") + ":", labels[7]);
        Phone.restart();
        assertEquals(1, Phone.num("language"));
        assertEquals(french.getProperty("LUMA_MENU_OPTIONS"), ((String[]) Phone.game("hud.labels"))[3]);
    }

    @Test
    public void aValueContinuedOverACrlfLineEndIsJoined() throws Exception {
        // Localization has to be loaded through the game's class loader, because the MIDlet's
        // classes come from the emulator's loader and not the test's.
        Class<?> texts = Phone.game().getClass().getClassLoader().loadClass("Localization");
        Field messages = texts.getDeclaredField("messages");
        messages.setAccessible(true);
        // An empty table drops the texts already loaded, so only the test's input is looked up.
        messages.set(null, new Hashtable<Object, Object>());
        Method load = texts.getDeclaredMethod("loadProperties", InputStream.class);
        load.setAccessible(true);
        // A's value ends in a backslash before CRLF, so it continues onto the next line. The
        // continuation's leading spaces are dropped, while the space before the backslash is kept,
        // giving "one two".
        load.invoke(null, new ByteArrayInputStream("A = one \\\r\n    two\r\nB = three\r\n".getBytes("ISO-8859-1")));
        Method text = texts.getMethod("getText", String.class);
        assertEquals("one two", text.invoke(null, "A"));
        assertEquals("three", text.invoke(null, "B"));
        // The continued line must not become a key of its own; any missing key gives "???".
        assertEquals("???", text.invoke(null, "two"));
    }

    @Test
    public void helpHasFourPagesWithNextAndBack() throws Exception {
        Phone.choose(4);
        Phone.await("page 1", () -> Phone.num("hud.screenId") == 4);
        // On a help page, row 6 is Next and row 7 is Back. Screens 4 to 7 are the four pages.
        Phone.choose(6);
        Phone.await("page 2", () -> Phone.num("hud.screenId") == 5);
        Phone.choose(7);
        Phone.await("page 1 again", () -> Phone.num("hud.screenId") == 4);
        // From page 1 (screen 4), three Nexts reach screens 5, 6 and 7 in turn.
        for (int page = 5; page <= 7; page++) {
            final int next = page;
            Phone.choose(6);
            Phone.await("page " + (page - 3), () -> Phone.num("hud.screenId") == next);
        }
        // Next on the last page returns to the main menu.
        Phone.choose(6);
        Phone.await("the main menu", () -> Phone.num("hud.screenId") == 1);
    }

    @Test
    public void exitSavesAndEndsTheMidlet() throws Exception {
        boolean hints = !Phone.flag("showHelp");
        Phone.choose(3);
        // Options row 4 flips showHelp, as the check after the restart confirms. Row 6 goes back,
        // and main-menu row 5 is Exit.
        Phone.choose(4);
        Phone.choose(6);
        // The MIDlet is captured before Exit, because afterwards the emulator's launcher becomes
        // the current MIDlet.
        Object midlet = Phone.midlet();
        Phone.choose(5);
        Phone.await("the end", () -> Phone.get(midlet, "game") == null);
        Phone.restart();
        // The flipped hint setting survives the restart, so Exit saved the record before ending.
        assertEquals(hints, Phone.flag("showHelp"));
    }

    @Test
    public void starDoesNothingWithoutCheats() throws Exception {
        Phone.soundOff();
        Phone.newGame(1);
        Phone.awaitPlay();
        // Without Cheats: ON, '*' must leave the game on the first level.
        Phone.key(42);
        Thread.sleep(300);
        assertEquals(0, Phone.num("levelIndex"));
        assertEquals(0, Phone.num("currentLevel"));
    }
}
