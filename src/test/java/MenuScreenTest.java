import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MenuScreen, the activity scene (jobs 11, 20-23): each mode started as the program starts it,
 * played with the lane keys 1, 2 and 3, and ended by the song running out, with its result in
 * the career. To keep the songs short, the test moves the scene's song clock to the next note
 * before it presses that note's key, and to the end once it has played what it needs.
 */
public class MenuScreenTest {

    /**
     * A note's lane byte indexes this array, so lane 0 plays '1'; a lane outside 0 to 2 would
     * throw here.
     */
    private static final char[] LANE_KEYS = {'1', '2', '3'};

    @BeforeClass
    public static void boot() throws Exception {
        CareerTest.boot();
        // the days the activities end must not run into the demo's limit
        Phone.set("demoMode", Boolean.FALSE);
        CareerTest.onMap();
    }

    static Object lock() throws Exception {
        return Phone.get("lock");
    }

    static int career(String name) throws Exception {
        return CareerTest.career(name);
    }

    /** Back on the map: the soft key goes on through results and messages. */
    static void toMap() throws Exception {
        // Stops pressing as soon as the map shows, so no extra press lands on it; if ten presses
        // are not enough, the wait below fails the test.
        for (int i = 0; i < 10 && Phone.num(Phone.game, "currentState") != 1001; i++) {
            Phone.press(Phone.LEFT_SOFT);
        }
        Phone.waitFor("currentState", 1001);
    }

    /** Opens the popup of the node the band stands at, at an open hour, and picks the action. */
    static void popup(int node, int action) throws Exception {
        toMap();
        Object player = CareerTest.player();
        int type = ((int[][]) Phone.get("nodeTable"))[node][0];
        // Node, hour and flag change under the game's lock, so the game thread never sees only
        // some of them.
        synchronized (lock()) {
            Phone.set(player, "trackIndex", node);
            // One hour past the node type's value in column 3 of levelTable, the hour the popup is
            // opened at.
            Phone.set(player, "hours", ((int[][]) Phone.get("levelTable"))[type][3] + 1);
            Phone.set(player, "minutes", 0);
            Phone.set(player, "levelDone", Boolean.FALSE);
        }
        PlaceActionsTest.popup0(node);
        Phone.waitFor("currentState", 1002);
        CareerTest.choose(action);
    }

    /** Picks the first song in the picker (1021) and waits until the scene plays. */
    static Object play(int screen) throws Exception {
        Phone.waitFor("currentState", 1021);
        Phone.press(Phone.FIRE);
        return scene(screen);
    }

    static Object scene(int screen) throws Exception {
        PlaceActionsTest.waitScene(screen, "MenuScreen");
        synchronized (lock()) {
            return Phone.get("activeView");
        }
    }

    static int[] ints(Object view, String name) throws Exception {
        return (int[]) Phone.get(view, name);
    }

    /** The first note not yet hit or let through. */
    static int open(Object view) throws Exception {
        // Precondition: a note from "next" on is still open (state 0); otherwise the scan runs off
        // the array and throws.
        byte[] state = (byte[]) Phone.get(view, "noteState");
        int i = Phone.num(view, "next");
        while (state[i] != 0) {
            i++;
        }
        return i;
    }

    static void key(int key) throws Exception {
        Phone.display().keyPressed(key);
        // The key is held 40 ms so the game loop sees it down before the release.
        Thread.sleep(40);
        Phone.display().keyReleased(key);
    }

    static int waitNote(Object view, int i) throws Exception {
        byte[] state = (byte[]) Phone.get(view, "noteState");
        // Polls for about a second; the state returned is 0 if the note is still open, 1 if hit, 2
        // if let through.
        for (int t = 0; t < 100 && state[i] == 0; t++) {
            Thread.sleep(10);
        }
        return state[i];
    }

    /** Hits the next n open notes: the song clock is put just before each, then its lane key. */
    static void hit(Object view, int n) throws Exception {
        for (int k = 0; k < n; k++) {
            int i;
            int lane;
            // Clock, note and lane are set and read under one lock, so the game loop cannot pass
            // the note in between and let it through.
            synchronized (lock()) {
                i = open(view);
                // 40 ms before the note keeps it within reach when the key arrives, which the
                // assertion below checks.
                Phone.set(view, "songTime", ints(view, "noteTime")[i] - 40);
                lane = ((byte[]) Phone.get(view, "noteLane"))[i];
            }
            key(LANE_KEYS[lane]);
            assertEquals(1, waitNote(view, i));
        }
    }

    /** Lets the song run out: the notes left are let through, then the results end the scene. */
    static void finish(Object view) throws Exception {
        synchronized (lock()) {
            int[] ends = ints(view, "songEnd");
            // One millisecond before the last song end, so the clock passes every note left and
            // the song then ends by itself.
            Phone.set(view, "songTime", ends[ends.length - 1] - 1);
        }
        // Up to ten seconds for screen 501; waitFor then checks it is there.
        long end = System.currentTimeMillis() + 10000;
        while (Phone.screen() != 501 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Phone.waitFor(501);
    }

    static int percent(Object view, int hits) throws Exception {
        // Integer division truncates: 23 hits of 31 notes is 2300 / 31 = 74. A song with no notes
        // would divide by zero.
        return hits * 100 / Phone.num(view, "noteCount");
    }

    // ---- jobs ----------------------------------------------------------------------------------

    @Test
    public void quittingTheIntroThroughTheMenuStillStartsTheCareer() throws Exception {
        // Kept to show that quitting the intro still made a new career.
        Object old = CareerTest.player();
        CareerTest.mainMenu();
        CareerTest.choose(140);
        // Dismissed only when screen 140 actually shows.
        if (Phone.screen() == 140) {
            Phone.press(Phone.LEFT_SOFT);
        }
        CareerTest.intro();
        Phone.press(Phone.RIGHT_SOFT, 102);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(516);
        Phone.press(Phone.RIGHT_SOFT, 102);
        CareerTest.choose(150);
        Phone.waitFor(150);
        Phone.press(Phone.LEFT_SOFT, 501);
        assertNotSame(old, CareerTest.player());
        assertEquals(0, career("kind"));
        assertEquals(((int[]) Phone.get("balanceParams"))[0], career("funds"));
    }

    @Test
    public void practiseScoresTheStreakAndRecordsTheStarsAsTheSongsBest() throws Exception {
        Phone.call(CareerTest.player(), "recordBest", 0, 0);
        popup(0, 1010);
        Object view = play(510);
        hit(view, 12);
        // ten hits in a row score 1 each, the next ones 2
        assertEquals(14, Phone.num(view, "score"));
        // a press with no note near breaks the streak
        int[] times = ints(view, "noteTime");
        synchronized (lock()) {
            // 400 ms before the next note leaves no note near the press.
            Phone.set(view, "songTime", times[open(view)] - 400);
        }
        key(LANE_KEYS[0]);
        // Gives the game loop time to judge the stray press.
        Thread.sleep(200);
        assertEquals(0, Phone.num(view, "streak"));
        hit(view, 1);
        // 14 + 1: the streak restarted, so this hit scores 1.
        assertEquals(15, Phone.num(view, "score"));
        // so does a note let through
        int missed = open(view);
        synchronized (lock()) {
            // 250 ms past the note lets it through without a key.
            Phone.set(view, "songTime", times[missed] + 250);
        }
        assertEquals(2, waitNote(view, missed));
        assertEquals(0, Phone.num(view, "streak"));
        hit(view, 10);
        // 15 + 10: a fresh streak of ten scores 1 a note.
        assertEquals(25, Phone.num(view, "score"));
        finish(view);
        // 12 + 1 + 10 hits; the stray press and the note let through add none.
        int percent = percent(view, 23);
        assertEquals(percent, Phone.num(view, "percent"));
        // 20 points of hit percentage a star, rounded: 74% gives 4
        assertEquals((percent + 10) / 20, ((int[][]) Phone.get(CareerTest.player(), "stats"))[0][1]);
    }

    @Test
    public void buskingEarnsTheScoreAndRatesThePercent() throws Exception {
        Phone.call(CareerTest.player(), "recordBest", 3, 0);
        popup(0, 1014);
        Object view = play(513);
        // it plays over the street snapshot the program keeps for it
        assertNotNull(Phone.get(view, "backdrop"));
        int funds = career("funds");
        int rating = career("rating");
        int played = ((int[][]) Phone.get(CareerTest.player(), "stats"))[0][5];
        hit(view, 5);
        finish(view);
        Phone.waitFor("currentState", 1085);
        // Five hits stay within the first streak, so the score and the pay are both 5.
        assertEquals(funds + 5, career("funds"));
        // The rating rises by ten a percent: 5 hits of 40 notes is 12%, adding 120.
        assertEquals(rating + percent(view, 5) * 10, career("rating"));
        assertEquals(played + 1, ((int[][]) Phone.get(CareerTest.player(), "stats"))[0][5]);
    }

    @Test
    public void aFullGigPaysTheScoreTimesThePriceTierRaisesThePriceAndShakes() throws Exception {
        Phone.call(CareerTest.player(), "recordBest", 3, 0);
        popup(1, 1071);
        Object view = play(513);
        assertEquals(5, Phone.num(Phone.game, "activityMode"));
        int funds = career("funds");
        int price = career("price");
        // Read before the play, since the gig raises the price.
        int tier = (Integer) Phone.call(CareerTest.player(), "getPriceTier");
        int played = career("levelsPlayed");
        int awards = career("awards");
        int notes = Phone.num(view, "noteCount");
        // Every note is hit, so one unbroken streak lets the loop below compute the score.
        hit(view, notes);
        finish(view);
        // streaks of ten score 1, 2, 3, then 4 a note
        int score = 0;
        for (int i = 0; i < notes; i++) {
            // For 35 notes: 10 + 20 + 30 + 5 × 4 = 80.
            score += i < 30 ? 1 + i / 10 : 4;
        }
        assertEquals(score, Phone.num(view, "score"));
        assertEquals(funds + score * tier, career("funds"));
        assertEquals(price + 30, career("price"));
        assertEquals(played + 1, career("levelsPlayed"));
        // the story starts the awards count; five stars at the Corner Bar add its tier, 1
        assertEquals(awards + 1, career("awards"));
        // five stars: the result effect with the sprite MenuScreen loads for it
        Phone.waitFor("currentState", 1087);
        // Effect and dialog are read under the lock, as the game thread sets them.
        synchronized (lock()) {
            assertEquals(8, ((int[]) Phone.get("effectState"))[0]);
            assertNotNull(Phone.get("activeDialog"));
        }
    }

    @Test
    public void thePlayAfterTheNumberLockMovesDemandAndRatingByThePercent() throws Exception {
        toMap();
        Object player = CareerTest.player();
        // 2000 keeps the rating positive: the most it can lose is 100 × 10.
        Phone.set(player, "rating", 2000);
        // Mode, pick count and choice are set together with confirmChoice under one lock, so the
        // game sees the whole choice at once.
        synchronized (lock()) {
            Phone.set("activityMode", 4);
            Phone.set("pickCount", 1);
            ((int[]) Phone.get("choice"))[0] = 0;
            // how the number lock ends: its code as a percentage, then the activity
            Phone.call(Phone.game, "confirmChoice", 40);
        }
        Object view = scene(513);
        int demand = career("demand");
        hit(view, 10);
        finish(view);
        int percent = percent(view, 10);
        Phone.waitFor("currentState", 1083);
        assertEquals(40, career("choice"));
        assertEquals(percent, career("lastCount"));
        // Demand rises by 20 a percent and the rating falls by 10: 10 hits of 40 notes, 25%, add
        // 500 and take 250.
        assertEquals(demand + percent * 20, career("demand"));
        assertEquals(2000 - percent * 10, career("rating"));
    }
}
