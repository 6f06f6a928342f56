/*
 * Starts the suite with More games enabled by two JAD lines and checks the extra main-menu row.
 * The row asks a question first; No returns to the main menu, and Yes hands the URL to the
 * platform and ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** With GMG-Modes: ON and a GMG-URL in the JAD. */
public class MoreGamesTest {
    @Test
    public void theRowAsksFirstAndYesOpensTheUrl() throws Exception {
        Phone.start("GMG-Modes: ON", "GMG-URL: http://localhost/more-games");
        Phone.toMainMenu();
        assertEquals(7, ((byte[]) Phone.game("hud.itemCounts"))[1]);
        assertEquals(30, ((byte[]) Phone.game("hud.commands"))[5]);
        Phone.choose(5);
        Phone.await("the question", () -> Phone.num("hud.screenId") == 13);
        // On the question (screen 13), row 3 is No and row 4 is Yes.
        Phone.choose(3);
        Phone.await("the main menu", () -> Phone.num("hud.screenId") == 1);
        Phone.choose(5);
        Phone.await("the question", () -> Phone.num("hud.screenId") == 13);
        Object midlet = Phone.midlet();
        Phone.choose(4);
        // The URL shows up in the emulator messages collected by the listener that Phone.start
        // registers.
        Phone.await("the page", () -> Phone.messages.toString().contains("http://localhost/more-games"));
        Phone.await("the end", () -> Phone.get(midlet, "game") == null);
    }
}
