/*
 * Plays a single championship through four tests that JUnit runs in name order, each starting
 * where the one before left the game: a first round and its standings, continuing or restarting
 * the saved championship, a last round that ends the season, and a score too low for the table.
 * They share the game's static state and the saved record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One championship played on through the methods in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChampionshipTest {
    /**
     * Points for places 1 to 8; a place below 8 scores nothing, so 3rd gets 6.
     */
    static final int[] POINTS = {10, 8, 6, 5, 4, 3, 2, 1};

    @BeforeClass
    public static void launch() {
        Game.toTitleMenu();
    }

    static RaceCanvas game() {
        return RaceCanvas.instance;
    }

    /** From the championship's track screen: qualifying, the race, and the race summary. */
    static int playRound() {
        // Two presses from the track screen lead to qualifying, which must come before the race.
        Game.press(-6);
        Game.press(-6);
        assertTrue("qualifying first", RaceCanvas.qualifying);
        // One-lap qualifying and race instead of two and four laps keep the test short.
        RaceScreen.lapCount = 1;
        Game.startRace();
        final RaceScreen race = RaceCanvas.raceScreen;
        Game.ride(new Game.Condition() {
            public boolean holds() {
                return RaceScreen.raceState == 2 && race.clockStopped;
            }
        }, 90000);
        Game.confirmInRace();
        // The game sets the lap count again after qualifying, so it is cut to one again before the
        // race starts.
        assertEquals("a 4-lap race", 4, RaceScreen.lapCount);
        RaceScreen.lapCount = 1;
        Game.startRace();
        // The grid slot earned in qualifying sets the starting place: slot 0 starts first.
        assertEquals(race.playerSlot + 1, race.racePosition);
        Game.ride(new Game.Condition() {
            public boolean holds() {
                return RaceScreen.raceState == 2;
            }
        }, 90000);
        Game.confirmInRace();
        assertEquals("race summary", 6, RaceCanvas.gameState);
        return race.racePosition;
    }

    @Test
    public void a_roundScoresPointsAndMovesOn() throws Exception {
        Game.press(-5);
        Game.press(-2);
        Game.press(-2);
        Game.press(-5);
        assertEquals(3, RaceCanvas.raceMode);
        assertEquals(1, RaceCanvas.screenId);
        Game.press(-4);
        assertEquals("tracks go in order", 0, RaceCanvas.currentTrack);
        int place = playRound();
        int points = place <= 8 ? POINTS[place - 1] : 0;
        assertEquals(points, RaceCanvas.score);
        assertEquals(points, RaceCanvas.trackPoints[0]);
        // Each rival in the top eight rows has exactly that row's points; the player's row, marked
        // -1, is checked through score instead.
        for (int row = 0; row < 8; ++row) {
            int rival = game().resultOrder[row];
            if (rival != -1) {
                assertEquals("rival in row " + row, POINTS[row], game().points[rival]);
            }
        }
        // lastTrack names the next track to play, and byte 3 of the saved record shows the same
        // progress.
        assertEquals(1, RaceCanvas.lastTrack);
        assertEquals("the progress is saved", 1, RecordStore.openRecordStore("MotoGP", false).getRecord(1)[3]);
        Game.press(-6);
        assertEquals("standings", 8, RaceCanvas.gameState);
        // Standings must never rise from row to row; value reads the player's -1 entry as score
        // and a rival's as its points.
        for (int row = 1; row < 23; ++row) {
            assertTrue(value(game().rankOrder[row - 1]) >= value(game().rankOrder[row]));
        }
        Game.press(-2);
        assertEquals(1, RaceCanvas.scrollOffset);
        Game.press(-5);
        assertEquals(2, RaceCanvas.gameState);
        assertEquals(1, RaceCanvas.screenId);
        assertEquals("the next track", 1, RaceCanvas.currentTrack);
    }

    static int value(int rankEntry) {
        return rankEntry == -1 ? RaceCanvas.score : RaceCanvas.instance.points[rankEntry];
    }

    @Test
    public void b_savedChampionshipContinuesOrStartsAgain() {
        // Back at the title the cursor rests on entry 3; screen 9 then leads either to the saved
        // track or, through the check on screen 10, to a fresh season with track, score and all 22
        // rivals' points at zero.
        Game.press(-7);
        assertEquals(12, RaceCanvas.screenId);
        assertEquals(3, game().menuCursor);
        Game.press(-5);
        assertEquals("continue or new", 9, RaceCanvas.screenId);
        Game.press(-2);
        Game.press(-5);
        assertEquals(1, RaceCanvas.screenId);
        assertEquals("continues at the saved track", 1, RaceCanvas.currentTrack);
        Game.press(-7);
        Game.press(-5);
        Game.press(-5);
        assertEquals("new asks first", 10, RaceCanvas.screenId);
        Game.press(-2);
        Game.press(-5);
        assertEquals(9, RaceCanvas.screenId);
        Game.press(-5);
        Game.press(-5);
        assertEquals(1, RaceCanvas.screenId);
        assertEquals(0, RaceCanvas.currentTrack);
        assertEquals(0, RaceCanvas.score);
        assertArrayEquals(new int[22], game().points);
    }

    @Test
    public void c_lastRoundEndsTheSeason() {
        // Setting the saved progress to track 17 and 140 points makes the next continue land on
        // the last round.
        RaceCanvas.lastTrack = 17;
        RaceCanvas.score = 140;
        Game.press(-7);
        Game.press(-5);
        Game.press(-2);
        Game.press(-5);
        assertEquals(17, RaceCanvas.currentTrack);
        int place = playRound();
        int points = place <= 8 ? POINTS[place - 1] : 0;
        assertEquals(140 + points, RaceCanvas.score);
        assertEquals("only this race's points", points, RaceCanvas.trackPoints[17]);
        Game.press(-6);
        Game.press(-5);
        assertEquals("the end of the season", 11, RaceCanvas.screenId);
        // The season total tops the table with the player's name, and leaving clears progress to
        // -1 and score to 0.
        assertTrue(game().newScoreFlag);
        assertEquals(140 + points, game().scores[0]);
        assertEquals(RaceCanvas.playerName, game().scoreNames[0]);
        Game.press(-5);
        assertEquals(0, RaceCanvas.screenId);
        assertEquals("progress cleared", -1, RaceCanvas.lastTrack);
        assertEquals(0, RaceCanvas.score);
    }

    @Test
    public void d_aScoreBelowTheTableIsNotAHighScore() {
        // The table is copied to compare after; a score one below its tenth entry, say 49 under
        // 50, must leave it unchanged.
        int[] table = game().scores.clone();
        RaceCanvas.score = table[9] - 1;
        RaceCanvas.currentTrack = 17;
        RaceCanvas.raceMode = 3;
        // The game is put straight into the standings after track 17 in championship mode, and two
        // frames run before the press.
        RaceCanvas.gameState = 8;
        Game.frames(2);
        Game.press(-5);
        assertEquals(11, RaceCanvas.screenId);
        assertFalse(game().newScoreFlag);
        assertArrayEquals(table, game().scores);
        Game.press(-5);
    }
}
