import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameApp extends GameCanvas {
    public Display display;
    /** Current screen/state identifier. */
    static int screen;
    /** Saved state identifier. */
    private static int gameMode;
    private static int languageIndex;
    /** Target vector for wrapped text lines. */
    private static Vector cachedStrings;
    /** Collected strings. */
    Vector messages = new Vector();
    /** Copy of the collected strings taken when leaving the game view. */
    private Vector pendingItems;
    /** Currently active game view. */
    private static Scene activeView;
    boolean paused;

    SessionState player;
    static int frameCount2;

    int fontScale = 1;

    int repaintFlag = 1;
    private int keyBuffer[] = new int[20];
    int anchorX2;
    int anchorY;

    private int focusIndex = -1;

    static int activeIndex = -1;
    private int boxTop;

    private boolean pendingReset;
    private boolean actionFailed;
    boolean dirty;
    private int rowHeights[];

    private MenuItem itemViews[];

    private int columnHeights[];

    private String message;
    Sprite sprites[];
    private static int colorPalette[] = {
            0x85D97D, 0xBDBDBD, 0xFFFFFF,
            0xC79EFF, 0x7285E4, 0xFFFFFF,
            0x000000, 0x000000, 0x000000,
            0x000000
    };
    private static int delayTicks;
    /** Accumulated elapsed time. */
    private static int cycle;
    /** Collection of fonts used in the game. */
    private static Actor enemies[];
    /** Font currently selected for rendering. */
    private static Actor currentFont;
    /** Color pairs for fonts. */
    private static int colorPairs[][] = {
            {0xFFFFFFFF, 0xFFFF4040},
            {0xFFFFFFFF, 0xFF000000},
            {0xFF000000, 0xFFFFD200},
            {0xFF000000, 0xFF808080},
            {0xFF000000, 0xFF00FF00},
            {0xFF000000, 0xFFFF4040}
    };
    /** Alternate color pairs for fonts. */
    private static int colorPairsB[][] = {
            {0xFFFFFFFF, 0xFFFF4040},
            {0xFFFFFFFF, 0xFF000000},
            {0xFF000000, 0xFFFFD200}
    };
    /** Step counter for the loading states. */
    private static int frameTick;
    /** Synchronization lock used when updating the game state. */
    private static String lock = "gs_mutex";
    /** Current step of the transition in state 155. */
    private int menuStep;
    /** Number of transition steps. */
    private int menuStepLimit;
    private int itemFlags[];
    int slotValues[];
    private String slotNames[];
    private String hintLines[];
    private int itemCounts[];
    private int costs[];
    int anchorY2;
    /** Height of font 1. */
    private int cellWidth;
    /** Width of the panel area. */
    private int panelWidth;
    /** Height of the panel area, at most 73. */
    private int areaWidth;
    /** Left offset of the panel area. */
    private int iconWidth;
    /** Top of the panel area. */
    private int areaTop;
    /** Top of the content area. */
    private int contentTop;
    /** Height of the content area. */
    private int contentHeight;
    /** Panel width minus margins. */
    private int levelX;
    /** Height of font 0. */
    private int defaultRowHeight;
    private static int resumeState;
    private int pieceX;
    /**
     * Per-frame tick. elapsed is added to cycle and counted off delayTicks. All state changes
     * happen while holding lock.
     */
    public final void update(int elapsed) {
        // A finished session task is cancelled before the frame runs.
        if (session != null && session.getTask() != null && session.getTask().isDone()) {
            session.getTask().cancel();
        }
        synchronized (lock) {
            int delta = elapsed;
            GameCanvas base = this;
            cycle += delta;
            // The delay never drops below zero; key 0x20 cuts it short in every state except 91.
            if (delayTicks > 0) {
                if ((delayTicks -= delta) < 0) {
                    delayTicks = 0;
                }
                if (screen != 91 && (base.pressedKeys & 0x20) != 0) {
                    delayTicks = 0;
                }
            }
            // In states 102 and 103, key 0x40000 with sub label 9 jumps to state 145 and ends this
            // frame.
            if ((screen == 103 || screen == 102) && (super.pressedKeys & 0x40000) != 0 && super.subLabelIndex == 9) {
                changeState(145);
                return;
            }
            // In-game states take key 0x40000 with sub label 8 here. The label indexes and the
            // collected messages are saved first, then state 103 is opened when there is no active
            // view (returning later to 501), otherwise state 102 with the music paused.
            if (screen >= 500 && (super.pressedKeys & 0x40000) != 0 && super.subLabelIndex == 8) {
                super.spareCounter = super.labelIndex;
                super.spareOffset = super.subLabelIndex;
                if (!messages.isEmpty()) {
                    int size = messages.size();
                    pendingItems = new Vector(size);
                    for (int index = 0; index < size; index++) {
                        // The copy is a new vector, so later edits to messages leave it unchanged.
                        pendingItems.addElement((String) messages.elementAt(index));
                    }
                }
                if (activeView == null) {
                    gameMode = 501;
                    changeState2(103);
                    return;
                }
                gameMode = screen;
                ((GameCanvas)this).pauseMusic();
                changeState2(102);
            }
            if (screen == 151) {
                releaseResources();
                changeState(100);
            } else if (screen == 155) {
                menuStep++;
                if (menuStep > menuStepLimit) {
                    // Returning from pause goes straight back to 501 with the saved label indexes
                    // and loads nothing.
                    if (paused) {
                        paused = false;
                        screen = 501;
                        ((GameCanvas)this).setLabelIndexes(super.spareCounter, super.spareOffset);
                    } else {
                        screen = resumeState;
                        if (resumeState == 501) {
                            GameApp app = this;
                            // A pending reset recentres once, then both flags are cleared.
                            if (pendingReset) {
                                app.centerOnFocus();
                                app.actionFailed = false;
                                app.pendingReset = false;
                            }
                            app.focusIndex = 0;
                            app.runState(1001);
                        } else {
                            activeView.enter();
                        }
                    }
                } else if (resumeState == 501) {
                    // Game assets 126 to 144 are loaded across steps 1 to 5 so that no single
                    // frame does all the work. If menuStepLimit is below 5, the later groups are
                    // never loaded here.
                    int step = menuStep;
                    GameApp app = this;
                    switch (step) {
                        case 1:
                            app.loadAsset(126);
                            app.loadAsset(127);
                            app.loadAsset(128);
                            app.loadAsset(129);
                            app.loadAsset(130);
                            app.shiftMapBuffer(0, 0);
                            break;
                        case 2:
                            app.loadAsset(131);
                            app.loadAsset(132);
                            app.loadAsset(133);
                            app.loadAsset(134);
                            break;
                        case 3:
                            app.loadAsset(135);
                            app.loadAsset(136);
                            app.loadAsset(137);
                            app.loadAsset(138);
                            break;
                        case 4:
                            app.loadAsset(139);
                            app.loadAsset(140);
                            app.loadAsset(141);
                            app.loadAsset(142);
                            break;
                        case 5:
                            app.loadAsset(143);
                            app.loadAsset(144);
                            break;
                    }
                } else {
                    // Other views load in steps through prepare, one step per frame.
                    activeView.prepare(menuStep);
                }
            } else if (screen >= 500) {
                int key = elapsed;
                GameApp app = this;
                if (screen == 501) {
                    app.updateState();
                } else if (activeView != null) {
                    activeView.update(key);
                } else if (screen == 523) {
                    app.handleInput();
                } else if (screen == 529) {
                    GameApp app1 = app;
                    // State 529 picker. Keys 0x140000 leave without change, keys 0x21020 store
                    // rowHeights[pieceX] for boxTop and leave, and the remaining two key sets move
                    // pieceX within 0 to rowHeights.length - 1.
                    if ((((GameCanvas)app).pressedKeys & 0x140000) != 0) {
                        app1.changeState(523);
                    } else if ((((GameCanvas)app1).pressedKeys & 0x21020) != 0) {
                        app1.player.setEntry(app1.boxTop, app1.rowHeights[app1.pieceX]);
                        app1.changeState(523);
                    } else if ((((GameCanvas)app1).pressedKeys & 0x10010) != 0) {
                        if (app1.pieceX > 0) {
                            app1.pieceX--;
                        }
                    } else if ((((GameCanvas)app1).pressedKeys & 0x4040) != 0 && app1.pieceX < app1.rowHeights.length - 1) {
                        app1.pieceX++;
                    }
                } else {
                    app.pollInput();
                }
            } else {
                int key = elapsed;
                GameApp app = this;
                switch (screen) {
                    case 0:
                        app.changeState(1);
                        break;
                    case 1:
                        // Loading runs one step per frame, counted by frameTick. The next state is
                        // entered only after all steps are done and the delay has run out.
                        switch (frameTick) {
                            case 0:
                                ((GameCanvas)app).loadAppProperties();
                                frameTick++;
                                break;
                            case 1:
                                // A failed profile load leaves player null.
                                if (!app.loadProfile()) {
                                    GameApp app1 = app;
                                    app.player = null;
                                }
                                frameTick++;
                                break;
                            case 2:
                                Sprite.initChunkCount(8);
                                Sprite.load("/img.dat");
                                Sprite.keepStream = true;
                                app.sprites = new Sprite[25];
                                frameTick++;
                                break;
                            case 3:
                                {
                                    GameApp app1 = app;
                                    (enemies = new Actor[4])[0] = new Actor("/fsmall",colorPairsB);
                                    enemies[1] = new Actor("/facme", colorPairsB);
                                    enemies[2] = new Actor("/fsqlr", colorPairs);
                                    enemies[1].charSpacing = -3;
                                    enemies[1].lineSpacing = -4;
                                    enemies[2].charSpacing = -2;
                                    enemies[3] = enemies[1];
                                    currentFont = enemies[1];
                                    app1.itemFlags = new int[16];
                                    app1.slotValues = new int[16];
                                    app1.slotNames = new String[16];
                                    app1.hintLines = new String[16];
                                    app1.itemCounts = new int[16];
                                    app1.costs = new int[11];
                                    app1.cellWidth = getFontHeight(1);
                                    app1.defaultRowHeight = getFontHeight(0);
                                    GameApp app2 = app1;
                                    app1.areaTop = getFontHeight(2) + 15;
                                    int bottom = GameCanvas.screenHeight - 16;
                                    app2.areaWidth = bottom - app2.areaTop;
                                    if (app2.areaWidth > 73) {
                                        app2.areaWidth = 73;
                                        // Shift binds looser than + and -, so this is (bottom - 73
                                        // + areaTop) >> 1, which centres the 73-pixel band in the
                                        // space. Example: screenHeight 208 and font 2 height 12
                                        // give areaTop 27 and bottom 192; the band becomes
                                        // 73..146.
                                        app2.areaTop = bottom - 73 + app2.areaTop >> 1;
                                        bottom = app2.areaTop + 73;
                                    }
                                    app2.panelWidth = GameCanvas.screenWidth - 28;
                                    // Shift binds looser than minus, so the 28 spare pixels are
                                    // halved, giving a left offset of 14 that centres the panel.
                                    app2.iconWidth = GameCanvas.screenWidth - app2.panelWidth >> 1;
                                    app2.contentTop = app2.areaTop + 5;
                                    app2.contentHeight = bottom - app2.contentTop;
                                    app2.levelX = app2.panelWidth - 10;
                                    frameTick++;
                                    break;
                                }
                            default:
                                if (hasPlatformUrl()) {
                                    app.changeState(2);
                                }
                                break;
                        }
                        break;
                    case 2:
                        switch (frameTick) {
                            case 0:
                                app.loadGameData();
                                frameTick++;
                                break;
                            default:
                                if (hasPlatformUrl()) {
                                    app.changeState(3);
                                }
                                break;
                        }
                        break;
                    case 3:
                        switch (frameTick) {
                            case 0:
                                frameTick++;
                                break;
                            case 1:
                                app.loadAsset(121);
                                app.loadAsset(122);
                                app.loadAsset(123);
                                app.loadAsset(124);
                                app.loadAsset(125);
                                frameTick++;
                                break;
                            default:
                                if (hasPlatformUrl()) {
                                    // A session is only created when connected.
                                    if (GameCanvas.connected) {
                                        ((GameCanvas)app).session = new GameSession(((GameCanvas)app).midlet, app);
                                        ((GameCanvas)app).session.start();
                                    }
                                    // A negative language index means none was detected, and state
                                    // 20 is entered instead of 4.
                                    if ((languageIndex = ((GameCanvas)app).detectLanguage()) >= 0) {
                                        app.loadLanguage();
                                        app.changeState(4);
                                    } else {
                                        app.changeState(20);
                                    }
                                }
                                break;
                        }
                        break;
                    case 4:
                        // In state 4, fontScale serves as the sound on/off flag. The player is
                        // only touched when sound is enabled.
                        if ((((GameCanvas)app).pressedKeys & 0x20000) != 0) {
                            app.fontScale = 1;
                            if (GameCanvas.soundEnabled) {
                                GameCanvas.soundPlayer.setEnabled(app.fontScale != 0);
                            }
                        } else if ((((GameCanvas)app).pressedKeys & 0x40000) != 0) {
                            app.fontScale = 0;
                            if (GameCanvas.soundEnabled) {
                                GameCanvas.soundPlayer.setEnabled(app.fontScale != 0);
                            }
                        }
                        app.pollInput();
                        break;
                    case 80:
                        app.pollInput();
                        if (hasPlatformUrl()) {
                            app.changeState(91);
                        }
                        break;
                    case 91:
                        // State 91 reads input only when buyExitEnabled is set.
                        if (GameCanvas.buyExitEnabled) {
                            app.pollInput();
                        }
                        if (hasPlatformUrl()) {
                            app.changeState(99);
                        }
                        break;
                    case 201:
                        // Any key leaves state 201.
                        if (((GameCanvas)app).pressedKeys != 0) {
                            app.changeState(202);
                        }
                        break;
                    case 203:
                        {
                            ((GameCanvas)app).session.poll();
                            break;
                        }
                    case 204:
                        app.pollInput();
                        if (app.itemViews != null) {
                            app.itemViews[0].update();
                        }
                        break;
                    case 207:
                        ((GameCanvas)app).session.update(key);
                        break;
                    default:
                        app.pollInput();
                        break;
                }
            }
            return;
        }
    }

    /** Saves the label indexes, pauses the music and enters state 156. */
    final void beginTransition() {
        super.spareCounter = super.labelIndex;
        super.spareOffset = super.subLabelIndex;
        ((GameCanvas)this).pauseMusic();
        gameMode = screen;
        changeState2(156);
    }

    /**
     * Sets the ticks that update counts down; hasPlatformUrl reports true once they reach zero.
     */
    private static void setDelay(int delay) {
        delayTicks = delay;
    }

    /** Returns true once the delay has run out. */
    private static boolean hasPlatformUrl() {
        if (delayTicks <= 0) {
            return true;
        }

        return false;
    }

    public static Actor createCache() {
        return currentFont;
    }

    /** 0: /fsmall, 1 and 3: /facme, 2: /fsqlr */
    static void selectFont(int index) {
        currentFont = enemies[index];
    }

    final void applyFontStyle(int style) {
        currentFont.setStyle(style);
    }

    static void applyFontStyleStatic(int style) {
        currentFont.setStyle(style);
    }

    static int getFontHeight(int index) {
        return enemies[index].getHeight();
    }

    static int getStringWidth(int index, String text) {
        return enemies[index].stringWidth(text);
    }

    public static int getSubstringWidth(int index, String text, int start, int end) {
        int width;

        return width = enemies[index].stringWidth(text.substring(start, end));
    }

    public static int getCharWidth(int index, char c) {
        int width;

        return width = enemies[index].charWidth(c);
    }

    public static String buildText(int index, String text, int start, String suffix) {
        return enemies[index].clip(text, start, suffix);
    }

    final void drawText(Graphics graphics, String text, int x, int y, int align) {
        drawTextAligned(graphics, text, x, y, align, false);
    }

    static void drawTextAligned(Graphics graphics, String text, int x, int y, int align, boolean wrap) {
        currentFont.drawString(graphics, text, x, y, align, wrap);
    }

    static int measureText(Graphics graphics, String text, int x, int y, int align, int width, boolean wrap) {
        return currentFont.drawString(graphics, text, x, y, align, width, false);
    }

    public static void setLines(Vector lines) {
        cachedStrings = lines;
    }

    /**
     * Splits text into lines no wider than maxWidth in font fontIndex and appends them, trimmed,
     * to the vector given to setLines, which must be set first. A plain space is a soft break
     * point; '|' and any character below space force a break.
     */
    public static void wrapText(String text, int maxWidth, int fontIndex) {
        int start = 0;
        int lineEnd = 0;
        int pos = 0;
        boolean pendingBreak = false;

        while (pos < text.length()) {
            char ch;
            if ((ch = text.charAt(pos)) <= ' ' || ch == '|') {
                if (ch >= ' ' && ch != '|') {
                    // Leading spaces are skipped so a line never starts with one.
                    if (pos == start) {
                        pos++;
                        lineEnd = pos;
                        start = pos;
                        continue;
                    }
                } else {
                    pendingBreak = true;
                }

                int savedEnd = pos;
                int w = getSubstringWidth(fontIndex, text, start, pos);

                // While the text since start overflows, emit lines. When no break point fits
                // (start == lineEnd), pos is stepped back one character at a time until the piece
                // fits, so a long word is split, and the scan then resumes from that point.
                while (w > maxWidth) {
                    if (start == lineEnd) {
                        for (; getSubstringWidth(fontIndex, text, start, pos) > maxWidth && pos > start; pos--) {
                            ;
                        }

                        lineEnd = pos;
                    }

                    addLine(text, start, lineEnd);
                    start = lineEnd;

                    // The break point itself is a space; skip it so the next line does not start
                    // with it.
                    if (text.charAt(start) == ' ') {
                        start++;
                    }

                    lineEnd = pos;
                    if (pos > start)
                        w = getSubstringWidth(fontIndex, text, start, pos);
                    else
                        w = 0;

                    // Nothing remains after the split, so the forced break is dropped rather than
                    // adding an empty line.
                    if (w == 0)
                        pendingBreak = false;
                }

                // The current separator becomes the last known break point, so the next overflow
                // cuts here.
                lineEnd = savedEnd;

                // A forced break ends the line just before the separator and starts the next line
                // after it, so '|' and control characters never appear in the output.
                if (pendingBreak) {
                    addLine(text, start, pos);
                    lineEnd = pos + 1;
                    start = pos + 1;
                    pendingBreak = false;
                }
            }

            pos++;
        }

        // Trailing text after the last separator is split at most once, at lineEnd, and lineEnd +
        // 1 skips the separator. A remainder that is still too wide stays on one line.
        if (pos > start) {
            int w;
            if ((w = getSubstringWidth(fontIndex, text, start, pos)) > maxWidth && start < lineEnd) {
                addLine(text, start, lineEnd);
                start = lineEnd + 1;
            }

            if (start < pos) {
                addLine(text, start, pos);
            }
        }
    }

    /**
     * The line is trimmed, so surrounding spaces and control characters are dropped.
     */
    private static void addLine(String text, int start, int end) {
        String line = text.substring(start, end);
        cachedStrings.addElement(line.trim());
    }

    /**
     * Releases the current screen before switching; calling changeState2 alone skips this release.
     */
    final void changeState(int next) {
        releaseScreen(screen);
        changeState2(next);
    }
}
