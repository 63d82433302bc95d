/*
 * Runs a menu-driven online session screen on a MIDP device: it keeps a list of row vectors that
 * describe the current screen, reads key bits from the owning app each frame in update, and draws
 * those rows plus a screen-specific panel in paint. Screens change through open(screen, slide,
 * push, load), which copies the outgoing rows so they can slide away while the new ones slide in,
 * and pushes a (screen, cursor) pair that goBack later pops. Data-backed screens ask the
 * SoundChannel to fetch first and are built on a later open call, and paged item lists live in
 * four slot vectors whose entries stay null until fetched. The popup and the item menu, held as
 * ScrollMenu overlays, take all input while present. Four guitar slots and four song slots are
 * kept in a record-store record and in per-slot records.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameSession
{
	/**
	 * Owning app; key bits (pressedKeys, keysHeld), fonts, sprites, text drawing and the shared
	 * message list all come from it.
	 */
	private GameApp app = null;
	/**
	 * Channel for every fetch and upload request; a status of -1 stops update before any screen
	 * work, and while it is busy screen input is ignored.
	 */
	private SoundChannel sound = null;
	/**
	 * Held upper-cased, so it can be compared with upper-cased leaderboard names to find and
	 * highlight the player's own row.
	 */
	private String title = null;
	public int savedCount;
	/**
	 * Amount on the cash side of the transfer screen; copied from sound.getValue(1) when screen 10
	 * opens and changed only through shiftCoins.
	 */
	private long cash;
	/**
	 * Amount on the coins side of the transfer screen; copied from sound.getValue(0) when screen
	 * 10 opens.
	 */
	private long coins;
	/**
	 * Powers of ten from 1 to 100000000, indexed by unitSize; the nine entries match the nine
	 * digit cells drawn by drawPicker.
	 */
	private int[] digitSteps = new int[] {
		1, 10, 100,
		1000, 10000, 100000,
		1000000, 10000000, 100000000
	};
	/**
	 * Index into digitSteps, so it stays in 0..8; 0 selects the ones digit.
	 */
	private int unitSize = 0;
	/**
	 * Strip of ten icon frames side by side; one frame is iconStripWidth / 10 wide and iconHeight
	 * tall.
	 */
	private Image iconImage;
	private Image cornerImage = null;
	/**
	 * Width and height of the whole strip, read once in open(); iconHeight also sets the width
	 * reserved for the icon in each slot row.
	 */
	private int iconStripWidth;
	private int iconHeight;
	/**
	 * Panel size, set from the canvas size in open(); every layout value and clip rectangle below
	 * is derived from these two fields.
	 */
	private int mediaPanelW;
	private int mediaPanelH;
	/**
	 * Height of font 3, used to place the modal text above the bottom bar.
	 */
	private int statusRowH;
	/**
	 * Measured height of the transfer hint text; -1 means it is measured on the next paint of
	 * screen 10.
	 */
	private int hintHeight;
	/**
	 * Id of the screen being shown; -1 means none, and update then opens screen 0.
	 */
	public int screenState = -1;
	/**
	 * Index into rows of the highlighted entry for screens in subMode 0; drawRows also uses it to
	 * pick which entries fit.
	 */
	private int cursorIndex = 0;
	/**
	 * Vertical offset of the new rows during a slide: positive while they come up from below,
	 * negative while they come down from above, 0 at rest; input is only read at 0.
	 */
	private int scrollY;
	private int scrollSpeed;
	/**
	 * Input mode of the current screen: 0 walks selectable rows, 1 pages through a slot list, 2
	 * hands keys to handleSelection.
	 */
	private int subMode;
	/**
	 * Set to 3 by every addFooter call; the back key is acted on only at that value.
	 */
	private int screenDepth = 0;
	private Vector rows = new Vector();
	/**
	 * Copy of the previous screen's rows, drawn one panel away from scrollY during a slide; null
	 * when no slide is running.
	 */
	private Vector oldRows;
	/**
	 * Flat stack of Integer pairs, screen id pushed first and cursor second.
	 */
	private Vector backStack = new Vector();
	private int activeSlot = -1;
	/**
	 * Rows of slot items that fit on one page; computed in open() from the font height and panel
	 * height.
	 */
	private int itemsPerPage;
	/**
	 * Index of the last page, not the number of pages: 25 items at 10 per page give 2, 20 items
	 * give 1.
	 */
	private int pageCount;
	private int currentPage;
	/**
	 * Absolute item index of the cursor in each slot, not its position on the page; the page row
	 * is this value modulo itemsPerPage.
	 */
	private int[] slotCursors = new int[4];
	/**
	 * Vertical centre of the highlighted slot row, recorded while drawing and used as the start
	 * and end point of the item menu animation.
	 */
	public int selectedRowY;
	/**
	 * Page and cursor to move to once the needed items are present; restoreOrCommit copies them
	 * into currentPage and slotCursors.
	 */
	private int pendingPage;
	private int pendingCursor;
	/**
	 * Four vectors of MenuItem, one per slot; an entry is null until a page fetch fills it.
	 */
	public Vector slots = new Vector();
	/**
	 * Cached count of items whose status contains "NEW", one per slot; countNew reads it unless
	 * asked to recount.
	 */
	private int[] slotCounts;
	/**
	 * Item menu opened from a slot list; popup is a second overlay and is given input before it.
	 */
	ScrollMenu menu = null;
	ScrollMenu popup = null;
	/**
	 * Two sprites created when screen 7 opens; the stats panel and balance bar are drawn only when
	 * both are non-null.
	 */
	private Sprite[] volumeBars = new Sprite[2];
	/**
	 * Parallel arrays for the guitar screens, all read with currentIndex; guitarKeys.length sets
	 * the count used for wrapping.
	 */
	public String[] guitarNames = null;
	public String[] guitarTexts = null;
	public String[] guitarPlaces = null;
	public String title2 = null;
	public String[] guitarPictures = null;
	/**
	 * Parallel arrays for the song screen; songNames.length sets the wrap count in
	 * handleSelection, songKeys.length the count when drawing.
	 */
	public String[] songNames = null;
	public String[] songPlaces = null;
	public int[] songKeys = null;
	public byte[][] songBytes = null;
	public int[] guitarKeys = null;
	/**
	 * Selected item on the guitar and song screens; shared by both, so it carries over between
	 * them.
	 */
	public int currentIndex = 0;
	public byte[][] guitarPreviews = null;
	public int totalCount;
	/**
	 * First leaderboard entry shown; kept between 0 and countVisible() - visibleRows by
	 * handleSelection.
	 */
	private int scrollOffset;
	/**
	 * Rank printed beside the first entry in sound.scores.
	 */
	private int firstRank;
	/**
	 * Number of two-line leaderboard rows that fit, capped at countVisible(); -1 makes the next
	 * paint compute it.
	 */
	private int visibleRows = -1;
	/**
	 * Set to 11 or 12 when a leaderboard load starts, recording which board was asked for.
	 */
	public int boardType;
	/**
	 * Milliseconds spent idle on the main screen without an overlay; reset to 0 whenever another
	 * screen or overlay is showing.
	 */
	private int pauseOffset = 0;
	private static int wrappedIndex = -1;
	private int viewportTop = 0;
	/**
	 * State of the full-width confirm message; a height of -1 makes paint measure that text block
	 * before drawing it.
	 */
	private boolean modalActive = false;
	private String modalHeader = null;
	private String modalText = null;
	private int modalHeaderHeight;
	private int modalTextHeight;
	/**
	 * What dismissing the modal does; setConfirmMessage sets 1, which leaves the session.
	 */
	private int confirmMode;
	/**
	 * Per-slot data for the four stored guitars, written and read in a fixed order by saveSlots
	 * and loadSlots.
	 */
	boolean[] hasGuitar = new boolean[4];
	private String[] slotGuitarKeys = new String[4];
	String[] slotGuitarNames = new String[4];
	String[] slotGuitarTexts = new String[4];
	/**
	 * Per-slot data for the four stored songs; only keys and names are kept here, the song bytes
	 * live in per-slot records.
	 */
	boolean[] hasSong = new boolean[4];
	String[] slotSongKeys = new String[4];
	String[] slotSongNames = new String[4];

	public GameSession(MIDlet midlet, GameApp game)
	{
		// Keeps the game reference; the channel gets both the MIDlet and the game.
		app = game;
		this.sound = new SoundChannel(midlet, game);
		this.savedCount = 0;
		// All four cached NEW counts start at zero, so countNew returns 0 for every slot until a
		// recount or setSlotCount.
		this.slotCounts = new int[4];
		for (int i = 0; i < 4; i++) {
			this.slotCounts[i] = 0;
		}
	}

	/**
	 * Resets paging, cursor and layout state and loads the images, leaving screenState at -1 so
	 * that the next update builds screen 0; it must run before paint, because the panel size and
	 * itemsPerPage are set only here.
	 */
	public final void open()
	{
		currentPage = 0;
		pendingPage = 0;
		pendingCursor = 0;
		slotCursors = new int[4];
		screenState = -1;
		mediaPanelW = GameCanvas.screenWidth;
		mediaPanelH = GameCanvas.screenHeight;
		statusRowH = GameApp.getFontHeight(3);
		backStack.removeAllElements();
		int fontH = GameApp.getFontHeight(0);
		// A slot row is two text lines plus 2 px of gap.
		int slotRowH = ((fontH << 1) + 2);
		int headerH = headerHeight();
		int listBottom = (mediaPanelH - (fontH << 1));
		int listH = (listBottom - headerH);
		// With a 12 px font, a 20 px header and a 320 px panel: the list ends at 320 - 24 = 296,
		// leaves 296 - 20 = 276 px, and 276 / 26 gives 10 items per page.
		itemsPerPage = (listH / slotRowH);
		rows.removeAllElements();
		oldRows = null;
		// Parks the row origin one panel down; with oldRows null no slide runs until the first
		// open copies the rows.
		scrollY = mediaPanelH;
		scrollSpeed = 0;
		try {
			iconImage = Image.createImage("/icons_small.png");
			iconStripWidth = iconImage.getWidth();
			iconHeight = iconImage.getHeight();
			cornerImage = Image.createImage("/coloured_corner.png");
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		// Asks the app to load two assets by id before the session starts drawing.
		app.loadAsset(126);
		app.loadAsset(142);
	}

	public final SoundChannel sound()
	{
		return sound;
	}

	public final String title()
	{
		return title;
	}

	public final void setTitle(String name)
	{
		// Upper-cased here so that the equality tests against upper-cased score names in
		// drawScreen and open match; a null name throws.
		title = name.toUpperCase();
	}

	/**
	 * Only the first character is compared, so any place starting with the same letter as "Online"
	 * maps to "Handset" and everything else maps to "Online"; an empty string throws.
	 */
	private static String otherPlace(String place)
	{
		if ("Online".charAt(0) == place.charAt(0)) {
			return "Handset";
		}
		return "Online";
	}

	/**
	 * Counts places by first character only, so "Handset" matches any entry that begins with the
	 * same letter; the result is the basis of the four-item handset limit.
	 */
	private int countGuitarsAt(String place)
	{
		int count = 0;
		char first = place.charAt(0);
		for (int j = guitarPlaces.length - 1; j >= 0; j--) {
			if (first == guitarPlaces[j].charAt(0)) {
				count++;
			}
		}
		return count;
	}

	private int countSongsAt(String place)
	{
		int count = 0;
		char first = place.charAt(0);
		for (int j = songPlaces.length - 1; j >= 0; j--) {
			if (first == songPlaces[j].charAt(0)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Marking the channel busy right after the upload blocks screen input and lets checkCancel
	 * stop the request.
	 */
	public final void start(SessionState player)
	{
		sound.upload(false, player);
		this.sound.setBusy(true);
	}

	/**
	 * Key mask that counts as "select"; it narrows to a single bit when app.changed is set.
	 */
	private int actionMask()
	{
		if (app.changed) {
			return 131072;
		}
		return 135200;
	}

	/**
	 * Runs only while the channel is busy; on a cancel key it drops pending requests and clears
	 * busy, and if the channel status is already -1 it also closes both overlays and switches the
	 * app to state 100. A true result makes update stop for that frame.
	 */
	public final boolean checkCancel()
	{
		boolean handled = false;
		if ((this.sound != null) && (this.sound.isBusy())) {
			int keys = this.app.pressedKeys;
			// The masks differ with the app's soft-keys-only flag (changed). They are given as they
			// stand.
			if ((keys & (app.changed ? 262144 : 2359296)) != 0) {
				handled = true;
				this.sound.dropRequests();
				this.sound.setBusy(false);
				if (this.sound.getStatus() == -1) {
					this.sound.setMode(0);
					this.menu = null;
					this.popup = null;
					this.app.changeState(100);
				}
			}
		}
		return handled;
	}

	/**
	 * Runs one frame: modal dismissal, cancel, the idle timer, the lazy open of screen 0, then
	 * input for whichever of modal, popup, item menu, slide or screen is on top. Each of those
	 * layers returns early, so only one of them handles keys per frame.
	 */
	public final void update(int ms)
	{
		if (modalActive) {
			if ((app.pressedKeys & actionMask()) != 0) {
				// The modal is cleared before its mode is checked, so the rest of this frame runs
				// as if no modal were shown.
				modalActive = false;
				switch (confirmMode) {
					case 1:
						screenState = -1;
						sound.setMode(0);
						app.changeState(100);
						menu = null;
						popup = null;
						break;
					default:
						break;
				}
			}
		}
		if (checkCancel()) {
			return;
		}
		// Idle on the main screen for a minute: refresh and reset paging
		if ((screenState == 0) && (!modalActive) && (popup == null)) {
			pauseOffset += ms;
			// At 60000 ms the channel is marked busy, which blocks screen input until it is
			// cleared, and all slots go back to their first page; with 50 ms frames that is 1200
			// idle frames.
			if (pauseOffset >= 60000) {
				pauseOffset = 0;
				sound.setBusy(true);
				currentPage = 0;
				pendingPage = 0;
				pendingCursor = 0;
				slotCursors = new int[4];
			}
		} else {
			pauseOffset = 0;
		}
		// A channel status of -1 stops the frame before any screen is built or any key is read.
		if (sound.getStatus() == -1)
			return;
		if (screenState == -1) {
			// Screen 0 starts no fetch, so the load flag does not stop it, and slide 0 brings it
			// up from below.
			open(0, 0, false, true);
		}
		if (modalActive) {
			return;
		}
		if (popup != null) {
			popup.tick();
			if (!popup.isActive()) {
				popup.close();
				popup = null;
			}
			return;
		}
		if (menu != null) {
			menu.tick();
			if (!menu.isActive()) {
				menu.close();
				menu = null;
				// After the item menu closes, an emptied slot list returns to the previous screen
				// instead of showing an empty page.
				if ((subMode == 1) && (countSlot(activeSlot) <= 0)) {
					goBack();
				}
			}
			return;
		}
		// Slide transition: halve the remaining offset each frame
		if (oldRows != null) {
			// From 320: 160, 80, 40, 20, 10, 5, 3, 2, 1, then a step of 0 ends the slide. From a
			// negative start, -1 >> 1 is -1, so the value reaches 0 and the next frame's step of 0
			// ends it.
			int step = scrollY >> 1;
			scrollY -= step;
			if (step == 0) {
				scrollY = 0;
				oldRows = null;
			}
		}
		if ((scrollY == 0) && ((sound == null) || (!sound.isBusy()))) {
			switch (subMode) {
				case 0: {
					// Keys in 0x2004 move one selectable row back and keys in 0x8100 one row
					// forward; both wrap around the row list.
					if ((app.pressedKeys & 0x2004) != 0) {
						setNextSelectable(-1);
					}
					if ((app.pressedKeys & 0x8100) != 0) {
						setNextSelectable(1);
					}
					if (((app.pressedKeys & actionMask()) != 0) && (cursorIndex != -1)) {
						Vector row = (Vector) rows.elementAt(cursorIndex);
						// Only type 2 rows with flag bit 0 open anything; element 3 is the target
						// screen, and push is true so goBack can return here.
						if ((((Integer) row.elementAt(0)).intValue() == 2)
								&& ((((Integer) row.elementAt(1)).intValue() & 0x1) != 0)) {
							open(((Integer) row.elementAt(3)).intValue(), 0, true, true);
						}
					}
					break;
				}
				case 1: {
					// Every move below needs at least one item in the slot, so an empty list
					// ignores these keys.
					int hasItems = countSlot(activeSlot) > 0 ? 1 : 0;
					if (((app.pressedKeys & actionMask()) != 0) && (hasItems != 0)) {
						int slotIndex = activeSlot;
						int itemIndex = slotCursors[activeSlot];
						switch (slotIndex) {
							case 0:
							case 1:
							case 2: {
								// The break inside the value test leaves this switch, so an item
								// whose text is already present opens its menu and no request is
								// sent.
								Vector slot = (Vector) slots.elementAt(slotIndex);
								MenuItem item = (MenuItem) slot.elementAt(itemIndex);
								if (item != null) {
									if (item.value != null) {
										openItemMenu();
										break;
									}
									// Text not yet present: the channel is asked for this slot
									// index and item index.
									sound.openItem(true, slotIndex, itemIndex);
								}
								break;
							}
							default:
								break;
						}
					}
					if (((app.pressedKeys & 0x2004) != 0) && (hasItems != 0)) {
						// True only on the first row of a page; with 10 per page and the cursor at
						// 20, the previous page is loaded and the cursor goes to 1 * 10 + 9 = 19.
						if ((slotCursors[activeSlot] % itemsPerPage - 1) < 0) {
							if (currentPage > 0) {
								pendingPage = (currentPage - 1);
								// The cursor is not moved here; pageTo either fetches or commits
								// pendingCursor through restoreOrCommit.
								pendingCursor = (pendingPage * itemsPerPage + itemsPerPage - 1);
								pageTo(activeSlot, pendingCursor, false);
							}
						} else
							slotCursors[activeSlot]--;
					}
					if (((app.pressedKeys & 0x8100) != 0) && (hasItems != 0)) {
						// True only on the last row of a page; with 10 per page and the cursor at
						// 29, page 3 is requested with the cursor at 30.
						if ((slotCursors[activeSlot] % itemsPerPage + 1) > itemsPerPage - 1) {
							if (currentPage < pageCount) {
								pendingPage = (currentPage + 1);
								pendingCursor = (pendingPage * itemsPerPage);
								pageTo(activeSlot, pendingCursor, false);
							}
						} else
							slotCursors[activeSlot]++;
						// Keeps the cursor on the last item when the final page is short, e.g. at
						// most 22 for 23 items.
						if (slotCursors[activeSlot] > countSlot(activeSlot) - 1) {
							slotCursors[activeSlot] = (countSlot(activeSlot) - 1);
						}
					}
					// These two masks jump a whole page, landing on the last row of the previous
					// page or the first row of the next one; pageCount is the last page index, so
					// the forward jump stops there.
					if (((app.pressedKeys & 0x10010) != 0) && (hasItems != 0) && (currentPage > 0)) {
						pendingPage = (currentPage - 1);
						pendingCursor = (pendingPage * itemsPerPage + itemsPerPage - 1);
						pageTo(activeSlot, pendingCursor, false);
					}
					if (((app.pressedKeys & 0x4040) != 0) && (hasItems != 0) && (currentPage < pageCount)) {
						pendingPage = (currentPage + 1);
						pendingCursor = (pendingPage * itemsPerPage);
						pageTo(activeSlot, pendingCursor, false);
					}
					break;
				}
				case 2: {
					handleSelection();
					break;
				}
				default:
					break;
			}
			// Back keys are only read after the slide has ended and the channel is not busy, like
			// the other screen keys.
			if ((app.pressedKeys & 0x140000) != 0) {
				switch (screenDepth) {
					case 3:
						// Back with an empty back stack opens the popup instead of popping.
						if (backStack.isEmpty()) {
							// Shows a popup built from text ids 853 and 791; it takes over input
							// from the next frame.
							popup = new ScrollMenu(app, 0, 1, GameCanvas.getText(853),
									GameCanvas.getText(791), 17,
									1, 13, 2, true);
							return;
						}
						goBack();
						break;
					default:
						break;
				}
			}
		}
	}

	// Returns to the previous screen and cursor stored on the back stack
	private void goBack()
	{
		// Pops in the reverse of push order: cursor first, then screen. With an empty stack
		// elementAt throws, so callers first check that the stack holds a pair.
		int top = backStack.size();
		top--;
		int cursor = ((Integer) backStack.elementAt(top)).intValue();
		backStack.removeElementAt(top);
		top--;
		int screen = ((Integer) backStack.elementAt(top)).intValue();
		backStack.removeElementAt(top);
		// Slide 1 brings the earlier screen down from above; load is true, so a data-backed screen
		// starts its fetch again.
		open(screen, 1, false, true);
		// Set after open, because open resets cursorIndex to 0.
		cursorIndex = cursor;
	}

	/**
	 * Handles subMode 2 screens, choosing by screenState: 8 and 9 browse guitars, 10 is the
	 * transfer picker, 11 and 12 are leaderboards, 13 browses songs.
	 */
	private void handleSelection()
	{
		switch (screenState) {
			case 8:
			case 9:
				// Nothing runs unless the list has items and one of the keys in 0x3e154 is down,
				// so the preview below is only refreshed on frames with such a key.
				if ((guitarKeys.length > 0)
						&& (app.pressedKeys & 0x3e154) != 0) {
					if ((screenState == 8)
							&& (app.pressedKeys & actionMask()) != 0) {
						// With four guitars already on the handset, choosing an online one shows
						// text 850 and moves nothing; a guitar on the handset can always be moved
						// off.
						if ((countGuitarsAt("Handset") == 4)
								&& (guitarPlaces[currentIndex].equals("Online"))) {
							app.session.popup = new ScrollMenu(
									app, 3, 1, "",
									GameCanvas.getText(850), 17, 2, 0, 0, true);
						}
						if ((guitarPlaces[currentIndex].equals("Handset"))
								|| (countGuitarsAt("Handset") < 4)) {
							// The request asks for the guitar to go to the other place, as given
							// by otherPlace.
							sound.moveGuitar(true,
									guitarKeys[currentIndex],
									otherPlace(guitarPlaces[currentIndex]));
						}
					}
					if ((app.pressedKeys & 0x10010) != 0) {
						// Left and right step through the guitars and wrap at both ends: from 0
						// back to the last one, and from the last one to 0.
						currentIndex -= 1;
						if (currentIndex < 0) {
							currentIndex = (guitarKeys.length - 1);
						}
					}
					if ((app.pressedKeys & 0x4040) != 0) {
						currentIndex += 1;
						if (currentIndex > guitarKeys.length - 1) {
							currentIndex = 0;
						}
					}
					if (((app.pressedKeys & 0x2004) != 0) && (app.scrollOffset > 0)) {
						// Scrolls the description text; the upper limit is applied in drawScreen
						// once the wrapped line count is known.
						app.scrollOffset -= 1;
					}
					if ((app.pressedKeys & 0x8100) != 0) {
						app.scrollOffset += 1;
					}
					// A preview already held for this index is shown directly; otherwise the
					// channel is asked to load it by key and picture name.
					if ((guitarPreviews != null)
							&& (guitarPreviews[currentIndex] != null)) {
						sound.showPreview(guitarPreviews[currentIndex]);
						return;
					}
					sound.loadPreview(true, guitarKeys[currentIndex],
							guitarPictures[currentIndex]);
					return;
				}
				break;
			case 10: {
				// For example unitSize 2 gives 100; the 0x2004 keys move that much from coins to
				// cash and the 0x8100 keys move it back.
				int amt = 1 * digitSteps[unitSize];
				if ((app.pressedKeys & 0x2004) != 0) {
					shiftCoins(amt);
				}
				if ((app.pressedKeys & 0x8100) != 0) {
					shiftCoins(-amt);
				}
				// Left and right move the digit marker. The index is clamped to the range of the
				// digitSteps table.
				if ((app.pressedKeys & 0x4040) != 0) {
					if (unitSize > 0) {
						unitSize -= 1;
					}
				}
				if ((app.pressedKeys & 0x10010) != 0) {
					if (unitSize < digitSteps.length - 1) {
						unitSize += 1;
					}
				}
				if ((app.pressedKeys & actionMask()) != 0) {
					// Sends both edited totals to the channel and returns; the screen keeps its
					// values until it is opened again.
					sound.transfer(true, cash, coins);
					return;
				}
				break;
			}
			case 11:
			case 12:
				if ((visibleRows != -1)
						&& (sound.scores.size() > visibleRows)) {
					// Uses keysHeld rather than pressedKeys, so holding a key scrolls one row per
					// frame.
					if ((app.keysHeld & 0x2004) != 0) {
						if (scrollOffset > 0) {
							scrollOffset -= 1;
						}
					}
					if ((app.keysHeld & 0x8100) != 0) {
						// With 25 scores shown and 8 rows visible, the offset stays in 0..17.
						if (scrollOffset < countVisible() - visibleRows) {
							scrollOffset += 1;
						}
					}
				}
				break;
			case 13:
				// Same flow as the guitar screens, with the 0x34050 key set, text 455 for the
				// full-handset message, and no preview.
				if ((songNames.length > 0)
						&& (app.pressedKeys & 0x34050) != 0) {
					if ((app.pressedKeys & actionMask()) != 0) {
						if ((countSongsAt("Handset") == 4)
								&& (songPlaces[currentIndex].charAt(0) == "Online".charAt(0))) {
							app.session.popup = new ScrollMenu(
									app, 3, 1, "",
									GameCanvas.getText(455), 17, 2, 0, 0, true);
						}
						if ((songPlaces[currentIndex].charAt(0) == "Handset".charAt(0))
								|| (countSongsAt("Handset") < 4)) {
							sound.moveSong(true,
									songKeys[currentIndex],
									otherPlace(songPlaces[currentIndex]));
						}
					}
					if ((app.pressedKeys & 0x10010) != 0) {
						currentIndex -= 1;
						if (currentIndex < 0) {
							currentIndex = (songNames.length - 1);
						}
					}
					if ((app.pressedKeys & 0x4040) != 0) {
						currentIndex += 1;
						if (currentIndex > songNames.length - 1) {
							currentIndex = 0;
							return;
						}
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * A positive amount moves coins into cash and a negative one moves cash back; the move is
	 * dropped when either total would go below zero, e.g. coins 50 with an amount of 100.
	 */
	private void shiftCoins(int amount)
	{
		if ((coins - amount >= 0L) && (cash + amount >= 0L)) {
			coins -= amount;
			cash += amount;
		}
	}

	/**
	 * Builds new row vectors holding copies of the String and Integer elements, so oldRows does
	 * not share row vectors with rows. Elements of other types are left out, which every row built
	 * in this class satisfies.
	 */
	private static Vector copyRows(Vector source)
	{
		Vector copy = new Vector();
		int count = source.size();
		for (int j = 0; j < count; j++) {
			Vector row = (Vector) source.elementAt(j);
			Vector rowCopy = new Vector();
			for (int k = 0; k < row.size(); k++) {
				Object element;
				if ((element = row.elementAt(k)) instanceof String) {
					rowCopy.addElement(new String(element.toString()));
				}
				if ((element instanceof Integer)) {
					rowCopy.addElement(new Integer(((Integer) element).intValue()));
				}
			}
			copy.addElement(rowCopy);
		}

		return copy;
	}

	private void drawBadge(Graphics graphics, int x, int y)
	{
		// Paints frame 12 of sprite 5 at the given point with flag value 1536; used as the cursor
		// marker on entries and slot rows.
		app.sprites[5].paintFlags(graphics, x, y, 12, 1536);
	}

	/**
	 * Draws the background, the outgoing and incoming rows, then any item menu, popup and modal,
	 * in that order, so later layers cover earlier ones.
	 */
	public final void paint(Graphics graphics)
	{
		graphics.setClip(0, 0, mediaPanelW, mediaPanelH);
		boolean covered = false;
		// A ready overlay that is not animating covers the panel, so the background and rows are
		// skipped; while it animates they stay visible behind it.
		if ((menu != null) && (menu.isReady())) {
			covered = true;
		}
		if ((popup != null) && (popup.isReady())) {
			covered = true;
		}
		if ((menu != null) && (menu.animating)) {
			covered = false;
		}
		if ((popup != null) && (popup.animating)) {
			covered = false;
		}
		if (!covered) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, mediaPanelW, mediaPanelH);
			if (cornerImage != null) {
				graphics.drawImage(cornerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				// Transform 2 is the MIDP mirror transform, so the corner image is flipped and
				// placed against the right edge.
				graphics.drawRegion(cornerImage, 0, 0, cornerImage
						.getWidth(), cornerImage.getHeight(), 2, mediaPanelW
								- cornerImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
			}
			if (oldRows != null) {
				// The old rows sit one panel away on the side opposite the incoming ones: with a
				// 320 px panel and scrollY 100 they are drawn at -220.
				int oldY = scrollY > 0 ? scrollY - mediaPanelH : scrollY
						+ mediaPanelH;
				drawRows(graphics, oldRows, 0, oldY);
			}
			drawRows(graphics, rows, 0, scrollY);
		}
		if (menu != null) {
			menu.paint(graphics);
		}
		if (popup != null) {
			popup.paint(graphics);
		}
		if (modalActive) {
			graphics.setClip(0, 0, mediaPanelW, mediaPanelH);
			int margin = percentWidth(5);
			GameApp.selectFont(0);
			app.applyFontStyle(0);
			// Measure both text blocks once
			if (modalTextHeight == -1) {
				// Measured at y = mediaPanelH, below the panel; the low ten bits of the return are
				// used as the block height.
				modalHeaderHeight = (GameApp.measureText(graphics, modalHeader,
						margin, mediaPanelH, mediaPanelW - (margin << 1), Graphics.TOP | Graphics.LEFT,
						false) & 0x3ff);
				graphics.setClip(0, 0, mediaPanelW, mediaPanelH);
				modalTextHeight = (GameApp.measureText(graphics, modalText, margin,
						mediaPanelH, mediaPanelW - (margin << 1), Graphics.TOP | Graphics.LEFT,
						false) & 0x3ff);
			}
			int bottomBarY = mediaPanelH - statusRowH;
			// Stacked upward from the bottom: with a 320 px panel, a 16 px status row, 40 px of
			// text and a 20 px header, text starts at 248 and the header band at 228.
			int textY = bottomBarY - statusRowH - modalTextHeight;
			int headerY = textY - modalHeaderHeight;
			graphics.setClip(0, 0, mediaPanelW, mediaPanelH);
			graphics.setColor(16711680);
			graphics.fillRect(0, headerY, mediaPanelW, modalHeaderHeight);
			GameApp.measureText(graphics, modalHeader, margin, headerY,
					mediaPanelW - (margin << 1), Graphics.TOP | Graphics.LEFT, false);
			graphics.setClip(0, 0, mediaPanelW, mediaPanelH);
			graphics.setColor(0);
			graphics.fillRect(0, textY, mediaPanelW, mediaPanelH
					- textY);
			GameApp.measureText(graphics, modalText, margin, textY,
					mediaPanelW - (margin << 1), Graphics.TOP | Graphics.LEFT, false);
			graphics.setClip(0, 0, mediaPanelW, mediaPanelH);
			// Draws text id 20 in the bottom-left corner, on top of the modal.
			app.drawText(graphics, GameCanvas.getText(20), 2, mediaPanelH - 2, Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	// Row vectors: [0] type (1 header, 2 entry, 3 slot list, 4 footer, 5 screen id), [1] flags
	private void drawRows(Graphics graphics, Vector list, int x, int y)
	{
		// Two passes: the first counts entry rows and the header rows before the cursor, the
		// second draws rows from y down, skipping entries so the cursor stays visible. It also
		// draws the scroll arrows, and finally the screen panel named by the type 5 row, starting
		// at the y reached after the rows.
		int top = y;
		int count = list.size();
		int screenId = -1;
		// Uses whatever font is selected when drawRows is called, which can differ from font 1
		// used to draw the entries themselves.
		int entryH = GameApp.getCurrentFont().getHeight() + 4 + 2;
		// A 320 px panel, a 20 px header and an 18 px entry give (320 - 40) / 18 = 15 entries.
		int maxEntries = (mediaPanelH - headerHeight() - headerHeight()) / entryH;
		int entryCount = 0;
		int headCount = 0;
		boolean pastCursor = false;
		for (int index = 0; index < count; index++) {
			Vector row = (Vector) list.elementAt(index);
			int type = ((Integer) row.elementAt(0)).intValue();
			if (type == 2) {
				entryCount++;
			} else if (!pastCursor) {
				headCount++;
			}
			if (index == cursorIndex) {
				pastCursor = true;
			}
		}
		int skip = 0;
		// Skips entries so the cursor stays within the maxEntries rows that fit. Header rows that
		// come before the cursor do not count.
		if (cursorIndex - headCount >= maxEntries) {
			// With 3 head rows, room for 5 entries and the cursor on row 9: 9 + 1 - 3 - 5 = 2
			// entries are skipped.
			skip = cursorIndex + 1 - headCount - maxEntries;
		}
		boolean moreBelow = false;
		boolean moreAbove = false;
		if (entryCount > 0) {
			// Arrows are shown only when the list has entries: one if rows follow the cursor, one
			// if the cursor is past the leading non-entry rows.
			if (cursorIndex < count - 1) {
				moreBelow = true;
			}
			if (cursorIndex > headCount) {
				moreAbove = true;
			}
		}
		int drawn = 0;
		for (int index = 0; index < count; index++) {
			Vector row = (Vector) list.elementAt(index);
			int type = ((Integer) row.elementAt(0)).intValue();
			switch (type) {
				case 1: {
					GameApp.selectFont(2);
					app.applyFontStyle(0);
					int headerH = headerHeight();
					String text = (String) row.elementAt(2);
					// Headers use font 2, centred across the panel within a band of
					// headerHeight().
					app.drawText(graphics, text, 0 + (mediaPanelW >> 1), y + (headerH >> 1), Graphics.VCENTER | Graphics.HCENTER);
					y += headerH;
					break;
				}
				case 2: {
					if (skip > 0) {
						skip--;
						break;
					}
					GameApp.selectFont(1);
					app.applyFontStyle(2);
					int fontH = GameApp.getCurrentFont().getHeight();
					int boxH = fontH + 4;
					int rowStep = boxH + 2;
					// Boxes are inset 5% on each side; the white box is drawn 2 px inside the
					// black one to form the border.
					int marginX = (5 * mediaPanelW / 100);
					int boxW = mediaPanelW - (marginX << 1);
					graphics.setColor(0);
					graphics.fillRoundRect(marginX + 0, y, boxW, boxH, 5, 5);
					graphics.setColor(16777215);
					graphics.fillRoundRect(marginX + 0 + 2, y + 2,
							boxW - 4, boxH - 4, 5, 5);
					String text = (String) row
							.elementAt(2);
					int textY = y + (boxH - fontH >> 1);
					app.drawText(graphics, text, marginX + 0
							+ 4, textY - 3, Graphics.TOP | Graphics.LEFT);
					int flags;
					// Flag bit 0x2 adds the item count on the right. Bits 0x8, 0x10 and 0x20 pick
					// slot 0, 1 or 2, and a later bit overrides an earlier one: flags 23 = 1 + 2 +
					// 4 + 16 picks slot 1.
					if (((flags = ((Integer) row
							.elementAt(1)).intValue()) & 0x2) > 0) {
						int slot = 0;
						if ((flags & 0x8) > 0) {
							slot = 0;
						}
						if ((flags & 0x10) > 0) {
							slot = 1;
						}
						if ((flags & 0x20) > 0) {
							slot = 2;
						}
						GameApp.selectFont(1);
						// Blink the count when the slot has new items
						if ((countSlot(slot) > 0)
								&& (countNew(slot,
										false) > 0)
								&& ((flags & 0x4) > 0)) {
							// Cycles every 256 ms: style 1 for 128 ms, style 0 for 64 ms, style 2
							// for 64 ms. The cycle runs only when the slot has NEW items and the
							// row has flag 0x4.
							if ((System.currentTimeMillis() & 0xFF) < 128L) {
								app.applyFontStyle(1);
							} else if ((System.currentTimeMillis() & 0xFF) < 192L) {
								app.applyFontStyle(0);
							} else {
								app.applyFontStyle(2);
							}
						} else {
							app.applyFontStyle(2);
						}
						app.drawText(graphics,
								String.valueOf(countSlot(slot)), mediaPanelW - marginX - 4, textY - 3, Graphics.TOP | Graphics.RIGHT);
					}
					if (index == cursorIndex) {
						drawBadge(graphics, marginX + 0, y + (boxH >> 1));
					}
					y += rowStep;
					drawn++;
					break;
				}
				// A slot list row draws the paged items itself; it does not advance y.
				case 3:
					drawSlotList(graphics, 0, y, top);
					break;
				case 4: {
					int leftCode = ((Integer) row.elementAt(2)).intValue();
					String leftLabel = (String) row.elementAt(3);
					// Pinned to the panel bottom plus top, so a footer slides together with its
					// rows; a code of 0 or an empty label hides that side.
					int footerY = mediaPanelH - GameApp.getFontHeight(3) + top;
					if ((leftCode != 0) && (leftLabel.length() > 0)) {
						drawLabelAt(graphics, leftLabel, Graphics.LEFT, 0, footerY);
					}
					int rightCode = ((Integer) row.elementAt(4)).intValue();
					String rightLabel = (String) row.elementAt(5);
					if ((rightCode != 0) && (rightLabel.length() > 0)) {
						drawLabelAt(graphics, rightLabel, Graphics.RIGHT, 0, footerY);
					}
					break;
				}
				case 5:
					// Only records the id; the panel for it is drawn after the loop by drawScreen.
					screenId = ((Integer) row.elementAt(2)).intValue();
					break;
				default:
					break;
			}
			// Drawing stops once maxEntries entries have been drawn, so rows past that point are
			// not drawn. That includes a type 5 row placed after them.
			if (drawn >= maxEntries) {
				break;
			}
		}
		// Both arrows are drawn from sprite 5 centred near the panel bottom, frame 11 for rows
		// above and frame 10 for rows below, with different anchor flags.
		if (moreAbove) {
			int arrowH = (app.sprites[5].getFrameHeight(11) + 3);
			app.sprites[5].paintFlags(graphics, mediaPanelW >> 1, mediaPanelH - arrowH, 11, 5120);
		}
		if (moreBelow) {
			int arrowH = (app.sprites[5].getFrameHeight(10) + 3);
			app.sprites[5].paintFlags(graphics, mediaPanelW >> 1, mediaPanelH - arrowH, 10, 1024);
		}
		drawScreen(graphics, screenId, 0, y, top);
	}

	/**
	 * Draws the label in font 1, 2 px in from the left edge when anchor is LEFT and 2 px in from
	 * the right edge otherwise, offset by x.
	 */
	private void drawLabelAt(Graphics graphics, String label, int anchor, int x, int y)
	{
		GameApp.selectFont(1);
		app.applyFontStyle(0);
		int edgeX;
		if (anchor == Graphics.LEFT) {
			edgeX = 2;
		} else {
			edgeX = mediaPanelW - 2;
		}
		app.drawText(graphics, label, edgeX + x, y, anchor);
	}

	/**
	 * Draws the body of a data screen below the rows, using y as its top and top as the row
	 * origin, so bottom-anchored parts slide with the rest.
	 */
	private void drawScreen(Graphics graphics, int screen, int x, int y, int top)
	{
		switch (screen) {
			case 7: {
				GameApp.selectFont(1);
				app.applyFontStyle(0);
				Sprite avatar = sound.avatar();
				int balance = app.player.funds;
				// Player price, demand and rating are shown divided by ten, truncated.
				int priceValue = app.player.price / 10;
				int demandValue = app.player.demand / 10;
				int ratingValue = app.player.rating / 10;
				int left;
				int size;
				int bottom;
				if (avatar != null) {
					left = percentWidth(5);
					size = avatar.getBaseWidth();
					avatar.paint(graphics, x + left, y, 0);
					bottom = y + avatar.getBaseHeight();
				} else {
					left = percentWidth(5);
					// Without an avatar, a rounded square of a quarter of the panel height plus 8
					// px takes its place, so the text column still has a left edge.
					size = mediaPanelH >> 2;
					graphics.setColor(16777215);
					graphics.fillRoundRect(x + left, y, size + 8, size + 8, 8, 8);
					bottom = y + size + 8;
				}
				GameApp.selectFont(1);
				int lineH = GameApp.getFontHeight(1);
				lineH -= 3;
				int textY = y;
				int colLeft = left + size + 2;
				// Text is centred in the space to the right of the avatar: colLeft plus half of
				// what remains of the width.
				int centreX = colLeft + (mediaPanelW - colLeft >> 1);
				app.applyFontStyle(0);
				String cashLabel = GameCanvas.getText(185);
				int cashLabelW = GameApp.getStringWidth(1, cashLabel);
				app.drawText(graphics, cashLabel, centreX - (cashLabelW >> 1), textY, Graphics.TOP | Graphics.LEFT);
				textY += lineH;
				String cashText = app.formatAmount((int) sound.getValue(1), 0);
				int cashTextW = GameApp.getStringWidth(1, cashText);
				app.drawText(graphics, cashText, centreX - (cashTextW >> 1), textY, Graphics.TOP | Graphics.LEFT);
				textY += lineH;
				String coinsLabel = GameCanvas.getText(779);
				int coinsLabelW = GameApp.getStringWidth(1, coinsLabel);
				app.drawText(graphics, coinsLabel, centreX - (coinsLabelW >> 1), textY, Graphics.TOP | Graphics.LEFT);
				textY += lineH;
				String coinsText = app.formatAmount((int) sound.getValue(0), 0);
				int coinsTextW = GameApp.getStringWidth(1, coinsText);
				app.drawText(graphics, coinsText, centreX - (coinsTextW >> 1), textY, Graphics.TOP | Graphics.LEFT);
				textY += lineH;
				// The stats panel starts below whichever is lower, the four text lines or the
				// avatar.
				if (textY < bottom) {
					textY = bottom;
				}
				int statsTop = textY + percentHeight(4);
				if (volumeBars[0] != null && volumeBars[1] != null) {
					app.applyFontStyle(2);
					int barH = GameApp.getFontHeight(1) + 4;
					// The balance bar sits one line above the panel bottom; a negative balance is
					// shown as 0.
					int barY = mediaPanelH + top - lineH - barH;
					graphics.setColor(16777215);
					int barX = percentWidth(10);
					graphics.fillRoundRect(barX, barY, mediaPanelW - (barX << 1), barH, 8, 8);
					int barRight = mediaPanelW - barX;
					app.drawText(graphics, GameCanvas.getText(846) + ':', barX + 1,
							barY + (barH - lineH >> 1) - 3, Graphics.TOP | Graphics.LEFT);
					app.drawText(graphics, String.valueOf(balance < 0 ? 0 : balance), barRight - 1,
							barY + (barH - lineH >> 1) - 3, Graphics.TOP | Graphics.RIGHT);
					app.applyFontStyle(2);
					int panelBottom = barY - percentHeight(3);
					int panelH = panelBottom - statsTop;
					int panelX = percentWidth(10);
					int panelW = mediaPanelW - (panelX << 1);
					graphics.setColor(16777215);
					graphics.fillRoundRect(panelX, statsTop, panelW, panelH, 8, 8);
					// The panel is split into three equal bands with each stat centred in its
					// band: a 90 px panel puts rows at +15, +45 and +75.
					int third = panelH / 3;
					int iconHalfW = app.sprites[5].getFrameWidth(1) >> 1;
					int iconHalfH = app.sprites[5].getFrameHeight(1) >> 1;
					int rowY = statsTop + (third >> 1);
					int labelX = panelX + 4 + (iconHalfW << 1);
					int valueX = panelX + panelW - 2;
					app.sprites[5].paintFlags(graphics, panelX + 2, rowY - iconHalfH, 1, 0);
					app.drawText(graphics, GameCanvas.getText(182) + ':', labelX, rowY, Graphics.VCENTER | Graphics.LEFT);
					app.drawText(graphics, String.valueOf(priceValue), valueX, rowY, Graphics.VCENTER | Graphics.RIGHT);
					int row2 = statsTop + third + (third >> 1);
					int half6 = app.sprites[5].getFrameHeight(6) >> 1;
					app.sprites[5].paintFlags(graphics, panelX + 2, row2 - half6, 6, 0);
					app.drawText(graphics, GameCanvas.getText(184) + ':', labelX, row2, Graphics.VCENTER | Graphics.LEFT);
					app.drawText(graphics, String.valueOf(demandValue), valueX, row2, Graphics.VCENTER | Graphics.RIGHT);
					int row3 = statsTop + (third << 1) + (third >> 1);
					int half7 = app.sprites[5].getFrameHeight(7) >> 1;
					app.sprites[5].paintFlags(graphics, panelX + 2, row3 - half7, 7, 0);
					app.drawText(graphics, GameCanvas.getText(183) + ':', labelX, row3, Graphics.VCENTER | Graphics.LEFT);
					app.drawText(graphics, String.valueOf(ratingValue), valueX, row3, Graphics.VCENTER | Graphics.RIGHT);
					return;
				}
				break;
			}
			case 8:
			case 9: {
				Sprite preview = sound.previewSprite();
				if (guitarKeys.length > 0) {
					boolean compact = false;
					// Text wraps at 7/8 of the width. The gap is a sixteenth of the height minus
					// 12, floored at 0: a 320 px panel gives 8.
					int textWidth = mediaPanelW * 7 >> 3;
					int gap = (mediaPanelH >> 4) - 12;
					int lineH = GameApp.getFontHeight(1);
					int footerY = mediaPanelH + top - lineH - lineH;
					if (gap < 0) {
						gap = 0;
					}
					// Panels shorter than 220 px switch to compact mode: wider text, no gaps, and
					// the location moved into the footer line.
					if (mediaPanelH < 220) {
						compact = true;
						textWidth = mediaPanelW - 4;
						gap = 0;
					}
					graphics.setClip(0, 0, mediaPanelW, mediaPanelH);
					if (preview != null) {
						int fontH = GameApp.getCurrentFont().getHeight();
						int nameY = y + (GameApp.getCurrentFont().getHeight() >> 1);
						String name = guitarNames[currentIndex].toUpperCase();
						app.drawText(graphics, name, mediaPanelW >> 1, nameY, Graphics.VCENTER | Graphics.HCENTER);
						int nameW = GameApp.getCurrentFont().stringWidth(name);
						// Frames 12 and 9 of sprite 5 are placed 8 px past each end of the name.
						app.sprites[5].paintFlags(graphics, mediaPanelW + nameW + 16 >> 1, nameY, 12, 1536);
						app.sprites[5].paintFlags(graphics, mediaPanelW - nameW - 16 >> 1, nameY, 9, 1536);
						int imageY = nameY + (gap + fontH + 4);
						preview.paintFlags(graphics, x + (mediaPanelW >> 1), imageY + (preview.getBaseHeight() >> 1), 0, 0);
						int textY = imageY + (gap + preview.getBaseHeight());
						if (!compact) {
							String where = GameCanvas.getText(857);
							if (guitarPlaces[currentIndex].toUpperCase().charAt(0) == "Online".charAt(0)) {
								where = GameCanvas.getText(858);
							}
							app.drawText(graphics, where, mediaPanelW >> 1, textY, Graphics.TOP | Graphics.HCENTER);
							textY += gap + fontH + 2;
						}
						int lineY = textY + (fontH >> 1);
						// The number of description lines is the space from the first text line to
						// the footer, divided by the font height.
						app.visibleCount = (footerY - lineY) / fontH;
						if (guitarTexts[currentIndex] != null) {
							String description = guitarTexts[currentIndex].toUpperCase();
							fillList(currentIndex, description, textWidth);
							int size = app.messages.size();
							if (app.visibleCount > size) {
								app.visibleCount = size;
							}
							// Keeps the last page full: with 10 lines, 4 visible and offset 8, the
							// offset is pulled back to 6.
							if (app.visibleCount + app.scrollOffset > size) {
								app.scrollOffset = size - app.visibleCount;
							}
							if (app.scrollOffset > 0) {
								app.sprites[5].paintFlags(graphics, GameCanvas.screenWidth >> 1, lineY + 3, 11, 5120);
							}
							// When lines remain below the window, a down arrow is drawn under the
							// last visible line and drawing stops at the window end.
							if (size > app.scrollOffset + app.visibleCount) {
								size = app.scrollOffset + app.visibleCount;
								app.sprites[5].paintFlags(graphics, GameCanvas.screenWidth >> 1,
										lineY + 2 + 3 + app.visibleCount * fontH, 10, 1024);
							}
							for (int line = app.scrollOffset; line < size; line++) {
								app.drawText(graphics, (String) app.messages.elementAt(line), mediaPanelW >> 1, lineY, Graphics.TOP | Graphics.HCENTER);
								lineY += fontH;
							}
						}
					}
					GameApp.selectFont(1);
					GameApp.applyFontStyleStatic(0);
					graphics.setClip(0, 0, mediaPanelW, mediaPanelH);
					if (compact) {
						String where = GameCanvas.getText(857);
						if (guitarPlaces[currentIndex].toUpperCase().charAt(0) == "Online".charAt(0)) {
							where = GameCanvas.getText(858);
						}
						app.drawText(graphics, where, 4, footerY, Graphics.TOP | Graphics.LEFT);
						app.drawText(graphics, String.valueOf(currentIndex + 1) + '/' + guitarKeys.length,
								mediaPanelW - 4, footerY, Graphics.TOP | Graphics.RIGHT);
					} else {
						app.drawText(graphics, String.valueOf(currentIndex + 1) + '/' + guitarKeys.length,
								mediaPanelW >> 1, footerY, Graphics.TOP | Graphics.HCENTER);
					}
					graphics.setClip(0, 0, mediaPanelW, mediaPanelH);
					return;
				}
				// An empty list shows only text 792. Since + binds tighter than >>, the x argument
				// is (x + mediaPanelW) / 2.
				GameApp.selectFont(1);
				app.applyFontStyle(0);
				GameApp.measureText(graphics, GameCanvas.getText(792), x + mediaPanelW >> 1,
						(mediaPanelH >> 1) + top, mediaPanelW, Graphics.TOP | Graphics.HCENTER, false);
				graphics.setClip(0, 0, mediaPanelW, mediaPanelH);
				return;
			}
			case 10: {
				// The cash picker sits at the top with upward markers; the coins picker below uses
				// downward ones. Both mark the digit given by unitSize.
				int pickerH = drawPicker(graphics, y, (int) cash, GameCanvas.getText(776), false, unitSize);
				int afterPicker = y + pickerH;
				int margin = percentWidth(3);
				int textX = margin + 11 + margin;
				int textRight = mediaPanelW - margin;
				int textW = textRight - textX;
				if (this.hintHeight == -1) {
					// Measured once per opening of the screen, at y = mediaPanelH, below the
					// panel; only the low ten bits are used.
					this.hintHeight = GameApp.measureText(graphics, GameCanvas.getText(778), textX,
							mediaPanelH, textW, Graphics.TOP | Graphics.LEFT, false) & 0x3ff;
				}
				GameApp.selectFont(1);
				GameApp.applyFontStyleStatic(0);
				int hintY = mediaPanelH + top - GameApp.getFontHeight(1) - this.hintHeight;
				GameApp.measureText(graphics, GameCanvas.getText(778), textX, hintY, textW, Graphics.TOP | Graphics.LEFT, false);
				graphics.setClip(0, 0, mediaPanelW, mediaPanelH);
				int arrowY = hintY + (this.hintHeight - 10 >> 1);
				app.sprites[5].paintFlags(graphics, margin, arrowY, 11, 0);
				app.sprites[5].paintFlags(graphics, margin, arrowY + 4 + 2, 10, 0);
				// Centres the coins picker in the gap between the cash picker and the hint:
				// afterPicker plus half of the space left after its own height.
				drawPicker(graphics, afterPicker + (hintY - afterPicker - pickerH >> 1), (int) coins,
						GameCanvas.getText(777), true, unitSize);
				return;
			}
			case 11:
			case 12: {
				// Columns start at 2% for the rank and 33% for the name; points are right-aligned
				// 2% from the right edge.
				int left = percentWidth(2);
				int nameX = percentWidth(33);
				int right = mediaPanelW - left;
				GameApp.selectFont(0);
				GameApp.applyFontStyleStatic(0);
				int lineH = GameApp.getFontHeight(0);
				graphics.setColor(5251104);
				graphics.fillRect(0, y, mediaPanelW, lineH);
				app.drawText(graphics, GameCanvas.getText(793), left, y, Graphics.TOP | Graphics.LEFT);
				app.drawText(graphics, GameCanvas.getText(794), nameX, y, Graphics.TOP | Graphics.LEFT);
				app.drawText(graphics, GameCanvas.getText(795), right, y, Graphics.TOP | Graphics.RIGHT);
				int rowY = y + (lineH + 4);
				int arrowTopY = rowY - 4;
				int listBottom = mediaPanelH + top - (lineH + 4);
				if (visibleRows == -1) {
					// Each score takes two text lines, so the rows that fit are the list height
					// divided by twice the line height.
					visibleRows = (listBottom - rowY) / (lineH + lineH);
					if (visibleRows > countVisible()) {
						visibleRows = countVisible();
					}
				}
				int entry = this.scrollOffset;
				// Rank numbers follow the scroll offset, so the first visible row shows firstRank
				// plus the number of rows scrolled past.
				int rank = firstRank + entry;
				if (entry > 0) {
					app.sprites[5].paintFlags(graphics, mediaPanelW - 11 >> 1, arrowTopY, 11, 0);
				}
				int count = visibleRows;
				if (count > sound.scores.size()) {
					count = sound.scores.size();
				}
				for (int r = 0; r < count; r++) {
					Object[] score = (Object[]) sound.scores.elementAt(entry);
					String name = ((String) score[0]).toUpperCase();
					int textX = nameX;
					// Shorten names that would run into the points column
					if (GameApp.getStringWidth(0, name) > right - textX) {
						if ((textX = right - GameApp.getStringWidth(0, name)) < percentWidth(20)) {
							textX = percentWidth(20);
						}
						int length = name.length();
						for (; GameApp.getStringWidth(0, name) >= right - textX; name = name.substring(0, length) + '.') {
							length--;
						}
					}
					long points = ((Long) score[1]).longValue();
					// The player's own entry gets a highlight band; both sides of the test are
					// upper-cased.
					if (name.equals(title)) {
						graphics.setColor(2117792);
						graphics.fillRect(0, rowY, mediaPanelW, lineH + lineH);
					}
					GameApp.applyFontStyleStatic(0);
					// The rank is drawn half a line down, the name on the first line and the
					// points right-aligned on the second line.
					app.drawText(graphics, String.valueOf(rank) + '.', left, rowY + (lineH >> 1), Graphics.TOP | Graphics.LEFT);
					app.drawText(graphics, name, textX, rowY, Graphics.TOP | Graphics.LEFT);
					app.drawText(graphics, String.valueOf(points), right, rowY + lineH, Graphics.TOP | Graphics.RIGHT);
					rowY += lineH + lineH;
					entry++;
					rank++;
				}
				// A down arrow follows the last row when the window is full and not yet at its
				// bottom offset.
				if (this.scrollOffset != countVisible() - visibleRows && count == visibleRows) {
					app.sprites[5].paintFlags(graphics, mediaPanelW - 11 >> 1, rowY, 10, 0);
				}
				break;
			}
			case 13: {
				if (songKeys.length > 0) {
					graphics.setClip(0, 0, mediaPanelW, mediaPanelH);
					String name = songNames[currentIndex].toUpperCase();
					app.drawText(graphics, name, mediaPanelW >> 1, y, Graphics.TOP | Graphics.HCENTER);
					int nameW = GameApp.getCurrentFont().stringWidth(name);
					app.sprites[5].paintFlags(graphics, mediaPanelW + nameW + 16 >> 1, y, 12, 1024);
					app.sprites[5].paintFlags(graphics, mediaPanelW - nameW - 16 >> 1, y, 9, 1024);
					String where = GameCanvas.getText(857);
					if (songPlaces[currentIndex].toUpperCase().charAt(0) == "Online".charAt(0)) {
						where = GameCanvas.getText(858);
					}
					// The location line sits 48 px above the bottom of the row area.
					app.drawText(graphics, where, mediaPanelW >> 1, mediaPanelH + top - 48, Graphics.TOP | Graphics.HCENTER);
					GameApp.selectFont(1);
					GameApp.applyFontStyleStatic(0);
					int lineH = GameApp.getFontHeight(1);
					int footerY = mediaPanelH + top - lineH - lineH;
					app.drawText(graphics, String.valueOf(currentIndex + 1) + '/' + songKeys.length,
							mediaPanelW >> 1, footerY, Graphics.TOP | Graphics.HCENTER);
					return;
				}
				GameApp.selectFont(1);
				app.applyFontStyle(0);
				GameApp.measureText(graphics, GameCanvas.getText(792), x + mediaPanelW >> 1,
						(mediaPanelH >> 1) + top, mediaPanelW, Graphics.TOP | Graphics.HCENTER, false);
				graphics.setClip(0, 0, mediaPanelW, mediaPanelH);
				return;
			}
			default:
				break;
		}
	}

	private int countVisible()
	{
		// Leaderboards show at most the first 25 scores, however many the channel holds.
		if (sound.scores.size() < 25) {
			return sound.scores.size();
		}
		return 25;
	}

	// Re-wraps the description only when the selected item changes
	private void fillList(int index, String text, int width)
	{
		// wrappedIndex is static, so the cached index carries across sessions. Screens that show a
		// list set it to -1 so the first draw always wraps the text.
		if (wrappedIndex == index) {
			// When the index changes, app.messages is cleared and app.scrollOffset reset, so a new
			// item's description starts at its first line; a null text leaves the list empty.
			return;
		}
		wrappedIndex = index;
		app.messages.removeAllElements();
		app.scrollOffset = 0;
		if (text != null) {
			GameApp.setLines(app.messages);
			GameApp.wrapText(text, width, 1);
		}
	}

	// Draws a nine-digit counter with a marker under the selected digit; returns its height
	private int drawPicker(Graphics graphics, int y, int value, String label, boolean arrowDown, int digit)
	{
		// Nine cells sit in a white box to the right of an icon: the label is on top, the digits
		// are right-aligned, and a marker arrow goes under the cell for the selected digit.
		int margin = percentWidth(4);
		String digits = String.valueOf(value);
		int iconW = app.sprites[5].getFrameWidth(8);
		int iconH = app.sprites[5].getFrameHeight(8);
		int markerX = 0;
		int labelY = y;
		int boxY = y + GameApp.getFontHeight(1);
		int boxX = margin + iconW + margin;
		int boxRight = mediaPanelW - margin;
		GameApp.selectFont(2);
		GameApp.applyFontStyleStatic(5);
		int digitH = GameApp.getFontHeight(2);
		int minCell = GameApp.getStringWidth(2, "0");
		int cellWidth = minCell;
		// Cells grow until nine of them plus 6 px would fill the box, then shrink by one: for a
		// 200 px box and a 10 px minimum, 22 fails the test and 21 is kept, so the digits take 195
		// px.
		if (cellWidth * 9 < boxRight - boxX) {
			while (cellWidth * 9 + 6 < boxRight - boxX) {
				cellWidth++;
			}
			if (cellWidth != minCell) {
				cellWidth--;
			}
		}
		int totalWidth = cellWidth * 9 + 6;
		graphics.setColor(16777215);
		int boxH = digitH + (digitH >> 1);
		graphics.fillRoundRect(boxX, boxY, totalWidth, boxH, 8, 8);
		graphics.setColor(0);
		int x = boxX + 3 + 1;
		for (int cell = 0; cell < 9; cell++) {
			graphics.setColor(0);
			graphics.fillRect(x, boxY + (digitH >> 2), cellWidth - 2, digitH);
			int cellCentreX = x + (cellWidth - 2 >> 1);
			int fromRight;
			// Right-aligned: for 1234 the cells 5..8 show 1, 2, 3, 4. A value with more than nine
			// characters shows only its last nine.
			if ((fromRight = 9 - cell - 1) < digits.length()) {
				char c = digits.charAt(digits.length() - fromRight - 1);
				app.drawText(graphics, String.valueOf(c), cellCentreX, boxY + (digitH >> 2), Graphics.TOP | Graphics.HCENTER);
			}
			// The marker sits under the cell for 10^digit, counting from the right.
			if (9 - cell == digit + 1) {
				markerX = cellCentreX;
			}
			x += cellWidth;
		}

		GameApp.selectFont(1);
		GameApp.applyFontStyleStatic(0);
		app.drawText(graphics, label, boxX + (totalWidth >> 1), labelY, Graphics.TOP | Graphics.HCENTER);
		int midY = boxY + (boxH - iconH >> 1);
		app.sprites[5].paintFlags(graphics, margin, midY, 8, 0);
		int contentX = margin + (iconW - 11 >> 1);
		if (arrowDown) {
			app.sprites[5].paintFlags(graphics, contentX,
					midY - 4 - 2, 10, 0);
			app.sprites[5].paintFlags(graphics, markerX,
					boxY + digitH + 4, 10, 1024);
		} else {
			app.sprites[5].paintFlags(graphics, contentX,
					midY + iconH + 2, 11, 0);
			app.sprites[5].paintFlags(graphics, markerX,
					boxY + digitH + 4, 11, 1024);
		}
		// The returned height is the label line plus one and a half digit heights, matching the
		// box drawn below the label.
		return GameApp.getFontHeight(1) + digitH + (digitH >> 1);
	}

	private int headerHeight()
	{
		int itemHeight = GameApp.getFontHeight(2);
		// A header is one font 2 line plus 2% of the panel height: 14 px and 320 px give 14 + 6 =
		// 20.
		return itemHeight + percentHeight(2);
	}

	/**
	 * Draws one page of the active slot: itemsPerPage boxes starting at rowY, each with a heading,
	 * a detail line and a status icon for the loaded items. The page label goes at the panel
	 * bottom, with arrows toward any further pages.
	 */
	private void drawSlotList(Graphics graphics, int x, int rowY, int top)
	{
		GameApp.selectFont(0);
		app.applyFontStyle(2);
		int lineH = GameApp.getFontHeight(0);
		int boxH = lineH << 1;
		int rowStep = boxH + 2;
		int marginX = 5 * mediaPanelW / 100;
		int boxW = mediaPanelW - (marginX << 1);
		int listTop = rowY;
		int y = top + mediaPanelH - (lineH << 1);
		// The last page index; an exact multiple of the page size needs no extra page, so 20 items
		// at 10 per page give 1.
		pageCount = (countSlot(activeSlot) / itemsPerPage);
		if (countSlot(activeSlot) % itemsPerPage == 0) {
			pageCount -= 1;
		}
		// Pulls the page back when items were removed, so a shrunk slot never shows a page past
		// its end.
		if (currentPage > pageCount) {
			currentPage = pageCount;
		}
		if (countSlot(activeSlot) > 0) {
			Vector items = (Vector) slots
					.elementAt(activeSlot);
			int itemIndex = itemsPerPage * currentPage;
			// All itemsPerPage boxes are drawn; rows past the end, or whose item is still null,
			// stay blank.
			for (int row = 0; row < itemsPerPage; row++) {
				graphics.setColor(0);
				graphics.fillRoundRect(x + marginX, rowY, boxW, boxH, 5, 5);
				graphics.setColor(16777215);
				graphics.fillRoundRect(x + marginX + 2, rowY + 2, boxW - 4, boxH - 4, 5, 5);
				MenuItem item;
				if ((itemIndex < countSlot(activeSlot))
						&& ((item = (MenuItem) items
								.elementAt(itemIndex)) != null)) {
					app.applyFontStyle(2);
					int icon = 1;
					int textY = rowY + 1;
					graphics.setClip(0, 0, mediaPanelW, mediaPanelH);
					String heading = null;
					String detailText = null;
					// The kind string is matched by substring, checked in this order; each kind
					// picks its heading text and an icon index from 0 to 4.
					if (item.kind().indexOf("USER_TYPE") >= 0) {
						heading = GameCanvas.getText(780) + ' ' + item.name();
						detailText = item.detail();
					} else if (item.kind().indexOf("REWARD_TYPE") >= 0) {
						if ((item.extra() != null) && (item.extra().length() > 0)) {
							heading = GameCanvas.getText(816);
							icon = 0;
						} else {
							heading = GameCanvas.getText(817);
							icon = 3;
						}
						detailText = item.detail();
					} else if (item.kind().indexOf("GUITAR_TYPE") >= 0) {
						heading = GameCanvas.getText(838);
						detailText = item.detail();
						if ((item.extra() != null) && (item.extra().length() > 0)) {
							icon = 2;
						}
					} else if (item.kind().indexOf("SONG_TYPE") >= 0) {
						heading = GameCanvas.getText(837);
						detailText = item.detail();
						if ((item.extra() != null) && (item.extra().length() > 0)) {
							icon = 2;
						}
					} else if (item.kind().indexOf("CONTEST_TYPE") >= 0) {
						if ((item.extra() != null) && (item.extra().length() > 0)) {
							heading = GameCanvas.getText(796);
						} else {
							heading = GameCanvas.getText(834);
						}
						detailText = item.detail();
						icon = 4;
					} else if (item.kind().indexOf("HEADLINE_TYPE") >= 0) {
						heading = item.name();
						detailText = item.detail();
					}
					// The text width leaves room for the border, the padding and an icon as wide
					// as the strip is tall; both lines are cut to fit with "..".
					int availableWidth = boxW - 12 - iconHeight;
					if (heading == null)
						heading = "";
					if (detailText == null)
						detailText = "";
					String line1 = GameApp.buildText(0, heading, availableWidth, "..");
					String detail = GameApp.buildText(0, detailText, availableWidth, "..");
					app.drawText(graphics, line1, x + marginX + 4, textY, Graphics.TOP | Graphics.LEFT);
					graphics.setClip(0, 0, mediaPanelW, mediaPanelH);
					app.drawText(graphics, detail, x + marginX + 4, textY + lineH - 3, Graphics.TOP | Graphics.LEFT);
					if (icon >= 0) {
						// Icon strip holds ten frames: new/read pairs per item kind
						int frame = item.status().indexOf("NEW") != -1 ? icon << 1 : (icon << 1) + 1;
						int iconX = x + marginX + boxW - iconHeight - 4;
						int iconY = rowY + (rowStep - iconHeight >> 1);
						// The clip is narrowed to one frame and the strip is drawn shifted left by
						// frame times frameW, so only that frame shows; the previous clip is then
						// restored.
						int frameW = iconStripWidth / 10;
						int frameH = iconHeight;
						int clipX = graphics.getClipX();
						int clipY = graphics.getClipY();
						int clipWidth = graphics.getClipWidth();
						int clipHeight = graphics.getClipHeight();
						graphics.setClip(iconX, iconY, frameW, frameH);
						graphics.drawImage(iconImage, iconX - frame * frameW, iconY, Graphics.TOP | Graphics.LEFT);
						graphics.setClip(clipX, clipY, clipWidth, clipHeight);
					}
				}
				// The badge goes on the row whose page position equals the slot cursor modulo
				// itemsPerPage.
				if (row == slotCursors[activeSlot] % itemsPerPage) {
					selectedRowY = rowY + (boxH >> 1);
					drawBadge(graphics, x + marginX, rowY + (boxH >> 1));
				}
				rowY += rowStep;
				itemIndex++;
			}

			app.applyFontStyle(0);
			// Shows the page as current + 1 over pageCount + 1, so the zero-based indices read
			// from 1.
			app.drawText(graphics, GameCanvas.getText(797) + ' ' + (currentPage + 1) + " /" + (pageCount + 1), x + mediaPanelW >> 1, y, Graphics.TOP | Graphics.HCENTER);
			if (currentPage < pageCount) {
				app.sprites[5].paintFlags(graphics, x + marginX, y, 10, 5120);
			}
			if (currentPage > 0) {
				app.sprites[5].paintFlags(graphics, x + marginX, listTop, 11, 5120);
				return;
			}
		} else {
			GameApp.selectFont(2);
			app.applyFontStyle(0);
			app.drawText(graphics, GameCanvas.getText(798), x + mediaPanelW >> 1, (mediaPanelH >> 1) + top, Graphics.VCENTER | Graphics.HCENTER);
		}
	}

	/**
	 * Makes sure the items from start to the end of that page are loaded. It returns true when a
	 * fetch was sent, and false when nothing was missing and restoreOrCommit ran at once.
	 */
	private boolean pageTo(int slot, int start, boolean openAfter)
	{
		int count = itemsPerPage;
		Vector items = (Vector) slots.elementAt(slot);
		// Clamps the page to the end of the slot. If the start is past the end, count is zero or
		// negative and nothing is fetched.
		if (start + count > items.size())
			count = (items.size() - start);
		if (count <= 0) {
			restoreOrCommit(slot, openAfter);
			return false;
		}
		// Skip the items of the page that are already loaded
		int total = count;
		// Only items already loaded before the first gap are skipped; once a null is reached start
		// stops moving, so the fetch covers from the first gap to the page end. A page of 10..19
		// with 10-12 loaded fetches 7 items from 13.
		for (int k = 0; k < total; k++) {
			if (items.elementAt(start) != null) {
				start++;
				count--;
			}
		}

		if (count == 0) {
			restoreOrCommit(slot, openAfter);
			return false;
		} else {
			sound.fetchPage(true, slot, start, count, openAfter);
			return true;
		}
	}

	/**
	 * Switches to a screen: it sets up the slide, optionally pushes the current screen and cursor,
	 * then rebuilds rows with a type 5 row first, a header, a footer and any entries, and sets
	 * subMode and the screen's own state.
	 */
	public final void open(int screen, int slide, boolean push, boolean load)
	{
		// With load set, a data-backed screen only starts its load here and returns. It is built
		// later, when open is called again with load false, as setSlotRows and restoreOrCommit
		// do.
		if (load) {
			boolean loading = false;
			switch (screen) {
				case 1:
					// Opening a slot screen starts from the page that holds that slot's saved
					// cursor, with openAfter true, so the screen is built once the items are
					// there.
					pageTo(0, slotCursors[0], true);
					loading = true;
					break;
				case 2:
					pageTo(1, slotCursors[1], true);
					loading = true;
					break;
				case 4:
					pageTo(2, slotCursors[2], true);
					loading = true;
					break;
				case 7:
					sound.fetchProfile(true);
					loading = true;
					break;
				case 8:
					sound.fetchGuitars(true);
					loading = true;
					break;
				case 9:
					sound.fetchExtraGuitars(true);
					loading = true;
					break;
				case 11:
					boardType = screen;
					sound.fetchTopScores();
					loading = true;
					break;
				case 12:
					boardType = screen;
					sound.fetchNearbyScores();
					loading = true;
					break;
				case 13:
					sound.fetchSongs(true);
					loading = true;
					break;
				default:
					break;
			}
			if (loading) {
				return;
			}
		}
		// Slides 0 and 1 copy the outgoing rows and start the new ones a full panel below or
		// above; any other value changes neither oldRows nor scrollY.
		switch (slide) {
			case 0:
				if (oldRows != null) {
					oldRows.removeAllElements();
				}
				oldRows = copyRows(rows);
				scrollY = mediaPanelH;
				scrollSpeed = 0;
				break;
			case 1:
				if (oldRows != null) {
					oldRows.removeAllElements();
				}
				oldRows = copyRows(rows);
				scrollY = (-mediaPanelH);
				scrollSpeed = 0;
				break;
			default:
				break;
		}
		// Pushes the current screen and cursor before screenState changes. goBack pops them
		// in the reverse order.
		if (push) {
			backStack.addElement(new Integer(screenState));
			backStack.addElement(new Integer(cursorIndex));
		}
		screenState = screen;
		rows.removeAllElements();
		cursorIndex = 0;
		Vector row = new Vector();
		// The type 5 row carries the screen id; its flags of 0 keep it from ever being selected.
		row.addElement(new Integer(5));
		row.addElement(new Integer(0));
		row.addElement(new Integer(screen));
		rows.addElement(row);
		switch (screen) {
			case 0:
				subMode = 0;
				addHeader(GameCanvas.getText(799), 0);
				addFooter(1, 3, 0);
				// Flags 15, 23 and 39 make these entries selectable and show the item count of
				// slot 0, 1 or 2 with blinking; flags 1 give a plain selectable entry.
				addEntry(GameCanvas.getText(800), 15, 1);
				addEntry(GameCanvas.getText(801), 23, 2);
				addEntry(GameCanvas.getText(802), 39, 4);
				// Channel status bits decide what is offered: with 0x4 clear an entry is added
				// that leads to screen 8 or, when 0x8 is set, to screen 5; bit 0x10 adds the song
				// screen.
				if ((sound.getStatus() & 0x4) == 0) {
					if ((sound.getStatus() & 0x8) == 0) {
						addEntry(GameCanvas.getText(847), 1, 8);
					} else {
						addEntry(GameCanvas.getText(847), 1, 5);
					}
				}
				if ((sound.getStatus() & 0x10) != 0) {
					addEntry(GameCanvas.getText(818), 1, 13);
				}
				addEntry(GameCanvas.getText(807), 1, 10);
				addEntry(GameCanvas.getText(804), 1, 6);
				addEntry(GameCanvas.getText(805), 1, 7);
				// Rows 0 to 2 are the id, header and footer rows, none selectable, so the cursor
				// starts on the first entry at row 3.
				setNextSelectable(1);
				return;
			case 1:
				subMode = 1;
				addHeader(GameCanvas.getText(800), 0);
				openSubmenu(0);
				return;
			case 2:
				subMode = 1;
				addHeader(GameCanvas.getText(801), 0);
				openSubmenu(1);
				return;
			case 4:
				subMode = 1;
				addHeader(GameCanvas.getText(802), 0);
				openSubmenu(2);
				return;
			case 5:
				subMode = 0;
				addHeader(GameCanvas.getText(847), 0);
				addFooter(1, 3, 0);
				addEntry(GameCanvas.getText(806), 1, 8);
				if ((sound.getStatus() & 0x8) != 0) {
					addEntry(GameCanvas.getText(808), 1, 9);
				}
				setNextSelectable(1);
				return;
			case 6:
				subMode = 0;
				addHeader(GameCanvas.getText(804), 0);
				addEntry(GameCanvas.getText(809), 1, 11);
				addEntry(GameCanvas.getText(810), 1, 12);
				addFooter(1, 3, 0);
				setNextSelectable(1);
				return;
			case 7:
				subMode = 2;
				addHeader(GameCanvas.getText(805), 0);
				addFooter(0, 3, 0);
				// New sprites are created each time this screen opens; drawScreen checks both
				// before drawing the stats.
				volumeBars[0] = Sprite.createSpriteWithMode(73, 32);
				volumeBars[1] = Sprite.createSpriteWithMode(55, 32);
				Sprite.finishRange(volumeBars, 0, 1);
				return;
			case 8:
				subMode = 2;
				if ((sound.getStatus() & 0x8) == 0) {
					addHeader(GameCanvas.getText(847), 0);
				} else {
					addHeader(GameCanvas.getText(811), 0);
				}
				// The left footer label, code 27, appears only when there are guitars.
				addFooter((guitarNames.length > 0) ? 27 : 0, 3, 0);
				// Forces the next paint to wrap the description again, even when currentIndex is
				// unchanged.
				wrappedIndex = -1;
				return;
			case 9:
				subMode = 2;
				addHeader(GameCanvas.getText(808), 0);
				addFooter(0, 3, 0);
				wrappedIndex = -1;
				return;
			case 10:
				hintHeight = -1;
				// The picker starts from the channel's current totals each time the screen opens.
				cash = sound.getValue(1);
				coins = sound.getValue(0);
				subMode = 2;
				addHeader(GameCanvas.getText(807), 0);
				addFooter(21, 3, 0);
				break;
			case 11:
				subMode = 2;
				addHeader(GameCanvas.getText(809), 0);
				addFooter(0, 3, 0);
				scrollOffset = 0;
				visibleRows = -1;
				firstRank = 1;
				return;
			case 12: {
				subMode = 2;
				addHeader(GameCanvas.getText(810), 0);
				addFooter(0, 3, 0);
				scrollOffset = 0;
				visibleRows = -1;
				int ownRow = 0;
				// firstRank is set so the player's own row shows sound.playerRank; if the title is
				// not among the first 25 scores, row 0 is used.
				for (int n = 0; n < countVisible(); n++) {
					Object[] score = (Object[]) sound.scores.elementAt(n);
					String name = ((String) score[0]).toUpperCase();
					if (name.equals(title)) {
						ownRow = n;
						break;
					}
				}
				// With playerRank 57 and the player on row 3, firstRank is 54, so row 3 reads 57.
				firstRank = sound.playerRank - ownRow;
				return;
			}
			case 13:
				subMode = 2;
				addHeader(GameCanvas.getText(818), 0);
				addFooter((songNames.length > 0) ? 27 : 0, 3, 0);
				wrappedIndex = -1;
				return;
			default:
				break;
		}
	}

	/**
	 * Adds the slot list row, then selects the slot and puts its cursor and page back at the
	 * start; the left footer label, code 20, appears only when the slot has items.
	 */
	private void openSubmenu(int slot)
	{
		Vector row = new Vector();
		row.addElement(new Integer(3));
		row.addElement(new Integer(0));
		row.addElement(new Integer(slot));
		rows.addElement(row);
		activeSlot = slot;
		slotCursors[activeSlot] = 0;
		currentPage = 0;
		if (countSlot(activeSlot) > 0) {
			addFooter(20, 3, 0);
			return;
		}
		addFooter(0, 3, 0);
	}

	private void addHeader(String text, int flags)
	{
		// Headers carry flags 0, so setNextSelectable never stops on them; the flags argument is
		// not stored.
		Vector row = new Vector();
		row.addElement(new Integer(1));
		row.addElement(new Integer(0));
		row.addElement(text);
		rows.addElement(row);
	}

	private void addFooter(int leftCode, int rightCode, int flags)
	{
		// Every screen that gets a footer becomes one where the back key works.
		screenDepth = 3;
		Vector row = new Vector();
		row.addElement(new Integer(4));
		row.addElement(new Integer(0));
		row.addElement(new Integer(leftCode));
		String leftLabel = "";
		if (leftCode != 0) {
			// Footer text ids are leftCode+14. A code of 0 means the footer has no left label.
			leftLabel = GameCanvas.getText((leftCode + 15) - 1);
		}
		row.addElement(leftLabel);
		// The right side always carries code 3 with text 17, whatever rightCode is passed.
		row.addElement(new Integer(3));
		row.addElement(GameCanvas.getText(17));
		rows.addElement(row);
	}

	private void addEntry(String text, int flags, int screen)
	{
		// Layout read by update and drawRows: [2, flags, text, target screen]; flag bit 0x1 makes
		// the row selectable.
		Vector row = new Vector();
		row.addElement(new Integer(2));
		row.addElement(new Integer(flags));
		row.addElement(text);
		row.addElement(new Integer(screen));
		rows.addElement(row);
	}

	// Moves the cursor in the given direction to the next row with the selectable flag
	private int setNextSelectable(int step)
	{
		// Moving forward from the last row wraps to 0; for example, with 10 rows and the cursor on
		// 9, a step of 1 checks row 0 first.
		int start = cursorIndex;
		int index = cursorIndex + step;
		int count = rows.size();
		// Only the forward overflow is wrapped before the loop. A backward step from row 0 gives
		// index of -1 and reaches elementAt with it.
		if (index > count - 1) {
			index = 0;
		}
		while (true) {
			Vector row = (Vector) rows.elementAt(index);
			// The first selectable row found becomes the cursor. When the search comes back to the
			// start without finding one, the cursor is left unchanged.
			if ((((Integer) row.elementAt(1)).intValue() & 0x1) != 0) {
				cursorIndex = index;
			} else if (index != start) {
				if ((index += step) > count - 1) {
					index = 0;
				}
				if (index < 0) {
					index = count - 1;
				}
				continue;
			}
			return cursorIndex;
		}
	}

	/**
	 * Replaces all slots with four empty vectors; it must run before any slot is counted, paged or
	 * filled.
	 */
	public final void resetPaging()
	{
		slots.removeAllElements();
		for (int i = 0; i < 4; i++) {
			Vector slot = new Vector();
			slots.addElement(slot);
		}

	}

	public final void setSlotText(int slot, int index, String text)
	{
		// The item at index must already be loaded, since a null entry throws; once value is set,
		// selecting the item opens its menu at once.
		Vector items = (Vector) slots.elementAt(slot);
		MenuItem item = (MenuItem) items.elementAt(index);
		item.value = text;
		items.setElementAt(item, index);
	}

	public final void removeSlotItem(int slot, int index)
	{
		// Later items move down one place; an index out of range is ignored.
		Vector items = (Vector) slots.elementAt(slot);
		try {
			items.removeElementAt(index);
		} catch (Exception exception) {
		}
	}

	/**
	 * The argument is only compared with the size: at or past the end of a non-empty slot, the
	 * cursor moves to the last item; otherwise the cursor stays where it is.
	 */
	public final void scrollTo(int index)
	{
		int count = countSlot(activeSlot);
		if (index >= count && count > 0) {
			slotCursors[activeSlot] = count - 1;
		}
		pendingPage = currentPage;
		pendingCursor = slotCursors[activeSlot];
		// Reloads the whole page that holds the cursor: cursor 23 at 10 per page reloads from 20.
		// The cached NEW count is then refreshed.
		int pageStart = ((slotCursors[activeSlot] / itemsPerPage) * itemsPerPage);
		pageTo(activeSlot, pageStart, false);
		countNew(activeSlot, true);
	}

	public final MenuItem slotItem(int slot, int index)
	{
		Vector items = (Vector) slots.elementAt(slot);
		return (MenuItem) items.elementAt(index);
	}

	/**
	 * Returns how many entries the slot vector holds, counting the null ones that have not been
	 * fetched yet.
	 */
	private int countSlot(int slot)
	{
		Vector items = (Vector) slots.elementAt(slot);
		return items.size();
	}

	// Uses the cached count unless a recount is requested
	private int countNew(int slot, boolean recount)
	{
		// A recount walks every loaded item and stores the result in the cache; otherwise the
		// cached value is returned as it is.
		Vector items = (Vector) slots.elementAt(slot);
		int count = 0;
		if ((slotCounts != null) && !recount) {
			count = slotCounts[slot];
		} else {
			for (int n = 0; n < items.size(); n++) {
				MenuItem item;
				if (((item = (MenuItem) items.elementAt(n)) != null)
						&& (item.status().indexOf("NEW") >= 0)) {
					count++;
				}
			}
		}

		if (recount) {
			slotCounts[slot] = count;
		}
		return count;
	}

	public final void setSlotCount(int slot, int size, int newCount)
	{
		if (size == 0) {
			return;
		}
		Vector items = (Vector) slots
				.elementAt(slot);
		// The slot grows or shrinks to size entries, and new entries are null until a page fetch
		// fills them. A size of 0 is ignored.
		items.setSize(size);
		slots.setElementAt(items, slot);
		// The NEW count is stored as given, so the cache can count items that have not been
		// fetched yet.
		slotCounts[slot] = newCount;
	}

	public final void openItemMenu()
	{
		// Opens the item menu for the highlighted item. It first marks the item READ, lowering the
		// slot's cached NEW count when the item was new.
		MenuItem item = slotItem(activeSlot, slotCursors[activeSlot]);
		int slot = activeSlot;
		int index = slotCursors[activeSlot];
		Vector items = (Vector) slots.elementAt(slot);
		MenuItem listed = (MenuItem) items.elementAt(index);
		if (listed.status().indexOf("NEW") >= 0) {
			slotCounts[slot]--;
		}
		listed.setStatus("READ");
		items.setElementAt(listed, index);
		int leftHint = 0;
		int action = 0;
		// Items with extra text use hint 24 and action 10; other user items use 25 and 11; any
		// other kind except headlines uses 19 and 12; headlines keep 0 and 0.
		if ((item.extra() != null) && (item.extra().length() > 0)) {
			leftHint = 24;
			action = 10;
		} else if (item.kind().indexOf("HEADLINE_TYPE") < 0) {
			if (item.kind().indexOf("USER_TYPE") >= 0) {
				leftHint = 25;
				action = 11;
			} else {
				leftHint = 19;
				action = 12;
			}
		}
		menu = new ScrollMenu(app, 1, 0, item.detail(),
				item.value, leftHint, action, 3, 7, false);
		menu.configure(0, 1, 1, 0, 0, 20, 2, Graphics.LEFT, Graphics.TOP, 2, 2);
		menu.setCallback(item);
		menu.slot = activeSlot;
		menu.slotIndex = slotCursors[activeSlot];
		// The menu animates from the highlighted row over 300 time units, starting and ending at
		// selectedRowY.
		menu.startAnimation(mediaPanelW >> 1,
				0, selectedRowY, 0, selectedRowY, mediaPanelH, 300);
	}

	public final void setSlotRows(Vector items, int slot)
	{
		// Puts in a freshly fetched slot vector and opens its screen, pushing the current one.
		// Slots 0 and 3 both open screen 1, and an unknown slot opens the main screen.
		slots.setElementAt(items, slot);
		int screen = 0;
		switch (slot) {
			case 0:
			case 3:
				screen = 1;
				break;
			case 1:
				screen = 2;
				break;
			case 2:
				screen = 4;
				break;
			default:
				break;
		}
		open(screen, 0, true, false);
	}

	public final void restoreOrCommit(int slot, boolean openScreen)
	{
		// Opens the slot's screen when a load was started to open it; otherwise it applies the
		// page and cursor saved in pendingPage and pendingCursor.
		if (openScreen) {
			int screen = 0;
			switch (slot) {
				case 0:
				case 3:
					screen = 1;
					break;
				case 1:
					screen = 2;
					break;
				case 2:
					screen = 4;
					break;
				default:
					break;
			}
			open(screen, 0, true, false);
			return;
		}
		currentPage = pendingPage;
		slotCursors[activeSlot] = pendingCursor;
	}

	/**
	 * Returns a value moved from a to b by the elapsed fraction, in 1/256 steps with rounding, and
	 * holds at b once total has passed. With a=0, b=100, total=300 and 150 elapsed: (150 << 8) /
	 * 300 = 128, and (100 * 128 + 128) >> 8 = 50.
	 */
	public static int interpolate(int a, int b, long epoch, int total)
	{
		int time;
		if ((time = (int) (System.currentTimeMillis() - epoch)) > total) {
			time = total;
		}
		return (a + ((b - a) * ((time << 8) / total) + 128 >> 8));
	}

	/**
	 * Integer percent of the panel width, truncated: 5% of 240 is 12.
	 */
	private int percentWidth(int p)
	{
		return p * mediaPanelW / 100;
	}

	private int percentHeight(int p)
	{
		return p * mediaPanelH / 100;
	}

	public final void showFailMenu()
	{
		// Each message sets popup with a heading id, a body and four codes; update gives it input
		// from the next frame on.
		popup = new ScrollMenu(app, 2, 1, GameCanvas
				.getText(782), GameCanvas.getText(781), 4, 8, 5, 9, true);
	}

	public final void showRetryMenu()
	{
		popup = new ScrollMenu(app, 4, 1, GameCanvas
				.getText(782), GameCanvas.getText(821), 4, 17, 5, 18, true);
	}

	public final void showError(String detail)
	{
		// Body is text 784, then the detail in parentheses when it is not empty, then text 785.
		String text = GameCanvas.getText(784) + ' ';
		if ((detail != null) && (detail.length() > 0)) {
			text = text + '(' + detail + ") ";
		}
		text = text + GameCanvas.getText(785);
		popup = new ScrollMenu(app, 3, 1, GameCanvas
				.getText(782), text, 4, 15, 5, 16, true);
	}

	public final void showMessage(String text, String heading)
	{
		String body = "";
		// A null text gives an empty body.
		if (text != null) {
			body = body + text;
		}
		popup = new ScrollMenu(app, 3, 1, heading, body,
				17, 2, 0, -1, true);
	}

	/**
	 * Shows a full-width modal; dismissing it with the select keys leaves the session through app
	 * state 100. The kind argument is not stored.
	 */
	final void setConfirmMessage(String header, String text, int kind)
	{
		modalHeader = header;
		modalText = text;
		// Heights of -1 make paint measure both blocks on the first frame the modal shows.
		modalHeaderHeight = -1;
		modalTextHeight = -1;
		modalActive = true;
		confirmMode = 1;
	}

	/**
	 * Reads the slot record; when it is missing or cannot be read, all eight flags are cleared and
	 * a fresh record is written with that empty state.
	 */
	final void loadSlots()
	{
		byte data[];
		if ((data = GameApp.readRecord("GH3BSP-slotinfo")) != null) {
			try {
				ByteArrayInputStream bytes = new ByteArrayInputStream(
						data);
				DataInputStream in = new DataInputStream(
						bytes);
				// The record layout is four guitar flags, each followed by three strings when set,
				// then four song flags, each followed by two strings when set. saveSlots writes
				// the same layout.
				for (int i = 0; i < 4; i++) {
					if (hasGuitar[i] =
							in.readBoolean()) {
						slotGuitarKeys[i] = in.readUTF();
						slotGuitarNames[i] = in.readUTF();
						slotGuitarTexts[i] = in.readUTF();
					}
				}

				for (int i = 0; i < 4; i++) {
					if (hasSong[i] =
							in.readBoolean()) {
						slotSongKeys[i] = in.readUTF();
						slotSongNames[i] = in.readUTF();
					}
				}

				in.close();
				bytes.close();
				// A complete read returns here. An exception jumps past this return, so the flags
				// already set are cleared below.
				return;
			} catch (Exception exception) {
			}
		}
		for (int j = 0; j < 4; j++) {
			hasGuitar[j] = false;
		}

		for (int j = 0; j < 4; j++) {
			hasSong[j] = false;
		}

		saveSlots();
	}

	/**
	 * Writes the slot layout that loadSlots reads; any failure is dropped, leaving the previous
	 * record in place.
	 */
	private void saveSlots()
	{
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < 4; i++) {
				out.writeBoolean(hasGuitar[i]);
				if (hasGuitar[i]) {
					out.writeUTF(slotGuitarKeys[i]);
					out.writeUTF(slotGuitarNames[i]);
					out.writeUTF(slotGuitarTexts[i]);
				}
			}

			for (int i = 0; i < 4; i++) {
				out.writeBoolean(hasSong[i]);
				if (hasSong[i]) {
					out.writeUTF(slotSongKeys[i]);
					out.writeUTF(slotSongNames[i]);
				}
			}

			GameApp.writeRecord("GH3BSP-slotinfo", bytes.toByteArray());
			return;
		} catch (Exception exception) {
			return;
		}
	}

	/**
	 * Stores a guitar in the first free slot of four: the picture goes to its own record, the slot
	 * data is saved, and the player is marked as using that slot. It returns false when all four
	 * are taken.
	 */
	final boolean addGuitar(String key, String name, String about, byte[] picture)
	{
		int slot = -1;
		for (int j = 0; j < 4; j++) {
			if (!hasGuitar[j]) {
				slot = j;
				break;
			}
		}

		if (slot >= 0) {
			hasGuitar[slot] = true;
			slotGuitarKeys[slot] = key;
			slotGuitarNames[slot] = name;
			slotGuitarTexts[slot] = about;
			GameApp.writeRecord("GH3BSP-guitar-" + slot, picture);
			saveSlots();
			if (app.player != null) {
				app.player.setSlot(slot, 1);
			}
			app.saveProfile();
			return true;
		} else {
			return false;
		}
	}

	final void removeGuitar(String key)
	{
		// Every slot with a matching key is cleared, its picture record deleted and the player's
		// slot set to -1.
		for (int i = 0; i < 4; i++) {
			if (hasGuitar[i] && slotGuitarKeys[i].equals(key)) {
				hasGuitar[i] = false;
				GameApp.deleteRecord("GH3BSP-guitar-" + i);
				saveSlots();
				if (app.player != null) {
					app.player.setSlot(i, -1);
				}
				app.saveProfile();
			}
		}

	}

	final boolean addMidi(String key, String name, byte[] midi, byte[] chart)
	{
		// The chart must pass MidiParser.check first; if it does not, nothing is stored and false
		// is returned.
		if (!MidiParser.check(chart)) {
			return false;
		}
		int slot = -1;
		for (int j = 0; j < 4; j++) {
			if (!hasSong[j]) {
				slot = j;
				break;
			}
		}

		if (slot >= 0) {
			hasSong[slot] = true;
			slotSongKeys[slot] = key;
			slotSongNames[slot] = name;
			// Each song uses two records per slot, one for the MIDI bytes and one for the chart.
			GameApp.writeRecord("GH3BSP-midi-" + slot, midi);
			GameApp.writeRecord("GH3BSP-mds-" + slot, chart);
			saveSlots();
			app.saveProfile();
			return true;
		} else {
			return false;
		}
	}

	final void removeMidi(String key)
	{
		// Every slot with the matching key is cleared and both of its records deleted.
		for (int i = 0; i < 4; i++) {
			if (hasSong[i] && slotSongKeys[i].equals(key)) {
				hasSong[i] = false;
				GameApp.deleteRecord("GH3BSP-midi-" + i);
				GameApp.deleteRecord("GH3BSP-mds-" + i);
				saveSlots();
				app.saveProfile();
			}
		}

	}

	/**
	 * Joins the wrapped lines with '|' between them; null or empty text gives an empty string.
	 */
	public static String wrapText(String text, int width, int font)
	{
		StringBuffer joined = new StringBuffer();
		Vector lines = wrapLines(text, width, font);
		for (int n = 0; n < lines.size(); n++) {
			joined.append(lines.elementAt(n));
			if (n != lines.size() - 1) {
				joined.append('|');
			}
		}

		return joined.toString();
	}

	// Splits text into lines no wider than maxWidth in the font, breaking at newlines, spaces
	// or dots
	private static Vector wrapLines(String text, int maxWidth, int font)
	{
		// Returns the lines in order. Null or empty text gives an empty vector.
		Vector lines = new Vector();
		int length;
		if ((length = text == null ? 0 : text.length()) == 0) {
			return lines;
		}
		char[] chars = text.toCharArray();
		// Fast path: text under 64 characters with no newline or '|' that already fits is returned
		// as one line.
		if (length < 64 && text.indexOf(10) == -1 && text.indexOf(124) == -1
				&& GameApp.getSubstringWidth(font, text, 0, length) <= maxWidth) {
			lines.addElement(text);
			return lines;
		}
		int next = 0;
		while (true) {
			int start = next;
			int width = 0;
			int count = 1;
			while (true) {
				int pos;
				// Past the last character, any text left becomes the final line.
				if ((pos = start + count - 1) >= length) {
					if (start < length) {
						lines.addElement(new String(chars, start, length - start));
					}
					return lines;
				}
				char c = chars[pos];
				width += GameApp.getCharWidth(font, c);
				// A newline ends the line before it, and the spaces that follow it are skipped.
				if (c == '\n') {
					for (next = pos + 1; next < length && chars[next] == ' '; next++) {
					}
					lines.addElement(new String(chars, start, pos - start));
					break;
				}
				// A line breaks as soon as its width reaches maxWidth, so text exactly maxWidth
				// wide still breaks.
				if (width < maxWidth) {
					count++;
					continue;
				}
				// Looks back for a space or a dot: "HELLO WORLD" at 6 px per character and a width
				// of 50 reaches 54 on 'R' and breaks at the space, giving "HELLO".
				for (; pos > start && chars[pos] != ' ' && chars[pos] != '.'; pos--) {
				}
				if (chars[pos] == ' ') {
					next = pos + 1;
					lines.addElement(new String(chars, start, pos - start));
					break;
				}
				if (chars[pos] == '.') {
					next = pos + 1;
					// A dot stays at the end of its line; a space is dropped.
					lines.addElement(new String(chars, start, pos + 1 - start));
					break;
				}
				// With no space or dot, the line is cut just before the character that overflowed.
				next = next + count - 1;
				lines.addElement(new String(chars, start, next - start));
				break;
			}
		}
	}
}
