/*
 * Shows a titled block of wrapped text that slides vertically into place, scrolls line by line,
 * and draws left and right soft-key hints; it can also host a SubMenu that slides in from the
 * right and a small picker list stacked at the bottom-left. The constructor and configure()
 * compute margins, wrap the text into items and position the panel. Each frame, tick() eases the
 * slides toward their targets and handles keys, while paint() draws the panel, works out how far
 * it can scroll, and runs the action queued behind a reveal animation. All actions go through
 * runCommand(), where several actions run twice: the first call starts a slide or animation, and
 * the second call, made when that motion ends, finishes the job.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScrollMenu {

    private GameApp owner;

    /**
     * Cleared at the end of the constructor; only markReady() sets it, and it sets it to true
     * whatever its argument.
     */
    private boolean ready = false;
    /**
     * Cleared by close() and by the final phase of actions 1, 2 and 4; paint() draws nothing and
     * tick() ignores keys while it is false.
     */
    private boolean active = false;

    private int layoutMode; // 0 = drawn on backdrop, 1 = vertically centered on tiled background

    /**
     * 1 while sliding in, 2 once settled, 3 after a slide-out has started; tick() changes 1 to 2
     * when currentY reaches targetY.
     */
    private int state;

    /**
     * Number of lines scrolled past, kept between 0 and scrollCount by tick() and paint().
     */
    private int scrollIndex;
    /**
     * Lines that do not fit in the content area, recomputed on every paint; layoutItems() sets it
     * to 0, so scrolling down does nothing until the first paint.
     */
    private int scrollCount;

    private String title;
    private String text;

    private int marginX, marginY;

    private int alignMode;
    private int anchorMode;

    private int gapLeftPercent, gapRightPercent;

    private int leftActionId;

    private int leftHintId,
            rightHintId,
            rightActionId;

    private boolean slidesIn;

    /**
     * Top edge of the panel; tick() moves it halfway toward targetY each frame.
     */
    private int currentY;
    private int targetY;

    private Vector items = new Vector();

    private int titleFont;
    private int textFont;

    private int titleStyle;
    private int itemStyle;

    private SubMenu subMenu = null;

    private int subLeftHintId,
            subLeftActionId,
            subRightHintId,
            subRightActionId;

    /**
     * Same meaning as state, but for the sub-menu's horizontal slide: 1 in, 2 settled, 3 out,
     * after which tick() drops the sub-menu.
     */
    private int subState;

    /**
     * Horizontal offset of the sub-menu; it starts at screenWidth and eases to subTargetX.
     */
    private int subX;
    private int subTargetX;

    private int animDuration;
    /**
     * Action that paint() runs once the reveal animation has taken longer than animDuration; -1
     * means none.
     */
    private int animNextAction;

    private int animFromX;
    private int animFromY;
    private int animFromBottom;

    private int animToX;
    private int animToY;
    private int animToBottom;

    /**
     * Folder and position of the item this menu acts on; actions 8 and 10 read them, often through
     * the session's main menu.
     */
    public int slot;

    public int slotIndex;

    private MenuCallback callback = null;

    /**
     * Static, so it is shared by every instance; it stops action 8 from re-entering itself through
     * the nested runCommand calls it makes on other menus.
     */
    private static boolean applying = false;
    boolean animating = false;

    private long animStart;

    /**
     * Action that tick() runs once the vertical slide settles; set by the first phase of actions 1
     * and 2.
     */
    private int pendingAction;
    /**
     * Action that close() runs before deactivating; set from outside by action 17.
     */
    private int deferredAction;

    /**
     * While open, tick() handles only picker keys and skips main input and the sub-menu slide.
     */
    private boolean pickerOpen = false;
    private int pickerIndex;
    private int pickerFont = 1;

    private String[] pickerLabels;
    private int[] pickerActions;

    private String[] defaultLabels;
    private int[] defaultActions;

    /**
     * -1 means not yet measured; paint() sets it to the widest label plus one font height.
     */
    private int pickerWidth;

    /**
     * The Graphics clip on entry to paint(), restored before every return after the first drawing
     * step.
     */
    private int savedClipX;
    private int savedClipY;
    private int savedClipWidth;
    private int savedClipHeight;

    /**
     * Wraps the text straight away with font 1, so lowercase ASCII letters in text become
     * uppercase in layoutItems(). A panel that slides in starts at the bottom edge, and the first
     * tick() calls pull it up to marginY.
     */
    ScrollMenu(GameApp owner, int kind, int layoutMode, String title, String text, int leftHintId, int leftActionId, int rightHintId, int rightActionId, boolean slidesIn) {

        this.owner = owner;

        this.active = true;

        this.layoutMode = layoutMode;

        this.title = title;
        this.text = text;

        this.leftHintId = leftHintId;
        this.leftActionId = leftActionId;
        this.rightHintId = rightHintId;

        this.rightActionId = rightActionId;

        this.titleFont = 1;
        this.textFont = 1;

        this.titleStyle = 0;
        this.itemStyle = 0;

        this.gapLeftPercent = 2;
        this.gapRightPercent = 2;

        this.alignMode = Graphics.HCENTER;
        this.anchorMode = Graphics.VCENTER;

        // Horizontal margin starts at zero, so the panel spans the full width until configure()
        // changes it.
        this.marginX = 0 * GameCanvas.screenWidth / 100;
        this.marginY = 10 * GameCanvas.screenHeight / 100;

        this.slidesIn = slidesIn;

        if (this.slidesIn) {

            this.currentY = GameCanvas.screenHeight;

        } else {

            this.currentY = this.marginY;
        }

        this.targetY = this.marginY;

        this.pendingAction = -1;
        this.deferredAction = -1;
        this.animNextAction = -1;

        this.state = 1;

        // Must run before the layout 1 block below, which sizes the panel from the number of
        // wrapped lines.
        this.layoutItems();

        this.subMenu = null;
        this.callback = null;

        // Entries for the picker that action 11 opens; choosing one runs action 12, 13 or 14.
        this.defaultLabels = new String[3];
        this.defaultActions = new int[3];

        this.defaultLabels[0] = GameCanvas.getText(831);
        this.defaultActions[0] = 12;

        this.defaultLabels[1] = GameCanvas.getText(832);
        this.defaultActions[1] = 13;

        this.defaultLabels[2] = GameCanvas.getText(833);
        this.defaultActions[2] = 14;

        // Layout 1 centres the panel vertically. Height is the lines times the text font height
        // plus 19/8 of the title font height, capped at three quarters of the screen. With 5
        // lines, 16 px fonts and a 320 px screen: 80 + 38 = 118, so marginY = (320 - 118) / 2 =
        // 101.
        if (layoutMode == 1) {

            int menuHeight = (this.items.size() * GameApp.getFontHeight(this.textFont)) + (19 * GameApp.getFontHeight(this.titleFont) >> 3);

            if (menuHeight > (GameCanvas.screenHeight * 3) >> 2) {

                menuHeight = (GameCanvas.screenHeight * 3) >> 2;
            }

            this.marginY = (GameCanvas.screenHeight - menuHeight) >> 1;

            if (this.slidesIn) {

                this.currentY = GameCanvas.screenHeight;

            } else {

                this.currentY = this.marginY;
            }

            this.targetY = this.marginY;
        }

        this.ready = false;
    }

    public final boolean isReady() {
        return this.ready;
    }

    public final void markReady(boolean b) {
        this.ready = true;
    }

    /**
     * A -1 argument keeps the current value. Margins change only when both percentages are given,
     * and in layout 1 marginY is then recomputed for vertical centring, which overrides
     * marginYPercent. anchorMode is set to TOP on every call, whatever the argument. The text is
     * wrapped again, which also resets scrolling.
     */
    public final void configure(int layoutMode, int titleFont, int textFont, int marginXPercent, int marginYPercent, int gapLeftPercent, int gapRightPercent, int alignMode, int anchorMode, int titleStyle, int itemStyle) {

        if (layoutMode != -1) {

            this.layoutMode = layoutMode;
        }

        if (titleFont != -1) {

            this.titleFont = titleFont;
        }

        if (textFont != -1) {

            this.textFont = textFont;
        }

        if (titleStyle != -1) {

            this.titleStyle = titleStyle;
        }

        if (itemStyle != -1) {

            this.itemStyle = itemStyle;
        }

        if (gapLeftPercent != -1) {

            this.gapLeftPercent = gapLeftPercent;
        }

        if (gapRightPercent != -1) {

            this.gapRightPercent = gapRightPercent;
        }

        if (alignMode != -1) {

            this.alignMode = alignMode;
        }

        this.anchorMode = Graphics.TOP;

        // Setting the margins restarts the slide-in from the bottom edge when slidesIn is set.
        if (marginXPercent != -1 && marginYPercent != -1) {

            this.marginX = marginXPercent * GameCanvas.screenWidth / 100;
            this.marginY = marginYPercent * GameCanvas.screenHeight / 100;

            this.targetY = this.marginY;

            if (this.slidesIn) {

                this.currentY = GameCanvas.screenHeight;

            } else {

                this.currentY = this.marginY;
            }
        }

        this.layoutItems();

        if (this.layoutMode == 1) {

            int menuHeight = (this.items.size() * GameApp.getFontHeight(this.textFont)) + (19 * GameApp.getFontHeight(this.titleFont) >> 3);

            if (menuHeight > (GameCanvas.screenHeight * 3) >> 2) {

                menuHeight = (GameCanvas.screenHeight * 3) >> 2;
            }

            this.marginY = (GameCanvas.screenHeight - menuHeight) >> 1;

            if (this.slidesIn) {

                this.currentY = GameCanvas.screenHeight;

            } else {

                this.currentY = this.marginY;
            }

            this.targetY = this.marginY;
        }
    }

    /**
     * True only for an active layout 0 panel that has finished sliding in; layout 1 always gives
     * false.
     */
    public final boolean isFinished() {

        if (this.active && this.layoutMode == 0) {

            return this.state == 2;
        }

        return false;
    }

    public final boolean isActive() {

        return this.active;
    }

    public final void setCallback(MenuCallback callback) {

        this.callback = callback;
    }

    /**
     * Text width is the space between the margins, less gapLeftPercent of it, then less
     * gapRightPercent of what is left. With a 240 px screen, no margin and 2 % gaps: 240 - 4 =
     * 236, then 236 - 4 = 232. items is cleared and handed to GameApp.setLines before the wrap
     * calls, and paint() later draws its elements as the text lines. Scrolling is reset to the
     * top.
     */
    private void layoutItems() {

        int availableWidth = GameCanvas.screenWidth - (this.marginX << 1);

        int textWidth = (availableWidth - ((this.gapLeftPercent * availableWidth) / 100)) - (this.gapRightPercent * (availableWidth - ((this.gapLeftPercent * availableWidth) / 100))) / 100;

        this.items.removeAllElements();

        GameApp.setLines(this.items);

        String wrappedText;

        // With font 1 only ASCII a–z are upper-cased, and the result replaces text, so later
        // re-wraps see the changed string.
        if (this.textFont == 1) {

            int length = this.text.length();

            StringBuffer sb = new StringBuffer(this.text);

            for (int i = 0; i < length; i++) {

                char c = sb.charAt(i);

                if (c >= 97 && c <= 122) {

                    c = (char) (c - 32);
                }

                sb.setCharAt(i, c);
            }

            this.text = sb.toString();
        }

        // The first wrap is given one pixel less width than the second.
        wrappedText = GameSession.wrapText(this.text, textWidth - 1, this.textFont);

        GameApp.wrapText(wrappedText, textWidth, this.textFont);

        this.scrollIndex = 0;
        this.scrollCount = 0;
    }

    /**
     * Call once per frame. Each call moves currentY by half the remaining distance, rounded toward
     * zero. From 320 toward 32 the steps are 144, 72, 36, 18, 9, 4, 2, 1, 1; then the distance of
     * 1 gives a step of 0, so the position snaps to 32, the state settles, and any pending action
     * runs.
     */
    public final void tick() {

        int deltaY = this.currentY - this.targetY;
        int step = deltaY / 2;

        this.currentY -= step;

        if (step == 0) {

            this.currentY = this.targetY;

            if (this.state == 1) {

                this.state = 2;
            }

            // Actions 1 and 2 see pendingAction still set during this call, so they take their
            // final branch; it is cleared only after they return.
            if (this.pendingAction != -1) {

                runCommand(this.pendingAction);

                this.pendingAction = -1;
            }
        }

        // Picker rows stack upward from the bottom, with index 0 lowest. The masks wrap the index
        // at both ends. The select mask contains the left-action bit 0x20000 and the close mask
        // contains the right-action bit 0x40000.
        if (this.pickerOpen) {

            if ((this.owner.pressedKeys & 0x2004) != 0) {

                this.pickerIndex++;

                if (this.pickerIndex >= this.pickerActions.length) {

                    this.pickerIndex = 0;
                }
            }

            if ((this.owner.pressedKeys & 0x8100) != 0) {

                this.pickerIndex--;

                if (this.pickerIndex < 0) {

                    this.pickerIndex = this.pickerActions.length - 1;
                }
            }

            if ((this.owner.pressedKeys & 0x21020) != 0) {

                this.runCommand(this.pickerActions[this.pickerIndex]);
            }

            if ((this.owner.pressedKeys & 0x140000) != 0) {

                this.pickerOpen = false;
            }

            return;
        }

        // Main-menu input is ignored while a sub-menu is sliding in or out, and while the
        // session's channel reports busy. The channel is only queried when sound() returns
        // non-null.
        if (this.active && !this.pickerOpen && (this.subMenu == null || this.subState == 2) && (this.owner.session.sound() == null || !this.owner.session.sound().isBusy())) {

            // Hints and actions come from the sub-menu set while a sub-menu is shown, and from the
            // panel's own set otherwise.
            int leftHint;
            int leftAction;
            int rightHint;
            int rightAction;

            if (this.subMenu != null) {

                leftHint = this.subLeftHintId;
                leftAction = this.subLeftActionId;

                rightHint = this.subRightHintId;
                rightAction = this.subRightActionId;

            } else {

                leftHint = this.leftHintId;
                leftAction = this.leftActionId;

                rightHint = this.rightHintId;
                rightAction = this.rightActionId;
            }

            // This mask scrolls back toward the first line and the other moves forward; both clamp
            // to 0..scrollCount.
            if ((this.owner.pressedKeys & 0x2004) != 0) {

                this.scrollIndex--;

                if (this.scrollIndex < 0) {

                    this.scrollIndex = 0;
                }

            } else if ((this.owner.pressedKeys & 0x8100) != 0) {

                this.scrollIndex++;

                if (this.scrollIndex >= this.scrollCount) {

                    this.scrollIndex = this.scrollCount;
                }
            }

            // Each soft key works only when its hint id is non-zero. The left key wins if both
            // bits are set. The right key runs rightAction whether or not a sub-menu is shown.
            if ((this.owner.pressedKeys & 0x20000) != 0 && leftHint != 0) {

                this.runCommand(leftAction);

            } else if ((this.owner.pressedKeys & 0x40000) != 0 && rightHint != 0 && this.subMenu == null) {

                this.runCommand(rightAction);

            } else if ((this.owner.pressedKeys & 0x40000) != 0 && rightHint != 0) {

                this.runCommand(rightAction);
            }
        }

        // The sub-menu slides by the same halving rule as the panel. A sub-menu that finishes
        // sliding out (state 3) is dropped, and only a settled one receives tick().
        if (this.subMenu != null) {

            int subDeltaX = this.subX - this.subTargetX;
            int subStep = subDeltaX / 2;

            this.subX -= subStep;

            if (subStep == 0) {

                this.subX = this.subTargetX;

                if (this.subState == 1) {

                    this.subState = 2;
                }

                if (this.subState == 3) {

                    this.subMenu = null;
                }
            }

            if (this.subState == 2) {

                this.subMenu.tick();
            }
        }
    }

    /**
     * Runs a deferred action at most once, then deactivates, so the action runs while this menu is
     * still active.
     */
    public final void close() {

        if (this.deferredAction != -1) {

            runCommand(this.deferredAction);

            this.deferredAction = -1;
        }

        this.active = false;
    }

    /**
     * Saves the clip even when inactive, then draws the backdrop, title band, visible lines,
     * scroll markers and hints. If a sub-menu is fully slid in, only the sub-menu is drawn. The
     * picker is drawn last, on top. paint() also updates scrollCount and may run the action queued
     * behind an animation, so it is not a pure drawing call.
     */
    public final void paint(Graphics g) {

        this.savedClipX = g.getClipX();
        this.savedClipY = g.getClipY();
        this.savedClipWidth = g.getClipWidth();
        this.savedClipHeight = g.getClipHeight();

        if (!this.active) {

            return;
        }

        boolean paintMainMenu = this.subMenu == null || this.subState != 2;

        int drawX = this.marginX;
        int drawY = this.currentY;

        int itemHeight = GameApp.getFontHeight(this.textFont);

        int width = GameCanvas.screenWidth - (this.marginX << 1);

        int height = GameCanvas.screenHeight - (this.marginY << 1);

        // Keeps the filled box on screen while the panel is partly below the bottom edge during a
        // slide.
        if (drawY + height > GameCanvas.screenHeight) {

            height = GameCanvas.screenHeight - drawY;
        }

        // Bottom of the text area: layout 0 keeps a band one and a quarter lines high for the
        // hints, and layout 1 keeps none because its hints sit at the screen bottom. The
        // sub-menu's hints are drawn here.
        int textBottom = (drawY + (GameCanvas.screenHeight - (this.marginY << 1))) - (itemHeight + (itemHeight >> 2));

        if (this.layoutMode == 1) {

            textBottom = drawY + (GameCanvas.screenHeight - (this.marginY << 1));
        }

        boolean animationFinished = false;

        if (this.layoutMode != 0) {

            // Layout 1 tiles sprite 0x18 over the whole screen as the backdrop. If that sprite is
            // missing, it is loaded and no backdrop is drawn.
            if (this.owner.sprites[0x18] != null) {

                int tileWidth = this.owner.sprites[0x18].getBaseWidth();
                int tileHeight = this.owner.sprites[0x18].getBaseHeight();

                for (int tileY = 0; tileY < GameCanvas.screenHeight; tileY += tileHeight) {

                    for (int tileX = 0; tileX < GameCanvas.screenWidth; tileX += tileWidth) {

                        this.owner.sprites[0x18].paint(g, tileX, tileY, 0);
                    }
                }

            } else {

                this.owner.loadAsset(145);
            }
        }

        // During a reveal animation the clip grows from the interpolated values. The width is
        // mirrored around the screen centre, and animFromBottom/animToBottom give the bottom edge,
        // so height = animatedBottom - animatedY.
        if (this.animating) {

            int animatedX = GameSession.interpolate(this.animFromX, this.animToX,
                    this.animStart,
                    this.animDuration);

            int animatedY = GameSession.interpolate(this.animFromY, this.animToY,
                    this.animStart,
                    this.animDuration);

            int animatedBottom = GameSession.interpolate(this.animFromBottom, this.animToBottom,
                    this.animStart,
                    this.animDuration);

            int viewHeight = animatedBottom - animatedY;

            // The clip width is twice the distance from animatedX to the screen centre. On a 240
            // px screen, animatedX 0 gives 240 and animatedX 120 gives 0.
            g.setClip(animatedX, animatedY, (GameCanvas.screenWidth >> 1) - animatedX << 1, viewHeight);

            // When the animation time has passed, its queued action runs and this frame's drawing
            // is skipped, because that action may deactivate the menu.
            if (System.currentTimeMillis() - this.animStart > this.animDuration) {

                this.animating = false;

                if (this.animNextAction != -1) {

                    this.runCommand(this.animNextAction);
                    this.animNextAction = -1;

                    animationFinished = true;
                }
            }
        }

        if (animationFinished) {

            g.setClip(this.savedClipX, this.savedClipY, this.savedClipWidth, this.savedClipHeight);
            return;
        }

        // Keep the clip as it is now, animated or not, so it can be restored after the content
        // band is clipped.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        if (paintMainMenu) {

            GameApp.selectFont(this.titleFont);

            this.owner.applyFontStyle(this.titleStyle);

            // Layout 0 uses the owner's frame graphic. Other layouts fill a box and draw its top,
            // left and right edges.
            switch (this.layoutMode) {

                case 0:

                    this.owner.drawFrame(g, drawX, drawY);
                    break;

                default:

                    g.setColor(0);

                    g.fillRect(drawX, drawY, width, height);

                    g.setColor(0);

                    g.fillRect(drawX, drawY, width, 1);

                    g.fillRect(drawX, drawY, 1, height);

                    g.fillRect(drawX + width - 1, drawY, 1, height);
                    break;
            }

            if (this.title != null && this.title.length() > 0) {

                if (this.layoutMode != 0) {

                    g.setColor(0);

                    g.fillRect(drawX, drawY, width, itemHeight + (itemHeight >> 2));

                    g.setColor(0);

                    g.fillRect(drawX, drawY + itemHeight + (itemHeight >> 2), width, 1);
                }

                // The title is cut to 80 % of the panel width, with ".." marking the cut.
                String clippedTitle = GameApp.buildText(this.titleFont, this.title, (width * 80) / 100, "..");

                this.owner.drawText(g,
                        clippedTitle,
                        GameCanvas.screenWidth >> 1, drawY + (itemHeight + 4 >> 1),
                        Graphics.VCENTER | Graphics.HCENTER);
            }

            // Content starts below the title band, which is one and a quarter lines high, plus an
            // eighth-line gap. For a 16 px font that is 16 + 4 + 2 = 22 px under drawY.
            int contentY = drawY + (itemHeight + (itemHeight >> 2) + (itemHeight >> 3));
            int contentTop = contentY;

            // Same bottom limit as textBottom: layout 0 leaves a hint band and layout 1 does not.
            int contentBottom = (drawY + (GameCanvas.screenHeight - (this.marginY << 1))) - (itemHeight + (itemHeight >> 2));

            if (this.layoutMode == 1) {

                contentBottom = drawY + (GameCanvas.screenHeight - (this.marginY << 1));
            }

            int centerY = contentY + (contentBottom - contentY >> 1);

            GameApp.selectFont(this.textFont);

            this.owner.applyFontStyle(this.itemStyle);

            int itemCount = this.items.size();

            if (itemCount > 0) {

                // VCENTER centres the whole block of lines in the content area, even when it
                // overflows. TOP pushes the lines down below the space for the up-marker sprite in
                // layout 0, or by half a line in layout 1.
                if (this.anchorMode == Graphics.VCENTER) {

                    contentY = centerY - ((itemCount * itemHeight) >> 1);

                } else if (this.anchorMode == Graphics.TOP) {

                    if (this.layoutMode == 0) {

                        contentY += this.owner.sprites[5].getBaseHeight();

                    } else {

                        contentY += itemHeight >> 1;
                    }
                }

                // Lines that fit are the space plus half a line, divided by the line height, so a
                // nearly full last line counts. With 10 lines, 100 px of space and 16 px lines:
                // (100 + 8) / 16 = 6 fit, giving scrollCount 4.
                this.scrollCount = this.items.size() - ((contentBottom - contentY) + (itemHeight >> 1)) / itemHeight;

                if (this.scrollCount < 0) {

                    this.scrollCount = 0;
                }

                // Clamped here because tick() may have scrolled against an older, larger count.
                if (this.scrollIndex >= this.scrollCount) {

                    this.scrollIndex = this.scrollCount;
                }

                // Up marker (argument 11) when scrolled down, in layout 0 only.
                if (this.scrollIndex > 0 && this.layoutMode == 0) {

                    this.owner.sprites[5].paintFlags(g, GameCanvas.screenWidth - 11 >> 1, contentY - this.owner.sprites[5].getBaseHeight(), 11, 0);
                }

                // While animating, the animated clip is left in place so the reveal is not
                // overridden.
                if (!this.animating) {

                    g.setClip(0, contentY - (itemHeight >> 1), GameCanvas.screenWidth, contentBottom - contentY);
                }

                // Scrolling moves the first line up by one line height per step. Lines are
                // anchored at their vertical centre.
                int lineY = contentY - this.scrollIndex * itemHeight;

                this.owner.applyFontStyle(this.itemStyle);

                int textX = this.alignMode == Graphics.HCENTER ? GameCanvas.screenWidth >> 1 : this.marginX + ((this.gapLeftPercent * width) / 100);

                int textAnchor = this.alignMode == Graphics.HCENTER ? Graphics.VCENTER | Graphics.HCENTER : Graphics.VCENTER | Graphics.LEFT;

                for (int i = 0; i < itemCount; i++) {

                    // A line is drawn only if its lower half-line point lies within the content
                    // band.
                    if (lineY + itemHeight - (itemHeight >> 1) >= contentTop && lineY + itemHeight - (itemHeight >> 1) < contentBottom) {

                        this.owner.drawText(g,
                                (String) this.items.elementAt(i),
                                textX, lineY,
                                textAnchor);
                    }

                    lineY += itemHeight;
                }

                g.setClip(clipX, clipY, clipW, clipH);

                // Down marker (argument 10) at the bottom while more lines remain, in layout 0
                // only.
                if (this.scrollCount > 0 && this.scrollIndex < this.scrollCount && this.layoutMode == 0) {

                    this.owner.sprites[5].paintFlags(g, GameCanvas.screenWidth - 11 >> 1, contentBottom - 4, 10, 0);
                }
            }

            paintHints(g, drawX, contentBottom, false);
        }

        // The sub-menu panel and its hints follow subX, and the sub-menu content is indented by 20
        // % of the screen width.
        if (this.subMenu != null) {

            this.owner.drawFrame(g, this.subX + drawX, drawY);

            this.subMenu.paint(g, this.subX + (20 * GameCanvas.screenWidth) / 100, drawY, true);

            paintHints(g, this.subX + drawX, textBottom, true);
        }

        if (this.pickerOpen) {

            GameApp.selectFont(this.pickerFont);

            this.owner.applyFontStyle(2);

            int fontHeight = GameApp.getFontHeight(this.pickerFont);

            // Measured once per opening, since action 11 resets pickerWidth to -1.
            if (this.pickerWidth == -1) {

                int maxWidth = 0;

                for (int i = 0; i < this.pickerLabels.length; i++) {

                    int labelWidth = GameApp.getStringWidth(this.pickerFont,
                            this.pickerLabels[i]);

                    if (labelWidth > maxWidth) {

                        maxWidth = labelWidth;
                    }
                }

                this.pickerWidth = maxWidth + fontHeight;
            }

            // Row i is drawn at screenHeight - (i + 1) * fontHeight, so the list grows upward from
            // the bottom-left corner.
            int drawYStart = GameCanvas.screenHeight - fontHeight;

            for (int i = 0; i < this.pickerLabels.length; i++) {

                g.setColor(0);

                g.fillRect(0, drawYStart, this.pickerWidth, fontHeight);

                g.setColor(16777215);

                if (i == this.pickerIndex) {

                    // triangle wave over a 2048 ms period for the pulsing highlight
                    int phase = 2047 & (int) System.currentTimeMillis();

                    if (phase >= 1024) {

                        phase = 2048 - phase;
                    }

                    // Phase 512 gives 127, phase 1024 gives 255, and phase 1536 folds to 512 and
                    // gives 127 again.
                    int pulse = (phase * 255) >> 10;

                    g.setColor(pulse, pulse, pulse);
                }

                // The one-pixel black border is left around the inner fill.
                g.fillRect(0 + 1, drawYStart + 1, this.pickerWidth - 2, fontHeight - 2);

                this.owner.drawText(g,
                        this.pickerLabels[i],
                        0 + (this.pickerWidth >> 1),
                        drawYStart + (fontHeight >> 1) + 2 - 3,
                        Graphics.VCENTER | Graphics.HCENTER);

                drawYStart -= fontHeight;
            }
        }

        g.setClip(this.savedClipX, this.savedClipY, this.savedClipWidth, this.savedClipHeight);
    }

    /**
     * Layout 0 draws the hints at the given box position. Other layouts move the box to the bottom
     * strip across the panel width and add arrows above and below it while lines are hidden in
     * that direction.
     */
    private void paintHints(Graphics g, int boxX, int boxY, boolean sub) {

        int leftHint;
        int rightHint;

        if (sub) {

            leftHint = this.subLeftHintId;

            rightHint = this.subRightHintId;

        } else {

            leftHint = this.leftHintId;

            rightHint = this.rightHintId;
        }

        int fontHeight = GameApp.getFontHeight(this.titleFont);

        int width = GameCanvas.screenWidth - (this.marginX << 1);

        if (this.layoutMode != 0) {

            boxX = 0;
            boxY = GameCanvas.screenHeight - fontHeight;

            g.setColor(0);

            g.fillRect(boxX, boxY, width, fontHeight + (fontHeight >> 2));

            g.setColor(0);

            g.fillRect(boxX, boxY, width, 1);

            if (this.scrollIndex > 0) {

                drawArrow(g, boxX + (width >> 1), boxY - 12, 6, (byte) 2, 16776960);
            }

            if (this.scrollCount > 0 && this.scrollIndex < this.scrollCount) {

                drawArrow(g, boxX + (width >> 1), boxY, 6, (byte) 3, 16776960);
            }
        }

        GameApp.selectFont(this.titleFont);

        this.owner.applyFontStyle(this.titleStyle);

        // hint ids are 1-based offsets into the text table starting at 15
        if (leftHint != 0) {

            this.owner.drawText(g,
                    GameCanvas.getText(leftHint + 15 - 1),
                    boxX + 4, boxY + (fontHeight + 4 >> 1),
                    Graphics.VCENTER | Graphics.LEFT);
        }

        if (rightHint != 0) {

            this.owner.drawText(g,
                    GameCanvas.getText(rightHint + 15 - 1),
                    (boxX + width) - 4, boxY + (fontHeight + (fontHeight >> 2) >> 1),
                    Graphics.VCENTER | Graphics.RIGHT);
        }
    }

    /**
     * Runs the right action whatever keys are passed.
     */
    public final void onAction(int keys) {

        runCommand(this.rightActionId);
    }

    /**
     * Afterwards a left key press in tick() runs action 1, provided a left hint is shown and no
     * sub-menu is open.
     */
    public final void onBack(int keys) {

        // onBack only overwrites leftActionId and runs nothing.
        this.leftActionId = 1;
    }

    /**
     * Unknown ids do nothing. Actions that start a slide or animation (1, 2, 4) are called again
     * by tick() or paint() when the motion ends, and they tell the two calls apart by whether the
     * queued field is already set.
     */
    private void runCommand(int action) {

        switch (action) {

            case 1:

                // The first call slides the panel off the bottom and queues itself; the final call
                // leaves for state 100 and stops the session's channel mode.
                if (this.pendingAction == -1) {

                    this.targetY = GameCanvas.screenHeight;
                    this.state = 3;

                    this.pendingAction = action;

                    break;
                }

                this.owner.session.screenState = -1;

                this.owner.session.sound().setMode(0);

                this.owner.changeState(100);

                this.active = false;
                break;

            case 2:

                if (this.pendingAction == -1) {

                    this.targetY = GameCanvas.screenHeight;
                    this.state = 3;

                    this.pendingAction = action;

                    break;
                }

                this.active = false;
                break;

            case 3:

                // The sub-menu starts off the right edge. Its width is the screen less 2 px and
                // less the 20 % indent. It shows (screenHeight - 2 × fontHeight) / fontHeight
                // rows, so a 320 px screen with 16 px rows gives 18. It needs a callback for its
                // label.
                this.subMenu = new SubMenu(this.owner);
                this.subMenu.init();

                int width = GameCanvas.screenWidth;

                this.subX = width;
                this.subTargetX = 0;

                this.subState = 1;

                int xOffset = 20 * GameCanvas.screenWidth / 100;
                int availWidth = GameCanvas.screenWidth - 2;

                width = availWidth - xOffset;

                int fontHeight = GameApp.getFontHeight(1);

                int visibleItems = ((GameCanvas.screenHeight - (fontHeight << 1)) / fontHeight);

                this.subMenu.setup(2, 256, width, this.callback.getLabel(), 1, 1, visibleItems, false, false);

                this.subMenu.setColors(-16777216, -16777216, 0, 2, 2, 0);

                this.subLeftHintId = 17;
                this.subLeftActionId = 5;

                this.subRightHintId = 13;
                this.subRightActionId = 6;
                break;

            case 4:

                // Collapses the clip from the full screen onto the selected row over 300 ms.
                // animNextAction is set after startAnimation because that call clears it.
                if (this.animNextAction == -1) {

                    startAnimation(
                            0,
                            GameCanvas.screenWidth >> 1,
                            0,
                            this.owner.session.selectedRowY,
                            GameCanvas.screenHeight,
                            this.owner.session.selectedRowY,
                            0x12c);

                    this.animNextAction = action;

                    break;
                }

                this.active = false;
                break;

            case 5:

                // Sends the sub-menu's chosen id, then slides the sub-menu out; tick() removes it
                // once it reaches the right edge.
                this.owner.session.sound().sendReply(true, this.subMenu.getSelectedId(), this.callback.getLabel(), this.callback.getItemId());

                this.subState = 3;

                this.subTargetX = GameCanvas.screenWidth;
                break;

            case 6:

                this.subState = 3;

                this.subTargetX = GameCanvas.screenWidth;
                break;

            case 7:

                runCommand(4);
                break;

            case 8:

                if (applying) {

                    return;
                }

                applying = true;

                // Works on the session's main menu and its slot rather than on this instance: it
                // closes the popup, collapses the menu, removes the item, scrolls to its position,
                // then reports the deletion.
                this.owner.session.popup.runCommand(2);

                this.owner.session.menu.runCommand(4);

                this.owner.session.removeSlotItem(this.owner.session.menu.slot, this.owner.session.menu.slotIndex);

                this.owner.session.scrollTo(this.owner.session.menu.slotIndex);

                this.owner.session.sound().deleteItem(false, this.owner.session.menu.slot, this.owner.session.menu.slotIndex);

                applying = false;
                break;

            case 9:

            case 18:

                // Action 2 on the popup starts its slide-out; a second call from tick()
                // deactivates it.
                this.owner.session.popup.runCommand(2);
                break;

            case 10:

                // While a downloaded contest chain runs, taking an attachment of folder 1 asks
                // first; the yes (17, then 19) ends the chain and takes it.
                if (this.owner.player.activeChain >= 0 && this.slot == 1) {

                    this.owner.session.showRetryMenu();

                    break;
                }

                // Uses this menu's own slot and index with the attachment id from its callback.
                this.owner.session.sound().takeAttachment(true, this.slot, this.slotIndex, this.callback.getAttachmentId());
                break;

            case 11:

                // Ignored while the picker is already open, so the current selection is kept.
                if (!this.pickerOpen) {

                    this.pickerIndex = 0;
                    this.pickerLabels = this.defaultLabels;
                    this.pickerActions = this.defaultActions;
                    this.pickerWidth = -1;
                    this.pickerOpen = true;
                }
                break;

            case 12:

                this.pickerOpen = false;

                this.owner.session.showFailMenu();
                break;

            case 13:

                this.pickerOpen = false;

                // Opens the sub-menu in the same way as action 3.
                runCommand(3);
                break;

            case 14:

                this.pickerOpen = false;

                // Same request as action 10, without the chain check.
                this.owner.session.sound().takeAttachment(true, this.slot, this.slotIndex, this.callback.getAttachmentId());
                break;

            case 15:

                this.owner.session.popup.runCommand(2);

                // The item data comes from the callback of the session's main menu, not from this
                // popup's callback.
                this.owner.session.sound().takeItemAttachment(true, this.owner.session.menu.callback.getItemId(),
                        this.owner.session.menu.callback.getAttachmentPart(),
                        this.owner.session.menu.callback.getIndex());
                break;

            case 16:

                this.owner.session.popup.runCommand(2);
                break;

            case 17:

                this.owner.session.popup.runCommand(2);

                ScrollMenu popup = this.owner.session.popup;
                // The popup runs action 19 later, when its close() is called, after its
                // slide-out has been started here.
                popup.deferredAction = 19;
                break;

            case 19:

                // Then the attachment is taken through action 10 on the session's main menu, using
                // that menu's slot.
                this.owner.player.resetChains();

                this.owner.session.menu.runCommand(10);
                break;
        }
    }

    /**
     * The bottom values are used in paint() as bottom-edge coordinates, not heights.
     */
    public final void startAnimation(int fromX, int toX, int fromY, int toY, int fromBottom,
            int toBottom, int duration) {

        // Rendering also depends on animStart: paint() interpolates from it and ends the animation
        // once the time since it exceeds animDuration.
        this.animStart = System.currentTimeMillis();

        this.animFromX = fromX;
        this.animFromY = fromY;
        this.animFromBottom = fromBottom;

        this.animToX = toX;
        this.animToY = toY;
        this.animToBottom = toBottom;

        // the duration argument is ignored; the animation always runs 300 ms
        this.animDuration = 0x12c;

        this.animating = true;

        // Clears any queued action, so a caller that wants one must set animNextAction after this
        // call.
        this.animNextAction = -1;
    }

    /**
     * The shape is fixed whatever size is passed. Directions 0 and 1 draw nine rows of widths 1 to
     * 5 and back to 1: direction 0 keeps a common right edge and direction 1 a common left edge.
     * Directions 2 and 3 draw rows 1 to 4, each 2 × row wide and centred near x, growing down from
     * y + 7 for 2 and up from y + 7 for 3.
     */
    private static void drawArrow(Graphics g, int x, int y, int size, byte dir, int color) {

        int startX = x - 1;
        int startY = y;

        switch (dir) {

            case 0:

            case 1:

                int xStep = 0;

                for (int i = 0; i < 9; i++) {

                    if (dir == 0) {

                        if (i <= 4) {

                            fillHorizontalLine(g, startX + 7 - i, startY + i, ++xStep, 1, color);

                        } else {

                            xStep--;

                            fillHorizontalLine(g, startX + 7 - (xStep - 1), startY + i, xStep, 1, color);
                        }

                    } else if (i <= 4) {

                        fillHorizontalLine(g, startX, startY + i, ++xStep, 1, color);

                    } else {

                        fillHorizontalLine(g, startX, startY + i, --xStep, 1, color);
                    }
                }
                break;

            case 2:

            case 3:

                startY += 7;

                for (int row = 0; row < 9; row++) {

                    if (dir == 2) {

                        if (row <= 4) {

                            fillHorizontalLine(g, startX - row, startY + row, row << 1, 1, color);
                        }

                    } else if (row <= 4) {

                        fillHorizontalLine(g, startX - row, startY - row, row << 1, 1, color);
                    }
                }
                break;
        }
    }

    /**
     * Always one pixel tall whatever height is passed. The caller's colour is restored afterwards,
     * so drawing an arrow does not change the current colour.
     */
    private static void fillHorizontalLine(Graphics g, int x, int y, int width, int height, int color) {

        int previousColor = g.getColor();

        g.setColor(color);

        g.fillRect(x, y, width, 1);

        g.setColor(previousColor);
    }
}
