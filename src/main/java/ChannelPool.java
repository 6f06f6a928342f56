/**
 * Pool of 15 entries with the same linked-list scheme as UnitPool, plus a fixed table of 10 types
 * set up in the constructor.
 */
public final class ChannelPool {

    /**
     * Per type: lows is the base pitch, caps the channel value copied on allocate, kinds a
     * category; highs is only set here.
     */
    public byte[]  lows    = new byte[10];
    public byte[]  highs   = new byte[10];
    public byte[]  caps    = new byte[10];
    public byte[]  kinds   = new byte[10];

    public int[]   starts  = new int[15];
    public int[]   ends    = new int[15];
    public int[]   ticks   = new int[15];
    public int[]   lengths = new int[15];
    public byte[]  types   = new byte[15];
    public byte[]  pitches = new byte[15];

    public byte[]  vols    = new byte[15];
    public boolean[]  loops   = new boolean[15];
    public byte[]  chans   = new byte[15];
    public int[]   offsets2 = new int[15];
    public int[]   phases  = new int[15];


    public int[]   counters = new int[15];
    public int[]   keys    = new int[15];
    public byte    head;
    public byte    tail;
    public byte    freeHead;
    public byte[]  nexts   = new byte[15];
    public byte[]  prevs   = new byte[15];
    public byte    count;

    public ChannelPool(Game game) {

        // Types 6 and 7 are filled in reverse order; each type is still written once.
        caps[0] = (byte) 127;
        lows[0] = (byte) 8;
        highs[0] = (byte) 11;
        kinds[0] = (byte) 1;

        caps[1] = (byte) 127;
        lows[1] = (byte) 0;
        highs[1] = (byte) 2;
        kinds[1] = (byte) 1;

        caps[2] = (byte) 90;
        lows[2] = (byte) 6;
        highs[2] = (byte) 7;
        kinds[2] = (byte) 3;

        caps[3] = (byte) 90;
        lows[3] = (byte) 19;
        highs[3] = (byte) 20;
        kinds[3] = (byte) 3;

        caps[4] = (byte) 127;
        lows[4] = (byte) 12;
        highs[4] = (byte) 14;
        kinds[4] = (byte) 1;

        caps[5] = (byte) 127;
        lows[5] = (byte) 15;
        highs[5] = (byte) 18;
        kinds[5] = (byte) 1;

        caps[7] = (byte) 127;
        lows[7] = (byte) 3;
        highs[7] = (byte) 3;
        kinds[7] = (byte) 0;

        caps[6] = (byte) 127;
        lows[6] = (byte) 0;
        highs[6] = (byte) 2;
        kinds[6] = (byte) 1;

        caps[8] = (byte) 127;
        lows[8] = (byte) 4;
        highs[8] = (byte) 4;
        kinds[8] = (byte) 0;

        caps[9] = (byte) 127;
        lows[9] = (byte) 5;
        highs[9] = (byte) 5;
        kinds[9] = (byte) 0;
    }

    public final void clear() {
        lows = null;
        highs = null;
        caps = null;
        kinds = null;

        starts = null;
        ends = null;
        ticks = null;
        lengths = null;
        types = null;
        pitches = null;

        vols = null;
        loops = null;
        chans = null;
        offsets2 = null;

        phases = null;
        counters = null;
        keys = null;

        nexts = null;
        prevs = null;
        System.gc();
    }

    /**
     * Must run before allocate, because the default zero values would link slot 0 to itself.
     */
    public final void reset() {
        head = (byte) -1;
        tail = (byte) -1;
        freeHead = (byte) 0;
        for (int i = 0; i < 15; i++) {
            nexts[i] = (byte) (i + 1);
            prevs[i] = (byte) -1;
        }
    }

    /**
     * Does nothing when full; pType must be below 10 because the per-type tables have 10 entries.
     */
    public final void allocate(byte pType, int pStart, int pEnd,
            boolean pLoop, int pOffset) {
        if ((this.count >= 15) || (this.freeHead >= 15)) {
            return;
        }
        byte i = this.freeHead;
        this.freeHead = (byte) (this.nexts[i] & 0x7F);
        if (this.count == 0) {
            this.head = i;
        }
        this.prevs[i] = this.tail;
        this.tail = i;
        this.nexts[i] |= 0x80;

        this.types[i] = pType;
        this.starts[i] = pStart;
        this.ends[i] = pEnd;
        this.loops[i] = pLoop;

        this.vols[i] = (byte) 0;
        // pOffset is added to the base pitch unchecked; for type 0 with offset 2 this gives 8 + 2
        // = 10.
        this.pitches[i] = (byte) (this.lows[pType] + pOffset);
        this.chans[i] = this.caps[pType];

        this.count = (byte) (this.count + 1);
    }

    public final void release(byte pId) {
        // Ignores ids that are not in use, so releasing the same id twice is harmless.
        if ((pId >= 15) || ((this.nexts[pId] & 0x80) != 128)) {
            return;
        }
        if (pId == this.head) {
            this.head = (byte) (this.nexts[pId] & 0x7F);
        }
        if (pId == this.tail) {
            this.tail = this.prevs[pId];
        }
        if ((this.prevs[pId] < 15) && (this.prevs[pId] != -1)) {
            this.nexts[this.prevs[pId]] = this.nexts[pId];
        }
        if ((this.nexts[pId] & 0x7F) < 15) {
            this.prevs[(this.nexts[pId] & 0x7F)] = this.prevs[pId];
        }
        this.nexts[pId] = this.freeHead;
        this.prevs[pId] = -1;
        this.freeHead = pId;
        if ((this.tail < 15) && (this.tail != -1)) {
            // Rewrites the tail link to point at the freed id with the in-use bit set.
            this.nexts[this.tail] = (byte) (pId | 0x80);
        }
        this.nexts[pId] = (byte) (this.nexts[pId] & 0x7F);
        this.count = (byte) (this.count - 1);
    }
}
