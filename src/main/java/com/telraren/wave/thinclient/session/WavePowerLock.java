/*
 * Keeps the CPU running while the session needs it, by holding at most one partial wake lock. lock
 * creates and acquires the lock only when none exists, and unlock releases and discards it. All
 * three methods synchronise on mSyncLock.
 */
package com.telraren.wave.thinclient.session;

import android.content.Context;
import android.os.PowerManager;

import com.telraren.wave.thinclient.logging.WtcLog;

/**
 * Holds a partial wake lock while locked.
 */
public class WavePowerLock {

    private static final String TAG = WtcLog.TAG(WavePowerLock.class);

    private final Context mContext;
    private PowerManager.WakeLock mPowerLock;
    private final Object mSyncLock = new Object();

    public WavePowerLock(Context context) {
        mContext = context;
    }

    public void lock() {
        WtcLog.info(TAG, "+lock()");
        synchronized (mSyncLock) {
            // Calling lock again while a lock exists changes nothing.
            if (mPowerLock == null) {
                PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
                mPowerLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                // Without reference counting, one release frees the lock however many times
                // acquire was called.
                mPowerLock.setReferenceCounted(false);
                mPowerLock.acquire();
            }
            WtcLog.info(TAG, "mPowerLock.isHeld()=" + mPowerLock.isHeld());
        }
        WtcLog.info(TAG, "-lock()");
    }

    public void unlock() {
        WtcLog.info(TAG, "+unlock()");
        synchronized (mSyncLock) {
            if (isLocked()) {
                mPowerLock.release();
                // Dropping the reference makes the next lock call create a new wake lock.
                mPowerLock = null;
                WtcLog.info(TAG, "mPowerLock Released");
            }
        }
        WtcLog.info(TAG, "-unlock()");
    }

    public boolean isLocked() {
        synchronized (mSyncLock) {
            return (mPowerLock != null) && mPowerLock.isHeld();
        }
    }

}
