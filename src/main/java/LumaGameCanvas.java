/*
 * Runs a game on a full-screen MIDP canvas: a fixed 3x3 board whose cells carry rotatable arrows,
 * entities of two kinds that walk it pixel by pixel, pickups and gates held as effects, menus,
 * bitmap text and one saved record. The two kinds are told apart by the sign bit of their type's
 * flag byte, called flagged and unflagged below. A thread started by showNotify calls run about
 * every 40 ms; run reads the key flags set by keyPressed, keyReleased and pointerPressed, steps
 * the current state and repaints, and paint draws from the same fields. startLevel builds a level
 * and enters play state 3, setState swaps per-screen images, and advanceLevel moves on, while
 * loadThis and saveThis keep progress and settings in an 11-byte record.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class LumaGameCanvas extends Canvas
        implements Runnable
{

    /**
     * Display names of the six languages in a fixed order; the chosen language itself is kept as
     * the byte language, saved in the record and passed to menu.init.
     */
    static final String languageNames[] = {
            "ENGLISH", "FRANÇAIS", "PORTUGUÊS", "ESPAÑOL", "ITALIANO", "DEUTSCH"
    };
    private Display display;
    /**
     * The loop in run keeps going only while this field refers to the running thread, so
     * hideNotify stops the loop by clearing it and showNotify starts a fresh thread by replacing
     * it.
     */
    private Thread thread;
    private boolean exiting;
    /**
     * State of the generator in nextRandom, seeded from the clock in the constructor so each
     * launch gives a different sequence.
     */
    private int randomSeed;
    byte language = 0;
    private boolean needsLayout;
    /**
     * Screen state: 0 start, 1 splash, 2, 4, 5 and 7 menu screens, 3 play. run, paint and the
     * input handlers all branch on it, and apart from the constructor only setState assigns it.
     */
    int state;
    int canvasWidth;
    int canvasHeight;
    /**
     * Play area rectangle; layoutBoard moves clipTop down 5 pixels on short screens, and run
     * repaints only this area during play.
     */
    int clipLeft;
    int clipTop;
    int clipWidth;
    int clipHeight;
    int level;
    /**
     * Level number that startLevel last built; paint picks the scenery layout from it and shows it
     * one higher in the HUD.
     */
    private int currentLevel;
    /**
     * Copy of worldIndex taken when a level finishes building; paint uses it to pick the cursor
     * frame and the background animation layout.
     */
    private int currentWorld;
    private boolean paused;
    boolean fullAlpha;
    /**
     * While set, run skips all game logic and repainting; advanceLevel holds it while it rebuilds
     * the level.
     */
    boolean busy;
    /**
     * A moving walker's animation frame advances when its animTick exceeds this, so 2 means every
     * third pass and 0 every pass.
     */
    private int walkAnimDelay;
    private int score;
    /**
     * Number of live effects of types 6 to 9 (gates and pickups) found in the last effect pass;
     * the contact check in the walker pass reads the value left from the previous tick.
     */
    private int pickupCount;
    private int gateCount;
    /**
     * Effect slots of the two gates of a level, -1 when absent; a walker entering one gate is
     * moved to the other.
     */
    private byte gateEntities[] = new byte[2];
    /**
     * Passes spent on the splash screen; run leaves it after 50 passes, or on fire after 5.
     */
    private int idleTicks;
    /**
     * Counts every loop pass, paused ones included; paint uses its low nine bits to time slow
     * scenery animations.
     */
    private int frameCounter;
    /**
     * Pixel position of the board's top-left corner, set by layoutBoard; every grid-to-pixel
     * conversion adds it.
     */
    private int boardX;
    private int boardY;
    /**
     * Size of a board cell in pixels, fixed at 44; a cell centre is col * cellWidth + boardX +
     * halfCellWidth, and the same with rows for y.
     */
    private int cellWidth;
    private int cellHeight;
    private int halfCellWidth;
    private int halfCellHeight;
    /**
     * Size of the walkable square inside a cell, fixed at 33; a walker further than half of it
     * from the cell centre has left the tile.
     */
    private int tileWidth;
    private int tileHeight;
    private int halfTileWidth;
    private int halfTileHeight;
    /**
     * Size of one arrow frame in images[7] and the per-edge offsets used to place it, all set per
     * world in startLevel.
     */
    private int itemWidth;
    private int itemHeight;
    private int itemRightX;
    private int itemLeftX;
    private int itemBottomY;
    private int itemCenterX;
    private int itemCenterY;
    /**
     * Size of one terrain piece in images[6], which holds the whole 3x3 board as one sheet.
     */
    private int spriteWidth;
    private int spriteHeight;
    /**
     * Pixel centre of the cell at cursorCol, cursorRow, the cell unflagged walkers head for;
     * recomputed by updateCursor.
     */
    private int cursorX;
    private int cursorY;
    private int cursorCol;
    private int cursorRow;
    /**
     * Up to two further cursor cells per level, used in this order after each unflagged walker
     * arrives; -1 means none is left.
     */
    private int pendingCol;
    private int pendingRow;
    private int nextCol;
    private int nextRow;
    /**
     * Catch box around the cursor: a walker counts as arrived when within hitHalfWidth of cursorX
     * and between hitHalfHeight above and 4 pixels below cursorY.
     */
    private int hitHalfWidth;
    private int hitHalfHeight;
    /**
     * Frames of cursor shake left; set to 10 when the last walker arrives and decremented in
     * paint, and run only advances the level once it reaches 0.
     */
    private int shakeTicks;
    /**
     * Direction and fire flags read by the menus and splash screen: bit 1 pressed, bit 2 released;
     * a reader takes a press by setting the flag to 0.
     */
    private byte leftKey;
    private byte rightKey;
    private byte upKey;
    private byte downKey;
    private byte fireKey;
    /**
     * One entry per keypad key 1 to 9, in the board's row-major cell order, key 1 being the
     * top-left cell: bit 1 pressed, bit 2 released, bit 4 press already taken by run.
     */
    private byte keyStates[] = new byte[9];
    /**
     * Non-zero once run has taken the current press, so a held key rotates its arrow only once;
     * keyReleased resets it.
     */
    private byte keyHoldTicks[] = new byte[9];
    /**
     * Result of one pass's key scan: 1 for each cell whose arrow turns this pass, after key pairs
     * have been folded into diagonal cells.
     */
    private byte keyJustPressed[] = new byte[9];
    /**
     * Visual world 0, 1 or 2 of the level, which picks colours, image files, splash effects and
     * animation pace; -1 while startLevel is building.
     */
    int worldIndex;
    /**
     * Fill colour used where no background image is drawn, set per world.
     */
    private int bgColor;
    /**
     * Arrow of each cell in row-major order as one bit: 8 up, 4 right, 2 down, 1 left. Turning
     * shifts right and wraps 0 to 8, so 8, 4, 2, 1 runs clockwise.
     */
    private byte cellDirection[] = new byte[9];
    /**
     * Directions in which each cell has a neighbour, with the same bits as cellDirection; the
     * top-left cell holds 6, right and down.
     */
    private byte cellOpenMask[] = new byte[9];
    /**
     * Effect type of the puffs spawned behind moving flagged walkers, set per world.
     */
    private byte effectType;
    /**
     * Set while the canvas is hidden; it is static, so all instances share it.
     */
    public static boolean hidden = false;
    /**
     * Set when the full background must be drawn again; paint clears it after drawing, and in
     * state 4 paint draws the board only while it is set.
     */
    boolean needsRepaint;
    /**
     * While set, paint shows the loading panel on top of everything except the pause panel.
     */
    boolean loading;
    /**
     * Shared image slots: 2 and 12 font sheets, 4, 5, 10 and 11 screen images from setState, 0, 1,
     * 6 to 9, 13 and 14 level sheets from loadImages. Any slot may be null after a failed load,
     * and the drawing code tests before use.
     */
    Image images[];
    private SpriteManager sprites;
    private EffectManager effects;
    private MenuOverlay menu;
    SoundPlayer sound;
    /**
     * Number of 7-pixel glyph cells in one row of the font sheet, from the sheet width in the
     * constructor.
     */
    private int glyphsPerRow;
    private int glyphSheetWidth;
    /**
     * Sound, music and hint settings, written to the record by saveThis and read back by loadThis
     * when asked for settings.
     */
    boolean sfxOn;
    boolean musicOn;
    /**
     * Detail level 0 to 4 deciding which optional level images loadImages tries; held at 3 or
     * below unless the display has full alpha.
     */
    byte graphicsLevel;
    boolean hintsOn;
    BaseApp app;
    /**
     * Pixels a walker moves per step; startLevel always sets 1, and run divides cell sizes by it.
     */
    private int moveStep;
    /**
     * Passes between walker steps, 3, 2 or 1 as cycleCount rises, so walkers speed up on later
     * cycles.
     */
    private byte cooldownBase;
    /**
     * Unflagged walkers that have not yet reached the cursor; startLevel counts them, each arrival
     * takes one off, and 0 leads to advanceLevel.
     */
    private byte remaining;
    /**
     * Passes of the get-ready pause at level start; while positive, run clears input every pass
     * and walkers do not step.
     */
    private long readyTimer;
    /**
     * Passes left before the level restarts after a walker is lost or caught; set to 60 and
     * counted down after every pass.
     */
    private long hurtTimer;
    /**
     * Passes the state 5 picture stays up; set by setState and counted down in run.
     */
    int congratsTimer;
    /**
     * Passes of the bouncing cursor animation shown at level start and after the cursor moves to a
     * new cell.
     */
    private long bounceTimer;
    /**
     * Outcome of the current attempt: 0 playing, 1 a walker left its tile, 2 a walker was caught;
     * it picks the message and stops further walker movement.
     */
    private byte lastResult;
    /**
     * Completed passes through all nine levels; sets walker pace and whether the next cycle is a
     * bonus one.
     */
    byte cycleCount;
    /**
     * Background animation frame and its frame count, set per world.
     */
    private int animFrame;
    private int animFrames;
    /**
     * Cell size used when tiling and clipping backgrounds; startLevel copies it from the cell
     * size.
     */
    private int drawCellW;
    private int drawCellH;
    private byte animTick;
    private byte animPeriod;
    /**
     * Record image of 11 bytes: 0 effects, 1 cycle, 2 level, 3 to 5 score low byte first, 6 bonus
     * flag, 7 music, 8 graphics level, 9 hints, 10 language.
     */
    private byte saveData[] = new byte[11];
    /**
     * Id of the record in use, 0 while none has been found or written; record store ids start at
     * 1, so 0 never names a record.
     */
    private int recordId;
    private RecordStore recordStore;
    /**
     * Set after a record is read or written; newGame clears it, and so do the constructor and
     * startLevel when the level in hand is out of range.
     */
    boolean hasSave;
    private boolean bonusLevel;
    /**
     * Hit box of the on-screen menu label, recorded by paint during play; the -10000 starting
     * values keep it from matching any tap before the first paint.
     */
    private int menuBtnLeft;
    private int menuBtnTop;
    private int menuBtnRight;
    private int menuBtnBottom;
    /**
     * Cursors over the walker and effect lists in run, kept as fields; every pass reassigns them
     * from the list heads.
     */
    private int entityIndex;
    private int nextEntity;
    private int gridIndex;
    /**
     * Pixel centre of the cell holding the walker being processed.
     */
    private int cellCenterX;
    private int cellCenterY;
    /**
     * Type of the walker being processed; run also reuses it as the try counter when turning
     * arrows and as the effect type in the effect pass.
     */
    private byte entityType;
    /**
     * Set when the current walker or effect is done with this pass (arrived, lost or finished), so
     * later checks skip it and it is removed.
     */
    private boolean handled;
    /**
     * Set when a walker is lost or caught this pass; it starts hurtTimer.
     */
    private boolean hurt;
    private int crossTime;
    /**
     * Scratch fields of drawText and drawNumber; numberValue also serves as the character loop
     * index and textY briefly as the digit divisor.
     */
    private int numberValue;
    private int textLength;
    private int textX;
    private int textY;
    private int glyphCol;
    private int glyphRow;
    private int glyphAdvance;
    private char currentChar;
    /**
     * Digits of the number being drawn, most significant first.
     */
    private char digitBuffer[] = new char[15];
    /**
     * Vertical adjustments for accented glyphs from the taller font sheet, set per character in
     * drawText.
     */
    private int accentShift;
    private int accentOffsetY;
    private int accentHeightExtra;
    /**
     * Values of the GMG-Modes and GMG-URL application properties, trimmed; gmgMode becomes Off
     * when they cannot be read.
     */
    String gmgMode;
    String gmgUrl;
    /**
     * Value of the Cheats application property, OFF when absent; keyPressed compares it with ON
     * exactly, case included.
     */
    private String cheatsMode;
    /**
     * Advance width per character, indexed by code minus 33 for '!' to 'Z' and by code minus 192
     * plus 58 for U+00C0 to U+00DC; -1 marks a character without a glyph.
     */
    private int charWidths[];
    /**
     * Font sheet cell for the same indices as charWidths; cells are numbered row by row,
     * glyphsPerRow to a row.
     */
    private int glyphIndex[];

    /**
     * Sets defaults, reads the application properties, creates the helpers and font images, then
     * loads saved settings and progress over the defaults. The helpers must exist before loadThis
     * and menu.init, and sound starts last. Each load step catches its own failure, so
     * construction finishes with nulls where something could not be loaded.
     */
    public LumaGameCanvas(BaseApp baseapp, Display display1)
    {
        charWidths = new int[] {
                7, -1, 8, -1, -1, -1, 3, -1, -1, -1,
                -1, -1, 5, 4, -1, 8, 7, 8, 8, 8,
                7, 7, 8, 8, 8, 4, -1, -1, -1, -1,
                7, -1, 6, 6, 6, 6, 6, 5, 7, 6,
                2, 5, 7, 6, 7, 6, 7, 6, 7, 6,
                6, 6, 6, 6, 7, 6, 6, 7, 6, 6,
                6, 6, 6, -1, -1, 6, 6, 6, 6, 6,
                3, 3, 4, 4, -1, 6, 7, 7, 7, 7,
                7, -1, -1, 6, 6, 6, 6
        };
        glyphIndex = new int[] {
                37, -1, 35, -1, -1, -1, 40, -1, -1, -1,
                -1, -1, 41, 39, -1, 14, 26, 27, 28, 29,
                30, 31, 32, 33, 34, 36, -1, -1, -1, -1,
                38, -1, 0, 1, 2, 3, 4, 5, 6, 7,
                8, 9, 10, 11, 12, 13, 14, 15, 16, 17,
                18, 19, 20, 21, 22, 23, 24, 25, 0, 1,
                2, 3, 4, -1, -1, 5, 6, 7, 8, 9,
                10, 11, 12, 13, -1, 14, 15, 16, 17, 18,
                19, -1, -1, 20, 21, 22, 23
        };
        hasPointerEvents();
        Runtime.getRuntime();
        app = baseapp;
        display = display1;
        exiting = false;
        paused = false;
        needsRepaint = true;
        state = 0;
        busy = false;
        frameCounter = 0;
        fullAlpha = false;
        loading = false;

        try
        {
            // getAppProperty returns null for an attribute that is not defined, so a missing
            // GMG-Modes makes trim throw and the catch sets the mode to Off.
            gmgMode = app.getAppProperty("GMG-Modes");
            gmgUrl = app.getAppProperty("GMG-URL");
            gmgMode = gmgMode.trim();
            gmgUrl = gmgUrl.trim();
            System.out.println((new StringBuffer()).append("gmgMode ").append(gmgMode).toString());
            System.out.println((new StringBuffer()).append("gmgUrl ").append(gmgUrl).toString());
        }
        catch (Exception e)
        {
            System.out.println((new StringBuffer()).append("Exception ").append(e).toString());
            gmgMode = "Off";
        }

        try
        {
            cheatsMode = app.getAppProperty("Cheats");

            // A missing Cheats attribute gives null, which is turned into OFF so keyPressed can
            // compare without a null check.
            if (cheatsMode == null)
                cheatsMode = "OFF";
        }
        catch (Exception e)
        {
            cheatsMode = "OFF";
        }

        // Devices reporting 255 or more alpha levels get the alpha-blended arrow sheet option and
        // a default graphics level of 4.
        if (display.numAlphaLevels() >= 255)
            fullAlpha = true;

        cycleCount = 0;
        sfxOn = false;
        musicOn = true;
        hintsOn = false;

        if (!fullAlpha)
            graphicsLevel = 3;
        else
            graphicsLevel = 4;

        // The clock's low 32 bits seed nextRandom, so level layouts with random pickup spots
        // differ between launches.
        randomSeed = (int)System.currentTimeMillis();
        idleTicks = 0;
        recordStore = null;
        recordId = 0;
        hasSave = false;
        bonusLevel = false;
        // Places the menu label's hit box far off screen until paint records the real one.
        menuBtnLeft = -10000;
        menuBtnTop = -10000;
        menuBtnRight = -10000;
        menuBtnBottom = -10000;

        for (int i = 0; i < 11; i++)
            saveData[i] = 0;

        // Full-screen mode is set before reading the size, so canvasWidth and canvasHeight cover
        // the whole display.
        setFullScreenMode(true);
        needsLayout = true;
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        // Board geometry is fixed in pixels rather than scaled to the screen: three 44-pixel cells
        // make a 132-pixel square board that layoutBoard centres.
        cellWidth = 44;
        cellHeight = 44;
        tileWidth = 33;
        tileHeight = 33;
        // Half sizes of the catch box around the cursor; see the arrival check in run.
        hitHalfWidth = 10;
        hitHalfHeight = 16;
        halfCellWidth = cellWidth / 2;
        halfCellHeight = cellHeight / 2;
        halfTileWidth = tileWidth / 2;
        halfTileHeight = tileHeight / 2;

        try
        {
            // Each helper receives this canvas and works on its fields; an exception or
            // out-of-memory here leaves the later helpers null.
            sprites = new SpriteManager(this);
            effects = new EffectManager(this);
            menu = new MenuOverlay(this);
            sound = new SoundPlayer(this);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        catch (OutOfMemoryError e) { }

        try
        {
            // Fifteen slots; see the images field for which code fills which.
            images = new Image[15];
        }
        catch (OutOfMemoryError e) { }

        updateSize();
        worldIndex = 0;
        bgColor = 0;

        try
        {
            // Slot 2 is the 7x7-cell font used for '!' to 'Z' and digits, slot 12 the 7x11-cell
            // font for accented capitals; a failed load leaves the slot null and drawText then
            // cannot draw.
            images[2] = Image.createImage("/f.png");
            images[3] = Image.createImage("/m.png");
            images[12] = Image.createImage("/f2.png");
        }
        catch (IOException e) { }
        catch (OutOfMemoryError e) { }

        if (images[2] != null)
        {
            glyphSheetWidth = images[2].getWidth();
            images[2].getHeight();
            // Glyph cells are 7 pixels wide, so a sheet 140 pixels wide holds 20 per row.
            glyphsPerRow = glyphSheetWidth / 7;
        }

        // Reads settings and progress from the saved record over the defaults above; without a
        // record the defaults stay.
        loadThis(true);

        if (menu != null)
            menu.init(language);

        // Keeps hasSave only when the loaded level is 1 to 9, or 0 with the bonus flag set; any
        // other level clears it.
        if ((level <= 0 || level > 9) && (level != 0 || !bonusLevel))
            hasSave = false;

        if (sound != null)
            sound.start();
    }

    /**
     * Saves progress, stops the loop and paint through exiting, and drops every array and image
     * held by this canvas and its helpers so memory can be reclaimed; nothing here may be used
     * afterwards.
     */
    final void destroy()
    {
        // saveThis must run first: it reads saveData and the progress fields, and saveData is
        // released further down.
        saveThis();
        // run's loop ends at its next check and paint returns at once from here on.
        exiting = true;

        if (recordStore != null)
        {
            try
            {
                recordStore.closeRecordStore();
            }
            catch (RecordStoreException e) { }

            recordStore = null;
        }

        sprites.sheet = null;
        sprites.spriteImages = null;
        sprites.frameWidths = null;
        sprites.frameHeights = null;
        sprites.typeFlags = null;
        sprites.offsetX = null;
        sprites.offsetY = null;
        sprites.animTable = null;
        sprites.entities = null;
        sprites.drawOrder = null;
        sprites.spriteIds = null;
        sprites.nextLinks = null;
        sprites.prevLinks = null;
        // Collection is requested after each helper's arrays are released, spreading the work over
        // several smaller collections.
        System.gc();
        sprites = null;
        effects.frameResets = null;
        effects.frameCounts = null;
        effects.startFrames = null;
        effects.loopModes = null;
        effects.xs = null;
        effects.ys = null;
        effects.cellCols = null;
        effects.cellRows = null;
        effects.types = null;
        effects.frames = null;
        effects.ticks = null;
        effects.flips = null;
        effects.lives = null;
        effects.boxTops = null;
        effects.boxLefts = null;
        effects.boxBottoms = null;
        effects.boxRights = null;
        effects.nextLinks = null;
        effects.prevLinks = null;
        System.gc();
        effects = null;
        menu.titleImage = null;
        menu.iconImages = null;
        menu.bgImage = null;
        menu.fontImage = null;
        menu.cursorImage = null;
        menu.panelImage = null;
        menu.actions = null;
        menu.buttonLeft = null;
        menu.buttonTop = null;
        menu.buttonRight = null;
        menu.buttonBottom = null;
        System.gc();
        menu = null;
        sound.release();
        sound = null;
        images = null;
        cellDirection = null;
        cellOpenMask = null;
        gateEntities = null;
        keyStates = null;
        keyHoldTicks = null;
        keyJustPressed = null;
        glyphIndex = null;
        charWidths = null;
        saveData = null;
        digitBuffer = null;
        System.gc();
    }

    /**
     * Called by the platform when the canvas becomes visible: restores full screen, asks paint for
     * a new layout and starts a new game-loop thread. An older loop thread, if still alive, ends
     * because thread no longer refers to it.
     */
    protected final void showNotify()
    {
        setFullScreenMode(true);
        needsLayout = true;

        // Coming back from hidden clears the shared flag so the next hideNotify pauses again.
        if (hidden)
        {
            hidden = false;
            sound.setPaused(true, true);
        }

        thread = new Thread(this);
        thread.start();
    }

    /**
     * Called when the canvas is hidden: pauses sound and the game the first time, and clears
     * thread so run's loop ends.
     */
    protected final void hideNotify()
    {
        if (!hidden)
        {
            hidden = true;

            if (sound != null)
                sound.setPaused(true, true);

            // The game stays paused after returning; a key press or tap resumes it.
            paused = true;
        }

        thread = null;
    }

    /**
     * Makes this canvas current and waits until the first frame has been painted.
     */
    final void show()
    {
        display.setCurrent(this);
        repaint();
        serviceRepaints();
    }

    /**
     * Opens the record store, reads the first 11-byte record into saveData and copies progress
     * (cycle, level, score, bonus flag) into fields; with loadSettings it also copies the effects,
     * music, graphics, hints and language settings. Returns false, fields unchanged, when the
     * store cannot be opened or holds no such record.
     */
    public final boolean loadThis(boolean loadSettings)
    {
        try
        {
            // Opens the store, creating it when absent; a failure leaves recordStore null and the
            // method returns false below.
            recordStore = RecordStore.openRecordStore("BnBBC", true);
        }
        catch (RecordStoreException e) { }

        if (recordStore == null)
            return false;

        try
        {
            recordId = 0;
            // Records of other sizes are skipped rather than misread, and the first 11-byte record
            // found is the one used and later overwritten.
            RecordEnumeration records = recordStore.enumerateRecords(null, null, false);

            while (records.hasNextElement())
            {
                int id = records.nextRecordId();

                if (recordStore.getRecordSize(id) == 11 &&
                        recordStore.getRecord(id, saveData, 0) == 11)
                {
                    recordId = id;
                    break;
                }
            }

            records.destroy();
        }
        catch (RecordStoreException e)
        {
            e.printStackTrace();
            return false;
        }

        // No matching record: the defaults set by the constructor stay, and saveThis will add a
        // new record.
        if (recordId == 0)
            return false;

        if (loadSettings)
        {
            if (saveData[0] != 0)
                sfxOn = true;
            else
                sfxOn = false;

            if (saveData[7] != 0)
                musicOn = true;
            else
                musicOn = false;

            // A stored graphics level is pulled back into 0..3 without full alpha or 0..4 with it,
            // so loadImages never asks for more than this display supports.
            graphicsLevel = saveData[8];

            if (graphicsLevel < 0)
                graphicsLevel = 0;

            if (!fullAlpha && graphicsLevel > 3)
                graphicsLevel = 3;
            else
            if (graphicsLevel > 4)
                graphicsLevel = 4;

            if (saveData[9] != 0)
                hintsOn = true;
            else
                hintsOn = false;

            language = saveData[10];
        }

        // Progress is copied whether or not settings are, so advanceLevel's reload refreshes it
        // too.
        cycleCount = saveData[1];
        level = saveData[2];
        // Score is three bytes, low byte first; masking each with 0xff undoes sign extension.
        // Example: bytes 0x70, 0x11, 0x01 give 0x011170, which is 70000.
        score = (saveData[3] & 0xff) | (saveData[4] & 0xff) << 8 | (saveData[5] & 0xff) << 16;

        if (saveData[6] != 0)
            bonusLevel = true;
        else
            bonusLevel = false;

        // A record was read, so hasSave is set.
        hasSave = true;
        return true;
    }

    /**
     * Copies progress and settings into saveData and writes it to the open store, adding a record
     * the first time and overwriting it after that. Does nothing when the store is not open; a
     * failed write only prints the error.
     */
    private void saveThis()
    {
        if (recordStore == null)
            return;

        saveData[1] = cycleCount;
        saveData[2] = (byte)level;
        // Score is split into three bytes, low first; addScore keeps it at 999999 or less, well
        // under 2^24, so nothing is lost.
        saveData[3] = (byte)score;
        saveData[4] = (byte)(score >> 8 & 0xff);
        saveData[5] = (byte)(score >> 16 & 0xff);

        if (bonusLevel)
            saveData[6] = 1;
        else
            saveData[6] = 0;

        saveData[8] = graphicsLevel;

        if (hintsOn)
            saveData[9] = 1;
        else
            saveData[9] = 0;

        saveData[10] = language;

        if (sfxOn)
            saveData[0] = 1;
        else
            saveData[0] = 0;

        if (musicOn)
            saveData[7] = 1;
        else
            saveData[7] = 0;

        try
        {
            // addRecord returns the new record's id, which later saves overwrite.
            if (recordId == 0)
                recordId = recordStore.addRecord(saveData, 0, 11);
            else
                recordStore.setRecord(recordId, saveData, 0, 11);
        }
        catch (RecordStoreException e)
        {
            e.printStackTrace();
            return;
        }

        // hasSave is set only when a record now exists.
        if (recordId != 0)
            hasSave = true;
    }

    /**
     * Linear congruential generator on a 32-bit int that wraps on overflow; it returns bits 16 to
     * 30, a value from 0 to 32767, so callers use % n for 0 to n-1. Example: from seed 1 the state
     * becomes 1103527590 and the result is 16838.
     */
    public final int nextRandom()
    {
        randomSeed = randomSeed * 1103515245 + 12345;
        return randomSeed >> 16 & 0x7fff;
    }

    /**
     * Game loop of the thread started by showNotify. Each pass, unless paused or busy, steps the
     * current state's logic and repaints; then it counts down timers and sleeps so a pass lasts at
     * least 40 ms, about 25 passes a second. It ends when exiting is set or thread refers to
     * another thread, and an exception in one pass is printed while the loop goes on.
     */
    public final void run()
    {
        Thread current = Thread.currentThread();

        while (!exiting && current == thread)
        {
            long start = System.currentTimeMillis();

            // Paused or busy passes skip logic and repaint, but the timers further down still
            // count.
            if (!paused && !busy)
            {
                try
                {
                    // First pass: show the splash screen, or go straight to state 7 when its image
                    // cannot be loaded.
                    if (state == 0)
                    {
                        if (!setState(1))
                            setState(7);
                    }
                    else
                    if (state == 1)
                    {
                        // At 40 ms a pass, 50 passes are about 2 seconds; fire ends the splash
                        // early but not in the first 5 passes.
                        idleTicks++;

                        if (idleTicks > 50 || idleTicks > 5 && (fireKey & 1) == 1)
                        {
                            fireKey = 0;
                            setState(7);
                        }
                    }
                    else
                    if (state == 2 || state == 4 || state == 5 || state == 7)
                    {
                        // Menu screens take at most one of up, down or fire per pass, and the flag
                        // is zeroed so a held key acts only once.
                        if ((upKey & 1) == 1)
                        {
                            upKey = 0;
                            menu.handleInput(true, false, false);
                        }
                        else
                        if ((downKey & 1) == 1)
                        {
                            downKey = 0;
                            menu.handleInput(false, true, false);
                        }
                        else
                        if ((fireKey & 1) == 1)
                        {
                            fireKey = 0;
                            menu.handleInput(false, false, true);
                        }
                    }
                    else
                    if (state == 3)
                    {
                        // Play state: turns keys into arrow turns, steps every walker, steps
                        // effects, then checks for level end or loss.
                        hurt = false;

                        // Keys pressed during the ready pause are thrown away every pass, so none
                        // carries into play.
                        if (readyTimer > 0L)
                            clearInput();

                        // Turns raw key states into one turn per press. A pressed key not yet
                        // taken is taken now; if its release already arrived, as when a quick tap
                        // falls between two passes, the state is cleared at once, otherwise bit 4
                        // tells keyReleased the press was seen.
                        for (entityIndex = 0; entityIndex < 9; entityIndex++)
                        {
                            keyJustPressed[entityIndex] = 0;

                            if ((keyStates[entityIndex] & 1) != 1 || keyHoldTicks[entityIndex] >= 1)
                                continue;

                            keyHoldTicks[entityIndex]++;

                            if ((keyStates[entityIndex] & 2) == 2)
                                keyStates[entityIndex] = 0;
                            else
                                keyStates[entityIndex] |= 4;

                            keyJustPressed[entityIndex] = 1;
                        }

                        // two keys pressed together act as the diagonal cell between them
                        if (keyJustPressed[1] > 0 && keyJustPressed[3] > 0)
                        {
                            keyJustPressed[1] = 0;
                            keyJustPressed[3] = 0;
                            keyJustPressed[0] = 1;
                        }

                        if (keyJustPressed[1] > 0 && keyJustPressed[5] > 0)
                        {
                            keyJustPressed[1] = 0;
                            keyJustPressed[5] = 0;
                            keyJustPressed[2] = 1;
                        }

                        if (keyJustPressed[7] > 0 && keyJustPressed[3] > 0)
                        {
                            keyJustPressed[7] = 0;
                            keyJustPressed[3] = 0;
                            keyJustPressed[6] = 1;
                        }

                        if (keyJustPressed[7] > 0 && keyJustPressed[5] > 0)
                        {
                            keyJustPressed[7] = 0;
                            keyJustPressed[5] = 0;
                            keyJustPressed[8] = 1;
                        }

                        // Turns each chosen cell's arrow one step clockwise, then keeps stepping
                        // past directions without a neighbour, at most five more steps. Example:
                        // the top-left cell, open mask 6, showing down turns to left (closed), up
                        // (closed), then right, which is open.
                        for (entityIndex = 0; entityIndex < 9; entityIndex++)
                        {
                            if (keyJustPressed[entityIndex] <= 0)
                                continue;

                            if (sound != null)
                                sound.play((byte)4, 0);

                            cellDirection[entityIndex] = (byte)(cellDirection[entityIndex] >> 1);

                            if (cellDirection[entityIndex] == 0)
                                cellDirection[entityIndex] = 8;

                            // entityType serves only as the step counter here; the walker pass
                            // sets it again per walker.
                            entityType = 0;

                            do
                            {
                                if ((cellOpenMask[entityIndex] & cellDirection[entityIndex]) != 0)
                                    break;

                                cellDirection[entityIndex] = (byte)(cellDirection[entityIndex] >> 1);

                                if (cellDirection[entityIndex] == 0)
                                    cellDirection[entityIndex] = 8;

                                entityType++;
                            }
                            while (entityType <= 4);
                        }

                        // Walkers move only while lastResult is 0; once one is lost or caught,
                        // this pass stops and the level waits for hurtTimer to restart it.
                        if (sprites.count > 0 && lastResult == 0)
                        {
                            // Wait threshold used by the crowding checks and to time moveTimer. At
                            // cycle 0, cooldownBase 3, halfCellWidth 22 and moveStep 1 give (3 +
                            // 1) * (22 + 1) = 92.
                            crossTime = (cooldownBase + 1) * (halfCellWidth / moveStep + 1);
                            entityIndex = sprites.head;

                            // Walks the live list by link bytes: a slot is live while the sign bit
                            // of its own link is set, and the low seven bits give the next slot;
                            // the successor is read first because removeEntity may unlink the
                            // current slot.
                            while (entityIndex < 6 && (sprites.nextLinks[entityIndex] & 0xffffff80) != 0)
                            {
                                nextEntity = sprites.nextLinks[entityIndex] & 0x7f;
                                handled = false;
                                entityType = sprites.entities[entityIndex].typeIndex;
                                // The cell is recomputed from pixels every pass, so a walker
                                // changes cell as soon as its position crosses a cell border;
                                // gridIndex is its row-major index into the cell arrays.
                                sprites.entities[entityIndex].gridCol = (sprites.entities[entityIndex].x - boardX) / cellWidth;
                                sprites.entities[entityIndex].gridRow = (sprites.entities[entityIndex].y - boardY) / cellHeight;
                                gridIndex = sprites.entities[entityIndex].gridRow * 3 + sprites.entities[entityIndex].gridCol;
                                cellCenterX = sprites.entities[entityIndex].gridCol * cellWidth + boardX + halfCellWidth;
                                cellCenterY = sprites.entities[entityIndex].gridRow * cellHeight + boardY + halfCellHeight;

                                // Stun counts down only during the ready pause and is cleared as
                                // soon as play starts; paint makes a stunned walker blink.
                                if (sprites.entities[entityIndex].stunTimer > 0)
                                {
                                    if (readyTimer <= 0L)
                                        sprites.entities[entityIndex].stunTimer = 0;
                                    else
                                        sprites.entities[entityIndex].stunTimer--;
                                }

                                // Flagged walkers run moveTimer after entering a tile; at 4/5, 3/5
                                // and 2/5 of moveTimerMax a puff is spawned, the first also
                                // playing a sound. Example: moveTimerMax 69 gives 69 / 5 = 13, so
                                // puffs at 52, 39 and 26 as it counts down.
                                if (sprites.entities[entityIndex].moveTimer > 1)
                                {
                                    sprites.entities[entityIndex].moveTimer--;

                                    if (sprites.entities[entityIndex].moveTimer == sprites.entities[entityIndex].moveTimerMax / 5 << 1 || sprites.entities[entityIndex].moveTimer == sprites.entities[entityIndex].moveTimerMax / 5 * 3 || sprites.entities[entityIndex].moveTimer == sprites.entities[entityIndex].moveTimerMax / 5 << 2)
                                    {
                                        if (sprites.entities[entityIndex].moveTimer == sprites.entities[entityIndex].moveTimerMax / 5 << 2 && sound != null)
                                            sound.play((byte)3, 0);

                                        // Puffs sit 5 pixels up and left of the walker with a
                                        // jitter of -1 to +1 across its path: on y for horizontal
                                        // or idle walkers, on x with last argument 1 for vertical
                                        // ones.
                                        if (sprites.entities[entityIndex].dir != 8 && sprites.entities[entityIndex].dir != 2)
                                            effects.spawn(effectType, sprites.entities[entityIndex].x - 5, sprites.entities[entityIndex].y - 5 - 1 + nextRandom() % 3, false, 0);
                                        else
                                            effects.spawn(effectType, sprites.entities[entityIndex].x - 5 - 1 + nextRandom() % 3, sprites.entities[entityIndex].y - 5, false, 1);
                                    }
                                }

                                // waitTicks is the countdown to a walker's next action; the
                                // decision and step branch below runs only once it has reached 0.
                                if (sprites.entities[entityIndex].waitTicks > 0)
                                {
                                    sprites.entities[entityIndex].waitTicks--;
                                }
                                else
                                if (sprites.entities[entityIndex].waitTicks <= 0)
                                {
                                    // A direction of 0 means the walker is idle and must choose
                                    // its next leg; this branch sets dir, the target cell and the
                                    // wait before it sets off.
                                    if (sprites.entities[entityIndex].dir <= 0)
                                    {
                                        // choose the next direction for this entity
                                        byte type = entityType;
                                        int index = entityIndex;
                                        int cell = gridIndex;
                                        byte crowd = 0;
                                        byte preferred = 0;
                                        byte avoided = 0;

                                        // Unflagged walkers lean toward the cursor cell: preferred
                                        // gets the open horizontal and vertical steps that bring
                                        // them closer to cursorCol and cursorRow.
                                        if ((sprites.typeFlags[type] & 0xffffff80) == 0)
                                        {
                                            if (cursorCol > sprites.entities[index].gridCol && (cellOpenMask[cell] & 4) != 0)
                                                preferred = 4;
                                            else
                                            if (cursorCol < sprites.entities[index].gridCol && (cellOpenMask[cell] & 1) != 0)
                                                preferred = 1;

                                            if (cursorRow > sprites.entities[index].gridRow && (cellOpenMask[cell] & 2) != 0)
                                                preferred |= 2;
                                            else
                                            if (cursorRow < sprites.entities[index].gridRow && (cellOpenMask[cell] & 8) != 0)
                                                preferred |= 8;

                                            // Directions into a cell held by a flagged walker, or
                                            // toward a flagged walker still moving in this cell,
                                            // go into avoided and out of preferred. Only one side
                                            // per axis is tested: right before left, down before
                                            // up.
                                            if ((cellOpenMask[cell] & 4) != 0 && (isCellBlocked(index, sprites.entities[index].gridCol + 1, sprites.entities[index].gridRow) || isDirBlocked(sprites.entities[index].gridCol, sprites.entities[index].gridRow, (byte)4)))
                                            {
                                                avoided = 4;

                                                if ((preferred & 4) != 0)
                                                    preferred &= ~4;
                                            }
                                            else
                                            if ((cellOpenMask[cell] & 1) != 0 && (isCellBlocked(index, sprites.entities[index].gridCol - 1, sprites.entities[index].gridRow) || isDirBlocked(sprites.entities[index].gridCol, sprites.entities[index].gridRow, (byte)1)))
                                            {
                                                avoided = 1;

                                                if ((preferred & 1) != 0)
                                                    preferred &= ~1;
                                            }

                                            if ((cellOpenMask[cell] & 2) != 0 && (isCellBlocked(index, sprites.entities[index].gridCol, sprites.entities[index].gridRow + 1) || isDirBlocked(sprites.entities[index].gridCol, sprites.entities[index].gridRow, (byte)2)))
                                            {
                                                avoided |= 2;

                                                if ((preferred & 2) != 0)
                                                    preferred &= ~2;
                                            }
                                            else
                                            if ((cellOpenMask[cell] & 8) != 0 && (isCellBlocked(index, sprites.entities[index].gridCol, sprites.entities[index].gridRow - 1) || isDirBlocked(sprites.entities[index].gridCol, sprites.entities[index].gridRow, (byte)8)))
                                            {
                                                avoided |= 8;

                                                if ((preferred & 8) != 0)
                                                    preferred &= ~8;
                                            }

                                            // Random direction 1, 2, 4 or 8, drawn again up to 20
                                            // times until it is open, inside preferred when
                                            // anything is preferred, and outside avoided.
                                            sprites.entities[index].dir = (byte)(1 << nextRandom() % 4);
                                            int tries;

                                            for (tries = 0; tries < 20 && ((cellOpenMask[cell] & sprites.entities[index].dir) == 0 || preferred > 0 && (preferred & sprites.entities[index].dir) == 0 || avoided > 0 && (avoided & sprites.entities[index].dir) != 0); tries++)
                                                sprites.entities[index].dir = (byte)(1 << nextRandom() % 4);

                                            // After 20 failed draws, take the first open direction
                                            // not avoided, in the order up, right, down, left, or
                                            // stay put with 0 when none remains.
                                            if (avoided > 0 && tries >= 20)
                                            {
                                                if ((cellOpenMask[cell] & 8) != 0 && (avoided & 8) == 0)
                                                    sprites.entities[index].dir = 8;
                                                else
                                                if ((cellOpenMask[cell] & 4) != 0 && (avoided & 4) == 0)
                                                    sprites.entities[index].dir = 4;
                                                else
                                                if ((cellOpenMask[cell] & 2) != 0 && (avoided & 2) == 0)
                                                    sprites.entities[index].dir = 2;
                                                else
                                                if ((cellOpenMask[cell] & 1) != 0 && (avoided & 1) == 0)
                                                    sprites.entities[index].dir = 1;
                                                else
                                                    sprites.entities[index].dir = 0;
                                            }
                                        }
                                        else
                                        {
                                            // Flagged walkers follow the cell's arrow, except that
                                            // an arrow pointing straight back the way they came is
                                            // replaced by a random open direction other than that
                                            // reverse.
                                            avoided = 0;

                                            if (sprites.entities[index].lastDir == 8)
                                                avoided = 2;
                                            else
                                            if (sprites.entities[index].lastDir == 2)
                                                avoided = 8;
                                            else
                                            if (sprites.entities[index].lastDir == 1)
                                                avoided = 4;
                                            else
                                            if (sprites.entities[index].lastDir == 4)
                                                avoided = 1;

                                            if (avoided != 0 && cellDirection[cell] == avoided)
                                            {
                                                sprites.entities[index].dir = (byte)(1 << nextRandom() % 4);

                                                for (int tries = 0; tries < 20 && ((cellOpenMask[cell] & sprites.entities[index].dir) == 0 || avoided > 0 && (avoided & sprites.entities[index].dir) != 0); tries++)
                                                    sprites.entities[index].dir = (byte)(1 << nextRandom() % 4);

                                                preferred = sprites.entities[index].dir;
                                            }
                                            else
                                            {
                                                preferred = cellDirection[cell];
                                            }

                                            sprites.entities[index].dir = preferred;

                                            // targetDir keeps the reverse of the last leg for the
                                            // whole new leg; the start-cell stop check compares
                                            // the arrow with it, and arrival clears it.
                                            if (sprites.entities[index].targetDir == 0)
                                                sprites.entities[index].targetDir = avoided;
                                        }

                                        // Last guard for both kinds: a closed direction, or for a
                                        // walker with nothing avoided one outside preferred, is
                                        // drawn again up to 10 times and then replaced by the
                                        // first open direction in the order up, right, down, left.
                                        if (avoided == 0 && (preferred & sprites.entities[index].dir) == 0 || (cellOpenMask[cell] & sprites.entities[index].dir) == 0)
                                        {
                                            sprites.entities[index].dir = (byte)(1 << nextRandom() % 4);

                                            for (int tries = 0; tries < 10 && (cellOpenMask[cell] & sprites.entities[index].dir) == 0; tries++)
                                                sprites.entities[index].dir = (byte)(1 << nextRandom() % 4);

                                            if ((cellOpenMask[cell] & sprites.entities[index].dir) == 0)
                                            {
                                                if ((cellOpenMask[cell] & 8) != 0)
                                                    sprites.entities[index].dir = 8;
                                                else
                                                if ((cellOpenMask[cell] & 4) != 0)
                                                    sprites.entities[index].dir = 4;
                                                else
                                                if ((cellOpenMask[cell] & 2) != 0)
                                                    sprites.entities[index].dir = 2;
                                                else
                                                if ((cellOpenMask[cell] & 1) != 0)
                                                    sprites.entities[index].dir = 1;

                                                if ((cellOpenMask[cell] & sprites.entities[index].dir) == 0)
                                                    sprites.entities[index].dir = 0;
                                            }
                                        }

                                        // The target is the neighbouring cell in the chosen
                                        // direction, or the walker's own cell when dir is 0.
                                        if (sprites.entities[index].dir == 8)
                                        {
                                            sprites.entities[index].targetCol = sprites.entities[index].gridCol;
                                            sprites.entities[index].targetRow = sprites.entities[index].gridRow - 1;
                                        }
                                        else
                                        if (sprites.entities[index].dir == 4)
                                        {
                                            sprites.entities[index].targetCol = sprites.entities[index].gridCol + 1;
                                            sprites.entities[index].targetRow = sprites.entities[index].gridRow;
                                        }
                                        else
                                        if (sprites.entities[index].dir == 2)
                                        {
                                            sprites.entities[index].targetCol = sprites.entities[index].gridCol;
                                            sprites.entities[index].targetRow = sprites.entities[index].gridRow + 1;
                                        }
                                        else
                                        if (sprites.entities[index].dir == 1)
                                        {
                                            sprites.entities[index].targetCol = sprites.entities[index].gridCol - 1;
                                            sprites.entities[index].targetRow = sprites.entities[index].gridRow;
                                        }
                                        else
                                        {
                                            sprites.entities[index].targetCol = sprites.entities[index].gridCol;
                                            sprites.entities[index].targetRow = sprites.entities[index].gridRow;
                                        }

                                        // crowd counts other unflagged walkers in or heading for
                                        // the target cell; a walker that is both counts twice.
                                        if ((sprites.typeFlags[type] & 0xffffff80) == 0)
                                            crowd = countEntitiesAt(index, sprites.entities[index].targetCol, sprites.entities[index].targetRow, true, true, -1, -1, -1);

                                        // Wait before setting off. Facing a crowd, an unflagged
                                        // walker waits (cooldownBase + crowd) * (cellWidth /
                                        // moveStep + 1), for example (3 + 1) * 45 = 180 passes
                                        // with a crowd of 1; sharing its cell with a walker whose
                                        // wait is under crossTime, it waits as for a crowd of 1.
                                        // Otherwise flagged walkers wait 16 to 26 passes and
                                        // unflagged ones 8 to 24.
                                        if ((sprites.typeFlags[type] & 0xffffff80) == 0 && crowd > 0)
                                        {
                                            sprites.entities[index].waitTicks = (cooldownBase + crowd) * (cellWidth / moveStep + 1);

                                            if (sprites.entities[index].waitTicks < 0)
                                                sprites.entities[index].waitTicks = 0;
                                        }
                                        else
                                        if ((sprites.typeFlags[type] & 0xffffff80) == 0 && countEntitiesAt(index, sprites.entities[index].gridCol, sprites.entities[index].gridRow, true, true, -1, -1, crossTime) > 0)
                                        {
                                            sprites.entities[index].waitTicks = (cooldownBase + 1) * (cellWidth / moveStep + 1);

                                            if (sprites.entities[index].waitTicks < 0)
                                                sprites.entities[index].waitTicks = 0;
                                        }
                                        else
                                        if ((sprites.typeFlags[type] & 0xffffff80) != 0)
                                            sprites.entities[index].waitTicks = 16 + nextRandom() % 11;
                                        else
                                            sprites.entities[index].waitTicks = 8 + nextRandom() % 17;

                                        // The cell where this leg starts; arrival is noticed once
                                        // the pixel position maps to a different cell.
                                        sprites.entities[entityIndex].startCol = sprites.entities[entityIndex].gridCol;
                                        sprites.entities[entityIndex].startRow = sprites.entities[entityIndex].gridRow;
                                        // animIndex 0 makes the animation step pick the clip for
                                        // the new direction, and the step branch does not move the
                                        // walker until that clip is set.
                                        sprites.entities[entityIndex].animIndex = 0;
                                        sprites.entities[entityIndex].moving = false;
                                    }
                                    else
                                    if (!sprites.entities[entityIndex].moving && (sprites.typeFlags[entityType] & 0xffffff80) == 0 && sprites.entities[entityIndex].waitTicks == 0 && isCellBlocked(entityIndex, sprites.entities[entityIndex].targetCol, sprites.entities[entityIndex].targetRow))
                                        sprites.entities[entityIndex].dir = 0;
                                    else
                                    if (!sprites.entities[entityIndex].moving && (sprites.typeFlags[entityType] & 0xffffff80) == 0 && sprites.entities[entityIndex].waitTicks == 0 && isDirBlocked(sprites.entities[entityIndex].gridCol, sprites.entities[entityIndex].gridRow, sprites.entities[entityIndex].dir))
                                        sprites.entities[entityIndex].dir = 0;
                                    else
                                    if (readyTimer <= 0L && sprites.entities[entityIndex].animIndex != 0)
                                    {
                                        // Reached only when the two checks above did not send an
                                        // idle unflagged walker back to choose. Once the ready
                                        // pause is over, the walker steps moveStep pixels along
                                        // dir and slides 1 pixel toward its cell's centre line
                                        // across that direction, so walkers that entered
                                        // off-centre line up again.
                                        sprites.entities[entityIndex].moving = true;

                                        if (sprites.entities[entityIndex].dir == 8)
                                        {
                                            sprites.entities[entityIndex].y -= moveStep;

                                            if (sprites.entities[entityIndex].x < cellCenterX)
                                                sprites.entities[entityIndex].x++;
                                            else
                                            if (sprites.entities[entityIndex].x > cellCenterX)
                                                sprites.entities[entityIndex].x--;

                                            // Each step resets waitTicks to cooldownBase, so a
                                            // walker moves one pixel every cooldownBase + 1
                                            // passes, every 4th pass at cycle 0; flagged walkers
                                            // wait one pass less, or two passes more while
                                            // blocked.
                                            sprites.entities[entityIndex].waitTicks = cooldownBase;

                                            if ((sprites.typeFlags[entityType] & 0xffffff80) != 0)
                                                if (!sprites.entities[entityIndex].blocked)
                                                    sprites.entities[entityIndex].waitTicks--;
                                                else
                                                    sprites.entities[entityIndex].waitTicks += 2;
                                        }
                                        else
                                        if (sprites.entities[entityIndex].dir == 1)
                                        {
                                            sprites.entities[entityIndex].x -= moveStep;

                                            if (sprites.entities[entityIndex].y < cellCenterY)
                                                sprites.entities[entityIndex].y++;
                                            else
                                            if (sprites.entities[entityIndex].y > cellCenterY)
                                                sprites.entities[entityIndex].y--;

                                            sprites.entities[entityIndex].waitTicks = cooldownBase;

                                            if ((sprites.typeFlags[entityType] & 0xffffff80) != 0)
                                                if (!sprites.entities[entityIndex].blocked)
                                                    sprites.entities[entityIndex].waitTicks--;
                                                else
                                                    sprites.entities[entityIndex].waitTicks += 2;
                                        }
                                        else
                                        if (sprites.entities[entityIndex].dir == 2)
                                        {
                                            sprites.entities[entityIndex].y += moveStep;

                                            if (sprites.entities[entityIndex].x < cellCenterX)
                                                sprites.entities[entityIndex].x++;
                                            else
                                            if (sprites.entities[entityIndex].x > cellCenterX)
                                                sprites.entities[entityIndex].x--;

                                            sprites.entities[entityIndex].waitTicks = cooldownBase;

                                            if ((sprites.typeFlags[entityType] & 0xffffff80) != 0)
                                                if (!sprites.entities[entityIndex].blocked)
                                                    sprites.entities[entityIndex].waitTicks--;
                                                else
                                                    sprites.entities[entityIndex].waitTicks += 2;
                                        }
                                        else
                                        if (sprites.entities[entityIndex].dir == 4)
                                        {
                                            sprites.entities[entityIndex].x += moveStep;

                                            if (sprites.entities[entityIndex].y < cellCenterY)
                                                sprites.entities[entityIndex].y++;
                                            else
                                            if (sprites.entities[entityIndex].y > cellCenterY)
                                                sprites.entities[entityIndex].y--;

                                            sprites.entities[entityIndex].waitTicks = cooldownBase;

                                            if ((sprites.typeFlags[entityType] & 0xffffff80) != 0)
                                                if (!sprites.entities[entityIndex].blocked)
                                                    sprites.entities[entityIndex].waitTicks--;
                                                else
                                                    sprites.entities[entityIndex].waitTicks += 2;
                                        }

                                        // Still in the start cell: a flagged walker stops within 4
                                        // pixels of the centre when the cell's arrow differs from
                                        // both its direction and targetDir, so an arrow turned
                                        // meanwhile can redirect it before it leaves.
                                        if (sprites.entities[entityIndex].gridCol == sprites.entities[entityIndex].startCol && sprites.entities[entityIndex].gridRow == sprites.entities[entityIndex].startRow)
                                        {
                                            if ((sprites.typeFlags[entityType] & 0xffffff80) != 0 && cellDirection[gridIndex] != sprites.entities[entityIndex].dir && cellDirection[gridIndex] != sprites.entities[entityIndex].targetDir && sprites.entities[entityIndex].x > cellCenterX - 4 && sprites.entities[entityIndex].x < cellCenterX + 4 && sprites.entities[entityIndex].y > cellCenterY - 4 && sprites.entities[entityIndex].y < cellCenterY + 4)
                                                sprites.entities[entityIndex].dir = 0;
                                        }
                                        else
                                        if (sprites.entities[entityIndex].x > cellCenterX - 2 && sprites.entities[entityIndex].x < cellCenterX + 2 && sprites.entities[entityIndex].y > cellCenterY - 2 && sprites.entities[entityIndex].y < cellCenterY + 2)
                                        {
                                            // Within 2 pixels of a new cell's centre the leg is
                                            // over: the direction is kept as lastDir and the
                                            // walker goes idle, so its next choice knows which way
                                            // is back.
                                            sprites.entities[entityIndex].lastDir = sprites.entities[entityIndex].dir;
                                            sprites.entities[entityIndex].targetDir = 0;
                                            sprites.entities[entityIndex].dir = 0;
                                            sprites.entities[entityIndex].moveTimer = 0;
                                        }

                                        // The walker is more than half a tile from the centre on a
                                        // side the cell's arrow does not point to. An unflagged
                                        // walker is removed with a splash that depends on the
                                        // world and the attempt ends with lastResult 1; a flagged
                                        // one is only marked blocked, which slows it and draws it
                                        // sunk.
                                        if (sprites.entities[entityIndex].x < cellCenterX - halfTileWidth && cellDirection[gridIndex] != 1 || sprites.entities[entityIndex].x > cellCenterX + halfTileWidth && cellDirection[gridIndex] != 4 || sprites.entities[entityIndex].y < cellCenterY - halfTileHeight && cellDirection[gridIndex] != 8 || sprites.entities[entityIndex].y > cellCenterY + halfTileHeight && cellDirection[gridIndex] != 2)
                                        {
                                            if ((sprites.typeFlags[entityType] & 0xffffff80) == 0)
                                            {
                                                if (worldIndex == 0)
                                                    effects.spawn((byte)0, sprites.entities[entityIndex].x - 5, sprites.entities[entityIndex].y - 11, false, 0);
                                                else
                                                if (worldIndex == 1)
                                                    effects.spawn((byte)4, sprites.entities[entityIndex].x - 5 - 2, sprites.entities[entityIndex].y - 11 + 1, false, 0);
                                                else
                                                    effects.spawn((byte)5, sprites.entities[entityIndex].x - 5, sprites.entities[entityIndex].y - 11, false, 0);

                                                handled = true;
                                                hurt = true;
                                                lastResult = 1;
                                            }
                                            else
                                            {
                                                sprites.entities[entityIndex].blocked = true;
                                            }
                                        }
                                        else
                                        if ((sprites.typeFlags[entityType] & 0xffffff80) != 0)
                                        {
                                            // A flagged walker just inside a new tile, between a
                                            // third and half a tile from the centre on the side it
                                            // came from, starts moveTimer at three quarters of
                                            // crossTime, for example 92 / 4 * 3 = 69 at cycle 0.
                                            if (sprites.entities[entityIndex].moveTimer == 0 && (sprites.entities[entityIndex].dir == 8 && sprites.entities[entityIndex].y <= cellCenterY + halfTileHeight && sprites.entities[entityIndex].y >= cellCenterY + tileHeight / 3 || sprites.entities[entityIndex].dir == 2 && sprites.entities[entityIndex].y >= cellCenterY - halfTileHeight && sprites.entities[entityIndex].y <= cellCenterY - tileHeight / 3 || sprites.entities[entityIndex].dir == 1 && sprites.entities[entityIndex].x <= cellCenterX + halfTileWidth && sprites.entities[entityIndex].x >= cellCenterX + tileWidth / 3 || sprites.entities[entityIndex].dir == 4 && sprites.entities[entityIndex].x >= cellCenterX - halfTileWidth && sprites.entities[entityIndex].x <= cellCenterX - tileWidth / 3))
                                            {
                                                sprites.entities[entityIndex].moveTimer = (byte)(crossTime / 4 * 3);
                                                sprites.entities[entityIndex].moveTimerMax = sprites.entities[entityIndex].moveTimer;
                                            }

                                            sprites.entities[entityIndex].blocked = false;
                                        }
                                    }
                                }

                                waitCheck:
                                {
                                    // Crowd handling for a resting unflagged walker with time
                                    // left. In order: with no other walker in or heading for its
                                    // target or its own cell it may go at once; if a walker
                                    // centred in its cell waits less, it holds one more pass; if
                                    // one waits longer and the way is clear, it goes; if only
                                    // walkers in its own cell are in the way, it counts down twice
                                    // as fast.
                                    if (sprites.entities[entityIndex].waitTicks > 0 && !sprites.entities[entityIndex].moving && (sprites.typeFlags[entityType] & 0xffffff80) == 0)
                                    {
                                        if (countEntitiesAt(entityIndex, sprites.entities[entityIndex].targetCol, sprites.entities[entityIndex].targetRow, true, true, -1, -1, -1) == 0 && countEntitiesAt(entityIndex, sprites.entities[entityIndex].gridCol, sprites.entities[entityIndex].gridRow, true, true, -1, -1, -1) == 0)
                                            sprites.entities[entityIndex].waitTicks = 0;
                                        else
                                        if (countCenteredAt(entityIndex, sprites.entities[entityIndex].gridCol, sprites.entities[entityIndex].gridRow, sprites.entities[entityIndex].waitTicks, -1) != 0)
                                            sprites.entities[entityIndex].waitTicks++;
                                        else
                                        if (countCenteredAt(entityIndex, sprites.entities[entityIndex].gridCol, sprites.entities[entityIndex].gridRow, -1, sprites.entities[entityIndex].waitTicks) != 0 && countEntitiesAt(entityIndex, sprites.entities[entityIndex].targetCol, sprites.entities[entityIndex].targetRow, true, true, sprites.entities[entityIndex].gridCol, sprites.entities[entityIndex].gridRow, crossTime) == 0 && countEntitiesAt(entityIndex, sprites.entities[entityIndex].gridCol, sprites.entities[entityIndex].gridRow, true, true, sprites.entities[entityIndex].gridCol, sprites.entities[entityIndex].gridRow, crossTime) == 0)
                                            sprites.entities[entityIndex].waitTicks = 0;
                                        else
                                        if (countEntitiesAt(entityIndex, sprites.entities[entityIndex].targetCol, sprites.entities[entityIndex].targetRow, true, true, sprites.entities[entityIndex].gridCol, sprites.entities[entityIndex].gridRow, crossTime) == 0 && countEntitiesAt(entityIndex, sprites.entities[entityIndex].gridCol, sprites.entities[entityIndex].gridRow, true, true, sprites.entities[entityIndex].gridCol, sprites.entities[entityIndex].gridRow, crossTime) == 0)
                                            sprites.entities[entityIndex].waitTicks--;
                                        else
                                        {
                                            // Last case: with nobody standing in the target, the
                                            // walker sets off now unless another unflagged walker
                                            // with under 15 passes to wait also targets that cell,
                                            // or a walker from another cell is in or heading for
                                            // this one.
                                            if (countEntitiesAt(entityIndex, sprites.entities[entityIndex].targetCol, sprites.entities[entityIndex].targetRow, true, false, -1, -1, -1) == 0)
                                            {
                                                int self = entityIndex;
                                                int col = sprites.entities[entityIndex].targetCol;
                                                int row = sprites.entities[entityIndex].targetRow;
                                                int maxWait = 15;
                                                boolean claimed = false;

                                                // another walker about to move into the same target cell
                                                if (sprites != null && sprites.count > 0)
                                                {
                                                    for (int other = sprites.head; other < 6 && (sprites.nextLinks[other] & 0xffffff80) != 0; other = sprites.nextLinks[other] & 0x7f)
                                                    {
                                                        if (other != self && sprites.entities[other].waitTicks < maxWait && (sprites.typeFlags[sprites.entities[other].typeIndex] & 0xffffff80) == 0 && sprites.entities[other].targetCol == col && sprites.entities[other].targetRow == row)
                                                        {
                                                            claimed = true;
                                                            break;
                                                        }
                                                    }
                                                }

                                                if (!claimed && countEntitiesAt(entityIndex, sprites.entities[entityIndex].gridCol, sprites.entities[entityIndex].gridRow, true, true, sprites.entities[entityIndex].gridCol, sprites.entities[entityIndex].gridRow, -1) == 0)
                                                {
                                                    // Setting moving keeps the two re-choose checks in
                                                    // the step branch from cancelling the leg, and the
                                                    // labelled break skips the hold below.
                                                    sprites.entities[entityIndex].waitTicks = 0;
                                                    sprites.entities[entityIndex].moving = true;
                                                    break waitCheck;
                                                }
                                            }

                                            // Someone stands in the target cell: hold one more
                                            // pass, cancelling this pass's countdown.
                                            if (countEntitiesAt(entityIndex, sprites.entities[entityIndex].targetCol, sprites.entities[entityIndex].targetRow, true, false, -1, -1, -1) > 0)
                                                sprites.entities[entityIndex].waitTicks++;
                                        }
                                    }
                                }

                                // An unflagged walker inside the cursor's catch box has arrived:
                                // one fewer is left, points are added, and the walker is removed
                                // at the end of this pass.
                                if ((sprites.typeFlags[entityType] & 0xffffff80) == 0 && !handled && sprites.entities[entityIndex].x > cursorX - hitHalfWidth && sprites.entities[entityIndex].x < cursorX + hitHalfWidth && sprites.entities[entityIndex].y > cursorY - hitHalfHeight && sprites.entities[entityIndex].y < cursorY + 4)
                                {
                                    remaining--;
                                    handled = true;

                                    // The last arrival scores 2000 and shakes the cursor for 10
                                    // frames, and the level only advances once the shake is over.
                                    // Earlier arrivals score 100 and move the cursor to pendingCol
                                    // and pendingRow, then to nextCol and nextRow, each used once,
                                    // with the cursor bouncing for 30 passes.
                                    if (remaining <= 0)
                                    {
                                        addScore(2000);
                                        shakeTicks = 10;
                                    }
                                    else
                                    {
                                        addScore(100);

                                        if (pendingCol != -1 && pendingRow != -1)
                                        {
                                            cursorCol = pendingCol;
                                            cursorRow = pendingRow;
                                            pendingCol = -1;
                                            pendingRow = -1;
                                            updateCursor();
                                            bounceTimer = 30L;
                                        }
                                        else
                                        if (nextCol != -1 && nextRow != -1)
                                        {
                                            cursorCol = nextCol;
                                            cursorRow = nextRow;
                                            nextCol = -1;
                                            nextRow = -1;
                                            updateCursor();
                                            bounceTimer = 30L;
                                        }
                                    }

                                    if (sound != null)
                                        sound.play((byte)1, 0);
                                }

                                if (!handled && (sprites.typeFlags[entityType] & 0xffffff80) == 0)
                                {
                                    // Catch check: an unflagged walker is caught when a flagged
                                    // walker is within 4 pixels on both axes, the overlap of their
                                    // 2-pixel boxes. It then plays clip 4 facing down, a hit
                                    // effect appears, lastResult becomes 2, and the break ends the
                                    // walker pass for this tick.
                                    int self = entityIndex;
                                    boolean caught = false;

                                    for (int other = sprites.head; other < 6 && (sprites.nextLinks[other] & 0xffffff80) != 0; other = sprites.nextLinks[other] & 0x7f)
                                        if ((sprites.typeFlags[sprites.entities[other].typeIndex] & 0xffffff80) != 0 && sprites.entities[other].x + 2 >= sprites.entities[self].x - 2 && sprites.entities[other].x - 2 <= sprites.entities[self].x + 2 && sprites.entities[other].y + 2 >= sprites.entities[self].y - 2 && sprites.entities[other].y - 2 <= sprites.entities[self].y + 2)
                                        {
                                            caught = true;
                                            break;
                                        }

                                    if (caught)
                                    {
                                        hurt = true;
                                        lastResult = 2;
                                        sprites.setAnim(entityIndex, (byte)4);
                                        sprites.entities[entityIndex].dir = 2;
                                        sprites.entities[entityIndex].flipped = false;
                                        effects.spawn((byte)1, sprites.entities[entityIndex].x - 5, sprites.entities[entityIndex].y - sprites.offsetY[entityType] - 11, false, 0);
                                        break;
                                    }
                                }

                                if (!handled && pickupCount > 0)
                                {
                                    // Gates and pickups. pickupCount comes from the previous tick's
                                    // effect pass and is 0 on the first tick after startLevel, so
                                    // contact starts one tick late. Flagged walkers collect
                                    // pickups of types 7 to 9, both kinds use gates (type 6), and
                                    // each test is against the effect's box.
                                    int self = entityIndex;

                                    for (int item = effects.head; item < 15 && (effects.nextLinks[item] & 0xffffff80) != 0; item = effects.nextLinks[item] & 0x7f)
                                        if (effects.types[item] >= 6 && effects.types[item] <= 9 && effects.lives[item] > 0 && ((sprites.typeFlags[sprites.entities[self].typeIndex] & 0xffffff80) != 0 || effects.types[item] == 6) && sprites.entities[self].x >= effects.boxLefts[item] && sprites.entities[self].x <= effects.boxRights[item] && sprites.entities[self].y >= effects.boxTops[item] && sprites.entities[self].y <= effects.boxBottoms[item])
                                            if (effects.types[item] == 6)
                                            {
                                                // A gate moves only a walker in motion that did not
                                                // start this leg on the gate's cell; after the jump
                                                // it idles, its next leg starts on the destination
                                                // gate, and this test keeps it from being sent
                                                // straight back.
                                                if (sprites.entities[self].moving && (sprites.entities[self].startCol != effects.cellCols[item] || sprites.entities[self].startRow != effects.cellRows[item]))
                                                {
                                                    // teleport to the other gate
                                                    if (item == gateEntities[0])
                                                    {
                                                        // The destination is the centre of the other gate's
                                                        // cell, from the column and row stored for that gate
                                                        // in startLevel.
                                                        sprites.entities[self].x = effects.cellCols[gateEntities[1]] * cellWidth + boardX + halfCellWidth;
                                                        sprites.entities[self].y = effects.cellRows[gateEntities[1]] * cellHeight + boardY + halfCellHeight;
                                                    }
                                                    else
                                                    {
                                                        sprites.entities[self].x = effects.cellCols[gateEntities[0]] * cellWidth + boardX + halfCellWidth;
                                                        sprites.entities[self].y = effects.cellRows[gateEntities[0]] * cellHeight + boardY + halfCellHeight;
                                                    }

                                                    sprites.entities[self].moving = false;
                                                    sprites.entities[self].dir = 0;
                                                    sprites.entities[self].waitTicks = 0;
                                                    sprites.entities[self].lastDir = 0;
                                                    sprites.entities[self].targetDir = 0;
                                                    sprites.entities[self].moveTimer = 0;

                                                    if (sound != null)
                                                        sound.play((byte)2, 0);
                                                }
                                            }
                                            else
                                            {
                                                // Type 9 scores 800, type 8 500 and type 7 200; a
                                                // life of 0 makes the effect pass below unlink the
                                                // pickup this same tick.
                                                if (effects.types[item] == 9)
                                                    addScore(800);
                                                else
                                                if (effects.types[item] == 8)
                                                    addScore(500);
                                                else
                                                    addScore(200);

                                                effects.lives[item] = 0;

                                                if (sound != null)
                                                    sound.play((byte)0, 0);
                                            }
                                }

                                int index = entityIndex;
                                byte type = entityType;

                                // A fresh direction picks clip 3 for up, 2 for down, 1 for right
                                // and clip 1 mirrored for left; with dir 0 no clip is set and
                                // animIndex stays 0.
                                if (sprites.entities[index].animIndex == 0)
                                {
                                    if (sprites.entities[index].dir == 8)
                                    {
                                        sprites.setAnim(index, (byte)3);
                                        sprites.entities[index].flipped = false;
                                    }
                                    else
                                    if (sprites.entities[index].dir == 4)
                                    {
                                        sprites.setAnim(index, (byte)1);
                                        sprites.entities[index].flipped = false;
                                    }
                                    else
                                    if (sprites.entities[index].dir == 2)
                                    {
                                        sprites.setAnim(index, (byte)2);
                                        sprites.entities[index].flipped = false;
                                    }
                                    else
                                    if (sprites.entities[index].dir == 1)
                                    {
                                        sprites.setAnim(index, (byte)1);
                                        sprites.entities[index].flipped = true;
                                    }
                                }
                                else
                                if (sprites.entities[index].moving)
                                {
                                    // While moving, a frame advances every walkAnimDelay + 1 passes;
                                    // animTable packs the clip's last frame in the high nibble and
                                    // its loop-back frame in the low nibble. Example: 0x52 wraps
                                    // from frame 5 back to frame 2.
                                    sprites.entities[index].animTick++;

                                    if (sprites.entities[index].animTick > walkAnimDelay)
                                    {
                                        sprites.entities[index].animTick = 0;
                                        sprites.entities[index].frame++;

                                        if (sprites.entities[index].frame > (sprites.animTable[type][sprites.entities[index].animIndex] >> 4 & 0xf))
                                            sprites.entities[index].frame = (byte)(sprites.animTable[type][sprites.entities[index].animIndex] & 0xf);
                                    }
                                }

                                // Removal comes last so every check above still sees the walker;
                                // its successor was read before.
                                if (handled)
                                    sprites.removeEntity((byte)entityIndex);

                                entityIndex = nextEntity;
                            }
                        }
                        else
                        if (sprites.count == 1 && lastResult == 2)
                        {
                            // After a catch only the caught walker is left: it spins through up,
                            // right, down and left every 4 ticks, mirrored while facing left,
                            // until hurtTimer restarts the level.
                            entityIndex = sprites.head;
                            sprites.entities[entityIndex].animTick++;

                            if (sprites.entities[entityIndex].animTick > 3)
                            {
                                sprites.entities[entityIndex].animTick = 0;
                                sprites.entities[entityIndex].dir = (byte)(sprites.entities[entityIndex].dir >> 1);

                                if (sprites.entities[entityIndex].dir == 0)
                                    sprites.entities[entityIndex].dir = 8;

                                sprites.entities[entityIndex].flipped = sprites.entities[entityIndex].dir == 1;
                            }
                        }

                        // On the tick of a catch, every walker except the one playing clip 4, the
                        // caught one, is removed.
                        if (hurt && lastResult == 2)
                        {
                            entityIndex = sprites.head;

                            while (entityIndex < 6 && (sprites.nextLinks[entityIndex] & 0xffffff80) != 0)
                            {
                                nextEntity = sprites.nextLinks[entityIndex] & 0x7f;

                                if (sprites.entities[entityIndex].animIndex != 4)
                                    sprites.removeEntity((byte)entityIndex);

                                entityIndex = nextEntity;
                            }
                        }

                        // Effect pass: counts gates and pickups into pickupCount, advances a frame
                        // every 5 ticks unless loopMode is 3, ages lives and unlinks finished
                        // effects. loopMode 0 holds the last frame, 1 jumps back to frameResets, 2
                        // ends the effect after its last frame.
                        pickupCount = 0;

                        if (effects.count > 0)
                        {
                            entityIndex = effects.head;

                            while (entityIndex < 15 && (effects.nextLinks[entityIndex] & 0xffffff80) != 0)
                            {
                                nextEntity = effects.nextLinks[entityIndex] & 0x7f;
                                handled = false;
                                effects.ticks[entityIndex]++;
                                entityType = effects.types[entityIndex];

                                if (entityType >= 6 && entityType <= 9)
                                    pickupCount++;

                                if (effects.ticks[entityIndex] > 4 && effects.loopModes[entityType] != 3)
                                {
                                    effects.ticks[entityIndex] = 0;
                                    effects.frames[entityIndex]++;

                                    if (effects.frames[entityIndex] > effects.frameCounts[entityType])
                                        if (effects.loopModes[entityType] == 0)
                                            effects.frames[entityIndex]--;
                                        else
                                        if (effects.loopModes[entityType] == 1)
                                            effects.frames[entityIndex] = effects.frameResets[entityType];
                                        else
                                        if (effects.loopModes[entityType] == 2)
                                            handled = true;
                                }

                                // A life of 127 never counts down, so such an effect lasts until
                                // something else sets its life to 0, as a pickup being collected
                                // does.
                                if (effects.lives[entityIndex] != 127)
                                    effects.lives[entityIndex]--;

                                if (effects.lives[entityIndex] <= 0 || handled)
                                {
                                    // unlink the finished effect and return its slot to the free list
                                    byte slot = (byte)entityIndex;

                                    // Unlinking keeps the list walkable: neighbours are joined
                                    // around the slot, head and tail move past it, and it is
                                    // pushed on the free list. The tail's link is then pointed at
                                    // the freed slot with the live bit set, and the freed slot's
                                    // own live bit is cleared, so a walk stops right after the
                                    // tail.
                                    if (slot < 15 && (effects.nextLinks[slot] & 0xffffff80) == -128)
                                    {
                                        if (slot == effects.head)
                                            effects.head = (byte)(effects.nextLinks[slot] & 0x7f);

                                        if (slot == effects.tail)
                                            effects.tail = effects.prevLinks[slot];

                                        if (effects.prevLinks[slot] < 15 && effects.prevLinks[slot] != -1)
                                            effects.nextLinks[effects.prevLinks[slot]] = effects.nextLinks[slot];

                                        if ((effects.nextLinks[slot] & 0x7f) < 15)
                                            effects.prevLinks[effects.nextLinks[slot] & 0x7f] = effects.prevLinks[slot];

                                        effects.nextLinks[slot] = effects.freeHead;
                                        effects.prevLinks[slot] = -1;
                                        effects.freeHead = slot;

                                        if (effects.tail < 15 && effects.tail != -1)
                                            effects.nextLinks[effects.tail] = (byte)(slot | 0xffffff80);

                                        effects.nextLinks[slot] = (byte)(effects.nextLinks[slot] & 0x7f);
                                        effects.count--;
                                    }
                                }

                                entityIndex = nextEntity;
                            }
                        }

                        // Background animation: animFrame advances every animPeriod + 1 passes and
                        // wraps at animFrames; world 0, with period 5 and 7 frames, repeats every
                        // 42 passes.
                        animTick++;

                        if (animTick > animPeriod)
                        {
                            animTick = 0;
                            animFrame++;

                            if (animFrame >= animFrames)
                                animFrame = 0;
                        }

                        // The level ends when no unflagged walker is left and the shake is over; a
                        // loss or catch starts the 60-pass restart countdown instead, only once
                        // since hurtTimer is then positive.
                        if (remaining <= 0 && shakeTicks <= 0)
                            advanceLevel();
                        else
                        if (hurt && hurtTimer <= 0L)
                            hurtTimer = 60L;
                    }

                    // Only the current game thread repaints; during play only the play area is
                    // repainted.
                    if (!exiting && Thread.currentThread() == thread)
                    {
                        if (state == 3)
                            repaint(0, clipTop, clipWidth, clipHeight);
                        else
                            repaint();
                    }

                    // serviceRepaints waits until pending paints are done, so the next pass does
                    // not start before this frame is drawn.
                    serviceRepaints();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            // The timers below run on every pass, paused or busy ones included.
            int elapsed = (int)(System.currentTimeMillis() - start);

            if (state == 3)
            {
                if (readyTimer > 0L)
                    readyTimer--;

                if (bounceTimer > 0L)
                {
                    bounceTimer--;
                    needsRepaint = true;
                }

                if (hurtTimer > 0L)
                {
                    hurtTimer--;
                    needsRepaint = true;

                    // The same level is built again when the loss countdown runs out.
                    if (hurtTimer <= 0L)
                        startLevel(level);
                }
            }
            else
            if (state == 2 && menu != null && menu.animating)
            {
                // The menu's intro animation counts down to its lower limit and then stops.
                menu.animTimer--;

                if (menu.animTimer <= menu.animMin)
                {
                    menu.animTimer = menu.animMin;
                    menu.animating = false;
                }
            }
            else
            if (state == 5 && congratsTimer > 0)
            {
                congratsTimer--;
            }

            // Sleeps the rest of 40 ms; a pass that took 15 ms sleeps 25, and a pass over 40 ms
            // does not sleep.
            if (elapsed < 40)
                try
                {
                    Thread.sleep(40 - elapsed);
                }
                catch (Exception e) { }

            frameCounter++;
        }
    }

    /**
     * Requests a collection and sleeps 10 ms to give it time; called between dropping and loading
     * images to keep peak memory down.
     */
    private static void gcAndWait()
    {
        System.gc();

        try
        {
            Thread.sleep(10L);
        }
        catch (Exception e) { }
    }

    /**
     * Switches screen: loads the images the new state needs, opens the matching menu, drops images
     * it does not need, then sets state, asks paint for a new layout and clears input. Returns
     * false only when the splash image for state 1 cannot be loaded, so run can go to state 7
     * instead.
     */
    public final boolean setState(int newState)
    {
        // Entering state 5 pauses the sound first.
        if (newState == 5 && sound != null)
            sound.setPaused(true, true);

        int previous = state;

        if (newState == 1)
        {
            try
            {
                images[4] = Image.createImage("/li.png");
            }
            catch (IOException e) { }
            catch (OutOfMemoryError e) { }

            // Restarts the splash timing that run counts in idleTicks.
            idleTicks = 0;

            if (images[4] == null)
                return false;
        }
        else
        if (newState != 2 && newState != 5 && newState != 7)
        {
            // State 4 only opens its menu; it loads nothing, since paint draws it over the board.
            if (newState == 4)
                menu.open((byte)2, (byte)0);
        }
        else
        {
            // Menu screens show the loading panel while their images load, except when coming from
            // the splash screen.
            if (previous != 1)
            {
                loading = true;
                repaint();
                serviceRepaints();
            }

            // images[5] holds a picture for one state; it is dropped and memory reclaimed only
            // when the state actually changes.
            if (state != newState)
            {
                images[5] = null;
                gcAndWait();
            }

            if (newState == 2)
                try
                {
                    images[10] = Image.createImage("/lg.png");
                }
                catch (IOException e) { }
                catch (OutOfMemoryError e) { }

            try
            {
                images[4] = Image.createImage("/mb.png");
            }
            catch (IOException e) { }
            catch (OutOfMemoryError e) { }

            try
            {
                if (newState == 2)
                    images[5] = Image.createImage("/mi.png");
                else
                if (newState == 5)
                    images[5] = Image.createImage("/gc.png");

                if (newState == 2 || newState == 7)
                    images[11] = Image.createImage("/fl.png");
            }
            catch (IOException e) { }
            catch (OutOfMemoryError e) { }

            if (newState == 2)
                menu.open((byte)1, (byte)0);
            else
            if (newState == 5)
            {
                // State 5 keeps its picture up for 60 passes when it loaded, about 2.4 seconds.
                if (images[5] != null)
                    congratsTimer = 60;
                else
                    congratsTimer = 0;

                menu.open((byte)11, (byte)0);
            }
            else
            {
                // State 7 opens its menu with the current language.
                menu.open((byte)12, language);
            }

            loading = false;
        }

        // States other than splash and the menu screens 2, 5 and 7 drop images 4, 5 and 10.
        if (newState != 2 && newState != 1 && newState != 5 && newState != 7)
        {
            images[4] = null;
            images[5] = null;
            images[10] = null;
        }

        // images[11] is kept only for states 2 and 7.
        if (newState != 2 && newState != 7)
            images[11] = null;

        gcAndWait();
        state = newState;
        needsLayout = true;
        // Clearing input here keeps a key still held from the last screen from acting on the new
        // one.
        clearInput();
        return true;
    }

    /**
     * Counts unflagged walkers other than self standing in cell (col, row), plus, with
     * includeTargets, those whose target is that cell, so one walker can add 2. Walkers standing
     * in (exceptCol, exceptRow) are skipped, and a maxWait other than -1 keeps only walkers
     * waiting less than it. Example: another walker both standing in and targeting (1, 1) makes a
     * call for (1, 1) return 2.
     */
    private byte countEntitiesAt(int self, int col, int row, boolean unused, boolean includeTargets, int exceptCol, int exceptRow, int maxWait)
    {
        if (sprites != null && sprites.count > 0)
        {
            byte count = 0;

            for (int idx = sprites.head; idx < 6 && (sprites.nextLinks[idx] & 0xffffff80) != 0; idx = sprites.nextLinks[idx] & 0x7f)
                if (idx != self && (maxWait == -1 || sprites.entities[idx].waitTicks < maxWait) && (sprites.typeFlags[sprites.entities[idx].typeIndex] & 0xffffff80) == 0 && (sprites.entities[idx].gridCol != exceptCol || sprites.entities[idx].gridRow != exceptRow))
                {
                    if (includeTargets && sprites.entities[idx].targetCol == col && sprites.entities[idx].targetRow == row)
                        count++;

                    if (sprites.entities[idx].gridCol == col && sprites.entities[idx].gridRow == row)
                        count++;
                }

            return count;
        }

        return 0;
    }

    /**
     * Counts unflagged walkers other than self standing in cell (col, row) whose pixel position is
     * within half a tile, 16 pixels, of the cell centre on both axes; maxWait and minWait, when
     * not -1, keep only walkers waiting less than and more than them.
     */
    private byte countCenteredAt(int self, int col, int row, int maxWait, int minWait)
    {
        if (sprites != null && sprites.count > 0)
        {
            byte count = 0;

            for (int idx = sprites.head; idx < 6 && (sprites.nextLinks[idx] & 0xffffff80) != 0; idx = sprites.nextLinks[idx] & 0x7f)
                if (idx != self && (maxWait == -1 || sprites.entities[idx].waitTicks < maxWait) && (minWait == -1 || sprites.entities[idx].waitTicks > minWait) && (sprites.typeFlags[sprites.entities[idx].typeIndex] & 0xffffff80) == 0 && sprites.entities[idx].gridCol == col && sprites.entities[idx].gridRow == row)
                {
                    int centerX = col * cellWidth + boardX + halfCellWidth;
                    int centerY = row * cellHeight + boardY + halfCellHeight;

                    if (sprites.entities[idx].x >= centerX - halfTileWidth && sprites.entities[idx].x <= centerX + halfTileWidth && sprites.entities[idx].y >= centerY - halfTileHeight && sprites.entities[idx].y <= centerY + halfTileHeight)
                        count++;
                }

            return count;
        }

        return 0;
    }

    /**
     * Tells whether cell (col, row) is held by a flagged walker standing in it or heading for it;
     * cells off the board never are. A flagged walker moving inside that cell toward somewhere
     * other than walker self's cell stops counting once past the centre in its direction, since it is
     * on its way out.
     */
    private boolean isCellBlocked(int self, int col, int row)
    {
        if (col < 0 || col > 2 || row < 0 || row > 2)
            return false;

        for (int other = sprites.head; other < 6 && (sprites.nextLinks[other] & 0xffffff80) != 0; other = sprites.nextLinks[other] & 0x7f)
            if ((sprites.typeFlags[sprites.entities[other].typeIndex] & 0xffffff80) != 0 && (sprites.entities[other].targetCol == col && sprites.entities[other].targetRow == row || sprites.entities[other].gridCol == col && sprites.entities[other].gridRow == row))
            {
                if (sprites.entities[other].moving && sprites.entities[other].gridCol == col && sprites.entities[other].gridRow == row && (sprites.entities[other].targetCol != sprites.entities[self].gridCol || sprites.entities[other].targetRow != sprites.entities[self].gridRow))
                {
                    int centerX = col * cellWidth + boardX + halfCellWidth;
                    int centerY = row * cellHeight + boardY + halfCellHeight;

                    if (sprites.entities[other].dir == 8 && sprites.entities[other].y < centerY || sprites.entities[other].dir == 2 && sprites.entities[other].y > centerY || sprites.entities[other].dir == 1 && sprites.entities[other].x < centerX || sprites.entities[other].dir == 4 && sprites.entities[other].x > centerX)
                        continue;
                }

                return true;
            }

        return false;
    }

    /**
     * Tells whether a flagged walker that is moving while both standing in and targeting cell (col,
     * row) is on the dir side of its centre, for example right of the centre for dir 4; off-board
     * cells give false.
     */
    private boolean isDirBlocked(int col, int row, byte dir)
    {
        if (col < 0 || col > 2 || row < 0 || row > 2)
            return false;

        for (int other = sprites.head; other < 6 && (sprites.nextLinks[other] & 0xffffff80) != 0; other = sprites.nextLinks[other] & 0x7f)
            if ((sprites.typeFlags[sprites.entities[other].typeIndex] & 0xffffff80) != 0 && sprites.entities[other].gridCol == col && sprites.entities[other].gridRow == row && sprites.entities[other].targetCol == col && sprites.entities[other].targetRow == row && sprites.entities[other].moving)
            {
                int centerX = col * cellWidth + boardX + halfCellWidth;
                int centerY = row * cellHeight + boardY + halfCellHeight;

                if (dir == 8 && sprites.entities[other].y < centerY || dir == 2 && sprites.entities[other].y > centerY || dir == 1 && sprites.entities[other].x < centerX || dir == 4 && sprites.entities[other].x > centerX)
                    return true;
            }

        return false;
    }

    final void pause()
    {
        // Only stops the game logic; run keeps repainting nothing until a key or tap clears the
        // flag.
        paused = true;
    }

    /**
     * Only records the new size and asks for a layout; paint then calls updateSize.
     */
    protected final void sizeChanged(int width, int height)
    {
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        needsLayout = true;
    }

    /**
     * Resets the play area to the whole canvas and forces a full background redraw; layoutBoard
     * narrows clipTop afterwards on short screens.
     */
    private void updateSize()
    {
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        clipWidth = canvasWidth;
        clipHeight = canvasHeight;
        clipLeft = 0;
        clipTop = 0;
        needsRepaint = true;
    }

    /**
     * Drops every pending press and release along with the taken-press marks, so nothing from
     * before a state change or from the ready pause is acted on later.
     */
    public final void clearInput()
    {
        leftKey = 0;
        rightKey = 0;
        upKey = 0;
        downKey = 0;
        fireKey = 0;

        for (int i = 0; i < 9; i++)
        {
            keyStates[i] = 0;
            keyHoldTicks[i] = 0;
        }
    }

    /**
     * Platform callback for a key press. While paused any key only resumes; otherwise keypad 1 to
     * 9 mark keyStates for turning arrows, and 2, 4, 5, 6, 8 and the game actions set the
     * direction and fire flags read by the menus and splash screen.
     */
    public final void keyPressed(int keyCode)
    {
        if (keyCode == -10)
            return;

        int action = 0;
        int keyIndex = -1;

        // Codes -6 and -7 do nothing unless the game is paused, where every key resumes.
        if (!paused && (keyCode == -6 || keyCode == -7))
            return;

        if (paused)
        {
            // Resuming during play or the in-game menu restarts the music when music is on,
            // effects are off and no track is current.
            if ((state == 3 || state == 4) && !sfxOn && musicOn && sound != null && sound.currentTrack == null)
                playTrack(true);

            paused = false;
            return;
        }

        // Keypad codes 49 to 57 are the characters 1 to 9 and map to cells 0 to 8 row by row; 35,
        // the pound key, opens the in-game menu during play.
        switch (keyCode)
        {
            case 35:
                if (state == 3)
                    setState(4);

                return;

            case 49:
                keyIndex = 0;
                break;

            case 50:
                keyIndex = 1;
                upKey = 1;
                break;

            case 51:
                keyIndex = 2;
                break;

            case 52:
                keyIndex = 3;
                leftKey = 1;
                break;

            case 53:
                keyIndex = 4;
                fireKey = 1;
                break;

            case 54:
                keyIndex = 5;
                rightKey = 1;
                break;

            case 55:
                keyIndex = 6;
                break;

            case 56:
                keyIndex = 7;
                downKey = 1;
                break;

            case 57:
                keyIndex = 8;
                break;

            default:
                break;
        }

        // The star key, 42, skips to the next level during play when the Cheats property is
        // exactly ON.
        if (cheatsMode.equals("ON") && state == 3 && keyCode == 42)
            advanceLevel();

        // getGameAction throws IllegalArgumentException for a code that is not a valid key, which
        // leaves action 0.
        try
        {
            action = getGameAction(keyCode);
        }
        catch (IllegalArgumentException e) { }

        switch (action)
        {
            case 1: // UP
                upKey = 1;
                break;

            case 2: // LEFT
                leftKey = 1;
                break;

            case 5: // RIGHT
                rightKey = 1;
                break;

            case 6: // DOWN
                downKey = 1;
                break;

            case 8: // FIRE
                fireKey = 1;
                break;

            default:
                break;
        }

        // Only keypad 1 to 9 touch keyStates; run alone reads and consumes them.
        if (keyIndex != -1)
            keyStates[keyIndex] = 1;
    }

    /**
     * Marks releases. If run has already taken the press (bit 4), the state becomes 2, released
     * only; otherwise bit 2 is added to the press, so a press released before the next pass is
     * still taken once and then cleared by run.
     */
    protected final void keyReleased(int keyCode)
    {
        if (keyCode == -10)
            return;

        int action = 0;
        int keyIndex = -1;

        try
        {
            action = getGameAction(keyCode);
        }
        catch (IllegalArgumentException e) { }

        switch (keyCode)
        {
            case 49: // '1'
                keyIndex = 0;
                break;

            case 50: // '2'
                keyIndex = 1;
                break;

            case 51: // '3'
                keyIndex = 2;
                break;

            case 52: // '4'
                keyIndex = 3;
                break;

            case 53: // '5'
                keyIndex = 4;
                break;

            case 54: // '6'
                keyIndex = 5;
                break;

            case 55: // '7'
                keyIndex = 6;
                break;

            case 56: // '8'
                keyIndex = 7;
                break;

            case 57: // '9'
                keyIndex = 8;
                break;

            default:
                break;
        }

        // Direction and fire flags follow the same bit scheme as keyStates.
        switch (action)
        {
            case 1: // UP
                if ((upKey & 4) == 4)
                    upKey = 2;
                else
                    upKey |= 2;
                break;

            case 2: // LEFT
                if ((leftKey & 4) == 4)
                    leftKey = 2;
                else
                    leftKey |= 2;
                break;

            case 5: // RIGHT
                if ((rightKey & 4) == 4)
                    rightKey = 2;
                else
                    rightKey |= 2;
                break;

            case 6: // DOWN
                if ((downKey & 4) == 4)
                    downKey = 2;
                else
                    downKey |= 2;
                break;

            case 8: // FIRE
                if ((fireKey & 4) == 4)
                    fireKey = 2;
                else
                    fireKey |= 2;
                break;

            default:
                break;
        }

        if (keyIndex != -1)
        {
            if ((keyStates[keyIndex] & 4) == 4)
                keyStates[keyIndex] = 2;
            else
                keyStates[keyIndex] |= 2;

            // Clearing the hold count lets the next press of this key turn its arrow again.
            keyHoldTicks[keyIndex] = 0;
        }
    }

    /**
     * Touch input: a tap while paused only resumes. During play a tap on the menu label opens the
     * in-game menu and a tap on a cell turns its arrow like the keypad; on menu screens a tap on a
     * button selects it and acts as fire, and on the splash screen a tap acts as fire.
     */
    protected final void pointerPressed(int x, int y)
    {
        if (paused)
        {
            paused = false;
            return;
        }

        if (state == 3)
        {
            if (x >= menuBtnLeft && y >= menuBtnTop && x <= menuBtnRight && y <= menuBtnBottom)
            {
                setState(4);
                return;
            }

            // Taps on the board are ignored during the ready pause, matching the keys being
            // cleared then.
            if (readyTimer > 0L)
                return;

            // Tests the tap against the nine cells in row-major order, with cell counting along so
            // it matches the cellDirection index. Example: with boardX 22 and boardY 38, a tap at
            // (70, 90) falls in column 1, row 1, which is cell 4.
            int cell = 0;
            int left = boardX;
            int top = boardY;

            for (int row = 0; row < 3; row++)
            {
                int cellY = top + row * cellHeight;

                for (int col = 0; col < 3; col++)
                {
                    int cellX = left + col * cellWidth;

                    if (x >= cellX && x < cellX + cellWidth && y >= cellY && y < cellY + cellHeight)
                    {
                        // Same turn as the keypad path: one clockwise step, then past closed
                        // directions, at most five more steps.
                        cellDirection[cell] = (byte)(cellDirection[cell] >> 1);

                        if (cellDirection[cell] == 0)
                            cellDirection[cell] = 8;

                        int tries = 0;

                        while ((cellOpenMask[cell] & cellDirection[cell]) == 0)
                        {
                            cellDirection[cell] = (byte)(cellDirection[cell] >> 1);

                            if (cellDirection[cell] == 0)
                                cellDirection[cell] = 8;

                            if (++tries > 4)
                                break;
                        }

                        if (sound != null)
                            sound.play((byte)4, 0);
                    }

                    cell++;
                }
            }

            return;
        }

        // Button hit tests need a menu that is open and showing at least one button.
        if (state != 2 && state != 4 && state != 5 && state != 7 || menu == null || menu.mode == 0 || menu.buttonCount <= 0)
        {
            if (state == 1)
                fireKey = 1;
        }
        else
        {
            for (int button = 0; button < menu.buttonCount; button++)
                if (x >= menu.buttonLeft[button] && y >= menu.buttonTop[button] && x <= menu.buttonRight[button] && y <= menu.buttonBottom[button])
                {
                    // Acts as if the menu's selection were on this button and fire were pressed.
                    menu.selected = menu.actions[button];
                    menu.handleInput(false, false, true);
                    return;
                }
        }
    }

    /**
     * Resets progress to level 0 with no score or bonus, saves it, then builds the first level.
     */
    final void newGame()
    {
        level = 0;
        score = 0;
        bonusLevel = false;
        saveThis();
        // saveThis sets hasSave on a successful write; it is cleared again here.
        hasSave = false;
        startLevel(level);
    }

    /**
     * Moves to the next level, or after the ninth starts the next cycle at level 0 and shows state
     * 5; progress is saved either way. busy keeps run from stepping in between, which also covers
     * the call from keyPressed on the event thread.
     */
    private void advanceLevel()
    {
        boolean cycleDone = false;

        busy = true;
        level++;
        hurtTimer = 0L;
        readyTimer = 0L;
        lastResult = 0;
        congratsTimer = 0;
        bounceTimer = 0L;

        // Finishing level 8 completes a cycle; the first two completed cycles mark the following
        // one as a bonus cycle.
        if (level >= 9)
        {
            cycleCount++;
            cycleDone = true;

            if (cycleCount <= 2)
                bonusLevel = true;
            else
                bonusLevel = false;

            level = 0;
        }

        if (recordStore == null)
            loadThis(false);

        // Saves the new level, so resuming later starts on the level not yet beaten.
        saveThis();

        if (cycleDone)
        {
            // After a cycle the state 5 screen comes first instead of the next level.
            setState(5);
            busy = false;
            return;
        }

        startLevel(level);
        busy = false;
    }

    /**
     * Centres the 132-pixel board in the play area and updates the cursor pixels. Example: a
     * 176x208 canvas keeps clipTop 0, since 208 / 2 - 60 = 44 is above 14, and gives boardX 88 -
     * 22 - 44 = 22 and boardY 104 - 66 = 38; canvases 149 pixels high or less get clipTop 5.
     */
    private void layoutBoard()
    {
        clipLeft = 0;
        clipTop = 0;
        clipWidth = canvasWidth;
        clipHeight = canvasHeight;

        if (canvasHeight / 2 - 60 <= clipTop + 10 + 4)
            clipTop = 5;

        boardX = 0 + clipWidth / 2 - halfCellWidth - cellWidth;
        boardY = clipTop + clipHeight / 2 - halfCellHeight - cellHeight;
        updateCursor();
    }

    /**
     * Cursor pixels from its cell; must run again whenever the cursor cell or the board position
     * changes.
     */
    private void updateCursor()
    {
        cursorX = boardX + cursorCol * cellWidth + halfCellWidth;
        cursorY = boardY + cursorRow * cellHeight + halfCellHeight;
    }

    /**
     * Builds level levelNumber, 0 to 8 with anything else becoming 0: resets walker and effect lists, arrows
     * and open masks, lays out the board, spawns walkers, pickups and gates, sets pace and world
     * visuals, loads the level images, places pickups and gates in pixels and enters play. If
     * images fail to load it returns with the state unchanged.
     */
    final void startLevel(int levelNumber)
    {
        // Shows the loading panel first, with all timers cleared so paint draws no message, then
        // starts a 50-pass ready pause, 2 seconds at 40 ms a pass.
        needsRepaint = true;
        readyTimer = 0L;
        hurtTimer = 0L;
        lastResult = 0;
        bounceTimer = 0L;
        loading = true;
        repaint();
        serviceRepaints();
        readyTimer = 50L;
        bounceTimer = readyTimer;

        // Out-of-range levels fall back to 0 and clear hasSave.
        if (levelNumber < 0 || levelNumber >= 9)
        {
            levelNumber = 0;
            hasSave = false;
        }

        // -1 marks the world as unset until a level branch picks one.
        worldIndex = -1;
        bgColor = 0;
        // Empty lists: head and tail -1 and slots chained 0 to n-1 with their live bits clear; the
        // effect free list starts at slot 0.
        sprites.count = 0;
        effects.count = 0;
        sprites.head = -1;
        sprites.tail = -1;
        sprites.spawnCount = 0;

        for (int j = 0; j < 6; j++)
        {
            sprites.nextLinks[j] = (byte)(j + 1);
            sprites.prevLinks[j] = -1;
        }

        effects.head = -1;
        effects.tail = -1;
        effects.freeHead = 0;

        for (int k = 0; k < 15; k++)
        {
            effects.nextLinks[k] = (byte)(k + 1);
            effects.prevLinks[k] = -1;
        }

        for (int k = 0; k < 2; k++)
            sprites.spriteIds[k] = -1;

        // Memory from the previous level's lists and effects is reclaimed before new walkers and
        // images are created.
        gcAndWait();
        // Open masks follow the board edges: corners open two ways, edge cells three, the centre
        // all four. The default arrows below may be overridden per level.
        cellOpenMask[0] = 6;
        cellOpenMask[1] = 7;
        cellOpenMask[2] = 3;
        cellOpenMask[3] = 14;
        cellOpenMask[4] = 15;
        cellOpenMask[5] = 11;
        cellOpenMask[6] = 12;
        cellOpenMask[7] = 13;
        cellOpenMask[8] = 9;
        cellDirection[0] = 4;
        cellDirection[1] = 2;
        cellDirection[2] = 1;
        cellDirection[3] = 4;
        cellDirection[4] = 2;
        cellDirection[5] = 1;
        cellDirection[6] = 4;
        cellDirection[7] = 8;
        cellDirection[8] = 1;
        // Laid out before spawning, since spawn positions are computed from boardX and boardY.
        layoutBoard();
        // Sheet 0 is always the first walker sheet; each level picks sheet 1, 2 or 3 for the
        // second.
        sprites.spriteIds[0] = 0;
        sprites.setSprite(sprites.spriteIds[0], 0);
        shakeTicks = 0;
        pickupCount = 0;
        gateCount = 0;
        // No gates until the placement pass records them.
        gateEntities[0] = -1;
        gateEntities[1] = -1;
        // -1 marks that the cursor has no later cell to move to.
        pendingCol = -1;
        pendingRow = -1;
        nextCol = -1;
        nextRow = -1;

        // pickups are spawned with their grid cell and placed in pixels further below; gates take pixels directly
        if (levelNumber == 0)
        {
            worldIndex = 0;
            cursorCol = 2;
            cursorRow = 0;
            sprites.spriteIds[1] = 1;
            sprites.setSprite(sprites.spriteIds[1], 1);
            sprites.spawn((byte)0, boardX + 0 + halfCellWidth, boardY + (cellHeight << 1) + halfCellHeight, false);
            sprites.spawn((byte)1, boardX + (cellWidth << 1) + halfCellWidth, boardY + (cellHeight << 1) + halfCellHeight, false);
        }
        else
        if (levelNumber == 1)
        {
            worldIndex = 0;
            cursorCol = 2;
            cursorRow = 1;
            sprites.spriteIds[1] = 1;
            sprites.setSprite(sprites.spriteIds[1], 1);
            sprites.spawn((byte)0, boardX + 0 + halfCellWidth, boardY + cellHeight + halfCellHeight, false);
            sprites.spawn((byte)1, boardX + cellWidth + halfCellWidth, boardY + 0 + halfCellHeight, false);
            // These take the pickup's cell column and row in place of pixels; the placement pass
            // below turns them into pixels.
            effects.spawn((byte)7, 2, 2, false, 0);
            effects.spawn((byte)7, 0, 2, false, 0);
            cellDirection[4] = 4;
            cellDirection[7] = 1;
        }
        else
        if (levelNumber == 2)
        {
            worldIndex = 0;
            cursorCol = 2;
            cursorRow = 2;
            // pendingCol and pendingRow, and nextCol and nextRow on some levels, are the cursor's
            // later cells, used in turn after each arrival.
            pendingCol = 0;
            pendingRow = 0;
            sprites.spriteIds[1] = 1;
            sprites.setSprite(sprites.spriteIds[1], 1);
            sprites.spawn((byte)0, boardX + cellWidth + halfCellWidth, boardY + cellHeight + halfCellHeight, false);
            sprites.spawn((byte)0, boardX + 0 + halfCellWidth, boardY + (cellHeight << 1) + halfCellHeight, false);
            sprites.spawn((byte)1, boardX + (cellWidth << 1) + halfCellWidth, boardY + cellHeight + halfCellHeight, false);
            effects.spawn((byte)7, 0, 1, false, 0);
            effects.spawn((byte)7, 2, 0, false, 0);
            effects.spawn((byte)8, 1, 2, false, 0);
            cellDirection[4] = 1;
        }
        else
        if (levelNumber == 3)
        {
            worldIndex = 1;
            cursorCol = 2;
            cursorRow = 1;
            pendingCol = 0;
            pendingRow = 2;
            sprites.spriteIds[1] = 2;
            sprites.setSprite(sprites.spriteIds[1], 1);
            sprites.spawn((byte)0, boardX + 0 + halfCellWidth, boardY + 0 + halfCellHeight, false);
            sprites.spawn((byte)0, boardX + 0 + halfCellWidth, boardY + (cellHeight << 1) + halfCellHeight, false);
            sprites.spawn((byte)1, boardX + cellWidth + halfCellWidth, boardY + 0 + halfCellHeight, false);
            effects.spawn((byte)7, 0, 1, false, 0);
            effects.spawn((byte)9, 1, 2, false, 0);
            effects.spawn((byte)7, 2, 2, false, 0);
            effects.spawn((byte)8, 2, 0, false, 0);
        }
        else
        if (levelNumber == 4)
        {
            worldIndex = 1;
            cursorCol = 1;
            cursorRow = 2;
            pendingCol = 2;
            pendingRow = 0;
            nextCol = 0;
            nextRow = 2;
            sprites.spriteIds[1] = 2;
            sprites.setSprite(sprites.spriteIds[1], 1);
            sprites.spawn((byte)0, boardX + 0 + halfCellWidth, boardY + 0 + halfCellHeight, false);
            sprites.spawn((byte)0, boardX + cellWidth + halfCellWidth, boardY + 0 + halfCellHeight, false);
            sprites.spawn((byte)0, boardX + (cellWidth << 1) + halfCellWidth, boardY + 0 + halfCellHeight, false);
            sprites.spawn((byte)1, boardX + 0 + halfCellWidth, boardY + (cellHeight << 1) + halfCellHeight, false);
            effects.spawn((byte)7, 0, 1, false, 0);
            effects.spawn((byte)7, 2, 2, false, 0);
            effects.spawn((byte)8, 2, 1, false, 0);
        }
        else
        if (levelNumber == 5)
        {
            worldIndex = 1;
            cursorCol = 0;
            cursorRow = 0;
            pendingCol = 2;
            pendingRow = 2;
            nextCol = 0;
            nextRow = 1;
            sprites.spriteIds[1] = 2;
            sprites.setSprite(sprites.spriteIds[1], 1);
            sprites.spawn((byte)0, boardX + 0 + halfCellWidth, boardY + (cellHeight << 1) + halfCellHeight, false);
            sprites.spawn((byte)0, boardX + (cellWidth << 1) + halfCellWidth, boardY + (cellHeight << 1) + halfCellHeight, false);
            sprites.spawn((byte)0, boardX + cellWidth + halfCellWidth, boardY + (cellHeight << 1) + halfCellHeight, false);
            sprites.spawn((byte)1, boardX + (cellWidth << 1) + halfCellWidth, boardY + 0 + halfCellHeight, false);
            sprites.spawn((byte)1, boardX + cellWidth + halfCellWidth, boardY + 0 + halfCellHeight, false);
            effects.spawn((byte)8, 0, 1, false, 0);
            effects.spawn((byte)7, 1, 1, false, 0);
            effects.spawn((byte)9, 2, 1, false, 0);
            cellDirection[4] = 1;
            cellDirection[5] = 2;
        }
        else
        if (levelNumber == 6)
        {
            worldIndex = 2;
            cursorCol = 2;
            cursorRow = 1;
            pendingCol = 0;
            pendingRow = 2;
            sprites.spriteIds[1] = 3;
            sprites.setSprite(sprites.spriteIds[1], 1);
            sprites.spawn((byte)0, boardX + cellWidth + halfCellWidth, boardY + 0 + halfCellHeight, false);
            sprites.spawn((byte)0, boardX + cellWidth + halfCellWidth, boardY + (cellHeight << 1) + halfCellHeight, false);
            sprites.spawn((byte)1, boardX + cellWidth + halfCellWidth, boardY + cellHeight + halfCellHeight, false);
            effects.spawn((byte)7, 0, 2, false, 0);
            effects.spawn((byte)8, 0, 0, false, 0);
            effects.spawn((byte)9, 2, 2, false, 0);
            // Gates spawn directly in pixels, 8 left and up of a cell centre, since a gate frame
            // is 16 pixels square.
            effects.spawn((byte)6, boardX + (cellWidth << 1) + halfCellWidth - 8, boardY + 0 + halfCellHeight - 8, false, 0);
            effects.spawn((byte)6, boardX + 0 + halfCellWidth - 8, boardY + cellHeight + halfCellHeight - 8, false, 0);
            cellDirection[2] = 2;
        }
        else
        if (levelNumber == 7)
        {
            worldIndex = 2;
            cursorCol = 0;
            cursorRow = 2;
            pendingCol = 2;
            pendingRow = 1;
            sprites.spriteIds[1] = 3;
            sprites.setSprite(sprites.spriteIds[1], 1);
            sprites.spawn((byte)0, boardX + cellWidth + halfCellWidth, boardY + 0 + halfCellHeight, false);
            sprites.spawn((byte)0, boardX + (cellWidth << 1) + halfCellWidth, boardY + cellHeight + halfCellHeight, false);
            sprites.spawn((byte)1, boardX + cellWidth + halfCellWidth, boardY + (cellHeight << 1) + halfCellHeight, false);
            sprites.spawn((byte)1, boardX + (cellWidth << 1) + halfCellWidth, boardY + (cellHeight << 1) + halfCellHeight, false);
            effects.spawn((byte)8, 0, 0, false, 0);
            effects.spawn((byte)7, 0, 1, false, 0);
            effects.spawn((byte)6, boardX + cellWidth + halfCellWidth - 8, boardY + cellHeight + halfCellHeight - 8, false, 0);
            effects.spawn((byte)6, boardX + (cellWidth << 1) + halfCellWidth - 8, boardY + 0 + halfCellHeight - 8, false, 0);
            cellDirection[4] = 1;
            cellDirection[5] = 2;
            cellDirection[7] = 1;
        }
        else
        if (levelNumber == 8)
        {
            worldIndex = 2;
            cursorCol = 1;
            cursorRow = 0;
            pendingCol = 1;
            pendingRow = 2;
            sprites.spriteIds[1] = 3;
            sprites.setSprite(sprites.spriteIds[1], 1);
            sprites.spawn((byte)0, boardX + (cellWidth << 1) + halfCellWidth, boardY + 0 + halfCellHeight, false);
            sprites.spawn((byte)0, boardX + 0 + halfCellWidth, boardY + (cellHeight << 1) + halfCellHeight, false);
            sprites.spawn((byte)1, boardX + cellWidth + halfCellWidth, boardY + 0 + halfCellHeight, false);
            sprites.spawn((byte)1, boardX + cellWidth + halfCellWidth, boardY + cellHeight + halfCellHeight, false);
            sprites.spawn((byte)1, boardX + (cellWidth << 1) + halfCellWidth, boardY + cellHeight + halfCellHeight, false);
            sprites.spawn((byte)1, boardX + 0 + halfCellWidth, boardY + 0 + halfCellHeight, false);
            effects.spawn((byte)9, 1, 2, false, 0);
            effects.spawn((byte)6, boardX + 0 + halfCellWidth - 8, boardY + cellHeight + halfCellHeight - 8, false, 0);
            effects.spawn((byte)6, boardX + (cellWidth << 1) + halfCellWidth - 8, boardY + (cellHeight << 1) + halfCellHeight - 8, false, 0);
            cellDirection[1] = 1;
            cellDirection[2] = 2;
            cellDirection[8] = 8;
        }

        // Walker pace by cycle: cycle 0 steps every 4 passes and animates every 3rd, cycle 1 every
        // 3 and every 2nd, later cycles every 2 and every pass.
        moveStep = 1;

        if (cycleCount == 0)
        {
            cooldownBase = 3;
            walkAnimDelay = 2;
        }
        else
        if (cycleCount == 1)
        {
            cooldownBase = 2;
            walkAnimDelay = 1;
        }
        else
        {
            cooldownBase = 1;
            walkAnimDelay = 0;
        }

        // World visuals: fill colour, puff effect, terrain piece size and arrow frame size with
        // its offsets at each cell edge.
        if (worldIndex == 0)
        {
            bgColor = -15632453;
            effectType = 2;
            spriteWidth = 32;
            spriteHeight = 32;
            itemWidth = 19;
            itemHeight = 19;
            itemCenterX = 1;
            itemCenterY = 0;
            itemRightX = 2;
            itemLeftX = 0;
            itemBottomY = 2;
        }
        else
        if (worldIndex == 1)
        {
            bgColor = -21982;
            effectType = 2;
            spriteWidth = 32;
            spriteHeight = 32;
            itemWidth = 23;
            itemHeight = 21;
            itemCenterX = -1;
            itemCenterY = -1;
            itemRightX = 1;
            itemLeftX = -1;
            itemBottomY = 2;
        }
        else
        {
            bgColor = -16733696;
            effectType = 3;
            spriteWidth = 33;
            spriteHeight = 33;
            itemWidth = 18;
            itemHeight = 18;
            itemCenterX = 0;
            itemCenterY = 0;
            itemRightX = 1;
            itemLeftX = 0;
            itemBottomY = 2;
        }

        animFrame = 0;
        animTick = 0;
        // Background tiling uses the cell size, so tiles line up with the cells.
        drawCellW = cellWidth;
        drawCellH = cellHeight;
        // Laid out again because the level branch set cursorCol and cursorRow after the first
        // layout; this recomputes cursorX and cursorY.
        layoutBoard();

        // Without its images the level is not entered; the loading flag is cleared and the
        // previous state stays.
        if (!loadImages())
        {
            loading = false;
            return;
        }

        // Background animation pace per world; see the animation step at the end of run's play
        // pass.
        if (worldIndex == 0)
        {
            animPeriod = 5;
            animFrames = 7;
        }
        else
        if (worldIndex == 1)
        {
            animPeriod = 0;
            animFrames = 6;
        }
        else
        {
            animPeriod = 6;
            animFrames = 5;
        }

        // remaining counts the unflagged walkers, each starting with a 1-pass wait; flagged walkers
        // start with none.
        remaining = 0;

        if (sprites.count > 0)
        {
            for (int idx = sprites.head; idx < 6 && (sprites.nextLinks[idx] & 0xffffff80) != 0; idx = sprites.nextLinks[idx] & 0x7f)
            {
                // Cell from pixels, so the first decision pass sees each walker in the cell it was
                // spawned in.
                sprites.entities[idx].gridCol = (sprites.entities[idx].x - boardX) / cellWidth;
                sprites.entities[idx].gridRow = (sprites.entities[idx].y - boardY) / cellHeight;

                if ((sprites.typeFlags[sprites.entities[idx].typeIndex] & 0xffffff80) == 0)
                {
                    sprites.entities[idx].waitTicks = 1;
                    remaining++;
                }
                else
                {
                    sprites.entities[idx].waitTicks = 0;
                }
            }
        }

        if (effects.count > 0)
        {
            for (int idx = effects.head; idx < 15 && (effects.nextLinks[idx] & 0xffffff80) != 0; idx = effects.nextLinks[idx] & 0x7f)
            {
                // place a pickup at a random spot along an open edge of its cell
                if (effects.types[idx] >= 6 && effects.types[idx] <= 9 && effects.types[idx] != 6)
                {
                    // Pickups in the top row hug the left, top or right side of their tile
                    // depending on the column, at a random offset along that side; each box
                    // reaches a few pixels beyond the 11-pixel frame.
                    if (effects.ys[idx] == 0)
                    {
                        if (effects.xs[idx] == 0)
                        {
                            if ((nextRandom() & 7) < 4)
                            {
                                effects.xs[idx] = boardX + cellWidth * effects.xs[idx] + halfCellWidth - halfTileWidth;
                                // With tile height 33, nextRandom() % 11 + 5 gives an offset of 5
                                // to 15 pixels below the tile's top.
                                effects.ys[idx] = boardY + cellHeight * effects.ys[idx] + halfCellHeight - halfTileHeight + nextRandom() % (tileHeight - 22) + 5;
                                effects.boxLefts[idx] = effects.xs[idx] - 2;
                                effects.boxTops[idx] = effects.ys[idx] - 2;
                                effects.boxRights[idx] = effects.xs[idx] + 22;
                                effects.boxBottoms[idx] = effects.ys[idx] + 11 + 1;
                            }
                            else
                            {
                                effects.xs[idx] = boardX + cellWidth * effects.xs[idx] + halfCellWidth - halfTileWidth + 5 + nextRandom() % (tileWidth - 11 - 5);
                                effects.ys[idx] = boardY + cellHeight * effects.ys[idx] + halfCellHeight - halfTileHeight;
                                effects.boxLefts[idx] = effects.xs[idx] - 2;
                                effects.boxTops[idx] = effects.ys[idx] - 2;
                                effects.boxRights[idx] = effects.xs[idx] + 11 + 1;
                                effects.boxBottoms[idx] = effects.ys[idx] + 22;
                            }
                        }
                        else
                        if (effects.xs[idx] == 1)
                        {
                            effects.xs[idx] = boardX + cellWidth * effects.xs[idx] + halfCellWidth - halfTileWidth + nextRandom() % (tileWidth - 11);
                            effects.ys[idx] = boardY + cellHeight * effects.ys[idx] + halfCellHeight - halfTileHeight;
                            effects.boxLefts[idx] = effects.xs[idx] - 2;
                            effects.boxTops[idx] = effects.ys[idx] - 2;
                            effects.boxRights[idx] = effects.xs[idx] + 11 + 1;
                            effects.boxBottoms[idx] = effects.ys[idx] + 22;
                        }
                        else
                        if ((nextRandom() & 7) < 4)
                        {
                            effects.xs[idx] = boardX + cellWidth * effects.xs[idx] + halfCellWidth + halfTileWidth - 11;
                            effects.ys[idx] = boardY + cellHeight * effects.ys[idx] + halfCellHeight - halfTileHeight + nextRandom() % (tileHeight - 22) + 5;
                            effects.boxLefts[idx] = effects.xs[idx] - 11;
                            effects.boxTops[idx] = effects.ys[idx] - 2;
                            effects.boxRights[idx] = effects.xs[idx] + 11 + 1;
                            effects.boxBottoms[idx] = effects.ys[idx] + 11 + 1;
                        }
                        else
                        {
                            effects.xs[idx] = boardX + cellWidth * effects.xs[idx] + halfCellWidth - halfTileWidth + nextRandom() % (tileWidth - 11 - 5);
                            effects.ys[idx] = boardY + cellHeight * effects.ys[idx] + halfCellHeight - halfTileHeight;
                            effects.boxLefts[idx] = effects.xs[idx] - 2;
                            effects.boxTops[idx] = effects.ys[idx] - 2;
                            effects.boxRights[idx] = effects.xs[idx] + 11 + 1;
                            effects.boxBottoms[idx] = effects.ys[idx] + 22;
                        }
                    }
                    else
                    if (effects.ys[idx] == 1)
                    {
                        if (effects.xs[idx] == 0)
                        {
                            effects.xs[idx] = boardX + cellWidth * effects.xs[idx] + halfCellWidth - halfTileWidth;
                            effects.ys[idx] = boardY + cellHeight * effects.ys[idx] + halfCellHeight - halfTileHeight + nextRandom() % (tileHeight - 11 - 3);
                            effects.boxLefts[idx] = effects.xs[idx] - 2;
                            effects.boxTops[idx] = effects.ys[idx] - 2;
                            effects.boxRights[idx] = effects.xs[idx] + 22;
                            effects.boxBottoms[idx] = effects.ys[idx] + 11 + 1;
                        }
                        else
                        if (effects.xs[idx] == 1)
                        {
                            int corner;

                            // In the centre cell one of the four tile corners is picked at random,
                            // with a further 0 to 3 pixels of jitter across.
                            if ((corner = nextRandom() & 3) == 0)
                            {
                                effects.xs[idx] = boardX + cellWidth * effects.xs[idx] + halfCellWidth - halfTileWidth - 2 + (nextRandom() & 3);
                                effects.ys[idx] = boardY + cellHeight * effects.ys[idx] + halfCellHeight - halfTileHeight;
                                effects.boxLefts[idx] = effects.xs[idx];
                                effects.boxTops[idx] = effects.ys[idx];
                                effects.boxRights[idx] = effects.xs[idx] + 11 + 6;
                                effects.boxBottoms[idx] = effects.ys[idx] + 11 + 6;
                            }
                            else
                            if (corner == 1)
                            {
                                effects.xs[idx] = boardX + cellWidth * effects.xs[idx] + halfCellWidth + halfTileWidth - 11 - 2 + (nextRandom() & 3);
                                effects.ys[idx] = boardY + cellHeight * effects.ys[idx] + halfCellHeight - halfTileHeight;
                                effects.boxLefts[idx] = effects.xs[idx] - 6;
                                effects.boxTops[idx] = effects.ys[idx];
                                effects.boxRights[idx] = effects.xs[idx] + 11;
                                effects.boxBottoms[idx] = effects.ys[idx] + 11 + 6;
                            }
                            else
                            if (corner == 2)
                            {
                                effects.xs[idx] = boardX + cellWidth * effects.xs[idx] + halfCellWidth - halfTileWidth - 2 + (nextRandom() & 3);
                                effects.ys[idx] = boardY + cellHeight * effects.ys[idx] + halfCellHeight + halfTileHeight - 14;
                                effects.boxLefts[idx] = effects.xs[idx];
                                effects.boxTops[idx] = effects.ys[idx] - 6;
                                effects.boxRights[idx] = effects.xs[idx] + 11 + 6;
                                effects.boxBottoms[idx] = effects.ys[idx] + 11;
                            }
                            else
                            {
                                effects.xs[idx] = boardX + cellWidth * effects.xs[idx] + halfCellWidth + halfTileWidth - 11 - 2 + (nextRandom() & 3);
                                effects.ys[idx] = boardY + cellHeight * effects.ys[idx] + halfCellHeight + halfTileHeight - 14;
                                effects.boxLefts[idx] = effects.xs[idx] - 6;
                                effects.boxTops[idx] = effects.ys[idx] - 6;
                                effects.boxRights[idx] = effects.xs[idx] + 11;
                                effects.boxBottoms[idx] = effects.ys[idx] + 11;
                            }
                        }
                        else
                        {
                            effects.xs[idx] = boardX + cellWidth * effects.xs[idx] + halfCellWidth + halfTileWidth - 11;
                            effects.ys[idx] = boardY + cellHeight * effects.ys[idx] + halfCellHeight - halfTileHeight + nextRandom() % (tileHeight - 11 - 3);
                            effects.boxLefts[idx] = effects.xs[idx] - 11;
                            effects.boxTops[idx] = effects.ys[idx] - 2;
                            effects.boxRights[idx] = effects.xs[idx] + 11 + 1;
                            effects.boxBottoms[idx] = effects.ys[idx] + 11 + 1;
                        }
                    }
                    else
                    if (effects.xs[idx] == 0)
                    {
                        // The bottom row mirrors the top row: pickups hug the left, bottom or
                        // right side of their tile.
                        if ((nextRandom() & 7) < 4)
                        {
                            effects.xs[idx] = boardX + cellWidth * effects.xs[idx] + halfCellWidth - halfTileWidth;
                            effects.ys[idx] = boardY + cellHeight * effects.ys[idx] + halfCellHeight - halfTileHeight + nextRandom() % (tileHeight - 11 - 5);
                            effects.boxLefts[idx] = effects.xs[idx] - 2;
                            effects.boxTops[idx] = effects.ys[idx] - 2;
                            effects.boxRights[idx] = effects.xs[idx] + 22;
                            effects.boxBottoms[idx] = effects.ys[idx] + 11 + 1;
                        }
                        else
                        {
                            effects.xs[idx] = boardX + cellWidth * effects.xs[idx] + halfCellWidth - halfTileWidth + 5 + nextRandom() % (tileWidth - 11 - 5);
                            effects.ys[idx] = boardY + cellHeight * effects.ys[idx] + halfCellHeight + halfTileHeight - 14;
                            effects.boxLefts[idx] = effects.xs[idx] - 2;
                            effects.boxTops[idx] = effects.ys[idx] - 11;
                            effects.boxRights[idx] = effects.xs[idx] + 11 + 1;
                            effects.boxBottoms[idx] = effects.ys[idx] + 11 + 1;
                        }
                    }
                    else
                    if (effects.xs[idx] == 1)
                    {
                        effects.xs[idx] = boardX + cellWidth * effects.xs[idx] + halfCellWidth - halfTileWidth + nextRandom() % (tileWidth - 11);
                        effects.ys[idx] = boardY + cellHeight * effects.ys[idx] + halfCellHeight + halfTileHeight - 14;
                        effects.boxLefts[idx] = effects.xs[idx] - 2;
                        effects.boxTops[idx] = effects.ys[idx] - 11;
                        effects.boxRights[idx] = effects.xs[idx] + 11 + 1;
                        effects.boxBottoms[idx] = effects.ys[idx] + 11 + 1;
                    }
                    else
                    if ((nextRandom() & 7) < 4)
                    {
                        effects.xs[idx] = boardX + cellWidth * effects.xs[idx] + halfCellWidth + halfTileWidth - 11;
                        effects.ys[idx] = boardY + cellHeight * effects.ys[idx] + halfCellHeight - halfTileHeight + nextRandom() % (tileHeight - 11 - 5);
                        effects.boxLefts[idx] = effects.xs[idx] - 11;
                        effects.boxTops[idx] = effects.ys[idx] - 2;
                        effects.boxRights[idx] = effects.xs[idx] + 11 + 1;
                        effects.boxBottoms[idx] = effects.ys[idx] + 11 + 1;
                    }
                    else
                    {
                        effects.xs[idx] = boardX + cellWidth * effects.xs[idx] + halfCellWidth - halfTileWidth + nextRandom() % (tileWidth - 11 - 5);
                        effects.ys[idx] = boardY + cellHeight * effects.ys[idx] + halfCellHeight + halfTileHeight - 14;
                        effects.boxLefts[idx] = effects.xs[idx] - 2;
                        effects.boxTops[idx] = effects.ys[idx] - 11;
                        effects.boxRights[idx] = effects.xs[idx] + 11 + 1;
                        effects.boxBottoms[idx] = effects.ys[idx] + 11 + 1;
                    }
                }

                // Cell of each effect from its pixel position, used for gate jumps. Example: a
                // gate at boardX + 88 + 22 - 8 gives (110 - 8) / 44 = 2.
                effects.cellCols[idx] = (effects.xs[idx] - boardX) / cellWidth;
                effects.cellRows[idx] = (effects.ys[idx] - boardY) / cellHeight;

                // The first two gates get a 12-pixel box around a point 5 pixels in from their
                // corner and become the jump pair.
                if (effects.types[idx] == 6 && gateCount < 2)
                {
                    effects.boxLefts[idx] = effects.xs[idx] + 5 - 6;
                    effects.boxTops[idx] = effects.ys[idx] + 5 - 6;
                    effects.boxRights[idx] = effects.xs[idx] + 5 + 6;
                    effects.boxBottoms[idx] = effects.ys[idx] + 5 + 6;
                    gateEntities[gateCount] = (byte)idx;
                    gateCount++;
                }
            }
        }

        gcAndWait();
        // Music starts before play is entered.
        playTrack(false);
        // currentLevel and currentWorld tell paint which scenery, cursor frame and animation layout to draw.
        currentLevel = levelNumber;
        currentWorld = worldIndex;
        // Play is entered last, so run does not step the level until it is fully built.
        setState(3);
        loading = false;
    }

    final void playTrack(boolean resume)
    {
        sound.play((byte)5, -1, resume);
    }

    /**
     * Drops the per-level images; the pickup and gate sheets in slots 0 and 1 survive when
     * keepPickups is set, since their names do not depend on the world.
     */
    final void releaseLevelImages(boolean keepPickups)
    {
        sprites.spriteImages = null;

        if (!keepPickups)
        {
            images[0] = null;
            images[1] = null;
        }

        images[14] = null;
        images[6] = null;
        images[7] = null;
        images[8] = null;
        images[9] = null;
        images[13] = null;
        gcAndWait();
    }

    /**
     * Loads the current world's images: walker sheets named by spriteIds, terrain, cursor and
     * arrows always, plus background, scenery and animated background at graphicsLevel 1, 2 and 3
     * or more. Returns false when an image cannot be created, and startLevel then does not enter
     * play.
     */
    private boolean loadImages()
    {
        try
        {
            releaseLevelImages(true);
            // Two walker sheets, one per entry of spriteIds; an entry of -1 leaves its sheet null.
            sprites.spriteImages = new Image[2];

            if (images[0] == null)
                images[0] = Image.createImage("/p.png");

            if (images[1] == null)
                images[1] = Image.createImage("/po.png");

            for (int i = 0; i < 2; i++)
                if (sprites.spriteIds[i] != -1)
                    sprites.spriteImages[i] = Image.createImage((new StringBuffer()).append("/s").append(sprites.spriteIds[i]).append(".png").toString());

            images[6] = Image.createImage((new StringBuffer()).append("/la").append(worldIndex).append(".png").toString());
            images[8] = Image.createImage("/d.png");

            // With full alpha and level 4 the alpha-blended arrow sheet is tried first, with the
            // plain one loaded when memory runs out.
            if (graphicsLevel >= 4 && fullAlpha)
                try
                {
                    images[7] = Image.createImage((new StringBuffer()).append("/bra").append(worldIndex).append(".png").toString());
                }
                catch (OutOfMemoryError e)
                {
                    images[7] = Image.createImage((new StringBuffer()).append("/br").append(worldIndex).append(".png").toString());
                }
            else
                images[7] = Image.createImage((new StringBuffer()).append("/br").append(worldIndex).append(".png").toString());

            // Optional layers: running out of memory on one just leaves that slot null, and paint
            // skips or replaces the layer.
            if (graphicsLevel >= 1)
                try
                {
                    images[9] = Image.createImage((new StringBuffer()).append("/bgf").append(worldIndex).append(".png").toString());
                }
                catch (OutOfMemoryError e) { }

            if (graphicsLevel >= 2)
                try
                {
                    images[13] = Image.createImage((new StringBuffer()).append("/ob").append(worldIndex).append(".png").toString());
                }
                catch (OutOfMemoryError e) { }

            if (graphicsLevel >= 3)
                try
                {
                    images[14] = Image.createImage((new StringBuffer()).append("/bg").append(worldIndex).append(".png").toString());
                }
                catch (OutOfMemoryError e) { }

            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        catch (OutOfMemoryError e)
        {
            return false;
        }
    }

    /**
     * Adds points, held between 0 and 999999 so the score always fits the three bytes saveThis
     * writes.
     */
    private void addScore(int points)
    {
        score += points;

        if (score < 0)
        {
            score = 0;
            return;
        }

        if (score > 999999)
            score = 999999;
    }

    /**
     * Draws the current state. During play it layers background, cell backgrounds and terrain,
     * arrows, scenery, cursor, effects, hints, walkers sorted by y, the cursor bounce, the message
     * panel and the HUD; menu states draw the menu on top, and the pause or loading panel comes
     * last.
     */
    protected final void paint(Graphics g)
    {
        if (exiting)
            return;

        // A layout request from showNotify, setState or sizeChanged re-reads the canvas size here
        // before anything is drawn.
        if (needsLayout)
        {
            needsLayout = false;
            updateSize();
        }

        g.setClip(0, 0, canvasWidth, canvasHeight);

        if (state == 0)
        {
            g.setColor(-1);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
        }
        else
        if (state == 1)
        {
            g.setColor(-16777216);
            g.fillRect(0, 0, canvasWidth, canvasHeight);

            // The splash image is centred on a filled screen.
            if (images[4] != null)
            {
                int x = (canvasWidth >> 1) - (images[4].getWidth() >> 1);
                int y = (canvasHeight >> 1) - (images[4].getHeight() >> 1);
                g.drawImage(images[4], x, y, 20);
            }
        }
        else
        if (state == 3 || state == 4 && needsRepaint)
        {
            // The full background is drawn only when needsRepaint is set, since run repaints the
            // play area every pass; in state 4 the board is drawn only then, leaving it still
            // under the menu.
            if (needsRepaint)
            {
                needsRepaint = false;

                if (images[9] != null)
                {
                    // Background tiles line up with the board: the first starts at boardX modulo
                    // the cell size, moved one cell left when non-zero. Example: boardX 22 gives
                    // 22 - 44 = -22, so tiles at -22, 22 and 66 meet the cell edges.
                    int startX = boardX % drawCellW;
                    int startY = boardY % drawCellH;

                    if (startX != 0)
                        startX -= drawCellW;

                    if (startY != 0)
                        startY -= drawCellH;

                    for (int row = 0; row < clipHeight / drawCellH + 2; row++)
                    {
                        int tileY = startY + row * drawCellH;

                        if (tileY > clipHeight)
                            break;

                        for (int col = 0; col < clipWidth / drawCellW + 2; col++)
                        {
                            int tileX = startX + col * drawCellW;

                            if (tileX > clipWidth)
                                break;

                            g.setClip(tileX, tileY, drawCellW, drawCellH);
                            g.drawImage(images[9], tileX, tileY, 20);
                        }
                    }
                }
                else
                {
                    // Without a background image the play area is filled with the world colour
                    // instead.
                    g.setClip(0, 0, clipWidth, clipHeight);
                    g.setColor(bgColor);
                    g.fillRect(0, clipTop, clipWidth, clipHeight);
                }
            }

            // Cell backgrounds, then terrain, each clipped to its cell; images[6] holds the whole
            // 3x3 terrain, so shifting it by column and row times the piece size shows the
            // matching piece.
            if (images[6] != null)
            {
                int left = boardX;
                int top = boardY;

                for (int row = 0; row < 3; row++)
                {
                    int cellY = top + row * cellHeight;
                    int tileY = cellY + (cellWidth - spriteHeight >> 1);

                    for (int col = 0; col < 3; col++)
                    {
                        int cellX = left + col * cellWidth;
                        int tileX = cellX + (cellWidth - spriteWidth >> 1);
                        g.setClip(cellX, cellY, drawCellW, drawCellH);

                        // Animated cell backgrounds come from images[14], frames in two rows of
                        // cells. World 1 takes frames 0 to 2 from the first row and the rest from
                        // the second; other worlds draw images[9] at frame 0, take later frames
                        // from the sheet, and fill with the world colour when either image is
                        // missing.
                        if (currentWorld == 1 && images[14] != null)
                        {
                            if (animFrame < 3)
                                g.drawImage(images[14], cellX - animFrame * drawCellW, cellY, 20);
                            else
                                g.drawImage(images[14], cellX - (animFrame - 3) * drawCellW, cellY - drawCellH, 20);
                        }
                        else
                        if (animFrame != 0 && images[14] != null || images[9] == null)
                        {
                            if (images[9] != null && images[14] != null)
                            {
                                if (currentWorld >= 1)
                                {
                                    if (animFrame < 3)
                                        g.drawImage(images[14], cellX - (animFrame - 1) * drawCellW, cellY, 20);
                                    else
                                        g.drawImage(images[14], cellX - (animFrame - 3) * drawCellW, cellY - drawCellH, 20);
                                }
                                else
                                if (animFrame < 4)
                                    g.drawImage(images[14], cellX - (animFrame - 1) * drawCellW, cellY, 20);
                                else
                                    g.drawImage(images[14], cellX - (animFrame - 4) * drawCellW, cellY - drawCellH, 20);
                            }
                            else
                            {
                                g.setColor(bgColor);
                                g.fillRect(cellX, cellY, drawCellW, drawCellH);
                            }
                        }
                        else
                        {
                            g.drawImage(images[9], cellX, cellY, 20);
                        }

                        // Terrain pieces are centred in their cells.
                        g.setClip(tileX, tileY, spriteWidth, spriteHeight);
                        g.drawImage(images[6], tileX - col * spriteWidth, tileY - row * spriteHeight, 20);
                    }
                }
            }

            // Arrow frames in images[7] are itemWidth wide in the order right, left, down, up;
            // each arrow sits on the edge of its cell that it points to, moved by the world's
            // offsets.
            if (images[7] != null)
            {
                int cell = 0;
                int left = boardX;
                int top = boardY;

                for (int row = 0; row < 3; row++)
                {
                    int cellY = top + row * cellHeight;

                    for (int col = 0; col < 3; col++)
                    {
                        int cellX = left + col * cellWidth;

                        if (cellDirection[cell] == 8)
                        {
                            int x = cellX + (cellWidth - itemWidth >> 1) + itemCenterX;
                            int y = cellY;
                            g.setClip(x, y, itemWidth, itemHeight);
                            g.drawImage(images[7], x - itemWidth * 3, y, 20);
                        }
                        else
                        if (cellDirection[cell] == 4)
                        {
                            int x = cellX + cellWidth - itemWidth + itemRightX;
                            int y = cellY + (cellHeight - itemHeight >> 1) + itemCenterY;
                            g.setClip(x, y, itemWidth, itemHeight);
                            g.drawImage(images[7], x - 0, y, 20);
                        }
                        else
                        if (cellDirection[cell] == 2)
                        {
                            int x = cellX + (cellWidth - itemWidth >> 1) + itemCenterX;
                            int y = cellY + cellHeight - itemHeight + itemBottomY;
                            g.setClip(x, y, itemWidth, itemHeight);
                            g.drawImage(images[7], x - (itemWidth << 1), y, 20);
                        }
                        else
                        if (cellDirection[cell] == 1)
                        {
                            int x = cellX + itemLeftX;
                            int y = cellY + (cellHeight - itemHeight >> 1) + itemCenterY;
                            g.setClip(x, y, itemWidth, itemHeight);
                            g.drawImage(images[7], x - itemWidth, y, 20);
                        }

                        cell++;
                    }
                }
            }

            if (images[13] != null)
            {
                // per-level scenery pieces cut from the object sheet
                int tileLeft = boardX + (cellWidth - spriteWidth >> 1);
                int tileTop = boardY + (cellHeight - spriteHeight >> 1);
                int px;
                int py;

                // Hand-placed pieces for each level; each clip shows one piece of the sheet by
                // offsetting the draw position, and drawRegion with transform 2,
                // Sprite.TRANS_MIRROR, draws a piece mirrored.
                if (currentLevel == 0)
                {
                    px = tileLeft + 0 * cellWidth + 23;
                    py = tileTop + 2 * cellHeight - 10;
                    g.setClip(px, py, 18, 18);
                    g.drawRegion(images[13], 0, 0, 18, 18, 2, px, py, 20);
                    px = tileLeft + 1 * cellWidth - 7;
                    py = tileTop + 0 * cellHeight - 10;
                    g.setClip(px, py, 18, 18);
                    g.drawImage(images[13], px, py, 20);
                    px = tileLeft + 0 * cellWidth + 1;
                    py = tileTop + 1 * cellHeight + 12;
                    g.setClip(px, py, 10, 11);
                    g.drawImage(images[13], px - 31, py, 20);
                    px = tileLeft + 1 * cellWidth + 19;
                    py = tileTop + 2 * cellHeight + 4;
                    g.setClip(px, py, 9, 7);
                    g.drawImage(images[13], px - 31, py - 11, 20);
                    px = tileLeft + 1 * cellWidth + 13;
                    py = tileTop + 0 * cellHeight + 2;
                    g.setClip(px, py, 13, 10);
                    g.drawImage(images[13], px - 18, py, 20);
                }
                else
                if (currentLevel == 1)
                {
                    px = tileLeft + 0 * cellWidth + 19;
                    py = tileTop + 0 * cellHeight - 10;
                    g.setClip(px, py, 18, 18);
                    g.drawRegion(images[13], 0, 0, 18, 18, 2, px, py, 20);
                    px = tileLeft + 2 * cellWidth - 8;
                    py = tileTop + 2 * cellHeight - 9;
                    g.setClip(px, py, 18, 18);
                    g.drawImage(images[13], px, py, 20);
                    px = tileLeft + 2 * cellWidth + 23;
                    py = tileTop + 1 * cellHeight - 8;
                    g.setClip(px, py, 18, 18);
                    g.drawRegion(images[13], 0, 0, 18, 18, 2, px, py, 20);
                    px = tileLeft + 1 * cellWidth + 13;
                    py = tileTop + 2 * cellHeight + 18;
                    g.setClip(px, py, 13, 10);
                    g.drawImage(images[13], px - 18, py, 20);
                    px = tileLeft + 2 * cellWidth + 19;
                    py = tileTop + 0 * cellHeight + 10;
                    g.setClip(px, py, 10, 11);
                    g.drawImage(images[13], px - 31, py, 20);
                    px = tileLeft + 1 * cellWidth + 4;
                    py = tileTop + 1 * cellHeight + 19;
                    g.setClip(px, py, 9, 7);
                    g.drawImage(images[13], px - 31, py - 11, 20);
                }
                else
                if (currentLevel == 2)
                {
                    px = tileLeft + 1 * cellWidth + 23;
                    py = tileTop + 1 * cellHeight - 10;
                    g.setClip(px, py, 18, 18);
                    g.drawRegion(images[13], 0, 0, 18, 18, 2, px, py, 20);
                    px = tileLeft + 0 * cellWidth - 11;
                    py = tileTop + 2 * cellHeight - 2;
                    g.setClip(px, py, 18, 18);
                    g.drawImage(images[13], px, py, 20);
                    px = tileLeft + 1 * cellWidth + 18;
                    py = tileTop + 0 * cellHeight - 8;
                    g.setClip(px, py, 18, 18);
                    g.drawRegion(images[13], 0, 0, 18, 18, 2, px, py, 20);
                    px = tileLeft + 0 * cellWidth + 6;
                    py = tileTop + 0 * cellHeight + 2;
                    g.setClip(px, py, 13, 8);
                    g.drawImage(images[13], px - 18, py - 10, 20);
                    px = tileLeft + 2 * cellWidth + 20;
                    py = tileTop + 1 * cellHeight + 9;
                    g.setClip(px, py, 10, 11);
                    g.drawImage(images[13], px - 31, py, 20);
                    px = tileLeft + 0 * cellWidth + 7;
                    py = tileTop + 2 * cellHeight + 19;
                    g.setClip(px, py, 13, 10);
                    g.drawImage(images[13], px - 18, py, 20);
                }
                else
                if (currentLevel == 3)
                {
                    px = tileLeft + 1 * cellWidth + 6;
                    py = tileTop + 1 * cellHeight + 3;
                    g.setClip(px, py, 8, 8);
                    g.drawImage(images[13], px - 24, py, 20);
                    px = tileLeft + 0 * cellWidth + 10;
                    py = tileTop + 1 * cellHeight + 7;
                    g.setClip(px, py, 9, 8);
                    g.drawImage(images[13], px - 24, py - 8, 20);
                    px = tileLeft + 0 * cellWidth + 13;
                    py = tileTop + 1 * cellHeight + 12;
                    g.setClip(px, py, 9, 8);
                    g.drawImage(images[13], px - 24, py - 8, 20);
                    px = tileLeft + 0 * cellWidth + 29;
                    py = tileTop + 0 * cellHeight + 28;
                    g.setClip(px, py, 12, 16);
                    g.drawImage(images[13], px - 33, py, 20);
                    px = tileLeft + 1 * cellWidth + 35;
                    py = tileTop + 1 * cellHeight + 31;
                    g.setClip(px, py, 12, 16);
                    g.drawRegion(images[13], 33, 0, 12, 16, 2, px, py, 20);
                }
                else
                if (currentLevel == 4)
                {
                    px = tileLeft + 0 * cellWidth + 19;
                    py = tileTop + 1 * cellHeight + 6;
                    g.setClip(px, py, 8, 8);
                    g.drawImage(images[13], px - 24, py, 20);
                    px = tileLeft + 0 * cellWidth + 5;
                    py = tileTop + 2 * cellHeight + 10;
                    g.setClip(px, py, 9, 8);
                    g.drawImage(images[13], px - 24, py - 8, 20);
                    px = tileLeft + 1 * cellWidth + 7;
                    py = tileTop + 2 * cellHeight + 6;
                    g.setClip(px, py, 9, 8);
                    g.drawImage(images[13], px - 24, py - 8, 20);
                    px = tileLeft + 1 * cellWidth + 10;
                    py = tileTop + 1 * cellHeight + 7;
                    g.setClip(px, py, 11, 14);
                    g.drawImage(images[13], px, py, 20);
                    px = tileLeft + 1 * cellWidth - 10;
                    py = tileTop + 1 * cellHeight + 26;
                    g.setClip(px, py, 12, 16);
                    g.drawRegion(images[13], 33, 0, 12, 16, 2, px, py, 20);
                    px = tileLeft + 1 * cellWidth + 34;
                    py = tileTop + 1 * cellHeight + 31;
                    g.setClip(px, py, 12, 16);
                    g.drawImage(images[13], px - 33, py, 20);
                    px = tileLeft + 1 * cellWidth + 28;
                    py = tileTop + 0 * cellHeight + 28;
                    g.setClip(px, py, 12, 16);
                    g.drawRegion(images[13], 33, 0, 12, 16, 2, px, py, 20);
                }
                else
                if (currentLevel == 5)
                {
                    px = tileLeft + 0 * cellWidth + 5;
                    py = tileTop + 2 * cellHeight + 14;
                    g.setClip(px, py, 8, 8);
                    g.drawImage(images[13], px - 24, py, 20);
                    px = tileLeft + 1 * cellWidth + 10;
                    py = tileTop + 0 * cellHeight + 7;
                    g.setClip(px, py, 11, 14);
                    g.drawImage(images[13], px, py, 20);
                    px = tileLeft + 0 * cellWidth + 10;
                    py = tileTop + 1 * cellHeight + 7;
                    g.setClip(px, py, 11, 14);
                    g.drawImage(images[13], px, py, 20);
                    px = tileLeft + 2 * cellWidth + 11;
                    py = tileTop + 1 * cellHeight + 7;
                    g.setClip(px, py, 11, 14);
                    g.drawImage(images[13], px, py, 20);
                    px = tileLeft + 1 * cellWidth + 10;
                    py = tileTop + 2 * cellHeight + 7;
                    g.setClip(px, py, 11, 14);
                    g.drawImage(images[13], px, py, 20);
                    px = tileLeft + 1 * cellWidth + 8;
                    py = tileTop + 1 * cellHeight + 6;
                    g.setClip(px, py, 13, 15);
                    g.drawImage(images[13], px - 11, py, 20);
                    px = tileLeft + 1 * cellWidth + 34;
                    py = tileTop + 0 * cellHeight + 30;
                    g.setClip(px, py, 12, 16);
                    g.drawImage(images[13], px - 33, py, 20);
                }
                else
                if (currentLevel == 6)
                {
                    px = tileLeft + 2 * cellWidth - 4;
                    py = tileTop + 0 * cellHeight - 3;
                    g.setClip(px, py, 13, 13);
                    g.drawImage(images[13], px, py, 20);
                    px = tileLeft + 2 * cellWidth + 23;
                    py = tileTop + 0 * cellHeight - 3;
                    g.setClip(px, py, 13, 13);
                    g.drawRegion(images[13], 0, 0, 13, 13, 2, px, py, 20);
                    px = tileLeft + 2 * cellWidth - 4;
                    py = tileTop + 0 * cellHeight + 23;
                    g.setClip(px, py, 14, 10);
                    g.drawImage(images[13], px - 13, py, 20);
                    px = tileLeft + 2 * cellWidth + 23;
                    py = tileTop + 0 * cellHeight + 23;
                    g.setClip(px, py, 14, 10);
                    g.drawRegion(images[13], 13, 0, 14, 10, 2, px, py, 20);
                    px = tileLeft + 0 * cellWidth - 4;
                    py = tileTop + 1 * cellHeight - 3;
                    g.setClip(px, py, 13, 13);
                    g.drawImage(images[13], px, py, 20);
                    px = tileLeft + 0 * cellWidth + 23;
                    py = tileTop + 1 * cellHeight - 3;
                    g.setClip(px, py, 13, 13);
                    g.drawRegion(images[13], 0, 0, 13, 13, 2, px, py, 20);
                    px = tileLeft + 0 * cellWidth - 4;
                    py = tileTop + 1 * cellHeight + 23;
                    g.setClip(px, py, 14, 10);
                    g.drawImage(images[13], px - 13, py, 20);
                    px = tileLeft + 0 * cellWidth + 23;
                    py = tileTop + 1 * cellHeight + 23;
                    g.setClip(px, py, 14, 10);
                    g.drawRegion(images[13], 13, 0, 14, 10, 2, px, py, 20);
                    px = tileLeft + 1 * cellWidth + 32;
                    py = tileTop + 1 * cellHeight + 32;
                    g.setClip(px, py, 13, 13);

                    // Slow two-frame animation: the frame flips every 256 passes of frameCounter,
                    // about 10 seconds at 40 ms; the second piece uses a different window of the
                    // same 512-pass cycle, so the two do not change together.
                    if ((frameCounter & 0x1ff) < 256)
                        g.drawImage(images[13], px - 27, py, 20);
                    else
                        g.drawImage(images[13], px - 40, py, 20);

                    px = tileLeft + 0 * cellWidth + 34;
                    py = tileTop + 0 * cellHeight + 30;
                    g.setClip(px, py, 13, 13);

                    if ((frameCounter & 0x1ff) >= 128 && (frameCounter & 0x1ff) <= 384)
                        g.drawImage(images[13], px - 40, py, 20);
                    else
                        g.drawImage(images[13], px - 27, py, 20);
                }
                else
                if (currentLevel == 7)
                {
                    px = tileLeft + 2 * cellWidth - 4;
                    py = tileTop + 0 * cellHeight - 3;
                    g.setClip(px, py, 13, 13);
                    g.drawImage(images[13], px, py, 20);
                    px = tileLeft + 2 * cellWidth + 23;
                    py = tileTop + 0 * cellHeight - 3;
                    g.setClip(px, py, 13, 13);
                    g.drawRegion(images[13], 0, 0, 13, 13, 2, px, py, 20);
                    px = tileLeft + 2 * cellWidth - 4;
                    py = tileTop + 0 * cellHeight + 23;
                    g.setClip(px, py, 14, 10);
                    g.drawImage(images[13], px - 13, py, 20);
                    px = tileLeft + 2 * cellWidth + 23;
                    py = tileTop + 0 * cellHeight + 23;
                    g.setClip(px, py, 14, 10);
                    g.drawRegion(images[13], 13, 0, 14, 10, 2, px, py, 20);
                    px = tileLeft + 1 * cellWidth - 4;
                    py = tileTop + 1 * cellHeight - 3;
                    g.setClip(px, py, 13, 13);
                    g.drawImage(images[13], px, py, 20);
                    px = tileLeft + 1 * cellWidth + 23;
                    py = tileTop + 1 * cellHeight - 3;
                    g.setClip(px, py, 13, 13);
                    g.drawRegion(images[13], 0, 0, 13, 13, 2, px, py, 20);
                    px = tileLeft + 1 * cellWidth - 4;
                    py = tileTop + 1 * cellHeight + 23;
                    g.setClip(px, py, 14, 10);
                    g.drawImage(images[13], px - 13, py, 20);
                    px = tileLeft + 1 * cellWidth + 23;
                    py = tileTop + 1 * cellHeight + 23;
                    g.setClip(px, py, 14, 10);
                    g.drawRegion(images[13], 13, 0, 14, 10, 2, px, py, 20);
                    px = tileLeft + 1 * cellWidth + 34;
                    py = tileTop + 1 * cellHeight + 34;
                    g.setClip(px, py, 13, 13);

                    if ((frameCounter & 0x1ff) < 256)
                        g.drawImage(images[13], px - 27, py, 20);
                    else
                        g.drawImage(images[13], px - 40, py, 20);

                    px = tileLeft + 0 * cellWidth + 30;
                    py = tileTop + 1 * cellHeight + 34;
                    g.setClip(px, py, 13, 13);

                    if ((frameCounter & 0x1ff) >= 128 && (frameCounter & 0x1ff) <= 384)
                        g.drawImage(images[13], px - 40, py, 20);
                    else
                        g.drawImage(images[13], px - 27, py, 20);
                }
                else
                if (currentLevel == 8)
                {
                    px = tileLeft + 2 * cellWidth - 4;
                    py = tileTop + 2 * cellHeight - 3;
                    g.setClip(px, py, 13, 13);
                    g.drawImage(images[13], px, py, 20);
                    px = tileLeft + 2 * cellWidth + 23;
                    py = tileTop + 2 * cellHeight - 3;
                    g.setClip(px, py, 13, 13);
                    g.drawRegion(images[13], 0, 0, 13, 13, 2, px, py, 20);
                    px = tileLeft + 2 * cellWidth - 4;
                    py = tileTop + 2 * cellHeight + 23;
                    g.setClip(px, py, 14, 10);
                    g.drawImage(images[13], px - 13, py, 20);
                    px = tileLeft + 2 * cellWidth + 23;
                    py = tileTop + 2 * cellHeight + 23;
                    g.setClip(px, py, 14, 10);
                    g.drawRegion(images[13], 13, 0, 14, 10, 2, px, py, 20);
                    px = tileLeft + 0 * cellWidth - 4;
                    py = tileTop + 1 * cellHeight - 3;
                    g.setClip(px, py, 13, 13);
                    g.drawImage(images[13], px, py, 20);
                    px = tileLeft + 0 * cellWidth + 23;
                    py = tileTop + 1 * cellHeight - 3;
                    g.setClip(px, py, 13, 13);
                    g.drawRegion(images[13], 0, 0, 13, 13, 2, px, py, 20);
                    px = tileLeft + 0 * cellWidth - 4;
                    py = tileTop + 1 * cellHeight + 23;
                    g.setClip(px, py, 14, 10);
                    g.drawImage(images[13], px - 13, py, 20);
                    px = tileLeft + 0 * cellWidth + 23;
                    py = tileTop + 1 * cellHeight + 23;
                    g.setClip(px, py, 14, 10);
                    g.drawRegion(images[13], 13, 0, 14, 10, 2, px, py, 20);
                    px = tileLeft + 1 * cellWidth + 32;
                    py = tileTop + 0 * cellHeight + 32;
                    g.setClip(px, py, 13, 13);

                    if ((frameCounter & 0x1ff) < 256)
                        g.drawImage(images[13], px - 27, py, 20);
                    else
                        g.drawImage(images[13], px - 40, py, 20);

                    px = tileLeft + 0 * cellWidth + 34;
                    py = tileTop + 1 * cellHeight + 34;
                    g.setClip(px, py, 13, 13);

                    if ((frameCounter & 0x1ff) >= 128 && (frameCounter & 0x1ff) <= 384)
                        g.drawImage(images[13], px - 40, py, 20);
                    else
                        g.drawImage(images[13], px - 27, py, 20);
                }
            }

            // The cursor sheet holds five frames side by side; the world picks the frame, and
            // shakeTicks moves it by -2 to +2 pixels each frame drawn.
            if (images[8] != null)
            {
                int x = cursorX - (images[8].getWidth() / 5 >> 1);
                // The cursor's bottom lies a third of its height below the cell centre.
                int y = cursorY - images[8].getHeight() + images[8].getHeight() / 3;

                if (shakeTicks > 0)
                {
                    x = x - 2 + nextRandom() % 5;
                    y = y - 2 + nextRandom() % 5;
                    shakeTicks--;
                }

                g.setClip(x, y, images[8].getWidth() / 5, images[8].getHeight());
                g.drawImage(images[8], x - currentWorld * (images[8].getWidth() / 5), y, 20);
            }

            // Gates use images[1] in 16-pixel frames, everything else images[0] in 11-pixel
            // frames; frames run seven to a row with rows 11 pixels apart, so frame 9 comes from
            // row 1, column 2.
            if (effects.count > 0)
            {
                for (int idx = effects.head; idx < 15 && (effects.nextLinks[idx] & 0xffffff80) != 0; idx = effects.nextLinks[idx] & 0x7f)
                {
                    int x = effects.xs[idx];
                    int y = effects.ys[idx];
                    int sheet;
                    int w;
                    int h;

                    if (effects.types[idx] == 6)
                    {
                        sheet = 1;
                        w = 16;
                        h = 16;
                    }
                    else
                    {
                        sheet = 0;
                        w = 11;
                        h = 11;
                    }

                    g.setClip(x, y, w, h);

                    // Flipped effects are drawn mirrored from the same frame cell with drawRegion.
                    if (effects.flips[idx])
                    {
                        if (effects.frames[idx] < 7)
                            g.drawRegion(images[sheet], w * effects.frames[idx], 0, w, h, 2, x, y, 20);
                        else
                        if (effects.frames[idx] < 14)
                            g.drawRegion(images[sheet], w * (effects.frames[idx] - 7), 11, w, h, 2, x, y, 20);
                        else
                            g.drawRegion(images[sheet], w * (effects.frames[idx] - 14), 22, w, h, 2, x, y, 20);
                    }
                    else
                    if (effects.frames[idx] < 7)
                        g.drawImage(images[sheet], x - w * effects.frames[idx], y, 20);
                    else
                    if (effects.frames[idx] < 14)
                        g.drawImage(images[sheet], x - w * (effects.frames[idx] - 7), y - 11, 20);
                    else
                        g.drawImage(images[sheet], x - w * (effects.frames[idx] - 14), y - 22, 20);
                }
            }

            // On the first level with hints on, each cell shows the keypad digit that turns its
            // arrow.
            if (currentLevel == 0 && hintsOn)
            {
                for (int row = 0; row < 3; row++)
                {
                    for (int col = 0; col < 3; col++)
                        drawPanel(g, boardX + col * cellWidth + (cellWidth >> 1) - 3, boardY + row * cellHeight + (cellHeight >> 1) - 2, 6, 3);
                }

                drawText(g, "1", boardX + 0 * cellWidth + (cellWidth >> 1) - 3, boardY + 0 * cellHeight + (cellHeight >> 1) - 3);
                drawText(g, "2", boardX + 1 * cellWidth + (cellWidth >> 1) - 3, boardY + 0 * cellHeight + (cellHeight >> 1) - 3);
                drawText(g, "3", boardX + 2 * cellWidth + (cellWidth >> 1) - 3, boardY + 0 * cellHeight + (cellHeight >> 1) - 3);
                drawText(g, "7", boardX + 0 * cellWidth + (cellWidth >> 1) - 3, boardY + 2 * cellHeight + (cellHeight >> 1) - 3);
                drawText(g, "8", boardX + 1 * cellWidth + (cellWidth >> 1) - 3, boardY + 2 * cellHeight + (cellHeight >> 1) - 3);
                drawText(g, "9", boardX + 2 * cellWidth + (cellWidth >> 1) - 3, boardY + 2 * cellHeight + (cellHeight >> 1) - 3);
                drawText(g, "4", boardX + 0 * cellWidth + (cellWidth >> 1) - 3, boardY + 1 * cellHeight + (cellHeight >> 1) - 3);
                drawText(g, "5", boardX + 1 * cellWidth + (cellWidth >> 1) - 3, boardY + 1 * cellHeight + (cellHeight >> 1) - 3);
                drawText(g, "6", boardX + 2 * cellWidth + (cellWidth >> 1) - 3, boardY + 1 * cellHeight + (cellHeight >> 1) - 3);
            }

            if (sprites.count > 0)
            {
                // sort by y so lower entities are drawn on top
                int sorted = 0;

                for (int idx = sprites.head; idx < 6 && (sprites.nextLinks[idx] & 0xffffff80) != 0; idx = sprites.nextLinks[idx] & 0x7f)
                {
                    if (sorted != 0)
                    {
                        boolean inserted = false;

                        // Each walker goes before the first one already placed with a larger y,
                        // shifting the rest back one place; equal y keeps list order.
                        for (int pos = 0; pos < sorted; pos++)
                            if (sprites.entities[idx].y < sprites.entities[sprites.drawOrder[pos]].y)
                            {
                                inserted = true;

                                for (int shift = sorted; shift > pos; shift--)
                                    sprites.drawOrder[shift] = sprites.drawOrder[shift - 1];

                                sprites.drawOrder[pos] = (byte)idx;
                                break;
                            }

                        if (!inserted)
                            sprites.drawOrder[sorted] = (byte)idx;
                    }
                    else
                    {
                        sprites.drawOrder[sorted] = (byte)idx;
                    }

                    sorted++;
                }

                for (int pos = 0; pos < sorted; pos++)
                {
                    byte idx = sprites.drawOrder[pos];

                    // Stunned walkers blink: drawn while the low two bits of stunTimer are below
                    // 2, two passes on and two off.
                    if (sprites.spriteImages[sprites.entities[idx].typeIndex] != null && (sprites.entities[idx].stunTimer == 0 || (sprites.entities[idx].stunTimer & 3) < 2))
                    {
                        byte type = sprites.entities[idx].typeIndex;
                        int x = sprites.entities[idx].x - sprites.offsetX[type];
                        int y = sprites.entities[idx].y - sprites.offsetY[type];

                        // A blocked walker shows only the top half of its frame, drawn half a
                        // frame lower, so it looks sunk.
                        if (sprites.entities[idx].blocked)
                            y += sprites.frameHeights[type] >> 1;

                        if (sprites.entities[idx].blocked)
                            g.setClip(x, y, sprites.frameWidths[type], sprites.frameHeights[type] >> 1);
                        else
                            g.setClip(x, y, sprites.frameWidths[type], sprites.frameHeights[type]);

                        // Frame rows: up uses row 2, down row 1, others row 0; left-facing or
                        // flipped walkers use row 0 mirrored.
                        if (sprites.entities[idx].dir != 1 && !sprites.entities[idx].flipped)
                        {
                            if (sprites.entities[idx].dir == 8)
                                g.drawImage(sprites.spriteImages[type], x - sprites.frameWidths[type] * sprites.entities[idx].frame, y - (sprites.frameHeights[type] << 1), 20);
                            else
                            if (sprites.entities[idx].dir == 2)
                                g.drawImage(sprites.spriteImages[type], x - sprites.frameWidths[type] * sprites.entities[idx].frame, y - sprites.frameHeights[type], 20);
                            else
                                g.drawImage(sprites.spriteImages[type], x - sprites.frameWidths[type] * sprites.entities[idx].frame, y, 20);
                        }
                        else
                        {
                            g.drawRegion(sprites.spriteImages[type], sprites.frameWidths[type] * sprites.entities[idx].frame, 0, sprites.frameWidths[type], sprites.frameHeights[type], 2, x, y, 20);
                        }
                    }
                }
            }

            // Cursor bounce while bounceTimer runs, drawn above the walkers.
            if (images[8] != null && bounceTimer > 0L)
            {
                int x = cursorX - (images[8].getWidth() / 5 >> 1);
                int baseY = cursorY - images[8].getHeight() + images[8].getHeight() / 3;
                int phase;
                int y;

                // Bounce height follows bounceTimer % 9: up one pixel per pass for phases 0 to 4,
                // then back down; the frame alternates between 3 and 4 every 4 passes.
                if ((phase = (int)(bounceTimer % 9)) > 4)
                    y = baseY - (images[8].getHeight() >> 1) - 4 + (phase - 4);
                else
                    y = baseY - (images[8].getHeight() >> 1) - phase;

                g.setClip(x, y, images[8].getWidth() / 5, images[8].getHeight());

                if ((bounceTimer & 7L) < 4L)
                    g.drawImage(images[8], x - 3 * (images[8].getWidth() / 5), y, 20);
                else
                    g.drawImage(images[8], x - 4 * (images[8].getWidth() / 5), y, 20);
            }

            // Message panel centred in the play area: get ready during the ready pause, otherwise
            // the loss message picked by lastResult while the restart countdown runs.
            if (readyTimer > 0L)
            {
                int width = measureText(Messages.get("LUMA_MENU_GET_READY"));
                int x = 0 + (clipWidth >> 1) - (width >> 1);
                int y = clipTop + (clipHeight >> 1) - 3;
                drawPanel(g, x, y, width, 7);
                drawText(g, Messages.get("LUMA_MENU_GET_READY"), x, y);
            }
            else
            if (hurtTimer > 0L)
            {
                int width;

                if (lastResult == 1)
                    width = measureText(Messages.get("LUMA_MENU_GLUG_GLUG"));
                else
                    width = measureText(Messages.get("LUMA_MENU_OUCH_OUCH"));

                int x = 0 + (clipWidth >> 1) - (width >> 1);
                int y = clipTop + (clipHeight >> 1) - 3;
                drawPanel(g, x, y, width, 7);

                if (lastResult == 1)
                    drawText(g, Messages.get("LUMA_MENU_GLUG_GLUG"), x, y);
                else
                    drawText(g, Messages.get("LUMA_MENU_OUCH_OUCH"), x, y);
            }

            // The HUD strip is the top 10 pixels; canvases 130 pixels or higher get a coloured bar
            // and text 2 pixels lower.
            g.setClip(0, 0, canvasWidth, 10);
            int barY;

            if (canvasHeight >= 130)
            {
                g.setColor(-14500865);
                g.fillRect(0, 0, canvasWidth, 10);
                barY = 2;
            }
            else
            {
                barY = 0;
            }

            drawText(g, Messages.get("LUMA_MENU_LEVEL"), 18, barY);

            // Positions are fixed pixel offsets matched to the label widths; language 1 moves the
            // numbers 10 pixels right.
            if (language == 1)
                drawNumber(g, currentLevel + 1, 8 + charWidths[25] + 1 + 10 + 15, barY);
            else
                drawNumber(g, currentLevel + 1, 8 + charWidths[25] + 1 + 1 + 15, barY);

            if (language == 1)
            {
                drawText(g, Messages.get("LUMA_MENU_SCORE"), 50, barY);
                drawNumber(g, score, 36 + charWidths[25] + 1 + 15 + 10, barY);
            }
            else
            {
                drawText(g, Messages.get("LUMA_MENU_SCORE"), 43, barY);
                drawNumber(g, score, 36 + charWidths[25] + 1 + 15, barY);
            }

            // The drawn label's size is also recorded as the hit box pointerPressed tests.
            if (state == 3 && canvasHeight >= 130)
            {
                int width = measureText(Messages.get("LUMA_MENU_HASH_MENU"));
                int x = canvasWidth - width;
                drawText(g, Messages.get("LUMA_MENU_HASH_MENU"), x - 2, getHeight() - 10);
                menuBtnLeft = x - 2;
                menuBtnTop = getHeight() - 10;
                menuBtnRight = menuBtnLeft + width - 1;
                menuBtnBottom = menuBtnTop + 7 - 1;
            }
        }

        if (state == 2 || state == 4 || state == 5 || state == 7)
        {
            // Menu modes 2 and 3 always, and 4 to 7 in state 4, draw over what is already there;
            // every other menu gets a full backdrop first.
            if (menu.mode != 2 && menu.mode != 3 && (menu.mode != 4 && menu.mode != 5 && menu.mode != 6 && menu.mode != 7 || state != 4))
            {
                g.setColor(-14500865);
                g.fillRect(0, 0, canvasWidth, canvasHeight);
            }

            menu.paint(g, canvasWidth >> 1, canvasHeight >> 1);
        }

        // The pause panel returns early, so the loading panel never shows over it.
        if (paused)
        {
            int width = measureText(Messages.get("LUMA_MENU_PAUSED"));
            int x = 0 + (clipWidth >> 1) - (width >> 1);
            int y = clipTop + (clipHeight >> 1) - 3;
            drawPanel(g, x, y, width, 7);
            drawText(g, Messages.get("LUMA_MENU_PAUSED"), x, y);
            return;
        }

        if (loading)
        {
            int width = measureText(Messages.get("LUMA_MENU_LOADING"));
            int x = 0 + (clipWidth >> 1) - (width >> 1);
            int y = clipTop + (clipHeight >> 1) - 3;
            drawPanel(g, x, y, width, 7);
            drawText(g, Messages.get("LUMA_MENU_LOADING"), x, y);
        }
    }

    /**
     * Draws s at (x, y) with the bitmap font: space advances 4 pixels, '!' to 'Z' come from
     * images[2] in 7-pixel cells, newline goes back to x and 9 pixels down, and accented capitals
     * come from images[12]. Other characters, lowercase included, are skipped. The text fields are
     * shared with drawNumber.
     */
    final void drawText(Graphics g, String s, int x, int y)
    {
        if (g == null || s == null)
            return;

        glyphAdvance = 0;
        textX = x;
        textY = y;
        textLength = s.length();

        for (numberValue = 0; numberValue < textLength; numberValue++)
        {
            currentChar = s.charAt(numberValue);

            if (currentChar == ' ')
            {
                textX += 4;
            }
            else
            {
                if (currentChar >= '!' && currentChar <= 'Z')
                {
                    if (glyphIndex[currentChar - 33] == -1)
                        continue;

                    glyphAdvance = charWidths[currentChar - 33];
                    currentChar = (char)glyphIndex[currentChar - 33];
                    // Sheet cell to column and row. Example: glyph 30 with 20 glyphs per row is
                    // row 1, column 10, so the sheet is drawn 70 left and 7 up behind a 7x7 clip.
                    glyphRow = currentChar / glyphsPerRow;
                    glyphCol = currentChar - glyphRow * glyphsPerRow;
                    g.setClip(textX, textY, 7, 7);
                    g.drawImage(images[2], textX - glyphCol * 7, textY - glyphRow * 7, 20);
                    // Each glyph advances by its width plus a one-pixel gap.
                    textX += glyphAdvance + 1;
                    continue;
                }

                if (currentChar == '\n')
                {
                    System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>> Sucesssssss ");
                    textX = x;
                    textY += 9;
                    continue;
                }

                // accented capitals come from the taller second font sheet
                if (currentChar >= '\u00C0' && currentChar <= '\u00DC' && glyphIndex[(currentChar - 192) + 58] != -1)
                {
                    // Accented cells are 7 by 11 and drawn 3 pixels higher so the accent stands
                    // above the line; U+00C7, C with cedilla, is clipped 3 pixels taller and
                    // shifted down 3 inside the clip for the cedilla.
                    if (currentChar == '\u00C7')
                    {
                        accentOffsetY = -3;
                        accentHeightExtra = 3;
                        accentShift = 3;
                    }
                    else
                    {
                        accentOffsetY = -3;
                        accentHeightExtra = 0;
                        accentShift = 0;
                    }

                    glyphAdvance = charWidths[(currentChar - 192) + 58];
                    currentChar = (char)glyphIndex[(currentChar - 192) + 58];
                    glyphRow = currentChar / glyphsPerRow;
                    glyphCol = currentChar - glyphRow * glyphsPerRow;
                    g.setClip(textX, textY + accentOffsetY, 7, 11 + accentHeightExtra);
                    g.drawImage(images[12], textX - glyphCol * 7, (textY - glyphRow * 11) + accentOffsetY + accentShift, 20);
                    textX += glyphAdvance + 1;
                }
            }
        }
    }

    /**
     * Draws a non-negative integer in decimal at (x, y) with the same glyphs as drawText; negative
     * values draw nothing. textY first holds the largest power of ten not above the value and
     * textX each digit, before both become the pen position.
     */
    private void drawNumber(Graphics g, int value, int x, int y)
    {
        if (g == null || value < 0)
            return;

        glyphAdvance = 0;
        textLength = 0;
        numberValue = value;

        // Example: 4075 gives 1000, then the digits 4, 0, 7 and 5 as the divisor falls to 100, 10,
        // 1 and 0; zero gives the single digit 0.
        if (numberValue >= 1000000000)
            textY = 1000000000;
        else
        if (numberValue >= 100000000)
            textY = 100000000;
        else
        if (numberValue >= 10000000)
            textY = 10000000;
        else
        if (numberValue >= 1000000)
            textY = 1000000;
        else
        if (numberValue >= 100000)
            textY = 100000;
        else
        if (numberValue >= 10000)
            textY = 10000;
        else
        if (numberValue >= 1000)
            textY = 1000;
        else
        if (numberValue >= 100)
            textY = 100;
        else
        if (numberValue >= 10)
            textY = 10;
        else
            textY = 1;

        while (textY > 0)
        {
            textX = numberValue / textY;
            digitBuffer[textLength] = (char)(48 + textX);
            numberValue -= textX * textY;
            textLength++;
            textY /= 10;
        }

        textX = x;
        textY = y;

        for (numberValue = 0; numberValue < textLength; numberValue++)
        {
            currentChar = digitBuffer[numberValue];
            glyphAdvance = charWidths[currentChar - 33];
            currentChar = (char)glyphIndex[currentChar - 33];
            glyphRow = currentChar / glyphsPerRow;
            glyphCol = currentChar - glyphRow * glyphsPerRow;
            g.setClip(textX, textY, 7, 7);
            g.drawImage(images[2], textX - glyphCol * 7, textY - glyphRow * 7, 20);
            textX += glyphAdvance + 1;
        }
    }

    /**
     * Width in pixels of the widest line of s, using drawText's advances for spaces and '!' to
     * 'Z'; characters without a glyph add nothing and null gives 0. Example: two glyphs of width 6
     * measure (6 + 1) * 2 = 14.
     */
    final int measureText(String s)
    {
        if (s == null)
            return 0;

        int lineWidth = 0;
        int maxWidth = 0;
        int count = s.length();

        char ch;
        for (int pos = 0; pos < count; pos++)
        {
            if ((ch = s.charAt(pos)) == '\n')
            {
                if (lineWidth >= maxWidth)
                    maxWidth = lineWidth;

                lineWidth = 0;
                continue;
            }

            if (ch == ' ')
                lineWidth += 4;
            else
            if (ch >= '!' && ch <= 'Z')
            {
                if (glyphIndex[ch - 33] != -1)
                    lineWidth += charWidths[ch - 33] + 1;
            }
            else
            if (ch >= '\u00C0' && ch <= '\u00DC' && glyphIndex[(ch - 192) + 58] != -1)
                lineWidth += charWidths[(ch - 192) + 58] + 1;
        }

        if (lineWidth >= maxWidth)
            maxWidth = lineWidth;

        return maxWidth;
    }

    /**
     * Two-tone rounded panel behind a text box at (x, y) of size width by height: an outer rim 6 pixels
     * beyond the box and an inner fill 4 pixels beyond it, each clipped to its own rectangle.
     */
    static void drawPanel(Graphics g, int x, int y, int width, int height)
    {
        g.setColor(-16759689);
        g.setClip(x - 6, y - 6, width + 12, height + 12);
        g.fillRoundRect(x - 6, y - 6, width + 12, height + 12, 18, 18);
        g.setColor(-14500865);
        g.setClip(x - 4, y - 4, width + 8, height + 8);
        g.fillRoundRect(x - 4, y - 4, width + 8, height + 8, 12, 12);
    }
}
