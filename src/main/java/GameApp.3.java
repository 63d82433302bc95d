import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas: screen state machine and menu screens.
 */
public final class GameApp extends GameCanvas {

    /** Display reference */
    public Display display;

    static int screen;

    private static int gameMode;

    /** Parent screen used by the back action of sub-menus */
    private static int returnState;

    private static int languageIndex;

    private static Vector cachedStrings;

    Vector messages = new Vector();

    private Vector pendingItems;

    private static Scene activeView;

    boolean paused = false;

    /** Player character names */
    public static final String[] PLAYER_NAMES = {"AXEL", "JUDY"};

    /** Player's session data */
    SessionState player;

    static int frameCount2;

    static short[][] scriptData;

    int fontScale = 1;

    int repaintFlag = 1;

    private int cursorX = 0;

    private int cost = 0;

    private int[] keyBuffer = new int[20];

    int anchorX2;

    int frameDelay;

    int[] colorParts = new int[3];

    private Sprite activeDialog;

    static int activeIndex = -1;

    private Image backBuffer = null;

    public static int bestScore;

    private int boxTop;

    private boolean pendingReset;

    private boolean actionFailed;

    boolean dirty;

    private int[] rowHeights;

    private MenuItem[] itemViews = null;

    private int[] columnHeights = null;

    private int firstItem = 0;

    private int itemCount;

    private Object[] menuLabels;

    private String message = null;

    private Sprite activeButton;

    private static int[] colorPalette = {8771965, 12434877, 16777215, 13082367, 7505380, 16777215, 0, 0, 0, 0};

    private static boolean inMenu = false;

    private static int[][] colorPairs = {{-1, -49088}, {-1, -16777216}, {-16777216, -11776}, {-16777216, -8355712},
            {-16777216, -16711936}, {-16777216, -49088}};

    private static int[][] colorPairsB = {{-1, -49088}, {-1, -16777216}, {-16777216, -11776}};

    private static int frameTick;

    private int menuStep;

    private int menuStepLimit;

    private int blinkStep;

    private long deadline;

    private int[] itemFlags;

    int[] slotValues;

    private String[] slotNames;

    private String[] hintLines;

    private int[] itemCounts;

    private int[] costs;

    int anchorY2;

    int columnCount;

    int visibleCount;

    int scrollOffset;

    boolean changed;

    private static int currentState;

    /** Screen to resume after a transition or script */
    private static int resumeState;

    static int countdown;

    int panelY = 104;

    private boolean busy;

    private int pieceX;

    private int animZero;

    private int animOffset;

    int animTicks;

    public static int currentCharacter;

    static int[][] nodeTable;

    static short[] keyCodes;

    static int[] mapIndex;

    static int[] songDurations;

    /**
     * Switches to newState and builds that screen's menu, assets and timers. Several cases
     * reassign screen, so callers cannot assume screen equals newState afterwards.
     */
    private void changeState2(int newState) {
        int previousScreen = screen;
        screen = newState;
        frameTick = 0;

        // Leaving one of the screens 100-110 stores its selection
        if (previousScreen >= 100 && previousScreen <= 110) {
            // Leaving a screen numbered 100 to 110 stores its selected entry in costs at index
            // previousScreen - 100, for example 0 for screen 100 and 10 for screen 110, so costs
            // needs at least 11 slots. This runs after screen already holds the new value.
            costs[previousScreen - 100] = getSelected();
        }

        // The blocks below test current, the value captured here, not screen. A case that
        // reassigns screen, such as 140, 145 or 525, does not trigger the block for the new value;
        // only the fall-through from 140 into 516 shares code.
        int current = screen;
        if (current == 1) {
            loadAsset(0);
            setDelay(4500);
        } else if (current == 2) {
            ((GameCanvas) this).setLabelIndexes(0, 0);
            loadAsset(1);
            setDelay(2000);
        } else if (current == 3) {
            loadAsset(2);
            setDelay(2000);
        } else if (current == 4) {
            open(null, 4, 5, 100, 100);
            changed = true;

            setLocalizedTitle(449);
            buildMenu();
        } else if (current == 20) {
            open(null, 1, 0, 4, 0);

            // One entry per supported language
            for (int i = 0; i < super.langSupported.length; i++) {
                if (super.langSupported[i]) {
                    GameCanvas.langIndex = (byte) i;
                    addItemByKey(518, 9, i + 1);
                }
            }

            columnCount = 0;
            // Both languageIndex and langIndex are set from slotValues[0], after the loop left
            // langIndex at the last supported language.
            GameCanvas.langIndex = (byte) (languageIndex = slotValues[columnCount]);
            buildMenu();
        }
        switch (current) {
            case 90:
                addLocalizedItem(50, 4, 5, GameCanvas.demoMode ? 80 : 91, 100);
                changed = true;

                setLocalizedTitle(124);
                buildMenu();
                break;
            case 100:
                {
                    // Load game icons
                    loadAsset(121);
                    loadAsset(122);
                    loadAsset(123);
                    loadAsset(124);
                    loadAsset(125);
                    open(null, 1, 2, 0, 90);
                    // Store parent state for return navigation.
                    returnState = 100;

                    // Only show "Continue" if player has a save
                    if (player != null && !GameCanvas.demoMode) {
                        addItemByKey(512, 42, 143);
                    }

                    addItemByKey(512, 43, 140);

                    if (GameCanvas.connected && !GameCanvas.demoMode) {
                        addItem(512, GameCanvas.getText(771), 200);
                    }

                    addItemByKey(512, 45, 101);
                    addItemByKey(512, 46, 104);
                    addItemByKey(512, 47, 30);

                    if (GameCanvas.urlAvailable) {
                        addItem(512, GameCanvas.label, 81);
                    }

                    if (GameCanvas.buyMenuEnabled) {
                        addItem(512, GameCanvas.label, 70);
                    }

                    addItemByKey(512, 50, 90);
                    buildMenu();

                    // Cycle through the five menu tracks
                    if (++cursorX >= 5) {
                        cursorX = 0;
                    }
                    ((GameCanvas) this).playMusic(cursorX);
                    break;
                }
            case 101:
                addLocalizedItem(45, 0, 3, 0, returnState);

                if (GameCanvas.soundEnabled) {
                    addItemByKey(1537, 52, 1);
                    setHint(55 + fontScale);
                }

                if (GameCanvas.vibrationEnabled) {
                    addItemByKey(1537, 53, 2);
                    setHint(55 + repaintFlag);
                }

                // Delete save option (only if player has a save)
                if (player != null) {
                    addItemByKey(512, 54, 152);
                }

                buildMenu();
                break;
            case 102:
                loadAsset(121);
                loadAsset(122);
                loadAsset(123);
                loadAsset(124);
                addLocalizedItem(66, 1, 9, 0, 0);

                returnState = 102;

                addItemByKey(512, 58, 145);
                addItemByKey(512, 45, 101);
                addItemByKey(512, 46, 104);
                addItemByKey(512, 59, 150);
                buildMenu();
                break;
            case 103:
                loadAsset(121);
                loadAsset(122);
                loadAsset(123);
                loadAsset(124);

                addLocalizedItem(279, 1, 9, 0, 0);
                returnState = 103;

                addItemByKey(512, 58, 145);
                addItemByKey(512, 67, 520);
                addItemByKey(512, 68, 521);
                addItemByKey(512, 69, 527);
                addItemByKey(512, 70, 522);
                addItemByKey(512, 71, 523);
                addItemByKey(512, 72, 524);

                // Connection-dependent options
                if (GameCanvas.connected) {
                    addItemByKey(512, 819, 528);
                    addItemByKey(512, 845, 530);
                }
                addItemByKey(512, 45, 101);
                addItemByKey(512, 46, 104);

                addItemByKey(512, 57, 150);
                buildMenu();
                break;

            case 140:
                // Ask for confirmation when a save would be replaced
                if (player != null && !GameCanvas.demoMode) {
                    addLocalizedItem(43, 4, 5, 516, 100);
                    changed = true;

                    setLocalizedTitle(62);

                    buildMenu();
                    break;
                }
                // No confirmation needed - start directly
                screen = 516;
                // falls through
            case 516:
                // Start new game - reset all data
                reset();

                // player is cleared after reset, so the options menu stops offering a save delete
                // and the main menu stops offering Continue.
                player = null;

                ((GameCanvas) this).stopMusic(false);

                countdown = 6;
                releaseResources();
                activeView = new MenuScreen(this);
                beginTransition(8);
                break;
            case 142:
                if (activeView != null) {
                    activeView.dispose();
                }
                // player must be non-null here; its character is read without a check.
                currentCharacter = player.character;
                changeState(501);
                break;
            case 143:
                // Continue option - enter game with existing save
                ((GameCanvas) this).stopMusic(false);
                hideLabel(125);
                hideLabel(123);
                hideLabel(124);
                currentCharacter = player.character;
                animOffset = 0;
                animZero = 0;
                setLayoutPreset(player.layout);

                // A negative scriptIndex means no script is applied.
                if (player.scriptIndex >= 0) {
                    player.applyScript(scriptData[player.scriptIndex]);
                }

                if (GameCanvas.connected && player.syncId >= 0) {
                    player.syncNetworkData();
                }
                changeState(501);

                // A finished, won or quit game shows the full 360. Otherwise the hour is raised to
                // at least 8. From 8 on, minutes since 8:00 are converted, for example 10:30 gives
                // (10 - 8) * 60 + 30 = 150.
                if (!player.gameOver && !player.gameWon && !player.gameQuit) {
                    if (player.hour < 8) {
                        player.hour = 8;
                    } else {
                        animTicks = toRotationDegrees(0, (player.hour - 8) * 60 + player.minute);
                    }
                } else {
                    animTicks = 360;
                }
                // pendingReset is set on every continue, whatever the game state.
                pendingReset = true;
                break;
            case 145:
                releaseScreen(102);
                reset();
                ((GameCanvas) this).resetKeyState();

                // Returning from 102 or 156 goes back to the mode stored in gameMode and swaps in
                // the message list held in pendingItems. The current list is emptied before the
                // reference is replaced, and pendingItems is cleared so the swap happens once.
                if (previousScreen == 102 || previousScreen == 156) {
                    screen = gameMode;
                    ((GameCanvas) this).setLabelIndexes(super.spareCounter, super.spareOffset);

                    // Restore the saved message list
                    if (pendingItems != null) {
                        messages.removeAllElements();
                        messages = null;
                        messages = pendingItems;
                        pendingItems = null;
                    }

                    ((GameCanvas) this).resumeMusic();
                } else if (paused) {
                    changeState(501);
                } else {
                    screen = 501;
                    ((GameCanvas) this).setLabelIndexes(super.spareCounter, super.spareOffset);
                    // Only state 1001 is re-run when going back to 501 without pausing.
                    if (currentState == 1001) {
                        runState(currentState);
                    }
                }
                break;
            case 150:
                if (previousScreen == 102) {
                    addLocalizedItem(59, 4, 5, 151, previousScreen);
                    setLocalizedTitle(61);
                } else {
                    addLocalizedItem(57, 4, 5, 151, previousScreen);
                    setLocalizedTitle(60);
                }
                changed = true;
                buildMenu();
                break;
            case 151:
                int saved = gameMode;
                // Mode 501 only saves the profile. Every other mode releases its screen and
                // confirms the selection, after the mode-specific step for 516, 513 or 510.
                if (saved != 501) {
                    if (saved == 516) {
                        resetSlide();
                    } else if (saved == 513) {
                        // Cleanup for mode 513 depends on countdown: 3 or 4 use handleCommand, 1
                        // uses handleClick, and any other value uses processInput.
                        if (countdown == 3 || countdown == 4) {
                            handleCommand(0);
                        } else if (countdown == 1) {
                            handleClick(0, 0);
                        } else {
                            processInput(0, 0, 0, 0);
                        }
                    } else if (saved == 510) {
                        triggerAction(0);
                    }
                    releaseScreen(saved);
                    confirmSelection();
                } else {
                    saveProfile();
                }
                break;
            case 152:
                addLocalizedItem(54, 4, 5, 153, 101);
                changed = true;
                setLocalizedTitle(430);
                buildMenu();
                break;
            case 153:
                // Delete save data and return to the options menu
                if (player != null) {
                    player.deleteSave();
                }
                addLocalizedItem(54, 6, 0, 101, 0);

                setLocalizedTitle(431);
                buildMenu();
                break;

            case 156:
                loadAsset(121);
                loadAsset(122);
                loadAsset(123);
                loadAsset(124);
                open(null, 6, 0, 145, 0);
                setLocalizedTitle(446);
                buildMenu();
                break;

            case 520:
                open(null, 0, 3, 0, returnState);
                anchorY2 = 5;

                // && binds tighter than ||, so the extra sprite shows when there is any prize, or
                // when all three ratings are exactly 1000.
                if (player.prizeCount > 0 || player.firstRating() == 1000 && player.secondRating() == 1000
                        && player.thirdRating() == 1000) {
                    activeDialog = Sprite.createSprite(73);
                    activeDialog.finishFrames();
                    anchorY2 = 6;
                }
                scrollOffset = 0;
                // Rows of 18 below a 25-pixel header, for example a height of 320 gives 295 / 18 =
                // 16 visible rows.
                visibleCount = (GameCanvas.screenHeight - 25) / 18;
                columnCount = -1;
                break;

            case 521:
                {
                    open(null, 0, 3, 0, returnState);
                    int savedPanelY = this.panelY;
                    // Narrow text width for sub-screen layout.
                    this.panelY = GameCanvas.screenWidth - 20 - 5;
                    if (player.remainingCount() <= 0) {
                        if (player.hasTarget) {
                            if (player.targetMode != 0) {
                                setText(new StringBuffer().append(GameCanvas.getText(422))
                                        .append(GameCanvas.getText(nodeTable[player.nodeIndex][1])).toString());
                            } else {
                                setText(new StringBuffer().append(GameCanvas.getText(421))
                                        .append(GameCanvas.getText(nodeTable[player.nodeIndex][1])).toString());
                            }
                        } else {
                            setText(GameCanvas.getText(288));
                        }
                    }
                    panelY = savedPanelY;
                    break;
                }

            case 522:
                {
                    open(null, 0, 3, 0, returnState);
                    String buddyText = "";
                    if (player.buddyTitle != null) {
                        buddyText = new StringBuffer().append(player.buddyTitle).append("\n\n").toString();
                    }

                    if (player.buddyText != null) {
                        buddyText = new StringBuffer().append(buddyText).append(player.buddyText).toString();
                    }

                    if (buddyText.length() == 0) {
                        buddyText = GameCanvas.getText(289);
                    }

                    int savedPanelY = this.panelY;
                    // Narrow text width for sub-screen layout.
                    this.panelY = GameCanvas.screenWidth - 20 - 5;
                    setText(buddyText);
                    panelY = savedPanelY;
                    scrollOffset = 0;
                    // Lines of 9 pixels under a 50-pixel header and footer, for example 320 gives
                    // 30 lines.
                    visibleCount = (GameCanvas.screenHeight - 34 - 16) / 9;
                    break;
                }

            case 523:
                loadAsset(136);
                enterLevel(0, 0, -1);
                break;

            case 524:
                open(null, 0, 3, 0, returnState);
                scrollOffset = 0;
                // Rows of 27 below a 34-pixel header, for example 320 gives 10 rows.
                visibleCount = (GameCanvas.screenHeight - 34) / 27;
                anchorY2 = 10;
                columnCount = -1;
                break;

            case 527:
                {
                    open(null, 7, 3, 525, returnState);
                    int guitar = player.guitarId;
                    int savedPanelY = this.panelY;
                    // Narrow text width for sub-screen layout.
                    this.panelY = GameCanvas.screenWidth - 20 - 5;
                    // Ids of 20 and above index guitarNames and the stored property at guitarId -
                    // 20. Lower ids use the built-in sprite tables.
                    if (guitar >= 20) {
                        // Downloaded guitar: image comes from stored data
                        guitar -= 20;
                        setText(super.session.guitarNames[guitar]);
                        try {
                            byte[] data;
                            if ((data = getProperty(new StringBuffer().append("GH3BSP-guitar-").append(guitar)
                                    .toString())) != null) {
                                // Data is decoded only when the property exists. Any exception
                                // while loading is ignored, so activeDialog is not replaced.
                                data = SoundChannel.decode(data);
                            }
                            if (data != null) {
                                activeDialog = Sprite.createFromBytes(data, 32);
                            }
                        } catch (Exception e) {
                        }
                    } else {
                        setText(GameCanvas.getText(135 + player.guitarId));
                        short spriteId = keyCodes[guitar];
                        // mapIndex holds three values per built-in guitar, so guitar 2 reads
                        // entries 6, 7 and 8.
                        int colorIndex = guitar * 3;
                        activeDialog = Sprite.createSpriteWithMode(spriteId, 48);
                        activeDialog.applyColorAdjust(mapIndex[colorIndex], mapIndex[colorIndex + 1],
                                mapIndex[colorIndex + 2], 255);
                    }
                    // Lines of 9 pixels below a 95-pixel area, for example 320 gives 25.
                    visibleCount = (GameCanvas.screenHeight - 95) / 9;
                    panelY = savedPanelY;
                    activeDialog.finishFrames();
                    activeDialog.createFramebuffer(1);
                    break;
                }

            case 528:
                {
                    open(null, 0, 3, 0, returnState);
                    String friendText = "";
                    // Status 2 shows the title with a fixed text, and status 1 shows the title
                    // with shareText. Any other status shows only text 820.
                    if (player.shareStatus() == 2) {
                        if (player.shareTitle != null) {
                            friendText = new StringBuffer().append(player.shareTitle).append("\n\n").toString();
                        }

                        friendText = new StringBuffer().append(friendText).append(GameCanvas.getText(836)).toString();
                    } else if (player.shareStatus() == 1) {
                        if (player.shareTitle != null) {
                            friendText = new StringBuffer().append(player.shareTitle).append("\n\n").toString();
                        }

                        if (player.shareText != null) {
                            friendText = new StringBuffer().append(friendText).append(player.shareText).toString();
                        }
                    } else {
                        friendText = GameCanvas.getText(820);
                    }

                    int savedPanelY = this.panelY;
                    // Narrow text width for sub-screen layout.
                    this.panelY = GameCanvas.screenWidth - 20 - 5;
                    setText(friendText);
                    this.panelY = savedPanelY;
                    scrollOffset = 0;
                    visibleCount = (GameCanvas.screenHeight - 34 - 16) / 9;
                    break;
                }

            case 529:
                open(null, 1, 3, 0, 523);
                setLocalizedTitle(839);
                pieceX = 0;
                // Select the row holding the player's current item
                for (int i = rowHeights.length - 1; i >= 0; i--) {
                    if (rowHeights[i] == player.itemIds[boxTop]) {
                        pieceX = i;
                    }
                }
                break;

            case 530:
                open(null, 0, 3, 0, returnState);
                break;
            default:
                break;
        }
        if (current == 104) {
            addLocalizedItem(46, 0, 3, 0, returnState);

            if (GameCanvas.demoMode) {
                addItemByKey(512, 88, 160);
            }

            addItemByKey(512, 85, 179);

            addItemByKey(512, 63, 105);
            addItemByKey(512, 64, 106);

            if (GameCanvas.connected) {
                addItemByKey(512, 843, 159);
            }
            buildMenu();
        } else if (current == 160) {
            addLocalizedItem(88, 0, 3, 0, 104);

            setLocalizedTitle(92);
            buildMenu();
        } else if (current == 105) {
            addLocalizedItem(63, 0, 3, 0, 104);

            addItemByKey(512, 65, 161);
            addItemByKey(512, 66, 107);
            addItemByKey(512, 74, 162);
            addItemByKey(512, 75, 108);
            buildMenu();
        } else if (current == 161 || current == 162) {
            // Screens 161 and 162 use labels 65 and 74 and titles 93 and 94.
            addLocalizedItem(screen == 161 ? 65 : 74, 0, 3, 0, 105);
            setLocalizedTitle(screen - 161 + 93);
            buildMenu();
        } else if (current == 107) {
            addLocalizedItem(66, 0, 3, 0, 105);
            addItemByKey(512, 67, 163);
            addItemByKey(512, 68, 164);
            addItemByKey(512, 69, 165);
            addItemByKey(512, 70, 166);
            addItemByKey(512, 71, 167);
            addItemByKey(512, 72, 168);

            if (GameCanvas.connected) {
                addItemByKey(512, 819, 208);
                addItemByKey(512, 845, 209);
            }

            addItemByKey(512, 73, 169);
            buildMenu();
        } else if (current == 163 || current == 164 || current == 165 || current == 166 || current == 167
                || current == 168 || current == 169) {
            // Screens 163 to 169 map to labels 67 to 73 and titles 95 to 101, for example 165
            // gives 69 and 97.
            addLocalizedItem(67 + screen - 163, 0, 3, 0, 107);
            setLocalizedTitle(screen - 163 + 95);
            buildMenu();
        } else if (current == 208) {
            addLocalizedItem(819, 0, 3, 0, 107);
            setLocalizedTitle(851);
            buildMenu();
        } else if (current == 209) {
            addLocalizedItem(845, 0, 3, 0, 107);
            setLocalizedTitle(852);
            buildMenu();
        } else if (current == 108) {
            addLocalizedItem(75, 0, 3, 0, 105);

            addItemByKey(512, 76, 170);
            addItemByKey(512, 77, 171);
            addItemByKey(512, 78, 172);
            addItemByKey(512, 79, 173);
            addItemByKey(512, 80, 174);
            addItemByKey(512, 81, 175);
            addItemByKey(512, 82, 176);
            addItemByKey(512, 83, 177);
            addItemByKey(512, 84, 178);
            buildMenu();
        } else if (current == 170 || current == 171 || current == 172 || current == 173 || current == 174
                || current == 175 || current == 176 || current == 177 || current == 178) {
            // Screens 170 to 178 map to labels 76 to 84 and titles 102 to 110.
            addLocalizedItem(76 + screen - 170, 0, 3, 0, 108);
            setLocalizedTitle(screen - 170 + 102);
            buildMenu();
        }
        if (current == 106) {
            addLocalizedItem(64, 0, 3, 0, 104);
            addItemByKey(512, 86, 180);

            addItemByKey(512, 87, 109);
            buildMenu();
        } else if (current == 159) {
            addLocalizedItem(843, 0, 3, 0, 104);

            setLocalizedTitle(844);
            buildMenu();
        } else if (current == 179) {
            addLocalizedItem(85, 0, 3, 0, 104);

            // When connected, title 842 is added ahead of 89, not in place of it.
            if (GameCanvas.connected) {
                setLocalizedTitle(842);
            }

            setLocalizedTitle(89);

            if (GameCanvas.buyMenuEnabled) {
                setTitle(new StringBuffer().append("\n\n").append(GameCanvas.label).toString());
                setLocalizedTitle(90);
            }

            if (GameCanvas.urlAvailable) {
                setTitle(new StringBuffer().append("\n\n").append(GameCanvas.label).toString());
                setLocalizedTitle(91);
            }

            buildMenu();
        } else if (current == 180) {
            addLocalizedItem(86, 0, 3, 0, 106);

            setLocalizedTitle(111);

            buildMenu();
        } else if (current == 109) {
            addLocalizedItem(87, 0, 3, 0, 106);
            addItemByKey(512, 161, 181);
            addItemByKey(512, 162, 182);
            addItemByKey(512, 163, 183);

            addItemByKey(512, 170, 190);
            addItemByKey(512, 164, 184);
            addItemByKey(512, 168, 188);
            addItemByKey(512, 165, 185);
            addItemByKey(512, 166, 186);
            addItemByKey(512, 167, 187);
            addItemByKey(512, 171, 191);
            addItemByKey(512, 169, 189);
            addItemByKey(512, 172, 192);
            buildMenu();
        } else if (current == 181 || current == 182 || current == 183 || current == 184 || current == 185
                || current == 186 || current == 187 || current == 188 || current == 189 || current == 190
                || current == 191 || current == 192) {
            // Screens 181 to 192 map to labels 161 to 172 and titles 112 to 123. Each item on
            // screen 109 uses screen label + 20, for example label 170 leads to 190.
            addLocalizedItem(161 + screen - 181, 0, 3, 0, 109);
            setLocalizedTitle(screen - 181 + 112);
            buildMenu();
        } else if (current == 30) {
            // Help
            addLocalizedItem(47, 0, 3, 0, 100);
            setTitle(new StringBuffer().append(GameCanvas.midletName).append("\n").toString());
            setTitle(new StringBuffer().append(GameCanvas.versionText).append("\n\n").toString());
            setLocalizedTitle(4);
            setLocalizedTitle(5);
            setLocalizedTitle(6);

            buildMenu();
        }
        switch (current) {
            case 70:
                open(GameCanvas.label, 4, 5, 71, 100);
                changed = true;

                setLocalizedTitle(125);
                buildMenu();
                break;
            case 71:
                ((GameCanvas) this).launchPlatformUrl();
                // falls through
            case 99:
                // Set exit flag to terminate game
                GameCanvas.exitRequested = true;
                break;

            case 80:
                loadAsset(121);
                loadAsset(122);
                loadAsset(123);
                loadAsset(124);

                if (GameCanvas.urlAvailable) {
                    open(null, 16, 2, 71, 91);
                    changed = true;

                    setLocalizedTitle(126);
                    setTitle("\n");
                    setLocalizedTitle(127);
                    setTitle("\n");
                    setLocalizedTitle(128);
                    buildMenu();
                } else {
                    open(null, 0, 2, 0, 91);
                    setLocalizedTitle(126);
                    setTitle("\n");
                    setLocalizedTitle(129);
                    buildMenu();
                }

                setDelay(10000);
                break;

            case 81:
                open(null, 16, 3, 71, 100);
                changed = true;

                setLocalizedTitle(126);
                setTitle("\n");
                setLocalizedTitle(127);
                setTitle("\n");
                setLocalizedTitle(128);
                buildMenu();
                break;

            // Exit
            case 91:
                saveProfile();

                if (GameCanvas.soundEnabled) {
                    GameCanvas.soundPlayer.release();
                }

                loadAsset(0);

                setDelay(4000);
                // With buyExitEnabled, the exit screen can lead to 71 or 99. Otherwise an empty
                // screen is shown.
                if (GameCanvas.buyExitEnabled) {
                    open(null, 15, 2, 71, 99);
                    break;
                }
                open(null, 0, 0, 0, 0);
                break;
            default:
                break;
        }
        if (current == 200) {
            ((GameCanvas) this).stopMusic(false);
            open("", 0, 3, 0, 202);
            if (player != null) {
                addItem(512, GameCanvas.getText(772), 203);
            } else {
                setLocalizedTitle(788);
            }
            buildMenu();
        } else if (current == 201) {
            open("", 0, 0, 202, 0);
            changed = true;
            setTitle(GameCanvas.getText(835));
            setTitle(super.session.leaderboard().getStatusText());
            setTitle(GameCanvas.getText(12));
            buildMenu();
        } else if (current == 202) {
            super.session.leaderboard().setState(0);
            super.session.cachedEntries = null;
            super.session.cachedName = null;
            changeState(100);
        } else if (current == 203) {
            // All 16 slots are cleared, so each of these arrays needs at least 16 entries.
            for (int i = 0; i < 16; i++) {
                slotNames[i] = "";
                hintLines[i] = "";
                itemFlags[i] = -1;
                slotValues[i] = -1;
                itemCounts[i] = 0;
            }

            super.session.leaderboard().reset();
            super.session.leaderboard().setTimeout(60000L);
            ((GameCanvas) this).setLabelIndexes(0, 3);

        } else if (current == 204) {

            loadAsset(125);
            open("", 17, 3, 205, 202);
            changed = true;

            message = null;

            // Input items are built only while itemViews is null, so a later visit reuses the
            // values already typed.
            if (itemViews == null) {
                // Build one input item per entry; the first three entries are skipped
                menuLabels = super.session.leaderboard().getEntries();
                // Entries before index 3 are skipped. Fewer than three entries would give a
                // negative array size and throw.
                itemCount = menuLabels.length - 3;

                itemViews = new MenuItem[itemCount];
                firstItem = 0;
                columnHeights = new int[itemCount];

                for (int i = 0; i < itemCount; i++) {
                    // Each entry holds the key as an Integer, the kind as an Integer, the maximum
                    // length as an Integer, and then the text.
                    Object[] entry = (Object[]) menuLabels[i + 3];
                    itemViews[i] = new MenuItem(this);
                    itemViews[i].init();

                    int kind = ((Integer) entry[1]).intValue();
                    int maxLength = ((Integer) entry[2]).intValue();
                    int key = ((Integer) entry[0]).intValue();

                    columnHeights[i] = key;

                    String text = entry[3].toString();

                    // Kind 1 selects input mode 2, and every other kind selects mode 1.
                    itemViews[i].setup(kind == 1 ? 2 : 1, maxLength,
                            GameCanvas.screenWidth - 20, text, 0, 1, 1, true, false);
                    itemViews[i].setColors(16777215, 16777215, 0, 2, 0, 16777215);
                }
            }

        } else if (current == 205) {
            Hashtable hashtable = new Hashtable();

            for (int i = 0; i < itemCount; i++) {
                // Keys come from columnHeights. A duplicate key keeps only the later value, since
                // Hashtable.put replaces it.
                hashtable.put(new Integer(columnHeights[i]), itemViews[i].getValue());
            }

            super.session.leaderboard().send(hashtable);

        } else if (current == 206) {
            blinkStep = -1;

            // The deadline is one second from now.
            deadline = System.currentTimeMillis() + 1000L;
            player.submitCount += 1L;
            super.session.leaderboard().setTimeout(60000L);
            open("", 6, 0, 207, 0);
            buildMenu();

            if (super.session.leaderboard() != null) {
                super.session.leaderboard().setActive(false);
            }

        } else if (current == 207) {
            open("", 0, 0, 0, 0);
            super.session.restart();
            super.session.upload(player);
            buildMenu();
        }
        if (current == 501) {
            beginTransition(5);
            // In demo mode only the first entry to 501 sets inMenu.
            if (GameCanvas.demoMode && !inMenu) {
                inMenu = true;
                return;
            }
        } else if (current == 510) {
            // If commitTurn sets actionFailed, the screen is saved in resumeState before screen
            // becomes 501, then colorParts[0] is set to 7 and script 1087 runs. Cases 511, 513,
            // 514 and 515 repeat this order.
            commitTurn();
            if (actionFailed) {
                resumeState = screen;
                colorParts[0] = 7;
                screen = 501;
                runState(1087);
            } else {
                releaseResources();
                countdown = 7;
                activeView = new MenuScreen(this);
                beginTransition(8);
            }
        } else if (current == 511) {
            busy = false;
            commitTurn();
            if (actionFailed) {
                resumeState = screen;
                colorParts[0] = 7;
                screen = 501;
                runState(1087);
            } else {
                releaseResources();
                activeView = new LevelScreen(this);
                beginTransition(5);
            }
        } else if (current == 513) {
            // Coming from screens 514 or 142 costs nothing
            if (previousScreen != 514 && previousScreen != 142) {
                commitTurn();
                if (actionFailed) {
                    resumeState = screen;
                    colorParts[0] = 7;
                    screen = 501;
                    runState(1087);
                    return;
                }
                player.addMoney(-cost);
            }
            releaseResources();
            // With countdown 1, a temporary LevelScreen loads level 10 only to keep its snapshot
            // in backBuffer. It is disposed before the MenuScreen replaces it.
            if (countdown == 1) {
                activeView = new LevelScreen(this);
                ((LevelScreen) activeView).loadLevel(10);
                backBuffer = ((LevelScreen) activeView).snapshot;
                activeView.dispose();
                activeView = null;
            }
            activeView = new MenuScreen(this);
            beginTransition(8);
        } else if (current == 514) {
            commitTurn();
            if (actionFailed) {
                resumeState = screen;
                screen = 501;
                colorParts[0] = 7;
                runState(1087);
            } else {
                // countdown becomes 3 when the node's first column is 11 and 4 otherwise. Case 151
                // treats both values through handleCommand(0).
                if (nodeTable[currentCharacter][0] == 11) {
                    countdown = 3;
                } else {
                    countdown = 4;
                }
                releaseResources();
                activeView = new CodeLockScreen(this);
                beginTransition(5);
            }
        } else if (current == 515) {
            // Time always moves on by 15 before the checks. An ended day runs script 1060, and a
            // failed checkOpenHours test stays on 501 with 515 saved in resumeState. Only
            // otherwise is the turn committed.
            player.advanceTime(15);
            activeIndex = -1;
            if (player.isDayOver()) {
                screen = 501;
                resumeState = 515;
                runState(1060);
            } else if (checkOpenHours()) {
                screen = 501;
                resumeState = 515;
            } else {
                commitTurn();
                if (actionFailed) {
                    resumeState = screen;
                    screen = 501;
                    colorParts[0] = 7;
                    runState(1087);
                } else {
                    releaseResources();
                    busy = false;
                    activeView = new TrackSelectScreen(this);
                    ((TrackSelectScreen) activeView).setFreePlay(false);
                    beginTransition(5);
                }
            }
        } else if (current == 525) {
            paused = false;
            releaseResources();
            // Setting screen to 515 before beginTransition makes the transition resume into 515,
            // not 525.
            screen = 515;
            busy = false;
            activeView = new TrackSelectScreen(this);
            ((TrackSelectScreen) activeView).setFreePlay(true);
            beginTransition(5);
        }
    }

    /**
     * Saves the current screen and switches to the transition screen (155).
     */
    private void beginTransition(int limit) {
        // resumeState must be saved before screen is replaced by 155, or the screen to return to
        // would be lost.
        resumeState = screen;
        screen = 155;
        ((GameCanvas) this).setLabelIndexes(0, 0);
        // menuStep counts up from 0 toward the limit given by the caller, 5 or 8 in this class.
        menuStep = 0;
        menuStepLimit = limit;
    }

}
