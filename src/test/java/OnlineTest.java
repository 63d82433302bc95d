import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The online hub (jobs 30-34) against the stand-in server (stubs/Server.java), which this class
 * starts on loopback: registration and upload (200-209), the inbox, the guitar and song
 * libraries, the coin transfer, the leaderboards and the profile. The hub is offered only outside
 * the demo, so the test clears demoMode itself. Each test goes on from where the one before left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {

    /**
     * Static so stop() can end it; y_failedRequestShowsAPopup kills it early, and the test after
     * that runs without it.
     */
    static Process server;

    @BeforeClass
    public static void boot() throws Exception {
        // The stand-in as the README starts it, with this JVM's java; its log goes to a file.
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        // Output goes to a file, so the child never blocks on a full pipe that nobody reads.
        server = new ProcessBuilder(java, "stubs/Server.java", "8421").redirectErrorStream(true)
                .redirectOutput(new File(System.getProperty("java.io.tmpdir"), "online-stand-in.log")).start();
        // Tries to connect every 200 ms for up to a minute; a refused connection means nothing
        // listens on the port yet.
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(200)) {
            try {
                new Socket("localhost", 8421).close();
                break;
            } catch (java.io.IOException e) {
                // Fails at once if the process has died, rather than waiting out the minute.
                assertTrue("the stand-in did not start", server.isAlive() && System.currentTimeMillis() < end);
            }
        }
        Phone.jad = "game-online.jad";
        Phone.start(20);
        FrontEndTest.settle();
        Phone.press(Phone.FIRE);
        Phone.waitFor(4);
        // The language's load has read the demo check: the test clears it afterwards.
        Phone.set("demoMode", Boolean.FALSE);
        Phone.press(Phone.RIGHT_SOFT, 100);
        CareerTest.newGame(0);
        CareerTest.mainMenu();
    }

    @AfterClass
    public static void stop() {
        // On a process already ended, destroy() does nothing, so this holds after
        // y_failedRequestShowsAPopup killed it.
        server.destroy();
    }

    static Object session() throws Exception {
        return Phone.get("session");
    }

    static Object channel() throws Exception {
        return Phone.get(session(), "sound");
    }

    static int hub() throws Exception {
        return Phone.num(session(), "screenState");
    }

    /** Waits until the hub's requests are answered and its slide has ended. */
    static void idle() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Waits while a request is out, the slide has not come to rest, or the channel's done flag
        // is still set; ten seconds at most.
        while ((Boolean) Phone.call(channel(), "isBusy") || Phone.num(session(), "scrollY") != 0
                || Phone.get(channel(), "done").equals(Boolean.TRUE)) {
            assertTrue("the hub stays busy", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // A short pause more, so the next key reaches a settled screen.
        Thread.sleep(150);
    }

    /** On a hub list, moves the cursor to the entry that opens screen and selects it. */
    static void open(int screen) throws Exception {
        idle();
        // At most ten steps down; the assertion below fails if the entry was not reached.
        for (int i = 0; i < 10 && target() != screen; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(screen, target());
        Phone.press(Phone.FIRE);
        waitHub(screen);
    }

    static int target() throws Exception {
        Vector rows = (Vector) Phone.get(session(), "rows");
        Vector row = (Vector) rows.elementAt(Phone.num(session(), "cursorIndex"));
        // Element 3 of a row holds the screen that entry opens.
        return ((Integer) row.elementAt(3)).intValue();
    }

    static void waitHub(int screen) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (hub() != screen && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(screen, hub());
        idle();
    }

    /** BACK on a hub screen, to the screen it was opened from. */
    static void back(int screen) throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        waitHub(screen);
    }

    /** Waits until the hub's item view ("menu") or popup has closed. */
    static void closed(String name) throws Exception {
        gone(session(), name);
    }

    static void gone(Object target, String name) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // Five seconds, then the assertion fails if the field is still set.
        while (Phone.get(target, name) != null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertNull(Phone.get(target, name));
    }

    /** Opens the inbox folder's screen and its third item. */
    static void openThirdItem(int screen) throws Exception {
        open(screen);
        // Two steps down from the first item reach the third, index 2.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        idle();
    }

    /** Closes the popup over an item, the item and the folder. */
    static void leaveItem() throws Exception {
        // Order matters: the popup, then the item view, then the folder back to the hub's top
        // screen.
        Phone.press(Phone.LEFT_SOFT);
        closed("popup");
        Phone.press(Phone.RIGHT_SOFT);
        closed("menu");
        back(0);
    }

    /** The open popup's text as it shows (in capitals). */
    static String popupText() throws Exception {
        // Upper-cased so it compares with the capitals the popup shows.
        return String.valueOf(Phone.get(Phone.get(session(), "popup"), "text")).toUpperCase();
    }

    static Object slot(int folder, int index) throws Exception {
        return ((Vector) ((Vector) Phone.get(session(), "slots")).elementAt(folder)).elementAt(index);
    }

    /** The number of items of an inbox folder (as the server last told). */
    static int count(int folder) throws Exception {
        // The vector's size is the folder's size: slots of pages not yet fetched are there,
        // holding null.
        return ((Vector) ((Vector) Phone.get(session(), "slots")).elementAt(folder)).size();
    }

    // ---- jobs ----------------------------------------------------------------------------------

    @Test
    public void a_registerAndUpload() throws Exception {
        CareerTest.choose(200);
        Phone.waitFor(200);
        CareerTest.choose(203);
        Phone.waitFor(204);
        // The form's name field typed with the phone's keys: a name too short is refused ...
        Phone.press('2');
        Phone.press('3');
        Phone.press(Phone.LEFT_SOFT);
        // The refused form stays on screen 204.
        Phone.waitFor(204);
        FrontEndTest.settle();
        assertEquals("The name must have 3 to 8 letters or digits.", Phone.call(channel(), "getStatusText"));
        // ... the typed letters stay, two more make it.
        Phone.press('4');
        Phone.press('5');
        assertEquals("adgj", Phone.call(((Object[]) Phone.get("itemViews"))[0], "getValue"));
        // Read before the upload, which adds one.
        long uploads = Phone.num(CareerTest.player(), "uploadCount");
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(206);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(207);
        waitHub(0);
        // The hub's title shows the name in capitals.
        assertEquals("ADGJ", Phone.get(session(), "title"));
        assertEquals(uploads + 1, Phone.num(CareerTest.player(), "uploadCount"));
        assertTrue(Phone.num(channel(), "playerRank") > 0);
    }

    @Test
    public void b_inboxPageAndItem() throws Exception {
        open(1);
        int perPage = Phone.num(session(), "itemsPerPage");
        // The folder's size comes with the status; only the first page is fetched.
        assertEquals(12, count(0));
        assertNotNull(slot(0, perPage - 1));
        // Slot perPage would be the next page's first, still null.
        assertNull(slot(0, perPage));
        // Reading an unread item lowers this count by one.
        int unread = ((int[]) Phone.get(session(), "slotCounts"))[0];
        Phone.press(Phone.FIRE);
        idle();
        Object item = slot(0, 0);
        assertEquals("Welcome to the online area. Read your messages, move guitars and songs to your handset and climb the leaderboard.",
                Phone.get(item, "value"));
        assertEquals("READ", Phone.call(item, "status"));
        assertEquals(unread - 1, ((int[]) Phone.get(session(), "slotCounts"))[0]);
        Phone.press(Phone.RIGHT_SOFT);
        closed("menu");
        // Down past the page's last item fetches the next page.
        for (int i = 0; i < perPage; i++) {
            Phone.press(Phone.DOWN);
        }
        idle();
        assertEquals(1, Phone.num(session(), "currentPage"));
        assertEquals(perPage, ((int[]) Phone.get(session(), "slotCursors"))[0]);
        assertNotNull(slot(0, perPage));
        back(0);
    }

    @Test
    public void c_guitarToHandset() throws Exception {
        open(5);
        open(8);
        assertEquals("RED STAR", ((String[]) Phone.get(session(), "guitarNames"))[0]);
        assertNotNull(Phone.call(channel(), "previewSprite"));
        // The left soft key (the footer's label) moves the guitar.
        Phone.press(Phone.LEFT_SOFT);
        idle();
        assertEquals("Handset", ((String[]) Phone.get(session(), "guitarPlaces"))[0]);
        assertEquals(Boolean.TRUE, ((boolean[]) Phone.get(session(), "hasGuitar"))[0]);
        assertEquals("RED STAR", ((String[]) Phone.get(session(), "slotGuitarNames"))[0]);
        assertNotNull(Phone.call(Phone.game, "readRecord", "GH3BSP-guitar-0"));
        // The career owns the downloaded guitar's slot.
        assertEquals(1, ((short[]) Phone.get(CareerTest.player(), "flags"))[20]);
        // Two steps back, as screens 5 and 8 were opened.
        back(5);
        back(0);
    }

    @Test
    public void d_songToHandset() throws Exception {
        open(13);
        assertEquals("FIRST LIGHT", ((String[]) Phone.get(session(), "songNames"))[0]);
        Phone.press(Phone.LEFT_SOFT);
        idle();
        assertEquals("Handset", ((String[]) Phone.get(session(), "songPlaces"))[0]);
        assertEquals(Boolean.TRUE, ((boolean[]) Phone.get(session(), "hasSong"))[0]);
        assertEquals("FIRST LIGHT", ((String[]) Phone.get(session(), "slotSongNames"))[0]);
        assertNotNull(Phone.call(Phone.game, "readRecord", "GH3BSP-midi-0"));
        assertNotNull(Phone.call(Phone.game, "readRecord", "GH3BSP-mds-0"));
        back(0);
    }

    @Test
    public void e_transferCoins() throws Exception {
        open(10);
        long cash = (Long) Phone.call(channel(), "getValue", 1);
        long coins = (Long) Phone.call(channel(), "getValue", 0);
        Phone.press(Phone.UP);
        // On the first visit the step is 1: UP adds 1, LEFT raises the step to 10, UP adds 10, 11
        // in all.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.UP);
        // The session's cash moves at once; the channel's values change only after FIRE sends the
        // transfer.
        assertEquals(cash + 11, ((Long) Phone.get(session(), "cash")).longValue());
        Phone.press(Phone.FIRE);
        idle();
        assertEquals(cash + 11, Phone.call(channel(), "getValue", 1));
        assertEquals(coins - 11, Phone.call(channel(), "getValue", 0));
        assertNotNull(Phone.get(session(), "popup"));
        Phone.press(Phone.LEFT_SOFT);
        closed("popup");
        back(0);
    }

    @Test
    public void f_leaderboardsAndProfile() throws Exception {
        open(6);
        open(11);
        Vector scores = (Vector) Phone.get(channel(), "scores");
        // A board page holds 25 scores.
        assertEquals(25, scores.size());
        assertEquals("ROADIE", ((Object[]) scores.elementAt(0))[0]);
        back(6);
        open(12);
        int rank = Phone.num(channel(), "playerRank");
        int first = Phone.num(session(), "firstRank");
        // The player's row is at the rank minus the page's first rank.
        assertEquals("ADGJ", ((Object[]) ((Vector) Phone.get(channel(), "scores")).elementAt(rank - first))[0]);
        // a board of fewer than 25 scores, without the player's row, opens with the player's rank first
        synchronized (Phone.get("lock")) {
            ((Vector) Phone.get(channel(), "scores")).setSize(3);
            Phone.call(session(), "open", 12, 0, false, false);
        }
        idle();
        assertEquals(rank, Phone.num(session(), "firstRank"));
        back(6);
        back(0);
        open(7);
        assertNotNull(Phone.call(channel(), "avatar"));
        back(0);
    }

    // ---- rules ---------------------------------------------------------------------------------

    @Test
    public void r1_pagingKeys() throws Exception {
        open(1);
        int perPage = Phone.num(session(), "itemsPerPage");
        // 11 is the index of the folder's twelfth item: with 5 a page the last page is 2.
        int last = 11 / perPage;
        // Right goes a page on, up to the last; down stops at the folder's last item.
        for (int i = 0; i <= last; i++) {
            Phone.press(Phone.RIGHT);
            idle();
        }
        assertEquals(last, Phone.num(session(), "currentPage"));
        // perPage presses would cross a page end; on the last page DOWN stops at item 11 (with 5 a
        // page, 10 then 11).
        for (int i = 0; i < perPage; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(11, ((int[]) Phone.get(session(), "slotCursors"))[0]);
        assertNotNull(slot(0, 11));
        // Up from a page's first item goes to the previous page's last.
        while (((int[]) Phone.get(session(), "slotCursors"))[0] % perPage > 0) {
            Phone.press(Phone.UP);
        }
        Phone.press(Phone.UP);
        idle();
        assertEquals(last - 1, Phone.num(session(), "currentPage"));
        // With 5 a page: page 1, item 9.
        assertEquals(last * perPage - 1, ((int[]) Phone.get(session(), "slotCursors"))[0]);
        back(0);
    }

    @Test
    public void r2_fourGuitarsOnTheHandset() throws Exception {
        // The inbox's gift puts a fifth guitar in the library.
        openThirdItem(1);
        Phone.press(Phone.LEFT_SOFT);
        idle();
        assertEquals("SILVER ARROW IS IN YOUR LIBRARY.", popupText());
        leaveItem();
        open(5);
        open(8);
        String[] places = (String[]) Phone.get(session(), "guitarPlaces");
        assertEquals(5, places.length);
        // Guitar 0 is already on the handset from c_guitarToHandset; this moves 1 to 3, four in
        // all.
        for (int i = 1; i < 4; i++) {
            Phone.press(Phone.RIGHT);
            idle();
            Phone.press(Phone.LEFT_SOFT);
            idle();
        }
        // The fifth guitar, index 4.
        Phone.press(Phone.RIGHT);
        idle();
        Phone.press(Phone.LEFT_SOFT);
        idle();
        // The fifth is refused on the handset: a notice, and it stays online.
        assertNotNull(Phone.get(session(), "popup"));
        assertEquals("Online", ((String[]) Phone.get(session(), "guitarPlaces"))[4]);
        boolean[] kept = (boolean[]) Phone.get(session(), "hasGuitar");
        assertTrue(kept[0] && kept[1] && kept[2] && kept[3]);
        Phone.press(Phone.LEFT_SOFT);
        closed("popup");
        back(5);
        back(0);
    }

    @Test
    public void r3_transferBounds() throws Exception {
        open(10);
        long cash = (Long) Phone.get(session(), "cash");
        long coins = (Long) Phone.get(session(), "coins");
        // Precondition for the steps below: one step of 1000 fits in the coins, two do not, and
        // none fits in the cash.
        assertTrue(cash < 1000 && coins > 1000 && coins < 2000);
        // Left and right pick the step, a power of ten (it stays from the last visit).
        while (Phone.num(session(), "unitSize") != 3) {
            Phone.press(Phone.num(session(), "unitSize") < 3 ? Phone.LEFT : Phone.RIGHT);
        }
        // Neither balance may go below zero: a step of 1000 from the cash is refused ...
        Phone.press(Phone.DOWN);
        assertEquals(cash, ((Long) Phone.get(session(), "cash")).longValue());
        // ... one from the coins is taken once, not twice.
        Phone.press(Phone.UP);
        // The second UP is refused: the coins would go below zero.
        Phone.press(Phone.UP);
        assertEquals(cash + 1000, ((Long) Phone.get(session(), "cash")).longValue());
        assertEquals(coins - 1000, ((Long) Phone.get(session(), "coins")).longValue());
        back(0);
        // Leaving without FIRE sends nothing, so the channel's cash is unchanged.
        assertEquals(cash, Phone.call(channel(), "getValue", 1));
    }

    @Test
    public void r4_attachmentWhileAContestRuns() throws Exception {
        // A running contest chain (the test sets it) makes folder 1's gift ask first; yes ends it.
        Phone.set(CareerTest.player(), "activeChain", 0);
        openThirdItem(2);
        Phone.press(Phone.LEFT_SOFT);
        FrontEndTest.settle();
        assertEquals("END THE RUNNING CONTEST AND CONTINUE?", popupText());
        Phone.press(Phone.LEFT_SOFT);
        long end = System.currentTimeMillis() + 5000;
        // Waits for the popup after the question: one is set, the done flag is cleared, and it is
        // no longer the question.
        while (Phone.get(session(), "popup") == null || Phone.get(channel(), "done").equals(Boolean.TRUE)
                || popupText().startsWith("END")) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        assertEquals(-1, Phone.num(CareerTest.player(), "activeChain"));
        assertEquals("NIGHT DRIVE IS IN YOUR LIBRARY.", popupText());
        leaveItem();
    }

    @Test
    public void r4b_fourSongsOnTheHandset() throws Exception {
        // With the gift, five songs are in the library: the one moved when four are on the
        // handset is refused with a notice and stays online.
        open(13);
        // Song 0 went to the handset in d_songToHandset; songs 1 to 3 fill the handset and song 4
        // is refused.
        for (int i = 1; i < 5; i++) {
            Phone.press(Phone.RIGHT);
            Phone.press(Phone.LEFT_SOFT);
            idle();
        }
        assertEquals("THE HANDSET HOLDS AT MOST 4 SONGS.", popupText());
        assertEquals("Online", ((String[]) Phone.get(session(), "songPlaces"))[Phone.num(session(), "currentIndex")]);
        boolean[] kept = (boolean[]) Phone.get(session(), "hasSong");
        assertTrue(kept[0] && kept[1] && kept[2] && kept[3]);
        Phone.press(Phone.LEFT_SOFT);
        closed("popup");
        back(0);
    }

    @Test
    public void r5_replyAndDelete() throws Exception {
        open(2);
        // Screen 2 shows folder 1, four items before the delete.
        assertEquals(4, count(1));
        Phone.press(Phone.FIRE);
        idle();
        // A player's message: the left soft key opens its picker; its second entry replies with
        // a number typed with the keys ...
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Object item = Phone.get(session(), "menu");
        // Up to two seconds for the number entry to open.
        for (int i = 0; i < 100 && Phone.num(item, "subState") != 2; i++) {
            Thread.sleep(20);
        }
        Phone.press('7');
        Phone.press(Phone.LEFT_SOFT);
        idle();
        assertEquals("REPLY 7 SENT TO AMP.", popupText());
        Phone.press(Phone.LEFT_SOFT);
        closed("popup");
        // The number picker slides away once the popup has gone.
        gone(item, "subMenu");
        // ... its first deletes it.
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.FIRE);
        FrontEndTest.settle();
        assertEquals("DELETE THIS ITEM?", popupText());
        Phone.press(Phone.LEFT_SOFT);
        closed("popup");
        closed("menu");
        idle();
        // The folder's size comes back from the server with the page fetched after it.
        assertEquals(3, count(1));
        assertEquals("RIFF", Phone.call(slot(1, 0), "name"));
        back(0);
    }

    @Test
    public void r6_contestFromTheInbox() throws Exception {
        // A contest's attachment (now the folder's third item) starts its chain in the career.
        openThirdItem(2);
        Phone.press(Phone.LEFT_SOFT);
        idle();
        assertEquals("CASH CONTEST HAS STARTED.", popupText());
        Object player = CareerTest.player();
        assertEquals(1, Phone.call(player, "getLoadStatus"));
        assertEquals(0, Phone.num(player, "activeChain"));
        assertEquals("Cash contest", Phone.get(player, "titleText"));
        leaveItem();
    }

    @Test
    public void y_failedRequestShowsAPopup() throws Exception {
        // Killed and waited for, so the next request cannot connect; tests run by name, so only
        // z_downloadsInTheCareer runs after.
        server.destroy();
        server.waitFor();
        idle();
        // Not open(): it asserts the screen changes, and here it must not.
        for (int i = 0; i < 10 && target() != 7; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        idle();
        // The failed request leaves the hub on its top screen.
        assertEquals(0, hub());
        assertNotNull(Phone.get(session(), "popup"));
        assertFalse("".equals(Phone.call(channel(), "getStatusText")));
        Phone.press(Phone.LEFT_SOFT);
        closed("popup");
    }

    @Test
    public void z_downloadsInTheCareer() throws Exception {
        // Leave the hub, continue the career and open the guitar locker.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.LEFT_SOFT, 100);
        CareerTest.choose(143);
        Phone.waitFor(501);
        CareerTest.readMessages();
        Phone.press(Phone.RIGHT_SOFT, 103);
        CareerTest.choose(527);
        Phone.waitFor(527);
        Phone.press(Phone.LEFT_SOFT);
        PlaceActionsTest.waitScene(515, "TrackSelectScreen");
        Object locker = Phone.get("activeView");
        assertTrue(((boolean[]) Phone.get(locker, "loaded"))[0]);
        // Up to 24 steps right to slot 20, the slot the downloaded guitar took.
        for (int i = 0; i < 24 && Phone.num(locker, "cursor") != 20; i++) {
            Phone.press(Phone.RIGHT);
        }
        // a guitar whose stored picture did not load is left out of the carousel
        synchronized (Phone.get("lock")) {
            Object[] held = (Object[]) Phone.get(locker, "customSprites");
            Object second = held[1];
            held[1] = null;
            ((boolean[]) Phone.get(locker, "loaded"))[1] = false;
            // Painted to an off-screen 240×320 image; the paint must not throw with the picture
            // missing.
            Phone.call(locker, "paint", Image.createImage(240, 320).getGraphics());
            held[1] = second;
            ((boolean[]) Phone.get(locker, "loaded"))[1] = true;
        }
        Phone.press(Phone.FIRE);
        assertEquals(20, Phone.num(CareerTest.player(), "cursorSlot"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(527);
        // Half a second for the screen to settle before the key.
        Thread.sleep(500);
        Phone.press(Phone.RIGHT_SOFT, 103);
        // The song list offers the downloaded song for the first song's slot; it plays as music.
        CareerTest.choose(523);
        Phone.waitFor(523);
        FrontEndTest.settle();
        assertEquals(Boolean.TRUE, Phone.get("hasSourceOptions"));
        Phone.press(Phone.FIRE);
        Phone.waitFor(529);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitFor(523);
        int source = ((int[]) Phone.get(CareerTest.player(), "slotSource"))[Phone.num(Phone.game, "pickRow")];
        // -1 marks the downloaded song as the slot's source.
        assertEquals(-1, source);
        Phone.call("playMusic", source);
        // The music played is the stored download, byte for byte.
        assertArrayEquals((byte[]) Phone.call(Phone.game, "readRecord", "GH3BSP-midi-0"),
                (byte[]) Phone.get(FrontEndTest.sound(), "song"));
    }
}
