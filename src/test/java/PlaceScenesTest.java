import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The place actions of the popup (1002) that start a scene, on a new career from the real start:
 * the flyering level, the busking, practice and gig activities, the number lock and the guitar
 * shop, and the wait for a closed shop. What the MenuScreen activities do is MenuScreenTest's.
 */
public class PlaceScenesTest {

    static Object player;

    @BeforeClass
    public static void boot() throws Exception {
        PlaceActionsTest.boot();
        player = PlaceActionsTest.player;
    }

    /** Runs the popup's action for the node at h:00 and picks one member where it asks. */
    static void start(int node, int h, int action) throws Exception {
        PlaceActionsTest.clock(h);
        PlaceActionsTest.popup(node);
        PlaceActionsTest.pick(action);
        Phone.waitFor("currentState", 1021);
        // FIRE in the picker (1021) takes the first member.
        Phone.press(Phone.FIRE);
    }

    @Test
    public void restIsTheFlyeringLevel() throws Exception {
        PlaceActionsTest.clock(9);
        PlaceActionsTest.popup(0);
        PlaceActionsTest.pick(1011);
        Phone.waitFor("currentState", 1011);
        Phone.press(Phone.LEFT_SOFT);
        PlaceActionsTest.waitScene(511, "LevelScreen");
        // FIRE is pressed until phase 1, at most 20 times.
        for (int i = 0; i < 20 && PlaceActionsTest.scene("LevelScreen", "phase") != 1; i++) {
            Phone.press(Phone.FIRE);
        }
        // each floor tile is drawn from its own frame's data: tile 0 is hollow, tile 1 is filled
        synchronized (Phone.get("lock")) {
            Object tiles = Phone.call(Phone.get(Phone.get("activeView"), "itemSprite"), "createSpriteWithMode", 106, 0);
            Phone.call(tiles, "finishFrames");
            Image image = Image.createImage(48, 24);
            Phone.call(tiles, "paintFlags", image.getGraphics(), 0, 0, 0, 0);
            Phone.call(tiles, "paintFlags", image.getGraphics(), 24, 0, 1, 0);
            int[] centres = new int[2];
            // These are the centre pixels of the two 24-pixel tiles, at x 12 and 36.
            image.getRGB(centres, 0, 2, 12, 12, 1, 1);
            image.getRGB(centres, 1, 2, 36, 12, 1, 1);
            assertEquals(0xffffffff, centres[0]);
            assertTrue(centres[1] != 0xffffffff);
        }
        int funds = PlaceActionsTest.funds();
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.FIRE);
        }
        // Three FIREs make three throws.
        assertEquals(3, PlaceActionsTest.scene("LevelScreen", "throwCount"));
        Phone.press(Phone.LEFT_SOFT);
        // the results' first row is a caught group's own, whether another group follows or not
        synchronized (Phone.get("lock")) {
            assertEquals(2, PlaceActionsTest.scene("LevelScreen", "phase"));
            // With 2 rows the list is drawn 9 pixels higher, and firstRow offsets for that, so the
            // two rows compare equal.
            assertArrayEquals(firstRow(new int[] {0, 0, 1, 0, 0, 1}, 2), firstRow(new int[] {0, 0, 1, 0, 0, 0}, 1));
        }
        Phone.press(Phone.FIRE, 501);
        Phone.waitFor("currentState", 1085);
        // three flyers at 200 a throw times the price tier, in hundredths
        assertEquals(funds - 3 * 200 * (Integer) Phone.call(player, "getPriceTier") / 100, PlaceActionsTest.funds());
    }

    /** The pixels of the results' first row for these catches per type, in a list of rows rows. */
    static int[] firstRow(int[] caught, int rows) throws Exception {
        Object level = Phone.get("activeView");
        int width = Phone.num(Phone.game, "screenWidth");
        int height = Phone.num(Phone.game, "screenHeight");
        int[] kept = (int[]) Phone.get(level, "typeCounts");
        Phone.set(level, "typeCounts", caught);
        Image image = Image.createImage(width, height);
        Phone.call(level, "paint", image.getGraphics());
        // The live counts are restored so the running level is not changed by the test paint.
        Phone.set(level, "typeCounts", kept);
        int[] row = new int[66 * 15];
        // A 66x15 box centred across a list of 18 pixels per row plus 10. On a 176x208 screen with
        // 1 row it starts at x 55, y 90.
        image.getRGB(row, 0, 66, ((width - 70) >> 1) + 2, (height - 10 - 18 * rows) >> 1, 66, 15);
        return row;
    }

    /** Starts the activity of the popup's action, asserts its MenuScreen mode, ends it. */
    static void activity(int node, int h, int action, int screen, int mode) throws Exception {
        Phone.call(player, "recordBest", 3, 0);
        start(node, h, action);
        PlaceActionsTest.waitScene(screen, "MenuScreen");
        assertEquals(mode, Phone.num(Phone.game, "activityMode"));
    }

    @Test
    public void buskingStartsMenuScreenInMode1() throws Exception {
        activity(0, 9, 1014, 513, 1);
        PlaceActionsTest.toMap();
    }

    @Test
    public void practiceAtAnOwnedPlaceTakesThreeHoursInMode7() throws Exception {
        activity(0, 9, 1010, 510, 7);
        // 9:00 plus three hours is 12.
        assertEquals(12, Phone.num(player, "hours"));
        PlaceActionsTest.toMap();
    }

    @Test
    public void gigAtTheBarTakesItsMembersAndSixHoursInMode5() throws Exception {
        activity(1, 17, 1071, 513, 5);
        // 17:00 plus six hours is 23.
        assertEquals(23, Phone.num(player, "hours"));
        PlaceActionsTest.toMap();
    }

    @Test
    public void numberLockScoresIntoTheNextActivity() throws Exception {
        Phone.call(player, "recordBest", 3, 0);
        start(6, 8, 1037);
        PlaceActionsTest.waitScene(514, "CodeLockScreen");
        assertEquals(3, Phone.num(Phone.game, "activityMode"));
        assertTrue((Boolean) Phone.get(Phone.get("activeView"), "hardMode"));
        int code, digits;
        // FIRE is pressed until phase 2, at most 100 times.
        for (int i = 0; i < 100 && PlaceActionsTest.scene("CodeLockScreen", "phase") != 2; i++) {
            Phone.press(Phone.FIRE);
        }
        synchronized (Phone.get("lock")) {
            code = PlaceActionsTest.scene("CodeLockScreen", "code");
            digits = PlaceActionsTest.scene("CodeLockScreen", "digitCount");
        }
        PlaceActionsTest.waitScene(513, "MenuScreen");
        // The code scaled to two digits: code 42 with 2 digits stays 42, code 7 with 1 digit gives
        // 70.
        assertEquals(code * 100 / (int) Math.pow(10, digits), Phone.num(player, "choice"));
        assertEquals(3, Phone.num(Phone.game, "activityMode"));
        PlaceActionsTest.toMap();
    }

    @Test
    public void guitarShopBuysAtItsPriceSellsForHalfAndTheLockerChooses() throws Exception {
        PlaceActionsTest.clock(11);
        Phone.set(player, "funds", 5000);
        PlaceActionsTest.popup(2);
        PlaceActionsTest.pick(515);
        PlaceActionsTest.waitScene(515, "TrackSelectScreen");
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Thread.sleep(300);
        assertEquals(1, ((short[]) Phone.get(player, "flags"))[1]);
        // The guitar costs 50.
        assertEquals(5000 - 50, PlaceActionsTest.funds());
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Thread.sleep(300);
        assertEquals(0, ((short[]) Phone.get(player, "flags"))[1]);
        // Selling it refunds 25, half of 50.
        assertEquals(5000 - 25, PlaceActionsTest.funds());
        // bought again, then chosen in the locker of the guitar screen (527)
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Thread.sleep(300);
        Phone.press(Phone.RIGHT_SOFT, 501);
        PlaceActionsTest.toMap();
        Phone.press(Phone.RIGHT_SOFT, 103);
        PlaceActionsTest.pick(527);
        Phone.waitFor(527);
        FrontEndTest.settle();
        Phone.press(Phone.LEFT_SOFT);
        PlaceActionsTest.waitScene(515, "TrackSelectScreen");
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        // RIGHT then FIRE in the locker chooses slot 1.
        assertEquals(1, Phone.num(player, "cursorSlot"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(527);
        FrontEndTest.settle();
        Phone.press(Phone.RIGHT_SOFT, 103);
        FrontEndTest.settle();
        Phone.press(Phone.RIGHT_SOFT, 501);
    }

    @Test
    public void closedShopWaitsForItsOpeningHour() throws Exception {
        PlaceActionsTest.clock(3);
        PlaceActionsTest.popup(2);
        PlaceActionsTest.pick(515);
        Phone.waitFor("currentState", 1075);
        Phone.press(Phone.LEFT_SOFT);
        PlaceActionsTest.waitScene(515, "TrackSelectScreen");
        // At 3:00 the shop is closed, so the band waits until it opens at 10.
        assertEquals(10, Phone.num(player, "hours"));
        PlaceActionsTest.toMap();
    }
}
