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
	private GameApp app = null;
	private SoundChannel sound = null;
	private String title = null;
	public int savedCount;
	private long labels;
	private long subLabels;
	private int[] statuses = new int[] {
		1, 10, 100,
		1000, 10000, 100000,
		1000000, 10000000, 100000000
	};
	private int unitSize = 0;
	private Image flagImage;
	private Image cornerImage = null;
	private int flagWidth;
	private int rowHeight;
	private int mediaPanelW;
	private int mediaPanelH;
	private int statusRowH;
	private int mediaInnerH;
	public int screenState = -1;
	private int cursorIndex = 0;
	private int scrollY;
	private int scrollSpeed;
	private int subMode;
	private int screenDepth = 0;
	private Vector rows = new Vector();
	private Vector history;
	private Vector historyJ = new Vector();
	private int activeSlot = -1;
	private int itemsPerPage;
	private int pageCount;
	private int currentPage;
	private int[] slotCursors = new int[4];
	public int firstItem;
	private int previousPage;
	private int previousCursor;
	public Vector slots = new Vector();
	private int[] slotCounts;
	ScrollMenu menu = null;
	ScrollMenu popup = null;
	private Sprite[] volumeBars = new Sprite[2];
	public String[] labels1 = null;
	public String[] labels2 = null;
	public String[] statusRows = null;
	public String title2 = null;
	public String[] statusRows2 = null;
	public String[] labels3 = null;
	public String[] labels4 = null;
	public int[] keys1 = null;
	public byte[][] songBytes = null;
	public int[] keys2 = null;
	public int currentIndex = 0;
	public byte[][] subItems = null;
	public int totalCount;
	private int scrollOffset;
	private int firstRank;
	private int visibleRows = -1;
	public int boardType;
	private int pauseOffset = 0;
	private static int mode = -1;
	private int viewportTop = 0;
	private boolean modalActive = false;
	private String modalHeader = null;
	private String modalText = null;
	private int modalHeaderHeight;
	private int modalTextHeight;
	private int confirmMode;
	boolean[] hasCareer = new boolean[4];
	private String[] statusLabels = new String[4];
	String[] statusLabels2 = new String[4];
	String[] statusLabels3 = new String[4];
	boolean[] hasSong = new boolean[4];
	String[] statusLabels4 = new String[4];
	String[] statusLabels5 = new String[4];

	public GameSession(MIDlet dlet, GameApp app1)
	{
		app = app1;
		this.sound = new SoundChannel(dlet, app1);
		this.savedCount = 0;
		this.slotCounts = new int[4];
		for (int i = 0; i < 4; i++) {
			this.slotCounts[i] = 0;
		}
	}

	public final void open()
	{
		currentPage = 0;
		previousPage = 0;
		previousCursor = 0;
		slotCursors = new int[4];
		screenState = -1;
		mediaPanelW = GameCanvas.screenWidth;
		mediaPanelH = GameCanvas.screenHeight;
		statusRowH = GameApp.getFontHeight(3);
		historyJ.removeAllElements();
		int sp = GameApp.getFontHeight(0);
		// A slot row is two text lines plus 2 px, and the page holds as many rows as fit below the
		// header.
		int ah = ((sp << 1) + 2);
		int bh = headerHeight();
		int av = (mediaPanelH - (sp << 1));
		int cv = (av - bh);
		itemsPerPage = (cv / ah);
		rows.removeAllElements();
		history = null;
		scrollY = mediaPanelH;
		scrollSpeed = 0;
		try {
			flagImage = Image.createImage("/icons_small.png");
			flagWidth = flagImage.getWidth();
			rowHeight = flagImage.getHeight();
			cornerImage = Image.createImage("/coloured_corner.png");
		} catch (IOException ex) {
			ex.printStackTrace();
		}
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

	public final void setTitle(String s1)
	{
		title = s1.toUpperCase();
	}

	private static String oppositeStatus(String s1)
	{
		// Only the first character is compared, so any string that starts like "Online" maps to
		// "Handset".
		if ("Online".charAt(0) == s1.charAt(0)) {
			return "Handset";
		}
		return "Online";
	}

	private int countStatus(String s1)
	{
		int i = 0;
		char c = s1.charAt(0);
		for (int j = statusRows.length - 1; j >= 0; j--) {
			if (c == statusRows[j].charAt(0)) {
				i++;
			}
		}
		return i;
	}

	private int countLabel(String s1)
	{
		int i = 0;
		char c = s1.charAt(0);
		for (int j = labels4.length - 1; j >= 0; j--) {
			if (c == labels4[j].charAt(0)) {
				i++;
			}
		}
		return i;
	}

	public final void start(SessionState lt)
	{
		sound.start(false, lt);
		this.sound.setBusy(true);
	}

	private int actionMask()
	{
		if (app.changed) {
			return 131072;
		}
		return 135200;
	}

	public final boolean updateMenus()
	{
		boolean handled = false;
		if ((this.sound != null) && (this.sound.isBusy())) {
			int i = ((GameCanvas) this.app).pressedKeys;
			// The masks differ with the app's soft-keys-only flag (changed). They are given as they
			// stand.
			if ((i & (app.changed ? 262144 : 2359296)) != 0) {
				handled = true;
				this.sound.stepLoad();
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

	public final void update(int ms)
	{
		if (modalActive) {
			if ((((GameCanvas) app).pressedKeys & actionMask()) != 0) {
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
		if (updateMenus()) {
			return;
		}
		// Idle on the main screen for a minute: refresh and reset paging
		if ((screenState == 0) && (!modalActive) && (popup == null)) {
			pauseOffset += ms;
			if (pauseOffset >= 60000) {
				pauseOffset = 0;
				sound.setBusy(true);
				currentPage = 0;
				previousPage = 0;
				previousCursor = 0;
				slotCursors = new int[4];
			}
		} else {
			pauseOffset = 0;
		}
		if (sound.getStatus() == -1)
			return;
		if (screenState == -1) {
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
				if ((subMode == 1) && (countSlot(activeSlot) <= 0)) {
					advanceQueue();
				}
			}
			return;
		}
		// Slide transition: halve the remaining offset each frame
		if (history != null) {
			int step = scrollY >> 1;
			scrollY -= step;
			if (step == 0) {
				scrollY = 0;
				history = null;
			}
		}
		// Input is read only once the slide has ended and no sound operation is busy.
		if ((scrollY == 0) && ((sound == null) || (!sound.isBusy()))) {
			switch (subMode) {
				case 0: {
					if ((((GameCanvas) app).pressedKeys & 0x2004) != 0) {
						setNextSelectable(-1);
					}
					if ((((GameCanvas) app).pressedKeys & 0x8100) != 0) {
						setNextSelectable(1);
					}
					if (((((GameCanvas) app).pressedKeys & actionMask()) != 0) && (cursorIndex != -1)) {
						Vector vector = (Vector) rows.elementAt(cursorIndex);
						if ((((Integer) vector.elementAt(0)).intValue() == 2)
								&& ((((Integer) vector.elementAt(1)).intValue() & 0x1) != 0)) {
							open(((Integer) vector.elementAt(3)).intValue(), 0, true, true);
						}
					}
					break;
				}
				case 1: {
					// With an empty slot, the list ignores all keys.
					int flag = countSlot(activeSlot) > 0 ? 1 : 0;
					if (((((GameCanvas) app).pressedKeys & actionMask()) != 0) && (flag != 0)) {
						int k3 = activeSlot;
						int i5 = slotCursors[activeSlot];
						switch (k3) {
							case 0:
							case 1:
							case 2: {
								Vector slot = (Vector) slots.elementAt(k3);
								MenuItem lf = (MenuItem) slot.elementAt(i5);
								if (lf != null) {
									if (lf.value != null) {
										openItemMenu();
										break;
									}
									sound.openItem(true, k3, i5);
								}
								break;
							}
							default:
								break;
						}
					}
					if (((((GameCanvas) app).pressedKeys & 0x2004) != 0) && (flag != 0)) {
						// At the top item of a page, up moves to the last item of the previous
						// page. Page 0 does nothing.
						if ((slotCursors[activeSlot] % itemsPerPage - 1) < 0) {
							if (currentPage > 0) {
								previousPage = (currentPage - 1);
								previousCursor = (previousPage * itemsPerPage + itemsPerPage - 1);
								pageTo(activeSlot, previousCursor, false);
							}
						} else
							slotCursors[activeSlot]--;
					}
					if (((((GameCanvas) app).pressedKeys & 0x8100) != 0) && (flag != 0)) {
						// At the bottom item of a page, down moves to the first item of the next
						// page. The cursor is then clamped to the last item in the slot.
						if ((slotCursors[activeSlot] % itemsPerPage + 1) > itemsPerPage - 1) {
							if (currentPage < pageCount) {
								previousPage = (currentPage + 1);
								previousCursor = (previousPage * itemsPerPage);
								pageTo(activeSlot, previousCursor, false);
							}
						} else
							slotCursors[activeSlot]++;
						if (slotCursors[activeSlot] > countSlot(activeSlot) - 1) {
							slotCursors[activeSlot] = (countSlot(activeSlot) - 1);
						}
					}
					if (((((GameCanvas) app).pressedKeys & 0x10010) != 0) && (flag != 0) && (currentPage > 0)) {
						previousPage = (currentPage - 1);
						previousCursor = (previousPage * itemsPerPage + itemsPerPage - 1);
						pageTo(activeSlot, previousCursor, false);
					}
					if (((((GameCanvas) app).pressedKeys & 0x4040) != 0) && (flag != 0) && (currentPage < pageCount)) {
						previousPage = (currentPage + 1);
						previousCursor = (previousPage * itemsPerPage);
						pageTo(activeSlot, previousCursor, false);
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
			if ((((GameCanvas) app).pressedKeys & 0x140000) != 0) {
				switch (screenDepth) {
					case 3:
						// Back with an empty history stack opens the popup instead of popping.
						if (historyJ.isEmpty()) {
							popup = new ScrollMenu(app, 0, 1, GameCanvas.getText(853),
									GameCanvas.getText(791), 17,
									1, 13, 2, true);
							return;
						}
						advanceQueue();
						break;
					default:
						break;
				}
			}
		}
	}

	// Returns to the previous screen and cursor stored on the back stack
	private void advanceQueue()
	{
		int iu = historyJ.size();
		iu--;
		int mi = ((Integer) historyJ.elementAt(iu)).intValue();
		historyJ.removeElementAt(iu);
		iu--;
		int qd = ((Integer) historyJ.elementAt(iu)).intValue();
		historyJ.removeElementAt(iu);
		open(qd, 1, false, true);
		cursorIndex = mi;
	}

	private void handleSelection()
	{
		switch (screenState) {
			case 8:
			case 9:
				if ((keys2.length > 0)
						&& (((GameCanvas) app).pressedKeys & 0x3e154) != 0) {
					if ((screenState == 8)
							&& (((GameCanvas) app).pressedKeys & actionMask()) != 0) {
						// The Online to Handset limit is four: at four Handset rows, choosing an
						// Online row shows a notice instead of the select.
						if ((countStatus("Handset") == 4)
								&& (statusRows[currentIndex].equals("Online"))) {
							((GameCanvas) app).session.popup = new ScrollMenu(
									app, 3, 1, "",
									GameCanvas.getText(850), 17, 2, 0, 0, true);
						}
						// A Handset row can always be toggled back to Online.
						if ((statusRows[currentIndex].equals("Handset"))
								|| (countStatus("Handset") < 4)) {
							sound.selectGuitar(true,
									keys2[currentIndex],
									oppositeStatus(statusRows[currentIndex]));
						}
					}
					if ((((GameCanvas) app).pressedKeys & 0x10010) != 0) {
						currentIndex -= 1;
						if (currentIndex < 0) {
							currentIndex = (keys2.length - 1);
						}
					}
					if ((((GameCanvas) app).pressedKeys & 0x4040) != 0) {
						currentIndex += 1;
						if (currentIndex > keys2.length - 1) {
							currentIndex = 0;
						}
					}
					if (((((GameCanvas) app).pressedKeys & 0x2004) != 0) && (app.scrollOffset > 0)) {
						app.scrollOffset -= 1;
					}
					if ((((GameCanvas) app).pressedKeys & 0x8100) != 0) {
						app.scrollOffset += 1;
					}
					// Cached preview bytes are shown directly. Otherwise the preview is loaded by
					// key.
					if ((subItems != null)
							&& (subItems[currentIndex] != null)) {
						sound.showPreview(subItems[currentIndex]);
						return;
					}
					sound.loadPreview(true, keys2[currentIndex],
							statusRows2[currentIndex]);
					return;
				}
				break;
			case 10: {
				// The step size is a power of ten picked by unitSize, from 1 up to 100000000.
				int amt = 1 * statuses[unitSize];
				if ((((GameCanvas) app).pressedKeys & 0x2004) != 0) {
					shiftCoins(amt);
				}
				if ((((GameCanvas) app).pressedKeys & 0x8100) != 0) {
					shiftCoins(-amt);
				}
				// Left and right move the digit marker. The index is clamped to the range of the
				// statuses table.
				if ((((GameCanvas) app).pressedKeys & 0x4040) != 0) {
					if (unitSize > 0) {
						unitSize -= 1;
					}
				}
				if ((((GameCanvas) app).pressedKeys & 0x10010) != 0) {
					if (unitSize < statuses.length - 1) {
						unitSize += 1;
					}
				}
				if ((((GameCanvas) app).pressedKeys & actionMask()) != 0) {
					sound.transfer(true, labels, subLabels);
					return;
				}
				break;
			}
			case 11:
			case 12:
				if ((visibleRows != -1)
						&& (sound.scores.size() > visibleRows)) {
					if ((((GameCanvas) app).keysHeld & 0x2004) != 0) {
						if (scrollOffset > 0) {
							scrollOffset -= 1;
						}
					}
					if ((((GameCanvas) app).keysHeld & 0x8100) != 0) {
						if (scrollOffset < countVisible() - visibleRows) {
							scrollOffset += 1;
						}
					}
				}
				break;
			case 13:
				if ((labels3.length > 0)
						&& (((GameCanvas) app).pressedKeys & 0x34050) != 0) {
					if ((((GameCanvas) app).pressedKeys & actionMask()) != 0) {
						// This uses the same four-row limit as the guitar screen, but tests only
						// the first character of each label.
						if ((countLabel("Handset") == 4)
								&& (labels4[currentIndex].charAt(0) == "Online".charAt(0))) {
							((GameCanvas) app).session.popup = new ScrollMenu(
									app, 3, 1, "",
									GameCanvas.getText(455), 17, 2, 0, 0, true);
						}
						if ((labels4[currentIndex].charAt(0) == "Handset".charAt(0))
								|| (countLabel("Handset") < 4)) {
							sound.selectSong(true,
									keys1[currentIndex],
									oppositeStatus(labels4[currentIndex]));
						}
					}
					if ((((GameCanvas) app).pressedKeys & 0x10010) != 0) {
						currentIndex -= 1;
						if (currentIndex < 0) {
							currentIndex = (labels3.length - 1);
						}
					}
					if ((((GameCanvas) app).pressedKeys & 0x4040) != 0) {
						currentIndex += 1;
						if (currentIndex > labels3.length - 1) {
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

	private void shiftCoins(int i)
	{
		// Moves amounts between the two totals only if neither would go below zero.
		if ((subLabels - i >= 0L) && (labels + i >= 0L)) {
			subLabels -= (long) i;
			labels += (long) i;
		}
	}

	/**
	 * Copies rows one level deep. Only String and Integer elements are copied; any other kind of
	 * element is dropped.
	 */
	private static Vector copyRows(Vector vector)
	{
		Vector vector1 = new Vector();
		int i = vector.size();
		for (int j = 0; j < i; j++) {
			Vector vector2 = (Vector) vector.elementAt(j);
			Vector vector3 = new Vector();
			for (int k = 0; k < vector2.size(); k++) {
				Object obj;
				if ((obj = vector2.elementAt(k)) instanceof String) {
					vector3.addElement(new String(obj.toString()));
				}
				if ((obj instanceof Integer)) {
					vector3.addElement(new Integer(((Integer) obj).intValue()));
				}
			}
			vector1.addElement(vector3);
		}

		return vector1;
	}

	private void drawBadge(Graphics graphics, int i, int i1)
	{
		app.sprites[5].paintFlags(graphics, i, i1, 12, 1536);
	}

	public final void paint(Graphics graphics)
	{
		graphics.setClip(0, 0, mediaPanelW, mediaPanelH);
		boolean flag = false;
		if ((menu != null) && (menu.isReady())) {
			flag = true;
		}
		if ((popup != null) && (popup.isReady())) {
			flag = true;
		}
		if ((menu != null) && (menu.animating)) {
			flag = false;
		}
		if ((popup != null) && (popup.animating)) {
			flag = false;
		}
		if (!flag) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, mediaPanelW, mediaPanelH);
			if (cornerImage != null) {
				graphics.drawImage(cornerImage, 0, 0, 20);
				graphics.drawRegion(cornerImage, 0, 0, cornerImage
						.getWidth(), cornerImage.getHeight(), 2, mediaPanelW
								- cornerImage.getWidth(), 0, 20);
			}
			if (history != null) {
				int i1 = scrollY > 0 ? scrollY - mediaPanelH : scrollY
						+ mediaPanelH;
				drawRows(graphics, history, 0, i1);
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
			int k = percentWidth(5);
			GameApp.selectFont(0);
			app.applyFontStyle(0);
			// Measure both text blocks once
			if (modalTextHeight == -1) {
				modalHeaderHeight = (GameApp.measureText(graphics, modalHeader,
						k, mediaPanelH, mediaPanelW - (k << 1), 20,
						false) & 0x3ff);
				graphics.setClip(0, 0, mediaPanelW, mediaPanelH);
				modalTextHeight = (GameApp.measureText(graphics, modalText, k,
						mediaPanelH, mediaPanelW - (k << 1), 20,
						false) & 0x3ff);
			}
			int bottomBarY = mediaPanelH - statusRowH;
			// The modal stacks upward from the bottom bar: first the text, then the header above
			// it.
			int textY = bottomBarY - statusRowH - modalTextHeight;
			int headerY = textY - modalHeaderHeight;
			graphics.setClip(0, 0, mediaPanelW, mediaPanelH);
			graphics.setColor(16711680);
			graphics.fillRect(0, headerY, mediaPanelW, modalHeaderHeight);
			GameApp.measureText(graphics, modalHeader, k, headerY,
					mediaPanelW - (k << 1), 20, false);
			graphics.setClip(0, 0, mediaPanelW, mediaPanelH);
			graphics.setColor(0);
			graphics.fillRect(0, textY, mediaPanelW, mediaPanelH
					- textY);
			GameApp.measureText(graphics, modalText, k, textY,
					mediaPanelW - (k << 1), 20, false);
			graphics.setClip(0, 0, mediaPanelW, mediaPanelH);
			app.drawText(graphics, GameCanvas.getText(20), 2, mediaPanelH - 2, 36);
		}
	}

	// Row vectors: [0] type (1 header, 2 entry, 3 slot list, 4 footer, 5 screen id), [1] flags
	private void drawRows(Graphics graphics, Vector vector, int i, int i1)
	{
		int top = i1;
		int l = vector.size();
		int screenId = -1;
		int k1 = GameApp.getCurrentFont().getHeight() + 4 + 2;
		int l1 = (mediaPanelH - headerHeight() - headerHeight()) / k1;
		int entryCount = 0;
		int headCount = 0;
		boolean flag1 = false;
		for (int k2 = 0; k2 < l; k2++) {
			Vector vector1 = (Vector) vector.elementAt(k2);
			int j2 = ((Integer) vector1.elementAt(0)).intValue();
			if (j2 == 2) {
				entryCount++;
			} else if (!flag1) {
				headCount++;
			}
			if (k2 == cursorIndex) {
				flag1 = true;
			}
		}
		int skip = 0;
		// Skips entries so the cursor stays within the l1 rows that fit. Header rows that come
		// before the cursor do not count.
		if (cursorIndex - headCount >= l1) {
			skip = cursorIndex + 1 - headCount - l1;
		}
		boolean flag3 = false;
		boolean flag4 = false;
		if (entryCount > 0) {
			if (cursorIndex < l - 1) {
				flag3 = true;
			}
			if (cursorIndex > headCount) {
				flag4 = true;
			}
		}
		int k3 = 0;
		for (int l2 = 0; l2 < l; l2++) {
			Vector vector2 = (Vector) vector.elementAt(l2);
			int i3 = ((Integer) vector2.elementAt(0)).intValue();
			switch (i3) {
				case 1: {
					GameApp.selectFont(2);
					app.applyFontStyle(0);
					int j = headerHeight();
					String s = (String) vector2.elementAt(2);
					app.drawText(graphics, s, 0 + (mediaPanelW >> 1), i1 + (j >> 1), 3);
					i1 += j;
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
					int l3 = fontH + 4;
					int k4 = l3 + 2;
					int l4 = (5 * mediaPanelW / 100);
					int i5 = mediaPanelW - (l4 << 1);
					graphics.setColor(0);
					graphics.fillRoundRect(l4 + 0, i1, i5, l3, 5, 5);
					graphics.setColor(16777215);
					graphics.fillRoundRect(l4 + 0 + 2, i1 + 2,
							i5 - 4, l3 - 4, 5, 5);
					String s = (String) vector2
							.elementAt(2);
					int j5 = i1 + (l3 - fontH >> 1);
					app.drawText(graphics, s, l4 + 0
							+ 4, j5 - 3, 20);
					int k5;
					if (((k5 = ((Integer) vector2
							.elementAt(1)).intValue()) & 0x2) > 0) {
						int i6 = 0;
						if ((k5 & 0x8) > 0) {
							i6 = 0;
						}
						if ((k5 & 0x10) > 0) {
							i6 = 1;
						}
						if ((k5 & 0x20) > 0) {
							i6 = 2;
						}
						GameApp.selectFont(1);
						// Blink the count when the slot has new items
						if ((countSlot(i6) > 0)
								&& (countNew(i6,
										false) > 0)
								&& ((k5 & 0x4) > 0)) {
							// The low 8 bits of the clock cycle every 256 ms. Half of that time
							// uses style 1, a quarter style 0 and a quarter style 2.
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
								String.valueOf(countSlot(i6)), mediaPanelW - l4 - 4, j5 - 3, 24);
					}
					if (l2 == cursorIndex) {
						drawBadge(graphics, l4 + 0, i1 + (l3 >> 1));
					}
					i1 += k4;
					k3++;
					break;
				}
				case 3:
					drawSlotList(graphics, 0, i1, top);
					break;
				case 4: {
					int j3 = ((Integer) vector2.elementAt(2)).intValue();
					String s = (String) vector2.elementAt(3);
					int k5 = mediaPanelH - GameApp.getFontHeight(3) + top;
					if ((j3 != 0) && (s.length() > 0)) {
						drawLabelAt(graphics, s, 4, 0, k5);
					}
					int j4 = ((Integer) vector2.elementAt(4)).intValue();
					String s2 = (String) vector2.elementAt(5);
					if ((j4 != 0) && (s2.length() > 0)) {
						drawLabelAt(graphics, s2, 8, 0, k5);
					}
					break;
				}
				case 5:
					screenId = ((Integer) vector2.elementAt(2)).intValue();
					break;
				default:
					break;
			}
			// Drawing stops once l1 entries have been drawn, so rows past that point are not
			// drawn. That includes a type 5 row placed after them.
			if (k3 >= l1) {
				break;
			}
		}
		if (flag4) {
			int j2 = (app.sprites[5].getFrameHeight(11) + 3);
			app.sprites[5].paintFlags(graphics, mediaPanelW >> 1, mediaPanelH - j2, 11, 5120);
		}
		if (flag3) {
			int j2 = (app.sprites[5].getFrameHeight(10) + 3);
			app.sprites[5].paintFlags(graphics, mediaPanelW >> 1, mediaPanelH - j2, 10, 1024);
		}
		drawScreen(graphics, screenId, 0, i1, top);
	}

	private void drawLabelAt(Graphics graphics, String label, int anchor, int x, int y)
	{
		GameApp.selectFont(1);
		app.applyFontStyle(0);
		int ix;
		if (anchor == 4) {
			ix = 2;
		} else {
			ix = mediaPanelW - 2;
		}
		app.drawText(graphics, label, ix + x, y, anchor);
	}

	private void drawScreen(Graphics graphics, int i, int i1, int i2, int i3)
	{
		switch (i) {
			case 7: {
				GameApp.selectFont(1);
				app.applyFontStyle(0);
				Sprite avatar = sound.avatar();
				int balance = app.player.funds;
				int scoreValue = app.player.price / 10;
				int streakValue = app.player.demand / 10;
				int notesValue = app.player.rating / 10;
				int left;
				int size;
				int bottom;
				if (avatar != null) {
					left = percentWidth(5);
					size = avatar.getBaseWidth();
					avatar.paint(graphics, i1 + left, i2, 0);
					bottom = i2 + avatar.getBaseHeight();
				} else {
					left = percentWidth(5);
					size = mediaPanelH >> 2;
					graphics.setColor(16777215);
					graphics.fillRoundRect(i1 + left, i2, size + 8, size + 8, 8, 8);
					bottom = i2 + size + 8;
				}
				GameApp.selectFont(1);
				int lineH = GameApp.getFontHeight(1);
				lineH -= 3;
				int textY = i2;
				int colLeft = left + size + 2;
				int centreX = colLeft + (mediaPanelW - colLeft >> 1);
				app.applyFontStyle(0);
				String s1 = GameCanvas.getText(185);
				int w1 = GameApp.getStringWidth(1, s1);
				app.drawText(graphics, s1, centreX - (w1 >> 1), textY, 20);
				textY += lineH;
				String s2 = app.formatAmount((int) sound.getValue(1), 0);
				int w2 = GameApp.getStringWidth(1, s2);
				app.drawText(graphics, s2, centreX - (w2 >> 1), textY, 20);
				textY += lineH;
				String s3 = GameCanvas.getText(779);
				int w3 = GameApp.getStringWidth(1, s3);
				app.drawText(graphics, s3, centreX - (w3 >> 1), textY, 20);
				textY += lineH;
				String s4 = app.formatAmount((int) sound.getValue(0), 0);
				int w4 = GameApp.getStringWidth(1, s4);
				app.drawText(graphics, s4, centreX - (w4 >> 1), textY, 20);
				textY += lineH;
				if (textY < bottom) {
					textY = bottom;
				}
				int statsTop = textY + percentHeight(4);
				if (volumeBars[0] != null && volumeBars[1] != null) {
					app.applyFontStyle(2);
					int barH = GameApp.getFontHeight(1) + 4;
					int barY = mediaPanelH + i3 - lineH - barH;
					graphics.setColor(16777215);
					int barX = percentWidth(10);
					graphics.fillRoundRect(barX, barY, mediaPanelW - (barX << 1), barH, 8, 8);
					int barRight = mediaPanelW - barX;
					app.drawText(graphics, GameCanvas.getText(846) + ':', barX + 1,
							barY + (barH - lineH >> 1) - 3, 20);
					app.drawText(graphics, String.valueOf(balance < 0 ? 0 : balance), barRight - 1,
							barY + (barH - lineH >> 1) - 3, 24);
					app.applyFontStyle(2);
					int panelBottom = barY - percentHeight(3);
					int panelH = panelBottom - statsTop;
					int panelX = percentWidth(10);
					int panelW = mediaPanelW - (panelX << 1);
					graphics.setColor(16777215);
					graphics.fillRoundRect(panelX, statsTop, panelW, panelH, 8, 8);
					int third = panelH / 3;
					int iconHalfW = app.sprites[5].getFrameWidth(1) >> 1;
					int iconHalfH = app.sprites[5].getFrameHeight(1) >> 1;
					int rowY = statsTop + (third >> 1);
					int labelX = panelX + 4 + (iconHalfW << 1);
					int valueX = panelX + panelW - 2;
					app.sprites[5].paintFlags(graphics, panelX + 2, rowY - iconHalfH, 1, 0);
					app.drawText(graphics, GameCanvas.getText(182) + ':', labelX, rowY, 6);
					app.drawText(graphics, String.valueOf(scoreValue), valueX, rowY, 10);
					int row2 = statsTop + third + (third >> 1);
					int half6 = app.sprites[5].getFrameHeight(6) >> 1;
					app.sprites[5].paintFlags(graphics, panelX + 2, row2 - half6, 6, 0);
					app.drawText(graphics, GameCanvas.getText(184) + ':', labelX, row2, 6);
					app.drawText(graphics, String.valueOf(streakValue), valueX, row2, 10);
					int row3 = statsTop + (third << 1) + (third >> 1);
					int half7 = app.sprites[5].getFrameHeight(7) >> 1;
					app.sprites[5].paintFlags(graphics, panelX + 2, row3 - half7, 7, 0);
					app.drawText(graphics, GameCanvas.getText(183) + ':', labelX, row3, 6);
					app.drawText(graphics, String.valueOf(notesValue), valueX, row3, 10);
					return;
				}
				break;
			}
			case 8:
			case 9: {
				Sprite preview = sound.previewSprite();
				if (keys2.length > 0) {
					boolean compact = false;
					int textWidth = mediaPanelW * 7 >> 3;
					int gap = (mediaPanelH >> 4) - 12;
					int lineH = GameApp.getFontHeight(1);
					int footerY = mediaPanelH + i3 - lineH - lineH;
					if (gap < 0) {
						gap = 0;
					}
					if (mediaPanelH < 220) {
						compact = true;
						textWidth = mediaPanelW - 4;
						gap = 0;
					}
					graphics.setClip(0, 0, mediaPanelW, mediaPanelH);
					if (preview != null) {
						int fontH = GameApp.getCurrentFont().getHeight();
						int nameY = i2 + (GameApp.getCurrentFont().getHeight() >> 1);
						String name = labels1[currentIndex].toUpperCase();
						app.drawText(graphics, name, mediaPanelW >> 1, nameY, 3);
						int nameW = GameApp.getCurrentFont().stringWidth(name);
						app.sprites[5].paintFlags(graphics, mediaPanelW + nameW + 16 >> 1, nameY, 12, 1536);
						app.sprites[5].paintFlags(graphics, mediaPanelW - nameW - 16 >> 1, nameY, 9, 1536);
						int imageY = nameY + (gap + fontH + 4);
						preview.paintFlags(graphics, i1 + (mediaPanelW >> 1), imageY + (preview.getBaseHeight() >> 1), 0, 0);
						int textY = imageY + (gap + preview.getBaseHeight());
						if (!compact) {
							String where = GameCanvas.getText(857);
							if (statusRows[currentIndex].toUpperCase().charAt(0) == "Online".charAt(0)) {
								where = GameCanvas.getText(858);
							}
							app.drawText(graphics, where, mediaPanelW >> 1, textY, 17);
							textY += gap + fontH + 2;
						}
						int lineY = textY + (fontH >> 1);
						app.visibleCount = (footerY - lineY) / fontH;
						if (labels2[currentIndex] != null) {
							String description = labels2[currentIndex].toUpperCase();
							fillList(currentIndex, description, textWidth);
							int size = app.messages.size();
							if (app.visibleCount > size) {
								app.visibleCount = size;
							}
							if (app.visibleCount + app.scrollOffset > size) {
								app.scrollOffset = size - app.visibleCount;
							}
							if (app.scrollOffset > 0) {
								app.sprites[5].paintFlags(graphics, GameCanvas.screenWidth >> 1, lineY + 3, 11, 5120);
							}
							if (size > app.scrollOffset + app.visibleCount) {
								size = app.scrollOffset + app.visibleCount;
								app.sprites[5].paintFlags(graphics, GameCanvas.screenWidth >> 1,
										lineY + 2 + 3 + app.visibleCount * fontH, 10, 1024);
							}
							for (int line = app.scrollOffset; line < size; line++) {
								app.drawText(graphics, (String) app.messages.elementAt(line), mediaPanelW >> 1, lineY, 17);
								lineY += fontH;
							}
						}
					}
					GameApp.selectFont(1);
					GameApp.applyFontStyleStatic(0);
					graphics.setClip(0, 0, mediaPanelW, mediaPanelH);
					if (compact) {
						String where = GameCanvas.getText(857);
						if (statusRows[currentIndex].toUpperCase().charAt(0) == "Online".charAt(0)) {
							where = GameCanvas.getText(858);
						}
						app.drawText(graphics, where, 4, footerY, 20);
						app.drawText(graphics, String.valueOf(currentIndex + 1) + '/' + keys2.length,
								mediaPanelW - 4, footerY, 24);
					} else {
						app.drawText(graphics, String.valueOf(currentIndex + 1) + '/' + keys2.length,
								mediaPanelW >> 1, footerY, 17);
					}
					graphics.setClip(0, 0, mediaPanelW, mediaPanelH);
					return;
				}
				GameApp.selectFont(1);
				app.applyFontStyle(0);
				GameApp.measureText(graphics, GameCanvas.getText(792), i1 + mediaPanelW >> 1,
						(mediaPanelH >> 1) + i3, mediaPanelW, 17, false);
				graphics.setClip(0, 0, mediaPanelW, mediaPanelH);
				return;
			}
			case 10: {
				int pickerH = drawPicker(graphics, i2, (int) labels, GameCanvas.getText(776), false, unitSize);
				int afterPicker = i2 + pickerH;
				int margin = percentWidth(3);
				int textX = margin + 11 + margin;
				int textRight = mediaPanelW - margin;
				int textW = textRight - textX;
				if (this.mediaInnerH == -1) {
					this.mediaInnerH = GameApp.measureText(graphics, GameCanvas.getText(778), textX,
							mediaPanelH, textW, 20, false) & 0x3ff;
				}
				GameApp.selectFont(1);
				GameApp.applyFontStyleStatic(0);
				int hintY = mediaPanelH + i3 - GameApp.getFontHeight(1) - this.mediaInnerH;
				GameApp.measureText(graphics, GameCanvas.getText(778), textX, hintY, textW, 20, false);
				graphics.setClip(0, 0, mediaPanelW, mediaPanelH);
				int arrowY = hintY + (this.mediaInnerH - 10 >> 1);
				app.sprites[5].paintFlags(graphics, margin, arrowY, 11, 0);
				app.sprites[5].paintFlags(graphics, margin, arrowY + 4 + 2, 10, 0);
				drawPicker(graphics, afterPicker + (hintY - afterPicker - pickerH >> 1), (int) subLabels,
						GameCanvas.getText(777), true, unitSize);
				return;
			}
			case 11:
			case 12: {
				int left = percentWidth(2);
				int nameX = percentWidth(33);
				int right = mediaPanelW - left;
				GameApp.selectFont(0);
				GameApp.applyFontStyleStatic(0);
				int lineH = GameApp.getFontHeight(0);
				graphics.setColor(5251104);
				graphics.fillRect(0, i2, mediaPanelW, lineH);
				app.drawText(graphics, GameCanvas.getText(793), left, i2, 20);
				app.drawText(graphics, GameCanvas.getText(794), nameX, i2, 20);
				app.drawText(graphics, GameCanvas.getText(795), right, i2, 24);
				int rowY = i2 + (lineH + 4);
				int arrowTopY = rowY - 4;
				int listBottom = mediaPanelH + i3 - (lineH + 4);
				// The number of visible rows is worked out once, on the first draw, from the space
				// left, with two text lines per score. It is capped at the number of scores shown.
				if (visibleRows == -1) {
					visibleRows = (listBottom - rowY) / (lineH + lineH);
					if (visibleRows > countVisible()) {
						visibleRows = countVisible();
					}
				}
				int entry = this.scrollOffset;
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
					if (name.equals(title)) {
						graphics.setColor(2117792);
						graphics.fillRect(0, rowY, mediaPanelW, lineH + lineH);
					}
					GameApp.applyFontStyleStatic(0);
					app.drawText(graphics, String.valueOf(rank) + '.', left, rowY + (lineH >> 1), 20);
					app.drawText(graphics, name, textX, rowY, 20);
					app.drawText(graphics, String.valueOf(points), right, rowY + lineH, 24);
					rowY += lineH + lineH;
					entry++;
					rank++;
				}
				if (this.scrollOffset != countVisible() - visibleRows && count == visibleRows) {
					app.sprites[5].paintFlags(graphics, mediaPanelW - 11 >> 1, rowY, 10, 0);
				}
				break;
			}
			case 13: {
				if (keys1.length > 0) {
					graphics.setClip(0, 0, mediaPanelW, mediaPanelH);
					String name = labels3[currentIndex].toUpperCase();
					app.drawText(graphics, name, mediaPanelW >> 1, i2, 17);
					int nameW = GameApp.getCurrentFont().stringWidth(name);
					app.sprites[5].paintFlags(graphics, mediaPanelW + nameW + 16 >> 1, i2, 12, 1024);
					app.sprites[5].paintFlags(graphics, mediaPanelW - nameW - 16 >> 1, i2, 9, 1024);
					String where = GameCanvas.getText(857);
					if (labels4[currentIndex].toUpperCase().charAt(0) == "Online".charAt(0)) {
						where = GameCanvas.getText(858);
					}
					app.drawText(graphics, where, mediaPanelW >> 1, mediaPanelH + i3 - 48, 17);
					GameApp.selectFont(1);
					GameApp.applyFontStyleStatic(0);
					int lineH = GameApp.getFontHeight(1);
					int footerY = mediaPanelH + i3 - lineH - lineH;
					app.drawText(graphics, String.valueOf(currentIndex + 1) + '/' + keys1.length,
							mediaPanelW >> 1, footerY, 17);
					return;
				}
				GameApp.selectFont(1);
				app.applyFontStyle(0);
				GameApp.measureText(graphics, GameCanvas.getText(792), i1 + mediaPanelW >> 1,
						(mediaPanelH >> 1) + i3, mediaPanelW, 17, false);
				graphics.setClip(0, 0, mediaPanelW, mediaPanelH);
				return;
			}
			default:
				break;
		}
	}

	/**
	 * The leaderboard shows at most 25 rows.
	 */
	private int countVisible()
	{
		if (sound.scores.size() < 25) {
			return sound.scores.size();
		}
		return 25;
	}

	// Re-wraps the description only when the selected item changes
	private void fillList(int i, String s, int i1)
	{
		// mode is static, so the cached index carries across sessions. Screens that show a list
		// set it to -1 so the first draw always wraps the text.
		if (mode == i) {
			return;
		}
		mode = i;
		app.messages.removeAllElements();
		app.scrollOffset = 0;
		if (s != null) {
			GameApp.setLines(app.messages);
			GameApp.wrapText(s, i1, 1);
		}
	}

	// Draws a nine-digit counter with a marker under the selected digit; returns its height
	private int drawPicker(Graphics graphics, int i, int i1, String s, boolean flag, int i2)
	{
		int margin = percentWidth(4);
		String s1 = String.valueOf(i1);
		int iconW = app.sprites[5].getFrameWidth(8);
		int iconH = app.sprites[5].getFrameHeight(8);
		int markerX = 0;
		int labelY = i;
		int boxY = i + GameApp.getFontHeight(1);
		int boxX = margin + iconW + margin;
		int boxRight = mediaPanelW - margin;
		GameApp.selectFont(2);
		GameApp.applyFontStyleStatic(5);
		int digitH = GameApp.getFontHeight(2);
		int minCell = GameApp.getStringWidth(2, "0");
		int cellWidth = minCell;
		// Widens the digit cells to fill the box, keeping 6 pixels spare for the border. Stops one
		// step before cells would overflow; the result is never below the width of a "0".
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
		for (int i5 = 0; i5 < 9; i5++) {
			graphics.setColor(0);
			graphics.fillRect(x, boxY + (digitH >> 2), cellWidth - 2, digitH);
			int cellCentreX = x + (cellWidth - 2 >> 1);
			int i6;
			// Digit cells read from most to least significant, and leading cells are left blank.
			// For example the value 42 fills only the last two of the nine cells.
			if ((i6 = 9 - i5 - 1) < s1.length()) {
				char c = s1.charAt(s1.length() - i6 - 1);
				app.drawText(graphics, String.valueOf(c), cellCentreX, boxY + (digitH >> 2), 17);
			}
			// The marker sits under the cell for 10^i2, counting from the right.
			if (9 - i5 == i2 + 1) {
				markerX = cellCentreX;
			}
			x += cellWidth;
		}

		GameApp.selectFont(1);
		GameApp.applyFontStyleStatic(0);
		app.drawText(graphics, s, boxX + (totalWidth >> 1), labelY, 17);
		int midY = boxY + (boxH - iconH >> 1);
		app.sprites[5].paintFlags(graphics, margin, midY, 8, 0);
		int contentX = margin + (iconW - 11 >> 1);
		if (flag) {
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
		return GameApp.getFontHeight(1) + digitH + (digitH >> 1);
	}

	private int headerHeight()
	{
		int itemHeight = GameApp.getFontHeight(2);
		return itemHeight + percentHeight(2);
	}

	private void drawSlotList(Graphics graphics, int i, int i1, int i2)
	{
		GameApp.selectFont(0);
		app.applyFontStyle(2);
		int k = GameApp.getFontHeight(0);
		int i5 = k << 1;
		int k2 = i5 + 2;
		int l2 = 5 * mediaPanelW / 100;
		int i3 = mediaPanelW - (l2 << 1);
		int l4 = i1;
		int y = i2 + mediaPanelH - (k << 1);
		// pageCount is the index of the last page, not a count. For example 10 items with 4 per
		// page gives 2, and 8 items gives 1. An empty slot gives -1.
		pageCount = (countSlot(activeSlot) / itemsPerPage);
		if (countSlot(activeSlot) % itemsPerPage == 0) {
			pageCount -= 1;
		}
		if (currentPage > pageCount) {
			currentPage = pageCount;
		}
		if (countSlot(activeSlot) > 0) {
			Vector vector = (Vector) slots
					.elementAt(activeSlot);
			int k3 = itemsPerPage * currentPage;
			for (int row = 0; row < itemsPerPage; row++) {
				graphics.setColor(0);
				graphics.fillRoundRect(i + l2, i1, i3, i5, 5, 5);
				graphics.setColor(16777215);
				graphics.fillRoundRect(i + l2 + 2, i1 + 2, i3 - 4, i5 - 4, 5, 5);
				MenuItem lf;
				if ((k3 < countSlot(activeSlot))
						&& ((lf = (MenuItem) vector
								.elementAt(k3)) != null)) {
					app.applyFontStyle(2);
					int icon = 1;
					int y1 = i1 + 1;
					graphics.setClip(0, 0, mediaPanelW, mediaPanelH);
					String s = null;
					String s2 = null;
					if (lf.kind().indexOf("USER_TYPE") >= 0) {
						s = GameCanvas.getText(780) + ' ' + lf.name();
						s2 = lf.detail();
					} else if (lf.kind().indexOf("REWARD_TYPE") >= 0) {
						if ((lf.extra() != null) && (lf.extra().length() > 0)) {
							s = GameCanvas.getText(816);
							icon = 0;
						} else {
							s = GameCanvas.getText(817);
							icon = 3;
						}
						s2 = lf.detail();
					} else if (lf.kind().indexOf("GUITAR_TYPE") >= 0) {
						s = GameCanvas.getText(838);
						s2 = lf.detail();
						if ((lf.extra() != null) && (lf.extra().length() > 0)) {
							icon = 2;
						}
					} else if (lf.kind().indexOf("SONG_TYPE") >= 0) {
						s = GameCanvas.getText(837);
						s2 = lf.detail();
						if ((lf.extra() != null) && (lf.extra().length() > 0)) {
							icon = 2;
						}
					} else if (lf.kind().indexOf("CONTEST_TYPE") >= 0) {
						if ((lf.extra() != null) && (lf.extra().length() > 0)) {
							s = GameCanvas.getText(796);
						} else {
							s = GameCanvas.getText(834);
						}
						s2 = lf.detail();
						icon = 4;
					} else if (lf.kind().indexOf("HEADLINE_TYPE") >= 0) {
						s = lf.name();
						s2 = lf.detail();
					}
					int availableWidth = i3 - 12 - rowHeight;
					if (s == null)
						s = "";
					if (s2 == null)
						s2 = "";
					String line1 = GameApp.buildText(0, s, availableWidth, "..");
					String detail = GameApp.buildText(0, s2, availableWidth, "..");
					app.drawText(graphics, line1, i + l2 + 4, y1, 20);
					graphics.setClip(0, 0, mediaPanelW, mediaPanelH);
					app.drawText(graphics, detail, i + l2 + 4, y1 + k - 3, 20);
					if (icon >= 0) {
						// Icon strip holds ten frames: new/read pairs per item kind
						int frame = lf.id().indexOf("NEW") != -1 ? icon << 1 : (icon << 1) + 1;
						int iconX = i + l2 + i3 - rowHeight - 4;
						int iconY = i1 + (k2 - rowHeight >> 1);
						int frameW = flagWidth / 10;
						int frameH = rowHeight;
						// The clip is saved and restored around the icon so the wider clip is
						// still in force for later drawing.
						int clipX = graphics.getClipX();
						int clipY = graphics.getClipY();
						int clipWidth = graphics.getClipWidth();
						int clipHeight = graphics.getClipHeight();
						graphics.setClip(iconX, iconY, frameW, frameH);
						graphics.drawImage(flagImage, iconX - frame * frameW, iconY, 20);
						graphics.setClip(clipX, clipY, clipWidth, clipHeight);
					}
				}
				// Records the middle of the selected row so the item menu can animate from that
				// spot.
				if (row == slotCursors[activeSlot] % itemsPerPage) {
					firstItem = i1 + (i5 >> 1);
					drawBadge(graphics, i + l2, i1 + (i5 >> 1));
				}
				i1 += k2;
				k3++;
			}

			app.applyFontStyle(0);
			app.drawText(graphics, GameCanvas.getText(797) + ' ' + (currentPage + 1) + " /" + (pageCount + 1), i + mediaPanelW >> 1, y, 17);
			if (currentPage < pageCount) {
				app.sprites[5].paintFlags(graphics, i + l2, y, 10, 5120);
			}
			if (currentPage > 0) {
				app.sprites[5].paintFlags(graphics, i + l2, l4, 11, 5120);
				return;
			}
		} else {
			GameApp.selectFont(2);
			app.applyFontStyle(0);
			app.drawText(graphics, GameCanvas.getText(798), i + mediaPanelW >> 1, (mediaPanelH >> 1) + i2, 3);
		}
	}

	private boolean pageTo(int i, int i1, boolean flag)
	{
		int j = itemsPerPage;
		Vector vector = (Vector) slots.elementAt(i);
		// Clamps the page to the end of the slot. If the start is past the end, j is zero or
		// negative and nothing is fetched.
		if (i1 + j > vector.size())
			j = (vector.size() - i1);
		if (j <= 0) {
			restoreOrCommit(i, flag);
			return false;
		}
		// Skip the items of the page that are already loaded
		int total = j;
		for (int k = 0; k < total; k++) {
			if (vector.elementAt(i1) != null) {
				i1++;
				j--;
			}
		}

		// When every item on the page is loaded, no fetch is made and the restore or commit step
		// runs at once.
		if (j == 0) {
			restoreOrCommit(i, flag);
			return false;
		} else {
			sound.fetchPage(true, i, i1, j, flag);
			return true;
		}
	}

	public final void open(int i, int i1, boolean flag, boolean flag1)
	{
		// With flag1 set, a data-backed screen only starts its load here and returns. It is built
		// later, when open is called again with flag1 false, as setSlotRows and restoreOrCommit
		// do.
		if (flag1) {
			boolean flag2 = false;
			switch (i) {
				case 1:
					pageTo(0, slotCursors[0], true);
					flag2 = true;
					break;
				case 2:
					pageTo(1, slotCursors[1], true);
					flag2 = true;
					break;
				case 4:
					pageTo(2, slotCursors[2], true);
					flag2 = true;
					break;
				case 7:
					sound.loadAll(true);
					flag2 = true;
					break;
				case 8:
					sound.unload(true);
					flag2 = true;
					break;
				case 9:
					sound.pause(true);
					flag2 = true;
					break;
				case 11:
					boardType = i;
					sound.stop();
					flag2 = true;
					break;
				case 12:
					boardType = i;
					sound.resume();
					flag2 = true;
					break;
				case 13:
					sound.play(true);
					flag2 = true;
					break;
				default:
					break;
			}
			if (flag2) {
				return;
			}
		}
		// Mode 0 slides the new rows in from below and mode 1 from above. The old rows are kept as
		// a copy so both can be drawn during the slide.
		switch (i1) {
			case 0:
				if (history != null) {
					history.removeAllElements();
				}
				history = copyRows(rows);
				scrollY = mediaPanelH;
				scrollSpeed = 0;
				break;
			case 1:
				if (history != null) {
					history.removeAllElements();
				}
				history = copyRows(rows);
				scrollY = (-mediaPanelH);
				scrollSpeed = 0;
				break;
			default:
				break;
		}
		// Pushes the current screen and cursor before screenState changes. advanceQueue pops them
		// in the reverse order.
		if (flag) {
			historyJ.addElement(new Integer(screenState));
			historyJ.addElement(new Integer(cursorIndex));
		}
		screenState = i;
		rows.removeAllElements();
		cursorIndex = 0;
		// Every screen starts with a type 5 row that carries the screen id, so drawRows knows
		// which screen body to paint.
		Vector vector = new Vector();
		vector.addElement(new Integer(5));
		vector.addElement(new Integer(0));
		vector.addElement(new Integer(i));
		rows.addElement(vector);
		switch (i) {
			case 0:
				subMode = 0;
				addHeader(GameCanvas.getText(799), 0);
				addFooter(1, 3, 0);
				addEntry(GameCanvas.getText(800), 15, 1);
				addEntry(GameCanvas.getText(801), 23, 2);
				addEntry(GameCanvas.getText(802), 39, 4);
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
				addFooter((labels1.length > 0) ? 27 : 0, 3, 0);
				mode = -1;
				return;
			case 9:
				subMode = 2;
				addHeader(GameCanvas.getText(808), 0);
				addFooter(0, 3, 0);
				mode = -1;
				return;
			case 10:
				mediaInnerH = -1;
				labels = sound.getValue(1);
				subLabels = sound.getValue(0);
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
					String s2 = ((String) score[0]).toUpperCase();
					if (s2.equals(title)) {
						ownRow = n;
						break;
					}
				}
				firstRank = sound.playerRank - ownRow;
				return;
			}
			case 13:
				subMode = 2;
				addHeader(GameCanvas.getText(818), 0);
				addFooter((labels3.length > 0) ? 27 : 0, 3, 0);
				mode = -1;
				return;
			default:
				break;
		}
	}

	private void openSubmenu(int i)
	{
		Vector vector = new Vector();
		vector.addElement(new Integer(3));
		vector.addElement(new Integer(0));
		vector.addElement(new Integer(i));
		rows.addElement(vector);
		activeSlot = i;
		slotCursors[activeSlot] = 0;
		currentPage = 0;
		if (countSlot(activeSlot) > 0) {
			addFooter(20, 3, 0);
			return;
		}
		addFooter(0, 3, 0);
	}

	private void addHeader(String s, int i)
	{
		Vector vector = new Vector();
		vector.addElement(new Integer(1));
		vector.addElement(new Integer(0));
		vector.addElement(s);
		rows.addElement(vector);
	}

	private void addFooter(int i, int i1, int i2)
	{
		// Every screen that adds a footer sets depth 3, so the back key works on it.
		screenDepth = 3;
		Vector vector = new Vector();
		vector.addElement(new Integer(4));
		vector.addElement(new Integer(0));
		vector.addElement(new Integer(i));
		String s = "";
		if (i != 0) {
			// Footer text ids are i+14. A code of 0 means the footer has no left label.
			s = GameCanvas.getText((i + 15) - 1);
		}
		vector.addElement(s);
		vector.addElement(new Integer(3));
		vector.addElement(GameCanvas.getText(17));
		rows.addElement(vector);
	}

	private void addEntry(String s, int i, int i1)
	{
		Vector vector = new Vector();
		vector.addElement(new Integer(2));
		vector.addElement(new Integer(i));
		vector.addElement(s);
		vector.addElement(new Integer(i1));
		rows.addElement(vector);
	}

	// Moves the cursor in the given direction to the next row with the selectable flag
	private int setNextSelectable(int i)
	{
		int j = cursorIndex;
		int k = cursorIndex + i;
		int l = rows.size();
		// Only the forward overflow is wrapped before the loop. A backward step from row 0 gives k
		// of -1 and reaches elementAt with it.
		if (k > l - 1) {
			k = 0;
		}
		while (true) {
			Vector vector = (Vector) rows.elementAt(k);
			if ((((Integer) vector.elementAt(1)).intValue() & 0x1) != 0) {
				cursorIndex = k;
			} else if (k != j) {
				if ((k += i) > l - 1) {
					k = 0;
				}
				if (k < 0) {
					k = l - 1;
				}
				continue;
			}
			return cursorIndex;
		}
	}

	public final void resetPaging()
	{
		slots.removeAllElements();
		for (int i = 0; i < 4; i++) {
			Vector vector = new Vector();
			slots.addElement(vector);
		}

	}

	public final void setSlotText(int i, int i1, String s)
	{
		Vector vector = (Vector) slots.elementAt(i);
		MenuItem lf = (MenuItem) vector.elementAt(i1);
		lf.value = s;
		vector.setElementAt(lf, i1);
	}

	public final void removeSlotItem(int i, int i1)
	{
		Vector vector = (Vector) slots.elementAt(i);
		// An index outside the slot is ignored.
		try {
			vector.removeElementAt(i1);
		} catch (Exception exception) {
		}
	}

	public final void scrollTo(int i)
	{
		int j = countSlot(activeSlot);
		if (i >= j && j > 0) {
			slotCursors[activeSlot] = j - 1;
		}
		previousPage = currentPage;
		previousCursor = slotCursors[activeSlot];
		int k = ((slotCursors[activeSlot] / itemsPerPage) * itemsPerPage);
		pageTo(activeSlot, k, false);
		countNew(activeSlot, true);
	}

	public final MenuItem slotItem(int i, int i1)
	{
		Vector vector = (Vector) slots.elementAt(i);
		MenuItem lf = (MenuItem) vector.elementAt(i1);
		return lf;
	}

	private int countSlot(int i)
	{
		Vector vector = (Vector) slots.elementAt(i);
		return vector.size();
	}

	// Uses the cached count unless a recount is requested
	private int countNew(int i, boolean flag)
	{
		Vector vector = (Vector) slots.elementAt(i);
		int k = 0;
		// Without a recount the cached count is returned. With a recount the NEW items are counted
		// and the count is stored in the cache.
		if ((slotCounts != null) && !flag) {
			k = slotCounts[i];
		} else {
			for (int l = 0; l < vector.size(); l++) {
				MenuItem lf;
				if (((lf = (MenuItem) vector.elementAt(l)) != null)
						&& (lf.id().indexOf("NEW") >= 0)) {
					k++;
				}
			}
		}

		if (flag) {
			slotCounts[i] = k;
		}
		return k;
	}

	public final void setSlotCount(int i, int i1, int i2)
	{
		if (i1 == 0) {
			return;
		}
		Vector vector = (Vector) slots
				.elementAt(i);
		// The slot grows or shrinks to i1 entries, and new entries are null until a page fetch
		// fills them. A size of 0 is ignored.
		vector.setSize(i1);
		slots.setElementAt(vector, i);
		slotCounts[i] = i2;
	}

	public final void openItemMenu()
	{
		MenuItem lf = slotItem(activeSlot, slotCursors[activeSlot]);
		int i = activeSlot;
		int i2 = slotCursors[activeSlot];
		Vector slot = (Vector) slots.elementAt(i);
		MenuItem lf2 = (MenuItem) slot.elementAt(i2);
		// Opening an unread item lowers the new count and marks the item READ.
		if (lf2.id().indexOf("NEW") >= 0) {
			slotCounts[i]--;
		}
		lf2.setId("READ");
		slot.setElementAt(lf2, i2);
		int j = 0;
		int k = 0;
		if ((lf.extra() != null) && (lf.extra().length() > 0)) {
			j = 24;
			k = 10;
		} else if (lf.kind().indexOf("HEADLINE_TYPE") < 0) {
			if (lf.kind().indexOf("USER_TYPE") >= 0) {
				j = 25;
				k = 11;
			} else {
				j = 19;
				k = 12;
			}
		}
		menu = new ScrollMenu(app, 1, 0, lf.detail(),
				lf.value, j, k, 3, 7, false);
		menu.configure(0, 1, 1, 0, 0, 20, 2, 4, 16, 2, 2);
		menu.setCallback(lf);
		menu.choiceId = activeSlot;
		menu.choiceSubId = slotCursors[activeSlot];
		menu.startAnimation(mediaPanelW >> 1,
				0, firstItem, 0, firstItem, mediaPanelH, 300);
	}

	public final void setSlotRows(Vector vector, int i)
	{
		slots.setElementAt(vector, i);
		int j = 0;
		switch (i) {
			case 0:
			// Slot 3 shares screen 1 with slot 0.
			case 3:
				j = 1;
				break;
			case 1:
				j = 2;
				break;
			case 2:
				j = 4;
				break;
			default:
				break;
		}
		open(j, 0, true, false);
	}

	public final void restoreOrCommit(int i, boolean flag)
	{
		if (flag) {
			int j = 0;
			switch (i) {
				case 0:
				case 3:
					j = 1;
					break;
				case 1:
					j = 2;
					break;
				case 2:
					j = 4;
					break;
				default:
					break;
			}
			open(j, 0, true, false);
			return;
		}
		currentPage = previousPage;
		slotCursors[activeSlot] = previousCursor;
	}

	public static int interpolate(int a, int b, long epoch, int total)
	{
		int time;
		if ((time = (int) (System.currentTimeMillis() - epoch)) > total) {
			time = total;
		}
		// Linear ease from a to b over total ms in 8.8 fixed point, rounded by adding 128 before
		// the shift. For example a=0, b=100, total=300 and 150 ms elapsed gives (150<<8)/300=128,
		// so 100*128+128 is 12928, and shifted right by 8 that is 50. Elapsed time is capped at
		// total, so the result stops at b. A total of zero would divide by zero.
		return (a + ((b - a) * ((time << 8) / total) + 128 >> 8));
	}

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
		popup = new ScrollMenu(app, 2, 1, GameCanvas
				.getText(782), GameCanvas.getText(781), 4, 8, 5, 9, true);
	}

	public final void showRetryMenu()
	{
		popup = new ScrollMenu(app, 4, 1, GameCanvas
				.getText(782), GameCanvas.getText(821), 4, 17, 5, 18, true);
	}

	public final void showError(String s)
	{
		String s2 = GameCanvas.getText(784) + ' ';
		if ((s != null) && (s.length() > 0)) {
			s2 = s2 + '(' + s + ") ";
		}
		s2 = s2 + GameCanvas.getText(785);
		popup = new ScrollMenu(app, 3, 1, GameCanvas
				.getText(782), s2, 4, 15, 5, 16, true);
	}

	public final void showMessage(String s, String s2)
	{
		String s3 = "";
		if (s != null) {
			s3 = s3 + s;
		}
		popup = new ScrollMenu(app, 3, 1, s2, s3,
				17, 2, 0, -1, true);
	}

	final void setConfirmMessage(String s, String s1, int i)
	{
		modalHeader = s;
		modalText = s1;
		modalHeaderHeight = -1;
		modalTextHeight = -1;
		modalActive = true;
		confirmMode = 1;
	}

	final void loadSlots()
	{
		byte abyte0[];
		if ((abyte0 = GameApp.readRecord("GH3BSP-slotinfo")) != null) {
			try {
				ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(
						abyte0);
				DataInputStream datainputstream = new DataInputStream(
						bytearrayinputstream);
				// The record layout is four career flags, each followed by three strings when set,
				// then four song flags, each followed by two strings when set. saveSlots writes
				// the same layout.
				for (int i = 0; i < 4; i++) {
					if (hasCareer[i] =
							datainputstream.readBoolean()) {
						statusLabels[i] = datainputstream.readUTF();
						statusLabels2[i] = datainputstream.readUTF();
						statusLabels3[i] = datainputstream.readUTF();
					}
				}

				for (int i = 0; i < 4; i++) {
					if (hasSong[i] =
							datainputstream.readBoolean()) {
						statusLabels4[i] = datainputstream.readUTF();
						statusLabels5[i] = datainputstream.readUTF();
					}
				}

				datainputstream.close();
				bytearrayinputstream.close();
				return;
			} catch (Exception exception) {
			}
		}
		for (int j = 0; j < 4; j++) {
			hasCareer[j] = false;
		}

		for (int j = 0; j < 4; j++) {
			hasSong[j] = false;
		}

		saveSlots();
	}

	private void saveSlots()
	{
		try {
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
			for (int i = 0; i < 4; i++) {
				dataoutputstream.writeBoolean(hasCareer[i]);
				if (hasCareer[i]) {
					dataoutputstream.writeUTF(statusLabels[i]);
					dataoutputstream.writeUTF(statusLabels2[i]);
					dataoutputstream.writeUTF(statusLabels3[i]);
				}
			}

			for (int i = 0; i < 4; i++) {
				dataoutputstream.writeBoolean(hasSong[i]);
				if (hasSong[i]) {
					dataoutputstream.writeUTF(statusLabels4[i]);
					dataoutputstream.writeUTF(statusLabels5[i]);
				}
			}

			GameApp.writeRecord("GH3BSP-slotinfo", bytearrayoutputstream.toByteArray());
			return;
		} catch (Exception exception) {
			return;
		}
	}

	final boolean addGuitar(String s, String s1, String s2, byte[] abyte0)
	{
		int i = -1;
		// Uses the first free slot out of four. When all are taken it returns false and writes
		// nothing.
		for (int j = 0; j < 4; j++) {
			if (!hasCareer[j]) {
				i = j;
				break;
			}
		}

		if (i >= 0) {
			hasCareer[i] = true;
			statusLabels[i] = s;
			statusLabels2[i] = s1;
			statusLabels3[i] = s2;
			GameApp.writeRecord("GH3BSP-guitar-" + i, abyte0);
			saveSlots();
			if (app.player != null) {
				app.player.setSlot(i, 1);
			}
			app.saveProfile();
			return true;
		} else {
			return false;
		}
	}

	final void removeGuitar(String s)
	{
		// Every slot whose label matches is cleared, not only the first.
		for (int i = 0; i < 4; i++) {
			if (hasCareer[i] && statusLabels[i].equals(s)) {
				hasCareer[i] = false;
				GameApp.deleteRecord("GH3BSP-guitar-" + i);
				saveSlots();
				if (app.player != null) {
					app.player.setSlot(i, -1);
				}
				app.saveProfile();
			}
		}

	}

	final boolean addMidi(String s, String s1, byte[] abyte0, byte[] abyte1)
	{
		// Song data that fails the check is refused before any slot is taken.
		if (!MidiParser.check(abyte1)) {
			return false;
		}
		int i = -1;
		for (int j = 0; j < 4; j++) {
			if (!hasSong[j]) {
				i = j;
				break;
			}
		}

		if (i >= 0) {
			hasSong[i] = true;
			statusLabels4[i] = s;
			statusLabels5[i] = s1;
			GameApp.writeRecord("GH3BSP-midi-" + i, abyte0);
			GameApp.writeRecord("GH3BSP-mds-" + i, abyte1);
			saveSlots();
			app.saveProfile();
			return true;
		} else {
			return false;
		}
	}

	final void removeMidi(String s)
	{
		for (int i = 0; i < 4; i++) {
			if (hasSong[i] && statusLabels4[i].equals(s)) {
				hasSong[i] = false;
				GameApp.deleteRecord("GH3BSP-midi-" + i);
				GameApp.deleteRecord("GH3BSP-mds-" + i);
				saveSlots();
				app.saveProfile();
			}
		}

	}

	/**
	 * Joins the wrapped lines with '|' as the separator. No separator follows the last line.
	 */
	public static String wrapText(String s, int i, int i1)
	{
		StringBuffer stringbuffer = new StringBuffer();
		Vector vector = wrapLines(s, i, i1);
		for (int i2 = 0; i2 < vector.size(); i2++) {
			stringbuffer.append(vector.elementAt(i2));
			if (i2 != vector.size() - 1) {
				stringbuffer.append('|');
			}
		}

		return stringbuffer.toString();
	}

	// Splits text into lines no wider than i in font i1, breaking at newlines, spaces or dots
	private static Vector wrapLines(String s, int i, int i1)
	{
		Vector vector = new Vector();
		int length;
		if ((length = s == null ? 0 : s.length()) == 0) {
			return vector;
		}
		char[] chars = s.toCharArray();
		// Fast path: short text with no newline (10) or '|' (124) that fits the width is returned
		// as one line without being scanned.
		if (length < 64 && s.indexOf(10) == -1 && s.indexOf(124) == -1
				&& GameApp.getSubstringWidth(i1, s, 0, length) <= i) {
			vector.addElement(s);
			return vector;
		}
		int next = 0;
		while (true) {
			int start = next;
			int width = 0;
			int count = 1;
			while (true) {
				int pos;
				if ((pos = start + count - 1) >= length) {
					if (start < length) {
						vector.addElement(new String(chars, start, length - start));
					}
					return vector;
				}
				char c = chars[pos];
				width += GameApp.getCharWidth(i1, c);
				if (c == '\n') {
					// Spaces that lead the line after a newline are skipped.
					for (next = pos + 1; next < length && chars[next] == ' '; next++) {
					}
					vector.addElement(new String(chars, start, pos - start));
					break;
				}
				if (width < i) {
					count++;
					continue;
				}
				// Walks back from the overflowing character to the last space or dot so a word is
				// not split.
				for (; pos > start && chars[pos] != ' ' && chars[pos] != '.'; pos--) {
				}
				if (chars[pos] == ' ') {
					next = pos + 1;
					vector.addElement(new String(chars, start, pos - start));
					break;
				}
				// A dot stays on the line it ends, while a space is dropped at the break.
				if (chars[pos] == '.') {
					next = pos + 1;
					vector.addElement(new String(chars, start, pos + 1 - start));
					break;
				}
				// No space or dot was found on the line, so it is cut hard at the current width;
				// count-1 characters go onto the line.
				next = next + count - 1;
				vector.addElement(new String(chars, start, next - start));
				break;
			}
		}
	}
}
