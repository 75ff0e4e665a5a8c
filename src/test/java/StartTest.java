/*
 * Checks start-up: after Game.launch the canvas is in state 1 with blinking on, and two key
 * presses lead through state 9 to state 2, screen 0, with music off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void launchReachesTheTitleMenu() {
        Game.launch();
        assertEquals(1, RaceCanvas.gameState);
        assertTrue(RaceCanvas.instance.blinkEnabled);
        Game.press(53);
        assertEquals("the sound prompt", 9, RaceCanvas.gameState);
        Game.press(-7);
        assertEquals(2, RaceCanvas.gameState);
        assertEquals(0, RaceCanvas.screenId);
        assertFalse(RaceCanvas.musicOn);
        assertEquals(6, GameConstants.titleItems.length);
        // The cursor indexes titleItems, whose value in turn indexes texts.
        assertEquals("Play", RaceCanvas.texts[GameConstants.titleItems[RaceCanvas.instance.menuCursor]]);
    }
}
