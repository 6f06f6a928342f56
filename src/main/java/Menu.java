/*
 * Drives the game's menus from one flat set of parallel arrays that holds every item of every
 * screen. itemCounts and firstItems give each screen's slice, and buildItems fills the labels and
 * command codes from the loaded language bundle. showScreen switches to a screen, decides which
 * items are visible and sizes the panel. navigate moves the selection over visible, selectable
 * items and runs the selected command, which may call showScreen again or hand control to the Game
 * through setState, newGame or startLevel. paint lays out and draws the current screen each frame,
 * recording hit rectangles and the title's resting position that navigate uses to end the
 * slide-in.
 */
import javax.microedition.lcdui.Graphics;

public final class Menu {
    /**
     * screenId picks the slice of the item arrays being shown, and 0 means no menu. selectedIndex
     * is an offset within that slice, not an index into the flat arrays.
     */
    public byte screenId, selectedIndex;
    /**
     * Indexed by screen id 1..13; slot 0 stays zero, so screen 0 has no items. firstItems[s] + i
     * gives the flat index of item i on screen s, and commands holds each item's action code, with
     * -1 for none.
     */
    public byte[] itemCounts = new byte[14], firstItems = new byte[14], commands;
    public String[] labels;
    /**
     * Per-item bits: 2 means drawn and 1 means selectable. So 3 is a normal entry, 2 is a heading
     * or text line, and 0 is hidden.
     */
    public byte[] flags;
    /**
     * Widest visible label plus padding, computed by showScreen and used by paint for the panel
     * width.
     */
    public int menuWidth;
    public Game canvas;
    /**
     * Filled by paint for up to seven selectable rows: hitItems holds each row's offset within the
     * screen and the four bound arrays hold its padded rectangle. hitCount says how many entries
     * are valid.
     */
    public int hitCount;
    public byte[] hitItems = new byte[7];
    public int[] hitLefts = new int[7], hitTops = new int[7], hitRights = new int[7], hitBottoms = new int[7];
    /**
     * slideIn stays true until the first input ends the title slide. Meanwhile paint draws the
     * title at slideY, and restoreY is the resting y that paint records and navigate copies back
     * into slideY.
     */
    public boolean slideIn;
    public int slideY, restoreY;
    
    /**
     * Scratch state for paint, kept as fields; row, col, x and y are reused for unrelated values
     * within one call.
     */
    public byte drawIndex, itemIndex, visibleCount;
    public int x, y, textWidth, menuHeight, columns, rows, col, row, menuTop, flagIndex, maxLabelWidth, flagX;
    
    /**
     * Sets the layout once: item counts per screen, flat arrays sized to their sum and default
     * values, then labels for language index 0.
     */
    public Menu(Game game) {
        canvas = game;
        screenId = 0;
        selectedIndex = 0;
        hitCount = 0;
        slideIn = true;
        slideY = 0;
        restoreY = -1;
        
        // item count of every screen
        if(canvas.gmgMode.equals("ON")) itemCounts[1] = 7;
        else itemCounts[1] = 6;
        itemCounts[2] = 5;
        itemCounts[3] = 3;
        itemCounts[4] = 8;
        itemCounts[5] = 8;
        itemCounts[6] = 8;
        itemCounts[7] = 8;
        itemCounts[8] = 5;
        itemCounts[9] = 3;
        itemCounts[10] = 7;
        itemCounts[11] = 1;
        itemCounts[12] = 7;
        itemCounts[13] = 5;
        
        // The counts sum to 75 with the extra entry and 74 without, so a byte holds the total.
        byte totalItems = 0;
        for (int i = 0; i < 14; i++) {
            totalItems += itemCounts[i];
            // Zeroed here; buildItems writes the real offsets.
            firstItems[i] = 0;
        }
        
        commands = new byte[totalItems];
        labels = new String[totalItems];
        flags = new byte[totalItems];
        
        // bit 2: visible, bit 1: selectable
        for (int i = 0; i < totalItems; i++) {
            // -1 falls to the default case of navigate's switch, so text lines and help pages run
            // no action. 3 leaves every item visible and selectable until buildItems or showScreen
            // narrows it.
            commands[i] = -1;
            flags[i] = 3;
        }

        // Index 0 loads the default bundle. canvas must already be set because buildItems measures
        // the language names with it.
        buildItems(0);
    }

    /**
     * Refills labels and commands for all screens in the order main, options, in-game, quit, more
     * games, help 1..4, speed, credits, level finished and language, recording each start in
     * firstItems. The number of entries written per screen must equal its itemCounts value, or
     * slices overlap. It runs again after each language change, and only writes flags for headings
     * and the language Cancel, so flags set by showScreen persist.
     */
    public final void buildItems(int langIndex) {
        // The index order here must match Game.LANGUAGE_NAMES and the language commands 21..26. Any
        // other index keeps the bundle that is already loaded.
        switch (langIndex) {
        case 0: Localization.loadBundle(""); break;
        case 1: Localization.loadBundle("fr-FR"); break;
        case 2: Localization.loadBundle("pt-PT"); break;
        case 3: Localization.loadBundle("es"); break;
        case 4: Localization.loadBundle("it-IT"); break;
        case 5: Localization.loadBundle("gr-GR"); break;
        default: break;
        }

        // Running flat index; each screen's entries are written consecutively from here.
        int idx = 0;

        // main menu
        firstItems[1] = 0;
        commands[idx] = 0;
        labels[idx] = Localization.getText("LUMA_MENU_NEW_GAME");
        idx++;
        commands[idx] = 1;
        labels[idx] = Localization.getText("LUMA_MENU_LOAD_GAME");
        idx++;
        commands[idx] = 20;
        labels[idx] = Localization.getText("LUMA_MENU_LANGUAGE");
        idx++;
        commands[idx] = 19;
        labels[idx] = Localization.getText("LUMA_MENU_OPTIONS");
        idx++;
        commands[idx] = 2;
        labels[idx] = Localization.getText("LUMA_MENU_HELP");
        idx++;
        // Same test as in the constructor, so this slice has exactly itemCounts[1] entries.
        if(canvas.gmgMode.equals("ON")) {
        commands[idx] = 30;
        labels[idx] = Localization.getText("LUMA_MENU_MORE_GAMES");
        idx++;
        }
        commands[idx] = 4;
        labels[idx] = Localization.getText("LUMA_MENU_EXIT");
        idx++;

        // options
        firstItems[10] = (byte)idx;        
		commands[idx] = -1;
        labels[idx] = Localization.getText("LUMA_MENU_OPTIONS");
        flags[idx] = 2;
        idx++;
        commands[idx] = 15;
        // Toggle labels end in a colon. paint appends the localized ON or OFF state, and
        // showScreen sizes these rows with OFF appended.
        labels[idx] = Localization.getText("LUMA_MENU_MUSIC") + ":";
        idx++;
        commands[idx] = 3;
        labels[idx] = Localization.getText("LUMA_MENU_SOUND") + ":";
        idx++;
        commands[idx] = 16;
        labels[idx] = Localization.getText("LUMA_MENU_DETAIL") + ":";
        idx++;
        commands[idx] = 18;
        labels[idx] = Localization.getText("LUMA_MENU_HINTS") + ":";
        idx++;
        commands[idx] = 17;
        labels[idx] = Localization.getText("LUMA_MENU_CREDITS");
        idx++;
        commands[idx] = 9;
        labels[idx] = Localization.getText("LUMA_MENU_BACK");
        idx++;                
            
        // in-game menu
        firstItems[2] = (byte)idx;
        commands[idx] = 5;
        labels[idx] = Localization.getText("LUMA_MENU_CONTINUE");
        idx++;
        commands[idx] = 2;
        labels[idx] = Localization.getText("LUMA_MENU_HELP");
        idx++;		
        commands[idx] = 15;
        labels[idx] = Localization.getText("LUMA_MENU_MUSIC") + ":";
        idx++;
        commands[idx] = 3;
        labels[idx] = Localization.getText("LUMA_MENU_SOUND") + ":";
        idx++;
        commands[idx] = 6;
        labels[idx] = Localization.getText("LUMA_MENU_QUIT_GAME");
        idx++;
                
        // quit confirmation
        firstItems[3] = (byte)idx;
		commands[idx] = -1;
        labels[idx] = Localization.getText("LUMA_MENU_QUIT_GAME") + "?";
        flags[idx] = 2;
        idx++;
        commands[idx] = 8;
        labels[idx] = Localization.getText("LUMA_MENU_NO");
        idx++;
        commands[idx] = 7;
        labels[idx] = Localization.getText("LUMA_MENU_YES");
        idx++;
                
        // more games confirmation
        firstItems[13] = (byte)idx;
		commands[idx] = -1;
        labels[idx] = Localization.getText("LUMA_MENU_MORE_GAMES_CONFIRM_1");
        flags[idx] = 2;
        idx++;
		commands[idx] = -1;
        labels[idx] = Localization.getText("LUMA_MENU_MORE_GAMES_CONFIRM_2");
        flags[idx] = 2;
        idx++;
		commands[idx] = -1;
        labels[idx] = Localization.getText("LUMA_MENU_MORE_GAMES_CONFIRM_3");
        flags[idx] = 2;
        idx++;
        commands[idx] = 8;
        labels[idx] = Localization.getText("LUMA_MENU_NO");
        idx++;
        commands[idx] = 7;
        labels[idx] = Localization.getText("LUMA_MENU_YES");
        idx++;
        
        // help pages
        firstItems[4] = (byte)idx;
        labels[idx] = Localization.getText("LUMA_MENU_HELP");
        flags[idx] = 2;
        idx++;
		labels[idx] = Localization.getText("LUMA_MENU_HELP_11");
        flags[idx] = 2;
        idx++;
		labels[idx] = Localization.getText("LUMA_MENU_HELP_12");
        flags[idx] = 2;
        idx++;
		labels[idx] = Localization.getText("LUMA_MENU_HELP_13");
        flags[idx] = 2;
        idx++;
		labels[idx] = Localization.getText("LUMA_MENU_HELP_14");
        flags[idx] = 2;
        idx++;
		labels[idx] = Localization.getText("LUMA_MENU_HELP_15");
        flags[idx] = 2;
        idx++;
        commands[idx] = 14;
        labels[idx] = Localization.getText("LUMA_MENU_NEXT");
        idx++;
        commands[idx] = 9;
        labels[idx] = Localization.getText("LUMA_MENU_BACK");
        idx++;
        
        // Help page 2 uses the same eight-item layout; Back here returns to page 1.
        firstItems[5] = (byte)idx;
        labels[idx] = Localization.getText("LUMA_MENU_HELP");
        flags[idx] = 2;
        idx++;
		labels[idx] = Localization.getText("LUMA_MENU_HELP_21");
        flags[idx] = 2;
        idx++;
		labels[idx] = Localization.getText("LUMA_MENU_HELP_22");
        flags[idx] = 2;
        idx++;
		labels[idx] = Localization.getText("LUMA_MENU_HELP_23");
        flags[idx] = 2;
        idx++;
		labels[idx] = Localization.getText("LUMA_MENU_HELP_24");
        flags[idx] = 2;
        idx++;
		labels[idx] = Localization.getText("LUMA_MENU_HELP_25");
        flags[idx] = 2;
        idx++;
        commands[idx] = 14;
        labels[idx] = Localization.getText("LUMA_MENU_NEXT");
        idx++;
        commands[idx] = 9;
        labels[idx] = Localization.getText("LUMA_MENU_BACK");
        idx++;
        
        // Help page 3; Next leads to page 4 and Back to page 2.
        firstItems[6] = (byte)idx;
        labels[idx] = Localization.getText("LUMA_MENU_HELP");
        flags[idx] = 2;
        idx++;
		labels[idx] = Localization.getText("LUMA_MENU_HELP_31");
        flags[idx] = 2;
        idx++;
		labels[idx] = Localization.getText("LUMA_MENU_HELP_32");
        flags[idx] = 2;
        idx++;
		labels[idx] = Localization.getText("LUMA_MENU_HELP_33");
        flags[idx] = 2;
        idx++;
		labels[idx] = Localization.getText("LUMA_MENU_HELP_34");
        flags[idx] = 2;
        idx++;
		labels[idx] = Localization.getText("LUMA_MENU_HELP_35");
        flags[idx] = 2;
        idx++;
        commands[idx] = 14;
        labels[idx] = Localization.getText("LUMA_MENU_NEXT");
        idx++;
        commands[idx] = 9;
        labels[idx] = Localization.getText("LUMA_MENU_BACK");
        idx++;
        
        // Help page 4, whose Next leaves help instead of opening another page.
        firstItems[7] = (byte)idx;
        labels[idx] = Localization.getText("LUMA_MENU_HELP");
        flags[idx] = 2;
        idx++;
		labels[idx] = Localization.getText("LUMA_MENU_HELP_41");
        flags[idx] = 2;
        idx++;
		labels[idx] = Localization.getText("LUMA_MENU_HELP_42");
        flags[idx] = 2;
        idx++;
		labels[idx] = Localization.getText("LUMA_MENU_HELP_43");
        flags[idx] = 2;
        idx++;
		labels[idx] = Localization.getText("LUMA_MENU_HELP_44");
        flags[idx] = 2;
        idx++;
		labels[idx] = Localization.getText("LUMA_MENU_HELP_45");
        flags[idx] = 2;
        idx++;
        commands[idx] = 14;
        labels[idx] = Localization.getText("LUMA_MENU_NEXT");
        idx++;
        commands[idx] = 9;
        labels[idx] = Localization.getText("LUMA_MENU_BACK");
        idx++;

        // speed selection
        firstItems[8] = (byte)idx;
		commands[idx] = -1;
        labels[idx] = Localization.getText("LUMA_MENU_SPEED");
        flags[idx] = 2;
        idx++;
        commands[idx] = 10;
        labels[idx] = Localization.getText("LUMA_MENU_SLOW");
        idx++;
        commands[idx] = 11;
        labels[idx] = Localization.getText("LUMA_MENU_NORMAL");
        idx++;
        commands[idx] = 12;
        labels[idx] = Localization.getText("LUMA_MENU_FAST");
        idx++;
        commands[idx] = 13;
        labels[idx] = Localization.getText("LUMA_MENU_CANCEL");
        idx++;

        // credits
        firstItems[9] = (byte)idx;
		commands[idx] = -1;
        labels[idx] = Localization.getText("LUMA_MENU_CREDITS");
        flags[idx] = 2;
        idx++;
		commands[idx] = -1;
        labels[idx] = "WWW.GAMESTUDIO.EXAMPLE";
        flags[idx] = 2;
        idx++;
        commands[idx] = 9;
        labels[idx] = Localization.getText("LUMA_MENU_BACK");
        idx++;

        // level finished
        firstItems[11] = (byte)idx;
        commands[idx] = 14;
        labels[idx] = Localization.getText("LUMA_MENU_NEXT");
        idx++;

        // language selection
        maxLabelWidth = 0;
        firstItems[12] = (byte)idx;        
        // Language i is stored at offset i with command 21 + i. navigate uses the selected offset
        // itself as the language index.
        for (int i = 0; i < 6; i++) {
            commands[idx] = (byte)(21 + i);
            labels[idx] = Game.LANGUAGE_NAMES[i];
            int lw = canvas.measureText(labels[idx]);
            if (lw > maxLabelWidth) maxLabelWidth = lw;
            idx++;
        }
        // Cancel sits at offset 6 after the six languages and starts hidden; showScreen shows it
        // only once the slide-in has ended.
        commands[idx] = 9;
        labels[idx] = Localization.getText("LUMA_MENU_CANCEL");
        flags[idx] = 0;
    }
        
    /**
     * Drops every reference held by the menu so the arrays and the Game can be collected, then
     * requests a collection. Afterwards navigate returns at once because canvas is null.
     */
    public final void release() {
        canvas = null;
        itemCounts = null;
        firstItems = null;
        commands = null;
        labels = null;
        flags = null;
        hitItems = null;
        hitLefts = null;
        hitTops = null;
        hitRights = null;
        hitBottoms = null;
        System.gc();
    }

    /**
     * Makes screenId current, with defaultSelection as the selected offset. For screen 0 it only
     * clears hitCount, leaving the selection and width untouched. For other screens it updates the
     * conditional flags and recomputes menuWidth from the visible items. It also clears pending
     * keys and requests a background redraw on the Game.
     */
    public final void showScreen(byte screenId, byte defaultSelection) {
        this.hitCount = 0;
        this.screenId = screenId;
        if (this.screenId == 0) return;

        // Entering the main menu frees level images through freeLevelImages(false). While the
        // slide is pending, it also places the title so that it starts vertically centred.
        if (this.screenId == 1)
        {
            // "load game" is only shown when a saved game can be continued
            if(canvas != null && canvas.hasSave == true)
                flags[firstItems[1] + 1] = 3;
            else flags[firstItems[1] + 1] = 0;

            if (canvas != null) canvas.freeLevelImages(false);
            if (slideIn) {
            if (canvas != null) {
                if (canvas.images[10] != null)
                {
                    // Example: screenHeight 320 and a 60 px title give slideY 130, the y that
                    // centres the title.
                    slideY = canvas.screenHeight / 2 - canvas.images[10].getHeight() / 2;
                }
                else
                {
                    slideY = canvas.screenHeight/2;
                }
            } else {
                slideY = 0;
            }
            }
        } else if (screenId == 12) {
            // cancel is only offered once the title has slid in
            if (!slideIn) {
                // Offset 6 is Cancel, which follows the six languages at offsets 0..5.
                flags[firstItems[12] + 6] = 3;
            } else {
                flags[firstItems[12] + 6] = 0;
            }
        }
        selectedIndex = defaultSelection;
        menuWidth = 0;
        for (int i = 0; i < itemCounts[this.screenId]; i++)
        {
            // item is a flat index, and a byte covers all 75 possible items.
            byte itemFlags, item = (byte)(firstItems[this.screenId] + i);
            if (((itemFlags = flags[item]) & 2) != 0) {
                int lw;
                // Toggle rows are measured with OFF appended so the width covers the state text
                // that paint adds.
                if (commands[item] == 3 || commands[item] == 15 || commands[item] == 18)
                {
                    lw = canvas.measureText(labels[item] + "OFF");
                }
                else
                {
                    lw = canvas.measureText(labels[item]);
                }
                // Selectable rows get 51 px extra, which leaves room for the 23 px cursor that
                // paint draws 38 px left of the text; other rows get 20 px. Example: an 80 px
                // selectable label gives 131 and an 80 px heading gives 100, and the largest value
                // over all visible items wins.
                if ((itemFlags & 1) != 0) {
                    lw += 51;
                } else { 
                    lw += 20;
                }
                if (menuWidth < lw) menuWidth = lw;
            }
        }
        // On every screen change, pending keys are cleared and a full background redraw is
        // requested.
        if (canvas != null) {
            canvas.clearKeys();
            canvas.redrawBackground = true;
        }
    }
        
    /**
     * Handles one input step: up or down moves the selection with wrap-around, and fire runs the
     * selected item's command. Up takes precedence over down, and fire is looked at only when
     * neither is set. Any input while the slide is pending ends the slide and does nothing else,
     * except on the language screen.
     */
    public final void navigate(boolean up, boolean down, boolean fire) {
        byte prevItem = selectedIndex;
        // Parsed as canvas == null || (congratsTimer > 0 && screenId == 11), so input is ignored
        // while screen 11's timer runs.
        if (canvas == null || canvas.congratsTimer > 0  && screenId == 11) {
            return;
        }

        // The language screen is excluded so a language can be picked while the title is still
        // sliding. restoreY comes from the most recent paint.
        if (slideIn && screenId != 12) {
            slideY = restoreY;
            slideIn = false;
            return;
        }
        // Example: on the main menu with no save, down from offset 0 gives 1, which is load game
        // with flag 0, so the loop steps on to 2. Up from 0 wraps to itemCounts[1] - 1, the exit
        // entry.
        if (up || down) {
            int dir = up ? -1 : 1;
            selectedIndex += dir;
            if (selectedIndex < 0) {
                selectedIndex = (byte)(itemCounts[screenId] - 1);
            } else {
                if (selectedIndex >= itemCounts[screenId]) {
                    selectedIndex = 0;
                }
            }
            // skip items that are hidden or not selectable
            for (byte item = (byte)(firstItems[screenId] + selectedIndex); (flags[item] & 2) == 0 || (flags[item] & 1) == 0; item = (byte)(firstItems[screenId] + selectedIndex)) {
                selectedIndex += dir;
                // Stopping on returning to the starting offset prevents endless stepping when
                // nothing else is selectable. Example: on a help page, down from Back (7) wraps to
                // 0 and steps over the heading and five text lines to Next (6).
                if (selectedIndex == prevItem) break;
                if (selectedIndex < 0) {
                    selectedIndex = (byte)(itemCounts[screenId] - 1);
                } else {
                    if (selectedIndex >= itemCounts[screenId]) {
                        selectedIndex = 0;
                    }
                }
                if (selectedIndex == prevItem) break;
            }
            if (selectedIndex < 0) {
                selectedIndex = (byte)(itemCounts[screenId] - 1);
                return;
            }
            if (selectedIndex >= itemCounts[screenId]) {
                selectedIndex = 0;
                return;
            }
        } else if (fire && selectedIndex >= 0) {
            // language entries
            if (commands[firstItems[screenId] + selectedIndex] >= 21 && commands[firstItems[screenId] + selectedIndex] <= 26) {
                // The selected offset is the language index because the languages are the first
                // six items of screen 12.
                canvas.language = selectedIndex;
                buildItems(canvas.language);
                // During the first pick, the menu leaves through setState(2). Later picks return
                // to the main menu with the new labels.
                if (slideIn) {
                    canvas.setState(2);
                } else {
                    showScreen((byte)1, (byte)0);
                }
                return;
            }
            // Dispatches on the selected item's command code; -1 and unknown codes reach the
            // default case and do nothing.
            switch (commands[firstItems[screenId] + selectedIndex]) {
            case 0: { // new game
                // Opens speed selection with offset 1 (Slow) selected, skipping the heading.
                showScreen((byte)8, (byte)1);
                break;
            }
            case 1: { // load game
                // Continues only if a save is flagged and loadSettings(false) returns true.
                // Otherwise the save flag is cleared, so showScreen hides load game next time, and
                // the Game goes to state 2.
                if (canvas != null && canvas.hasSave == true && canvas.loadSettings(false) == true)
                {
                    canvas.startLevel(canvas.levelIndex);
                }
                else
                {
                    if(canvas != null) {
                    canvas.hasSave = false;
                    canvas.setState(2); 
                    }
                }
                break;
            }
            case 2: { // help
                // itemCounts[4] - 2 is offset 6, the Next entry.
                showScreen((byte)4, (byte)(itemCounts[4] - 2));
                break;
            }
            case 19: { // options
                // Offset 1 is the music toggle, the first row after the heading.
                showScreen((byte)10, (byte)1);
                break;
            }
            case 15: { // music
                // Music plays only while sound effects are off. Turning music on with sound off
                // starts it only in state 4; every other combination stops the player.
                canvas.musicOn = !canvas.musicOn;
                if (canvas.soundFx != null) {
                    if (canvas.musicOn && !canvas.soundOn) {
                        if(canvas.state == 4)
                            canvas.playMusic(true);  
                    } else canvas.soundFx.stop();
                }
                break;
            }
            case 3: { // sound
                // Playback stops when sound is turned off, and also when it is turned on while
                // music is on; with music off, nothing else changes.
                canvas.soundOn = !canvas.soundOn;
                if (!canvas.soundOn) {
                    if (canvas.soundFx != null) canvas.soundFx.stop();
                } else if (canvas.soundOn && canvas.musicOn && canvas.soundFx != null) {
                    canvas.soundFx.stop();
                }
            } break;
            case 5: { // continue
                // Resumes state 3. It then starts music if sound is off, music is on and no player
                // is active, or stops the player when both sound and music are on.
                canvas.setState(3);
                if (!canvas.soundOn && canvas.musicOn && canvas.soundFx != null && canvas.soundFx.currentPlayer == null )
                {
                    canvas.playMusic(true);
                }
                else if(canvas.soundOn && canvas.musicOn && canvas.soundFx != null)  
                {
                    canvas.soundFx.stop();
                }
            } break;
            case 4: { // exit
                canvas.app.WannaExitGame();
                break;
            }
            case 16: { // detail level
                // The detail level cycles through 0..3. When alphaBlend is set, it cycles through
                // 0..4.
                canvas.detail++;
                // Example: without alphaBlend, detail 3 becomes 4 and wraps to 0; with it, 4
                // becomes 5 and wraps to 0.
                if (!canvas.alphaBlend && canvas.detail >= 4) {
                    canvas.detail = 0;
                } else if (canvas.detail >= 5) {
                    canvas.detail = 0;
                }
                break;
            }
            case 18: { // hints
                canvas.showHelp = !canvas.showHelp;
                break;
            }
            case 6: { // quit game
                // Quit confirmation opens on offset 1, the No entry.
                showScreen((byte)3, (byte)1);
                break;
            }
            case 30: { // more games
                // Offset 3 of screen 13 is No, after the three text lines.
                showScreen((byte)13, (byte)3);
                break;
            }
            case 7: { // yes
                // On the more-games screen, Yes asks the platform to open gmgUrl, prints any
                // exception and exits either way. Elsewhere it answers the quit confirmation:
                // sound stops and the Game returns to state 2.
                if(screenId == 13) {
                    try {
                        canvas.app.platformRequest(canvas.gmgUrl);
                    } catch (Exception e) {
                        System.out.println("Exception " + e);
                    }
                    canvas.app.WannaExitGame();
                    return;
                }
                if (canvas.soundFx != null) {
                    canvas.soundFx.stop();
                }
                canvas.setState(2);
                break;
            }
            case 8: { // no
                // No leaves the more-games screen for state 2, and leaves the quit confirmation
                // for the in-game menu.
                if(screenId == 13) {
                    canvas.setState(2);
                    return;
                }
                showScreen((byte)2, (byte)0);
                break;
            }
            case 20: { // language
                // Opens the language list with the current language's offset selected.
                showScreen((byte)12, canvas.language);
                break;
            }
            case 14: { // next
                // Next on help page 4 leaves help. It goes to the main menu or the in-game menu
                // depending on canvas.state.
                if (screenId == 7) {
                    if (canvas.state == 2) {
                        showScreen((byte)1, (byte)0);
                    } else {
                        showScreen((byte)2, (byte)0);
                    }
                } else if (screenId == 4) {
                    showScreen((byte)5, (byte)(itemCounts[5] - 2));
                } else if (screenId == 5) {
                    showScreen((byte)6, (byte)(itemCounts[6] - 2));
                } else if (screenId == 6) {
                    showScreen((byte)7, (byte)(itemCounts[7] - 2));
                } else if (screenId == 11) {
                // If difficulty is above 2, the save flag is cleared and the Game returns to state
                // 2. Otherwise the level at canvas.levelIndex starts, with levelLoading set for
                // the duration of that call.
                if (canvas.difficulty > 2) {
                    canvas.hasSave = false;
                    canvas.setState(2);
                } else {
                  canvas.levelLoading = true;
                  canvas.startLevel(canvas.levelIndex);
                  canvas.levelLoading = false;
                }
            }
                break;
            }
            case 10: { // slow
                // Each speed entry sets the difficulty, then starts a new game.
                canvas.difficulty = 0;
                canvas.newGame();
                break;
            }
            case 11: { // normal
                canvas.difficulty = 1;
                canvas.newGame();
                break;
            }
            case 12: { // fast
                canvas.difficulty = 2;
                canvas.newGame();
                break;
            }
            case 13: { // cancel speed selection
                showScreen((byte)1, (byte)0);
                break;
            }
            case 17: { // credits
                // Credits open on offset 2, the Back entry.
                showScreen((byte)9, (byte)2);
                break;
            }
            case 9: { // back
                if (screenId == 4) {
                    if (canvas.state == 2) {
                        showScreen((byte)1, (byte)0);
                    } else {
                        showScreen((byte)2, (byte)0);
                    }
                } else if (screenId == 5) {
                    // Back on a later help page returns to the previous page with its Back entry
                    // (offset 7) selected.
                    showScreen((byte)4, (byte)(itemCounts[4] - 1));
                } else if (screenId == 6) {
                    showScreen((byte)5, (byte)(itemCounts[5] - 1));
                } else if (screenId == 7) {
                    showScreen((byte)6, (byte)(itemCounts[6] - 1));
                } else if (screenId == 9) {
                    // Credits return to the options screen with the music toggle selected, and
                    // options or language return to the main menu. Back does nothing on other
                    // screens.
                    showScreen((byte)10, (byte)1);
                } else if (screenId == 10 || screenId == 12) {
                    showScreen((byte)1, (byte)0);
                }
                break;
            }
            default: break;
            }
        }
    }

    /**
     * Draws the current screen around menuCenterX and menuCenterY: a panel, the tiled background,
     * screen-specific images, then one row per visible item with toggle states, detail bars, flag
     * icons and the cursor. It finishes with the main-menu footer or the level-finished text.
     * Along the way it sets menuTop, records hit rectangles and, on the main menu, sets restoreY
     * for navigate. Any image slot of canvas.images that is null is skipped.
     */
    public final void paint(Graphics gr, int menuCenterX, int menuCenterY) {
        if (gr == null) return;
        if (screenId == 0) return;

        visibleCount = 0;
        for(drawIndex = 0; drawIndex < itemCounts[screenId]; drawIndex++)
        {
        	itemIndex = (byte)(firstItems[screenId]+drawIndex);
        	if ((flags[itemIndex] & 2) != 0) {
        		visibleCount++;
        	}
        }
        // Reserves 27 px per visible item; for example, seven visible items give 189.
        menuHeight = 27 * visibleCount;

        menuTop = menuCenterY - menuHeight / 2;
        // Keeps the first row at least 20 px below the top edge.
        if(menuTop < 20) menuTop = 20;

        // Panel sizes differ per screen: help pages get 70 extra px and the in-game menu 45, while
        // other screens get a panel only in state 4.
        if(screenId == 2) {
            Game.drawPanel(gr, canvas.screenWidth / 2 - menuWidth / 2 - 10, menuTop - 10, menuWidth + 10, menuHeight + 45);
        } else if (screenId == 3) {
            Game.drawPanel(gr, canvas.screenWidth / 2 - menuWidth / 2, menuTop - 10, menuWidth, menuHeight + 20);
        } else if (screenId == 4
         || screenId == 5
         || screenId == 6
         || screenId == 7 ) {
            Game.drawPanel(gr, canvas.screenWidth / 2 - menuWidth / 2, menuTop - 10, menuWidth, menuHeight + 70);
        } else if (canvas.state == 4) {
            Game.drawPanel(gr, canvas.screenWidth / 2 - menuWidth / 2, menuTop - 10, menuWidth, menuHeight );
        }

        // tiled background
        if (canvas.images[4] != null) {
            // Tile counts round up so that partial tiles cover the right and bottom edges; for
            // example, a 240 px width with 64 px tiles gives 3 plus 1, so 4 columns.
            columns = canvas.screenWidth / canvas.images[4].getWidth();
            rows = canvas.screenHeight / canvas.images[4].getHeight();
            if(canvas.screenWidth % canvas.images[4].getWidth() != 0) columns++;
            if(canvas.screenHeight % canvas.images[4].getHeight() != 0) rows++;
        
            x = 0;
            y = 0;
            for(row = 0; row < rows; row++)
            {
                x = 0;
                for(col = 0; col < columns; col++)
                {
                    gr.setClip(x, y, canvas.images[4].getWidth(), canvas.images[4].getHeight());
                    gr.drawImage(canvas.images[4], x , y, Graphics.TOP | Graphics.LEFT);
                    x += canvas.images[4].getWidth();
                }
                y += canvas.images[4].getHeight();
            }
        }
        // The main menu and level-finished screens draw images[5] and may move menuTop to fit
        // around it.
        if (screenId == 1 || screenId == 11) {
            if (canvas.images[5] != null) {
                x = canvas.screenWidth/2 - canvas.images[5].getWidth()/2;
                if(screenId == 1) {
                    // The image sits 26 px above the bottom edge. If the menu's bottom would come
                    // within 20 px of it, menuCenterY moves up by the overlap. Example:
                    // screenHeight 320 and image height 100 give y 194; a centre of 160 with
                    // height 162 reaches 241, which is 67 past 174, so the centre becomes 93.
                    y = canvas.screenHeight - canvas.images[5].getHeight() - 20 - 4 - 2;
                    if(menuCenterY + menuHeight / 2 >= y - 20) {
                        menuCenterY -= menuCenterY + menuHeight / 2 - (y - 20);
                        menuTop = menuCenterY - menuHeight / 2;
                    }
                }
                else{
                    // On screen 11 the image is centred 43 px below the middle, and the rows start
                    // 20 px under it but no lower than 40 px above the bottom.
                    y = canvas.screenHeight/2 - canvas.images[5].getHeight()/2;
                    y += 43;
                    menuTop = y + canvas.images[5].getHeight() + 20;
                    if(menuTop > canvas.screenHeight - 40) menuTop = canvas.screenHeight - 40;
           		}
                gr.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
	    		gr.drawImage(canvas.images[5], x, y, Graphics.TOP | Graphics.LEFT);
            } else if(screenId == 11 && canvas.images[5] == null) {
                // Without the image, rows start 42 px below the view's centre, or 53 px when
                // difficulty is above 2, leaving room for the three- or four-line text drawn
                // above.
                if(canvas.difficulty <= 2) {
                    menuTop =  84;
                    menuTop = canvas.viewY + canvas.viewHeight/2 + menuTop/2;
                }
                else {
                    menuTop =  106;
                    menuTop = canvas.viewY + canvas.viewHeight/2 + menuTop/2;
                }
                if(menuTop > canvas.screenHeight - 40) menuTop = canvas.screenHeight - 40;
            } 

            // Title placement: x is centred on menuCenterX, and y is halfway into the space above
            // the menu, but at least 20 px above the menu and at least 20 px below the top.
            if (screenId == 1 && canvas.images[10] != null) {
                textWidth = canvas.images[10].getWidth();
                x = menuCenterX - textWidth / 2;
                row = menuCenterY - menuHeight/2 - canvas.images[10].getHeight() - 20;
                y = (menuCenterY - menuHeight / 2)/2 - canvas.images[10].getHeight()/2;
                if(y > row) y = row;
                if(y < 20) y = 20;
                // With images[5] present, the menu is re-centred in the gap between the title's
                // bottom and that image's top, moved 10 px down and kept at least 10 px below the
                // title.
                if (canvas.images[5] != null) {
        		col = y + canvas.images[10].getHeight();             
        		row = canvas.screenHeight - canvas.images[5].getHeight() - 20 - 4 - 2;
                row = col + (row - col)/2;
                    menuTop = row - menuHeight/2 + 10;
                    if(menuTop < col + 10) menuTop = col + 10;
                }
                // During the slide, the resting y is saved in restoreY and the title is drawn at
                // slideY. navigate restores it when the slide ends.
                if(slideIn) {
                    restoreY = y;
                    y = slideY;
                }
                gr.setClip(x, y, textWidth, canvas.images[10].getHeight()); 
                gr.drawImage(canvas.images[10], x, y, Graphics.TOP | Graphics.LEFT);
            } else {
                // No title slides on this screen, because it is screen 11 or the title image is
                // null, so the slide ends here.
                slideY = restoreY;
                slideIn = false;
            }
        }
        // While screen 11's congratulation timer runs, only the background and image are drawn.
        if(screenId == 11 && canvas.congratsTimer > 0) return;

        hitCount = 0;
        int lineY = menuTop;
        // Rows are drawn once the slide ends, except on the language screen, which shows them
        // during the slide.
        if(!slideIn || screenId == 12){
            for (drawIndex = 0; drawIndex < itemCounts[screenId]; drawIndex++)
            {
                byte itemFlags;
                itemIndex = (byte)(firstItems[screenId]+drawIndex);
                if (((itemFlags = flags[itemIndex]) & 2) == 0) continue;

                // Toggle rows append the localized ON or OFF to the label and centre the combined
                // text.
                if (commands[itemIndex] == 3) {
                    if(canvas.soundOn) {
                        textWidth = canvas.measureText(labels[itemIndex] + Localization.getText("LUMA_MENU_ON"));
                        x = menuCenterX - textWidth / 2;
                        canvas.drawText(gr, labels[itemIndex] + Localization.getText("LUMA_MENU_ON"), x, lineY);
                    } else {
                        textWidth = canvas.measureText(labels[itemIndex] + Localization.getText("LUMA_MENU_OFF"));
                        x = menuCenterX - textWidth / 2;
                        canvas.drawText(gr, labels[itemIndex] + Localization.getText("LUMA_MENU_OFF"), x, lineY);
                    }
                } else if (commands[itemIndex] == 15) {
                    if(canvas.musicOn) {
                        textWidth = canvas.measureText(labels[itemIndex] + Localization.getText("LUMA_MENU_ON"));
                        x = menuCenterX - textWidth / 2;
                        canvas.drawText(gr, labels[itemIndex] + Localization.getText("LUMA_MENU_ON"), x, lineY);
                    } else {
                        textWidth = canvas.measureText(labels[itemIndex] + Localization.getText("LUMA_MENU_OFF"));
                        x = menuCenterX - textWidth / 2;
                        canvas.drawText(gr, labels[itemIndex] + Localization.getText("LUMA_MENU_OFF"), x, lineY);
                    }
                }
                else if (commands[itemIndex] == 16) {
                    // The row is centred as if five bar characters followed the label; only the
                    // label is drawn as text, and the bars fill that space.
                    textWidth = canvas.measureText(labels[itemIndex] + "IIIII"); 
                    x = menuCenterX - textWidth / 2;
                    canvas.drawText(gr, labels[itemIndex], x, lineY);
                    // one bar per detail level
                    if (canvas.images[3] != null) {
                        textWidth = canvas.measureText(labels[itemIndex]);
                        // The first bar starts 1 px after the label; for example, detail 2 draws
                        // bars at 1, 8 and 15 px past the label's end.
                        row = x + textWidth + 1;
                        // The loop draws detail + 1 bars, each 6x10 and 7 px apart. Each bar
                        // is a clipped part of images[3], shifted 23 px left.
                        for (col = 0; col <= canvas.detail; col++, row += 7) { 
                            gr.setClip(row, lineY, 6, 10);
                            gr.drawImage(canvas.images[3], row - 23, lineY, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                } 
                 else if (commands[itemIndex] == 18) {
                   if(canvas.showHelp) {
                       textWidth = canvas.measureText(labels[itemIndex] + Localization.getText("LUMA_MENU_ON"));
                       x = menuCenterX - textWidth / 2;
                       canvas.drawText(gr, labels[itemIndex] + Localization.getText("LUMA_MENU_ON"), x, lineY);
                   } else {
                       textWidth = canvas.measureText(labels[itemIndex] + Localization.getText("LUMA_MENU_OFF"));
                       x = menuCenterX - textWidth / 2;
                       canvas.drawText(gr, labels[itemIndex] + Localization.getText("LUMA_MENU_OFF"), x, lineY);
                   }
                } 
                else if (commands[itemIndex] != 20 && (commands[itemIndex] < 21 || commands[itemIndex] > 26)) {
                    textWidth = canvas.measureText(labels[itemIndex]);
                    x = menuCenterX - textWidth / 2;
                    // highlighted title line
                    if(screenId != 1 && screenId != 2 && screenId != 11 && screenId != 12 && screenId != 13 && drawIndex == 0) {
                        // The highlight applies to the first row of screens 3..10, each of which
                        // begins with a heading or a question; the rounded rectangle pads the text
                        // by 7 px on each side.
                        gr.setColor(0xFF88DDFF);
                        gr.setClip(x - 7, lineY - 4, textWidth + 14, 28);
                        gr.fillRoundRect(x - 7, lineY - 4, textWidth + 14, 28, 21, 12);
                    }
                    canvas.drawText(gr, labels[itemIndex], x, lineY);
                } else {
                    textWidth = canvas.measureText(labels[itemIndex]);
                    x = menuCenterX - textWidth / 2;
                    canvas.drawText(gr, labels[itemIndex], x, lineY);

                    // flag icon next to the language entry
					if (commands[itemIndex] == 20) {
						// The main menu's language entry shows the current language's flag right
						// after its text. List entries show their own offset's flag, in one column
						// placed from the widest name.
						flagIndex = canvas.language;
						flagX = x + textWidth;
					} else {
						flagIndex = itemIndex - firstItems[screenId];
						flagX = menuCenterX + (maxLabelWidth / 2);
					}
					// images[11] holds the flags side by side, 22 px each; clipping to 22x15 and
					// shifting left by flagIndex * 22 shows one of them. Example: flagIndex 2
					// draws the strip 44 px left of the clip.
					if (canvas.images[11] != null && flagIndex >= 0 && flagIndex < 6) {
						gr.setClip(flagX + 5, lineY - 4 + 6, 22, 15);
						gr.drawImage(canvas.images[11], flagX + 5 - flagIndex * 22, lineY - 4 + 6, Graphics.TOP | Graphics.LEFT);
					}
                }

                // Only visible, selectable rows get a rectangle, at most seven to fit the arrays.
                // Each rectangle is the text bounds padded by 2 px, 24 px tall in total.
                if (hitCount < 7 && (flags[itemIndex] & 2) != 0 && (flags[itemIndex] & 1) != 0)
                {
                    hitItems[hitCount] = drawIndex;
                    hitLefts[hitCount] = x - 2;
                    hitTops[hitCount] = lineY - 2;
                    hitRights[hitCount] = x + textWidth + 2;
                    hitBottoms[hitCount] = lineY + 20 + 2;
                    hitCount++;
                }
                 
                // The cursor is the left 23x16 part of images[3], placed 38 px left of the text
                // and 2 px below the row's top.
                if (selectedIndex == drawIndex && canvas.images[3] != null && (itemFlags & 1) != 0) {
                    x = x - 20 - 18;
                    y = lineY + 10 - 8;
                    gr.setClip(x, y, 23, 16);
                    gr.drawImage(canvas.images[3], x, y, Graphics.TOP | Graphics.LEFT);
                }
                lineY += 37;
            }
        }
        // The main menu footer sits 24 px above the bottom edge, or just at the last row's
        // position if the rows reach further down.
        if (screenId == 1) {
            textWidth = canvas.measureText("GAME STUDIO 2009");
            x = menuCenterX - textWidth / 2;
            y = canvas.screenHeight - 20 - 4;
            if(y < lineY) y = lineY;
            canvas.drawText(gr, "GAME STUDIO 2009", x, y);
            return;
        }
        // Level-finished text is centred in the view: three lines after a level, four when
        // difficulty is above 2. With images[5], the block starts 88 or 110 px above the image's
        // top, which leaves one 22 px line of gap. Without it, the block is centred on the view's
        // middle; three lines start 33 px above it.
        if(screenId == 11 && canvas.congratsTimer <= 0) {
            int textY;
            if(canvas.difficulty <= 2) {
                if(canvas.images[5] != null) {
                    textY = canvas.screenHeight/2 - canvas.images[5].getHeight()/2 - 88 + 43;
                }
                else textY = canvas.viewY + canvas.viewHeight/2 - 3*22/2;
                x = canvas.measureText(Localization.getText("LUMA_MENU_WELL_DONE"));
                x = canvas.viewX + canvas.viewWidth/2 - x/2;
                canvas.drawText(gr, Localization.getText("LUMA_MENU_WELL_DONE"), x, textY);
                textY += 22;
                x = canvas.measureText(Localization.getText("LUMA_MENU_TRY_NEXT_1"));
                x = canvas.viewX + canvas.viewWidth/2 - x/2;
                canvas.drawText(gr, Localization.getText("LUMA_MENU_TRY_NEXT_1"), x, textY);
                textY += 22;
                x = canvas.measureText(Localization.getText("LUMA_MENU_TRY_NEXT_2"));
                x = canvas.viewX + canvas.viewWidth/2 - x/2;
                canvas.drawText(gr, Localization.getText("LUMA_MENU_TRY_NEXT_2"), x, textY);
            } else {
                if(canvas.images[5] != null) {
                    textY = canvas.screenHeight/2 - canvas.images[5].getHeight()/2 - 110 + 43;
                }
                else textY = canvas.viewY + canvas.viewHeight/2 - 4*22/2;
                x = canvas.measureText(Localization.getText("LUMA_MENU_WELL_DONE"));
                x = canvas.viewX + canvas.viewWidth/2 - x/2;
                canvas.drawText(gr, Localization.getText("LUMA_MENU_WELL_DONE"), x, textY);
                textY += 22;
                x = canvas.measureText(Localization.getText("LUMA_MENU_GAME_DONE_1"));
                x = canvas.viewX + canvas.viewWidth/2 - x/2;
                canvas.drawText(gr, Localization.getText("LUMA_MENU_GAME_DONE_1"), x, textY);
                textY += 22;
                x = canvas.measureText(Localization.getText("LUMA_MENU_GAME_DONE_2"));
                x = canvas.viewX + canvas.viewWidth/2 - x/2;
                canvas.drawText(gr, Localization.getText("LUMA_MENU_GAME_DONE_2"), x, textY);
                textY += 22;
                x = canvas.measureText(Localization.getText("LUMA_MENU_GAME_DONE_3"));
                x = canvas.viewX + canvas.viewWidth/2 - x/2;
                canvas.drawText(gr, Localization.getText("LUMA_MENU_GAME_DONE_3"), x, textY);
            }
            return;
        }
    }
}
