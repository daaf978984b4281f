/*
 * Runs a grid-based building game on a full-screen canvas, with its state kept in static fields
 * shared with GameMidlet. A thread loop calls update under a shared lock, repaints, then sleeps
 * out the rest of a 100 ms frame. Key events take the same lock and go to the popup, menu, map or
 * summary handlers according to the state. During play, updateGame counts down each object's
 * income cycle, pays income from the item tables, wears down condition, runs repairs and bonuses,
 * and ends the level on reaching the score goal or the time limit. Calls must come in order:
 * loadTables before the build menus, loadResources before initLevel, createObjects before
 * addObject, and loadGame before restoreObjects, which reads the same stream on.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GameCanvas extends Canvas implements Runnable
{
    /**
     * Milliseconds per frame: the target length of each loop pass and what playTime grows by. It
     * also turns frames into seconds on the HUD, so 50 frames left shows 50 * 100 / 1000 = 5.
     */
    static final int FRAME_TIME = 100;
    /**
     * Pixel size of a map cell. The 11-cell map is 176 pixels wide, the default screen width, so
     * on such a screen the map starts at x 0.
     */
    static final int TILE = 16;
    /**
     * Cells are indexed y * MAP_W + x in ground.
     */
    static final int MAP_W = 11;
    static final int MAP_H = 11;
    /**
     * Height of the top strip that holds money, time and score; the map is drawn below it.
     */
    static final int HUD_H = 16;
    /**
     * Raw key codes compared directly with keyCode for the two soft keys and back.
     */
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int KEY_BACK = -8;

    /**
     * Guards the shared static state between update on the loop thread and the keyPressed, paint
     * and pause callbacks.
     */
    static final Object lock = new Object();
    /**
     * The loop in run continues only while this field refers to the thread running it, so
     * replacing or clearing it ends the loop after the current frame.
     */
    static Thread thread;
    /**
     * Defaults only; the constructor and refresh overwrite both with the canvas size.
     */
    static int screenWidth = 176;
    static int screenHeight = 220;
    /**
     * Set by sizeChanged and consumed in update, which waits until the state is not 10 before
     * calling refresh.
     */
    static boolean needsRefresh = false;

    // States: 2 loading, 4 title, 6 placing, 8 popup, 9 next level, 10 playing,
    // 12 game over, 13 level complete, 14 campaign complete
    static int state = -1;
    /**
     * When 0 or more, the state a closing popup goes to in place of popupReturn; popupKey resets
     * it to -1.
     */
    static int nextState = -1;
    /**
     * The state a popup returns to, recorded by setState on entering state 8 from any other state.
     */
    static int popupReturn = 10;

    // The canvas while it loads, with the progress of its bar (0-100)
    static GameCanvas loadingScreen = null;
    /**
     * Drawn as a bar whose filled width is the bar width * progress / 100.
     */
    int progress = 0;

    /**
     * Palette indexed by drawing code: 2 background, 4 to 6 the three ground kinds, 13 the loading
     * bar and sparkles, 16 and 17 the placement preview.
     */
    static int[] colors;
    /**
     * fonts[1] is used by the banner and fonts[2] by popups, the HUD and summaries.
     */
    static Font[] fonts;
    /**
     * Filled from /0.png to /3.png in load; an image that fails to load stays null, and drawSprite
     * then draws nothing for sprites that use it.
     */
    static Image[] images = new Image[4];

    /////////////////////////////////////////////////////////////////////////
    // SPRITES: 0 image, 1 x in it, 2 y in it, 3 width, 4 height,
    //          5 and 6 where the frame is drawn relative to the point given.
    // Each image is a blank placeholder. Rows of SPRITE_RANGES: first and
    // last sprite, then the columns above.
    /////////////////////////////////////////////////////////////////////////
    static final int[][] SPRITE_RANGES = {
        {1, 30, 0, 0, 0, 32, 32, 0, 0}, {57, 72, 0, 0, 0, 32, 32, 0, 0}, {80, 80, 0, 0, 0, 24, 24, 0, 0},
        {89, 89, 2, 0, 0, 24, 24, 0, 0}, {90, 92, 0, 0, 0, 8, 8, 0, 0}, {93, 93, 3, 0, 0, 24, 24, 0, 0},
        {99, 99, 0, 0, 0, 10, 4, 0, 0}, {100, 100, 0, 0, 0, 10, 4, 0, 0}, {104, 104, 0, 0, 0, 8, 20, 0, 0},
        {105, 105, 0, 0, 0, 64, 20, 0, 0}, {106, 106, 0, 0, 0, 40, 16, 0, -16}, {107, 107, 1, 0, 0, 10, 10, 0, 0},
        {108, 108, 0, 0, 0, 6, 6, 0, 0}, {110, 110, 0, 0, 0, 4, 10, 0, 0}, {114, 114, 0, 0, 0, 10, 20, 0, 0},
        {119, 119, 0, 0, 0, 10, 4, 0, 0}
    };
    /**
     * Filled by the static block from SPRITE_RANGES; rows outside every range stay zero, and their
     * zero width makes drawSprite return at once.
     */
    static int[][] spriteInfo = new int[120][7];

    // Text boxes: x, y, width, height, flags, offset x, offset y
    static int[][] textBoxes = new int[17][7];

    // Popups
    static int popupMode = -1;
    /**
     * Text of the open popup, or null when none is shown.
     */
    static String popupText = null;
    /**
     * Until this time popup and summary keys are ignored and the soft key hints are hidden.
     */
    static long softKeyTime = 0L;
    /**
     * Command ids for the popup's soft keys: -1 means none, and 33 is treated as none for both
     * keys and hints.
     */
    static int leftSoftKey = -1;
    static int rightSoftKey = -1;
    /**
     * Vector of String arrays drawn line after line on the summary screens 12 to 14.
     */
    static Vector popupLines = new Vector();

    /////////////////////////////////////////////////////////////////////////
    // ITEMS, one row per level, the levels of one kind in a row
    //
    //    0 - KIND                 7 - INCOME PER CYCLE    13 - REQUIREMENTS INDEX
    //    1 - LEVEL IN ITS CHAIN   8 - CYCLE IN FRAMES     14 - PRICE
    //    2 - TEXT ID              9 - ICON (HIGH 16 BITS) 20 - UPGRADES IT MAY TAKE
    //    3 - CLASS               10 - MOST CONDITION           (a bit at each shift)
    //    4 - WIDTH, 5 - HEIGHT   11 - GROUP (FLAGS)
    //    6 - GROUND (0 sand, 1 fertile bank, 2 river)
    /////////////////////////////////////////////////////////////////////////
    static int[][] itemData = {
        {1, 0, 24, 4, 2, 2, 0, 10, 50, 12 << 16, 200, 0, 0, 0, 200, 0, 0, 0, 0, 0, 1},
        {1, 1, 24, 4, 2, 2, 0, 20, 50, 12 << 16, 200, 0, 0, 0, 900, 0, 0, 0, 0, 0, 1},
        {1, 2, 24, 4, 2, 2, 0, 35, 50, 12 << 16, 200, 0, 0, 0, 2500, 0, 0, 0, 0, 0, 1},
        {3, 0, 13, 0, 1, 1, 1, 6, 40, 13 << 16, 200, 1, 0, 0, 60, 0, 0, 0, 0, 0, 64},
        {3, 1, 13, 0, 1, 1, 1, 12, 40, 13 << 16, 200, 1, 0, 0, 150, 0, 0, 0, 0, 0, 64},
        {3, 2, 13, 0, 1, 1, 1, 20, 40, 13 << 16, 200, 1, 0, 3, 400, 0, 0, 0, 0, 0, 64},
        {6, 0, 5, 0, 1, 1, 0, 4, 40, 14 << 16, 200, 2, 0, 0, 50, 0, 0, 0, 0, 0, 5},
        {6, 1, 6, 0, 1, 1, 0, 10, 40, 15 << 16, 200, 2, 0, 0, 150, 0, 0, 0, 0, 0, 5},
        {6, 2, 14, 0, 1, 1, 0, 22, 40, 16 << 16, 200, 2, 0, 1, 400, 0, 0, 0, 0, 0, 5},
        {10, 0, 23, 11, 2, 2, 0, 0, 50, 17 << 16, 200, 3, 0, 1, 300, 0, 0, 0, 0, 0, 0},
        {10, 1, 23, 11, 2, 2, 0, 0, 50, 17 << 16, 200, 3, 0, 1, 800, 0, 0, 0, 0, 0, 0},
        {10, 2, 11, 11, 2, 2, 0, 0, 50, 18 << 16, 200, 3, 0, 2, 1500, 0, 0, 0, 0, 0, 0},
        {11, 0, 17, 0, 1, 1, 0, 15, 60, 19 << 16, 200, 4, 0, 4, 200, 0, 0, 0, 0, 0, 17},
        {11, 1, 22, 0, 1, 1, 0, 30, 60, 20 << 16, 200, 4, 0, 4, 500, 0, 0, 0, 0, 0, 17},
        {11, 2, 18, 0, 1, 1, 0, 60, 60, 21 << 16, 200, 4, 0, 2, 1200, 0, 0, 0, 0, 0, 17},
        {13, 0, 16, 0, 1, 1, 0, 8, 50, 22 << 16, 200, 5, 0, 5, 120, 0, 0, 0, 0, 0, 17},
        {13, 1, 8, 0, 1, 1, 0, 20, 50, 24 << 16, 200, 5, 0, 5, 350, 0, 0, 0, 0, 0, 17},
        {13, 2, 9, 0, 1, 1, 0, 45, 50, 25 << 16, 200, 5, 0, 2, 900, 0, 0, 0, 0, 0, 17},
        {14, 0, 10, 10, 1, 1, 0, 0, 300, 26 << 16, 200, 6, 0, 3, 400, 0, 0, 0, 0, 0, 0},
        {17, 0, 21, 9, 1, 1, 0, 0, 50, 27 << 16, 200, 7, 0, 3, 250, 0, 0, 0, 0, 0, 0},
        {19, 0, 19, 6, 1, 1, 0, 2, 50, 28 << 16, 200, 8, 0, 0, 100, 0, 0, 0, 0, 0, 1},
        {19, 1, 7, 6, 1, 1, 0, 5, 50, 29 << 16, 200, 8, 0, 1, 300, 0, 0, 0, 0, 0, 1},
        {20, 0, 20, 4, 2, 2, 0, 80, 100, 30 << 16, 200, 9, 0, 2, 1500, 0, 0, 0, 0, 0, 1},
        {20, 1, 20, 4, 2, 2, 0, 150, 100, 30 << 16, 200, 9, 0, 2, 3000, 0, 0, 0, 0, 0, 1},
        {20, 2, 20, 4, 2, 2, 0, 300, 100, 30 << 16, 200, 9, 0, 2, 6000, 0, 0, 0, 0, 0, 1}
    };
    /**
     * Row of the level-0 row of each kind, in table order. With this table it is {0, 3, 6, 9, 12,
     * 15, 18, 19, 20, 22}.
     */
    static int[] itemBase;
    /**
     * Entry 0 holds the number of buildable kinds, and entries 1 onward hold kind indices. It is
     * read at menuCursor + 1, so cursor 0 gives kind 1, row 3.
     */
    static int[] buildList;

    // Per item: pairs {group, number}, met when that group has reached level number - 1
    static int[][][] requirements = {
        {}, {{0, 2}}, {{0, 3}}, {{3, 1}}, {{0, 2}, {1, 1}}, {{2, 2}}
    };

    // UPGRADES, 3 rows (levels) a kind: 0 shift, 1 level, 2 text, 3 icon (high 16 bits), 8 duration, 9 price
    static int[][] upgrades = {
        {0, 0, 31, 23 << 16, 0, 0, 0, 0, 150, 300}, {0, 1, 31, 23 << 16, 0, 0, 0, 0, 250, 600},
        {0, 2, 31, 23 << 16, 0, 0, 0, 0, 350, 900},
        {2, 0, 28, 37 << 16, 0, 0, 0, 0, 150, 200}, {2, 1, 28, 37 << 16, 0, 0, 0, 0, 250, 400},
        {2, 2, 28, 37 << 16, 0, 0, 0, 0, 350, 800},
        {4, 0, 29, 38 << 16, 0, 0, 0, 0, 150, 200}, {4, 1, 29, 38 << 16, 0, 0, 0, 0, 250, 400},
        {4, 2, 29, 38 << 16, 0, 0, 0, 0, 350, 800},
        {6, 0, 30, 39 << 16, 0, 0, 0, 0, 150, 200}, {6, 1, 30, 39 << 16, 0, 0, 0, 0, 250, 400},
        {6, 2, 30, 39 << 16, 0, 0, 0, 0, 350, 800}
    };

    // BONUSES: 0 id, 1 text, 2 icon, 3 percent of the income, 4 duration, 6 price, 7 wait after use, 8 its count
    static int[][] bonuses = {
        {0, 167, 0, 100, 300, 0, 100, 600, 0}, {1, 169, 1, 125, 300, 0, 150, 600, 0},
        {2, 171, 2, 150, 300, 0, 200, 600, 0}, {3, 173, 3, 175, 300, 0, 250, 600, 0},
        {4, 175, 4, 200, 300, 0, 300, 600, 0}, {5, 177, 5, 225, 300, 0, 350, 600, 0},
        {6, 179, 6, 250, 300, 0, 400, 600, 0}, {7, 181, 7, 275, 300, 0, 450, 600, 0},
        {8, 183, 8, 300, 300, 0, 500, 600, 0}, {9, 185, 9, 325, 300, 0, 550, 600, 0},
        {10, 187, 10, 350, 300, 0, 600, 600, 0}, {11, 189, 11, 400, 300, 0, 650, 600, 0}
    };

    // CHARACTERS: 5 wealth (more income in %), 6 wisdom, 7 faith
    static int[][] characters = {
        {0, 0, 0, 0, 0, 5, 9, 3}, {0, 0, 0, 0, 0, 8, 4, 6}, {0, 0, 0, 0, 0, 10, 3, 5},
        {0, 0, 0, 0, 0, 6, 7, 9}, {0, 0, 0, 0, 0, 2, 6, 10}, {0, 0, 0, 0, 0, 4, 10, 7},
        {0, 0, 0, 0, 0, 9, 2, 8}, {0, 0, 0, 0, 0, 7, 5, 2}, {0, 0, 0, 0, 0, 3, 8, 4},
        {0, 0, 0, 0, 0, 6, 3, 9}
    };
    /**
     * Index into characters; column 5 of that row adds its percent to every income.
     */
    static int governor = 0;

    // LEVELS: 0 river column, 1 money, 2 goal (level score), 3 upgrade limits, 4 and 5 the palace
    static final int[][] levels = {
        {2, 600, 1500, 85, 6, 3}, {8, 600, 3000, 170, 2, 5}, {5, 800, 5000, 255, 1, 1}
    };
    /**
     * Lowest total score for each rank; getRank returns the highest rank reached.
     */
    static final int[] RANKS = {0, 300, 800, 1500, 2500, 4000, 6000, 9000};

    // OBJECTS on the map: 1 x, 2 y, 3 w, 4 h, 5 item or -1, 6 frames to its next cycle,
    // 8 upgrades on it, 9 -1, 12 most condition (high 16 bits) and condition,
    // 13 bit 5 repairs running, 20 bonus or -1, 21 its time, 22 0
    static int[][] objects;
    /**
     * A single slot holding the index of the object with a running bonus, or -1 when none runs.
     */
    static int[] activeSlots = {-1};
    /**
     * Ground kind of each cell: 0 sand, 1 bank, 2 river, set by initLevel from the distance to the
     * river column.
     */
    static int[] ground;
    /**
     * Per sparkle: x and y in pixels relative to the map, colour, and frames left (0 means the
     * slot is free).
     */
    static int[][] sparkles = new int[16][4];

    static boolean campaignMode, continueGame, gameRunning, menuOpen, gameOver, gamePaused,
        resourcesLoaded, finalStage, notEnoughMoney, unlockAll, upgradeFinished;
    /**
     * frameCounter counts the frames played in the level against timeLimit; cursorX and cursorY
     * are in cells.
     */
    static int money, level, levelScore, totalScore, timeLimit, savedTime, frameCounter,
        cursorX, cursorY, nextLevel, lastBuilt = -1, upgradeIndex = -1, upgradeTimer = -1;
    static short lastBuiltLevel;
    /**
     * topLevelsReached holds a bit at first row + 2 for each chain taken to level 2; upgradeLevels
     * holds two bits of level at each upgrade shift; unlockedFlags holds a bit at group * 3 +
     * level.
     */
    static long playTime, topLevelsReached, upgradeLevels, upgradeLimits, unlockedFlags;
    /**
     * Index into objects of the object the menus act on, used by levelUp and buyUpgrade.
     */
    static int selectedObject = -1;
    /**
     * While an object is being moved, the very array from objects; canPlace compares it by
     * reference so the object does not block itself.
     */
    static int[] selectedObjectData;
    static int selectedSlot = -1;
    /**
     * Ground kind that a moved object must be placed on, used by canPlace in place of the item's
     * own ground column.
     */
    static int placingGround;

    static int campaignBestScore, timedBestScore, campaignBestRank, timedBestRank;
    static long timedBestTime;

    /**
     * Bit mask of 1 << action for each key held, set in keyPressed and cleared in keyReleased.
     */
    static int heldKeys = 0;
    /**
     * Frames since the last key press; update repeats the cursor move once this passes 3.
     */
    static int heldFrames = 0;

    /**
     * Copies columns 2 to 8 of each range row into every sprite in its range. For example, row
     * {106, 106, 0, 0, 0, 40, 16, 0, -16} gives sprite 106 image 0, a 40 by 16 frame, drawn 16
     * pixels above the point given, so passing screenHeight puts it on the bottom edge.
     */
    static
    {
        for (int r = 0; r < SPRITE_RANGES.length; r++)
            for (int s = SPRITE_RANGES[r][0]; s <= SPRITE_RANGES[r][1]; s++)
                System.arraycopy(SPRITE_RANGES[r], 2, spriteInfo[s], 0, 7);
    }

    /**
     * The midlet argument is not stored here.
     */
    public GameCanvas(GameMidlet midlet)
    {
        // Set before reading the size, because getWidth and getHeight report the area of the
        // current mode.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    //////////////////////////////////////////////////////////////////////
    // the loop
    //////////////////////////////////////////////////////////////////////

    public void run()
    {
        while (thread == Thread.currentThread())
        {
            // Start of the frame, used to sleep only what is left of FRAME_TIME.
            long start = System.currentTimeMillis();
            // Loading runs on this thread and blocks the loop, with its own repaints, until it
            // returns.
            if (loadingScreen != null && isShown())
                load();
            synchronized (lock)
            {
                update();
            }
            // serviceRepaints waits for paint to finish, so drawing time counts in the frame's
            // length.
            repaint();
            serviceRepaints();
            // For example, a 30 ms frame gives a 70 ms wait.
            long wait = FRAME_TIME - (System.currentTimeMillis() - start);
            try
            {
                // At least 10 ms, so that even an overlong frame gives other threads time.
                Thread.sleep(wait > 10 ? wait : 10);
            } catch (InterruptedException e) {}
        }
    }

    // State 2: everything the menus need, with the bar moving
    void load()
    {
        // Language and sound setup fill the first half of the bar.
        progress = 0;
        GameMidlet.loadLangHeader();
        GameMidlet.selectLanguage(System.getProperty("microedition.locale"));
        GameMidlet.initPlayers();
        progress = 50;
        for (int i = 0; i < images.length; i++)
        {
            try
            {
                // Images are named by their index: /0.png, /1.png and so on.
                images[i] = Image.createImage("/" + i + ".png");
            } catch (Exception e) {}
        }
        loadRecords();
        GameMidlet.loadPlatformUrl();
        // Steps the bar from 50 to 100 in five steps of 10, 100 ms apart, about half a second in
        // all.
        while (progress < 100)
        {
            progress += 10;
            repaint();
            try
            {
                Thread.sleep(100);
            } catch (InterruptedException e) {}
        }
        // Clearing loadingScreen under the lock stops run from calling load again and stops paint
        // from drawing the bar.
        synchronized (lock)
        {
            loadingScreen = null;
            GameMidlet.goToMenu(47);
            GameMidlet.menuActive = true;
        }
    }

    static void update()
    {
        // A resize during play is held back until the state leaves 10.
        if (needsRefresh && state != 10)
            GameMidlet.canvas.refresh();
        if (state == 6 || state == 10)
            updateGame();
        // a held arrow key moves the cursor on after a short wait
        if ((state == 6 || state == 10) && !GameMidlet.menuActive && heldKeys != 0 && ++heldFrames > 3)
            moveCursor(heldKeys);
        // Menu 48 is rebuilt each frame; the upgrade timer also counts down while it is open.
        if (GameMidlet.menuActive && GameMidlet.currentMenu == 48)
            GameMidlet.refreshMenu();
        // Each live sparkle loses a frame and rises 2 pixels, so a fresh one with 6 frames rises
        // 12 pixels before it disappears.
        for (int i = 0; i < sparkles.length; i++)
        {
            if (sparkles[i][3] > 0)
            {
                sparkles[i][3]--;
                sparkles[i][1] -= 2;
            }
        }
    }

    static void setState(int newState)
    {
        // Recording only on entry keeps the first return state when one popup opens over another.
        if (newState == 8 && state != 8)
            popupReturn = state;
        // a campaign left for the title is saved to be continued
        if (newState == 4 && state == 10 && campaignMode)
            saveGame();
        // The state changes before the switch, so levelUp, which sets state directly on a shortage
        // of money, overrides the 9 set here.
        state = newState;
        switch (newState)
        {
            case 2:
                // The canvas itself is the loading screen, so run calls load on it while it is
                // shown.
                loadingScreen = GameMidlet.canvas;
                break;
            case 4:
                // The title screen starts from an empty menu stack.
                GameMidlet.menuStack.removeAllElements();
                GameMidlet.goToMenu(0);
                GameMidlet.menuActive = true;
                break;
            case 9:
                levelUp();
                break;
            default:
                break;
        }
    }

    /**
     * Runs on the loop thread from update, where the lock is held.
     */
    void refresh()
    {
        screenWidth = getWidth();
        screenHeight = getHeight();
        needsRefresh = false;
        // Menu items are built again for the new screen size.
        if (GameMidlet.menuActive && GameMidlet.currentMenu >= 0)
            GameMidlet.buildMenuItems((short) GameMidlet.currentMenu);
        repaint();
    }

    /**
     * Only sets a flag; the size is read later, on the loop thread.
     */
    protected void sizeChanged(int w, int h)
    {
        needsRefresh = true;
    }

    /**
     * Stops music at once. During active play with no menu open, it saves the campaign and opens
     * the game menu; updateGame clears gamePaused once no menu is active.
     */
    void pause()
    {
        GameMidlet.stopAllTracks();
        synchronized (lock)
        {
            if (state == 10 && gameRunning && !menuOpen)
            {
                if (campaignMode)
                    saveGame();
                gamePaused = true;
                openGameMenu();
            }
        }
    }

    protected void showNotify()
    {
        GameMidlet.resumeAll();
    }

    //////////////////////////////////////////////////////////////////////
    // keys
    //////////////////////////////////////////////////////////////////////

    static int keyAction(int keyCode)
    {
        // Maps the negative device codes -1 to -5 and the digit keys 2, 8, 4, 6 and 5 to the
        // Canvas action constants, and any other key to 0.
        switch (keyCode)
        {
            case -1:
            case '2':
                return UP;
            case -2:
            case '8':
                return DOWN;
            case -3:
            case '4':
                return LEFT;
            case -4:
            case '6':
                return RIGHT;
            case -5:
            case '5':
                return FIRE;
            default:
                return 0;
        }
    }

    protected void keyPressed(int keyCode)
    {
        synchronized (lock)
        {
            // An unknown key yields action 0, which sets bit 0 of heldKeys; moveCursor ignores
            // that bit.
            int action = keyAction(keyCode);
            heldKeys |= 1 << action;
            heldFrames = 0;
            // Order of routing: an open popup first, then an active menu, then the map, then the
            // level-up text, then the summaries.
            if (state == 8)
                popupKey(keyCode);
            else if (GameMidlet.menuActive && GameMidlet.currentMenu >= 0)
                menuKey(keyCode, action);
            else if (state == 6 || state == 10)
                gameKey(keyCode, action);
            else if (state == 9)
            {
                // Any key closes the level-up text and resumes play.
                popupText = null;
                setState(10);
            }
            else if (state >= 12 && state <= 14)
                summaryKey();
        }
    }

    protected void keyReleased(int keyCode)
    {
        // Not taken under the lock; it only clears this key's bit.
        heldKeys &= ~(1 << keyAction(keyCode));
    }

    static void clearKeys()
    {
        heldKeys = 0;
    }

    static void menuKey(int keyCode, int action)
    {
        int menu = GameMidlet.currentMenu;
        // The left soft key runs the menu's left command if it has one.
        if (keyCode == SOFT_LEFT)
        {
            if (GameMidlet.leftCommand >= 0)
                GameMidlet.handleCommand(GameMidlet.leftCommand);
        } else if (keyCode == SOFT_RIGHT || keyCode == KEY_BACK)
        {
            if (GameMidlet.rightCommand >= 0)
                GameMidlet.handleCommand(GameMidlet.rightCommand);
            else
                GameMidlet.popMenu();
        } else if (action == UP || action == DOWN)
        {
            // In menu 54, up and down step through the levels of the chosen kind.
            if (menu == 54)
                chooseLevel(action == UP ? -1 : 1);
            else if (menu == 49 && action == UP && getBonusCount() > 0 && activeSlots[0] < 0)
            {
                // a blessing for the building, while none runs
                GameMidlet.menuStack.push(new Integer(menu));
                // Pushed in this order: menu id, selected index, scroll position, before menu 51
                // opens.
                GameMidlet.menuStack.push(new Integer(GameMidlet.selectedIndex));
                GameMidlet.menuStack.push(new Integer(GameMidlet.scrollY));
                GameMidlet.goToMenu(51);
            } else if (action == UP)
                GameMidlet.moveUp();
            else
                GameMidlet.moveDown();
        } else if (action == LEFT || action == RIGHT)
        {
            // Left and right act only in menus 48 to 54.
            if (menu >= 48 && menu <= 54)
            {
                if (action == LEFT)
                    GameMidlet.cursorLeft();
                else
                    GameMidlet.cursorRight();
            }
        } else if (action == FIRE)
            GameMidlet.activateItem();
    }

    // Menu 54: choose the level among the available ones
    static void chooseLevel(int step)
    {
        // menuItems holds four entries per row, and entry 2 is the level chosen for that row.
        int slot = GameMidlet.menuCursor * 4 + 2;
        int p = itemBase[buildList[GameMidlet.menuCursor + 1]];
        // Steps from the current level in the given direction to the nearest unlocked level of the
        // chain; if none lies that way, the choice is left unchanged. With the choice at 0 and a
        // step of -1 the loop does not run.
        for (int t = GameMidlet.menuItems[slot] + step; t >= 0 && t < getChainLength(p); t += step)
        {
            if (isUnlocked(getLevelRow(p, t)))
            {
                GameMidlet.menuItems[slot] = (short) t;
                break;
            }
        }
    }

    static void gameKey(int keyCode, int action)
    {
        // Arrows move the cursor both while placing and while playing.
        if (action != 0 && action != FIRE)
            moveCursor(1 << action);
        else if (state == 6)
        {
            if (action == FIRE)
                place();
            else if (keyCode == SOFT_RIGHT || keyCode == KEY_BACK)
            {
                selectedObjectData = null;
                setState(10);
            }
        } else if (action == FIRE)
        {
            GameMidlet.menuStack.removeAllElements();
            GameMidlet.goToMenu(getObjectAt(cursorX, cursorY) >= 0 ? 49 : 54);
            GameMidlet.menuActive = true;
        } else if (keyCode == SOFT_LEFT)
            openGameMenu();
    }

    /**
     * Clamps the cursor to the map; several bits in one mask move it diagonally.
     */
    static void moveCursor(int keys)
    {
        if ((keys & (1 << UP)) != 0 && cursorY > 0)
            cursorY--;
        if ((keys & (1 << DOWN)) != 0 && cursorY < MAP_H - 1)
            cursorY++;
        if ((keys & (1 << LEFT)) != 0 && cursorX > 0)
            cursorX--;
        if ((keys & (1 << RIGHT)) != 0 && cursorX < MAP_W - 1)
            cursorX++;
    }

    static void openGameMenu()
    {
        // Clearing held keys stops an arrow held when the menu opens from moving the cursor after
        // it closes.
        clearKeys();
        GameMidlet.menuStack.removeAllElements();
        GameMidlet.goToMenu(46);
        GameMidlet.menuActive = true;
    }

    static void summaryKey()
    {
        // Presses before the guard time are ignored, so a key held at the end of the level does
        // not skip the summary.
        if (System.currentTimeMillis() <= softKeyTime)
            return;
        if (state == 13)
        {
            // A level won moves on to the next one and runs command 34.
            level++;
            GameMidlet.handleCommand(34);
            return;
        }
        // In the campaign, a new best total is recorded with its rank, and the campaign is reset,
        // deleting its save, whether or not it was a record.
        if (campaignMode)
        {
            if (totalScore > campaignBestScore)
            {
                campaignBestScore = totalScore;
                campaignBestRank = getRank();
            }
            resetCampaign();
        } else if (totalScore > timedBestScore)
        {
            timedBestScore = totalScore;
            timedBestRank = getRank();
            timedBestTime = playTime;
        }
        saveRecords();
        GameMidlet.handleCommand(4);
    }

    //////////////////////////////////////////////////////////////////////
    // popups
    //////////////////////////////////////////////////////////////////////

    static void showPopup(int textId, int leftCmd, int rightCmd)
    {
        showNotice(GameMidlet.getText(textId), leftCmd, rightCmd);
    }

    static void showNotice(String text, int leftCmd, int rightCmd)
    {
        popupText = text;
        leftSoftKey = leftCmd;
        rightSoftKey = rightCmd;
        // Keys are ignored for 300 ms so that a key still down does not close the popup at once.
        softKeyTime = System.currentTimeMillis() + 300L;
        clearKeys();
        // Entering state 8 through setState records where the popup returns to.
        setState(8);
    }

    static void showText(String text)
    {
        showNotice(text, -1, -1);
    }

    static void showDialog(int textId)
    {
        showText(GameMidlet.getText(textId));
    }

    static void clearPopups()
    {
        popupText = null;
        leftSoftKey = -1;
        rightSoftKey = -1;
        // Also drops a pending shortage notice.
        notEnoughMoney = false;
    }

    static void popupKey(int keyCode)
    {
        if (System.currentTimeMillis() <= softKeyTime)
            return;
        // Command 33 counts as no command, the same as a negative one.
        boolean left = leftSoftKey >= 0 && leftSoftKey != 33;
        boolean right = rightSoftKey >= 0 && rightSoftKey != 33;
        int command = -1;
        // If either soft key has a command, only that key closes the popup; if neither has, any
        // key does. With left 5 and right -1, fire is ignored and the left soft key closes and
        // runs command 5.
        if (keyCode == SOFT_LEFT && left)
            command = leftSoftKey;
        else if (keyCode == SOFT_RIGHT && right)
            command = rightSoftKey;
        else if (left || right)
            return;
        clearPopups();
        // Set directly, not through setState, so no title or level-up side effects run on return.
        state = nextState >= 0 ? nextState : popupReturn;
        nextState = -1;
        // The command runs after the state is restored, so it may change the state again.
        if (command >= 0)
            GameMidlet.handleCommand(command);
    }

    static void closeMenu()
    {
        // Clearing currentMenu makes keys and paint skip the menu as well.
        GameMidlet.currentMenu = -1;
        GameMidlet.menuActive = false;
    }

    //////////////////////////////////////////////////////////////////////
    // drawing
    //////////////////////////////////////////////////////////////////////

    protected void paint(Graphics g)
    {
        // Drawing under the lock keeps the frame consistent with update and key handling.
        synchronized (lock)
        {
            g.setClip(0, 0, screenWidth, screenHeight);
            switch (state)
            {
                case 2:
                    drawBackground(g);
                    if (loadingScreen != null)
                    {
                        // A bar 20 pixels in from each side; on a 176-pixel screen it is 136
                        // pixels, and progress 50 fills 68 of them.
                        int w = screenWidth - 40;
                        g.setColor(colors[13]);
                        g.drawRect(20, screenHeight / 2, w, 10);
                        g.fillRect(20, screenHeight / 2, w * loadingScreen.progress / 100, 10);
                    }
                    break;
                case 6:
                case 9:
                case 10:
                    drawGame(g);
                    if (state == 9)
                        drawPopup(g);
                    break;
                case 8:
                    // The game shows behind a popup only when a level is running and the popup
                    // does not return to a summary screen.
                    if (gameRunning && popupReturn != 12 && popupReturn != 13 && popupReturn != 14)
                        drawGame(g);
                    else
                        drawBackground(g);
                    drawPopup(g);
                    break;
                case 12:
                case 13:
                case 14:
                    drawBackground(g);
                    drawPanel(g, 0, 40, screenWidth, screenHeight - 60);
                    g.setColor(colors[1]);
                    // Summary text starts 48 pixels down, each line centred in text box 3 and one
                    // font height below the last.
                    int y = 48;
                    for (int i = 0; i < popupLines.size(); i++)
                    {
                        String[] lines = (String[]) popupLines.elementAt(i);
                        for (int l = 0; l < lines.length; l++)
                        {
                            setTextBoxAligned(3, 0, y, screenWidth, fonts[2].getHeight(), Graphics.HCENTER | Graphics.TOP);
                            drawTextBox(lines[l], 3, fonts[2], g);
                            y += fonts[2].getHeight();
                        }
                    }
                    break;
                default:
                    drawBackground(g);
                    break;
            }
            if (GameMidlet.menuActive && GameMidlet.currentMenu >= 0)
                GameMidlet.paintMenu(g);
        }
    }

    static void drawPopup(Graphics g)
    {
        if (popupText == null)
            return;
        // The box leaves 8 pixels on each side, and the text wraps 4 pixels inside it.
        int w = screenWidth - 16;
        String[] lines = GameMidlet.wrapText(popupText, fonts[2], w - 8, 0);
        int h = lines.length * fonts[2].getHeight() + 8;
        // Mode 1 puts the box under the HUD, at 2 * 16 + 4 = 36; otherwise it is centred
        // vertically.
        int y = popupMode == 1 ? 2 * HUD_H + 4 : (screenHeight - h) / 2;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(colors[14]);
        g.fillRect(8, y, w, h);
        g.setColor(colors[8]);
        g.drawRect(8, y, w, h);
        g.setFont(fonts[2]);
        for (int i = 0; i < lines.length; i++)
            g.drawString(lines[i], screenWidth / 2, y + 4 + i * fonts[2].getHeight(), Graphics.TOP | Graphics.HCENTER);
        // Frames 1 and 2 of sprite 106 mark which soft keys close the popup, shown only once the
        // guard time passes and no menu is open.
        if (System.currentTimeMillis() > softKeyTime && !GameMidlet.menuActive)
        {
            if (leftSoftKey >= 0 && leftSoftKey != 33)
                drawSprite(g, 106, 1, 0, screenHeight);
            if (rightSoftKey >= 0 && rightSoftKey != 33)
                drawSprite(g, 106, 2, screenWidth - spriteInfo[106][3], screenHeight);
        }
    }

    static void drawGame(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(colors[2]);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Centres the map horizontally: a 240-pixel screen gives (240 - 176) / 2 = 32.
        int mapX = (screenWidth - MAP_W * TILE) / 2;
        for (int i = 0; i < MAP_W * MAP_H; i++)
        {
            // Ground kinds 0, 1 and 2 use colours 4, 5 and 6.
            g.setColor(colors[4 + ground[i]]);
            g.fillRect(mapX + i % MAP_W * TILE, HUD_H + i / MAP_W * TILE, TILE, TILE);
        }
        g.setFont(fonts[2]);
        for (int i = 0; i < objects.length; i++)
        {
            int[] o = objects[i];
            // A negative item marks a free slot.
            if (o[5] < 0)
                continue;
            int x = mapX + o[1] * TILE;
            int y = HUD_H + o[2] * TILE;
            g.setColor(colors[7]);
            g.fillRect(x + 1, y + 1, o[3] * TILE - 2, o[4] * TILE - 2);
            // The outline uses colour 18 while repairs are running (bit 0x20 of column 13).
            g.setColor((o[13] & 0x20) != 0 ? colors[18] : colors[8]);
            g.drawRect(x + 1, y + 1, o[3] * TILE - 3, o[4] * TILE - 3);
            g.setColor(colors[11]);
            // The label is the first letter of the item's text and its level counted from 1, so a
            // level-1 row shows that letter followed by 2.
            g.drawString(GameMidlet.getText(itemData[o[5]][2]).substring(0, 1) + (itemData[o[5]][1] + 1), x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
        }
        if (state == 6)
        {
            // The preview covers the item's full size, in colour 16 where it fits and 17 where it
            // does not.
            int row = placingRow();
            g.setColor(canPlace(row, cursorX, cursorY) ? colors[16] : colors[17]);
            g.fillRect(mapX + cursorX * TILE, HUD_H + cursorY * TILE, itemData[row][4] * TILE, itemData[row][5] * TILE);
        }
        g.setColor(colors[9]);
        g.drawRect(mapX + cursorX * TILE, HUD_H + cursorY * TILE, TILE - 1, TILE - 1);
        for (int i = 0; i < sparkles.length; i++)
        {
            if (sparkles[i][3] > 0)
            {
                g.setColor(sparkles[i][2]);
                g.fillRect(mapX + sparkles[i][0], HUD_H + sparkles[i][1], 3, 3);
            }
        }
        // money, time left, score and goal
        g.setColor(colors[10]);
        g.fillRect(0, 0, screenWidth, HUD_H);
        g.setColor(colors[11]);
        g.drawString("" + money, 2, 1, Graphics.TOP | Graphics.LEFT);
        // Time left in whole seconds, from the frames remaining.
        g.drawString(GameMidlet.getText(65543) + " " + (timeLimit - frameCounter) * FRAME_TIME / 1000, screenWidth - 2, 1, Graphics.TOP | Graphics.RIGHT);
        String score = "" + levelScore;
        // In the campaign the score shows with the level's goal, as score/goal.
        if (campaignMode)
            score += "/" + levels[level][2];
        g.drawString(score, screenWidth / 2, 1, Graphics.TOP | Graphics.HCENTER);
        // Frame 0 of sprite 106 marks the soft key that opens the game menu during play.
        if (!GameMidlet.menuActive && state == 10)
            drawSprite(g, 106, 0, 0, screenHeight);
    }

    static void drawBackground(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(colors[2]);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Sprite 105 is centred across the top; frame -1 draws from the sprite's own x in its
        // image.
        drawSprite(g, 105, -1, (screenWidth - spriteInfo[105][3]) / 2, 0);
    }

    static void drawPanel(Graphics g, int x, int y, int w, int h)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(colors[3]);
        g.fillRect(x, y, w, h);
        g.setColor(colors[8]);
        // The outline is drawn one pixel in so it stays inside the filled area.
        g.drawRect(x, y, w - 1, h - 1);
    }

    // The banner atop the slot menus, with the money
    static int drawBanner(Graphics g, int n)
    {
        // Returns the banner height even when g is null, so callers can measure the layout without
        // drawing.
        int h = fonts[1].getHeight() + 4;
        if (g != null)
        {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(colors[10]);
            g.fillRect(0, 0, screenWidth, h);
            g.setColor(colors[11]);
            g.setFont(fonts[1]);
            // The title text id is 65556 plus n, followed by the money.
            g.drawString(GameMidlet.getText(65556 + n) + " - " + money, screenWidth / 2, 2, Graphics.TOP | Graphics.HCENTER);
        }
        return h;
    }

    static void drawSprite(Graphics g, int s, int f, int x, int y)
    {
        int[] info = spriteInfo[s];
        Image image = images[info[0]];
        // The frame height is shortened by both GameMidlet offsets; when nothing is left to draw,
        // it returns.
        int h = info[4] - GameMidlet.offsetX - GameMidlet.offsetY;
        if (g == null || image == null || info[3] <= 0 || h <= 0)
            return;
        int sx = info[1];
        // A frame f above 0 moves right by f widths, wrapping by image width. With width 40 in a
        // 100-pixel image, f = 2 gives 80, and since 80 + 40 > 100 it falls back to 0.
        if (f > 0)
            sx = (sx + f * info[3]) % image.getWidth();
        if (sx + info[3] > image.getWidth())
            sx = 0;
        // The source starts offsetX rows down and the target moves down by the same amount; both
        // sizes are cut to the image size.
        g.drawRegion(image, sx, info[2] + GameMidlet.offsetX, Math.min(info[3], image.getWidth()), Math.min(h, image.getHeight()),
            Sprite.TRANS_NONE, x + info[5], y + info[6] + GameMidlet.offsetX, Graphics.TOP | Graphics.LEFT);
    }

    //////////////////////////////////////////////////////////////////////
    // text boxes
    //////////////////////////////////////////////////////////////////////

    static void setTextBox(int id, int x, int y, int w, int h)
    {
        // Top-left alignment.
        setTextBoxAligned(id, x, y, w, h, Graphics.LEFT | Graphics.TOP);
    }

    static void setTextBoxAligned(int id, int x, int y, int w, int h, int flags)
    {
        int[] box = textBoxes[id];
        box[0] = x;
        box[1] = y;
        box[2] = w;
        box[3] = h;
        box[4] = flags;
    }

    static void setTextBoxOffset(int id, int dx, int dy)
    {
        textBoxes[id][5] = dx;
        textBoxes[id][6] = dy;
    }

    // Flags: the Graphics anchors, 128 a highlight behind the text, 256 one line only
    static void drawTextBox(String text, int id, Font font, Graphics g)
    {
        if (g == null || text == null || text.length() == 0)
            return;
        int[] box = textBoxes[id];
        // Text wraps to the box width.
        String[] lines = GameMidlet.wrapText(text, font, box[2], 0);
        // Flag 256 keeps only the first wrapped line.
        int count = (box[4] & 256) != 0 ? 1 : lines.length;
        int x = box[0] + box[5];
        int y = box[1] + box[6];
        // The highlight spans the box width and is as tall as the lines drawn, but never taller
        // than the box.
        if ((box[4] & 128) != 0)
        {
            int color = g.getColor();
            g.setColor(colors[15]);
            g.fillRect(x, y, box[2], Math.min(box[3], count * font.getHeight()));
            g.setColor(color);
        }
        int anchor = Graphics.TOP | Graphics.LEFT;
        // Of the anchor flags only HCENTER is tested; it centres the text on the box's middle.
        if ((box[4] & Graphics.HCENTER) != 0)
        {
            anchor = Graphics.TOP | Graphics.HCENTER;
            x += box[2] / 2;
        }
        g.setFont(font);
        for (int i = 0; i < count; i++)
            if (lines[i] != null)
                g.drawString(lines[i], x, y + i * font.getHeight(), anchor);
    }

    //////////////////////////////////////////////////////////////////////
    // records and the saved campaign
    //////////////////////////////////////////////////////////////////////

    static void saveRecords()
    {
        // Writes five values to record store 3; the order must match loadRecords. An exception
        // stops the writing but still flushes what was written.
        GameMidlet.resetOutput();
        try
        {
            DataOutputStream out = GameMidlet.outStream;
            out.writeInt(campaignBestScore);
            out.writeInt(campaignBestRank);
            out.writeInt(timedBestScore);
            out.writeInt(timedBestRank);
            out.writeLong(timedBestTime);
        } catch (Exception e) {}
        GameMidlet.flushOutput(3);
    }

    static void loadRecords()
    {
        // Clearing the stream first means that if openInput leaves it null, the first read throws,
        // the exception is caught, and the records keep their current values.
        GameMidlet.inStream = null;
        GameMidlet.openInput(3);
        try
        {
            DataInputStream in = GameMidlet.inStream;
            campaignBestScore = in.readInt();
            campaignBestRank = in.readInt();
            timedBestScore = in.readInt();
            timedBestRank = in.readInt();
            timedBestTime = in.readLong();
        } catch (Exception e) {}
    }

    static boolean hasSavedGame(int store)
    {
        return GameMidlet.recordStoreExists(store);
    }

    static void saveGame()
    {
        // Saves the campaign to store 2: a header of level, money, scores, time, play time,
        // upgrades, upgrade timer and governor, then every cell of every object slot.
        GameMidlet.resetOutput();
        try
        {
            DataOutputStream out = GameMidlet.outStream;
            out.writeInt(level);
            out.writeInt(money);
            out.writeInt(totalScore);
            out.writeInt(levelScore);
            // Stores timeLimit - frameCounter, minus 2750 and minus the price of row 0; loadGame
            // reads this into savedTime.
            out.writeInt(timeLimit - frameCounter - 2750 - itemData[0][14]);
            out.writeLong(playTime);
            out.writeLong(upgradeLevels);
            out.writeLong(topLevelsReached);
            out.writeInt(upgradeIndex);
            out.writeInt(upgradeTimer);
            out.writeInt(governor);
            // 60 slots of 23 ints each follow the header; restoreObjects reads the same number.
            for (int i = 0; i < objects.length; i++)
                for (int c = 0; c < objects[i].length; c++)
                    out.writeInt(objects[i][c]);
        } catch (Exception e) {}
        GameMidlet.flushOutput(2);
    }

    // The saved campaign up to its objects, which restoreObjects reads
    static void loadGame()
    {
        // With no saved store, the reads fail and the caught exception leaves the current values.
        GameMidlet.inStream = null;
        GameMidlet.openInput(2);
        try
        {
            DataInputStream in = GameMidlet.inStream;
            level = in.readInt();
            // initLevel runs as soon as the level is known, so the fields read after it override
            // the money and resets it makes. It needs ground allocated by loadResources first.
            initLevel();
            money = in.readInt();
            totalScore = in.readInt();
            levelScore = in.readInt();
            savedTime = in.readInt();
            playTime = in.readLong();
            upgradeLevels = in.readLong();
            topLevelsReached = in.readLong();
            upgradeIndex = in.readInt();
            upgradeTimer = in.readInt();
            governor = in.readInt();
        } catch (Exception e) {}
    }

    static void restoreObjects()
    {
        // Fresh slots first, so a read that fails part way leaves the rest free.
        createObjects();
        try
        {
            for (int i = 0; i < objects.length; i++)
            {
                for (int c = 0; c < objects[i].length; c++)
                    objects[i][c] = GameMidlet.inStream.readInt();
                // The running bonus slot is rebuilt from the objects; if several carry a bonus,
                // the last one read wins.
                if (objects[i][20] >= 0)
                    activeSlots[0] = i;
            }
        } catch (Exception e) {}
        // Unlocks follow from the restored objects.
        updateFlags();
    }

    //////////////////////////////////////////////////////////////////////
    // the game
    //////////////////////////////////////////////////////////////////////

    static void loadResources()
    {
        // Must run before initLevel, which fills this array.
        ground = new int[MAP_W * MAP_H];
    }

    // The first row of each kind, and the build list (all but the palace)
    static void loadTables()
    {
        // Collects each row whose level is 0, meaning the first row of each kind.
        Vector bases = new Vector();
        for (int i = 0; i < itemData.length; i++)
            if (itemData[i][1] == 0)
                bases.addElement(new Integer(i));
        itemBase = new int[bases.size()];
        buildList = new int[bases.size()];
        // Entry 0 holds the count minus one, the number of buildable kinds; it is never used as a
        // kind index.
        buildList[0] = bases.size() - 1;
        for (int i = 0; i < itemBase.length; i++)
        {
            itemBase[i] = ((Integer) bases.elementAt(i)).intValue();
            if (i > 0)
                buildList[i] = i;
        }
    }

    static void resetGame()
    {
        // The timed mode always plays level 0.
        if (!campaignMode)
            level = 0;
        // The total score carries across campaign levels and resets only when starting from level
        // 0.
        if (level == 0)
            totalScore = 0;
        levelScore = 0;
        upgradeLevels = 0L;
        topLevelsReached = 0L;
        nextLevel = 0;
        gameOver = false;
        nextState = -1;
    }

    static void resetCampaign()
    {
        level = 0;
        // Deleting store 2 removes the campaign save, so a later load finds no saved game.
        GameMidlet.deleteRecordStore(2);
    }

    static void initLevel()
    {
        int[] l = levels[level];
        money = l[1];
        upgradeLimits = l[3];
        // finalStage is true only on the last level of the campaign; startLevel picks its music
        // from it.
        finalStage = campaignMode && level == levels.length - 1;
        for (int i = 0; i < MAP_W * MAP_H; i++)
        {
            // Ground by distance from the river column: 0 is river, 1 is bank, farther is sand.
            // With the river at column 2, columns 1 and 3 are bank.
            int d = Math.abs(i % MAP_W - l[0]);
            ground[i] = d == 0 ? 2 : d == 1 ? 1 : 0;
        }
        // The cursor starts at cell (5, 5).
        cursorX = MAP_W / 2;
        cursorY = MAP_H / 2;
        upgradeIndex = -1;
        upgradeTimer = -1;
        activeSlots[0] = -1;
        selectedObject = -1;
        selectedObjectData = null;
        lastBuilt = -1;
        // Every bonus wait counter starts at 0, so bonuses can be used again.
        for (int i = 0; i < bonuses.length; i++)
            bonuses[i][8] = 0;
    }

    static void createObjects()
    {
        // 60 slots of 23 columns each; this also caps how many objects the map can hold.
        objects = new int[60][23];
        for (int i = 0; i < objects.length; i++)
        {
            // -1 in column 5 marks a free slot and -1 in column 20 means no bonus.
            objects[i][5] = -1;
            objects[i][20] = -1;
        }
    }

    // The first objects of the level: the palace, a hut and a field by the river
    static void placeObjects()
    {
        int[] l = levels[level];
        // No placement checks run here; the palace goes at the level's columns 4 and 5, the hut
        // two cells to its right, and the field on the bank just right of the river in the top
        // row.
        addObject(0, l[4], l[5]);
        addObject(6, l[4] + 2, l[5]);
        addObject(3, l[0] + 1, 0);
    }

    // The governor of the level: his wealth adds to the income
    static void initCharacters()
    {
        // Picked at random from the ten characters for each new level.
        governor = GameMidlet.randomInt(characters.length);
    }

    static void startLevel()
    {
        gameRunning = true;
        frameCounter = 0;
        // The last campaign stage picks from tracks 4 to 5, other levels from 2 to 3.
        GameMidlet.startPlaylist(finalStage ? GameMidlet.randomRange(4, 5) : GameMidlet.randomRange(2, 3));
        // A campaign saves at the start of each level.
        if (campaignMode)
            saveGame();
    }

    static int addObject(int row, int x, int y)
    {
        // Uses the first free slot; returns -1 when all 60 are in use.
        for (int i = 0; i < objects.length; i++)
        {
            int[] o = objects[i];
            if (o[5] < 0)
            {
                int[] d = itemData[row];
                o[1] = x;
                o[2] = y;
                o[3] = d[4];
                o[4] = d[5];
                o[5] = row;
                // The first cycle waits its full length in frames.
                o[6] = d[8];
                o[8] = 0;
                o[9] = -1;
                // Both halves start at the most condition: with 200, o[12] is 200 << 16 | 200.
                o[12] = (d[10] << 16) | d[10];
                o[13] = 0;
                o[20] = -1;
                o[21] = 0;
                o[22] = 0;
                // Unlocks depend on the objects present, so they are recomputed on each change.
                updateFlags();
                return i;
            }
        }
        return -1;
    }

    static void removeObjectAt(int x, int y)
    {
        // Removes whichever object covers the cell, not only one whose corner is there.
        int id = getObjectAt(x, y);
        if (id >= 0)
        {
            objects[id][5] = -1;
            objects[id][20] = -1;
            // Frees the bonus slot if it pointed at this object.
            if (activeSlots[0] == id)
                activeSlots[0] = -1;
            updateFlags();
        }
    }

    static void updateGame()
    {
        // A pending shortage opens its notice on the loop thread, and the rest of the frame is
        // skipped.
        if (notEnoughMoney)
        {
            notEnoughMoney = false;
            showText(GameMidlet.getText(65541));
            return;
        }
        if (!GameMidlet.menuActive)
            gamePaused = false;
        // A finished upgrade writes its level plus 1 into the two bits at its shift; upgrade {2,
        // 1, ...} sets bits 2 and 3 to 2.
        if (upgradeTimer == 0)
        {
            int[] u = upgrades[upgradeIndex];
            upgradeLevels = upgradeLevels & ~(3L << u[0]) | ((long) (u[1] + 1) << u[0]);
            upgradeTimer = -1;
            upgradeIndex = -1;
            upgradeFinished = true;
        } else if (upgradeTimer > 0 && (!GameMidlet.menuActive || GameMidlet.currentMenu == 48))
            upgradeTimer--;
        // With any menu open, time, income and bonuses stand still.
        if (GameMidlet.menuActive)
            return;

        frameCounter++;
        playTime += FRAME_TIME;
        // Bonus wait counters count down once per frame.
        for (int i = 0; i < bonuses.length; i++)
            if (bonuses[i][8] > 0)
                bonuses[i][8]--;
        for (int i = 0; i < objects.length; i++)
        {
            int[] o = objects[i];
            if (o[5] < 0)
                continue;
            int[] d = itemData[o[5]];
            // A bonus ends once its duration has passed; 300 frames is 30 seconds.
            if (o[20] >= 0 && ++o[21] >= bonuses[o[20]][4])
            {
                o[20] = -1;
                o[21] = 0;
                if (activeSlots[0] == i)
                    activeSlots[0] = -1;
            }
            // Counts down to the next cycle. Rows with no income never restart the cycle, so for
            // them the countdown stops at 0.
            if (o[6] > 0)
                o[6]--;
            else if (d[7] > 0)
            {
                o[6] = d[8];
                int condition = o[12] & 0xFFFF;
                int most = o[12] >>> 16;
                if ((o[13] & 0x20) != 0)
                {
                    // repairs: the condition comes back at a price, and nothing is earned
                    if (addMoney(-Math.max(1, d[14] / 50)))
                        condition = Math.min(most, condition + most / 10);
                    // Repairs end once the condition is full again.
                    if (condition == most)
                        o[13] &= ~0x20;
                } else
                {
                    earn(o, income(o));
                    // Condition drops by 1 each cycle down to 0, except for class 6 items.
                    if (condition > 0 && d[3] != 6)
                        condition--;
                }
                o[12] = (most << 16) | condition;
            }
        }

        // The campaign goal is checked before the time limit, so reaching it on the last frame
        // still wins.
        if (campaignMode && levelScore >= levels[level][2])
        {
            gameRunning = false;
            // On the last level, commands 28 and 39 end the campaign; otherwise command 32 leads
            // to the next level.
            if (level + 1 >= levels.length)
            {
                GameMidlet.handleCommand(28);
                GameMidlet.handleCommand(39);
            } else
                GameMidlet.handleCommand(32);
            // The summary ignores keys for 500 ms.
            softKeyTime = System.currentTimeMillis() + 500L;
        } else if (frameCounter >= timeLimit)
        {
            gameRunning = false;
            if (campaignMode)
            {
                GameMidlet.handleCommand(42);
                GameMidlet.handleCommand(36);
            } else
                GameMidlet.handleCommand(47);
            softKeyTime = System.currentTimeMillis() + 500L;
        }
    }

    // What an object earns in one cycle
    static int income(int[] o)
    {
        int[] d = itemData[o[5]];
        // Percent starts at 100, adds 25 for each level in the object's own bits 0 and 1, and adds
        // the governor's wealth.
        int percent = 100 + 25 * (o[8] & 3) + characters[governor][5];
        // Global upgrades at shifts 2, 4 and 6 add 10 percent per level, only for items whose
        // column 20 has the bit at that shift; the first upgrade kind is counted through the
        // object's own bits above.
        for (int u = 3; u < upgrades.length; u += 3)
        {
            int shift = upgrades[u][0];
            if (((d[20] >> shift) & 1) == 1)
                percent += 10 * (int) (upgradeLevels >> shift & 3L);
        }
        if (o[20] >= 0)
            percent += bonuses[o[20]][3];
        // Scaled by condition over most condition, with integer division. Row 3 at full condition
        // with wealth 5 gives 6 * 200 * 105 / (200 * 100) = 6.
        return d[7] * (o[12] & 0xFFFF) * percent / ((o[12] >>> 16) * 100);
    }

    static void earn(int[] o, int amount)
    {
        // Zero or negative amounts change nothing and make no sparkle.
        if (amount <= 0)
            return;
        addMoney(amount);
        levelScore += amount;
        totalScore += amount;
        // The sparkle appears in the cell at the object's centre; a 2 by 2 object at (6, 3)
        // sparkles in cell (7, 4).
        spawnSparkle(o[1] + (o[3] >> 1), o[2] + (o[4] >> 1), colors[13]);
    }

    static boolean addMoney(int delta)
    {
        // A change that would make money negative is refused; exactly 0 is allowed.
        if (money + delta < 0)
            return false;
        money += delta;
        return true;
    }

    static void spawnSparkle(int x, int y, int colour)
    {
        // Takes the first free slot of 16; when all are busy, no sparkle appears.
        for (int i = 0; i < sparkles.length; i++)
        {
            if (sparkles[i][3] <= 0)
            {
                // Cell coordinates become pixels relative to the map, at a random spot inside the
                // cell.
                sparkles[i][0] = x * TILE + GameMidlet.randomInt(TILE);
                sparkles[i][1] = y * TILE + GameMidlet.randomInt(TILE);
                sparkles[i][2] = colour;
                sparkles[i][3] = 6;
                return;
            }
        }
    }

    static int getRank()
    {
        int rank = 0;
        // For example, a total score of 1000 passes 300 and 800 but not 1500, giving rank 2.
        while (rank + 1 < RANKS.length && totalScore >= RANKS[rank + 1])
            rank++;
        return rank;
    }

    // One bonus for each obelisk (class 9) on the map
    static int getBonusCount()
    {
        int count = 0;
        for (int i = 0; i < objects.length; i++)
            if (objects[i][5] >= 0 && itemData[objects[i][5]][3] == 9)
                count++;
        // Capped at the number of bonus kinds, 12.
        return Math.min(count, bonuses.length);
    }

    static int getFlagIndex(int group, int number)
    {
        // Three bits per group, one for each level 0 to 2; group 9, level 2 is bit 29.
        return group * 3 + number;
    }

    // What the objects on the map have reached, level by level
    static void updateFlags()
    {
        // Each object sets the bits for its own level and every lower one; row 4 (group 1, level
        // 1) sets bits 3 and 4.
        unlockedFlags = 0L;
        for (int i = 0; i < objects.length; i++)
        {
            int p = objects[i][5];
            if (p >= 0)
                for (int n = 0; n <= itemData[p][1]; n++)
                    unlockedFlags |= 1L << getFlagIndex(itemData[p][11], n);
        }
    }

    static boolean requirementsMet(int item, long flags)
    {
        int[][] r = requirements[itemData[item][13]];
        for (int i = 0; i < r.length; i++)
            if (((flags >> getFlagIndex(r[i][0], r[i][1] - 1)) & 1L) != 1L)
                return false;
        return true;
    }

    static boolean isUnlocked(int item)
    {
        return unlockAll || requirementsMet(item, unlockedFlags);
    }

    static int getChainLength(int item)
    {
        // Steps back by the row's level to the first row of its chain.
        int first = item - itemData[item][1];
        int n = 0;
        // Counts the rows after the first that share its group. Row 13 gives 3, rows 12 to 14; row
        // 18 gives 1, since row 19 has another group.
        while (first + n < itemData.length && itemData[first + n][11] == itemData[first][11])
            n++;
        return n;
    }

    static int getLevelRow(int item, int t)
    {
        // Row of level t in the same chain as item.
        return item - itemData[item][1] + t;
    }

    static int getItemStat(int item, int stat, int object)
    {
        // Returns the table value; the object argument does not change it.
        return itemData[item][stat];
    }

    static int getLevelCount(int textId)
    {
        int n = 0;
        // Counts the rows sharing a text id; id 24 is on rows 0 to 2, so it gives 3.
        for (int i = 0; i < itemData.length; i++)
            if (itemData[i][2] == textId)
                n++;
        return n;
    }

    static int[] getLocation(int item)
    {
        // A one-element array holding the ground kind the item must stand on.
        return new int[] {itemData[item][6]};
    }

    static int getObjectAt(int x, int y)
    {
        // Returns the first object whose rectangle covers the cell, or -1.
        for (int i = 0; i < objects.length; i++)
        {
            int[] o = objects[i];
            if (o[5] >= 0 && x >= o[1] && x < o[1] + o[3] && y >= o[2] && y < o[2] + o[4])
                return i;
        }
        return -1;
    }

    static int getItemAt(int x, int y, boolean any)
    {
        // The item row of the object covering the cell, or -1.
        int id = getObjectAt(x, y);
        return id < 0 ? -1 : objects[id][5];
    }

    // Whether the kind has a level of that number
    static boolean hasLevel(int kind, int number)
    {
        for (int i = 0; i < itemData.length; i++)
            if (itemData[i][0] == kind && itemData[i][1] == number)
                return true;
        return false;
    }

    // The item placed in state 6: the object moved, or the build list's choice
    static int placingRow()
    {
        if (selectedObjectData != null)
            return selectedObjectData[5];
        // The kind under the build menu cursor, plus the level chosen in that row's entry 2.
        return itemBase[buildList[GameMidlet.menuCursor + 1]] + GameMidlet.menuItems[GameMidlet.menuCursor * 4 + 2];
    }

    static boolean canPlace(int row, int x, int y)
    {
        int[] d = itemData[row];
        // The whole footprint must lie inside the map.
        if (x + d[4] > MAP_W || y + d[5] > MAP_H)
            return false;
        for (int tx = x; tx < x + d[4]; tx++)
        {
            for (int ty = y; ty < y + d[5]; ty++)
            {
                int id = getObjectAt(tx, ty);
                // Every cell must be the required ground and must be empty or covered only by the
                // object being moved.
                if (ground[ty * MAP_W + tx] != (selectedObjectData != null ? placingGround : getLocation(row)[0])
                    || (id >= 0 && objects[id] != selectedObjectData))
                    return false;
            }
        }
        return true;
    }

    static void place()
    {
        int row = placingRow();
        if (!canPlace(row, cursorX, cursorY))
            return;
        // Moving only writes the new coordinates; no money changes hands.
        if (selectedObjectData != null)
        {
            selectedObjectData[1] = cursorX;
            selectedObjectData[2] = cursorY;
            selectedObjectData = null;
        } else
        {
            // The price is taken first, and if money is short nothing is built.
            if (!addMoney(-getItemStat(row, 14, -1)))
                return;
            addObject(row, cursorX, cursorY);
            // Remembers the first row of the built chain and the level built.
            lastBuilt = row - itemData[row][1];
            lastBuiltLevel = (short) itemData[row][1];
        }
        // Placing returns to play through setState.
        setState(10);
    }

    // State 9: the object becomes the level chosen in menu 50
    static void levelUp()
    {
        // Upgrades in place: the row, size and condition change, and the slot and position stay
        // the same.
        int[] o = objects[selectedObject];
        int first = o[5] - itemData[o[5]][1];
        int target = first + GameMidlet.menuItems[GameMidlet.menuCursor * 4 + 2];
        // With too little money it sets the shortage flag, which updateGame shows next frame, and
        // returns straight to play.
        if (!addMoney(-getItemStat(target, 14, -1)))
        {
            notEnoughMoney = true;
            state = 10;
            return;
        }
        // The flags before the change let the text list only what this level-up newly unlocks.
        long before = unlockedFlags;
        o[5] = target;
        o[3] = itemData[target][4];
        o[4] = itemData[target][5];
        // Condition resets to the new row's most, full.
        o[12] = (itemData[target][10] << 16) | itemData[target][10];
        // Reaching level 2 sets the bit at first + 2; a chain starting at row 12 sets bit 14.
        if (itemData[target][1] == 2)
            topLevelsReached |= 1L << (first + 2);
        updateFlags();
        // The next-level line is added only if command 12 sets nextLevel above 0.
        nextLevel = 0;
        GameMidlet.handleCommand(12);
        StringBuffer text = new StringBuffer(GameMidlet.getText(itemData[target][2]));
        text.append(' ').append(GameMidlet.getText(65553));
        for (int i = 0; i < itemData.length; i++)
        {
            String name = GameMidlet.getText(itemData[i][2]);
            // Each newly unlocked name is added once; the check for a newline followed by the name
            // skips names already listed.
            if (!requirementsMet(i, before) && requirementsMet(i, unlockedFlags) && text.toString().indexOf('\n' + name) < 0)
                text.append('\n').append(name);
        }
        if (nextLevel > 0)
            text.append("\n\n").append(GameMidlet.getText(44)).append(": ").append(GameMidlet.getText(itemData[first + nextLevel][2]));
        popupText = text.toString();
    }

    static void useBonus(int bonus)
    {
        int[] b = bonuses[bonus];
        // The price is taken first; with too little money the shortage flag is set and nothing
        // else happens.
        if (!addMoney(-b[6]))
        {
            notEnoughMoney = true;
            return;
        }
        for (int i = 0; i < objects.length; i++)
            if (objects[i][5] >= 0)
                earn(objects[i], income(objects[i]) * b[3] / 100);
        // The bonus then waits its wait-after-use frames, 600 or 60 seconds, before it can be used
        // again.
        b[8] = b[7];
        // the oracle that gave it waits again
        for (int i = 0; i < objects.length; i++)
        {
            int[] o = objects[i];
            // Only the first oracle (kind 14) whose countdown is already 0 has its cycle
            // restarted.
            if (o[5] >= 0 && itemData[o[5]][0] == 14 && o[6] <= 0)
            {
                o[6] = itemData[o[5]][8];
                break;
            }
        }
    }

    // The single upgrade on the selected object
    static void buyUpgrade(int upgrade)
    {
        int[] o = objects[selectedObject];
        int shift = upgrades[upgrade][0];
        // Writes level plus 1 into the object's two bits at the upgrade's shift; income reads only
        // bits 0 and 1 of column 8, at 25 percent per level.
        o[8] = o[8] & ~(3 << shift) | ((upgrades[upgrade][1] + 1) << shift);
    }
}
