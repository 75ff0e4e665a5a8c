/*
 * Sets up a practice race with both bars at 250 and hard difficulty, then rides it. Top speed 255
 * must come in under 8 s, and the one ghost rider must stay within a band around the player. The
 * first finished lap must set the track's best time and count as a new record, and track select
 * then shows it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PracticeTest {
    @Test
    public void practiceFollowsTheSetupAndKeepsTheBestLap() {
        Game.toTitleMenu();
        Game.press(-5);
        assertEquals("practice", 1, RaceCanvas.instance.menuCursor);
        Game.press(-5);
        Game.press(-6);
        assertEquals(8, RaceCanvas.screenId);
        // Five presses of right from the default 125 reach the 250 cap: 125 + 5 × 25.
        for (int step = 0; step < 5; ++step) {
            Game.press(-4);
        }
        Game.press(-2);
        for (int step = 0; step < 5; ++step) {
            Game.press(-4);
        }
        Game.press(-2);
        Game.press(-4);
        final RaceScreen race = RaceCanvas.raceScreen;
        assertEquals(250, race.accelRate);
        assertEquals(250, race.brakeRate);
        assertEquals("hard", 1, race.difficulty);
        Game.press(-6);
        Game.startRace();
        assertEquals("one ghost rider", 1, race.rivals.length);
        final long start = System.currentTimeMillis();
        Game.ride(new Game.Condition() {
            public boolean holds() {
                return race.speed == 255;
            }
        }, 20000);
        assertTrue("full acceleration builds speed in under 8 s", System.currentTimeMillis() - start < 8000);
        assertEquals("hard shows up to 240", 239, race.displaySpeed);
        Game.ride(new Game.Condition() {
            public boolean holds() {
                int ghost = race.rivals[0].distanceAhead;
                // This is checked on every poll: the ghost's distance ahead stays within -1024 to
                // 15360, give or take 600.
                assertTrue("the ghost stays near", ghost >= -1024 - 600 && ghost <= 15360 + 600);
                return RaceCanvas.trackBestTime[0] != -1;
            }
        }, 60000);
        assertTrue("new record", race.newRecord);
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return RaceScreen.currentMessage == 6;
            }
        }, 3000);
        int speed = race.speed;
        // Holding down for 5 frames must take at least 24 off the speed.
        Game.hold(-2, 5);
        assertTrue("full brakes take 9 a step", race.speed <= speed - 24);
        assertEquals("laps go on", 3, RaceCanvas.gameState);
        // Pause, move down twice to the quit row and confirm to reach the main menu. Fire twice
        // then opens track select, whose seventh value must be the new best time.
        Game.press(-6);
        Game.press(-2);
        Game.press(-2);
        Game.press(-5);
        assertEquals("main menu", 0, RaceCanvas.screenId);
        Game.press(-5);
        Game.press(-5);
        assertEquals(RaceCanvas.trackBestTime[0], RaceCanvas.instance.menuValues[6]);
    }
}
