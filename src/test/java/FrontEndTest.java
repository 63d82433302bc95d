import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The front end from the real start: language list, sound prompt, main menu, options, help,
 * about, suspend and resume, the in-game menus and deleting the save. The first test takes the
 * language list and the sound prompt that only the boot shows; every later one starts from the
 * main menu (home()).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {

    /**
     * The name of the record that holds the profile.
     */
    static final String PROFILE = "GH3BSP-profile";

    @BeforeClass
    public static void boot() throws Exception {
        Phone.start(20);
    }

    @Test
    public void a1_languageListAndSoundPrompt() throws Exception {
        // HO-LangList names all five languages, so each gets an entry in its own language.
        assertArrayEquals(new int[] {1, 2, 3, 4, 5}, values());
        assertEquals("FRAN\u00c7AIS", ((String[]) Phone.get("itemLabels"))[1]);
        settle();
        assertEquals(0, ((Number) Phone.get("langIndex")).intValue());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(4);
        assertEquals(1, ((Number) Phone.get("langIndex")).intValue());
        // The chosen language's text must match the same id in its source file.
        assertEquals(word("fr-FR", 449), Phone.call("getText", 449));
        // NO: sound off, so the main menu's music does not start.
        Phone.press(Phone.RIGHT_SOFT, 100);
        assertEquals(0, Phone.num(Phone.game, "soundOn"));
        assertEquals(Boolean.FALSE, Phone.get(sound(), "enabled"));
        assertEquals(word("fr-FR", 45), ((String[]) Phone.get("itemLabels"))[1]);
    }

    @Test
    public void b1_mainMenu() throws Exception {
        home();
        // The demo, with no save and no connection: new game, options, help, about, the
        // descriptor's URL page and exit.
        assertArrayEquals(new int[] {140, 101, 104, 30, 81, 90}, values());
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.num(Phone.game, "selectedIndex"));
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        // UP on the first entry wraps to the last (5).
        assertEquals(5, Phone.num(Phone.game, "selectedIndex"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(90);
        Phone.press(Phone.RIGHT_SOFT, 100);
    }

    @Test
    public void c1_optionsToggleAndSave() throws Exception {
        home();
        pick(101);
        assertArrayEquals(new int[] {1, 2}, values());
        int sound = Phone.num(Phone.game, "soundOn");
        Phone.press(Phone.FIRE);
        assertEquals(1 - sound, Phone.num(Phone.game, "soundOn"));
        // Sound turned on from the main menu starts its music.
        assertEquals(Boolean.TRUE, Phone.get(sound(), "enabled"));
        assertEquals(Phone.get("menuTrack"), Phone.get(sound(), "track"));
        settle();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // DOWN then FIRE toggles vibration, which was on, to off.
        assertEquals(0, Phone.num(Phone.game, "vibrationOn"));
        int[] saved = profile();
        // The profile's third and fourth ints hold sound and vibration.
        assertEquals(1 - sound, saved[2]);
        assertEquals(0, saved[3]);
        Phone.press(Phone.RIGHT_SOFT, 100);
    }

    @Test
    public void d1_helpPagesShowTheirTextsAndScroll() throws Exception {
        home();
        // Connected, the hub and the status help also offer the online pages (159, 208, 209).
        Phone.set("session", make("GameSession", Phone.get("midlet"), Phone.game));
        Phone.set("connected", Boolean.TRUE);
        try {
            pick(104);
            int[] scrolled = new int[1];
            // The whole help tree, nested menus included, holds 36 pages.
            assertEquals(36, walk(scrolled));
            assertTrue(scrolled[0] > 0);
        } finally {
            Phone.set("connected", Boolean.FALSE);
            Phone.set("session", null);
        }
        Phone.press(Phone.RIGHT_SOFT, 100);
    }

    @Test
    public void e1_about() throws Exception {
        home();
        pick(30);
        String text = text();
        assertTrue(text, text.startsWith("Band Career v: 1.0.0"));
        assertTrue(text, text.contains("Developed by Example Studio Ltd."));
        assertTrue(text, text.contains("Lead Programmer: Emery Fictive"));
        assertTrue(text, text.endsWith("help@studio.example"));
        Phone.press(Phone.RIGHT_SOFT, 100);
    }

    @Test
    public void f1_inGameMenusSuspendAndQuitWithSave() throws Exception {
        home();
        select(140);
        // The intro scene is entered (its labels set) once the loading screen 155 is done.
        Phone.waitFor("subLabelIndex", 8);
        Phone.waitFor(516);
        // hideNotify (a call, a closed lid) suspends; a key resumes onto the pause screen.
        Phone.call("hideNotify");
        // State 1 is the suspended state.
        assertEquals(1, Phone.num(Phone.game, "state"));
        Phone.press('1');
        Phone.waitFor(156);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(516);
        assertEquals(8, Phone.num(Phone.game, "subLabelIndex"));
        // A paint more than HO-WATCHDOG (5 s) after the last one suspends the same way.
        Phone.set("watchdogStart", Long.valueOf(System.currentTimeMillis() - 6000));
        Phone.waitFor("state", 1);
        Phone.press('1');
        Phone.waitFor(156);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(516);
        // The activity's menu (102): options and help come back to it, RESUME to the scene.
        Phone.press(Phone.RIGHT_SOFT, 102);
        pick(101);
        Phone.press(Phone.RIGHT_SOFT, 102);
        pick(104);
        Phone.press(Phone.RIGHT_SOFT, 102);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(516);
        // Choosing the character opens the map; its menu (103) reaches options with the delete.
        Phone.press(Phone.FIRE, 501);
        // At most 20 LEFT_SOFT presses, until the map is free to walk and its scene has started.
        for (int i = 0; i < 20 && !(Phone.num(Phone.game, "currentState") == 1001 && Phone.num(Phone.game, "subLabelIndex") == 8); i++) {
            Phone.press(Phone.LEFT_SOFT);
        }
        Phone.press(Phone.RIGHT_SOFT, 103);
        pick(101);
        assertArrayEquals(new int[] {1, 2, 152}, values());
        // Deleting the save in play keeps the career going; quitting saves it again.
        pick(152);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(153);
        assertNull(Phone.call(Phone.game, "readRecord", PROFILE));
        assertNotNull(Phone.get("player"));
        Phone.press(Phone.LEFT_SOFT, 101);
        Phone.press(Phone.RIGHT_SOFT, 103);
        pick(150);
        Phone.press(Phone.LEFT_SOFT, 100);
        // The profile's sixth int, the career flag, is set again by the quit's save.
        assertEquals(1, profile()[5]);
    }

    @Test
    public void g1_deleteSave() throws Exception {
        home();
        // g1 needs a career to delete; when f1 left none, it runs f1 first.
        if (Phone.get("player") == null) {
            f1_inGameMenusSuspendAndQuitWithSave();
        }
        pick(101);
        pick(152);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(153);
        assertNull(Phone.call(Phone.game, "readRecord", PROFILE));
        assertNull(Phone.get("player"));
        Phone.press(Phone.LEFT_SOFT, 101);
        assertArrayEquals(new int[] {1, 2}, values());
        // The remembered entry (the delete, gone now) gives way to the first one.
        assertEquals(0, Phone.num(Phone.game, "selectedIndex"));
        Phone.press(Phone.RIGHT_SOFT, 100);
        assertFalse(contains(values(), 143));
    }

    /** Rule: Continue comes first only with a save, outside the demo; the buy page with the URL. */
    @Test
    public void h1_mainMenuFollowsSaveAndDemo() throws Exception {
        home();
        // A bare career object counts as a save for the menu.
        Phone.set("player", make("SessionState", Phone.game));
        try {
            // The menu is built anew on the way back from the options.
            Phone.set("demoMode", Boolean.FALSE);
            pick(101);
            Phone.press(Phone.RIGHT_SOFT, 100);
            assertEquals(143, values()[0]);
            Phone.set("demoMode", Boolean.TRUE);
            pick(101);
            Phone.press(Phone.RIGHT_SOFT, 100);
            assertFalse(contains(values(), 143));
            assertTrue(contains(values(), 81));
        } finally {
            Phone.set("player", null);
            Phone.set("demoMode", Boolean.TRUE);
        }
    }

    /** Rule: the profile record reads back what was written. */
    @Test
    public void h2_profileRecordRoundTrip() throws Exception {
        home();
        Phone.set("soundOn", 0);
        Phone.set("vibrationOn", 1);
        Phone.call("saveProfile");
        Phone.set("soundOn", 1);
        Phone.set("vibrationOn", 0);
        assertEquals(Boolean.TRUE, Phone.call("loadProfile"));
        assertEquals(0, Phone.num(Phone.game, "soundOn"));
        assertEquals(1, Phone.num(Phone.game, "vibrationOn"));
        assertEquals(Boolean.FALSE, Phone.get(sound(), "enabled"));
    }

    /**
     * Walks the help menu on screen: every entry is opened with the keys, a menu is walked in
     * turn, a page must show its entry's title and text (and scroll when longer than the
     * screen), and BACK returns. Returns the number of pages.
     */
    static int walk(int[] scrolled) throws Exception {
        int here = Phone.screen();
        int pages = 0;
        int[] items = values();
        for (int i = 0; i < items.length; i++) {
            String label = ((String[]) Phone.get("itemLabels"))[i];
            pick(items[i]);
            assertEquals(label, Phone.get("heading"));
            if (values().length > 0) {
                pages += walk(scrolled);
            } else {
                Vector lines = (Vector) Phone.get("messages");
                assertFalse(items[i] + " shows no text", lines.isEmpty());
                if (lines.size() > Phone.num(Phone.game, "visibleCount")) {
                    Phone.press(Phone.DOWN);
                    assertEquals(1, Phone.num(Phone.game, "scrollOffset"));
                    Phone.press(Phone.UP);
                    assertEquals(0, Phone.num(Phone.game, "scrollOffset"));
                    scrolled[0]++;
                }
                pages++;
            }
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitFor(here);
        }
        return pages;
    }

    /** From the main menu, or the boot's language list and sound prompt, to the main menu. */
    static void home() throws Exception {
        if (Phone.screen() == 20) {
            Phone.press(Phone.FIRE);
            Phone.waitFor(4);
        }
        if (Phone.screen() == 4) {
            Phone.press(Phone.RIGHT_SOFT);
        }
        Phone.waitFor(100);
    }

    /** Moves the selection to the entry with this value with DOWN, selects it and waits for it. */
    static void pick(int value) throws Exception {
        select(value);
        Phone.waitFor(value);
    }

    static void select(int value) throws Exception {
        settle();
        // At most 16 DOWN presses; the assert names the value when it is not offered.
        for (int i = 0; i < 16 && values()[Phone.num(Phone.game, "selectedIndex")] != value; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(value, values()[Phone.num(Phone.game, "selectedIndex")]);
        Phone.press(Phone.FIRE);
    }

    /** Waits for two frames of the game's loop (opening a music player can hold one up). */
    static void settle() throws Exception {
        // Three changes of the cycle count mean at least two whole frames, since the first change
        // may only end a frame that was already running.
        for (int i = 0; i < 3; i++) {
            long cycle = Phone.num(Phone.game, "cycle");
            // At most 10 s per frame.
            for (int t = 0; t < 500 && Phone.num(Phone.game, "cycle") == cycle; t++) {
                Thread.sleep(20);
            }
        }
    }

    static int[] values() throws Exception {
        int[] all = (int[]) Phone.get("itemValues");
        // itemValues can be longer than the open menu; only its first entryCount values belong to
        // the menu.
        int[] values = new int[Phone.num(Phone.game, "entryCount")];
        System.arraycopy(all, 0, values, 0, values.length);
        return values;
    }

    static boolean contains(int[] values, int value) {
        for (int v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }

    /** The page's wrapped lines, joined with spaces. */
    static String text() throws Exception {
        StringBuffer text = new StringBuffer();
        Vector lines = (Vector) Phone.get("messages");
        for (int i = 0; i < lines.size(); i++) {
            String line = ((String) lines.elementAt(i)).trim();
            if (line.length() > 0) {
                // Empty lines are skipped, and the rest are joined with single spaces.
                text.append(text.length() > 0 ? " " : "").append(line);
            }
        }
        return text.toString();
    }

    /** A new object of a game class, through its (possibly package-private) constructor. */
    static Object make(String type, Object... args) throws Exception {
        java.lang.reflect.Constructor<?> c = Phone.type(type).getDeclaredConstructors()[0];
        c.setAccessible(true);
        return c.newInstance(args);
    }

    static Object sound() throws Exception {
        return Phone.get("soundPlayer");
    }

    /** The profile record's leading ints: marker, level, sound, vibration, track, career flag. */
    static int[] profile() throws Exception {
        byte[] data = (byte[]) Phone.call(Phone.game, "readRecord", PROFILE);
        assertNotNull(data);
        // Each int takes four big-endian bytes, so a record shorter than 24 bytes fails with an
        // EOFException.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        int[] ints = new int[6];
        for (int i = 0; i < ints.length; i++) {
            ints[i] = in.readInt();
        }
        return ints;
    }

    /** A text of the language's readable source (data/language/<code>.txt). */
    static String word(String code, int id) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream("data/language/" + code + ".txt"), "UTF-8"));
        try {
            for (String line; (line = in.readLine()) != null;) {
                // Lines read id, tab, text; the tab in the prefix keeps id 12 from matching 120,
                // and the text's escaped newlines become real ones.
                if (line.startsWith(id + "\t")) {
                    return line.substring(line.indexOf('\t') + 1).replace("\\n", "\n");
                }
            }
        } finally {
            in.close();
        }
        // An id that is not in the file gives null.
        return null;
    }
}
