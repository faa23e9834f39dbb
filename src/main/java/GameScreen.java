import com.siemens.mp.color_game.GameCanvas;
import com.siemens.mp.color_game.Layer;
import com.siemens.mp.color_game.LayerManager;
import com.siemens.mp.color_game.Sprite;
import com.siemens.mp.color_game.TiledLayer;
import com.siemens.mp.game.Light;
import com.siemens.mp.game.Melody;
import com.siemens.mp.game.MelodyComposer;
import com.siemens.mp.game.Sound;
import com.siemens.mp.game.Vibrator;
import com.siemens.mp.media.Controllable;
import com.siemens.mp.media.Manager;
import com.siemens.mp.media.Player;
import com.siemens.mp.media.control.VolumeControl;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Canvas for the menu, the text screens and the in-level game play.
 */
public class GameScreen extends GameCanvas implements Runnable {

	// --- MIDlet and layer managers ---
	LayerManager layerManager; // most recently created layer manager
	Vector layerManagers = new Vector(); // layer managers for menu, ramps and sprites
	public GameHost midlet; // owning MIDlet
	Image backImage;

	// === Audio and device services ===
	Vector melodyPlayers = new Vector(); // loaded melody composers and players
	Vector soundTypes = new Vector(); // type of each loaded sound (1 melody, 3 midi, 5 mmf)
	Vector soundIds = new Vector(); // resource ids of the loaded sounds
	private int volumeLevel = 100; // default volume for sound playback

	// --- Input and game loop ---
	public Thread gameThread = null; // thread running the game loop
	int frameDelayMs = 0; // wait time per frame
	boolean altKeyMode = false; // alternate direction key bits
	public byte[] sinTable; // sine table used for the menu rings
	public static final int bit0Value = 1, bit1Value = 2, bit2 = 4, bit3 = 8, bit4 = 16, bit5 = 32, bit6 = 64,
			bit7 = 128,
			bit8 = 1 << 8, bit9 = 1 << 9, bit10 = 1 << 10, bit11 = 1 << 11, bit12 = 1 << 12, bit13 = 1 << 13,
			bit14 = 1 << 14, bit15 = 1 << 15, bit16 = 1 << 16, bit17 = 1 << 17, bit18 = 1 << 18, bit19 = 1 << 19,
			bit20 = 1 << 20, bit21 = 1 << 21, bit22 = 1 << 22, bit23 = 1 << 23, bit24 = 1 << 24, bit25 = 1 << 25,
			bit26 = 1 << 26; // key state bits
	int[] gameKeyCodes = new int[2]; // key codes of the two soft keys
	protected long keyState; // bit set of the pressed keys
	// --- Screen & assets ---
	Thread layerThread = null; // menu thread
	Thread textThread = null; // high score text thread
	Thread loadingThread = null; // loading thread
	Thread creditsThread = null; // credits thread
	int loadPercent = 0; // load percent when loading
	int selectedCommand = 0; // selected command
	int scrollDir = 0; // scroll direction of the credits: none, up (1), down (6)
	Image backgroundImage = null; // menu background image
	Image scrollImage = null; // dithered copy of the background image
	Image frameImage = null; // off-screen image the scene threads draw into
	Command[] commands; // list of commands

	Command currentCommand; // currently selected command
	long animTick = 0; // frame counter of the scene threads

	long selectStartTime = -1; // selection start time
	int menuDirection = 0; // 0 no movement, 2 next item, 5 previous item
	int itemCount; // number of items in the menu
	boolean menuActive = false; // set by the first key press on the menu
	Font smallFont; // font of the menu label

	Vector spriteLayers; // menu icon sprites
	int[] rowStartX; // icon x positions at the start of a slide
	int minScrollX, maxScrollX; // leftmost and rightmost icon positions
	int itemSpacing, iconStartIndex, menuLayerIndex; // icon distance, first settings icon, menu layer manager
	int textColor = 0, backgroundColor = 0; // colors from the settings
	int textWidthLimit = getWidth() - 3 - 3, viewHeight = getHeight() - 26; // credits text area
	int lineWidth, lineHeight, textY = 2, parseIndex, lineBreak, newlineIndex, wrapIndex, scrollMax = 0; // credits line layout
	Font bodyFont = Font.getFont(0, 1, 8), smallFontPlain = Font.getFont(0, 0, 8); // font objects
	String wrappedText, remainingText, currentLine, titleText; // credits text
	Vector textLines; // wrapped credits lines
	int scrollOffset = 0; // credits scroll position
	private int mainLayerIndex;
	private int rampLayerIndex;
	TileMap mapLayer;
	TileMap parallaxLayer;
	int markerSpriteIndex;
	int shipSpriteIndex;
	int arrowSpriteIndex, explosionSpriteIndex, debrisSpriteStart, endSpriteIndex, spriteCounter = 0;
	int[] itemOffsets = new int[3];
	int[] rampOffsets;
	int tileIndex = 0, firstTileIndex = 0, finalScore = 0, effectTicks = 0;
	long[][] directionMasks;

	static final boolean soundSupported = true, vibrationSupported = true, lightSupported = true;
	static final int tileSize = 16, shipWidth = 24, shipHeight = 9, whiteColor = 0xFFFFFF;
	static final int maskBytes = 27; // collision mask bytes per facing

	static final int[] markerOffsets = { 9, 0, 14, 0, 8 };
	static final int[] contactLeftOffsets = { 5, 0, 10, 0, 8 };
	static final int[] contactRightOffsets = { 13, 0, 18, 0, 13 };

	// State flags used to coordinate animations and level flow.
	boolean markerVisible = false, fallingFlag = false, playerDying = false, arrowVisible = false, levelEnding = false;
	boolean restartPending;
	boolean pauseActive = false, debrisFalling;
	boolean onRamp;
	boolean dieAnimating = false, skipFlag = false;
	String messageText = "";
	int levelNumber = 0, arrowDir = 0;
	int screenHeight, screenWidth, loadedLevel = -1, money, lives, energy, velocityX, velocityY, facingDir, jobIndex;
	int hull = 60;
	int explodeFrame, offsetLastY, offsetLastX, playerX, playerY, playerXFine, playerYFine, jobState, targetX, targetY,
			pickupRampIndex;
	int targetRampIndex, reward, walkFrame, bobFrame, lastLevel = 10, arrowDelay = 0, secondsLeft, accelX,
			accelY, messageType = 0, extraCount;
	int startX = 0, startY = 0, mapCols = 0, mapRowsCount = 0, rampCount, glyphDiv = 3, glyphStride = 2;
	long lastFrameMillis, lastTickMillis, timerMillis, initialTimerMillis = 120;
	int[][] mapRows;
	int[][] rampTable;
	int[][] debrisData;
	int[][] jobTable;
	int[][][] tileData;
	byte[][] glyphBitmaps;
	int[] arrowSpotX, arrowSpotY;
	int coinCount = 0;
	int[] currentRamp;
	int arrowDX, arrowDY;
	
	public void setMidlet(GameHost midlet2) {
		midlet = midlet2;
	}
		
	public int addLayerManager() {
	    layerManager = new LayerManager();
	    layerManagers.addElement(layerManager);
	    return layerManagers.size() - 1;
	  }
		
	/**
	   * Paint the current screen.
	   */
	public void paint(Graphics g) {
		drawScreen(g);
	}

	/**
	 * Play a simple tone through the device sound API.
	 */
	public void playTone(int frequency, int durationMs) {
		Sound.playTone(frequency, durationMs);
	}

	// Melody handling and sound playback.
	// Build a MelodyComposer from a compact byte representation.
	private MelodyComposer buildMelody(byte[] data) { 
		MelodyComposer composer = new MelodyComposer(); // composer collecting the notes
		int index = 0;
		// The tempo is big-endian in the first two bytes: 0x00 0x78 gives 120 BPM. Fewer than two
		// bytes throws to the caller.
		composer.setBPM((data[index++] << 8) | (data[index++] & 0xFF));  // tempo stored in the first two bytes
		try {
			// An odd trailing byte throws inside the try, and the notes parsed so far are kept.
			while (index < data.length) {
				composer.appendNote(data[index++] & 0xFF, data[index++] & 0xFF); // note and length pairs
			}
		} catch (Exception e) {
			// Keep the parsed prefix if the data is malformed.
		}
		return composer;
	}


    public void playSound(int i) { // play a sound once
        playSound(i, false);
    }

    // Sound playback and slot management for MIDI/MMF/Melody assets.
    public void playSound(int i, boolean loop) {
        if (!midlet.soundEnabled)
            return;

        // Stopping every cached sound first means only one plays at a time.
        stopSounds();
        // Handle melodies, MIDI, and MMF sounds with shared slot logic.
        Player player = null; // player initial
        int soundType = 0;

        // soundIds, soundTypes and melodyPlayers are matched by position and must grow and shrink
        // together.
        if (soundIds.indexOf(new Integer(i)) > -1) { // sound already loaded
            soundType = ((Integer) soundTypes.elementAt(soundIds.indexOf(new Integer(i)))).intValue();

            try {
                if (soundType == 1) {
                    MelodyComposer melodyComposer = (MelodyComposer) melodyPlayers.elementAt(soundIds.indexOf(new Integer(i)));
                    melodyComposer.getMelody().play();

                } else if (soundType == 3 || soundType == 5) {
                    player = (Player) melodyPlayers.elementAt(soundIds.indexOf(new Integer(i)));

                    VolumeControl vc = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
					if (vc != null)
						vc.setLevel(volumeLevel);
					player.setLoopCount(loop ? -1 : 1); // -1 loops forever
					player.start();
				}
			} catch (Exception exception2) {
			}

		} else {
			try {
				String extension = "";
				// Resource names are "/_" plus the upper-case hex id; id 85 looks for "/_55.mid".
				// mid, mmf and mel are tried in that order.
				if (getClass().getResourceAsStream(
						"/_" + Integer.toHexString(i).toUpperCase() + ".mid") != null)
					extension = "mid"; // midi resource
				if (extension.equals("")
						&& getClass().getResourceAsStream(
								"/_" + Integer.toHexString(i).toUpperCase() + ".mmf") != null)
					extension = "mmf"; // mmf resource
				if (extension.equals("")
						&& getClass().getResourceAsStream(
								"/_" + Integer.toHexString(i).toUpperCase() + ".mel") != null)
					extension = "mel"; // melody resource

				if (!extension.equals("")) {
					soundIds.addElement(new Integer(i));

					if (extension.equals("mel")) {
						soundTypes.addElement(new Integer(1));
						DataInputStream dataInputStream = new DataInputStream(
								getClass().getResourceAsStream(
										"/_" + Integer.toHexString(i).toUpperCase() + ".mel"));
						ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
						int value = -1;

						while ((value = dataInputStream.read()) != -1) {
							byteArrayOutputStream.write(value);
						}
						dataInputStream.close();
						byte[] songData = byteArrayOutputStream.toByteArray();
						byteArrayOutputStream.close();
						MelodyComposer melodyComposer = buildMelody(songData);
						melodyPlayers.addElement(melodyComposer);
						melodyComposer.getMelody().play();
					} else {
						soundTypes.addElement(new Integer(extension.equals("mid") ? 3 : 5)); // midi or mmf
						player = null;

						try {
							player = Manager
									.createPlayer("_" + Integer.toHexString(i).toUpperCase()
											+ "."
											+ extension);
							player.realize();
							player.prefetch();
						} catch (Exception e) {
							// Undoes the id and type just added so the three vectors stay aligned.
							soundTypes.removeElementAt(soundTypes.size() - 1);
							soundIds.removeElementAt(soundIds.size() - 1);
							return;
						}

						VolumeControl vc = (VolumeControl) ((Controllable) player)
								.getControl("VolumeControl"); // volume control
						if (vc != null)
							vc.setLevel(volumeLevel); // volume level
						melodyPlayers.addElement(player);
						player.setLoopCount(loop ? -1 : 1); // -1 loops forever
						player.start(); // start
					}
				} else {
					// Fallback path uses the sound data provided by the MIDlet
					byte[] data = GameHost.loadBytes(i);
					if (data != null) {
						int reso = midlet.getSoundType();
						soundIds.addElement(new Integer(i));
						soundTypes.addElement(new Integer(reso));
						if (reso == 1) {
							MelodyComposer mc = buildMelody(data);
							melodyPlayers.addElement(mc);
							mc.getMelody().play(); // play
						} else {
							player = null;
							try {
								player = Manager.createPlayer(GameHost.openStream(i),
										"device://midi");
								player.realize();
								player.prefetch();
							} catch (Exception e) {
								soundTypes.removeElementAt(soundTypes.size() - 1);
								soundIds.removeElementAt(soundIds.size() - 1);
								return;
							}

							VolumeControl vc = (VolumeControl) ((Controllable) player)
									.getControl("VolumeControl");
							if (vc != null)
								vc.setLevel(volumeLevel);
							melodyPlayers.addElement(player);
							player.setLoopCount(loop ? -1 : 1); // set loops
							player.start();
						}
					}
				}

			} catch (Exception exception3) {
			}
		}
	}

	public void stopSounds() {
		for (int i = 0; i < soundIds.size(); i++) {
			int soundType = ((Integer) soundTypes.elementAt(i)).intValue();
			try {
				if (soundType == 1) {
					MelodyComposer melodyComposer = (MelodyComposer) melodyPlayers
							.elementAt(i);
					melodyComposer.getMelody();
					// Melody.stop is a static call and stops the current melody, whichever
					// composer this is.
					Melody.stop();
				} else if (soundType == 3 || soundType == 5) {
					Player player = (Player) melodyPlayers.elementAt(i);
					((Player) player).stop();
				}
			} catch (Exception exception2) {
			}
		}
	}

	public void addLayer(int n, Layer l) {
    ((LayerManager) layerManagers.elementAt(n)).append(l);
  }

  public void clearLayers(int n) {
    LayerManager lm = (LayerManager) layerManagers.elementAt(n);
    int layerSize = lm.getSize();
    // Removes index 0 every time. The count is read first because getSize shrinks with each
    // removal.
    for (int i=0; i<layerSize; i++) lm.remove(lm.getLayerAt(0));
  }

  public GameSprite getLayer(int n, int iLayer) {
    return (GameSprite) (((LayerManager) layerManagers.elementAt(n)).getLayerAt(iLayer));
  }

  public void paintLayers(int n, Graphics g, int x, int y) {
    ((LayerManager) layerManagers.elementAt(n)).paint(g, x, y);
  }
  
  // vibrator handling
  public void vibrate(long duration) {
	  	if (midlet.vibrationEnabled) Vibrator.triggerVibrator((int)duration);
	}
  
  // light handling
  public void setLight(boolean lightOn) {
	  	if (lightOn) Light.setLightOn();
		else Light.setLightOff();
	}

	// Shared helpers used across scenes (menu, input, and game states).
    public void loadSettings(GameHost midlet) { // loading settings from the MIDlet
        
        setMidlet(midlet);
        sinTable = GameHost.loadBytes(5); // loading from shared resources
        for (int i=0; i<2; i++) {
          // Codes are stored as unsigned 16-bit values: 65535 becomes -1 and 32768 becomes -32768.
          gameKeyCodes[i] = midlet.readSetting(5000+i); // soft key codes, stored unsigned
          if (gameKeyCodes[i] > Short.MAX_VALUE) gameKeyCodes[i] -= 65536;
        }
      }
	
    // frame delay for the requested frames per second
	public void setFrameDelay(int fps) {
	    // setFrameDelay(10) gives 100 ms per frame. fps must not be 0.
	    frameDelayMs = 1000/fps;
	}
	
	public void runGameLoop() {
	    long startTime = System.currentTimeMillis();
	    long endTime;
	    final long frameDelayMsOverflow = 5;
	    // The loop ends once stopThreads nulls gameThread or a new thread replaces it.
	    while (Thread.currentThread() == gameThread && gameThread != null) {
	      endTime = System.currentTimeMillis();
	      long timePassed = (int) (endTime - startTime);
	      startTime = endTime;
	      updateGame(timePassed);
	      repaint();
	      serviceRepaints();

	      // wait for the rest of the frame, at least 5 ms
	      try {
	        // With a 100 ms delay, a 30 ms frame sleeps 70 ms and a 120 ms frame still sleeps 5
	        // ms.
	        Thread.currentThread().sleep(Math.max(frameDelayMsOverflow, frameDelayMs - (System.currentTimeMillis() - endTime)));
	      } catch (Exception e) {}
	    }
	}

    // Used by updateGame() to read persisted directional input state.
	public long getKeyState() {
	    return keyState;
	}

	// key event drivers
	public final void keyPressed(int keyCode) {
	    // If getGameAction throws, the action stays 0, which matches no direction.
	    int gameAction = 0;
	    try {
	      gameAction = getGameAction(keyCode);
	    } catch (Exception e) {}
	    // altKeyMode moves the joystick onto bits 22 to 26 and leaves bits 2 to 8 to the keypad.
	    if (gameAction == Canvas.LEFT) {
	      if (altKeyMode) keyState |= ((long) bit22);
	      else keyState |= bit4; /////////////////////////////////// MOVING LEFT

	    } else if (gameAction == Canvas.RIGHT) {
	      if (altKeyMode) keyState |= ((long) bit23);
	      else keyState |= bit6; /////////////////////////////////// MOVING RIGHT

	    } else if (gameAction == Canvas.UP) {
	      if (altKeyMode) keyState |= ((long) bit24);
	      else keyState |= bit2; /////////////////////////////////// RISING

	    } else if (gameAction == Canvas.DOWN) {
	      if (altKeyMode) keyState |= ((long) bit25);
	      else keyState |= bit8; /////////////////////////////////// LOWERING

	    } else if (gameAction == Canvas.FIRE) {
	      if (altKeyMode) keyState |= ((long) bit26);
	      else keyState |= bit5; /////////////////////////////////// FIRE
	    }
	    // number keys
	    if (keyCode == Canvas.KEY_NUM0) {
	      keyState |= bit0Value; //////////////////////////////////// KEY 0

	    } else if (keyCode == Canvas.KEY_NUM1) {
	      keyState |= bit1Value; //////////////////////////////////// KEY 1

	    } else if (keyCode == Canvas.KEY_NUM2) {
	      keyState |= bit2; ///////////////////////////////////////// KEY 2

	    } else if (keyCode == Canvas.KEY_NUM3) {
	      keyState |= bit3; ///////////////////////////////////////// KEY 3

	    } else if (keyCode == Canvas.KEY_NUM4) {
	      keyState |= bit4; ///////////////////////////////////////// KEY 4

	    } else if (keyCode == Canvas.KEY_NUM5) {
	      keyState |= bit5; ///////////////////////////////////////// KEY 5

	    } else if (keyCode == Canvas.KEY_NUM6) {
	      keyState |= bit6; ///////////////////////////////////////// KEY 6

	    } else if (keyCode == Canvas.KEY_NUM7) {
	      keyState |= bit7; ///////////////////////////////////////// KEY 7

	    } else if (keyCode == Canvas.KEY_NUM8) {
	      keyState |= bit8; ///////////////////////////////////////// KEY 8

	    } else if (keyCode == Canvas.KEY_NUM9) {
	      keyState |= bit9; ///////////////////////////////////////// KEY 9

	    } else if (keyCode == Canvas.KEY_POUND) {
	      keyState |= bit11; //////////////////////////////////////// KEY #

	    } else if (keyCode == Canvas.KEY_STAR) {
	      keyState |= bit10; //////////////////////////////////////// KEY *

	    } else if (keyCode == gameKeyCodes[0]) {
	      keyState |= bit14; //////////////////////////////////////// FIRST SOFT KEY
	    } else if (keyCode == gameKeyCodes[1]) {
	      keyState |= bit15; //////////////////////////////////////// SECOND SOFT KEY

	    }
	    onKeys(keyState);
	  }

	  public final void keyReleased(int keyCode) {
	    // Every release starts from an empty state, so releasing one key also drops any other key
	    // still held.
	    keyState = 0x0000000; ////////////////////////////////////////// EMPTY KEY-STATE

	    int gameAction = 0;
	    try {
	      gameAction = getGameAction(keyCode);
	    } catch (Exception e) {}
	    if (gameAction == Canvas.LEFT) {
	      if (altKeyMode) keyState &= ~((long) bit22);
	      else keyState &= ~bit4; ////////////////////////////////////// MOVING LEFT

	    } else if (gameAction == Canvas.RIGHT) {
	      if (altKeyMode) keyState &= ~((long) bit23);
	      else keyState &= ~bit6; ////////////////////////////////////// MOVING RIGHT

	    } else if (gameAction == Canvas.UP) {
	      if (altKeyMode) keyState &= ~((long) bit24);
	      else keyState &= ~bit2; ////////////////////////////////////// RISING

	    } else if (gameAction == Canvas.DOWN) {
	      if (altKeyMode) keyState &= ~((long) bit25);
	      else keyState &= ~bit8; ////////////////////////////////////// LOWERING

	    } else if (gameAction == Canvas.FIRE) {
	      if (altKeyMode) keyState &= ~((long) bit26);
	      else keyState &= ~bit5; ////////////////////////////////////// FIRE
	    }
	    // number keys
	    if (keyCode == Canvas.KEY_NUM0) {
	      keyState &= ~bit0Value; /////////////////////////////////////// KEY 0
	    } else if (keyCode == Canvas.KEY_NUM1) {
	      keyState &= ~bit1Value; /////////////////////////////////////// KEY 1
	    } else if (keyCode == Canvas.KEY_NUM2) {
	      keyState &= ~bit2; //////////////////////////////////////////// KEY 2
	    } else if (keyCode == Canvas.KEY_NUM3) {
	      keyState &= ~bit3; //////////////////////////////////////////// KEY 3
	    } else if (keyCode == Canvas.KEY_NUM4) {
	      keyState &= ~bit4; //////////////////////////////////////////// KEY 4
	    } else if (keyCode == Canvas.KEY_NUM5) {
	      keyState &= ~bit5; //////////////////////////////////////////// KEY 5
	    } else if (keyCode == Canvas.KEY_NUM6) {
	      keyState &= ~bit6; //////////////////////////////////////////// KEY 6
	    } else if (keyCode == Canvas.KEY_NUM7) {
	      keyState &= ~bit7; //////////////////////////////////////////// KEY 7
	    } else if (keyCode == Canvas.KEY_NUM8) {
	      keyState &= ~bit8; //////////////////////////////////////////// KEY 8
	    } else if (keyCode == Canvas.KEY_NUM9) {
	      keyState &= ~bit9; //////////////////////////////////////////// KEY 9

	    } else if (keyCode == Canvas.KEY_POUND) {
	      keyState &= ~bit11; ////////////////////////////////////////////// KEY #

	    } else if (keyCode == Canvas.KEY_STAR) {
	      keyState &= ~bit10; ////////////////////////////////////////////// KEY *

	    } else if (keyCode == gameKeyCodes[0]) {
	      keyState &= ~bit14; ////////////////////////////////////////////// FIRST SOFT KEY

	    } else if (keyCode == gameKeyCodes[1]) {
	      keyState &= ~bit15; ////////////////////////////////////////////// SECOND SOFT KEY

	    }
	    resetScroll(keyState);
	  }

	/**
	 * Main menu flow
	 */
	// Main menu lifecycle: load assets, wire menu items, and respond to input.
	/**
	 * Create menu sprites, window placement, and user preference state.
	 */
    public void initMenu(GameHost midlet) { // menu initiator from the MIDlet
        loadSettings(midlet); // load settings
        menuLayerIndex = addLayerManager(); // menu layer manager
        spriteLayers = new Vector();
        int spritesOnX = 0; // number of icons
        int finalIndex = 0; // x position of the icons
        Image spriteImage = null;

        // MAIN-MENU sprites; items 3 to 5 show the sound, vibration and light settings
        for (int i = 0; i < 7; i++) {

            // Item 1 is dropped when skipFirstItem is set. With compactMenu, i jumps from 3 to 6,
            // leaving out items 3 to 5 and leaving iconStartIndex unset. Item i loads image 6 + i.
            if (i == 1 && midlet.skipFirstItem) {
                continue; // next item
            }

            else if (i == 3) {
                if (midlet.compactMenu) {
                    i += 2;
                    continue; // here is skipping down to 6
                }
                iconStartIndex = spritesOnX; // first settings icon
            }

            spriteImage = midlet.loadImage(6 + i); ///////////////////////////////////////////// MAIN-MENU
            // square frames taken from the image
            GameSprite gameSprite = new GameSprite(spriteImage, Math.min(spriteImage.getWidth(), spriteImage.getHeight()),
    			Math.min(spriteImage.getWidth(), spriteImage.getHeight()));
			spriteLayers.addElement(gameSprite);
    		finalIndex = getWidth() - spriteImage.getWidth();
            finalIndex /= 2;
            itemSpacing = spriteImage.getWidth() * 2; // one icon width gap between icons
            addLayer(menuLayerIndex, gameSprite);
            spritesOnX++;

        }

        itemCount = spritesOnX; // menu items count
        // With 5 items, centre 40 and spacing 40, min is -40 and max is 120. The loop below then
        // places the icons at 40, 80, 120, -40, 0, so item 0 sits centred.
        minScrollX = finalIndex - (spritesOnX / 2) * itemSpacing;
        maxScrollX = finalIndex + ((spritesOnX - 1) - spritesOnX / 2) * itemSpacing;
        for (int i = 0; i < itemCount; i++) {
    		  ((GameSprite) spriteLayers.elementAt(i)).setPosition(finalIndex, midlet.readSetting(5002)); // icon row y from the settings
    		  finalIndex += itemSpacing;

    		  if (finalIndex > maxScrollX) {
				    finalIndex = minScrollX;
			    }
	    }
	    // colors stored as red, green and blue bytes in the settings
	    textColor = (midlet.readSetting(5003) << 16)
	             + (midlet.readSetting(5004) << 8)
	             + midlet.readSetting(5005);
	    // Setting bytes 255, 128, 0 give 0xFF8000.
	    backgroundColor = (midlet.readSetting(5006) << 16)
	                    + (midlet.readSetting(5007) << 8)
	                    + midlet.readSetting(5008);
	}
	  
	/**
	 * Store the current menu commands and update icon states so the UI reflects the current settings.
	 */
    public void setCommands(Command[] menuCommands) {
        // commands is indexed by selectedCommand, which runs 0 to itemCount-1. It therefore needs
        // at least itemCount entries, in icon order.
        commands = menuCommands; // list of items set
        if (!midlet.compactMenu) {
            ((GameSprite) spriteLayers.elementAt(iconStartIndex)).setFrame(
                    midlet.soundEnabled ? 1 : 0);
            ((GameSprite) spriteLayers.elementAt(iconStartIndex + 1)).setFrame(
                    midlet.vibrationEnabled ? 1 : 0);
            ((GameSprite) spriteLayers.elementAt(iconStartIndex + 2)).setFrame(
                    midlet.lightEnabled ? 1 : 0); // light setting
        }
        currentCommand = commands[selectedCommand];
    }

	/**
	 * Start the main game/rendering thread that drives the loop.
	 */
	public void startGameThread() {
		gameThread = new Thread(this);
		gameThread.start();

	}

	/**
	 * Stop all scene-related threads so the next scene can run.
	 */
	public void stopThreads() {
		creditsThread = null;
		textThread = null;
		gameThread = null;
		loadingThread = null;
		layerThread = null;
	}

	/**
	 * Route the current thread to the appropriate scene loop or thread runner.
	 */
	public void run() {
		// One Runnable serves every scene thread; the running thread's identity picks the loop.
		// Each loop exits once its field is nulled.
		Thread currentThread = Thread.currentThread();

		if (currentThread == loadingThread) {
			runLoading();
		} else if (currentThread == layerThread) {
			runLayerLoop();
		} else if (currentThread == gameThread) {
			runGameLoop();
		} else if (currentThread == textThread) {
			runTextScroll();
		} else if (currentThread == creditsThread) {
			runCredits();
		}
	}

	/**
	 * Start the loading thread that shows the start image.
	 */
	public void startLoadingThread() {
		loadingThread = new Thread(this); // creates this thread
		loadingThread.start(); // just start, with run() called
	}

	/**
	 * Show the start image briefly and then switch to the menu.
	 */
	public void runLoading() {
		try {
			frameImage = midlet.loadImage(0); // start image
			if (frameImage != null) {
				repaint();
				serviceRepaints();

				// 2s time to visualize
				try {
					Thread.currentThread().sleep(2000);
				} catch (Exception e) {
				}

			}
		} catch (Exception e) {
		}
		// Cleared because drawLoading shows frameImage in states 0, 3 and 4.
		frameImage = null;
		midlet.setState(1); // switch to the menu

	}

	/**
	 * Start the menu/layer rendering thread.
	 */
	public void startLayerThread() {
		layerThread = new Thread(this);
		layerThread.start();
	}

	/**
	 * Run the animated menu background and loop until another scene replaces it.
	 */
	public void runLayerLoop() {
		// Menu loop, animate sprites and keep the layer rendered.
		int width = getWidth(), height = getHeight(), centerX = getWidth() / 2, centerY = midlet
				.readSetting(5002) + ((GameSprite) spriteLayers.elementAt(0)).getFrameHeight() / 2, radius = Math.min(width,
						height) / 4;

		animTick = 0;

		if (backgroundImage == null) { // load the background and build a dithered copy
			backgroundImage = midlet.loadImage(2);
			scrollImage = Image.createImage(backgroundImage.getWidth(), backgroundImage.getHeight());
			Graphics g = scrollImage.getGraphics();
			g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.setColor(backgroundColor);
			for (int scanY = 0; scanY < getHeight(); scanY++) {
				// Odd rows start at x 1, so half the pixels get the background colour in a
				// checkerboard.
				for(int scanX = scanY % 2; scanX < getWidth(); scanX += 2) {
					g.drawLine(scanX, scanY, scanX, scanY); // checkerboard pixels
				}
			}
		}

		frameImage = Image.createImage(getWidth(), getHeight());
		Graphics frameGraphics = frameImage.getGraphics();
		
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		while (layerThread != null) { // loop until the thread is replaced
			frameGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			// The menu is drawn only after the first key press.
			if (menuActive) {
				if (menuDirection != 0) {
					// Next (2) slides the icons left and previous (5) slides them right.
					int tempDirection = -1; // slide direction
					if (menuDirection == 5) {
						tempDirection = 1;
					}
					// Each step is 20 ms and the slide has ten steps, so it lasts 200 ms. With
					// spacing 40, step 5 has moved 20 pixels.
					int timerTicks = (int) ((System.currentTimeMillis() - selectStartTime) / 20);

					if (timerTicks <= 10) { // slide lasts ten steps
						for (int i = 0; i < itemCount; i++) {
							GameSprite move = ((GameSprite) spriteLayers.elementAt(i));
							// Slide frames by the direction/time elapsed.
							move.setPosition(rowStartX[i] + tempDirection * itemSpacing * timerTicks / 10,
									move.getY());
						}

					} else {

						// After a slide, icons past either end jump to the other end, keeping the
						// row circular.
						for (int scanY = 0; scanY < itemCount; scanY++) {
							GameSprite move = ((GameSprite) spriteLayers.elementAt(scanY));

							// Wrap the menu row when it scrolls past the edge.
							if (move.getX() < minScrollX) {
								move.setPosition(maxScrollX, move.getY());
							} else if (move.getX() > maxScrollX) {
								move.setPosition(minScrollX, move.getY());
							} else
							{
								move.setPosition(rowStartX[scanY] + tempDirection * itemSpacing, move.getY());
							}
						}

						menuDirection = 0; // slide finished
					}
				}

				paintLayers(menuLayerIndex, frameGraphics, 0, 0);
				// The angle has 256 steps per turn and table values are divided by 127 to reach
				// the radius. Advancing 4 per frame gives one turn every 64 frames, about 3.2 s at
				// 50 ms.
				int angle = (int) (animTick * 4 % 256);
				int savedAngle = angle;
				// Two ring style components are drawn around the selected item.
				for (int pass = 0; pass < 2; pass++) {
					// Five dots sit 10 steps apart, growing from 2 to 6 pixels and from grey 127
					// to 255.
					for (int scanX = 0; scanX < 5; scanX++) {
						// Animated rings - draw a few small dots of growing size and brightness.
						frameGraphics.setColor(((127 + scanX * 32) << 16)
								+ ((127 + scanX * 32) << 8)
								+ (127 + scanX * 32));

						// Adding 64, a quarter of 256, reads the cosine.
						int secondAngle = (angle + 64) % 256; // cosine from the sine table
						frameGraphics.fillArc(
								sinTable[secondAngle] * radius / 127 + centerX - 1 - scanX / 2,
								sinTable[angle] * radius / 127 + centerY - 1 - scanX / 2, 2 + scanX, 2 + scanX, 0, 360);
						angle = (angle + 10) % 256;
					}

					// The second ring starts half a turn (128) from the first.
					angle = (savedAngle + 128) % 256; // second ring on the opposite side
				}

				int textY = getHeight() - smallFont.getHeight() - 1;
				frameGraphics.setFont(smallFont);
				String label = commands[selectedCommand].getLabel();

				frameGraphics.setColor(backgroundColor);

				frameGraphics
						.fillRect(0, textY - 1, getWidth(), smallFont.getHeight());

				frameGraphics.setColor(textColor);
				frameGraphics.drawString(label, width / 2, textY, Graphics.TOP | Graphics.HCENTER);
				
			}
			
			
			repaint();
			animTick++;
			
			try {
				Thread.currentThread().sleep(50);
			} catch (Exception ex) {
			}
		}
	}
	

	// --- High scores/text scroll thread ---
	public void startTextThread() {
		textThread = new Thread(this);
		textThread.start();
	}

	public void runTextScroll() {
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		int width = getWidth();
		int height = getHeight();
		int rowHeight = font.getHeight();
		int scrollLimit = 10000;
		Graphics g = frameImage.getGraphics();
		g.setFont(font);
		int lineCount = 0;
		// Each score entry takes three slots, so at most 8 entries fit.
		String[] lines = new String[25];
		if (midlet.scoreCount != 0) { // rank, name and score of each entry

			for (int index = 0; index < midlet.scoreCount; index++) {
				lines[lineCount++] = "" + (index + 1);
				// Only names over 12 characters are cut, so names of 11 or 12 characters show
				// whole.
				if (midlet.scoreNames[index].length() > 12) {
					lines[lineCount++] = midlet.scoreNames[index].substring(0, 10) + ".."; // long names are cut to 10
																							// characters
				} else {
					lines[lineCount++] = midlet.scoreNames[index];

				}
				lines[lineCount++] = "" + midlet.scoreValues[index];
			}
		} else { // no scores yet: show the text split into two lines
			String title = midlet.textAt(29);
			// The split happens at the first space at or after the middle minus one; a
			// 20-character text is searched from index 9. With no space, the second line stays
			// empty.
			int wrapIndex = title.indexOf(' ', title.length() / 2 - 1);

			if (wrapIndex != -1) {
				lines[lineCount++] = title.substring(0, wrapIndex);
				lines[lineCount++] = title.substring(wrapIndex + 1);
			} else {
				lines[lineCount++] = title;
				lines[lineCount++] = "";
			}

		}
		int lineTotal = midlet.entryCount;
		animTick = 0;
		int scrollOffset = 0;
		int clipX = 5;
		int clipWidth = width - 10;
		int clipY = 10;
		int clipHeight = height - 20;
		while (textThread != null) {
			g.setColor(backgroundColor);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setClip(clipX, clipY, clipWidth, clipHeight);
			g.setColor(textColor);
			int drawIndex = 0;

			// Auto scroll starts after 50 ticks, about 5 s at 100 ms, and moves one pixel per
			// tick. Past the end it restarts from below the clip.
			if (midlet.scoreCount > 0 && animTick > 50) {
				// Auto-scroll the list after a delay.
				if (scrollOffset < scrollLimit + height + clipY) {
					scrollOffset++;
				} else {
					scrollOffset = -clipHeight;
				}
			}
			// Each entry takes two rows: rank and name on one, and the score right-aligned on the
			// next.
			int drawY = clipY + rowHeight - scrollOffset;

			if (midlet.scoreCount != 0) {
				for (int i = 0; i < midlet.scoreCount; i++) {
					g.setColor(textColor);
					
					g.drawString(lines[drawIndex++], clipX + 10, drawY, Graphics.BASELINE | Graphics.RIGHT);
					g.drawString(lines[drawIndex++], clipX + 20, drawY, Graphics.BASELINE | Graphics.LEFT);
					
					int valueY = drawY + rowHeight;
					
					g.drawString(lines[drawIndex++], clipX + clipWidth, valueY, Graphics.BASELINE | Graphics.RIGHT);
					
					drawY = valueY + rowHeight;
				}
			} else {
				g.drawString(lines[drawIndex++], width / 2, drawY, Graphics.BASELINE | Graphics.HCENTER);
				drawY += rowHeight;
				g.drawString(lines[drawIndex++], width / 2, drawY, Graphics.BASELINE | Graphics.HCENTER);
			}
			
			if (drawY < scrollLimit) { 
				scrollLimit = drawY;
			}
			
			g.setClip(0, 0, width, height);
			
			repaint();
			animTick++;
			
			try {
				Thread.currentThread().sleep(100);
			} catch (Exception e) {
			}
		}
	}

	// --- Credits thread (manual scrolling) ---
	public void prepareCredits() {
		textLines = new Vector();

		// Combine credits text with version info, then wrap into display lines.
		remainingText = midlet.textAt(200) + midlet.titlePrefix + midlet.getAppProperty("MIDlet-Version");
		titleText = midlet.textAt(2);

		lineHeight = bodyFont.getHeight();
		// Backslash line breaks become newlines before wrapping.
		remainingText = remainingText.replace('\\', '\n'); // backslash marks a line break

		parseIndex = 0;
		while (parseIndex < remainingText.length()) {
			lineWidth = 0;
			wrappedText = remainingText.substring(parseIndex);
			// An explicit newline is used when the text before it fits. lineBreak++ then skips the
			// newline character itself.
			if ((newlineIndex = wrappedText.indexOf('\n')) != -1 && (lineWidth = bodyFont
					.stringWidth(wrappedText.substring(0, newlineIndex))) <= textWidthLimit) {
				lineBreak = newlineIndex;
				currentLine = wrappedText.substring(0, lineBreak);
				lineBreak++;
			} else {

				if ((newlineIndex = wrappedText.indexOf(' ')) != -1) {
					// lineBreak trails newlineIndex by one candidate, so the line ends at the last
					// space break that still fitted.
					do {
						lineBreak = newlineIndex;
						if (newlineIndex < wrappedText.length()) {
							if ((wrapIndex = wrappedText.substring(newlineIndex).indexOf(' ')) != -1) {
								newlineIndex += wrapIndex + 1; // move past the next space
							} else {
								newlineIndex = wrappedText.length();
							}
						} else {
							newlineIndex = wrappedText.length();
						}
					} while (lineBreak < wrappedText.length()
							&& smallFont.stringWidth(wrappedText.substring(0, newlineIndex)) <= textWidthLimit);
				} else {
					// With no space the text is cut character by character. Each line takes at
					// least one character, so parsing always advances.
					lineBreak = 0;
					do {
						lineBreak++;
					} while (lineBreak < wrappedText.length() && wrappedText.charAt(lineBreak - 1) == '\\'
							|| lineBreak < wrappedText.length()
							&& smallFont.stringWidth(wrappedText.substring(0, lineBreak)) <= textWidthLimit);

				}
				currentLine = wrappedText.substring(0, lineBreak);
			}
			textLines.addElement(currentLine);
			parseIndex += lineBreak;

		}
		// The extra line leaves room below the text. With 20 lines of 12 pixels and viewHeight
		// 134, scrollMax is 118.
		scrollMax = (textLines.size() + 1) * lineHeight - viewHeight;

		creditsThread = new Thread(this);
		creditsThread.start();
	}

	public void runCredits() {
		
		Graphics g = frameImage.getGraphics();
		while (creditsThread == Thread.currentThread()) {
			// Redraw the credits screen (title + scroll area + scrollbar) at ~20fps.
			g.setColor(backgroundColor);
			g.fillRect(0, 0, getWidth(), getHeight());

			// Apply requested scroll direction.
			if (scrollDir == 1) {
				// Credits move 8 pixels per 50 ms frame, held between 0 and scrollMax.
				scrollOffset = Math.max(0, scrollOffset - 8);
			} else if (scrollDir == 6) {
				scrollOffset = Math.min(scrollMax, scrollOffset + 8);
			}

			g.setColor(textColor);
			
			g.setFont(bodyFont);
			

			g.setClip(0, 0, getWidth(), getHeight());

			// Draw the static title bar across the top.
			g.fillRect(0, 0, getWidth(), bodyFont.getHeight() + 1);
			g.setColor(backgroundColor);
			g.drawString(titleText, 2, 2, Graphics.TOP | Graphics.LEFT);

			// Draw a simple scrollbar on the right edge.
			g.setColor(textColor);
			g.drawRect(getWidth() - 6, 16, 4, viewHeight);
			// The thumb is 16 pixels. Its top runs from 16 at offset 0 to viewHeight at scrollMax,
			// where its bottom meets the frame bottom at 16 + viewHeight.
			int scrollBarTop = 16 + scrollOffset * (viewHeight - 16) / scrollMax;
			g.fillRect(getWidth() - 6, scrollBarTop, 4, 16);

			// Draw the credit lines that fall into the scroll window.
			g.setClip(2, 16, textWidthLimit, 
					viewHeight); 
			textY = 16;
			// Drawing starts at y 16 for whichever line holds the offset, so the text moves a
			// whole line at a time. With 12-pixel lines, offsets 0 to 11 all show line 0 first.
			newlineIndex = scrollOffset / lineHeight;
		
			g.setFont(smallFontPlain);
			
			
			while (textY < 16 + viewHeight && newlineIndex < textLines.size()) {
				
				g.drawString((String) textLines.elementAt(newlineIndex), 2, textY, Graphics.TOP | Graphics.LEFT);
				
				newlineIndex++;
				textY += lineHeight;
			}
			g.setClip(0, 0, getWidth(), getHeight());
			repaint();
			try {
				Thread.currentThread().sleep(50);
			} catch (Exception interruptedexception) {
			}
			
		}
	}

	/**
	 * Update the loading bar percentage and repaint at once.
	 */
	
	public void setLoadPercent(int percent) {
		loadPercent = percent; // load percent integer
		repaint();
		serviceRepaints();
	}

	/**
	 * Render the menu with the loading bar, or the centered text screen, based on the current state.
	 */
	public void drawLoading(Graphics g) {

		int screenState = midlet.screenState;
		// The loading bar covers the label row, which is blanked first once percent is above 0. At
		// 50% on a 176-pixel screen the bar is 88 pixels.
		if ((screenState == 1) && (frameImage != null)) { // menu
			g.drawImage(frameImage, 0, 0, 0);

			int yRow = getHeight() - smallFont.getHeight() - 1;
			if (loadPercent > 0) {
				g.setColor(backgroundColor); 
				g.fillRect(0, yRow - 1, getWidth(), smallFont.getHeight());
			}

			g.setColor(textColor);
			g.fillRect(0, yRow - 1, getWidth() * loadPercent / 100, smallFont.getHeight());
		} else if (((screenState == 3) || (screenState == 4)
				|| (screenState == 0)) && (frameImage != null)) {
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.drawImage(frameImage, (getWidth() - frameImage.getWidth()) / 2,
					(getHeight() - frameImage.getHeight()) / 2, 0);
		}
	}

	/**
	 * Handle menu navigation, scrolling credits, and launching game commands.
	 */
	public void handleMenuInput(long keyState) {
		// The first key press on the menu screen only activates the menu.
		if (!menuActive && midlet.screenState == 1) {
			// The first key only activates the menu.
			menuActive = true;
			return;
		}
		// Input is ignored until the current slide finishes.
		if (menuDirection != 0) {
			return;
		}

		// The first soft key leaves the game for the menu.
		if ((keyState & bit14) > 0 && midlet.screenState == 2) {
			midlet.setState(1);
			// Clears the whole key state so the held key does not act again.
			keyReleased(0);
			return;
		}

		if (midlet.screenState == 2) {
			return;
		}

		// Previous is left, up or bit 22; next is right, down or bit 23.
		if ((keyState & bit4) <= 0 && (keyState & bit2) <= 0 && (keyState & bit22) <= 0) {
			if ((keyState & bit6) > 0 || (keyState & bit8) > 0 || (keyState & bit23) > 0) {
				if (midlet.screenState == 1) {
					menuDirection = 2;
					if (selectedCommand == itemCount - 1) {
						selectedCommand = 0;
					} else {
						selectedCommand++;
					}
				} else if (midlet.screenState == 4) {
					scrollDir = 6; // scroll credits down
				}
				// Clearing the local copy keeps the select check below from also running in this
				// same event.
				keyState = 0;
			}
		} else if (midlet.screenState == 1) {
			menuDirection = 5;
			if (selectedCommand == 0) {
				selectedCommand = itemCount - 1;
			} else {
				selectedCommand--;
			}
		} else if (midlet.screenState == 4) {
			scrollDir = 1; // scroll credits up
		}
		// Remember the start positions for the slide animation.
		if (menuDirection > 0) {
			// Start positions are captured here for the slide in runLayerLoop.
			currentCommand = commands[selectedCommand];

			rowStartX = new int[itemCount];
			selectStartTime = System.currentTimeMillis();
			for (int i = 0; i < itemCount; i++) {
				rowStartX[i] = ((GameSprite) spriteLayers.elementAt(i)).getX();
			}
		}

		// Only fire, alt fire or either soft key selects.
		if ((keyState & bit5) <= 0 && (keyState & bit26) <= 0 && (keyState & bit14) <= 0 && (keyState & bit15) <= 0) {
			return;
		}
		// On the menu the command runs unless loading is still going. From the high score or
		// credits view any select key returns to the menu.
		if (textThread == null && creditsThread == null) {
			if (loadingThread == null) {
				midlet.commandAction(currentCommand, this);
				keyReleased(0);
			}
		} else {
			// Leaving the scrolling views always goes back to the menu.
			midlet.setState(1);
			keyReleased(0);
		}
	}

	public void resetScroll(long keyState) {
		scrollDir = 0;
	}

	public void vibrateIfEnabled(long durationMs) {
		if (midlet.vibrationEnabled) {
			vibrate(durationMs);
		}
	}

	/**
	 * Play audio only when sounds are enabled in settings.
	 */
	public void playSoundIfEnabled(int soundId){
	    if(midlet.soundEnabled) {
	    	playSound(soundId);
	    }
	  }

	  /**
	   * Construct and initialize the menu scene.
	   */
	  public GameScreen(GameHost midlet){
	    // initMenu runs here, so the menu layer manager takes index 0 before initGame adds the
	    // game managers.
	    super(false);
	    initMenu(midlet);
	  }

   
  // game handling
  /**
   * Initialize all in-level assets, input timing, and base layer state.
   */
  public void initGame() {
    setLoadPercent(0);
    // The constructor already ran initMenu, so the menu manager is 0, the main manager comes next
    // and the ramps after it.
    mainLayerIndex = addLayerManager();
    rampLayerIndex = addLayerManager();
    setFrameDelay(10);
    screenHeight = getHeight();
    screenWidth = getWidth();
    try {
      directionMasks = new long[3][17]; // collision masks for three facing directions
      // nine mask bytes per row, three bytes packed into each long
      DataInputStream in2 = new DataInputStream(GameHost.openStream(96));
      setLoadPercent(5);
      // Each direction has 27 bytes packed three to a long. Rows 0 to 8 each hold a 24-bit mask
      // with the first byte in bits 16 to 23; bytes 0x0F, 0xF0, 0x00 give 0x0FF000. Rows 9 to 16
      // stay zero and add nothing in measureTerrain.
      for  (int i=0; i<3; i++) for (int idx=0; idx<maskBytes; idx++) {
        directionMasks[i][idx / glyphDiv] <<= 8;
        directionMasks[i][idx / glyphDiv] |= (in2.readByte() & 255);
      }
      in2.close();
      setLoadPercent(15);
      DataInputStream in = new DataInputStream(GameHost.openStream(97));
      // A tile bitmap is 16 pixel rows of two bytes each, so only the first 32 of the 128 bytes
      // per entry are filled and read.
      glyphBitmaps = new byte[41][128]; // collision bitmaps of the tiles
      for (int i=0; i<41; i++)
        for (int idx=0; idx<32; idx++) glyphBitmaps[i][idx] = in.readByte();
      in.close();
      setLoadPercent(25);
    } catch (Exception e) {}
    
    // screen positions of the direction arrow: bottom, right, top, left
    arrowSpotX = new int [4];
    arrowSpotY = new int [4];
    // Arrow spots in screen coordinates, in the order bottom, right, top, left, matching arrowDir
    // 0 to 3.
    arrowSpotX[0] = screenWidth / 2 - 6;
    arrowSpotY[0] = screenHeight - 19;
    arrowSpotX[1] = screenWidth - 15;
    arrowSpotY[1] = screenHeight / 2 - 6;
    arrowSpotX[2] = arrowSpotX[0];
    arrowSpotY[2] = 3;
    arrowSpotX[3] = 3;
    arrowSpotY[3] = arrowSpotY[1];
    debrisData = new int[7][6];
    setLoadPercent(35);
    buildSprites();
  }

  /**
   * Reset level state and reload the current level.
   */
  public void restartLevel() {
    resetLevelState();
    // Forces loadLevel to read the level resource again instead of only resetting positions.
    loadedLevel = -1;
    resetLevel(levelNumber);
    stopSounds();
  }

  /**
   * Start the rendering thread for the current game scene.
   */
  public void startGame() {
    startGameThread();
  }

  /**
   * Stop game loops.
   */
  public void stopGame() {
    stopThreads();
  }

  
  /**
   * Read the final score captured at level end.
   */
  public int getFinalScore() {
    return finalScore;
  }

  /**
   * Advance the simulation by one frame.
   */
  public void updateGame(long elapsedMillis) {

    if (effectTicks > 0) tickEffect();

    if (skipFlag) {
      vibrateIfEnabled(100);
      skipFlag = false;
    }

    /**
     * Update the game in the case of the ending the level.
     */
    if (levelEnding && !pauseActive) {
    	((Layer) getLayer(mainLayerIndex, markerSpriteIndex)).setVisible(false);
    	((Layer) getLayer(mainLayerIndex, endSpriteIndex)).setVisible(false);
      ((Layer) getLayer(mainLayerIndex, arrowSpriteIndex)).setVisible(false);
      ((Layer) getLayer(mainLayerIndex, arrowSpriteIndex + 1)).setVisible(false);
      ((Layer) getLayer(mainLayerIndex, endSpriteIndex)).setVisible(false);
      // beginLevelEnd sets pauseActive, so this block runs only on the first frame after fire
      // dismisses the end panel.
      resetLevelState();
      levelEnding = false;
      secondsLeft = (int) initialTimerMillis / 1000;
      midlet.advanceLevel();
      return;
    }

    /**
     * Update the game in the case of the restarting the level.
     */
    if (restartPending && !pauseActive) {
      // restartPending is set by dismissing a type 4 message or by finishing a level's last job.
      // resetLevel clears it and pauses again with a type 1 message.
      secondsLeft = (int) initialTimerMillis / 1000;
      resetLevel(levelNumber);
      ((Layer) getLayer(mainLayerIndex, shipSpriteIndex)).setPosition(playerX = startX, playerY = startY);
    }

    // vibrate once more while the crash is animating
    if (!levelEnding && (!pauseActive) && dieAnimating) {
      vibrateIfEnabled(100);
      dieAnimating = false;
    }

    if (!pauseActive) {
    	
      secondsLeft = (int) timerMillis / 1000;
      // Running out of time costs a life through message type 3, the same path as a crash.
      // showMessage pauses the game, so this fires once per prompt.
      if (secondsLeft <= 0 && !levelEnding && !pauseActive) {
        secondsLeft = 0;
        finalScore = money;
        lives--;        
        showMessage(midlet.textAt(202), 3);
        
      }

      // hull is the damage bar and starts at 120. At 0, input and movement stop and the crash
      // animation runs.
      if (hull > 0) {

        // thrust upwards, using energy
        if (energy > 0 && ((getKeyState() & bit2) > 0 || (getKeyState() & bit24) > 0
        		|| (getKeyState() & bit1Value) > 0 || (getKeyState() & bit3) > 0)) {
            velocityY -= 16;
            energy--;
          }

        if ((getKeyState() & bit8) > 0 || (getKeyState() & bit25) > 0
        		|| (getKeyState() & bit7) > 0 || (getKeyState() & bit9) > 0)
          // sink faster
          velocityY += 8;
        if ((getKeyState() & bit4) > 0 || (getKeyState() & bit23) > 0
        		|| (getKeyState() & bit1Value) > 0 || (getKeyState() & bit7) > 0) {
          // move left
          velocityX -= 8;
          // Facing steps through the middle value 4. Left turns 2 into 4 and 4 into 0; right turns
          // 0 into 4 and 4 into 2. The two checks are ordered so that a value changes at most once
          // per frame, and a full turn takes two frames.
          if (facingDir == 4) facingDir = 0;
          if (facingDir == 2) facingDir = 4;
        }

        if ((getKeyState() & bit6) > 0 || (getKeyState() & bit22) > 0
            || (getKeyState() & bit3) > 0 || (getKeyState() & bit9) > 0)
              {
                velocityX += 8; // move right
                if (facingDir == 4) facingDir = 2;
                if (facingDir == 0) facingDir = 4;
              }
        
        // While on a ramp, x and accelX are not integrated; only vertical motion runs, and thrust
        // lifts the player off on a later frame.
        if (!onRamp) {
          velocityX += accelX;
          // Positions are fixed point with 32 fine units per pixel, and only half the velocity is
          // added each frame. A velocityX of 64 moves 32 units, which is one pixel per frame.
          playerXFine += (velocityX >> 1);
          playerX = playerXFine >> 5;
        }

        
        velocityY += accelY;

        
        playerYFine += (velocityY >> 1);
        playerY = playerYFine >> 5;

        ((Layer) getLayer(mainLayerIndex, shipSpriteIndex)).setPosition(playerX, playerY);

        
        // find the ramp the player stands on
        int p = findSupportRamp();

        // remaining energy
        if (energy <= 0) energy = 0;

        if (p >= 0) {
          // Landing zeroes both velocities and drops the sub-pixel part of y, so every frame on a
          // ramp restarts from rest.
          velocityY = 0;
          velocityX = 0;
          playerYFine = (playerY) << 5;
          if (!onRamp) vibrateIfEnabled(10);
          onRamp = true;
          // refilling the energy costs money
          money -= (60 - energy);
          energy = 60;
          if (money < 0) {
            energy -= Math.abs(money);
            money = 0;
          }
        } else {
          onRamp = false;
        }
        
        

        updateJob(p);

      }

      
      int j = 0;
      // damage from touching the terrain
      if (hull > 0 && !fallingFlag) {
        j = measureTerrain();
       

      }
      
      // Once hull reaches zero, the explosion sprite replaces the player and explodeFrame is set to
      // -1, so the ++explodeFrame below shows frame 0 in this same frame.
      if (j > 0 && hull > 0) {
    hull -= (j >> 1);
        skipFlag = true; // vibrate on the next frame
        if (hull <= 0) {
          playSoundIfEnabled(85);
          effectTicks = 20;
          hull = 0;
          explodeFrame = -1; // start the crash animation
          playerDying = true;
          dieAnimating = true;
          
          ((Layer) getLayer(mainLayerIndex, explosionSpriteIndex)).setVisible(true);
          ((Layer) getLayer(mainLayerIndex, explosionSpriteIndex)).setPosition(playerX, playerY);
          vibrateIfEnabled(100);
        }
      }

      // crash animation
      
      if (hull == 0) {
        
    	  	// explodeFrame keeps counting past 3 on every frame while hull is 0. That is what lets
    	  	// the check further down see a value above 4.
    	  	if (++explodeFrame < 4) {
				((Sprite) getLayer(mainLayerIndex, explosionSpriteIndex)).setFrame(explodeFrame);
				dieAnimating = true;

				if (explodeFrame == 1 && playerY + offsetLastY < getHeight() - 9) {
					for (int count = 6; count >= 0; count--)
					{
						GameSprite piece = (GameSprite) getLayer(mainLayerIndex, debrisSpriteStart + count);
						piece.setFrame(GameHost.randomInt(1));
						piece.setVisible(true);
						// Each piece stores [0] an x step, [1] a y step, [2] x, [3] y and [4] a
						// counter cycling 0 to 3. The y step grows by one each frame below, which
						// gives a falling arc.
						debrisData[count][0] = GameHost.randomInt(5) - 2;
						debrisData[count][1] = -GameHost.randomInt(4);
						debrisData[count][2] = playerX + GameHost.randomInt(shipWidth);
						debrisData[count][3] = playerY + GameHost.randomInt(shipHeight);
						piece.setPosition(debrisData[count][2], debrisData[count][3]);
						
					}
					debrisFalling = true;
				}
			}
      }

      // debris falls until all pieces left the screen
      if (debrisFalling) {         
        velocityY = 0;
        debrisFalling = false;

        for (int count = 0; count < 7; count++) {
          Layer ma = (Layer) getLayer(mainLayerIndex, debrisSpriteStart + count);
          
          debrisData[count][1]++;          
          ma.setPosition((debrisData[count][2] += debrisData[count][0]), 
        		  (debrisData[count][3] += debrisData[count][1]));
          debrisData[count][4] = debrisData[count][4] < 3 ? debrisData[count][4] + 1 : 0;
          debrisFalling |= debrisData[count][3] + offsetLastY < getHeight();
        }
      }

      // lives is lowered before showMessage, so the type 3 handler in onKeys sees the new count
      // and ends the level at zero.
      if (!debrisFalling && explodeFrame > 4 && (!pauseActive)) {
        lives--;
        finalScore = money;
        ((Layer) getLayer(mainLayerIndex, explosionSpriteIndex)).setVisible(false);
        showMessage(midlet.textAt(207), 3);        
      }

      
      long frameStart = System.currentTimeMillis();      
      long stepLength = 0;
      // lastFrameMillis is 0 after resetLevel, so the first frame of a level skips the timer
      // deduction and loading time is not charged.
      if (lastFrameMillis != 0) {
        stepLength = (frameStart - lastFrameMillis);
        if (!pauseActive) timerMillis -= (frameStart - lastTickMillis);
      }
      lastTickMillis = frameStart;

      if (stepLength > 75) stepLength = 75; // cap the frame step

      
      ((Sprite) getLayer(mainLayerIndex, markerSpriteIndex))
      	.setFrame(markerFrame());
      ((Sprite) getLayer(mainLayerIndex, shipSpriteIndex))
      	.setFrame(walkFrame());
      ((Layer) getLayer(mainLayerIndex, arrowSpriteIndex))
      	.setPosition(arrowSpotX[arrowDir], arrowSpotY[arrowDir]);

      ((Layer) getLayer(mainLayerIndex, arrowSpriteIndex))
      	.setPosition(arrowSpotX[arrowDir] - offsetLastX, arrowSpotY[arrowDir] - offsetLastY); 
      lastFrameMillis = System.currentTimeMillis();
    }
    ((Layer) getLayer(mainLayerIndex, shipSpriteIndex)).setVisible(hull > 0);

  }

  /**
   * Paint the map layers, sprites, HUD, and current message.
   */
  public void drawScreen(Graphics g) {    
    if (midlet.screenState != 2) { // not in the game
      drawLoading(g);
      return;
    }
    // The camera is clamped before anything reads the map offset. The parallax layer then follows
    // at half the offset and so scrolls at half speed.
    clampCamera();

    ((Layer) parallaxLayer).setPosition(
    		((Layer) mapLayer).getX() / 2, 
    		((Layer) mapLayer).getY() / 2 
    );
    
    ((TiledLayer) parallaxLayer).paint(g);
    ((TiledLayer) mapLayer).paint(g);
    
    // Ramps paint before the main sprites so the sprites appear on top. Both use the map offset as
    // their origin.
    paintLayers(rampLayerIndex, g, ((Layer) mapLayer).getX(), ((Layer) mapLayer).getY());
    paintLayers(mainLayerIndex, g, ((Layer) mapLayer).getX(), ((Layer) mapLayer).getY());

    /**
     * Energy and health bars
     */
    g.setColor(0);
    g.fillRect(31, screenHeight - 10, 42, 8);
    g.setColor(100, 100, 100);
    g.fillRect(32, screenHeight - 9, 40, 2);
    g.fillRect(32, screenHeight - 5, 40, 2);
    // Full energy (60) and full hull (120) both scale to the 40-pixel bar. Colour runs from
    // green to red: energy 60 gives red 15 and green 240.
    g.setColor(255 - (energy << 2), (energy << 2), 0);
    g.fillRect(32, screenHeight - 9, energy * 2 / 3, 2);
    g.setColor(255 - (hull << 1), (hull << 1), 0);
    g.fillRect(32, screenHeight - 5, (hull >> 1) * 2 / 3, 2);

    g.setColor(whiteColor);
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    g.drawString(("$" + money), 0, screenHeight - 9, Graphics.TOP | Graphics.LEFT);
    if (hull > 0) {
      // A secondsLeft of 65 prints as "1:05".
      int secs = secondsLeft % 60;
      g.drawString(("" + secondsLeft / 60 + ":" + ((secs < 10) ? "0" : "") + secs),
    		  screenWidth, screenHeight - 9,
    		  Graphics.TOP | Graphics.RIGHT);
    }

    // Message box in the middle of the screen.
    if (messageType > 0) {
      g.setColor(0);
      g.fillRect(5, screenHeight / 2 - 8, screenWidth - 10, 13);
      g.setColor(whiteColor);
      g.fillRect(6, screenHeight / 2 - 7, screenWidth - 12, 11);
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
      g.setColor(0);
      g.drawString(messageText, screenWidth / 2, screenHeight / 2 + 3,
    		  Graphics.HCENTER | Graphics.BASELINE);
    }
  }

  // Prompts pause the game loop while they remain active.
  /**
   * Display a prompt and pause the game loop until the user responds.
   */
  void showMessage(String text, int type) {
    this.messageText = text;
    messageType = type;
    pauseActive = true;
    for (int i=0; i<itemOffsets.length; i++) itemOffsets[i] = i*3;
  }

  /**
   * Dismiss prompts, open level results, or forward the keys to the menu.
   */
  public void onKeys(long keyState) {

    // Fire dismisses any prompt, with these follow-ups:
    if ((keyState & bit5) > 0 || (keyState & bit26) > 0) {
      pauseActive = false;
      if (messageType == 11) {
        money += lives * 1000;
        beginLevelEnd();
      } else {
        if (messageType == 1) messageType = 0;
        if (messageType == 3) {
         
          if (lives == 0) beginLevelEnd(); else showMessage(lives + " " + midlet.textAt(205), 4);
        } else if (messageType == 4) {
          restartPending = true;
        }
      }      
    }
  
    // Keys always reach the menu handler too. In state 2 it returns early unless the first soft
    // key is held.
    handleMenuInput(keyState);
  }

  /**
   * Reset player state and level counters to their defaults.
   */
  public void resetLevelState() {
    // A new run starts at level 1 with 100 money and 3 lives.
    levelNumber = 1;
    money = 100;
    lives = 3;
    explodeFrame = 0;
    debrisFalling = false;
  }

  /**
   * Read a byte as an unsigned value.
   */
  private int unsigned(byte b) {
	  	return (b<0)? (b)&(255) : (int)b;
	}

	/**
	 * Load level data and build map/ramp/coin structures from resources.
	 */
	public void loadLevel(int levelId)
	{
		try {
			// Reading is skipped for the level already loaded. restartLevel sets loadedLevel to -1
			// to force a reload.
			if (loadedLevel != levelId) { // level not loaded yet
				clearLayers(rampLayerIndex); // remove the ramps of the previous level
				DataInputStream levelFile = new DataInputStream(GameHost.openStream(31 + levelId));
				// The level resource id is 31 + levelId, so level 1 reads resource 32.
				timerMillis = unsigned(levelFile.readByte()) * 1000;
				int cols = unsigned(levelFile.readByte());
				int rows = unsigned(levelFile.readByte());
				// Coordinates are stored as two bytes that are multiplied and then halved, so they
				// can exceed 255. Bytes 20 and 30 give 600, halved to 300.
				playerX = unsigned(levelFile.readByte()) * unsigned(levelFile.readByte()); // start position
				playerY = unsigned(levelFile.readByte()) * unsigned(levelFile.readByte()); //
				// accelX and accelY are unsigned and added every frame, so the push only goes
				// right and down.
				accelX = unsigned(levelFile.readByte());
				accelY = unsigned(levelFile.readByte());
				playerX /= 2;
				playerY /= 2;
				playerXFine = playerX << 5; // fixed point position
				playerYFine = playerY << 5;
				mapCols = cols;
				mapRowsCount = rows;
				int nbRamps = rampCount = unsigned(levelFile.readByte());
				rampTable = new int[nbRamps][5]; // id, y, left x, right x, index
				for (int i = 0; i < nbRamps; i++)
				{
					rampTable[i][0] = unsigned(levelFile.readByte());
					// y gets 1 added before halving: bytes 10 and 20 give 201, then 100.
					rampTable[i][1] = unsigned(levelFile.readByte()) * unsigned(levelFile.readByte()) + 1;
					rampTable[i][2] = unsigned(levelFile.readByte()) * unsigned(levelFile.readByte());
					rampTable[i][3] = unsigned(levelFile.readByte()) * unsigned(levelFile.readByte());
					rampTable[i][4] = i;
					rampTable[i][1] /= 2;
					rampTable[i][2] /= 2;
					rampTable[i][3] /= 2;
				}

				// transports: start ramp id, target ramp id, value
				int dots = unsigned(levelFile.readByte());
				jobTable = new int[dots][5];
				for (int i = 0; i < dots; i++)
				{
					jobTable[i][0] = unsigned(levelFile.readByte());
					jobTable[i][1] = unsigned(levelFile.readByte());
					jobTable[i][2] = unsigned(levelFile.readByte()) * unsigned(levelFile.readByte());
				}

				int retainTiles = unsigned(levelFile.readByte());
				mapRows = new int[retainTiles][4];
				for (int i = 0; i < retainTiles; i++)
				{
					mapRows[i][0] = unsigned(levelFile.readByte());
					mapRows[i][1] = unsigned(levelFile.readByte());
					mapRows[i][2] = unsigned(levelFile.readByte());
					mapRows[i][3] = unsigned(levelFile.readByte());
				}

				// tile map, two bytes per cell
				tileData = new int[rows][cols][2];
				for (int i = 0; i < rows; i++)
				{
					for (int j = 0; j < cols; j++)
					{
						for (int m = 0; m < 2; m++)
							tileData[i][j][m] = unsigned(levelFile.readByte());
					}
				}


				levelFile.close();
				
				levelFile = null;

				Runtime.getRuntime().gc();

				loadedLevel = levelId;
				startX = playerX;
				startY = playerY;
				initialTimerMillis = timerMillis;
				updateMapSize();
				buildRamps();
				jobState = 0;
				mapLayer.setPosition(0, 0);
			} else // level already loaded: only reset the start values
			{
				playerX = startX;
				playerY = startY;
				playerXFine = playerX << 5;
				playerYFine = playerY << 5;
				timerMillis = initialTimerMillis;
			}
		} catch (Exception e) {
		}

	}

  /**
   * Build tile map and parallax layers sized to the current level.
   */
  public void updateMapSize() {
    mapLayer = null; // a new level's tiles differ even where its size is the same
    buildMapLayers(tileData.length * tileSize, tileData[0].length * tileSize);
  }

  
  public void buildMapLayers(int width, int height) {
    if (mapLayer == null || ((Layer) mapLayer).getWidth() != width || ((Layer) mapLayer).getHeight() != height) {
    
    final int rows = mapRowsCount, cols = mapCols;
    
    try {
		final Image mapImage = midlet.loadImage(16); 
		final byte[] data = new byte[rows * cols];
		for (int x = 0; x < rows; x++)
				for (int y = 0; y < cols; y++)
		{
				// Map tiles use a different numbering from the collision bitmaps: tile plus 6 per
				// variant step, plus 24 from variant 50 up. Tile 3 with variant 52 gives 3 + 12 +
				// 24 = 39.
				data[x * cols + y] = (byte) (tileData[x][y][0] + (tileData[x][y][1] % 50) * 6); // tile plus variant
				if (tileData[x][y][1] >= 50) data[x * cols + y] += 24;
		}

		mapLayer = new TileMap(cols, rows, mapImage, tileSize, tileSize, data, screenWidth, screenHeight);

	} catch (Exception pid) {
	}

    try {
    	
      final Image rockImage = midlet.loadImage(17);
      // The parallax grid covers about the map's pixel size plus one tile, since each 64 by 32
      // tile spans four map columns and two rows. With 40 columns that is 11 tiles, or 704 pixels
      // against 640.
      final int ma = mapRowsCount / 2 + 1, mo = mapCols / 4 + 1; // parallax rows and columns
      final byte[] 
    		  stoneData = new byte[ma * mo];
      
      for (int i=0; i<stoneData.length; i++) stoneData[i] = 1;
      
      parallaxLayer = new TileMap(mo, ma, rockImage, 64, 32, 
    		  stoneData, screenWidth, screenHeight);
      return;
      
    } catch (Exception e) { }
    }
  }

  /**
   * Reset player state, load a level, and position sprites ready for play.
   */
  public void resetLevel(int levelNumber) {
    try {
      int i;
      
      facingDir = 4;
      lastFrameMillis = 0;
      restartPending = false;
      loadLevel(levelNumber);     
      energy = 60;
      velocityX = 0;
      velocityY = 0;
      
      bobFrame = 0;
      walkFrame = 0;
      levelEnding = false;
      jobIndex = 0;
      
      hull = 120;
      jobState = 0;
      markerVisible = false;
      pauseActive = false;
      facingDir = 0;
      explodeFrame = -1;
      playerDying = false;
      debrisFalling = false;
      arrowVisible = false;
     
      clampCamera();
      
      // A value of 1 makes the next frame stop any sound still playing.
      effectTicks=1;

      
      // The debris sprites are hidden again after a crash.
      for (i=0; i<7; i++) getLayer(mainLayerIndex, debrisSpriteStart+i).setVisible(false);
      showMessage(midlet.textAt(201) + " " + levelNumber, 1);

    } catch (Exception ex) {
    }
  }

  /**
   * Clamp the camera to the tile map so it never scrolls past the edges.
   */
  public void clampCamera() {
    // The margins below use 24 and 9, the size of the sprite drawn at playerX/playerY, with 7 more
    // pixels kept at the bottom.
    int x = ((Layer) mapLayer).getX(); // x
    int y = ((Layer) mapLayer).getY(); // y
    // Keep the player at least 25 pixels away from the screen edges.
    if (x > -playerX - shipWidth - 25 + screenWidth) {
      x = -playerX - shipWidth - 25 + screenWidth;
    } else if (x < -playerX + 25) {
      x = -playerX + 25;
    }
    if (y > -playerY - shipHeight - 25 + screenHeight-7) {
      y = -playerY - shipHeight - 25 + screenHeight - 7;
    } else if (y < -playerY + 25) {
      y = -playerY + 25;
    }
    // The map is clamped so it never scrolls beyond the bounds of the grid.
    if (x > 0) x = 0; else if (-mapCols * tileSize + screenWidth > x) x = -mapCols * tileSize + screenWidth;
    // The map clamp runs after the player margin and overrides it, so at map edges the player can
    // come closer than 25 pixels to the border. x stays between screenWidth - mapCols*16 and 0,
    // and y likewise.
    if (y > 0) y = 0; else if (-mapRowsCount * tileSize + screenHeight > y) y = -mapRowsCount * tileSize + screenHeight;

    ((Layer) mapLayer).setPosition(x, y);
  
  }

  
  public void buildRamps() {
    try {
      Image rampImage = null;
      rampOffsets = new int[rampCount];
      for (int i=0; i<rampCount; i++) {
    	  // The ramp image is picked by length/15: a length of 40 uses image 27.
    	  final int length = rampTable[i][3] - rampTable[i][2];
    	  rampImage = midlet.loadImage(25+length/15); // image chosen by ramp length
          final GameSprite ramp = new GameSprite(rampImage, rampImage.getWidth(), rampImage.getHeight());
          ramp.setPosition(rampTable[i][2] , rampTable[i][1]);
          addLayer(rampLayerIndex, (Layer) ramp);
          // Half the ramp length, used to centre the delivery target on the ramp.
          rampOffsets[i] = length / 2;
        }      
    } catch (Exception e) { System.out.println("Error while setting ramps"); }
  }

  
  /**
   * getLayer looks sprites up by position, so every index field must equal the order of appending
   * into the main manager. spriteCounter starts at 0, which holds only for one call on a fresh
   * manager.
   */
  public void buildSprites() {
    try {
      // direction arrow and target marker
    	  Image arrowImage = midlet.loadImage(21);
    	  GameSprite arrow = new GameSprite(arrowImage, 8, 8);
    	  arrowSpriteIndex = spriteCounter++;
    	  addLayer(mainLayerIndex, (Layer) arrow);

    	  GameSprite foundIndicator = new GameSprite(arrowImage, 8, 8);
    	  spriteCounter++;
    	  addLayer(mainLayerIndex, (Layer) foundIndicator);
      
    	  setLoadPercent(40);
    	  Image control = midlet.loadImage(20);
    	  // updateGame moves this 24 by 9 sprite to playerX/playerY through shipSpriteIndex. The 11
    	  // by 11 sprite under markerSpriteIndex follows targetX/targetY.
    	  GameSprite player = new GameSprite(control, 24, 9);
    	  shipSpriteIndex = spriteCounter++;
    	  addLayer(mainLayerIndex, (Layer) player);

    	  setLoadPercent(50);
    	  arrowImage = midlet.loadImage(19);
    	  markerSpriteIndex = spriteCounter++;
    	  GameSprite 
    	  	target = new GameSprite(arrowImage, 11, 11);
    	  addLayer(mainLayerIndex, (Layer) target);

    	  setLoadPercent(60);
    	  arrowImage = midlet.loadImage(22);
    	  GameSprite explosion = new GameSprite(arrowImage, 23, 19);
    	  explosion.setVisible(false);
    	  addLayer(mainLayerIndex, (Layer) explosion);
    	  // The post-increment yields the count before appending, so the index still matches the
    	  // explosion's position.
    	  explosionSpriteIndex=spriteCounter++;

    	  setLoadPercent(75);
    	  arrowImage = midlet.loadImage(23);
    	  
    	  debrisSpriteStart = spriteCounter;
		for (int i = 0; i < 7; i++) {
    	  GameSprite piece = new GameSprite(arrowImage, 6, 6);
    	  piece.setVisible(false);
    	  addLayer(mainLayerIndex, (Layer) piece);
    	  spriteCounter++;
      }

      setLoadPercent(90);
      arrowImage = midlet.loadImage(29);
      endSpriteIndex = spriteCounter++;
      GameSprite winIcon = new GameSprite(arrowImage, 51, 38);
      winIcon.setVisible(false);
      addLayer(mainLayerIndex, (Layer) winIcon);
    } catch (Exception e) {
      System.out.println("Error at SetSprites();");
    }
  }

  // Index of the ramp under the player, -1 when moving too fast, -2 when none.
  private int findSupportRamp() {
	  // Above 64, one pixel per frame sideways, the player never lands. The caller treats -1 and
	  // -2 alike as not on a ramp.
	  if (Math.abs(velocityX) > 64) return -1;
	  	// Contact spans come from the facing offsets; facing 0 tests x+5 to x+13. The foot line
	  	// y+8 must be within one pixel of the ramp's y, and the whole span must lie inside the
	  	// ramp's left and right x.
	  	int contactLeft = playerX + contactLeftOffsets[facingDir];
	  	int contactRight = playerX + contactRightOffsets[facingDir];
	  	int contactY = playerY + shipHeight - 1;
	  	int i = rampTable.length;
	  	while (--i>=0)
	  		if (	(rampTable[i][1] == contactY
	  					|| rampTable[i][1] == contactY + 1
	  					|| rampTable[i][1] == contactY - 1)
	  			
	  			&& contactLeft >= rampTable[i][2]
	  			&& contactRight <= rampTable[i][3])
	  			return i;
	  	
	  	return -2;
	  }

  /**
   * Update the transport job: pick up at the start ramp, deliver to the target ramp and score.
   */
  void updateJob(int rampIndex) {

    // Job states:
    if (jobState == 0) {
      jobState = 1;
      // jobTable must not be empty. Column 4 of a ramp row is that row's own index in rampTable.
      pickupRampIndex = findRampRow(jobTable[jobIndex][0])[4];
      targetRampIndex = findRampRow(jobTable[jobIndex][1])[4];
      currentRamp = rampTable[pickupRampIndex];
      targetX = currentRamp[2];
      targetY = currentRamp[1] - 11;
      markerVisible = true;
      // reward is ten times the table value, and money later gains a tenth of it, at least 10.
      // A value of 50 starts at 500; 100 frames to the pickup and 50 to delivery leave 250, which
      // pays 25.
      reward = jobTable[jobIndex][2] * 10;
    }

    if ((jobState == 1) ) {
      updateArrow();
      reward -= 2;
      if (onRamp && rampIndex == pickupRampIndex) jobState = 2;
    }

    if (jobState == 2) {
      if (!onRamp) { 
        jobState = 1;
        reward -=100;
      } else {     
        if (playerX +  markerOffsets[facingDir] - 1> targetX) targetX += 2;
        else if (playerX + markerOffsets[facingDir] + 1 < targetX) targetX -= 2;
        else {
          playSoundIfEnabled(80);    
          effectTicks = 7;
          jobState = 3;

          markerVisible = false;

          targetX = rampTable[targetRampIndex][2] + rampOffsets[targetRampIndex] - 6;
          targetY = rampTable[targetRampIndex][1] - 15;
        }
      } 
    } 
    
    if (jobState == 3) {
      updateArrow();
      reward--;
      if (onRamp && rampIndex == targetRampIndex) {
        playSoundIfEnabled(81);
        effectTicks = 7;
        jobState = 4;

        targetX = playerX + markerOffsets[facingDir] ;
        targetY = playerY - 2;

        if (reward < 100) reward = 100;
        money += reward / 10;
      }
    }

    if (jobState == 4) {
      markerVisible = true;

      if (targetX < rampTable[targetRampIndex][3] - 5) {
        targetX += 2;
      } else {
        jobState = 0;
        jobIndex++;
        // After the level's last job: at level 10 (lastLevel) the final message 11 shows and 5000 is
        // added. Any other level moves on to the next through restartPending.
        if (jobIndex == jobTable.length) {
          if (levelNumber == lastLevel) {
            playSoundIfEnabled(82);
            effectTicks = 30;
            showMessage(midlet.textAt(203), 11);
           
            money += 5000;
          } else {            
            playSoundIfEnabled(82);
            showMessage(midlet.textAt(204), 10);
            effectTicks = 30;
            levelNumber++;
            restartPending = true;
            jobIndex = 0;
          }
        }

        markerVisible = false;
        
      }
    }

    
    ((Layer) getLayer(mainLayerIndex, markerSpriteIndex)).setVisible(markerVisible);
    ((Layer) getLayer(mainLayerIndex, markerSpriteIndex)).setPosition(targetX, targetY);   

  }
  
  /**
   * Choose the target sprite frame based on the transport state.
   */
  int markerFrame() {
    // Marker frames are 0 to 2 when idle, 3 to 5 while it walks toward the entry point, and 6 to 8
    // while the player flies to the pickup. bobFrame cycles 0, 1, 2 each frame.
    bobFrame = (bobFrame + 1) % 3; 
    if (jobState == 1) return bobFrame + 6;
    if (playerX + markerOffsets[facingDir]
    		< targetX && jobState != 4) return bobFrame+3;
    return bobFrame;
  }

  /**
   * Cycle the two walk frames of the current facing direction.
   */
  int walkFrame() {
    // There are two frames per facing: 0 uses frames 0-1, 2 uses 2-3, and 4 uses 4-5.
    walkFrame = (++walkFrame) % 2;
    if (facingDir == 0) return walkFrame;
    if (facingDir == 2) return walkFrame + 2;
    return walkFrame + 4;
  }

  /**
   * Find the ramp row with the given ramp id.
   */
  int[] findRampRow(int rampId) {
    // Precondition: the id must be in rampTable. There is no bound check, so a missing id runs
    // past the table and throws.
    int rampRowId = 0;
    while (rampTable[rampRowId][0] != rampId) rampRowId++;
      return rampTable[rampRowId];
  }

  /**
   * Count the pixels of the player mask that overlap solid terrain.
   */
  int measureTerrain() {
	int result = 0; // weighted overlap count
	
	// Anything outside the map returns 120. updateGame halves that to 60 damage, which is half of
	// the full 120 that resetLevel gives hull.
	if (playerY<0 || playerX<0 || playerY+shipHeight>=mapRowsCount*tileSize || playerX+shipWidth>=mapCols*tileSize) return 120; // outside the map
	try {
	      long[] mask = directionMasks[facingDir / 2]; // mask of the current facing direction

	      // Terrain bytes start at the 8-pixel boundary at or left of playerX, so the 32 collected
	      // bits are shifted right to line their top 24 bits up with the mask. With playerX 19 the
	      // bytes start at pixel 16, skipBits is 5, and mask bit 23 meets the bit for pixel 19.
	      int skipBits = 8 - (playerX & 7); // align the terrain bits with the mask
	      tileIndex = 0;
	      for (int row = 0; row < shipHeight; row++) 
	      {
	        int tileRow = (playerY + row) / tileSize;
	        long tex = 0; // terrain bits of this pixel row
	        for (int col = 0; col < (glyphDiv+1); col++) {
	          int tile = (playerX + col * 8) / tileSize;
	          tileIndex = tileData[tileRow][tile][0];
	          tileIndex--;
	          if (col == 0 && row == 0) firstTileIndex = tileIndex;
	          tex <<= 8;
	          // A tile value of 0 gives index -1 and adds no bits. A value of 1 reads bitmap 0
	          // with no variant added. Higher values add 20 per 50 variant steps plus 5 per
	          // remaining step: tile 3 with variant 52 gives 2 + 20 + 10 = 32.
	          if (tileIndex > 0) tileIndex += tileData[tileRow][tile][1] / 50 * 20 + tileData[tileRow][tile][1] % 50 * 5; // tile variant
	          // The byte index is the tile's 8-pixel half plus twice the pixel row inside the
	          // tile, so it runs from 0 to 31.
	          if (tileIndex >= 0) tex |= (long) (glyphBitmaps[tileIndex][(((playerX + col * 8) % tileSize) / 8) + ((row + playerY) % tileSize) * glyphStride] & 255);
	        }
	        long t2 = (mask[row] & (tex >> skipBits)); // overlapping pixels
	        if (t2 > 0) {
	          // the top two rows count double
	          if (row < 2) result += countBits(t2) * 2;	
	          else	result += countBits(t2);
	        }
	      }
	      // updateGame halves this again before taking it from hull. Each overlapping pixel
	      // therefore costs one point, or two in the top two rows.
	      return result * 2;
	    } catch (Exception e)
	    {
	      return 120;
	    }
  }

  int countBits(long mask) {
    int count = 0;
    for (int i=0; i<64; i++) {
      count+= mask & 1;
      mask >>=1;
    }
    return count;
  }

  /**
   * Show the arrow pointing to an off-screen target or the marker on a visible one.
   */
  
  void updateArrow() {
	  // The map offset is saved so updateGame can subtract it from the arrow's fixed screen spot.
	  // Main layers paint at the map offset, so sprite positions are world coordinates.
	  offsetLastX = mapLayer.getX();
	  offsetLastY = mapLayer.getY();
	  // Position the arrow near the screen edge and choose direction to the target.
	  arrowDelay--;
	  // The arrow's direction is recomputed only on every tenth call.
	  if (arrowDelay>0) return;

	  arrowDelay = 10;

	  if (targetX + offsetLastX < 0 || targetX + offsetLastX > screenWidth-5
			  || targetY + offsetLastY < 0 || targetY + offsetLastY > screenHeight-15) // target off screen
	  {
		  // Horizontal distance is scaled by 3/5 before comparing, which favours vertical arrows.
		  // With dx 100 and dy 70, 60 is less than 70, so the arrow points vertically.
		  arrowDX = (targetX - playerX) / 5 * 3;
		  arrowDY = targetY - playerY;

		  // Directions index arrowSpotX/Y as 0 bottom, 1 right, 2 top, 3 left. The frame adds 4
		  // during delivery, so pickup and delivery arrows differ.
		  arrowDir = 0;
		  arrowVisible = true;

		  if (Math.abs(arrowDX) > Math.abs(arrowDY))
			  if (arrowDX > 0) arrowDir = 1; else arrowDir = 3;
		  else
		  	if (arrowDY > 0) arrowDir = 0; else arrowDir = 2;

		  ((Sprite) getLayer(mainLayerIndex, arrowSpriteIndex)).setFrame(arrowDir + ( (jobState == 3) ? 4 : 0 ));

	  } else {if (jobState == 3)
	  {
		  ((Layer) getLayer(mainLayerIndex, arrowSpriteIndex + 1))
		  	.setPosition(targetX, targetY);
		  arrowVisible = false;
	  } else {
		  arrowVisible = false;
	  }}

	  ((Layer) getLayer(mainLayerIndex, arrowSpriteIndex))
	  	.setVisible(arrowVisible);
	  ((Layer) getLayer(mainLayerIndex, arrowSpriteIndex + 1))
	  	.setVisible(!arrowVisible && jobState == 3);
}

  /**
   * Begin the level-end state and show the end panel.
   */
  public void beginLevelEnd() {
    // The panel position turns the screen centre into world coordinates by subtracting the map
    // offset. messageType 0 keeps the message box hidden while the panel shows.
    if (!levelEnding) {
      ((Layer) getLayer(mainLayerIndex, endSpriteIndex)).setVisible(true);
      ((Layer) getLayer(mainLayerIndex, endSpriteIndex)).setPosition(
    		  (screenWidth - 50) / 2 - (mapLayer).getX(), 
    		  (screenHeight - 40) / 2 - (mapLayer).getY());
      playSoundIfEnabled(84);
      effectTicks = 50;
      pauseActive = true;
      levelEnding = true;
      messageType = 0;
    }
  }

  /**
   * Count down the effect timer and stop sounds when it runs out.
   */
  private void tickEffect() {
    effectTicks--;
    // effectTicks counts frames; at 100 ms per frame, 7 ticks cut an effect sound off after about
    // 0.7 s.
    if (effectTicks <= 0) stopSounds();
  }
  
}
