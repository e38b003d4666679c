/*
 * Wraps the native GSM library behind Codec. The constructor loads the library through
 * Codec.loadLibrary and runs InitLib once. isInitialized is static, so every instance shares one
 * initialized state, and encode and decode return 0 without calling native code while it is false.
 */
package com.telraren.wave.thinclient.media;

import com.telraren.wave.thinclient.logging.WtcLog;

public class GSMCodec extends Codec {
	private static final String LIB_NAME = "GSM";
	private static final String LIB_PATH = "gsmlib";
	private static final String TAG = WtcLog.TAG(GSMCodec.class);
	protected static boolean isInitialized = false;

	private native int InitLib();
	private native int Encode(short[] buffer, int offset, int length, byte[] encodedBuffer, int encodedNumBytes);
	private native int Decode(byte[] encodedBuffer, int encodedNumBytes, short[] buffer, int bufferNumShorts);
	private native int Close();

	
	/**
	 * Constructor
	 */
	public GSMCodec() {
		initialize();
	}

	/**
	 * Required by {@link Codec}.
	 */
	@Override
	public String getName() {
		return LIB_NAME;
	}

	public boolean initialize()
	{
		if (loadLibrary(LIB_PATH))
		{
			if (!isInitialized)
			{
				try
				{
					// Only a return value of 1 counts as success; any other value leaves the codec
					// unusable until initialize succeeds.
					isInitialized = InitLib() == 1;
				}
				catch(Exception ex)
				{
					WtcLog.error(TAG, "EXCEPTION: Could not initialize "+LIB_PATH+" lib", ex);
				}
			}
		}

		return isInitialized;
	}
	
	public void close() {

		// Clearing the shared flag turns off encode and decode for all instances, and lets a later
		// initialize call InitLib again.
		if (isInitialized) {
			Close();
			isInitialized = false;
		}
	}

	public int encode(short[] bufferUnencoded, int offsetInShorts, int sizeInShorts, byte[] bufferEncoded)
	{
		return !isInitialized ? 0 : Encode(bufferUnencoded, offsetInShorts, sizeInShorts, bufferEncoded, bufferEncoded.length);
	}
	
	public int decode(byte[] bufferEncoded, int encodedNumBytes, short[] bufferDecoded)
	{
		return !isInitialized ? 0 : Decode(bufferEncoded, encodedNumBytes, bufferDecoded, bufferDecoded.length);
	}
}
