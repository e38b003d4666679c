package com.telraren.wave.thinclient.media;

import android.media.AudioRecord;

import com.telraren.wave.thinclient.logging.WtcLog;

import java.io.IOException;

/**
 * <p>An abstract implementation of a runnable {@link AudioRecorder} with events that are passed between the <code>run()</code> method and the implementing class.</p>
 * @see Runnable
 * @see AudioRecord
 */
public abstract class AudioRecorder implements Runnable {
	private static final String TAG = WtcLog.TAG(AudioRecorder.class);
	private static final boolean VDBG = false;
	private static final boolean DBG = true;



	/**
	 * Indicates the recording source. This can be a member of {@link MediaRecorder.AudioSource}
	 */
	private final int mAudioSource;

	/**
	 * The sample rate expressed in Hertz.  44100Hz is currently the only
	 * rate that is guaranteed to work on all devices, but other rates such
	 * as 22050, 16000, and 11025 may work on some devices.
	 */
	private final int mAudioSampleRate;

	/**
	 * Specifies the configuration of the audio channels.
	 * Use {@link AudioFormat#CHANNEL_OUT_MONO} and {@link AudioFormat#CHANNEL_OUT_STEREO}
	 * (for the output streams) or {@link AudioFormat#CHANNEL_IN_MONO} and
	 * * {@link AudioFormat#CHANNEL_IN_STEREO} (for the input streams).
	 * Output formats are guaranteed to work across all devices.
	 * Input streams may include other channel configurations, but there are none
	 * guaranteed to always work.
	 */
	private final int mAudioChannelConfig;

	/**
	 * The format of the audio data to be produced by the {@link AudioRecorder}.
	 * See {@link AudioFormat#ENCODING_PCM_16BIT} and {@link AudioFormat#ENCODING_PCM_8BIT}.
	 */
	private final int mAudioEncodingFormat;
	/**
	 * Bytes in one frame. The recording buffer is rounded up to a multiple of it, so it must be
	 * positive.
	 */
	private final int mAudioFrameBytes;


	/**
	 * Lock shared by stop() and onAudioRecorderStopped. Both clear mIsRecording, and the latter
	 * also releases and nulls mAudioRecord.
	 */
	private final Object mSyncAudioRecord = new Object();
	private AudioRecord mAudioRecord;
	/**
	 * Checked before every read. Clearing it ends the loop once the current read returns. Set
	 * from the start, so a stop() made before or while run() sets up is seen before the first read.
	 */
	private volatile boolean mIsRecording = true;

	/**
	 * <p>Retrieve the minimum size of the {@link AudioRecorder recording buffer} that can be used.
	 * The size is dependent on the sample rate, channel configuration, and encoding format selected.
	 * @param audioSource
	 * @param audioSampleRate
	 * @param audioChannelConfig
	 * @param audioEncodingFormat
	 * @return minBufferSizeInBytes
	 * @throws IllegalArgumentException
	 * @see AudioRecord#getMinBufferSize(int, int, int)
	 */
	public static int findMinBufferSizeInBytes(
	                int audioSource,
	                int audioSampleRate,
	                int audioChannelConfig,
	                int audioEncodingFormat,
	                int maxTries) throws IllegalArgumentException {

		if (DBG) {
			WtcLog.debug(TAG, "audioSource="+audioSource);
			WtcLog.debug(TAG, "audioSampleRate="+audioSampleRate);
			WtcLog.debug(TAG, "audioChannelConfig="+audioChannelConfig);
			WtcLog.debug(TAG, "audioEncodingFormat="+audioEncodingFormat);
		}

		int minBufferSizeInBytes = AudioRecord.getMinBufferSize(audioSampleRate, audioChannelConfig, audioEncodingFormat);
		if (minBufferSizeInBytes == AudioRecord.ERROR_BAD_VALUE ||
		    minBufferSizeInBytes == AudioRecord.ERROR)
			throw new IllegalArgumentException();

		WtcLog.info(TAG, "minBufferSize="+minBufferSizeInBytes);

		// Tries multiples of the platform minimum from factor 1 to maxTries - 1. Each probe record
		// is released whether or not it initialized.
		for (int factor=1; factor<maxTries; factor++) {

			int bufferSizeInBytes = minBufferSizeInBytes * factor;

			WtcLog.info(TAG, "Trying bufferSize="+bufferSizeInBytes+
					" ("+minBufferSizeInBytes+" * "+factor+")");

			AudioRecord audioRecord = null;
			try {
				audioRecord = new AudioRecord(audioSource,
				                              audioSampleRate,
				                              audioChannelConfig,
				                              audioEncodingFormat,
				                              bufferSizeInBytes);
				// A record can come back uninitialized instead of throwing, so only
				// STATE_INITIALIZED accepts the size.
				if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {

					WtcLog.info(TAG, "Found bufferSize="+bufferSizeInBytes+
					                 " ("+minBufferSizeInBytes+" * "+factor+")");

					return bufferSizeInBytes;
				}
			} catch (IllegalArgumentException ex)
			{
				WtcLog.warn(TAG, "findMinBufferSize - IllegalArgumentException", ex);
			} finally {
				if (audioRecord != null)
					audioRecord.release();
			}
		}

		// We failed to find a suitable minBufferSizeInBytes
		throw new IllegalArgumentException("Failed to initialize "+
		                                   AudioRecord.class.getSimpleName()+
		                                   " with bufferSize <= "+maxTries+
		                                   " * minBufferSize="+minBufferSizeInBytes);
	}

	/**
	 * Constructor for an {@link AudioRecorder}.
	 * @param audioSource See {@link #mAudioSource}.
	 * @param audioSampleRate See {@link #mAudioSampleRate}.
	 * @param audioChannelConfig See {@link #mAudioChannelConfig}.
	 * @param audioEncodingFormat See {@link #mAudioEncodingFormat}.
	 */
	public AudioRecorder(
			int audioSource,
			int audioSampleRate,
			int audioChannelConfig,
			int audioEncodingFormat,
			int audioFrameBytes) {

		this.mAudioSource = audioSource;
		this.mAudioSampleRate = audioSampleRate;
		this.mAudioChannelConfig = audioChannelConfig;
		this.mAudioEncodingFormat = audioEncodingFormat;
		this.mAudioFrameBytes = audioFrameBytes;
	}

	protected abstract void onAudioRecorderStarted(int bufferSizeInShorts);
	/**
	 * Receives the first readSizeInShorts shorts of buffer. Its return value replaces the read
	 * count, so returning 0 or less ends recording. An InterruptedException here is passed to
	 * onAudioRecorderStopped as the error.
	 */
	protected abstract int onAudioRecorderGotBuffer(short[] buffer, int offsetInShorts, int readSizeInShorts) throws InterruptedException;

	/**
	 * {@inheritDoc}
	 * <p>If recording started successfully, this call may block
	 * while waiting for something to read.  Whether this call blocks
	 * for something to read depends on the audio source.</p>
	 * <p>On stop, this method will cause
	 * {@link com.telraren.wave.thinclient.media.AudioRecorder#onAudioRecorderStopped(Exception)} to be called.</p>
	 */
	@Override
	public void run() {
		WtcLog.info(TAG, "+run()");

		Exception exception = null;
		try {
			int minBufferSizeInBytes = AudioRecorder.findMinBufferSizeInBytes(
			                                mAudioSource,
			                                mAudioSampleRate,
			                                mAudioChannelConfig,
			                                mAudioEncodingFormat,
			                                10);

			WtcLog.info(TAG, "minBufferSizeInBytes(ORIGINAL)="+minBufferSizeInBytes);
			WtcLog.info(TAG, "mAudioFrameBytes="+mAudioFrameBytes);

			// Round the buffer size up to a whole number of frames.
			minBufferSizeInBytes = mAudioFrameBytes * (int)Math.ceil(minBufferSizeInBytes / (double)mAudioFrameBytes);

			// For example, a minimum of 4000 bytes with 320-byte frames becomes 13 * 320 = 4160.
			WtcLog.info(TAG, "minBufferSizeInBytes(FRAMED)="+minBufferSizeInBytes);

			WtcLog.info(TAG, "+audioRecord = new AudioRecord(..., "+minBufferSizeInBytes+")");

			// Built with the framed size, not the probed one. If it does not initialize,
			// startRecording throws IllegalStateException, which reaches onAudioRecorderStopped.
			mAudioRecord = new AudioRecord(
			      mAudioSource,
			      mAudioSampleRate,
			      mAudioChannelConfig,
			      mAudioEncodingFormat,
			      minBufferSizeInBytes);

			WtcLog.info(TAG, "-audioRecord = new AudioRecord(..., "+minBufferSizeInBytes+")");

			// One short per byte of the framed size. This length goes to onAudioRecorderStarted
			// and bounds every read.
			short[] buffer = new short[minBufferSizeInBytes];

			// Notifies the listener the recording is about to begin.
			onAudioRecorderStarted(buffer.length);

			// Sets the priority of the thread to symbolic values as per the Android operating system.
			// android.os.Process.THREAD_PRIORITY_AUDIO = -16
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

			mAudioRecord.startRecording();

			String errorMsg = null;
			int readSizeInShorts = 0;
			do {
			    // Stopped from outside: finish without inspecting the last read result.
			    if (!mIsRecording)
			    	return;

			    // For each buffer read.
			    readSizeInShorts = mAudioRecord.read(buffer, 0, buffer.length);
			    // read returns the number of shorts read or a negative error code. Only positive
			    // counts reach the callback.
			    if(readSizeInShorts > 0) {
					readSizeInShorts = onAudioRecorderGotBuffer(buffer, 0, readSizeInShorts);
			    }
			} while (readSizeInShorts > 0);
			// The loop exits only on 0 or less. 0 ends recording normally, and every negative
			// value becomes an IOException.
			switch (readSizeInShorts) {
			case android.media.AudioRecord.ERROR:
				errorMsg = AudioRecord.class.getSimpleName()+".ERROR("+readSizeInShorts+")";
				break;
			case android.media.AudioRecord.ERROR_BAD_VALUE:
				errorMsg = AudioRecord.class.getSimpleName()+".ERROR_BAD_VALUE("+readSizeInShorts+")";
				break;
			case android.media.AudioRecord.ERROR_INVALID_OPERATION:
				errorMsg = AudioRecord.class.getSimpleName()+".ERROR_INVALID_OPERATION("+readSizeInShorts+")";
				break;
			case 0:
				if (DBG)
					WtcLog.warn(TAG, "length == 0; // ending recording");
				break;
			default:
				errorMsg = AudioRecord.class.getSimpleName()+".ERROR UNKNOWN("+readSizeInShorts+")";
				break;
			}
			if (errorMsg != null) {
				WtcLog.error(TAG, errorMsg);
				throw new IOException(errorMsg);
			}

		} catch (Exception ex) {
			exception = ex;
			if (DBG)
				WtcLog.error(TAG, "run: EXCEPTION", ex);
		} finally {
			// Runs on every exit path, including the early return after stop(), which passes null.
			onAudioRecorderStopped(exception); // Notifies the listener we have actually stopped.

			WtcLog.info(TAG, "-run()");
		}
	}

	/**
	 * Stops this {@link AudioRecorder} recording.
	 */
	public void stop() {
		WtcLog.info(TAG, "+stop()");

		// Only clears the flag. The record is stopped and released on the run thread through
		// onAudioRecorderStopped after the current read returns.
		synchronized (mSyncAudioRecord) {
			mIsRecording = false;
		}

		WtcLog.info(TAG, "-stop()");
	}

	/**
	 * Called when the {@link AudioRecorder} is stopped.
	 * @param ex Indicates the error that lead to this callback to be invoked.
	 */
	protected void onAudioRecorderStopped(Exception ex) {

		// Nulling mAudioRecord under the lock makes a repeated call do nothing.
		synchronized (mSyncAudioRecord) {
			mIsRecording = false;

			// Stops and destroys the AudioRecord.
			if (mAudioRecord != null) {
				WtcLog.info(TAG, "stop: mAudioRecord.getState() == "+mAudioRecord.getState());

				// stop() throws IllegalStateException on an uninitialized record, so it is
				// skipped. release() is called in either state.
				if (mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
					WtcLog.info(TAG, "stop: +mAudioRecord.stop()");
					mAudioRecord.stop();
					WtcLog.info(TAG, "stop: -mAudioRecord.stop()");
				}

				WtcLog.info(TAG, "stop: +mAudioRecord.release()");
				mAudioRecord.release();
				WtcLog.info(TAG, "stop: -mAudioRecord.release()");

				mAudioRecord = null;
			}
		}
	}

}
