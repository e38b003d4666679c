package com.telraren.wave.thinclient.media;

import com.telraren.wave.thinclient.logging.WtcLog;

/**
 * <p>This class is basically a wrapper around native codec libraries. It is meant to abstract the use of different codec's.</p>
 */
public abstract class Codec {
	private static final String TAG = WtcLog.TAG(Codec.class);

	/**
	 * Shared by all subclasses. Once any library loads, later calls return true for every name
	 * without loading it.
	 */
	private static boolean isLoaded = false;

	protected static boolean loadLibrary(String libPath)
	{
		if (!isLoaded)
		{
			try
			{
				System.loadLibrary(libPath);
				WtcLog.info(TAG, libPath + " lib loaded");
				isLoaded = true;
			}
			catch (UnsatisfiedLinkError ex)
			{
				WtcLog.error(TAG, "EXCEPTION: Could not load " + libPath + " lib", ex);
			}
		}
		else {
			WtcLog.warn(TAG, libPath + " lib already loaded");
		}

		return isLoaded;
	}

	public abstract String getName();
}
