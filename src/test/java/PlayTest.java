/*
 * Plays the game through its keys and checks GameCanvas and GameMidlet state read by name: map
 * objects, money, cursor, build and sell menus, timers, scores, summaries, saved games and
 * records. To reach later situations quickly, tests write fields such as score, frame counter,
 * play time and money directly. They then let the game react through the GameTest helpers
 * cyclesEnd and waitFor. Column 5 of an object's row from objects() is compared with the type
 * number each test expects at a map cell, and build-menu entries are read from slots() four shorts
 * at a time.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PlayTest extends GameTest
{
    @Test
    public void newCampaignShowsLevelOneWithItsObjectsMoneyCursorAndMusic() throws Exception
    {
        // play(0) starts a campaign and play(1) a timed game, as the campaignMode checks show.
        play(0);
        assertTrue(flag("GameCanvas", "campaignMode"));
        assertEquals(0, num("GameCanvas", "level"));
        assertEquals(600, num("GameCanvas", "money"));
        assertEquals(5, num("GameCanvas", "cursorX"));
        assertEquals(5, num("GameCanvas", "cursorY"));
        assertEquals(0, objects()[objectAt(6, 3)][5]);
        assertEquals(6, objects()[objectAt(8, 3)][5]);
        assertEquals(3, objects()[objectAt(3, 0)][5]);
        waitFor("the level music", () -> (Integer) call("GameMidlet", "getTrackState", 2) == 0
            || (Integer) call("GameMidlet", "getTrackState", 3) == 0);
        // Each press moves one cell: UP takes y from 5 to 4, and two LEFT presses take x from 5 to
        // 3.
        press(UP, LEFT, LEFT);
        assertEquals(3, num("GameCanvas", "cursorX"));
        assertEquals(4, num("GameCanvas", "cursorY"));
    }

    @Test
    public void timedGameEndsWhenTheTimeIsUpAndKeepsTheRecord() throws Exception
    {
        play(1);
        assertFalse(flag("GameCanvas", "campaignMode"));
        // The timed game's limit is 2950 frames, the same sum the save test subtracts from.
        assertEquals(2750 + 200, num("GameCanvas", "timeLimit"));
        int before = num("GameCanvas", "money");
        cyclesEnd();
        waitFor("income", () -> num("GameCanvas", "money") > before);
        // One cycle's income is added equally to money and to levelScore.
        assertEquals(num("GameCanvas", "money") - before, num("GameCanvas", "levelScore"));
        set("GameCanvas", "totalScore", 790);
        set("GameCanvas", "levelScore", 790);
        cyclesEnd();
        waitFor("the score", () -> num("GameCanvas", "totalScore") > 800);
        assertEquals("the rank follows the score", 2, call("GameCanvas", "getRank"));

        set("GameCanvas", "frameCounter", num("GameCanvas", "timeLimit") - 1);
        set("GameCanvas", "playTime", 294900L);
        waitFor("the game-over summary", () -> num("GameCanvas", "state") == 12 && summaryHolds(text(192)));
        assertTrue(flag("GameCanvas", "gameOver"));
        int score = num("GameCanvas", "totalScore");
        assertTrue(summaryHolds(text(145) + " " + score));
        assertTrue(summaryHolds(text(158) + " 4:55"));
        // The rank line is text 193 offset by the rank 2 asserted above.
        assertTrue(summaryHolds(text(193 + 2)));
        press(FIRE);
        assertEquals(4, num("GameCanvas", "state"));
        assertEquals(0, num("GameMidlet", "currentMenu"));
        set("GameCanvas", "timedBestScore", 0);
        // Zeroing the field and reloading shows the score and time came from the store.
        call("GameCanvas", "loadRecords");
        assertEquals(score, num("GameCanvas", "timedBestScore"));
        assertEquals(295000L, get("GameCanvas", "timedBestTime"));
        press(DOWN, FIRE);
        assertEquals(56, num("GameMidlet", "currentMenu"));
        String[] lines = ((String[][]) get("GameMidlet", "itemLines"))[0];
        assertTrue(String.join("\n", lines).indexOf(text(145) + " " + score) >= 0);
    }

    @Test
    public void buildListDecidesWhatCanBeBuiltAndPlacingPays() throws Exception
    {
        play(0);
        cursorTo(5, 7);
        press(FIRE);
        assertEquals(54, num("GameMidlet", "currentMenu"));
        // Field, Housing, Temple, Market, Workshop, Oracle, Obelisk, Statue, Pyramid
        short[] s = slots();
        int[] usable = {1, 1, 0, 0, 0, 0, 0, 1, 0};
        for (int i = 0; i < usable.length; i++)
            assertEquals("slot " + i, usable[i], s[i * 4 + 3]);
        // UP lowers the level of the housing entry and stops at 0, while DOWN raises it but not
        // past 1, the highest one open.
        press(RIGHT);
        assertEquals(1, num("GameMidlet", "menuCursor"));
        assertEquals("the highest level open", 1, slots()[4 + 2]);
        press(UP, UP);
        assertEquals(0, slots()[4 + 2]);
        press(DOWN, DOWN);
        assertEquals("the villa is not open yet", 1, slots()[4 + 2]);
        // SOFT_LEFT enters placement, state 6; FIRE places the building, switches to state 10 and
        // takes 150 from the money.
        press(SOFT_LEFT);
        assertEquals(6, num("GameCanvas", "state"));
        press(FIRE);
        assertEquals(10, num("GameCanvas", "state"));
        assertEquals(7, objects()[objectAt(5, 7)][5]);
        assertEquals(600 - 150, num("GameCanvas", "money"));

        // a field only on the fertile bank
        cursorTo(5, 9);
        // LEFT moves the cursor back to the field entry; the first FIRE at (5, 9) leaves placement
        // in state 6, and the building is placed at (1, 9).
        press(FIRE, LEFT, SOFT_LEFT, FIRE);
        assertEquals(6, num("GameCanvas", "state"));
        cursorTo(1, 9);
        press(FIRE);
        assertEquals(4, objects()[objectAt(1, 9)][5]);

        // the rank limits the obelisks, and the pyramid stands once on a map
        set("GameCanvas", "unlockAll", true);
        // unlockAll opens every entry, and an object added through addObject(22, 8, 8) makes the
        // pyramid entry unavailable.
        call("GameCanvas", "addObject", 22, 8, 8);
        cursorTo(5, 9);
        press(FIRE);
        assertEquals("rank 0: no obelisk", 0, slots()[6 * 4 + 3]);
        assertEquals("one pyramid", 0, slots()[8 * 4 + 3]);
        assertEquals(1, slots()[2 * 4 + 3]);
        press(SOFT_RIGHT);
        set("GameCanvas", "totalScore", 300);
        press(FIRE);
        assertEquals("rank 1: one obelisk", 1, slots()[6 * 4 + 3]);

        set("GameCanvas", "money", 10);
        press(SOFT_LEFT);
        waitFor("the message", () -> num("GameCanvas", "state") == 8);
        assertEquals(text(65541), get("GameCanvas", "popupText"));
        press(FIRE);
        assertEquals(10, num("GameCanvas", "state"));
    }

    @Test
    public void aBuildingIsSoldForItsValueOrMoved() throws Exception
    {
        play(0);
        cursorTo(8, 3);
        press(FIRE);
        assertEquals(49, num("GameMidlet", "currentMenu"));
        // RIGHT moves until the entry whose index 2 holds 13, which leads to the sale popup.
        while (slots()[num("GameMidlet", "menuCursor") * 4 + 2] != 13)
            press(RIGHT);
        press(SOFT_LEFT);
        assertEquals(8, num("GameCanvas", "state"));
        // The popup names the sale price, 25, and SOFT_LEFT accepts it.
        assertEquals(text(65538) + " 25", get("GameCanvas", "popupText"));
        int money = num("GameCanvas", "money");
        press(SOFT_LEFT);
        assertEquals(money + 25, num("GameCanvas", "money"));
        assertEquals(-1, objectAt(8, 3));
        // Command 31 on the now empty cell must not pay again.
        call("GameMidlet", "handleCommand", 31);
        assertEquals("nothing left to sell", money + 25, num("GameCanvas", "money"));
        int sparkling = 0;
        // A sparkle counts as active when its index 3 is positive.
        for (int[] spark : (int[][]) get("GameCanvas", "sparkles"))
            sparkling += spark[3] > 0 ? 1 : 0;
        assertTrue(sparkling > 0);

        cursorTo(3, 0);
        press(FIRE);
        // The entry holding 49 starts a move and enters placement, state 6.
        while (slots()[num("GameMidlet", "menuCursor") * 4 + 2] != 49)
            press(RIGHT);
        press(SOFT_LEFT);
        assertEquals(6, num("GameCanvas", "state"));
        // The first target is refused and placement stays open; at (1, 2) the object arrives and
        // its old cell is empty.
        press(RIGHT, RIGHT, FIRE);
        assertEquals("not off the bank", 6, num("GameCanvas", "state"));
        cursorTo(1, 2);
        press(FIRE);
        assertEquals(10, num("GameCanvas", "state"));
        assertEquals(3, objects()[objectAt(1, 2)][5]);
        assertEquals(-1, objectAt(3, 0));
    }

    @Test
    public void levelsAreWonUpToTheEndOfTheCampaign() throws Exception
    {
        play(0);
        set("GameCanvas", "levelScore", 1499);
        cyclesEnd();
        waitFor("the level-complete summary", () -> num("GameCanvas", "state") == 13 && summaryHolds(text(130)));
        assertTrue(summaryHolds(text(130) + " 1"));
        set("GameCanvas", "level", 1);
        press(FIRE);
        waitFor("the last level", () -> num("GameCanvas", "state") == 10);
        assertEquals(2, num("GameCanvas", "level"));
        assertTrue(flag("GameCanvas", "finalStage"));
        assertEquals("the river of level 3", 2, ((int[]) get("GameCanvas", "ground"))[5]);
        assertEquals(0, objects()[objectAt(1, 1)][5]);
        waitFor("the final music", () -> (Integer) call("GameMidlet", "getTrackState", 4) == 0
            || (Integer) call("GameMidlet", "getTrackState", 5) == 0);

        set("GameCanvas", "levelScore", 4999);
        cyclesEnd();
        waitFor("the popup", () -> num("GameCanvas", "state") == 8);
        assertEquals(text(65540), get("GameCanvas", "popupText"));
        press(SOFT_LEFT);
        assertEquals(14, num("GameCanvas", "state"));
        int score = num("GameCanvas", "totalScore");
        assertTrue(summaryHolds(text(145) + " " + score));
        // Leaving the summary stores the total as the campaign best and leaves no saved game for
        // slot 2.
        press(FIRE);
        assertEquals(4, num("GameCanvas", "state"));
        assertEquals(score, num("GameCanvas", "campaignBestScore"));
        assertFalse("the campaign is over", (Boolean) call("GameCanvas", "hasSavedGame", 2));
    }

    @Test
    public void gameMenuResumesOpensOptionsAndHelpQuitsAndReloads() throws Exception
    {
        play(0);
        // SOFT_LEFT opens game menu 46, and the frame counter must not move during the 300 ms
        // wait.
        press(SOFT_LEFT);
        assertEquals(46, num("GameMidlet", "currentMenu"));
        assertTrue(flag("GameCanvas", "menuOpen"));
        int frames = num("GameCanvas", "frameCounter");
        Thread.sleep(300);
        assertEquals("time stands", frames, num("GameCanvas", "frameCounter"));
        press(SOFT_RIGHT);
        assertEquals(-1, num("GameMidlet", "currentMenu"));
        waitFor("time", () -> num("GameCanvas", "frameCounter") > frames);
        Object midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
        // pauseApp pauses the game and shows menu 46 behind it; SOFT_RIGHT closes the menu again.
        midlet.getClass().getMethod("pauseApp").invoke(midlet);
        assertTrue(flag("GameCanvas", "gamePaused"));
        assertEquals("paused behind the game menu", 46, num("GameMidlet", "currentMenu"));
        press(SOFT_RIGHT);

        // The fourth game-menu entry opens options 2, and a lower entry opens help 4; Back returns
        // to 46 each time.
        press(SOFT_LEFT, DOWN, DOWN, DOWN, FIRE);
        assertEquals(2, num("GameMidlet", "currentMenu"));
        press(SOFT_RIGHT, DOWN, FIRE);
        assertEquals(4, num("GameMidlet", "currentMenu"));
        press(SOFT_RIGHT);
        assertEquals(46, num("GameMidlet", "currentMenu"));

        // reload: the game saved as the level started
        press(SOFT_RIGHT);
        set("GameCanvas", "money", 5);
        press(SOFT_LEFT, DOWN, DOWN, FIRE);
        assertEquals(59, num("GameMidlet", "currentMenu"));
        press(SOFT_LEFT);
        assertEquals(10, num("GameCanvas", "state"));
        assertEquals(600, num("GameCanvas", "money"));

        // Quitting asks through menu 60, and SOFT_LEFT returns to the main menu, state 4.
        press(SOFT_LEFT, DOWN, FIRE);
        assertEquals(60, num("GameMidlet", "currentMenu"));
        press(SOFT_LEFT);
        assertEquals(4, num("GameCanvas", "state"));

        // a timed game is given up
        press(FIRE, DOWN, FIRE, SOFT_LEFT, DOWN, FIRE);
        assertEquals(61, num("GameMidlet", "currentMenu"));
        press(SOFT_LEFT);
        assertEquals(12, num("GameCanvas", "state"));
    }

    @Test
    public void aCampaignLeftMidLevelContinuesAfterARestartOrStartsOver() throws Exception
    {
        play(0);
        cursorTo(5, 7);
        // Builds at (5, 7), leaving 450 money, then fakes 1000 frames and 100000 ms of play before
        // quitting through the game menu.
        press(FIRE, RIGHT, SOFT_LEFT, FIRE);
        set("GameCanvas", "frameCounter", 1000);
        set("GameCanvas", "playTime", 100000L);
        press(SOFT_LEFT, DOWN, FIRE, SOFT_LEFT);
        assertEquals(4, num("GameCanvas", "state"));

        // continued and reloaded at once, with the time it was saved with
        press(FIRE, FIRE, FIRE);
        assertEquals(2950 - 1000, num("GameCanvas", "timeLimit"));
        press(SOFT_LEFT, DOWN, DOWN, FIRE, SOFT_LEFT);
        assertEquals(10, num("GameCanvas", "state"));
        assertEquals(2950 - 1000, num("GameCanvas", "timeLimit"));
        set("GameCanvas", "frameCounter", 0);
        press(SOFT_LEFT, DOWN, FIRE, SOFT_LEFT);

        // After a restart, FIRE twice reaches the continue question, menu 55, and FIRE continues
        // with the saved money, building, time limit and play time.
        startWithSound(true);
        press(FIRE, FIRE);
        assertEquals(55, num("GameMidlet", "currentMenu"));
        press(FIRE);
        assertEquals(10, num("GameCanvas", "state"));
        assertEquals(450, num("GameCanvas", "money"));
        assertEquals(7, objects()[objectAt(5, 7)][5]);
        assertEquals(2950 - 1000, num("GameCanvas", "timeLimit"));
        assertEquals("the play time goes on from the save", 100000, (Long) get("GameCanvas", "playTime"), 500);

        // Quitting again and taking the other answer leads to confirmation 58; accepting it starts
        // the level over with 600 money and no building.
        press(SOFT_LEFT, DOWN, FIRE, SOFT_LEFT, FIRE, FIRE, DOWN, FIRE);
        assertEquals(58, num("GameMidlet", "currentMenu"));
        press(SOFT_LEFT);
        assertEquals(600, num("GameCanvas", "money"));
        assertEquals(-1, objectAt(5, 7));
    }
}
