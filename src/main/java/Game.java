/*
 * A noughts-and-crosses MIDlet whose single worker thread, run by the inner canvas, sleeps, calls
 * tick, forces a synchronous repaint and then adapts the next sleep so that each loop takes about
 * 50 ms. tick snapshots the keys pressed since the previous loop, applies any pendingScreen
 * through changeScreen, which runs that screen's loader on the same thread, and then dispatches on
 * screen and stage to the update method of the current screen; paintScreen dispatches the same way
 * to the matching draw method. Nearly all state is static and shared by these two paths, including
 * the board, the menu, the loaded images and the bitmap font tables. Fonts are recoloured and the
 * start-up picture is faded in by rewriting the palette chunk of PNG bytes and rebuilding the
 * image. A minimax search with alpha-beta cut-offs picks the computer's moves, and the chosen
 * theme is kept in a record store.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * The MIDlet; its instance methods hold the screen logic, and the inner GameCanvas owns the thread
 * and forwards paint and key events into it.
 */
public class Game extends MIDlet {
    /**
     * Set in startApp so that a later startApp after a pause does not start a second thread; tick
     * also does nothing until it is set.
     */
    private static boolean started = false;
    /**
     * Set by the menu's quit entry; GameCanvas.run loops until it becomes true and then destroys
     * the MIDlet.
     */
    private static boolean quitting = false;

    /**
     * Gates GameCanvas.paint and renderFrame; destroyApp and the quit entry clear it.
     */
    private static boolean running = false;

    /**
     * Cleared by hideNotify and set again by showNotify; tick and paintScreen return at once while
     * it is false, so the game freezes while hidden.
     */
    public static boolean active = true;
    /**
     * Milliseconds the loop sleeps before its next tick, recomputed each loop as 50 minus the time
     * the previous tick and paint took, clamped to 1..50.
     */
    private static int frameDelay = 50;

    /**
     * Timestamps taken around tick and renderFrame in one loop; their difference sets the next
     * frameDelay.
     */
    private static long frameEndMs;
    private static long frameStartMs;

    private Thread gameThread;
    private Display display;
    private GameCanvas canvas;

    /**
     * Source of images by index through getImage and of raw asset bytes through getImageData,
     * which here carry PNG data, the string table and font metrics.
     */
    private ImageBank assets;

    /**
     * String ids of the entries on the visible menu; the main menu, the theme menu and the game
     * mode menu each replace it, and the key handlers branch on these ids rather than on
     * positions.
     */
    private static byte[] menuItems;
    /**
     * String id drawn above the menu entries.
     */
    private static byte menuTitleId;
    /**
     * Index into menuItems of the highlighted entry, kept within 0..length-1 by the up and down
     * handlers.
     */
    private static byte menuSelection = 0;

    private static final byte Sub_MainMenu = 0;
    private static final byte Sub_Themes = 1;
    /**
     * Which of the two menus of the main-menu screen is shown; updateMenu interprets menuItems
     * according to it.
     */
    private static byte menuState = Sub_MainMenu;

    /**
     * Starts at -1 so that the first setTheme call loads images whatever theme was saved;
     * afterwards it is 0 or 1 and selects the per-theme rows of cellPositions and
     * highlightOffsets.
     */
    private static byte theme = -1;

    /**
     * Top-left position that centres bgImage, or transitionImage on the logos screen.
     */
    private static int splashX;
    private static int splashY;
    /**
     * Top of the menu block, computed so the title, a gap and the entries sit centred vertically.
     */
    private static int menuY;
    /**
     * Per-theme images, all replaced together by setTheme.
     */
    private static Image boardImage;
    private static Image crossImage;
    private static Image noughtImage;
    private static Image highlightImage;
    /**
     * Cell values for a placed piece; the bit 0x04 added on top (values 5 and 6) marks a piece
     * still animating, so code that needs the player masks with 0x03.
     */
    private static final byte CROSSES = 1;
    private static final byte NOUGHTS = 2;
    /**
     * Nine cells stored row by row (row = index / 3, column = index % 3) holding 0 for empty, 1 or
     * 2 for a piece, or 5 or 6 while a new piece animates.
     */
    private static byte[] board;
    /**
     * Number of pieces placed this game; its parity decides the side to move, even for crosses and
     * odd for noughts.
     */
    private static byte moveCount = 0;
    /**
     * The last move with its plain player value 1 or 2, handed to the search as the move that led
     * to the root position.
     */
    private Move lastMove = null;
    private static final byte HARD = 2;
    /**
     * Only HARD has a search branch in chooseAiMove; any other level falls through to a random
     * empty cell.
     */
    private static byte aiLevel = HARD;

    /**
     * Side the search maximises for, set at the start of each searchBestMove and passed to
     * evaluate when minimax scores a finished position.
     */
    private byte aiPlayer = 0;
    private static final byte Sub_Mode = 0;
    /**
     * Phase of the game screen: Sub_Mode shows the mode menu, Sub_Game takes moves, Sub_Message
     * shows the result.
     */
    private static byte gameState = Sub_Mode;
    private static final byte Sub_Game = 1;

    private static final byte Sub_Message = 3;
    /**
     * 0 gives the keys crosses against the computer, 1 gives the keys noughts, 2 lets the keys
     * play both sides; read by updateGame and describeTurn.
     */
    private static byte startChoice = 0;
    /**
     * PlayMode_Draw accepts digit keys and a movable cursor, PlayMode_Drag moves the cursor with
     * arrows or digits 2, 4, 6 and 8.
     */
    private static byte playMode = 0;

    private static final byte PlayMode_Draw = 0;
    private static final byte PlayMode_Drag = 1;
    /**
     * Recomputed on each game tick: 0 when the side to move is played from the keys, 1 when
     * chooseAiMove picks the cell.
     */
    private static byte humanTurn;
    /**
     * -1 while play continues, 0 when crosses hold a line, 1 when noughts do, 2 for a full board
     * without a line; it selects result string 19, 20 or 21.
     */
    private static byte winner = -1;

    private static int cellSize;
    private static int boardSize;
    private static int boardX;
    private static int boardY;

    /**
     * Top-left corner of the board image; cellPositions offsets are added to it to find each cell.
     */
    private static int boardDrawX;
    private static int boardDrawY;

    /**
     * Size of one frame of the piece sheet, which holds five frames side by side, so the width is
     * the sheet width divided by 5.
     */
    private static int crossWidth;
    private static int crossHeight;

    private static int noughtWidth;
    private static int noughtHeight;

    /**
     * When true, new pieces are stored as 5 or 6 and animate for 400 ms, input waits 600 ms after
     * each move, and the result screen slides in.
     */
    private static boolean animate = true;

    /**
     * Eight triples of cell indices read three at a time by hasWinningLine as winLines[i * 3 + j];
     * with the row-by-row board layout the first triple 0, 1, 2 is the top row.
     */
    private static final byte[] winLines = {
        0,
        1,
        2,
        3,
        4,
        5,
        6,
        7,
        8,
        0,
        4,
        8,
        0,
        3,
        6,
        1,
        4,
        7,
        2,
        5,
        8,
        2,
        4,
        6
    };

    /**
     * Time the last piece was placed; drawBoard derives the animation frame from it, and the 600
     * ms waits in updateGame, drawBoard and drawGame count from it.
     */
    private static long lastMoveTime;
    /**
     * Start of the 500 ms result wipe; drawGame keeps resetting it while it waits for the last
     * move's animation, so the wipe starts when that wait ends.
     */
    private static long transitionStart;
    /**
     * Start time of the timed waits on the progress and logos screens.
     */
    private static long phaseStart;
    /**
     * For each theme, ten x,y pairs read at [index] and [index + 1] to place the highlight over an
     * animating piece; indices 0 to 9 serve crosses frames 0 to 4 and 10 to 19 serve noughts.
     */
    private static final short[][] highlightOffsets = {
        {
            19,
            33,
            36,
            44,
            7,
            52,
            26,
            31,
            51,
            8,
            8,
            13,
            2,
            35,
            22,
            49,
            27,
            27,
            18,
            14
        },
        {
            14,
            20,
            33,
            40,
            8,
            52,
            30,
            27,
            53,
            6,
            4,
            22,
            4,
            44,
            40,
            57,
            54,
            31,
            34,
            10
        }
    };
    /**
     * For each theme, nine x,y pairs with cell i at [2 * i] and [2 * i + 1], added to boardDrawX
     * and boardDrawY to give the piece centre and the cursor highlight position.
     */
    private static final short[][] cellPositions = {
        {
            27,
            37,
            99,
            27,
            162,
            17,
            39,
            116,
            112,
            102,
            179,
            89,
            55,
            194,
            127,
            178,
            199,
            165
        },
        {
            35,
            103,
            108,
            89,
            182,
            77,
            47,
            174,
            121,
            161,
            192,
            148,
            59,
            247,
            133,
            233,
            206,
            219
        }
    };

    private static short slotCount = 20;
    private static short[] scratchSlots = new short[slotCount];
    private static short spareShortA = 0;
    private static short spareShortB = 0;
    /**
     * Cursor cell 0 to 8, reset to the centre cell 4 after each move.
     */
    private static byte cursorCell = 4;
    /**
     * Whether the cursor highlight is drawn; arrows in Draw mode set it, and after a move it stays
     * set only in Drag mode.
     */
    private static boolean cursorMoved = false;
    /**
     * True only while loadStage runs; the stage 0 handler of each screen waits for it to be false,
     * and the loading bar is drawn only while it is set.
     */
    private static boolean loading = false;
    /**
     * Current screen id, which selects the loader in loadStage, the handler in tick and the
     * painter in paintScreen.
     */
    private static byte screen;
    /**
     * Screen requested by a handler, applied at the start of the next tick, with -1 meaning none;
     * its default 0 equals Screen_BeginBlank, so the first tick enters the blank screen a second
     * time.
     */
    private static byte pendingScreen;
    private static byte previousScreen;
    /**
     * Step within the current screen, reset to 0 by changeScreen; stage 0 means the screen is
     * still loading.
     */
    private static byte stage;
    /**
     * Loops since the last screen change, advanced by nextFrame and reset by changeScreen;
     * idleFrames counts ticks without a screen change.
     */
    private static int frameCounter;
    private static int idleFrames;

    private static int spareIntA = 0;
    private static int spareIntB = 0;

    /**
     * Untouched PNG bytes of the faded start-up picture; each fade frame copies them into
     * workBuffer so adjustments do not pile up from frame to frame.
     */
    private static byte[] screenData;
    private static byte[] workBuffer;
    /**
     * CRC-32 lookup table, built once by initCrcTable and shared by both palette rewriters.
     */
    private static int[] crcTable;
    /**
     * Image index whose palette layout createAdjustedImage has parsed; -2 matches no index, so the
     * first call parses.
     */
    private static int cachedScreen = -2;
    /**
     * Offset of the "PLTE" chunk type bytes found by the last palette scan, with paletteLength and
     * paletteCrc read from around it.
     */
    private static int plteOffset = -1;
    private static int paletteLength = 0;
    private static int paletteCrc = 0;
    private static int colorCount;

    private static Graphics gfx;
    /**
     * Nine adjustment values read by createAdjustedImage, where 256 means no change for every
     * index except 3, which is a hue shift in degrees with 0 as no change.
     */
    private static short[] animValues = new short[9];

    /**
     * Screen ids shared by tick, paintScreen and loadStage; start-up passes BeginBlank, Progress
     * and Logos, then MainMenu, from which the menu opens Game.
     */
    private static final byte Screen_Progress = 1;
    private static final byte Screen_Nokia = 5;
    private static final byte Screen_Splash = 6;
    private static final byte Screen_Logos = 2;
    private static final short[] spriteData = {
        0,
        292,
        0,
        284,
        400,
        272,
        328,
        152,
        208,
        0,
        256,
        0,
        184,
        300,
        256,
        284,
        228,
        268,
        0,
        268,
        0,
        280,
        312,
        252,
        316,
        188,
        292,
        0,
        268,
        0,
        280,
        332,
        256,
        316,
        216,
        248,
        0,
        264,
        0,
        192,
        312,
        252,
        316,
        188,
        276,
        0,
        264,
        0,
        164,
        312,
        252,
        316,
        188,
        276,
        0,
        244,
        0,
        20,
        312,
        252,
        316,
        188,
        276,
        0,
        268,
        0,
        72,
        312,
        240,
        316,
        188,
        276,
        0,
        268,
        0,
        100,
        312,
        240,
        316,
        188,
        276,
        0,
        268,
        0,
        192,
        312,
        240,
        316,
        188,
        276,
        0,
        268,
        0,
        308,
        312,
        240,
        316,
        188,
        276,
        0,
        260,
        0,
        180,
        144,
        264,
        288,
        308,
        276,
        0,
        260,
        0,
        284,
        144,
        264,
        288,
        308,
        276,
        0,
        260,
        0,
        160,
        144,
        264,
        288,
        308,
        276,
        0,
        260,
        0,
        84,
        144,
        264,
        288,
        308,
        276,
        0,
        260,
        0,
        252,
        200,
        272,
        408,
        360,
        288,
        0,
        260,
        0,
        232,
        200,
        272,
        408,
        360,
        288,
        0,
        260,
        0,
        156,
        200,
        272,
        408,
        360,
        288,
        0,
        260,
        0,
        324,
        200,
        272,
        408,
        360,
        288,
        512,
        256,
        512,
        332,
        256,
        256,
        232,
        220,
        248,
        512,
        256,
        512,
        268,
        256,
        256,
        232,
        220,
        248,
        512,
        256,
        512,
        84,
        256,
        256,
        232,
        220,
        248,
        512,
        256,
        512,
        48,
        256,
        256,
        232,
        220,
        248,
        512,
        256,
        512,
        272,
        256,
        260,
        316,
        184,
        220,
        512,
        256,
        512,
        32,
        260,
        276,
        284,
        176,
        228,
        512,
        256,
        512,
        76,
        260,
        276,
        284,
        176,
        228,
        512,
        256,
        0,
        0,
        256,
        256,
        256,
        256,
        256,
        0,
        256,
        512,
        0,
        256,
        256,
        256,
        256,
        256,
        0,
        268,
        0,
        236,
        256,
        256,
        256,
        256,
        256,
        0,
        268,
        0,
        284,
        256,
        256,
        256,
        256,
        256,
        0,
        268,
        0,
        320,
        256,
        256,
        256,
        256,
        256,
        0,
        268,
        0,
        188,
        256,
        256,
        256,
        256,
        256,
        0,
        268,
        0,
        64,
        256,
        256,
        256,
        256,
        256,
        0,
        268,
        0,
        268,
        100,
        248,
        360,
        184,
        268,
        0,
        268,
        0,
        188,
        116,
        248,
        360,
        184,
        268
    };
    private static int TILE_WIDTH = 360;
    private static int TILE_HEIGHT = 90;
    /**
     * Source for randomIndex when the computer picks a random cell.
     */
    private static Random random = new Random();

    /**
     * Selects the string asset 15 + language loaded by loadStrings.
     */
    private static byte language = 0;
    /**
     * Lines of the string asset; getString reads entries by id.
     */
    private static String[] strings;

    /**
     * Horizontal advance used for characters that have no glyph.
     */
    private static byte spaceWidth = 5;

    /**
     * Font id used by drawLocalized, drawText and getLineHeight; -1 until a screen sets it.
     */
    private static byte currentFont = -1;

    private static Font[] fonts;

    /**
     * Recoloured glyph sheets, indexed by fontMetrics[id][5] so two font ids can point at
     * different colourings of one sheet.
     */
    private static Image[] fontImages;

    private static Image[] sprites;

    /**
     * fontMetrics holds one row per font id; glyphMetrics and charIndex are shared by every font
     * id, so loading any font replaces them for all.
     */
    private static short[][] metrics = null;
    private static short[][] fontMetrics;
    private static short[][] glyphMetrics;
    private static short[] charIndex;

    /**
     * Store opened by the last read or write; both close it in their finally blocks.
     */
    private static RecordStore recordStore;

    private static int OPTION_FIRST = 0;
    private static int OPTION_THEME = 1;
    private static int OPTION_LAST = 2;
    /**
     * Three persisted option bytes, indexed by the OPTION_ constants; OPTION_THEME holds the
     * chosen theme.
     */
    private static byte[] options = new byte[3];
    /**
     * Set when the last writeRecord failed because the record store was full, cleared at the start
     * of each write.
     */
    public static boolean storeFull = false;
    /**
     * Drawing area size, taken from the canvas and capped at 240 by 320 in GameCanvas.run.
     */
    private static int screenWidth;
    private static int screenHeight;

    private static final byte Screen_MainMenu = 3;
    private static final byte Screen_BeginBlank = 0;
    private static final byte Screen_Game = 4;
    /**
     * Background shared by the splash, menu, game and progress screens; each enter method reloads
     * or recentres it.
     */
    private static Image bgImage;
    /**
     * Overlay drawn over bgImage on the logos screen, released before the main menu.
     */
    private static Image transitionImage;
    private static Image titleImage;
    private static Image markImage;
    /**
     * String ids of the soft key labels drawn at the bottom corners, with -1 meaning none.
     */
    private static byte softKeyLeft = -1;
    private static byte softKeyRight = -1;
    private static boolean inputDirty;
    /**
     * Bit index of the most recent key event, as produced by mapKeyCode.
     */
    private static short lastKey;
    private static short fontLineHeight;
    /**
     * Index 0 latches keys pressed since the last snapshot, 1 holds keys currently down, 2 latches
     * keys released; the canvas key callbacks write it under its own lock.
     */
    private static long[] keyDownState = new long[3];
    private static long[] keyStateSnapshot = new long[3];
    /**
     * Presses latched in keyDownState[0] at the last snapshot; hasKey tests it, so a press is seen
     * for exactly one tick however long the key is held.
     */
    private static long keyState;
    private static long keyStateCopy;

    /**
     * Builds the canvas and display link but starts no thread; startApp does that.
     */
    public Game() {
        assets = new ImageBank();
        quitting = false;
        canvas = new GameCanvas();
        canvas.setFullScreenMode(true);
        display = Display.getDisplay(this);
    }

    /**
     * The thread starts before changeScreen runs, but its loop sleeps for frameDelay before its
     * first tick, and tick returns until started is set.
     */
    public void startApp() {
        if (!started) {
            display.setCurrent(canvas);
            gameThread = new Thread(canvas);
            gameThread.setPriority(Thread.MAX_PRIORITY);
            gameThread.start();
            changeScreen(Screen_BeginBlank);
            running = true;
            started = true;
        }
    }

    /**
     * Reuses the canvas hide handling, so ticking and painting stop and key latches are cleared.
     */
    public void pauseApp() {
        canvas.hideNotify();
    }

    /**
     * Clearing running stops painting; the loop itself ends only when quitting is set.
     */
    public void destroyApp(boolean unconditional) {
        running = false;
    }

    /**
     * setMenuState runs before setTheme because it reads the line height from fontMetrics, which
     * initFonts filled during the progress screen.
     */
    private void enterMainMenu() {
        bgImage = assets.getImage(2);
        splashX = (screenWidth - bgImage.getWidth()) >> 1;
        splashY = (screenHeight - bgImage.getHeight()) >> 1;
        setMenuState(Sub_MainMenu);
        setTheme(options[OPTION_THEME]);
    }

    /**
     * Sets the entries, title and soft keys for the chosen menu and recentres the block.
     */
    private void setMenuState(byte state) {
        menuState = state;
        setCurrentFont((byte) 1);
        switch (menuState) {
            case Sub_MainMenu:
                setSoftKeys((byte) 0, (byte) -1);
                menuItems = new byte[] {
                    4,
                    16,
                    7
                };
                menuTitleId = 2;
                menuSelection = 0;
                break;
            case Sub_Themes:
                setSoftKeys((byte) 0, (byte) -1);
                menuItems = new byte[] {
                    17,
                    18,
                    1
                };
                menuTitleId = 16;
                // The first two theme entries map to theme 0 and theme 1, so starting on the
                // current theme highlights it.
                menuSelection = theme;
                break;
        }
        // The block counts as items + 2 lines: title, a half-line gap, and the entries; e.g. 3
        // entries, 14 px lines and a 320 px screen give (320 - 70) >> 1 = 125.
        menuY = (screenHeight - (menuItems.length + 2) * getLineHeight()) >> 1;
    }

    /**
     * Draws the background, a cross in the top-left and a nought in the bottom-right corner, then
     * the title and entries.
     */
    private void drawMenu() {
        gfx.setClip(0, 0, screenWidth, screenHeight);
        // Theme 0 draws the background picture and draws nothing while it is missing; theme 1
        // fills the screen black.
        if (theme == 0) {
            if (bgImage == null) {
                return;
            }

            gfx.drawImage(bgImage, splashX, splashY, Graphics.LEFT | Graphics.TOP);
        } else {
            gfx.setColor(0);
            gfx.fillRect(0, 0, screenWidth, screenHeight);
        }

        if (crossImage != null && noughtImage != null) {
            // Frame 4 of the five-frame sheet, the same still pose drawBoard uses for placed
            // pieces.
            drawSpriteFrame(crossImage,
                            4,
                            5,
                            crossWidth,
                            crossHeight,
                            5,
                            5,
                            Graphics.LEFT | Graphics.TOP);
            drawSpriteFrame(noughtImage,
                            4,
                            5,
                            noughtWidth,
                            noughtHeight,
                            screenWidth - 5,
                            screenHeight - 5,
                            Graphics.RIGHT | Graphics.BOTTOM);
            // Text is skipped while the glyph sheet for the current font is missing.
            if (fontImages[getCurrentFont()] == null) {
                return;
            }

            drawLocalizedFont((byte) 1,
                              menuTitleId,
                              screenWidth >> 1,
                              menuY,
                              Graphics.HCENTER | Graphics.TOP);
            // Entries start one and a half lines below the title and step down one line each.
            int y = menuY + (getLineHeight() + (getLineHeight() / 2));
            byte i = 0;
            while (i < menuItems.length) {
                // The highlighted entry uses font 0, built with the second colour set in initFonts
                // and setTheme; the others use font 1.
                drawLocalizedFont(i == menuSelection ? (byte) 0 : (byte) 1,
                                  menuItems[i],
                                  screenWidth >> 1, y,
                                  Graphics.HCENTER | Graphics.TOP);
                i++;
                y += getLineHeight();
            }
            return;
        }
    }

    /**
     * Handles one action per tick; up wins over down, and both win over the select keys when
     * pressed in the same tick.
     */
    private void updateMenu() {
        // up / key 2
        if (hasKey(8200)) {
            if (menuSelection > 0) {
                menuSelection--;
            }
        // down / key 8
        } else if (hasKey(16896)) {
            if (menuSelection < menuItems.length - 1) {
                menuSelection++;
            }
        // fire, left soft key or key 5
        } else if (hasKey(10485824)) {
            switch (menuState) {
                case Sub_MainMenu:
                    // Branches on the string id of the highlighted entry: 4 opens the game screen,
                    // 16 the theme menu and 7 quits.
                    switch (menuItems[menuSelection]) {
                        case 4:
                            pendingScreen = Screen_Game;
                            break;
                        case 7:
                            // running is cleared before the assets are released, so paint stops
                            // reaching drawing code that reads fontImages and fontMetrics.
                            // GameCanvas.run then sees isQuitting and destroys the MIDlet.
                            quitting = true;
                            running = false;
                            dismissSplash();
                            break;
                        case 16:
                            setMenuState(Sub_Themes);
                            break;
                    }
                    break;
                case Sub_Themes:
                    // Entries 17 and 18 select theme 0 and theme 1; any other entry only returns.
                    switch (menuItems[menuSelection]) {
                        case 17:
                            setTheme((byte) 0);
                            break;
                        case 18:
                            setTheme((byte) 1);
                            break;
                    }
                    // Every choice in the theme menu returns to the main menu, which also resets
                    // the highlight to the first entry.
                    setMenuState(Sub_MainMenu);
                    break;
            }
        }
    }

    /**
     * Drops the background and the font and sprite tables once drawing has stopped.
     */
    private void dismissSplash() {
        bgImage = null;
        releaseAssets();
    }

    /**
     * Switches theme, stores the choice and reloads fonts and board images for it.
     */
    private void setTheme(byte newTheme) {
        // A repeated choice skips both the reload and the save.
        if (newTheme == theme) {
            return;
        }

        theme = newTheme;
        options[OPTION_THEME] = theme;
        saveOptions();
        // loadFont builds a glyph sheet only into an empty slot, so clearing both slots makes it
        // recolour them with the new theme's colours.
        fontImages[0] = null;
        fontImages[1] = null;
        switch (theme) {
            case 0:
                // Theme 0 keeps the background picture; theme 1 drops it and the painters fill
                // black instead.
                if (bgImage == null) {
                    bgImage = assets.getImage(2);
                }
                loadFont((byte) 1,
                         (byte) 1,
                         (byte) 0,
                         (short) 13,
                         (short) 14,
                         0xFFFFFF,
                         0x4A6674);
                loadFont((byte) 0,
                         (byte) 1,
                         (byte) 1,
                         (short) 13,
                         (short) 14,
                         0xE67426,
                         0x4A6674);
                boardImage = assets.getImage(3);
                highlightImage = assets.getImage(4);
                crossImage = assets.getImage(5);
                noughtImage = assets.getImage(6);
                break;
            case 1:
                bgImage = null;
                loadFont((byte) 1,
                         (byte) 1,
                         (byte) 0,
                         (short) 13,
                         (short) 14,
                         0x04D1FF,
                         0x000000);
                loadFont((byte) 0,
                         (byte) 1,
                         (byte) 1,
                         (short) 13,
                         (short) 14,
                         0xFF931B,
                         0x000000);
                boardImage = assets.getImage(9);
                highlightImage = assets.getImage(10);
                crossImage = assets.getImage(11);
                noughtImage = assets.getImage(12);
                break;
        }

        // Centres the board; enterGame later moves it down for theme 0.
        boardDrawX = (screenWidth - boardImage.getWidth()) >> 1;
        boardDrawY = (screenHeight - boardImage.getHeight()) >> 1;
        // Piece sheets hold five equal frames in one row.
        crossWidth = crossImage.getWidth() / 5;
        crossHeight = crossImage.getHeight();
        noughtWidth = noughtImage.getWidth() / 5;
        noughtHeight = noughtImage.getHeight();
    }

    /**
     * Prepares the splash screen with a right soft key label and font 1.
     */
    private void enterSplash() {
        bgImage = assets.getImage(2);
        splashX = (screenWidth - bgImage.getWidth()) >> 1;
        splashY = (screenHeight - bgImage.getHeight()) >> 1;
        setCurrentFont((byte) 1);
        setSoftKeys((byte) -1, (byte) 2);
    }

    private void drawSplash() {
        if (bgImage == null) {
            return;
        }

        gfx.setClip(0, 0, screenWidth, screenHeight);
        gfx.drawImage(bgImage, splashX, splashY, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Fire, left soft, key 5, right soft or # lead to the main menu, but neither counts in a tick
     * where left or right was also pressed.
     */
    private void updateSplash() {
        if (!hasKey(32800) && !hasKey(65664)) {
            if (hasKey(10485824)) {
                pendingScreen = Screen_MainMenu;
            } else if (hasKey(16781312)) {
                pendingScreen = Screen_MainMenu;
            }
        }
    }

    /**
     * Allocates a fresh board and resets the move count, winner and last move for a new game.
     */
    private void resetBoard() {
        board = new byte[9];
        for (int i = 0; i < board.length; i++) {
            board[i] = 0;
        }

        moveCount = 0;
        winner = -1;
        lastMove = null;
    }

    /**
     * Writes the mover's value and returns true only when the position is in range and the cell is
     * empty; a moveIndex of -1, meaning no key this tick, returns false so updateGame does
     * nothing.
     */
    public static boolean applyMove(byte[] bd, Move move) {
        if (move.position == -1 || move.position > bd.length) {
            return false;
        }

        if (bd[move.position] == 0) {
            bd[move.position] = move.getPlayer();
            return true;
        }

        return false;
    }

    /**
     * Any non-zero cell counts as taken, including the animating values 5 and 6.
     */
    public static boolean isBoardFull(byte[] bd) {
        for (int i = 0; i < bd.length; i++) {
            if (bd[i] == 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Builds the turn line from parity: string 14 on the turn played from the keys and 15 on the
     * computer's turn, matching humanTurn; e.g. startChoice 1 with moveCount 3 gives turn 1,
     * string 14 and " (O)", and startChoice 2 gives string 14 followed by " 1" or " 2".
     */
    private String describeTurn() {
        String text = getString(14);
        int turn = moveCount & 0x01;
        switch (startChoice) {
            case 0:
                text = getString(turn == 0 ? 14 : 15);
                break;
            case 1:
                text = getString(turn == 1 ? 14 : 15);
                break;
            case 2:
                text = getString(14) + " " + (turn + 1);
                break;
        }

        return text + " (" + (turn == 0 ? "X" : "O") + ")";
    }

    /**
     * Draws the board image, every piece, the highlight over animating pieces, and the cursor
     * highlight.
     */
    private void drawBoard() {
        if (boardImage != null) {
            gfx.drawImage(boardImage,
                          boardDrawX,
                          boardDrawY,
                          Graphics.LEFT | Graphics.TOP);
        }

        int frame = 0;
        int cellWidth = 0;
        int cellHeight = 0;
        int highlightIndex = 0;
        Image pieceImage = null;
        for (int i = 0; i < board.length; i++) {
            frame = -1;
            int drawX = boardDrawX + cellPositions[theme][i * 2];
            int drawY = boardDrawY + cellPositions[theme][(i * 2) + 1];
            // Plain pieces draw frame 4; values 5 and 6 choose a frame from the time since the
            // move.
            switch (board[i]) {
                case CROSSES:
                    frame = 4;
                    cellWidth = crossWidth;
                    cellHeight = crossHeight;
                    pieceImage = crossImage;
                    break;
                case NOUGHTS:
                    frame = 4;
                    cellWidth = noughtWidth;
                    cellHeight = noughtHeight;
                    pieceImage = noughtImage;
                    break;
                case 5:
                    // One frame per 100 ms; e.g. 250 ms after the move gives frame 2 and highlight
                    // pair index 4 for a cross or 14 for a nought.
                    frame = (int) ((System.currentTimeMillis() - lastMoveTime) / 100L);
                    if (frame < 5) {
                        highlightIndex = frame * 2;
                    }

                    // From frame 4, 400 ms after the move, the cell becomes a plain piece, so this
                    // paint is the last animated one and the highlight test below already sees the
                    // plain value.
                    if (frame >= 4) {
                        board[i] = CROSSES;
                    }

                    cellWidth = crossWidth;
                    cellHeight = crossHeight;
                    pieceImage = crossImage;
                    break;
                case 6:
                    frame = (int) ((System.currentTimeMillis() - lastMoveTime) / 100L);
                    if (frame < 5) {
                        highlightIndex = 10 + (frame * 2);
                    }

                    if (frame >= 4) {
                        board[i] = NOUGHTS;
                    }

                    cellWidth = noughtWidth;
                    cellHeight = noughtHeight;
                    pieceImage = noughtImage;
                    break;
            }
            if (frame != -1 && pieceImage != null) {
                drawSpriteFrame(pieceImage,
                                frame,
                                5,
                                cellWidth,
                                cellHeight,
                                drawX,
                                drawY,
                                Graphics.HCENTER | Graphics.VCENTER);
                // The highlight follows only cells still carrying the 0x04 animation bit.
                if (animate && (board[i] & 0x04) == 4) {
                    gfx.drawImage(highlightImage,
                                  drawX -
                                  (cellWidth / 2) +
                                  highlightOffsets[theme][(highlightIndex)],
                                  drawY -
                                  (cellHeight / 2) +
                                  highlightOffsets[theme][(highlightIndex) + 1],
                                  Graphics.BOTTOM | Graphics.LEFT);
                }
            }
        }

        // The cursor highlight waits 600 ms after each move, the same wait updateGame applies to
        // input.
        if (cursorMoved && System.currentTimeMillis() - lastMoveTime > 600L) {
            gfx.drawImage(highlightImage,
                          boardDrawX +
                          cellPositions[theme][(cursorCell * 2)],
                          boardDrawY +
                          cellPositions[theme][(cursorCell * 2) + 1],
                          Graphics.BOTTOM | Graphics.LEFT);
        }

    }

    /**
     * Returns the cell for the computer: a full search on HARD from the third move on, otherwise a
     * random empty cell.
     */
    private byte chooseAiMove() {
        switch (aiLevel) {
            case HARD:
                // With moveCount 0 or 1 the computer's first move is random rather than searched.
                if (moveCount > 1) {
                    return searchBestMove(maskBoard(board),
                                          lastMove,
                                          (moveCount & 0x01) == 0 ? CROSSES :
                                          NOUGHTS).position;
                }
                break;
        }

        // Collects cells equal to 0; e.g. with cells 0, 4 and 8 empty, count is 3 and
        // randomIndex(3) picks one of them.
        int count = 0;
        byte[] openCells = new byte[9];
        for (byte i = 0; i < board.length; i++) {
            if (board[i] == 0) {
                openCells[count++] = i;
            }
        }

        return openCells[randomIndex(count)];
    }

    /**
     * Swaps CROSSES and NOUGHTS and throws for any other value, so animating values 5 and 6 must
     * be masked first.
     */
    public static byte opponentOf(byte player) {
        if (player == NOUGHTS) {
            return CROSSES;
        } else if (player == CROSSES) {
            return NOUGHTS;
        } else {
            throw new IllegalArgumentException("Number supplied was " +
                                               (player & 0x03) +
                                               " but must be TicTacToe.NOUGHTS (" +
                                               NOUGHTS +
                                               ") or TicTacToe.CROSSES (" +
                                               CROSSES + ")");
        }
    }

    /**
     * Scores each child of the root and returns the move of the best one.
     */
    public Move searchBestMove(byte[] bd, Move lastMove, byte nextPlayer) {
        aiPlayer = nextPlayer;
        GameNode root = new GameNode(bd, lastMove);
        byte val = -128;
        GameNode bestNode = null;
        GameNode child;
        while ((child = root.expandNext()) != null) {
            // The child already contains the computer's move, so the opponent moves next and
            // minimax starts minimising, with a full window for each child.
            byte result = minimax(child, true, (byte)-128, (byte)127);
            // Using >= means the last of equally scored children wins; val starts at the lowest
            // byte, so the first child is accepted whatever its score.
            if (result >= val) {
                val = result;
                bestNode = child;
            }
        }

        return bestNode.getMove();
    }

    /**
     * Alpha-beta search over positions, scored by evaluate from aiPlayer's side.
     */
    private byte minimax(GameNode position,
                         boolean isOpponentTurn,
                         byte alpha,
                         byte beta) {
        byte currentAlpha = alpha;
        byte currentBeta = beta;
        // Finished positions are scored directly, with no further expansion.
        if (position.isTerminal()) {
            return position.evaluate(aiPlayer);
        }

        GameNode child;
        if (isOpponentTurn) {
            // expandNext runs before the cut-off test, so once alpha exceeds beta one more child
            // is fetched and dropped; equal alpha and beta still continue.
            while ((child = position.expandNext()) != null &&
                   currentAlpha <= currentBeta) {
                byte val = minimax(child, false, currentAlpha, currentBeta);
                if (val < currentBeta) {
                    currentBeta = val;
                }

            }

            // The minimising side returns the lowest score found, bounded by the beta it was
            // given.
            return currentBeta;
        } else {
            while ((child = position.expandNext()) != null &&
                   currentAlpha <= currentBeta) {
                byte val = minimax(child, true, currentAlpha, currentBeta);
                if (val > currentAlpha) {
                    currentAlpha = val;
                }

            }
        }

        // The maximising side returns the highest score found, bounded by the alpha it was given.
        return currentAlpha;
    }

    /**
     * Checks the eight triples of winLines; masking with 0x03 lets animating pieces count, e.g.
     * cells 0, 4, 8 holding 1, 5, 1 form a crosses line.
     */
    public static boolean hasWinningLine(byte[] bd, byte player) {
        int winCount = 0;
        for (int i = 0; i < 8; i++) {
            winCount = 0;
            for (int j = 0; j < 3; j++) {
                if ((bd[winLines[(i * 3) + j]] & 0x03) == player) {
                    winCount++;
                }

            }

            if (winCount == 3) {
                return true;
            }

        }

        return false;
    }

    /**
     * Returns a copy with the animation bit stripped, leaving 0, 1 or 2 in each cell for the
     * search.
     */
    public static byte[] maskBoard(byte[] bd) {
        byte[] masked = new byte[bd.length];
        for (int i = 0; i < bd.length; i++) {
            masked[i] = (byte) (bd[i] & 0x03);
        }

        return masked;
    }

    /**
     * Sets up the game screen with the mode menu shown first.
     */
    private void enterGame() {
        if (theme == 0) {
            if (bgImage == null) {
                bgImage = assets.getImage(2);
            }
            splashX = (screenWidth - bgImage.getWidth()) >> 1;
            splashY = (screenHeight - bgImage.getHeight()) >> 1;
            // For theme 0 the board sits 14 px below centre; theme 0 is also the only theme that
            // draws the turn line at the top.
            boardDrawY = ((screenHeight - boardImage.getHeight()) >> 1) + 14;
            titleImage = assets.getImage(7);
            markImage = assets.getImage(8);
        }
        setCurrentFont((byte) 1);
        setSoftKeys((byte) 0, (byte) -1);
        cellSize = screenWidth / 3;
        boardSize = cellSize * 3;
        boardX = (screenWidth - boardSize) >> 1;
        boardY = (screenHeight - boardSize) >> 1;
        gameState = Sub_Mode;
        // Mode menu: ids 11, 12 and 13 start a game with startChoice 0, 1 and 2, and 2 returns to
        // the main menu.
        menuItems = new byte[] {
            11,
            12,
            13,
            2
        };

        // Same centring rule as setMenuState, for the four entries.
        menuY = (screenHeight - (menuItems.length + 2) * getLineHeight()) >> 1;
        menuSelection = 0;
    }

    /**
     * Clears or fills the background and then draws the mode menu, the board, or the board with
     * the result banner.
     */
    private void drawGame() {
        gfx.setClip(0, 0, screenWidth, screenHeight);
        if (theme == 0 && bgImage != null) {
            gfx.drawImage(bgImage, splashX, splashY, Graphics.LEFT | Graphics.TOP);
        } else {
            gfx.setColor(0);
            gfx.fillRect(0, 0, screenWidth, screenHeight);
        }

        switch (gameState) {
            case Sub_Mode:
                // The mode menu title is string 10 in the current font.
                drawLocalized(10,
                              screenWidth >> 1,
                              menuY,
                              Graphics.HCENTER | Graphics.TOP);
                int y = menuY + (getLineHeight() + (getLineHeight() / 2));
                byte i = 0;
                while (i < menuItems.length) {
                    drawLocalizedFont(i == menuSelection ? (byte) 0 : (byte) 1,
                                      menuItems[i],
                                      screenWidth >> 1,
                                      y,
                                      Graphics.HCENTER | Graphics.TOP);
                    i++;
                    y += getLineHeight();
                }

                break;
            case Sub_Game:
                if (theme == 0) {
                    drawText(describeTurn(),
                             screenWidth >> 1,
                             0,
                             Graphics.HCENTER | Graphics.TOP);
                }

                drawBoard();
                break;
            case Sub_Message:
                drawBoard();
                // While the last piece is still within its 600 ms, only the board is drawn and the
                // wipe start keeps moving forward.
                if (theme == 0 && animate &&
                    System.currentTimeMillis() - lastMoveTime < 600L) {
                    transitionStart = System.currentTimeMillis();
                    return;
                }

                int offsetX = 0;
                if (theme == 0 && animate &&
                    System.currentTimeMillis() - transitionStart < 500L) {
                    // The reveal grows with time; e.g. 240 px wide and 250 ms into the wipe gives
                    // offsetX 120, showing the left half.
                    offsetX = (int) (screenWidth *
                                     (System.currentTimeMillis() -
                                      transitionStart) / 500L);
                    gfx.setClip(0, 0, offsetX, screenHeight);
                }

                // Theme 0 draws a title panel 49 px below the board top; theme 1 draws a black
                // band three lines high across the middle.
                if (theme == 0) {
                    gfx.drawImage(titleImage,
                                  boardDrawX,
                                  boardDrawY + 49,
                                  Graphics.LEFT | Graphics.TOP);
                } else {
                    gfx.setColor(0);
                    int rectH = getLineHeight() * 3;
                    gfx.fillRect(0, (screenHeight - rectH) >> 1,
                                 screenWidth, rectH);
                }

                // winner 0, 1 and 2 choose strings 19, 20 and 21.
                drawLocalized(winner == 0 ? 19 :
                              (winner == 1 ? 20 : 21),
                              screenWidth >> 1,
                              screenHeight >> 1,
                              Graphics.HCENTER | Graphics.VCENTER);
                // The clip is reset before the mark so it is drawn in full.
                gfx.setClip(0, 0, screenWidth, screenHeight);
                // The mark drops from 41 px to 0 as the wipe advances; e.g. offsetX 120 of 240
                // gives 41 * 120 / 240 = 20.
                int markOffset = 41 * (screenWidth - offsetX) / screenWidth;
                if (theme == 0 && animate &&
                    System.currentTimeMillis() - transitionStart < 500L) {
                    gfx.drawImage(markImage,
                                  boardDrawX + offsetX,
                                  boardDrawY + 49 + markOffset,
                                  Graphics.TOP | Graphics.HCENTER);
                }

                break;
        }
    }

    /**
     * Mode menu selection, move input with win checks, and the result screen's keys.
     */
    private void updateGame() {
        switch (gameState) {
            case Sub_Mode:
                if (hasKey(8200)) {
                    if (menuSelection > 0) {
                        menuSelection--;
                    }
                } else if (hasKey(16896)) {
                    if (menuSelection < menuItems.length - 1) {
                        menuSelection++;
                    }
                } else if (hasKey(10485824)) {
                    switch (menuItems[menuSelection]) {
                        case 11:
                            gameState = Sub_Game;
                            startChoice = 0;
                            break;
                        case 12:
                            gameState = Sub_Game;
                            startChoice = 1;
                            break;
                        case 13:
                            gameState = Sub_Game;
                            startChoice = 2;
                            break;
                        default:
                            pendingScreen = Screen_MainMenu;
                            break;
                    }
                    // The board is reset for every selection, including the entry that leaves the
                    // screen.
                    resetBoard();
                // right soft key or '#'
                } else if (hasKey(16781312)) {
                    pendingScreen = Screen_MainMenu;
                }
                break;
            case Sub_Game:
                // No move is taken while the last piece animates, which keeps the computer from
                // replying within 600 ms.
                if (animate &&
                    System.currentTimeMillis() - lastMoveTime < 600L) {
                    return;
                }

                byte moveIndex = -1;
                byte turn = (byte) (moveCount & 0x01);
                // Works out whether the side to move is played from the keys; see startChoice.
                switch (startChoice) {
                    case 0:
                        humanTurn = (turn == 0 ? (byte) 0 : (byte) 1);
                        break;
                    case 1:
                        humanTurn = (turn == 1 ? (byte) 0 : (byte) 1);
                        break;
                    case 2:
                        humanTurn = 0;
                        break;
                }
                if (humanTurn == 0) {
                    switch (playMode) {
                        case PlayMode_Draw:
                            // keys 1-9 pick a cell directly
                            if (hasKey(4)) {
                                // Later tests overwrite earlier ones, so if two digits arrive in
                                // one tick the higher cell wins.
                                moveIndex = 0;
                            }

                            if (hasKey(8)) {
                                moveIndex = 1;
                            }

                            if (hasKey(16)) {
                                moveIndex = 2;
                            }

                            if (hasKey(32)) {
                                moveIndex = 3;
                            }

                            if (hasKey(64)) {
                                moveIndex = 4;
                            }

                            if (hasKey(128)) {
                                moveIndex = 5;
                            }

                            if (hasKey(256)) {
                                moveIndex = 6;
                            }

                            if (hasKey(512)) {
                                moveIndex = 7;
                            }

                            if (hasKey(1024)) {
                                moveIndex = 8;
                            }

                            // arrow keys move the cursor
                            if (hasKey(32768)) {
                                cursorMoved = true;
                                // The column must stay on the board; e.g. from cell 3, column 0,
                                // left does nothing.
                                if (cursorCell % 3 > 0) {
                                    cursorCell--;
                                }

                            } else if (hasKey(65536)) {
                                cursorMoved = true;
                                if (cursorCell % 3 < 2) {
                                    cursorCell++;
                                }

                            } else if (hasKey(8192)) {
                                cursorMoved = true;
                                if (cursorCell / 3 > 0) {
                                    cursorCell -= 3;
                                }

                            } else if (hasKey(16384)) {
                                cursorMoved = true;
                                if (cursorCell / 3 < 2) {
                                    cursorCell += 3;
                                }

                            } else if (hasKey(10485760)) {
                                moveIndex = cursorCell;
                            }
                            break;
                        // Each mask combines an arrow with a digit key, so 4, 6, 2 and 8 also
                        // steer the cursor and 5 also selects.
                        case PlayMode_Drag:
                            if (hasKey(32800)) {
                                if (cursorCell % 3 > 0) {
                                    cursorCell--;
                                }

                            } else if (hasKey(65664)) {
                                if (cursorCell % 3 < 2) {
                                    cursorCell++;
                                }

                            } else if (hasKey(8200)) {
                                if (cursorCell / 3 > 0) {
                                    cursorCell -= 3;
                                }

                            } else if (hasKey(16896)) {
                                if (cursorCell / 3 < 2) {
                                    cursorCell += 3;
                                }

                            } else if (hasKey(10485824)) {
                                moveIndex = cursorCell;
                            }

                            break;
                    }
                } else {
                    moveIndex = chooseAiMove();
                }

                // With animation on the board gets 5 or 6 so drawBoard animates the piece, while
                // lastMove keeps the plain value for the search.
                Move move = new Move(moveIndex,
                                     turn == 0 ? (animate ? (byte) 5 : CROSSES) :
                                     (animate ? (byte) 6 : NOUGHTS));
                if (applyMove(board, move)) {
                    lastMove = new Move(moveIndex,
                                        turn == 0 ? CROSSES : NOUGHTS);
                    moveCount++;
                    // The cursor highlight stays visible after a move only in Drag mode; in Draw
                    // mode it reappears when an arrow is pressed.
                    cursorMoved = playMode == PlayMode_Drag;
                    cursorCell = 4;
                    if (animate) {
                        lastMoveTime = System.currentTimeMillis();
                    }

                    // Crosses are checked before noughts, and a draw is declared only for a full
                    // board without a line.
                    winner = hasWinningLine(board, CROSSES) ? (byte) 0 :
                        hasWinningLine(board, NOUGHTS) ? (byte) 1 :
                        isBoardFull(board) ? (byte) 2 : (byte) -1;
                    if (winner != -1) {
                        gameState = Sub_Message;
                    }

                }

                // Right soft or # leaves mid-game, checked after any move in the same tick.
                if (hasKey(16781312)) {
                    pendingScreen = Screen_MainMenu;
                }
                break;
            case Sub_Message:
                // Fire or left soft goes back to the mode menu for a new game; right soft or #
                // goes to the main menu.
                if (hasKey(10485760)) {
                    gameState = Sub_Mode;
                } else if (hasKey(16781312)) {
                    pendingScreen = Screen_MainMenu;
                }
                break;
        }
    }

    /**
     * Shows image 1 centred with both soft key labels.
     */
    private void enterIntro() {
        bgImage = assets.getImage(1);
        splashX = (screenWidth - bgImage.getWidth()) >> 1;
        splashY = (screenHeight - bgImage.getHeight()) >> 1;
        setSoftKeys((byte) 0, (byte) 2);
    }

    private void drawSplashImage() {
        if (bgImage == null) {
            return;
        }

        gfx.setClip(0, 0, screenWidth, screenHeight);
        gfx.drawImage(bgImage, splashX, splashY, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Fire or left soft starts the game screen; right soft or # goes to the main menu.
     */
    private void updateIntro() {
        if (hasKey(10485760)) {
            pendingScreen = Screen_Game;
        } else if (hasKey(16781312)) {
            pendingScreen = Screen_MainMenu;
        }
    }

    /**
     * Draws a bar half the screen width with four dots, one of them lit in turn; e.g. 240 px wide
     * gives a 120 by 30 bar with 15 px dots 30 px apart.
     */
    private void drawLoadingBar() {
        if (loading) {
            int barW = screenWidth >> 1;
            int barH = barW >> 2;
            int dotSize = barH >> 1;
            int barX = (screenWidth - barW) >> 1;
            int barY = (screenHeight - barH) >> 1;
            gfx.setColor(0xDFC2E0);
            gfx.fillRect(barX, barY, barW, barH);
            int dot = 0;
            int dotX = barX + (dotSize / 2);
            while (dot < 4) {
                // The lit dot is (ms & 511) >> 7, so each dot stays lit for 128 ms; e.g. 300 gives
                // dot 2.
                if (((System.currentTimeMillis() & 0x1FF) >> 7) == dot) {
                    gfx.setColor(0xA854AC);
                } else {
                    gfx.setColor(0x472248);
                }
                gfx.fillRect(dotX, barY + (dotSize / 2), dotSize, dotSize);
                dot++;
                dotX += barH;
            }

        }
    }

    /**
     * Draws one frame of a sprite sheet by clipping to the frame's screen area and drawing the
     * whole sheet offset behind it.
     */
    private void drawSpriteFrame(Image img, int frame, int framesPerRow, int frameW, int frameH, int x, int y, int anchor) {
        int clipX = gfx.getClipX();
        int clipY = gfx.getClipY();
        int clipW = gfx.getClipWidth();
        int clipH = gfx.getClipHeight();
        // The anchor is turned into a top-left corner first.
        if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            x -= frameW >> 1;
        }

        if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
            y -= frameH >> 1;
        }

        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            x -= frameW;
        }

        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
            y -= frameH;
        }

        // Frames fully outside the current clip are skipped.
        if (x + frameW >= clipX && y + frameH >= clipY && x < clipX + clipW &&
            y < clipY + clipH) {
            int drawX = x;
            int drawY = y;
            int oldW = frameW;
            int oldH = frameH;
            // The frame rectangle is cut down to the current clip so drawing never spills outside
            // it.
            if (x < clipX) {
                drawX = clipX;
                frameW -= clipX - x;
            }

            if (y < clipY) {
                drawY = clipY;
                frameH -= clipY - y;
            }

            if (drawX + frameW > clipX + clipW) {
                frameW = (clipX + clipW) - drawX;
            }

            if (drawY + frameH > clipY + clipH) {
                frameH = (clipY + clipH) - drawY;
            }

            gfx.setClip(drawX, drawY, frameW, frameH);
            // The sheet is shifted so the wanted frame lands at x, y; e.g. frame 4, five per row
            // and 40 px frames give column 4, row 0 and a sheet drawn at x - 160.
            gfx.drawImage(img,
                          x - ((frame % framesPerRow) * oldW),
                          y - ((frame / framesPerRow) * oldH),
                          Graphics.LEFT | Graphics.TOP);
            // The caller's clip is restored for later drawing.
            gfx.setClip(clipX, clipY, clipW, clipH);
        }

    }

    /**
     * Paints the current screen, then the soft key labels.
     */
    private void paintScreen(Graphics g) {
        if (!active) {
            return;
        }

        if (g == null) {
            return;
        }

        gfx = g;
        // While a screen is in stage 0 only the loading bar is drawn.
        if (stage == 0) {
            drawLoadingBar();
            return;
        }

        switch (screen) {
            case Screen_BeginBlank:
                return;
            case Screen_Progress:
                gfx.setColor(0);
                gfx.fillRect(0, 0, screenWidth, screenHeight);
                // Stage 1 rebuilds the faded picture on every paint from the current animValues;
                // stage 2 draws the plain image.
                if (stage == 1) {
                    gfx.drawImage(createAdjustedImage(-1),
                                  screenWidth >> 1,
                                  screenHeight >> 1,
                                  Graphics.HCENTER | Graphics.VCENTER);
                    break;
                }

                gfx.drawImage(bgImage,
                              screenWidth >> 1,
                              screenHeight >> 1,
                              Graphics.HCENTER | Graphics.VCENTER);
                break;
            case Screen_Logos:
                // Logos draws the centred background and then the overlay at splashX, splashY.
                if (bgImage == null || transitionImage == null) {
                    break;
                }
                gfx.drawImage(bgImage,
                              screenWidth >> 1,
                              screenHeight >> 1,
                              Graphics.HCENTER | Graphics.VCENTER);
                gfx.drawImage(transitionImage,
                              splashX,
                              splashY,
                              Graphics.LEFT | Graphics.TOP);
                break;
            case Screen_MainMenu:
                drawMenu();
                break;
            case Screen_Game:
                drawGame();
                break;
            case Screen_Nokia:
                drawSplashImage();
                break;
            case Screen_Splash:
                drawSplash();
                break;
        }

        // Soft key labels are drawn over every screen except the blank one and stage 0.
        drawSoftKeys();
    }

    /**
     * Advances the screen state machine by one step.
     */
    private void tick() {
        if (!started) {
            return;
        }

        if (!active) {
            return;
        }

        // Keys are snapshotted first so every handler this tick sees the presses since the
        // previous tick.
        snapshotKeys();
        // The pending screen is applied before dispatch, so its stage 0 handler runs in the same
        // tick.
        if (pendingScreen != -1) {
            changeScreen(pendingScreen);
            pendingScreen = -1;
            idleFrames = 0;
        } else {
            idleFrames++;
        }

        switch (screen) {
            case Screen_BeginBlank:
                switch (stage) {
                    case 0:
                        // Stage 0 loads image 0 and its raw bytes, which the progress screen fades
                        // in.
                        bgImage = assets.getImage(0);
                        screenData = assets.getImageData(0);
                        stage++;
                        break;
                    case 1:
                        pendingScreen = Screen_Progress;
                        break;
                }
                break;
            case Screen_Progress:
                switch (stage) {
                    case 0:
                        // Neutral settings, except brightness offset -256, which makes the picture
                        // start black.
                        if (!loading) {
                            resetAnimScales();
                            animValues[8] = 0;
                            stage++;
                        }
                        break;
                    case 1:
                        // Adding 16 per tick takes 16 ticks from 0 to 256, about 800 ms at the 50
                        // ms loop.
                        animValues[8] = (short) (animValues[8] + 16);
                        if (animValues[8] >= 256) {
                            stage++;
                            // Once the fade ends its source bytes are dropped; stage 2 draws the
                            // plain image instead.
                            screenData = null;
                            System.gc();
                            phaseStart = System.currentTimeMillis();
                        }
                        // Any key skips to the logos, even mid-fade; anyKeyDown also counts keys
                        // that map to bit 0.
                        if (anyKeyDown()) {
                            pendingScreen = Screen_Logos;
                        }
                        break;
                    case 2:
                        if (anyKeyDown() ||
                            System.currentTimeMillis() - phaseStart > 5000L) {
                            pendingScreen = Screen_Logos;
                        }
                        break;
                }
                break;
            case Screen_Logos:
                switch (stage) {
                    case 0:
                        if (!loading) {
                            stage++;
                        }
                        // phaseStart is rewritten while in stage 0, so the 3 s wait counts from
                        // the tick that leaves stage 0.
                        phaseStart = System.currentTimeMillis();
                        break;
                    case 1:
                        if (anyKeyDown() ||
                            System.currentTimeMillis() - phaseStart > 3000L) {
                            stage++;
                        }
                        break;
                    case 2:
                        // The overlay is released before moving on to the main menu.
                        transitionImage = null;
                        pendingScreen = Screen_MainMenu;
                        break;
                }
                break;
            case Screen_MainMenu:
                switch (stage) {
                    case 0:
                        if (!loading) {
                            stage++;
                        }
                        break;
                    case 1:
                        updateMenu();
                        break;
                }
                break;
            case Screen_Game:
                switch (stage) {
                    case 0:
                        if (!loading) {
                            stage++;
                        }
                        break;
                    case 1:
                        updateGame();
                        break;
                }
                break;
            case Screen_Nokia:
                switch (stage) {
                    case 0:
                        if (!loading) {
                            stage++;
                        }
                        break;
                    case 1:
                        updateIntro();
                        break;
                }
                break;
            case Screen_Splash:
                switch (stage) {
                    case 0:
                        if (!loading) {
                            stage++;
                        }
                        break;
                    case 1:
                        updateSplash();
                        break;
                }
                break;
        }
    }

    /**
     * Runs the current screen's loader synchronously inside changeScreen, with loading set for its
     * duration.
     */
    private void loadStage() {
        if (screen == Screen_BeginBlank) {
            return;
        }

        loading = true;
        switch (screen) {
            case Screen_Progress:
                try {
                    Thread.sleep(1L);
                } catch (Exception ex) {
                }
                // Options are loaded here so enterMainMenu can read the saved theme; keys and soft
                // keys are cleared for the fade.
                loadOptions();
                loadStrings(language);
                initFonts();
                clearKeys();
                setSoftKeys((byte) -1, (byte) -1);
                break;
            case Screen_Logos:
                // Loads the centred background and the overlay, and positions the overlay.
                bgImage = assets.getImage(2);
                transitionImage = assets.getImage(1);
                splashX = (screenWidth - transitionImage.getWidth()) >> 1;
                splashY = (screenHeight - transitionImage.getHeight()) >> 1;
                setSoftKeys((byte) -1, (byte) -1);
                break;
            case Screen_MainMenu:
                try {
                    Thread.sleep(1L);
                } catch (Exception ex) {
                }
                enterMainMenu();
                break;
            case Screen_Game:
                try {
                    Thread.sleep(1L);
                } catch (Exception ex) {
                }
                enterGame();
                break;
            case Screen_Nokia:
                try {
                    Thread.sleep(1L);
                } catch (Exception ex) {
                }
                enterIntro();
                break;
            case Screen_Splash:
                try {
                    Thread.sleep(1L);
                } catch (Exception ex) {
                }
                enterSplash();
                break;
        }
        loading = false;
    }

    /**
     * Switches screens: the stage is reset before the loader runs, and keys are cleared after it
     * so presses during loading are dropped.
     */
    private void changeScreen(byte newScreen) {
        previousScreen = screen;
        screen = newScreen;
        stage = 0;
        frameCounter = 0;
        loadStage();
        System.gc();
        clearKeys();
    }

    /**
     * Sets every value in animValues to no change.
     */
    private static void resetAnimScales() {
        animValues[8] = 256;
        animValues[7] = 256;
        animValues[6] = 256;
        animValues[3] = 0;
        animValues[4] = 256;
        animValues[5] = 256;
        animValues[0] = 256;
        animValues[1] = 256;
        animValues[2] = 256;
    }

    /**
     * Returns the image at imgIndex with palette entries 1 onward replaced by a gradient from
     * startColor toward endColor, or null when no palette chunk is found.
     */
    private Image createRecoloredImage(int imgIndex, int startColor, int endColor) {
        byte[] bytes = assets.getImageData(imgIndex);
        int i = 0;
        // Scans for the PNG "PLTE" chunk type.
        for (i = 0; i < bytes.length; i++) {
            String check = new String(bytes, i, 4);
            if (check.equals("PLTE")) {
                plteOffset = i;
                break;
            }
        }

        if (plteOffset == -1) {
            return null;
        }

        // A PNG chunk stores a 4-byte big-endian length before its type, then its data, then a
        // 4-byte CRC, so the index steps back to read the length.
        i -= 4;
        paletteLength = (bytes[i++] & 0xFF) << 24;
        paletteLength |= (bytes[i++] & 0xFF) << 16;
        paletteLength |= (bytes[i++] & 0xFF) << 8;
        paletteLength |= bytes[i++] & 0xFF;
        // Skips the type and data to read the stored CRC, which is replaced below.
        i += 4 + paletteLength;
        paletteCrc = (bytes[i++] & 0xFF) << 24;
        paletteCrc |= (bytes[i++] & 0xFF) << 16;
        paletteCrc |= (bytes[i++] & 0xFF) << 8;
        paletteCrc |= bytes[i++] & 0xFF;
        // Each palette entry is three bytes.
        colorCount = paletteLength / 3;
        int[] bars = interpolateColors(colorCount - 1, startColor, endColor);
        i = plteOffset + 4;
        // Entry 0 keeps its colour; e.g. a 4-entry palette gets interpolateColors(3) for entries
        // 1, 2 and 3.
        for (int j = 1; j < colorCount; j++) {
            bytes[i + (3 * j)] = (byte) ((bars[j - 1] >> 16) & 0xFF);
            bytes[i + (3 * j) + 1] = (byte) ((bars[j - 1] >> 8) & 0xFF);
            bytes[i + (3 * j) + 2] = (byte) (bars[j - 1] & 0xFF);
        }

        initCrcTable();
        // The CRC covers the chunk type and data, so it is recomputed for the edited palette
        // before the bytes are decoded.
        int crc = computeCrc(bytes, plteOffset, paletteLength + 4);
        i = plteOffset + paletteLength + 4;
        bytes[i++] = (byte) (crc >>> 24);
        bytes[i++] = (byte) (0xFF & crc >> 16);
        bytes[i++] = (byte) (0xFF & crc >> 8);
        bytes[i++] = (byte) (0xFF & crc);
        return Image.createImage(bytes, 0, bytes.length);
    }

    /**
     * Returns the cached picture with its palette adjusted by animValues; -1 reuses the bytes
     * already in screenData.
     */
    private Image createAdjustedImage(int imageIndex) {
        int i = 0;
        // The palette is parsed again only when the index changes or screenData is gone.
        if (imageIndex != cachedScreen || screenData == null) {
            if (imageIndex != -1) {
                screenData = assets.getImageData(imageIndex);
            }
            cachedScreen = imageIndex;
            if (screenData == null) {
                // Without data a blank mutable image of screen size is returned.
                return Image.createImage(screenWidth, screenHeight);
            }

            for (i = 0; i < screenData.length; i++) {
                String check = new String(screenData, i, 4);
                if (check.equals("PLTE")) {
                    plteOffset = i;
                    break;
                }
            }

            if (plteOffset == -1) {
                return null;
            }

            i -= 4;
            paletteLength = (screenData[i++] & 0xFF) << 24;
            paletteLength |= (screenData[i++] & 0xFF) << 16;
            paletteLength |= (screenData[i++] & 0xFF) << 8;
            paletteLength |= screenData[i++] & 0xFF;
            i += 4 + paletteLength;
            paletteCrc = (screenData[i++] & 0xFF) << 24;
            paletteCrc |= (screenData[i++] & 0xFF) << 16;
            paletteCrc |= (screenData[i++] & 0xFF) << 8;
            paletteCrc |= screenData[i++] & 0xFF;
            workBuffer = new byte[screenData.length];
            colorCount = paletteLength / 3;
        }

        // Each call starts from an unaltered copy, so settings apply to the original colours.
        System.arraycopy(screenData, 0, workBuffer, 0, workBuffer.length);
        i = plteOffset + 4;
        // Stored values centre on 256, so subtracting 256 gives a signed change.
        int saturation = animValues[7] - 256;
        int contrast = animValues[6] - 256;
        int brightness = animValues[8] - 256;

        int rOffset = animValues[0] - 256;
        int gOffset = animValues[1] - 256;
        int bOffset = animValues[2] - 256;

        int hueOffset = animValues[3];
        int satOffset = animValues[4] - 256;
        int valOffset = animValues[5] - 256;

        for (int j = 0; j < colorCount; j++) {
            // Per entry: RGB offsets and clamp, HSV adjustment, blend toward gray, contrast,
            // brightness, final clamp.
            int r = (workBuffer[i + (3 * j)] & 0xFF) + rOffset;
            int g = (workBuffer[i + (3 * j) + 1] & 0xFF) + gOffset;
            int b = (workBuffer[i + (3 * j) + 2] & 0xFF) + bOffset;
            if (r > 255) {
                r = 255;
            }

            if (g > 255) {
                g = 255;
            }

            if (b > 255) {
                b = 255;
            }

            if (r < 0) {
                r = 0;
            }

            if (g < 0) {
                g = 0;
            }

            if (b < 0) {
                b = 0;
            }

            workBuffer[i + (3 * j)] = (byte) r;
            workBuffer[i + (3 * j) + 1] = (byte) g;
            workBuffer[i + (3 * j) + 2] = (byte) b;
            adjustHsv(workBuffer,
                      i + (3 * j),
                      hueOffset,
                      satOffset,
                      valOffset);
            r = workBuffer[i + (3 * j)] & 0xFF;
            g = workBuffer[i + (3 * j) + 1] & 0xFF;
            b = workBuffer[i + (3 * j) + 2] & 0xFF;
            int gray = (r + g + b) / 3;

            // A positive value pulls toward the gray average; e.g. r 200, gray 100 and value 128
            // give 200 + (-100 * 128 >> 8) = 150.
            r = r + ((gray - r) * saturation >> 8);
            g = g + ((gray - g) * saturation >> 8);
            b = b + ((gray - b) * saturation >> 8);

            // Spreads channels away from 128; e.g. r 200 with value 256 gives 200 + ((72 * 256 +
            // 128) >> 8) = 272, clamped to 255.
            r = r + ((((r - 128) * contrast) + 128) >> 8);
            g = g + ((((g - 128) * contrast) + 128) >> 8);
            b = b + ((((b - 128) * contrast) + 128) >> 8);

            // A brightness of -256 clamps every channel to 0, which is how the fade starts black.
            r = r + brightness;
            g = g + brightness;
            b = b + brightness;
            if (r > 255) {
                r = 255;
            }

            if (g > 255) {
                g = 255;
            }

            if (b > 255) {
                b = 255;
            }

            if (r < 0) {
                r = 0;
            }

            if (g < 0) {
                g = 0;
            }

            if (b < 0) {
                b = 0;
            }

            workBuffer[i + (3 * j)] = (byte) r;
            workBuffer[i + (3 * j) + 1] = (byte) g;
            workBuffer[i + (3 * j) + 2] = (byte) b;
        }

        // As in createRecoloredImage, the palette chunk's CRC is rewritten before decoding.
        initCrcTable();
        int crc = computeCrc(workBuffer, plteOffset, paletteLength + 4);
        i = plteOffset + paletteLength + 4;
        workBuffer[i++] = (byte) (crc >>> 24);
        workBuffer[i++] = (byte) (0xFF & crc >> 16);
        workBuffer[i++] = (byte) (0xFF & crc >> 8);
        workBuffer[i++] = (byte) (0xFF & crc);
        return Image.createImage(workBuffer, 0, workBuffer.length);
    }

    /**
     * Converts one palette entry to integer HSV, with hue in degrees and saturation and value in
     * 0..255, shifts each, clamps, and converts back in place; e.g. pure red 255, 0, 0 comes back
     * unchanged with zero offsets.
     */
    private static void adjustHsv(byte[] buffer, int pos, int hOffset, int sOffset, int vOffset) {
        int r = buffer[pos] & 0xFF;
        int g = buffer[pos + 1] & 0xFF;
        int b = buffer[pos + 2] & 0xFF;
        int min = minChannel(r, g, b);
        int max = maxChannel(r, g, b);
        int delta = max - min;
        int hue = 0;
        int saturation = 0;
        int value = max;
        if (delta > 0) {
            // Saturation reaches 256 for a fully saturated colour and is clamped to 255 below.
            saturation = (delta << 8) / max;
            if (r == max) {
                hue = (60 * (g - b)) / delta;
            } else if (g == max) {
                hue = (60 * ((2 * delta) + b - r)) / delta;
            } else if (b == max) {
                hue = (60 * ((4 * delta) + r - g)) / delta;
            }

            if (hue < 0) {
                hue += 360;
            }

        }

        // The hue wraps past 360.
        int h = (hue + hOffset) % 360;
        int s = saturation + sOffset;
        int v = value + vOffset;
        if (s < 0) {
            s = 0;
        }

        if (v < 0) {
            v = 0;
        }

        if (s > 255) {
            s = 255;
        }

        if (v > 255) {
            v = 255;
        }

        if (s == 0) {
            r = v;
            g = v;
            b = v;
        } else {
            // The hue sector 0 to 5 chooses which channels get v, p, q and t; f is the position
            // within the sector in 1/256 steps.
            int hi = h / 60;
            int f = ((h - (hi * 60)) << 8) / 60;
            int p = (v * (255 - s)) >> 8;
            int q = (v * (255 - ((s * f) >> 8))) >> 8;
            int t = (v * (255 - ((s * (255 - f)) >> 8))) >> 8;
            switch (hi) {
                case 0:
                    r = v;
                    g = t;
                    b = p;
                    break;
                case 1:
                    r = q;
                    g = v;
                    b = p;
                    break;
                case 2:
                    r = p;
                    g = v;
                    b = t;
                    break;
                case 3:
                    r = p;
                    g = q;
                    b = v;
                    break;
                case 4:
                    r = t;
                    g = p;
                    b = v;
                    break;
                case 5:
                    r = v;
                    g = p;
                    b = q;
                    break;
            }
        }

        if (r > 255) {
            r = 255;
        }

        if (g > 255) {
            g = 255;
        }

        if (b > 255) {
            b = 255;
        }

        if (r < 0) {
            r = 0;
        }

        if (g < 0) {
            g = 0;
        }

        if (b < 0) {
            b = 0;
        }

        buffer[pos] = (byte) r;
        buffer[pos + 1] = (byte) g;
        buffer[pos + 2] = (byte) b;
    }

    private static int maxChannel(int r, int g, int b) {
        int max = r;
        if (g > max) {
            max = g;
        }

        if (b > max) {
            max = b;
        }

        return max;
    }

    private static int minChannel(int r, int g, int b) {
        int min = r;
        if (g < min) {
            min = g;
        }

        if (b < min) {
            min = b;
        }

        return min;
    }

    /**
     * Builds the 256-entry reflected CRC-32 table that PNG chunks use, on first use only.
     */
    private static void initCrcTable() {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    if ((c & 1) == 1) {
                        c = 0xEDB88320 ^ (c >>> 1);
                    } else {
                        c >>>= 1;
                    }
                }

                crcTable[n] = c;
            }

        }
    }

    /**
     * Standard CRC-32 over length bytes from pos: starts from all ones and inverts the result.
     */
    private static int computeCrc(byte[] buffer, int pos, int length) {
        int crc = 0xFFFFFFFF;
        int i = length;
        int n = pos;
        while (i-- > 0) {
            int value = buffer[n++] & 0xFF;
            crc = crcTable[(crc ^ value) & 0xFF] ^ (crc >>> 8);
        }

        return ~crc;
    }

    /**
     * Returns count colours stepping from startColor toward endColor in 8.8 fixed point; the last
     * one stops one step short of endColor, e.g. 2 pieces from 0x000000 to 0x0000FF give 0x000000
     * and 0x00007F.
     */
    private static int[] interpolateColors(int pieces, int startColor, int endColor) {
        int count = Math.abs(pieces);
        int[] set = new int[count];
        int r1 = (startColor & 0xFF0000) >> 8;
        int g1 = startColor & 0xFF00;
        int b1 = (startColor & 0xFF) << 8;
        int r2 = (endColor & 0xFF0000) >> 8;
        int g2 = endColor & 0xFF00;
        int b2 = (endColor & 0xFF) << 8;
        int rd = (r2 - r1) / count;
        int gd = (g2 - g1) / count;
        int bd = (b2 - b1) / count;
        for (int i = 0; i < count; i++) {
            set[i] = ((r1 & 0xFF00) << 8) | (g1 & 0xFF00) |
                     ((b1 & 0xFF00) >> 8);
            r1 += rd;
            g1 += gd;
            b1 += bd;
        }

        return set;
    }

    /**
     * The remainder can be negative, so its absolute value gives 0..bound-1; e.g. -7 % 3 = -1
     * gives 1.
     */
    private static int randomIndex(int bound) {
        return Math.abs(random.nextInt() % bound);
    }

    /**
     * Ids -1 and 22 or above return null.
     */
    private static String getString(int id) {
        if (id == -1 || id >= 22) {
            return null;
        }

        return strings[id];
    }

    /**
     * Decodes asset 15 + language as UTF-8 and splits it into lines; on failure strings keeps its
     * previous value.
     */
    private void loadStrings(int language) {
        try {
            Thread.sleep(1L);
            strings = splitLines(new String(assets.getImageData(15 +
                                                                language),
                                            "UTF-8"), '\n');
        } catch (Exception ex) {
        }
    }

    /**
     * Splits on the marker character; an empty trailing piece is dropped but empty middle pieces
     * are kept, e.g. "a\n\nb\n" gives "a", "", "b".
     */
    private static String[] splitLines(String text, char marker) {
        int textLength = text.length();
        int i = 0;
        Vector words = new Vector();
        int index;
        while ((index = text.indexOf(marker, i)) != -1) {
            words.addElement(text.substring(i, index));
            i = index + 1;
        }

        if (textLength - i > 0) {
            words.addElement(text.substring(i, textLength));
        }

        String[] strArr = new String[words.size()];
        words.copyInto(strArr);
        words = null;
        text = null;
        System.gc();
        return strArr;
    }

    /**
     * Reads a glyph metrics asset into glyphMetrics and charIndex, fills the fontMetrics row for
     * id, and builds the recoloured sheet into slot colors when that slot is empty.
     */
    private void loadFont(byte id, byte type, byte colors, short imageAsset, short metricsAsset, int primaryColor, int secondaryColor) {
        if (fontImages[colors] == null) {
            fontImages[colors] = createRecoloredImage(imageAsset,
                                                      primaryColor,
                                                      secondaryColor);
        }

        byte[] bytes = assets.getImageData(metricsAsset);
        int index = 0;
        // Header of six bytes: glyph count, top, ascent, widest glyph, signed padding and bottom.
        short count = (short) (bytes[index++] & 0xFF);
        glyphMetrics = new short[count][8];
        short top = (short) (bytes[index++] & 0xFF);
        short ascent = (short) (bytes[index++] & 0xFF);
        short maxWidth = (short) (bytes[index++] & 0xFF);
        short padding = bytes[index++];
        short bottom = (short) (bytes[index++] & 0xFF);
        int i = 0;
        for (i = 0; i < count; i++) {
            // Seven bytes per glyph: sheet x and y, width, height, two signed bearing values and a
            // vertical offset.
            glyphMetrics[i][6] = (short) (bytes[index++] & 0xFF);
            glyphMetrics[i][7] = (short) (bytes[index++] & 0xFF);
            glyphMetrics[i][2] = (short) (bytes[index++] & 0xFF);
            glyphMetrics[i][3] = (short) (bytes[index++] & 0xFF);
            glyphMetrics[i][4] = bytes[index++];
            glyphMetrics[i][5] = bytes[index++];
            glyphMetrics[i][1] = (short) (bytes[index++] & 0xFF);
        }

        // -1 marks character codes without a glyph; only codes 0 to 255 can be looked up.
        charIndex = new short[256];
        for (i = 0; i < charIndex.length; i++) {
            charIndex[i] = -1;
        }

        short ci = 0;
        // The nth listed character code maps to glyph n.
        for (short i2 = 0; i2 < count; i2++) {
            ci = (short) (bytes[index++] & 0xFF);
            charIndex[ci] = i2;
        }

        // Remaining bytes are pairs that map further character codes onto existing glyphs.
        while (index < bytes.length) {
            ci = (short) (bytes[index++] & 0xFF);
            charIndex[ci] = (short) (bytes[index++] & 0xFF);
        }

        fontMetrics[id][4] = type;
        fontMetrics[id][5] = colors;
        fontMetrics[id][1] = spaceWidth;
        // Line height spans top to bottom inclusive; e.g. top 2 and bottom 15 give 14.
        fontMetrics[id][3] = (byte) ((bottom - top) + 1);
        fontMetrics[id][2] = 0;
        fontMetrics[id][0] = padding;
    }

    /**
     * Drops the font tables and images; any text drawing after this would read the nulled
     * fontMetrics.
     */
    private void releaseAssets() {
        fontMetrics = null;
        for (int i = 0; i < fontImages.length; i++) {
            fontImages[i] = null;
        }

        fontImages = null;
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = null;
        }

        sprites = null;
        fonts = null;
    }

    /**
     * Allocates the font tables and loads two fonts from the same sheet and metrics assets,
     * differing in colours and in the sheet slot they use.
     */
    private void initFonts() {
        fontMetrics = new short[2][7];
        fontImages = new Image[2];
        sprites = new Image[2];
        metrics = new short[2][];
        loadFont((byte) 1,
                 (byte) 1,
                 (byte) 0,
                 (short) 13,
                 (short) 14,
                 0xFFFFFF,
                 0x4A6674);
        loadFont((byte) 0,
                 (byte) 1,
                 (byte) 1,
                 (short) 13,
                 (short) 14,
                 0xE67426,
                 0x4A6674);
        fonts = new Font[2];
        // The stored line height comes from font 1.
        fontLineHeight = (short) getFontHeight(1);
    }

    private void setCurrentFont(byte id) {
        currentFont = id;
    }

    private byte getCurrentFont() {
        return currentFont;
    }

    /**
     * Depends on currentFont having been set by the screen's setup.
     */
    private int getLineHeight() {
        return fontMetrics[currentFont][3];
    }

    private int getFontHeight(int id) {
        return fontMetrics[id][3];
    }

    /**
     * Sums per-character advances as width minus both bearing values plus padding, or the space
     * width for unknown characters; e.g. width 8, bearings 1 and 0 and padding 1 give 8 per
     * character.
     */
    private int measureText(byte id, String text) {
        int width = 0;
        int wc = 0;
        int c = 0;
        switch (fontMetrics[id][4]) {
            case 1:
                for (int i = 0; i < text.length(); i++) {
                    c = text.charAt(i);
                    wc = charIndex[c];
                    width += wc < 0 ?
                        fontMetrics[id][1] :
                            glyphMetrics[wc][2] - glyphMetrics[wc][5] -
                            glyphMetrics[wc][4];
                    width += fontMetrics[id][0];
                }

                break;
            case 2:
                width = fonts[fontMetrics[id][5]].stringWidth(text);
                break;
        }

        return width;
    }

    private void drawLocalized(int id, int x, int y, int anchor) {
        drawTextFont(currentFont, getString(id), x, y, anchor);
    }

    private void drawLocalizedFont(byte id, int textId, int x, int y, int anchor) {
        drawTextFont(id, getString(textId), x, y, anchor);
    }

    private void drawText(String text, int x, int y, int anchor) {
        drawTextFont(currentFont, text, x, y, anchor);
    }

    /**
     * Draws text with a bitmap font (type 1) glyph by glyph, or with a system Font (type 2).
     */
    private void drawTextFont(byte id, String text, int x, int y, int anchor) {
        int i = 0;
        int c = 0;
        switch (fontMetrics[id][4]) {
            case 1:
                if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
                    x -= measureText(id, text) >> 1;
                }

                if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
                    y -= fontMetrics[id][3] >> 1;
                }

                if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
                    x -= measureText(id, text);
                }

                if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
                    y -= fontMetrics[id][3];
                }

                for (i = 0; i < text.length(); i++) {
                    c = text.charAt(i);
                    c = charIndex[c];
                    // Each glyph is pulled left by its first bearing and the next advance drops
                    // the second, giving the same total as measureText so centring lines up.
                    x -= c < 0 ? 0 : glyphMetrics[c][4];
                    x += drawGlyph(id, c, x, y) -
                        (c < 0 ? 0 : glyphMetrics[c][5]);
                    x += fontMetrics[id][0];
                }
                break;
            case 2:
                if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
                    // Graphics.drawString rejects VCENTER for text, so it is turned into TOP with
                    // a half-line shift.
                    anchor = (anchor ^ Graphics.VCENTER) | Graphics.TOP;
                    y -= fontMetrics[id][3] >> 1;
                }

                gfx.setFont(fonts[fontMetrics[id][5]]);
                gfx.drawString(text, x, y, anchor);
                break;
        }
    }

    /**
     * Draws one glyph by clipping to its box and drawing the sheet offset behind it; returns its
     * width even when clipped away so layout keeps advancing, or the space width for no glyph.
     */
    private int drawGlyph(byte id, int glyph, int x, int y) {
        if (glyph < 0 || glyph >= glyphMetrics.length) {
            return fontMetrics[id][1];
        }

        int clipX = gfx.getClipX();
        int clipY = gfx.getClipY();
        int clipW = gfx.getClipWidth();
        int clipH = gfx.getClipHeight();
        int w = glyphMetrics[glyph][2];
        int h = glyphMetrics[glyph][3];
        int step = w;
        y += glyphMetrics[glyph][1];
        if (x + w >= clipX && y + h >= clipY && x < clipX + clipW &&
            y < clipY + clipH) {
            int oldX = x;
            int oldY = y;
            if (x < clipX) {
                x = clipX;
                w -= clipX - oldX;
            }

            if (y < clipY) {
                y = clipY;
                h -= clipY - oldY;
            }

            if (x + w > clipX + clipW) {
                w = (clipX + clipW) - x;
            }

            if (y + h > clipY + clipH) {
                h = (clipY + clipH) - y;
            }

            gfx.setClip(x, y, w, h);
            gfx.drawImage(fontImages[fontMetrics[id][5]],
                          oldX - glyphMetrics[glyph][6],
                          oldY - glyphMetrics[glyph][7],
                          Graphics.LEFT | Graphics.TOP);
            gfx.setClip(clipX, clipY, clipW, clipH);
        }

        return step;
    }

    /**
     * Reads the three option bytes; a missing or wrongly sized record is replaced with zeros,
     * which selects theme 0, and saved.
     */
    public static void loadOptions() {
        options = readRecord("opt");
        if (options == null || options.length != 3) {
            options = new byte[3];
            saveOptions();
        }

    }

    public static void saveOptions() {
        writeRecord("opt", options);
    }

    /**
     * Returns record 1 of the named store, creating the store if needed; any failure returns null.
     */
    private static byte[] readRecord(String rmsName) {
        byte[] data = null;
        try {
            recordStore = RecordStore.openRecordStore(rmsName, true);
            data = recordStore.getRecord(1);
        } catch (Exception ex) {
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception ex) {
            }
        }

        return data;
    }

    /**
     * Overwrites record 1 and falls back to adding a record when that fails, as in a new empty
     * store where the first added record gets id 1.
     */
    private static void writeRecord(String rmsName, byte[] data) {
        storeFull = false;
        try {
            recordStore = RecordStore.openRecordStore(rmsName, true);
            try {
                recordStore.setRecord(1, data, 0, data.length);
            } catch (Exception ex) {
                recordStore.addRecord(data, 0, data.length);
            }
        } catch (RecordStoreFullException fullEx) {
            storeFull = true;
        } catch (Exception ex) {
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception ex) {
            }
        }

    }

    /**
     * True when any bit in the mask was pressed since the previous tick.
     */
    public static boolean hasKey(int keyMask) {
        return (keyState & keyMask) != 0L;
    }

    public static boolean anyKeyDown() {
        return keyState != 0L;
    }

    /**
     * Under the lock shared with the key callbacks, copies all three latches, publishes presses
     * and held keys, and clears the press and release latches.
     */
    public void snapshotKeys() {
        synchronized (keyDownState) {
            for (int i = 0; i < 3; i++) {
                keyStateSnapshot[i] = keyDownState[i];
            }

            keyState = keyStateSnapshot[0];
            keyStateCopy = keyStateSnapshot[1];
            keyDownState[0] = keyDownState[2] = 0L;
        }
    }

    /**
     * Zeroes the latches and snapshots but not keyState, so presses already published this tick
     * stay visible until the next snapshot.
     */
    public void clearKeys() {
        for (int i = 0; i < 3; i++) {
            keyDownState[i] = keyStateSnapshot[i] = 0L;
        }

    }

    // Maps a key code or game action to the bit index used in the key masks.
    public static short mapKeyCode(int keyCode) {
        // Unlisted codes give bit 0, which no mask tested here includes but anyKeyDown still sees;
        // e.g. key code 50 maps to bit 3, one of the two bits in the up mask 8200.
        int value = 0;
        switch (keyCode) {
            case -8:
                value = 25;
                break;
            case -7:
            case 101:
                value = 24;
                break;
            case -6:
            case 100:
                value = 23;
                break;
            case 10:
            case -5:
            case 8:
                value = 21;
                break;
            case 1:
            case 38:
                value = 13;
                break;
            case 2:
            case 37:
                value = 15;
                break;
            case 5:
            case 39:
                value = 16;
                break;
            case 6:
            case 40:
                value = 14;
                break;
            case 9:
                value = 17;
                break;
            case 11:
                value = 19;
                break;
            case 12:
                value = 20;
                break;
            case 35:
                value = 12;
                break;
            case 42:
                value = 11;
                break;
            case 48:
                value = 1;
                break;
            case 49:
                value = 2;
                break;
            case 50:
                value = 3;
                break;
            case 51:
                value = 4;
                break;
            case 52:
                value = 5;
                break;
            case 53:
                value = 6;
                break;
            case 54:
                value = 7;
                break;
            case 55:
                value = 8;
                break;
            case 56:
                value = 9;
                break;
            case 57:
                value = 10;
                break;
        }

        return (short) value;
    }

    /**
     * Draws the soft key labels at the bottom corners, leaving font 1 selected afterwards.
     */
    public void drawSoftKeys() {
        if (softKeyLeft == -1 && softKeyRight == -1) {
            return;
        }

        setCurrentFont((byte) 1);
        if (softKeyLeft != -1) {
            drawLocalized(softKeyLeft,
                          2,
                          screenHeight - 2,
                          Graphics.LEFT | Graphics.BOTTOM);
        }

        if (softKeyRight != -1) {
            drawLocalized(softKeyRight,
                          screenWidth - 2,
                          screenHeight - 2,
                          Graphics.RIGHT | Graphics.BOTTOM);
        }

    }

    public void setSoftKeys(byte leftText, byte rightText) {
        setSoftKey(0, leftText);
        setSoftKey(1, rightText);
    }

    /**
     * Stores the label for one side with -1 hiding it; inputDirty is set except when hiding a side
     * already hidden.
     */
    public final void setSoftKey(int index, byte textId) {
        if (index == 0) {
            if (textId == -1 && softKeyLeft != -1) {
                softKeyLeft = -1;
            } else {
                if (textId == -1) {
                    return;
                }

                if (softKeyLeft == -1) {
                    softKeyLeft = textId;
                } else if (softKeyLeft != textId) {
                    softKeyLeft = textId;
                }

            }
        } else if (index == 1) {
            if (textId == -1 && softKeyRight != -1) {
                softKeyRight = -1;
            } else {
                if (textId == -1) {
                    return;
                }

                if (softKeyRight == -1) {
                    softKeyRight = textId;
                } else if (softKeyRight != textId) {
                    softKeyRight = textId;
                }

            }
        }

        inputDirty = true;
    }

    /**
     * Thin static accessors used by GameCanvas's loop and key handlers.
     */
    public static int setScreenWidth(int value) {
        return screenWidth = value;
    }

    public static int setScreenHeight(int value) {
        return screenHeight = value;
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    public static boolean isQuitting() {
        return quitting;
    }

    public static int getFrameDelay() {
        return frameDelay;
    }

    public static long setFrameStart(long value) {
        return frameStartMs = value;
    }

    public static void tickGame(Game instance) {
        instance.tick();
    }

    public static long setFrameEnd(long value) {
        return frameEndMs = value;
    }

    public static int setFrameDelay(int value) {
        return frameDelay = value;
    }

    public static long getFrameEnd() {
        return frameEndMs;
    }

    public static long getFrameStart() {
        return frameStartMs;
    }

    /**
     * Returns the count before incrementing it.
     */
    public static int nextFrame() {
        return frameCounter++;
    }

    public static Display getDisplay(Game instance) {
        return instance.display;
    }

    public static boolean isRunning() {
        return running;
    }

    public static void paintGame(Game instance, Graphics g) {
        instance.paintScreen(g);
    }

    public static short setLastKey(short value) {
        return lastKey = value;
    }

    public static long[] getKeyState() {
        return keyDownState;
    }

    public static short getLastKey() {
        return lastKey;
    }

    /**
     * Canvas that owns the game loop thread and feeds paint and key events into the enclosing
     * Game.
     */
    class GameCanvas extends Canvas implements Runnable {
        private final Game owner;

        public GameCanvas() {
            owner = Game.this;
        }

        /**
         * Runs the loop until quitting is set, then destroys the MIDlet.
         */
        public void run() {
            setScreenWidth(getWidth());
            setScreenHeight(getHeight());
            // The drawing area is capped at 240 by 320 even on larger screens.
            if (getScreenWidth() > 240) {
                setScreenWidth(240);
            }

            if (getScreenHeight() > 320) {
                setScreenHeight(320);
            }

            while (!isQuitting()) {
                try {
                    Thread.sleep(getFrameDelay());
                } catch (InterruptedException e) {
                }

                setFrameStart(System.currentTimeMillis());
                tickGame(owner);
                renderFrame();
                setFrameEnd(System.currentTimeMillis());
                // Keeps loops near 50 ms; e.g. 30 ms of work sleeps 20 ms next time, and 70 ms of
                // work sleeps 1 ms.
                setFrameDelay(50 - (int) (getFrameEnd() - getFrameStart()));
                if (getFrameDelay() <= 0) {
                    setFrameDelay(1);
                } else if (getFrameDelay() > 50) {
                    setFrameDelay(50);
                }

                nextFrame();
            }

            // destroyApp clears running, the display is released, and only then is the MIDlet
            // reported destroyed.
            owner.destroyApp(true);
            getDisplay(owner).setCurrent(null);
            owner.notifyDestroyed();
        }

        /**
         * Stops ticking and painting and drops held keys so they do not carry over.
         */
        public void hideNotify() {
            if (active) {
                active = false;
                owner.clearKeys();
            }

        }

        /**
         * Resumes only if hidden, again clearing keys.
         */
        public void showNotify() {
            if (active) {
                return;
            }

            active = true;
            owner.clearKeys();
        }

        /**
         * Paints only while running, so nothing draws after quit or destroyApp.
         */
        public void paint(Graphics g) {
            if (isRunning()) {
                paintGame(owner, g);
            }

        }

        /**
         * Soft keys and select keep their raw negative codes, other negative codes become game
         * actions, and positive codes such as digits pass unchanged to mapKeyCode.
         */
        public void keyPressed(int virtualKey) {
            if (virtualKey < 0) {
                if (virtualKey != -8 && virtualKey != -5 && virtualKey != -6 &&
                    virtualKey != -7) {
                    virtualKey = getGameAction(virtualKey);
                }
            }

            setLastKey(mapKeyCode(virtualKey));
            synchronized (getKeyState()) {
                // Latches the press for the next snapshot and marks the key as held.
                getKeyState()[0] |= 1 << getLastKey();
                getKeyState()[1] |= 1 << getLastKey();
            }
        }

        public void keyReleased(int virtualKey) {
            if (virtualKey < 0) {
                if (virtualKey != -8 && virtualKey != -5 && virtualKey != -6 &&
                    virtualKey != -7) {
                    virtualKey = getGameAction(virtualKey);
                }
            }

            setLastKey(mapKeyCode(virtualKey));
            synchronized (getKeyState()) {
                // Latches the release and clears the held bit.
                getKeyState()[2] |= 1 << getLastKey();
                getKeyState()[1] &= ~(1 << getLastKey());
            }
        }

        /**
         * serviceRepaints blocks until paint finishes, so the measured loop time includes drawing.
         */
        private void renderFrame() {
            if (isRunning()) {
                Thread.yield();
                repaint();
                serviceRepaints();
            }

        }
    }

}
