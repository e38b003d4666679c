package com.telraren.wave.thinclient.media;

import android.media.AudioTrack;

import com.telraren.wave.thinclient.logging.WtcLog;

import java.io.IOException;

/**
 * <p>An abstract implementation of a runnable {@link AudioPlayer} with events that are passed between the <code>run()</code> method and the implementing class.</p>
 * @see Runnable
 * @see AudioTrack
 * @see Codec
 */
public abstract class AudioPlayer implements Runnable {
	private static final String TAG = WtcLog.TAG(AudioPlayer.class);
	private static final boolean VDBG = false;
	private static final boolean DBG = true;


	/** Indicates the stream type, which determines in particular how volume is controlled.
	 * Use one of {@link AudioManager#STREAM_MUSIC}, {@link AudioManager#STREAM_VOICE_CALL},
	 * {@link AudioManager#STREAM_SYSTEM}, {@link AudioManager#STREAM_RING}, {@link AudioManager#STREAM_ALARM},
	 * {@link AudioManager#STREAM_NOTIFICATION}, or {@link AudioManager#STREAM_DTMF}.
	 */
	private final int mAudioStreamType;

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
	 * The format of the audio data to be produced by the {@link AudioPlayer}.
	 * See {@link AudioFormat#ENCODING_PCM_16BIT} and {@link AudioFormat#ENCODING_PCM_8BIT}.
	 */
	private final int mAudioEncodingFormat;

	/**
	 * Called on the player thread after the track exists, with the length of the buffer later
	 * passed to onAudioPlayerGetBuffer.
	 */
	protected abstract void onAudioPlayerStarted(int bufferSizeInShorts);
	protected abstract void onAudioPlayerStopped(Exception ex);
	/**
	 * Fills buffer and returns the number of shorts to play. Returning 0 ends playback normally,
	 * and any negative value is reported as an IOException. An InterruptedException ends playback
	 * and onAudioPlayerStopped gets null.
	 */
	protected abstract int onAudioPlayerGetBuffer(short[] buffer) throws InterruptedException;

	/**
	 * <p>Retrieve the minimum size of the {@link AudioPlayer playback buffer} that can be used.
	 * The size is dependent on the sample rate, channel configuration, and encoding format selected.
	 * @param audioStreamType
	 * @param audioSampleRate
	 * @param audioChannelConfig
	 * @param audioEncodingFormat
	 * @return minBufferSizeInBytes
	 * @throws IllegalArgumentException
	 * @see AudioTrack#getMinBufferSize(int, int, int)
	 */
	public static int findMinBufferSizeInBytes(
	                int audioStreamType,
	                int audioSampleRate,
	                int audioChannelConfig,
	                int audioEncodingFormat,
	                int maxTries) throws IllegalArgumentException {

		if (DBG) {
			WtcLog.debug(TAG, "audioStreamType="+audioStreamType);
			WtcLog.debug(TAG, "audioSampleRate="+audioSampleRate);
			WtcLog.debug(TAG, "audioChannelConfig="+audioChannelConfig);
			WtcLog.debug(TAG, "audioEncodingFormat="+audioEncodingFormat);
		}

		// getMinBufferSize reports failure through negative codes instead of throwing, so they are
		// turned into an exception here.
		int minBufferSizeInBytes = AudioTrack.getMinBufferSize(audioSampleRate, audioChannelConfig, audioEncodingFormat);
		if (minBufferSizeInBytes == AudioTrack.ERROR_BAD_VALUE ||
		    minBufferSizeInBytes == AudioTrack.ERROR)
				throw new IllegalArgumentException("getMinBufferSize(...)");

		WtcLog.info(TAG, "minBufferSize="+minBufferSizeInBytes);

		// Tries multiples of the platform minimum from factor 1 to maxTries - 1. With maxTries 10
		// and a minimum of 4096, sizes 4096 through 36864 are tried. A maxTries of 1 or less tries
		// nothing and throws.
		for (int factor=1; factor<maxTries; factor++) {

			int bufferSizeInBytes = minBufferSizeInBytes * factor;

			WtcLog.info(TAG, "Trying bufferSize="+bufferSizeInBytes+
			                 " ("+minBufferSizeInBytes+" * "+factor+")");

			AudioTrack audioTrack = null;
			try {
				audioTrack = new AudioTrack(audioStreamType,
				                            audioSampleRate,
				                            audioChannelConfig,
				                            audioEncodingFormat,
				                            bufferSizeInBytes,
				                            AudioTrack.MODE_STREAM);

				// A track can come back uninitialized instead of throwing, so the size is accepted
				// only in STATE_INITIALIZED.
				if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {

					WtcLog.info(TAG, "Found bufferSize="+bufferSizeInBytes+
					                 " ("+minBufferSizeInBytes+" * "+factor+")");

					// The probe track is still released by the finally block. The caller builds
					// its own track with this size.
					return bufferSizeInBytes;
				}
			} catch (IllegalArgumentException ex) {
				WtcLog.warn(TAG, "findMinBufferSize - IllegalArgumentException", ex);

			} finally {
				// Releases the resources associated with this AudioTrack object.
				if (audioTrack != null)
					audioTrack.release();
			}
		}

		// We failed to find a suitable minBufferSizeInBytes
		throw new IllegalArgumentException("Failed to initialize "+
		                                   AudioTrack.class.getSimpleName()+
		                                   " with bufferSize <= "+maxTries+
		                                   " * minBufferSize="+minBufferSizeInBytes);
	}

	/**
	 * Constructor for an {@link AudioPlayer}.
	 * @param audioStreamType See {@link #mAudioStreamType}.
	 * @param audioSampleRate See {@link #mAudioSampleRate}.
	 * @param audioChannelConfig See {@link #mAudioChannelConfig}.
	 * @param audioEncodingFormat See {@link #mAudioEncodingFormat}.
	 */
	public AudioPlayer(int audioStreamType,
	                   int audioSampleRate,
	                   int audioChannelConfig,
	                   int audioEncodingFormat) {

		this.mAudioStreamType = audioStreamType;
		this.mAudioSampleRate = audioSampleRate;
		this.mAudioChannelConfig = audioChannelConfig;
		this.mAudioEncodingFormat = audioEncodingFormat;
	}

	/**
	 * {@inheritDoc}
	 * <p>Finds a minimum buffer size, creates an {@link AudioTrack} and writes the buffers
	 * supplied by {@link #onAudioPlayerGetBuffer(short[])} until it returns no more data.</p>
	 */
	@Override
	public void run() {
		WtcLog.info(TAG, "+run()");

		AudioTrack audioTrack = null;
		Exception exception = null;
		try {
			int bufferSizeInBytes = findMinBufferSizeInBytes(mAudioStreamType,
			                                                mAudioSampleRate,
			                                                mAudioChannelConfig,
			                                                mAudioEncodingFormat,
			                                                10);
			WtcLog.info(TAG, "+audioTrack = new AudioTrack(..., "+bufferSizeInBytes+", ...)");
			audioTrack = new AudioTrack(mAudioStreamType,
			                            mAudioSampleRate,
			                            mAudioChannelConfig,
			                            mAudioEncodingFormat,
			                            bufferSizeInBytes,
			                            AudioTrack.MODE_STREAM);

			WtcLog.info(TAG, "-audioTrack = new AudioTrack(..., "+bufferSizeInBytes+", ...)");

			// The array has one short per byte of the chosen size. That length goes to
			// onAudioPlayerStarted.
			short[] buffer = new short[bufferSizeInBytes];

			onAudioPlayerStarted(buffer.length);

			// Sets the priority of the thread to symbolic values as per the Android operating system.
			// android.os.Process.THREAD_PRIORITY_AUDIO = -16
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

			audioTrack.play();
			int lengthInShorts = 0;
			String errorMsg = null;
			do {
			    // For each buffer read.
			    lengthInShorts = onAudioPlayerGetBuffer(buffer);
			    if(lengthInShorts > 0) {
					// write returns the count of shorts accepted or a negative error code, and
					// that value decides whether the loop continues.
					lengthInShorts = audioTrack.write(buffer, 0, lengthInShorts);
			    }
			} while (lengthInShorts > 0);
			// The loop exits only on 0 or less. 0 is a normal end, and every negative value
			// becomes an IOException.
			switch (lengthInShorts) {
			case AudioTrack.ERROR:
				errorMsg = "AudioTrack.ERROR("+lengthInShorts+")";
				break;
			case AudioTrack.ERROR_BAD_VALUE:
				errorMsg = "AudioTrack.ERROR_BAD_VALUE("+lengthInShorts+")";
				break;
			case AudioTrack.ERROR_INVALID_OPERATION:
				errorMsg = "AudioTrack.ERROR_INVALID_OPERATION("+lengthInShorts+")";
				break;
			case 0:
				WtcLog.warn(TAG, "run: length == 0; // ending playback");
				break;
			default:
				errorMsg = AudioTrack.class.getSimpleName()+".ERROR UNKNOWN("+lengthInShorts+")";
				break;
			}
			if (errorMsg != null) {
				WtcLog.error(TAG, errorMsg);
				throw new IOException(errorMsg);
			}
		} catch (InterruptedException ex) {
			if (DBG)
				WtcLog.warn(TAG, "run: InterruptedException; ignoring");
		} catch (Exception ex) {
			// Kept for onAudioPlayerStopped. Setup failures, such as no usable buffer size, end up
			// here as well.
			exception = ex;
			if (DBG)
				WtcLog.error(TAG, "run: EXCEPTION", ex);
		} finally {
			if (audioTrack != null) {
				// Cleanup failures are logged and not rethrown, so onAudioPlayerStopped is still
				// called.
				try {
					audioTrack.flush();
					// stop() throws IllegalStateException on an uninitialized track, hence the
					// state check.
					if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED)
						audioTrack.stop();
					audioTrack.release();
				} catch (Exception ex) {
					WtcLog.error(TAG, "run: EXCEPTION track.flush()/stop()/release()", ex);
				}
			}

			// Runs once per run, with null after a normal end or an interrupt.
			onAudioPlayerStopped(exception);

			WtcLog.info(TAG, "-run()");
		}
	}
}
