/*
 * Decodes a Huffman-coded, sequential JPEG byte stream into packed 0xRRGGBB ints in pixels, taking
 * the input one chunk at a time. decode is a resumable state machine. It parses the DQT, DHT,
 * SOF0/SOF1, SOS, DRI and EOI markers and skips other segments. When input runs short it returns
 * the count of unconsumed trailing bytes, and every cursor, the bit reservoir and the block
 * counters stay in fields for the next call. Decoded 8x8 blocks go through idctBlock into
 * per-component byte planes. convertColor then turns the planes into pixels, either a whole MCU
 * row at once or, when scaleShift is nonzero, one MCU at a time through blockBuffer before
 * subsampling. The shared lookup tables are static and are loaded once by loadTables from the
 * constructor.
 */
import java.io.DataInputStream;

public final class ProgressiveJpegDecoder {
	/**
	 * Looked up at value + 256, so it accepts intermediate sums from -256 to 511; the entry is
	 * used directly as an 8-bit sample or colour channel.
	 */
	private static short[] clampTable;

	/**
	 * Indexed by the raw 0..255 Cr sample; the entry is added to luma to give red.
	 */
	private static short[] crToRed;

	/**
	 * Indexed by the raw 0..255 Cb sample; the entry is added to luma to give blue.
	 */
	private static short[] cbToBlue;

	/**
	 * For a natural-order coefficient position, gives its index in the scan-ordered coefficient
	 * array and in the stored DQT entries.
	 */
	private static int[] zigzag;

	/**
	 * Per-position factors multiplied into every quantization entry when DQT is parsed, so
	 * idctBlock can use the product directly.
	 */
	private static int[] quantBase;

	private byte[] input;

	/**
	 * Cursor into input for the current call; decode rebuilds it from its arguments each time.
	 */
	private int inputPos;

	private int inputRemaining;

	/**
	 * Entropy-coded bits aligned at bit 31; bitCount says how many of the top bits are valid, at
	 * most 32 after fillBits.
	 */
	public int bitBuffer;

	public int bitCount;

	/**
	 * 0 expects the start marker, 1 and 2 scan for markers, 3 reads frame component specs, 4
	 * decodes entropy-coded blocks, 5 looks for a restart or other marker after a restart
	 * interval, and 6 has seen the end marker.
	 */
	private int state;

	/**
	 * Bytes still to discard before parsing resumes; a skip may span several decode calls.
	 */
	private int skipBytes;

	private int segmentLength;

	public int imageWidth;

	public int imageHeight;

	private int componentCount;

	private int[] componentIds = new int[3];

	private int[] hSampling;

	private int[] vSampling = new int[3];

	private int maxVFactor;

	private int maxHFactor;

	/**
	 * Image size rounded up to whole MCUs; set only when componentCount > 1.
	 */
	private int paddedWidth;

	private int paddedHeight;

	/**
	 * Blocks per row that fall inside the image for each component; used as the plane row width in
	 * blocks and to drop blocks past the right edge.
	 */
	private int[] blocksPerLine;

	/**
	 * Output is reduced by 2^scaleShift in each direction; a nonzero value switches to the per-MCU
	 * blockBuffer path.
	 */
	private int scaleShift;

	private int scanComponentCount;

	/**
	 * Frame component index for each component of the current scan.
	 */
	private int[] scanComponents;

	private int scanComponentIndex;

	private int blockInMcu;

	private int mcuCounter;

	private int restartInterval;

	/**
	 * Blocks still to decode in the current MCU row.
	 */
	private int blocksLeft;

	private int blocksPerMcu;

	/**
	 * MCU rows finished in the current scan; convertColor derives the output row from it.
	 */
	private int segmentCounter;

	/**
	 * Blocks decoded per component in the current MCU row; this gives a block's MCU index and its
	 * position inside the MCU.
	 */
	private int[] blockCounters;

	private byte[][] componentPlanes;

	/**
	 * Two entries per frame component: the DC table index at 2c and the AC table index, already
	 * offset by 4, at 2c+1.
	 */
	private int[] huffSelectors;

	/**
	 * The Huffman arrays are indexed by table number, with DC tables at low-nibble slots and AC
	 * tables offset by 4. Per code length minus one they hold the largest code (-1 when there are
	 * none), the first code, and the index of that length's first value in huffValues.
	 */
	private int[][] huffMaxCode;

	private int[][] huffFirstCode;

	private short[][] huffCodeOffset;

	private byte[][] huffValues;

	private byte[][] huffLookup;

	/**
	 * DC prediction per frame component, zeroed at each scan start and restart.
	 */
	private short[] dcPredictors;

	/**
	 * Output image of stride by height ints, each 0xRRGGBB.
	 */
	public int[] pixels;

	/**
	 * One MCU of converted pixels, maxVFactor * 8 rows of maxHFactor * 8, used only when
	 * scaleShift is nonzero.
	 */
	private int[] blockBuffer;

	private int[] quantIndex;

	private int[][] quantTables;

	/**
	 * Output width and height after scaling.
	 */
	public int stride;

	public int height;

	/**
	 * Image-space index (y * imageWidth + x) of the top-left pixel of the MCU held in blockBuffer,
	 * or -1 when none is pending.
	 */
	private int pendingOffset;

	/**
	 * Pixels per row converted by the last convertColor call.
	 */
	private int regionWidth;

	/**
	 * Sets pendingOffset to its empty marker and makes sure the static tables are loaded before
	 * any decode.
	 */
	public ProgressiveJpegDecoder() {
		hSampling = new int[3];

		blocksPerLine = new int[3];

		scanComponents = new int[3];

		blockCounters = new int[3];

		componentPlanes = new byte[3][];

		huffSelectors = new int[6];

		huffMaxCode = new int[16][];

		huffFirstCode = new int[16][];

		huffCodeOffset = new short[16][];

		huffValues = new byte[16][];

		huffLookup = new byte[16][];

		dcPredictors = new short[3];

		quantIndex = new int[3];

		quantTables = new int[4][];

		pendingOffset = -1;

		loadTables();

		for (int i = 0; i < 3; i++) {
			componentPlanes[i] = null;

			huffMaxCode[i] = null;

			huffFirstCode[i] = null;

			huffCodeOffset[i] = null;

			huffValues[i] = null;

			huffLookup[i] = null;
		}
	}

	/**
	 * Reads the five tables in a fixed order from one stream of big-endian shorts, and entry i is
	 * the running sum, in short arithmetic, of the first i+1 values read. Once clampTable is set,
	 * later calls return at once; the method is synchronized so two constructors cannot load the
	 * tables at the same time.
	 */
	private static synchronized void loadTables() {
		if (clampTable != null) {
			return;
		}

		DataInputStream dis = null;

		try {
			dis = Util.openStream(1);

			clampTable = new short[768];

			crToRed = new short[256];

			cbToBlue = new short[256];

			zigzag = new int[64];

			quantBase = new int[64];

			// Each table is stored delta-encoded.
			short accumulator = 0;

			for (int i = 0; i < 768; i++) {
				accumulator += dis.readShort();

				clampTable[i] = accumulator;
			}

			// Each table restarts its running sum from zero.
			accumulator = 0;

			for (int i = 0; i < 256; i++) {
				accumulator += dis.readShort();

				crToRed[i] = accumulator;
			}

			accumulator = 0;

			for (int i = 0; i < 256; i++) {
				accumulator += dis.readShort();

				cbToBlue[i] = accumulator;
			}

			accumulator = 0;

			for (int i = 0; i < 64; i++) {
				accumulator += dis.readShort();

				zigzag[i] = accumulator;
			}

			accumulator = 0;

			for (int i = 0; i < 64; i++) {
				accumulator += dis.readShort();

				quantBase[i] = accumulator;
			}
		} catch (Throwable t) {
		} finally {
			Util.closeQuietly(dis);
		}
	}

	/**
	 * Feeds buf[offset, offset+length) into the state machine. It returns 0 after the end marker,
	 * or when the rest of buf lies inside a pending skip. Otherwise it returns the number of
	 * trailing bytes left unparsed, and these must be presented again at the front of the next
	 * call because inputPos is rebuilt from offset. With headerOnly it stops at the frame header
	 * and returns width << 16 | height, so 640x480 gives 0x028001E0.
	 */
	public final int decode(byte[] buf, int offset, int length, int scale,
			boolean headerOnly) {
		this.input = buf;

		this.inputPos = offset;

		this.inputRemaining = length;

		this.scaleShift = scale;

		int result = 0;

		decodeLoop: while ((result == 0)) {
			// Pending skips are applied before any state runs; if a skip reaches past this chunk,
			// the whole chunk is consumed and the remainder carries over.
			while (skipBytes > 0) {
				if (skipBytes >= inputRemaining) {
					skipBytes = skipBytes - inputRemaining;

					return 0;
				}

				inputPos += skipBytes;

				inputRemaining -= skipBytes;

				skipBytes = 0;
			}

			switch (this.state) {
			case 0:
				// Steps over the two start-of-image bytes without checking them.
				if (this.inputRemaining < 2) {
					return this.inputRemaining;
				}

				this.inputPos += 2;

				this.inputRemaining -= 2;

				this.state = 1;
				break;
			case 1:
			case 2:
				if (this.inputRemaining < 2) {
					return this.inputRemaining;
				}

				// Stops when a marker changes state, sets skipBytes or lacks input, so the outer
				// loop can apply the skip or return.
				stateLoop: while ((this.inputRemaining >= 2) && (result == 0)
						&& (this.skipBytes == 0)
						&& ((this.state == 1) || (this.state == 2))) {
					int b = (this.input[this.inputPos] & 0xff);

					// Bytes between markers are discarded one at a time.
					if (b != 0xff) {
						this.inputPos += 1;

						this.inputRemaining -= 1;

						continue;
					}

					int marker = (this.input[(this.inputPos + 1)] & 0xff);

					switch (marker) {
					// Steps only one byte, so 0xFF00 discards the zero on the next pass and 0xFFFF
					// lets the second 0xFF start a marker.
					case 0:
					case 0xff:
						this.inputPos += 1;

						this.inputRemaining -= 1;
						break;
					// Parsed only once the whole segment is buffered, so parsing never resumes
					// halfway through it.
					case 0xda:
						if (this.inputRemaining < 4) {
							return this.inputRemaining;
						}

						this.segmentLength = (this.input[(this.inputPos + 2)] & 0xff) << 8;

						this.segmentLength |= (this.input[(this.inputPos + 3)] & 0xff);

						if (this.inputRemaining < (this.segmentLength + 2)) {
							return this.inputRemaining;
						}

						this.scanComponentCount = (this.input[(this.inputPos + 4)] & 0xff);

						this.inputPos += 5;

						this.inputRemaining -= 5;

						// Removes the two length bytes and the count byte; each component takes
						// two more, and the bytes after the component list are skipped below.
						this.segmentLength -= 3;

						for (int i = 0; i < this.scanComponentCount; i++) {
							int componentId = (this.input[this.inputPos] & 0xff);

							// A component id that is absent from the frame falls back to its
							// position in the scan.
							this.scanComponents[i] = i;

							for (int j = 0; j < this.componentCount; j++) {
								if (componentId == this.componentIds[j]) {
									this.scanComponents[i] = j;

									break;
								}
							}

							int selectors = (this.input[(this.inputPos + 1)] & 0xff);

							this.huffSelectors[this.scanComponents[i] << 1] = selectors >> 4;

							// AC selectors are offset by 4 to match the slots where DHT stores AC
							// tables.
							this.huffSelectors[(this.scanComponents[i] << 1) + 1] = 4 + (selectors & 0xf);

							this.inputPos += 2;

							this.inputRemaining -= 2;

							this.segmentLength -= 2;
						}

						// Every scan starts with empty bits, zero DC predictors and fresh MCU
						// counters before setupScan sizes the first MCU row.
						resetBits();

						this.blockInMcu = 0;

						this.scanComponentIndex = 0;

						this.mcuCounter = 0;

						this.segmentCounter = 0;

						setupScan();

						this.inputPos += this.segmentLength;

						this.inputRemaining -= this.segmentLength;

						this.state = 4;

						break stateLoop;
					// Ten bytes cover the marker, length, precision, height, width and component
					// count; the per-component specs are read later in state 3, which waits for
					// them separately.
					case 0xc0:
					case 0xc1:
						if (this.inputRemaining < 4) {
							return this.inputRemaining;
						}

						this.segmentLength = (this.input[(this.inputPos + 2)] & 0xff) << 8;

						this.segmentLength |= (this.input[(this.inputPos + 3)] & 0xff);

						if (this.inputRemaining < 10) {
							return this.inputRemaining;
						}

						this.inputPos += 4;

						this.inputRemaining -= 4;

						this.segmentLength -= 2;

						// After the marker and length are skipped, inputPos points at the
						// precision byte, so height is at +1..+2 and width at +3..+4.
						this.imageWidth = ((this.input[(this.inputPos + 3)] & 0xFF) << 8 | (this.input[(this.inputPos + 4)] & 0xFF));

						this.imageHeight = ((this.input[(this.inputPos + 1)] & 0xFF) << 8 | (this.input[(this.inputPos + 2)] & 0xFF));

						if (headerOnly) {
							this.state = 0;

							return (this.imageWidth << 16 | this.imageHeight);
						}

						// The scaled size drops the remainder: width 100 and width 101 both give
						// stride 50 with scaleShift 1.
						this.stride = (this.imageWidth >> this.scaleShift);

						this.height = (this.imageHeight >> this.scaleShift);

						this.pixels = new int[this.stride * this.height];

						this.componentCount = (this.input[(this.inputPos + 5)] & 0xff);

						// Default tables for every component until a scan header overrides them:
						// DC table 0 and AC table 4.
						for (int i = 0; i < 3; i++) {
							this.huffSelectors[i << 1] = 0;

							this.huffSelectors[(i << 1) + 1] = 4;
						}

						resetBits();

						this.inputPos += 6;

						this.inputRemaining -= 6;

						this.segmentLength -= 6;

						this.state = 3;
						break;
					// A short segment sets -2 without consuming the marker; the loops end and
					// decode returns inputRemaining, so the segment is parsed again from its
					// marker on the next call.
					case 0xdb: {
						if (this.inputRemaining < 4) {
							result = -2;

							break;
						}

						int avail = (this.input[(this.inputPos + 2)] & 0xff) << 8
								| this.input[(this.inputPos + 3)] & 0xff;

						if (this.inputRemaining < (avail + 2)) {
							result = -2;

							break;
						}

						this.inputPos += 4;

						this.inputRemaining -= 4;

						avail -= 2;

						// A segment may hold several tables; the high nibble of each leading byte
						// selects 8- or 16-bit entries and the low nibble selects the slot.
						while (avail > 0) {
							int precision = this.input[this.inputPos] & 0xf0;

							// 1 when the table holds 16-bit entries
							int wide = (precision | -precision) >>> 31;

							int tableIndex = this.input[this.inputPos] & 0xf;

							this.inputPos += 1;

							this.inputRemaining -= 1;

							avail--;

							// Natural slot i takes the stored entry at zigzag[i], multiplied by
							// quantBase[i].
							this.quantTables[tableIndex] = new int[64];

							if (wide != 0) {
								for (int i = 0; i < 64; i++) {
									int src = zigzag[i];

									this.quantTables[tableIndex][i] = ((this.input[(this.inputPos + (src << 1))] & 0xff) << 8
											| this.input[(this.inputPos + (src << 1) + 1)] & 0xff) * quantBase[i];
								}

								this.inputPos += 128;

								this.inputRemaining -= 128;

								avail -= 128;

								continue;
							}

							for (int i = 0; i < 64; i++) {
								int src = zigzag[i];

								this.quantTables[tableIndex][i] = (this.input[(this.inputPos + src)] & 0xff) * quantBase[i];
							}

							this.inputPos += 64;

							this.inputRemaining -= 64;

							avail -= 64;
						}
						break;
					}
					// Builds canonical Huffman codes from the 16 length counts, then the
					// per-length ranges used by readHuffmanCode and the 8-bit lookup used by
					// decodeHuffman. A short segment follows the same -2 retry rule as DQT.
					case 0xc4: {
						if (this.inputRemaining < 4) {
							result = -2;

							break;
						}

						int avail = this.input[(this.inputPos + 2)] & 255;

						avail = avail << 8 | this.input[(this.inputPos + 3)] & 255;

						if (this.inputRemaining < (avail + 2)) {
							result = -2;

							break;
						}

						avail -= 2;

						this.inputPos += 4;

						this.inputRemaining -= 4;

						while (avail > 0) {
							// AC tables are stored with bit 2 of the index set.
							int tableIndex = (this.input[this.inputPos] & 0xf | (this.input[this.inputPos] & 0x10) >> 2);

							this.inputPos += 1;

							this.inputRemaining -= 1;

							avail--;

							int tableCount = 0;

							short[] codeLengths = new short[16];

							int codeTotal = 0;

							for (int k = 0; k < 16; k++) {
								codeLengths[k] = (short) (this.input[(this.inputPos + k)] & 0xff);

								codeTotal += codeLengths[k];
							}

							// Lists each code's length in order and ends with a 0 sentinel that
							// stops the generation loop.
							int[] sizeTable = new int[codeTotal + 1];

							int[] codeTable = new int[codeTotal];

							for (int k = 0; k < 16; k++) {
								for (int i = 1; i <= codeLengths[k]; i++) {
									sizeTable[tableCount] = (k + 1);

									tableCount++;
								}
							}

							sizeTable[tableCount] = 0;

							int codeIndex = 0;

							int code = 0;

							int size = sizeTable[0];

							// Codes of one length are consecutive, and each step to a longer
							// length appends a zero bit. For example, one 2-bit and two 3-bit
							// codes give sizes 2,3,3 and codes 00, 010 and 011.
							while (sizeTable[codeIndex] != 0) {
								while (sizeTable[codeIndex] == size) {
									codeTable[codeIndex] = code;

									codeIndex++;

									code++;
								}

								if (sizeTable[codeIndex] != 0) {
									while (sizeTable[codeIndex] != size) {
										size++;

										code <<= 1;
									}
								}
							}

							this.huffFirstCode[tableIndex] = new int[16];

							this.huffMaxCode[tableIndex] = new int[16];

							this.huffCodeOffset[tableIndex] = new short[16];

							int valueIndex = 0;

							// With the example above, length 3 gets first code 2, max code 3 and
							// offset 1, while length 1 gets max -1, so any code read so far
							// exceeds it.
							for (int k = 0; k < 16; k++) {
								if (codeLengths[k] == 0) {
									this.huffMaxCode[tableIndex][k] = -1;
								} else {
									this.huffCodeOffset[tableIndex][k] = (short) valueIndex;

									this.huffFirstCode[tableIndex][k] = codeTable[valueIndex];

									valueIndex += codeLengths[k] - 1;

									this.huffMaxCode[tableIndex][k] = codeTable[valueIndex];

									valueIndex++;
								}
							}

							this.inputPos += 16;

							this.inputRemaining -= 16;

							avail -= 16;

							this.huffValues[tableIndex] = new byte[tableCount];

							for (int i = 0; i < tableCount; i++) {
								this.huffValues[tableIndex][i] = this.input[(this.inputPos + i)];
							}

							this.inputPos += tableCount;

							this.inputRemaining -= tableCount;

							avail -= tableCount;

							// Fast lookup for codes up to 8 bits: lengths in the low half, values in the high half.
							this.huffLookup[tableIndex] = new byte[512];

							// Entries left at 9 mark prefixes whose code is longer than 8 bits.
							for (int i = 0; i < 256; i++) {
								this.huffLookup[tableIndex][i] = 9;
							}

							int k = 0;

							// Each code of up to 8 bits fills every 8-bit index that starts with
							// it: a 2-bit code 00 fills indexes 0..63 with length 2 and its value.
							for (int bits = 1; bits <= 8; bits++) {
								for (int i = 0; i < codeLengths[bits - 1]; i++) {
									int prefix = codeTable[k] << (8 - bits);

									for (int fill = 0; fill < (1 << (8 - bits)); fill++) {
										this.huffLookup[tableIndex][(prefix | fill)] = (byte) bits;

										this.huffLookup[tableIndex][256 + (prefix | fill)] = this.huffValues[tableIndex][k];
									}

									k++;
								}
							}
						}
						break;
					}
					// Reads the restart interval in MCUs and skips any segment bytes beyond the
					// four it parses; length 4 leaves skipBytes at 0.
					case 0xdd:
						if (this.inputRemaining < 4) {
							return this.inputRemaining;
						}

						this.skipBytes = (this.input[(this.inputPos + 2)] & 0xff) << 8;

						this.skipBytes |= (this.input[(this.inputPos + 3)] & 0xff);

						if (this.inputRemaining < 6) {
							return this.inputRemaining;
						}

						this.restartInterval = (this.input[(this.inputPos + 4)] & 0xff) << 8;

						this.restartInterval |= (this.input[(this.inputPos + 5)] & 0xff);

						this.mcuCounter = 0;

						this.inputPos += 6;

						this.inputRemaining -= 6;

						this.skipBytes -= 4;
						break;
					// State 6 makes the next pass of decode return 0.
					case 0xd9:
						this.inputPos += 2;

						this.inputRemaining -= 2;

						this.state = 6;
						break;
					// Any other marker is skipped whole; the length counts itself, so length minus
					// 2 bytes follow the four consumed here.
					default:
						if (this.inputRemaining < 4) {
							return this.inputRemaining;
						}

						this.skipBytes = (this.input[(this.inputPos + 2)] & 0xff) << 8;

						this.skipBytes |= (this.input[(this.inputPos + 3)] & 0xff);

						this.inputPos += 4;

						this.inputRemaining -= 4;

						this.skipBytes -= 2;
					}
				}

				break;
			// Waits until every 3-byte component spec is available.
			case 3:
				if (this.inputRemaining < (3 * this.componentCount)) {
					return this.inputRemaining;
				}

				for (int i = 0; i < this.componentCount; i++) {
					this.componentIds[i] = (this.input[this.inputPos] & 0xff);

					int sampling = (this.input[(this.inputPos + 1)] & 0xff);

					int vFactor = sampling & 0xf;

					int hFactor;

					// The sampling byte holds the horizontal factor in its high nibble and the
					// vertical factor in its low nibble; the largest of each sets the MCU size.
					if ((hFactor = sampling >>> 4) > this.maxHFactor) {
						this.maxHFactor = hFactor;
					}

					if (vFactor > this.maxVFactor) {
						this.maxVFactor = vFactor;
					}

					this.hSampling[i] = hFactor;

					this.vSampling[i] = vFactor;

					this.quantIndex[i] = (this.input[(this.inputPos + 2)] & 0xff);

					this.inputPos += 3;

					this.inputRemaining -= 3;

					this.segmentLength -= 3;
				}

				// Spare header bytes are discarded by the skip logic at the top of decode.
				if (this.segmentLength > 0) {
					this.skipBytes = this.segmentLength;
				}

				for (int i = 0; i < this.componentCount; i++) {
					// Component width in samples is rounded up, then counted in whole 8-pixel
					// blocks; at width 100 with maxHFactor 2, h 2 gives 13 blocks and h 1 gives 7.
					this.blocksPerLine[i] = ((this.imageWidth * this.hSampling[i] + this.maxHFactor - 1) / this.maxHFactor + 7) >> 3;

					if (this.scaleShift == 0) {
						// Unscaled planes hold one full MCU row of the component; scaled planes
						// hold a single MCU.
						this.componentPlanes[i] = new byte[64
								* this.blocksPerLine[i] * this.vSampling[i]];
					} else {
						this.componentPlanes[i] = new byte[64 * this.vSampling[i]
								* this.hSampling[i]];
					}
				}

				this.segmentCounter = 0;

				if (this.componentCount > 1) {
					// For example, width 100 with maxHFactor 2 pads to 112, which is seven MCUs
					// across.
					this.paddedWidth = ((this.imageWidth + (8 * this.maxHFactor) - 1) / (8 * this.maxHFactor))
							* 8 * this.maxHFactor;

					this.paddedHeight = ((this.imageHeight + (8 * this.maxVFactor) - 1) / (8 * this.maxVFactor))
							* 8 * this.maxVFactor;
				}

				this.state = 2;
				break;
			case 4: {
				short[] zigzagOut = new short[64];

				// Allocated on first use and kept for later scans.
				if (this.scaleShift != 0) {
					if (this.blockBuffer == null) {
						this.blockBuffer = new int[(this.maxVFactor * this.maxHFactor) << 6];
					}
				}

				do {
					int component = this.scanComponents[this.scanComponentIndex];

					for (int i = 0; i < 64; i++) {
						zigzagOut[i] = 0;
					}

					// Input cursor and bit state saved for the rewind below.
					int avail = this.inputRemaining;

					int bbBits = this.bitBuffer;

					int bbCount = this.bitCount;

					int blockResult;

					// On a short read the input and bit state are rewound so the block is decoded again later.
					blockDecode: {
						int size;

						if ((size = decodeHuffman(this.huffSelectors[component << 1])) < 0) {
							this.inputPos -= (avail - this.inputRemaining);

							this.inputRemaining = avail;

							this.bitBuffer = bbBits;

							this.bitCount = bbCount;

							blockResult = size;

							break blockDecode;
						}

						int bits;

						if ((bits = readBits(size)) < 0) {
							this.inputPos -= (avail - this.inputRemaining);

							this.inputRemaining = avail;

							this.bitBuffer = bbBits;

							this.bitCount = bbCount;

							blockResult = bits;

							break blockDecode;
						}

						// The DC term is read as a size category, then that many bits are
						// sign-extended and added to the component's predictor.
						zigzagOut[0] = (short) (extendSign(size, bits) + this.dcPredictors[component]);

						int acTable = this.huffSelectors[(component << 1) + 1];

						int idx = 1;

						while (idx < 64) {
							int symbol;

							if ((symbol = decodeHuffman(acTable)) < 0) {
								this.inputPos -= (avail - this.inputRemaining);

								this.inputRemaining = avail;

								this.bitBuffer = bbBits;

								this.bitCount = bbCount;

								blockResult = symbol;

								break blockDecode;
							}

							// The low nibble is the bit size of the next nonzero coefficient and
							// the high nibble is the count of zeros before it.
							int j = symbol & 0xf;

							int k = symbol >> 4;

							if (j != 0) {
								int value;

								if ((value = readBits(j)) < 0) {
									this.inputPos -= (avail - this.inputRemaining);

									this.inputRemaining = avail;

									this.bitBuffer = bbBits;

									this.bitCount = bbCount;

									blockResult = value;

									break blockDecode;
								}

								idx += k;

								// A run that would pass the end writes into the last slot instead
								// of past the array.
								if (idx >= 64) {
									idx = 63;
								}

								zigzagOut[idx] = (short) extendSign(j, value);

								idx++;

								continue;
							}

							// A zero-size symbol other than run 15 ends the block; run 15 skips
							// sixteen zero coefficients.
							if (k != 15) {
								break;
							}

							idx += k;

							idx++;
						}

						// The predictor changes only after the whole block decodes, so a rewind
						// leaves it consistent.
						this.dcPredictors[component] = zigzagOut[0];

						blockResult = 0;
					}

					if (blockResult != 0) {
						result = blockResult;

						continue decodeLoop;
					}

					// blocksAcross and blocksDown here hold the MCU index and the block's position
					// inside the MCU. For 2x2 luma and counter 5 this gives MCU 1 and position 1,
					// so xStart is 3 and the block row is 0.
					int blocksAcross = this.blockCounters[component]
							/ (this.vSampling[component] * this.hSampling[component]);

					int blocksDown = this.blockCounters[component]
							% (this.vSampling[component] * this.hSampling[component]);

					int xStart = this.hSampling[component]
							* blocksAcross
							+ blocksDown
							% this.hSampling[component];

					// Blocks past the component's right edge are still decoded to advance the bit
					// stream, but they are not stored.
					if (xStart < this.blocksPerLine[component]) {
						if (this.scaleShift == 0) {
							// The offset is xStart * 8 plus block row * blocksPerLine * 64, since
							// a plane row is blocksPerLine * 8 bytes; the example above lands at
							// byte 24.
							int outOffset = xStart + (blocksDown / this.hSampling[component] * this.blocksPerLine[component] << 3) << 3;

							idctBlock(component, zigzagOut,
									this.componentPlanes[component],
									outOffset,
									this.blocksPerLine[component] << 3);
						} else {
							// Within the one-MCU plane, whose rows are hSampling * 8 wide, block
							// row 1 of a 2-wide MCU starts at 128 and the right column adds 8.
							int outOffset = (blocksDown / this.hSampling[component] * (this.hSampling[component] << 6) + ((blocksDown % this.hSampling[component]) << 3));

							idctBlock(component, zigzagOut,
									this.componentPlanes[component],
									outOffset,
									this.hSampling[component] << 3);
						}

					}

					this.blockCounters[component] += 1;

					this.blocksLeft -= 1;

					// A multiple of blocksPerMcu left means an MCU has just completed; in scaled
					// mode it is converted and copied out at once.
					if ((this.blocksLeft % this.blocksPerMcu == 0)
							&& (this.scaleShift != 0)) {
						convertColor(true);

						// Reuses these locals for the pixel x and y of the MCU's top-left corner,
						// then scales them.
						blocksAcross = this.pendingOffset % this.imageWidth;

						blocksDown = this.pendingOffset / this.imageWidth;

						xStart = blocksAcross >> this.scaleShift;

						blocksDown >>= this.scaleShift;

						int outPos = blocksDown * this.stride + xStart;

						int inPos = 0;

						// Copies every 2^scaleShift-th pixel of every 2^scaleShift-th blockBuffer
						// row and drops rows past the output height; nothing is copied when no row
						// set pendingOffset.
						for (int row = 0; (this.pendingOffset != -1) && (row < (this.maxVFactor << 3) >> this.scaleShift)
								&& (row + blocksDown < this.height); row++) {
							for (int col = 0; col < this.regionWidth >> this.scaleShift; col++) {
								this.pixels[(outPos + col)] = this.blockBuffer[(inPos + (col << this.scaleShift))];
							}

							outPos += this.stride;

							inPos += (this.maxHFactor << 3) << this.scaleShift;
						}

						this.pendingOffset = -1;
					}

					// At the end of an MCU row, unscaled mode converts the whole row; after the
					// last row the scan ends and decoding returns to marker search.
					if (this.blocksLeft == 0) {
						if (this.scaleShift == 0) {
							convertColor(false);
						}

						this.segmentCounter += 1;

						// Multi-component scans count padded MCU rows, while a single-component
						// scan counts that component's block rows.
						if ((this.scanComponentCount > 1 && this.segmentCounter >= this.paddedHeight
								/ (8 * this.maxVFactor))
								|| (this.scanComponentCount == 1 && this.segmentCounter >= ((this.vSampling[component]
										* this.imageHeight + this.maxVFactor - 1) / this.maxVFactor + 7) >> 3)) {
							this.state = 2;

							result = 0;

							continue decodeLoop;
						}

						this.setupScan();
					}

					// A single-component scan advances by block; an interleaved scan stays on a
					// component for its hSampling * vSampling blocks, and wrapping past the last
					// component counts one MCU.
					this.blockInMcu += 1;

					if ((this.blockInMcu >= this.vSampling[component]
							* this.hSampling[component])
							|| (this.scanComponentCount == 1)) {
						this.blockInMcu = 0;

						this.scanComponentIndex += 1;

						if (this.scanComponentIndex >= this.scanComponentCount) {
							this.scanComponentIndex = 0;

							this.mcuCounter += 1;
						}
					}
				} while ((this.mcuCounter != this.restartInterval)
						|| (this.restartInterval <= 0));

				// Reached only when restartInterval is positive and that many MCUs are done; the
				// bit state and DC prediction start over for the next interval.
				this.mcuCounter = 0;

				resetBits();

				this.state = 5;

				result = 0;

				break;
			}
			case 5:
				// Scans forward to the next real marker. RST0..RST7 (208..215) resume block
				// decoding after the marker, and any other marker returns to marker parsing
				// without being consumed.
				while (this.state == 5) {
					if (this.inputRemaining < 2) {
						return this.inputRemaining;
					}

					if (((this.input[this.inputPos] & 0xff) == 255)
							&& (this.input[(this.inputPos + 1)] != 0)) {
						if (((this.input[(this.inputPos + 1)] & 0xff) < 208)
								|| ((this.input[(this.inputPos + 1)] & 0xff) > 215)) {
							this.state = 2;

							break;
						}

						this.state = 4;

						this.inputPos += 2;

						this.inputRemaining -= 2;
					} else {
						this.inputPos += 1;

						this.inputRemaining -= 1;
					}
				}

				break;
			case 6:
				return 0;
			}

		}

		if (result == -2) {
			return this.inputRemaining;
		}

		return result;
	}

	/**
	 * Converts luma and chroma planes to 0xRRGGBB for the current MCU row of up to maxVFactor * 8
	 * rows. With buffered false it writes whole image rows into pixels at segmentCounter's
	 * position. With buffered true it writes the MCU just finished into blockBuffer and records
	 * the MCU's image position in pendingOffset. Pixel values are produced only for
	 * three-component images with horizontal factors 2, 1, 1.
	 */
	private void convertColor(boolean buffered) {
		int pixelHeight = this.maxVFactor << 3;

		int outputRow = pixelHeight * this.segmentCounter;

		int[] srcPos = new int[3];

		int[] srcStep = new int[3];

		int[] srcFrac = new int[3];

		int[] srcStepFrac = new int[3];

		if (this.componentCount == 3) {
			srcPos[0] = 0;

			// Vertical step in 11-bit fixed point: chroma factor 1 against a max of 2 gives 1024,
			// so each chroma row serves two output rows.
			srcStep[0] = ((this.vSampling[0] << 11) / this.maxVFactor);

			srcStepFrac[0] = ((this.hSampling[0] << 11) / this.maxHFactor);

			srcPos[1] = 0;

			srcStep[1] = ((this.vSampling[1] << 11) / this.maxVFactor);

			srcStepFrac[1] = ((this.hSampling[1] << 11) / this.maxHFactor);

			srcPos[2] = 0;

			srcStep[2] = ((this.vSampling[2] << 11) / this.maxVFactor);

			srcStepFrac[2] = ((this.hSampling[2] << 11) / this.maxHFactor);
		}

		if (!buffered) {
			this.regionWidth = this.imageWidth;
		} else {
			// The last MCU of a row covers only the leftover width: width 100 with maxHFactor 2
			// gives 100 % 16 = 4 pixels, and an exact multiple falls back to the full 16.
			this.regionWidth = (this.blocksLeft == 0) ? this.imageWidth
					% (this.maxHFactor << 3) : this.maxHFactor << 3;

			if (this.regionWidth == 0) {
				this.regionWidth = this.maxHFactor << 3;
			}
		}

		int[] outputArray = buffered ? this.blockBuffer : this.pixels;

		for (int row = 0; row < pixelHeight; row++) {
			if ((outputRow + row >= this.imageHeight)
					|| (this.componentCount != 3)) {
				continue;
			}

			int outputIndex = (outputRow + row) * this.imageWidth;

			if (buffered) {
				// Pixel x of the current MCU, counted back from the even-rounded luma block count
				// using the MCUs still left; with 13 luma blocks, the last MCU (blocksLeft 0)
				// gives 112 - 16 = 96.
				int paddingSlack = ((this.blocksPerLine[0] + 1 & 0xfffffffe) << 3)
						- ((this.blocksLeft / this.blocksPerMcu + 1)
								* this.maxHFactor << 3);

				outputIndex += paddingSlack;

				// Only the first converted row sets it, so it names the MCU's top-left pixel.
				if (this.pendingOffset == -1) {
					this.pendingOffset = outputIndex;
				}

				outputIndex = 0;

				outputIndex += row * this.maxHFactor << 3;
			}

			// Plane rows are blocksPerLine * 8 bytes in full planes and hSampling * 8 bytes in
			// one-MCU planes; the row index comes from the fixed-point position.
			int y0 = (srcPos[0] >> 11) * ((buffered ? this.hSampling
					: this.blocksPerLine)[0] << 3);

			srcPos[0] += srcStep[0];

			srcFrac[0] = 0;

			int cb = (srcPos[1] >> 11) * ((buffered ? this.hSampling
					: this.blocksPerLine)[1] << 3);

			srcPos[1] += srcStep[1];

			srcFrac[1] = 0;

			int cr = (srcPos[2] >> 11) * ((buffered ? this.hSampling
					: this.blocksPerLine)[2] << 3);

			srcPos[2] += srcStep[2];

			srcFrac[2] = 0;

			// Only 2x1 horizontally subsampled chroma is converted.
			if (!(this.hSampling[0] == 2 && this.hSampling[1] == 1 && this.hSampling[2] == 1)) {
				continue;
			}

			// Each chroma sample serves two luma pixels; green subtracts a rounded 11-bit
			// fixed-point mix of centred Cb and Cr.
			for (int i = 0; i < this.regionWidth >> 1; i++) {
				int y = this.componentPlanes[0][(y0 + (i << 1))] & 0xff;

				int cbVal = this.componentPlanes[1][(cb + i)] & 0xff;

				int crVal = this.componentPlanes[2][(cr + i)] & 0xff;

				short rOffset = crToRed[crVal];

				short bOffset = cbToBlue[cbVal];

				cbVal -= 128;

				crVal -= 128;

				int gOffset = (705 * cbVal + 1463 * crVal + 1024 >> 11);

				int r = clampTable[(y + rOffset + 256)];

				int g = clampTable[(y - gOffset + 256)];

				int b = clampTable[(y + bOffset + 256)];

				outputArray[(outputIndex++)] = (r << 16 | g << 8 | b);

				y = this.componentPlanes[0][(y0 + (i << 1) + 1)] & 0xff;

				r = clampTable[(y + rOffset + 256)];

				g = clampTable[(y - gOffset + 256)];

				b = clampTable[(y + bOffset + 256)];

				outputArray[(outputIndex++)] = (r << 16 | g << 8 | b);
			}

			// An odd image width leaves one pixel after the pairs; it is filled from the last luma
			// sample and its chroma pair once the MCU row is complete.
			if (((this.imageWidth & 0x1) != 0) && (this.blocksLeft == 0)) {
				int xlim = buffered ? 8 * this.maxHFactor : this.imageWidth;

				int y = this.componentPlanes[0][(y0 + xlim - 1)] & 0xff;

				int cbVal = this.componentPlanes[1][(cb + (xlim - 1 >> 1))] & 0xff;

				int crVal = this.componentPlanes[2][(cr + (xlim - 1 >> 1))] & 0xff;

				int b = clampTable[(y + cbToBlue[cbVal] + 256)];

				cbVal -= 128;

				crVal -= 128;

				int g = clampTable[(y - (705 * cbVal + 1463 * crVal + 1024 >> 11) + 256)];

				// crVal was already centred, so 128 is added back to index crToRed.
				int r = clampTable[(y + crToRed[crVal + 128] + 256)];

				outputArray[outputIndex] = (r << 16 | g << 8 | b);
			}
		}
	}

	/**
	 * Clears DC prediction and discards buffered bits; called at each frame header, scan start and
	 * restart.
	 */
	private void resetBits() {
		for (int i = 0; i < 3; i++) {
			this.dcPredictors[i] = 0;
		}

		this.bitBuffer = 0;

		this.bitCount = 0;
	}

	/**
	 * Returns the next count bits as an unsigned value from the top of bitBuffer, or -2 when input
	 * runs out or stops at a marker, leaving the buffer as it is. A count of 0 returns 0 without
	 * reading.
	 */
	private int readBits(int count) {
		if (count == 0) {
			return 0;
		}

		if (this.bitCount < count) {
			fillBits();

			if (this.bitCount < count) {
				return -2;
			}
		}

		int result = this.bitBuffer >>> (32 - count);

		this.bitBuffer <<= count;

		this.bitCount -= count;

		return result;
	}

	/**
	 * The fast path peeks at the top 8 bits and, when the lookup gives a length of at most 8,
	 * consumes that many bits and returns the stored symbol. With fewer than 8 bits available it
	 * decodes bit by bit from length 1; a 9 in the lookup resumes decoding at length 9.
	 */
	private int decodeHuffman(int table) {
		if (this.bitCount < 8) {
			fillBits();

			if (this.bitCount < 8) {
				return readHuffmanCode(table, 1);
			}
		}

		int lookupIndex = this.bitBuffer >>> 24;

		byte codeLength;

		if ((codeLength = this.huffLookup[table][lookupIndex]) <= 8) {
			this.bitBuffer <<= codeLength;

			this.bitCount -= codeLength;

			return this.huffLookup[table][(256 + lookupIndex)] & 0xff;
		}

		return readHuffmanCode(table, 9);
	}

	/**
	 * Reads minBits at once, then one more bit while the code exceeds the largest code of its
	 * length. The value index is the length's offset plus the distance from its first code. On
	 * short input it passes on readBits' -2 after consuming bits, and decode's block-level rewind
	 * restores them.
	 */
	private int readHuffmanCode(int table, int minBits) {
		int bitsNeeded = minBits - 1;

		int code;

		if ((code = readBits(minBits)) < 0) {
			return code;
		}

		while ((bitsNeeded < 16) && (code > this.huffMaxCode[table][bitsNeeded])) {
			int bit;

			if ((bit = readBits(1)) < 0) {
				return bit;
			}

			bitsNeeded++;

			code = code << 1 | bit;
		}

		int offset = this.huffCodeOffset[table][bitsNeeded]
				+ (code - this.huffFirstCode[table][bitsNeeded]);

		return this.huffValues[table][offset] & 0xff;
	}

	/**
	 * Turns a size-category value into a signed coefficient, treating values below 2^(bits-1) as
	 * negative: with bits 3, 2 becomes -5 and 5 stays 5. For bits 0 the shift by -1 yields
	 * Integer.MIN_VALUE, so 0 is returned unchanged.
	 */
	private static int extendSign(int bits, int value) {
		return value < 1 << (bits - 1) ? value + (-1 << bits) + 1 : value;
	}

	/**
	 * Sizes the next MCU row. A single-component scan counts that component's block columns, and
	 * an interleaved scan counts every component's blocks per MCU times the MCUs across; for
	 * 2x2/1x1/1x1 sampling at width 100 that is 6 * 7 = 42. It also zeroes the block counters of
	 * the scan's components.
	 */
	private void setupScan() {
		if (this.scanComponentCount == 1) {
			int component = this.scanComponents[this.scanComponentIndex];

			this.blocksLeft = (((this.hSampling[component] * this.imageWidth
					+ this.maxHFactor - 1) / this.maxHFactor + 7) >> 3);

			this.blocksPerMcu = this.vSampling[component] * this.hSampling[component];

			this.blockCounters[this.scanComponents[this.scanComponentIndex]] = 0;
		} else {
			this.blocksLeft = 0;

			for (int i = 0; i < this.scanComponentCount; i++) {
				this.blocksLeft += this.vSampling[this.scanComponents[i]]
						* this.hSampling[this.scanComponents[i]];

				this.blockCounters[this.scanComponents[i]] = 0;
			}

			this.blocksPerMcu = this.blocksLeft;

			this.blocksLeft *= (this.paddedWidth / (8 * this.maxHFactor));
		}
	}

	/**
	 * Loads bytes below the valid bits until more than 24 bits are held or input ends. A 0xFF
	 * followed by 0x00 yields 0xFF and skips the zero. A 0xFF followed by anything else, or at the
	 * very end of input, stops loading so the parser still sees the marker.
	 */
	private void fillBits() {
		while ((this.bitCount <= 24) && (this.inputRemaining > 0)) {
			int b;

			if ((b = this.input[this.inputPos] & 0xff) == 255) {
				if ((this.inputRemaining < 2)
						|| (this.input[(this.inputPos + 1)] != 0)) {
					return;
				}

				this.inputPos += 1;

				this.inputRemaining -= 1;
			}

			this.inputPos += 1;

			this.inputRemaining -= 1;

			this.bitBuffer |= b << 24 - this.bitCount;

			this.bitCount += 8;
		}
	}

	/**
	 * Multiplies by b as an 8-bit fixed-point constant after dropping a's low 8 bits, so
	 * mulFixed(x, 256) is x with those bits cleared.
	 */
	private static int mulFixed(int a, int b) {
		return (a >> 8) * b;
	}

	/**
	 * Dequantizes a scan-ordered block and runs a separable 8x8 inverse transform, columns into
	 * workspace and then rows into out. It writes eight bytes per row at outPos, advancing outPos
	 * by stride after each row. Columns or rows whose only nonzero term is the first are filled
	 * with that one value.
	 */
	private void idctBlock(int component, short[] coefficients, byte[] out,
			int outPos, int stride) {
		int[] workspace = new int[64];

		for (int col = 0; col < 8; col++) {
			if ((coefficients[zigzag[(col + 8)]] == 0)
					&& (coefficients[zigzag[(col + 16)]] == 0)
					&& (coefficients[zigzag[(col + 24)]] == 0)
					&& (coefficients[zigzag[(col + 32)]] == 0)
					&& (coefficients[zigzag[(col + 40)]] == 0)
					&& (coefficients[zigzag[(col + 48)]] == 0)
					&& (coefficients[zigzag[(col + 56)]] == 0)) {
				// With every later term of the column zero, the column output is the dequantized
				// first term repeated.
				int dc = coefficients[zigzag[col]]
						* this.quantTables[this.quantIndex[component]][col];

				workspace[col] = dc;

				workspace[(col + 8)] = dc;

				workspace[(col + 16)] = dc;

				workspace[(col + 24)] = dc;

				workspace[(col + 32)] = dc;

				workspace[(col + 40)] = dc;

				workspace[(col + 48)] = dc;

				workspace[(col + 56)] = dc;
			} else {
				workspace[col] = (coefficients[zigzag[col]] * this.quantTables[this.quantIndex[component]][col]);

				workspace[(col + 8)] = (coefficients[zigzag[(col + 8)]] * this.quantTables[this.quantIndex[component]][(col + 8)]);

				workspace[(col + 16)] = (coefficients[zigzag[(col + 16)]] * this.quantTables[this.quantIndex[component]][(col + 16)]);

				workspace[(col + 24)] = (coefficients[zigzag[(col + 24)]] * this.quantTables[this.quantIndex[component]][(col + 24)]);

				workspace[(col + 32)] = (coefficients[zigzag[(col + 32)]] * this.quantTables[this.quantIndex[component]][(col + 32)]);

				workspace[(col + 40)] = (coefficients[zigzag[(col + 40)]] * this.quantTables[this.quantIndex[component]][(col + 40)]);

				workspace[(col + 48)] = (coefficients[zigzag[(col + 48)]] * this.quantTables[this.quantIndex[component]][(col + 48)]);

				workspace[(col + 56)] = (coefficients[zigzag[(col + 56)]] * this.quantTables[this.quantIndex[component]][(col + 56)]);

				int t0 = workspace[col];

				int t1 = workspace[(col + 32)];

				int t2 = workspace[(col + 16)] - workspace[(col + 48)];

				int t3 = workspace[(col + 16)] + workspace[(col + 48)];

				int t4 = t0 - t1;

				int t5 = mulFixed(t2, 362) - t3;

				int t6 = t4 - t5;

				int t7 = t4 + t5;

				int t8 = t0 + t1;

				int t9 = t8 - t3;

				int ta = t8 + t3;

				t3 = workspace[(col + 40)] - workspace[(col + 24)];

				t2 = workspace[(col + 8)] + workspace[(col + 56)];

				t1 = workspace[(col + 24)] + workspace[(col + 40)];

				t0 = t2 + t1;

				int tb = mulFixed(t2 - t1, 362);

				t4 = workspace[(col + 8)] - workspace[(col + 56)];

				t5 = mulFixed(t3 + t4, 196);

				int tc = mulFixed(-t3, 277) - t5;

				int td = mulFixed(t4, 669) - t5 - t0;

				t5 = td - tb;

				int te = tc - t5;

				workspace[col] = (ta + t0);

				workspace[(col + 8)] = (t7 + td);

				workspace[(col + 16)] = (t6 - t5);

				workspace[(col + 24)] = (t9 - te);

				workspace[(col + 32)] = (t9 + te);

				workspace[(col + 40)] = (t6 + t5);

				workspace[(col + 48)] = (t7 - td);

				workspace[(col + 56)] = (ta - t0);
			}
		}

		for (int row = 0; row < 64; row += 8) {
			if ((workspace[(row + 1)] == 0) && (workspace[(row + 2)] == 0)
					&& (workspace[(row + 3)] == 0) && (workspace[(row + 4)] == 0)
					&& (workspace[(row + 5)] == 0) && (workspace[(row + 6)] == 0)
					&& (workspace[(row + 7)] == 0)) {
				// Descales by 2048 with rounding, adds 128 and applies clampTable's 256 offset; a
				// workspace value of 4096 gives index 2 + 128 + 256 = 386.
				int value = clampTable[((workspace[row] + 1024 >> 11) + 128 + 256)];

				out[(outPos + 0)] = (byte) value;

				out[(outPos + 1)] = (byte) value;

				out[(outPos + 2)] = (byte) value;

				out[(outPos + 3)] = (byte) value;

				out[(outPos + 4)] = (byte) value;

				out[(outPos + 5)] = (byte) value;

				out[(outPos + 6)] = (byte) value;

				out[(outPos + 7)] = (byte) value;
			} else {
				int t0 = workspace[row];

				int t1 = workspace[(row + 4)];

				int t2 = workspace[(row + 2)] - workspace[(row + 6)];

				int t3 = workspace[(row + 2)] + workspace[(row + 6)];

				int t4 = t0 - t1;

				int t5 = mulFixed(t2, 362) - t3;

				int t6 = t4 - t5;

				int t7 = t4 + t5;

				int t8 = t0 + t1;

				int t9 = t8 - t3;

				int ta = t8 + t3;

				t3 = workspace[(row + 5)] - workspace[(row + 3)];

				t2 = workspace[(row + 1)] + workspace[(row + 7)];

				t1 = workspace[(row + 3)] + workspace[(row + 5)];

				t0 = t2 + t1;

				int tb = mulFixed(t2 - t1, 362);

				t4 = workspace[(row + 1)] - workspace[(row + 7)];

				t5 = mulFixed(t3 + t4, 196);

				int tc = mulFixed(-t3, 277) - t5;

				int td = mulFixed(t4, 669) - t5 - t0;

				t5 = td - tb;

				int te = tc - t5;

				out[(outPos + 0)] = (byte) clampTable[((ta + t0 + 1024 >> 11)
						+ 128 + 256)];

				out[(outPos + 1)] = (byte) clampTable[((t7 + td + 1024 >> 11)
						+ 128 + 256)];

				out[(outPos + 2)] = (byte) clampTable[((t6 - t5 + 1024 >> 11)
						+ 128 + 256)];

				out[(outPos + 3)] = (byte) clampTable[((t9 - te + 1024 >> 11)
						+ 128 + 256)];

				out[(outPos + 4)] = (byte) clampTable[((t9 + te + 1024 >> 11)
						+ 128 + 256)];

				out[(outPos + 5)] = (byte) clampTable[((t6 + t5 + 1024 >> 11)
						+ 128 + 256)];

				out[(outPos + 6)] = (byte) clampTable[((t7 - td + 1024 >> 11)
						+ 128 + 256)];

				out[(outPos + 7)] = (byte) clampTable[((ta - t0 + 1024 >> 11)
						+ 128 + 256)];
			}

			outPos += stride;
		}
	}
}
