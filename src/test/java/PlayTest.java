/*
 * Plays the first level through the emulator: starting a game at a chosen speed, turning arrows by
 * keys and taps, failing by a fall, and winning by steering units in real time. The board is a 3
 * by 3 grid of 74-pixel cells at boardX, boardY, and dirBits holds one arrow per cell. Arrows use
 * the direction bits 1 left, 2 down, 4 right and 8 up. steer reads the unit pool's linked list
 * directly and taps cells while the units walk.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** New game and play, as a player does them from the main menu. */
public class PlayTest {
    @Before
    public void mainMenu() throws Exception {
        Phone.mainMenu();
        Phone.soundOff();
    }

    private static byte[] arrows() throws Exception {
        // Cloned, so comparisons are made against a snapshot rather than the live array the game
        // keeps changing.
        return ((byte[]) Phone.game("dirBits")).clone();
    }

    @Test
    public void newGameStartsLevelOneAtTheChosenSpeed() throws Exception {
        Phone.newGame(3);
        // Speed row 3 gives difficulty 2 and moveDelay 1.
        assertEquals(2, Phone.num("difficulty"));
        assertEquals(1, Phone.num("moveDelay"));
        assertEquals(0, Phone.num("currentLevel"));
        // Level one starts with two units in the pool.
        assertEquals(2, Phone.num("boardSprites.count"));
        assertTrue("get ready", ((Number) Phone.game("readyTimer")).longValue() > 0);
    }

    @Test
    public void cancelOnTheSpeedScreenReturnsToTheMainMenu() throws Exception {
        Phone.choose(0);
        Phone.choose(4);
        Phone.await("the main menu", () -> Phone.num("hud.screenId") == 1);
        assertEquals(2, Phone.num("state"));
    }

    @Test
    public void keysTurnTheArrowOfTheirCellToItsNextOpenSide() throws Exception {
        Phone.newGame(1);
        Phone.awaitPlay();
        byte[] expected = arrows();
        Phone.key(49); // cell 0 allows right and down: down, then past the closed sides to right
        expected[0] = 2;
        // Awaited rather than asserted, because the key takes effect on a later game tick.
        Phone.await("down", () -> Arrays.equals(expected, arrows()));
        Phone.key(49);
        expected[0] = 4;
        Phone.await("right", () -> Arrays.equals(expected, arrows()));
    }

    @Test
    public void tapsOnACellOrOnTheKeypadTurnArrows() throws Exception {
        Phone.newGame(1);
        Phone.awaitPlay();
        // Cell centres are 37 pixels into a 74-pixel cell; the centre cell is column 1, hence 74 +
        // 37.
        int centre = Phone.num("boardX") + 74 + 37;
        byte[] expected = arrows();
        Phone.tap(centre, Phone.num("boardY") + 74 + 37); // the centre cell: down turns to left
        expected[4] = 1;
        assertArrayEquals(expected, arrows());
        Phone.tap(300, 378 + 30); // the keypad's key 3: cell 2 turns from left to down
        expected[2] = 2;
        Phone.await("the keypad's turn", () -> Arrays.equals(expected, arrows()));
    }

    @Test
    public void aFallFailsTheLevelAndItIsPlayedAgain() throws Exception {
        Phone.newGame(3);
        Phone.awaitPlay();
        // At fast speed, with no arrow turned, a unit walks off the board; hurtKind 1 is the fall.
        Phone.await("the unit to fall", () -> Phone.num("hurtKind") != 0);
        assertEquals("GLUG GLUG", 1, Phone.num("hurtKind"));
        // The failed level restarts: hurtKind clears, both units are back and a new get-ready
        // count runs.
        Phone.await("the level again", () -> Phone.num("hurtKind") == 0 && Phone.num("boardSprites.count") == 2
                && ((Number) Phone.game("readyTimer")).longValue() > 0);
        assertEquals(0, Phone.num("currentLevel"));
    }

    @Test
    public void aWonLevelLeadsToTheNextAndIsSaved() throws Exception {
        Phone.newGame(3);
        // Polls for up to 150 s. steer is called only when no unit is hurt and the get-ready
        // banner is over, so taps are not spent on a board that is resetting.
        long end = System.currentTimeMillis() + 150000;
        while (Phone.num("levelIndex") == 0 && System.currentTimeMillis() < end) {
            if (Phone.num("hurtKind") == 0 && ((Number) Phone.game("readyTimer")).longValue() == 0L) {
                steer();
            }
            Thread.sleep(30);
        }
        assertEquals(1, Phone.num("levelIndex"));
        Phone.await("level 2", () -> Phone.num("currentLevel") == 1 && Phone.num("state") == 3);
        int score = Phone.num("score");
        // Clearing the first level is worth at least 2000 points.
        assertTrue(score >= 2000);
        Phone.restart();
        // After the restart, levelIndex and score come back from the record, so the win was saved.
        assertEquals(1, Phone.num("levelIndex"));
        assertEquals(score, Phone.num("score"));
        assertTrue(Phone.flag("hasSave"));
    }

    private static int opposite(int dir) {
        // Maps each direction bit to its reverse: 8 and 2, 4 and 1. Any other value gives 4.
        return dir == 8 ? 2 : dir == 2 ? 8 : dir == 4 ? 1 : 4;
    }

    /** Taps a cell until its arrow points the given way. */
    private static void turn(int cell, int dir) throws Exception {
        // bits is the live array, so the loop sees each press's effect. At most four presses are
        // made, one per side.
        byte[] bits = (byte[]) Phone.game("dirBits");
        // For example, cell 5 is column 2 and row 1, so it is tapped at boardX + 148 + 37, boardY
        // + 74 + 37.
        int x = Phone.num("boardX") + cell % 3 * 74 + 37;
        int y = Phone.num("boardY") + cell / 3 * 74 + 37;
        for (int i = 0; i < 4 && bits[cell] != dir; i++) {
            // Only presses are sent, and bits is rechecked after each one, so pressing stops as
            // soon as the arrow points dir.
            Phone.display().pointerPressed(x, y);
        }
    }

    /**
     * Watches each walking unit and lays its way: the arrow of the cell it leaves points where it
     * goes, and the arrow of the cell it enters points back at it.
     */
    private static void steer() throws Exception {
        Object pool = Phone.game("boardSprites");
        byte[] links = (byte[]) Phone.get(pool, "links");
        byte[] flags = (byte[]) Phone.get(pool, "typeFlags");
        Object[] units = (Object[]) Phone.get(pool, "units");
        int bx = Phone.num("boardX");
        int by = Phone.num("boardY");
        // Walks from head while the in-use bit 0x80 is set; the low seven bits name the next slot.
        // u < 6 keeps the walk inside the pool's six slots.
        for (int u = ((Number) Phone.get(pool, "head")).intValue(); u >= 0 && u < 6 && (links[u] & 0x80) != 0;
                u = links[u] & 0x7f) {
            Object unit = units[u];
            int dir = ((Number) Phone.get(unit, "dir")).intValue();
            // Units of a type flagged 0x80, and units with no direction, are left alone.
            if ((flags[((Number) Phone.get(unit, "type")).intValue()] & 0x80) != 0 || dir <= 0) {
                continue;
            }
            int x = (Integer) Phone.get(unit, "x");
            int y = (Integer) Phone.get(unit, "y");
            // Integer division gives the column and row of the cell under the unit.
            int col = (x - bx) / 74;
            int row = (y - by) / 74;
            int dx = dir == 4 ? 1 : dir == 1 ? -1 : 0;
            int dy = dir == 2 ? 1 : dir == 8 ? -1 : 0;
            // Projects the unit's offset from its cell centre onto its heading. For example,
            // heading right (dx 1) at 5 pixels right of centre gives 5, so the unit has passed the
            // centre.
            int ahead = (x - (bx + col * 74 + 37)) * dx + (y - (by + row * 74 + 37)) * dy;
            // Past the centre, the cell points on and the next cell, if it is on the board, points
            // back. Before the centre, the unit has just entered, so the cell points back the way
            // it came.
            if (ahead >= 0) {
                turn(row * 3 + col, dir);
                if (col + dx >= 0 && col + dx < 3 && row + dy >= 0 && row + dy < 3) {
                    turn((row + dy) * 3 + col + dx, opposite(dir));
                }
            } else {
                turn(row * 3 + col, opposite(dir));
            }
        }
    }
}
