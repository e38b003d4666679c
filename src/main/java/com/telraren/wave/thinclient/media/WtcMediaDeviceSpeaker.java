package com.telraren.wave.thinclient.media;

import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.util.WtcArrayBlockingQueue;
import com.telraren.wave.thinclient.util.WtcArrayQueue;

/**
 * Base speaker: copies each accepted encoded frame into a pooled buffer, queues it, and decodes it
 * when the playback side asks for samples.
 */
public abstract class WtcMediaDeviceSpeaker {
	private static final String TAG = WtcLog.TAG(WtcMediaDeviceSpeaker.class);
	
	public static final int DEFAULT_AUTO_CLOSE_TIMEOUT_MS = 3000;
	
	private int mAutoCloseTimeout = DEFAULT_AUTO_CLOSE_TIMEOUT_MS;
	
	public static interface IWtcMediaSpeakerBufferListener {
		/**
		 * 
		 * @return true if there is enough data in buffer to play stream, false otherwise.
		 */
		boolean onSpeakerBuffer();
	}
	
	public static interface IWtcMediaSpeakerStateListener {
		void onSpeakerOpening();
		void onSpeakerClosed(boolean error);
	}

	private IWtcMediaSpeakerStateListener mListenerState;
	private IWtcMediaSpeakerBufferListener mListenerBuffer;
	
	protected WtcMediaDeviceSpeaker() {
		// Installs the raw-copy codec so mMediaDecoder is never null, even before a subclass sets
		// its own.
		setMediaDecoder(null);
	}


	// To be populated by subclass...
	protected WtcMediaCodec mMediaDecoder;
	public void setMediaDecoder(WtcMediaCodec mediaDecoder) {
		// A null decoder falls back to raw copy rather than leaving the field unset.
		mMediaDecoder = (mediaDecoder != null) ? mediaDecoder : new WtcMediaCodecRawCopy();
	}
	
	public void setStateListener(IWtcMediaSpeakerStateListener listener) {
		mListenerState = listener;
	}
	
	public void setBufferListener(IWtcMediaSpeakerBufferListener listener) {
		mListenerBuffer = listener;
	}
	
	public void maintenance(boolean gc) {
		mQueueEncoded.maintenance();
		mSparePool.maintenance(gc);
	}
	
	public void setAutoCloseTimeout(int ms) {
		mAutoCloseTimeout = ms;
	}
	
	public long getAutoCloseTimeout() {
		return mAutoCloseTimeout;
	}
	
	public boolean checkAutoCloseTimeout(long timeLastWrite) {
		boolean isTimeoutReached;
		// Strict less-than, so exactly the timeout is not yet reached. Example: last write at
		// 10000 ms with a 3000 ms timeout gives true only once the clock passes 13000.
		if (timeLastWrite + mAutoCloseTimeout < System.currentTimeMillis()) {
			WtcLog.warn(TAG, "Speaker inactivity timeout: timeLastWrite > " + mAutoCloseTimeout);
			isTimeoutReached = true;
		} else {
			isTimeoutReached = false;
		}
		return isTimeoutReached;
	}


	public abstract void setVolume(int volume);
	public abstract int getVolume();
	
	/**
	 * If true, the speaker will not be opened and no audio data will be accepted.
	 */
	protected boolean mIgnoreRx = true;
	public boolean isIgnoreRx() {
		return mIgnoreRx;
	}
	
	/**
	 * If true, the speaker will not be opened and no audio data will be accepted.
	 */
	public void setIgnoreRx(boolean ignore) {
		mIgnoreRx = ignore;
	}
	
	/**
	 * 
	 * @return true if the speaker is open; otherwise false.
	 */
	public abstract boolean isOpen();
	
	/** To be implemented by subclass.<br/>
	 * Subclass should call super.open() in implementation for notifications.<br/> 
	 */
	protected void open() throws WtcMediaExceptionPlatform {
		IWtcMediaSpeakerStateListener listener = mListenerState;
		if (listener != null) listener.onSpeakerOpening();
	}

	/** To be implemented by subclass.<br/>
	 * Subclass should call super.close(...) in implementation for notifications.<br/> 
	 * @param error true if error occurred; false if normal close.
	 */
	public void close(boolean error) {
		// Drops every pending encoded frame, so after close playback starts only from later
		// writes.
		mQueueEncoded.clear();
		IWtcMediaSpeakerStateListener listener = mListenerState;
		if (listener != null) listener.onSpeakerClosed(error);
	}
	
	
	private final WtcArrayBlockingQueue mQueueEncoded = new WtcArrayBlockingQueue("QueueSpeakerEncoded");
	private final SparePool mSparePool = new SparePool();
	
	
	/**
	 * 
	 * @return true if there is enough data in buffer to play stream, false otherwise.
	 */
	protected boolean onSpeakerBuffer() {
		// With no buffer listener the buffer always counts as sufficient.
		boolean isBufferSufficient = true;
		IWtcMediaSpeakerBufferListener listener = mListenerBuffer;
		if (listener != null) isBufferSufficient = listener.onSpeakerBuffer();
		return isBufferSufficient;
	}
	
	protected void enqueueEncodedCopy(byte[] bufferEncoded, int offset, int length) {
		// The spare's buffer may be longer than length; only its first length bytes are valid.
		Spare spareEncoded = mSparePool.remove(length);
		System.arraycopy(bufferEncoded, offset, spareEncoded.buffer, 0, length);
		mQueueEncoded.add(spareEncoded);
	}
	
	protected int dequeueDecoded(short[] bufferDecoded) throws InterruptedException {
		int length;
		// When the listener reports too little data, a full buffer of silence is returned without
		// touching the queue.
		if (onSpeakerBuffer()) {
			// Waits up to the auto-close timeout; null means no frame arrived and becomes -1.
			Spare spareEncoded = (Spare)mQueueEncoded.poll(mAutoCloseTimeout);
			if (spareEncoded != null) {
				length = mMediaDecoder.decode(spareEncoded.buffer, spareEncoded.length, bufferDecoded);
				// The spare goes back to the pool only after decode has read it.
				mSparePool.add(spareEncoded);
			} else {
				length = -1;
			}
		} else {
			length = bufferDecoded.length;
			for(int i=0; i<length; i++) bufferDecoded[i] = 0;
		}
		return length;
	}
	
	protected int dequeueDecoded(byte[] bufferDecoded) throws InterruptedException {
		return 0;
	}
	
	public void write(byte[] bufferEncoded, int offset, int length) throws WtcMediaExceptionPlatform {
		// Null buffers and writes while ignoring rx are dropped silently; the first accepted write
		// opens the speaker.
		if (bufferEncoded != null && !mIgnoreRx) {
			if (!isOpen()) open();
			enqueueEncodedCopy(bufferEncoded, offset, length);
		}
	}
	
	
	/**
	 * Pool of reusable Spare buffers, locked on the queue because writers and the playback path
	 * both use it.
	 */
	private static class SparePool {
		private final WtcArrayQueue queueSpares = new WtcArrayQueue("QueueSpeakerSpares");
		
		public void maintenance(boolean gc) {
			synchronized (queueSpares) {
				queueSpares.maintenance(gc);
			}
		}
		
		protected Spare remove(int length) {
			Spare spare;
			synchronized (queueSpares) {
				if (queueSpares.isEmpty()) {
					// An empty pool allocates, so the pool grows to the most frames ever in flight
					// at once.
					spare = new Spare(length);
				} else {
					spare = (Spare)queueSpares.remove();
					spare.setLength(length);
				}
			}
			return spare;
		}
		
		protected void add(Spare spare) {
			synchronized (queueSpares) {
				queueSpares.add(spare);
			}
		}
	}
	
	/**
	 * Byte buffer plus its valid payload length; buffer.length may exceed length.
	 */
	private static class Spare {
		private byte[] buffer = null;
		private int length = 0;
		
		public Spare(int length) {
			setLength(length);
		}
		
		public void setLength(int length) {
			// Reuse the buffer when it is big enough, but always track the current payload length
			if (this.buffer == null || this.buffer.length < length) {
				this.buffer = new byte[length];
			}
			this.length = length;
		}
	}
}
