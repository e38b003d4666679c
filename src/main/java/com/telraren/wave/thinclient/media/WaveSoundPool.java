package com.telraren.wave.thinclient.media;

import android.content.Context;
import android.media.MediaPlayer;

import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.util.WtcString;

/**
 * Plays at most one sound at a time. Each playSound stops the current one first and raises its
 * pending completion listener.
 */
public class WaveSoundPool {

	private static final String TAG = WtcLog.TAG(WaveSoundPool.class);

	public interface OnSoundCompleteListener {
		/** Is only called if WaveSoundPool.playSound was passed a listener instead of looping=True */
		void onSoundComplete( );
	}

	private final Context mContext;
	private final Object mSyncLock = new Object();
	private OnSoundCompleteListener mOnSoundCompleteListener;
	private MediaPlayer mSingletonPlayer;


	public WaveSoundPool(Context context) {
		mContext = context;
	}

	/** Plays the specified sound once or continuously (looping). Looping sounds must be explicitly stopped via WaveSoundPool.stop. */
	public void playSound(int resid, boolean looping) {
		playSound(resid, null, looping);
	}

	/** Plays a sound once and notifies when the sound is complete.
	 * @param listener Instance that WaveSoundPool calls back when the sound completes. Can be null.*/
	public void playSound(int resid, OnSoundCompleteListener listener) {
		playSound(resid, listener, false);
	}

	private void playSound(int resid, OnSoundCompleteListener listener, boolean looping) {
		try {
			WtcLog.info(TAG, "+playSound("+resid+", "+WtcString.getShortClassName(listener)+", "+looping+")");

			synchronized (mSyncLock) {
				try {
					// Ending the previous sound with stop(true) gives its listener onSoundComplete
					// before the listener is replaced, so it is not silently dropped.
					stop(true);
					// A non-positive resid, or a player that cannot be created, still completes
					// the listener at once, so a caller waiting on it is not left hanging.
					if (resid <= 0) {
						WtcLog.debug(TAG, "resid <= 0; not playing sound; running listener.onSoundComplete()");
						if (listener != null)
							listener.onSoundComplete();
						return;
					}

					MediaPlayer temp = null;
					try {
						temp = MediaPlayer.create(mContext, resid);
					} catch (Exception ex) {
						// ignore
					}
					if (temp == null) {
						WtcLog.error(TAG, "MediaPlayer.create(context, "+resid+") returned null; not playing sound; running listener.onSoundComplete()");
						if (listener != null)
							listener.onSoundComplete();
						return;
					}
					mSingletonPlayer = temp;

					// The listener is stored before start() so the completion callback finds it.
					mOnSoundCompleteListener = listener;
					WtcLog.info(TAG, "playSound: mOnSoundCompleteListener="+WtcString.getShortClassName(mOnSoundCompleteListener));
					// With a listener the looping flag is ignored and the sound plays once.
					// Looping applies only when no listener is given.
					if (listener != null)
						mSingletonPlayer.setOnCompletionListener(onMediaPlayerSoundComplete);
					else
						mSingletonPlayer.setLooping(looping);
					mSingletonPlayer.start();
				} catch (Exception e) {
					WtcLog.error(TAG, "EXCEPTION: playSound", e);
					// On any failure the half-built player is released and the listener is raised.
					stop(true);
				}
			}
		} finally {
			WtcLog.info(TAG, "-playSound("+resid+", "+WtcString.getShortClassName(listener)+", "+looping+")");
		}
	}

	public void stop(boolean raiseOnSoundComplete) {
		WtcLog.info(TAG, "+stop("+raiseOnSoundComplete+")");
		synchronized (mSyncLock) {
			// With false, the pending listener is discarded without a call.
			if (raiseOnSoundComplete)
				raiseOnSoundComplete();
			else
				mOnSoundCompleteListener = null;
			if (mSingletonPlayer != null) {
				mSingletonPlayer.stop();
				mSingletonPlayer.release();
				mSingletonPlayer = null;
			}
		}
		WtcLog.info(TAG, "-stop("+raiseOnSoundComplete+")");
	}

	/**
	 * The finished player is not released here. It stays in mSingletonPlayer until the next
	 * playSound or stop.
	 */
	private final MediaPlayer.OnCompletionListener onMediaPlayerSoundComplete = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			raiseOnSoundComplete();
		}
	};

	/**
	 * Clears the listener before calling it, so each listener fires at most once. It runs under
	 * mSyncLock, which is reentrant, so calls from stop and playSound do not deadlock.
	 */
	private void raiseOnSoundComplete() {
		WtcLog.info(TAG, "+raiseOnSoundComplete()");
		synchronized(mSyncLock) {
			if (mOnSoundCompleteListener != null) {
				OnSoundCompleteListener listener = mOnSoundCompleteListener;
				mOnSoundCompleteListener = null;
				WtcLog.info(TAG, "raiseOnSoundComplete: +mOnSoundCompleteListener.onSoundComplete()");
				listener.onSoundComplete();
				WtcLog.info(TAG, "raiseOnSoundComplete: -mOnSoundCompleteListener.onSoundComplete()");
			} else {
				WtcLog.info(TAG, "raiseOnSoundComplete: mOnSoundCompleteListener == null; // ignoring");
			}
		}
		WtcLog.info(TAG, "-raiseOnSoundComplete()");
	}
}
