/*
 * Drives object actions in a running campaign through the GameTest helpers. Each test starts with
 * play(0), opens an object's options menu with the cursor keys and picks a command, then reads or
 * writes the game's static fields by reflection. The menu is read as a short array with four
 * entries per item: the command at offset 2 and the item's state at offset 3. Timers and cycle
 * counters are set directly, so research, blessings and repairs finish within the ten seconds that
 * waitFor allows.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ActionsTest extends GameTest
{
    /**
     * Returns the index that addObject gives the new object, so a test can reach its int array
     * through objects().
     */
    static int add(int row, int x, int y) throws Exception
    {
        return (Integer) call("GameCanvas", "addObject", row, x, y);
    }

    // Fire on the object, then the slot of that command in its options
    static void options(int x, int y, int command) throws Exception
    {
        cursorTo(x, y);
        press(FIRE);
        assertEquals(49, num("GameMidlet", "currentMenu"));
        // Presses RIGHT until the item under menuCursor carries the command. After eight presses
        // without it, the assertion fails, so a command the object lacks stops the test rather
        // than looping.
        for (int i = 0; slots()[num("GameMidlet", "menuCursor") * 4 + 2] != command; i++)
        {
            assertTrue("no command " + command, i < 8);
            press(RIGHT);
        }
    }

    /**
     * Scans every four-short item for the command, then presses SOFT_RIGHT to leave the menu so
     * the next step starts from the map.
     */
    static boolean offers(int x, int y, int command) throws Exception
    {
        cursorTo(x, y);
        press(FIRE);
        boolean found = false;
        for (int i = 0; i < slots().length; i += 4)
            found |= slots()[i + 2] == command;
        press(SOFT_RIGHT);
        return found;
    }

    @Test
    public void researchPaysRunsForItsTimeCanBeStoppedAndEnds() throws Exception
    {
        play(0);
        set("GameCanvas", "money", 5000);
        add(9, 4, 6);
        options(4, 6, 51);
        press(SOFT_LEFT);
        assertEquals(48, num("GameMidlet", "currentMenu"));
        short[] s = slots();
        for (int i = 0; i < 4; i++)
            assertEquals(1, s[i * 4 + 3]);
        press(SOFT_LEFT);
        // Starting the first kind costs 300, sets upgradeIndex to 0 and shows a popup (state 8)
        // that FIRE dismisses.
        assertEquals(5000 - 300, num("GameCanvas", "money"));
        assertEquals(0, num("GameCanvas", "upgradeIndex"));
        assertEquals(8, num("GameCanvas", "state"));
        press(FIRE);
        // The timer falling below 150 shows that the research is counting down.
        waitFor("the research", () -> num("GameCanvas", "upgradeTimer") < 150);

        options(4, 6, 51);
        press(SOFT_LEFT);
        // While research runs, command 51 shows two items instead of the list, and the first of
        // them has state 2.
        assertArrayEquals(new short[] {43, 23, 0, 2, 28, 37, 0, 0}, java.util.Arrays.copyOf(slots(), 8));
        int left = num("GameCanvas", "upgradeTimer");
        waitFor("it runs while the menu is open", () -> num("GameCanvas", "upgradeTimer") < left);
        // Taking the first item stops the research, refunds all 300 and sets the timer to -1, and
        // the list then shows kind 0 at state 1 again.
        press(SOFT_LEFT);
        assertEquals("stopped and paid back", 5000, num("GameCanvas", "money"));
        assertEquals(-1, num("GameCanvas", "upgradeTimer"));
        assertEquals(1, slots()[3]);

        press(SOFT_LEFT, FIRE);
        options(4, 6, 51);
        press(SOFT_LEFT);
        set("GameCanvas", "upgradeTimer", 1);
        // upgradeLevels packs two bits per kind, with kind k at bits 2k and 2k+1. Kind 0 at level
        // 1 makes the whole long equal 1.
        waitFor("the end of the research", () -> (Long) get("GameCanvas", "upgradeLevels") == 1L);
        waitFor("the menu anew", () -> !flag("GameCanvas", "upgradeFinished"));
        assertEquals("level 1 owned, the limit of level 1 reached", 0, slots()[3]);
        for (int k = 1; k < 4; k++)
        {
            int kind = k;
            // Moves to the first item still at state 1. For k = 1 the wait below checks (levels >>
            // 2) & 3 == 1.
            while (slots()[num("GameMidlet", "menuCursor") * 4 + 3] != 1)
                press(RIGHT);
            press(SOFT_LEFT, FIRE);
            set("GameCanvas", "upgradeTimer", 0);
            waitFor("research " + k, () -> (((Long) get("GameCanvas", "upgradeLevels")) >> (2 * kind) & 3L) == 1L);
            options(4, 6, 51);
            // After the last kind the options menu stays open, so the SOFT_LEFT below asks for
            // research when none is left.
            if (k < 3)
                press(SOFT_LEFT);
        }
        press(SOFT_LEFT);
        assertEquals("nothing to research", 8, num("GameCanvas", "state"));
        assertEquals(text(65539), get("GameCanvas", "popupText"));
    }

    @Test
    public void gildingCostsAThousandOrSaysThereIsNotEnough() throws Exception
    {
        play(0);
        // Command 53 appears only once kind 0 is at level 1, which the next line sets directly.
        assertFalse(offers(8, 3, 53));
        set("GameCanvas", "upgradeLevels", 1L);
        int[] hut = objects()[objectAt(8, 3)];
        int plain = (Integer) call("GameCanvas", "income", hut);
        options(8, 3, 53);
        press(SOFT_LEFT);
        assertEquals(53, num("GameMidlet", "currentMenu"));
        set("GameCanvas", "money", 999);
        press(SOFT_LEFT);
        waitFor("the message", () -> num("GameCanvas", "state") == 8);
        assertEquals(text(65541), get("GameCanvas", "popupText"));
        press(FIRE);
        set("GameCanvas", "money", 1500);
        press(SOFT_LEFT);
        // 1500 minus the price of 1000 leaves 500, and the low two bits of field 8 become 1.
        assertEquals(500, num("GameCanvas", "money"));
        assertEquals(1, hut[8] & 3);
        assertTrue((Integer) call("GameCanvas", "income", hut) > plain);
        assertFalse("once a building", offers(8, 3, 53));
    }

    @Test
    public void nextLevelsChangeTheBuildingAndOpenTheBuildList() throws Exception
    {
        play(0);
        set("GameCanvas", "money", 20000);
        options(6, 3, 52);
        press(SOFT_LEFT);
        assertEquals(50, num("GameMidlet", "currentMenu"));
        assertEquals(1, slots()[3]);
        assertEquals("no jump to level 3 yet", 0, slots()[7]);
        press(SOFT_LEFT);
        assertEquals(9, num("GameCanvas", "state"));
        // Field 5 holds the object's level. The first step costs 900 and enters state 9, a popup
        // that FIRE turns back into play (state 10).
        assertEquals(1, objects()[objectAt(6, 3)][5]);
        assertEquals(20000 - 900, num("GameCanvas", "money"));
        String said = (String) get("GameCanvas", "popupText");
        assertTrue(said.indexOf(text(23)) > 0);
        assertTrue(said.endsWith(text(44) + ": " + text(24)));
        press(FIRE);
        assertEquals(10, num("GameCanvas", "state"));
        cursorTo(5, 8);
        press(FIRE);
        // Item 2 of the list opened at (5,8) now has state 1, so the upgrade unlocked it.
        assertEquals("the temple opens", 1, slots()[2 * 4 + 3]);
        press(SOFT_RIGHT);

        options(6, 3, 52);
        press(SOFT_LEFT);
        assertEquals(1, num("GameMidlet", "menuCursor"));
        press(SOFT_LEFT, FIRE);
        assertEquals(2, objects()[objectAt(6, 3)][5]);
        assertEquals(4L, get("GameCanvas", "topLevelsReached"));

        // a hut brought to a villa lets the next hut jump there
        options(8, 3, 52);
        press(SOFT_LEFT, SOFT_LEFT, FIRE);
        options(8, 3, 52);
        press(SOFT_LEFT, SOFT_LEFT, FIRE);
        // Two steps leave field 5 of the hut at 8.
        assertEquals(8, objects()[objectAt(8, 3)][5]);
        add(6, 9, 3);
        options(9, 3, 52);
        press(SOFT_LEFT);
        // The new hut's second item now has state 1, and choosing it sets level 8 in a single
        // step.
        assertEquals(1, slots()[7]);
        press(RIGHT, SOFT_LEFT, FIRE);
        assertEquals(8, objects()[objectAt(9, 3)][5]);
    }

    @Test
    public void blessingsAtAnOracleAndForABuilding() throws Exception
    {
        play(0);
        set("GameCanvas", "money", 1000);
        int oracle = add(18, 5, 8);
        options(5, 8, 54);
        press(SOFT_LEFT);
        // A fresh oracle has nothing ready. After its field 6 is cleared and three row-19 objects
        // are added, the menu lists three items.
        assertEquals("none ready", 8, num("GameCanvas", "state"));
        assertEquals(text(65550), get("GameCanvas", "popupText"));
        press(FIRE);

        objects()[oracle][6] = 0;
        add(19, 8, 8);
        add(19, 9, 8);
        add(19, 10, 8);
        options(5, 8, 54);
        press(SOFT_LEFT);
        assertEquals(52, num("GameMidlet", "currentMenu"));
        assertEquals(12, slots().length);
        int score = num("GameCanvas", "levelScore");
        press(SOFT_LEFT);
        assertEquals(-1, num("GameMidlet", "currentMenu"));
        // The first blessing closes the menu and pays the buildings. It also restarts the oracle's
        // field 6 near 300 and sets bonuses[0][8] near 600, each checked within 5.
        assertTrue("all buildings paid", num("GameCanvas", "levelScore") > score);
        assertTrue(num("GameCanvas", "money") < 1000 - 100 + 100);
        assertEquals(300, objects()[oracle][6], 5);
        assertEquals(600, ((int[][]) get("GameCanvas", "bonuses"))[0][8], 5);
        ((int[][]) get("GameCanvas", "bonuses"))[2][8] = 50;
        objects()[oracle][6] = 0;
        options(5, 8, 54);
        press(SOFT_LEFT);
        assertEquals("waits", 4, slots()[2 * 4 + 3]);
        press(SOFT_RIGHT);

        // a blessing for the hut
        int hut = objectAt(8, 3);
        int plain = (Integer) call("GameCanvas", "income", objects()[hut]);
        cursorTo(8, 3);
        press(FIRE, UP);
        assertEquals(51, num("GameMidlet", "currentMenu"));
        int money = num("GameCanvas", "money");
        // SOFT_LEFT in menu 51 costs 100, sets field 20 to 0 and puts the hut into activeSlots[0].
        press(SOFT_LEFT);
        assertEquals(money - 100, num("GameCanvas", "money"));
        assertEquals(0, objects()[hut][20]);
        assertEquals(hut, ((int[]) get("GameCanvas", "activeSlots"))[0]);
        assertTrue((Integer) call("GameCanvas", "income", objects()[hut]) > plain);
        press(FIRE, UP);
        // Once field 20 is set, the same keys stay in menu 49, so a building holds one blessing at
        // a time.
        assertEquals("one at a time", 49, num("GameMidlet", "currentMenu"));
        press(SOFT_RIGHT);
        // Setting field 21 to 299 brings the blessing to its end. Field 20 then returns to -1 and
        // the slot is freed.
        objects()[hut][21] = 299;
        waitFor("its end", () -> objects()[hut][20] == -1);
        assertEquals(-1, ((int[]) get("GameCanvas", "activeSlots"))[0]);
    }

    @Test
    public void repairsBringTheConditionBackAtAPrice() throws Exception
    {
        play(0);
        int[] hut = objects()[objectAt(8, 3)];
        assertFalse("nothing to repair", offers(8, 3, 23));
        // Field 12 keeps the maximum condition in its high 16 bits and the current one in its low
        // 16 bits. Here they are 60 and 30, so a repair is possible.
        hut[12] = (60 << 16) | 30;
        int plain = (Integer) call("GameCanvas", "income", hut);
        options(8, 3, 23);
        press(SOFT_LEFT);
        // Bit 0x20 of field 13 marks a repair in progress, and the menu then offers command 24.
        assertEquals(0x20, hut[13] & 0x20);
        assertTrue(offers(8, 3, 24));
        int money = num("GameCanvas", "money");
        int score = num("GameCanvas", "levelScore");
        hut[6] = 0;
        // Each ended cycle (field 6 at 0) raises the condition by 6 for a small price: 30 becomes
        // 36, costing about 1 within a tolerance of 40.
        waitFor("a repair", () -> (hut[12] & 0xFFFF) == 36);
        assertEquals(money - 1, num("GameCanvas", "money"), 40);
        // Four more cycles take 36 to the maximum of 60, where the flag clears. The sleeps give
        // the game thread time to run each cycle.
        for (int i = 0; i < 4; i++)
        {
            hut[6] = 0;
            Thread.sleep(150);
        }
        assertEquals("repaired", 60, hut[12] & 0xFFFF);
        assertEquals("and done", 0, hut[13] & 0x20);
        assertTrue((Integer) call("GameCanvas", "income", hut) > plain);

        hut[12] = (60 << 16) | 30;
        options(8, 3, 23);
        press(SOFT_LEFT);
        // Command 24 ends the repair early and clears the flag.
        options(8, 3, 24);
        press(SOFT_LEFT);
        assertEquals(0, hut[13] & 0x20);
    }
}
