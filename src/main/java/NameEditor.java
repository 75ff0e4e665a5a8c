import javax.microedition.lcdui.Graphics;

/**
 * Phone-keypad entry of the player's name: a digit key types the first letter on it, and pressing
 * the same key again within a second changes that letter to the next one on the key. The left soft
 * key clears the last letter. Names hold at most 8 characters.
 */
public final class NameEditor {
    /** Letters of keys 0 to 9. */
    private static final String[] KEY_LETTERS = {" 0", ".-1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
    public String name;
    private int lastKey = -1;
    private int letter;
    private long lastTime;
    private long now;

    public NameEditor(String name) {
        this.name = name;
    }

    public void update(int pressedKeys, long frameTime) {
        this.now = frameTime;
        // Also forgets the last key, so the next press adds a letter even if it is the same key.
        // With an empty name the clear key does nothing.
        if ((pressedKeys & 0x8000) != 0 && this.name.length() > 0) {
            this.name = this.name.substring(0, this.name.length() - 1);
            this.lastKey = -1;
            return;
        }
        // Only the lowest-numbered pressed key counts in one call.
        for (int key = 0; key < 10; ++key) {
            // Keys 1 to 9 are bits 0 to 8, and key 0 is bit 9.
            if ((pressedKeys & (key == 0 ? 0x200 : 1 << (key - 1))) == 0) {
                continue;
            }
            String letters = KEY_LETTERS[key];
            // Letters wrap: on key 2, presses within a second give A, B, C, 2, then A again.
            if (key == this.lastKey && frameTime - this.lastTime < 1000L && this.name.length() > 0) {
                this.letter = (this.letter + 1) % letters.length();
                this.name = this.name.substring(0, this.name.length() - 1) + letters.charAt(this.letter);
            } else if (this.name.length() < 8) {
                this.letter = 0;
                this.name = this.name + letters.charAt(0);
            }
            this.lastKey = key;
            this.lastTime = frameTime;
            return;
        }
    }

    /** Draws the name with a blinking cursor after it. */
    public void draw(Graphics g, int x, int y, BitmapFont font, int anchor) {
        // The cursor blinks every 300 ms of the time last given to update.
        font.draw(g, this.now / 300L % 2L == 0L ? this.name + "_" : this.name, x, y, anchor);
    }
}
