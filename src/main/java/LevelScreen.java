/*
 * Runs one timed throwing level: prepare loads the layout and sprites in five numbered steps,
 * enter shows a price panel, and update and paint then drive a phase machine through intro, timed
 * run and a results or message-grid screen. During the run the player stands at a fixed centre,
 * rotates a heading and launches trails along it. moveTrails tests each trail against objects that
 * moveObjects spawns at edge markers, and against static pickups, adding an object's price to the
 * score on its first hit. Objects and trails live in parallel fixed-point arrays kept compact by
 * removeObject and removeTrail. Each tick update rebuilds a depth-sorted drawOrder that paint
 * walks to layer the player, pickups and objects.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelScreen implements Scene
{
	// Player move modes
	private static final int MOVE_NONE		= 0;
	private static final int MOVE_LEFT		= 1;
	private static final int MOVE_RIGHT 	= 2;
	private static final int MOVE_UP		= 3;
	private static final int MOVE_SWING		= 5;

	// Game phases
	private static final int PHASE_INTRO	= 0;
	private static final int PHASE_RUNNING	= 1;
	private static final int PHASE_RESULTS	= 2;
	private static final int PHASE_GRID		= 4;
	private static final int PHASE_STAGE	= 5;

	// Trouble
	private static final int TROUBLE_GUARD	= 0;
	private static final int TROUBLE_GOON1	= 1;
	private static final int TROUBLE_GOON2	= 2;
	private static final int TROUBLE_LADY1	= 4;
	private static final int TROUBLE_LADY2	= 5;

	// Items
	private static final int ITEM_COIN		= 0;
	private static final int ITEM_NOTE		= 1;
	private static final int ITEM_VIS		= 3;
	private static final int ITEM_MAID		= 5;

	// Object tracker
	private static final int MAX_OBJECTS = 15;
	private static final int MAX_TRAILS = 10;

	// Object physics
	private static int[] upFrameBase = {0, 0, 0, 0, 0, 0};
	private static int[] downFrameBase = {10, 10, 10, 10, 8, 8};
	static final int[] sideFrameBase = {5, 5, 5, 5, 4, 4};
	/**
	 * Positions are fixed point with 12 fraction bits (4096 units per pixel), and each move adds
	 * velocity times dt.
	 */
	private int[] objX = new int[MAX_OBJECTS];
	private int[] objY = new int[MAX_OBJECTS];
	private int[] objVelX = new int[MAX_OBJECTS];
	private int[] objVelY = new int[MAX_OBJECTS];
	private int[] objType = new int[MAX_OBJECTS];
	private int[] objAnimFrame = new int[MAX_OBJECTS];
	private int[] objFrameBase = new int[MAX_OBJECTS];

	// Object status
	private boolean[] objCaught = new boolean[MAX_OBJECTS];
	private boolean[] objDone = new boolean[MAX_OBJECTS];

	// Trails
	private int[] trailX	= new int[MAX_TRAILS];
	private int[] trailY 	= new int[MAX_TRAILS];
	private int[] trailVelX = new int[MAX_TRAILS];
	private int[] trailVelY = new int[MAX_TRAILS];
	private int[] trailFrame = new int[MAX_TRAILS];

	// Score storage
	private int[] typeCounts = new int[6];

	// Loaded depth-sorted draw order
	private int[] drawOrder = new int[32];

	// Loaded object pick-up tracker
	private int[] pickupX = new int[6];
	private int[] pickupY = new int[6];
	private int[] pickupType = new int[6];

	// Trouble spawn locations
	private int[] markerX = new int[4];
	private int[] markerY = new int[4];
	private int[] markerType = new int[4];

	// Object frame counts
	static final int[] frameCounts = {4, 4, 4, 4, 3, 3};

	private GameApp engine;

	private int phase;

	// Time handling
	private int timeLimit;			// Total time limit for the level (derived from level param)
	/**
	 * Percent of run time the gauge marks as target; it also sets where the escape checks begin.
	 */
	private int targetPercent;
	/**
	 * After the intro it holds the full run length, which paint uses as the gauge denominator.
	 */
	private int phaseTimer;			// Countdown timer for intro, results, and intermission phases
	/**
	 * Chance in parts per thousand that a running check ends the run early; it grows after
	 * warnThreshold is first passed.
	 */
	private int escapeChance;

	/**
	 * Remaining time at which the next escape check happens.
	 */
	private int warnThreshold;

	// Runtime state
	private int trailCount;			// Number of active trails launched from the player
	private int objectCount;		// Number of active objects on screen
	/**
	 * Counts moveObjects calls; a spawn is attempted every 21st call.
	 */
	private int tickCount;

	// Player state
	private int centerX;
	private int centerY;
	private int character;
	private int moveMode;
	/**
	 * Ticks spent in the current moveMode; in SWING it wraps at 24 and drives the idle sway in
	 * paint.
	 */
	private int modeTimer;

	// Score
	private int score;
	/**
	 * Trails launched this run; each one lowers the funds shown on the HUD.
	 */
	private int throwCount;
	private int lastScore;

	/**
	 * Turn acceleration state: turnCounter counts held ticks, and turnLimit shrinks after each
	 * 128-unit step so turning speeds up the longer a key is held.
	 */
	private int turnCounter;
	private int turnLimit;
	private int turnStart;
	/**
	 * Set by the first press of a reverse key and cleared by the second press or after 500 time
	 * units.
	 */
	private boolean isTurning;

	// Stage data
	private int stage;
	private int startValue;
	private int priceType0;
	private int priceType1;
	private int priceType2;
	private int priceType3;
	private int markerCount;
	private int pickupCount;

	/**
	 * Ticks left for the blinking warning text, started when the escape checks begin.
	 */
	private int flashTimer = 0;

	/**
	 * Heading runs 0 to 4095 for a full turn. headX and headY hold the trail velocity that
	 * updateHeading derives from it.
	 */
	private int heading;
	private int headX;
	private int headY;

	/**
	 * Result of the tryUse(11) call when leaving the stage panel; it picks the intro layout.
	 */
	private boolean hasBonus;

	// Loaded sprite resources
	private Sprite playerSprite;
	private Sprite shadowSprite;
	private Sprite itemSprite;
	private Sprite gaugeEndSprite;
	public Image background;
	private Sprite arrowSprite;
	private Sprite gaugeStartSprite;
	private Sprite[] typeSprites = new Sprite[6];
	private Sprite leftHintSprite;
	private Sprite rightHintSprite;

	/**
	 * The centre is a default player position until loadLevel reads one from the level data.
	 */
	public LevelScreen(GameApp engine) {
		this.engine = engine;
		centerX = GameCanvas.screenWidth / 2;
		centerY = GameCanvas.screenHeight / 2;
	}

	/**
	 * Loading runs in steps 1 to 5 and their order matters: step 1 sets stage and the markers,
	 * step 2 reads character for step 4, and step 5 uses stage for the heading and the markers to
	 * prefill objects.
	 */
	public final void prepare(int step) {
		switch (step) {
			case 1:
				// The selected node gives a level row, and column 7 of that row gives the stage
				// index passed to loadLevel.
				stage = GameApp.nodeTable[GameApp.selectedNode][0];
				stage = GameApp.levelTable[stage][7];

				loadLevel(stage);
				break;
			case 2:
				character = engine.player.kind;
				itemSprite = Sprite.createSpriteWithMode(108, 8224);
				itemSprite.finishFrames();
				itemSprite.createFramebuffer(4);

				// Steps 2 and 3 between them fill all six typeSprites slots, in the order 3, 2, 4
				// then 1, 5, 0; paint needs every slot set before objects appear.
				typeSprites[3] = Sprite.createSpriteWithMode(109, 8224);
				typeSprites[3].finishFrames();
				typeSprites[3].createFramebuffer(5);

				typeSprites[2] = Sprite.createSpriteWithMode(110, 8224);
				typeSprites[2].finishFrames();
				typeSprites[2].createFramebuffer(5);

				typeSprites[4] = Sprite.createSpriteWithMode(111, 8224);
				typeSprites[4].finishFrames();
				typeSprites[4].createFramebuffer(5);
		
				break;
			case 3:
				typeSprites[1] = Sprite.createSpriteWithMode(112, 8224);
				typeSprites[1].finishFrames();
				typeSprites[1].createFramebuffer(5);

				typeSprites[5] = Sprite.createSpriteWithMode(113, 8224);
				typeSprites[5].finishFrames();
				typeSprites[5].createFramebuffer(5);

				typeSprites[0] = Sprite.createSpriteWithMode(114, 8224);
				typeSprites[0].finishFrames();
				typeSprites[0].createFramebuffer(5);
		
				break;
			case 4:
				// character, read in step 2, picks which player and shadow sprite pair is loaded.
				if (character == 0) {
					playerSprite = Sprite.createSpriteWithMode(116, 48);
					shadowSprite = Sprite.createSpriteWithMode(115, 48);
				} else {
					playerSprite = Sprite.createSpriteWithMode(118, 48);
					shadowSprite = Sprite.createSpriteWithMode(117, 48);
				}
		
				playerSprite.createFramebuffer(2);
				shadowSprite.createFramebuffer(1);
		
				playerSprite.finishFrames();
				shadowSprite.finishFrames();

				gaugeEndSprite = Sprite.createSpriteWithMode(119, 0);
				gaugeEndSprite.finishFrames();

				arrowSprite = Sprite.createSpriteWithMode(120, 0);
				arrowSprite.finishFrames();

				gaugeStartSprite = Sprite.createSprite(147);
				gaugeStartSprite.finishFrames();
								
				leftHintSprite = Sprite.createSprite(158);
				leftHintSprite.finishFrames();

				rightHintSprite = Sprite.createSprite(159);
				rightHintSprite.finishFrames();
				
				engine.loadAsset(126);

				// Called after the last sprite creation of the loading steps.
				Sprite.closeStream();
				
				break;
			case 5:
				// Step 5 resets all run state and starts the stage panel countdown at 2500 time
				// units.
				timeLimit = GameApp.balanceParams[12] * 1000;
				phaseTimer = 500 * 5;
				throwCount = 0;
				objectCount = 0;
				moveMode = MOVE_NONE;
				drawOrder[0] = 200; // depth sort entry for player
				modeTimer = 0;
		
				targetPercent = GameApp.currentNodeValue();
				escapeChance = 0;
				// For example, a 30000 time limit with a 50 percent target gives a first escape
				// check at 15000 remaining.
				warnThreshold = timeLimit * targetPercent / 100;
		
				// Prefills the field before play: 300 calls with dt 51 give 14 spawn attempts.
				// Each call moves a side object by 48 * 51 = 2448 units, about 0.6 pixel, so
				// objects start spread along their paths.
				for (int i = 0; i < 50 * 6; i++) {
					moveObjects(51);
				}
		
				heading = 0;
				// Stages 0 and 2 start a quarter turn (1024) round; all others start at 0.
				if (stage == 0 || stage == 2) heading = 1024;
		
				updateHeading();
		
				score = 0;
				lastScore = 0;
				turnLimit = 6;
				// Funds are captured once; paint subtracts throw costs from this snapshot.
				startValue = engine.player.funds;
		
				priceType0 = GameApp.balanceParams[17];
				priceType1 = GameApp.balanceParams[16];
				priceType2 = GameApp.balanceParams[15];
				priceType3 = GameApp.balanceParams[14];
		
				// Prices grow by tier/200 of themselves, for example 250 at tier 20 becomes 250 +
				// 25 = 275.
				priceType0 += priceType0 * engine.player.getRatingTier() / 200;
				priceType1 += priceType1 * engine.player.getRatingTier() / 200;
				priceType2 += priceType2 * engine.player.getRatingTier() / 200;
				priceType3 += priceType3 * engine.player.getRatingTier() / 200;
		
				// Rounded down to a multiple of ten, so 275 becomes 270 and shows as 27 after
				// paint's division by 10.
				priceType0 = (priceType0 / 10) * 10;
				priceType1 = (priceType1 / 10) * 10;
				priceType2 = (priceType2 / 10) * 10;
				priceType3 = (priceType3 / 10) * 10;
		
				break;
			default:
				break;
		}
	}

	public final void enter() {
		phase = PHASE_STAGE;
		// wrapWidth is narrowed to 70 only while the text is set, matching the 70-pixel box paint
		// draws for the stage panel, and is then restored.
		int savedPanelY = engine.wrapWidth;
		engine.wrapWidth = 70;
		engine.setText(GameCanvas.getText(387));
		engine.wrapWidth = savedPanelY;
		
		engine.setLabelIndexes(17, 0);
	}

	public final void dispose() {
		// Also nulls engine, so this must be the last call made on the screen.
		shadowSprite = null;
		playerSprite = null;
		itemSprite = null;
		gaugeEndSprite = null;
		rightHintSprite = null;
		leftHintSprite = null;
		arrowSprite = null;
		gaugeStartSprite = null;

		for (int i = 0; i < 6; i++) {
			typeSprites[i] = null;
		}

		Sprite.releasePixels(116);
		Sprite.releasePixels(115);
		Sprite.releasePixels(118);
		Sprite.releasePixels(117);
		Sprite.releasePixels(108);
		Sprite.releasePixels(109);
		Sprite.releasePixels(111);
		Sprite.releasePixels(112);
		Sprite.releasePixels(110);
		Sprite.releasePixels(113);
		Sprite.releasePixels(114);
		Sprite.releasePixels(119);
		Sprite.releasePixels(120);
		background = null;

		engine.unloadAll();

		engine = null;
	}

	/**
	 * The main game loop.
	 * dt: time since last update
	 */
	public final void update(int dt) {
		// A throw pose lasts until modeTimer reaches 3, then reverts to SWING. In SWING the timer
		// wraps at 24, which paint splits into four sway phases of six ticks.
		modeTimer++;

		if (moveMode != MOVE_SWING) {
			if (3 <= modeTimer) {
				modeTimer = 0;
				moveMode = MOVE_SWING;
			}
		} else {
			if (modeTimer >= 24) {
				modeTimer = 0;
			}
		}

		switch (phase) {
			case PHASE_INTRO: {
				// The intro ends on any key in mask 0x21020 or once its 2500 countdown goes
				// negative.
				phaseTimer -= dt;

				int keys = engine.pressedKeys;
				keys = keys & 0x21020;

				if (keys == 0 && phaseTimer >= 0) break;
				
				engine.setText(null);
				phase = PHASE_RUNNING;
				// phaseTimer keeps the full run length so the gauge can show remaining time as a
				// fraction of it.
				phaseTimer = timeLimit;

				break;
			}
			case PHASE_RUNNING: {
				timeLimit -= dt;

				int keys = engine.pressedKeys;

				// Running out of time or a key in bit 0x20000 ends the run normally. applyPenalty
				// gets false, and results stay up for 2500 time units.
				if (timeLimit <= 0 || (keys & 0x20000) != 0) {
					engine.applyPenalty(score, throwCount, false);
					phase = PHASE_RESULTS;
					phaseTimer = 500 * 5;
					engine.setLabelIndexes(17, 8);
					break;
				}

				// Below the threshold, each check adds 750 * 4 / 1000 = 3 to the chance and moves
				// the threshold 750 lower. For example, the first check passes only if the roll
				// from randomRange(0, 1000) is under 3, and the next is under 6. A pass ends the
				// run with applyPenalty(true) and opens the grid phase.
				if (timeLimit < warnThreshold) {
					if (escapeChance == 0) {
						// Set only on the first check: 15 * 4 / 3 = 20 ticks of blinking warning.
						flashTimer = 15 * 4 / 3;
					}
					escapeChance += 750 * 4 / 1000;
					warnThreshold -= 1000 * 3 / 4;
					if (GameApp.randomRange(0, 1000) < escapeChance) {
						engine.applyPenalty(score, throwCount, true);
						engine.runState(1080);
						phase = PHASE_GRID;
						flashTimer = 0;
						engine.setLabelIndexes(17, 8);
						return;
					}
				} else {
					if (flashTimer > 0) flashTimer--;
				}

				// Input is read only in SWING, so keys do nothing during the three-tick throw
				// pose.
				if (moveMode == MOVE_SWING) {
					if ((engine.keyState & 0x4040) != 0) {
						turnCounter++;
						// With turnLimit 6 a step needs 4 held ticks (counter above 3), then 3, 3,
						// 2 and 2 ticks as turnLimit drops, and later single ticks. Each step
						// turns 128 units, 1/32 of a circle.
						if (turnCounter > (turnLimit >> 1)) {
							turnCounter = 0;
							turnLimit--;
							heading += 128;
							updateHeading();
						}
					} else if ((engine.keyState & 0x10010) != 0) {
						turnCounter++;
						if (turnCounter > (turnLimit >> 1)) {
							turnCounter = 0;
							turnLimit--;
							heading -= 128;
							updateHeading();
						}
					} else if ((keys & 0x1020) != 0) {
						// Headings above 512 up to 1536 give LEFT, up to 2560 give RIGHT, and up
						// to 3584 give UP; anything else, such as 0, gives NONE. For example,
						// heading 1024 throws with the LEFT pose.
						if (heading > 4096 / 8 && heading <= 4096 * 3 / 8) {
							moveMode = MOVE_LEFT;
						} else if (heading > 4096 * 3 / 8 && heading <= 4096 * 5 / 8) {
							moveMode = MOVE_RIGHT;
						} else if (heading > 4096 * 5 / 8 && heading <= 4096 * 7 / 8) {
							moveMode = MOVE_UP;
						} else {
							moveMode = MOVE_NONE;
						}
						modeTimer = 0;
						if (trailCount < MAX_TRAILS - 1) {
							trailX[trailCount] = centerX << 12;
							trailY[trailCount] = centerY << 12;
							trailVelX[trailCount] = headX;
							trailVelY[trailCount] = headY;
							trailFrame[trailCount] = 0;
							trailCount++;
							throwCount++;
						}
					} else if ((keys & 0x8100) != 0) {
						if (isTurning) {
							heading += 2048;
							updateHeading();
							isTurning = false;
							turnStart = 0;
						} else {
							isTurning = true;
							turnStart = timeLimit;
						}
					} else if ((keys & 0x2004) != 0) {
						if (isTurning) {
							heading += 2048;
							updateHeading();
							isTurning = false;
							turnStart = 0;
						} else {
							isTurning = true;
							turnStart = timeLimit;
						}
					} else {
						// A first press expires once more than 500 time units pass with no key
						// held. Releasing all keys also restores turnLimit to 6, which paint
						// treats as idle for the sway.
						if (isTurning && turnStart - 500 > timeLimit) {
							isTurning = false;
							turnStart = 0;
						}
						turnLimit = 6;
					}
				}

				// Trails move only while running and during results; objects move in every phase
				// through the call below.
				moveTrails(dt);
				break;
			}
			case PHASE_RESULTS: {
				int keys = engine.pressedKeys;
				keys = keys & 0x21020;

				phaseTimer -= dt;
				// Results close on a key in mask 0x21020 or when the 2500 countdown runs out,
				// handing control back through saveAndReturn.
				if (keys != 0 || phaseTimer < 0) {
					engine.saveAndReturn();
					return;
				}

				if (trailCount > 0) {
					moveTrails(dt);
				}
				break;
			}
			case PHASE_GRID: {
				int keys = engine.pressedKeys;
				// Scroll offset stays between 0 and messages.size() - visibleCount; a key in mask
				// 0x21020 skips to results.
				if ((keys & 0x21020) != 0) {
					phase = PHASE_RESULTS;
					phaseTimer = 5 * 500;
					return;
				}
				if ((keys & 0x8100) != 0) {
					int rows = engine.messages.size();
					int maxScroll = rows - engine.visibleCount;
					if (engine.scrollOffset < maxScroll) {
						engine.scrollOffset++;
					}
				} else if ((keys & 0x2004) != 0) {
					if (engine.scrollOffset > 0) {
						engine.scrollOffset--;
					}
				}
				break;
			}
			case PHASE_STAGE: {
				phaseTimer -= dt;

				int keys = engine.pressedKeys;
				keys = keys & 0x21020;

				if (keys == 0 && phaseTimer >= 0) break;

				phaseTimer = 500 * 5;
		
				// Whether tryUse(11) succeeds decides whether paint draws the bonus text and hint
				// arrows during the intro.
				hasBonus = engine.player.tryUse(11);

				phase = PHASE_INTRO;
				engine.setText(GameCanvas.getText(291));
				engine.setLabelIndexes(23, 8);

				break;
			}
			default:
				break;
		}

		moveObjects(dt);

		// Player and pickups are rewritten first, already in Y order, because loadLevel sorted the
		// pickups.
		drawOrder[0] = 200; // player entry
		for (int i = 0; i < pickupCount; i++) {
			drawOrder[i + 1] = 300 + i; // pickup entries
		}

		// Insertion sort depth sort to maintain visual layering / rendering order
		if (objectCount > 0) {
			for (int i = 0; i < objectCount; i++) {
				int depth = objY[i];
				drawOrder[i + 1 + pickupCount] = i;
				for (int j = i + pickupCount; j >= 0; j--) {
					int prev = drawOrder[j];
					boolean swap = true;
					// Objects hold fixed-point Y, so the player and pickup Y are shifted by 12
					// before comparing.
					if (prev == 200 && (centerY << 12) <= depth) {
						swap = false;
					} else if (prev < 200 && objY[prev] <= depth) {
						swap = false;
					} else if (prev >= 300 && (pickupY[prev - 300] << 12) <= depth) {
						swap = false;
					}
					if (swap) {
						drawOrder[j] = drawOrder[j + 1];
						drawOrder[j + 1] = prev;
					} else {
						break;
					}
				}
			}
		}
	}

	private void updateHeading() {
		// Headings change by at most 2048 per step, so one correction brings the value back into 0
		// to 4095.
		if (heading < 0) heading += 4096;
		if (heading >= 4096) heading -= 4096;
		// Each quadrant passes curve a value from 0 to 1024 measured from a quadrant edge. headX
		// takes +curve in the first two quadrants and -curve in the last two; headY takes -curve
		// in the first and last quadrants.
		if (heading < 1024) {
			headX = GameApp.curve(heading);
			headY = -GameApp.curve(1024 - heading);
		} else if (heading < 2048) {
			headX = GameApp.curve(2048 - heading);
			headY = GameApp.curve(heading - 1024);
		} else if (heading < 3072) {
			headX = -GameApp.curve(heading - 2048);
			headY = GameApp.curve(3072 - heading);
		} else {
			headX = -GameApp.curve(4096 - heading);
			headY = -GameApp.curve(heading - 3072);
		}
		// Scales both components by 24/32, so a curve result of 100 becomes 75.
		headX = headX * 24 / 32;
		headY = headY * 24 / 32;
	}

	private void moveObjects(int dt) {
		for (int i = 0; i < objectCount; i++) {
			boolean alive = true;

			if (objVelX[i] != 0) {
				int newX = objX[i] + objVelX[i] * dt;
				// Objects more than 24 pixels beyond an edge are removed. i-- revisits the slot,
				// which now holds the next object.
				if (newX < -24 << 12 || newX > (GameCanvas.screenWidth + 24) << 12) {
					removeObject(i);
					alive = false;
					i--;
				} else {
					objX[i] = newX;
				}
			}

			// alive stops the Y step from acting on a slot that the shift has just refilled.
			if (alive && objVelY[i] != 0) {
				int newY = objY[i] + objVelY[i] * dt;
				if (newY < -24 << 12 || newY > (GameCanvas.screenHeight + 24) << 12) {
					removeObject(i);
					alive = false;
					i--;
				} else {
					objY[i] = newY;
				}
			}

			if (alive) {
				objAnimFrame[i]++;
				if (objCaught[i]) {
					// The hit frame is held for 6 ticks, then normal animation resumes from frame
					// 0.
					if (objAnimFrame[i] >= 2 * 3) {
						objAnimFrame[i] = 0;
						objCaught[i] = false;
					}
				} else {
					int type = objType[i];
					int frames = frameCounts[type];
					// Non-looping types count to twice frames * 3 and paint mirrors the second
					// half. With 4 frames, counts 0 to 23 show frames 0, 1, 2, 3, 3, 2, 1, 0, then
					// restart. ITEM_VIS loops forward only.
					if (objAnimFrame[i] >= frames * 3) {
						if (type == ITEM_VIS) {
							objAnimFrame[i] = 0;
						} else if (objAnimFrame[i] >= (frames * 3) << 1) {
							objAnimFrame[i] = 0;
						}
					}
				}
			}
		}

		tickCount++;
		if (tickCount > 20) {
			tickCount = 0;
			// A roll under 30 picks GOON1, under 70 GOON2, under 85 VIS, and anything higher the
			// guard.
			int roll = GameApp.randomRange(0, 100);
			int itemType;
			int markerIndex = -1;
			if (roll < 30) {
				itemType = TROUBLE_GOON1;
			} else if (roll < 70) {
				itemType = TROUBLE_GOON2;
			} else if (roll < 85) {
				itemType = ITEM_VIS;
			} else {
				itemType = TROUBLE_GUARD;
			}

			// Only the first marker of the rolled type is used; if none exists no object spawns
			// this time.
			for (int i = 0; i < markerCount; i++) {
				if (markerType[i] == itemType) {
					markerIndex = i;
					break;
				}
			}

			// The swap to a lady type comes after the marker search, so lady types spawn from goon
			// markers: LADY1 from GOON2 markers and LADY2 from GOON1 markers.
			if (itemType == TROUBLE_GOON2 && GameApp.randomRange(0, 2) == 0) {
				itemType = TROUBLE_LADY1;
			} else if (itemType == TROUBLE_GOON1 && GameApp.randomRange(0, 2) == 0) {
				itemType = TROUBLE_LADY2;
			}

			if (markerIndex <= -1) return;

			if (objectCount >= MAX_OBJECTS - 1) return;

			objType[objectCount] = itemType;
			objAnimFrame[objectCount] = 0;
			int spawnX = markerX[markerIndex];
			int spawnY = markerY[markerIndex];

			// The marker's sentinel coordinate picks the edge. The object starts 12 pixels outside
			// it, with a random offset of a multiple of 4 pixels along the edge, moving inward at
			// 48 units per dt.
			if (spawnY < 0) {
				objX[objectCount] = (spawnX + (GameApp.randomRange(-2, 2) << 2)) << 12;
				objY[objectCount] = -12 << 12;
				objVelX[objectCount] = 0;
				objVelY[objectCount] = 3 << 4;
				objFrameBase[objectCount] = downFrameBase[itemType];
			} else if (spawnX < 0) {
				objX[objectCount] = -12 << 12;
				objY[objectCount] = (spawnY + (GameApp.randomRange(-2, 2) << 2)) << 12;
				objVelX[objectCount] = 48;
				objVelY[objectCount] = 0;
				// The +500 on objFrameBase marks an object entering from the left. paint strips
				// the 500 and draws the sprite mirrored, and the trail hit test shifts its box left
				// by hitWidth. The remainder is the base frame offset.
				objFrameBase[objectCount] = 500 + sideFrameBase[itemType];
			} else if (spawnX > GameCanvas.screenWidth) {
				objX[objectCount] = (GameCanvas.screenWidth + 12) << 12;
				objY[objectCount] = (spawnY + (GameApp.randomRange(-2, 2) << 2)) << 12;
				objVelX[objectCount] = -48;
				objVelY[objectCount] = 0;
				objFrameBase[objectCount] = sideFrameBase[itemType];
			} else if (spawnY > GameCanvas.screenHeight) {
				objX[objectCount] = (spawnX + (GameApp.randomRange(-2, 2) << 2)) << 12;
				objY[objectCount] = (GameCanvas.screenHeight + 12) << 12;
				objVelX[objectCount] = 0;
				objVelY[objectCount] = -48;
				objFrameBase[objectCount] = upFrameBase[itemType];
			}

			// VIS moves at double speed. GOON1 and LADY2 move at (5v) >> 2, so 48 becomes 60 and
			// -48 becomes -60.
			if (itemType == ITEM_VIS) {
				objVelX[objectCount] <<= 1;
				objVelY[objectCount] <<= 1;
			} else if (itemType == TROUBLE_GOON1 || itemType == TROUBLE_LADY2) {
				objVelX[objectCount] = (objVelX[objectCount] * 4 + objVelX[objectCount]) >> 2;
				objVelY[objectCount] = (objVelY[objectCount] * 4 + objVelY[objectCount]) >> 2;
			}

			objectCount++;
		}
	}

	/**
	 * Out-of-range or empty cases return unchanged. Later slots shift down one place, so array
	 * order stays spawn order.
	 */
	private void removeObject(int index) {
		if (objectCount == 0) {
			return;
		}
		if (index < 0 || index >= MAX_OBJECTS) {
			return;
		}
		if (index >= objectCount) {
			return;
		}

		for (int i = index; i < objectCount; i++) {
			objX[i] = objX[i + 1];
			objY[i] = objY[i + 1];
			objVelX[i] = objVelX[i + 1];
			objVelY[i] = objVelY[i + 1];
			objType[i] = objType[i + 1];
			objAnimFrame[i] = objAnimFrame[i + 1];
			objFrameBase[i] = objFrameBase[i + 1];
			objCaught[i] = objCaught[i + 1];
			objDone[i] = objDone[i + 1];
		}

		objectCount--;
	}

	private void moveTrails(int dt) {
		// newY keeps the trail's updated Y for the hit tests below.
		int newY = 0;

		for (int i = 0; i < trailCount; i++) {
			boolean alive = true;
			int oldX = trailX[i];
			int newX = oldX;

			if (trailVelX[i] != 0) {
				newX = oldX + trailVelX[i] * dt;
				if (newX < -24 << 12 || newX > (GameCanvas.screenWidth + 24) << 12) {
					removeTrail(i);
					i--;
					alive = false;
				} else {
					trailX[i] = newX;
				}
			}

			if (alive) {
				newY = trailY[i];
				int oldY = newY;

				if (trailVelY[i] != 0) {
					newY = oldY + trailVelY[i] * dt;
					if (newY < -24 << 12 || newY > (GameCanvas.screenHeight + 24) << 12) {
						removeTrail(i);
						i--;
						alive = false;
					} else {
						trailY[i] = newY;
					}
				}
			}

			if (alive) {
				trailFrame[i]++;
				if (trailFrame[i] >= 2) {
					trailFrame[i] = 0;
				}

				for (int j = 0; j < objectCount; j++) {
					int hitX = this.objX[j];
					int hitY = this.objY[j];
					// The object box is hitWidth wide and 12 pixels tall below its Y; the trail
					// box is 12 wide and 6 tall. Left-entering objects, marked by a base of 500 or
					// more, have their box moved one width left.
					int hitWidth = 24 << 12;
					if (objType[j] == ITEM_NOTE || objType[j] == ITEM_MAID) {
						hitWidth = 16 << 12;
					}

					if (objFrameBase[j] >= 500) {
						hitX -= hitWidth;
					}

					if (hitY + (12 << 12) > newY && newY + (6 << 12) > hitY
							&& hitX + hitWidth > newX && newX + (12 << 12) > hitX) {

						int type = objType[j];
						boolean alreadyDone = objDone[j];
						boolean absorbed = false;

						// Once an object has scored, NOTE and MAID still absorb trails while other
						// types let trails pass through.
						if (alreadyDone) {
							if (type == ITEM_NOTE || type == ITEM_MAID) {
								absorbed = true;
							} else {
								absorbed = false;
							}
						} else {
							// A first hit counts the type, starts the hit animation, records
							// lastScore and adds the price for the type.
							typeCounts[type]++;
							objCaught[j] = true;
							objAnimFrame[j] = 0;
							objDone[j] = true;
							lastScore = score;

							switch (type) {
								case 0:
									score += priceType0;
									break;
								case 1:
								case 5:
									score += priceType1;
									break;
								case 2:
								case 4:
									score += priceType2;
									break;
								case 3:
									score += priceType3;
									break;
								default:
									break;
							}
							
							// Hit objects speed off: coins times 4, NOTE and MAID unchanged, all
							// others times 2.
							if (type == ITEM_COIN) {
								objVelX[j] <<= 2;
								objVelY[j] <<= 2;
							} else if (type != ITEM_NOTE && type != ITEM_MAID) {
								objVelX[j] <<= 1;
								objVelY[j] <<= 1;
							}
							absorbed = true;
						}

						// The trail is removed and the object loop ends, so one trail scores at
						// most once.
						if (absorbed) {
							removeTrail(i);
							i--;
							alive = false;
							break;
						}
					}
				}
			}

			if (alive) {
				for (int j = 0; j < pickupCount; j++) {
					int pickX = pickupX[j] << 12;
					int pickY = pickupY[j] << 12;
					// A pickup blocks a 24-pixel-wide band reaching 12 pixels above its Y;
					// touching it removes the trail without scoring.
					if (pickY > newY && newY + (6 << 12) > pickY - (12 << 12)
							&& pickX + (24 << 12) > newX && newX + (12 << 12) > pickX) {
						removeTrail(i);
						i--;
						break;
					}
				}
			}
		}
	}

	/**
	 * Same guards and downward shift as removeObject; trailCount never exceeds 9, so reading i + 1
	 * stays inside the arrays.
	 */
	private void removeTrail(int index) {
		if (trailCount == 0) {
			return;
		}
		if (index < 0 || index >= MAX_TRAILS) {
			return;
		}
		if (index >= trailCount) {
			return;
		}

		for (int i = index; i < trailCount; i++) {
			trailX[i] = trailX[i + 1];
			trailY[i] = trailY[i + 1];
			trailVelX[i] = trailVelX[i + 1];
			trailVelY[i] = trailVelY[i + 1];
			trailFrame[i] = trailFrame[i + 1];
		}

		trailCount--;
	}

	/**
	 * Paints the level and its HUD.
	 */
	public final void paint(Graphics graphics) {

		// The clip is reset in full because the panel rows below clip to 15-pixel strips.
		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

		// Draws fans of lines from the edges of a 10-pixel square at the player toward a point
		// offset by one eighth of the trail velocity.
		int aimX = centerX + (headX >> 3);
		int aimY = centerY + (headY >> 3);
		for (int i = 0; i < 10; i++) {
			graphics.setColor(39, 47, 107);
			graphics.drawLine(centerX + 5 - i, centerY, aimX, aimY);
			int leftX = centerX + 5 - 10;
			int leftY = centerY - i;
			int rightX = centerX + 5;
			graphics.drawLine(leftX, leftY, aimX, aimY);
			graphics.drawLine(rightX, centerY - i, aimX, aimY);
			graphics.drawLine(centerX + 5 - i, centerY - 10, aimX, aimY);
		}

		// The loop bound matches the number of entries update wrote into drawOrder.
		for (int i = 0; i < 1 + objectCount + pickupCount; i++) {
			int entry = drawOrder[i];
			if (entry == 200) {
				// Trails are drawn in the player's slot, so they share the player's depth. Each
				// one is a black square with an item frame 17 pixels above it that alternates on
				// each tick.
				for (int j = 0; j < trailCount; j++) {
					int x = (trailX[j] >> 12);
					int y = (trailY[j] >> 12);

					graphics.setColor(0);
					graphics.fillRect(x - 1, y - 1, 5, 5);

					itemSprite.paintFlags(graphics, x, y - 17, 0, trailFrame[j] == 0 ? 1 : 0);
				}

				// Maps the heading to shadow frames 0 to 6, offset by 256. For example, heading
				// 3840 gives 0 and heading 2048 gives 2304 * 7 / 4096 = 3.
				int shadowFrame = (heading + 256) % 4096 * 7 / 4096;
				shadowSprite.paintFlags(graphics, centerX, centerY, shadowFrame, 0);

				int frame = 0;

				// heading >> 8 gives one of 16 facing frames, shifted by 2 - character. While idle
				// with turnLimit at 6, odd sway phases 1 and 3 add +1 and -1. Throw poses use
				// frames 16 to 19.
				if (moveMode == MOVE_SWING) {
					int swingOffset = 0;
					if (turnLimit == 6) {
						int swingPhase = modeTimer / 6;
						if (swingPhase % 2 > 0) {
							swingOffset = 3 - swingPhase - 1;
						}
					}
					frame = ((heading >> 8) + 2 - character + swingOffset) % 16;
				} else {
					frame = 4 * 4 + moveMode;
				}
				playerSprite.paintFlags(graphics, centerX, centerY, frame, 0);
			} else if (entry >= 300) {
				int x = pickupX[entry - 300];
				int y = pickupY[entry - 300];
				int type = pickupType[entry - 300];
				try {
					itemSprite.paintFlags(graphics, x, y, type, 4096);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Bases above 500 mark left-entering objects: the 500 is removed and the sprite
				// drawn mirrored.
				int baseFrame = objFrameBase[entry];
				boolean flipped = false;
				if (baseFrame > 500) {
					flipped = true;
					baseFrame -= 500;
				}

				int type = objType[entry];

				if (objCaught[entry]) {
					typeSprites[type].paintFlags(graphics, objX[entry] >> 12, objY[entry] >> 12, baseFrame + frameCounts[type], flipped ? 1 : 0);

				} else {
					int animFrame = objAnimFrame[entry];
					// Mirrors the second half of the ping-pong count: with 4 frames, a count of 12
					// becomes 24 - 12 - 1 = 11, shown as frame 3.
					if (animFrame >= frameCounts[type] * 3) {
						animFrame = (frameCounts[type] * 3 << 1) - animFrame - 1;
					}
					typeSprites[type].paintFlags(graphics, objX[entry] >> 12, objY[entry] >> 12, baseFrame + animFrame / 3, flipped ? 1 : 0);
				}
			}
		}

		GameApp.selectFont(2);
		// The score text uses style 0 when unchanged, 5 after a rise and 6 after a fall.
		if (lastScore == score) {
			engine.applyFontStyle(0);
		} else if (lastScore < score) {
			engine.applyFontStyle(5);
		} else {
			engine.applyFontStyle(6);
		}

		String scoreText = String.valueOf(score / 10);
		int scoreWidth = GameApp.getStringWidth(2, scoreText);
		engine.drawText(graphics, scoreText, GameCanvas.screenWidth - 5 - scoreWidth, 18, Graphics.TOP | Graphics.LEFT);

		engine.sprites[5].paintFlags(graphics, GameCanvas.screenWidth - 5 - 2 - scoreWidth, 21, 6, 2048);

		int mul = engine.player.getPriceTier();
		if (mul < 1) mul = 1;

		// Subtracts throw costs rounded up: with 3 throws, a parameter of 50 and tier 1, (150 +
		// 99) / 100 = 2. The tier multiplier is at least 1.
		String fundsText = engine.formatAmount(startValue - ((throwCount * GameApp.balanceParams[13] * mul) + 99) / 100, 2);
		int fundsWidth = GameApp.getStringWidth(2, fundsText);

		if (throwCount > 0) {
			engine.applyFontStyle(6);
		} else {
			engine.applyFontStyle(0);
		}
		engine.drawText(graphics, fundsText, GameCanvas.screenWidth - 5 - fundsWidth, 28, Graphics.TOP | Graphics.LEFT);

		engine.sprites[5].paintFlags(graphics, GameCanvas.screenWidth - 5 - 2 - fundsWidth, 31, 8, 2048);

		if (phase == PHASE_GRID) {
			int y = (GameCanvas.screenHeight - 51) >> 1;
			engine.drawPanel(graphics, y);
		} else if (phase == PHASE_INTRO) {
			int y;
			if (hasBonus) {
				// Bonus message with blinking hint arrows
				int blink = (phaseTimer / (500 * 1)) % 2;
				int isArrowVisible = (blink == 0) ? 1 : 0;

				int screenMidY = GameCanvas.screenHeight >> 1;
				int blockHeight = 51;
				int topMargin = 5;

				y = screenMidY;
				engine.applyFontStyle(0);

				String bonusText = GameCanvas.getText(385);
				int bonusWidth = GameApp.getStringWidth(2, bonusText);
				int centeredX = (GameCanvas.screenWidth - bonusWidth) >> 1;
				engine.drawText(graphics, bonusText, centeredX, y, Graphics.TOP | Graphics.LEFT);

				if (isArrowVisible != 0) {
					int arrowY = y - 5;
					leftHintSprite.paint(graphics, ((GameCanvas.screenWidth - bonusWidth) >> 1) - 5, arrowY, 2048);
					rightHintSprite.paint(graphics, ((GameCanvas.screenWidth + bonusWidth) >> 1) + 5, arrowY, 0);
				}

				String hintText = GameCanvas.getText(386);
				int hintWidth = GameApp.getStringWidth(2, hintText);
				y += 20;
				engine.drawText(graphics, hintText, (GameCanvas.screenWidth - hintWidth) >> 1, y, Graphics.TOP | Graphics.LEFT);

				engine.sprites[5].paintFlags(graphics, ((GameCanvas.screenWidth - hintWidth) >> 1) - 10, y + 10, 20, 0);
				engine.sprites[5].paintFlags(graphics, ((GameCanvas.screenWidth - hintWidth) >> 1) - 10, (y + 10) - (isArrowVisible != 0 ? 8 : 5), 21, 0);

				// After the bonus lines, the panel is placed above the screen middle so the two do
				// not overlap.
				y = (GameCanvas.screenHeight >> 1) - blockHeight - topMargin;

			} else {
				y = (GameCanvas.screenHeight - 51) >> 1;
			}

			engine.drawPanel(graphics, y);

		} else if (phase == PHASE_STAGE) {
			int lines = engine.messages.size();
			
			// Each price row is 18 pixels. Stages 3, 4 and 5 show three rows (54); all others show
			// four.
			int textHeight = lines * 10 + 3 + 54;
			if ((stage != 4) && (stage != 5) && (stage != 3)) {
				textHeight += 18;
			}
			
			int y = (GameCanvas.screenHeight - textHeight) >> 1;
			int x = (GameCanvas.screenWidth - 70) >> 1;

			GameApp.drawRoundedBox (graphics, x, y - 5, 70, textHeight + 10);
			
			x += 5;

			GameApp.selectFont(1);
			engine.applyFontStyle(2);
			if (lines > 0) {
			
				for (int i = 0; i < lines; i++) {
					engine.drawText(graphics, (String)engine.messages.elementAt(i), GameCanvas.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
					y += 10;
				}
			}

			y += 3;

			GameApp.selectFont(2);

			engine.applyFontStyle(5);

			if (stage != 4) {
				// Each row clips to a 15-pixel strip, so icons drawn lower are trimmed to their
				// row.
				graphics.setClip(0, y, GameCanvas.screenWidth, 15);

				typeSprites[3].paintFlags(graphics, x + 6, y + 17, downFrameBase[3], 0);

				engine.drawText(graphics, String.valueOf(priceType3 / 10), GameCanvas.screenWidth - x, y, Graphics.TOP | Graphics.RIGHT);
				y += 18;
			}

			graphics.setClip(0, y, GameCanvas.screenWidth, 15);

			typeSprites[2].paintFlags(graphics, x, y + 20, downFrameBase[2], 0);			
			typeSprites[4].paintFlags(graphics, x + 13, y + 19, downFrameBase[4], 0);
			
			engine.drawText(graphics, String.valueOf(priceType2 / 10), GameCanvas.screenWidth - x, y, Graphics.TOP | Graphics.RIGHT);
			y += 18;

			engine.applyFontStyle(0);
			graphics.setClip(0, y, GameCanvas.screenWidth, 15);

			typeSprites[1].paintFlags(graphics, x, y + 19, downFrameBase[1], 0);			
			typeSprites[5].paintFlags(graphics, x + 13, y + 19, downFrameBase[5], 0);			

			engine.drawText(graphics, String.valueOf(priceType1 / 10), GameCanvas.screenWidth - x, y, Graphics.TOP | Graphics.RIGHT);
			y += 18;

			// The omitted rows match loadLevel: stage 4 skips VIS markers and stages 3 and 5 skip
			// guard markers, so those types never appear there.
			if ((stage != 5) && (stage != 3)) {
				engine.applyFontStyle(6);
				graphics.setClip(0, y, GameCanvas.screenWidth, 15);

				typeSprites[0].paintFlags(graphics, x + 6, y + 14, downFrameBase[0], 0);			

				engine.drawText(graphics, String.valueOf(priceType0 / 10), GameCanvas.screenWidth - x, y, Graphics.TOP | Graphics.RIGHT);
			}

			graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			return;

		} else if (phase == PHASE_RESULTS) {
			int[] counts = new int[4];

			int cellWidth = 70;
			int validCount = 4;

			// Rows are ordered as on the stage panel, with each row's hit count under the same
			// price.
			counts[3] = typeCounts[0];
			counts[2] = typeCounts[1] + typeCounts[5];
			counts[1] = typeCounts[2] + typeCounts[4];
			counts[0] = typeCounts[3];

			for (int i = 0; i < 4; i++) {
				if (counts[i] == 0) {
					validCount--;
				} else {
					// Icons share 44 pixels, so 4 hits give a spacing of 11, capped at 70.
					int potential = 44 / counts[i];
					if (potential < cellWidth) {
						cellWidth = potential;
					}
				}
			}

			// Each shown row adds 18 pixels; rows with no hits are left out.
			int textHeight = 10 + (18 * validCount);
			int y = (GameCanvas.screenHeight - textHeight) >> 1;
			int x = (GameCanvas.screenWidth - 70) >> 1;

			GameApp.drawRoundedBox (graphics, x, y - 5, 70, textHeight + 10);
			
			int total;

			x += 5;
			GameApp.selectFont(2);
			engine.applyFontStyle(5);
			if ((total = counts[0]) > 0) {
				graphics.setClip(0, y, GameCanvas.screenWidth, 15);
				int j;
				for (j = 0; j < total; j++) {
					typeSprites[3].paintFlags(graphics, x + (j * cellWidth), y + 17, downFrameBase[3], 0);
				}

				engine.drawText(graphics, String.valueOf(total * (priceType3 / 10)), GameCanvas.screenWidth - x, y, Graphics.TOP | Graphics.RIGHT);
				y += 18;
			}
			
			if ((total = counts[1]) > 0) {
				int totalLadies = typeCounts[2];
				int totalClerks = typeCounts[4];

				graphics.setClip(0, y, GameCanvas.screenWidth, 15);

				for (int k = 0; k < totalLadies; k++) {
					typeSprites[2].paintFlags(graphics, x + (k * cellWidth), y + 20, downFrameBase[2], 0);
				}

				for (int k = 0; k < totalClerks; k++) {
					typeSprites[4].paintFlags(graphics, x + ((totalLadies + k) * cellWidth), y + 19, downFrameBase[4], 0);
				}

				engine.drawText(graphics, String.valueOf((totalLadies + totalClerks) * (priceType2 / 10)), GameCanvas.screenWidth - x, y, Graphics.TOP | Graphics.RIGHT);

				y += 18;
			}

			if ((total = counts[2]) > 0) {
				int drunkUncles = typeCounts[1];
				int rollerbladers = typeCounts[5];

				engine.applyFontStyle(0);
				graphics.setClip(0, y, GameCanvas.screenWidth, 15);

				for (int l = 0; l < drunkUncles; l++) {
					typeSprites[1].paintFlags(graphics, x + (l * cellWidth), y + 19, downFrameBase[1], 0);
				}

				for (int l = 0; l < rollerbladers; l++) {
					typeSprites[5].paintFlags(graphics, x + ((drunkUncles + l) * cellWidth), y + 19, downFrameBase[5], 0);
				}

				engine.drawText(graphics, String.valueOf((drunkUncles + rollerbladers) * (priceType1 / 10)), GameCanvas.screenWidth - x, y, Graphics.TOP | Graphics.RIGHT);

				y += 18;
			}

			if ((total = counts[3]) > 0) {
				engine.applyFontStyle(6);
				graphics.setClip(0, y, GameCanvas.screenWidth, 15);

				for (int icon = 0; icon < total; icon++) {
					typeSprites[0].paintFlags(graphics, x + (icon * cellWidth), y + 14, downFrameBase[0], 0);
				}

				engine.drawText(graphics, String.valueOf(total * (priceType0 / 10)), GameCanvas.screenWidth - x, y, Graphics.TOP | Graphics.RIGHT);

				y += 18;
			}

			graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

			GameApp.selectFont(1);

			engine.applyFontStyle(2);
			String totalLabel = GameCanvas.getText(293);
			// The total shows score / 10, matching the per-row prices shown divided by 10.
			String totalText = totalLabel + ' ' + String.valueOf(score / 10);
			engine.drawText(graphics, totalText, GameCanvas.screenWidth - x, y, Graphics.TOP | Graphics.RIGHT);
			return;
		} else {
			int x = (GameCanvas.screenWidth - 69) >> 1;

			// The bar is green while the remaining percent exceeds the target and red after. Width
			// is 55 * remaining / full, so half the time left gives 27 pixels.
			if ((100 * timeLimit / phaseTimer) > targetPercent) {
				graphics.setColor(0, 255, 0);
			} else {
				graphics.setColor(255, 0, 0);
			}

			graphics.fillRect(x + 7, 7, 55 * timeLimit / phaseTimer, 6);

			gaugeStartSprite.paint(graphics, x, 2, 0);
			
			// The tick marks the target percent on the same 55-pixel scale.
			int tickX = x + 7 + (55 * targetPercent / 100) - 6;
			gaugeEndSprite.paintFlags(graphics, tickX, 2, 0, 0);			

			graphics.setColor(0);
		}

		if (flashTimer > 0) {
			// The warning blinks in four-tick groups while flashTimer counts down from 20.
			if ((flashTimer >> 2) % 2 == 0) {
				engine.applyFontStyle(0);
				engine.drawText(graphics, GameCanvas.getText(292), GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight - 18) >> 1, Graphics.TOP | Graphics.HCENTER);
			}
		}

		// A second pass draws an arrow above each object in its hit frame after the HUD, so arrows
		// stay on top. The offset and frame depend on the type.
		for (int i = 0; i < 1 + objectCount + pickupCount; i++) {
			int entry = drawOrder[i];
			if (entry < 200) {
				int type = objType[entry];
				if (objCaught[entry]) {
					int x = 20;
					int y = 20;
					int arrowFrame = 2;
					if (type == 3) {
						y = 17;
						x = 0;
					} else if (type == 0) {
						arrowFrame = 3;
						y = 14;
						x = 20;
					} else if (type == 1 || type == 5) {
						arrowFrame = 0;
						y = 19;
						x = 0;
					}

					x += objX[entry] >> 12;
					y = (objY[entry] >> 12) - y;

					arrowSprite.paintFlags(graphics, x, y, arrowFrame, 5120);
				}
			}
		}
	}

	public final void loadLevel(int stageIndex) {
		// Stages 0, 2, 3 and 10 have their own data prefix; every other stage uses the default.
		String prefix = "leaf1";
		switch (stageIndex) {
			case 0:
				prefix = "leaf3";
				break;
			case 2:
				prefix = "leaf2";
				break;
			case 3:
				prefix = "leaf4";
				break;
			case 10:
				prefix = "busk1";
				break;
			default:
				break;
		}

		int[][] gridData = new int[6 + 1][5 + 1];

		try {
			String gridFile = new StringBuffer().append(prefix).append(".dat").toString();
			InputStream is = getClass().getResourceAsStream(gridFile);
			DataInputStream dis = new DataInputStream(is);

			// Skips two header bytes, then reads 6 columns of 7 tile bytes in column order. Any
			// exception is swallowed, and unread entries stay 0.
			dis.read();
			dis.read();

			for (int col = 0; col <= 5; col++) {
				for (int row = 0; row <= 6; row++) {
					int type = dis.read();
					gridData[row][col] = type;
				}
			}

			dis.close();
		} catch (Exception e) {
		}

		// The 144 by 168 pixel grid is centred horizontally. It is centred vertically except in
		// stage 10, where it sits at the bottom.
		int originX = (GameCanvas.screenWidth - (6 * 24)) >> 1;
		int originY = (GameCanvas.screenHeight - (7 * 24));

		if (stageIndex != 10) {
			originY >>= 1;
		}

		// Tiles and props are painted once into this image, which paint draws as the backdrop.
		background = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
		Graphics g = background.getGraphics();

		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		Sprite gridSprite = Sprite.createSpriteWithMode(106, 0);
		gridSprite.finishFrames();

		for (int row = 0; row <= 6; row++) {
			for (int col = 0; col <= 5; col++) {
				gridSprite.paintFlags(g, originX + col * 24, originY + row * 24, gridData[row][col], 32768);
			}
		}
		Sprite.releasePixels(106);

		Sprite objSprite = Sprite.createSpriteWithMode(107, 8224);
		objSprite.finishFrames();

		pickupCount = 0;
		markerCount = 0;

		// Up to 16 records of x, y and type. Coordinates are scaled by 24/32, so 64 becomes 48.
		int[][] objData = new int[16][3];
		int objTotal = 0;

		try {
			String objFile = new StringBuffer().append(prefix).append("_object_data.dat").toString();
			InputStream is = getClass().getResourceAsStream(objFile);
			DataInputStream dis = new DataInputStream(is);

			objTotal = dis.read();

			for (int i = 0; i < objTotal; i++) {
				int x = dis.read();
				int y = dis.read();
				int type = dis.read();
				objData[i][0] = (x * 24) / 32;
				objData[i][1] = (y * 24) / 32;
				objData[i][2] = type;
			}

			dis.close();
		} catch (Exception e) {
		}

		for (int i = 0; i < objTotal; i++) {
			int type = objData[i][2];

			switch (type) {
				case 1:
					centerX = objData[i][0] + originX;
					centerY = objData[i][1] + originY;
					break;
				case 2:
				case 3:
				case 4:
				case 5:
					// Stage 4 drops type 5 (VIS) markers, and stages 3 and 5 drop type 2 (guard)
					// markers.
					if (stageIndex == 4 && type == 5) {
						continue;
					}

					if (!(stageIndex != 5 && stageIndex != 3) && type == 2) {
						continue;
					}

					int posX = objData[i][0];
					int posY = objData[i][1];
					int atEdge = 0;

					// A Y below 12 sets the top sentinel and one above 156 the bottom. Otherwise
					// an X below 12 or above 144 sets the left or right sentinel. The other
					// coordinate is moved into screen space and clamped to between 6 and size -
					// 18.
					if (posY < 12) {
						posY = -1;
						atEdge = 1;
					} else if (posY > (12 + 144)) {
						posY = GameCanvas.screenHeight + 1;
						atEdge = 1;
					}

					if (atEdge != 0) {
						posX += originX;

						if (posX < 6) {
							posX = 6;
						}

						if (posX > (GameCanvas.screenWidth - 18)) {
							posX = GameCanvas.screenWidth - 18;
						}
					} else {
						if (posX < 12) {
							posX = -1;
							atEdge = 1;
						} else if (posX > (12 + 132)) {
							posX = GameCanvas.screenWidth + 1;
							atEdge = 1;
						}

						if (atEdge != 0) {
							posY += originY;

							if (posY < 6) {
								posY = 6;
							}

							if (posY > (GameCanvas.screenHeight - 18)) {
								posY = GameCanvas.screenHeight - 18;
							}
						}
					}

					markerX[markerCount] = posX;
					markerY[markerCount] = posY;
					// Data types 2 to 5 become marker types 0 to 3, the four types moveObjects
					// rolls.
					markerType[markerCount] = type - 2;
					markerCount++;
					break;
				// Props are painted into the background only; type 7 uses the same frame as type
				// 6.
				case 6:
				case 7:
				case 8:
				case 9:
					if (type == 7) {
						type = 6;
					}

					int propX = objData[i][0] + originX;
					int propY = objData[i][1] + originY;

					objSprite.paintFlags(g, propX, propY, type - 6, 36864);
					break;
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
					// Data types 10 to 15 become pickup frames 1 to 6.
					pickupX[pickupCount] = objData[i][0] + originX;
					pickupY[pickupCount] = objData[i][1] + originY;
					pickupType[pickupCount] = type - 10 + 1;
					pickupCount++;
					break;
				default:
					break;
			}
		}

		if (stageIndex == 10) {
			objSprite.paintFlags(g, GameCanvas.screenWidth >> 1, originY + 120, 4, 34816);
			objSprite.paintFlags(g, GameCanvas.screenWidth >> 1, originY + 120, 4, 32768 + 1);
		}

		Sprite.releasePixels(107);

		// Keeps the player position on screen, since depth sorting and drawing use it.
		if (centerX < 0) {
			centerX = 0;
		} else if (centerX > GameCanvas.screenWidth) {
			centerX = GameCanvas.screenWidth;
		}

		if (centerY < 0) {
			centerY = 0;
		} else if (centerY > GameCanvas.screenHeight) {
			centerY = GameCanvas.screenHeight;
		}

		// Insertion-sorts pickups by Y, so update can start drawOrder with them already in depth
		// order.
		for (int i = 1; i < pickupCount; i++) {
			int keyY = pickupY[i];
			int j = i - 1;
			while (pickupY[j] > keyY) {
				int tempX = pickupX[j];
				int tempY = pickupY[j];
				int tempType = pickupType[j];

				pickupX[j] = pickupX[j + 1];
				pickupY[j] = pickupY[j + 1];
				pickupType[j] = pickupType[j + 1];

				pickupX[j + 1] = tempX;
				pickupY[j + 1] = tempY;
				pickupType[j + 1] = tempType;

				j--;
				if (j < 0) {
					break;
				}
			}
		}
	}
}
