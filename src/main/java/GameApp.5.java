import java.util.Vector;

import javax.microedition.lcdui.Display;

/**
 * Canvas that also drives the menu and dialog flow. States of 1000 and above are handled by
 * runState, and lower numbers by changeState.
 */
public final class GameApp extends GameCanvas
{
	public Display display;
	static int screen;
	static private int returnState;
	static private Vector cachedStrings;
	private Vector pendingItems;
	SessionState player;
	int fontScale = 1;
	int repaintFlag = 1;
	private int cost = 0;
	private int[] keyBuffer = new int[20];
	int bonusHp;
	int bonusAttack;
	int anchorX2;
	int anchorY;
	private int bonusLuck;
	int frameDelay;
	int[] colorParts = new int[3];
	private Sprite activeDialog;
	private Sprite buttonCancel;
	static int activeIndex = -1;
	/**
	 * choice[0] carries the slot index picked in a level and is read by states 1043, 1053 and
	 * 1054.
	 */
	static public int[] choice = new int[5];
	static public int bestScore;
	private boolean actionFailed;
    boolean dirty;
    private int cursorCol;
    private int cursorRow2;
    private int[] rowHeights;
    private int[] columnHeights = null;
    private String message = null;
    private Sprite activeButton;
    private static int[] colorPalette = new int[]
    {
        8771965, 12434877, 16777215, 13082367, 7505380, 16777215, 0, 0, 0, 0
    };
    private static int[][] colorPairs = new int[][]
    {
        {
            -1, -49088
        }, {
            -1, -16777216
        }, {
            -16777216, -11776
        }, {
            -16777216, -8355712
        }, {
            -16777216, -16711936
        }, {
            -16777216, -49088
        }
    };
    /**
     * colorPairsB repeats the first three entries of colorPairs.
     */
    private static int[][] colorPairsB = new int[][]
    {
        {
            -1, -49088
        }, {
            -1, -16777216
        }, {
            -16777216, -11776
        }
    };
    private String[] hintLines;
    private int[] itemCounts;
    int anchorY2;
    int columnCount;
    int scrollOffset;
    private static int currentState;
    private static int resumeState;
    static int countdown;
    int pendingCommand;
    private boolean busy;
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
    private int clearedLines;
    private int comboCount;
    private int bonusPoints;
    private static int levelLow;
    private static int levelHigh;
    /**
     * Requirement rows (strength, intellect, endurance, slot count), indexed by nodeTable column
     * 2.
     */
    private static short[][] glyphOffsets;
    private static int[] costTable;
    /**
     * Per node: column 0 is a levelTable row, column 2 a glyphOffsets row or -1, and column 3 the
     * cost, which is also the tier index + 7.
     */
    static int[][] nodeTable;
    private static short[] cellX;
    private static short[] cellY;

	// Enters the given UI state and builds its menu, dialog or follow-up state.
	final void runState(int state)
	{
        // currentState is written before the switch, so after a nested runState call it holds the
        // innermost state. Later reads of currentState (the resumeState assignments, the 1054
        // test) see that value.
        currentState = state;
        busy = false;
        switch (currentState)
        {
            case 1001:
                activeIndex = -1;
                if (pendingCommand != 0)
                {
                    // Values of 1000 and above are states of this method; smaller values go to
                    // changeState. 524 also points returnState back at 1001 first.
                    if (pendingCommand >= 1000)
                    {
                        runState(pendingCommand);
                    }
                    else
                    {
                        if (pendingCommand == 524)
                        {
                            returnState = 1001;
                        }
                        changeState(pendingCommand);
                    }
                    // pendingCommand is cleared only after the dispatched call returns, so any
                    // pendingCommand set during that call is discarded.
                    pendingCommand = 0;
                    return;
                }
                else
                {
                    animTarget = 0;
                    bonusHp = 0;
                    anchorX2 = 0;
                    anchorY = 0;
                    bonusLuck = 0;
                    bonusAttack = 0;
                    if (player.penaltyDue)
                    {
                        runState(1065);
                        player.locked = true;
                        player.penaltyDue = false;
                        // The alert is opened first. Then the lock is set and the penalty flag
                        // cleared, so the penalty fires only once.
                        shiftMapBuffer(bonusPoints + 1, 0);
                        return;
                    }
                    dirty = false;
                    // An error left over from an earlier action is reported before a new action is
                    // charged.
                    if (player.hasError())
                    {
                        resumeState = 1001;
                        runState(1060);
                        return;
                    }
                    // Every chargeAction here follows the same pattern: on error, resumeState
                    // records the state to re-enter and 1060 reports the error.
                    player.chargeAction(17);
                    if (player.hasError())
                    {
                        resumeState = 1001;
                        runState(1060);
                        return;
                    }
                    if (activeButton != null)
                    {
                        activeButton = null;
                    }
                    reset();
                    this.setLabelIndexes(1, 8);
                    // In demo mode the flow switches to state 80 from the second round on.
                    if ((demoMode) && (player.rounds >= 2))
                    {
                        changeState(80);
                        return;
                    }
                }
                break;
            case 1003:
                reset();
                loadAsset(136);
                this.setLabelIndexes(1, 9);
                loadAsset(145);
                // Precedence makes this (anchorX + (clearedLines - anchorOriginX) / 43) >> 2, not
                // anchorX plus a shifted term. With anchorX 4, clearedLines 100 and anchorOriginX
                // 14 it gives (4 + 2) >> 2 = 1. The division truncates toward zero, so a negative
                // offset rounds up.
                cursorCol = anchorX + (clearedLines - anchorOriginX) / 43 >> 2;
                // The reset to 0 tests anchorX, not the computed cursorCol.
                if (anchorX < 0)
                {
                    cursorCol = 0;
                }
                // Same grouping as cursorCol; the row gets only an upper bound of 2.
                cursorRow2 = cursorRow + (comboCount - anchorOriginY) / 43 >> 2;
                if (cursorRow2 > 2)
                {
                    cursorRow2 = 2;
                } 
                break;
            case 1002:
            {
                int nodeId = nodeTable[currentCharacter][0];
                // The kind's upper bits (mask 240) select the group 16, 32, 48, 64, 80 or 96. The
                // exact value 20 is handled separately inside group 16, as 81 and 82 are inside
                // group 80.
                int nodeKind = levelTable[nodeId][2];
                if (player.locked)
                {
                    // While locked, only group-16 nodes that are kind 20 or owned lead to 1066;
                    // every other node shows 1067.
                    if (((nodeKind & 240) == 16) && ((nodeKind == 20) || (player.isOwned(currentCharacter))))
                    {
                        runState(1066);
                        return;
                    }
                    runState(1067);
                    return;
                }
                else
                {
                    int colWidth = screenWidth / 5;
                    // Half of levelTable columns 0 and 1 is added to the node centre. The popup is
                    // then shifted left by a fifth of the screen width and right by half of it.
                    int popupX = nodeCenterX(currentCharacter) + (levelTable[nodeId][0] >> 1) - colWidth + (screenWidth >> 1);
                    int popupY = nodeCenterY(currentCharacter) + (levelTable[nodeId][1] >> 1);
                    // clearedLines and comboCount keep the column width and half the screen height
                    // here. States 1003 and 1087 read them back to compute cursorCol and
                    // cursorRow2.
                    clearedLines = colWidth;
                    comboCount = screenHeight >> 1;
                    scrollToPoint(popupX, popupY);
                    open((String) null, 1, 3, 0, 1001);
                    switch (nodeKind & 240)
                    {
                        case 16:
                            if (nodeKind != 20)
                            {
                                // The first argument becomes 516 instead of 512 wherever the shown
                                // condition fails: ownership here, canRest, canWork, a positive
                                // price, or the canEnterNode result.
                                addItemByKey((currentCharacter == 0)?516:512, player.isOwned(currentCharacter)?208:207, 1019);
                                setCount(120);
                                addItemByKey(player.isOwned(currentCharacter)?512:516, 161, 1010);
                                setCount(180);
                            } 
                            break;
                        case 32:
                            addItemByKey(512, 209, 515);
                            setCount(30);
                            break;
                        case 48:
                        {
                            // countdown is set to 5 only for group 48.
                            countdown = 5;
                            int extra = 512;
                            // Only nodes whose column 2 is not -1 get the entry item. Exactly one
                            // of the entry item and the item that follows receives 516: the entry
                            // item when canEnterNode() holds, the following item otherwise.
                            if (nodeTable[currentCharacter][2] > -1)
                            {
                                if (canEnterNode())
                                {
                                    addItemByKey(516, 210, 1026);
                                    setCount(30);
                                }
                                else
                                {
                                    addItemByKey(512, 210, 1026);
                                    setCount(30);
                                    extra = 516;
                                }
                            } 
                            addItemByKey(extra, 211, 1071);
                            setCount(360);
                            break;
                        }
                        case 64:
                        {
                            int extra = 512;
                            if (nodeTable[currentCharacter][2] > -1)
                            {
                                if (canEnterNode())
                                {
                                    addItemByKey(516, 212, 1026);
                                    setCount(30);
                                }
                                else
                                {
                                    addItemByKey(512, 212, 1026);
                                    setCount(30);
                                    extra = 516;
                                }
                            } 
                            addItemByKey(extra, 213, 1037);
                            setCount(90);
                            break;
                        }
                        case 80:
                        {
                            int extra = 512;
                            if (nodeTable[currentCharacter][2] > -1)
                            {
                                if (canEnterNode())
                                {
                                    addItemByKey(516, 212, 1026);
                                    setCount(30);
                                }
                                else
                                {
                                    addItemByKey(512, 212, 1026);
                                    setCount(30);
                                    extra = 516;
                                }
                            }
                            if (nodeKind == 81)
                            {
                                addItemByKey(extra, 214, 1047);
                                setCount(240);
                            }
                            else if (nodeKind == 82)
                            {
                                addItemByKey(extra, player.getOwner() == currentCharacter?215:68, 1041);
                                setCount(90);
                            } 
                            break;
                        }
                        case 96:
                            // A price of zero or below yields 516.
                            addItemByKey((0 >= player.price)?516:512, 216, 1031);
                            setCount(30);
                            break;
                        default:
                    } 
                    addItemByKey((player.canRest)?512:516, 217, 1011);
                    setCount(60);
                    addItemByKey((player.canWork)?512:516, 218, 1014);
                    setCount(120);
                    onTick(); 
                    // columnCount is placed one below anchorY2 before moveSelection(1) steps
                    // forward. The count at itemCounts[columnCount] then becomes pendingMinutes
                    // and drives animTarget.
                    columnCount = anchorY2 - 1;
                    moveSelection(1);
                    pendingMinutes = itemCounts[columnCount];
                    animTarget = toRotationDegrees(animTicks + animOffset, itemCounts[columnCount]);
                    return;
                } 
            }
            case 1010:
                player.chargeAction(1);
                activeIndex = -1;
                if (player.hasError())
                {
                    resumeState = 1010;
                    runState(1060);
                    return;
                }
                else
                {
                    enterLevel(0, 1, 510);
                    return;
                } 
            case 1011:
                player.chargeAction(3);
                activeIndex = -1;
                if (player.hasError())
                {
                    resumeState = 1011;
                    runState(1060);
                    return;
                }
                else
                {
                    // A gold balance of exactly zero is refused with text 219 as well.
                    if (player.gold <= 0)
                    {
                        open((String) null, 0, 3, 0, 1002);
                        showAlert(getText(219), -1);
                        return;
                    }
                    open((String) null, 1, 3, 0, 1002);
                    showNotice(getText(220), -1);
                    addItemByKey(512, 18, 511);
                    addItemByKey(512, 19, 1002);
                    onTick();
                    return;
                } 
            case 1014:
                player.chargeAction(2);
                activeIndex = -1;
                if (player.hasError())
                {
                    resumeState = 1014;
                    runState(1060);
                    return;
                }
                else
                {
                    cost = 0;
                    countdown = 1;
                    enterLevel(1, 1, 513);
                    return;
                } 
            case 1019:
            {
                if (player.isOwned(currentCharacter))
                {
                    if (currentCharacter == 0)
                    {
                        // Owned node 0 opens nothing, so the current screen stays as it was.
                        return;
                    }
                    // Selling returns half the cost, rounded down; a cost of 7 returns 3.
                    int halfCost = nodeTable[currentCharacter][3] >> 1;
                    open((String) null, 1, 3, 0, 1002);
                    showNotice(new StringBuffer().append(getText(221)).append(formatAmount(halfCost, 0)).append(getText(222)).toString(), -1);
                    addItemByKey(512, 18, 1020);
                    addItemByKey(512, 19, 1002);
                    onTick();
                    return;
                }
                else
                {
                    int fullCost = nodeTable[currentCharacter][3];
                    // Gold equal to the full cost is enough.
                    if (player.gold < fullCost)
                    {
                        open((String) null, 0, 3, 0, 1002);
                        showAlert(new StringBuffer().append(getText(225)).append(formatAmount(fullCost, 0)).append(getText(226)).toString(), 2);
                        return;
                    }
                    open((String) null, 1, 3, 0, 1002);
                    showNotice(new StringBuffer().append(getText(223)).append(formatAmount(fullCost, 0)).append(getText(224)).toString(), -1);
                    addItemByKey(512, 18, 1020);
                    addItemByKey(512, 19, 1002);
                    onTick();
                    return;
                } 
            }
            case 1020:
                commitTurn();
                if (actionFailed)
                {
                    resumeState = currentState;
                    // On a failed commit, resumeState records the current state and 1087 reports
                    // code 7.
                    colorParts[0] = 7;
                    runState(1087);
                    return;
                }
                else
                {
                    player.assignTo(currentCharacter);
                    runState(1001);
                    return;
                } 
            case 1026:
            {
                commitTurn();
                if (actionFailed)
                {
                    resumeState = currentState;
                    colorParts[0] = 7;
                    runState(1087);
                    return;
                }
                else
                {
                    player.setStep(13);
                    int levelRef;
                    if ((levelRef = nodeTable[currentCharacter][2]) > -1)
                    {
                        // A glyphOffsets row holds requirements in this order: index 0 strength, 1
                        // intellect, 2 endurance, 3 the slot count used by 1027. Each shortfall
                        // line starts with a newline and the missing amount.
                        short[] need = glyphOffsets[levelRef];
                        String missing = "";
                        if (need[0] > player.getStrength())
                        {
                            missing = new StringBuffer().append(missing).append("\n").append(need[0] - player.getStrength()).append(getText(249)).toString();
                        } 
                        if (need[2] > player.getEndurance())
                        {
                            missing = new StringBuffer().append(missing).append("\n").append(need[2] - player.getEndurance()).append(getText(250)).toString();
                        } 
                        if (need[1] > player.getIntellect())
                        {
                            missing = new StringBuffer().append(missing).append("\n").append(need[1] - player.getIntellect()).append(getText(251)).toString();
                        } 
                        int nodeKind;
                        if (((nodeKind = levelTable[nodeTable[currentCharacter][0]][2]) & 240) == 48)
                        {
                            // Column 3 of nodeTable starts at 7 for the first tier. A value of 9
                            // gives tier index 2 and costTable[2].
                            int tierIndex = nodeTable[currentCharacter][3] - 7;
                            int tierCost = costTable[tierIndex];
                            if (player.gold < tierCost)
                            {
                                missing = new StringBuffer().append(missing).append(getText(257)).append(formatAmount(tierCost, 0)).toString();
                            } 
                        } 
                        // A message shorter than 3 characters counts as no shortfall, and the flow
                        // moves straight on to the slot check in 1027. Otherwise the alert opens
                        // with 1027 as its follow-up, so both checks run in sequence.
                        if (missing.length() < 3)
                        {
                            runState(1027);
                            return;
                        }
                        String text = new StringBuffer().append(getText(248)).append(missing).toString();
                        open((String) null, 17, 0, 1027, 0);
                        int style = 2;
                        // Group-48 alerts use style 5 and the others style 2; 1027 repeats this
                        // choice.
                        if ((nodeKind & 240) == 48)
                        {
                            style = 5;
                        } 
                        showAlert(text, style);
                        return;
                    } 
                } 
                break;
            }
            case 1027:
            {
                int slotRef;
                if ((slotRef = nodeTable[currentCharacter][2]) > -1)
                {
                    short[] need = glyphOffsets[slotRef];
                    int tier = nodeTable[currentCharacter][3] - 7;
                    String label = null;
                    int count = 0;
                    short required;
                    if ((required = need[3]) > 0)
                    {
                        // Counts the slots whose column 1 is above the tier index. need[3] minus
                        // this count is how many more are still required.
                        for (int slot = 0; slot < 5; slot++)
                        {
                            if (player.slots[slot][1] > tier)
                            {
                                count++;
                            } 
                        } 
                        int remaining;
                        if ((remaining = required - count) > 0)
                        {
                            String prefix = new StringBuffer().append(getText(252)).append(remaining).toString();
                            // German text builds the label from text 450 plus the tier index.
                            // Other languages print tier + 1, with singular or plural text chosen
                            // by remaining.
                            if (languageCodes[langIndex].compareTo("de-DE") == 0)
                            {
                                label = new StringBuffer().append(prefix).append(' ').append(getText(tier + 450)).append(getText(255)).toString();
                            }
                            else if (remaining > 1)
                            {
                                label = new StringBuffer().append(prefix).append(getText(253)).append(tier + 1).append(getText(255)).toString();
                            }
                            else
                            {
                                label = new StringBuffer().append(prefix).append(getText(254)).append(tier + 1).append(getText(256)).toString();
                            } 
                        } 
                    } 
                    // Without a shortfall the flow returns directly to 1001.
                    if (label == null)
                    {
                        runState(1001);
                        return;
                    }
                    open((String) null, 17, 0, 1001, 0);
                    int style = 2;
                    int nodeId = nodeTable[currentCharacter][0];
                    int nodeKind;
                    if (((nodeKind = levelTable[nodeId][2]) & 240) == 48)
                    {
                        style = 5;
                    }
                    showAlert(label, style);
                    return;
                } 
                break;
            }
            case 1031:
                player.chargeAction(16);
                activeIndex = -1;
                if (player.hasError())
                {
                    resumeState = 1031;
                    runState(1060);
                    return;
                }
                else
                {
                    // The confirmation is offered when gold covers the price exactly as well.
                    if (player.gold >= player.price)
                    {
                        open((String) null, 1, 3, 0, 1002);
                        showNotice(new StringBuffer().append(getText(258)).append(formatAmount(player.price, 0)).toString(), 4);
                        addItemByKey(512, 18, 1032);
                        addItemByKey(512, 19, 1001);
                        onTick();
                        return;
                    }
                    open((String) null, 0, 3, 0, 1002);
                    showAlert(getText(219), 4);
                    return;
                } 
            case 1032:
                // Slots are reset before commitTurn. On failure, resumeState is set to 1001 rather
                // than to this state.
                player.resetSlots();
                commitTurn();
                if (actionFailed)
                {
                    resumeState = 1001;
                    colorParts[0] = 7;
                    runState(1087);
                    return;
                }
                else
                {
                    runState(1001);
                    return;
                } 
            case 1037:
                player.chargeAction(5);
                activeIndex = -1;
                if (player.hasError())
                {
                    resumeState = 1037;
                    runState(1060);
                    return;
                }
                else
                {
                    if (checkOpenHours())
                    {
                        return;
                    }
                    enterLevel(1, 1, 514);
                    return;
                } 
            case 1041:
                player.chargeAction(6);
                activeIndex = -1;
                if (player.hasError())
                {
                    resumeState = 1041;
                    runState(1060);
                    return;
                }
                else
                {
                    if (checkOpenHours())
                    {
                        return;
                    }
                    commitTurn();
                    if (actionFailed)
                    {
                        resumeState = currentState;
                        colorParts[0] = 7;
                        runState(1087);
                        return;
                    }
                    else if (player.hasRequest)
                    {
                        // An open request belongs to one node, and every other node shows text
                        // 236.
                        if (player.ownerIndex != currentCharacter)
                        {
                            open((String) null, 17, 0, 1001, 0);
                            showAlert(getText(236), 1);
                            return;
                        }
                        if (player.pendingAmount == 0)
                        {
                            open((String) null, 17, 0, 1001, 0);
                            showAlert(getText(237), 1);
                            return;
                        }
                        // A negative pendingAmount cancels the request: -1 selects text 234 and
                        // any other negative value selects 235. The amount is reset to 0
                        // afterwards, so the cancellation is shown once.
                        if (player.pendingAmount < 0)
                        {
                            player.hasRequest = false;
                            player.ownerIndex = -1;
                            player.setStep(6);
                            player.rating = 3;
                            open((String) null, 17, 0, 1001, 0);
                            showAlert(getText(player.pendingAmount == -1 ? 234 : 235), 1);
                            player.pendingAmount = 0;
                            return;
                        }
                        player.hasRequest = false;
                        open((String) null, 1, 0, 0, 0);
                        // Text 239 follows amounts above 1, and text 240 follows an amount of 1.
                        showNotice(new StringBuffer().append(getText(238)).append(player.pendingAmount).append(getText(player.pendingAmount > 1 ? 239 : 240)).toString(), 1);
                        addItemByKey(512, 18, 1055);
                        addItemByKey(512, 19, 1056);
                        onTick();
                        return;
                    }
                    else
                    {
                        // With no request open, the owning node needs a slot whose column 3 is
                        // above 0 to reach 1044. A node with no owner (-1) needs a slot whose
                        // column 2 is above 0 to offer 1042. Any other owner gets text 236.
                        if (player.getOwner() == currentCharacter)
                        {
                            int found = 0;
                            for (int slot = 0; slot < 5; slot++)
                            {
                                if (player.slots[slot][3] > 0)
                                {
                                    found = 1;
                                    break;
                                } 
                            } 
                            if (found != 0)
                            {
                                runState(1044);
                                return;
                            }
                            open((String) null, 17, 0, 1001, 0);
                            showAlert(getText(241), 1);
                            return;
                        } 
                        if (player.getOwner() == -1)
                        {
                            int found = 0;
                            for (int slot = 0; slot < 5; slot++)
                            {
                                if (player.slots[slot][2] > 0)
                                {
                                    found = 1;
                                    break;
                                } 
                            } 
                            if (found != 0)
                            {
                                open((String) null, 6, 0, 1042, 0);
                                showAlert(getText(242), 1);
                                return;
                            }
                            open((String) null, 17, 0, 1001, 0);
                            showAlert(getText(243), 1);
                            return;
                        } 
                        open((String) null, 17, 0, 1001, 0);
                        showAlert(getText(236), 1);
                        return;
                    } 
                } 
            case 1042:
                enterLevel(2, 1, 1043);
                return;
            case 1043:
            {
                player.setStep(6);
                int slot = choice[0];
                int msgId;
                // choice[0] is the slot picked in level 2. Its column 2 must reach tier index + 1;
                // for a column-3 value of 9 that is 3. On success the slot's column 2 is consumed
                // and the request is bound to this node with pendingAmount 0.
                if (player.slots[slot][2] >= nodeTable[currentCharacter][3] - 7 + 1)
                {
                    msgId = 245;
                    player.rating = 1;
                    player.hasRequest = true;
                    player.ownerIndex = currentCharacter;
                    player.pendingAmount = 0;
                    player.slots[slot][2] = 0;
                }
                else
                {
                    msgId = 244;
                    player.rating = 0;
                } 
                open((String) null, 17, 0, 1001, 0);
                showAlert(getText(msgId), 1);
                return;
            }
            case 1044:
                open((String) null, 6, 0, 1045, 0);
                showAlert(getText(247), 1);
                return;
            case 1045:
                enterLevel(3, 1, 1046);
                return;
            case 1046:
                player.completeTask();
                colorParts[0] = 1;
                runState(1087);
                return;
            case 1047:
            {
                player.chargeAction(10);
                activeIndex = -1;
                if (player.hasError())
                {
                    resumeState = 1047;
                    runState(1060);
                    return;
                }
                else
                {
                    if (checkOpenHours())
                    {
                        return;
                    }
                    open((String) null, 1, 3, 0, 1002);
                    showNotice(getText(227), 3);
                    addItemByKey(512, 228, 1050);
                    // A getOwner() result of 0 also leaves this item at 516, as does -1.
                    addItemByKey((player.getOwner() > 0)?512:516, 229, 1049);
                    onTick();
                    // Same pattern as above, starting one below the first index.
                    columnCount = -1;
                    moveSelection(1);
                    return;
                }
            }
            case 1049:
            {
                int costAmount;
                // An upgrade costs 2000 per tier step, so a column-3 value of 9 costs 6000. Gold
                // equal to the cost is enough, here and in 1050.
                if ((costAmount = 2000 * (nodeTable[currentCharacter][3] - 7 + 1)) > player.gold)
                {
                    open((String) null, 0, 3, 0, 1002);
                    showAlert(getText(219), 3);
                    return;
                }
                String text = new StringBuffer().append(getText(232)).append(formatAmount(costAmount, 0)).append(getText(233)).toString();
                open((String) null, 1, 3, 0, 1002);
                showNotice(text, 3);
                addItemByKey(512, 18, 1051);
                addItemByKey(512, 19, 1002);
                onTick();
                return;
            }
            case 1050:
            {
                int costAmount;
                // Improving costs 1000 per tier step, so a value of 9 costs 3000.
                if ((costAmount = 1000 * (nodeTable[currentCharacter][3] - 7 + 1)) > player.gold)
                {
                    open((String) null, 17, 0, 1001, 0);
                    showAlert(getText(219), 3);
                    return;
                }
                String text = new StringBuffer().append(getText(230)).append(formatAmount(costAmount, 0)).append(getText(231)).toString();
                open((String) null, 1, 3, 0, 1002);
                showNotice(text, 3);
                addItemByKey(512, 18, 1052);
                addItemByKey(512, 19, 1002);
                onTick();
                return;
            }
            case 1051:
                enterLevel(1, 1, 1053);
                return;
            case 1052:
                enterLevel(1, 1, 1054);
                return;
            // Both states commit first. Only on success is the slot in choice[0] changed:
            // improveSlot for 1054 (the 1050 path), upgradeSlot for 1053 (the 1049 path).
            case 1053:
            case 1054:
            {
                commitTurn();
                if (actionFailed)
                {
                    resumeState = currentState;
                    colorParts[0] = 7;
                    runState(1087);
                    return;
                }
                else
                {
                    int amount = nodeTable[currentCharacter][3];
                    if (currentState == 1054)
                    {
                        player.improveSlot(choice[0], amount);
                        colorParts[0] = 3;
                    }
                    else
                    {
                        player.upgradeSlot(choice[0], amount);
                        colorParts[0] = 4;
                    } 
                    runState(1087);
                    return;
                } 
            }
            case 1055:
                player.setStep(6);
                player.rating = 5;
                colorParts[0] = 2;
                open((String) null, 17, 0, 1087, 0);
                showAlert(getText(246), 1);
                return;
            case 1056:
                player.setStep(6);
                player.rating = 4;
                player.ownerIndex = -1;
                runState(1001);
                return;
            case 1060:
                // Error code 6 skips the alert, sets frameDelay to 60 and goes to 1085. Code 4
                // offers 1061, which clears the error and re-runs resumeState, so the action is
                // charged again.
                if (player.errorCode == 6)
                {
                    frameDelay = 60;
                    runState(1085);
                    return;
                }
                if (player.errorCode == 4)
                {
                    open((String) null, 4, 5, resumeState, 1061);
                }
                else
                {
                    open((String) null, 6, 0, resumeState, 0);
                } 
                showAlert(player.getErrorText(), -1);
                return;
            case 1061:
                player.clearError();
                runState(resumeState);
                return;
            case 1065:
                open((String) null, 17, 0, 1001, 0);
                showAlert(getText(259), -1);
                return;
            case 1066:
            {
                String text = getText(261);
                if (levelTable[nodeTable[currentCharacter][0]][2] == 20)
                {
                    // For kind 20 the quoted total is column 3 times player.multiplier(). 1068
                    // deducts the same product, so both places must stay in step.
                    int total = nodeTable[currentCharacter][3] * player.multiplier();
                    if (player.gold < total)
                    {
                        open((String) null, 0, 3, 0, 1001);
                        showAlert(getText(262), 4);
                        return;
                    }
                    text = new StringBuffer().append(text).append(getText(263)).append(formatAmount(total, 0)).append(getText(264)).toString();
                } 
                open((String) null, 1, 3, 0, 1001);
                showNotice(text, -1);
                addItemByKey(512, 18, 1068);
                addItemByKey(512, 19, 1001);
                onTick();
                return;
            }
            case 1067:
                open((String) null, 17, 0, 1001, 0);
                showAlert(getText(260), 4);
                return;
            case 1068:
            {
                if (levelTable[nodeTable[currentCharacter][0]][2] == 20)
                {
                    // The negated product deducts exactly the total quoted in 1066.
                    player.addGold(-nodeTable[currentCharacter][3] * player.multiplier());
                }
                String text = null;
                player.settle();
                // Past stage 3 the recruit count is recomputed. Focus moves to the first node
                // whose column 0 is 4 with cellX below levelHigh and cellY above levelLow; if none
                // matches, currentCharacter is kept. gained is the difference, worded as plural
                // above 1.
                if (player.stage > 3)
                {
                    int oldRecruits = player.recruits;
                    player.recount();
                    for (int idx = 0; idx < nodeTable.length; idx++)
                    {
                        if ((nodeTable[idx][0] == 4) && (cellX[idx] < levelHigh) && (cellY[idx] > levelLow))
                        {
                            currentCharacter = idx;
                            break;
                        } 
                    } 
                    int gained = player.recruits - oldRecruits;
                    text = new StringBuffer().append(getText(267)).append(gained).append(gained > 1 ? getText(268) : getText(269)).toString();
                }
                else if (player.price > 0)
                {
                    text = new StringBuffer().append(getText(265)).append(formatAmount(player.price, 0)).append(getText(266)).toString();
                } 
                // locked is held only while centerOnFocus runs and is released right after.
                player.locked = true;
                centerOnFocus();
                actionFailed = false;
                player.locked = false;
                colorParts[0] = 6;
                if (text != null)
                {
                    open((String) null, 17, 0, 1087, 0);
                    showAlert(text, 4);
                    return;
                }
                runState(1087);
                return;
            }
            case 1071:
            {
                player.chargeAction(4);
                activeIndex = -1;
                if (player.hasError())
                {
                    resumeState = 1071;
                    runState(1060);
                    return;
                }
                else
                {
                    if (checkOpenHours())
                    {
                        return;
                    }
                    int levelIdx = nodeTable[currentCharacter][3] - 7;
                    cost = costTable[levelIdx];
                    // The cost is waived on discountNode once tierCounts[0] reaches 6. enterLevel
                    // receives tier index + 1.
                    if ((player.discountNode == currentCharacter) && (player.tierCounts[0] >= 6))
                    {
                        cost = 0;
                    } 
                    enterLevel(1, levelIdx + 1, 513);
                    return;
                } 
            }
            case 1075:
            {
                int nodeId = nodeTable[currentCharacter][0];
                int needHours = levelTable[nodeId][3];
                int hoursNow;
                // Pending animZero minutes count toward the clock, and integer division drops the
                // remainder. Hours 7, minutes 50 and animZero 20 give 8.
                if ((hoursNow = (player.minutes + animZero) / 60 + player.hours) < needHours)
                {
                    open((String) null, 1, 3, 0, 1001);
                    showNotice(new StringBuffer().append(getText(270)).append(needHours).append(getText(271)).toString(), -1);
                    addItemByKey(512, 18, 1076);
                    addItemByKey(512, 19, 1001);
                    onTick();
                    return;
                }
                int closeHour = levelTable[nodeId][4];
                open((String) null, 17, 0, 1001, 0);
                // A closing hour of 24 or more prints as 00, so opening at 9 and closing at 24
                // reads "9:00-00:00".
                showAlert(new StringBuffer().append(getText(272)).append(needHours).append(":00-").append(closeHour < 24?new StringBuffer().append("").append(closeHour).toString():"00").append(":00").toString(), -1);
                return;
            }
            case 1076:
            {
                int nodeId = nodeTable[currentCharacter][0];
                int needHours = levelTable[nodeId][3];
                // Minutes left until needHours:00, minus the animZero minutes already pending.
                // With hours 7, minutes 50, animZero 0 and needHours 9 this is 10 + 60 = 70.
                // addTime then adds overflow + animZero, the full gap, before both offsets are
                // cleared.
                int overflow = 60 - player.minutes + 60 * (needHours - player.hours - 1) - animZero;
                animTicks += animOffset;
                animTicks += toRotationDegrees(animTicks, overflow);
                player.addTime(overflow + animZero);
                animZero = 0;
                animOffset = 0;
                centerOnFocus();
                // 515 is below 1000, so it goes through changeState, matching the pendingCommand
                // rule in 1001.
                if (resumeState == 515)
                {
                    changeState(515);
                    return;
                }
                runState(resumeState);
                return;
            }
            case 1080:
                open((String) null, 17, 0, 1085, 0);
                showAlert(new StringBuffer().append(getText(273)).append(formatAmount(player.price, 0)).append(getText(274)).toString(), -1);
                return;
            case 1083:
            {
                int ratingNow;
                int msgId;
                // Ratings fall into bands of 20: 0-19 gives text 379, 20-39 378, 40-59 377, 60-79
                // 376, and 80 or more 375.
                if ((ratingNow = player.rating) < 20)
                {
                    msgId = 379;
                }
                else if (ratingNow < 40)
                {
                    msgId = 378;
                }
                else if (ratingNow < 60)
                {
                    msgId = 377;
                }
                else if (ratingNow < 80)
                {
                    msgId = 376;
                }
                else
                {
                    msgId = 375;
                }
                open((String) null, 17, 0, 1085, 0);
                showAlert(getText(msgId), -1);
                return;
            }
            case 1085:
                open((String) null, 17, 0, 1001, 0);
                return;
            // The result screen is keyed by colorParts[0]. 1 follows completeTask, 2 comes from
            // 1055, 3 follows improveSlot, 4 follows upgradeSlot, 6 comes from 1068 and 7 marks a
            // failed commitTurn. 8 and 9 are handled here but not set in this method.
            case 1087:
                reset();
                this.setLabelIndexes(26, 0);
                colorParts[1] = 0;
                // Only code 6 sets colorParts[2] to -1 and calls setDelay(4000); every other code
                // leaves colorParts[2] at 0.
                if (colorParts[0] == 6)
                {
                    colorParts[2] = -1;
                    setDelay(4000);
                }
                else
                {
                    colorParts[2] = 0;
                } 
                if (colorParts[0] == 8)
                {
                    activeDialog = MenuScreen.loadSprite(57);
                    buttonCancel = Sprite.createSpriteWithMode(59, 32);
                    buttonCancel.finishFrames();
                } 
                // Code 9 reloads assets 136 and 145 and recomputes the cursor with the same
                // formula as 1003, without its clamps.
                if (colorParts[0] == 9)
                {
                    loadAsset(136);
                    loadAsset(145);
                    cursorCol = anchorX + (clearedLines - anchorOriginX) / 43 >> 2;
                    cursorRow2 = cursorRow + (comboCount - anchorOriginY) / 43 >> 2;
                } 
                onTick();
                return;
            default:
                break;
        } 
    } 
}
