/*
 * Drives the device microphone by running an AudioRecorder on its own thread at 8000 Hz, mono,
 * 16-bit PCM. open builds the recorder, whose callbacks allocate an encode buffer on start, encode
 * each captured block through the inherited encode and hand it to onMicrophoneBuffer, and report
 * opening and closing through the base class. mSyncState guards the recorder, its thread and
 * mIsOpening, and the microphone counts as open only while that thread is alive.
 */
package com.telraren.wave.thinclient.media;

import android.media.AudioFormat;
import android.media.MediaRecorder;

import com.telraren.wave.thinclient.logging.WtcLog;

@SuppressWarnings("unused")
public class WtcMediaDeviceMicrophonePlatform extends WtcMediaDeviceMicrophone {

	// flags
	private static final boolean DBG = true;
	private static final boolean VDBG = false;

	private static final int AUDIO_RECORDER_SAMPLE_RATE = 8000;
	private static final int AUDIO_RECORDER_CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
	private static final int AUDIO_RECORDER_ENCODING_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

	private static final String TAG = WtcLog.TAG(WtcMediaDeviceMicrophonePlatform.class);

	private int mAudioSource;
	private boolean mIsOpening;
	private AudioRecorder mAudioRecorder;
	private Thread mThreadAudioRecorder;

	/** Constructs a microphone driver.
	 * @param audioCodec
	 * @throws IllegalArgumentException If the microphone buffer size could not be calculated
	 */
	public WtcMediaDeviceMicrophonePlatform(WtcMediaCodec audioCodec) {
		// A null codec becomes a raw-copy encoder through the base setter.
		setMediaEncoder(audioCodec);
		mAudioSource = MediaRecorder.AudioSource.MIC;
		try {
			// Run only to check the recorder settings; an IllegalArgumentException is logged and
			// rethrown so construction fails.
			AudioRecorder.findMinBufferSizeInBytes(mAudioSource, AUDIO_RECORDER_SAMPLE_RATE, AUDIO_RECORDER_CHANNEL_CONFIG, AUDIO_RECORDER_ENCODING_FORMAT, 10);
		} catch (IllegalArgumentException iae) {
			WtcLog.error(TAG, "Error calculating microphone buffer size", iae);
			throw iae;
		}
	}

	public int getAudioSource() {
		return mAudioSource;
	}

	@Override
	public void setLevel(int level) {
		// Not Supported
		return;
	}

	@Override
	public int getLevel() {
		// level control is unsupported
		return -1;
	}

	@Override
	public boolean isOpen() {
		synchronized(mSyncState) {
			// A thread that ended on its own reads as closed even before close clears the field.
			return mThreadAudioRecorder != null && mThreadAudioRecorder.isAlive();
		}
	}

	@Override
	public boolean open(Runnable runAfterOpened) {

		try {
			if (DBG) WtcLog.debug(TAG, "+open(runAfterOpened="+runAfterOpened+")");

			synchronized(mSyncState) {
				// super.open returns true, and starts nothing, if the recorder is already open.
				if (super.open(runAfterOpened))
					return true;

				// The recorder is sized by the encoder frame, 320 bytes for the raw-copy codecs.
				final int codecBytesPerAudioFrame = mMediaEncoder.getBytesPerFrame();
				mAudioRecorder = new AudioRecorder(mAudioSource, AUDIO_RECORDER_SAMPLE_RATE, AUDIO_RECORDER_CHANNEL_CONFIG, AUDIO_RECORDER_ENCODING_FORMAT, codecBytesPerAudioFrame) {

					byte[] bufferEncoded;

					@Override
					protected void onAudioRecorderStarted(int codecBufferSizeBytes) {
						// Sized from the recorder's reported buffer size; onMicrophoneOpened then
						// hands the stored runAfterOpened to the state listener or runs it.
						bufferEncoded = new byte[codecBufferSizeBytes];
						onMicrophoneOpened();			// this method handles synchronizing on state in the outer class
					}

					@Override
					protected void onAudioRecorderStopped(Exception error) {
						super.onAudioRecorderStopped(error);
						// A non-null error reports the close as unexpected; the buffer is dropped
						// only after listeners have run.
						onMicrophoneClosed(error != null);
						bufferEncoded = null;
					}

					@Override
					protected int onAudioRecorderGotBuffer(short[] bufferUnencoded, int offsetUnencoded, int lengthUnencoded) throws InterruptedException {
						// Encodes into the buffer allocated at start and forwards only non-empty
						// results, from offset 0.
						int lengthEncoded = encode(bufferUnencoded, offsetUnencoded, lengthUnencoded, bufferEncoded);
						if (lengthEncoded > 0)
							onMicrophoneBuffer(bufferEncoded, 0, lengthEncoded);
						else
							WtcLog.warn(WtcMediaDeviceMicrophonePlatform.TAG, "encode(...) returned 0 bytes");
						return lengthEncoded;
					}
				};
				mThreadAudioRecorder = new Thread(mAudioRecorder, "AudioRecorder");

				if (DBG) WtcLog.debug(TAG, "+mThreadAudioRecorder.start()");
				mThreadAudioRecorder.start();			// microphone will callback to onMicrophoneOpened when started
				if (DBG) WtcLog.debug(TAG, "-mThreadAudioRecorder.start()");

				// Stays true until close clears it, so close still tears this recorder down after
				// its thread ends and isOpen reports false.
				mIsOpening = true;
			}
		} finally {
			if (DBG) WtcLog.debug(TAG, "-open(runAfterOpened="+runAfterOpened+")");
		}

		// false means the open is pending; completion arrives through onMicrophoneOpened from the
		// recorder thread.
		return false;
	}

	@Override				// microphone callback sets state to closed
	public boolean close(boolean closedAfterError, Runnable runAfterClosed) {
		String sig = "close(error="+closedAfterError+", runAfterClosed="+runAfterClosed+")";

		try {

			// Closes after an error log at error level whatever DBG is.
			if (closedAfterError)
				WtcLog.error(TAG, "+"+sig);
			else if (DBG)
				WtcLog.debug(TAG, "+"+sig);
			synchronized(mSyncState) {
				// still tear down a recorder that is opening even if the base reports closed
				if (super.close(closedAfterError, runAfterClosed) && !mIsOpening)
					return true;

				// Clearing the fields lets a later open build a fresh recorder and thread.
				if (mAudioRecorder != null) {
					if (DBG) WtcLog.debug(TAG, "+mAudioRecorder.stop()");
					mAudioRecorder.stop();							// microphone will callback to onMicrophoneClosed when closed
					if (DBG) WtcLog.debug(TAG, "-mAudioRecorder.stop()");
					mAudioRecorder = null;
				}
				if (mThreadAudioRecorder != null) {
					if (DBG) WtcLog.debug(TAG, "+mThreadAudioRecorder.interrupt()");
					mThreadAudioRecorder.interrupt();		// if interrupt fails, continue anyway
					if (DBG) WtcLog.debug(TAG, "-mThreadAudioRecorder.interrupt()");
					mThreadAudioRecorder = null;
				}
				mIsOpening = false;
			}
			// false means the close is pending until the recorder reports it stopped.
			return false;
		} finally {
			if (closedAfterError)
				WtcLog.error(TAG, "-"+sig);
			else if (DBG)
				WtcLog.debug(TAG, "-"+sig);
		}
	}
}
