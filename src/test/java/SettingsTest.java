/*
 * Opens settings (title item 2, screen 3) before each test, all in one shared game. The tests
 * check that its rows change the live flags and rival settings, and that the player's name is
 * typed on the keypad. The first test also races with high aggression to see the rivals move
 * across the road.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Each test starts and ends on the title menu of one running game. */
public class SettingsTest {
    @BeforeClass
    public static void launch() {
        Game.toTitleMenu();
    }

    static RaceCanvas game() {
        return RaceCanvas.instance;
    }

    /**
     * Moves down until item 2, so it works from wherever the previous test left the cursor.
     */
    @Before
    public void openSettings() {
        assertEquals(0, RaceCanvas.screenId);
        while (game().menuCursor != 2) {
            Game.press(-2);
        }
        Game.press(-5);
        assertEquals(3, RaceCanvas.screenId);
    }

    @Test
    public void settingsChangeTheGameAndHowRivalsRace() {
        // Music and hints count 0 as on, so right turns music on and hints off. Aggression and
        // skill go from 1 to 2.
        assertArrayEquals("music off, hints on, medium, medium", new int[] {1, 0, 1, 1, 0}, game().menuValues);
        Game.press(-4);
        assertTrue(RaceCanvas.musicOn);
        assertTrue(RaceCanvas.soundManager.musicEnabled);
        Game.press(-2);
        Game.press(-4);
        assertFalse(RaceCanvas.hintsOn);
        Game.press(-2);
        Game.press(-4);
        assertEquals("aggression high", 2, Rival.aggression);
        Game.press(-2);
        Game.press(-4);
        assertEquals("skill high", 2, Rival.skill);
        Game.press(-7);
        assertEquals(0, RaceCanvas.screenId);
        assertEquals("back on settings", 2, game().menuCursor);
        Game.press(-5);
        assertArrayEquals("shown as they are", new int[] {0, 1, 2, 2, 0}, game().menuValues);
        Game.press(-7);

        // Goes to title item 0, then picks the mode select row above the default, which starts a
        // race with 22 rivals.
        Game.press(-1);
        Game.press(-1);
        Game.press(-5);
        Game.press(-1);
        Game.press(-5);
        Game.startRace();
        final RaceScreen race = RaceCanvas.raceScreen;
        // These are the starting lateral offsets, taken before anyone moves.
        int[] lanes = new int[22];
        for (int index = 0; index < 22; ++index) {
            lanes[index] = race.rivals[index].offset;
        }
        Game.ride(new Game.Condition() {
            public boolean holds() {
                for (int index = 0; index < race.rivals.length; ++index) {
                    if (race.rivals[index].speed < 230) {
                        return false;
                    }
                }
                return true;
            }
        }, 20000);
        // Once every rival is at 230 or more, 150 more frames must see more than 3 of the 22 shift
        // by 140 or more.
        Game.frames(150);
        int moved = 0;
        for (int index = 0; index < 22; ++index) {
            moved += Math.abs(race.rivals[index].offset - lanes[index]) >= 140 ? 1 : 0;
        }
        assertTrue("aggressive rivals change lanes", moved > 3);
        // Pause, move down twice to quit and confirm, which leads back to the title menu.
        Game.press(-6);
        Game.press(-2);
        Game.press(-2);
        Game.press(-5);
    }

    @Test
    public void nameIsTypedOnTheKeypad() {
        while (game().menuCursor != 4) {
            Game.press(-2);
        }
        Game.press(-5);
        assertTrue(RaceCanvas.nameEditing);
        // Left soft deletes one letter per press, so one press per letter empties the name.
        for (int index = RaceCanvas.playerName.length(); index > 0; --index) {
            Game.press(-6);
        }
        Game.press(50);
        Game.press(50);
        assertEquals("2 twice is B", "B", game().nameEditor.name);
        // Keys 3 to 9 each add their first letter, making eight letters in all, so the 0 that
        // follows adds nothing to BDGJMPTW.
        for (int key = 51; key <= 57; ++key) {
            Game.press(key);
        }
        Game.press(48);
        assertEquals("eight letters at most", "BDGJMPTW", game().nameEditor.name);
        Game.press(-7);
        assertFalse(RaceCanvas.nameEditing);
        assertEquals("BDGJMPTW", RaceCanvas.playerName);
        // Reopening the editor, left soft deletes one letter and down closes the editor, keeping
        // the shorter name.
        Game.press(-5);
        Game.press(-6);
        Game.press(-2);
        assertFalse("down closes it too", RaceCanvas.nameEditing);
        assertEquals("BDGJMPT", RaceCanvas.playerName);
        Game.press(-7);
    }
}
