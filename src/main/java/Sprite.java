/*
 * Loads packed sprite graphics from a chain of resource parts or from caller-supplied byte arrays,
 * decodes run-length or raw pixels through 15-bit palettes, and draws frames onto a MIDP Graphics.
 * load reads the header tables once into static arrays shared by every sprite; the create methods
 * build an instance and call decodeFrame, which either turns every frame into ARGB int arrays at
 * once or, with mode bit 0x20, keeps the compressed bytes so drawFrameFlags decodes each frame
 * when drawn, optionally into cache slots. Eager sprites are turned into Images by finishFrames
 * and drawn from those. All reading goes through one static position and 256-byte window, so each
 * read sequence opens with openStream or by setting inlineData and ends with endInline.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instances hold one sprite's geometry, flags, pixels, images and cache; statics hold the resource
 * tables indexed by entryIndex, where indices from entryCount upward are chunk slots for sprites
 * made from byte arrays.
 */
public final class Sprite {

	// maps the low four transform bits to drawRegion transforms
	private static int[] transformMap = {0, 2, 1, 3, 5, 7, 4, 6, 3, 1, 2, 0, 6, 4, 7, 5};

	// ----- Private class data -----------------------------------------------
	// ------ Shared among all sprites ---
	private static byte[] sharedData = null;
	// the size and palette entry data references
	private static byte[][] pixelData = null;
	/**
	 * Byte arrays passed to createFromBytes; slot i belongs to the sprite whose entryIndex is
	 * entryCount + i, and a null slot is free.
	 */
	private static byte[][] sourceChunks = null;
	/**
	 * Must be set through initChunkCount before the first load, because load sizes every per-entry
	 * table by entryCount + chunkCount.
	 */
	private static int chunkCount = 0;

	/**
	 * One int buffer shared by all sprites for draw-time decoding when no cache slot is used; its
	 * contents are overwritten by the next decode.
	 */
	private static int[] scratchBuffer = null;
	/**
	 * Capacity of scratchBuffer, compared by getScratch so the buffer only ever grows.
	 */
	private static int scratchLength = -1;
	/**
	 * Absolute position of the next byte readByte returns, counted either in inlineData or from
	 * the start of the resource.
	 */
	private static int readPos = 0;
	/**
	 * Set once load has read the header, so later loads keep the tables and only reset the palette
	 * cache.
	 */
	private static boolean initialized = false;

	private static InputStream stream;
	/**
	 * Nothing in this class reads or writes this field.
	 */
	private static boolean resourceOpen = false;

	/**
	 * 24-bit size from the header; getNextDataSize returns it as the end of the last entry.
	 */
	private static int totalSize = -1;
	private static int paletteCount = -1;
	/**
	 * Number of entries in the resource table; entryIndex values at or above it address chunk
	 * slots.
	 */
	private static int entryCount = -1;
	/**
	 * Palette number stored with each entry; createSpriteFull treats -2 as an entry that is not
	 * decoded.
	 */
	private static byte[] entryPalette = null;
	/**
	 * After load, paletteSizes holds the stored colour count (one less than the header byte);
	 * indexMaps holds each entry's 4-bit-to-palette index map.
	 */
	private static byte[] paletteSizes, indexMaps[] = null;
	/**
	 * True when decodeFrame allocated the entry's index map, which lets createSpriteFull drop it
	 * after eager decoding.
	 */
	private static boolean[] ownsIndexMap = null;
	/**
	 * 24-bit byte offset of each entry in the resource, read by load.
	 */
	private static int[] entryOffsets = null;
	/**
	 * Start offset of each palette, computed in load from the header size and earlier palette
	 * lengths.
	 */
	private static short[] paletteOffsets = null;
	private static int maxCacheSize = 128;
	/**
	 * The 256-byte window; bufferBase is the absolute resource position of readBuffer[0], starting
	 * at -256 so the first read loads part A.
	 */
	private static byte[] readBuffer = null;
	private static int bufferBase = -1;
	/**
	 * True while the window is primed; closeStream clears it so the next openStream restarts from
	 * the first part.
	 */
	private static boolean bufferReady = false;

	/**
	 * While non-null, readByte reads this array instead of the stream and returns 0 past its end.
	 */
	private static byte[] inlineData = null;

	static void initChunkCount(int count) {
		chunkCount = count;
	}

	/**
	 * Index into the shared per-entry tables; values at or above entryCount mean chunk slot
	 * entryIndex - entryCount.
	 */
	private int entryIndex;

	/**
	 * Width/height pairs: one pair when flags[0] says all frames share a size, else one pair per
	 * frame, with the overall size appended when flags[12] is set.
	 */
	private short[] frameBounds = null;
	// ----- Private instance data -------------------------------------------
	private short[][] commands = null;
	/**
	 * Ten-short key built by findCacheEntry for the current draw; shared by all sprites and
	 * rebuilt on each lookup.
	 */
	private static short[] cacheKeyBuf = new short[10];
	/**
	 * Clip rectangle used by drawFrameFlags to skip frames lying wholly outside it; the max values
	 * are exclusive.
	 */
	private static int clipMinX = 0, clipMinY = 0, clipMaxX = 128, clipMaxY = 128;
	private static int defaultClipX = 128, defaultClipY = 128;
	/**
	 * Set by findCacheEntry; when true drawFrameFlags decodes the frame instead of reusing cached
	 * pixels.
	 */
	private static boolean cacheMiss = true;
	/**
	 * Palette cache slot last found or filled, or -1 when the hint slot matched; callers store it
	 * in frameParams[6] or [11] as the next lookup hint.
	 */
	private static int lastCacheSlot = -1;
	/**
	 * Age counter for the 16 palette cache slots, kept below 128 by nextCacheAge.
	 */
	private static byte cacheAge = 0;
	/**
	 * Eager sprites get one Image per frame in finishFrames; on-demand sprites index this by cache
	 * slot.
	 */
	private Image images[] = null;
	/**
	 * Red, green, blue and alpha factors stored by applyColorAdjust for on-demand sprites and read
	 * by buildPalette and findCacheEntry.
	 */
	private int[] colorAdjust = null;
	/**
	 * Slots: 0 frame count, 1 creation mode, 2 coding, 3 frame buffer size, 4 cache slot count, 6
	 * and 11 palette cache hints, 7 cache access counter, 8 to 10 start indices of derived frame
	 * copies.
	 */
	private short[] frameParams = new short[12];
	// flags: 0 all frames share one size, 2 frames decoded on demand, 4 frames become images,
	// 5 finished, 6 wide anchors, 7 transparency runs, 8 index map, 9 re-encoded data,
	// 10 anchor per frame, 11 single anchor, 12 overall bounds, 13 created from bytes
	private boolean[] flags = new boolean[14];

	/**
	 * Sets the rectangle drawFrameFlags tests against; maxX and maxY are exclusive bounds.
	 */
	static void setClip(int x, int y, int maxX, int maxY) {
		clipMinX = x;
		clipMinY = y;
		clipMaxX = maxX;
		clipMaxY = maxY;
	}

	/**
	 * Restores the clip to the origin and the size last given to setDefaultClip.
	 */
	static void resetClip() {
		clipMinX = 0;
		clipMinY = 0;
		clipMaxX = defaultClipX;
		clipMaxY = defaultClipY;
	}

	static void setDefaultClip(int width, int height) {
		defaultClipX = width;
		defaultClipY = height;
	}

	/**
	 * When true, endInline leaves the stream and window open so the next openStream reuses the
	 * window.
	 */
	static boolean keepStream = false;

	/**
	 * Sixteen palette cache slots; a key holds the age at 0, red, green and blue factors at 1 to
	 * 3, a mode-and-alpha byte at 4 and the palette id at 5.
	 */
	private static int[][] cacheKeys, paletteCache;

	/**
	 * Eager sprites keep one ARGB array per frame here until finishFrames makes Images; derived
	 * mirror and flip copies are appended after the originals.
	 */
	private int[][] framePixels = null;
	// ------ Optional frame buffer --------
	private int[][] cacheSlots = null;

	static {
		byte[] pngHeader = new byte[] { (byte) 0x89, (byte) 'P', (byte) 'N', (byte) 'G', (byte) 0x0D, (byte) 0x0A, (byte) 0x1A, (byte) 0x0A, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x0D, (byte) 'I', (byte) 'H', (byte) 'D', (byte) 'R', (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x08, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x08, (byte) 0x08, (byte) 0x03, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0xF3, (byte) 0xD1, (byte) 0x4E, (byte) 0xB9, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x5A, (byte) 0x50, (byte) 0x4C, (byte) 0x54, (byte) 0x45, (byte) 0x81, (byte) 0x00, (byte) 0x81 };
		byte[] pngFooter = new byte[] { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0x74, (byte) 0x52, (byte) 0x4E, (byte) 0x53, (byte) 0x00, (byte) 0x40, (byte) 0xE6, (byte) 0xD8, (byte) 0x66, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x49, (byte) 0x45, (byte) 0x4E, (byte) 0x44, (byte) 0xAE, (byte) 0x42, (byte) 0x60, (byte) 0x82 };
		int[] sizeTable = { 368640, 217620, 114985, 58368, 29297, 14663, 7333, 3667, 1833, 917, 458, 229 };
	}

	// ----- Private static methods ------------------------------------------
	// --- Load all static sprite data -----------------------------------------
	static void load(String resourceName) {
		// Base resource name; readByte appends 'A', 'B' and so on for each 32768-byte part.
		resourcePrefix = resourceName;
		openStream();
		// The header is read only on the first load; later loads keep the tables.
		if (!initialized) {
			// read the animation table
			short[] header = readShorts(new short[6]);
			// Three bytes form a little-endian 24-bit value; bytes 0x10, 0x02, 0x01 give 0x010210,
			// which is 66064. readShorts stores each byte unsigned, so no sign bits leak in.
			totalSize = header[0] + (header[1] << 8) + (header[2] << 16);
			// Entry count takes two bytes, palette count one.
			entryCount = header[3] + (header[4] << 8);
			paletteCount = header[5];
			entryOffsets = new int[entryCount];
			entryPalette = new byte[entryCount];
			paletteSizes = new byte[paletteCount];
			paletteOffsets = new short[paletteCount];
			// Each entry takes four header bytes: a 24-bit offset and a palette number.
			for (int i = 0; i < entryCount; i++) {
				short[] offsetBytes;
				readShorts(offsetBytes = new short[3]);
				entryOffsets[i] = offsetBytes[0] + (offsetBytes[1] << 8) + (offsetBytes[2] << 16);
				entryPalette[i] = (byte) readByte();
			}
			readBytes(paletteSizes);

			// read all palette lengths and offsets, add the heading size as 1st offset
			int currentOffset = 6 + (entryCount << 2) + paletteCount;
			for (int palette = 0; palette < paletteCount; palette++) {
				// The decrement leaves the stored colour count, two bytes each; decodePalette adds
				// transparent index 0 back, giving a palette of the original size.
				paletteSizes[palette]--;
				paletteOffsets[palette] = (short) currentOffset;
				currentOffset += (short) (paletteSizes[palette] & 0xff) * 2;
			}
			// done to remember some data
			indexMaps = new byte[entryCount + chunkCount][];
			ownsIndexMap = new boolean[entryCount + chunkCount];
			pixelData = new byte[entryCount + chunkCount][];
			anchorOffsets = new byte[entryCount + chunkCount][];
			frameStarts = new int[entryCount + chunkCount][];
			headerLengths = new short[entryCount + chunkCount];
			sourceChunks = new byte[chunkCount][];
			initialized = true;
		}
		// Closes the stream unless keepStream is set.
		endInline();
		// The palette cache is reset on every load, even when the header was already read.
		paletteCache = new int[16][];
		cacheKeys = new int[16][];
	}

	/**
	 * Drops the kept compressed pixels of one entry; on-demand drawing of that entry then returns
	 * without drawing.
	 */
	static void releasePixels(int index) {
		pixelData[index] = null;
		System.gc();
	}

	/**
	 * The next draw that needs scratch space allocates a new buffer.
	 */
	static void releaseScratch() {
		scratchBuffer = null;
		System.gc();
	}

	static final void collectGarbage() {
		System.gc();
	}

	/**
	 * Reads one entry's header flags, optional index map, anchors and frame sizes, then either
	 * re-encodes shared-size frames into pixelData or records each frame's data offset. Unless the
	 * sprite decodes on demand, it ends by decoding every frame into framePixels through the
	 * palette and mask runs.
	 */
	private void decodeFrame() {
		int indexed = 0;
		// Only meaningful when flags[13] is set.
		int chunk = this.entryIndex - entryCount;
		byte[] source = null;
		int entryStart;

		int info;

		// In a byte array the first byte is the palette colour count and the palette takes 2 *
		// (count - 1) bytes after it, so the entry starts at 1 + 2 * (count - 1); a count of 5
		// puts it at 9, reached by skipping 8 after the first byte.
		if (flags[13]) {
			source = sourceChunks[chunk];
			inlineData = source;
			readPos = 0;
			int palCount = readByte();
			entryStart = ((palCount - 1) << 1) + 1;
			skip(entryStart - 1);
			info = readShort();
		} else {
			// For file entries openStream rewinds readPos to 0 and skip moves it to the entry;
			// readByte pulls the needed part lazily.
			entryStart = entryOffsets[this.entryIndex];
			openStream();
			skip(entryStart);
			info = readShort();
		}

		// Read flags for interpreting the frame data
		int depth = (info & 0xf);
		int mode = 0;
		// Bit 0x400 set means each frame has its own size; clear means all frames share one size
		// and are re-encoded below.
		if ((info & 0x400) > 0) {
			mode = 1;
		}

		boolean hasMask = false;
		if ((info & 0x80) > 0) {
			hasMask = true;
		}

		boolean perFrameAnchors = false;
		if ((info & 0x20) > 0) {
			perFrameAnchors = true;
		}

		boolean singleAnchor = false;
		if ((info & 0x10) > 0) {
			singleAnchor = true;
		}

		boolean wideAnchors = false;
		if ((info & 0x40) > 0) {
			wideAnchors = true;
		}

		// Coding 0 is raw pixels; with 1 the first byte or nibble decides, all-ones meaning raw
		// and anything else being the first run-length header.
		int coding = ((info & 0x300) >> 8);

		boolean hasBounds = false;
		if ((info & 0x800) > 0) {
			hasBounds = true;
		}
		frameParams[2] = (short) coding;
		flags[0] = mode == 0;
		flags[7] = hasMask;
		flags[10] = perFrameAnchors;
		flags[11] = singleAnchor;
		flags[6] = wideAnchors;
		flags[12] = hasBounds;
		// read map data
		if (depth < 8) {
			flags[8] = true;
			indexed = 1;
			int mapSize = readByte();
			if (indexMaps[entryIndex] == null) {
				indexMaps[entryIndex] = new byte[mapSize];
				ownsIndexMap[entryIndex] = true;
			} else {
				ownsIndexMap[entryIndex] = false;
			}
			readBytes(indexMaps[entryIndex]);
		}

		// read length and anchor data
		int len = readShort();
		frameParams[0] = (short) len;
		int anchorCount = 0;

		if (perFrameAnchors) {
			anchorCount = len; // read anchors for each frame
		}

		// Checked after the per-frame bit, so when both bits are set one anchor serves all frames.
		if (singleAnchor) {
			anchorCount = 1; // read one anchor for all frames
		}

		if (anchorCount > 0) {
			int anchorBytes;
			// Wide anchors take three bytes holding 12-bit x and y; narrow anchors are two signed
			// bytes.
			if (wideAnchors) {
				anchorBytes = anchorCount * 3;
			} else {
				anchorBytes = anchorCount * 2;
			}

			anchorOffsets[entryIndex] = new byte[anchorBytes];
			readBytes(anchorOffsets[this.entryIndex]);
		}
		int dataBase = 0;
		byte[] data = null;
		frameStarts[this.entryIndex] = new int[len];
		// Shared-size frames: the whole block is decoded once, then each frame is re-encoded in
		// the uniform run-length format that draw-time decoding reads with coding 1, with its mask
		// runs appended after it.
		if (mode == 0) {
			flags[0] = true;
			frameBounds = new short[2];
			short[] sizeBytes;
			readShorts(sizeBytes = new short[3]);
			// Sizes are 12 bits: a low byte plus a nibble of the third byte. Bytes 0x40, 0x20,
			// 0x21 give width 64 + 256 = 320 and height 32 + 512 = 544.
			frameBounds[0] = (short) (sizeBytes[0] + ((sizeBytes[2] & 0xf) << 8));
			frameBounds[1] = (short) (sizeBytes[1] + ((sizeBytes[2] & 0xf0) << 4));
			// Cleared because appendPixels grows any existing array.
			pixelData[this.entryIndex] = null;
			byte[] raw;
			// Reads from the current position up to where the next entry starts, or up to
			// totalSize for the last entry.
			readBytes(raw = new byte[getNextDataSize() - readPos]);
			int frameSize = frameBounds[0] * frameBounds[1];
			int totalPixels = frameSize * len;
			// One extra byte is allocated past the last pixel because the run search below reads
			// decoded[src + 2].
			byte[] decoded = new byte[totalPixels + 1];
			// The returned position is where the mask runs begin in raw.
			int maskOfs = decompress(raw, totalPixels, decoded, 0, 0, null, null, indexed, frameParams[2]);
			// Room for one frame's encoded tokens, one and a half times its pixel count.
			byte[] line = new byte[(frameSize >> 1) * 3];
			int offsetCounter = 0;
			for (int j = 0; j < len; j++) {
				// re-encode this frame with run-length compression into line
				int start = frameSize * j;
				int encodedLen;
				if (frameSize != 0) {
					// Headers above maxRun mean header - maxRun literal pixels; headers up to
					// maxRun mean a run of header + 2 equal pixels.
					int maxRun = 127;
					if ((indexed & 1) > 0) {
						maxRun = 7;
					}
					// The first literal block of a frame is held to maxRun pixels so its header
					// stays below all-ones, which decompress with coding 1 would take as a raw
					// frame; later blocks may use maxRun + 1.
					int runLimit = maxRun + 2;
					int copyLimit = maxRun;
					int src = start;
					int dst = 0;
					int lastRun = 0;
					int end = frameSize + start;
					do {
						// Fewer than three pixels left are written as one literal block; two left
						// in byte mode give header 129.
						if (end - src < 3) {
							line[dst++] = (byte) (maxRun + end - src);
							do {
								line[dst++] = decoded[src++];
							} while (src < end);
							break;
						}
						if (decoded[src] != decoded[src + 1]) {
							int headerPos;
							int copied;
							// A preceding two-pixel run token (header 0, value) is turned into the
							// start of this literal block by doubling its value, so the block
							// starts with two copied pixels.
							if (lastRun == 2) {
								// merge the previous two-pixel run into this literal block
								headerPos = dst - 2;
								line[dst] = line[dst - 1];
								copied = 2;
							} else {
								headerPos = dst;
								copied = 0;
							}
							lastRun = 0;
							dst++;
							do {
								line[dst++] = decoded[src++];
							} while (++copied < copyLimit && src < end && decoded[src] != decoded[src + 1]
									|| copied + 1 < copyLimit && src + 1 < end && decoded[src + 1] != decoded[src + 2]);
							line[headerPos] = (byte) (maxRun + copied);
							copyLimit = maxRun + 1;
						} else {
							// Counts equal pixels up to maxRun + 2; five equal bytes become header
							// 3 followed by the value.
							int run = 1;
							while (++run < runLimit && src + run < end && decoded[src] == decoded[src + run]) {
							}
							src += run;
							lastRun = run;
							run -= 2;
							line[dst++] = (byte) run;
							line[dst++] = decoded[src - 1];
						}
					} while (src < end);
					// Each token sits in its own byte; pairs are packed low nibble first, matching
					// readNibble, so tokens 3 and 5 become 0x53, and the zero written at dst pads
					// an odd count.
					if ((indexed & 1) > 0) {
						// pack two nibbles per byte
						line[dst] = 0;
						int pair = 0;
						int packed = dst + 1 >> 1;
						dst = 0;
						for (int p = 0; p < packed; p++) {
							line[dst++] = (byte) (line[pair + 1] << 4 | line[pair] & 0xf);
							pair += 2;
						}
					}
					encodedLen = dst;
				} else {
					encodedLen = 0;
				}
				// frameStarts holds the byte start of each frame inside the re-encoded pixelData.
				frameStarts[this.entryIndex][j] = offsetCounter;
				offsetCounter += encodedLen;
				appendPixels(this.entryIndex, line, 0, encodedLen);
				// The mask run list is copied unchanged; it ends at the first 0xff byte after its
				// first byte, which is copied as well, and offsetCounter counts it so the next
				// frame's start skips it.
				if (flags[7]) {
					int maskLen = 0;
					do {
						maskLen++;
					} while (raw[maskLen + maskOfs] != -1);
					maskLen++;
					appendPixels(this.entryIndex, raw, maskOfs, maskLen);
					maskOfs += maskLen;
					offsetCounter += maskLen;
				}
			}
			// Re-encoded data is always read with coding 1, and flags[9] tells drawFrameFlags to
			// read it from pixelData.
			data = pixelData[this.entryIndex];
			frameParams[2] = 1;
			flags[9] = true;
		} else {
			int overallWidth = 0;
			int overallHeight = 0;
			short[] frameHeader = null;
			// The overall size comes before the frame headers and is stored after the per-frame
			// pairs.
			if (hasBounds) {
				int widthLow = readByte();
				int heightLow = readByte();
				int highNibbles = readByte();
				overallWidth = widthLow + ((highNibbles & 0xf) << 8);
				overallHeight = heightLow + ((highNibbles & 0xf0) << 4);
				frameBounds = new short[(len << 1) + 2];
			} else {
				frameBounds = new short[(len << 1)];
			}
			flags[0] = false;
			frameHeader = new short[5];
			int boundsPos = 0;
			int dataOffset = 0;
			for (int j = 0; j < len; j++) {
				// Each frame header is five bytes: 12-bit width and height, then a 16-bit data
				// length.
				readShorts(frameHeader);
				frameBounds[boundsPos++] = (short) (frameHeader[0] + ((frameHeader[2] & 0xf) << 8));
				frameBounds[boundsPos++] = (short) (frameHeader[1] + ((frameHeader[2] & 0xf0) << 4));
				// Frame sizes are little-endian 16-bit lengths, and frameStarts stores the sum of
				// those before each frame. With lengths of 100 and 40, the second frame starts at 100.
				frameStarts[this.entryIndex][j] = dataOffset;
				// The length is added only after storing the start, so frame 0 starts at 0.
				dataOffset += (frameHeader[3] + (frameHeader[4] << 8));
			}
			if (hasBounds) {
				frameBounds[boundsPos++] = (short) overallWidth;
				frameBounds[boundsPos] = (short) overallHeight;
			}
			// headerLengths holds the length of the frame header, counted from the frame's start offset.
			headerLengths[this.entryIndex] = (short) (readPos - entryStart);
			// Chunk data stays in the caller's array; dataBase points at the first frame's data in
			// it.
			if (flags[13]) {
				dataBase = headerLengths[this.entryIndex] + entryStart;
				data = source;
			} else if (pixelData[this.entryIndex] == null) {
				// store data
				data = new byte[getNextDataSize() - readPos];
				readBytes(data);
				if (flags[2]) {
					pixelData[this.entryIndex] = data;
				}
			} else {
				data = pixelData[this.entryIndex];
			}
		}
		endInline();
		// On-demand sprites stop here; drawFrameFlags decodes each frame when drawn.
		if (flags[2]) {
			return;
		}
		framePixels = new int[len][];
		// The eager palette ignores colorAdjust and starts its lookup at the frameParams[11] hint.
		int palette[] = buildPalette(false);
		if (lastCacheSlot >= 0) {
			frameParams[6] = (short) lastCacheSlot;
		}
		for (int i = 0; i < len; i++) {
			int w = frameWidth(i);
			int h = frameHeight(i);
			int pixelCount = w * h;
			int dataPos = dataBase + frameStarts[this.entryIndex][i];
			if (pixelCount > 0) {
				framePixels[i] = new int[pixelCount];
				// The returned position is where this frame's mask runs start.
				dataPos = decompress(data, pixelCount, null, dataPos, 0, null, framePixels[i], indexed, frameParams[2]);
			}
			int k = 0;
			// Index map entries turn 4-bit values into palette indices.
			if (flags[8]) {
				for (int y = 0; y < h; y++) {
					for (int x = 0; x < w; x++) {
						framePixels[i][k] = (short) (indexMaps[this.entryIndex][framePixels[i][k]] & 0xff);
						k++;
					}
				}
			}
			// Mask runs alternate between pixels left as decoded and pixels whose bit 24 is
			// cleared; the state flips before each count is read, so the first count covers
			// unchanged pixels and a zero count just flips again. applyColorAdjust only blends
			// pixels with bit 24 set.
			k = 0;
			int runLeft = 0;
			boolean keepColor = true;
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					int index = framePixels[i][k];
					framePixels[i][k] = palette[index];
					if (flags[7] && runLeft != 0xff) {
						while (runLeft < 1) {
							keepColor = (!keepColor);
							runLeft = (short) (data[dataPos] & 0xff);
							++dataPos;
						}
						runLeft--;
						if (keepColor) {
							framePixels[i][k] = framePixels[i][k] & 0xfeffffff;
						}
					}
					k++;
				}
			}
		}
	}

	// ----- Public static methods -------------------------------------------
	static Sprite createSprite(int index) {
		return createSpriteWithMode(index, 0, -1, -1);
	}

	// --- Create sprite #<index> with the given mode bits.
	static Sprite createSpriteWithMode(int index, int mode) {
		return createSpriteWithMode(index, mode, -1, -1);
	}

	/**
	 * The frame buffer sizes are not passed on; createSpriteFull always receives -1 for both.
	 */
	private static Sprite createSpriteWithMode(int index, int mode, int frameBufferSize, int frameBufferSizeAni) {
		return createSpriteFull(index, mode, -1, -1, null);
	}

	/**
	 * Returns null when every chunk slot is taken.
	 */
	static Sprite createFromBytes(byte[] data, int mode) {
		return createSpriteFull(-1, mode, -1, -1, data);
	}

	/**
	 * Builds a sprite from a file entry or a free chunk slot, decodes it unless its palette number
	 * is -2, then applies the creation transform: stored as a command for on-demand sprites,
	 * applied to every frame array otherwise.
	 */
	private static Sprite createSpriteFull(int index, int mode, int frameBufferSize, int frameBufferSizeAni, byte[] data) {
		System.gc();
		Sprite sprite = new Sprite();
		sprite.frameParams[3] = (short) frameBufferSize;
		sprite.frameParams[1] = (short) mode;
		// Mode bit 0x20 selects on-demand decoding.
		if ((mode & 0x20) > 0) {
			sprite.flags[2] = true;
		}
		boolean skipDecode = false;
		if (data != null) {
			if (sourceChunks == null) {
				sourceChunks = new byte[chunkCount][];
			}
			int freeSlot = -1;
			// Scanning downward and overwriting each time leaves the lowest free slot.
			for (int i = chunkCount - 1; i >= 0; i--) {
				if (sourceChunks[i] == null) {
					freeSlot = i;
				}
			}
			if (freeSlot == -1) {
				return null;
			}
			sprite.flags[13] = true;
			sourceChunks[freeSlot] = data;
			sprite.entryIndex = entryCount + freeSlot;
		} else {
			// Palette numbers from -4 to -1 are kept and any other becomes 1; only -2 changes
			// behaviour, skipping decoding. Before load has run the value is 0.
			byte palIndex = (entryPalette == null) ? 0 : (entryPalette[index] < 0 && entryPalette[index] >= -4) ? entryPalette[index] : (byte) 1;
			skipDecode = palIndex == -2;
			sprite.entryIndex = index;
		}

		boolean lAni = false;
		boolean lSlow = false;
		// Sizes 0x30 to 0x4f ask for a cache of frameBufferSizeAni slots, 0x18 to 0x2f for a
		// quarter of that.
		if (frameBufferSize >= 0 && frameBufferSize < 0x50) {
			sprite.flags[2] = true;
			if (frameBufferSize >= 0x30) {
				lAni = true;
			} else {
				if (frameBufferSize >= 0x18) {
					lSlow = true;
				}
			}

		}

		// Eager frames become Images in finishFrames.
		sprite.flags[4] = true;
		if (!skipDecode) {
			sprite.decodeFrame();
			if (sprite.flags[2]) {
				// remember the transform for frames decoded later
				short[] command = new short[3];
				command[0] = 1;
				command[1] = 16384;
				command[2] = (short) mode;
				int count = 0;
				if (sprite.commands == null) {
					sprite.commands = new short[1][];
				} else {
					short[][] grown = new short[(count = sprite.commands.length) + 1][];
					System.arraycopy(sprite.commands, 0, grown, 0, count);
					sprite.commands = grown;
					System.gc();
				}
				sprite.commands[count] = command;
			} else {
				int last = sprite.frameParams[0] - 1;
				for (int i = 0; i <= last; i++) {
					sprite.applyTransform(mode, i, sprite.framePixels[i]);
				}
			}
			// Defaults to a quarter of the frame count; 8 frames give 2.
			if (frameBufferSizeAni == -1) {
				frameBufferSizeAni = sprite.frameParams[0] >> 2;
			}
			if (lAni) {
				sprite.createFramebuffer(frameBufferSizeAni);
			}
			if (lSlow) {
				int slotCount = frameBufferSizeAni >> 2;
				if (slotCount < 1) {
					slotCount = 1;
				}
				sprite.createFramebuffer(slotCount);
			}
			System.gc();
			// Eager sprites no longer need the index map; it is dropped only when this sprite
			// allocated it.
			if ((!sprite.flags[2]) && ownsIndexMap[sprite.entryIndex]) {
				indexMaps[sprite.entryIndex] = null;
			}
		}
		return sprite;
	}

	private static String resourcePrefix = null;
	/**
	 * partIndex counts parts already opened, partOffset the bytes read from the current part, and
	 * resourceSuffix is the letter appended to the prefix.
	 */
	private static int partIndex = 0;
	private static int partOffset = 0;
	private static char resourceSuffix = 'A';

	// ----- Private instance methods ----------------------------------------
	// --- Free preloaded data for this sprite.
	final void releaseFrame() {
		// A chunk sprite gives its slot back so createFromBytes can reuse it.
		int inc = entryIndex - entryCount;
		if (inc >= 0) {
			sourceChunks[inc] = null;
		}
		scratchBuffer = null;
		System.gc();
	}

	// --- Release all sprites preloaded data.
	static void releaseAllFrames() {
		// Frees every chunk slot at once.
		for (int i = 0; i < chunkCount; i++) {
			sourceChunks[i] = null;
		}
		scratchBuffer = null;
		System.gc();
	}

	// --- Create a frame buffer for the sprite.
	// --- Cache is implemented as <cache> frame buffers sized for the
	// --- frame with the largest size; 0 removes the cache.
	final void createFramebuffer(int cache) {
		// Only on-demand sprites get slots, each sized for the largest frame; frames of 16x16 and
		// 32x8 both need 256.
		if (flags[2]) {
			// --- Determine size of frame buffer cache
			int frameSize = 0;
			short count = frameParams[0];
			for (int i = 0; i < count; i++) {
				int frameWidth = frameWidth(i);
				int frameHeight = frameHeight(i);
				if (frameSize < frameWidth * frameHeight) {
					frameSize = frameWidth * frameHeight;
				}
			}
			if (cache != 0) {
				frameParams[4] = (short) cache;
				allocateCache(cache, frameSize);
				return;
			}
			cacheSlots = null;
			frameParams[4] = 0;
			images = null;
			System.gc();
		} else {
			System.out.println("ignoring FRAMEBUFFER");
		}
	}

	/**
	 * Each slot holds the pixels, one age int at index frameSize and ten key ints after it; a -1
	 * at the first key position marks the slot empty for findCacheEntry.
	 */
	private void allocateCache(int cache, int frameSize) {
		cacheSlots = new int[cache][];
		for (int i = 0; i < cache; i++) {
			cacheSlots[i] = new int[frameSize + 10 + 1];
			cacheSlots[i][frameSize + 1] = -1;
		}
	}

	/**
	 * Marks the sprite finished. On-demand sprites stop there; eager sprites with flags[4] drop
	 * pending type-5 commands and turn framePixels into one Image per frame. Without flags[4] the
	 * frame arrays instead gain bit 24 on visible pixels and derived mirror and flip copies.
	 */
	final void finishFrames() {
		flags[5] = true;
		if (flags[2]) {
			return;
		}

		if (flags[4]) {
			if (commands != null) {
				for (int i = 0; i < commands.length; i++) {
					if (commands[i] != null && commands[i][0] == 5) {
						commands[i] = null;
					}
				}
			}
		} else if (!flags[2]) {
			short len = frameParams[0];
			for (int i = 0; i < len; i++) {
				// Bit 24 marks pixels that applyColorAdjust may blend; transparent zero pixels
				// stay unmarked.
				for (int j = 0; j < framePixels[i].length; j++) {
					if (framePixels[i][j] != 0) {
						framePixels[i][j] |= 0x1000000;
					}
				}
			}
			short createMode = frameParams[1];
			if (!flags[4]) {
				short copyEnd = len;
				// Copies are stored after the originals; with 4 frames and mode 0x2000, mirrored
				// copies start at 4 and, since 0x6000 also matches, mirror-plus-flip copies at 8,
				// for 12 arrays.
				if ((createMode & 0x2000) > 0 || frameParams[8] == -1) {
					frameParams[8] = copyEnd;
					copyEnd += len;
				}
				if ((createMode & 0x4000) > 0 || frameParams[9] == -1) {
					frameParams[9] = copyEnd;
					copyEnd += len;
				}
				if ((createMode & 0x6000) > 0 || frameParams[10] == -1) {
					frameParams[10] = copyEnd;
					copyEnd += len;
				}

				int copies[][] = new int[copyEnd][];
				for (int i = 0; i < len; i++) {
					copies[i] = framePixels[i];
				}
				framePixels = copies;
				for (int i = 0; i < len; i++) {
					derive(i, createMode);
				}
				if (commands != null) {
					for (int i = 0; i < commands.length; i++) {
						if (commands[i] != null && commands[i][0] == 5) {
							derive(commands[i][1], commands[i][2]);
							commands[i] = null;
						}
					}
				}
			}
		}

		if (flags[4]) {
			int len = frameParams[0];
			images = new Image[len];
			for (int i = 0; i < len; i++) {
				Image image = null;
				int height = frameHeight(i);
				int width = frameWidth(i);
				if (width > 0 && height > 0) {
					// processAlpha is true, so the transparent index 0 stays transparent; each
					// pixel array is dropped once its Image exists, and zero-size frames keep a
					// null Image that drawFrameFlags skips.
					image = Image.createRGBImage(framePixels[i], width, height, true);
					framePixels[i] = null;
					System.gc();
				}
				images[i] = image;
			}
			framePixels = null;
			System.gc();
		}
	}

	/**
	 * Fills the derived copy slots for one frame, indexed from the starts stored in frameParams[8]
	 * to [10].
	 */
	private void derive(int frame, int createMode) {
		int width = frameWidth(frame);
		int height = frameHeight(frame);
		if ((createMode & 0x2000) > 0) {
			framePixels[frameParams[8] + frame] = mirrorRows(framePixels[frame], width, height);
		}
		if ((createMode & 0x4000) > 0) {
			framePixels[frameParams[9] + frame] = flipVertical(framePixels[frame], width, height);
		}
		if ((createMode & 0x6000) > 0) {
			int mirrored[] = mirrorRows(framePixels[frame], width, height);
			framePixels[frameParams[10] + frame] = flipVertical(mirrored, width, height);
		}
	}

	/**
	 * Returns a new array with each row written right to left.
	 */
	private static int[] mirrorRows(int[] source, int width, int height) {
		int[] result = new int[width * height];
		int pos = 0, dst = width - 1;
		for (int y = 0; y < height; y++) {
			int row = pos, column = dst;
			for (int x = 0; x < width; x++) {
				result[column--] = source[row++];
			}
			pos += width;
			dst += width;
		}
		return result;
	}

	/**
	 * Returns a new array with rows in reverse order; with height 3, row 0 lands in row 2.
	 */
	private static int[] flipVertical(int[] source, int width, int height) {
		int[] result = new int[width * height];
		int src = 0, dst = (width * height) - width;
		for (int y = 0; y < height; y++) {
			int sx = src, dx = dst;
			for (int x = 0; x < width; x++) {
				result[dx++] = source[sx++];
			}
			dst -= width;
			src += width;
		}
		return result;
	}

	@SuppressWarnings("unused")
	final void applyColorAdjust(int r, int g, int b, int alpha) {
		int a = 0xff;
		boolean mixChannels = (frameParams[1] & 0x10) > 0;
		if (flags[2]) {
			if (mixChannels) {
				frameParams[1] |= 0x10;
			}
			colorAdjust = new int[4];
			colorAdjust[0] = r;
			colorAdjust[1] = g;
			colorAdjust[2] = b;
			colorAdjust[3] = a;
			return;
		}
		short count = frameParams[0];
		for (int frame = 0; frame < count; frame++) {
			if (framePixels[frame] != null) {
				int pixelCount = framePixels[frame].length;
				for (int pos = 0; pos < pixelCount; pos++) {
					if ((framePixels[frame][pos] & 0x1000000) != 0) {
						framePixels[frame][pos] = blendColor(framePixels[frame][pos], frameParams[1], r, g, b, a);
					}
				}
			}
		}
	}

	/**
	 * Mode bit 0x80 replaces the colour with the given values; otherwise channels are multiplied
	 * by factors where 256 keeps the value, or mixed when bit 0x10 is set. Multiplying red 200 by
	 * 128 gives 25600 >> 8 = 100.
	 */
	private static int blendColor(int color, int mode, int r, int g, int b, int a) {
		int red, green, blue, alpha;
		if ((mode & 0x80) != 0) {
			// use the given color directly
			red = r;
			green = g;
			blue = b;
			alpha = a;
			if (red > 0x00ff) {
				red = 0x00ff;
			}
			if (green > 0x00ff) {
				green = 0x00ff;
			}
			if (blue > 0x00ff) {
				blue = 0x00ff;
			}
			if (alpha > 0x00ff) {
				alpha = 0x00ff;
			}
			alpha <<= 8;
		} else {
			// get src color
			int srcBlue = color & 0xff;
			int srcGreen = (color >> 8) & 0xff;
			int srcRed = (color >> 16) & 0xff;
			int srcAlpha = (color >> 24) & 0xff;

			int t;
			if ((mode & 0x10) == 0) {
				// multiply
				t = srcRed * r;
				if (t > 0xff00) {
					t = 0xff00;
				}
				red = t >> 8;
				t = srcGreen * g;
				if (t > 0xff00) {
					t = 0xff00;
				}
				green = t >> 8;
				t = srcBlue * b;
				if (t > 0xff00) {
					t = 0xff00;
				}
				blue = t >> 8;
			} else {
				// channel mixing: each parameter holds a weight row and an offset
				int addR = srcRed + (r >> 21 & 0xf0);
				int addG = srcGreen + (g >> 21 & 0xf0);
				int addB = srcBlue + (b >> 21 & 0xf0);

				t = (addR * (r >> 16 & 0xff)) + (addG * (g >> 16 & 0xff)) + (addB * (b >> 16 & 0xff));
				if (t > 0x1fe0) {
					t = 0x1fe0;
				}
				red = t >> 5;
				if ((r & 0x1000000) > 0) {
					red = 0xff - red;
				}
				t = (addR * (r >> 8 & 0xff)) + (addG * (g >> 8 & 0xff)) + (addB * (b >> 8 & 0xff));
				if (t > 0x1fe0) {
					t = 0x1fe0;
				}
				green = t >> 5;
				if ((g & 0x1000000) > 0) {
					green = 0xff - green;
				}
				t = (addR * (r & 0xff)) + (addG * (g & 0xff)) + (addB * (b & 0xff));
				if (t > 0x1fe0) {
					t = 0x1fe0;
				}
				blue = t >> 5;
				if ((b & 0x1000000) > 0) {
					blue = 0xff - blue;
				}
			}
			alpha = srcAlpha * a;
		}
		// Setting bit 0 of a visible alpha keeps bit 24 set, so blended pixels stay marked; 0xff *
		// 0xff = 0xfe01 gives 0xfe, then 0xff.
		if (alpha > 0xff00) {
			alpha = 0xff00;
		}
		alpha >>= 8;
		if (alpha > 0) {
			alpha |= 0x01;
		}
		return (alpha << 24) + (red << 16) + (green << 8) + blue;
	}

	// --- Apply transformation (checkerboard/mirror/flip) to the pixels of a frame
	private void applyTransform(int transform, int frame, int[] framePixels) {
		int height = frameHeight(frame);
		int width = frameWidth(frame);
		boolean mirror = false;
		boolean flip = false;
		if ((transform & 1) > 0) {
			mirror = true;
		}
		if ((transform & 2) > 0) {
			flip = true;
		}
		if ((transform & 0x100) > 0) {

			int pos = 0;
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					if ((x + y & 1) == 1) {
						framePixels[pos] = 0;
					}
					pos++;
				}
			}
		}
		if (mirror) {
			int src = 0;
			int half = width >> 1;
			for (int y = 0; y < height; y++) {
				int toLeft = src;
				int toRight = src + width - 1;
				for (int x = 0; x < half; x++) {
					int temp = framePixels[toLeft];
					framePixels[toLeft++] = framePixels[toRight];
					framePixels[toRight--] = temp;
				}
				src += width;
			}
		}
		if (flip) {
			// bottom is the start of the last row, so x + bottom - top is the row mirrored from
			// top; with width 4 and height 3, column 1 swaps indices 1 and 9.
			int bottom = (width * (height - 1));
			for (int x = 0; x < width; x++) {
				int top = 0;
				for (int y = 0; y < height >> 1; y++) {
					int temp = framePixels[top + x];
					framePixels[top + x] = framePixels[x + bottom - top];
					framePixels[x + bottom - top] = temp;
					top += width;
				}
			}
		}
	}

	/**
	 * Expected length is 2 for a shared size or 2 per frame, plus 2 with overall bounds; anything
	 * longer counts as spare.
	 */
	private boolean hasSpareBounds() {
		int boundsLength = 2;
		if (!flags[0]) {
			boundsLength = (frameParams[0] << 1);
		}
		if (flags[12]) {
			boundsLength += 2;
		}
		if (frameBounds.length > boundsLength) {
			return true;
		}
		return false;
	}

	/**
	 * Copies the pair mirrored from the end of the array into the frame's pair in reverse order;
	 * with length 6 and frame 0, [0] takes [5] and [1] takes [4].
	 */
	private void swapBounds(int frame) {
		int offset = 0;
		if (!flags[0]) {
			offset = frame << 1;
		}
		frameBounds[offset] = frameBounds[frameBounds.length - 1 - offset];
		frameBounds[offset + 1] = frameBounds[frameBounds.length - 2 - offset];
	}

	// ----- Public instance methods -----------------------------------------

	// --- Draw frame 0 onto graphics at <x,y> using the given mode bits
	final void drawFrame(Graphics g, int x, int y, int mode) {
		drawFrameFlags(g, x, y, 0, mode);
	}

	/**
	 * Aligns the position, adds the frame anchor, rejects frames outside the clip, then draws from
	 * a cache slot or a fresh decode (on-demand), an Image (eager), or a frame array.
	 */
	final void drawFrameFlags(Graphics g, int x, int y, int frame, int mode) {
		int[] pixels = null;
		Image frameImage = null;
		boolean useImage = false;

		int boundsWidth = getFrameWidth(frame);
		int boundsHeight = getFrameHeight(frame);

		// Bit 0x400 centres and 0x800 right-aligns horizontally, 0x200 centres and 0x1000
		// bottom-aligns vertically, using the overall bounds when present.
		if ((mode & 0x1e00) > 0) {
			if ((mode & 0x400) > 0) {
				x -= boundsWidth >> 1;
			} else if ((mode & 0x800) > 0) {
				x -= boundsWidth;
			}
			if ((mode & 0x200) > 0) {
				y -= boundsHeight >> 1;
			} else if ((mode & 0x1000) > 0) {
				y -= boundsHeight;
			}
		}
		int anchorIndex = -1;
		if (flags[11]) {
			anchorIndex = 0;
		}
		if (flags[10]) {
			anchorIndex = frame;
		}

		// Bit 0x40000000 skips the anchor offset.
		if ((mode & 0x40000000) == 0 && anchorIndex >= 0) {
			// apply the frame anchor, adjusted for mirroring and rotation
			int anchorX;
			int anchorY;
			if (flags[6]) {
				int anchorPos = anchorIndex * 3;
				short xLow = (short) (anchorOffsets[this.entryIndex][anchorPos++] & 0xff);
				short yLow = (short) (anchorOffsets[this.entryIndex][anchorPos++] & 0xff);
				short highNibbles = (short) (anchorOffsets[this.entryIndex][anchorPos] & 0xff);
				anchorX = xLow + ((highNibbles & 0xf) << 8);
				anchorY = yLow + ((highNibbles & 0xf0) << 4);
				// Wide anchors are signed 12-bit; 4090 becomes -6.
				if (anchorX > 2047) {
					anchorX = anchorX - 4096;
				}
				if (anchorY > 2047) {
					anchorY = anchorY - 4096;
				}
			} else {
				int anchorPos = anchorIndex << 1;
				anchorX = anchorOffsets[this.entryIndex][anchorPos++];
				anchorY = anchorOffsets[this.entryIndex][anchorPos];
			}

			boolean isOppositeX = false;
			boolean isRot = false;
			boolean isOppositeY = false;

			// Draw mode bits 1 and 2 mirror x and y, 4 swaps axes and 8 mirrors both; the creation
			// mode toggles the same senses, so mirroring at creation and at draw cancel out.
			if ((mode & 4) > 0) {
				isRot = true;
			}
			if ((mode & 1) > 0) {
				isOppositeX = true;
			}
			if ((mode & 2) > 0) {
				isOppositeY = true;
			}
			if ((mode & 8) > 0) {
				isOppositeX = !isOppositeX;
				isOppositeY = !isOppositeY;
			}

			short createMode = frameParams[1];
			if ((createMode & 4) > 0) {
				isRot = !isRot; // swap X,Y
			}
			if ((createMode & 1) > 0) {
				isOppositeX = !isOppositeX; // invert X
			}
			if ((createMode & 2) > 0) {
				isOppositeY = !isOppositeY; // invert Y
			}
			if ((createMode & 8) > 0) {
				isOppositeX = !isOppositeX;
				isOppositeY = !isOppositeY;
			}

			if (isRot) {
				isOppositeY = !isOppositeY;
			}

			// With overall bounds a mirrored anchor is measured from the far side: bounds 40,
			// frame 10, anchor 5 gives 25. Without them, frame 10 and anchor -3 give -7.
			if (flags[12]) {
				if (isOppositeX) {
					anchorX = (boundsWidth - frameWidth(frame)) - anchorX;
				}
				if (isOppositeY) {
					anchorY = (boundsHeight - frameHeight(frame)) - anchorY;
				}
			} else {
				if (isOppositeX) {
					anchorX = (0 - frameWidth(frame)) - anchorX;
				}
				if (isOppositeY) {
					anchorY = (0 - frameHeight(frame)) - anchorY;
				}
			}
			if (isRot) {
				int tmp = anchorY;
				anchorY = anchorX;
				anchorX = tmp;
			}
			x += anchorX;
			y += anchorY;
		}

		// Bit 0x8000 turns off clip rejection.
		if ((mode & 0x8000) == 0) {
			if (x + boundsWidth <= clipMinX) {
				return;
			}
			if (y + boundsHeight <= clipMinY) {
				return;
			}
			if (x >= clipMaxX) {
				return;
			}
			if (y >= clipMaxY) {
				return;
			}
		}

		if (flags[2]) {
			// --- Compute cache key and cache slot to use
			int framePixelCount = -1;
			int cacheKey = mode;
			if (flags[1]) {
				cacheKey &= ~0xf;
			}

			// A hit reuses the slot's pixels; a miss decodes into the chosen slot, and -1 (no
			// cache) decodes into the shared scratch buffer.
			int cacheSlot = findCacheEntry(cacheKey, frame);
			if (cacheSlot == -1) {
				if (hasSpareBounds()) {
					swapBounds(frame);
				}
				cacheMiss = true;
				framePixelCount = frameWidth(frame) * frameHeight(frame);
				pixels = getScratch(framePixelCount);
			} else if (flags[1]) {
				useImage = true;
			} else {
				pixels = cacheSlots[cacheSlot];
			}
			if (cacheMiss) {
				if (hasSpareBounds()) {
					swapBounds(frame);
				}
				if (useImage) {
					pixels = getScratch(frameWidth(frame) * frameHeight(frame));
				}

				int indexed = 0;
				if (flags[8]) {
					// The index map has been dropped, so nothing is drawn.
					if (indexMaps[entryIndex] == null) {
						return;
					}
					indexed = 1;
				}

				if (framePixelCount == -1) {
					framePixelCount = frameWidth(frame) * frameHeight(frame);
				}

				byte[] frameSource;
				int dataOfs;
				// Chunk data that was not re-encoded is decoded straight from the caller's array
				// at entry start plus header length plus frame offset.
				if (flags[13] && !flags[9]) {
					int entryStart;
					if (flags[13]) {
						int chunk = entryIndex - entryCount;
						frameSource = sourceChunks[chunk];
						// Same entry start as decodeFrame: 1 + 2 * (first byte - 1).
						entryStart = ((short) (frameSource[0] & 0xff)) - 1;
						entryStart <<= 1;
						++entryStart;
					} else {
						frameSource = sharedData;
						entryStart = entryOffsets[entryIndex];
					}
					dataOfs = frameStarts[entryIndex][frame] + headerLengths[entryIndex] + entryStart;
				} else {
					// File entries and re-encoded frames read pixelData, which releasePixels may
					// have cleared.
					if (pixelData[entryIndex] == null) {
						return;
					}
					frameSource = pixelData[entryIndex];
					dataOfs = frameStarts[entryIndex][frame];
				}
				int maskOfs = decompress(frameSource, framePixelCount, null, dataOfs, 0, null, pixels, indexed, frameParams[2]);
				// The draw palette applies colorAdjust; the mask palette is the plain one.
				int[] palette = buildPalette(true);
				if (lastCacheSlot >= 0) {
					frameParams[6] = (short) lastCacheSlot;
				}
				int[] maskPalette = null;
				if (flags[7]) {
					maskPalette = buildPalette(false);
					if (lastCacheSlot >= 0) {
						frameParams[11] = (short) lastCacheSlot;
					}
				}
				int width = frameWidth(frame);
				int height = frameHeight(frame);
				int k = 0, len2 = 0;
				boolean curAnchor = true;
				if (flags[8]) {
					for (int row = 0; row < height; row++) {
						for (int col = 0; col < width; col++) {
							int index = pixels[k];
							pixels[k] = (short) (indexMaps[entryIndex][index] & 0xff);
							k++;
						}
					}
				}
				k = 0;
				// Pixels in the first mask run and every second one after it take the adjusted
				// colour; the others take the plain mask palette colour.
				for (int row = 0; row < height; row++) {
					for (int col = 0; col < width; col++) {
						int index = pixels[k];
						pixels[k] = palette[index];
						if (flags[7] && len2 != 0xff) {
							while (len2 < 1) {
								curAnchor = (!curAnchor);
								len2 = (short) (frameSource[maskOfs] & 0xff);
								++maskOfs;
							}
							len2--;
							if (curAnchor) {
								pixels[k] = maskPalette[index];
							}
						}
						k++;
					}
				}

				// Type 1 commands apply their stored transform to the matching frame, or to all
				// frames when the frame is 16384.
				if (commands != null) {
					for (int i = 0; i < commands.length; i++) {
						short command[];
						if ((command = commands[i]) != null) {
							if (command[0] == 1) {
								if (command[1] == 16384 || command[1] == frame) {
									applyTransform(command[2], frame, pixels);
								}
							} else if (command[0] == 3 && (command[1] == 16384 || command[1] == frame)) {
								short zoomX = command[2];
								short zoomY = command[3];
								swapBounds(frame);
								int scaledHeight = zoomY * frameHeight(frame) >> 8;
								int scaledWidth = zoomX * frameWidth(frame) >> 8;
							}
						}
					}
				}
				// The draw transform is applied to the decoded pixels because drawRGB cannot
				// mirror or flip.
				applyTransform(mode, frame, pixels);
				if (useImage) {
					this.images[cacheSlot] = Image.createRGBImage(pixels, frameWidth(frame), frameHeight(frame), true);
				}
			}
			if (useImage) {
				frameImage = this.images[cacheSlot];
			}
		} else if (flags[4] && (flags[5] || (mode & 0x40000000) == 0)) {
			useImage = true;
			frameImage = this.images[frame];
		} else {
			// Mode bits 1 to 3 pick the derived copy starting at frameParams[8] to [10], falling
			// back to the original frame when that copy is missing.
			short copyStart = 0;
			if ((mode & 3) != 0) {
				copyStart = frameParams[7 + (mode & 3)];
			}
			if ((frame + copyStart) < framePixels.length) {
				if (framePixels[frame + copyStart] != null) {
					pixels = framePixels[frame + copyStart];
				} else {
					pixels = framePixels[frame];
				}
			}
		}
		if (useImage) {
			if (frameImage != null) {
				// Images are rotated and mirrored by drawRegion through transformMap instead of by
				// pixel moves.
				int transform = transformMap[mode & 0xf];
				g.drawRegion(frameImage, 0, 0, frameWidth(frame), frameHeight(frame), transform, x, y, Graphics.TOP | Graphics.LEFT);
			}
		} else if (pixels != null) {
			int width = frameWidth(frame);
			// MIDP clips drawRGB; MicroEmulator throws on pixels outside the target, so the frame is cut to the clip first.
			int cx = Math.max(x, g.getClipX()), cy = Math.max(y, g.getClipY());
			int cw = Math.min(x + width, g.getClipX() + g.getClipWidth()) - cx, ch = Math.min(y + frameHeight(frame), g.getClipY() + g.getClipHeight()) - cy;
			if (cw > 0 && ch > 0) {
				// The offset points at the first visible pixel, and the scan length stays the full
				// frame width; with x = -3 and clip x 0 each row starts 3 pixels in.
				g.drawRGB(pixels, (cy - y) * width + cx - x, width, cx, cy, cw, ch, true);
			}
		}
	}

	/**
	 * Returns the slot holding this frame with the same key, otherwise an empty or least recently
	 * used slot, writing the key and age into it at once; returns -1 when frameParams[4] is 0.
	 */
	private int findCacheEntry(int cacheKey, int frame) {
		int agePos = 0; // offset of the age and key data in a slot
		if (cacheSlots != null) {
			// All slots share one size, so the key offset is the same for each.
			agePos = cacheSlots[0].length - 1 - 10;
		}
		cacheMiss = true;
		int cacheSlot = -1;
		if (frameParams[4] != 0) {
			// --- Build cache lookup key
			cacheKeyBuf[0] = 0;
			cacheKeyBuf[1] = (short) frameStarts[entryIndex][frame];
			cacheKeyBuf[2] = (short) cacheKey;
			cacheKeyBuf[3] = frameParams[5];
			if (colorAdjust != null) {
				cacheKeyBuf[0] = (short) ((colorAdjust[3] >> 2) & 0x7fff);
				if ((frameParams[1] & 0x10) > 0) {
					cacheKeyBuf[4] = (short) colorAdjust[0];
					cacheKeyBuf[5] = (short) (colorAdjust[0] >> 16);
					cacheKeyBuf[6] = (short) colorAdjust[1];
					cacheKeyBuf[7] = (short) (colorAdjust[1] >> 16);
					cacheKeyBuf[8] = (short) colorAdjust[2];
					cacheKeyBuf[9] = (short) (colorAdjust[2] >> 16);
				} else {
					cacheKeyBuf[4] = (short) (colorAdjust[0] >> 2);
					cacheKeyBuf[5] = (short) (colorAdjust[1] >> 2);
					cacheKeyBuf[6] = (short) (colorAdjust[2] >> 2);
				}
			}

			// --- Try to find cached frame in cache
			int slotCount = frameParams[4];
			if (slotCount < 0) {
				slotCount = -slotCount;
			}
			// frameParams[7] is a short counter bumped on every lookup, so it wraps.
			frameParams[7]++;
			boolean wrapped = false;

			for (int i = 0; i < slotCount && cacheSlot == -1; i++) {
				boolean matches = true;
				int[] slot = cacheSlots[i];
				if (cacheKeyBuf != null && slot != null) {
					for (int j = 0; j < 10; j++) {
						if ((short) slot[agePos + 1 + j] != cacheKeyBuf[j]) {
							matches = false;
							break;
						}
					}
				} else {
					matches = false;
				}
				if (matches) {
					cacheSlot = i;
				}
			}
			if (cacheSlot > -1) {
				cacheMiss = false;
			} else {
				cacheMiss = true;
				// take a free slot or the least recently used one
				int oldestSlot = 0;
				int oldestAge = 0;
				for (int i = 0; i < slotCount && cacheSlot == -1; i++) {
					if (cacheSlot < 0) {
						if (cacheSlots[i][agePos + 1] == -1) {
							cacheSlot = i;
						} else {
							// A negative difference means the counter wrapped: counter -32760
							// against stored 32760 gives -65520 + 65536 = 16.
							int age = frameParams[7] - (cacheSlots[i][agePos + 0] & 0x7fff);
							if (age < 0) {
								wrapped = true;
								age += 65536;
							}
							if (age > oldestAge) {
								oldestAge = age;
								oldestSlot = i;
							}
						}
					}
				}
				if (cacheSlot < 0) {
					cacheSlot = oldestSlot;
				}
			}
			// store current key + age
			cacheSlots[cacheSlot][agePos + 0] = frameParams[7];
			for (int j = 0; j < 10; j++) {
				cacheSlots[cacheSlot][agePos + 1 + j] = cacheKeyBuf[j];
			}
			// After a wrap every stored age is shrunk so later differences stay in range.
			if (wrapped) { // store normalized age
				for (int i = 0; i < cacheSlots.length; i++) {
					cacheSlots[i][agePos + 0] = (short) ((cacheSlots[i][agePos + 0] >> 2) & 0x3fff);
				}
			}
		}
		return cacheSlot;
	}

	/**
	 * Grows only; a smaller request returns the existing buffer.
	 */
	private static int[] getScratch(int size) {
		boolean recreate = false;
		if (scratchBuffer == null || scratchLength < size) {
			recreate = true;
		}
		if (recreate) {
			scratchBuffer = new int[size];
			scratchLength = size;
		}
		return scratchBuffer;
	}

	/**
	 * Returns the palette for this sprite, from the 16-slot cache when a matching key exists,
	 * otherwise decoded from the chunk bytes or the resource and stored in the cache.
	 */
	private int[] buildPalette(boolean cacheUse) {
		// returns color palette for this sprite frame
		int[] result = null;
		lastCacheSlot = -1;

		int red = 256;
		int green = 256;
		int blue = 256;
		int alpha = 256;

		int paletteIndex = frameParams[11];

		int mode = 0;
		if (cacheUse) {
			paletteIndex = frameParams[6];
			if (this.colorAdjust != null) {
				red = colorAdjust[0];
				green = colorAdjust[1];
				blue = colorAdjust[2];
				alpha = colorAdjust[3];
				paletteIndex = frameParams[6];
				mode = frameParams[1] & 0x10;
			}
		}
		if (flags[13]) {
			// Adding 256 keeps chunk palettes apart from file palette numbers.
			int cacheIndex = 256 + entryIndex;
			if ((result = lookupPalette(paletteIndex, cacheIndex, red, green, blue, alpha, mode)) != null) {
				return result;
			}
			int chunk = entryIndex - entryCount;
			// A chunk palette starts at byte 1 and its size is the first byte.
			return decodePalette(sourceChunks[chunk], 1, (short) sourceChunks[chunk][0] & 0xff, cacheIndex, red, green, blue, alpha, mode);
		} else {
			byte palette = entryPalette[entryIndex];
			if ((result = lookupPalette(paletteIndex, palette, red, green, blue, alpha, mode)) != null) {
				return result;
			}
			byte[] data = null;
			short paletteStart = paletteOffsets[palette];
			// The palette is read from the resource at its offset and the stream closed again.
			openStream();
			skip(paletteStart);
			readBytes(data = new byte[((((short) paletteSizes[palette] & 0xff) + 1) * 3)]);
			endInline();
			return decodePalette(data, 0, ((short) paletteSizes[palette] & 0xff) + 1, palette, red, green, blue, alpha, mode);
		}
	}

	/**
	 * Tries the hint slot first, then all 16; a hit refreshes the slot's age.
	 */
	private static int[] lookupPalette(int paletteIndex, int cacheSlot, int red, int green, int blue, int alpha, int mode) {
		if (paletteIndex >= 0 && matchCacheEntry(paletteIndex, cacheSlot, red, green, blue, alpha, mode)) {
			cacheKeys[paletteIndex][0] = nextCacheAge();
			return paletteCache[paletteIndex];
		}
		for (int i = 0; i < 16; i++) {
			if (matchCacheEntry(i, cacheSlot, red, green, blue, alpha, mode)) {
				lastCacheSlot = i;
				cacheKeys[i][0] = nextCacheAge();
				return paletteCache[i];
			}
		}
		return null;
	}

	/**
	 * Index 0 is transparent; each further entry is a little-endian 15-bit colour with red in the
	 * low bits, each 5-bit channel scaled by 8 plus 3, so 31 becomes 251. Subtracting 0x1000000
	 * gives alpha 0xff, turning 0x00FBFBFB into 0xFFFBFBFB.
	 */
	private static int[] decodePalette(byte[] paletteData, int offset, int paletteSize, int paletteIndex, int red, int green, int blue, int alpha, int mode) {
		int[] palette = new int[paletteSize];
		boolean hasAdjustments = (red != 256) || (green != 256) || (blue != 256) || (alpha != 256) || (mode > 0);
		palette[0] = 0x00000000;
		for (int k = 1; k < paletteSize; k++) {
			int lowByte = paletteData[offset++] & 0xff;
			int highByte = paletteData[offset++] & 0xff;
			int color15 = lowByte + (highByte << 8);

			// 15 bit color to opaque 24 bit color
			int baseRed = ((color15 & 0x001f) << 3) + 3;
			int baseBlue = ((color15 >> 10 & 0x001f) << 3) + 3;
			int color = baseBlue + ((((color15 >> 5) & 0x001f) << 3) + 3 << 8) + (baseRed << 16) - 0x1000000;

			if (hasAdjustments) {
				color = blendColor(color, mode, red, green, blue, alpha);
			}
			palette[k] = color;
		}

		// An empty slot is preferred; otherwise the slot with the smallest age is replaced.
		int oldestAge = Integer.MAX_VALUE;
		int oldestSlot = 0;

		for (int i = 0; i < 16; i++) {
			boolean candidate = false;
			if (cacheKeys[i] == null) {
				candidate = true;
				oldestAge = -2147483647;
			} else {
				if (cacheKeys[i][0] < oldestAge) {
					candidate = true;
					oldestAge = cacheKeys[i][0];
				}
			}
			if (candidate) {
				oldestSlot = i;
			}
		}
		if (cacheKeys[oldestSlot] == null) {
			cacheKeys[oldestSlot] = new int[6];
		}
		cacheKeys[oldestSlot][0] = nextCacheAge();
		if (paletteIndex > 0xff) {
			paletteIndex = 0xff - ((paletteIndex - entryCount) & 0xff);
		}
		cacheKeys[oldestSlot][5] = (byte) paletteIndex;
		cacheKeys[oldestSlot][1] = red;
		cacheKeys[oldestSlot][2] = green;
		cacheKeys[oldestSlot][3] = blue;
		// Bit 7 stores mode bit 0x10 and the low seven bits alpha >> 3; an alpha of 256 stores 32.
		cacheKeys[oldestSlot][4] = (byte) ((((mode & 0x10) == 0) ? 0 : -128) + ((alpha >> 3) & 0x7f));
		paletteCache[oldestSlot] = palette;
		lastCacheSlot = oldestSlot;
		return palette;
	}

	/**
	 * True only when every stored field equals the requested palette, factors and mode-alpha byte.
	 */
	private static boolean matchCacheEntry(int checkIndex, int index, int red, int green, int blue, int alpha, int mode) {
		if (paletteCache == null) {
			return false;
		}
		if (paletteCache.length <= checkIndex) {
			return false;
		}
		if (index > 0xff) {
			index = 0xff - ((index - entryCount) & 0xff);
		}
		int[] key = cacheKeys[checkIndex];
		if (key == null) {
			return false;
		}
		if (key[5] != index) {
			return false;
		}
		if (key[1] != red) {
			return false;
		}
		if (key[2] != green) {
			return false;
		}
		if (key[3] != blue) {
			return false;
		}
		if (key[4] != (byte) ((((mode & 0x10) == 0) ? 0 : -128) + ((alpha >> 3) & 0x7f))) {
			return false;
		}
		return true;
	}

	/**
	 * When the counter reaches 127 every age is divided by 4 and the counter restarts at 32, above
	 * all shrunk ages, so order is kept within a byte.
	 */
	private static byte nextCacheAge() {
		if (cacheAge >= 127) { // Shrink all palette caching ages
			for (int i = 0; i < 16; i++) {
				if (cacheKeys[i] != null) {
					cacheKeys[i][0] >>= 2;
				}
			}
			cacheAge = 32;
		} else {
			cacheAge++;
		}
		return cacheAge;
	}

	/**
	 * Once primed, only readPos is rewound; readByte moves the window where the next read needs
	 * it.
	 */
	private static void openStream() {
		if (bufferReady) {
			readPos = 0;
			return;
		}
		bufferBase = -256;
		partIndex = -1;
		partOffset = 32768;
		resourceSuffix = (char) ('A' - 1);
		bufferReady = true;
		if (readBuffer == null) {
			readBuffer = new byte[256];
		}
		try {
			stream.read(readBuffer);
		} catch (Exception e) {
		}
		readPos = 0;
	}

	/**
	 * Little-endian: low byte first.
	 */
	private static int readShort() {
		int low = readByte();
		int high = readByte();
		return low + (high << 8);
	}

	/**
	 * Each element receives one unsigned byte, not a 16-bit value.
	 */
	private static short[] readShorts(short[] shorts) {
		for (int i = 0; i < shorts.length; i++) {
			shorts[i] = (short) readByte();
		}
		return shorts;
	}

	private static byte[] readBytes(byte[] bytes) {
		if (bytes != null) {
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = (byte) readByte();
			}
		}
		return bytes;
	}

	/**
	 * Serves reads from the 256-byte window, moving it forward through parts of 32768 bytes. From
	 * a fresh window, readPos 70000 skips parts A and B, opens part C (bytes from 65536) and reads
	 * 18 windows to reach offset 4464 in it.
	 */
	private static int readByte() {
		int value;
		if (inlineData != null) {
			if (readPos >= inlineData.length) {
				return 0;
			}
			value = inlineData[readPos] & 0xff;
		} else {
			// windowPos is the position inside the 256-byte window. A negative value means the read
			// is behind the window, so the stream restarts from its first part.
			int windowPos = -bufferBase + readPos;
			if (windowPos < 0) {
				// reading backwards: restart from the first resource part
				int pos = readPos;
				closeStream();
				openStream();
				readPos = pos;
				windowPos = -bufferBase + pos;
			}

			while (windowPos >= 256) {
				try {
					// A position past the end of the current part moves the base to that part's
					// end so the next part is opened.
					if (windowPos + partOffset > 33024 && partIndex != -1) {
						windowPos -= 32768 - partOffset;
						bufferBase += 32768 - partOffset;
						partOffset = 32768;
					}
					if (partOffset == 32768) {
						// switch to the next resource part
						partOffset = 0;
						++partIndex;
						++resourceSuffix;
						// Whole parts before the wanted position are skipped without reading.
						while (windowPos >= 33024) {
							++partIndex;
							++resourceSuffix;
							windowPos -= 32768;
							bufferBase += 32768;
						}
						try {
							if (stream != null) {
								stream.close();
							}
						} catch (Exception e) {
						}
						String res = resourcePrefix + resourceSuffix;
						// The part is loaded by name through Class.getResourceAsStream.
						stream = res.getClass().getResourceAsStream(res);
					}
					stream.read(readBuffer);
					bufferBase += 256;
					partOffset += 256;
					windowPos -= 256;
				} catch (Exception e) {
				}
			}
			value = readBuffer[windowPos] & 0xFF;
		}
		readPos++;
		return value;
	}

	/**
	 * Only moves readPos; readByte fetches the bytes when needed.
	 */
	private static void skip(int amount) {
		readPos += amount;
	}

	/**
	 * Ends a read sequence: stops reading from inlineData and closes the stream unless keepStream
	 * is set.
	 */
	private static void endInline() {
		inlineData = null;
		if (!keepStream) {
			closeStream();
		}
	}

	/**
	 * Drops the window, so the next openStream starts again from part A.
	 */
	static void closeStream() {
		if (stream != null) {
			try {
				stream.close();
			} catch (Exception e) {
			}
		}
		stream = null;
		readBuffer = null;
		bufferReady = false;
		System.gc();
	}

	/**
	 * Raw anchor bytes per entry, read by decodeFrame and drawFrameFlags.
	 */
	static byte[][] anchorOffsets = null;
	/**
	 * Start of each frame's data, relative to the entry's data start or to pixelData.
	 */
	private static int[][] frameStarts = null;
	/**
	 * Length of each entry's header, used to find frame data inside chunk arrays.
	 */
	private static short[] headerLengths = null;

	// ------ Properties ------------------
	final int getWidth() {
		return getFrameWidth(0);
	}

	/**
	 * Overall width when the entry has one, else the frame's own width.
	 */
	final int getFrameWidth(int frame) {
		if (flags[12]) {
			return frameBounds[frameParams[0] << 1];
		}
		return frameWidth(frame);
	}

	final int getFrameHeight(int frame) {
		if (flags[12]) {
			return frameBounds[(frameParams[0] << 1) + 1];
		}
		return frameHeight(frame);
	}

	/**
	 * Shared-size sprites keep one pair, so every frame reads index 0.
	 */
	private int frameWidth(int i) {
		if (flags[0]) {
			return frameBounds[0];
		} else {
			return frameBounds[i << 1];
		}
	}

	private int frameHeight(int i) {
		if (flags[0]) {
			return frameBounds[1];
		} else {
			return frameBounds[(i << 1) + 1];
		}
	}

	/**
	 * End of this entry's data: the next entry's offset, or totalSize for the last file entry and
	 * for chunk sprites.
	 */
	private int getNextDataSize() {
		if (entryIndex >= entryCount - 1) {
			return totalSize;
		} else {
			return entryOffsets[entryIndex + 1];
		}
	}

	// --- Decode <length> pixels starting at <offset>, either as bytes into line
	// --- or as ints into target; bit 0 of indexed selects 4 bit pixels,
	// --- coding 1 reads a header telling whether the data is run-length encoded.
	// --- Returns the data position after the decoded pixels.
	private static int decompress(byte[] data, int length, byte[] line, int offset, int mode, short[] offsets, int[] target, int indexed, int coding) {
		int header = 0;
		int count = 0;
		int pos = offset;
		int maxRun = 127;
		boolean fourBit = (indexed & 1) > 0;
		if (fourBit) {
			// pos counts nibbles relative to offset
			pos = 0;
			maxRun = 7;
		}
		boolean toLine = line != null;
		boolean toTarget = target != null;
		if (coding == 1) {
			if (fourBit) {
				if ((header = readNibble(data, offset, pos++)) == 15) {
					coding = 0;
				}
			} else {
				if ((header = (short) (data[pos++] & 0xff)) == 255) {
					coding = 0;
				}
			}
		}

		if (coding == 0) {
			// uncompressed data
			int remaining = length;
			if (toTarget) {
				if (fourBit) {
					// An odd nibble start reads one nibble first, then whole bytes give two pixels
					// each while more than two remain, and the rest is read nibble by nibble.
					if ((pos & 1) != 0 && remaining > 0) {
						target[0] = readNibble(data, offset, pos++);
						count++;
						remaining--;
					}
					int base = offset;
					int bytePos = offset + (pos >> 1);
					int before = remaining;
					for (; remaining > 2; remaining -= 2) { // 2 4bit pixels
						int pair = data[bytePos++] & 0xff;
						target[count++] = pair & 0xf;
						target[count++] = pair >> 4;
					}
					int nibble = pos + (before - remaining);
					for (; remaining > 0; remaining--) {
						target[count] = readNibble(data, base, nibble++);
						count++;
					}
					return base + (nibble + 1 >> 1);
				}
				while (count < remaining) {
					target[count++] = data[pos++] & 0xff;
				}
				return pos;
			}
			// The do-while writes at least one pixel even when length is 0.
			do {
				int value;
				if (fourBit) {
					value = readNibble(data, offset, pos++);
				} else {
					value = (short) (data[pos++] & 0xff);
				}
				line[count] = (byte) value;
				count++;
			} while (--remaining > 0);
			if (fourBit) {
				return offset + (pos + 1 >> 1);
			}
			return pos;
		}

		decode: {
			if (toTarget) {
				if (fourBit) {
					while (true) {
						if (header > maxRun) {
							int literals = header - maxRun;
							do {
								byte value = readNibble(data, offset, pos++);
								target[count++] = value;
							} while (--literals > 0);
						} else {
							// The run is written as two pixels, one more when the header is odd,
							// then pairs, header + 2 in all; header 3 gives 2, then 1, then 2.
							byte value = readNibble(data, offset, pos++);
							target[count++] = value;
							target[count++] = value;
							if ((header & 1) > 0) {
								target[count++] = value;
								header--;
							}
							for (; header > 0; header -= 2) {
								target[count++] = value;
								target[count++] = value;
							}
						}
						if (count == length) {
							break decode;
						}
						header = readNibble(data, offset, pos++);
					}
				}
				while (true) {
					if (header > maxRun) {
						int literals = header - maxRun;
						do {
							target[count] = (short) (data[pos++] & 0xff);
							count++;
						} while (--literals > 0);
					} else {
						short value = (short) (data[pos++] & 0xff);
						target[count++] = value;
						target[count++] = value;
						for (; header > 0; header--) {
							target[count++] = value;
						}
					}
					if (count == length) {
						break;
					}
					header = (short) (data[pos++] & 0xff);
				}
			} else {
				// With no line array the tokens are only counted, which finds where the pixels
				// end.
				if (fourBit) {
					while (true) {
						if (header > maxRun) {
							int literals = header - maxRun;
							do {
								byte value = readNibble(data, offset, pos++);
								if (toLine) {
									line[count] = value;
								}
								count++;
							} while (--literals > 0);
						} else {
							// A run header h stands for h + 2 equal pixels.
							header += 2;
							byte value = readNibble(data, offset, pos++);
							do {
								if (toLine) {
									line[count] = value;
								}
								count++;
							} while (--header > 0);
						}
						if (count == length) {
							break decode;
						}
						header = readNibble(data, offset, pos++);
					}
				}
				while (true) {
					if (header > maxRun) {
						int literals = header - maxRun;
						do {
							short value = (short) (data[pos++] & 0xff);
							if (toLine) {
								line[count] = (byte) value;
							}
							count++;
						} while (--literals > 0);
					} else {
						header += 2;
						short value = (short) (data[pos++] & 0xff);
						do {
							if (toLine) {
								line[count] = (byte) value;
							}
							count++;
						} while (--header > 0);
					}
					if (count == length) {
						break;
					}
					header = (short) (data[pos++] & 0xff);
				}
			}
		}
		if (fourBit) {
			return offset + (pos + 1 >> 1);
		}
		return pos;
	}

	// --- Read the 4 bit value at nibble position <nibble> after <base>
	private static byte readNibble(byte[] data, int base, int nibble) {
		if ((nibble & 1) == 0) {
			return (byte) (data[base + (nibble >> 1)] & 0xf);
		}
		return (byte) (256 + data[base + (nibble >> 1)] >> 4 & 0xf);
	}

	/**
	 * Each call allocates an array len bytes longer and copies the old contents before appending.
	 */
	private static void appendPixels(int frame, byte[] data, int start, int len) {
		int pos = 0;
		if (pixelData[frame] != null) {
			pos = pixelData[frame].length;
			byte[] grown = new byte[len + pos];
			System.arraycopy(pixelData[frame], 0, grown, 0, pos);
			pixelData[frame] = grown;
		} else {
			pixelData[frame] = new byte[len];
		}
		for (int i = 0; i < len; i++, pos++) {
			pixelData[frame][pos] = data[i + start];
		}
		System.gc();
	}

	static void finishAll(Sprite[] sprites) {
		finishRange(sprites, 0, sprites.length - 1);
	}

	// ----- Convenience sugar -----------------------------------------------
	static void finishRange(Sprite[] sprites, int first, int last) {
		// Null array entries are skipped.
		for (int i = first; i <= last; i++) {
			if (sprites[i] != null) {
				sprites[i].finishFrames();
			}
		}
	}

	/**
	 * Same as drawFrame, for frame 0.
	 */
	final void paint(Graphics g, int x, int y, int mode) {
		drawFrame(g, x, y, mode);
	}

	final void paintFlags(Graphics g, int x, int y, int frame, int mode) {
		drawFrameFlags(g, x, y, frame, mode);
	}

	/**
	 * Same as createSprite: mode 0 and no frame buffer.
	 */
	static Sprite createSpriteSimple(int index) {
		return createSpriteWithMode(index, 0, -1, -1);
	}

	final int getBaseWidth() {
		return getFrameWidth(0);
	}

	final int getBaseHeight() {
		return getFrameHeight(0);
	}
}
