import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameApp extends BaseCanvas {

	public Display		display;
	static int			screen;
	private static int			gameMode;
	private static int	returnState;
	private static int	languageIndex;
	private static Vector	cachedStrings;
	Vector					messages		= new Vector();
	private Vector			pendingItems;
	private boolean			dirty2;
	static Renderer			assetLoader		= new Renderer();
	private static Scene	activeView;
	private static Image	background;
	boolean					paused			= false;
	static int				frameCount			= 0;
	private static int		pendingAction	= 0;

	public static final String	PLAYER_NAMES[]		= new String[] { "AXEL", "JUDY" };
	SessionState player;
	static int[]				scriptCodes;
	static int frameCount2;
	static short[][]			scriptData; 
	private int		savedLevel		= 1;
	int		fontScale		= 1;
	int			repaintFlag			= 1;
	private int		cursorX			= 0;
	private int				cost	= 0;
	private int				animFrame		= 0;
	private int[]				keyBuffer		= new int[20];
	private int						extraCount	= 0;
	int				bonusHp;
	int				score;
	int				anchorX2;
	int					anchorY;
	private int							bonusLuck;
	int				frameDelay;
	private int					hitCount		= 0;
	int[]					colorParts		= new int[3];
	private int				focusIndex		= -1;
	private Sprite				activeDialog;
	private Sprite				buttonCancel;
	static int				activeIndex		= -1;
	private Image			backBuffer		= null;
	private int				activeColumn;
	public static int[]							choice			= new int[5];
	public static int			bestScore;
	private int					boxLeft;
	private int					boxTop;
	private int					boxRight;
	private int					boxBottom;
	private int					boxExtra;
	private int					animationTick	= 0;
	private boolean				pendingReset;
	private boolean				actionFailed;
	boolean				dirty;
	private boolean				flagActive;
	private int				animFrame2		= 0;
	private int				animTimer		= 0;
	private int					cursorCol;
	private int					cursorRow2;
	private int[]				rowHeights;
	private MenuItem[]			itemViews		= null;
	private int[]				columnHeights	= null;
	private int					firstItem		= 0;
	private int					itemCount;
	private Object[]			menuLabels;
	private String		message			= null;
	private long				messageExpiry	= 0L;
	private int			titleHeight		= -1;
	private int			subtitleHeight	= -1;
	Sprite[]					sprites;
	private Sprite								activeButton;
	private static int[]						colorPalette	= new int[] { 8771965, 12434877, 16777215, 13082367, 7505380, 16777215, 0, 0, 0, 0 };
	private static String[]			logoNames		= new String[] { "handsonlogo", "actlogo", "ghlogo" };
	private static int[]									soundIds		= new int[] {1,8,4,
		5,6,7};
	public static final int[][]								levelTable		= { new int[] { 0x1a, 0x13, 0x21, 0x0a, 0x11, 0x32, 525,0 }, new int[] { 0x12, 0x11, 0x12, 0, 0x18, 20, 522, 4 }, new int[] { 0x19, 0x17,
		0x31, 0x10, 0x18, 30, 523, 1 }, new int[] { 0x14, 0x22, 20, 0, 0x18, 60, 526, 0 }, new int[] { 40, 35,
		0x61, 0, 0x18, 90, 524, 5 }, new int[] { 0x27, 0x21, 0x12, 0, 0x18, 20, 522, 3 }, new int[] { 0x19, 0x18,
		0x12, 0, 0x18, 20, 522, 2 }, new int[] { 0x24, 0x1b, 0x32, 0x10, 0x18, 30, 523, 1 }, new int[] { 0x21, 0x18,
		0x33, 0x10, 0x18, 30, 523, 1 }, new int[] { 40, 39, 0x34, 0x10, 0x18, 30, 523, 1 }, new int[] { 0x37, 0x2e,
		0x35, 0x10, 0x18, 30, 523, 1 }, new int[] { 0x29, 0x35, 0x42, 6, 12, 80, 527, 2 }, new int[] { 0x2a, 0x3c,
		0x52, 9, 0x11, 70, 528, 3 }, new int[] { 40, 0x29, 0x51, 10, 0x10, 40, 529, 2 }, new int[] { 0x1d, 0x1b,
		0x22, 10, 0x11, 50, 525, 0 }, new int[] { 0x27, 0x29, 0x41, 14, 20, 80, 527, 3 } };
	private static int[]								gaugeOffsets	= new int[] { 0x46, 0x48, 0x2f, 8 };
	private static int[]								gaugeOffsetsAlt	= new int[] { 0, 0x12, 0x46 };
	private static int[]			offsetX	= new int[] { 0, -3, -4, -4,
		-3, -1, 2, 6, 7, 7, 6, 4 };
	private static int[]		cosTable	= new int[] { 0, 2, 3, 4,
		5, 6, 8, 10, 12, 13, 14, 16 };
	private static int[]				dirX	= new int[] { 6, 3, -1, -2,
		0, 3, 5, 6 };
	private static int[]				dirY	= new int[] { 0x26, 0x24, 0x21, 0x1d,
		0x1b, 0x18, 0x17, 0x15 };
	private static int[]					kickOffsets	= new int[] { -13, 13, 3, 5, -5, -8, 11, 0x16, 0x21 };
	private static int[]					ringOffsetY	= new int[] { 3, 0x1c, 3, 0x0d, 8, 0x19, 0, 0, 0 };
	private static int[][]					dotPositions	= new int[][] {
		new int[] { 0x10, 0x21, 8, 0x20, 0x17, 0x20, 3, 0x1b, 0x1d, 0x1b },
		new int[] { 0x0c, 0x21, 0x14, 0x21, 6, 0x1c, 0x1b, 0x1c } };
	private boolean								muted			= false;
	private static int								cycle;
	private static int							delayTicks		= 0;
	private static boolean				inMenu			= false;
	private static Actor[]								enemies;
	private static Actor						currentFont;
	private static int[][]					palettes		= new int[][] {
		new int[] { -1, -49088 },
		new int[] { -1, -16777216 },
		new int[] { -16777216, -11776 },
		new int[] { -16777216, -8355712 },
		new int[] { -16777216, -16711936 },
		new int[] { -16777216, -49088 } };
	private static int[][]				gaugePalettes	= new int[][] {
		new int[] { -1, -49088 },
		new int[] { -1, -16777216 },
		new int[] { -16777216, -11776 } };
	private static int frameTick;
	private static String					lock				= "gs_mutex";
	private int										menuStep;
	private int										menuStepLimit;
	private int									blinkStep;
	private long										deadline;
	private int[]										itemFlags;
	int[]												slotValues;

	private String[]									slotNames;
	private String[]									hintLines;
	private int[]							itemCounts;
	private int[]					costs;

	int columnCount;
	int selectedRow;
	private int listTop;
	private int listLeft;
	private int listWidth;
	int visibleCount;
	int scrollOffset;
	private int rowHeight;
	boolean listChanged;
	private String statusText;
	private int panelX;
	private int panelTop;
	private int panelWidth;
	private int panelHeight;
	private int loadingBarX;
	private int loadingBarY;
	private int textX;
	private int textY;
	private int textWidth;
	private int textHeight;
	private int scrollX = 0;
	private int scrollY = 0;
	private int scrollTargetX = 0;
	private int scrollTargetY = 0;
	private static int currentState;
	private static int previousState;

	static int countdown;
	int pendingCommand;
	int panelY=104;
	private boolean busy;
	private int pendingCode = -1;

	private static int		lineSpacing	= 7;

	static Random random = new Random();
	private int pieceX;
	private int pendingMinutes;
	private int animZero;
	private int animOffset;
	int animTicks;
	private int animTarget;
	public static int		currentCharacter;
	private int anchorX = -1;
	private int cursorRow = -1;
	private int anchorOriginX;
	private int anchorOriginY;
	private int clearedLines;
	private int comboCount;
	private int bonusPoints;
	private int maxRow;
	private int frameCounter;
	private int focusX;
	private int focusY;
	private int flashCount;

	private static int		levelLow;
	private static int		levelHigh;
	private Image overlayImage = null;
	private int[] sortOrder;

	public static int loadedCount;
	private static InputStream resourceStream;
	private static DataInputStream dataStream;
	
	private static short[] glyphWidths;
	private static short[][] glyphData;
	private static short[][] glyphOffsets;
	private static int[] costTable;
	
	static short[][] spriteFrames;
	static int[][] nodeTable;
	
	static short[] keyCodes;
	static int[] mapIndex;
	static short[] soundData;
	static int[] songDurations;
	private static short[] cellX;
	private static short[] cellY;
	

	public GameApp(MIDlet midlet) {
		super(midlet);
		this.midlet = midlet;

		display = Display.getDisplay(this.midlet);
		display.setCurrent(this);

		// State is set before the thread starts, because the thread may run as soon as start is
		// called.
		screen = 0;
		languageIndex = -1;
		gameThread = new Thread(this);
		gameThread.start();
	}
	
	private void fillBackground(Graphics g, int color) {
		g.setColor(color);
		int height = getHeight();
		int width = getWidth();
		// If the canvas is larger than the logical screen in either direction, the whole canvas is
		// filled so no unpainted border remains.
		if ((height > screenHeight) || (width > screenWidth)) {
			g.setClip(0, 0, width, height);
			g.fillRect(0, 0, width, height);
		} else {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}
	}

	public final void render(Graphics g) {
		// The whole frame, including the overlays below, is drawn while holding the static lock.
		synchronized (lock) {
			if (screen == 103 || screen == 102) {
				drawListScreen(g);
			} else if (screen == 155) {
				Graphics gr = g;
				GameApp self = this;
				loadAsset(121);
				self.loadAsset(122);
				gr.setClip(0, 0, screenWidth, screenHeight);
				gr.setColor(0);
				gr.fillRect(0, 0, screenWidth, screenHeight);
				selectFont(2);
				self.applyFontStyle(0);
				self.drawText(gr, BaseCanvas.getText(10), screenWidth >> 1, 5, 17);
				// This gives 5 at the start and 15 when menuStep reaches menuStepLimit.
				// menuStepLimit must not be zero.
				int progress = 5 + self.menuStep * 10 / self.menuStepLimit;
				int columns = (screenWidth - 10) / 20;
				// This centres the row of columns. On a 176-pixel screen there are 166 / 20 = 8
				// columns, spanning 7 * 20 pixels plus one sprite width.
				int startX = screenWidth - (columns - 1) * 20 - self.sprites[1].getBaseWidth() >> 1;
				int rowY = self.loadingBarY + 36;
				for (int col = 0; col < columns; col++) {
					gr.setClip(0, 0, screenWidth, screenHeight);
					int i = progress;
					self.sprites[1].paintFlags(gr, startX + col * 20, rowY, 0, 512);
					int frame;
					// A random offset is added per column so the bars differ. Only the lower bound
					// is clamped to 0.
					if ((frame = i + (randomRange(0, 4) + randomRange(0, 4) - 5)) < 0) {
						frame = 0;
					}
					// The clip top rises as frame grows, revealing sprite 0 from the bottom. Frame
					// 15 shows all 73 rows, frame 0 shows none, and frame 10 starts the clip 25
					// rows down (73 - 48).
					gr.setClip(0, self.loadingBarY + 73 - frame * 73 / 15, screenWidth, screenHeight);
					self.sprites[0].paintFlags(gr, startX + 1 + col * 20, rowY, 0, 512);
				}
			} else if (screen >= 500) {
				if (screen == 501) {
					if (currentState == 1021) {
						drawOverlay(g);
					} else {
						paint2(g);
					}
				} else if (screen == 520) {
					Graphics gr = g;
					GameApp self = this;
					String[] labels = {
							new StringBuffer().append(BaseCanvas.getText(280)).append(self.player.getLapTime()).toString(),
							new StringBuffer().append(BaseCanvas.getText(281)).append(self.player.getBestLap()).toString(),
							new StringBuffer().append(BaseCanvas.getText(282)).append(self.player.getDeaths()).toString(),
							self.formatAmount(self.player.coins, 0),
							new StringBuffer().append(BaseCanvas.getText(283)).append(self.formatAmount(self.player.cash, 1)).toString(),
							new StringBuffer().append(BaseCanvas.getText(284)).append(self.player.lives).toString() };
					Sprite[] rowSprites = { self.sprites[5], self.sprites[5], self.sprites[5], self.sprites[5], self.sprites[5], self.activeDialog };
					int[] rowIcons = { 1, 6, 7, 8, 15, 2 };
					int rowY = 25;
					self.drawFrame(gr, 0, 0);
					String text = BaseCanvas.getText(67);
					selectFont(2);
					self.applyFontStyle(0);
					self.drawText(gr, text, screenWidth + 20 >> 1, 4, 17);
					selectFont(1);
					self.applyFontStyle(2);
					// Only the visible window is drawn, capped at columnCount. labels, rowSprites
					// and rowIcons each hold 6 entries, so columnCount must not exceed 6.
					for (int row = self.scrollOffset; row < self.scrollOffset + self.visibleCount && row < self.columnCount; row++) {
						rowSprites[row].paintFlags(gr, 25, rowY + 3 + 5, rowIcons[row], 1536);
						self.drawText(gr, labels[row], 33, rowY, 20);
						rowY += 18;
					}
					// An up arrow is shown while rows are scrolled off the top.
					if (self.scrollOffset != 0) {
						self.sprites[5].paintFlags(gr, screenWidth + 20 >> 1, 25, 11, 5120);
					}
					// A down arrow is shown while rows remain below the window.
					if (self.scrollOffset < self.columnCount - self.visibleCount) {
						self.sprites[5].paintFlags(gr, screenWidth + 20 >> 1, rowY - 9 + 5, 10, 1024);
					}
				} else if (screen == 521) {
					drawResultScreen(g);
				} else if (screen == 527) {
					drawFooter2(g);
				} else if (screen == 522) {
					drawCursor(g);
				} else if (screen == 524) {
					drawScheduleGrid(g);
				} else if (screen == 523) {
					drawOverlay(g);
				} else if (screen == 529) {
					drawDetailPanel(g);
				} else if (screen == 528) {
					drawList(g);
				} else if (screen == 530) {
					Graphics gr = g;
					GameApp self = this;
					drawFrame(gr, 0, 0);
					selectFont(2);
					self.applyFontStyle(0);
					self.drawText(gr, BaseCanvas.getText(845), screenWidth + 20 >> 1, 4, 17);
					selectFont(1);
					self.applyFontStyle(2);
					self.drawText(gr, BaseCanvas.getText(280), 20, 25, 20);
					// The stored value is divided by 10 before display. The same applies to
					// worstTime and averageTime.
					self.drawText(gr, new StringBuffer().append("").append(self.player.bestTime / 10L).toString(), 20, 34, 20);
					self.drawText(gr, BaseCanvas.getText(281), screenWidth - 2, 43, 24);
					self.drawText(gr, new StringBuffer().append("").append(self.player.worstTime / 10L).toString(), screenWidth - 2,
							52, 24);
					self.drawText(gr, BaseCanvas.getText(282), 20, 61, 20);
					self.drawText(gr, new StringBuffer().append("").append(self.player.averageTime / 10L).toString(), 20, 70, 20);
					self.drawText(gr, new StringBuffer().append(BaseCanvas.getText(185)).append(": ").toString(), screenWidth - 2, 79,
							24);
					self.drawText(gr, new StringBuffer().append("").append(self.player.attempts).toString(), screenWidth - 2, 88, 24);
				} else {
					activeView.paint(g);
				}
			} else {
				drawBackground(g);
			}

			if (super.session != null && super.session.getCurrent() != null
					&& super.session.getCurrent().isOpen()) {
				Graphics gr = g;
				GameApp self = this;
				selectFont(1);
				self.applyFontStyle(2);
				int half = getFontHeight(1) >> 1;
				// The margin is 10% of the width on each side. On a 176-pixel screen that is 17,
				// leaving a 142-pixel box.
				int margin = 10 * screenWidth / 100;
				int boxWidth = screenWidth - (margin << 1);
				String text;
				if ((text = ((BaseCanvas) self).session.getCurrent().getMessage()) == null) {
					text = BaseCanvas.getText(773);
				}
				if (self.titleHeight == -1) {
					// Only the low 10 bits of the measureText result are kept as the height. Both
					// heights are measured once, while titleHeight is still -1, and then reused
					// every frame.
					self.titleHeight = measureText(gr, text, screenWidth >> 1, screenHeight, boxWidth, 17, false) & 0x3ff;
					self.subtitleHeight = measureText(gr, BaseCanvas.getText(774), screenWidth >> 1, screenHeight, boxWidth, 17, false) & 0x3ff;
				}
				// This leaves half a font height above the title, between title and subtitle, and
				// below the subtitle; that is where the factor of 3 comes from.
				int boxHeight = self.titleHeight + half * 3 + self.subtitleHeight;
				// Shift binds looser than minus, so this centres the box vertically. The same
				// holds at 268, 305 and 388.
				int boxY = screenHeight - boxHeight >> 1;
				gr.setColor(0);
				// The black rim is drawn 2 pixels larger first, so the white box on top leaves a
				// 2-pixel border.
				gr.fillRoundRect(margin - 2, boxY - 2, boxWidth + 4, boxHeight + 4, 8, 8);
				gr.setColor(16777215);
				gr.fillRoundRect(margin, boxY, boxWidth, boxHeight, 8, 8);
				int textY = boxY + half;
				measureText(gr, text, screenWidth >> 1, textY, boxWidth, 17, false);
				int nextY = textY + (half + self.titleHeight);
				// Bits 8 and 9 of the clock give 0 to 3 dots, each step lasting 256 ms. For
				// example, a clock ending in 700 ms gives 700 >> 8 = 2, so "..".
				int dots = (int) (System.currentTimeMillis() & 0x3ffL) >> 8;
				String label = BaseCanvas.getText(774);
				int labelWidth = getStringWidth(1, label.toString());
				measureText(gr, new StringBuffer().append(label).append("....".substring(0, dots)).toString(), screenWidth - labelWidth >> 1,
						nextY, boxWidth, 20, false);
				// The full-screen clip is restored before the hint labels are drawn.
				g.setClip(0, 0, screenWidth, screenHeight);
			}

			// Style 2 applies to the listed 5xx screens, style 0 to every other screen.
			int style = screen != 501 && screen != 520 && screen != 521 && screen != 527 && screen != 522 && screen != 523 && screen != 529 && screen != 524
					&& screen != 530 && screen != 528 && screen != 515 ? 0 : 2;
			Graphics gr = g;
			GameApp self = this;
			// The OR is nonzero if either index is set. Each label is then drawn only when its own
			// index is positive.
			if ((super.labelIndex | ((BaseCanvas) self).subLabelIndex) != 0) {
				selectFont(3);
				self.applyFontStyle(style);
				if (((BaseCanvas) self).labelIndex > 0) {
					// A scroll width of 0 means not yet measured, so the width is computed once
					// and cached.
					if (((BaseCanvas) self).labelScroll == 0) {
						((BaseCanvas) self).labelScroll = getStringWidth(3, ((BaseCanvas) self).labelText);
					}
					self.drawHint(gr, ((BaseCanvas) self).labelText, ((BaseCanvas) self).labelScroll, 4);
				}

				if (((BaseCanvas) self).subLabelIndex > 0) {
					if (((BaseCanvas) self).subLabelScroll == 0) {
						((BaseCanvas) self).subLabelScroll = getStringWidth(3, ((BaseCanvas) self).subLabelText);
					}
					self.drawHint(gr, ((BaseCanvas) self).subLabelText, ((BaseCanvas) self).subLabelScroll, 8);
				}
			}
		}
	}

	private void loadGameData(){
		scriptCodes = new int[129];
		try
		{
			// Any class works for an absolute resource path; "/script.bin" is looked up from the
			// resource root.
			InputStream resourceAsStream = "".getClass().getResourceAsStream("/script.bin");
			DataInputStream stream,inputStream = stream = new DataInputStream(resourceAsStream);
			// Layout: a count followed by that many shorts, then a frame count, then for each
			// frame a length followed by its shorts. scriptCodes has room for 129 codes.
			short readShort = stream.readShort();
			for (int idx = 0; idx < readShort; idx++)
				scriptCodes[idx] = stream.readShort();
			scriptData = new short[frameCount2=inputStream.readShort()][];
			for (int idx = 0; idx < frameCount2; idx++) {
				short count;
				scriptData[idx] = new short[count = stream.readShort()];
				for (int j = 0; j < count; j++)
					scriptData[idx][j] = stream.readShort();
			}
			inputStream.close(); resourceAsStream.close();
		}catch(IOException e){}
		String tabPath = "/tab";
		try {
			resourceStream = tabPath.getClass().getResourceAsStream(tabPath);
			(dataStream = new DataInputStream(resourceStream)).read();
			// The reads must stay in exactly this order, since each table starts where the
			// previous one ended in the stream.
			glyphWidths = readShortArray(); glyphData = readShortMatrix(); glyphOffsets = readShortMatrix();
			costTable = readIntArray();spriteFrames = readShortMatrix(); nodeTable = readIntMatrix(); keyCodes = readShortArray(); mapIndex = readIntArray(); soundData = readShortArray();
			songDurations = readIntArray(); cellX = readShortArray(); cellY = readShortArray(); (dataStream).close();
		} catch (Exception e) {}
		// The stream fields are cleared once the tables are loaded.
		dataStream = null;
		resourceStream = null;
		// Insertion sort of the cell indices by their cellY value
		int cellCount;
		// Stable insertion sort: the strict ">" leaves cells with equal cellY in index order. For
		// cellY = {5, 2, 5}, sortOrder becomes {1, 0, 2}. The cell count comes from cellX, so
		// cellY needs at least as many entries.
		int[] indices = sortOrder = new int[cellCount = cellX.length];
		for (int i = 0; i < cellCount; i++) {
			indices[i] = i;
			if (i <= 0) continue;
			short gridY;
			for (int current = gridY = cellY[i], j = i - 1;
				j >= 0 && cellY[indices[j]] > current;
				j--) {
				indices[j + 1] = indices[j];
				// The value being inserted is always index i, so it is written into the gap each
				// time the larger entry shifts up.
				indices[j] = i;
			}
		}
	}	
}
