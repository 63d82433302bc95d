import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the real MIDlet from game.jad in MicroEmulator's Headless host, presses the
 * phone's keys and reads the game. The host loads the game's classes through its own class loader
 * (as on a phone), so the game is reached by reflection.
 */
final class Phone {

    /**
     * Negative codes are the soft and arrow keys; press also takes a character code such as '5'.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    /**
     * The GameApp instance, null until start finds it; every helper without a target reads from
     * it.
     */
    static Object game;
    /** The descriptor the MIDlet starts with. */
    static String jad = "game.jad";

    /** Starts the MIDlet and skips the logos with '5' until the given screen. */
    static void start(int screen) throws Exception {
        Headless.main(new String[] {"--propertiesjad", jad, "GuitarHero"});
        // There is no time limit here: if GameApp never becomes the current displayable, start
        // waits forever.
        while (game == null || !game.getClass().getName().equals("GameApp")) {
            Thread.sleep(50);
            game = display().getCurrent();
        }
        // Skipping the logos is bounded at 30 s; the assertEquals below reports the screen it
        // stopped on.
        long end = System.currentTimeMillis() + 30000;
        while (screen() != screen && System.currentTimeMillis() < end) {
            press('5');
        }
        assertEquals(screen, screen());
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** One press and release, each held over a few frames of the game's loop. */
    static void press(int key) throws Exception {
        DisplayAccess display = display();
        display.keyPressed(key);
        frames();
        // The same display: a key may end the MIDlet before it is released.
        display.keyReleased(key);
        frames();
    }

    /**
     * Waits 120 ms and two frames of the game's loop, at most two seconds: a press and release
     * that fall between the same two frames are dropped, and a slow machine can stretch a frame.
     */
    static void frames() throws Exception {
        long start = System.currentTimeMillis();
        // Changes of "cycle" are counted, not its value, so two steps between polls count as one
        // frame.
        int cycle = num(game, "cycle"), frames = 0;
        // The loop ends after 2000 ms at the latest. Before that it needs both two frames and 120
        // ms, so frames at 30 and 60 ms still wait until 120.
        while (System.currentTimeMillis() - start < 2000
                && (frames < 2 || System.currentTimeMillis() - start < 120)) {
            Thread.sleep(10);
            if (num(game, "cycle") != cycle) {
                cycle = num(game, "cycle");
                frames++;
            }
        }
    }

    /** Presses the key until the screen shows (a press in the frame of a state change is dropped). */
    static void press(int key, int screen) throws Exception {
        // Three tries at most, each followed by up to 2 s of polling before the next press.
        for (int i = 0; i < 3 && screen() != screen; i++) {
            press(key);
            long end = System.currentTimeMillis() + 2000;
            while (screen() != screen && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
        }
        assertEquals(screen, screen());
    }

    static int screen() throws Exception {
        return ((Integer) get("screen")).intValue();
    }

    /** Waits until GameApp shows the screen; fails after ten seconds. */
    static void waitFor(int screen) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (screen() != screen && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(screen, screen());
    }

    /** Waits until the game's int field (e.g. "currentState") holds the value; fails after ten seconds. */
    static void waitFor(String name, int value) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (num(game, name) != value && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(name, value, num(game, name));
    }

    static Object get(String name) throws Exception {
        return get(game, name);
    }

    static void set(String name, Object value) throws Exception {
        set(game, name, value);
    }

    static Object call(String name, Object... args) throws Exception {
        return call(game, name, args);
    }

    /** A field of any object of the game's (e.g. the career, get("player")), static or not. */
    static Object get(Object target, String name) throws Exception {
        // For a static field Field.get ignores the instance, so any object of the class reaches
        // it.
        return field(target.getClass(), name).get(target);
    }

    static int num(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    /** Calls a method by name (the first one of that name and argument count). */
    static Object call(Object target, String name, Object... args) throws Exception {
        // Argument types are not compared, so of two overloads with the same count, whichever
        // getDeclaredMethods lists first is invoked.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The class of the game's own class loader, for its static fields and constructors. */
    static Class<?> type(String name) throws Exception {
        // Initialised in the game's loader, because the test's own loader would give a different
        // class with separate statics.
        return Class.forName(name, true, game.getClass().getClassLoader());
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        // The subclass is searched first, so a field there hides a superclass field of the same
        // name.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
