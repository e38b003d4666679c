/*
 * Reuses WtcMediaCodecRawCopy unchanged, except that its reported name is its log tag.
 */
package com.telraren.wave.thinclient.media;

import com.telraren.wave.thinclient.logging.WtcLog;

public class WtcMediaCodecPcmPlatform extends WtcMediaCodecRawCopy {

	private static final String TAG = WtcLog.TAG(WtcMediaCodecPcmPlatform.class);

	@Override
	public String getName() { return TAG; }
}
