/*
 * Converts between 16-bit signed samples and little-endian byte pairs with no compression,
 * reporting 8000 Hz and 20 ms frames of 320 bytes; decode and encode are inverses.
 */
package com.telraren.wave.thinclient.media;

@SuppressWarnings("unused")
public class WtcMediaCodecRawCopy extends WtcMediaCodec {

	private static final String LIB_NAME = "RawCopy";

	@Override
	public String getName() { return LIB_NAME; }

	@Override
	public int getSampleRate() {
		return 8000;
	}

	@Override
	public int getMillisecondsPerFrame() {
		return 20;
	}

	@Override
	public int getByteCountForDuration(int durationMs, int minBuffSize) {
		// split the minimum buffer into halves
		return minBuffSize/2;
	}

	@Override
	public int getBytesPerFrame() {
		return 320;
	}

	@Override
	protected boolean initialize() {
		return true;
	}

	@Override
	public void close() {
	}

	@Override
	public int decode(byte[] bufferEncoded, int lengthEncoded, short[] bufferUnencoded) {
		int result = 0;
		// Expects an even lengthEncoded; masking the low byte stops sign extension while the
		// signed high byte carries the sign, so bytes 0x34, 0xFF give -204.
		for (int i = 0; i < lengthEncoded; i+= 2)
			bufferUnencoded[result++] = (short)((0xFF & bufferEncoded[i]) | (bufferEncoded[i+1] << 8));
		return result;
	}

	@Override
	public int encode(short[] bufferUnencoded, int offsetUnencoded, int lengthUnencoded, byte[] bufferEncoded) {

		int result = 0;

		// 16-bit little-endian samples
		int offsetAndLengthUnencoded = offsetUnencoded + lengthUnencoded;
		// Writes from index 0 of bufferEncoded, two bytes per sample, so 160 samples need 320
		// bytes.
		for (int i = offsetUnencoded; i < offsetAndLengthUnencoded; ++i) {
			bufferEncoded[result++] = (byte)(bufferUnencoded[i] & 0xff);		  			// low byte (little-endian)
			bufferEncoded[result++] = (byte)((bufferUnencoded[i] >> 8) & 0xff);		// high byte (little-endian)
		}

		return result;
	}
}
