/*
 * Runs a nine-cell arrow puzzle on a Canvas. A background thread calls tick about every 40 ms; in
 * state 3, tick turns keys and taps into arrow rotations, moves units between cells, settles
 * catches, hazards, pickups and portals, and then repaints. Other states pass keys to the Menu.
 * setState loads and frees the images each state needs, and startLevel builds one of nine fixed
 * levels into the shared boardSprites and effectSprites pools, which every pass walks through
 * their link arrays. Progress and options persist in one 11-byte record through loadSettings and
 * saveSettings, and paint draws the board layers, depth-sorted units, status bar and bitmap-font
 * text.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Extends Canvas to receive key, pointer and paint callbacks, and implements Runnable so the same
 * object is the body of gameThread. Many public fields are per-call scratch rather than lasting
 * state: tick reuses idx, nextIdx, kind and handled, and drawText and drawNumber reuse penX, penY,
 * cursor and length. Their values mean nothing between calls.
 */
public final class Game extends Canvas implements Runnable {
    /**
     * Indexed by the language code. Index 0 is English, 1 French, 2 Portuguese, 3 Spanish, 4
     * Italian and 5 German, the same order paint uses to pick the unsupported-mode message.
     */
    public final static String[] LANGUAGE_NAMES = new String[]{"ENGLISH", "FRANÇAIS", "PORTUGUÊS", "ESPAÑOL", "ITALIANO", "DEUTSCH"};
    /**
     * Loaded once in the constructor and drawn at y 378 at the end of every paint, below the
     * 378-pixel play area. If loading fails it stays null and the keypad picture is skipped, but
     * the touch zones in pointerPressed still work.
     */
    public Image keypadImage = null;
    // glyph widths for the characters from '!' on, then the accented capitals
    public int[] glyphWidths = {14, -1, 20, -1, -1, -1, 10, -1, -1, -1, -1, -1, 14, 10, -1, 16, 16, 16, 16, 16, 14, 14, 18, 16,
            16, 8, -1, -1, -1, -1, 14, -1, 18, 16, 16, 16, 16, 16, 18, 16, 12, 14, 16, 14, 20, 18, 16, 14, 16, 16, 18,
            18, 16, 18, 20, 18, 18, 18, 18, 18, 18, 18, 18, -1, -1, 16, 16, 16, 16, 18, 12, 12, 14, 18, -1, 18, 16, 16,
            16, 18, 18, -1, -1, 16, 16, 16, 18};
    // position of each glyph in the font sheet, -1 where there is none
    public int[] glyphIndex = {37, -1, 35, -1, -1, -1, 40, -1, -1, -1, -1, -1, 41, 39, -1, 14, 26, 27, 28, 29, 30, 31, 32, 33,
            34, 36, -1, -1, -1, -1, 38, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
            21, 22, 23, 24, 25, 0, 1, 2, 3, 4, -1, -1, 5, 6, 7, 8, 9, 10, 11, 12, 13, -1, 14, 15, 16, 17, 18, 19, -1,
            -1, 20, 21, 22, 23};
    /**
     * Used to make this canvas current and to query alpha support once in the constructor.
     */
    public Display display;
    /**
     * run keeps looping only while this field is the thread running it. hideNotify clears it and
     * showNotify replaces it, so each hide or new thread makes the older loop end after its
     * current frame.
     */
    private Thread gameThread;
    /**
     * Set by destroy. It ends the run loop, stops tick from requesting repaints, and makes paint
     * return without drawing.
     */
    private boolean finished;
    /**
     * State of nextRandom, seeded from the clock so each launch gives different item placement and
     * unit choices.
     */
    public int randomSeed;
    /**
     * Index into LANGUAGE_NAMES. It is passed to the Menu, selects the unsupported-mode message
     * and the status-bar spacing, and is stored in saveData[10].
     */
    public byte language = 0;
    /**
     * Set whenever the screen may have changed. paint consumes it by calling resetView once, which
     * also forces a background redraw.
     */
    public boolean needsLayout;
    /**
     * Screen state. 0 is startup, 1 the logo (li.png), 2 a menu with mi.png (menu screen 1), 3
     * play, 4 menu screen 2 over the board, 5 the gc.png screen (menu screen 11), and 7 menu
     * screen 12 opened with the language. tick and paint branch on these numbers.
     */
    public int state;
    /**
     * Height is forced to 378 by the constructor and resetView so the layout ignores the keypad
     * strip below. sizeChanged writes the real height, but it also sets needsLayout, so the next
     * paint resets it to 378.
     */
    public int screenWidth;
    public int screenHeight;
    /**
     * The view rectangle is the region repainted during play, and the area in which banners such
     * as ready, paused and loading are centred.
     */
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    /**
     * levelIndex is saved progress within the current difficulty (0 to 8). currentLevel is the
     * level startLevel actually built after clamping, and paint uses it for decorations, the
     * status-bar number and the help labels.
     */
    public int levelIndex;
    public int currentLevel;
    /**
     * Copy of theme taken when a level finishes building, so paint never sees the temporary -1
     * that startLevel sets while it works.
     */
    public int currentTheme;
    /**
     * Set by pause, including through hideNotify. While set, tick is skipped, and the next key or
     * tap only clears it and may restart music instead of acting.
     */
    public boolean paused;
    /**
     * True when the display reports at least 255 alpha levels. Without it, detail is capped at 3
     * and the bra arrow image is never tried.
     */
    public boolean alphaBlend;
    /**
     * True while nextLevel rebuilds the board, so the run loop does not call tick on a half-built
     * level.
     */
    public boolean levelLoading;
    /**
     * A unit's walk frame advances once every walkAnimDelay + 1 ticks. startLevel sets 2, 1 or 0
     * for difficulty 0, 1 or higher.
     */
    public int walkAnimDelay;
    /**
     * addScore keeps the score between 0 and 999999. That maximum fits the three bytes
     * saveSettings writes, which could hold up to 16777215.
     */
    public int score;
    /**
     * Number of live effects of types 6 to 9, counted during the effect pass. The count is reset
     * and rebuilt after the unit pass, so checkPickups is gated by the previous tick's count.
     */
    public int pickupCount;
    /**
     * How many type-6 effects startLevel has registered in portals. It never exceeds 2.
     */
    public int portalCount;
    /**
     * Effect-pool slots of the two portals, or -1. checkPickups sends a unit entering one portal
     * to the cell of the other.
     */
    public byte[] portals = new byte[2];
    public int logoTicks;
    /**
     * Incremented every loop iteration, even when paused or loading. paint uses its low nine bits
     * (a 512-frame cycle) to switch animated decoration frames.
     */
    public int frameCounter;
    /**
     * Pixel position of the top-left corner of the 3x3 grid, set by layoutBoard. Every cell centre
     * is boardX + col * cellW + halfCellW, and the same pattern applies vertically.
     */
    public int boardX;
    public int boardY;
    /**
     * Cell pitch in pixels. Unit columns and rows are recovered from pixel positions by integer
     * division by these values.
     */
    public int cellW;
    public int cellH;
    public int halfCellW;
    public int halfCellH;
    /**
     * Size of the square inside a cell that counts as its interior. The 10-pixel band between
     * halfSpriteW (27) and halfCellW (37) is the edge strip that tick checks when a unit leaves a
     * cell.
     */
    public int spriteW;
    public int spriteH;
    public int halfSpriteW;
    public int halfSpriteH;
    /**
     * Arrow tile size and per-theme nudges used when paint places the arrow against each side of a
     * cell.
     */
    public int arrowW;
    public int arrowH;
    public int arrowOffRightX;
    public int arrowOffLeftX;
    public int arrowOffBottomY;
    public int arrowOffCenterX;
    public int arrowOffCenterY;
    /**
     * Size of one pad in the images[6] atlas. It is also used to centre pads and decorations
     * inside a cell.
     */
    public int spriteDrawW;
    public int spriteDrawH;
    /**
     * Hero pixel position (cell centre), derived from heroCol and heroRow by updateHeroPosition.
     */
    public int heroX;
    public int heroY;
    public int heroCol;
    public int heroRow;
    /**
     * Cells the hero jumps to after the first and second catch of a level. A value of -1 means no
     * jump is left.
     */
    public int targetACol;
    public int targetARow;
    public int targetBCol;
    public int targetBRow;
    /**
     * Half-width and height of the catch box. A unit catches the hero when its x is within 15
     * pixels of heroX and its y lies strictly between heroY - 29 and heroY + 4.
     */
    public int hitW;
    public int hitH;
    /**
     * Set to 10 on the final catch. paint, not tick, decrements it while jittering the hero, and
     * tick moves to the next level only after it reaches 0, so that step depends on paints
     * happening.
     */
    public int shakeTimer;
    /**
     * Key state bits: 1 means pressed and not yet consumed, 2 released, 4 press already consumed.
     * Menu and logo code consume bit 1 by zeroing the key, and keyReleased uses bit 4 to decide
     * whether to drop the press.
     */
    public byte keyLeft;
    public byte keyRight;
    public byte keyUp;
    public byte keyDown;
    public byte keyFire;
    /**
     * Press state of keys 1 to 9, mapped to cells 0 to 8 in row-major order, using the same bit
     * meanings as the direction keys.
     */
    public byte[] digitKeys = new byte[9];
    /**
     * Times the current press has fired. tick fires only while it is below 1, so holding a key
     * rotates an arrow once, and keyReleased resets it to allow the next press.
     */
    public byte[] digitCounts = new byte[9];
    /**
     * Per-tick result of digit key handling, after two edge keys pressed together are merged into
     * a corner. Any cell whose entry is 1 rotates its arrow this tick.
     */
    public byte[] digitFired = new byte[9];
    /**
     * Board theme 0, 1 or 2, chosen per level. It selects the image files, colours, splash effect,
     * hazard effect and animation speed.
     */
    public int theme;
    public int floorColor;
    /**
     * Current arrow of each cell as a single bit (8 up, 4 right, 2 down, 1 left). Rotation shifts
     * it right, so presses cycle up, right, down, left, skipping directions the cell does not
     * allow.
     */
    public byte[] dirBits = new byte[9];
    /**
     * Directions each cell may use, with the same bit meanings as dirBits. startLevel closes the
     * sides on the board edge, so a corner has two and the centre has all four.
     */
    public byte[] openDirs = new byte[9];
    /**
     * Effect type spawned while a flagged unit's sinkTimer counts down: 2 for themes 0 and 1, and
     * 3 for theme 2.
     */
    public byte splashType;
    /**
     * Static, so it is shared by every Game instance. It makes sure hideNotify pauses and stops
     * sound only once per trip to the background.
     */
    public static boolean inBackground = false;
    /**
     * When set, the next paint in state 3, or in state 4, refills the whole view with floor tiles
     * or colour before drawing the board.
     */
    public boolean redrawBackground;
    public boolean showLoading;
    /**
     * Image slots: 0 p.png, 1 po.png (effect sheets), 2 f.png and 12 f2.png (fonts), 3 m.png, 4
     * li.png or mb.png, 5 mi.png or gc.png, 6 pads, 7 arrows, 8 hero, 9 floor tile, 10 lg.png, 11
     * fl.png, 13 decorations and 14 animated floor. setState and the level loaders fill and clear
     * these slots.
     */
    public Image[] images;
    /**
     * Unit pool walked with capacity 6: each slot's links entry holds the next slot in its low
     * seven bits, and a slot with none of the higher bits set ends the walk.
     */
    public UnitPool boardSprites;
    /**
     * Effect pool walked the same way as boardSprites, but with capacity 15.
     */
    public ChannelPool effectSprites;
    public Menu hud;
    public SfxPlayer soundFx;
    /**
     * Glyph columns in the font sheet, which is its width divided by 20, the width of one glyph
     * cell.
     */
    public int fontCols;
    public int fontWidth;
    /**
     * musicOn and soundOn are both checked before music is restarted after a pause, and are stored
     * in saveData[0] and saveData[7].
     */
    public boolean musicOn;
    public boolean soundOn;
    /**
     * Graphics detail level from 0 to 4. loadLevelImages loads the floor tile at 1 or more,
     * decorations at 2 or more, the animated floor at 3 or more, and the alpha arrows at 4 when
     * alpha is available.
     */
    public byte detail;
    /**
     * When set, paint labels each cell of level 0 with the number of the key that rotates it.
     */
    public boolean showHelp;
    public BaseApp app;
    /**
     * Pixels a unit moves per step. startLevel always sets 1, and the speed comes from moveDelay.
     */
    public int moveStep;
    /**
     * Ticks a unit waits between steps: 3, 2 or 1 for difficulty 0, 1 or higher. A step therefore
     * takes moveDelay + 1 ticks.
     */
    public byte moveDelay;
    /**
     * Unflagged units still to reach the hero. startLevel counts them, each catch decrements it,
     * and 0 finishes the level once the shake ends.
     */
    public byte remaining;
    /**
     * Frames the ready banner stays up, starting at 50 (about two seconds). run counts it down
     * even while tick is paused. While it is positive, keys are cleared, units do not move and
     * board taps are ignored.
     */
    public long readyTimer;
    /**
     * Set to 60 when a unit is lost. run counts it down, and when it reaches 0 the level is
     * restarted through retryLevel.
     */
    public long hurtTimer;
    /**
     * Frames left on the state-5 screen, set to 60 only when gc.png loaded. run counts it down.
     */
    public int congratsTimer;
    /**
     * Frames of the hero's jump animation. It is set with the ready banner and to 30 after a catch
     * that moves the hero, and run counts it down while forcing background redraws.
     */
    public long heroBounceTimer;
    /**
     * Cause of a loss: 0 none, 1 a unit left a cell without a matching arrow (GLUG_GLUG banner), 2
     * a unit touched a flagged unit (OUCH_OUCH banner). Any nonzero value halts the normal unit
     * pass.
     */
    public byte hurtKind;
    /**
     * Raised by nextLevel after each run of nine levels. It sets moveDelay and walkAnimDelay and
     * is stored in saveData[1].
     */
    public byte difficulty;
    /**
     * Floor animation frame. It advances once every animDelay + 1 ticks and wraps at animFrames,
     * and paint uses it to pick a tile from images[14].
     */
    public int animFrame;
    public int animFrames;
    /**
     * Step of the floor tile grid, set to the cell size so tiles line up with cells.
     */
    public int tileStepX;
    public int tileStepY;
    public byte animTick;
    public byte animDelay;
    /**
     * Record layout: [0] musicOn, [1] difficulty, [2] levelIndex, [3..5] score least significant
     * byte first, [6] stageUnlocked, [7] soundOn, [8] detail, [9] showHelp, [10] language.
     */
    public byte[] saveData = new byte[11];
    /**
     * Id of the record loadSettings found, or 0 when none exists yet. saveSettings adds a new
     * record when it is 0 and overwrites it otherwise.
     */
    public int recordId;
    public RecordStore recordStore;
    /**
     * True when a saved game exists. The constructor clears it when the saved level cannot be
     * resumed, and newGame clears it after writing fresh progress.
     */
    public boolean hasSave;
    public boolean stageUnlocked;
    /**
     * Touch rectangle of the menu label in the status bar. It starts at -10000 so no tap matches
     * until paint has drawn the label during play.
     */
    public int hashLeft;
    public int hashTop;
    public int hashRight;
    public int hashBottom;
    /**
     * Scratch fields for tick's pool walks. idx is the current slot, nextIdx is saved before the
     * slot can be removed, and cellIdx and the cell centre belong to the unit being processed.
     */
    public int idx;
    public int nextIdx;
    public int cellIdx;
    public int cellCenterX;
    public int cellCenterY;
    public byte kind;
    public boolean handled;
    public boolean hurt;
    public int crossTime;
    /**
     * Set by sizeChanged when the width is not 360. paint then shows only a message in the current
     * language.
     */
    public boolean unsupportedMode;
    /**
     * Scratch fields for drawText and drawNumber. drawNumber also borrows penX, penY and cursor
     * while it splits the value into digits.
     */
    public int cursor;
    public int length;
    public int penX;
    public int penY;
    public int glyphCol;
    public int glyphRow;
    public int advance;
    public char currentChar;
    /**
     * drawNumber writes one character per decimal digit, which is at most 10 for a non-negative
     * int, so 15 slots are enough.
     */
    public char[] digitBuffer = new char[15];
    public int accentShift;
    public int accentTop;
    public int accentExtra;
    /**
     * Application properties read once in the constructor. A missing GMG-Modes or GMG-URL makes
     * the trim fail, and gmgMode falls back to "Off".
     */
    public String gmgMode;
    public String gmgUrl;
    /**
     * Only the exact value "ON" enables the star key level skip in keyPressed. A missing property
     * becomes "OFF".
     */
    public String cheatsMode;
    /**
     * Built from midiPaths in the constructor. If construction throws, the field stays null.
     */
    public MidiPlayer player;
    public String[] midiPaths = new String[]{"/ef.mid", "/ed.mid", "/te.mid", "/blank.mid", "/rb.mid", "/in1.mid", "/in2.mid", "/in3.mid"};
    /**
     * Top of the on-screen keypad. Every touch zone in pointerPressed and pointerReleased is
     * measured from it.
     */
    public int touchOffsetY = 378;

    /**
     * Builds the canvas and its helpers in a fixed order. Properties and the MIDI player come
     * first, then alpha-dependent detail, fixed geometry, the pools and menu, then the font images
     * (whose width gives fontCols), and last the saved settings, which may override detail and
     * language before the menu is told the language. Most failures are caught, so construction
     * finishes even when an image or helper is missing.
     */
    public Game(BaseApp app, Display display) {
        // keypadImage is an instance field initialised to null, so this load runs once per Game.
        if (keypadImage == null) {
            try {
                keypadImage = Image.createImage("/vkeypad.png");
            } catch (Exception e) {
                System.out.println("vkeypad error");
            }
        }
        hasPointerEvents();
        Runtime.getRuntime();
        this.app = app;
        this.display = display;
        finished = false;
        unsupportedMode = false;
        paused = false;
        redrawBackground = true;
        state = 0;
        levelLoading = false;
        frameCounter = 0;
        alphaBlend = false;
        showLoading = false;
        try {
            gmgMode = this.app.getAppProperty("GMG-Modes");
            gmgUrl = this.app.getAppProperty("GMG-URL");
            // If either property is missing, trim throws a NullPointerException. The catch below
            // turns that into gmgMode "Off" and leaves gmgUrl as read.
            gmgMode = gmgMode.trim();
            gmgUrl = gmgUrl.trim();
            System.out.println("gmgMode " + gmgMode);
            System.out.println("gmgUrl " + gmgUrl);
        } catch (Exception e) {
            System.out.println("Exception " + e);
            gmgMode = "Off";
        }
        try {
            cheatsMode = this.app.getAppProperty("Cheats");
            if (cheatsMode == null) {
                cheatsMode = "OFF";
            }
        } catch (Exception e) {
            cheatsMode = "OFF";
        }
        try {
            player = new MidiPlayer(midiPaths);
        } catch (Exception e) {
            System.out.println("Exception in creating player " + e);
        }
        // Alpha blending is treated as available only at 255 or more alpha levels. The result caps
        // detail below and decides whether loadLevelImages tries the bra images.
        if (this.display.numAlphaLevels() >= 255) {
            alphaBlend = true;
        }
        difficulty = 0;
        musicOn = false;
        soundOn = true;
        showHelp = false;
        // Default detail is the highest the device allows. loadSettings may replace it with the
        // saved value, clamped to the same limit.
        if (!alphaBlend) {
            detail = 3;
        } else {
            detail = 4;
        }
        // The clock in milliseconds is truncated to int. Only the low bits matter to the
        // generator.
        randomSeed = (int) System.currentTimeMillis();
        logoTicks = 0;
        recordStore = null;
        recordId = 0;
        hasSave = false;
        stageUnlocked = false;
        // Far off-screen sentinels, so pointerPressed cannot match the menu label before paint has
        // recorded its real position.
        hashLeft = -10000;
        hashTop = -10000;
        hashRight = -10000;
        hashBottom = -10000;
        for (int i = 0; i < 11; i++) {
            saveData[i] = 0;
        }
        setFullScreenMode(true);
        needsLayout = true;
        screenWidth = getWidth();
        // Fixed play-area height. The rest of the screen below it is used for the keypad image and
        // its touch zones.
        screenHeight = 378;
        cellW = 74;
        cellH = 74;
        spriteW = 54;
        spriteH = 54;
        hitW = 16;
        hitH = 29;
        // With 74-pixel cells and 54-pixel sprites these halves are 37 and 27. The 10-pixel
        // difference is the edge strip tick checks when units leave a cell.
        halfCellW = cellW / 2;
        halfCellH = cellH / 2;
        halfSpriteW = spriteW / 2;
        halfSpriteH = spriteH / 2;
        // Any failure here leaves the later helpers null. tick, paint and key handling test hud
        // and soundFx for null in several places.
        try {
            boardSprites = new UnitPool(this);
            effectSprites = new ChannelPool(this);
            hud = new Menu(this);
            soundFx = new SfxPlayer(this);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {}
        try {
            // Fifteen slots, numbered as listed at the images field.
            images = new Image[15];
        } catch (OutOfMemoryError e) {}
        resetView();
        theme = 0;
        floorColor = 0;
        try {
            // The two fonts and m.png are loaded once here and stay loaded across state changes.
            // setState and freeLevelImages never clear slots 2, 3 or 12.
            images[2] = Image.createImage("/f.png");
            images[3] = Image.createImage("/m.png");
            images[12] = Image.createImage("/f2.png");
        } catch (IOException | OutOfMemoryError e) {}
        if (images[2] != null) {
            fontWidth = images[2].getWidth();
            images[2].getHeight();
            // Each glyph cell is 20 pixels wide, so a 200-pixel sheet would give 10 columns.
            fontCols = fontWidth / 20;
        }
        // Passing true restores options as well as progress, so musicOn, soundOn, detail, showHelp
        // and language come from the saved record when one exists.
        loadSettings(true);
        if (hud != null) {
            hud.buildItems(language);
        }
        // A save is kept only when it points to level 1 to 9, or to level 0 after a stage was
        // unlocked. A fresh record with levelIndex 0 and no unlock leaves hasSave false.
        if ((levelIndex <= 0 || levelIndex > 9) && (levelIndex != 0 || !stageUnlocked)) {
            hasSave = false;
        }
    }

    /**
     * Saves settings first, while recordStore and saveData still exist, and closes the record
     * store. It then marks the game finished and releases or drops the pools, menu, images and
     * lookup tables, so nothing may use this instance afterwards.
     */
    public final void destroy() {
        saveSettings();
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (RecordStoreException e) {}
        recordStore = null;
        finished = true;
        boardSprites.release();
        boardSprites = null;
        effectSprites.release();
        effectSprites = null;
        hud.release();
        hud = null;
        soundFx = null;
        images = null;
        dirBits = null;
        openDirs = null;
        portals = null;
        digitKeys = null;
        digitCounts = null;
        digitFired = null;
        glyphIndex = null;
        glyphWidths = null;
        saveData = null;
        digitBuffer = null;
        System.gc();
    }

    /**
     * Called when the canvas becomes visible, and also by sizeChanged. It restores full-screen
     * mode, forces a layout and starts a fresh game thread; the older thread, if any, stops
     * because it is no longer gameThread.
     */
    public final void showNotify() {
        setFullScreenMode(true);
        needsLayout = true;
        if (inBackground) {
            inBackground = false;
            if (soundFx != null) {
                soundFx.stop();
            }
        }
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * On the first hide, sound stops and the game pauses, so on return the first key only resumes.
     * Clearing gameThread makes the running loop exit.
     */
    public final void hideNotify() {
        if (!inBackground) {
            inBackground = true;
            if (soundFx != null) {
                soundFx.stop();
            }
            pause();
        }
        gameThread = null;
    }

    /**
     * Shows this canvas and paints it at once. serviceRepaints blocks until the paint is done.
     */
    public final void show() {
        display.setCurrent(this);
        repaint();
        serviceRepaints();
    }

    // Reads the 11-byte settings record; applyOptions also restores the option flags and language.
    public final boolean loadSettings(boolean applyOptions) {
        try {
            // Opens the store once, creating it if absent, so that destroy's one close closes it.
            // On failure recordStore stays null and the method reports no save.
            if (recordStore == null) {
                recordStore = RecordStore.openRecordStore("BnBBC", true);
            }
        } catch (RecordStoreException e) {}
        if (recordStore == null) {
            return false;
        }
        try {
            recordId = 0;
            // Scans every record and takes the first whose size is exactly 11 bytes and reads back
            // fully into saveData. Records of any other size are ignored, and none are deleted.
            RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
            while (enumeration.hasNextElement()) {
                int id = enumeration.nextRecordId();
                if (recordStore.getRecordSize(id) == 11 && recordStore.getRecord(id, saveData, 0) == 11) {
                    recordId = id;
                    break;
                }
            }
            enumeration.destroy();
        } catch (RecordStoreException e) {
            e.printStackTrace();
            return false;
        }
        // Record ids start at 1, so 0 still means that no matching record was found.
        if (recordId == 0) {
            return false;
        }
        if (applyOptions) {
            if (saveData[0] != 0) {
                musicOn = true;
            } else {
                musicOn = false;
            }
            if (saveData[7] != 0) {
                soundOn = true;
            } else {
                soundOn = false;
            }
            // A saved detail is clamped to 0 to 3 without alpha and 0 to 4 with it. For example, a
            // saved 4 read on a device without alpha becomes 3.
            detail = saveData[8];
            if (detail < 0) {
                detail = 0;
            }
            if (!alphaBlend && detail > 3) {
                detail = 3;
            } else if (detail > 4) {
                detail = 4;
            }
            if (saveData[9] != 0) {
                showHelp = true;
            } else {
                showHelp = false;
            }
            language = saveData[10];
        }
        // Progress fields are always restored, even when applyOptions is false, because nextLevel
        // uses this call only to reopen the store before saving.
        difficulty = saveData[1];
        levelIndex = saveData[2];
        // Rebuilds the 24-bit score from three little-endian bytes. The & 0xff masks undo Java's
        // signed bytes: bytes 0x3F, 0x42, 0x0F give 0x0F423F = 999999, and without the masks a
        // byte such as 0xC0 would be read as -64.
        score = saveData[3] & 0xff | (saveData[4] & 0xff) << 8 | (saveData[5] & 0xff) << 16;
        if (saveData[6] != 0) {
            stageUnlocked = true;
        } else {
            stageUnlocked = false;
        }
        // A valid record marks a save as present. The constructor may clear this again when the
        // saved level cannot be resumed.
        hasSave = true;
        return true;
    }

    /**
     * Writes every option and progress field into saveData, then stores the 11 bytes in one
     * record. Nothing is written when no store is open.
     */
    private void saveSettings() {
        if (recordStore == null) {
            return;
        }
        saveData[1] = difficulty;
        saveData[2] = (byte) levelIndex;
        // The score is split into three bytes, least significant first, which loadSettings
        // reverses. Bits above 23 are dropped, but addScore keeps the score below that.
        saveData[3] = (byte) (score & 0xff);
        saveData[4] = (byte) ((score & 0xff00) >> 8);
        saveData[5] = (byte) ((score & 0xff0000) >> 16);
        if (stageUnlocked) {
            saveData[6] = 1;
        } else {
            saveData[6] = 0;
        }
        saveData[8] = detail;
        if (showHelp) {
            saveData[9] = 1;
        } else {
            saveData[9] = 0;
        }
        saveData[10] = language;
        if (musicOn) {
            saveData[0] = 1;
        } else {
            saveData[0] = 0;
        }
        if (soundOn) {
            saveData[7] = 1;
        } else {
            saveData[7] = 0;
        }
        try {
            // The first save adds a record and keeps its id, so later saves overwrite that same
            // record instead of adding new ones.
            if (recordId == 0) {
                recordId = recordStore.addRecord(saveData, 0, 11);
            } else {
                recordStore.setRecord(recordId, saveData, 0, 11);
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
            return;
        }
        if (recordId != 0) {
            hasSave = true;
        }
    }

    // linear congruential generator, returns 0..32767
    public final int nextRandom() {
        // The multiply and add wrap around in 32-bit int arithmetic. The shift and mask keep bits
        // 16 to 30, so callers form ranges with %: nextRandom() % 5 - 2 gives -2 to 2. Because the
        // result is never negative, % never yields a negative offset.
        randomSeed = randomSeed * 1103515245 + 12345;
        return randomSeed >> 16 & 0x7fff;
    }

    /**
     * Game loop. Each pass runs one tick unless paused or loading, updates the state-3 timers,
     * menu scrolling and the congratulation countdown, then sleeps so a pass takes about 40 ms.
     * The timers run here rather than in tick, so they keep counting while paused.
     */
    public final void run() {
        Thread current = Thread.currentThread();
        // Stops when destroy sets finished, or when showNotify or hideNotify has replaced
        // gameThread. An old thread then ends after its current pass.
        while (!finished && current == gameThread) {
            long start = System.currentTimeMillis();
            if (!paused && !levelLoading) {
                try {
                    tick();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Only the time spent in tick counts toward the frame budget. The timer updates below
            // are cheap and are not measured.
            int elapsed = (int) (System.currentTimeMillis() - start);
            if (state == 3) {
                if (readyTimer > 0L) {
                    readyTimer -= 1L;
                }
                if (heroBounceTimer > 0L) {
                    heroBounceTimer -= 1L;
                    redrawBackground = true;
                }
                // Reaching 0 from a positive value restarts the level. Because tick runs before
                // this countdown, the board stays frozen with the loss banner for the full 60
                // frames.
                if (hurtTimer > 0L) {
                    hurtTimer -= 1L;
                    redrawBackground = true;
                    if (hurtTimer <= 0L) {
                        retryLevel();
                    }
                }
            } else if (state == 2 && hud != null && hud.slideIn) {
                hud.slideY -= 2;
                if (hud.slideY <= hud.restoreY) {
                    hud.slideY = hud.restoreY;
                    hud.slideIn = false;
                }
            } else if (state == 5 && congratsTimer > 0) {
                congratsTimer--;
            }
            // Frame pacing: a tick that took 15 ms is followed by a 25 ms sleep, giving about 25
            // passes per second. Slower ticks are not made up for.
            if (elapsed < 40) {
                try {
                    Thread.sleep(40 - elapsed);
                } catch (Exception e) {}
            }
            frameCounter++;
        }
    }

    /**
     * Asks for a collection and yields 10 ms. It is called around image swaps so freed images can
     * be reclaimed before the next large allocation.
     */
    private static void collectGarbage() {
        System.gc();
        try {
            Thread.sleep(10L);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Switches screens and loads or frees images to match. State 1 needs the logo and fails
     * without it. States 2, 5 and 7 show a loading banner, reload the shared menu images and open
     * their menu screen. State 4 opens menu screen 2. Images not used by the new state are
     * dropped, keys are cleared and needsLayout is set. It returns false only when the logo is
     * missing, leaving the state unchanged.
     */
    public final boolean setState(int newState) {
        // Entering state 5 always silences the current sound first.
        if (newState == 5 && soundFx != null) {
            soundFx.stop();
        }
        int previous = this.state;
        if (newState == 1) {
            try {
                images[4] = Image.createImage("/li.png");
            } catch (IOException | OutOfMemoryError e) {}
            logoTicks = 0;
            // A missing logo returns before the state changes, so tick, still in state 0, falls
            // through to state 7.
            if (images[4] == null) {
                return false;
            }
        } else if (newState != 2 && newState != 5 && newState != 7) {
            if (newState == 4) {
                hud.showScreen((byte) 2, (byte) 0);
            }
        } else {
            // The loading banner is painted synchronously here, because the image loads below can
            // take long. It is skipped when leaving the logo screen.
            if (previous != 1) {
                showLoading = true;
                repaint();
                serviceRepaints();
            }
            // Compared against the state that is still current. Only a real change drops images[5]
            // before its replacement loads, so two large images are never held at once.
            if (this.state != newState) {
                images[5] = null;
                collectGarbage();
            }
            if (newState == 2) {
                try {
                    images[10] = Image.createImage("/lg.png");
                } catch (IOException | OutOfMemoryError e) {}
            }
            try {
                images[4] = Image.createImage("/mb.png");
            } catch (IOException | OutOfMemoryError e) {}
            try {
                if (newState == 2) {
                    images[5] = Image.createImage("/mi.png");
                } else if (newState == 5) {
                    images[5] = Image.createImage("/gc.png");
                }
                if (newState == 2 || newState == 7) {
                    images[11] = Image.createImage("/fl.png");
                }
            } catch (IOException | OutOfMemoryError e) {}
            if (newState == 2) {
                hud.showScreen((byte) 1, (byte) 0);
            } else if (newState == 5) {
                // The state-5 screen shows its 60-frame countdown only when its image loaded.
                // Otherwise congratsTimer starts at 0.
                if (images[5] != null) {
                    congratsTimer = 60;
                } else {
                    congratsTimer = 0;
                }
                hud.showScreen((byte) 11, (byte) 0);
            } else {
                hud.showScreen((byte) 12, language);
            }
            showLoading = false;
        }
        // Play and other non-menu states release the menu images, keeping memory for level
        // graphics. Slot 11 is kept only for states 2 and 7.
        if (newState != 2 && newState != 1 && newState != 5 && newState != 7) {
            images[4] = null;
            images[5] = null;
            images[10] = null;
        }
        if (newState != 2 && newState != 7) {
            images[11] = null;
        }
        collectGarbage();
        this.state = newState;
        needsLayout = true;
        // Clearing keys stops the press that caused this switch from also acting in the new state.
        clearKeys();
        return true;
    }

    /**
     * One game step. States 0 and 1 advance the intro. State 3 runs, in order, digit keys to arrow
     * rotation, the unit pass (direction choice, movement, edge and hazard checks, queueing,
     * catches, pickups), the loss clean-up, the effect pass and floor animation, then the win or
     * loss decision. Menu states turn one pressed key into a Menu navigation. The step always ends
     * with a repaint that it waits for.
     */
    private void tick() {
        // The first tick shows the logo. If the logo cannot load, it goes straight to state 7.
        if (state == 0) {
            if (!setState(1)) {
                setState(7);
            }
        } else if (state == 1) {
            logoTicks++;
            // The logo closes after 50 ticks (about two seconds), or early on fire once more than
            // 5 ticks have passed, so a key held at launch cannot skip it at once.
            if (logoTicks > 50 || logoTicks > 5 && (keyFire & 1) == 1) {
                keyFire = 0;
                setState(7);
            }
        } else if (state != 2 && state != 4 && state != 5 && state != 7) {
            if (state == 3) {
                hurt = false;
                // While the ready banner shows, every press is discarded, so no arrow can be
                // turned before play starts.
                if (readyTimer > 0L) {
                    clearKeys();
                }
                idx = 0;
                // Fires each cell key at most once per press. If the key was already released in
                // the same frame (bit 2), its state is wiped. Otherwise bit 4 marks the press as
                // used, so keyReleased later sets it to plain 2. Example: a tap pressed and
                // released between two ticks holds 3, fires once and returns to 0.
                while (idx < 9) {
                    digitFired[idx] = 0;
                    if ((digitKeys[idx] & 1) == 1 && digitCounts[idx] < 1) {
                        digitCounts[idx]++;
                        if ((digitKeys[idx] & 2) == 2) {
                            digitKeys[idx] = 0;
                        } else {
                            digitKeys[idx] |= 4;
                        }
                        digitFired[idx] = 1;
                    }
                    idx++;
                }
                // two edge keys pressed together act as the corner key between them
                if (digitFired[1] > 0 && digitFired[3] > 0) {
                    digitFired[1] = 0;
                    digitFired[3] = 0;
                    digitFired[0] = 1;
                }
                // The four merge rules run in order and consume their inputs. Pressing 1, 3 and 5
                // together makes 1 and 3 into corner 0, and 5 stays a plain press because 1 is
                // already cleared.
                if (digitFired[1] > 0 && digitFired[5] > 0) {
                    digitFired[1] = 0;
                    digitFired[5] = 0;
                    digitFired[2] = 1;
                }
                if (digitFired[7] > 0 && digitFired[3] > 0) {
                    digitFired[7] = 0;
                    digitFired[3] = 0;
                    digitFired[6] = 1;
                }
                if (digitFired[7] > 0 && digitFired[5] > 0) {
                    digitFired[7] = 0;
                    digitFired[5] = 0;
                    digitFired[8] = 1;
                }
                // rotate the arrow of each pressed cell to its next open direction
                idx = 0;
                while (idx < 9) {
                    if (digitFired[idx] > 0) {
                        if (soundFx != null) {
                            soundFx.play((byte) 4, 0);
                        }
                        // Shifting right cycles up, right, down, left, then wraps from 0 back to
                        // 8. The loop then skips closed directions, giving up after five extra
                        // steps. Example: corner 0 allows 6 (right and down). An arrow at 2
                        // becomes 1 (closed), then 8 (closed), then 4.
                        dirBits[idx] = (byte) (dirBits[idx] >> 1);
                        if (dirBits[idx] == 0) {
                            dirBits[idx] = 8;
                        }
                        kind = 0;
                        do {
                            if ((openDirs[idx] & dirBits[idx]) != 0) {
                                break;
                            }
                            dirBits[idx] = (byte) (dirBits[idx] >> 1);
                            if (dirBits[idx] == 0) {
                                dirBits[idx] = 8;
                            }
                            kind++;
                        } while (kind <= 4);
                    }
                    idx++;
                }
                // Units move only while no loss is in progress. crossTime is an estimate of the
                // ticks needed to cross half a cell: (moveDelay + 1) * (halfCellW / moveStep + 1),
                // which at difficulty 0 is 4 * 38 = 152.
                if (boardSprites.count > 0 && hurtKind == 0) {
                    crossTime = (moveDelay + 1) * (halfCellW / moveStep + 1);
                    idx = boardSprites.head;
                    // Walks the unit list. nextIdx is saved first, so removing the current unit at
                    // the end of the body does not break the walk.
                    while (idx < 6 && (boardSprites.links[idx] & ~0x7f) != 0) {
                        nextIdx = boardSprites.links[idx] & 0x7f;
                        handled = false;
                        kind = boardSprites.units[idx].type;
                        // The unit's cell comes from its centre pixel by integer division. cellIdx
                        // is row * 3 + col, the same row-major order as dirBits, openDirs and keys
                        // 1 to 9.
                        boardSprites.units[idx].col = (boardSprites.units[idx].x - boardX) / cellW;
                        boardSprites.units[idx].row = (boardSprites.units[idx].y - boardY) / cellH;
                        cellIdx = boardSprites.units[idx].row * 3 + boardSprites.units[idx].col;
                        cellCenterX = boardSprites.units[idx].col * cellW + boardX + halfCellW;
                        cellCenterY = boardSprites.units[idx].row * cellH + boardY + halfCellH;
                        // Blinking lasts only while the ready banner shows. Once readyTimer
                        // reaches 0 every unit stops blinking at once.
                        if (boardSprites.units[idx].blink > 0) {
                            if (readyTimer <= 0L) {
                                boardSprites.units[idx].blink = 0;
                            } else {
                                boardSprites.units[idx].blink--;
                            }
                        }
                        // Counts a flagged unit's sinking down from sinkDuration and spawns
                        // splashes at 4/5, 3/5 and 2/5 of it, playing sound 3 at the first.
                        // Example: sinkDuration 114 gives splashes at 88, 66 and 44. The splash is
                        // jittered across the movement direction.
                        if (boardSprites.units[idx].sinkTimer > 1) {
                            boardSprites.units[idx].sinkTimer--;
                            if (boardSprites.units[idx].sinkTimer == boardSprites.units[idx].sinkDuration / 5 * 2
                                    || boardSprites.units[idx].sinkTimer == boardSprites.units[idx].sinkDuration / 5 * 3
                                    || boardSprites.units[idx].sinkTimer == boardSprites.units[idx].sinkDuration / 5 * 4) {
                                if (boardSprites.units[idx].sinkTimer == boardSprites.units[idx].sinkDuration / 5 * 4
                                        && soundFx != null) {
                                    soundFx.play((byte) 3, 0);
                                }
                                if (boardSprites.units[idx].dir != 8 && boardSprites.units[idx].dir != 2) {
                                    effectSprites.add(splashType, boardSprites.units[idx].x - 9,
                                            boardSprites.units[idx].y - 9 - 2 + nextRandom() % 5, false, 0);
                                } else {
                                    effectSprites.add(splashType, boardSprites.units[idx].x - 9 - 2 + nextRandom() % 5,
                                            boardSprites.units[idx].y - 9, false, 1);
                                }
                            }
                        }
                        if (boardSprites.units[idx].delay > 0) {
                            boardSprites.units[idx].delay--;
                        } else if (boardSprites.units[idx].delay <= 0) {
                            // With no direction, the unit chooses one and records the cell it
                            // starts from. anim is reset to 0 so updateAnimation sets the facing
                            // this tick, and the unit moves from the next tick.
                            if (boardSprites.units[idx].dir <= 0) {
                                chooseDirection(kind, idx, cellIdx, crossTime);
                                boardSprites.units[idx].lastCol = boardSprites.units[idx].col;
                                boardSprites.units[idx].lastRow = boardSprites.units[idx].row;
                                boardSprites.units[idx].anim = 0;
                                boardSprites.units[idx].moving = false;
                            } else if (!boardSprites.units[idx].moving && (boardSprites.typeFlags[kind] & ~0x7f) == 0
                                    && boardSprites.units[idx].delay == 0
                                    && isBlockedAt(idx, boardSprites.units[idx].nextCol, boardSprites.units[idx].nextRow)) {
                                boardSprites.units[idx].dir = 0;
                            } else if (!boardSprites.units[idx].moving && (boardSprites.typeFlags[kind] & ~0x7f) == 0
                                    && boardSprites.units[idx].delay == 0
                                    && isBlockedFrom(boardSprites.units[idx].col, boardSprites.units[idx].row,
                                            boardSprites.units[idx].dir)) {
                                boardSprites.units[idx].dir = 0;
                            } else if (readyTimer <= 0L && boardSprites.units[idx].anim != 0) {
                                boardSprites.units[idx].moving = true;
                                if (boardSprites.units[idx].dir == 8) {
                                    boardSprites.units[idx].y -= moveStep;
                                    if (boardSprites.units[idx].x < cellCenterX) {
                                        boardSprites.units[idx].x++;
                                    } else if (boardSprites.units[idx].x > cellCenterX) {
                                        boardSprites.units[idx].x--;
                                    }
                                    boardSprites.units[idx].delay = moveDelay;
                                    if ((boardSprites.typeFlags[kind] & ~0x7f) != 0) {
                                        if (!boardSprites.units[idx].submerged) {
                                            boardSprites.units[idx].delay--;
                                        } else {
                                            boardSprites.units[idx].delay += 2;
                                        }
                                    }
                                } else if (boardSprites.units[idx].dir == 1) {
                                    boardSprites.units[idx].x -= moveStep;
                                    if (boardSprites.units[idx].y < cellCenterY) {
                                        boardSprites.units[idx].y++;
                                    } else if (boardSprites.units[idx].y > cellCenterY) {
                                        boardSprites.units[idx].y--;
                                    }
                                    boardSprites.units[idx].delay = moveDelay;
                                    if ((boardSprites.typeFlags[kind] & ~0x7f) != 0) {
                                        if (!boardSprites.units[idx].submerged) {
                                            boardSprites.units[idx].delay--;
                                        } else {
                                            boardSprites.units[idx].delay += 2;
                                        }
                                    }
                                } else if (boardSprites.units[idx].dir == 2) {
                                    boardSprites.units[idx].y += moveStep;
                                    if (boardSprites.units[idx].x < cellCenterX) {
                                        boardSprites.units[idx].x++;
                                    } else if (boardSprites.units[idx].x > cellCenterX) {
                                        boardSprites.units[idx].x--;
                                    }
                                    boardSprites.units[idx].delay = moveDelay;
                                    if ((boardSprites.typeFlags[kind] & ~0x7f) != 0) {
                                        if (!boardSprites.units[idx].submerged) {
                                            boardSprites.units[idx].delay--;
                                        } else {
                                            boardSprites.units[idx].delay += 2;
                                        }
                                    }
                                } else if (boardSprites.units[idx].dir == 4) {
                                    boardSprites.units[idx].x += moveStep;
                                    if (boardSprites.units[idx].y < cellCenterY) {
                                        boardSprites.units[idx].y++;
                                    } else if (boardSprites.units[idx].y > cellCenterY) {
                                        boardSprites.units[idx].y--;
                                    }
                                    boardSprites.units[idx].delay = moveDelay;
                                    if ((boardSprites.typeFlags[kind] & ~0x7f) != 0) {
                                        if (!boardSprites.units[idx].submerged) {
                                            boardSprites.units[idx].delay--;
                                        } else {
                                            boardSprites.units[idx].delay += 2;
                                        }
                                    }
                                }
                                // While still in its starting cell, a flagged unit within 8 pixels
                                // of the centre stops whenever the cell's arrow differs from its
                                // heading and from its blockedDir, so turning an arrow redirects
                                // it. A unit that has entered a new cell stops within 2 pixels of
                                // the centre, remembering lastDir and clearing its blocking and
                                // sinking state.
                                if (boardSprites.units[idx].col == boardSprites.units[idx].lastCol
                                        && boardSprites.units[idx].row == boardSprites.units[idx].lastRow) {
                                    if ((boardSprites.typeFlags[kind] & ~0x7f) != 0
                                            && dirBits[cellIdx] != boardSprites.units[idx].dir
                                            && dirBits[cellIdx] != boardSprites.units[idx].blockedDir
                                            && boardSprites.units[idx].x > cellCenterX - 8
                                            && boardSprites.units[idx].x < cellCenterX + 8
                                            && boardSprites.units[idx].y > cellCenterY - 8
                                            && boardSprites.units[idx].y < cellCenterY + 8) {
                                        boardSprites.units[idx].dir = 0;
                                    }
                                } else if (boardSprites.units[idx].x > cellCenterX - 2
                                        && boardSprites.units[idx].x < cellCenterX + 2
                                        && boardSprites.units[idx].y > cellCenterY - 2
                                        && boardSprites.units[idx].y < cellCenterY + 2) {
                                    boardSprites.units[idx].lastDir = boardSprites.units[idx].dir;
                                    boardSprites.units[idx].blockedDir = 0;
                                    boardSprites.units[idx].dir = 0;
                                    boardSprites.units[idx].sinkTimer = 0;
                                }
                                // left the cell through a side without an arrow pointing there
                                if (boardSprites.units[idx].x < cellCenterX - halfSpriteW && dirBits[cellIdx] != 1
                                        || boardSprites.units[idx].x > cellCenterX + halfSpriteW && dirBits[cellIdx] != 4
                                        || boardSprites.units[idx].y < cellCenterY - halfSpriteH && dirBits[cellIdx] != 8
                                        || boardSprites.units[idx].y > cellCenterY + halfSpriteH && dirBits[cellIdx] != 2) {
                                    if ((boardSprites.typeFlags[kind] & ~0x7f) == 0) {
                                        if (theme == 0) {
                                            effectSprites.add((byte) 0, boardSprites.units[idx].x - 9,
                                                    boardSprites.units[idx].y - 18, false, 0);
                                        } else if (theme == 1) {
                                            effectSprites.add((byte) 4, boardSprites.units[idx].x - 9 - 4,
                                                    boardSprites.units[idx].y - 18 + 2, false, 0);
                                        } else {
                                            effectSprites.add((byte) 5, boardSprites.units[idx].x - 9,
                                                    boardSprites.units[idx].y - 18, false, 0);
                                        }
                                        handled = true;
                                        hurt = true;
                                        hurtKind = 1;
                                    } else {
                                        boardSprites.units[idx].submerged = true;
                                    }
                                } else if ((boardSprites.typeFlags[kind] & ~0x7f) != 0) {
                                    // For a flagged unit inside allowed ground, sinking starts
                                    // once, when the unit lies in the outer part of the cell
                                    // behind the centre, measured along its heading (between a
                                    // third and a half of spriteH or spriteW). The timer is three
                                    // quarters of crossTime, e.g. 152 / 4 * 3 = 114.
                                    if (boardSprites.units[idx].sinkTimer == 0 && (boardSprites.units[idx].dir == 8
                                            && boardSprites.units[idx].y <= cellCenterY + halfSpriteH
                                            && boardSprites.units[idx].y >= cellCenterY + spriteH / 3
                                            || boardSprites.units[idx].dir == 2
                                            && boardSprites.units[idx].y >= cellCenterY - halfSpriteH
                                            && boardSprites.units[idx].y <= cellCenterY - spriteH / 3
                                            || boardSprites.units[idx].dir == 1
                                            && boardSprites.units[idx].x <= cellCenterX + halfSpriteW
                                            && boardSprites.units[idx].x >= cellCenterX + spriteW / 3
                                            || boardSprites.units[idx].dir == 4
                                            && boardSprites.units[idx].x >= cellCenterX - halfSpriteW
                                            && boardSprites.units[idx].x <= cellCenterX - spriteW / 3)) {
                                        boardSprites.units[idx].sinkTimer = (byte) (crossTime / 4 * 3);
                                        boardSprites.units[idx].sinkDuration = boardSprites.units[idx].sinkTimer;
                                    }
                                    boardSprites.units[idx].submerged = false;
                                }
                            }
                        }
                        // Queueing for unflagged units that are waiting and not moving. The
                        // branches, in order: nobody else heads to or stands in either cell, so go
                        // now; a unit in this cell's interior waits less, so wait more; a unit
                        // here waits longer and nothing recent conflicts, so go; nothing recent
                        // conflicts, so count down; the target is empty and nobody with delay
                        // under 15 heads there, so start moving; the target is occupied, so wait
                        // more.
                        if (boardSprites.units[idx].delay > 0 && !boardSprites.units[idx].moving
                                && (boardSprites.typeFlags[kind] & ~0x7f) == 0) {
                            if (countUnitsAt(idx, boardSprites.units[idx].nextCol, boardSprites.units[idx].nextRow, true,
                                    true, -1, -1, -1) == 0
                                    && countUnitsAt(idx, boardSprites.units[idx].col, boardSprites.units[idx].row, true,
                                            true, -1, -1, -1) == 0) {
                                boardSprites.units[idx].delay = 0;
                            } else if (countUnitsInCell(idx, boardSprites.units[idx].col, boardSprites.units[idx].row,
                                    boardSprites.units[idx].delay, -1) != 0) {
                                boardSprites.units[idx].delay++;
                            } else if (countUnitsInCell(idx, boardSprites.units[idx].col, boardSprites.units[idx].row, -1,
                                    boardSprites.units[idx].delay) != 0
                                    && countUnitsAt(idx, boardSprites.units[idx].nextCol, boardSprites.units[idx].nextRow,
                                            true, true, boardSprites.units[idx].col, boardSprites.units[idx].row,
                                            crossTime) == 0
                                    && countUnitsAt(idx, boardSprites.units[idx].col, boardSprites.units[idx].row, true,
                                            true, boardSprites.units[idx].col, boardSprites.units[idx].row,
                                            crossTime) == 0) {
                                boardSprites.units[idx].delay = 0;
                            } else if (countUnitsAt(idx, boardSprites.units[idx].nextCol, boardSprites.units[idx].nextRow,
                                    true, true, boardSprites.units[idx].col, boardSprites.units[idx].row,
                                    crossTime) == 0
                                    && countUnitsAt(idx, boardSprites.units[idx].col, boardSprites.units[idx].row, true,
                                            true, boardSprites.units[idx].col, boardSprites.units[idx].row,
                                            crossTime) == 0) {
                                boardSprites.units[idx].delay--;
                            } else if (countUnitsAt(idx, boardSprites.units[idx].nextCol, boardSprites.units[idx].nextRow,
                                    true, false, -1, -1, -1) == 0
                                    && isHeadingTo(idx, boardSprites.units[idx].nextCol, boardSprites.units[idx].nextRow,
                                            15) == 0
                                    && countUnitsAt(idx, boardSprites.units[idx].col, boardSprites.units[idx].row, true,
                                            true, boardSprites.units[idx].col, boardSprites.units[idx].row, -1) == 0) {
                                boardSprites.units[idx].delay = 0;
                                boardSprites.units[idx].moving = true;
                            } else if (countUnitsAt(idx, boardSprites.units[idx].nextCol, boardSprites.units[idx].nextRow,
                                    true, false, -1, -1, -1) > 0) {
                                boardSprites.units[idx].delay++;
                            }
                        }
                        // unit reached the hero
                        if ((boardSprites.typeFlags[kind] & ~0x7f) == 0 && !handled
                                && boardSprites.units[idx].x > heroX - hitW && boardSprites.units[idx].x < heroX + hitW
                                && boardSprites.units[idx].y > heroY - hitH && boardSprites.units[idx].y < heroY + 4) {
                            remaining--;
                            handled = true;
                            if (remaining <= 0) {
                                addScore(2000);
                                shakeTimer = 10;
                            } else {
                                addScore(100);
                                if (targetACol != -1 && targetARow != -1) {
                                    heroCol = targetACol;
                                    heroRow = targetARow;
                                    targetACol = -1;
                                    targetARow = -1;
                                    updateHeroPosition();
                                    heroBounceTimer = 30L;
                                } else if (targetBCol != -1 && targetBRow != -1) {
                                    heroCol = targetBCol;
                                    heroRow = targetBRow;
                                    targetBCol = -1;
                                    targetBRow = -1;
                                    updateHeroPosition();
                                    heroBounceTimer = 30L;
                                }
                            }
                            if (soundFx != null) {
                                soundFx.play((byte) 1, 0);
                            }
                        }
                        // A touch by a flagged unit loses the level: this unit switches to
                        // animation 4 facing down with a hit effect above it. The break ends the
                        // unit pass for this tick, and the clean-up below removes every other
                        // unit.
                        if (!handled && (boardSprites.typeFlags[kind] & ~0x7f) == 0 && touchesFlagged(idx)) {
                            hurt = true;
                            hurtKind = 2;
                            boardSprites.setAnim(idx, (byte) 4);
                            boardSprites.units[idx].dir = 2;
                            boardSprites.units[idx].flipped = false;
                            effectSprites.add((byte) 1, boardSprites.units[idx].x - 9,
                                    boardSprites.units[idx].y - boardSprites.offsetY[kind] - 18, false, 0);
                            break;
                        }
                        // checkPickups is skipped when the previous effect pass counted no portals
                        // or items.
                        if (!handled && pickupCount > 0) {
                            checkPickups(idx);
                        }
                        updateAnimation(idx, kind);
                        // Removal happens only after animation and pickups are done, and uses the
                        // slot index. The next slot was saved before this point.
                        if (handled) {
                            boardSprites.remove((byte) idx);
                        }
                        idx = nextIdx;
                    }
                } else if (boardSprites.count == 1 && hurtKind == 2) {
                    // the last unit spins in place
                    idx = boardSprites.head;
                    boardSprites.units[idx].animTick++;
                    if (boardSprites.units[idx].animTick > 3) {
                        boardSprites.units[idx].animTick = 0;
                        boardSprites.units[idx].dir = (byte) (boardSprites.units[idx].dir >> 1);
                        if (boardSprites.units[idx].dir == 0) {
                            boardSprites.units[idx].dir = 8;
                        }
                        boardSprites.units[idx].flipped = boardSprites.units[idx].dir == 1;
                    }
                }
                // Runs on the tick of the collision and keeps only units in animation 4. That
                // normally leaves the one unit that was hit.
                if (hurt && hurtKind == 2) {
                    idx = boardSprites.head;
                    while (idx < 6 && (boardSprites.links[idx] & ~0x7f) != 0) {
                        nextIdx = boardSprites.links[idx] & 0x7f;
                        if (boardSprites.units[idx].anim != 4) {
                            boardSprites.remove((byte) idx);
                        }
                        idx = nextIdx;
                    }
                }
                // Recounted below. The next unit pass uses this count to decide whether pickups
                // need checking.
                pickupCount = 0;
                if (effectSprites.count > 0) {
                    idx = effectSprites.head;
                    while (idx < 15 && (effectSprites.links[idx] & ~0x7f) != 0) {
                        nextIdx = effectSprites.links[idx] & 0x7f;
                        handled = false;
                        // Each effect advances a frame every 5 ticks unless its loop mode is 3. At
                        // its last frame, mode 0 holds, mode 1 restarts from firstFrames, and mode
                        // 2 removes the effect. A life of 127 never counts down. Other effects are
                        // removed when life reaches 0, which checkPickups uses to take items.
                        effectSprites.ticks[idx]++;
                        kind = effectSprites.types[idx];
                        if (kind >= 6 && kind <= 9) {
                            pickupCount++;
                        }
                        if (effectSprites.ticks[idx] > 4 && effectSprites.loopModes[kind] != 3) {
                            effectSprites.ticks[idx] = 0;
                            effectSprites.frames[idx]++;
                            if (effectSprites.frames[idx] > effectSprites.lastFrames[kind]) {
                                if (effectSprites.loopModes[kind] == 0) {
                                    effectSprites.frames[idx]--;
                                } else if (effectSprites.loopModes[kind] == 1) {
                                    effectSprites.frames[idx] = effectSprites.firstFrames[kind];
                                } else if (effectSprites.loopModes[kind] == 2) {
                                    handled = true;
                                }
                            }
                        }
                        if (effectSprites.life[idx] != 127) {
                            effectSprites.life[idx]--;
                        }
                        if (effectSprites.life[idx] <= 0 || handled) {
                            effectSprites.remove((byte) idx);
                        }
                        idx = nextIdx;
                    }
                }
                // The floor animation advances once every animDelay + 1 ticks. Theme 0 with delay
                // 5 and 7 frames loops every 42 ticks.
                animTick++;
                if (animTick > animDelay) {
                    animTick = 0;
                    animFrame++;
                    if (animFrame >= animFrames) {
                        animFrame = 0;
                    }
                }
                // A win waits for the shake to end before building the next level. A loss starts
                // the 60-frame banner once, because hurtTimer is already positive on later ticks.
                if (remaining <= 0 && shakeTimer <= 0) {
                    nextLevel();
                } else if (hurt && hurtTimer <= 0L) {
                    hurtTimer = 60L;
                }
            }
        } else if ((keyUp & 1) == 1) {
            keyUp = 0;
            hud.navigate(true, false, false);
        } else if ((keyDown & 1) == 1) {
            keyDown = 0;
            hud.navigate(false, true, false);
        } else if ((keyFire & 1) == 1) {
            keyFire = 0;
            hud.navigate(false, false, true);
        }
        // Only the current game thread asks for repaints. During play only the view area is
        // repainted, leaving the keypad strip alone. serviceRepaints waits for paint, so drawing
        // never overlaps the next tick's updates.
        if (!finished && Thread.currentThread() == gameThread) {
            if (state == 3) {
                repaint(viewX, viewY, viewWidth, viewHeight);
            } else {
                repaint();
            }
        }
        serviceRepaints();
    }

    /**
     * Sets dir, nextCol, nextRow and delay for a unit standing at a cell centre. Unflagged units
     * prefer directions toward the hero and avoid ones blocked by flagged units. Flagged units
     * take the cell's arrow unless it points straight back. A final pass ensures the direction is
     * open in this cell, or sets 0 when none is. The waiting delay then depends on how crowded the
     * target is.
     */
    private void chooseDirection(int kind, int unit, int cell, int crossTime) {
        byte waiting = 0;
        byte preferred = 0;
        byte blocked = 0;
        if ((boardSprites.typeFlags[kind] & ~0x7f) == 0) {
            // prefer the directions leading towards the hero
            if (heroCol > boardSprites.units[unit].col && (openDirs[cell] & 4) != 0) {
                preferred = 4;
            } else if (heroCol < boardSprites.units[unit].col && (openDirs[cell] & 1) != 0) {
                preferred = 1;
            }
            if (heroRow > boardSprites.units[unit].row && (openDirs[cell] & 2) != 0) {
                preferred |= 2;
            } else if (heroRow < boardSprites.units[unit].row && (openDirs[cell] & 8) != 0) {
                preferred |= 8;
            }
            // Only one horizontal side is tested for blocking: left is tested only when right is
            // closed or free. The same holds for the vertical pair below. Blocked bits are removed
            // from preferred.
            if ((openDirs[cell] & 4) != 0 && (isBlockedAt(unit, boardSprites.units[unit].col + 1, boardSprites.units[unit].row)
                    || isBlockedFrom(boardSprites.units[unit].col, boardSprites.units[unit].row, (byte) 4))) {
                blocked = 4;
                if ((preferred & 4) != 0) {
                    preferred &= ~4;
                }
            } else if ((openDirs[cell] & 1) != 0 && (isBlockedAt(unit, boardSprites.units[unit].col - 1, boardSprites.units[unit].row)
                    || isBlockedFrom(boardSprites.units[unit].col, boardSprites.units[unit].row, (byte) 1))) {
                blocked = 1;
                if ((preferred & 1) != 0) {
                    preferred &= ~1;
                }
            }
            if ((openDirs[cell] & 2) != 0 && (isBlockedAt(unit, boardSprites.units[unit].col, boardSprites.units[unit].row + 1)
                    || isBlockedFrom(boardSprites.units[unit].col, boardSprites.units[unit].row, (byte) 2))) {
                blocked |= 2;
                if ((preferred & 2) != 0) {
                    preferred &= ~2;
                }
            } else if ((openDirs[cell] & 8) != 0 && (isBlockedAt(unit, boardSprites.units[unit].col, boardSprites.units[unit].row - 1)
                    || isBlockedFrom(boardSprites.units[unit].col, boardSprites.units[unit].row, (byte) 8))) {
                blocked |= 8;
                if ((preferred & 8) != 0) {
                    preferred &= ~8;
                }
            }
            // Draws random directions up to 20 times until one is open, inside preferred if
            // preferred is set, and outside blocked. If all fail while something is blocked, the
            // first open, unblocked direction in the order up, right, down, left is used, or 0.
            boardSprites.units[unit].dir = (byte) (1 << nextRandom() % 4);
            int tries;
            for (tries = 0; tries < 20 && ((openDirs[cell] & boardSprites.units[unit].dir) == 0
                    || preferred > 0 && (preferred & boardSprites.units[unit].dir) == 0
                    || blocked > 0 && (blocked & boardSprites.units[unit].dir) != 0); tries++) {
                boardSprites.units[unit].dir = (byte) (1 << nextRandom() % 4);
            }
            if (blocked > 0 && tries >= 20) {
                if ((openDirs[cell] & 8) != 0 && (blocked & 8) == 0) {
                    boardSprites.units[unit].dir = 8;
                } else if ((openDirs[cell] & 4) != 0 && (blocked & 4) == 0) {
                    boardSprites.units[unit].dir = 4;
                } else if ((openDirs[cell] & 2) != 0 && (blocked & 2) == 0) {
                    boardSprites.units[unit].dir = 2;
                } else if ((openDirs[cell] & 1) != 0 && (blocked & 1) == 0) {
                    boardSprites.units[unit].dir = 1;
                } else {
                    boardSprites.units[unit].dir = 0;
                }
            }
        } else {
            // flagged units follow the arrows but never turn straight back
            blocked = 0;
            // blocked is the opposite of the direction the unit last arrived with. An arrow
            // pointing back that way is replaced by a random open direction other than it.
            // Otherwise the arrow is followed.
            if (boardSprites.units[unit].lastDir == 8) {
                blocked = 2;
            } else if (boardSprites.units[unit].lastDir == 2) {
                blocked = 8;
            } else if (boardSprites.units[unit].lastDir == 1) {
                blocked = 4;
            } else if (boardSprites.units[unit].lastDir == 4) {
                blocked = 1;
            }
            if (blocked != 0 && dirBits[cell] == blocked) {
                boardSprites.units[unit].dir = (byte) (1 << nextRandom() % 4);
                for (int tries = 0; tries < 20 && ((openDirs[cell] & boardSprites.units[unit].dir) == 0
                        || blocked > 0 && (blocked & boardSprites.units[unit].dir) != 0); tries++) {
                    boardSprites.units[unit].dir = (byte) (1 << nextRandom() % 4);
                }
                preferred = boardSprites.units[unit].dir;
            } else {
                preferred = dirBits[cell];
            }
            boardSprites.units[unit].dir = preferred;
            // blockedDir is set only while it is 0, so it keeps the reverse direction from the
            // first choice after arriving. tick clears it when the unit reaches the next cell
            // centre.
            if (boardSprites.units[unit].blockedDir == 0) {
                boardSprites.units[unit].blockedDir = blocked;
            }
        }
        // A last check that the direction is usable. It re-rolls up to 10 times among open
        // directions, then falls back to the first open one in the order up, right, down, left,
        // and uses 0 when the cell allows none. For unflagged units with nothing blocked, it also
        // re-rolls when dir is not among the preferred bits.
        if (blocked == 0 && (preferred & boardSprites.units[unit].dir) == 0 || (openDirs[cell] & boardSprites.units[unit].dir) == 0) {
            boardSprites.units[unit].dir = (byte) (1 << nextRandom() % 4);
            for (int tries = 0; tries < 10 && (openDirs[cell] & boardSprites.units[unit].dir) == 0; tries++) {
                boardSprites.units[unit].dir = (byte) (1 << nextRandom() % 4);
            }
            if ((openDirs[cell] & boardSprites.units[unit].dir) == 0) {
                if ((openDirs[cell] & 8) != 0) {
                    boardSprites.units[unit].dir = 8;
                } else if ((openDirs[cell] & 4) != 0) {
                    boardSprites.units[unit].dir = 4;
                } else if ((openDirs[cell] & 2) != 0) {
                    boardSprites.units[unit].dir = 2;
                } else if ((openDirs[cell] & 1) != 0) {
                    boardSprites.units[unit].dir = 1;
                }
                if ((openDirs[cell] & boardSprites.units[unit].dir) == 0) {
                    boardSprites.units[unit].dir = 0;
                }
            }
        }
        // The target cell is one step along dir. With no direction, nextCol and nextRow equal the
        // unit's own cell.
        if (boardSprites.units[unit].dir == 8) {
            boardSprites.units[unit].nextCol = boardSprites.units[unit].col;
            boardSprites.units[unit].nextRow = boardSprites.units[unit].row - 1;
        } else if (boardSprites.units[unit].dir == 4) {
            boardSprites.units[unit].nextCol = boardSprites.units[unit].col + 1;
            boardSprites.units[unit].nextRow = boardSprites.units[unit].row;
        } else if (boardSprites.units[unit].dir == 2) {
            boardSprites.units[unit].nextCol = boardSprites.units[unit].col;
            boardSprites.units[unit].nextRow = boardSprites.units[unit].row + 1;
        } else if (boardSprites.units[unit].dir == 1) {
            boardSprites.units[unit].nextCol = boardSprites.units[unit].col - 1;
            boardSprites.units[unit].nextRow = boardSprites.units[unit].row;
        } else {
            boardSprites.units[unit].nextCol = boardSprites.units[unit].col;
            boardSprites.units[unit].nextRow = boardSprites.units[unit].row;
        }
        // waiting counts other unflagged units heading to or standing in the target cell, and each
        // adds to the wait: the product (moveDelay + waiting) * (cellW / moveStep + 1) is stored,
        // which is (3 + 1) * 75 = 300 for one unit at difficulty 0. A stored negative value is
        // replaced by 0.
        if ((boardSprites.typeFlags[kind] & ~0x7f) == 0) {
            waiting = countUnitsAt(unit, boardSprites.units[unit].nextCol, boardSprites.units[unit].nextRow, true, true, -1, -1, -1);
        }
        if ((boardSprites.typeFlags[kind] & ~0x7f) == 0 && waiting > 0) {
            boardSprites.units[unit].delay = (moveDelay + waiting) * (cellW / moveStep + 1);
            if (boardSprites.units[unit].delay < 0) {
                boardSprites.units[unit].delay = 0;
                return;
            }
        } else if ((boardSprites.typeFlags[kind] & ~0x7f) == 0
                && countUnitsAt(unit, boardSprites.units[unit].col, boardSprites.units[unit].row, true, true, -1, -1, crossTime) > 0) {
            boardSprites.units[unit].delay = (moveDelay + 1) * (cellW / moveStep + 1);
            if (boardSprites.units[unit].delay < 0) {
                boardSprites.units[unit].delay = 0;
                return;
            }
        } else {
            // Without crowding, flagged units wait 16 to 26 ticks and unflagged units 8 to 24
            // before moving.
            if ((boardSprites.typeFlags[kind] & ~0x7f) != 0) {
                boardSprites.units[unit].delay = 16 + nextRandom() % 11;
                return;
            }
            boardSprites.units[unit].delay = 8 + nextRandom() % 17;
        }
    }

    // Counts unflagged units other than 'self' that are in (byNext: heading to, byCell: standing in) the given cell.
    private byte countUnitsAt(int self, int col, int row, boolean byCell, boolean byNext, int skipCol, int skipRow, int maxDelay) {
        // A unit can be counted twice, once for heading there and once for standing there, when
        // both flags are set. A maxDelay of -1 turns off the delay filter, and skipCol and skipRow
        // exclude units whose current cell is that one.
        if (boardSprites != null && boardSprites.count > 0) {
            byte found = 0;
            for (int unit = boardSprites.head; unit < 6 && (boardSprites.links[unit] & ~0x7f) != 0; unit = boardSprites.links[unit] & 0x7f) {
                if (unit != self && (maxDelay == -1 || boardSprites.units[unit].delay < maxDelay)
                        && (boardSprites.typeFlags[boardSprites.units[unit].type] & ~0x7f) == 0
                        && (boardSprites.units[unit].col != skipCol || boardSprites.units[unit].row != skipRow)) {
                    if (byNext && boardSprites.units[unit].nextCol == col && boardSprites.units[unit].nextRow == row) {
                        found++;
                    }
                    if (byCell && boardSprites.units[unit].col == col && boardSprites.units[unit].row == row) {
                        found++;
                    }
                }
            }
            return found;
        }
        return 0;
    }

    /**
     * Counts other unflagged units in the given cell whose delay is strictly between minDelay and
     * maxDelay (either may be -1 to turn it off), and whose pixel position is inside the cell's
     * interior square of plus or minus 27 pixels around the centre.
     */
    private byte countUnitsInCell(int self, int col, int row, int maxDelay, int minDelay) {
        if (boardSprites != null && boardSprites.count > 0) {
            byte found = 0;
            for (int unit = boardSprites.head; unit < 6 && (boardSprites.links[unit] & ~0x7f) != 0; unit = boardSprites.links[unit] & 0x7f) {
                if (unit != self && (maxDelay == -1 || boardSprites.units[unit].delay < maxDelay)
                        && (minDelay == -1 || boardSprites.units[unit].delay > minDelay)
                        && (boardSprites.typeFlags[boardSprites.units[unit].type] & ~0x7f) == 0
                        && boardSprites.units[unit].col == col && boardSprites.units[unit].row == row) {
                    int centerX = col * cellW + boardX + halfCellW;
                    int centerY = row * cellH + boardY + halfCellH;
                    if (boardSprites.units[unit].x >= centerX - halfSpriteW && boardSprites.units[unit].x <= centerX + halfSpriteW
                            && boardSprites.units[unit].y >= centerY - halfSpriteH
                            && boardSprites.units[unit].y <= centerY + halfSpriteH) {
                        found++;
                    }
                }
            }
            return found;
        }
        return 0;
    }

    /**
     * Returns 1 as soon as another unflagged unit with delay below maxDelay has the given cell as
     * its target, and 0 otherwise.
     */
    private byte isHeadingTo(int self, int col, int row, int maxDelay) {
        if (boardSprites != null && boardSprites.count > 0) {
            for (int unit = boardSprites.head; unit < 6 && (boardSprites.links[unit] & ~0x7f) != 0; unit = boardSprites.links[unit] & 0x7f) {
                if (unit != self && boardSprites.units[unit].delay < maxDelay
                        && (boardSprites.typeFlags[boardSprites.units[unit].type] & ~0x7f) == 0
                        && boardSprites.units[unit].nextCol == col && boardSprites.units[unit].nextRow == row) {
                    return 1;
                }
            }
            return 0;
        }
        return 0;
    }

    // true when a flagged unit occupies or enters the given cell in a way that blocks 'self'
    private boolean isBlockedAt(int self, int col, int row) {
        // Cells off the board never block.
        if (col >= 0 && col <= 2 && row >= 0 && row <= 2) {
            int unit = boardSprites.head;
            while (unit < 6 && (boardSprites.links[unit] & ~0x7f) != 0) {
                if ((boardSprites.typeFlags[boardSprites.units[unit].type] & ~0x7f) != 0
                        && (boardSprites.units[unit].nextCol == col && boardSprites.units[unit].nextRow == row
                        || boardSprites.units[unit].col == col && boardSprites.units[unit].row == row)) {
                    // A flagged unit moving out of that cell, toward a cell other than self's and
                    // already past the centre in its direction of travel, is treated as leaving
                    // and ignored. Any other flagged unit there or heading there blocks.
                    if (boardSprites.units[unit].moving && boardSprites.units[unit].col == col && boardSprites.units[unit].row == row
                            && (boardSprites.units[unit].nextCol != boardSprites.units[self].col
                            || boardSprites.units[unit].nextRow != boardSprites.units[self].row)) {
                        int centerX = col * cellW + boardX + halfCellW;
                        int centerY = row * cellH + boardY + halfCellH;
                        if (boardSprites.units[unit].dir == 8 && boardSprites.units[unit].y < centerY
                                || boardSprites.units[unit].dir == 2 && boardSprites.units[unit].y > centerY
                                || boardSprites.units[unit].dir == 1 && boardSprites.units[unit].x < centerX
                                || boardSprites.units[unit].dir == 4 && boardSprites.units[unit].x > centerX) {
                            unit = boardSprites.links[unit] & 0x7f;
                            continue;
                        }
                    }
                    return true;
                }
                unit = boardSprites.links[unit] & 0x7f;
            }
            return false;
        }
        return false;
    }

    /**
     * True when a flagged unit is moving inside the given cell, with that cell as its own target,
     * and is on the dir side of the cell centre. Units reject a direction on that basis so they do
     * not walk into it.
     */
    private boolean isBlockedFrom(int col, int row, byte dir) {
        if (col >= 0 && col <= 2 && row >= 0 && row <= 2) {
            for (int unit = boardSprites.head; unit < 6 && (boardSprites.links[unit] & ~0x7f) != 0; unit = boardSprites.links[unit] & 0x7f) {
                if ((boardSprites.typeFlags[boardSprites.units[unit].type] & ~0x7f) != 0 && boardSprites.units[unit].col == col
                        && boardSprites.units[unit].row == row && boardSprites.units[unit].nextCol == col
                        && boardSprites.units[unit].nextRow == row && boardSprites.units[unit].moving) {
                    int centerX = col * cellW + boardX + halfCellW;
                    int centerY = row * cellH + boardY + halfCellH;
                    if (dir == 8 && boardSprites.units[unit].y < centerY || dir == 2 && boardSprites.units[unit].y > centerY
                            || dir == 1 && boardSprites.units[unit].x < centerX || dir == 4 && boardSprites.units[unit].x > centerX) {
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Each unit is treated as an 8 by 8 box around its position, so two units touch when both x
     * and y differ by at most 8 pixels. Only flagged units are tested, and self is assumed
     * unflagged by the caller.
     */
    private boolean touchesFlagged(int self) {
        for (int unit = boardSprites.head; unit < 6 && (boardSprites.links[unit] & ~0x7f) != 0; unit = boardSprites.links[unit] & 0x7f) {
            if ((boardSprites.typeFlags[boardSprites.units[unit].type] & ~0x7f) != 0
                    && boardSprites.units[unit].x + 4 >= boardSprites.units[self].x - 4
                    && boardSprites.units[unit].x - 4 <= boardSprites.units[self].x + 4
                    && boardSprites.units[unit].y + 4 >= boardSprites.units[self].y - 4
                    && boardSprites.units[unit].y - 4 <= boardSprites.units[self].y + 4) {
                return true;
            }
        }
        return false;
    }

    // Portals (type 6) teleport moving units, items (types 7 to 9) give points.
    private void checkPickups(int unit) {
        // Only live effects count, and an unflagged unit reacts only to portals. A unit triggers
        // an effect when its position lies inside the effect's left, top, right and bottom box.
        for (int fx = effectSprites.head; fx < 15 && (effectSprites.links[fx] & ~0x7f) != 0; fx = effectSprites.links[fx] & 0x7f) {
            if (effectSprites.types[fx] >= 6 && effectSprites.types[fx] <= 9 && effectSprites.life[fx] > 0
                    && ((boardSprites.typeFlags[boardSprites.units[unit].type] & ~0x7f) != 0 || effectSprites.types[fx] == 6)
                    && boardSprites.units[unit].x >= effectSprites.left[fx]
                    && boardSprites.units[unit].x <= effectSprites.right[fx] && boardSprites.units[unit].y >= effectSprites.top[fx]
                    && boardSprites.units[unit].y <= effectSprites.bottom[fx]) {
                if (effectSprites.types[fx] == 6) {
                    // A portal acts only on a moving unit whose step did not start in the portal's
                    // own cell, so a unit just sent there does not bounce back. The unit lands on
                    // the centre of the other portal's cell with all movement state reset, and
                    // then chooses a new direction.
                    if (boardSprites.units[unit].moving && (boardSprites.units[unit].lastCol != effectSprites.cols[fx]
                            || boardSprites.units[unit].lastRow != effectSprites.rows[fx])) {
                        if (fx == portals[0]) {
                            boardSprites.units[unit].x = effectSprites.cols[portals[1]] * cellW + boardX + halfCellW;
                            boardSprites.units[unit].y = effectSprites.rows[portals[1]] * cellH + boardY + halfCellH;
                        } else {
                            boardSprites.units[unit].x = effectSprites.cols[portals[0]] * cellW + boardX + halfCellW;
                            boardSprites.units[unit].y = effectSprites.rows[portals[0]] * cellH + boardY + halfCellH;
                        }
                        boardSprites.units[unit].moving = false;
                        boardSprites.units[unit].dir = 0;
                        boardSprites.units[unit].delay = 0;
                        boardSprites.units[unit].lastDir = 0;
                        boardSprites.units[unit].blockedDir = 0;
                        boardSprites.units[unit].sinkTimer = 0;
                        if (soundFx != null) {
                            soundFx.play((byte) 2, 0);
                        }
                    }
                } else {
                    // Items are taken by setting life to 0. The next effect pass removes them, and
                    // until then life > 0 fails, so an item scores only once.
                    if (effectSprites.types[fx] == 9) {
                        addScore(800);
                    } else if (effectSprites.types[fx] == 8) {
                        addScore(500);
                    } else {
                        addScore(200);
                    }
                    effectSprites.life[fx] = 0;
                    if (soundFx != null) {
                        soundFx.play((byte) 0, 0);
                    }
                }
            }
        }
    }

    /**
     * Sets the walk animation from dir when anim is 0: 3 for up, 2 for down, and 1 for right or
     * for left drawn mirrored. While moving, it advances the frame every walkAnimDelay + 1 ticks
     * within the range packed in animRanges.
     */
    private void updateAnimation(int unit, int kind) {
        if (boardSprites.units[unit].anim == 0) {
            if (boardSprites.units[unit].dir == 8) {
                boardSprites.setAnim(unit, (byte) 3);
                boardSprites.units[unit].flipped = false;
                return;
            }
            if (boardSprites.units[unit].dir == 4) {
                boardSprites.setAnim(unit, (byte) 1);
                boardSprites.units[unit].flipped = false;
                return;
            }
            if (boardSprites.units[unit].dir == 2) {
                boardSprites.setAnim(unit, (byte) 2);
                boardSprites.units[unit].flipped = false;
                return;
            }
            if (boardSprites.units[unit].dir == 1) {
                boardSprites.setAnim(unit, (byte) 1);
                boardSprites.units[unit].flipped = true;
                return;
            }
        } else if (boardSprites.units[unit].moving) {
            boardSprites.units[unit].animTick++;
            if (boardSprites.units[unit].animTick > walkAnimDelay) {
                boardSprites.units[unit].animTick = 0;
                boardSprites.units[unit].frame++;
                // high nibble is the last frame, low nibble the first one
                if (boardSprites.units[unit].frame > (boardSprites.animRanges[kind][boardSprites.units[unit].anim] >> 4 & 0xf)) {
                    boardSprites.units[unit].frame = (byte) (boardSprites.animRanges[kind][boardSprites.units[unit].anim] & 0xf);
                }
            }
        }
    }

    public final void pause() {
        paused = true;
    }

    /**
     * Only a width of 360 is supported. Any other width sets unsupportedMode and stops the game
     * thread through hideNotify, which also pauses. Returning to 360 clears the mode and restarts
     * the thread.
     */
    public final void sizeChanged(int width, int height) {
        screenWidth = getWidth();
        screenHeight = getHeight();
        needsLayout = true;
        if (width != 360) {
            unsupportedMode = true;
            hideNotify();
            return;
        }
        unsupportedMode = false;
        showNotify();
    }

    /**
     * Resets the view to the whole 378-pixel play area at the origin and forces a background
     * redraw.
     */
    private void resetView() {
        screenWidth = getWidth();
        screenHeight = 378;
        viewWidth = screenWidth;
        viewHeight = screenHeight;
        viewX = 0;
        viewY = 0;
        redrawBackground = true;
    }

    /**
     * Clears every direction and cell key together with the fire counts, so no pending press or
     * held state remains.
     */
    public final void clearKeys() {
        keyLeft = 0;
        keyRight = 0;
        keyUp = 0;
        keyDown = 0;
        keyFire = 0;
        for (int i = 0; i < 9; i++) {
            digitKeys[i] = 0;
            digitCounts[i] = 0;
        }
    }

    /**
     * Maps phone keys to actions. While paused, any key only resumes, restarting music for states
     * 3 and 4 with music on, sound off and nothing playing. The # key (35) opens the menu in play.
     * Keys 1 to 9 (49 to 57) mark cells 0 to 8, and 2, 4, 5, 6 and 8 also act as up, left, fire,
     * right and down. Game actions are then added from the device mapping.
     */
    public final void keyPressed(int keyCode) {
        int action = 0;
        int digit = -1;
        if (paused) {
            if ((state == 3 || state == 4) && musicOn && !soundOn && soundFx != null && soundFx.currentPlayer == null) {
                playMusic(true);
            }
            paused = false;
            return;
        }
        switch (keyCode) {
            case Canvas.KEY_POUND:
                if (state == 3) {
                    setState(4);
                }
                return;
            case Canvas.KEY_NUM1:
                digit = 0;
                break;
            case Canvas.KEY_NUM2:
                digit = 1;
                keyUp = 1;
                break;
            case Canvas.KEY_NUM3:
                digit = 2;
                break;
            case Canvas.KEY_NUM4:
                digit = 3;
                keyLeft = 1;
                break;
            case Canvas.KEY_NUM5:
                digit = 4;
                keyFire = 1;
                break;
            case Canvas.KEY_NUM6:
                digit = 5;
                keyRight = 1;
                break;
            case Canvas.KEY_NUM7:
                digit = 6;
                break;
            case Canvas.KEY_NUM8:
                digit = 7;
                keyDown = 1;
                break;
            case Canvas.KEY_NUM9:
                digit = 8;
                break;
            default:
                break;
        }
        // '*' skips the level when cheats are enabled
        if (cheatsMode.equals("ON") && state == 3 && keyCode == Canvas.KEY_STAR) {
            nextLevel();
        }
        try {
            // getGameAction throws IllegalArgumentException for codes that are not valid keys. The
            // catch leaves action at 0, so such keys set no direction.
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {}
        switch (action) {
            case Canvas.UP:
                keyUp = 1;
                break;
            case Canvas.LEFT:
                keyLeft = 1;
                break;
            case Canvas.RIGHT:
                keyRight = 1;
                break;
            case Canvas.DOWN:
                keyDown = 1;
                break;
            case Canvas.FIRE:
                keyFire = 1;
                break;
            default:
                break;
        }
        if (digit != -1) {
            digitKeys[digit] = 1;
        }
    }

    /**
     * Marks keys as released. A press already used by tick (bit 4) becomes just 2, while an unused
     * press keeps bit 1 so it still fires once. Direction keys are matched only through
     * getGameAction, and cell keys through their key code.
     */
    public final void keyReleased(int keyCode) {
        int action = 0;
        int digit = -1;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {}
        switch (keyCode) {
            case Canvas.KEY_NUM1:
                digit = 0;
                break;
            case Canvas.KEY_NUM2:
                digit = 1;
                break;
            case Canvas.KEY_NUM3:
                digit = 2;
                break;
            case Canvas.KEY_NUM4:
                digit = 3;
                break;
            case Canvas.KEY_NUM5:
                digit = 4;
                break;
            case Canvas.KEY_NUM6:
                digit = 5;
                break;
            case Canvas.KEY_NUM7:
                digit = 6;
                break;
            case Canvas.KEY_NUM8:
                digit = 7;
                break;
            case Canvas.KEY_NUM9:
                digit = 8;
                break;
            default:
                break;
        }
        switch (action) {
            case Canvas.UP:
                if ((keyUp & 4) == 4) {
                    keyUp = 2;
                    break;
                }
                keyUp |= 2;
                break;
            case Canvas.LEFT:
                if ((keyLeft & 4) == 4) {
                    keyLeft = 2;
                    break;
                }
                keyLeft |= 2;
                break;
            case Canvas.RIGHT:
                if ((keyRight & 4) == 4) {
                    keyRight = 2;
                    break;
                }
                keyRight |= 2;
                break;
            case Canvas.DOWN:
                if ((keyDown & 4) == 4) {
                    keyDown = 2;
                    break;
                }
                keyDown |= 2;
                break;
            case Canvas.FIRE:
                if ((keyFire & 4) == 4) {
                    keyFire = 2;
                    break;
                }
                keyFire |= 2;
                break;
            default:
                break;
        }
        if (digit != -1) {
            if ((digitKeys[digit] & 4) == 4) {
                digitKeys[digit] = 2;
            } else {
                digitKeys[digit] |= 2;
            }
            // Resetting the fire count lets the next press of this key fire again.
            digitCounts[digit] = 0;
        }
    }

    /**
     * Any release inside the keypad area releases all twelve keys, because the press position is
     * not remembered. Codes 42, 48 and 35 map to no cell or action here and change nothing.
     */
    public final void pointerReleased(int px, int py) {
        if (px >= 0 && px <= 360 && py >= touchOffsetY + 0 && py <= touchOffsetY + 262) {
            keyReleased(Canvas.KEY_NUM1);
            keyReleased(Canvas.KEY_NUM2);
            keyReleased(Canvas.KEY_NUM3);
            keyReleased(Canvas.KEY_NUM4);
            keyReleased(Canvas.KEY_NUM5);
            keyReleased(Canvas.KEY_NUM6);
            keyReleased(Canvas.KEY_NUM7);
            keyReleased(Canvas.KEY_NUM8);
            keyReleased(Canvas.KEY_NUM9);
            keyReleased(Canvas.KEY_STAR);
            keyReleased(Canvas.KEY_NUM0);
            keyReleased(Canvas.KEY_POUND);
        }
    }

    /**
     * Touch input. While paused, a tap only resumes. During play the keypad zones press phone
     * keys, the status-bar label opens the menu, and board taps rotate arrows directly. In menu
     * states the keypad's middle column and sides navigate, and a tap on a menu item selects and
     * activates it. On the logo screen a tap acts as fire.
     */
    public final void pointerPressed(int px, int py) {
        if (paused) {
            if ((state == 3 || state == 4) && musicOn && !soundOn && soundFx != null && soundFx.currentPlayer == null) {
                playMusic(true);
            }
            paused = false;
            return;
        }
        if (state == 3) {
            // on-screen keypad below the playfield
            if (px >= 0 && px <= 117 && py >= touchOffsetY + 0 && py <= touchOffsetY + 64) {
                keyPressed(Canvas.KEY_NUM1);
            }
            if (px >= 118 && px <= 238 && py >= touchOffsetY + 0 && py <= touchOffsetY + 64) {
                keyPressed(Canvas.KEY_NUM2);
            }
            if (px >= 239 && px <= 360 && py >= touchOffsetY + 0 && py <= touchOffsetY + 64) {
                keyPressed(Canvas.KEY_NUM3);
            }
            if (px >= 0 && px <= 117 && py >= touchOffsetY + 68 && py <= touchOffsetY + 129) {
                keyPressed(Canvas.KEY_NUM4);
            }
            if (px >= 118 && px <= 238 && py >= touchOffsetY + 68 && py <= touchOffsetY + 129) {
                keyPressed(Canvas.KEY_NUM5);
            }
            if (px >= 239 && px <= 360 && py >= touchOffsetY + 68 && py <= touchOffsetY + 129) {
                keyPressed(Canvas.KEY_NUM6);
            }
            if (px >= 0 && px <= 117 && py >= touchOffsetY + 131 && py <= touchOffsetY + 199) {
                keyPressed(Canvas.KEY_NUM7);
            }
            if (px >= 118 && px <= 238 && py >= touchOffsetY + 131 && py <= touchOffsetY + 199) {
                keyPressed(Canvas.KEY_NUM8);
            }
            if (px >= 239 && px <= 360 && py >= touchOffsetY + 131 && py <= touchOffsetY + 199) {
                keyPressed(Canvas.KEY_NUM9);
            }
            if (px >= 0 && px <= 117 && py >= touchOffsetY + 200 && py <= touchOffsetY + 262) {
                keyPressed(Canvas.KEY_STAR);
            }
            if (px >= 118 && px <= 238 && py >= touchOffsetY + 200 && py <= touchOffsetY + 262) {
                keyPressed(Canvas.KEY_NUM0);
            }
            if (px >= 239 && px <= 360 && py >= touchOffsetY + 200 && py <= touchOffsetY + 262) {
                keyPressed(Canvas.KEY_POUND);
            }
            if (px >= hashLeft && py >= hashTop && px <= hashRight && py <= hashBottom) {
                setState(4);
                return;
            }
            // Board taps are ignored while the ready banner shows, like key presses, so arrows
            // cannot turn before play.
            if (readyTimer > 0L) {
                return;
            }
            // tapping a cell rotates its arrow
            int cell = 0;
            int bx = this.boardX;
            int by = this.boardY;
            for (int row = 0; row < 3; row++) {
                int cellY = by + row * cellH;
                for (int col = 0; col < 3; col++) {
                    int cellX = bx + col * cellW;
                    // Rotates the tapped cell's arrow at once with the same skip-closed-directions
                    // rule tick uses, bypassing digitKeys. Cell bounds include the left and top
                    // edges only, so a tap exactly on a shared border rotates one cell.
                    if (px >= cellX && px < cellX + cellW && py >= cellY && py < cellY + cellH) {
                        dirBits[cell] = (byte) (dirBits[cell] >> 1);
                        if (dirBits[cell] == 0) {
                            dirBits[cell] = 8;
                        }
                        int tries = 0;
                        while ((openDirs[cell] & dirBits[cell]) == 0) {
                            dirBits[cell] = (byte) (dirBits[cell] >> 1);
                            if (dirBits[cell] == 0) {
                                dirBits[cell] = 8;
                            }
                            if (++tries > 4) {
                                break;
                            }
                        }
                        if (soundFx != null) {
                            soundFx.play((byte) 4, 0);
                        }
                    }
                    cell++;
                }
            }
            return;
        }
        // The menu branch needs a menu state, a Menu object, a screen other than 0 and at least
        // one item. Otherwise only the logo screen reacts, by simulating fire.
        if (state != 2 && state != 4 && state != 5 && state != 7 || hud == null || hud.screenId == 0 || hud.hitCount <= 0) {
            if (state == 1) {
                keyFire = 1;
            }
        } else {
            if (px >= 118 && px <= 238 && py >= touchOffsetY + 0 && py <= touchOffsetY + 64) {
                hud.navigate(true, false, false);
            }
            if (px >= 118 && px <= 238 && py >= touchOffsetY + 131 && py <= touchOffsetY + 199) {
                hud.navigate(false, true, false);
            }
            // Left and right zones call navigate with all flags false. What that does is up to
            // Menu.
            if (px >= 0 && px <= 117 && py >= touchOffsetY + 68 && py <= touchOffsetY + 129) {
                hud.navigate(false, false, false);
            }
            if (px >= 118 && px <= 238 && py >= touchOffsetY + 68 && py <= touchOffsetY + 129) {
                hud.navigate(false, false, true);
            }
            if (px >= 239 && px <= 360 && py >= touchOffsetY + 68 && py <= touchOffsetY + 129) {
                hud.navigate(false, false, false);
            }
            // Item rectangles come from the Menu's last layout. Only the first hit is used.
            for (int item = 0; item < hud.hitCount; item++) {
                if (px >= hud.hitLefts[item] && py >= hud.hitTops[item] && px <= hud.hitRights[item] && py <= hud.hitBottoms[item]) {
                    hud.selectedIndex = hud.hitItems[item];
                    hud.navigate(false, false, true);
                    return;
                }
            }
        }
    }

    /**
     * Resets progress to level 0 with score 0 and saves it, overwriting any previous save. hasSave
     * is cleared after the save, because saveSettings sets it.
     */
    public final void newGame() {
        levelIndex = 0;
        score = 0;
        stageUnlocked = false;
        saveSettings();
        hasSave = false;
        startLevel(levelIndex);
    }

    /**
     * Advances one level. After the ninth, levelIndex wraps to 0, difficulty rises and state 5 is
     * shown instead of a new board. stageUnlocked stays true while difficulty is at most 2, so
     * finishing at difficulty 2 gives 3 and clears it. Progress is saved before either outcome,
     * and levelLoading keeps tick out meanwhile.
     */
    private void nextLevel() {
        boolean stageDone = false;
        levelLoading = true;
        this.levelIndex++;
        hurtTimer = 0L;
        readyTimer = 0L;
        hurtKind = 0;
        congratsTimer = 0;
        heroBounceTimer = 0L;
        if (this.levelIndex >= 9) {
            difficulty++;
            stageDone = true;
            if (difficulty <= 2) {
                stageUnlocked = true;
            } else {
                stageUnlocked = false;
            }
            this.levelIndex = 0;
        }
        // With no open store, loadSettings(false) reopens or creates it first, so the save below
        // can be written. This also reloads progress fields from any existing record.
        if (recordStore == null) {
            loadSettings(false);
        }
        saveSettings();
        if (stageDone) {
            setState(5);
            levelLoading = false;
            return;
        }
        startLevel(this.levelIndex);
        levelLoading = false;
    }

    /**
     * Rebuilds the current level after a loss. The guard makes it act only once the loss banner's
     * countdown has ended.
     */
    private void retryLevel() {
        if (hurtTimer <= 0L) {
            startLevel(levelIndex);
        }
    }

    /**
     * Centres the 3 by 3 grid in the view. For a 360 by 378 view, boardX = 180 - 37 - 74 = 69 and
     * boardY = 189 - 111 = 78. viewY moves to 11 only on short screens, where half the height
     * minus 100 would reach the 27-pixel status band; 378 is not short.
     */
    private void layoutBoard() {
        viewX = 0;
        viewY = 0;
        viewWidth = screenWidth;
        viewHeight = screenHeight;
        if (screenHeight / 2 - 100 <= viewY + 23 + 4) {
            viewY = 11;
        }
        boardX = viewX + viewWidth / 2 - halfCellW - cellW;
        boardY = viewY + viewHeight / 2 - halfCellH - cellH;
        updateHeroPosition();
    }

    /**
     * Places the hero at the centre of its cell. It must be called again whenever boardX, boardY
     * or the hero's cell changes.
     */
    private void updateHeroPosition() {
        heroX = boardX + heroCol * cellW + halfCellW;
        heroY = boardY + heroRow * cellH + halfCellH;
    }

    /**
     * Builds one of nine levels. It paints the loading banner, clears both pools, sets every
     * cell's open directions and default arrow, loads the unit sheets, adds units and effects for
     * the level, applies speed and theme settings, loads images, counts units that must reach the
     * hero, turns item cells into pixel positions, registers portals and enters state 3. An image
     * failure returns early and leaves the state unchanged.
     */
    public final void startLevel(int level) {
        redrawBackground = true;
        readyTimer = 0L;
        hurtTimer = 0L;
        hurtKind = 0;
        heroBounceTimer = 0L;
        showLoading = true;
        repaint();
        serviceRepaints();
        // The ready banner and the hero's jump both last 50 frames, about two seconds.
        readyTimer = 50L;
        heroBounceTimer = readyTimer;
        // Out-of-range levels fall back to level 0 and the save is marked absent.
        if (level < 0 || level >= 9) {
            level = 0;
            hasSave = false;
        }
        theme = -1;
        floorColor = 0;
        boardSprites.count = 0;
        effectSprites.count = 0;
        boardSprites.clear();
        effectSprites.clear();
        for (int i = 0; i < 2; i++) {
            boardSprites.setIds[i] = -1;
        }
        collectGarbage();
        // open directions of each cell (8 up, 4 right, 2 down, 1 left)
        openDirs[0] = 6;
        openDirs[1] = 7;
        openDirs[2] = 3;
        openDirs[3] = 14;
        openDirs[4] = 15;
        openDirs[5] = 11;
        openDirs[6] = 12;
        openDirs[7] = 13;
        openDirs[8] = 9;
        dirBits[0] = 4;
        dirBits[1] = 2;
        dirBits[2] = 1;
        dirBits[3] = 4;
        dirBits[4] = 2;
        dirBits[5] = 1;
        dirBits[6] = 4;
        dirBits[7] = 8;
        dirBits[8] = 1;
        // Called before any unit is added, because units are placed by pixel position from boardX
        // and boardY.
        layoutBoard();
        boardSprites.setIds[0] = 0;
        boardSprites.loadSet(boardSprites.setIds[0], 0);
        shakeTimer = 0;
        pickupCount = 0;
        portalCount = 0;
        portals[0] = -1;
        portals[1] = -1;
        targetACol = -1;
        targetARow = -1;
        targetBCol = -1;
        targetBRow = -1;
        if (level == 0) {
            theme = 0;
            heroCol = 2;
            heroRow = 0;
            boardSprites.setIds[1] = 1;
            boardSprites.loadSet(boardSprites.setIds[1], 1);
            boardSprites.add((byte) 0, boardX + cellW * 0 + halfCellW, boardY + cellH * 2 + halfCellH, false);
            boardSprites.add((byte) 1, boardX + cellW * 2 + halfCellW, boardY + cellH * 2 + halfCellH, false);
        } else if (level == 1) {
            theme = 0;
            heroCol = 2;
            heroRow = 1;
            boardSprites.setIds[1] = 1;
            boardSprites.loadSet(boardSprites.setIds[1], 1);
            boardSprites.add((byte) 0, boardX + cellW * 0 + halfCellW, boardY + cellH * 1 + halfCellH, false);
            boardSprites.add((byte) 1, boardX + cellW * 1 + halfCellW, boardY + cellH * 0 + halfCellH, false);
            // Item effects (types 7 to 9) are given a cell column and row as their x and y here.
            // The placement loop below turns them into pixel positions. Portals (type 6) get real
            // pixels, offset by 13 from the cell centre.
            effectSprites.add((byte) 7, 2, 2, false, 0);
            effectSprites.add((byte) 7, 0, 2, false, 0);
            dirBits[4] = 4;
            dirBits[7] = 1;
        } else if (level == 2) {
            theme = 0;
            heroCol = 2;
            heroRow = 2;
            targetACol = 0;
            targetARow = 0;
            boardSprites.setIds[1] = 1;
            boardSprites.loadSet(boardSprites.setIds[1], 1);
            boardSprites.add((byte) 0, boardX + cellW * 1 + halfCellW, boardY + cellH * 1 + halfCellH, false);
            boardSprites.add((byte) 0, boardX + cellW * 0 + halfCellW, boardY + cellH * 2 + halfCellH, false);
            boardSprites.add((byte) 1, boardX + cellW * 2 + halfCellW, boardY + cellH * 1 + halfCellH, false);
            effectSprites.add((byte) 7, 0, 1, false, 0);
            effectSprites.add((byte) 7, 2, 0, false, 0);
            effectSprites.add((byte) 8, 1, 2, false, 0);
            dirBits[4] = 1;
        } else if (level == 3) {
            theme = 1;
            heroCol = 2;
            heroRow = 1;
            targetACol = 0;
            targetARow = 2;
            boardSprites.setIds[1] = 2;
            boardSprites.loadSet(boardSprites.setIds[1], 1);
            boardSprites.add((byte) 0, boardX + cellW * 0 + halfCellW, boardY + cellH * 0 + halfCellH, false);
            boardSprites.add((byte) 0, boardX + cellW * 0 + halfCellW, boardY + cellH * 2 + halfCellH, false);
            boardSprites.add((byte) 1, boardX + cellW * 1 + halfCellW, boardY + cellH * 0 + halfCellH, false);
            effectSprites.add((byte) 7, 0, 1, false, 0);
            effectSprites.add((byte) 9, 1, 2, false, 0);
            effectSprites.add((byte) 7, 2, 2, false, 0);
            effectSprites.add((byte) 8, 2, 0, false, 0);
        } else if (level == 4) {
            theme = 1;
            heroCol = 1;
            heroRow = 2;
            targetACol = 2;
            targetARow = 0;
            targetBCol = 0;
            targetBRow = 2;
            boardSprites.setIds[1] = 2;
            boardSprites.loadSet(boardSprites.setIds[1], 1);
            boardSprites.add((byte) 0, boardX + cellW * 0 + halfCellW, boardY + cellH * 0 + halfCellH, false);
            boardSprites.add((byte) 0, boardX + cellW * 1 + halfCellW, boardY + cellH * 0 + halfCellH, false);
            boardSprites.add((byte) 0, boardX + cellW * 2 + halfCellW, boardY + cellH * 0 + halfCellH, false);
            boardSprites.add((byte) 1, boardX + cellW * 0 + halfCellW, boardY + cellH * 2 + halfCellH, false);
            effectSprites.add((byte) 7, 0, 1, false, 0);
            effectSprites.add((byte) 7, 2, 2, false, 0);
            effectSprites.add((byte) 8, 2, 1, false, 0);
        } else if (level == 5) {
            theme = 1;
            heroCol = 0;
            heroRow = 0;
            targetACol = 2;
            targetARow = 2;
            targetBCol = 0;
            targetBRow = 1;
            boardSprites.setIds[1] = 2;
            boardSprites.loadSet(boardSprites.setIds[1], 1);
            boardSprites.add((byte) 0, boardX + cellW * 0 + halfCellW, boardY + cellH * 2 + halfCellH, false);
            boardSprites.add((byte) 0, boardX + cellW * 2 + halfCellW, boardY + cellH * 2 + halfCellH, false);
            boardSprites.add((byte) 0, boardX + cellW * 1 + halfCellW, boardY + cellH * 2 + halfCellH, false);
            boardSprites.add((byte) 1, boardX + cellW * 2 + halfCellW, boardY + cellH * 0 + halfCellH, false);
            boardSprites.add((byte) 1, boardX + cellW * 1 + halfCellW, boardY + cellH * 0 + halfCellH, false);
            effectSprites.add((byte) 8, 0, 1, false, 0);
            effectSprites.add((byte) 7, 1, 1, false, 0);
            effectSprites.add((byte) 9, 2, 1, false, 0);
            dirBits[4] = 1;
            dirBits[5] = 2;
        } else if (level == 6) {
            theme = 2;
            heroCol = 2;
            heroRow = 1;
            targetACol = 0;
            targetARow = 2;
            boardSprites.setIds[1] = 3;
            boardSprites.loadSet(boardSprites.setIds[1], 1);
            boardSprites.add((byte) 0, boardX + cellW * 1 + halfCellW, boardY + cellH * 0 + halfCellH, false);
            boardSprites.add((byte) 0, boardX + cellW * 1 + halfCellW, boardY + cellH * 2 + halfCellH, false);
            boardSprites.add((byte) 1, boardX + cellW * 1 + halfCellW, boardY + cellH * 1 + halfCellH, false);
            effectSprites.add((byte) 7, 0, 2, false, 0);
            effectSprites.add((byte) 8, 0, 0, false, 0);
            effectSprites.add((byte) 9, 2, 2, false, 0);
            effectSprites.add((byte) 6, boardX + cellW * 2 + halfCellW - 13, boardY + cellH * 0 + halfCellH - 13, false, 0);
            effectSprites.add((byte) 6, boardX + cellW * 0 + halfCellW - 13, boardY + cellH * 1 + halfCellH - 13, false, 0);
            dirBits[2] = 2;
        } else if (level == 7) {
            theme = 2;
            heroCol = 0;
            heroRow = 2;
            targetACol = 2;
            targetARow = 1;
            boardSprites.setIds[1] = 3;
            boardSprites.loadSet(boardSprites.setIds[1], 1);
            boardSprites.add((byte) 0, boardX + cellW * 1 + halfCellW, boardY + cellH * 0 + halfCellH, false);
            boardSprites.add((byte) 0, boardX + cellW * 2 + halfCellW, boardY + cellH * 1 + halfCellH, false);
            boardSprites.add((byte) 1, boardX + cellW * 1 + halfCellW, boardY + cellH * 2 + halfCellH, false);
            boardSprites.add((byte) 1, boardX + cellW * 2 + halfCellW, boardY + cellH * 2 + halfCellH, false);
            effectSprites.add((byte) 8, 0, 0, false, 0);
            effectSprites.add((byte) 7, 0, 1, false, 0);
            effectSprites.add((byte) 6, boardX + cellW * 1 + halfCellW - 13, boardY + cellH * 1 + halfCellH - 13, false, 0);
            effectSprites.add((byte) 6, boardX + cellW * 2 + halfCellW - 13, boardY + cellH * 0 + halfCellH - 13, false, 0);
            dirBits[4] = 1;
            dirBits[5] = 2;
            dirBits[7] = 1;
        } else if (level == 8) {
            theme = 2;
            heroCol = 1;
            heroRow = 0;
            targetACol = 1;
            targetARow = 2;
            boardSprites.setIds[1] = 3;
            boardSprites.loadSet(boardSprites.setIds[1], 1);
            boardSprites.add((byte) 0, boardX + cellW * 2 + halfCellW, boardY + cellH * 0 + halfCellH, false);
            boardSprites.add((byte) 0, boardX + cellW * 0 + halfCellW, boardY + cellH * 2 + halfCellH, false);
            boardSprites.add((byte) 1, boardX + cellW * 1 + halfCellW, boardY + cellH * 0 + halfCellH, false);
            boardSprites.add((byte) 1, boardX + cellW * 1 + halfCellW, boardY + cellH * 1 + halfCellH, false);
            boardSprites.add((byte) 1, boardX + cellW * 2 + halfCellW, boardY + cellH * 1 + halfCellH, false);
            boardSprites.add((byte) 1, boardX + cellW * 0 + halfCellW, boardY + cellH * 0 + halfCellH, false);
            effectSprites.add((byte) 9, 1, 2, false, 0);
            effectSprites.add((byte) 6, boardX + cellW * 0 + halfCellW - 13, boardY + cellH * 1 + halfCellH - 13, false, 0);
            effectSprites.add((byte) 6, boardX + cellW * 2 + halfCellW - 13, boardY + cellH * 2 + halfCellH - 13, false, 0);
            dirBits[1] = 1;
            dirBits[2] = 2;
            dirBits[8] = 8;
        }
        // Speed depends only on difficulty: each step waits moveDelay ticks and walk frames change
        // every walkAnimDelay + 1 ticks.
        moveStep = 1;
        if (difficulty == 0) {
            moveDelay = 3;
            walkAnimDelay = 2;
        } else if (difficulty == 1) {
            moveDelay = 2;
            walkAnimDelay = 1;
        } else {
            moveDelay = 1;
            walkAnimDelay = 0;
        }
        // Per-theme floor colour, splash effect, pad size and arrow tile size and nudges. Theme 0
        // pads are 52 by 52 and its arrows 31 by 31.
        if (theme == 0) {
            floorColor = -15632453;
            splashType = 2;
            spriteDrawW = 52;
            spriteDrawH = 52;
            arrowW = 31;
            arrowH = 31;
            arrowOffCenterX = 0;
            arrowOffCenterY = 1;
            arrowOffRightX = 3;
            arrowOffLeftX = 0;
            arrowOffBottomY = 3;
        } else if (theme == 1) {
            floorColor = -21982;
            splashType = 2;
            spriteDrawW = 52;
            spriteDrawH = 53;
            arrowW = 39;
            arrowH = 35;
            arrowOffCenterX = -2;
            arrowOffCenterY = -1;
            arrowOffRightX = 1;
            arrowOffLeftX = -2;
            arrowOffBottomY = 3;
        } else {
            floorColor = -16733696;
            splashType = 3;
            spriteDrawW = 54;
            spriteDrawH = 54;
            arrowW = 29;
            arrowH = 29;
            arrowOffCenterX = 2;
            arrowOffCenterY = 2;
            arrowOffRightX = 2;
            arrowOffLeftX = 0;
            arrowOffBottomY = 3;
        }
        animFrame = 0;
        animTick = 0;
        tileStepX = cellW;
        tileStepY = cellH;
        // Called again so the hero position is recomputed for its final cell. The board origin
        // itself does not change.
        layoutBoard();
        if (!loadLevelImages()) {
            showLoading = false;
            return;
        }
        // Floor animation speed and length per theme: theme 0 shows 7 frames changing every 6
        // ticks, theme 1 shows 6 changing every tick, and theme 2 shows 5 changing every 7.
        if (theme == 0) {
            animDelay = 5;
            animFrames = 7;
        } else if (theme == 1) {
            animDelay = 0;
            animFrames = 6;
        } else {
            animDelay = 6;
            animFrames = 5;
        }
        remaining = 0;
        // Unflagged units start with delay 1 and are counted in remaining. Flagged units start
        // with delay 0, so they choose a direction on the first tick.
        if (boardSprites.count > 0) {
            for (int unit = boardSprites.head; unit < 6 && (boardSprites.links[unit] & ~0x7f) != 0; unit = boardSprites.links[unit] & 0x7f) {
                boardSprites.units[unit].col = (boardSprites.units[unit].x - boardX) / cellW;
                boardSprites.units[unit].row = (boardSprites.units[unit].y - boardY) / cellH;
                if ((boardSprites.typeFlags[boardSprites.units[unit].type] & ~0x7f) == 0) {
                    boardSprites.units[unit].delay = 1;
                    remaining++;
                } else {
                    boardSprites.units[unit].delay = 0;
                }
            }
        }
        if (effectSprites.count > 0) {
            // items are given as cells; place them at a random spot near the cell's edge
            for (int fx = effectSprites.head; fx < 15 && (effectSprites.links[fx] & ~0x7f) != 0; fx = effectSprites.links[fx] & 0x7f) {
                // Each item cell becomes a random spot along the parts of the cell nearest the
                // board edge, with a pickup box extended toward the cell interior. For example,
                // cell (0, 0) uses the left side at a random height half the time, and otherwise
                // the top side at a random x. The centre cell uses one of its four corners.
                if (effectSprites.types[fx] >= 6 && effectSprites.types[fx] <= 9 && effectSprites.types[fx] != 6) {
                    if (effectSprites.ys[fx] == 0) {
                        if (effectSprites.xs[fx] == 0) {
                            if ((nextRandom() & 7) < 4) {
                                effectSprites.xs[fx] = boardX + cellW * effectSprites.xs[fx] + halfCellW - halfSpriteW;
                                effectSprites.ys[fx] = boardY + cellH * effectSprites.ys[fx] + halfCellH - halfSpriteH + nextRandom() % (spriteH - 36) + 9;
                                effectSprites.left[fx] = effectSprites.xs[fx] - 2;
                                effectSprites.top[fx] = effectSprites.ys[fx] - 2;
                                effectSprites.right[fx] = effectSprites.xs[fx] + 36;
                                effectSprites.bottom[fx] = effectSprites.ys[fx] + 18 + 1;
                            } else {
                                effectSprites.xs[fx] = boardX + cellW * effectSprites.xs[fx] + halfCellW - halfSpriteW + 9 + nextRandom() % (spriteW - 18 - 9);
                                effectSprites.ys[fx] = boardY + cellH * effectSprites.ys[fx] + halfCellH - halfSpriteH;
                                effectSprites.left[fx] = effectSprites.xs[fx] - 2;
                                effectSprites.top[fx] = effectSprites.ys[fx] - 2;
                                effectSprites.right[fx] = effectSprites.xs[fx] + 18 + 1;
                                effectSprites.bottom[fx] = effectSprites.ys[fx] + 36;
                            }
                        } else if (effectSprites.xs[fx] == 1) {
                            effectSprites.xs[fx] = boardX + cellW * effectSprites.xs[fx] + halfCellW - halfSpriteW + nextRandom() % (spriteW - 18);
                            effectSprites.ys[fx] = boardY + cellH * effectSprites.ys[fx] + halfCellH - halfSpriteH;
                            effectSprites.left[fx] = effectSprites.xs[fx] - 2;
                            effectSprites.top[fx] = effectSprites.ys[fx] - 2;
                            effectSprites.right[fx] = effectSprites.xs[fx] + 18 + 1;
                            effectSprites.bottom[fx] = effectSprites.ys[fx] + 36;
                        } else if ((nextRandom() & 7) < 4) {
                            effectSprites.xs[fx] = boardX + cellW * effectSprites.xs[fx] + halfCellW + halfSpriteW - 18;
                            effectSprites.ys[fx] = boardY + cellH * effectSprites.ys[fx] + halfCellH - halfSpriteH + nextRandom() % (spriteH - 36) + 9;
                            effectSprites.left[fx] = effectSprites.xs[fx] - 18;
                            effectSprites.top[fx] = effectSprites.ys[fx] - 2;
                            effectSprites.right[fx] = effectSprites.xs[fx] + 18 + 1;
                            effectSprites.bottom[fx] = effectSprites.ys[fx] + 18 + 1;
                        } else {
                            effectSprites.xs[fx] = boardX + cellW * effectSprites.xs[fx] + halfCellW - halfSpriteW + nextRandom() % (spriteW - 18 - 9);
                            effectSprites.ys[fx] = boardY + cellH * effectSprites.ys[fx] + halfCellH - halfSpriteH;
                            effectSprites.left[fx] = effectSprites.xs[fx] - 2;
                            effectSprites.top[fx] = effectSprites.ys[fx] - 2;
                            effectSprites.right[fx] = effectSprites.xs[fx] + 18 + 1;
                            effectSprites.bottom[fx] = effectSprites.ys[fx] + 36;
                        }
                    } else if (effectSprites.ys[fx] == 1) {
                        if (effectSprites.xs[fx] == 0) {
                            effectSprites.xs[fx] = boardX + cellW * effectSprites.xs[fx] + halfCellW - halfSpriteW;
                            effectSprites.ys[fx] = boardY + cellH * effectSprites.ys[fx] + halfCellH - halfSpriteH + nextRandom() % (spriteH - 18 - 6);
                            effectSprites.left[fx] = effectSprites.xs[fx] - 2;
                            effectSprites.top[fx] = effectSprites.ys[fx] - 2;
                            effectSprites.right[fx] = effectSprites.xs[fx] + 36;
                            effectSprites.bottom[fx] = effectSprites.ys[fx] + 18 + 1;
                        } else if (effectSprites.xs[fx] == 1) {
                            int corner = nextRandom() & 3;
                            if (corner == 0) {
                                effectSprites.xs[fx] = boardX + cellW * effectSprites.xs[fx] + halfCellW - halfSpriteW - 2 + (nextRandom() & 3);
                                effectSprites.ys[fx] = boardY + cellH * effectSprites.ys[fx] + halfCellH - halfSpriteH;
                                effectSprites.left[fx] = effectSprites.xs[fx];
                                effectSprites.top[fx] = effectSprites.ys[fx];
                                effectSprites.right[fx] = effectSprites.xs[fx] + 18 + 12;
                                effectSprites.bottom[fx] = effectSprites.ys[fx] + 18 + 12;
                            } else if (corner == 1) {
                                effectSprites.xs[fx] = boardX + cellW * effectSprites.xs[fx] + halfCellW + halfSpriteW - 18 - 2 + (nextRandom() & 3);
                                effectSprites.ys[fx] = boardY + cellH * effectSprites.ys[fx] + halfCellH - halfSpriteH;
                                effectSprites.left[fx] = effectSprites.xs[fx] - 12;
                                effectSprites.top[fx] = effectSprites.ys[fx];
                                effectSprites.right[fx] = effectSprites.xs[fx] + 18;
                                effectSprites.bottom[fx] = effectSprites.ys[fx] + 18 + 12;
                            } else if (corner == 2) {
                                effectSprites.xs[fx] = boardX + cellW * effectSprites.xs[fx] + halfCellW - halfSpriteW - 2 + (nextRandom() & 3);
                                effectSprites.ys[fx] = boardY + cellH * effectSprites.ys[fx] + halfCellH + halfSpriteH - 24;
                                effectSprites.left[fx] = effectSprites.xs[fx];
                                effectSprites.top[fx] = effectSprites.ys[fx] - 12;
                                effectSprites.right[fx] = effectSprites.xs[fx] + 18 + 12;
                                effectSprites.bottom[fx] = effectSprites.ys[fx] + 18;
                            } else {
                                effectSprites.xs[fx] = boardX + cellW * effectSprites.xs[fx] + halfCellW + halfSpriteW - 18 - 2 + (nextRandom() & 3);
                                effectSprites.ys[fx] = boardY + cellH * effectSprites.ys[fx] + halfCellH + halfSpriteH - 24;
                                effectSprites.left[fx] = effectSprites.xs[fx] - 12;
                                effectSprites.top[fx] = effectSprites.ys[fx] - 12;
                                effectSprites.right[fx] = effectSprites.xs[fx] + 18;
                                effectSprites.bottom[fx] = effectSprites.ys[fx] + 18;
                            }
                        } else {
                            effectSprites.xs[fx] = boardX + cellW * effectSprites.xs[fx] + halfCellW + halfSpriteW - 18;
                            effectSprites.ys[fx] = boardY + cellH * effectSprites.ys[fx] + halfCellH - halfSpriteH + nextRandom() % (spriteH - 18 - 6);
                            effectSprites.left[fx] = effectSprites.xs[fx] - 18;
                            effectSprites.top[fx] = effectSprites.ys[fx] - 2;
                            effectSprites.right[fx] = effectSprites.xs[fx] + 18 + 1;
                            effectSprites.bottom[fx] = effectSprites.ys[fx] + 18 + 1;
                        }
                    } else if (effectSprites.xs[fx] == 0) {
                        if ((nextRandom() & 7) < 4) {
                            effectSprites.xs[fx] = boardX + cellW * effectSprites.xs[fx] + halfCellW - halfSpriteW;
                            effectSprites.ys[fx] = boardY + cellH * effectSprites.ys[fx] + halfCellH - halfSpriteH + nextRandom() % (spriteH - 18 - 9);
                            effectSprites.left[fx] = effectSprites.xs[fx] - 2;
                            effectSprites.top[fx] = effectSprites.ys[fx] - 2;
                            effectSprites.right[fx] = effectSprites.xs[fx] + 36;
                            effectSprites.bottom[fx] = effectSprites.ys[fx] + 18 + 1;
                        } else {
                            effectSprites.xs[fx] = boardX + cellW * effectSprites.xs[fx] + halfCellW - halfSpriteW + 9 + nextRandom() % (spriteW - 18 - 9);
                            effectSprites.ys[fx] = boardY + cellH * effectSprites.ys[fx] + halfCellH + halfSpriteH - 24;
                            effectSprites.left[fx] = effectSprites.xs[fx] - 2;
                            effectSprites.top[fx] = effectSprites.ys[fx] - 18;
                            effectSprites.right[fx] = effectSprites.xs[fx] + 18 + 1;
                            effectSprites.bottom[fx] = effectSprites.ys[fx] + 18 + 1;
                        }
                    } else if (effectSprites.xs[fx] == 1) {
                        effectSprites.xs[fx] = boardX + cellW * effectSprites.xs[fx] + halfCellW - halfSpriteW + nextRandom() % (spriteW - 18);
                        effectSprites.ys[fx] = boardY + cellH * effectSprites.ys[fx] + halfCellH + halfSpriteH - 24;
                        effectSprites.left[fx] = effectSprites.xs[fx] - 2;
                        effectSprites.top[fx] = effectSprites.ys[fx] - 18;
                        effectSprites.right[fx] = effectSprites.xs[fx] + 18 + 1;
                        effectSprites.bottom[fx] = effectSprites.ys[fx] + 18 + 1;
                    } else if ((nextRandom() & 7) < 4) {
                        effectSprites.xs[fx] = boardX + cellW * effectSprites.xs[fx] + halfCellW + halfSpriteW - 18;
                        effectSprites.ys[fx] = boardY + cellH * effectSprites.ys[fx] + halfCellH - halfSpriteH + nextRandom() % (spriteH - 18 - 9);
                        effectSprites.left[fx] = effectSprites.xs[fx] - 18;
                        effectSprites.top[fx] = effectSprites.ys[fx] - 2;
                        effectSprites.right[fx] = effectSprites.xs[fx] + 18 + 1;
                        effectSprites.bottom[fx] = effectSprites.ys[fx] + 18 + 1;
                    } else {
                        effectSprites.xs[fx] = boardX + cellW * effectSprites.xs[fx] + halfCellW - halfSpriteW + nextRandom() % (spriteW - 18 - 9);
                        effectSprites.ys[fx] = boardY + cellH * effectSprites.ys[fx] + halfCellH + halfSpriteH - 24;
                        effectSprites.left[fx] = effectSprites.xs[fx] - 2;
                        effectSprites.top[fx] = effectSprites.ys[fx] - 18;
                        effectSprites.right[fx] = effectSprites.xs[fx] + 18 + 1;
                        effectSprites.bottom[fx] = effectSprites.ys[fx] + 18 + 1;
                    }
                }
                // The cell of every effect is recomputed from its final pixel position.
                // checkPickups compares portal cells with a unit's starting cell.
                effectSprites.cols[fx] = (effectSprites.xs[fx] - boardX) / cellW;
                effectSprites.rows[fx] = (effectSprites.ys[fx] - boardY) / cellH;
                // Registers the first two portals with a 20 by 20 box around the point 9 pixels
                // into the frame. Any later portal keeps the box set by the effect pool.
                if (effectSprites.types[fx] == 6 && portalCount < 2) {
                    effectSprites.left[fx] = effectSprites.xs[fx] + 9 - 10;
                    effectSprites.top[fx] = effectSprites.ys[fx] + 9 - 10;
                    effectSprites.right[fx] = effectSprites.xs[fx] + 9 + 10;
                    effectSprites.bottom[fx] = effectSprites.ys[fx] + 9 + 10;
                    portals[portalCount] = (byte) fx;
                    portalCount++;
                }
            }
        }
        collectGarbage();
        // Music starts before entering state 3, and the loading banner is cleared only after the
        // state has switched.
        playMusic(false);
        this.currentLevel = level;
        currentTheme = theme;
        setState(3);
        showLoading = false;
    }

    /**
     * Always asks soundFx for track 5 with -1 as the second argument, whatever value resume has.
     */
    public final void playMusic(boolean resume) {
        soundFx.playMusic((byte) 5, -1);
    }

    /**
     * Drops the level graphics and the unit sheets. keepSprites keeps the two effect sheets in
     * slots 0 and 1, which are the same for every level.
     */
    public final void freeLevelImages(boolean keepSprites) {
        boardSprites.sheets = null;
        if (!keepSprites) {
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

    /**
     * Loads the level graphics named by theme and the unit set ids. Required images (effect
     * sheets, unit sheets, pads, hero, arrows) make it return false if any fails. The optional
     * layers come from detail, and running out of memory on one of them simply leaves its slot
     * null. When the alpha arrows do not fit, the plain ones are used.
     */
    private boolean loadLevelImages() {
        try {
            freeLevelImages(true);
            boardSprites.sheets = new Image[2];
            if (images[0] == null) {
                images[0] = Image.createImage("/p.png");
            }
            if (images[1] == null) {
                images[1] = Image.createImage("/po.png");
            }
            for (int i = 0; i < 2; i++) {
                if (boardSprites.setIds[i] != -1) {
                    boardSprites.sheets[i] = Image.createImage("/s" + boardSprites.setIds[i] + ".png");
                }
            }
            images[6] = Image.createImage("/la" + theme + ".png");
            images[8] = Image.createImage("/d.png");
            if (detail >= 4 && alphaBlend) {
                try {
                    images[7] = Image.createImage("/bra" + theme + ".png");
                } catch (OutOfMemoryError e) {
                    images[7] = Image.createImage("/br" + theme + ".png");
                }
            } else {
                images[7] = Image.createImage("/br" + theme + ".png");
            }
            if (detail >= 1) {
                try {
                    images[9] = Image.createImage("/bgf" + theme + ".png");
                } catch (OutOfMemoryError e) {}
            }
            if (detail >= 2) {
                try {
                    images[13] = Image.createImage("/ob" + theme + ".png");
                } catch (OutOfMemoryError e) {}
            }
            if (detail >= 3) {
                try {
                    images[14] = Image.createImage("/bg" + theme + ".png");
                } catch (OutOfMemoryError e) {}
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } catch (OutOfMemoryError e) {
            return false;
        }
    }

    /**
     * Adds points and clamps the total to 0 to 999999. The upper bound keeps both the saved three
     * bytes and the status-bar digits in range.
     */
    private void addScore(int points) {
        score += points;
        if (score < 0) {
            score = 0;
            return;
        }
        if (score > 999999) {
            score = 999999;
        }
    }

    /**
     * Draws one frame. It shows a message only in unsupported mode and nothing after destroy.
     * During play it draws the floor, pads, arrows, decorations, hero, effects, help labels,
     * depth-sorted units, the jumping hero, banners and status bar. In menu states it lets the
     * Menu paint, and it always finishes with the keypad image. Clips are reset before each piece,
     * because most pieces are cut from sprite sheets by clipping.
     */
    public final void paint(Graphics graphics) {
        if (unsupportedMode) {
            graphics.setColor(0, 0, 0);
            // The message assumes a 640 by 360 landscape screen and centres each line at x 320.
            // Anchor 17 means horizontal centre and top.
            graphics.setClip(0, 0, 640, 360);
            graphics.fillRect(0, 0, 640, 360);
            graphics.setColor(16777215);
            if (language == 0) {
                graphics.drawString("The game cannot be played", 320, 160, 17);
                graphics.drawString("in this mode", 320, 190, 17);
            }
            if (language == 1) {
                graphics.drawString("Le jeu n'est pas", 320, 160, 17);
                graphics.drawString("disponible dans ce mode", 320, 190, 17);
            }
            if (language == 4) {
                graphics.drawString("Il gioco non pu\u00f2 essere", 320, 160, 17);
                graphics.drawString("eseguito in questa modalit\u00e0", 320, 190, 17);
            }
            if (language == 5) {
                graphics.drawString("Das spiel kann nicht", 320, 160, 17);
                graphics.drawString("in diesem modus gespielt werden", 320, 190, 17);
            }
            if (language == 3) {
                graphics.drawString("No puedes jugar en esta modalidad", 320, 160, 17);
            }
            if (language == 2) {
                graphics.drawString("O jogo n\u00e3o pode ser jogado neste modo", 320, 160, 17);
            }
            return;
        }
        if (finished) {
            return;
        }
        if (needsLayout) {
            needsLayout = false;
            resetView();
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (state == 0) {
            graphics.setColor(-1);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        } else if (state == 1) {
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            if (images[4] != null) {
                int logoX = (screenWidth >> 1) - (images[4].getWidth() >> 1);
                int logoY = (screenHeight >> 1) - (images[4].getHeight() >> 1);
                graphics.drawImage(images[4], logoX, logoY, 20);
            }
        } else if (state == 3 || state == 4 && redrawBackground) {
            if (redrawBackground) {
                redrawBackground = false;
                if (images[9] != null) {
                    // Shifts the tile grid so tiles line up with the cells. For boardX 69 and
                    // 74-pixel tiles, 69 % 74 = 69 becomes -5, so tiles start at -5, 69, 143 and
                    // so on.
                    int startX = this.boardX % tileStepX;
                    int startY = this.boardY % tileStepY;
                    if (startX != 0) {
                        startX -= tileStepX;
                    }
                    if (startY != 0) {
                        startY -= tileStepY;
                    }
                    int tileY;
                    for (int row = 0; row < viewHeight / tileStepY + 2 && (tileY = startY + row * tileStepY) <= viewHeight; row++) {
                        int tileX;
                        for (int col = 0; col < viewWidth / tileStepX + 2 && (tileX = startX + col * tileStepX) <= viewWidth; col++) {
                            graphics.setClip(tileX, tileY, tileStepX, tileStepY);
                            graphics.drawImage(images[9], tileX, tileY, 20);
                        }
                    }
                } else {
                    graphics.setClip(0, 0, viewWidth, viewHeight);
                    graphics.setColor(floorColor);
                    graphics.fillRect(viewX, viewY, viewWidth, viewHeight);
                }
            }
            // cell backgrounds and pads
            if (images[6] != null) {
                int bx = this.boardX;
                int by = this.boardY;
                for (int row = 0; row < 3; row++) {
                    int cellY = by + row * cellH;
                    int padY = cellY + (cellW - spriteDrawH >> 1);
                    for (int col = 0; col < 3; col++) {
                        int cellX = bx + col * cellW;
                        int padX = cellX + (cellW - spriteDrawW >> 1);
                        graphics.setClip(cellX, cellY, tileStepX, tileStepY);
                        // images[14] holds floor frames in two rows of the sheet. Theme 1 shows
                        // frames 0 to 2 from the first row and 3 to 5 from the second. Other
                        // themes use the plain tile at frame 0 and take frames 1 onward from the
                        // sheet, in rows of three (theme 2) or four (theme 0).
                        if (currentTheme == 1 && images[14] != null) {
                            if (animFrame < 3) {
                                graphics.drawImage(images[14], cellX - animFrame * tileStepX, cellY, 20);
                            } else {
                                graphics.drawImage(images[14], cellX - (animFrame - 3) * tileStepX, cellY - tileStepY, 20);
                            }
                        } else if (animFrame != 0 && images[14] != null || images[9] == null) {
                            if (images[9] != null && images[14] != null) {
                                if (currentTheme >= 1) {
                                    if (animFrame < 3) {
                                        graphics.drawImage(images[14], cellX - (animFrame - 1) * tileStepX, cellY, 20);
                                    } else {
                                        graphics.drawImage(images[14], cellX - (animFrame - 3) * tileStepX, cellY - tileStepY, 20);
                                    }
                                } else if (animFrame < 4) {
                                    graphics.drawImage(images[14], cellX - (animFrame - 1) * tileStepX, cellY, 20);
                                } else {
                                    graphics.drawImage(images[14], cellX - (animFrame - 4) * tileStepX, cellY - tileStepY, 20);
                                }
                            } else {
                                graphics.setColor(floorColor);
                                graphics.fillRect(cellX, cellY, tileStepX, tileStepY);
                            }
                        } else {
                            graphics.drawImage(images[9], cellX, cellY, 20);
                        }
                        graphics.setClip(padX, padY, spriteDrawW, spriteDrawH);
                        // The pad atlas is laid out 3 by 3 like the board, so each cell shows its
                        // own pad, cut out by clipping.
                        graphics.drawImage(images[6], padX - col * spriteDrawW, padY - row * spriteDrawH, 20);
                    }
                }
            }
            // arrows
            if (images[7] != null) {
                int cell = 0;
                int bx = this.boardX;
                int by = this.boardY;
                for (int row = 0; row < 3; row++) {
                    int cellY = by + row * cellH;
                    for (int col = 0; col < 3; col++) {
                        int cellX = bx + col * cellW;
                        // The arrow sheet holds four tiles in a row: right at 0, left at 1, down
                        // at 2 and up at 3. Each arrow sits against its side of the cell with
                        // per-theme nudges.
                        if (dirBits[cell] == 8) {
                            int arrowX = cellX + (cellW - arrowW >> 1) + arrowOffCenterX;
                            int arrowY = cellY;
                            graphics.setClip(arrowX, arrowY, arrowW, arrowH);
                            graphics.drawImage(images[7], arrowX - arrowW * 3, arrowY, 20);
                        } else if (dirBits[cell] == 4) {
                            int arrowX = cellX + cellW - arrowW + arrowOffRightX;
                            int arrowY = cellY + (cellH - arrowH >> 1) + arrowOffCenterY;
                            graphics.setClip(arrowX, arrowY, arrowW, arrowH);
                            graphics.drawImage(images[7], arrowX - arrowW * 0, arrowY, 20);
                        } else if (dirBits[cell] == 2) {
                            int arrowX = cellX + (cellW - arrowW >> 1) + arrowOffCenterX;
                            int arrowY = cellY + cellH - arrowH + arrowOffBottomY;
                            graphics.setClip(arrowX, arrowY, arrowW, arrowH);
                            graphics.drawImage(images[7], arrowX - arrowW * 2, arrowY, 20);
                        } else if (dirBits[cell] == 1) {
                            int arrowX = cellX + arrowOffLeftX;
                            int arrowY = cellY + (cellH - arrowH >> 1) + arrowOffCenterY;
                            graphics.setClip(arrowX, arrowY, arrowW, arrowH);
                            graphics.drawImage(images[7], arrowX - arrowW * 1, arrowY, 20);
                        }
                        cell++;
                    }
                }
            }
            // per-level decorations
            if (images[13] != null) {
                int bx = this.boardX;
                int by = this.boardY;
                int px;
                int py;
                if (currentLevel == 0) {
                    px = bx + 0 * cellW + (cellW - spriteDrawW >> 1) + 38;
                    py = by + 2 * cellH + (cellH - spriteDrawH >> 1) - 16;
                    graphics.setClip(px, py, 30, 30);
                    graphics.drawRegion(images[13], 0, 0, 30, 30, 2, px, py, 20);
                    px = bx + 1 * cellW + (cellW - spriteDrawW >> 1) - 12;
                    py = by + 0 * cellH + (cellH - spriteDrawH >> 1) - 16;
                    graphics.setClip(px, py, 30, 30);
                    graphics.drawImage(images[13], px, py, 20);
                    px = bx + 0 * cellW + (cellW - spriteDrawW >> 1) + 2;
                    py = by + 1 * cellH + (cellH - spriteDrawH >> 1) + 20;
                    graphics.setClip(px, py, 16, 19);
                    graphics.drawImage(images[13], px - 53, py, 20);
                    px = bx + 1 * cellW + (cellW - spriteDrawW >> 1) + 32;
                    py = by + 2 * cellH + (cellH - spriteDrawH >> 1) + 6;
                    graphics.setClip(px, py, 13, 10);
                    graphics.drawImage(images[13], px - 53, py - 19, 20);
                    px = bx + 1 * cellW + (cellW - spriteDrawW >> 1) + 21;
                    py = by + 0 * cellH + (cellH - spriteDrawH >> 1) + 3;
                    graphics.setClip(px, py, 23, 16);
                    graphics.drawImage(images[13], px - 30, py, 20);
                } else if (currentLevel == 1) {
                    px = bx + 0 * cellW + (cellW - spriteDrawW >> 1) + 31;
                    py = by + 0 * cellH + (cellH - spriteDrawH >> 1) - 17;
                    graphics.setClip(px, py, 30, 30);
                    graphics.drawRegion(images[13], 0, 0, 30, 30, 2, px, py, 20);
                    px = bx + 2 * cellW + (cellW - spriteDrawW >> 1) - 13;
                    py = by + 2 * cellH + (cellH - spriteDrawH >> 1) - 15;
                    graphics.setClip(px, py, 30, 30);
                    graphics.drawImage(images[13], px, py, 20);
                    px = bx + 2 * cellW + (cellW - spriteDrawW >> 1) + 38;
                    py = by + 1 * cellH + (cellH - spriteDrawH >> 1) - 13;
                    graphics.setClip(px, py, 30, 30);
                    graphics.drawRegion(images[13], 0, 0, 30, 30, 2, px, py, 20);
                    px = bx + 1 * cellW + (cellW - spriteDrawW >> 1) + 21;
                    py = by + 2 * cellH + (cellH - spriteDrawH >> 1) + 30;
                    graphics.setClip(px, py, 23, 16);
                    graphics.drawImage(images[13], px - 30, py, 20);
                    px = bx + 2 * cellW + (cellW - spriteDrawW >> 1) + 32;
                    py = by + 0 * cellH + (cellH - spriteDrawH >> 1) + 17;
                    graphics.setClip(px, py, 16, 19);
                    graphics.drawImage(images[13], px - 53, py, 20);
                    px = bx + 1 * cellW + (cellW - spriteDrawW >> 1) + 7;
                    py = by + 1 * cellH + (cellH - spriteDrawH >> 1) + 31;
                    graphics.setClip(px, py, 13, 10);
                    graphics.drawImage(images[13], px - 53, py - 19, 20);
                } else if (currentLevel == 2) {
                    px = bx + 1 * cellW + (cellW - spriteDrawW >> 1) + 38;
                    py = by + 1 * cellH + (cellH - spriteDrawH >> 1) - 16;
                    graphics.setClip(px, py, 30, 30);
                    graphics.drawRegion(images[13], 0, 0, 30, 30, 2, px, py, 20);
                    px = bx + 0 * cellW + (cellW - spriteDrawW >> 1) - 19;
                    py = by + 2 * cellH + (cellH - spriteDrawH >> 1) - 4;
                    graphics.setClip(px, py, 30, 30);
                    graphics.drawImage(images[13], px, py, 20);
                    px = bx + 1 * cellW + (cellW - spriteDrawW >> 1) + 30;
                    py = by + 0 * cellH + (cellH - spriteDrawH >> 1) - 14;
                    graphics.setClip(px, py, 30, 30);
                    graphics.drawRegion(images[13], 0, 0, 30, 30, 2, px, py, 20);
                    px = bx + 0 * cellW + (cellW - spriteDrawW >> 1) + 9;
                    py = by + 0 * cellH + (cellH - spriteDrawH >> 1) + 4;
                    graphics.setClip(px, py, 21, 14);
                    graphics.drawImage(images[13], px - 30, py - 16, 20);
                    px = bx + 2 * cellW + (cellW - spriteDrawW >> 1) + 33;
                    py = by + 1 * cellH + (cellH - spriteDrawH >> 1) + 15;
                    graphics.setClip(px, py, 16, 19);
                    graphics.drawImage(images[13], px - 53, py, 20);
                    px = bx + 0 * cellW + (cellW - spriteDrawW >> 1) + 12;
                    py = by + 2 * cellH + (cellH - spriteDrawH >> 1) + 32;
                    graphics.setClip(px, py, 23, 16);
                    graphics.drawImage(images[13], px - 30, py, 20);
                } else if (currentLevel == 3) {
                    px = bx + 1 * cellW + (cellW - spriteDrawW >> 1) + 10;
                    py = by + 1 * cellH + (cellH - spriteDrawH >> 1) + 5;
                    graphics.setClip(px, py, 12, 13);
                    graphics.drawImage(images[13], px - 40, py, 20);
                    px = bx + 0 * cellW + (cellW - spriteDrawW >> 1) + 17;
                    py = by + 1 * cellH + (cellH - spriteDrawH >> 1) + 11;
                    graphics.setClip(px, py, 15, 13);
                    graphics.drawImage(images[13], px - 40, py - 13, 20);
                    px = bx + 0 * cellW + (cellW - spriteDrawW >> 1) + 22;
                    py = by + 1 * cellH + (cellH - spriteDrawH >> 1) + 20;
                    graphics.setClip(px, py, 15, 13);
                    graphics.drawImage(images[13], px - 40, py - 13, 20);
                    px = bx + 0 * cellW + (cellW - spriteDrawW >> 1) + 48;
                    py = by + 0 * cellH + (cellH - spriteDrawH >> 1) + 46;
                    graphics.setClip(px, py, 20, 24);
                    graphics.drawImage(images[13], px - 55, py, 20);
                    px = bx + 1 * cellW + (cellW - spriteDrawW >> 1) + 58;
                    py = by + 1 * cellH + (cellH - spriteDrawH >> 1) + 52;
                    graphics.setClip(px, py, 20, 24);
                    graphics.drawRegion(images[13], 55, 0, 20, 24, 2, px, py, 20);
                } else if (currentLevel == 4) {
                    px = bx + 0 * cellW + (cellW - spriteDrawW >> 1) + 31;
                    py = by + 1 * cellH + (cellH - spriteDrawH >> 1) + 10;
                    graphics.setClip(px, py, 12, 13);
                    graphics.drawImage(images[13], px - 40, py, 20);
                    px = bx + 0 * cellW + (cellW - spriteDrawW >> 1) + 8;
                    py = by + 2 * cellH + (cellH - spriteDrawH >> 1) + 17;
                    graphics.setClip(px, py, 15, 13);
                    graphics.drawImage(images[13], px - 40, py - 13, 20);
                    px = bx + 1 * cellW + (cellW - spriteDrawW >> 1) + 12;
                    py = by + 2 * cellH + (cellH - spriteDrawH >> 1) + 10;
                    graphics.setClip(px, py, 15, 13);
                    graphics.drawImage(images[13], px - 40, py - 13, 20);
                    px = bx + 1 * cellW + (cellW - spriteDrawW >> 1) + 17;
                    py = by + 1 * cellH + (cellH - spriteDrawH >> 1) + 12;
                    graphics.setClip(px, py, 18, 21);
                    graphics.drawImage(images[13], px, py, 20);
                    px = bx + 1 * cellW + (cellW - spriteDrawW >> 1) - 16;
                    py = by + 1 * cellH + (cellH - spriteDrawH >> 1) + 44;
                    graphics.setClip(px, py, 20, 24);
                    graphics.drawRegion(images[13], 55, 0, 20, 24, 2, px, py, 20);
                    px = bx + 1 * cellW + (cellW - spriteDrawW >> 1) + 56;
                    py = by + 1 * cellH + (cellH - spriteDrawH >> 1) + 52;
                    graphics.setClip(px, py, 20, 24);
                    graphics.drawImage(images[13], px - 55, py, 20);
                    px = bx + 1 * cellW + (cellW - spriteDrawW >> 1) + 46;
                    py = by + 0 * cellH + (cellH - spriteDrawH >> 1) + 47;
                    graphics.setClip(px, py, 20, 24);
                    graphics.drawRegion(images[13], 55, 0, 20, 24, 2, px, py, 20);
                } else if (currentLevel == 5) {
                    px = bx + 0 * cellW + (cellW - spriteDrawW >> 1) + 9;
                    py = by + 2 * cellH + (cellH - spriteDrawH >> 1) + 23;
                    graphics.setClip(px, py, 12, 13);
                    graphics.drawImage(images[13], px - 40, py, 20);
                    px = bx + 1 * cellW + (cellW - spriteDrawW >> 1) + 16;
                    py = by + 0 * cellH + (cellH - spriteDrawH >> 1) + 12;
                    graphics.setClip(px, py, 18, 21);
                    graphics.drawImage(images[13], px, py, 20);
                    px = bx + 0 * cellW + (cellW - spriteDrawW >> 1) + 16;
                    py = by + 1 * cellH + (cellH - spriteDrawH >> 1) + 12;
                    graphics.setClip(px, py, 18, 21);
                    graphics.drawImage(images[13], px, py, 20);
                    px = bx + 2 * cellW + (cellW - spriteDrawW >> 1) + 18;
                    py = by + 1 * cellH + (cellH - spriteDrawH >> 1) + 12;
                    graphics.setClip(px, py, 18, 21);
                    graphics.drawImage(images[13], px, py, 20);
                    px = bx + 1 * cellW + (cellW - spriteDrawW >> 1) + 16;
                    py = by + 2 * cellH + (cellH - spriteDrawH >> 1) + 12;
                    graphics.setClip(px, py, 18, 21);
                    graphics.drawImage(images[13], px, py, 20);
                    px = bx + 1 * cellW + (cellW - spriteDrawW >> 1) + 14;
                    py = by + 1 * cellH + (cellH - spriteDrawH >> 1) + 10;
                    graphics.setClip(px, py, 22, 23);
                    graphics.drawImage(images[13], px - 18, py, 20);
                    px = bx + 1 * cellW + (cellW - spriteDrawW >> 1) + 56;
                    py = by + 0 * cellH + (cellH - spriteDrawH >> 1) + 50;
                    graphics.setClip(px, py, 20, 24);
                    graphics.drawImage(images[13], px - 55, py, 20);
                } else if (currentLevel == 6) {
                    px = bx + 2 * cellW + (cellW - spriteDrawW >> 1) - 6;
                    py = by + 0 * cellH + (cellH - spriteDrawH >> 1) - 5;
                    graphics.setClip(px, py, 22, 21);
                    graphics.drawImage(images[13], px, py, 20);
                    px = bx + 2 * cellW + (cellW - spriteDrawW >> 1) + 38;
                    py = by + 0 * cellH + (cellH - spriteDrawH >> 1) - 5;
                    graphics.setClip(px, py, 22, 21);
                    graphics.drawRegion(images[13], 0, 0, 22, 21, 2, px, py, 20);
                    px = bx + 2 * cellW + (cellW - spriteDrawW >> 1) - 6;
                    py = by + 0 * cellH + (cellH - spriteDrawH >> 1) + 39;
                    graphics.setClip(px, py, 22, 16);
                    graphics.drawImage(images[13], px - 22, py, 20);
                    px = bx + 2 * cellW + (cellW - spriteDrawW >> 1) + 38;
                    py = by + 0 * cellH + (cellH - spriteDrawH >> 1) + 39;
                    graphics.setClip(px, py, 22, 16);
                    graphics.drawRegion(images[13], 22, 0, 22, 16, 2, px, py, 20);
                    px = bx + 0 * cellW + (cellW - spriteDrawW >> 1) - 6;
                    py = by + 1 * cellH + (cellH - spriteDrawH >> 1) - 5;
                    graphics.setClip(px, py, 22, 21);
                    graphics.drawImage(images[13], px, py, 20);
                    px = bx + 0 * cellW + (cellW - spriteDrawW >> 1) + 38;
                    py = by + 1 * cellH + (cellH - spriteDrawH >> 1) - 5;
                    graphics.setClip(px, py, 22, 21);
                    graphics.drawRegion(images[13], 0, 0, 22, 21, 2, px, py, 20);
                    px = bx + 0 * cellW + (cellW - spriteDrawW >> 1) - 6;
                    py = by + 1 * cellH + (cellH - spriteDrawH >> 1) + 39;
                    graphics.setClip(px, py, 22, 16);
                    graphics.drawImage(images[13], px - 22, py, 20);
                    px = bx + 0 * cellW + (cellW - spriteDrawW >> 1) + 38;
                    py = by + 1 * cellH + (cellH - spriteDrawH >> 1) + 39;
                    graphics.setClip(px, py, 22, 16);
                    graphics.drawRegion(images[13], 22, 0, 22, 16, 2, px, py, 20);
                    px = bx + 1 * cellW + (cellW - spriteDrawW >> 1) + 54;
                    py = by + 1 * cellH + (cellH - spriteDrawH >> 1) + 54;
                    graphics.setClip(px, py, 21, 21);
                    // Two animated decorations alternate over a 512-frame cycle. The first
                    // switches at frame 256, the second shows its other frame from 128 to 384, so
                    // they are out of phase.
                    if ((frameCounter & 0x1ff) < 256) {
                        graphics.drawImage(images[13], px - 44, py, 20);
                    } else {
                        graphics.drawImage(images[13], px - 65, py, 20);
                    }
                    px = bx + 0 * cellW + (cellW - spriteDrawW >> 1) + 56;
                    py = by + 0 * cellH + (cellH - spriteDrawH >> 1) + 52;
                    graphics.setClip(px, py, 21, 21);
                    if ((frameCounter & 0x1ff) >= 128 && (frameCounter & 0x1ff) <= 384) {
                        graphics.drawImage(images[13], px - 65, py, 20);
                    } else {
                        graphics.drawImage(images[13], px - 44, py, 20);
                    }
                } else if (currentLevel == 7) {
                    px = bx + 2 * cellW + (cellW - spriteDrawW >> 1) - 6;
                    py = by + 0 * cellH + (cellH - spriteDrawH >> 1) - 5;
                    graphics.setClip(px, py, 22, 21);
                    graphics.drawImage(images[13], px, py, 20);
                    px = bx + 2 * cellW + (cellW - spriteDrawW >> 1) + 38;
                    py = by + 0 * cellH + (cellH - spriteDrawH >> 1) - 5;
                    graphics.setClip(px, py, 22, 21);
                    graphics.drawRegion(images[13], 0, 0, 22, 21, 2, px, py, 20);
                    px = bx + 2 * cellW + (cellW - spriteDrawW >> 1) - 6;
                    py = by + 0 * cellH + (cellH - spriteDrawH >> 1) + 39;
                    graphics.setClip(px, py, 22, 16);
                    graphics.drawImage(images[13], px - 22, py, 20);
                    px = bx + 2 * cellW + (cellW - spriteDrawW >> 1) + 38;
                    py = by + 0 * cellH + (cellH - spriteDrawH >> 1) + 39;
                    graphics.setClip(px, py, 22, 16);
                    graphics.drawRegion(images[13], 22, 0, 22, 16, 2, px, py, 20);
                    px = bx + 1 * cellW + (cellW - spriteDrawW >> 1) - 6;
                    py = by + 1 * cellH + (cellH - spriteDrawH >> 1) - 5;
                    graphics.setClip(px, py, 22, 21);
                    graphics.drawImage(images[13], px, py, 20);
                    px = bx + 1 * cellW + (cellW - spriteDrawW >> 1) + 38;
                    py = by + 1 * cellH + (cellH - spriteDrawH >> 1) - 5;
                    graphics.setClip(px, py, 22, 21);
                    graphics.drawRegion(images[13], 0, 0, 22, 21, 2, px, py, 20);
                    px = bx + 1 * cellW + (cellW - spriteDrawW >> 1) - 6;
                    py = by + 1 * cellH + (cellH - spriteDrawH >> 1) + 39;
                    graphics.setClip(px, py, 22, 16);
                    graphics.drawImage(images[13], px - 22, py, 20);
                    px = bx + 1 * cellW + (cellW - spriteDrawW >> 1) + 38;
                    py = by + 1 * cellH + (cellH - spriteDrawH >> 1) + 39;
                    graphics.setClip(px, py, 22, 16);
                    graphics.drawRegion(images[13], 22, 0, 22, 16, 2, px, py, 20);
                    px = bx + 1 * cellW + (cellW - spriteDrawW >> 1) + 54;
                    py = by + 1 * cellH + (cellH - spriteDrawH >> 1) + 54;
                    graphics.setClip(px, py, 21, 21);
                    if ((frameCounter & 0x1ff) < 256) {
                        graphics.drawImage(images[13], px - 44, py, 20);
                    } else {
                        graphics.drawImage(images[13], px - 65, py, 20);
                    }
                    px = bx + 0 * cellW + (cellW - spriteDrawW >> 1) + 54;
                    py = by + 1 * cellH + (cellH - spriteDrawH >> 1) + 54;
                    graphics.setClip(px, py, 21, 21);
                    if ((frameCounter & 0x1ff) >= 128 && (frameCounter & 0x1ff) <= 384) {
                        graphics.drawImage(images[13], px - 65, py, 20);
                    } else {
                        graphics.drawImage(images[13], px - 44, py, 20);
                    }
                } else if (currentLevel == 8) {
                    px = bx + 2 * cellW + (cellW - spriteDrawW >> 1) - 6;
                    py = by + 2 * cellH + (cellH - spriteDrawH >> 1) - 5;
                    graphics.setClip(px, py, 22, 21);
                    graphics.drawImage(images[13], px, py, 20);
                    px = bx + 2 * cellW + (cellW - spriteDrawW >> 1) + 38;
                    py = by + 2 * cellH + (cellH - spriteDrawH >> 1) - 5;
                    graphics.setClip(px, py, 22, 21);
                    graphics.drawRegion(images[13], 0, 0, 22, 21, 2, px, py, 20);
                    px = bx + 2 * cellW + (cellW - spriteDrawW >> 1) - 6;
                    py = by + 2 * cellH + (cellH - spriteDrawH >> 1) + 39;
                    graphics.setClip(px, py, 22, 16);
                    graphics.drawImage(images[13], px - 22, py, 20);
                    px = bx + 2 * cellW + (cellW - spriteDrawW >> 1) + 38;
                    py = by + 2 * cellH + (cellH - spriteDrawH >> 1) + 39;
                    graphics.setClip(px, py, 22, 16);
                    graphics.drawRegion(images[13], 22, 0, 22, 16, 2, px, py, 20);
                    px = bx + 0 * cellW + (cellW - spriteDrawW >> 1) - 6;
                    py = by + 1 * cellH + (cellH - spriteDrawH >> 1) - 5;
                    graphics.setClip(px, py, 22, 21);
                    graphics.drawImage(images[13], px, py, 20);
                    px = bx + 0 * cellW + (cellW - spriteDrawW >> 1) + 38;
                    py = by + 1 * cellH + (cellH - spriteDrawH >> 1) - 5;
                    graphics.setClip(px, py, 22, 21);
                    graphics.drawRegion(images[13], 0, 0, 22, 21, 2, px, py, 20);
                    px = bx + 0 * cellW + (cellW - spriteDrawW >> 1) - 6;
                    py = by + 1 * cellH + (cellH - spriteDrawH >> 1) + 39;
                    graphics.setClip(px, py, 22, 16);
                    graphics.drawImage(images[13], px - 22, py, 20);
                    px = bx + 0 * cellW + (cellW - spriteDrawW >> 1) + 38;
                    py = by + 1 * cellH + (cellH - spriteDrawH >> 1) + 39;
                    graphics.setClip(px, py, 22, 16);
                    graphics.drawRegion(images[13], 22, 0, 22, 16, 2, px, py, 20);
                    px = bx + 1 * cellW + (cellW - spriteDrawW >> 1) + 54;
                    py = by + 0 * cellH + (cellH - spriteDrawH >> 1) + 54;
                    graphics.setClip(px, py, 21, 21);
                    if ((frameCounter & 0x1ff) < 256) {
                        graphics.drawImage(images[13], px - 44, py, 20);
                    } else {
                        graphics.drawImage(images[13], px - 65, py, 20);
                    }
                    px = bx + 0 * cellW + (cellW - spriteDrawW >> 1) + 54;
                    py = by + 1 * cellH + (cellH - spriteDrawH >> 1) + 54;
                    graphics.setClip(px, py, 21, 21);
                    if ((frameCounter & 0x1ff) >= 128 && (frameCounter & 0x1ff) <= 384) {
                        graphics.drawImage(images[13], px - 65, py, 20);
                    } else {
                        graphics.drawImage(images[13], px - 44, py, 20);
                    }
                }
            }
            // hero
            if (images[8] != null) {
                // The hero sheet has five equal frames across. The standing frame is the one at
                // the theme's index, drawn with its lower third below heroY. During a shake it
                // jitters by -2 to 2 pixels, and each painted frame uses up one shake frame.
                int drawX = heroX - (images[8].getWidth() / 5 >> 1);
                int drawY = heroY - images[8].getHeight() + images[8].getHeight() / 3;
                if (shakeTimer > 0) {
                    drawX = drawX - 2 + nextRandom() % 5;
                    drawY = drawY - 2 + nextRandom() % 5;
                    shakeTimer--;
                }
                if (currentTheme == 2) {
                    drawY += 3;
                }
                graphics.setClip(drawX, drawY, images[8].getWidth() / 5, images[8].getHeight());
                graphics.drawImage(images[8], drawX - currentTheme * (images[8].getWidth() / 5), drawY, 20);
            }
            // effects
            if (effectSprites.count > 0) {
                // Portal effects come from sheet 1 with 26-pixel frames, other effects from sheet
                // 0 with 18-pixel frames. Frames run seven per row, and later frames step down 18
                // pixels per row. Flipped effects use a mirrored region instead of a shifted draw.
                for (int fx = effectSprites.head; fx < 15 && (effectSprites.links[fx] & ~0x7f) != 0; fx = effectSprites.links[fx] & 0x7f) {
                    int fxX = effectSprites.xs[fx];
                    int fxY = effectSprites.ys[fx];
                    int sheet;
                    int frameW;
                    int frameH;
                    if (effectSprites.types[fx] == 6) {
                        sheet = 1;
                        frameW = 26;
                        frameH = 26;
                    } else {
                        sheet = 0;
                        frameW = 18;
                        frameH = 18;
                    }
                    graphics.setClip(fxX, fxY, frameW, frameH);
                    if (effectSprites.flipped[fx]) {
                        if (effectSprites.frames[fx] < 7) {
                            graphics.drawRegion(images[sheet], frameW * effectSprites.frames[fx], 0, frameW, frameH, 2, fxX, fxY, 20);
                        } else if (effectSprites.frames[fx] < 14) {
                            graphics.drawRegion(images[sheet], frameW * (effectSprites.frames[fx] - 7), 18, frameW, frameH, 2, fxX, fxY, 20);
                        } else {
                            graphics.drawRegion(images[sheet], frameW * (effectSprites.frames[fx] - 14), 36, frameW, frameH, 2, fxX, fxY, 20);
                        }
                    } else if (effectSprites.frames[fx] < 7) {
                        graphics.drawImage(images[sheet], fxX - frameW * effectSprites.frames[fx], fxY, 20);
                    } else if (effectSprites.frames[fx] < 14) {
                        graphics.drawImage(images[sheet], fxX - frameW * (effectSprites.frames[fx] - 7), fxY - 18, 20);
                    } else {
                        graphics.drawImage(images[sheet], fxX - frameW * (effectSprites.frames[fx] - 14), fxY - 36, 20);
                    }
                }
            }
            // key numbers over the cells on the first level
            if (currentLevel == 0 && showHelp) {
                for (int row = 0; row < 3; row++) {
                    for (int col = 0; col < 3; col++) {
                        drawPanel(graphics, this.boardX + col * cellW + (cellW >> 1) - 5, this.boardY + row * cellH + (cellH >> 1) - 2, 8, 10);
                    }
                }
                drawText(graphics, "1", this.boardX + 0 * cellW + (cellW >> 1) - 10, this.boardY + 0 * cellH + (cellH >> 1) - 10);
                drawText(graphics, "2", this.boardX + 1 * cellW + (cellW >> 1) - 10, this.boardY + 0 * cellH + (cellH >> 1) - 10);
                drawText(graphics, "3", this.boardX + 2 * cellW + (cellW >> 1) - 10, this.boardY + 0 * cellH + (cellH >> 1) - 10);
                drawText(graphics, "7", this.boardX + 0 * cellW + (cellW >> 1) - 10, this.boardY + 2 * cellH + (cellH >> 1) - 10);
                drawText(graphics, "8", this.boardX + 1 * cellW + (cellW >> 1) - 10, this.boardY + 2 * cellH + (cellH >> 1) - 10);
                drawText(graphics, "9", this.boardX + 2 * cellW + (cellW >> 1) - 10, this.boardY + 2 * cellH + (cellH >> 1) - 10);
                drawText(graphics, "4", this.boardX + 0 * cellW + (cellW >> 1) - 10, this.boardY + 1 * cellH + (cellH >> 1) - 10);
                drawText(graphics, "5", this.boardX + 1 * cellW + (cellW >> 1) - 10, this.boardY + 1 * cellH + (cellH >> 1) - 10);
                drawText(graphics, "6", this.boardX + 2 * cellW + (cellW >> 1) - 10, this.boardY + 1 * cellH + (cellH >> 1) - 10);
            }
            // units, sorted by y so that lower ones are drawn on top
            if (boardSprites.count > 0) {
                // Insertion sort of the live units by y into drawOrder, so units lower on the
                // screen are drawn over higher ones. Equal y keeps list order. Example: ys 50, 30,
                // 40 give the order 30, 40, 50.
                int sorted = 0;
                for (int unit = boardSprites.head; unit < 6 && (boardSprites.links[unit] & ~0x7f) != 0; unit = boardSprites.links[unit] & 0x7f) {
                    if (sorted != 0) {
                        boolean inserted = false;
                        int pos = 0;
                        while (pos < sorted) {
                            if (boardSprites.units[unit].y >= boardSprites.units[boardSprites.drawOrder[pos]].y) {
                                pos++;
                                continue;
                            }
                            inserted = true;
                            for (int shift = sorted; shift > pos; shift--) {
                                boardSprites.drawOrder[shift] = boardSprites.drawOrder[shift - 1];
                            }
                            boardSprites.drawOrder[pos] = (byte) unit;
                            break;
                        }
                        if (!inserted) {
                            boardSprites.drawOrder[sorted] = (byte) unit;
                        }
                    } else {
                        boardSprites.drawOrder[sorted] = (byte) unit;
                    }
                    sorted++;
                }
                for (int order = 0; order < sorted; order++) {
                    byte unit = boardSprites.drawOrder[order];
                    // A blinking unit is drawn only while (blink & 3) < 2, that is two of every
                    // four ticks.
                    if (boardSprites.sheets[boardSprites.units[unit].type] != null
                            && (boardSprites.units[unit].blink == 0 || (boardSprites.units[unit].blink & 3) < 2)) {
                        byte type = boardSprites.units[unit].type;
                        int drawX = boardSprites.units[unit].x - boardSprites.offsetX[type];
                        int drawY = boardSprites.units[unit].y - boardSprites.offsetY[type];
                        // A submerged unit is drawn half a frame lower and clipped to half height,
                        // so only the top half of its frame shows.
                        if (boardSprites.units[unit].submerged) {
                            drawY += boardSprites.frameHeight[type] >> 1;
                        }
                        if (boardSprites.units[unit].submerged) {
                            graphics.setClip(drawX, drawY, boardSprites.frameWidth[type], boardSprites.frameHeight[type] >> 1);
                        } else {
                            graphics.setClip(drawX, drawY, boardSprites.frameWidth[type], boardSprites.frameHeight[type]);
                        }
                        // Sheet rows hold side frames (row 0), down frames (row 1) and up frames
                        // (row 2). Left-facing or flipped units use a mirrored region of row 0.
                        if (boardSprites.units[unit].dir != 1 && !boardSprites.units[unit].flipped) {
                            if (boardSprites.units[unit].dir == 8) {
                                graphics.drawImage(boardSprites.sheets[type], drawX - boardSprites.frameWidth[type] * boardSprites.units[unit].frame,
                                        drawY - boardSprites.frameHeight[type] * 2, 20);
                            } else if (boardSprites.units[unit].dir == 2) {
                                graphics.drawImage(boardSprites.sheets[type], drawX - boardSprites.frameWidth[type] * boardSprites.units[unit].frame,
                                        drawY - boardSprites.frameHeight[type], 20);
                            } else {
                                graphics.drawImage(boardSprites.sheets[type], drawX - boardSprites.frameWidth[type] * boardSprites.units[unit].frame,
                                        drawY, 20);
                            }
                        } else {
                            graphics.drawRegion(boardSprites.sheets[type], boardSprites.frameWidth[type] * boardSprites.units[unit].frame, 0,
                                    boardSprites.frameWidth[type], boardSprites.frameHeight[type], 2, drawX, drawY, 20);
                        }
                    }
                }
            }
            // hero jumping while the level starts or after a catch
            if (images[8] != null && heroBounceTimer > 0L) {
                int drawX = heroX - (images[8].getWidth() / 5 >> 1);
                int drawY = heroY - images[8].getHeight() + images[8].getHeight() / 3;
                if (currentTheme == 2) {
                    drawY += 3;
                }
                int phase = (int) (heroBounceTimer % 13);
                int jumpY;
                if (phase > 6) {
                    jumpY = drawY - (images[8].getHeight() >> 1) - 6 + (phase - 6);
                } else {
                    jumpY = drawY - (images[8].getHeight() >> 1) - phase;
                }
                graphics.setClip(drawX, jumpY, images[8].getWidth() / 5, images[8].getHeight());
                if ((heroBounceTimer & 7L) < 4L) {
                    graphics.drawImage(images[8], drawX - 3 * (images[8].getWidth() / 5), jumpY, 20);
                } else {
                    graphics.drawImage(images[8], drawX - 4 * (images[8].getWidth() / 5), jumpY, 20);
                }
            }
            // The ready banner has priority over the loss banner. The loss text depends on
            // hurtKind.
            if (readyTimer > 0L) {
                int textW = measureText(Localization.getText("LUMA_MENU_GET_READY"));
                int textX = viewX + (viewWidth >> 1) - (textW >> 1);
                int textY = viewY + (viewHeight >> 1) - 10;
                drawPanel(graphics, textX, textY, textW, 20);
                drawText(graphics, Localization.getText("LUMA_MENU_GET_READY"), textX, textY);
            } else if (hurtTimer > 0L) {
                int textW;
                if (hurtKind == 1) {
                    textW = measureText(Localization.getText("LUMA_MENU_GLUG_GLUG"));
                } else {
                    textW = measureText(Localization.getText("LUMA_MENU_OUCH_OUCH"));
                }
                int textX = viewX + (viewWidth >> 1) - (textW >> 1);
                int textY = viewY + (viewHeight >> 1) - 10;
                drawPanel(graphics, textX, textY, textW, 20);
                if (hurtKind == 1) {
                    drawText(graphics, Localization.getText("LUMA_MENU_GLUG_GLUG"), textX, textY);
                } else {
                    drawText(graphics, Localization.getText("LUMA_MENU_OUCH_OUCH"), textX, textY);
                }
            }
            // status bar
            graphics.setClip(0, 0, screenWidth, 34);
            int barY;
            if (screenHeight >= 234) {
                graphics.setColor(-14500865);
                graphics.fillRect(0, 0, screenWidth, 34);
                barY = 7;
            } else {
                barY = 0;
            }
            drawText(graphics, Localization.getText("LUMA_MENU_LEVEL"), 3, barY);
            if (language == 1) {
                drawNumber(graphics, currentLevel + 1, 21 + glyphWidths[25] + 1 + 10, barY);
            } else {
                drawNumber(graphics, currentLevel + 1, 21 + glyphWidths[25] + 1 + 2, barY);
            }
            if (language == 1) {
                drawText(graphics, Localization.getText("LUMA_MENU_SCORE"), 100, barY);
                drawNumber(graphics, score, 101 + glyphWidths[25] + 1 + 18, barY);
            } else {
                drawText(graphics, Localization.getText("LUMA_MENU_SCORE"), 80, barY);
                drawNumber(graphics, score, 101 + glyphWidths[25] + 1, barY);
            }
            // When the menu label is drawn, its rectangle is stored so pointerPressed can detect
            // taps on it. The stored height is 20, the font's line height.
            if (state == 3 && screenHeight >= 223) {
                int textW = measureText(Localization.getText("LUMA_MENU_HASH_MENU"));
                int textX = screenWidth - (textW + 10);
                drawPanel(graphics, textX, barY + 4, textW, 12);
                drawText(graphics, Localization.getText("LUMA_MENU_HASH_MENU"), textX, barY);
                hashLeft = textX;
                hashTop = barY;
                hashRight = hashLeft + textW - 1;
                hashBottom = hashTop + 20 - 1;
            }
        }
        if (state == 2 || state == 4 || state == 5 || state == 7) {
            // Menu states fill the screen first, except on menu screens 2 and 3, and, in state 4,
            // screens 4 to 7, which are drawn over the previously painted board.
            if (hud.screenId != 2 && hud.screenId != 3 && (hud.screenId != 4 && hud.screenId != 5 && hud.screenId != 6 && hud.screenId != 7 || state != 4)) {
                graphics.setColor(-14500865);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
            hud.paint(graphics, screenWidth >> 1, screenHeight >> 1);
        }
        if (paused) {
            int textW = measureText(Localization.getText("LUMA_MENU_PAUSED"));
            int textX = viewX + (viewWidth >> 1) - (textW >> 1);
            int textY = viewY + (viewHeight >> 1) - 10;
            drawPanel(graphics, textX, textY, textW, 20);
            drawText(graphics, Localization.getText("LUMA_MENU_PAUSED"), textX, textY);
        } else if (showLoading) {
            int textW = measureText(Localization.getText("LUMA_MENU_LOADING"));
            int textX = viewX + (viewWidth >> 1) - (textW >> 1);
            int textY = viewY + (viewHeight >> 1) - 10;
            drawPanel(graphics, textX, textY, textW, 20);
            drawText(graphics, Localization.getText("LUMA_MENU_LOADING"), textX, textY);
        }
        // The keypad picture always goes at y 378 below the play area, with the clip widened to
        // the full 360 by 640 surface first and left that way after.
        if (this.keypadImage != null) {
            graphics.setClip(0, 378, 360, 640);
            graphics.drawImage(this.keypadImage, 0, 378, 0);
            graphics.setClip(0, 0, 360, 640);
        }
    }

    // Draws text with the bitmap font; accented capitals come from a second, taller sheet.
    public final void drawText(Graphics graphics, String text, int x, int y) {
        // Characters from '!' to 'Z' index the tables at ch - 33. Characters with no glyph,
        // lowercase letters and any other character are skipped without moving the pen. A space
        // moves 15 pixels and '\n' returns to x and moves 22 pixels down. Example: glyph number 14
        // with fontCols 10 is row 1, column 4, drawn by shifting the sheet up 20 and left 80
        // pixels.
        if (graphics != null && text != null) {
            advance = 0;
            this.penX = x;
            this.penY = y;
            length = text.length();
            cursor = 0;
            while (cursor < length) {
                currentChar = text.charAt(cursor);
                if (currentChar == ' ') {
                    this.penX += 15;
                } else if (currentChar >= '!' && currentChar <= 'Z') {
                    if (glyphIndex[currentChar - 33] != -1) {
                        advance = glyphWidths[currentChar - 33];
                        currentChar = (char) glyphIndex[currentChar - 33];
                        glyphRow = currentChar / fontCols;
                        glyphCol = currentChar - glyphRow * fontCols;
                        graphics.setClip(this.penX, this.penY, 20, 20);
                        graphics.drawImage(images[2], this.penX - glyphCol * 20, this.penY - glyphRow * 20, 20);
                        this.penX += advance + 1;
                    }
                } else if (currentChar == '\n') {
                    this.penX = x;
                    this.penY += 22;
                } else if (currentChar >= '\u00c0' && currentChar <= '\u00dc' && glyphIndex[currentChar - 192 + 58] != -1) {
                    if (currentChar == '\u00c7') {
                        accentTop = -10;
                        accentExtra = 10;
                        accentShift = 10;
                    } else {
                        accentTop = -10;
                        accentExtra = 0;
                        accentShift = 0;
                    }
                    advance = glyphWidths[currentChar - 192 + 58];
                    currentChar = (char) glyphIndex[currentChar - 192 + 58];
                    glyphRow = currentChar / fontCols;
                    glyphCol = currentChar - glyphRow * fontCols;
                    graphics.setClip(this.penX, this.penY + accentTop, 20, 30 + accentExtra);
                    graphics.drawImage(images[12], this.penX - glyphCol * 20, this.penY - glyphRow * 30 + accentTop + accentShift, 20);
                    this.penX += advance + 1;
                }
                cursor++;
            }
            return;
        }
    }

    /**
     * Draws a non-negative integer with the font's digit glyphs. Negative values draw nothing. It
     * first finds the largest power of ten not above the value, then peels off digits into
     * digitBuffer. Example: 4072 starts at 1000 and yields 4, 0, 7, 2. Fields penX, penY and
     * cursor are borrowed for this arithmetic before being reset for drawing.
     */
    private void drawNumber(Graphics graphics, int value, int x, int y) {
        if (graphics != null && value >= 0) {
            advance = 0;
            length = 0;
            this.cursor = value;
            // find the highest power of ten, then emit the digits
            if (this.cursor >= 1000000000) {
                this.penY = 1000000000;
            } else if (this.cursor >= 100000000) {
                this.penY = 100000000;
            } else if (this.cursor >= 10000000) {
                this.penY = 10000000;
            } else if (this.cursor >= 1000000) {
                this.penY = 1000000;
            } else if (this.cursor >= 100000) {
                this.penY = 100000;
            } else if (this.cursor >= 10000) {
                this.penY = 10000;
            } else if (this.cursor >= 1000) {
                this.penY = 1000;
            } else if (this.cursor >= 100) {
                this.penY = 100;
            } else if (this.cursor >= 10) {
                this.penY = 10;
            } else {
                this.penY = 1;
            }
            while (this.penY > 0) {
                this.penX = this.cursor / this.penY;
                digitBuffer[length] = (char) (48 + this.penX);
                this.cursor -= this.penX * this.penY;
                length++;
                this.penY /= 10;
            }
            this.penX = x;
            this.penY = y;
            this.cursor = 0;
            while (this.cursor < length) {
                currentChar = digitBuffer[this.cursor];
                advance = glyphWidths[currentChar - 33];
                currentChar = (char) glyphIndex[currentChar - 33];
                glyphRow = currentChar / fontCols;
                glyphCol = currentChar - glyphRow * fontCols;
                graphics.setClip(this.penX, this.penY, 20, 20);
                graphics.drawImage(images[2], this.penX - glyphCol * 20, this.penY - glyphRow * 20, 20);
                this.penX += advance + 1;
                this.cursor++;
            }
            return;
        }
    }

    /**
     * Returns the width in pixels of the widest line, with the same spacing rules as drawText, so
     * callers can centre text and size panels. Characters without glyphs add nothing, and null
     * measures 0.
     */
    public final int measureText(String text) {
        if (text == null) {
            return 0;
        }
        int lineWidth = 0;
        int maxWidth = 0;
        int count = text.length();
        for (int pos = 0; pos < count; pos++) {
            char ch = text.charAt(pos);
            if (ch == '\n') {
                if (lineWidth >= maxWidth) {
                    maxWidth = lineWidth;
                }
                lineWidth = 0;
            } else if (ch == ' ') {
                lineWidth += 15;
            } else if (ch >= '!' && ch <= 'Z') {
                if (glyphIndex[ch - 33] != -1) {
                    lineWidth += glyphWidths[ch - 33] + 1;
                }
            } else if (ch >= '\u00c0' && ch <= '\u00dc' && glyphIndex[ch - 192 + 58] != -1) {
                lineWidth += glyphWidths[ch - 192 + 58] + 1;
            }
        }
        if (lineWidth >= maxWidth) {
            maxWidth = lineWidth;
        }
        return maxWidth;
    }

    /**
     * Draws a rounded backing panel for text: an outer rectangle 10 pixels larger on each side,
     * then an inner one 7 pixels larger in another colour, leaving a 3-pixel border. Callers pass
     * the text's own box, and drawText then writes inside it.
     */
    public static void drawPanel(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(-16759689);
        graphics.setClip(x - 10, y - 10, width + 20, height + 20);
        graphics.fillRoundRect(x - 10, y - 10, width + 20, height + 20, 30, 30);
        graphics.setColor(-14500865);
        graphics.setClip(x - 7, y - 7, width + 14, height + 14);
        graphics.fillRoundRect(x - 7, y - 7, width + 14, height + 14, 21, 21);
    }
}
