import org.microemu.app.Headless;

/**
 * Test helper: runs the game in MicroEmulator's Headless mode with the test's own class loader, so
 * a test presses keys the way the host does and reads the game's fields.
 */
final class Game {
    interface Condition {
        boolean holds();
    }

    /** Starts the MIDlet and waits until the splash waits for a key. */
    static void launch() {
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "176", "208", "--propertiesjad", "target/game.jad", "CMIDlet"});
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

    /** Launches and answers the sound prompt with no: the title menu is shown. */
    static void toTitleMenu() {
        launch();
        press(53);
        press(-7);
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
