// Pack: builds the game's data archives menu.lib, game.lib and levels.lib from the
// readable text sources in data/ (data/archives.txt lists every entry in order).
//
// Run from the repository root (JDK 17, nothing else needed):
//     java tools/Pack.java data src/main/resources
//
// Archive layout: int32 LE entry count, int32 LE length of each entry, then the entries.
// Multi-byte numbers are little-endian except the strings entry (DataOutputStream).

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Loads frames.txt and tracks.txt into static tables, then walks archives.txt. A font line only
 * registers settings. A bracketed line writes the entries gathered so far to the previous archive
 * and starts a new one. Every other line becomes one entry byte array built by its kind's method.
 * Frame, circuit and outline entries read the tables loaded before the loop, so that loading must
 * come first. Afterwards each track's computed length is printed and checked against its stored
 * text.
 */
public class Pack {
    static final String FONT_DIR = "/usr/share/fonts/truetype/dejavu/";
    /**
     * Indexed by the edge type that readTracks takes from the letters n, k, g, w; circuit writes
     * this value right after each side's type.
     */
    static final int[] EDGE_POS = {0, 124, 140, 150};      // none, kerb, gravel, wall
    static Path data;
    /**
     * Keyed by font name; the value is the whole split archives.txt line, so font() reads file,
     * size, line height and baseline at indices 2 to 5.
     */
    static Map<String, String[]> fonts = new HashMap<>();
    /**
     * Order matters: frameTable and sheet stack the states as rows in this list order.
     */
    static Map<String, List<int[]>> frames = new HashMap<>(); // name -> states {count, w, h, hotX, hotY}
    static List<Track> tracks = new ArrayList<>();

    /** Little-endian byte writer. */
    static class Out extends ByteArrayOutputStream {
        /**
         * Accepts -128..255 so signed and unsigned values both fit; write keeps the low 8 bits, so
         * -4 is stored as 0xFC.
         */
        Out b(int v) {
            if (v < -128 || v > 255) throw new IllegalArgumentException("byte out of range: " + v);
            write(v);
            return this;
        }
        Out s16(int v) {
            // Low byte first: 300 becomes 0x2C, 0x01.
            if (v < -32768 || v > 65535) throw new IllegalArgumentException("short out of range: " + v);
            return b(v & 255).b((v >> 8) & 255);
        }
        /**
         * The unsigned shift keeps both halves within 0..65535, so every int passes s16's range
         * check; -1 becomes four 0xFF bytes.
         */
        Out i32(int v) { return s16(v & 0xFFFF).s16(v >>> 16); }
        Out bytes(byte[] a) { write(a, 0, a.length); return this; }
        /**
         * Parses RRGGBB and writes it as blue, green, red: "FF8000" gives 0x00, 0x80, 0xFF. More
         * than six hex digits push red past 255 and throw.
         */
        Out bgr(String hex) { int c = Integer.parseInt(hex, 16); return b(c & 255).b((c >> 8) & 255).b(c >> 16); }
    }

    /** One circuit, expanded to per-segment values. */
    static class Track {
        List<int[]> segs = new ArrayList<>(); // {curve degrees, leftType, rightType, objectId, positionId}
    }

    public static void main(String[] args) throws Exception {
        // Lets the AWT image and font calls below run without a display.
        System.setProperty("java.awt.headless", "true");
        data = Path.of(args[0]);
        Path out = Path.of(args[1]);
        Files.createDirectories(out);
        // Must run before the loop, because sheet, frames, circuit and outlines entries read these
        // tables.
        readFrames();
        readTracks();
        String archive = null;
        List<byte[]> entries = new ArrayList<>();
        for (String line : lines("archives.txt")) {
            String[] w = line.split("\\s+");
            if (w[0].equals("font")) {
                // A font must be declared before any glyphs or fontimage line that names it, since
                // font() looks it up here.
                fonts.put(w[1], w);
            } else if (w[0].startsWith("[")) {
                if (archive != null) writeArchive(out.resolve(archive), entries);
                // Strips the brackets, so "[menu.lib]" names the file menu.lib.
                archive = w[0].substring(1, w[0].length() - 1);
                entries.clear();
            } else {
                entries.add(entry(w));
            }
        }
        // No header follows the last archive, so it is written here.
        writeArchive(out.resolve(archive), entries);

        // Per track, string 18 + t is printed as its label and string 60 + t is compared with the
        // computed length text.
        String[] strings = readStrings(232);
        for (int t = 0; t < tracks.size(); t++) {
            String len = lengthText(tracks.get(t).segs.size());
            System.out.printf("track %2d %-12s %3d segments  %s%n", t, strings[18 + t], tracks.get(t).segs.size(), len);
            if (!strings[60 + t].equals(len)) System.out.println("  WARNING: string " + (60 + t) + " should be \"" + len + "\"");
        }
    }

    static String lengthText(int segments) {
        // Each segment counts as 25 m: 120 segments give 3000 / 1000, printed "3.0 km".
        // Locale.ROOT keeps the decimal separator a dot.
        return String.format(Locale.ROOT, "%.1f km", segments * 25 / 1000.0);
    }

    /** Non-blank lines of a data file, with '#' comments removed. */
    static List<String> lines(String file) throws IOException {
        List<String> result = new ArrayList<>();
        for (String line : Files.readAllLines(data.resolve(file))) {
            // Everything after the first '#' is dropped, so values in these files cannot contain
            // '#'.
            int hash = line.indexOf('#');
            line = (hash >= 0 ? line.substring(0, hash) : line).trim();
            if (!line.isEmpty()) result.add(line);
        }
        return result;
    }

    static void writeArchive(Path file, List<byte[]> entries) throws IOException {
        // All lengths come before any data, so entry k starts at 4 + 4 * count plus the lengths
        // before it: entries of 10 and 20 bytes start at offsets 12 and 22.
        Out o = new Out().i32(entries.size());
        for (byte[] e : entries) o.i32(e.length);
        for (byte[] e : entries) o.bytes(e);
        Files.write(file, o.toByteArray());
        System.out.println(file + ": " + entries.size() + " entries, " + o.size() + " bytes");
    }

    static byte[] entry(String[] w) throws Exception {
        switch (w[0]) {
            case "png": return png(Integer.parseInt(w[1]), Integer.parseInt(w[2]), w[3]);
            case "strings": return stringsEntry(Integer.parseInt(w[1]));
            case "glyphs": return font(w[1])[0];
            case "fontimage": return font(w[1])[1];
            case "tune": return tune(w);
            case "noise": return noise(Integer.parseInt(w[1]));
            case "outlines": return outlines();
            case "sheet": return sheet(w[1], w[2]);
            case "frames": return frameTable(w[1]);
            case "objects": return objects();
            case "positions": return positions();
            case "roads": return roads(w);
            case "circuit": return circuit(tracks.get(Integer.parseInt(w[1])));
            // A zero-length entry still takes a slot in the count and the length table.
            case "empty": return new byte[0];
            default: throw new IllegalArgumentException("unknown entry kind: " + w[0]);
        }
    }

    // ---- images ----

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(img, "png", o);
        return o.toByteArray();
    }

    /** A one-colour opaque placeholder image. */
    static byte[] png(int w, int h, String hex) throws IOException {
        // TYPE_INT_RGB has no alpha channel, so the image is fully opaque.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Integer.parseInt(hex, 16)));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return png(img);
    }

    /** Road textures: 8 images of 64x16, each preceded by its int32 byte length. */
    static byte[] roads(String[] w) throws IOException {
        Out o = new Out();
        // One image per word after the kind. Each length prefix lets a reader split the images
        // apart.
        for (int k = 1; k < w.length; k++) {
            byte[] p = png(64, 16, w[k]);
            o.i32(p.length).bytes(p);
        }
        return o.toByteArray();
    }

    // ---- overlays: frames are laid out one row per state, left to right ----

    static void readFrames() throws IOException {
        List<int[]> states = null;
        for (String line : lines("frames.txt")) {
            if (line.startsWith("[")) {
                states = new ArrayList<>();
                frames.put(line.substring(1, line.length() - 1), states);
            } else {
                // A state line before any header would find states null, so frames.txt must open
                // with a header.
                states.add(Arrays.stream(line.split("\\s+")).mapToInt(Integer::parseInt).toArray());
            }
        }
    }

    static byte[] sheet(String name, String hex) throws IOException {
        int w = 0, h = 0;
        for (int[] s : frames.get(name)) {
            // Width is the widest row (frame count times frame width) and height the sum of the
            // row heights. States {3,16,20} and {2,24,10} give 48 x 30.
            w = Math.max(w, s[0] * s[1]);
            h += s[2];
        }
        return png(w, h, hex);
    }

    static byte[] frameTable(String name) {
        List<int[]> states = frames.get(name);
        // Layout: state count, then per state its frame count and, per frame, x and y as 16-bit
        // values and width, height and hot spot as bytes.
        Out o = new Out().b(states.size());
        int y = 0;
        for (int[] s : states) {
            o.b(s[0]);
            // Frame f sits at x = f * width within its row, so the third frame of a 16-wide state
            // starts at x 32.
            for (int f = 0; f < s[0]; f++) o.s16(f * s[1]).s16(y).b(s[1]).b(s[2]).b(s[3]).b(s[4]);
            // Rows stack in list order, matching the height that sheet adds up.
            y += s[2];
        }
        return o.toByteArray();
    }

    // ---- fonts: white glyphs, antialiasing off, on a transparent background, in one row ----

    static Map<String, byte[][]> fontCache = new HashMap<>();

    /** Returns {glyph table, font image PNG} for a font defined in archives.txt. */
    static byte[][] font(String name) throws Exception {
        // Glyphs and fontimage lines for one font share a single rendering, so the table offsets
        // always match the image.
        if (fontCache.containsKey(name)) return fontCache.get(name);
        String[] f = fonts.get(name); // font NAME FILE SIZE LINEHEIGHT BASELINE
        float size = Float.parseFloat(f[3]);
        int h = Integer.parseInt(f[4]), base = Integer.parseInt(f[5]);
        Font font;
        try {
            font = Font.createFont(Font.TRUETYPE_FONT, new File(FONT_DIR + f[2])).deriveFont(size);
        } catch (Exception e) {
            // If the file cannot be loaded, the logical SansSerif bold face is used at the rounded
            // size. The table and the image still agree, since both come from this one font.
            font = new Font("SansSerif", Font.BOLD, Math.round(size));
        }
        // Find each glyph's ink columns by drawing it alone at x = 16.
        int[] left = new int[95], width = new int[95];
        // The 95 characters are codes 32 to 126, printable ASCII.
        for (int c = 0; c < 95; c++) {
            // Drawing at x = 16 keeps ink from a negative left bearing of up to 16 px inside the
            // 64 px scratch image. Ink past column 63 is not counted.
            BufferedImage scratch = new BufferedImage(64, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = textGraphics(scratch, font);
            g.drawString(String.valueOf((char) (32 + c)), 16, base);
            int min = 64, max = -1;
            for (int x = 0; x < 64; x++)
                for (int y = 0; y < h; y++)
                    if ((scratch.getRGB(x, y) >>> 24) != 0) { min = Math.min(min, x); max = Math.max(max, x); }
            // blank: half the height wide, so the HUD's space-padded labels ("POS    /23") leave
            // room for the numbers the game draws into them
            if (max < 0) { left[c] = 16; width[c] = h / 2; }
            else { left[c] = min; width[c] = max - min + 1; }
            g.dispose();
        }
        int total = 0;
        // Each glyph cell is its ink width plus a 1 px gap.
        for (int c = 0; c < 95; c++) total += width[c] + 1;
        BufferedImage img = new BufferedImage(total, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = textGraphics(img, font);
        // Header: line height, first character code 32, glyph count 95. A line height above 255
        // makes b() throw.
        Out table = new Out().b(h).b(32).b(95);
        int x = 0;
        for (int c = 0; c < 95; c++) {
            // The draw origin is shifted so the first ink column lands exactly at x: with left 18
            // and x 40 the glyph is drawn at 38.
            g.drawString(String.valueOf((char) (32 + c)), x + 16 - left[c], base);
            table.s16(x).b(width[c] + 1);  // advance includes 1 px spacing
            x += width[c] + 1;
        }
        g.dispose();
        byte[][] result = {table.toByteArray(), png(img)};
        fontCache.put(name, result);
        return result;
    }

    static Graphics2D textGraphics(BufferedImage img, Font font) {
        Graphics2D g = img.createGraphics();
        // Antialiasing off leaves every pixel either fully drawn or transparent, so the alpha test
        // above finds exact ink columns.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        g.setColor(Color.WHITE);
        return g;
    }

    // ---- strings: DataOutputStream, big-endian ----

    /** strings.txt: "index text" per line (one space after the index); unlisted indices are "". */
    static String[] readStrings(int count) throws IOException {
        String[] s = new String[count];
        Arrays.fill(s, "");
        for (String line : Files.readAllLines(data.resolve("strings.txt"))) {
            // Reads raw lines rather than lines(), so a '#' inside a text is kept; only lines
            // starting with '#' are skipped.
            if (line.isBlank() || line.startsWith("#")) continue;
            int sp = line.indexOf(' ');
            String text = sp < 0 ? "" : line.substring(sp + 1);
            for (char c : text.toCharArray())
                if (c < 32 || c > 126) throw new IllegalArgumentException("non-ASCII in: " + line);
            // An index outside 0..count-1 throws. If an index is listed twice, the later line
            // wins.
            s[Integer.parseInt(sp < 0 ? line : line.substring(0, sp))] = text;
        }
        return s;
    }

    static byte[] stringsEntry(int count) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        // Big-endian count, then each string with writeUTF's 2-byte length prefix.
        o.writeShort(count);
        for (String s : readStrings(count)) o.writeUTF(s);
        return bytes.toByteArray();
    }

    // ---- sounds: 8 kHz, 8-bit unsigned, mono PCM WAV ----

    static byte[] wav(byte[] pcm) {
        Out o = new Out();
        // The RIFF size is 36 plus the data: 4 bytes for "WAVE", 24 for the fmt chunk and 8 for
        // the data chunk header.
        o.bytes("RIFF".getBytes()).i32(36 + pcm.length).bytes("WAVEfmt ".getBytes());
        // fmt chunk of 16 bytes: PCM format 1, one channel, 8000 Hz, 8000 bytes per second, block
        // align 1, 8 bits per sample.
        o.i32(16).s16(1).s16(1).i32(8000).i32(8000).s16(1).s16(8);
        return o.bytes("data".getBytes()).i32(pcm.length).bytes(pcm).toByteArray();
    }

    /** tune MS F1 F2 ...: square-wave notes of MS milliseconds each (frequency 0 = rest). */
    static byte[] tune(String[] w) {
        // 8 samples per millisecond at 8 kHz: 250 ms gives 2000 samples per note.
        int noteLen = Integer.parseInt(w[1]) * 8;
        byte[] pcm = new byte[noteLen * (w.length - 2)];
        for (int n = 2; n < w.length; n++) {
            int freq = Integer.parseInt(w[n]);
            for (int i = 0; i < noteLen; i++) {
                // Ramps over the first and last 80 samples (10 ms). Notes shorter than 160 samples
                // never reach full level.
                int fade = Math.min(Math.min(i, noteLen - i), 80);   // soft note edges, no clicks
                // i * freq * 2 / 8000 counts half periods, so at 1000 Hz samples 0 to 3 are high
                // and 4 to 7 low. The level swings up to 36 around the 128 midpoint, and a rest
                // stays at 128.
                int level = freq == 0 ? 0 : ((i * freq * 2 / 8000) % 2 == 0 ? 1 : -1) * 36 * fade / 80;
                pcm[(n - 2) * noteLen + i] = (byte) (128 + level);
            }
        }
        return wav(pcm);
    }

    /** noise MS: a decaying noise burst. */
    static byte[] noise(int ms) {
        // The fixed seed makes every run produce identical bytes.
        Random r = new Random(1);
        byte[] pcm = new byte[ms * 8];
        // Random amplitude of -100..100, scaled down linearly by the fraction of samples left, so
        // the burst fades to near silence.
        for (int i = 0; i < pcm.length; i++)
            pcm[i] = (byte) (128 + (r.nextInt(201) - 100) * (pcm.length - i) / pcm.length);
        return wav(pcm);
    }

    // ---- objects and ground positions ----

    static byte[] objects() throws IOException {
        List<Out> shapes = new ArrayList<>();
        List<Integer> ints = new ArrayList<>(), parts = new ArrayList<>();
        Out body = null;
        for (String line : lines("objects.txt")) {
            String[] w = line.split("\\s+");
            if (w[0].equals("shape")) {
                // A shape line must come before its first part line, since parts are written to
                // body.
                shapes.add(body = new Out());
                // The counter starts at 1 and grows by 2 + n per part. It is written before the
                // shape's bytes and must stay at most 250.
                ints.add(1);
                parts.add(0);
                continue;
            }
            // An unknown word gives -1, and the array lookup on the next line then throws.
            int type = List.of("tri", "rect", "line", "sprite").indexOf(w[0]);
            int n = new int[] {9, 5, 6, 3}[type];
            if (w.length != n + 2) throw new IllegalArgumentException("wrong value count: " + line);
            body.b(type);
            // A sprite writes its number and two zero bytes where other kinds write a BGR colour.
            // A zero byte then pads each case to four bytes.
            if (type == 3) body.b(Integer.parseInt(w[1])).b(0).b(0); else body.bgr(w[1]);
            body.b(0);
            for (int k = 0; k < n; k++) body.s16(Integer.parseInt(w[2 + k]));
            int last = shapes.size() - 1;
            ints.set(last, ints.get(last) + 2 + n);
            parts.set(last, parts.get(last) + 1);
        }
        Out o = new Out().b(shapes.size());
        for (int i = 0; i < shapes.size(); i++) {
            if (ints.get(i) > 250) throw new IllegalArgumentException("shape " + i + " too big");
            o.b(ints.get(i)).b(parts.get(i)).bytes(shapes.get(i).toByteArray());
        }
        return o.toByteArray();
    }

    /** positions.txt: "type RRGGBB" per line. */
    static byte[] positions() throws IOException {
        List<String> list = lines("positions.txt");
        Out o = new Out().b(list.size());
        for (String line : list) {
            String[] w = line.split("\\s+");
            // Five bytes per line: type, colour as BGR, zero padding.
            o.b(Integer.parseInt(w[0])).bgr(w[1]).b(0);
        }
        return o.toByteArray();
    }

    // ---- circuits ----

    /**
     * tracks.txt, one line per track: settings (objects=, every=, ground=) then pieces:
     * sN straight, rN/A right bend, lN/A left bend of N segments turning A degrees in total,
     * each optionally followed by ":LR" edge letters (n none, k kerb, g gravel, w wall).
     */
    static void readTracks() throws IOException {
        for (String line : lines("tracks.txt")) {
            Track t = new Track();
            // With the defaults, a track with a segment at index every or beyond needs objects=,
            // and one longer than 4 segments needs ground=, or the modulo by a zero length throws.
            int[] objs = {}, ground = {};
            int every = 4;
            for (String tok : line.split("\\s+")) {
                if (tok.contains("=")) {
                    String[] kv = tok.split("=");
                    // "-" becomes 255, the value segments use for no object or position.
                    int[] v = Arrays.stream(kv[1].split(",")).mapToInt(s -> s.equals("-") ? 255 : Integer.parseInt(s)).toArray();
                    if (kv[0].equals("objects")) objs = v;
                    else if (kv[0].equals("ground")) ground = v;
                    else every = v[0];
                    continue;
                }
                String[] pe = tok.split(":");
                char kind = pe[0].charAt(0);
                String[] nv = pe[0].substring(1).split("/");
                int n = Integer.parseInt(nv[0]);
                // Left bends turn negative: "l6/9" gives -9.
                int angle = kind == 's' ? 0 : Integer.parseInt(nv[1]) * (kind == 'l' ? -1 : 1);
                // Default edges: gravel on both sides of straights, kerb on the inner side of
                // bends.
                String edges = pe.length > 1 ? pe[1] : kind == 's' ? "gg" : kind == 'r' ? "gk" : "kg";
                for (int i = 0; i < n; i++) {
                    // error diffusion: the running total follows angle * (i + 1) / n
                    int curve = Math.round(angle * (i + 1) / (float) n) - Math.round(angle * i / (float) n);
                    // The object and position start as 255 and are filled in by the pass below.
                    t.segs.add(new int[] {curve, "nkgw".indexOf(edges.charAt(0)), "nkgw".indexOf(edges.charAt(1)), 255, 255});
                }
            }
            int sum = 0;
            for (int i = 0; i < t.segs.size(); i++) {
                int[] s = t.segs.get(i);
                // Each segment must stay within -3..3, the range raw() maps.
                if (Math.abs(s[0]) > 3) throw new IllegalArgumentException("bend too sharp: " + line);
                sum += s[0];
                // Segment 0 always gets object 0, and every every-th segment cycles through objs.
                // With every 4 and objs {5,7}, segment 4 gets 7 and segment 8 gets 5.
                s[3] = i == 0 ? 0 : i % every == 0 ? objs[(i / every) % objs.length] : 255;
                // The ground index advances once per two segments: segments 4 and 5 use ground[2 %
                // length], 6 and 7 use ground[3 % length].
                s[4] = i < 4 ? 0 : ground[(i / 2) % ground.length];   // segments 0..3: start area
            }
            // The net turn must be exactly one full loop, in either direction.
            if (Math.abs(sum) != 360) throw new IllegalArgumentException("curves sum to " + sum + ": " + line);
            tracks.add(t);
        }
    }

    /** curveRaw for a quantized curve: (raw * 170) >> 8 gives back -3..3. */
    static int raw(int curve) {
        // Shifting rounds toward minus infinity: -4 * 170 = -680 and -680 >> 8 = -3, while 5 * 170
        // = 850 and 850 >> 8 = 3.
        return new int[] {-4, -2, -1, 0, 2, 4, 5}[curve + 3];
    }

    static byte[] circuit(Track t) {
        // The segment count is a single byte, so a track longer than 255 segments makes b() throw.
        Out o = new Out().b(t.segs.size());
        for (int[] s : t.segs)
            o.b(raw(s[0])).b(0).b(0).b(s[3]).b(s[4]).b(s[1]).b(EDGE_POS[s[1]]).b(s[2]).b(EDGE_POS[s[2]]);
        return o.toByteArray();
    }

    /** Track outlines for the menu map: one point per segment, scaled into 0..106 x 0..38. */
    static byte[] outlines() {
        Out o = new Out();
        for (Track t : tracks) {
            int n = t.segs.size();
            double[] px = new double[n], py = new double[n];
            // The heading h sums the curve degrees. Each segment advances one unit along it, and z
            // is negated so increasing z maps to a smaller y.
            double h = 0, x = 0, z = 0;
            for (int i = 0; i < n; i++) {
                h += t.segs.get(i)[0];
                x += Math.sin(Math.toRadians(h));
                z += Math.cos(Math.toRadians(h));
                px[i] = x;
                py[i] = -z;
            }
            // Per track: the point count as int32, then all x bytes, then all y bytes.
            o.i32(n);
            for (int v : scale(px, 106)) o.b(v);
            for (int v : scale(py, 38)) o.b(v);
        }
        return o.toByteArray();
    }

    static int[] scale(double[] v, int size) {
        double min = Arrays.stream(v).min().getAsDouble(), max = Arrays.stream(v).max().getAsDouble();
        // The minimum maps to 0 and the maximum to size: values 2..12 with size 106 send 7 to 53.
        // If all values are equal, 0 / 0 gives NaN, which Math.round turns into 0.
        return Arrays.stream(v).mapToInt(a -> (int) Math.round((a - min) * size / (max - min))).toArray();
    }
}
