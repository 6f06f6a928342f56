import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Fixed pool of 6 units kept in a doubly linked used list plus a singly linked free list, both
 * stored as indexes into nexts and prevs.
 */
public final class UnitPool {

    public Image[]            images;

    /**
     * Per-type tables indexed by unit type; only types 0 and 1 fit, so loadEntry and allocate must
     * stay within that range.
     */
    public byte[]             groups  = new byte[2];
    public byte[]             counts  = new byte[2];
    public byte[]             frames  = new byte[2];

    public byte[]             delays  = new byte[2];
    public byte[]             offsets = new byte[2];

    /** Par etat : quartet bas = duree minimale, quartet haut = duree maximale. */
    public byte[][]           ranges  = new byte[2][5];

    public Unit[]             units   = new Unit[6];

    public byte[]             links   = new byte[6];

    public byte               head;
    public byte               tail;
    public byte               freeHead;
    /**
     * Bit 7 of an entry marks the slot as in use; the low 7 bits hold the next index, where 6
     * means end of list.
     */
    public byte[]             nexts   = new byte[6];
    public byte[]             prevs   = new byte[6];
    public byte               size;
    public byte[]             values  = new byte[2];

    public Game               game    = null;

    public UnitPool(Game pGame) {
        game = pGame;

        for (int i = 0; i < 6; i++) {
            units[i] = new Unit();
        }
    }

    /** Libere toutes les references. */
    public final void clear() {
        game = null;
        images = null;
        groups = null;
        counts = null;
        frames = null;

        delays = null;
        offsets = null;
        ranges = null;
        units = null;
        links = null;
        values = null;
        nexts = null;
        prevs = null;
        System.gc();
    }

    /**
     * Copies record pSrc of s.pak into slot pDest; a missing file or an out-of-range pSrc leaves
     * the tables untouched.
     */
    public final void loadEntry(int pSrc, int pDest) {

        ///lire dans s.pak

        InputStream is = null;

        try {
            if ((is = getClass().getResourceAsStream("/" + "s.pak")) == null) {
                return;
            }
            // The first byte is the record count; each record starts with its own length byte.
            if (pSrc < is.read()) {
                // sauter les pSrc premiers enregistrements
                for (int i = 0; i < pSrc; i++) {
                    int len = is.read();
                    for (int j = 0; j < len; j++) {
                        is.read();
                    }
                }
                // The length of the chosen record is read and dropped because its fields have a
                // fixed layout.
                is.read(); // skip len

                groups[pDest] = (byte) is.read();
                counts[pDest] = (byte) is.read();
                frames[pDest] = (byte) is.read();
                delays[pDest] = (byte) is.read();
                offsets[pDest] = (byte) is.read();
                // Only entries 0 to 4 exist, so the state passed to roll must stay within 0 to 4.
                ranges[pDest][0] = (byte) is.read();
                ranges[pDest][1] = (byte) is.read();
                ranges[pDest][2] = (byte) is.read();
                ranges[pDest][3] = (byte) is.read();
                ranges[pDest][4] = (byte) is.read();
                is.close();
            } else {
                is.close();
                return;
            }
        } catch (IOException error) {
        }
    }

    /** Reinitialise la liste des emplacements libres. */
    public final void reset() {
        // Must run before the first allocate: the fields start at 0, which would make slot 0 both
        // head and free.
        head = -1;
        tail = -1;
        freeHead = 0;
        for (int i = 0; i < 6; i++) {
            // Chains slot i to i + 1; slot 5 points to 6, the end-of-list value.
            nexts[i] = (byte) (i + 1);
            prevs[i] = -1;
        }
    }

    /** Retourne l'id attribue, ou -1 si la liste est pleine. */
    public final byte allocate(byte pType, int pX, int pY, boolean pActive) {
        // Returns -1 once all 6 slots are taken.
        if ((size >= 6) || (freeHead >= 6)) {
            return -1;
        }
        byte id = freeHead;
        // Masks the in-use bit so the free-list link stays a plain index.
        freeHead = (byte) (nexts[id] & 0x7F);
        if (size == 0) {
            head = id;
        }
        prevs[id] = tail;
        tail = id;
        // The new tail keeps its old free-list link; it is marked in use but not re-linked to end
        // the used list.
        nexts[id] |= 0x80;

        units[id].type = pType;
        units[id].x = pX;
        units[id].y = pY;
        units[id].active = pActive;
        units[id].speed = 0;
        units[id].health = 0;
        units[id].frame = 0;
        units[id].step = 0;
        units[id].direction = 0;
        units[id].targetX = -1;
        units[id].targetY = -1;
        units[id].startX = -1;
        units[id].startY = -1;
        units[id].endX = -1;
        units[id].endY = -1;
        units[id].visible = false;
        units[id].flipped = false;
        units[id].group = 0;
        units[id].layer = 0;

        // When bit 7 of frames for the type is clear, the unit starts at speed 127; when it is
        // set, speed stays 0.
        if ((frames[pType] & 0x80) == 0) {
            units[id].speed = 127;
        }
        roll(id, (byte) 0);
        size++;
        return id;
    }

    public final void release(byte id) {
        // Ignores ids that are not in use, so a second release of the same id does nothing.
        if ((id >= 6) || ((nexts[id] & 0x80) != 0x80)) {
            return;
        }
        if (id == head) {
            head = (byte) (nexts[id] & 0x7F);
        }
        if (id == tail) {
            tail = prevs[id];
        }
        if ((prevs[id] < 6) && (prevs[id] != -1)) {
            nexts[prevs[id]] = nexts[id];
        }
        if ((nexts[id] & 0x7F) < 6) {
            prevs[(nexts[id] & 0x7F)] = prevs[id];
        }
        nexts[id] = freeHead;
        prevs[id] = -1;
        freeHead = id;
        if ((tail < 6) && (tail != -1)) {
            nexts[tail] = (byte) (id | 0x80);
        }
        nexts[id] &= 0x7F;
        size--;
    }

    /** Change l'etat et tire sa duree dans l'intervalle de ranges. */
    public final void roll(int pId, byte pPhase) {
        units[pId].state = pPhase;
        // Only states 1 to 3 get a random duration; other states, or a pool with no game, use the
        // fixed minimum.
        if ((game != null) && (pPhase >= 1) && (pPhase <= 3)) {
            // Draws the timer between the low nibble (minimum) and the high nibble (maximum)
            // inclusive; for 0x52 that gives 2 + random % 4, so 2 to 5.
            units[pId].timer = (byte) ((ranges[units[pId].type][pPhase] & 0xF) + 
                (byte) 
                (game.nextRandom() % 
                ((ranges[units[pId].type][pPhase] >> 4 & 0xF) - 
                (ranges[units[pId].type][pPhase] & 0xF) + 1)));
        } else {
            units[pId].timer = (byte) (ranges[units[pId].type][pPhase] & 0xF);
        }
        units[pId].phase = 0;
    }
}
