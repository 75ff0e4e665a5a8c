/*
 * Plays one arcade race from the title menu to the results table, pressing keys and waiting
 * through Game and reading state from RaceCanvas and RaceScreen fields. Each step starts from the
 * state the one before left: loading, the grid, the start, three frames with a rigged random
 * source, the race, the results and the return to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ArcadeTest {
    @Test
    public void arcadeRaceEndsInTheResultsTable() throws Exception {
        Game.toTitleMenu();
        Game.press(-5);
        Game.press(-1);
        Game.press(-5);
        // The arcade race is set to four laps here; the test cuts it to one only after the start.
        assertEquals("loading", 4, RaceCanvas.gameState);
        assertEquals(4, RaceScreen.lapCount);
        final int track = RaceCanvas.currentTrack;
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return RaceCanvas.statusShown;
            }
        }, 30000);
        Game.press(53);
        final RaceScreen race = RaceCanvas.raceScreen;
        assertEquals(3, RaceCanvas.gameState);
        assertEquals(22, race.rivals.length);
        // With 22 rivals ahead of the player, the player starts last, in place 23.
        assertEquals("from the back of the grid", 23, race.racePosition);
        assertEquals("the rider slides in", -1, RaceScreen.raceState);
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return RaceScreen.raceState == 1;
            }
        }, 20000);
        assertEquals("the start banner has counted down", 6, race.titleBanner.frame);
        // The start message shows once the banner has played out.
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return RaceScreen.currentMessage == 1;
            }
        }, 3000);
        // A rival's crash is drawn for rival 5, which is in view: with no rival out of view
        // the race goes on without one.
        RaceCanvas.random = new Random() {
            public int nextInt() {
                return 5;
            }
        };
        RaceScreen.lastEventTime = -1;
        long frame = RaceCanvas.frameCounter;
        Game.frames(3);
        // The rigged source lasts only three frames; a fresh Random puts back normal draws, and
        // the frame counter must have moved on.
        RaceCanvas.random = new Random();
        assertTrue("the game goes on", RaceCanvas.frameCounter > frame);
        for (int index = 0; index < 22; ++index) {
            assertFalse(race.rivals[index].outOfRace);
        }
        // One lap instead of four keeps the test short.
        RaceScreen.lapCount = 1;
        // Riding until the place is under 20 means passing at least four riders from place 23.
        Game.ride(new Game.Condition() {
            public boolean holds() {
                return race.racePosition < 20;
            }
        }, 60000);
        // Rival 1 is out of the race: the first places go to rivals 0 and 2, rival 1 comes last.
        race.rivals[1].outOfRace = true;
        Game.ride(new Game.Condition() {
            public boolean holds() {
                return RaceScreen.raceState == 2;
            }
        }, 90000);
        // The finishing place is kept before confirming, as the results rows are checked against
        // it.
        int place = race.racePosition;
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return !race.messageShowing;
            }
        }, 5000);
        Game.confirmInRace();
        assertEquals("results", 6, RaceCanvas.gameState);
        RaceCanvas game = RaceCanvas.instance;
        // A -1 in resultOrder marks the player; rival 1, out of the race, fills row 22, the last
        // of 23, with time -1, and every other row's time rises, -1 rows aside.
        assertEquals(-1, game.resultOrder[place - 1]);
        assertEquals(race.elapsedTime, game.resultTimes[place - 1]);
        assertEquals(1, game.resultOrder[22]);
        assertEquals(-1L, game.resultTimes[22]);
        for (int row = 1; row < 23; ++row) {
            assertTrue(game.resultTimes[row] == -1L || game.resultTimes[row] > game.resultTimes[row - 1]);
        }
        Game.press(-2);
        assertEquals(1, RaceCanvas.scrollOffset);
        assertEquals(1, RaceCanvas.trackRaces[track]);
        byte[] record = RecordStore.openRecordStore("MotoGP", false).getRecord(1);
        // The record keeps 8 bytes per track from byte 30, with the race count at byte 3 of them:
        // for track 2 that is byte 49.
        assertEquals("the race count is saved", 1, record[30 + track * 8 + 3]);
        Game.press(-6);
        assertEquals(2, RaceCanvas.gameState);
        assertEquals(0, RaceCanvas.screenId);
    }
}
