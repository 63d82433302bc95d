import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameApp extends GameCanvas {

    public Display display;
    SessionState player;
    Sprite[] sprites;
    boolean dirty;

    static int screen;
    private static int currentState;
    private static int lineSpacing = 7;
    static Random random = new Random();
    public static int currentCharacter;
    static int[][] nodeTable;

    private int anchorX = -1;
    int anchorX2;
    private int cursorRow = -1;
    private int anchorOriginX;
    private int anchorOriginY;
    private int defaultRowHeight;
    private int animFrame = 0;
    private int animFrame2 = 0;
    private int animTimer = 0;
    private int cursorCol;
    private int cursorRow2;

    private Sprite activeDialog;
    private Sprite buttonCancel;
    private String heading;
    private int panelWidth;
    private int iconWidth;
    private int areaTop;

    public static int[] choice = new int[5];

    private boolean dirty2;
    private String message = null;

    private int[] keyBuffer = new int[20];
    private int[] columnHeights = null;
    private int hitCount = 0;

    private int[] rowHeights;
    int[] colorParts = new int[3];
    private static int[] colorPalette = {
      0x85D97D, 0xBDBDBD, 0xFFFFFF, 0xC79EFF, 0x7285E4, 0xFFFFFF, 0, 0, 0, 0
    };

    private String[] slotNames;
    private int cellWidth, cellHeight, cellPadding;

    int totalItems;
    int columnCount;
    int visibleCount;
    int scrollOffset;

    Vector messages = new Vector<>();

    private static int[] soundIds = {1, 8, 4, 5, 6, 7};
    private static int[] offsetX = {0, -3, -4, -4, -3, -1, 2, 6, 7, 7, 6, 4};
    private static int[] cosTable = {0, 2, 3, 4, 5, 6, 8, 10, 12, 13, 14, 16};
    private static int[] kickOffsets = {-13, 13, 3, 5, -5, -8, 11, 22, 33};
    private static int[] ringOffsetY = {3, 28, 3, 13, 8, 25, 0, 0, 0};

    private String[] hintLines;

    private static short[] cellX;
    private static short[] cellY;

    // ---------------- Drawing routines ----------------

    private void drawStatusLine(Graphics graphics) {
        int revealCount = colorParts[2];
        selectFont(2);
        applyFontStyle(0);
        String text;
        int length = (text = GameCanvas.getText(275)).length();
        int textWidth = getStringWidth(2, text);
        int visibleLen = revealCount;
        // Clamping keeps substring inside the text once the counter outruns its length.
        if (revealCount > length) {
            visibleLen = length;
        }

        String visible = text.substring(0, visibleLen);

        // Shift binds looser than subtraction, so this is (screenHeight - 10) / 2. The same
        // reading applies to every "a - b >> 1" in this class.
        int y = GameCanvas.screenHeight - 10 >> 1;
        int x = GameCanvas.screenWidth - textWidth >> 1;

        drawTextAligned(graphics, visible, x, y, 20, false);

        // visibleLen is min(revealCount, length), so this holds only when revealCount >= length +
        // 6. That is six steps after the full text is shown; the flanking sprites then replace the
        // glyph burst.
        if (revealCount >= visibleLen + 6) {
            y += 10;
            sprites[10].paintFlags(graphics, x - 10, y, animFrame / 3, 5120);
            sprites[5].paintFlags(graphics, x - 10, y, 6, 5120);
            sprites[10].paintFlags(graphics, x + textWidth + 10, y, animFrame / 3, 5120);
            sprites[5].paintFlags(graphics, x + textWidth + 10, y, 6, 5120);
            return;
        }

        // If the text has fewer than 2 characters, length >> 1 is 0. The loop then never runs, so
        // the division below cannot hit zero.
        for (int index = 0; index < length >> 1; index++) {
            int offset;
            // Glyph pair index starts at step 2*index and animates for 8 steps. Its y offset is
            // 3*o*o - 8*o: -5 at o=1, 3 at o=3, 91 at o=7. It also drifts 5 px left per step.
            if ((offset = revealCount - (index << 1)) >= 0 && offset < 8) {
                int glyphX = x + textWidth * index / (length >> 1) - offset * 5;
                sprites[5].paintFlags(graphics, glyphX, y - offset * 8 + offset * 3 * offset, offset < 3 ? 2 : 1, 0);
            }
        }
    }

    private void drawRatingPanel(Graphics graphics) {
        int step = colorParts[2];
        int originX = nodeCenterX(player.location) - anchorX * 43 + anchorOriginX;
        int originY = nodeCenterY(player.location) - cursorRow * 43 + anchorOriginY;
        int length = offsetX.length;
        int nodeSpacing = levelTable[nodeTable[currentCharacter][0]][0] / 9;
        int nodeHeight = levelTable[nodeTable[currentCharacter][0]][1];
        // The three sprites trace the 12-entry offsetX/cosTable path, each starting 3 steps after
        // the previous one. The frame changes once per full path cycle; the middle sprite steps
        // through frames in reverse.
        sprites[19].paintFlags(graphics, originX + nodeSpacing + (offsetX[step % length] << 1), originY + nodeHeight * 30 / 85 - (cosTable[step % length] << 1), step / length % 3, 0);
        if (step > 3) {
            sprites[19].paintFlags(graphics, originX + nodeSpacing * 4 + (offsetX[(step - 3) % length] << 1), originY + nodeHeight * 20 / 85 - (cosTable[(step - 3) % length] << 1), 2 - (step - 3) / length % 3, 0);
        }
        if (step > 6) {
            sprites[19].paintFlags(graphics, originX + nodeSpacing * 6 + (offsetX[(step - 6) % length] << 1), originY + nodeHeight * 35 / 85 - (cosTable[(step - 6) % length] << 1), (step - 6) / length % 3, 0);
        }
        // stage advances once every two steps. Stages 1, 3 and 5 blank the left row so it blinks
        // before counting starts.
        int stage = step >> 1;
        // With lineSpacing 7 the panel is 34 px tall. It is centred in the lower half of the
        // screen, less 16 px. Example: screenHeight 208 gives panelY 131.
        int panelY = (GameCanvas.screenHeight >> 1) + ((GameCanvas.screenHeight >> 1) - 16 - (lineSpacing + 10 + 12 + 5) >> 1);
        drawFrameFlags(graphics, GameCanvas.screenWidth - 113 >> 1, panelY, 113, lineSpacing + 10 + 12 + 5);
        selectFont(1);
        applyFontStyle(2);
        int spacing = lineSpacing;
        String label = GameCanvas.getText(214);
        drawTextAligned(graphics, label, GameCanvas.screenWidth >> 1, panelY + spacing - 3, 17, false);
        // Example: a value of 9 in column 3 gives 3 icon pairs.
        int bonusCount = nodeTable[player.location][3] - 7 + 1;
        int iconGap = sprites[5].getFrameWidth(2) + 1 >> 1;
        int iconHeight = sprites[5].getFrameHeight(2) + 1 >> 1;
        int iconY = spacing + (iconHeight * 3 - 10 >> 1);
        int leftPad;
        int gap;
        // leftPad is the margin on each side of the label inside the 113 px panel. The four-icon
        // block is centred within that left margin.
        int startX = (gap = (leftPad = 113 - getStringWidth(1, label) >> 1) - (iconGap << 2) >> 1) + (GameCanvas.screenWidth - 113 >> 1);
        if (bonusCount > 3) {
            iconY -= iconHeight >> 1;
        }
        // Icons are drawn in mirrored pairs. A count of 1 draws only column 0, a count of 2 draws
        // columns 0 and 2, and anything else draws all three. Counts above 3 add a second,
        // half-gap-shifted row and lift the first row by half an icon.
        for (int col = 0; col < 3; col++) {
            if (col == 1) {
                if (bonusCount == 1) {
                    break;
                }
                if (bonusCount == 2) {
                    continue;
                }
            }
            sprites[5].paintFlags(graphics, startX + iconGap * col, panelY + iconY, 2, 0);
            sprites[5].paintFlags(graphics, GameCanvas.screenWidth - startX - (iconGap << 1) - iconGap * col, panelY + iconY, 2, 0);
        }
        if (bonusCount > 3) {
            bonusCount -= 3;
            int rowY = iconY + iconHeight;
            for (int row = 0; row < bonusCount; row++) {
                sprites[5].paintFlags(graphics, startX + (iconGap + 1 >> 1) + iconGap * row, panelY + rowY, 2, 0);
                sprites[5].paintFlags(graphics, GameCanvas.screenWidth - startX - (iconGap << 1) - (iconGap + 1 >> 1) - iconGap * row, panelY + rowY, 2, 0);
            }
        }
        int lowerCount = 0;
        int rowOffsetY = lineSpacing + 10 + 2;
        int glyphWidth = iconGap + 1 >> 1;
        int leftCount = player.itemStats[choice[0]][1];
        int flagExtra = 0;
        int isSpecial = colorParts[0] == 3 ? 1 : 0;
        if (stage != 1 && stage != 3 && stage != 5) {
            // From stage 7 on, one unit moves from the left row to the right row per stage, until
            // all leftCount units have moved.
            if (stage > 6 && stage <= leftCount + 6) {
                lowerCount = stage - 6;
                leftCount -= lowerCount;
            } else if (stage > leftCount + 6) {
                if (isSpecial != 0) {
                    lowerCount = player.itemStats[choice[0]][2];
                } else {
                    lowerCount = player.itemStats[choice[0]][3];
                }
                if (lowerCount != leftCount) {
                    flagExtra = 1;
                }
            }
        } else {
            leftCount = 0;
        }
        int leftInset;
        int leftX = (leftInset = 43 - glyphWidth * 8 >> 1) + (GameCanvas.screenWidth - 113 >> 1);
        sprites[5].paintFlags(graphics, leftX, panelY + rowOffsetY, 1, 0);
        for (int slot = 0; slot < leftCount; slot++) {
            sprites[5].paintFlags(graphics, leftX + 13 + glyphWidth * slot, panelY + rowOffsetY, 2, 0);
        }
        int rightInset;
        int rightX = (rightInset = 43 - glyphWidth * 8 >> 1) + (GameCanvas.screenWidth >> 1);
        sprites[5].paintFlags(graphics, rightX, panelY + rowOffsetY, isSpecial != 0 ? 3 : 4, 0);
        for (int slot = 0; slot < lowerCount; slot++) {
            sprites[5].paintFlags(graphics, rightX + 13 + glyphWidth * slot, panelY + rowOffsetY, 2, 0);
        }
        if (flagExtra != 0) {
            graphics.setClip(0, 0, GameCanvas.screenWidth, panelY + lineSpacing + 10 + 12 + 5 - 2);
            // The units between lowerCount and leftCount slide down half an icon height per stage.
            // The clip ends 2 px above the panel bottom, so they vanish at its edge. Afterwards
            // the clip is reset to the full screen, not to the earlier clip.
            for (int hidden = lowerCount; hidden < leftCount; hidden++) {
                sprites[5].paintFlags(graphics, rightX + 13 + glyphWidth * hidden, panelY + rowOffsetY + (iconHeight >> 1) * (stage - 6 - leftCount), 2, 0);
            }
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
    }

    private void drawMarkers(Graphics graphics) {
        selectFont(2);
        applyFontStyle(0);
        int originX = nodeCenterX(player.location) - anchorX * 43 + anchorOriginX;
        int originY = nodeCenterY(player.location) - cursorRow * 43 + anchorOriginY;
        int nodeWidth = levelTable[nodeTable[currentCharacter][0]][0];
        int rightEdge = originX + nodeWidth;
        sprites[16].paint(graphics, rightEdge - 17, originY - 13, 0);
        // hitCount indexes soundIds, so it must stay within 0..5.
        int tickFrame = soundIds[hitCount];
        sprites[5].paintFlags(graphics, rightEdge - 8, originY - 6, tickFrame, 1536);
        int leftEdge = rightEdge - nodeWidth;
        int valueA;
        // A value of -1 hides the marker. Each path point lasts 3 steps, so values must stay below
        // 36 to index the 12-entry tables.
        if ((valueA = colorParts[1]) > -1) {
            int slot = valueA / 3;
            drawText(graphics, "Z", leftEdge + offsetX[slot], originY - cosTable[slot], 20);
        }
        int valueB;
        if ((valueB = colorParts[2]) > -1) {
            int slot = valueB / 3;
            drawText(graphics, "Z", leftEdge + offsetX[slot], originY - cosTable[slot], 20);
        }
    }

    private void drawHeader(Graphics graphics) {
        int step = colorParts[2];
        int node = nodeTable[currentCharacter][0];
        int centerX = nodeCenterX(player.location) + (levelTable[node][0] >> 1) - anchorX * 43 + anchorOriginX;
        int centerY = nodeCenterY(player.location) + levelTable[node][1] - cursorRow * 43 + anchorOriginY;
        // Slot n starts its 5-frame animation at step n. Slot 5 uses buttonCancel with 6 frames
        // instead. Slot 2 also plays the effect at the slot-5 offsets, and slots 6..8 add a copy
        // mirrored across centerX.
        for (int slot = 0; slot < 9; slot++) {
            if (slot == 5) {
                if (step - slot >= 0 && step - slot < 6) {
                    buttonCancel.paintFlags(graphics, centerX, centerY, step - slot, 5120);
                }
            } else {
                if (step - slot >= 0 && step - slot < 5) {
                    activeDialog.paintFlags(graphics, centerX + kickOffsets[slot], centerY - ringOffsetY[slot], step - slot, 5120);
                }
                if (slot == 2 && step - slot >= 0 && step - slot < 5) {
                    activeDialog.paintFlags(graphics, centerX + kickOffsets[5], centerY - ringOffsetY[5], step - slot, 5120);
                }
                if (slot >= 6 && step - slot >= 0 && step - slot < 5) {
                    activeDialog.paintFlags(graphics, centerX - kickOffsets[slot], centerY - ringOffsetY[slot], step - slot, 5120);
                }
            }
        }
    }

    private void drawBoard(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        selectFont(1);
        applyFontStyle(0);
        int boardX = GameCanvas.screenWidth - 96 >> 1;
        int boardY = GameCanvas.screenHeight - 96 - 5 - 10;
        boardY -= 10;
        int fontHeight = getFontHeight(2);
        int boardTop;
        // boardY is screenHeight - 121. Example: screenHeight 208 and font height 12 give boardY
        // 87 and boardTop 49. When there is no room above the board, the title is skipped and the
        // board sits 5 px from the top.
        if (boardY < fontHeight) {
            boardTop = 5;
        } else {
            selectFont(2);
            applyFontStyle(0);
            drawText(graphics, GameCanvas.getText(414), GameCanvas.screenWidth >> 1, 0, 17);
            boardTop = boardY + fontHeight >> 1;
        }
        graphics.setColor(138, 138, 138);
        graphics.fillRect(boardX, boardTop, 96, 96);
        // Cells are painted from last to first, so lower indices end up on top. nodeTable must
        // have at least cellX.length rows.
        for (int cell = cellX.length - 1; cell >= 0; cell--) {
            int nodeType;
            int color;
            int size;
            switch (nodeType = nodeTable[cell][0]) {
                case 0:
                    color = 10412961;
                    size = 6;
                    break;
                case 1:
                    color = 16296875;
                    size = 2;
                    break;
                case 2:
                    color = 16383148;
                    size = 4;
                    break;
                case 3:
                    color = 16296875;
                    size = 5;
                    break;
                case 4:
                    color = 9736896;
                    size = 6;
                    break;
                case 5:
                    color = 16296875;
                    size = 8;
                    break;
                case 6:
                    color = 16296875;
                    size = 3;
                    break;
                case 11:
                    color = 16699750;
                    size = 6;
                    break;
                case 12:
                    color = 11711154;
                    size = 8;
                    break;
                case 13:
                    color = 11172276;
                    size = 6;
                    break;
                case 14:
                    color = 10412961;
                    size = 4;
                    break;
                case 15:
                    color = 16699750;
                    size = 4;
                    break;
                default:
                    color = 16383148;
                    // Unlisted types use the type number itself as the dot size.
                    size = nodeType - 2 + 2;
                    break;
            }
            int half = size >> 1;
            graphics.setColor(0);
            // World coordinates 0..1020 scale to the 96 px map; for example, cellX 510 lands at
            // 48. The black rectangle, 1 px larger on each side, outlines the coloured dot.
            graphics.fillRect(boardX + cellX[cell] * 96 / 1020 - 1, boardTop + cellY[cell] * 96 / 1020 - 1, half + 2, half + 2);
            graphics.setColor(color);
            graphics.fillRect(boardX + cellX[cell] * 96 / 1020, boardTop + cellY[cell] * 96 / 1020, half, half);
        }
        graphics.setColor(0);
        graphics.drawLine(boardX, boardTop + 32 - 1, boardX + 96, boardTop + 32 - 1);
        graphics.drawLine(boardX, boardTop + 64 - 1, boardX + 96, boardTop + 64 - 1);
        graphics.drawLine(boardX + 32, boardTop, boardX + 32, boardTop + 96);
        graphics.drawLine(boardX + 64, boardTop, boardX + 64, boardTop + 96);
        selectFont(1);
        applyFontStyle(0);
        for (int digit = 0; digit < 9; digit++) {
            drawText(graphics, String.valueOf(digit + 1), boardX + (digit % 3 << 5), boardTop + (digit / 3 << 5), 20);
        }
        sprites[15].paintFlags(graphics, boardX + (cursorCol << 5), boardTop + (cursorRow2 << 5), 0, 0);
        sprites[15].paintFlags(graphics, boardX + (cursorCol + 1 << 5), boardTop + (cursorRow2 + 1 << 5), 1, 0);
        // Dividing by 1020 after multiplying by 3 maps world coordinates to grid row and column
        // 0..2.
        int playerRow = cellY[player.location] * 3 / 1020;
        int playerCol = cellX[player.location] * 3 / 1020;
        sprites[22].paintFlags(graphics, boardX + 16 + (playerCol << 5), boardTop + (playerRow + 1 << 5), player.markerFrame, 5120);
        int iconOffsetX = 32 - sprites[5].getFrameWidth(13) >> 1;
        int iconOffsetY = 32 - sprites[5].getFrameHeight(13) >> 1;
        boolean[] dim = new boolean[9];
        boolean[] lit = new boolean[9];
        // Lower progress dims more grid cells. Cell 6 is never dimmed.
        if (player.progress < 4) {
            dim[0] = true;
            dim[1] = true;
            dim[2] = true;
            dim[5] = true;
            dim[8] = true;
        }
        if (player.progress < 3) {
            dim[4] = true;
            dim[7] = true;
        }
        if (player.progress < 2) {
            dim[3] = true;
        }
        int reveal = colorParts[2];
        // In state 1087 with colorParts[0] equal to 9, the cells that the current progress level
        // opens are marked lit.
        if (currentState == 1087 && colorParts[0] == 9) {
            if (player.progress == 4) {
                lit[0] = true;
                lit[1] = true;
                lit[2] = true;
                lit[5] = true;
                lit[8] = true;
            } else if (player.progress == 3) {
                lit[4] = true;
                lit[7] = true;
            } else if (player.progress == 2) {
                lit[3] = true;
            } else if (player.progress == 1) {
                lit[6] = true;
            }
        }
        // The incoming clip is saved, because the cell loop narrows the clip and it is restored
        // after the loop.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int stepX = sprites[24].getBaseWidth();
        int stepY = sprites[24].getBaseHeight();
        for (int cellIdx = 0; cellIdx < 9; cellIdx++) {
            if (dim[cellIdx] || lit[cellIdx]) {
                // Lit cells keep their cover pattern only until reveal passes 10. Dimmed cells
                // always keep it.
                if (!lit[cellIdx] || reveal <= 10) {
                    graphics.setClip(boardX + (cellIdx % 3 << 5), boardTop + (cellIdx / 3 << 5), 32, 32);
                    for (int py = 0; py < 32; py += stepY) {
                        for (int px = 0; px < 32; px += stepX) {
                            sprites[24].paint(graphics, boardX + px + (cellIdx % 3 << 5), boardTop + py + (cellIdx / 3 << 5), 0);
                        }
                    }
                }
                int shiftX = 0;
                int shiftY = 0;
                if (lit[cellIdx]) {
                    if (reveal < 10) {
                        shiftY = randomRange(-1, 2);
                    } else {
                        graphics.setClip(boardX, boardTop, 96, 96);
                        int fall = reveal - 10;
                        // Once reveal passes 10, the cover rises and then drops: fall 2 gives -10,
                        // fall 4 gives 0, fall 8 gives 80. Clipping to the board hides it once it
                        // leaves the 96 px square.
                        shiftY = fall * -10 + (fall * 5 * fall >> 1);
                    }
                }
                if (animTimer > 0 && animFrame2 == cellIdx) {
                    shiftX = randomRange(-1, 2);
                    shiftY = randomRange(-1, 2);
                }
                sprites[5].paintFlags(graphics, boardX + iconOffsetX + shiftX + (cellIdx % 3 << 5), boardTop + iconOffsetY + shiftY + (cellIdx / 3 << 5), 13, 0);
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        drawText(graphics, GameCanvas.getText(419), GameCanvas.screenWidth >> 1, boardTop + 96 + 5, 17);
    }

    private void drawListScreen(Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int centerX = GameCanvas.screenWidth >> 1;
        int textX = iconWidth + 10;
        int valueX = iconWidth + panelWidth - 3;
        if (screen == 100) {
            sprites[4].paint(graphics, GameCanvas.screenWidth >> 1, 0, 1024);
            if (GameCanvas.demoMode) {
                selectFont(1);
                applyFontStyle(0);
                int baseHeight = sprites[4].getBaseHeight();
                drawText(graphics, GameCanvas.getText(88), centerX, baseHeight, 17);
            }
        }
        selectFont(2);
        applyFontStyle(0);
        if (heading != null) {
            drawText(graphics, heading, GameCanvas.screenWidth >> 1, 5, 17);
        }
        int scrollY = 0;
        int rowY = this.cellPadding;
        if (totalItems > 0) {
            for (int row = scrollOffset; row < scrollOffset + visibleCount && row < totalItems; row++) {
                int rowTop = rowY;
                // The row equal to columnCount is the selected one. It is highlighted, and the
                // knob is placed beside it unless the list scrolls.
                if (row == columnCount) {
                    scrollY = rowTop + cellHeight + (cellWidth >> 1);
                    applyFontStyle(1);
                } else {
                    applyFontStyle(0);
                }
                // Rows without a hint are centred. Rows with a hint put the name left-anchored
                // (TOP|LEFT = 20) and the hint right-anchored (TOP|RIGHT = 24).
                if (hintLines[row] == null) {
                    drawText(graphics, slotNames[row], centerX, rowTop, 17);
                } else {
                    drawText(graphics, slotNames[row], textX, rowTop, 20);
                    drawText(graphics, hintLines[row], valueX, rowTop, 24);
                }
                rowY += cellWidth + cellHeight;
            }
            if (visibleCount < totalItems) {
                // The knob travels 73 px, set by the selected index over totalItems - 1.
                scrollY = areaTop + 73 - 73 + columnCount * 73 / (totalItems - 1) + (cellWidth >> 1);
            }
        } else if (!messages.isEmpty()) {
            int listCenterX = GameCanvas.screenWidth + 8 >> 1;
            if (dirty2) {
                // When scrolling is active, the knob tracks scrollOffset over the scrollable
                // range. Otherwise it rests at mid-track.
                scrollY = areaTop + 73 - 73 + scrollOffset * 73 / (messages.size() - visibleCount) + (defaultRowHeight >> 1);
            } else {
                scrollY = areaTop + 73 - 36;
            }
            selectFont(0);
            applyFontStyle(0);
            for (int rowTop = scrollOffset; rowTop < scrollOffset + visibleCount && rowTop < messages.size(); rowTop++) {
                drawText(graphics, (String) messages.elementAt(rowTop), listCenterX, rowY, 17);
                rowY += defaultRowHeight + cellHeight;
            }
        }
        int barY = areaTop + 36;
        sprites[2].paintFlags(graphics, 5, barY, 0, 512);
        sprites[3].paintFlags(graphics, 2, scrollY, 0, 512);
        sprites[1].render(graphics, GameCanvas.screenWidth - 2, barY, 0, 2560);
        int scrollRaw;
        int scrollPos;
        // The knob's distance above the track bottom becomes a 0..15 level. Each randomRange(0, 4)
        // gives 0..3, so the jitter adds -5..1 per frame. Negative results are clamped to 0; at
        // most 16 is reachable.
        if ((scrollPos = (scrollRaw = (areaTop + 73 - scrollY) * 15 / 73) + (randomRange(0, 4) + randomRange(0, 4) - 5)) < 0) {
            scrollPos = 0;
        }
        // This turns the jittered level back into pixels (15 levels over 73 px). Clipping at
        // clipTop makes sprites[0] show only the part of the bar below that line.
        int clipTop = areaTop + 73 - scrollPos * 73 / 15;
        graphics.setClip(0, clipTop, GameCanvas.screenWidth, GameCanvas.screenHeight - clipTop);
        sprites[0].paintFlags(graphics, GameCanvas.screenWidth - 2 - 1, barY, 0, 2560);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    // Pseudo-random value from min up to, but not including, max.
    static int randomRange(int min, int max) {
        // Masking to 10 bits gives 0..1023, so the scaled term is always below max - min. The
        // result runs from min up to max - 1. Example: randomRange(-1, 2) yields -1, 0 or 1.
        return min + ((max - min) * (random.nextInt() & 0x3FF) >> 10);
    }

    private void drawResultScreen(Graphics graphics) {
        drawFrame(graphics, 0, 0);
        String title = GameCanvas.getText(68);
        selectFont(2);
        applyFontStyle(0);
        // Text is centred at (screenWidth + 20) / 2, which is 10 px right of the screen centre.
        drawText(graphics, title, GameCanvas.screenWidth + 20 >> 1, 4, 17);
        selectFont(1);
        applyFontStyle(2);
        drawText(graphics, new StringBuffer().append(GameCanvas.getText(285)).append(player.day).toString(), GameCanvas.screenWidth + 20 >> 1, 25, 17);
        // day % 7 picks one of seven consecutive texts starting at 312.
        drawText(graphics, GameCanvas.getText(312 + player.day % 7), GameCanvas.screenWidth + 20 >> 1, 34, 17);
        if (player.getSelectedNode() > 0) {
            sprites[5].paintFlags(graphics, 25, 60, 4, 1536);
            sprites[5].paintFlags(graphics, 25, 60, 1, 1536);
            drawText(graphics, GameCanvas.getText(nodeTable[player.getSelectedNode()][1]), 33, 52, 20);
            sprites[5].paintFlags(graphics, 25, 78, 4, 1536);
            drawText(graphics, new StringBuffer().append(player.points).append(GameCanvas.getText(286)).toString(), 33, 70, 20);
            sprites[5].paintFlags(graphics, 25, 96, 8, 1536);
            // levelValues is indexed from level 1, so level must be at least 1.
            drawText(graphics, new StringBuffer().append(SessionState.levelValues[player.level - 1]).append(GameCanvas.getText(287)).toString(), 33, 88, 20);
            return;
        }
        int size = messages.size();
        int y = 52;
        for (int index = 0; index < size; index++) {
            drawText(graphics, (String) messages.elementAt(index), GameCanvas.screenWidth + 20 >> 1, y, 17);
            y += 10;
        }
    }

    private void drawFooter2(Graphics graphics) {
        drawFrame(graphics, 0, 0);
        String title = GameCanvas.getText(36);
        selectFont(2);
        applyFontStyle(0);
        drawText(graphics, title, GameCanvas.screenWidth + 20 >> 1, 4, 17);
        selectFont(1);
        applyFontStyle(2);
        String subtitle;
        // Slots 20 and up show a stored name when their state is 1, otherwise a 1-based number.
        // Slots 0..6 and 7..19 each use their own label, numbered from 1.
        if (player.slot >= 20) {
            if (player.slotStates[player.slot] == 1) {
                subtitle = super.session.slotNames[player.slot - 20];
            } else {
                subtitle = new StringBuffer().append(GameCanvas.getText(815)).append(player.slot - 20 + 1).toString();
            }
        } else if (player.slot < 7) {
            subtitle = new StringBuffer().append(GameCanvas.getText(302)).append(player.slot + 1).toString();
        } else {
            subtitle = new StringBuffer().append(GameCanvas.getText(303)).append(player.slot - 7 + 1).toString();
        }
        drawText(graphics, subtitle, GameCanvas.screenWidth + 20 >> 1, 25, 17);
        if (activeDialog != null) {
            activeDialog.paintFlags(graphics, GameCanvas.screenWidth + 20 >> 1, 96, 0, 4096);
        }
        int count;
        if ((count = messages.size()) > 0) {
            int y = 79;
            // The up arrow appears only when scrolled. The down arrow appears only when lines
            // remain below the visible window.
            if (scrollOffset != 0) {
                sprites[5].paintFlags(graphics, GameCanvas.screenWidth + 20 >> 1, 74, 11, 5120);
            }
            for (int index = scrollOffset; index < scrollOffset + visibleCount && index < messages.size(); index++) {
                drawText(graphics, (String) messages.elementAt(index), GameCanvas.screenWidth + 20 >> 1, y, 17);
                y += 9;
            }
            if (scrollOffset + visibleCount < messages.size()) {
                sprites[5].paintFlags(graphics, GameCanvas.screenWidth + 20 >> 1, y + 5, 10, 1024);
            }
        }
    }

    private void drawCursor(Graphics graphics) {
        drawFrame(graphics, 0, 0);
        String title = GameCanvas.getText(70);
        selectFont(2);
        applyFontStyle(0);
        drawText(graphics, title, GameCanvas.screenWidth + 20 >> 1, 4, 17);
        selectFont(1);
        applyFontStyle(2);
        if (!messages.isEmpty()) {
            int y = 34;
            if (scrollOffset != 0) {
                sprites[5].paintFlags(graphics, GameCanvas.screenWidth + 20 >> 1, 29, 11, 5120);
            }
            for (int index = scrollOffset; index < scrollOffset + visibleCount && index < messages.size(); index++) {
                drawText(graphics, (String) messages.elementAt(index), GameCanvas.screenWidth + 20 >> 1, y, 17);
                y += 9;
            }
            if (scrollOffset + visibleCount < messages.size()) {
                sprites[5].paintFlags(graphics, GameCanvas.screenWidth + 20 >> 1, y + 5, 10, 1024);
            }
        }
    }
}
