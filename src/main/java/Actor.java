import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A game font. No font file is read: glyphs are measured and drawn with the phone's own Font, a
 * size per font name (/fsmall small, /facme medium, /fsqlr large), in the colour pair setStyle
 * picks from the table given to the constructor: the first colour fills the glyph and the second
 * outlines it one pixel round. A glyph cell is the glyph with its outline, one more pixel on
 * its right and two above and below; charSpacing is added to every cell's width and lineSpacing
 * to every line's height.
 */
public class Actor {

    /**
     * Added to every character's advance, including the last one of a string, so stringWidth and
     * clip count it too.
     */
    int charSpacing = 0;
    int lineSpacing = 0;
    private Font font;
    private int colorPairs[][];
    private int fillColor, outlineColor;

    public Actor(String name, int colorPairs[][]) {
        // Any name but /fsmall and /fsqlr, /facme included, gets the medium size.
        int size = Font.SIZE_MEDIUM;
        if (name.equals("/fsmall")) {
            size = Font.SIZE_SMALL;
        } else if (name.equals("/fsqlr")) {
            size = Font.SIZE_LARGE;
        }
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, size);
        this.colorPairs = colorPairs;
        setStyle(0);
    }

    /** Picks the colour pair {fill, outline} at index style. */
    public void setStyle(int style) {
        fillColor = colorPairs[style][0];
        outlineColor = colorPairs[style][1];
    }

    /** The height of a glyph cell. */
    public int getHeight() {
        // Two pixels above and two below the glyph hold the outline, so a 13-pixel font gives 17.
        return font.getHeight() + 4;
    }

    /** The advance of one character: its cell plus charSpacing. */
    public int charWidth(char c) {
        // One pixel of outline on each side and one gap make the 3. A 6-pixel glyph with
        // charSpacing 1 advances 10.
        return font.charWidth(c) + 3 + charSpacing;
    }

    /**
     * The sum of the advances, so the spacing after the last character is counted. Empty text is
     * 0.
     */
    public int stringWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += charWidth(text.charAt(i));
        }
        return width;
    }

    /**
     * Returns text when it fits in maxWidth, otherwise its longest start that fits with suffix
     * appended, followed by suffix.
     */
    public String clip(String text, int maxWidth, String suffix) {
        if (stringWidth(text) <= maxWidth) {
            return text;
        }
        int end = text.length();
        int width = stringWidth(suffix);
        // Each step measures the whole start again. When not even the suffix fits, end reaches 0
        // and the suffix alone comes back, wider than maxWidth.
        while (end > 0 && stringWidth(text.substring(0, end)) + width > maxWidth) {
            end--;
        }
        return text.substring(0, end) + suffix;
    }

    /**
     * Draws text at the anchor point (Graphics anchors, VCENTER included). With wrap the text is
     * wrapped to the screen width; either way '|' and characters below a space break the line.
     */
    public void drawString(Graphics g, String text, int x, int y, int anchor, boolean wrap) {
        drawString(g, text, x, y, wrap ? GameCanvas.screenWidth : 0, anchor, false);
    }

    /**
     * Draws text wrapped to width (0 for no width limit) at the anchor point, clipped to the box
     * it fills. Each line is aligned in the box as the anchor says. Returns the height used in the
     * low 10 bits and the widest line's width above them.
     */
    public int drawString(Graphics g, String text, int x, int y, int width, int anchor, boolean wrap) {
        // Pass 1 narrows the clip to the text box, so the caller's clip is put back at the end.
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        int lineHeight = getHeight() + lineSpacing;
        int lines = 0;
        int widest = 0;
        // First pass measures the block, second pass draws it.
        for (int pass = 0; pass < 2; pass++) {
            // lineSpacing falls between lines, not below the last one.
            int height = lines * lineHeight - (lines > 0 ? lineSpacing : 0);
            // In pass 0 lines is still 0, so only pass 1 uses top. Three lines of 20 with
            // lineSpacing 2 are 58 high, so VCENTER lifts them 29.
            int top = y;
            if ((anchor & Graphics.VCENTER) != 0) {
                top -= height >> 1;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                top -= height;
            }
            if (pass == 1) {
                int left = x;
                if ((anchor & Graphics.HCENTER) != 0) {
                    left -= widest >> 1;
                } else if ((anchor & Graphics.RIGHT) != 0) {
                    left -= widest;
                }
                // clipRect intersects with the current clip, so nothing is drawn outside the
                // caller's clip either.
                g.clipRect(left, top, widest, height);
            }
            lines = 0;
            int start = 0;
            while (start < text.length()) {
                int end = lineEnd(text, start, width);
                // trim drops the space a wrap stops at, and any others at the line's ends, before
                // the line is measured and drawn.
                String line = text.substring(start, end).trim();
                int lineWidth = stringWidth(line);
                if (pass == 0) {
                    if (lineWidth > widest) {
                        widest = lineWidth;
                    }
                } else {
                    int lineX = x;
                    if ((anchor & Graphics.HCENTER) != 0) {
                        lineX -= lineWidth >> 1;
                    } else if ((anchor & Graphics.RIGHT) != 0) {
                        lineX -= lineWidth;
                    }
                    drawLine(g, line, lineX, top + lines * lineHeight);
                }
                lines++;
                start = end;
                // The break character itself is not drawn.
                if (start < text.length() && (text.charAt(start) < ' ' || text.charAt(start) == '|')) {
                    start++;
                }
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
        // The height must stay below 1024 to keep out of the width bits. Width 100 and height 58
        // give 100 << 10 | 58 = 102458.
        return (widest << 10) | (lines * lineHeight - (lines > 0 ? lineSpacing : 0));
    }

    /**
     * Where the line starting at start ends: at a '|' or a character below a space, else at the
     * last space that keeps it within width, else (one long word) at the last character that fits.
     */
    private int lineEnd(String text, int start, int width) {
        int lineWidth = 0;
        int lastSpace = -1;
        for (int i = start; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < ' ' || c == '|') {
                return i;
            }
            lineWidth += charWidth(c);
            // i > start lets a line take one character even when it is wider than width, so the
            // loop always moves on.
            if (width > 0 && lineWidth > width && i > start) {
                // lastSpace > start keeps a line from breaking at its own first character. The
                // space starts the next line, where trim removes it.
                return lastSpace > start ? lastSpace : i;
            }
            if (c == ' ') {
                lastSpace = i;
            }
        }
        return text.length();
    }

    /** Draws one line from its top left corner, outline first, then the fill. */
    private void drawLine(Graphics g, String line, int x, int y) {
        int anchor = Graphics.TOP | Graphics.LEFT;
        g.setColor(outlineColor);
        // The outline passes come first so that the fill covers their middle.
        for (int pass = 0; pass < 5; pass++) {
            if (pass == 4) {
                g.setColor(fillColor);
            }
            // Passes 0-3 draw the glyphs one pixel left, right, up and down; pass 4 in the middle.
            int dx = pass == 0 ? -1 : pass == 1 ? 1 : 0;
            int dy = pass == 2 ? -1 : pass == 3 ? 1 : 0;
            int penX = x;
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                // The +1 and +2 put the glyph inside its cell, so the one-pixel offsets stay
                // within it.
                g.drawChar(c, penX + 1 + dx, y + 2 + dy, anchor);
                penX += charWidth(c);
            }
        }
    }
}
