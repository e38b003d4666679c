package com.telraren.wave.thinclient.media;

/** Decodes (media -> audio) and encodes (audio -> media) using the specified codec. */
@SuppressWarnings("unused")
public abstract class WtcMediaCodec {

	/** Gets the name of the codec */
	public abstract String getName();

	/** Initializes the codec.
	 * @return False if the codec could not be initialized */
	protected abstract boolean initialize();

	/** Cleans up. */
	public abstract void close();

	/** Gets the sample rate supported by the codec, in Hz. */
	public abstract int getSampleRate();

	/** Gets the number of milliseconds per encoded frame. */
	public abstract int getMillisecondsPerFrame();

	/** Calculates the number of bytes to allot for the specified duration (milliseconds).
	 * @param durationMs Duration in milliseconds.
	 * @param minBuffSize The minimum number of bytes that can be queued in the media player.
	 */
	public int getByteCountForDuration(int durationMs, int minBuffSize) {
		int bytesPerFrame = getBytesPerFrame();
		// Partial frames are truncated. With 20 ms frames of 320 bytes, 110 ms gives 5 frames,
		// which is 1600 bytes. Both per-frame values must be positive or this divides by zero.
		int byteCount = durationMs/getMillisecondsPerFrame()*bytesPerFrame;

		// If the byteCount is less than half of the min buffer size, use the min buffer size rounded up to a whole number of frames.
		if (byteCount < minBuffSize/2)
			byteCount = (minBuffSize/bytesPerFrame*bytesPerFrame) + (minBuffSize%bytesPerFrame > 0 ? bytesPerFrame : 0);

		// Example with minBuffSize 4000: 1600 < 2000, so 4000/320*320 = 3840, and the remainder
		// 160 adds one frame, giving 4160.
		return byteCount;
	}

	/** Gets the number of bytes for one frame decoded by this codec. */
	public abstract int getBytesPerFrame();

	/** Decodes the specified buffer. Returns the number of uncoded elements stored in the output buffer.
	 * @param bufferEncoded The data to decode, up to {lengthEncoded} elements are processed.
	 * @param lengthEncoded The number of elements to decode.
	 * @param bufferUnencoded The buffer to receive unencoded data. Valid data, up to the returned number of elements, are stored in this buffer.
	 * @return The number of unencoded shorts that were decoded.
	 */
	public abstract int decode(byte[] bufferEncoded, int lengthEncoded, short[] bufferUnencoded);

	/** Encodes the specified buffer. Returns the number of encoded bytes stored in the output buffer. */
	public abstract int encode(short[] bufferUnencoded, int offsetUnencoded, int lengthUnencoded, byte[] bufferEncoded);
}
