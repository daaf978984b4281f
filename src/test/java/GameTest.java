import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator, as its host loads it, and reaches
 * its static state and its canvas through the MIDlet's class loader.
 */
public abstract class GameTest
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static ClassLoader loader;

    // Each test class starts with no record stores (the tests' own home: target/home)
    static
    {
        // Deletes only the files directly inside each suite folder.
        File[] suites = new File(System.getProperty("user.home"), ".microemulator").listFiles();
        for (int i = 0; suites != null && i < suites.length; i++)
        {
            File[] stores = suites[i].listFiles();
            for (int j = 0; stores != null && j < stores.length; j++)
                stores[j].delete();
        }
    }

    // Starts the game from its classes and the folders given
    static void launch(String... folders) throws Exception
    {
        Vector args = new Vector();
        // Record stores are kept as files under user.home, which the static block above clears.
        args.addElement("--rms");
        args.addElement("file");
        args.addElement("--appclasspath");
        args.addElement("target/classes");
        for (String folder : folders)
        {
            args.addElement("--appclasspath");
            args.addElement(folder);
        }
        args.addElement("--propertiesjad");
        args.addElement("target/Game.jad");
        args.addElement("GameMidlet");
        String[] line = new String[args.size()];
        args.copyInto(line);
        Headless.main(line);
        // The game's classes live in the MIDlet's loader, and only its copies hold the running
        // game's statics.
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    // Starts the game and waits for the sound question
    static void start(String... folders) throws Exception
    {
        launch(folders);
        waitFor("the sound question", () -> num("GameMidlet", "currentMenu") == 47);
    }

    // Starts the game and answers the sound question
    static void startWithSound(boolean on) throws Exception
    {
        start();
        if (!on)
            press(DOWN);
        press(FIRE);
        waitFor("the main menu", () -> num("GameMidlet", "currentMenu") == 0);
    }

    interface Check
    {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check check) throws Exception
    {
        // Gives up after 10 s and polls every 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (true)
        {
            Exception last = null;
            try
            {
                if (check.ok())
                    return;
            } catch (Exception e)
            {
                last = e;  // the game thread was changing what the check reads
            }
            if (System.currentTimeMillis() > end)
                throw new AssertionError("waited in vain for " + what, last);
            Thread.sleep(20);
        }
    }

    static Field field(String cls, String name) throws Exception
    {
        Field f = loader.loadClass(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String cls, String name) throws Exception
    {
        // Null receiver: only static fields are read this way.
        return field(cls, name).get(null);
    }

    static int num(String cls, String name) throws Exception
    {
        return ((Number) get(cls, name)).intValue();
    }

    static boolean flag(String cls, String name) throws Exception
    {
        return ((Boolean) get(cls, name)).booleanValue();
    }

    static void set(String cls, String name, Object value) throws Exception
    {
        field(cls, name).set(null, value);
    }

    // Calls a method of the class (on the canvas when it is not static) by its name and argument count
    static Object call(String cls, String name, Object... args) throws Exception
    {
        // Superclasses are searched too, so inherited methods are found. Only the name and
        // argument count are matched, and the first match wins.
        for (Class c = loader.loadClass(cls); c != null; c = c.getSuperclass())
        {
            for (Method m : c.getDeclaredMethods())
            {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
                {
                    m.setAccessible(true);
                    // Always invoked on the canvas; a static method ignores it.
                    return m.invoke(get("GameMidlet", "canvas"), args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    // Keys as the host hands them to the canvas: pressed, then released
    static void press(int... codes) throws Exception
    {
        for (int code : codes)
        {
            // Waits until softKeyTime has passed before each key.
            long wait = (Long) get("GameCanvas", "softKeyTime") - System.currentTimeMillis();
            if (wait >= 0)
                Thread.sleep(wait + 1);
            // Runs on the test thread, not the emulator's event thread.
            call("GameCanvas", "keyPressed", code);
            call("GameCanvas", "keyReleased", code);
        }
    }

    static int[][] objects() throws Exception
    {
        return (int[][]) get("GameCanvas", "objects");
    }

    static int objectAt(int x, int y) throws Exception
    {
        return (Integer) call("GameCanvas", "getObjectAt", x, y);
    }

    static short[] slots() throws Exception
    {
        return (short[]) get("GameMidlet", "menuItems");
    }

    static void cursorTo(int x, int y) throws Exception
    {
        // Moves in x first, then y, one press per step until the cursor matches.
        while (num("GameCanvas", "cursorX") > x)
            press(LEFT);
        while (num("GameCanvas", "cursorX") < x)
            press(RIGHT);
        while (num("GameCanvas", "cursorY") > y)
            press(UP);
        while (num("GameCanvas", "cursorY") < y)
            press(DOWN);
    }

    // Play, then Campaign (0) or Timed game (1)
    static void play(int game) throws Exception
    {
        startWithSound(true);
        call("GameMidlet", "deleteRecordStore", 2);
        press(FIRE);
        // The game's position in the list sets the number of DOWN presses.
        for (int i = 0; i < game; i++)
            press(DOWN);
        press(FIRE);
        waitFor("the game", () -> num("GameCanvas", "state") == 10);
    }

    static boolean summaryHolds(String text) throws Exception
    {
        // popupLines holds one String[] per block.
        Vector blocks = (Vector) get("GameCanvas", "popupLines");
        for (int i = 0; i < blocks.size(); i++)
            for (String line : (String[]) blocks.elementAt(i))
                if (line.indexOf(text) >= 0)
                    return true;
        return false;
    }

    // The economy runs at once: every building's cycle ends now
    static void cyclesEnd() throws Exception
    {
        for (int[] o : objects())
            o[6] = 0;
    }

    static String text(int id) throws Exception
    {
        return (String) call("GameMidlet", "getText", id);
    }
}
