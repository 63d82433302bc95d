import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameApp extends GameCanvas {

    public Display display;
    Vector messages = new Vector();

    boolean dirty;
    private Vector pendingItems;

    static Renderer assetLoader = new Renderer();
    private static Scene activeView;
    private static Image background;

    public static final String[] PLAYER_NAMES = {"AXEL", "JUDY"};

    Sprite[] sprites;
    SessionState player;
    int scoreSlots;
    int fontScale = 1;
    int[] slotValues;
    int repaintFlag = 1;
    private int animFrame = 0;
    static int frameCount2;

    private int[] keyBuffer = new int[20];
    int visibleCount;
    private int[] sortOrder;
    int scrollOffset;
    private int lineHeight;
    private int pieceX;
    int anchorX2;

    private static int screenState;
    static int currentState = -1;
    private static int resumeState;
    private int pendingMinutes;
    private int animZero;
    private int animOffset;
    int animTicks;
    private int animTarget;

    public static int currentCharacter;
    private int anchorX = -1;
    private int cursorRow = -1;

    private int anchorOriginX;
    private int anchorOriginY;
    private int tileOffsetX;
    private int tileOffsetY;
    private int bonusPoints;
    private int maxRow;
    private int focusX;
    private int focusY;
    private int flashCount;

    private static int levelLow;
    private static int levelHigh;

    private Image backBuffer = null;
    private Image backdrop = null;
    public static int loadedCount;
    private static short[][] glyphData;

    static int[][] nodeTable;

    private void drawList(Graphics g) {
        int yPos = 0;
        drawFrame(g, 0, yPos);
        String title = getText(819);

        selectFont(2);
        applyFontStyle(0);
        // (screenWidth + 20) >> 1 centres text in the span from x = 20 to the right edge.
        drawText(g, title, (screenWidth + 20) >> 1, yPos + 4, 0x11);

        selectFont(1);
        applyFontStyle(2);
        yPos += 34;

        if (!messages.isEmpty()) {
            if (scrollOffset != 0) {
                sprites[5].paintFlags(g, (screenWidth + 20) >> 1, 29, 11, 5120);
            }

            for (int i = scrollOffset; i < scrollOffset + visibleCount && i < messages.size(); i++) {
                String label = (String) messages.elementAt(i);
                drawText(g, label, (screenWidth + 20) >> 1, yPos, 0x11);
                yPos += 10;
            }

            if (scrollOffset + visibleCount < messages.size()) {
                sprites[5].paintFlags(g, (screenWidth + 20) >> 1, yPos + 5, 10, 1024);
            }
        }
    }

    private void drawDetailPanel(Graphics g) {
        String label;
        int yPos = 0;

        drawFrame(g, 0, yPos);
        selectFont(2);
        applyFontStyle(0);
        drawText(g, getText(71), (screenWidth + 20) >> 1, yPos + 4, 0x11);

        selectFont(1);
        applyFontStyle(2);
        yPos += 34;

        // Negative codes index session item names as -1 - code and show -code as a count, so -3
        // uses itemNames[2] with 3. Non-negative codes use text 130 + code.
        int itemIndex = rowHeights[pieceX];

        if (itemIndex < 0) {
            label = super.session.itemNames[-1 - itemIndex];
        } else {
            label = getText(130 + itemIndex);
        }

        int labelW = getStringWidth(1, label);
        drawText(g, label, (screenWidth + 20) >> 1, yPos, 0x11);
        yPos += 9;

        if (itemIndex < 0) {
            label = new StringBuffer().append("(").append(getText(840)).append(-itemIndex).append(")").toString();
        } else {
            label = new StringBuffer().append("(").append(getText(841)).append(")").toString();
        }

        int caloriesW = getStringWidth(1, label);
        drawText(g, label, (screenWidth + 20) >> 1, yPos, 0x11);

        // The arrows sit outside the wider of the two lines.
        labelW = (caloriesW > labelW) ? caloriesW : labelW;

        if (pieceX > 0) {
            sprites[5].paintFlags(g, ((screenWidth + 20 - labelW) >> 1) - 5, 39, 9, 2560);
        }

        if (pieceX < rowHeights.length - 1) {
            sprites[5].paintFlags(g, ((screenWidth + 20 + labelW) >> 1) + 5, 39, 12, 512);
        }

        int descLines = messages.size();

        if (descLines > 0) {
            yPos = 79;

            for (int i = 0; i < descLines; i++) {
                drawText(g, (String) messages.elementAt(i), (screenWidth + 20) >> 1, yPos, 0x11);
                yPos += 10;
            }
        }
    }

    private void drawScheduleGrid(Graphics g) {
        int yPos = 0;
        drawFrame(g, 0, yPos);
        selectFont(2);
        applyFontStyle(0);
        drawText(g, getText(72), (screenWidth + 20) >> 1, yPos + 4, 0x11);
        yPos += 34;

        selectFont(1);
        applyFontStyle(2);

        for (int i = scrollOffset; i < scrollOffset + visibleCount; i++) {
            // Icon depends on rowState: 0, equal to the entry's own number, no greater than its
            // index, or anything else.
            if (player.rowState[i] == 0) {
                sprites[5].paintFlags(g, 7, yPos - 3, 1, 0);
            } else if (player.rowState[i] == i + 1) {
                sprites[5].paintFlags(g, 7, yPos - 3, 17, 0);
            } else if (player.rowState[i] <= i) {
                sprites[5].paintFlags(g, 7, yPos - 3, 18, 0);
            } else {
                sprites[5].paintFlags(g, 7, yPos - 3, 19, 0);
            }

            selectFont(2);
            drawText(g, new StringBuffer().append(i + 1).append(".").toString(), 18, yPos - 3, 0x18);
            selectFont(1);

            drawText(g, player.labels[i], 20, yPos, 0x14);

            yPos += 9;
            String name = player.names[i];

            // Names longer than 20 characters get a 2 px right margin instead of 5.
            if (name.length() > 20) {
                drawText(g, name, screenWidth - 2, yPos, 0x18);
            } else {
                drawText(g, name, screenWidth - 5, yPos, 0x18);
            }

            yPos += 9;
            yPos += 9;
        }

        // Removes the trailing blank line so the down arrow sits under the last entry.
        yPos -= 9;
        if (scrollOffset != 0) {
            sprites[5].paintFlags(g, (screenWidth + 20) >> 1, 34, 11, 5120);
        }

        // The schedule is assumed to hold 10 entries.
        if (scrollOffset < 10 - visibleCount) {
            sprites[5].paintFlags(g, (screenWidth + 20) >> 1, yPos + 5, 10, 1024);
        }
    }

    // Foreground/background colour pairs (ARGB)
    private static int[][] colorPairs = {
        {0xffffffff, 0xffff4040},
        {0xffffffff, 0xff000000},
        {0xff000000, 0xffffd200},
        {0xff000000, 0xff808080},
        {0xff000000, 0xff00ff00},
        {0xff000000, 0xffff4040}
    };

    private void drawOverlay(Graphics g) {
        int yPos = 0;
        drawFrame(g, 0, yPos);

        String label = getText(71);
        if (boxLeft > 0) {
            label = new StringBuffer().append(getText(413)).append(boxLeft).toString();
        }

        selectFont(2);
        applyFontStyle(0);
        drawText(g, label, (screenWidth + 20) >> 1, yPos + 4, 0x11);
        yPos += 21;

        selectFont(1);
        applyFontStyle(2);
        yPos += 4;

        int split = 0;
        int splitType = 0;
        boolean reset = false;

        if (boxTop > boxBottom) {
            sprites[5].paintFlags(g, (screenWidth + 20) >> 1, yPos + 3, 11, 5120);
        }

        int selectorTop = -1;
        int selectorBot = -1;

        for (int i = boxRight; i < 5; i++) {
            int[] counts = player.rowCounts[i];

            if (counts[0] == 0) {
                if (i < 5) {
                    drawText(g, getText(290), (screenWidth + 20) >> 1, yPos, 0x11);
                    split += 9;
                }
            } else {
                if (activeColumn == 0 && counts[1] == 0) {
                    reset = true;
                    applyFontStyle(3);
                }

                drawText(g, player.rowLabel(i), (screenWidth + 20) >> 1, yPos, 0x11);

                if (reset) {
                    reset = false;
                    applyFontStyle(2);
                }

                split += 9;

                // Stops before an icon line would run past y = 100. The counts drawn here must
                // match what moveCursor measures.
                if ((yPos + 9 + 12 > 100) && (counts[1] > 0 || counts[6] > 0)) {
                    break;
                }

                if (counts[1] > 0) {
                    sprites[5].paintFlags(g, 37, yPos + 3 + 9, 1, 0);
                    for (int j = 0; j < counts[1]; j++) {
                        sprites[5].paintFlags(g, 50 + j * 4, yPos + 3 + 9 + 2, 2, 0);
                    }

                    splitType = 1;
                }

                if (counts[6] > 0) {
                    splitType = 1;

                    sprites[5].paintFlags(g, 80, yPos + 3 + 9, 5, 0);
                    for (int k = 0; k < counts[6]; k++) {
                        sprites[5].paintFlags(g, 93 + k * 4, yPos + 3 + 9 + 2, 2, 0);
                    }
                }

                if (splitType != 0) {
                    split += 12;
                    splitType = 0;
                }

                if ((yPos + split + 12 > 100) && (counts[2] > 0 || counts[3] > 0)) {
                    break;
                }

                if (counts[2] > 0) {
                    splitType = 1;

                    sprites[5].paintFlags(g, 37, yPos + 3 + split, 3, 0);
                    for (int m = 0; m < counts[2]; m++) {
                        sprites[5].paintFlags(g, 50 + m * 4, yPos + 3 + split + 2, 2, 0);
                    }
                }

                if (counts[3] > 0) {
                    splitType = 1;

                    sprites[5].paintFlags(g, 80, yPos + 3 + split + 2, 4, 0);
                    for (int n = 0; n < counts[3]; n++) {
                        sprites[5].paintFlags(g, 93 + n * 4, yPos + 3 + split + 2, 2, 0);
                    }
                }

                if (splitType != 0) {
                    split += 12;
                    splitType = 0;
                }

                // Chosen rows get animated markers on both sides.
                for (int p = 0; p < bestScore; p++) {
                    if (choice[p] == i) {
                        sprites[10].paintFlags(g, 24, (yPos + split) - 5, animFrame / 3, 5120);
                        sprites[10].paintFlags(g, screenWidth - 4, (yPos + split) - 5, animFrame / 3, 5120);
                    }
                }
            }

            if (i == boxTop) {
                int opts = split;

                selectorTop = yPos - 1;
                selectorBot = yPos + opts;

                // A single-line entry gets 5 extra px so the selector brackets do not touch.
                if (opts == 9) {
                    selectorBot += 5;
                }
            }

            // round the entry height up to whole text lines
            yPos += (split + 9 - 1) / 9 * 9;
            split = 0;

            // Row 4 is always drawn, even past the 100 px limit.
            if (i != 4 && yPos + 9 > 100) {
                break;
            }
        }

        if (selectorTop != -1) {
            // animationTick cycles 0..6, so the selector brackets pulse inward by 0..3 px.
            int flash = (animationTick) >> 1;

            sprites[15].paintFlags(g, flash + 24, selectorTop, 0, 0);
            sprites[15].paintFlags(g, (screenWidth - 4) - flash, selectorBot, 1, 0);
        }

        if (boxExtra > boxTop) {
            if (split > 0) {
                yPos += (split + 9 - 1) / 9 * 9;
            }
            sprites[5].paintFlags(g, (screenWidth + 20) >> 1, yPos + 2 + 3, 10, 1024);
        }
    }

    public static int[] choice = new int[5];
    private int activeColumn;
    private int boxLeft;
    public static int bestScore;
    private int boxTop;
    private int boxRight;
    private int boxBottom;
    private int boxExtra;
    private int animationTick = 0;
    private boolean actionFailed;
    private boolean flagActive;
    private int[] rowHeights;
    private int[] columnHeights = null;
    private String message = null;

    final void drawFrame(Graphics g, int x, int y) {
        Sprite s;

        s = sprites[21];
        s.paint(g, x, y, 0);
    }

    private void handleInput() {
        animationTick++;

        if (animationTick > 6) {
            animationTick = 0;
        }

        // The flag set by the last pick is acted on one call later, so that pick is drawn once
        // before the state changes. Targets of 1000 and above go through runState.
        if (dirty) {
            dirty = false;

            if (resumeState >= 1000) {
                runState(resumeState);
            } else {
                changeState(resumeState);
            }
        }

        boolean dirty2 = false;

        if ((super.pressedKeys & 0x140000) != 0) {
            if (lineHeight >= 1000) {
                runState(lineHeight);
            } else {
                changeState(lineHeight);
            }
        } else if ((super.pressedKeys & 0x21020) != 0) {
            // When boxLeft is 0 no rows are picked, and confirm leads to state 529 only while
            // connected and flagActive.
            if (boxLeft == 0) {
                if (connected) {
                    if (flagActive) {
                        changeState(529);
                    }
                }
                return;
            } else if (player.rowCounts[boxTop][activeColumn] > 0) {
                // toggle the row: remove it if already chosen, else append it
                for (int i = 0; i < bestScore; i++) {
                    if (choice[i] == boxTop) {
                        // Removing a pick shifts later picks left so the order of choices is kept.
                        System.arraycopy(choice, i + 1, choice, i, bestScore - i);

                        bestScore--;
                        return;
                    }
                }

                choice[bestScore] = boxTop;
                bestScore++;

                if (bestScore >= boxLeft) {
                    dirty = true;
                }
            }
        } else if ((super.pressedKeys & 0x2004) != 0) {
            dirty2 = moveCursor(-1);
        } else if ((super.pressedKeys & 0x8100) != 0) {
            dirty2 = moveCursor(1);
        }

        if (connected && dirty2) {
            if (boxLeft == 0) {
                rowHeights = player.getRowOptions(boxTop);

                boolean showLabel;
                // The label is changed only when the availability of row options flips.
                if ((showLabel = rowHeights != null) != flagActive) {
                    flagActive = showLabel;

                    setPrimaryLabel(flagActive ? 7 : 0);
                }
            }
        }
    }

    /**
     * Steps through rows 0..4 with wraparound, skipping rows whose count in the active column is
     * below boxLeft. It returns false when no other row qualifies.
     */
    private boolean moveCursor(int dir) {
        int newRow = boxTop;

        do {
            if ((newRow += dir) < 0) {
                newRow = 4;
            }

            if (newRow >= 5) {
                newRow = 0;

                if (boxTop == -1) {
                    boxTop = 0;
                    return false;
                }
            }

            if (newRow == boxTop) {
                return false;
            }
        } while (player.rowCounts[newRow][activeColumn] < boxLeft || (boxLeft == 0 && newRow >= 5 && player.rowCounts[newRow][activeColumn] == 0));

        boolean moved = newRow > boxTop;
        boxTop = newRow;

        if (moved) {
            int usedH;

            // scroll down until the selected row fits on screen
            do {
                int split;
                usedH = 25;

                for (int p = boxRight; p <= boxTop; p++) {
                    int[] counts = player.rowCounts[p];

                    if (counts[0] > 0) {
                        split = 9;

                        if (counts[1] > 0 || counts[6] > 0) {
                            split += 12;
                        }

                        if (counts[2] > 0 || counts[3] > 0) {
                            split += 12;
                        }

                        usedH += (split + 9 - 1) / 9 * 9;
                    } else if (p < 5) {
                        usedH += 9;
                    }
                }

                if (usedH > 100) {
                    boxRight++;
                }
            } while (usedH > 100);
        }

        // Moving up pulls the top of the visible window to the cursor.
        if (boxTop < boxRight) {
            boxRight = boxTop;
        }

        return true;
    }

    private void commitTurn() {
        centerOnFocus();

        // centerOnFocus sets actionFailed when the character has just moved to a new node, and
        // then no time is committed.
        if (actionFailed) {
            return;
        }

        animTicks = animTicks + (animOffset + animTarget);
        animTarget = 0;
        player.advanceTime(pendingMinutes + animZero);
        pendingMinutes = 0;
        animOffset = 0;
        animZero = 0;
    }

    /**
     * Entries [3] and [4] of levelTable are the opening and closing hours, and 24 means the node
     * never closes. For example, startHour 9, startMinute 30 and 45 pending minutes give hour 10.
     * Hours past 23 are not wrapped.
     */
    private boolean checkOpenHours() {
        int nodeIdx = nodeTable[currentCharacter][0];
        int openHour = levelTable[nodeIdx][3];
        int closeHour = levelTable[nodeIdx][4];

        int currentHour = player.startMinute + animZero;
        currentHour = currentHour / 60 + player.startHour;

        if (closeHour == 24) {
            closeHour = currentHour + 1;
        }

        if (currentHour < openHour || currentHour >= closeHour) {
            // Remembers the current screen so the closed-notice state can return to it.
            resumeState = screenState;
            runState(1075);
            return true;
        }

        return false;
    }

    /**
     * Sets the top scroll limit (levelLow) and right scroll limit (levelHigh). Preset 0 gives 393
     * and 80. An unknown preset keeps the old values but still subtracts 27 from levelLow again.
     */
    public static void setLayoutPreset(int preset) {
        if (preset == 0) {
            levelLow = 420;
            levelHigh = 80;
        } else if (preset == 1) {
            levelLow = 345;
            levelHigh = 171;
        } else if (preset == 2) {
            levelLow = 173;
            levelHigh = 171;
        } else if (preset == 3) {
            levelLow = 173;
            levelHigh = 343;
        } else if (preset == 4) {
            levelLow = 0;
            levelHigh = 515;
        }

        levelLow -= 27;
    }

    /**
     * 960 units make a full turn and the sign is flipped, so 240 gives -90. The facing argument is
     * not used.
     */
    static int toRotationDegrees(int facing, int value) {
        return -(value * 360 / 960);
    }

    // Redraws the 43px tile backdrop covering the visible map area
    private void shiftMapBuffer(int dx, int dy) {
        // The first call sizes the buffer to cover the screen plus one spare tile in each
        // direction. A 176 px width gives 6 columns, or 258 px. A non-zero dx with dy = 0 then
        // forces one full redraw.
        if (backdrop == null) {
            bonusPoints = (((screenWidth + 43) - 1) / 43) + 1;
            maxRow = (((screenHeight + 43) - 1) / 43) + 1;
            backdrop = Image.createImage(bonusPoints * 43, maxRow * 43);

            dx = bonusPoints + 1;
            dy = 0;
        }

        // Diagonal moves are split into two single-axis passes, and a zero move does nothing.
        if (dx != 0 && dy != 0) {
            shiftMapBuffer(dx, 0);
            shiftMapBuffer(0, dy);

            return;
        } else if (dx == 0 && dy == 0) {
            return;
        }

        Graphics g = backdrop.getGraphics();
        int cols = bonusPoints;
        int rows = maxRow;

        Sprite.setClip(0, 0, bonusPoints * 43, maxRow * 43);

        boolean drawExtras = player.hasTiles || player.hasGhost || player.hasLocked;

        // When any of the three player flags is set, the tiles are replaced by a black fill and
        // unplaced nodes get a marker. Otherwise map rows outside 0..11 and columns outside 0..11
        // draw sprite 7.
        if (drawExtras) {
            g.setColor(0);
            g.fillRect(0, 0, cols * 43, rows * 43);
        } else {
            int row = cursorRow;
            short[] tileRow = null;

            for (int y = 0; y < rows; y++) {
                boolean hasRow;

                if (hasRow = (row >= 0 && row < 12)) {
                    tileRow = glyphData[row];
                }

                for (int x = 0; x < cols; x++) {
                    sprites[6].paint(g, x * 43, y * 43, 0);

                    if (hasRow && (anchorX + x >= 0) && (anchorX + x < 12)) {
                        // A stored tile value of 121 maps to sprite 128, so every value is offset
                        // by +7.
                        int frame = 128 + tileRow[anchorX + x] - 121;

                        sprites[frame].paint(g, x * 43, y * 43, 0);
                    } else {
                        sprites[7].paint(g, x * 43, y * 43, 0);
                    }
                }

                row++;
            }
        }

        int viewTop;
        int viewBottom;
        int viewLeft;
        int viewRight;

        viewTop = (cursorRow * 43);
        viewBottom = ((cursorRow + rows) * 43);
        viewLeft = anchorX * 43;
        viewRight = (anchorX + cols) * 43;

        for (int k = 0; k < sortOrder.length; k++) {
            int nodeIndex = sortOrder[k];
            int nodeY = nodeCenterY(nodeIndex);

            int levelIdx = nodeTable[nodeIndex][0];

            // Entry [1] of levelTable is used as a node's height and [0] as its width. Nodes whose
            // bottom lies above the view are skipped.
            if (viewTop < nodeY + levelTable[levelIdx][1]) {
                int nodeX = nodeCenterX(nodeIndex);

                if (viewRight > nodeX && viewBottom > nodeY && viewLeft < nodeX + levelTable[levelIdx][0]) {
                    sprites[9].paintFlags(g, nodeX - anchorX * 43,
                            nodeY - cursorRow * 43, levelIdx, 0);

                    if (drawExtras && levelIdx != 3 && !player.isPlaced(nodeIndex)) {
                        sprites[5].paintFlags(g,
                                nodeX + (levelTable[levelIdx][0] >> 1) - anchorX * 43,
                                nodeY + levelTable[levelIdx][1] - cursorRow * 43,
                                13, 4096);
                    }
                }
            }

            // nodes are sorted by y, so the rest lie below the view
            if (viewBottom < nodeY) {
                break;
            }
        }

        Sprite.resetClip();
    }

    private void centerOnFocus() {
        anchorOriginX = screenWidth >> 1;
        anchorOriginY = screenHeight >> 1;

        int mapIndex = nodeTable[currentCharacter][0];
        int originX = nodeCenterX(currentCharacter) + (levelTable[mapIndex][0] >> 1);
        int originY = nodeCenterY(currentCharacter) + (levelTable[mapIndex][1] >> 1);

        scrollViewTo(originX, originY);
        focusX = originX;
        focusY = originY;

        // Set to half the node's height.
        flashCount = levelTable[mapIndex][1] >> 1;

        if (player.currentNode != currentCharacter) {
            player.currentNode = currentCharacter;
            actionFailed = true;
        } else {
            actionFailed = false;
        }
    }

    /**
     * Scales stored cell coordinates by 43/85, so 170 becomes 86. The result is drawn as the
     * node's top-left edge.
     */
    private static int nodeCenterX(int i) {
        return (cellX[i] * 43) / 85;
    }

    private static int nodeCenterY(int i) {
        return (cellY[i] * 43) / 85;
    }
    private static short[] cellX;
    private static short[] cellY;

    /**
     * Clamps the camera in this order: left edge to 0, right edge to levelHigh, bottom to 516 less
     * an 8 px margin, and top to levelLow. A later clamp wins, so tx can still come out negative
     * when levelHigh is narrower than the screen.
     */
    private void scrollViewTo(int targetX, int targetY) {
        int tx = targetX - (screenWidth >> 1);
        int ty = targetY - (screenHeight >> 1);
        int originalTx = tx;
        int originalTy = ty;

        if (tx < 0) {
            tx = 0;
        }

        if (tx + screenWidth > levelHigh) {
            tx = levelHigh - screenWidth;
        }

        if (ty + screenHeight - 8 > 516) {
            ty = 516 - screenHeight + 8;
        }

        if (ty < levelLow) {
            ty = levelLow;
        }

        // When a clamp moves the camera, the anchor origin shifts by the same amount so the focus
        // point is drawn off centre instead of jumping.
        anchorOriginX += (originalTx - tx);
        anchorOriginY += (originalTy - ty);

        int oldColumn = anchorX;
        int oldRow = cursorRow;

        if (tx < 0) {
            // Floor division for negative offsets. For example, tx = -10 gives column -1 with a
            // tile offset of -33, while tx = 100 gives column 2 with an offset of -14.
            anchorX = (tx - 43 + 1) / 43;
            tileOffsetX = (-tx % 43) - 43;
        } else {
            anchorX = tx / 43;
            tileOffsetX = -(tx % 43);
        }

        // Every negative ty is treated as exactly one row above the map.
        if (ty < 0) {
            cursorRow = -1;
            tileOffsetY = -ty - 43;
        } else {
            cursorRow = ty / 43;
            tileOffsetY = -(ty % 43);
        }

        // Passes only the change in tile anchor, so the backdrop is redrawn only when the top-left
        // tile changes.
        shiftMapBuffer(anchorX - oldColumn, cursorRow - oldRow);
    }

    public static int currentNodeValue() {
        int mapIndex = nodeTable[currentCharacter][0];
        return levelTable[mapIndex][5];
    }

    public final Image getScreenBuffer() {
        // Updated on every call, but the buffer keeps the size from its first creation.
        loadedCount = screenHeight - 8;

        if (backBuffer == null) {
            backBuffer = Image.createImage(screenWidth, screenHeight);
        }

        return backBuffer;
    }

    /**
     * Flag bit 1 abbreviates large amounts and bit 2 drops the '$'. In "en-GB" and "en-US" the
     * decimal mark is '.' (46) and the group mark is ',' (44); every other language swaps them.
     * For example, 1234567 with no flags gives "$1,234,567", and with bit 1 it gives "$1.23"
     * followed by text 277.
     */
    public final String formatAmount(int value, int dollarsOnly) {
        int tertiary = 46;
        int secondary = 44;

        if (languageCodes[langIndex].compareTo("en-GB") != 0 && languageCodes[langIndex].compareTo("en-US") != 0) {
            tertiary = 44;
            secondary = 46;
        }

        boolean noFormat = false;
        boolean isNegative = false;

        if (value < 0) {
            value = -value;
            isNegative = true;
        }

        StringBuffer result = new StringBuffer();

        if ((dollarsOnly & 1) > 0) {
            if (value >= 1000000) {
                // Keeps two decimals of the millions and truncates the rest, so 1234567 gives a
                // fraction of 23 and 1000000 shows no fraction at all.
                int fraction = (value / 10000) % 100;
                value /= 1000000;

                result = result.append(value);
                if (fraction > 0) {
                    result = result.append((char) tertiary)
                            .append(SessionState.padNumber(fraction, 2));
                }
                result = result.append(getText(277));

                noFormat = true;
            } else if (value >= 10000) {
                int units = (value / 1000);
                result = result.append(units).append(getText(278));
                noFormat = true;
            } else if (value >= 1000 && screenWidth <= 132) {
                int k = value / 1000;
                int r = value % 1000;
                r = r / 100;
                value /= 1000;

                result.append(k);
                result.append((char) tertiary);
                result.append(r);
                result.append(getText(278));
                noFormat = true;
            }
        }

        if (!noFormat) {
            // Groups are inserted right to left, each lower group going through padNumber with
            // width 3, then the top group is inserted without padding.
            while (value > 999) {
                StringBuffer n = result.insert(0, SessionState.padNumber(value % 1000, 3));
                result = n.insert(0, (char) secondary);
                value /= 1000;
            }

            StringBuffer n = result.insert(0, value);
            result = n;
        }

        // The '-' is inserted before the '$', so a negative amount reads "$-…".
        if (isNegative) {
            result = result.insert(0, '-');
        }

        if ((dollarsOnly & 2) == 0) {
            result = result.insert(0, '$');
        }

        return result.toString();
    }

    private static DataInputStream dataStream;

    // little-endian 16-bit value; 0 if reading fails
    private static short readShort2() {
        try {
            short b1 = (short) dataStream.read();
            return (short) (b1 + (short) (dataStream.read() << 8));
        } catch (Exception ex) {
            return 0;
        }
    }

    // little-endian 32-bit value; 0 if reading fails
    private static int readInt2() {
        try {
            int b1 = dataStream.read();
            int b2 = dataStream.read();
            int b3 = dataStream.read();
            int b4 = dataStream.read();
            return (int) ((b1 + (b2 << 8) + (b3 << 16) + (b4 << 24)));
        } catch (Exception ex) {
            return 0;
        }
    }

    private static short[] readShortArray() {
        // The count is a 16-bit value, while each element takes four bytes of which only the low
        // 16 bits are kept. A failed count read yields an empty array.
        short[] a = new short[readShort2()];

        for (int i = 0; i < a.length; i++) {
            a[i] = (short) readInt2();
        }
        return a;
    }

    private static int[] readIntArray() {
        int[] a = new int[readShort2()];

        for (int i = 0; i < a.length; i++) {
            a[i] = readInt2();
        }
        return a;
    }

    private static short[][] readShortMatrix() {
        // Each row carries its own count, so the matrix can be ragged.
        short[][] m = new short[readShort2()][];

        for (int i = 0; i < m.length; i++) {
            m[i] = new short[readShort2()];
            for (int j = 0; j < m[i].length; j++) {
                m[i][j] = (short) readInt2();
            }
        }
        return m;
    }

    private static int[][] readIntMatrix() {
        int[][] m = new int[readShort2()][];

        for (int i = 0; i < m.length; i++) {
            m[i] = new int[readShort2()];
            for (int j = 0; j < m[i].length; j++) {
                m[i][j] = readInt2();
            }
        }
        return m;
    }
}
