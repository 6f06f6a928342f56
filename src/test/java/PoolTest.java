/*
 * Unit tests, run without the emulator, for UnitPool and ChannelPool. Both keep their slots in a
 * links byte array: bit 0x80 marks a slot in use, the low seven bits name the next slot, and head
 * names the first. The tests add and remove entries, check the order that walk recovers and the
 * fields a new entry takes, and check the frame setAnim picks. For random frames they use a Game
 * made without running its constructor.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The pools' linked lists as Game walks them, and the draw of a unit's first frame. */
public class PoolTest {
    /** Slots in the order Game walks them: from head while the in-use bit is set. */
    private static int[] walk(int head, byte[] links, int size) {
        List<Integer> order = new ArrayList<Integer>();
        // links[i] is a byte, so it is sign-extended; & ~0x7f is non-zero exactly when bit 0x80 is
        // set. i < size stops the walk at a link that points outside the pool.
        for (int i = head; i >= 0 && i < size && (links[i] & ~0x7f) != 0; i = links[i] & 0x7f) {
            order.add(i);
        }
        int[] out = new int[order.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = order.get(i);
        }
        return out;
    }

    @Test
    public void unitsAreAddedAndRemovedInTheWalkedList() {
        UnitPool pool = new UnitPool(null);
        pool.clear();
        for (int i = 0; i < 6; i++) {
            // An empty pool hands out slots 0 to 5 in order; a seventh add returns -1.
            assertEquals(i, pool.add((byte) 0, 10 * i, 0, false));
        }
        assertEquals(-1, pool.add((byte) 0, 0, 0, false));
        assertEquals(6, pool.count);
        pool.remove((byte) 2);
        // Slot 2 is removed twice, yet count falls only to 4 after the three removals, so a
        // repeated remove changes nothing.
        pool.remove((byte) 2);
        pool.remove((byte) 0);
        assertEquals(4, pool.count);
        assertArrayEquals(new int[] {1, 3, 4, 5}, walk(pool.head, pool.links, 6));
        // The freed slot 0 is reused, but it joins the end of the walked list, not its start.
        assertEquals(0, pool.add((byte) 1, 7, 8, false));
        assertArrayEquals(new int[] {1, 3, 4, 5, 0}, walk(pool.head, pool.links, 6));
        assertEquals(7, pool.units[0].x);
        // A new unit gets col -1 and delay 0, whatever the slot held before.
        assertEquals(-1, pool.units[0].col);
        assertEquals(0, pool.units[0].delay);
        pool.remove((byte) 0);
        assertArrayEquals(new int[] {1, 3, 4, 5}, walk(pool.head, pool.links, 6));
    }

    @Test
    public void walkersBlinkAtTheStartAndHuntersDoNot() {
        UnitPool pool = new UnitPool(null);
        pool.clear();
        // Type 1 gets the 0x80 flag, and only the unflagged type 0 starts with blink 127.
        pool.typeFlags[1] = (byte) 0x80;
        pool.add((byte) 0, 0, 0, false);
        pool.add((byte) 1, 0, 0, false);
        assertEquals(127, pool.units[0].blink);
        assertEquals(0, pool.units[1].blink);
    }

    @Test
    public void effectsTakeTheirTypesFramesAndLife() {
        ChannelPool pool = new ChannelPool(null);
        pool.clear();
        for (int i = 0; i < 16; i++) {
            // Sixteen adds into fifteen slots: count stops at 15. The flag is set only on the
            // second add, and y is -i.
            pool.add((byte) 2, i, -i, i == 1, 1);
        }
        assertEquals(15, pool.count);
        assertEquals(7, pool.frames[0]); // first frame 6 of type 2, plus the offset
        assertEquals(90, pool.life[0]);
        assertTrue(pool.flipped[1]);
        assertEquals(-3, pool.ys[3]);
        pool.remove((byte) 14);
        pool.remove((byte) 7);
        assertEquals(13, pool.count);
        // After slots 14 and 7 are removed, 13 entries remain, and slot 6 is followed directly by
        // 8.
        int[] walked = walk(pool.head, pool.links, 15);
        assertEquals(13, walked.length);
        assertEquals(6, walked[6]);
        assertEquals(8, walked[7]);
        // The new type-6 effect lands in the freed slot 7 and takes a life of 127, where type 2
        // took 90.
        pool.add((byte) 6, 0, 0, false, 0);
        assertEquals(6, pool.types[7]);
        assertEquals(127, pool.life[7]);
    }

    @Test
    public void walksStartOnARandomFrameOfTheirRangeAndOtherAnimationsOnTheFirst() throws Exception {
        UnitPool pool = new UnitPool(null);
        pool.clear();
        pool.add((byte) 0, 0, 0, false);
        // With these range bytes, the assertions require anim 2 to start on any of frames 2 to 5
        // and anim 4 always on frame 4.
        pool.animRanges[0][2] = 0x52;
        pool.animRanges[0][4] = 0x64;
        pool.setAnim(0, (byte) 2);
        // Without a game there is no random source, so frame 2, the first of the range, is taken.
        assertEquals("without a game, the first frame", 2, pool.units[0].frame);
        pool.game = newGame();
        boolean[] seen = new boolean[16];
        for (int i = 0; i < 200; i++) {
            // animTick is set non-zero before each call, to show that setAnim resets it to 0.
            pool.units[0].animTick = 3;
            pool.setAnim(0, (byte) 2);
            assertEquals(2, pool.units[0].anim);
            assertEquals(0, pool.units[0].animTick);
            seen[pool.units[0].frame] = true;
            pool.setAnim(0, (byte) 4);
            assertEquals(4, pool.units[0].frame);
        }
        // With seed 12345, 200 draws must hit each of frames 2 to 5 and no other frame.
        assertArrayEquals(new boolean[] {false, false, true, true, true, true, false, false, false, false, false, false,
                false, false, false, false}, seen);
    }

    /** A Game for its random numbers only: the canvas needs a phone, so no constructor runs. */
    private static Game newGame() throws Exception {
        // Unsafe.allocateInstance makes a Game without running any constructor, so every field
        // keeps its default except the randomSeed set below.
        Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        f.setAccessible(true);
        Object unsafe = f.get(null);
        Game game = (Game) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, Game.class);
        game.randomSeed = 12345;
        return game;
    }
}
