/*
 * Runs the whole game from static state shared by every method: init reads the application
 * properties, loads fonts, texts, sprites and the saved volume, starts sound and opens the main
 * menu. Each frame, handleEvent dispatches on state to the message, menu, intro or play handler,
 * and paint draws the same scene, with a message box drawn over the scene recorded in lastScene. A
 * stage goes from showIntro to startStage, which builds the level and hero, then to handlePlay
 * every frame, with an optional boss fight, then stageClear and a timed wipe, and finishStage
 * leads to the next intro or back to the menu. endStage and reset release what the stage and init
 * loaded.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Game logic, all static: the scene state machine, the menus, play, the boss fights, sound and
 * the device settings. Screen's game thread calls init once, then handleEvent and paint each frame.
 */
public final class Game {
    /*
     * Scenes (state)
     */
    static final int SCENE_MESSAGE = 2;
    /**
     * Scene numbers held in state and lastScene; handleEvent and paint switch on them, and a state
     * of 0 matches none.
     */
    private static final int SCENE_PLAY = 3;
    static final int SCENE_MENU = 4;
    static final int SCENE_INTRO = 6;

    /*
     * Numbered resources
     */
    private static final int RES_FONT0 = 0;
    /**
     * Font 3 reuses the font 0 image and data with this palette resource applied.
     */
    private static final int RES_FONT0_DATA = 1;
    private static final int RES_FONT1 = 2;
    private static final int RES_FONT1_DATA = 3;
    private static final int RES_FONT3_PALETTE = 4;
    private static final int RES_TEXT = 5;
    private static final int RES_UI = 6;
    private static final int RES_ICONS = 7;
    private static final int RES_TILES = 10;   // one tile strip a level

    /*
     * Rows of Renderable.sfxTable and midiTable
     */
    private static final int SFX_MOVE = 1;
    private static final int SFX_CONFIRM = 2;
    private static final int SFX_PECK = 3;
    private static final int SFX_DAMAGE = 4;
    private static final int SFX_CLEAR = 5;
    private static final int SFX_GAMEOVER = 6;
    private static final int MUSIC_MENU = 1;
    private static final int MUSIC_PLAY = 2;
    private static final int MUSIC_BOSS = 3;

    /*
     * Text table ids
     */
    private static final int TEXT_TITLE = 100;
    private static final int TEXT_OPTIONS = 101;
    private static final int TEXT_INFO = 102;
    private static final int TEXT_EXIT = 103;
    private static final int TEXT_VOLUME = 104;
    private static final int TEXT_SOUND = 105;
    private static final int TEXT_VIBRATION = 106;
    static final int TEXT_PLAY = 107;
    private static final int TEXT_BACK = 108;
    private static final int TEXT_OK = 109;
    private static final int TEXT_OFF = 110;
    private static final int TEXT_ON = 111;
    private static final int TEXT_STAGE = 112;
    private static final int TEXT_PAUSED = 113;
    private static final int TEXT_GAME_OVER = 114;
    private static final int TEXT_REPLAY = 116;
    private static final int TEXT_HARD = 117;
    private static final int TEXT_PRESS_FIRE = 118;
    private static final int TEXT_LIVES = 119;
    private static final int TEXT_MINUS = 120;
    private static final int TEXT_PLUS = 121;

    /**
     * Stages are numbered 0 to 15; finishStage returns to the menu once stage reaches this count.
     */
    private static final int STAGE_COUNT = 16;
    private static final int DAMAGE = 20;
    private static final int BOSS_DAMAGE = 10;
    private static final int PECK_POINTS = 50;
    private static final int BONUS_POINTS = 500;
    private static final int NO_HIT_BONUS = 1000;
    /**
     * Length of the opening and closing wipes, in the same units as the dt added to stageTime and
     * clearTime.
     */
    private static final int WIPE_TIME = 500;
    private static final String FLYER = "02bird";
    private static final String STORE = "settings";

    /*
     * State machine
     */
    public static int state;
    /**
     * 0 while the main menu shows, 1 while the options menu shows; handleMenu branches on it.
     */
    public static int subState;
    /**
     * The scene a message returns to and paints beneath itself; enterScene sets it, while
     * showMessage changes only state.
     */
    public static int lastScene;
    /** A stage is running. */
    public static boolean active;
    /** The running stage is halted (PAUSED). */
    public static boolean paused;

    /*
     * Menus
     */
    public static boolean blinkHighlight;
    public static boolean trackMenuFrame;
    public static int menuFrameY;
    public static Sprite uiSprite;
    public static Sprite iconSheet;

    /*
     * Play
     */
    public static Woodpecker hero;
    public static int scrollX;
    public static int scrollY;
    public static int stage;
    /**
     * Cleared at each stage start; stageClear pays NO_HIT_BONUS only if it is still zero.
     */
    public static int hitCount;
    /**
     * Copied from the hero's lives in finishStage, before endStage disposes the hero.
     */
    public static int initialLives;
    /**
     * Value 1 doubles the damage in hurt and shows the hard switch as on in the intro footer.
     */
    public static int difficulty;
    /**
     * When set, finishStage leaves stage unchanged, so the same stage is played again.
     */
    public static boolean isReplay;
    /** A boss fight is on. */
    public static boolean bossFight;

    /*
     * Sound
     */
    public static int savedVolume;
    public static boolean musicOn;

    /*
     * Device settings: double buffer, soft-key swap, replacement key codes, key translation,
     * stall limit, ignore show/hide, cheats
     */
    public static boolean useDoubleBuffer;
    public static boolean swapSoftKeys;
    public static Integer backKeyCode;
    public static Integer leftSoftKeyCode;
    public static Integer rightSoftKeyCode;
    public static boolean translateKeys;
    /**
     * Set to 0 when the property is missing or does not parse as an integer.
     */
    public static int stallLimit;
    public static boolean ignoreShowHide;
    public static boolean cheatsEnabled;

    /*
     * Cheats: three two-digit codes sharing the first digit
     */
    public static int[] firstCheatCode = {9, 1};
    public static int[] secondCheatCode = {9, 2};
    public static int[] thirdCheatCode = {9, 3};
    public static int cheatStep;
    public static boolean firstCheatUnlocked;
    public static boolean firstCheatActive;
    public static boolean secondCheatUnlocked;
    public static boolean thirdCheatUnlocked;

    /**
     * Indexed directly by text id, so every id in the text resource must be below 128.
     */
    private static byte[][] texts;
    static ScrollableMenu menu;
    private static ScrollableMenu message;
    private static int messageWidth;
    private static int messageY;
    private static byte[] footer;
    /** Play was halted: the music resumes with it. */
    private static boolean resumeMusic;

    static Level level;
    static CharacterController boss;
    private static Sprite2 flyer;
    private static boolean newGame;
    private static boolean bossBeaten;
    static int score;
    /**
     * Time since the stage started; paintPlay draws the opening wipe while it is below WIPE_TIME.
     */
    private static int stageTime;
    /**
     * -1 while the stage is still being played; stageClear sets it to 0, which starts the closing
     * wipe, and finishStage runs once it reaches WIPE_TIME.
     */
    private static int clearTime;
    /**
     * Counts calls to handlePlay, not dt, so the hero recovers 20 frames after a knockback
     * whatever the frame time.
     */
    private static int knockTimer;
    private static final Random random = new Random();

    public static void init() {
        MIDlet midlet = GameMIDlet.instance;
        // Only the exact string "true" turns a switch on; a missing property gives false.
        swapSoftKeys = "true".equals(midlet.getAppProperty("Glu-Swap-Soft-Keys"));
        backKeyCode = readInteger("Glu-Back-Key");
        leftSoftKeyCode = readInteger("Glu-Left-Soft-Key");
        rightSoftKeyCode = readInteger("Glu-Right-Soft-Key");
        Integer stall = readInteger("Glu-Stall-Limit");
        stallLimit = stall == null ? 0 : stall.intValue();
        ignoreShowHide = "true".equals(midlet.getAppProperty("Glu-Ignore-Show-Hide"));
        cheatsEnabled = "true".equals(midlet.getAppProperty("Glu-Cheats"));
        Screen.loadKeyTranslation();

        // Four font slots are made; slots 0 and 2 use the same image and data, and slot 3 adds a
        // palette.
        TextMetrics.initFonts(4);
        TextMetrics.loadFontImage(0, RES_FONT0, RES_FONT0_DATA, -1);
        TextMetrics.loadFontImage(1, RES_FONT1, RES_FONT1_DATA, -1);
        TextMetrics.loadFontImage(2, RES_FONT0, RES_FONT0_DATA, -1);
        TextMetrics.releaseFont(2);
        TextMetrics.loadFontImage(3, RES_FONT0, RES_FONT0_DATA, RES_FONT3_PALETTE);
        loadTexts();
        uiSprite = new Sprite(RES_UI);
        iconSheet = new Sprite(RES_ICONS);

        // Read before SoundManager.init, and 0 when nothing has been saved or the store cannot be
        // read.
        savedVolume = loadVolume();
        SoundManager.init();
        SoundManager.setSoundEnabled(true);
        SoundManager.setVibrationEnabled(true);
        musicOn = true;
        // The menu opens last, after the texts and sprites it uses are loaded.
        showMainMenu();
    }

    /**
     * Releases what init loaded; called once the game loop has ended.
     */
    public static void reset() {
        SoundManager.stopAll();
        // endStage disposes the hero and level, so it runs only while a stage exists.
        if (active) {
            endStage();
        }
        if (menu != null) {
            menu.release();
        }
        // A state of 0 matches no case in handleEvent, so later frames do nothing.
        state = 0;
        menu = null;
        message = null;
        texts = null;
        uiSprite = null;
        iconSheet = null;
    }

    private static Integer readInteger(String property) {
        try {
            // getAppProperty returns null for a missing property, so trim throws; that and a
            // NumberFormatException both land in the catch and give null.
            return Integer.valueOf(GameMIDlet.instance.getAppProperty(property).trim());
        } catch (Exception e) {
            return null;
        }
    }

    private static void loadTexts() {
        // One text a line: the id, a space, then the UTF-8 text.
        byte[] data = ResourceLoader.loadBytes(RES_TEXT);
        // Slots for ids that are absent from the resource stay null.
        texts = new byte[128][];
        int i = 0;
        while (i < data.length) {
            int id = 0;
            // Decimal digits are read up to the space; for the digits 1, 0, 7 the id goes 1, 10,
            // 107.
            while (data[i] != ' ') {
                id = id * 10 + data[i++] - '0';
            }
            int start = ++i;
            // The last line needs no newline, because the scan also stops at the end of the data.
            while (i < data.length && data[i] != '\n') {
                i++;
            }
            texts[id] = new byte[i - start];
            System.arraycopy(data, start, texts[id], 0, i - start);
            // Steps past the newline, or past the end on the last line, which ends the outer loop.
            i++;
        }
    }

    /**
     * The same array is returned on every call, so callers may compare by reference.
     */
    public static byte[] getText(int id) {
        return texts[id];
    }

    private static byte[] join(byte[] a, byte[] b) {
        // The result holds a, one space, then b; for a 3-byte a and a 2-byte b that is 6 bytes,
        // with the space at index 3.
        byte[] out = new byte[a.length + 1 + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        out[a.length] = ' ';
        System.arraycopy(b, 0, out, a.length + 1, b.length);
        return out;
    }

    private static int loadVolume() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            // Record stores number their first record 1, and the volume is the first byte of that
            // record; an empty store gives 0.
            int volume = store.getNumRecords() > 0 ? store.getRecord(1)[0] : 0;
            store.closeRecordStore();
            return volume;
        } catch (Exception e) {
            return 0;
        }
    }

    private static void saveVolume() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            // The volume is kept between 0 and 100 by changeOption, so it fits a single byte.
            byte[] record = {(byte) savedVolume};
            // Overwrites record 1 once it exists, so the store never holds more than one record.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, record, 0, 1);
            } else {
                store.addRecord(record, 0, 1);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Swaps the PLTE chunk of a PNG for one holding the given RGB palette.
     */
    public static byte[] replacePaletteChunk(byte[] png, byte[] palette) {
        // Skips the 8-byte PNG signature; each chunk is a 4-byte length, a 4-byte type, its data
        // and a 4-byte CRC, and the loop stops when fewer than 8 bytes remain for a chunk header.
        for (int pos = 8; pos + 8 <= png.length; ) {
            int length = readInt(png, pos);
            if (png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E') {
                // The new array differs in size by the change in data length; replacing a 48-byte
                // PLTE with a 12-byte palette makes it 36 bytes shorter.
                byte[] out = new byte[png.length - length + palette.length];
                // Everything up to and including the chunk type is kept, and the length written
                // over it next.
                System.arraycopy(png, 0, out, 0, pos + 8);
                writeInt(out, pos, palette.length);
                System.arraycopy(palette, 0, out, pos + 8, palette.length);
                // The CRC covers the 4 type bytes and the new data, as PNG requires, and goes just
                // after the data.
                writeInt(out, pos + 8 + palette.length, crc(out, pos + 4, palette.length + 4));
                // Start of the first byte after the old chunk's CRC, copied unchanged to the end.
                int rest = pos + 12 + length;
                System.arraycopy(png, rest, out, pos + 12 + palette.length, png.length - rest);
                return out;
            }
            pos += length + 12;
        }
        // A PNG with no PLTE chunk comes back as the same array, unchanged.
        return png;
    }

    private static int readInt(byte[] b, int pos) {
        return (b[pos] & 0xFF) << 24 | (b[pos + 1] & 0xFF) << 16 | (b[pos + 2] & 0xFF) << 8 | (b[pos + 3] & 0xFF);
    }

    private static void writeInt(byte[] b, int pos, int value) {
        b[pos] = (byte) (value >> 24);
        b[pos + 1] = (byte) (value >> 16);
        b[pos + 2] = (byte) (value >> 8);
        b[pos + 3] = (byte) value;
    }

    private static int crc(byte[] b, int offset, int length) {
        int c = -1;
        for (int i = offset; i < offset + length; i++) {
            c ^= b[i] & 0xFF;
            for (int k = 0; k < 8; k++) {
                // Bit-wise CRC-32 with the reflected polynomial: -(c & 1) is all ones when the low
                // bit is set and zero otherwise, so the polynomial is XORed in only then.
                c = (c >>> 1) ^ (0xEDB88320 & -(c & 1));
            }
        }
        // The start value of all ones and this final complement give the standard CRC-32 that PNG
        // chunks use.
        return ~c;
    }

    private static void enterScene(int scene) {
        state = scene;
        lastScene = scene;
    }

    /*
     * Menus
     */

    private static ScrollableMenu newMenu(byte[][] items, byte[] kinds) {
        ScrollableMenu m = new ScrollableMenu();
        m.items = items;
        m.itemKinds = kinds;
        // Called after items are set, so the menu's count matches the array.
        m.updateItemCount();
        m.font = 0;
        m.itemFont = 0;
        m.highlighted = true;
        m.textAlign = 1;
        m.labelAlign = 1;
        m.itemAlign = 1 | 4;
        m.valueAlign = 1;
        return m;
    }

    private static void showMainMenu() {
        enterScene(SCENE_MENU);
        subState = 0;
        // The Info item exists only when the application declares an info URL, so the main menu
        // has either three or four items.
        boolean info = GameMIDlet.instance.getAppProperty("MIDlet-Info-URL") != null;
        menu = newMenu(info
                ? new byte[][]{getText(TEXT_PLAY), getText(TEXT_OPTIONS), getText(TEXT_INFO), getText(TEXT_EXIT)}
                : new byte[][]{getText(TEXT_PLAY), getText(TEXT_OPTIONS), getText(TEXT_EXIT)}, null);
        blinkHighlight = true;
        trackMenuFrame = true;
        SoundManager.playMidi(MUSIC_MENU, 1);
    }

    /**
     * An options item: the value byte, then the two end labels and the heading, each after its
     * length, as ScrollableMenu reads items of kind 1 and 2.
     */
    private static byte[] optionItem(int textId) {
        // The volume item uses minus and plus labels, and the two on/off items use off and on.
        byte[] low = getText(textId == TEXT_VOLUME ? TEXT_MINUS : TEXT_OFF);
        byte[] high = getText(textId == TEXT_VOLUME ? TEXT_PLUS : TEXT_ON);
        byte[] heading = getText(textId);
        // Byte 0 holds the value and one byte before each text holds its length; with texts of 3,
        // 2 and 5 bytes the item is 14 bytes, with the lengths at indexes 1, 5 and 8, so each text
        // must be shorter than 128 bytes.
        byte[] item = new byte[4 + low.length + high.length + heading.length];
        int pos = 1;
        item[pos++] = (byte) low.length;
        System.arraycopy(low, 0, item, pos, low.length);
        pos += low.length;
        item[pos++] = (byte) high.length;
        System.arraycopy(high, 0, item, pos, high.length);
        pos += high.length;
        item[pos++] = (byte) heading.length;
        System.arraycopy(heading, 0, item, pos, heading.length);
        return item;
    }

    private static void showOptions() {
        subState = 1;
        blinkHighlight = false;
        menu = newMenu(new byte[][]{optionItem(TEXT_VOLUME), optionItem(TEXT_SOUND),
                optionItem(TEXT_VIBRATION), getText(TEXT_BACK)}, new byte[]{1, 2, 2, 0});
        // Fills in byte 0 of each option item, which optionItem leaves at zero.
        showOptionValues();
    }

    private static void showOptionValues() {
        // Only items 0 to 2 are option items; item 3 is the plain Back text and is left alone.
        menu.items[0][0] = (byte) SoundManager.sfxVolume;
        menu.items[1][0] = (byte) (musicOn ? 1 : 0);
        menu.items[2][0] = (byte) (SoundManager.vibrationEnabled ? 1 : 0);
    }

    /**
     * Left (direction -1) or right (+1) on the selected options item.
     */
    private static void changeOption(int direction) {
        if (menu.selectedIndex == 0) {
            // Steps by 10 and clamps to 0 to 100; from 95 a step to the right gives 100, not 105,
            // and both sound and music get the same volume.
            int volume = Math.max(0, Math.min(100, SoundManager.sfxVolume + 10 * direction));
            SoundManager.setSfxVolume((byte) volume);
            SoundManager.setMidiVolume((byte) volume);
        } else if (menu.selectedIndex == 1) {
            musicOn = direction > 0;
            SoundManager.setSoundEnabled(musicOn);
        } else if (menu.selectedIndex == 2) {
            SoundManager.setVibrationEnabled(direction > 0);
        }
        // Refreshes the shown values even when the selection is Back and nothing changed.
        showOptionValues();
    }

    private static void leaveOptions() {
        // Only the sound effect volume is saved; the music and vibration switches are not stored.
        savedVolume = SoundManager.sfxVolume;
        saveVolume();
        menu.release();
        showMainMenu();
    }

    private static void handleMenu(int keys) {
        int selected = menu.selectedIndex;
        boolean confirmed = menu.handleInput(keys);
        // Comparing the selection before and after handleInput plays the move sound only when the
        // selection really changed.
        if (menu.selectedIndex != selected) {
            SoundManager.playSfx(SFX_MOVE);
        }
        if (subState == 1) {
            if ((keys & 3) != 0) {
                // Bit 1 gives direction -1 and any other of the two bits gives +1; the bits are
                // then cleared through Screen.
                changeOption((keys & 1) != 0 ? -1 : 1);
                Screen.clearInputFlags(3);
            }
            // Items are compared by reference, which works because getText returns the same array
            // each time and only the Back item in the options menu is such an array.
            if ((keys & 128) != 0 || (confirmed && menu.items[menu.selectedIndex] == getText(TEXT_BACK))) {
                leaveOptions();
            }
            return;
        }
        if (!confirmed) {
            return;
        }
        SoundManager.playSfx(SFX_CONFIRM);
        byte[] item = menu.items[menu.selectedIndex];
        if (item == getText(TEXT_PLAY)) {
            SoundManager.stopAll();
            // Makes startStage load the hero as a new game and gives the third cheat its one use.
            newGame = true;
            stage = 0;
            score = 0;
            showIntro();
        } else if (item == getText(TEXT_OPTIONS)) {
            showOptions();
        } else if (item == getText(TEXT_INFO)) {
            Screen.openPlatformUrl(GameMIDlet.instance.getAppProperty("MIDlet-Info-URL"));
        } else {
            Screen.stopGameLoop();
        }
    }

    /**
     * Frame behind the menus and messages.
     */
    public static void drawMenuFrame(Graphics g, int x, int y, int width, int height) {
        g.setColor(0x3A1E0A);
        g.fillRect(x, y, width, height);
        g.setColor(0xCD984C);
        // drawRect covers one pixel more than its width and height, so width - 1 keeps the outer
        // border inside the area; the inner border lies two pixels further in.
        g.drawRect(x, y, width - 1, height - 1);
        g.drawRect(x + 2, y + 2, width - 5, height - 5);
    }

    /**
     * Shows a message with one OK item; FIRE returns to lastScene.
     */
    public static void showMessage(int width, int y, byte[] text) {
        message = newMenu(new byte[][]{getText(TEXT_OK)}, null);
        message.text = text;
        messageWidth = width;
        messageY = y;
        // lastScene is left alone, so confirming the message goes back to the scene that was
        // showing.
        state = SCENE_MESSAGE;
    }

    /*
     * Stage intro
     */

    private static void showIntro() {
        enterScene(SCENE_INTRO);
        drawFooterHint();
    }

    /**
     * Rebuilds the intro's footer, which shows the replay and difficulty switches.
     */
    public static void drawFooterHint() {
        // Builds four texts joined by spaces: the replay label and its state, then the hard label
        // and its state; it must be called again when isReplay or difficulty change for the footer
        // to follow them.
        footer = join(join(getText(TEXT_REPLAY), getText(isReplay ? TEXT_ON : TEXT_OFF)),
                join(getText(TEXT_HARD), getText(difficulty == 1 ? TEXT_ON : TEXT_OFF)));
    }

    /*
     * Play
     */

    private static void startStage() {
        level = new Level();
        level.init();
        level.load("/stages/" + stage, 0);
        // Four stages share each tile strip: stages 0 to 3 use resource 10, and stages 12 to 15
        // use 13.
        level.tileSet = new Sprite(RES_TILES + stage / 4);
        hero = new Woodpecker();
        hero.load(newGame);
        // The third cheat gives nine lives once, on a new game only, and is used up at that point.
        if (newGame && thirdCheatUnlocked) {
            hero.lives = 9;
            thirdCheatUnlocked = false;
        }
        // Cleared after hero.load, so later stages keep the hero's progress.
        newGame = false;
        hero.specialAnimActive = secondCheatUnlocked;
        int[] spawn = level.findSpawnPoint();
        hero.setPosition(spawn[0], spawn[1]);
        try {
            // A flyer that fails to load is ignored; the stage still starts.
            flyer = new Sprite2(FLYER);
        } catch (Exception e) {
        }
        hitCount = 0;
        boss = null;
        bossBeaten = false;
        bossFight = false;
        stageTime = 0;
        // -1 means the stage has not been cleared yet.
        clearTime = -1;
        knockTimer = 0;
        enterScene(SCENE_PLAY);
        active = true;
        paused = false;
        resumeMusic = false;
        // Places the camera before the first frame is painted.
        followHero();
        SoundManager.playMidi(MUSIC_PLAY, 1);
    }

    private static void endStage() {
        active = false;
        bossFight = false;
        if (boss != null) {
            boss.release();
            boss = null;
        }
        hero.dispose();
        if (flyer != null) {
            flyer.release();
        }
        level.dispose();
        level = null;
    }

    private static void followHero() {
        // Puts the hero's top a quarter of the screen down and the hero in the middle across,
        // clamped to the level; with a level 480 high, a screen 320 high and the hero's top at
        // 100, scrollY is 100 - 80 = 20. A level smaller than the screen gives a negative limit,
        // which max turns into 0.
        scrollY = Math.max(0, Math.min(hero.getTopY() - Screen.height / 4, level.getPixelHeight() - Screen.height));
        scrollX = Math.max(0, Math.min(hero.getX() - Screen.halfWidth, level.getPixelWidth() - Screen.width));
    }

    private static void handlePlay(int dt, int keys) {
        if (paused) {
            // Set on every paused frame, so the first frame after unpausing resumes the music.
            resumeMusic = true;
            if ((keys & 16) != 0) {
                paused = false;
                Screen.clearInputFlags(16);
            }
            return;
        }
        if (resumeMusic) {
            resumeMusic = false;
            SoundManager.resumeMidi();
        }
        // Bit 128 halts play the same way hiding the game does.
        if ((keys & 128) != 0) {
            SoundManager.stopAll();
            haltForHide(0, false);
            return;
        }
        stageTime += dt;
        if (clearTime >= 0) {
            clearTime += dt;
            // While the closing wipe runs the hero still moves, but gets no keys.
            hero.update(dt, 0);
            if (clearTime >= WIPE_TIME) {
                finishStage();
            }
            return;
        }

        hero.update(dt, keys);
        // The hero stays inside the level, and inside the view while the camera is stopped: there
        // the beak reaches the boss below.
        int bottom = boss != null ? scrollY + Screen.height - 64 : level.getPixelHeight() - 8;
        // Keeps the hero at least 8 pixels inside each side; in a boss fight the lowest point is
        // 64 pixels above the view's bottom, in level coordinates.
        hero.setPosition(Math.max(8, Math.min(hero.getX(), level.getPixelWidth() - 8)), Math.min(hero.getY(), bottom));
        if (boss == null) {
            // During a boss fight the camera stays still, since the boss works in view
            // coordinates.
            followHero();
        }
        level.updateActors(dt, scrollX, scrollY);
        touchActors();
        // variables[0] holds the boss kind, and 0 means no boss; bossBeaten stops a second start
        // because the variable stays set after the boss is beaten.
        if (boss == null && !bossBeaten && level.state == 1 && level.variables[0] != 0) {
            startBoss();
        }
        if (boss != null) {
            updateBoss(dt);
        }
        // A peck counts only during the frame it landed, after the actor and boss tests have seen
        // it.
        hero.peckLanded = false;
        if (knockTimer > 0 && --knockTimer == 0) {
            hero.recover();
        }

        // Going below zero lives ends the game; the menu is opened first so the message records
        // the menu as its lastScene and returns to it.
        if (hero.lives < 0) {
            endStage();
            SoundManager.stopAll();
            SoundManager.playSfx(SFX_GAMEOVER);
            showMainMenu();
            showMessage(Screen.width - 20, Screen.height - 40, getText(TEXT_GAME_OVER));
        } else if (level.variables[0] == 0 && hero.getY() >= level.getPixelHeight() - 24) {
            stageClear();
        }
    }

    /**
     * A touch that hurts; none while the hero is busy (just hit or stunned).
     */
    private static void hurt() {
        // The first cheat blocks all damage, and isBusy stops a touch that lasts several frames
        // from hurting again.
        if (!firstCheatActive && !hero.isBusy()) {
            hero.takeDamage(difficulty == 1 ? 2 * DAMAGE : DAMAGE);
            SoundManager.playSfx(SFX_DAMAGE);
        }
    }

    /**
     * The touch rules between the hero and the level's actors.
     */
    private static void touchActors() {
        boolean duck = false;
        Vector actors = level.actors;
        for (int i = 0; i < actors.size(); i++) {
            MenuButton actor = (MenuButton) actors.elementAt(i);
            // Actors in state 1 are skipped entirely.
            if (actor.state == 1) {
                continue;
            }
            // An actor's child view hurts on touch; for type 66 it also starts the actor's second
            // action unless projectileHit is 1.
            if (actor.childView != null && actor.childView.isVisible() && actor.childView.collidesWith(hero.bodySprite)) {
                hurt();
                if (actor.type == 66 && actor.projectileHit != 1) {
                    actor.activateSecondary();
                }
            }
            if (!actor.view.isVisible() || !actor.view.collidesWith(hero.bodySprite)) {
                continue;
            }
            // A peck that lands destroys a peckable actor for 50 points, and the continue skips
            // that actor's hurt, stun and dizzy effects.
            if (hero.peckLanded && actor.peckable) {
                actor.destroy();
                addPoints(PECK_POINTS);
                SoundManager.playSfx(SFX_PECK);
                continue;
            }
            if (!hero.isBusy()) {
                if (actor.harmful) {
                    hurt();
                }
                if (actor.stuns) {
                    hero.startStunned();
                }
                if (actor.dizzies) {
                    hero.startDizzy();
                }
            }
            // A flyer that runs into the hero turns back.
            if (actor.type == 22 && (actor.direction > 0) == (actor.view.x < hero.getX())) {
                actor.toggleDirection();
            }
            if (actor.type == 42 && actor.pushPhase == 1) {
                duck = true;
            }
        }
        // The hero ducks while any type 42 actor in push phase 1 touches it, and setDucking is
        // called only when that changes.
        if (duck != hero.ducking) {
            hero.setDucking(duck);
        }
    }

    /**
     * The boss lives in view coordinates, as the camera stops for the fight (its shots leave at
     * the edges of twice the view).
     */
    private static void startBoss() {
        boss = new CharacterController(level.variables[0], hero.headSprite);
        // Level coordinates are turned into view coordinates, and y is kept no lower than
        // Screen.height - 25, the same floor that kind 4 uses.
        boss.setPosition(level.focusSprite.x - scrollX, Math.min(level.focusSprite.y - scrollY, Screen.height - 25));
        boss.stopped = false;
        bossFight = true;
        SoundManager.playMidi(MUSIC_BOSS, 1);
    }

    private static boolean contains(Sprite2 sprite, int x, int y) {
        int top = sprite.y + sprite.getBoundOffsetY();
        // Edges count as inside, and the vertical range starts at the sprite's bound offset, not
        // at its y.
        return x >= sprite.getLeft() && x <= sprite.getRight() && y >= top && y <= top + sprite.getBoundHeight();
    }

    private static void updateBoss(int dt) {
        // The hero is moved into view coordinates to match the boss.
        int heroX = hero.getX() - scrollX;
        int heroY = hero.getY() - scrollY;
        boss.targetX = heroX;
        boss.targetY = heroY;
        if (boss.kind == 4) {
            // Wallace patrols the view.
            boss.leftX = 16;
            boss.rightX = Screen.width - 16;
            boss.ceilY = 30;
            boss.floorY = Screen.height - 25;
            if (heroY > boss.getY()) {
                boss.setLookDown();
            }
        } else {
            int dx = heroX - boss.getX();
            // Other kinds chase the hero across at 2 pixels a frame and stop within 4 pixels, so
            // they do not jitter; dx = 10 gives 2 and dx = 3 gives 0.
            boss.velX = dx > 4 ? 2 : dx < -4 ? -2 : 0;
        }
        boss.update(dt);

        if (hero.peckLanded) {
            short[] beak = hero.getCurrentAnchor();
            // The beak point is the hero's current anchor offset from the hero's position in view
            // coordinates.
            if (contains(boss.mainSprite, heroX + beak[0], heroY + beak[1])) {
                // While the boss is still recovering from a hit it guards instead of taking
                // damage.
                if (boss.hitTime > 0) {
                    boss.setGuardPose(1);
                } else {
                    boss.attack(BOSS_DAMAGE);
                    hero.startPeck();
                }
            }
        }
        // The touches are tested with the hero's body moved into the view for the moment.
        hero.bodySprite.setPosition(heroX, heroY);
        // knockedBack stops one touch from knocking the hero back again on every frame of the
        // contact.
        if (!hero.knockedBack && boss.mainSprite.collidesWith(hero.bodySprite)) {
            hero.knockBack(heroX < boss.getX() ? 0 : 1);
            knockTimer = 20;
            boss.jump();
        }
        if (boss.projectiles != null) {
            // Runs backwards so removing a shot does not skip the next one, and both vectors lose
            // the same index so they stay paired.
            for (int i = boss.projectiles.size() - 1; i >= 0; i--) {
                if (((Sprite2) boss.projectiles.elementAt(i)).collidesWith(hero.bodySprite)) {
                    hurt();
                    boss.projectiles.removeElementAt(i);
                    boss.projectileVelocities.removeElementAt(i);
                }
            }
        }
        if (boss.callout != null && boss.callout.isVisible() && boss.callout.collidesWith(hero.bodySprite)) {
            hurt();
            boss.callout.setVisible(false);
        }
        // Puts the body back in level coordinates, which the level touch tests and painting use.
        hero.bodySprite.setPosition(heroX + scrollX, heroY + scrollY);

        if (boss.health <= 0) {
            boss.release();
            boss = null;
            bossFight = false;
            // Stops startBoss from running again, since level.variables[0] still names the boss.
            bossBeaten = true;
            hero.startCrouch();
            SoundManager.playMidi(MUSIC_PLAY, 1);
            stageClear();
        }
    }

    private static void stageClear() {
        clearTime = 0;
        // The 1000-point bonus is paid only if hitCount is still zero.
        if (hitCount == 0) {
            addPoints(NO_HIT_BONUS);
        }
        SoundManager.stopAll();
        SoundManager.playSfx(SFX_CLEAR);
    }

    private static void finishStage() {
        initialLives = hero.lives;
        endStage();
        // A replay keeps the stage number, so the same stage comes next.
        if (!isReplay) {
            stage++;
        }
        // After the last stage the game returns to the main menu.
        if (stage >= STAGE_COUNT) {
            showMainMenu();
        } else {
            showIntro();
        }
    }

    public static void addPoints(int points) {
        score += points;
    }

    public static void onBonus() {
        addPoints(BONUS_POINTS);
    }

    /**
     * Queues a flyer at x, y.
     */
    public static void spawnBurst(int x, int y) {
        // Uses the flyer loaded in startStage, as type 22, the same type that touchActors turns
        // away from the hero.
        MenuButton bird = new MenuButton(flyer, 22);
        bird.view.setPosition(x, y);
        bird.view.playSequence(0, 0);
        // Layer 120 is in the 100 to 255 range that paintPlay draws in front of the hero.
        bird.layer = 120;
        level.queueActor(bird);
    }

    /**
     * A random number from 0 to max.
     */
    public static int nextRandom(int max) {
        // nextInt takes an exclusive bound, so max + 1 includes max itself; max must be 0 or more,
        // since a bound of 0 or less throws an IllegalArgumentException.
        return random.nextInt(max + 1);
    }

    /*
     * Halt and resume
     */

    /**
     * True when no stage is running or play is halted.
     */
    public static boolean isReady() {
        return !active || paused;
    }

    /**
     * A frame stalled for ms: a running stage halts.
     */
    public static void haltForStall(int ms) {
        // The length of the stall is not used; only a running stage is paused.
        if (active) {
            paused = true;
        }
    }

    /**
     * The game was hidden (or stopped) for ms: a running stage halts.
     */
    public static void haltForHide(int ms, boolean hidden) {
        // Handled as a stall: both the time and the hidden flag are not used here.
        haltForStall(ms);
    }

    /*
     * Frame
     */

    public static void handleEvent(int dt, int keys) {
        if (state != SCENE_PLAY && (keys & 64) != 0) {
            keys |= 16;   // outside play the left soft key confirms as FIRE does
        }
        switch (state) {
            case SCENE_MESSAGE:
                if (message.handleInput(keys)) {
                    // Returns to the scene recorded when the message opened.
                    state = lastScene;
                }
                break;
            case SCENE_PLAY:
                handlePlay(dt, keys);
                break;
            case SCENE_MENU:
                handleMenu(keys);
                break;
            case SCENE_INTRO:
                if ((keys & 16) != 0) {
                    // Clears the fire and left soft key bits so the same press does not also act
                    // on the first frame of play.
                    Screen.clearInputFlags(16 | 64);
                    startStage();
                }
                break;
        }
    }

    private static void drawCentered(Graphics g, int font, byte[] text, int y) {
        TextMetrics.drawString(font, g, text, Screen.halfWidth, y, Graphics.HCENTER | Graphics.TOP);
    }

    public static void paint(Graphics g) {
        g.setClip(0, 0, Screen.width, Screen.height);
        // A message is painted over its lastScene, so the scene under it is drawn first.
        int scene = state == SCENE_MESSAGE ? lastScene : state;
        if (scene == SCENE_PLAY) {
            paintPlay(g);
        } else {
            g.setColor(0x14386E);
            g.fillRect(0, 0, Screen.width, Screen.height);
        }
        // The menu is not drawn beneath a message, while the intro text is.
        if (scene == SCENE_MENU && state != SCENE_MESSAGE) {
            menu.paint(g, 0, 20, Screen.width, Screen.height - 20, 1 | 4);
            drawCentered(g, 1, getText(TEXT_TITLE), menuFrameY - 24);
        } else if (scene == SCENE_INTRO) {
            // Stages count from 0 internally and are shown from 1.
            drawCentered(g, 1, join(getText(TEXT_STAGE), String.valueOf(stage + 1).getBytes()), Screen.halfHeight - 30);
            drawCentered(g, 0, getText(TEXT_PRESS_FIRE), Screen.halfHeight + 10);
            drawCentered(g, 0, footer, Screen.height - 20);
        }
        if (state == SCENE_MESSAGE) {
            // The frame takes 15 pixels on each side of the text.
            message.paint(g, ((Screen.width - messageWidth) >> 1) + 15, messageY, messageWidth - 30, Screen.height, 1 | 8);
        }
    }

    private static void paintPlay(Graphics g) {
        int depth = level.getPixelHeight() - Screen.height;
        // The sky colour depends on scrollY set against depth, the full vertical scroll range, so
        // it changes as the camera goes down.
        FullScreenCanvas.fillColorRect(g, FullScreenCanvas.blendColor(0x87CEEB, 0x0B3D20, scrollY, depth),
                0, 0, Screen.width, Screen.height);
        level.paintTiles(g, scrollX, scrollY);
        g.setClip(0, 0, Screen.width, Screen.height);
        // Actors in layers 0 to 99 are drawn behind the hero and those in 100 to 255 in front of
        // it.
        level.paintActors(g, -scrollX, -scrollY, 0, 99);
        hero.paint(g, -scrollX, -scrollY);
        level.paintActors(g, -scrollX, -scrollY, 100, 255);
        if (boss != null) {
            // The boss and its shots already use view coordinates, so no scroll offset is applied.
            boss.paint(g, 0, 0);
            boss.paintProjectiles(g, 0, 0);
        }

        // HUD: score, lives, health
        TextMetrics.drawString(0, g, String.valueOf(score).getBytes(), 4, 4, Graphics.LEFT | Graphics.TOP);
        TextMetrics.drawString(0, g, join(getText(TEXT_LIVES), String.valueOf(hero.lives).getBytes()),
                Screen.width - 4, 4, Graphics.RIGHT | Graphics.TOP);
        FullScreenCanvas.fillColorRect(g, 0x000000, Screen.halfWidth - 26, 5, 52, 8);
        // The red bar is half the health, so 60 health draws 30 pixels; negative health draws
        // nothing.
        FullScreenCanvas.fillColorRect(g, 0xE02020, Screen.halfWidth - 25, 6, Math.max(0, hero.health) / 2, 6);

        if (stageTime < WIPE_TIME) {
            // The opening wipe runs over the first WIPE_TIME of the stage, and the closing wipe
            // below runs once the stage has been cleared.
            FullScreenCanvas.drawWipe(g, 0, stageTime, WIPE_TIME, 1, null, 0, 0, Screen.width, Screen.height);
        }
        if (clearTime >= 0) {
            FullScreenCanvas.drawWipe(g, 0, clearTime, WIPE_TIME, 0, null, 0, 0, Screen.width, Screen.height);
        }
        if (paused) {
            drawCentered(g, 1, getText(TEXT_PAUSED), Screen.halfHeight - 10);
        }
    }
}
