/*
 * Boots through Phone.start, checks screenWidth is 360, then awaits state 1 and then state 7,
 * where hud.screenId must be 12 and hud.hitCount must reach 6.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void logoThenLanguageScreen() throws Exception {
        Phone.start();
        assertEquals(360, Phone.num("screenWidth"));
        Phone.await("the logo", () -> Phone.num("state") == 1);
        Phone.await("the language screen", () -> Phone.num("state") == 7);
        assertEquals(12, Phone.num("hud.screenId"));
        Phone.await("the six languages drawn", () -> Phone.num("hud.hitCount") == 6);
    }
}
