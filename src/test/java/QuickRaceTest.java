/*
 * Runs a two-lap quick race on track 1. Qualifying is ridden alone, and its time sets the player's
 * grid slot. The race that follows keeps the chosen laps, brings 22 rivals and ends on the
 * results, where the player's place holds -1 in resultOrder.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuickRaceTest {
    @Test
    public void qualifyingSetsTheGridOfTheRace() {
        Game.toTitleMenu();
        Game.press(-5);
        Game.press(-2);
        Game.press(-5);
        assertEquals("quick race", 2, RaceCanvas.raceMode);
        Game.press(-4);
        Game.press(-6);
        while (RaceCanvas.raceLaps != 2) {
            Game.press(-4);
        }
        Game.press(-6);
        assertTrue("qualifying", RaceCanvas.qualifying);
        assertFalse("alone", RaceScreen.aiEnabled);
        assertEquals(2, RaceScreen.lapCount);
        Game.startRace();
        final RaceScreen race = RaceCanvas.raceScreen;
        assertEquals(0, race.rivals.length);
        Game.ride(new Game.Condition() {
            public boolean holds() {
                return RaceScreen.raceState == 2 && race.clockStopped;
            }
        }, 120000);
        int slot = 0;
        // Recomputes the grid slot. The limit starts at the track's reference time less
        // startStagger × 2000 and rises by 3000 per slot, up to 22. For example, a time 4000 over
        // the first limit passes two limits and gets slot 2.
        for (long limit = GameConstants.BEST_TIME_PER_TRACK[1] - Rival.startStagger * 2000; race.elapsedTime > limit && slot < 22; limit += 3000) {
            ++slot;
        }
        assertEquals("the grid place from the qualifying time", slot, race.playerSlot);
        int bestLap = RaceCanvas.trackBestTime[1];
        assertTrue(bestLap > 0);
        Game.confirmInRace();
        assertEquals(4, RaceCanvas.gameState);
        assertEquals("the qualifying's best lap is kept", bestLap, RaceCanvas.trackBestTime[1]);
        assertEquals("the chosen laps", 2, RaceScreen.lapCount);
        assertTrue(RaceScreen.aiEnabled);
        // One lap instead of two keeps the test short.
        RaceScreen.lapCount = 1;
        Game.startRace();
        assertEquals(22, race.rivals.length);
        Game.ride(new Game.Condition() {
            public boolean holds() {
                return RaceScreen.raceState == 2;
            }
        }, 90000);
        Game.confirmInRace();
        assertEquals("results", 6, RaceCanvas.gameState);
        // racePosition counts from 1 and resultOrder from 0, and the player's entry there is -1.
        assertEquals(-1, RaceCanvas.instance.resultOrder[race.racePosition - 1]);
        Game.press(-6);
        assertEquals(0, RaceCanvas.screenId);
    }
}
