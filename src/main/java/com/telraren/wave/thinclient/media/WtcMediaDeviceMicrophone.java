package com.telraren.wave.thinclient.media;

/** Captures microphone input and notifies subscribers of encoded audio buffers */
public abstract class WtcMediaDeviceMicrophone {

	// statics
	private static long sBytesCapturedLifetime = 0;
	/**
	 * Counters are static, so they total bytes across all microphone instances.
	 */
	private static long sBytesEncodedLifetime = 0;
	public static long getBytesCapturedLifetime() { return sBytesCapturedLifetime; }
	public static long getBytesEncodedLifetime() { return sBytesEncodedLifetime; }


	/**
	 * Whoever handles these callbacks must run the Runnable. When no listener is set, the Runnable
	 * runs directly.
	 */
	public interface IWtcMediaMicrophoneStateListener {

		/** Called once after the microphone opens.
		 * @param runAfterOpened Pass to Runnable.run after finishing work to restore state after this callback.
		 */
		void onMicrophoneOpened(Runnable runAfterOpened);

		/** Called once after the microphone closes.
		 * @param unexpectedError If true, the microphone closed due to an unexpected internal audio recorder error.
		 * @param runAfterClosed Pass to Runnable.run after finishing work to restore state after this callback.
		 */
		void onMicrophoneClosed(boolean unexpectedError, Runnable runAfterClosed);
	}

	public interface IWtcMediaMicrophoneBufferListener {
		/** Called when encoded bytes are received from the audio recorder. */
		void onMicrophoneBuffer(byte[] bufferEncoded, int offsetEncoded, int lengthEncoded);
	}

	/**
	 * Buffer delivery uses its own lock so that buffers can be handed out without waiting on
	 * open/close work.
	 */
	protected final Object mSyncState = new Object();
	private IWtcMediaMicrophoneStateListener mListenerState = null;
	protected final Object mSyncBuffer = new Object();
	private IWtcMediaMicrophoneBufferListener mListenerBuffer = null;

	public void setStateListener(IWtcMediaMicrophoneStateListener value) { synchronized(mSyncState) { mListenerState = value; } }
	public void setBufferListener(IWtcMediaMicrophoneBufferListener value) { synchronized(mSyncBuffer) { mListenerBuffer = value; } }

	/** Set the output level for the microphone. */
	abstract public void setLevel(int level);

	/** Get the current microphone level. */
	abstract public int getLevel();

	protected WtcMediaCodec mMediaEncoder;
	/** Pass null to use a WtcMediaCodecRawCopy. */
	public void setMediaEncoder(WtcMediaCodec value) {
		mMediaEncoder = value != null ? value : new WtcMediaCodecRawCopy();
	}
	public WtcMediaCodec getMediaEncoder() { return mMediaEncoder; }

	@SuppressWarnings("unused")
	protected WtcMediaDeviceMicrophone() {
		// Guarantees mMediaEncoder is non-null before a subclass replaces it.
		setMediaEncoder(null);
	}

	/** Returns true if the microphone is open. */
	public abstract boolean isOpen();


	/** Starts the microphone.
	 * @param runAfterOpened Passed to subclass to run after microphone is open and started.
	 * @return Returns true if the microphone is open */
	public boolean open(Runnable runAfterOpened) {
		synchronized(mSyncState) {
			mRunAfterOpened = runAfterOpened;

			// Return true because it was already open
			if (isOpen()) {
				onMicrophoneOpened();
				return true;
			}
			// False tells the subclass it must start the device and later call onMicrophoneOpened.
			return false;
		}
	}

	private Runnable mRunAfterOpened;
	/** Subclasses must call this method after opening the microphone. */
	protected void onMicrophoneOpened() {
		synchronized(mSyncState) {
			if (mListenerState != null)
				mListenerState.onMicrophoneOpened(mRunAfterOpened);
			else if (mRunAfterOpened != null)
				mRunAfterOpened.run();

			// Cleared so a Runnable passed to open runs at most once.
			mRunAfterOpened = null;
		}
	}

	/** Stops the microphone.
	 * @param unexpectedError If true, the microphone closed due to an unexpected internal audio recorder error.
	 * @param runAfterClosed Passed to subclass to run after microphone is closed.
	 * @return Returns true if the microphone is closed */
	public boolean close(boolean unexpectedError, Runnable runAfterClosed) {
		synchronized(mSyncState) {
			mRunAfterClosed = runAfterClosed;

			// Return true because it was already closed
			if (!isOpen()) {
				// True means already closed. False means the subclass must stop the device and
				// later call onMicrophoneClosed.
				onMicrophoneClosed(unexpectedError);
				return true;
			}

			return false;
		}
	}

	private Runnable mRunAfterClosed;
	protected void onMicrophoneClosed(boolean unexpectedError) {
		synchronized(mSyncState) {
			if (mListenerState != null)
				mListenerState.onMicrophoneClosed(unexpectedError, mRunAfterClosed);
			else if (mRunAfterClosed != null)
				mRunAfterClosed.run();

			mRunAfterClosed = null;
		}
	}

	/** Notifies the buffer listener of an encoded buffer. */
	public void onMicrophoneBuffer(byte[] bufferEncoded, int offsetEncoded, int lengthEncoded) {
		synchronized(mSyncBuffer) {
			// Counted even when no buffer listener is set.
			sBytesCapturedLifetime += lengthEncoded;
			if (mListenerBuffer != null)
				mListenerBuffer.onMicrophoneBuffer(bufferEncoded, offsetEncoded, lengthEncoded);
		}
	}

	public int encode(short[] bufferUnencoded, int offsetUnencoded, int lengthUnencoded, byte[] bufferEncoded) {

		// A local copy keeps one codec for the whole call even if setMediaEncoder runs meanwhile.
		WtcMediaCodec encoder = mMediaEncoder;
		int bytesEncoded = encoder.encode(bufferUnencoded, offsetUnencoded, lengthUnencoded, bufferEncoded);

		// Only bytes passing through this method are counted here.
		sBytesEncodedLifetime += bytesEncoded;

		return bytesEncoded;
	}
}
