import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Constructor;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the career rests on (jobs 13, 16, 17): the day clock and the economy's daily and
 * weekly step, the save record, the script engine's branches and the walk on the map. Each test
 * but the walk works on a career of its own, started as New game starts one.
 */
public class CareerRulesTest {

    /**
     * The careers below need the running game, and the walk test reads the map's cursor and node
     * tables, so the game is booted once and brought to the free map first.
     */
    @BeforeClass
    public static void boot() throws Exception {
        CareerTest.boot();
        CareerTest.onMap();
    }

    /** A new career of the running game, made as GameApp.startNewCareer makes one. */
    static Object career() throws Exception {
        // The first declared constructor is taken, with the game as its only argument.
        Constructor<?> c = Phone.type("SessionState").getDeclaredConstructors()[0];
        c.setAccessible(true);
        Object p = c.newInstance(Phone.game);
        Phone.call(p, "init", "xx", 0);
        // The first day is prepared before the story is set to chapter 0, the same order GameApp's
        // new career uses.
        Phone.call(p, "prepareTick");
        Phone.call(p, "setStage", 0);
        return p;
    }

    static int n(Object p, String name) throws Exception {
        return Phone.num(p, name);
    }

    static boolean turn(Object p) throws Exception {
        return (Boolean) Phone.call(p, "advanceTurn");
    }

    static String word(int id) throws Exception {
        return (String) Phone.call("getText", id);
    }

    static byte[] save(Object p) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Phone.call(p, "writeState", new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    @Test
    public void midnightEndsTheDayAndEachNewDayRunsTheEconomyEachWeekPaysTheSongs() throws Exception {
        // Each test holds the game's frame lock so the game's own loop cannot move the career
        // between the calls.
        synchronized (Phone.get("lock")) {
            Object p = career();
            // The career's first turn starts chapter 1 with its message, which is taken here so
            // that the turns below only concern the clock.
            turn(p);
            Phone.call(p, "getMessage");
            // walking past midnight ends the day; the clock then holds at 4:30
            Phone.set(p, "hours", 23);
            Phone.set(p, "minutes", 50);
            Phone.call(p, "addTime", 30);
            assertTrue((Boolean) Phone.get(p, "levelDone"));
            assertEquals(20, n(p, "minutes"));
            // From 00:20, another 360 minutes would reach 6:20.
            Phone.call(p, "addTime", 360);
            assertEquals(4, n(p, "hours"));
            assertEquals(30, n(p, "minutes"));
            // The turn after the ended day reports it with result 2.
            assertTrue(turn(p));
            assertEquals(2, n(p, "resultCode"));
            // the day over is read: the next day is prepared and its debt grows by a quarter
            Phone.set(p, "dayIndex", 7);
            Phone.call(p, "addDebt", 1000);
            int[][] songs = (int[][]) Phone.get(p, "slotRecords");
            // Field 5 (50) is the song's share in percent, and the week's sales are written into
            // field 4.
            songs[0] = new int[] {0, 0, 10, 20, 0, 50};
            int funds = n(p, "funds");
            Phone.call(p, "prepareTick");
            // A debt of 1000 grows by a quarter to 1250 when the day is prepared.
            assertEquals(1250, n(p, "debt"));
            assertTrue(turn(p));
            // the seventh day ended: the weekly notice, then the chart; each released song pays
            // its share
            assertEquals(7, n(p, "resultCode"));
            assertEquals(524, Phone.num(Phone.game, "pendingCommand"));
            // The weekly command is cleared on the game so it does not carry into later tests.
            Phone.set("pendingCommand", 0);
            assertEquals(8, n(p, "dayIndex"));
            assertEquals(8, n(p, "hours"));
            // The week's sales vary, so only their range is checked.
            assertTrue(songs[0][4] >= 194 && songs[0][4] <= 202);
            // The song pays sales * 5 * share / 100, e.g. 200 sales at 50% give 200 * 5 * 50 / 100
            // = 500.
            assertEquals(funds + songs[0][4] * 5 * 50 / 100, n(p, "funds"));
            // The weekly step starts the price sum over.
            assertEquals(0, n(p, "priceSum"));
            // an ordinary day adds its price to the week's sums
            int price = n(p, "price");
            Phone.call(p, "prepareTick");
            assertTrue(turn(p));
            assertEquals(1, n(p, "resultCode"));
            assertEquals(9, n(p, "dayIndex"));
            assertEquals(price, n(p, "priceSum"));
            // The quarter is taken in whole numbers: 1250 + 1250 / 4 = 1250 + 312 = 1562.
            assertEquals(1562, n(p, "debt"));
        }
    }

    @Test
    public void aSavedCareerReadsBackAsItWasWritten() throws Exception {
        synchronized (Phone.get("lock")) {
            Object p = career();
            turn(p);
            Phone.call(p, "setStage", 2);
            Phone.call(p, "addFunds", -123);
            Phone.call(p, "addDebt", 456);
            Phone.call(p, "addTime", 95);
            byte[] saved = save(p);
            // A fresh career has its own values until readState overwrites them.
            Object q = career();
            Phone.call(q, "readState", new DataInputStream(new ByteArrayInputStream(saved)));
            assertEquals(1, n(q, "valid"));
            // Equal bytes on the second save show that every written field is read back, in the
            // same order.
            assertArrayEquals(saved, save(q));
        }
    }

    @Test
    public void theStoryRunsItsTriggersChoicesAndDelays() throws Exception {
        synchronized (Phone.get("lock")) {
            Object p = career();
            // the first turn of a career starts chapter 1 with its message
            assertTrue(turn(p));
            // Result 3 marks the start of a chapter.
            assertEquals(3, n(p, "resultCode"));
            assertEquals(word(598), Phone.call(p, "getMessage"));
            assertEquals(12, n(p, "hours"));
            // its trigger waits for flyers (the last action 3), then ends it and starts chapter 2
            Phone.call(p, "setLastEvent", 4);
            // Any other last action (4 here) leaves the trigger waiting and the turn returns
            // false.
            assertFalse(turn(p));
            Phone.call(p, "setLastEvent", 3);
            assertTrue(turn(p));
            assertEquals(word(599), Phone.call(p, "getMessage"));
            assertEquals(1, n(p, "stage"));
            assertEquals(4, n(p, "multiplier"));
            assertTrue(turn(p));
            assertEquals(word(602), Phone.call(p, "getMessage"));
            assertEquals(word(600), Phone.get(p, "headline"));
            // chapter 1's end also turned the city's news on: some actions are followed by a
            // hint in three messages (here at every chance)
            assertTrue((Boolean) Phone.get(p, "triggerFlag"));
            // balanceParams is shared by every career, so the hint chance is raised to 100 and
            // always restored in finally.
            int[] tuning = (int[]) Phone.get("balanceParams");
            int chance = tuning[4];
            tuning[4] = 100;
            try {
                // At most 50 turns, each with an action pending, until a turn reports result 5.
                for (int i = 0; i < 50 && n(p, "resultCode") != 5; i++) {
                    Phone.set(p, "actionPending", true);
                    turn(p);
                }
            } finally {
                tuning[4] = chance;
            }
            assertEquals(5, n(p, "resultCode"));
            // The hint's third message names a rise or a fall, and the turn after it returns
            // false.
            assertTrue(turn(p));
            assertTrue(turn(p));
            assertTrue(((String) Phone.call(p, "getMessage")).matches(".* (up|down) by .*"));
            assertFalse(turn(p));
            // a choice: YES runs the rest of its script, NO the event's other script
            int funds = n(p, "funds");
            Phone.call(p, "startEvent", 2);
            assertTrue(turn(p));
            assertEquals(4, n(p, "resultCode"));
            assertEquals(word(606), Phone.call(p, "getMessage"));
            assertTrue(turn(p));
            assertEquals(word(607), Phone.call(p, "getMessage"));
            // The first run of event 2 costs 50 and sets flag 7.
            assertEquals(funds - 50, n(p, "funds"));
            assertEquals(1, ((short[]) Phone.get(p, "flags"))[7]);
            Phone.call(p, "startEvent", 2);
            turn(p);
            Phone.call(p, "getMessage");
            // With the event flags reset, the same event shows 608 instead and the funds stay as
            // they were.
            Phone.call(p, "resetEventFlags");
            assertTrue(turn(p));
            assertEquals(word(608), Phone.call(p, "getMessage"));
            assertEquals(funds - 50, n(p, "funds"));
            // a side event whose condition holds runs once, then waits its days: the bill
            Phone.call(p, "setStage", 2);
            // No event and no script are running, so the side events of stage 2 are checked.
            Phone.set(p, "activeEvent", -1);
            Phone.set(p, "scriptRunning", false);
            assertTrue(turn(p));
            assertEquals(word(614), Phone.call(p, "getMessage"));
            turn(p);
            // The bill adds 800 to the debt, and the event's delay slot 4 waits 7 days.
            assertEquals(800, n(p, "debt"));
            assertEquals(7, ((int[]) Phone.get(p, "eventDelay"))[4]);
        }
    }

    /** Puts the map cursor on the map point (as the arrows move it) and lets the map pick. */
    static int pick(int x, int y) throws Exception {
        // The cursor's screen position moves by the distance from the cursor's current map point
        // to the target.
        Phone.set("cursorScreenX", x - CareerTest.cursorX() + CareerTest.num("cursorScreenX"));
        Phone.set("cursorScreenY", y - CareerTest.cursorY() + CareerTest.num("cursorScreenY"));
        Phone.call("updateSelection");
        return CareerTest.num("selectedNode");
    }

    @Test
    public void theCursorPicksTheNodeUnderItAndAFasterRideTakesLessTime() throws Exception {
        synchronized (Phone.get("lock")) {
            // This test uses the map's own career, not one made by career().
            Object p = Phone.get("player");
            int x = CareerTest.cursorX(), y = CareerTest.cursorY();
            int[] bar = CareerTest.middleOf(1);
            assertEquals(1, pick(bar[0], bar[1]));
            // the minutes from the band's place (home) to the bar; by bike (speed 4) a quarter
            int walk = CareerTest.num("travelMinutes");
            assertTrue(walk > 0);
            Phone.call(p, "setTransportLevel", 1);
            pick(bar[0], bar[1]);
            // Transport level 1 divides the walking minutes by 4, in whole minutes.
            assertEquals(walk / 4, CareerTest.num("travelMinutes"));
            Phone.call(p, "setTransportLevel", 0);
            // a picked node stays picked on its edge, but the edge does not pick it anew
            int left = ((short[]) Phone.get("cellX"))[1] * 43 / 85;
            int top = ((short[]) Phone.get("cellY"))[1] * 43 / 85;
            assertEquals(1, pick(left, top));
            assertEquals(-1, pick(left - 1, top));
            assertEquals(-1, pick(left, top));
            // The cursor goes back where it was, for the tests that follow.
            pick(x, y);
        }
    }
}
