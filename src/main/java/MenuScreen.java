/*
 * Runs the menus of a phone game: a screen state machine with a four-slot back stack, list and
 * text screens drawn with a bitmap font, settings and a high-score table kept in a two-record RMS
 * store, and MIDI playback. loadSession picks the starting screens, and setScreen reads labels
 * from strings, so the text must be loaded before any screen is set. Key handlers change the
 * selection or push screens, then start a fade-out by setting needsRebuild. Once paint has counted
 * the fade down, the screen's draw routine calls goBack, which pops the next screen or hands
 * control back to the canvas. Each method first compares one tamperGuard field with the matching
 * Flags.guards entry and returns early on a mismatch.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * One instance holds all menu state for the canvas, and Animator objects get a reference to it.
 */
public final class MenuScreen
{
	/**
	 * Keyboard cursor on the name-entry screen 18; rows 0 and 1 have columns 0 to 9, row 2 only 0
	 * to 5, so the grid holds exactly 26 letters.
	 */
	private int cursorCol;
	private int cursorRow;
	/**
	 * Index of the last typed character of playerName, from -1 (empty) to 5.
	 */
	private int cursorIndex;
	private String nameLabel;
	/**
	 * Six spaces by default, so it fills the six-byte name field of both records; name entry edits
	 * it in place by index.
	 */
	private String playerName = "      ";
	/**
	 * Kept in ascending score order, so index 7 is the best entry and the record table draws from
	 * the end.
	 */
	private String[] rowNames;
	private int[] rowScores;
	/**
	 * Set on the result screen when the score reaches any ranking; updateScores writes the table
	 * only while it is set.
	 */
	public boolean hasNewRecords;
	public boolean blinkOn;
	/**
	 * True when the trimmed name is "MONO"; recomputed on load and on each save.
	 */
	public boolean cheatMode;
	
	//--------------------------------------
	// Record 1 (10 bytes): sound on/off, haptic on/off, volume level,
	//                      language, player name (6 bytes)
	// Record 2 (80 bytes): 8 ranks of name (6 bytes) + score (4 bytes)
	//--------------------------------------

	private byte languageId = LANG_DE;
	/**
	 * Ranges 1 to 5 through onLeft and onRight; playTrack multiplies it by 20, so 2 gives a player
	 * level of 40.
	 */
	private byte volumeLevel = 2;
	//=============================================================================
	// Data members
	//=============================================================================
	
	private byte fontBaseline;
	
	/**
	 * 1 means on and 0 off; kept as byte 0 of record 1, with hapticOn as byte 1.
	 */
	private byte soundOn;
	private byte hapticOn;
	private Player player = null;
	/**
	 * Set by playTrack to the name it started; stopTrack and updateSampleTune reset it to empty.
	 */
	public String currentTrack = "";
	public boolean trackLooping;
	public boolean showTitle;
	/**
	 * False while the stripe transition from startFade runs; paint then draws only stripes until
	 * drawStripes sets it back.
	 */
	public boolean transitionOver = true;
	/**
	 * Back stack of screen ids; screenStackTop is -1 when it is empty.
	 */
	private byte[] screenStack = new byte[4];
	private byte screenStackTop = -1;
	/**
	 * Selects which end of easeTable scaleByFade reads, so bars grow when true and shrink when
	 * false.
	 */
	private boolean fadingIn;
	/**
	 * Blocks onFire and onCancel while bars animate; paint sets it once fadeStep reaches 0.
	 */
	private boolean readyForInput;
	/**
	 * Counts down by 3 per paint from FADE_MAX: 18, 15, …, 0, and the paint after that sets
	 * readyForInput, seven frames in all.
	 */
	private byte fadeStep;
	/**
	 * Green level of the pulsing arrow, moved by one step at a time between about 99 and 199.
	 */
	private short pulseLevel = 100;
	private boolean pulseUp;
	/**
	 * Shared timer for the pulse arrow and the keyboard blink; setScreen resets it to 0.
	 */
	private long lastTick;
	/**
	 * Stripe width as a fraction of canvas width out of 256; at a speed of 16 it exceeds 255 after
	 * 16 frames.
	 */
	public int fadeLevel;
	public int fadeSpeed;
	private TCanvas canvas;
	private Animator animator;
	/**
	 * Current screen id; ids below 9 are text screens, and 0 means the menu has closed.
	 */
	public byte screenState;
	private int itemX;
	private int itemY;
	/**
	 * Half the width of the bars on this screen, because drawBar takes a half width.
	 */
	private int itemWidth;
	/**
	 * Pixel height of the wrapped rank text on the result screen, used to centre it.
	 */
	private int labelHeight;
	/**
	 * Top of the footer strip, canvas height minus fontHeight plus 2.
	 */
	private int bottomY;
	private int selectedIndex;
	/**
	 * Index of the first menu row drawn; onUp and onDown keep selectedIndex within visibleCount
	 * rows of it.
	 */
	private int firstVisible;
	private int itemCount;
	private int visibleCount;
	/**
	 * Passed on by goBack when the stack empties: 11 starts, 22 restores and 23 restarts a game.
	 */
	public int pendingAction;
	/**
	 * Number of wrapped lines hidden above the top of a scrolling text screen.
	 */
	public int scrollOffset;
	private String[] itemLabels;
	private String rightLabel;
	private String leftLabel;
	/**
	 * Menu action codes; each code is also the index of its label in strings.
	 */
	private byte[] itemActions;
	/**
	 * Set when a key leaves the screen; the draw routine calls goBack once the fade-out ends.
	 */
	public boolean needsRebuild;
	public boolean exiting;
	public boolean showProgress;
	/**
	 * Set by drawText when a scrolled text ran to its end without hitting the bottom limit.
	 */
	public boolean textEndShown;
	/**
	 * Makes drawText apply scrollOffset; drawListScreen turns it on only around the main text.
	 */
	public boolean scrolling;
	public boolean scrollable;
	/**
	 * Makes screens 7 and 8 push screen 15 before leaving; updateScores clears it.
	 */
	public boolean fireHeld;
	private char[] glyphChars;
	/**
	 * Right edge x of each glyph in fontImage, cumulative, so a glyph's width is the difference
	 * from the previous edge.
	 */
	private short[] glyphEdges;
	public byte fontHeight;
	public String[] strings;
	private int progressPos;
	private boolean progressReverse;
	private Image fontImage;
	private Image flagsImage;
	private Image titleImage;
	/**
	 * Indexed by fadeStep or FADE_MAX - fadeStep, so it needs FADE_MAX + 1 entries.
	 */
	private final short[] easeTable = {0, 0, 1, 3, 5, 8, 12, 17, 23, 31, 41, 53, 70, 91, 118, 153, 198, 256, 256};
	
	/**
	 * Each method compares one of these with the matching Flags.guards entry and does nothing on a
	 * mismatch.
	 */
	public static int	tamperGuard0 = 0x59bd,	tamperGuard1 = 0x21aa,
						tamperGuard2 = 0x60da,	tamperGuard3 = 0x8751,
						tamperGuard4 = 0x7555,	tamperGuard5 = 0x63bb,
						tamperGuard6 = 0xbfb6,	tamperGuard7 = 0x0995;
	
	/**
	 * The font is loaded first because the footer position and row count depend on fontHeight;
	 * with height 16 on a 240-pixel screen, bottomY is 226 and visibleCount is 226 / 20 = 11.
	 * Sound on and haptic off are the defaults written into a new store.
	 */
	public MenuScreen(TCanvas canvas)
	{
		this.canvas = canvas;
		loadFont("/font.dsc");
		bottomY = canvas.height - fontHeight + 2;
		visibleCount = bottomY / (fontHeight + 4);
		soundOn = 1;
		hapticOn = 0;
	}
	
	//============================================================================
	// Public methods
	//============================================================================
	public final void loadSession()
	{
		// The ranking arrays must exist before createRecords, which fills them on a first run; the
		// four pushes then show screen 9 first, followed by 1, 14 and 10.
		if(tamperGuard5 != Flags.guards[5])
			return;
		
		rowNames = new String[NUM_RANKS];
		rowScores = new int[NUM_RANKS];
		
		// Screens are stacked: the last one pushed is shown first
		if(createRecords())
		{
			pushScreen((byte)10);
			pushScreen((byte)14);
			pushScreen((byte)1);
			pushScreen((byte)9);
		}
		else
		{
			// After the settings are read, the sound prompt (screen 1) is pushed only when sound
			// is on, so otherwise the start goes straight to 14 and then 10.
			byte[] record = readRecord(1);
		    soundOn = record[0];
		    hapticOn = record[1];
		    volumeLevel = record[2];
		    languageId = record[3];
		    playerName = readString(record, 4, 6);
		    cheatMode = (playerName.trim().compareTo("MONO") == 0);
			loadScores();
			pushScreen((byte)10);
			pushScreen((byte)14);
			if(soundOn != 1)
				return;
			pushScreen((byte)1);
		}
	}
	
	private boolean createRecords()
	{
		// Returns true whenever the store did not hold exactly two records, even if writing the
		// defaults then fails.
		if(tamperGuard4 != Flags.guards[4])
			return false;
		
		boolean firstRun = false;
		try
		{
			RecordStore record = null;
			int num = -1;
			try
			{
				record = RecordStore.openRecordStore(RECORD_STORE, true);
				num = record.getNumRecords();
			}
			catch(Exception e) {}
			// Any other count, including -1 when opening failed, counts as a first run; a
			// non-empty store is deleted and recreated so the two new records get ids 1 and 2.
			if(num != 2)
			{
				firstRun = true;
				if(num != 0)
				{
					if(record != null)
						record.closeRecordStore();
					RecordStore.deleteRecordStore(RECORD_STORE);
					record = RecordStore.openRecordStore(RECORD_STORE, true);
				}
				// Same ten-byte settings layout that saveSettings writes.
				byte[] configRecord = new byte[10];
				configRecord[0] = soundOn;
				configRecord[1] = hapticOn;
				configRecord[2] = volumeLevel;
				configRecord[3] = languageId;
				writeString(configRecord, 4, playerName);
				record.addRecord(configRecord, 0, 10);
				System.gc();
				
				// Add default rankings
				int[] defaultScores = {20, 30, 40, 50, 100, 130, 150, 250};
				// Eight rows of ten bytes; the default scores rise from 20 to 250, matching the
				// ascending order updateScores keeps, and offset ends at 80.
				byte[] rankingsRecord = new byte[NUM_RANKS*10];
				int offset = 0;
				// Iterates over rowNames, so loadSession must allocate it before this call.
				for(int i = 0; i < rowNames.length; i++)
				{
					rowNames[i] = "FDG   ";
					rowScores[i] = defaultScores[i];
					offset += writeString(rankingsRecord, offset, rowNames[i]);
					offset += writeInt(rankingsRecord, offset, rowScores[i]);
				}
				record.addRecord(rankingsRecord, 0, NUM_RANKS*10);
				System.gc();
			}
			record.closeRecordStore();
		}
		catch(Exception e) {}
		return firstRun;
	}
	
	private static byte[] readRecord(int recordID)
	{
		// On any failure the whole store is deleted and null is returned; the next createRecords
		// then rebuilds the defaults.
		if(tamperGuard4 != Flags.guards[4])
			return null;
		
		byte[] record = null;
		try
		{
			RecordStore recordStore = RecordStore.openRecordStore(RECORD_STORE, false);
			record = recordStore.getRecord(recordID);
			recordStore.closeRecordStore();
		}
		catch(Exception e)
		{
			try
			{
				RecordStore.deleteRecordStore(RECORD_STORE);
			}
			catch(Exception inner) {}
		}
		return record;
	}
	
	private static void writeRecord(int recordID, byte[] data)
	{
		// Overwrites an existing record in place; a failure deletes the store as readRecord does.
		if(tamperGuard6 != Flags.guards[6])
			return;
		
		try
		{
			RecordStore recordStore = RecordStore.openRecordStore(RECORD_STORE, false);
			recordStore.setRecord(recordID, data, 0, data.length);
			recordStore.closeRecordStore();
		}
		catch(Exception e)
		{
			try
			{
				RecordStore.deleteRecordStore(RECORD_STORE);
			}
			catch(Exception inner) {}
		}
	}
	
	public final void saveSettings()
	{
		// Rebuilds all ten bytes of record 1 from the current fields instead of patching single
		// bytes.
		if(tamperGuard5 != Flags.guards[5])
			return;
		
		byte data[] = new byte[10];
		data[0] = soundOn;
		data[1] = hapticOn;
		data[2] = volumeLevel;
		data[3] = languageId;
		writeString(data, 4, playerName);
		writeRecord(1, data);
		System.gc();
		cheatMode = (playerName.trim().compareTo("MONO") == 0);
	}
	
	public final void updateScores()
	{
		if(tamperGuard4 != Flags.guards[4])
			return;
		
		// Walks from the best row down to the first row whose score the new score reaches, places
		// the entry there and shifts every lower row down one place, dropping row 0. With the
		// defaults and a score of 120, row 4 (100) is the first hit: 120 takes row 4, and 100, 50,
		// 40 and 30 move to rows 3 to 0, while 20 is lost.
		if(hasNewRecords)
		{
			byte[] data = readRecord(2);
			int oldScore;
			int tmpPos;
			String oldName;
			String tmpName;
			for(int i = rowNames.length - 1; i >= 0; i--)
			{
				if(canvas.score < rowScores[i])
					continue;
				oldScore = rowScores[i];
				oldName = rowNames[i];
				rowScores[i] = canvas.score;
				rowNames[i] = playerName;
				tmpPos = i - 1;
				while(tmpPos >= 0)
				{
					tmpName = rowNames[tmpPos];
					int tmpScore = rowScores[tmpPos];
					rowScores[tmpPos] = oldScore;
					rowNames[tmpPos] = oldName;
					oldScore = tmpScore;
					oldName = tmpName;
					tmpPos--;
				}
				break;
			}
			
			// Bubble sort that keeps the rows ascending; tmpPos is reused as the swapped flag.
			tmpPos = 0;
			do
			{
				tmpPos = 0;
				for(int i = 0; i < rowNames.length - 1; i++)
				{
					if(rowScores[i] > rowScores[i + 1])
					{
						tmpName = rowNames[i + 1];
						int tmpScore = rowScores[i + 1];
						rowNames[i + 1] = rowNames[i];
						rowScores[i + 1] = rowScores[i];
						rowNames[i] = tmpName;
						rowScores[i] = tmpScore;
						tmpPos = 1;
					}
				}
			} while(tmpPos != 0);

			// tmpPos is reused as the byte offset into the 80-byte buffer read from record 2, ten
			// bytes per row.
			tmpPos = 0;
			for(int i = 0; i < rowNames.length; i++)
			{
				tmpPos += writeString(data, tmpPos, rowNames[i]);
				tmpPos += writeInt(data, tmpPos, rowScores[i]);
			}
			writeRecord(2, data);
			System.gc();
			// Clearing hasNewRecords means a second call writes nothing; fireHeld is cleared on
			// every call.
			showTitle = false;
			hasNewRecords = false;
		}
		fireHeld = false;
	}
	
	
	private void loadScores()
	{
		if(tamperGuard4 != Flags.guards[4])
			return;
		
		byte[] data = readRecord(2);
		for(int i = 0; i < rowNames.length; i++)
		{
			// Each row is ten bytes: the name at i*10 and the big-endian score at i*10 + 6.
			int rowPos = i*10;
			rowNames[i] = readString(data, rowPos, 6);
			rowScores[i] = readInt(data, rowPos + 6);
		}
		System.gc();
	}
	
	public final void playTrack(String trackName, boolean looping)
	{
		if(tamperGuard6 != Flags.guards[6])
			return;
		
		// Does nothing while sound is off.
		if(soundOn == 1 && trackName != null)
		{
			// A request that is the same String object as currentTrack leaves the running player
			// alone.
			if(trackName == currentTrack)
				return;
			// The old player is released first, and if creating the new one fails currentTrack
			// stays empty.
			stopTrack();
			try
			{
				// Loads trackName + ".mid" from the jar; a loop count of -1 makes MMAPI repeat the
				// track without end.
				player = Manager.createPlayer(getClass().getResourceAsStream(trackName + ".mid"), "audio/midi");
				player.realize();
				player.setLoopCount(looping ? -1 : 1);
				try
				{
					// Volume is optional on some devices, so a missing control or an error here
					// still lets playback start; level 5 maps to 100.
					VolumeControl volumeControl = (VolumeControl)player.getControl("VolumeControl");
					if(volumeControl != null)
						volumeControl.setLevel(volumeLevel*20);
				}
				catch(Exception e) {}
				player.prefetch();
				player.start();
				currentTrack = trackName;
				trackLooping = looping;
			}
			catch(Exception e) {}
		}
	}
	
	public final void stopTrack()
	{
		if(tamperGuard2 != Flags.guards[2])
			return;
		
		if(player != null)
		{
			try
			{
				// Stops, deallocates and closes in that order, ignoring errors; currentTrack is
				// always cleared, so the same name can be started again.
				player.stop();
				player.deallocate();
				player.close();
			}
			catch(Exception e) {}
			player = null;
		}
		currentTrack = "";
	}
	
	private void pushScreen(byte screen)
	{
		if(tamperGuard6 != Flags.guards[6])
			return;
		
		// Fixed four-slot stack; a push onto a full stack is dropped. popScreen returns 0 when the
		// stack is empty, and goBack takes that to mean the menu is closing.
		if(screenStackTop < 3)
			screenStack[++screenStackTop] = screen;
	}
	
	private byte popScreen()
	{
		if(tamperGuard1 != Flags.guards[1])
			return 0;
		
		if(screenStackTop >= 0)
			return screenStack[screenStackTop--];
		return 0;
	}
	
	public final void setScreen(byte screenID)
	{
		if(tamperGuard5 != Flags.guards[5])
			return;
		
		// Resets all per-screen layout and scroll state before the branches below fill in only
		// what each screen uses.
		canvas.state = TCanvas.STATE_MENU;
		screenState = screenID;
		scrolling = false;
		showTitle = true;
		needsRebuild = false;
		progressReverse = false;
		scrollable = false;
		progressPos = 0;
		lastTick = 0L;
		leftLabel = null;
		rightLabel = null;
		itemLabels = null;
		scrollOffset = 0;
		firstVisible = 0;
		selectedIndex = 0;
		itemWidth = 0;
		// Ids below 9 are text screens with one wrapped label; 1, 7 and 8 are centred yes/no
		// prompts and the others scroll.
		if(screenState < 9)
		{
			itemX = 2;
			itemY = 0;
			scrollOffset = 0;
			itemLabels = new String[1];
			rightLabel = strings[16];
			if(screenState == 1)
			{
				itemX = 0;
				itemY = canvas.centerY - fontHeight;
				itemLabels[0] = strings[26];
				leftLabel = strings[8];
				rightLabel = strings[9];
			}
			else if(screenState == 7)
			{
				itemX = 0;
				itemY = canvas.centerY - fontHeight;
				itemLabels[0] = strings[32];
				leftLabel = strings[8];
				rightLabel = strings[9];
			}
			else if(screenState == 8)
			{
				itemX = 0;
				itemY = canvas.centerY - fontHeight;
				itemLabels[0] = strings[33];
				leftLabel = strings[8];
				rightLabel = strings[9];
			}
			else if(screenState == 4)
			{
				itemLabels[0] = strings[27];
				scrollable = true;
			}
			else if(screenState == 2)
			{
				itemLabels[0] = strings[29];
				scrollable = true;
			}
			else if(screenState == 5)
			{
				itemLabels[0] = strings[30];
				scrollable = true;
			}
			else if(screenState == 3)
			{
				itemLabels[0] = strings[31];
				scrollable = true;
			}
		}
		else
		{
			if(screenState == 14)
			{
				// The bar half width is half the text width plus 3 pixels of padding, so text 80
				// pixels wide gives 43.
				itemWidth = measureText(strings[34]) >> 1;
				itemWidth += 3;
				itemX = canvas.centerX - itemWidth;
				canvas.queueTrack("/ti", false);
				fadingIn = true;
				// Screens 14 to 17 return before the fade reset at the end, so they take input at
				// once and paint does not count fadeStep down for them.
				readyForInput = true;
				return;
			}
			if(screenState == 15)
			{
				itemWidth = measureText(strings[36]) >> 1;
				itemWidth += 3;
				itemX = canvas.centerX - itemWidth;
				showProgress = true;
				fadingIn = true;
				readyForInput = true;
				// Screens 15, 16 and 17 each start an Animator with modes 2, 1 and 0 and show the
				// progress bar.
				animator = new Animator(this, (byte)2);
				animator.start();
				return;
			}
			if(screenState == 16)
			{
				showProgress = true;
				fadingIn = true;
				readyForInput = true;
				animator = new Animator(this, (byte)1);
				animator.start();
				return;
			}
			if(screenState == 17)
			{
				showProgress = true;
				fadingIn = true;
				readyForInput = true;
				animator = new Animator(this, (byte)0);
				animator.start();
				return;
			}
			if(screenState == 18)
			{
				leftLabel = strings[7];
				rightLabel = strings[40];
				cursorRow = 0;
				cursorCol = 0;
				// Places the cursor on the last letter before the first space: "AB    " gives 2 -
				// 1 = 1, all spaces gives -1, and a name with no space gives 5.
				cursorIndex = playerName.indexOf((char)0x20);
				if(cursorIndex > 5)
					cursorIndex = 5;
				else if(cursorIndex == -1)
					cursorIndex = playerName.length() - 1;
				else
					cursorIndex--;
			}
			else if(screenState == 19)
			{
				showTitle = false;
				hasNewRecords = false;
				// The rows are ascending, so this is set when the score reaches at least the
				// lowest ranking.
				for(int rank = rowNames.length - 1; rank >= 0; rank--)
				{
					if(canvas.score >= rowScores[rank])
					{
						blinkOn = true;
						hasNewRecords = true;
						break;
					}
				}
				
				// Get rank index
				int rank = 0;
				// Bands: below 20 gives rank 0, 20 to 49 gives 1, 50 to 129 gives 2, 130 to 249
				// gives 3, and 250 or more gives 4; rank 2 with useMaleBottom loads "/m3.png".
				if(canvas.score >= 20 && canvas.score < 50)
					rank = 1;
				else if(canvas.score >= 50 && canvas.score < 130)
					rank = 2;
				else if(canvas.score >= 130 && canvas.score < 250)
					rank = 3;
				else if(canvas.score >= 250)
					rank = 4;
				try
				{
					titleImage = Image.createImage(
						(canvas.useMaleBottom ? "/m" : "/f") +
						Integer.toString(rank+1) +
						".png");
				}
				catch(Exception e)
				{
					
				}
				
				leftLabel = strings[7];
				itemLabels = new String[1];
				// Rank 4 shares strings[55]; the other ranks pick from strings 47 to 50 or 51 to
				// 54 depending on useMaleBottom.
				if(rank == 4)
				{
					itemLabels[0] = strings[55];
				}
				else if(canvas.useMaleBottom)
				{
					itemLabels[0] = strings[47 + rank];
				}
				else
				{
					itemLabels[0] = strings[51 + rank];
				}
				labelHeight = lineHeightFor(itemLabels[0]);
			}
			else if(screenState == 20)
			{
				leftLabel = strings[8];
				rightLabel = strings[9];
			}
			else if(screenState == 21)
			{
				leftLabel = strings[7];
			}
			else if(screenState == 22)
			{
				leftLabel = strings[44];
				rightLabel = strings[45];
			}
			else
			{
				if(screenState == 10)
				{
					// Each list gives the action codes of a menu in display order.
					itemActions = new byte[]{11, 39, 12, 25, 14, 15};
				}
				else if(screenState == 13)
				{
					itemActions = new byte[]{22, 23, 37, 12, 25, 24, 15};
				}
				else if(screenState == 11)
				{
					itemActions = new byte[]{10, 20, 38, 21};
					rightLabel = strings[16];
				}
				else if(screenState == 12)
				{
					itemActions = new byte[]{13, 17, 18};
					rightLabel = strings[16];
				}
				else if(screenState == 9)
				{
					try
					{
						flagsImage = Image.createImage("/flags.png");
					}
					catch(Exception e) {}
					// The language menu's codes are language ids (LANG_DE first), which onFire
					// stores directly in languageId.
					itemActions = new byte[]{1, 0, 2, 3, 4, 5, 6};
				}
				// Minimum bar half width by font height: 56 below 16, 70 from 16 to 20, and 80
				// from 21 up.
				int menuWidth = 56;
				if(fontHeight >= 16 && fontHeight < 21)
					menuWidth = 70;
				else if(fontHeight >= 21)
					menuWidth = 80;
				if(itemActions != null)
				{
					itemCount = itemActions.length;
					itemLabels = new String[itemCount];
					
					// Each action code is also the index of its label
					for(int i = 0; i < itemCount; i++)
						itemLabels[i] = strings[itemActions[i]];
					itemWidth = maxTextWidth(itemLabels);
				}
				itemWidth = Math.max(itemWidth, menuWidth);
				itemX = canvas.centerX - itemWidth;
				// Centres the rows that fit: with 6 items, visibleCount 11 and fontHeight 16, the
				// block is 6*20 = 120 pixels tall and starts at centerY - 60.
				itemY = canvas.centerY - ((itemCount >= visibleCount ? visibleCount : itemCount)*(fontHeight + 4) >> 1);
				leftLabel = strings[7];
			}
		}
		// Starts the fade-in from FADE_MAX and blocks input until paint has counted it down.
		fadeStep = MenuScreen.FADE_MAX;
		fadingIn = true;
		readyForInput = false;
	}
	
	public final void goBack()
	{
		if(tamperGuard2 != Flags.guards[2])
			return;
		
		// Drops the old screen's arrays before setScreen builds the next one.
		itemActions = null;
		itemLabels = null;
		leftLabel = null;
		rightLabel = null;
		System.gc();
		byte screen = popScreen();
		// Screen ids are positive, so 0 from popScreen means the stack is empty.
		if(screen > 0)
		{
			setScreen(screen);
			return;
		}
		// With the stack empty the menu closes, and exiting takes precedence over any
		// pendingAction.
		screenState = 0;
		flagsImage = null;
		titleImage = null;
		System.gc();
		if(exiting)
			canvas.state = TCanvas.STATE_EXIT;
		else if(pendingAction == 11)
			canvas.startGame();
		else if(pendingAction == 22)
			canvas.restoreGame();
		else if(pendingAction == 23)
			canvas.restartGame();
	}
	
	//============================================================================
	// Input handling
	//============================================================================
	public final void onFire()
	{
		if(tamperGuard0 != Flags.guards[0])
			return;
		
		if(!readyForInput)
			return;
		
		// Sound on
		if(screenState == 1)
		{
			soundOn = 1;
			saveSettings();
		}
		
		// Choose language
		else if(screenState == 9)
		{
			// Picking the language already in use changes nothing but still fades out; a new
			// language pushes loading screen 16, which runs with Animator mode 1.
			if(languageId != itemActions[selectedIndex])
			{
				languageId = itemActions[selectedIndex];
				pushScreen((byte)16);
			}
		}
		
		else if(screenState == 7)
		{
			// Confirming screen 7 empties the history and sets exiting, so goBack ends the app
			// once any screen 15 pushed here has been shown.
			screenStackTop = -1;
			if(fireHeld)
				pushScreen((byte)15);
			exiting = true;
		}
		
		else if(screenState == 8)
		{
			// Confirming screen 8 returns to main menu 10 with an empty history.
			screenStackTop = -1;
			pushScreen((byte)10);
			if(fireHeld)
				pushScreen((byte)15);
		}
		
		else if(screenState != 14)
		{
			// Screens without items use action 0, which falls through to the checks by screenState
			// further down.
			byte action = itemActions != null ? itemActions[selectedIndex] : 0;
			
			// Pushing the current screen before the target means the target shows next and backing
			// out of it returns here; action 11 instead goes to screen 22 first.
			if(action == 15)
			{
				pushScreen(screenState);
				pushScreen((byte)7);
			}
			
			else if(action == 24)
			{
				pushScreen(screenState);
				pushScreen((byte)8);
			}
			
			else if(action == 11)
				pushScreen((byte)22);
			
			// 22 and 23 are handed over to the canvas when the menu closes
			else if(action != 22 && action != 23)
			{
				if(action == 12)
				{
					pushScreen(screenState);
					pushScreen((byte)11);
				}
				else if(action == 25)
				{
					pushScreen(screenState);
					pushScreen((byte)12);
				}
				else
				{
					// Sound toggle
					if(action == 10)
					{
						// Toggles return before the fade-out, so the screen stays and drawCursor
						// shows the new state on the next paint.
						soundOn = (byte)(soundOn == 1 ? 0 : 1);
						return;
					}
					
					// Haptic toggle
					if(action == 19)
					{
						hapticOn = (byte)(hapticOn == 1 ? 0 : 1);
						return;
					}
					
					// Language selection
					if(action == 21)
					{
						pushScreen(screenState);
						pushScreen((byte)9);
					}
					else if(action == 14)
					{
						pushScreen(screenState);
						pushScreen((byte)4);
					}
					else if(action == 13)
					{
						pushScreen(screenState);
						pushScreen((byte)2);
					}
					else if(action == 17)
					{
						pushScreen(screenState);
						pushScreen((byte)5);
					}
					else if(action == 18)
					{
						pushScreen(screenState);
						pushScreen((byte)3);
					}
					else if(action == 37)
					{
						pushScreen(screenState);
						pushScreen((byte)15);
					}
					// Name entry
					else if(action == 38)
					{
						blinkOn = false;
						hasNewRecords = false;
						pushScreen(screenState);
						pushScreen((byte)18);
					}
					// Record table
					else if(action == 39)
					{
						pushScreen(screenState);
						pushScreen((byte)21);
					}
					else if(screenState == 19)
					{
						screenStackTop = -1;
						pushScreen((byte)10);
						if(hasNewRecords)
						{
							pushScreen((byte)21);
							pushScreen((byte)18);
						}
					}
					else if(screenState == 20)
					{
						screenStackTop = -1;
						pendingAction = 11;
						goBack();
					}
					else
					{
						// Name entry: type the letter under the cursor
						if(screenState == 18)
						{
							// The letter is 'A' plus row*10 + col, so row 1, column 3 types 'N';
							// with cursorIndex capped at 5, a full name has its last letter
							// overwritten.
							if(cursorIndex < 5) cursorIndex++;
							char[] name = playerName.toCharArray();
							name[cursorIndex] = (char)(0x41 + (cursorRow*10+cursorCol));
							playerName = new String(name);
							return;
						}
						if(screenState == 22)
						{
							// Fire on screen 22 sets useMaleBottom and cancel clears it; both set
							// pendingAction 11.
							pendingAction = 11;
							canvas.useMaleBottom = true;
						}
						else if(screenState != 21)
							return;
					}
				}
			}
			else
				pendingAction = action;
		}
		// Shared exit path: fade out now, and the screen's draw routine calls goBack when the fade
		// ends.
		needsRebuild = true;
		fadeStep = MenuScreen.FADE_MAX;
		readyForInput = false;
		fadingIn = false;
	}
	
	public final void onCancel()
	{
		if(tamperGuard5 != Flags.guards[5])
			return;
		
		// Cancel is ignored until the fade-in has ended.
		if(!readyForInput)
			return;
		
		if(screenState == 1)
		{
			// Declining the sound prompt turns sound off and saves the setting at once.
			soundOn = 0;
			saveSettings();
		}
		else if(screenState == 11)
		{
			// Leaving the options screen saves the settings and stops the sample tune.
			saveSettings();
			stopTrack();
		}
		else if(screenState == 9
							|| screenState == 10
							|| screenState == 13
							|| screenState == 19
							|| screenState == 21)
			return;
		else if(screenState == 18)
		{
			// Works as a backspace: blanks the character at cursorIndex and steps back, and does
			// nothing once the name is empty.
			if(cursorIndex >= 0)
			{
				char[] name = playerName.toCharArray();
				name[cursorIndex] = ' ';
				playerName = new String(name);
				cursorIndex--;
			}
			return;
		}
		else if(screenState == 20)
		{
			// Cancel on screen 20 returns to main menu 10 with an empty history.
			screenStackTop = -1;
			pushScreen((byte)10);
		}
		else if(screenState == 22)
		{
			// Sets the same fade-out as the shared path below but keeps pendingAction 11, so
			// goBack still starts a game.
			pendingAction = 11;
			canvas.useMaleBottom = false;
			needsRebuild = true;
			fadeStep = MenuScreen.FADE_MAX;
			exiting = false;
			readyForInput = false;
			fadingIn = false;
			return;
		}
		// Clearing pendingAction stops goBack from starting a game; the stack is kept, so the
		// previous screen is shown.
		pendingAction = 0;
		needsRebuild = true;
		fadeStep = MenuScreen.FADE_MAX;
		exiting = false;
		readyForInput = false;
		fadingIn = false;
	}
	
	public final void onUp()
	{
		if(tamperGuard7 != Flags.guards[7])
			return;
		
		if(screenState == 18)
		{
			// Rows wrap between 0 and 2; row 2 holds only the letters at columns 0 to 5, so the
			// column is clamped there.
			cursorRow--;
			if(cursorRow < 0)
			{
				cursorRow = 2;
			}
			if(cursorRow == 2 && cursorCol > 5)
			{
				cursorCol = 5;
			}
		}
		else if(scrollable)
		{
			// Text screens scroll by whole wrapped lines and stop at the top.
			if(scrollOffset > 0)
				scrollOffset--;
		}
		else
		{
			// Wraps from the first item to the last and moves the window along: with 12 items and
			// 11 visible, going up from 0 selects 11 and sets firstVisible to 1.
			selectedIndex = (selectedIndex > 0 ? selectedIndex : itemCount) - 1;
			if(selectedIndex < firstVisible)
				firstVisible = selectedIndex;
			else if(selectedIndex >= firstVisible + visibleCount)
				firstVisible = selectedIndex - visibleCount + 1;
			// On the options screen, moving onto or off the volume item starts or stops the sample
			// tune.
			if(screenState == 11)
				updateSampleTune();
		}
	}
	
	public final void onDown()
	{
		if(tamperGuard7 != Flags.guards[7])
			return;
		
		if(screenState == 18)
		{
			cursorRow++;
			if(cursorRow > 2)
			{
				cursorRow = 0;
			}
			if(cursorRow == 2 && cursorCol > 5)
			{
				cursorCol = 5;
			}
		}
		else if(scrollable)
		{
			// Scrolls on only while the last draw stopped before the end of the text.
			if(!textEndShown)
				scrollOffset++;
		}
		else
		{
			// Wraps from the last item back to 0, which also resets firstVisible to 0.
			selectedIndex = selectedIndex < (itemCount - 1) ? (selectedIndex + 1) : 0;
			if(selectedIndex < firstVisible)
				firstVisible = selectedIndex;
			else if(selectedIndex >= firstVisible + visibleCount)
				firstVisible = selectedIndex - visibleCount + 1;
			if(screenState == 11)
				updateSampleTune();
		}
	}
	
	public final void onLeft()
	{
		if(tamperGuard7 != Flags.guards[7])
			return;
		
		if(screenState == 18)
		{
			cursorCol--;
			if(cursorCol < 0)
			{
				// Wrapping left lands on the last column of the row: 5 on row 2 and 9 otherwise.
				cursorCol = cursorRow == 2 ? 5 : 9;
			}
			return;
		}
		
		// Volume item
		if(itemActions != null && itemActions[selectedIndex] == 20 && volumeLevel > 1)
		{
			// Lowers the volume only while the selected item is action 20 and the level is above
			// 1, then plays the sample at the new level.
			volumeLevel--;
			updateSampleTune();
		}
	}
	
	public final void onRight()
	{
		if(tamperGuard0 != Flags.guards[0])
			return;
		
		if(screenState == 18)
		{
			cursorCol++;
			// Wraps to column 0 past column 9, or past column 5 on row 2.
			if(cursorCol > 9 || (cursorRow == 2 && cursorCol > 5))
			{
				cursorCol = 0;
			}
			return;
		}
		
		// Volume item
		if(itemActions != null && itemActions[selectedIndex] == 20 && volumeLevel < 5)
		{
			volumeLevel++;
			updateSampleTune();
		}
	}
	
	public final void resetInput()
	{
		if(tamperGuard5 != Flags.guards[5])
			return;
		
		// Starts the fade-out without changing screenState, so goBack runs from the draw routine
		// afterwards.
		needsRebuild = true;
		fadeStep = MenuScreen.FADE_MAX;
		readyForInput = false;
		fadingIn = false;
	}
	
	// Plays a sample tune while the volume item is selected, stops it otherwise
	private final void updateSampleTune()
	{
		if(tamperGuard7 != Flags.guards[7])
			return;
		
		if(screenState == 11)
		{
			// The sample is heard only while the volume item (action 20) is selected.
			if(itemActions == null || itemActions[selectedIndex] != 20)
			{
				stopTrack();
				return;
			}
			canvas.queueTrack("/ig", false);
			// Clears currentTrack so that playTrack's same-name check cannot match the previously
			// played track.
			currentTrack = "";
		}
	}
	
	//============================================================================
	// Rendering
	//============================================================================
	public final void paint(Graphics g)
	{
		if(tamperGuard4 != Flags.guards[4])
			return;
		
		if(transitionOver)
		{
			// Each paint advances the fade by one step until input is enabled.
			if(!readyForInput)
			{
				if(fadeStep > 0)
					fadeStep -= 3;
				else
				{
					fadeStep = 0;
					readyForInput = true;
				}
			}
			
			// Draw title screen & loading
			if(showTitle)
			{
				// The title image is loaded on first use; drawImageScreen and goBack reuse and
				// drop this same field.
				if(titleImage == null)
				{
					try
					{
						titleImage = Image.createImage("/title.png");
					}
					catch(Exception e) {}
				}
				g.setClip(0, 0, canvas.width, canvas.height);
				g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				// Loading screens 16 and 17 draw a centred LOADING bar over the title image.
				if(screenState == 17 || screenState == 16)
				{
					String loading = "LOADING...";
					int barWidth = measureText(loading) >> 1;
					barWidth += 3;
					int barX = canvas.centerX - barWidth;
					drawBar(
					        g, 
					        (canvas.centerY - (fontHeight >> 1)) - 2,
					        barWidth,
					        fontHeight,
					        false,
					        false);
					drawText(
					         g,
					         barX + 3,
					        (canvas.centerY - (fontHeight >> 1)) - 2 + fontBaseline,
					         loading,
					         canvas.centerY + (fontHeight << 1));
				}
			}
			
			// Draw text screens
			if(screenState < 9)
			{
				// Text screens draw only once their label has been set.
				if(itemLabels != null && itemLabels[0] != null)
					drawListScreen(g);
			}
			else if(screenState == 14)
			{
				drawBar(
				        g, 
				        canvas.height - fontHeight - 4,
				        itemWidth,
				        fontHeight,
				        false,
				        false);
				drawText(
				         g,
				         itemX + 3,
				        (canvas.height - fontHeight - 4) + fontBaseline,
				         strings[34],
						 bottomY);
			}
			// Menu
			else if(screenState == 9
					|| screenState == 10
					|| screenState == 11
					|| screenState == 12
					|| screenState == 13)
				drawItemList(g);
			// Keyboard
			else if(screenState == 18)
				drawKeyboard(g);
			// Rank image
			else if(screenState == 19)
				drawImageScreen(g);
			// List like
			else if(screenState == 20
							|| screenState == 21
							|| screenState == 22)
				drawListScreen(g);
			// Screen 15 is drawn after the other branches, on top of anything they painted.
			if(screenState == 15)
			{
				drawBar(
				        g, 
				        canvas.centerY - (fontHeight >> 1) - 2,
				        itemWidth,
				        fontHeight,
				        false,
				        false);
				drawText(
				         g,
				         itemX + 3,
				        ((canvas.centerY - (fontHeight >> 1)) - 2) + fontBaseline,
				         strings[36],
				         bottomY);
			}
			// Progress bar
			if(showProgress)
			{
				// A 5-pixel block bounces along a track half the canvas wide: at width 240 the
				// track is 120 pixels and the block turns back at position 115 and again below 1.
				if(!progressReverse)
				{
					if(progressPos >= canvas.width - (canvas.width >> 1) - 5)
						progressReverse = true;
				}
				else if(progressPos < 1)
					progressReverse = false;
				g.setColor(0x50cc);
				g.fillRect((canvas.width >> 2), (canvas.centerY + 5), canvas.width - (canvas.width >> 1), 8);
				g.setColor(0x9ccbff);
				g.fillRect((canvas.width >> 2) + progressPos, (canvas.centerY + 5), 5, 8);
				progressPos += progressReverse ? -1 : 1;
			}
		}
		else
			drawStripes(g);
	}
	
	//============================================================================
	// String resources management
	//============================================================================
	private final void loadText(String resource)
	{
		if(tamperGuard6 != Flags.guards[6])
			return;
		
		DataInputStream stream = null;
		strings = null;
		try
		{
			// Format: a short string count, then for each string a short length followed by that
			// many UTF-16 chars stored as shorts.
			stream = new DataInputStream(getClass().getResourceAsStream(resource));
			short strCount = stream.readShort();
			strings = new String[strCount];
			for(int i = 0; i < strCount; i++)
			{
				strings[i] = "";
				short charCount = stream.readShort();
				for(int j = 0; j < charCount; j++)
					strings[i] = strings[i] + (char)stream.readShort();
			}
		}
		catch(Exception e) {}
		finally
		{
			try
			{
				stream.close();
			}
			catch(Exception e) {}
		}
		// Inserts the app properties Device and MIDlet-Version after the first colon of
		// strings[27].
		int preIdx = strings[27].indexOf(":");
		if(preIdx > 0)
		{
			strings[27] = strings[27].substring(0, preIdx + 1) +
			        " " + canvas.midlet.getAppProperty("Device") +
			        " " + canvas.midlet.getAppProperty("MIDlet-Version") +
			        strings[27].substring(preIdx + 1);
		}
		// Uses strings[38] without its first character as the label on the name-entry screen.
		nameLabel = strings[38].substring(1);
		// Long texts are wrapped once here for the screen width, so drawText only has to follow
		// newlines; strings[29] gets a narrower margin of 4 pixels instead of 10.
		strings[26] = wrapText(strings[26], canvas.width - 10).toString();
		strings[27] = wrapText(strings[27], canvas.width - 10).toString();
		strings[29] = wrapText(strings[29], canvas.width - 4).toString();
		strings[30] = wrapText(strings[30], canvas.width - 10).toString();
		strings[31] = wrapText(strings[31], canvas.width - 10).toString();
		strings[32] = wrapText(strings[32], canvas.width - 10).toString();
		strings[33] = wrapText(strings[33], canvas.width - 10).toString();
		strings[43] = wrapText(strings[43], canvas.width - 10).toString();
		strings[47] = wrapText(strings[47], canvas.width - 10).toString();
		strings[48] = wrapText(strings[48], canvas.width - 10).toString();
		strings[49] = wrapText(strings[49], canvas.width - 10).toString();
		strings[50] = wrapText(strings[50], canvas.width - 10).toString();
		strings[51] = wrapText(strings[51], canvas.width - 10).toString();
		strings[52] = wrapText(strings[52], canvas.width - 10).toString();
		strings[53] = wrapText(strings[53], canvas.width - 10).toString();
		strings[54] = wrapText(strings[54], canvas.width - 10).toString();
		strings[55] = wrapText(strings[55], canvas.width - 10).toString();
	}
	
	public final void loadLanguageText()
	{
		if(tamperGuard3 != Flags.guards[3])
			return;
		
		// LANG_DE and any unlisted id load "/txt.de".
		loadText(
		         languageId == LANG_EN ? "/txt.en" : 
                 languageId == LANG_FR ? "/txt.fr" :
                 languageId == LANG_IT ? "/txt.it" :
                 languageId == LANG_SP ? "/txt.es" :
                 languageId == LANG_PT ? "/txt.pt" :
                 languageId == LANG_CZ ? "/txt.cz" : "/txt.de");
	}
	
	//============================================================================
	// Custom bitmap font loading & rendering
	//============================================================================
	private final void loadFont(String resource)
	{
		if(tamperGuard1 != Flags.guards[1])		
			return;
		
		DataInputStream stream = null;
		try
		{
			fontImage = Image.createImage("/font.png");
			stream = new DataInputStream(getClass().getResourceAsStream(resource));
			// Format: an unsigned byte glyph count, a signed byte height, then one short edge per
			// glyph followed by one short char code per glyph.
			int numGlyphs = stream.readUnsignedByte();
			fontHeight = stream.readByte();
			glyphChars = new char[numGlyphs];
			glyphEdges = new short[numGlyphs];
			// Only a 16-pixel font gets a one-pixel baseline shift.
			fontBaseline = (byte)(fontHeight == 16 ? 1 : 0);
			for(int i = 0; i < numGlyphs; i++)
				glyphEdges[i] = stream.readShort();
			for(int i = 0; i < numGlyphs; i++)
				glyphChars[i] = (char)stream.readShort();
		}
		catch(Exception e) {}
		finally
		{
			try
			{
				stream.close();
			}
			catch(Exception e) {}
		}
	}
	
	//============================================================================
	// Helper methods
	// Custom binary & string save/load
	//============================================================================
	private static int writeString(byte[] data, int offset, String str)
	{
		if(tamperGuard2 != Flags.guards[2])		
			return 0;
		
		// Writes one byte per char (the low 8 bits) without padding and returns the count, so
		// six-character names keep the ten-byte rows aligned.
		int strLength = str.length();
		for(int i = 0; i < strLength; i++)
			data[offset++] = (byte)str.charAt(i);
		return strLength;
	}
	
	private static int writeInt(byte[] data, int offset, int n)
	{
		if(tamperGuard3 != Flags.guards[3])
			return 0;
		
		// Big-endian: the high byte goes first.
		for(int i = 0, shift = 24; i < 4; i++, shift -= 8)
			data[offset + i] = (byte)((n >>> shift) & 0xFF);
		return 4;
	}
	
	private static int readInt(byte[] data, int offset)
	{
		if(tamperGuard6 != Flags.guards[6])
			return 0;
		
		int n = 0;
		for(int i = 0, shift = 24; i < 4; i++, shift -= 8)
			n |= (data[offset + i] << shift) & (0xFF << shift);
		return n;
	}
	
	private static String readString(byte[] data, int offset, int strLength)
	{
		if(tamperGuard4 != Flags.guards[4])
			return null;
		
		String str = "";
		// Reads a fixed number of bytes but skips zero bytes, so the result can be shorter than
		// strLength.
		for(; strLength-- > 0; offset++)
			if(data[offset] != 0)
				str = str + (char)data[offset];
		return str;
	}
	
	//============================================================================
	// Font rendering
	//============================================================================
	// While scrolling, lines above scrollOffset are skipped and textEndShown
	// tells whether the whole text fitted
	public final int drawText(Graphics g, int x, int y, String text, int maxY)
	{
		if(tamperGuard5 != Flags.guards[5])
			return 0;
		
		// renderX moves per glyph, while baseX keeps the left edge of the last centred line and is
		// returned when the whole text was drawn.
		int renderX = x;
		int baseX = x;
		
		int renderY = y;
		int line = 0;
		int length = text.length();
		// Cleared first so that any early return leaves the text marked as not fully shown.
		if(scrolling)
			textEndShown = false;
		for(int i = 0; i < length; i++)
		{
			char curChar = text.charAt(i);
			if(curChar == '\n')
			{
				// While scrolling, newlines before scrollOffset are counted but do not move the
				// pen. This makes the first visible line scrollOffset.
				if(scrolling && line++ < scrollOffset)
					continue;
				renderX = x;
				renderY += fontHeight;
				// Text stops one line before maxY. Reaching that limit returns early, which leaves
				// textEndShown false so the down arrow stays active.
				if(renderY >= maxY - fontHeight)
					return renderX;
				continue;
			}
			if(scrolling && line < scrollOffset)
				continue;
			if(curChar == 0xa7)
			{
				// A § centres the rest of its line: the width up to the next newline is halved and
				// subtracted from centerX, then the x is clamped so the line never starts left of
				// x.
				renderX = canvas.centerX - (measureUntil(text, i + 1, '\n') >> 1);
				if(--renderX < x)
					renderX = x;
				baseX = renderX;
				continue;
			}
			renderX += drawChar(g, renderX, renderY, curChar);
		}
		if(scrolling)
			textEndShown = true;
		return baseX;
	}
	
	public final int drawChar(Graphics g, int x, int y, char c)
	{
		if(tamperGuard2 != Flags.guards[2])
			return 0;
		
		// A space advances 4 pixels and never needs a glyph.
		if(c == ' ')
			return 4;
		for(int i = 0; i < glyphChars.length; i++)
		{
			if(glyphChars[i] != c)
				continue;
			short glyphEdge = glyphEdges[i];
			// Width comes from adjacent edges: with edges {5, 11}, glyph 1 is 6 pixels wide and
			// starts at x 5.
			int width = i > 0 ? glyphEdge - glyphEdges[i - 1] : glyphEdge;
			int glyphX = glyphEdge - width;
			
			if(g != null)
			{
				g.setClip(x, y, width, fontHeight);
				// Clips to one glyph cell and shifts the whole font strip left, so only that glyph
				// shows; a null Graphics only measures.
				g.drawImage(fontImage, x - glyphX, y, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, canvas.width, canvas.height);
			}
			// The extra pixel is the gap between letters; a char with no glyph returns 0 and takes
			// no space.
			return width + 1;
		}
		return 0;
	}
	
	private final StringBuffer wrapText(String text, int maxWidth)
	{
		if(tamperGuard6 != Flags.guards[6])
			return null;
		
		// Greedy wrap: the width is summed char by char, and a line is broken at its last space,
		// else after its last punctuation mark, else before the current char.
		StringBuffer sb = new StringBuffer(text);
		int strLength = sb.length();
		int width = 0;
		int lastSpace = -1;
		int lastPunct = -1;
		boolean center = false;
		for(int i = 0; i < strLength; i++)
		{
			char curChar = sb.charAt(i);
			
			// § marks a centered line
			if(curChar == 0xa7)
			{
				width = 0;
				lastSpace = -1;
				lastPunct = -1;
				center = true;
			}
			else if(curChar == '\n')
			{
				width = 0;
				lastSpace = -1;
				lastPunct = -1;
				center = false;
			}
			else
			{
				width += drawChar(null, 0, 0, curChar);
				if(curChar == ' ')
					lastSpace = i;
				else if(curChar == '.' || curChar == ',' || curChar == '-' || curChar == ':')
					lastPunct = i + 1;
			}
		    
			// A break resets the width and markers, so the next line is measured from zero.
			if(width >= maxWidth)
			{
				
				if(lastSpace >= 0)
				{
					// Replacing the space keeps the length unchanged, and setting i to the space
					// resumes the scan just after it; on a § line the continuation gets its own §
					// so it is centred too.
					sb.setCharAt(lastSpace, '\n');
					i = lastSpace;
					if(center)
					{
						sb.insert(i + 1, (char)0xa7);
						strLength++;
					}
				}
				
				// If there is no space in the line but we have a punctuation mark
				else if(lastPunct >= 0)
				{
					// Do not add a second \n
					if(sb.charAt(lastPunct) != '\n')
					{
						// The newline goes after the punctuation mark; strLength grows by one for
						// each inserted char.
						sb.insert(lastPunct, '\n');
						i = lastPunct;
						if(center)
						{
							sb.insert(i + 1, (char)0xa7);
							strLength++;
						}
						strLength++;
					}
				}
				else
				{
					// With no break point the char that overflowed moves to the next line.
					sb.insert(i, '\n');
					if(center)
					{
						sb.insert(i + 1, (char)0xa7);
						strLength++;
					}
					strLength++;
				}
				center = false;
				width = 0;
				lastSpace = -1;
				lastPunct = -1;
			}
		}
		return sb;
	}
	
	private final int measureUntil(String text, int fromIndex, char c)
	{
		if(tamperGuard1 != Flags.guards[1])
			return 0;
		
		int width = 0;
		int length = text.length();
		// Sums glyph widths from fromIndex up to but not including the first c.
		for(int i = fromIndex; i < length; i++)
		{
			char curChar = text.charAt(i);
			if(curChar == c)
				break;
			if(curChar != 0xa7 || curChar != '\n')
				width += drawChar(null, 0, 0, curChar);
		}
		return width;
	}
	
	public final int measureText(String text)
	{
		if(tamperGuard6 != Flags.guards[6])
			return 0;
		
		int width = 0;
		int length = text.length();
		for(int i = 0; i < length; i++)
		{
			char curChar = text.charAt(i);
			if(curChar != 0xa7 || curChar != '\n')
				width += drawChar(null, 0, 0, curChar);
		}
		return width;
	}
	
	private final int maxTextWidth(String[] items)
	{
		if(tamperGuard6 != Flags.guards[6])
			return 0;
		
		int width = 0;
		for(int i = 0; i < items.length; i++)
			width = Math.max(width, measureText(items[i]));
		// Returns a bar half width: the widest label halved plus 10, so a 100-pixel label gives
		// 60.
		return (width >> 1) + 10;
	}
	
	private final int lineHeightFor(String text)
	{
		if(tamperGuard4 != Flags.guards[4])
			return 0;
		
		// One fontHeight per line: two newlines give three times fontHeight.
		int y = fontHeight;
		for(int i = 0; i < text.length(); i++)
			if(text.charAt(i) == '\n')
				y += fontHeight;
		return y;
	}
	
	//============================================================================
	// Cool graphic functions
	//============================================================================
	private int scaleByFade(int v)
	{
		if(tamperGuard7 != Flags.guards[7])
			return 0;
		
		// When fadingIn is set the table is read backwards, so the bars grow as fadeStep counts
		// down from FADE_MAX to 0; otherwise they shrink. The entry is a factor out of 256:
		// fadeStep 9 gives 31/256, so v = 100 becomes 12.
		return fadingIn
			   ? (easeTable[MenuScreen.FADE_MAX - fadeStep] * v) >> 8
			   : (easeTable[fadeStep] * v) >> 8;
	}
	
	// Direction: 0=up 1=down 2=left 3=right
	public static void drawArrow(Graphics g, int x, int y, int size, int direction)
	{
		if(tamperGuard5 != Flags.guards[5])
			return;
		
		// Draws a filled triangle from lines that shrink by 2 pixels per row: size 12 gives offset
		// 6 and rows 11, 9, …, 1 pixels long; an up arrow starts at y 8 and moves up.
		int offset = size / 2;
		int arrowSize = (size / 2) + 1;
		g.translate(x, y);
		switch(direction)
		{
			case 0:
			{
				int lineY = (size / 2) + (arrowSize / 2) - 1;
				for(int h = arrowSize - 1; h > 0; h--)
				{
					g.drawLine(offset - h + 1, lineY, offset + h - 1, lineY);
					lineY--;
				}
				break;
			}
			case 1:
			{
				int lineY = (size / 2) - (arrowSize / 2) - 1;
				for(int h = arrowSize - 1; h > 0; h--)
				{
					g.drawLine(offset - h + 1, lineY, offset + h - 1, lineY);
					lineY++;
				}
				break;
			}
			case 2:
			{
				int lineX = (size / 2) + (arrowSize / 2) - 1;
				for(int h = arrowSize - 1; h > 0; h--)
				{
					g.drawLine(lineX, offset - h + 1, lineX, offset + h - 1);
					lineX--;
				}
				break;
			}
			case 3:
			{
				int lineX = (size / 2) - (arrowSize / 2) - 1;
				for(int h = arrowSize - 1; h > 0; h--)
				{
					g.drawLine(lineX, offset - h + 1, lineX, offset + h - 1);
					lineX++;
				}
				break;
			}
			default:
				break;
		}
		g.translate(-x, -y);
	}
	
	public final void drawPulseArrow(Graphics g)
	{
		if(tamperGuard4 != Flags.guards[4])
			return;
		
		g.setColor(0, pulseLevel, 0);
		drawArrow(g, canvas.width - 12, canvas.height - 9, 12, 1);
		// Moves the level one step about every 10 ms and reverses at the limits, so the arrow
		// brightens and dims in turn.
		if(System.currentTimeMillis() - lastTick > 10L)
		{
			if(pulseUp && pulseLevel < 100)
				pulseUp = false;
			else if(!pulseUp && pulseLevel > 198)
				pulseUp = true;
			pulseLevel = (short)((!pulseUp ? pulseLevel + 1 : pulseLevel - 1) % 200);
			lastTick = System.currentTimeMillis();
		}
	}
	
	public final void startFade()
	{
		if(tamperGuard7 != Flags.guards[7])
			return;
		
		// Starts the stripe transition from zero width at 16/256 of the canvas per frame.
		transitionOver = false;
		fadeLevel = 0;
		fadeSpeed = 16;
	}
	
	public final void drawStripes(Graphics g)
	{
		if(tamperGuard1 != Flags.guards[1])
			return;
		
		g.setColor(0, 0, 0);
		g.setClip(0, 0, canvas.width, canvas.height);
		// Bands 8 pixels tall alternate, growing from the left and from the right; the loop
		// advances 16 pixels per pass.
		int fade = (fadeLevel * canvas.width) >> 8;
		int barHeight = 8;
		for(int i = 0; i < canvas.height; i += barHeight)
		{
			g.fillRect(0, i, fade, barHeight);
			i += barHeight;
			g.fillRect(canvas.width - fade, i, fade, barHeight);
		}
		// The transition ends on the frame after fadeLevel passes 255.
		if(fadeLevel > 255)
			transitionOver = true;
		else
			fadeLevel += fadeSpeed;
	}
	
	// Bar centered horizontally, w is half its width
	private final void drawBar(Graphics g, int y, int w, int h, boolean center, boolean active)
	{
		if(tamperGuard6 != Flags.guards[6])
			return;
		
		// With center set, height, y and half width are scaled by the fade, so bars grow from the
		// top left; a height scaled below 1 draws nothing.
		h = center ? scaleByFade(h) : h;
		if(h < 1)
			return;
		y = center ? scaleByFade(y) : y;
		w = center ? scaleByFade(w) : w;
		int fillX = canvas.centerX - w;
		// A half width of w gives a bar 2w - 1 pixels wide centred on centerX.
		int fillW = (w << 1) - 1;
		g.setColor(active ? 0x9ccbff : 0x3c97fe);
		g.fillRect(fillX, y, fillW, h);
		g.setColor(active ? 0x50cc : 0x9ccbff);
		g.drawLine(fillX, y, fillX, y + h);
		g.drawLine(fillX, y, fillX + fillW, y);
		g.setColor(0x50cc);
		g.drawLine(fillX, y + h, fillX + fillW, y + h);
		g.drawLine(fillX + fillW, y, fillX + fillW, y + h);
	}
	
	private final void drawCursor(Graphics g, int x, int y, int mode)
	{
		if(tamperGuard6 != Flags.guards[6])
			return;
		
		// A square about three quarters of the font height; mode 0 and other modes get different
		// colours to show off or on.
		int cursorSize = fontHeight - (fontHeight >> 2);
		g.setColor(mode == 0 ? 0x50cc : 0x800000);
		g.fillRect(x + 6, y + 3, cursorSize, cursorSize - 2);
	}
	
	//============================================================================
	// Draw UI
	//============================================================================
	private final void drawFooter(Graphics g)
	{
		if(tamperGuard5 != Flags.guards[5])
			return;
		
		g.setColor(0x3c97fe);
		// Left label at the left edge, right label right-aligned 2 pixels from the edge.
		g.fillRect(0, bottomY, canvas.width, fontHeight - 2);
		if(leftLabel != null)
			drawText(g, 2, bottomY - 2 + 1, leftLabel, bottomY);
		if(rightLabel != null)
			drawText(g, (canvas.width - measureText(rightLabel)) - 2, bottomY - 2 + 1, rightLabel, bottomY);
	}
	
	private final void drawItemList(Graphics g)
	{
		if(tamperGuard7 != Flags.guards[7])
			return;
		
		int currentY = itemY;
		int index = firstVisible;
		// Draws at most visibleCount rows, starting at firstVisible, each fontHeight + 4 pixels
		// apart.
		for(; index < itemCount; index++, currentY += fontHeight + 4)
		{
			if(index - firstVisible >= visibleCount)
				break;
			boolean rowSelected = index == selectedIndex;
			drawBar(g, currentY, itemWidth, fontHeight, true, rowSelected);
			// Labels stay hidden while the bars animate or the screen is leaving.
			if(needsRebuild || !readyForInput)
				continue;
			if(screenState == 9)
			{
				int imageTop = currentY + ((fontHeight - 12) >> 1);
				if(fontHeight <= 15)
					imageTop++;
				g.setClip(itemX + 2, imageTop, 17, 12);
				// Shows the part of flagsImage at index*11 pixels in a 17x12 clip, so each menu
				// row gets its own slice.
				g.drawImage(flagsImage, itemX + 2, imageTop - (index * 11), Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, canvas.width, canvas.height);
				drawText(g, itemX + flagsImage.getWidth() + 8, currentY + fontBaseline, itemLabels[index], bottomY);
			}
			else
			{
				if(screenState == 11)
				{
					if(itemActions[index] == 10)
					{
						drawCursor(g, itemX, currentY, soundOn);
					}
					else if(itemActions[index] == 19)
					{
						drawCursor(g, itemX, currentY, hapticOn);
					}
					else if(itemActions[index] == 20)
					{
						// Volume gauge
						int segmentHeight = (fontHeight - 2) / 5;
						// Five cells whose heights rise by (fontHeight - 2) / 5 each, 2 to 10
						// pixels at font height 16; cells up to volumeLevel take one colour and
						// the rest another.
						for(int cellIndex = 1; cellIndex < 6; cellIndex++)
						{
							g.setColor(cellIndex > volumeLevel ? 0x50cc : 0x800000);
							int currentHeight = cellIndex * segmentHeight;
							g.fillRect(itemX + 2 + (cellIndex << 2), currentY + (fontHeight - currentHeight) - 1, 3, currentHeight);
						}
						// Side arrows appear only on the selected row and only in a direction the
						// level can still move.
						if(index == selectedIndex)
						{
							g.setColor(0x9ccbff);
							if(volumeLevel > 1)
								drawArrow(g, (canvas.centerX - itemWidth - fontHeight) + 1, currentY, fontHeight, 2);
							if(volumeLevel < 5)
								drawArrow(g, ((itemWidth<<1) + itemX), currentY, fontHeight, 3);
						}
					}
				}
				drawText(g, itemX + 3, currentY + fontBaseline, itemLabels[index], bottomY);
			}
		}
		// The footer, arrows and goBack wait until the fade-in has ended.
		if(!readyForInput)
			return;
		if(needsRebuild)
			goBack();
		else
		{
			drawFooter(g);
			// After the loop, index is the first undrawn row, so the down arrow is lit when rows
			// remain below.
			if(itemCount > visibleCount)
			{
				g.setColor(firstVisible > 0 ? 0x9ccbff : 0x50cc);
				drawArrow(g, (canvas.centerX - fontHeight), (bottomY - 1), fontHeight, 0);
				g.setColor(index < itemCount ? 0x9ccbff : 0x50cc);
				drawArrow(g, (canvas.centerX - (fontHeight >> 1) + 2), bottomY, fontHeight, 1);
				return;
			}
		}
	}
	
	public final void drawCenteredLine(Graphics g, int txtID)
	{
		if(tamperGuard0 != Flags.guards[0])
			return;
		
		// Centres a one-line bar just above the middle of the screen.
		int lineWidth = measureText(strings[txtID]) >> 1;
		lineWidth += 3;
		int lineOffset = canvas.centerX - lineWidth;
		drawBar(g, canvas.centerY - fontHeight, lineWidth, fontHeight, false, false);
		drawText(g, lineOffset + 3, (canvas.centerY - fontHeight) + fontBaseline, strings[txtID], bottomY);
	}
	
	private final void drawListScreen(Graphics g)
	{
		if(tamperGuard7 != Flags.guards[7])
			return;
		
		// One bar covers the whole area above the footer and grows in with the fade.
		drawBar(g, 0, canvas.centerX, bottomY - 1, true, false);
		if(!readyForInput)
			return;
		if(needsRebuild)
			goBack();
		else
		{
			if(itemLabels != null)
			{
				// Scrolling is set only around the main text, so the footer and the other drawText
				// calls ignore scrollOffset.
				scrolling = true;
				drawText(g, itemX, itemY, itemLabels[0], bottomY);
				scrolling = false;
			}
			drawFooter(g);
			if(scrollable)
			{
				g.setColor(scrollOffset > 0 ? 0x9ccbff : 0x50cc);
				drawArrow(g, (canvas.centerX - fontHeight), (bottomY - 1), fontHeight, 0);
				g.setColor(!textEndShown ? 0x9ccbff : 0x50cc);
				drawArrow(g, (canvas.centerX - (fontHeight >> 1) + 2), bottomY, fontHeight, 1);
			}
			// Record table
			else if(screenState == 21)
			{
				// Centres a block of about eleven lines: a header and a gap, then the eight rows.
				int drawY = (canvas.height - fontHeight*11) >> 1;
				drawText(g, 0, drawY, strings[39], bottomY);
				drawY += fontHeight;
				// Walks from the best row down, so the highest score is listed first.
				for(int i = rowNames.length - 1; i >= 0; i--)
				{
					drawY += fontHeight;
					// Names are right-aligned to end at centerX, with scores starting 20 pixels to
					// its right.
					drawText(g, canvas.centerX - measureText(rowNames[i]), drawY, rowNames[i], bottomY);
					drawText(g, canvas.centerX + 20, drawY, Integer.toString(rowScores[i]), bottomY);
				}
			}
			else if(screenState == 22)
			{
				drawText(g, 0, canvas.centerY - fontHeight, strings[43], bottomY);
			}
		}
	}
	
	private final void drawKeyboard(Graphics g)
	{
		if(tamperGuard6 != Flags.guards[6])
			return;
		
		// Vertically centres five font lines: the name line, a gap and three rows of letters.
		int boardY = (canvas.height - (5 * fontHeight)) >> 1;
		g.setColor(0x3c97fe);
		drawBar(g, boardY - (fontHeight >> 1), canvas.centerX, 6 * fontHeight, true, false);
		if(!readyForInput)
			return;
		if(needsRebuild)
			goBack();
		else
		{
			drawFooter(g);
			// The cell width is the width of 'Q' plus 2, and ten cells are centred across the
			// screen.
			int charWidth = drawChar(null, 0, 0, 'Q') + 2;
			int charX = (canvas.width - (10 * charWidth)) >> 1;
			int baseX = charX;
			int currentY;
			// After a new record, the prompt blinks, flipping about every 300 ms on lastTick.
			if(hasNewRecords)
			{
				if(blinkOn)
					drawText(g, 0, 0, strings[42], bottomY);
				if(System.currentTimeMillis() - lastTick > 300L)
				{
					lastTick = System.currentTimeMillis();
					blinkOn = !blinkOn;
				}
			}
			drawText(g, charX - 7, boardY, nameLabel + ": " + playerName, bottomY);
			boardY += fontHeight << 1;
			currentY = boardY;
			g.setColor(0x50cc);
			g.drawLine(0, boardY - 4, canvas.width, boardY - 4);
			// Highlights the cursor cell before the letters are drawn over it.
			g.fillRect(charX + (cursorCol * charWidth), boardY + (cursorRow * fontHeight) + 2, charWidth, fontHeight - 2);
			for(int i = 0; i < 26; i++)
			{
				// 10 letters per row
				if(i > 0 && i % 10 == 0)
				{
					charX = baseX;
					currentY += fontHeight;
				}
				char c = (char)(0x41 + i);
				// Each letter A to Z is centred in its cell by measuring it first.
				drawChar(
				         g,
				         charX + ((charWidth - drawChar(null, 0, 0, c)) >> 1),
				         currentY,
				         c);
				charX += charWidth;
			}
		}
	}
	
	private final void drawImageScreen(Graphics g)
	{
		if(tamperGuard1 != Flags.guards[1])
			return;
		
		if(titleImage != null)
		{
			g.setClip(0, 0, canvas.width, canvas.height);
			g.setColor(0x3c97fe);
			// The rank image sits on top of the footer, and the bar fills the space above it.
			drawBar(g, 0, canvas.centerX, (bottomY - titleImage.getHeight()) - 1, false, false);
			g.drawImage(titleImage, 0, bottomY - titleImage.getHeight(), Graphics.TOP | Graphics.LEFT);
			if(readyForInput)
			{
				if(needsRebuild)
				{
					// The image is dropped before goBack so the next screen starts without it.
					titleImage = null;
					System.gc();
					goBack();
				}
				else
				{
					// The score line and the wrapped rank text sit in a block centred vertically
					// above the rank image.
					int drawY = (bottomY - titleImage.getHeight() - labelHeight - fontHeight - 4) >> 1;
					drawText(
					         g,
					         0,
					         drawY,
					         ("\u00a7" + Integer.toString(canvas.score) + " " + strings[41]),
					         bottomY);
					drawText(g, 0, drawY + fontHeight + 4, itemLabels[0], bottomY);
					drawFooter(g);
				}
			}
		}
	}
	
	/**
	 * These ids also serve as the language menu's action codes and are stored as byte 3 of record
	 * 1.
	 */
	private static final byte LANG_EN = 0x00,
							LANG_DE = 0x01,
							LANG_FR = 0x02,
							LANG_IT = 0x03,
							LANG_SP = 0x04,
							LANG_PT = 0x05,
							LANG_CZ = 0x06;
	
	/**
	 * Sizes the ranking arrays and the 80-byte record 2.
	 */
	private static final int NUM_RANKS = 8;
    private static final String RECORD_STORE = "BrainTacho";
	/**
	 * The last index of easeTable; as a multiple of 3 it lets paint's countdown land exactly on 0.
	 */
	private static final byte FADE_MAX = 18;
}
