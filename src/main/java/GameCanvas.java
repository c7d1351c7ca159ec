/*
 * Runs the entire game on one thread: run() loops over updateState (input and per-screen logic),
 * tickState (timers and animation) and a synchronous repaint, and keeps each frame to at least 22
 * ms. Each screen is an integer state. setState only records the target and starts a transition,
 * and updateTransition later calls exitState and enterState and swaps the state once loadProgress
 * reaches 100. Level loading reads tile layers, map headers, cinematics, scripts and sprite sheets
 * from indexed resource archives through openFrameStream. Actors live in shared static arrays that
 * are drawn in groundY order over a wrapping tile back buffer. Key events from the platform thread
 * are queued as key-mask snapshots and consumed once per frame, and options, high scores and the
 * save game are kept in RMS record stores.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Main game canvas - handles rendering, input, and state management
 * This is the core game engine that manages all game screens and gameplay
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    // Path constants for resource loading
    public static String strPath = "/str";      // Audio archive
    /**
     * Read by loadSprite, which takes the first short of this resource as the number of sprite
     * sheets and sizes spriteSheets and sheetFlags to match.
     */
    public static String binPath = "/bin";       // Sprite sheet count
    /**
     * loadSprite appends the sheet number to this prefix, so sheet 9 is parsed from "/a9".
     */
    public static String animPath = "/a";        // Animation data
    /**
     * Indexed archive opened with the map index in loadStage; each entry holds the tile layers of
     * one map.
     */
    public static String stagePath = "/s";       // Stage layer data
    /**
     * Indexed archive whose entry per map holds, in stream order, the level header, the cinematic
     * groups and the scripts that initGame reads one after another.
     */
    public static String mapPath = "/map";       // Map data
    /**
     * Read once by loadImageLists to fill imageNames, tileSheetNames and layerSheets.
     */
    public static String imagePath = "/i";       // Image list path
    /**
     * Bitmap font resource parsed by loadFont from the constructor.
     */
    public static String fontPath = "/f";        // Bitmap font

    // System references
    public XConnection connection;
    /**
     * Set by pauseGame and hideNotify; while it is true, updateState only watches for the cancel
     * key and paint shows drawPaused instead of the current screen.
     */
    public boolean paused;
    /**
     * Ends the run loop, which then stops the current sound and calls connection.quit(); set from
     * the Exit entry of both menus.
     */
    public boolean quitRequested;
    /**
     * Consumed at the loadProgress 25 checkpoint of initGame to restore the save slot, and cleared
     * at the 55 checkpoint.
     */
    public boolean loadRequested;
    public boolean newGameRequested;
    /**
     * Polled at the start of updateGame, which switches to state 34 and clears it.
     */
    public boolean gameOverRequested;
    /**
     * Only checkSave sets this, and only to true; it picks the default menu entry and decides
     * whether Start asks for confirmation.
     */
    public boolean hasSaveGame;

    // Fonts
    public static Font smallFont = Font.getFont(0, 0, 8); // FACE_SYSTEM, STYLE_PLAIN, SIZE_SMALL
    public static Font font;
    /**
     * Pixel width of one fixed wide character in the font; centered wide-character text is sized
     * from it, e.g. the three-character loading caption in paintLoading.
     */
    public static final int cjkCharWidth;
    public static final int lineHeight;
    public static final int digitWidth;
    static {
        font = smallFont;
        cjkCharWidth = font.charWidth('\u5b57');
        // When that wide character is exactly as tall as the font, two pixels of spacing are
        // added; e.g. width 12 and height 12 give a line height of 14, while height 13 gives 13.
        lineHeight = cjkCharWidth == font.getHeight() ? cjkCharWidth + 2 : font.getHeight();
        // Always 8 (80 / 10); paintGame uses it as the per-digit cell width of the score and coin
        // counters.
        digitWidth = 80 / "0123456789".length();
    }
    /**
     * Graphics of the paint call in progress; static helpers such as drawFlash, drawEnemyHealthBar
     * and paintHighScores draw through it, so it is only meaningful during paint.
     */
    public static Graphics currentGraphics;

    // Game state management
    public int state;
    private int nextState;          // Next state to transition to
    private Object[] stateArgs;     // Arguments for next state
    /**
     * Reset to 0 by every setState; each screen gives it its own meaning, e.g. the slide offset of
     * the game-over banner, capped at 88.
     */
    public static int subTimer;     // General timer for game logic
    /**
     * Vertical offset added to the y of 190 used by the four corner icons; nothing in this class
     * changes it.
     */
    public static int bgOffset;
    /**
     * Once true during a transition, updateTransition adds 4 to progressStep every frame, so the
     * loading bar speeds up after the real work is done.
     */
    public boolean loadDone;
    /**
     * True from setState until updateTransition completes the switch; while set, updateState
     * ignores the screen and tickState only advances the transition.
     */
    public boolean inTransition;
    /**
     * When true, the loading screen is painted and enterState is not called until loadProgress has
     * passed 5.
     */
    public boolean loadingPending;
    public boolean enterOnSwap;
    public boolean exitOnSwap;
    /**
     * Serves both as the loading-bar value and as a checkpoint counter: initMainMenu and initGame
     * run each of their stages only when it equals an exact value (10, 25, 35, 45, 55) and then
     * bump it themselves.
     */
    public int loadProgress = 0;
    public int progressStep = 1;
    public static int progressMax = 100;
    /**
     * Actor on sprite sheet 9 that resetScene creates for the loading screen and finishTransition
     * drops along with that sheet.
     */
    public Actor loadingScreen;

    // Splash screen frames
    public static final int[] splashFrames = new int[]{19, 27, 4};
    public int frameCounter;

    // Main menu items
    public static int promptX, promptY;
    /**
     * The labels are not drawn by paintMainMenu, which shows image frames instead; only the count
     * drives the wrap-around in updateMainMenu.
     */
    public static String[] mainMenuItems = new String[]{
        "\u5f00\u59cb\u6e38\u620f",           // Start Game
        "\u7ee7\u7eed\u6e38\u620f",           // Continue Game
        "\u6e38\u620f\u5e2e\u52a9",           // Help
        "\u66f4\u591a\u6e38\u620f",           // More Games
        "\u5173\u4e8e\u6e38\u620f",           // About
        "\u6e38\u620f\u8bbe\u7f6e",           // Settings
        "\u9ad8\u5206\u6392\u884c",           // High Scores
        "\u9000\u51fa\u6e38\u620f"            // Exit Game
    };
    /**
     * Index of the highlighted main menu entry and also the frame of UI image 1 that paintMainMenu
     * draws; navigation never stops on entry 3.
     */
    public int menuSelection;
    public static final int mainMenuCount = mainMenuItems.length;
    public static String[] helpTitles = new String[]{
        "\u6e38\u620f\u5e2e\u52a9"  // Game Help
    };
    /**
     * A '^' marks a line break for wrapText, and "^^" leaves an empty line.
     */
    public static String[] storyTexts = new String[]{"\u6545\u4e8b\u7b80\u4ecb^^\u661f\u7403\u7eaa5029\u5e74\uff0c\u571f\u661f\u80fd\u6e90\u5371\u673a\u4e0e\u673a\u68b0\u6218\u4e89\u5168\u9762\u7206\u53d1\uff01^  \u62e5\u6709\u7740\u5e9e\u5927\u673a\u68b0\u90e8\u961f\u7684\u7535\u5b50\u751f\u547d\u6267\u884c\u7740\u4ee5\u673a\u68b0\u751f\u547d\u4ee3\u66ff\u6240\u6709\u751f\u547d\u7684\u201c\u59c6\u201d\u8ba1\u5212\u3002\u7531\u6b64\uff0c\u8fd9\u4e9b\u667a\u80fd\u673a\u68b0\u4e0d\u65ad\u7684\u5c06\u571f\u661f\u673a\u68b0\u5316\u5e76\u5efa\u7acb\u4e86\u65e0\u6570\u4e2a\u673a\u68b0\u57ce\u5e02\u3002^  \u4e3a\u4e86\u963b\u6b62\u65e0\u751f\u547d\u7684\u673a\u68b0\u5e1d\u56fd\u541e\u706d\u6211\u4eec\u3002\u6211\u4eec\u5fc5\u987b\u8981\u5728\u90e8\u961f\u8986\u706d\u4e4b\u524d\u627e\u5230\u8bb0\u8f7d\u7740\u201c\u59c6\u201d\u8ba1\u5212\u673a\u5bc6\u6863\u6848\uff1b\u5e76\u5168\u9762\u9500\u6bc1\u90a3\u4e9b\u81ea\u8ba4\u4e3a\u662f\u795e\u7684\u201c\u59c6\u201d\u578b\u7535\u8111\u3002\u4e3a\u6b64\uff0c\u4f60\u5c06\u8fdb\u5165\u201c\u5b83\u4eec\u201d\u7684\u9886\u57df...^^\u64cd\u4f5c\u5e2e\u52a9^^\u65b9\u5411\u952e\uff1a\u6309\u6570\u5b57\u952e2\uff0c4\uff0c6\uff0c8\u6216\u5bfc\u822a\u952e\u8fdb\u884c\u89d2\u8272\u79fb\u52a8\u548c\u9009\u9879\u9009\u62e9^\u6570\u5b57\u952e5:\u786e\u5b9a,\u653b\u51fb^\u6570\u5b57\u952e3\uff1a\u89d2\u8272\u6311\u8d77\u6280\u80fd\u653b\u51fb^\u6570\u5b57\u952e9:\u89d2\u8272\u51b2\u523a\u6280\u80fd\u653b\u51fb^\u6570\u5b57\u952e0:\u4f7f\u7528\u80fd\u91cf\u5f39^"};
    /**
     * The page count follows helpTitles, not storyTexts, so storyTexts needs at least that many
     * entries for updateHelp's page switching.
     */
    public static final int storyCount = helpTitles.length;
    /**
     * Current help page; indexes both helpTitles and storyTexts.
     */
    public byte storyIndex;
    public static String[] settingNames = new String[]{
        "\u97f3\u91cf",    // Volume
        "\u96be\u5ea6"     // Difficulty
    };
    /**
     * Row i lists the choices for settingNames[i]; settingValues[i] indexes into that row.
     */
    public static final String[][] settingOptions = new String[][]{
        {"\u9ad8", "\u4e2d", "\u4f4e", "\u5173"},     // High, Medium, Low, Off
        {"\u7b80\u5355", "\u6b63\u5e38", "\u96be"}     // Easy, Normal, Hard
    };
    /**
     * Index of the highlighted setting in the settings screen; reset to 0 on each entry.
     */
    public static int settingSelection = 0;
    /**
     * One option index per setting; loadOptions replaces this array wholesale with the stored
     * record bytes, and saveOptions writes it back unchanged.
     */
    public static byte[] settingValues = new byte[settingNames.length];
    /**
     * Kept in descending order; initHighScores inserts a new score before the first lower entry
     * and drops the last one.
     */
    public static int[] highScores = {5000, 4000, 3000, 2000, 1000};
    /**
     * Names paired with highScores by index; both arrays are saved and loaded together by
     * saveHighScores and loadHighScores.
     */
    public static String[] highNames = {"AAA", "AAA", "AAA", "AAA", "AAA"};
    /**
     * Letters of the name being entered; updateHighScores cycles each one through A to Z.
     */
    public static char[] nameChars = new char[]{'A', 'A', 'A'};
    /**
     * Which of the three nameChars the up and down keys change; kept within 0..2 by
     * updateHighScores.
     */
    public int nameCursor;
    /**
     * Row taken by the new score, or -1 when the score beats no entry.
     */
    public int highRank;
    public boolean newHighScore = false;
    /**
     * Advanced each time the cursor letter is painted; the letter is skipped whenever the counter
     * was a multiple of 3, so it blinks off one paint in three.
     */
    public int blinkCounter;
    /**
     * Counts down once per drawFlash call; the flash is drawn only on even counts, so
     * setFlashFrames(20) gives ten visible flashes.
     */
    public static int flashFrames;
    public static Image flashImage;
    /**
     * The five HUD actors below are created at the last initGame checkpoint and nulled by
     * freeGame; paintGame assumes they exist.
     */
    public Actor healthSprite;
    public Actor scoreSprite;
    public Actor barSprite;
    public Actor ammoIcon;
    public Actor comboSprite;
    public static boolean inputLocked;
    /**
     * wrapText replaces every occurrence of the two-character default name in displayed text with
     * this value when the reference differs from the default literal.
     */
    public static String playerName = "\u827e\u4e9a";  // Default player name
    /**
     * Actors counted by allBossesDead; while it is empty, scrollCamera may stop the camera from
     * scrolling back.
     */
    public static ObjectList bossList = new ObjectList();
    /**
     * Counts frames after every boss is down or the hero carries flag 4; the first 20 of those
     * frames sleep 90 ms each, which slows the game down.
     */
    public static int deathTimer;
    /**
     * Sprite sheet that loadSprite uses whenever sheet 8 is requested; a new game sets it to 8 and
     * loadGame restores it.
     */
    public static int heroKind;
    /**
     * loadGame puts the saved hero stats in these five fields, each truncated to a short, instead
     * of writing them to an Actor.
     */
    public static short loadedRank;
    public static short loadedHp;
    public static short loadedEnergy;
    public static short loadedMaxHp;
    public static short loadedMaxEnergy;
    public static boolean entryFacing;
    public static boolean nextStageRequested;
    public static boolean nextSceneRequested;
    /**
     * Target map and stage copied into mapIndex and stageNumber when initGame handles
     * nextStageRequested.
     */
    public static short nextMapIndex;
    public static short nextStageNumber;
    /**
     * Highest combo of the current level; zeroed on level start and written to the save record.
     */
    public static int maxCombo;
    public static int comboCount;
    public static boolean hitLanded;
    public static boolean comboActive;
    public static int comboTimer;
    /**
     * 63 per-level counters, replaced by a fresh array on new game, on load and when a new stage
     * starts.
     */
    public static short[] killCounts = new short[63];
    /**
     * Capped at 9999999 by addScore, which fits the seven digits paintGame pads it to.
     */
    public static int score = 0;
    /**
     * Queue of actors whose health bar drawEnemyHealthBar shows, one at a time from the front.
     */
    public static ObjectList hudList;
    /**
     * Frames the front hudList entry has been shown; reset to 0 each time that entry is rotated or
     * removed.
     */
    public static short hudFrame;
    /**
     * These five upgrade values are reset on a new game and saved and loaded as single bytes;
     * ammoCount also sets how many bomb icons paintGame draws.
     */
    public static byte turboLevel = 0;
    public static byte armLevel = 0;
    public static byte energyLevel = 0;
    public static byte ammoCount = 2;
    public static byte wristLevel = 0;
    /**
     * Only index 5 is written, with the scene-drawing time measured in paintGame.
     */
    public String[] debugTimings = new String[10];

    private static long baseKey = 0x1000000L;
    private static long[] keyTable = new long[]{baseKey, 45605201L, 123967790L, 336979391L, 916004956L};

    // Camera system
    public static byte cameraMode = 0;
    public static boolean useCameraBounds = false;
    /**
     * The camera may range from x1,y1 to x2,y2, where x2 and y2 are far edges, so scrollCamera
     * keeps cameraX between x1 and x2 - viewWidth.
     */
    public static int[] cameraRect = new int[4];    // x1, y1, x2, y2
    /**
     * Top-left corner of the view in map pixels; paintScene turns it into tile ranges and buffer
     * offsets.
     */
    public static int cameraX, cameraY;
    /**
     * Map point the camera followed on its last scrollCamera call, i.e. the focus actor's posX and
     * groundY.
     */
    public static int focusX, focusY;
    public static Actor cameraTarget;
    /**
     * Extra pixels added to each catch-up step; it grows by one per frame of chasing (wrapping at
     * 30) and drops to 0 once the camera reaches its target.
     */
    public static int cameraStepX = 1;
    public static int cameraStepY = 1;
    /**
     * View size in pixels; initLevelCamera shrinks it when the back buffer is smaller.
     */
    public static int viewWidth = 176;
    public static int viewHeight = 208;
    /**
     * Position inside the view where the focus point sits; initLevelCamera puts it at the
     * horizontal center and 64 px above the bottom.
     */
    public static int viewOffsetX, viewOffsetY;
    private static boolean shaking = false;
    /**
     * Frames of shaking left; scrollCamera counts it down and calls stopShake once it goes below
     * zero.
     */
    private static int shakeLeft;
    /**
     * Row of shakeTable used by the current shake.
     */
    private static int shakeKind;
    public static int sfxLoopCount = 0;
    public static int sfxLoopCountAlt = 2;

    // Screen shake system - uses offset for X and Y
    public static byte shakeOffsetX, shakeOffsetY;
    /**
     * Per shake kind, the x and y amplitude added to or subtracted from the shake offsets on
     * alternating frames.
     */
    private static int[][] shakeTable = {
        {0, 4},   // Vertical shake
        {4, 0},   // Horizontal shake
        {4, -4}   // Diagonal shake
    };

    // Message bubble system
    public String bubbleText;
    /**
     * When set, tickMessage closes the message automatically after 30 ticks; otherwise a modal
     * message waits for the fire key.
     */
    public boolean messageTimerOn;
    public boolean messageVisible;
    /**
     * A modal message blocks the screen's update and tick and is painted instead of the screen; a
     * non-modal one is drawn on top while play continues.
     */
    public boolean messageModal;
    public int messageTimer;
    public int messageX, messageY;

    // Pause menu
    public Actor cursorIdle;
    public Actor cursorSelected;
    /**
     * The array contents are not fixed: paintPause can rewrite entries between two labels to
     * follow soundOn.
     */
    public static final String[] pauseMenuItems = new String[]{
        "\u56de\u5230\u6e38\u620f",           // Back to game
        "\u6e38\u620f\u8bbe\u7f6e",           // Game settings
        "\u56de\u4e3b\u83dc\u5355",           // Main menu
        "\u9000\u51fa\u6e38\u620f"            // Quit game
    };
    public static final int pauseMenuCount = pauseMenuItems.length;
    /**
     * Top of the first pause row, centering rows of 21 px in 208: (208 - 4 * 21) >> 1 = 62.
     */
    public static final int pauseMenuTop = 208 - pauseMenuItems.length * 21 >> 1;
    /**
     * Text baseline area starts 4 px below each row's cursor, i.e. at 66 for the first row.
     */
    public static final int pauseMenuTextTop = pauseMenuTop + 4;
    public static final int pauseBoxWidth = cjkCharWidth * 4 + 2;
    public static final int pauseBoxHeight = 21 * pauseMenuCount + 2;
    /**
     * Highlighted pause-menu row, wrapped within 0..3 by updatePauseMenu.
     */
    public static int pauseSelection;
    /**
     * Set while the pause menu is up; updatePlayGame ignores gameplay keys while it is set.
     */
    public static boolean pauseOpen;

    // Sound system
    public static Player[] players;
    /**
     * Indexed by the type byte stored at the end of each audio entry to pick the content type for
     * Manager.createPlayer.
     */
    public static String[] mimeTypes = new String[]{
        "audio/midi",
        "audio/x-wav",
        "audio/mmf",
        "audio/amr",
        "audio/x-tone-seq"
    };
    public static byte[] soundTypes;
    /**
     * When false, playSound still records the requested sound and loop count but does not start
     * it, so resumeSound can start it later.
     */
    public static boolean soundOn;
    /**
     * Sound most recently requested through playSound; resumeSound and the menu-return paths play
     * it again.
     */
    public static int currentSound = 0;
    /**
     * Sound played before currentSound; playSound stops this player before switching.
     */
    public static int lastSound = -1;
    /**
     * Loop count of currentSound; -1, which makes an MMAPI Player loop indefinitely, is the only
     * value resumeSound restarts.
     */
    public static int soundLoops = -1;
    /**
     * Level from 0 to 100 applied through each player's VolumeControl.
     */
    public static int volume = 100;

    // Level data
    public static final String[] levelTexts = new String[102];
    public static int levelByteCount;    // Number of level bytes
    public static byte[] levelBytes;    // Level data bytes
    public static int actorCount;        // Number of primary actors
    public static int preloadCount;         // Number of sheets to preload
    public static short[] preloadSheets;     // Sheets preloaded for the level
    public static short[] triggerBoxes;     // 4 shorts per actor
    public static int edgeCount;         // Number of edge entries
    public static short[] edgeData;      // Edge data

    // Level texts and cinematics
    public static int textCount;          // Number of text strings
    public static int cinematicCount;                // Number of cinematic groups
    public static short[] cinematicSteps;           // Frames in each group
    public static short[] cinematicGroupSizes;      // Members in each group
    public static short[][] cinematicTargets;       // Actor slot of each member
    public static byte[][][] cinematicData;         // 10-byte keys of each member

    /**
     * Group and step position of the running cinematic; this class only declares these and resets
     * the related flags in initGame.
     */
    public static int cinematicGroup = 0;
    public static int cinematicStep = 0;
    /**
     * When set, scrollCamera follows this actor instead of cameraTarget.
     */
    public static Actor focusActor;
    public static boolean cinematicActive;
    public static boolean cinematicDone;
    public static boolean skipRequested;

    // Script variables and scripts
    public static final short[] scriptVars = new short[100];
    public static int scriptCount;
    /**
     * Indexed [script][row][value]; readScripts stores each row's leading byte as value 0 followed
     * by that row's shorts.
     */
    public static short[][][] scripts;
    /**
     * Per script, the short read just before its rows in the map data.
     */
    public static short[] scriptOwners;

    // Fade system
    private static int fadeCounter = 5;
    /**
     * Blocks state updates and ticks while a fade runs; tickFadeCounter clears it when the counter
     * reaches its end.
     */
    public static boolean fadeActive;
    public static boolean fadeHidden = true;
    /**
     * 0 none, 1 fade-out, 2 fade-in; paintFade passes mode 2 as the fade-in flag to drawFade.
     */
    private static int fadeMode = 0;
    /**
     * Actor whose stepScript is called when the fade finishes, letting a script continue after the
     * screen has changed.
     */
    public static Actor fadeTarget;
    /**
     * When set, paintGame covers the top 58 px and the bottom 32 px with black bars.
     */
    public static boolean letterbox;

    // Sprite/image data
    public static Image[] sheetImages;
    /**
     * Lazily created with the count read from binPath; entries are parsed on demand by loadSprite.
     */
    public static SpriteSheet[] spriteSheets;
    public static int sheetCount;
    public static int[] sheetFlags;
    /**
     * Slots 0..actorCount-1 hold actors read from the level, later slots hold spawned ones;
     * spawnSprite first parks new actors at the top end, counting down from maxActors, and
     * updateGame moves them down next frame.
     */
    public static Actor[] actors;
    /**
     * The first drawCount entries are the actors painted this frame, sorted by groundY in
     * updateGame.
     */
    public static Actor[] drawList;

    public static int drawCount;
    /**
     * Number of slots from 0 that updateGame updates; grows when pending spawns are moved in and
     * shrinks in removeSprite.
     */
    public static int actorTotal;
    public static int maxActors = 180;
    /**
     * Lowest slot taken by an unmoved spawn; starts at maxActors and moves back up as updateGame
     * moves spawns down.
     */
    public static int nextActorSlot;
    /**
     * Spawns made since the last updateGame; that call moves them into slots just after
     * actorTotal.
     */
    public static int pendingSpawns;

    // Tile rendering data
    public static int tileShiftX;
    public static int tileShiftY;
    public static boolean useBuffer = true;
    /**
     * Indexed [layer][row][col]. For layers 0 and 1 the low 12 bits hold tile index + 1 (0 is
     * empty) and the top 4 bits a draw transform; e.g. 0x2003 is tile 2 with transform 2.
     */
    public static short[][][] mapCells;      // map cell data
    /**
     * One image per map layer; adjacent layers with the same sheet id share the same Image.
     */
    public static Image[] tileSheets;        // tile sheet images
    /**
     * Tiles per row of each layer's sheet, used to turn a tile index into source x and y.
     */
    public static byte[] tileSheetCols;      // columns per sheet
    /**
     * Makes the next paintScene redraw every visible tile into the back buffer instead of only the
     * newly exposed strips.
     */
    public static boolean redrawAll;
    /**
     * Set when the last layer's flag byte is 1; it only changes tileShiftY to 3 in
     * setupLevelScene.
     */
    public static boolean isometricMap;

    // Layer data
    public static int layerTotal;
    public static short[] layerHeights;
    public static short[] layerWidths;
    public static byte[] tileW;              // tile width per layer
    public static byte[] tileH;              // tile height per layer
    public static byte[] layerFlags;

    // Double buffer
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static DirectGraphics backDirect;
    /**
     * One tile bigger than the screen in each direction after rounding; e.g. 192x224 for 16 px
     * tiles.
     */
    public static int bufferW, bufferH;
    public static int mapRows, mapCols;
    public static int tileWidth, tileHeight;
    public static int mapPixelW, mapPixelH;
    public static int bufferTileRows, bufferTileCols;
    /**
     * Range of map tiles currently held in the back buffer, compared each frame to find newly
     * exposed columns and rows.
     */
    public static int visTileX1, visTileX2, visTileY1, visTileY2;
    /**
     * Size and tile size of layer 2, used by tileAt and the isometric key helpers.
     */
    public static int layer2Rows, layer2Cols;
    public static int layer2TileW, layer2TileH, layer2PixelH;
    /**
     * Map-change slide effect: transitionMode picks the slide kind, dropOffset is the distance
     * moved and dropSpeed the per-frame step.
     */
    public static int dropOffset, dropSpeed, transitionMode;

    // Random number generator
    public static Random random = new Random(System.currentTimeMillis());

    // Resource data
    public static String[] imageNames;
    public static String[] tileSheetNames;
    /**
     * Per map, the tile sheet id for each layer, indexing tileSheetNames.
     */
    public static short[][] layerSheets;

    // Game progress
    public static short mapIndex = 0;
    public static short stageNumber = 0;
    /**
     * -1 in both means no saved position; a new game and a new stage both reset them.
     */
    public static int savedPosX = -1;
    public static int savedPosY = -1;
    public static int coins = 0;

    // UI images
    public static Image[] uiImages;
    public static String[] uiImageNames;
    public static long frameStartMillis;
    /**
     * Index table of the archive most recently opened by openFrameStream; frameSize reads it, so
     * it must follow the matching open.
     */
    public static byte[] indexData;
    /**
     * Entry count of the archive most recently opened by openFrameStream; loadSounds sizes its
     * arrays from it.
     */
    public static int archiveEntryCount;

    /**
     * When false, updatePlayGame passes input to the top widget and paintPause stops after the
     * game scene; setTopWidget sets it.
     */
    public boolean keepBackground = true;
    public int widgetOriginX, widgetOriginY;
    /**
     * Widgets in the order added; the last one is the top widget, which gets input before the
     * current screen.
     */
    public Sprite[] widgets = new Sprite[4];
    public int widgetCount;

    // Input system - ring buffer with 32 entries
    public static int keyHeld;              // Currently held keys
    /**
     * Keys whose bit became set this frame, computed by updateInput from the previous keyHeld.
     */
    public static int keyPressedNow;        // Just pressed
    public static int keyReleasedNow;       // Just released
    public static int keyRepeatCount;
    public static int keyMask;
    /**
     * Queue of key-mask snapshots written by the event thread and read one per frame, so a press
     * and a release within one frame are still seen on separate frames.
     */
    public static int[] inputHistory = new int[32];
    public static int inputWritePos;
    public static int inputReadPos;
    /**
     * Presses made within 6 frames of the previous one are stored here in order; the ring is
     * cleared after 6 frames without a new press.
     */
    public static int[] inputRing = new int[32];
    public static int ringPos;
    public static boolean ringActive;

    // Key codes
    public static int keyLeftCode = 6;
    public static int keyRightCode = 7;

    // Text scroll variables
    private int textScroll = 0;
    private String[] textLines;
    private int textHeight;
    private int textWidth;
    private int textViewHeight;
    private int scrollStep;
    private boolean textNoScrollBar;
    private boolean autoScroll;
    private int textColor;

    // Glyph data for custom text rendering
    private static byte[] glyphData;
    private static String glyphChars;

    // Font metrics
    public static int lineSpacing = 12;
    public static int wideCharWidth = 12;   // For CJK characters
    public static int narrowCharWidth = 6;  // For ASCII characters
    public static int glyphSize = 12;

    // Gradient text effect - yellow to red
    public static int rainbowPhase = 0;
    public static int[] rainbowColors = new int[]{
        16773376, 16768000, 16762624, 16757248, 16751872, 16746496,
        16741120, 16735744, 16730368, 16724992, 16719616, 16719616
    };
    /**
     * Also used by paintLoading as the loading bar height, 12 px.
     */
    public static int rainbowCount = rainbowColors.length;

    /**
     * Get the singleton instance of GameCanvas
     */
    public static GameCanvas getInstance() {
        // Returns the canvas held in XConnection.screen; static code in this class reaches
        // instance state, such as newGameRequested, through it.
        return XConnection.screen;
    }

    /**
     * Constructor - initializes all game systems
     */
    public GameCanvas(XConnection connection) {
        this.connection = connection;
        // The name tables are read first because later steps look images up by index through them.
        loadUiImageNames();
        // Script variable 0 starts at 1 for the whole session; the save record can overwrite it.
        scriptVars[0] = 1;
        loadImageLists();
        // Builds the players for every audio entry up front, so playSound and stopAllSounds can
        // index the players array.
        loadSounds();
        try {
            // A font failure is only printed; glyphChars and glyphData then keep their previous
            // values.
            loadFont(fontPath);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The game thread starts last, after every table it reads has been loaded.
        new Thread(this).start();
    }

    /**
     * Change to a new game state
     */
    public final void setState(int newState, boolean doEnter, boolean doExit, boolean showLoading, Object[] args) {
        // Clearing input first stops a key that was down on the old screen from acting on the new
        // one.
        clearKeys();
        subTimer = 0;
        // Only records the switch; the actual exit, enter and state change happen frame by frame
        // in updateTransition.
        nextState = newState;
        stateArgs = args;
        exitOnSwap = doExit;
        enterOnSwap = doEnter;
        loadingPending = showLoading;
        // Sets inTransition and stops all sounds, which is why screens that return to a menu call
        // playSound or resumeSound again.
        resetScene();
    }

    /**
     * Enter a new state
     */
    private void enterState() {
        // Called once immediately when there is no loading screen, or on every transition frame
        // after loadProgress passes 5 when there is one, so init methods use loadProgress
        // checkpoints to run each stage once.
        System.out.println(nextState);
        try {
            switch (nextState) {
                case 1:
                    initSplash();
                    break;
                case 2:
                    initSoundOption();
                    break;
                case 4:
                    initMainMenu();
                    break;
                case 5:
                    initAbout();
                    break;
                case 6:
                    initHelp();
                    break;
                case 7:
                    initSettings();
                    break;
                case 8:
                    initHighScores();
                    break;
                case 10:
                    initGame();
                    break;
                case 20:
                    initPauseMenu();
                    break;
                case 34:
                    loadGameOverBanner();
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Exit a state - cleanup resources
     */
    private void exitState(int state) {
        // States 7 and 20 have no cleanup here, so settings and the pause menu keep nothing to
        // free.
        switch (state) {
            case 1:
                freeSplash();
                break;
            case 2:
                freeSoundOption();
                break;
            case 4:
                freeMainMenu();
                break;
            case 5:
                freeAbout();
                break;
            case 6:
                freeHelp();
                break;
            case 8:
                freeHighScores();
                break;
            case 10:
                freeGame();
                break;
            case 34:
                freeGameOverBanner();
                break;
            default:
                break;
        }
        System.gc();
    }

    /**
     * Update the current state - handle input and logic
     */
    private void updateState() {
        // Input is read before any early return, so key edges stay correct while paused or during
        // a transition.
        updateInput();

        // Order sets priority: pause, transition, modal message, fade, top widget, then the
        // current screen.
        if (paused) {
            handlePauseInput();
            return;
        }

        if (inTransition) {
            return;
        }

        if (messageVisible && messageModal) {
            updateMessage();
            return;
        }

        if (fadeActive) {
            return;
        }

        Sprite topWidget = topWidget();
        if (topWidget != null) {
            topWidget.update();
            return;
        }

        switch (state) {
            // The splash screen takes no input; it ends by time in tickSplash.
            case 1:
                return;
            case 2:
                updateSoundPrompt();
                return;
            case 4:
                updateMainMenu();
                return;
            case 5:
                updateAbout();
                return;
            case 6:
                updateHelp();
                return;
            case 7:
                updateSettings();
                return;
            case 8:
                updateHighScores();
                return;
            case 10:
                updatePlayGame();
                return;
            case 20:
                updatePauseMenu();
                return;
            case 34:
                updateGameOver();
                return;
            default:
                return;
        }
    }

    /**
     * Handle state-specific tick/animation updates
     */
    private void tickState() {
        // The transition is advanced here rather than in updateState, so it runs once per frame
        // even while input is ignored.
        if (inTransition) {
            updateTransition();
            return;
        }
        if (paused || fadeActive) {
            return;
        }
        if (messageVisible && messageModal) {
            tickMessage();
            return;
        }
        switch (state) {
            case 1:
                tickSplash();
                break;
            case 2:
                tickSoundOption();
                break;
            case 4:
                tickMainMenu();
                break;
            case 5:
                tickAbout();
                break;
            case 6:
                tickHelp();
                break;
            case 10:
                updateGame();
                break;
            default:
                break;
        }
        // A non-modal message keeps its timer running on top of the screen's own tick.
        if (messageVisible && !messageModal) {
            tickMessage();
        }
    }

    /**
     * Paint the current state - called every frame
     */
    public final void paint(Graphics g) {
        // Stored for static helpers that draw without a Graphics parameter.
        currentGraphics = g;
        // The sprite drawing code in SpriteSheet draws through this per-paint DirectGraphics.
        SpriteSheet.dg = DirectUtils.getDirectGraphics(g);
        g.setFont(font);
        g.setClip(0, 0, 176, 228);

        // During a transition nothing but the loading screen, when enabled, and the fade is
        // painted.
        if (inTransition) {
            if (loadingPending) {
                paintLoading(g);
            }
        } else {
            if (this.paused) {
                drawPaused(g);
                return;
            }

            if (messageVisible && messageModal) {
                paintMessage(g);
            } else {
                switch (state) {
                    case 1:
                        paintSplash(g);
                        break;
                    case 2:
                        paintSoundOption(g);
                        break;
                    case 4:
                        paintMainMenu(g);
                        break;
                    case 5:
                        paintAbout(g);
                        break;
                    case 6:
                        paintHelp(g);
                        break;
                    case 7:
                        paintSettings(g);
                        break;
                    case 8:
                        paintHighScores();
                        break;
                    case 10:
                        paintGame(g);
                        break;
                    case 20:
                        paintPause(g);
                        break;
                    case 34:
                        paintGameOver(g);
                        break;
                    default:
                        break;
                }

                if (messageVisible && !messageModal) {
                    paintMessage(g);
                }

                // Widgets are drawn over the screen in the order they were added.
                for (int i = 0; i < widgetCount; i++) {
                    widgets[i].render(g);
                }
            }
        }
        // The fade is painted last so it covers everything, and paintFade also advances the fade
        // once per paint.
        paintFade(g);
    }

    /**
     * Reset scene for state transition
     */
    private void resetScene() {
        // Cancels any fade so the next screen does not start dimmed.
        resetFade();
        stopAllSounds();
        loadDone = false;
        inTransition = true;
        loadProgress = 0;
        progressStep = 1;
        if (loadingPending) {
            // Sheet 9 supplies the loading-screen actor; finishTransition releases it again.
            loadSprite(9);
            loadingScreen = new Actor();
            loadingScreen.initSprite(0, 9, 0);
        }
    }

    /**
     * Finish transition and cleanup
     */
    private void finishTransition() {
        loadingScreen = null;
        releaseSprite(9);
        releaseSpriteSlot(9);
    }

    /**
     * Update transition animation
     */
    private void updateTransition() {
        // The old state is exited only once, on the first transition frame.
        if (exitOnSwap) {
            exitState(state);
            exitOnSwap = false;
        }
        // Without a loading screen the new state is entered and loadProgress jumps to 100, so the
        // switch happens in this same call.
        if (!loadingPending) {
            if (enterOnSwap) {
                enterState();
            }
            loadProgress = 100;
        } else {
            // With a loading screen, enterState runs each frame after 5. Trace for initGame with
            // step 1: 10 runs stage one (to 20), frames climb to 25 (stage two, to 30), 35 (stage
            // three, to 42), 45 (to 50), 55 sets loadDone, then steps of 5, 9, 13, 17, 21 pass
            // 100.
            if (loadProgress > 5 && enterOnSwap) {
                enterState();
            }
        }
        // Completion: the state swaps, the counters reset for the next transition, and tickState
        // runs once so the new screen gets its first tick in the same frame.
        if (loadProgress >= 100) {
            loadProgress = progressMax;
            loadDone = true;
            loadingPending = false;
            inTransition = false;
            state = nextState;
            loadProgress = 0;
            enterOnSwap = false;
            exitOnSwap = false;
            finishTransition();
            tickState();
            return;
        }
        // After loadDone the step grows by 4 each frame, so the rest of the bar fills quickly.
        if (loadDone) {
            progressStep += 4;
        }
        loadProgress += progressStep;
    }

    /**
     * Paint loading screen with progress bar
     */
    private void paintLoading(Graphics g) {
        fillScreen(g, 0);
        // The bar is as tall as rainbowColors has entries (12 px) and sits 10 px above the bottom,
        // at y 186.
        int barHeight = rainbowColors.length;
        int barY = 208 - barHeight - 10;
        // Scales progress to 156 px, e.g. progress 50 of 100 gives 78 px; the clamp handles
        // progress past progressMax.
        int barWidth = (156 * loadProgress) / progressMax;
        if (barWidth > 156) {
            barWidth = 156;
        }
        g.setColor(0xFFFFFF);
        g.drawString("\u8f7d\u5165\u4e2d", (176 - cjkCharWidth * 3) >> 1, 104, 0);  // "Loading"
        // Six 2 px stripes from the first half of the gradient fill the 12 px bar.
        for (int i = 0; i < (rainbowColors.length / 2); i++) {
            g.setColor(rainbowColors[i]);
            g.fillRect(10, barY + i * 2, barWidth, 2);
        }
        g.setColor(0xFFFFFF);
        g.drawRect(10, barY, 156, barHeight);
    }

    /**
     * Initialize splash screen
     */
    private void initSplash() {
        // Loads all three splash images before the first paint so the sequence does not pause to
        // load.
        preloadImages(splashFrames);
        frameCounter = 0;
    }

    /**
     * Free splash screen resources
     */
    private static void freeSplash() {
        releaseImages(splashFrames);
    }

    /**
     * Tick splash screen animation
     */
    private void tickSplash() {
        frameCounter++;
        // After 80 frames the music prompt is entered with exit enabled, so the splash images are
        // released.
        if (frameCounter > 80) {
            setState(2, true, true, false, null);
        }
    }

    /**
     * Paint splash screen
     */
    private void paintSplash(Graphics g) {
        fillScreen(g, 0xFFFFFF);
        // Frames 0 to 29 show the first image, 30 to 59 the second, and from 60 on the third, each
        // centered at (88, 104).
        if (frameCounter < 30) {
            g.drawImage(getUiImage(splashFrames[0]), 88, 104, 3);
            return;
        }
        if (frameCounter < 60) {
            g.drawImage(getUiImage(splashFrames[1]), 88, 104, 3);
            return;
        }
        fillScreen(g, 0xFFFFFF);
        g.drawImage(getUiImage(splashFrames[2]), 88, 104, 3);
    }

    /**
     * Initialize sound option prompt
     */
    private static void initSoundOption() {
        // Loads UI image 23, the corner-icon sheet the prompt paints, during entry.
        getUiImage(23);
        // Centers the prompt using textWidth, which counts bitmap-font glyphs as well as
        // system-font characters.
        promptX = (176 - textWidth("\u6253\u5f00\u80cc\u666f\u97f3\u4e50?")) >> 1;  // "Turn on background music?"
        promptY = (208 - lineSpacing) >> 1;
    }

    /**
     * Free sound option resources
     */
    private static void freeSoundOption() {
        releaseImage(23);
    }

    /**
     * Tick sound option animation
     */
    private static void tickSoundOption() {
        // Counts up by 4 per tick until it reaches the prompt's pixel width, then starts again
        // from 0.
        if (subTimer != -1 && subTimer < textWidth("\u6253\u5f00\u80cc\u666f\u97f3\u4e50?")) {  // "Turn on background music?"
            subTimer += 4;
        } else {
            subTimer = 0;
        }
    }

    /**
     * Paint sound option screen
     */
    private static void paintSoundOption(Graphics g) {
        fillScreen(g, 0);
        // drawStyledText in gradient mode sets its own per-row colours, so this colour only
        // affects characters outside the bitmap font.
        g.setColor(11184640);
        // The loop flag advances rainbowPhase on every paint, making the gradient cycle through
        // the text.
        drawStyledText(g, "\u6253\u5f00\u80cc\u666f\u97f3\u4e50?", promptX, promptY, 0, true, true);  // "Turn on background music?"
        drawLeftIconAlt(g);
        drawRightIcon(g);
    }

    /**
     * Update sound prompt input
     */
    private void updateSoundPrompt() {
        // 48 is bits 16 and 32, so either fire or the left soft key accepts music; 64, the right
        // soft key, declines.
        if (isKeyPressed(48)) {
            soundOn = true;
            // Both answers open the main menu with the loading screen, so initMainMenu's
            // checkpoint at 10 is reached.
            setState(4, true, true, true, null);
            return;
        }
        if (isKeyPressed(64)) {
            soundOn = false;
            setState(4, true, true, true, null);
        }
    }

    /**
     * Initialize load/main menu
     */
    private void initMainMenu() {
        // Runs only at loadProgress 10, which happens only when the menu is entered with the
        // loading screen; returns from sub-screens use doEnter false and skip this.
        if (loadProgress == 10) {
            score = 0;
            checkSave(0);
            getUiImage(0);
            getUiImage(1);
            getUiImage(2);

            // Auto-select "Continue Game" if save exists
            menuSelection = 0;
            if (hasSaveGame) {
                menuSelection = 1;
            }
            // Marks the work as done so updateTransition fills the rest of the bar quickly.
            loadDone = true;
        }
        // In the frame that completes the transition, enterState still runs with progress at or
        // above 100, which starts the menu music once.
        if (loadProgress >= 100) {
            playSound(0, -1);
        }
    }

    /**
     * Free load menu resources
     */
    private static void freeMainMenu() {
        // Drops the sprite sheet tables so the next level loads sheets afresh.
        clearSprites();
        releaseImage(0);
        releaseImage(1);
        releaseImage(2);
        stopSound(0);
    }

    /**
     * Tick load menu animation
     */
    private static void tickMainMenu() {
        subTimer++;
    }

    /**
     * Paint load menu
     */
    private void paintMainMenu(Graphics g) {
        fillScreen(g, 0);
        g.drawImage(getUiImage(0), 0, 0, 0);
        // UI image 1 holds one 76x19 label frame per entry and menuSelection picks the frame, so
        // image order must follow the menu order.
        drawSpriteFrame(g, menuSelection, getUiImage(1), 88, 175, 0, 17, 76, 19);
        // Overlays frame 0 of image 3 on Continue when there is no save to continue.
        if (menuSelection == 1 && !hasSaveGame) {
            drawSpriteFrame(g, 0, getUiImage(3), 88, 175, 0, 17, 76, 19);
        }
        drawLeftIcon(g);
    }

    /**
     * Update main menu input
     */
    private void updateMainMenu() {
        // Navigate up
        if (isKeyPressed(5)) {
            menuSelection--;
            if (menuSelection < 0) {
                // Moving up from entry 0 wraps to the last entry, 7.
                menuSelection = mainMenuCount - 1;
            }
            // Entry 3 is stepped over in both directions, e.g. up from 4 lands on 2 and down from
            // 2 lands on 4.
            if (menuSelection == 3) {  // Skip disabled item
                menuSelection = 2;
            }
        }

        // Navigate down
        if (isKeyPressed(10)) {
            menuSelection++;
            if (menuSelection > mainMenuCount - 1) {
                menuSelection = 0;
            }
            if (menuSelection == 3) {  // Skip disabled item
                menuSelection++;
            }
        }

        // Menu selection
        if (isKeyPressed(48)) {
            switch (menuSelection) {
                case 0:  // Start Game
                    if (hasSaveGame) {
                        // Show confirmation if save exists
                        MenuScreens.showConfirmDialog(this,
                            "\u5b58\u6863\u5df2\u7ecf\u5b58\u5728.\u5982\u679c\u4f60\u6309\u786e\u8ba4\u5c06\u4f1a\u8986\u76d6\u539f\u6709\u5b58\u6863.",
                            -1, 0, true, null, "newGame");
                        return;
                    }
                    getInstance().newGameRequested = true;
                    // Starts gameplay with exit and loading screen, so the menu is freed and
                    // initGame runs its checkpoints.
                    setState(10, true, true, true, null);
                    return;
                case 1:  // Continue Game
                    if (hasSaveGame) {
                        loadRequested = true;
                        setState(10, true, true, true, null);
                        return;
                    }
                    // Continue without a save does nothing.
                    break;
                case 2:  // Help
                    // Sub-screens are entered without exiting the menu, so its images stay loaded
                    // and the sub-screen returns with doEnter false.
                    setState(6, true, false, false, null);
                    return;
                case 4:  // About
                    setState(5, true, false, false, null);
                    return;
                case 5:  // Settings
                    setState(7, true, false, false, null);
                    return;
                case 6:  // High Scores
                    setState(8, true, false, false, null);
                    return;
                case 7:  // Exit Game
                    quitRequested = true;
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Initialize about screen
     */
    private void initAbout() {
        // Wraps the text at 172 px in a 188 px view and scrolls one line per key press, with no
        // auto-scroll.
        setScrollText("\u672c\u6e38\u620f\u7531\u793a\u4f8b\u53d1\u884c\u5546\u53d1\u884c^\u5168\u79f0\uff1a\u793a\u4f8b\u53d1\u884c\u5546^\u7b80\u79f0\uff1a\u793a\u4f8b^\u82f1\u6587\u540d\u79f0\uff1aSamplePub^\u5ba2\u670d\u7535\u8bdd\uff1a00000000000^\u5ba2\u670d\u90ae\u7bb1\uff1aservice@publisher.example^\u5f00\u53d1\uff1a\u6837\u4f8b\u5de5\u4f5c\u5ba4",
            16777215, 0, 172, 188, lineHeight, false, false);
    }

    /**
     * Free about screen
     */
    private void freeAbout() {
        // Drops the wrapped lines so the text can be collected.
        textLines = null;
        System.gc();
    }

    /**
     * Update about screen - scroll with keys
     */
    private void updateAbout() {
        if (isKeyPressed(64)) {  // Cancel - return to menu
            // Returns to the menu by exiting this screen only; the menu was never exited, so it is
            // not re-entered.
            setState(4, false, true, false, null);
            // setState stopped all sounds, so the menu music is started again here.
            playSound(currentSound, soundLoops);
            return;
        }
        scrollTextByKeys();
    }

    /**
     * Auto-scroll the about text
     */
    private void tickAbout() {
        // setScrollText set autoScroll to false for this screen, so this only scrolls if that flag
        // is changed.
        scrollTextDown();
    }

    /**
     * Paint about screen
     */
    private void paintAbout(Graphics g) {
        fillScreen(g, 0);
        // Draws the scrolled text at the top-left, clipped to its box.
        drawTextBox(g, 0, 0);
        drawRightIconAlt(g);
    }

    /**
     * Initialize story screen
     */
    private void initHelp() {
        storyIndex = 0;
        // Wraps at 168 px inside a 150 px box under the page title.
        setScrollText(storyTexts[storyIndex], 16777215, 0, 168, 150, lineHeight, false, false);
    }

    /**
     * Free story screen
     */
    private void freeHelp() {
        textLines = null;
        System.gc();
    }

    /**
     * Update story screen - navigate between pages
     */
    private void updateHelp() {
        // Cancel - return to menu
        if (isKeyPressed(64)) {
            setState(4, false, true, false, null);
            playSound(currentSound, soundLoops);
            return;
        }

        // Previous page
        if (isKeyPressed(1)) {
            storyIndex--;
            if (storyIndex < 0) {
                // Wraps to the last page; with a single page the index stays 0 and the text is
                // rebuilt and scrolled back to the top.
                storyIndex = (byte) (storyCount - 1);
            }
            setScrollText(storyTexts[storyIndex], 16777215, 0, 168, 150, lineHeight, false, false);
            return;
        }

        // Next page
        if (isKeyPressed(2)) {
            storyIndex++;
            if (storyIndex > storyCount - 1) {
                storyIndex = 0;
            }
            setScrollText(storyTexts[storyIndex], 16777215, 0, 168, 150, lineHeight, false, false);
            return;
        }
        scrollTextByKeys();
    }

    /**
     * Tick help screen
     */
    private void tickHelp() {
        scrollTextDown();
    }

    /**
     * Paint help screen
     */
    private void paintHelp(Graphics g) {
        fillScreen(g, 0);
        g.setColor(0xFFFFFF);
        // Title centered at x 88 with anchor 17, HCENTER | TOP in MIDP terms.
        g.drawString(helpTitles[storyIndex], 88, 16, 17);
        drawTextBox(g, 4, 38);
        drawRightIconAlt(g);
    }

    /**
     * Initialize settings screen
     */
    private void initSettings() {
        settingSelection = 0;
        // Replaces settingValues with the stored bytes when an options record exists.
        loadOptions();
    }

    /**
     * Update settings - navigate and change values
     */
    private void updateSettings() {
        if (isKeyPressed(4)) {  // Up
            settingSelection--;
            if (settingSelection < 0) {
                settingSelection = settingNames.length - 1;
            }
            return;
        }
        if (isKeyPressed(8)) {  // Down
            settingSelection++;
            if (settingSelection > settingNames.length - 1) {
                settingSelection = 0;
            }
            return;
        }
        if (isKeyPressed(1)) {  // Left
            // Left steps the option back with wrap-around; unlike right, this change is only saved
            // when the screen is left.
            settingValues[settingSelection]--;
            if (settingValues[settingSelection] < 0) {
                settingValues[settingSelection] = (byte) (settingOptions[settingSelection].length - 1);
            }
            return;
        }
        // 18 is the right and fire bits together; the new value is saved at once.
        if (isKeyPressed(18)) {  // Right or select
            settingValues[settingSelection]++;
            if (settingValues[settingSelection] > settingOptions[settingSelection].length - 1) {
                settingValues[settingSelection] = 0;
            }
            saveOptions();
            return;
        }
        if (isKeyPressed(64)) {  // Cancel - return
            // Option 0 chooses the volume: 0 gives 100, 1 gives 50, 2 gives 20 and 3 turns sound
            // off.
            if (settingValues[0] == 0) {
                soundOn = true;
                setVolume(100);
            } else if (settingValues[0] == 1) {
                soundOn = true;
                setVolume(50);
            } else if (settingValues[0] == 2) {
                soundOn = true;
                setVolume(20);
            } else if (settingValues[0] == 3) {
                soundOn = false;
            }
            // The pause menu passes its own state in stateArgs, so settings return there without
            // re-entering it; from the main menu the args are null.
            if (stateArgs != null) {
                setState(((Integer) stateArgs[0]).intValue(), false, true, false, null);
                resumeSound();
            } else {
                setState(4, false, true, false, null);
                resumeSound();
            }
            saveOptions();
        }
    }

    /**
     * Paint settings screen
     */
    private static void paintSettings(Graphics g) {
        // Centers the rows vertically, e.g. two settings and 12 px lines give a top of 92.
        int startY = (208 - settingNames.length * lineSpacing) >> 1;
        fillScreen(g, 0);
        for (int i = 0; i < settingNames.length; i++) {
            String text = settingNames[i] + ":  < " + settingOptions[i][settingValues[i]] + " >";
            if (i == settingSelection) {
                // setColor keeps only the low 24 bits, so this value draws as 0x00FF00.
                g.setColor(251723520);
            } else {
                g.setColor(16777215);
            }
            // Each row is centered by its measured width.
            drawText(g, text, (176 - textWidth(text)) >> 1, startY + i * lineSpacing, 0);
        }
        drawRightIconAlt(g);
    }

    /**
     * Initialize high scores
     */
    private void initHighScores() {
        System.out.println("high_iniList");
        highRank = -1;
        loadHighScores();
        // Finds the first entry strictly lower than the score; a tie does not displace an entry.
        for (int i = 0; i < highScores.length; i++) {
            if (score > highScores[i]) {
                newHighScore = true;
                highRank = i;
                break;
            }
        }
        System.out.println("high_hiscorePos " + highRank);
        if (newHighScore) {
            nameCursor = 0;
            // Swaps from the bottom up to open the row. Trace with score 3500 and defaults
            // 5000..1000: rank 2, the swaps give 5000, 4000, 1000, 3000, 2000, then row 2 becomes
            // 3500 and the old 1000 falls off.
            for (int i = highScores.length - 1; i > highRank; i--) {
                int prevScore = highScores[i];
                highScores[i] = highScores[i - 1];
                highScores[i - 1] = prevScore;
                String prevName = highNames[i];
                highNames[i] = highNames[i - 1];
                highNames[i - 1] = prevName;
            }
            // Only the score is placed; the name in that row is replaced when the player confirms.
            highScores[highRank] = score;
        }
    }

    /**
     * Free high scores resources
     */
    private static void freeHighScores() {
        releaseImage(28);
        releaseImage(5);
        releaseImage(20);
    }

    /**
     * Paint high scores screen
     */
    private void paintHighScores() {
        // Images 28, 5 and 20 are the title, a 26-column letter strip and a 10-column digit strip;
        // each falls back to system text when it fails to load.
        Image titleImg = getUiImage(28);
        Image nameFont = getUiImage(5);
        Image scoreFont = getUiImage(20);

        fillScreen(currentGraphics, 0);
        currentGraphics.setColor(0xFFFFFF);

        if (titleImg != null) {
            currentGraphics.drawImage(titleImg, 88, 10, 17);
        } else {
            currentGraphics.drawString("\u6392\u884c\u699c", 88, 10, 17);  // "Leaderboard"
        }

        // Left edge of the names, 44 - 10 * 3 = 14.
        int startX = 44 - 10 * nameChars.length;
        // Splits 164 px among the rows, 32 px each for five entries, starting at y 50.
        int rowHeight = 164 / highNames.length;
        // Moves the score column left by three digit widths, half of a six-digit number.
        int scoreX = 132 - (font.charWidth('0') * 6) / 2;

        for (byte row = 0; row < highNames.length; row++) {
            // The new entry's row shows the nameChars being edited instead of the stored name.
            if (row == highRank) {
                // Current player's entry - draw with cursor
                for (byte col = 0; col < highNames[row].length(); col++) {
                    if (nameFont != null) {
                        // The letter strip holds A to Z, so each letter cell is a 26th of the
                        // image width.
                        int charW = nameFont.getWidth() / 26;
                        int charH = nameFont.getHeight();
                        int x = startX + col * charW;
                        int y = 50 + row * rowHeight;
                        if (nameCursor == col) {
                            // The cursor letter is hidden on every third paint, which makes it
                            // blink.
                            if (blinkCounter++ % 3 != 0) {
                                drawFontText(currentGraphics, nameFont, "" + nameChars[col], x, y, 0, charW, charH, 1, -1);
                            }
                        } else {
                            drawFontText(currentGraphics, nameFont, "" + nameChars[col], x, y, 0, charW, charH, 1, -1);
                        }
                    } else {
                        int x = startX + col * (font.charWidth('A') * 2);
                        int y = 50 + row * rowHeight;
                        if (nameCursor == col) {
                            if (blinkCounter++ % 3 != 0) {
                                currentGraphics.drawChar(nameChars[col], x, y, 20);
                            }
                        } else {
                            currentGraphics.drawChar(nameChars[col], x, y, 20);
                        }
                    }
                }
            } else {
                // Other highscore entries
                for (byte col = 0; col < highNames[row].length(); col++) {
                    if (nameFont != null) {
                        int charW = nameFont.getWidth() / 26;
                        int charH = nameFont.getHeight();
                        drawFontText(currentGraphics, nameFont, "" + highNames[row].charAt(col), startX + charW * col, 50 + rowHeight * row, 0, charW, charH, 2, -1);
                    } else {
                        int x = startX + col * (font.charWidth('A') * 2);
                        currentGraphics.drawChar(highNames[row].charAt(col), x, 50 + rowHeight * row, 20);
                    }
                }
            }

            // Draw score
            if (scoreFont != null) {
                int charW = scoreFont.getWidth() / 10;
                int charH = scoreFont.getHeight();
                drawFontText(currentGraphics, scoreFont, "" + highScores[row], scoreX, 50 + rowHeight * row, 0, charW, charH, 1, -1);
            } else {
                currentGraphics.drawString("" + highScores[row], scoreX, 50 + rowHeight * row, 20);
            }
        }
        drawRightIcon(currentGraphics);
    }

    /**
     * Draw digits and letters using an image font
     */
    private static void drawFontText(Graphics g, Image img, String s, int x, int y, int anchor, int charW, int charH, int spacing, int minLen) {
        // Each character advances by its cell width plus the spacing.
        int effectiveSpacing = charW + spacing;

        // Pad to minimum length
        StringBuffer sb = new StringBuffer();
        sb.append(s);
        if (sb.length() < minLen) {
            // Left-pads with zeros up to minLen; a minLen of -1 adds nothing.
            for (int i = sb.length(); i < minLen; i++) {
                sb.insert(0, "0");
            }
        }

        // computeAnchor packs the x adjustment in the high 16 bits and the y adjustment in the low
        // 16, which is read back as a signed short.
        int adjust = SpriteSheet.computeAnchor(anchor, 0, sb.length() * effectiveSpacing, charH);
        int startX = x - ((adjust >> 16) & 0xFFFF);
        int startY = y - ((short) (adjust & 0xFFFF));

        // Without an image the text is drawn in red with the system font.
        if (img == null) {
            g.setColor(16711680);
            g.drawString(s, startX, startY, 0);
            return;
        }

        for (int i = 0; i < sb.length(); i++) {
            int charCode = sb.charAt(i);
            // Digits 0 to 9 use strip columns 0 to 9.
            boolean isDigit = charCode > 47 & charCode < 58;
            if (isDigit) {
                charCode -= 48;
                drawSheetTile(g, img, charCode * charW, 0, charW, charH, 0, startX + i * effectiveSpacing, startY, 0);
            } else {
                // Letters of either case use columns 0 to 25, so 'a' and 'A' share a cell.
                if ((charCode > 64 & charCode < 91) | (charCode > 96 & charCode < 123)) {
                    if (charCode > 96 & charCode < 123) {
                        charCode -= 97;
                    } else {
                        charCode -= 65;
                    }
                    drawSheetTile(g, img, charCode * charW, 0, charW, charH, 0, startX + i * effectiveSpacing, startY, 0);
                }
                // '.' uses column 36, ':' column 11 and '/' column 10; any other character draws
                // nothing but still takes a cell.
                if (charCode == 46) {  // '.'
                    charCode = 36;
                    drawSheetTile(g, img, charCode * charW, 0, charW, charH, 0, startX + i * effectiveSpacing, startY, 0);
                }
                if (charCode == 58) {  // ':'
                    charCode = 11;
                    drawSheetTile(g, img, charCode * charW, 0, charW, charH, 0, startX + i * effectiveSpacing, startY, 0);
                }
                if (charCode == 47) {  // '/'
                    drawSheetTile(g, img, charW * 10, 0, charW, charH, 0, startX + i * effectiveSpacing, startY, 0);
                }
            }
        }
    }

    /**
     * Update high scores - name entry
     */
    private void updateHighScores() {
        // Confirm
        if (isKeyPressed(112)) {
            if (newHighScore) {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < nameChars.length; i++) {
                    sb.append(nameChars[i]);
                }
                // Stores the edited letters as the new entry's name and saves the whole table.
                highNames[highRank] = new String(sb);
                highScores[highRank] = score;
                score = 0;
                saveHighScores();
                newHighScore = false;
            } else {
                newHighScore = false;
                score = 0;
            }

            if (stateArgs != null) {
                // The game-over screen passes Integer 4, so confirming returns to the main menu
                // with a full enter and loading screen.
                setState(((Integer) stateArgs[0]).intValue(), true, true, true, null);
                resumeSound();
            } else {
                setState(4, false, true, false, null);
                resumeSound();
            }
            return;
        }

        // Move cursor left
        if (isKeyPressed(1)) {
            // The cursor stays within the three letters and does not wrap.
            if (nameCursor > 0) {
                nameCursor--;
                return;
            }
            return;
        }

        // Move cursor right
        if (isKeyPressed(2)) {
            if (nameCursor < nameChars.length - 1) {
                nameCursor++;
                return;
            }
            return;
        }

        // Change letter up
        if (isKeyPressed(4)) {
            // Up steps the letter backward with A wrapping to Z; down steps forward with Z
            // wrapping to A.
            if (nameChars[nameCursor] == 'A') {
                nameChars[nameCursor] = 'Z';
            } else {
                nameChars[nameCursor]--;
            }
            return;
        }

        // Change letter down
        if (isKeyPressed(8)) {
            if (nameChars[nameCursor] == 'Z') {
                nameChars[nameCursor] = 'A';
                return;
            }
            nameChars[nameCursor]++;
        }
    }

    /**
     * Save high scores to RMS
     */
    private static void saveHighScores() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // Store "HJDA" + "Top" holds one record: five ints followed by five UTF names.
            RecordStore rms = RecordStore.openRecordStore("HJDA".concat("Top"), true);

            for (int i = 0; i < highScores.length; i++) {
                dos.writeInt(highScores[i]);
            }
            for (int i = 0; i < highNames.length; i++) {
                dos.writeUTF(highNames[i]);
            }

            // Once the record exists it is overwritten in place as record 1.
            if (rms.getNumRecords() > 0) {
                rms.setRecord(1, baos.toByteArray(), 0, baos.toByteArray().length);
            } else {
                rms.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
            }
            rms.closeRecordStore();
        } catch (Exception ex) {
            // Silent fail
        }
    }

    /**
     * Load high scores from RMS
     */
    private static void loadHighScores() {
        RecordStore rms = null;
        try {
            rms = RecordStore.openRecordStore("HJDA".concat("Top"), true);
            // Reads the same layout as saveHighScores; on any failure the tables keep whatever
            // they held, so a short record replaces only the entries read before it ended.
            byte[] data = rms.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);

            for (int i = 0; i < highScores.length; i++) {
                highScores[i] = dis.readInt();
            }
            for (int i = 0; i < highNames.length; i++) {
                highNames[i] = dis.readUTF();
            }
        } catch (Exception ex) {
            // Silent fail
        }
        if (rms != null) {
            try {
                rms.closeRecordStore();
            } catch (Exception ex) {
                // Ignore
            }
        }
    }

    /**
     * Load the game-over banner image
     */
    private static void loadGameOverBanner() {
        getUiImage(6);
    }

    /**
     * Free the game-over banner image
     */
    private static void freeGameOverBanner() {
        releaseImage(6);
    }

    /**
     * Go to the high scores once the banner has settled
     */
    private void updateGameOver() {
        // Input is accepted only after paintGameOver has slid the banner fully in, at subTimer 88.
        if (isKeyPressed(112) && subTimer == 88) {
            // Passes Integer 4 so the high-score screen returns to the main menu afterwards.
            setState(8, true, true, false, new Object[]{new Integer(4)});
        }
    }

    /**
     * Paint the game-over banner sliding in from both sides
     */
    private static void paintGameOver(Graphics g) {
        // Advances 14 px per paint, so the banner takes 7 paints: 14, 28, ..., 84, then 88.
        subTimer += 14;
        if (subTimer > 88) {
            subTimer = 88;
        }
        g.setColor(0);
        // Black strip behind the banner across the middle of the screen.
        g.fillRect(0, 104, 176, 38);
        // The two 72x38 halves move from the left and right edges until they meet at x 88: the
        // left one ends at 16 + 72 and the right one starts at 176 - 88.
        drawSpriteFrame(g, 0, getUiImage(6), -72 + subTimer, 104, 0, 0, 72, 38);
        drawSpriteFrame(g, 1, getUiImage(6), 176 - subTimer, 104, 0, 0, 72, 38);
        drawRightIconAlt(g);
    }

    /**
     * Set number of screen flash frames
     */
    public static void setFlashFrames(int frames) {
        flashFrames = frames;
    }

    /**
     * Clear flash effect
     */
    private static void clearFlash() {
        flashFrames = 0;
        flashImage = null;
    }

    /**
     * Draw flash effect on every other frame
     */
    private static void drawFlash() {
        if (flashFrames > 0) {
            // Draws on even counts only, so the flash alternates with normal frames; without an
            // image it fills the screen red.
            if (flashFrames % 2 == 0) {
                if (flashImage != null) {
                    currentGraphics.drawImage(flashImage, 0, 0, 0);
                } else {
                    currentGraphics.setColor(16711680);
                    currentGraphics.fillRect(0, 0, 176, 208);
                }
            }
            flashFrames--;
            if (flashFrames <= 0) {
                clearFlash();
            }
        }
    }

    /**
     * Add score with cap
     */
    public static void addScore(int amount) {
        // Adds nothing once the cap is reached, and clamps any overshoot, e.g. 9999990 + 50
        // becomes 9999999.
        if (score < 9999999) {
            score += amount;
        }
        if (score > 9999999) {
            score = 9999999;
        }
    }

    /**
     * Initialize game - load level and setup
     */
    private void initGame() {
        // Stage one at progress 10: resets per-level effects, combo, fade, cinematic and HUD
        // state, then moves progress to 20.
        if (loadProgress == 10) {
            stopShake();
            soundLoops = -1;
            transitionMode = 0;
            dropOffset = 0;
            dropSpeed = 0;
            letterbox = false;
            // Keeps the loading screen painted for the whole load even if the transition was
            // started without it.
            loadingPending = true;
            clearFlash();
            Actor.scrollX = 0;
            Actor.scrollY = 0;
            hudList = new ObjectList();
            hudFrame = 0;
            inputLocked = false;
            comboCount = 0;
            hitLanded = false;
            comboActive = false;
            comboTimer = 0;
            deathTimer = 0;
            bossList.clear();
            fadeHidden = true;
            cinematicActive = false;
            focusActor = null;
            fadeActive = false;
            pauseOpen = false;
            cinematicDone = false;
            skipRequested = false;
            cinematicActive = false;
            maxCombo = 0;
            loadProgress += 10;
        }
        if (loadProgress == 25) {
            // Stage two at 25 chooses how this level starts: restore the save, reset everything
            // for a new game, save at a scene change, or jump to the next stage and save.
            if (loadRequested) {
                loadGame(0);
                maxCombo = 0;
                killCounts = new short[63];
                // Loading a save clears the per-level counters because the save record does not
                // hold them.
                Actor.companion = null;
            } else if (newGameRequested) {
                coins = 0;
                turboLevel = 0;
                armLevel = 0;
                energyLevel = 0;
                ammoCount = 2;
                wristLevel = 0;
                maxCombo = 0;
                score = 0;
                Actor.hero = null;
                savedPosX = -1;
                savedPosY = -1;
                mapIndex = 0;
                stageNumber = 0;
                // Sheet 8 is the default hero sheet that loadSprite substitutes heroKind for.
                heroKind = 8;
                killCounts = new short[63];
                Actor.companion = null;
            } else if (nextSceneRequested) {
                System.out.println("next sc");
                getInstance().saveGame(0);
            } else if (nextStageRequested) {
                System.out.println("next st");
                mapIndex = nextMapIndex;
                stageNumber = nextStageNumber;
                maxCombo = 0;
                savedPosX = -1;
                savedPosY = -1;
                killCounts = new short[63];
                Actor.companion = null;
                // A new stage starts without a saved position, and the save is written before the
                // level loads.
                getInstance().saveGame(0);
            }
            // The actor arrays must exist before stage three, because readLevelHeader fills
            // actors[i] from the stream.
            createActors();
            loadStage(mapIndex);
            // Builds the back buffer and tile images from the layers loadStage just read.
            setupLevelScene();
            loadProgress += 5;
        }
        if (loadProgress == 35) {
            try {
                // Stage three at 35 reads header, cinematics and scripts in order from one stream,
                // each guarded on its own, so a failure in one part still lets the later parts be
                // read.
                DataInputStream dis = openFrameStream(mapPath, mapIndex);
                try {
                    readLevelHeader(dis);
                } catch (Exception ex) {
                    logError(ex, "iad");
                }
                loadProgress++;
                try {
                    readCinematics(dis);
                } catch (Exception ex) {
                    logError(ex, "itd");
                }
                loadProgress++;
                try {
                    readScripts(dis);
                } catch (Exception ex) {
                    logError(ex, "istd");
                }
                dis.close();
                System.gc();
            } catch (Exception ex) {
                logError(ex, "lsd");
            }
            loadProgress += 5;
        }
        if (loadProgress == 45) {
            // Stage four at 45 loads every sprite sheet the level header listed for preloading.
            for (int i = 0; i < preloadSheets.length; i++) {
                short spriteId = preloadSheets[i];
                loadSprite(spriteId);
            }
            loadProgress += 5;
        }
        if (loadProgress == 55) {
            // Stage five at 55 builds the scene. Actor.hero must exist by now, because beginScene,
            // focusOnHero and updateGame all use it.
            loadDone = true;
            initLevelCamera();
            drawCount = 0;
            actorTotal = 0;
            // Activates the level actors and puts those that qualify in the draw list, in slot
            // order.
            for (short i = 0; i < actorCount; i++) {
                actors[i].activate();
                addToDrawList(i);
                actorTotal++;
            }
            // Snaps the camera to the hero, forces a full back-buffer redraw, then clamps the
            // vertical range to the hero's screen band.
            beginScene(Actor.hero, true);
            focusOnHero();
            loadSprite(5);
            loadSprite(6);
            healthSprite = new Actor().initSprite(0, 10, 0);
            comboSprite = new Actor().initSprite(0, 6, 5);
            scoreSprite = new Actor().initSprite(0, 10, 1);
            barSprite = new Actor().initSprite(0, 10, 2);
            ammoIcon = new Actor().initSprite(0, 10, 6);
            newGameRequested = false;
            loadRequested = false;
            // Script variable 2 is 1 while gameplay is running; freeGame sets it back to 0.
            scriptVars[2] = 1;
            for (int i = 50; i <= 69; i++) {
                scriptVars[i] = 0;
            }
            // Runs one game update so the first painted frame is already positioned and sorted.
            updateGame();
        }
    }

    /**
     * Main game update
     */
    private void updateGame() {
        if (fadeActive) {
            return;
        }
        // Game over leaves gameplay with exit, so freeGame runs before the banner.
        if (gameOverRequested) {
            getInstance().setState(34, true, true, false, null);
            gameOverRequested = false;
            return;
        }
        if (pendingSpawns > 0) {
            // Moves each spawn from its parking slot at the top end down to the slot after the
            // live range. With two spawns at 179 and 178 (nextActorSlot 178), slot actorTotal gets
            // 178's actor and slot actorTotal + 1 gets 179's.
            for (int i = 0; i < pendingSpawns; i++) {
                short slot = (short) (i + actorTotal);
                swapActors(actors, slot, nextActorSlot);
                actors[slot].slot = slot;
                addToDrawList(slot);
                nextActorSlot++;
            }
            actorTotal += pendingSpawns;
            pendingSpawns = 0;
        }

        // Update all actors
        for (int i = 0; i < actorTotal; i++) {
            Actor a = actors[i];
            if (a != null && !a.hasFlag(8) && a.kind == 0) {
                a.update();
            }
        }
        for (int i = 0; i < actorTotal; i++) {
            Actor a = actors[i];
            if (a.kind != 0 && a != Actor.hero) {
                a.update();
            }
        }
        Actor.hero.update();

        // Bosses beaten or hero down: slow the game for 20 frames
        if (allBossesDead()) {
            if (deathTimer == 0) {
                setFlashFrames(20);
                stunEnemies(true, false);
            }
            if (deathTimer < 20) {
                try {
                    Thread.sleep(90L);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            } else {
                clearFlash();
            }
            deathTimer++;
        } else if (Actor.hero.hasFlag(4)) {
            if (deathTimer < 20) {
                try {
                    Thread.sleep(90L);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            deathTimer++;
        }

        // Remove marked actors
        for (int i = 0; i < actorTotal; i++) {
            Actor a = actors[i];
            if (a.hasFlag(64)) {
                removeSprite(a.slot);
            }
        }

        // Sorting after the updates puts actors lower on screen, with a larger groundY, in front.
        sortSprites(drawList, drawCount);
        scrollCamera(false);
    }

    /**
     * Paint game play screen
     */
    private void paintGame(Graphics g) {
        // Nothing is painted while a scrolling text screen is open.
        if (MenuScreens.scrollingTextOpen) {
            return;
        }
        long startTime = System.currentTimeMillis();
        paintScene(g);
        long elapsed = System.currentTimeMillis() - startTime;
        debugTimings[5] = "drawBackground " + elapsed;
        // The draw list is already sorted back to front by updateGame.
        for (int i = 0; i < drawCount; i++) {
            drawList[i].draw(g);
        }

        // Draw HUD
        healthSprite.updateAnimation();
        healthSprite.drawAt(g, 0, 0, false, false);
        // Health fills up to 62 px, e.g. hp 50 of 100 gives a 31 px bar.
        int healthWidth = (Actor.hero.hp * 62) / Actor.hero.maxHp;
        g.setColor(16719648);
        g.fillRect(2, 18, healthWidth, 16);

        // Draw energy bombs
        for (int i = 0; i < ammoCount; i++) {
            ammoIcon.drawAt(g, 1 + 20 * i, 48, false, false);
        }

        // Draw score
        drawNumber(g, getUiImage(21), String.valueOf(score), "0123456789", 92, 3, digitWidth, 8, 0, 1, 7);
        scoreSprite.updateAnimation();
        scoreSprite.drawAt(g, 110, 192, false, false);

        // Draw coins
        drawNumber(g, getUiImage(22), String.valueOf(coins), "0123456789", 128, 198, digitWidth, 8, 0, 0, 4);

        // Draw combo
        if (comboCount > 1) {
            comboSprite.updateAnimation();
            // In animation state 2 it switches back to state 1 once the animation has looped; its
            // digits come from the image of the current state, a 10-column strip.
            if (comboSprite.getAnimState() == 2) {
                if (comboSprite.loopAnim) {
                    comboSprite.applyState(1, true);
                    comboSprite.drawFrame(g, 70, 60, 6, false, false);
                }
            } else {
                comboSprite.drawFrame(g, 70, 60, 5, false, false);
            }
            Image comboImg = comboSprite.images[comboSprite.getAnimState()];
            drawNumber(g, comboImg, String.valueOf(comboCount), "0123456789", 70, 60, comboImg.getWidth() / 10, comboImg.getHeight(), 24, 1, 2);
        }

        drawEnemyHealthBar();
        // The flash is drawn after sprites and HUD so it covers them.
        drawFlash();

        // Draw letterbox if active
        if (letterbox) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 58);
            g.fillRect(0, 176, 176, 32);
        }
    }

    /**
     * Update game play - handle pause keys
     */
    private void updatePlayGame() {
        // A full-screen widget (keepBackground false) takes input before gameplay.
        if (topWidget() != null && !keepBackground) {
            topWidget().update();
            return;
        }
        if (fadeActive || pauseOpen || paused || messageVisible) {
            return;
        }

        // Maps 0 and 1 are treated specially by the right soft key below.
        int isFirst = mapIndex <= 1 ? 1 : 0;

        // Open the pause menu
        if (isKeyPressed(32)) {
            // Bit 32, the left soft key, opens the pause menu.
            openPauseMenu();
            return;
        }

        // On the first stages skip ahead, otherwise pause
        if (isKeyPressed(64)) {
            if (isFirst != 0) {
                // On maps 0 and 1 the right soft key moves straight to the next map instead of
                // pausing.
                Actor.enterStage(stageNumber, (short) (mapIndex + 1), -1, -1, false);
                return;
            }
            pauseGame();
        }
    }

    /**
     * Free game resources
     */
    private void freeGame() {
        healthSprite = null;
        ammoIcon = null;
        comboSprite = null;
        scoreSprite = null;
        barSprite = null;
        scriptVars[2] = 0;
        bossList.clear();
        // Frees level tables, cinematics, sprite sheets, actor slots, camera, tiles and images in
        // this order, and only then requests a collection.
        clearAllCaches();
        clearCinematics();
        clearSprites();
        resetActorSlots();
        releaseActors();
        freeCameraBounds();
        unloadTiles();
        clearLevelImages();
        System.gc();
    }

    /**
     * Initialize camera bounds for level
     */
    private static void initLevelCamera() {
        viewWidth = 176;
        // The view never exceeds the back buffer, or the wrap-around blits in paintScene would
        // repeat tiles.
        if (viewWidth > bufferW) {
            viewWidth = bufferW;
        }
        viewHeight = 208;
        if (viewHeight > bufferH) {
            viewHeight = bufferH;
        }
        cameraX = 0;
        cameraY = 0;
        viewOffsetX = viewWidth >> 1;
        // The focus point sits 64 px above the bottom edge, e.g. y 144 for a 208 px view.
        viewOffsetY = viewHeight - 64;
        cameraStepX = 1;
        cameraStepY = 1;
        useCameraBounds = false;
        // Starts with the whole map width and one screen of height as bounds.
        setCameraBounds(0, 0, mapPixelW, viewHeight);
    }

    /**
     * Free camera bounds
     */
    private static void freeCameraBounds() {
        cameraTarget = null;
        useCameraBounds = false;
        cameraRect[0] = 0;
        cameraRect[1] = 0;
        cameraRect[2] = 0;
        cameraRect[3] = 0;
    }

    /**
     * Set the camera target and reposition the camera
     */
    public static void beginScene(Actor target, boolean redraw) {
        cameraTarget = target;
        // A redraw resets bounds and camera to the origin and makes the next paintScene rebuild
        // the whole buffer; scrollCamera then jumps to the target instead of easing.
        redrawAll = redraw;
        cameraStepX = 1;
        cameraStepY = 1;
        if (redraw) {
            setCameraBounds(0, 0, mapPixelW, viewHeight);
            cameraX = 0;
            cameraY = 0;
        }
        scrollCamera(redraw);
    }

    /**
     * Set camera bounds
     */
    private static void setCameraBounds(int x1, int y1, int x2, int y2) {
        cameraRect[0] = x1;
        cameraRect[1] = y1;
        cameraRect[2] = x2;
        cameraRect[3] = y2;
    }

    /**
     * Limit camera vertically to the hero's screen
     */
    public static void focusOnHero() {
        useCameraBounds = true;
        // Snaps the vertical bounds to the screen-sized band holding the hero, e.g. groundY 500
        // with a 208 px view gives 416..624, moved to 392..600 on a 600 px map.
        cameraRect[1] = (Actor.hero.groundY / viewHeight) * viewHeight;
        cameraRect[3] = cameraRect[1] + viewHeight;
        if (cameraRect[3] > mapPixelH) {
            cameraRect[3] = mapPixelH;
            cameraRect[1] = mapPixelH - viewHeight;
        }
        cameraRect[2] = mapPixelW;
    }

    /**
     * Limit camera horizontally near the focus point
     */
    public static void focusOnHeroHorizontal() {
        cameraRect[1] = (Actor.hero.groundY / viewHeight) * viewHeight;
        // Lets the camera go at most 10 px right of the current focus view edge, e.g. focusX 300
        // gives a right bound of 398; a bound below one screen width becomes viewWidth + 16.
        cameraRect[2] = focusX + viewOffsetX + 10;
        if (cameraRect[2] < viewWidth) {
            cameraRect[2] = viewWidth + 16;
        }
        useCameraBounds = true;
    }

    /**
     * Focus on hero all directions
     */
    public static void focusOnHeroAll() {
        focusOnHero();
        focusOnHeroHorizontal();
    }

    /**
     * Start screen shake effect
     */
    public static void startShake(int duration, int type) {
        shaking = true;
        // The shake lasts duration frames plus one and starts from zero offsets.
        shakeLeft = duration;
        shakeKind = type;
        shakeOffsetX = 0;
        shakeOffsetY = 0;
    }

    /**
     * Stop screen shake effect
     */
    private static void stopShake() {
        shaking = false;
        shakeLeft = 0;
        shakeOffsetY = 0;
        shakeOffsetX = 0;
    }

    /**
     * Scroll camera to follow target
     */
    public static void scrollCamera(boolean instant) {
        int speed = 1;

        // Determine focus point and speed
        if (focusActor != null) {
            focusX = focusActor.posX;
            focusY = focusActor.groundY;
            speed = Math.abs(focusActor.velX);
        } else if (cameraTarget != null) {
            focusX = cameraTarget.posX;
            focusY = cameraTarget.groundY;
            speed = Math.abs(cameraTarget.velX);
            if (speed == 0 && cameraTarget.speed != 0) {
                speed = Math.abs(cameraTarget.speed);
            }
        }

        // Keep the camera from scrolling back
        if (bossList.size <= 0 && Actor.hero.kind == 8) {
            if (cameraMode == 0) {
                if (cameraRect[0] < cameraX - 16) {
                    cameraRect[0] = cameraX - 16;
                }
                if (cameraRect[0] < 0) {
                    cameraRect[0] = 0;
                }
            } else if (cameraMode == 2) {
                if (cameraRect[0] < cameraX - 16) {
                    cameraRect[0] = cameraX - 16;
                }
                if (cameraRect[0] < 0) {
                    cameraRect[0] = 0;
                }
                if (cameraRect[1] < cameraY) {
                    cameraRect[1] = cameraY;
                }
                if (cameraRect[1] < 0) {
                    cameraRect[1] = 0;
                }
            }
        }

        int targetX = focusX - viewOffsetX;
        int targetY = focusY - viewOffsetY;
        int minX = cameraRect[0];
        int maxX = cameraRect[2];
        int minY = cameraRect[1];
        int maxY = cameraRect[3];

        // An instant move or an active map transition jumps straight to the target, clamped only
        // to the minimum bounds.
        if (instant || transitionMode != 0) {
            cameraX = focusX - viewOffsetX;
            if (cameraX < minX) {
                cameraX = minX;
            }
            cameraY = focusY - viewOffsetY;
            if (cameraY < minY) {
                cameraY = minY;
            }
        } else {
            // Horizontal scrolling
            if (targetX < minX) {
                targetX = minX;
            } else if (targetX >= maxX - viewWidth) {
                targetX = maxX - viewWidth;
            }

            if (cameraX < targetX) {
                // Each chasing frame moves speed plus an accelerating step, e.g. speed 2 moves 3,
                // 4, 5 px until it passes the target and is clamped onto it.
                cameraX += speed + cameraStepX;
                cameraStepX = (cameraStepX + 1) % 30;
                if (cameraX > targetX) {
                    cameraX = targetX;
                    cameraStepX = 0;
                }
            } else if (cameraX > targetX) {
                cameraX -= speed + cameraStepX;
                cameraStepX = (cameraStepX + 1) % 30;
                if (cameraX < targetX) {
                    cameraX = targetX;
                    cameraStepX = 0;
                }
            } else {
                cameraX = targetX;
                cameraStepX = 0;
            }

            // The final clamp stops the ease from overshooting the bounds and resets the
            // acceleration.
            if (cameraX <= cameraRect[0]) {
                cameraX = cameraRect[0];
                cameraStepX = 0;
            } else if (cameraX > cameraRect[2] - viewWidth) {
                cameraX = cameraRect[2] - viewWidth;
                cameraStepX = 0;
            }

            // Vertical scrolling
            if (targetY < minY) {
                // The target y is clamped to maxY itself here; the camera's own clamp below uses
                // maxY - viewHeight.
                targetY = minY;
            } else if (targetY >= maxY) {
                targetY = maxY;
            }

            if (cameraY < targetY) {
                // Vertical chasing starts at 4 px per frame and accelerates the same way.
                cameraY += 4 + cameraStepY;
                cameraStepY = (cameraStepY + 1) % 30;
                if (cameraY > targetY) {
                    cameraY = targetY;
                    cameraStepY = 0;
                }
            } else if (cameraY > targetY) {
                cameraY -= 4 + cameraStepY;
                cameraStepY = (cameraStepY + 1) % 30;
                if (cameraY < targetY) {
                    cameraY = targetY;
                    cameraStepY = 0;
                }
            } else {
                cameraY = targetY;
                cameraStepY = 0;
            }

            // The lower vertical clamp here is 0 rather than minY.
            if (cameraY <= 0) {
                cameraY = 0;
                cameraStepY = 0;
            } else if (cameraY > maxY - viewHeight) {
                cameraY = maxY - viewHeight;
                cameraStepY = 0;
            }
        }

        // Handle screen shake
        if (shaking) {
            // Alternates adding and subtracting the amplitude. Kind 1 with duration 4 gives
            // offsets -4, 0, -4, 0, -4, then stopShake resets to 0.
            shakeLeft--;
            shakeOffsetX += shakeLeft % 2 == 0 ? shakeTable[shakeKind][0] : -shakeTable[shakeKind][0];
            shakeOffsetY += shakeLeft % 2 == 0 ? shakeTable[shakeKind][1] : -shakeTable[shakeKind][1];
            if (shakeLeft < 0) {
                stopShake();
            }
        }
    }

    /**
     * Pause game
     */
    private void pauseGame() {
        paused = true;
        // Silences music while paused; resumeFromPause restarts only looping music.
        stopAllSounds();
        clearKeys();
    }

    /**
     * Resume from pause
     */
    public final void resumeFromPause() {
        paused = false;
        // The pause menu, state 20, manages its own music when it closes.
        if (state != 20) {
            resumeSound();
        }
        clearKeys();
    }

    /**
     * Draw paused screen
     */
    private static void drawPaused(Graphics g) {
        fillScreen(g, 0);
        g.setColor(0);
        // Draws the caption twice, 1 px apart, in black and then white.
        g.drawString("\u6e38\u620f\u6682\u505c", 88, 104, 17);  // "Game Paused"
        g.setColor(0xFFFFFF);
        g.drawString("\u6e38\u620f\u6682\u505c", 89, 105, 17);
        drawRightIcon(g);
    }

    /**
     * Update pause input
     */
    private void handlePauseInput() {
        if (isKeyPressed(64)) {  // Cancel
            resumeFromPause();
        }
    }

    /**
     * Draw the health bar of the front entry in the HUD list
     */
    private void drawEnemyHealthBar() {
        // Shows the front entry of hudList: its icon in a 16x16 box and its health bar.
        if (hudList.size != 0) {
            Actor effect = hudList.getActor(0);
            Graphics g = currentGraphics;
            int yOffset = 176;
            int iconOffset = 0;

            // Draw effect icon
            g.setColor(0);
            g.drawRect(0, 176, 16, 16);
            effect.drawFrame(g, 0, 176, 0, false, false);
            g.setColor(0xFFFFFF);
            g.drawRect(0, 176, 16, 16);

            hudFrame++;
            // Each entry stays 10 frames when others are waiting, or 40 frames when alone.
            int duration = hudList.size > 1 ? 10 : 40;
            int type = 0;

            // Determine bar type
            if (effect.hasFlag(256)) {
                type = 4;
            } else if (effect.maxHp <= 50) {
                type = 2;
                yOffset += 8;
            } else if (effect.maxHp <= 200) {
                type = 3;
                yOffset += 8;
            } else {
                type = 4;
                yOffset += 8;
            }

            // The bar's full width is read from the bar sprite's sequence data for that style.
            int barWidth = barSprite.spriteDef.sequenceMotion[type * 5 + 1];
            barSprite.drawFrameWithOffset(g, 18, yOffset, type, 0, false, false);

            // The first 3 frames show savedHp before the current hp.
            int hp = hudFrame < 3 ? effect.savedHp : effect.hp;
            // Scales hp to the bar width, e.g. 30 of 60 hp on a 40 px bar fills 20 px.
            int healthWidth = (hp * barWidth) / effect.maxHp;
            if (healthWidth > 0) {
                g.setColor(15843839);
                g.fillRect(18, yOffset + 1, healthWidth, 5);
            }

            if (hudFrame > duration) {
                hudFrame = 0;
                // Entries with flag 256 are re-queued at the back and keep cycling; others are
                // dropped after their turn.
                if (effect.hasFlag(256)) {
                    hudList.add(effect);
                }
                hudList.removeAt(0);
            }
        }
    }

    /**
     * Clear a message
     */
    private void clearMessage() {
        bubbleText = null;
        messageVisible = false;
    }

    /**
     * Tick message timer
     */
    private void tickMessage() {
        if (messageTimerOn) {
            messageTimer++;
            // A timed message closes after 31 ticks.
            if (messageTimer > 30) {
                clearMessage();
            }
        }
    }

    /**
     * Update message input
     */
    private void updateMessage() {
        // Only untimed modal messages close on the fire key, and input is cleared so that press
        // does nothing else.
        if (messageModal && !messageTimerOn && isKeyPressed(16)) {
            clearMessage();
            clearKeys();
        }
    }

    /**
     * Paint message bubble
     */
    private void paintMessage(Graphics g) {
        if (!messageVisible) {
            return;
        }
        // The box is 4 px wider and taller than the text, drawn at messageX and messageY.
        int w = font.stringWidth(bubbleText) + 4;
        int h = lineHeight + 4;
        g.setColor(1118992);
        g.fillRect(messageX, messageY, w, h);
        g.setColor(0xFFFFFF);
        g.drawRect(messageX, messageY, w, h);
        g.setColor(0xFFFFFF);
        g.drawString(bubbleText, messageX + 2, messageY + 2, 0);
        if (messageModal) {
            drawLeftIcon(g);
            drawRightIconAlt(g);
        }
    }

    /**
     * Initialize pause menu
     */
    private void initPauseMenu() {
        pauseOpen = true;
        pauseSelection = 0;
        // Both cursors come from sheet 10 with slot -1; the idle cursor starts in state 9, which
        // updatePauseMenu treats as still opening.
        cursorIdle = new Actor().initSprite(-1, 10, 9);
        cursorSelected = new Actor().initSprite(-1, 10, 8);
    }

    /**
     * Open the pause menu
     */
    private void openPauseMenu() {
        // A hero in state 1 or 2 is set back to state 0 before the menu opens.
        if (Actor.hero != null && (Actor.hero.getAnimState() == 1 || Actor.hero.getAnimState() == 2)) {
            Actor.hero.setState(0);
        }
        // Enters state 20 without exiting gameplay, so the level stays loaded and is painted under
        // the menu.
        setState(20, true, false, false, null);
        clearKeys();
    }

    /**
     * Resume from pause menu
     */
    private void closePauseMenu(boolean resumeMusic) {
        pauseOpen = false;
        cursorSelected = null;
        cursorIdle = null;
        // Returns to gameplay without enter or exit, so nothing is reloaded.
        setState(10, false, false, false, null);
        if (resumeMusic) {
            playSound(currentSound, soundLoops);
        } else {
            stopAllSounds();
        }
        clearKeys();
    }

    /**
     * Paint pause menu
     */
    private void paintPause(Graphics g) {
        // The menu is drawn over a fresh game scene.
        paintGame(g);

        if (!keepBackground) {
            return;
        }

        cursorIdle.updateAnimation();
        // While the idle cursor plays its opening state 9 only cursors are drawn; once it has
        // looped it switches to state 7 and the labels appear.
        if (cursorIdle.getAnimState() == 9) {
            if (cursorIdle.loopAnim) {
                cursorIdle.applyState(7, true);
            }
            for (int i = 0; i < pauseMenuItems.length; i++) {
                cursorIdle.drawAt(g, 36, pauseMenuTop + i * 21, false, false);
            }
        } else {
            cursorSelected.updateAnimation();

            for (int i = 0; i < pauseMenuItems.length; i++) {
                // Update sound menu item
                if (soundOn) {
                    if (pauseMenuItems[i].endsWith("\u6253\u5f00\u97f3\u4e50")) {
                        pauseMenuItems[i] = "\u5173\u95ed\u97f3\u4e50";
                    }
                } else if (pauseMenuItems[i].endsWith("\u5173\u95ed\u97f3\u4e50")) {
                    pauseMenuItems[i] = "\u6253\u5f00\u97f3\u4e50";
                }

                if (i == pauseSelection) {
                    g.setColor(0xFFFF00);
                    cursorSelected.drawAt(g, 36, pauseMenuTop + i * 21, false, false);
                } else {
                    g.setColor(0xFFFFFF);
                    cursorIdle.drawAt(g, 36, pauseMenuTop + i * 21, false, false);
                }
                drawText(g, pauseMenuItems[i], 88, pauseMenuTextTop + i * 21, 17);
            }
        }
        drawLeftIcon(g);
        drawRightIcon(g);
    }

    /**
     * Update pause menu
     */
    private void updatePauseMenu() {
        // Input is ignored until the opening animation finishes.
        if (cursorIdle.getAnimState() == 9) {
            return;
        }

        // Navigate up
        if (isKeyPressed(4)) {
            pauseSelection--;
            if (pauseSelection < 0) {
                pauseSelection = pauseMenuItems.length - 1;
                return;
            }
            return;
        }

        // Navigate down
        if (isKeyPressed(8)) {
            pauseSelection++;
            if (pauseSelection > pauseMenuItems.length - 1) {
                pauseSelection = 0;
                return;
            }
            return;
        }

        // Selection
        if (isKeyPressed(48)) {
            switch (pauseSelection) {
                case 0:  // Resume
                    closePauseMenu(true);
                    return;
                case 1:  // Settings
                    // Passes state 20 so settings returns here.
                    setState(7, true, false, false, new Object[]{new Integer(state)});
                    return;
                case 2:  // Main menu
                    // The game is freed here directly, because the transition below exits state
                    // 20, which has no cleanup.
                    closePauseMenu(false);
                    exitState(10);
                    setState(4, true, true, true, null);
                    return;
                case 3:  // Quit
                    // Sets the flag the run loop checks before its next frame.
                    quitRequested = true;
                    return;
                default:
                    return;
            }
        }

        // Cancel - resume
        if (isKeyPressed(64)) {
            closePauseMenu(true);
        }
    }

    /**
     * Load sound resources
     */
    private static void loadSounds() {
        if (players == null) {
            try {
                // The first open only reads the archive's entry count, which sizes the arrays.
                DataInputStream dis = openFrameStream(strPath, 0);
                dis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            players = new Player[archiveEntryCount];
            soundTypes = new byte[archiveEntryCount];
        }
        for (int i = 0; i < archiveEntryCount; i++) {
            loadSound(i);
        }
    }

    /**
     * Load a single sound
     */
    private static void loadSound(int index) {
        if (players[index] == null) {
            try {
                DataInputStream dis = openFrameStream(strPath, index);
                // Each audio entry is the data followed by one type byte, so the data is the entry
                // size minus 1; frameSize reads the index that openFrameStream just loaded.
                byte[] data = new byte[frameSize(index) - 1];
                dis.readFully(data);
                byte type = dis.readByte();
                soundTypes[index] = type;

                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                // The type byte picks the content type, e.g. 0 for MIDI.
                players[index] = Manager.createPlayer(bais, mimeTypes[type]);
                players[index].realize();

                VolumeControl vc = (VolumeControl) players[index].getControl("VolumeControl");
                // New players start at the current volume.
                vc.setLevel(volume);
                dis.close();
                System.gc();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Set volume for all sounds
     */
    private static void setVolume(int vol) {
        // The new level is applied to every loaded player and kept for players loaded later.
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                VolumeControl vc = (VolumeControl) players[i].getControl("VolumeControl");
                vc.setLevel(vol);
            }
        }
        volume = vol;
    }

    /**
     * Play a sound
     */
    public static void playSound(int index, int loopCount) {
        if (index < 0) {
            return;
        }
        // Stops the player recorded as lastSound, then, if they differ, remembers the old
        // currentSound there before switching.
        stopSound(lastSound);
        loadSound(index);

        if (lastSound != currentSound) {
            lastSound = currentSound;
        }
        soundLoops = loopCount;
        currentSound = index;

        // With sound off the request is still recorded, so resumeSound can start it later.
        if (!soundOn) {
            return;
        }

        try {
            System.out.println("sound start" + index);
            players[index].setLoopCount(loopCount);
            players[index].start();
        } catch (Exception ex) {
            logError(ex, "son");
        }
    }

    /**
     * Stop a sound
     */
    private static void stopSound(int index) {
        if (index < 0 || players == null || players[index] == null) {
            return;
        }
        try {
            players[index].stop();
            // Rewinding makes the next start play from the beginning.
            players[index].setMediaTime(0L);
        } catch (Exception ex) {
            logError(ex, "ssotp");
        }
    }

    /**
     * Stop all sounds
     */
    public static void stopAllSounds() {
        for (int i = 0; i < players.length; i++) {
            stopSound(i);
        }
    }

    /**
     * Resume looping sound playback
     */
    public static void resumeSound() {
        // Only looping sounds, loop count -1, are restarted; one-shot sounds are not replayed.
        if (soundLoops == -1) {
            playSound(currentSound, soundLoops);
        }
    }

    /**
     * Read level header data
     */
    private static void readLevelHeader(DataInputStream in) throws Exception {
        // Header layout: unsigned byte counts for level bytes and edge entries, the level bytes, a
        // short count of preload sheets and their shorts, the edge shorts, then the texts and
        // actors.
        levelByteCount = in.readUnsignedByte();
        edgeCount = in.readUnsignedByte();
        levelBytes = new byte[levelByteCount];
        for (int i = 0; i < levelByteCount; i++) {
            levelBytes[i] = in.readByte();
        }

        preloadCount = in.readShort();
        preloadSheets = new short[preloadCount];
        for (int i = 0; i < preloadCount; i++) {
            preloadSheets[i] = in.readShort();
        }

        edgeData = new short[edgeCount];
        for (int i = 0; i < edgeCount; i++) {
            edgeData[i] = in.readShort();
        }

        textCount = in.readShort();
        // The text ids are read first, then one UTF string per id in the same order.
        int[] textIndices = new int[textCount];
        for (int i = 0; i < textCount; i++) {
            textIndices[i] = in.readUnsignedShort();
        }
        for (int i = 0; i < textCount; i++) {
            levelTexts[textIndices[i]] = in.readUTF();
        }

        actorCount = in.readShort();
        // triggerBoxes is sized to four shorts per actor here.
        triggerBoxes = new short[actorCount * 4];
        for (short i = 0; i < actorCount; i++) {
            // Each level actor parses its own record into its slot; the actor count is read as a
            // signed short.
            actors[i].readFromStream(in, i);
        }
        actorTotal = actorCount;
    }

    /**
     * Clear all level caches
     */
    private static void clearAllCaches() {
        levelByteCount = 0;
        levelBytes = null;
        actorCount = 0;
        preloadCount = 0;
        edgeCount = 0;
        preloadSheets = null;
        triggerBoxes = null;
        edgeData = null;
    }

    /**
     * Clear cinematic data
     */
    private static void clearCinematics() {
        cinematicCount = 0;
        cinematicSteps = null;
        cinematicGroupSizes = null;
        cinematicTargets = null;
        cinematicData = null;
    }

    /**
     * Read cinematic groups
     */
    private static void readCinematics(DataInputStream in) throws Exception {
        // Layout: a byte group count; per group a short step count and a byte member count; per
        // member a short actor slot, a byte key count and key count × 10 bytes.
        cinematicCount = in.readByte();
        cinematicSteps = new short[cinematicCount];
        cinematicGroupSizes = new short[cinematicCount];
        cinematicTargets = new short[cinematicCount][];
        cinematicData = new byte[cinematicCount][][];

        for (int i = 0; i < cinematicCount; i++) {
            cinematicSteps[i] = in.readShort();
            // The counts are read as signed bytes, so each must stay within 0..127.
            byte memberCount = in.readByte();
            cinematicGroupSizes[i] = memberCount;
            cinematicTargets[i] = new short[memberCount];
            cinematicData[i] = new byte[memberCount][];

            for (int j = 0; j < memberCount; j++) {
                cinematicTargets[i][j] = in.readShort();
                byte keyCount = in.readByte();
                cinematicData[i][j] = new byte[keyCount * 10];
                in.readFully(cinematicData[i][j]);
            }
        }
    }

    /**
     * Read the scripts from file stream
     */
    private static void readScripts(DataInputStream in) throws Exception {
        // Layout: a byte script count; per script a short owner and a short row count; per row a
        // byte stored as value 0, a byte n, then n shorts.
        scriptCount = in.readByte();
        scripts = new short[scriptCount][][];
        scriptOwners = new short[scriptCount];

        for (int i = 0; i < scripts.length; i++) {
            scriptOwners[i] = in.readShort();
            short rowCount = in.readShort();
            scripts[i] = new short[rowCount][];

            for (int j = 0; j < rowCount; j++) {
                byte firstByte = in.readByte();
                // A row with bytes 5, 2 and then two shorts becomes short[3] {5, a, b}.
                int count = in.readByte() + 1;
                scripts[i][j] = new short[count];
                scripts[i][j][0] = firstByte;

                for (int k = 1; k < count; k++) {
                    scripts[i][j][k] = in.readShort();
                }
            }
        }
    }

    /**
     * Reset fade state
     */
    public static void resetFade() {
        // Leaves the counter at 5, which drawFade would show as fully black, but hidden so nothing
        // is drawn.
        fadeMode = 0;
        fadeCounter = 5;
        fadeHidden = true;
        fadeActive = false;
        fadeTarget = null;
    }

    /**
     * Start fade out effect
     */
    public static void fadeOutTo(Actor target) {
        // Fade-out counts from 0 up to 5 and ends on a black screen that stays drawn after the
        // fade.
        fadeMode = 1;
        fadeCounter = 0;
        fadeHidden = false;
        fadeActive = true;
        fadeTarget = target;
    }

    /**
     * Start fade in effect
     */
    public static void fadeInTo(Actor target) {
        // Fade-in counts from 5 down to 0, where drawFade draws nothing.
        fadeMode = 2;
        fadeCounter = 5;
        fadeHidden = false;
        fadeActive = true;
        fadeTarget = target;
    }

    /**
     * Tick fade animation
     */
    private static void tickFadeCounter() {
        if (fadeActive) {
            if (fadeMode == 1) {
                // The check uses the value before the increment, so a fade-out ends after 5 ticks
                // with the counter at 5 and then lets the target's script continue.
                if (fadeCounter++ >= 4) {
                    fadeActive = false;
                    fadeTarget.stepScript();
                }
            } else if (fadeCounter-- <= 1) {
                fadeActive = false;
                fadeTarget.stepScript();
            }
        }
    }

    /**
     * Paint fade effect
     */
    private void paintFade(Graphics g) {
        if (fadeActive) {
            // The fade advances once per paint, so its speed follows the frame rate.
            tickFadeCounter();
        }
        if (!fadeHidden) {
            drawFade(g, 0, 0, 176, 208, fadeMode == 2, Math.abs(fadeCounter));
        }
    }

    /**
     * Draw fade effect using patterns
     */
    public static final boolean drawFade(Graphics g, int x, int y, int w, int h, boolean fadeIn, int counter) {
        g.setColor(0);
        if (fadeIn) {
            // Fade-in: above 3 is solid black, 0 or less is clear, and between them a grid of
            // lines is spaced 5 - counter, e.g. 2 px at 3 and 4 px at 1.
            if (counter > 3) {
                g.fillRect(x, y, w, h);
            } else if (counter <= 0) {
                return true;
            } else {
                for (int iX = x; iX - x < w; iX += fadeIn ? 5 - counter : counter) {
                    g.drawLine(iX, y, iX, y + h);
                }
                for (int iY = y; iY - y < h; iY += fadeIn ? 5 - counter : counter) {
                    g.drawLine(x, iY, x + w, iY);
                }
            }
        } else if (counter >= 1) {
            // Fade-out: at 5 or more the area is filled and true is returned; below that the grid
            // spacing is 5 - counter, e.g. 4 px at 1 and 1 px at 4.
            if (counter >= 5) {
                g.fillRect(x, y, w, h);
                return true;
            }
            for (int iX = x; iX - x < w; iX += 5 - counter) {
                g.drawLine(iX, y, iX, y + h);
            }
            for (int iY = y; iY - y < h; iY += 5 - counter) {
                g.drawLine(x, iY, x + w, iY);
            }
        }
        return false;
    }

    /**
     * Clear sprite arrays
     */
    private static void clearSprites() {
        sheetImages = null;
        spriteSheets = null;
        sheetCount = 0;
        sheetFlags = null;
    }

    /**
     * Release a sprite slot
     */
    private static void releaseSpriteSlot(int slot) {
        if (spriteSheets == null) {
            return;
        }
        // Only the table entry is cleared; its images are dropped by releaseSprite.
        spriteSheets[slot] = null;
    }

    /**
     * Release a sprite sheet's images
     */
    public static void releaseSprite(int sheetIndex) {
        if (spriteSheets == null || spriteSheets[sheetIndex] == null) {
            return;
        }
        SpriteSheet sheet = spriteSheets[sheetIndex];

        // Drops every image the sheet lists and the image references of actors whose kind equals
        // this sheet index.
        for (int i = 0; i < sheet.imageIds.length; i++) {
            int tileIdx = sheet.imageIds[i];
            sheetImages[tileIdx] = null;
            for (int k = 0; k < actorTotal; k++) {
                if (actors[k].kind == sheetIndex) {
                    actors[k].images = null;
                }
            }
        }
        System.gc();
    }

    /**
     * Load sprite sheet from stream
     */
    public static SpriteSheet loadSprite(int index) {
        try {
            if (spriteSheets == null) {
                // The first call reads the sheet count from binPath and sizes the tables.
                DataInputStream dis = openStream(binPath);
                sheetCount = dis.readShort();
                dis.close();
                spriteSheets = new SpriteSheet[sheetCount];
                sheetFlags = new int[sheetCount];
            }

            // The hero kind replaces the hero sheet
            if (index == 8 && heroKind != index) {
                index = heroKind;
            }

            // A sheet is parsed once; later calls only make sure its images are loaded.
            if (spriteSheets[index] == null) {
                DataInputStream dis = openStream(animPath + index);
                SpriteSheet sheet = new SpriteSheet();
                sheet.load(dis);
                dis.close();
                spriteSheets[index] = sheet;
                sheetFlags[index] = sheet.flags;
            }
            loadSheetImages(index);
        } catch (Exception e) {
            logError(e, "!!" + animPath + index);
        }
        // May return null when parsing failed, since the error is only logged.
        return spriteSheets[index];
    }

    /**
     * Load the images of a sprite sheet
     */
    private static void loadSheetImages(int index) {
        if (sheetImages == null) {
            sheetImages = new Image[imageNames.length];
        }
        SpriteSheet sheet = spriteSheets[index];

        // Only load when flag bit 0 is not set
        if ((sheet.flags & 1) == 0) {
            for (int i = 0; i < sheet.imageIds.length; i++) {
                int imgIdx = sheet.imageIds[i];
                try {
                    // Images already loaded for another sheet are reused by id.
                    if (sheetImages[imgIdx] == null) {
                        sheetImages[imgIdx] = Image.createImage("/" + imageNames[imgIdx]);
                    }
                } catch (IOException e) {
                    logError(e, "  image");
                }
            }
        }
    }

    /**
     * Reset actor slots
     */
    private static void resetActorSlots() {
        drawCount = 0;
        actorTotal = 0;
        // Keeps the Actor objects but detaches their images and marks every slot empty.
        for (int i = 0; i < maxActors; i++) {
            actors[i].images = null;
            actors[i].slot = -1;
        }
    }

    /**
     * Release actor arrays
     */
    private static void releaseActors() {
        drawCount = 0;
        actorTotal = 0;
        drawList = null;
        actors = null;
    }

    /**
     * Create the actor arrays
     */
    private static void createActors() {
        drawCount = 0;
        actorTotal = 0;
        actors = new Actor[maxActors];
        drawList = new Actor[maxActors];
        // Every slot gets an Actor object, with -1 marking it unused.
        for (int i = 0; i < maxActors; i++) {
            actors[i] = new Actor();
            actors[i].slot = -1;
        }
        // Spawned actors are parked from the top end down until updateGame moves them.
        nextActorSlot = maxActors;
        pendingSpawns = 0;
    }

    /**
     * Spawn a new sprite
     */
    public static Actor spawnSprite(int sheetIndex, int state, Actor parent) {
        loadSprite(sheetIndex);
        // Takes the next parking slot down; at most maxActors - actorTotal spawns fit before a
        // frame moves them.
        nextActorSlot--;
        Actor newActor = new Actor().initSprite(nextActorSlot, sheetIndex, state);
        newActor.owner = parent;
        // The spawn copies only bit 4 of the parent's sheet flags, the bit freezeEnemies and
        // stunEnemies use to select enemies; parent must not be null.
        newActor.spriteDef.flags = (parent.spriteDef.flags & 4) != 0 ? 4 : 0;
        newActor.activate();
        actors[nextActorSlot] = newActor;
        // The actor is active now but is updated and drawn only after updateGame moves it into the
        // live range.
        pendingSpawns++;
        return newActor;
    }

    /**
     * Swap two actors in the array
     */
    private static void swapActors(Actor[] arr, int from, int to) {
        Actor temp = arr[to];
        arr[to] = arr[from];
        arr[from] = temp;
    }

    /**
     * Get actor by slot index
     */
    public static Actor getActor(int slot) {
        return actors[slot];
    }

    /**
     * Remove a sprite
     */
    private static void removeSprite(int slot) {
        // Level actors keep their slot; their 64 flag is cleared and flags 28 (bits 4, 8 and 16)
        // are set.
        if (slot < actorCount) {
            actors[slot].setFlag(64, false);
            actors[slot].setFlag(28, true);
        } else {
            // Spawned actors are swapped toward the end of the live range and actorTotal shrinks
            // by one.
            for (int i = slot; i < actorTotal && slot < actorTotal; i++) {
                if (actors[i].slot > -1) {
                    actors[i + 1].slot--;
                    actors[i].slot = -1;
                    actors[i].slot = 0;
                    Actor temp = actors[i + 1];
                    actors[i + 1] = actors[i];
                    actors[i] = temp;
                }
            }
            actorTotal--;
        }
        // The draw list is rebuilt from the live slots after every removal.
        rebuildDrawList();
    }

    /**
     * Add sprite to draw list
     */
    private static void addToDrawList(int slot) {
        Actor a = actors[slot];
        // Skips unused slots, actors without a sprite definition and actors for which hasFlag(80),
        // covering bits 16 and 64, is true.
        if (a.slot <= -1 || a.hasFlag(80) || a.spriteDef == null) {
            return;
        }
        drawList[drawCount] = a;
        drawCount++;
    }

    /**
     * Clear and rebuild draw list
     */
    public static void rebuildDrawList() {
        drawCount = 0;
        for (int i = 0; i < actorTotal; i++) {
            addToDrawList(i);
        }
    }

    /**
     * Release map layer data
     */
    private static void unloadTiles() {
        tileSheetCols = null;
        layerHeights = null;
        layerWidths = null;
        tileW = null;
        tileH = null;
        mapCells = null;
    }

    /**
     * Load stage data from file
     */
    private static void loadStage(short mapIndex) {
        try {
            GameCanvas.mapIndex = mapIndex;
            DataInputStream dis = openFrameStream(stagePath, mapIndex);
            // Layout: an unsigned byte layer count; per layer a flag byte, short width, short
            // height, byte tile width, byte tile height, then height × width cells.
            layerTotal = dis.readUnsignedByte();
            layerFlags = new byte[layerTotal];
            layerHeights = new short[layerTotal];
            layerWidths = new short[layerTotal];
            tileW = new byte[layerTotal];
            tileH = new byte[layerTotal];
            mapCells = new short[layerTotal][][];

            for (int i = 0; i < layerTotal; i++) {
                layerFlags[i] = dis.readByte();
                layerWidths[i] = dis.readShort();
                layerHeights[i] = dis.readShort();
                tileW[i] = dis.readByte();
                tileH[i] = dis.readByte();
                mapCells[i] = new short[layerHeights[i]][layerWidths[i]];

                // The last layer stores one signed byte per cell; the others store shorts.
                if (i + 1 == layerTotal) {
                    // Last layer uses byte values
                    for (int j = 0; j < layerHeights[i]; j++) {
                        for (int k = 0; k < layerWidths[i]; k++) {
                            mapCells[i][j][k] = dis.readByte();
                        }
                    }
                } else {
                    // Read tile grid data
                    for (int j = 0; j < layerHeights[i]; j++) {
                        for (int k = 0; k < layerWidths[i]; k++) {
                            mapCells[i][j][k] = dis.readShort();
                        }
                    }
                }
            }
            dis.close();
            System.gc();
        } catch (Exception ex) {
            logError(ex, "");
        }
    }

    /**
     * Setup level scene after loading
     */
    private static void setupLevelScene() {
        // Layer 0 sets the map grid and pixel size; layer 2 is read below, so a map needs at least
        // three layers.
        mapRows = layerHeights[0];
        mapCols = layerWidths[0];
        tileWidth = tileW[0];
        tileHeight = tileH[0];
        mapPixelW = mapCols * tileWidth;
        mapPixelH = mapRows * tileHeight;

        // Terrain layer
        layer2Rows = layerHeights[2];
        layer2Cols = layerWidths[2];
        layer2TileW = tileW[2];
        layer2TileH = tileH[2];
        layer2PixelH = layer2Rows * layer2TileW;

        // Setup buffer
        bufferW = (176 + 176 % tileWidth) / tileWidth * tileWidth + tileWidth;
        bufferH = (208 + 208 % tileHeight) / tileHeight * tileHeight + tileHeight;
        bufferTileRows = bufferH / tileHeight;
        bufferTileCols = bufferW / tileWidth;

        if (useBuffer) {
            // The buffer starts black so empty cells stay black.
            backBuffer = Image.createImage(bufferW, bufferH);
            backGraphics = backBuffer.getGraphics();
            backGraphics.setColor(0);
            backGraphics.fillRect(0, 0, bufferW, bufferH);
            backDirect = DirectUtils.getDirectGraphics(backGraphics);
        }

        loadTileImages();
        // The last layer's flag byte 1 marks an isometric map.
        isometricMap = layerFlags[layerTotal - 1] == 1;

        if (isometricMap) {
            tileShiftX = 4;
            tileShiftY = 3;
        } else {
            tileShiftX = 4;
            tileShiftY = 4;
        }
        redrawAll = true;
    }

    /**
     * Load tile images for current stage
     */
    private static void loadTileImages() {
        if (tileSheets == null) {
            // Skipped when tile sheets are still loaded; clearLevelImages nulls them so the next
            // level loads its own.
            tileSheets = new Image[layerSheets[mapIndex].length];
            tileSheetCols = new byte[tileSheets.length];

            for (int i = 0; i < tileSheets.length; i++) {
                try {
                    short sheetId = layerSheets[mapIndex][i];
                    // A layer that uses the same sheet as the layer before it shares that Image.
                    if (i > 0 && layerSheets[mapIndex][i - 1] == sheetId) {
                        tileSheets[i] = tileSheets[i - 1];
                    } else {
                        tileSheets[i] = Image.createImage("/" + tileSheetNames[sheetId]);
                    }
                } catch (IOException e) {
                    logError(e, "/" + tileSheetNames[layerSheets[mapIndex][i]]);
                }
                // Columns per sheet use that layer's tile width, e.g. a 256 px sheet with 16 px
                // tiles has 16 columns.
                tileSheetCols[i] = (byte) (tileSheets[i].getWidth() / tileW[i]);
            }
        }
    }

    /**
     * Clear level images
     */
    private static void clearLevelImages() {
        mapCells = null;
        tileSheets = null;
        layerHeights = null;
        layerWidths = null;
        tileW = null;
        tileH = null;
        backBuffer = null;
        backGraphics = null;
        System.gc();
    }

    /**
     * Paint scene - draw tiles to screen
     */
    private void paintScene(Graphics g) {
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        int camX = cameraX;
        int camY = cameraY;
        int viewW = viewWidth;
        int viewH = viewHeight;

        // Converts the view to tile columns and rows with the tile shifts; the rows start from a
        // division by tileHeight.
        int firstCol = camX >> tileShiftX;
        int lastCol = (camX + viewW) >> tileShiftX;
        int firstRow = camY / tileHeight;
        int lastRow = (camY + viewH) >> tileShiftY;

        // Clamps the range to the map so drawTiles never indexes outside mapCells.
        if (firstRow < 0) {
            firstRow = 0;
        }
        if (lastRow >= mapRows) {
            lastRow = mapRows - 1;
        }
        if (firstCol < 0) {
            firstCol = 0;
        }
        if (lastCol >= mapCols) {
            lastCol = mapCols - 1;
        }

        if (useBuffer) {
            // Render to back buffer
            if (redrawAll) {
                // A full redraw records the whole visible range as cached.
                visTileX1 = firstCol;
                visTileX2 = lastCol;
                visTileY1 = firstRow;
                visTileY2 = lastRow;
                drawTiles(backGraphics, visTileX1, visTileY1, visTileX2, visTileY2, true, 0, 0);
                redrawAll = false;
            } else {
                if (firstCol == visTileX1 && lastCol == visTileX2) {
                    // Horizontal unchanged
                } else {
                    // When the view moved right, the newly exposed columns from the old right edge
                    // plus one are drawn; otherwise the columns left of the old left edge are
                    // drawn.
                    if (lastCol > visTileX2) {
                        drawTiles(backGraphics, visTileX2 + 1, firstRow, lastCol, lastRow, true, 0, 0);
                    } else {
                        drawTiles(backGraphics, firstCol, firstRow, visTileX1 - 1, lastRow, true, 0, 0);
                    }
                    visTileX1 = firstCol;
                    visTileX2 = lastCol;
                }
                if (firstRow == visTileY1 && lastRow == visTileY2) {
                    // Vertical unchanged
                } else {
                    // Same for rows, drawn across the new column range.
                    if (lastRow > visTileY2) {
                        drawTiles(backGraphics, firstCol, visTileY2 + 1, lastCol, lastRow, true, 0, 0);
                    } else {
                        drawTiles(backGraphics, firstCol, firstRow, lastCol, visTileY1 - 1, true, 0, 0);
                    }
                    visTileY1 = firstRow;
                    visTileY2 = lastRow;
                }
            }

            // Draw from the wrapping buffer to screen
            int bufferX1 = camX % bufferW;
            int bufferY1 = camY % bufferH;
            int bufferX2 = (camX + viewW) % bufferW;
            int bufferY2 = (camY + viewH) % bufferH;

            if (bufferX2 > bufferX1) {
                if (bufferY2 > bufferY1) {
                    drawBufferRegion(g, backBuffer, bufferW, bufferH, bufferX1, bufferY1, viewW, viewH, 0, shakeOffsetX, 0 + shakeOffsetY, 0);
                } else {
                    drawBufferRegion(g, backBuffer, bufferW, bufferH, bufferX1, bufferY1, viewW, viewH - bufferY2, 0, shakeOffsetX, 0 + shakeOffsetY, 0);
                    drawBufferRegion(g, backBuffer, bufferW, bufferH, bufferX1, 0, viewW, bufferY2, 0, shakeOffsetX, 0 + viewH - bufferY2 + shakeOffsetY, 0);
                }
            } else if (bufferY2 > bufferY1) {
                // Example of a horizontal wrap: bufferW 192 and camX 150 give x1 150 and x2 (150 +
                // 176) % 192 = 134, so 42 px come from the right end of the buffer and 134 px from
                // its start, drawn at screen x 42.
                drawBufferRegion(g, backBuffer, bufferW, bufferH, bufferX1, bufferY1, viewW - bufferX2, viewH, 0, shakeOffsetX, 0 + shakeOffsetY, 0);
                drawBufferRegion(g, backBuffer, bufferW, bufferH, 0, bufferY1, bufferX2, viewH, 0, shakeOffsetX + viewW - bufferX2, 0 + shakeOffsetY, 0);
            } else {
                drawBufferRegion(g, backBuffer, bufferW, bufferH, bufferX1, bufferY1, viewW - bufferX2, viewH - bufferY2, 0, shakeOffsetX, 0 + shakeOffsetY, 0);
                drawBufferRegion(g, backBuffer, bufferW, bufferH, bufferX1, 0, viewW - bufferX2, bufferY2, 0, shakeOffsetX, 0 + viewH - bufferY2 + shakeOffsetY, 0);
                drawBufferRegion(g, backBuffer, bufferW, bufferH, 0, bufferY1, bufferX2, viewH - bufferY2, 0, shakeOffsetX + viewW - bufferX2, 0 + shakeOffsetY, 0);
                drawBufferRegion(g, backBuffer, bufferW, bufferH, 0, 0, bufferX2, bufferY2, 0, shakeOffsetX + viewW - bufferX2, 0 + viewH - bufferY2 + shakeOffsetY, 0);
            }
        } else {
            // Render directly to screen
            fillScreen(g, 0);
            // Without a buffer every visible tile is drawn each frame, relative to the camera and
            // the shake offset.
            drawTiles(g, firstCol, firstRow, lastCol, lastRow, false, camX + shakeOffsetX, camY + shakeOffsetY);
        }

        // Handle map transition effects
        if (transitionMode != 0) {
            if (transitionMode == 1) {
                // Horizontal slide
                g.drawImage(backBuffer, (dropOffset -= 14), 0, 0);
                g.drawImage(backBuffer, dropOffset + 176, 0, 0);
                if (dropOffset + 176 < 0) {
                    dropOffset = 0;
                }
            } else if (transitionMode == 2) {
                // Vertical slide down
                dropSpeed++;
                if (dropSpeed > 16) {
                    dropSpeed = 16;
                }
                dropOffset += dropSpeed;
                g.drawImage(backBuffer, 0, dropOffset - 208, 0);
                g.drawImage(backBuffer, 0, dropOffset, 0);
                if (dropOffset >= 208) {
                    dropOffset = 0;
                }
            } else if (transitionMode == 4) {
                // Vertical slide up
                dropSpeed++;
                if (dropSpeed > 16) {
                    dropSpeed = 16;
                }
                dropOffset += dropSpeed;
                g.drawImage(backBuffer, 0, -dropOffset, 0);
                g.drawImage(backBuffer, 0, -dropOffset + 208, 0);
                if (dropOffset >= 208) {
                    dropOffset = 0;
                }
            } else if (transitionMode == 3) {
                // Decelerating vertical slide
                dropSpeed--;
                if (dropSpeed < 0) {
                    dropSpeed = 0;
                }
                dropOffset += dropSpeed;
                g.drawImage(backBuffer, 0, dropOffset - 208, 0);
                g.drawImage(backBuffer, 0, dropOffset, 0);
            }
        }
        // Restores the clip that the blits may have changed.
        g.setClip(0, 0, clipW, clipH);
    }

    /**
     * Draw tile portion of map
     */
    private static void drawTiles(Graphics g, int x1, int y1, int x2, int y2, boolean toBuffer, int originX, int originY) {
        g.setColor(0);
        if (toBuffer) {
            for (int j = y1; j <= y2; j++) {
                // The row and column wrap at the buffer size, so a cell always lands in the same
                // buffer spot.
                int bufferY = (j % bufferTileRows) << tileShiftY;
                for (int i = x1; i <= x2; i++) {
                    int bufferX = (i % bufferTileCols) << tileShiftX;
                    if (bufferX > bufferW) {
                        bufferX = bufferW;
                    }

                    // Main layer
                    short tileVal = mapCells[0][j][i];
                    // Cell value 0 gives tile -1, which on layer 0 fills the cell black using the
                    // colour set at the top.
                    int tileIdx = (tileVal & 4095) - 1;
                    int tileFlip = (tileVal & 61440) >> 12;
                    int tileX = (tileIdx % tileSheetCols[0]) << tileShiftX;
                    int tileY = (tileIdx / tileSheetCols[0]) << tileShiftY;

                    if (tileIdx >= 0) {
                        drawTileDirect(backDirect, backGraphics, tileSheets[0], tileSheets[0].getWidth(), tileSheets[0].getHeight(), tileX, tileY, tileWidth, tileHeight, tileFlip, bufferX, bufferY, 0);
                    } else {
                        g.fillRect(bufferX, bufferY, tileWidth, tileHeight);
                    }

                    // Overlay layer
                    tileVal = mapCells[1][j][i];
                    // Layer 1 is drawn over layer 0, and an empty cell there leaves layer 0
                    // visible.
                    tileIdx = (tileVal & 4095) - 1;
                    tileFlip = (tileVal & 61440) >> 12;
                    tileX = (tileIdx % tileSheetCols[1]) << tileShiftX;
                    tileY = (tileIdx / tileSheetCols[1]) << tileShiftY;

                    if (tileIdx >= 0) {
                        drawTileDirect(backDirect, backGraphics, tileSheets[1], tileSheets[1].getWidth(), tileSheets[1].getHeight(), tileX, tileY, tileWidth, tileHeight, tileFlip, bufferX, bufferY, 0);
                    }
                }
            }
        } else {
            // Direct screen rendering
            for (int j = y1; j <= y2; j++) {
                for (int i = x1; i <= x2; i++) {
                    short tileVal = mapCells[0][j][i];
                    int tileIdx = (tileVal & 4095) - 1;
                    int tileFlip = (tileVal & 61440) >> 12;
                    // Direct drawing places tiles relative to originX and originY, the camera plus
                    // the shake offset.
                    int screenX = i * tileWidth - originX;
                    int screenY = j * tileHeight - originY;
                    int tileX = (tileIdx % tileSheetCols[0]) << tileShiftX;
                    int tileY = (tileIdx / tileSheetCols[0]) << tileShiftY;

                    if (tileIdx >= 0) {
                        drawSheetTile(g, tileSheets[0], tileX, tileY, tileWidth, tileHeight, tileFlip, screenX, screenY, 0);
                    }

                    tileVal = mapCells[1][j][i];
                    tileIdx = (tileVal & 4095) - 1;
                    tileFlip = (tileVal & 61440) >> 12;
                    screenX = (i << tileShiftX) - originX;
                    screenY = (j << tileShiftY) - originY;
                    tileX = (tileIdx % tileSheetCols[1]) << tileShiftX;
                    tileY = (tileIdx / tileSheetCols[1]) << tileShiftY;

                    if (tileIdx >= 0) {
                        drawSheetTile(g, tileSheets[1], tileX, tileY, tileWidth, tileHeight, tileFlip, screenX, screenY, 0);
                    }
                }
            }
        }
    }

    /**
     * Save game options to RMS
     */
    private static void saveOptions() {
        try {
            // Store "HJDAoption" holds record 1 as the raw settingValues bytes.
            RecordStore rs = RecordStore.openRecordStore("HJDAoption", true);
            byte[] data = settingValues;
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            // Silent fail
        }
    }

    /**
     * Load game options from RMS
     */
    private static void loadOptions() {
        byte[] data = null;
        try {
            // The store is not created here; without one, settingValues keeps its current values.
            RecordStore rs = RecordStore.openRecordStore("HJDAoption", false);
            data = rs.getRecord(1);
            rs.closeRecordStore();
        } catch (Exception e) {
            // Silent fail
        }
        if (data != null) {
            // Takes the record array itself, so its length becomes the number of setting values.
            settingValues = data;
        }
    }

    /**
     * Save game state to RMS
     */
    private void saveGame(int slot) {
        try {
            // Store "HJDA" + slot holds one record written in this field order; loadGame must read
            // the same order.
            RecordStore rs = RecordStore.openRecordStore("HJDA" + slot, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);

            out.writeUTF(playerName);
            out.writeShort(heroKind);
            out.writeShort(stageNumber);
            out.writeShort(mapIndex);
            System.out.println("save " + mapIndex);
            // The position is stored as shorts, so values outside -32768..32767 do not survive a
            // save.
            out.writeShort(savedPosX);
            out.writeShort(savedPosY);
            // The hero's stats come from Actor.hero, which must exist when saving.
            out.writeInt(Actor.hero.rank);
            out.writeInt(Actor.hero.hp);
            out.writeInt(Actor.hero.energy);
            out.writeInt(Actor.hero.maxHp);
            out.writeInt(Actor.hero.maxEnergy);
            out.writeInt(coins);
            out.writeInt(maxCombo);
            out.writeInt(score);
            out.writeByte(turboLevel);
            out.writeByte(armLevel);
            out.writeByte(energyLevel);
            out.writeByte(ammoCount);
            out.writeByte(wristLevel);
            // Script variables are written with their count, so loadGame reads as many as were
            // saved.
            out.writeShort(scriptVars.length);

            for (int i = 0; i < scriptVars.length; i++) {
                out.writeShort(scriptVars[i]);
            }

            byte[] data = baos.toByteArray();
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
            out.close();
            System.out.println("sFinish");
        } catch (Exception ex) {
            logError(ex, " ");
        }
        // Options are saved together with the game.
        saveOptions();
    }

    /**
     * Load game from RMS
     */
    private void loadGame(int slot) {
        try {
            // Opening without create means a missing save falls through to the catch and changes
            // nothing.
            RecordStore rs = RecordStore.openRecordStore("HJDA" + slot, false);
            byte[] data = rs.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bais);

            playerName = in.readUTF();
            heroKind = in.readShort();
            stageNumber = in.readShort();
            mapIndex = in.readShort();
            savedPosX = in.readShort();
            savedPosY = in.readShort();
            // Hero stats go into the loaded* fields as shorts.
            loadedRank = (short) in.readInt();
            loadedHp = (short) in.readInt();
            loadedEnergy = (short) in.readInt();
            loadedMaxHp = (short) in.readInt();
            loadedMaxEnergy = (short) in.readInt();
            coins = in.readInt();
            maxCombo = in.readInt();
            score = in.readInt();
            turboLevel = in.readByte();
            armLevel = in.readByte();
            energyLevel = in.readByte();
            ammoCount = in.readByte();
            wristLevel = in.readByte();

            short flagCount = in.readShort();
            // Reads as many script variables as the record lists, into the 100-slot array.
            for (int i = 0; i < flagCount; i++) {
                scriptVars[i] = in.readShort();
            }

            rs.closeRecordStore();
            in.close();
            // Drops the archive index that openFrameStream left behind.
            indexData = null;
            System.gc();
            System.out.println("lFinish");
        } catch (Exception ex) {
            logError(ex, "!");
        }
        loadOptions();
    }

    /**
     * Check if save exists
     */
    private void checkSave(int slot) {
        RecordStore rs = null;
        try {
            // Only checks that the store exists, not that it holds a record.
            rs = RecordStore.openRecordStore("HJDA" + slot, false);
            rs.closeRecordStore();
            System.gc();
            hasSaveGame = true;
        } catch (Exception ex) {
            // No save file
        }
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception ex) {
                // Ignore
            }
        }
    }

    /**
     * Get tile index at isometric position
     */
    private static int tileIndexAt(int x, int y) {
        // Picks an isometric cell: the point is tested against the diamond inside its rectangular
        // cell, scaled so |dx| + |dy| <= W * H / 4 means inside.
        int centerX = x / layer2TileW * layer2TileW + layer2TileW / 2;
        int centerY = y / layer2TileH * layer2TileH + layer2TileH / 2;
        int dx = (x - centerX) * layer2TileH / 2;
        int dy = (y - centerY) * layer2TileW / 2;
        int tileResult;
        int row;

        if (Math.abs(dx) + Math.abs(dy) <= layer2TileW * layer2TileH / 4) {
            tileResult = x / layer2TileW;
            // Inside the diamond gives an even row, twice the rectangle row.
            row = y / layer2TileH * 2;
        } else {
            // Outside, the grid is shifted by half a tile and an odd row is used. With 32x16
            // tiles, point (34, 17) has center (48, 24), sum 224 > 128, so shifted (18, 9) gives
            // column 0 and row 1.
            int shiftedX = x - layer2TileW / 2;
            int shiftedY = y - layer2TileH / 2;
            tileResult = shiftedX / layer2TileW;
            row = shiftedY / layer2TileH * 2 + 1;
        }
        // Packs the column into the high 16 bits and the row into the low 16.
        return tileResult << 16 | row;
    }

    /**
     * Get key for cell position
     */
    private static int cellKey(int x, int y) {
        // Packs the cell column and row of a pixel position the same way as tileIndexAt.
        return (x / tileWidth) << 16 | (y / tileHeight);
    }

    /**
     * Convert map position to isometric tile key
     */
    public static int screenTileKey(int x, int y) {
        // Shifts by the map size so positions inside the map give positive values.
        x += mapPixelW;
        y += mapPixelH + (layer2TileH >> 1);
        int halfW = layer2TileW >> 1;
        int temp = x >> 1;
        // The high half counts diagonals by y + x/2 and the low half by y - x/2, both in
        // half-tile-width units, and the two halves are added.
        return ((y + temp) / halfW << 16) + (y - temp) / halfW;
    }

    /**
     * Get tile value at position
     */
    public static int tileAt(int x, int y, int layer, boolean flag, boolean useRaw) {
        // In raw mode x and y are cell coordinates; outside the map returns -1.
        if (useRaw) {
            if (x < 0 || y < 0 || x >= mapCols || y >= mapRows) {
                return -1;
            }
            // Returns the stored value minus one, so an empty cell also gives -1.
            return mapCells[layer][y][x] - 1;
        }

        // Layer 2 takes pixel positions, mapped through the rectangular grid or, when flag is set,
        // the isometric diamond test.
        if (layer == 2) {
            int pos = cellKey(x, y);
            if (flag) {
                pos = tileIndexAt(x, y);
            }
            int iX = (pos & 0xFFFF0000) >> 16;
            int iY = pos & 0xFFFF;
            if (iX < 0 || iY < 0 || iX >= layer2Cols || iY >= layer2Rows) {
                return -1;
            }
            return mapCells[layer][iY][iX] - 1;
        }

        // Normal grid
        int iX = (cellKey(x, y) & 0xFFFF0000) >> 16;
        int iY = cellKey(x, y) & 0xFFFF;
        if (iX < 0 || iY < 0 || iX >= mapCols || iY >= mapRows) {
            return -1;
        }
        return mapCells[layer][iY][iX] - 1;
    }

    /**
     * Sort sprites by depth using merge sort
     */
    private void sortSprites(Actor[] arr, int count) {
        // Recursive merge sort that copies both halves into new arrays each call.
        if (count > 1) {
            Actor[] left = new Actor[count >> 1];
            Actor[] right = new Actor[count - (count >> 1)];
            int i;

            for (i = 0; i < (count >> 1); i++) {
                left[i] = arr[i];
            }
            for (i = count >> 1; i < count; i++) {
                right[i - (count >> 1)] = arr[i];
            }

            sortSprites(left, count >> 1);
            sortSprites(right, count - (count >> 1));
            mergeSprites(arr, left, right, count >> 1, count - (count >> 1));
        }
    }

    /**
     * Merge sort helper
     */
    private void mergeSprites(Actor[] arr, Actor[] left, Actor[] right, int leftLen, int rightLen) {
        int leftIdx = 0;
        int rightIdx = 0;

        for (int i = 0; i < leftLen + rightLen; i++) {
            // Takes from the left on equal groundY, so actors with equal depth keep their
            // draw-list order.
            boolean takeLeft = leftIdx < leftLen && rightIdx < rightLen && compareSprites(left[leftIdx], right[rightIdx]);
            if (takeLeft) {
                arr[i] = left[leftIdx];
                leftIdx++;
            } else if (leftIdx < leftLen && rightIdx < rightLen && !compareSprites(left[leftIdx], right[rightIdx])) {
                arr[i] = right[rightIdx];
                rightIdx++;
            } else if (leftIdx >= leftLen) {
                arr[i] = right[rightIdx];
                rightIdx++;
            } else if (rightIdx >= rightLen) {
                arr[i] = left[leftIdx];
                leftIdx++;
            }
        }
    }

    /**
     * Compare sprite depths
     */
    private static boolean compareSprites(Actor a, Actor b) {
        // Smaller groundY sorts first, so actors lower on screen are drawn later and appear in
        // front.
        return a.groundY <= b.groundY;
    }

    /**
     * Random number in range
     */
    public static int randomInRange(int min, int max) {
        // The unsigned shift makes the value non-negative, and the result covers min to max
        // inclusive, e.g. (3, 5) gives mask % 3 + 3, one of 3, 4 or 5; max must not be below min.
        int mask = random.nextInt() >>> 1;
        return mask % (max + 1 - min) + min;
    }

    /**
     * Absolute value
     */
    public static int absValue(int x) {
        // Integer.MIN_VALUE stays negative, since its negation overflows to itself.
        if (x < 0) {
            x = -x;
        }
        return x;
    }

    /**
     * Load image and tile sheet name tables
     */
    private static void loadImageLists() {
        if (imageNames != null) {
            return;
        }
        int stringLimit = 0;
        DataInputStream dis = openStream(imagePath);
        try {
            // Layout: short count and UTF image names, short count and UTF tile sheet names, short
            // map count, one byte holding layers per map plus one, then one unsigned byte sheet id
            // per layer per map.
            short count = dis.readShort();
            imageNames = new String[count];
            for (int i = 0; i < count; i++) {
                imageNames[i] = dis.readUTF();
                // Cuts each name at its first '.'; the substring needs every name to contain one.
                imageNames[i] = imageNames[i].substring(0, imageNames[i].indexOf(46));
            }
            count = dis.readShort();
            tileSheetNames = new String[count];
            for (int i = 0; i < count; i++) {
                tileSheetNames[i] = dis.readUTF();
                tileSheetNames[i] = tileSheetNames[i].substring(0, tileSheetNames[i].indexOf(46));
                System.out.println(tileSheetNames[i]);
            }
            short numLayers = dis.readShort();
            layerSheets = new short[numLayers][];
            // The stored byte is one more than the number of sheet ids per map.
            int layerLen = dis.readByte() - 1;
            for (int i = 0; i < numLayers; i++) {
                layerSheets[i] = new short[layerLen];
                for (int j = 0; j < layerLen; j++) {
                    layerSheets[i][j] = (short) dis.readUnsignedByte();
                }
            }
        } catch (IOException ex) {
            // Silent fail
        }
        try {
            dis.close();
            indexData = null;
            System.gc();
        } catch (IOException ex) {
            // Silent fail
        }
    }

    /**
     * Stun the enemies; optionally kill kind-3 actors that carry children
     */
    public static void stunEnemies(boolean removeBonuses, boolean keepVisible) {
        for (int i = 0; i < actorTotal; i++) {
            Actor a = actors[i];
            if (a == null || a.spriteDef == null) {
                continue;
            }
            // With removeBonuses, kind-3 actors holding any child in slots 6 to 11 are killed.
            if (removeBonuses && a.kind == 3 && !a.hasFlag(64)) {
                for (int j = 6; j <= 11; j++) {
                    if (a.getChild(j) != null) {
                        a.kill();
                        break;
                    }
                }
            }
            // Stuns only actors whose sheet has bit 4 and that are not flagged 64; actors with
            // flag 256 are skipped unless keepVisible is set.
            if ((a.spriteDef.flags & 4) == 0 || a.hasFlag(64) || ((a.flags & 256) != 0 && !keepVisible)) {
                continue;
            }
            a.stun();
        }
    }

    /**
     * Freeze the enemies: set flag 8
     */
    public static void freezeEnemies() {
        for (int i = 0; i < actorTotal; i++) {
            Actor a = actors[i];
            if (a != null && a.spriteDef != null && (a.spriteDef.flags & 4) != 0) {
                // Flag 8 makes updateGame skip the actor in its kind-0 update pass.
                a.setFlag(8, true);
            }
        }
    }

    /**
     * Unfreeze the enemies: clear flag 8
     */
    public static void unfreezeEnemies() {
        for (int i = 0; i < actorTotal; i++) {
            Actor a = actors[i];
            if (a != null && a.spriteDef != null && (a.spriteDef.flags & 4) != 0) {
                a.setFlag(8, false);
            }
        }
    }

    /**
     * Check if all bosses are dead
     */
    private static boolean allBossesDead() {
        int deadCount = 0;
        for (int i = 0; i < bossList.size; i++) {
            Actor a = (Actor) bossList.get(i);
            if (a.hp <= 0) {
                deadCount++;
            }
        }
        // An empty boss list never counts as all dead.
        return deadCount == bossList.size && deadCount > 0;
    }

    /**
     * Load UI image name table
     */
    private static void loadUiImageNames() {
        if (uiImageNames != null) {
            return;
        }
        // Layout: an unsigned short count, then that many UTF names, each cut at its first '.'.
        DataInputStream dis = openStream("/in");
        try {
            int count = dis.readUnsignedShort();
            uiImageNames = new String[count];
            uiImages = new Image[count];
            for (int i = 0; i < count; i++) {
                uiImageNames[i] = dis.readUTF();
                uiImageNames[i] = uiImageNames[i].substring(0, uiImageNames[i].indexOf(46));
            }
            dis.close();
        } catch (IOException ex) {
            // Silent fail
        } finally {
            try {
                dis.close();
            } catch (IOException ex) {
                // Silent fail
            }
        }
    }

    /**
     * Get sprite image by index
     */
    public static Image getUiImage(int index) {
        // Loads on first use; after a failure the slot stays null and the next call tries again.
        if (uiImages[index] == null) {
            try {
                uiImages[index] = Image.createImage("/" + uiImageNames[index]);
            } catch (IOException ex) {
                logError(ex, "!!! " + uiImageNames[index]);
            }
        }
        return uiImages[index];
    }

    /**
     * Preload images
     */
    private static void preloadImages(int[] indices) {
        for (int i = 0; i < indices.length; i++) {
            getUiImage(indices[i]);
        }
    }

    /**
     * Release images
     */
    private static void releaseImages(int[] indices) {
        for (int i = 0; i < indices.length; i++) {
            // Only drops the cache entries; the images are loaded again on next use.
            uiImages[indices[i]] = null;
        }
    }

    /**
     * Release single image
     */
    public static void releaseImage(int index) {
        uiImages[index] = null;
    }

    /**
     * Main game loop thread
     */
    public final void run() {
        // The first transition goes to the splash without a loading screen.
        setState(1, true, false, false, null);
        while (!quitRequested) {
            try {
                frameStartMillis = System.currentTimeMillis();
                updateState();
                tickState();
                this.repaint();
                this.serviceRepaints();
                long fpsMs = System.currentTimeMillis();
                long frameMs = fpsMs - frameStartMillis;
                // Sleeps the rest of a 22 ms frame, about 45 frames per second; slower frames run
                // at once.
                if (frameMs < 22L) {
                    Thread.sleep(22L - frameMs);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Runs after the loop ends, i.e. after a quit request.
        stopSound(currentSound);
        connection.quit();
    }

    /**
     * Called when app is hidden
     */
    public final void hideNotify() {
        if (!paused) {
            // Hiding pauses the game and stops the music; showNotify does not unpause, so the
            // player leaves the pause with the cancel key.
            paused = true;
        }
        stopSound(currentSound);
    }

    /**
     * Called when app is shown
     */
    public final void showNotify() {
    }

    /**
     * Open stream from resource file
     */
    private static DataInputStream openStream(String filePath) {
        // Loads an absolute resource path; a missing resource makes the first read fail.
        return new DataInputStream(filePath.getClass().getResourceAsStream(filePath));
    }

    /**
     * Open archive stream positioned at a specific entry
     */
    private static DataInputStream openFrameStream(String filePath, int frameIndex) throws Exception {
        // Archive layout: an unsigned short entry count, then 6 bytes per entry (a 4-byte
        // cumulative end offset and a 2-byte alias), then the data.
        DataInputStream dis = new DataInputStream(filePath.getClass().getResourceAsStream(filePath));
        archiveEntryCount = dis.readUnsignedShort();
        indexData = new byte[archiveEntryCount * 6];
        dis.readFully(indexData, 0, archiveEntryCount * 6);
        short valid;
        int offset = 0;
        int pos = frameIndex;

        // Alias -1 means the entry's own data starts at the previous entry's end; entry 0 starts
        // at 0, and end offsets of -1 make it look further back.
        if ((valid = (short) readBigEndian(indexData, pos * 6 + 4, 2)) == -1) {
            offset = pos > 0 ? readBigEndian(indexData, (pos - 1) * 6, 4) : 0;
            int temp = pos - 1;
            while (offset == -1) {
                offset = readBigEndian(indexData, temp * 6, 4);
                pos = temp--;
            }
        } else {
            // Otherwise the alias names an entry whose start offset is used.
            offset = valid > 0 ? readBigEndian(indexData, (valid - 1) * 6, 4) : 0;
            int temp = valid - 1;
            while (offset == -1) {
                offset = readBigEndian(indexData, temp * 6, 4);
                pos = temp--;
            }
        }
        // Skips from the end of the index to the entry, e.g. a previous end offset of 1200 skips
        // 1200 data bytes.
        dis.skip(offset);
        return dis;
    }

    /**
     * Get archive entry size
     */
    private static int frameSize(int index) {
        int offset = 0;
        if (index > 0) {
            offset = readBigEndian(indexData, (index - 1) * 6, 4);
        }
        // Size is this end offset minus the previous one, e.g. ends of 500 and 1200 make entry 1
        // 700 bytes long.
        return readBigEndian(indexData, index * 6, 4) - offset;
    }

    /**
     * Read big-endian bytes as int
     */
    private static int readBigEndian(byte[] arr, int offset, int length) {
        int result = 0;
        for (int i = 0; i < length; i++) {
            result <<= 8;
            // Big-endian: bytes 0x01 0x2C give 300.
            result |= arr[offset + i] & 255;
        }
        return result;
    }

    /**
     * Read short from byte array
     */
    public static short readShortAt(byte[] arr, int offset) {
        // The high byte keeps its sign, so 0xFF 0xFE reads as -2.
        return (short) ((arr[offset] << 8) + (arr[offset + 1] & 255));
    }

    /**
     * Read byte from array
     */
    public static byte readByteAt(byte[] arr, int offset) {
        return arr[offset];
    }

    /**
     * Draw bottom-left icon, frame 1
     */
    public static void drawLeftIcon(Graphics g) {
        // The four corner icons are 18x18 frames of UI image 23 at y 190 plus bgOffset with anchor
        // 20: frames 1 and 3 at the left, 2 and 4 at the right.
        drawSpriteFrame(g, 1, getUiImage(23), 0, bgOffset + 190, 0, 20, 18, 18);
    }

    /**
     * Draw bottom-right icon, frame 2
     */
    private static void drawRightIconAlt(Graphics g) {
        drawSpriteFrame(g, 2, getUiImage(23), 158, bgOffset + 190, 0, 20, 18, 18);
    }

    /**
     * Draw bottom-left icon, frame 3
     */
    private static void drawLeftIconAlt(Graphics g) {
        drawSpriteFrame(g, 3, getUiImage(23), 0, bgOffset + 190, 0, 20, 18, 18);
    }

    /**
     * Draw bottom-right icon, frame 4
     */
    public static void drawRightIcon(Graphics g) {
        drawSpriteFrame(g, 4, getUiImage(23), 158, bgOffset + 190, 0, 20, 18, 18);
    }

    /**
     * Add a widget to the display stack
     */
    public final void addWidget(Sprite widget) {
        if (widget == null) {
            return;
        }
        // A widget equal to one already listed is not added again.
        for (int i = 0; i < widgetCount; i++) {
            if (widget.equals(widgets[i])) {
                return;
            }
        }
        // The array grows four slots at a time.
        if (widgets.length == widgetCount) {
            Sprite[] newWidgets = new Sprite[widgetCount + 4];
            System.arraycopy(widgets, 0, newWidgets, 0, widgetCount);
            widgets = newWidgets;
        }
        // The widget gets a back reference to this canvas.
        widget.screen = this;
        widgets[widgetCount] = widget;
        widgetCount++;
    }

    /**
     * Remove a widget
     */
    public final void removeWidget(Sprite widget) {
        for (int i = 0; i < widgetCount; i++) {
            Sprite w = widgets[i];
            if (w == widget) {
                removeWidgetAt(i);
                return;
            }
        }
    }

    /**
     * Remove widget at index
     */
    private void removeWidgetAt(int index) {
        int shiftCount = widgetCount - 1 - index;
        // Shifts later widgets down to close the gap, keeping their order.
        System.arraycopy(widgets, index + 1, widgets, index, shiftCount);
        widgets[--widgetCount] = null;
    }

    /**
     * Set top widget visibility
     */
    public final void setTopWidget(Sprite widget, boolean keepBg, boolean hideOthers) {
        // Does not reorder the stack; it only changes visibility and keepBackground.
        if (hideOthers) {
            for (int i = 0; i < widgetCount; i++) {
                widgets[i].visible = false;
            }
        }
        widget.visible = true;
        this.keepBackground = keepBg;
    }

    /**
     * Get top widget
     */
    public final Sprite topWidget() {
        if (widgetCount >= 1) {
            // The most recently added widget is the top one.
            return widgets[widgetCount - 1];
        }
        return null;
    }

    /**
     * Draw sprite sheet tile (full parameters)
     */
    private static void drawTileDirect(DirectGraphics dg, Graphics g, Image img, int imgW, int imgH, int srcX, int srcY, int w, int h, int transform, int dstX, int dstY, int anchor) {
        SpriteSheet.drawTile(dg, g, img, imgW, imgH, srcX, srcY, w, h, transform, dstX, dstY, anchor);
    }

    /**
     * Draw a region of an image with given dimensions
     */
    private static void drawBufferRegion(Graphics g, Image img, int imgW, int imgH, int srcX, int srcY, int w, int h, int transform, int dstX, int dstY, int anchor) {
        // Blits from the back buffer, passing the buffer size as the image size.
        drawTileDirect(SpriteSheet.dg, g, img, imgW, imgH, srcX, srcY, w, h, transform, dstX, dstY, anchor);
    }

    /**
     * Draw sprite sheet tile (simplified)
     */
    private static void drawSheetTile(Graphics g, Image img, int srcX, int srcY, int w, int h, int transform, int dstX, int dstY, int anchor) {
        drawTileDirect(SpriteSheet.dg, g, img, img.getWidth(), img.getHeight(), srcX, srcY, w, h, transform, dstX, dstY, anchor);
    }

    /**
     * Draw sprite frame
     */
    private static void drawSpriteFrame(Graphics g, int frame, Image img, int x, int y, int transform, int anchor, int w, int h) {
        // Frame -1 draws nothing.
        if (frame == -1) {
            return;
        }
        // Frames are laid out row by row, e.g. a 76 px wide image with 76x19 frames has one
        // column, so frame 3 comes from y 57.
        int columns = img.getWidth() / w;
        drawSheetTile(g, img, (frame % columns) * w, (frame / columns) * h, w, h, transform, x, y, anchor);
    }

    /**
     * Draw number string
     */
    public static void drawNumber(Graphics g, Image img, String str, String charMap, int x, int y, int charW, int charH, int anchor, int spacing, int minLen) {
        StringBuffer sb = new StringBuffer();
        sb.append(str);
        // Left-pads with zeros, e.g. "42" with minLen 4 becomes "0042".
        for (int i = sb.length(); i < minLen; i++) {
            sb.insert(0, "0");
        }
        str = sb.toString();
        int len = str.length();
        // The anchor width counts every cell plus a single spacing.
        int adjust = SpriteSheet.computeAnchor(anchor, 0, len * charW + spacing, charH);
        int startX = x - ((adjust & 0xFFFF0000) >> 16);
        int startY = y - (adjust & 0xFFFF);

        for (int i = 0; i < len; i++) {
            char c = str.charAt(i);
            int idx = charMap.indexOf(c);
            // Characters not in charMap draw nothing but still move the pen.
            if (idx != -1) {
                drawSheetTile(g, img, idx * charW, 0, charW, charH, 0, startX, startY, 0);
            }
            startX += charW + spacing;
        }
    }

    /**
     * Fill screen with solid color
     */
    public static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, 176, 208);
    }

    /**
     * Clear all input
     */
    public static synchronized void clearKeys() {
        // Keys that were pressed count as released, so isKeyReleased sees them on this frame.
        keyReleasedNow |= keyPressedNow;
        keyPressedNow = 0;
        keyHeld = 0;
        keyRepeatCount = 0;
        keyMask = 0;
        // Empties both rings and their positions; synchronized with pressKey and releaseKey so the
        // event thread cannot write halfway through.
        for (int i = 0; i < 32; i++) {
            inputRing[i] = 0;
            inputHistory[i] = 0;
        }
        ringPos = 0;
        inputReadPos = 0;
        inputWritePos = 0;
        ringActive = false;
    }

    /**
     * Add input to history ring
     */
    private static void recordInput(int input) {
        // Called only from pressKey and releaseKey, which hold the class lock.
        inputHistory[inputWritePos] = input;
        inputWritePos = (inputWritePos + 1) % 32;
    }

    /**
     * Read input from history ring
     */
    private static synchronized int readInput() {
        if (inputWritePos == inputReadPos) {
            // With nothing queued the live key mask is returned, so a held key keeps reading as
            // held.
            return keyMask;
        }
        int input = inputHistory[inputReadPos];
        inputReadPos = (inputReadPos + 1) % 32;
        return input;
    }

    /**
     * Update input state each frame
     */
    private static void updateInput() {
        int input = readInput();
        // Edges against last frame, e.g. keyHeld 4 and input 6 give pressed 2 and released 0.
        keyPressedNow = ~keyHeld & input;
        keyReleasedNow = keyHeld & ~input;
        keyHeld = input;

        // Counts frames since the last recorded press while a sequence is open.
        if (ringActive) {
            keyRepeatCount++;
        }

        if (keyPressedNow != 0) {
            ringActive = true;
            // A press within 6 frames of the previous one is added to inputRing.
            if (keyRepeatCount < 6) {
                inputRing[ringPos] = keyPressedNow;
                ringPos = (ringPos + 1) % 32;
                keyRepeatCount = 0;
                return;
            }
            keyRepeatCount = 0;
            return;
        }

        // Six frames without a press close the sequence and clear the ring.
        if (keyRepeatCount >= 6) {
            for (int i = 0; i < 32; i++) {
                inputRing[i] = 0;
            }
            keyRepeatCount = 0;
            ringPos = 0;
            ringActive = false;
        }
    }

    /**
     * Check if a key is held
     */
    public static boolean isKeyHeld(int key) {
        return (keyHeld & key) != 0;
    }

    /**
     * Check if a key was just pressed
     */
    public static boolean isKeyPressed(int key) {
        return (keyPressedNow & key) != 0;
    }

    /**
     * Check if a key was just released
     */
    public static boolean isKeyReleased(int key) {
        return (keyReleasedNow & key) != 0;
    }

    /**
     * Handle key press event
     */
    public final void keyPressed(int keyCode) {
        // Called on the platform event thread; only the queue is touched here, and the game thread
        // reads it in updateInput.
        pressKey(mapKeyCode(keyCode));
    }

    /**
     * Handle key release event
     */
    public final void keyReleased(int keyCode) {
        releaseKey(mapKeyCode(keyCode));
    }

    /**
     * Set key bit and record to history
     */
    private static synchronized void pressKey(int key) {
        // Records the whole mask after the change, so each queue entry is a full snapshot.
        keyMask |= key;
        recordInput(keyMask);
    }

    /**
     * Clear key bit and record to history
     */
    private static synchronized void releaseKey(int key) {
        keyMask &= ~key;
        recordInput(keyMask);
    }

    /**
     * Map physical key code to game action key
     */
    private int mapKeyCode(int keyCode) {
        int result = 0;
        int gameAction = 0;
        try {
            // An unknown key code can throw here; it is logged and treated as no action.
            gameAction = getGameAction(keyCode);
        } catch (Exception ex) {
            logError(ex, "gmk IllegalArgumentException");
        }
        // Canvas game actions UP, LEFT, RIGHT, DOWN and FIRE map to bits 4, 1, 2, 8 and 16.
        switch (gameAction) {
            case 1:  // UP
                result = 4;
                break;
            case 2:  // LEFT
                result = 1;
                break;
            case 5:  // RIGHT
                result = 2;
                break;
            case 6:  // DOWN
                result = 8;
                break;
            case 8:  // FIRE
                result = 16;
                break;
            default:
                break;
        }
        int abs = Math.abs(keyCode);
        // As written, codes with absolute value 20 or 26 always map to fire, and 5 only when no
        // game action matched.
        if (result == 0 && abs == 5 || abs == 20 || abs == 26) {
            return 16;
        }
        // The two soft-key codes take priority over the number keys below.
        if (abs == keyLeftCode) {
            return 32;
        }
        if (abs == keyRightCode) {
            return 64;
        }
        // Number keys are used only when no game action matched: 2, 4, 6 and 8 act as directions,
        // and 0, 1, 3, 7, 9, * and # get their own bits.
        if (result == 0) {
            switch (keyCode) {
                case 48:  // 0
                    result = 65536;
                    break;
                case 49:  // 1
                    result = 4096;
                    break;
                case 50:  // 2
                    result = 4;
                    break;
                case 51:  // 3
                    result = 8192;
                    break;
                case 52:  // 4
                    result = 1;
                    break;
                case 54:  // 6
                    result = 2;
                    break;
                case 55:  // 7
                    result = 16384;
                    break;
                case 56:  // 8
                    result = 8;
                    break;
                case 57:  // 9
                    result = 32768;
                    break;
                case 42:  // *
                    result = 524288;
                    break;
                case 35:  // #
                    result = 1048576;
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Word wrap text for display
     */
    public static String[] wrapText(String str, Font font, int maxWidth, char escapeChar) {
        ObjectList arr = new ObjectList();
        StringBuffer sb = new StringBuffer();
        int idx;
        // Compares references, so substitution runs whenever playerName is not the default literal
        // itself.
        if (playerName != "\u827e\u4e9a") {
            while (true) {
                idx = str.indexOf("\u827e\u4e9a");
                if (idx == -1) {
                    break;
                }
                sb.append(str.substring(0, idx) + playerName);
                // The default name is two characters long, so the search resumes right after it.
                str = str.substring(idx + 2);
            }
            sb.append(str);
            str = sb.toString();
        }
        int width;
        int startIdx;
        int endIdx;
        try {
            // Appending the break character makes the last line end like every other line.
            str = str + escapeChar;
            int length = str.length();
            width = 0;
            endIdx = 0;
            startIdx = 0;
            while (true) {
                if (startIdx >= length) {
                    break;
                }
                char ch = str.charAt(startIdx);
                boolean isEscape = ch == escapeChar;
                // Tracks where a line may end: a space or comma, the break character, or any wide
                // character.
                if (((ch == ' ' || ch == ',') && isNarrowChar(ch)) || isEscape || !isNarrowChar(ch)) {
                    width = startIdx;
                }
                // Measures from the line start through the current character.
                boolean exceeded = font.stringWidth(str.substring(endIdx, startIdx + 1)) > maxWidth;
                if (exceeded || isEscape) {
                    if (exceeded) {
                        // On overflow the line ends just before the current character, which
                        // starts the next line.
                        width = startIdx;
                    }
                    arr.add(str.substring(endIdx, width));
                    if (isEscape) {
                        // A break character is dropped, so "a^^b" gives "a", "" and "b".
                        endIdx = width + 1;
                    } else {
                        endIdx = width;
                    }
                }
                startIdx++;
            }
        } catch (Exception ex) {
            logError(ex, "subS");
        }
        String[] result = new String[arr.size];
        arr.copyTo(result);
        return result;
    }

    /**
     * Set scroll text parameters
     */
    private void setScrollText(String text, int color, int startY, int w, int h, int scrollSpeed, boolean autoScroll, boolean noScrollbar) {
        textScroll = startY;
        textLines = wrapText(text, font, w, '^');
        textWidth = w;
        textViewHeight = h;
        // The height adds one spare line, so the last line can scroll fully into view.
        textHeight = (textLines.length + 1) * lineHeight;
        scrollStep = scrollSpeed;
        this.autoScroll = autoScroll;
        textColor = color;
        textNoScrollBar = noScrollbar;
    }

    /**
     * Scroll text with the up and down keys
     */
    private void scrollTextByKeys() {
        // Up scrolls one step toward 0 and stops there.
        if (isKeyPressed(4) && textScroll > 0) {
            textScroll -= scrollStep;
            if (textScroll <= 0) {
                textScroll = 0;
            }
            return;
        }
        // Down only scrolls text taller than its box and stops at the last full view.
        if (isKeyPressed(8) && textHeight > textViewHeight) {
            textScroll += scrollStep;
            if (atTextEnd()) {
                textScroll = textHeight - textViewHeight;
            }
        }
    }

    /**
     * Scroll text down (auto-scroll)
     */
    private void scrollTextDown() {
        if (autoScroll) {
            textScroll += scrollStep;
            if (atTextEnd()) {
                textScroll = textHeight - textViewHeight;
            }
        }
    }

    /**
     * Check if at end of scrolling text
     */
    private boolean atTextEnd() {
        return textScroll >= textHeight - textViewHeight;
    }

    /**
     * Draw scrolling text box
     */
    private void drawTextBox(Graphics g, int x, int y) {
        // The thumb is view² / total high, e.g. a 150 px view over 300 px of text gives 75 px.
        int scrollBarHeight = (textViewHeight * textViewHeight) / textHeight;
        // Clips drawing to the box so scrolled lines outside it are hidden.
        g.setClip(x, y, textWidth, textViewHeight);
        g.setColor(textColor);
        for (int i = 0; i < textLines.length; i++) {
            int offsetY = y + -textScroll + i * lineHeight;
            g.drawString(textLines[i], x, offsetY, 0);
        }
        if (textHeight > textViewHeight && !textNoScrollBar) {
            g.setColor(9605778);
            g.fillRect(x + textWidth - 2, y, 1, textViewHeight + 1);
            g.setColor(2257151);
            // The thumb's top follows the scroll offset in proportion, e.g. offset 150 of 300 puts
            // it 75 px down.
            g.fillRect(x + textWidth - 2, y + (textViewHeight * textScroll) / textHeight, 1, scrollBarHeight);
        }
        // Resets the clip to the full screen.
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Log error with tag
     */
    private static void logError(Exception ex, String tag) {
        System.out.println("error !!!" + tag);
        ex.printStackTrace();
    }

    /**
     * Handle pointer (touch) press
     */
    public final void pointerPressed(int x, int y) {
    }

    /**
     * Handle pointer (touch) release
     */
    public final void pointerReleased(int x, int y) {
        // Releasing the pointer releases every held key.
        releaseKey(keyMask);
    }

    /**
     * Load the bitmap font: character list, glyph size and glyph bits
     */
    private static void loadFont(String filePath) throws Exception {
        DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream(filePath));
        String name;
        // Layout: a UTF list of the characters the font covers, a byte glyph size, an int data
        // length, then the glyph bits.
        name = dis.readUTF();
        glyphSize = dis.readByte();
        // The glyph size sets the line spacing and the wide width, and half of it the narrow
        // width.
        lineSpacing = glyphSize;
        wideCharWidth = glyphSize;
        narrowCharWidth = glyphSize / 2;
        int dataLen = dis.readInt();
        byte[] binData = new byte[dataLen];
        dis.readFully(binData);
        dis.close();
        glyphChars = name;
        glyphData = binData;
    }

    /**
     * Draw text with alignment
     */
    public static void drawText(Graphics g, String text, int x, int y, int anchor) {
        drawStyledText(g, text, x, y, anchor, false, false);
    }

    /**
     * Draw text with options
     */
    private static void drawStyledText(Graphics g, String text, int x, int y, int anchor, boolean rainbow, boolean loop) {
        // Anchor 0 draws from the given point; any other anchor is resolved against the measured
        // width and lineHeight.
        if (anchor != 0) {
            int adjust = SpriteSheet.computeAnchor(anchor, 0, textWidth(text), lineHeight);
            x -= (adjust >> 16) & 0xFFFF;
            y -= (short) (adjust & 0xFFFF);
        }
        char c;
        int i;
        if (rainbow) {
            for (i = 0; i < text.length(); i++) {
                c = text.charAt(i);
                boolean isNarrow = isNarrowChar(c);
                // In gradient mode wide glyphs are moved 2 px down.
                if (drawWaveChar(g, c, x, y + (isNarrow ? 0 : 2))) {
                    // Glyphs advance by the narrow or wide width, and characters without a glyph
                    // by their system font width.
                    x += isNarrow ? narrowCharWidth : wideCharWidth;
                } else {
                    x += font.charWidth(c);
                }
            }
            if (loop) {
                // Advancing the phase after each call moves the gradient one colour per frame.
                rainbowPhase++;
                if (rainbowPhase >= rainbowCount) {
                    rainbowPhase = 0;
                }
            }
        } else {
            for (i = 0; i < text.length(); i++) {
                c = text.charAt(i);
                boolean isNarrow = isNarrowChar(c);
                if (drawGlyph(g, c, x, y)) {
                    x += isNarrow ? narrowCharWidth : wideCharWidth;
                } else {
                    x += font.charWidth(c);
                }
            }
        }
    }

    /**
     * True for characters below U+00FF, which use the narrow glyph width
     */
    private static boolean isNarrowChar(char ch) {
        // Treats every character below 255 as narrow, e.g. Latin letters and digits.
        return ch < 255;
    }

    /**
     * Calculate text width
     */
    private static int textWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Characters without a glyph are measured with the system font.
            if (glyphChars.indexOf(ch) == -1) {
                width += font.charWidth(ch);
            } else if (isNarrowChar(ch)) {
                width += narrowCharWidth;
            } else {
                width += wideCharWidth;
            }
        }
        return width;
    }

    /**
     * Draw a single character using glyph data
     */
    private static boolean drawGlyph(Graphics g, char ch, int x, int y) {
        // A glyph's bytes start at its index times two bytes per row times lineSpacing rows; a
        // missing glyph gives a negative offset and is drawn with the system font instead.
        int offset = glyphChars.indexOf(ch) * (lineSpacing << 1);
        if (offset < 0) {
            g.drawChar(ch, x, y, 0);
            return false;
        }
        int destY = y;
        for (int row = 0; row < lineSpacing; row++) {
            int destX = x;
            for (int col = 0; col < lineSpacing; col++) {
                boolean pixel = true;
                // Columns 0 to 7 come from the row's first byte, most significant bit first, and
                // columns 8 to 15 from the second, so glyphs are at most 16 px wide.
                if (col < 8) {
                    pixel = ((1 << 7 - col) & glyphData[offset + (row << 1)]) != 0;
                } else {
                    pixel = ((1 << 15 - col) & glyphData[offset + (row << 1) + 1]) != 0;
                }
                if (pixel) {
                    // Each set bit is plotted as a one-pixel line.
                    g.drawLine(destX, destY, destX, destY);
                }
                destX++;
            }
            destY++;
        }
        return true;
    }

    /**
     * Draw character with color gradient effect
     */
    private static boolean drawWaveChar(Graphics g, char ch, int x, int y) {
        int offset = glyphChars.indexOf(ch) * (lineSpacing << 1);
        if (offset < 0) {
            g.drawChar(ch, x, y, 0);
            return false;
        }
        for (int row = 0; row < lineSpacing; row++) {
            for (int col = 0; col < lineSpacing; col++) {
                boolean pixel = true;
                if (col < 8) {
                    pixel = ((1 << 7 - col) & glyphData[offset + (row << 1)]) != 0;
                } else {
                    pixel = ((1 << 15 - col) & glyphData[offset + (row << 1) + 1]) != 0;
                }
                if (pixel) {
                    // Each glyph row takes its own colour, shifted by rainbowPhase; e.g. phase 3
                    // gives row 0 colour 3, and the index wraps after 12.
                    g.setColor(rainbowColors[(row + rainbowPhase) % 12]);
                    g.drawLine(col + x, row + y, col + x, row + y);
                }
            }
        }
        return true;
    }
}
