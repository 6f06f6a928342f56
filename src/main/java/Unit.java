/**
 * Plain per-unit record filled in by UnitPool.allocate; state, timer and phase are set by
 * UnitPool.roll.
 */
public final class Unit {

    public int     x;
    public int     y;
    public byte    type;
    public byte    state;
    public byte    timer;
    public byte    phase;
    public boolean active;
    public byte    speed;
    public int     health;
    public byte    frame;
    public byte    step;
    public byte    direction;
    public int     targetX;
    public int     targetY;
    public int     startX;
    public int     startY;
    public int     endX;
    public int     endY;
    public boolean visible;
    public boolean flipped;
    public byte    group;
    public byte    layer;
}
