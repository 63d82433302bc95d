import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The career from the real start (jobs 11-17): new game and its intro, continue, the map, the
 * in-game menu and its status screens, the day clock and economy, and the story events. Each test
 * reaches its own start from wherever the one before left the game.
 */
public class CareerTest {

    @BeforeClass
    public static void boot() throws Exception {
        // Boot, FIRE on the language list, then NO on the sound prompt (4): the careers run with
        // sound off.
        Phone.start(20);
        Phone.press(Phone.FIRE);
        Phone.waitFor(4);
        Phone.press(Phone.RIGHT_SOFT, 100);
    }

    /** Calls the game's method as its own loop would, holding the lock of its frames. */
    static Object call(Object target, String name, Object... args) throws Exception {
        // Calls made from the test thread take the same lock so they do not run in the middle of a
        // frame.
        synchronized (Phone.get("lock")) {
            return Phone.call(target, name, args);
        }
    }

    static Object player() throws Exception {
        return Phone.get("player");
    }

    static int num(String name) throws Exception {
        return ((Number) Phone.get(name)).intValue();
    }

    static int career(String name) throws Exception {
        return Phone.num(player(), name);
    }

    /** Moves the highlight of the open menu to the item that leads to value and selects it. */
    static void choose(int value) throws Exception {
        // the screen number is set before its menu is built, and the first item is selected
        // before the remembered one: wait for the menu, then for the frame that builds it to end
        for (int i = 0; i < 100 && num("selectedIndex") < 0; i++) {
            Thread.sleep(20);
        }
        Phone.frames();
        int[] values = (int[]) Phone.get("itemValues");
        // At most 20 DOWN presses; the assert below names the value when it is not offered.
        for (int i = 0; i < 20 && values[num("selectedIndex")] != value; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(value, values[num("selectedIndex")]);
        Phone.press(Phone.FIRE);
    }

    /** Reads the messages on the map (state 1060) until the player is free to walk (1001). */
    static void readMessages() throws Exception {
        // runState(1001) sets the state before it opens the next message: 1001 counts once it
        // holds over a frame
        for (int i = 0; i < 10; i++) {
            if (num("currentState") == 1001) {
                Phone.frames();
                if (num("currentState") == 1001) {
                    break;
                }
            }
            // A message (1060) is left with LEFT_SOFT, anything else with RIGHT_SOFT.
            Phone.press(num("currentState") == 1060 ? Phone.LEFT_SOFT : Phone.RIGHT_SOFT);
        }
        Phone.waitFor("currentState", 1001);
    }

    /**
     * From the map, the in-game menu's quit with save (150) and its confirmation reach the main
     * menu.
     */
    static void mainMenu() throws Exception {
        if (Phone.screen() == 501) {
            readMessages();
            Phone.press(Phone.RIGHT_SOFT, 103);
        }
        if (Phone.screen() == 103) {
            choose(150);
            Phone.waitFor(150);
            Phone.press(Phone.LEFT_SOFT, 100);
        }
        Phone.waitFor(100);
    }

    /** Waits until the scene of the screen has loaded (155) and started (its MENU key is set). */
    static void started(int screen) throws Exception {
        // At most 10 s; waitFor then still checks that the screen is the expected one.
        long end = System.currentTimeMillis() + 10000;
        while (!(Phone.screen() == screen && num("subLabelIndex") == 8) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Phone.waitFor(screen);
        // A short pause before the test sends keys to the started scene.
        Thread.sleep(100);
    }

    static void intro() throws Exception {
        started(516);
    }

    /** Main menu, New game (confirmed if asked), the intro's character, the map. */
    static void newGame(int character) throws Exception {
        mainMenu();
        choose(140);
        // The New game confirmation (140) shows only when a career would be overwritten; LEFT_SOFT
        // confirms it.
        if (Phone.screen() == 140) {
            Phone.press(Phone.LEFT_SOFT);
        }
        intro();
        if (character == 1) {
            // RIGHT chooses the second character instead of the first.
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE, 501);
    }

    static void onMap() throws Exception {
        if (Phone.screen() != 501) {
            newGame(0);
        }
        readMessages();
    }

    static int cursorX() throws Exception {
        // The cursor in map pixels, e.g. screen 30 in view column 2 with offset 10 gives 30 + 2 *
        // 43 - 10 = 106.
        return num("cursorScreenX") + num("viewCol") * 43 - num("viewOffsetX");
    }

    static int cursorY() throws Exception {
        return num("cursorScreenY") + num("viewRow") * 43 - num("viewOffsetY");
    }

    /** Holds an arrow (walking the cursor over the map) until the cursor reaches the map point. */
    static void walkTo(int x, int y) throws Exception {
        int[][] axes = {{Phone.LEFT, Phone.RIGHT}, {Phone.UP, Phone.DOWN}};
        for (int axis = 0; axis < 2; axis++) {
            int target = axis == 0 ? x : y;
            // The arrow is chosen by the side of the target the cursor is on, and it is held until
            // the cursor reaches or passes the target.
            int key = (axis == 0 ? cursorX() : cursorY()) > target ? axes[axis][0] : axes[axis][1];
            boolean down = key == axes[axis][0];
            Phone.display().keyPressed(key);
            // At most 8 s per axis.
            long end = System.currentTimeMillis() + 8000;
            while ((down ? (axis == 0 ? cursorX() : cursorY()) > target : (axis == 0 ? cursorX() : cursorY()) < target)
                    && System.currentTimeMillis() < end) {
                Thread.sleep(5);
            }
            Phone.display().keyReleased(key);
            // After the key is released, a pause lets the cursor stop before the next axis.
            Thread.sleep(150);
        }
    }

    /** The map point in the middle of a node (GameApp's node rectangle in map pixels). */
    static int[] middleOf(int node) throws Exception {
        int[][] nodes = (int[][]) Phone.get("nodeTable");
        int[][] types = (int[][]) Phone.get("levelTable");
        short[] xs = (short[]) Phone.get("cellX");
        short[] ys = (short[]) Phone.get("cellY");
        int type = nodes[node][0];
        // The cell is scaled by 43/85 to map pixels, and half the level type's width and height
        // are added.
        return new int[] {xs[node] * 43 / 85 + types[type][0] / 2, ys[node] * 43 / 85 + types[type][1] / 2};
    }

    // ---- jobs ----------------------------------------------------------------------------------

    @Test
    public void newGameConfirmsOverASaveThenPlaysTheIntroAndOpensTheMap() throws Exception {
        newGame(0);
        mainMenu();
        Object old = player();
        // Outside the demo a save is kept, so New game asks for confirmation; the demo is restored
        // in finally, since later tests expect it.
        Phone.set("demoMode", Boolean.FALSE);
        try {
            call(Phone.game, "changeState", 100);
            choose(140);
            Phone.waitFor(140);
            assertTrue((Boolean) Phone.get("changed"));
            Phone.press(Phone.LEFT_SOFT);
            intro();
            Phone.press(Phone.RIGHT);
            Phone.press(Phone.FIRE, 501);
        } finally {
            Phone.set("demoMode", Boolean.TRUE);
        }
        // New game replaces the career object and starts it at node 0 with the opening funds of
        // balanceParams[0].
        assertNotSame(old, player());
        assertEquals(1, career("kind"));
        assertEquals(0, career("trackIndex"));
        assertEquals(0, num("selectedNode"));
        assertEquals(((int[]) Phone.get("balanceParams"))[0], career("funds"));
        // the view is centred on the character at home
        int[] home = middleOf(0);
        assertEquals(home[0], num("focusX"));
        assertEquals(home[1], num("focusY"));
    }

    @Test
    public void continueLoadsTheCareerSavedOnQuit() throws Exception {
        onMap();
        // These values are changed before quitting, so only a save that is read back can show
        // them.
        Phone.set(player(), "funds", Integer.valueOf(4321));
        Phone.set(player(), "kind", Integer.valueOf(1));
        Phone.set("demoMode", Boolean.FALSE);
        try {
            mainMenu();
            Object saved = player();
            // what the next start does: the profile record is read back
            assertTrue((Boolean) call(Phone.game, "loadProfile"));
            // loadProfile replaces the career object with the one read from the record.
            assertNotSame(saved, player());
            call(Phone.game, "changeState", 100);
            choose(143);
            Phone.waitFor(501);
            Phone.waitFor("currentState", 1001);
        } finally {
            Phone.set("demoMode", Boolean.TRUE);
        }
        assertEquals(4321, career("funds"));
        assertEquals(1, career("kind"));
        // Continue puts the cursor on the career's node.
        assertEquals(career("trackIndex"), num("selectedNode"));
    }

    @Test
    public void theMapWalksToANodeWithTheClockPreviewAndOpensItsPopup() throws Exception {
        onMap();
        int[] bar = middleOf(1);
        walkTo(bar[0], bar[1]);
        assertEquals(1, num("selectedNode"));
        // walking there costs time: the pending travel shows on the clock
        assertTrue(num("travelMinutes") > 0);
        assertTrue(num("travelArc") < 0);
        Phone.press(Phone.FIRE);
        Phone.waitFor("currentState", 1002);
        // The node's popup lists at least two entries.
        assertTrue(num("entryCount") >= 2);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("currentState", 1001);
    }

    @Test
    public void theWholeCityScrollsAndTheOverviewJumps() throws Exception {
        onMap();
        // Stage 4 with layout preset 4 opens the whole city to scrolling.
        call(player(), "setStage", 4);
        call(Phone.game, "setLayoutPreset", 4);
        int row = num("viewRow");
        Phone.display().keyPressed(Phone.UP);
        // At most 8 s of holding UP until the view moves up a row.
        for (int i = 0; i < 400 && num("viewRow") >= row; i++) {
            Thread.sleep(20);
        }
        Phone.display().keyReleased(Phone.UP);
        Thread.sleep(150);
        assertTrue(num("viewRow") < row);
        Phone.press('#');
        Phone.waitFor("currentState", 1003);
        int col = num("boardCol");
        Phone.press(Phone.RIGHT);
        assertEquals(col + 1, num("boardCol"));
        Phone.press(Phone.FIRE);
        readMessages();
        // the view jumped to the middle of the chosen 172-pixel cell
        assertEquals(86 + (col + 1) * 172, cursorX());
    }

    @Test
    public void theInGameMenuResumesAndQuitsWithASave() throws Exception {
        onMap();
        Phone.press(Phone.RIGHT_SOFT, 103);
        Phone.press(Phone.RIGHT_SOFT, 501);
        Phone.waitFor("currentState", 1001);
        Phone.press(Phone.RIGHT_SOFT, 103);
        choose(101);
        Phone.waitFor(101);
        Phone.press(Phone.RIGHT_SOFT, 103);
        // The funds are set while the menu is open, so the quit's save must hold 777.
        Phone.set(player(), "funds", Integer.valueOf(777));
        choose(150);
        Phone.waitFor(150);
        Phone.press(Phone.LEFT_SOFT, 100);
        assertTrue((Boolean) call(Phone.game, "loadProfile"));
        assertEquals(777, career("funds"));
    }

    @Test
    public void theInGameMenuOfAnActivityResumesIt() throws Exception {
        onMap();
        int[] home = middleOf(0);
        walkTo(home[0], home[1]);
        Phone.press(Phone.FIRE);
        Phone.waitFor("currentState", 1002);
        // the home's own activity (1010) needs no level yet
        choose(1010);
        Phone.waitFor("currentState", 1021);
        Phone.press(Phone.FIRE);
        started(510);
        Phone.press(Phone.RIGHT_SOFT, 102);
        Phone.press(Phone.RIGHT_SOFT);
        started(510);
        Phone.press(Phone.RIGHT_SOFT, 102);
        choose(150);
        Phone.waitFor(150);
        Phone.press(Phone.LEFT_SOFT);
        // quitting an activity ends it and goes back to the map
        Phone.waitFor(501);
    }

    @Test
    public void theStatusScreensShowTheCareerAndGoBack() throws Exception {
        onMap();
        Phone.press(Phone.RIGHT_SOFT, 103);
        int[] screens = {520, 521, 527, 522, 523, 524, 528, 530};
        try {
            for (int s : screens) {
                choose(s);
                Phone.waitFor(s);
                if (s == 520) {
                    // The first status screen lists five entries.
                    assertEquals(5, num("entryCount"));
                }
                if (s == 524) {
                    // ten chart places, more than fit: DOWN scrolls
                    assertTrue(num("visibleCount") < 10);
                    Phone.press(Phone.DOWN);
                    assertEquals(1, num("scrollOffset"));
                    // 528 and 530 are offered online (HO-CONNECTED=true), with the hub the boot
                    // then creates
                    Phone.set("session", FrontEndTest.make("GameSession", Phone.get("midlet"), Phone.game));
                    Phone.set("connected", Boolean.TRUE);
                }
                Thread.sleep(200);
                Phone.press(Phone.RIGHT_SOFT, 103);
            }
        } finally {
            // The connection and the session are always cleared, since the other tests run
            // unconnected.
            Phone.set("connected", Boolean.FALSE);
            Phone.set("session", null);
        }
        Phone.press(Phone.RIGHT_SOFT, 501);
    }

    @Test
    public void theDayEndsAtMidnightAndTheNextOneStartsWithTheDemoLimit() throws Exception {
        onMap();
        Object p = player();
        int day = career("dayIndex");
        // the first chapter's end opens the flat's part of the city
        call(p, "setStage", 1);
        call(Phone.game, "setLayoutPreset", 1);
        // 23:00 plus the walk plus the purchase's two hours passes midnight.
        Phone.set(p, "hours", Integer.valueOf(23));
        Phone.set(p, "minutes", Integer.valueOf(0));
        // buying a place costs two hours after walking there
        int[] flat = middleOf(3);
        walkTo(flat[0], flat[1]);
        assertEquals(3, num("selectedNode"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("currentState", 1002);
        choose(1019);
        Phone.waitFor("currentState", 1019);
        choose(1020);
        long end = System.currentTimeMillis() + 10000;
        while (num("currentState") != 1060 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(1060, num("currentState"));
        // The purchase ends the day (result 2), and node 3 counts as equipped.
        assertEquals(2, career("resultCode"));
        assertTrue((Boolean) Phone.call(p, "isEquipped", 3));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("currentState", 1060);
        assertEquals(1, career("resultCode"));
        assertEquals(day + 1, career("dayIndex"));
        assertEquals(8, career("hours"));
        // in demo the second day is the last one
        for (int i = 0; i < 10 && Phone.screen() == 501; i++) {
            Phone.press(Phone.LEFT_SOFT);
        }
        Phone.waitFor(80);
        // (the upsell page would end the program after ten seconds; the next test needs it)
        call(Phone.game, "changeState", 100);
    }

    @Test
    public void aNewCareerStartsTheStoryAndThePlayersActionsMoveItOn() throws Exception {
        newGame(0);
        Phone.waitFor("currentState", 1060);
        assertEquals(3, career("resultCode"));
        // chapter 1 is running: its headline is the objective of screen 522
        assertNotNull(Phone.get(player(), "headline"));
        assertEquals(1, career("dayIndex"));
        assertEquals(12, career("hours"));
        // handing out flyers ends it with its message and chapter 2's; its end also turns the
        // city's news (hints) on, and the map stays drawn under them
        readMessages();
        Phone.press(Phone.FIRE);
        Phone.waitFor("currentState", 1002);
        choose(1011);
        Phone.waitFor("currentState", 1060);
        assertEquals(1, career("stage"));
        readMessages();
        assertEquals(Phone.call("getText", 600), Phone.get(player(), "headline"));
        assertTrue((Boolean) Phone.get(player(), "triggerFlag"));
        int[] rgb = new int[1];
        // The pixel at (21, 21) of the backdrop is not opaque black, so the map was drawn under
        // the messages.
        Phone.call(Phone.get("backdrop"), "getRGB", rgb, 0, 1, 21, 21, 1, 1);
        assertTrue(rgb[0] != 0xff000000);
    }
}
