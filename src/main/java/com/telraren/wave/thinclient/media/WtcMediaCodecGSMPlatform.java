package com.telraren.wave.thinclient.media;

import com.telraren.wave.thinclient.logging.WtcLog;

/**
 * GSM 06.10 through GSMCodec: 8000 Hz, 20 ms frames of 160 samples (320 bytes decoded, 33 bytes
 * encoded).
 */
public class WtcMediaCodecGSMPlatform extends WtcMediaCodec {

	private static final String TAG = WtcLog.TAG(WtcMediaCodecGSMPlatform.class);

	/** Loads and initializes the native codec on construction. */
	private final GSMCodec mCodec = new GSMCodec();

	@Override
	public String getName() { return TAG; }

	@Override
	protected boolean initialize() {
		return mCodec.initialize();
	}

	/**
	 * GSMCodec's state is static and shared by every instance (WtcClient and the device factory
	 * each make one), so closing it here would silence the others; it stays open.
	 */
	@Override
	public void close() {
	}

	@Override
	public int getSampleRate() {
		return 8000;
	}

	@Override
	public int getMillisecondsPerFrame() {
		return 20;
	}

	@Override
	public int getBytesPerFrame() {
		// 8000 Hz * 20 ms = 160 samples of 2 bytes, which is 320.
		return 320;
	}

	@Override
	public int decode(byte[] bufferEncoded, int lengthEncoded, short[] bufferUnencoded) {
		return mCodec.decode(bufferEncoded, lengthEncoded, bufferUnencoded);
	}

	@Override
	public int encode(short[] bufferUnencoded, int offsetUnencoded, int lengthUnencoded, byte[] bufferEncoded) {
		return mCodec.encode(bufferUnencoded, offsetUnencoded, lengthUnencoded, bufferEncoded);
	}
}
