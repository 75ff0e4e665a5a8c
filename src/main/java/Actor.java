import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * One animated thing on screen: the state picks an animation of an Overlay, frame the picture in
 * it (-1 draws nothing), and x, y where the frame's hot spot goes. active is set by its owner
 * while the animation waits to play, and by update once it has played out.
 */
public final class Actor {
    public int frame;
    public int state;
    public int x;
    public int y;
    public boolean active;

    public void place(int state, int x, int y) {
        this.setState(state);
        this.x = x;
        this.y = y;
    }

    public void setState(int state) {
        this.state = state;
        // Restarts the animation at its first frame; active is not cleared here.
        this.frame = 0;
    }

    /**
     * Moves to the next frame of the state. At its last frame it stays, and active tells that the
     * animation has played out (the race queues its start message once the start banner has). The
     * flag is not used.
     */
    public void update(Overlay overlay, boolean unused) {
        // Six values per frame: a state of 7 frames holds 42 values, so frame stops at 6 and each
        // later call only sets active.
        if (this.frame < overlay.frames[this.state].length / 6 - 1) {
            ++this.frame;
        } else {
            this.active = true;
        }
    }

    public void draw(Graphics g, Overlay overlay) {
        if (this.frame == -1) {
            return;
        }
        int[] frames = overlay.frames[this.state];
        // The region's top-left goes the hot spot's offset up and left of x, y, so the hot spot
        // lands on x, y.
        int index = this.frame * 6;
        g.drawRegion(overlay.image, frames[index], frames[index + 1], frames[index + 2], frames[index + 3], Sprite.TRANS_NONE,
                this.x - frames[index + 4], this.y - frames[index + 5], Graphics.TOP | Graphics.LEFT);
    }
}
