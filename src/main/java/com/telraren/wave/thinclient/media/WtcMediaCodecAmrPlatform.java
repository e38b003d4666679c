/*
 * A raw-copy codec with its own name, taken from its log tag; every setting repeats
 * WtcMediaCodecRawCopy, and decode and encode are inherited.
 */
package com.telraren.wave.thinclient.media;

import com.telraren.wave.thinclient.logging.WtcLog;

public class WtcMediaCodecAmrPlatform extends WtcMediaCodecRawCopy {

	private static final String TAG = WtcLog.TAG(WtcMediaCodecAmrPlatform.class);

	@Override
	public String getName() { return TAG; }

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
		// 160 samples per 20 ms at 8000 Hz, two bytes each, give 320.
		return 320;
	}

	@Override
	protected boolean initialize() {
		return true;
	}

	@Override
	public void close() {
	}
}
