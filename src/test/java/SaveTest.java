/*
 * Checks that the game's state survives a relaunch. With a temporary user.home and the file record
 * store, the first launch writes defaults, and the test sets every field Game.loaded reports. An
 * empty record must be refused without changing them, and exiting saves them. A second JVM running
 * Game.main then reads the store and must print the same line.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest {
    @Test
    public void theNextLaunchReadsTheSavedGameBack() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        // The later process gets the same user.home, so both launches use one fresh store that no
        // earlier run has touched.
        System.setProperty("user.home", home.getPath());
        Game.launch("--rms", "file");
        RecordStore store = RecordStore.openRecordStore("MotoGP", false);
        byte[] record = store.getRecord(1);
        assertEquals("the first launch writes the defaults", 125, record[1] & 0xff);
        assertEquals(-1, record[3]);
        Game.press(53);
        Game.press(-7);

        RaceCanvas game = RaceCanvas.instance;
        RaceScreen race = RaceCanvas.raceScreen;
        RaceCanvas.playerName = "SAVER";
        Rival.aggression = 2;
        Rival.skill = 0;
        race.accelRate = 200;
        race.brakeRate = 75;
        race.difficulty = 1;
        RaceScreen.aiEnabled = false;
        RaceCanvas.lastTrack = 5;
        RaceCanvas.score = 42;
        game.points[4] = 9;
        RaceCanvas.trackWins[2] = 1;
        RaceCanvas.trackStars[2] = 2;
        RaceCanvas.trackPoints[2] = 10;
        RaceCanvas.trackRaces[2] = 3;
        RaceCanvas.trackBestTime[2] = 65432;
        RaceScreen.lapCount = 6;
        game.scores[9] = 11;
        game.scoreNames[9] = "LOWEST";
        String saved = Game.loaded();

        // An empty record must make persistGame(false) return false and leave every loaded value
        // as it was, while the game loop keeps running.
        store.setRecord(1, new byte[0], 0, 0);
        assertFalse("a damaged record is not read", game.persistGame(false));
        assertEquals(saved, Game.loaded());
        long frame = RaceCanvas.frameCounter;
        Game.frames(3);
        assertTrue("the game goes on", RaceCanvas.frameCounter != frame);

        // Up wraps the title menu to exit, and fire twice confirms, which saves over the emptied
        // record.
        Game.press(-1);
        Game.press(-5);
        Game.press(-5);
        Game.waitForExit();

        Process later = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Duser.home=" + home.getPath(),
                "-cp", System.getProperty("java.class.path"), "Game").redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(later.getInputStream()));
        String line;
        String loaded = null;
        while ((line = output.readLine()) != null) {
            if (line.startsWith("LOADED ")) {
                loaded = line.substring(7);
            }
        }
        later.waitFor();
        assertEquals(saved, loaded);
    }
}
