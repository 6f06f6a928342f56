/**
 * Plain per-unit record filled in by UnitPool.add; anim, frame and animTick are set by
 * UnitPool.setAnim.
 */
public final class Unit {

    public int     x;
    public int     y;
    public byte    type;
    public byte    anim;
    public byte    frame;
    public byte    animTick;
    public boolean moving;
    public byte    blink;
    public int     delay;
    public byte    sinkTimer;
    public byte    sinkDuration;
    public byte    dir;
    public int     nextCol;
    public int     nextRow;
    public int     lastCol;
    public int     lastRow;
    public int     col;
    public int     row;
    public boolean submerged;
    public boolean flipped;
    public byte    blockedDir;
    public byte    lastDir;
}
