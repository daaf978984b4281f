/*
 * Drives the game's menus end to end in the emulator. Each test starts the game through helpers
 * inherited from GameTest, sends key presses, and checks private state by reading fields and
 * calling methods of GameMidlet and GameCanvas by name. The small helpers at the top wrap those
 * reads for the open menu, its selected entry and its text lines. They also paint the canvas into
 * an offscreen image so single pixels can be checked. The tests cover the loading bar and sound
 * prompt, main-menu moves, options storage, help pages, about, records, the more-games entry, and
 * pause, resume and exit.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class MenusTest extends GameTest
{
    /**
     * The tests expect 0 here whenever SOFT_RIGHT has taken them back to the main menu.
     */
    static int menu() throws Exception
    {
        return num("GameMidlet", "currentMenu");
    }

    static int selected() throws Exception
    {
        return num("GameMidlet", "selectedIndex");
    }

    /**
     * itemLines is indexed as blocks of lines, and the tests read block 0 for the page's main
     * text.
     */
    static String[][] lines() throws Exception
    {
        return (String[][]) get("GameMidlet", "itemLines");
    }

    /**
     * Substring search over every line of every block, skipping null slots and stopping at the
     * first hit; it returns false when no line matches, including when there are no blocks.
     */
    static boolean linesHold(String text) throws Exception
    {
        for (String[] block : lines())
            for (String line : block)
                if (line != null && line.indexOf(text) >= 0)
                    return true;
        return false;
    }

    // The screen as the host shows it
    static Image screen() throws Exception
    {
        // Paints through GameCanvas.paint into a 176x220 offscreen image, so pixels can be read
        // without the emulator's display.
        Image image = Image.createImage(176, 220);
        call("GameCanvas", "paint", image.getGraphics());
        return image;
    }

    static int pixel(Image image, int x, int y)
    {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB yields ARGB, and masking with 0xFFFFFF drops the alpha byte so the result
        // compares directly with the 24-bit BLANK.
        return rgb[0] & 0xFFFFFF;
    }

    /**
     * 24-bit colour, with no alpha, that the pixel checks compare against.
     */
    static final int BLANK = 0x9A8A70;

    @Test
    public void startShowsTheBarThenNoSwitchesAllSoundOff() throws Exception
    {
        launch();
        // Polling every 10 ms records each distinct progress value while the loading screen
        // exists, and four or more distinct values show the bar advanced in steps instead of
        // jumping straight to the end.
        Set progress = new HashSet();
        waitFor("the loading screen", () -> get("GameCanvas", "loadingScreen") != null);
        while (get("GameCanvas", "loadingScreen") != null)
        {
            progress.add(field("GameCanvas", "progress").get(get("GameCanvas", "loadingScreen")));
            Thread.sleep(10);
        }
        assertTrue("the bar moves: " + progress, progress.size() >= 4);
        waitFor("the sound question", () -> menu() == 47);
        assertEquals(text(95), ((String[]) get("GameMidlet", "itemTexts"))[0]);
        // DOWN then FIRE picks the second answer, which leaves setting -1 on and sound off.
        press(DOWN, FIRE);
        assertEquals(4, num("GameCanvas", "state"));
        assertEquals(0, menu());
        assertTrue((Boolean) call("GameMidlet", "isSettingOn", -1));
        Thread.sleep(300);
        // The 300 ms pause gives a player time to start, and track 0 must still not reach state 0,
        // the state the sound-on test waits for.
        assertNotEquals(0, call("GameMidlet", "getTrackState", 0));
    }

    @Test
    public void yesPlaysTrackZeroThenOneAndOpensTheMainMenu() throws Exception
    {
        startWithSound(true);
        assertEquals(4, num("GameCanvas", "state"));
        assertTrue((Boolean) call("GameMidlet", "isSettingOn", 0));
        waitFor("track 0", () -> (Integer) call("GameMidlet", "getTrackState", 0) == 0);
        waitFor("track 1", () -> (Integer) call("GameMidlet", "getTrackState", 1) == 0);
    }

    @Test
    public void mainMenuMovesWrapsOpensEachEntryAndGoesBack() throws Exception
    {
        startWithSound(false);
        // The main menu opens on entry 1; UP wraps from there to the last entry, 6, and DOWN wraps
        // back.
        assertEquals(1, selected());
        press(UP);
        assertEquals("wraps to Exit", 6, selected());
        press(DOWN);
        assertEquals("wraps to Play", 1, selected());
        // Menu ids that FIRE opens from entries 1 to 5 in order; for example, i = 1 opens the
        // records menu 56. After each, Back returns to menu 0 with entry i + 1 still selected, and
        // DOWN moves on to the next entry.
        int[] opens = {1, 56, 2, 4, 3};
        for (int i = 0; i < opens.length; i++)
        {
            press(FIRE);
            assertEquals(opens[i], menu());
            press(SOFT_RIGHT);
            assertEquals(0, menu());
            assertEquals(i + 1, selected());
            press(DOWN);
        }
    }

    @Test
    public void optionsAreOneGroupSavedByOkAndRestoredByBack() throws Exception
    {
        startWithSound(true);
        press(DOWN, DOWN, FIRE);
        assertEquals(2, menu());
        byte[] toggles = (byte[]) get("GameMidlet", "itemToggles");
        // In itemToggles, 1 marks the chosen entry and 2 an unchosen one; FIRE on the third entry
        // moves the 1 there and sets the second back to 2, so the entries act as one group.
        assertArrayEquals(new byte[] {2, 1, 2}, toggles);
        press(DOWN, DOWN, FIRE);
        assertArrayEquals("one group", new byte[] {2, 2, 1}, (byte[]) get("GameMidlet", "itemToggles"));
        // Back drops the unsaved choice, so setting 0 stays on.
        press(SOFT_RIGHT);
        assertTrue("Back restores the saved choice", (Boolean) call("GameMidlet", "isSettingOn", 0));
        assertEquals(0, menu());

        // Reopens options, chooses the first entry and confirms with SOFT_LEFT; the choice is
        // written to record 1 as four zero bytes and the music stops.
        press(FIRE, FIRE, SOFT_LEFT);
        assertTrue((Boolean) call("GameMidlet", "isSettingOn", -1));
        assertArrayEquals(new byte[] {0, 0, 0, 0}, (byte[]) call("GameMidlet", "readRecord", 1));
        waitFor("the music stops", () -> (Integer) call("GameMidlet", "getTrackState", 1) != 0);

        // Choosing the second entry instead stores 1 in the record's first byte and brings back
        // track 1.
        press(FIRE, DOWN, FIRE, SOFT_LEFT);
        assertArrayEquals(new byte[] {1, 0, 0, 0}, (byte[]) call("GameMidlet", "readRecord", 1));
        waitFor("the title music", () -> (Integer) call("GameMidlet", "getTrackState", 1) == 0);

        // the next start reads the choice back
        call("GameMidlet", "setSetting", -1, 1);
        call("GameMidlet", "loadSettings");
        assertTrue((Boolean) call("GameMidlet", "isSettingOn", 0));
    }

    @Test
    public void helpPagesWrapScrollAndShowIconsAndCharacters() throws Exception
    {
        startWithSound(false);
        press(DOWN, DOWN, DOWN, FIRE);
        assertEquals(4, menu());
        // Menu ids the help entries open, in order; each loop turn goes back and moves down one
        // entry.
        int[] pages = {5, 6, 7, 8, 28, 29, 30};
        for (int i = 0; i < pages.length; i++)
        {
            press(FIRE);
            assertEquals(pages[i], menu());
            press(SOFT_RIGHT, DOWN);
        }
        // Controls: a long text that scrolls, with its arrows
        press(UP, UP, UP, UP, UP, UP, FIRE);
        assertEquals(6, menu());
        // Over ten lines in the first block makes the page long enough to scroll.
        assertTrue(lines()[0].length > 10);
        Image image = screen();
        // The assertions read a pixel equal to BLANK at (65, 212) or (110, 212) as the matching
        // arrow being drawn, so at the top only the right-hand point matches.
        assertNotEquals("no up arrow", BLANK, pixel(image, 65, 212));
        assertEquals("down arrow", BLANK, pixel(image, 110, 212));
        int top = num("GameMidlet", "scrollY");
        press(DOWN, DOWN);
        // scrollY falls as the text moves up, and the same number of UP presses restores it
        // exactly.
        assertTrue(num("GameMidlet", "scrollY") < top);
        image = screen();
        assertEquals("up arrow", BLANK, pixel(image, 65, 212));
        press(UP, UP);
        assertEquals(top, num("GameMidlet", "scrollY"));

        // a building's page shows its picture
        press(SOFT_RIGHT, DOWN, DOWN, FIRE, DOWN, FIRE);
        assertEquals(9, menu());
        image = screen();
        // The picture is sampled at the horizontal centre of the 176-wide image, 20 pixels below
        // viewY.
        assertEquals(BLANK, pixel(image, 88, num("GameMidlet", "viewY") + 20));

        // characters: each with the best and worst of its stats
        press(SOFT_RIGHT, SOFT_RIGHT, DOWN, FIRE);
        assertEquals(28, menu());
        // The first line is the character's name text, and the next two each join two texts with a
        // single space.
        assertEquals(text(67), lines()[0][0]);
        assertEquals(text(80) + " " + text(79), lines()[0][1]);
        assertEquals(text(81) + " " + text(77), lines()[0][2]);
    }

    @Test
    public void aboutShowsTheYearTheTextsAndTheVersion() throws Exception
    {
        startWithSound(false);
        press(DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(3, menu());
        // The first line is compared as an exact literal, while the other checks accept their text
        // anywhere among the lines.
        assertEquals("(c) 2008,", lines()[0][0]);
        assertTrue(linesHold(text(222)));
        assertTrue(linesHold(text(0)));
        assertTrue(linesHold("v.1.0.0"));
    }

    @Test
    public void recordsShowNoneThenResetAsksFirstAndClears() throws Exception
    {
        startWithSound(false);
        press(DOWN, FIRE);
        assertEquals(56, menu());
        assertTrue(linesHold(text(138)));
        // With no record stored, the page offers no left command, marked by -1.
        assertEquals("no reset without records", -1, num("GameMidlet", "leftCommand"));

        set("GameCanvas", "campaignBestScore", 500);
        set("GameCanvas", "timedBestScore", 700);
        set("GameCanvas", "timedBestTime", 65000L);
        // The best scores are set directly and saved, with 65000 ms meant to appear as 1:05.
        call("GameCanvas", "saveRecords");
        // Leaving and reopening rebuilds the page from the stored records.
        press(SOFT_RIGHT, FIRE);
        assertTrue(linesHold("500"));
        assertTrue(linesHold(text(158) + " 1:05"));
        // SOFT_LEFT only opens the confirmation menu 57, and the score is unchanged until the
        // choice is confirmed.
        press(SOFT_LEFT);
        assertEquals(57, menu());
        assertEquals("asks first", 500, num("GameCanvas", "campaignBestScore"));
        press(SOFT_RIGHT);
        assertEquals(56, menu());
        // The first SOFT_LEFT asks again and the second confirms, returning to menu 56 with the
        // records gone.
        press(SOFT_LEFT, SOFT_LEFT);
        assertEquals(56, menu());
        assertTrue(linesHold(text(138)));
        set("GameCanvas", "timedBestScore", 1);
        call("GameCanvas", "loadRecords");
        assertEquals("cleared in the store", 0, num("GameCanvas", "timedBestScore"));
    }

    @Test
    public void moreGamesComesWithAUrlAndRequestsIt() throws Exception
    {
        startWithSound(false);
        // Without the data file, menu 0 has no entry showing text 133, so findItemIndex gives -1.
        assertEquals(-1, call("GameMidlet", "findItemIndex", 0, 133));

        File dir = new File("target/mi");
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, "mi"));
        String url = "http://localhost/games";
        // A two-byte big-endian length followed by the bytes, the layout DataInputStream.readUTF
        // reads for ASCII text shorter than 256 bytes.
        out.write(new byte[] {0, (byte) url.length()});
        out.write(url.getBytes());
        out.close();
        String[] said = new String[1];
        // The emulator reports the request as a message, so the listener keeps its text for the
        // final check.
        Message.addListener(new MessageListener()
        {
            public void showMessage(int level, String title, String text, Throwable throwable)
            {
                said[0] = text;
            }
        });
        // The game is started again with target/mi passed to start, and DOWN, FIRE then answers
        // the sound question.
        start("target/mi");
        press(DOWN, FIRE);
        // The new entry sits at index 5; the cursor starts on entry 1, so entry - 1 DOWN presses
        // reach it.
        int entry = (Integer) call("GameMidlet", "findItemIndex", 0, 133);
        assertEquals(5, entry);
        for (int i = 1; i < entry; i++)
            press(DOWN);
        press(FIRE);
        waitFor("the request", () -> said[0] != null);
        assertTrue(said[0].endsWith(url));
    }

    @Test
    public void pauseStopsTheMusicResumeBringsItBackAndExitEnds() throws Exception
    {
        startWithSound(true);
        call("GameMidlet", "startPlaylist", 1);
        waitFor("the title music", () -> (Integer) call("GameMidlet", "getTrackState", 1) == 0);
        // pauseApp is invoked by reflection on the running MIDlet, after which track 1 must be in
        // state 3.
        MIDletBridge.getCurrentMIDlet().getClass().getMethod("pauseApp").invoke(MIDletBridge.getCurrentMIDlet());
        assertEquals(3, call("GameMidlet", "getTrackState", 1));
        call("GameCanvas", "showNotify");
        waitFor("the music again", () -> (Integer) call("GameMidlet", "getTrackState", 1) == 0);

        // The MIDlet reference is kept so the end can be detected when the current MIDlet changes;
        // UP from entry 1 wraps to Exit.
        Object midlet = MIDletBridge.getCurrentMIDlet();
        press(UP, FIRE);
        waitFor("the end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
