/*
 * Drives the game from static state: update advances one step of a state machine (menu, staged
 * level loading, play) and paint draws it, and the two take turns because update returns at once
 * until paint clears needsRepaint. Levels are read from indexed resource packages into sprites
 * placed on a grid of cells, and a 3x3 window of cells around the view is linked into the layer
 * lists that update and paint walk. Level data also carries script chains. Sprite sheets are
 * rebuilt as in-memory PNG images, text is drawn glyph by glyph, progress is kept in one record,
 * and startGame creates the canvas and sets everything up.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class GameMain {

    /**
     * Values of state. A level load spends four update steps in STATE_LOADING and one in
     * STATE_LOADING_LEVEL, then goes to STATE_GAMING, or to STATE_MENU when the level intro is to
     * be read first; the value 3 has no constant.
     */
    static final int STATE_NOT_STARTED = 0;
    static final int STATE_LOADING_LEVEL = 1;
    static final int STATE_LOADING = 2;
    static final int STATE_MENU = 4;
    static final int STATE_GAMING = 5;

    /**
     * Byte offsets in saveData. After SAVE_SLOT, bytes 5 to 10 hold the six slots' level values,
     * 11 to 16 their flag values, 17 the save version and 18 the language. SAVE_OBJECTS starts
     * four bytes per level of two-bit button states, and byte 83 starts four bytes per level for
     * items and units; for example, the states of level 3 buttons begin at 19 + 2 * 4 = 27.
     */
    final static byte SAVE_LEVEL = 0;
    final static byte SAVE_DIFFICULTY = 1;
    final static byte SAVE_HP = 2;
    final static byte SAVE_BONUS = 3;
    final static byte SAVE_SLOT = 4;
    final static byte SAVE_OBJECTS = 19;

    /**
     * Starts at STATE_NOT_STARTED, which lets startGame run its setup once and makes paint draw
     * nothing before that.
     */
    static int state = STATE_NOT_STARTED;
    /**
     * Level that was current when loadLevel was last called; drawLoadingBar shows text 100 when
     * the new level is higher and 101 otherwise.
     */
    static int previousLevel;
    /**
     * Level and entrance stored by loadLevel; loadLevelData reads them in STATE_LOADING_LEVEL, a
     * few update steps later.
     */
    static int pendingLevel;
    static int pendingEntrance;
    /**
     * True when the load comes from loadSaveData; loading step 2 then skips writing the save
     * record.
     */
    static boolean restoring;
    /**
     * True when the level being loaded is one of the intro levels and loadLevel was asked for an
     * intro; it sends the finished load to menu state 38 instead of play.
     */
    static boolean showIntro;
    /**
     * Counts update steps within the loading states; STATE_LOADING works on steps 0 to 3 and hands
     * over once the count exceeds 3.
     */
    static int loadStep;
    /**
     * Level change asked for by a type 5 script entry, or -1. update starts it at the top of its
     * next call, outside the script chain, with queuedEntrance as the entrance.
     */
    static int queuedLevel;
    static int queuedEntrance;
    /**
     * Any value but -1 makes update reload the saved game at its next step.
     */
    static int queuedSave;
    /**
     * Set once sprite data and the first sheet and icon images are loaded, so later level loads
     * skip that work and use a shorter progress bar.
     */
    static boolean spriteDataLoaded = false;
    static GameCanvas canvas;
    /**
     * Set by requestPause; update consumes it so the switch to the pause menu happens between
     * steps.
     */
    static boolean pauseRequested = false;
    /**
     * Handshake between update and paint: update sets it after a step and returns early while it
     * is set, while paint draws only when it is set and then clears it, so each step is drawn
     * once.
     */
    static boolean needsRepaint = false;
    /**
     * Raw bytes of entry selectedLanguage of resource "t", read on the first level load while null
     * and kept; play text is drawn from the glyph data built from it.
     */
    static byte[] playTextBank = null;
    /**
     * Column after the dialog page drawn by the last paint, 0 when the text ended; update copies
     * it into the dialog entry when a key advances the page.
     */
    static int dialogColumn;
    /**
     * Reset to 0 by menu and level-loading frames; the first play frame after that draws the
     * soft-key labels and sets it to 1.
     */
    static int menuStep = 0;
    /**
     * Offset of the script entry to resume, or -1 when no chain is in progress.
     */
    static short activeScript = -1;
    // script entries: type, next, argument, argument
    static ShortList scriptEntries = new ShortList(0);
    /**
     * Queue of script chain start offsets; a slot holding -1 is free and queueAction fills free
     * slots before growing the list.
     */
    static ShortList pendingScripts = new ShortList(0);
    /**
     * Resource file names of icon images, indexed by icon id; an empty name means the icon has no
     * file.
     */
    static final String[] resourceNames = {"f", "x", "2", "h", "q", "", "", "", "", "", "", "", ""};
    /**
     * Shared image slots: getSpriteImage uses 16 plus the sprite image index, clearTileImage
     * clears 21 plus a tile number, and icons use 43 plus the icon id.
     */
    static Image[] imageCache = new Image[61];
    /**
     * Two lists of effect sprite handles; paint draws list 0 before the object sprites and list 1
     * after layer 2, and -1 marks a free slot.
     */
    static ShortList[] effectLists = new ShortList[2];
    /**
     * Text id shown rising from the bottom of the play screen by drawEffectList(2), or -1 when
     * none.
     */
    static short popupText = -1;
    /**
     * Frames the popup has been shown; it slides up over frames 1 to 9, holds until 50 and slides
     * down until it is dropped at 59.
     */
    static int popupTimer = 0;
    /**
     * Pairs of x and y offsets read by playEffect; effect types 2, 7 and 4 use bases 0, 8 and 16
     * plus the variant.
     */
    static byte[] hitOffsets = {-2, -7, 0, -2, -2, 0, -7, -2, -18, -23, -6, -18, -11, -8, -23, -18, -5, -10, 2, -3, -5, 2,
            -11, -3, -4, 12, -12, -5, -4, -12, 12, -4};
    /**
     * Sheet pixels as palette indices, row by row with width entries per row, filled by
     * readImageHeader and read by encodeImageRegion.
     */
    private static byte[] src;
    static int width;
    static int height;
    /**
     * Palette and transparency bytes of the current sheet, copied as they are into the palette and
     * transparency chunks.
     */
    static byte[] pal;
    static byte[] alpha;
    /**
     * Running Adler-32 sums, low half s1 and high half s2, updated over the stored data by
     * updateChecksum.
     */
    private static int adler;
    /**
     * Running CRC-32; encodePng sets it to 0 before each chunk and updateCrc extends it.
     */
    private static int crc = 0;
    /**
     * CRC-32 lookup table built once when the class loads, so it exists before encodePng can run.
     */
    private static int[] crcTable = buildCrcTable();
    /**
     * Chunk type bytes written by encodePng as the names say; the IDAT and IEND ones also feed the
     * CRC of their chunks.
     */
    private static final byte[] PNG_IDAT = {73, 68, 65, 84};
    private static final byte[] PNG_IEND = {73, 69, 78, 68};
    private static final byte[] PNG_TRNS = {116, 82, 78, 83};
    /**
     * Target buffer, write position and last CRC value while encodePng runs; writeBytes and
     * writeInt advance pos, and encodePng drops the buffer reference at the end.
     */
    protected static byte[] outputBuffer;
    protected static int pos;
    protected static long check;
    /**
     * Grid cell size, half the screen in each direction, set by resetView; a 128 by 128 screen
     * gives 64 by 64 cells.
     */
    static short cellWidth;
    static short cellHeight;
    /**
     * Top-left corner of the view in map pixels; scrollBy keeps it between 0 and maxViewX or
     * maxViewY.
     */
    static short viewX;
    static short viewY;
    /**
     * Largest view position, set by loadLevelData from the grid size so the view stops at the last
     * cell.
     */
    static short maxViewX;
    static short maxViewY;
    /**
     * View offset inside the top-left active cell; when it passes a cell size, scrollBy moves the
     * active 3x3 window one cell and takes the cell size off.
     */
    static short subCellX;
    static short subCellY;
    /**
     * Column and row of the top-left cell of the active 3x3 window.
     */
    static byte cellCol;
    static byte cellRow;
    /**
     * Grid size in cells, one more than the map size divided by the cell size.
     */
    static byte cellCols;
    static byte cellRows;
    /**
     * Map size in pixels after loadLevelData scales the file values by 2/3; map drawing and area
     * clipping use it.
     */
    static int mapPixelWidth;
    static int mapPixelHeight;
    /**
     * Position scrollViewport moves the view toward, set through setTarget.
     */
    static short targetX;
    static short targetY;
    /**
     * Handles of pool 10 sprites passed to placeSprite, cleared with the other objects.
     */
    static ShortList sheeps = new ShortList(0);
    /**
     * Fifteen lists of sprite handles that update and paint walk by index; linkSprite adds the
     * sprites of active cells, and a -1 entry is a free slot that addId reuses. Layer 3 gets the
     * update and velocity steps, layer 4 the move step, layer 5 serves collision and target
     * searches, and paint draws layers 0 to 2 and 6 to 12.
     */
    static ShortList[] layerLists = new ShortList[15];
    /**
     * Level being played, or -1 after resetGameObjects until loadLevelData sets the new one.
     */
    static int currentLevel = 0;
    /**
     * Number of buttons in the current level as read from the level data; their save bits are
     * updated after loading.
     */
    static int buttonCount = 0;
    /**
     * True while a dialog is open; update then skips player and object updates, scrolling and
     * scripts.
     */
    static boolean dialogActive = false;
    /**
     * One bit per unlocked barrier, per level, with bit index barrier offset divided by
     * STRIDE_BARRIER; an int leaves room for 32 barriers, and 17 entries cover levels 0 to 16.
     */
    static int[] unlockBits = new int[17];
    /**
     * Offset in waypointRefs of the current level's five-short record.
     */
    static int waypointRef;
    /**
     * X and y pairs of the waypoints of every level loaded so far, scaled by 2/3, with each
     * level's pairs stored once.
     */
    static ShortList waypoints = new ShortList(0);
    // per level: waypoint start, level, waypoint count, current waypoint, reached waypoint
    static ShortList waypointRefs = new ShortList(0);
    /**
     * Sprite being moved, with its data array and offset; moveSprite sets them so applySpriteOp op
     * 5 can test it against layer 5.
     */
    static short movingSpriteId;
    static short[] currentSpriteData;
    static short currentSpriteIndex;
    /**
     * Link nodes of three shorts: two sprite handle slots, -1 when empty, then the offset of the
     * next node or -1.
     */
    static ShortList linkNodes = new ShortList(0);
    /**
     * Two shorts per grid cell in row order: packed column and row with the active bit 0x8000,
     * then the offset of the cell's first link node or -1.
     */
    static ShortList cellLinks = new ShortList(0);
    /**
     * Offset where addLink appends its next node; it grows by 3 with each node.
     */
    static int linkNodeCount;
    static int gridColumns;
    static int rowStride;
    /**
     * Offset in cellLinks of the top-left active cell; scrollBy moves it with the window and
     * unlinkFromList starts its 3x3 scan there.
     */
    static int cellLinkHead = 0;
    /**
     * Half the screen size capped at 127 in each direction, set by clampHalfScreen.
     */
    static int clampedX;
    static int clampedY;
    /**
     * Level loaded before currentLevel; loadLevelData compares it to adjust one door when level 3
     * is entered from level 4.
     */
    static int lastLevel = -1;
    /**
     * State of the open resource package: offsets of its entries from the start of the file, its
     * name, and resourcePos, the byte position of resourceStream counted from the start.
     */
    private static int[] entryOffsets = null;
    private static String resourceName = null;
    private static int resourcePos = 0;
    public static DataInputStream resourceStream = null;
    /**
     * 256-byte scratch buffer seekEntry reads into to skip forward, created on first use and
     * dropped by closeResource.
     */
    private static byte[] readBuffer = null;
    /**
     * Graphics of the current paint, which applySpriteOp op 1 and drawEffectList draw with.
     */
    static Graphics graphics;
    /**
     * Font image, icon 0, that glyphs are clipped out of.
     */
    static Image sheetImage;
    /**
     * Font tables from loadFontData, indexed by glyph code minus 4: horizontal advance, x offset
     * of the glyph in the font image and clip width; the space and the first digit have their own
     * values.
     */
    static byte[] fontAdvance;
    static byte spaceWidth;
    static byte digitOffset;
    static short[] fontOffsets;
    static byte fontYOffset;
    static byte[] fontClipWidths;
    static byte fontHeight;
    /**
     * Active text bank: glyphOffsets maps a text id to where its codes start in glyphMap. Codes of
     * 4 and up are glyph index plus 4, 2 is a space, 1 a line break and 0 the end of the text.
     */
    static byte[] glyphMap;
    static short[] glyphOffsets;
    /**
     * Glyph codes of a formatted number: at most two digits and a 0 end code.
     */
    static byte[] digitBuffer = new byte[4];
    /**
     * dialogList holds three shorts per queued dialog: text id, sprite handle and the column where
     * the page to show starts; dialogIndex points at the entry being shown and dialogTimer counts
     * steps since the last advance.
     */
    static boolean dialogQueued = false;
    static short dialogIndex = 0;
    static int dialogTimer = 0;
    static ShortList dialogList = new ShortList(0);
    /**
     * Frames left in the HUD's slide-in, show and slide-out cycle, counted down by 3 per drawn
     * frame.
     */
    static int hudTimer = 0;
    /**
     * Loading progress: repaintAndYield counts steps up to the expected total set by
     * setProgressMax.
     */
    static int loadProgress = 0;
    static int progressMax = 10;
    /**
     * Fade step, set to 8 by startFade and halved each menu step, so a fade lasts four steps;
     * drawGrid uses it as line spacing.
     */
    private static byte fadeLevel;
    /**
     * Level whose intro text menu states 13, 34 and 38 show, as text id 56 plus level minus 1.
     */
    private static byte introLevel;
    /**
     * Current menu screen; updateMenuState sets each one up, handleMenuNavigation reads its keys
     * and drawMenu draws it.
     */
    public static byte menuState;
    /**
     * Screen entered when the running fade ends.
     */
    private static byte menuNext;
    /**
     * Selected row of the current list.
     */
    private static int menuCursor;
    private static byte menuLines;
    private static byte difficultyChoice = 0;
    private static int menuTextId;
    private static int menuTitleId;
    /**
     * Stack of up to five earlier menu states and their cursors, for going back.
     */
    private static byte menuStackDepth;
    private static byte[] menuStackStates = {0, 0, 0, 0, 0};
    private static byte[] menuStackCursors = {0, 0, 0, 0, 0};
    /**
     * Top of the menu text area; menu rows are drawn 46 pixels below it plus 12 per row.
     */
    private static byte menuY;
    /**
     * Rows that fit, (128 - 2 * 16) / 12 = 8 with the first menuY of 16.
     */
    private static byte menuVisibleCount;
    private static byte menuScroll;
    /**
     * Parallel arrays of the current list: menuItems holds the state entered on confirm, menuIds
     * the text id drawn for the row.
     */
    private static int[] menuItems;
    private static int[] menuIds;
    private static short menuOffsetX;
    /**
     * Top of paged text, 128 when a page screen opens and 4 from its first step without a key
     * press.
     */
    private static short textTop;
    private static int menuFillColor;
    /**
     * For paged text, the column where the shown page starts; for state 30 a page number.
     */
    private static int menuSubState;
    /**
     * Column after the last drawn page, written by drawMenu; 0 means the text ended.
     */
    private static int menuNextColumn;
    /**
     * Start columns of earlier pages, so the back key can return page by page.
     */
    private static int menuNavDepth;
    private static int[] menuNavStack = new int[32];
    /**
     * currentTime when a timed screen or page began; the 2 and 3 second limits are measured from
     * it.
     */
    private static long menuTimestamp;
    private static boolean fadingOut;
    private static int menuTop;
    /**
     * List shown as the main menu; state 2 picks the mainMenu arrays when a save exists and the
     * lowMenu arrays otherwise.
     */
    private static int[] rootMenuItems;
    private static int[] rootMenuIds;
    /**
     * The main menu adds the entry leading to state 3, which resumes the save, in front of the
     * entries it shares with the low menu.
     */
    private static int[] mainMenuItems = {3, 4, 6, 7, 8};
    private static int[] mainMenuIds = {0, 1, 3, 4, 18};
    private static int[] lowMenuItems = {4, 6, 7, 8};
    private static int[] lowMenuIds = {1, 3, 4, 18};
    /**
     * Map screen animation phase, 0 to 7.
     */
    static int animPhase = 0;
    private static int[] pauseMenuItems = {16, 34, 36};
    private static int[] pauseMenuIds = {80, 81, 83};
    private static int[] difficultyMenuItems = {18, 19, 20};
    private static int[] difficultyMenuIds = {10, 11, 12};
    private static int[] languageMenuItems = {21, 22, 23, 24, 25};
    private static int[] languageMenuIds = {1, 2, 3, 4, 5};
    private static Graphics menuGraphics;
    private static Image menuBackdrop;
    /**
     * Two text banks of the help screen; drawMenu loads the body bank to draw the pages and then
     * the menu bank back for the headings.
     */
    static byte[] helpMenuBank = null;
    static byte[] helpBodyBank = null;
    /**
     * Soft-key label bank in the selected language, swapped in while labels are drawn.
     */
    static byte[] labelGlyphMap = null;
    static short[] labelGlyphOffsets = null;
    /**
     * Label banks of all five languages, loaded when the language menu opens.
     */
    static byte[][] labelBanks = new byte[5][];
    static short[][] labelBankOffsets = new short[5][];
    /**
     * Bank saved by stashGlyphs while another is swapped in.
     */
    static byte[] stashedGlyphMap = null;
    static short[] stashedGlyphOffsets = null;
    static int selectedLanguage = 0;
    /**
     * True once the play text bank is in glyphMap; menu state 33 clears it so the next level load
     * restores that bank.
     */
    static boolean dataCached = false;
    static int keyComboIndex = 0;
    /**
     * Key masks that, pressed in this order on menu screen 7, toggle levelSkipping; any other key
     * press starts the sequence over.
     */
    static final int[] comboKeys = {524288, 65536, 8192, 16384, 32768, 2097152};
    private static RecordStore recordStore = null;
    /**
     * Set once the record has been read or cleared, so later loadRecordStore calls keep the data
     * in memory.
     */
    private static boolean saveLoaded;
    /**
     * The whole save record, written as one record by saveData.
     */
    public static byte[] saveData = new byte[403];
    /**
     * Written to byte 17 when the save is cleared.
     */
    static byte saveVersion = 0;
    /**
     * While true, two keys step to the previous or next level during play; reset turns it off and
     * menu screen 7 toggles it.
     */
    static boolean levelSkipping = true;
    static short screenWidthValue;
    static short screenHeightValue;
    /**
     * Half the screen size, used to centre the view on the player and text on the screen.
     */
    static short halfScreenWidth;
    static short halfScreenHeight;
    static short canvasWidth;
    static short canvasHeight;
    /**
     * Update counter kept within 19 bits; it drives pulsing markers.
     */
    static int frameCounter;
    static Random random = new Random();

    /**
     * queuedLevel and queuedSave start at 0, and update treats any value but -1 as a request, so
     * setting them to -1 here keeps update from starting a level or a reload.
     */
    static void reset() {
        saveVersion = 1;
        levelSkipping = false;
        queuedLevel = -1;
        queuedSave = -1;
    }

    /**
     * Entered from loadLevel for level 16 and up. It switches to ending screen 30, frees tile
     * images 0 to 21 and stores SAVE_LEVEL as -1, so afterwards the main menu is built from the
     * low list without the resume entry.
     */
    private static void showEnding() {
        state = STATE_MENU;
        menuState = 30;
        for (int i = 0; i < 22; i++) {
            clearTileImage(i);
        }
        saveData[SAVE_LEVEL] = -1;
        saveData();
        updateMenuState();
    }

    /**
     * Only sets a flag; update performs the switch at its next step, and only while in play.
     */
    static void requestPause() {
        if (state == STATE_GAMING) {
            pauseRequested = true;
        }
    }

    static void startGame() {
        // Runs its setup only from STATE_NOT_STARTED. The save is loaded before the menu is built
        // because menu states read saveData, and the screen size is set before resetView and
        // clampHalfScreen, which derive the cell size and the halves from it. The canvas is
        // started only once state is STATE_MENU.
        if (state == STATE_NOT_STARTED) {
            canvas = new GameCanvas();
            setProgressMax(50);
            loadRecordStore();
            setScreenSize(canvas.getWidth(), canvas.getHeight());
            createEffectLists();
            initMenu();
            // resetMenuY replaces initMenu's menuY of 16 with -2; menuVisibleCount keeps the value
            // computed from 16.
            resetMenuY();
            SpriteEngine.initTables();
            resetView();
            clampHalfScreen();
            SpriteEngine.init();
            state = STATE_MENU;
            canvas.start();
            loadStep = 0;
            spriteDataLoaded = false;
            dataCached = false;
        }
    }

    static void collectGarbage() {
        System.gc();
    }

    /**
     * Resumes the saved game. Object state bytes and unlock bits are cleared, so each level's
     * objects and barriers start fresh, and slot contents come from bytes 5 to 16. loadLevel only
     * schedules the load, and HP and bonus are set right after it, before the loading steps run.
     */
    private static void loadSaveData() {
        SpriteEngine.resetPlayer();
        loadRecordStore();
        for (int i = SAVE_OBJECTS; i < saveData.length; i++) {
            saveData[i] = 0;
        }
        clearWaypoints();
        for (int i = 0; i < 17; i++) {
            unlockBits[i] = 0;
        }
        SpriteEngine.activeSlot = saveData[SAVE_SLOT];
        for (int i = 0; i < 6; i++) {
            SpriteEngine.slotLevels[i] = saveData[5 + i];
            SpriteEngine.slotFlags[i] = saveData[11 + i];
        }
        // With no save (SAVE_LEVEL -1) the current level is used, or 0 when no level is loaded.
        if (saveData[SAVE_LEVEL] == -1) {
            saveData[SAVE_LEVEL] = (byte) currentLevel;
            if (currentLevel == -1) {
                saveData[SAVE_LEVEL] = 0;
            }
        }
        loadLevel(saveData[SAVE_LEVEL], 0, true, true);
        SpriteEngine.hitPoints = saveData[SAVE_HP];
        SpriteEngine.bonusPoints = saveData[SAVE_BONUS];
    }

    /**
     * Starts a new game with no saved level, empty slots, no unlocks or object states and a reset
     * player, then level 1 with its intro. Since level 1 is above -1 and not from a save,
     * loadLevel stores level 1 and the player's values in saveData.
     */
    private static void resetSave() {
        clearWaypoints();
        saveData[SAVE_LEVEL] = -1;
        for (int i = 0; i < 6; i++) {
            saveData[5 + i] = -1;
        }
        for (int i = 0; i < 17; i++) {
            unlockBits[i] = 0;
        }
        for (int i = SAVE_OBJECTS; i < saveData.length; i++) {
            saveData[i] = 0;
        }
        SpriteEngine.resetPlayer();
        loadLevel(1, 0, true, false);
    }

    /**
     * Schedules a level change that update carries out step by step. Levels 16 and up end the game
     * instead. The entrance picks one of the level's five start positions, and the levels listed
     * here first show their intro text.
     */
    private static void loadLevel(int level, int entrance, boolean withIntro, boolean fromSave) {
        if (level >= 16) {
            showEnding();
            return;
        }
        // Kept for drawLoadingBar's caption.
        previousLevel = currentLevel;
        pendingLevel = level;
        pendingEntrance = entrance;
        restoring = fromSave;
        if (withIntro && (pendingLevel == 1 || pendingLevel == 2 || pendingLevel == 5 || pendingLevel == 7
                || pendingLevel == 9 || pendingLevel == 11 || pendingLevel == 14)) {
            showIntro = true;
        } else {
            showIntro = false;
            // Without an intro the labels get -1, which draws nothing.
            drawRightLabel(-1);
            drawLeftLabel(-1);
        }
        state = STATE_LOADING;
        // The first load also reads sprite data and images, so it counts more progress steps: 18
        // instead of 6.
        if (!spriteDataLoaded) {
            setProgressMax(18);
        } else {
            setProgressMax(6);
        }
        loadStep = 0;
        // Progress is recorded only when an intro level is entered in play past the saved level:
        // with saved level 5, entering 7 stores 7 with HP, bonus, active slot and each slot's
        // item, while entering 2 stores nothing. Loading step 2 writes saveData to the record.
        if (!fromSave && showIntro) {
            if (saveData[SAVE_LEVEL] != level && level > saveData[SAVE_LEVEL]) {
                saveData[SAVE_LEVEL] = (byte) level;
                saveData[SAVE_HP] = (byte) SpriteEngine.hitPoints;
                saveData[SAVE_BONUS] = (byte) SpriteEngine.bonusPoints;
                saveData[SAVE_SLOT] = (byte) SpriteEngine.activeSlot;
                for (int i = 0; i < 6; i++) {
                    if (SpriteEngine.slotSprites[i] != -1) {
                        // Slot handles point into pool 0; the low 12 bits give the item's offset,
                        // and its words 1 and 2 become the slot's saved level and flag bytes, -1
                        // for an empty slot.
                        short[] itemData = SpriteEngine.spritePools[0].items;
                        short itemIndex = (short) (SpriteEngine.slotSprites[i] & 0xfff);
                        saveData[5 + i] = (byte) itemData[itemIndex + 1];
                        saveData[11 + i] = (byte) itemData[itemIndex + 2];
                    } else {
                        saveData[5 + i] = -1;
                    }
                }
            }
        }
        // In play, the slots' current items are copied into slotLevels and slotFlags; for a load
        // from the save, loadSaveData has already set them from saveData.
        for (int i = 0; i < 6; i++) {
            if (!fromSave) {
                if (SpriteEngine.slotSprites[i] != -1) {
                    short[] itemData = SpriteEngine.spritePools[0].items;
                    short itemIndex = (short) (SpriteEngine.slotSprites[i] & 0xfff);
                    SpriteEngine.slotLevels[i] = (byte) itemData[itemIndex + 1];
                    SpriteEngine.slotFlags[i] = (byte) itemData[itemIndex + 2];
                } else {
                    SpriteEngine.slotLevels[i] = -1;
                }
            }
        }
    }

    static void update() {
        // Returns until paint has drawn the previous step, so no step goes undrawn.
        if (needsRepaint) {
            return;
        }
        // Queued requests start here, before the rest of the step and outside any script chain
        // that asked for them.
        if (queuedLevel != -1) {
            loadLevel(queuedLevel, queuedEntrance, true, false);
            queuedLevel = -1;
        }
        if (queuedSave != -1) {
            queuedSave = -1;
            loadSaveData();
        }
        frameCounter++;
        // Keeps the counter within 19 bits, 0 to 524287.
        frameCounter &= 0x7ffff;
        // pressedKeys holds the whole key state only on the step where it changed and 0 otherwise,
        // so a held key counts as one press.
        if (GameCanvas.keyStates != GameCanvas.lastKeyStates) {
            GameCanvas.lastKeyStates = GameCanvas.keyStates;
            GameCanvas.pressedKeys = GameCanvas.keyStates;
        } else {
            GameCanvas.pressedKeys = 0;
        }
        // Bits 512 and 1024 are cleared once sampled, so those keys read as single presses even
        // when held.
        GameCanvas.keyStates &= ~0x600;
        // The pause flag is taken here so the menu switch happens between steps; it only acts in
        // play.
        if (pauseRequested) {
            pauseRequested = false;
            if (state == STATE_GAMING) {
                state = STATE_MENU;
                clearMenuState();
                menuState = 9;
                updateMenuState();
            }
        }
        if (state == STATE_GAMING) {
            // With level skipping on, one key mask loads the previous level, down to 1, and
            // another the next one; level 16 and up lead to the ending.
            if (levelSkipping) {
                if (GameCanvas.isPressed(8192)) {
                    if (currentLevel > 1) {
                        loadLevel(currentLevel - 1, 0, true, false);
                    }
                } else if (GameCanvas.isPressed(32768)) {
                    loadLevel(currentLevel + 1, 0, true, false);
                }
            }
            // Scripts run only when no dialog is open or queued, so a chain stopped at a dialog
            // resumes after the dialog closes.
            if (!dialogActive && !dialogQueued) {
                runPendingScripts();
            }
            if (dialogQueued) {
                dialogTimer++;
                // During a dialog a key advances the text only after 10 steps.
                // dialogColumn is the next text column, where 0 means the page ended and the next
                // queued entry of three shorts is shown.
                if (dialogTimer > 10 && (GameCanvas.isPressed(16) || GameCanvas.isPressed(512))) {
                    dialogTimer = 0;
                    dialogList.items[dialogIndex + 2] = (short) dialogColumn;
                    if (dialogColumn == 0) {
                        dialogIndex += 3;
                        if (dialogIndex >= dialogList.size) {
                            closeDialog();
                        }
                    }
                }
            }
            // Mask 1536 covers both 512 and 1024: 512 opens pause screen 9 and 1024 map screen 35.
            // pressedKeys is cleared so the menu does not also act on this press.
            if (GameCanvas.isPressed(1536) && !dialogQueued) {
                state = STATE_MENU;
                menuStackDepth = 0;
                if (GameCanvas.isPressed(512)) {
                    menuState = 9;
                }
                if (GameCanvas.isPressed(1024)) {
                    menuState = 35;
                }
                GameCanvas.pressedKeys = 0;
                updateMenuState();
            }
        }
        // Loading steps 0 to 3 each force a paint before their work: step 0 clears objects and
        // loads the play text bank if needed, and step 2 writes the save record unless restoring.
        // While an intro is due, every step also sets up menu screen 13 so the intro text can show
        // during loading.
        if (state == STATE_LOADING) {
            if (loadStep > 3) {
                state = STATE_LOADING_LEVEL;
            } else {
                repaintAndYield();
                if (loadStep == 0) {
                    resetGameObjects();
                    if (!dataCached) {
                        // The raw bank is read only once; later loads rebuild the glyph tables
                        // from the cached bytes.
                        if (playTextBank == null) {
                            openResource("t");
                            playTextBank = readEntry(selectedLanguage);
                            closeResource();
                        }
                        loadGlyphData(new ByteArrayInputStream(playTextBank));
                        dataCached = true;
                    }
                } else if (loadStep == 2 && !restoring) {
                    saveData();
                }
                if (showIntro) {
                    showLevelIntro((byte) pendingLevel);
                }
            }
            loadStep++;
        } else if (state == STATE_LOADING_LEVEL) {
            loadStep++;
            if (!spriteDataLoaded) {
                // Memory is collected before and after reading sprite data, and the paints in
                // between advance the progress bar.
                System.gc();
                openResource("z");
                SpriteEngine.loadSpriteData(new ByteArrayInputStream(readEntry(0)));
                SpriteEngine.loadAnimData(new ByteArrayInputStream(readEntry(1)));
                closeResource();
                repaintAndYield();
                System.gc();
                // Requesting sprite image 4 builds the sprite images up to that index; icons 3, 6,
                // 7 and 8 are requested as well.
                getSpriteImage(4);
                getIconImage(3);
                getIconImage(6);
                getIconImage(7);
                getIconImage(8);
                repaintAndYield();
                spriteDataLoaded = true;
            }
            loadLevelData(pendingLevel, pendingEntrance);
            // menuState 38 shows the intro again after loading; its text and time were set through
            // the case shared with 13, and its confirm leads to state 15, which starts play.
            menuState = 38;
            if (!showIntro) {
                state = STATE_GAMING;
            } else {
                state = STATE_MENU;
            }
        } else if (state == STATE_MENU) {
            handleMenuNavigation();
            // State 15 means the menu has finished; the stashed glyph bank is dropped and play
            // continues.
            if (menuState == 15) {
                dropGlyphStash();
                state = STATE_GAMING;
            }
        } else if (state == STATE_GAMING) {
            if (!dialogActive) {
                SpriteEngine.updatePlayer();
                SpriteEngine.updateObjects();
                // An update may open a dialog, which stops the rest of this step.
                if (dialogActive) {
                    return;
                }
                // Order matters: layer 3 sprites update, layer 4 sprites lose flag 0x4000, layer 4
                // sprites move with collision checks (moveSprite sets 0x4000 again when it stops
                // one at the map edge), then layer 3 sprites are moved by their velocities. The
                // view then scrolls a step toward its target.
                applySpriteOp(layerLists[3], 0);
                applySpriteOp(layerLists[4], 3);
                applySpriteOp(layerLists[4], 4);
                applySpriteOp(layerLists[3], 2);
                scrollViewport();
            }
            // Runs even while a dialog is open.
            SpriteEngine.postUpdate();
        }
        // Marks this step for paint; update does nothing more until paint has drawn it.
        needsRepaint = true;
    }

    static void paint(Graphics g) {
        // The Graphics is stored before the repaint check so helper draws always see the current
        // one.
        menuGraphics = g;
        graphics = g;
        if (!needsRepaint) {
            return;
        }
        if (state == STATE_NOT_STARTED) {
            return;
        }
        // During loading the intro text is drawn once loading step 2 has been reached, otherwise a
        // black screen, with the progress bar on top.
        if (state == STATE_LOADING) {
            if (showIntro && loadStep > 1) {
                drawMenu(g);
            } else {
                g.setColor(0);
                g.fillRect(0, 0, canvasWidth, canvasHeight);
            }
            drawLoadingBar(g);
        } else if (state == STATE_LOADING_LEVEL) {
            drawLoadingBar(g);
            menuStep = 0;
        } else if (state == STATE_MENU) {
            drawMenu(g);
            menuStep = 0;
        } else if (state == STATE_GAMING) {
            // The first play frame after a menu or level-loading frame draws the soft-key labels.
            if (menuStep == 0) {
                menuStep = 1;
                drawRightLabel(82);
                drawLeftLabel(7);
            }
            clipToScreen(g);
            // Background colour depends on the level: levels 2 and 16 get one colour, 5, 6, 9 and
            // 10 another, the rest grey.
            if (currentLevel != 2 && currentLevel != 16) {
                if (currentLevel != 5 && currentLevel != 6 && currentLevel != 9 && currentLevel != 10) {
                    g.setColor(0x7f7f7f);
                } else {
                    g.setColor(100, 32, 8);
                }
            } else {
                g.setColor(11, 95, 11);
            }
            g.fillRect(0, 0, canvasWidth, canvasHeight);
            // Layers are drawn back to front in this fixed order; effect list 0 lies below the
            // object sprites and effect list 1 above layer 2.
            applySpriteOp(layerLists[12], 1);
            g.setColor(0);
            applySpriteOp(layerLists[10], 1);
            clipToScreen(g);
            g.setColor(180, 180, 180);
            applySpriteOp(layerLists[6], 1);
            applySpriteOp(layerLists[11], 1);
            applySpriteOp(layerLists[7], 1);
            if (currentLevel == 1) {
                g.setColor(0, 0, 80);
                g.fillRect(208 - viewX, 573 - viewY, 13, 13);
            }
            applySpriteOp(layerLists[8], 1);
            applySpriteOp(layerLists[0], 1);
            drawEffectList(0);
            applySpriteOp(layerLists[1], 1);
            SpriteEngine.drawObjects(g, -viewX, -viewY);
            clipToScreen(g);
            applySpriteOp(layerLists[2], 1);
            drawEffectList(1);
            clipToScreen(g);
            g.setColor(80, 80, 80);
            applySpriteOp(layerLists[9], 1);
            // Word 2 of the level's waypoint record is its waypoint count and word 3 the offset of
            // the current target's x in waypoints.
            if (waypointRefs.items[waypointRef + 2] > 0) {
                short current = waypointRefs.items[waypointRef + 3];
                int x = waypoints.items[current] - viewX;
                int y = waypoints.items[current + 1] - viewY;
                g.setColor(255, 255, 0);
                // Within the screen the target gets a pulsing frame; otherwise a 4-pixel square is
                // pinned to the screen edge nearest to it.
                if (x < screenWidthValue && y < screenHeightValue && x > -4 && y > -4) {
                    // pulsing frame around a visible target
                    int delta;
                    // (frameCounter >> 1) & 15 runs 0 to 15 and values above 8 are mirrored, so
                    // delta rises 0 to 8 and falls back; 11 gives 5 and a frame 20 pixels wide.
                    if ((frameCounter >> 1 & 0xf) > 8) {
                        delta = 16 - (frameCounter >> 1 & 0xf);
                    } else {
                        delta = frameCounter >> 1 & 0xf;
                    }
                    g.drawRect(x - 5 - delta, y - 5 - delta, 10 + (delta << 1), 10 + (delta << 1));
                } else {
                    // off-screen target is marked at the screen edge
                    if (x >= screenWidthValue - 5) {
                        x = screenWidthValue - 5;
                    } else if (x <= 1) {
                        x = 1;
                    }
                    if (y >= screenHeightValue - 5) {
                        y = screenHeightValue - 5;
                    } else if (y <= 1) {
                        y = 1;
                    }
                    g.fillRect(x, y, 4, 4);
                }
            }
            drawEffectList(2);
            g.setClip(0, 0, canvasWidth, canvasHeight);
            // A 20 by 20 radar sits at the bottom left. Positions relative to the player's centre
            // are divided by 16, so only offsets from -144 to 127 pixels show; a button centre 100
            // pixels right of and 40 above the player gives x 6 and y -3, a dot at 2 + 16 + 1 = 19
            // and bottom + 7 + 1.
            int bottom = screenHeightValue - 20 - 2;
            drawHud(g);
            g.setClip(0, 0, canvasWidth, canvasHeight);
            g.setColor(0xf500);
            g.drawRect(2, bottom, 20, 20);
            short[] spriteMap = SpriteEngine.spritePools[8].items;
            short spriteMapSize = SpriteEngine.spritePools[8].size;
            short[] playerData = SpriteEngine.spritePools[(short) (SpriteEngine.playerSprite >> 12 & 0xf)].items;
            short playerIndex = (short) (SpriteEngine.playerSprite & 0xfff);
            // Word 2 packs width in the high byte and height in the low byte; the player's centre
            // is its position plus half of each.
            int halfWidth = (playerData[playerIndex + 2] >> 8 & 0xff) >> 1;
            int playerX = playerData[playerIndex + 0] + halfWidth;
            int playerY = playerData[playerIndex + 1] + ((playerData[playerIndex + 2] & 0xff) >> 1);
            g.setColor(255, 0, 0);
            // Pool 8 sprites, stepped by STRIDE_BUTTON, are the red dots; free entries are
            // skipped.
            for (short ii = 0; ii < spriteMapSize; ii += SpriteEngine.STRIDE_BUTTON) {
                if (!SpriteEngine.isItemFree(ii, 8)) {
                    int x = (spriteMap[ii + 0] + ((spriteMap[ii + 2] >> 8 & 0xff) >> 1) - playerX) >> 4;
                    int y = (spriteMap[ii + 1] + ((spriteMap[ii + 2] & 0xff) >> 1) - playerY) >> 4;
                    if (x > -10 && x < 8 && y > -10 && y < 8) {
                        g.fillRect(2 + (x + 10) + 1, bottom + (y + 10) + 1, 2, 2);
                    }
                }
            }
            // The current waypoint, if any, gets a yellow dot on the same scale.
            if (waypointRefs.items[waypointRef + 2] > 0) {
                short current = waypointRefs.items[waypointRef + 3];
                int x = (waypoints.items[current] - playerX) >> 4;
                int y = (waypoints.items[current + 1] - playerY) >> 4;
                if (x > -10 && x < 8 && y > -10 && y < 8) {
                    int mapX = x + 10;
                    int mapY = y + 10;
                    g.setColor(255, 255, 0);
                    g.fillRect(2 + mapX + 1, bottom + mapY + 1, 2, 2);
                }
            }
            g.setColor(0xffffff);
            // White mark at the radar's centre for the player.
            g.drawRect(12, bottom + 10, 1, 1);
            if (dialogQueued) {
                // Word 2 of the dialog entry is where the page starts and word 0 its text id.
                short column = dialogList.items[dialogIndex + 2];
                short id = dialogList.items[dialogIndex + 0];
                clipToScreen(g);
                // The panel colour shows the range of the dialog text id.
                if (id >= 0 && id <= 29) {
                    g.setColor(110, 20, 20);
                } else if (id >= 30 && id <= 47) {
                    g.setColor(20, 20, 110);
                } else {
                    g.setColor(20, 110, 20);
                }
                g.fillRect(0, 7, screenWidthValue, 69);
                g.setColor(0xffffff);
                g.drawRect(0, 7, screenWidthValue, 69);
                g.setColor(255, 255, 255);
                // drawTextLines returns the column after the page, or 0 at the text's end; a
                // column resting on the end code also counts as the end, so the next key press
                // moves to the next entry.
                dialogColumn = drawTextLines(g, 4, 15, 4, id, column, false, 14);
                if (!hasTextAt(id, dialogColumn)) {
                    dialogColumn = 0;
                }
                // Soft-key labels come from the bank in labelGlyphMap. The current bank is
                // stashed, swapped out for the labels and put back afterwards.
                stashGlyphs();
                useLabelGlyphs();
                drawRightLabel(-1);
                drawLeftLabel(2);
                unstashGlyphs();
            }
        }
        needsRepaint = false;
    }

    /**
     * Each script entry is four shorts: type, next entry or -1, and two arguments. The returned id
     * is the entry's offset.
     */
    private static short addBarrierEntry(short data, boolean flag, short next) {
        short id = scriptEntries.size;
        scriptEntries.add(0);
        scriptEntries.add(next);
        scriptEntries.add(data);
        if (flag) {
            scriptEntries.add(1);
        } else {
            scriptEntries.add(0);
        }
        return id;
    }

    /**
     * Type 7 entry: arg1 is a level and arg2 a barrier number; running it sets that barrier's
     * unlock bit for that level.
     */
    private static short addUnlockEntry(short data, short arg, short next) {
        short id = scriptEntries.size;
        scriptEntries.add(7);
        scriptEntries.add(next);
        scriptEntries.add(data);
        scriptEntries.add(arg);
        return id;
    }

    /**
     * Type 2 entry: shows text data with the sprite in arg, where -1 stands for the player.
     */
    private static short addDialogEntry(short data, short arg, short next) {
        short id = scriptEntries.size;
        scriptEntries.add(2);
        scriptEntries.add(next);
        scriptEntries.add(data);
        scriptEntries.add(arg);
        return id;
    }

    /**
     * Type 3 entry: closes the dialog.
     */
    private static short addCloseDialogEntry(short next) {
        short id = scriptEntries.size;
        scriptEntries.add(3);
        scriptEntries.add(next);
        scriptEntries.add(0);
        scriptEntries.add(0);
        return id;
    }

    /**
     * Type 4 entry: data is a door handle, and the flag becomes word 30 of the door when the entry
     * runs.
     */
    private static short addDoorEntry(short data, boolean flag, short next) {
        short id = scriptEntries.size;
        scriptEntries.add(4);
        scriptEntries.add(next);
        scriptEntries.add(data);
        if (flag) {
            scriptEntries.add(1);
        } else {
            scriptEntries.add(0);
        }
        return id;
    }

    /**
     * Type 5 entry: queues a change to level data at entrance arg; it is refused while the current
     * level is not accessible.
     */
    private static short addLevelChangeEntry(short data, short arg, short next) {
        short id = scriptEntries.size;
        scriptEntries.add(5);
        scriptEntries.add(next);
        scriptEntries.add(data);
        scriptEntries.add(arg);
        return id;
    }

    /**
     * Type 6 entry: loads level data at entrance 0 at once; it is refused the same way as type 5.
     */
    private static short addLoadLevelEntry(short data, short next) {
        short id = scriptEntries.size;
        scriptEntries.add(6);
        scriptEntries.add(next);
        scriptEntries.add(data);
        scriptEntries.add(0);
        return id;
    }

    /**
     * Type 8 entry: data is a waypoint number, or -1 to mark the current waypoint reached, or -2
     * to clear all waypoints.
     */
    private static short addWaypointEntry(short data, short next) {
        short id = scriptEntries.size;
        scriptEntries.add(8);
        scriptEntries.add(next);
        scriptEntries.add(data);
        scriptEntries.add(0);
        return id;
    }

    /**
     * Used when a level loads, since the entry offsets kept in sprite data refer to the new
     * level's entries only.
     */
    private static void clearScripts() {
        scriptEntries.clear();
        pendingScripts.clear();
        activeScript = -1;
    }

    /**
     * A chain in progress resumes first; otherwise at most one queued chain starts per call, and
     * its slot is freed once it has run or stopped.
     */
    private static void runPendingScripts() {
        if (activeScript == -1) {
            for (int i = 0; i < pendingScripts.size; i++) {
                if (pendingScripts.items[i] != -1) {
                    runScriptChain(pendingScripts.items[i]);
                    pendingScripts.items[i] = -1;
                    return;
                }
            }
        } else {
            runScriptChain(activeScript);
        }
    }

    /**
     * Fills the first free slot so the queue does not grow while entries are consumed.
     */
    static void queueAction(short id) {
        for (int i = 0; i < pendingScripts.size; i++) {
            if (pendingScripts.items[i] == -1) {
                pendingScripts.items[i] = id;
                return;
            }
        }
        pendingScripts.add(id);
    }

    /**
     * Runs a script chain from entry id. activeScript always holds the entry to resume, so a chain
     * that stops early continues there on a later update.
     */
    private static void runScriptChain(short id) {
        if (id == -1) {
            return;
        }
        short next;
        do {
            short type = scriptEntries.items[id + 0];
            next = scriptEntries.items[id + 1];
            short arg1 = scriptEntries.items[id + 2];
            short arg2 = scriptEntries.items[id + 3];
            // Because this is set before the entry runs, an entry that stops the chain is not run
            // again.
            activeScript = next;
            if (type == 0) {
                // Type 0: arg1 is a barrier handle; word 9 becomes 1 - arg2 and the unlock bit is
                // set when that is 0, so arg2 1 clears word 9 and records the barrier as unlocked.
                short[] itemData = SpriteEngine.spritePools[(short) (arg1 >> 12 & 0xf)].items;
                short itemIndex = (short) (arg1 & 0xfff);
                itemData[itemIndex + 9] = (short) (1 - arg2);
                setUnlocked(currentLevel, itemIndex, itemData[itemIndex + 9] == 0);
            } else if (type == 2) {
                showDialog(arg1, arg2);
                // consecutive dialog entries are queued together
                if (next != -1 && scriptEntries.items[next + 0] != 2) {
                    return;
                }
            } else if (type == 3) {
                closeDialog();
            } else if (type == 4) {
                short[] itemData = SpriteEngine.spritePools[(short) (arg1 >> 12 & 0xf)].items;
                short itemIndex = (short) (arg1 & 0xfff);
                itemData[itemIndex + 30] = arg2;
                itemData[itemIndex + 24] = 0;
            } else if (type == 5) {
                // When the current level's objects are not all cleared, the level change is
                // refused with effect 28. activeScript already points past this entry.
                if (!isLevelAccessible()) {
                    playEffect((short) 28, 0, 0, 0);
                    return;
                }
                // The level change itself waits for the next update.
                queuedLevel = arg1;
                queuedEntrance = arg2;
            } else if (type == 6) {
                if (!isLevelAccessible()) {
                    playEffect((short) 28, 0, 0, 0);
                    return;
                }
                loadLevel(arg1, 0, true, false);
            } else if (type == 7) {
                // The barrier number is turned back into an offset, which setUnlocked divides by
                // the stride again.
                setUnlocked(arg1, arg2 * SpriteEngine.STRIDE_BARRIER, true);
            } else if (type == 8) {
                // Waypoint record words: 0 first pair offset, 3 current, 4 reached. -1 marks the
                // current one reached and -2 drops every level's waypoints.
                if (arg1 == -1) {
                    waypointRefs.items[waypointRef + 4] = waypointRefs.items[waypointRef + 3];
                } else if (arg1 == -2) {
                    clearWaypoints();
                } else {
                    // A numbered waypoint becomes current only when it lies past the reached one:
                    // with the first pair at 10, number 3 gives 16, taken if reached is 12 and
                    // ignored if it is 16.
                    short offset = (short) (arg1 * 2);
                    short target = (short) (offset + waypointRefs.items[waypointRef + 0]);
                    if (target > waypointRefs.items[waypointRef + 4]) {
                        waypointRefs.items[waypointRef + 3] = target;
                    }
                }
            }
            id = next;
        } while (next != -1);
        // The chain ran to its end.
        activeScript = -1;
    }

    private static void clearIconImage(int itemId) {
        imageCache[43 + itemId] = null;
    }

    // builds the PNG images of one sprite sheet and returns how many further images it produced
    private static int loadSpriteImage(int imageIndex, int sheetIndex) {
        int count;
        try {
            DataInputStream stream = new DataInputStream(RF2.instance.getClass()
                    .getResourceAsStream("/" + (char) (97 + sheetIndex)));
            readImageHeader(stream);
            stream.close();
            boolean more = true;
            int nextIndex = imageIndex;
            count = 0;
            // Each pass builds one image: its size from all frame rectangles of imageIndex, then
            // every frame part of this sheet that uses that image is copied in, and the first
            // larger image index met is kept for the next pass.
            while (more) {
                more = false;
                repaintAndYield();
                int maxHeight = 0;
                int maxWidth = 0;
                // frameRects holds triples of image index, packed x and y, and packed width and
                // height; the image must reach the far edge of every rectangle, so one at 24,0 of
                // size 16 by 32 needs at least 40 by 32.
                for (int i = 0; i < SpriteEngine.frameRects.length; i += 3) {
                    if (imageIndex == SpriteEngine.frameRects[i + 0]) {
                        int right = (SpriteEngine.frameRects[i + 1] >> 8 & 0xff) + (SpriteEngine.frameRects[i + 2] >> 8 & 0xff);
                        int bottom = (SpriteEngine.frameRects[i + 1] & 0xff) + (SpriteEngine.frameRects[i + 2] & 0xff);
                        if (right > maxWidth) {
                            maxWidth = right;
                        }
                        if (bottom > maxHeight) {
                            maxHeight = bottom;
                        }
                    }
                }
                byte[] png = new byte[computeImageSize(maxWidth, maxHeight, pal.length, alpha.length)];
                int partIndex = 0;
                int partCount;
                // A frame definition is a count word whose low byte is the part count, two more
                // words, then two words per part, so the next frame starts partCount * 2 + 3 words
                // on.
                for (int frame = 0; frame < SpriteEngine.frameDefs.length; frame += partCount * 2 + 3) {
                    partCount = SpriteEngine.frameDefs[frame + 0] & 0xff;
                    for (int part = 0; part < partCount; part++) {
                        short module = SpriteEngine.frameDefs[frame + 3 + (part << 1)];
                        if (SpriteEngine.modules[module + 0] == sheetIndex) {
                            short rect = SpriteEngine.frameRectRefs[frame + 3 + (part << 1)];
                            short rectImage;
                            if ((rectImage = SpriteEngine.frameRects[rect + 0]) != imageIndex) {
                                if (rectImage > nextIndex && !more) {
                                    more = true;
                                    nextIndex = rectImage;
                                }
                            } else {
                                int transform;
                                // Consecutive frames with flag 0x100 take transforms 0, 4, 3 and 5
                                // in turn; a frame without the flag resets the sequence.
                                if (partIndex == 0) {
                                    transform = 0;
                                } else if (partIndex == 1) {
                                    transform = 4;
                                } else if (partIndex == 2) {
                                    transform = 3;
                                } else {
                                    transform = 5;
                                }
                                encodeImageRegion(png, SpriteEngine.frameRects[rect + 1] >> 8 & 0xff,
                                        SpriteEngine.frameRects[rect + 1] & 0xff, SpriteEngine.modules[module + 1] >> 8 & 0xff,
                                        SpriteEngine.modules[module + 1] & 0xff, SpriteEngine.modules[module + 2] >> 8 & 0xff,
                                        SpriteEngine.modules[module + 2] & 0xff, maxWidth, transform);
                            }
                        }
                    }
                    if ((SpriteEngine.frameDefs[frame + 0] & 0x100) == 0) {
                        partIndex = 0;
                    } else if (++partIndex >= 4) {
                        partIndex = 0;
                    }
                }
                // Signature, chunks and checksums are written around the pixel rows already
                // placed.
                encodePng(png, maxWidth, maxHeight, pal, alpha);
                Image image = null;
                while (image == null) {
                    image = Image.createImage(png, 0, png.length);
                }
                // Each pass's image goes to cache slot 16 plus its index.
                imageCache[16 + imageIndex] = image;
                repaintAndYield();
                imageIndex = nextIndex;
                // count grows for each pass that found a further image.
                if (more) {
                    count++;
                }
            }
        } catch (Exception e) {
            return -1;
        }
        // Sheet data is released after the last pass.
        clearImageData();
        return count;
    }

    /**
     * Builds missing sprite images from sheet 0 upward until index is covered, counting one sheet
     * per load. If sheet 0 yields images 0 and 1 it returns 1, image becomes 1, which is cached,
     * so the scan moves to image 2 with sheet 1. A failed sheet ends the scan, and the slot may
     * then stay null.
     */
    static Image getSpriteImage(int index) {
        int slot = 16 + index;
        if (imageCache[slot] == null) {
            int image = 0;
            int sheet = 0;
            while (image <= index) {
                if (imageCache[16 + image] == null) {
                    int loaded;
                    if ((loaded = loadSpriteImage(image, sheet)) == -1) {
                        break;
                    }
                    image += loaded;
                    sheet++;
                } else {
                    image++;
                }
            }
        }
        return imageCache[slot];
    }

    private static void clearTileImage(int tile) {
        imageCache[21 + tile] = null;
    }

    /**
     * Icon images live in slots 43 and up and are read by file name on first use.
     */
    private static Image getIconImage(int iconId) {
        int id = 43 + iconId;
        if (imageCache[id] == null && resourceNames[iconId] != "") {
            loadImage(id, resourceNames[iconId]);
        }
        return imageCache[id];
    }

    private static void loadImage(int slot, String fileName) {
        while (imageCache[slot] == null && fileName != "") {
            try {
                imageCache[slot] = Image.createImage("/" + fileName);
            } catch (Exception e) {
                System.out.println("load file error: " + fileName);
            }
        }
    }

    private static void createEffectLists() {
        for (int i = 0; i < 2; i++) {
            effectLists[i] = new ShortList(0);
        }
    }

    /**
     * Also drops the popup text.
     */
    private static void clearEffects() {
        popupText = -1;
        for (int i = 0; i < 2; i++) {
            effectLists[i].clear();
        }
    }

    /**
     * Reuses the last free slot; a full list of 64 overwrites slot 0 and frees the sprite it held.
     */
    private static void addEffect(short sprite, int listIndex) {
        short free = -1;
        ShortList list = effectLists[listIndex];
        for (short i = 0; i < list.size; i++) {
            if (list.items[i] == -1) {
                free = i;
            }
        }
        if (free == -1) {
            if (list.size == 64) {
                if (list.items[0] != -1) {
                    SpriteEngine.freeSprite(list.items[0]);
                }
                list.items[0] = sprite;
                return;
            }
            list.add(sprite);
            return;
        }
        list.items[free] = sprite;
    }

    /**
     * List 1 effects are created with first argument 0 and list 0 effects with 13; the type goes
     * in as the last argument.
     */
    private static void spawnEffect(int type, int x, int y, int listIndex) {
        addEffect(SpriteEngine.createSprite(listIndex == 1 ? (short) 0 : (short) 13, (short) 0, (short) x, (short) y,
                (short) type), listIndex);
    }

    /**
     * Types 11 to 28 show popup text 85 + type - 11, so type 28 gives text 102. The other types
     * spawn effect sprites, some at offsets from hitOffsets chosen by the variant, and type 8 does
     * nothing.
     */
    static final void playEffect(short type, int x, int y, int variant) {
        if (type >= 11 && type <= 28) {
            // A popup still showing is retimed: during its hold it restarts the hold at 9, and
            // while sliding out it is mirrored into the slide-in at the same height, so timer 55
            // (offset 4) becomes 4.
            if (popupText >= 0) {
                if (popupTimer >= 9 && popupTimer < 50) {
                    popupTimer = 9;
                } else if (popupTimer >= 50) {
                    popupTimer = 9 - (popupTimer - 50);
                }
            }
            popupText = (short) (85 + (type - 11));
            return;
        }
        if (type == 9) {
            spawnEffect(552, x, y, 0);
            return;
        }
        if (type == 8) {
            return;
        }
        if (type == 7) {
            spawnEffect(SpriteEngine.frameCountTable[88 + (variant >> 1)], hitOffsets[8 + variant] + x,
                    hitOffsets[8 + variant + 1] + y, 1);
            return;
        }
        if (type == 1) {
            for (int i = 0; i < 4; i++) {
                // Four sprites are scattered around the point by -10 plus a random remainder below
                // 20 on each axis.
                spawnEffect(501, x + (-10 + nextRandom() % 20), y + (-10 + nextRandom() % 20), 1);
            }
        } else {
            if (type == 0) {
                spawnEffect(501, x, y, 1);
                return;
            }
            if (type == 3) {
                spawnEffect(493, x, y, 1);
                return;
            }
            if (type == 2) {
                // frameCountTable from 76, 80 and 88 holds per-variant entries indexed by half the
                // variant, while hitOffsets is indexed by the variant itself as an x, y pair.
                spawnEffect(SpriteEngine.frameCountTable[76 + (variant >> 1)], x + hitOffsets[variant],
                        y + hitOffsets[variant + 1], 1);
                return;
            }
            if (type == 4) {
                spawnEffect(SpriteEngine.frameCountTable[80 + (variant >> 1)], x + hitOffsets[16 + variant],
                        y + hitOffsets[16 + (variant + 1)], 1);
            }
        }
    }

    /**
     * Lists 0 and 1 draw their sprites and free those that report idle; index 2 draws the popup
     * text instead.
     */
    private static void drawEffectList(int index) {
        if (index != 2) {
            ShortList list = effectLists[index];
            for (int i = 0; i < list.size; i++) {
                short sprite;
                if ((sprite = list.items[i]) != -1) {
                    SpriteEngine.drawByType(sprite, graphics, -viewX, -viewY);
                    if (SpriteEngine.isIdle(sprite)) {
                        SpriteEngine.freeSprite(sprite);
                        list.items[i] = -1;
                    }
                }
            }
        } else if (popupText != -1 && popupText != 65535) {
            if (popupTimer < 0) {
                popupTimer = 0;
            }
            // The offset rises with the timer to 9, holds, and falls as 59 - timer after 50; the
            // text sits 4 pixels higher per step, so at most 36 above the bottom.
            popupTimer++;
            if (popupTimer >= 59) {
                popupText = -1;
                popupTimer = 0;
                return;
            }
            int offY;
            if ((offY = popupTimer) > 50) {
                offY = 59 - offY;
            } else if (offY > 9) {
                offY = 9;
            }
            drawTextLines(graphics, halfScreenWidth, screenHeightValue - offY * 4, 3, popupText, 0, true, 12);
        }
    }

    /**
     * Sheet file layout: width, height, pixel byte count and the pixels, palette length and bytes,
     * transparency length and bytes, with the counts as 4-byte ints.
     */
    private static void readImageHeader(DataInputStream input) throws IOException {
        width = input.readInt();
        height = input.readInt();
        int length = input.readInt();
        src = new byte[length];
        input.readFully(src, 0, length);
        int palLength = input.readInt();
        pal = new byte[palLength];
        input.readFully(pal, 0, palLength);
        int alphaLength = input.readInt();
        alpha = new byte[alphaLength];
        input.readFully(alpha, 0, alphaLength);
    }

    private static void clearImageData() {
        src = null;
        pal = null;
        alpha = null;
    }

    /**
     * Copies a srcW by srcH block of the sheet into the raw PNG rows held in data, at dstX, dstY
     * of an image rowWidth pixels wide. Row offsets treat all rows as following one stored-block
     * header, and each row starts with filter byte 0.
     */
    private static void encodeImageRegion(byte[] data, int dstX, int dstY, int srcX, int srcY, int srcW, int srcH,
            int rowWidth, int transform) {
        int stride = width;
        int strideT = height;
        int left = srcX;
        int top = srcY;
        int right = srcX + srcW - 1;
        int bottom = srcY + srcH - 1;
        int palLength = pal.length;
        int alphaLength = alpha.length;
        // For transforms 4 and 5 the strides, sizes and bounds are swapped first, so output row r,
        // column c reads sheet column block left + r and sheet row block bottom - c (4) or block
        // top + c (5), and the block comes out srcH wide and srcW high.
        if (transform >= 4) {
            // rotated parts read the source transposed
            int swap = stride;
            stride = strideT;
            strideT = swap;
            swap = srcW;
            srcW = srcH;
            srcH = swap;
            swap = left;
            left = top;
            top = swap;
            swap = right;
            right = bottom;
            bottom = swap;
        }
        int headerLength = computeStreamSize(palLength, alphaLength);
        for (int row = 0; row < srcH; row++) {
            // With a 48-byte palette and 16 transparency bytes the base is 133, and row 3 of a
            // 20-pixel-wide image has its filter byte at 133 + 2 + 3 * 21 + 1 = 199.
            int offset = computeDataOffset(headerLength, -1, dstY + row, rowWidth);
            data[offset++] = 0;
            int out = offset + dstX;
            for (int col = 0; col < srcW; col++) {
                int index;
                if (transform == 0) {
                    index = (top + row) * stride + (left + col);
                } else if (transform == 3) {
                    // Transform 3 reverses both axes.
                    index = (bottom - row) * stride + right - col;
                } else if (transform == 4) {
                    index = (right - col) * strideT + (top + row);
                } else if (transform == 5) {
                    index = (left + col) * strideT + (top + row);
                } else {
                    index = 0;
                }
                data[out] = src[index];
                out++;
            }
        }
    }

    /**
     * Adler-32: s1 sums the bytes and s2 sums s1, both modulo 65521; reducing every 3800 bytes
     * keeps s2 within int range.
     */
    private static void updateChecksum(byte[] buf, int offset, int length) {
        int s1 = adler & 0xffff;
        int s2 = adler >>> 16;
        while (length > 0) {
            int block = 3800;
            if (3800 > length) {
                block = length;
            }
            length -= block;
            while (--block >= 0) {
                s1 += buf[offset++] & 0xff;
                s2 += s1;
            }
            s1 %= 65521;
            s2 %= 65521;
        }
        while (length-- > 0) {
            s1 = (s1 + (buf[offset++] & 0xff)) % 65521;
            s2 = (s2 + s1) % 65521;
        }
        adler = s2 << 16 | s1;
    }

    /**
     * Length of the zlib stream: 2 header and 4 checksum bytes plus a 5-byte header per stored
     * block of up to 65535 bytes, so 70000 bytes need two blocks and 70016 in all.
     */
    private static int computeBlockLength(int dataLength) {
        int length = 6 + dataLength / 65535 * 5;
        if (dataLength % 65535 != 0) {
            length += 5;
        }
        return length + dataLength;
    }

    /**
     * Offset of a raw image byte: the fixed 2 and the column's +2 put column -1 on a row's filter
     * byte, 3 bytes past base for row 0, and each row takes rowWidth + 1 bytes.
     */
    private static int computeDataOffset(int base, int column, int row, int rowWidth) {
        int offset = base;
        offset += 2;
        rowWidth++;
        column += 2;
        return offset + (row * rowWidth + column);
    }

    // zlib stream made of stored blocks
    private static byte[] deflateData(byte[] data, int offset, int dataLength) {
        // The zlib header bytes come first.
        int done = 0;
        int out = offset;
        data[out++] = 120;
        data[out++] = -38;
        adler = 1;
        int length;
        // Each block gets a flag byte with bit 0 set on the last one, then its length and the
        // length's complement, low byte first. The block's bytes must already sit behind that
        // header, since only the framing is written and the checksum is taken over them.
        for (; done < dataLength; done += length) {
            length = dataLength - done;
            data[out] = 0;
            if (length > 65535) {
                length = 65535;
            } else {
                data[out] |= 1;
            }
            out++;
            data[out++] = (byte) (length & 0xff);
            data[out++] = (byte) (length >> 8 & 0xff);
            int inverse = ~length;
            data[out++] = (byte) (inverse & 0xff);
            data[out++] = (byte) (inverse >> 8 & 0xff);
            updateChecksum(data, out, length);
            out += length;
        }
        // Adler-32 goes last, high byte first.
        long sum = adler & 0xffffffffL;
        data[out++] = (byte) (sum >> 24 & 0xffL);
        data[out++] = (byte) (sum >> 16 & 0xffL);
        data[out++] = (byte) (sum >> 8 & 0xffL);
        data[out] = (byte) (sum & 0xffL);
        return data;
    }

    /**
     * Standard CRC-32 table for the reflected polynomial 0xedb88320.
     */
    private static int[] buildCrcTable() {
        int[] table = new int[256];
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 8; --k >= 0;) {
                if ((c & 1) != 0) {
                    c = 0xedb88320 ^ c >>> 1;
                } else {
                    c >>>= 1;
                }
            }
            table[n] = c;
        }
        return table;
    }

    /**
     * Extends crc over the given bytes; callers reset crc to 0 before each chunk.
     */
    private static void updateCrc(byte[] buf, int offset, int length) {
        int c = ~crc;
        while (--length >= 0) {
            c = crcTable[(c ^ buf[offset++]) & 0xff] ^ c >>> 8;
        }
        crc = ~c;
    }

    /**
     * Buffer size of the whole PNG: signature, header, palette and transparency chunks take 57
     * bytes plus their data (12 less without transparency), then 12 for the image chunk framing,
     * the zlib stream and 12 for the end chunk. For 16 by 16 with 48 palette and 16 transparency
     * bytes: 121 + 12 + 283 + 12 = 428.
     */
    private static int computeImageSize(int imageWidth, int imageHeight, int palLength, int alphaLength) {
        int length = 57 + palLength + alphaLength;
        if (alphaLength == 0) {
            length -= 12;
        }
        int total = length + (12 + computeBlockLength(imageWidth * imageHeight + imageHeight));
        total += 12;
        return total;
    }

    /**
     * Base offset for computeDataOffset: 4 bytes past the start of the zlib stream, which itself
     * starts 8 bytes into the image chunk.
     */
    private static int computeStreamSize(int palLength, int alphaLength) {
        int length = 57 + palLength + alphaLength + 12;
        if (alphaLength == 0) {
            length -= 12;
        }
        return length;
    }

    /**
     * Writes an indexed-colour PNG around the raw rows already in data: signature, header chunk
     * with bit depth 8 and colour type 3, the palette chunk, a transparency chunk only when there
     * are transparency bytes, the image chunk and the end chunk. Each chunk is length, type, data
     * and a CRC over type and data, with marker recording where the type starts.
     */
    private static byte[] encodePng(byte[] data, int imageWidth, int imageHeight, byte[] palette, byte[] transparency) {
        outputBuffer = data;
        outputBuffer[0] = -119;
        outputBuffer[1] = 80;
        outputBuffer[2] = 78;
        outputBuffer[3] = 71;
        outputBuffer[4] = 13;
        outputBuffer[5] = 10;
        outputBuffer[6] = 26;
        outputBuffer[7] = 10;
        pos = 8;
        writeInt(13);
        int marker = pos;
        outputBuffer[pos] = 73;
        outputBuffer[pos + 1] = 72;
        outputBuffer[pos + 2] = 68;
        outputBuffer[pos + 3] = 82;
        pos += 4;
        writeInt(imageWidth);
        writeInt(imageHeight);
        outputBuffer[pos] = 8;
        outputBuffer[pos + 1] = 3;
        outputBuffer[pos + 2] = 0;
        outputBuffer[pos + 3] = 0;
        outputBuffer[pos + 4] = 0;
        pos += 5;
        crc = 0;
        updateCrc(outputBuffer, marker, pos - marker);
        check = crc & 0xffffffffL;
        writeInt((int) check);
        writeInt(palette.length);
        marker = pos;
        outputBuffer[pos] = 80;
        outputBuffer[pos + 1] = 76;
        outputBuffer[pos + 2] = 84;
        outputBuffer[pos + 3] = 69;
        pos += 4;
        writeBytes(palette);
        crc = 0;
        updateCrc(outputBuffer, marker, pos - marker);
        check = crc & 0xffffffffL;
        writeInt((int) check);
        if (transparency.length > 0) {
            writeInt(transparency.length);
            marker = pos;
            writeBytes(PNG_TRNS);
            writeBytes(transparency);
            crc = 0;
            updateCrc(outputBuffer, marker, pos - marker);
            check = crc & 0xffffffffL;
            writeInt((int) check);
        }
        // Raw data is one filter byte plus imageWidth bytes per row.
        int rawLength = imageWidth * imageHeight + imageHeight;
        int imageByteCount = computeBlockLength(rawLength);
        crc = 0;
        writeInt(imageByteCount);
        writeBytes(PNG_IDAT);
        updateCrc(PNG_IDAT, 0, PNG_IDAT.length);
        marker = pos;
        // The image chunk's data is framed in place by deflateData rather than copied.
        pos += imageByteCount;
        deflateData(outputBuffer, marker, rawLength);
        // This lands on the first zlib byte: base 133 gives 133 + 2 + 2 - 8 = 129, which is 57 +
        // 64 + 8, so the CRC continues there after the type bytes.
        int crcStart = computeDataOffset(computeStreamSize(palette.length, transparency.length), 0, 0, imageWidth) - 8;
        updateCrc(outputBuffer, crcStart, imageByteCount);
        check = crc & 0xffffffffL;
        writeInt((int) check);
        writeInt(0);
        writeBytes(PNG_IEND);
        crc = 0;
        updateCrc(PNG_IEND, 0, PNG_IEND.length);
        check = crc & 0xffffffffL;
        writeInt((int) check);
        outputBuffer = null;
        return data;
    }

    private static void writeBytes(byte[] data) {
        System.arraycopy(data, 0, outputBuffer, pos, data.length);
        pos += data.length;
    }

    /**
     * Big-endian, as PNG requires.
     */
    private static void writeInt(int value) {
        writeBytes(new byte[]{(byte) (value >> 24 & 0xff), (byte) (value >> 16 & 0xff), (byte) (value >> 8 & 0xff),
                (byte) (value & 0xff)});
    }

    private static void clearWaypoints() {
        waypoints.clear();
        waypointRefs.clear();
    }

    /**
     * Applies one operation to each handle in a layer, skipping -1. A handle's bits 12 to 15 pick
     * the sprite pool and the low 12 bits the data offset. Ops: 0 update, 1 draw, 2 move by
     * velocity, 3 clear flag 0x4000, 4 move with collisions, 5 touch test against the sprite set
     * by moveSprite, 6 wake pool 8 sprites near the player.
     */
    static void applySpriteOp(ShortList list, int op) {
        short[] playerData = SpriteEngine.spritePools[(short) (SpriteEngine.playerSprite >> 12 & 0xf)].items;
        short playerIndex = (short) (SpriteEngine.playerSprite & 0xfff);
        short playerX = playerData[playerIndex + 0];
        short playerY = playerData[playerIndex + 1];
        for (int i = 0; i < list.size; i++) {
            short sprite;
            if ((sprite = list.items[i]) != -1) {
                short index = (short) (sprite & 0xfff);
                short[] data = SpriteEngine.spritePools[(short) (sprite >> 12 & 0xf)].items;
                if (op == 0) {
                    SpriteEngine.updateSprite(sprite);
                } else if (op == 1) {
                    SpriteEngine.drawByType(sprite, graphics, -viewX, -viewY);
                } else if (op == 2) {
                    // Word 3 packs the velocity as dx + 127 in the high byte and dy + 127 in the
                    // low byte, so 0x807E gives dx 1 and dy -1; after the move the same amounts
                    // are taken off through addVelocity.
                    short dx = (short) ((data[index + 3] >> 8 & 0xff) - 127);
                    short dy = (short) ((data[index + 3] & 0xff) - 127);
                    translateSprite(sprite, dx, dy);
                    SpriteEngine.addVelocity(sprite, -dx, -dy);
                } else if (op == 3) {
                    data[index + 5] &= ~0x4000;
                } else if (op == 4) {
                    moveSprite(sprite, list);
                } else if (op == 5) {
                    // A touching pair is told in both directions with side 3.
                    if (SpriteEngine.touches(currentSpriteData, currentSpriteIndex, movingSpriteId,
                            SpriteEngine.spritePools[(short) (sprite >> 12 & 0xf)].items, index, sprite) != 0) {
                        SpriteEngine.dispatchUpdate(movingSpriteId, sprite, 3);
                        SpriteEngine.dispatchUpdate(sprite, movingSpriteId, 3);
                    }
                } else if (op == 6 && data == SpriteEngine.spritePools[8].items && data[index + 44] == 1) {
                    int dx = data[index + 0] - playerX;
                    int dy = data[index + 1] - playerY;
                    if (dx * dx + dy * dy < 3600) {
                        data[index + 44] = 2;
                    }
                }
            }
        }
    }

    /**
     * Starts the view at the top-left with empty grid and layer lists; the cell size is half the
     * screen, so the screen size must be set first.
     */
    private static void resetView() {
        viewX = 0;
        viewY = 0;
        maxViewY = 0;
        maxViewX = 0;
        subCellY = 0;
        subCellX = 0;
        cellRow = 0;
        cellCol = 0;
        cellCols = 0;
        cellRows = 0;
        targetY = 0;
        targetX = 0;
        for (int i = 0; i < 15; i++) {
            layerLists[i] = new ShortList(0);
        }
        cellWidth = (short) (screenWidthValue >> 1);
        cellHeight = (short) (screenHeightValue >> 1);
    }

    /**
     * Barrier offset id divided by STRIDE_BARRIER gives the bit, so the barrier at offset 2 *
     * STRIDE_BARRIER uses bit 2.
     */
    private static void setUnlocked(int level, int id, boolean value) {
        int index = id / SpriteEngine.STRIDE_BARRIER;
        if (value) {
            unlockBits[level] |= 1 << index;
            return;
        }
        unlockBits[level] &= ~(1 << index);
    }

    /**
     * A barrier recorded as unlocked is created with word 9 at 0, the state a type 0 script entry
     * leaves it in.
     */
    private static void clearIfUnlocked(int level, int handle) {
        short index = (short) (handle & 0xfff);
        if ((unlockBits[level] & 1 << index / SpriteEngine.STRIDE_BARRIER) != 0) {
            SpriteEngine.spritePools[11].items[index + 9] = 0;
        }
    }

    /**
     * Uses the sprite's own position (words 0 and 1) and packed size (word 2).
     */
    static short registerSprite(short handle) {
        short index = (short) (handle & 0xfff);
        short[] data = SpriteEngine.spritePools[(short) (handle >> 12 & 0xf)].items;
        placeSprite(handle, data[index + 0], data[index + 1], data[index + 2] >> 8 & 0xff, data[index + 2] & 0xff);
        return handle;
    }

    // links the sprite into every grid cell its corners touch
    static short placeSprite(short handle, int x, int y, int w, int h) {
        if ((short) (handle >> 12 & 0xf) == 10) {
            sheeps.add(handle);
        }
        // Corners are linked in order top-left, top-right, bottom-left, bottom-right into link
        // slots 0 to 3, each only if its cell differs from those before; with 64-pixel cells a
        // sprite 8 wide at x 60 spans columns 0 and 1.
        byte col0 = (byte) (x / cellWidth);
        byte row0;
        int cell0 = (row0 = (byte) (y / cellHeight)) * cellCols + col0;
        SpriteEngine.linkToCell(handle, (short) 0, cellIndexOf(cell0));
        byte col1 = (byte) ((x + w) / cellWidth);
        byte row1 = (byte) ((y + h) / cellHeight);
        int cell1 = row0 * cellCols + col1;
        int cell10 = row1 * cellCols + col0;
        int cell11 = row1 * cellCols + col1;
        if (cell0 != cell1) {
            SpriteEngine.linkToCell(handle, (short) 1, cellIndexOf(cell1));
        }
        if (cell10 != cell0 && cell10 != cell1) {
            SpriteEngine.linkToCell(handle, (short) 2, cellIndexOf(cell10));
        }
        if (cell11 != cell0 && cell11 != cell1 && cell11 != cell10) {
            SpriteEngine.linkToCell(handle, (short) 3, cellIndexOf(cell11));
        }
        return handle;
    }

    /**
     * Moves one sprite by its velocity. Velocity that would cross the map's left, right, top or
     * bottom edge is cut so the sprite stops at the edge, the sprite is told with partner -1 and
     * side 3, and flag 0x4000 is set. The sprite is then tested against layer 5 and against every
     * other handle in seq; a collision tells both, and the other is pushed recursively unless
     * either has flag 0x100.
     */
    static void moveSprite(short handle, ShortList seq) {
        short[] data = SpriteEngine.spritePools[(short) (handle >> 12 & 0xf)].items;
        short index = (short) (handle & 0xfff);
        short x = data[index + 0];
        short y = data[index + 1];
        short dx = (short) ((data[index + 3] >> 8 & 0xff) - 127);
        short dy = (short) ((data[index + 3] & 0xff) - 127);
        short w = (short) (data[index + 2] >> 8 & 0xff);
        short h = (short) (data[index + 2] & 0xff);
        if (x + dx < 0) {
            // With x 3 and dx -5, dx -3 is stored (high byte 124), keeping dy as it was.
            data[index + 3] = (short) ((short) -x + 127 << 8 & 0xff00 | (short) ((data[index + 3] & 0xff) - 127) + 127 & 0xff);
            SpriteEngine.dispatchUpdate(handle, (short) -1, 3);
            data[index + 5] |= 0x4000;
        } else if (x + w + dx > maxViewX + screenWidthValue) {
            data[index + 3] = (short) ((short) (maxViewX + screenWidthValue - x - w) + 127 << 8 & 0xff00
                    | (short) ((data[index + 3] & 0xff) - 127) + 127 & 0xff);
            SpriteEngine.dispatchUpdate(handle, (short) -1, 3);
            data[index + 5] |= 0x4000;
        }
        if (y + dy < 0) {
            data[index + 3] = (short) ((short) ((data[index + 3] >> 8 & 0xff) - 127) + 127 << 8 & 0xff00
                    | (short) -y + 127 & 0xff);
            SpriteEngine.dispatchUpdate(handle, (short) -1, 3);
            data[index + 5] |= 0x4000;
        } else if (y + h + dy > maxViewY + screenHeightValue) {
            data[index + 3] = (short) ((short) ((data[index + 3] >> 8 & 0xff) - 127) + 127 << 8 & 0xff00
                    | (short) (maxViewY + screenHeightValue - y - h) + 127 & 0xff);
            SpriteEngine.dispatchUpdate(handle, (short) -1, 3);
            data[index + 5] |= 0x4000;
        }
        // applySpriteOp op 5 reads these; recursive calls overwrite them, but only after this
        // sprite's layer-5 pass is done.
        movingSpriteId = handle;
        currentSpriteData = data;
        currentSpriteIndex = index;
        applySpriteOp(layerLists[5], 5);
        short[] handles = seq.items;
        for (int i = 0; i < seq.size; i++) {
            short id = handles[i];
            if (handle != id && id != -1) {
                short[] otherData = SpriteEngine.spritePools[(short) (id >> 12 & 0xf)].items;
                short otherIndex = (short) (id & 0xfff);
                short side;
                if ((side = SpriteEngine.collide(data, index, handle, otherData, otherIndex, id)) != 0) {
                    SpriteEngine.dispatchUpdate(handle, id, side);
                    SpriteEngine.dispatchUpdate(id, handle, side);
                    if ((data[index + 5] & 0x100) == 0 && (otherData[otherIndex + 5] & 0x100) == 0) {
                        moveSprite(id, seq);
                    }
                }
            }
        }
    }

    /**
     * Moves a sprite and keeps its corner links current. For each linked corner the cell moves at
     * most one step per axis when the corner crosses that cell's edge in the direction of motion,
     * but not below the map's left or top edge or past its right or bottom edge, and a changed
     * cell is unlinked and relinked. Pool 6 sprites whose word 4 is 0 are freed.
     */
    private static void translateSprite(short handle, short dx, short dy) {
        short index = (short) (handle & 0xfff);
        short[] data = SpriteEngine.spritePools[(short) (handle >> 12 & 0xf)].items;
        if (dx == 0 && dy == 0) {
            return;
        }
        data[index + 0] += dx;
        data[index + 1] += dy;
        short x = data[index + 0];
        short y = data[index + 1];
        short w = (short) (data[index + 2] >> 8 & 0xff);
        short h = (short) (data[index + 2] & 0xff);
        for (int j = 0; j < 4; j++) {
            short cell;
            if ((cell = data[index + 6 + j]) != -1) {
                int cellX = cellXOf(cell);
                int cellY = cellYOf(cell);
                int gx;
                int gy;
                if (j == 0) {
                    gx = x;
                    gy = y;
                } else if (j == 1) {
                    gx = x + w;
                    gy = y;
                } else if (j == 2) {
                    gx = x;
                    gy = y + h;
                } else {
                    gx = x + w;
                    gy = y + h;
                }
                if (dx < 0 && gx <= cellX) {
                    if (gx >= 1) {
                        cell = leftCell(cell);
                    }
                } else if (dx > 0 && gx >= cellX + cellWidth - 1 && gx < maxViewX + screenWidthValue - 1) {
                    cell = rightCell(cell);
                }
                if (dy < 0 && gy <= cellY) {
                    if (gy >= 1) {
                        cell = rowUpCell(cell);
                    }
                } else if (dy > 0 && gy >= cellY + cellHeight - 1 && gy < maxViewY + screenHeightValue - 1) {
                    cell = rowDownCell(cell);
                }
                if (cell != data[index + 6 + j]) {
                    SpriteEngine.unlinkFromCell(handle, (short) j);
                    SpriteEngine.linkToCell(handle, (short) j, cell);
                }
                if (data == SpriteEngine.spritePools[6].items && data[index + 4] == 0) {
                    SpriteEngine.freeSprite(handle);
                }
            }
        }
    }

    static void setTarget(int x, int y) {
        targetX = (short) x;
        targetY = (short) y;
    }

    private static void moveViewTo(int destX, int destY) {
        int x = destX - viewX;
        int y = destY - viewY;
        int maxMove = cellWidth - 1;
        int maxMoveY = cellHeight - 1;
        int dx;
        int dy;
        for (; x != 0 || y != 0; x -= dx, y -= dy) {
            if (x > maxMove) {
                dx = maxMove;
            } else if (x < -maxMove) {
                dx = -maxMove;
            } else {
                dx = x;
            }
            if (y > maxMoveY) {
                dy = maxMoveY;
            } else if (y < -maxMoveY) {
                dy = -maxMoveY;
            } else {
                dy = y;
            }
            scrollBy(dx, dy);
        }
    }

    private static void scrollViewport() {
        int dx = targetX - viewX;
        int dy = targetY - viewY;
        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        int stepX;
        if (absX > screenWidthValue >> 2) {
            stepX = 4;
        } else if (absX > screenWidthValue >> 3) {
            stepX = 2;
        } else {
            stepX = 1;
        }
        int moveX;
        if (dx > 0) {
            moveX = stepX;
        } else if (dx < 0) {
            moveX = -stepX;
        } else {
            moveX = 0;
        }
        int stepY;
        if (absY > screenHeightValue >> 2) {
            stepY = 4;
        } else if (absY > screenHeightValue >> 3) {
            stepY = 2;
        } else {
            stepY = 1;
        }
        int moveY;
        if (dy > 0) {
            moveY = stepY;
        } else if (dy < 0) {
            moveY = -stepY;
        } else {
            moveY = 0;
        }
        scrollBy(moveX, moveY);
    }

    // scrolls the view and keeps a 3x3 window of active grid cells around it
    private static void scrollBy(int dx, int dy) {
        viewX += dx;
        viewY += dy;
        if (viewX < 0) {
            dx -= viewX;
            viewX = 0;
        } else if (viewX > maxViewX) {
            dx -= viewX - maxViewX;
            viewX = maxViewX;
        }
        if (viewY < 0) {
            dy -= viewY;
            viewY = 0;
        } else if (viewY > maxViewY) {
            dy -= viewY - maxViewY;
            viewY = maxViewY;
        }
        subCellX += dx;
        subCellY += dy;
        if (subCellX >= cellWidth && cellCol < cellCols - 3) {
            cellCol++;
            subCellX -= cellWidth;
            // setCellOff(x, true) deactivates a cell and (x, false) activates it. Here the
            // column that dropped off on the left is deactivated.
            short link = cellIndexOf((short) (cellRow * cellCols + (cellCol - 1)));
            for (int i = 0; i < 3; i++) {
                setCellOff(link, true);
                link = rowDownCell(link);
            }
            cellLinkHead = rightCell(cellLinkHead);
            short link2 = cellIndexOf((short) (cellRow * cellCols + (cellCol + 3 - 1)));
            for (int i = 0; i < 3; i++) {
                setCellOff(link2, false);
                link2 = rowDownCell(link2);
            }
        } else if (subCellX < 0 && cellCol > 0) {
            cellCol--;
            subCellX += cellWidth;
            short link = cellIndexOf((short) (cellRow * cellCols + (cellCol + 3)));
            for (int i = 0; i < 3; i++) {
                setCellOff(link, true);
                link = rowDownCell(link);
            }
            short link2 = cellIndexOf((short) (cellRow * cellCols + cellCol));
            for (int i = 0; i < 3; i++) {
                setCellOff(link2, false);
                link2 = rowDownCell(link2);
            }
            cellLinkHead = leftCell(cellLinkHead);
        }
        if (subCellY >= cellHeight && cellRow < cellRows - 3) {
            cellRow++;
            subCellY -= cellHeight;
            short link = cellIndexOf((short) ((cellRow - 1) * cellCols + cellCol));
            for (int i = 0; i < 3; i++) {
                setCellOff(link, true);
                link = rightCell(link);
            }
            short link2 = cellIndexOf((short) ((cellRow + 3 - 1) * cellCols + cellCol));
            cellLinkHead = rowDownCell(cellLinkHead);
            for (int i = 0; i < 3; i++) {
                setCellOff(link2, false);
                link2 = rightCell(link2);
            }
        } else if (subCellY < 0 && cellRow > 0) {
            cellRow--;
            subCellY += cellHeight;
            short link = cellIndexOf((short) ((cellRow + 3) * cellCols + cellCol));
            for (int i = 0; i < 3; i++) {
                setCellOff(link, true);
                link = rightCell(link);
            }
            short link2 = cellIndexOf((short) (cellRow * cellCols + cellCol));
            cellLinkHead = rowUpCell(cellLinkHead);
            for (int i = 0; i < 3; i++) {
                setCellOff(link2, false);
                link2 = rightCell(link2);
            }
        }
    }

    private static int cellXOf(int offset) {
        return (cellLinks.items[offset + 0] >> 8 & 0x7f) * cellWidth;
    }

    private static int cellYOf(int offset) {
        return (cellLinks.items[offset + 0] & 0xff) * cellHeight;
    }

    private static void setCellActive(int offset, boolean active) {
        cellLinks.items[offset + 0] &= ~0x8000;
        if (active) {
            cellLinks.items[offset + 0] |= 0x8000;
        }
    }

    private static boolean isCellActive(int offset) {
        if ((cellLinks.items[offset + 0] & 0x8000) != 0) {
            return true;
        }
        return false;
    }

    private static void resetLinks() {
        linkNodes = new ShortList(0);
        cellLinks = new ShortList(0);
        linkNodeCount = 0;
        gridColumns = 0;
        cellLinkHead = 0;
    }

    private static short addCell(int col, int row) {
        short index = cellLinks.size;
        cellLinks.add(col << 8 & 0xff00 | row & 0xff);
        setCellActive(index, false);
        cellLinks.add(-1);
        int padding = 2 - (cellLinks.size - index);
        for (int i = 0; i < padding; i++) {
            cellLinks.add(0);
        }
        return (short) index;
    }

    /**
     * rowStride is the offset of the same column one row down. Each cell takes two shorts, so that
     * is twice the column count.
     */
    private static void setLinkDims(int columns, int rows) {
        linkNodeCount = 0;
        gridColumns = columns;
        rowStride = gridColumns * 2;
    }

    private static short cellIndexOf(int cell) {
        return (short) (cell * 2);
    }

    private static short rightCell(int index) {
        return (short) (index + 2);
    }

    private static short leftCell(int index) {
        return (short) (index - 2);
    }

    private static short rowDownCell(int index) {
        return (short) (index + rowStride);
    }

    private static short rowUpCell(int index) {
        return (short) (index - rowStride);
    }

    /**
     * Switching a cell off unlinks all its sprites from the draw and update layers. Switching it
     * on links them. Repeating the current state does nothing, so reference counts are not
     * changed twice.
     */
    private static void setCellOff(int offset, boolean off) {
        if (off) {
            if (!isCellActive(offset)) {
                return;
            }
            setCellActive(offset, false);
        } else {
            if (isCellActive(offset)) {
                return;
            }
            setCellActive(offset, true);
        }
        for (short node = cellLinks.items[offset + 1]; node != -1; node = linkNodes.items[node + 2]) {
            int end = node + 2;
            for (int slot = node + 0; slot < end; slot++) {
                if (linkNodes.items[slot] != -1) {
                    short id = linkNodes.items[slot];
                    if (off) {
                        unlinkSprite(id);
                        short[] data;
                        if ((data = SpriteEngine.spritePools[(short) (id >> 12 & 0xf)].items) == SpriteEngine.spritePools[6].items
                                && data[(short) (id & 0xfff) + 4] == 0) {
                            SpriteEngine.freeSprite(id);
                        }
                    } else {
                        linkSprite(id);
                    }
                }
            }
        }
    }

    private static boolean drawMapObjects(Graphics g, int px, int py, int w, int mapW, int h, int mapH) {
        for (int i = 0; i < cellLinks.size; i += 2) {
            for (short node = cellLinks.items[i + 1]; node != -1; node = linkNodes.items[node + 2]) {
                int end = node + 2;
                for (int slot = node + 0; slot < end; slot++) {
                    short id;
                    if ((id = linkNodes.items[slot]) != -1) {
                        short type = (short) (id >> 12 & 0xf);
                        short index = (short) (id & 0xfff);
                        short[] data = SpriteEngine.spritePools[type].items;
                        if (type == 5) {
                            g.setColor(255, 255, 255);
                            int x0 = data[index + 0] * w / mapW;
                            int y0 = data[index + 1] * h / mapH;
                            int length = SpriteEngine.frameValueOf(data[index + 2] >> 4);
                            int dx;
                            int dy;
                            if ((data[index + 3] & 3) == 0) {
                                dx = length * w / mapW;
                                dy = 0;
                            } else {
                                dx = 0;
                                dy = length * h / mapH;
                            }
                            g.drawLine(px + x0, py + y0, px + x0 + dx, py + y0 + dy);
                        }
                        if (type == 8) {
                            int x = data[index + 0] * w / mapW;
                            int y = data[index + 1] * h / mapH;
                            g.setColor(255, 0, 0);
                            g.drawRect(px + x, py + y, 2, 2);
                        }
                    }
                }
            }
        }
        return true;
    }

    private static boolean hasLink(int offset, short id) {
        for (short node = cellLinks.items[offset + 1]; node != -1; node = linkNodes.items[node + 2]) {
            int end = node + 2;
            for (int slot = node + 0; slot < end; slot++) {
                if (linkNodes.items[slot] == id) {
                    return true;
                }
            }
        }
        return false;
    }

    static short addLink(int offset, short id) {
        short node = cellLinks.items[offset + 1];
        int avail = -1;
        short prev = 0;
        for (; node != -1; node = linkNodes.items[node + 2]) {
            int end = node + 2;
            for (int slot = node + 0; slot < end; slot++) {
                if (linkNodes.items[slot] == -1) {
                    avail = slot;
                    break;
                }
            }
            if (avail != -1) {
                break;
            }
            prev = node;
        }
        if (avail == -1) {
            // append a node of two slots and a next pointer
            if (cellLinks.items[offset + 1] == -1) {
                cellLinks.items[offset + 1] = (short) linkNodeCount;
            } else {
                linkNodes.items[prev + 2] = (short) linkNodeCount;
            }
            avail = linkNodeCount;
            for (int i = 0; i < 2; i++) {
                linkNodes.add(-1);
            }
            linkNodes.add(-1);
            linkNodeCount += 3;
        }
        linkNodes.items[avail] = id;
        if (isCellActive(offset)) {
            linkSprite(id);
        }
        return (short) avail;
    }

    private static boolean containsId(short id, int index) {
        for (short i = 0; i < layerLists[index].size; i++) {
            if (layerLists[index].items[i] == id) {
                return true;
            }
        }
        return false;
    }

    private static short addId(short id, int index) {
        for (short i = 0; i < layerLists[index].size; i++) {
            if (layerLists[index].items[i] == -1) {
                layerLists[index].items[i] = id;
                return i;
            }
        }
        return layerLists[index].add(id);
    }

    private static void linkSprite(short id) {
        short type = (short) (id >> 12 & 0xf);
        short spriteIndex = (short) (id & 0xfff);
        short[] data = SpriteEngine.spritePools[type].items;
        if (type == 3) {
            int index;
            if (data[spriteIndex + 5] == -1) {
                index = 12;
            } else if (data[spriteIndex + 5] == 0) {
                index = 7;
            } else {
                index = 8;
            }
            if (!containsId(id, index)) {
                addId(id, index);
                return;
            }
        } else if (type == 1) {
            int index;
            if ((data[spriteIndex + 1] & 0x8000) == 0) {
                index = 10;
            } else {
                index = 9;
            }
            if ((data[spriteIndex + 0] & 0x8000) != 0) {
                index = 13;
            }
            if (!containsId(id, index)) {
                addId(id, index);
                return;
            }
        } else if (type == 2) {
            if (!containsId(id, 5)) {
                addId(id, 5);
                return;
            }
        } else if (type == 5) {
            if (!containsId(id, 6)) {
                addId(id, 6);
                return;
            }
        } else if (type == 11) {
            if (!containsId(id, 11)) {
                addId(id, 11);
                return;
            }
        } else {
            linkSpriteStates(type, id, spriteIndex);
        }
    }

    private static void linkSpriteStates(short typeValue, short id, short index) {
        short[] data = SpriteEngine.spritePools[typeValue].items;
        data[index + 4]++;
        if (data[index + 4] == 1) {
            int flags = 0;
            int list = 1;
            int lists;
            if (typeValue == 11) {
                data[index + 14] = addId(id, 11);
                lists = 11;
            } else if (typeValue == 5) {
                data[index + 14] = addId(id, 6);
                lists = 6;
            } else {
                if (typeValue != 10 && typeValue != 9) {
                    if (typeValue == 9) {
                        list = 0;
                    }
                } else {
                    list = 8;
                }
                if (typeValue == 7) {
                    if ((data[index + 24] & 0xff) == 0) {
                        list = 0;
                    } else if ((data[index + 24] & 0xff) == 1) {
                        list = 1;
                    } else {
                        list = 2;
                    }
                }
                if ((data[index + 21] >> 14 & 3) - 1 == 13) {
                    list = 0;
                } else {
                    data[index + 15] = addId(id, 4);
                    data[index + 16] = addId(id, 3);
                    // lists 4 and 3 packed into the second and third nibble
                    flags = 832;
                }
                data[index + 14] = addId(id, list);
                lists = flags | list & 0xf;
            }
            data[index + 17] = (short) lists;
        }
    }

    private static void unlinkSprite(short id) {
        short type = (short) (id >> 12 & 0xf);
        short index = (short) (id & 0xfff);
        short[] data = SpriteEngine.spritePools[(short) (id >> 12 & 0xf)].items;
        if (type == 3) {
            int list;
            if (data[index + 5] == -1) {
                list = 12;
            } else if (data[index + 5] == 0) {
                list = 7;
            } else {
                list = 8;
            }
            unlinkFromList(id, list);
            return;
        }
        if (type == 1) {
            int list;
            if ((data[index + 1] & 0x8000) == 0) {
                list = 10;
            } else {
                list = 9;
            }
            unlinkFromList(id, list);
            return;
        }
        if (type == 2) {
            unlinkFromList(id, 5);
            return;
        }
        if (type == 5) {
            unlinkFromList(id, 6);
            return;
        }
        if (type == 11) {
            unlinkFromList(id, 11);
            return;
        }
        unlinkSpriteStates(id);
    }

    // removes the sprite from its layer once it is linked to no more than one active cell
    private static void unlinkFromList(short id, int index) {
        int cell = cellLinkHead;
        int found = 0;
        for (int row = 0; row < 3; row++) {
            int rowStart = cell;
            for (int col = 0; col < 3; col++) {
                if (hasLink(cell, id) && ++found > 1) {
                    return;
                }
                cell = rightCell(cell);
            }
            cell = rowDownCell(rowStart);
        }
        if (found == 1) {
            for (int i = 0; i < layerLists[index].size; i++) {
                if (layerLists[index].items[i] == id) {
                    layerLists[index].items[i] = -1;
                    return;
                }
            }
        }
    }

    private static void unlinkSpriteStates(short id) {
        short index = (short) (id & 0xfff);
        short[] data = SpriteEngine.spritePools[(short) (id >> 12 & 0xf)].items;
        data[index + 4]--;
        if (data[index + 4] == 0) {
            for (int i = 0; i < 3; i++) {
                short slot;
                if ((slot = data[index + 14 + i]) != -1) {
                    layerLists[data[index + 17] >> (i << 2) & 0xf].items[slot] = -1;
                }
                data[index + 14 + i] = -1;
            }
            data[index + 17] = 0;
        }
    }

    static void unlinkNode(int cell, int slot) {
        if (isCellActive(cell)) {
            unlinkSprite(linkNodes.items[slot]);
        }
        linkNodes.items[slot] = -1;
    }

    private static void clampHalfScreen() {
        clampedX = halfScreenWidth;
        if (clampedX > 127) {
            clampedX = 127;
        }
        clampedY = halfScreenHeight;
        if (clampedY > 127) {
            clampedY = 127;
        }
    }

    // splits an area into screen-sized pieces and creates an object for each
    private static void createAreas(int mode, int colStart, int rowStart, int colCount, int rowCount, int tileCols,
            int tileRows) {
        if (colStart < 0) {
            colCount += colStart;
            colStart = 0;
            if (colCount <= 0) {
                return;
            }
        } else {
            if (colStart >= mapPixelWidth) {
                return;
            }
            if (colStart + colCount >= mapPixelWidth && (colCount = mapPixelWidth - colStart - 1) <= 0) {
                return;
            }
        }
        if (rowStart < 0) {
            rowCount += rowStart;
            rowStart = 0;
            if (rowCount <= 0) {
                return;
            }
        } else {
            if (rowStart >= mapPixelHeight) {
                return;
            }
            if (rowStart + rowCount >= mapPixelHeight && (rowCount = mapPixelHeight - rowStart - 1) <= 0) {
                return;
            }
        }
        while (rowCount > 0) {
            int remainingCols = colCount;
            int partX = colStart;
            int partY = rowStart;
            int partH = rowCount;
            if (rowCount > screenHeightValue) {
                partH = screenHeightValue;
            }
            if (mode == 2) {
                partH -= partH % tileRows;
            }
            rowStart += partH;
            rowCount -= partH;
            while (remainingCols > 0) {
                int areaX = partX;
                int partW = remainingCols;
                if (remainingCols > screenWidthValue) {
                    partW = screenWidthValue;
                }
                if (mode == 2) {
                    partW -= partW % tileCols;
                }
                partX += partW;
                remainingCols -= partW;
                short area = -1;
                if (mode == 6) {
                    area = SpriteEngine.createEdgeArea((short) areaX, (short) partY, (short) partW, (short) partH,
                            (short) tileCols);
                } else if (mode == 5) {
                    area = SpriteEngine.createFillArea((short) areaX, (short) partY, (short) partW, (short) partH,
                            (short) tileCols);
                }
                placeSprite(area, areaX, partY, partW, partH);
            }
        }
    }

    private static void createSegmentRow(int frame, int direction, int x, int y, int count) {
        int length = SpriteEngine.frameValueOf(frame);
        int drawX = 2 * x / 3;
        int drawY = 2 * y / 3;
        if (direction == 0) {
            createAreas(5, drawX, drawY - 8, length * count, 4, 0, 0);
        } else if (direction == 4) {
            createAreas(5, drawX, drawY - 4, length * count, 4, 0, 0);
        } else if (direction == 1) {
            createAreas(5, drawX - 8, drawY, 4, length * count, 0, 0);
        } else if (direction == 5) {
            createAreas(5, drawX - 4, drawY, 4, length * count, 0, 0);
        }
        boolean vertical = 5 == direction || 1 == direction;
        for (; count > 0; count--) {
            short h = 0;
            short w = 0;
            if (direction != 4 && direction != 0 && direction != 8) {
                if (direction == 5 || direction == 1 || direction == 9) {
                    w = 8;
                    h = (short) length;
                }
            } else {
                w = (short) length;
                h = 8;
            }
            placeSprite(SpriteEngine.createSegment((short) 1, (short) frame, (short) drawX, (short) drawY, (short) length,
                    (short) direction), drawX, drawY, w, h);
            if (vertical) {
                drawY += length;
            } else {
                drawX += length;
            }
        }
    }

    private static short createBarrierAt(boolean horizontal, int xCell, int yCell, int frame, boolean orientation,
            boolean option) {
        int length = SpriteEngine.frameValueOf(frame);
        int type;
        short xOff;
        short yOff;
        if (horizontal) {
            type = 8;
            xOff = (short) length;
            yOff = 8;
        } else {
            type = 9;
            xOff = 8;
            yOff = (short) length;
        }
        int x = 2 * xCell / 3;
        int y = 2 * yCell / 3;
        short barrier = SpriteEngine.createBarrier((short) frame, (short) x, (short) y, (short) length, (short) type,
                option, orientation);
        placeSprite(barrier, x, y, xOff, yOff);
        return barrier;
    }

    private static short readShortFrom(InputStream in) throws IOException {
        return (short) (in.read() << 8 & 0xff00 | in.read() & 0xff);
    }

    private static void resetGameObjects() {
        currentLevel = -1;
        sheeps.clear();
        SpriteEngine.clearPools();
        resetLinks();
        for (int i = 0; i < 15; i++) {
            layerLists[i].clear();
        }
        clearEffects();
        closeDialog();
        System.gc();
    }

    private static void loadLevelData(int level, int entrance) {
        for (int i = 0; i < 22; i++) {
            clearTileImage(i);
        }
        resetGameObjects();
        SpriteEngine.resetLevel();
        resetView();
        currentLevel = level;
        System.gc();
        openResource("m");
        byte[] data = readEntry(level - 1);
        closeResource();
        InputStream access = new ByteArrayInputStream(data);
        repaintAndYield();
        try {
            access.read();
            clearScripts();
            // The script section is a list of four-short script entries. Each entry's type byte is
            // read ahead, and a following type read as -1 (0xFF) ends the current chain.
            // chainStarts maps a chain number to the offset of its first entry.
            int linkedCount = 0;
            int entryCount = access.read();
            short[] chainStarts = new short[32];
            int chainCount = 0;
            chainStarts[0] = 0;
            int nextType = -1;
            for (int i = 0; i < entryCount; i++) {
                if (nextType == -1) {
                    nextType = access.read();
                }
                short arg1 = readShortFrom(access);
                short arg2 = readShortFrom(access);
                int type = nextType;
                int linked;
                if ((nextType = (byte) access.read()) == -1) {
                    linked = -1;
                    chainCount++;
                    chainStarts[chainCount] = (short) (scriptEntries.size + 4);
                } else {
                    linkedCount++;
                    linked = linkedCount;
                }
                short next;
                if (linked != -1) {
                    next = (short) (scriptEntries.size + 4);
                } else {
                    next = -1;
                }
                if (type == 0) {
                    addBarrierEntry(SpriteEngine.makeHandle((short) (arg1 * SpriteEngine.STRIDE_BARRIER), 11), arg2 == 0, next);
                } else if (type == 2) {
                    addDialogEntry(arg1, (short) -1, next);
                } else if (type == 3) {
                    addCloseDialogEntry(next);
                } else if (type == 4) {
                    addDoorEntry(SpriteEngine.makeHandle((short) (arg1 * SpriteEngine.STRIDE_DOOR), 9), arg2 == 1, next);
                } else if (type == 5) {
                    addLevelChangeEntry(arg1, arg2, next);
                } else if (type == 6) {
                    addLoadLevelEntry(arg1, next);
                } else if (type == 7) {
                    addUnlockEntry(arg1, arg2, next);
                } else if (type == 8) {
                    addWaypointEntry(arg1, next);
                }
            }
            repaintAndYield();
            int[] xPos = new int[5];
            int[] yPos = new int[5];
            short xpos = readShortFrom(access);
            short ypos = readShortFrom(access);
            int x = 2 * xpos / 3;
            int y = 2 * ypos / 3;
            mapPixelWidth = x;
            mapPixelHeight = y;
            cellCols = (byte) (1 + x / cellWidth);
            cellRows = (byte) (1 + y / cellHeight);
            maxViewX = (short) (cellWidth * cellCols - screenWidthValue - 1);
            maxViewY = (short) (cellHeight * cellRows - screenHeightValue - 1);
            for (int row = 0; row < cellRows; row++) {
                for (int col = 0; col < cellCols; col++) {
                    short cell = addCell(col, row);
                    if (col < 3 && row < 3) {
                        setCellOff(cell, false);
                    }
                }
            }
            // This must run after the cells exist and before any cell is addressed a row down,
            // since it sets rowStride.
            setLinkDims(cellCols, cellRows);
            access.read();
            repaintAndYield();
            for (int i = 0; i < 5; i++) {
                xPos[i] = 2 * readShortFrom(access) / 3;
                yPos[i] = 2 * readShortFrom(access) / 3;
            }
            int refIndex = -1;
            for (int i = 0; i < waypointRefs.size; i += 5) {
                if (waypointRefs.items[i + 1] == level) {
                    refIndex = i;
                    break;
                }
            }
            byte waypointCount = (byte) access.read();
            if (refIndex == -1) {
                waypointRef = waypointRefs.size;
                waypointRefs.add(waypoints.size);
                waypointRefs.add(level);
                waypointRefs.add(waypointCount);
                waypointRefs.add(waypoints.size);
                waypointRefs.add(waypoints.size);
            } else {
                waypointRef = refIndex;
            }
            for (int i = 0; i < waypointCount * 2; i++) {
                short value = readShortFrom(access);
                if (refIndex == -1) {
                    short scaled = (short) (2 * value / 3);
                    waypoints.add(scaled);
                }
            }
            SpriteEngine.playerSprite = registerSprite(SpriteEngine.createSprite((short) 0, (short) SpriteEngine.KIND_PLAYER,
                    (short) xPos[entrance], (short) yPos[entrance], (short) 0));
            moveViewTo(xPos[entrance] - halfScreenWidth, yPos[entrance] - halfScreenHeight);
            int unitCount = 0;
            int itemCount = 0;
            for (int type = 0; type < 12; type++) {
                if (type == 2) {
                    for (int group = -1; group < 3; group++) {
                        int count = access.read();
                        for (int i = 0; i < count; i++) {
                            readLevelEntry(access, type, chainStarts, group);
                        }
                    }
                } else {
                    int count = access.read();
                    if (type == 4) {
                        buttonCount = count;
                    } else if (type == 1) {
                        itemCount = count;
                    } else if (type == 7) {
                        unitCount = count;
                    }
                    for (int i = 0; i < count; i++) {
                        readLevelEntry(access, type, chainStarts, 0);
                    }
                }
            }
            access.close();
            // two save bits per object: 2 = seen, 3 = removed
            for (int i = 0; i < buttonCount; i++) {
                if ((saveData[SAVE_OBJECTS + (level - 1) * 4 + i / 4] >> i % 4 * 2 & 3) == 3) {
                    SpriteEngine.freeSprite(SpriteEngine.makeHandle((short) (i * SpriteEngine.STRIDE_BUTTON), 8));
                } else {
                    saveData[SAVE_OBJECTS + (level - 1) * 4 + i / 4] |= 2 << i % 4 * 2;
                }
            }
            for (int i = 0; i < itemCount + unitCount; i++) {
                if ((saveData[83 + (level - 1) * 4 + i / 4] >> i % 4 * 2 & 3) == 3) {
                    SpriteEngine.freeSprite(SpriteEngine.makeHandle((short) (i * SpriteEngine.STRIDE), 7));
                } else {
                    saveData[83 + (level - 1) * 4 + i / 4] |= 2 << i % 4 * 2;
                }
            }
            if (lastLevel == 4 && currentLevel == 3) {
                short[] doors = SpriteEngine.spritePools[9].items;
                doors[124] = 0;
            }
            lastLevel = currentLevel;
        } catch (IOException e) {
        }
    }

    private static void readLevelEntry(InputStream input, int type, short[] chainStarts, int group) throws IOException {
        int hiX = input.read() << 4;
        int hiY = input.read() << 4;
        int low = input.read();
        int x = hiX | 0xf & low >> 4;
        int y = hiY | 0xf & low;
        if (type == 0) {
            short packed = readShortFrom(input);
            createSegmentRow(packed >> 8 & 0xf, packed >> 4 & 0xf, x, y, packed & 0xf);
            return;
        }
        if (type == 1) {
            short px = (short) (2 * x / 3);
            short py = (short) (2 * y / 3);
            registerSprite(SpriteEngine.createUnit(readShortFrom(input), px, py, false, false, false,
                    (short) -1, (short) 1, 0));
            return;
        }
        if (type == 2) {
            readShortFrom(input);
            return;
        }
        if (type == 3) {
            short packed = readShortFrom(input);
            short barrier = createBarrierAt((packed >> 2 & 0xf) == 0, x, y, packed >> 8 & 0xf, (packed & 1) != 0,
                    (packed & 2) != 0);
            clearIfUnlocked(currentLevel, barrier);
            return;
        }
        if (type == 4) {
            short kind = readShortFrom(input);
            int range = readShortFrom(input) << 1;
            short button = SpriteEngine.createButton(kind, readShortFrom(input), (short) x, (short) y);
            short[] data = SpriteEngine.spritePools[(short) (button >> 12 & 0xf)].items;
            short index = (short) (button & 0xfff);
            data[index + 20] = (short) (data[index + 20] & 0x18ff | range << 8);
            short targetCount = readShortFrom(input);
            for (int i = 0; i < targetCount; i++) {
                short target = readShortFrom(input);
                short targetState = readShortFrom(input);
                if (button != -1) {
                    SpriteEngine.addButtonTarget(button, target, targetState);
                }
            }
            byte chain;
            if ((chain = (byte) input.read()) != -1) {
                data[index + 23] = chainStarts[chain];
            } else {
                data[index + 23] = -1;
            }
            registerSprite(button);
            return;
        }
        if (type == 5) {
            short w = readShortFrom(input);
            short h = readShortFrom(input);
            short kind = readShortFrom(input);
            short variant = readShortFrom(input);
            int px = 2 * x / 3;
            int py = 2 * y / 3;
            int pw = 2 * w / 3;
            int ph = 2 * h / 3;
            if (kind == 2) {
                if (currentLevel != 15) {
                    createAreas(5, px, py, pw, ph, 2 + variant, 0);
                    return;
                }
            } else {
                if (kind != 1) {
                    if (kind == 5) {
                        createAreas(5, px, py, pw, ph, 51, 0);
                        return;
                    }
                    if (kind == 6) {
                        createAreas(5, px, py, pw, ph, 52, 0);
                        return;
                    }
                    createAreas(5, px, py, pw, ph, 0, 0);
                    return;
                }
                if (currentLevel != 15) {
                    createAreas(5, px, py, pw, ph, 1, 0);
                    return;
                }
            }
        } else if (type != 10 && type != 6) {
            if (type == 7) {
                short packed = readShortFrom(input);
                int movement = packed & 0x3f;
                int monsterId;
                if ((monsterId = packed >> 8 & 0xf) == 15) {
                    monsterId = -1;
                }
                short px = (short) (2 * x / 3);
                short py = (short) (2 * y / 3);
                byte chain = (byte) input.read();
                if (movement != 25) {
                    short monster = SpriteEngine.createUnit((short) (SpriteEngine.KIND_UNIT + movement), px, py,
                            (packed & 0x1000) != 0, (packed & 0x2000) != 0, (packed & 0x4000) != 0, (short) monsterId,
                            (short) (packed >> 6 & 3), 0);
                    short[] data = SpriteEngine.spritePools[(short) (monster >> 12 & 0xf)].items;
                    short index = (short) (monster & 0xfff);
                    if (chain != -1) {
                        data[index + 23] = chainStarts[chain];
                    } else {
                        data[index + 23] = -1;
                    }
                    registerSprite(monster);
                    return;
                }
            } else {
                if (type == 8) {
                    short sizeW = readShortFrom(input);
                    short sizeH = readShortFrom(input);
                    short mode = readShortFrom(input);
                    short speed = readShortFrom(input);
                    short chainA = readShortFrom(input);
                    short chainB = readShortFrom(input);
                    boolean flag = input.read() == 1;
                    short chainC = readShortFrom(input);
                    short chainD = readShortFrom(input);
                    short door = SpriteEngine.createDoor((short) x, (short) y, sizeW, sizeH, speed,
                            mode);
                    short[] data = SpriteEngine.spritePools[(short) (door >> 12 & 0xf)].items;
                    short index = (short) (door & 0xfff);
                    if (chainA != -1) {
                        data[index + 26] = chainStarts[chainA];
                    } else {
                        data[index + 26] = -1;
                    }
                    if (chainB != -1) {
                        data[index + 27] = chainStarts[chainB];
                    } else {
                        data[index + 27] = -1;
                    }
                    if (chainC != -1) {
                        data[index + 28] = chainStarts[chainC];
                    } else {
                        data[index + 28] = -1;
                    }
                    if (chainD != -1) {
                        data[index + 29] = chainStarts[chainD];
                    } else {
                        data[index + 29] = -1;
                    }
                    if (flag) {
                        data[index + 30] = 1;
                    } else {
                        data[index + 30] = 0;
                    }
                    registerSprite(door);
                    return;
                }
                if (type == 11) {
                    readShortFrom(input);
                    readShortFrom(input);
                    readShortFrom(input);
                    input.read();
                    short count = readShortFrom(input);
                    for (int i = 0; i < count; i++) {
                        readShortFrom(input);
                    }
                }
            }
        } else {
            short w = readShortFrom(input);
            short h = readShortFrom(input);
            x -= 128;
            y -= 128;
            int px = 2 * x / 3;
            int py = 2 * y / 3;
            int pw = 2 * w / 3;
            int ph = 2 * h / 3;
            if (type == 6) {
                createAreas(6, px, py, pw, ph, 2, 0);
                return;
            }
            if (currentLevel != 15) {
                createAreas(6, px, py, pw, ph, 1, 0);
                return;
            }
        }
    }

    static boolean openResource(String name) {
        try {
            resourceName = name;
            openResourceStream();
            int size = resourceStream.readInt();
            resourcePos += 4;
            entryOffsets = new int[size];
            for (int i = 0; i < size; i++) {
                entryOffsets[i] = resourceStream.readInt();
                resourcePos += 4;
            }
            return true;
        } catch (IOException e) {
            closeResource();
            return false;
        }
    }

    static void closeResource() {
        readBuffer = null;
        resourceName = null;
        entryOffsets = null;
        resourcePos = 0;
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (IOException e) {
            }
            resourceStream = null;
        }
    }

    private static boolean openResourceStream() {
        try {
            resourcePos = 0;
            if (resourceStream != null) {
                resourceStream.close();
            }
            resourceStream = new DataInputStream(RF2.instance.getClass().getResourceAsStream(resourceName));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static byte[] readEntry(int entryIndex) {
        byte[] data = new byte[seekEntry(entryIndex)];
        try {
            resourceStream.readFully(data);
            return data;
        } catch (IOException e) {
            return null;
        }
    }

    // skips forward to the entry and returns its length
    private static int seekEntry(int entryIndex) {
        if (resourceName == null) {
            return -1;
        }
        if (resourceStream == null && !openResourceStream()) {
            return -1;
        }
        try {
            int offset;
            int skip;
            if ((offset = entryOffsets[entryIndex]) < resourcePos) {
                openResourceStream();
                skip = offset;
            } else if (offset > resourcePos) {
                skip = offset - resourcePos;
            } else {
                skip = 0;
            }
            if (skip > 0) {
                int chunk;
                for (int left = skip; left > 0; left -= chunk) {
                    chunk = left;
                    if (left > 256) {
                        chunk = 256;
                    }
                    if (readBuffer == null) {
                        readBuffer = new byte[256];
                    }
                    resourceStream.readFully(readBuffer, 0, chunk);
                }
                resourcePos += skip;
            }
            int length = resourceStream.readInt();
            resourcePos += 4;
            resourcePos += length;
            return length;
        } catch (IOException e) {
            closeResource();
            return -1;
        }
    }

    static int encodeSpriteOffset(int direction, int value) {
        if (direction == 0) {
            return -value & 0xffff;
        }
        if (direction == 2) {
            return value << 16;
        }
        if (direction == 4) {
            return value;
        }
        return -value << 16;
    }

    static int directionOf(int dx, int dy) {
        if (dx < 0) {
            if (dy < 0) {
                return 7;
            }
            if (dy > 0) {
                return 5;
            }
            return 6;
        }
        if (dx > 0) {
            if (dy < 0) {
                return 1;
            }
            if (dy > 0) {
                return 3;
            }
            return 2;
        }
        if (dy < 0) {
            return 0;
        }
        if (dy > 0) {
            return 4;
        }
        return 0;
    }

    private static boolean inRange(int value, int min, int max) {
        if (value >= min && value <= max) {
            return true;
        }
        return false;
    }

    static final boolean hitTest(short px, short py, short handle, int side, int extent) {
        short[] data = SpriteEngine.spritePools[(short) (handle >> 12 & 0xf)].items;
        short index = (short) (handle & 0xfff);
        short type;
        short x;
        short y;
        short w;
        short h;
        if ((type = (short) (handle >> 12 & 0xf)) < 4) {
            x = data[index + 0];
            y = data[index + 1];
            w = 0;
            h = 0;
            if (type == 2) {
                w = data[index + 4];
                h = data[index + 5];
            }
        } else {
            x = data[index + 0];
            y = data[index + 1];
            w = (short) (data[index + 2] >> 8 & 0xff);
            h = (short) (data[index + 2] & 0xff);
        }
        if (side == 0) {
            if (!inRange(x, px, px + extent) && !inRange(x + w, px, px + extent) && !inRange(px, x, x + w) || py <= y) {
                return false;
            }
            return true;
        }
        if (side == 2) {
            if (!inRange(y, py, py + extent) && !inRange(y + h, py, py + extent) && !inRange(py, y, y + h)
                    || px >= x + w) {
                return false;
            }
            return true;
        }
        if (side == 4) {
            if (!inRange(x, px, px + extent) && !inRange(x + w, px, px + extent) && !inRange(px, x, x + w)
                    || py >= y + h) {
                return false;
            }
            return true;
        }
        if (side == 6) {
            if (!inRange(y, py, py + extent) && !inRange(y + h, py, py + extent) && !inRange(py, y, y + h) || px <= x) {
                return false;
            }
            return true;
        }
        return false;
    }

    private static int packPosition(int px, int py, int w, int h, int x, int y, int extent) {
        int xx = x;
        int yy = y;
        if (extent == 0) {
            yy = py + h;
        } else if (extent == 2) {
            xx = px;
        } else if (extent == 4) {
            yy = py;
        } else if (extent == 6) {
            xx = px + w;
        }
        return xx << 16 | yy;
    }

    static final short findTarget(short source, short x, short y, int side, int extent, boolean skipFlagged) {
        int bestDistance = 99999;
        short best = -1;
        for (int i = 0; i < layerLists[5].size; i++) {
            short handle;
            if ((handle = layerLists[5].items[i]) != -1) {
                short k = (short) (handle & 0xfff);
                short[] coords;
                if (((coords = SpriteEngine.spritePools[(short) (handle >> 12 & 0xf)].items)[k + 2] & 0x20) != 0
                        && hitTest(x, y, handle, side, extent)) {
                    int packed = packPosition(coords[k + 0], coords[k + 1], coords[k + 4], coords[k + 5], x, y, side);
                    int px = (packed >> 16 & 0xffff) - x;
                    int py = (packed & 0xffff) - y;
                    int distance;
                    if ((distance = px * px + py * py) < bestDistance) {
                        bestDistance = distance;
                        best = handle;
                    }
                }
            }
        }
        for (int i = 0; i < layerLists[4].size; i++) {
            short handle;
            if ((handle = layerLists[4].items[i]) != -1 && source != handle) {
                short k = (short) (handle & 0xfff);
                short[] coords;
                if ((((coords = SpriteEngine.spritePools[(short) (handle >> 12 & 0xf)].items)[k + 5] & 0x80) == 0
                        || !skipFlagged) && (coords[k + 5] & 0x20) != 0 && hitTest(x, y, handle, side, extent)) {
                    int packed = packPosition(coords[k + 0], coords[k + 1], coords[k + 2] >> 8 & 0xff,
                            coords[k + 2] & 0xff, x, y, side);
                    int px = (packed >> 16 & 0xffff) + ((coords[k + 2] >> 8 & 0xff) >> 1) - x;
                    int py = (packed & 0xffff) + ((coords[k + 2] & 0xff) >> 1) - y;
                    int distance;
                    if ((distance = px * px + py * py) < bestDistance) {
                        bestDistance = distance;
                        best = handle;
                    }
                }
            }
        }
        return best;
    }

    // pushes the sprite out of the other along the shorter axis
    static final boolean resolveCollision(short[] sourceData, short source, short hit, short[] hitData, short hitIndex,
            short hitSrc) {
        short x1;
        short y1;
        short dx1;
        short dy1;
        short w1;
        short h1;
        if ((short) (hit >> 12 & 0xf) < 4) {
            x1 = sourceData[source + 0];
            y1 = sourceData[source + 1];
            dx1 = 0;
            dy1 = 0;
            w1 = sourceData[source + 4];
            h1 = sourceData[source + 5];
        } else {
            x1 = sourceData[source + 0];
            y1 = sourceData[source + 1];
            dx1 = (short) ((sourceData[source + 3] >> 8 & 0xff) - 127);
            dy1 = (short) ((sourceData[source + 3] & 0xff) - 127);
            w1 = (short) (sourceData[source + 2] >> 8 & 0xff);
            h1 = (short) (sourceData[source + 2] & 0xff);
        }
        short x2;
        short y2;
        short w2;
        short h2;
        if ((short) (hitSrc >> 12 & 0xf) < 4) {
            x2 = hitData[hitIndex + 0];
            y2 = hitData[hitIndex + 1];
            w2 = hitData[hitIndex + 4];
            h2 = hitData[hitIndex + 5];
        } else {
            x2 = hitData[hitIndex + 0];
            y2 = hitData[hitIndex + 1];
            w2 = (short) (hitData[hitIndex + 2] >> 8 & 0xff);
            h2 = (short) (hitData[hitIndex + 2] & 0xff);
        }
        boolean hitX;
        int dx;
        if (x1 < x2) {
            hitX = x2 - x1 <= w1;
            dx = -(x1 + w1 - x2) - 2;
            if (dx1 > 0) {
                dx -= dx1;
            }
        } else {
            hitX = x1 - x2 <= w2;
            dx = x2 + w2 - x1 + 2;
            if (dx1 < 0) {
                dx -= dx1;
            }
        }
        boolean hitY;
        int dy;
        if (y1 < y2) {
            hitY = y2 - y1 <= h1;
            dy = -(y1 + h1 - y2) - 2;
            if (dy1 > 0) {
                dy -= dy1;
            }
        } else {
            hitY = y1 - y2 <= h2;
            dy = y2 + h2 - y1 + 2;
            if (dy1 < 0) {
                dy -= dy1;
            }
        }
        if (hitY && hitX) {
            if (Math.abs(dx) < Math.abs(dy)) {
                translateSprite(hit, (short) dx, (short) 0);
            } else {
                translateSprite(hit, (short) 0, (short) dy);
            }
            return true;
        }
        return false;
    }

    static final boolean intersects(short[] data, short index, short[] other, short otherIndex) {
        int x = data[index + 0] + (short) ((data[index + 3] >> 8 & 0xff) - 127);
        int y = data[index + 1] + (short) ((data[index + 3] & 0xff) - 127);
        short ox = other[otherIndex + 0];
        short oy = other[otherIndex + 1];
        if (y + (short) (data[index + 2] & 0xff) < oy) {
            return false;
        }
        if (y > oy + other[otherIndex + 5]) {
            return false;
        }
        if (x + (short) (data[index + 2] >> 8 & 0xff) < ox) {
            return false;
        }
        if (x > ox + other[otherIndex + 4]) {
            return false;
        }
        return true;
    }

    static final boolean intersectsWithSpeed(short[] data, short index, short[] other, short otherIndex) {
        int x = data[index + 0] + (short) ((data[index + 3] >> 8 & 0xff) - 127);
        int y = data[index + 1] + (short) ((data[index + 3] & 0xff) - 127);
        int ox = other[otherIndex + 0] + (short) ((other[otherIndex + 3] >> 8 & 0xff) - 127);
        int oy = other[otherIndex + 1] + (short) ((other[otherIndex + 3] & 0xff) - 127);
        if (y + (short) (data[index + 2] & 0xff) < oy) {
            return false;
        }
        if (y > oy + (short) (other[otherIndex + 2] & 0xff)) {
            return false;
        }
        if (x + (short) (data[index + 2] >> 8 & 0xff) < ox) {
            return false;
        }
        if (x > ox + (short) (other[otherIndex + 2] >> 8 & 0xff)) {
            return false;
        }
        return true;
    }

    static final int clampToEdge(short side, short[] data, short index, short[] other, short otherIndex, short otherId) {
        short w = (short) (data[index + 2] >> 8 & 0xff);
        short h = (short) (data[index + 2] & 0xff);
        short x = data[index + 0];
        short y = data[index + 1];
        int cx = x;
        int cy = y;
        short ox;
        short oy;
        short ow;
        short oh;
        if ((short) (otherId >> 12 & 0xf) < 4) {
            ox = other[otherIndex + 0];
            oy = other[otherIndex + 1];
            ow = other[otherIndex + 4];
            oh = other[otherIndex + 5];
        } else {
            ox = other[otherIndex + 0];
            oy = other[otherIndex + 1];
            ow = (short) (other[otherIndex + 2] >> 8 & 0xff);
            oh = (short) (other[otherIndex + 2] & 0xff);
        }
        if (side == 0) {
            cy = oy + oh;
            if (y <= oy + oh) {
                cy = y;
            }
        } else if (side == 2) {
            cx = ox;
            if (x + w > ox) {
                cx = x;
            }
        } else if (side == 4) {
            cy = oy;
            if (y + h > oy) {
                cy = y;
            }
        } else if (side == 6) {
            cx = ox + ow;
            if (x <= ox + ow) {
                cx = x;
            }
        }
        return cx << 16 & ~0xffff | cy & 0xffff;
    }

    public static void loadFontData(InputStream in) {
        try {
            sheetImage = getIconImage(0);
            DataInputStream input = new DataInputStream(in);
            fontOffsets = new short[input.readByte()];
            fontYOffset = input.readByte();
            fontClipWidths = new byte[input.readByte()];
            fontHeight = input.readByte();
            byte advanceEntries;
            if ((advanceEntries = input.readByte()) == 0) {
                fontAdvance = fontClipWidths;
            } else {
                fontAdvance = new byte[advanceEntries];
            }
            spaceWidth = input.readByte();
            digitOffset = input.readByte();
            input.skipBytes(1);
            for (int i = 0; i < fontOffsets.length; i++) {
                fontOffsets[i] = input.readShort();
            }
            input.readFully(fontClipWidths);
            if (advanceEntries != 0) {
                input.readFully(fontAdvance);
            }
            input.close();
        } catch (IOException e) {
        }
    }

    private static void clearGlyphData() {
        glyphMap = null;
        glyphOffsets = null;
    }

    public static void loadGlyphData(InputStream input) {
        try {
            DataInputStream dataInputStream = new DataInputStream(input);
            dataInputStream.skipBytes(4);
            short mapLength = dataInputStream.readShort();
            short offsetCount = dataInputStream.readShort();
            glyphMap = new byte[mapLength];
            dataInputStream.readFully(glyphMap);
            glyphOffsets = new short[offsetCount];
            for (int i = 0; i < glyphOffsets.length; i++) {
                glyphOffsets[i] = dataInputStream.readShort();
            }
            dataInputStream.close();
        } catch (IOException e) {
        }
    }

    private static void formatDigits(int number, int minDigits) {
        int count = 0;
        if (number >= 10) {
            int tens = (byte) (number / 10);
            number -= tens * 10;
            digitBuffer[0] = (byte) (tens + digitOffset);
            count++;
        } else if (minDigits > 1) {
            digitBuffer[0] = digitOffset;
            count++;
        }
        digitBuffer[count] = (byte) (number + digitOffset);
        count++;
        digitBuffer[count] = 0;
    }

    private static int measureText(byte[] text) {
        int width = 0;
        for (int i = 0; i < text.length; i++) {
            int ch;
            if ((ch = text[i]) >= 4) {
                ch -= 4;
                width += fontAdvance[ch];
            } else {
                if (ch != 2) {
                    return width;
                }
                width += spaceWidth;
            }
        }
        return width;
    }

    private static void drawText(Graphics g, int x, int y, byte[] text) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int drawX = x;
        for (int i = 0; drawX < screenWidthValue && i < text.length; i++) {
            int ch;
            if ((ch = text[i]) >= 4) {
                ch -= 4;
                g.setClip(drawX, y, fontClipWidths[ch], fontHeight);
                g.drawImage(sheetImage, drawX - fontOffsets[ch], y - fontYOffset, 20);
                drawX += fontAdvance[ch];
            } else {
                if (ch != 2) {
                    break;
                }
                drawX += spaceWidth;
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    private static void drawCenteredText(Graphics g, int centerX, int y, int id) {
        drawTextLine(g, centerX - (measureLine(id, 0) >> 1), y, id);
    }

    private static void drawTextLine(Graphics g, int x, int y, int id) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int drawX = x;
        int i = 0;
        while (drawX < screenWidthValue) {
            int ch;
            if ((ch = glyphMap[glyphOffsets[id] + i]) >= 4) {
                ch -= 4;
                g.setClip(drawX, y, fontClipWidths[ch], fontHeight);
                g.drawImage(sheetImage, drawX - fontOffsets[ch], y - fontYOffset, 20);
                drawX += fontAdvance[ch];
            } else {
                if (ch != 2) {
                    break;
                }
                drawX += spaceWidth;
            }
            i++;
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    private static boolean hasTextAt(int id, int column) {
        if (glyphMap[glyphOffsets[id] + column] != 0) {
            return true;
        }
        return false;
    }

    // draws up to maxLines lines from the given column; returns the next column, or 0 at the end of the text
    private static int drawTextLines(Graphics g, int x, int y, int maxLines, int id, int column, boolean centered,
            int lineSpacing) {
        int ch = -1;
        int columnPos = column;
        int xPos = centered ? x - (measureLine(id, column) >> 1) : x;
        int yPos = y;
        int lines = 0;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        while (lines < maxLines && ch != 0) {
            if ((ch = glyphMap[glyphOffsets[id] + columnPos]) >= 4) {
                ch -= 4;
                g.setClip(xPos, yPos, fontClipWidths[ch], fontHeight);
                g.drawImage(sheetImage, xPos - fontOffsets[ch], yPos - fontYOffset, 20);
                xPos += fontAdvance[ch];
                ch += 4;
            } else if (ch == 2) {
                xPos += spaceWidth;
            } else if (ch == 1) {
                lines++;
                yPos += lineSpacing;
                xPos = centered ? x - (measureLine(id, columnPos + 1) >> 1) : x;
            }
            columnPos++;
        }
        g.setClip(clipX, clipY, clipW, clipH);
        if (ch == 0) {
            return 0;
        }
        return columnPos;
    }

    private static int measureLine(int id, int column) {
        int width = 0;
        int i = column;
        while (true) {
            int ch;
            if ((ch = glyphMap[glyphOffsets[id] + i]) >= 4) {
                ch -= 4;
                width += fontAdvance[ch];
            } else {
                if (ch != 2) {
                    return width;
                }
                width += spaceWidth;
            }
            i++;
        }
    }

    static void slideInHud() {
        if (hudTimer <= 0) {
            hudTimer = 106;
            return;
        }
        if (hudTimer < 18) {
            hudTimer = 106 - hudTimer;
            return;
        }
        if (hudTimer < 88) {
            hudTimer = 88;
        }
    }

    static void showDialog(short item, short target) {
        SpriteEngine.actionState = 2;
        SpriteEngine.setPlayerAnimation(28);
        SpriteEngine.playerVisible = false;
        dialogList.add(item);
        if (target == -1) {
            dialogList.add(SpriteEngine.playerSprite);
        } else {
            dialogList.add(target);
        }
        dialogList.add(0);
        dialogQueued = true;
        dialogTimer = 0;
        dialogActive = true;
    }

    private static void closeDialog() {
        dialogQueued = false;
        dialogIndex = 0;
        dialogTimer = 0;
        dialogList.clear();
        dialogActive = false;
        GameCanvas.lastKeyStates = 0;
        GameCanvas.pressedKeys = 0;
        GameCanvas.keyStates = 0;
    }

    private static void drawHud(Graphics graphics) {
        if (hudTimer > 0) {
            hudTimer -= 3;
            int hudY;
            if (hudTimer > 88) {
                hudY = 88 - hudTimer;
            } else if (hudTimer <= 18) {
                hudY = hudTimer - 18;
            } else {
                hudY = 0;
            }
            Image icon = getIconImage(3);
            graphics.setClip(0, hudY, 24, 18);
            graphics.drawImage(icon, 0, hudY, 0);
            int hp;
            if ((hp = SpriteEngine.hitPoints) > 100) {
                hp = 100;
            }
            int meterHeight = 10 * hp / 100;
            graphics.setClip(4, hudY + 4 + 10 - meterHeight, 11, meterHeight);
            graphics.drawImage(icon, -20, hudY + 4 - 4, 0);
            int bonusHeight = 7 * SpriteEngine.bonusPoints / 100;
            graphics.setClip(16, hudY + 6 + 7 - bonusHeight, 4, bonusHeight);
            graphics.drawImage(icon, -20, hudY + 6 - 6, 0);
            graphics.setClip(screenWidthValue - 48, hudY, 48, 18);
            graphics.drawImage(icon, screenWidthValue - 48 - 40, hudY, 0);
            SpriteEngine.drawFrame(graphics, 0, hudY, screenWidthValue - 12 - 10, 1, (short) 765, 4 + SpriteEngine.activeSlot);
            graphics.setClip(0, 0, canvasWidth, canvasHeight);
            short[] dat = SpriteEngine.spritePools[0].items;
            short index = (short) (SpriteEngine.slotSummary & 0xfff);
            short count = dat[index + 1];
            formatDigits(count, 2);
            drawText(graphics, screenWidthValue - 48 + 6, hudY + 3, digitBuffer);
            graphics.setColor(255, 122, 53);
            int dotX = screenWidthValue - 48 + 17;
            int dotY = hudY + 5;
            short dots = dat[index + 2];
            for (int dot = 0; dot < dots; dot++) {
                graphics.fillRect(dotX, dotY, 2, 2);
                dotY += 3;
                dotX++;
            }
        }
    }

    private static void setProgressMax(int value) {
        loadProgress = 0;
        progressMax = value;
    }

    private static void repaintAndYield() {
        loadProgress++;
        needsRepaint = true;
        canvas.repaint();
        canvas.serviceRepaints();
    }

    private static void drawLoadingBar(Graphics g) {
        clipToScreen(g);
        int percent;
        if ((percent = 100 * loadProgress / progressMax) > 100) {
            percent = 100;
        }
        int barY = screenHeightValue - 22;
        g.setColor(0);
        g.fillRect(halfScreenWidth - 25, barY + 1, 50, 8);
        g.setColor(255);
        g.fillRect(halfScreenWidth - 25, barY + 1, percent >> 1, 8);
        g.setColor(0xffffff);
        g.drawRect(halfScreenWidth - 26, barY, 51, 9);
        if (percent != 100 && !showIntro && pendingLevel != 16) {
            if (previousLevel < pendingLevel) {
                drawCenteredText(g, halfScreenWidth, barY - 15, 100);
                return;
            }
            drawCenteredText(g, halfScreenWidth, barY - 15, 101);
        }
    }

    private static void useLabelGlyphs() {
        glyphMap = labelGlyphMap;
        glyphOffsets = labelGlyphOffsets;
    }

    private static void stashGlyphs() {
        stashedGlyphMap = glyphMap;
        stashedGlyphOffsets = glyphOffsets;
    }

    private static void unstashGlyphs() {
        glyphMap = stashedGlyphMap;
        glyphOffsets = stashedGlyphOffsets;
    }

    private static void dropGlyphStash() {
        stashedGlyphMap = null;
        stashedGlyphOffsets = null;
    }

    private static void initMenu() {
        menuSubState = 0;
        menuCursor = 0;
        menuNextColumn = 0;
        menuStackDepth = 0;
        menuY = 16;
        menuVisibleCount = (byte) ((128 - (menuY << 1)) / 12);
        menuState = 0;
    }

    private static void clearMenuState() {
        menuState = 2;
        menuStackDepth = 0;
        GameCanvas.pressedKeys = 0;
        updateMenuState();
    }

    private static void resetMenuY() {
        menuTop = 0;
        menuY = (byte) (menuTop - 2);
    }

    private static void drawLeftLabel(int id) {
        if (id != -1) {
            drawTextLine(menuGraphics, 4, 114, id);
        }
    }

    private static void drawRightLabel(int id) {
        if (id != -1) {
            int width = measureLine(id, 0);
            drawTextLine(menuGraphics, 128 - width - 4, 114, id);
        }
    }

    private static void drawLabels(int right, int left) {
        drawRightLabel(right);
        drawLeftLabel(left);
    }

    private static void fillScreen(int color) {
        menuFillColor = color;
        menuGraphics.setColor(color);
        menuGraphics.fillRect(0, 0, 128, 128);
    }

    private static void drawImageCentered(Image image) {
        menuGraphics.drawImage(image, 128 - image.getWidth() >> 1, 128 - image.getHeight() >> 1, 20);
    }

    private static void drawImageCenteredX(Image image, int y) {
        menuGraphics.drawImage(image, 128 - image.getWidth() >> 1, y, 20);
    }

    private static void drawTitleBackdrop() {
        menuGraphics.setColor(0);
        menuGraphics.fillRect(0, 0, 128, 128);
        if (menuState != 13 && menuState != 38 && menuState != 29 && menuState != 30 && menuState != 7
                && menuState != 6) {
            drawImageCenteredX(getIconImage(1), 2);
            drawImageCenteredX(getIconImage(2), 20);
        }
    }

    private static void drawBackground() {
        drawTitleBackdrop();
    }

    private static void drawPictureScreen() {
        fillScreen(menuFillColor);
        drawImageCentered(menuBackdrop);
    }

    private static void drawGrid(int spacing) {
        menuGraphics.setColor(0);
        if (spacing <= 1) {
            menuGraphics.fillRect(0, 0, 128, 128);
            return;
        }
        for (int y = 0; y < 128; y += spacing) {
            menuGraphics.drawLine(0, y, 128, y);
        }
    }

    private static void drawSelectionHighlight() {
        int width = measureLine(menuIds[menuCursor], 0);
        int x = (128 - width >> 1) - 5;
        menuGraphics.setColor(0xf80000);
        menuGraphics.fillRect(x, 46 + menuY + menuScroll + 12 * menuCursor - 2, width + 10, 16);
    }

    private static void drawMenuItems() {
        for (int i = 0; i < menuIds.length; i++) {
            drawTextLines(menuGraphics, 64, 46 + menuY + menuScroll + 12 * i, 1, menuIds[i], 0, true, 12);
        }
    }

    private static void drawMenuScreen() {
        drawBackground();
        drawSelectionHighlight();
        if (menuTitleId != -1) {
            drawCenteredText(menuGraphics, 64, menuY, menuTitleId);
        }
        drawMenuItems();
        stashGlyphs();
        useLabelGlyphs();
        if (menuState != 13 && menuState != 38 && menuState != 29) {
            if (menuStackDepth != 0) {
                drawRightLabel(3);
            }
            drawLeftLabel(8);
        }
        unstashGlyphs();
    }

    private static void showLevelIntro(byte choice) {
        introLevel = choice;
        menuState = 13;
        menuStackDepth = 0;
        updateMenuState();
    }

    private static void startFade() {
        fadingOut = true;
        fadeLevel = 8;
    }

    private static void showImage(Image image, int color) {
        menuFillColor = color;
        menuBackdrop = image;
        menuTimestamp = GameCanvas.currentTime;
    }

    private static void setMenuTarget(int textId, int color) {
        menuFillColor = color;
        menuTextId = textId;
        menuTimestamp = GameCanvas.currentTime;
    }

    private static void setMenuPages(int textId, int visibleLines, int top, int color) {
        menuSubState = 0;
        menuTextId = textId;
        menuLines = (byte) visibleLines;
        textTop = (short) top;
        menuFillColor = color;
    }

    private static void setMenuLists(int[] items, int[] ids, int visibleCount, int titleId) {
        menuItems = items;
        menuIds = ids;
        menuLines = (byte) visibleCount;
        menuTitleId = titleId;
        menuScroll = 0;
    }

    private static void setMenuTitle(int titleId, int textId) {
        menuTitleId = titleId;
        menuTextId = textId;
    }

    private static void pushMenuState() {
        menuStackStates[menuStackDepth] = menuState;
        menuStackCursors[menuStackDepth] = (byte) menuCursor;
        menuStackDepth++;
    }

    private static void popMenuState() {
        if (menuStackDepth > 0) {
            menuStackDepth--;
            menuNext = menuStackStates[menuStackDepth];
            menuCursor = menuStackCursors[menuStackDepth];
        }
    }

    private static void handleMenuInput() {
        if (GameCanvas.isPressed(133648)) {
            menuNext = (byte) menuItems[menuCursor >= menuItems.length ? 0 : menuCursor];
            pushMenuState();
            menuCursor = 0;
            startFade();
            return;
        }
        if (menuStackDepth != 0 && GameCanvas.isPressed(1024)) {
            popMenuState();
            startFade();
            return;
        }
        if (GameCanvas.isPressed(4)) {
            menuCursor--;
            if (menuCursor < 0) {
                menuCursor = menuItems.length - 1;
            }
        } else if (GameCanvas.isPressed(8)) {
            menuCursor++;
            if (menuCursor >= menuItems.length) {
                menuCursor = 0;
            }
        }
        if (menuState == 26 && selectedLanguage != menuCursor) {
            selectedLanguage = menuCursor;
            stashGlyphs();
            loadTextBank(13, selectedLanguage);
            labelGlyphMap = glyphMap;
            labelGlyphOffsets = glyphOffsets;
            unstashGlyphs();
        }
    }

    private static void updateMenuState() {
        menuBackdrop = null;
        menuNavDepth = 0;
        switch (menuState) {
            case 0:
                menuState = 11;
                updateMenuState();
                return;
            case 2:
                if (saveData[SAVE_LEVEL] >= 0) {
                    if (mainMenuItems != null) {
                        rootMenuItems = mainMenuItems;
                        rootMenuIds = mainMenuIds;
                    }
                } else {
                    rootMenuItems = lowMenuItems;
                    rootMenuIds = lowMenuIds;
                }
                menuStackDepth = 0;
                setMenuLists(rootMenuItems, rootMenuIds, menuVisibleCount, -1);
                return;
            case 3:
                if (saveData[SAVE_LEVEL] >= 0) {
                    menuState = 13;
                    menuStackDepth = 0;
                    menuSubState = 0;
                    loadSaveData();
                } else {
                    menuState = 4;
                }
                updateMenuState();
                return;
            case 4:
                setMenuLists(difficultyMenuItems, difficultyMenuIds, menuVisibleCount, 9);
                return;
            case 6:
                setMenuPages(0, menuVisibleCount, 128, 0);
                openResource("l");
                helpMenuBank = readEntry(3 + selectedLanguage);
                helpBodyBank = readEntry(2);
                closeResource();
                return;
            case 7:
                setMenuPages(7, menuVisibleCount, 128, 0);
                menuNext = menuState;
                return;
            case 8:
                setMenuTitle(18, 8);
                menuNext = 17;
                return;
            case 9:
                menuStackDepth = 0;
                menuSubState = 0;
                setMenuLists(pauseMenuItems, pauseMenuIds, menuVisibleCount, -1);
                return;
            case 11:
                setMenuTarget(0, 0);
                menuNext = 12;
                return;
            case 12:
                showImage(getIconImage(4), 0xb80201);
                menuNext = 26;
                return;
            case 13:
            case 38:
                setMenuTarget(56 + (introLevel - 1), 0);
                menuNext = 15;
                return;
            case 14:
                menuNext = 26;
                return;
            case 15:
                menuSubState = 0;
                menuCursor = 0;
                GameCanvas.lastKeyStates = 0;
                GameCanvas.pressedKeys = 0;
                GameCanvas.keyStates = 0;
                drawRightLabel(82);
                drawLeftLabel(7);
                return;
            case 16:
                menuSubState = 0;
                drawRightLabel(-1);
                drawLeftLabel(7);
                menuState = 15;
                updateMenuState();
                return;
            case 17:
                RF2.instance.exit();
                return;
            case 18:
            case 19:
            case 20:
                if (saveData[SAVE_LEVEL] >= 0) {
                    menuNext = 27;
                } else {
                    menuNext = 28;
                }
                difficultyChoice = (byte) (menuState - 18);
                saveData[SAVE_DIFFICULTY] = difficultyChoice;
                startFade();
                return;
            case 21:
            case 22:
            case 23:
            case 24:
            case 25: {
                int language;
                selectedLanguage = language = menuState - 21;
                loadTextBank(3);
                saveData[18] = (byte) language;
                saveData();
                menuNext = 2;
                startFade();
                menuCursor = 0;
                return;
            }
            case 26:
                clearIconImage(1);
                clearIconImage(2);
                clearIconImage(4);
                setMenuLists(languageMenuItems, languageMenuIds, menuVisibleCount, -1);
                menuCursor = saveData[18];
                selectedLanguage = saveData[18];
                stashGlyphs();
                for (int i = 0; i < 5; i++) {
                    loadTextBank(13, i);
                    labelBanks[i] = glyphMap;
                    labelBankOffsets[i] = glyphOffsets;
                }
                labelGlyphMap = labelBanks[selectedLanguage];
                labelGlyphOffsets = labelBankOffsets[selectedLanguage];
                unstashGlyphs();
                return;
            case 27:
                setMenuTitle(1, 13);
                menuNext = 28;
                return;
            case 28:
                menuStackDepth = 0;
                menuNext = 9;
                menuSubState = 0;
                resetSave();
                return;
            case 29:
                loadTextBank(8);
                setMenuPages(0, menuVisibleCount - 1, 128, 0);
                menuNext = 28;
                return;
            case 30:
                menuSubState = 2;
                resetGameObjects();
                loadTextBank(8);
                menuNext = 33;
                return;
            case 33:
                resetGameObjects();
                menuCursor = 3;
                if (saveData[SAVE_LEVEL] >= 0) {
                    menuCursor++;
                }
                loadTextBank(3);
                dataCached = false;
                menuState = 2;
                updateMenuState();
                return;
            case 34:
                setMenuTarget(56 + (introLevel - 1), 0);
                return;
            case 35:
                menuStackDepth = 0;
                animPhase = 0;
                return;
            case 36:
                menuNext = 33;
                setMenuTitle(83, 84);
                return;
            case 37:
                menuNext = 33;
                setMenuTitle(83, 84);
                break;
            default:
                break;
        }
    }

    private static void handleMenuNavigation() {
        if (menuState != 7) {
            keyComboIndex = 0;
        }
        if (fadingOut) {
            fadeLevel >>= 1;
            if (fadeLevel == 0) {
                menuBackdrop = null;
                fadingOut = false;
                menuState = menuNext;
                updateMenuState();
                return;
            }
        } else {
            switch (menuState) {
                case 0:
                    updateMenuState();
                    return;
                case 2:
                case 4:
                case 9:
                case 26:
                    handleMenuInput();
                    return;
                case 3:
                    if (GameCanvas.isPressed(133648)) {
                        startFade();
                        return;
                    }
                    if (menuStackDepth != 0 && GameCanvas.isPressed(1024)) {
                        popMenuState();
                        startFade();
                        return;
                    }
                    if (GameCanvas.isPressed(4)) {
                        menuCursor--;
                        if (menuCursor < 0) {
                            menuCursor = menuItems.length;
                            return;
                        }
                        break;
                    }
                    if (GameCanvas.isPressed(8)) {
                        menuCursor++;
                        if (menuCursor >= menuItems.length) {
                            menuCursor = 0;
                            return;
                        }
                    }
                    break;
                case 6:
                case 7:
                case 29: {
                    if (menuState == 7) {
                        // entering the key sequence toggles level skipping
                        if (GameCanvas.isPressed(comboKeys[keyComboIndex])) {
                            keyComboIndex++;
                            if (keyComboIndex == comboKeys.length) {
                                levelSkipping = !levelSkipping;
                                keyComboIndex = 0;
                            }
                        } else if (GameCanvas.pressedKeys != 0) {
                            keyComboIndex = 0;
                        }
                    }
                    boolean leave = false;
                    if (GameCanvas.isPressed(133648)
                            && ((menuNextColumn != 0 || menuSubState != 0) && menuState == 7 || menuState != 7)) {
                        if (menuNextColumn == 0) {
                            leave = true;
                        } else {
                            menuNavStack[menuNavDepth] = menuSubState;
                            menuNavDepth++;
                            menuSubState = menuNextColumn;
                        }
                    } else if (GameCanvas.isPressed(1024)) {
                        if (menuSubState > 0 && (menuState == 6 || menuState == 7)) {
                            menuNavDepth--;
                            menuSubState = menuNavStack[menuNavDepth];
                        } else {
                            leave = true;
                        }
                    } else {
                        textTop = 4;
                    }
                    if (leave) {
                        if (menuState != 29 || GameCanvas.isPressed(1024)) {
                            popMenuState();
                            helpBodyBank = null;
                            helpMenuBank = null;
                            if (menuState == 29) {
                                loadTextBank(3);
                            }
                        }
                        startFade();
                        menuNavDepth = 0;
                        return;
                    }
                    break;
                }
                case 8:
                case 27:
                case 36:
                case 37:
                    if (GameCanvas.isPressed(133648)) {
                        menuCursor = 0;
                        if (menuState == 27) {
                            saveData[SAVE_LEVEL] = -1;
                        }
                        startFade();
                        return;
                    }
                    if (GameCanvas.isPressed(1024)) {
                        popMenuState();
                        startFade();
                        return;
                    }
                    break;
                case 11:
                case 13:
                case 34:
                case 38: {
                    long elapsed = GameCanvas.currentTime - menuTimestamp;
                    boolean lastPage = !(menuNextColumn != 0 && hasTextAt(menuTextId, menuNextColumn));
                    boolean confirm = GameCanvas.isPressed(133648);
                    if (GameCanvas.isPressed(1024) && (menuState == 38 || menuState == 34)) {
                        if (menuState == 11) {
                            pushMenuState();
                            menuNext = 8;
                        } else if (menuState == 38) {
                            menuStackDepth = 1;
                            menuStackStates[0] = 38;
                            menuNext = 37;
                            startFade();
                        } else {
                            popMenuState();
                        }
                        startFade();
                        return;
                    }
                    if (menuState == 11 && elapsed >= 2000L && confirm || (menuState == 38 || menuState == 34) && confirm) {
                        if (!lastPage) {
                            menuSubState = menuNextColumn;
                            menuTimestamp = GameCanvas.currentTime;
                            return;
                        }
                        if (menuState == 38) {
                            menuNext = 15;
                            startFade();
                            return;
                        }
                        if (menuState == 34) {
                            if (menuNextColumn == 0 && menuSubState == 0) {
                                break;
                            }
                            menuSubState = 0;
                            menuNext = menuState;
                            if (menuNextColumn == 0) {
                                startFade();
                                return;
                            }
                            break;
                        }
                        startFade();
                        return;
                    }
                    if (elapsed >= 3000L && menuState == 11) {
                        if (!lastPage) {
                            menuSubState = menuNextColumn;
                            menuNext = menuState;
                            menuTimestamp = GameCanvas.currentTime;
                        }
                        startFade();
                        return;
                    }
                    break;
                }
                case 12:
                case 14: {
                    long elapsed;
                    if ((elapsed = GameCanvas.currentTime - menuTimestamp) >= 2000L && GameCanvas.isPressed(133648)) {
                        startFade();
                        return;
                    }
                    if (elapsed >= 3000L) {
                        startFade();
                        return;
                    }
                    break;
                }
                case 30:
                    if (GameCanvas.isPressed(133648)) {
                        menuSubState++;
                        if (menuSubState > 2) {
                            startFade();
                            return;
                        }
                    }
                    break;
                case 35:
                    if (GameCanvas.isPressed(132112)) {
                        popMenuState();
                        menuNext = 15;
                        startFade();
                    }
                    animPhase++;
                    animPhase &= 7;
                    break;
                default:
                    break;
            }
        }
    }

    private static void drawMenu(Graphics g) {
        menuGraphics = g;
        clipToScreen(g);
        if (fadingOut) {
            drawGrid(fadeLevel);
            return;
        }
        if (menuState != 11 && menuState != 13 && menuState != 38 && menuState != 34) {
            if (menuState == 12 || menuState == 14) {
                drawPictureScreen();
                return;
            }
            if (menuState == 2 || menuState == 9 || menuState == 4 || menuState == 26) {
                if (menuState == 2 || menuState == 9) {
                    drawRightLabel(-1);
                }
                drawMenuScreen();
                return;
            }
            if (menuState == 3) {
                return;
            }
            if (menuState == 29 || menuState == 6 || menuState == 7) {
                drawBackground();
                if (menuState == 6) {
                    loadGlyphData(new ByteArrayInputStream(helpBodyBank));
                }
                menuNextColumn = drawTextLines(menuGraphics, 64, textTop + 12, menuLines, menuTextId, menuSubState,
                        true, 12);
                if (menuState == 6) {
                    loadGlyphData(new ByteArrayInputStream(helpMenuBank));
                }
                if (menuState == 7 && levelSkipping) {
                    drawTextLine(menuGraphics, 128 - measureLine(16, 0), 0, 16);
                }
                if (menuState == 7) {
                    drawCenteredText(menuGraphics, 64, 0, 4);
                } else if (menuState == 6) {
                    drawCenteredText(menuGraphics, 64, 0, 3);
                }
                if (menuState == 6 && menuSubState == 0) {
                    drawCenteredText(menuGraphics, 64, 8, 17);
                    int x = 64 - (fontAdvance[7] * 2 + fontAdvance[53] + fontAdvance[23] + fontAdvance[23]
                            + fontAdvance[24] >> 1);
                    drawTextLine(menuGraphics, x, 16, 14);
                    x = x + measureLine(14, 0);
                    formatDigits(1, 1);
                    drawText(menuGraphics, x, 16, digitBuffer);
                    x = x + measureText(digitBuffer);
                    drawTextLine(menuGraphics, x, 16, 15);
                    x = x + measureLine(15, 0);
                    formatDigits(1, 1);
                    drawText(menuGraphics, x, 16, digitBuffer);
                    x = x + measureText(digitBuffer);
                    drawTextLine(menuGraphics, x, 16, 15);
                    x = x + measureLine(15, 0);
                    formatDigits(2, 1);
                    drawText(menuGraphics, x, 16, digitBuffer);
                }
                stashGlyphs();
                useLabelGlyphs();
                if (menuNextColumn == 0 && menuSubState == 0) {
                    drawLeftLabel(-1);
                } else {
                    drawLeftLabel(2);
                }
                drawRightLabel(3);
                unstashGlyphs();
                return;
            }
            if (menuState == 8 || menuState == 27 || menuState == 36 || menuState == 37) {
                drawBackground();
                menuGraphics.setColor(4, 135, 0);
                drawTextLines(menuGraphics, 64, 38, 8, menuTextId, 0, true, 12);
                stashGlyphs();
                useLabelGlyphs();
                drawLabels(4, 5);
                unstashGlyphs();
                return;
            }
            if (menuState == 30) {
                menuGraphics.setColor(0);
                menuGraphics.fillRect(0, 0, screenWidthValue, screenHeightValue);
                short textId = (short) (1 + menuSubState);
                drawTextLines(menuGraphics, menuOffsetX + halfScreenWidth, menuY, menuVisibleCount, textId, 0, true, 12);
                stashGlyphs();
                useLabelGlyphs();
                drawRightLabel(-1);
                drawLeftLabel(2);
                unstashGlyphs();
                return;
            }
            if (menuState == 35) {
                menuGraphics.setColor(0);
                menuGraphics.fillRect(0, 0, screenWidthValue, screenHeightValue);
                drawCenteredText(menuGraphics, 64, menuY, 82);
                menuGraphics.setColor(255, 255, 255);
                menuGraphics.drawRect(20, 20, 88, 88);
                short[] playerData = SpriteEngine.spritePools[(short) (SpriteEngine.playerSprite >> 12 & 0xf)].items;
                short playerIndex = (short) (SpriteEngine.playerSprite & 0xfff);
                drawMapObjects(menuGraphics, 20, 20, 88, mapPixelWidth, 88, mapPixelHeight);
                int pulse;
                if ((pulse = animPhase & 7) >= 3) {
                    pulse = 7 - pulse;
                }
                int half = pulse >> 1;
                if (waypointRefs.items[waypointRef + 2] > 0) {
                    short current = waypointRefs.items[waypointRef + 3];
                    g.setColor(255, 255, 0);
                    menuGraphics.fillRect(20 + waypoints.items[current] * 88 / mapPixelWidth - half,
                            20 + waypoints.items[current + 1] * 88 / mapPixelHeight - half, 1 + (half << 1),
                            1 + (half << 1));
                }
                int px = 20 + playerData[playerIndex + 0] * 88 / mapPixelWidth;
                int py = 20 + playerData[playerIndex + 1] * 88 / mapPixelHeight;
                g.setColor(0, 255, 255);
                menuGraphics.drawLine(px - half, py - half, px + half, py + half);
                menuGraphics.drawLine(px + half, py - half, px - half, py + half);
                drawLeftLabel(-1);
                drawRightLabel(80);
            }
        } else {
            int visibleLines = menuVisibleCount;
            if (menuState == 11) {
                visibleLines++;
            }
            if (menuState != 13 && menuState != 34 && menuState != 38) {
                fillScreen(menuFillColor);
            } else {
                g.setColor(0);
                g.fillRect(0, 0, screenWidthValue, screenHeightValue);
            }
            menuNextColumn = drawTextLines(menuGraphics, 64, 0, visibleLines, menuTextId, menuSubState, true, 12);
            if (menuState == 13 || menuState == 34 || menuState == 38) {
                stashGlyphs();
                useLabelGlyphs();
                if (menuState == 38) {
                    drawRightLabel(10);
                    drawLeftLabel(2);
                } else if (menuState == 13) {
                    drawRightLabel(-1);
                    drawLeftLabel(-1);
                } else {
                    drawRightLabel(3);
                    if (menuNextColumn == 0 && menuSubState == 0) {
                        drawLeftLabel(-1);
                    } else {
                        drawLeftLabel(2);
                    }
                }
                unstashGlyphs();
            }
        }
    }

    private static void saveRecord(String name, byte[] data, int offset) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException e) {
        }
        try {
            recordStore = RecordStore.openRecordStore(name, true);
        } catch (RecordStoreException e) {
        }
        try {
            recordStore.addRecord(data, offset, data.length - offset);
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    private static boolean loadRecord(String name, byte[] buffer) {
        boolean loaded = false;
        try {
            recordStore = RecordStore.openRecordStore(name, true);
            RecordEnumeration records;
            if ((records = recordStore.enumerateRecords(null, null, true)).hasNextElement()) {
                int recordId = records.nextRecordId();
                ByteArrayInputStream stream = new ByteArrayInputStream(recordStore.getRecord(recordId));
                stream.read(buffer, 0, buffer.length);
                loaded = true;
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
        return loaded;
    }

    private static void saveData() {
        saveRecord("RF2", saveData, 0);
    }

    private static void clearSaveData() {
        for (int i = 0; i < saveData.length; i++) {
            saveData[i] = 0;
        }
        saveData[SAVE_LEVEL] = -1;
        saveData[17] = saveVersion;
        saveData[18] = 0;
    }

    private static void loadRecordStore() {
        if (!saveLoaded && !loadRecord("RF2", saveData)) {
            clearSaveData();
        }
        saveLoaded = true;
    }

    private static void setScreenSize(int width, int height) {
        frameCounter = 0;
        canvasWidth = (short) width;
        canvasHeight = (short) height;
        screenWidthValue = canvasWidth;
        screenHeightValue = canvasHeight;
        halfScreenWidth = (short) (screenWidthValue / 2);
        halfScreenHeight = (short) (screenHeightValue / 2);
    }

    static int nextRandom() {
        return Math.abs(random.nextInt());
    }

    private static void clipToScreen(Graphics g) {
        g.setClip(0, 0, screenWidthValue, screenHeightValue);
    }

    private static void loadTextBank(int baseOffset) {
        loadTextBank(baseOffset, selectedLanguage);
    }

    // loads the text bank for the given language
    private static void loadTextBank(int baseOffset, int languageIndex) {
        clearGlyphData();
        openResource("l");
        loadGlyphData(new ByteArrayInputStream(readEntry(baseOffset + languageIndex)));
        closeResource();
    }

    private static boolean isLevelComplete(int level) {
        for (int i = 0; i < 16; i++) {
            if ((saveData[SAVE_OBJECTS + (level - 1) * 4 + i / 4] >> i % 4 * 2 & 3) == 2) {
                return false;
            }
        }
        return true;
    }

    private static boolean isLevelAccessible() {
        if (currentLevel != 2 && (currentLevel < 5 || currentLevel > 7) && currentLevel != 9 && currentLevel != 11
                && currentLevel != 13) {
            if (currentLevel == 10) {
                if (isLevelComplete(10) && isLevelComplete(9)) {
                    return true;
                }
                return false;
            }
            return true;
        }
        return isLevelComplete(currentLevel);
    }
}
