/*
 * Walks the title menu and the screens it opens, all in one game launched once with the sound
 * prompt answered no. A test opens a screen by moving the cursor down and pressing fire. It then
 * checks fields of RaceCanvas, RaceScreen and GameConstants, and backs out with the right soft
 * key. The tests put the cursor back on item 0 before they end, because the next test's steps
 * assume it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Each test starts and ends on the title menu of one running game. */
public class MenuTest {
    /**
     * These are the host key codes the tests press; digit keys are pressed by their character
     * codes, such as 50 for 2 and 56 for 8.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    @BeforeClass
    public static void launch() {
        Game.toTitleMenu();
    }

    /**
     * Guards the shared start, so a test that left another screen open fails here rather than deep
     * inside the next one.
     */
    @Before
    public void onTitleMenu() {
        assertEquals(0, RaceCanvas.screenId);
    }

    static RaceCanvas game() {
        return RaceCanvas.instance;
    }

    /** Moves the title menu's cursor to an item and opens it with fire. */
    static void open(int item) {
        // The loop only moves down and relies on the menu wrapping from the last item to the
        // first, so item must be 0 to 5 or the loop never ends.
        while (game().menuCursor != item) {
            Game.press(DOWN);
        }
        Game.press(FIRE);
    }

    @Test
    public void titleMenuCursorWrapsAndComesBack() {
        assertEquals(0, game().menuCursor);
        // Up from the first item wraps to 5, so the title menu has six items.
        Game.press(UP);
        assertEquals("wraps to the last item", 5, game().menuCursor);
        Game.press(56);
        assertEquals("8 moves down and wraps", 0, game().menuCursor);
        // Trace of the cursor: 0, then up to 5, then 8 to 0, down to 1, 8 to 2, and 2 back to 1,
        // so the 2 key moves up.
        Game.press(DOWN);
        Game.press(56);
        Game.press(50);
        assertEquals(1, game().menuCursor);
        Game.press(LEFT_SOFT);
        assertEquals("high scores", 13, RaceCanvas.screenId);
        Game.press(RIGHT_SOFT);
        assertEquals(0, RaceCanvas.screenId);
        assertEquals("the cursor comes back", 1, game().menuCursor);
        // Puts the cursor back on item 0 for the next test.
        Game.press(UP);
    }

    @Test
    public void helpHasTwoPages() {
        // Item 3 opens help on screen 4. Left soft pages forward and right soft pages back, and
        // either key leaves the screen when pressed past an end.
        open(3);
        assertEquals(4, RaceCanvas.screenId);
        Game.press(LEFT_SOFT);
        assertEquals(2, game().helpPage);
        Game.press(RIGHT_SOFT);
        assertEquals("back to page 1", 1, game().helpPage);
        Game.press(RIGHT_SOFT);
        assertEquals("off the first page", 0, RaceCanvas.screenId);
        open(3);
        Game.press(LEFT_SOFT);
        Game.press(LEFT_SOFT);
        assertEquals("off the last page", 0, RaceCanvas.screenId);
        // Moves the cursor back to item 0 by opening mode select and backing out.
        open(0);
        Game.press(RIGHT_SOFT);
    }

    @Test
    public void aboutShowsTheVersionFromTheJad() {
        // Item 4 opens about. String 142 must end with the version from target/game.jad, and the
        // about text must contain it followed by a '|'.
        open(4);
        assertEquals(5, RaceCanvas.screenId);
        assertTrue(RaceCanvas.texts[142].endsWith("1.0.0"));
        assertTrue(game().aboutText.indexOf(RaceCanvas.texts[142] + "|") > 0);
        Game.press(LEFT_SOFT);
        assertEquals(2, game().aboutPage);
        Game.press(LEFT_SOFT);
        assertEquals(0, RaceCanvas.screenId);
        open(0);
        Game.press(RIGHT_SOFT);
    }

    @Test
    public void highScoresStartFromTheStringsTable() {
        // Item 1 opens high scores. At launch, the ten names and scores match strings 212 to 221
        // and 222 to 231; the names are padded, so they are compared trimmed.
        open(1);
        assertEquals(13, RaceCanvas.screenId);
        for (int index = 0; index < 10; ++index) {
            assertEquals(RaceCanvas.texts[212 + index], game().scoreNames[index].trim());
            assertEquals(Integer.parseInt(RaceCanvas.texts[222 + index]), game().scores[index]);
        }
        Game.press(RIGHT_SOFT);
        open(0);
        Game.press(RIGHT_SOFT);
    }

    @Test
    public void modeSelectStartsOnTheModeLastPlayed() {
        // Item 0 opens mode select (screen 12), whose rows come from GameConstants.modeItems. Row
        // 2 picks quick race (raceMode 2) and leads to track select on screen 1.
        open(0);
        assertEquals(12, RaceCanvas.screenId);
        assertArrayEquals(new int[] {3, 2, 0, 1, 129}, GameConstants.modeItems);
        while (game().menuCursor != 2) {
            Game.press(DOWN);
        }
        Game.press(FIRE);
        assertEquals("quick race", 2, RaceCanvas.raceMode);
        assertEquals(1, RaceCanvas.screenId);
        // Backing out of track select lands on row 2, and so does reopening mode select: the
        // cursor follows the last mode played. Up then picks row 1, practice, whose raceMode is 0,
        // so row and mode numbers differ.
        Game.press(RIGHT_SOFT);
        assertEquals(2, game().menuCursor);
        Game.press(RIGHT_SOFT);
        open(0);
        assertEquals(2, game().menuCursor);
        Game.press(UP);
        Game.press(FIRE);
        assertEquals("practice", 0, RaceCanvas.raceMode);
        Game.press(RIGHT_SOFT);
        Game.press(RIGHT_SOFT);
        open(0);
        assertEquals(1, game().menuCursor);
        Game.press(RIGHT_SOFT);
    }

    @Test
    public void trackSelectBrowsesAllTracks() {
        open(0);
        // Row 1, practice, leads to track select starting at track 0.
        while (game().menuCursor != 1) {
            Game.press(DOWN);
        }
        Game.press(FIRE);
        assertEquals(1, RaceCanvas.screenId);
        assertEquals(0, RaceCanvas.currentTrack);
        // Left and right clamp at the ends instead of wrapping. All 18 tracks, 0 to 17, must have
        // an outline of more than 100 x points.
        Game.press(LEFT);
        assertEquals("no track before the first", 0, RaceCanvas.currentTrack);
        for (int track = 1; track < 18; ++track) {
            Game.press(RIGHT);
            assertEquals(track, RaceCanvas.currentTrack);
            assertTrue("its outline", game().trackXs[track].length > 100);
        }
        Game.press(RIGHT);
        assertEquals("no track after the last", 17, RaceCanvas.currentTrack);
        // Track select shows the track info rows. Left soft goes on to race setup (screen 8), and
        // right soft steps back one screen at a time.
        assertArrayEquals(GameConstants.trackInfoItems, game().menuItems);
        Game.press(LEFT_SOFT);
        assertEquals("race setup", 8, RaceCanvas.screenId);
        Game.press(RIGHT_SOFT);
        assertEquals(1, RaceCanvas.screenId);
        Game.press(RIGHT_SOFT);
        assertEquals("mode select", 12, RaceCanvas.screenId);
        Game.press(RIGHT_SOFT);
    }

    @Test
    public void raceSetupChangesTheLiveSettings() {
        open(0);
        // Quick race (row 2) is chosen so that race setup starts with the laps row, item 118.
        while (game().menuCursor != 2) {
            Game.press(DOWN);
        }
        Game.press(FIRE);
        Game.press(LEFT_SOFT);
        assertEquals(8, RaceCanvas.screenId);
        assertEquals("quick race starts with the laps row", 118, game().menuItems[0]);
        int laps = game().menuValues[0];
        // Laps cycle through four choices: value v goes to (v+1)%4, and raceLaps is the number in
        // strings 119 to 122 at that index. For v = 3 the value wraps to 0.
        Game.press(RIGHT);
        assertEquals((laps + 1) % 4, game().menuValues[0]);
        assertEquals(Integer.parseInt(RaceCanvas.texts[119 + (laps + 1) % 4]), RaceCanvas.raceLaps);
        Game.press(DOWN);
        // Acceleration moves in steps of 25 and clamps at 250, so thirteen presses from any start
        // of 0 or more reach the cap (13 × 25 = 325).
        int start = RaceCanvas.raceScreen.accelRate;
        Game.press(RIGHT);
        assertEquals(start + 25, RaceCanvas.raceScreen.accelRate);
        for (int step = 0; step < 12; ++step) {
            Game.press(RIGHT);
        }
        assertEquals("bars stop at 250", 250, RaceCanvas.raceScreen.accelRate);
        Game.press(DOWN);
        // Brakes clamp at 0 the same way.
        for (int step = 0; step < 12; ++step) {
            Game.press(LEFT);
        }
        assertEquals("and at 0", 0, RaceCanvas.raceScreen.brakeRate);
        Game.press(DOWN);
        Game.press(RIGHT);
        assertEquals("hard", 1, RaceCanvas.raceScreen.difficulty);
        Game.press(DOWN);
        Game.press(RIGHT);
        assertFalse("rivals off", RaceScreen.aiEnabled);
        // Fire on the last row resets the setup: both bars to 125, difficulty to 0 and laps to
        // value 1. The rivals row, one row up, is then switched back on.
        Game.press(DOWN);
        Game.press(FIRE);
        assertEquals(125, RaceCanvas.raceScreen.accelRate);
        assertEquals(125, RaceCanvas.raceScreen.brakeRate);
        assertEquals(0, RaceCanvas.raceScreen.difficulty);
        assertEquals("laps back to 4", 1, game().menuValues[0]);
        Game.press(UP);
        Game.press(RIGHT);
        assertTrue("rivals on", RaceScreen.aiEnabled);
        // The rider preview on race setup animates, so after 8 frames its frame must differ.
        int frame = game().bikeAnimator.frame;
        Game.frames(8);
        assertTrue("the rider turns", frame != game().bikeAnimator.frame);
        // Three backs lead from race setup to track select, then mode select, then the title menu.
        Game.press(RIGHT_SOFT);
        Game.press(RIGHT_SOFT);
        Game.press(RIGHT_SOFT);
    }
}
