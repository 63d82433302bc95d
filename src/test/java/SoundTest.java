import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.junit.BeforeClass;
import org.junit.Test;

/** Menu music and effects through SoundPlayer (job 35), the sound option, suspend and resume. */
public class SoundTest {

    /**
     * These equal the MIDP Player state constants returned by getState; 200 (REALIZED) is written
     * out where it is used.
     */
    static final int CLOSED = 0, PREFETCHED = 300, STARTED = 400;

    @BeforeClass
    public static void boot() throws Exception {
        Phone.start(20);
        Phone.press(Phone.FIRE);
        Phone.waitFor(4);
        Phone.press(Phone.LEFT_SOFT); // YES: sound on
        Phone.waitFor(100);
    }

    static Object sound() throws Throwable {
        return Phone.get("soundPlayer");
    }

    /**
     * SoundPlayer.getState, through a method handle: Method.invoke, after some calls, makes an
     * accessor class that the emulator's class loader cannot link.
     */
    static int state() throws Throwable {
        Object sound = sound();
        return (int) MethodHandles.publicLookup()
                .findVirtual(sound.getClass(), "getState", MethodType.methodType(int.class)).invoke(sound);
    }

    static Object player() throws Throwable {
        return Phone.get(sound(), "player");
    }

    /** Waits for the player state; fails after five seconds. */
    static void waitState(int state) throws Throwable {
        // The state is read once more after the loop, so a timeout fails with the last state seen.
        long end = System.currentTimeMillis() + 5000;
        while (state() != state && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(state, state());
    }

    /** Moves the menu's selection to the item with that action and selects it. */
    static void choose(int action) throws Throwable {
        int screen = Phone.screen();
        // The action must be in the current menu, or this loop never ends.
        while (((int[]) Phone.get("itemValues"))[Phone.num(Phone.game, "selectedIndex")] != action) {
            Phone.press(Phone.DOWN);
        }
        for (int i = 0; i < 20 && Phone.screen() == screen; i++) { // a menu takes keys once it is in place
            Phone.press(Phone.FIRE);
        }
    }

    /** Options from the main menu, then its first item (sound) changed, then back to the menu. */
    static void toggleSound() throws Throwable {
        choose(101);
        Phone.waitFor(101);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT_SOFT, 100);
    }

    /** The phone hides the game, then a key brings it back; the music follows a second later. */
    static void suspendAndResume(int whileSuspended) throws Throwable {
        Phone.call("hideNotify");
        assertEquals(1, Phone.num(Phone.game, "state"));
        assertEquals(whileSuspended, state());
        Phone.press('5');
        // The music follows a second later, so 1300 ms leaves 300 ms to spare.
        Thread.sleep(1300);
    }

    @Test
    public void menuMusicLoopsAndTheOptionTurnsItOffForGood() throws Throwable {
        waitState(STARTED);
        assertEquals(-1, Phone.num(player(), "iLoopCount")); // the emulator player got setLoopCount(-1)
        assertEquals(Phone.num(Phone.game, "menuTrack"), Phone.num(sound(), "track"));

        toggleSound();
        assertEquals(0, Phone.num(Phone.game, "soundOn"));
        // Turning the option off closes the player outright, and a later suspend and resume does
        // not reopen it.
        assertEquals(CLOSED, state());
        suspendAndResume(CLOSED);
        assertEquals(CLOSED, state());

        toggleSound();
        waitState(STARTED);
    }

    @Test
    public void suspendPausesAndResumeContinuesTheSameTrack() throws Throwable {
        waitState(STARTED);
        Object before = player();
        // Suspending only pauses the music (PREFETCHED), so the same player object goes on playing
        // after resume.
        suspendAndResume(PREFETCHED);
        waitState(STARTED);
        assertSame(before, player());
    }

    @Test
    public void carrierSprStopsOnSuspendAndReplaysOnResume() throws Throwable {
        waitState(STARTED);
        Object before = player();
        Phone.set("carrierId", "spr");
        try {
            suspendAndResume(200); // stopped and deallocated: REALIZED
            waitState(STARTED);
            // A new player object shows the track was started again rather than resumed.
            assertNotSame(before, player());
        } finally {
            // This is reset in finally, so later tests pause as usual even when an assertion
            // fails.
            Phone.set("carrierId", "none");
        }
    }

    @Test
    public void aDownloadedSongPlaysFromItsRecordAsANegativeTrack() throws Throwable {
        waitState(STARTED);
        java.io.DataInputStream in = new java.io.DataInputStream(SoundTest.class.getResourceAsStream("/snd3.mid"));
        byte[] midi = new byte[in.available()];
        in.readFully(midi);
        Phone.call(Phone.game, "writeRecord", "GH3BSP-midi-1", midi); // the second downloaded song
        try {
            // Holding the lock keeps any other holder of it from running between the stop and the
            // play.
            synchronized (Phone.get("lock")) {
                Phone.call("stopMusic", Boolean.FALSE);
                Phone.call("playMusic", -2);
            }
            waitState(STARTED);
            assertEquals(-2, Phone.num(sound(), "track"));
            assertArrayEquals(midi, (byte[]) Phone.get(sound(), "song"));
        } finally {
            Phone.call(Phone.game, "deleteRecord", "GH3BSP-midi-1");
            synchronized (Phone.get("lock")) {
                Phone.call("stopMusic", Boolean.FALSE);
                Phone.call("playMusic", Phone.get("menuTrack"));
            }
        }
    }

    @Test
    public void aScriptUnlockPlaysItsSoundOnceWithTheMessage() throws Throwable {
        Phone.set("demoMode", Boolean.FALSE);
        choose(140); // new game: the menu music stops, then the intro scene and the first message
        for (int i = 0; i < 30 && Phone.num(Phone.game, "currentState") != 1060; i++) {
            Phone.press(Phone.FIRE);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor("currentState", 1001);
        // The new game stopped the menu music and left its player REALIZED.
        assertEquals(200, state());

        // The first side event (not a chapter) that unlocks a guitar (script "flag unlock": 7, 180,
        // n) is made due; the events before it are kept out.
        Object career = Phone.get("player");
        short[][] events = (short[][]) Phone.get("scriptData");
        int gift = 0;
        // If no event matches, the index runs past the array and the test throws.
        while ((events[gift][0] & 0xff) != 0 || !java.util.Arrays.toString(events[gift]).contains("7, 180, ")) {
            ((int[]) Phone.get(career, "eventDelay"))[gift++] = -1;
        }
        Phone.set(career, "stage", 3);
        synchronized (Phone.get("lock")) {
            Phone.call("runState", 1010); // a turn at home
        }
        assertEquals(1060, Phone.num(Phone.game, "currentState"));
        int effect = Phone.num(Phone.game, "pendingSound");
        assertTrue(effect >= 26);
        assertEquals(effect, Phone.num(sound(), "track"));
        // An effect plays once, unlike the menu music, which loops.
        assertEquals(Boolean.FALSE, Phone.get(sound(), "loop"));
        waitState(STARTED);

        Phone.press(Phone.FIRE); // the turn goes on to its picker: back out, then the in-game menu
        for (int i = 0; i < 8 && Phone.screen() != 103; i++) {
            Phone.press(Phone.RIGHT_SOFT);
        }
        Phone.waitFor(103);
        choose(150);
        Phone.press(Phone.LEFT_SOFT, 100);
        // the menu and its music start a frame after screen is set, while the effect may still play
        for (int i = 0; i < 250 && Phone.num(sound(), "track") != Phone.num(Phone.game, "menuTrack"); i++) {
            Thread.sleep(20);
        }
        assertEquals(Phone.num(Phone.game, "menuTrack"), Phone.num(sound(), "track"));
        waitState(STARTED);
    }
}
