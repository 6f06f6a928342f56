import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Fixed pool of 6 units kept in a doubly linked used list plus a singly linked free list, both
 * stored as indexes into links and prevs.
 */
public final class UnitPool {

    public Image[]            sheets;

    /**
     * Per-type tables indexed by unit type; only types 0 and 1 fit, so loadSet and add must
     * stay within that range.
     */
    public byte[]             frameWidth  = new byte[2];
    public byte[]             frameHeight  = new byte[2];
    public byte[]             typeFlags  = new byte[2];

    public byte[]             offsetX  = new byte[2];
    public byte[]             offsetY = new byte[2];

    /** Par animation : quartet bas = premiere image, quartet haut = derniere image. */
    public byte[][]           animRanges  = new byte[2][5];

    public Unit[]             units   = new Unit[6];

    public byte[]             drawOrder   = new byte[6];

    public byte               head;
    public byte               tail;
    public byte               freeHead;
    /**
     * Bit 7 of an entry marks the slot as in use; the low 7 bits hold the next index, where 6
     * means end of list.
     */
    public byte[]             links   = new byte[6];
    public byte[]             prevs   = new byte[6];
    public byte               count;
    public byte[]             setIds  = new byte[2];

    public Game               game    = null;

    public UnitPool(Game pGame) {
        game = pGame;

        for (int i = 0; i < 6; i++) {
            units[i] = new Unit();
        }
    }

    /** Libere toutes les references. */
    public final void release() {
        game = null;
        sheets = null;
        frameWidth = null;
        frameHeight = null;
        typeFlags = null;

        offsetX = null;
        offsetY = null;
        animRanges = null;
        units = null;
        drawOrder = null;
        setIds = null;
        links = null;
        prevs = null;
        System.gc();
    }

    /**
     * Copies record pSrc of s.pak into slot pDest; a missing file or an out-of-range pSrc leaves
     * the tables untouched.
     */
    public final void loadSet(int pSrc, int pDest) {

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

                frameWidth[pDest] = (byte) is.read();
                frameHeight[pDest] = (byte) is.read();
                typeFlags[pDest] = (byte) is.read();
                offsetX[pDest] = (byte) is.read();
                offsetY[pDest] = (byte) is.read();
                // Only entries 0 to 4 exist, so the animation passed to setAnim must stay within 0 to 4.
                animRanges[pDest][0] = (byte) is.read();
                animRanges[pDest][1] = (byte) is.read();
                animRanges[pDest][2] = (byte) is.read();
                animRanges[pDest][3] = (byte) is.read();
                animRanges[pDest][4] = (byte) is.read();
                is.close();
            } else {
                is.close();
                return;
            }
        } catch (IOException error) {
        }
    }

    /** Reinitialise la liste des emplacements libres. */
    public final void clear() {
        // Must run before the first add: the fields start at 0, which would make slot 0 both
        // head and free.
        head = -1;
        tail = -1;
        freeHead = 0;
        for (int i = 0; i < 6; i++) {
            // Chains slot i to i + 1; slot 5 points to 6, the end-of-list value.
            links[i] = (byte) (i + 1);
            prevs[i] = -1;
        }
    }

    /** Retourne l'id attribue, ou -1 si la liste est pleine. */
    public final byte add(byte pType, int pX, int pY, boolean pMoving) {
        // Returns -1 once all 6 slots are taken.
        if ((count >= 6) || (freeHead >= 6)) {
            return -1;
        }
        byte id = freeHead;
        // Masks the in-use bit so the free-list link stays a plain index.
        freeHead = (byte) (links[id] & 0x7F);
        if (count == 0) {
            head = id;
        }
        prevs[id] = tail;
        tail = id;
        // The new tail keeps its old free-list link; it is marked in use but not re-linked to end
        // the used list.
        links[id] |= 0x80;

        units[id].type = pType;
        units[id].x = pX;
        units[id].y = pY;
        units[id].moving = pMoving;
        units[id].blink = 0;
        units[id].delay = 0;
        units[id].sinkTimer = 0;
        units[id].sinkDuration = 0;
        units[id].dir = 0;
        units[id].nextCol = -1;
        units[id].nextRow = -1;
        units[id].lastCol = -1;
        units[id].lastRow = -1;
        units[id].col = -1;
        units[id].row = -1;
        units[id].submerged = false;
        units[id].flipped = false;
        units[id].blockedDir = 0;
        units[id].lastDir = 0;

        // When bit 7 of typeFlags for the type is clear, the unit starts with blink 127; when it is
        // set, blink stays 0.
        if ((typeFlags[pType] & 0x80) == 0) {
            units[id].blink = 127;
        }
        setAnim(id, (byte) 0);
        count++;
        return id;
    }

    public final void remove(byte id) {
        // Ignores ids that are not in use, so a second remove of the same id does nothing.
        if ((id >= 6) || ((links[id] & 0x80) != 0x80)) {
            return;
        }
        if (id == head) {
            head = (byte) (links[id] & 0x7F);
        }
        if (id == tail) {
            tail = prevs[id];
        }
        if ((prevs[id] < 6) && (prevs[id] != -1)) {
            links[prevs[id]] = links[id];
        }
        if ((links[id] & 0x7F) < 6) {
            prevs[(links[id] & 0x7F)] = prevs[id];
        }
        links[id] = freeHead;
        prevs[id] = -1;
        freeHead = id;
        if ((tail < 6) && (tail != -1)) {
            links[tail] = (byte) (id | 0x80);
        }
        links[id] &= 0x7F;
        count--;
    }

    /** Change l'animation et tire son image de depart dans l'intervalle de animRanges. */
    public final void setAnim(int pId, byte pAnim) {
        units[pId].anim = pAnim;
        // Only the walks 1 to 3 start on a random frame; other animations, or a pool with no game,
        // start on the first frame.
        if ((game != null) && (pAnim >= 1) && (pAnim <= 3)) {
            // Draws the frame between the low nibble (first) and the high nibble (last) inclusive;
            // for 0x52 that gives 2 + random % 4, so 2 to 5.
            units[pId].frame = (byte) ((animRanges[units[pId].type][pAnim] & 0xF) + 
                (byte) 
                (game.nextRandom() % 
                ((animRanges[units[pId].type][pAnim] >> 4 & 0xF) - 
                (animRanges[units[pId].type][pAnim] & 0xF) + 1)));
        } else {
            units[pId].frame = (byte) (animRanges[units[pId].type][pAnim] & 0xF);
        }
        units[pId].animTick = 0;
    }
}
