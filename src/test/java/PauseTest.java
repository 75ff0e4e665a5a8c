/*
 * Starts practice races and checks the pause menu. Entering it with the left soft key or through
 * hideNotify sets gameState 2 and screen 7, and fire resumes at state 3. Paused time must not
 * count toward the lap clock. The test also switches the music from the pause menu and quits to
 * the title menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    @Test
    public void pauseMenuResumesWithoutCountingThePause() throws Exception {
        Game.toTitleMenu();
        Game.press(-5);
        Game.press(-5);
        Game.press(-6);
        Game.press(-6);
        Game.startRace();
        RaceScreen race = RaceCanvas.raceScreen;
        Game.frames(20);
        Game.press(-6);
        assertEquals(2, RaceCanvas.gameState);
        assertEquals("pause menu", 7, RaceCanvas.screenId);
        // This is the lap time before the pause. After a 2 s pause it may grow by less than 1 s,
        // so the paused time must have been left out.
        long lapTime = RaceCanvas.frameTime - race.lapStartTime;
        Thread.sleep(2000);
        Game.press(-5);
        assertEquals("resumed", 3, RaceCanvas.gameState);
        assertTrue("the pause is not in the lap time", RaceCanvas.frameTime - race.lapStartTime < lapTime + 1000);

        Game.press(-6);
        Game.press(-2);
        boolean music = RaceCanvas.musicOn;
        Game.press(-4);
        assertEquals("music switched", !music, RaceCanvas.musicOn);
        assertEquals(!music, RaceCanvas.soundManager.musicEnabled);
        Game.press(-2);
        Game.press(-5);
        assertEquals("main menu", 0, RaceCanvas.screenId);
        assertEquals(2, RaceCanvas.gameState);

        Game.press(-5);
        Game.press(-5);
        Game.press(-6);
        Game.press(-6);
        Game.startRace();
        RaceCanvas.instance.hideNotify();
        assertEquals("hiding the app pauses", 7, RaceCanvas.screenId);
        assertEquals(2, RaceCanvas.gameState);
        RaceCanvas.instance.showNotify();
        Game.frames(10);
        assertEquals(7, RaceCanvas.screenId);
        Game.press(-5);
        assertEquals(3, RaceCanvas.gameState);
    }
}
