import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The front end from the real start: logos, language list, sound prompt, main menu. */
public class FrontEndTest {

    @BeforeClass
    public static void boot() throws Exception {
        Phone.start(20);
    }

    @Test
    public void languageAndSoundPromptReachTheMainMenu() throws Exception {
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(4);
        assertEquals(1, ((Number) Phone.get("langIndex")).intValue());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(100);
        assertEquals(0, ((Number) Phone.get("fontScale")).intValue());
        assertTrue(((String) Phone.call("getWord", 43)).length() > 0);
    }
}
