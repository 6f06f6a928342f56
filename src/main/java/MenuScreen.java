/*
 * Builds and runs the game's text menus from one packed set of parallel arrays (commands, labels,
 * itemFlags), in which every screen owns a slice that starts at firstItem[screen] and is
 * itemCounts[screen] rows long. The constructor sizes the arrays from itemCounts and calls
 * buildScreen, which fills each slice with localized labels and command codes. showScreen then
 * picks a screen and a default row and measures the menu width. onKey moves the selection or sends
 * the chosen command on to the shared GameCanvas, and paint draws the background, images and
 * enabled rows, recording tap rectangles as it goes. Slices are packed back to back, so the counts
 * set in the constructor must equal the number of rows buildScreen writes for each screen.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuScreen
{
	/**
	 * Loads the string bundle for language index 0 to 5 (any other index loads nothing and keeps
	 * the current bundle) and then rewrites the labels and commands of every slot. Screens are
	 * packed in this order: main, options, pause, quit, more games, four help pages, speed,
	 * credits, level complete, language. When rerun after a language change, it resets only the
	 * flags of header rows and the language Cancel row, so flags that showScreen set on other rows
	 * are kept.
	 */
	public final void buildScreen (int language)
	{
		switch (language)
		{
			case 0:
				Localization.loadBundle("");
				break;
			case 1:
				Localization.loadBundle("fr-FR");
				break;
			case 2:
				Localization.loadBundle("pt-PT");
				break;
			case 3:
				Localization.loadBundle("es");
				break;
			case 4:
				Localization.loadBundle("it-IT");
				break;
			case 5:
				Localization.loadBundle("gr-GR");
				break;
		}
		
		// item is the running absolute slot, and each firstItem entry records where a screen's
		// slice begins within the shared arrays.
		int item = 0;
		firstItem[S_MAIN] = (byte)item;
		
		commands[item] = ITEM_NEW_GAME;
		labels[item] = Localization.getText("LUMA_MENU_NEW_GAME");
		item++;
		commands[item] = ITEM_LOAD_GAME;
		labels[item] = Localization.getText("LUMA_MENU_LOAD_GAME");
		item++;
		
		commands[item] = ITEM_LANGUAGE;
		labels[item] = Localization.getText("LUMA_MENU_LANGUAGE");
		item++;

		commands[item] = ITEM_OPTIONS;
		labels[item] = Localization.getText("LUMA_MENU_OPTIONS");
		item++;
		commands[item] = ITEM_HELP;
		labels[item] = Localization.getText("LUMA_MENU_HELP");
		item++;
		
		// The More Games row is added only when the option string is "ON". The constructor uses
		// the same test to give S_MAIN 7 rows instead of 6, so with the option off, Exit falls on
		// slot 5 and the options slice starts at slot 6.
		if (canvas.moreGamesOption.equals("ON"))
		{
			commands[item] = ITEM_MORE_GAMES;
			labels[item] = Localization.getText("LUMA_MENU_MORE_GAMES");
			item++;
		}
		
		commands[item] = ITEM_QUIT;
		labels[item] = Localization.getText("LUMA_MENU_EXIT");
		item++;

		// The options slice starts directly after main. Its first row is a header, which is drawn
		// but can never receive the cursor.
		firstItem[S_OPTIONS] = (byte)item;
		commands[item] = ITEM_NONE;
		labels[item]   = Localization.getText("LUMA_MENU_OPTIONS");
		itemFlags[item] = (FLAG_ENABLED | ITEM_NONSELECTABLE);
		item++;
		commands[item] = ITEM_MUSIC;
		// Toggle labels end in ':' so that paint can append the localized ON or OFF text after
		// them.
		labels[item] = Localization.getText("LUMA_MENU_MUSIC") + ':';
		item++;
		commands[item] = ITEM_SOUND;
		labels[item] = Localization.getText("LUMA_MENU_SOUND") + ':';
		item++;
		commands[item] = ITEM_DETAIL;
		labels[item] = Localization.getText("LUMA_MENU_DETAIL") + ':';
		item++;
		commands[item] = ITEM_HINTS;
		labels[item] = Localization.getText("LUMA_MENU_HINTS") + ':';
		item++;
		commands[item] = ITEM_CREDITS;
		labels[item] = Localization.getText("LUMA_MENU_CREDITS");
		item++;
		
		commands[item] = ITEM_BACK;
		labels[item] = Localization.getText("LUMA_MENU_BACK");
		item++;
		// The pause slice has five selectable rows: Continue, Help, Music, Sound and Quit Game.
		firstItem[S_PAUSE] = (byte)item;
		commands[item] = ITEM_CONTINUE;
		labels[item] = Localization.getText("LUMA_MENU_CONTINUE");
		item++;
		commands[item] = ITEM_HELP;
		labels[item] = Localization.getText("LUMA_MENU_HELP");
		item++;
		commands[item] = ITEM_MUSIC;
		labels[item] = Localization.getText("LUMA_MENU_MUSIC") + ':';
		item++;
		commands[item] = ITEM_SOUND;
		labels[item] = Localization.getText("LUMA_MENU_SOUND") + ':';
		item++;
		commands[item] = ITEM_QUIT_GAME;
		labels[item] = Localization.getText("LUMA_MENU_QUIT_GAME");
		item++;
		// In the quit confirmation, row 0 is the question, No is at row 1 and Yes at row 2. onKey
		// opens this screen with row 1 selected.
		firstItem[S_QUIT] = (byte)item;
		commands[item] = ITEM_NONE;
		labels[item] = Localization.getText("LUMA_MENU_QUIT_GAME") + '?';
		itemFlags[item] = (FLAG_ENABLED | ITEM_NONSELECTABLE);
		item++;
		commands[item] = ITEM_NO;
		labels[item] = Localization.getText("LUMA_MENU_NO");
		item++;
		commands[item] = ITEM_YES;
		labels[item] = Localization.getText("LUMA_MENU_YES");
		item++;
		
		// In the More Games confirmation, three text rows come before No (row 3) and Yes (row 4).
		// The text rows keep ITEM_NONE, so the switch in onKey ignores them.
		firstItem[S_MORE_GAMES] = (byte)item;
		commands[item] = ITEM_NONE;
		labels[item] = Localization.getText("LUMA_MENU_MORE_GAMES_CONFIRM_1");
		itemFlags[item] = (FLAG_ENABLED | ITEM_NONSELECTABLE);
		item++;
		commands[item] = ITEM_NONE;
		labels[item] = Localization.getText("LUMA_MENU_MORE_GAMES_CONFIRM_2");
		itemFlags[item] = (FLAG_ENABLED | ITEM_NONSELECTABLE);
		item++;
		commands[item] = ITEM_NONE;
		labels[item] = Localization.getText("LUMA_MENU_MORE_GAMES_CONFIRM_3");
		itemFlags[item] = (FLAG_ENABLED | ITEM_NONSELECTABLE);
		item++;
		commands[item] = ITEM_NO;
		labels[item] = Localization.getText("LUMA_MENU_NO");
		item++;
		commands[item] = ITEM_YES;
		labels[item] = Localization.getText("LUMA_MENU_YES");
		item++;
		
		// Each help page is a header, five text lines, Next and Back, giving 8 rows to match
		// itemCounts. Text rows are given no command here, so they keep the ITEM_NONE that the
		// constructor wrote.
		firstItem[S_HELP] = (byte)item;
		labels[item] = Localization.getText("LUMA_MENU_HELP");
		itemFlags[item] = (FLAG_ENABLED | ITEM_NONSELECTABLE);
		item++;
		labels[item] = Localization.getText("LUMA_MENU_HELP_11");
		itemFlags[item] = (FLAG_ENABLED | ITEM_NONSELECTABLE);
		item++;
		labels[item] = Localization.getText("LUMA_MENU_HELP_12");
		itemFlags[item] = (FLAG_ENABLED | ITEM_NONSELECTABLE);
		item++;
		labels[item] = Localization.getText("LUMA_MENU_HELP_13");
		itemFlags[item] = (FLAG_ENABLED | ITEM_NONSELECTABLE);
		item++;
		labels[item] = Localization.getText("LUMA_MENU_HELP_14");
		itemFlags[item] = (FLAG_ENABLED | ITEM_NONSELECTABLE);
		item++;
		labels[item] = Localization.getText("LUMA_MENU_HELP_15");
		itemFlags[item] = (FLAG_ENABLED | ITEM_NONSELECTABLE);
		item++;
		commands[item] = ITEM_NEXT;
		labels[item] = Localization.getText("LUMA_MENU_NEXT");
		item++;
		commands[item] = ITEM_BACK;
		labels[item] = Localization.getText("LUMA_MENU_BACK");
		item++;
		
		firstItem[S_HELP2] = (byte)item;
		labels[item] = Localization.getText("LUMA_MENU_HELP");
		itemFlags[item] = (FLAG_ENABLED | ITEM_NONSELECTABLE);
		item++;
		labels[item] = Localization.getText("LUMA_MENU_HELP_21");
		itemFlags[item] = (FLAG_ENABLED | ITEM_NONSELECTABLE);
		item++;
		labels[item] = Localization.getText("LUMA_MENU_HELP_22");
		itemFlags[item] = (FLAG_ENABLED | ITEM_NONSELECTABLE);
		item++;
		labels[item] = Localization.getText("LUMA_MENU_HELP_23");
		itemFlags[item] = (FLAG_ENABLED | ITEM_NONSELECTABLE);
		item++;
		labels[item] = Localization.getText("LUMA_MENU_HELP_24");
		itemFlags[item] = (FLAG_ENABLED | ITEM_NONSELECTABLE);
		item++;
		labels[item] = Localization.getText("LUMA_MENU_HELP_25");
		itemFlags[item] = (FLAG_ENABLED | ITEM_NONSELECTABLE);
		item++;
		commands[item] = ITEM_NEXT;
		labels[item] = Localization.getText("LUMA_MENU_NEXT");
		item++;
		commands[item] = ITEM_BACK;
		labels[item] = Localization.getText("LUMA_MENU_BACK");
		item++;
		
		firstItem[S_HELP3] = (byte)item;
		labels[item] = Localization.getText("LUMA_MENU_HELP");
		itemFlags[item] = (FLAG_ENABLED | ITEM_NONSELECTABLE);
		item++;
		labels[item] = Localization.getText("LUMA_MENU_HELP_31");
		itemFlags[item] = (FLAG_ENABLED | ITEM_NONSELECTABLE);
		item++;
		labels[item] = Localization.getText("LUMA_MENU_HELP_32");
		itemFlags[item] = (FLAG_ENABLED | ITEM_NONSELECTABLE);
		item++;
		labels[item] = Localization.getText("LUMA_MENU_HELP_33");
		itemFlags[item] = (FLAG_ENABLED | ITEM_NONSELECTABLE);
		item++;
		labels[item] = Localization.getText("LUMA_MENU_HELP_34");
		itemFlags[item] = (FLAG_ENABLED | ITEM_NONSELECTABLE);
		item++;
		labels[item] = Localization.getText("LUMA_MENU_HELP_35");
		itemFlags[item] = (FLAG_ENABLED | ITEM_NONSELECTABLE);
		item++;
		commands[item] = ITEM_NEXT;
		labels[item] = Localization.getText("LUMA_MENU_NEXT");
		item++;
		commands[item] = ITEM_BACK;
		labels[item] = Localization.getText("LUMA_MENU_BACK");
		item++;
		
		firstItem[S_HELP4] = (byte)item;
		labels[item] = Localization.getText("LUMA_MENU_HELP");
		itemFlags[item] = (FLAG_ENABLED | ITEM_NONSELECTABLE);
		item++;
		labels[item] = Localization.getText("LUMA_MENU_HELP_41");
		itemFlags[item] = (FLAG_ENABLED | ITEM_NONSELECTABLE);
		item++;
		labels[item] = Localization.getText("LUMA_MENU_HELP_42");
		itemFlags[item] = (FLAG_ENABLED | ITEM_NONSELECTABLE);
		item++;
		labels[item] = Localization.getText("LUMA_MENU_HELP_43");
		itemFlags[item] = (FLAG_ENABLED | ITEM_NONSELECTABLE);
		item++;
		labels[item] = Localization.getText("LUMA_MENU_HELP_44");
		itemFlags[item] = (FLAG_ENABLED | ITEM_NONSELECTABLE);
		item++;
		labels[item] = Localization.getText("LUMA_MENU_HELP_45");
		itemFlags[item] = (FLAG_ENABLED | ITEM_NONSELECTABLE);
		item++;
		commands[item] = ITEM_NEXT;
		labels[item] = Localization.getText("LUMA_MENU_NEXT");
		item++;
		commands[item] = ITEM_BACK;
		labels[item] = Localization.getText("LUMA_MENU_BACK");
		item++;
		
		// The speed picker is a header, then Slow, Normal and Fast (which start a game) and
		// Cancel.
		firstItem[S_SPEED] = (byte)item;
		commands[item] = ITEM_NONE;
		labels[item] = Localization.getText("LUMA_MENU_SPEED");
		itemFlags[item] = (FLAG_ENABLED | ITEM_NONSELECTABLE);
		item++;
		commands[item] = ITEM_SLOW;
		labels[item] = Localization.getText("LUMA_MENU_SLOW");
		item++;
		commands[item] = ITEM_NORMAL;
		labels[item] = Localization.getText("LUMA_MENU_NORMAL");
		item++;
		commands[item] = ITEM_FAST;
		labels[item] = Localization.getText("LUMA_MENU_FAST");
		item++;
		commands[item] = ITEM_CANCEL;
		labels[item] = Localization.getText("LUMA_MENU_CANCEL");
		item++;
		
		firstItem[S_CREDITS] = (byte)item;
		commands[item] = ITEM_NONE;
		labels[item] = Localization.getText("LUMA_MENU_CREDITS");
		itemFlags[item] = (FLAG_ENABLED | ITEM_NONSELECTABLE);
		item++;
		commands[item] = ITEM_NONE;
		// The credits address is a fixed string and is not looked up in the bundle.
		labels[item] = "WWW.NORTHWIND.EXAMPLE";
		itemFlags[item] = (FLAG_ENABLED | ITEM_NONSELECTABLE);
		item++;
		commands[item] = ITEM_BACK;
		labels[item] = Localization.getText("LUMA_MENU_BACK");
		item++;
		
		// The level complete screen has a single Next row. Its message text is drawn by paint, not
		// held in the slice.
		firstItem[S_LEVEL_COMPLETE] = (byte)item;
		commands[item] = ITEM_NEXT;
		labels[item] = Localization.getText("LUMA_MENU_NEXT");
		item++;
		
		// maxWidth is reset so that only the six language names are measured. paint uses half of
		// it to line up the flag icons in one column.
		maxWidth = 0;
		firstItem[S_LANGUAGE] = (byte)item;
		for (int i = 0; i < 6; i++)
		{
			// The command encodes the language index as ITEM_SELECT_LANGUAGE + i, so commands 21
			// to 26 stand for languages 0 to 5. ITEM_MORE_GAMES is 30 and stays outside this
			// range.
			commands[item] = (byte)(ITEM_SELECT_LANGUAGE + i);
			labels[item] = GameCanvas.languageNames[i];
			int tw;
			if ((tw = canvas.textWidth(labels[item])) > maxWidth)
				maxWidth = tw;
			item++;
		}
		commands[item] = ITEM_BACK;
		// The Cancel row of the language picker is sent as ITEM_BACK and is reset to hidden on
		// every build. showScreen decides whether to reveal it.
		labels[item] = Localization.getText("LUMA_MENU_CANCEL");
		// hidden
		itemFlags[item] = 0;
	}
	
	/**
	 * Makes screen the active screen with the given row index (relative to the slice) selected,
	 * without checking that the row can be selected. For S_NONE it only clears the hit list and
	 * stops. Otherwise it updates screen-specific flags and recomputes menuWidth from the rows
	 * that are drawn.
	 */
	public final void showScreen (byte screen, byte selected)
	{
		hitCount = 0;
		this.screen = screen;
		if (this.screen == S_NONE)
			return;
		
		if (this.screen == S_MAIN)
		{
			// The Load Game row (slot +1 of main) is shown only when a save exists. Setting its
			// flags to 0 clears both bits, so paint skips it and onKey's search passes over it.
			if (canvas != null && canvas.hasSavedGame)
				itemFlags[firstItem[S_MAIN] + 1] = (FLAG_ENABLED | ITEM_SELECTABLE);
			else
				itemFlags[firstItem[S_MAIN] + 1] = 0;
			
			if (canvas != null)
				canvas.setRunning(false);
			// Before the intro ends, the title's slide starts with the image centered vertically.
			// For example, a screenHeight of 208 and a title 60 high give slideY = 104 - 30 = 74.
			if (firstDraw)
			{
				int y = 0;
				if (canvas != null)
				{
					if (canvas.images[10] != null)
						y = canvas.screenHeight / 2 - canvas.images[10].getHeight() / 2;
					else
						y = canvas.screenHeight / 2;
				}
				slideY = y;
			}
		}
		else if (this.screen == S_LANGUAGE)
		{
			// The language picker's Cancel row (slice row 6) is offered only after the first draw,
			// so on the first run a language has to be chosen.
			if (!firstDraw)
				itemFlags[firstItem[S_LANGUAGE] + 6] = (FLAG_ENABLED | ITEM_SELECTABLE);
			else
				itemFlags[firstItem[S_LANGUAGE] + 6] = 0;
		}
		
		this.selected = selected;
		
		menuWidth = 0;
		int i;
		
		for (i = 0; i < itemCounts[this.screen]; i++)
		{
			int rowWidth;
			byte item = (byte)(firstItem[this.screen] + i);
			
			if ((itemFlags[item] & FLAG_ENABLED) == 0)
				continue;
			
			// Toggle rows are measured with "OFF" appended, standing in for the state text that
			// paint adds after the label.
			if (commands[item] == ITEM_SOUND || commands[item] == ITEM_MUSIC || commands[item] == ITEM_HINTS)
				rowWidth = canvas.textWidth(labels[item] + "OFF");
			else
				rowWidth = canvas.textWidth(labels[item]);
			
			// A selectable row reserves 45 extra pixels (8 + 37) for the cursor, while other rows
			// add only 8. For example, a selectable label 60 wide counts as 105, and menuWidth
			// becomes the largest such value.
			if ((itemFlags[item] & ITEM_SELECTABLE) != 0)
				rowWidth += 8 + (7 + 30);
			else
				rowWidth += 8;
			
			if (menuWidth < rowWidth)
				menuWidth = rowWidth;
		}
		// Pending keys are cleared so that input left over from the previous screen does not act
		// on the new one, and a repaint is flagged.
		if (canvas != null)
		{
			canvas.clearKeys();
			canvas.repaintNeeded = true;
		}
	}

	/**
	 * Handles one input step, with up/down taking priority over action. Input is ignored without a
	 * canvas, and on the level complete screen while endDelay is still positive.
	 */
	public final void onKey (boolean up, boolean down, boolean action)
	{
		int prev = selected;
		
		if (canvas == null || (screen == S_LEVEL_COMPLETE && canvas.endDelay > 0))
			return;
		
		// the first key press only finishes the intro slide
		if (firstDraw && screen != S_LANGUAGE)
		{
			// The resting title position recorded by paint becomes the slide position, which ends
			// the slide at once.
			slideY = savedY;
			firstDraw = false;
			return;
		}
		
		if (up || down)
		{
			// Steps in the chosen direction, wrapping at both ends, until it reaches a row that is
			// both drawn and selectable. For example, on a 6-row main menu with row 0 selected,
			// pressing up gives -1, which wraps to row 5 (Exit); that row is selectable, so the
			// method returns.
			byte dir = up ? (byte)-1 : (byte)1;
			for (selected += dir; ; selected += dir)
			{
				if (selected < 0)
					selected = (byte)(itemCounts[screen] - 1);
				else
					if (selected >= itemCounts[screen])
						selected = 0;
				
				byte item = (byte)(firstItem[screen] + selected);
				if ((itemFlags[item] & FLAG_ENABLED) != 0 && (itemFlags[item] & ITEM_SELECTABLE) != 0)
					return;
				
				// The search stops after a full lap, so a screen with no selectable row ends with
				// the selection back where it started.
				if (selected == prev)
					break;
			}
			
			if (selected < 0)
				selected = (byte)(itemCounts[screen] - 1);
			else
				if (selected >= itemCounts[screen])
					selected = 0;
		}
		else if (action && selected >= 0)
		{
			// Language rows occupy slice rows 0 to 5, so the selected row index is itself the new
			// language index passed to buildScreen.
			if (commands[firstItem[screen] + selected] >= ITEM_SELECT_LANGUAGE && commands[firstItem[screen] + selected] <= ITEM_SELECT_LANGUAGE + 5)
			{
				canvas.language = selected;
				buildScreen(canvas.language);
				
				// During the first-run picker, choosing a language moves the canvas to state 2.
				// Later, the choice returns to the main menu.
				if (firstDraw)
					canvas.setState(2);
				else
					showScreen(S_MAIN, (byte)0);
				return;
			}
			
			switch (commands[firstItem[screen] + selected])
			{
				// On the More Games screen, Yes asks the MIDlet to open moreGamesUrl through
				// platformRequest, prints any exception, and then exits whether or not the request
				// worked. On the quit confirmation, Yes stops audio and sets canvas state 2.
				case ITEM_YES:
					if (screen == S_MORE_GAMES)
					{
						try
						{
							canvas.midlet.platformRequest(canvas.moreGamesUrl);
						}
						catch (Exception e)
						{
							System.out.println("Exception " + e);
						}
						canvas.midlet.WannaExitGame();
					}
					else
					{
						if (canvas.audio != null)
							canvas.audio.stop(true, true);
						canvas.setState(2);
					}
					return;

				// No from More Games sets state 2; No from the quit confirmation returns to pause.
				case ITEM_NO:
					if (screen == S_MORE_GAMES)
						canvas.setState(2);
					else
						showScreen(S_PAUSE, (byte)0);
					return;

				case ITEM_QUIT:
					canvas.midlet.WannaExitGame();
					return;

				case ITEM_QUIT_GAME:
					// Opens the quit confirmation with No (row 1) preselected; the More Games
					// confirmation below likewise opens on No (row 3).
					showScreen(S_QUIT, (byte)1);
					return;
					
				case ITEM_MORE_GAMES:
					showScreen(S_MORE_GAMES, (byte)3);
					return;
					
				case ITEM_HELP:
					// Help opens with Next preselected: itemCounts[S_HELP] - 2 = 6.
					showScreen(S_HELP, (byte)(itemCounts[S_HELP] - 2));
					return;

				// Turning sound off calls stop(true, false). Turning it on calls stop(false, true)
				// when music is enabled. This code starts music only when sound is off.
				case ITEM_SOUND:
					canvas.soundOn = !canvas.soundOn;
					if (!canvas.soundOn)
					{
						if (canvas.audio != null)
							canvas.audio.stop(true, false);
					}
					else
					{
						if (canvas.musicOn && canvas.audio != null)
							canvas.audio.stop(false, true);
					}
					return;

				// Music is started again only when it was just enabled, sound is off and the
				// canvas is in state 4. In every other case with audio present, stop(false, true)
				// is called.
				case ITEM_MUSIC:
					canvas.musicOn = !canvas.musicOn;
					if (canvas.audio != null)
					{
						if (canvas.musicOn && !canvas.soundOn)
						{
							if (canvas.state == 4)
								canvas.startMusic(true);
						}
						else
							canvas.audio.stop(false, true);
					}
					return;
					
				// Cycles the detail level through 0 to 3, or 0 to 4 when fullDetail is set. For
				// example, with fullDetail false, level 3 becomes 4 and is then reset to 0.
				case ITEM_DETAIL:
					canvas.detailLevel++;
					if (!canvas.fullDetail && canvas.detailLevel >= 4)
						canvas.detailLevel = 0;
					else
						if (canvas.detailLevel >= 5)
							canvas.detailLevel = 0;
					return;
					
				case ITEM_HINTS:
					canvas.hintsOn = !canvas.hintsOn;
					return;

				case ITEM_OPTIONS:
					showScreen(S_OPTIONS, (byte)1);
					return;
				// Each speed row stores 0, 1 or 2 in canvas.speed before starting the game.
				case ITEM_SLOW:
					canvas.speed = 0;
					canvas.startGame();
					return;
				case ITEM_NORMAL:
					canvas.speed = 1;
					canvas.startGame();
					return;
				case ITEM_FAST:
					canvas.speed = 2;
					canvas.startGame();
					return;
				case ITEM_CREDITS:
					showScreen(S_CREDITS, (byte)2);
					return;

				case ITEM_NEW_GAME:
					showScreen(S_SPEED, (byte)1);
					return;
				// A failed or impossible load clears hasSavedGame and returns to state 2, so the
				// Load row is hidden the next time main is shown.
				case ITEM_LOAD_GAME:
					if (canvas != null && canvas.hasSavedGame && canvas.loadGame(false))
					{
						canvas.startLevel(canvas.level);
						return;
					}
					if (canvas != null)
					{
						canvas.hasSavedGame = false;
						canvas.setState(2);
					}
					break;
				// Resumes by setting state 3. Music is restarted only when sound is off, music is
				// on and no music player exists; with both sound and music on, audio is stopped
				// instead.
				case ITEM_CONTINUE:
					canvas.setState(3);
					if (!canvas.soundOn && canvas.musicOn && canvas.audio != null && canvas.audio.musicPlayer == null)
						canvas.startMusic(true);
					else
						if (canvas.soundOn && canvas.musicOn && canvas.audio != null)
							canvas.audio.stop(true, true);
					return;

				case ITEM_LANGUAGE:
					// Opens the language picker with the current language's row selected, since
					// the row index equals the language index.
					showScreen(S_LANGUAGE, canvas.language);
					return;

				// Back walks one help page backwards with that page's Back row (count - 1)
				// preselected. From the first page it leaves help, going to main in state 2 and to
				// pause otherwise. Credits return to options, and options or language return to
				// main.
				case ITEM_BACK:
					if (screen == S_HELP)
					{
						if (canvas.state == 2)
							showScreen(S_MAIN, (byte)0);
						else
							showScreen(S_PAUSE, (byte)0);
					}
					else if (screen == S_HELP2)
						showScreen(S_HELP, (byte)(itemCounts[S_HELP] - 1));
					else if (screen == S_HELP3)
						showScreen(S_HELP2, (byte)(itemCounts[S_HELP2] - 1));
					else if (screen == S_HELP4)
						showScreen(S_HELP3, (byte)(itemCounts[S_HELP3] - 1));
					else if (screen == S_CREDITS)
						showScreen(S_OPTIONS, (byte)1);
					else if (screen == S_OPTIONS || screen == S_LANGUAGE)
						showScreen(S_MAIN, (byte)0);
					break;

				case ITEM_CANCEL:
					showScreen(S_MAIN, (byte)0);
					return;
				// Next moves forward through the help pages, preselecting Next (count - 2) on
				// each. Leaving the last page goes to main in state 2 and to pause otherwise.
				case ITEM_NEXT:
					if (screen == S_HELP4)
					{
						if (canvas.state == 2)
							showScreen(S_MAIN, (byte)0);
						else
							showScreen(S_PAUSE, (byte)0);
					}
					else if (screen == S_HELP)
						showScreen(S_HELP2, (byte)(itemCounts[S_HELP2] - 2));
					else if (screen == S_HELP2)
						showScreen(S_HELP3, (byte)(itemCounts[S_HELP3] - 2));
					else if (screen == S_HELP3)
						showScreen(S_HELP4, (byte)(itemCounts[S_HELP4] - 2));
					else
						if (screen == S_LEVEL_COMPLETE)
						{
							// When speed is above 2, the save is cleared and the canvas returns to
							// state 2 instead of starting another level.
							if (canvas.speed > 2)
							{
								canvas.hasSavedGame = false;
								canvas.setState(2);
							}
							else
							{
								// advancing is true only for the duration of the startLevel call.
								canvas.advancing = true;
								canvas.startLevel(canvas.level);
								canvas.advancing = false;
							}
						}
					break;
			}
		}
	}
	
	/**
	 * Draws the active screen with x as the horizontal center and y as the intended vertical
	 * center of the row block. menuTop is first derived from y and then moved to fit the images.
	 * The fields below serve as scratch values, and tmp, row and col take different meanings in
	 * different steps.
	 */
	public final void paint (Graphics g, int x, int y)
	{
		if (g == null || screen == S_NONE)
			return;
		for (visibleCount = 0, itemIndex = 0; itemIndex < itemCounts[screen]; itemIndex++)
		{
			itemSlot = (byte)(firstItem[screen] + itemIndex);
			if ((itemFlags[itemSlot] & FLAG_ENABLED) != 0)
				visibleCount++;
		}
		// Each drawn row is 14 pixels high. For example, 5 enabled rows give a menuHeight of 70;
		// with y = 100, menuTop is 65, and it is never allowed above 8.
		menuHeight = visibleCount * 14;
		menuTop = y - (menuHeight / 2);
		if (menuTop < 8)
			menuTop = 8;
		
		// A panel of menuWidth × menuHeight, centered horizontally and starting 4 pixels above the
		// first row, is drawn for pause and quit, and for help pages while the canvas is in state
		// 4.
		if (screen == S_PAUSE || screen == S_QUIT || ((screen == S_HELP || screen == S_HELP2 || screen == S_HELP3 || screen == S_HELP4) && canvas.state == 4))
			GameCanvas.drawPanel(g, canvas.screenWidth / 2 - menuWidth / 2, menuTop - 4, menuWidth, menuHeight);
		
		// tile the background image over the whole screen
		if (canvas.images[4] != null)
		{
			// The tile counts round up so that partial tiles cover the edges. For example, a
			// 176-wide screen with 32-wide tiles gives 5 with a remainder of 16, so 6 columns.
			tilesX = canvas.screenWidth / canvas.images[4].getWidth();
			tilesY = canvas.screenHeight / canvas.images[4].getHeight();
			
			if ((canvas.screenWidth % canvas.images[4].getWidth()) != 0)
				tilesX++;
			if ((canvas.screenHeight % canvas.images[4].getHeight()) != 0)
				tilesY++;
			viewX = 0;
			viewY = 0;
			
			for (row = 0; row < tilesY; row++)
			{
				viewX = 0;
				for (col = 0; col < tilesX; col++)
				{
					g.setClip(viewX, viewY, canvas.images[4].getWidth(), canvas.images[4].getHeight());
					g.drawImage(canvas.images[4], viewX, viewY, 0x14);
					viewX += canvas.images[4].getWidth();
				}
				viewY += canvas.images[4].getHeight();
			}
		}

		if (screen == S_MAIN || screen == S_LEVEL_COMPLETE)
		{
			if (canvas.images[5] != null)
			{
				viewX = canvas.screenWidth / 2 - canvas.images[5].getWidth() / 2;
				if (screen == S_MAIN)
				{
					// The bottom image sits 14 pixels (8 + 4 + 2) above the screen bottom.
					viewY = canvas.screenHeight - canvas.images[5].getHeight() - 8 - 4 - 2;
					// When the row block would come within 8 pixels of that image, y is moved up.
					// For example, with y = 150, menuHeight 84, screenHeight 208 and an image 40
					// high: the image top is 154 and the limit is 146; the block bottom of 192
					// gives a shift of 46, so y = 104 and menuTop = 62.
					if (y + menuHeight / 2 >= (viewY - 8))
					{
						y -= (y + menuHeight / 2) - (viewY - 8);
						menuTop = y - (menuHeight / 2);
					}
				}
				else
				{
					// On level complete, the image is centered and moved down 19 pixels, and the
					// rows start 8 pixels below it, but never lower than screenHeight - 16.
					viewY = canvas.screenHeight / 2 - canvas.images[5].getHeight() / 2;
					viewY += 19;
					menuTop = viewY + canvas.images[5].getHeight() + 8;
					if (menuTop > canvas.screenHeight - 16)
						menuTop = canvas.screenHeight - 16;
				}
				g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
				g.drawImage(canvas.images[5], viewX, viewY, 0x14);
			}
			else if (screen == S_LEVEL_COMPLETE && canvas.images[5] == null)
			{
				// Without that image, the Next row is placed below the center of the canvas area,
				// by 18 pixels for speeds up to 2 and by 23 pixels above that, capped at
				// screenHeight - 16.
				if (canvas.speed <= 2)
				{
					menuTop = 36;
					menuTop = canvas.areaY + canvas.areaHeight / 2 + menuTop / 2;
				}
				else
				{
					menuTop = 46;
					menuTop = canvas.areaY + canvas.areaHeight / 2 + menuTop / 2;
				}
				if (menuTop > canvas.screenHeight - 16)
					menuTop = canvas.screenHeight - 16;
			}

			if (screen == S_MAIN && canvas.images[10] != null)
			{
				tmp = canvas.images[10].getWidth();
				viewX = x - tmp / 2;
				// row is the lowest title top that still leaves 8 pixels above the row block.
				// viewY is the title centered in the space above the block, then clamped between 8
				// and row.
				row = y - (menuHeight / 2) - canvas.images[10].getHeight() - 8;
				viewY = (y - (menuHeight / 2)) / 2 - canvas.images[10].getHeight() / 2;
				
				if (viewY > row)
					viewY = row;
				if (viewY < 8)
					viewY = 8;
				
				// With a bottom image, the row block is re-centered between the title's bottom and
				// the bottom image's top, shifted 4 pixels down, and never less than 4 pixels
				// below the title.
				if (canvas.images[5] != null)
				{
					col = viewY + canvas.images[10].getHeight();
					row = canvas.screenHeight - canvas.images[5].getHeight() - 8 - 4 - 2;
					row = col + (row - col) / 2;
					menuTop = row - menuHeight / 2 + 4;
					if (menuTop < col + 4)
						menuTop = col + 4;
				}

				// While the intro runs, the title's resting top goes into savedY for onKey, and
				// the title is drawn at slideY instead.
				if (firstDraw)
				{
					savedY = viewY;
					viewY = slideY;
				}
				g.setClip(viewX, viewY, tmp, canvas.images[10].getHeight());
				g.drawImage(canvas.images[10], viewX, viewY, 0x14);
			}
			else
			{
				// When no title is drawn, the intro slide is skipped at once.
				slideY = savedY;
				firstDraw = false;
			}
		}
		
		if (screen == S_LEVEL_COMPLETE && canvas.endDelay > 0)
			return;
		// The tap rectangles are rebuilt on every paint from the rows actually drawn.
		hitCount = 0;
		y = menuTop;
		
		// While the intro slide runs, no rows are drawn, except on the language picker.
		if (!firstDraw || screen == S_LANGUAGE)
		{
			for (itemIndex = 0; itemIndex < itemCounts[screen]; itemIndex++)
			{
				itemSlot = (byte)(firstItem[screen] + itemIndex);
				
				if ((itemFlags[itemSlot] & FLAG_ENABLED) == 0)
					continue;
				
				if (commands[itemSlot] == ITEM_SOUND)
				{
					if (canvas.soundOn)
					{
						tmp = canvas.textWidth(labels[itemSlot] + Localization.getText("LUMA_MENU_ON"));
						viewX = x - tmp / 2;
						canvas.drawText(g, labels[itemSlot] + Localization.getText("LUMA_MENU_ON"), viewX, y);
					}
					else
					{
						tmp = canvas.textWidth(labels[itemSlot] + Localization.getText("LUMA_MENU_OFF"));
						viewX = x - tmp / 2;
						canvas.drawText(g, labels[itemSlot] + Localization.getText("LUMA_MENU_OFF"), viewX, y);
					}
				}
				else if (commands[itemSlot] == ITEM_MUSIC)
				{
					if (canvas.musicOn)
					{
						tmp = canvas.textWidth(labels[itemSlot] + Localization.getText("LUMA_MENU_ON"));
						viewX = x - tmp / 2;
						canvas.drawText(g, labels[itemSlot] + Localization.getText("LUMA_MENU_ON"), viewX, y);
					}
					else
					{
						tmp = canvas.textWidth(labels[itemSlot] + Localization.getText("LUMA_MENU_OFF"));
						viewX = x - tmp / 2;
						canvas.drawText(g, labels[itemSlot] + Localization.getText("LUMA_MENU_OFF"), viewX, y);
					}
				}
				else if (commands[itemSlot] == ITEM_DETAIL)
				{
					// The detail row is centered as if five characters followed the label. One 5×8
					// bar, cut from images[3] starting 20 pixels in, is drawn for each level from
					// 0 to detailLevel, with the bars 6 pixels apart.
					tmp = canvas.textWidth(labels[itemSlot] + "IIIII");
					viewX = x - tmp / 2;
					canvas.drawText(g, labels[itemSlot], viewX, y);
					
					if (canvas.images[3] != null)
					{
						// From here on, tmp is the width of the bare label, so the tap box covers
						// the label only when the bar image exists.
						tmp = canvas.textWidth(labels[itemSlot]);
						
						// one bar per detail level
						row = viewX + tmp + 1;
						for (col = 0; col <= canvas.detailLevel; col++)
						{
							g.setClip(row, y, 5, 8);
							g.drawImage(canvas.images[3], row - 20, y, 0x14);
							row += 6;
						}
					}
				}
				else if (commands[itemSlot] == ITEM_HINTS)
				{
					if (canvas.hintsOn)
					{
						tmp = canvas.textWidth(labels[itemSlot] + Localization.getText("LUMA_MENU_ON"));
						viewX = x - tmp / 2;
						canvas.drawText(g, labels[itemSlot] + Localization.getText("LUMA_MENU_ON"), viewX, y);
					}
					else
					{
						tmp = canvas.textWidth(labels[itemSlot] + Localization.getText("LUMA_MENU_OFF"));
						viewX = x - tmp / 2;
						canvas.drawText(g, labels[itemSlot] + Localization.getText("LUMA_MENU_OFF"), viewX, y);
					}
				}
				else if (commands[itemSlot] == ITEM_LANGUAGE || (commands[itemSlot] >= ITEM_SELECT_LANGUAGE && commands[itemSlot] <= ITEM_SELECT_LANGUAGE + 5))
				{
					tmp = canvas.textWidth(labels[itemSlot]);
					viewX = x - tmp / 2;
					canvas.drawText(g, labels[itemSlot], viewX, y);
					
					// The Language row shows the current language's flag right after its label.
					// Picker rows show their own flag at x + maxWidth/2, so that all flags form
					// one column.
					if (commands[itemSlot] == ITEM_LANGUAGE)
					{
						iconIndex = canvas.language;
						iconX = viewX + tmp;
					}
					else
					{
						iconIndex = (itemSlot - firstItem[screen]);
						iconX = x + maxWidth / 2;
					}
					// flag icon taken from a strip of 18 pixel wide frames
					if (canvas.images[11] != null && iconIndex >= 0 && iconIndex < 6)
					{
						// The clip exposes a single 18×12 frame, and drawing the strip shifted
						// left by iconIndex × 18 brings that frame under the clip.
						g.setClip(iconX + 4, y - 3, 18, 12);
						g.drawImage(canvas.images[11], iconX + 4 - iconIndex * 18, y - 3, 0x14);
					}
				}
				else
				{
					tmp = canvas.textWidth(labels[itemSlot]);
					viewX = x - tmp / 2;
					
					// On screens whose row 0 is a header (options, quit, help, speed, credits),
					// that row gets a rounded highlight behind it, 7 pixels wider on each side.
					if (screen != S_MAIN && screen != S_PAUSE && screen != S_LEVEL_COMPLETE && screen != S_LANGUAGE && screen != S_MORE_GAMES && itemIndex == 0)
					{
						g.setColor(0xFF88DDFF);
						g.setClip(viewX - 7, y - 3, tmp + 14, 14);
						g.fillRoundRect(viewX - 7, y - 3, tmp + 14, 14, 21, 9);
					}
					canvas.drawText(g, labels[itemSlot], viewX, y);
				}
				
				// Only the first 7 selectable rows get a box, stored with their row index within
				// the slice. For example, viewX 50, tmp 40 and y 60 give a box from (48, 58) to
				// (92, 70).
				if (hitCount < 7 && (itemFlags[itemSlot] & FLAG_ENABLED) != 0 && (itemFlags[itemSlot] & ITEM_SELECTABLE) != 0)
				{
					hitItems[hitCount] = itemIndex;
					hitLeft[hitCount] = viewX - 2;
					hitTop[hitCount] = y - 2;
					hitRight[hitCount] = viewX + tmp + 2;
					hitBottom[hitCount] = y + 8 + 2;
					hitCount++;
				}
				// The cursor is a 20×14 cut from images[3], drawn 23 pixels left of the text and 3
				// pixels above the row.
				if (selected == itemIndex && canvas.images[3] != null && (itemFlags[itemSlot] & ITEM_SELECTABLE) != 0)
				{
					viewX = viewX - 8 - 15;
					viewY = y + 4 - 7;
					g.setClip(viewX, viewY, 20, 14);
					g.drawImage(canvas.images[3], viewX, viewY, 0x14);
				}
				y += 14;
			}
		}
		if (screen == S_MAIN)
		{
			// The footer text is drawn 12 pixels above the screen bottom, but never above the y
			// just past the last row.
			tmp = canvas.textWidth("NORTHWIND GAMES 2009");
			viewX = x - tmp / 2;
			viewY = canvas.screenHeight - 8 - 4;
			if (viewY < y) viewY = y;
			canvas.drawText(g, "NORTHWIND GAMES 2009", viewX, viewY);
		}
		else if (screen == S_LEVEL_COMPLETE && canvas.endDelay <= 0)
		{
			int lineY;
			// The message is three 10-pixel lines for speeds up to 2 and four lines above that.
			// With an image, it starts 40 pixels (or 50) above the image's top plus the same
			// 19-pixel offset. Without one, it is centered on the area: for example, areaY 20 and
			// areaHeight 160 give 100 - 15 = 85.
			if (canvas.speed <= 2)
			{
				if (canvas.images[5] != null)
				{
					lineY = canvas.screenHeight / 2 - canvas.images[5].getHeight() / 2 - 40;
					lineY += 19;
				}
				else
					lineY = canvas.areaY + canvas.areaHeight / 2 - 3 * 10 / 2;
				
				viewX = canvas.textWidth(Localization.getText("LUMA_MENU_WELL_DONE"));
				viewX = canvas.areaX + canvas.areaWidth / 2 - viewX / 2;
				canvas.drawText(g, Localization.getText("LUMA_MENU_WELL_DONE"), viewX, lineY);
				lineY += 10;
				
				viewX = canvas.textWidth(Localization.getText("LUMA_MENU_TRY_NEXT_1"));
				viewX = canvas.areaX + canvas.areaWidth / 2 - viewX / 2;
				canvas.drawText(g, Localization.getText("LUMA_MENU_TRY_NEXT_1"), viewX, lineY);
				lineY += 10;
				
				viewX = canvas.textWidth(Localization.getText("LUMA_MENU_TRY_NEXT_2"));
				viewX = canvas.areaX + canvas.areaWidth / 2 - viewX / 2;
				canvas.drawText(g, Localization.getText("LUMA_MENU_TRY_NEXT_2"), viewX, lineY);
			}
			else
			{
				if (canvas.images[5] != null)
				{
					lineY = canvas.screenHeight / 2 - canvas.images[5].getHeight() / 2 - 50;
					lineY += 19;
				}
				else
					lineY = canvas.areaY + canvas.areaHeight / 2 - 4 * 10 / 2;
				viewX = canvas.textWidth(Localization.getText("LUMA_MENU_WELL_DONE"));
				viewX = canvas.areaX + canvas.areaWidth / 2 - viewX / 2;
				canvas.drawText(g, Localization.getText("LUMA_MENU_WELL_DONE"), viewX, lineY);
				lineY += 10;
				
				viewX = canvas.textWidth(Localization.getText("LUMA_MENU_GAME_DONE_1"));
				viewX = canvas.areaX + canvas.areaWidth / 2 - viewX / 2;
				canvas.drawText(g, Localization.getText("LUMA_MENU_GAME_DONE_1"), viewX, lineY);
				lineY += 10;
				
				viewX = canvas.textWidth(Localization.getText("LUMA_MENU_GAME_DONE_2"));
				viewX = canvas.areaX + canvas.areaWidth / 2 - viewX / 2;
				canvas.drawText(g, Localization.getText("LUMA_MENU_GAME_DONE_2"), viewX, lineY);
				lineY += 10;
				
				viewX = canvas.textWidth(Localization.getText("LUMA_MENU_GAME_DONE_3"));
				viewX = canvas.areaX + canvas.areaWidth / 2 - viewX / 2;
				canvas.drawText(g, Localization.getText("LUMA_MENU_GAME_DONE_3"), viewX, lineY);
			}
		}
	}
	
	/**
	 * Drops every array and the canvas reference and requests a collection. Afterwards,
	 * showScreen, onKey and paint would dereference null fields, so the object must not be used
	 * again.
	 */
	public final void release()
	{
		canvas = null;
		itemCounts = null;
		firstItem = null;
		commands = null;
		labels = null;
		itemFlags = null;
		hitItems = null;
		hitLeft = null;
		hitTop = null;
		hitRight = null;
		hitBottom = null;
		System.gc();
	}
	
	/**
	 * This is the shared game canvas whose state, audio, options and images the menu reads and
	 * changes. The constructor and most command branches use it without a null check.
	 */
	public GameCanvas canvas;
	
	/**
	 * Screen ids index itemCounts and firstItem. S_NONE has no rows, and NUM_MENU_SCREENS sizes
	 * both arrays.
	 */
	public static final byte S_NONE = 0;
	private static final byte S_MAIN = 1;
	private static final byte S_PAUSE = 2;
	private static final byte S_QUIT = 3;
	private static final byte S_HELP = 4;
	private static final byte S_HELP2 = 5;
	private static final byte S_HELP3 = 6;
	private static final byte S_HELP4 = 7;
	private static final byte S_SPEED = 8;
	private static final byte S_CREDITS = 9;
	private static final byte S_OPTIONS = 10;
	private static final byte S_LEVEL_COMPLETE = 11;
	private static final byte S_LANGUAGE = 12;
	private static final byte S_MORE_GAMES = 13;
	private static final byte NUM_MENU_SCREENS = 14;
	
	public byte screen;
	/**
	 * The selection is a row index within the active slice, not an absolute slot.
	 */
	public byte selected; 
	public byte[] itemCounts = new byte[NUM_MENU_SCREENS]; 
	/**
	 * Slot indices are stored in bytes, so the packed total must stay within 127. It is currently
	 * 75 with More Games and 74 without.
	 */
	public byte[] firstItem = new byte[NUM_MENU_SCREENS]; 
	public byte[] commands; 
	public String[] labels; 
	// item is drawn
	private static final byte FLAG_ENABLED = 0x2; 
	// item can be chosen
	private static final byte ITEM_SELECTABLE = 0x1;
	/**
	 * Combined with FLAG_ENABLED, this gives 2: drawn but not selectable.
	 */
	private static final byte ITEM_NONSELECTABLE = 0x0; 
	/**
	 * For each slot, 0 means hidden, 2 means shown only, and 3 means shown and selectable.
	 */
	public byte[] itemFlags; 
	
	private static final byte ITEM_NEW_GAME = 0;
	private static final byte ITEM_LOAD_GAME = 1;
	private static final byte ITEM_HELP = 2;
	private static final byte ITEM_SOUND = 3;
	private static final byte ITEM_QUIT = 4;
	private static final byte ITEM_CONTINUE = 5;
	private static final byte ITEM_QUIT_GAME = 6;
	private static final byte ITEM_YES = 7;
	private static final byte ITEM_NO = 8;
	private static final byte ITEM_BACK = 9;
	private static final byte ITEM_SLOW = 10;
	private static final byte ITEM_NORMAL = 11;
	private static final byte ITEM_FAST = 12;
	private static final byte ITEM_CANCEL = 13;
	private static final byte ITEM_NEXT = 14;
	private static final byte ITEM_MUSIC = 15;
	private static final byte ITEM_DETAIL = 16;
	private static final byte ITEM_CREDITS = 17;
	private static final byte ITEM_HINTS = 18;
	private static final byte ITEM_OPTIONS = 19;
	private static final byte ITEM_LANGUAGE = 20;
	/**
	 * Codes 21 to 26 are reserved for the six language rows, which is why ITEM_MORE_GAMES jumps to
	 * 30.
	 */
	private static final byte ITEM_SELECT_LANGUAGE = 21;
	private static final byte ITEM_MORE_GAMES = 30;
	/**
	 * Text and header rows carry ITEM_NONE, which matches no case in onKey's switch.
	 */
	private static final byte ITEM_NONE = -1;
	
	/**
	 * menuWidth is the widest enabled row plus its margin, computed by showScreen and used for the
	 * panel width.
	 */
	public int menuWidth;
	
	public int hitCount;
	/**
	 * The five arrays are parallel: entry k holds the row index and box edges of the k-th tappable
	 * row, and only entries below hitCount are valid.
	 */
	public byte[] hitItems = new byte[7];
	public int[] hitLeft = new int[7];
	public int[] hitTop = new int[7];
	public int[] hitRight = new int[7];
	public int[] hitBottom = new int[7];
	
	/**
	 * firstDraw stays true until the intro slide ends. slideY is the title's current top, and
	 * savedY its resting top, which stays -1 until paint records it.
	 */
	public boolean firstDraw;
	public int slideY;
	public int savedY;
	
	/**
	 * These are scratch values for paint, overwritten on every call; they are fields rather than
	 * locals.
	 */
	public byte itemIndex;
	public byte itemSlot;
	public byte visibleCount;
	public int viewX;
	public int viewY;
	public int tmp;
	public int menuHeight;
	public int tilesX;
	public int tilesY;
	public int col;
	public int row;
	public int menuTop;
	public int iconIndex;
	/**
	 * maxWidth is the widest language name, set by buildScreen.
	 */
	public int maxWidth;
	public int iconX;
	
	public String pendingMessage;
	
	/**
	 * Requires a non-null canvas, because moreGamesOption is read straight away.
	 */
	public MenuScreen (GameCanvas canvas)
	{
		this.canvas = canvas;
		screen = S_NONE;
		selected = 0;
		hitCount = 0;
		firstDraw = true;
		slideY = 0;
		savedY = -1;
		
		// This must use the same test as buildScreen, or every slice after main would be
		// misaligned by one slot.
		if (this.canvas.moreGamesOption.equals("ON"))
			itemCounts[S_MAIN] = 7;
		else
			itemCounts[S_MAIN] = 6;
		itemCounts[S_PAUSE] = 5;
		itemCounts[S_QUIT] = 3;
		itemCounts[S_HELP] = 8;
		itemCounts[S_HELP2] = 8;
		itemCounts[S_HELP3] = 8;
		itemCounts[S_HELP4] = 8;
		itemCounts[S_SPEED] = 5;
		itemCounts[S_CREDITS] = 3;
		itemCounts[S_OPTIONS] = 7;
		itemCounts[S_LEVEL_COMPLETE] = 1;
		itemCounts[S_LANGUAGE] = 7;
		itemCounts[S_MORE_GAMES] = 5;
		
		// All firstItem entries start at 0 until buildScreen fills them; S_NONE's zero count adds
		// nothing to the total.
		int totalItems = 0;
		for (int i = 0; i < NUM_MENU_SCREENS; i++)
		{
			totalItems += itemCounts[i];
			firstItem[i] = 0;
		}
		
		commands = new byte[totalItems];
		labels = new String[totalItems];
		
		itemFlags = new byte[totalItems];
		
		// Every slot starts with no command and as drawn and selectable. buildScreen marks only
		// the exceptions.
		for (int i = 0; i < totalItems; i++)
		{
			commands[i] = ITEM_NONE;
			itemFlags[i] = FLAG_ENABLED | ITEM_SELECTABLE;
		}
		// The menu is built for language 0 here, and a language row or the caller can rebuild it
		// later.
		buildScreen(0);
	}

}
