/*
 * Plays received audio on Android by running an AudioPlayer on its own thread, which pulls decoded
 * samples from the base class queue. The base write calls open when isOpen is false. open notifies
 * listeners and starts a thread named "AudioPlayer" whose callbacks feed it through dequeueDecoded
 * and close the speaker when it stops. mSyncState guards mThreadAudioPlayer across open, close,
 * isOpen, setStreamType and that stop callback.
 */
package com.telraren.wave.thinclient.media;

import android.media.AudioFormat;
import android.media.AudioManager;

import com.telraren.wave.thinclient.logging.WtcLog;

public class WtcMediaDeviceSpeakerPlatform extends WtcMediaDeviceSpeaker {
	private static final String TAG = WtcLog.TAG(WtcMediaDeviceSpeakerPlatform.class);

	
	private static final int AUDIO_PLAYER_CHANNEL_CONFIG = AudioFormat.CHANNEL_OUT_MONO;
	private static final int AUDIO_PLAYER_ENCODING_FORMAT  = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * Mono 16-bit PCM at 8000 Hz comes to 16000 bytes of audio per second.
	 */
	private static final int AUDIO_PLAYER_SAMPLE_RATE = 8000;
	
	
	private int mStreamType;
	public int getStreamType() { return mStreamType; }
	public void setStreamType(int streamType) {
		// Closes the speaker if a player runs (interrupting it and telling listeners); isOpen then
		// returns false and the next write opens a player with the new stream type.
		if (streamType != mStreamType) {
			mStreamType = streamType;
			synchronized (mSyncState) {
				if (mThreadAudioPlayer != null) {
					close(false);
				}
			}
		}
	}
	
	/**
	 * Lock for mThreadAudioPlayer; every read and write of that field happens inside it.
	 */
	private final Object mSyncState = new Object();
	private Thread mThreadAudioPlayer;
	

	public WtcMediaDeviceSpeakerPlatform(WtcMediaCodec mediaDecoder) {
		// The base constructor has already installed a raw-copy codec; this replaces it, and a
		// null argument still yields the raw copy.
		this.setMediaDecoder(mediaDecoder);
		this.mStreamType = AudioManager.STREAM_MUSIC;
	}
	
	@Override
	public void setVolume(int volume) {
		// Android: unimplemented
	}
	
	@Override
	public int getVolume() {
		// Android: unimplemented
		return -1;
	}
	
	@Override
	public boolean isOpen() {
		synchronized (mSyncState) {
			// A thread that has ended while the field still points to it counts as closed, so the
			// next write opens a new player.
			return (mThreadAudioPlayer != null && mThreadAudioPlayer.isAlive());
		}
	}
	
	@Override
	protected void open() throws WtcMediaExceptionPlatform {
		try {
			WtcLog.debug(TAG, "+open()");
			synchronized (mSyncState) {
				try {
					// An IllegalArgumentException from this size check is logged and rethrown
					// before super.open, so listeners hear nothing and no thread starts.
					AudioPlayer.findMinBufferSizeInBytes(getStreamType(), AUDIO_PLAYER_SAMPLE_RATE, AUDIO_PLAYER_CHANNEL_CONFIG, AUDIO_PLAYER_ENCODING_FORMAT, 10);
				} catch (IllegalArgumentException e) {
					WtcLog.error(TAG, "Error calculating speaker buffer size", e);
					throw e;
				}
		
				// Tells the state listener that the speaker is opening, before the player thread
				// exists.
				super.open();
				
				AudioPlayer audioPlayer = new AudioPlayer(mStreamType, AUDIO_PLAYER_SAMPLE_RATE, AUDIO_PLAYER_CHANNEL_CONFIG, AUDIO_PLAYER_ENCODING_FORMAT) {
					@Override
					protected void onAudioPlayerStarted(int bufferShortSize) {
					}

					@Override
					protected void onAudioPlayerStopped(Exception error) {
						// Any end of the current player, with or without error, closes the speaker
						// and notifies listeners; a player already closed or replaced ends quietly.
						synchronized (mSyncState) {
							// close sets the field to null and open replaces it, so after either
							// one the old player fails this identity check and does not send a
							// second close notification.
							if (mThreadAudioPlayer == Thread.currentThread())
								WtcMediaDeviceSpeakerPlatform.this.close(error != null);
						}
					}

					@Override
					protected int onAudioPlayerGetBuffer(short[] buffer) throws InterruptedException {
						// Returns -1 when no encoded frame arrives within the auto-close timeout
						// (3000 ms by default), and that becomes 0 samples here; when the buffer
						// listener reports too little data, the whole buffer comes back as
						// silence.
						int length = dequeueDecoded(buffer);
						if (length == -1) {
							WtcLog.warn(WtcMediaDeviceSpeakerPlatform.TAG, "dequeueDecoded timeout (>" + getAutoCloseTimeout() + "ms)");
							length = 0;
						}
						return length;
					}
				};
				
				mThreadAudioPlayer = new Thread(audioPlayer, "AudioPlayer");
				mThreadAudioPlayer.start();
			}
		} finally {
			WtcLog.debug(TAG, "-open()");
		}
	}

	@Override
	public void close(boolean error) {
		try {
			WtcLog.debug(TAG, "+close(error=" + error + ")");
			synchronized (mSyncState) {
				if (mThreadAudioPlayer != null) {
					// The interrupt is aimed at a player blocked in dequeueDecoded, which declares
					// InterruptedException; clearing the field first makes the player's own stop
					// callback skip close.
					mThreadAudioPlayer.interrupt();
					mThreadAudioPlayer = null;
				}				
				// Runs even when no player thread exists, so each close call clears queued frames
				// and notifies the state listener.
				super.close(error);
			}
		} finally {
			WtcLog.debug(TAG, "-close(error=" + error + ")");
		}
	}
}
