import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Exit from the main menu in the demo: confirm, the upsell page, the save, the logo, the end. */
public class FrontEndExitTest {

    @BeforeClass
    public static void boot() throws Exception {
        Phone.start(20);
    }

    @Test
    public void exitShowsTheUpsellThenSavesAndEnds() throws Exception {
        // YES on the sound prompt: the main menu starts its music track.
        Phone.press(Phone.FIRE);
        Phone.waitFor(4);
        Phone.press(Phone.LEFT_SOFT, 100);
        FrontEndTest.settle();
        assertEquals(1, Phone.num(Phone.game, "soundOn"));
        assertEquals(Boolean.TRUE, Phone.get(FrontEndTest.sound(), "enabled"));
        assertEquals(Phone.get("menuTrack"), Phone.get(FrontEndTest.sound(), "track"));
        // The first boot has no profile record: it is written only on the way out.
        assertNull(Phone.call(Phone.game, "readRecord", FrontEndTest.PROFILE));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(90);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(80);
        // The upsell page leaves on its own after ten seconds.
        long shown = System.currentTimeMillis();
        // The wait is capped at 15 s, well above the page's ten seconds.
        while (Phone.screen() == 80 && System.currentTimeMillis() - shown < 15000) {
            Thread.sleep(50);
        }
        long waited = System.currentTimeMillis() - shown;
        assertEquals(91, Phone.screen());
        // More than 9 s, leaving room for the 50 ms polling.
        assertTrue("left after " + waited + " ms", waited > 9000);
        // 91 saves the profile and shows the logo for four seconds, then the MIDlet ends.
        FrontEndTest.settle();
        assertNotNull(Phone.call(Phone.game, "readRecord", FrontEndTest.PROFILE));
        long end = System.currentTimeMillis() + 10000;
        // The game thread is cleared once the MIDlet has ended; at most 10 s.
        while (Phone.get("gameThread") != null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(99, Phone.screen());
        assertEquals(Boolean.TRUE, Phone.get("exitRequested"));
        assertNull(Phone.get("gameThread"));
    }
}
