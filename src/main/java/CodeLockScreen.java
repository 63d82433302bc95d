/*
 * Runs a code-lock minigame scene: prepare builds state and sprites over stages 1 to 5, update
 * advances a three-phase loop, and paint draws the result each frame. In phase 0 the digits of a
 * random code are revealed left to right, two ticks apart. In phase 1 a prompt scrolls across the
 * screen; a key press locks the shown code, and otherwise a new code is drawn and phase 0 repeats.
 * A key press or a fifth finished round moves to phase 2, which freezes the animations and, after
 * 2000 ms, reports the code's two leading digits to the game. A help overlay opened in stage 4
 * pauses the loop until a key dismisses it.
 */
import javax.microedition.lcdui.Graphics;

public final class CodeLockScreen implements Scene {
	private GameApp game;
	private int character;
	private Sprite dialSprite;
	private Sprite leftDial;
	private Sprite rightDial;
	private Sprite singleDial;
	/**
	 * Indexed by leftFrame (0 to 2) for the animated ring; slot 3 is the static base drawn beneath
	 * it.
	 */
	private Sprite[] ringSprites = new Sprite[4];
	/**
	 * Indexed by rightFrame; slot 3 is an extra fixed marker, drawn only when its x offset is
	 * positive.
	 */
	private Sprite[] markerSprites = new Sprite[4];
	private Sprite cellSprite;
	private Sprite cursorSprite;
	private int dialX;
	private int centerX;
	private int dialY;
	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;
	private int rightX;
	private int rightY;
	private int hintY;
	private boolean hardMode;
	/**
	 * Per-frame {x, y} offsets from dialX/dialY for markerSprites; this table is chosen for
	 * character 0 and the next one for character 1, whatever hardMode is.
	 */
	private int[][] easyMarkerOffsets = new int[][]{{48, 16}, {44, 16}, {48, 16}, {54, 38}};
	private int[][] hardMarkerOffsets = new int[][]{{54, 17}, {48, 16}, {50, 16}, {0, 0}};
	private int[][] markerOffsets;
	/**
	 * Ring frame and its countdown in ms; the frame toggles between 0 and 1 until frozen sets it
	 * to 2.
	 */
	private int leftFrame;
	private int leftTimer;
	/**
	 * Marker frame and countdown, handled the same way as the ring pair.
	 */
	private int rightFrame;
	private int rightTimer;
	private boolean frozen;
	/**
	 * 0 reveals digits, 1 scrolls the prompt and waits for a key, 2 shows the locked code before
	 * reporting it.
	 */
	private int phase;
	private int phaseTimer;
	private int timeLimit;
	/**
	 * Rounds finished without a key press; paint marks that many of the five cells as used.
	 */
	private int wrongCount;
	private int digitCount;
	private int code;
	/**
	 * In phase 0 counts updates since the round began; in phase 1 it is the prompt's x, starting
	 * at screenWidth and falling by 5 per update.
	 */
	private int spinTick;
	private int spinEnd;
	private int pulseX;
	/**
	 * True while the help overlay is up; update then ignores the lock loop.
	 */
	private boolean finished;

	public CodeLockScreen(GameApp game) {
		this.game = game;
	}

	/**
	 * Called with stages 1 to 5 in turn; stage 5 reads sizes of sprites loaded in stage 2, so it
	 * must run after stage 2.
	 */
	public final void prepare(int stage) {
		int index;
		switch (stage) {
			case 1 :
				this.character = game.player.kind;
				this.hardMode = GameApp.activityMode == 3;
				this.timeLimit = 2000;
				this.phaseTimer = 2000;
				this.phase = 0;
				this.wrongCount = 0;
				this.frozen = false;
				this.rightFrame = 0;
				this.rightTimer = 100;
				this.leftFrame = 0;
				this.leftTimer = 200;
				// digitCount is the node's column-3 value minus 4; for example, 8 gives 4 digits.
				this.digitCount = GameApp.nodeTable[GameApp.selectedNode][3] - 7 + 1 + 2;
				// The loop leaves radix at 10 to the power digitCount, e.g. 10000 for 4 digits.
				int radix = 1;
				index = 0;
				while (true) {
					if (index < this.digitCount) {
						++index;
						radix *= 10;
						continue;
					}

					// With more than five digits the code is a high part times 1000 plus 1 to 999,
					// so its last three digits are never all zero.
					if (this.digitCount > 5) {
						this.code = GameApp.randomRange(1, radix / 1000 - 1);
						this.code = this.code * 1000 + GameApp.randomRange(1, 999);
					} else {
						// Codes shorter than digitCount are shown with leading zeros, because
						// paint prints every position.
						this.code = GameApp.randomRange(1, radix - 1);
					}

					this.spinTick = 0;
					// spinEnd is the prompt's negative width: the x at which the scrolling prompt
					// has fully left the screen.
					this.spinEnd = -GameApp.getStringWidth(2, GameCanvas.getText(307));
					this.pulseX = GameApp.getStringWidth(2, GameCanvas.getText(306));
					break;
				}
				break;
			case 2 :
				this.dialSprite = Sprite.createSpriteWithMode(89, 8192);
				this.dialSprite.finishFrames();
				if (this.hardMode) {
					this.rightDial = Sprite.createSpriteWithMode(91, 8192);
					this.rightDial.finishFrames();
					this.leftDial = Sprite.createSprite(90);
					this.leftDial.finishFrames();
				} else {
					this.singleDial = Sprite.createSprite(92);
					this.singleDial.finishFrames();
				}

				this.ringSprites[0] = Sprite.createSprite(94);
				this.ringSprites[1] = Sprite.createSprite(95);
				this.ringSprites[2] = Sprite.createSprite(96);
				this.ringSprites[3] = Sprite.createSprite(93);
				Sprite.finishAll(this.ringSprites);
				break;
			case 3 :

				// Only characters 0 and 1 load markers; character 1 fills three slots, and its
				// offsets row 3 is {0, 0} so paint skips marker 3.
				switch (this.character) {
					case 0 :
						this.markerSprites[0] = Sprite.createSprite(98);
						this.markerSprites[1] = Sprite.createSprite(99);
						this.markerSprites[2] = Sprite.createSprite(100);
						this.markerSprites[3] = Sprite.createSprite(97);
						this.markerOffsets = this.easyMarkerOffsets;
						Sprite.finishRange(this.markerSprites, 0, 3);
						break;
					case 1 :
						this.markerSprites[0] = Sprite.createSprite(101);
						this.markerSprites[1] = Sprite.createSprite(102);
						this.markerSprites[2] = Sprite.createSprite(103);
						this.markerOffsets = this.hardMarkerOffsets;
						Sprite.finishRange(this.markerSprites, 0, 2);
				}
				break;
			case 4 :
				this.cellSprite = Sprite.createSpriteWithMode(104, 32);
				this.cellSprite.createFramebuffer(1);
				this.cellSprite.finishFrames();
				this.cursorSprite = Sprite.createSpriteWithMode(105, 32);
				this.cursorSprite.createFramebuffer(1);
				this.cursorSprite.finishFrames();
				// tryUse(14) decides whether the help overlay opens; asset 145 loaded here is
				// released in dispose.
				this.finished = game.player.tryUse(14);
				if (this.finished) {
					game.loadAsset(145);
					game.setText(
							GameCanvas.getText(403) + (hardMode ? GameCanvas.getText(308) : GameCanvas.getText(309)) + GameCanvas.getText(404));
				}
				break;
			case 5 :
				// Vertical space left for the dial; e.g. screenHeight 208 and a 100 px dial give
				// 54, so dialY becomes 38 + 27 = 65.
				int freeSpace = GameCanvas.screenHeight - 16 - this.dialSprite.getBaseHeight() - 38;
				if (freeSpace < 0) {
					freeSpace = 0;
				}

				this.dialY = 38 + (freeSpace >> 1);
				this.centerX = GameCanvas.screenWidth >> 1;
				// The dial is painted as two frames side by side, with frame 0 ending at centerX
				// and frame 1 starting there.
				this.dialX = this.centerX - this.dialSprite.getBaseWidth();
				if (this.hardMode) {
					this.clipWidth = this.leftDial.getBaseWidth();
					this.clipHeight = this.leftDial.getBaseHeight();
					// Shift binds looser than subtraction, so this is (screenWidth - clipWidth) /
					// 2, which centres the left dial.
					this.clipX = GameCanvas.screenWidth - this.clipWidth >> 1;
					this.clipY = this.dialY + 3;
					this.rightX = this.centerX - this.rightDial.getBaseWidth();
					// The right dial sits 2 px below the left dial.
					this.rightY = this.clipY + this.clipHeight + 2;
				}

				this.hintY = this.dialY + 60;
		}

	}

	public final void enter() {
		// Label 17 is used only while the help overlay is showing.
		game.setLabelIndexes(this.finished ? 17 : 0, 8);
	}

	public final void dispose() {
		// Drops every sprite and the game reference, so the scene is not usable afterwards.
		game.releaseAsset(145);
		this.dialSprite = null;
		this.leftDial = null;
		this.rightDial = null;
		this.singleDial = null;

		int i;
		for (i = 0; i < 4; ++i) {
			this.ringSprites[i] = null;
			this.markerSprites[i] = null;
		}

		this.ringSprites = null;
		this.markerSprites = null;
		Sprite.releasePixels(104);
		this.cellSprite = null;
		Sprite.releasePixels(105);
		this.cursorSprite = null;
		this.game = null;
	}

	public final void update(int delta) {
		// Each frame flips on its own random 200 to 400 ms timer, so the ring and markers blink
		// out of step.
		if (!this.frozen) {
			this.rightTimer -= delta;
			if (this.rightTimer <= 0) {
				this.rightFrame ^= 1;
				this.rightTimer = GameApp.randomRange(200, 400);
			}

			this.leftTimer -= delta;
			if (this.leftTimer <= 0) {
				this.leftFrame ^= 1;
				this.leftTimer = GameApp.randomRange(200, 400);
			}
		}

		int radix;
		int index;
		if (this.finished) {
			// Any key in mask 135200 closes the overlay and restores label 0; the lock loop starts
			// on a later update.
			if ((game.pressedKeys & 135200) != 0) {
				this.finished = false;
				game.setLabelIndexes(0, 8);
			}

		} else {
			switch (this.phase) {
				case 0 :
					this.phaseTimer -= delta;

					// For example, with 4 digits the last one reveals at tick 26 and the round
					// ends once spinTick passes 33.
					if (this.spinTick > 20 + 2 * this.digitCount + 5) {
						// all digits are shown: count the round, stop after five
						++this.wrongCount;
						if (this.wrongCount >= 5) {
							this.phase = 2;
							this.phaseTimer = 2000;
							this.frozen = true;
							this.rightFrame = 2;
							this.leftFrame = 2;
						} else {
							this.phase = 1;
							// The prompt starts just off the right edge.
							this.spinTick = GameCanvas.screenWidth;
						}
					} else {
						this.spinTick++;
					}
					break;
				case 1 :
					this.spinTick -= 5;
					// Once the prompt has scrolled fully off the left edge, a fresh code is drawn
					// by the stage 1 rule and a new round starts.
					if (this.spinTick < this.spinEnd) {
						radix = 1;
						index = 0;
						while (true) {
							if (index < this.digitCount) {
								++index;
								radix *= 10;
							} else {
								if (this.digitCount > 5) {
									this.code = GameApp.randomRange(1, radix / 1000 - 1);
									this.code = this.code * 1000 + GameApp.randomRange(1, 999);
								} else {
									this.code = GameApp.randomRange(1, radix - 1);
								}

								this.phase = 0;
								this.phaseTimer = 2000;
								this.spinTick = 0;
								break;
							}
						}
					}

					// A key is only read in phase 1, so presses during the digit reveal do
					// nothing.
					if ((game.pressedKeys & 135200) != 0) {
						this.phase = 2;
						this.phaseTimer = 2000;
						this.frozen = true;
						this.rightFrame = 2;
						this.leftFrame = 2;
					}
					break;
				case 2 :
					this.phaseTimer -= delta;
					if (this.phaseTimer <= 0) {
						radix = 1;
						for (index = 0; index < this.digitCount; ++index) {
							radix *= 10;
						}

						// code*100/radix keeps the two leading digits as 0 to 99; e.g. code 4721
						// with radix 10000 gives 47.
						game.confirmChoice(this.code * 100 / radix);
					}
			}

		}
	}

	public final void paint(Graphics graphics) {
		graphics.setColor(0);
		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// In hard mode the dial, ring and markers are clipped to the left dial's rectangle.
		if (this.hardMode) {
			graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
		}

		this.dialSprite.paint(graphics, this.dialX, this.dialY, 0);
		this.dialSprite.paint(graphics, this.centerX, this.dialY, 1);
		this.ringSprites[3].paint(graphics, this.dialX + 9, this.dialY + 27, 0);
		this.ringSprites[this.leftFrame].paint(graphics, this.dialX + 9, this.dialY + 27, 4096);
		if (this.markerOffsets[3][0] > 0) {
			this.markerSprites[3].paint(graphics, this.dialX + this.markerOffsets[3][0], this.dialY + this.markerOffsets[3][1], 0);
		}

		this.markerSprites[this.rightFrame].paint(graphics, this.dialX + this.markerOffsets[this.rightFrame][0],
				this.dialY + this.markerOffsets[this.rightFrame][1], 0);
		if (this.hardMode) {
			graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			this.leftDial.paint(graphics, this.clipX, this.clipY, 0);
			this.rightDial.paint(graphics, this.rightX, this.rightY, 0);
			this.rightDial.paint(graphics, this.centerX, this.rightY, 1);
			// In phase 2 a black bar is painted over part of the left dial.
			if (this.phase == 2) {
				graphics.setColor(0);
				graphics.fillRect(this.clipX + 28, this.clipY + 5, 15, 3);
			}
		} else {
			this.singleDial.paint(graphics, this.centerX, this.dialY + 34, 1024);
		}

		GameApp.selectFont(2);
		game.applyFontStyle(2);
		game.drawText(graphics, this.hardMode ? GameCanvas.getText(308) : GameCanvas.getText(309),
				GameCanvas.screenWidth >> 1, 5, Graphics.TOP | Graphics.HCENTER);
		if (this.phase == 2) {
			game.applyFontStyle(5);
			int textY = this.hintY;
			// Both hint lines move up 10 px when the second would reach the bottom 16 px.
			textY = textY + 10 + 10 > GameCanvas.screenHeight - 16 ? textY - 10 : textY;
			game.drawText(graphics, GameCanvas.getText(310), GameCanvas.screenWidth >> 1, textY, Graphics.TOP | Graphics.HCENTER);
			game.drawText(graphics, GameCanvas.getText(311), GameCanvas.screenWidth >> 1, textY + 10, Graphics.TOP | Graphics.HCENTER);
			// Locked digits are drawn in green, and digits still in play in gray.
			graphics.setColor(16, 225, 16);
		} else {
			// Five cells 16 px apart; each of the first wrongCount cells shows frame 1.
			int cellX = (GameCanvas.screenWidth - 30 - 40) >> 1;

			for (int cell = 0; cell < 5; ++cell) {
				this.cellSprite.paintFlags(graphics, cellX + (cell << 4), this.hintY, cell >= this.wrongCount ? 0 : 1, 0);
			}

			game.applyFontStyle(0);
			graphics.setColor(192, 192, 192);
		}

		// Centres digitCount boxes of 9 px with 2 px gaps; e.g. 4 digits on 176 px span 42 px, so
		// digitX is 67.
		int digitX = (GameCanvas.screenWidth - this.digitCount * 9 - (this.digitCount - 1 << 1)) >> 1;
		int remainingCode = this.code;

		// Walking from the rightmost box while taking the low digit each time puts the most
		// significant digit in box 0.
		for (int digit = this.digitCount - 1; digit >= 0; --digit) {
			// A digit shows the blinking cursor until its reveal tick 20 + 2*digit.
			if (this.phase == 0 && this.spinTick < 20 + (digit << 1)) {
				this.cursorSprite.paintFlags(graphics, digitX + digit * 11, 25, this.spinTick % 2, 0);
			} else {
				graphics.drawLine(digitX + digit * 11, 25, digitX + 11 * digit + 9 - 1, 25);
				graphics.drawLine(digitX + digit * 11, 37, digitX + 11 * digit + 9 - 1, 37);
				graphics.drawLine(digitX + digit * 11, 25, digitX + 11 * digit, 37);
				graphics.drawLine(digitX + digit * 11 + 9 - 1, 25, digitX + 11 * digit + 9 - 1, 37);
				int offset = 0;
				// the digit slides into its cell over the first frames after it is revealed
				if (this.phase == 0 && this.spinTick < 20 + (digit << 1) + 4) {
					graphics.setClip(digitX + digit * 11, 26, 9, 11);
					// Ticks 0, 1 and 2 after the reveal give y = 12, 17 and 22 inside the clip
					// that starts at 26, then 23 once the digit has settled.
					switch (this.spinTick - (20 + (digit << 1))) {
						case 0 :
							offset = 10;
							break;
						case 1 :
							offset = 5;
							break;
						case 2 :
							offset = 0;
							break;
						default :
							offset = -1;
					}
				}

				game.drawText(graphics, "" + remainingCode % 10, digitX + digit * 11 + 1, 22 - offset, Graphics.TOP | Graphics.LEFT);
				if (this.phase == 0 && this.spinTick < 20 + (digit << 1) + 4) {
					// Restores the full-screen clip that the sliding digit narrowed.
					graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				}
			}

			remainingCode /= 10;
		}

		if (this.phase == 1) {
			game.applyFontStyle(5);
			// The prompt is drawn at x = spinTick, which scrolls it left as update lowers
			// spinTick.
			game.drawText(graphics, GameCanvas.getText(307), this.spinTick, this.hintY + 6, Graphics.TOP | Graphics.LEFT);
			game.drawText(graphics, GameCanvas.getText(306), 2, GameCanvas.screenHeight + 3, Graphics.BOTTOM | Graphics.LEFT);
			// Java's % keeps the sign, so a negative x is negated first; the frame alternates
			// every update because spinTick drops by an odd 5.
			int frame = this.spinTick >= 0 ? this.spinTick % 2 : -this.spinTick % 2;
			this.cellSprite.paintFlags(graphics, 4 + this.pulseX, GameCanvas.screenHeight - 5, frame, 512);
		}

		if (this.finished) {
			this.drawHelpOverlay(graphics);
		}

	}

	/**
	 * Tiles sprite 24 over the screen if it is loaded, then centres game.messages vertically at 10
	 * px per line; e.g. 3 lines on 208 px start at y 89.
	 */
	private void drawHelpOverlay(Graphics context) {
		int tileSpriteWidth;
		int tileSpriteHeight;
		int row;
		int column;
		if (game.sprites[24] != null) {
			tileSpriteWidth = game.sprites[24].getBaseWidth();
			tileSpriteHeight = game.sprites[24].getBaseHeight();
			for (row = 0; row < GameCanvas.screenHeight; row += tileSpriteHeight) {
				for (column = 0; column < GameCanvas.screenWidth; column += tileSpriteWidth) {
					game.sprites[24].paint(context, column, row, 0);
				}
			}

		}

		int textX = GameCanvas.screenWidth / 2;
		GameApp.selectFont(2);
		game.applyFontStyle(2);
		int lineHeight = 10;
		game.applyFontStyle(0);
		int lineCount = game.messages.size();
		int textY = (GameCanvas.screenHeight - lineCount * lineHeight) / 2;

		for (int line = 0; line < lineCount; ++line) {
			game.drawText(context, (String) game.messages.elementAt(line), textX, textY, Graphics.TOP | Graphics.HCENTER);
			textY += lineHeight;
		}
	}
}
