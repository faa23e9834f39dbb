/*
 * Runs a title ribbon, a scrolling menu, a high-score list and a pickup-and-drop flying game on
 * one canvas, each driven by its own thread that shares the single run method and stops once its
 * thread field no longer names it. While no game thread exists, paint draws through renderFrame
 * into the title back buffer. Otherwise it copies the back buffer that drawHud fills on every game
 * tick. The game loop reads the direction state kept by keyPressed and keyReleased, moves the ship
 * in fixed point, tests pads and terrain bits in the level bitmap, and advances the current job
 * through updateTarget. startGame loads sprites on its first call and restores saved credits.
 * loadLevel reads a level's text record and raw bitmap.
 */
import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.game.GraphicObjectManager;
import com.siemens.mp.game.Light;
import com.siemens.mp.game.Melody;
import com.siemens.mp.game.MelodyComposer;
import com.siemens.mp.game.Sound;
import com.siemens.mp.game.Sprite;
import com.siemens.mp.game.TiledBackground;
import com.siemens.mp.game.Vibrator;

import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable, CommandListener {
	public HighScoreMidlet app;
	
	// -- -- -- -- TITLE -- -- -- --
	Melody melody;
	Thread titleThread;
	Image titleImage, screenBuffer;
	GraphicObjectManager titleManager;
	TiledBackground background;
	Vector titleQueue;
	byte tileMap[], tileSet[];
	/**
	 * Read only by selectMenu, with the index masked to 0..31. The values climb from -18 to 101,
	 * so an item's X grows with its index; index 16 gives 42, the resting X of the selected item.
	 */
	final int[] sineTable =
		new int[] {
			-18,
			-17,
			-16,
			-15,
			-13,
			-10,
			-7,
			-4,
			0,
			3,
			8,
			13,
			19,
			24,
			30,
			36,
			42,
			47,
			53,
			59,
			64,
			70,
			75,
			80,
			84,
			88,
			91,
			94,
			97,
			99,
			100,
			101
		};
	/**
	 * titleFrame counts 8-pixel ribbon steps for the current title image, with -1 before any image
	 * has loaded. titleIndex counts dequeued images and picks the flags entry that decides whether
	 * the ribbon is painted.
	 */
	int titleFrame = -1, mapWidth, paddedWidth, titleIndex = -1;
	boolean flags[];
	// -- -- -- -- MENU -- -- -- --
	Thread menuThread;
	boolean menuExit = false;
	Image menuBackground;
	GraphicObjectManager menuManager;
	Sprite menuItems[], menuCursor;
	Font menuFont;
	/**
	 * menuScroll is added to the table index in selectMenu. Keys set it to +4 or -4 and runMenu
	 * moves it one step toward 0 per tick, so items glide into place over four ticks.
	 */
	int menuSelected, menuBaseY, menuScroll;
	int commandCount;
	Command[] commands;
	String menuLabel;
	// -- -- -- -- SCORES -- -- -- --
	Thread scoreThread;
	Image scoresImage;
	Font smallFont, boldFont;
	String[] scoreLines;
	/**
	 * scrollPos rises one pixel per scores tick. scrollLimit starts at 10000 and renderFrame
	 * lowers it to the measured height of the text block.
	 */
	int scrollPos, scrollLimit;
	Command retryCommand, backCommand;
	boolean retryRequested;
	Melody[] melodies;
	// -- -- -- -- GAME -- -- -- --
	static final int SCROLL_STEP = 20;
	Thread gameLoopThread;
	Image backBuffer;
	Image frameImage;
	ExtendedImage levelImage;
	/**
	 * offsetX and offsetY are the camera shift, never above 0, added to level coordinates to get
	 * screen coordinates. shipX and shipY are the ship's whole-pixel level position.
	 */
	int offsetX, offsetY, shipX, shipY, startX, startY;
	/**
	 * Fixed point with 5 fraction bits, 32 units per pixel, so a velocity of 32 moves the ship one
	 * pixel per tick.
	 */
	int playerX, playerY;
	int velocityX, velocityY;
	int gravityX, gravityY;
	int tilesPerRow;
	int time, timeLeft;
	Font gameFont;
	Sprite player, marker, explosion, arrow;
	Image imageFrames[], gameOverImage;
	byte levelData[], spriteData[], explosionData[], explosionMask[],
		debrisData[], markerData[], arrowData[], arrowMask[];
	/**
	 * Each array holds 8 rows of 16-bit masks for one ship frame. scoreTerrain points activeMasks
	 * at the one that matches facing.
	 */
	int[] maskLeft, maskRight, maskMiddle, activeMasks;
	int pixelWord, maskHit;
	int hitRightX, hitLeftX, hitRow, holeScanIndex;
	AnimatedSprite[] debris;
	boolean crashed, gameOver, reloadLevel, quitRequested;
	int explodeStep;
	GraphicObjectManager gameManager;
	/**
	 * groundY is the top of the 10-pixel HUD strip. Both the hull bar and the damage check start
	 * from a hull of 60.
	 */
	int groundY, hull = 60, fuel;
	int animFrame, facing;
	int dirY, dirX, lastKeyCode;
	boolean paused = false, onTarget;
	int lives;
	long lastFrameTime, lastTickTime, timeRemainingMs;
	/**
	 * The ship's pixel position maps to this screen point unless the camera is clamped at a level
	 * edge.
	 */
	static final int SCREEN_CX = 39, SCREEN_CY = 31, MAX_HITS = 5;
	static final int MAX_FUEL = 30, MAX_TILT = 3;
	static final int STATE_UNLOADING = 4, STATE_TO_DROP = 3;
	static final int STATE_NEXT_JOB = 0, STATE_TO_PICKUP = 1;
	static final int STATE_LOADING = 2;
	static final int FACING_LEFT = 0, FACING_RIGHT = 2, FACING_MIDDLE = 4;

	/**
	 * Indexed by facing, which takes only 0, 2 or 4, so entries 1 and 3 are not read. OFFSET_X is
	 * where the cargo marker lines up under the ship. HIT_LEFT and HIT_RIGHT bound the span that
	 * must lie inside a pad for a landing.
	 */
	static final byte OFFSET_X[] = { 1, 0, 6, 0, 6 };
	static final byte HIT_LEFT[] = { 2, 0, 7, 0, 5 };
	static final byte HIT_RIGHT[] = { 8, 0, 13, 0, 10 };
	/**
	 * Arrow screen positions indexed by arrowFacing. 0 is bottom centre, chosen when the target is
	 * below; 1 is the right edge, 2 the top and 3 the left edge.
	 */
	static final byte ARROW_X[] = { 46, 93, 46, 0 };
	static final byte ARROW_Y[] = { 62, 31, 0, 31 };
	static final String CREDITS_KEY = "cr";
	/**
	 * pickupIndex and targetIndex are positions in the hole arrays found by indexOfHole, not the
	 * hole numbers from the hint.
	 */
	int state, targetX, targetY, pickupIndex, targetIndex, reward;
	String timeText = "", moneyText = "";
	int secondsShown;
	/**
	 * messageY uses the canvas height at construction. messageTime works as a code that keyPressed
	 * reads: 1 level banner, 3 crash or time up, 4 lives left, 7 credits, 10 level complete. Any
	 * value above 0 draws the message box.
	 */
	int messageY = getHeight() / 2 - 8, messageTime;
	String message = "";
	boolean pendingShake = false;
	Vector hints;
	int hintIndex, level, creditsLeft, pauseTicks, money;
	int levelWidth, levelHeight, currentLevel = -1;
	/**
	 * Parallel arrays with one entry per pad line of the level file: the pad's number, its surface
	 * row, and its left and right X.
	 */
	int[] holeLeft, holeRight, holeY, holeNumbers;
	int lastLevel = 17;
	int arrowDelay, timeRemaining, lastShownTime;
	long timeLimit;
	int frameCount;
	Random random;
	boolean firstRun = true, busy = false, showCredits;
	public int getMoney() {
		return money;
	}

	int arrowDx;
	int arrowDy;
	int arrowFacing;
	// --- GameCanvas Methods ---
	// sets the midlet reference
	public void setApp(HighScoreMidlet app)
	{
		this.app = app;
		// Every flag starts true, so the ribbon is painted over each of the three title images.
		flags = new boolean[3];
		flags[0] = flags[1] = flags[2] = true;
	}
	/**
	 * Each title, menu and score loop compares its field with the current thread, so nulling the
	 * field ends that loop at its next check. The game loop is ended separately by stopGameThread.
	 */
	public void stopThreads() {
		scoreThread = null;
		menuThread = null;
		titleThread = null;
	}

	public void exitMenu() {
		menuExit = true;
	}

	public void startScores() {
		scoreThread = new Thread(this);
		scoreThread.start();
	}

	public void runScores() {
	    int index, scrollIdx;

	    scoresImage = app.loadCanvasImage(this, "/_hiscores.raw");

	    // Fonts, commands and the line array are built on the first visit only. The two commands
	    // exist only if canEditNick was true at that time.
	    if (this.smallFont == null) {
	        this.smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	        this.boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
	        if (app.canEditNick()) {
	            this.retryCommand = new Command(this.app.getText(19), Command.OK, 1);
	            this.backCommand = new Command(this.app.getText(12), Command.BACK, 2);
	            setCommandListener(this);
	        }

	        // The lines are the level line, an optional sync line, the TOP header and three lines
	        // per entry (rank, name, score), which leaves room for seven entries.
	        this.scoreLines = new String[25];
	    }

	    if (this.app.canEditNick()) {
	        addCommand(this.backCommand);
	        // The retry command is offered only while no update is pending.
	        if (!this.app.updatePending) {
	            addCommand(this.retryCommand);
	        }
	    }

	    this.scrollPos = 0;
	    this.scrollLimit = 10000;
	    index = 0;
	    this.scoreLines[index++] = this.app.highestLevel + "";
	    if (this.app.entryCount != 0) {
	        if (this.app.syncLevel > 0) {
	            this.scoreLines[index++] = this.app.getText(30) + " " + this.app.syncLevel;
	        }

	        this.scoreLines[index++] = "TOP " + this.app.entryCount;
	        for (scrollIdx = 0; scrollIdx < this.app.entryCount; ++scrollIdx) {
	            this.scoreLines[index++] = (scrollIdx + 1) + "";
	            // Names over 12 characters are cut to 10 characters plus two dots, 12 in all.
	            if (this.app.entryNames[scrollIdx].length() > 12) {
	                this.scoreLines[index++] = this.app.entryNames[scrollIdx].substring(
	                        0, 10) + "..";
	            } else {
	                this.scoreLines[index++] = this.app.entryNames[scrollIdx];
	            }

	            this.scoreLines[index++] = this.app.entryScores[scrollIdx] + "";
	        }
	    } else {
	        String s;

	        // With no entries, the text is split at the first space at or after its middle. For a
	        // 13-character text the search starts at index 5. If there is no such space, the whole
	        // text takes one line and the second line is blank.
	        scrollIdx = (s = this.app.getText(29)).indexOf(' ', s.length() / 2 - 1);
	        if (scrollIdx != -1) {
	            this.scoreLines[index++] = s.substring(0, scrollIdx);
	            this.scoreLines[index++] = s.substring(scrollIdx + 1);
	        } else {
	            this.scoreLines[index++] = s;
	            this.scoreLines[index++] = "";
	        }
	    }

	    // Each 100 ms tick moves the block up one pixel. Once scrollPos passes scrollLimit plus
	    // the screen height, the whole block has left the top, so it restarts from below the
	    // screen.
	    while (this.scoreThread == Thread.currentThread()) {
	        repaint();
	        serviceRepaints();
	        if (this.scrollPos < this.scrollLimit + getHeight()) {
	            ++this.scrollPos;
	        } else {
	            this.scrollPos = 0;
	        }

	        try {
	            Thread.sleep(100L);
	        } catch (Exception exception) {
	        }
	    }

	    this.scoresImage = null;
	    removeCommand(this.backCommand);
	    removeCommand(this.retryCommand);
	    // Set by commandAction for the retry command, which also nulls scoreThread to end the loop
	    // above.
	    if (this.retryRequested) {
	        this.retryRequested = false;
	        removeCommand(this.retryCommand);
	        this.app.finishLevel(this.app.highestLevel);
	        this.app.setState(HighScoreMidlet.STATE_MENU);
	    }

	}

	public void stopMelody() {
		if (melody != null) {
			// Melody.stop is called without an instance, so it stops whatever melody is playing.
			// The field check only skips the call before any melody has been played here.
			Melody.stop();
		}
	}

	public void playMelody(Melody melody) {
		// Does nothing while sound is off. Any playback exception is swallowed, and the new melody
		// is remembered before it plays.
		if (!app.soundEnabled)
			return;
		try {
			if (this.melody != null) {
				Melody.stop();
			}
			this.melody = melody;
			melody.play();
		} catch (Exception e) {
		};
	}

	public void vibrate(int ms) {
		if (app.vibrationEnabled) Vibrator.triggerVibrator(ms);
	}

	public void playTone(int frequency, int duration) {
		if (app.soundEnabled) Sound.playTone(frequency, duration);
	}

	// method untuk set (turn on/off) Lampu
	public void setLight(boolean on)
	{
		if (on) Light.setLightOn();
		else Light.setLightOff();
	}
	// title display: scrolling ribbon over the title images
	public void startTitle() {
		// Both counters return to -1, so the first loop pass dequeues the first image.
		titleFrame = titleIndex = -1;
		titleQueue = new Vector();
		screenBuffer = app.getBackBuffer(this);
		if (titleManager == null) {
			// The width is rounded up to a multiple of 8; for example 101 becomes 104, which is 13
			// tiles.
			paddedWidth = (getWidth() + 7) & ~7;
			int titleHeight = (getHeight() + 7) & ~7,
				rows = titleHeight / 8;
			titleManager = new GraphicObjectManager();
			// Seven screens of tiles plus 8, so 13 tiles per screen gives a map 99 tiles wide.
			mapWidth = (paddedWidth / 8) * 7 + 8;
			tileSet = new byte[5 * 8];
			byte[] tileImage = HighScoreMidlet.loadRecordBytes(8);
			tileMap = new byte[mapWidth * rows];
			int index = 0;
			for (int y = 0; y < rows; y++)
				for (int x = 0; x < mapWidth; x++) {
					// value grows one step for every two columns and drops one per row, giving a
					// slanted band. Tiles before the band are 1. The leading edge ramps through
					// tiles 3..7 for values 0..4 and the band body is 0. With 13 tiles per screen,
					// values 22..26 ramp back down through 7..3, and tiles after the band are 1.
					int value = (((x - paddedWidth / 8) / 2) - y);
					if (value < 0)
						tileMap[index] = 1;
					else if (value < 5)
						tileMap[index] = (byte) (3 + value);
					else if (value <= paddedWidth / 8 + 8)
						tileMap[index] = 0;
					else if (value < paddedWidth / 8 + 14)
						tileMap[index] =
							(byte) (paddedWidth / 8 + (16 - value));
					else
						tileMap[index] = 1;
					index++;
				}
			background =
				new TiledBackground(
					tileSet,
					tileImage,
					tileMap,
					mapWidth,
					rows);
			titleManager.addObject(background);
		}
		// Images play in this order. titleIndex 0, 1 and 2 follow it when every image loads.
		titleQueue.addElement("/_v.raw");
		titleQueue.addElement("/_logo.raw");
		titleQueue.addElement("/_title.raw");
		// start thread
		titleThread = new Thread(this);
		titleThread.start();
	}

	public void runTitle() {
		Light.setLightOn();
		while (titleThread == Thread.currentThread()) {
			// A running ribbon moves 8 pixels per step. An image with another still queued runs
			// for mapWidth minus one screen of tiles, while the last image stops at three screens
			// of tiles. At step three screens plus 3 the ribbon holds for two seconds instead of
			// moving, and only images before the last reach that step.
			if (titleFrame > -1
				&& titleFrame
					< (titleQueue.size() == 0
						? (paddedWidth / 8) * 3
						: mapWidth - (paddedWidth / 8))) {
				if (titleFrame < (paddedWidth / 8) * 3 + 3) {
					background.setPositionInMap(titleFrame * 8, 0);
				} else if (titleFrame > (paddedWidth / 8) * 3 + 3) {
					background.setPositionInMap(titleFrame * 8, 0);
				} else
					sleepMs(
						2000);
	
				titleFrame++;
			} else if (titleQueue.size() > 0) {
				titleImage =
					app.loadCanvasImage(
						this,
						(String) titleQueue.firstElement());
				if (titleImage != null)
					titleFrame = 0;
				titleQueue.removeElementAt(0);
				titleIndex++;
			} else {
				// stopThreads nulls titleThread to end this loop. Checking again after the sleep
				// keeps the state change from firing after the title has been left.
				if (titleThread == Thread.currentThread()) {
					sleepMs(5000);
					if (titleThread == Thread.currentThread()) {
						app.setState(HighScoreMidlet.STATE_MENU);
					}
				}
			}
	
			if (titleThread == Thread.currentThread()) {
				repaint();
				serviceRepaints();
				sleepMs(30);
			}
		}
		// Title resources are dropped after the loop ends so the collector can reclaim them before
		// the menu loads its own.
		background = null;
		titleManager = null;
		tileMap = null;
		titleImage = null;
		tileSet = null;
		System.gc();
	}

	void sleepMs(int milliseconds) {
		try {
			Thread.sleep(milliseconds);
		} catch (Exception e) {
		} // wait
	}

	// --- Menu Methods ---
	public void setCommand(int index, Command command) {
		// The button frame follows the command's priority, and reselecting refreshes the label
		// shown under the menu.
		commands[index] = command;
		if (menuItems != null)
			menuItems[index].setFrame(command.getPriority());
		selectMenu(menuSelected);
	}

	public void setCommands(Command[] commands) {
		this.commands = commands;
		commandCount = commands.length;
	}

	public void startMenu() {
		// Integer division puts items 33 pixels above the bottom on screens shorter than 80 and 41
		// above on an 80-pixel screen.
		menuBaseY =
			33 + getHeight() / 80
					* 8;
		menuFont =
			Font.getFont(
				Font.FACE_MONOSPACE,
				Font.STYLE_BOLD,
				Font.SIZE_SMALL);
		commandCount = commands.length;
		menuThread = new Thread(this);
		menuThread.start();
	}

	public void runMenu() {
		int tick = 0, width = getWidth(), height = getHeight();
		// Menu graphics are loaded on the first visit and kept unless menuExit was set. A load
		// failure is swallowed, which can leave some sprites unset.
		if (menuManager == null) {
			try {
				menuBackground =
					HighScoreMidlet.loadResourceImage(
						this,
						"/_menu.raw",
						104,
						getHeight());
				menuManager = new GraphicObjectManager();
				byte[] buttonFrames = HighScoreMidlet.loadRecordBytes(4);
				byte[] buttonMask = HighScoreMidlet.loadRecordBytes(5);
				menuItems = new Sprite[commandCount];
				for (int j = 0; j < commandCount; j++) {
					menuItems[j] =
						new Sprite(
							buttonFrames,
							0,
							16,
							16,
							buttonMask,
							0,
							buttonFrames.length / 32);
					menuItems[j].setFrame(commands[j].getPriority());
					menuManager.addObject(menuItems[j]);
				}
				byte[] cursorFrames = HighScoreMidlet.loadRecordBytes(6);
				byte[] cursorMask = HighScoreMidlet.loadRecordBytes(7);
				menuCursor = new Sprite(cursorFrames, 0, 16, 16, cursorMask, 0, 4);
				menuCursor.setPosition(width / 2 - 8, height - menuBaseY);
				menuManager.addObject(menuCursor);
				
			} catch (Exception e) {}
		}
		
		// Clearing loadProgress keeps renderFrame from drawing the loading bar once the menu has
		// finished.
		loadProgress = 0;
		selectMenu(0);
		while (this.menuThread == Thread.currentThread()) {
			// With a 50 ms tick the cursor shows each of its 4 frames for two ticks, 100 ms each.
			menuCursor.setFrame(tick / 2 % 4);
			if (menuScroll != 0) {
				if (menuScroll < 0) {
					menuScroll++;
				} else if (menuScroll > 0)
					menuScroll--;
				selectMenu(menuSelected);
			}
			repaint();
			serviceRepaints();
			tick++;
			try {
				Thread.sleep(50);
			} catch (Exception e) {}
		}

		// Graphics are freed only when exitMenu was called. Otherwise they stay for the next visit
		// and the lazy load above is skipped.
		if (menuExit) {
			menuBackground = null;
			menuManager = null;
			menuCursor = null;
			menuItems = null;
			System.gc();
		}
	}

	synchronized void selectMenu( int selected)
	{
		int height = getHeight();
		// Adding commandCount before the modulo wraps both ways; with 5 commands, -1 becomes 4 and
		// 5 becomes 0.
		menuSelected = (selected + commandCount) % commandCount;
		menuLabel = commands[menuSelected].getLabel();
		if (menuItems == null) return;
		for (int i = 0; i < commandCount; i++)
		{
			// The selected item always gets frame 4. With 5 commands and item 0 selected, item 1
			// gets (1+4+5)%5 = 0 and item 4 gets 3.
			int frame = ((i - menuSelected) + 4 + (commandCount));
			frame = frame % commandCount;
			// After the modulo, frame lies in 0..commandCount-1, so items are hidden only when
			// there are more than eight commands.
			if ((frame < 0 )|| (frame > 7))
			{
				menuItems[i].setVisible(false);
			}
			else
			{
				menuItems[i].setVisible(true);
				// The X comes from sineTable at 16 plus 4 per frame step away from 4, plus the
				// slide offset. The + binds before the &, so the whole sum is masked. Frame 4 at
				// rest reads index 16 (X 42), and frame 0 reads index 0 (X -18).
				menuItems[i].setPosition(
					sineTable
						[
						16
								+ ((frame - 4) * 4 )+ menuScroll
							& (32 - 1)],
					height - menuBaseY);
			}
		}
	}

	public void setLoadProgress( int newProgress) {
		loadProgress = newProgress;
		repaint();
		serviceRepaints();
	}

	int indexOfHole( int holeNumber)
	{
		int i;
		// Scans from the start and returns the position of the first entry equal to holeNumber.
		for (i = 0; holeNumbers[i] != holeNumber; ++i);
		return i;
	}

	public void playMelodyAt( int melodyAt)
	{
		try
		{
			playMelody(melodies[melodyAt]);
		}
		catch(Exception e)
		{
		}
	}

	// -- -- -- constructor -- -- --
	int loadProgress;

	public void initialize(HighScoreMidlet app)
	{
		setApp(app);
		// createMelodies also seeds random, which the crash code later uses for debris, so it runs
		// here before any game starts.
		melodies = createMelodies();
	}

	public GameCanvas(HighScoreMidlet app)
	{
		this.initialize(app);
		System.gc();

		// The level image starts at 160 by 250, the size loadLevel picks for a 160-pixel-wide
		// level. levelData has room for 5000 bitmap bytes.
		frameImage = Image.createImage(160, 250);

		levelData = new byte[5000];

		gameFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
		
	}

	public synchronized void startGameThread()
	{
		System.gc();
		gameLoopThread = new Thread(this);
		gameLoopThread.start();

	}

	public synchronized void stopGameThread()
	{
		stopThreads();
		gameLoopThread = null;
		System.gc();
	}

	public Melody[] createMelodies()
	{
		try
		{
			Melody[] tmp = new Melody[6];
			MelodyComposer composer = new MelodyComposer();
			// Seeded from the clock, so both the crash melody and the debris paths differ between
			// runs.
			random = new Random((int) (System.currentTimeMillis() % 1000000));
			// The crash melody is the composer's maximum length of random notes 0..49, each with
			// length code 13.
			for (int j = 0; j < MelodyComposer.maxLength(); j++)
				composer.appendNote(Math.abs(random.nextInt() % 50), 13);
			composer.setBPM(2 * 1024);
			tmp[0] = composer.getMelody();
			// Slots 1..5 come from records 80, 82, 81, 85 and 84. The game plays 0 on a crash, 1
			// on loading, 2 on level complete, 3 on unloading and 5 on game over.
			tmp[1] = HighScoreMidlet.buildMelodyFromBytes(HighScoreMidlet.loadRecordBytes(80));
			tmp[2] = HighScoreMidlet.buildMelodyFromBytes(HighScoreMidlet.loadRecordBytes(82));
			tmp[3] = HighScoreMidlet.buildMelodyFromBytes(HighScoreMidlet.loadRecordBytes(81));
			tmp[4] = HighScoreMidlet.buildMelodyFromBytes(HighScoreMidlet.loadRecordBytes(85));
			tmp[5] = HighScoreMidlet.buildMelodyFromBytes(HighScoreMidlet.loadRecordBytes(84));
			return tmp;
		}
		catch (Exception e)
		{
			// On any failure melodies becomes null, and playMelodyAt swallows the resulting
			// exception, so play stays silent.
			return null;
		}
	}

	public void startGame() {
		// first run: load sprites and images
		if (firstRun) {
			firstRun = false;
			try {
				backBuffer = app.getBackBuffer(this);
				busy = true;
				gameManager = new GraphicObjectManager();
				setLoadProgress(5);
	
				// groundY leaves a 10-pixel HUD strip at the bottom.
				groundY = getHeight() - 10;
				setLoadProgress(15);
				gameOverImage =
					HighScoreMidlet.loadResourceImage(
						app,
						"/_gameover.raw",
						104,
						getHeight());
				spriteData = HighScoreMidlet.loadRecordBytes(16);
				int i = 0;
				// Sprite data is 1 bit per pixel: 2 bytes per 16-pixel row and 16 bytes per frame.
				// maskLeft is frame 0, maskRight is frame 2 (from byte 32) and maskMiddle is frame 4
				// (from byte 64). These match the facing values 0, 2 and 4.
				maskLeft = new int[8];
				for (i = 0; i < maskLeft.length; i++) {
					int temp = (spriteData[(i * 2)] & 0xff);
					maskLeft[i] = (temp << 8) + (spriteData[i * 2 + 1] & 0xff);
				}
				maskRight = new int[8];
				int base = maskLeft.length * 4;
				for (i = 0; i < maskRight.length; i++) {
					int temp = (spriteData[(base + i * 2)] & 0xff);
					maskRight[i] = (temp << 8) + (spriteData[base + i * 2 + 1] & 0xff);
				}
				maskMiddle = new int[8];
				base = maskLeft.length * 8;
				for (i = 0; i < maskMiddle.length; i++) {
					int temp = (spriteData[(base + i * 2)] & 0xff);
					maskMiddle[i] = (temp << 8) + (spriteData[base + i * 2 + 1] & 0xff);
				}
				// The player sprite uses spriteData as both its pixels and its mask. Its six
				// frames are read as animFrame + facing: 0-1 left, 2-3 right, 4-5 middle.
				player = new Sprite(spriteData, 0, 16, 8, spriteData, 0, 6);
				gameManager.addObject(player);
				player.setVisible(true);
	
				setLoadProgress(35);
				markerData = HighScoreMidlet.loadRecordBytes(17);
				marker = new Sprite(markerData, 0, 8, 6, markerData, 0, 6);
				marker.setFrame(0);
				marker.setVisible(false);
				gameManager.addObject(marker);
	
				setLoadProgress(50);
				explosionData = HighScoreMidlet.loadRecordBytes(20);
				explosionMask = HighScoreMidlet.loadRecordBytes(21);
				explosion = new Sprite(explosionData, 0, 16, 8, explosionMask, 0, 4);
				explosion.setFrame(0);
				explosion.setVisible(false);
				gameManager.addObject(explosion);
				setLoadProgress(55);
				arrowData = HighScoreMidlet.loadRecordBytes(18);
				arrowMask = HighScoreMidlet.loadRecordBytes(19);
				arrow = new Sprite(arrowData, 0, 8, 8, arrowMask, 0, 4);
				arrow.setFrame(0);
				arrow.setVisible(false);
				gameManager.addObject(arrow);
				setLoadProgress(60);
				debrisData = HighScoreMidlet.loadRecordBytes(22);
				// Five debris pieces share one pixel array. Each is wrapped so that it can step
				// and render itself after a crash.
				debris = new AnimatedSprite[5];
				for (i = 0; i < 5; i++) {
					Sprite spr = new Sprite(debrisData, 0, 8, 8, debrisData, 0, 3);
					debris[i] = new AnimatedSprite(spr);
					gameManager.addObject(debris[i].sprite);
				}
				System.gc();
			} catch (Exception e) {}
			hints = new Vector();
			repaint();
		}
		// Each game restarts at level 1 with 100 money and 3 lives. reloadLevel makes the game
		// loop call startLevel on its next tick.
		busy = true;
		resetGameState();
		reloadLevel = true; // force load
	
		// A positive credit count resumes at the saved level "ml" and stores one credit fewer.
		// startLevel then shows the count read here, before the decrement.
		String credits = app.getSetting(CREDITS_KEY);
		creditsLeft = 0;
		if (credits != null) {
			creditsLeft = Integer.parseInt(credits);
			if (creditsLeft > 0) {
				level = Integer.parseInt(app.getSetting("ml"));
				System.out.println("ml" + level);
				app.putSetting(
					CREDITS_KEY,
					(creditsLeft - 1) + "",
					true);
				showCredits = true;
			}
		}
		setLoadProgress(99);
		busy = false;
	}

	public void loadLevel( int levelNumber)
	{
		try
		{
			offsetX = offsetY = 0;
			int fileNumber = 0;
			// Levels map to groups: 1 is group 0, 2-4 group 1, 5-8 group 2, 9-12 group 3, 13 and
			// up group 4. Groups above 0 must be set or bought, or the main menu is shown and
			// nothing loads.
			if (levelNumber > 1) fileNumber = 1;
			if (levelNumber > 4) fileNumber = 2;
			if (levelNumber > 8) fileNumber = 3;
			if (levelNumber > 12) fileNumber = 4;
			if (fileNumber > 0)
			{
				if (!app.isFlagSet(fileNumber))
				{
					if (!app.buyFlag(fileNumber))
					{
						app.showMainMenu();
						return;
					}
				}
			}
			// The record is text, one value per line: time limit in seconds, width, height, start
			// X, start Y, gravity X, gravity Y, pad lines until "--", then hint lines until "##".
			InputStreamReader reader = new InputStreamReader(HighScoreMidlet.openRecordStream(32 + levelNumber));
			timeLimit = timeRemainingMs = Integer.parseInt(HighScoreMidlet.readLine(reader)) * 1000;
			levelWidth = Integer.parseInt(HighScoreMidlet.readLine(reader));
			levelHeight = Integer.parseInt(HighScoreMidlet.readLine(reader));
			HighScoreMidlet.readResourceInto(app, "/_lvl" + levelNumber + ".raw", levelData);
			// The image is at least 160 wide, and its height is 40000 divided by that width, so a
			// 200-wide level gets 200 by 200.
			int imageWidth = Math.max(levelWidth, 160),
					imageHeight = 200 * 200 / imageWidth;
			levelImage = null;
			frameImage = null;
			System.gc();
			frameImage = Image.createImage(imageWidth, imageHeight);
			levelImage = new ExtendedImage(frameImage);
			// The 1-bit bitmap is copied into the image drawn behind the sprites, while levelData
			// keeps the same bits for scoreTerrain.
			levelImage.setPixels(levelData, 0, 0, levelWidth, levelHeight);
			// Bytes per bitmap row, at 8 pixels per byte. A 160-wide level has 20.
			tilesPerRow = levelWidth / 8;

			// Start positions are stored in the 32-units-per-pixel fixed point the game loop uses.
			playerX = Integer.parseInt(HighScoreMidlet.readLine(reader)) << 5;
			playerY = Integer.parseInt(HighScoreMidlet.readLine(reader)) << 5;
			startX = playerX;
			startY = playerY;
			gravityX = Integer.parseInt(HighScoreMidlet.readLine(reader));
			gravityY = Integer.parseInt(HighScoreMidlet.readLine(reader));
			String s = null;
			Vector vector = new Vector();
			for (;;)
			{
				s = HighScoreMidlet.readLine(reader);
				if (!s.equals("--")) vector.addElement(s);
				if (s.equals("--")) break;
			}
			holeLeft = new int[vector.size()];
			holeRight = new int[vector.size()];
			holeY = new int[vector.size()];
			holeNumbers = new int[vector.size()];
			for (int j = 0; j < vector.size(); j++)
			{
				s = (String) vector.elementAt(j);
				// A pad line such as "3,40,10,30" gives number 3, surface row 40, left 10 and
				// right 30.
				int a = s.indexOf(',');
				holeNumbers[j] = Integer.parseInt(s.substring( 0, a));
				int b = s.indexOf(',', a + 1);
				holeY[j] = Integer.parseInt(s.substring(a + 1, b));
				a = b;
				b = s.indexOf(',', a + 1);
				holeLeft[j] = Integer.parseInt(s.substring(a + 1, b));
				holeRight[j] = Integer.parseInt(s.substring(b + 1));
			}
			hints.removeAllElements();
			// Hint lines are kept whole and parsed one at a time by updateTarget as
			// "pickup,drop,value".
			for (;;)
			{
				s = HighScoreMidlet.readLine(reader);
				if (!s.equals("##")) hints.addElement(s);
				if (s.equals("##")) break;
			}
			reader.close();
			System.gc();
		}
		catch (Exception e)
		{
		}
	}

	public void resetGameState()
	{
		level = 1;
		money = 100;
		lives = 3;
	}

	public void startLevel( int levelNumber)
	{
		reloadLevel = false;
		playerX = startX;
		playerY = startY;
		timeRemainingMs = timeLimit;
		// Restarting the same level after a crash or time out reuses the loaded data and keeps
		// hintIndex, so finished jobs stay done.
		if (levelNumber != currentLevel)
		{
			// A fresh level grants 3 stored credits only when this session did not start from a
			// credit.
			if (creditsLeft == 0)
			{
				app.putSetting(CREDITS_KEY, "3", false);
			}
			app.putSetting("ml", levelNumber + "", true);
			loadLevel(levelNumber);
			hintIndex = 0;
		}
		currentLevel = levelNumber;
		hull = 60;
		fuel = MAX_FUEL;
		velocityX = 0;
		velocityY = 0;
		facing = 2;
		gameOver = false;
		state = STATE_NEXT_JOB;
		// The game stays paused until a key press clears the banner set below.
		paused = true;
		facing = 0;
		player.setVisible(true);
		explodeStep = 0;
		for (int j = 0; j < 5; j++)
				debris[j].sprite.setVisible(false);
		
		crashed = false;
		explosion.setVisible(false);
		// The ship is parked off screen until the first unpaused tick positions it.
		player.setPosition(-100, -100);
		player.setVisible(true);
		if (showCredits)
		{
			showMessage(creditsLeft + " CREDITS LEFT", 7);
			showCredits = false;
		}
		else
		{
			showMessage("LEVEL " + levelNumber, 1);
		}
		pauseTicks = 0;
	}

	public void run() {
		// title, menu and score threads share this runnable
		if (gameLoopThread != Thread.currentThread()) {
			runCurrentThread();
		}
		// ----
		while (gameLoopThread == Thread.currentThread()) {
			try {
				// Set when a key is pressed after game over. The loop ends here instead of at a
				// stop call.
				if (quitRequested) {
					app.showMainMenu();
					quitRequested = false;
					return;
				}
				if (reloadLevel == true)
					startLevel(level);
	
				if (!gameOver && !paused) {
					if (pendingShake) {
						vibrate(20);
						pendingShake = false;
					}
					if (hull > 0) {
						// Turning from one side to the other passes through the middle frame. From
						// RIGHT, a left press gives MIDDLE this tick and LEFT the next. The order
						// of the two checks keeps one press from jumping straight across.
						if (Canvas.LEFT == dirX) {
							velocityX -= 8;
							if (facing == FACING_MIDDLE)
								facing = FACING_LEFT;
							if (facing == FACING_RIGHT)
								facing = FACING_MIDDLE;
						} else if (Canvas.RIGHT == dirX) {
							velocityX += 8;
							if (facing == FACING_MIDDLE)
								facing = FACING_RIGHT;
							if (facing == FACING_LEFT)
								facing = FACING_MIDDLE;
						}
						// -----------------------------------------------
						if (Canvas.UP == dirY && fuel > 0) {
							velocityY -= 16;
							fuel--;
						} else if (Canvas.DOWN == dirY) {
							velocityY += 8;
						}
						// The cast applies before the division, so timeRemainingMs is truncated to
						// int and then turned into whole seconds.
						timeLeft = (int) timeRemainingMs / 1000;
						if (timeLeft <= 0 && !gameOver) {
							timeLeft = 0;
							lives--;
							showMessage("TIME IS UP", 3);
						}
					}
					// Vertical gravity is skipped while landed, so a parked ship does not sink or
					// build up speed.
					velocityX += gravityX;
					if (!onTarget)
						velocityY += gravityY;
					playerX += velocityX;
					playerY += velocityY;
					shipX = playerX >> 5;
					shipY = playerY >> 5;
					// The camera centres the ship and is then clamped to the level. With
					// levelWidth 300 and a 101-pixel screen, offsetX stays between -199 and 0. The
					// bottom limit uses groundY, so the HUD strip never hides level pixels.
					offsetX = SCREEN_CX - shipX;
					offsetY = SCREEN_CY - shipY;
					if (offsetX > 0)
						offsetX = 0;
					else if (offsetX < -(levelWidth - getWidth()))
						offsetX = -levelWidth + getWidth();
					if (offsetY > 0)
						offsetY = 0;
					else if (offsetY < -(levelHeight - groundY))
						offsetY = -levelHeight + groundY;
					// animFrame toggles 0 and 1 each tick, giving a two-frame animation within
					// each facing.
					animFrame = 1 - animFrame;
					player.setPosition(shipX + offsetX, shipY + offsetY);
					player.setFrame(animFrame + facing);
					// A landing zeroes the speed and drops the fraction bits of playerY, so the
					// ship sits exactly on the pad row.
					int a = checkLanding();
					if (a > -1) {
						velocityY = velocityX = 0;
						playerY = shipY << 5;
						if (!onTarget) {
							System.gc();
							playTone(30, 50);
						}
						onTarget = true;
						// Refuelling charges one unit of money per missing thrust unit. If money
						// runs out, the shortfall comes off the refill: money 5 with fuel 10
						// ends with money 0 and fuel 15.
						money -= (MAX_FUEL - fuel);
						fuel = MAX_FUEL;
						if (money < 0) {
							fuel -= Math.abs(money);
							money = 0;
						}
					} else
						onTarget = false;
					// pauseTicks counts down after melody events. The tone below sounds only when
					// it is 0, so the melody plays alone.
					if (pauseTicks > 0)
						pauseTicks--;
					int vel = 0;
					if (hull > 0) {
						// game processing
						updateTarget(a);
						vel = scoreTerrain();
						if (pauseTicks == 0) {
							playTone(50, 20);
						}
					}
					marker.setPosition(targetX + offsetX, targetY + offsetY);
					// Damage is the terrain overlap count from scoreTerrain. Hull stops at 0, and
					// that starts the 8-step explosion below.
					if (vel > 0 && hull > 0) {
						pendingShake = true;
						hull -= vel;
						if (hull <= 0) {
							hull = 0;
							explodeStep = 0;
							explosion.setVisible(true);
						}
					}
					// The explosion shows frames 0..3 twice over 8 ticks. At step 3 the ship is
					// hidden, the crash melody plays and the debris launches.
					if (hull == 0 && explodeStep < 8) {
						explosion.setFrame(explodeStep & 3);
						explodeStep++;
						pendingShake = true;
						if (explodeStep == 3) {
							playMelodyAt(0);
							pauseTicks = 20;
							player.setVisible(false);
							for (int j = 0; j < 5; j++) {
								// Shifting right first keeps the value above Integer.MIN_VALUE, so
								// Math.abs stays non-negative. Debris starts with dx in -2..2 and
								// dy in -7..0.
								debris[j].init(
									shipX + 4,
									shipY,
									Math.abs(random.nextInt() >> 1)
										% (5)
										- 2,
									-(Math.abs(random.nextInt() >> 1)
										% (8)));
							}
							crashed = true;
						}
						if (explodeStep == 8) {
							explosion.setVisible(false);
						}
						explosion.setPosition(
							shipX + offsetX,
							shipY + offsetY);
					}
					// dead ends up true while any debris piece is still visible. Once all have
					// gone, one life is lost and the CRASH banner (code 3) waits for a key.
					if (crashed == true) {
						boolean dead = false;
						velocityY = 0;
						for (int j = 0; j < 5; j++) {
							debris[j].step();
							debris[j].render(offsetX, offsetY);
							dead |= debris[j].sprite.getVisible();
						}
						if (dead == false) {
							crashed = false;
							explodeStep = 0;
							lives--;
							showMessage("CRASH", 3);
						}
					}
				}
				// The HUD and scene are redrawn every tick, even while paused, so banners appear
				// at once.
				drawHud();
	
				// timing stuff
				long t = System.currentTimeMillis();
				long d = 0;
				// d is the time spent on this tick since the last sleep ended. The level clock
				// only runs while unpaused, but lastTickTime advances every tick, so paused time
				// is never charged.
				if (lastFrameTime != 0) {
					d = t - lastFrameTime;
					if (!paused)
						timeRemainingMs -= (t - lastTickTime);
				}
				lastTickTime = t;
				// Ticks aim at 150 ms. Work time is capped at 115, so the sleep is always at least
				// 35 ms; for example, 40 ms of work sleeps 110 ms.
				if (d > 120) {
					d = 115;
				}
				Thread.sleep(150 - d);
				lastFrameTime = System.currentTimeMillis();
			} catch (Exception ex) {
				playTone(100, 1000);
			}
	
		}
	}

	void showMessage( String message, int showTime)
	{
		this.message = message;
		this.messageTime = showTime;
		// Every banner pauses the game until the next fresh key press.
		paused = true;
	}

	int bitCount( int a)
	{
		int i;
		int b = 0;
		// Counts all 32 bit positions with an arithmetic shift. scoreTerrain passes only
		// non-negative values, which stay below 2^24.
		for (i = 0; i < 32; i++)
		{
			b += (a & 1);
			a = a >> 1;
		}
		return b;
	}

	/**
	 * Returns a damage count for the ship's 16x8 box against the 1-bit level bitmap, or 50 when
	 * the box is off the map. Each mask row is a 16-bit word. Three level bytes form a 24-bit
	 * window, and shifting the mask left by 8 - (shipX & 7) lines the two up. Example: shipX = 13
	 * reads from byte 1 and shifts by 3, so the mask's top bit lands on pixel 13. Hits on the top
	 * row count five times.
	 */
	int scoreTerrain() {
		if (shipY < 0 || shipX < 0 || shipY + 8 > levelHeight || shipX + 16 > levelWidth)
			return 50;
		// The bitmap is row-major with tilesPerRow bytes per row. With 20 bytes per row, shipY 10
		// and shipX 13, the first byte is 200 + 1 = 201.
		int firstByte = tilesPerRow * shipY + (shipX >> 3);
		int rightShiftBits = (8 - (shipX & 7));
		int collisionCount = 0;
		int cellValue, ii;
		// The mask follows facing, so the collision shape matches the frame drawn.
		activeMasks = maskLeft;
		if (facing == FACING_RIGHT)
			activeMasks = maskRight;
		else if (facing == FACING_MIDDLE)
			activeMasks = maskMiddle;
		for (ii = 0; ii < activeMasks.length; ii++) {
			pixelWord =
				((levelData[firstByte] & 0xff) << 16)
					+ ((levelData[firstByte + 1] & 0xff) << 8)
					+ (levelData[firstByte + 2] & 0xff);
			maskHit = (activeMasks[ii] << rightShiftBits) & pixelWord;
	
			if (maskHit > 0) {
				cellValue = bitCount(maskHit);
				if (ii == 0)
					cellValue *= 5;
				collisionCount += cellValue;
			}
			firstByte += tilesPerRow;
		}
		return collisionCount;
	}

	int checkLanding() {
		// Horizontal speed above 64, two pixels per tick, never lands. Vertical speed is not
		// checked.
		if (Math.abs(velocityX) > 64)
			return -1;
		hitRightX = shipX + HIT_RIGHT[facing];
		hitLeftX = shipX + HIT_LEFT[facing];
		// The row just below the ship's 8-pixel box must equal a pad's surface row.
		hitRow = shipY + maskLeft.length;
		holeScanIndex = 0;
		for (; holeScanIndex < holeY.length; ++holeScanIndex)
			if (holeY[holeScanIndex] == hitRow
				&& hitRightX <= holeRight[holeScanIndex]
				&& hitLeftX >= holeLeft[holeScanIndex])
				return holeScanIndex;
		return -1;
	}

	/**
	 * State 0 takes the next hint "pickup,drop,value". State 1 flies to the pickup. State 2 slides
	 * the marker under the ship. State 3 flies to the drop. State 4 slides the marker to the
	 * hole's right end and moves on. The reward starts at value * 10 and loses 2 per tick in state
	 * 1 and 1 per tick in state 3. It loses 100 for each liftoff before loading. It is paid as
	 * reward / 10 with a floor of 100, so at least 10.
	 */
	void updateTarget(int holeHit) {
		// pick the next pickup/drop pair
		if (state == STATE_NEXT_JOB) {
			state = STATE_TO_PICKUP;
			// grab a pair
			String s = (String) hints.elementAt(hintIndex);
			int a = s.indexOf(',');
			pickupIndex = indexOfHole(Integer.parseInt(s.substring(0, a)));
			int b = s.indexOf(',', a + 1);
			targetIndex = indexOfHole(Integer.parseInt(s.substring(a + 1, b)));
			targetX = holeLeft[pickupIndex];
			// The 6-pixel-tall marker rests on the pad surface at its left end.
			targetY = holeY[pickupIndex] - 6;
			marker.setVisible(true);
			reward = Integer.parseInt(s.substring(b + 1)) * 10;
		}
		// The blocks run in the order 0, 1, 2, 4, 3, so a state entered here also runs its own
		// block in the same tick. Placing 4 before 3 makes unloading start on the tick after the
		// drop.
		if (state == STATE_TO_PICKUP) {
			updateArrow();
			reward -= 2;
			marker.setFrame(animFrame); // first marker frames
			if (onTarget == true) {
				if (holeHit == pickupIndex) {
					state = STATE_LOADING;
				}
			}
		}
		if (state == STATE_LOADING) {
			marker.setFrame(animFrame + 2); // third-fourth marker frame
			if (onTarget == false) {
				state = STATE_TO_PICKUP;
				reward -= 100;
			} else if (shipX + OFFSET_X[facing] > targetX)
				targetX++;
			else if (shipX + OFFSET_X[facing] < targetX)
				targetX--;
			else {
				state = STATE_TO_DROP;
				playMelodyAt(1);
				pauseTicks = 10;
				targetX = holeLeft[targetIndex];
				targetY = holeY[targetIndex] - 6;
			}
		}
		if (state == STATE_UNLOADING) {
			marker.setFrame(2 + animFrame); // third-fourth marker frame
			if (targetX < holeRight[targetIndex] - 6) {
				targetX++;
			} else {
				state = STATE_NEXT_JOB;
				hintIndex++;
				// After the last hint the level is complete. After level 17 the game pays 5000 and
				// goes back to level 1. The LEVEL COMPLETE banner is soon replaced by the banner
				// from startLevel.
				if (hintIndex == hints.size()) {
					if (level == lastLevel) {
						money += 5000;
						level = 1;
					} else
						level++;
					showMessage("LEVEL COMPLETE", 10);
					reloadLevel = true;
					hintIndex = 0;
					playMelodyAt(2);
					pauseTicks = 30;
				}
				marker.setVisible(false);
			}
		}
		if (state == STATE_TO_DROP) {
			updateArrow();
			marker.setFrame(4 + animFrame); // 5th-6th marker frame
			reward--;
			if (onTarget == true) {
				if (holeHit == targetIndex) {
					state = STATE_UNLOADING;
					playMelodyAt(3);
					pauseTicks = 10;
					targetX = shipX + OFFSET_X[facing];
					targetY = shipY + 2;
					// Example: value 50 starts at 500. After 100 ticks to the pickup (-200) and 50
					// to the drop (-50), 250 is left and 25 is paid.
					if (reward < 100)
						reward = 100;
					money += reward / 10;
				}
			}
		}
	}

	void updateArrow() {
		// The arrow is updated once every 10 calls.
		arrowDelay--;
		if (arrowDelay > 0)
			return;
		arrowDelay = 10;
		// The arrow shows only when the target's screen position is outside 0..93 horizontally or
		// 0..groundY-6 vertically.
		if (targetX + offsetX < 0
			|| targetX + offsetX > 93
			|| (targetY + offsetY < 0)
			|| (targetY + offsetY > groundY - 6)) {
			arrowDx = (targetX - shipX);
			// dx is scaled by 3/5 before the two axes are compared. With dx 50 and dy -40, 30
			// loses to 40, so the arrow points up from the top edge (facing 2).
			arrowDx = arrowDx * 3 / 5;
			arrowDy = (targetY - shipY);
			arrow.setVisible(true);
			if (Math.abs(arrowDx) > Math.abs(arrowDy)) {
				if (arrowDx > 0) {
					arrowFacing = 1;
				} else {
					arrowFacing = 3;
				}
			} else {
				if (arrowDy > 0) {
					arrowFacing = 0;
				} else {
					arrowFacing = 2;
				}
			}
			arrow.setPosition(ARROW_X[arrowFacing], ARROW_Y[arrowFacing]);
			arrow.setFrame(arrowFacing);
		} else {
			arrow.setVisible(false);
		}
	}

	public void drawHud()
	{
		try
		{
			Graphics gr = backBuffer.getGraphics();
			if (gameOver == true)
			{
				gr.drawImage(gameOverImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				gr.setFont(gameFont);
				// The scene is clipped above the HUD strip. Sprites are painted after the level
				// image, so they draw over it.
				gr.setClip(0, 0, getWidth(), groundY);
				gr.drawImage(frameImage, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);

				gameManager.paint(backBuffer, 0, 0);
				gr.setClip(0, 0, 101, 80);

				gr.setColor(255, 255, 255);
				gr.fillRect(0, groundY, 101, 10);
				gr.setColor(0, 0, 0);
				// The hull bar is half of hull, so 60 gives 30 pixels. The thrust bar is fuel
				// pixels, at most 30.
				gr.fillRect(37, groundY + 6, hull >> 1, 3);
				gr.fillRect(37, groundY + 1, fuel, 3);
				// The text is rebuilt only when the second count changes: 75 shows "1:15" and 65
				// shows "1:05". The money text refreshes at the same moments.
				if (lastShownTime != timeLeft) {
					secondsShown = timeLeft % 60;
					if (secondsShown < 10)
					timeText = "0";
					else timeText = "";
					timeText =
						""
							+ (timeLeft / 60)
							+ ":"
							+ timeText
							+ secondsShown;
					lastShownTime = timeLeft;
					moneyText = "$" + money;
				}
				gr.drawString(
					timeText,
					getWidth() - 8,
					groundY,
					Graphics.RIGHT | Graphics.TOP);
				gr.drawString(
					moneyText,
					0,
					groundY,
					Graphics.TOP | Graphics.LEFT);
				if (messageTime > 0) {
					// draw message box
					gr.setColor(255, 255, 255);
					// The box is 81 by 15 at messageY. The text is centred at X 50 on a baseline 4
					// below the middle.
					gr.fillRect(10, messageY, 81, 15);
					gr.setColor(0, 0, 0);
					gr.drawRect(10, messageY, 81, 15);
					gr.drawString(
						message,
						50,
						getHeight() / 2 + 4,
						Graphics.HCENTER | Graphics.BASELINE);
				}
			}
			// repaint makes paint copy the finished back buffer, because paint only blits while a
			// game thread exists.
			repaint();
		}
		catch (Exception e)
		{
		}
	}

	public void endGame() {
		if (!gameOver) {
			playMelodyAt(5); // endGame
		}
		gameOver = true;
	}
	
	// user input handlers
	public void keyPressed( int key)
	{
		// After game over, the menu key handling is skipped while the game thread runs.
		if (gameOver && gameLoopThread != null)
		{
		}
		else
		{
			handleKey(key);
		}
		if (gameLoopThread == null)
			return;
		try
		{
			// lastKeyCode is 0 only on a fresh press after a release. Held keys never repeat the
			// banner handling.
			if (lastKeyCode == 0)
			{
				if (gameOver) quitRequested = true;
				paused = false;
				if (messageTime == 1) messageTime = 0;
				if (messageTime == 7)
				{
					showMessage("LEVEL " + level, 1);
				}
				// The else keeps the lives banner just set to 4 from reloading the level in the
				// same press. The reload needs a second key.
				if (messageTime == 3)
				{
					if (lives == 0)
					{
						endGame();
					}
					else
					{
						showMessage(lives + " " + app.getText(205), 4);
						drawHud();
					}
				}
				else if (messageTime == 4)
				{
					reloadLevel = true;
				}
			}
			// Only one key is tracked. Diagonal keys set both axes, and a lone axis key leaves the
			// other axis as it was.
			lastKeyCode = key;
			if (lastKeyCode == KEY_NUM0)
			{
			}
			else if (lastKeyCode == KEY_NUM1)
			{
				// Diagonal keys set both.
				dirY = Canvas.UP;
				dirX = Canvas.LEFT;
			}
			else if (lastKeyCode == KEY_NUM3)
			{
				dirY = Canvas.UP;
				dirX = Canvas.RIGHT;
			}
			else if (lastKeyCode == KEY_NUM7)
			{
				dirY = Canvas.DOWN;
				dirX = Canvas.LEFT;
			}
			else if (lastKeyCode == KEY_NUM9)
			{
				dirY = Canvas.DOWN;
				dirX = Canvas.RIGHT;
			}
			else if (lastKeyCode == KEY_NUM4)
				dirX = Canvas.LEFT;
			else if (lastKeyCode == KEY_NUM6)
				dirX = Canvas.RIGHT;
			else if (lastKeyCode == KEY_NUM2)
				dirY = Canvas.UP;
			else if (lastKeyCode == KEY_NUM8)
				dirY = Canvas.DOWN;
			else if (lastKeyCode == getKeyCode(Canvas.UP)
				|| lastKeyCode == getKeyCode(Canvas.DOWN))
			{
				dirY = getGameAction(lastKeyCode);
			}
			else if (lastKeyCode == getKeyCode(Canvas.RIGHT)
				|| lastKeyCode == getKeyCode(Canvas.LEFT))
			{
				dirX = getGameAction(lastKeyCode);
			}
		}
		catch (Exception e)
		{
		}
	}	
	// user input handlers
	public void keyReleased( int key)
	{
		// Releasing any key clears both axes, even if another key is still held.
		dirY = dirX = lastKeyCode = 0;
	}

	public void handleKey( int scan)
	{
		if (this.titleThread != null)
		{
			// any key skips the title
			this.app.setState(HighScoreMidlet.STATE_MENU);
		}
		else
		{
			if (this.menuThread != null)
			{
				// -12 is the right soft key
				if (scan == -12)
					this.app.commandAction(commands[commandCount - 1], this);
				int scancode = getGameAction(scan);
				// Down, right, 6 and 8 step forward and up, left, 4 and 2 step back. Each sets the
				// slide offset so items glide from the side they came from.
				if (scancode == DOWN || scan == KEY_NUM6
					|| scancode == RIGHT || scan == (KEY_NUM8))
				{
					menuScroll = 4;
					selectMenu(menuSelected + 1);
				}
				else if (scancode == UP || scan == KEY_NUM4
					|| scancode == LEFT || scan == KEY_NUM2)
				{
					menuScroll = -4;
					selectMenu(menuSelected - 1);
				}
				else if (
					scancode == FIRE || scancode == GAME_C
						|| scan == KEY_NUM5)
				{
					this.app.commandAction(commands[menuSelected], this);
				}
			}
			else if (this.scoreThread != null)
			{
				if (!this.app.canEditNick())
				{
					this.app.setState(HighScoreMidlet.STATE_MENU);
				}
			}
			else if (scan == -12)
			{
				this.app.setState(HighScoreMidlet.STATE_MENU);
			}
		}
	}

	public void paint( Graphics g)
	{
		// Without a game thread, paint draws through renderFrame. During a game it only copies the
		// buffer drawHud fills.
		if (gameLoopThread == null)
		{
			renderFrame(g);
			return;
		}
		if (backBuffer == null) return;
		g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	public void renderFrame( Graphics g)
	{
		int width = getWidth(), height = getHeight();
		// screenBuffer is set only by startTitle, so nothing draws here until the title has
		// started once.
		if (screenBuffer != null)
		{
			Graphics gr = screenBuffer.getGraphics();
			if (titleThread != null) // title sequence
			{
				if (titleImage != null)
					gr.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				if (titleIndex >= 0 && flags[titleIndex])
					titleManager.paint(screenBuffer, 0, 0);
			}
			else if (menuThread != null && menuBackground != null)
			{
				gr.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
				menuManager.paint(screenBuffer, 0, 0);
				gr.setFont(menuFont);
				gr.setColor(255, 255, 255);
				gr.drawString(menuLabel, width / 2, height - 1, Graphics.HCENTER | Graphics.BASELINE);
			}
			else if (scoreThread != null && scoresImage != null)
			{
				gr.drawImage(scoresImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				gr.setColor(0);
				// Text starts one line below the bottom edge when scrollPos is 0 and rises as
				// scrollPos grows. The clip keeps it inside the frame of the scores image.
				int fonth = smallFont.getHeight(),
					y = height - scrollPos + fonth,
					i = 0;
				gr.setClip(1, 14, width - 2, height - 15);
				gr.setFont(boldFont);
				gr.drawString(scoreLines[i++], width / 2, y, Graphics.HCENTER | Graphics.BASELINE);
				y += fonth;
				gr.setFont(smallFont);
				
				if (this.app.entryCount != 0)
				{
					if (this.app.syncLevel > 0)
					{
						gr.drawString(scoreLines[i++], width / 2, y, Graphics.HCENTER | Graphics.BASELINE);
						y += fonth;
					}
					y += fonth;
					
					gr.setFont(boldFont);
					gr.drawString(scoreLines[i++], width / 2, y, Graphics.HCENTER | Graphics.BASELINE);
					y += fonth;
					
					for (int j = 0; j < this.app.entryCount; j++)
					{
						gr.drawString(scoreLines[i++], 12, y, Graphics.BASELINE | Graphics.RIGHT);
						gr.setFont(smallFont);
						gr.drawString(scoreLines[i++], 15, y, Graphics.BASELINE | Graphics.LEFT);
						y += fonth;
						gr.setFont(boldFont);
						gr.drawString(scoreLines[i++], width - 2, y, Graphics.BASELINE | Graphics.RIGHT); //skor
						y += fonth;
					}
				}
				else
				{
					y += fonth;
					gr.drawString(scoreLines[i++], width / 2, y, Graphics.HCENTER | Graphics.BASELINE);
					y += fonth;
					gr.drawString(scoreLines[i++], width / 2, y, Graphics.HCENTER | Graphics.BASELINE);
				}
				
				// The distance from the first baseline to the last gives the block height. It only
				// ever lowers scrollLimit, whose first value is 10000.
				int scrollLimit1 = y - (height - scrollPos + fonth);
				
				if (scrollLimit1 < this.scrollLimit)
					this.scrollLimit = scrollLimit1;
				gr.setClip(0, 0, width, height); 
			}
			else if (loadProgress > 0)
			{
				gr.setColor(0);
				gr.fillRect(0, height - 10, width, 10);
				gr.setColor(255, 255, 255);
				// The bar is (width - 4) * progress / 100 wide; on a 101-pixel screen 50 percent
				// gives 48.
				gr.fillRect(2, height - 8, (width - 4) * loadProgress / 100, 5);
			}
			g.drawImage(screenBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	public void runCurrentThread() {
		// Each thread name selects its loop. A thread whose field was already nulled matches none
		// and returns at once.
		if (Thread.currentThread() == titleThread)
			this.runTitle();
		else if (Thread.currentThread() == menuThread)
			runMenu();
		else if (Thread.currentThread() == scoreThread)
			runScores();
	}

	public void commandAction( Command c, Displayable d)
	{
		// Retry ends the scores loop by nulling its thread; runScores then sees the flag and
		// changes state. Back leaves the loop running and lets the midlet resume.
		if (c == retryCommand)
		{
			retryRequested = true;
			scoreThread = null;
		}
		else if (c == backCommand)
		{
			app.resumeState();
		}
	}

	public void playMelodyOnce( int melodyIndex, boolean force)
	{
		playMelodyAt(melodyIndex);
	}
}
