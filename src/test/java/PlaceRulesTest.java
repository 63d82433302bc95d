/*
 * Checks single rules of the place actions by calling the game's methods and setting its fields
 * directly through Phone's reflection, each check under the game's lock so the game loop cannot
 * change the state between setting it up and reading it back. The boot reuses PlaceActionsTest's
 * new career and shares its player object. Most tests go back to the map with toMap first, so each
 * starts on the map state 1001.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the place actions rest on, on a new career on the map (booted as PlaceActionsTest does). */
public class PlaceRulesTest {

    static Object player;

    @BeforeClass
    public static void boot() throws Exception {
        PlaceActionsTest.boot();
        player = PlaceActionsTest.player;
    }

    @Test
    public void sellingFromAFullListLeavesNoCopy() throws Exception {
        // Column 3 of node 3 is the refund base: selling returns half of it (the shift by one
        // halves, e.g. 2000 gives 1000), and the later items move up with a 0 filling the end.
        int[][] nodes = (int[][]) Phone.get("nodeTable");
        synchronized (Phone.get("lock")) {
            Phone.set(player, "equipped", new int[] {3, 8, 9, 10});
            int funds = Phone.num(player, "funds");
            Phone.call(player, "toggleEquipped", 3);
            assertArrayEquals(new int[] {8, 9, 10, 0}, (int[]) Phone.get(player, "equipped"));
            assertEquals(funds + (nodes[3][3] >> 1), Phone.num(player, "funds"));
            // Empties the four slots again so later tests find no equipped items.
            Phone.set(player, "equipped", new int[4]);
        }
    }

    @Test
    public void selectingRightAfterTheFifthPickKeepsThePicks() throws Exception {
        PlaceActionsTest.toMap();
        synchronized (Phone.get("lock")) {
            for (int row = 0; row < 5; row++) {
                Phone.call(player, "recordBest", 5, row);
            }
            Phone.call("enterLevel", 1, 5, 1001);
            Phone.set("choice", new int[] {0, 1, 2, 3, 4});
            Phone.set("pickCount", 5);
            Phone.set("pickRow", 4);
            Phone.set("picksDone", true);
            Phone.set("pressedKeys", 0x20000);
            // Called directly under the lock, so the set fields are read by one handleInput with
            // no frame of the game's loop in between.
            Phone.call("handleInput");
            assertEquals(5, Phone.num(Phone.game, "pickCount"));
            assertArrayEquals(new int[] {0, 1, 2, 3, 4}, (int[]) Phone.get("choice"));
        }
        PlaceActionsTest.toMap();
    }

    @Test
    public void openingHoursCountThePendingWalk() throws Exception {
        PlaceActionsTest.toMap();
        synchronized (Phone.get("lock")) {
            Phone.set("selectedNode", 2);
            Phone.set(player, "hours", 9);
            Phone.set(player, "minutes", 30);
            // A shop closed at 3:00 waits until 10:00; here 9:30 plus a 40-minute walk is 10:10,
            // so checkOpenHours returns false, while without the walk it returns true, moves to
            // the wait state 1075 and keeps 1037 in resumeState to go back to.
            Phone.set("travelMinutes", 40);
            assertFalse((Boolean) Phone.call("checkOpenHours"));
            Phone.set("travelMinutes", 0);
            Phone.set("currentState", 1037);
            assertTrue((Boolean) Phone.call("checkOpenHours"));
            assertEquals(1075, Phone.num(Phone.game, "currentState"));
            assertEquals(1037, Phone.num(Phone.game, "resumeState"));
        }
        PlaceActionsTest.toMap();
    }

    @Test
    public void caughtFlyeringScoresDemandPaysTheThrowsAndAddsTheFineToTheDebt() throws Exception {
        PlaceActionsTest.toMap();
        synchronized (Phone.get("lock")) {
            // a career known enough for a fine: rate = price * demand / 20000 = 3
            Phone.set(player, "price", 30);
            Phone.set(player, "demand", 2000);
            int rate = (Integer) Phone.call(player, "getRate");
            assertEquals(3, rate);
            int tier = (Integer) Phone.call(player, "getPriceTier");
            int debt = Phone.num(player, "debt");
            int demand = Phone.num(player, "demand");
            int funds = Phone.num(player, "funds");
            // LevelScreen reports a score of 40 (tenths) from 3 flyers, and was caught
            Phone.call("applyPenalty", 40, 3, true);
            assertEquals(demand + 40, Phone.num(player, "demand"));
            // The throws' cost rounds up to whole units: with tier 1, (600 + 99) / 100 = 6.
            assertEquals(funds - (3 * 200 * tier + 99) / 100, Phone.num(player, "funds"));
            // With rate 3 the fine is 3 * 50 * 3 = 450.
            assertEquals(debt + rate * 50 * rate, Phone.num(player, "debt"));
            assertEquals(1085, Phone.num(Phone.game, "pendingCommand"));
            // Cleared so the queued command does not run in the next frame.
            Phone.set("pendingCommand", 0);
        }
    }
}
