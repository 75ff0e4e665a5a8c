import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the game in MicroEmulator's Headless mode with the test's own class loader, so
 * a test presses keys the way the host does and reads the game's fields.
 */
final class Game {
    interface Condition {
        boolean holds();
    }

    /** Starts the MIDlet (with the given extra host arguments) and waits until the splash waits for a key. */
    static void launch(String... extra) {
        final String[] args = new String[extra.length + 8];
        System.arraycopy(extra, 0, args, 0, extra.length);
        System.arraycopy(new String[] {"--appclassloader", "system", "--resizableDevice", "176", "208", "--propertiesjad", "target/game.jad", "CMIDlet"}, 0, args, extra.length, 8);
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(args);
            }
        });
        host.setDaemon(true);
        host.start();
        waitFor(new Condition() {
            public boolean holds() {
                return RaceCanvas.instance != null && RaceCanvas.loadStep > 8;
            }
        }, 30000);
    }

    /** What a launch read back from a saved game, one line, as SaveTest expects it. */
    static String loaded() {
        RaceScreen race = RaceCanvas.raceScreen;
        RaceCanvas game = RaceCanvas.instance;
        return RaceCanvas.playerName + " " + Rival.aggression + " " + Rival.skill + " " + race.accelRate + " " + race.brakeRate + " "
                + race.difficulty + " " + RaceScreen.aiEnabled + " " + RaceCanvas.lastTrack + " " + RaceCanvas.score + " " + game.points[4] + " "
                + RaceCanvas.trackWins[2] + " " + RaceCanvas.trackStars[2] + " " + RaceCanvas.trackPoints[2] + " " + RaceCanvas.trackRaces[2] + " "
                + RaceCanvas.trackBestTime[2] + " " + RaceScreen.lapCount + " " + game.scores[9] + " " + game.scoreNames[9].trim();
    }

    /** A later launch in a process of its own: starts the game with the file record store and prints what it loaded. */
    public static void main(String[] args) {
        launch("--rms", "file");
        System.out.println("LOADED " + loaded());
        System.exit(0);
    }

    /** Launches and answers the sound prompt with no: the title menu is shown. */
    static void toTitleMenu() {
        launch();
        press(53);
        press(-7);
    }

    /** Waits for the race to load, presses 5 and waits for the start banner to let it go. */
    static void startRace() {
        waitFor(new Condition() {
            public boolean holds() {
                return RaceCanvas.statusShown;
            }
        }, 30000);
        press(53);
        waitFor(new Condition() {
            public boolean holds() {
                return RaceScreen.raceState == 1;
            }
        }, 20000);
    }

    /** Waits for the game loop to run n frames. */
    static void frames(int n) {
        for (int index = 0; index < n; ++index) {
            long frame = RaceCanvas.frameCounter;
            long start = System.currentTimeMillis();
            while (RaceCanvas.frameCounter == frame && System.currentTimeMillis() - start < 2000) {
                sleep();
            }
        }
    }

    /** Presses and releases a key (a host key code), each held for a whole frame. */
    static void press(int keyCode) {
        RaceCanvas.instance.keyPressed(keyCode);
        frames(2);
        RaceCanvas.instance.keyReleased(keyCode);
        frames(2);
    }

    /**
     * Presses fire at the end of a race until the game leaves the race: the race reads keys in its
     * 40 ms steps, and a frame may run none; while a message shows (2.5 s each) it takes none.
     */
    static void confirmInRace() {
        for (int tries = 0; tries < 5 && RaceCanvas.gameState == 3; ++tries) {
            waitFor(new Condition() {
                public boolean holds() {
                    return !RaceCanvas.raceScreen.messageShowing;
                }
            }, 10000);
            press(-5);
            frames(1);
        }
    }

    /** Holds a key down for n frames. */
    static void hold(int keyCode, int n) {
        RaceCanvas.instance.keyPressed(keyCode);
        frames(n);
        RaceCanvas.instance.keyReleased(keyCode);
        frames(2);
    }

    /**
     * Rides the race until the condition holds: steers left or right toward the road centre a
     * dozen segments ahead, the way a player watching the road would.
     */
    static void ride(Condition until, long millis) {
        long start = System.currentTimeMillis();
        int held = 0;
        while (!until.holds()) {
            if (System.currentTimeMillis() - start > millis) {
                RaceScreen race = RaceCanvas.raceScreen;
                throw new AssertionError("timed out riding: state " + RaceScreen.raceState + ", place " + race.racePosition + ", speed " + race.speed + ", segment " + race.segmentIndex);
            }
            int aim = RaceCanvas.raceScreen.screenX[12];
            int key = aim < 84 ? -3 : aim > 92 ? -4 : 0;
            if (key != held) {
                if (held != 0) {
                    RaceCanvas.instance.keyReleased(held);
                }
                if (key != 0) {
                    RaceCanvas.instance.keyPressed(key);
                }
                held = key;
            }
            sleep();
        }
        if (held != 0) {
            RaceCanvas.instance.keyReleased(held);
        }
    }

    /** Waits until the MIDlet has ended and the host has gone back to its launcher. */
    static void waitForExit() {
        waitFor(new Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != CMIDlet.instance;
            }
        }, 5000);
    }

    static void waitFor(Condition condition, long millis) {
        long start = System.currentTimeMillis();
        while (!condition.holds()) {
            if (System.currentTimeMillis() - start > millis) {
                throw new AssertionError("timed out");
            }
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException ex) {
            throw new AssertionError(ex);
        }
    }
}
