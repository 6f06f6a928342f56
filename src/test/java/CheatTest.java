/*
 * Checks what the star key (code 42) does when the JAD turns cheats on: it skips the current
 * level, and the progress it leaves is saved, so after a restart Load game is shown and resumes
 * the skipped-to level. Each test starts on the main menu with sound effects off.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** With Cheats: ON in the JAD, and the save that a skipped level leaves behind. */
public class CheatTest {
    @Before
    public void mainMenu() throws Exception {
        Phone.mainMenu("Cheats: ON");
        Phone.soundOff();
    }

    @Test
    public void starSkipsTheLevel() throws Exception {
        Phone.newGame(1);
        Phone.key(42);
        // Waiting for state 3 as well as level index 1 makes sure the second level is being
        // played, not still loading.
        Phone.await("level 2", () -> Phone.num("currentLevel") == 1 && Phone.num("state") == 3);
        assertEquals(1, Phone.num("levelIndex"));
    }

    @Test
    public void loadGameResumesTheSavedLevelAfterARestart() throws Exception {
        Phone.newGame(3);
        Phone.key(42);
        Phone.await("level 2", () -> Phone.num("currentLevel") == 1);
        Phone.restart();
        Phone.toMainMenu();
        byte[] flags = (byte[]) Phone.game("hud.flags");
        // Same lookup as in MenuTest: the second main-menu row's flag, which is 0 when no save
        // exists.
        assertEquals("Load game is shown", 3, flags[((byte[]) Phone.game("hud.firstItems"))[1] + 1]);
        Phone.choose(1);
        Phone.await("level 2", () -> Phone.num("state") == 3 && Phone.num("currentLevel") == 1);
        // Speed row 3 gave difficulty 2, so the loaded game kept the speed it was saved with.
        assertEquals(2, Phone.num("difficulty"));
    }
}
