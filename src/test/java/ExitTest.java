/*
 * Drives one launched game from the sound prompt to quitting. The launch answers the prompt with
 * the left soft key, and the tests run in name order. The first checks that the music came on; the
 * second checks that leaving through the exit prompt stores the typed name in the MotoGP record
 * store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order matters because the exit test ends the MIDlet, so it must run after the music check.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExitTest {
    @BeforeClass
    public static void launch() {
        Game.launch();
        Game.press(53);
        Game.press(-6);
    }

    @Test
    public void a_soundPromptYesTurnsTheMusicOn() {
        assertEquals(0, RaceCanvas.screenId);
        assertTrue(RaceCanvas.musicOn);
        assertTrue(RaceCanvas.soundManager.musicEnabled);
    }

    @Test
    public void b_exitAsksThenSavesAndEnds() throws Exception {
        Game.press(-1);
        Game.press(-5);
        assertEquals(6, RaceCanvas.screenId);
        Game.press(-2);
        Game.press(-5);
        assertEquals("no: back on the title menu", 0, RaceCanvas.screenId);
        assertEquals(5, RaceCanvas.instance.menuCursor);
        RaceCanvas.playerName = "EXITER";
        Game.press(-5);
        Game.press(-5);
        Game.waitForExit();
        assertEquals(0, RaceCanvas.gameState);
        RecordStore store = RecordStore.openRecordStore("MotoGP", false);
        byte[] record = store.getRecord(1);
        assertTrue("the name was saved", new String(record, "ISO-8859-1").indexOf("EXITER") > 0);
    }
}
