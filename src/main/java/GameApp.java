import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Extends GameCanvas, which supplies screenWidth, screenHeight, pressedKeys, keyState, the label
 * indexes, the session and getText. Everything below runs on the thread started in the constructor
 * or in paint calls, and both paths serialise on lock.
 */
public final class GameApp extends GameCanvas {

	public Display		display;
	/**
	 * Top-level screen number that render and update branch on. Values of 500 and up are in-game
	 * screens, and 155 is the loading transition. enterScreen and several shortcuts assign it
	 * directly.
	 */
	static int			screen;
	/**
	 * Screen to come back to after the pause menus 102, 103 and 156. Case 145 restores it, and
	 * case 151 uses it to decide how to wind down an abandoned activity.
	 */
	private static int			pausedScreen;
	/**
	 * Back target that the sub-screens 101, 104 and 520 to 530 pass to open as their back action.
	 * The menus 100, 102 and 103 set it to their own number, and a queued 524 sets it to 1001 so
	 * that leaving the schedule runs the map state again.
	 */
	private static int	returnState;
	/**
	 * Stays -1 until detectLanguage succeeds or a language entry is chosen (value minus 1).
	 * loadLanguage passes it on.
	 */
	private static int	languageIndex;
	/**
	 * Vector that addLine appends to. setLines, appendTitle and setText point it at a target
	 * before wrapText runs.
	 */
	private static Vector	wrapTarget;
	/**
	 * Wrapped lines of the current title, popup text or info screen. reset and setText empty it,
	 * and the draw routines index it by scrollOffset.
	 */
	Vector					messages		= new Vector();
	/**
	 * Copy of messages taken when play is paused, because entering the pause menu calls reset,
	 * which empties messages.
	 */
	private Vector			savedMessages;
	/**
	 * Set by buildMenu when there are more message lines than visible rows. drawListScreen then
	 * places the scroll knob by scrollOffset instead of centring it.
	 */
	private boolean			textOverflows;
	/**
	 * Scene that owns update and paint for activity screens. It is null on the map, and update
	 * uses that to choose pause menu 103 over 102.
	 */
	static Scene	activeView;
	/**
	 * Logo or splash image from loadAsset slots 0 to 2. It is cleared by releaseScreen for screens
	 * 1 to 3 and by unloadAll.
	 */
	private static Image	background;
	boolean					paused			= false;
	static int				playerKind			= 0;
	private static int		pendingAction	= 0;

	public static final String	PLAYER_NAMES[]		= new String[] { "AXEL", "JUDY" };
	/**
	 * Current career, or null when none exists. loadProfile, startNewCareer and case 516 set it.
	 */
	SessionState player;
	/**
	 * Filled by loadGameData from the script resource. scriptData rows are handed to
	 * player.setEvents by the index activeEvent when a career is continued.
	 */
	static int[]				scriptCodes;
	static int scriptCount;
	static short[][]			scriptData; 
	/**
	 * Stored and restored as the second int of the profile record.
	 */
	private int		savedLevel		= 1;
	/**
	 * 1 or 0. Key handling in state 4 sets it, the options toggle flips it with XOR, and the
	 * profile keeps it.
	 */
	int		soundOn		= 1;
	int			vibrationOn			= 1;
	/**
	 * Incremented each time the main menu 100 opens and wrapped from 5 back to 0, so playMusic
	 * sees 1, 2, 3, 4, 0 in turn. It is saved in the profile.
	 */
	private int		menuTrack			= 0;
	/**
	 * Fee that entering screen 513 deducts with addFunds(-cost) after a successful commitTurn.
	 * State 1071 sets it from costTable, and state 1014 sets it to 0.
	 */
	private int				cost	= 0;
	/**
	 * Map animation counter that runs 0 to 14. animFrame / 3 gives sprite frames 0 to 4, and every
	 * third tick the cursor trail is sampled.
	 */
	private int				animFrame		= 0;
	/**
	 * Ten x,y pairs of recent cursor map positions, written in a ring by updateState and drawn in
	 * state 1001.
	 */
	private int[]				cursorTrail		= new int[20];
	private int						trailPos	= 0;
	/**
	 * This field and the next six hold the before-and-after differences that drawMap's 1085 panel
	 * prints beside each stat while changeTicks (set to 60) counts down. bonusHp is the funds
	 * difference.
	 */
	int				bonusHp;
	boolean				pendingNotice;
	int				priceChange;
	int				ratingChange;
	int					demandChange;
	private int							incomeChange;
	int				changeTicks;
	/**
	 * Index into soundIds that drawMarkers reads. updateState rolls it with randomRange(0, 6),
	 * which yields 0 to 5.
	 */
	private int					tickIndex		= 0;
	/**
	 * [0] is the effect code that state 1087 plays. [1] and [2] are its counters, reset in
	 * runState(1087) and advanced per tick in updateState.
	 */
	int[]					effectState		= new int[3];
	/**
	 * -1 when idle. Otherwise it counts 0 to 59, and the player marker is hidden whenever bit 4 is
	 * set.
	 */
	private int				markerBlink		= -1;
	/**
	 * Sprite shared by several screens: the award icon on 520, the guitar picture on 527, and the
	 * effect-8 sprite. Each screen's release code drops it.
	 */
	private Sprite				activeDialog;
	private Sprite				buttonCancel;
	/**
	 * Sound id played with the next 1060 message. Every turn-starting state sets it back to -1
	 * before advanceTurn.
	 */
	static int				pendingSound		= -1;
	/**
	 * Image returned by getScreenBuffer. It is created on first request, replaced by a level
	 * snapshot when screen 513 starts with activityMode 1, and dropped by applyReward.
	 */
	private Image			backBuffer		= null;
	/**
	 * Stats column the member picker tests and draws (0 to 3, or 6 for icons).
	 */
	private int				pickColumn;
	/**
	 * Rows picked so far, in pick order. It is static, so recordBest and the 1043 and 1053/1054
	 * states read choice[0] after the picker closes.
	 */
	public static int[]							choice			= new int[5];
	public static int			pickCount;
	/**
	 * How many rows must be picked (0 means view only). It is capped at 5 by enterLevel.
	 */
	private int					pickLimit;
	/**
	 * Row under the picker cursor. -1 before moveCursor first runs.
	 */
	private int					pickRow;
	private int					firstShownRow;
	/**
	 * First and last rows with a positive value in the pick column. drawMemberPicker compares
	 * pickRow with them to show the up and down arrows.
	 */
	private int					firstPickable;
	private int					lastPickable;
	/**
	 * Cycles 0 to 6 in handleInput, and drawMemberPicker halves it to pulse the selection
	 * brackets.
	 */
	private int					pulseTick	= 0;
	/**
	 * Asks the transition into screen 501 to call centerOnFocus once the map assets are loaded,
	 * then clears itself.
	 */
	private boolean				pendingReset;
	/**
	 * Set by centerOnFocus when the player's node differs from selectedNode. commitTurn then
	 * charges nothing, and callers play the travel effect 7 before re-entering their state.
	 */
	private boolean				actionFailed;
	/**
	 * Set by handleInput once pickCount reaches pickLimit. The next handleInput call clears it and
	 * resumes resumeState.
	 */
	boolean				picksDone;
	/**
	 * Whether the last buildChain for the picker row returned options. It controls label 7 and
	 * whether confirm opens 529.
	 */
	private boolean				hasSourceOptions;
	/**
	 * Reused per mode: a random shake offset in effect 8, and in state 1003 the index of the board
	 * cell to jiggle and its 20-tick countdown.
	 */
	private int				animFrame2		= 0;
	private int				animTimer		= 0;
	/**
	 * Cell of the 3x3 overview board that the cursor is on. Each cell spans 172 px, that is four
	 * 43-px tiles.
	 */
	private int					boardCol;
	private int					boardRow;
	/**
	 * Choices from player.buildChain for the picker row. A negative value v names downloaded song
	 * slotSongNames[-1 - v], and others name built-in text 130 + v.
	 */
	private int[]				sourceOptions;
	/**
	 * Input widgets for form screen 204, built once from the session entries and kept so that a
	 * later return shows the values already typed.
	 */
	private SubMenu[]			itemViews		= null;
	/**
	 * Form keys, one per widget, used as Hashtable keys when screen 205 sends the form.
	 */
	private int[]				inputKeys	= null;
	private int					firstItem		= 0;
	private int					itemCount;
	private Object[]			formEntries;
	/**
	 * Status text shown on the form screen until messageExpiry, two seconds after it arrives.
	 */
	private String		message			= null;
	private long				messageExpiry	= 0L;
	/**
	 * Heights of the two lines in the session dialog overlay. -1 asks render to measure them
	 * again.
	 */
	private int			titleHeight		= -1;
	private int			subtitleHeight	= -1;
	/**
	 * 25 sprite slots. Asset slot s (121 and up) is stored at index s - 121.
	 */
	Sprite[]					sprites;
	private Sprite								activeButton;
	private static int[]						colorPalette	= new int[] { 8771965, 12434877, 16777215, 13082367, 7505380, 16777215, 0, 0, 0, 0 };
	/**
	 * Image names for loadAsset slots 0, 1 and 2, loaded as "/" + name + ".png".
	 */
	private static String[]			logoNames		= new String[] { "handsonlogo", "actlogo", "ghlogo" };
	/**
	 * Frame numbers that drawMarkers takes from sprite 5, indexed by tickIndex.
	 */
	static int[]									soundIds		= new int[] {1,8,4,
		5,6,7};
	/**
	 * One row per node type, indexed by nodeTable[node][0]. The code reads [0] width and [1]
	 * height in map pixels, [2] the kind (its upper four bits pick the action group), [3] the
	 * opening hour, [4] the closing hour (24 means open after opening) and [5], which
	 * currentNodeValue returns.
	 */
	public static final int[][]								levelTable		= { new int[] { 0x1a, 0x13, 0x21, 0x0a, 0x11, 0x32, 525,0 }, new int[] { 0x12, 0x11, 0x12, 0, 0x18, 20, 522, 4 }, new int[] { 0x19, 0x17,
		0x31, 0x10, 0x18, 30, 523, 1 }, new int[] { 0x14, 0x22, 20, 0, 0x18, 60, 526, 0 }, new int[] { 40, 35,
		0x61, 0, 0x18, 90, 524, 5 }, new int[] { 0x27, 0x21, 0x12, 0, 0x18, 20, 522, 3 }, new int[] { 0x19, 0x18,
		0x12, 0, 0x18, 20, 522, 2 }, new int[] { 0x24, 0x1b, 0x32, 0x10, 0x18, 30, 523, 1 }, new int[] { 0x21, 0x18,
		0x33, 0x10, 0x18, 30, 523, 1 }, new int[] { 40, 39, 0x34, 0x10, 0x18, 30, 523, 1 }, new int[] { 0x37, 0x2e,
		0x35, 0x10, 0x18, 30, 523, 1 }, new int[] { 0x29, 0x35, 0x42, 6, 12, 80, 527, 2 }, new int[] { 0x2a, 0x3c,
		0x52, 9, 0x11, 70, 528, 3 }, new int[] { 40, 0x29, 0x51, 10, 0x10, 40, 529, 2 }, new int[] { 0x1d, 0x1b,
		0x22, 10, 0x11, 50, 525, 0 }, new int[] { 0x27, 0x29, 0x41, 14, 20, 80, 527, 3 } };
	/**
	 * Read at plateStep as plateStep counts down from the last index. Hiding draws offsets 8, 47
	 * and 72, then the plate vanishes at step 0. Showing draws 70, 18 and then 0 once plateMode
	 * returns to 0.
	 */
	private static int[]								plateHideOffsets	= new int[] { 0x46, 0x48, 0x2f, 8 };
	private static int[]								plateShowOffsets	= new int[] { 0, 0x12, 0x46 };
	/**
	 * Twelve-step path offsets. drawRatingPanel scales them by 2 for the flying sprites, and
	 * drawMarkers uses them at step / 3 to place its letters.
	 */
	private static int[]			pathX	= new int[] { 0, -3, -4, -4,
		-3, -1, 2, 6, 7, 7, 6, 4 };
	private static int[]		pathY	= new int[] { 0, 2, 3, 4,
		5, 6, 8, 10, 12, 13, 14, 16 };
	private static int[]				dirX	= new int[] { 6, 3, -1, -2,
		0, 3, 5, 6 };
	private static int[]				dirY	= new int[] { 0x26, 0x24, 0x21, 0x1d,
		0x1b, 0x18, 0x17, 0x15 };
	/**
	 * Horizontal and vertical offsets of the nine burst slots in drawHeader. Slots 6 to 8 are also
	 * mirrored to the left, and slot 5's pair is drawn alongside slot 2.
	 */
	private static int[]					kickOffsets	= new int[] { -13, 13, 3, 5, -5, -8, 11, 0x16, 0x21 };
	private static int[]					ringOffsetY	= new int[] { 3, 0x1c, 3, 0x0d, 8, 0x19, 0, 0, 0 };
	private static int[][]					dotPositions	= new int[][] {
		new int[] { 0x10, 0x21, 8, 0x20, 0x17, 0x20, 3, 0x1b, 0x1d, 0x1b },
		new int[] { 0x0c, 0x21, 0x14, 0x21, 6, 0x1c, 0x1b, 0x1c } };
	private boolean								muted			= false;
	/**
	 * Sum of all elapsed values passed to update.
	 */
	private static int								cycle;
	/**
	 * Countdown set by setDelay and reduced by elapsed in update.
	 */
	private static int							delayTicks		= 0;
	/**
	 * In demo mode, set the first time screen 501 is entered.
	 */
	private static boolean				inMenu			= false;
	/**
	 * Four fonts loaded in state 1, step 3. Index 3 refers to the same object as index 1.
	 */
	private static Actor[]								fonts;
	private static Actor						currentFont;
	/**
	 * Style colour pairs handed to the font constructors. applyFontStyle's style index is used
	 * with them.
	 */
	private static int[][]					colorPairs		= new int[][] {
		new int[] { -1, -49088 },
		new int[] { -1, -16777216 },
		new int[] { -16777216, -11776 },
		new int[] { -16777216, -8355712 },
		new int[] { -16777216, -16711936 },
		new int[] { -16777216, -49088 },
		new int[] { -16777216, -65536 } };
	private static int[][]				colorPairsB	= new int[][] {
		new int[] { -1, -49088 },
		new int[] { -1, -16777216 },
		new int[] { -16777216, -11776 } };
	/**
	 * Per-screen loading step. enterScreen resets it to 0 so that each loading switch in update
	 * starts over.
	 */
	private static int loadStep;
	/**
	 * Monitor shared by update and render. Every state change and every paint runs inside
	 * synchronized (lock).
	 */
	private static String					lock				= "gs_mutex";
	/**
	 * menuStep counts frames on transition screen 155 up to menuStepLimit (5 or 8), and render
	 * draws the progress from their ratio.
	 */
	private int										menuStep;
	private int										menuStepLimit;
	/**
	 * Screen 206 counter. It starts at -1, goes to 0 on the first 200-ms tick and then rises to at
	 * most maxBlink.
	 */
	private int									blinkStep;
	private long										deadline;
	/**
	 * Per-entry menu data for at most 16 entries: flags (0x200 marks an entry that can be
	 * selected, 516 a greyed one, 518 a language, 1537 a toggle), the action value, label,
	 * right-hand hint and time cost in minutes.
	 */
	private int[]										itemFlags;
	int[]												itemValues;

	private String[]									itemLabels;
	private String[]									itemHints;
	private int[]							itemCounts;
	/**
	 * Remembered selection for each of the screens 100 to 110, index screen - 100.
	 */
	private int[]					savedSelections;

	/**
	 * Number of menu entries, or the row count on the info screens. addItem raises it and reset
	 * zeroes it.
	 */
	int entryCount;
	/**
	 * Highlighted entry, or -1 when nothing is selected. pollInput then scrolls the list instead.
	 */
	int selectedIndex;
	private int itemHeight;
	private int rowGap;
	private int listTop;
	/**
	 * Rows that fit. scrollOffset is the first row shown and stays between 0 and the total count
	 * minus visibleCount.
	 */
	int visibleCount;
	int scrollOffset;
	private int firstSelectable;
	/**
	 * Confirmation mode for the current menu. When true, pollInput accepts only key mask 0x20000
	 * to confirm and 0x40000 to go back.
	 */
	boolean changed;
	private String heading;
	/**
	 * Action for a confirm with no usable entry value, and the action for going back.
	 */
	private int selectState;
	private int backState;
	/**
	 * Menu layout computed once in state 1, step 3 from the font heights. The list area is capped
	 * at 73 px and centred.
	 */
	private int panelWidth;
	private int areaHeight;
	private int panelLeft;
	private int areaTop;
	private int contentTop;
	private int contentHeight;
	private int titleWidth;
	private int defaultRowHeight;
	/**
	 * Name plate slide: plateMode 1 hides, 2 shows and 0 is still. nameScroll and nameOverflow
	 * scroll a name too long for the plate.
	 */
	private int plateMode = 0;
	private int plateStep = 0;
	private int nameScroll = 0;
	private int nameOverflow = 0;
	/**
	 * Map sub-state that runState last entered. Static, like resumeState, which holds where a
	 * popup, effect or picker should go next (a sub-state from 1000 up, or a screen).
	 */
	private static int currentState;
	private static int resumeState;

	/**
	 * Kind of activity being started (1, 3, 4, 5, 6 or 7). Case 151 picks the abandon handler from
	 * it, and applySpecial passes it on.
	 */
	static int activityMode;
	/**
	 * Follow-up that runState(1001) takes before showing the idle map. Values from 1000 up run as
	 * sub-states, and lower values as screens.
	 */
	int pendingCommand;
	/**
	 * Width used by setText when it wraps. The info screens narrow it temporarily to screenWidth -
	 * 25.
	 */
	int wrapWidth=104;
	/**
	 * True while a popup shows text. pollInput then scrolls the text and picks between two
	 * side-by-side items, and drawPanel lays them out that way.
	 */
	private boolean textPending;
	private int pendingCode = -1;

	private static int		lineSpacing	= 7;

	static Random random = new Random();
	private int sourceIndex;
	private int pendingMinutes;
	/**
	 * Clock dial sweeps in degrees: dayArc is time already spent, travelArc the pending trip, and
	 * actionArc the highlighted action's cost. pendingMinutes and travelMinutes are the matching
	 * minutes that commitTurn charges.
	 */
	private int travelMinutes;
	private int travelArc;
	int dayArc;
	private int actionArc;
	/**
	 * Node under the cursor, or -1. Most map actions read its row in nodeTable.
	 */
	public static int		selectedNode;
	/**
	 * Camera: viewCol and viewRow are the tile indexes of the backdrop's top-left tile, and
	 * viewOffsetX and viewOffsetY (0 down to -42) are where that tile sits on screen.
	 */
	private int viewCol = -1;
	private int viewRow = -1;
	private int viewOffsetX;
	private int viewOffsetY;
	/**
	 * Cursor position on screen. A map pixel is cursor + view tile * 43 - view offset.
	 */
	private int cursorScreenX;
	private int cursorScreenY;
	/**
	 * Backdrop size in 43-px tiles, one more than needed to cover the screen.
	 */
	private int bufferCols;
	private int bufferRows;
	private int frameCounter;
	private int focusX;
	private int focusY;
	private int flashCount;

	/**
	 * Scroll limits from setLayoutPreset: the smallest map y the camera top may show and the
	 * largest map x its right edge may reach.
	 */
	private static int		mapTopLimit;
	private static int		mapRightLimit;
	private Image backdrop = null;
	/**
	 * Node indexes sorted by ascending cellY, built in loadGameData so that shiftMapBuffer can
	 * stop at the first node below the view.
	 */
	private int[] sortOrder;

	/**
	 * Set to screenHeight - 8 by getScreenBuffer.
	 */
	public static int loadedCount;
	private static InputStream resourceStream;
	private static DataInputStream dataStream;
	
	/**
	 * Tables read in file order from the "/tab" resource. tileMap is 12 rows of tile values, and
	 * cellX and cellY give each node's position in 85-unit map cells.
	 */
	private static short[] curveTable;
	private static short[][] tileMap;
	private static short[][] requirementTable;
	private static int[] costTable;
	
	static short[][] trackLists;
	static int[][] nodeTable;
	
	static short[] guitarSprites;
	static int[] guitarColors;
	static short[] initialFlags;
	static int[] balanceParams;
	private static short[] cellX;
	private static short[] cellY;
	

	/**
	 * Screen 0 makes the first update move straight to loading state 1. The thread is started
	 * last, after display and state are set up.
	 */
	public GameApp(MIDlet midlet) {
		super(midlet);
		this.midlet = midlet;

		display = Display.getDisplay(this.midlet);
		display.setCurrent(this);

		screen = 0;
		languageIndex = -1;
		gameThread = new Thread(this);
		gameThread.start();
	}
	
	/**
	 * Fills the canvas size when the canvas is larger than screenWidth or screenHeight in either
	 * direction, so no stale area is left around the game area. Otherwise it fills only the fixed
	 * game area.
	 */
	private void fillBackground(Graphics g, int color) {
		g.setColor(color);
		int height = getHeight();
		int width = getWidth();
		if ((height > screenHeight) || (width > screenWidth)) {
			g.setClip(0, 0, width, height);
			g.fillRect(0, 0, width, height);
		} else {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}
	}

	/**
	 * Chooses a painter by screen, then draws the session dialog overlay and the soft-key hints on
	 * top. Everything runs under lock so update cannot change screen midway.
	 */
	public final void render(Graphics g) {
		synchronized (lock) {
			if (screen == 103 || screen == 102) {
				drawListScreen(g);
			} else if (screen == 155) {
				loadAsset(121);
				loadAsset(122);
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				selectFont(2);
				applyFontStyle(0);
				drawText(g, GameCanvas.getText(10), screenWidth >> 1, 5, Graphics.TOP | Graphics.HCENTER);
				// Progress runs from 5 up to 15. Example: menuStep 4 of 8 gives 5 + 40 / 8 = 10.
				int progress = 5 + menuStep * 10 / menuStepLimit;
				// One bar every 20 px. A 176-px screen gives (176 - 10) / 20 = 8 bars, centred by
				// startX (shift binds after the subtraction).
				int columns = (screenWidth - 10) / 20;
				int startX = screenWidth - (columns - 1) * 20 - sprites[1].getBaseWidth() >> 1;
				int rowY = areaTop + 36;
				for (int col = 0; col < columns; col++) {
					g.setClip(0, 0, screenWidth, screenHeight);
					sprites[1].paintFlags(g, startX + col * 20, rowY, 0, 512);
					int frame;
					// Two randomRange(0, 4) rolls minus 5 add a jitter of -5 to +1, and a negative
					// result is raised to 0.
					if ((frame = progress + (randomRange(0, 4) + randomRange(0, 4) - 5)) < 0) {
						frame = 0;
					}
					// The clip top moves up as frame grows. Frame 15 clips at areaTop and shows
					// the whole 73-px fill, and frame 0 shows none.
					g.setClip(0, areaTop + 73 - frame * 73 / 15, screenWidth, screenHeight);
					sprites[0].paintFlags(g, startX + 1 + col * 20, rowY, 0, 512);
				}
			} else if (screen >= 500) {
				if (screen == 501) {
					if (currentState == 1021) {
						drawMemberPicker(g);
					} else {
						drawMap(g);
					}
				} else if (screen == 520) {
					// Rows of the stats screen. The sixth row, awards, is reached only when case
					// 520 set entryCount to 6 and created activeDialog for its icon.
					String[] labels = {
							new StringBuffer().append(GameCanvas.getText(280)).append(player.getPriceText()).toString(),
							new StringBuffer().append(GameCanvas.getText(281)).append(player.getDemandText()).toString(),
							new StringBuffer().append(GameCanvas.getText(282)).append(player.getRatingText()).toString(),
							formatAmount(player.funds, 0),
							new StringBuffer().append(GameCanvas.getText(283)).append(formatAmount(player.debt, 1)).toString(),
							new StringBuffer().append(GameCanvas.getText(284)).append(player.awards).toString() };
					Sprite[] rowSprites = { sprites[5], sprites[5], sprites[5], sprites[5], sprites[5], activeDialog };
					int[] rowIcons = { 1, 6, 7, 8, 15, 2 };
					// Rows start 25 px down and are 18 px apart, matching visibleCount =
					// (screenHeight - 25) / 18 set in case 520.
					int rowY = 25;
					drawFrame(g, 0, 0);
					String text = GameCanvas.getText(67);
					selectFont(2);
					applyFontStyle(0);
					drawText(g, text, screenWidth + 20 >> 1, 4, Graphics.TOP | Graphics.HCENTER);
					selectFont(1);
					applyFontStyle(2);
					// Only the visible window is drawn, capped at entryCount. labels, rowSprites
					// and rowIcons each hold 6 entries, so entryCount must not exceed 6.
					for (int row = scrollOffset; row < scrollOffset + visibleCount && row < entryCount; row++) {
						rowSprites[row].paintFlags(g, 25, rowY + 3 + 5, rowIcons[row], 1536);
						drawText(g, labels[row], 33, rowY, Graphics.TOP | Graphics.LEFT);
						rowY += 18;
					}
					// The up arrow shows once the list has scrolled, and the down arrow while rows
					// remain below the window.
					if (scrollOffset != 0) {
						sprites[5].paintFlags(g, screenWidth + 20 >> 1, 25, 11, 5120);
					}
					if (scrollOffset < entryCount - visibleCount) {
						sprites[5].paintFlags(g, screenWidth + 20 >> 1, rowY - 9 + 5, 10, 1024);
					}
				} else if (screen == 521) {
					drawResultScreen(g);
				} else if (screen == 527) {
					drawGuitarScreen(g);
				} else if (screen == 522) {
					drawBuddyScreen(g);
				} else if (screen == 524) {
					drawScheduleGrid(g);
				} else if (screen == 523) {
					drawMemberPicker(g);
				} else if (screen == 529) {
					drawDetailPanel(g);
				} else if (screen == 528) {
					drawFriendScreen(g);
				} else if (screen == 530) {
					drawFrame(g, 0, 0);
					selectFont(2);
					applyFontStyle(0);
					drawText(g, GameCanvas.getText(845), screenWidth + 20 >> 1, 4, Graphics.TOP | Graphics.HCENTER);
					selectFont(1);
					applyFontStyle(2);
					drawText(g, GameCanvas.getText(280), 20, 25, Graphics.TOP | Graphics.LEFT);
					// Totals are held in tenths and shown as whole numbers by dividing by 10.
					drawText(g, new StringBuffer().append("").append(player.totalPrice / 10L).toString(), 20, 34, Graphics.TOP | Graphics.LEFT);
					drawText(g, GameCanvas.getText(281), screenWidth - 2, 43, Graphics.TOP | Graphics.RIGHT);
					drawText(g, new StringBuffer().append("").append(player.totalDemand / 10L).toString(), screenWidth - 2,
							52, Graphics.TOP | Graphics.RIGHT);
					drawText(g, GameCanvas.getText(282), 20, 61, Graphics.TOP | Graphics.LEFT);
					drawText(g, new StringBuffer().append("").append(player.totalRating / 10L).toString(), 20, 70, Graphics.TOP | Graphics.LEFT);
					drawText(g, new StringBuffer().append(GameCanvas.getText(185)).append(": ").toString(), screenWidth - 2, 79,
							Graphics.TOP | Graphics.RIGHT);
					drawText(g, new StringBuffer().append("").append(player.totalEarned).toString(), screenWidth - 2, 88, Graphics.TOP | Graphics.RIGHT);
				} else {
					activeView.paint(g);
				}
			} else {
				drawBackground(g);
			}

			// Overlay drawn while the session's sound object reports open, whatever screen is
			// underneath.
			if (super.session != null && super.session.sound() != null
					&& super.session.sound().isOpen()) {
				selectFont(1);
				applyFontStyle(2);
				int half = getFontHeight(1) >> 1;
				// Ten per cent margins on both sides. A 176-px screen gives margin 17 and box
				// width 142.
				int margin = 10 * screenWidth / 100;
				int boxWidth = screenWidth - (margin << 1);
				String text;
				if ((text = session.sound().getMessage()) == null) {
					text = GameCanvas.getText(773);
				}
				if (titleHeight == -1) {
					// Only the low 10 bits of the measureText result are kept as the height. Both
					// heights are measured once a dialog opens, while titleHeight is still -1, and
					// then reused every frame until it closes.
					titleHeight = measureText(g, text, screenWidth >> 1, screenHeight, boxWidth, Graphics.TOP | Graphics.HCENTER, false) & 0x3ff;
					subtitleHeight = measureText(g, GameCanvas.getText(774), screenWidth >> 1, screenHeight, boxWidth, Graphics.TOP | Graphics.HCENTER, false) & 0x3ff;
				}
				int boxHeight = titleHeight + half * 3 + subtitleHeight;
				// Shift binds looser than minus, so this centres the box vertically.
				int boxY = screenHeight - boxHeight >> 1;
				g.setColor(0);
				g.fillRoundRect(margin - 2, boxY - 2, boxWidth + 4, boxHeight + 4, 8, 8);
				g.setColor(16777215);
				g.fillRoundRect(margin, boxY, boxWidth, boxHeight, 8, 8);
				int textY = boxY + half;
				measureText(g, text, screenWidth >> 1, textY, boxWidth, Graphics.TOP | Graphics.HCENTER, false);
				int nextY = textY + (half + titleHeight);
				// The low 10 bits of the clock shifted right by 8 give 0 to 3, stepping every 256
				// ms, so "...." is cut to 0 to 3 dots.
				int dots = (int) (System.currentTimeMillis() & 0x3ffL) >> 8;
				String label = GameCanvas.getText(774);
				// The label starts where a centred label without dots would start, so the growing
				// dots extend right without moving the text.
				int labelWidth = getStringWidth(1, label.toString());
				measureText(g, new StringBuffer().append(label).append("....".substring(0, dots)).toString(), screenWidth - labelWidth >> 1,
						nextY, boxWidth, Graphics.TOP | Graphics.LEFT, false);
				g.setClip(0, 0, screenWidth, screenHeight);
			} else {
				// No dialog is open, so the next dialog measures its lines afresh.
				titleHeight = -1;
			}

			// Style 2 for the in-game info screens listed and 0 elsewhere. The same style applies
			// to both hints.
			int style = screen != 501 && screen != 520 && screen != 521 && screen != 527 && screen != 522 && screen != 523 && screen != 529 && screen != 524
					&& screen != 530 && screen != 528 && screen != 515 ? 0 : 2;
			if ((super.labelIndex | subLabelIndex) != 0) {
				selectFont(3);
				applyFontStyle(style);
				if (labelIndex > 0) {
					// The width is measured once and cached in labelScroll (or subLabelScroll), so
					// zero means not yet measured.
					if (labelScroll == 0) {
						labelScroll = getStringWidth(3, labelText);
					}
					drawHint(g, labelText, labelScroll, 4);
				}

				if (subLabelIndex > 0) {
					if (subLabelScroll == 0) {
						subLabelScroll = getStringWidth(3, subLabelText);
					}
					drawHint(g, subLabelText, subLabelScroll, 8);
				}
			}
		}
	}

	/**
	 * Screen 501 outside the member picker. The 3x3 board stands alone (1003, effect 9). Else the
	 * tile backdrop (tiles and nodes, kept by shiftMapBuffer) at the camera's offset, brackets on
	 * the selected node, the player's marker (blinking while markerBlink runs), in 1001 the jittered
	 * cursor samples of cursorTrail, the day clock (elapsed dayArc, then the pending travel and
	 * action arcs) and the node name plate (slid by the plate offset tables, scrolled by nameScroll), then the
	 * sub-state: an effect of 1087 (effect 8 shakes the frame), the stats and their changes in
	 * 1085, or the popup the other sub-states built.
	 */
	private void drawMap(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		// Only state 1087 has an effect. In every other state effect is 0, so none of the effect
		// branches below apply.
		int effect = currentState == 1087 ? effectState[0] : 0;
		if (currentState == 1003 || effect == 9) {
			drawBoard(g);
			return;
		}
		// Effect 8 shakes the whole frame by the random offsets that updateState stores each tick,
		// and the translate is undone at the end.
		int shakeX = effect == 8 ? animFrame2 : 0;
		int shakeY = effect == 8 ? animTimer : 0;
		g.translate(shakeX, shakeY);
		g.drawImage(backdrop, viewOffsetX, viewOffsetY, Graphics.TOP | Graphics.LEFT);
		// A world point (x, y) shows at (left + x, top + y).
		int left = viewOffsetX - viewCol * 43;
		int top = viewOffsetY - viewRow * 43;
		// Two bracket frames of sprite 15 mark the selected node's top-left corner and, offset by
		// its type's width and height, its bottom-right corner.
		if (selectedNode != -1) {
			int type = nodeTable[selectedNode][0];
			sprites[15].paintFlags(g, left + nodeCenterX(selectedNode), top + nodeCenterY(selectedNode), 0, 0);
			sprites[15].paintFlags(g, left + nodeCenterX(selectedNode) + levelTable[type][0], top + nodeCenterY(selectedNode) + levelTable[type][1], 1, 0);
		}
		// Hidden while bit 4 of markerBlink is set: counts 4 to 7, 12 to 15 and so on. It is drawn
		// centred on the half-width of the player's node.
		if (markerBlink == -1 || (markerBlink & 4) == 0) {
			sprites[22].paintFlags(g, left + nodeCenterX(player.trackIndex) + (levelTable[nodeTable[player.trackIndex][0]][0] >> 1), top + nodeCenterY(player.trackIndex), player.kind, 5120);
		}
		if (currentState == 1001) {
			// All ten trail pairs are drawn with the same animated frame.
			for (int i = 0; i < 20; i += 2) {
				sprites[10].paintFlags(g, left + cursorTrail[i], top + cursorTrail[i + 1], animFrame / 3, 1536);
			}
		}
		// Clock dial in the top-right corner. A black 24-px disc is drawn under a white 22-px
		// face, then the three sweeps start at the top (90 degrees). toRotationDegrees returns
		// negative sweeps, which fillArc draws clockwise, and each sweep starts where the previous
		// one ended.
		int clockX = screenWidth - 25;
		g.setColor(0);
		g.fillArc(clockX - 1, 1, 24, 24, 0, 360);
		g.setColor(16777215);
		g.fillArc(clockX, 2, 22, 22, 0, 360);
		g.setColor(7505380);
		g.fillArc(clockX, 2, 22, 22, 90, dayArc);
		g.setColor(16699750);
		g.fillArc(clockX, 2, 22, 22, 90 + dayArc, travelArc);
		g.setColor(16296875);
		g.fillArc(clockX, 2, 22, 22, 90 + dayArc + travelArc, actionArc);
		// The plate is drawn while a node is selected or while it is still sliding away.
		if (currentState != 1087 && (selectedNode != -1 || plateMode != 0)) {
			// The plate is out of sight 70 px up and in place at 0.
			int plateY = 2 - (plateMode == 1 ? plateHideOffsets[plateStep] : plateMode == 2 ? plateShowOffsets[plateStep] : 0);
			int partWidth = sprites[13].getFrameWidth(1);
			sprites[13].paintFlags(g, 2, plateY, 1, 0);
			sprites[13].paintFlags(g, 2 + partWidth, plateY, 2, 0);
			if (selectedNode != -1) {
				g.setClip(2, plateY, partWidth + sprites[13].getFrameWidth(2), sprites[13].getFrameHeight(1));
				selectFont(2);
				applyFontStyle(0);
				// The shift is clamped to 0 through nameOverflow, so nameScroll's -5 and
				// nameOverflow + 5 ends hold the name still. Example: with nameOverflow 20 it
				// rests for six ticks at 0, slides 20 px, then rests five ticks.
				drawText(g, getText(nodeTable[selectedNode][1]), 2 - Math.max(0, Math.min(nameScroll, nameOverflow)), plateY, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, screenWidth, screenHeight);
			}
		}
		if (effect == 2) {
			drawStatusLine(g);
		} else if (effect == 3 || effect == 4) {
			drawRatingPanel(g);
		} else if (effect == 6) {
			drawMarkers(g);
		} else if (effect == 8) {
			drawHeader(g);
		} else if (currentState == 1085) {
			// The rows of screen 520; each change the last action made shows while changeTicks runs.
			String[] labels = {
					new StringBuffer().append(getText(280)).append(player.getPriceText()).toString(),
					new StringBuffer().append(getText(281)).append(player.getDemandText()).toString(),
					new StringBuffer().append(getText(282)).append(player.getRatingText()).toString(),
					formatAmount(player.funds, 0),
					new StringBuffer().append(getText(283)).append(formatAmount(player.debt, 1)).toString() };
			int[] changes = { priceChange, demandChange, ratingChange, bonusHp, incomeChange };
			int[] rowIcons = { 1, 6, 7, 8, 15 };
			// Five rows of 18 px make 90 px, so the panel is centred vertically, with its box 6 px
			// above the first row and 98 px tall.
			int rowY = screenHeight - 90 >> 1;
			drawRoundedBox(g, 10, rowY - 6, screenWidth - 20, 98);
			selectFont(1);
			for (int row = 0; row < 5; row++) {
				sprites[5].paintFlags(g, 22, rowY + 3 + 5, rowIcons[row], 1536);
				applyFontStyle(2);
				drawText(g, labels[row], 30, rowY, Graphics.TOP | Graphics.LEFT);
				if (changeTicks > 0 && changes[row] != 0) {
					applyFontStyle(changes[row] > 0 ? 1 : 0);
					// Price, demand and rating changes print as plain numbers, and money rows use
					// formatAmount with flag 1. A funds change of 1500 on a screen wider than 132
					// px prints as "+$1,500", and -1500 prints with no plus as "$-1,500".
					drawText(g, new StringBuffer().append(changes[row] > 0 ? "+" : "").append(row < 3 ? String.valueOf(changes[row]) : formatAmount(changes[row], 1)).toString(), screenWidth - 14, rowY, Graphics.TOP | Graphics.RIGHT);
				}
				rowY += 18;
			}
		} else if (currentState != 1001 && currentState != 1087) {
			// Any other map state draws the popup that the state built, vertically centred on the
			// height of sprite 18.
			drawPanel(g, screenHeight - sprites[18].getBaseHeight() >> 1);
		}
		g.translate(-shakeX, -shakeY);
	}

	/**
	 * Reads both data resources once, during loading state 2. The script resource is big-endian
	 * (DataInputStream): a count and that many codes (at most 129), then a count of scripts, each
	 * a length followed by shorts. An IOException part way leaves the rest unset, and the catch
	 * hides it.
	 */
	private void loadGameData(){
		scriptCodes = new int[129];
		try
		{
			// getResourceAsStream on String's class with an absolute path resolves from the root
			// of the application's resources.
			InputStream resourceAsStream = "".getClass().getResourceAsStream("/script.bin");
			DataInputStream stream = new DataInputStream(resourceAsStream);
			short codeCount = stream.readShort();
			for (int idx = 0; idx < codeCount; idx++)
				scriptCodes[idx] = stream.readShort();
			scriptData = new short[scriptCount=stream.readShort()][];
			for (int idx = 0; idx < scriptCount; idx++) {
				short count;
				scriptData[idx] = new short[count = stream.readShort()];
				for (int j = 0; j < count; j++)
					scriptData[idx][j] = stream.readShort();
			}
			stream.close(); resourceAsStream.close();
		}catch(IOException e){}
		String tabPath = "/tab";
		try {
			resourceStream = tabPath.getClass().getResourceAsStream(tabPath);
			(dataStream = new DataInputStream(resourceStream)).read();
			curveTable = readShortArray(); tileMap = readShortMatrix(); requirementTable = readShortMatrix();
			costTable = readIntArray();trackLists = readShortMatrix(); nodeTable = readIntMatrix(); guitarSprites = readShortArray(); guitarColors = readIntArray(); initialFlags = readShortArray();
			balanceParams = readIntArray(); cellX = readShortArray(); cellY = readShortArray(); (dataStream).close();
		} catch (Exception e) {}
		// The stream fields are cleared so the little-endian readers cannot be used after loading.
		dataStream = null;
		resourceStream = null;
		// Insertion sort of the cell indices by their cellY value
		int cellCount;
		int[] indices = sortOrder = new int[cellCount = cellX.length];
		for (int i = 0; i < cellCount; i++) {
			indices[i] = i;
			// Trace with cellY = [30, 10, 20]. i = 1 shifts index 0 up, giving [1, 0], and i = 2
			// moves past index 0 only, giving [1, 2, 0], that is y 10, 20, 30. The inner step
			// writes i into slot j each time because the element moving down is always index i.
			// The strict > keeps nodes with equal y in their original order.
			if (i <= 0) continue;
			for (int current = cellY[i], j = i - 1;
				j >= 0 && cellY[indices[j]] > current;
				j--) {
				indices[j + 1] = indices[j];
				indices[j] = i;
			}
		}
	}	

    /**
     * One game tick. elapsed is the time since the last tick, and it counts down delays.
     */
    public final void update(int elapsed) {
        // A finished session request is delivered before the frame runs.
        if (session != null && session.sound() != null && session.sound().isDone()) {
            session.sound().deliver();
        }
        synchronized (lock) {
            // A pending delay shrinks by elapsed and is clamped at 0. Key mask 0x20 ends it early
            // except on screen 91.
            cycle += elapsed;
            if (delayTicks > 0) {
                if ((delayTicks -= elapsed) < 0) {
                    delayTicks = 0;
                }
                if (screen != 91 && (pressedKeys & 0x20) != 0) {
                    delayTicks = 0;
                }
            }
            // On the pause menus, key mask 0x40000 with right label 9 showing resumes play through
            // 145 without waiting for menu input.
            if ((screen == 103 || screen == 102) && (super.pressedKeys & 0x40000) != 0 && super.subLabelIndex == 9) {
                changeState(145);
                return;
            }
            // Pause from play: key mask 0x40000 while label 8 is showing. Labels and message lines
            // are copied first, because entering a menu resets both.
            if (screen >= 500 && (super.pressedKeys & 0x40000) != 0 && super.subLabelIndex == 8) {
                super.pausedLabelIndex = super.labelIndex;
                super.pausedSubLabelIndex = super.subLabelIndex;
                if (!messages.isEmpty()) {
                    int size = messages.size();
                    savedMessages = new Vector(size);
                    for (int index = 0; index < size; index++) {
                        savedMessages.addElement((String) messages.elementAt(index));
                    }
                }
                // No Scene means the map is showing, so the map menu 103 opens with pausedScreen
                // 501. Otherwise the activity's pause menu 102 opens and its music is paused.
                if (activeView == null) {
                    pausedScreen = 501;
                    enterScreen(103);
                    return;
                }
                pausedScreen = screen;
                pauseMusic();
                enterScreen(102);
            }
            // After a quit is confirmed from the map: free everything and return to the main menu.
            if (screen == 151) {
                releaseResources();
                changeState(100);
            } else if (screen == 155) {
                // menuStep advances once per frame. When it passes menuStepLimit the saved screen
                // takes over, and until then each step loads part of the next screen.
                menuStep++;
                if (menuStep > menuStepLimit) {
                    // Resuming a paused map needs only the screen and labels back. Otherwise the
                    // screen saved by beginTransition starts: the map recentres if asked, restarts
                    // the marker blink and enters state 1001, and a Scene is told to enter.
                    if (paused) {
                        paused = false;
                        screen = 501;
                        setLabelIndexes(super.pausedLabelIndex, super.pausedSubLabelIndex);
                    } else {
                        screen = resumeState;
                        if (resumeState == 501) {
                            if (pendingReset) {
                                centerOnFocus();
                                actionFailed = false;
                                pendingReset = false;
                            }
                            markerBlink = 0;
                            runState(1001);
                        } else {
                            activeView.enter();
                        }
                    }
                } else if (resumeState == 501) {
                    // Map assets are spread over steps 1 to 5 of the 5-step transition so that no
                    // single frame loads them all.
                    switch (menuStep) {
                        case 1:
                            loadAsset(126);
                            loadAsset(127);
                            loadAsset(128);
                            loadAsset(129);
                            loadAsset(130);
                            // releaseResources nulls the backdrop, so this call creates it and
                            // draws it in full at the current camera.
                            shiftMapBuffer(0, 0);
                            break;
                        case 2:
                            loadAsset(131);
                            loadAsset(132);
                            loadAsset(133);
                            loadAsset(134);
                            break;
                        case 3:
                            loadAsset(135);
                            loadAsset(136);
                            loadAsset(137);
                            loadAsset(138);
                            break;
                        case 4:
                            loadAsset(139);
                            loadAsset(140);
                            loadAsset(141);
                            loadAsset(142);
                            break;
                        case 5:
                            loadAsset(143);
                            loadAsset(144);
                            break;
                    }
                } else {
                    // A Scene gets the same step count so it can load its own assets a piece at a
                    // time.
                    activeView.prepare(menuStep);
                }
            } else if (screen >= 500) {
                if (screen == 501) {
                    // The map runs its own sub-state machine.
                    updateState();
                } else if (activeView != null) {
                    activeView.update(elapsed);
                } else if (screen == 523) {
                    handleInput();
                } else if (screen == 529) {
                    // State 529 picker. Keys 0x140000 leave without change, keys 0x21020 store
                    // sourceOptions[sourceIndex] for pickRow and leave, and the remaining two key sets move
                    // sourceIndex within 0 to sourceOptions.length - 1.
                    if ((pressedKeys & 0x140000) != 0) {
                        changeState(523);
                    } else if ((pressedKeys & 0x21020) != 0) {
                        player.setSlotSource(pickRow, sourceOptions[sourceIndex]);
                        changeState(523);
                    } else if ((pressedKeys & 0x10010) != 0) {
                        if (sourceIndex > 0) {
                            sourceIndex--;
                        }
                    } else if ((pressedKeys & 0x4040) != 0 && sourceIndex < sourceOptions.length - 1) {
                        sourceIndex++;
                    }
                } else {
                    // Every other in-game screen is a plain list or info screen handled by
                    // pollInput.
                    pollInput();
                }
            } else {
                switch (screen) {
                    case 0:
                        changeState(1);
                        break;
                    case 1:
                        // Loading runs one step per frame, counted by loadStep. The next state is
                        // entered only after all steps are done and the delay has run out.
                        switch (loadStep) {
                            case 0:
                                // Step 0 of loading state 1. The profile is read at step 1, and a
                                // false result (no record, wrong header or read error) means no
                                // career, so player is cleared.
                                loadAppProperties();
                                loadStep++;
                                break;
                            case 1:
                                if (!loadProfile()) {
                                    player = null;
                                }
                                loadStep++;
                                break;
                            case 2:
                                // Sprite storage is opened for the rest of the run, and all 25
                                // slots start empty.
                                Sprite.initChunkCount(8);
                                Sprite.load("/img.dat");
                                Sprite.keepStream = true;
                                sprites = new Sprite[25];
                                loadStep++;
                                break;
                            case 3:
                                {
                                    (fonts = new Actor[4])[0] = new Actor("/fsmall",colorPairsB);
                                    fonts[1] = new Actor("/facme", colorPairs);
                                    fonts[2] = new Actor("/fsqlr", colorPairs);
                                    // The negative spacings pull glyphs and lines of these fonts
                                    // closer together.
                                    fonts[1].charSpacing = -3;
                                    fonts[1].lineSpacing = -4;
                                    fonts[2].charSpacing = -2;
                                    fonts[3] = fonts[1];
                                    currentFont = fonts[1];
                                    itemFlags = new int[16];
                                    itemValues = new int[16];
                                    itemLabels = new String[16];
                                    itemHints = new String[16];
                                    itemCounts = new int[16];
                                    savedSelections = new int[11];
                                    itemHeight = getFontHeight(1);
                                    defaultRowHeight = getFontHeight(0);
                                    // The list area sits below the title font's height plus 15 px
                                    // and ends 16 px above the bottom. Above 73 px it is capped
                                    // and centred: with screenHeight 208 and a 12-px title font,
                                    // areaTop 27 and bottom 192 become areaTop (192 - 73 + 27) >>
                                    // 1 = 73 and bottom 146.
                                    areaTop = getFontHeight(2) + 15;
                                    int bottom = GameCanvas.screenHeight - 16;
                                    areaHeight = bottom - areaTop;
                                    if (areaHeight > 73) {
                                        areaHeight = 73;
                                        areaTop = bottom - 73 + areaTop >> 1;
                                        bottom = areaTop + 73;
                                    }
                                    panelWidth = GameCanvas.screenWidth - 28;
                                    // The panel is 28 px narrower than the screen and centred by
                                    // the shift.
                                    panelLeft = GameCanvas.screenWidth - panelWidth >> 1;
                                    contentTop = areaTop + 5;
                                    contentHeight = bottom - contentTop;
                                    titleWidth = panelWidth - 10;
                                    loadStep++;
                                    break;
                                }
                            // After the last step, the logo stays until the 4500-unit delay set on
                            // entering state 1 runs out.
                            default:
                                if (delayOver()) {
                                    changeState(2);
                                }
                                break;
                        }
                        break;
                    case 2:
                        switch (loadStep) {
                            case 0:
                                // All data tables load in one frame, and the logo stays until its
                                // 2000-unit delay ends.
                                loadGameData();
                                loadStep++;
                                break;
                            default:
                                if (delayOver()) {
                                    changeState(3);
                                }
                                break;
                        }
                        break;
                    case 3:
                        switch (loadStep) {
                            case 0:
                                loadStep++;
                                break;
                            case 1:
                                // Menu sprites 121 to 125 (list frame, scroll bar and logo) load
                                // before the first menu needs them.
                                loadAsset(121);
                                loadAsset(122);
                                loadAsset(123);
                                loadAsset(124);
                                loadAsset(125);
                                loadStep++;
                                break;
                            default:
                                if (delayOver()) {
                                    // Without a detected language the language menu 20 comes
                                    // first. The session exists only when connected.
                                    if (GameCanvas.connected) {
                                        session = new GameSession(midlet, this);
                                        session.loadSlots();
                                    }
                                    if ((languageIndex = detectLanguage()) >= 0) {
                                        loadLanguage();
                                        changeState(4);
                                    } else {
                                        changeState(20);
                                    }
                                }
                                break;
                        }
                        break;
                    case 4:
                        // In state 4, soundOn serves as the sound on/off flag. The player is
                        // only touched when sound is enabled.
                        if ((pressedKeys & 0x20000) != 0) {
                            soundOn = 1;
                            if (GameCanvas.soundEnabled) {
                                GameCanvas.soundPlayer.setEnabled(soundOn != 0);
                            }
                        } else if ((pressedKeys & 0x40000) != 0) {
                            soundOn = 0;
                            if (GameCanvas.soundEnabled) {
                                GameCanvas.soundPlayer.setEnabled(soundOn != 0);
                            }
                        }
                        pollInput();
                        break;
                    case 80:
                        // The demo-end screen takes input but moves on to 91 by itself once its
                        // 10000-unit delay ends.
                        pollInput();
                        if (delayOver()) {
                            changeState(91);
                        }
                        break;
                    case 91:
                        // Exit screen: keys are read only when it offers a purchase choice, and it
                        // always ends after its delay by entering 99.
                        if (GameCanvas.buyExitEnabled) {
                            pollInput();
                        }
                        if (delayOver()) {
                            changeState(99);
                        }
                        break;
                    case 201:
                        // Any key leaves the connection status screen.
                        if (pressedKeys != 0) {
                            changeState(202);
                        }
                        break;
                    case 203:
                        {
                            session.checkCancel();
                            break;
                        }
                    case 204:
                        pollInput();
                        if (itemViews != null) {
                            // Only the first form widget is ticked.
                            itemViews[0].tick();
                        }
                        break;
                    case 207:
                        session.update(elapsed);
                        break;
                    default:
                        pollInput();
                        break;
                }
            }
            return;
        }
    }

    /** Saves the label indexes, pauses the music and enters state 156. */
    final void showPauseScreen() {
        super.pausedLabelIndex = super.labelIndex;
        super.pausedSubLabelIndex = super.subLabelIndex;
        pauseMusic();
        pausedScreen = screen;
        enterScreen(156);
    }

    /**
     * Sets the ticks that update counts down; delayOver reports true once they reach zero.
     */
    private static void setDelay(int delay) {
        delayTicks = delay;
    }

    /** Returns true once the delay has run out. */
    private static boolean delayOver() {
        if (delayTicks <= 0) {
            return true;
        }

        return false;
    }

    public static Actor getCurrentFont() {
        return currentFont;
    }

    /** 0: /fsmall, 1 and 3: /facme, 2: /fsqlr */
    static void selectFont(int index) {
        currentFont = fonts[index];
    }

    final void applyFontStyle(int style) {
        currentFont.setStyle(style);
    }

    static void applyFontStyleStatic(int style) {
        currentFont.setStyle(style);
    }

    static int getFontHeight(int index) {
        return fonts[index].getHeight();
    }

    static int getStringWidth(int index, String text) {
        return fonts[index].stringWidth(text);
    }

    public static int getSubstringWidth(int index, String text, int start, int end) {
        return fonts[index].stringWidth(text.substring(start, end));
    }

    public static int getCharWidth(int index, char c) {
        return fonts[index].charWidth(c);
    }

    public static String buildText(int index, String text, int start, String suffix) {
        return fonts[index].clip(text, start, suffix);
    }

    final void drawText(Graphics graphics, String text, int x, int y, int align) {
        drawTextAligned(graphics, text, x, y, align, false);
    }

    static void drawTextAligned(Graphics graphics, String text, int x, int y, int align, boolean wrap) {
        currentFont.drawString(graphics, text, x, y, align, wrap);
    }

    /**
     * Draws through the current font and returns drawString's value. Callers keep its low 10 bits
     * (& 0x3ff) as the drawn height.
     */
    static int measureText(Graphics graphics, String text, int x, int y, int width, int anchor, boolean wrap) {
        return currentFont.drawString(graphics, text, x, y, width, anchor, false);
    }

    public static void setLines(Vector lines) {
        wrapTarget = lines;
    }

    /**
     * Breaks text into lines no wider than maxWidth in font fontIndex and appends them to
     * wrapTarget. Spaces are soft break points. Any character below a space, or '|', forces a
     * break. A word wider than the limit is cut. Example, with 1-px glyphs and maxWidth 10: "hello
     * world again" gives "hello", "world" and "again".
     */
    public static void wrapText(String text, int maxWidth, int fontIndex) {
        int start = 0;
        int lineEnd = 0;
        int pos = 0;
        boolean pendingBreak = false;

        while (pos < text.length()) {
            char ch;
            // Only characters up to a space, or the '|' marker, end a word. Everything else just
            // advances pos.
            if ((ch = text.charAt(pos)) <= ' ' || ch == '|') {
                // A plain space at the very start of a line is skipped, so lines never begin with
                // runs of spaces.
                if (ch >= ' ' && ch != '|') {
                    if (pos == start) {
                        pos++;
                        lineEnd = pos;
                        start = pos;
                        continue;
                    }
                } else {
                    // A control character (such as a newline) or '|' forces a break once the text
                    // before it has been placed.
                    pendingBreak = true;
                }

                // Keeps the boundary position, because cutting a long word below moves pos back.
                int savedEnd = pos;
                int w = getSubstringWidth(fontIndex, text, start, pos);

                // Each pass emits the line up to the last boundary that fitted (lineEnd) and
                // re-measures what remains up to pos.
                while (w > maxWidth) {
                    if (start == lineEnd) {
                        // The line has no earlier boundary, so one word is too wide. pos steps
                        // back one character at a time until the piece fits, and the line is cut
                        // there.
                        for (; getSubstringWidth(fontIndex, text, start, pos) > maxWidth && pos > start; pos--) {
                            ;
                        }

                        lineEnd = pos;
                    }

                    addLine(text, start, lineEnd);
                    start = lineEnd;

                    // A space at the break is dropped so the next line does not start with it.
                    if (text.charAt(start) == ' ') {
                        start++;
                    }

                    lineEnd = pos;
                    if (pos > start)
                        w = getSubstringWidth(fontIndex, text, start, pos);
                    else
                        w = 0;

                    // Nothing is left to place before this boundary, so a forced break here would
                    // only add an empty line, and it is dropped.
                    if (w == 0)
                        pendingBreak = false;
                }

                lineEnd = savedEnd;

                // Forced break: the text up to the break character is emitted and the next line
                // starts after that character.
                if (pendingBreak) {
                    addLine(text, start, pos);
                    lineEnd = pos + 1;
                    start = pos + 1;
                    pendingBreak = false;
                }
            }

            pos++;
        }

        // The text after the last boundary. If it is too wide and an earlier boundary exists, it
        // is split there once, and the rest goes on its own line.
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
     * Trimming removes spaces left at either end of a line.
     */
    private static void addLine(String text, int start, int end) {
        String line = text.substring(start, end);
        wrapTarget.addElement(line.trim());
    }

    /**
     * Releases the current screen before switching; calling enterScreen alone skips this release.
     */
    final void changeState(int next) {
        releaseScreen(screen);
        enterScreen(next);
    }

    /**
     * Switches to newState and builds that screen. Menu screens fill the item arrays and call
     * buildMenu, loading screens start a delay, and the in-game action screens commit the turn and
     * start a Scene through the 155 transition. previousScreen lets a screen react to where it
     * came from.
     */
    private void enterScreen(int newState) {
        int previousScreen = screen;
        screen = newState;
        loadStep = 0;

        // Leaving one of the screens 100-110 stores its selection
        if (previousScreen >= 100 && previousScreen <= 110) {
            // Leaving a screen numbered 100 to 110 stores its selected entry in savedSelections at index
            // previousScreen - 100, for example 0 for screen 100 and 10 for screen 110, so savedSelections
            // needs at least 11 slots. This runs after screen already holds the new value.
            savedSelections[previousScreen - 100] = getSelected();
        }

        int current = screen;
        // The three splash screens each show a logo (slots 0, 1 and 2) for a fixed delay. update's
        // loading steps run during that delay.
        if (current == 1) {
            loadAsset(0);
            setDelay(4500);
        } else if (current == 2) {
            setLabelIndexes(0, 0);
            loadAsset(1);
            setDelay(2000);
        } else if (current == 3) {
            loadAsset(2);
            setDelay(2000);
        } else if (current == 4) {
            // Language confirmation: labels 4 and 5, with both confirm and back leading to the
            // main menu. changed limits pollInput to the two confirmation keys, and with no
            // entries the title text becomes the body.
            open(null, 4, 5, 100, 100);
            changed = true;

            setLocalizedTitle(449);
            buildMenu();
        } else if (current == 20) {
            // Language list: one entry per supported language, with flag 518 and the language
            // index plus 1 as its value.
            open(null, 1, 0, 4, 0);

            // One entry per supported language
            for (int i = 0; i < super.langSupported.length; i++) {
                if (super.langSupported[i]) {
                    GameCanvas.langIndex = (byte) i;
                    addItemByKey(518, 9, i + 1);
                }
            }

            selectedIndex = 0;
            // Both languageIndex and langIndex are set from the first entry's 1-based value, after
            // the loop left langIndex at the last supported language.
            GameCanvas.langIndex = (byte) (languageIndex = itemValues[selectedIndex] - 1);
            buildMenu();
        }
        switch (current) {
            case 90:
                // Exit question: confirm goes to the demo-end screen 80 in demo mode or straight
                // to exit screen 91, and back returns to 100.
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
                    // Main menu. Each entry's value is the screen that pollInput enters, and flag
                    // 512 makes it selectable.
                    open(null, 1, 2, 0, 90);
                    // Store parent state for return navigation.
                    returnState = 100;

                    // Only show "Continue" if player has a save
                    if (player != null && !GameCanvas.demoMode) {
                        // Continue (143) appears only with a saved career outside demo mode.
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
                    if (++menuTrack >= 5) {
                        menuTrack = 0;
                    }
                    playMusic(menuTrack);
                    break;
                }
            case 101:
                // Options. Sound and vibration use the toggle flag 1537 with values 1 and 2, and
                // their hint shows text 55 or 56 for the current setting.
                addLocalizedItem(45, 0, 3, 0, returnState);

                if (GameCanvas.soundEnabled) {
                    addItemByKey(1537, 52, 1);
                    setHint(55 + soundOn);
                }

                if (GameCanvas.vibrationEnabled) {
                    addItemByKey(1537, 53, 2);
                    setHint(55 + vibrationOn);
                }

                // Delete save option (only if player has a save)
                if (player != null) {
                    addItemByKey(512, 54, 152);
                }

                buildMenu();
                break;
            case 102:
                // Pause menu inside an activity: resume (145), options, help and quit (150).
                // returnState 102 brings the sub-menus back here.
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
                // Map menu: resume, the info screens 520 to 524 (plus 528 and 530 when connected),
                // options, help and quit.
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

                player = null;

                stopMusic(false);

                activityMode = 6;
                releaseResources();
                activeView = new MenuScreen(this);
                beginTransition(8);
                break;
            case 142:
                // Leaves an activity's Scene and returns to the map, with selectedNode back on the
                // player's own node.
                if (activeView != null) {
                    activeView.dispose();
                }
                selectedNode = player.trackIndex;
                changeState(501);
                // As on continue, the view is centred on the character once the map is loaded.
                pendingReset = true;
                break;
            case 143:
                // Continue option - enter game with existing save
                stopMusic(false);
                releaseAsset(125);
                releaseAsset(123);
                releaseAsset(124);
                selectedNode = player.trackIndex;
                travelArc = 0;
                travelMinutes = 0;
                // The scroll limits must match the saved stage before the map is drawn.
                setLayoutPreset(player.stage);

                // A saved active event gets its script row back.
                if (player.activeEvent >= 0) {
                    player.setEvents(scriptData[player.activeEvent]);
                }

                if (GameCanvas.connected && player.activeChain >= 0) {
                    player.loadActiveChain();
                }
                changeState(501);

                // Rebuilds the clock from the saved time. Hours below 8 become 8, and 10:30 gives
                // 150 minutes, so dayArc is -(150 * 360 / 960) = -56. A finished day, a pending
                // tick or a pending week screen shows the full dial.
                if (!player.levelDone && !player.tickPending && !player.showWeek) {
                    if (player.hours < 8) {
                        player.hours = 8;
                    }
                    dayArc = toRotationDegrees(0, (player.hours - 8) * 60 + player.minutes);
                } else {
                    dayArc = 360;
                }
                pendingReset = true;
                break;
            case 145:
                // Resume after a pause. The pause menu's resources are freed and its item list
                // reset.
                releaseScreen(102);
                reset();
                resetKeyState();

                // Returning from 102 or 156 goes back to the mode stored in pausedScreen and swaps in
                // the message list held in savedMessages. The current list is emptied before the
                // reference is replaced, and savedMessages is cleared so the swap happens once.
                if (previousScreen == 102 || previousScreen == 156) {
                    screen = pausedScreen;
                    setLabelIndexes(super.pausedLabelIndex, super.pausedSubLabelIndex);

                    // Restore the saved message list
                    if (savedMessages != null) {
                        messages.removeAllElements();
                        messages = null;
                        messages = savedMessages;
                        savedMessages = null;
                    }

                    resumeMusic();
                } else if (paused) {
                    changeState(501);
                } else {
                    screen = 501;
                    setLabelIndexes(super.pausedLabelIndex, super.pausedSubLabelIndex);
                    if (currentState == 1001) {
                        runState(currentState);
                    }
                }
                break;
            case 150:
                // Quit confirmation. Confirm leads to 151, and back returns to whichever screen
                // asked.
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
                // The quit was confirmed. From the map it only saves, and update then frees
                // everything and opens the main menu. From an activity, the activity is settled
                // with zero results, its screen is released, and the game saves and returns to the
                // map.
                int saved = pausedScreen;
                if (saved != 501) {
                    if (saved == 516) {
                        startNewCareer();
                    } else if (saved == 513) {
                        // Cleanup for mode 513 depends on activityMode: 3 or 4 use applySpecial, 1
                        // uses applyReward, and any other value uses applyOutcome.
                        if (activityMode == 3 || activityMode == 4) {
                            applySpecial(0);
                        } else if (activityMode == 1) {
                            applyReward(0, 0);
                        } else {
                            applyOutcome(0, 0, 0, 0);
                        }
                    } else if (saved == 510) {
                        // The record is made with the first picked row.
                        recordBest(0);
                    }
                    releaseScreen(saved);
                    saveAndReturn();
                } else {
                    saveProfile();
                }
                break;
            case 152:
                // Delete-save confirmation. Confirm leads to 153, and back returns to options.
                addLocalizedItem(54, 4, 5, 153, 101);
                changed = true;
                setLocalizedTitle(430);
                buildMenu();
                break;
            case 153:
                // Delete save data and return to the options menu
                if (player != null) {
                    deleteRecord("GH3BSP-profile");
                    // A career in play (options from 102/103) goes on and is saved again on quit.
                    if (returnState == 100) {
                        player = null;
                    }
                }
                // Done message. Its confirm returns to options.
                addLocalizedItem(54, 6, 0, 101, 0);

                setLocalizedTitle(431);
                buildMenu();
                break;

            case 156:
                // Interrupt pause: a single confirm (145) resumes.
                loadAsset(121);
                loadAsset(122);
                loadAsset(123);
                loadAsset(124);
                open(null, 6, 0, 145, 0);
                setLocalizedTitle(446);
                buildMenu();
                break;

            case 520:
                // Stats screen. Five rows by default, six when there is an award or all three
                // stats stand at 1000 tenths. selectedIndex -1 makes up and down scroll rather
                // than select.
                open(null, 0, 3, 0, returnState);
                entryCount = 5;

                if (player.awards > 0 || player.getPriceTens() == 1000 && player.getRatingTens() == 1000
                        && player.getDemandTens() == 1000) {
                    activeDialog = Sprite.createSprite(73);
                    activeDialog.finishFrames();
                    entryCount = 6;
                }
                scrollOffset = 0;
                // 18-px rows below a 25-px header. A 208-px screen gives visibleCount 10.
                visibleCount = (GameCanvas.screenHeight - 25) / 18;
                selectedIndex = -1;
                break;

            case 521:
                {
                    open(null, 0, 3, 0, returnState);
                    int savedWrapWidth = this.wrapWidth;
                    // Narrow text width for sub-screen layout.
                    this.wrapWidth = GameCanvas.screenWidth - 20 - 5;
                    // The text is built only when no slot is selected (0 or below). Otherwise
                    // drawResultScreen draws the slot details directly.
                    if (player.getSelectedSlot() <= 0) {
                        if (player.linkMode) {
                            if (player.linkTarget != 0) {
                                setText(new StringBuffer().append(GameCanvas.getText(422))
                                        .append(GameCanvas.getText(nodeTable[player.focusSlot][1])).toString());
                            } else {
                                setText(new StringBuffer().append(GameCanvas.getText(421))
                                        .append(GameCanvas.getText(nodeTable[player.focusSlot][1])).toString());
                            }
                        } else {
                            setText(GameCanvas.getText(288));
                        }
                    }
                    wrapWidth = savedWrapWidth;
                    break;
                }

            case 522:
                {
                    open(null, 0, 3, 0, returnState);
                    // Buddy screen text: the headline, a blank line, then the subline, or fallback
                    // text 289 when both are missing.
                    String buddyText = "";
                    if (player.headline != null) {
                        buddyText = new StringBuffer().append(player.headline).append("\n\n").toString();
                    }

                    if (player.subline != null) {
                        buddyText = new StringBuffer().append(buddyText).append(player.subline).toString();
                    }

                    if (buddyText.length() == 0) {
                        buddyText = GameCanvas.getText(289);
                    }

                    int savedWrapWidth = this.wrapWidth;
                    // Narrow text width for sub-screen layout.
                    this.wrapWidth = GameCanvas.screenWidth - 20 - 5;
                    setText(buddyText);
                    wrapWidth = savedWrapWidth;
                    scrollOffset = 0;
                    // 9-px lines below 34 px of header with 16 px kept free at the bottom.
                    visibleCount = (GameCanvas.screenHeight - 34 - 16) / 9;
                    break;
                }

            case 523:
                loadAsset(136);
                // View-only member picker: count 0 means nothing is picked, and resume -1 is never
                // used because picksDone cannot be set.
                enterLevel(0, 0, -1);
                break;

            case 524:
                // Schedule screen with a fixed 10 entries. Each entry takes 27 px (three 9-px
                // lines), so visibleCount is (screenHeight - 34) / 27.
                open(null, 0, 3, 0, returnState);
                scrollOffset = 0;
                visibleCount = (GameCanvas.screenHeight - 34) / 27;
                entryCount = 10;
                selectedIndex = -1;
                break;

            case 527:
                {
                    // Guitar screen. Confirm goes to 525, the free-play track screen.
                    open(null, 7, 3, 525, returnState);
                    int guitar = player.cursorSlot;
                    int savedWrapWidth = this.wrapWidth;
                    // Narrow text width for sub-screen layout.
                    this.wrapWidth = GameCanvas.screenWidth - 20 - 5;
                    // Ids of 20 and above index slotGuitarTexts and the stored property at cursorSlot -
                    // 20. Lower ids use the built-in sprite tables.
                    if (guitar >= 20) {
                        // Downloaded guitar: image comes from stored data
                        guitar -= 20;
                        setText(super.session.slotGuitarTexts[guitar]);
                        try {
                            byte[] data;
                            // A stored guitar is read from its own record store, decoded, and
                            // built into a sprite. Any failure is caught and leaves activeDialog
                            // as it was.
                            if ((data = readRecord(new StringBuffer().append("GH3BSP-guitar-").append(guitar)
                                    .toString())) != null) {
                                data = SoundChannel.decode(data);
                            }
                            if (data != null) {
                                activeDialog = Sprite.createFromBytes(data, 32);
                            }
                        } catch (Exception e) {
                        }
                    } else {
                        setText(GameCanvas.getText(135 + player.cursorSlot));
                        // Built-in guitars use a table sprite tinted with three colour values.
                        short spriteId = guitarSprites[guitar];
                        // guitarColors holds three values per built-in guitar, so guitar 2 reads
                        // entries 6, 7 and 8.
                        int colorIndex = guitar * 3;
                        activeDialog = Sprite.createSpriteWithMode(spriteId, 48);
                        activeDialog.applyColorAdjust(guitarColors[colorIndex], guitarColors[colorIndex + 1],
                                guitarColors[colorIndex + 2], 255);
                    }
                    // 9-px text lines below 95 px taken by the title and the guitar picture.
                    visibleCount = (GameCanvas.screenHeight - 95) / 9;
                    wrapWidth = savedWrapWidth;
                    activeDialog.finishFrames();
                    // The sprite is prepared for its single frame before drawGuitarScreen paints
                    // it.
                    activeDialog.createFramebuffer(1);
                    break;
                }

            case 528:
                {
                    open(null, 0, 3, 0, returnState);
                    String friendText = "";
                    // Friend screen text by load status: 2 gives the title plus text 836, 1 gives
                    // the title plus hint, and anything else gives text 820.
                    if (player.getLoadStatus() == 2) {
                        if (player.titleText != null) {
                            friendText = new StringBuffer().append(player.titleText).append("\n\n").toString();
                        }

                        friendText = new StringBuffer().append(friendText).append(GameCanvas.getText(836)).toString();
                    } else if (player.getLoadStatus() == 1) {
                        if (player.titleText != null) {
                            friendText = new StringBuffer().append(player.titleText).append("\n\n").toString();
                        }

                        if (player.hintText != null) {
                            friendText = new StringBuffer().append(friendText).append(player.hintText).toString();
                        }
                    } else {
                        friendText = GameCanvas.getText(820);
                    }

                    int savedWrapWidth = this.wrapWidth;
                    // Narrow text width for sub-screen layout.
                    this.wrapWidth = GameCanvas.screenWidth - 20 - 5;
                    setText(friendText);
                    this.wrapWidth = savedWrapWidth;
                    scrollOffset = 0;
                    visibleCount = (GameCanvas.screenHeight - 34 - 16) / 9;
                    break;
                }

            case 529:
                // Song source picker for the picker row. The loop runs from the last option to the
                // first, so when an option appears twice the lowest index wins.
                open(null, 1, 3, 0, 523);
                setLocalizedTitle(839);
                sourceIndex = 0;
                // Select the row holding the player's current item
                for (int i = sourceOptions.length - 1; i >= 0; i--) {
                    if (sourceOptions[i] == player.slotSource[pickRow]) {
                        sourceIndex = i;
                    }
                }
                break;

            case 530:
                // Totals screen, drawn by render from player totals. It has no entries, only back.
                open(null, 0, 3, 0, returnState);
                break;
            default:
                break;
        }
        // Help tree: each chained branch below opens a help page whose body text and title ids
        // follow from the screen number.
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
            // 161 shows text 65 with title 93, and 162 shows text 74 with title 94.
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
            // Pages 163 to 169 map to texts 67 to 73 and titles 95 to 101. For 165: 67 + 2 = 69
            // and 95 + 2 = 97.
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
            // Pages 170 to 178 map to texts 76 to 84 and titles 102 to 110.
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

            // Each setLocalizedTitle appends, so when connected text 842 is placed above text 89.
            if (GameCanvas.connected) {
                setLocalizedTitle(842);
            }

            setLocalizedTitle(89);

            if (GameCanvas.buyMenuEnabled) {
                appendTitle(new StringBuffer().append("\n\n").append(GameCanvas.label).toString());
                setLocalizedTitle(90);
            }

            if (GameCanvas.urlAvailable) {
                appendTitle(new StringBuffer().append("\n\n").append(GameCanvas.label).toString());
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
            // Pages 181 to 192 map to texts 161 to 172 and titles 112 to 123. The 109 list orders
            // its entries so that each shows the text of its own page.
            addLocalizedItem(161 + screen - 181, 0, 3, 0, 109);
            setLocalizedTitle(screen - 181 + 112);
            buildMenu();
        } else if (current == 30) {
            // Help
            addLocalizedItem(47, 0, 3, 0, 100);
            // Help opens with the application name and version, followed by texts 4 to 6.
            appendTitle(new StringBuffer().append(GameCanvas.midletName).append("\n").toString());
            appendTitle(new StringBuffer().append(GameCanvas.versionText).append("\n\n").toString());
            setLocalizedTitle(4);
            setLocalizedTitle(5);
            setLocalizedTitle(6);

            buildMenu();
        }
        switch (current) {
            case 70:
                // Purchase prompt: confirm leads to 71, which opens the platform URL and then
                // exits through 99.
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

                // Demo end: with a URL available the message offers 71 (open it) or 91 (exit),
                // otherwise only 91. After 10000 units update moves on to 91 anyway.
                if (GameCanvas.urlAvailable) {
                    open(null, 16, 2, 71, 91);
                    changed = true;

                    setLocalizedTitle(126);
                    appendTitle("\n");
                    setLocalizedTitle(127);
                    appendTitle("\n");
                    setLocalizedTitle(128);
                    buildMenu();
                } else {
                    open(null, 0, 2, 0, 91);
                    setLocalizedTitle(126);
                    appendTitle("\n");
                    setLocalizedTitle(129);
                    buildMenu();
                }

                setDelay(10000);
                break;

            case 81:
                open(null, 16, 3, 71, 100);
                changed = true;

                setLocalizedTitle(126);
                appendTitle("\n");
                setLocalizedTitle(127);
                appendTitle("\n");
                setLocalizedTitle(128);
                buildMenu();
                break;

            // Exit
            case 91:
                // Exit: the profile is saved and the sound player shut down before the splash
                // shows, so nothing is lost if the application ends at 99.
                saveProfile();

                if (GameCanvas.soundEnabled) {
                    GameCanvas.soundPlayer.shutdown();
                }

                loadAsset(0);

                setDelay(4000);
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
            // Network menu. Its only entry (203) needs a career, otherwise it shows text 788. Back
            // goes to 202.
            stopMusic(false);
            open("", 0, 3, 0, 202);
            if (player != null) {
                addItem(512, GameCanvas.getText(772), 203);
            } else {
                setLocalizedTitle(788);
            }
            buildMenu();
        } else if (current == 201) {
            // Connection status: texts 835 and 12 around the session's status text. Confirm goes
            // to 202.
            open("", 0, 0, 202, 0);
            changed = true;
            appendTitle(GameCanvas.getText(835));
            appendTitle(super.session.sound().getStatusText());
            appendTitle(GameCanvas.getText(12));
            buildMenu();
        } else if (current == 202) {
            // Leaving the network screens puts the session's sound object back in mode 0 and drops
            // its menu and popup before the main menu returns.
            super.session.sound().setMode(0);
            super.session.menu = null;
            super.session.popup = null;
            changeState(100);
        } else if (current == 203) {
            // Clears the item arrays with "" and -1 instead of nulls, then starts registration
            // with a 60000-ms timeout.
            for (int i = 0; i < 16; i++) {
                itemLabels[i] = "";
                itemHints[i] = "";
                itemFlags[i] = -1;
                itemValues[i] = -1;
                itemCounts[i] = 0;
            }

            super.session.sound().startRegistration();
            super.session.sound().setTimeout(60000L);
            setLabelIndexes(0, 3);

        } else if (current == 204) {

            loadAsset(125);
            open("", 17, 3, 205, 202);
            changed = true;

            message = null;

            if (itemViews == null) {
                // Build one input item per entry; the first three entries are skipped
                formEntries = super.session.sound().getEntries();
                // The session's entries are Object arrays of {key, kind, max length, text}. The
                // first three are not fields, and entry 1 is the form title drawn by
                // drawBackground.
                itemCount = formEntries.length - 3;

                itemViews = new SubMenu[itemCount];
                firstItem = 0;
                inputKeys = new int[itemCount];

                for (int i = 0; i < itemCount; i++) {
                    Object[] entry = (Object[]) formEntries[i + 3];
                    itemViews[i] = new SubMenu(this);
                    itemViews[i].init();

                    int kind = ((Integer) entry[1]).intValue();
                    int maxLength = ((Integer) entry[2]).intValue();
                    int key = ((Integer) entry[0]).intValue();

                    inputKeys[i] = key;

                    String text = entry[3].toString();

                    // Kind 1 sets widget mode 2, and every other kind sets mode 1.
                    itemViews[i].setup(kind == 1 ? 2 : 1, maxLength,
                            GameCanvas.screenWidth - 20, text, 0, 1, 1, true, false);
                    itemViews[i].setColors(16777215, 16777215, 0, 2, 0, 16777215);
                }
            }

        } else if (current == 205) {
            // Screen 205 sends the form once, as a table from each field's key to its typed value.
            Hashtable hashtable = new Hashtable();

            for (int i = 0; i < itemCount; i++) {
                // Keys come from inputKeys. A duplicate key keeps only the later value, since
                // Hashtable.put replaces it.
                hashtable.put(new Integer(inputKeys[i]), itemViews[i].getValue());
            }

            super.session.sound().send(hashtable);

        } else if (current == 206) {
            // Upload screen: the blink counter restarts, the first step comes after 1000 ms, the
            // upload is counted, and the timeout is 60000 ms. Confirm goes to 207.
            blinkStep = -1;

            deadline = System.currentTimeMillis() + 1000L;
            player.uploadCount += 1L;
            super.session.sound().setTimeout(60000L);
            open("", 6, 0, 207, 0);
            buildMenu();

            if (super.session.sound() != null) {
                super.session.sound().setActive(false);
            }

        } else if (current == 207) {
            // 207 hands painting and updating to the session, which then works on the current
            // player.
            open("", 0, 0, 0, 0);
            super.session.open();
            super.session.start(player);
            buildMenu();
        }
        if (current == 501) {
            // The map always opens through a 5-step transition, which loads the map assets in
            // steps 1 to 5.
            beginTransition(5);
            if (GameCanvas.demoMode && !inMenu) {
                inMenu = true;
                return;
            }
        } else if (current == 510) {
            // If commitTurn sets actionFailed, the screen is saved in resumeState before screen
            // becomes 501, then effectState[0] is set to 7 and script 1087 runs. Cases 511, 513,
            // 514 and 515 repeat this order.
            commitTurn();
            // commitTurn found the player away from the node, so the action waits: effect 7
            // animates the trip, and its end or a confirm re-enters this screen through
            // resumeState.
            if (actionFailed) {
                resumeState = screen;
                effectState[0] = 7;
                screen = 501;
                runState(1087);
            } else {
                // Otherwise the activity starts as a MenuScreen with activityMode 7 after an
                // 8-step transition.
                releaseResources();
                activityMode = 7;
                activeView = new MenuScreen(this);
                beginTransition(8);
            }
        } else if (current == 511) {
            textPending = false;
            commitTurn();
            if (actionFailed) {
                resumeState = screen;
                effectState[0] = 7;
                screen = 501;
                runState(1087);
            } else {
                releaseResources();
                // A LevelScreen Scene starts here, after a 5-step transition.
                activeView = new LevelScreen(this);
                beginTransition(5);
            }
        } else if (current == 513) {
            // Coming from screens 514 or 142 costs nothing
            if (previousScreen != 514 && previousScreen != 142) {
                commitTurn();
                if (actionFailed) {
                    resumeState = screen;
                    effectState[0] = 7;
                    screen = 501;
                    runState(1087);
                    return;
                }
                // The fee from state 1071 (or 0) is charged only after the turn was committed.
                player.addFunds(-cost);
            }
            releaseResources();
            // With activityMode 1, a temporary LevelScreen loads level 10 only to keep its snapshot
            // in backBuffer. It is disposed before the MenuScreen replaces it.
            if (activityMode == 1) {
                activeView = new LevelScreen(this);
                ((LevelScreen) activeView).loadLevel(10);
                backBuffer = ((LevelScreen) activeView).background;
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
                effectState[0] = 7;
                runState(1087);
            } else {
                // activityMode becomes 3 when the node's first column is 11 and 4 otherwise. Case 151
                // treats both values through applySpecial(0).
                if (nodeTable[selectedNode][0] == 11) {
                    activityMode = 3;
                } else {
                    activityMode = 4;
                }
                releaseResources();
                activeView = new CodeLockScreen(this);
                beginTransition(5);
            }
        } else if (current == 515) {
            // Each entry adds 15 minutes. An event reported by advanceTurn shows through 1060 and
            // then re-enters 515.
            player.addTime(15);
            pendingSound = -1;
            if (player.advanceTurn()) {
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
                    effectState[0] = 7;
                    runState(1087);
                } else {
                    releaseResources();
                    textPending = false;
                    activeView = new TrackSelectScreen(this);
                    ((TrackSelectScreen) activeView).setFreePlay(false);
                    beginTransition(5);
                }
            }
        } else if (current == 525) {
            // Free play from the guitar screen skips the turn logic and enters the track Scene as
            // screen 515 with free play on.
            paused = false;
            releaseResources();
            screen = 515;
            textPending = false;
            activeView = new TrackSelectScreen(this);
            ((TrackSelectScreen) activeView).setFreePlay(true);
            beginTransition(5);
        }
    }

    /**
     * Saves the current screen and switches to the transition screen (155).
     */
    private void beginTransition(int limit) {
        resumeState = screen;
        screen = 155;
        setLabelIndexes(0, 0);
        menuStep = 0;
        menuStepLimit = limit;
    }

    public final void applyPenalty(int from, int to, boolean charge) {
        // Before values are taken so that the 1085 panel can show what applyPenalty changed.
        // changeTicks 60 keeps the changes visible for 60 ticks of that panel.
        int demand = player.getDemandTens();
        int fundsBefore = player.funds;
        player.applyPenalty(from, to);
        demandChange = player.getDemandTens() - demand;
        bonusHp = player.funds - fundsBefore;
        changeTicks = 60;

        if (charge) {
            // incomeChange first holds the debt before the charge and ends as debt after minus
            // debt before.
            incomeChange = player.debt;
            // The charge grows with the square of the rate: rate 3 gives 3*50*3 = 450. incomeChange
            // ends as the change in cash across it.
            player.addDebt(player.getRate() * 50 * player.getRate());
            incomeChange = player.debt - incomeChange;
        }

        // Queued for the next runState(1001), which then shows the stats panel.
        pendingCommand = 1085;
    }

    public final void applyReward(int item, int amount) {
        int rating = player.getRatingTens();
        int fundsBefore = player.funds;
        player.applyReward(item, amount);
        // The snapshot kept for the activity is no longer needed once the reward is applied.
        backBuffer = null;
        ratingChange = player.getRatingTens() - rating;
        bonusHp = player.funds - fundsBefore;
        changeTicks = 60;
        pendingCommand = 1085;
    }

    public final void recordBest(int option) {
        // Records the option together with the first picked row.
        player.recordBest(option, choice[0]);
    }

    public final void confirmChoice(int option) {
        player.setChoice(option);
        changeState(513);
    }

    public final void applySpecial(int amount) {
        int rating = player.getRatingTens();
        int demand = player.getDemandTens();
        player.applySpecial(activityMode, amount);
        ratingChange = player.getRatingTens() - rating;
        demandChange = player.getDemandTens() - demand;
        changeTicks = 60;
        // 1083 first shows a message chosen by lastCount, then goes on to the 1085 panel.
        pendingCommand = 1083;
    }

    public final void applyOutcome(int first, int second, int kind, int value) {
        int fundsBefore = player.funds;
        int price = player.getPriceTens();
        player.applyOutcome(first, second, kind, value);
        priceChange = player.getPriceTens() - price;
        bonusHp = player.funds - fundsBefore;
        changeTicks = 60;
        // The outcome ends the day, so the clock shows full. Kind 5 also queues the shaking effect
        // 8.
        dayArc = 360;
        if (kind == 5) {
            effectState[0] = 8;
            pendingCommand = 1087;
        }
    }

    public final void startTransition() {
        // viewCol is set far outside any real column, so when 1068 calls centerOnFocus, viewCol -
        // oldColumn is nonzero and shiftMapBuffer redraws the backdrop.
        pendingCommand = 1068;
        viewCol = -300;
        dayArc = 360;
    }

    public final void saveAndReturn() {
        // The profile is saved before the map returns, so a crash after an activity keeps its
        // result.
        saveProfile();
        changeState(501);
    }

    // frees what the given screen loaded
    private void releaseScreen(int state) {
        switch (state) {
            case 1:
            case 2:
            case 3:
                // The splash screens only hold the logo, and they return early, so they never call
                // releaseScratch.
                background = null;
                return;
            case 510:
            case 511:
            case 513:
            case 514:
            case 516:
                // Activity screens own a Scene, which must be disposed before activeView is
                // cleared.
                activeView.dispose();
                activeView = null;
                break;
            case 515:
                activeView.dispose();
                activeView = null;
                // After a paused free-play session, the map sprites 126 and 142 are loaded again.
                if (paused) {
                    loadAsset(126);
                    loadAsset(142);
                }
                break;
            case 520:
                // Award icon pixels are freed only if case 520 loaded them.
                if (activeDialog != null) {
                    Sprite.releasePixels(73);
                    activeDialog = null;
                }
                break;
            case 527: {
                short spriteId = -1;
                // guitarSprites is indexed by character. A character past its end, or a negative entry,
                // means there is no sprite to free.
                if (player.cursorSlot < guitarSprites.length) {
                    spriteId = guitarSprites[player.cursorSlot];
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
        // Scratch sprite memory is released after every screen except the splashes.
        Sprite.releaseScratch();
    }

    private void loadLanguage() {
        // Loads the strings for languageIndex. A negative langIndex afterwards falls back to 0
        // before the launch state is set up.
        GameCanvas.loadBabble("/language", null, languageIndex);
        if (langIndex < 0) {
            langIndex = 0;
        }
        initLaunchState();
    }

    /**
     * Painter for screens below 500 (and for the network and splash screens). List and menu
     * screens fall through to drawListScreen.
     */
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
                    // Form layout: a 5 per cent top margin, then the title, whose height is the
                    // low 10 bits of measureText. Each widget is centred with a 2 per cent gap,
                    // and paint returns the widget's height.
                    int y = 5 * GameCanvas.screenHeight / 100;
                    selectFont(0);
                    applyFontStyle(0);
                    int margin = 5 * GameCanvas.screenWidth / 100;
                    y += measureText(g, ((String) formEntries[1]).toString(), GameCanvas.screenWidth >> 1, y,
                            GameCanvas.screenWidth - margin, Graphics.TOP | Graphics.HCENTER, false) & 0x3ff;
                    y += 2 * GameCanvas.screenHeight / 100;
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    for (int i = 0; i < itemCount; i++) {
                        int x;
                        x = (GameCanvas.screenWidth - (itemViews[i].getWidth())) >> 1;
                        y += itemViews[i].paint(g, x, y, true) + 2 * GameCanvas.screenHeight / 100;
                    }

                    // New status text from the session replaces the old one and shows for 2000 ms.
                    String temp = super.session.sound().takeText();
                    if ((temp != null) && (temp.length() > 0)) {
                        message = temp;
                        super.session.sound().clearText();
                        messageExpiry = System.currentTimeMillis() + 2000;
                    }
                    if ((message != null) && (message.length() > 0)) {
                        selectFont(0);
                        applyFontStyle(0);
                        measureText(g, message, GameCanvas.screenWidth >> 1,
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

                    // The sound object is told it is inactive on every frame this screen draws.
                    if (super.session.sound() != null) {
                        super.session.sound().setActive(false);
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
                drawText(g, "-" + super.session.title() + "-",
                        GameCanvas.screenWidth >> 1, endY, Graphics.TOP | Graphics.HCENTER);
                int maxBlink;
                // The counter steps every 200 ms and stops at 1 for stage 0, or 2 otherwise.
                if (player.stage == 0) {
                    maxBlink = 1;
                } else {
                    maxBlink = 2;
                }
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

                if (super.session.sound() != null) {
                    super.session.sound().setActive(false);
                    return;
                }
                break;
            }

            case 207:
                super.session.paint(g);
                return;

            default:
                drawListScreen(g);
                break;
        }
    }

    /**
     * Slots 121 and up create sprite slot - 121 once, and a slot already loaded is left alone.
     * Slot 130 gets mode 32 and a 10-frame framebuffer except on screen 513. Lower slots replace
     * the logo image, and a failed load leaves background null, which paintLogo skips.
     */
    final void loadAsset(int slot) {
        if (slot >= 121) {
            int index = slot - 121;
            if (sprites[index] == null) {
                int flags = 0;
                if (slot == 130) {
                    flags = 32;
                }
                sprites[index] = Sprite.createSpriteWithMode(slot, flags);
                sprites[index].finishFrames();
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

    /**
     * Only sprite slots (121 and up) are released, and only if loaded. The logo image is
     * untouched.
     */
    final void releaseAsset(int index) {
        if (index >= 121) {
            index -= 121;
            if (sprites[index] != null) {
                sprites[index] = null;
                Sprite.releasePixels(index + 121);
            }
        }
    }

    /**
     * Frees every sprite slot and its pixels whether or not it was loaded, drops the logo, and
     * asks for garbage collection.
     */
    final void unloadAll() {
        background = null;
        for (int i = sprites.length - 1; i >= 0; i--) {
            sprites[i] = null;
            Sprite.releasePixels(i + 121);
        }
        System.gc();
    }

    private void paintSplash(Graphics g, boolean footer) {
        int extra;
        // On the exit splash with a purchase option, one font-3 line is kept free at the bottom
        // and the logo is centred above it.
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
            // The top and bottom footer lines join texts 0 and 1, and 2 and 3.
            drawText(g, GameCanvas.getText(0) + " " + GameCanvas.getText(1),
                    x, 0, Graphics.TOP | Graphics.HCENTER);
            int y = GameCanvas.screenHeight - extra;
            drawText(g, GameCanvas.getText(2) + GameCanvas.getText(3),
                    x, y, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    private static void paintLogo(Graphics g, int extra) {
        if (background != null) {
            g.drawImage(background,
                       (GameCanvas.screenWidth - background.getWidth()) >> 1,
                       (GameCanvas.screenHeight - extra - background.getHeight()) >> 1,
                       Graphics.TOP | Graphics.LEFT);
        }
    }


    /**
     * Draws a soft-key hint of the given pixel width, anchored by its bottom at screenHeight + 4.
     */
    private void drawHint(Graphics g, String text, int width, int hintId) {
        int left;
        // Hint 4 starts 2 pixels from the left edge. Any other hint uses its width to end 2 pixels
        // from the right edge.
        if (hintId == 4) {
            left = 2;
        } else {
            left = GameCanvas.screenWidth - width - 2;
        }
        drawText(g, text, left, GameCanvas.screenHeight + 4, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Reads the profile. Layout: header int 20408, savedLevel, soundOn, vibrationOn, menuTrack,
     * then a flag int that is positive when a career follows. It returns false on a missing
     * record, a different header or any read error, and true even when no career is stored.
     */
    private boolean loadProfile() {
        byte[] data;
        if ((data = readRecord("GH3BSP-profile")) == null) {
            return (false);
        }
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream stream = new DataInputStream(bais);
            int size;
            if ((size = stream.readInt()) != 20408) {
                return (false);
            }
            savedLevel = stream.readInt();
            soundOn = stream.readInt();
            // The saved sound setting takes effect at once.
            if (GameCanvas.soundEnabled) {
                GameCanvas.soundPlayer.setEnabled(soundOn != 0);
            }
            vibrationOn = stream.readInt();
            menuTrack = stream.readInt();
            if ((size = stream.readInt()) > 0) {
                player = new SessionState(this);
                player.readState(stream);
                // A career that reads back with valid 0 is discarded.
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

    /**
     * Writes the same layout that loadProfile reads, field for field, with 1 or 0 marking whether
     * a career follows. Any failure is swallowed and the old record stays.
     */
    final void saveProfile() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(baos);
            stream.writeInt(20408);
            stream.writeInt(savedLevel);
            stream.writeInt(soundOn);
            stream.writeInt(vibrationOn);
            stream.writeInt(menuTrack);
            if (player != null) {
                stream.writeInt(1);
                player.writeState(stream);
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

    /**
     * Stores data as record 1 of store name, creating the store if needed and overwriting record 1
     * once it exists. A null or empty name writes nothing and reports true.
     */
    public static boolean writeRecord(String name, byte[] data) {
        if ((name == null) || ("".equals(name))) {
            return (true);
        }
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }

            rs.closeRecordStore();
            return (true);
        } catch (Exception e) {
            // On failure the store is closed if it was opened. When the open itself failed, rs is
            // null and the inner catch absorbs the resulting exception.
            try {
                rs.closeRecordStore();
            } catch (Exception e2) {
            }
            return (false);
        }
    }

    /**
     * Returns record 1 of store name, or null when the store or record does not exist or cannot be
     * read.
     */
    public static byte[] readRecord(String name) {
        byte[] data = null;
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            data = rs.getRecord(1);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        return (data);
    }

    /**
     * Returns false when the store could not be deleted, for example when it does not exist.
     */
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
        // selectState holds the select action and backState the back action. pollInput and
        // buildMenu read them that way.
        selectState = selectAction;
        backState = backAction;
        setLabelIndexes(leftLabel, rightLabel);
    }

    /**
     * Clears every menu field and the message lines. The per-item arrays are allocated in state 1,
     * so this must not run before that.
     */
    private void reset() {
        pendingCode = -1;
        listTop = 0;
        entryCount = 0;
        changed = false;
        scrollOffset = 0;
        selectedIndex = -1;
        firstSelectable = -1;
        backState = 0;
        selectState = 0;
        // Every per-item array must hold at least 16 entries. selectedIndex -1 means nothing is
        // selected.
        for (int i = 0; i < 16; i++) {
            itemLabels[i] = null;
            itemHints[i] = null;
            itemFlags[i] = -1;
            itemValues[i] = -1;
            itemCounts[i] = 0;
        }
        messages.removeAllElements();
        System.gc();
    }

    public final void addItemByKey(int flags, int textId, int value) {
        addItem(flags, GameCanvas.getText(textId),
                value);
    }

    /**
     * Entries beyond 16 are ignored. The first entry whose flags have bit 0x200 becomes the
     * selection, which includes greyed 516 entries (0x204), so callers that must not start on a
     * greyed entry move the selection afterwards.
     */
    private void addItem(int flags, String label, int value) {
        if (entryCount < 16) {
            itemFlags[entryCount] = flags;
            itemLabels[entryCount] = label;
            itemValues[entryCount] = value;
            if ((flags & (0x200)) != 0) {
                if (firstSelectable < 0) {
                    firstSelectable = entryCount;
                    selectedIndex = entryCount;
                }
            }

            entryCount++;
        }
    }

    /**
     * Attaches to the most recently added entry, so it must follow its addItem call.
     */
    private void setHint(int textId) {
        int i = entryCount - 1;
        itemHints[i] = GameCanvas.getText(textId);
    }

    /**
     * Time cost in minutes for the last added entry. pollInput and state 1002 turn it into the
     * clock preview.
     */
    private void setCount(int value) {
        int i = entryCount - 1;
        itemCounts[i] = value;
    }

    private void setLocalizedTitle(int textId) {
        appendTitle(GameCanvas.getText(textId));
    }

    /**
     * Title text is taken only while no entries exist, so titles must be appended before
     * addItemByKey. It wraps at titleWidth in font 0.
     */
    private void appendTitle(String text) {
        if (entryCount > 0) {
            return;
        }
        wrapTarget = messages;
        wrapText(text, titleWidth, 0);
    }

    /**
     * Lays out a menu or a text page in the list area, restores a remembered selection and scrolls
     * so the selection is visible.
     */
    private void buildMenu() {
        // Screens 100 to 110 keep a remembered entry in savedSelections. It becomes the selection only if
        // that entry still exists (the menu may have lost items) and carries flag 0x200.
        if ((screen >= 100)
                && (screen <= 110)) {
            int i = savedSelections[screen - 100];
            if ((i >= 0) && (i < entryCount)
                    && ((itemFlags[i] & 0x200) != 0)) {
                selectedIndex = i;
            }
        }

        // In demo mode the main menu starts 10 px lower to leave room for the demo notice.
        int y = areaTop,
                h = areaHeight;
        if ((GameCanvas.demoMode)
                && (screen == 100)) {
            y += 10;
        }
        int itemSize,
                spaces;
        // Entries use itemHeight rows in the list area, and a text page uses defaultRowHeight
        // lines in the content area.
        if (entryCount > 0) {
            visibleCount = h / itemHeight;
            spaces = Math.min(entryCount, visibleCount);
            itemSize = itemHeight;
        } else {
            y = contentTop;
            h = contentHeight;
            visibleCount = contentHeight / defaultRowHeight;
            spaces = Math.min(messages.size(), visibleCount);
            itemSize = defaultRowHeight;
            textOverflows = (messages.size() > visibleCount);
        }

        h -= spaces * itemSize;
        // Leftover height is split into one more gap than there are rows, capped at half a row
        // rounded up. Example: area 73, rows of 12, 5 entries: visibleCount 6, leftover 13, rowGap
        // min(13 / 6, 6) = 2, and listTop moves down (13 - 8) >> 1 = 2.
        rowGap = Math.min(h / (spaces + 1), (itemSize + 1) >> 1);

        // centre the rows in the space left over
        listTop = y + ((h - rowGap * (spaces - 1)) >> 1);

        // Scrolls until the selected entry is inside the window.
        while (selectedIndex > (scrollOffset + visibleCount) - 1) {
            scrollOffset++;
        }
        // Menus without a select action update their labels for the selected entry straight away.
        if ((selectState == 0)
                && (entryCount > 0) && (selectedIndex >= 0)) {
            applySelection();
        }
    }

    private int getSelected() {
        return (selectedIndex);
    }

    /**
     * Menu and popup input for one tick: confirm and back turn into an action, then up and down
     * move the selection or scroll.
     */
    public final void pollInput() {
        int kmask,
                action = 0;
        int type = 512;
        // Menus are frozen while a finished session request waits to be delivered.
        if ((GameCanvas.connected)
                && (super.session.sound() != null)
                && super.session.sound().isDone()) {
            return;
        }
        // Confirmation pages accept only 0x20000 to confirm and 0x40000 to go back. Ordinary menus
        // accept the wider masks 0x21020 and 0x140000.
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
            if ((selectedIndex >= 0)) {
                // The selected entry's value becomes the action unless its type is 514. A value of
                // 0 or -1 falls back to the select action kept in selectState.
                type = itemFlags[selectedIndex];
                if (type != 514) {
                    action = itemValues[selectedIndex];
                }
            }
            if ((action == 0)
                    || (action == -1)) {
                type = 512;
                action = selectState;
            }
        } else if ((super.pressedKeys & nextKeys) != 0) {
            if (screen == 204) {
                if ((itemViews != null)
                        && (itemViews.length > 0)) {
                    for (int i = 0; i < itemViews.length; i++) {
                        action = backState;
                    }
                } else {
                    action = backState;
                }
            } else {
                action = backState;
            }
        }
        // Actions from 1000 up are map sub-states and force screen 501. Lower actions are screens
        // entered through changeState, which releases the current one.
        if (action > 0) {
            switch (type) {
                case 512:
                case 514: {
                    if (action >= 1000) {
                        screen = 501;
                        runState(action);
                        return;
                    }
                    changeState(action);
                }
                return;
                // A language entry loads that language, then goes to the menu's select action.
                case 518:
                    languageIndex = action - 1;
                    loadLanguage();
                    changeState(selectState);
                    return;
                case 1537:
                    switch (action) {
                        case 1:
                            // Sound toggle: the player is switched at once, repeat is told, and
                            // from the main menu the menu music restarts. The new value is saved.
                            soundOn ^= 1;
                            if (GameCanvas.soundEnabled) {
                                GameCanvas.soundPlayer.setEnabled(soundOn != 0);
                            }
                            setRepeatRequested(soundOn);
                            if ((returnState == 100)
                                    && (soundOn > 0)) {
                                musicStarted = false;
                                playMusic(menuTrack);
                            }

                            saveProfile();
                            break;
                        case 2:
                            // Vibration can only be toggled where the device supports it. Turning
                            // it on gives a 150-ms vibration as confirmation.
                            if (GameCanvas.vibrationEnabled) {
                                vibrationOn ^= 1;
                                saveProfile();
                                if (vibrationOn > 0) {
                                    display.vibrate(150);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Re-entering the same screen rebuilds the options list, so the on/off hints
                    // show the new values.
                    if (screen != 501) {
                        changeState(screen);
                    }
                    break;
                default: {
                }
                break;
            }
        }

        // Down is key mask 0x8100 and up is 0x2004, as in the picker and map code.
        boolean down = (super.pressedKeys & 0x8100) != 0;
        boolean up = (super.pressedKeys & 0x2004) != 0;
        if (entryCount > 0) {
            // Popup with text: up and down scroll the text, 0x10010 selects the left item, and
            // 0x4040 selects the right item unless it is greyed.
            if (textPending) {
                if (down) {
                    if (scrollOffset < (messages.size() - visibleCount)) {
                        scrollOffset++;
                    }
                } else if (up) {
                    if (scrollOffset > 0) {
                        scrollOffset--;
                    }
                } else {
                    if ((super.pressedKeys & 0x10010) != 0) {
                        selectedIndex = 0;
                        return;
                    }
                    if (((super.pressedKeys & 0x4040) != 0)
                            && (itemFlags[1] != 516)) {
                        selectedIndex = 1;
                        return;
                    }
                }
            } else {
                if (selectedIndex >= 0) {
                    boolean selectionMoved = false;
                    if (down) {
                        selectionMoved = moveSelection(1);
                    }
                    if (up) {
                        selectionMoved = moveSelection(-1);
                    }
                    if (selectionMoved) {
                        if (selectState == 0
                                || selectState == 4) {
                            applySelection();
                        }
                        // Moving onto an entry with a time cost previews it on the clock after the
                        // pending trip. A 120-minute entry gives actionArc -(120 * 360 / 960) =
                        // -45.
                        if (itemCounts[selectedIndex] > 0) {
                            pendingMinutes = itemCounts[selectedIndex];
                            actionArc =
                                    toRotationDegrees(
                                    (dayArc + travelArc), itemCounts[selectedIndex]);
                        }
                    }
                } else {
                    // With nothing selected, up and down scroll the rows, and scrollOffset stays
                    // within 0 and entryCount - visibleCount.
                    if ((down) && (scrollOffset < entryCount - visibleCount)) {
                        scrollOffset++;
                    }
                    if ((up) && (scrollOffset > 0)) {
                        scrollOffset--;
                    }
                }
            }
        } else if ((textPending)
                || (!messages.isEmpty())) {
            if ((down) && (scrollOffset < (messages.size() - visibleCount))) {
                scrollOffset++;
            }
            if ((up) && (scrollOffset > 0)) {
                scrollOffset--;
            }
        }
    }

    /**
     * Moves the selection by dir, skipping greyed (516) entries. Lists of more than two entries
     * wrap from end to start and back, and two or fewer stop at the ends. It returns false when no
     * other entry qualifies. Example: 3 entries, selection 2, dir 1 gives index 3, which wraps to
     * 0.
     */
    private boolean moveSelection(int dir) {
        int i = selectedIndex;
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
            if (i == selectedIndex) {
                return false;
            }
        } while (itemFlags[i] == 516);
        selectedIndex = i;
        // Keeps the new selection inside the visible window by moving scrollOffset just far
        // enough.
        if (selectedIndex > (scrollOffset + visibleCount) - 1) {
            scrollOffset = (selectedIndex - visibleCount) + 1;
        }
        if (selectedIndex < scrollOffset) {
            scrollOffset = selectedIndex;
        }
        return true;
    }

    /**
     * Sets the primary soft-key label for the selected entry: 7 for a toggle and 1 otherwise. A
     * language entry also previews that language's index in langIndex.
     */
    private void applySelection() {
        int type;
        if ((type = itemFlags[selectedIndex]) == 518) {
            GameCanvas.langIndex = ((byte) (itemValues[selectedIndex] - 1));
        } else if (type == 1537) {
            setPrimaryLabel(7);
            return;
        }
        setPrimaryLabel(1);
    }

    /**
     * Interpolates from start to target after ticks of duration with 10-bit fixed point, where
     * progress 0 to 1024 stands for 0 to 1. Example: 0 to 100, tick 5 of 10, mode 0 gives progress
     * 512 and the result 50. Mode bit 0x10 runs backwards. Low nibble 3 uses the curve, 2 the
     * curve mirrored, and 4 both halves joined at 512. duration must be positive because it
     * divides.
     */
    static int easeValue(int start, int target, int ticks, int duration, int mode) {
        int range = target - start;
        if (ticks < 0) {
            ticks = 0;
        }
        if (ticks > duration) {
            ticks = duration;
        }
        int progress = (ticks << 10) / duration;
        if ((mode & 0x10) > 0) {
            progress = 0x400 - progress;
        }
        switch (mode & 0xF) {
            case 3: {
                progress = curve(progress);
            }
            break;
            case 2: {
                progress = (0x400 - curve((0x400 - progress)));
            }
            break;
            case 4: {
                if (progress >= 0x200) {
                    progress = (0x200 + (curve(((progress - 0x200) << 1)) >> 1));
                } else {
                    progress = (0x200 - (curve(((0x200 - progress) << 1)) >> 1));
                }
            }
            default: {
            }
            break;
        }
        return (start + ((range * progress) >> 10));
    }

    // interpolates the 32-step lookup table
    static int curve(int progress) {
        int base = (progress >> 5);
        progress &= 0x1F;
        int value = curveTable[base];
        if (progress > 0) {
            value += (((curveTable[(base + 1)] - value) * progress) >> 5);
        }
        return (value);
    }

    /**
     * Frees all sprites, the map backdrop and the menu state before a new Scene or screen loads
     * its own.
     */
    private void releaseResources() {
        unloadAll();
        backdrop = null;
        reset();
        System.gc();
    }

    /**
     * Creates a fresh career for the chosen playerKind at stage 0, with an empty clock and the
     * cursor on node 0, and saves it at once.
     */
    final void startNewCareer() {
        if (player != null) {
            player.app = null;
            player = null;
        }
        player = new SessionState(this);
        player.init("xx", playerKind);
        // The first turn starts day 1 at 12:00.
        player.prepareTick();
        player.setStage(0);
        setLayoutPreset(player.stage);
        dayArc = 0;
        travelArc = 0;
        actionArc = 0;
        travelMinutes = 0;
        pendingMinutes = 0;
        selectedNode = 0;
        saveProfile();
    }

    /**
     * Empties the clock and pending times for a new day. The nonzero shift makes shiftMapBuffer
     * redraw the backdrop in full.
     */
    private void resetState() {
        dayArc = 0;
        travelArc = 0;
        actionArc = 0;
        travelMinutes = 0;
        pendingMinutes = 0;
        shiftMapBuffer(bufferCols + 1, 0);
    }

	// Enters the given UI state and builds its menu, dialog or follow-up state.
	final void runState(int state)
	{
        // currentState is set before anything runs, so nested runState calls and checkOpenHours
        // see the state that is being entered.
        currentState = state;
        textPending = false;
        switch (currentState)
        {
            // Idle map. A queued follow-up runs first, and its value picks sub-state or screen. A
            // queued 524 sets returnState to 1001, so leaving the schedule comes back here.
            case 1001:
                pendingSound = -1;
                if (pendingCommand != 0)
                {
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
                    pendingCommand = 0;
                    return;
                }
                else
                {
                    // The change deltas and the action preview are cleared each time the map goes
                    // idle.
                    actionArc = 0;
                    bonusHp = 0;
                    ratingChange = 0;
                    demandChange = 0;
                    incomeChange = 0;
                    priceChange = 0;
                    // A pending review shows message 1065 once and holds the map. holdFlag makes
                    // shiftMapBuffer black out the tiles and mark nodes.
                    if (player.reviewFlag)
                    {
                        runState(1065);
                        player.holdFlag = true;
                        player.reviewFlag = false;
                        shiftMapBuffer(bufferCols + 1, 0);
                        return;
                    }
                    picksDone = false;
                    // Once the day-over message has been read, the next day is prepared: advanceTurn
                    // then runs the day's economy and starts the clock at 8:00.
                    if (player.showWeek)
                    {
                        player.showWeek = false;
                        player.prepareTick();
                        resetState();
                    }
                    // advanceTurn reports a message or event by returning true, and 1060 then
                    // shows it and resumes state 1001.
                    if (player.advanceTurn())
                    {
                        resumeState = 1001;
                        runState(1060);
                        return;
                    }
                    // Every setLastEvent here follows the same pattern: on error, resumeState
                    // records the state to re-enter and 1060 reports the error.
                    player.setLastEvent(17);
                    if (player.advanceTurn())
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
                    // Label 8 on the right is the one update checks to open the pause menu from
                    // the map.
                    this.setLabelIndexes(1, 8);
                    // The demo ends once the career reaches day 2.
                    if ((demoMode) && (player.dayIndex >= 2))
                    {
                        changeState(80);
                        return;
                    }
                }
                break;
            // Overview board: a 3x3 grid where each cell covers 4 x 4 map tiles (172 px), which is
            // why the tile index is shifted right by 2.
            case 1003:
                reset();
                loadAsset(136);
                this.setLabelIndexes(1, 9);
                loadAsset(145);
                // Precedence makes this (viewCol + (cursorScreenX - viewOffsetX) / 43) >> 2, not
                // viewCol plus a shifted term. With viewCol 4, cursorScreenX 100 and viewOffsetX
                // 14 it gives (4 + 2) >> 2 = 1. The division truncates toward zero, so a negative
                // offset rounds up.
                boardCol = viewCol + (cursorScreenX - viewOffsetX) / 43 >> 2;
                // The reset to 0 tests viewCol, not the computed boardCol.
                if (viewCol < 0)
                {
                    boardCol = 0;
                }
                // Same grouping as boardCol; the row gets only an upper bound of 2.
                boardRow = viewRow + (cursorScreenY - viewOffsetY) / 43 >> 2;
                if (boardRow > 2)
                {
                    boardRow = 2;
                } 
                break;
            // Action menu for the selected node. Items depend on the node kind's group (kind &
            // 240), and every node adds the two common items at the end.
            case 1002:
            {
                int nodeId = nodeTable[selectedNode][0];
                int nodeKind = levelTable[nodeId][2];
                // While the map is held, only the equip confirmation (1066) or its refusal (1067)
                // is offered.
                if (player.holdFlag)
                {
                    if (((nodeKind & 240) == 16) && ((nodeKind == 20) || (player.isEquipped(selectedNode))))
                    {
                        runState(1066);
                        return;
                    }
                    runState(1067);
                    return;
                }
                else
                {
                    // Scrolls so that the node's centre lands colWidth px from the left edge,
                    // leaving the rest of the screen for the popup. Example: width 240 gives
                    // colWidth 48, and the node centre appears at x 48.
                    int colWidth = screenWidth / 5;
                    int popupX = nodeCenterX(selectedNode) + (levelTable[nodeId][0] >> 1) - colWidth + (screenWidth >> 1);
                    int popupY = nodeCenterY(selectedNode) + (levelTable[nodeId][1] >> 1);
                    // cursorScreenX and cursorScreenY keep the column width and half the screen height
                    // here. States 1003 and 1087 read them back to compute boardCol and
                    // boardRow.
                    cursorScreenX = colWidth;
                    cursorScreenY = screenHeight >> 1;
                    scrollViewTo(popupX, popupY);
                    open(null, 1, 3, 0, 1001);
                    switch (nodeKind & 240)
                    {
                        case 16:
                            if (nodeKind != 20)
                            {
                                // The first argument becomes 516 instead of 512 wherever the shown
                                // condition fails: ownership here, the day not over, a positive
                                // price, or the canEnterNode result.
                                addItemByKey((selectedNode == 0)?516:512, player.isEquipped(selectedNode)?208:207, 1019);
                                setCount(120);
                                // The second item (1010, 180 minutes) can be chosen only on an
                                // equipped node. Node 0 cannot use the first item at all.
                                addItemByKey(player.isEquipped(selectedNode)?512:516, 161, 1010);
                                setCount(180);
                            } 
                            break;
                        case 32:
                            addItemByKey(512, 209, 515);
                            setCount(30);
                            break;
                        case 48:
                        {
                            // activityMode is set to 5 only for group 48.
                            activityMode = 5;
                            int extra = 512;
                            // Nodes with a requirement: when canEnterNode passes, the requirement
                            // item 1026 is greyed and the main item stays active. When it fails,
                            // 1026 becomes the only live choice and the main item is greyed.
                            if (nodeTable[selectedNode][2] > -1)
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
                            if (nodeTable[selectedNode][2] > -1)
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
                            if (nodeTable[selectedNode][2] > -1)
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
                            // Kind 81 offers 1047 (240 minutes). Kind 82 offers 1041 (90 minutes),
                            // labelled 215 when this node is the selected slot and 68 otherwise.
                            if (nodeKind == 81)
                            {
                                addItemByKey(extra, 214, 1047);
                                setCount(240);
                            }
                            else if (nodeKind == 82)
                            {
                                addItemByKey(extra, player.getSelectedSlot() == selectedNode?215:68, 1041);
                                setCount(90);
                            } 
                            break;
                        }
                        case 96:
                            // Paying debt is greyed when there is no debt.
                            addItemByKey((0 >= player.debt)?516:512, 216, 1031);
                            setCount(30);
                            break;
                        default:
                    } 
                    // The two common items are greyed once the level is done.
                    addItemByKey((player.levelDone)?516:512, 217, 1011);
                    setCount(60);
                    addItemByKey((player.levelDone)?516:512, 218, 1014);
                    setCount(120);
                    onTick(); 
                    // selectedIndex is placed one below entryCount before moveSelection(1) steps
                    // forward. The count at itemCounts[selectedIndex] then becomes pendingMinutes
                    // and drives actionArc.
                    selectedIndex = entryCount - 1;
                    moveSelection(1);
                    pendingMinutes = itemCounts[selectedIndex];
                    actionArc = toRotationDegrees(dayArc + travelArc, itemCounts[selectedIndex]);
                    return;
                } 
            }
            case 1010:
                // Sets event 1 and checks for an interrupting message, then opens a picker of one
                // member with a column-0 value, resuming at screen 510.
                player.setLastEvent(1);
                pendingSound = -1;
                if (player.advanceTurn())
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
                player.setLastEvent(3);
                pendingSound = -1;
                if (player.advanceTurn())
                {
                    resumeState = 1011;
                    runState(1060);
                    return;
                }
                else
                {
                    // With no funds the popup only explains why. Otherwise a yes/no leads to
                    // screen 511 or back to the action menu.
                    if (player.funds <= 0)
                    {
                        open(null, 0, 3, 0, 1002);
                        startText(getText(219), -1);
                        return;
                    }
                    open(null, 1, 3, 0, 1002);
                    showText(getText(220), -1);
                    addItemByKey(512, 18, 511);
                    addItemByKey(512, 19, 1002);
                    onTick();
                    return;
                } 
            case 1014:
                player.setLastEvent(2);
                pendingSound = -1;
                if (player.advanceTurn())
                {
                    resumeState = 1014;
                    runState(1060);
                    return;
                }
                else
                {
                    // No fee for this activity. activityMode 1 makes screen 513 keep a level
                    // snapshot, and the picker takes one member with a column-1 value.
                    cost = 0;
                    activityMode = 1;
                    enterLevel(1, 1, 513);
                    return;
                } 
            case 1019:
            {
                // An equipped node offers to undo the equip for half its column-3 value (5000
                // shows 2500). Node 0 returns without opening anything, so the action menu stays.
                if (player.isEquipped(selectedNode))
                {
                    if (selectedNode == 0)
                    {
                        return;
                    }
                    int halfCost = nodeTable[selectedNode][3] >> 1;
                    open(null, 1, 3, 0, 1002);
                    showText(new StringBuffer().append(getText(221)).append(formatAmount(halfCost, 0)).append(getText(222)).toString(), -1);
                    addItemByKey(512, 18, 1020);
                    addItemByKey(512, 19, 1002);
                    onTick();
                    return;
                }
                else
                {
                    int fullCost = nodeTable[selectedNode][3];
                    // Unequipped: the full column-3 price must be covered by funds. Otherwise a
                    // message in style 2 explains.
                    if (player.funds < fullCost)
                    {
                        open(null, 0, 3, 0, 1002);
                        startText(new StringBuffer().append(getText(225)).append(formatAmount(fullCost, 0)).append(getText(226)).toString(), 2);
                        return;
                    }
                    open(null, 1, 3, 0, 1002);
                    showText(new StringBuffer().append(getText(223)).append(formatAmount(fullCost, 0)).append(getText(224)).toString(), -1);
                    addItemByKey(512, 18, 1020);
                    addItemByKey(512, 19, 1002);
                    onTick();
                    return;
                } 
            }
            // Confirmed: the turn is charged first. A trip pending from another node plays effect
            // 7 and re-enters 1020.
            case 1020:
                commitTurn();
                if (actionFailed)
                {
                    resumeState = currentState;
                    effectState[0] = 7;
                    runState(1087);
                    return;
                }
                else
                {
                    player.toggleEquipped(selectedNode);
                    runState(1001);
                    return;
                } 
            case 1026:
            {
                commitTurn();
                if (actionFailed)
                {
                    resumeState = currentState;
                    effectState[0] = 7;
                    runState(1087);
                    return;
                }
                else
                {
                    // Requirement check for the selected node. Each missing amount is added as a
                    // line, and nothing missing goes straight to the member check 1027.
                    player.setLastEvent(13);
                    int needIndex;
                    if ((needIndex = nodeTable[selectedNode][2]) > -1)
                    {
                        // A requirementTable row holds requirements in this order: index 0 strength, 1
                        // intellect, 2 endurance, 3 the slot count used by 1027. Each shortfall
                        // line starts with a newline and the missing amount.
                        short[] need = requirementTable[needIndex];
                        String missing = "";
                        // Lines are added for columns 0, 2 and 1 in that order. need 5 against
                        // tier 3 adds "\n" + 2 + text 249.
                        if (need[0] > player.getPriceTier())
                        {
                            missing = new StringBuffer().append(missing).append("\n").append(need[0] - player.getPriceTier()).append(getText(249)).toString();
                        } 
                        if (need[2] > player.getDemandTier())
                        {
                            missing = new StringBuffer().append(missing).append("\n").append(need[2] - player.getDemandTier()).append(getText(250)).toString();
                        } 
                        if (need[1] > player.getRatingTier())
                        {
                            missing = new StringBuffer().append(missing).append("\n").append(need[1] - player.getRatingTier()).append(getText(251)).toString();
                        } 
                        int nodeKind;
                        // Group 48 also needs funds of costTable[column 3 - 7].
                        if (((nodeKind = levelTable[nodeTable[selectedNode][0]][2]) & 240) == 48)
                        {
                            int tierIndex = nodeTable[selectedNode][3] - 7;
                            int tierCost = costTable[tierIndex];
                            if (player.funds < tierCost)
                            {
                                missing = new StringBuffer().append(missing).append(getText(257)).append(formatAmount(tierCost, 0)).toString();
                            } 
                        } 
                        // With no shortfall the string is still empty, so the member check 1027
                        // runs directly.
                        if (missing.length() < 3)
                        {
                            runState(1027);
                            return;
                        }
                        String text = new StringBuffer().append(getText(248)).append(missing).toString();
                        // Label 17 with confirm to 1027, so after reading the shortfalls the
                        // member check still runs.
                        open(null, 17, 0, 1027, 0);
                        int style = 2;
                        if ((nodeKind & 240) == 48)
                        {
                            style = 5;
                        } 
                        startText(text, style);
                        return;
                    } 
                } 
                break;
            }
            case 1027:
            {
                int needIndex;
                if ((needIndex = nodeTable[selectedNode][2]) > -1)
                {
                    short[] need = requirementTable[needIndex];
                    int tier = nodeTable[selectedNode][3] - 7;
                    String label = null;
                    int count = 0;
                    short required;
                    // Counts members whose column 1 is above tier (column 3 - 7). need[3] 3 with
                    // two such members leaves 1 missing, which gives the singular text 254 with
                    // tier + 1.
                    if ((required = need[3]) > 0)
                    {
                        for (int slot = 0; slot < 5; slot++)
                        {
                            if (player.stats[slot][1] > tier)
                            {
                                count++;
                            } 
                        } 
                        int remaining;
                        if ((remaining = required - count) > 0)
                        {
                            String prefix = new StringBuffer().append(getText(252)).append(remaining).toString();
                            // For language code de-DE the wording uses text 450 + tier instead of
                            // a number.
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
                    // No members missing: back to the idle map.
                    if (label == null)
                    {
                        runState(1001);
                        return;
                    }
                    open(null, 17, 0, 1001, 0);
                    int style = 2;
                    int nodeId = nodeTable[selectedNode][0];
                    int nodeKind;
                    if (((nodeKind = levelTable[nodeId][2]) & 240) == 48)
                    {
                        style = 5;
                    }
                    startText(label, style);
                    return;
                } 
                break;
            }
            case 1031:
                player.setLastEvent(16);
                pendingSound = -1;
                if (player.advanceTurn())
                {
                    resumeState = 1031;
                    runState(1060);
                    return;
                }
                else
                {
                    // Paying is offered only when funds cover the whole debt.
                    if (player.funds >= player.debt)
                    {
                        open(null, 1, 3, 0, 1002);
                        showText(new StringBuffer().append(getText(258)).append(formatAmount(player.debt, 0)).toString(), 4);
                        addItemByKey(512, 18, 1032);
                        addItemByKey(512, 19, 1001);
                        onTick();
                        return;
                    }
                    open(null, 0, 3, 0, 1002);
                    startText(getText(219), 4);
                    return;
                } 
            case 1032:
                // The debt is paid before commitTurn. If a trip must be animated first,
                // resumeState is 1001 rather than 1032, so the debt is not paid twice.
                player.payDebt();
                commitTurn();
                if (actionFailed)
                {
                    resumeState = 1001;
                    effectState[0] = 7;
                    runState(1087);
                    return;
                }
                else
                {
                    runState(1001);
                    return;
                } 
            case 1037:
                player.setLastEvent(5);
                pendingSound = -1;
                if (player.advanceTurn())
                {
                    resumeState = 1037;
                    runState(1060);
                    return;
                }
                else
                {
                    // A closed venue detours through 1075. Otherwise a picker takes one member
                    // with a column-1 value and resumes at screen 514.
                    if (checkOpenHours())
                    {
                        return;
                    }
                    enterLevel(1, 1, 514);
                    return;
                } 
            case 1041:
                player.setLastEvent(6);
                pendingSound = -1;
                if (player.advanceTurn())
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
                        effectState[0] = 7;
                        runState(1087);
                        return;
                    }
                    else if (player.linkMode)
                    {
                        if (player.focusSlot != selectedNode)
                        {
                            open(null, 17, 0, 1001, 0);
                            startText(getText(236), 1);
                            return;
                        }
                        if (player.linkTarget == 0)
                        {
                            open(null, 17, 0, 1001, 0);
                            startText(getText(237), 1);
                            return;
                        }
                        if (player.linkTarget < 0)
                        {
                            player.linkMode = false;
                            player.focusSlot = -1;
                            player.setLastEvent(6);
                            player.lastCount = 3;
                            open(null, 17, 0, 1001, 0);
                            startText(getText(player.linkTarget == -1 ? 234 : 235), 1);
                            player.linkTarget = 0;
                            return;
                        }
                        player.linkMode = false;
                        open(null, 1, 0, 0, 0);
                        showText(new StringBuffer().append(getText(238)).append(player.linkTarget).append(getText(player.linkTarget > 1 ? 239 : 240)).toString(), 1);
                        addItemByKey(512, 18, 1055);
                        addItemByKey(512, 19, 1056);
                        onTick();
                        return;
                    }
                    else
                    {
                        // At the selected slot: any member with a column-3 value goes on to 1044,
                        // else message 241.
                        if (player.getSelectedSlot() == selectedNode)
                        {
                            int found = 0;
                            for (int slot = 0; slot < 5; slot++)
                            {
                                if (player.stats[slot][3] > 0)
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
                            open(null, 17, 0, 1001, 0);
                            startText(getText(241), 1);
                            return;
                        } 
                        // With no slot: a member with a column-2 value lets the player start the
                        // link via 1042, else message 243.
                        if (player.getSelectedSlot() == -1)
                        {
                            int found = 0;
                            for (int slot = 0; slot < 5; slot++)
                            {
                                if (player.stats[slot][2] > 0)
                                {
                                    found = 1;
                                    break;
                                } 
                            } 
                            if (found != 0)
                            {
                                open(null, 6, 0, 1042, 0);
                                startText(getText(242), 1);
                                return;
                            }
                            open(null, 17, 0, 1001, 0);
                            startText(getText(243), 1);
                            return;
                        } 
                        open(null, 17, 0, 1001, 0);
                        startText(getText(236), 1);
                        return;
                    } 
                } 
            case 1042:
                // Picker for one member with a column-2 value. 1043 handles the pick.
                enterLevel(2, 1, 1043);
                return;
            case 1043:
            {
                player.setLastEvent(6);
                int slot = choice[0];
                int msgId;
                // The picked member's column 2 must reach tier + 1. Column 3 of 9 gives tier index
                // 2, so it needs 3. On success that value is used up and the link starts at this
                // node.
                if (player.stats[slot][2] >= nodeTable[selectedNode][3] - 7 + 1)
                {
                    msgId = 245;
                    player.lastCount = 1;
                    player.linkMode = true;
                    player.focusSlot = selectedNode;
                    player.linkTarget = 0;
                    player.stats[slot][2] = 0;
                }
                else
                {
                    msgId = 244;
                    player.lastCount = 0;
                } 
                open(null, 17, 0, 1001, 0);
                startText(getText(msgId), 1);
                return;
            }
            case 1044:
                // Confirm opens a picker of one member with a column-3 value, then 1046 closes the
                // item and plays effect 1.
                open(null, 6, 0, 1045, 0);
                startText(getText(247), 1);
                return;
            case 1045:
                enterLevel(3, 1, 1046);
                return;
            case 1046:
                player.closeItem();
                effectState[0] = 1;
                runState(1087);
                return;
            case 1047:
            {
                player.setLastEvent(10);
                pendingSound = -1;
                if (player.advanceTurn())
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
                    // Two items with text in style 3: 1050 always, and 1049 only with a selected
                    // slot.
                    open(null, 1, 3, 0, 1002);
                    showText(getText(227), 3);
                    addItemByKey(512, 228, 1050);
                    // A getSelectedSlot() result of 0 also leaves this item at 516, as does -1.
                    addItemByKey((player.getSelectedSlot() > 0)?512:516, 229, 1049);
                    onTick();
                    // Starting from -1, moveSelection(1) lands on the first item that is not
                    // greyed.
                    selectedIndex = -1;
                    moveSelection(1);
                    return;
                }
            }
            case 1049:
            {
                int costAmount;
                // Price is 2000 per tier step: column 3 of 8 gives 2000 * 2 = 4000. Not enough
                // funds shows message 219 instead.
                if ((costAmount = 2000 * (nodeTable[selectedNode][3] - 7 + 1)) > player.funds)
                {
                    open(null, 0, 3, 0, 1002);
                    startText(getText(219), 3);
                    return;
                }
                String text = new StringBuffer().append(getText(232)).append(formatAmount(costAmount, 0)).append(getText(233)).toString();
                open(null, 1, 3, 0, 1002);
                showText(text, 3);
                addItemByKey(512, 18, 1051);
                addItemByKey(512, 19, 1002);
                onTick();
                return;
            }
            case 1050:
            {
                int costAmount;
                // Same check at 1000 per tier step. Here the message's confirm returns to the idle
                // map.
                if ((costAmount = 1000 * (nodeTable[selectedNode][3] - 7 + 1)) > player.funds)
                {
                    open(null, 17, 0, 1001, 0);
                    startText(getText(219), 3);
                    return;
                }
                String text = new StringBuffer().append(getText(230)).append(formatAmount(costAmount, 0)).append(getText(231)).toString();
                open(null, 1, 3, 0, 1002);
                showText(text, 3);
                addItemByKey(512, 18, 1052);
                addItemByKey(512, 19, 1002);
                onTick();
                return;
            }
            case 1051:
                // Both offers pick one member from column 1, then 1053 or 1054 applies the result.
                enterLevel(1, 1, 1053);
                return;
            case 1052:
                enterLevel(1, 1, 1054);
                return;
            case 1053:
            case 1054:
            {
                commitTurn();
                if (actionFailed)
                {
                    resumeState = currentState;
                    effectState[0] = 7;
                    runState(1087);
                    return;
                }
                else
                {
                    // After the turn is charged, 1054 applies applyLeftover and plays effect 3,
                    // and 1053 applies applyHalfLoss and plays effect 4. Both use column 3 and the
                    // picked member.
                    int amount = nodeTable[selectedNode][3];
                    if (currentState == 1054)
                    {
                        player.applyLeftover(choice[0], amount);
                        effectState[0] = 3;
                    }
                    else
                    {
                        player.applyHalfLoss(choice[0], amount);
                        effectState[0] = 4;
                    } 
                    runState(1087);
                    return;
                } 
            }
            case 1055:
                // Accepting the link shows text 246. Its confirm plays effect 2.
                player.setLastEvent(6);
                player.lastCount = 5;
                effectState[0] = 2;
                open(null, 17, 0, 1087, 0);
                startText(getText(246), 1);
                return;
            case 1056:
                // Declining clears the focus and returns to the idle map.
                player.setLastEvent(6);
                player.lastCount = 4;
                player.focusSlot = -1;
                runState(1001);
                return;
            case 1060:
                // Error code 6 skips the alert, sets changeTicks to 60 and goes to 1085. Code 4
                // offers 1061, which clears the error and re-runs resumeState, so the action is
                // charged again.
                if (player.resultCode == 6)
                {
                    changeTicks = 60;
                    runState(1085);
                    return;
                }
                if (player.resultCode == 4)
                {
                    // Code 4 shows labels 4 and 5 with back going to 1061. Every other code offers
                    // one confirm that resumes the interrupted state.
                    open(null, 4, 5, resumeState, 1061);
                }
                else
                {
                    open(null, 6, 0, resumeState, 0);
                } 
                // The sound the script set with its message (reset to -1 before every turn).
                if (pendingSound >= 0 && GameCanvas.soundEnabled)
                {
                    GameCanvas.soundPlayer.play(pendingSound, false);
                }
                // The message text comes from the player's last event.
                startText(player.getMessage(), -1);
                return;
            case 1061:
                // Clears the event flags before re-running the interrupted state.
                player.resetEventFlags();
                runState(resumeState);
                return;
            case 1065:
                // Review notice. Its confirm returns to the idle map, and runState(1001) has
                // already set holdFlag.
                open(null, 17, 0, 1001, 0);
                startText(getText(259), -1);
                return;
            case 1066:
            {
                String text = getText(261);
                if (levelTable[nodeTable[selectedNode][0]][2] == 20)
                {
                    // For kind 20 the quoted total is column 3 times player.getPriceTier(). 1068
                    // deducts the same product, so both places must stay in step.
                    int total = nodeTable[selectedNode][3] * player.getPriceTier();
                    if (player.funds < total)
                    {
                        open(null, 0, 3, 0, 1001);
                        startText(getText(262), 4);
                        return;
                    }
                    text = new StringBuffer().append(text).append(getText(263)).append(formatAmount(total, 0)).append(getText(264)).toString();
                } 
                // Confirm leads to 1068, decline returns to the idle map.
                open(null, 1, 3, 0, 1001);
                showText(text, -1);
                addItemByKey(512, 18, 1068);
                addItemByKey(512, 19, 1001);
                onTick();
                return;
            }
            case 1067:
                // Refusal text in style 4, returning to the idle map.
                open(null, 17, 0, 1001, 0);
                startText(getText(260), 4);
                return;
            case 1068:
            {
                if (levelTable[nodeTable[selectedNode][0]][2] == 20)
                {
                    player.addFunds(-nodeTable[selectedNode][3] * player.getPriceTier());
                }
                String text = null;
                // The debt is settled before the message is chosen, so the 265 text shows what
                // remains afterwards.
                player.settleDebt();
                // Past stage 3 the recruit count is recomputed. Focus moves to the first node
                // whose column 0 is 4 with cellX below mapRightLimit and cellY above mapTopLimit; if none
                // matches, selectedNode is kept. gained is the difference, worded as plural
                // above 1.
                if (player.stage > 3)
                {
                    int oldRecruits = (int)player.activeStageCount;
                    player.recalcStats();
                    for (int idx = 0; idx < nodeTable.length; idx++)
                    {
                        if ((nodeTable[idx][0] == 4) && (cellX[idx] < mapRightLimit) && (cellY[idx] > mapTopLimit))
                        {
                            selectedNode = idx;
                            break;
                        } 
                    } 
                    int gained = (int)player.activeStageCount - oldRecruits;
                    text = new StringBuffer().append(getText(267)).append(gained).append(gained > 1 ? getText(268) : getText(269)).toString();
                }
                else if (player.debt > 0)
                {
                    text = new StringBuffer().append(getText(265)).append(formatAmount(player.debt, 0)).append(getText(266)).toString();
                } 
                // holdFlag is held only while centerOnFocus runs and is released right after.
                player.holdFlag = true;
                centerOnFocus();
                actionFailed = false;
                player.holdFlag = false;
                // Effect 6 plays, now or after the message, with a 4000-unit delay set by
                // runState(1087).
                effectState[0] = 6;
                if (text != null)
                {
                    open(null, 17, 0, 1087, 0);
                    startText(text, 4);
                    return;
                }
                runState(1087);
                return;
            }
            case 1071:
            {
                player.setLastEvent(4);
                pendingSound = -1;
                if (player.advanceTurn())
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
                    // Tier index is column 3 - 7, the same index used for costTable and
                    // canEnterNode.
                    int levelIdx = nodeTable[selectedNode][3] - 7;
                    cost = costTable[levelIdx];
                    // The cost is waived on the picked node once vars[0] reaches 6. enterLevel
                    // receives tier index + 1.
                    if ((player.pickedId == selectedNode) && (player.vars[0] >= 6))
                    {
                        cost = 0;
                    } 
                    enterLevel(1, levelIdx + 1, 513);
                    return;
                } 
            }
            case 1075:
            {
                // Venue hours from the node type: [3] opens and [4] closes.
                int nodeId = nodeTable[selectedNode][0];
                int needHours = levelTable[nodeId][3];
                int hoursNow;
                // Pending travelMinutes count toward the clock, and integer division drops the
                // remainder. Hours 7, minutes 50 and travelMinutes 20 give 8.
                if ((hoursNow = (player.minutes + travelMinutes) / 60 + player.hours) < needHours)
                {
                    open(null, 1, 3, 0, 1001);
                    showText(new StringBuffer().append(getText(270)).append(needHours).append(getText(271)).toString(), -1);
                    addItemByKey(512, 18, 1076);
                    addItemByKey(512, 19, 1001);
                    onTick();
                    return;
                }
                int closeHour = levelTable[nodeId][4];
                open(null, 17, 0, 1001, 0);
                // A close hour of 24 shows as "00", so opening hour 10 gives "10:00-00:00" after
                // text 272.
                startText(new StringBuffer().append(getText(272)).append(needHours).append(":00-").append(closeHour < 24?new StringBuffer().append("").append(closeHour).toString():"00").append(":00").toString(), -1);
                return;
            }
            case 1076:
            {
                int nodeId = nodeTable[selectedNode][0];
                int needHours = levelTable[nodeId][3];
                // Minutes left until needHours:00, minus the travelMinutes already pending.
                // With hours 7, minutes 50, travelMinutes 0 and needHours 9 this is 10 + 60 = 70.
                // addTime then adds overflow + travelMinutes, the full gap, before both offsets are
                // cleared.
                int overflow = 60 - player.minutes + 60 * (needHours - player.hours - 1) - travelMinutes;
                // The pending trip is merged into the dial before the wait is added.
                dayArc += travelArc;
                dayArc += toRotationDegrees(dayArc, overflow);
                player.addTime(overflow + travelMinutes);
                travelMinutes = 0;
                travelArc = 0;
                centerOnFocus();
                // 515 is a screen and must be entered with changeState, while the other callers
                // are sub-states.
                if (resumeState == 515)
                {
                    changeState(515);
                    return;
                }
                runState(resumeState);
                return;
            }
            case 1080:
                // Debt notice, continuing to the stats panel.
                open(null, 17, 0, 1085, 0);
                startText(new StringBuffer().append(getText(273)).append(formatAmount(player.debt, 0)).append(getText(274)).toString(), -1);
                return;
            case 1083:
            {
                int ratingNow;
                int msgId;
                // lastCount banding: under 20 shows text 379, under 40 378, under 60 377, under 80
                // 376, else 375.
                if ((ratingNow = player.lastCount) < 20)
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
                open(null, 17, 0, 1085, 0);
                startText(getText(msgId), -1);
                return;
            }
            case 1085:
                // Stats panel drawn by drawMap. Its confirm returns to the idle map, and update
                // also leaves on key mask 1024.
                open(null, 17, 0, 1001, 0);
                return;
            // The result screen is keyed by effectState[0]. 1 follows completeTask, 2 comes from
            // 1055, 3 follows improveSlot, 4 follows upgradeSlot, 6 comes from 1068 and 7 marks a
            // failed commitTurn. 8 and 9 are handled here but not set in this method.
            case 1087:
                reset();
                // Labels 26 and 0. effectState[1] restarts at 0 for every effect.
                this.setLabelIndexes(26, 0);
                effectState[1] = 0;
                // Only code 6 sets effectState[2] to -1 and calls setDelay(4000); every other code
                // leaves effectState[2] at 0.
                if (effectState[0] == 6)
                {
                    effectState[2] = -1;
                    setDelay(4000);
                }
                else
                {
                    effectState[2] = 0;
                } 
                if (effectState[0] == 8)
                {
                    // The shaking effect needs its two sprites. Both are freed when it ends or is
                    // skipped.
                    activeDialog = MenuScreen.loadSprite(57);
                    buttonCancel = Sprite.createSpriteWithMode(59, 32);
                    buttonCancel.finishFrames();
                } 
                if (effectState[0] == 9)
                {
                    loadAsset(136);
                    loadAsset(145);
                    boardCol = viewCol + (cursorScreenX - viewOffsetX) / 43 >> 2;
                    boardRow = viewRow + (cursorScreenY - viewOffsetY) / 43 >> 2;
                } 
                onTick();
                return;
            default:
                break;
        } 
    } 

   /**
    * Opens the member picker on column level. count is how many members must be picked (0 for view
    * only), and resumeArg is where to go once enough are picked. pickLimit and pickColumn are set
    * before moveCursor runs, because it reads them.
    */
   private void enterLevel(int level, int count, int resumeArg) {
      this.pickColumn = level;
      // Clamped to 5 because stats is walked over five slots.
      if (count > 5) {
         count = 5;
      }

      if (connected) {
         this.player.storeStats();
      }

      this.pickLimit = count;
      pickCount = 0;
      this.pickRow = -1;
      this.firstShownRow = 0;
      this.moveCursor(1);
      this.picksDone = false;
      this.hasSourceOptions = false;
      if (count == 0) {
         // View only: back returns to map menu 103, and the range covers all five rows.
         this.backState = 103;
         this.setLabelIndexes(0, 3);
         this.firstPickable = 0;
         this.lastPickable = 4;
         if (connected) {
            // pickRow was just set to -1, so this always asks for scratch -1.
            this.sourceOptions = this.player.buildChain(this.pickRow);
            if (this.sourceOptions != null) {
               this.setLabelIndexes(7, 3);
               this.hasSourceOptions = true;
            }
         }
      } else {
         this.firstPickable = -1;
         this.lastPickable = -1;

         // firstPickable becomes the first slot with a level in this column, and lastPickable the last.
         // Each stays -1 when there are no such slots, and lastPickable also stays -1 when there is
         // only one.
         for (int slot = 0; slot < 5; slot++) {
            if (this.player.stats[slot][this.pickColumn] > 0) {
               if (this.firstPickable == -1) {
                  this.firstPickable = slot;
               } else {
                  this.lastPickable = slot;
               }
            }
         }

         // Picking puts the map into sub-state 1021, so update calls handleInput and render draws
         // the picker. Back returns to the node's action menu.
         currentState = 1021;
         resumeState = resumeArg;
         this.backState = 1002;
         this.setLabelIndexes(1, 3);
      }
   }

   /**
    * Returns true when nothing is selected, at the deal's node, or when the node has no requirement
    * (index -1).
    */
   private boolean canEnterNode() {
      if (selectedNode > -1) {
         if (selectedNode == this.player.focusSlot) {
            return true;
         }

         int reqIndex;
         if ((reqIndex = nodeTable[selectedNode][2]) > -1) {
            short[] requirement = requirementTable[reqIndex];
            // The picked node with vars[0] >= 6 skips the three stat minimums. The member
            // count check below still applies to it.
            if (this.player.pickedId == selectedNode && this.player.vars[0] >= 6
                  || requirement[0] <= this.player.getPriceTier() && requirement[2] <= this.player.getDemandTier()
                  && requirement[1] <= this.player.getRatingTier()) {
               // Same tier index as state 1027 and costTable.
               int tier = nodeTable[selectedNode][3] - 7;
               if (requirement[3] > 0) {
                  int qualified = 0;

                  for (int member = 0; member < 5; member++) {
                     if (this.player.stats[member][1] > tier) {
                        qualified++;
                     }
                  }

                  if (qualified < requirement[3]) {
                     return false;
                  }
               }

               int kind = nodeTable[selectedNode][0];
               int entryCost;
               // The check applies only when the kind's value has 0x30 in its upper four bits and
               // the tier has a positive entryCost. The picked node with vars[0] >= 6 is exempt
               // from the fund check.
               if (((kind = levelTable[kind][2]) & 240) == 48 && (entryCost = costTable[tier]) > 0 && this.player.funds < entryCost
                     && (this.player.pickedId != selectedNode || this.player.vars[0] < 6)) {
                  return false;
               }

               return true;
            }

            return false;
         }
      }

      return true;
   }

   /**
    * One map tick: records the cursor trail, then runs the handler for the current sub-state.
    */
   private void updateState() {
      // every third tick record the jittered cursor position
      if ((this.animFrame = this.animFrame + 1) % 3 == 0) {
         // Every third tick one x,y pair of the cursor's map position, jittered by randomRange,
         // goes into cursorTrail, so x always lands on an even index.
         this.cursorTrail[this.trailPos] = this.cursorScreenX + this.viewCol * 43 - this.viewOffsetX + randomRange(-2, 5);
         this.trailPos++;
         this.cursorTrail[this.trailPos] = this.cursorScreenY + this.viewRow * 43 - this.viewOffsetY + randomRange(-2, 5);
         this.trailPos++;
         // trailPos only grows in steps of two, so wrapping at 20 (the array length) keeps the
         // pairs aligned and holds the last ten samples.
         if (this.trailPos >= 20) {
            this.trailPos = 0;
         }
      }

      // The wrap comes after the %3 check, so samples fall on counts 3, 6, 9, 12 and 0 of each
      // 15-tick cycle.
      if (this.animFrame >= 15) {
         this.animFrame = 0;
      }

      if (currentState == 1021) {
         this.handleInput();
      } else {
         this.frameCounter++;
         switch (currentState) {
            case 1001:
               boolean moved = false;
               // Name plate: plateStep counts down to 0, then the scroll distance is measured for
               // the new node.
               if (this.plateMode != 0) {
                  if (--this.plateStep == 0) {
                     this.plateMode = 0;
                     this.nameScroll = 0;
                     if (selectedNode != -1) {
                        // nameOverflow is how far the label is wider than the two icon parts, never below
                        // 0. nameScroll then cycles from -5 to nameOverflow + 5 to scroll it.
                        int labelWidth = getStringWidth(2, getText(nodeTable[selectedNode][1]));
                        int iconWidth = this.sprites[13].getFrameWidth(1) + this.sprites[13].getFrameWidth(2);
                        this.nameOverflow = labelWidth - iconWidth;
                        if (this.nameOverflow < 0) {
                           this.nameOverflow = 0;
                        }
                     } else {
                        this.nameOverflow = 0;
                     }
                  }
               } else if (this.nameOverflow > 0) {
                  // Wraps from nameOverflow + 5 back to -5, so the scroll restarts after a pause.
                  if (++this.nameScroll > this.nameOverflow + 5) {
                     this.nameScroll = -5;
                  }
               }

               // The marker blinks for 60 ticks after the map opens and then stays visible.
               if (this.markerBlink != -1) {
                  this.markerBlink++;
                  if (this.markerBlink >= 60) {
                     this.markerBlink = -1;
                  }
               }

               // Key mask 1024 opens the stats panel, and 2048 the overview board once stage is
               // above 0.
               if ((super.pressedKeys & 1024) != 0) {
                  runState(1085);
               } else if ((super.pressedKeys & 2048) != 0 && this.player.stage > 0) {
                  runState(1003);
               }

               if ((super.pressedKeys & 135200) != 0 && selectedNode > -1) {
                  // Map pixels under the cursor. viewCol 2, viewOffsetX -10 and cursor x 50 give
                  // 50 + 86 + 10 = 146.
                  int mapX = this.cursorScreenX + this.viewCol * 43 - this.viewOffsetX;
                  int mapY = this.cursorScreenY + this.viewRow * 43 - this.viewOffsetY;
                  int nodeLeft = nodeCenterX(selectedNode);
                  int nodeTop = nodeCenterY(selectedNode);
                  int nodeType = nodeTable[selectedNode][0];
                  if (mapX > nodeLeft && mapY > nodeTop && mapX < nodeLeft + levelTable[nodeType][0] && mapY < nodeTop + levelTable[nodeType][1]) {
                     runState(1002);
                  }
               }

               // Held keys move 3 px per tick. Near the edge the map scrolls if the limit allows,
               // and otherwise the cursor moves, stopping 36 px from the top so it does not go
               // under the clock.
               if ((super.keyState & 8196) != 0) {
                  if (this.cursorScreenY < GameCanvas.screenHeight + 36 >> 2 && this.viewRow * 43 - this.viewOffsetY > mapTopLimit) {
                     this.viewOffsetY = this.viewOffsetY + 3;
                     // Crossing a 43-pixel tile boundary moves the tile row index and shifts the
                     // map buffer by one tile. This keeps viewOffsetY in (-43, 0].
                     if (this.viewOffsetY > 0) {
                        this.viewOffsetY -= 43;
                        this.viewRow--;
                        this.shiftMapBuffer(0, -1);
                     }

                     moved = true;
                  } else if (this.cursorScreenY > 36) {
                     this.cursorScreenY = this.cursorScreenY - 3;
                     moved = true;
                  }
               } else if ((super.keyState & 33024) != 0) {
                  // Scrolls down while the cursor is in the bottom quarter and the map's bottom
                  // (12 rows, 516 px) is not yet on screen. Otherwise the cursor moves, stopping
                  // 16 px above the bottom.
                  if (this.cursorScreenY > 3 * (GameCanvas.screenHeight >> 2) && GameCanvas.screenHeight - 8 - this.viewOffsetY < (12 - this.viewRow) * 43) {
                     this.viewOffsetY -= 3;
                     if (this.viewOffsetY + this.bufferRows * 43 < GameCanvas.screenHeight) {
                        this.viewOffsetY += 43;
                        this.viewRow++;
                        this.shiftMapBuffer(0, 1);
                     }

                     moved = true;
                  } else if (this.cursorScreenY < GameCanvas.screenHeight - 16) {
                     this.cursorScreenY += 3;
                     moved = true;
                  }
               } else if ((super.keyState & 65552) != 0) {
                  // Scrolls left while the cursor is in the left quarter and the view is right of
                  // map x 0.
                  if (this.cursorScreenX < GameCanvas.screenWidth >> 2 && this.viewCol * 43 - this.viewOffsetX > 0) {
                     this.viewOffsetX = this.viewOffsetX + 3;
                     if (this.viewOffsetX > 0) {
                        this.viewOffsetX -= 43;
                        this.viewCol--;
                        this.shiftMapBuffer(-1, 0);
                     }

                     moved = true;
                  } else if (this.cursorScreenX > 0) {
                     this.cursorScreenX = this.cursorScreenX - 3;
                     moved = true;
                  }
               } else if ((super.keyState & 16448) != 0) {
                  // Scrolls right while the cursor is in the right quarter and the view's right
                  // edge is still below mapRightLimit.
                  if (this.cursorScreenX > 3 * (GameCanvas.screenWidth >> 2) && this.viewCol * 43 - this.viewOffsetX + GameCanvas.screenWidth < mapRightLimit) {
                     this.viewOffsetX = this.viewOffsetX - 3;
                     if (this.viewOffsetX + this.bufferCols * 43 < GameCanvas.screenWidth) {
                        this.viewOffsetX += 43;
                        this.viewCol++;
                        this.shiftMapBuffer(1, 0);
                     }

                     moved = true;
                  } else if (this.cursorScreenX < GameCanvas.screenWidth - 3 - 3) {
                     this.cursorScreenX += 3;
                     moved = true;
                  }
               }

               if (moved) {
                  // The selection and the travel preview follow any cursor or camera movement.
                  this.updateSelection();
               }
               break;
            case 1003:
               // Counts down the cell jiggle.
               if (this.animTimer > 0) {
                  this.animTimer--;
               }

               // The board's reachable rows and columns come from the scroll limits. Preset 0
               // gives (393 + 36) / 172 = 2, so only row 2 is reachable, and its right limit 80 /
               // 172 = 0 keeps the column at 0. A blocked move jiggles the cell it would enter for
               // 20 ticks.
               if ((super.pressedKeys & 8196) > 0) {
                  if (this.boardRow > (mapTopLimit + 36) / 172) {
                     this.boardRow--;
                  } else {
                     this.animFrame2 = this.boardCol + 3 * (this.boardRow - 1);
                     this.animTimer = 20;
                  }
               } else if ((super.pressedKeys & 33024) > 0) {
                  if (this.boardRow < 2) {
                     this.boardRow++;
                  }
               } else if ((super.pressedKeys & 65552) > 0) {
                  if (this.boardCol > 0) {
                     this.boardCol--;
                  }
               } else if ((super.pressedKeys & 16448) > 0) {
                  if (this.boardCol < mapRightLimit / 172) {
                     this.boardCol++;
                  } else {
                     this.animFrame2 = this.boardCol + 1 + 3 * this.boardRow;
                     this.animTimer = 20;
                  }
               } else if ((super.pressedKeys & 264192) != 0) {
                  this.animFrame2 = 0;
                  this.animTimer = 0;
                  runState(1001);
               } else if ((super.pressedKeys & 135200) != 0) {
                  // Confirm moves the camera to the centre of the chosen cell (86 + cell * 172)
                  // and puts the cursor in the middle of the screen.
                  this.cursorScreenX = GameCanvas.screenWidth >> 1;
                  this.cursorScreenY = GameCanvas.screenHeight >> 1;
                  this.scrollViewTo(86 + this.boardCol * 172, 86 + this.boardRow * 172);
                  this.updateSelection();
                  this.animFrame2 = 0;
                  this.animTimer = 0;
                  runState(1001);
               }
               break;
            case 1053:
            case 1054:
               if (!delayOver() && (super.pressedKeys & 135200) <= 0) {
                  break;
               }

               runState(1001);
               break;
            case 1085:
               // The change deltas fade after 60 ticks.
               if (this.changeTicks > 0) {
                  this.changeTicks--;
               }

               if ((super.pressedKeys & 1024) != 0) {
                  runState(1001);
               } else {
                  this.pollInput();
               }
               break;
            case 1087:
               int effect = this.effectState[0];
               // Confirm skips any effect. Effect 7 resumes the waiting action, which charges the
               // remaining trip time when commitTurn runs again. Effect 8 frees its sprites, and
               // effect 6 clears the day first.
               if ((super.pressedKeys & 135200) > 0) {
                  if (effect == 7) {
                     if (resumeState >= 1000) {
                        runState(resumeState);
                     } else {
                        changeState(resumeState);
                     }
                     break;
                  }

                  if (effect == 8) {
                     this.animFrame2 = 0;
                     this.animTimer = 0;
                     Sprite.releasePixels(57);
                     this.activeDialog = null;
                     Sprite.releasePixels(59);
                     this.buttonCancel = null;
                  }

                  if (effect == 6) {
                     this.resetState();
                  }

                  runState(1001);
                  break;
               }

               int phase;
               switch (effect) {
                  // Effect 1 runs in phases that last 8, 3, 3, 3 and then 20 ticks before it
                  // returns to the map.
                  case 1:
                     phase = this.effectState[1];
                     if (++this.effectState[2] >= 8 && phase == 0) {
                        this.effectState[1]++;
                        this.effectState[2] = 0;
                     } else if (this.effectState[2] >= 3 && phase == 1) {
                        this.effectState[1]++;
                        this.effectState[2] = 0;
                     } else if (this.effectState[2] >= 3 && phase == 2) {
                        this.effectState[1]++;
                        this.effectState[2] = 0;
                     } else if (this.effectState[2] >= 3 && phase == 3) {
                        this.effectState[1]++;
                        this.effectState[2] = 0;
                     } else if (this.effectState[2] >= 20 && phase == 4) {
                        runState(1001);
                     }
                     break;
                  case 2:
                     // Effect 2 ends 6 + 48 ticks after the last letter of text 275 is revealed. A
                     // 10-letter text ends at tick 64.
                     this.effectState[2]++;
                     if (this.effectState[2] >= getText(275).length() + 6 + 48) {
                        runState(1001);
                     }
                     break;
                  case 3:
                  case 4:
                     // Effects 3 and 4 last 60 ticks.
                     this.effectState[2]++;
                     if (this.effectState[2] >= 60) {
                        runState(1001);
                     }
                     break;
                  case 5:
                  default:
                     break;
                  case 6:
                     // Effect 6 runs until the 4000-unit delay ends. Two counters alternate: each
                     // runs to 36 (12 path steps, 3 ticks each) and rests at -1, and when one
                     // reaches 24 the other restarts from 0.
                     if (delayOver()) {
                        this.resetState();
                        runState(1001);
                        break;
                     }

                     if (this.effectState[1] >= 0) {
                        this.effectState[1]++;
                     }

                     if (this.effectState[2] >= 0) {
                        this.effectState[2]++;
                     }

                     if (this.effectState[1] >= pathX.length * 3) {
                        this.effectState[1] = -1;
                     }

                     if (this.effectState[2] >= pathX.length * 3) {
                        this.effectState[2] = -1;
                     }

                     if (this.effectState[1] == 24) {
                        this.effectState[2] = 0;
                     }

                     if (this.effectState[2] == 24) {
                        this.effectState[1] = 0;
                     }

                     // The frame drawn beside the letters is re-rolled every 12 ticks.
                     if (this.animFrame % 12 == 0) {
                        this.animFrame = 0;
                        this.tickIndex = randomRange(0, soundIds.length);
                     }
                     break;
                  case 7:
                     this.effectState[2]++;
                     int offset;
                     // speed * 3 * 20 / 20 is exactly speed * 3 per tick. While offset is above a
                     // third of the screen, the remaining travelArc and travelMinutes are split evenly
                     // over the steps left. Example: width 240, speed 2, first tick gives offset
                     // 234, (234 - 80) / 6 + 1 = 26 steps, so a travelMinutes of 520 moves 20. The
                     // last step has steps == 1 and takes the whole remainder.
                     if ((offset = GameCanvas.screenWidth - this.effectState[2] * this.player.multiplier * 3 * 20 / 20) <= GameCanvas.screenWidth / 3) {
                        if (offset <= GameCanvas.screenWidth / 3 - 10 * (this.player.multiplier * 3 * 20 / 20)) {
                           if (resumeState >= 1000) {
                              runState(resumeState);
                           } else {
                              changeState(resumeState);
                           }
                        }
                     } else {
                        offset -= GameCanvas.screenWidth / 3;
                        int steps = offset / (this.player.multiplier * 3 * 20 / 20) + 1;
                        int tickShare = this.travelArc / steps;
                        int distanceShare = this.travelMinutes / steps;
                        this.dayArc += tickShare;
                        this.travelArc -= tickShare;
                        this.travelMinutes -= distanceShare;
                        this.player.addTime(distanceShare);

                        if (++this.effectState[1] >= 4) {
                           this.effectState[1] = 0;
                        }
                     }
                     break;
                  case 8:
                     // Effect 8 shakes by a random -2 to 2 px on each axis for 16 ticks, then
                     // frees its sprites.
                     this.effectState[2]++;
                     if ((phase = this.effectState[2]) > 16) {
                        Sprite.releasePixels(57);
                        this.activeDialog = null;
                        Sprite.releasePixels(59);
                        this.buttonCancel = null;
                        runState(1001);
                        this.animFrame2 = 0;
                        this.animTimer = 0;
                     } else {
                        this.animFrame2 = randomRange(-2, 3);
                        this.animTimer = randomRange(-2, 3);
                     }
                     break;
                  case 9:
                     this.effectState[2]++;
                     // Ends after a 20-tick wait plus the first p where 5p²/2 - 10p exceeds 96. p
                     // = 8 gives 80 and p = 9 gives 112, so it finishes when effectState[2] reaches
                     // 29.
                     if ((phase = this.effectState[2] - 20) > 0 && phase * -10 + (phase * 5 * phase >> 1) > 96) {
                        runState(1001);
                     }
               }
               break;
            default:
               // Every other sub-state shows a popup handled by pollInput.
               this.pollInput();
         }
      }
   }

   /**
    * Finds the node under the cursor and the travel time to it, and starts the name plate slide
    * when the node changes.
    */
   private void updateSelection() {
      int previous = selectedNode;
      int mapX = this.cursorScreenX + this.viewCol * 43 - this.viewOffsetX;
      int mapY = this.cursorScreenY + this.viewRow * 43 - this.viewOffsetY;
      if (selectedNode != -1) {
         int nodeLeft = nodeCenterX(selectedNode);
         int nodeTop = nodeCenterY(selectedNode);
         int nodeType = nodeTable[selectedNode][0];
         // The current node stays selected while the cursor is inside its rectangle, edges
         // included.
         if (mapX < nodeLeft || mapY < nodeTop || mapX > nodeLeft + levelTable[nodeType][0] || mapY > nodeTop + levelTable[nodeType][1]) {
            selectedNode = -1;
         }
      }

      if (selectedNode == -1) {
         // The search runs from the last node down, and each match overwrites the previous one, so
         // where rectangles overlap the lowest index wins.
         for (int node = nodeTable.length - 1; node >= 0; node--) {
            int nodeLeft = nodeCenterX(node);
            int nodeTop = nodeCenterY(node);
            int nodeType = nodeTable[node][0];
            if (mapX > nodeLeft && mapY > nodeTop && mapX < nodeLeft + levelTable[nodeType][0] && mapY < nodeTop + levelTable[nodeType][1]) {
               selectedNode = node;
            }
         }
      }

      if (!this.player.levelDone) {
         int type = nodeTable[this.player.trackIndex][0];
         int fromX = cellX[this.player.trackIndex] + (levelTable[type][0] >> 1);
         int fromY = cellY[this.player.trackIndex] + (levelTable[type][1] >> 1);
         int toX;
         int toY;
         if (selectedNode != -1) {
            type = nodeTable[selectedNode][0];
            toX = cellX[selectedNode] + (levelTable[type][0] >> 1);
            toY = cellY[selectedNode] + (levelTable[type][1] >> 1);
         } else {
            // Converts from 43-pixel screen tiles to 85-unit map cells. Example: viewCol 2, cursor
            // 100 px with origin 14 gives 86 * 85 / 43 + 170 = 340.
            toX = (this.cursorScreenX - this.viewOffsetX) * 85 / 43 + this.viewCol * 85;
            toY = (this.cursorScreenY - this.viewOffsetY) * 85 / 43 + this.viewRow * 85;
         }

         // Travel time is the horizontal plus vertical distance in 85-unit map cells, doubled and
         // divided by player.multiplier. From (100, 200) to (340, 260) with multiplier 2: (240 +
         // 60) * 2 / 2 = 300 minutes, and travelArc -(300 * 360 / 960) = -112.
         this.travelMinutes = (toX > fromX ? toX - fromX : fromX - toX) + (toY > fromY ? toY - fromY : fromY - toY);
         this.travelMinutes = (this.travelMinutes << 1) / this.player.multiplier;
         this.travelArc = toRotationDegrees(this.dayArc, this.travelMinutes);
      }

      // The plate animation starts only when the selection actually changes. plateStep counts
      // down in state 1001 from the last index of the matching offset table.
      if (previous != selectedNode) {
         if (selectedNode == -1) {
            this.plateMode = 1;
            this.plateStep = plateHideOffsets.length - 1;
         } else {
            this.plateMode = 2;
            this.plateStep = plateShowOffsets.length - 1;
         }
      }
   }

   /**
    * White box with a 2-px black border and stepped corners. Fill and border stay inside x, y,
    * width and height.
    */
   static void drawRoundedBox(Graphics graphics, int x, int y, int width, int height) {
      graphics.setColor(16777215);
      graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
      graphics.setColor(0);
      graphics.fillRect(x + 3, y, width - 6, 2);
      graphics.fillRect(x + 3, y + height - 2, width - 6, 2);
      graphics.fillRect(x, y + 3, 2, height - 6);
      graphics.fillRect(x + width - 2, y + 3, 2, height - 6);
      graphics.fillRect(x + 2, y + 1, 2, 2);
      graphics.fillRect(x + 1, y + 2, 2, 2);
      graphics.fillRect(x + width - 4, y + 1, 2, 2);
      graphics.fillRect(x + width - 3, y + 2, 2, 2);
      graphics.fillRect(x + 2, y + height - 3, 2, 2);
      graphics.fillRect(x + 1, y + height - 4, 2, 2);
      graphics.fillRect(x + width - 4, y + height - 3, 2, 2);
      graphics.fillRect(x + width - 3, y + height - 4, 2, 2);
   }

   /**
    * Lays out the popup rows: the space comes from sprite 18's height minus 44, or three quarters
    * of the screen when it is not loaded. Callers that add items after setting text must call it
    * last.
    */
   public final void onTick() {
      if (this.entryCount > 0) {
         int padding = 0;
         int available;
         if (this.sprites[18] != null) {
            int baseHeight = this.sprites[18].getBaseHeight();
            available = baseHeight - 44;
         } else {
            available = GameCanvas.screenHeight * 3 >> 2;
         }

         int spacing = 0;
         int shown = 0;
         this.visibleCount = available / this.itemHeight;
         shown = Math.min(this.entryCount, this.visibleCount);
         // Leftover height is split into shown + 1 gaps, capped at half itemHeight rounded up.
         // Example: available 200, itemHeight 40, 3 columns: (200 - 120) / 4 = 20, cap 20.
         this.rowGap = Math.min((available - shown * this.itemHeight) / (shown + 1), this.itemHeight + 1 >> 1);
      } else {
         this.rowGap = 0;
      }

      if (this.selectState == 0 && this.entryCount > 0) {
         this.applySelection();
      }

      // While text is pending the visible count is forced to 4. Otherwise a negative selectedIndex
      // clears the messages.
      if (textPending) {
         this.visibleCount = 4;
      } else {
         if (this.selectedIndex < 0) {
            this.messages.removeAllElements();
         }
      }
   }

   /**
    * Text-only popup: sets the text and lays out at once.
    */
   final void startText(String text, int code) {
      textPending = true;
      this.pendingCode = code;
      this.setText(text);
      this.onTick();
   }

   /**
    * Sets the text but leaves layout to the caller, which adds items and then calls onTick.
    */
   final void showText(String text, int code) {
      textPending = true;
      this.pendingCode = code;
      this.setText(text);
   }

   /**
    * Replaces the message lines with text wrapped at wrapWidth in font 1 and scrolls back to the
    * top. A null text leaves the lines empty.
    */
   final void setText(String text) {
      this.messages.removeAllElements();
      this.scrollOffset = 0;
      if (text != null) {
         // wrapTarget is pointed at this instance's messages Vector itself, not a copy.
         Vector lines = wrapTarget = this.messages;
         this.wrapText(text, this.wrapWidth, 1);
      }
   }

    // ---------------- Drawing routines ----------------

    private void drawStatusLine(Graphics graphics) {
        int revealCount = effectState[2];
        selectFont(2);
        applyFontStyle(0);
        String text;
        int length = (text = GameCanvas.getText(275)).length();
        int textWidth = getStringWidth(2, text);
        int visibleLen = revealCount;
        if (revealCount > length) {
            visibleLen = length;
        }

        String visible = text.substring(0, visibleLen);

        int y = GameCanvas.screenHeight - 10 >> 1;
        int x = GameCanvas.screenWidth - textWidth >> 1;

        drawTextAligned(graphics, visible, x, y, Graphics.TOP | Graphics.LEFT, false);

        if (revealCount >= visibleLen + 6) {
            y += 10;
            sprites[10].paintFlags(graphics, x - 10, y, animFrame / 3, 5120);
            sprites[5].paintFlags(graphics, x - 10, y, 6, 5120);
            sprites[10].paintFlags(graphics, x + textWidth + 10, y, animFrame / 3, 5120);
            sprites[5].paintFlags(graphics, x + textWidth + 10, y, 6, 5120);
            return;
        }

        for (int index = 0; index < length >> 1; index++) {
            int offset;
            // One sprite per letter pair starts every two ticks. Its height y - 8o + 3o² for age o
            // gives 0, -5, -4, 3 and 16 px, so it rises and then drops. It moves 5 px left per
            // tick and switches frame at age 3.
            if ((offset = revealCount - (index << 1)) >= 0 && offset < 8) {
                int glyphX = x + textWidth * index / (length >> 1) - offset * 5;
                sprites[5].paintFlags(graphics, glyphX, y - offset * 8 + offset * 3 * offset, offset < 3 ? 2 : 1, 0);
            }
        }
    }

    /**
     * Effects 3 and 4 painter: three sprites fly along the path above the player's node while a
     * panel below shows icons moving from the member's current count to the new one.
     */
    private void drawRatingPanel(Graphics graphics) {
        int step = effectState[2];
        int originX = nodeCenterX(player.trackIndex) - viewCol * 43 + viewOffsetX;
        int originY = nodeCenterY(player.trackIndex) - viewRow * 43 + viewOffsetY;
        int length = pathX.length;
        int nodeSpacing = levelTable[nodeTable[selectedNode][0]][0] / 9;
        int nodeHeight = levelTable[nodeTable[selectedNode][0]][1];
        // The three sprites trace the 12-entry pathX/pathY path, each starting 3 steps after
        // the previous one. The frame changes once per full path cycle; the middle sprite steps
        // through frames in reverse.
        sprites[19].paintFlags(graphics, originX + nodeSpacing + (pathX[step % length] << 1), originY + nodeHeight * 30 / 85 - (pathY[step % length] << 1), step / length % 3, 0);
        if (step > 3) {
            sprites[19].paintFlags(graphics, originX + nodeSpacing * 4 + (pathX[(step - 3) % length] << 1), originY + nodeHeight * 20 / 85 - (pathY[(step - 3) % length] << 1), 2 - (step - 3) / length % 3, 0);
        }
        if (step > 6) {
            sprites[19].paintFlags(graphics, originX + nodeSpacing * 6 + (pathX[(step - 6) % length] << 1), originY + nodeHeight * 35 / 85 - (pathY[(step - 6) % length] << 1), (step - 6) / length % 3, 0);
        }
        int stage = step >> 1;
        // Centred in the lower half above the bottom 16 px. A 208-px screen gives 104 + ((104 - 16
        // - 34) >> 1) = 131.
        int panelY = (GameCanvas.screenHeight >> 1) + ((GameCanvas.screenHeight >> 1) - 16 - (lineSpacing + 10 + 12 + 5) >> 1);
        drawRoundedBox(graphics, GameCanvas.screenWidth - 113 >> 1, panelY, 113, lineSpacing + 10 + 12 + 5);
        selectFont(1);
        applyFontStyle(2);
        String label = GameCanvas.getText(214);
        drawTextAligned(graphics, label, GameCanvas.screenWidth >> 1, panelY + lineSpacing - 3, Graphics.TOP | Graphics.HCENTER, false);
        // Tier + 1 icons in mirrored pairs. A count of 1 draws column 0, 2 draws columns 0 and 2,
        // 3 or more draws all three, and a count above 3 adds a second row.
        int bonusCount = nodeTable[player.trackIndex][3] - 7 + 1;
        int iconGap = sprites[5].getFrameWidth(2) + 1 >> 1;
        int iconHeight = sprites[5].getFrameHeight(2) + 1 >> 1;
        int iconY = lineSpacing + (iconHeight * 3 - 10 >> 1);
        int leftPad;
        int gap;
        int startX = (gap = (leftPad = 113 - getStringWidth(1, label) >> 1) - (iconGap << 2) >> 1) + (GameCanvas.screenWidth - 113 >> 1);
        if (bonusCount > 3) {
            iconY -= iconHeight >> 1;
        }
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
        int leftCount = player.stats[choice[0]][1];
        int flagExtra = 0;
        int isSpecial = effectState[0] == 3 ? 1 : 0;
        // stage is step / 2. Stages 1, 3 and 5 hide the left count to blink it. From stage 7 one
        // icon moves right per stage, and afterwards the right side shows the member's new
        // column-2 (effect 3) or column-3 value.
        if (stage != 1 && stage != 3 && stage != 5) {
            if (stage > 6 && stage <= leftCount + 6) {
                lowerCount = stage - 6;
                leftCount -= lowerCount;
            } else if (stage > leftCount + 6) {
                if (isSpecial != 0) {
                    lowerCount = player.stats[choice[0]][2];
                } else {
                    lowerCount = player.stats[choice[0]][3];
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
        // When the new value differs, the icons that did not carry over drop down in clipped
        // steps.
        if (flagExtra != 0) {
            graphics.setClip(0, 0, GameCanvas.screenWidth, panelY + lineSpacing + 10 + 12 + 5 - 2);
            for (int hidden = lowerCount; hidden < leftCount; hidden++) {
                sprites[5].paintFlags(graphics, rightX + 13 + glyphWidth * hidden, panelY + rowOffsetY + (iconHeight >> 1) * (stage - 6 - leftCount), 2, 0);
            }
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
    }

    /**
     * Effect 6 painter: a sprite and a changing frame at the node's right edge, with a "Z" for
     * each active counter at path step counter / 3.
     */
    private void drawMarkers(Graphics graphics) {
        selectFont(2);
        applyFontStyle(0);
        int originX = nodeCenterX(player.trackIndex) - viewCol * 43 + viewOffsetX;
        int originY = nodeCenterY(player.trackIndex) - viewRow * 43 + viewOffsetY;
        int nodeWidth = levelTable[nodeTable[selectedNode][0]][0];
        int rightEdge = originX + nodeWidth;
        sprites[16].paint(graphics, rightEdge - 17, originY - 13, 0);
        // tickIndex indexes soundIds, so it must stay within 0..5.
        int tickFrame = soundIds[tickIndex];
        sprites[5].paintFlags(graphics, rightEdge - 8, originY - 6, tickFrame, 1536);
        int leftEdge = rightEdge - nodeWidth;
        int firstStep;
        if ((firstStep = effectState[1]) > -1) {
            int slot = firstStep / 3;
            drawText(graphics, "Z", leftEdge + pathX[slot], originY - pathY[slot], Graphics.TOP | Graphics.LEFT);
        }
        int secondStep;
        if ((secondStep = effectState[2]) > -1) {
            int slot = secondStep / 3;
            drawText(graphics, "Z", leftEdge + pathX[slot], originY - pathY[slot], Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Effect 8 painter: nine burst animations start one tick apart around the player's node. Slot
     * 5 uses the second sprite with 6 frames, and the others use 5 frames.
     */
    private void drawHeader(Graphics graphics) {
        int step = effectState[2];
        int node = nodeTable[selectedNode][0];
        int centerX = nodeCenterX(player.trackIndex) + (levelTable[node][0] >> 1) - viewCol * 43 + viewOffsetX;
        int centerY = nodeCenterY(player.trackIndex) + levelTable[node][1] - viewRow * 43 + viewOffsetY;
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

    /**
     * Overview board: every node as a small square scaled from 1020 map units to 96 px (cellX 510
     * lands at 48), grid lines, the cursor brackets and the player marker, with cover icons on
     * cells the current stage has not opened.
     */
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
        // Without room for a title line the board sits 5 px from the top. Otherwise it is centred
        // below the title.
        if (boardY < fontHeight) {
            boardTop = 5;
        } else {
            selectFont(2);
            applyFontStyle(0);
            drawText(graphics, GameCanvas.getText(414), GameCanvas.screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
            boardTop = boardY + fontHeight >> 1;
        }
        graphics.setColor(138, 138, 138);
        graphics.fillRect(boardX, boardTop, 96, 96);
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
                    size = nodeType - 2 + 2;
                    break;
            }
            int half = size >> 1;
            graphics.setColor(0);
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
            drawText(graphics, String.valueOf(digit + 1), boardX + (digit % 3 << 5), boardTop + (digit / 3 << 5), Graphics.TOP | Graphics.LEFT);
        }
        sprites[15].paintFlags(graphics, boardX + (boardCol << 5), boardTop + (boardRow << 5), 0, 0);
        sprites[15].paintFlags(graphics, boardX + (boardCol + 1 << 5), boardTop + (boardRow + 1 << 5), 1, 0);
        // cellX 510 * 3 / 1020 gives column 1, the middle cell.
        int playerRow = cellY[player.trackIndex] * 3 / 1020;
        int playerCol = cellX[player.trackIndex] * 3 / 1020;
        sprites[22].paintFlags(graphics, boardX + 16 + (playerCol << 5), boardTop + (playerRow + 1 << 5), player.kind, 5120);
        int iconOffsetX = 32 - sprites[5].getFrameWidth(13) >> 1;
        int iconOffsetY = 32 - sprites[5].getFrameHeight(13) >> 1;
        boolean[] dim = new boolean[9];
        boolean[] lit = new boolean[9];
        // Stage 1 or more opens cell 6, stage 2 cell 3, stage 3 cells 4 and 7, and stage 4 the
        // rest. Cell 6 is never covered.
        if (player.stage < 4) {
            dim[0] = true;
            dim[1] = true;
            dim[2] = true;
            dim[5] = true;
            dim[8] = true;
        }
        if (player.stage < 3) {
            dim[4] = true;
            dim[7] = true;
        }
        if (player.stage < 2) {
            dim[3] = true;
        }
        int reveal = effectState[2];
        // In state 1087 with effectState[0] equal to 9, the cells that the current progress level
        // opens are marked lit.
        if (currentState == 1087 && effectState[0] == 9) {
            if (player.stage == 4) {
                lit[0] = true;
                lit[1] = true;
                lit[2] = true;
                lit[5] = true;
                lit[8] = true;
            } else if (player.stage == 3) {
                lit[4] = true;
                lit[7] = true;
            } else if (player.stage == 2) {
                lit[3] = true;
            } else if (player.stage == 1) {
                lit[6] = true;
            }
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int stepX = sprites[24].getBaseWidth();
        int stepY = sprites[24].getBaseHeight();
        for (int cellIdx = 0; cellIdx < 9; cellIdx++) {
            if (dim[cellIdx] || lit[cellIdx]) {
                // A cell being opened keeps its cover for 10 ticks while the icon trembles, then
                // the icon falls: -10f + 5f²/2 gives 0 at f = 4 and 30 at f = 6.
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
        drawText(graphics, GameCanvas.getText(419), GameCanvas.screenWidth >> 1, boardTop + 96 + 5, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * List menus and text pages: black background, title, rows or lines, and a scroll bar whose
     * fill follows the knob.
     */
    private void drawListScreen(Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int centerX = GameCanvas.screenWidth >> 1;
        int textX = panelLeft + 10;
        int valueX = panelLeft + panelWidth - 3;
        if (screen == 100) {
            sprites[4].paint(graphics, GameCanvas.screenWidth >> 1, 0, 1024);
            if (GameCanvas.demoMode) {
                selectFont(1);
                applyFontStyle(0);
                int baseHeight = sprites[4].getBaseHeight();
                drawText(graphics, GameCanvas.getText(88), centerX, baseHeight, Graphics.TOP | Graphics.HCENTER);
            }
        }
        selectFont(2);
        applyFontStyle(0);
        if (heading != null) {
            drawText(graphics, heading, GameCanvas.screenWidth >> 1, 5, Graphics.TOP | Graphics.HCENTER);
        }
        int scrollY = 0;
        int rowY = this.listTop;
        if (entryCount > 0) {
            for (int row = scrollOffset; row < scrollOffset + visibleCount && row < entryCount; row++) {
                int rowTop = rowY;
                // The row equal to selectedIndex is the selected one. It is highlighted, and the
                // knob is placed beside it unless the list scrolls.
                if (row == selectedIndex) {
                    // The knob is placed beside the selected row.
                    scrollY = rowTop + rowGap + (itemHeight >> 1);
                    applyFontStyle(1);
                } else {
                    applyFontStyle(0);
                }
                if (itemHints[row] == null) {
                    drawText(graphics, itemLabels[row], centerX, rowTop, Graphics.TOP | Graphics.HCENTER);
                } else {
                    drawText(graphics, itemLabels[row], textX, rowTop, Graphics.TOP | Graphics.LEFT);
                    drawText(graphics, itemHints[row], valueX, rowTop, Graphics.TOP | Graphics.RIGHT);
                }
                rowY += itemHeight + rowGap;
            }
            if (visibleCount < entryCount) {
                // The knob travels 73 px, set by the selected index over entryCount - 1.
                scrollY = areaTop + 73 - 73 + selectedIndex * 73 / (entryCount - 1) + (itemHeight >> 1);
            }
        } else if (!messages.isEmpty()) {
            int listCenterX = GameCanvas.screenWidth + 8 >> 1;
            if (textOverflows) {
                // For text, the knob follows scrollOffset over the lines that can scroll. When
                // everything fits it sits in the middle of the 73-px track.
                scrollY = areaTop + 73 - 73 + scrollOffset * 73 / (messages.size() - visibleCount) + (defaultRowHeight >> 1);
            } else {
                scrollY = areaTop + 73 - 36;
            }
            selectFont(0);
            applyFontStyle(0);
            for (int rowTop = scrollOffset; rowTop < scrollOffset + visibleCount && rowTop < messages.size(); rowTop++) {
                drawText(graphics, (String) messages.elementAt(rowTop), listCenterX, rowY, Graphics.TOP | Graphics.HCENTER);
                rowY += defaultRowHeight + rowGap;
            }
        }
        int barY = areaTop + 36;
        sprites[2].paintFlags(graphics, 5, barY, 0, 512);
        sprites[3].paintFlags(graphics, 2, scrollY, 0, 512);
        sprites[1].paintFlags(graphics, GameCanvas.screenWidth - 2, barY, 0, 2560);
        int scrollRaw;
        int scrollPos;
        // Fill level 0 to 15 from the knob's height in the 73-px track, with the same -5 to +1
        // jitter as the transition screen. A knob at the top gives 15, full.
        if ((scrollPos = (scrollRaw = (areaTop + 73 - scrollY) * 15 / 73) + (randomRange(0, 4) + randomRange(0, 4) - 5)) < 0) {
            scrollPos = 0;
        }
        int clipTop = areaTop + 73 - scrollPos * 73 / 15;
        graphics.setClip(0, clipTop, GameCanvas.screenWidth, GameCanvas.screenHeight - clipTop);
        sprites[0].paintFlags(graphics, GameCanvas.screenWidth - 2 - 1, barY, 0, 2560);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    // Pseudo-random value from min up to, but not including, max.
    static int randomRange(int min, int max) {
        // Uses the low 10 bits of nextInt as a fraction of 1024. min -2, max 3 gives -2 + (5 * r
        // >> 10), which is -2 to 2.
        return min + ((max - min) * (random.nextInt() & 0x3FF) >> 10);
    }

    /**
     * Slot result: day number, weekday text 312 + day % 7, then either the selected slot's details
     * or the wrapped lines that case 521 prepared.
     */
    private void drawResultScreen(Graphics graphics) {
        drawFrame(graphics, 0, 0);
        String title = GameCanvas.getText(68);
        selectFont(2);
        applyFontStyle(0);
        drawText(graphics, title, GameCanvas.screenWidth + 20 >> 1, 4, Graphics.TOP | Graphics.HCENTER);
        selectFont(1);
        applyFontStyle(2);
        drawText(graphics, new StringBuffer().append(GameCanvas.getText(285)).append(player.dayIndex).toString(), GameCanvas.screenWidth + 20 >> 1, 25, Graphics.TOP | Graphics.HCENTER);
        drawText(graphics, GameCanvas.getText(312 + player.dayIndex % 7), GameCanvas.screenWidth + 20 >> 1, 34, Graphics.TOP | Graphics.HCENTER);
        if (player.getSelectedSlot() > 0) {
            sprites[5].paintFlags(graphics, 25, 60, 4, 1536);
            sprites[5].paintFlags(graphics, 25, 60, 1, 1536);
            drawText(graphics, GameCanvas.getText(nodeTable[player.getSelectedSlot()][1]), 33, 52, Graphics.TOP | Graphics.LEFT);
            sprites[5].paintFlags(graphics, 25, 78, 4, 1536);
            drawText(graphics, new StringBuffer().append(player.linkTarget).append(GameCanvas.getText(286)).toString(), 33, 70, Graphics.TOP | Graphics.LEFT);
            sprites[5].paintFlags(graphics, 25, 96, 8, 1536);
            // STEP_VALUES is indexed from level 1, so level must be at least 1.
            drawText(graphics, new StringBuffer().append(SessionState.STEP_VALUES[player.linkLevel - 1]).append(GameCanvas.getText(287)).toString(), 33, 88, Graphics.TOP | Graphics.LEFT);
            return;
        }
        int size = messages.size();
        int y = 52;
        for (int index = 0; index < size; index++) {
            drawText(graphics, (String) messages.elementAt(index), GameCanvas.screenWidth + 20 >> 1, y, Graphics.TOP | Graphics.HCENTER);
            y += 10;
        }
    }

    private void drawGuitarScreen(Graphics graphics) {
        drawFrame(graphics, 0, 0);
        String title = GameCanvas.getText(36);
        selectFont(2);
        applyFontStyle(0);
        drawText(graphics, title, GameCanvas.screenWidth + 20 >> 1, 4, Graphics.TOP | Graphics.HCENTER);
        selectFont(1);
        applyFontStyle(2);
        String subtitle;
        // Subtitle: downloaded guitars (20 and up) use their session name when flagged 1,
        // otherwise text 815 with a number. Built-in 0 to 6 are numbered 1 to 7 with text 302, and
        // 7 and up restart at 1 with text 303.
        if (player.cursorSlot >= 20) {
            if (player.flags[player.cursorSlot] == 1) {
                subtitle = super.session.slotGuitarNames[player.cursorSlot - 20];
            } else {
                subtitle = new StringBuffer().append(GameCanvas.getText(815)).append(player.cursorSlot - 20 + 1).toString();
            }
        } else if (player.cursorSlot < 7) {
            subtitle = new StringBuffer().append(GameCanvas.getText(302)).append(player.cursorSlot + 1).toString();
        } else {
            subtitle = new StringBuffer().append(GameCanvas.getText(303)).append(player.cursorSlot - 7 + 1).toString();
        }
        drawText(graphics, subtitle, GameCanvas.screenWidth + 20 >> 1, 25, Graphics.TOP | Graphics.HCENTER);
        if (activeDialog != null) {
            activeDialog.paintFlags(graphics, GameCanvas.screenWidth + 20 >> 1, 96, 0, 4096);
        }
        int count;
        if ((count = messages.size()) > 0) {
            int y = 79;
            if (scrollOffset != 0) {
                sprites[5].paintFlags(graphics, GameCanvas.screenWidth + 20 >> 1, 74, 11, 5120);
            }
            for (int index = scrollOffset; index < scrollOffset + visibleCount && index < messages.size(); index++) {
                drawText(graphics, (String) messages.elementAt(index), GameCanvas.screenWidth + 20 >> 1, y, Graphics.TOP | Graphics.HCENTER);
                y += 9;
            }
            if (scrollOffset + visibleCount < messages.size()) {
                sprites[5].paintFlags(graphics, GameCanvas.screenWidth + 20 >> 1, y + 5, 10, 1024);
            }
        }
    }

    /**
     * Draws the buddy text prepared by case 522, with up and down arrows when lines lie off
     * screen.
     */
    private void drawBuddyScreen(Graphics graphics) {
        drawFrame(graphics, 0, 0);
        String title = GameCanvas.getText(70);
        selectFont(2);
        applyFontStyle(0);
        drawText(graphics, title, GameCanvas.screenWidth + 20 >> 1, 4, Graphics.TOP | Graphics.HCENTER);
        selectFont(1);
        applyFontStyle(2);
        if (!messages.isEmpty()) {
            int y = 34;
            if (scrollOffset != 0) {
                sprites[5].paintFlags(graphics, GameCanvas.screenWidth + 20 >> 1, 29, 11, 5120);
            }
            for (int index = scrollOffset; index < scrollOffset + visibleCount && index < messages.size(); index++) {
                drawText(graphics, (String) messages.elementAt(index), GameCanvas.screenWidth + 20 >> 1, y, Graphics.TOP | Graphics.HCENTER);
                y += 9;
            }
            if (scrollOffset + visibleCount < messages.size()) {
                sprites[5].paintFlags(graphics, GameCanvas.screenWidth + 20 >> 1, y + 5, 10, 1024);
            }
        }
    }

    /**
     * Same layout as the buddy screen with 10-px lines and title 819.
     */
    private void drawFriendScreen(Graphics g) {
        int yPos = 0;
        drawFrame(g, 0, yPos);
        String title = getText(819);

        selectFont(2);
        applyFontStyle(0);
        drawText(g, title, (screenWidth + 20) >> 1, yPos + 4, Graphics.TOP | Graphics.HCENTER);

        selectFont(1);
        applyFontStyle(2);
        yPos += 34;

        if (!messages.isEmpty()) {
            if (scrollOffset != 0) {
                sprites[5].paintFlags(g, (screenWidth + 20) >> 1, 29, 11, 5120);
            }

            for (int i = scrollOffset; i < scrollOffset + visibleCount && i < messages.size(); i++) {
                String label = (String) messages.elementAt(i);
                drawText(g, label, (screenWidth + 20) >> 1, yPos, Graphics.TOP | Graphics.HCENTER);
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
        drawText(g, getText(71), (screenWidth + 20) >> 1, yPos + 4, Graphics.TOP | Graphics.HCENTER);

        selectFont(1);
        applyFontStyle(2);
        yPos += 34;

        // Negative values are downloaded songs: -1 shows slotSongNames[0] and "(" + text 840 +
        // "1)".
        int itemIndex = sourceOptions[sourceIndex];

        if (itemIndex < 0) {
            label = super.session.slotSongNames[-1 - itemIndex];
        } else {
            label = getText(130 + itemIndex);
        }

        int labelW = getStringWidth(1, label);
        drawText(g, label, (screenWidth + 20) >> 1, yPos, Graphics.TOP | Graphics.HCENTER);
        yPos += 9;

        if (itemIndex < 0) {
            label = new StringBuffer().append("(").append(getText(840)).append(-itemIndex).append(")").toString();
        } else {
            label = new StringBuffer().append("(").append(getText(841)).append(")").toString();
        }

        int secondW = getStringWidth(1, label);
        drawText(g, label, (screenWidth + 20) >> 1, yPos, Graphics.TOP | Graphics.HCENTER);

        labelW = (secondW > labelW) ? secondW : labelW;

        // Arrows sit just outside the wider of the two label lines when more options lie in that
        // direction.
        if (sourceIndex > 0) {
            sprites[5].paintFlags(g, ((screenWidth + 20 - labelW) >> 1) - 5, 39, 9, 2560);
        }

        if (sourceIndex < sourceOptions.length - 1) {
            sprites[5].paintFlags(g, ((screenWidth + 20 + labelW) >> 1) + 5, 39, 12, 512);
        }

        int descLines = messages.size();

        if (descLines > 0) {
            yPos = 79;

            for (int i = 0; i < descLines; i++) {
                drawText(g, (String) messages.elementAt(i), (screenWidth + 20) >> 1, yPos, Graphics.TOP | Graphics.HCENTER);
                yPos += 10;
            }
        }
    }

    /**
     * Ten schedule slots of 27 px each. The icon depends on itemSlots[i]: 0, i + 1, at most i, or
     * larger give frames 1, 17, 18 and 19. scrollOffset + visibleCount must stay within 10.
     */
    private void drawScheduleGrid(Graphics g) {
        int yPos = 0;
        drawFrame(g, 0, yPos);
        selectFont(2);
        applyFontStyle(0);
        drawText(g, getText(72), (screenWidth + 20) >> 1, yPos + 4, Graphics.TOP | Graphics.HCENTER);
        yPos += 34;

        selectFont(1);
        applyFontStyle(2);

        for (int i = scrollOffset; i < scrollOffset + visibleCount; i++) {
            if (player.itemSlots[i] == 0) {
                sprites[5].paintFlags(g, 7, yPos - 3, 1, 0);
            } else if (player.itemSlots[i] == i + 1) {
                sprites[5].paintFlags(g, 7, yPos - 3, 17, 0);
            } else if (player.itemSlots[i] <= i) {
                sprites[5].paintFlags(g, 7, yPos - 3, 18, 0);
            } else {
                sprites[5].paintFlags(g, 7, yPos - 3, 19, 0);
            }

            selectFont(2);
            drawText(g, new StringBuffer().append(i + 1).append(".").toString(), 18, yPos - 3, Graphics.TOP | Graphics.RIGHT);
            selectFont(1);

            drawText(g, player.itemNames[i], 20, yPos, Graphics.TOP | Graphics.LEFT);

            yPos += 9;
            String name = player.itemDetails[i];

            // Detail lines longer than 20 characters are pushed 3 px further right.
            if (name.length() > 20) {
                drawText(g, name, screenWidth - 2, yPos, Graphics.TOP | Graphics.RIGHT);
            } else {
                drawText(g, name, screenWidth - 5, yPos, Graphics.TOP | Graphics.RIGHT);
            }

            yPos += 9;
            yPos += 9;
        }

        yPos -= 9;
        if (scrollOffset != 0) {
            sprites[5].paintFlags(g, (screenWidth + 20) >> 1, 34, 11, 5120);
        }

        if (scrollOffset < 10 - visibleCount) {
            sprites[5].paintFlags(g, (screenWidth + 20) >> 1, yPos + 5, 10, 1024);
        }
    }

    /**
     * Member picker: each of the five rows shows the name and up to two icon rows, with marks on
     * picked rows and pulsing brackets on the cursor row. Drawing stops before y 100.
     */
    private void drawMemberPicker(Graphics g) {
        int yPos = 0;
        drawFrame(g, 0, yPos);

        String label = getText(71);
        if (pickLimit > 0) {
            label = new StringBuffer().append(getText(413)).append(pickLimit).toString();
        }

        selectFont(2);
        applyFontStyle(0);
        drawText(g, label, (screenWidth + 20) >> 1, yPos + 4, Graphics.TOP | Graphics.HCENTER);
        yPos += 21;

        selectFont(1);
        applyFontStyle(2);
        yPos += 4;

        int split = 0;
        int splitType = 0;
        boolean reset = false;

        if (pickRow > firstPickable) {
            sprites[5].paintFlags(g, (screenWidth + 20) >> 1, yPos + 3, 11, 5120);
        }

        int selectorTop = -1;
        int selectorBot = -1;

        for (int i = firstShownRow; i < 5; i++) {
            int[] counts = player.stats[i];

            if (counts[0] == 0) {
                if (i < 5) {
                    drawText(g, getText(290), (screenWidth + 20) >> 1, yPos, Graphics.TOP | Graphics.HCENTER);
                    split += 9;
                }
            } else {
                // While picking from column 0, a member with a column-1 value of 0 is drawn in
                // style 3.
                if (pickColumn == 0 && counts[1] == 0) {
                    reset = true;
                    applyFontStyle(3);
                }

                drawText(g, player.getItemName(i), (screenWidth + 20) >> 1, yPos, Graphics.TOP | Graphics.HCENTER);

                if (reset) {
                    reset = false;
                    applyFontStyle(2);
                }

                split += 9;

                // A row stops drawing when its icon lines would pass y 100.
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

                // Picked rows get an animated mark at both ends.
                for (int p = 0; p < pickCount; p++) {
                    if (choice[p] == i) {
                        sprites[10].paintFlags(g, 24, (yPos + split) - 5, animFrame / 3, 5120);
                        sprites[10].paintFlags(g, screenWidth - 4, (yPos + split) - 5, animFrame / 3, 5120);
                    }
                }
            }

            if (i == pickRow) {

                selectorTop = yPos - 1;
                selectorBot = yPos + split;

                // A name-only row makes its brackets 5 px taller.
                if (split == 9) {
                    selectorBot += 5;
                }
            }

            // round the entry height up to whole text lines
            yPos += (split + 9 - 1) / 9 * 9;
            split = 0;

            if (i != 4 && yPos + 9 > 100) {
                break;
            }
        }

        if (selectorTop != -1) {
            // pulseTick cycles 0..6, so the selector brackets pulse inward by 0..3 px.
            int flash = (pulseTick) >> 1;

            sprites[15].paintFlags(g, flash + 24, selectorTop, 0, 0);
            sprites[15].paintFlags(g, (screenWidth - 4) - flash, selectorBot, 1, 0);
        }

        // A down arrow shows when qualifying rows lie below the cursor.
        if (lastPickable > pickRow) {
            if (split > 0) {
                yPos += (split + 9 - 1) / 9 * 9;
            }
            sprites[5].paintFlags(g, (screenWidth + 20) >> 1, yPos + 2 + 3, 10, 1024);
        }
    }

    final void drawFrame(Graphics g, int x, int y) {
        Sprite s;

        s = sprites[21];
        s.paint(g, x, y, 0);
    }

    /**
     * Picker input for one tick: back leaves, confirm toggles the cursor row in choice, and up and
     * down move the cursor. In view-only mode while connected, the song options follow the cursor
     * row.
     */
    private void handleInput() {
        pulseTick++;

        if (pulseTick > 6) {
            pulseTick = 0;
        }

        // Picks were completed last tick, so the saved follow-up state or screen runs now.
        if (picksDone) {
            picksDone = false;

            if (resumeState >= 1000) {
                runState(resumeState);
            } else {
                changeState(resumeState);
            }
            return;
        }

        boolean moved = false;

        if ((super.pressedKeys & 0x140000) != 0) {
            if (backState >= 1000) {
                runState(backState);
            } else {
                changeState(backState);
            }
        } else if ((super.pressedKeys & 0x21020) != 0) {
            // When pickLimit is 0 no rows are picked, and confirm leads to state 529 only while
            // connected and hasSourceOptions.
            if (pickLimit == 0) {
                if (connected) {
                    if (hasSourceOptions) {
                        changeState(529);
                    }
                }
                return;
            } else if (player.stats[pickRow][pickColumn] > 0) {
                // toggle the row: remove it if already chosen, else append it
                for (int i = 0; i < pickCount; i++) {
                    if (choice[i] == pickRow) {
                        System.arraycopy(choice, i + 1, choice, i, pickCount - i - 1);

                        pickCount--;
                        return;
                    }
                }

                choice[pickCount] = pickRow;
                pickCount++;

                if (pickCount >= pickLimit) {
                    picksDone = true;
                }
            }
        } else if ((super.pressedKeys & 0x2004) != 0) {
            moved = moveCursor(-1);
        } else if ((super.pressedKeys & 0x8100) != 0) {
            moved = moveCursor(1);
        }

        if (connected && moved) {
            if (pickLimit == 0) {
                sourceOptions = player.buildChain(pickRow);

                boolean showLabel;
                if ((showLabel = sourceOptions != null) != hasSourceOptions) {
                    hasSourceOptions = showLabel;

                    // Label 7 is shown only when the new row has options.
                    setPrimaryLabel(hasSourceOptions ? 7 : 0);
                }
            }
        }
    }

    /**
     * Steps through rows 0..4 with wraparound, skipping rows whose count in the active column is
     * below pickLimit. It returns false when no other row qualifies.
     */
    private boolean moveCursor(int dir) {
        int newRow = pickRow;

        do {
            if ((newRow += dir) < 0) {
                newRow = 4;
            }

            if (newRow >= 5) {
                newRow = 0;

                if (pickRow == -1) {
                    pickRow = 0;
                    return false;
                }
            }

            if (newRow == pickRow) {
                return false;
            }
        } while (player.stats[newRow][pickColumn] < pickLimit || (pickLimit == 0 && newRow >= 5 && player.stats[newRow][pickColumn] == 0));

        boolean moved = newRow > pickRow;
        pickRow = newRow;

        if (moved) {
            int usedH;

            // scroll down until the selected row fits on screen
            do {
                // Header of 25 px plus each row rounded up to 9-px lines, the same as
                // drawMemberPicker (9 + 12 + 12 = 33 becomes 36). Rows scroll off the top until
                // the cursor row fits within 100.
                int split;
                usedH = 25;

                for (int p = firstShownRow; p <= pickRow; p++) {
                    int[] counts = player.stats[p];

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
                    firstShownRow++;
                }
            } while (usedH > 100);
        }

        if (pickRow < firstShownRow) {
            firstShownRow = pickRow;
        }

        return true;
    }

    /**
     * Moves the player to selectedNode and charges the trip and the action. If the player was
     * elsewhere, nothing is charged yet and actionFailed tells the caller to animate the trip
     * first.
     */
    private void commitTurn() {
        centerOnFocus();

        if (actionFailed) {
            return;
        }

        // The previewed sweeps join the elapsed dial, and their minutes go to the player's clock.
        dayArc = dayArc + (travelArc + actionArc);
        actionArc = 0;
        player.addTime(pendingMinutes + travelMinutes);
        pendingMinutes = 0;
        travelArc = 0;
        travelMinutes = 0;
    }

    /**
     * True when the node is closed at arrival time. It then saves currentState and shows 1075.
     * Example: 9:50 plus a 20-minute trip is hour 10, so a 10-to-24 venue is open.
     */
    private boolean checkOpenHours() {
        int nodeIdx = nodeTable[selectedNode][0];
        int openHour = levelTable[nodeIdx][3];
        int closeHour = levelTable[nodeIdx][4];

        int currentHour = player.minutes + travelMinutes;
        currentHour = currentHour / 60 + player.hours;

        // Close hour 24 means open for the rest of the day, so it is replaced by an hour that
        // always lies after now.
        if (closeHour == 24) {
            closeHour = currentHour + 1;
        }

        if (currentHour < openHour || currentHour >= closeHour) {
            resumeState = currentState;
            runState(1075);
            return true;
        }

        return false;
    }

    // The hour a node opens, as checkOpenHours reads it.
    static int dayOf(int node) {
        return levelTable[nodeTable[node][0]][3];
    }

    /**
     * Paints the popup that open, startText/showText, addItemByKey and onTick build, its top at y:
     * the panel (sprite 18, or a rounded box as wide as the wrap width), the text lines,
     * then the items. While text is pending (textPending) the text scrolls and the two items stand side
     * by side; otherwise the items scroll. The selected item uses style 1, a greyed one (516)
     * style 3.
     */
    final void drawPanel(Graphics g, int y) {
        int centerX = GameCanvas.screenWidth >> 1;
        int lineStep = getFontHeight(1);
        int first = textPending ? scrollOffset : 0;
        int lines = textPending ? Math.min(visibleCount, messages.size() - first) : messages.size();
        // Rows: none without entries, a single row for the side-by-side pair while text is
        // pending, otherwise what fits below scrollOffset.
        int rows = entryCount == 0 ? 0 : textPending ? 1 : Math.min(visibleCount, entryCount - scrollOffset);
        if (sprites[18] != null) {
            sprites[18].paintFlags(g, centerX, y, 0, 1024);
        } else {
            // Without sprite 18 the box is sized from wrapWidth and the actual lines and rows.
            drawRoundedBox(g, centerX - (wrapWidth >> 1) - 6, y, wrapWidth + 12, 10 + lines * lineStep + rows * (itemHeight + rowGap));
        }
        selectFont(1);
        applyFontStyle(2);
        int rowY = y + 5;
        for (int i = first; i < first + lines; i++) {
            drawText(g, (String) messages.elementAt(i), centerX, rowY, Graphics.TOP | Graphics.HCENTER);
            rowY += lineStep;
        }
        for (int i = textPending ? 0 : scrollOffset; i < entryCount && i < (textPending ? 2 : scrollOffset + rows); i++) {
            applyFontStyle(i == selectedIndex ? 1 : itemFlags[i] == 516 ? 3 : 2);
            drawText(g, itemLabels[i], textPending ? centerX + (i == 0 ? -(wrapWidth >> 2) : wrapWidth >> 2) : centerX, rowY + rowGap, Graphics.TOP | Graphics.HCENTER);
            if (!textPending) {
                rowY += itemHeight + rowGap;
            }
        }
    }

    /**
     * Sets the top scroll limit (mapTopLimit) and right scroll limit (mapRightLimit). Preset 0 gives 393
     * and 80. An unknown preset keeps the old values but still subtracts 27 from mapTopLimit again.
     */
    public static void setLayoutPreset(int preset) {
        if (preset == 0) {
            mapTopLimit = 420;
            mapRightLimit = 80;
        } else if (preset == 1) {
            mapTopLimit = 345;
            mapRightLimit = 171;
        } else if (preset == 2) {
            mapTopLimit = 173;
            mapRightLimit = 171;
        } else if (preset == 3) {
            mapTopLimit = 173;
            mapRightLimit = 343;
        } else if (preset == 4) {
            mapTopLimit = 0;
            mapRightLimit = 515;
        }

        mapTopLimit -= 27;
    }

    /**
     * Maps minutes to dial degrees, 960 minutes per full turn, so the dial covers 8:00 to 24:00.
     * The result is negative and depends only on value: 120 gives -45, and 15 gives -5 after
     * truncation.
     */
    static int toRotationDegrees(int facing, int value) {
        return -(value * 360 / 960);
    }

    // Redraws the 43px tile backdrop covering the visible map area
    private void shiftMapBuffer(int dx, int dy) {
        // First call: the buffer gets one tile more than covers the screen in each direction (176
        // px gives 6 columns), and the shift is forced nonzero so it is drawn.
        if (backdrop == null) {
            bufferCols = (((screenWidth + 43) - 1) / 43) + 1;
            bufferRows = (((screenHeight + 43) - 1) / 43) + 1;
            backdrop = Image.createImage(bufferCols * 43, bufferRows * 43);

            dx = bufferCols + 1;
            dy = 0;
        }

        // Any nonzero shift redraws the whole buffer. A diagonal shift becomes two calls, and no
        // shift returns without drawing.
        if (dx != 0 && dy != 0) {
            shiftMapBuffer(dx, 0);
            shiftMapBuffer(0, dy);

            return;
        } else if (dx == 0 && dy == 0) {
            return;
        }

        Graphics g = backdrop.getGraphics();
        int cols = bufferCols;
        int rows = bufferRows;

        Sprite.setClip(0, 0, bufferCols * 43, bufferRows * 43);

        // While the level is done, a review is pending or the map is held, tiles are blacked out
        // and each node not yet equipped, except type 3, gets a marker.
        boolean drawExtras = player.levelDone || player.reviewFlag || player.holdFlag;

        if (drawExtras) {
            g.setColor(0);
            g.fillRect(0, 0, cols * 43, rows * 43);
        } else {
            int row = viewRow;
            short[] tileRow = null;

            for (int y = 0; y < rows; y++) {
                boolean hasRow;

                // Only the 12 x 12 area of tileMap has tiles. Anything outside it gets sprite 7.
                if (hasRow = (row >= 0 && row < 12)) {
                    tileRow = tileMap[row];
                }

                for (int x = 0; x < cols; x++) {
                    sprites[6].paint(g, x * 43, y * 43, 0);

                    if (hasRow && (viewCol + x >= 0) && (viewCol + x < 12)) {
                        // A tile value v is drawn with sprite index v + 7.
                        int frame = 128 + tileRow[viewCol + x] - 121;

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

        viewTop = (viewRow * 43);
        viewBottom = ((viewRow + rows) * 43);
        viewLeft = viewCol * 43;
        viewRight = (viewCol + cols) * 43;

        for (int k = 0; k < sortOrder.length; k++) {
            int nodeIndex = sortOrder[k];
            int nodeY = nodeCenterY(nodeIndex);

            int levelIdx = nodeTable[nodeIndex][0];

            // Nodes are drawn in y order so lower ones overlap higher ones. Only those whose
            // rectangle meets the buffered area are drawn.
            if (viewTop < nodeY + levelTable[levelIdx][1]) {
                int nodeX = nodeCenterX(nodeIndex);

                if (viewRight > nodeX && viewBottom > nodeY && viewLeft < nodeX + levelTable[levelIdx][0]) {
                    sprites[9].paintFlags(g, nodeX - viewCol * 43,
                            nodeY - viewRow * 43, levelIdx, 0);

                    if (drawExtras && levelIdx != 3 && !player.isEquipped(nodeIndex)) {
                        sprites[5].paintFlags(g,
                                nodeX + (levelTable[levelIdx][0] >> 1) - viewCol * 43,
                                nodeY + levelTable[levelIdx][1] - viewRow * 43,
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

    /**
     * Centres the camera on selectedNode and puts the cursor in the middle of the screen. Then it
     * moves the player there and sets actionFailed when that is a move.
     */
    private void centerOnFocus() {
        cursorScreenX = screenWidth >> 1;
        cursorScreenY = screenHeight >> 1;

        int nodeType = nodeTable[selectedNode][0];
        int originX = nodeCenterX(selectedNode) + (levelTable[nodeType][0] >> 1);
        int originY = nodeCenterY(selectedNode) + (levelTable[nodeType][1] >> 1);

        scrollViewTo(originX, originY);
        focusX = originX;
        focusY = originY;

        flashCount = levelTable[nodeType][1] >> 1;

        if (player.trackIndex != selectedNode) {
            player.trackIndex = selectedNode;
            actionFailed = true;
        } else {
            actionFailed = false;
        }
    }

    /**
     * 85 map units per 43-px tile: 170 gives 86.
     */
    private static int nodeCenterX(int node) {
        return (cellX[node] * 43) / 85;
    }

    private static int nodeCenterY(int node) {
        return (cellY[node] * 43) / 85;
    }

    /**
     * Clamps the camera in this order: left edge to 0, right edge to mapRightLimit, bottom to 516 less
     * an 8 px margin, and top to mapTopLimit. A later clamp wins, so tx can still come out negative
     * when mapRightLimit is narrower than the screen.
     */
    private void scrollViewTo(int targetX, int targetY) {
        // Camera left and top edges that would put the target at the screen centre.
        int tx = targetX - (screenWidth >> 1);
        int ty = targetY - (screenHeight >> 1);
        int originalTx = tx;
        int originalTy = ty;

        if (tx < 0) {
            tx = 0;
        }

        if (tx + screenWidth > mapRightLimit) {
            tx = mapRightLimit - screenWidth;
        }

        if (ty + screenHeight - 8 > 516) {
            ty = 516 - screenHeight + 8;
        }

        if (ty < mapTopLimit) {
            ty = mapTopLimit;
        }

        // Whatever the clamps took off moves the cursor instead, so it still points at the target.
        // With mapRightLimit 515, width 176 and target x 50: tx -38 becomes 0, and the cursor
        // moves from 88 to 50.
        cursorScreenX += (originalTx - tx);
        cursorScreenY += (originalTy - ty);

        int oldColumn = viewCol;
        int oldRow = viewRow;

        // Negative tx: -96 gives viewCol (-96 - 42) / 43 = -3 and viewOffsetX 10 - 43 = -33, and
        // -129 + 33 = -96 as required.
        if (tx < 0) {
            viewCol = (tx - 43 + 1) / 43;
            viewOffsetX = (-tx % 43) - 43;
        } else {
            viewCol = tx / 43;
            viewOffsetX = -(tx % 43);
        }

        // Negative ty sets row -1. This holds for ty from -42 to -1: -10 gives offset -33, and -43
        // + 33 = -10.
        if (ty < 0) {
            viewRow = -1;
            viewOffsetY = -ty - 43;
        } else {
            viewRow = ty / 43;
            viewOffsetY = -(ty % 43);
        }

        shiftMapBuffer(viewCol - oldColumn, viewRow - oldRow);
    }

    /**
     * Column 5 of the selected node's type row. selectedNode must not be -1.
     */
    public static int currentNodeValue() {
        int nodeType = nodeTable[selectedNode][0];
        return levelTable[nodeType][5];
    }

    /**
     * Created once at screen size and reused until applyReward drops it.
     */
    public final Image getScreenBuffer() {
        loadedCount = screenHeight - 8;

        if (backBuffer == null) {
            backBuffer = Image.createImage(screenWidth, screenHeight);
        }

        return backBuffer;
    }

    /**
     * Formats money with '$' (flag 2 suppresses it). English language codes use '.' for decimals
     * and ',' for grouping, and other languages swap them. Flag 1 abbreviates: 1234567 gives
     * "$1.23" plus text 277, and 25000 gives "$25" plus text 278.
     */
    public final String formatAmount(int value, int flags) {
        int decimalMark = 46;
        int groupMark = 44;

        if (languageCodes[langIndex].compareTo("en-GB") != 0 && languageCodes[langIndex].compareTo("en-US") != 0) {
            decimalMark = 44;
            groupMark = 46;
        }

        boolean noFormat = false;
        boolean isNegative = false;

        if (value < 0) {
            value = -value;
            isNegative = true;
        }

        StringBuffer result = new StringBuffer();

        if ((flags & 1) > 0) {
            if (value >= 1000000) {
                // Two decimals of the millions, padded to two digits, so 1050000 gives "1.05". A
                // zero fraction is left out.
                int fraction = (value / 10000) % 100;
                value /= 1000000;

                result = result.append(value);
                if (fraction > 0) {
                    result = result.append((char) decimalMark)
                            .append(SessionState.padNumber(fraction, 2));
                }
                result = result.append(getText(277));

                noFormat = true;
            } else if (value >= 10000) {
                int units = (value / 1000);
                result = result.append(units).append(getText(278));
                noFormat = true;
            } else if (value >= 1000 && screenWidth <= 132) {
                int thousands = value / 1000;
                int hundreds = value % 1000;
                hundreds = hundreds / 100;
                value /= 1000;

                result.append(thousands);
                result.append((char) decimalMark);
                result.append(hundreds);
                result.append(getText(278));
                noFormat = true;
            }
        }

        if (!noFormat) {
            // Groups of three digits are inserted from the right: 1234567 gives "567", then
            // ",234,567", then "1,234,567".
            while (value > 999) {
                StringBuffer n = result.insert(0, SessionState.padNumber(value % 1000, 3));
                result = n.insert(0, (char) groupMark);
                value /= 1000;
            }

            StringBuffer n = result.insert(0, value);
            result = n;
        }

        if (isNegative) {
            result = result.insert(0, '-');
        }

        if ((flags & 2) == 0) {
            result = result.insert(0, '$');
        }

        return result.toString();
    }

    // little-endian 16-bit value; 0 if reading fails
    private static short readShortLE() {
        // The low byte comes first, so bytes 0x34 and 0x12 give 0x1234.
        try {
            short low = (short) dataStream.read();
            return (short) (low + (short) (dataStream.read() << 8));
        } catch (Exception ex) {
            return 0;
        }
    }

    // little-endian 32-bit value; 0 if reading fails
    private static int readIntLE() {
        // Four bytes, low first, combined into one int.
        try {
            int low = dataStream.read();
            int second = dataStream.read();
            int third = dataStream.read();
            int high = dataStream.read();
            return (low + (second << 8) + (third << 16) + (high << 24));
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * A 16-bit count followed by 32-bit values truncated to short.
     */
    private static short[] readShortArray() {
        short[] a = new short[readShortLE()];

        for (int i = 0; i < a.length; i++) {
            a[i] = (short) readIntLE();
        }
        return a;
    }

    private static int[] readIntArray() {
        int[] a = new int[readShortLE()];

        for (int i = 0; i < a.length; i++) {
            a[i] = readIntLE();
        }
        return a;
    }

    /**
     * A 16-bit row count, then for each row its own 16-bit length and 32-bit values, so rows can
     * differ in length.
     */
    private static short[][] readShortMatrix() {
        short[][] m = new short[readShortLE()][];

        for (int i = 0; i < m.length; i++) {
            m[i] = new short[readShortLE()];
            for (int j = 0; j < m[i].length; j++) {
                m[i][j] = (short) readIntLE();
            }
        }
        return m;
    }

    private static int[][] readIntMatrix() {
        int[][] m = new int[readShortLE()][];

        for (int i = 0; i < m.length; i++) {
            m[i] = new int[readShortLE()];
            for (int j = 0; j < m[i].length; j++) {
                m[i][j] = readIntLE();
            }
        }
        return m;
    }
}
