import javax.microedition.lcdui.Graphics;

/**
 * An input item: in mode 1 a text field typed with the number keys by multi-tap, as a phone
 * does ('#' switches capitals, Right ends a letter early, Clear or Left deletes); in mode 2 a
 * picker of the numbers 0 .. maxLength-1 (Up/Left and Down/Right step, the number keys type the
 * number). A label is drawn above the field, which shows rows lines of the entry font.
 */
public class SubMenu {

    /**
     * Indexed by the digit key; each string is that key's multi-tap cycle, ending with the digit
     * itself.
     */
    private static final String keyChars[] = {
        " 0", ".,?!'\"1-()@/:_", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"
    };
    /** A second press of the same key within this time changes the letter just typed. */
    private static final int TAP_MILLIS = 1000;

    private GameApp owner;
    private int mode, maxLength, width, rows;
    private String label;
    private int labelFont, entryFont;
    private boolean framed;
    private int borderColor, cursorColor, rowStyle, labelStyle, selectedStyle, barColor;
    private StringBuffer text;
    private int selected;
    private boolean capitals;
    private int lastKey;
    private int taps;
    private long lastTime;

    public SubMenu(GameApp owner) {
        this.owner = owner;
    }

    /** Empties the field and the picker. */
    public void init() {
        text = new StringBuffer();
        selected = 0;
        capitals = false;
        lastKey = -1;
    }

    /**
     * mode 1 text (maxLength characters) or 2 picker (maxLength numbers); width in pixels; label
     * drawn above in labelFont; the entry in entryFont, rows lines high; framed draws a border.
     * The last flag is not used by either form.
     */
    public void setup(int mode, int maxLength, int width, String label, int labelFont, int entryFont,
            int rows, boolean framed, boolean unused) {
        this.mode = mode;
        this.maxLength = maxLength;
        this.width = width;
        this.label = label;
        this.labelFont = labelFont;
        this.entryFont = entryFont;
        this.rows = rows;
        this.framed = framed;
    }

    /**
     * Border and cursor colours; font styles of the rows, the label and the selected row (or the
     * focused text); colour of the bar behind the selected picker row.
     */
    public void setColors(int borderColor, int cursorColor, int rowStyle, int labelStyle, int selectedStyle,
            int barColor) {
        this.borderColor = borderColor;
        this.cursorColor = cursorColor;
        this.rowStyle = rowStyle;
        this.labelStyle = labelStyle;
        this.selectedStyle = selectedStyle;
        this.barColor = barColor;
    }

    public int getWidth() {
        return width;
    }

    /** The text typed (mode 1) or the number picked as an Integer (mode 2). */
    public Object getValue() {
        if (mode == 2) {
            return new Integer(selected);
        }
        return text.toString();
    }

    public int getSelectedId() {
        return selected;
    }

    /** Reads this frame's key presses. */
    public void tick() {
        int keys = owner.pressedKeys;
        long now = System.currentTimeMillis();
        int digit = -1;
        // Counts down so that, with several digits pressed in one frame, the lowest wins.
        for (int i = 9; i >= 0; i--) {
            if ((keys & (1 << i)) != 0) {
                digit = i;
            }
        }
        if (mode == 2) {
            if ((keys & 0x12000) != 0) {
                // Adding maxLength - 1 instead of subtracting 1 keeps the value non-negative, so 0
                // wraps to maxLength - 1.
                selected = (selected + maxLength - 1) % maxLength;
            } else if ((keys & 0xc000) != 0) {
                selected = (selected + 1) % maxLength;
            } else if (digit >= 0) {
                // Digits typed in a row build the number; one that would pass the end starts anew.
                if (now - lastTime < TAP_MILLIS && selected * 10 + digit < maxLength) {
                    selected = selected * 10 + digit;
                } else if (digit < maxLength) {
                    selected = digit;
                }
                lastTime = now;
            } else if ((keys & 0x200000) != 0) {
                // Drops the last digit, 149 becomes 14.
                selected /= 10;
            }
            return;
        }
        if (digit >= 0) {
            // lastKey is a digit only right after a letter was appended, so text is never empty
            // here; the repeat replaces that letter, so it is allowed even at maxLength.
            if (digit == lastKey && now - lastTime < TAP_MILLIS) {
                taps++;
                text.setLength(text.length() - 1);
            } else if (text.length() < maxLength) {
                taps = 0;
            } else {
                // A new letter with the field full is ignored.
                return;
            }
            // For "abc2", taps 0..3 give a, b, c, 2 and tap 4 wraps to a.
            char c = keyChars[digit].charAt(taps % keyChars[digit].length());
            text.append(capitals ? Character.toUpperCase(c) : c);
            lastKey = digit;
            lastTime = now;
        } else if ((keys & 0x800) != 0) {
            capitals = !capitals;
            // Resetting lastKey makes the next press of the same key start a new letter.
            lastKey = -1;
        } else if ((keys & 0x4000) != 0) {
            lastKey = -1;
        } else if ((keys & 0x210000) != 0) {
            if (text.length() > 0) {
                text.setLength(text.length() - 1);
            }
            lastKey = -1;
        }
    }

    /** Draws the item at x, y and returns the height it takes. */
    public int paint(Graphics g, int x, int y, boolean focused) {
        int height = 0;
        if (label != null && label.length() > 0) {
            GameApp.selectFont(labelFont);
            GameApp.applyFontStyleStatic(labelStyle);
            GameApp.drawTextAligned(g, label, x, y, Graphics.TOP | Graphics.LEFT, false);
            height = GameApp.getFontHeight(labelFont);
        }
        int rowHeight = GameApp.getFontHeight(entryFont);
        int top = y + height;
        // 2 pixels of margin above and below the rows: 3 rows of 12 pixels give 40.
        int boxHeight = rows * rowHeight + 4;
        // Saved so the clip can be restored at the end, since clipRect only narrows it.
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        if (framed) {
            g.setColor(borderColor);
            g.drawRect(x, top, width - 1, boxHeight - 1);
        }
        g.clipRect(x + 1, top + 1, width - 2, boxHeight - 2);
        GameApp.selectFont(entryFont);
        if (mode == 2) {
            // A window of rows numbers that holds the selected one.
            int first = selected - (rows >> 1);
            // Clamped at the end before at 0, so with fewer numbers than rows the window starts at
            // 0.
            if (first > maxLength - rows) {
                first = maxLength - rows;
            }
            if (first < 0) {
                first = 0;
            }
            for (int i = 0; i < rows && first + i < maxLength; i++) {
                int rowY = top + 2 + i * rowHeight;
                if (first + i == selected) {
                    g.setColor(barColor);
                    g.fillRect(x + 2, rowY, width - 4, rowHeight);
                }
                GameApp.applyFontStyleStatic(first + i == selected ? selectedStyle : rowStyle);
                GameApp.drawTextAligned(g, String.valueOf(first + i), x + (width >> 1), rowY,
                        Graphics.TOP | Graphics.HCENTER, false);
            }
        } else {
            // The text is broken into lines that fit; the last rows of them are shown.
            String value = text.toString();
            int lineCount = 0;
            // At most one line per character; lineStarts[0] stays 0.
            int lineStarts[] = new int[value.length() + 1];
            for (int i = 0; i < value.length(); i++) {
                // A line's first character always stays on it, so even a character wider than the
                // field moves the break on.
                if (i == lineStarts[lineCount]
                        || GameApp.getStringWidth(entryFont, value.substring(lineStarts[lineCount], i + 1)) <= width - 8) {
                    continue;
                }
                lineStarts[++lineCount] = i;
            }
            int firstLine = lineCount - rows + 1 < 0 ? 0 : lineCount - rows + 1;
            GameApp.applyFontStyleStatic(focused ? selectedStyle : rowStyle);
            int endX = x + 3;
            for (int i = firstLine; i <= lineCount; i++) {
                String line = value.substring(lineStarts[i], i < lineCount ? lineStarts[i + 1] : value.length());
                GameApp.drawTextAligned(g, line, x + 3, top + 2 + (i - firstLine) * rowHeight,
                        Graphics.TOP | Graphics.LEFT, false);
                // Left at the end of the last line for the cursor.
                endX = x + 3 + GameApp.getStringWidth(entryFont, line);
            }
            // Blinks: bit 0x200 of the clock flips every 512 ms.
            if (focused && (System.currentTimeMillis() & 0x200) == 0) {
                g.setColor(cursorColor);
                g.fillRect(endX, top + 2 + (lineCount - firstLine) * rowHeight + 2, 2, rowHeight - 4);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
        return height + boxHeight;
    }
}
