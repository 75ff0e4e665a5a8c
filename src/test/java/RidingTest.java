/*
 * Rides a practice race with rivals off and checks four things. The circuit's start gantry must be
 * among the drawn road segments, and holding fire at speed must start a drift. Left must turn the
 * bike against the road heading, and riding into the left wall must more than halve the speed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RidingTest {
    @Test
    public void steeringDriftingAndTheRoadEdges() {
        Game.toTitleMenu();
        Game.press(-5);
        Game.press(-5);
        Game.press(-6);
        Game.press(-1);
        Game.press(-1);
        Game.press(-4);
        Game.press(-6);
        Game.startRace();
        final RaceScreen race = RaceCanvas.raceScreen;
        assertEquals("rivals off", 0, race.rivals.length);
        // The gantry counts as drawn when one of the first 20 segment draw commands matches object
        // shape 0 in fields 0 and 2.
        int[] gantry = race.objectShapes[0];
        boolean drawn = false;
        for (int slot = 0; slot < 20; ++slot) {
            drawn |= race.segmentDrawCommands[slot][0] == gantry[0] && race.segmentDrawCommands[slot][2] == gantry[2];
        }
        assertTrue("the start gantry from the circuit's data is in the road ahead", drawn);
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return race.displaySpeed > 80;
            }
        }, 10000);
        RaceCanvas.instance.keyPressed(-5);
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return race.drifting;
            }
        }, 3000);
        RaceCanvas.instance.keyReleased(-5);
        Game.ride(new Game.Condition() {
            public boolean holds() {
                return race.speed > 150 && !race.drifting;
            }
        }, 10000);
        int speed = race.speed;
        // Heading is taken relative to the road, so a curve under the bike does not count as
        // steering; four frames of left must add more than 512.
        int heading = race.heading - race.roadHeading;
        RaceCanvas.instance.keyPressed(-3);
        Game.frames(4);
        assertTrue("left turns the bike left", race.heading - race.roadHeading > heading + 512);
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return race.lateralOffset < -150;
            }
        }, 5000);
        Game.frames(3);
        RaceCanvas.instance.keyReleased(-3);
        assertTrue("the wall on the left stops the bike", race.speed < speed / 2);
    }
}
