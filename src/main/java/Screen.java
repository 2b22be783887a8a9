import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game screen and game loop, extends FullScreenCanvas.
 * 
 */
public final class Screen
    extends FullScreenCanvas
    implements Runnable
{
    /*
     * Set when the same key is pressed again within 100ms of its release
     */
    private final static int KEY_DOUBLE_TAP = 0x100;

    /**
     * Values for pendingAction. The game loop handles one per frame. ACTIVATE shares a branch with
     * STARTSOUNDS, and DEACTIVATE shares one with TIMERSTOPPED and 4.
     */
    private final static int STARTSOUNDS = 1;

    private final static int ACTIVATE = 2;

    private final static int DEACTIVATE = 8;

    private final static int TIMERSTOPPED = 16;

    /**
     * LEFT_SOFT_KEY and RIGHT_SOFT_KEY are the input bits for soft key codes -6 and -7. They sit
     * above the direction and fire bits 1 to 16 that getKeyFlags returns.
     */
    private final static int LEFT_SOFT_KEY = 64;

    private final static int RIGHT_SOFT_KEY = 128;

    /*
     * Inputs
     */
    private static int pendingAction = 0;

    private static int inputFlags = 0;

    private static int releasedFlags = 0;

    public static int lastKey = 0;

    private static long lastKeyTime = 0;

    private static int lastReleasedKey = 0;

    private static Thread gameThread = null;

    private static boolean running = false;

    private static boolean painting = false;

    /*
     * Double buffer
     */
    private static Image backBuffer = null;

    private static Graphics backGraphics = null;

    /*
     * Display
     */
    public static int width = 0;

    public static int height = 0;

    public static int halfWidth = 0;

    public static int halfHeight = 0;

    /*
     * General
     */

    public static long pauseOffset = 0;

    private static int spareCounter = 0;

    /**
     * Source and destination key codes, read two at a time. loadKeyTranslation replaces this with
     * an even-length array taken from the manifest.
     */
    public static int[] keyMap = new int[50];

    public Screen() {
	// Enable double buffering if the application property asks for it
	if ((GameMIDlet.instance
		.getAppProperty("Glu-Use-Double-Buffer") != null)
		&& (GameMIDlet.instance
			.getAppProperty("Glu-Use-Double-Buffer").equals("true"))) {
	    // This flag selects double buffering: setupScreen creates the back buffer and drawContent
	    // paints into it. A missing or other property value leaves the flag unchanged.
	    Game.useDoubleBuffer = true;
	}

	// Read the screen size
	setupScreen();

	// Request first update
	requestRepaint();

	// create and start Game Thread
	running = true;
	// The thread starts last, after the size is read and running is set, because run() loops only
	// while running is true.
	gameThread = new Thread(this);
	gameThread.setPriority(Thread.NORM_PRIORITY);
	gameThread.start();
    }

    private void setupScreen() {
	// Get and store screen size
	width = getWidth();
	height = getHeight();

	// For example, a 176 by 208 display gives 88 and 104.
	halfWidth = width >> 1;
	halfHeight = height >> 1;

	// If we need to double buffer, create the extra buffer
	if (Game.useDoubleBuffer) {
	    // The buffer matches the size just read. run() calls setupScreen again, which replaces it.
	    backBuffer = Image.createImage(width, height);
	    backGraphics = backBuffer.getGraphics();
	}
    }

    public final void showNotify() {
	if (Game.ignoreShowHide)
	    return;
	pendingAction = ACTIVATE;
    }

    public final void hideNotify() {
	if (Game.ignoreShowHide)
	    return;
	// Held inputs are dropped so that no key stays pressed once focus returns.
	inputFlags = 0;
	lastKey = -1;

	pendingAction = DEACTIVATE;
    }

    public final void drawContent(Graphics graphics) {
	// Guards against re-entry. requestRepaint also skips while this is set.
	if (painting)
	    return;
	painting = true;
	Graphics initialGraphics = graphics;

	// Reroute if we need to double buffer
	if (Game.useDoubleBuffer) {
	    graphics = backGraphics;
	}

	// Show the current game screen
	try {
	    // Exceptions are caught so that a failing Game.paint cannot leave painting set. If it
	    // stayed set, every later paint and repaint request would be skipped.
	    Game.paint(graphics);
	} catch (Exception e) {
	}

	// Double Buffer
	if (Game.useDoubleBuffer) {
	    // Copies the whole back buffer to the screen at 0,0, with no transform and a top-left
	    // anchor.
	    initialGraphics.drawRegion(backBuffer, 0, 0, width, height, 0, 0, 0,
		    0);
	}

	painting = false;
    }

    public final void run() {
	// Re-read the screen size
	setupScreen();

	long sleepTime = 0, timeOffset = 0, lastUpdate = 0;
	int stopTime = 0, timeSinceLastUpdate;
	boolean updated = false;

	/*
	 * Frame rate is limited by waiting until 50ms have passed since the
	 * last completed update. If that time has already passed, the thread
	 * only yields.
	 */
	releasedFlags = 0;

	// Initialise the Game
	Game.init();
	while (running) {
	    long now = System.currentTimeMillis();
	    // Seeds lastUpdate on the first frame so the first gap is zero rather than the full clock
	    // value.
	    if ((Game.stallLimit > 0) && (lastUpdate == 0))
		lastUpdate = now;

	    // Calculate the time elapsed since last updating
	    timeSinceLastUpdate = (int) (now - lastUpdate);

	    // If a frame time limit is set
	    if (Game.stallLimit > 0) {
		// Check for stop
		if ((timeSinceLastUpdate > (Game.stallLimit + pauseOffset))
			&& (!Game.isReady())) {
		    // The stall length is kept until the action is handled, then passed to
		    // Game.haltForStall.
		    stopTime = timeSinceLastUpdate;
		    lastKey = -1;
		    pendingAction = TIMERSTOPPED;
		}
		// pauseOffset widens the stop threshold for one check only.
		pauseOffset = 0;
	    }

	    // Constrain the elapsed time to between 10ms and 80ms - this will
	    // compensate for dropped frames / stops etc
	    if (timeSinceLastUpdate > 80) {
		// For example, a 300ms gap counts as 80 and a 3ms gap counts as 10.
		timeSinceLastUpdate = 80;
	    } else if (timeSinceLastUpdate < 10) {
		timeSinceLastUpdate = 10;
	    }
	    lastUpdate = now;

	    // Handle any active events
	    if (pendingAction != 0) {
		// pendingAction holds a single value, so a later post overwrites an earlier one that was
		// not yet handled. Posts made during the switch wait for the next frame.
		int action = pendingAction;
		pendingAction = 0;

		switch (action) {
		case STARTSOUNDS:
		case ACTIVATE:
		    if (Game.active)
			Game.paused = false;
		    break;

		    /*
		     * Stopped because the process has taken too long or because
		     * we've lost focus, ensure that everything has stopped and
		     * then carry on.
		     */
		case 4:
		case DEACTIVATE:
		case TIMERSTOPPED:
		    SoundManager.stopAll();
		    if (action == TIMERSTOPPED)
			Game.haltForStall(stopTime);
		    else
			Game.haltForHide(stopTime, true);
		    // Cleared after use so that a later stop starts from zero.
		    stopTime = 0;
		    break;
		}
	    }
	    // Update and redraw the screen
	    try {
		Game.handleEvent(timeSinceLastUpdate, inputFlags);
		// Released keys are cleared only after handleEvent has seen them. A key pressed and
		// released within one frame is therefore still reported once. The key handlers, on the
		// host's thread, hold the same lock.
		synchronized (this) {
		    inputFlags = inputFlags & ~releasedFlags; // Clear all
							      // previously released
							      // keys
		    releasedFlags = 0;
		}
		requestRepaint();
		updated = true;
	    } catch (Exception e) {
	    } catch (OutOfMemoryError er) {
	    }

	    // How long until the next target? Go to sleep if there is time,
	    // otherwise yield
	    if ((sleepTime = 50 - (System.currentTimeMillis() - timeOffset)) > 0) {
		// Sleeps for whatever remains of 50ms since the last completed update. For example, an
		// update that ended at 1000 with the clock now at 1020 gives a 30ms sleep. timeOffset
		// moves only after an update that did not throw.
		try {
		    Thread.sleep(sleepTime);
		} catch (Exception e) {
		}
	    } else {
		Thread.yield();
	    }

	    // Mark the end time
	    if (updated)
		timeOffset = System.currentTimeMillis();
	    updated = false;
	}

	// Shutdown
	gameThread = null;
	// Reached once stopGameLoop clears running. The game is reset before the MIDlet quits.
	Game.reset();
	GameMIDlet.instance.quit();
    }

    public static void openPlatformUrl(String strURL) {
	// Opens a URL on the platform
	try {
	    GameMIDlet.instance.platformRequest(strURL);
	    // The MIDlet quits whether or not the platform request succeeded.
	    GameMIDlet.instance.quit();
	} catch (Exception exc) {
	    GameMIDlet.instance.quit();
	}
    }

    public static void setPendingAction(int pending_action) {
	Screen.pendingAction = pending_action;
    }

    public final void requestRepaint() {
	if (!painting) {
	    repaint();
	    serviceRepaints();
	}
    }

    public final synchronized void keyPressed(int keyCode) {
	int untranslatedCode = keyCode;
	// Pressing the same key again within 100ms of its release adds KEY_DOUBLE_TAP. The bit
	// stays set until the input flags are cleared.
	if ((keyCode == lastReleasedKey)
		&& (System.currentTimeMillis() - lastKeyTime < 100)) {
	    inputFlags |= KEY_DOUBLE_TAP;
	}

	// Track progress through the cheat code sequences
	if (Game.cheatsEnabled && (Game.state == Game.SCENE_MENU)) {
	    // The key is translated through keyMap before digits are compared, as getKeyFlags does.
	    if (Game.translateKeys) {
		for (int i = 0; i < keyMap.length; i += 2) {
		    if (keyMap[i] == keyCode) {
			keyCode = keyMap[i + 1];
			break;
		    }
		}
	    }

	    // Keys are compared as digits relative to KEY_NUM0. All three codes begin with
	    // firstCheatCode[0]. The first-digit check runs first, so a second key equal to
	    // firstCheatCode[0] restarts the sequence instead of completing one.
	    if (keyCode - Canvas.KEY_NUM0 == Game.firstCheatCode[0]) {
		Game.cheatStep = 1;
	    } else if (Game.cheatStep == 1) {
		if (keyCode - Canvas.KEY_NUM0 == Game.firstCheatCode[Game.cheatStep]) {
		    Game.firstCheatUnlocked = true;
		    Game.firstCheatActive = true;
		    Game.cheatStep = 0;
		} else if (keyCode - Canvas.KEY_NUM0 == Game.secondCheatCode[Game.cheatStep]) {
		    Game.secondCheatUnlocked = true;
		    Game.cheatStep = 0;
		} else if (keyCode - Canvas.KEY_NUM0 == Game.thirdCheatCode[Game.cheatStep]) {
		    Game.thirdCheatUnlocked = true;
		    Game.cheatStep = 0;
		}
	    } else {
		Game.cheatStep = 0;
	    }
	}

	if (Game.cheatsEnabled && (Game.lastScene == Game.SCENE_INTRO)) {
	    if (keyCode == Canvas.KEY_STAR) {
		Game.isReplay = !Game.isReplay;
		Game.drawFooterHint();
	    }

	    if (keyCode == Canvas.KEY_POUND) {
		// Toggles between 0 and 1, provided difficulty holds one of those values.
		Game.difficulty = 1 - Game.difficulty;
		Game.drawFooterHint();
	    }
	}

	// getKeyFlags translates the code itself, so it is given the untranslated one.
	int gameKey = getKeyFlags(untranslatedCode);

	inputFlags |= gameKey;
	lastKey = keyCode;
    }

    public final synchronized void keyReleased(int keyCode) {

	if (Game.musicOn) {
	    // While Game.musicOn is set, any release clears every held input, not only this key's
	    // bits.
	    inputFlags = 0;
	}
	int gameKey = getKeyFlags(keyCode);
	releasedFlags |= gameKey;
	lastKeyTime = System.currentTimeMillis();
	lastReleasedKey = keyCode;
    }

    protected final void pointerPressed(int x, int y) {
    }

    protected final void pointerReleased(int x, int y) {
    }

    // Map a key code to input flags
    private int getKeyFlags(int keyCode) {
	// Order matters: the soft key swap runs before the replacement codes and keyMap, so those see
	// the swapped code. Soft key codes return before getGameAction is asked.
	int gameKey = 0;

	// Swap the soft keys if required
	if (Game.swapSoftKeys) {
	    if (keyCode == -6)
		keyCode = -7;
	    else if (keyCode == -7)
		keyCode = -6;
	}

	// Optional replacement key codes
	if ((Game.backKeyCode != null) && (keyCode == -9997))
	    keyCode = Game.backKeyCode;
	if ((Game.leftSoftKeyCode != null) && (keyCode == -6))
	    keyCode = Game.leftSoftKeyCode;
	if ((Game.rightSoftKeyCode != null) && (keyCode == -7))
	    keyCode = Game.rightSoftKeyCode;

	// Translate key codes via the source / destination pairs of the key map
	if (Game.translateKeys) {
	    for (int i = 0; i < keyMap.length; i += 2) {
		if (keyMap[i] != keyCode)
		    continue;
		else {
		    keyCode = keyMap[i + 1];
		    break;
		}
	    }
	}

	switch (keyCode) {
	case -7:
	    return Screen.RIGHT_SOFT_KEY;
	case -6:
	    return Screen.LEFT_SOFT_KEY;
	}

	int gameAction = 0;
	try {
	    // getGameAction throws IllegalArgumentException for codes that are not valid keys. The
	    // catch keeps 0 so the number-key fallback below applies.
	    gameAction = this.getGameAction(keyCode);
	} catch (Exception ex) {
	}

	// Direction and fire bits are LEFT 1, RIGHT 2, UP 4, DOWN 8 and FIRE 16. Keys 4, 6, 2, 8 and 5
	// give the same bits when the device reports no game action.
	if (gameAction != 0) {
	    switch (gameAction) {
	    case Canvas.UP:
		gameKey = 4;
		break;
	    case Canvas.LEFT:
		gameKey = 1;
		break;
	    case Canvas.RIGHT:
		gameKey = 2;
		break;
	    case Canvas.DOWN:
		gameKey = 8;
		break;
	    case Canvas.FIRE:
		gameKey = 16;
		break;
	    }
	}
	if (gameAction == 0) {
	    switch (keyCode) {
	    case -7:
		gameKey = Screen.RIGHT_SOFT_KEY;
		break;
	    case -6:
		gameKey = Screen.LEFT_SOFT_KEY;
		break;
	    case Canvas.KEY_STAR:
		gameKey = 0;
		break;
	    case Canvas.KEY_NUM2:
		gameKey = 4;
		break;
	    case Canvas.KEY_NUM4:
		gameKey = 1;
		break;
	    case Canvas.KEY_NUM5:
		gameKey = 16;
		break;
	    case Canvas.KEY_NUM6:
		gameKey = 2;
		break;
	    case Canvas.KEY_NUM8:
		gameKey = 8;
		break;
	    default:
		gameKey = 0;
		break;
	    }
	}
	return gameKey;
    }

    /**
     * Clear a set of input flags.
     * 
     * @param flags
     *                Flags to clear.
     */
    public static void clearInputFlags(int flags) {
	inputFlags &= ~flags;
    }

    public static void resetInputFlags() {
	inputFlags = 0;
    }

    /**
     * Returns true if one of these flags is set.
     * 
     * @param flag
     *                the flags for the pressed key
     * @return returns whether the bit was set
     */
    public static boolean isInputFlagSet(int flag) {
	if ((inputFlags & flag) != 0) {
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * Stop the game loop.
     */
    public static void stopGameLoop() {
	running = false;
    }

    /**
     * Load Key Map string from Manifest
     */
    public static void loadKeyTranslation() {
	String keys = GameMIDlet.instance.getAppProperty("Glu-Key-Trans");
	// The format is space-separated integers read as source and destination pairs. For example,
	// "-6 -7 35 42" gives keyMap {-6, -7, 35, 42}. Two spaces in a row make an empty entry,
	// parseInt throws, and the map is left as it was.
	if ((keys != null) && (!keys.equals(""))) {
	    // Set before parsing, so translation stays enabled even when the new map is rejected.
	    Game.translateKeys = true;
	    try {
		Vector strings = new Vector();
		int index1, index2 = 0;

		while ((index1 = keys.indexOf(' ', index2)) != -1) {
		    strings.addElement(keys.substring(index2, index1));
		    index2 = index1 + 1;
		}

		strings.addElement(keys.substring(index2));

		String[] strKeys = new String[strings.size()];

		strings.copyInto(strKeys);

		// if not even then no luck
		if ((strKeys.length & 1) == 0) {
		    // An odd count keeps the existing map. The new map is assigned only after every entry
		    // has parsed.
		    int[] keyMap = new int[strKeys.length];
		    for (int i = 0; i < keyMap.length; i++) {
			keyMap[i] = Integer.parseInt(strKeys[i]);
		    }
		    Screen.keyMap = keyMap;
		}
	    } catch (Exception ex) {
	    }
	}
    }

    /**
     * Handle a change of the display size. When the display is wider than
     * high, stop all sound and advance the game.
     * 
     * @param w
     *                Width of display.
     * @param h
     *                Height of display.
     */

    public final void sizeChanged(int w, int h) {
	// Only a display wider than it is high triggers this. Other size changes are ignored.
	if (w > h) {
	    SoundManager.stopAll();

	    Game.haltForStall(10);

	    if (Game.state >= Game.SCENE_MESSAGE)
		Game.showMessage(Screen.width - 10, 139, Game.getText(124));
	}
    }
}
