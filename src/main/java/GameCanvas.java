/*
 * Runs a canvas game on a 3x3 board of cells, where each cell shows an arrow that the player
 * rotates with keys 1-9 or by tapping. Actors walk from cell to cell. Those whose kind has a high
 * bit in actorPool.occupied (hunters) follow the arrows, shoot and catch. The rest head for an
 * exit marker and fail the level if they leave a cell through a side its arrow does not open. A
 * thread started in showNotify calls updateGame about every 40 ms to move actors, animate effects
 * and switch states. paint draws whatever the shared fields describe. Key and pointer callbacks
 * only set flag bytes, which the next tick consumes. Progress and options live in one 11-byte
 * record that is read at construction and written when a level is advanced, a game is started or
 * the canvas is destroyed.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable
{
    // --- Constants ---
    public static final String[] languageNames = new String[] { "ENGLISH", "FRANÇAIS", "PORTUGUÊS", "ESPAÑOL", "ITALIANO", "DEUTSCH" };

    // Bitmap font: advance width and sheet index per character, starting at '!' (accented letters from index 58)
    public int[]                  glyphWidths         = new int[] { 7, -1, 8, -1, -1, -1, 4, -1, -1, -1, -1, -1, 6, 4, -1, 8, 7, 8, 8, 8, 7, 7, 8, 8, 8, 4, -1, -1, -1, -1, 7, -1, 8, 8, 8, 8, 8, 8, 8, 8, 6, 7, 8, 7, 8, 8, 8, 7, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, -1, -1, 8, 8, 8, 8, 8, 6, 6, 8, 8, -1, 8, 8, 8, 8, 8, 8, -1, -1, 8, 8, 8, 8 };
    /**
     * Runs parallel to glyphWidths with the same indexing: character minus 33 for '!' to 'Z', and
     * character minus 192 plus 58 for the accented range. A -1 marks a character with no glyph;
     * drawText skips it without advancing and textWidth adds nothing for it. Entries from 58 on
     * are positions in the accent sheet images[12]; earlier ones are positions in the 8x8 sheet
     * images[2].
     */
    public int[]                  glyphIndex          = new int[] { 37, -1, 35, -1, -1, -1, 40, -1, -1, -1, -1, -1, 41, 39, -1, 14, 26, 27, 28, 29, 30, 31, 32, 33, 34, 36, -1, -1, -1, -1, 38, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 0, 1, 2, 3, 4, -1, -1, 5, 6, 7, 8, 9, 10, 11, 12, 13, -1, 14, 15, 16, 17, 18, 19, -1, -1, 20, 21, 22, 23 };

    // --- State IDs ---
    private static final int      SPLASH              = 0;
    /**
     * The state values, SPLASH included, are compared with state throughout. MENU, PAUSED, CREDITS
     * and SUBMENU all route input to menu and draw through menu.paint. GAMEPLAY is the only state
     * that ticks actors and effects.
     */
    private static final int      DISCLAIMER          = 1;
    private static final int      MENU                = 2;
    private static final int      GAMEPLAY            = 3;
    private static final int      PAUSED              = 4;
    private static final int      CREDITS             = 5;
    private static final int      SUBMENU             = 7;

    // --- Core References ---
    public Display              display;
    /**
     * The thread that currently owns the tick loop. run leaves its loop as soon as this no longer
     * refers to the running thread, so hideNotify stops the loop by clearing it and showNotify
     * replaces it with a fresh thread.
     */
    private Thread              gameThread;
    private boolean             stopped;               // Set once the canvas is destroyed
    public int                  randomState;           // RNG seed
    /**
     * Language byte handed to menu.buildScreen and to menu screen 12. It is stored in save byte 10 and
     * restored only when loading at boot.
     */
    public byte                 language            = 0;
    public boolean              layoutDirty;           // Layout must be recomputed before the next paint
    public int                  state;                 // Current state ID
    public int                  width;                 // Screen width
    public int                  height;                // Screen height
    public int                  viewX;                 // Visible area
    public int                  viewY;
    public int                  viewW;
    public int                  viewH;

    public int                  stage;                 // Current level (0-8)
    public int                  mapIndex;              // Level shown on screen
    public int                  mapVariant;            // Theme of the level shown on screen
    public boolean              paused;

    public boolean              alphaSupported;        // Display has a full alpha channel
    /**
     * While true, run skips updateGame but keeps its timers running. advanceStage holds it for the
     * whole time it saves and loads the next level, so no tick sees a half-built board.
     */
    public boolean              loading;               // Level change in progress
    public int                  animDelay;             // Ticks between actor animation frames

    public int                  score;
    /**
     * Rebuilt from zero on every gameplay tick by the effect loop. checkPickups is called for an
     * actor only while it is above 0.
     */
    public int                  pickupCount;           // Live pickups and teleporters
    public int                  doorCount;             // Teleporters registered for this level
    /**
     * Effect slot indices of the first two teleporters registered by loadMap, -1 until set.
     * checkPickups reads the other entry to find where an actor lands.
     */
    public byte[]               doorIndices         = new byte[2];

    public int                  introTimer;            // Disclaimer timer (ticks)

    // --- Board layout ---
    public int                  frameCounter;          // Global frame counter
    public int                  boardX;                // Playfield origin X
    public int                  boardY;                // Playfield origin Y
    public int                  cellW;                 // Grid cell width
    public int                  cellH;                 // Grid cell height
    public int                  halfCellW;             //  = cellW / 2
    public int                  halfCellH;             //  = cellH / 2
    public int                  spriteW;               // Walkable area width inside a cell
    public int                  spriteH;               // Walkable area height inside a cell
    public int                  halfSpriteW;           //  = spriteW / 2
    public int                  halfSpriteH;           //  = spriteH / 2
    public int                  bodyW;                 // Arrow sprite width
    public int                  bodyH;                 // Arrow sprite height
    public int                  offsetX1;              // X offset of the right arrow
    public int                  arrowOffLeftX;         // X offset of the left arrow
    public int                  offsetY2;              // Y offset of the down arrow
    public int                  offsetX2;              // X offset of the up/down arrows
    public int                  offsetY3;              // Y offset of the left/right arrows
    public int                  figureW;               // Cell wall tile width
    public int                  figureH;               // Cell wall tile height
    public int                  targetX;               // Exit marker pixel position
    public int                  targetY;
    // Exit cell and the cells it moves to after each rescue
    public int                  targetCol;
    public int                  targetRow;
    public int                  waypoint1Col;
    public int                  waypoint1Row;
    public int                  waypoint2Col;
    public int                  waypoint2Row;
    /**
     * With the constructor's values, an actor arrives when x is strictly within 14px of targetX
     * and y lies strictly between targetY-25 and targetY+4, so the catch area reaches mostly above
     * the exit center.
     */
    public int                  hitRangeX;             // Exit catch range
    public int                  hitRangeY;
    /**
     * Set to 10 on the final rescue and decremented once per paint, not per tick. updateGame waits
     * for it to reach 0 before advancing the stage, so the shake always plays out.
     */
    public int                  shakeTicks;            // Exit marker shake timer

    // --- Input ---
    public byte                 keyLeft;
    /**
     * keyLeft to keyFire are menu flags. keyPressed sets 1, and keyReleased adds 2, or sets plain
     * 2 once bit 4 is set. The menu and disclaimer code test bit 1 and zero the byte after acting,
     * so each press works once.
     */
    public byte                 keyRight;
    public byte                 keyUp;
    public byte                 keyDown;
    public byte                 keyFire;
    /**
     * One byte per keypad cell slot, with keys 1-9 mapping to slots 0-8. Bit 1 means pressed, bit
     * 2 means released, and bit 4 means the tick already consumed this press.
     */
    public byte[]               keyHeld         = new byte[9];
    /**
     * Counts presses consumed since the last release. The tick only triggers a slot while this is
     * below 1, so a held key rotates its arrow exactly once until keyReleased resets it.
     */
    public byte[]               keyRepeat       = new byte[9];
    /**
     * Holds 1 for each cell whose arrow rotates this tick. It is cleared and rebuilt at the start
     * of every gameplay tick, after which the corner-combination rules may move flags between
     * slots.
     */
    public byte[]               moveTriggered   = new byte[9];

    public int                  themeIndex;            // Level theme (0-2)
    public int                  fallbackColor;         // Fill colour when background images are missing
    public byte[]               cellDirs        = new byte[9]; // Current arrow of each cell (1=left, 2=down, 4=right, 8=up)
    public byte[]               cellMask        = new byte[9]; // Allowed arrows of each cell
    public byte                 shotKind;              // Effect spawned by firing actors
    /**
     * Static, so it outlives a single canvas instance. hideNotify sets it and showNotify clears
     * it, and each transition calls sound.scheduleStop exactly once.
     */
    public static boolean       suspended            = false;
    public boolean              redraw;                // Background must be repainted
    /**
     * While true, paint draws the loading panel over everything unless paused. changeState and
     * loadMap set it before slow image loading and force a repaint so it appears at once.
     */
    public boolean              showLoading;

    /**
     * Fixed slots. Slot 2 is the 8x8 font and 12 the accent font. Slots 0 and 1 are the effect
     * sheets, 6 the cell walls, 7 the arrows, 8 the exit marker strip, 9 and 14 the backgrounds
     * and 13 the decorations. Slots 4, 5, 10 and 11 hold state pictures loaded by changeState. Any
     * slot may stay null when loading fails, and paint checks each before use.
     */
    public Image[]              images;
    public ActorPool            actorPool; // Actor slot pool (6 slots)
    public EffectPool           effectPool; // Effect slot pool (15 slots)
    public MenuScreen           menu;
    public MidiPlayer           sound;
    public int                  glyphCols;             // Glyph columns in the font sheet
    public int                  glyphSheetW;           // Font sheet pixel width
    public boolean              musicOn;
    public boolean              sfxOn;
    public byte                 renderQuality;         // Graphics detail level (0-4)
    public boolean              hintsOn;               // Show keypad numbers on the first level
    public BaseApp              app;
    public int                  stepSize;              // Actor step size (px/tick)
    public byte                 fuseTicks;             // Ticks between actor steps
    public byte                 remaining;             // Actors still to bring to the exit
    public long                 freezeTicks;           // "Get ready" timer
    public long                 hurtTicks;             // Level-fail timer
    public int                  flashTicks;            // Credits hold timer
    public long                 blinkTicks;            // Exit marker bounce timer
    public byte                 hitKind;               // Failure type: 0=none, 1=fell off, 2=caught
    public byte                 difficulty;            // Difficulty round
    public int                  animFrame;             // Background animation frame
    public int                  animFrames;            // Background animation frame count
    public int                  tileW;                 // Background tile width
    public int                  tileH;                 // Background tile height
    public byte                 animTick;
    public byte                 animSpeed;

    /**
     * Read from the GMG-Modes and GMG-URL application properties and trimmed. A missing GMG-Modes
     * makes trim throw, which sets gmgMode to "Off" and may leave gmgUrl unset.
     */
    public String               gmgMode;
    public String               gmgUrl;
    /**
     * Holds "ON" or another value from the Cheats property, with "OFF" when the property is
     * absent. Only the exact string "ON" enables the star-key level skip in keyPressed.
     */
    public String               cheatsMode;

    // --- Save / Load ---
    public byte[]               saveData        = new byte[11];
    public int                  recordId;              // Save record ID (0=none)
    public RecordStore          saveStore;
    public boolean              hasSave;               // A saved game can be continued
    /**
     * Set by advanceStage after rounds 1 and 2 and cleared after later rounds. It is stored in
     * save byte 6, and at stage 0 it is what keeps a save counted as continuable.
     */
    public boolean              stageUnlocked;

    // --- "# MENU" tap target ---
    public int                  pauseLeft;
    /**
     * pauseLeft to pauseBottom bound the "# MENU" label. paint rewrites them every gameplay frame
     * on screens at least 181px tall. The -10000 start values keep pointerPressed from matching
     * any real tap before that.
     */
    public int                  pauseTop;
    public int                  pauseRight;
    public int                  pauseBottom;

    // --- Per-tick scratch ---
    public int                  loopIndex;             // Slot loop index
    public int                  nextIndex;             // Linked-list next index
    public int                  cellIndex;             // Flat cell index (row*3+col)
    public int                  cellCenterX;           // Current cell center X
    public int                  cellCenterY;           // Current cell center Y
    /**
     * Reused scratch. It holds the actor's kind in the actor loop, the effect type in the effect
     * loop and the retry counter while rotating arrows, so it means something different in each
     * loop.
     */
    public byte                 kind;
    /**
     * Marks that the current actor or effect is removed at the end of its pass. For actors it also
     * blocks the catch and pickup checks once the actor has already fallen or arrived this tick.
     */
    public boolean              actedThisTick;
    public boolean              hurt;                  // The level failed this tick
    /**
     * Ticks needed to walk half a cell including step delays, computed once per gameplay tick and
     * used for the shoot countdown and the waiting rules.
     */
    public int                  fuseLength;

    // --- Text drawing scratch ---
    public int                  charIndex;
    /**
     * The text fields are shared by drawText and drawNumber instead of being locals. Neither
     * method may be called while the other is running, such as from another thread.
     */
    public int                  textLength;
    public int                  textX;
    public int                  textY;
    public int                  glyphCol;
    public int                  glyphRow;
    public int                  glyphAdvance;
    public char                 glyph;
    /**
     * Digit buffer for drawNumber. An int has at most 10 decimal digits, so 15 slots always
     * suffice.
     */
    public char[]               digits  = new char[15];
    public int                  accentShift;
    public int                  accentShiftY;
    public int                  accentExtraH;          // Extra clip height for accent glyphs
    public String               reservedText;

    /**
     * Sets defaults, reads the app properties, loads the font sheets and the save record, builds
     * the menu with the restored language and starts sound. The tick thread itself is only started
     * later by showNotify.
     */
    public GameCanvas(BaseApp app, Display display)
    {
        hasPointerEvents();
        Runtime.getRuntime();
        this.app = app;
        this.display = display;
        stopped = false;
        paused = false;
        redraw = true;
        state = SPLASH;
        loading = false;
        frameCounter = 0;
        alphaSupported = false;
        showLoading = false;
        // A missing property returns null and trim then throws. The catch turns that into gmgMode
        // "Off" instead of failing construction.
        try
        {
            gmgMode = this.app.getAppProperty("GMG-Modes");
            gmgUrl = this.app.getAppProperty("GMG-URL");
            gmgMode = gmgMode.trim();
            gmgUrl = gmgUrl.trim();
            System.out.println("gmgMode " + gmgMode);
            System.out.println("gmgUrl " + gmgUrl);
        } catch (Exception e)
        {
            System.out.println("Exception " + e);
            gmgMode = "Off";
        }

        try
        {
            cheatsMode = this.app.getAppProperty("Cheats");
            if (cheatsMode == null) cheatsMode = "OFF";
        } catch (Exception e)
        {
            cheatsMode = "OFF";
        }

        // 255 or more alpha levels counts as full alpha. That enables quality 4 and the
        // translucent arrow sheet chosen in loadImages.
        if (display.numAlphaLevels() >= 255)
        {
            alphaSupported = true;
        }
        difficulty = 0;
        musicOn = false;
        sfxOn = true;
        hintsOn = false;

        // Default detail before any save is read: 4 with full alpha, otherwise 3.
        // loadProgress(true) below may replace it with the stored value after clamping.
        if (!alphaSupported)
        {
            renderQuality = 3;
        } else
        {
            renderQuality = 4;
        }

        // Seeds the generator from the clock, so layouts placed by nextRandom differ between
        // launches.
        randomState = (int) System.currentTimeMillis();
        introTimer = 0;
        saveStore = null;
        recordId = 0;
        hasSave = false;
        stageUnlocked = false;
        // Sentinel bounds far off-screen, so a tap before the first gameplay paint cannot hit the
        // menu label.
        pauseLeft = -10000;
        pauseTop = -10000;
        pauseRight = -10000;
        pauseBottom = -10000;

        for (int i = 0; i < 11; i++)
        {
            saveData[i] = 0;
        }
        // Full screen is set before reading the size, so width and height describe the whole
        // display rather than the area left by the title and commands.
        setFullScreenMode(true);
        layoutDirty = true;
        width = getWidth();
        height = getHeight();
        // Fixed geometry: 62px cells make a 186px board, and the 46px walkable square leaves an
        // 8px margin on each side. halfSpriteW of 23 is how far an actor may drift from a cell
        // center before it counts as leaving the cell.
        cellW = 62;
        cellH = 62;
        spriteW = 46;
        spriteH = 46;
        hitRangeX = 14;
        hitRangeY = 25;
        halfCellW = cellW / 2;
        halfCellH = cellH / 2;
        halfSpriteW = spriteW / 2;
        halfSpriteH = spriteH / 2;

        // If a constructor throws, its field stays null and only a stack trace is printed, or
        // nothing on out-of-memory. Later code checks sound and menu for null in most places.
        try
        {
            actorPool = new ActorPool(this);
            effectPool = new EffectPool(this);
            menu = new MenuScreen(this);
            sound = new MidiPlayer(this);

        } catch (Exception e)
        {
            e.printStackTrace();
        } catch (OutOfMemoryError e)
        {
        }
        try
        {
            // Fifteen slots covering every index used by changeState, loadImages and paint.
            images = new Image[15];
        } catch (OutOfMemoryError e)
        {
        }
        // Sets the view to the full screen before any level layout exists; computeLayout refines
        // it per level.
        initLayout();
        themeIndex = 0;
        fallbackColor = 0;

        try
        {
            // Both font sheets load once here and stay for the canvas's lifetime. A failed load
            // leaves the slot null, and the text routines then draw nothing visible.
            images[2] = Image.createImage("/f.png");
            images[3] = Image.createImage("/m.png");
            images[12] = Image.createImage("/f2.png");
        } catch (IOException | OutOfMemoryError e)
        {
        }

        // glyphCols is the sheet width in 8px cells. For example, a 128px sheet gives 16 columns,
        // and glyph 17 then sits in row 1, column 1.
        if (images[2] != null)
        {
            glyphSheetW = images[2].getWidth();
            images[2].getHeight();
            glyphCols = glyphSheetW / 8;
        }
        // fromBoot true restores the option flags as well as progress, before the menu is built
        // from language.
        loadProgress(true);

        if (menu != null)
        {
            menu.buildScreen(language);
        }
        // only a level in progress or a finished round leaves a game to continue
        if ((stage <= 0 || stage > 9) && (stage != 0 || !stageUnlocked))
        {
            // Clears hasSave when there is nothing to resume. For example, stage 0 with stageUnlocked
            // false lands here, while stage 3, or stage 0 after a finished round (stageUnlocked true),
            // keeps the flag set by loadProgress.
            hasSave = false;
        }

        if (sound != null)
        {
            sound.start();
        }

    }

    // Saves progress and releases all resources
    public final void destroy()
    {
        // Saving comes first because it reads fields that are released below. stopped then makes
        // run leave its loop and paint return at once. The pools, menu and sound are released
        // without null checks, so all four must exist.
        saveProgress();
        stopped = true;
        if (saveStore != null)
        {
            try
            {
                saveStore.closeRecordStore();
            } catch (RecordStoreException ignored)
            {
            }
            saveStore = null;
        }
        actorPool.release();
        actorPool = null;
        effectPool.release();
        effectPool = null;
        menu.release();
        menu = null;
        sound.dispose();
        sound = null;
        images = null;
        cellDirs = null;
        cellMask = null;
        doorIndices = null;
        keyHeld = null;
        keyRepeat = null;
        moveTriggered = null;
        glyphIndex = null;
        glyphWidths = null;
        saveData = null;
        digits = null;
        System.gc();
    }

    /**
     * Called when the canvas becomes visible. It undoes a suspension recorded by hideNotify,
     * refreshes the layout and starts a new tick thread.
     */
    public final void showNotify()
    {
        // Resuming after hideNotify clears the flag and hands sound the same scheduleStop call
        // used on suspend. Unlike hideNotify, this path does not check sound for null.
        if (suspended)
        {
            suspended = false;
            sound.scheduleStop(true, true);
        }
        setFullScreenMode(true);
        layoutDirty = true;
        // Each show starts a new thread. An older thread that is still running sees gameThread
        // change at its next check and exits.
        gameThread = new Thread(this);
        gameThread.start();

    }

    public final void hideNotify()
    {
        // Only the first hide in a row stops sound and pauses. Clearing gameThread ends the tick
        // loop at its next condition check, even if the canvas was already suspended.
        if (!suspended)
        {
            suspended = true;
            if (sound != null)
            {
                sound.scheduleStop(true, true);
            }
            pause();
        }
        gameThread = null;
    }

    /*
     Display this canvas as the current screen

     */
    public final void present()
    {
        // Makes this canvas current and forces an immediate paint so the first frame appears
        // before control returns.
        display.setCurrent(this);
        repaint();
        serviceRepaints();
    }

    /**
     * Opens the RecordStore and loads the 11-byte save record.
     * Byte 1 holds difficulty, byte 2 the stage, bytes 3-5 the score (24-bit),
     * byte 6 stageUnlocked; with fromBoot the option flags (bytes 0, 7-10) are restored too.
     */
    public final boolean loadProgress(boolean fromBoot)
    {
        try
        {
            // Created if absent. An open failure leaves saveStore null, so the method returns
            // false and saveProgress later does nothing.
            saveStore = RecordStore.openRecordStore("BnBBC", true);
        } catch (RecordStoreException ignored)
        {
        }

        if (saveStore == null)
        {
            return false;
        }
        try
        {
            // Scans for the first record exactly 11 bytes long and skips records of other sizes.
            // recordId stays 0 when none fits, and 0 then means "add a new record" to
            // saveProgress.
            recordId = 0;
            RecordEnumeration enumd = saveStore.enumerateRecords(null, null, false);
            while (enumd.hasNextElement())
            {
                int nextId = enumd.nextRecordId();
                if (saveStore.getRecordSize(nextId) == 11)
                {
                    if (saveStore.getRecord(nextId, saveData, 0) == 11)
                    {
                        recordId = nextId;
                        break;
                    }
                }
            }
            enumd.destroy();
        } catch (RecordStoreException e)
        {
            e.printStackTrace();
            return false;
        }

        if (recordId == 0)
        {
            return false;
        }

        // advanceStage calls this with false, which reads progress but leaves the current sound,
        // quality, hint and language settings as they are.
        if (fromBoot)
        {
            if (saveData[0] != 0)
            {
                musicOn = true;
            } else
            {
                musicOn = false;
            }

            if (saveData[7] != 0)
            {
                sfxOn = true;
            } else
            {
                sfxOn = false;
            }

            // Clamped to 0..4, or to 0..3 without full alpha. For example, a stored 4 read on a
            // display without full alpha becomes 3, and a negative byte becomes 0.
            renderQuality = saveData[8];
            if (renderQuality < 0)
            {
                renderQuality = 0;
            }
            if (!alphaSupported && renderQuality > 3)
            {
                renderQuality = 3;
            } else if (renderQuality > 4)
            {
                renderQuality = 4;
            }

            if (saveData[9] != 0)
            {
                hintsOn = true;
            } else
            {
                hintsOn = false;
            }

            language = saveData[10];
        }

        difficulty = saveData[1];

        stage = saveData[2];

        // Little-endian 24-bit score. For example, bytes 0x10, 0x27, 0x00 give 0x2710 = 10000.
        // Masking with 0xFF keeps bytes above 127 from sign-extending.
        score = saveData[3] & 0xFF | (saveData[4] & 0xFF) << 8 | (saveData[5] & 0xFF) << 16;

        if (saveData[6] != 0)
        {
            stageUnlocked = true;
        } else
        {
            stageUnlocked = false;
        }

        // A record was found and read, so there is a game to continue; the constructor may still
        // clear this when the stage is not resumable.
        hasSave = true;
        return true;
    }

    /**
     * Writes the current progress and option flags into the save buffer and
     * commits it to the RecordStore.
     */
    private void saveProgress()
    {
        // Without an open store there is nowhere to write, so the call is silently skipped.
        if (saveStore == null)
        {
            return;
        }

        // Bytes 1, 2, 6, 8, 9 and 10 mirror the fields read by loadProgress. Stage is cast to a
        // byte, which is enough for 0..9.
        saveData[1] = difficulty;
        saveData[2] = (byte) stage;

        // The score is clamped to 999999, which needs 20 bits, so three bytes always hold it. For
        // example, 10000 is stored as 0x10, 0x27, 0x00.
        saveData[3] = (byte) (score & 0xFF);
        saveData[4] = (byte) ((score & 0xFF00) >> 8);
        saveData[5] = (byte) ((score & 0xFF0000) >> 16);

        if (stageUnlocked)
        {
            saveData[6] = 1;
        } else
        {
            saveData[6] = 0;
        }

        saveData[8] = renderQuality;

        if (hintsOn)
        {
            saveData[9] = 1;
        } else
        {
            saveData[9] = 0;
        }

        saveData[10] = language;

        if (musicOn)
        {
            saveData[0] = 1;
        } else
        {
            saveData[0] = 0;
        }

        if (sfxOn)
        {
            saveData[7] = 1;
        } else
        {
            saveData[7] = 0;
        }

        try
        {
            // The first save appends a record and remembers its id; later saves overwrite that
            // same record, so the store never grows past one game record.
            if (recordId == 0)
            {
                recordId = saveStore.addRecord(saveData, 0, 11);
            } else
            {
                saveStore.setRecord(recordId, saveData, 0, 11);
            }
        } catch (RecordStoreException e)
        {
            e.printStackTrace();
            return;
        }

        // Marks the game as resumable once a record exists. newGame clears the flag again right
        // after its own save.
        if (recordId != 0)
        {
            hasSave = true;
        }
    }

    // Linear congruential generator, returns 0..32767
    public final int nextRandom()
    {
        // Int overflow wraps, which the generator relies on. Bits 16-30 of the new state are
        // returned, so a call like nextRandom() % 4 gives 0..3, and 1 << that gives one direction
        // bit.
        randomState = randomState * 1103515245 + 12345;
        return randomState >> 16 & 0x7fff;
    }

    /**
     * Tick loop: one updateGame per pass, then timer updates and a sleep to keep a 40 ms frame. It
     * ends when the canvas is destroyed or another thread replaces gameThread.
     */
    public final void run()
    {
        Thread currentThread = Thread.currentThread();
        long timeA;
        long timeB;
        // Checking the thread identity lets showNotify and hideNotify retire a loop without
        // interrupting it.
        while (!stopped && (currentThread == gameThread))
        {
            timeA = System.currentTimeMillis();
            // Paused or loading skips the update but not the timers below. An exception from one
            // tick is printed and the next tick runs normally.
            if (!paused && !loading)
            {
                try
                {
                    updateGame();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
            timeB = System.currentTimeMillis();
            int timeDiff = (int) (timeB - timeA);

            // These timers advance here rather than in updateGame, so they keep counting while
            // paused or loading. A pause therefore does not freeze the "get ready" or fail
            // countdowns.
            if (state == GAMEPLAY)
            {
                if (freezeTicks > 0)
                {
                    freezeTicks--;
                }
                if (blinkTicks > 0)
                {
                    blinkTicks--;
                    redraw = true;
                }
                if (hurtTicks > 0)
                {
                    hurtTicks--;
                    redraw = true;
                    // When the 60-tick fail timer set in updateGame runs out, the level restarts
                    // through retryLevel.
                    if (hurtTicks <= 0)
                    {
                        retryLevel();
                    }
                }
            } else if (state == MENU && menu != null && menu.firstDraw)
            {
                // The menu slides in at 2px per tick until it reaches savedY, then firstDraw ends
                // the animation.
                menu.slideY = menu.slideY - 2;
                if (menu.slideY <= menu.savedY)
                {
                    menu.slideY = menu.savedY;
                    menu.firstDraw = false;
                }
            } else if (state == CREDITS && flashTicks > 0)
            {
                flashTicks--;
            }
            // Sleeps for the rest of a 40 ms frame, giving about 25 ticks per second. A tick that
            // took 40 ms or more, including its synchronous paint, starts the next one
            // immediately.
            if (timeDiff < 40)
            {
                try
                {
                    Thread.sleep(40 - timeDiff);
                } catch (Exception ignored)
                {
                }
            }
            // Counts passes, paused or not; paint uses the low 9 bits to time decoration frames.
            frameCounter++;
        }
    }

    /**
     * Requests a GC pass then yields briefly.
     */
    private static void collectGarbage()
    {
        // The short sleep gives the collector a moment to run before large images are allocated
        // again.
        System.gc();
        try
        {
            Thread.sleep(10L);
        } catch (Exception exception)
        {
        }
    }

    /**
     * Switches to another state, loading the images it needs and
     * releasing the ones it does not.
     *
     * @return false if the disclaimer image could not be loaded
     */
    public final boolean changeState(int nextState)
    {
        int old;
        // Entering the credits stops sound through scheduleStop before its picture loads.
        if (nextState == CREDITS && sound != null)
        {
            sound.scheduleStop(true, true);
        }
        old = state;
        // The disclaimer needs its picture. Returning false lets SPLASH fall through to SUBMENU,
        // and state is not changed on that path.
        if (nextState == DISCLAIMER)
        {
            try
            {
                images[4] = Image.createImage("/seclub.org");
            } catch (IOException | OutOfMemoryError e)
            {
            }
            introTimer = 0;
            if (images[4] == null)
            {
                return false;
            }
        } else if (nextState != MENU && nextState != CREDITS && nextState != SUBMENU)
        {
            // GAMEPLAY loads nothing here because loadMap already did; PAUSED opens menu screen 2,
            // which paint draws over the game.
            if (nextState == PAUSED)
            {
                menu.showScreen((byte) 2, (byte) 0);
            }
        } else
        {
            // show the loading overlay, except when coming from the disclaimer
            if (old != DISCLAIMER)
            {
                showLoading = true;
                repaint();
                serviceRepaints();
            }
            // A real state change drops the previous menu picture and collects first, so two
            // pictures never occupy slot 5 at once.
            if (state != nextState)
            {
                images[5] = null;
                collectGarbage();
            }

            // Only the main menu also needs the image in slot 10.
            if (nextState == MENU)
            {
                try
                {
                    images[10] = Image.createImage("/lg.png");
                } catch (IOException | OutOfMemoryError e)
                {
                }
            }
            try
            {
                images[4] = Image.createImage("/mb.png");
            } catch (IOException | OutOfMemoryError e)
            {
            }
            try
            {
                if (nextState == MENU)
                {
                    images[5] = Image.createImage("/mi.png");
                } else if (nextState == CREDITS)
                {
                    images[5] = Image.createImage("/gc.png");
                }
                if (nextState == MENU || nextState == SUBMENU)
                {
                    images[11] = Image.createImage("/fl.png");
                }

            } catch (IOException | OutOfMemoryError e)
            {

            }
            // Screen 1 is the main menu, 11 the credits, and 12 the SUBMENU built with the current
            // language.
            if (nextState == MENU)
            {
                menu.showScreen((byte) 1, (byte) 0);
            } else if (nextState == CREDITS)
            {
                // The credits hold for 60 ticks, about 2.4 s at 40 ms, but only when their picture
                // loaded; otherwise they can be left at once.
                if (images[5] != null)
                {
                    flashTicks = 60;
                } else
                {
                    flashTicks = 0;
                }

                menu.showScreen((byte) 11, (byte) 0);
            } else
            {
                menu.showScreen((byte) 12, language);
            }

            showLoading = false;
        }

        // Only the disclaimer and menu states keep slots 4, 5 and 10, and slot 11 survives only in
        // MENU and SUBMENU. Everything else frees them before gameplay images are used.
        if (nextState != MENU && nextState != DISCLAIMER && nextState != CREDITS && nextState != SUBMENU)
        {
            images[4] = null;
            images[5] = null;
            images[10] = null;
        }
        if (nextState != MENU && nextState != SUBMENU)
        {
            images[11] = null;
        }
        collectGarbage();
        // state switches only after the images above are loaded or freed. Refreshing the layout
        // and clearing input keep a key held across the switch from acting in the new state.
        state = nextState;

        layoutDirty = true;
        resetInput();
        return true;
    }

    /**
     * One tick of the current state. It runs the splash and disclaimer flow, passes menu keys to
     * menu, or in gameplay rotates arrows, moves actors and effects and decides success or
     * failure. It ends by requesting a repaint.
     */
    private void updateGame()
    {
        // SPLASH lasts a single tick: it goes to the disclaimer, or straight to SUBMENU when the
        // disclaimer image is missing.
        if (state == SPLASH)
        {
            if (!changeState(DISCLAIMER))
            {
                changeState(SUBMENU);
            }

        } else if (state == DISCLAIMER)
        {
            introTimer++;
            // Leaves after 50 ticks, about 2 s, or on fire once more than 5 ticks have passed.
            // Fire pressed earlier is ignored but stays set until it counts.
            if (introTimer > 50 || introTimer > 5 && (keyFire & 1) == 1)
            {
                keyFire = 0;
                changeState(SUBMENU);
            }
        } else if (state == MENU || state == PAUSED || state == CREDITS || state == SUBMENU)
        {
            // Only one menu key is handled per tick, with up checked before down and down before
            // fire. Each flag is zeroed, so one press moves the menu once.
            if ((keyUp & 1) == 1)
            {
                keyUp = 0;
                menu.onKey(true, false, false);
            } else if ((keyDown & 1) == 1)
            {
                keyDown = 0;
                menu.onKey(false, true, false);
            } else if ((keyFire & 1) == 1)
            {
                keyFire = 0;
                menu.onKey(false, false, true);
            }
        } else if (state == GAMEPLAY)
        {
            // Reset every tick; any failure below sets it again, and it later starts the fail
            // timer.
            hurt = false;
            // During the freeze all key state is wiped each tick, so presses made then never
            // rotate arrows.
            if (freezeTicks > 0)
            {
                resetInput();
            }

            // edge-detect presses of the nine cell keys
            for (loopIndex = 0; loopIndex < 9; loopIndex++)
            {
                moveTriggered[loopIndex] = 0;
                if ((keyHeld[loopIndex] & 1) == 1)
                {
                    // For example, a fresh press (1) with keyRepeat 0 triggers, sets keyRepeat to
                    // 1 and marks bit 4 (giving 5), and later ticks skip it until keyReleased
                    // resets keyRepeat. A press already released within the same tick (1|2 = 3)
                    // triggers and clears the slot instead.
                    if (keyRepeat[loopIndex] < 1)
                    {
                        keyRepeat[loopIndex] = (byte) (keyRepeat[loopIndex] + 1);
                        if ((keyHeld[loopIndex] & 2) == 2)
                        {
                            keyHeld[loopIndex] = 0;
                        } else
                        {
                            keyHeld[loopIndex] = (byte) (keyHeld[loopIndex] | 4);
                        }
                        moveTriggered[loopIndex] = 1;
                    }
                }
            }

            // two edge keys pressed together select the corner cell between them
            if (moveTriggered[1] > 0 && moveTriggered[3] > 0)
            {
                // Slots are row-major: keys 2 and 4 together rotate cell 0, the top-left corner,
                // instead of the top and left edge cells. The other three rules do the same for
                // the remaining corners.
                moveTriggered[1] = 0;
                moveTriggered[3] = 0;
                moveTriggered[0] = 1;
            }
            if (moveTriggered[1] > 0 && moveTriggered[5] > 0)
            {
                moveTriggered[1] = 0;
                moveTriggered[5] = 0;
                moveTriggered[2] = 1;
            }
            if (moveTriggered[7] > 0 && moveTriggered[3] > 0)
            {
                moveTriggered[7] = 0;
                moveTriggered[3] = 0;
                moveTriggered[6] = 1;
            }
            if (moveTriggered[7] > 0 && moveTriggered[5] > 0)
            {
                moveTriggered[7] = 0;
                moveTriggered[5] = 0;
                moveTriggered[8] = 1;
            }

            // rotate each selected cell's arrow to the next allowed direction
            for (loopIndex = 0; loopIndex < 9; loopIndex++)
            {
                if (moveTriggered[loopIndex] > 0)
                {
                    if (sound != null)
                    {
                        sound.playEffect((byte) 4, 0);
                    }
                    // A right shift rotates the arrow, wrapping 1 to 8: up 8 → right 4 → down 2 →
                    // left 1 → up. Directions missing from cellMask are skipped. For example, cell
                    // 0 (mask 6) pointing down turns to left, which fails, wraps to up, which
                    // fails, and settles on right. The five-try cap stops an empty mask from
                    // looping forever.
                    cellDirs[loopIndex] = (byte) (cellDirs[loopIndex] >> 1);
                    if (cellDirs[loopIndex] == 0)
                    {
                        cellDirs[loopIndex] = 8;
                    }
                    kind = 0;
                    while ((cellMask[loopIndex] & cellDirs[loopIndex]) == 0)
                    {
                        cellDirs[loopIndex] = (byte) (cellDirs[loopIndex] >> 1);
                        if (cellDirs[loopIndex] == 0)
                        {
                            cellDirs[loopIndex] = 8;
                        }
                        kind++;
                        if (kind > 4)
                        {
                            break;
                        }
                    }
                }
            }

            // move every actor while the level is running; after a catch only animate the catcher
            if (actorPool.count > 0 && hitKind == 0)
            {
                // For example, fuseTicks 3, halfCellW 31 and stepSize 1 give (3 + 1) × (31 + 1) =
                // 128 ticks. The shoot countdown and the waiting rules scale with this value.
                fuseLength = (fuseTicks + 1) * (halfCellW / stepSize + 1);
                // Walks the pool's linked list. A slot is live while its link has a bit above the
                // low 7 set, and the low 7 bits name the next slot. The walk stops at a dead link
                // or at index 6.
                for (loopIndex = actorPool.head; loopIndex < 6 && (actorPool.links[loopIndex] & ~0x7F) != 0; loopIndex = nextIndex)
                {
                    // Read before the body runs, because recycle at the end of the pass may relink
                    // this slot.
                    nextIndex = actorPool.links[loopIndex] & 0x7f;

                    actedThisTick = false;
                    kind = actorPool.actors[loopIndex].kind;

                    // The cell comes from the pixel position by integer division. For example, x =
                    // boardX + 100 gives column 1 with 62px cells, and positions left of the board
                    // give 0 or negative values.
                    actorPool.actors[loopIndex].col = (actorPool.actors[loopIndex].x - boardX) / cellW;
                    actorPool.actors[loopIndex].row = (actorPool.actors[loopIndex].y - boardY) / cellH;

                    // Flat cell index, the same order as cellDirs, cellMask and the keypad slots.
                    cellIndex = actorPool.actors[loopIndex].row * 3 + actorPool.actors[loopIndex].col;
                    // cellCenterX and cellCenterY give the center of the actor's current cell; movement
                    // below drifts toward it on the cross axis.
                    cellCenterX = actorPool.actors[loopIndex].col * cellW + boardX + halfCellW;
                    cellCenterY = actorPool.actors[loopIndex].row * cellH + boardY + halfCellH;

                    // flicker only lasts while the "get ready" freeze runs
                    if (actorPool.actors[loopIndex].flicker > 0)
                    {
                        if (freezeTicks <= 0)
                        {
                            actorPool.actors[loopIndex].flicker = 0;
                        } else
                        {
                            actorPool.actors[loopIndex].flicker--;
                        }
                    }

                    // shooting countdown: spawns effects at 2/5, 3/5 and 4/5 of its length
                    if (actorPool.actors[loopIndex].shootTimer > 1)
                    {
                        actorPool.actors[loopIndex].shootTimer--;
                        // For example, with shootLength 96, effects spawn when 76, 57 and 38 ticks
                        // remain (96 / 5 = 19, times 4, 3 and 2). The sound plays only at the
                        // first of these, and the countdown stops at 1.
                        if (actorPool.actors[loopIndex].shootTimer == actorPool.actors[loopIndex].shootLength / 5 * 2 || actorPool.actors[loopIndex].shootTimer == actorPool.actors[loopIndex].shootLength / 5 * 3 || actorPool.actors[loopIndex].shootTimer == actorPool.actors[loopIndex].shootLength / 5 * 4)
                        {
                            if (actorPool.actors[loopIndex].shootTimer == actorPool.actors[loopIndex].shootLength / 5 * 4 && sound != null)
                            {
                                sound.playEffect((byte) 3, 0);
                            }
                            // Vertical movers jitter the effect's x by -1..+1 and horizontal
                            // movers jitter y. The last argument is passed as 1 for vertical and 0
                            // for horizontal.
                            if (actorPool.actors[loopIndex].direction == 8 || actorPool.actors[loopIndex].direction == 2)
                            {
                                effectPool.spawn(shotKind, actorPool.actors[loopIndex].x - 7 - 1 + nextRandom() % 3, actorPool.actors[loopIndex].y - 7, false, 1);
                            } else
                            {
                                effectPool.spawn(shotKind, actorPool.actors[loopIndex].x - 7, actorPool.actors[loopIndex].y - 7 - 1 + nextRandom() % 3, false, 0);
                            }
                        }
                    }

                    // count down the step delay, else decide and move
                    if (actorPool.actors[loopIndex].delay > 0)
                    {
                        actorPool.actors[loopIndex].delay--;
                    } else if (actorPool.actors[loopIndex].delay <= 0)
                    {
                        // No direction yet means choose one now and remember the starting cell.
                        // animState 0 makes updateAnimation pick the walking animation for the new
                        // direction later in this pass.
                        if (actorPool.actors[loopIndex].direction <= 0)
                        {
                            chooseDirection(kind, loopIndex, cellIndex, fuseLength);
                            actorPool.actors[loopIndex].startCol = actorPool.actors[loopIndex].col;
                            actorPool.actors[loopIndex].startRow = actorPool.actors[loopIndex].row;
                            actorPool.actors[loopIndex].animState = 0;
                            actorPool.actors[loopIndex].moving = false;
                        } else if (actorPool.actors[loopIndex].moving == false && (actorPool.occupied[kind] & ~0x7F) == 0 && actorPool.actors[loopIndex].delay == 0 && isBlocked(loopIndex, actorPool.actors[loopIndex].nextCol, actorPool.actors[loopIndex].nextRow))
                        {
                            // A non-hunter about to start (not moving, delay exactly 0) drops its
                            // direction when a hunter occupies or is heading into its next cell,
                            // so it chooses again on the next tick.
                            actorPool.actors[loopIndex].direction = 0;
                        } else if (actorPool.actors[loopIndex].moving == false && (actorPool.occupied[kind] & ~0x7F) == 0 && actorPool.actors[loopIndex].delay == 0 && isFleeBlocked(actorPool.actors[loopIndex].col, actorPool.actors[loopIndex].row, actorPool.actors[loopIndex].direction))
                        {
                            // The same applies when a hunter moving inside the actor's own cell is
                            // already past the center toward the chosen side.
                            actorPool.actors[loopIndex].direction = 0;
                        } else if (freezeTicks <= 0 && actorPool.actors[loopIndex].animState != 0)
                        {
                            // Steps only after the freeze has ended and once updateAnimation has given
                            // the actor an animation; actors with animState 0 stand still for this
                            // pass.
                            actorPool.actors[loopIndex].moving = true;
                            // step along the movement axis and drift toward the cell center on the other
                            if (actorPool.actors[loopIndex].direction == 8)
                            {
                                actorPool.actors[loopIndex].y = actorPool.actors[loopIndex].y - stepSize;
                                if (actorPool.actors[loopIndex].x < cellCenterX)
                                {
                                    actorPool.actors[loopIndex].x++;
                                } else if (actorPool.actors[loopIndex].x > cellCenterX)
                                {
                                    actorPool.actors[loopIndex].x--;
                                }
                                // Each step resets the delay to fuseTicks. A hunter then waits one
                                // tick less than that, or two ticks more while halfHidden, so
                                // hunters slow down while crossing a closed edge.
                                actorPool.actors[loopIndex].delay = fuseTicks;
                                if ((actorPool.occupied[kind] & ~0x7F) != 0)
                                {
                                    if (actorPool.actors[loopIndex].halfHidden == false)
                                    {
                                        actorPool.actors[loopIndex].delay--;
                                    } else
                                    {
                                        actorPool.actors[loopIndex].delay = actorPool.actors[loopIndex].delay + 2;
                                    }
                                }
                            } else if (actorPool.actors[loopIndex].direction == 1)
                            {
                                actorPool.actors[loopIndex].x = actorPool.actors[loopIndex].x - stepSize;
                                if (actorPool.actors[loopIndex].y < cellCenterY)
                                {
                                    actorPool.actors[loopIndex].y++;
                                } else if (actorPool.actors[loopIndex].y > cellCenterY)
                                {
                                    actorPool.actors[loopIndex].y--;
                                }
                                actorPool.actors[loopIndex].delay = fuseTicks;
                                if ((actorPool.occupied[kind] & ~0x7F) != 0)
                                {
                                    if (actorPool.actors[loopIndex].halfHidden == false)
                                    {
                                        actorPool.actors[loopIndex].delay--;
                                    } else
                                    {
                                        actorPool.actors[loopIndex].delay = actorPool.actors[loopIndex].delay + 2;
                                    }
                                }
                            } else if (actorPool.actors[loopIndex].direction == 2)
                            {
                                actorPool.actors[loopIndex].y = actorPool.actors[loopIndex].y + stepSize;
                                if (actorPool.actors[loopIndex].x < cellCenterX)
                                {
                                    actorPool.actors[loopIndex].x++;
                                } else if (actorPool.actors[loopIndex].x > cellCenterX)
                                {
                                    actorPool.actors[loopIndex].x--;
                                }
                                actorPool.actors[loopIndex].delay = fuseTicks;
                                if ((actorPool.occupied[kind] & ~0x7F) != 0)
                                {
                                    if (actorPool.actors[loopIndex].halfHidden == false)
                                    {
                                        actorPool.actors[loopIndex].delay--;
                                    } else
                                    {
                                        actorPool.actors[loopIndex].delay = actorPool.actors[loopIndex].delay + 2;
                                    }
                                }
                            } else if (actorPool.actors[loopIndex].direction == 4)
                            {
                                actorPool.actors[loopIndex].x = actorPool.actors[loopIndex].x + stepSize;
                                if (actorPool.actors[loopIndex].y < cellCenterY)
                                {
                                    actorPool.actors[loopIndex].y++;
                                } else if (actorPool.actors[loopIndex].y > cellCenterY)
                                {
                                    actorPool.actors[loopIndex].y--;
                                }
                                actorPool.actors[loopIndex].delay = fuseTicks;
                                if ((actorPool.occupied[kind] & ~0x7F) != 0)
                                {
                                    if (actorPool.actors[loopIndex].halfHidden == false)
                                    {
                                        actorPool.actors[loopIndex].delay--;
                                    } else
                                    {
                                        actorPool.actors[loopIndex].delay = actorPool.actors[loopIndex].delay + 2;
                                    }
                                }
                            }

                            // still in the starting cell, or reached the center of a new one
                            if (actorPool.actors[loopIndex].col == actorPool.actors[loopIndex].startCol && actorPool.actors[loopIndex].row == actorPool.actors[loopIndex].startRow)
                            {
                                // A hunter still in its starting cell stops within 7px of the
                                // center when the arrow has turned away from both its heading and
                                // the side it came from. direction 0 makes it read the arrow
                                // again.
                                if ((actorPool.occupied[kind] & ~0x7F) != 0)
                                {
                                    if (cellDirs[cellIndex] != actorPool.actors[loopIndex].direction && cellDirs[cellIndex] != actorPool.actors[loopIndex].cameFrom)
                                    {
                                        if (actorPool.actors[loopIndex].x > cellCenterX - 7 && actorPool.actors[loopIndex].x < cellCenterX + 7 && actorPool.actors[loopIndex].y > cellCenterY - 7 && actorPool.actors[loopIndex].y < cellCenterY + 7)
                                        {
                                            actorPool.actors[loopIndex].direction = 0;
                                        }
                                    }
                                }
                            } else if (actorPool.actors[loopIndex].x > cellCenterX - 2 && actorPool.actors[loopIndex].x < cellCenterX + 2 && actorPool.actors[loopIndex].y > cellCenterY - 2 && actorPool.actors[loopIndex].y < cellCenterY + 2)
                            {
                                // Within 2px of a new cell's center, it keeps its heading as
                                // lastDirection for chooseDirection and clears the trip state and
                                // shoot countdown.
                                actorPool.actors[loopIndex].lastDirection = actorPool.actors[loopIndex].direction;
                                actorPool.actors[loopIndex].cameFrom = 0;
                                actorPool.actors[loopIndex].direction = 0;
                                actorPool.actors[loopIndex].shootTimer = 0;
                            }

                            // left the walkable area through a closed side
                            if (actorPool.actors[loopIndex].x < cellCenterX - halfSpriteW && cellDirs[cellIndex] != 1 || actorPool.actors[loopIndex].x > cellCenterX + halfSpriteW && cellDirs[cellIndex] != 4 || actorPool.actors[loopIndex].y < cellCenterY - halfSpriteH && cellDirs[cellIndex] != 8 || actorPool.actors[loopIndex].y > cellCenterY + halfSpriteH && cellDirs[cellIndex] != 2)
                            {
                                // A non-hunter beyond the walkable square on a side its cell's
                                // arrow does not open fails the level with a splash effect chosen
                                // by theme and is removed. A hunter there is only drawn half
                                // hidden.
                                if ((actorPool.occupied[kind] & ~0x7F) == 0)
                                {
                                    if (themeIndex == 0)
                                    {
                                        effectPool.spawn((byte) 0, actorPool.actors[loopIndex].x - 7, actorPool.actors[loopIndex].y - 15, false, 0);
                                    } else if (themeIndex == 1)
                                    {
                                        effectPool.spawn((byte) 4, actorPool.actors[loopIndex].x - 7 - 3, actorPool.actors[loopIndex].y - 15 + 1, false, 0);
                                    } else
                                    {
                                        effectPool.spawn((byte) 5, actorPool.actors[loopIndex].x - 7, actorPool.actors[loopIndex].y - 15, false, 0);
                                    }
                                    actedThisTick = true;
                                    hurt = true;
                                    hitKind = 1;
                                } else
                                {
                                    actorPool.actors[loopIndex].halfHidden = true;
                                }
                            } else if ((actorPool.occupied[kind] & ~0x7F) != 0)
                            {
                                // start shooting when close to the cell edge in the movement direction
                                if (actorPool.actors[loopIndex].shootTimer == 0 && ((actorPool.actors[loopIndex].direction == 8 && actorPool.actors[loopIndex].y <= cellCenterY + halfSpriteH && actorPool.actors[loopIndex].y >= cellCenterY + spriteH / 3) || (actorPool.actors[loopIndex].direction == 2 && actorPool.actors[loopIndex].y >= cellCenterY - halfSpriteH && actorPool.actors[loopIndex].y <= cellCenterY - spriteH / 3) || (actorPool.actors[loopIndex].direction == 1 && actorPool.actors[loopIndex].x <= cellCenterX + halfSpriteW && actorPool.actors[loopIndex].x >= cellCenterX + spriteW / 3) || (actorPool.actors[loopIndex].direction == 4 && actorPool.actors[loopIndex].x >= cellCenterX - halfSpriteW && actorPool.actors[loopIndex].x <= cellCenterX - spriteW / 3)))
                                {
                                    // Starts only when shootTimer is 0. Because the countdown
                                    // stops at 1, a new one begins only after reaching a center
                                    // resets the timer. For example, fuseLength 128 gives a
                                    // 96-tick countdown.
                                    actorPool.actors[loopIndex].shootTimer = (byte) (fuseLength / 4 * 3);
                                    actorPool.actors[loopIndex].shootLength = actorPool.actors[loopIndex].shootTimer;
                                }
                                // Back inside the walkable square, or inside an open side, the
                                // hunter is drawn in full again.
                                actorPool.actors[loopIndex].halfHidden = false;
                            }
                        }
                    }

                    // waiting actor: decide whether to keep waiting for the actors around it
                    if (actorPool.actors[loopIndex].delay > 0 && actorPool.actors[loopIndex].moving == false && (actorPool.occupied[kind] & ~0x7F) == 0)
                    {
                        // For a waiting non-hunter, these rules are tried in order. If nobody
                        // stands in or is headed to either its next or its current cell, the wait
                        // ends at once.
                        if (countNearby(loopIndex, actorPool.actors[loopIndex].nextCol, actorPool.actors[loopIndex].nextRow, true, true, -1, -1, -1) == 0 && countNearby(loopIndex, actorPool.actors[loopIndex].col, actorPool.actors[loopIndex].row, true, true, -1, -1, -1) == 0)
                        {
                            actorPool.actors[loopIndex].delay = 0;
                        } else if (countTargetsAt(loopIndex, actorPool.actors[loopIndex].col, actorPool.actors[loopIndex].row, actorPool.actors[loopIndex].delay, -1) != 0)
                        {
                            // If another non-hunter inside this cell's walkable square has a
                            // shorter delay, this one waits a tick longer, so the one closer to
                            // leaving goes first.
                            actorPool.actors[loopIndex].delay++;
                        } else if (countTargetsAt(loopIndex, actorPool.actors[loopIndex].col, actorPool.actors[loopIndex].row, -1, actorPool.actors[loopIndex].delay) != 0 && countNearby(loopIndex, actorPool.actors[loopIndex].nextCol, actorPool.actors[loopIndex].nextRow, true, true, actorPool.actors[loopIndex].col, actorPool.actors[loopIndex].row, fuseLength) == 0 && countNearby(loopIndex, actorPool.actors[loopIndex].col, actorPool.actors[loopIndex].row, true, true, actorPool.actors[loopIndex].col, actorPool.actors[loopIndex].row, fuseLength) == 0)
                        {
                            // If the others inside have longer delays, and nobody outside this
                            // cell with a delay below fuseLength is near either cell, it leaves at
                            // once.
                            actorPool.actors[loopIndex].delay = 0;
                        } else if (countNearby(loopIndex, actorPool.actors[loopIndex].nextCol, actorPool.actors[loopIndex].nextRow, true, true, actorPool.actors[loopIndex].col, actorPool.actors[loopIndex].row, fuseLength) == 0 && countNearby(loopIndex, actorPool.actors[loopIndex].col, actorPool.actors[loopIndex].row, true, true, actorPool.actors[loopIndex].col, actorPool.actors[loopIndex].row, fuseLength) == 0)
                        {
                            // If nobody outside this cell with a short delay is near either cell,
                            // it counts down one tick.
                            actorPool.actors[loopIndex].delay--;
                        } else if (countNearby(loopIndex, actorPool.actors[loopIndex].nextCol, actorPool.actors[loopIndex].nextRow, true, false, -1, -1, -1) == 0 && countOccupants(loopIndex, actorPool.actors[loopIndex].nextCol, actorPool.actors[loopIndex].nextRow, 15) == 0 && countNearby(loopIndex, actorPool.actors[loopIndex].col, actorPool.actors[loopIndex].row, true, true, actorPool.actors[loopIndex].col, actorPool.actors[loopIndex].row, -1) == 0)
                        {
                            // If nobody stands in the next cell, nobody with a delay under 15 is
                            // headed there, and nobody from elsewhere is near the current cell, it
                            // starts moving at once.
                            actorPool.actors[loopIndex].delay = 0;
                            actorPool.actors[loopIndex].moving = true;
                        } else if (countNearby(loopIndex, actorPool.actors[loopIndex].nextCol, actorPool.actors[loopIndex].nextRow, true, false, -1, -1, -1) > 0)
                        {
                            // If someone still stands in the next cell, it waits a tick longer.
                            actorPool.actors[loopIndex].delay++;
                        }
                    }

                    // actor reached the exit
                    if ((actorPool.occupied[kind] & ~0x7F) == 0 && !actedThisTick && actorPool.actors[loopIndex].x > targetX - hitRangeX && actorPool.actors[loopIndex].x < targetX + hitRangeX && actorPool.actors[loopIndex].y > targetY - hitRangeY && actorPool.actors[loopIndex].y < targetY + 4)
                    {
                        // One fewer actor to bring. The last arrival scores 2000 and starts the
                        // shake; any other scores 100, moves the exit to the next unused waypoint
                        // and shows the marker bounce for 30 ticks.
                        remaining--;
                        actedThisTick = true;

                        if (remaining <= 0)
                        {
                            addScore(2000);
                            shakeTicks = 10;
                        } else
                        {
                            // move the exit to the next waypoint
                            addScore(100);
                            // waypoint1 is used first and waypoint2 second. With both used, the
                            // exit stays where it is for the remaining arrivals.
                            if (waypoint1Col != -1 && waypoint1Row != -1)
                            {
                                targetCol = waypoint1Col;
                                targetRow = waypoint1Row;
                                waypoint1Col = -1;
                                waypoint1Row = -1;
                                updateTarget();
                                blinkTicks = 30;
                            } else if (waypoint2Col != -1 && waypoint2Row != -1)
                            {
                                targetCol = waypoint2Col;
                                targetRow = waypoint2Row;
                                waypoint2Col = -1;
                                waypoint2Row = -1;
                                updateTarget();
                                blinkTicks = 30;
                            }
                        }
                        if (sound != null)
                        {
                            sound.playEffect((byte) 1, 0);
                        }
                    }

                    // caught by a hunting actor
                    if (actedThisTick == false && (actorPool.occupied[kind] & ~0x7F) == 0)
                    {
                        // On a catch, the caught actor switches to animation 4 facing down with a
                        // splash, and the loop breaks, so actors later in the list skip this tick.
                        if (touchesFlagged(loopIndex))
                        {
                            hurt = true;
                            hitKind = 2;
                            actorPool.setState(loopIndex, (byte) 4);
                            actorPool.actors[loopIndex].direction = 2;
                            actorPool.actors[loopIndex].mirrored = false;
                            effectPool.spawn((byte) 1, actorPool.actors[loopIndex].x - 7, actorPool.actors[loopIndex].y - actorPool.offsetY[kind] - 15, false, 0);
                            break;
                        }
                    }

                    if (actedThisTick == false && pickupCount > 0)
                    {
                        // Pickups and teleporters are only tested for actors that neither fell nor
                        // arrived this pass.
                        checkPickups(loopIndex);
                    }

                    updateAnimation(loopIndex, kind);

                    // Removal comes last, after animation updates, which is why nextIndex was read
                    // at the top of the pass.
                    if (actedThisTick)
                    {
                        actorPool.recycle((byte) loopIndex);
                    }
                }
            } else if (actorPool.count == 1 && hitKind == 2)
            {
                // spin the caught actor
                loopIndex = actorPool.head;
                // Every fourth tick the facing rotates 8 → 4 → 2 → 1 → 8, and the sprite is
                // mirrored while it faces left, which makes the caught actor spin.
                actorPool.actors[loopIndex].animTick++;
                if (actorPool.actors[loopIndex].animTick > 3)
                {
                    actorPool.actors[loopIndex].animTick = 0;
                    actorPool.actors[loopIndex].direction = (byte) (actorPool.actors[loopIndex].direction >> 1);
                    if (actorPool.actors[loopIndex].direction == 0)
                    {
                        actorPool.actors[loopIndex].direction = 8;
                    }
                    actorPool.actors[loopIndex].mirrored = actorPool.actors[loopIndex].direction == 1;
                }
            }

            // after a catch remove every actor except the caught one
            if (hurt && hitKind == 2)
            {
                // Animation 4 marks the caught actor, so it alone survives for the spin above.
                for (loopIndex = actorPool.head; loopIndex < 6 && (actorPool.links[loopIndex] & ~0x7F) != 0; loopIndex = nextIndex)
                {
                    nextIndex = actorPool.links[loopIndex] & 0x7f;
                    if (actorPool.actors[loopIndex].animState != 4)
                    {
                        actorPool.recycle((byte) loopIndex);
                    }
                }
            }
            // animate effects and count the live pickups/teleporters
            pickupCount = 0;
            if (effectPool.count > 0)
            {
                for (loopIndex = effectPool.head; loopIndex < 15 && (effectPool.links[loopIndex] & ~0x7F) != 0; loopIndex = nextIndex)
                {
                    nextIndex = effectPool.links[loopIndex] & 0x7f;

                    actedThisTick = false;
                    // Per-effect tick counter; every fifth increment advances the animation frame.
                    effectPool.timers[loopIndex]++;

                    kind = effectPool.types[loopIndex];

                    // Types 6-9 are teleporters and pickups. Counting them here decides whether
                    // checkPickups runs on the next tick.
                    if (kind >= 6 && kind <= 9)
                    {
                        pickupCount++;
                    }

                    // Frames advance every 5 ticks unless loopMode is 3. Past frameCount, mode 0
                    // holds the last frame, mode 1 jumps back to loopFrame and mode 2 removes the
                    // effect.
                    if (effectPool.timers[loopIndex] > 4 && effectPool.loopMode[kind] != 3)
                    {
                        effectPool.timers[loopIndex] = 0;
                        effectPool.frames[loopIndex]++;
                        if (effectPool.frames[loopIndex] > effectPool.frameCount[kind])
                        {
                            if (effectPool.loopMode[kind] == 0)
                            {
                                effectPool.frames[loopIndex]--;
                            } else if (effectPool.loopMode[kind] == 1)
                            {
                                effectPool.frames[loopIndex] = effectPool.loopFrame[kind];
                            } else if (effectPool.loopMode[kind] == 2)
                            {
                                actedThisTick = true;
                            }
                        }
                    }
                    // A life of 127 means the effect never expires. Any other value counts down,
                    // and 0 removes the effect, which is also how collected pickups disappear.
                    if (effectPool.lives[loopIndex] != 127)
                    {
                        effectPool.lives[loopIndex]--;
                    }
                    if (effectPool.lives[loopIndex] <= 0 || actedThisTick)
                    {
                        effectPool.recycle((byte) loopIndex);
                    }
                }
            }
            // The background frame steps every animSpeed + 1 ticks and wraps at animFrames. For
            // example, theme 0 with animSpeed 5 and 7 frames completes a cycle every 42 ticks.
            animTick++;
            if (animTick > animSpeed)
            {
                animTick = 0;
                animFrame++;
                if (animFrame >= animFrames)
                {
                    animFrame = 0;
                }
            }

            // all actors rescued and the exit stopped shaking -> next level; a failure starts the fail timer
            if ((remaining <= 0 && shakeTicks <= 0))
            {
                // Success is checked before failure. Once all actors are in and the shake has
                // played out, the next stage loads even if a failure was also flagged this tick.
                advanceStage();
            } else if (hurt && hurtTicks <= 0)
            {
                // The fail timer starts only when it is not already running; run counts it down
                // and restarts the level at 0.
                hurtTicks = 60;
            }
        }

        // Only the thread that owns the loop requests paints. Gameplay repaints just the view
        // rectangle, other states the whole canvas.
        if (!stopped && Thread.currentThread() == gameThread)
        {
            if (state == GAMEPLAY)
            {
                repaint(viewX, viewY, viewW, viewH);
            } else
            {
                repaint();
            }
        }
        // serviceRepaints blocks until paint finishes, so paint time counts toward the 40 ms frame
        // that run measures.
        serviceRepaints();
    }

    /*
     Pick a new direction for an actor standing at a cell center and set its next cell and delay

     */
    private void chooseDirection(int spriteIndex, int actor, int cell, int fuse)
    {
        // spriteIndex is the actor's kind and selects the rule set. actor is the pool slot, cell
        // its flat cell index, and fuse the delay bound used for the nearby check at the end.
        byte availableMask;
        byte obstacleMask;
        obstacleMask = 0;
        availableMask = 0;
        byte nearby = 0;

        // Non-hunters build availableMask from at most one horizontal and one vertical step toward
        // the exit, and obstacleMask from sides blocked by hunters. A blocked side is also removed
        // from availableMask.
        if ((actorPool.occupied[spriteIndex] & ~0x7F) == 0)
        {
            // prefer directions toward the exit, avoid cells with a hunter
            if (targetCol > actorPool.actors[actor].col && (cellMask[cell] & 4) != 0)
            {
                availableMask = 4;
            } else if (targetCol < actorPool.actors[actor].col && (cellMask[cell] & 1) != 0)
            {
                availableMask = 1;
            }
            if (targetRow > actorPool.actors[actor].row && (cellMask[cell] & 2) != 0)
            {
                availableMask |= 2;
            } else if (targetRow < actorPool.actors[actor].row && (cellMask[cell] & 8) != 0)
            {
                availableMask |= 8;
            }
            // Only one side per axis is tested: right if the cell allows it, otherwise left, and
            // likewise down before up. A blocked second side on the same axis is not recorded.
            if ((cellMask[cell] & 4) != 0 && (isBlocked(actor, actorPool.actors[actor].col + 1, actorPool.actors[actor].row) || isFleeBlocked(actorPool.actors[actor].col, actorPool.actors[actor].row, (byte) 4)))
            {
                obstacleMask = 4;
                if ((availableMask & 4) != 0)
                {
                    availableMask &= ~4;
                }
            } else if ((cellMask[cell] & 1) != 0 && (isBlocked(actor, actorPool.actors[actor].col - 1, actorPool.actors[actor].row) || isFleeBlocked(actorPool.actors[actor].col, actorPool.actors[actor].row, (byte) 1)))
            {
                obstacleMask = 1;
                if ((availableMask & 1) != 0)
                {
                    availableMask &= ~1;
                }
            }
            if ((cellMask[cell] & 2) != 0 && (isBlocked(actor, actorPool.actors[actor].col, actorPool.actors[actor].row + 1) || isFleeBlocked(actorPool.actors[actor].col, actorPool.actors[actor].row, (byte) 2)))
            {
                obstacleMask |= 2;
                if ((availableMask & 2) != 0)
                {
                    availableMask &= ~2;
                }
            } else if ((cellMask[cell] & 8) != 0 && (isBlocked(actor, actorPool.actors[actor].col, actorPool.actors[actor].row - 1) || isFleeBlocked(actorPool.actors[actor].col, actorPool.actors[actor].row, (byte) 8)))
            {
                obstacleMask |= 8;
                if ((availableMask & 8) != 0)
                {
                    availableMask &= ~8;
                }
            }
            // Tries up to 20 random directions. A direction is accepted when the cell allows it,
            // it lies inside availableMask whenever that mask is non-empty, and it is outside
            // obstacleMask. For example, with the exit up and to the right and both sides open,
            // the mask is 12, so only 8 or 4 is accepted.
            actorPool.actors[actor].direction = (byte) (1 << nextRandom() % 4);
            int tries = 0;
            while (tries < 20)
            {
                if ((cellMask[cell] & actorPool.actors[actor].direction) != 0)
                {
                    if (availableMask > 0 && (availableMask & actorPool.actors[actor].direction) == 0)
                    {
                    } else if (obstacleMask <= 0 || (obstacleMask & actorPool.actors[actor].direction) == 0)
                    {
                        break;
                    }
                }
                actorPool.actors[actor].direction = (byte) (1 << nextRandom() % 4);
                tries++;
            }
            // After 20 failed tries with an obstacle present, it takes the first allowed,
            // unblocked side in the order up, right, down, left, or stands still with 0.
            if (obstacleMask > 0 && tries >= 20)
            {
                if ((cellMask[cell] & 8) != 0 && (obstacleMask & 8) == 0)
                {
                    actorPool.actors[actor].direction = 8;
                } else if ((cellMask[cell] & 4) != 0 && (obstacleMask & 4) == 0)
                {
                    actorPool.actors[actor].direction = 4;
                } else if ((cellMask[cell] & 2) != 0 && (obstacleMask & 2) == 0)
                {
                    actorPool.actors[actor].direction = 2;
                } else if ((cellMask[cell] & 1) != 0 && (obstacleMask & 1) == 0)
                {
                    actorPool.actors[actor].direction = 1;
                } else
                {
                    actorPool.actors[actor].direction = 0;
                }
            }
        } else
        {
            // hunters follow the cell arrow unless it points back where they came from
            obstacleMask = 0;
            // Hunters treat the reverse of lastDirection as the obstacle. For example, arriving
            // after moving up (8) marks down (2).
            if (actorPool.actors[actor].lastDirection == 8)
            {
                obstacleMask = 2;
            } else if (actorPool.actors[actor].lastDirection == 2)
            {
                obstacleMask = 8;
            } else if (actorPool.actors[actor].lastDirection == 1)
            {
                obstacleMask = 4;
            } else if (actorPool.actors[actor].lastDirection == 4)
            {
                obstacleMask = 1;
            }
            // When the arrow points straight back, up to 20 random allowed directions other than
            // back are tried; the last one tried is kept even if none fit.
            if (obstacleMask != 0 && cellDirs[cell] == obstacleMask)
            {
                actorPool.actors[actor].direction = (byte) (1 << nextRandom() % 4);
                for (int tries = 0; tries < 20; tries++)
                {
                    if ((cellMask[cell] & actorPool.actors[actor].direction) != 0)
                    {
                        if (obstacleMask <= 0 || (obstacleMask & actorPool.actors[actor].direction) == 0)
                        {
                            break;
                        }
                    }
                    actorPool.actors[actor].direction = (byte) (1 << nextRandom() % 4);
                }
                availableMask = actorPool.actors[actor].direction;
            } else
            {
                availableMask = cellDirs[cell];
            }

            actorPool.actors[actor].direction = availableMask;
            // cameFrom is set once per trip and cleared on reaching a center or teleporting. The
            // check at 7px from the start center compares the arrow with it.
            if (actorPool.actors[actor].cameFrom == 0)
            {
                actorPool.actors[actor].cameFrom = obstacleMask;
            }
        }

        // fall back to any direction the cell allows
        if ((obstacleMask == 0 && (availableMask & actorPool.actors[actor].direction) == 0) || (cellMask[cell] & actorPool.actors[actor].direction) == 0)
        {
            // Tries up to 10 random directions, then takes the first allowed side in the order up,
            // right, down, left. A cell with an empty mask leaves direction 0.
            actorPool.actors[actor].direction = (byte) (1 << nextRandom() % 4);
            for (int tries = 0; tries < 10; tries++)
            {
                if ((cellMask[cell] & actorPool.actors[actor].direction) != 0)
                {
                    break;
                }
                actorPool.actors[actor].direction = (byte) (1 << nextRandom() % 4);
            }
            if ((cellMask[cell] & actorPool.actors[actor].direction) == 0)
            {
                if ((cellMask[cell] & 8) != 0)
                {
                    actorPool.actors[actor].direction = 8;
                } else if ((cellMask[cell] & 4) != 0)
                {
                    actorPool.actors[actor].direction = 4;
                } else if ((cellMask[cell] & 2) != 0)
                {
                    actorPool.actors[actor].direction = 2;
                } else if ((cellMask[cell] & 1) != 0)
                {
                    actorPool.actors[actor].direction = 1;
                }
                if ((cellMask[cell] & actorPool.actors[actor].direction) == 0)
                {
                    actorPool.actors[actor].direction = 0;
                }
            }
        }

        // The next cell follows from the direction; direction 0 keeps the current cell, so the
        // actor waits in place.
        if (actorPool.actors[actor].direction == 8)
        {
            actorPool.actors[actor].nextCol = actorPool.actors[actor].col;
            actorPool.actors[actor].nextRow = actorPool.actors[actor].row - 1;
        } else if (actorPool.actors[actor].direction == 4)
        {
            actorPool.actors[actor].nextCol = actorPool.actors[actor].col + 1;
            actorPool.actors[actor].nextRow = actorPool.actors[actor].row;
        } else if (actorPool.actors[actor].direction == 2)
        {
            actorPool.actors[actor].nextCol = actorPool.actors[actor].col;
            actorPool.actors[actor].nextRow = actorPool.actors[actor].row + 1;
        } else if (actorPool.actors[actor].direction == 1)
        {
            actorPool.actors[actor].nextCol = actorPool.actors[actor].col - 1;
            actorPool.actors[actor].nextRow = actorPool.actors[actor].row;
        } else
        {
            actorPool.actors[actor].nextCol = actorPool.actors[actor].col;
            actorPool.actors[actor].nextRow = actorPool.actors[actor].row;
        }
        // A non-hunter counts others standing in or headed to its next cell. With one such actor,
        // fuseTicks 3 and stepSize 1, its delay is (3 + 1) × (62 + 1) = 252 ticks.
        if ((actorPool.occupied[spriteIndex] & ~0x7F) == 0)
        {
            nearby = countNearby(actor, actorPool.actors[actor].nextCol, actorPool.actors[actor].nextRow, true, true, -1, -1, -1);
        }
        if ((actorPool.occupied[spriteIndex] & ~0x7F) == 0 && nearby > 0)
        {
            actorPool.actors[actor].delay = (fuseTicks + nearby) * (cellW / stepSize + 1);
            if (actorPool.actors[actor].delay < 0)
            {
                actorPool.actors[actor].delay = 0;
            }
        } else if ((actorPool.occupied[spriteIndex] & ~0x7F) == 0 && countNearby(actor, actorPool.actors[actor].col, actorPool.actors[actor].row, true, true, -1, -1, fuse) > 0)
        {
            // Others with delays below fuse standing in or headed to its own cell give one full
            // cell walk, for example 4 × 63 = 252 ticks.
            actorPool.actors[actor].delay = (fuseTicks + 1) * (cellW / stepSize + 1);
            if (actorPool.actors[actor].delay < 0)
            {
                actorPool.actors[actor].delay = 0;
            }
        } else
        {
            // With nobody in the way, hunters wait 16..26 ticks and others 8..24, since nextRandom
            // is never negative.
            if ((actorPool.occupied[spriteIndex] & ~0x7F) != 0)
            {
                actorPool.actors[actor].delay = 16 + nextRandom() % 11;
            } else
            {
                actorPool.actors[actor].delay = 8 + nextRandom() % 17;
            }
        }
    }

    /*
     Count the other non-hunter actors standing in or heading to the given cell

     */
    private byte countNearby(int actor, int col, int row, boolean byCell, boolean byNext, int skipCol, int skipRow, int maxDelay)
    {
        byte total;
        int a;

        // col and row name a cell. byNext counts actors whose next cell is that cell and byCell
        // those standing in it, so one actor can count twice. Actors standing in skipCol,skipRow
        // are skipped, and maxDelay -1 means no delay limit. The caller and hunters never
        // count.
        total = 0;
        if (actorPool == null || actorPool.count <= 0)
        {
            return total;
        }

        for (a = actorPool.head; a < 6 && (actorPool.links[a] & ~0x7F) != 0; a = actorPool.links[a] & 0x7f)
        {
            if (a != actor && (maxDelay == -1 || actorPool.actors[a].delay < maxDelay))
            {
                if ((actorPool.occupied[actorPool.actors[a].kind] & ~0x7F) == 0)
                {
                    if (actorPool.actors[a].col != skipCol || actorPool.actors[a].row != skipRow)
                    {
                        if (byNext && (actorPool.actors[a].nextCol == col) && (actorPool.actors[a].nextRow == row))
                        {
                            total = (byte) (total + 1);
                        }
                        if (byCell && actorPool.actors[a].col == col && actorPool.actors[a].row == row)
                        {
                            total = (byte) (total + 1);
                        }
                    }
                }
            }
        }
        return total;
    }

    // Counts the other non-hunter actors inside the walkable area of the given cell
    private byte countTargetsAt(int actor, int col, int row, int maxDelay, int minDelay)
    {
        byte count;
        int i;
        int centerX;
        int right;
        int centerY;
        int bottom;

        // Counts only others standing in the given cell and inside its walkable square, the center
        // ±halfSpriteW/H (±23px). The delay bounds are strict, and -1 turns either one off.
        count = 0;
        if (actorPool == null || actorPool.count <= 0)
        {
            return count;
        }

        for (i = actorPool.head; i < 6 && (actorPool.links[i] & ~0x7F) != 0; i = actorPool.links[i] & 0x7f)
        {
            if (i != actor && (maxDelay == -1 || actorPool.actors[i].delay < maxDelay) && (minDelay == -1 || actorPool.actors[i].delay > minDelay))
            {
                if ((actorPool.occupied[actorPool.actors[i].kind] & ~0x7F) == 0 && actorPool.actors[i].col == col && actorPool.actors[i].row == row)
                {
                    centerX = col * cellW + boardX + halfCellW;
                    centerY = row * cellH + boardY + halfCellH;
                    // right and bottom equal the center, so the box is symmetric about it.
                    right = centerX;
                    bottom = centerY;
                    if (actorPool.actors[i].x >= centerX - halfSpriteW && actorPool.actors[i].x <= right + halfSpriteW)
                    {
                        if (actorPool.actors[i].y >= centerY - halfSpriteH && actorPool.actors[i].y <= bottom + halfSpriteH)
                        {
                            count = (byte) (count + 1);
                        }
                    }
                }
            }
        }
        return count;
    }

    // Returns 1 if another non-hunter actor with a shorter delay is heading to the given cell
    private byte countOccupants(int actor, int col, int row, int maxDelay)
    {
        byte found;
        int i;

        // Stops at the first match, so the result is only 0 or 1. maxDelay has no -1 case
        // here; updateGame passes 15.
        found = 0;
        if (actorPool == null || actorPool.count <= 0)
        {
            return found;
        }

        i = actorPool.head;
        while (i < 6 && (actorPool.links[i] & ~0x7F) != 0)
        {
            if (i != actor && actorPool.actors[i].delay < maxDelay)
            {
                if ((actorPool.occupied[actorPool.actors[i].kind] & ~0x7F) == 0 && (actorPool.actors[i].nextCol == col) && actorPool.actors[i].nextRow == row)
                {
                    found = 1;
                    break;
                }
            }
            i = actorPool.links[i] & 0x7f;
        }
        return found;
    }

    // True if a hunter is in or heading to the given cell (ignoring one that is just leaving it)
    private boolean isBlocked(int actor, int col, int row)
    {
        boolean found;
        int i;

        // Cells outside 0..2 are never reported as blocked; leaving the board is governed by
        // cellMask instead.
        found = false;
        if (col >= 0 && col <= 2 && row >= 0 && row <= 2)
        {
            i = actorPool.head;
            while (i < 6 && (actorPool.links[i] & ~0x7F) != 0)
            {
                if ((actorPool.occupied[actorPool.actors[i].kind] & ~0x7F) != 0)
                {
                    if ((actorPool.actors[i].nextCol == col) && actorPool.actors[i].nextRow == row || (actorPool.actors[i].col == col && actorPool.actors[i].row == row))
                    {
                        // A hunter moving inside the cell that is not heading into the caller's
                        // cell and is already past the center in its own direction is leaving, so
                        // it is ignored. An example is one moving up with y above the center.
                        if (actorPool.actors[i].moving && actorPool.actors[i].col == col && actorPool.actors[i].row == row && (actorPool.actors[i].nextCol != actorPool.actors[actor].col || actorPool.actors[i].nextRow != actorPool.actors[actor].row))
                        {
                            int px = col * cellW + boardX + halfCellW;
                            int py = row * cellH + boardY + halfCellH;
                            if ((actorPool.actors[i].direction == 8 && actorPool.actors[i].y < py) || (actorPool.actors[i].direction == 2 && actorPool.actors[i].y > py) || (actorPool.actors[i].direction == 1 && actorPool.actors[i].x < px) || (actorPool.actors[i].direction == 4 && actorPool.actors[i].x > px))
                            {
                                i = actorPool.links[i] & 0x7f;
                                continue;
                            }
                        }
                        found = true;
                        break;
                    }
                }
                i = actorPool.links[i] & 0x7f;
            }
        }
        return found;
    }

    // True if a hunter moving inside the given cell is already past its center on the side of direction dir
    private boolean isFleeBlocked(int col, int cellRow, byte dir)
    {
        boolean found;
        int i;

        // Column and row outside 0..2 return false without walking the list.
        found = false;
        if (col >= 0 && col <= 2 && cellRow >= 0 && cellRow <= 2)
        {
            i = actorPool.head;
            while (i < 6 && (actorPool.links[i] & ~0x7F) != 0)
            {
                // Only moving hunters that stay in this cell (next cell equals current cell)
                // count; dir selects which side of the center they must be on.
                if ((actorPool.occupied[actorPool.actors[i].kind] & ~0x7F) != 0 && actorPool.actors[i].col == col && actorPool.actors[i].row == cellRow && actorPool.actors[i].nextCol == col && actorPool.actors[i].nextRow == cellRow && actorPool.actors[i].moving)
                {
                    int centerX = col * cellW + boardX + halfCellW;
                    int centerY = cellRow * cellH + boardY + halfCellH;
                    if ((dir == 8 && actorPool.actors[i].y < centerY) || (dir == 2 && actorPool.actors[i].y > centerY) || (dir == 1 && actorPool.actors[i].x < centerX) || (dir == 4 && actorPool.actors[i].x > centerX))
                    {
                        found = true;
                        break;
                    }
                }
                i = actorPool.links[i] & 0x7f;
            }
        }
        return found;
    }

    // Box test: true if a hunter overlaps the given actor
    private boolean touchesFlagged(int actor)
    {
        boolean hit;
        int other;

        // Only hunters are tested against the actor, and the first overlap ends the search.
        hit = false;

        for (other = actorPool.head; other < 6 && (actorPool.links[other] & ~0x7F) != 0; other = actorPool.links[other] & 0x7f)
        {

            // Each actor is a 7x7 box around x,y (±3), so two boxes touch when the centers are at
            // most 6px apart on both axes.
            if ((actorPool.occupied[actorPool.actors[other].kind] & ~0x7F) != 0 && (actorPool.actors[other].x + 3 >= actorPool.actors[actor].x - 3) && (actorPool.actors[other].x - 3 <= actorPool.actors[actor].x + 3) && (actorPool.actors[other].y + 3 >= actorPool.actors[actor].y - 3))
            {
                if ((actorPool.actors[other].y - 3 <= actorPool.actors[actor].y + 3))
                {
                    hit = true;
                    break;
                }
            }
        }
        return hit;
    }

    // Collects pickups and uses teleporters touched by the actor
    private void checkPickups(int actor)
    {
        int effIndex;

        // Walks the effect list. Collecting a pickup sets its life to 0, and the effect loop
        // removes it later in the same tick.
        for (effIndex = effectPool.head; effIndex < 15 && (effectPool.links[effIndex] & ~0x7F) != 0; effIndex = effectPool.links[effIndex] & 0x7f)
        {
            if (effectPool.types[effIndex] >= 6 && effectPool.types[effIndex] <= 9 && effectPool.lives[effIndex] > 0)
            {
                // Hunters may use teleporters and collect pickups; other actors react only to
                // teleporters (type 6).
                if ((actorPool.occupied[actorPool.actors[actor].kind] & ~0x7F) != 0 || effectPool.types[effIndex] == 6)
                {
                    if (actorPool.actors[actor].x >= effectPool.lefts[effIndex] && actorPool.actors[actor].x <= effectPool.rights[effIndex] && actorPool.actors[actor].y >= effectPool.tops[effIndex] && actorPool.actors[actor].y <= effectPool.bottoms[effIndex])
                    {
                        if (effectPool.types[effIndex] == 6)
                        {
                            // teleport to the other door
                            if (actorPool.actors[actor].moving && (actorPool.actors[actor].startCol != effectPool.cellCols[effIndex] || actorPool.actors[actor].startRow != effectPool.cellRows[effIndex]))
                            {
                                // Teleports only while moving and when the door is not in the cell
                                // where the trip started. After landing, the next trip starts in
                                // the landing door's cell, so the actor does not bounce straight
                                // back.
                                if (effIndex == doorIndices[0])
                                {
                                    // Lands on the center of the other door's cell and stops with
                                    // a clear trip state, so it chooses a fresh direction on its
                                    // next decision.
                                    actorPool.actors[actor].x = effectPool.cellCols[doorIndices[1]] * cellW + boardX + halfCellW;
                                    actorPool.actors[actor].y = effectPool.cellRows[doorIndices[1]] * cellH + boardY + halfCellH;
                                } else
                                {
                                    actorPool.actors[actor].x = effectPool.cellCols[doorIndices[0]] * cellW + boardX + halfCellW;
                                    actorPool.actors[actor].y = effectPool.cellRows[doorIndices[0]] * cellH + boardY + halfCellH;
                                }
                                actorPool.actors[actor].moving = false;
                                actorPool.actors[actor].direction = 0;
                                actorPool.actors[actor].delay = 0;
                                actorPool.actors[actor].lastDirection = 0;
                                actorPool.actors[actor].cameFrom = 0;
                                actorPool.actors[actor].shootTimer = 0;
                                if (sound != null)
                                {
                                    sound.playEffect((byte) 2, 0);
                                }
                            }
                        } else
                        {
                            // Type 9 scores 800, type 8 scores 500 and type 7 scores 200.
                            if (effectPool.types[effIndex] == 9)
                            {
                                addScore(800);
                            } else if (effectPool.types[effIndex] == 8)
                            {
                                addScore(500);
                            } else
                            {
                                addScore(200);
                            }
                            effectPool.lives[effIndex] = 0;
                            if (sound != null)
                            {
                                sound.playEffect((byte) 0, 0);
                            }
                        }
                    }
                }
            }
        }
    }

    /*
     Set the actor's animation from its direction, or advance its walking frame

     */
    private void updateAnimation(int actor, int spriteIndex)
    {
        // animState 0 means no animation chosen yet. It picks 3 for up, 2 for down, and 1 for
        // right, with left using 1 mirrored. Direction 0 leaves it at 0, which keeps the actor
        // from stepping.
        if (actorPool.actors[actor].animState == 0)
        {
            if (actorPool.actors[actor].direction == 8)
            {
                actorPool.setState(actor, (byte) 3);
                actorPool.actors[actor].mirrored = false;
            } else if (actorPool.actors[actor].direction == 4)
            {
                actorPool.setState(actor, (byte) 1);
                actorPool.actors[actor].mirrored = false;
            } else if (actorPool.actors[actor].direction == 2)
            {
                actorPool.setState(actor, (byte) 2);
                actorPool.actors[actor].mirrored = false;
            } else if (actorPool.actors[actor].direction == 1)
            {
                actorPool.setState(actor, (byte) 1);
                actorPool.actors[actor].mirrored = true;
            }

        } else if (actorPool.actors[actor].moving)
        {
            // While moving, the frame steps every animDelay + 1 ticks. frameTable packs the last
            // frame in the high nibble and the restart frame in the low nibble, so 0x52 cycles
            // through frames 2 to 5.
            actorPool.actors[actor].animTick++;
            if (actorPool.actors[actor].animTick > animDelay)
            {
                actorPool.actors[actor].animTick = 0;
                actorPool.actors[actor].frame++;
                if (actorPool.actors[actor].frame > ((actorPool.frameTable[spriteIndex][actorPool.actors[actor].animState] >> 4) & 15))
                {
                    actorPool.actors[actor].frame = (byte) (actorPool.frameTable[spriteIndex][actorPool.actors[actor].animState] & 15);
                }
            }
        }
    }


    /**
     * Only sets the flag: run skips updates, paint shows the paused panel, and the next key or tap
     * clears it.
     */
    public final void pause()
    {
        paused = true;
    }

    /**
     * Only records the new size; paint calls initLayout on its next pass, and loadMap's
     * computeLayout places the board.
     */
    public final void sizeChanged(int newW, int newH)
    {
        width = getWidth();
        height = getHeight();
        layoutDirty = true;
    }

    /**
     * Resets the view to the whole screen and forces the background to be redrawn; it does not
     * move the board origin.
     */
    private void initLayout()
    {
        width = getWidth();
        height = getHeight();
        viewW = width;
        viewH = height;
        viewX = 0;
        viewY = 0;
        redraw = true;
    }

    /**
     * Clears all press state. moveTriggered needs no reset because each gameplay tick rebuilds it.
     */
    public final void resetInput()
    {
        keyLeft = 0;
        keyRight = 0;
        keyUp = 0;
        keyDown = 0;
        keyFire = 0;
        for (int i = 0; i < 9; i++)
        {
            keyHeld[i] = 0;
            keyRepeat[i] = 0;
        }
    }

    /**
     * Translates a key press into flag bytes for the next tick. A press while paused only resumes
     * the game, '#' in gameplay opens the in-game menu, and '*' may skip the level.
     */
    public final void keyPressed(int key)
    {
        // Key code -10 is ignored entirely.
        if (key == -10)
        {
            return;
        }

        int action;
        int slot;
        action = 0;
        slot = -1;

        if (paused)
        {
            // any key resumes; restart the in-game music if it is enabled
            if (state == GAMEPLAY || state == PAUSED)
            {
                // Music restarts through showScreen(true) only in gameplay or the in-game menu,
                // and only when sfxOn is set, musicOn is clear and no music player exists.
                if (musicOn == false && sfxOn == true && sound != null && sound.musicPlayer == null)
                {
                    showScreen(true);
                }
            }
            paused = false;
            return;
        }

        // Keys 1-9 map to cell slots 0-8 in row-major order. Keys 2, 4, 5, 6 and 8 also set the
        // up, left, fire, right and down menu flags.
        switch (key)
        {
            case Canvas.KEY_NUM1:
                slot = 0;
                break;
            case Canvas.KEY_NUM2:
                keyUp = 1;
                slot = 1;
                break;
            case Canvas.KEY_NUM3:
                slot = 2;
                break;
            case Canvas.KEY_NUM4:
                keyLeft = 1;
                slot = 3;
                break;
            case Canvas.KEY_NUM5:
                keyFire = 1;
                slot = 4;
                break;
            case Canvas.KEY_NUM6:
                keyRight = 1;
                slot = 5;
                break;
            case Canvas.KEY_NUM7:
                slot = 6;
                break;
            case Canvas.KEY_NUM8:
                keyDown = 1;
                slot = 7;
                break;
            case Canvas.KEY_NUM9:
                slot = 8;
                break;
            case Canvas.KEY_POUND:
                // '#' opens the in-game menu
                if (state == GAMEPLAY)
                {
                    changeState(PAUSED);
                }
                return;
            default:
                break;
        }

        // '*' skips the current level when cheats are enabled
        if (cheatsMode.equals("ON") && state == GAMEPLAY && key == Canvas.KEY_STAR)
        {
            advanceStage();
        }

        try
        {
            // The device's game-action mapping is added on top of the digit keys, so a joystick
            // also drives the menus. A code it cannot map throws and leaves action 0.
            action = getGameAction(key);
        } catch (IllegalArgumentException ignored)
        {
        }

        switch (action)
        {
            case Canvas.FIRE:
                keyFire = 1;
                break;
            case Canvas.UP:
                keyUp = 1;
                break;
            case Canvas.DOWN:
                keyDown = 1;
                break;
            case Canvas.LEFT:
                keyLeft = 1;
                break;
            case Canvas.RIGHT:
                keyRight = 1;
                break;

            default:
                break;
        }

        // Marks the slot pressed; the tick decides whether this starts a rotation.
        if (slot != -1)
        {
            keyHeld[slot] = 1;
        }
    }

    /**
     * Mirrors keyPressed for releases: it marks bit 2 on the menu flag and cell slot and lets the
     * slot trigger again on its next press.
     */
    public final void keyReleased(int key)
    {
        int action;
        int slot;
        action = 0;
        slot = -1;

        try
        {
            action = getGameAction(key);
        } catch (IllegalArgumentException ignored)
        {
        }

        switch (key)
        {
            case Canvas.KEY_NUM1:
                slot = 0;
                break;
            case Canvas.KEY_NUM2:
                slot = 1;
                break;
            case Canvas.KEY_NUM3:
                slot = 2;
                break;
            case Canvas.KEY_NUM4:
                slot = 3;
                break;
            case Canvas.KEY_NUM5:
                slot = 4;
                break;
            case Canvas.KEY_NUM6:
                slot = 5;
                break;
            case Canvas.KEY_NUM7:
                slot = 6;
                break;
            case Canvas.KEY_NUM8:
                slot = 7;
                break;
            case Canvas.KEY_NUM9:
                slot = 8;
                break;
            default:
                break;
        }

        // A release adds bit 2. If the press was already consumed (bit 4), the byte becomes plain
        // 2, so bit 1 is gone and the press cannot act again.
        switch (action)
        {
            case Canvas.FIRE:
                if ((keyFire & 4) == 4)
                {
                    keyFire = 2;
                } else
                {
                    keyFire = (byte) (keyFire | 2);
                }
                break;

            case Canvas.UP:
                if ((keyUp & 4) == 4)
                {
                    keyUp = 2;
                } else
                {
                    keyUp = (byte) (keyUp | 2);
                }
                break;

            case Canvas.DOWN:
                if ((keyDown & 4) == 4)
                {
                    keyDown = 2;
                } else
                {
                    keyDown = (byte) (keyDown | 2);
                }
                break;

            case Canvas.LEFT:
                if ((keyLeft & 4) == 4)
                {
                    keyLeft = 2;
                } else
                {
                    keyLeft = (byte) (keyLeft | 2);
                }
                break;

            case Canvas.RIGHT:
                if ((keyRight & 4) == 4)
                {
                    keyRight = 2;
                } else
                {
                    keyRight = (byte) (keyRight | 2);
                }
                break;

            default:
                break;
        }

        if (slot != -1)
        {
            if ((keyHeld[slot] & 4) == 4)
            {
                keyHeld[slot] = 2;
            } else
            {
                keyHeld[slot] = (byte) (keyHeld[slot] | 2);
            }
            // Resetting the counter lets the next press of this key rotate the arrow again.
            keyRepeat[slot] = 0;
        }
    }

    /**
     * Handles taps. While paused a tap only resumes. In gameplay a tap opens the menu or rotates a
     * cell's arrow, on menu screens it fires the tapped item, and on the disclaimer it skips
     * ahead.
     */
    public final void pointerPressed(int px, int py)
    {
        if (paused)
        {
            paused = false;
            return;
        }
        // in a level: a tap on "# MENU" opens the menu, a tap on a cell rotates its arrow
        if (state == GAMEPLAY)
        {
            // The "# MENU" bounds come from the last gameplay paint, and they are only set on
            // screens at least 181px tall.
            if (px >= this.pauseLeft && py >= this.pauseTop && px <= this.pauseRight && py <= this.pauseBottom)
            {
                changeState(PAUSED);
                return;
            }
            // ignore cell taps during the "get ready" freeze
            if (freezeTicks > 0)
            {
                return;
            }
            // slot walks the cells in row-major order, matching row*3+col. Cell bounds include
            // the left and top edges only, so a tap on a shared border hits one cell.
            int slot = 0;
            int left = boardX;
            int top = boardY;
            for (int row = 0; row < 3; row++)
            {
                int cellY = top + row * cellH;
                for (int col = 0; col < 3; col++)
                {
                    int cellX = left + col * cellW;
                    if (px >= cellX && px < cellX + cellW && py >= cellY && py < cellY + cellH)
                    {
                        // Same rotation as the key path, without the corner-combination rules.
                        cellDirs[slot] = (byte) (cellDirs[slot] >> 1);
                        if (cellDirs[slot] == 0)
                        {
                            cellDirs[slot] = 8;
                        }
                        int tries = 0;
                        while ((cellMask[slot] & cellDirs[slot]) == 0)
                        {
                            cellDirs[slot] = (byte) (cellDirs[slot] >> 1);
                            if (cellDirs[slot] == 0)
                            {
                                cellDirs[slot] = 8;
                            }
                            if (++tries > 4)
                            {
                                break;
                            }
                        }
                        if (sound != null)
                        {
                            sound.playEffect((byte) 4, 0);
                        }
                    }
                    slot++;
                }
            }
            return;
        }
        // menu screens: select and fire the tapped item
        if ((state == MENU || state == PAUSED || state == CREDITS || state == SUBMENU) && menu != null)
        {
            // Screen 0, or a screen without hit rectangles, ignores the tap. Otherwise the first
            // matching rectangle selects its item and fires it as if fire were pressed.
            if (menu.screen != 0 && menu.hitCount > 0)
            {
                for (int i = 0; i < menu.hitCount; i++)
                {
                    if (px >= menu.hitLeft[i] && py >= menu.hitTop[i] && px <= menu.hitRight[i] && py <= menu.hitBottom[i])
                    {
                        menu.selected = menu.hitItems[i];
                        menu.onKey(false, false, true);
                        break;
                    }
                }
                return;
            }
            return;
        }
        // a tap skips the disclaimer
        if (state == DISCLAIMER)
        {
            // Fire still counts only after the disclaimer's first 5 ticks.
            keyFire = 1;
        }
    }

    /*
     Reset progress and start the first level

     */
    public final void newGame()
    {
        // The reset progress is saved at once, overwriting the previous record. hasSave is then
        // cleared because that record now holds a fresh start.
        stage = 0;
        score = 0;
        stageUnlocked = false;
        saveProgress();
        hasSave = false;
        // Loads stage 0 and switches to gameplay.
        loadMap(stage);
    }

    /*
     Advance to the next level; after the ninth start the next round and show the credits

     */
    private void advanceStage()
    {
        boolean celebrated;

        // loading stops run from ticking while the next level is saved and built.
        loading = true;
        celebrated = false;
        stage++;

        // All level timers are cleared so nothing from the finished level runs into the next.
        hurtTicks = 0;
        freezeTicks = 0;
        hitKind = 0;
        flashTicks = 0;
        blinkTicks = 0;

        // Finishing stage 8 starts a new round. difficulty rises, which speeds up steps and
        // animation in loadMap; stageUnlocked is set after rounds 1 and 2 and cleared after that, and
        // the stage resets to 0.
        if (stage >= 9)
        {
            difficulty++;
            celebrated = true;
            if (difficulty <= 2)
            {
                stageUnlocked = true;
            } else
            {
                stageUnlocked = false;
            }
            stage = 0;
        }

        if (saveStore == null)
        {
            loadProgress(false);
        }
        saveProgress();

        // After a round the credits show instead of a level, and loading is cleared on both paths.
        if (celebrated)
        {
            changeState(CREDITS);
            loading = false;
            return;
        }
        loadMap(stage);
        loading = false;
    }


    /**
     * Reloads the current stage once the fail timer has run out.
     */
    private void retryLevel()
    {
        if (hurtTicks <= 0)
        {
            loadMap(stage);
        }
    }


    /**
     * Centers the board in the view and places the exit marker.
     */
    private void computeLayout()
    {
        viewX = 0;
        viewY = 0;
        viewW = width;
        viewH = height;
        // 11 is the status bar height. For example, a 176px screen gives 88 - 85 = 3, which is at
        // most 17, so viewY moves to 5.
        int hudH = 11;
        int top;
        top = height / 2 - 85;
        if (top <= viewY + hudH + 6)
        {
            viewY = 5;
        }
        // Centers the 3x3 board. For example, width 240 gives boardX = 120 - 31 - 62 = 27, so the
        // board spans 27..213.
        boardX = viewX + viewW / 2 - halfCellW - cellW;
        boardY = viewY + viewH / 2 - halfCellH - cellH;
        // The exit's pixel position depends on boardX and boardY, so it is refreshed whenever they
        // change.
        updateTarget();
    }

    // Recompute targetX/Y from the current targetCol/targetRow
    private void updateTarget()
    {
        // Exit center from its cell. For example, column 2 with boardX 27 gives 27 + 124 + 31 =
        // 182.
        targetX = boardX + targetCol * cellW + halfCellW;
        targetY = boardY + targetRow * cellH + halfCellH;
    }

    /*
     Set up the given level (0-8) and switch to gameplay
     */

    public final void loadMap(int level)
    {
        // Forces the full background to be redrawn on the first paint of the new level.
        redraw = true;

        freezeTicks = 0;
        hurtTicks = 0;
        hitKind = 0;
        blinkTicks = 0;

        // The timers are cleared before this paint so the loading frame shows no leftover
        // messages.
        showLoading = true;
        repaint();
        serviceRepaints();

        // A 50-tick freeze (about 2 s) before actors move, with the exit bounce playing over the
        // same span.
        freezeTicks = 50;
        blinkTicks = freezeTicks;

        // An out-of-range level falls back to 0 and drops the continuable flag.
        if (level < 0 || level >= 9)
        {
            level = 0;
            hasSave = false;
        }

        themeIndex = -1;
        fallbackColor = 0;
        // Both pools are emptied before spawning; sprite slots are set to -1 so loadImages skips
        // any slot a level leaves unused.
        actorPool.count = 0;
        effectPool.count = 0;
        actorPool.clear();
        effectPool.clear();
        for (int i = 0; i < 2; i++)
        {
            actorPool.spriteIds[i] = -1;
        }

        // Collects before building the level, while the old images may already be released.
        collectGarbage();

        // allowed arrow directions of each cell
        cellMask[0] = 6;
        cellMask[1] = 7;
        cellMask[2] = 3;
        cellMask[3] = 14;
        cellMask[4] = 15;
        cellMask[5] = 11;
        cellMask[6] = 12;
        cellMask[7] = 13;
        cellMask[8] = 9;

        // default arrow of each cell
        cellDirs[0] = 4;
        cellDirs[1] = 2;
        cellDirs[2] = 1;
        cellDirs[3] = 4;
        cellDirs[4] = 2;
        cellDirs[5] = 1;
        cellDirs[6] = 4;
        cellDirs[7] = 8;
        cellDirs[8] = 1;

        // Layout is computed first so boardX and boardY are valid for the spawn positions below.
        computeLayout();

        // Sprite slot 0 always uses sheet 0; each level picks slot 1's sheet by theme.
        actorPool.spriteIds[0] = 0;
        actorPool.loadSprite(actorPool.spriteIds[0], 0);

        shakeTicks = 0;
        pickupCount = 0;
        doorCount = 0;

        // No teleporters are registered yet; the effect scan at the end fills these slots.
        doorIndices[0] = -1;
        doorIndices[1] = -1;

        waypoint1Col = -1;
        waypoint1Row = -1;
        waypoint2Col = -1;
        waypoint2Row = -1;

        // per-level layout: exit, waypoints, actors, pickups and arrows
        if (level == 0)
        {
            // Actors spawn at cell centers in pixels. Pickups (types 7-9) are given their cell
            // column and row instead of pixels and are placed at the end. Teleporters (type 6)
            // spawn at pixels 11 left of and above a cell center.
            themeIndex = 0;

            targetCol = 2;
            targetRow = 0;

            actorPool.spriteIds[1] = 1;
            actorPool.loadSprite(actorPool.spriteIds[1], 1);

            actorPool.spawn((byte) 0, boardX + cellW * 0 + halfCellW, boardY + cellH * 2 + halfCellH, false);
            actorPool.spawn((byte) 1, boardX + cellW * 2 + halfCellW, boardY + cellH * 2 + halfCellH, false);
        } else if (level == 1)
        {
            themeIndex = 0;
            targetCol = 2;
            targetRow = 1;
            actorPool.spriteIds[1] = 1;
            actorPool.loadSprite(actorPool.spriteIds[1], 1);
            actorPool.spawn((byte) 0, boardX + cellW * 0 + halfCellW, boardY + cellH * 1 + halfCellH, false);
            actorPool.spawn((byte) 1, boardX + cellW * 1 + halfCellW, boardY + cellH * 0 + halfCellH, false);
            effectPool.spawn((byte) 7, 2, 2, false, 0);
            effectPool.spawn((byte) 7, 0, 2, false, 0);
            cellDirs[4] = 4;
            cellDirs[7] = 1;
        } else if (level == 2)
        {
            themeIndex = 0;
            targetCol = 2;
            targetRow = 2;
            waypoint1Col = 0;
            waypoint1Row = 0;
            actorPool.spriteIds[1] = 1;
            actorPool.loadSprite(actorPool.spriteIds[1], 1);
            actorPool.spawn((byte) 0, boardX + cellW * 1 + halfCellW, boardY + cellH * 1 + halfCellH, false);
            actorPool.spawn((byte) 0, boardX + cellW * 0 + halfCellW, boardY + cellH * 2 + halfCellH, false);
            actorPool.spawn((byte) 1, boardX + cellW * 2 + halfCellW, boardY + cellH * 1 + halfCellH, false);
            effectPool.spawn((byte) 7, 0, 1, false, 0);
            effectPool.spawn((byte) 7, 2, 0, false, 0);
            effectPool.spawn((byte) 8, 1, 2, false, 0);
            cellDirs[4] = 1;
        } else if (level == 3)
        {
            themeIndex = 1;
            targetCol = 2;
            targetRow = 1;
            waypoint1Col = 0;
            waypoint1Row = 2;
            actorPool.spriteIds[1] = 2;
            actorPool.loadSprite(actorPool.spriteIds[1], 1);
            actorPool.spawn((byte) 0, boardX + cellW * 0 + halfCellW, boardY + cellH * 0 + halfCellH, false);
            actorPool.spawn((byte) 0, boardX + cellW * 0 + halfCellW, boardY + cellH * 2 + halfCellH, false);
            actorPool.spawn((byte) 1, boardX + cellW * 1 + halfCellW, boardY + cellH * 0 + halfCellH, false);
            effectPool.spawn((byte) 7, 0, 1, false, 0);
            effectPool.spawn((byte) 9, 1, 2, false, 0);
            effectPool.spawn((byte) 7, 2, 2, false, 0);
            effectPool.spawn((byte) 8, 2, 0, false, 0);
        } else if (level == 4)
        {
            themeIndex = 1;
            targetCol = 1;
            targetRow = 2;
            waypoint1Col = 2;
            waypoint1Row = 0;
            waypoint2Col = 0;
            waypoint2Row = 2;
            actorPool.spriteIds[1] = 2;
            actorPool.loadSprite(actorPool.spriteIds[1], 1);
            actorPool.spawn((byte) 0, boardX + cellW * 0 + halfCellW, boardY + cellH * 0 + halfCellH, false);
            actorPool.spawn((byte) 0, boardX + cellW * 1 + halfCellW, boardY + cellH * 0 + halfCellH, false);
            actorPool.spawn((byte) 0, boardX + cellW * 2 + halfCellW, boardY + cellH * 0 + halfCellH, false);
            actorPool.spawn((byte) 1, boardX + cellW * 0 + halfCellW, boardY + cellH * 2 + halfCellH, false);
            effectPool.spawn((byte) 7, 0, 1, false, 0);
            effectPool.spawn((byte) 7, 2, 2, false, 0);
            effectPool.spawn((byte) 8, 2, 1, false, 0);
        } else if (level == 5)
        {
            themeIndex = 1;
            targetCol = 0;
            targetRow = 0;
            waypoint1Col = 2;
            waypoint1Row = 2;
            waypoint2Col = 0;
            waypoint2Row = 1;
            actorPool.spriteIds[1] = 2;
            actorPool.loadSprite(actorPool.spriteIds[1], 1);
            actorPool.spawn((byte) 0, boardX + cellW * 0 + halfCellW, boardY + cellH * 2 + halfCellH, false);
            actorPool.spawn((byte) 0, boardX + cellW * 2 + halfCellW, boardY + cellH * 2 + halfCellH, false);
            actorPool.spawn((byte) 0, boardX + cellW * 1 + halfCellW, boardY + cellH * 2 + halfCellH, false);
            actorPool.spawn((byte) 1, boardX + cellW * 2 + halfCellW, boardY + cellH * 0 + halfCellH, false);
            actorPool.spawn((byte) 1, boardX + cellW * 1 + halfCellW, boardY + cellH * 0 + halfCellH, false);
            effectPool.spawn((byte) 8, 0, 1, false, 0);
            effectPool.spawn((byte) 7, 1, 1, false, 0);
            effectPool.spawn((byte) 9, 2, 1, false, 0);
            cellDirs[4] = 1;
            cellDirs[5] = 2;
        } else if (level == 6)
        {
            themeIndex = 2;
            targetCol = 2;
            targetRow = 1;
            waypoint1Col = 0;
            waypoint1Row = 2;
            actorPool.spriteIds[1] = 3;
            actorPool.loadSprite(actorPool.spriteIds[1], 1);
            actorPool.spawn((byte) 0, boardX + cellW * 1 + halfCellW, boardY + cellH * 0 + halfCellH, false);
            actorPool.spawn((byte) 0, boardX + cellW * 1 + halfCellW, boardY + cellH * 2 + halfCellH, false);
            actorPool.spawn((byte) 1, boardX + cellW * 1 + halfCellW, boardY + cellH * 1 + halfCellH, false);
            effectPool.spawn((byte) 7, 0, 2, false, 0);
            effectPool.spawn((byte) 8, 0, 0, false, 0);
            effectPool.spawn((byte) 9, 2, 2, false, 0);
            effectPool.spawn((byte) 6, boardX + cellW * 2 + halfCellW - 11, boardY + cellH * 0 + halfCellH - 11, false, 0);
            effectPool.spawn((byte) 6, boardX + cellW * 0 + halfCellW - 11, boardY + cellH * 1 + halfCellH - 11, false, 0);
            cellDirs[2] = 2;
        } else if (level == 7)
        {
            themeIndex = 2;
            targetCol = 0;
            targetRow = 2;
            waypoint1Col = 2;
            waypoint1Row = 1;
            actorPool.spriteIds[1] = 3;
            actorPool.loadSprite(actorPool.spriteIds[1], 1);
            actorPool.spawn((byte) 0, boardX + cellW * 1 + halfCellW, boardY + cellH * 0 + halfCellH, false);
            actorPool.spawn((byte) 0, boardX + cellW * 2 + halfCellW, boardY + cellH * 1 + halfCellH, false);
            actorPool.spawn((byte) 1, boardX + cellW * 1 + halfCellW, boardY + cellH * 2 + halfCellH, false);
            actorPool.spawn((byte) 1, boardX + cellW * 2 + halfCellW, boardY + cellH * 2 + halfCellH, false);
            effectPool.spawn((byte) 8, 0, 0, false, 0);
            effectPool.spawn((byte) 7, 0, 1, false, 0);
            effectPool.spawn((byte) 6, boardX + cellW * 1 + halfCellW - 11, boardY + cellH * 1 + halfCellH - 11, false, 0);
            effectPool.spawn((byte) 6, boardX + cellW * 2 + halfCellW - 11, boardY + cellH * 0 + halfCellH - 11, false, 0);
            cellDirs[4] = 1;
            cellDirs[5] = 2;
            cellDirs[7] = 1;
        } else if (level == 8)
        {
            themeIndex = 2;
            targetCol = 1;
            targetRow = 0;
            waypoint1Col = 1;
            waypoint1Row = 2;
            actorPool.spriteIds[1] = 3;
            actorPool.loadSprite(actorPool.spriteIds[1], 1);
            actorPool.spawn((byte) 0, boardX + cellW * 2 + halfCellW, boardY + cellH * 0 + halfCellH, false);
            actorPool.spawn((byte) 0, boardX + cellW * 0 + halfCellW, boardY + cellH * 2 + halfCellH, false);
            actorPool.spawn((byte) 1, boardX + cellW * 1 + halfCellW, boardY + cellH * 0 + halfCellH, false);
            actorPool.spawn((byte) 1, boardX + cellW * 1 + halfCellW, boardY + cellH * 1 + halfCellH, false);
            actorPool.spawn((byte) 1, boardX + cellW * 2 + halfCellW, boardY + cellH * 1 + halfCellH, false);
            actorPool.spawn((byte) 1, boardX + cellW * 0 + halfCellW, boardY + cellH * 0 + halfCellH, false);
            effectPool.spawn((byte) 9, 1, 2, false, 0);
            effectPool.spawn((byte) 6, boardX + cellW * 0 + halfCellW - 11, boardY + cellH * 1 + halfCellH - 11, false, 0);
            effectPool.spawn((byte) 6, boardX + cellW * 2 + halfCellW - 11, boardY + cellH * 2 + halfCellH - 11, false, 0);
            cellDirs[1] = 1;
            cellDirs[2] = 2;
            cellDirs[8] = 8;
        }

        // One pixel per step; speed varies only through fuseTicks.
        stepSize = 1;

        // speed depends on the round
        if (difficulty == 0)
        {
            // By round: 0 gives fuseTicks 3 and animDelay 2, round 1 gives 2 and 1, and later
            // rounds 1 and 0. For example, round 0 leads to a fuseLength of 4 × 32 = 128.
            fuseTicks = 3;
            animDelay = 2;
        } else if (difficulty == 1)
        {
            fuseTicks = 2;
            animDelay = 1;
        } else
        {
            fuseTicks = 1;
            animDelay = 0;
        }

        // per-theme colours and arrow sprite geometry
        if (themeIndex == 0)
        {
            // fallbackColor is opaque ARGB. shotKind picks the effect spawned by shooting hunters:
            // 2 in themes 0 and 1, 3 in theme 2.
            fallbackColor = 0xFF1177BB;
            shotKind = 2;

            figureW = 44;
            figureH = 44;
            bodyW = 26;
            bodyH = 26;
            offsetX2 = 0;
            offsetY3 = 1;
            offsetX1 = 3;
            arrowOffLeftX = 0;
            offsetY2 = 3;
        } else if (themeIndex == 1)
        {
            fallbackColor = 0xFFFFAA22;
            shotKind = 2;

            figureW = 44;
            figureH = 45;
            bodyW = 34;
            bodyH = 30;
            offsetX2 = -2;
            offsetY3 = -1;
            offsetX1 = 1;
            arrowOffLeftX = -2;
            offsetY2 = 3;
        } else
        {
            fallbackColor = 0xFF00AA00;
            shotKind = 3;

            figureW = 46;
            figureH = 46;
            bodyW = 25;
            bodyH = 25;
            offsetX2 = 2;
            offsetY3 = 2;
            offsetX1 = 2;
            arrowOffLeftX = 0;
            offsetY2 = 3;
        }

        animFrame = 0;
        animTick = 0;
        // Background tiles match the cell size.
        tileW = cellW;
        tileH = cellH;

        // Runs again after the theme setup; the positions spawned above already used the first
        // result.
        computeLayout();

        // If images fail to load, the method returns before any state change, leaving the previous
        // state and an unfinished board.
        if (!loadImages())
        {
            showLoading = false;
            return;
        }

        // Per-theme background animation speed and frame count, used by the tick's frame counter
        // and by paint.
        if (themeIndex == 0)
        {
            animSpeed = 5;
            animFrames = 7;
        } else if (themeIndex == 1)
        {
            animSpeed = 0;
            animFrames = 6;
        } else
        {
            animSpeed = 6;
            animFrames = 5;
        }
        // set each actor's cell; count the actors that must reach the exit
        remaining = 0;
        if (actorPool.count > 0)
        {
            int idx = actorPool.head;
            while (idx < 6 && (actorPool.links[idx] & ~0x7F) != 0)
            {
                // Cells are set from the spawn positions. Hunters start with delay 0 and others
                // with 1, and only non-hunters count toward remaining.
                actorPool.actors[idx].col = (actorPool.actors[idx].x - boardX) / cellW;
                actorPool.actors[idx].row = (actorPool.actors[idx].y - boardY) / cellH;

                if ((actorPool.occupied[actorPool.actors[idx].kind] & ~0x7F) == 0)
                {
                    actorPool.actors[idx].delay = 1;
                    remaining++;
                } else
                {
                    actorPool.actors[idx].delay = 0;
                }

                idx = actorPool.links[idx] & 0x7f;
            }
        }
        // pickups are spawned with their cell in xs/ys; place them at a random spot along the cell's edges
        if (effectPool.count > 0)
        {

            int index = effectPool.head;
            while (index < 15 && (effectPool.links[index] & ~0x7F) != 0)
            {
                // For example, a pickup at cell (0,0) sits on the left edge half the time. With
                // boardX 27 its x is 27 + 31 - 23 = 35, and its y is 7 + 0..15 below the walkable
                // top, because spriteH - 30 is 16. Its hit box reaches 2px out and 30px inward.
                if (effectPool.types[index] >= 6 && effectPool.types[index] <= 9 && effectPool.types[index] != 6)
                {
                    if (effectPool.ys[index] == 0)
                    {
                        // top row
                        if (effectPool.xs[index] == 0)
                        {
                            if ((nextRandom() & 7) < 4)
                            {
                                effectPool.xs[index] = boardX + cellW * effectPool.xs[index] + halfCellW - halfSpriteW;
                                effectPool.ys[index] = boardY + cellH * effectPool.ys[index] + halfCellH - halfSpriteH + nextRandom() % (spriteH - 30) + 7;
                                effectPool.lefts[index] = effectPool.xs[index] - 2;
                                effectPool.tops[index] = effectPool.ys[index] - 2;
                                effectPool.rights[index] = effectPool.xs[index] + 30;
                                effectPool.bottoms[index] = effectPool.ys[index] + 15 + 1;
                            } else
                            {
                                effectPool.xs[index] = boardX + cellW * effectPool.xs[index] + halfCellW - halfSpriteW + 7 + nextRandom() % (spriteW - 15 - 7);
                                effectPool.ys[index] = boardY + cellH * effectPool.ys[index] + halfCellH - halfSpriteH;
                                effectPool.lefts[index] = effectPool.xs[index] - 2;
                                effectPool.tops[index] = effectPool.ys[index] - 2;
                                effectPool.rights[index] = effectPool.xs[index] + 15 + 1;
                                effectPool.bottoms[index] = effectPool.ys[index] + 30;
                            }
                        } else if (effectPool.xs[index] == 1)
                        {
                            effectPool.xs[index] = boardX + cellW * effectPool.xs[index] + halfCellW - halfSpriteW + nextRandom() % (spriteW - 15);
                            effectPool.ys[index] = boardY + cellH * effectPool.ys[index] + halfCellH - halfSpriteH;
                            effectPool.lefts[index] = effectPool.xs[index] - 2;
                            effectPool.tops[index] = effectPool.ys[index] - 2;
                            effectPool.rights[index] = effectPool.xs[index] + 15 + 1;
                            effectPool.bottoms[index] = effectPool.ys[index] + 30;
                        } else if ((nextRandom() & 7) < 4)
                        {
                            effectPool.xs[index] = boardX + cellW * effectPool.xs[index] + halfCellW + halfSpriteW - 15;
                            effectPool.ys[index] = boardY + cellH * effectPool.ys[index] + halfCellH - halfSpriteH + nextRandom() % (spriteH - 30) + 7;
                            effectPool.lefts[index] = effectPool.xs[index] - 15;
                            effectPool.tops[index] = effectPool.ys[index] - 2;
                            effectPool.rights[index] = effectPool.xs[index] + 15 + 1;
                            effectPool.bottoms[index] = effectPool.ys[index] + 15 + 1;
                        } else
                        {
                            effectPool.xs[index] = boardX + cellW * effectPool.xs[index] + halfCellW - halfSpriteW + nextRandom() % (spriteW - 15 - 7);
                            effectPool.ys[index] = boardY + cellH * effectPool.ys[index] + halfCellH - halfSpriteH;
                            effectPool.lefts[index] = effectPool.xs[index] - 2;
                            effectPool.tops[index] = effectPool.ys[index] - 2;
                            effectPool.rights[index] = effectPool.xs[index] + 15 + 1;
                            effectPool.bottoms[index] = effectPool.ys[index] + 30;
                        }
                    } else if (effectPool.ys[index] == 1)
                    {
                        // middle row
                        if (effectPool.xs[index] == 0)
                        {
                            effectPool.xs[index] = boardX + cellW * effectPool.xs[index] + halfCellW - halfSpriteW;
                            effectPool.ys[index] = boardY + cellH * effectPool.ys[index] + halfCellH - halfSpriteH + nextRandom() % (spriteH - 15 - 5);
                            effectPool.lefts[index] = effectPool.xs[index] - 2;
                            effectPool.tops[index] = effectPool.ys[index] - 2;
                            effectPool.rights[index] = effectPool.xs[index] + 30;
                            effectPool.bottoms[index] = effectPool.ys[index] + 15 + 1;
                        } else if (effectPool.xs[index] == 1)
                        {
                            // center cell: one of the four corners
                            int stampMode = nextRandom() & 3;
                            // The center cell chooses one of its four corners at random and
                            // jitters x by -2..+1, with the hit box growing 10px toward the cell's
                            // interior.
                            if (stampMode == 0)
                            {
                                effectPool.xs[index] = boardX + cellW * effectPool.xs[index] + halfCellW - halfSpriteW - 2 + (nextRandom() & 3);
                                effectPool.ys[index] = boardY + cellH * effectPool.ys[index] + halfCellH - halfSpriteH;
                                effectPool.lefts[index] = effectPool.xs[index];
                                effectPool.tops[index] = effectPool.ys[index];
                                effectPool.rights[index] = effectPool.xs[index] + 15 + 10;
                                effectPool.bottoms[index] = effectPool.ys[index] + 15 + 10;
                            } else if (stampMode == 1)
                            {
                                effectPool.xs[index] = boardX + cellW * effectPool.xs[index] + halfCellW + halfSpriteW - 15 - 2 + (nextRandom() & 3);
                                effectPool.ys[index] = boardY + cellH * effectPool.ys[index] + halfCellH - halfSpriteH;
                                effectPool.lefts[index] = effectPool.xs[index] - 10;
                                effectPool.tops[index] = effectPool.ys[index];
                                effectPool.rights[index] = effectPool.xs[index] + 15;
                                effectPool.bottoms[index] = effectPool.ys[index] + 15 + 10;
                            } else if (stampMode == 2)
                            {
                                effectPool.xs[index] = boardX + cellW * effectPool.xs[index] + halfCellW - halfSpriteW - 2 + (nextRandom() & 3);
                                effectPool.ys[index] = boardY + cellH * effectPool.ys[index] + halfCellH + halfSpriteH - 20;
                                effectPool.lefts[index] = effectPool.xs[index];
                                effectPool.tops[index] = effectPool.ys[index] - 10;
                                effectPool.rights[index] = effectPool.xs[index] + 15 + 10;
                                effectPool.bottoms[index] = effectPool.ys[index] + 15;
                            } else
                            {
                                effectPool.xs[index] = boardX + cellW * effectPool.xs[index] + halfCellW + halfSpriteW - 15 - 2 + (nextRandom() & 3);
                                effectPool.ys[index] = boardY + cellH * effectPool.ys[index] + halfCellH + halfSpriteH - 20;
                                effectPool.lefts[index] = effectPool.xs[index] - 10;
                                effectPool.tops[index] = effectPool.ys[index] - 10;
                                effectPool.rights[index] = effectPool.xs[index] + 15;
                                effectPool.bottoms[index] = effectPool.ys[index] + 15;
                            }
                        } else
                        {
                            effectPool.xs[index] = boardX + cellW * effectPool.xs[index] + halfCellW + halfSpriteW - 15;
                            effectPool.ys[index] = boardY + cellH * effectPool.ys[index] + halfCellH - halfSpriteH + nextRandom() % (spriteH - 15 - 5);
                            effectPool.lefts[index] = effectPool.xs[index] - 15;
                            effectPool.tops[index] = effectPool.ys[index] - 2;
                            effectPool.rights[index] = effectPool.xs[index] + 15 + 1;
                            effectPool.bottoms[index] = effectPool.ys[index] + 15 + 1;
                        }
                    } else if (effectPool.xs[index] == 0)
                    {
                        // bottom row
                        if ((nextRandom() & 7) < 4)
                        {
                            effectPool.xs[index] = boardX + cellW * effectPool.xs[index] + halfCellW - halfSpriteW;
                            effectPool.ys[index] = boardY + cellH * effectPool.ys[index] + halfCellH - halfSpriteH + nextRandom() % (spriteH - 15 - 7);
                            effectPool.lefts[index] = effectPool.xs[index] - 2;
                            effectPool.tops[index] = effectPool.ys[index] - 2;
                            effectPool.rights[index] = effectPool.xs[index] + 30;
                            effectPool.bottoms[index] = effectPool.ys[index] + 15 + 1;
                        } else
                        {
                            effectPool.xs[index] = boardX + cellW * effectPool.xs[index] + halfCellW - halfSpriteW + 7 + nextRandom() % (spriteW - 15 - 7);
                            effectPool.ys[index] = boardY + cellH * effectPool.ys[index] + halfCellH + halfSpriteH - 20;
                            effectPool.lefts[index] = effectPool.xs[index] - 2;
                            effectPool.tops[index] = effectPool.ys[index] - 15;
                            effectPool.rights[index] = effectPool.xs[index] + 15 + 1;
                            effectPool.bottoms[index] = effectPool.ys[index] + 15 + 1;
                        }
                    } else if (effectPool.xs[index] == 1)
                    {
                        effectPool.xs[index] = boardX + cellW * effectPool.xs[index] + halfCellW - halfSpriteW + nextRandom() % (spriteW - 15);
                        effectPool.ys[index] = boardY + cellH * effectPool.ys[index] + halfCellH + halfSpriteH - 20;
                        effectPool.lefts[index] = effectPool.xs[index] - 2;
                        effectPool.tops[index] = effectPool.ys[index] - 15;
                        effectPool.rights[index] = effectPool.xs[index] + 15 + 1;
                        effectPool.bottoms[index] = effectPool.ys[index] + 15 + 1;
                    } else if ((nextRandom() & 7) < 4)
                    {
                        effectPool.xs[index] = boardX + cellW * effectPool.xs[index] + halfCellW + halfSpriteW - 15;
                        effectPool.ys[index] = boardY + cellH * effectPool.ys[index] + halfCellH - halfSpriteH + nextRandom() % (spriteH - 15 - 7);
                        effectPool.lefts[index] = effectPool.xs[index] - 15;
                        effectPool.tops[index] = effectPool.ys[index] - 2;
                        effectPool.rights[index] = effectPool.xs[index] + 15 + 1;
                        effectPool.bottoms[index] = effectPool.ys[index] + 15 + 1;
                    } else
                    {
                        effectPool.xs[index] = boardX + cellW * effectPool.xs[index] + halfCellW - halfSpriteW + nextRandom() % (spriteW - 15 - 7);
                        effectPool.ys[index] = boardY + cellH * effectPool.ys[index] + halfCellH + halfSpriteH - 20;
                        effectPool.lefts[index] = effectPool.xs[index] - 2;
                        effectPool.tops[index] = effectPool.ys[index] - 15;
                        effectPool.rights[index] = effectPool.xs[index] + 15 + 1;
                        effectPool.bottoms[index] = effectPool.ys[index] + 15 + 1;
                    }
                }
                // Cell of every effect from its final pixel position; checkPickups uses it for
                // teleporter destinations.
                effectPool.cellCols[index] = (effectPool.xs[index] - boardX) / cellW;
                effectPool.cellRows[index] = (effectPool.ys[index] - boardY) / cellH;
                // register up to two teleporters with a box around their center
                if (effectPool.types[index] == 6 && doorCount < 2)
                {
                    // The teleporter box is 18px square, from xs-2 to xs+16, centered 7px inside
                    // the sprite origin. Teleporters after the second are not registered.
                    effectPool.lefts[index] = effectPool.xs[index] + 7 - 9;
                    effectPool.tops[index] = effectPool.ys[index] + 7 - 9;
                    effectPool.rights[index] = effectPool.xs[index] + 7 + 9;
                    effectPool.bottoms[index] = effectPool.ys[index] + 7 + 9;
                    doorIndices[doorCount] = (byte) index;
                    doorCount++;
                }
                index = effectPool.links[index] & 0x7f;
            }
        }
        // Collects after loading, before gameplay starts allocating.
        collectGarbage();

        // Starts the in-game music before switching state.
        showScreen(false);

        // paint draws from mapIndex and mapVariant, so they are set just before the switch.
        mapIndex = level;
        mapVariant = themeIndex;
        // changeState frees the menu pictures and clears input before the level is shown.
        changeState(GAMEPLAY);
        showLoading = false;
    }

    /*
     Start the in-game music

     */
    public final void showScreen(boolean isMidigame)
    {
        // Called when a level loads and when a paused game resumes. It assumes sound exists.
        sound.playMusic((byte) 5, -1, isMidigame);
    }

    /*
     Release the level images; keepBaseSprites keeps the effect sheets

     */
    public final void unloadImages(boolean keepBaseSprites)
    {
        // Slots 0 and 1 are kept when keepBaseSprites is true because the effect sheets are shared
        // by all levels.
        actorPool.images = null;
        if (!keepBaseSprites)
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
        collectGarbage();
    }

    // Loads the images of the current level; the optional backgrounds depend on renderQuality
    private boolean loadImages()
    {
        // Any failure apart from the guarded out-of-memory cases makes the whole load fail, and
        // loadMap then stops before gameplay.
        try
        {
            // Previous level images are released before loading, while the effect sheets stay and
            // are only loaded when missing.
            unloadImages(true);

            actorPool.images = new Image[2];

            if (images[0] == null)
            {
                images[0] = Image.createImage("/p.png");
            }

            if (images[1] == null)
            {
                images[1] = Image.createImage("/po.png");
            }
            for (int i = 0; i < 2; i++)
            {
                if (actorPool.spriteIds[i] != -1)
                {
                    // The file name follows the sprite id, so id 2 loads "/s2.png"; a -1 slot
                    // loads nothing.
                    actorPool.images[i] = Image.createImage("/s" + actorPool.spriteIds[i] + ".png");
                }
            }

            // Theme-specific sheets are named by themeIndex, so theme 1 loads "/la1.png".
            images[6] = Image.createImage("/la" + themeIndex + ".png");

            images[8] = Image.createImage("/d.png");
            // translucent arrows only on full-alpha displays; fall back to the opaque set on low memory
            if (renderQuality >= 4 && alphaSupported)
            {
                // Out of memory on the translucent sheet retries with the opaque one, so a level
                // still gets arrows.
                try
                {
                    images[7] = Image.createImage("/bra" + themeIndex + ".png");
                } catch (OutOfMemoryError outOfMemory)
                {
                    images[7] = Image.createImage("/br" + themeIndex + ".png");
                }
            } else
            {
                images[7] = Image.createImage("/br" + themeIndex + ".png");
            }
            // Optional layers by quality: 1 adds images[9], 2 adds images[13] and 3 adds
            // images[14]. Each is skipped on out-of-memory, and paint then falls back to plain
            // fills.
            if (renderQuality >= 1)
            {
                try
                {
                    images[9] = Image.createImage("/bgf" + themeIndex + ".png");
                } catch (OutOfMemoryError ignored)
                {
                }
            }
            if (renderQuality >= 2)
            {
                try
                {
                    images[13] = Image.createImage("/ob" + themeIndex + ".png");
                } catch (OutOfMemoryError ignored)
                {
                }
            }
            if (renderQuality >= 3)
            {
                try
                {
                    images[14] = Image.createImage("/bg" + themeIndex + ".png");
                } catch (OutOfMemoryError ignored)
                {
                }
            }
            return true;
        } catch (Exception e)
        {
            e.printStackTrace();
            return false;
        } catch (OutOfMemoryError outOfMemory)
        {
            return false;
        }
    }

    /*
     Add to the score, clamped to 0..999999

     */
    private void addScore(int amount)
    {
        // Clamped to 0..999999, which keeps the score within the three save bytes and the six
        // status-bar digits.
        score += amount;
        if (score < 0)
        {
            score = 0;
        } else if (score > 999999)
        {
            score = 999999;
        }
    }

    /**
     * Draws the current state. Gameplay draws background, cells, arrows, decorations, exit,
     * effects, hints, actors, messages and the status bar in that order, so later layers cover
     * earlier ones. Menus, then the paused or loading panel, draw on top.
     */
    public final void paint(Graphics g)
    {
        if (stopped)
        {
            return;
        }
        // Refreshes the view after show or resize before anything is drawn.
        if (layoutDirty)
        {
            layoutDirty = false;
            initLayout();
        }
        // Each element sets its own clip, so the full-screen clip is restored first.
        g.setClip(0, 0, width, height);

        // SPLASH shows only a white screen for its single tick.
        if (state == SPLASH)
        {
            g.setColor(0xFFFFFFFF);
            g.fillRect(0, 0, width, height);
        } else if (state == DISCLAIMER)
        {
            g.setColor(0xFF000000);
            g.fillRect(0, 0, width, height);

            // The disclaimer picture is centered on black; 0x14 anchors at the top-left.
            if (images[4] != null)
            {
                int logoX = (width >> 1) - (images[4].getWidth() >> 1);
                int logoY = (height >> 1) - (images[4].getHeight() >> 1);
                g.drawImage(images[4], logoX, logoY, 0x14);
            }
        } else if (state == GAMEPLAY || state == PAUSED && redraw)
        {
            // && binds tighter than ||, so gameplay always draws this block and the in-game menu
            // only when redraw is set. The background itself is redrawn only when redraw is set.
            if (redraw)
            {
                redraw = false;

                // tile the background image over the view, or fill it with the theme colour
                if (images[9] != null)
                {
                    // Tiling starts from boardX modulo the tile width, shifted one tile left when
                    // non-zero, so tile edges line up with the board. For example, boardX 27 with
                    // 62px tiles starts at -35.
                    int bgTileW = tileW;
                    int bgTileH = tileH;

                    int bgLoopY;
                    int bgLoopX;
                    bgLoopX = boardX % bgTileW;
                    bgLoopY = boardY % bgTileH;

                    bgLoopX = bgLoopX != 0 ? bgLoopX - bgTileW : bgLoopX;
                    bgLoopY = bgLoopY != 0 ? bgLoopY - bgTileH : bgLoopY;

                    int bgRow;
                    bgRow = 0;
                    // Rows and columns stop past the view edge or after size / tile + 2 tiles.
                    while (bgRow < viewH / bgTileH + 2 && (bgLoopY + bgRow * bgTileH) <= viewH)
                    {
                        int bgCol;
                        bgCol = 0;
                        while (bgCol < viewW / bgTileW + 2 && (bgLoopX + bgCol * bgTileW) <= viewW)
                        {
                            int tileX = bgLoopX + bgCol * bgTileW;
                            int tileY = bgLoopY + bgRow * bgTileH;
                            g.setClip(tileX, tileY, bgTileW, bgTileH);
                            g.drawImage(images[9], tileX, tileY, 0x14);
                            bgCol++;
                        }
                        bgRow++;
                    }
                } else
                {
                    g.setClip(0, 0, viewW, viewH);
                    g.setColor(fallbackColor);
                    g.fillRect(viewX, viewY, viewW, viewH);
                }
            }

            // cell backgrounds (animated when available) and cell walls
            if (images[6] != null)
            {
                for (int row = 0; row < 3; row++)
                {
                    int cellY = boardY + row * cellH;
                    // Each cell shows its own figureW x figureH piece of the wall sheet, cut at
                    // col*figureW and row*figureH and centered in the 62px cell, for example (62 -
                    // 44) >> 1 = 9.
                    int wallTopY = cellY + ((cellW - figureH) >> 1);
                    for (int col = 0; col < 3; col++)
                    {
                        int drawX = boardX + col * cellW;
                        int wallTopX = drawX + ((cellW - figureW) >> 1);
                        g.setClip(drawX, cellY, tileW, tileH);
                        // Theme 1 steps through six tiles, three per row of images[14]. Other
                        // themes show images[9] on frame 0 and frames 1 onward from images[14],
                        // with three per row for theme 2 and four for theme 0.
                        if (mapVariant == 1 && images[14] != null)
                        {
                            if (animFrame < 3)
                            {
                                g.drawImage(images[14], drawX - animFrame * tileW, cellY, 0x14);
                            } else
                            {
                                g.drawImage(images[14], drawX - (animFrame - 3) * tileW, cellY - tileH, 0x14);
                            }
                        } else if ((animFrame == 0 || images[14] == null) && images[9] != null)
                        {
                            g.drawImage(images[9], drawX, cellY, 0x14);
                        } else if (images[9] != null && images[14] != null)
                        {
                            if (mapVariant >= 1)
                            {
                                if (animFrame < 3)
                                {
                                    g.drawImage(images[14], drawX - (animFrame - 1) * tileW, cellY, 0x14);
                                } else
                                {
                                    g.drawImage(images[14], drawX - (animFrame - 3) * tileW, cellY - tileH, 0x14);
                                }
                            } else if (animFrame < 4)
                            {
                                g.drawImage(images[14], drawX - (animFrame - 1) * tileW, cellY, 0x14);
                            } else
                            {
                                g.drawImage(images[14], drawX - (animFrame - 4) * tileW, cellY - tileH, 0x14);
                            }
                        } else
                        {
                            g.setColor(fallbackColor);
                            g.fillRect(drawX, cellY, tileW, tileH);
                        }

                        // The wall piece is drawn after the background so it sits on top.
                        g.setClip(wallTopX, wallTopY, figureW, figureH);
                        g.drawImage(images[6], wallTopX - col * figureW, wallTopY - row * figureH, 0x14);
                    }

                }
            }

            // direction arrow of each cell
            if (images[7] != null)
            {
                // The arrow sheet holds right, left, down and up at columns 0 to 3, each bodyW
                // wide. For example, up draws the sheet from ax - 3 × bodyW.
                int cell = 0;
                for (int row = 0; row < 3; row++)
                {
                    int cellY = boardY + row * cellH;
                    for (int col = 0; col < 3; col++)
                    {
                        int cellX = boardX + col * cellW;
                        if (cellDirs[cell] == 8)
                        {
                            int ax = cellX + ((cellW - bodyW) >> 1) + offsetX2;
                            int ay = cellY;
                            g.setClip(ax, ay, bodyW, bodyH);
                            g.drawImage(images[7], ax - bodyW * 3, ay, 0x14);
                        } else if (cellDirs[cell] == 4)
                        {
                            int ax = cellX + cellW - bodyW + offsetX1;
                            int ay = cellY + ((cellH - bodyH) >> 1) + offsetY3;
                            g.setClip(ax, ay, bodyW, bodyH);
                            g.drawImage(images[7], ax - bodyW * 0, ay, 0x14);
                        } else if (cellDirs[cell] == 2)
                        {
                            int ax = cellX + ((cellW - bodyW) >> 1) + offsetX2;
                            int ay = cellY + cellH - bodyH + offsetY2;
                            g.setClip(ax, ay, bodyW, bodyH);
                            g.drawImage(images[7], ax - bodyW * 2, ay, 0x14);
                        } else if (cellDirs[cell] == 1)
                        {
                            int ax = cellX + arrowOffLeftX;
                            int ay = cellY + ((cellH - bodyH) >> 1) + offsetY3;
                            g.setClip(ax, ay, bodyW, bodyH);
                            g.drawImage(images[7], ax - bodyW * 1, ay, 0x14);
                        }
                        cell++;
                    }
                }
            }

            // per-level decorations cut from the decoration sheet (transform 2 = mirrored)
            if (images[13] != null)
            {
                // Decoration positions are fixed per level, measured from the wall's top-left.
                // Transform 2 mirrors a region.
                int baseX = boardX + ((cellW - figureW) >> 1);
                int baseY = boardY + ((cellH - figureH) >> 1);
                int px;
                int py;
                // t9 wraps every 512 ticks (about 20 s). t9 < 256 picks one of two 18px frames,
                // and the second item uses 128..384 to run a quarter cycle out of phase.
                int t9 = frameCounter & 0x1ff;
                if (mapIndex == 0)
                {
                    px = baseX + 0 * cellW + 32;
                    py = baseY + 2 * cellH - 14;
                    g.setClip(px, py, 26, 26);
                    g.drawRegion(images[13], 0, 0, 26, 26, 2, px, py, 0x14);
                    px = baseX + 1 * cellW - 10;
                    py = baseY + 0 * cellH - 14;
                    g.setClip(px, py, 26, 26);
                    g.drawImage(images[13], px, py, 0x14);
                    px = baseX + 0 * cellW + 2;
                    py = baseY + 1 * cellH + 17;
                    g.setClip(px, py, 14, 16);
                    g.drawImage(images[13], px - 46, py, 0x14);
                    px = baseX + 1 * cellW + 27;
                    py = baseY + 2 * cellH + 5;
                    g.setClip(px, py, 11, 9);
                    g.drawImage(images[13], px - 46, py - 16, 0x14);
                    px = baseX + 1 * cellW + 18;
                    py = baseY + 0 * cellH + 3;
                    g.setClip(px, py, 20, 14);
                    g.drawImage(images[13], px - 26, py, 0x14);
                } else if (mapIndex == 1)
                {
                    px = baseX + 0 * cellW + 26;
                    py = baseY + 0 * cellH - 14;
                    g.setClip(px, py, 26, 26);
                    g.drawRegion(images[13], 0, 0, 26, 26, 2, px, py, 0x14);
                    px = baseX + 2 * cellW - 11;
                    py = baseY + 2 * cellH - 13;
                    g.setClip(px, py, 26, 26);
                    g.drawImage(images[13], px, py, 0x14);
                    px = baseX + 2 * cellW + 32;
                    py = baseY + 1 * cellH - 11;
                    g.setClip(px, py, 26, 26);
                    g.drawRegion(images[13], 0, 0, 26, 26, 2, px, py, 0x14);
                    px = baseX + 1 * cellW + 18;
                    py = baseY + 2 * cellH + 26;
                    g.setClip(px, py, 20, 14);
                    g.drawImage(images[13], px - 26, py, 0x14);
                    px = baseX + 2 * cellW + 27;
                    py = baseY + 0 * cellH + 14;
                    g.setClip(px, py, 14, 16);
                    g.drawImage(images[13], px - 46, py, 0x14);
                    px = baseX + 1 * cellW + 6;
                    py = baseY + 1 * cellH + 26;
                    g.setClip(px, py, 11, 9);
                    g.drawImage(images[13], px - 46, py - 16, 0x14);
                } else if (mapIndex == 2)
                {
                    px = baseX + 1 * cellW + 32;
                    py = baseY + 1 * cellH - 14;
                    g.setClip(px, py, 26, 26);
                    g.drawRegion(images[13], 0, 0, 26, 26, 2, px, py, 0x14);
                    px = baseX + 0 * cellW - 16;
                    py = baseY + 2 * cellH - 3;
                    g.setClip(px, py, 26, 26);
                    g.drawImage(images[13], px, py, 0x14);
                    px = baseX + 1 * cellW + 26;
                    py = baseY + 0 * cellH - 12;
                    g.setClip(px, py, 26, 26);
                    g.drawRegion(images[13], 0, 0, 26, 26, 2, px, py, 0x14);
                    px = baseX + 0 * cellW + 8;
                    py = baseY + 0 * cellH + 3;
                    g.setClip(px, py, 18, 12);
                    g.drawImage(images[13], px - 26, py - 14, 0x14);
                    px = baseX + 2 * cellW + 28;
                    py = baseY + 1 * cellH + 13;
                    g.setClip(px, py, 14, 16);
                    g.drawImage(images[13], px - 46, py, 0x14);
                    px = baseX + 0 * cellW + 10;
                    py = baseY + 2 * cellH + 27;
                    g.setClip(px, py, 20, 14);
                    g.drawImage(images[13], px - 26, py, 0x14);
                } else if (mapIndex == 3)
                {
                    px = baseX + 1 * cellW + 9;
                    py = baseY + 1 * cellH + 4;
                    g.setClip(px, py, 10, 11);
                    g.drawImage(images[13], px - 34, py, 0x14);
                    px = baseX + 0 * cellW + 14;
                    py = baseY + 1 * cellH + 9;
                    g.setClip(px, py, 13, 11);
                    g.drawImage(images[13], px - 34, py - 11, 0x14);
                    px = baseX + 0 * cellW + 19;
                    py = baseY + 1 * cellH + 17;
                    g.setClip(px, py, 13, 11);
                    g.drawImage(images[13], px - 34, py - 11, 0x14);
                    px = baseX + 0 * cellW + 41;
                    py = baseY + 0 * cellH + 39;
                    g.setClip(px, py, 17, 20);
                    g.drawImage(images[13], px - 47, py, 0x14);
                    px = baseX + 1 * cellW + 49;
                    py = baseY + 1 * cellH + 44;
                    g.setClip(px, py, 17, 20);
                    g.drawRegion(images[13], 47, 0, 17, 20, 2, px, py, 0x14);
                } else if (mapIndex == 4)
                {
                    px = baseX + 0 * cellW + 26;
                    py = baseY + 1 * cellH + 9;
                    g.setClip(px, py, 10, 11);
                    g.drawImage(images[13], px - 34, py, 0x14);
                    px = baseX + 0 * cellW + 7;
                    py = baseY + 2 * cellH + 14;
                    g.setClip(px, py, 13, 11);
                    g.drawImage(images[13], px - 34, py - 11, 0x14);
                    px = baseX + 1 * cellW + 10;
                    py = baseY + 2 * cellH + 9;
                    g.setClip(px, py, 13, 11);
                    g.drawImage(images[13], px - 34, py - 11, 0x14);
                    px = baseX + 1 * cellW + 14;
                    py = baseY + 1 * cellH + 10;
                    g.setClip(px, py, 15, 18);
                    g.drawImage(images[13], px, py, 0x14);
                    px = baseX + 1 * cellW - 14;
                    py = baseY + 1 * cellH + 37;
                    g.setClip(px, py, 17, 20);
                    g.drawRegion(images[13], 47, 0, 17, 20, 2, px, py, 0x14);
                    px = baseX + 1 * cellW + 48;
                    py = baseY + 1 * cellH + 44;
                    g.setClip(px, py, 17, 20);
                    g.drawImage(images[13], px - 47, py, 0x14);
                    px = baseX + 1 * cellW + 39;
                    py = baseY + 0 * cellH + 40;
                    g.setClip(px, py, 17, 20);
                    g.drawRegion(images[13], 47, 0, 17, 20, 2, px, py, 0x14);
                } else if (mapIndex == 5)
                {
                    px = baseX + 0 * cellW + 8;
                    py = baseY + 2 * cellH + 20;
                    g.setClip(px, py, 10, 11);
                    g.drawImage(images[13], px - 34, py, 0x14);
                    px = baseX + 1 * cellW + 14;
                    py = baseY + 0 * cellH + 10;
                    g.setClip(px, py, 15, 18);
                    g.drawImage(images[13], px, py, 0x14);
                    px = baseX + 0 * cellW + 14;
                    py = baseY + 1 * cellH + 10;
                    g.setClip(px, py, 15, 18);
                    g.drawImage(images[13], px, py, 0x14);
                    px = baseX + 2 * cellW + 15;
                    py = baseY + 1 * cellH + 10;
                    g.setClip(px, py, 15, 18);
                    g.drawImage(images[13], px, py, 0x14);
                    px = baseX + 1 * cellW + 14;
                    py = baseY + 2 * cellH + 10;
                    g.setClip(px, py, 15, 18);
                    g.drawImage(images[13], px, py, 0x14);
                    px = baseX + 1 * cellW + 12;
                    py = baseY + 1 * cellH + 9;
                    g.setClip(px, py, 19, 19);
                    g.drawImage(images[13], px - 15, py, 0x14);
                    px = baseX + 1 * cellW + 48;
                    py = baseY + 0 * cellH + 43;
                    g.setClip(px, py, 17, 20);
                    g.drawImage(images[13], px - 47, py, 0x14);
                } else if (mapIndex == 6)
                {
                    px = baseX + 2 * cellW - 5;
                    py = baseY + 0 * cellH - 4;
                    g.setClip(px, py, 19, 18);
                    g.drawImage(images[13], px, py, 0x14);
                    px = baseX + 2 * cellW + 32;
                    py = baseY + 0 * cellH - 4;
                    g.setClip(px, py, 19, 18);
                    g.drawRegion(images[13], 0, 0, 19, 18, 2, px, py, 0x14);
                    px = baseX + 2 * cellW - 5;
                    py = baseY + 0 * cellH + 33;
                    g.setClip(px, py, 18, 14);
                    g.drawImage(images[13], px - 19, py, 0x14);
                    px = baseX + 2 * cellW + 32;
                    py = baseY + 0 * cellH + 33;
                    g.setClip(px, py, 18, 14);
                    g.drawRegion(images[13], 19, 0, 18, 14, 2, px, py, 0x14);
                    px = baseX + 0 * cellW - 5;
                    py = baseY + 1 * cellH - 4;
                    g.setClip(px, py, 19, 18);
                    g.drawImage(images[13], px, py, 0x14);
                    px = baseX + 0 * cellW + 32;
                    py = baseY + 1 * cellH - 4;
                    g.setClip(px, py, 19, 18);
                    g.drawRegion(images[13], 0, 0, 19, 18, 2, px, py, 0x14);
                    px = baseX + 0 * cellW - 5;
                    py = baseY + 1 * cellH + 33;
                    g.setClip(px, py, 18, 14);
                    g.drawImage(images[13], px - 19, py, 0x14);
                    px = baseX + 0 * cellW + 32;
                    py = baseY + 1 * cellH + 33;
                    g.setClip(px, py, 18, 14);
                    g.drawRegion(images[13], 19, 0, 18, 14, 2, px, py, 0x14);
                    px = baseX + 1 * cellW + 46;
                    py = baseY + 1 * cellH + 46;
                    g.setClip(px, py, 18, 18);
                    if (t9 < 256)
                    {
                        g.drawImage(images[13], px - 37, py, 0x14);
                    } else
                    {
                        g.drawImage(images[13], px - 55, py, 0x14);
                    }
                    px = baseX + 0 * cellW + 49;
                    py = baseY + 0 * cellH + 43;
                    g.setClip(px, py, 18, 18);
                    if (t9 >= 128 && t9 <= 384)
                    {
                        g.drawImage(images[13], px - 55, py, 0x14);
                    } else
                    {
                        g.drawImage(images[13], px - 37, py, 0x14);
                    }
                } else if (mapIndex == 7)
                {
                    px = baseX + 2 * cellW - 5;
                    py = baseY + 0 * cellH - 4;
                    g.setClip(px, py, 19, 18);
                    g.drawImage(images[13], px, py, 0x14);
                    px = baseX + 2 * cellW + 32;
                    py = baseY + 0 * cellH - 4;
                    g.setClip(px, py, 19, 18);
                    g.drawRegion(images[13], 0, 0, 19, 18, 2, px, py, 0x14);
                    px = baseX + 2 * cellW - 5;
                    py = baseY + 0 * cellH + 33;
                    g.setClip(px, py, 18, 14);
                    g.drawImage(images[13], px - 19, py, 0x14);
                    px = baseX + 2 * cellW + 32;
                    py = baseY + 0 * cellH + 33;
                    g.setClip(px, py, 18, 14);
                    g.drawRegion(images[13], 19, 0, 18, 14, 2, px, py, 0x14);
                    px = baseX + 1 * cellW - 5;
                    py = baseY + 1 * cellH - 4;
                    g.setClip(px, py, 19, 18);
                    g.drawImage(images[13], px, py, 0x14);
                    px = baseX + 1 * cellW + 32;
                    py = baseY + 1 * cellH - 4;
                    g.setClip(px, py, 19, 18);
                    g.drawRegion(images[13], 0, 0, 19, 18, 2, px, py, 0x14);
                    px = baseX + 1 * cellW - 5;
                    py = baseY + 1 * cellH + 33;
                    g.setClip(px, py, 18, 14);
                    g.drawImage(images[13], px - 19, py, 0x14);
                    px = baseX + 1 * cellW + 32;
                    py = baseY + 1 * cellH + 33;
                    g.setClip(px, py, 18, 14);
                    g.drawRegion(images[13], 19, 0, 18, 14, 2, px, py, 0x14);
                    px = baseX + 1 * cellW + 46;
                    py = baseY + 1 * cellH + 46;
                    g.setClip(px, py, 18, 18);
                    if (t9 < 256)
                    {
                        g.drawImage(images[13], px - 37, py, 0x14);
                    } else
                    {
                        g.drawImage(images[13], px - 55, py, 0x14);
                    }
                    px = baseX + 0 * cellW + 44;
                    py = baseY + 1 * cellH + 46;
                    g.setClip(px, py, 18, 18);
                    if (t9 >= 128 && t9 <= 384)
                    {
                        g.drawImage(images[13], px - 55, py, 0x14);
                    } else
                    {
                        g.drawImage(images[13], px - 37, py, 0x14);
                    }
                } else if (mapIndex == 8)
                {
                    px = baseX + 2 * cellW - 5;
                    py = baseY + 2 * cellH - 4;
                    g.setClip(px, py, 19, 18);
                    g.drawImage(images[13], px, py, 0x14);
                    px = baseX + 2 * cellW + 32;
                    py = baseY + 2 * cellH - 4;
                    g.setClip(px, py, 19, 18);
                    g.drawRegion(images[13], 0, 0, 19, 18, 2, px, py, 0x14);
                    px = baseX + 2 * cellW - 5;
                    py = baseY + 2 * cellH + 33;
                    g.setClip(px, py, 18, 14);
                    g.drawImage(images[13], px - 19, py, 0x14);
                    px = baseX + 2 * cellW + 32;
                    py = baseY + 2 * cellH + 33;
                    g.setClip(px, py, 18, 14);
                    g.drawRegion(images[13], 19, 0, 18, 14, 2, px, py, 0x14);
                    px = baseX + 0 * cellW - 5;
                    py = baseY + 1 * cellH - 4;
                    g.setClip(px, py, 19, 18);
                    g.drawImage(images[13], px, py, 0x14);
                    px = baseX + 0 * cellW + 32;
                    py = baseY + 1 * cellH - 4;
                    g.setClip(px, py, 19, 18);
                    g.drawRegion(images[13], 0, 0, 19, 18, 2, px, py, 0x14);
                    px = baseX + 0 * cellW - 5;
                    py = baseY + 1 * cellH + 33;
                    g.setClip(px, py, 18, 14);
                    g.drawImage(images[13], px - 19, py, 0x14);
                    px = baseX + 0 * cellW + 32;
                    py = baseY + 1 * cellH + 33;
                    g.setClip(px, py, 18, 14);
                    g.drawRegion(images[13], 19, 0, 18, 14, 2, px, py, 0x14);
                    px = baseX + 1 * cellW + 46;
                    py = baseY + 0 * cellH + 46;
                    g.setClip(px, py, 18, 18);
                    if (t9 < 256)
                    {
                        g.drawImage(images[13], px - 37, py, 0x14);
                    } else
                    {
                        g.drawImage(images[13], px - 55, py, 0x14);
                    }
                    px = baseX + 0 * cellW + 46;
                    py = baseY + 1 * cellH + 46;
                    g.setClip(px, py, 18, 18);
                    if (t9 >= 128 && t9 <= 384)
                    {
                        g.drawImage(images[13], px - 55, py, 0x14);
                    } else
                    {
                        g.drawImage(images[13], px - 37, py, 0x14);
                    }
                }
            }

            // exit marker (five-frame strip, frame chosen by the theme; shakes after the last rescue)
            if (images[8] != null)
            {
                // The strip holds five equal frames, and frame mapVariant is the resting marker.
                // Its bottom lies one third of the strip height below the exit center.
                int px = targetX - ((images[8].getWidth() / 5) >> 1);
                int py = targetY - images[8].getHeight() + images[8].getHeight() / 3;
                // Shifts by -2..+2 on each axis every paint. shakeTicks therefore counts paints,
                // not ticks.
                if (shakeTicks > 0)
                {
                    px += -2 + nextRandom() % 5;
                    py += -2 + nextRandom() % 5;
                    shakeTicks--;
                }
                g.setClip(px, py, images[8].getWidth() / 5, images[8].getHeight());
                g.drawImage(images[8], px - (images[8].getWidth() / 5) * mapVariant,
                        py, 0x14);
            }

            // effects: teleporters use sheet 1 (22px frames), everything else sheet 0 (15px frames)
            if (effectPool.count > 0)
            {
                // Walks the effect list in list order, with no depth sorting.
                for (int i = effectPool.head; i < 15 && (effectPool.links[i] & ~0x7F) != 0; i = effectPool.links[i] & 0x7f)
                {
                    int idx = 0;
                    int sW;
                    int sH;
                    int px = effectPool.xs[i];
                    int py = effectPool.ys[i];
                    if (effectPool.types[i] == 6)
                    {
                        idx = 1;
                        sW = 22;
                        sH = 22;
                    } else
                    {
                        idx = 0;
                        sW = 15;
                        sH = 15;
                    }
                    g.setClip(px, py, sW, sH);
                    // Frames wrap every 7 columns and step down 15px per row, with stripped
                    // effects drawn mirrored. For example, frame 9 draws column 2 of row 1.
                    if (effectPool.stripped[i])
                    {
                        if (effectPool.frames[i] < 7)
                        {
                            g.drawRegion(images[idx], sW * effectPool.frames[i], 0, sW, sH, 2, px, py, 0x14);
                        } else if (effectPool.frames[i] < 14)
                        {
                            g.drawRegion(images[idx], sW * (effectPool.frames[i] - 7), 15, sW, sH, 2, px, py, 0x14);
                        } else
                        {
                            g.drawRegion(images[idx], sW * (effectPool.frames[i] - 14), 30, sW, sH, 2, px, py, 0x14);
                        }
                    } else
                    {
                        if (effectPool.frames[i] < 7)
                        {
                            g.drawImage(images[idx], px - sW * effectPool.frames[i], py, 0x14);
                        } else if (effectPool.frames[i] < 14)
                        {
                            g.drawImage(images[idx], px - sW * (effectPool.frames[i] - 7), py - 15, 0x14);
                        } else
                        {
                            g.drawImage(images[idx], px - sW * (effectPool.frames[i] - 14), py - 30, 0x14);
                        }
                    }
                }
            }
            // keypad number hints on the first level
            if (mapIndex == 0 && hintsOn)
            {
                // The hints draw a panel behind each cell's digit first, then the digits matching
                // keys 1-9.
                for (int r2 = 0; r2 < 3; r2++)
                {
                    for (int col2 = 0; col2 < 3; col2++)
                    {
                        drawPanel(g, boardX + col2 * cellW + (cellW >> 1) - 3,
                                boardY + r2 * cellH + (cellH >> 1) - 2, 6, 4);
                    }
                }
                drawText(g, "1", boardX + 0 * cellW + (cellW >> 1) - 4, boardY + 0 * cellH + (cellH >> 1) - 4);

                drawText(g, "2", boardX + 1 * cellW + (cellW >> 1) - 4, boardY + 0 * cellH + (cellH >> 1) - 4);

                drawText(g, "3", boardX + 2 * cellW + (cellW >> 1) - 4, boardY + 0 * cellH + (cellH >> 1) - 4);

                drawText(g, "7", boardX + 0 * cellW + (cellW >> 1) - 4, boardY + 2 * cellH + (cellH >> 1) - 4);

                drawText(g, "8", boardX + 1 * cellW + (cellW >> 1) - 4, boardY + 2 * cellH + (cellH >> 1) - 4);

                drawText(g, "9", boardX + 2 * cellW + (cellW >> 1) - 4, boardY + 2 * cellH + (cellH >> 1) - 4);

                drawText(g, "4", boardX + 0 * cellW + (cellW >> 1) - 4, boardY + 1 * cellH + (cellH >> 1) - 4);

                drawText(g, "5", boardX + 1 * cellW + (cellW >> 1) - 4, boardY + 1 * cellH + (cellH >> 1) - 4);

                drawText(g, "6", boardX + 2 * cellW + (cellW >> 1) - 4, boardY + 1 * cellH + (cellH >> 1) - 4);

            }

            // actors, drawn in ascending y order
            if (actorPool.count > 0)
            {
                // sorted counts actors placed so far. drawOrder ends up sorted by ascending y,
                // so actors lower on screen draw over higher ones.
                int sorted = 0;
                for (int i = actorPool.head; i < 6 && (actorPool.links[i] & ~0x7F) != 0; i = actorPool.links[i] & 0x7f)
                {
                    if (sorted == 0)
                    {
                        actorPool.drawOrder[sorted] = (byte) i;
                    } else
                    {
                        // insertion sort by y; equal y keeps insertion order
                        boolean placed = false;
                        for (int pos = 0; pos < sorted; pos++)
                        {
                            if (actorPool.actors[i].y < actorPool.actors[actorPool.drawOrder[pos]].y)
                            {
                                for (int sh = sorted; sh > pos; sh--)
                                {
                                    actorPool.drawOrder[sh] = actorPool.drawOrder[sh - 1];
                                }
                                actorPool.drawOrder[pos] = (byte) i;
                                placed = true;
                                break;
                            }
                        }
                        if (!placed)
                        {
                            actorPool.drawOrder[sorted] = (byte) i;
                        }
                    }
                    sorted++;
                }
                for (int s2 = 0; s2 < sorted; s2++)
                {
                    byte idx = actorPool.drawOrder[s2];
                    // Flicker hides the actor whenever (flicker & 3) is 2 or 3, making it blink
                    // during the freeze.
                    if (actorPool.images[actorPool.actors[idx].kind] != null && ((actorPool.actors[idx].flicker == 0) || ((actorPool.actors[idx].flicker & 3) < 2)))
                    {
                        byte t1 = actorPool.actors[idx].kind;
                        int px = (actorPool.actors[idx].x) - actorPool.offsetX[t1];
                        int py = ((actorPool.actors[idx].y) - actorPool.offsetY[t1]);
                        // halfHidden shows only the top half of the frame, moved down by half its
                        // height.
                        if (actorPool.actors[idx].halfHidden)
                        {
                            py += actorPool.frameHeights[t1] >> 1;
                        }
                        if (actorPool.actors[idx].halfHidden)
                        {
                            g.setClip(px, py, actorPool.frameWidths[t1], actorPool.frameHeights[t1] >> 1);
                        } else
                        {
                            g.setClip(px, py, actorPool.frameWidths[t1], actorPool.frameHeights[t1]);
                        }
                        // Sheet rows: row 0 is right and is mirrored for left or when mirrored is
                        // set, row 1 is down and row 2 is up. frame selects the column.
                        if (actorPool.actors[idx].direction == 1 || actorPool.actors[idx].mirrored)
                        {
                            g.drawRegion(actorPool.images[t1], actorPool.frameWidths[t1] * actorPool.actors[idx].frame, 0, actorPool.frameWidths[t1], actorPool.frameHeights[t1], 2, px, py, 0x14);
                        } else if (actorPool.actors[idx].direction == 8)
                        {
                            g.drawImage(actorPool.images[t1], px - (actorPool.frameWidths[t1] * (actorPool.actors[idx].frame)), (py - (actorPool.frameHeights[t1] * (2))), 0x14);
                        } else if (actorPool.actors[idx].direction == 2)
                        {
                            g.drawImage(actorPool.images[t1], px - (actorPool.frameWidths[t1] * (actorPool.actors[idx].frame)), py - (actorPool.frameHeights[t1]), 0x14);
                        } else
                        {
                            g.drawImage(actorPool.images[t1], px - (actorPool.frameWidths[t1] * (actorPool.actors[idx].frame)), py, 0x14);
                        }
                    }
                }
            }

            // bouncing marker above the exit after it moved
            if (images[8] != null && blinkTicks > 0)
            {
                int px = targetX - ((images[8].getWidth() / 5) >> 1);
                int py = targetY - images[8].getHeight() + images[8].getHeight() / 3;
                // blinkTicks % 11 drives a bounce that rises up to 5px and comes back down. Frames
                // 3 and 4 of the strip alternate every 4 ticks.
                int shakeDy = (int) (blinkTicks % 11);
                if (shakeDy > 5)
                {
                    py = py - (images[8].getHeight() >> 1) - 5 + (shakeDy - 5);
                } else
                {
                    py = py - (images[8].getHeight() >> 1) - shakeDy;
                }
                g.setClip(px, py, images[8].getWidth() / 5, images[8].getHeight());
                if ((blinkTicks & 7) < 4)
                {
                    g.drawImage(images[8], px - 3 * (images[8].getWidth() / 5), py, 0x14);
                } else
                {
                    g.drawImage(images[8], px - 4 * (images[8].getWidth() / 5), py, 0x14);
                }
            }
            // "get ready" and failure messages
            if (freezeTicks > 0)
            {
                // Message panels are centered in the view; 4 is half the 8px glyph height.
                int bmW = textWidth(Localization.getText("LUMA_MENU_GET_READY"));
                int fmX = viewX + (viewW >> 1) - (bmW >> 1);
                int fmY = viewY + (viewH >> 1) - 4;
                drawPanel(g, fmX, fmY, bmW, 8);
                drawText(g, Localization.getText("LUMA_MENU_GET_READY"), fmX, fmY);
            } else if (hurtTicks > 0)
            {
                int bmW;
                if (hitKind == 1)
                {
                    bmW = textWidth(Localization.getText("LUMA_MENU_GLUG_GLUG"));
                } else
                {
                    bmW = textWidth(Localization.getText("LUMA_MENU_OUCH_OUCH"));
                }
                int fmX = viewX + (viewW >> 1) - (bmW >> 1);
                int fmY = viewY + (viewH >> 1) - 4;
                drawPanel(g, fmX, fmY, bmW, 8);
                if (hitKind == 1)
                {
                    drawText(g, Localization.getText("LUMA_MENU_GLUG_GLUG"), fmX, fmY);
                } else
                {
                    drawText(g, Localization.getText("LUMA_MENU_OUCH_OUCH"), fmX, fmY);
                }
            }

            // status bar: level, score and the "# MENU" tap target
            g.setClip(0, 0, width, 11);
            int barY;
            // Screens at least 181px tall get a filled 11px bar with text 2px down. Shorter
            // screens draw the text at y 0 over the board and never show the menu label.
            if (height >= 181)
            {
                g.setColor(0xFF22BBFF);
                g.fillRect(0, 0, width, 11);
                barY = 2;
            } else
            {
                barY = 0;
            }
            drawText(g, Localization.getText("LUMA_MENU_LEVEL"), 3, barY);
            drawNumber(g, mapIndex + 1, 9 + glyphWidths[25] + 1 + 1 + 8, barY);
            drawText(g, Localization.getText("LUMA_MENU_SCORE"), 40, barY);
            drawNumber(g, score, 41 + glyphWidths[25] + 1 + 8 + 8, barY);
            if (state == GAMEPLAY && height >= 181)
            {
                int hmW = textWidth(Localization.getText("LUMA_MENU_HASH_MENU"));
                int hmX = width - hmW;
                drawText(g, Localization.getText("LUMA_MENU_HASH_MENU"), hmX, barY);
                // Records the label bounds for pointerPressed; 8 is the glyph height.
                pauseLeft = hmX;
                pauseTop = barY;
                pauseRight = pauseLeft + hmW - 1;
                pauseBottom = pauseTop + 8 - 1;
            }
        }

        // menu screens; screens 2 and 3 (and 4-7 in the in-game menu) draw over the game without a backdrop
        if (state == MENU || state == PAUSED || state == CREDITS || state == SUBMENU)
        {
            // In-game menu screens 4 to 7 are drawn over the game. In other menu states they get
            // the full backdrop, and screens 2 and 3 never do.
            if (menu.screen != 2 && menu.screen != 3 && (menu.screen != 4 && menu.screen != 5 && menu.screen != 6 && menu.screen != 7 || state != PAUSED))
            {
                g.setColor(0xFF22BBFF);
                g.fillRect(0, 0, width, height);
            }
            menu.paint(g, width >> 1, height >> 1);
        }

        // The paused panel wins over the loading panel when both apply.
        if (paused)
        {
            int bmW = textWidth(Localization.getText("LUMA_MENU_PAUSED"));
            int fmX = viewX + (viewW >> 1) - (bmW >> 1);
            int fmY = viewY + (viewH >> 1) - 4;
            drawPanel(g, fmX, fmY, bmW, 8);
            drawText(g, Localization.getText("LUMA_MENU_PAUSED"), fmX, fmY);
        } else if (showLoading)
        {
            int bmW = textWidth(Localization.getText("LUMA_MENU_LOADING"));
            int fmX = viewX + (viewW >> 1) - (bmW >> 1);
            int fmY = viewY + (viewH >> 1) - 4;
            drawPanel(g, fmX, fmY, bmW, 8);
            drawText(g, Localization.getText("LUMA_MENU_LOADING"), fmX, fmY);
        }
    }

    /**
     * Draws a string of text using the bitmap font at the specified position.
     * Supports basic ASCII characters, spaces, newlines, and a few accented characters.
     */
    public final void drawText(Graphics g, String text, int startX, int startY)
    {
        // A null Graphics or string draws nothing.
        if (g == null || text == null)
        {
            return;
        }

        // Position and glyph state live in shared fields that drawNumber also uses.
        glyphAdvance = 0;
        textX = startX;
        textY = startY;
        textLength = text.length();
        charIndex = 0;

        while (charIndex < textLength)
        {
            glyph = text.charAt(charIndex);

            if (glyph == ' ')
            {
                // A space advances 6px without drawing.
                textX += 6;
            } else if (glyph >= '!' && glyph <= 'Z')
            {
                // Printable ASCII range: '!' (33) through 'Z' (90)
                if (glyphIndex[glyph - 33] != -1)
                {
                    glyphAdvance = glyphWidths[glyph - 33];
                    glyph = (char) glyphIndex[glyph - 33];

                    // For example, glyph 17 with 16 columns gives row 1, column 1, so the sheet is
                    // drawn 8px left and 8px up under an 8x8 clip.
                    glyphRow = glyph / glyphCols;
                    glyphCol = glyph - (glyphRow * glyphCols);

                    g.setClip(textX, textY, 8, 8);
                    g.drawImage(images[2], textX - (glyphCol * 8), textY - (glyphRow * 8), Graphics.LEFT | Graphics.TOP);

                    // Advance is the glyph's width plus a 1px gap.
                    textX += glyphAdvance + 1;
                }
            } else if (glyph == '\n')
            {
                textX = startX;
                // A newline returns to startX and moves down 10px.
                textY += 10;
            } else if (glyph >= 'À' && glyph <= 'Ü' && glyphIndex[glyph - 192 + 58] != -1)
            {
                // Accented characters: 'À' (192) through 'Ü' (220), from the taller accent sheet

                if (glyph == 'Ç')
                {
                    // Accent glyphs are 12px tall and clipped from 4px above the line. For Ç the
                    // clip grows by 4px and the sheet is drawn 4px lower than for other accents.
                    accentShiftY = -4;
                    accentExtraH = 4;
                    accentShift = 4;
                } else
                {
                    accentShiftY = -4;
                    accentExtraH = 0;
                    accentShift = 0;
                }

                glyphAdvance = glyphWidths[glyph - 192 + 58];
                glyph = (char) glyphIndex[glyph - 192 + 58];

                glyphRow = glyph / glyphCols;
                glyphCol = glyph - (glyphRow * glyphCols);

                // The accent sheet uses 12px rows, unlike the 8px rows of images[2].
                g.setClip(textX, textY + accentShiftY, 8, 12 + accentExtraH);
                g.drawImage(images[12], textX - (glyphCol * 8), textY - (glyphRow * 12) + accentShiftY + accentShift, Graphics.LEFT | Graphics.TOP);

                textX += glyphAdvance + 1;
            }

            charIndex++;
        }
    }

    // draws a non-negative integer by decomposing it into decimal digits
    private void drawNumber(Graphics g, int value, int x, int y)
    {
        // A null Graphics or a negative value draws nothing.
        if (g == null)
        {
            return;
        }
        if (value < 0)
        {
            return;
        }

        glyphAdvance = 0;
        textLength = 0;

        charIndex = value;

        // Finds the largest power of ten not above the value. For example, 2350 gives 1000, and 0
        // gives 1 so that one digit is drawn.
        if (charIndex >= 1000000000)
        {
            textY = 1000000000;
        } else if (charIndex >= 100000000)
        {
            textY = 100000000;
        } else if (charIndex >= 10000000)
        {
            textY = 10000000;
        } else if (charIndex >= 1000000)
        {
            textY = 1000000;
        } else if (charIndex >= 100000)
        {
            textY = 100000;
        } else if (charIndex >= 10000)
        {
            textY = 10000;
        } else if (charIndex >= 1000)
        {
            textY = 1000;
        } else if (charIndex >= 100)
        {
            textY = 100;
        } else if (charIndex >= 10)
        {
            textY = 10;
        } else
        {
            textY = 1;
        }

        // Peels off digits from the top: 2350 gives '2' with 350 left, then '3' with 50 left, then
        // '5' with 0 left, then '0'.
        while (textY > 0)
        {
            textX = charIndex / textY;
            digits[textLength] = (char) ('0' + textX);
            charIndex -= textX * textY;
            textLength++;
            textY = textY / 10;
        }

        textX = x;
        textY = y;
        charIndex = 0;

        while (charIndex < textLength)
        {
            glyph = digits[charIndex];
            // Digits use the same tables as drawText, at index digit - 33.
            glyphAdvance = glyphWidths[glyph - 33];
            glyph = (char) glyphIndex[glyph - 33];

            glyphRow = glyph / glyphCols;
            glyphCol = glyph - (glyphRow * glyphCols);

            g.setClip(textX, textY, 8, 8);
            g.drawImage(images[2], textX - (glyphCol * 8), textY - (glyphRow * 8), Graphics.LEFT | Graphics.TOP);

            textX += glyphAdvance + 1;
            charIndex++;
        }
    }

    // pixel width of the widest line of a string in the bitmap font
    public final int textWidth(String text)
    {
        // A null string measures 0.
        if (text == null)
        {
            return 0;
        }
        int width;
        width = 0;
        int maxWidth;
        maxWidth = 0;
        int length = text.length();
        // Each line is measured separately and the widest is returned. For example, "AB\nC" yields
        // the larger of the two line widths.
        for (int index = 0; index < length; index++)
        {
            char ch;
            if ((ch = text.charAt(index)) == '\n')
            {
                if (width >= maxWidth)
                {
                    maxWidth = width;
                }
                width = 0;
            } else if (ch == ' ')
            {
                width += 6;
            } else if (ch >= '!' && ch <= 'Z')
            {
                if (glyphIndex[ch - '!'] != -1)
                {
                    width += glyphWidths[ch - '!'] + 1;
                }
            } else if (ch >= '\u00c0' && ch <= '\u00dc' && glyphIndex[ch - 192 + 58] != -1)
            {
                width += glyphWidths[ch - 192 + 58] + 1;
            }
        }
        // The last line has no trailing newline, so it is compared here.
        if (width >= maxWidth)
        {
            maxWidth = width;
        }
        return maxWidth;
    }

    // two-tone rounded panel behind a text of the given size
    public static void drawPanel(Graphics g, int bx, int by, int patchW, int patchH)
    {
        // The outer dark rounded panel reaches 10px beyond the text box and the inner light one
        // 7px, leaving a 3px border. For example, 40x8 text gets a 60x28 outer panel. The clip is
        // left set to the inner panel.
        g.setColor(0xFF004477);
        g.setClip(bx - 10, by - 10, patchW + 20, patchH + 20);
        g.fillRoundRect(bx - 10, by - 10, patchW + 20, patchH + 20, 30, 30);

        g.setColor(0xFF22BBFF);
        g.setClip(bx - 7, by - 7, patchW + 14, patchH + 14);
        g.fillRoundRect(bx - 7, by - 7, patchW + 14, patchH + 14, 21, 21);
    }
}
