/**
 * Keeps up to 15 animated effects in fixed slots, with a frame range, starting life and loop mode
 * for each of ten types set in the constructor. Free slots form a list threaded through links,
 * whose bit 7 marks a slot in use and whose low 7 bits hold the next index, while prevs holds the
 * previous used slot. clear must run before the first add, and after release every array is null,
 * so the pool can't be used again.
 */
public final class ChannelPool {

    /**
     * Per type: firstFrames and lastFrames bound the animation, caps is the life copied on add,
     * loopModes says what happens at the last frame.
     */
    public byte[]  firstFrames    = new byte[10];
    public byte[]  lastFrames   = new byte[10];
    public byte[]  caps    = new byte[10];
    public byte[]  loopModes   = new byte[10];

    /**
     * Per-slot arrays indexed by slot id 0 to 14; add fills xs, ys, types, flipped, rows, frames
     * and life, and leaves ticks, left, top, right, bottom and cols as they were.
     */
    public int[]   xs  = new int[15];
    public int[]   ys    = new int[15];
    public int[]   ticks   = new int[15];
    public int[]   left = new int[15];
    public byte[]  types   = new byte[15];
    public byte[]  frames = new byte[15];

    public int[]   rows    = new int[15];
    public boolean[]  flipped   = new boolean[15];
    public byte[]  life   = new byte[15];
    public int[]   top = new int[15];
    public int[]   right  = new int[15];


    public int[]   bottom = new int[15];
    public int[]   cols    = new int[15];
    /**
     * head and tail hold the first and last used slot, or -1 when empty; freeHead holds the slot
     * add will take next, and reaches 15 once every slot is taken.
     */
    public byte    head;
    public byte    tail;
    public byte    freeHead;
    public byte[]  links   = new byte[15];
    public byte[]  prevs   = new byte[15];
    public byte    count;

    public ChannelPool(Game game) {

        // Types 0 to 9 are set here; for example type 2 plays frames 6 to 7 with life 90, and
        // types 7, 8 and 9 each hold a single frame.
        caps[0] = 127;
        firstFrames[0] = 8;
        lastFrames[0] = 11;
        loopModes[0] = 1;

        caps[1] = 127;
        firstFrames[1] = 0;
        lastFrames[1] = 2;
        loopModes[1] = 1;

        caps[2] = 90;
        firstFrames[2] = 6;
        lastFrames[2] = 7;
        loopModes[2] = 3;

        caps[3] = 90;
        firstFrames[3] = 19;
        lastFrames[3] = 20;
        loopModes[3] = 3;

        caps[4] = 127;
        firstFrames[4] = 12;
        lastFrames[4] = 14;
        loopModes[4] = 1;

        caps[5] = 127;
        firstFrames[5] = 15;
        lastFrames[5] = 18;
        loopModes[5] = 1;

        caps[7] = 127;
        firstFrames[7] = 3;
        lastFrames[7] = 3;
        loopModes[7] = 0;

        caps[6] = 127;
        firstFrames[6] = 0;
        lastFrames[6] = 2;
        loopModes[6] = 1;

        caps[8] = 127;
        firstFrames[8] = 4;
        lastFrames[8] = 4;
        loopModes[8] = 0;

        caps[9] = 127;
        firstFrames[9] = 5;
        lastFrames[9] = 5;
        loopModes[9] = 0;
    }

    public final void release() {
        firstFrames = null;
        lastFrames = null;
        caps = null;
        loopModes = null;

        xs = null;
        ys = null;
        ticks = null;
        left = null;
        types = null;
        frames = null;

        rows = null;
        flipped = null;
        life = null;
        top = null;

        right = null;
        bottom = null;
        cols = null;

        links = null;
        prevs = null;
        System.gc();
    }

    /**
     * Must run before add, because the default zero values would link slot 0 to itself.
     */
    public final void clear() {
        head = -1;
        tail = -1;
        freeHead = 0;
        // Each free slot points to the next, so slot 14 points to 15, which add treats as no free
        // slot left.
        for (int i = 0; i < 15; i++) {
            links[i] = (byte) (i + 1);
            prevs[i] = -1;
        }
    }

    public final void add(byte pType, int pX, int pY,
            boolean pFlipped, int pOffset) {
        // A full pool drops the request without any signal to the caller.
        if ((this.count >= 15) || (this.freeHead >= 15)) {
            return;
        }
        byte i = this.freeHead;
        // Masks off bit 7 so only the next free index is taken.
        this.freeHead = (byte) (this.links[i] & 0x7F);
        if (this.count == 0) {
            this.head = i;
        }
        this.prevs[i] = this.tail;
        this.tail = i;
        // Bit 7 marks the slot as used; remove checks it to ignore free slots.
        this.links[i] |= 0x80;

        this.types[i] = pType;
        this.xs[i] = pX;
        this.ys[i] = pY;
        this.flipped[i] = pFlipped;

        this.rows[i] = 0;
        // pOffset is added to the first frame unchecked; for type 0 with offset 2 this gives 8 + 2
        // = 10.
        this.frames[i] = (byte) (this.firstFrames[pType] + pOffset);
        this.life[i] = this.caps[pType];

        this.count = (byte) (this.count + 1);
    }

    public final void remove(byte pId) {
        // Out-of-range ids and free slots are ignored, so removing the same slot twice changes
        // nothing.
        if ((pId >= 15) || ((this.links[pId] & 0x80) != 128)) {
            return;
        }
        if (pId == this.head) {
            this.head = (byte) (this.links[pId] & 0x7F);
        }
        if (pId == this.tail) {
            this.tail = this.prevs[pId];
        }
        if ((this.prevs[pId] < 15) && (this.prevs[pId] != -1)) {
            this.links[this.prevs[pId]] = this.links[pId];
        }
        if ((this.links[pId] & 0x7F) < 15) {
            this.prevs[(this.links[pId] & 0x7F)] = this.prevs[pId];
        }
        // The slot goes to the front of the free list: with freeHead 5, removing slot 3 sets
        // links[3] to 5 and freeHead to 3, so the next add reuses slot 3.
        this.links[pId] = this.freeHead;
        this.prevs[pId] = -1;
        this.freeHead = pId;
        if ((this.tail < 15) && (this.tail != -1)) {
            this.links[this.tail] = (byte) (pId | 0x80);
        }
        this.links[pId] = (byte) (this.links[pId] & 0x7F);
        this.count = (byte) (this.count - 1);
    }
}
