import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameApp extends GameCanvas {

    public Display display;
    static int screen;
    private static int returnState;
    private static int languageIndex;
    private static Vector cachedStrings;

    Vector messages = new Vector();
    private Vector pendingItems;

    private boolean dirty2;
    private static Scene activeView;

    private static Image background;

    boolean paused = false;
    static int frameCount = 0;
    SessionState player;
    static int frameCount2;

    private int savedLevel = 1;
    int fontScale = 1;
    int repaintFlag = 1;
    private int cursorX = 0;

    private int[] keyBuffer = new int[20];
    int bonusHp;

    int bonusAttack;
    int anchorX2;
    int anchorY;
    private int bonusLuck;
    int frameDelay;
    int[] colorParts = new int[3];
    private Sprite activeDialog;
    private Image backBuffer = null;

    public static int[] choice = new int[5];
    boolean dirty;
    private int[] rowHeights;
    private MenuItem[] itemViews = null;
    private int[] columnHeights = null;
    private int itemCount;
    private Object[] menuLabels;
    private String message = null;
    private long messageExpiry = 0;
    Sprite[] sprites;
    private static int[] colorPalette = {
        8771965, 12434877, 16777215, 13082367, 7505380, 16777215, 0, 0, 0, 0
    };
    private static String[] logoNames = {"handsonlogo", "actlogo", "ghlogo"};
    private static int[][] colorPairs = {{-1, -49088}, {-1, -16777216}, {-16777216, -11776}, {-16777216, -8355712}, {-16777216, -16711936}, {-16777216, -49088}};

    public final void trade(int from, int to, boolean charge) {
        int cash = player.getCash();
        int prevProgress = player.progress;
        player.advance(from, to);
        // Changes are measured as before-and-after differences.
        anchorX2 = player.getCash() - cash;
        bonusHp = player.progress - prevProgress;
        frameDelay = 60;

        if (charge) {
            bonusLuck = player.cash;
            // The charge grows with the square of the rate: rate 3 gives 3*50*3 = 450. bonusLuck
            // ends as the change in cash across it.
            player.spend(player.getRate() * 50 * player.getRate());
            bonusLuck = player.cash - bonusLuck;
        }

        pendingCommand = 1085;
    }
    private int blinkStep;
    private long deadline;
    private int[] itemFlags;
    int[] slotValues;

    private String[] slotNames;
    private String[] hintLines;
    private int[] itemCounts;
    private int[] costs;
    int entryCount;
    int columnCount;
    private int cellWidth;
    private int cellHeight;
    private int cellPadding;
    int visibleCount;
    int scrollOffset;
    private int flashTimer;
    boolean changed;
    private String heading;
    private int fontHeight;
    private int lineHeight;
    private int areaWidth;
    private int areaTop;
    private int contentTop;
    private int contentHeight;
    private int levelX;
    private int defaultRowHeight;
    static int countdown;

    int pendingCommand;
    private boolean busy;
    private int pendingCode = -1;
    private int pendingMinutes;

    private int animZero;
    private int animOffset;
    int animTicks;
    private int animTarget;

    public static int currentCharacter;
    private int anchorX = -1;
    private int bonusPoints;
    private Image backdrop = null;
    private static short[] glyphWidths;
    static short[] keyCodes;

    public final void buy(int item, int amount) {
        int stock = player.getStock();
        int prevProgress = player.progress;
        player.buy(item, amount);
        backBuffer = null;
        anchorY = player.getStock() - stock;
        bonusHp = player.progress - prevProgress;
        frameDelay = 60;
        pendingCommand = 1085;
    }

    public final void choose(int option) {
        player.choose(option, choice[0]);
    }

    public final void confirmChoice(int option) {
        player.applyChoice(option);
        changeState(513);
    }

    public final void sell(int amount) {
        int cash = player.getCash();
        int stock = player.getStock();
        player.sell(countdown, amount);
        anchorX2 = player.getCash() - cash;
        anchorY = player.getStock() - stock;
        frameDelay = 60;
        pendingCommand = 1083;
    }

    public final void resolve(int first, int second, int kind, int value) {
        int prevProgress = player.progress;
        int attack = player.getAttack();
        player.resolve(first, second, kind, value);
        bonusAttack = player.getAttack() - attack;
        bonusHp = player.progress - prevProgress;
        frameDelay = 60;
        animTicks = 360;
        if (kind == 5) {
            colorParts[0] = 8;
            pendingCommand = 1087;
        }
    }

    public final void startTransition() {
        pendingCommand = 1068;
        anchorX = -300;
        animTicks = 360;
    }

    public final void saveAndReturn() {
        saveProfile();
        changeState(501);
    }

    // frees what the given screen loaded
    private void releaseScreen(int state) {
        // Screens 1 to 3 hold only the logo image. They return before the sprite purge that every
        // other case reaches.
        switch (state) {
            case 1:
            case 2:
            case 3:
                background = null;
                return;
            case 510:
            case 511:
            case 513:
            case 514:
            case 516:
                activeView.dispose();
                activeView = null;
                break;
            case 515:
                activeView.dispose();
                activeView = null;
                // When paused, sprites 126 and 142 are reloaded after the view is freed.
                if (paused) {
                    loadAsset(126);
                    loadAsset(142);
                }
                break;
            case 520:
                if (activeDialog != null) {
                    Sprite.releasePixels(73);
                    activeDialog = null;
                }
                break;
            case 527: {
                short spriteId = -1;
                // keyCodes is indexed by character. A character past its end, or a negative entry,
                // means there is no sprite to free.
                if (player.characterId < keyCodes.length) {
                    spriteId = keyCodes[player.characterId];
                }
                if (spriteId >= 0) {
                    Sprite.releasePixels(spriteId);
                }
                activeDialog = null;
                break;
            }
            default:
                break;
        }
        Sprite.purgeUnused();
    }

    private void loadLanguage() {
        GameCanvas.loadStrings("/language", null, languageIndex);
        // A negative language after loading is clamped to 0.
        if (super.language < 0) {
            super.language = 0;
        }
        applyLanguage();
    }

    private void drawBackground(Graphics g) {
        switch (screen) {
            case 0:
                fillBackground(g, 0);
                return;

            case 1:
                paintSplash(g, false);
                return;

            case 2:
                fillBackground(g, 0);
                paintLogo(g, 0);
                return;

            case 3:
                fillBackground(g, 6950406);
                paintLogo(g, 0);
                return;

            case 91:
            case 99:
                paintSplash(g, true);
                return;

            case 204:
            case 205:
                if (itemViews != null) {
                    fillBackground(g, 0);
                    int y = 5 * GameCanvas.screenHeight / 100;
                    selectFont(0);
                    applyFontStyle(0);
                    int margin = 5 * GameCanvas.screenWidth / 100;
                    // Only the low 10 bits of the result advance y.
                    y += drawTextAligned(g, ((String) menuLabels[1]).toString(), GameCanvas.screenWidth >> 1, y,
                            GameCanvas.screenWidth - margin, Graphics.TOP | Graphics.HCENTER, false) & 0x3ff;
                    y += 2 * GameCanvas.screenHeight / 100;
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    for (int i = 0; i < itemCount; i++) {
                        int x;
                        x = (GameCanvas.screenWidth - (itemViews[i].getWidth())) >> 1;
                        y += itemViews[i].paint(g, x, y, true) + 2 * GameCanvas.screenHeight / 100;
                    }

                    String temp = super.session.getDialog().takeText();
                    // Dialog text is taken and cleared so it is picked up once. It is then shown
                    // for two seconds.
                    if ((temp != null) && (temp.length() > 0)) {
                        message = temp;
                        super.session.getDialog().clearText();
                        messageExpiry = System.currentTimeMillis() + 2000;
                    }
                    if ((message != null) && (message.length() > 0)) {
                        selectFont(0);
                        applyFontStyle(0);
                        drawTextAligned(g, message, GameCanvas.screenWidth >> 1,
                                y, GameCanvas.screenWidth - margin, Graphics.TOP | Graphics.HCENTER, false);
                        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        if (System.currentTimeMillis() > messageExpiry) {
                            message = null;
                        }
                    }

                    sprites[4].paint(
                            g,
                            GameCanvas.screenWidth >> 1,
                            GameCanvas.screenHeight - getFontHeight((1)),
                            5120);

                    if (super.session.getDialog() != null) {
                        super.session.getDialog().setActive(false);
                        return;
                    }
                }
                break;

            case 206: {
                final int margin = 10 * GameCanvas.screenHeight / 100;
                fillBackground(g, 0);

                selectFont(2);
                applyFontStyle(0);
                drawText(g, GameCanvas.getText(775),
                        GameCanvas.screenWidth >> 1, margin, Graphics.TOP | Graphics.HCENTER);

                int endY = margin + getFontHeight(2);
                selectFont(1);
                drawText(g, "-" + super.session.getLevel() + "-",
                        GameCanvas.screenWidth >> 1, endY, Graphics.TOP | Graphics.HCENTER);
                int maxBlink;
                if (player.stage == 0) {
                    maxBlink = 1;
                } else {
                    maxBlink = 2;
                }
                // Every 200 ms the blink step goes from -1 to 0, then climbs to 1 at stage 0 or to
                // 2 otherwise, and stays there.
                if (System.currentTimeMillis() > deadline) {
                    deadline = System.currentTimeMillis() + 200;
                    if (blinkStep == -1) {
                        blinkStep = 0;
                    } else {
                        blinkStep++;
                        if (blinkStep >= maxBlink) {
                            blinkStep = maxBlink;
                        }
                    }
                }

                if (super.session.getDialog() != null) {
                    super.session.getDialog().setActive(false);
                    return;
                }
                break;
            }

            case 207:
                super.session.draw(g);
                return;

            default:
                drawListScreen(g);
                break;
        }
    }

    final void loadAsset(int slot) {
        // Slots from 121 up are sprites stored at slot - 121, and lower slots index logoNames. A
        // sprite already loaded is kept.
        if (slot >= 121) {
            int index = slot - 121;
            if (sprites[index] == null) {
                int flags = 0;
                if (slot == 130) {
                    flags = 32;
                }
                sprites[index] = Sprite.createSpriteWithMode(slot, flags);
                sprites[index].finishFrames();
                // Slot 130 gets flag 32 and a frame buffer, except on screen 513.
                if ((slot == 130)
                        && (screen != 513)) {
                    sprites[index].createFramebuffer(10);
                }
            }
        } else {
            String path = "/" + logoNames[slot] + ".png";
            try {
                background = Image.createImage(path);
            } catch (Exception e) {
                background = null;
            }
        }
    }

    final void hideLabel(int index) {
        // Only sprite slots are freed; the logo is left alone.
        if (index >= 121) {
            index -= 121;
            if (sprites[index] != null) {
                sprites[index] = null;
                Sprite.releasePixels(index + 121);
            }
        }
    }

    final void unloadAll() {
        background = null;
        for (int i = sprites.length - 1; i >= 0; i--) {
            sprites[i] = null;
            // Pixel IDs use the same 121 offset as loadAsset.
            Sprite.releasePixels(i + 121);
        }
        System.gc();
    }

    private void paintSplash(Graphics g, boolean footer) {
        int extra;
        if ((footer) && GameCanvas.buyExitEnabled) {
            extra = getFontHeight(3);
        } else {
            extra = 0;
        }

        fillBackground(g, 0);
        paintLogo(g, extra);

        if (footer) {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            selectFont(0);
            applyFontStyle(0);
            int x = GameCanvas.screenWidth >> 1;
            drawText(g, GameCanvas.getText(0) + " " + GameCanvas.getText(1),
                    x, 0, Graphics.TOP | Graphics.HCENTER);
            int y = GameCanvas.screenHeight - extra;
            drawText(g, GameCanvas.getText(2) + GameCanvas.getText(3),
                    x, y, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    private static void paintLogo(Graphics g, int extra) {
        if (background != null) {
            // Centered in the height left above the footer. Example: height 320, footer 20 and
            // image 100 give y = 100.
            g.drawImage(background,
                       (GameCanvas.screenWidth - background.getWidth()) >> 1,
                       (GameCanvas.screenHeight - extra - background.getHeight()) >> 1,
                       Graphics.TOP | Graphics.LEFT);
        }
    }


    private void drawHint(Graphics g, String text, int x, int hintId) {
        int left;
        // Hint 4 starts 2 pixels from the left edge. Any other hint treats x as its width and ends
        // 2 pixels from the right edge.
        if (hintId == 4) {
            left = 2;
        } else {
            left = GameCanvas.screenWidth - x - 2;
        }
        drawText(g, text, left, GameCanvas.screenHeight + 4, Graphics.BOTTOM | Graphics.LEFT);
    }

    private boolean loadProfile() {
        byte[] data;
        if ((data = getProperty("GH3BSP-profile")) == null) {
            return (false);
        }
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream stream = new DataInputStream(bais);
            int size;
            // The first int is a format marker; without it the profile is ignored and the current
            // fields are kept. The fields after it must be read in the order saveProfile writes
            // them.
            if ((size = stream.readInt()) != 20408) {
                return (false);
            }
            // Fields are assigned as they are read. A failure later in the stream leaves the
            // earlier ones updated while the method reports false.
            savedLevel = stream.readInt();
            fontScale = stream.readInt();
            if (GameCanvas.soundEnabled) {
                GameCanvas.soundPlayer.setSoundOn(fontScale != 0);
            }
            repaintFlag = stream.readInt();
            cursorX = stream.readInt();
            // A positive flag means a serialized session follows. A session that loads with valid
            // 0 is discarded.
            if ((size = stream.readInt()) > 0) {
                player = new SessionState(this);
                player.load(stream);
                if (player.valid == 0) {
                    player = null;
                }
            } else {
                player = null;
            }

            stream.close();
            bais.close();
            return (true);
        } catch (Exception e) {
            return (false);
        }
    }

    final void saveProfile() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(baos);
            // Write order mirrors loadProfile, starting with the format marker, so any change here
            // needs the same change there. Errors are swallowed, so a failed save leaves the
            // earlier record in place.
            stream.writeInt(20408);
            stream.writeInt(savedLevel);
            stream.writeInt(fontScale);
            stream.writeInt(repaintFlag);
            stream.writeInt(cursorX);
            if (player != null) {
                stream.writeInt(1);
                player.save(stream);
            } else {
                stream.writeInt(0);
            }

            byte[] data = baos.toByteArray();
            stream.close();
            baos.close();
            writeRecord("GH3BSP-profile", data);
        } catch (Exception e) {
        }
    }

    public static boolean writeRecord(String name, byte[] data) {
        // An empty or null name reports success without touching storage.
        if ((name == null) || ("".equals(name))) {
            return (true);
        }
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            // The data always lives in record 1. The first write adds it and later writes
            // overwrite it.
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }

            rs.closeRecordStore();
            return (true);
        } catch (Exception e) {
            return (false);
        }
    }

    public static byte[] getProperty(String name) {
        byte[] data = null;
        try {
            // The store is opened without create, so a missing store ends in the catch and null is
            // returned. Any read failure also returns null.
            RecordStore rs = RecordStore.openRecordStore(name, false);
            data = rs.getRecord(1);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        return (data);
    }

    public static boolean deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
            return (false);
        }
        return (true);
    }

    private void addLocalizedItem(int textId, int leftLabel, int rightLabel, int selectAction, int backAction) {
        open(GameCanvas.getText(textId), leftLabel, rightLabel, selectAction, backAction);
    }

// ***** MENU SYSTEM *****
    public final void open(String title, int leftLabel, int rightLabel, int selectAction, int backAction) {
        reset();
        heading = title;
        // fontHeight holds the select action and lineHeight the back action. pollInput and
        // buildMenu read them that way.
        fontHeight = selectAction;
        lineHeight = backAction;
        setLabelIndexes(leftLabel, rightLabel);
    }

    private void reset() {
        pendingCode = -1;
        cellPadding = 0;
        entryCount = 0;
        changed = false;
        scrollOffset = 0;
        columnCount = -1;
        flashTimer = -1;
        lineHeight = 0;
        fontHeight = 0;
        // Every per-item array must hold at least 16 entries. columnCount -1 means nothing is
        // selected.
        for (int i = 0; i < 16; i++) {
            slotNames[i] = null;
            hintLines[i] = null;
            itemFlags[i] = -1;
            slotValues[i] = -1;
            itemCounts[i] = 0;
        }
        messages.removeAllElements();
        System.gc();
    }

    public final void addItemByKey(int flags, int textId, int value) {
        addItem(flags, GameCanvas.getText(textId),
                value);
    }

    private void addItem(int flags, String label, int value) {
        // Items beyond 16 are dropped silently. The first one flagged 0x200 becomes the initial
        // selection.
        if (entryCount < 16) {
            itemFlags[entryCount] = flags;
            slotNames[entryCount] = label;
            slotValues[entryCount] = value;
            if ((flags & (0x200)) != 0) {
                if (flashTimer < 0) {
                    flashTimer = entryCount;
                    columnCount = entryCount;
                }
            }

            entryCount++;
        }
    }

    private void setHint(int textId) {
        // Applies to the most recently added item, so an item must have been added first.
        int i = entryCount - 1;
        hintLines[i] = GameCanvas.getText(textId);
    }

    private void setCount(int value) {
        int i = entryCount - 1;
        itemCounts[i] = value;
    }

    private void setLocalizedTitle(int textId) {
        setTitle(GameCanvas.getText(textId));
    }

    private void setTitle(String text) {
        // A title is used only by menus with no items. Its wrapped lines go into messages.
        if (entryCount > 0) {
            return;
        }
        cachedStrings = messages;
        wrapText(text, levelX, 0);
    }

    private void buildMenu() {
        // Screens 100 to 110 keep a remembered entry in costs. It becomes the selection only if
        // that entry still carries flag 0x200.
        if ((screen >= 100)
                && (screen <= 110)) {
            int i = costs[screen - 100];
            if ((i >= 0)
                    && ((itemFlags[i] & 0x200) != 0)) {
                columnCount = i;
            }
        }

        int y = areaTop,
                h = areaWidth;
        if ((GameCanvas.demoMode)
                && (screen == 100)) {
            y += 10;
        }
        int itemSize,
                spaces;
        if (entryCount > 0) {
            visibleCount = h / cellWidth;
            spaces = Math.min(entryCount, visibleCount);
            itemSize = cellWidth;
        } else {
            y = contentTop;
            h = contentHeight;
            visibleCount = contentHeight / defaultRowHeight;
            spaces = Math.min(messages.size(), visibleCount);
            itemSize = defaultRowHeight;
            dirty2 = (messages.size() > visibleCount);
        }

        // Example: height 200, row size 30 and four items give visibleCount 6 and 4 rows, leaving
        // 80 pixels. The gap is min(80/5, 15) = 15 and the block starts 17 pixels below y.
        h -= spaces * itemSize;
        // The gap is capped at half a row, rounded up.
        cellHeight = Math.min(h / (spaces + 1), (itemSize + 1) >> 1);

        // centre the rows in the space left over
        cellPadding = y + ((h - cellHeight * (spaces - 1)) >> 1);

        // Scrolls just far enough that the selected row is the last visible one.
        while (columnCount > (scrollOffset + visibleCount) - 1) {
            scrollOffset++;
        }
        if ((fontHeight == 0)
                && (entryCount > 0) && (columnCount >= 0)) {
            applySelection();
        }
    }

    private int getSelected() {
        return (columnCount);
    }

    public final void pollInput() {
        int kmask,
                action = 0;
        int type = 512;
        if ((GameCanvas.connected)
                && (super.session.getDialog() != null)
                && super.session.getDialog().isDone()) {
            return;
        }
        if (changed) {
            kmask = 131072;
        } else {
            kmask = 135200;
        }
        int nextKeys;
        if (changed) {
            nextKeys = 262144;
        } else {
            nextKeys = 1310720;
        }
        if ((super.pressedKeys & kmask) != 0) {
            if ((columnCount >= 0)) {
                // The selected entry's value becomes the action unless its type is 514. A value of
                // 0 or -1 falls back to the select action kept in fontHeight.
                type = itemFlags[columnCount];
                if (type != 514) {
                    action = slotValues[columnCount];
                }
            }
            if ((action == 0)
                    || (action == -1)) {
                type = 512;
                action = fontHeight;
            }
        } else if ((super.pressedKeys & nextKeys) != 0) {
            if (screen == 204) {
                if ((itemViews != null)
                        && (itemViews.length > 0)) {
                    for (int i = 0; i < itemViews.length; i++) {
                        action = lineHeight;
                    }
                } else {
                    action = lineHeight;
                }
            } else {
                action = lineHeight;
            }
        }
        if (action > 0) {
            switch (type) {
                case 512:
                case 514: {
                    // Actions of 1000 and above go to runState from screen 501 instead of changing
                    // screen.
                    if (action >= 1000) {
                        screen = 501;
                        runState(action);
                        return;
                    }
                    changeState(action);
                }
                return;
                case 518:
                    // Language entries store a 1-based index.
                    languageIndex = action - 1;
                    loadLanguage();
                    changeState(fontHeight);
                    return;
                case 1537:
                    // Option 1 toggles sound and option 2 vibration. Each change is saved at once,
                    // and the current screen is re-entered unless it is 501.
                    switch (action) {
                        case 1:
                            fontScale ^= 1;
                            if (GameCanvas.soundEnabled) {
                                GameCanvas.soundPlayer.setSoundOn(fontScale != 0);
                            }
                            setRepeatRequested(fontScale);
                            if ((returnState == 100)
                                    && (fontScale > 0)) {
                                musicStarted = false;
                                playMusic(cursorX);
                            }

                            saveProfile();
                            break;
                        case 2:
                            if (GameCanvas.vibrationEnabled) {
                                repaintFlag ^= 1;
                                saveProfile();
                                if (repaintFlag > 0) {
                                    display.vibrate(150);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    if (screen != 501) {
                        changeState(screen);
                    }
                    break;
                default: {
                }
                break;
            }
        }

        boolean down = (super.pressedKeys & 0x8100) != 0;
        boolean up = (super.pressedKeys & 0x2004) != 0;
        if (entryCount > 0) {
            if (busy) {
                if (down) {
                    if (scrollOffset < (messages.size() - visibleCount)) {
                        scrollOffset++;
                    }
                } else if (up) {
                    if (scrollOffset > 0) {
                        scrollOffset--;
                    }
                } else {
                    // In this mode these keys pick item 0 or item 1 directly. Item 1 is not picked
                    // when its type is 516.
                    if ((super.pressedKeys & 0x10010) != 0) {
                        columnCount = 0;
                        return;
                    }
                    if (((super.pressedKeys & 0x4040) != 0)
                            && (itemFlags[1] != 516)) {
                        columnCount = 1;
                        return;
                    }
                }
            } else {
                if (columnCount >= 0) {
                    boolean changed = false;
                    if (down) {
                        changed = moveSelection(1);
                    }
                    if (up) {
                        changed = moveSelection(-1);
                    }
                    if (changed) {
                        // Only menus whose select action is 0 or 4 update the primary label as the
                        // selection moves.
                        if (fontHeight == 0
                                || fontHeight == 4) {
                            applySelection();
                        }
                        // Only entries with a positive count set a new animation target.
                        if (itemCounts[columnCount] > 0) {
                            pendingMinutes = itemCounts[columnCount];
                            animTarget =
                                    toRotationDegrees(
                                    (animTicks + animOffset), itemCounts[columnCount]);
                        }
                    }
                } else {
                    if ((down) && (scrollOffset < entryCount - visibleCount)) {
                        scrollOffset++;
                    }
                    if ((up) && (scrollOffset > 0)) {
                        scrollOffset--;
                    }
                }
            }
        } else if ((busy)
                || (!messages.isEmpty())) {
            if ((down) && (scrollOffset < (messages.size() - visibleCount))) {
                scrollOffset++;
            }
            if ((up) && (scrollOffset > 0)) {
                scrollOffset--;
            }
        }
    }

    private boolean moveSelection(int dir) {
        int i = columnCount;
        // Entries of type 516 are skipped. Wrapping past either end happens only with more than
        // two entries. Coming back to the start means nothing else is selectable, so false is
        // returned and nothing changes.
        do {
            if ((i += dir) < 0) {
                if (entryCount <= 2) {
                    return false;
                }
                i = entryCount - 1;
            }
            if (i >= entryCount) {
                if (entryCount <= 2) {
                    return false;
                }
                i = 0;
            }
            if (i == columnCount) {
                return false;
            }
        } while (itemFlags[i] == 516);
        columnCount = i;
        // Keeps the selection inside the visible window. Example: visibleCount 5, offset 0, moving
        // to 6 sets the offset to 2.
        if (columnCount > (scrollOffset + visibleCount) - 1) {
            scrollOffset = (columnCount - visibleCount) + 1;
        }
        if (columnCount < scrollOffset) {
            scrollOffset = columnCount;
        }
        return true;
    }

    private void applySelection() {
        int type;
        // Language entries set langIndex as soon as they are highlighted. Toggle entries (1537)
        // get label 7 and all others label 1.
        if ((type = itemFlags[columnCount]) == 518) {
            GameCanvas.langIndex = ((byte) (slotValues[columnCount] - 1));
        } else if (type == 1537) {
            setPrimaryLabel(7);
            return;
        }
        setPrimaryLabel(1);
    }

    static int easeValue(int start, int target, int ticks, int duration, int mode) {
        int range = target - start;
        if (ticks < 0) {
            ticks = 0;
        }
        if (ticks > duration) {
            ticks = duration;
        }
        // Progress is a 10-bit fraction, 0..1024. Example: ticks 30 of duration 60 gives 512, so
        // start 0 and target 100 return 50 in linear mode. Duration must be positive or this
        // divides by zero.
        int progress = (ticks << 10) / duration;
        // Bit 0x10 runs the curve backwards. The low nibble picks the shape: 3 uses the table
        // directly, 2 mirrors it, and 4 applies it to each half around the midpoint. Anything else
        // stays linear.
        if ((mode & 0x10) > 0) {
            progress = 0x400 - progress;
        }
        switch (mode & 0xF) {
            case 3: {
                progress = getLabel(progress);
            }
            break;
            case 2: {
                progress = (0x400 - getLabel((0x400 - progress)));
            }
            break;
            case 4: {
                if (progress >= 0x200) {
                    progress = (0x200 + (getLabel(((progress - 0x200) << 1)) >> 1));
                } else {
                    progress = (0x200 - (getLabel(((0x200 - progress) << 1)) >> 1));
                }
            }
            default: {
            }
            break;
        }
        return (start + ((range * progress) >> 10));
    }

    // interpolates the 32-step lookup table
    static int getLabel(int progress) {
        // Progress runs 0..1024 in 10-bit fixed point. The top bits pick a table entry and the low
        // five bits interpolate toward the next one. At 1024 the index is 32, so the table needs
        // 33 entries. Example: 80 gives base 2 and fraction 16, halfway between entries 2 and 3.
        int base = (progress >> 5);
        progress &= 0x1F;
        int value = glyphWidths[base];
        if (progress > 0) {
            value += (((glyphWidths[(base + 1)] - value) * progress) >> 5);
        }
        return (value);
    }

    private void releaseResources() {
        unloadAll();
        backdrop = null;
        reset();
        System.gc();
    }

    final void clearItems() {
        if (player != null) {
            // The old session is detached from this canvas before a fresh one replaces it. The
            // profile is then saved with the new session.
            player.owner = null;
            player = null;
        }
        player = new SessionState(this);
        player.start("xx", frameCount);
        player.setStage(0);
        setLayoutPreset(player.levelNumber);
        animTicks = 0;
        animOffset = 0;
        animTarget = 0;
        animZero = 0;
        pendingMinutes = 0;
        currentCharacter = 0;
        saveProfile();
    }

    private void resetState() {
        animTicks = 0;
        animOffset = 0;
        animTarget = 0;
        animZero = 0;
        pendingMinutes = 0;
        shiftMapBuffer(bonusPoints + 1, 0);
    }
}
