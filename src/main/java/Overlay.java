import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * An animation bank: one sheet image and its frame table. The table gives, for each state, its
 * frames: the region of the sheet (x and y as two bytes, low first; width; height) and the hot
 * spot inside it that is drawn at the actor's position.
 */
public final class Overlay {
    public Image image;
    /** Per state, six values per frame: x, y, width, height, hot spot x, hot spot y. */
    public int[][] frames;

    /** Reads image entry and frame table entry + 1 of the open archive; release drops them after. */
    public void load(int entry, boolean release) {
        try {
            // Both calls return the same held array, so the entry is copied once.
            this.image = Image.createImage(DataReader.getBytes(entry), 0, DataReader.getBytes(entry).length);
            InputStream in = DataReader.openStream(entry + 1);
            // The state count and each state's frame count are one byte, so at most 255 of each.
            this.frames = new int[DataReader.readShort(in)][];
            for (int state = 0; state < this.frames.length; ++state) {
                this.frames[state] = new int[DataReader.readShort(in) * 6];
                for (int index = 0; index < this.frames[state].length; index += 6) {
                    this.frames[state][index] = DataReader.readShort(in) | DataReader.readShort(in) << 8;
                    this.frames[state][index + 1] = DataReader.readShort(in) | DataReader.readShort(in) << 8;
                    // Width, height and hot spot are one unsigned byte each, 0..255.
                    for (int field = 2; field < 6; ++field) {
                        this.frames[state][index + field] = DataReader.readShort(in);
                    }
                }
            }
            // The decoded image no longer needs the bytes.
            if (release) {
                DataReader.releaseBytes(entry);
            }
        } catch (Exception ex) {
            System.out.println("overlay " + entry + " " + ex);
        }
    }
}
