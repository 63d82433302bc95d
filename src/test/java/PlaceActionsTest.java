import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The place actions of the popup on a map node (1002) that stay on the map, on a new career from
 * the real start. Each test puts the map cursor on its node, opens the popup with FIRE and picks
 * the action with the keys. PlaceScenesTest covers the actions that start a scene.
 */
public class PlaceActionsTest {

    /**
     * One career is shared by every test in the class, so changes to it carry over unless a test
     * undoes them.
     */
    static Object player;

    @BeforeClass
    public static void boot() throws Exception {
        CareerTest.boot();
        CareerTest.newGame(0);
        player = Phone.get("player");
    }

    static int state() throws Exception {
        return Phone.num(Phone.game, "currentState");
    }

    static int funds() throws Exception {
        return Phone.num(player, "funds");
    }

    /** Back on the map at 1001: a running scene is left, messages, results and popups dismissed. */
    static void toMap() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // Done only when screen 501 shows state 1001. Other states on that screen are backed out
        // of, and the whole loop is bounded at 20 s.
        while (!(Phone.screen() == 501 && state() == 1001) && System.currentTimeMillis() < end) {
            if (Phone.screen() == 501 && state() != 1001) {
                // Back where the menu has a back action (popups, offers, the picker), else confirm.
                Phone.press(state() != 1060 && Phone.num(Phone.game, "backState") != 0 ? Phone.RIGHT_SOFT : Phone.LEFT_SOFT);
            } else if (Phone.screen() >= 510 && Phone.screen() <= 516 && Phone.get("activeView") != null) {
                // A running scene is left by switching to 501 directly, under the game's lock like
                // the other direct changes here.
                synchronized (Phone.get("lock")) {
                    Phone.call("changeState", 501);
                }
            } else {
                Thread.sleep(50);
            }
        }
        // The short pause lets a pending state change land before the assertion.
        Thread.sleep(200);
        assertEquals(1001, state());
    }

    /** The clock set to h:00 of a day not over yet. */
    static void clock(int h) throws Exception {
        // These fields are written under the game's lock so the game's loop never reads a time
        // that is only half set.
        synchronized (Phone.get("lock")) {
            Phone.set(player, "hours", h);
            Phone.set(player, "minutes", 0);
            Phone.set(player, "levelDone", false);
        }
    }

    /** The band stands at the node (no walk), the map cursor on it, and FIRE opens its popup. */
    static void popup(int node) throws Exception {
        toMap();
        // Placing the band on the node means no walk and no travel time enter the test.
        Phone.set(player, "trackIndex", node);
        popup0(node);
        assertEquals(node, Phone.num(Phone.game, "selectedNode"));
        Phone.waitFor("currentState", 1002);
    }

    /** The map cursor on the node and FIRE, whatever state that opens. */
    static void popup0(int node) throws Exception {
        synchronized (Phone.get("lock")) {
            int[] middle = CareerTest.middleOf(node);
            // The cursor is held at one screen point and the view scrolled to the node's middle.
            // updateSelection then selects the node, as the assertion in popup checks.
            Phone.set("cursorScreenX", 88);
            Phone.set("cursorScreenY", 110);
            Phone.call("scrollViewTo", middle[0], middle[1]);
            Phone.call("updateSelection");
        }
        Phone.press(Phone.FIRE);
    }

    /** Moves the popup's selection to the item that leads to value, then FIRE; reads the story. */
    static void pick(int value) throws Exception {
        CareerTest.choose(value);
        FrontEndTest.settle();
        // Story pages (1060) are confirmed with LEFT_SOFT, at most ten of them.
        for (int i = 0; i < 10 && Phone.screen() == 501 && state() == 1060; i++) {
            Phone.press(Phone.LEFT_SOFT);
        }
    }

    /** Picks the first band member in the picker (1021) that enterLevel opened. */
    static void pickMember() throws Exception {
        Phone.waitFor("currentState", 1021);
        Phone.press(Phone.FIRE);
    }

    /** An int field of the running scene (0 for none) if it is of the class, else -1. */
    static int scene(String type, String name) throws Exception {
        synchronized (Phone.get("lock")) {
            Object view = Phone.get("activeView");
            // Screen 155 counts as no scene, since waitScene uses it to wait out the loading
            // transition.
            if (view == null || !view.getClass().getName().equals(type) || Phone.screen() == 155) {
                return -1;
            }
            return name == null ? 0 : Phone.num(view, name);
        }
    }

    /** Waits until the screen runs the scene of the class (past the loading transition). */
    static void waitScene(int screen, String type) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // scene returns 0 only once the view is of the class and screen 155 has gone; the wait is
        // bounded at 15 s.
        while (scene(type, null) != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        assertEquals(screen, Phone.screen());
        assertEquals(type, Phone.get("activeView").getClass().getName());
    }

    @Test
    public void buyAndSellAProperty() throws Exception {
        int before = funds();
        // bought at its price, then sold for half
        for (int price : new int[] {2000, -1000}) {
            clock(8);
            popup(3);
            pick(1019);
            Phone.waitFor("currentState", 1019);
            Phone.press(Phone.LEFT_SOFT);
            toMap();
            assertEquals(price > 0, (Boolean) Phone.call(player, "isEquipped", 3));
            before -= price;
            assertEquals(before, funds());
        }
    }

    @Test
    public void venueTheBandIsNotReadyForListsWhatItLacks() throws Exception {
        clock(20);
        popup(9);
        pick(1026);
        Phone.waitFor("currentState", 1026);
        // 20:00 is 1200 minutes, and the action takes 30 of them: 1230.
        assertEquals(20 * 60 + 30, Phone.num(player, "hours") * 60 + Phone.num(player, "minutes"));
        // the alert of the stats the band lacks goes on to the check of its members (1027)
        assertEquals(1027, Phone.num(Phone.game, "selectState"));
        toMap();
    }

    @Test
    public void gearShopImprovesAMember() throws Exception {
        Phone.call(player, "recordBest", 3, 0);
        clock(11);
        Phone.set(player, "funds", 5000);
        popup(7);
        pick(1047);
        Phone.waitFor("currentState", 1047);
        pick(1050);
        Phone.waitFor("currentState", 1050);
        Phone.press(Phone.LEFT_SOFT);
        pickMember();
        Phone.waitFor("currentState", 1087);
        assertEquals(3, ((int[]) Phone.get("effectState"))[0]);
        toMap();
        // Member 0's stat 2 is raised to 1 for 1000 of the 5000.
        assertEquals(1, ((int[][]) Phone.get(player, "stats"))[0][2]);
        assertEquals(4000, funds());
    }

    @Test
    public void requestBindsAnImprovedMemberToTheLabel() throws Exception {
        Phone.call(player, "recordBest", 3, 1);
        ((int[][]) Phone.get(player, "stats"))[1][2] = 1;
        Phone.set(player, "linkMode", false);
        Phone.set(player, "focusSlot", -1);
        clock(10);
        popup(10);
        pick(1041);
        Phone.waitFor("currentState", 1041);
        Phone.press(Phone.LEFT_SOFT);
        pickMember();
        Phone.waitFor("currentState", 1043);
        assertTrue((Boolean) Phone.get(player, "linkMode"));
        assertEquals(10, Phone.num(player, "focusSlot"));
        // The bound member, choice[0], has stat 2 reset to 0.
        assertEquals(0, ((int[][]) Phone.get(player, "stats"))[((int[]) Phone.get("choice"))[0]][2]);
    }

    @Test
    public void payTheBill() throws Exception {
        clock(9);
        Phone.set(player, "funds", 5000);
        Phone.call(player, "addDebt", 500);
        popup(4);
        pick(1031);
        Phone.waitFor("currentState", 1031);
        Phone.press(Phone.LEFT_SOFT);
        toMap();
        assertEquals(0, Phone.num(player, "debt"));
        // The 500 of debt is paid from 5000, leaving 4500.
        assertEquals(4500, funds());
    }

    @Test
    public void lockedStatePaysOffAtTheLawyer() throws Exception {
        clock(9);
        Phone.set(player, "funds", 5000);
        toMap();
        Phone.set(player, "reviewFlag", true);
        popup(0);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("currentState", 1065);
        assertTrue((Boolean) Phone.get(player, "holdFlag"));
        Phone.press(Phone.LEFT_SOFT);
        // The fee is read while still in 1065, before paying, from node 5's column 3 times the
        // price tier.
        int total = ((int[][]) Phone.get("nodeTable"))[5][3] * (Integer) Phone.call(player, "getPriceTier");
        Phone.waitFor("currentState", 1001);
        // popup0, not popup: with the hold set, FIRE on node 5 opens 1066 instead of 1002.
        popup0(5);
        Phone.waitFor("currentState", 1066);
        Phone.press(Phone.LEFT_SOFT);
        toMap();
        assertFalse((Boolean) Phone.get(player, "holdFlag"));
        assertEquals(5000 - total, funds());
    }

    @Test
    public void membersBrowseFromTheInGameMenu() throws Exception {
        Phone.call(player, "recordBest", 3, 1);
        toMap();
        Phone.press(Phone.RIGHT_SOFT, 103);
        pick(523);
        Phone.waitFor(523);
        assertEquals(0, Phone.num(Phone.game, "pickRow"));
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.num(Phone.game, "pickRow"));
        Phone.press(Phone.RIGHT_SOFT, 103);
        Phone.press(Phone.RIGHT_SOFT, 501);
    }
}
