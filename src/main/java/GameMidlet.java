/*
 * Serves as the MIDlet entry point and as a static hub for the game's text, sound, storage and
 * menus. Language files are decoded into langStrings, and getText fetches strings from them by
 * packed ids. Tracks listed in trackTable share a set of parallel per-track arrays: playTrack,
 * stopOthers and startPlaylist apply priorities and playlists, while streamed tracks are handed to
 * SoundThread. Menus are flat arrays of four-short records in menuTable. goToMenu lays a menu out,
 * paintMenu draws it, moveUp, moveDown and activateItem react to keys, handleCommand runs the
 * commands, and menuStack holds menu, selection and scroll triples for going back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameMidlet extends MIDlet implements CommandListener, PlayerListener
{

    // Delimiters that break the text into several lines when wrapping
    public static char[] wordSeparators = new char[] {
        '\n', ' ', ',', '?', '-', ':', ';', '/', '.', '!'};


    /**
     * Shared generator for randomRange and randomInt. Both mask the sign bit of nextInt() before
     * taking a remainder, so their results are never negative.
     */
    public static final Random random = new Random();
    /**
     * Set by loadPlatformUrl from the /mi resource. While it is null, no extra main-menu entry is
     * inserted, openPlatformUrl returns false, and command 5 opens menu 45 instead.
     */
    public static String platformUrl;

    /**
     * Stays -1 until loadColors reads the count word from resource c. After that it holds the
     * number of colours the resource declares.
     */
    static int colorCount = -1;
    /**
     * Result of the latest readRecord or writeRecord. 0 means success, -1 a general failure, and
     * -2 (writes only) too little free space or a store that could not be found.
     */
    static int recordStatus = 0;
    /**
     * Reusable in-memory write buffer. resetOutput empties it, callers write through outStream,
     * and flushOutput stores the bytes as record 1 of a store. An empty buffer is never written.
     */
    static ByteArrayOutputStream outBuffer;
    static DataOutputStream outStream;
    /**
     * Replaced by openInput only when the store's record could be read. After a failed read the
     * previous stream stays in place, and recordStatus shows the failure.
     */
    static ByteArrayInputStream inBuffer;
    static DataInputStream inStream;

    // INTERNATIONALIZATION
    static String[] langCodes = new String[] {
        "MAIN", "EGYPT1", "EGYPT2", "EGYPT3"
    };
    /**
     * Kind of each language file, parallel to langCodes. loadAllLanguages always keeps kind 1
     * files loaded and drops the others unless langLoaded marks them. getText loads kind 4 files
     * on first use.
     */
    static byte[] langKinds = new byte[] { 1, 2, 2, 2};
    /**
     * A true entry keeps the strings of a file that is not kind 1 in memory when loadAllLanguages
     * runs again.
     */
    static boolean[] langLoaded = new boolean[langCodes.length];
    /**
     * One string array per language file, in langCodes order; null means not loaded. getText
     * selects the row from bits 16-23 of a text id and the string from the low 16 bits.
     */
    static String[][] langStrings = new String[langCodes.length][];
    /**
     * Raw body of the file currently being decoded. It is valid only inside loadLanguage, which
     * sets it before calling readLangString and clears it again in its finally block.
     */
    static byte[] langData;

    /**
     * Mode byte from /ldf. 0 makes selectLanguage fail, 1 always uses defaultLang, 2 uses the code
     * passed in, and 3 maps that code through langPairs.
     */
    static byte langMode = 0;
    /**
     * File-name prefix read from /ldf. loadLanguage falls back to it whenever currentLang is null.
     */
    static String defaultLang = "";

    /**
     * Built only in mode 3. Each row maps a requested code in [0] to the file prefix in [1] that
     * is used for loading.
     */
    static String[][] langPairs = null;

    /**
     * Prefix of every language file name, so with prefix xx the main file is /xx.MAIN.lng.
     */
    static String currentLang = "";

    /**
     * Built by buildTrackTable with one 8-int row per audio file found in the JAR, using the
     * column layout listed below. A row's position is the track index used by every per-track
     * array, while column 0 keeps the track id.
     */
    public static int[][] trackTable = null;

    /////////////////////////////////////////////////////////////////////////
    // INDICES FOR AUDIOS TABLE
    //
    //    0 - TRACK ID
    //    1 - INDEX OF THE AUDIO FILE
    //    2 - INDEX OF THE AUDIO TYPE
    //    3 - PRIORITY
    //    4 - AUDIO TAGS                             //     bit-0 - PREPARE
    //                                               //     bit-1 - LOAD & STAY
    //                                               //     bit-2 - STREAM FILE
    //                                               //     bit-3 - START PLAYLIST
    //                                               //     bit-4 - ONE TIME USE
    //                                               //     bit-5 - SFX OR MUSIC
    //    5 - INDEX OF RANDOM LIST FOR THIS TRACK
    //    6 - INDEX OF SEQUENTIAL TRACK FOLLOWING
    //    7 - DURATION OF THE TRACK
    //
    /////////////////////////////////////////////////////////////////////////

    // Music Player array, its containing data, their current state & start time
    public static Object[] players;
    /**
     * Per track index: [0] is the track id whose player is set up, [1] the file index, and [2] the
     * slot in players that holds the Player. Slot [2] can belong to another row when two rows use
     * the same file. -1 in these fields means the row has no player.
     */
    public static int[][] playerInfo;
    /**
     * -1 marks a row with no state. initPlayers sets it for every row, and stopTrack sets it again
     * when it releases a one-time player.
     */
    public static byte[] playerState; //0-playing 1-finished 2-waitingEE 3-paused 4-waitingPS
    /**
     * Track id saved by stopAllTracks for each row it interrupted, so resumeAll can restart the
     * same id.
     */
    public static int[] savedState;
    /**
     * Reset to -1 for every row by initPlayers.
     */
    public static long[] startTimes;

    /**
     * Levels on a 0-100 scale. playTrack multiplies them by 100/125 before calling
     * VolumeControl.setLevel, so a value of 100 becomes level 80.
     */
    public static short musicVolume = 100;
    public static short sfxVolume = 100;

    /**
     * Indexed by column 2 of trackTable. A file name is a slash, then the file index padded to two
     * digits, then this extension, so file 5 with type 0 gives /05.mid.
     */
    public static final String[] mediaExtensions = { ".mid", ".amr", ".wav", ".mp3", ".ott", ".mmf", ".spf"};
    /**
     * Parallel to mediaExtensions and passed to Manager.createPlayer together with the resource
     * stream. The empty entries supply no MIME type.
     */
    public static final String[] mediaMimeTypes = { "audio/midi", "audio/amr", "audio/x-wav", "audio/mpeg", "", "audio/mmf", ""};
    /**
     * Number of rows in trackTable and the length used for every per-track array. All track loops
     * stop here.
     */
    public static int trackCount = 0;
    /**
     * Started by initPlayers when any track has the stream bit, and by startPlaylist when
     * SoundThread.running is false. Streamed tracks are queued to this thread instead of being
     * played through players.
     */
    public static SoundThread soundThread;

    /**
     * When true, equal priorities count as reaching each other. playTrack then plays a track whose
     * priority equals the highest one playing, and stopOthers stops tracks of the same priority.
     */
    static boolean inclusiveCompare = true;

    /**
     * Counts failed player creations. preparePlayer calls itself again only while this shared
     * total is at most 2.
     */
    static int failCount = 0;
    /**
     * Loop counter for playTrack's wait for a prefetched player; it is set back to 0 after every
     * wait loop.
     */
    public static int retryCount = 0;

    /**
     * Set to true once initPlayers has prepared the tracks flagged for preloading.
     */
    static boolean prepared = false;

    /**
     * True between stopAllTracks and resumeAll. While it is set, playerUpdate ignores player
     * events and playIfNotPaused starts nothing.
     */
    static boolean paused = false;

    // Menu view port and scroll position
    static int scrollY = 0;
    /**
     * Clip rectangle of the menu body. layoutMenu sets it, buildMenuItems resets it for text
     * menus, and every item is clipped to it while drawing.
     */
    static int viewX = 0;
    static int viewY = 0;
    static int viewWidth = 0;
    static int viewHeight = 0;

    // Slot bar items: 4 shorts each (text, icon, action, state)
    static short[] menuItems = null;
    /**
     * Index of the highlighted slot in menuItems; slot n starts at array offset n*4. cursorLeft
     * and cursorRight only stop on slots whose state is 1.
     */
    static int menuCursor = 0;
    /**
     * Shift values set just before a drawSprite call and reset to 0 right after it, for example
     * the progress fill of an upgrade slot in drawMenuSlots.
     */
    public static int offsetX = 0;
    public static int offsetY = 0;

    // Menu definitions: 4 shorts per item (text, parameter, item type, extra)
    static short[][] menuTable = {{-1, -1, 50, -1, 157, 1, 100, -1, 108, 56, 100, -1, 142, 2, 100, -1, 107, 4, 100, -1, 109, 3,
            100, -1, 146, 2, 101, -1}, {157, -1, 50, -1, 131, 30, 101, -1, 132, 35, 101, -1},
            {142, -1, 50, -1, 153, -1, 68, -1, 155, 0, 102, 1, 154, 1, 102, 1, 156, 2, 102, 1, 140, 7, 3, 1, 96, 8, 2,
            0}, {109, -1, 50, -1, -1, 1, 104, -1},
            {107, -1, 50, -1, 0, 5, 100, -1, 101, 6, 100, -1, 105, 7, 100, -1, 97, 8, 100, -1, 103, 28, 100, -1, 42, 29,
            100, -1, 39, 30, 100, -1}, {0, -1, 50, -1, 82, -1, 103, -1}, {101, -1, 50, -1, -1, 6, 104, -1},
            {105, -1, 50, -1, 83, -1, 103, -1},
            {97, -1, 50, -1, 84, 31, 100, -1, 24, 9, 100, -1, 13, 25, 100, -1, 6, 26, 100, -1, 23, 27, 100, -1, 17, 10,
            100, -1, 16, 11, 100, -1, 10, 12, 100, -1, 21, 13, 100, -1, 19, 14, 100, -1, 20, 15, 100, -1, 22, 16, 100,
            -1, 14, 17, 100, -1, 5, 18, 100, -1, 8, 19, 100, -1, 9, 20, 100, -1, 12, 21, 100, -1, 18, 22, 100, -1, 11,
            23, 100, -1, 7, 24, 100, -1}, {24, -1, 50, -1, -1, 1, 105, 0, 65, -1, 103, -1},
            {17, -1, 50, -1, -1, 24, 105, 0, 58, -1, 103, -1}, {16, -1, 50, -1, -1, 14, 105, 0, 57, -1, 103, -1},
            {10, -1, 50, -1, -1, 27, 105, 0, 52, -1, 103, -1}, {21, -1, 50, -1, -1, 4, 105, 2, 62, -1, 103, -1},
            {19, -1, 50, -1, -1, 11, 105, 0, 60, -1, 103, -1}, {20, -1, 50, -1, -1, 19, 105, 0, 61, -1, 103, -1},
            {22, -1, 50, -1, -1, 29, 105, 3, 63, -1, 103, -1}, {14, -1, 50, -1, -1, 21, 105, 0, 56, -1, 103, -1},
            {5, -1, 50, -1, -1, 30, 105, 3, 47, -1, 103, -1}, {8, -1, 50, -1, -1, 15, 105, 0, 50, -1, 103, -1},
            {9, -1, 50, -1, -1, 16, 105, 21, 51, -1, 103, -1}, {12, -1, 50, -1, -1, 20, 105, 0, 54, -1, 103, -1},
            {18, -1, 50, -1, -1, 28, 105, 0, 59, -1, 103, -1}, {11, -1, 50, -1, -1, 17, 105, 0, 53, -1, 103, -1},
            {7, -1, 50, -1, -1, 18, 105, 0, 49, -1, 103, -1}, {13, -1, 50, -1, -1, 5, 105, 0, 55, -1, 103, -1},
            {6, -1, 50, -1, -1, 7, 105, 0, 48, -1, 103, -1}, {23, -1, 50, -1, -1, 9, 105, 0, 64, -1, 103, -1},
            {103, -1, 50, -1, -1, 57, 105, 2, 67, 7, 104, 0, -1, 59, 105, 2, 69, 7, 104, 1, -1, 61, 105, 1, 70, 7, 104,
            2, -1, 63, 105, 1, 71, 7, 104, 3, -1, 69, 105, 3, 74, 7, 104, 4, -1, 66, 105, 3, 72, 7, 104, 5, -1, 65, 105,
            3, 76, 7, 104, 6, -1, 70, 105, 3, 75, 7, 104, 7, -1, 72, 105, 2, 68, 7, 104, 8, -1, 67, 105, 1, 73, 7, 104,
            9},
            {42, -1, 50, -1, 86, -1, 103, -1, -1, 80, 105, 39, 30, -1, 103, 2, 89, -1, 103, -1, -1, 80, 105, 37, 28, -1,
            103, 2, 87, -1, 103, -1, -1, 80, 105, 38, 29, -1, 103, 2, 88, -1, 103, -1, -1, 80, 105, 23, 31, -1, 103, 2,
            90, -1, 103, -1},
            {39, -1, 50, -1, 84, 32, 100, -1, 167, 33, 100, -1, 169, 34, 100, -1, 171, 35, 100, -1, 173, 36, 100, -1,
            175, 37, 100, -1, 177, 38, 100, -1, 179, 39, 100, -1, 181, 40, 100, -1, 183, 41, 100, -1, 185, 42, 100, -1,
            187, 43, 100, -1, 189, 44, 100, -1}, {84, -1, 50, -1, 66, -1, 103, -1}, {84, -1, 50, -1, 85, -1, 103, -1},
            {167, -1, 50, -1, -1, 80, 105, 0, 168, -1, 103, -1}, {169, -1, 50, -1, -1, 80, 105, 1, 170, -1, 103, -1},
            {171, -1, 50, -1, -1, 80, 105, 2, 172, -1, 103, -1}, {173, -1, 50, -1, -1, 80, 105, 3, 174, -1, 103, -1},
            {175, -1, 50, -1, -1, 80, 105, 4, 176, -1, 103, -1}, {177, -1, 50, -1, -1, 80, 105, 5, 178, -1, 103, -1},
            {179, -1, 50, -1, -1, 80, 105, 6, 180, -1, 103, -1}, {181, -1, 50, -1, -1, 80, 105, 7, 182, -1, 103, -1},
            {183, -1, 50, -1, -1, 80, 105, 8, 184, -1, 103, -1}, {185, -1, 50, -1, -1, 80, 105, 9, 186, -1, 103, -1},
            {187, -1, 50, -1, -1, 80, 105, 10, 188, -1, 103, -1}, {189, -1, 50, -1, -1, 80, 105, 11, 190, -1, 103, -1},
            {133, -1, 50, -1, 163, -1, 50, -1}, new short[0], {95, -1, 50, -1, 161, 9, 101, -1, 137, 10, 101, -1},
            {-1, 3, 52, -1, -1, 15, 106, -1, 140, 15, 3, 1, 96, 11, 2, 0},
            {-1, 1, 52, -1, -1, 50, 106, -1, 140, 50, 3, 1, 96, 11, 2, 0},
            {-1, 2, 52, -1, -1, 14, 106, -1, 140, 14, 3, 1, 96, 11, 2, 0},
            {-1, 4, 52, -1, -1, 17, 106, -1, 140, 17, 3, 1, 96, 6, 2, 0},
            {-1, 5, 52, -1, -1, 16, 106, -1, 140, 16, 3, 1, 96, 11, 2, 0},
            {-1, 6, 52, -1, -1, 25, 106, -1, 140, 25, 3, 1, 96, 11, 2, 0},
            {-1, 7, 52, -1, -1, 26, 106, -1, 140, 26, 3, 1, 96, 11, 2, 0},
            {157, -1, 50, -1, 150, 29, 101, -1, 134, 58, 100, -1},
            {108, -1, 50, -1, -1, 5, 104, -1, 140, 37, 3, 4, 96, 6, 2, 0},
            {108, -1, 50, -1, 102, -1, 103, -1, 140, 38, 3, 1, 96, 48, 2, 2},
            {157, -1, 50, -1, 135, -1, 103, -1, 140, 44, 3, 1, 96, 6, 2, 0},
            {152, -1, 50, -1, 148, -1, 103, -1, 140, 43, 3, 1, 96, 6, 2, 0},
            {104, -1, 50, -1, 100, -1, 103, -1, 140, 4, 3, 1, 96, 6, 2, 0},
            {104, -1, 50, -1, 147, -1, 103, -1, 140, 47, 3, 1, 96, 6, 2, 0}, new short[0]};
    /**
     * False while the game rather than a menu has the input. Commands that close menus clear it,
     * and drawBottomBar then hides both soft keys.
     */
    static boolean menuActive = true;
    /**
     * Row of menuTable shown now, or -1 before any menu has been opened. paintMenu draws nothing
     * while it is -1.
     */
    static int currentMenu = -1;
    /**
     * Record index (not array offset) of the highlighted item in the current menu. It is -1 when
     * no record has a type from 100 to 199.
     */
    static int selectedIndex = 0;
    /**
     * Holds triples pushed in the order menu, selection, scroll. popMenu pops them in reverse
     * order. handleCommand case 7 reads the element at size-3 to find the menu that opened the
     * current one.
     */
    static Stack menuStack = new Stack();
    /**
     * Label for each item of the current menu. buildMenuItems fills it for buttons and toggles;
     * the other item types leave it null.
     */
    static String[] itemTexts = null;
    /**
     * Wrapped lines for each item of type 68, 103 or 104, in item order. measureMenu and paintMenu
     * walk it with their own counters, so both must visit those types in the same order as
     * buildMenuItems.
     */
    static String[][] itemLines = null;
    static int itemCount = 0;
    /**
     * State of each toggle item (type 102), in item order. 1 draws the box checked and 2 draws it
     * unchecked, as getStatus returns them.
     */
    static byte[] itemToggles;

    // Soft key commands of the current menu
    static int rightCommand = -1;
    /**
     * Filled by buildMenuItems from the menu's type-3 record, with the command in column 1 and the
     * sprite frame in column 3. rightCommand comes from the type-2 record in the same way, and -1
     * means no command.
     */
    static int leftCommand = -1;
    /**
     * Frame of sprite 106 for each soft key. drawBottomBar treats 9 as hide, and any other value
     * of 0 or more as the frame to show.
     */
    static int leftCommandFrame = -1;
    static int rightCommandFrame = -1;
    /**
     * A value of 0 or more makes drawBottomBar show that soft key in state 8 once softKeyTime has
     * passed.
     */
    static int leftOverride = -1;
    static int rightOverride = -1;

    // Scrolling state gathered while painting the menu
    static boolean selectableBelow = false;
    /**
     * Rebuilt by every paintMenu call and read by moveUp and moveDown. textAbove is set when a
     * visible text or icon item follows a drawn selectable item that lies before the selection.
     * prevTextItem is the last such text item, and nextSelectable is the first visible selectable
     * item after the selection below visible text.
     */
    static boolean textAbove = false;
    static boolean selectableDrawn = false;
    static int lastDrawnItem = 0;
    static int nextSelectable = -1;
    static int prevTextItem = -1;

    /**
     * Four bytes stored as the only record of store 1. [0] is music on and [1] sound effects on,
     * and setSetting never leaves both of them at 1.
     */
    private static byte[] settings = new byte[4];

    static GameCanvas canvas = null; // keep reference to the canvas
    static GameMidlet instance = null; // keep reference to ourself

    public GameMidlet()
    {
        // instance must be set first, because openResource, which loadColors and loadFonts use,
        // loads resources through it. The setup runs only while canvas is null, so a second
        // construction reuses the existing canvas and thread.
        instance = this;
        if (GameMidlet.canvas == null)
        {
            GameMidlet.canvas = new GameCanvas(this);
            GameCanvas.colors = GameMidlet.loadColors();
            GameCanvas.fonts = GameMidlet.loadFonts();
            Display.getDisplay( this ).setCurrent( GameMidlet.canvas );
            GameCanvas.thread = new Thread(GameMidlet.canvas);
            GameCanvas.thread.start();
            GameMidlet.loadSettings();
            GameCanvas.setState(2);
        }
    }

    /**
     * Access resources from the JAR package.
     *
     * @param uri the path to the file in the JAR package to load
     *
     * @return a DataInputStream; throws NullPointerException if missing
     */
    public static DataInputStream openResource(String uri) throws NullPointerException
    {
        // Wraps getResourceAsStream in a DataInputStream. A missing resource or any exception
        // comes out as a NullPointerException, which loadColors and loadFonts catch so they can
        // return their defaults.
        DataInputStream din = null;
        try
        {
            InputStream is = instance.getClass().getResourceAsStream(uri);
            if (is != null)
                din = new DataInputStream(is);
        } catch (Exception e)
        {
        }
        if (din == null)
            throw new NullPointerException();
        return din;
    }

    /**
     * Split a string into an array of strings pieces at word boundaries
     * given a limit of the number of pixels for each line.
     *
     * @param source the string to split
     * @param font font used to render the text display
     * @param displayWidth width to use when splitting the text
     * @param indentation number of spaces to indent the text with
     *
     * @return the string array -- the string has been split on word boundaries
     */
    public static String[] wrapText(String source, Font font, int displayWidth, int indentation)
    {
        // width is the pixel width of padString, the line being built. tempCounter counts line
        // breaks and later sizes the result array as tempCounter+1. readyString collects the
        // finished lines joined by newlines.
        int width = 0; // current pixel length of string
        int tempCounter = 0;
        String padString = "";
        String readyString = "";

        // The indentation is taken off the usable width, because each result line gets that many
        // spaces added at the end.
        if (indentation > 0)
            displayWidth -= indentation * font.charWidth(' ');

        // Wrap the current line
        while (source.length() > 0)
        {
            // Obtain the number of characters to strip from the input string
            int lastValidPos = source.length();

            // Finds the earliest separator of any kind. The chunk runs up to and including it, so
            // "Hello world" first gives "Hello " and then "world".
            for (int i = 0; i < GameMidlet.wordSeparators.length; i++)
            {
                int termpos = source.indexOf(GameMidlet.wordSeparators[i]);
                if ((termpos < lastValidPos) && (termpos != -1))
                    lastValidPos = termpos;
            }

            String currentChunk;
            // With no separator left, the rest of the text is the last chunk and the loop ends
            // after this pass.
            if (lastValidPos == source.length())
            {
                currentChunk = source.substring(0, lastValidPos);
                source = "";
            } else
            {
                currentChunk = source.substring(0, lastValidPos + 1);
                source = source.substring(lastValidPos + 1, source.length());
            }

            int storage;
            // The width leaves out surrounding whitespace, so a trailing space does not push a
            // word to the next line. A chunk of one character, such as a lone space, is measured
            // as it is.
            if (currentChunk.length() <= 1)
                storage = font.charsWidth(currentChunk.toCharArray(), 0, currentChunk.length());
            else
                storage = font.charsWidth(currentChunk.trim().toCharArray(), 0, currentChunk.trim().length());

            // A chunk that had whitespace trimmed adds one space width to the running line width
            // once it is placed.
            int spaceLen = 0;
            if (currentChunk.trim().length() != currentChunk.length())
                spaceLen = font.charWidth(' ');

            // If the current string record is shorter than the allowable
            if ((width + storage < displayWidth) && (padString.indexOf('\n') == -1))
            {
                padString += currentChunk;
                width += storage + spaceLen;
            } else
            {
                int j = 0;
                // A chunk wider than a whole line is broken up. j advances while characters still
                // fit, then the part that fits, less its last character, is added to the current
                // line and the rest is measured again.
                if (storage > displayWidth)
                {
                    // The chunk is wider than a line: break it character by character
                    while (j < currentChunk.length())
                    {
                        if (width + font.charWidth(currentChunk.charAt(j)) < displayWidth)
                        {
                            width += font.charWidth(currentChunk.charAt(j));
                            j++;
                            continue;
                        }
                        if (j > 1)
                        {
                            padString += currentChunk.substring(0, j - 1);
                            currentChunk = currentChunk.substring(j - 1, currentChunk.length());
                            storage = font.charsWidth(currentChunk.trim().toCharArray(), 0, currentChunk.trim().length());
                        }

                        // If the current string is still shorter than the allowable
                        if (storage < displayWidth)
                        {
                            // A line that starts with a newline yields an extra blank output line,
                            // so the break count rises once more for it.
                            if (padString.indexOf('\n') == 0)
                                tempCounter++;
                            readyString += padString;
                            // A newline is appended unless the line already has one after its
                            // first character. Chunks end with their separator, so a line ending
                            // in a newline is not broken twice.
                            if ((padString.indexOf('\n') == -1) || (padString.indexOf('\n') == 0))
                                readyString += '\n';
                            padString = currentChunk;
                            width = storage + spaceLen;
                            tempCounter++;
                            break;
                        }
                        if (padString.indexOf('\n') == 0)
                            tempCounter++;
                        readyString += padString;
                        if ((padString.indexOf("\n") == -1) || (padString.indexOf('\n') == 0))
                            readyString += '\n';

                        // The leftover still does not fit. The current line is flushed, and the
                        // loop rescans the leftover from its first character on an empty line.
                        padString = "";
                        tempCounter++;
                        width = 0;
                        j = 0;
                    }
                } else
                {
                    // Ordinary overflow: the finished line moves to readyString and the chunk
                    // starts the next line. The break count rises unless the chunk opens with a
                    // newline that already provides the break, except when the source also opens
                    // with one or the flushed line held a newline.
                    if (padString.length() > 0)
                    {
                        readyString += padString;
                        if ((padString.indexOf('\n') == -1) && (currentChunk.indexOf('\n') != 0))
                            readyString += '\n';
                        if ((currentChunk.indexOf('\n') != 0) || ((source.indexOf('\n') == 0) && (currentChunk.indexOf('\n') == 0)) || (padString.indexOf('\n') != -1))
                            tempCounter++;
                    }
                    padString = currentChunk;
                    width = storage + spaceLen;
                }
            }

            // If this is the last part of the string, add it as well
            if ((source.length() == 0) && (currentChunk.length() > 0))
                readyString += padString;
        }

        // One slot per counted break plus one. Tracing "ab\ncd" with a wide line: "ab\n" is kept,
        // then "cd" flushes it and tempCounter becomes 1, so the array has 2 slots and the result
        // is {"ab", "cd"}.
        String[] result = new String[tempCounter + 1];
        String indentChars = "";

        if (indentation > 0)
            for (int i = 0; i < indentation; i++)
                indentChars += ' ';
        int startIndex = 0;
        int i;

        // Cuts readyString at each newline, trims each line and adds the indentation spaces. The
        // loop stops after the last piece or when the array is full.
        for (i = 0; (startIndex != -1) && ((tempCounter + 1) != i); i++)
        {
            startIndex = readyString.indexOf("\n");
            String line;
            if (startIndex == -1)
                line = readyString.substring(0, readyString.length());
            else
                line = readyString.substring(0, startIndex);

            result[i] = line.trim();
            if (indentation > 0)
                result[i] = indentChars + result[i];
            if ((startIndex >= readyString.length()) || (startIndex == -1))
            {
                readyString = "";
                break;
            }
            readyString = readyString.substring(startIndex + 1, readyString.length());
        }

        if ((tempCounter > 0) && (readyString.length() > 0))
        {
            if (indentation > 0)
                result[i] = indentChars + readyString;
            else
                result[i] = readyString;
        }
        return result;
    }

    /**
     * Generates 32bit random number in the given range.
     * @param small the lower bound of the random number returned
     * @param large the upper bound of the random number returned
     */
    public static final int randomRange(int small, int large)
    {
        // Reversed bounds are swapped, so randomRange(5, 2) behaves like randomRange(2, 5). Both
        // ends are inclusive: (4, 5) returns 4 or 5.
        if (large == small)
            return small;
        else if (large < small)
        {
            int t = small;
            small = large;
            large = t;
        }

        // Masking the sign bit keeps the value non-negative before the remainder is taken, giving
        // small plus a value from 0 to large-small.
        return small + (random.nextInt() & 0x7FFFFFFF) % (large - small + 1);
    }

    /**
     * return a random number in the range {0, ..., x-1}
     */
    public static final int randomInt(int limitNumber)
    {
        // A limit of 0 or less returns 0 instead of dividing by zero.
        if (limitNumber <= 0)
            return 0;
        return (random.nextInt() & 0x7FFFFFFF) % limitNumber;
    }

    /**
     *  return true if a <= n < b
     */
    public static final boolean inRange(int n, int a, int b)
    {
        if (n < a)
            return false;
        if (n >= b)
            return false;

        return true;
    }

    /**
     * Reads a big-endian 16-bit length from /mi and then that many bytes as the link; bytes 0x01
     * 0x02 give a length of 258. A short read or any exception leaves platformUrl null. When a
     * link is found, an entry with text 133 is inserted in menu 0 right after the item whose text
     * is 107, or at the end if there is no such item.
     */
    public static void loadPlatformUrl()
    {
        InputStream is = null;
        byte[] data;
        platformUrl = null;
        try
        {
            is = instance.getClass().getResourceAsStream("/mi");
            data = new byte[2];
            is.read(data);
            int size = ((data[0] & 255) << 8) | (data[1] & 255);
            if (size > 0)
            {
                data = new byte[size];
                int result = is.read(data);

                if (result == size)
                    platformUrl = new String(data);
            }
        } catch (Exception e)
        {
        } finally
        {
            try
            {
                is.close();
            } catch (Exception e) {}
        }

        // Add the "more games" entry to the main menu
        if (platformUrl != null)
        {
            int currentIndex = findItemIndex(0, 107);
            if (currentIndex == -1)
                currentIndex = menuTable[0].length / 4 - 1;
            // Type 101 makes activateItem run handleCommand(5) for this entry, which opens the
            // link and ends the MIDlet.
            insertItem(0, currentIndex + 1, 133, 5, 101, -1);
        }
    }

    /**
     * Returns platformRequest's answer, which under MIDP is true when the MIDlet must exit before
     * the request can be handled. It returns false when no link is set or the request throws.
     */
    public static boolean openPlatformUrl()
    {
        boolean res = false;
        if (platformUrl != null)
        {
            try
            {
                res = instance.platformRequest(platformUrl);
            } catch (Exception e) {}
        }
        return res;
    }

    /**
     * Reads an int count and then that many ints from resource c. On a failure after the count,
     * the partly filled array is returned; if the resource cannot be opened, the result is null.
     */
    public static int[] loadColors()
    {
        int[] array = null;
        DataInputStream in = null;
        try
        {
            in = new DataInputStream(GameMidlet.openResource("c"));
            colorCount = in.readInt();
            array = new int[colorCount];
            for (int i = 0; i < colorCount; i++)
                array[i] = in.readInt();
        } catch (Exception e)
        {
        } finally
        {
            try
            {
                in.close();
            } catch (Exception e) {}
        }
        return array;
    }

    /**
     * Load the font data from a resource.
     *
     * The resource holds a count followed by 16-bit descriptors storing
     * the face, size and style bits of each font.
     *
     * @return array of created fonts
     */
    public static Font[] loadFonts()
    {
        // Starts with three default fonts, so a missing resource or short data still gives a
        // usable array. Each descriptor read replaces the next entry, starting at index 0.
        Font fonts[] = new Font[3];
        for (int i = 0; i < 3; i++)
            fonts[i] = Font.getDefaultFont();
        DataInputStream in = null;
        try
        {
            in = new DataInputStream(GameMidlet.openResource("f"));
            short size = in.readShort();
            int f;
            int s;
            int st;
            short b;
            for (int i = 0; i < size; i++ )
            {
                b = in.readShort();
                f = 0;
                s = 0;
                st = 0;
                // Bit 0 selects the monospace face, otherwise bit 2 proportional, otherwise face 0
                // (system). Bit 4 selects small size, otherwise bit 5 large, otherwise size 0
                // (medium). Bits 6-8 add bold, italic and underline, so 0x0051 gives a small bold
                // monospace font.
                if   (((b >> 0) & 0x01) == 1)
                    f = Font.FACE_MONOSPACE;
                else if (((b >> 2) & 0x01) == 1)
                    f = Font.FACE_PROPORTIONAL;

                if (((b >> 4) & 0x01) == 1)
                    s = Font.SIZE_SMALL;
                else if (((b >> 5) & 0x01) == 1)
                    s = Font.SIZE_LARGE;

                if (((b >> 6) & 0x01) == 1)
                    st = Font.STYLE_BOLD;
                if (((b >> 7) & 0x01) == 1)
                    st |= Font.STYLE_ITALIC;
                if (((b >> 8) & 0x01) == 1)
                    st |= Font.STYLE_UNDERLINED;

                fonts[i] = Font.getFont(f, st, s);
            }
        } catch (Exception e)
        {
        } finally
        {
            try
            {
                in.close();
            } catch (Exception e) {}
        }
        return fonts;
    }

    /* Does the record store exist? */
    public static final boolean recordStoreExists(final int rec)
    {
        // Tests existence by opening RECSTR plus the number without creating it. Any exception
        // counts as missing, and a store that opens is closed again at once.
        RecordStore rs;
        try
        {
            rs = RecordStore.openRecordStore("RECSTR" + rec, false);
        } catch (Exception e)
        {
            return false;
        }
        try
        {
            if (rs != null)
                rs.closeRecordStore();
        } catch (Exception e) {}
        return true;
    }

    /* Deletes the record store with the specified id */
    public static final void deleteRecordStore(final int rec)
    {
        // Deletes record 1 first when it is the only record, then removes the whole store. Errors
        // are ignored, so a failed delete leaves the store in place.
        if (!recordStoreExists(rec))
            return;
        try
        {
            RecordStore rs = RecordStore.openRecordStore("RECSTR" + rec, false);
            if (rs.getNumRecords() == 1)
                rs.deleteRecord(1);
            rs.closeRecordStore();
            RecordStore.deleteRecordStore("RECSTR" + rec);
        } catch (Exception e) {}
    }

    /* Read the "only" record from the record store with the specified id */
    public static final byte[] readRecord(final int rec)
    {
        // Always reads record 1 of the store. recordStatus is set to -1 first, so every failure,
        // including a missing store, leaves it at -1 and returns null.
        byte[] data = null;
        RecordStore rs = null;

        recordStatus = -1;

        try
        {
            rs = RecordStore.openRecordStore("RECSTR" + rec, false);

            data = rs.getRecord(1);
            recordStatus = 0;
        } catch (Exception e)
        {
            data = null;
            recordStatus = -1;
        }

        try
        {
            if (rs != null)
                rs.closeRecordStore();
        } catch (Exception e) {}
        return data;
    }

    /* Write the "only" record into the record store with the specified id */
    public static final int writeRecord(final int rec, final byte[] data)
    {
        // Opens or creates the store and makes sure record 1 exists by adding a one-byte record,
        // then overwrites record 1 with the whole of data. created stays true only when a record
        // was added but the overwrite did not follow, because the space check failed or the write
        // threw. In that case the store is deleted again.
        boolean created = false;
        RecordStore rs = null;

        recordStatus = 0;
        try
        {
            rs = RecordStore.openRecordStore("RECSTR" + rec, true);
            if (rs.getNumRecords() < 1)
            {
                rs.addRecord(data, 0, 1);
                created = true;
            }
            // The write is refused unless twice the data length is free; 40 bytes of data need at
            // least 80 bytes available.
            if (rs.getSizeAvailable() < data.length * 2)
                recordStatus = -2;
            else
            {
                rs.setRecord(1, data, 0, data.length);
                created = false;
            }
        } catch (RecordStoreNotFoundException rsnfe)
        {
            recordStatus = -2;
        } catch (Exception e)
        {
            recordStatus = -1;
        }

        // A freshly created store that could not be written is removed again
        try
        {
            if (rs != null)
            {
                rs.closeRecordStore();
                if (created)
                    deleteRecordStore(rec);
            }
        } catch (Exception e) {}

        return recordStatus;
    }

    // Reset the output buffer
    public static void resetOutput()
    {
        // One buffer and one DataOutputStream serve all writes. reset() empties the buffer while
        // outStream keeps writing into the same object.
        if (outBuffer == null)
            outBuffer = new ByteArrayOutputStream();
        else
            outBuffer.reset();
        if (outStream == null)
            outStream = new DataOutputStream(outBuffer);
    }

    // Writes the output buffer into the given record store
    public static void flushOutput(int vector)
    {
        // Writes only when something was buffered. The outcome of the write is left in
        // recordStatus.
        byte[] buf;
        if (outBuffer != null)
        {
            buf = outBuffer.toByteArray();
            if (buf.length > 0)
            {
                writeRecord(vector, buf);
            }
        }
    }

    /**
     * Also empties the output buffer, so every load starts with a clean write buffer. inStream is
     * replaced only when the record was read.
     */
    public static void openInput(int vector)
    {
        resetOutput();
        byte[] buf = readRecord(vector);
        if (buf != null)
        {
            inBuffer = new ByteArrayInputStream(buf);
            inStream = new DataInputStream(inBuffer);
        }
    }

    /**
     * Load language strings info from back-end file
     * returns 0 if loaded, -1 if failed
     */
    public static int loadLangHeader()
    {
        // Layout of /ldf: one skipped byte, the mode byte, a length byte and that many bytes of
        // default prefix. In mode 3 these are followed by a count byte and pairs of
        // length-prefixed strings. Lengths are cast to byte, so a length above 127 turns negative,
        // the allocation throws, and the method returns -1.
        InputStream is = null;
        try {
            is = instance.getClass().getResourceAsStream("/ldf");
        } catch (Exception e) {
            return -1;
        }
        if (is == null)
            return -1;
        byte[] lang;
        try
        {
            is.read();
            langMode = (byte) is.read();
            lang = new byte[(byte) is.read()];
            is.read(lang);
            defaultLang = new String(lang);
            if (langMode == 3)
            {
                byte langCount = (byte) is.read();
                langPairs = new String[langCount][2];

                for (int i = 0; i < langCount; i++)
                {
                    lang = new byte[(byte) is.read()];
                    is.read(lang);
                    langPairs[i][0] = new String(lang);

                    lang = new byte[(byte) is.read()];
                    is.read(lang);
                    langPairs[i][1] = new String(lang);

                }
            }
        } catch (Exception e) {
            return -1;
        }
        finally
        {
            try {
                is.close();
            } catch (Exception e) {
                return -1;
            }
        }

        return 0;
    }

    /**
     * Select a language depending on the language mode and load it.
     *
     * @return 0 if the language has been successfully loaded or -1 if
     *         an error occured
     */
    public static int selectLanguage(String langCode)
    {
        // Picks currentLang by mode, then loads the files through loadAllLanguages. In mode 3 an
        // unknown code leaves currentLang unchanged, and mode 0 fails without loading anything.
        int result = 0;
        switch (langMode)
        {
            case 0:
                result = -1;
                break;
            case 1:
                currentLang = defaultLang;
                break;
            case 2:
                currentLang = langCode;
                break;
            case 3:
                boolean didntFindLang = true;
                for (int i = 0; i < langPairs.length && didntFindLang; i++)
                {
                    if (langPairs[i][0].compareTo(langCode) == 0)
                    {
                        currentLang = langPairs[i][1];
                        didntFindLang = false;
                    }
                }
                break;
            default:
                break;
        }
        if (result != -1)
            result = loadAllLanguages();

        return result;
    }

    /**
     * Load every language file that is not loaded yet and release the
     * unneeded ones.
     * @return 0 if the languages have been successfully loaded or -1
     * if an error occured
     */
    public static int loadAllLanguages()
    {
        // Loads each file that is not loaded yet, in index order, and stops at the first failure,
        // leaving later files unloaded. Loaded files other than kind 1 are dropped unless
        // langLoaded marks them, so the next call loads them again with the current prefix.
        for (int n = 0; n < langCodes.length; n++)
        {
            if (langStrings[n] == null)
            {
                if (loadLanguage(n) == -1)
                    return -1;
            } else if ((langKinds[n] != 1) && (!langLoaded[n]))
            {
                langStrings[n] = null;
            }
        }

        return 0;
    }

    /**
     * Create string list for one language file
     * returns 0 if loaded, -1 if failed
     * @param langCode - index of the language file to read
     */
    public static int loadLanguage(int langCode)
    {
        // File layout: a little-endian 16-bit total size that includes its own two bytes, then a
        // body read into langData. In the body, byte 0 is the encoding, bytes 1-2 the string count
        // (little-endian), then offset words. Size bytes 0x10 0x00 mean 14 more bytes are read.
        InputStream i = null;
        try
        {
            byte[] lang;

            if (currentLang == null)
                currentLang = defaultLang;
            // Builds the path from prefix, file code and extension, so prefix xx and file 0 give
            // /xx.MAIN.lng.
            String fullPath = "/" + currentLang + "." + langCodes[langCode] + "." + 'l' + 'n' + 'g';
            i = instance.getClass().getResourceAsStream(fullPath);
            if (i == null)
                return -1;
            lang = new byte[2];
            i.read(lang, 0, 2); // Get the size of the list
            int count = 0;
            int length = 0;

            length = ((lang[1] & 0x00FF) << 8) | (lang[0] & 0x00FF);
            length -= 2; //this value also takes into consideration the 2 bytes of the len part.

            if (length < 0)
                return -1;
            lang = new byte[length];

            // A short read leaves an empty array for this file. getText then returns empty strings
            // for it, and loadAllLanguages does not retry because the entry is no longer null.
            if (i.read(lang) != length)
            {
                langStrings[langCode] = new String[0];
                return -1;
            }

            count = ((lang[2] & 0x00FF) << 8) | (lang[1] & 0x00FF);

            // readLangString reads from langData, so it must be set before the loop. An exception
            // while decoding still makes the method return 0, keeping the strings filled so far.
            langData = lang;
            langStrings[langCode] = new String[count];

            for (int n = 0; n < count; n++ )
                langStrings[langCode][n] = readLangString(n);
        } catch (Exception e) {
        } finally {
            try {
                i.close();
            } catch (Exception e) {}
            langData = null;
        }
        return 0;
    }

    /**
     * Get a specific string from the loaded language data
     */
    public static String readLangString(int stringIndex)
    {
        // String n starts at the little-endian word in langData bytes 2n+3 and 2n+4 and ends at
        // the word in bytes 2n+5 and 2n+6, so neighbouring strings share a boundary. String 0 uses
        // bytes 3-4 as start and 5-6 as end.
        String result = "";
        // Mode 0 returns a fixed placeholder without touching langData.
        if (langMode == 0)
            return "null_3";
        stringIndex++; // langData[0] holds the encoding
        stringIndex *= 2;
        int start = 0;
        if (!(stringIndex >= 0 && stringIndex < langData.length))
            return "";

        int end = ((langData[stringIndex + 4] & 0x00FF) << 8) | (langData[stringIndex + 3] & 0x00FF);
        start = ((langData[stringIndex + 2] & 0x00FF) << 8) | (langData[stringIndex + 1] & 0x00FF);
        if (start >= langData.length)
            return "";
        byte[] buffer = new byte[end - start];
        System.arraycopy(langData, start, buffer, 0, buffer.length);

        // Encoding byte 0 decodes with the platform default charset, and 1 reads little-endian
        // UTF-16 pairs. 2 adds a big-endian length prefix so readUTF can parse the bytes as
        // modified UTF-8. Any other value gives an empty string, and in every case carriage
        // returns become newlines, which wrapText treats as line breaks.
        switch (langData[0])
        {
            case 0:
                result = new String(buffer, 0, buffer.length).replace('\r', '\n');
                break;
            case 1:
                StringBuffer buf = new StringBuffer(buffer.length / 2);
                for (int n = 0; n < buffer.length - 1; n += 2)
                    buf.append((char) ((buffer[n + 1] & 0x00FF) << 8 | buffer[n] & 0x00FF));
                result = buf.toString().replace('\r', '\n');
                break;
            case 2:
                byte[] termBuffer = new byte[buffer.length + 2];
                // The prefix is the byte length in big-endian order, so a 300-byte string gets
                // 0x01 0x2C.
                termBuffer[0] = (byte) (buffer.length >>> 8);
                termBuffer[1] = (byte) buffer.length;
                System.arraycopy(buffer, 0, termBuffer, 2, buffer.length);
                DataInputStream dis;
                try
                {
                    dis = new DataInputStream(new ByteArrayInputStream(termBuffer));
                    result = dis.readUTF().replace('\r', '\n');
                } catch (Exception e) {
                }
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Get a specific string from the language string files.
     * The lower 16 bits hold the string index, bits 16-23 the language file index.
     */
    public static String getText(int textIndex)
    {
        // 131080 is 0x20008, which means string 8 of language file 2; an index below 65536 reads
        // the first file. A file that is not loaded (other than kind 4), an index out of range or
        // a null entry gives an empty string.
        String result = "";
        int stringIndex = textIndex & 0x0000FFFF;
        int langIndex = (textIndex & 0x00FF0000) >> 16;

        if ((langStrings != null) && (langIndex >= 0) && (langIndex < langStrings.length))
        {
            if (langStrings[langIndex] == null)  //Load it if it doesn't exist!
            {
                // Only kind 4 files are loaded on demand. The recursive call then finds the row
                // filled and takes the lookup branch.
                if (langKinds[langIndex] == 4)
                {
                    loadLanguage(langIndex);
                    if (langStrings[langIndex] != null)
                        result = getText(textIndex);
                }
            } else if ((stringIndex >= 0) && (stringIndex < langStrings[langIndex].length)
                && (langStrings[langIndex][stringIndex] != null))
                result = langStrings[langIndex][stringIndex];
        }

        return result;
    }
    //////////////////////////////////////////////////////////////////////
    // audio methods
    //////////////////////////////////////////////////////////////////////

    public static void preparePlayer(int index)
    {
        // Gives a track row a player. A row that already has one keeps it; otherwise it shares the
        // player of another row loaded from the same file, or creates, realizes and prefetches a
        // new one from the JAR. playerInfo[index][2] records which players slot holds the result.
        if (index >= 0)
        {
            InputStream i = null;
            Player p;
            boolean loadmusic;

            int trackId = trackTable[index][0];
            int fileIndex = trackTable[index][1];
            int mediaIdx = trackTable[index][2];
            String prefix = "";
            String mediaFileName;

            // Determine if there's a previously set up player
            loadmusic = true;
            // A row with a file index already recorded keeps its current player, and nothing is
            // loaded.
            if (playerInfo[index][1] != -1)
                loadmusic = false;
            if (loadmusic)
            {
                // look if the needed player exists already
                for (int l = 0; l < trackCount; l++ )
                {
                    // Sharing: the row points at the other row's players slot, so both track ids
                    // drive the same Player instance.
                    if (playerInfo[l][1] == fileIndex)
                    {
                        loadmusic = false;
                        playerInfo[index][0] = trackId;
                        playerInfo[index][1] = playerInfo[l][1];
                        playerInfo[index][2] = l;
                        break;
                    }
                }
            }
            if (loadmusic)
            {
                // File numbers below 10 get a leading zero, so file 5 with type 1 opens /05.amr.
                if (fileIndex < 10)
                    prefix = "0";

                mediaFileName = "/" + prefix + fileIndex + GameMidlet.mediaExtensions[mediaIdx];

                // open file for playback
                String mimeType = GameMidlet.mediaMimeTypes[mediaIdx];
                try
                {
                    i = instance.getClass().getResourceAsStream(mediaFileName);
                } catch (Exception e) {}
                try
                {
                    // available() throws when the stream is null, which skips createPlayer.
                    i.available();
                    players[index] = Manager.createPlayer(i, mimeType);
                } catch (Exception e) {}

                p = (Player) players[index];

                // Each lifecycle step has its own try, so a failure in one step does not skip the
                // later ones. realize and prefetch aim for the PREFETCHED state that playTrack
                // waits for.
                try
                {
                    p.realize();
                } catch (Exception e) {}
                try
                {
                    p.prefetch();
                } catch (Exception e) {}
                try
                {
                    p.addPlayerListener(instance);
                } catch (Exception e) {}
                players[index] = p;

                playerInfo[index][0] = trackId;
                playerInfo[index][2] = index;
                playerInfo[index][1] = fileIndex;
                try
                {
                    i.close();
                } catch (Exception e) {}
            }

            // Creation failed: every row using this file is cleared. The method calls itself again
            // only while the shared failCount is still at most 2.
            if (players[playerInfo[index][2]] == null)
            {
                for (int l = 0; l < trackCount; l++ )
                {
                    if (playerInfo[l][1] == playerInfo[index][1])
                    {
                        playerInfo[l][2] = -1;
                        playerInfo[l][1] = -1;
                        playerInfo[l][0] = -1;
                    }
                }
                failCount++;
                if (failCount <= 2)  // try again if the player creation fails
                {
                    preparePlayer(index);
                }
            }
        }
    }

    /**
     * Starts trackId only if its priority reaches the highest priority among rows in state 0;
     * while a priority-5 track plays, a priority-1 track is ignored. On success, lower tracks are
     * stopped first, the player starts with a loop count of 1, and the volume comes from the music
     * or effects level.
     */
    public static void playTrack(int trackId)
    {
        Player mp = null;
        int trackIndex = findTrackIndex(trackId);
        int highestPri = Integer.MIN_VALUE;
        boolean playLevel = false;
        if (trackIndex >= 0)
        {
            for (int l = 0; l < trackCount; l++ )
                if (playerState[l] == 0 /*PLAYING*/)
                {
                    int priority = trackTable[l][3];
                    if (highestPri < priority)
                        highestPri = priority;
                }
            playLevel = false;
            if (trackIndex >= 0)
            {
                int pri = trackTable[trackIndex][3];
                if (inclusiveCompare)
                    playLevel = pri >= highestPri;
                else
                    playLevel = pri > highestPri;
            }

            if (playLevel)
            {
                stopOthers(trackId);

                int playerIndex = playerInfo[trackIndex][2];
                boolean playerReady = false;

                // Tries up to three times to get a PREFETCHED player, creating it if the row has
                // none. When the player is in another state, every track is stopped through
                // pauseAll before the next try.
                while (!playerReady && retryCount < 3)
                {
                    if (playerIndex < 0)
                    {
                        preparePlayer(trackIndex);
                        playerIndex = playerInfo[trackIndex][2];
                    }

                    if ((playerIndex >= 0) && (players[playerIndex] != null))
                    {
                        mp = (Player) players[playerIndex];
                        playerReady = (mp.getState() == Player.PREFETCHED);
                        if (!playerReady)
                            pauseAll();
                    }
                    retryCount++;
                }
                retryCount = 0;

                if (playerReady)
                {
                    try
                    {
                        int st = mp.getState();
                        if ((st != Player.PREFETCHED) && (st != Player.CLOSED))
                            mp.prefetch();
                    } catch (Exception e) {
                        return;
                    }
                    try
                    {
                        mp.setLoopCount(1);
                        mp.start();
                        // The playing state is recorded only when start() did not throw, since
                        // both are in the same try.
                        playerState[trackIndex] = 0; //playing
                    } catch (Exception e) {}

                    try
                    {
                        int vol;
                        VolumeControl vc = (VolumeControl) mp.getControl("VolumeControl");

                        // Bit 5 of the flags chooses the effects volume; sfxVolume 100 gives level
                        // 80 on VolumeControl's 0-100 scale.
                        boolean isSfx = (((trackTable[trackIndex][4] >> 5) & 1) == 1);
                        if (isSfx)
                            vol = (100 * GameMidlet.sfxVolume) / 125;
                        else
                            vol = (100 * GameMidlet.musicVolume) / 125;

                        vc.setLevel(vol);
                    } catch (Exception e) {}
                }
            }
        }
    }

    /**
     * Stops the player behind trackId and marks the row finished (1). Rows without the
     * load-and-stay bit (bit 1) also have their player deallocated or closed and their row reset
     * to -1, so preparePlayer has to load them again.
     */
    public static void stopTrack(int trackId)
    {
        boolean oneTimeTrack;
        if (trackId < 0)
            return;
        int trackIndex = findTrackIndex(trackId);
        int playerIndex = playerInfo[trackIndex][2];
        if (playerIndex >= 0)
        {
            Player player = (Player) players[playerIndex];
            try
            {
                if (player.getState() != Player.CLOSED)
                    player.stop();
            } catch (Exception e) {}
            oneTimeTrack = !(((trackTable[trackIndex][4] >> 1) & 1) == 1); // not kept in memory
            playerState[trackIndex] = 1; //finished
            if (oneTimeTrack)
            {
                try
                {
                    if (player.getState() == Player.PREFETCHED)
                        player.deallocate();
                    // deallocate takes a prefetched player back to REALIZED, so this check then
                    // closes it.
                    if ((player.getState() == Player.REALIZED) || (player.getState() == Player.UNREALIZED))
                        player.close();
                } catch (Exception e) {}
                players[trackIndex] = null;
                playerInfo[trackIndex][0] = -1;
                playerInfo[trackIndex][1] = -1;
                playerInfo[trackIndex][2] = -1;
                playerState[trackIndex] = -1;
            }
        }
    }

    //////////////////////////////////////////////////////////////////////
    // CONTROL METHODS
    //////////////////////////////////////////////////////////////////////

    /**
     * Monitor player state and take appropriate actions depending on that.
     */
    public void playerUpdate(Player player, String eventType, Object eventData)
    {
        // Ignores every event while paused. The player is matched to its players slot, then to the
        // first row in state 0 that uses that slot, so a shared player reports for the track
        // playing on it.
        if (!paused)
        {
            int index = -1;
            for (int i = 0; i < trackCount; i++ )
                if (player == players[i])
                {
                    index = i;
                    break;
                }
            int trackId = -1;
            int trackIndex = -1;
            for (int l = 0; l < trackCount; l++ )
                if (index == playerInfo[l][2] && playerState[l] == 0)
                {
                    trackId = playerInfo[l][0];
                    trackIndex = findTrackIndex(trackId);
                    break;
                }

            if (trackIndex >= 0)
            {
                if (eventType == PlayerListener.STOPPED)
                {
                    stopOrRelease(trackId);
                } else if (eventType == PlayerListener.END_OF_MEDIA)
                {
                    // End of media: the track is stopped or released and set to waiting (2), then
                    // advanceTrack picks a follow-up track or the next playlist entry.
                    stopOrRelease(trackId);
                    playerState[trackIndex] = 2; //waiting for the next track
                    advanceTrack(trackIndex);
                }
            }
        }
    }

    /**
     * Builds trackTable, creates the per-track arrays on the first call only, and clears every
     * row. It then prepares each track with the prepare bit (bit 0) and reports progress on the
     * loading screen as 0 to 50 percent. Any track with the stream bit (bit 2) starts SoundThread
     * if it does not exist yet.
     */
    public static void initPlayers()
    {
        buildTrackTable();
        trackCount = trackTable.length;

        if (players == null)
        {
            players = new Object[trackCount];
            playerInfo = new int[trackCount][4];
            playerState = new byte[trackCount];
            savedState = new int[trackCount];
            startTimes = new long[trackCount];
        }

        for (int i = 0; i < trackCount; i++ )
        {
            playerInfo[i][0] = -1;
            playerInfo[i][1] = -1;
            playerInfo[i][2] = -1;
            playerState[i] = -1;
            savedState[i] = -1;
            startTimes[i] = -1L;
            players[i] = null;
        }

        System.gc();

        boolean anyStreaming = false;
        int i, flags;

        for (i = 0; i < trackCount; i++ )
        {
            flags = trackTable[i][4];
            boolean streamingMusic = (((flags >> 2) & 1) == 1);
            boolean doPrepare = (((flags >> 0) & 1) == 1);

            if (doPrepare && (players[i] == null))
            {
                preparePlayer(i);
            }
            if (streamingMusic)
                anyStreaming = true;
            if (GameCanvas.loadingScreen != null)
            {
                // With 20 tracks, track 10 sets progress to 10*50/20 = 25.
                GameCanvas.loadingScreen.progress = (i * 50) / trackCount;
                Thread.yield();
            }
        }
        if (anyStreaming && soundThread == null)
        {
            soundThread = new SoundThread();
            soundThread.start();
        }
        prepared = true;
    }

    /**
     * Plays trackId or, when its row names a random list in column 5, a random member of that
     * list. Streamed tracks go to SoundThread's queue and the others to playIfNotPaused. The
     * requested row is then marked waiting (4) unless it is already playing.
     */
    public static void startPlaylist(int trackId)
    {
        int i;
        int trackIndex;
        int nextIndex = -1;
        Vector candidates;
        if (trackId >= 0)
        {
            trackIndex = findTrackIndex(trackId);

            if (trackIndex >= 0)
            {
                // Nothing plays when all sound is off. Playlist tracks (bit 3) also need setting 0
                // (music), and other tracks need setting 1 (effects), except the track at row 0.
                int flags = trackTable[trackIndex][4];
                // Respect the music / sound settings
                if (((((flags >> 3) & 1) == 1) && (!GameMidlet.isSettingOn(0)))
                || ((((flags >> 3) & 1) != 1) && (!GameMidlet.isSettingOn(1)) && (trackIndex != 0))
                || GameMidlet.isSettingOn(-1))
                    return;
                boolean stream = (((flags >> 2) & 1) == 1);

                nextIndex = trackId;
                if (trackTable[trackIndex][5] >= 0)
                {
                    candidates = new Vector(1, 1);
                    int gl = trackTable[trackIndex][5];

                    for (i = 0; i < trackCount; i++ )
                    {
                        if ((trackTable[trackIndex][5] >= 0) && (trackTable[i][5] == gl))
                            candidates.addElement(new Integer(trackTable[i][0]));
                    }
                    // If three rows share list 1, one of their three ids is picked at random. A
                    // list containing only this track keeps trackId.
                    if (candidates.size() > 1)
                        nextIndex = ((Integer) candidates.elementAt(GameMidlet.randomInt(candidates.size()))).intValue();
                }

                if (stream)
                {
                    if (!SoundThread.running)
                    {
                        soundThread = new SoundThread();
                        soundThread.start();
                    }
                    SoundThread.queueTrack(nextIndex);
                } else
                    playIfNotPaused(nextIndex);

                if (playerState[trackIndex] != 0) //NOTPLAY
                    playerState[trackIndex] = 4; //WAITING TO BE STARTED
            }
        }
    }

    /**
     * Before trackId plays, stops every row that is playing (0) or waiting to start (4) with a
     * priority at or below its own. Rows waiting for a successor (2) are stopped whatever their
     * priority. The one-time bit (4) narrows this: such rows are stopped only when they and the
     * caller are both playlist tracks or both not.
     */
    public static void stopOthers(int trackId)
    {
        int trackIndex = findTrackIndex(trackId);
        if (trackIndex >= 0)
        {
            int pri = trackTable[trackIndex][3];
            int i, p;
            boolean stopLevel, isPlaylisted, callerPlaylisted = (((trackTable[trackIndex][4] >> 3) & 1) == 1);
            for (i = 0; i < trackCount; i++ )
            {
                // If the current level playing has a lower priority, stop it
                if (inclusiveCompare)
                    stopLevel = trackTable[i][3] <= pri;
                else
                    stopLevel = trackTable[i][3] < pri;
                if ((playerState[i] != 0)
                && (playerState[i] != 4))
                    stopLevel = false;
                if (playerState[i] == 2)
                    stopLevel = true;

                if (stopLevel)
                {
                    p = playerInfo[i][0];
                    isPlaylisted = (((trackTable[i][4] >> 3) & 1) == 1);
                    boolean stopMe = (((trackTable[i][4] >> 4) & 1) == 1);
                    if (!stopMe)
                        stopMe = true;
                    else if (isPlaylisted && callerPlaylisted || !isPlaylisted && !callerPlaylisted)
                        stopMe = true;
                    else
                        stopMe = false;
                    if (stopMe)
                        releasePlayer(p, trackId);
                }
            }
        }
    }

    /**
     * Marks the row finished (1) so it is not started again, then stops or releases its track.
     */
    public static void releasePlayer(int trackId, int callerId)
    {
        int trackIndex = findTrackIndex(trackId);
        if (trackIndex > 0)
        {
            playerState[trackIndex] = 1; //do not start again
            stopOrRelease(trackId);
        }
    }

    /**
     * Routes by the stream bit (2): streamed tracks stop through SoundThread, the others through
     * stopTrack. Negative ids, such as those of cleared rows passed by pauseAll, are ignored.
     */
    public static void stopOrRelease(int trackId)
    {
        if (trackId >= 0)
        {
            int trackIndex = findTrackIndex(trackId);
            boolean isStream = (((trackTable[trackIndex][4] >> 2) & 1) == 1);
            if (!isStream)
                stopTrack(trackId);
            else
                SoundThread.stopTrack(trackId);
        }
    }

    /**
     * Chooses what follows a row that just ended. A positive column 6 is a fixed next track id
     * that is started at once; in the built table, track 0 is followed by track 1. Otherwise a
     * playlist row in state 2 restarts its own id or a random different member of its list.
     */
    public static boolean advanceTrack(int trackIndex)
    {
        boolean ok = false;
        int trackId = playerInfo[trackIndex][0];
        if (trackIndex >= 0)
        {
            boolean playlisted = (((trackTable[trackIndex][4] >> 3) & 1) == 1);
            boolean finished = playerState[trackIndex] == 2;  //waitingEE
            int nextIndex = -1;
            // The state is set to waiting before startPlaylist, so stopOthers, called through
            // playTrack, releases this row.
            if (trackTable[trackIndex][6] > 0)
            {
                playerState[trackIndex] = 2;
                nextIndex = trackTable[trackIndex][6];
                startPlaylist(nextIndex);
                return true;
            }
            if (playlisted && finished)
            {
                nextIndex = trackId;
                if (trackTable[trackIndex][5] >= 0)
                {
                    int gl = trackTable[trackIndex][5];
                    Vector candidates = new Vector(1, 1);
                    for (int i = 0; i < trackCount; i++ )
                        if ((trackTable[trackIndex][5] >= 0) && (trackTable[i][5] == gl) && (trackId != trackTable[i][0]))
                            candidates.addElement(new Integer(trackTable[i][0]));
                    if (candidates.size() > 1)
                    {
                        // The candidates leave out the current id, so the first pick already
                        // differs. A list with only one other member keeps the current id, because
                        // the pick needs more than one candidate.
                        while (nextIndex == trackId)
                            nextIndex = ((Integer) candidates.elementAt(GameMidlet.randomInt(candidates.size()))).intValue();
                    }
                }
                if (nextIndex < 0) // did not choose something
                    nextIndex = trackTable[trackIndex][0];

                playerState[trackIndex] = 2;
                startPlaylist(nextIndex);
                ok = true;
            }
        }
        return ok;
    }

    /**
     * Stops or releases each row's current track without setting paused. stopTrack leaves state 1
     * or -1, so resumeAll does not restart these tracks.
     */
    public static void pauseAll()
    {
        for (int t = 0; t < trackCount; t++ )
            stopOrRelease(playerInfo[t][0]);
    }

    public static void playIfNotPaused(int trackId)
    {
        // While paused is set the request is dropped, not queued.
        if (!paused)
        {
            playTrack(trackId);
        }
    }

    /**
     * Stops playing of all tracks that are currently in use and saves
     * their state, so it can later be restored when resumeAll is
     * called.
     */
    public static void stopAllTracks()
    {
        paused = true;

        for (int i = 0; i < trackCount; i++ )
        {
            if ((playerState[i] == 0) || (playerState[i] == 4)) //playing || waitingPS
            {
                int trackId = playerInfo[i][0];

                savedState[i] = trackId;
                stopOrRelease(trackId);
                // State 3 is what resumeAll looks for. It is set after stopOrRelease, whose
                // stopTrack would otherwise leave 1, or -1 for a released row.
                playerState[i] = 3;
            }
        }
    }

    /**
     * Resume all tracks that were stopped by stopAllTracks.
     */
    public static void resumeAll()
    {
        int i;

        // paused is cleared first, because startPlaylist plays through playIfNotPaused, which does
        // nothing while paused is set.
        paused = false;
        for (i = 0; i < trackCount; i++ )
            if (playerState[i] == 3)
            startPlaylist(savedState[i]);
    }

    /**
     * Prefers the row whose player was set up for this id, then falls back to the first row
     * listing the id in trackTable. Returns -1 when neither matches.
     */
    public static int findTrackIndex(int trackId)
    {
        int index = -1;
        for (int i = 0; i < trackCount; i++ )
        {
            if (playerInfo[i][0] == trackId)
            {
                index = i;
                break;
            }
        }
        if (index == -1)
        {
            for (int i = 0; i < trackCount; i++ )
            if (trackTable[i][0] == trackId)
                return i;
        }

        return index;
    }

    public static int getTrackState(int trackId)
    {
        // Returns -1 both for unknown ids and for rows that hold no state.
        int idx = findTrackIndex(trackId);
        byte state = -1;
        if (idx >= 0)
            state = playerState[idx];

        return state;
    }

    /**
     * Keeps only the rows whose audio file exists in the JAR, in their listed order. Indices are
     * positions among the files found, while ids stay in column 0: if the second file is absent,
     * id 2 ends up at index 1.
     */
    private static void buildTrackTable()
    {
        int[][] tracks = new int[][] {
            {0, 0, 0, 0, 0, -1, 1, 18540}, {1, 1, 0, 0, 8, -1, -1, 66472}, {2, 2, 0, 0, 8, 1, -1, 90650},
            {3, 3, 0, 0, 8, 1, -1, 83334}, {4, 4, 0, 0, 8, 2, -1, 71887}, {5, 5, 0, 0, 8, 2, -1, 81385},
            {6, 10, 0, 5, 0, -1, -1, 3995}, {7, 11, 0, 5, 0, -1, -1, 7437}, {8, 12, 0, 5, 0, -1, -1, 2835},
            {9, 20, 0, 1, 0, -1, -1, 258}, {10, 21, 0, 0, 0, -1, -1, 298}, {11, 22, 0, 0, 0, -1, -1, 1087},
            {12, 23, 0, 0, 0, -1, -1, 1436}, {13, 24, 0, 0, 0, -1, -1, 916}, {14, 30, 0, 0, 0, -1, -1, 488},
            {15, 31, 0, 2, 0, -1, -1, 1717}, {16, 32, 0, 3, 0, -1, -1, 530}, {17, 33, 0, 1, 0, -1, -1, 480},
            {18, 34, 0, 0, 0, -1, -1, 2996}, {19, 35, 0, 0, 0, -1, -1, 489}, {20, 36, 0, 0, 0, -1, -1, 1070},
            {21, 40, 0, 0, 0, -1, -1, 256}, {22, 41, 0, 2, 0, -1, -1, 518}, {23, 42, 0, 3, 0, -1, -1, 1210},
            {24, 43, 0, 1, 0, -1, -1, 1725}, {25, 44, 0, 0, 0, -1, -1, 1309}, {26, 45, 0, 0, 0, -1, -1, 518},
            {27, 46, 0, 0, 0, -1, -1, 2586}, {28, 50, 0, 0, 0, -1, -1, 1391}, {29, 51, 0, 0, 0, -1, -1, 940},
            {30, 52, 0, 0, 0, -1, -1, 2602}
        };
        // find out which audios exists
        boolean[] trackExists = new boolean[tracks.length];
        String trackPath = "";
        int totalAudios = 0;
        for (int i = 0; i < tracks.length; i++ )
        {
            // File names follow the same scheme as preparePlayer. The lookup goes through String's
            // class with an absolute path, so it finds the same JAR resources.
            if (tracks[i][1] < 10)
                trackPath = "/0" + tracks[i][1] + mediaExtensions[tracks[i][2]];
            else
                trackPath = "/" + tracks[i][1] + mediaExtensions[tracks[i][2]];

            //check for the existence of the track
            InputStream stream = "".getClass().getResourceAsStream(trackPath);
            if (stream == null)
                trackExists[i] = false;
            else
            {
                trackExists[i] = true;
                totalAudios++;
                try
                {
                    stream.close();
                } catch (Exception e) {}
            }
        }

        //now build the actual AUDIO table.
        GameMidlet.trackTable = new int[totalAudios][8];
        int newIndex = 0;
        for (int i = 0; i < tracks.length; i++ )
        {
            if (trackExists[i])
            {
                System.arraycopy(tracks[i], 0, GameMidlet.trackTable[newIndex], 0, tracks[i].length);
                newIndex++;
            }
        }
    }

    /**
     * Rewrites the given menu as the in-game menu. The first entry (text 149) runs command 3, and
     * the others open menus 60 or 61, 59 (campaign mode only), 2 and 4. A final type-2 record sets
     * the right soft key to command 3 with frame 0. The array grows when too short and is first
     * filled with -1, so unused fields and spare records stay -1, and paintMenu skips records of
     * type -1.
     */
    public static void buildGameMenu(final int index)
    {
        int size;
        short[] temp;
        int h;

        size = 5;
        if (GameCanvas.campaignMode)
            size++;
        size *= 4;
        temp = menuTable[index];
        if ((temp == null) || (temp.length < size))
        {
            menuTable[index] = null;
            temp = new short[size];
            menuTable[index] = temp;
        }
        clearMenu(index);
        temp = menuTable[index];
        h = 0;
        temp[0]  = 149;
        temp[1]  = 3;
        temp[2]  = 101;
        h += 4;
        temp[4]  = 104;
        // Type 100 makes this parameter a menu index: 60 in campaign mode, 61 otherwise.
        if (GameCanvas.campaignMode)
            temp[5] = 60;
        else
            temp[5] = 61;
        temp[6]  = 100;
        h += 4;
        if (GameCanvas.campaignMode)
        {
            temp[8]  = 152;
            temp[9]  = 59;
            temp[10]  = 100;
            h += 4;
        }
        temp[h + 0] = 142;
        temp[h + 1] = 2;
        temp[h + 2] = 100;
        h += 4;
        temp[h + 0] = 107;
        temp[h + 1] = 4;
        temp[h + 2] = 100;
        h += 4;
        // right soft key
        temp[h + 1] = 3;
        temp[h + 2] = 2;
        temp[h + 3] = 0;
        h += 4;

        menuTable[index] = temp;
    }

    /**
     * Builds one slot per entry of GameCanvas.buildList, whose element 0 is the count. Each slot
     * gets the item's text, its icon and the highest unlocked level. Its state is 1 unless the
     * item is already placed (type 4), the bonus limit is reached (type 9), or a required flag is
     * missing. The cursor jumps to the last built item and falls back to slot 0 if that slot is
     * disabled.
     */
    public static void buildListMenu()
    {
        int num = GameCanvas.buildList[0];

        if (menuItems == null || menuItems.length != num * 4)
        {
            menuItems = null;
            menuItems = new short[num * 4];
        }
        menuCursor = 0;
        int h = 0;

        for (int i = 0; i < num; i++ )
        {
            int k = GameCanvas.buildList[i + 1];
            int p = GameCanvas.itemBase[k];

            // The icon frame is the high 16 bits of column 9, so 0x00050000 gives frame 5.
            short iconFrame = (short) ((GameCanvas.itemData[p][9] & 0xFFFF0000) >> 16);

            // the highest level that is open, if any
            int levelCount = GameCanvas.getChainLength(p);
            short level = 0;
            for (int t = 0; t < levelCount; t++ )
            {
                if (GameCanvas.isUnlocked(GameCanvas.getLevelRow(p, t)))
                    level = (short) t;
            }

            // if the currently open item is this item, move the cursor to it
            if ((GameCanvas.lastBuilt >= 0) && (p == GameCanvas.lastBuilt))
            {
                menuCursor = i;
                level = GameCanvas.lastBuiltLevel;
            }

            // default to valid
            int c = 1;

            if (GameCanvas.itemData[p][3] == 4)
            {
                for (int ii = 0; ii < GameCanvas.objects.length; ii++ )
                {
                    int placed = GameCanvas.objects[ii][5];
                    // An object counts as this item when its item row minus its level (column 1)
                    // equals the base row p.
                    if (placed >= 0 && placed < GameCanvas.itemData.length && placed - GameCanvas.itemData[placed][1] == p)
                    {
                        c = 0;
                    }
                }
            }

            if (GameCanvas.itemData[p][3] == 9 && GameCanvas.getBonusCount() >= GameCanvas.getRank())
                c = 0;

            // check the required flags of this item
            int requirementIndex = GameCanvas.itemData[p][13];
            int[][] required = GameCanvas.requirements[requirementIndex];
            for (int ii = 0; ii < required.length; ii++ )
            {
                int[] requirement = required[ii];
                // Each requirement is a pair whose second value is 1-based. unlockAll overrides
                // any flag that is not set.
                int flagIndex = GameCanvas.getFlagIndex(requirement[0], requirement[1] - 1);
                if (((GameCanvas.unlockedFlags >> flagIndex) & 1L) != 1L && !GameCanvas.unlockAll)
                    c = 0;
            }

            if (c == 0 && menuCursor == i)
            {
                menuCursor = 0;
                level = 0;
            }
            menuItems[h + 0] = (short) GameCanvas.itemData[p][2];
            menuItems[h + 1] = iconFrame;
            menuItems[h + 3] = (short) c;
            menuItems[h + 2] = level;

            h += 4;
        }

    }

    /**
     * Builds a single slot for the upgrade whose owned level sits in bits 0-1 of upgradeLevels,
     * using row level-1 of the upgrades table; level 2 uses row 1.
     */
    public static void buildGildingMenu()
    {
        if (menuItems == null || menuItems.length != 4)
        {
            menuItems = null;
            menuItems = new short[4];
        }
        menuCursor = 0;

        int i = (int) (GameCanvas.upgradeLevels >> 0 & 3L) - 1;
        short iconFrame = (short) ((GameCanvas.upgrades[0 + i][3] & 0xFFFF0000) >> 16);

        menuItems[0] = (short) GameCanvas.upgrades[0 + i][2];
        menuItems[1] = iconFrame;
        menuItems[3] = 1;
        menuItems[2] = (short) i;
    }

    /**
     * Lists the actions for the object under the cursor in a fixed order: next level, blessings,
     * research, repair, move, gilding, sell. Column 2 of each slot holds the command that
     * handleCommand(50) runs for it; 52, for next level, opens menu 50.
     */
    public static void buildObjectMenu(final int index)
    {
        int objectIndex = GameCanvas.getObjectAt(GameCanvas.cursorX, GameCanvas.cursorY);
        int[] objectData = GameCanvas.objects[objectIndex];
        int[] selectedOptionData = GameCanvas.itemData[objectData[5]];
        GameCanvas.selectedObject = objectIndex;
        boolean hasNextLevel = false;
        boolean hasSell = false;
        boolean hasResearch = false;
        boolean hasMove = false;
        boolean hasRepair = false;
        boolean hasBlessings = false;
        boolean hasGilding = false;
        int numSl = 0;

        if (selectedOptionData[0] != 1 && selectedOptionData[3] != 10 && selectedOptionData[3] != 11)
        {
            hasSell = true;
            numSl++;
        }
        if (selectedOptionData[0] == 14)
        {
            hasBlessings = true;
            numSl++;
        }
        if (selectedOptionData[0] == 10)
        {
            hasResearch = true;
            numSl++;
        }
        // Next level needs a level chain longer than the current level plus 1. For a research
        // building it also needs no upgrade in progress (upgradeTimer below 0).
        if (GameCanvas.getChainLength(objectData[5]) > selectedOptionData[1] + 1 && (!hasResearch || GameCanvas.upgradeTimer < 0))
        {
            hasNextLevel = true;
            numSl++;
        }
        // Column 12 holds current health in the low 16 bits and maximum health in the high 16.
        // Repair is offered while current is below maximum: 0x00640032 means 50 of 100.
        if ((short) (objectData[12] & 0xFFFF) < (short) ((objectData[12] & 0xFFFF0000) >> 16) && selectedOptionData[3] != 6)
        {
            hasRepair = true;
            numSl++;
        }
        if (selectedOptionData[0] == 6
        || selectedOptionData[0] == 3
        || selectedOptionData[0] == 13
        || selectedOptionData[0] == 17
        || selectedOptionData[0] == 11)
        {
            hasMove = true;
            numSl++;
        }

        short gildingText = 0;
        // Gilding needs column 9 below 0 and the high half of column 22 at most 0. The loop steps
        // by 3 because upgrades holds three rows per upgrade, and only the upgrade at bit shift 0
        // qualifies.
        if (objectData[9] < 0 && ((short) ((objectData[22] & 0xFFFF0000) >> 16) <= 0))
        {
            for (int u = 0; u < GameCanvas.upgrades.length; u += 3)
            {
                int shift = GameCanvas.upgrades[u][0];
                int owned = (int) (GameCanvas.upgradeLevels >> shift & 3L);
                int applied = objectData[8] >> shift & 3;
                boolean eligible = ((selectedOptionData[20] >> shift) & 1) == 1;

                if ((applied == 0) && (owned > 0) && eligible && (shift == 0))
                {
                    gildingText = (short) GameCanvas.upgrades[u][2];
                    hasGilding = true;
                    numSl++;
                }
            }
        }

        // Four shorts per slot; an array that already has the right size is reused.
        int numO = numSl * 4;
        if (menuItems == null || menuItems.length != numO)
        {
            menuItems = null;
            menuItems = new short[numO];
        }

        if (numSl > 0)
            menuCursor = 0;
        int h = 0;
        if (hasNextLevel)
        {
            if (selectedOptionData[0] == 3)
                menuItems[0] = 206;
            else
                menuItems[0] = 44;
            menuItems[1] = 34;
            menuItems[3] = 1;
            menuItems[2] = 52;
            h += 4;
        }
        if (hasBlessings)
        {
            menuItems[h + 0] = 39;
            menuItems[h + 1] = 11;
            menuItems[h + 3] = 1;
            menuItems[h + 2] = 54;
            h += 4;
        }
        if (hasResearch)
        {
            menuItems[h + 0] = 42;
            menuItems[h + 1] = 41;
            menuItems[h + 3] = 1;
            menuItems[h + 2] = 51;
            h += 4;
        }
        if (hasRepair)
        {
            // Bit 5 of column 13 selects the other set of texts, icon and command (24 instead of
            // 23). Commands 23 and 24 set and clear that bit.
            if ((objectData[13] >> 5 & 1) == 1)
            {
                if (selectedOptionData[0] == 3)
                    menuItems[h + 0] = 36;
                else
                    menuItems[h + 0] = 41;
                menuItems[h + 1] = 40;
                menuItems[h + 3] = 1;
                menuItems[h + 2] = 24;
                h += 4;
            } else
            {
                if (selectedOptionData[0] == 3)
                    menuItems[h + 0] = 35;
                else
                    menuItems[h + 0] = 40;
                menuItems[h + 1] = 32;
                menuItems[h + 3] = 1;
                menuItems[h + 2] = 23;
                h += 4;
            }
        }
        if (hasMove)
        {
            menuItems[h + 0] = 38;
            menuItems[h + 1] = 35;
            menuItems[h + 3] = 1;
            menuItems[h + 2] = 49;
            h += 4;
        }
        if (hasGilding)
        {
            menuItems[h + 0] = gildingText;
            menuItems[h + 1] = 23;
            menuItems[h + 3] = 1;
            menuItems[h + 2] = 53;
            h += 4;
        }
        if (hasSell)
        {
            if (selectedOptionData[0] == 3)
                menuItems[h + 0] = 34;
            else
                menuItems[h + 0] = 33;
            menuItems[h + 1] = 33;
            menuItems[h + 3] = 1;
            menuItems[h + 2] = 13;
            h += 4;
        }
    }

    /**
     * Offers two slots for the object's next two levels, rows +1 and +2 of its item, with 1 and 2
     * in column 2. The first slot is open only at level 0. From level 1 on it is closed, the
     * cursor starts on the second slot, and that slot keeps the text and icon of row +1.
     */
    public static void buildNextLevelMenu(final int index)
    {
        int current = GameCanvas.getObjectAt(GameCanvas.cursorX, GameCanvas.cursorY);
        int l = GameCanvas.objects[current][5];
        if (menuItems == null || menuItems.length != 2 * 4)
        {
            menuItems = null;
            menuItems = new short[2 * 4];
        }
        menuCursor = 0;

        short levelText = (short) GameCanvas.itemData[GameCanvas.objects[current][5] + 1][2];
        short ownText = (short) GameCanvas.itemData[GameCanvas.objects[current][5]][2];
        short levelIcon = (short) ((GameCanvas.itemData[GameCanvas.objects[current][5] + 1][9] & 0xFFFF0000) >> 16);

        int firstOpen = 1;
        int h = 0;
        if (GameCanvas.itemData[GameCanvas.objects[current][5]][1] >= 1)
        {
            firstOpen = 0;
            menuCursor++;
        }
        // When the level shares the current item's text, fixed texts 93 and 94 are shown instead.
        if (levelText != ownText)
            menuItems[h + 0] = levelText;
        else
            menuItems[h + 0] = 93;
        menuItems[h + 1] = levelIcon;
        menuItems[h + 3] = (short) firstOpen;
        menuItems[h + 2] = 1;
        h += 4;
        if (firstOpen != 0)
        {
            levelText = (short) GameCanvas.itemData[GameCanvas.objects[current][5] + 2][2];
            levelIcon = (short) ((GameCanvas.itemData[GameCanvas.objects[current][5] + 2][9] & 0xFFFF0000) >> 16);
        }
        int secondOpen = 0;
        // The second slot opens at level 1, or at level 0 when bit l+2 of topLevelsReached is set;
        // for row l = 5 that is bit 7.
        if ((GameCanvas.itemData[l][1] == 1) || ((GameCanvas.itemData[l][1] == 0) && (((GameCanvas.topLevelsReached >> (l + 2)) & 1L) == 1L)))
            secondOpen = 1;
        if (levelText != ownText)
            menuItems[h + 0] = levelText;
        else
            menuItems[h + 0] = 94;
        menuItems[h + 1] = levelIcon;
        menuItems[h + 3] = (short) secondOpen;
        menuItems[h + 2] = 2;
    }

    /**
     * Builds one slot per upgrade. A slot gets state 1 when the limit in upgradeLimits exceeds the
     * owned level and the object's level is at least the owned level, 2 for the upgrade in
     * progress, and 0 otherwise. Column 2 stores the owned level, which handleCommand(15) adds to
     * cursor*3 to find the row to buy. With nothing available a popup is shown.
     */
    public static void buildUpgradeMenu()
    {
        int size = GameCanvas.upgrades.length / 3 * 4;
        if (menuItems == null || menuItems.length != size)
        {
            menuItems = null;
            menuItems = new short[size];
        }
        menuCursor = 0;
        int h = 0;
        boolean foundEnabled = false;
        int available = 0;
        for (int u = 0; u < GameCanvas.upgrades.length; u += 3)
        {
            int shift = GameCanvas.upgrades[u][0];
            // Each upgrade's level takes two bits at its shift, so shift 2 reads bits 2-3 and
            // gives a value from 0 to 3.
            int limit = (int) (GameCanvas.upgradeLimits >> shift & 3L);
            int owned = (int) (GameCanvas.upgradeLevels >> shift & 3L);
            int current = GameCanvas.getObjectAt(GameCanvas.cursorX, GameCanvas.cursorY);
            int objectLevel = -1;
            int state = 0;
            if (current > 0)
                objectLevel = GameCanvas.itemData[GameCanvas.objects[current][5]][1];
            if (limit > owned && objectLevel >= owned)
            {
                state = 1;
                available++;
            }
            // an upgrade in progress disables all other entries
            if (GameCanvas.upgradeTimer >= 0)
            {
                if (GameCanvas.upgradeIndex == u + owned)
                    state = 2;
                else
                    state = 0;
            }
            if (state == 0)
            {
                // The cursor moves past leading disabled slots so it starts on the first enabled
                // one.
                if (!foundEnabled)
                    menuCursor++;
            } else
                foundEnabled = true;

            if (state == 2)
                menuItems[h + 0] = 43;
            else
                menuItems[h + 0] = (short) GameCanvas.upgrades[u][2];
            menuItems[h + 1] = (short) ((GameCanvas.upgrades[u][3] & 0xFFFF0000) >> 16);
            menuItems[h + 3] = (short) state;
            menuItems[h + 2] = (short) owned;
            h += 4;
        }
        if (available == 0)
            GameCanvas.showPopup(65539, 6, 33);
    }

    /**
     * Builds one slot per bonus, with state 1 when its price (column 6) is no more than money. The
     * cursor starts on the first affordable slot.
     */
    public static void buildObjectBonusMenu()
    {
        int num = GameCanvas.getBonusCount();
        int size = 4 * num;

        if ((menuItems == null) || (menuItems.length != size))
        {
            menuItems = null;
            menuItems = new short[size];
        }
        menuCursor = 0;

        boolean foundEnabled = false;
        int count = 0;
        int h = 0;
        for (int i = 0; i < num; i++ )
        {
            int c = 0;
            if (GameCanvas.bonuses[i][6] <= GameCanvas.money)
            {
                c = 1;
                count++;
            }
            if (c >= 1)
                foundEnabled = true;
            else if (c == 0 && !foundEnabled)
                menuCursor++;

            menuItems[h + 0] = (short) GameCanvas.bonuses[i][1];
            menuItems[h + 1] = (short) GameCanvas.bonuses[i][2];
            menuItems[h + 3] = (short) c;
            menuItems[h + 2] = -1;

            h += 4;
        }
    }

    /**
     * Builds the bonus slots only when there are bonuses and some object of kind 14 among the
     * first 60 has column 6 at or below 0. Bonuses of kind 2 with a positive column 8 get state 4,
     * the rest 1, and column 2 holds the bonus index for useBonus; track 8 is then started.
     * Otherwise every menu is closed and dialog 65550 is shown.
     */
    public static void buildBonusMenu()
    {
        boolean oracleReady = false;
        int num = GameCanvas.getBonusCount();
        int size = num * 4;
        for (int i = 0; i < 60; i++ )
            if ((GameCanvas.objects[i][5] >= 0) && (GameCanvas.itemData[GameCanvas.objects[i][5]][0] == 14) && (GameCanvas.objects[i][6] <= 0))
                oracleReady = true;
        if ((size != 0) && oracleReady)
        {
            if (menuItems == null || menuItems.length != size)
            {
                menuItems = null;
                menuItems = new short[size];
            }
            menuCursor = 0;

            boolean foundEnabled = false;
            int h = 0;
            for (int i = 0; i < num; i++ )
            {
                if ((GameCanvas.bonuses[i][0] == 2) && (GameCanvas.bonuses[i][8] > 0))
                {
                    // drawMenuSlots covers a state 4 slot only while money is below that bonus's
                    // price.
                    menuItems[h + 3] = 4;
                    if (!foundEnabled)
                        menuCursor++;
                } else
                {
                    menuItems[h + 3] = 1;
                    foundEnabled = true;
                }

                menuItems[h + 0] = (short) GameCanvas.bonuses[i][1];
                menuItems[h + 1] = (short) GameCanvas.bonuses[i][2];
                menuItems[h + 2] = (short) i;

                h += 4;
            }
            startPlaylist(8);
            return;
        }
        menuItems = null;
        handleCommand(11);
        menuActive = false;
        GameCanvas.closeMenu();
        GameCanvas.clearKeys();
        GameCanvas.showDialog(65550);
    }

    // Clear the given menu
    public static void clearMenu(final int index)
    {
        // Every field becomes -1, so each record gets type -1, which paintMenu skips.
        short[] temp = menuTable[index];
        int l = temp.length;

        for (int i = 0; i < l; i++ )
            temp[i] = -1;
    }

    /**
     * Returns the menu's total height by calling the drawing methods with a null Graphics, which
     * only measure. Measuring a selected button still runs scrollIntoView. Titles, headers,
     * soft-key records and the slot bar add no height here.
     */
    static int measureMenu(int index)
    {
        int menuHeight = 0;
        short[] data = menuTable[index];

        itemCount = countItems(index);

        int li = 0;
        int ti = 0;

        int yPos = scrollY;
        for (int i = 0; i < itemCount; i++ )
        {
            String text = null;
            if ((itemTexts != null) && (itemTexts[i] != null))
                text = itemTexts[i];

            int height;
            switch (data[(i << 2) + 2])
            {
                case 1:
                case 2:
                case 3:
                case 106:
                    break;
                case 50:
                    drawTitle(null, text, -1, 0);
                    break;
                case 52:
                    height = GameCanvas.drawBanner(null, 1);
                    menuHeight += height;
                    yPos += height;
                    break;
                case 68:
                    {
                        // li must advance in the same item order that buildMenuItems used when
                        // filling itemLines for types 68, 103 and 104.
                        String[] fontLines = itemLines[li];
                        li++;
                        height = drawLines(null, fontLines, 0);
                        menuHeight += height;
                        yPos += height;
                    }
                    break;
                case 102:
                    height = drawItemRow(null, text, yPos, i == selectedIndex, ti);
                    menuHeight += height;
                    ti++;
                    yPos += height;
                    break;
                case 103:
                case 104:
                    {
                        String[] fontLines = itemLines[li];
                        li++;
                        height = drawCenteredLines(null, fontLines, 0, -1);
                        menuHeight += height;
                        yPos += height;
                    }
                    break;
                case 105:
                    height = drawIcon(null, data[(i << 2) + 1], 0, 0);
                    menuHeight += height;
                    yPos += height;
                    break;
                default:
                    height = drawButton(null, text, yPos, i == selectedIndex, 0);
                    menuHeight += height;
                    yPos += height;
                    break;
            }
        }
        return menuHeight;
    }

    public static void layoutMenu(short index)
    {
        viewX = GameCanvas.spriteInfo[99][3] - 6;
        // The body starts below header sprite 105 (its column 4 plus twice column 6) and a title
        // area of the title font's height plus 28 pixels.
        viewY = GameCanvas.spriteInfo[105][4] + 2 * GameCanvas.spriteInfo[105][6] + (GameCanvas.fonts[1].getHeight() + 16 + 4 + 8);
        viewWidth = GameCanvas.screenWidth - (GameCanvas.spriteInfo[99][3] - 6) - GameCanvas.spriteInfo[104][3] - 2;
        viewHeight = GameCanvas.screenHeight - (GameCanvas.spriteInfo[105][4] + 2 * GameCanvas.spriteInfo[105][6] + (GameCanvas.fonts[1].getHeight() + 16 + 4 + 8)) - GameCanvas.spriteInfo[100][4] - GameCanvas.spriteInfo[106][4] - 4;

        // small menus
        switch (index)
        {
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
                // Slot menus use a body inset by a tenth of the screen width on each side, 24
                // pixels on a 240-pixel screen.
                viewX = GameCanvas.screenWidth / 10;
                viewY = GameCanvas.spriteInfo[114][4] * 2;
                viewWidth = GameCanvas.screenWidth - 2 * (GameCanvas.screenWidth / 10);
                viewHeight = GameCanvas.screenHeight - GameCanvas.spriteInfo[114][4] * 2 - GameCanvas.spriteInfo[106][4] - GameCanvas.spriteInfo[119][4];
                break;
            default:
                break;
        }

        // text menus
        if (isScrollable(index) || index == 2)
        {
            viewX = GameCanvas.spriteInfo[108][3] + 2;
            viewY = GameCanvas.spriteInfo[105][4] + 2 * GameCanvas.spriteInfo[105][6] + (GameCanvas.fonts[1].getHeight() + 16 + 4 + 8) + GameCanvas.spriteInfo[108][4];
            viewWidth = GameCanvas.screenWidth - GameCanvas.spriteInfo[108][3] + 2 - 10;
            viewHeight = GameCanvas.screenHeight - GameCanvas.spriteInfo[108][4] - GameCanvas.spriteInfo[106][4];
        }

        // selectedIndex is taken from currentMenu, which goToMenu has already set to the menu
        // being laid out.
        scrollY = viewY;
        selectedIndex = firstSelectable(currentMenu);
        GameCanvas.popupMode = -1;

        switch (index)
        {
            case 46:
                buildGameMenu(index);
                GameCanvas.menuOpen = true;
                break;
            case 48:
                buildUpgradeMenu();
                break;
            case 49:
                buildObjectMenu(index);
                break;
            case 50:
                GameCanvas.selectedObject = GameCanvas.getObjectAt(GameCanvas.cursorX, GameCanvas.cursorY);
                buildNextLevelMenu(index);
                break;
            case 51:
                buildObjectBonusMenu();
                break;
            case 52:
                GameCanvas.selectedObject = -1;
                buildBonusMenu();
                break;
            case 53:
                buildGildingMenu();
                break;
            case 54:
                buildListMenu();
                break;
            default:
                break;
        }
        resetClips();

        GameCanvas.setTextBoxOffset(2, -2, 0);
        GameCanvas.setTextBoxOffset(5, -2, 0);
        GameCanvas.setTextBox(0, viewX, viewY, viewWidth, viewHeight);
        GameCanvas.setTextBox(1, viewX, viewY, viewWidth, viewHeight);
        GameCanvas.setTextBox(6, viewX, viewY, viewWidth, viewHeight);
        GameCanvas.setTextBoxOffset(15, -2, 0);
        GameCanvas.setTextBoxOffset(16, -2, 0);
    }

    /**
     * Resets the x and y offsets of text boxes 0 and 6 to 0 and box 1 to -2; moveDown calls it
     * before measuring again.
     */
    public static void resetClips()
    {
        GameCanvas.setTextBoxOffset(0, 0, 0);
        GameCanvas.setTextBoxOffset(6, 0, 0);
        GameCanvas.setTextBoxOffset(1, -2, 0);
    }

    /**
     * Builds the wrapped lines for a type 104 item. Case 1 gives credits with the MIDlet-Version
     * property, 5 the best results of both modes, 6 a list of paired texts, and 7 a character's
     * strongest and weakest stat. Unknown ids return null.
     */
    public static String[] buildText(int textID, Font font, int width, int characterIndex, int titleText)
    {
        String[] itemLines = null;

        switch (textID)
        {
            case 1:
                {
                    // The year is formed from "20" followed by two characters taken from a fixed
                    // string constant.
                    char[] dateStr = new String("20-03-2008").toCharArray();
                    itemLines = wrapText(
                        "(c) 20" + dateStr[8] + dateStr[9] + ",\n"
                        + getText(222) + "\n"
                        + getText(0) + "\nv."
                        + instance.getAppProperty("MIDlet-Version")
                        , font, width, 0);
                }
                break;
            case 5:
                {
                    // timedBestTime is in milliseconds: 125000 gives 2 minutes and 5 seconds,
                    // shown as 2:05 because seconds below 10 get a leading zero.
                    int minutes = (int) (GameCanvas.timedBestTime / 1000L / 60L);
                    int seconds = (int) (GameCanvas.timedBestTime / 1000L % 60L);
                    String header = getText(131) + "\n";
                    String campaignText;
                    if (GameCanvas.campaignBestScore > 0)
                        campaignText = header + getText(145) + " " + GameCanvas.campaignBestScore + "\n"
                            + getText(192) + " " + getText(193 + GameCanvas.campaignBestRank) + "\n\n";
                    else
                        campaignText = header + getText(138) + "\n\n";
                    String timedHeader = campaignText + getText(132) + "\n ";
                    String text;
                    if (GameCanvas.timedBestScore > 0)
                    {
                        String scoreText = timedHeader + getText(145) + " " + GameCanvas.timedBestScore + "\n"
                            + getText(192) + " " + getText(193 + GameCanvas.timedBestRank) + "\n";
                        if (minutes > 0)
                        {
                            String timeText = scoreText + getText(158) + " " + minutes + ":";
                            if (seconds < 10)
                                timeText += "0";
                            text = timeText + seconds + " " + getText(131080) + "\n";
                        } else
                            text = scoreText + getText(158) + " " + seconds + " " + getText(131090);
                    } else
                        text = timedHeader + getText(138);
                    itemLines = wrapText(text, font, width, 0);
                }
                break;
            case 6:
                itemLines = wrapText(
                    getText(112) + ", " + getText(119) + ": " + getText(213) + "\n\n"
                    + getText(113) + ", " + getText(121) + ": " + getText(214) + "\n\n"
                    + getText(114) + ", " + getText(117) + ": " + getText(215) + "\n\n"
                    + getText(111) + ", " + getText(123) + ": " + getText(210) + "\n\n"
                    + getText(116) + ": " + getText(216) + "\n\n"
                    + getText(118) + ": " + getText(217) + "\n\n"
                    + getText(122) + ": " + getText(211) + "\n\n"
                    + getText(124) + ": " + getText(212) + "\n\n"
                    + getText(125) + ": " + getText(39) + "\n\n"
                    + getText(126) + ": " + getText(99) + "\n\n"
                    + getText(127) + ", " + getText(110) + ", " + getText(120) + ": " + getText(209) + "\n\n"
                    + getText(128) + ": " + getText(104) + ", " + getText(96) + ", " + getText(98) + "\n\n"
                    + getText(115) + ": " + getText(164), font, width, 0);
                break;
            case 7:
                {
                    int bestText = 0;
                    int worstText = 0;
                    int firstStat = GameCanvas.characters[characterIndex][5];
                    int secondStat = GameCanvas.characters[characterIndex][6];
                    int thirdStat = GameCanvas.characters[characterIndex][7];

                    // Ties go to the later check, so equal first and second stats make 79 the best
                    // text. If no stat is strictly below both others, worstText stays 0.
                    if (firstStat >= secondStat && firstStat >= thirdStat) bestText = 78;
                    if (secondStat >= firstStat && secondStat >= thirdStat) bestText = 79;
                    if (thirdStat >= firstStat && thirdStat >= secondStat) bestText = 77;

                    if (firstStat < secondStat && firstStat < thirdStat) worstText = 78;
                    if (secondStat < firstStat && secondStat < thirdStat) worstText = 79;
                    if (thirdStat < firstStat && thirdStat < secondStat) worstText = 77;

                    itemLines = wrapText(
                        getText(titleText)
                        + "\n " + getText(80)
                        + " " + getText(bestText)
                        + "\n" + getText(81)
                        + " " + getText(worstText),
                        font, width, 0);
                }
                break;
            default:
                break;
        }
        return itemLines;
    }

    /**
     * Draws string 0 over a filled box 10 pixels wider than the text; paintMenu uses it for type 1
     * records.
     */
    public static void drawHeader(Graphics g)
    {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        String toDisplay = getText(0);
        int width = Font.getDefaultFont().stringWidth(toDisplay) + 10;
        g.setColor(GameCanvas.colors[0]);
        g.fillRect(5, 5, width, 20);
        g.setColor(GameCanvas.colors[1]);
        g.drawString(toDisplay, 10, 5, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a toggle item row with its check box.
     *
     * @return the item's height
     */
    public static int drawItemRow(Graphics g, String content, int y, boolean areaSelected, int i)
    {
        Font font = GameCanvas.fonts[2];
        int fontH = font.getHeight();
        int h = fontH + 2;

        int x = viewX + 1;
        int iconWidth = GameCanvas.spriteInfo[107][3];
        // Centres the check-box sprite vertically in the row; a 16-pixel row and a 10-pixel sprite
        // give y + 3.
        int y2 = ((h - GameCanvas.spriteInfo[107][4]) >> 1) + y;
        int tiGap = iconWidth + 4;

        if (g != null && content != null)
        {
            g.setClip(viewX, viewY, viewWidth, viewHeight);
            if (areaSelected)
            {
                g.setColor(GameCanvas.colors[1]);
                g.fillRect(viewX, y, viewWidth, fontH + 2);

                g.setColor(GameCanvas.colors[12]);
                GameCanvas.setTextBoxAligned(1, viewX + tiGap - 1, y - 1, viewWidth - tiGap, fontH << 1, 401);
                GameCanvas.drawTextBox(content, 1, font, g);
                // Only the selected row scrolls itself into view, and only while actually drawing,
                // since this branch needs a non-null g.
                scrollIntoView(y, h, selectedIndex);
            } else
            {
                g.setClip(viewX, viewY, viewWidth, viewHeight);
                if (y >= viewY && y + fontH <= viewY + viewHeight)
                {
                    g.setColor(GameCanvas.colors[1]);
                    GameCanvas.setTextBoxAligned(6, viewX + tiGap, y, viewWidth - tiGap, fontH, 273);
                    GameCanvas.drawTextBox(content, 6, font, g);
                }
            }

            g.setClip(viewX, viewY, viewWidth, viewHeight);
            if (y >= viewY && y + fontH <= viewY + viewHeight)
            {
                // Frame 1 of sprite 107 for a checked toggle, frame 0 otherwise. i is the toggle's
                // position among the type 102 items.
                if (itemToggles[i] == 1)
                    GameCanvas.drawSprite(g, 107, 1, x, y2);
                else
                    GameCanvas.drawSprite(g, 107, 0, x, y2);
            }
        }
        return h;
    }

    /**
     * Draws an item as a text box; when selected it sits over a button built from sprite 104
     * frames 0 (left), 1 (repeated middle) and 2 (right). Unselected buttons are text only and are
     * skipped when entirely off screen. The height is sprite 104's height, and i is passed to the
     * text box as its alignment.
     */
    public static int drawButton(Graphics g, String content, int y, boolean areaSelected, int i)
    {
        Font font = GameCanvas.fonts[2];
        int fontH = font.getHeight();

        int h = GameCanvas.spriteInfo[104][4];
        int totalH = h;
        int x = viewX;
        // Centres the text in the button less 4 pixels of border; a 24-pixel button with a
        // 14-pixel font gives 3.
        int dy = (h - 4 - fontH) / 2;

        if ((i & 1) == 1)
            x = viewX;

        if (g != null)
        {
            if (areaSelected)
            {
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                GameCanvas.drawSprite(g, 104, 0, viewX, y);
                for (int midX = viewX + GameCanvas.spriteInfo[104][3]; midX < viewX + viewWidth; midX += GameCanvas.spriteInfo[104][3])
                {
                    GameCanvas.drawSprite(g, 104, 1, midX, y);
                }
                GameCanvas.drawSprite(g, 104, 1, viewX + viewWidth, y);
                GameCanvas.drawSprite(g, 104, 2, viewX + viewWidth + GameCanvas.spriteInfo[104][3], y);

                g.setColor(GameCanvas.colors[32]);
                GameCanvas.setTextBoxAligned(1, x + 1, y + dy, viewWidth - 2, h - 4, i);
                GameCanvas.drawTextBox(content, 1, font, g);
            } else if (y > -totalH && y <= GameCanvas.screenHeight)
            {
                g.setColor(GameCanvas.colors[32]);
                GameCanvas.setTextBoxAligned(0, x + 1, y + dy, viewWidth - 2, h - 4, i);
                GameCanvas.drawTextBox(content, 0, font, g);
            }
        }
        // Runs even with a null Graphics, so measuring a menu can also move scrollY.
        if (areaSelected)
            scrollIntoView(y, totalH, selectedIndex);

        return totalH;
    }

    /**
     * Shifts scrollY by exactly the overhang: an item whose bottom is 10 pixels below the view
     * moves everything up 10. When the item is the first selectable one, the scroll goes back to
     * the top.
     */
    public static void scrollIntoView(int y, int h, int index)
    {
        if (y + h > viewY + viewHeight)
            scrollY -= y + h - (viewY + viewHeight);
        else if (y < viewY)
            scrollY += viewY - y;
        if (index == firstSelectable(currentMenu))
        {
            scrollY = viewY;
        }
    }

    /**
     * The height is the sprite height plus a 10-pixel gap. The sprite is centred horizontally
     * using its offset in column 5 and placed 10 pixels below y, adjusted by column 6. offsetX and
     * offsetY are set for an icon cut off at the top or bottom, decide whether it is drawn, and
     * are cleared afterwards.
     */
    public static int drawIcon(Graphics g, int index, int y, int alignment)
    {
        int icy = GameCanvas.spriteInfo[index][4];
        int w = GameCanvas.spriteInfo[index][3];

        if (g != null && (y + viewY > -icy && y < viewY + viewHeight))
        {
            if (y < viewY)
                offsetX = viewY - y - 10 + GameCanvas.spriteInfo[80][4];
            if (y + icy + 10 > GameCanvas.screenHeight - GameCanvas.spriteInfo[108][4] - GameCanvas.spriteInfo[106][4])
                offsetY = y + icy + 10 - (GameCanvas.screenHeight - 10 - GameCanvas.spriteInfo[108][4] - GameCanvas.spriteInfo[106][4]);
            int x = viewX - GameCanvas.spriteInfo[index][5] + ((viewWidth - w) >> 1);
            int iconY = y + 10 - GameCanvas.spriteInfo[index][6];

            if (offsetX < icy && y < GameCanvas.screenHeight - GameCanvas.spriteInfo[108][4] - GameCanvas.spriteInfo[106][4])
                GameCanvas.drawSprite(g, index, alignment, x, iconY);

            offsetX = 0;
            offsetY = 0;
        }
        return icy + 10;
    }

    /**
     * Draws lines centred in the title font, starting 10 pixels below y, and skips any line not
     * wholly inside the view. The height is line height times line count plus 10, so three
     * 15-pixel lines give 55.
     */
    public static int drawLines(Graphics g, String[] textLines, int y)
    {
        if(textLines == null)
            return 0;
        Font font = GameCanvas.fonts[1];
        int fontH = font.getHeight();
        int lines = textLines.length;
        int h = fontH * lines;
        if (g != null)
        {
            g.setClip(viewX, viewY, viewWidth, viewHeight);
            y += 10;
            g.setFont(font);
            g.setColor(GameCanvas.colors[1]);
            int x = viewX + viewWidth / 2;
            for (int i = 0; i < lines; i++)
            {
                if (y >= viewY && y + fontH <= viewY + viewHeight && textLines[i] != null)
                    g.drawString(textLines[i], x, y, Graphics.TOP | Graphics.HCENTER);
                y += fontH;
            }
            g.setClip(viewX, viewY, viewWidth, viewHeight);
        }
        return h + 10;
    }

    /**
     * Draws a series of text lines in the viewing window of a text menu.
     *
     * @param g graphics used to draw with
     * @param textLines string lines to be displayed
     * @param y vertical drawing offset
     * @param alignment 2 centers the lines, anything else aligns them left
     *
     * @return the height of the lines in pixels
     */
    public static int drawCenteredLines(Graphics g, String[] textLines, int y, int alignment)
    {
        // Callers pass -1, so the lines are left-aligned at the text-panel margin; only 2 centres
        // them.
        if (textLines == null)
            return 0;
        Font font = GameCanvas.fonts[2];
        int lines = textLines.length;
        int fontH = font.getHeight();

        if (g != null)
        {
            int y2 = y;
            GameCanvas.popupMode = -1;
            g.setColor(GameCanvas.colors[1]);
            g.setFont(font);

            int anchor = Graphics.LEFT | Graphics.TOP;
            int x = GameCanvas.spriteInfo[108][3] + 2;
            if (alignment == 2)
            {
                anchor = Graphics.HCENTER | Graphics.TOP;
                x = (GameCanvas.screenWidth + x) / 2;
            }
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

            for (int i = 0; i < lines; i++)
            {
                int bottom;
                // Menus 9-28 and 33-44 take their lower limit from the screen bottom less the
                // panel and soft-key sprites. All other menus use the bottom of the view.
                if (currentMenu != 28 && (currentMenu < 9 || currentMenu > 27) && (currentMenu < 33 || currentMenu > 44))
                    bottom = viewY + viewHeight;
                else
                    bottom = viewY + GameCanvas.screenHeight - viewY - GameCanvas.spriteInfo[108][4] - GameCanvas.spriteInfo[106][4];

                // Visibility is tested on y2, but each line is drawn lower by the panel sprite's
                // height minus 2.
                if (y2 >= viewY && y2 + fontH <= bottom && textLines[i] != null)
                    g.drawString(textLines[i], x, y2 + GameCanvas.spriteInfo[108][4] - 2, anchor);
                y2 += fontH;
            }
        }

        // The height counts every line, visible or not, plus 10 pixels.
        return lines * fontH + 10;
    }

    /**
     * Draws a title bar across the screen.
     * Returns Title height
     */
    public static int drawTitle(Graphics g, String content, int boxId, int titleTop)
    {
        // A box id of -1 or lower means text box 2. The bar is drawn 8 pixels below titleTop with
        // two-tone edge lines. The height returned is the font height plus 8, whether or not
        // anything was drawn.
        if (boxId <= -1)
            boxId = 2;

        Font titleFont = GameCanvas.fonts[1];
        int h = titleFont.getHeight() + 4;
        int totalH = h + 4;

        if (g != null && content != null && content.length() > 0)
        {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            titleTop += 8;

            g.setColor(GameCanvas.colors[34]);
            g.fillRect(0, titleTop, GameCanvas.screenWidth, h);
            g.setColor(GameCanvas.colors[36]);
            g.drawLine(0, titleTop + 1, GameCanvas.screenWidth, titleTop + 1);
            g.drawLine(0, titleTop + h - 2, GameCanvas.screenWidth, titleTop + h - 2);
            g.setColor(GameCanvas.colors[35]);
            g.drawLine(0, titleTop, GameCanvas.screenWidth, titleTop);
            g.drawLine(0, titleTop + h - 1, GameCanvas.screenWidth, titleTop + h - 1);

            g.setColor(GameCanvas.colors[32]);
            g.setFont(titleFont);
            GameCanvas.setTextBoxAligned(boxId, 0, titleTop + 1, GameCanvas.screenWidth, totalH, 532);
            GameCanvas.drawTextBox(content, boxId, titleFont, g);
        }
        return totalH;
    }

/**
 * Draws the soft key commands, along with the scroll arrows.
 */
    public static int drawFooter(Graphics g)
    {
        // g must not be null, since setClip is called on it before the null check.
        int footerHeight = GameCanvas.fonts[2].getHeight();

        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        if (g != null)
            drawBottomBar(g);

        return footerHeight;
    }

/**
 * Obtains and draws the required buttons on the soft key area
 * at the bottom of the screen
 */
    public static int drawBottomBar(Graphics g)
    {
        // Decides which soft keys and scroll arrows to show and draws them on a bar at the bottom
        // of the screen. Scrollable menus show arrows based on their measured height and scrollY.
        // Other menus show them only when the number of font lines fitting the view is at most the
        // last selectable index.
        Font font = GameCanvas.fonts[2];
        int h = GameCanvas.spriteInfo[106][4];
        int menuHeight = 0;

        boolean showDownArrow = false;
        boolean showUpArrow = false;

        if (isScrollable(currentMenu))
        {
            menuHeight = measureMenu(currentMenu);
            if (menuHeight > viewHeight)
            {
                // A menu 400 pixels high with viewY 50 and a 200-pixel view can scroll 150 pixels;
                // the down arrow shows while -scrollY is below that.
                int maxScrollY = menuHeight - viewY - viewHeight;
                if (-scrollY < maxScrollY)
                    showDownArrow = true;
                if (scrollY < viewY)
                    showUpArrow = true;
            }
        } else if (viewHeight / GameCanvas.fonts[2].getHeight() <= lastSelectable(currentMenu))
        {
            if (selectedIndex > firstSelectable(currentMenu))
                showUpArrow = true;
            if (selectedIndex < lastSelectable(currentMenu))
                showDownArrow = true;
        }

        int bottomY = GameCanvas.screenHeight - h;

        if (g != null)
        {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setFont(font);

            g.setColor(GameCanvas.colors[30]);
            g.fillRect(0, bottomY, GameCanvas.screenWidth, h);

            g.setColor(GameCanvas.colors[0]);

            int selected = selectedIndex;
            short[] data = menuTable[currentMenu];
            boolean drawCommandLeft = false;
            if (selected >= 0)
            {
                short currentAction = data[(selected << 2) + 2];
                // The left key, which activates the item, is hidden for text and icon items
                // (103-105). For a slot bar (106) it appears only when some slot has a positive
                // state.
                drawCommandLeft = currentAction != 103 && currentAction != 104 && currentAction != 105;

                if (currentAction == 106)
                {
                    // Only enabled if at least one slot is selectable
                    drawCommandLeft = false;
                    if ((menuItems != null) && (menuItems.length / 4 > 0))
                        for (int i = 0; i < menuItems.length; i += 4)
                            if (menuItems[i + 3] > 0)
                            {
                                drawCommandLeft = true;
                                break;
                            }

                    if (!drawCommandLeft)
                        leftCommandFrame = -1;
                }
            }

            boolean drawCommandRight = menuStack.size() > 0;
            int frameCommandLeft = 1;
            int frameCommandRight = 0;

            // State 8 hides everything first. Once softKeyTime has passed, each key returns if
            // GameCanvas has a value for it other than 33, or if its override is set.
            if (GameCanvas.state == 8)
            {
                drawCommandLeft = false;
                drawCommandRight = false;
                showUpArrow = false;
                showDownArrow = false;
            } else
            {
                if (!menuActive)
                {
                    drawCommandLeft = false;
                    drawCommandRight = false;
                }
                if (leftCommandFrame >= 0)
                {
                    if (leftCommandFrame == 9)
                        drawCommandLeft = false;
                    else
                    {
                        frameCommandLeft = leftCommandFrame;
                        drawCommandLeft = true;
                    }
                }
                if (rightCommandFrame >= 0)
                {
                    if (rightCommandFrame == 9)
                        drawCommandRight = false;
                    else
                    {
                        frameCommandRight = rightCommandFrame;
                        drawCommandRight = true;
                    }
                }
            }

            if (GameCanvas.state == 8 && System.currentTimeMillis() > GameCanvas.softKeyTime)
            {
                if (GameCanvas.leftSoftKey >= 0 && GameCanvas.leftSoftKey != 33 || leftOverride >= 0)
                    drawCommandLeft = true;
                if (GameCanvas.rightSoftKey >= 0 && GameCanvas.rightSoftKey != 33 || rightOverride >= 0)
                    drawCommandRight = true;
            }

            if (drawCommandLeft)
                GameCanvas.drawSprite(g, 106, frameCommandLeft, 0, GameCanvas.screenHeight);

            if (drawCommandRight)
            {
                if (GameCanvas.rightSoftKey >= 0)
                    GameCanvas.drawSprite(g, 106, 2, GameCanvas.screenWidth - GameCanvas.spriteInfo[106][3], GameCanvas.screenHeight);
                else
                    GameCanvas.drawSprite(g, 106, frameCommandRight, GameCanvas.screenWidth - GameCanvas.spriteInfo[106][3], GameCanvas.screenHeight);
            }

            if (showUpArrow)
                GameCanvas.drawSprite(g, 106, 7, GameCanvas.screenWidth / 2 - GameCanvas.spriteInfo[106][3] / 2 - 5, GameCanvas.screenHeight);
            if (showDownArrow)
                GameCanvas.drawSprite(g, 106, 8, GameCanvas.screenWidth / 2 - GameCanvas.spriteInfo[106][3] / 2 + 5, GameCanvas.screenHeight);

            if (isScrollable(currentMenu) && (showDownArrow || showUpArrow))
            {
                // scroll bar position
                int topY = viewY + GameCanvas.spriteInfo[108][4] - 4;
                int baseY = viewY + viewHeight - 4;
                int pos = 0;

                if (menuHeight - viewHeight > 0)
                    pos = ((viewY - scrollY) << 16) / (menuHeight - viewHeight) * (baseY - topY);
                int y = (pos >> 16) + topY;

                if (y < topY)
                    y = topY;
                if (y > baseY)
                    y = baseY;

                GameCanvas.drawSprite(g, 110, 0, GameCanvas.spriteInfo[108][3] - GameCanvas.spriteInfo[110][3], y);
            }
        }

        return h;
    }

    /**
     * Draws the slot bar: a centred row of as many icon cells as fit the screen, scrolling around
     * menuCursor when there are more slots than cells, with the cursor slot's tooltip above. Each
     * cell shows its icon (a red box for a negative icon), a level number, a grey cover for closed
     * or unaffordable slots, and a frame on the cursor. It returns 0, so paintMenu does not
     * advance y.
     */
    public static int drawMenuSlots(Graphics g, int startY)
    {
        if (menuItems == null || menuItems.length == 0)
            return 0;

        int cellW = GameCanvas.spriteInfo[80][3];
        int cellH = GameCanvas.spriteInfo[80][4];

        int totalSlots = menuItems.length / 4;
        int visibleSlots = GameCanvas.screenWidth / (cellW + 2);
        boolean scrolls = false;

        if (visibleSlots <= 0)
            visibleSlots = 1;
        if (visibleSlots > totalSlots)
        {
            visibleSlots = totalSlots;
        } else
        {
            scrolls = true;
        }

        if (visibleSlots <= 0)
            visibleSlots = 1;

        int x = (GameCanvas.screenWidth - (visibleSlots * (cellW + 2) - 2)) >> 1;
        int slotY = GameCanvas.screenHeight - GameCanvas.spriteInfo[119][4] - GameCanvas.spriteInfo[80][4] - cellH - 2;
        int startIndex = 0;

        if (scrolls)
        {
            // With more slots than cells, the window starts left of the cursor and wraps around: 5
            // cells with the cursor on slot 1 of 8 start at slot 7.
            if ((visibleSlots & 1) != 1)
                startIndex = menuCursor - ((visibleSlots - 1) >> 1);
            else
                startIndex = menuCursor - (visibleSlots >> 1);
            if (startIndex < 0)
                startIndex += totalSlots;
        }

        if (menuItems != null)
        {
            Font font = GameCanvas.fonts[2];

            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

            g.setColor(GameCanvas.colors[0]);

            short tooltipText = -1;
            if (menuCursor * 4 < menuItems.length)
                tooltipText = menuItems[menuCursor * 4];

            // tooltip
            if ((currentMenu != 54) && tooltipText >= 0)
            {
                String infoText;
                if (scrolls)
                    infoText = "<-  " + getText(tooltipText) + "  ->";
                else
                    infoText = getText(tooltipText);
                GameCanvas.setTextBoxAligned(7, 0, slotY - (font.getHeight() + 4), GameCanvas.screenWidth, font.getHeight() * 2, 148);
                GameCanvas.drawTextBox(infoText, 7, font, g);
            }

            // Menu 54 also draws a column of level buttons above the bar, one per unlocked level,
            // with the slot's chosen level (column 2) highlighted. Levels that share a text get a
            // level number added.
            if (currentMenu == 54)
            {
                int listIndex = GameCanvas.buildList[menuCursor + 1];
                int base = GameCanvas.itemBase[listIndex];

                int levelCount = GameCanvas.getChainLength(base);
                int lastLevel = 0;
                for (int t = 0; t < levelCount; t++)
                    if (GameCanvas.isUnlocked(GameCanvas.getLevelRow(base, t)))
                        lastLevel = t;
                int menuY = slotY - (lastLevel + 2) * (font.getHeight() + 2);

                for (int i = 0 ; i <= lastLevel; i++)
                {
                    boolean selected = false;
                    int flags = 788;
                    if (i == menuItems[menuCursor * 4 + 2])
                    {
                        selected = true;
                        flags = 404;
                    }
                    int textID = GameCanvas.itemData[base + i][2];
                    String label = getText(textID);
                    if (i + 1 <= lastLevel && GameCanvas.itemData[base + (i + 1)][2] == textID)
                        label = label + " " + getText(91) + ": " + (i + 1);

                    menuY += drawButton(g, label, menuY, selected, flags);
                }
            }

            int i = startIndex;
            for (int count = 0; count < visibleSlots; count++)
            {
                g.setClip(x, slotY, cellW, cellH);
                short iconId = menuItems[i * 4 + 1];
                if (iconId >= 0)
                    GameCanvas.drawSprite(g, 80, iconId, x, slotY);
                else
                {
                    g.setColor(0xFF0000);
                    g.fillRect(x, slotY, cellW, cellH);
                }

                if (currentMenu != 49)
                {
                    // Level number sprites (90 plus the level) appear only for items with more
                    // than one level, and never on menu 52 or on state 4 slots.
                    short numberIcon = menuItems[i * 4 + 2];
                    if (GameCanvas.getLevelCount(menuItems[i * 4 + 0]) > 1 && numberIcon >= 0 && menuItems[i * 4 + 3] != 4 && currentMenu != 52)
                        GameCanvas.drawSprite(g, 90 + numberIcon, -1, x, slotY);
                }

                if (menuItems[i * 4 + 3] == 0)
                    GameCanvas.drawSprite(g, 93, -1, x, slotY);
                else if (menuItems[i * 4 + 3] == 2)
                {
                    // upgrade in progress
                    int[] item = GameCanvas.upgrades[GameCanvas.upgradeIndex];
                    // Progress percent of the running upgrade: timer 30 of a 120 total gives 75.
                    // Reaching 100 sets upgradeFinished, which makes refreshMenu rebuild menu 48.
                    int per = 100 - GameCanvas.upgradeTimer * 100 / item[8];
                    if (per == 100)
                        GameCanvas.upgradeFinished = true;

                    offsetX = 24 * per / 100;

                    GameCanvas.drawSprite(g, 93, -1, x, slotY);

                    offsetX = 0;
                    offsetY = 0;
                } else if (menuItems[i * 4 + 3] == 4)
                {
                    short bonusIndex = menuItems[i * 4 + 2];
                    if (GameCanvas.money < GameCanvas.bonuses[bonusIndex][6])
                        GameCanvas.drawSprite(g, 93, -1, x, slotY);
                }
                if (i == menuCursor)
                    GameCanvas.drawSprite(g, 89, -1, x, slotY);

                // The index wraps to 0, so the scrolling window cycles through all slots.
                if (++i >= totalSlots)
                    i = 0;
                x += cellW + 2;
            }
        }
        return 0;
    }

    /**
     * Moves to the previous slot with state 1, wrapping around. Fewer than two such slots means no
     * move, which also keeps the loop below from searching forever.
     */
    public static void cursorLeft()
    {
        if (menuItems == null) return;
        int ms = menuItems.length / 4;
        int ss = 0;
        for (int i=0; i<ms; i++)
            if (menuItems[i * 4 + 3] == 1)
            ss++;

        if (ss <= 1)
            return;

        do
        {
            if (--menuCursor < 0)
                menuCursor = ms - 1;
        } while (menuItems[menuCursor * 4 + 3] != 1);

    }

    /**
     * Mirror of cursorLeft: moves to the next slot with state 1, wrapping to 0, and needs at least
     * two open slots.
     */
    public static void cursorRight()
    {
        if (menuItems==null) return;
        int ms = menuItems.length / 4;

        int ss = 0;
        for (int i=0; i<ms; i++)
            if (menuItems[i * 4 + 3] == 1)
            ss++;

        if (ss <= 1)
            return;

        do
        {
            if (++menuCursor >= ms)
                menuCursor = 0;
        } while (menuItems[menuCursor * 4 + 3] != 1);

    }

    /**
     * Runs a numeric command from menu records, soft keys or slot bars. Several commands end by
     * running others: 34 and 35 set the game mode and then run 1, while 29 and 43 lead to 34.
     */
    static void handleCommand(int command)
    {
        switch (command)
        {
            case 1: // start the game
                // Resets the run, loads resources and tables once, and then either creates a new
                // level or restores the saved one when continueGame is set. It ends in state 10
                // with every menu closed. A continued game adds the saved time to timeLimit.
                GameCanvas.playTime = 0L;
                GameCanvas.gameRunning = true;
                GameCanvas.resetGame();
                GameCanvas.timeLimit = 2750 + GameCanvas.itemData[0][14];
                if (GameCanvas.needsRefresh)
                    canvas.refresh();
                GameCanvas.closeMenu();
                GameCanvas.clearKeys();
                if (!GameCanvas.resourcesLoaded)
                {
                    GameCanvas.loadResources();
                    GameCanvas.loadTables();
                    GameCanvas.resourcesLoaded = true;
                }
                GameCanvas.initLevel();
                if (!GameCanvas.continueGame)
                {
                    GameCanvas.createObjects();
                    GameCanvas.placeObjects();
                    GameCanvas.initCharacters();
                }
                if (GameCanvas.continueGame)
                {
                    GameCanvas.loadGame();
                    GameCanvas.continueGame = false;
                    GameCanvas.timeLimit += GameCanvas.savedTime;
                    GameCanvas.restoreObjects();
                }
                GameCanvas.clearPopups();
                GameCanvas.gamePaused = false;
                GameCanvas.startLevel();
                GameCanvas.frameCounter = 0;
                GameCanvas.setState(10);
                menuStack.removeAllElements();
                menuActive = false;
                GameCanvas.closeMenu();
                GameCanvas.clearKeys();
                break;
            case 2:
                // destroyApp only calls notifyDestroyed, which ends the MIDlet.
                instance.destroyApp(false);
                break;
            case 3:
                GameCanvas.menuOpen = false;
                menuStack.removeAllElements();
                menuActive = false;
                GameCanvas.closeMenu();
                GameCanvas.clearKeys();
                canvas.refresh();
                break;
            case 4: // back to the title
                // Stops all audio, starts track 1, returns to state 4 and reopens menu 0 with an
                // empty stack.
                pauseAll();
                startPlaylist(1);
                GameCanvas.popupMode = -1;
                GameCanvas.gameRunning = false;
                GameCanvas.menuOpen = false;
                GameCanvas.setState(4);
                menuStack.removeAllElements();
                goToMenu(0);
                GameCanvas.gameOver = false;
                break;
            case 5:
                if (platformUrl != null)
                {
                    // With a link set, it is opened and the MIDlet ends instead of menu 45
                    // opening.
                    openPlatformUrl();
                    instance.destroyApp(true);
                    break;
                }
                goToMenu(45);
                break;
            case 6:
                popMenu();
                break;
            case 7:
                // Saves the settings, then adjusts the music. With all sound off everything stops.
                // If track 0 is not playing and music is on, a track suited to the menu that
                // opened this one starts: 1 under menu 0, 4 or 5 in the final stage, otherwise 2
                // or 3.
                saveSettings();
                if (isSettingOn(-1))
                    pauseAll();
                else if (getTrackState(0) != 0)
                {
                    if (isSettingOn(0))
                    {
                        if (((Integer) menuStack.elementAt(menuStack.size() - 3)).intValue() == 0)
                            startPlaylist(1);
                        else if (GameCanvas.finalStage)
                            startPlaylist(randomRange(4, 5));
                        else
                            startPlaylist(randomRange(2, 3));
                    } else
                        pauseAll();
                }
                popMenu();
                break;
            case 8:
                // Drops unsaved changes by reloading the stored settings before going back.
                loadSettings();
                popMenu();
                break;
            case 9:
                // Turns music on if all sound was off, starts track 0 and enters state 4 with the
                // menu active.
                if (isSettingOn(-1))
                {
                    setSetting(0, 1);
                    saveSettings();
                }
                startPlaylist(0);
                GameCanvas.setState(4);
                menuActive = true;
                break;
            case 10:
                // Turns both music and effects off and stores that choice.
                setSetting(-1, 1);
                saveSettings();
                GameCanvas.setState(4);
                menuActive = true;
                break;
            case 11:
                // Closes every menu and hands input back to the game.
                menuStack.removeAllElements();
                menuActive = false;
                GameCanvas.closeMenu();
                GameCanvas.clearKeys();
                break;
            case 12:
                {
                    menuActive = false;
                    GameCanvas.closeMenu();
                    GameCanvas.clearKeys();
                    // Asks for the next level of the item under the cursor when that level exists.
                    int id = GameCanvas.getItemAt(GameCanvas.cursorX, GameCanvas.cursorY, false);
                    int[] d = GameCanvas.itemData[id];
                    int level = d[1] + 1;
                    if (GameCanvas.hasLevel(d[0], level))
                        GameCanvas.nextLevel = level;
                }
                break;
            case 13:
                {
                    int id = GameCanvas.getObjectAt(GameCanvas.cursorX, GameCanvas.cursorY);
                    if (id >= 0)
                    {
                        int[] d = GameCanvas.objects[id];
                        int p = d[5];
                        // Shows the sale value: half of the item's stat 14, scaled by the health
                        // percent. Stat 200 at 50 of 100 health gives 200*50/100*50/100 = 50.
                        int percent = (short) (d[12] & 0xFFFF) * 100 / (short) ((d[12] & 0xFFFF0000) >> 16);
                        int value = GameCanvas.getItemStat(p, 14, -1) * 50 / 100 * percent / 100;

                        String s = getText(65538) + " " + value;
                        GameCanvas.popupMode = 1;
                        GameCanvas.showNotice(s, 31, 6);
                    }
                }
                break;
            case 14:
                menuActive = false;
                GameCanvas.closeMenu();
                GameCanvas.clearKeys();
                GameCanvas.setState(9);
                break;
            case 15:
                {
                    // With no upgrade running, takes the price (column 9) of row cursor*3 plus the
                    // owned level and starts that row's timer (column 8). While an upgrade runs,
                    // the price of the selected row is refunded, the running upgrade is cancelled
                    // and the slots are rebuilt.
                    int sindex = menuCursor * 3 + menuItems[menuCursor * 4 + 2];
                    int price = GameCanvas.upgrades[sindex][9];
                    if (GameCanvas.upgradeTimer < 0)
                    {
                        if (GameCanvas.addMoney(-price))
                        {
                            GameCanvas.upgradeIndex = sindex;
                            GameCanvas.upgradeTimer = GameCanvas.upgrades[sindex][8];
                            menuActive = false;
                            GameCanvas.closeMenu();
                            GameCanvas.clearKeys();
                            GameCanvas.popupMode = 1;
                            GameCanvas.showText(getText(65555) + "\n - " + getText(GameCanvas.upgrades[sindex][2]) + " (" + getText(91) + ": " + (GameCanvas.upgrades[sindex][1] + 1) + ")");
                            break;
                        }
                        GameCanvas.notEnoughMoney = true;
                        break;
                    }
                    GameCanvas.addMoney(price);
                    GameCanvas.upgradeIndex = -1;
                    GameCanvas.upgradeTimer = -1;
                    buildUpgradeMenu();
                }
                break;
            case 16:
                {
                    boolean enabled = false;
                    if (menuItems != null && menuItems.length / 4 > 0)
                    {
                        for (int i = 0; i < menuItems.length; i += 4)
                            if (menuItems[i + 3] == 1)
                            {
                                enabled = true;
                                break;
                            }
                    }
                    // Does nothing when no slot is open or the cursor lies past the array.
                    if (!enabled || menuCursor * 4 >= menuItems.length)
                        break;

                    GameCanvas.useBonus(menuItems[menuCursor * 4 + 2]);
                    handleCommand(11);
                }
                break;
            case 17:
                {
                    short slotState = 0;
                    if ((menuCursor >= 0) && (menuCursor * 4 < menuItems.length))
                        slotState = menuItems[menuCursor * 4 + 3];

                    // For a cursor inside the bonus table, j ends equal to menuCursor, so the slot
                    // position is used as the bonus index; otherwise it ends at the last index.
                    int j = -1;
                    for (int i = 0; i < GameCanvas.bonuses.length; i++)
                    {
                        j++;
                        if (j == menuCursor)
                        {
                            j = i;
                            break;
                        }
                    }
                    int bonusId = j;
                    int price = GameCanvas.bonuses[bonusId][6];

                    // State 1 buys the bonus for the selected object and records the object in the
                    // single active slot if that slot is free. State 3 refunds the bonus and
                    // clears it.
                    if (slotState == 1)
                    {
                        if (GameCanvas.addMoney(-price))
                        {
                            GameCanvas.objects[GameCanvas.selectedObject][20] = bonusId;
                            GameCanvas.objects[GameCanvas.selectedObject][21] = 0;
                            for (int i = 0; i < 1; i++)
                                if (GameCanvas.activeSlots[i] == -1)
                                {
                                    GameCanvas.activeSlots[i] = GameCanvas.selectedObject;
                                    break;
                                }
                            menuActive = false;
                            GameCanvas.closeMenu();
                            GameCanvas.clearKeys();
                            break;
                        }
                        GameCanvas.notEnoughMoney = true;
                        break;
                    }
                    if (slotState == 3)
                    {
                        GameCanvas.addMoney(price);
                        GameCanvas.objects[GameCanvas.selectedObject][20] = -1;
                        GameCanvas.objects[GameCanvas.selectedObject][21] = 0;
                        for (int i = 0; i < 1; i++)
                            if (GameCanvas.activeSlots[i] == GameCanvas.selectedObject)
                                GameCanvas.activeSlots[i] = -1;
                        buildObjectBonusMenu();
                    }
                }
                break;
            case 23:
                GameCanvas.objects[GameCanvas.selectedObject][13] |= 0x20;
                handleCommand(11);
                break;
            case 24:
                GameCanvas.objects[GameCanvas.selectedObject][13] &= ~0x20;
                handleCommand(11);
                break;
            case 25:
                {
                    // Costs a fixed 1000 and buys upgrade row owned-1.
                    int owned = (int) (GameCanvas.upgradeLevels >> 0 & 3L);
                    if (GameCanvas.addMoney(-1000))
                    {
                        GameCanvas.buyUpgrade(0 + owned - 1);
                        handleCommand(11);
                        break;
                    }
                    GameCanvas.notEnoughMoney = true;
                }
                break;
            case 26:
                {
                    int listIndex = GameCanvas.buildList[menuCursor + 1];
                    int price = GameCanvas.getItemStat(GameCanvas.itemBase[listIndex] + menuItems[menuCursor * 4 + 2], 14, -1);
                    // Checks that the price can be paid by withdrawing it and refunding it at
                    // once, then enters state 6.
                    if (GameCanvas.addMoney(-price))
                    {
                        GameCanvas.addMoney(price);
                        menuActive = false;
                        GameCanvas.closeMenu();
                        GameCanvas.clearKeys();
                        GameCanvas.setState(6);
                        break;
                    }
                    GameCanvas.notEnoughMoney = true;
                }
                break;
            case 28:
                GameCanvas.nextState = 14;
                break;
            case 29:
                GameCanvas.continueGame = true;
                handleCommand(34);
                break;
            case 30:
                // When saved game 2 exists, the current position is pushed as for a submenu and
                // menu 55 offers the choice; otherwise a new campaign starts.
                if (GameCanvas.hasSavedGame(2))
                {
                    menuStack.push(new Integer(currentMenu));
                    menuStack.push(new Integer(selectedIndex));
                    menuStack.push(new Integer(scrollY));
                    goToMenu(55);
                    break;
                }
                handleCommand(34);
                break;
            case 31:
                {
                    menuActive = false;
                    GameCanvas.closeMenu();
                    GameCanvas.clearKeys();
                    // Sells the object: pays the value worked out as in command 13, shows
                    // sparkles, plays track 12 for most kinds and removes the object.
                    int id = GameCanvas.getObjectAt(GameCanvas.cursorX, GameCanvas.cursorY);
                    if (id >= 0)
                    {
                        int[] d = GameCanvas.objects[id];
                        int centerX = d[1] + (d[3] >> 1);
                        int centerY = d[2] + (d[4] >> 1);
                        int p = d[5];
                        int percent = (short) (d[12] & 0xFFFF) * 100 / (short) ((d[12] & 0xFFFF0000) >> 16);
                        GameCanvas.addMoney(GameCanvas.getItemStat(p, 14, -1) * 50 / 100 * percent / 100);
                        // The loop runs count+1 times, so between two and five sparkles appear.
                        int count = randomRange(1, 4);
                        while (count-- >= 0)
                            GameCanvas.spawnSparkle(centerX, centerY, 0xFFFFFF);
                        int kind = GameCanvas.itemData[GameCanvas.objects[id][5]][0];
                        if (kind != 3 && kind != 19 && kind != 17 && kind != 20)
                            startPlaylist(12);
                    }
                    GameCanvas.removeObjectAt(GameCanvas.cursorX, GameCanvas.cursorY);
                }
                break;
            case 32:
                {
                    GameCanvas.selectedSlot = -1;
                    menuStack.removeAllElements();
                    menuActive = false;
                    GameCanvas.closeMenu();
                    GameCanvas.clearKeys();
                    GameCanvas.setState(13);
                    GameCanvas.clearPopups();
                    GameCanvas.popupMode = -1;
                    // The popup width uses the same text-panel width formula as layoutMenu.
                    int wd = GameCanvas.screenWidth - GameCanvas.spriteInfo[108][3] + 2 - 10;
                    GameCanvas.popupLines.removeAllElements();
                    String[] lines = wrapText(getText(130) + " " + (GameCanvas.level + 1) + "\n"
                        + getText(145) + " " + GameCanvas.totalScore + "\n"
                        + getText(143) + " " + GameCanvas.levelScore + "\n"
                        + getText(166) + " " + GameCanvas.getRank() + "\n"
                        + getText(192) + " " + getText(193 + GameCanvas.getRank()), GameCanvas.fonts[2], wd, 0);
                    GameCanvas.popupLines.addElement(lines);
                }
                break;
            case 34:
                GameCanvas.campaignMode = true;
                handleCommand(1);
                break;
            case 35:
                GameCanvas.campaignMode = false;
                handleCommand(1);
                break;
            case 36:
                GameCanvas.setState(12);
                break;
            case 37:
                goToMenu(57);
                break;
            case 38:
                // Clears both best results, saves them and shows menu 56. buildMenuItems hides
                // that menu's left key while both scores are 0.
                GameCanvas.campaignBestScore = 0;
                GameCanvas.timedBestScore = 0;
                GameCanvas.timedBestTime = 0L;
                GameCanvas.campaignBestRank = 0;
                GameCanvas.timedBestRank = 0;
                GameCanvas.saveRecords();
                goToMenu(56);
                break;
            case 39:
                GameCanvas.showPopup(65540, 40, 33);
                break;
            case 40:
                {
                    GameCanvas.resetCampaign();
                    GameCanvas.selectedSlot = -1;
                    menuStack.removeAllElements();
                    menuActive = false;
                    GameCanvas.closeMenu();
                    GameCanvas.clearKeys();
                    GameCanvas.setState(14);
                    GameCanvas.clearPopups();
                    GameCanvas.popupMode = -1;
                    int wd = GameCanvas.screenWidth - GameCanvas.spriteInfo[108][3] + 2 - 10;
                    GameCanvas.popupLines.removeAllElements();
                    String[] lines = wrapText(getText(145) + " " + GameCanvas.totalScore + "\n"
                        + getText(143) + " " + GameCanvas.levelScore + "\n"
                        + getText(166) + " " + GameCanvas.getRank() + "\n"
                        + getText(192) + " " + getText(193 + GameCanvas.getRank()), GameCanvas.fonts[2], wd, 0);
                    GameCanvas.popupLines.addElement(lines);
                }
                break;
            case 42:
                {
                    GameCanvas.popupMode = -1;
                    GameCanvas.clearPopups();
                    int wd = GameCanvas.screenWidth - GameCanvas.spriteInfo[108][3] + 2 - 10;
                    GameCanvas.popupLines.removeAllElements();
                    String summary;
                    if (GameCanvas.campaignMode)
                        summary = getText(130) + " " + (GameCanvas.level + 1) + "\n"
                            + getText(143) + " " + GameCanvas.levelScore + "\n";
                    else
                    {
                        int minutes = (int) (GameCanvas.playTime / 1000L / 60L);
                        int seconds = (int) (GameCanvas.playTime / 1000L % 60L);
                        String timeMessage;

                        if (minutes > 0)
                        {
                            String minuteText = getText(158) + " " + minutes + ":";
                            if (seconds < 10)
                                minuteText += "0";
                            timeMessage = minuteText + seconds + " " + getText(131080) + "\n";
                        } else
                        {
                            timeMessage = getText(158) + " " + seconds + " " + getText(131090) + "\n";
                        }
                        summary = timeMessage + getText(145) + " " + GameCanvas.levelScore + "\n";
                    }
                    String[] lines = wrapText(summary + getText(166) + " " + GameCanvas.getRank() + "\n"
                        + getText(192) + " " + getText(193 + GameCanvas.getRank()), GameCanvas.fonts[2], wd, 0);
                    GameCanvas.popupLines.addElement(lines);
                }
                break;
            case 43:
                // Continues a saved campaign when store 2 exists; otherwise a fresh one starts.
                if (recordStoreExists(2))
                {
                    GameCanvas.continueGame = true;
                }
                GameCanvas.menuOpen = false;
                handleCommand(34);
                break;
            case 44:
                GameCanvas.campaignMode = true;
                GameCanvas.resetCampaign();
                handleCommand(1);
                break;
            case 47:
                GameCanvas.gameOver = true;
                menuStack.removeAllElements();
                menuActive = false;
                GameCanvas.closeMenu();
                GameCanvas.clearKeys();
                GameCanvas.setState(12);
                handleCommand(42);
                break;
            case 48:
                goToMenu(56);
                break;
            case 49:
                {
                    int id = GameCanvas.getObjectAt(GameCanvas.cursorX, GameCanvas.cursorY);
                    GameCanvas.selectedObjectData = GameCanvas.objects[id];
                    GameCanvas.placingGround = GameCanvas.getLocation(GameCanvas.selectedObjectData[5])[0];
                    GameCanvas.nextLevel = 0;
                    GameCanvas.setState(6);
                    menuActive = false;
                    GameCanvas.closeMenu();
                    GameCanvas.clearKeys();
                }
                break;
            case 50:
                {
                    boolean enabled = false;
                    if (menuItems != null && menuItems.length / 4 > 0)
                    {
                        for (int i = 0; i < menuItems.length; i += 4)
                            if (menuItems[i + 3] == 1)
                            {
                                enabled = true;
                                break;
                            }
                    }
                    if (!enabled || menuCursor * 4 >= menuItems.length)
                        break;

                    // Runs the command stored in column 2 of the cursor slot.
                    handleCommand(menuItems[menuCursor * 4 + 2]);
                }
                break;
            case 51:
                goToMenu(48);
                break;
            case 52:
                goToMenu(50);
                break;
            case 53:
                goToMenu(53);
                break;
            case 54:
                goToMenu(52);
                break;
            default:
                break;
        }
    }

/**
 * Returns the toggle state (1 = on, 2 = off) of a given option.
 */
    public static byte getStatus(int option)
    {
        // Option 0 reports whether all sound is off, 1 reports setting 0 and 2 reports setting 1.
        int status = 2;

        switch (option)
        {
            case 0:
            if (GameMidlet.isSettingOn(-1))
                status = 1;
            break;
            case 1:
            if (GameMidlet.isSettingOn(0))
                status = 1;
            break;
            case 2:
            if (GameMidlet.isSettingOn(1))
                status = 1;
            break;
            default:
            break;
        }

        return (byte) status;
    }

    /**
     * Only value 1 takes effect; setSetting itself switches off the other choices of the group.
     */
    public static void applySetting(int index, int value)
    {
        switch (index)
        {
            case 0:
            if (value == 1)
                setSetting(-1, 1);
            break;

            case 1:
            if (value == 1)
                setSetting(0, 1);
            break;

            case 2:
            if (value == 1)
                setSetting(1, 1);
            break;

            default:
            break;
        }
    }

    // Counts the total items in the given menu
    static int countItems(int index)
    {
        // Number of four-short records in the row, or 0 for a null row.
        short count = 0;
        short[] data = menuTable[index];
        int i;

        if (data == null)
            return 0;
        int ln = data.length / 4;
        for (i = 0; i < ln; i++)
            count++;

        return count;
    }

    // Counts the selectable items (types 100-199) in the given menu
    static int countSelectable(int index)
    {
        // Types 100-199 are the selectable ones, so a title record (type 50) is not counted.
        short count = 0;
        short[] data = menuTable[index];
        int i;

        int ln = data.length / 4;
        int k = 0;
        for (i = 0; i < ln; i++)
        {
            short isChoosable = data[k + 2];
            k += 4;
            if (isChoosable > 99 && isChoosable < 200)
                count++;
        }

        return count;
    }

    static String getItemText(short menuIndex, short itemIndex)
    {
        String text = "";

        // A negative text id gives an empty string.
        short textId = menuTable[menuIndex][(itemIndex << 2) + 0];
        if (textId >= 0)
            text = getText(textId);

        return text;
    }

    static int firstSelectable(int index)
    {
        // Scans the records in order and returns -1 when none has a type from 100 to 199.
        int sel = -1;
        short[] data = menuTable[index];
        boolean hasSelected = false;
        int i = 0;

        while (!hasSelected)
        {
            int pos = (i << 2) + 2;
            if (pos <= data.length)
            {
                short isInteractive = data[pos];
                if (isInteractive > 99 && isInteractive < 200)
                {
                    sel = i;
                    hasSelected = true;
                }
            } else
                hasSelected = true;

            i++;
        }

        return sel;
    }

    static int lastSelectable(int index)
    {
        // Scans from the last record and returns -1 when none is selectable.
        int sel = -1;
        short[] data = menuTable[index];

        for (int i = data.length / 4 - 1; i >= 0; i--)
        {
            short isClickable = data[(i << 2) + 2];
            if (isClickable > 99 && isClickable < 200)
            {
                sel = i;
                break;
            }
        }

        return sel;
    }

    /**
     * Returns the index of the item with the given text in a menu.
     */
    static int findItemIndex(int menuId, int itemId)
    {
        // Matches on column 0, the text id. It returns the record index rather than the array
        // offset, so offset 8 gives 2.
        if (menuId < 0 || menuId >= menuTable.length)
            return -1;
        short[] data = menuTable[menuId];

        for (int j = 0; j < data.length; j += 4)
            if (data[j + 0] == itemId)
                return j / 4;

        return -1;
    }

    /**
     * Insert the given data in a particular index in a menu.
     */
    static void insertItem(int menuId, int index, int text, int icon, int action, int isActive)
    {
        // Builds an array one record longer and copies the records before and after the insertion
        // point around the new one. An index equal to the record count appends; a bad menu or
        // index is ignored.
        if (menuId < 0 || menuId >= menuTable.length)
            return;
        short[] oldData = menuTable[menuId];

        int iPos = index * 4;
        if (iPos < 0 || iPos > oldData.length)
            return;

        short[] newData = new short[oldData.length + 4];
        // Copy the old data into the new array
        if (iPos == 0)
            System.arraycopy(oldData, 0, newData, 4, oldData.length);
        else if (iPos == oldData.length)
            System.arraycopy(oldData, 0, newData, 0, oldData.length);
        else
        {
            System.arraycopy(oldData, 0, newData, 0, iPos);
            System.arraycopy(oldData, iPos, newData, iPos + 4, oldData.length - iPos);
        }

        // Insert the new menu item at the specified position
        newData[iPos + 0] = (short) text;
        newData[iPos + 1] = (short) icon;
        newData[iPos + 2] = (short) action;
        newData[iPos + 3] = (short) isActive;

        menuTable[menuId] = newData;
    }

    static boolean isScrollable(int index)
    {
        // Menu 2 always counts as scrollable. Otherwise any text or icon item (103-105) makes a
        // menu scrollable.
        if (index == 2)
            return true;
        short[] data = menuTable[index];

        int ln = data.length / 4;
        int k = 0;
        for (int i = 0; i < ln; i++)
        {
            short itemType = data[k + 2];
            k += 4;
            if (itemType == 103
            || itemType == 104
            || itemType == 105)
                return true;
        }
        return false;
    }

    static void moveDown()
    {
        // On a text or icon item, scrolls one small-font line while content remains below. It
        // moves to the next selectable item only when paintMenu found one below visible text. On
        // other items it steps forward, wrapping to the first record and the top, and recurses
        // past unselectable records.
        if (countSelectable(currentMenu) > 0)
        {
            short[] data = menuTable[currentMenu];
            short itemType = data[selectedIndex * 4 + 2];
            int count = data.length / 4;

            if (itemType == 103 || itemType == 104 || itemType == 105)
            {
                // Scroll the text first
                int remaining = measureMenu(currentMenu) - viewY - viewHeight;
                if (-scrollY < remaining)
                    scrollY -= GameCanvas.fonts[2].getHeight();

                if (selectableBelow)
                {
                    if (nextSelectable >= 0)
                        selectedIndex = nextSelectable;
                    else
                        selectedIndex++;
                }
                return;
            }

            selectedIndex++;

            // Wrap around if the index is out of range
            if (selectedIndex >= count)
            {
                selectedIndex = 0;
                scrollY = viewY;
            }

            itemType = data[selectedIndex * 4 + 2];

            // Skip unselectable items
            if (itemType <= 99 || itemType >= 200)
                moveDown();
        }
        // Measuring again lets the newly selected button scroll into view through drawButton.
        resetClips();
        measureMenu(currentMenu);
    }

    static void moveUp()
    {
        // On a button, jumps back to the text item paintMenu found before the selection, or else
        // steps back one record. On text, scrolls up one line until the top is reached before
        // leaving the item. Going below the first selectable item wraps to the last.
        int lastSelectedIndex = selectedIndex;

        if (countSelectable(currentMenu) > 0)
        {
            short[] data = menuTable[currentMenu];
            short itemType = data[selectedIndex * 4 + 2];

            if (itemType != 103 && itemType != 104 && itemType != 105)
            {
                if ((prevTextItem >= 0) && (prevTextItem < selectedIndex))
                    selectedIndex = prevTextItem;
                else
                    selectedIndex--;
            } else
            {
                // Scroll the text first
                if (scrollY < viewY)
                    scrollY += GameCanvas.fonts[2].getHeight();
                else
                    selectedIndex--;

                // When scrolling kept the index but paintMenu saw text above the selection, the
                // index steps back anyway.
                if (textAbove && lastSelectedIndex == selectedIndex)
                    selectedIndex--;
            }

            int firstIndex = firstSelectable(currentMenu);
            int lastIndex = lastSelectable(currentMenu);
            // Wrap around if the index is out of range
            if (selectedIndex < firstIndex)
                selectedIndex = lastIndex;

            itemType = data[selectedIndex * 4 + 2];
            // Skip unselectable items
            if (itemType <= 99 || itemType >= 200)
                moveUp();
        }
        measureMenu(currentMenu);
    }

    /**
     * Runs the action of the selected menu item.
     */
    static void activateItem()
    {
        // Acts on the selected record by type. 100 pushes the position and opens the menu in
        // column 1, and 102 sets a toggle. 101 runs the command in column 1, and 106 runs it only
        // when the cursor slot has state 1; other types do nothing.
        int count = menuTable[currentMenu].length / 4;

        if (selectedIndex >= 0 && selectedIndex < count)
        {
            short[] e = menuTable[currentMenu];
            int k = selectedIndex * 4;
            short index = e[k + 1];
            short choice = e[k + 3];

            switch (e[k + 2])
            {
                case 100: // open a submenu
                    menuStack.push(new Integer(currentMenu));
                    menuStack.push(new Integer(selectedIndex));
                    menuStack.push(new Integer(scrollY));
                    goToMenu(index);
                    return;
                case 101:
                    break;
                case 102: // toggle
                    {
                        int current = -1;

                        // current becomes the toggle's position among the type 102 records, which
                        // matches the order of itemToggles.
                        for (int i = 0; i <= selectedIndex; i++)
                            if (menuTable[currentMenu][(i << 2) + 2] == 102)
                                current++;

                        int itemCount = countItems(currentMenu);
                        // A group number of 0 or more in column 3 first sets every toggle of that
                        // group to off (2).
                        if (choice >= 0)
                        {
                            int pos = 0;
                            for (int i = 0; i < itemCount; i++)
                            {
                                short[] data = menuTable[currentMenu];
                                if (data[(i << 2) + 2] == 102)
                                {
                                    if (data[(i << 2) + 3] == choice)
                                        itemToggles[pos] = 2; // Clear the other toggles of the group
                                    pos++;
                                }
                            }
                        }
                        itemToggles[current] = 1;
                        applySetting(index, 1);
                    }
                    return;
                case 106:
                    if (menuCursor * 4 < menuItems.length && menuItems[menuCursor * 4 + 3] == 1)
                        break;
                    return;
                default:
                    return;
            }
            handleCommand(index);
        }
    }

    /**
     * Prepares a menu for display. It lays it out and collects button and toggle labels, soft keys
     * from type 2 and 3 records, toggle states from getStatus, and wrapped lines for text items.
     * Text menus then get a fixed text rectangle; finally the menu is measured and its first
     * selectable item selected.
     */
    static void buildMenuItems(short index)
    {
        layoutMenu(index);
        scrollY = viewY;
        short[] data = menuTable[index];
        itemCount = countItems(index);
        if (itemTexts == null || itemTexts.length != itemCount)
            itemTexts = new String[itemCount];

        int lineCount = 0;
        int toggleCount = 0;
        leftCommand = -1;
        rightCommand = -1;
        leftCommandFrame = -1;
        rightCommandFrame = -1;
        for (short i = 0; i < itemCount; i++)
        {
            switch (data[(i << 2) + 2])
            {
                case 2:
                    rightCommand = data[(i << 2) + 1];
                    rightCommandFrame = data[(i << 2) + 3];
                    break;
                case 3:
                    leftCommand = data[(i << 2) + 1];
                    leftCommandFrame = data[(i << 2) + 3];
                    // Menu 56 has no left key while both best scores are 0.
                    if (currentMenu == 56 && GameCanvas.campaignBestScore == 0 && GameCanvas.timedBestScore == 0)
                    {
                        leftCommand = -1;
                        leftCommandFrame = -1;
                    }
                    break;
                case 68:
                case 103:
                case 104:
                    lineCount++;
                    break;
                case 102:
                    toggleCount++;
                    // fall through
                default:
                    itemTexts[i] = getItemText(index, i);
                    break;
            }
        }
        if (toggleCount > 0)
        {
            if (itemToggles == null || itemToggles.length != toggleCount)
                itemToggles = new byte[toggleCount];
            int t = 0;
            for (int i = 0; i < itemCount; i++)
            {
                if (data[(i << 2) + 2] == 102)
                {
                    short option = data[(i << 2) + 1];
                    itemToggles[t] = getStatus(option);
                    t++;
                }
            }
        }
        if (lineCount > 0)
        {
            itemLines = new String[lineCount][];
            int li = 0;
            int textLines = 0;
            int titleLines = 0;
            for (short i = 0; i < itemCount; i++)
            {
                short itemType = data[(i << 2) + 2];
                if (itemType == 103)
                {
                    itemLines[li] = wrapText(getItemText(index, i), GameCanvas.fonts[2], viewWidth, 0);
                    textLines += itemLines[li].length;
                    li++;
                } else if (itemType == 68)
                {
                    itemLines[li] = wrapText(getItemText(index, i), GameCanvas.fonts[1], viewWidth, 0);
                    titleLines += itemLines[li].length;
                    li++;
                } else if (itemType == 104)
                {
                    short textID = data[(i << 2) + 1];
                    short titleText = data[(i << 2) + 0];
                    short characterIndex = data[(i << 2) + 3];
                    itemLines[li] = buildText(textID, GameCanvas.fonts[2], viewWidth, characterIndex, titleText);
                    textLines += itemLines[li].length;
                    li++;
                }
            }
            int textHeight = GameCanvas.fonts[2].getHeight() * textLines + GameCanvas.spriteInfo[108][4] - 2;
            viewY = GameCanvas.spriteInfo[105][4] + 2 * GameCanvas.spriteInfo[105][6] + (GameCanvas.fonts[1].getHeight() + 16 + 4 + 8);
            viewX = GameCanvas.spriteInfo[108][3] + 2;
            viewWidth = GameCanvas.screenWidth - viewX - 10;
            if (viewY < GameCanvas.spriteInfo[105][4] + 2 * GameCanvas.spriteInfo[105][6] + (GameCanvas.fonts[1].getHeight() + 16 + 4 + 8))
                viewY = GameCanvas.spriteInfo[105][4] + 2 * GameCanvas.spriteInfo[105][6] + (GameCanvas.fonts[1].getHeight() + 16 + 4 + 8);
            // The view ends above the soft-key bar and the panel sprite's height.
            viewHeight = GameCanvas.screenHeight - viewY - GameCanvas.spriteInfo[106][4] - GameCanvas.spriteInfo[108][4];
            GameCanvas.setTextBox(1, viewX, viewY, viewWidth, viewHeight);
            GameCanvas.setTextBox(6, viewX, viewY, viewWidth, viewHeight);
            scrollY = viewY;
        }
        measureMenu(index);
        selectedIndex = firstSelectable(index);
    }

    // Release the texts of the current menu
    static void clearItems(int menuIndex)
    {
        itemTexts = null;
        itemLines = null;

        itemCount = 0;
    }

    // Rebuild the upgrade menu once an upgrade has finished
    static void refreshMenu()
    {
        // Rebuilds menu 48 once drawMenuSlots has seen the running upgrade reach 100 percent, then
        // clears the flag so the rebuild happens once.
        switch (currentMenu)
        {
            case 48:
            if (GameCanvas.upgradeFinished)
            {
                buildMenuItems((short) 48);
                GameCanvas.upgradeFinished = false;
            }
            break;
            default:
            break;
        }
    }

    /**
     * Draws the current menu from top to bottom starting at scrollY, adding each item's height to
     * y. Each item is first measured with a null Graphics and drawn only when it overlaps the
     * view; the selected button is always drawn so it can scroll into view. Along the way it
     * records the flags moveUp and moveDown rely on, and it ends with the footer.
     */
    static void paintMenu(Graphics g)
    {
        if (currentMenu == -1)
            return;

        short[] data = menuTable[currentMenu];
        int y = scrollY;
        int itemListSkip = 0;
        int toggleIndex = 0;

        selectableBelow = false;
        textAbove = false;
        boolean textVisible = false;
        selectableDrawn = false;
        nextSelectable = -1;
        prevTextItem = -1;

        // Menus whose first record is a banner (type 52) skip the background.
        if (data[2] != 52)
            GameCanvas.drawBackground(g);
        if (isScrollable(currentMenu))
            GameCanvas.drawPanel(g, 0, viewY, GameCanvas.screenWidth, viewHeight + GameCanvas.spriteInfo[108][4]);

        for (int i = 0; i < itemCount; i++)
        {
            short itemAction = data[(i << 2) + 2];
            // Records cleared to -1 are skipped.
            if (itemAction < 0)
                continue;

            String itemTextLabel;
            if (itemTexts != null && itemTexts[i] != null)
                itemTextLabel = itemTexts[i];
            else
                itemTextLabel = "";

            g.setClip(viewX, viewY, viewWidth, viewHeight); // Default clipping
            switch (itemAction)
            {
                case 1:
                    drawHeader(g);
                    break;
                case 2:
                case 3:
                    break;
                case 50:
                    drawTitle(g, itemTextLabel, data[(i << 2) + 1], GameCanvas.spriteInfo[105][4] + 2 * GameCanvas.spriteInfo[105][6]);
                    break;
                case 52:
                    y += GameCanvas.drawBanner(g, data[(i << 2) + 1]);
                    break;
                case 68:
                    {
                        String[] textLines = itemLines[itemListSkip];
                        itemListSkip++;

                        int itemHeight = drawLines(null, textLines, y);
                        int bGap = y + itemHeight;
                        int vGap = viewY + viewHeight;

                        // Draw only when the item is (partially) visible
                        if (bGap > viewY && y < vGap)
                        {
                            itemHeight = drawLines(g, textLines, y);
                        }

                        y += itemHeight;
                    }
                    break;
                case 103:
                case 104:
                    {
                        String[] textLines = itemLines[itemListSkip];
                        itemListSkip++;

                        int itemHeight = drawCenteredLines(null, textLines, y, -1);
                        int bGap = y + itemHeight;
                        int vGap = viewY + viewHeight;

                        if (bGap > viewY && y < vGap)
                        {
                            drawCenteredLines(g, textLines, y, -1);
                            textVisible = true;
                            if (selectableDrawn && lastDrawnItem < selectedIndex)
                            {
                                textAbove = true;
                                prevTextItem = i;
                            }
                        }

                        y += itemHeight;
                    }
                    break;
                case 105:
                    {
                        short iconIndex = data[(i << 2) + 1];
                        short iconAlign = data[(i << 2) + 3];
                        int itemHeight = drawIcon(null, iconIndex, y, iconAlign);
                        int bGap = y + itemHeight;
                        int vGap = viewY + viewHeight;

                        if (bGap > viewY && y < vGap)
                        {
                            drawIcon(g, iconIndex, y, iconAlign);
                            textVisible = true;
                            if (selectableDrawn && lastDrawnItem < selectedIndex)
                            {
                                textAbove = true;
                            }
                        }

                        y += itemHeight;
                    }
                    break;
                case 106:
                    y += drawMenuSlots(g, y);
                    break;
                default:
                    {
                        boolean selected = (i == selectedIndex);
                        int itemHeight;
                        if (itemAction == 102)
                            itemHeight = drawItemRow(null, itemTextLabel, y, selected, toggleIndex);
                        else
                            itemHeight = drawButton(null, itemTextLabel, y, selected, 0);

                        selectableDrawn = true;

                        int bGap = y + itemHeight;
                        int vGap = viewY + viewHeight;

                        if ((bGap > viewY && y < vGap) || selected)
                        {
                            if (itemAction == 102)
                            {
                                drawItemRow(g, itemTextLabel, y, selected, toggleIndex);
                            }
                            else
                            {
                                // 401 and 785 are passed to drawButton as the alignment argument
                                // of its text box.
                                int frame;
                                if (selected)
                                    frame = 401;
                                else
                                    frame = 785;

                                drawButton(g, itemTextLabel, y, selected, frame);
                            }

                            // A selectable item below a visible text block
                            if (textVisible && i > selectedIndex)
                            {
                                selectableBelow = true;
                                if (nextSelectable < 0)
                                    nextSelectable = i;
                            }
                            selectableDrawn = true;
                            lastDrawnItem = i;
                        }

                        // toggleIndex advances for every toggle, drawn or not, so it stays in step
                        // with itemToggles.
                        if (itemAction == 102)
                            toggleIndex++;

                        y += itemHeight;
                    }
                    break;
            }
        }
        drawFooter(g);
    }

    static void popMenu()
    {
        if (!menuStack.empty())
        {
            // Pops scroll, selection and menu in reverse push order. goToMenu resets selection and
            // scroll, so they are restored after it.
            int scroll = ((Integer) menuStack.pop()).intValue();
            int index = ((Integer) menuStack.pop()).intValue();
            goToMenu(((Integer) menuStack.pop()).intValue());
            selectedIndex = index;
            scrollY = scroll;
        }
    }

    static void goToMenu(int newMenu)
    {
        short newMenuIndex = (short)newMenu;
        clearItems(currentMenu);

        // currentMenu is set before building, because layoutMenu and buildMenuItems read it.
        currentMenu = newMenuIndex;

        buildMenuItems(newMenuIndex);
    }


    //////////////////////////////////////////////////////////////////////
    // SETTINGS WRAPPERS
    //////////////////////////////////////////////////////////////////////

    /**
     * Load settings from the record store. If it does not exist,
     * create the default one.
     */
    public static void loadSettings()
    {
        // When store 1 exists its record replaces the array; otherwise music on and effects off
        // are written as the defaults.
        if (recordStoreExists(1))
            settings = readRecord(1);
        else
        {
            settings[0] = 1; // music on
            settings[1] = 0; // sound effects off
            settings[2] = 0;
            settings[3] = 0;

            saveSettings();
        }
    }

    /**
     * Save current settings in the record store
     */
    public static void saveSettings()
    {
        writeRecord(1, settings);
    }

    /**
     * Modify a given setting. Music (0) and sound effects (1) exclude each
     * other; -1 turns both off.
     */
    public static void setSetting(int number, int value)
    {
        // Accepts numbers from -1 to 3 and values 0 or 1. Value 1 for music or effects turns the
        // other off, and -1 with value 1 clears both. Other pairs with a number from 0 to 3 store
        // the value directly.
        if (number >= -1 && number < settings.length && (value == 0 || value == 1))
        {
            if (number == 0 && value == 1)
            {
                settings[0] = 1;
                settings[1] = 0;
            }
            else if (number == 1 && value == 1)
            {
                settings[0] = 0;
                settings[1] = 1;
            }
            else if (number == -1 && value == 1)
            {
                settings[0] = 0;
                settings[1] = 0;
            }
            else
                settings[number] = (byte) value;
        }
    }

    /**
     * Obtain the value of a given setting; -1 asks whether all sound is off.
     */
    public static boolean isSettingOn(int number)
    {
        // For -1, returns true only when both the music and effects bytes are 0. Numbers outside
        // -1 to 3 give false.
        if (number < -1 || number >= settings.length)
            return false;

        if (number == -1)
        {
            if (settings[0] == 0 && settings[1] == 0)
                return true;
            return false;
        }

        if (settings[number] == 1)
            return true;
        return false;
    }

    public void destroyApp(boolean unconditional)
    {
        // Ends the MIDlet at once, whatever unconditional says.
        notifyDestroyed();
    }

    public void pauseApp()
    {
        // Forwards the system pause to the canvas once it exists.
        if (canvas != null)
            canvas.pause();
    }

    protected void startApp()
    {
    }

    public void commandAction(Command command, Displayable displayable)
    {
    }
}
