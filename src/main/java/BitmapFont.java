import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Text drawn from a font image: one row of glyphs, with a glyph table giving the line height, the
 * first character and each glyph's left edge and advance width. Anchors: 0 left, 1 centre and 2
 * right of x; adding 4 puts the text's bottom at y instead of its top.
 */
public final class BitmapFont {
    public int lineHeight;
    /** The y below the last line drawWrapped or drawLines drew. */
    public int lastY;
    private Image image;
    private int firstChar;
    private int[] glyphX;
    private int[] glyphWidth;

    /** Reads the glyph table and keeps the image; the first two arguments are not used. */
    public void load(Object unused1, Object unused2, InputStream glyphs, Image image) {
        this.image = image;
        this.lineHeight = DataReader.readShort(glyphs);
        this.firstChar = DataReader.readShort(glyphs);
        int count = DataReader.readShort(glyphs);
        this.glyphX = new int[count];
        this.glyphWidth = new int[count];
        for (int index = 0; index < count; ++index) {
            // Two bytes, low first: 0x2C then 0x01 give x 300, so the font image can be wider than
            // 255 pixels.
            this.glyphX[index] = DataReader.readShort(glyphs) | DataReader.readShort(glyphs) << 8;
            this.glyphWidth[index] = DataReader.readShort(glyphs);
        }
    }

    /** Glyph number of a character; characters the font lacks are drawn as a space. */
    private int glyph(char c) {
        int index = c - this.firstChar;
        return index >= 0 && index < this.glyphX.length ? index : 0;
    }

    private int width(String text) {
        int width = 0;
        for (int index = 0; index < text.length(); ++index) {
            width += this.glyphWidth[this.glyph(text.charAt(index))];
        }
        return width;
    }

    public void draw(Graphics g, String text, int x, int y, int anchor) {
        // Only the low two bits pick the alignment, and 3 counts as left. Centring halves with
        // integer division: a 15-pixel text starts 7 left of x.
        if ((anchor & 3) == 1) {
            x -= this.width(text) / 2;
        } else if ((anchor & 3) == 2) {
            x -= this.width(text);
        }
        // Moves up one line height whatever the text; it does not account for several lines.
        if ((anchor & 4) != 0) {
            y -= this.lineHeight;
        }
        for (int index = 0; index < text.length(); ++index) {
            int glyph = this.glyph(text.charAt(index));
            g.drawRegion(this.image, this.glyphX[glyph], 0, this.glyphWidth[glyph], this.lineHeight, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
            x += this.glyphWidth[glyph];
        }
    }

    /**
     * Splits text into lines no wider than width. The newline character always breaks; otherwise a
     * line breaks after its last break character, a space being dropped at the break, and a word
     * too long for a line is cut.
     */
    public String[] wrap(String text, int width, String breakChars, char newline) {
        Vector lines = new Vector();
        int start = 0;
        // Using <= gives one empty line for empty text, and an empty last line when the text ends
        // with the newline character.
        while (start <= text.length()) {
            int end = text.indexOf(newline, start);
            if (end < 0) {
                end = text.length();
            }
            int lineStart = start;
            int breakAt = -1;
            int lineWidth = 0;
            for (int index = start; index < end; ++index) {
                char c = text.charAt(index);
                lineWidth += this.glyphWidth[this.glyph(c)];
                // A line always keeps at least one character, so a glyph wider than width gets a
                // line of its own rather than an empty line before it.
                if (lineWidth > width && index > lineStart) {
                    int cut = breakAt >= 0 ? breakAt : index;
                    lines.addElement(text.substring(lineStart, cut));
                    // A space at the cut is skipped so the next line does not start with it; other
                    // break characters stay at the end of the earlier line.
                    lineStart = cut < text.length() && text.charAt(cut) == ' ' ? cut + 1 : cut;
                    breakAt = -1;
                    // Characters between the cut and this one move to the new line, so its width
                    // is counted again.
                    lineWidth = this.width(text.substring(lineStart, index + 1));
                }
                // Skips the space just dropped at a cut, so it cannot become the next break.
                if (breakChars.indexOf(c) >= 0 && index >= lineStart) {
                    breakAt = c == ' ' ? index : index + 1;
                }
            }
            lines.addElement(text.substring(lineStart, end));
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public void drawLines(Graphics g, String[] lines, int x, int y, int lineHeight, int anchor) {
        for (int index = 0; index < lines.length; ++index) {
            this.draw(g, lines[index], x, y + index * lineHeight, anchor);
        }
        // Uses the given line height, not the font's: 3 lines from y 40 at 12 give 76.
        this.lastY = y + lines.length * lineHeight;
    }

    public void drawWrapped(Graphics g, String text, int x, int y, int width, int lineHeight, String breakChars, char newline, int anchor) {
        this.drawLines(g, this.wrap(text, width, breakChars, newline), x, y, lineHeight, anchor);
    }
}
