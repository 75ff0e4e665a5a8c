import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It creates the game canvas once, shows it and runs its game loop on
 * a thread of its own; the loop calls destroyApp when the player exits.
 */
public final class CMIDlet extends MIDlet {
    public static CMIDlet instance;
    private RaceCanvas canvas;

    public CMIDlet() {
        instance = this;
    }

    protected void startApp() {
        // startApp runs again when the app resumes from a pause; the null check keeps one canvas
        // and one game loop thread.
        if (this.canvas == null) {
            this.canvas = new RaceCanvas();
            Display.getDisplay(this).setCurrent(this.canvas);
            new Thread(this.canvas).start();
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        this.notifyDestroyed();
    }
}
