/*
 * Runs a full-screen canvas game loop on its own thread at about 50 ms per frame, turning key
 * events into bitmasks and calling the subclass's update and render methods. The state field
 * controls the loop: 0 runs the game, 1 shows a localized suspend screen, and a key press on that
 * screen sets 2 so the loop can restore labels and later resume music. Entering state 1 comes from
 * hideNotify, from an off-screen or landscape check in run, or from a too-long gap between paints.
 * Static settings such as screen size, key codes, sound and demo or buy options are read from
 * application properties. Text comes from getWord, which uses built-in tables or a language file
 * loaded by loadBabble, and music goes through one shared static SoundPlayer whose interruption is
 * tracked by flags.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The GameCanvas class provides the basic framework for 2D game engine.
 *
 */
public abstract class GameCanvas
        extends Canvas
        implements Runnable {

    public MIDlet midlet;
    /**
     * Volatile so the loop in run sees a reassignment made from another thread; run exits once
     * this no longer refers to the running thread.
     */
    volatile Thread gameThread = null;
    /**
     * Portrait dimensions, replaced in the constructor by HO-WIDTH and HO-HEIGHT; paint uses them
     * for clipping and centering.
     */
    public static int screenWidth = 128, screenHeight = 128;
    /**
     * -1 until the first paint, 0 while the game runs, 1 on the suspend screen, 2 after a key
     * press there until run handles it.
     */
    int state;
    /**
     * Set when play continues after a suspend; run clears it to 0 after resuming music so the
     * resume happens only once.
     */
    private long stateStartTime;
    private long elapsedMillis;
    /**
     * Real gap between loop iterations, passed to update; 50 is only the value before the first
     * frame.
     */
    private int frameMillis = 50;
    private long lastFrameTime = 0L;
    public static boolean exitRequested = false;
    public static SoundPlayer soundPlayer = new SoundPlayer();
    private static SoundListener soundListener = new SoundListener();
    GameSession session = null;
    private boolean firstPaint = true;
    private boolean landscape = false;
    /**
     * Bitmask of keys down as the loop last saw them; pressedKeys holds bits that became set in
     * the current frame.
     */
    public int keyState = 0;
    public int pressedKeys = 0;
    /**
     * Written by the key callbacks under the canvas lock and merged into keyState once per frame
     * by run.
     */
    private int pendingPresses = 0;
    private int pendingReleases = 0;
    private int prevKeys = 0;
    /**
     * keysDown latches presses until consumeKey clears them; keysHeld is cleared when the key is
     * released.
     */
    public int keysDown = 0;
    public int keysHeld = 0;
    /**
     * Index 0 gives a blank label; a positive index n is shown as word n + 14.
     */
    int labelIndex = 0, subLabelIndex = 0, pausedLabelIndex, pausedSubLabelIndex;
    private int savedLabelIndex, savedSubLabelIndex;
    String labelText, subLabelText;
    int labelScroll, subLabelScroll;
    /**
     * musicStarted stays true across a restartable stop so resumeMusic knows a track should be
     * playing.
     */
    boolean musicStarted = false;
    private boolean musicPaused = false;
    private boolean musicSuspended = false;
    boolean musicChanged = false;
    private boolean repeatRequested = false;
    /**
     * musicVolume is the player volume captured in playMusic and is the base that setMusicVolume
     * scales.
     */
    private int musicTrack, musicVolume = -1;
    // The following values are read from the application descriptor in the JAD
    public static String midletName = null,
            versionText = null;
    /**
     * Compared with "spr" to choose between stopping and pausing music and to decide whether to
     * reinitialize the player.
     */
    private static String carrierId = null;
    /**
     * Raw key codes matched by keyToMask, overridable through HO-* properties; a watchdogMillis of
     * -1 turns the paint-gap check off.
     */
    private static int softLeftKey = -6,
            softRightKey = -7,
            backKey = -11,
            cancelKey = -8,
            upKey = -1,
            downKey = -2,
            leftKey = -3,
            rightKey = -4,
            fireKey = -5,
            watchdogMillis = -1;
    /**
     * Time of the previous paint, or -1 when there is none to measure from.
     */
    private static long watchdogStart = -1;
    public static boolean buyMenuEnabled = false,
            buyExitEnabled = false,
            demoMode = false,
            urlAvailable = false;
    private static String langCode, platformUrl;
    public static String label;
    public static boolean syncWarning = false;
    private static boolean landscapeWarning = false;
    public static boolean soundEnabled = true,
            vibrationEnabled = true;
    private static boolean volumeEnabled = true;
    public static boolean connected = false;
    /**
     * One flag per entry of languageCodes, filled by detectLanguage.
     */
    public boolean langSupported[];
    private boolean initialized = false;
    /**
     * Body of the loaded language file; babbleStream wraps it so getWord can reset and seek within
     * it.
     */
    private static byte babbleData[];
    /**
     * Selects the column of uiStrings and the file suffix from languageCodes.
     */
    static byte langIndex = 0;
    private static DataInputStream babbleStream;
    /**
     * The order here matches the columns of uiStrings.
     */
    public static final String languageCodes[] = {
        "en-GB", "fr-FR", "de-DE", "it-IT", "es-ES"
    };
    /**
     * Returned by getWord for indices 0 to 8 in every language.
     */
    private static String textStrings[] = {
        "(c) 2008",
        "Example Studio",
        "www.studio.example",
        "/GuitarHero",
        "(c) 2007 Sample Label Co.  Sample Label and Guitar Hero are registered trademarks of Sample Label Co.  All rights reserved.\nCovered by one or more of the following patents: U.S. Patent Nos. 5,739,457, 6,018,121, 6,369,313 and 6,835,887.\nAll Demo Instrument Works marks, logos, trade dress, guitar models, controller shapes and related rights provided pursuant to exclusive license from Demo Instrument Works.  All rights reserved.\nTM & (c) 2007-2008 Example Studio Ltd. All rights reserved.\n\nDeveloped by Example Studio Ltd.",
        "\nDesign:\nAvery Sample\nBlake Example\n\nAssistant Design:\nCasey Demo\nDrew Testname\n\nLead Programmer:\nEmery Fictive\n\nProgrammers:\nFinley Madeup\nHarper Nobody\nJordan Someone\nKendall Anon\n\nLead Artist:\nLogan Dummy\n\nArtist:\nMorgan Mock\n \nMusic:\nParker Stand\n \nMusic Supervisor:\nQuinn Filler\n \nProducers:\nReese Invented\nRowan Unreal\n\nProduct Manager:\nSage Imaginary\n\nQA Manager:\nSkyler Pseudo\n\nQA Lead:\nTaylor Notreal\nJamie Fake\n\nQA:\nRiley Generic\nDana Sampleton\nJesse Exampleton\nCameron Placeholder",
        "\nwww.studio.example\n\nhelp@studio.example",
        "v",
        " (Demo)"
    };
    /**
     * Rows are word indices 9 to 16, so getWord(11) returns row 2, "Game Suspended" in the current
     * language.
     */
    private static String uiStrings[][] = {
        {"ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO", "ESPA\u00d1OL"},
        {"LOADING", "CHARGEMENT", "L\u00c4DT", "CARICAMENTO", "CARGANDO"},
        {"Game Suspended", "Partie arr\u00eat\u00e9e", "Spiel unterbr.", "Partita sospesa", "Juego suspendido"},
        {"Press Any Key", "Appuyer sur une touche", "Taste dr\u00fccken", "Premi un tasto", "Pulsa una tecla"},
        {"To Continue", "pour continuer", "Fortsetzen", "per continuare", "para continuar"},
        {"Tap Screen", "Toucher l'\u00e9cran", "Ber\u00fchr Bildschirm", "Tocca lo schermo", "Toca la pantalla"},
        {"SELECT", "S\u00c9LECT.", "W\u00c4HLEN", "SELEZ.", "ELEGIR"},
        {"EXIT", "QUITTER", "BEENDEN", "ESCI", "SALIR"}
    };

    public GameCanvas(MIDlet app) {

        // Set default options
        setFullScreenMode(true);

        // Search for standard application properties from the MIDlet application descriptor
        screenWidth = getIntProperty("HO-WIDTH", screenWidth);
        // Only the screen size and the landscape warning flag are read here; key codes and sound
        // flags wait for loadAppProperties.
        screenHeight = getIntProperty("HO-HEIGHT", screenHeight);
        landscapeWarning = getProperty("HO-LANDSCAPE-WARNING").equals("true");

        // The listener is set on the shared static player, so every canvas instance uses the same
        // one.
        soundPlayer.setListener(soundListener);

        midlet = app;
        // Because hideNotify acts only in state 0, a hide event before the first paint does
        // nothing.
        state = -1;
        exitRequested = false;
        // Seeds the frame timer so the first frameMillis counts from construction.
        lastFrameTime = System.currentTimeMillis();
        resetKeyState();
    }

    public void paint(Graphics g) {
        if (landscapeWarning && landscape) {
            // Ask the user to turn the device back to portrait
            g.setColor(0);
            // Width and height are swapped because the portrait sizes no longer match a display
            // that is wider than tall.
            g.setClip(0, 0, screenHeight, screenWidth);
            g.fillRect(0, 0, screenHeight, screenWidth);
            // The message starts one and a half font heights above the vertical center.
            int y = (screenWidth >> 1);
            Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            g.setColor(0xffffff);
            g.setFont(font);
            int fontHeight = font.getHeight();
            g.drawString("Please return to Portrait mode", screenHeight >> 1, y - fontHeight - (fontHeight >> 1), Graphics.TOP | Graphics.HCENTER);
            return;
        }

        if (firstPaint) {
            firstPaint = false;
            state = 0; // shown now: hideNotify may suspend from here on
        }
        // When two paints are at least watchdogMillis apart the game is suspended as if it had
        // been hidden; for example, with 3000, a previous paint at 1000 and now 4500, the gap of
        // 3500 triggers it.
        if (watchdogMillis >= 0) { // Check for watchdog sequence
            long now = System.currentTimeMillis();
            if (watchdogStart >= 0 && now - watchdogStart >= watchdogMillis) {
                // Too long between two paints: suspend the game
                watchdogStart = -1;
                state = 1;
                stopMusic(true);
                // The labels are saved so that state 2 can restore them after the suspend screen
                // has blanked them.
                savedLabelIndex = labelIndex;
                savedSubLabelIndex = subLabelIndex;
                setLabelIndexes(0, 0);
            }
            watchdogStart = now;
        }

        // No rendering happens in state 2 either; run returns to state 0 on the next frame.
        if (state > 0) {
            if (state == 1) {
                g.setColor(0);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(0, 0, screenWidth, screenHeight);
                int y = (screenHeight >> 1);
                Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                g.setColor(0xffffff);
                g.setFont(font);
                int fontHeight = font.getHeight();
                // Words 11 and 12 are uiStrings rows 2 and 3 ("Game Suspended", "Press Any Key"),
                // placed the same distance above and below the center.
                g.drawString(getWord(11), screenWidth >> 1, y - fontHeight - (fontHeight >> 1), Graphics.TOP | Graphics.HCENTER);
                g.drawString(getWord(12), screenWidth >> 1, y + fontHeight + (fontHeight >> 1), Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            render(g);
        }
    }

    public abstract void render(Graphics g);

    protected void sizeChanged(int w, int h) {
        // This only matters when landscapeWarning is set, which makes paint, run and keyPressed
        // react to it.
        landscape = (w > h);
    }

    public void run() {
        Thread t = Thread.currentThread();

        // Assigning a new thread or null to gameThread ends this loop on its next check.
        while (t == gameThread) {

            long now = System.currentTimeMillis();
            // For example, a previous frame at 1000 and now 1062 gives frameMillis 62.
            frameMillis = (int) (now - lastFrameTime);
            lastFrameTime = now;

            // update keys
            prevKeys = keyState;
            // The lock matches keyPressed and keyReleased. Presses are applied before releases, so
            // a key pressed and released within one frame ends up clear and missing from
            // pressedKeys, although keysDown still latched it.
            synchronized (this) {
                keyState |= pendingPresses;
                keyState &= ~pendingReleases;
                pressedKeys = keyState & ~prevKeys;
                pendingPresses = 0;
                pendingReleases = 0;
            }
            if (landscapeWarning && landscape) {
                // Turning to landscape suspends the game the same way losing visibility does.
                hideNotify();
            }
            if (state > 0) {
                // State 2 is set by a key press on the suspend screen. Music resumes about one
                // second after stateStartTime, unless screen is 156.
                if (state == 2) { // Screen refreshed after suspend
                    state = 0;
                    stateStartTime = System.currentTimeMillis();
                    elapsedMillis = 0;
                    // Puts back the labels saved when the suspend began.
                    setLabelIndexes(savedLabelIndex, savedSubLabelIndex);
                    // A running scene comes back on its pause screen (156).
                    if (GameApp.screen >= 500 && GameApp.activeView != null) {
                        ((GameApp) this).showPauseScreen();
                    }
                }

            } else {
                // The one-second wait counts from stateStartTime, which is set only when leaving a
                // suspend.
                if (stateStartTime != 0
                        && GameApp.screen != 156
                        && System.currentTimeMillis() - stateStartTime > 1000) {
                    resumeMusic();
                    stateStartTime = 0;
                }

                // This also runs in state -1, before the first paint.
                update(frameMillis);  // Update model components

                if (!isShown()) {
                    // The game suspends itself if the platform no longer shows the canvas without
                    // having called hideNotify.
                    hideNotify();
                }

            }

            if (!exitRequested) {
                repaint();
                // serviceRepaints forces the paint to finish before the sleep timing is measured.
                serviceRepaints();
                try {
                    // Aims for 50 ms frames from lastFrameTime: work taking 30 ms sleeps 20, while
                    // work taking 49 ms or more only yields.
                    long sleep = 50 - (System.currentTimeMillis() - lastFrameTime);
                    if (sleep > 1) {
                        Thread.sleep(sleep);
                    } else {
                        Thread.yield();
                    }
                } catch (Exception e) {
                }
            }

            if (exitRequested) {
                if (soundEnabled) {
                    soundPlayer.shutdown();
                }
                // Clearing gameThread ends the while loop after the MIDlet is told to destroy
                // itself.
                gameThread = null;
                midlet.notifyDestroyed();
            } else if (state <= 0) {
            }
        }
    }

    public abstract void update(int frameMillis);

    protected void hideNotify() {
        // Only the running state reacts, so repeated hide events while already suspended change
        // nothing.
        if (state == 0 && !exitRequested) {

            if (session != null) {
                session.checkCancel();
                SoundChannel channel = session.sound();
                if (channel != null) {
                    if (channel.isBlocked()) {
                        // A blocked channel keeps the game running by returning before the
                        // suspend.
                        return;
                    }
                    if (channel.isOpen()) {
                        if (!channel.isDone()) {
                            // An open, unfinished channel is reset to mode 0, the session's menu
                            // and popup are cleared, and word 830 is posted to it.
                            channel.setMode(0);
                            session.menu = null;
                            session.popup = null;
                            String note = getWord(830);
                            channel.post(8192, 1, note);
                        }
                    }
                }
            }

            if (carrierId.equals("spr")) {
                // A restartable stop keeps musicStarted true, so resumeMusic later replays the
                // track from its start instead of resuming.
                stopMusic(true);
            } else {
                pauseMusic();
            }

            state = 1;
            savedLabelIndex = labelIndex;
            savedSubLabelIndex = subLabelIndex;
            // Blanks both labels for the suspend screen; state 2 in run restores the saved pair.
            setLabelIndexes(0, 0);
        }
    }

    final void clearKeyBuffers() {
        keysDown = 0;
        keysHeld = 0;
    }

    /**
     * Reports whether any bit of the mask was latched and clears those bits, so each press is
     * reported once.
     */
    final boolean consumeKey(int key) {
        boolean keyPressed = (keysDown & key) != 0;
        keysDown &= ~key;
        return keyPressed;
    }

    /**
     * Stays true from the press until keyReleased clears the bit.
     */
    final boolean isKeyHeld(int key) {
        if ((keysHeld & key) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Clears every mask, including the pending ones, so no earlier press reaches the game.
     */
    final void resetKeyState() {
        pendingReleases = 0;
        pendingPresses = 0;
        prevKeys = 0;
        pressedKeys = 0;
        keyState = 0;
        keysHeld = 0;
        keysDown = 0;
    }

    /**
     * Digits '0' to '9' map to bits 0 to 9 (for example '5' gives 32), with '*' giving 1024 and
     * '#' giving 2048. Configured soft, back, cancel and direction keys get higher bits, and raw
     * codes 2, 4, 5, 6 and 8 share the bits of the characters '2', '4', '5', '6' and '8'. Unknown
     * keys give 0 and add nothing.
     */
    private static int keyToMask(int key) {
        int mask = 0;

        if (key >= '0' && key <= '9') {
            return (1 << (key - '0'));
        } else if (key == '#') {
            mask = 2048;
        } else if (key == '*') {
            mask = 1024;
        }
        if (mask != 0) {
            return mask;
        }

        if (key == softLeftKey) {
            mask = 131072;
        } else if (key == softRightKey) {
            mask = 262144;
        } else if (key == cancelKey) {
            mask = 2097152;
        } else if (key == backKey) {
            mask = 1048576;
        } else if (key == 2) {
            mask = 4;
        } else if (key == 6) {
            mask = 64;
        } else if (key == 8) {
            mask = 256;
        } else if (key == 4) {
            mask = 16;
        } else if (key == 5) {
            mask = 32;
        }
        // This second chain runs after the first one and overwrites its result whenever the key
        // equals a configured direction or fire code.
        if (key == upKey) {
            mask = 8192;
        } else if (key == rightKey) {
            mask = 16384;
        } else if (key == downKey) {
            mask = 32768;
        } else if (key == leftKey) {
            mask = 65536;
        } else if (key == fireKey) {
            mask = 4096;
        }
        return mask;
    }

    protected void keyPressed(int key) {
        if (landscapeWarning && landscape) {
            return;
        }

        // While screen is between 200 and 209, any key press extends the open channel's timeout
        // to 60 seconds.
        if (GameApp.screen >= 200
                && GameApp.screen <= 209
                && session != null) {
            session.checkCancel();
            SoundChannel channel = session.sound();
            if (channel != null) {
                if (channel.isOpen() && !channel.isDone() && !channel.isBlocked()) {
                    channel.setTimeout(60000L);
                }
            }
        }
        // Pending bits go to the loop while keysDown and keysHeld are set at once, so consumeKey
        // can see a press before the next frame.
        if (state <= 0 && isShown()) {
            int keyMask = keyToMask(key);
            synchronized (this) {
                pendingPresses |= keyMask;
            }
            keysDown |= keyMask;
            keysHeld |= keyMask;
        } else {
            if (state == 1 && isShown()) {
                // Only a visible suspend screen moves to state 2; the masks are then cleared so
                // the wake-up press never reaches the game.
                state = 2;
            }
            resetKeyState();
        }
    }

    protected void keyReleased(int key) {
        // Releases are recorded in every state so that no key stays held after a suspend.
        int keyMask = keyToMask(key);
        synchronized (this) {
            pendingReleases |= keyMask;
        }
        keysHeld &= ~keyMask;
    }

    /**
     * Only changed indexes reload text and reset scrolling; for example, a sub label index of 3
     * shows word 17, the first word of the language file.
     */
    public final void setLabelIndexes(int labelIndex, int subLabelIndex) {
        if (this.labelIndex != labelIndex) {
            setPrimaryLabel(labelIndex);
        }
        if (this.subLabelIndex != subLabelIndex) {
            this.subLabelIndex = subLabelIndex;
            if (this.subLabelIndex > 0) {
                subLabelText = getWord(this.subLabelIndex + 15 - 1);
            } else {
                subLabelText = " ";
            }
            subLabelScroll = 0;
        }
    }

    /**
     * Always reloads the text and resets scrolling, even when the index is unchanged.
     */
    public final void setPrimaryLabel(int labelIndex) {
        this.labelIndex = labelIndex;
        if (this.labelIndex > 0) {
            labelText = getWord(this.labelIndex + 15 - 1);
        } else {
            labelText = " ";
        }
        labelScroll = 0;
    }

    /**
     * While this is set, resumeMusic restarts a paused track from the beginning instead of
     * continuing it.
     */
    final void setRepeatRequested(int loops) {
        repeatRequested = (loops > 0);
    }

    final void playMusic(int track) {
        // Does nothing while a track counts as started; resumeMusic clears musicStarted before
        // calling here to force a restart.
        if (!soundEnabled || musicStarted) {
            return;
        }
        if (carrierId.equals("spr")) {
            // On the "spr" carrier the player is reinitialized when it has not reached at least
            // the realized state.
            if (soundPlayer.getState() <= Player.UNREALIZED) {
                soundPlayer.reinitialize();
            }
        }
        musicTrack = track;
        musicStarted = true;
        musicPaused = musicSuspended = musicChanged = repeatRequested = false;
        if (track < 0) {
            // A negative track names a stored record: -1 loads "GH3BSP-midi-0" and -3 loads
            // "GH3BSP-midi-2"; a load failure is ignored but the track still counts as started.
            String name = "GH3BSP-midi-" + (-track - 1);
            try {
                byte bytes[] = GameApp.readRecord(name);
                soundPlayer.play(bytes, track, true);
            } catch (Exception e) {
            }
        } else {
            soundPlayer.play(track, true);
        }
        // Saved as the full-volume base that setMusicVolume scales.
        musicVolume = soundPlayer.getVolume();
    }

    /**
     * The player is stopped in either case; restartable keeps musicStarted set so resumeMusic can
     * replay the track.
     */
    final void stopMusic(boolean restartable) {
        if (soundEnabled && musicStarted) {
            soundPlayer.stop();
            if (!restartable) {
                musicStarted = false;
            }
            musicChanged = musicSuspended = true;
        }
    }

    final void pauseMusic() {
        // The musicPaused check keeps a second call from pausing twice.
        if (soundEnabled && musicStarted && !musicPaused) {
            soundPlayer.pause();
            musicPaused = true;
            musicChanged = true;
        }
    }

    /**
     * Replays the track when it was stopped or a repeat was requested, and otherwise resumes the
     * paused player.
     */
    final void resumeMusic() {
        if (soundEnabled && musicStarted) {
            if (musicSuspended) { // Music track stopped
                musicStarted = false;
                playMusic(musicTrack); // Play track from start
            } else if (musicPaused) { // Music track paused
                if (repeatRequested) { // Restart track from beginning
                    musicStarted = false;
                    playMusic(musicTrack);
                } else { // Resume paused track
                    musicPaused = false;
                    soundPlayer.resume();
                }
            }
        }
    }

    final void setMusicVolume(int percent) {
        if (soundEnabled && musicStarted && volumeEnabled && musicVolume > 0) {
            // musicVolume holds the player's value read in playMusic, and the volume is scaled
            // by percent. For example, 50% of 80 gives 40. A value of 0 or less turns volume
            // changes off.
            int volume = percent * musicVolume / 100;
            // A closed player is left alone.
            if (soundPlayer.getState() != Player.CLOSED) {
                soundPlayer.setVolume(volume);
            }
        }
    }

    /**
     * Returns the default when the property is missing, empty or not a number; " -6 " is trimmed
     * and parsed as -6.
     */
    private int getIntProperty(String key, int defaultValue) {
        int value = defaultValue;
        String property = getProperty(key);
        if (property != null) {
            if (!property.equals("")) {
                try {
                    value = Integer.parseInt(property.trim());
                } catch (NumberFormatException e) {
                }
            }
        }
        return value;
    }

    /**
     * Must run before key handling depends on custom codes, since keyToMask reads the static key
     * fields set here.
     */
    public final void loadAppProperties() {
        midletName = getProperty("MIDlet-Name");
        getProperty("MIDlet-Vendor");
        Sprite.setDefaultClip(screenWidth, screenHeight);
        Sprite.resetClip();
        softLeftKey = getIntProperty("HO-LSK", softLeftKey);
        softRightKey = getIntProperty("HO-RSK", softRightKey);
        backKey = getIntProperty("HO-BACK", backKey);
        cancelKey = getIntProperty("HO-CANCEL", cancelKey);
        upKey = getIntProperty("HO-UP", upKey);
        downKey = getIntProperty("HO-DOWN", downKey);
        leftKey = getIntProperty("HO-LEFT", leftKey);
        rightKey = getIntProperty("HO-RIGHT", rightKey);
        fireKey = getIntProperty("HO-FIRE", fireKey);
        watchdogMillis = getIntProperty("HO-WATCHDOG", watchdogMillis);
        if (getProperty("HO-CONNECTED").equals("true")) {
            connected = true;
        }
        // The sync warning is on by default and only an exact "false" turns it off.
        syncWarning = true;
        String syncData = getProperty("HO-SYNC-WARNING");
        if (syncData.equals("true")) {
            syncWarning = true;
        } else if (syncData.equals("false")) {
            syncWarning = false;
        }

        getProperty("HO-QWERTY").equals("true");
        // Sound, vibration and volume changes stay enabled unless their property is exactly
        // "false".
        soundEnabled = !getProperty("HO-SOUND").equals("false");
        vibrationEnabled = !getProperty("HO-VIBRATION").equals("false");
        volumeEnabled = !getProperty("HO-VOLUME").equals("false");
        getProperty("HO-SERIAL").equals("true");

        carrierId = getProperty("JCI-Carrier-Id");
    }

    public final void initLaunchState() {
        // Word 7 is the version prefix and word 8 the demo suffix from textStrings; the suffix
        // depends on demoMode as it stands at this point.
        versionText = getWord(7) + ": " + getProperty("MIDlet-Version");
        if (demoMode) {
            versionText += getWord(8);
        }
        langCode = languageCodes[langIndex];
        // Demo mode is the default, and only an HO-Demo value whose trimmed hash equals this
        // constant clears it.
        demoMode = true;
        String demoFlag = getProperty("HO-Demo");
        if (demoFlag != null && demoFlag.trim().hashCode() == -304190596) {
            demoMode = false;
        }
        if (demoMode) {
            // In demo mode the label comes from HO-Label-<lang> or word 48.
            urlAvailable = hasPlatformUrl();
            label = getLabel(48);
        }
        // A full version with a URL enables buy options when HO-BuySetup contains "menu" or "exit"
        // in any case, and uses word 49 as the fallback label.
        if (!demoMode && hasPlatformUrl()) {
            String buySetup = midlet.getAppProperty("HO-BuySetup");
            if (buySetup != null) {
                String buySetup_lower = buySetup.toLowerCase();
                if (buySetup_lower.indexOf("menu") >= 0) {
                    buyMenuEnabled = true;
                }
                if (buySetup_lower.indexOf("exit") >= 0) {
                    buyExitEnabled = true;
                }
            }
            label = getLabel(49);
        }
    }

    /**
     * Also stores the URL for the current language in platformUrl, which launchPlatformUrl uses.
     */
    private boolean hasPlatformUrl() {
        platformUrl = getProperty("HO-URL-" + langCode);
        if (platformUrl.length() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Cuts a property label to 16 characters, so a 20-character label keeps its first 16; an empty
     * property falls back to the given word.
     */
    private String getLabel(int defaultIndex) {
        String label = getProperty("HO-Label-" + langCode);
        if (label.length() > 0) {
            if (label.length() > 16) {
                label = label.substring(0, 16);
            }
            return label;
        }
        label = getWord(defaultIndex);
        return label;
    }

    /**
     * Shuts down sound before handing the URL to the platform and returns false if the request
     * throws.
     */
    public final boolean launchPlatformUrl() {
        boolean launched = false;
        if (soundEnabled) { // Kill all sounds
            soundPlayer.shutdown();
            soundPlayer.stop();
        }
        try {
            launched = midlet.platformRequest(platformUrl);
        } catch (Exception e) {
        }
        return launched;
    }

    /**
     * Reads from GuitarHero.appProperties rather than from the MIDlet descriptor.
     */
    private static String getProperty(String key) {
        String value = null;
        return value = GuitarHero.appProperties.get(key);
    }

    public static String getText(int textSelector) {
        return getWord(textSelector);
    }

    /**
     * With exactly one listed language its index is returned; with none, every language is marked
     * supported; in both other cases -1 tells the caller to choose. For example, "en-GB,de-DE"
     * marks entries 0 and 2 and returns -1.
     */
    final int detectLanguage() {
        int langCnt = languageCodes.length,
                defaultLang = -1,
                listedCount = 0;
        langSupported = new boolean[langCnt];
        String langList = midlet.getAppProperty("HO-LangList");
        if (langList != null) {
            for (int i = 0; i < langCnt; i++) {
                if (langList.indexOf(languageCodes[i]) >= 0) {
                    langSupported[i] = true;
                    defaultLang = i;
                    listedCount++;
                }
            }
        }
        if (listedCount == 1) {
            return defaultLang;
        }
        if (listedCount == 0) { // Populate list
            for (int i = 0; i < langCnt; i++) {
                langSupported[i] = true;
            }
        }
        return -1;
    }

    /**
     * Tries an exact match ignoring case, then a match on the first two letters flagged with
     * 0x8000; for example, "fr-CA" gives 0x8001. A null locale is read from the
     * microedition.locale system property.
     */
    private static int findLanguage(String locale) {
        int langIndex = -1;
        try {
            if (locale == null) {
                locale = System.getProperty("microedition.locale");
            }
        } catch (Exception e) {
            locale = null;
        }
        if (locale == null) {
            return langIndex;
        }
        for (int i = 0; i < languageCodes.length; i++) {
            if (languageCodes[i].toLowerCase().compareTo(locale.toLowerCase()) == 0) {
                langIndex = i;
                break;
            }
        }
        if (langIndex == -1) {
            for (int i = 0; i < languageCodes.length; i++) {
                if (languageCodes[i].toLowerCase().substring(0, 2).compareTo(locale.toLowerCase().substring(0, 2)) == 0) {
                    langIndex = 0x8000 | i;
                    break;
                }
            }
        }
        return langIndex;
    }

    public static void loadBabble(String dialogFileName, String modelFileName, int language) {
        DataInputStream dis = null;
        try {
            // A negative language means detecting it from the device locale, with 0 used when
            // nothing matches.
            if (language < 0) {
                language = findLanguage(null);
                if (language == -1) {
                    language = 0;
                }
            }
            // Removes the partial-match flag, so 0x8001 becomes index 1.
            langIndex = (byte) (language & 0x7FFF);
            InputStream stream = Runtime.getRuntime().getClass().getResourceAsStream(dialogFileName + "." + languageCodes[langIndex]);
            dis = new DataInputStream(stream);
            int offset = 0;
            // The file begins with the body length as an int, and the loop keeps reading because
            // one read may return fewer bytes than asked for.
            babbleData = new byte[dis.readInt()];
            do {
                offset += dis.read(babbleData, offset, babbleData.length - offset);
            } while (offset < babbleData.length);
            dis.close();
        } catch (IOException e) {
            System.out.println("ERROR: Couldn't load babble file." + e);
            try {
                dis.close();
            } catch (Exception e2) {
            }
        }
        // The ByteArrayInputStream wrapper makes reset in getWord return to the start of the data.
        babbleStream = new DataInputStream(new ByteArrayInputStream(babbleData));
    }

    /**
     * Indices 0 to 8 come from textStrings and 9 to 16 from uiStrings. Higher indices use the
     * language file, which starts with a table of 4-byte offsets: word 19 skips 8 bytes, reads its
     * offset from bytes 8 to 11, and jumps that far past byte 12 to its entry. Returns null on a
     * read error.
     */
    private static String getWord(int wordIndex) {
        try {
            int offset = 0;
            if (wordIndex <= 8) { // Strings common to all languages
                return textStrings[wordIndex];
            }
            if (wordIndex <= 16) { // Built-in localized interface strings
                return uiStrings[wordIndex - 9][langIndex];
            }
            wordIndex -= 17;
            babbleStream.reset();
            // Skip the offsets for preceding words
            babbleStream.skip(wordIndex << 2);
            offset = babbleStream.readInt();
            // Skip to the word's entry
            babbleStream.skip(offset);
            // Skip the block length
            babbleStream.skip(2);
            // Read and return the word
            return babbleStream.readUTF();
        } catch (IOException e) {
            System.out.println("Couldn't find word " + wordIndex + " " + e);
            return null;
        }
    }
}
