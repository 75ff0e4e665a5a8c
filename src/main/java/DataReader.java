import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads the game's data archives (/menu.lib, /game.lib, /levels.lib) and the numbers, strings and
 * images inside them. One archive is open at a time and its entries are read by index. An archive
 * holds its entry count and each entry's length (32-bit numbers, low byte first), then the
 * entries one after another.
 */
public final class DataReader {
    private static byte[] archive;
    private static int[] starts;
    /** Entries handed out by getBytes, kept until they are released. */
    private static byte[][] held;

    /** Opens the archive on the class path; the flag is not used. */
    public static void openArchive(String name, boolean unused) {
        try {
            DataInputStream in = new DataInputStream(DataReader.class.getResourceAsStream(name));
            int count = readInt(in);
            // One more start than entries: lengths 10 and 4 give starts 0, 10, 14, and entry i
            // spans starts[i] to starts[i + 1].
            starts = new int[count + 1];
            for (int index = 0; index < count; ++index) {
                starts[index + 1] = starts[index] + readInt(in);
            }
            // Offsets count from the first byte after the header, which is where archive begins.
            archive = new byte[starts[count]];
            in.readFully(archive);
            in.close();
            held = new byte[count][];
        } catch (Exception ex) {
            System.out.println("open archive " + name + " " + ex);
        }
    }

    public static byte[] getBytes(int entry) {
        // The copy is made once, and the same array is returned until releaseBytes or releaseAll
        // drops it.
        if (held[entry] == null) {
            held[entry] = new byte[starts[entry + 1] - starts[entry]];
            System.arraycopy(archive, starts[entry], held[entry], 0, held[entry].length);
        }
        return held[entry];
    }

    public static void releaseBytes(int entry) {
        held[entry] = null;
    }

    public static InputStream openStream(int entry) {
        // Reads the entry straight from the archive array without copying it.
        return new ByteArrayInputStream(archive, starts[entry], starts[entry + 1] - starts[entry]);
    }

    /** Drops the open archive and every entry still held. */
    public static void releaseAll() {
        archive = null;
        held = null;
    }

    /** Reads one byte; past the end of the data it throws, as a damaged record or entry would. */
    private static int read(InputStream in) {
        int value;
        try {
            value = in.read();
        } catch (IOException ex) {
            value = -1;
        }
        if (value < 0) {
            throw new RuntimeException("end of data");
        }
        return value;
    }

    /** Reads one unsigned byte (0..255). */
    public static short readShort(InputStream in) {
        return (short) read(in);
    }

    /** Reads one signed byte (-128..127). */
    public static byte readByte(InputStream in) {
        return (byte) read(in);
    }

    /** Reads four bytes, low byte first. */
    public static int readInt(InputStream in) {
        // Low byte first: bytes 0x10, 0x27, 0, 0 give 10000; a top byte of 0x80 or more makes the
        // result negative.
        return read(in) & 0xff | (read(in) & 0xff) << 8 | (read(in) & 0xff) << 16 | read(in) << 24;
    }

    /** Reads a strings table: a count, then each string in modified UTF-8 (DataInputStream). */
    public static String[] readStrings(Object unused, InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        // This count is big-endian, as DataInputStream reads, unlike the archive's low-byte-first
        // numbers.
        String[] strings = new String[data.readUnsignedShort()];
        for (int index = 0; index < strings.length; ++index) {
            strings[index] = data.readUTF();
        }
        // Closing the DataInputStream also closes the stream passed in.
        data.close();
        return strings;
    }

    /** Returns a random value from low up to (not including) high. */
    public static int timeJitter(int high, int low) {
        // High comes before low: (500, 200) gives 200 to 499.
        return low + RaceCanvas.randomBelow(high - low);
    }

    public static int sign(int value) {
        return value > 0 ? 1 : value < 0 ? -1 : 0;
    }

    /** Returns a random value from -range to range. */
    public static int nextRange(int range) {
        // 2 * range + 1 values, so range 3 gives -3 to 3.
        return RaceCanvas.randomBelow(2 * range + 1) - range;
    }

    /**
     * The road textures entry holds images one after another, each after its length (32-bit, low
     * byte first), two per variant: image index of the given variant is number variant * 2 + index.
     */
    public static Image extractImage(InputStream in, int index, int variant) throws IOException {
        // Variant 1, index 1 skips three images.
        for (int skip = variant * 2 + index; skip > 0; --skip) {
            in.skip(readInt(in));
        }
        byte[] bytes = new byte[readInt(in)];
        new DataInputStream(in).readFully(bytes);
        // The stream passed in is closed.
        in.close();
        return Image.createImage(bytes, 0, bytes.length);
    }
}
