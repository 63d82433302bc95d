import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The buy pages: the descriptor's URL goes to platformRequest, the game ends and stays a demo. */
public class FrontEndBuyTest {

    @BeforeClass
    public static void boot() throws Exception {
        Phone.start(20);
        FrontEndTest.home();
    }

    @Test
    public void buyPagesRequestTheDescriptorsUrl() throws Exception {
        // The full game's buy entry (70) is offered where HO-BuySetup names "menu"; NO goes back.
        Phone.set("buyMenuEnabled", Boolean.TRUE);
        FrontEndTest.pick(101);
        Phone.press(Phone.RIGHT_SOFT, 100);
        FrontEndTest.pick(70);
        Phone.press(Phone.RIGHT_SOFT, 100);
        // The demo's page (81): BUY asks the phone to open the URL and closes the game.
        FrontEndTest.pick(81);
        // The phone prints the requested URL, so System.out is captured and always restored in
        // finally.
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(seen, true));
        try {
            Phone.press(Phone.LEFT_SOFT);
            long end = System.currentTimeMillis() + 10000;
            // At most 10 s for the game thread to end, then half a second for its last output.
            while (Phone.get("gameThread") != null && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            Thread.sleep(500);
        } finally {
            System.setOut(out);
        }
        assertTrue(seen.toString(), seen.toString().contains("http://localhost:8421/buy"));
        assertEquals(Boolean.TRUE, Phone.get("exitRequested"));
        assertEquals(Boolean.TRUE, Phone.get("demoMode"));
    }
}
