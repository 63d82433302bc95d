import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The activity scene of screens 510, 513 and 516. GameApp.activityMode picks the mode: 6 is the
 * new-game intro (pick the character), 1 busking, 3 and 4 the play after the number lock, 5 a
 * gig and 7 the 510 activity. Every mode but 6 plays the songs picked into GameApp.choice: notes
 * of a song's chart fall down three lanes and are hit with 1/4/7/left, 2/5/8/fire and
 * 3/6/9/right when they reach the line.
 * Scoring: a press hits the earliest open note of its lane within 200 ms of its time, otherwise
 * it breaks the streak, as a note let through does. A hit scores 1 plus 1 for every 10 hits in a
 * row, at most 4. When the last song is over the hit percentage gives 0 to 5 stars (90% or more
 * is 5) and the mode's callback gets the result.
 */
public final class MenuScreen implements Scene {
	/**
	 * A note can be hit from 200 ms before its time until 200 ms after. Past that it is missed.
	 */
	private static final int WINDOW = 200;
	/**
	 * One key mask per lane, in the order of LANE_COLORS.
	 */
	private static final int[] LANE_KEYS = {0x10092, 0x1124, 0x4248};
	private static final int[] LANE_COLORS = {0x00c000, 0xe00000, 0xe0e000};
	private GameApp game;
	private int mode;
	private Image backdrop;
	private Sprite guitar;
	private int guitarSprite = -1;
	private Sprite[] characters;
	private int cursor;
	private int songCount;
	private int[] songSlots;
	private byte[][] charts;
	private int[] songEnd;
	private int songIndex;
	private int[] noteTime;
	private byte[] noteLane;
	/**
	 * 0 open, 1 hit, 2 missed.
	 */
	private byte[] noteState;
	private int noteCount;
	/**
	 * The first note not yet settled by time. Every note before it is hit or missed.
	 */
	private int next;
	private int pos;
	private int songTime;
	/**
	 * The milliseconds a note takes to fall from y 20 to the line.
	 */
	private int travel;
	private int hits;
	private int score;
	private int streak;
	private int[] flash = new int[3];
	private boolean results;
	private int phaseTimer;
	private int percent;
	private int stars;

	public MenuScreen(GameApp game) {
		this.game = game;
	}

	/** Loads sprite id with mode 0 and builds its frames, as the sprite beside effect 8 is. */
	static Sprite loadSprite(int id) {
		Sprite sprite = Sprite.createSprite(id);
		sprite.finishFrames();
		return sprite;
	}

	public final void prepare(int step) {
		if (step == 1) {
			this.mode = GameApp.activityMode;
			if (this.mode == 6) {
				// the intro has no player yet: it only shows the two characters
				this.characters = new Sprite[]{loadSprite(116), loadSprite(118)};
				return;
			}
			// Mode 3 drops notes in 1 s, the others in 1.5 s.
			this.travel = this.mode == 3 ? 1000 : 1500;
			// busking plays over the busk1 snapshot GameApp keeps in its back buffer
			if (this.mode == 1) {
				this.backdrop = game.getScreenBuffer();
			}
			// With no songs picked, one song is still played, from GameApp.choice[0].
			this.songCount = GameApp.pickCount > 0 ? GameApp.pickCount : 1;
			this.songSlots = new int[this.songCount];
			this.charts = new byte[this.songCount][];
			this.songEnd = new int[this.songCount];
			System.arraycopy(GameApp.choice, 0, this.songSlots, 0, this.songCount);
		} else if (this.mode != 6 && step - 2 < this.songCount && step <= 6) {
			this.charts[step - 2] = readChart(this.songSlots[step - 2]);
		} else if (this.mode != 6 && step == 7) {
			buildNotes();
			int guitarIndex = game.player.cursorSlot;
			// built-in guitars are drawn in their own colours, as the guitar screen draws them
			if (guitarIndex < GameApp.guitarSprites.length) {
				this.guitarSprite = GameApp.guitarSprites[guitarIndex];
				this.guitar = Sprite.createSpriteWithMode(this.guitarSprite, 48);
				this.guitar.applyColorAdjust(GameApp.guitarColors[guitarIndex * 3], GameApp.guitarColors[guitarIndex * 3 + 1], GameApp.guitarColors[guitarIndex * 3 + 2], 255);
				this.guitar.finishFrames();
			}
		}
	}

	/**
	 * A chart is a Standard MIDI File (the check GameSession.addMidi runs on it): each note-on is a
	 * note, in lane note % 3. Built-in songs read /song<slot>.mds; a slot that holds a downloaded
	 * song reads the chart record addMidi stored for it.
	 */
	private byte[] readChart(int slot) {
		// Offline the slot is the song's number. Connected, a negative source -1 - n names record
		// n: -1 reads "GH3BSP-mds-0" and -3 reads "GH3BSP-mds-2".
		int src = GameCanvas.connected ? game.player.slotSource[slot] : slot;
		try {
			if (src < 0) {
				return GameApp.readRecord("GH3BSP-mds-" + (-1 - src));
			}
			// A missing resource gives null, the read then throws, and the chart comes back null.
			InputStream in = getClass().getResourceAsStream("/song" + src + ".mds");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int b = in.read(); b >= 0; b = in.read()) {
				out.write(b);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
		}
		return null;
	}

	// The first pass only counts the notes; the second stores them in time order.
	private void buildNotes() {
		for (int pass = 0; pass < 2; pass++) {
			// The first note comes at 2 s at the earliest, longer than either fall time.
			int start = 2000;
			for (int i = 0; i < this.songCount; i++) {
				// Each song starts 2 s after the previous one ends, so its first notes fall in view.
				this.songEnd[i] = start + readNotes(this.charts[i], start) + 1000;
				start = this.songEnd[i] + 1000;
			}
			if (pass == 0) {
				// Pass 0 only counted. The count is reset so that pass 1 fills the arrays from 0
				// with the same notes.
				this.noteTime = new int[this.noteCount];
				this.noteLane = new byte[this.noteCount];
				this.noteState = new byte[this.noteCount];
				this.noteCount = 0;
			}
		}
		this.charts = null;
	}

	/**
	 * Reads the note-on events of every track, timed by the division and the tempo last set, and
	 * returns the time of the last note. A chart that fails to read keeps the notes read so far.
	 */
	private int readNotes(byte[] midi, int start) {
		int last = 0;
		// The MIDI default of 500000 microseconds a quarter note holds until a tempo event sets
		// another.
		int tempo = 500000;
		try {
			// Bytes 12 and 13 of the header are the ticks per quarter note.
			int division = (midi[12] & 0xff) << 8 | midi[13] & 0xff;
			// Skips the 8-byte chunk head and the header's body.
			this.pos = 8 + readInt(midi, 4, 4);
			while (this.pos + 8 <= midi.length) {
				// Every chunk after the header is read as a track: 4 bytes of id, then 4 of
				// length.
				int end = this.pos + 8 + readInt(midi, this.pos + 4, 4);
				this.pos += 8;
				long tick = 0;
				int status = 0;
				while (this.pos < end) {
					tick += readVarLength(midi);
					// A data byte here keeps the running status of the event before it.
					if ((midi[this.pos] & 0xff) >= 0x80) {
						status = midi[this.pos++] & 0xff;
					}
					if (status == 0xff) {
						int type = midi[this.pos++];
						int length = readVarLength(midi);
						if (type == 0x51) {
							// Three bytes give the microseconds per quarter note.
							tempo = readInt(midi, this.pos, 3);
						}
						this.pos += length;
					} else if (status >= 0xf0) {
						this.pos += readVarLength(midi);
					} else {
						// A note-on with velocity 0 counts as a note-off and is not a note.
						if ((status & 0xf0) == 0x90 && midi[this.pos + 1] != 0) {
							// tick is a long, so the product does not overflow. 960 ticks at
							// division 480 and tempo 500000 give 1000 ms.
							int time = (int) (tick * tempo / division / 1000);
							if (this.noteTime != null) {
								// insertion keeps the notes of several tracks in time order
								int i = this.noteCount;
								// The shift moves only time and lane, because noteState is all 0
								// while the notes are built.
								for (; i > 0 && this.noteTime[i - 1] > start + time; i--) {
									this.noteTime[i] = this.noteTime[i - 1];
									this.noteLane[i] = this.noteLane[i - 1];
								}
								this.noteTime[i] = start + time;
								// Note numbers run 0 to 127, so the lane is 0, 1 or 2.
								this.noteLane[i] = (byte) (midi[this.pos] % 3);
							}
							this.noteCount++;
							last = time > last ? time : last;
						}
						// Program change and channel pressure carry one data byte; the other
						// channel events carry two.
						this.pos += (status & 0xe0) == 0xc0 ? 1 : 2;
					}
				}
				this.pos = end;
			}
		} catch (Exception e) {
		}
		return last;
	}

	/**
	 * Seven bits a byte, and a set high bit means more follow. b is signed, so b < 0 is that bit.
	 * 0x81 0x00 gives 128.
	 */
	private int readVarLength(byte[] midi) {
		int value = 0;
		int b;
		do {
			b = midi[this.pos++];
			value = value << 7 | b & 0x7f;
		} while (b < 0);
		return value;
	}

	private static int readInt(byte[] data, int offset, int count) {
		int value = 0;
		for (int i = 0; i < count; i++) {
			value = value << 8 | data[offset + i] & 0xff;
		}
		return value;
	}

	public final void enter() {
		game.clearKeyBuffers();
		game.setLabelIndexes(this.mode == 6 ? 1 : 0, 8);
		if (this.mode != 6) {
			playSong();
		}
	}

	// A downloaded song's negative source is the track GameCanvas.playMusic reads from its record.
	private void playSong() {
		int slot = this.songSlots[this.songIndex];
		game.stopMusic(false);
		game.playMusic(GameCanvas.connected ? game.player.slotSource[slot] : slot);
	}

	public final void update(int ms) {
		if (this.mode == 6) {
			if ((game.pressedKeys & 0x14050) != 0) {
				this.cursor ^= 1;
			} else if ((game.pressedKeys & 0x21020) != 0) {
				// The highlighted character becomes the player kind before the career starts.
				GameApp.playerKind = this.cursor;
				game.startNewCareer();
				game.changeState(142);
			}
			return;
		}
		if (this.results) {
			this.phaseTimer -= ms;
			// The first second ignores confirm, so late lane presses do not skip the results.
			if (this.phaseTimer <= 0 || this.phaseTimer < 2000 && (game.pressedKeys & 0x21020) != 0) {
				finish(game);
			}
			return;
		}
		this.songTime += ms;
		for (int lane = 0; lane < 3; lane++) {
			this.flash[lane] -= ms;
			if (game.consumeKey(LANE_KEYS[lane])) {
				int i = this.next;
				// Looks from next through the notes due within the window, skipping other lanes
				// and settled notes. It stops at the first open note of this lane.
				while (i < this.noteCount && this.noteTime[i] <= this.songTime + WINDOW
						&& (this.noteLane[i] != lane || this.noteState[i] != 0)) {
					i++;
				}
				if (i < this.noteCount && this.noteTime[i] <= this.songTime + WINDOW) {
					// The multiplier grows by one every 10 notes in a row, up to 4.
					this.noteState[i] = 1;
					this.hits++;
					// The streak before this hit sets the points: 0-9 scores 1, 10-19 scores 2,
					// 20-29 scores 3 and 30 on scores 4. So the 11th hit in a row is the first to
					// score 2.
					this.score += this.streak < 30 ? 1 + this.streak / 10 : 4;
					this.streak++;
					this.flash[lane] = 150;
				} else {
					// A press with no open note in reach breaks the streak.
					this.streak = 0;
				}
			}
		}
		// This runs after the presses, so a note can still be hit in the frame in which it leaves
		// the window.
		while (this.next < this.noteCount && this.noteTime[this.next] < this.songTime - WINDOW) {
			if (this.noteState[this.next] == 0) {
				this.noteState[this.next] = 2;
				this.streak = 0;
			}
			this.next++;
		}
		// songTime runs on across songs; each song ends at its songEnd.
		if (this.songTime >= this.songEnd[this.songIndex]) {
			if (++this.songIndex < this.songCount) {
				playSong();
			} else {
				game.stopMusic(false);
				// The percent is an integer, and a chart with no notes gives 0.
				this.percent = this.noteCount > 0 ? this.hits * 100 / this.noteCount : 0;
				// Rounds to the nearest 20%: 90 gives 5 stars, 89 gives 4, 10 gives 1 and 9 gives
				// 0.
				this.stars = (this.percent + 10) / 20;
				this.results = true;
				this.phaseTimer = 3000;
				game.setLabelIndexes(17, 8);
			}
		}
	}

	/**
	 * Hands the result to the mode's callback: busking earns the score in coins and the hit
	 * percentage in rating, a gig the score times the price tier and moves the price by the
	 * stars, the play after the number lock gives the hit percentage and the 510 activity the
	 * stars as the song's best.
	 */
	private void finish(GameApp app) {
		switch (this.mode) {
			case 1 :
				app.applyReward(this.percent, this.score);
				break;
			case 3 :
			case 4 :
				app.applySpecial(this.percent);
				break;
			case 5 :
				// The price moves by (stars - 2) * 10: +30 for 5 stars, 0 for 2 stars and -20 for
				// 0 stars.
				app.applyOutcome(this.score * app.player.getPriceTier(), this.percent, this.stars, (this.stars - 2) * 10);
				break;
			default :
				app.recordBest(this.stars);
		}
		app.saveAndReturn();
	}

	public final void paint(Graphics g) {
		int width = GameCanvas.screenWidth;
		int height = GameCanvas.screenHeight;
		g.setClip(0, 0, width, height);
		if (this.backdrop != null) {
			g.drawImage(this.backdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
		} else {
			g.setColor(0);
			g.fillRect(0, 0, width, height);
		}
		GameApp.selectFont(2);
		game.applyFontStyle(0);
		// the guitar is placed by its size (0x40000000 skips the anchors of an on-demand sprite); the characters are images and keep theirs
		if (this.mode == 6) {
			for (int c = 0; c < 2; c++) {
				int x = width * (1 + 2 * c) / 4;
				if (c == this.cursor) {
					g.setColor(0xe0e000);
					g.drawRect(x - 30, 20, 60, height - 50);
				}
				this.characters[c].paint(g, x, height - 50, 0x1400);
				game.drawText(g, GameApp.PLAYER_NAMES[c], x, height - 46, Graphics.TOP | Graphics.HCENTER);
			}
			return;
		}
		// three lanes of 24 pixels; notes fall from y 20 to the line over travel ms
		int left = (width - 72) >> 1;
		int line = height - 30;
		int lane;
		for (lane = 0; lane < 3; lane++) {
			g.setColor(0x808080);
			g.drawLine(left + lane * 24, 20, left + lane * 24, line + 8);
			g.setColor(LANE_COLORS[lane]);
			if (this.flash[lane] > 0) {
				g.fillRect(left + lane * 24 + 2, line - 3, 20, 7);
			} else {
				g.drawRect(left + lane * 24 + 2, line - 3, 20, 7);
			}
		}
		g.setColor(0x808080);
		g.drawLine(left + 72, 20, left + 72, line + 8);
		// Only notes due within travel ms are drawn; later ones would be above the top.
		for (int i = this.next; i < this.noteCount && this.noteTime[i] - this.songTime <= this.travel; i++) {
			if (this.noteState[i] == 0) {
				g.setColor(LANE_COLORS[this.noteLane[i]]);
				g.fillArc(left + this.noteLane[i] * 24 + 4, line - (this.noteTime[i] - this.songTime) * (line - 20) / this.travel - 5, 16, 10, 0, 360);
			}
		}
		if (this.guitar != null) {
			this.guitar.paint(g, 2, height - 16, 0x40001000);
		}
		// After the last song songIndex equals songCount, so the last song's name stays.
		game.drawText(g, game.player.getItemName(this.songSlots[this.songIndex < this.songCount ? this.songIndex : this.songCount - 1]), width >> 1, 2, Graphics.TOP | Graphics.HCENTER);
		game.drawText(g, "" + this.score, 2, 2, Graphics.TOP | Graphics.LEFT);
		game.drawText(g, "x" + (this.streak < 30 ? 1 + this.streak / 10 : 4), width - 2, 2, Graphics.TOP | Graphics.RIGHT);
		if (this.results) {
			GameApp.drawRoundedBox(g, 20, (height >> 1) - 30, width - 40, 60);
			game.applyFontStyle(2);
			game.drawText(g, this.percent + "%  " + this.hits + "/" + this.noteCount, width >> 1, (height >> 1) - 24, Graphics.TOP | Graphics.HCENTER);
			// busking and a gig pay money; the other modes show their points
			game.drawText(g, this.mode == 1 || this.mode == 5 ? game.formatAmount(this.mode == 5 ? this.score * game.player.getPriceTier() : this.score, 0) : "" + this.score, width >> 1, (height >> 1) - 10, Graphics.TOP | Graphics.HCENTER);
			g.setColor(0xe0e000);
			for (int s = 0; s < 5; s++) {
				if (s < this.stars) {
					g.fillRect((width >> 1) - 30 + s * 12, (height >> 1) + 8, 9, 9);
				} else {
					g.drawRect((width >> 1) - 30 + s * 12, (height >> 1) + 8, 9, 9);
				}
			}
		}
	}

	public final void dispose() {
		game.stopMusic(false);
		this.backdrop = null;
		this.characters = null;
		this.guitar = null;
		// Only the sprites this mode loaded are released.
		if (this.mode == 6) {
			Sprite.releasePixels(116);
			Sprite.releasePixels(118);
		}
		if (this.guitarSprite >= 0) {
			Sprite.releasePixels(this.guitarSprite);
		}
		// game is null from here, so update and paint must not run after dispose.
		this.game = null;
	}
}
