package com.telraren.wave.thinclient.session;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.telraren.wave.thinclient.logging.WtcLog;

/**
 * Watches the data connection for the session. The state is always read live from the system, so
 * it can be asked before start(). Callbacks fire only when the state changes (or the connection
 * moves to another network type) after start().
 */
@SuppressWarnings("deprecation")
public class WaveDataConnectionManager {
    private static final String TAG = WtcLog.TAG(WaveDataConnectionManager.class);

    public enum ConnectionState {
        OK,
        NetworkDisconnected,
        /** No data while a phone call is off hook, as on networks without simultaneous voice and data. */
        PhoneOffHook,
    }

    private final Context mContext;
    private final ConnectivityManager mConnectivityManager;
    private final TelephonyManager mTelephonyManager;
    private WaveDataConnectionListener.WaveDataConnectionCallbacks mCallbacks;
    private boolean mIsStarted;
    private boolean mWasConnected;
    private int mLastType;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The sticky broadcast sent at registration repeats the state start() already recorded.
            if (isInitialStickyBroadcast())
                return;
            onConnectivityChanged();
        }
    };

    public WaveDataConnectionManager(Context context) {
        mContext = context;
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public ConnectionState getConnectionState() {
        NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
        if ((networkInfo != null) && networkInfo.isConnected())
            return ConnectionState.OK;
        if (mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK)
            return ConnectionState.PhoneOffHook;
        return ConnectionState.NetworkDisconnected;
    }

    public WaveDataConnectionListener.WaveDataConnectionInfo getDataConnectionInfo() {
        return new WaveDataConnectionListener.WaveDataConnectionInfo(mConnectivityManager.getActiveNetworkInfo());
    }

    /**
     * Called on every (re)start; registers once and keeps the latest callbacks.
     */
    public void start(WaveDataConnectionListener.WaveDataConnectionCallbacks callbacks) {
        WtcLog.info(TAG, "start(...): mIsStarted=" + mIsStarted);
        mCallbacks = callbacks;
        if (mIsStarted)
            return;
        mIsStarted = true;
        mWasConnected = (getConnectionState() == ConnectionState.OK);
        mLastType = getDataConnectionInfo().getType();
        mContext.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * A soft stop keeps watching, so that onDataConnected() can restart a paused session; a hard
     * stop unregisters and forgets the callbacks.
     */
    public void stop(boolean hard) {
        WtcLog.info(TAG, "stop(hard=" + hard + "): mIsStarted=" + mIsStarted);
        if (!hard || !mIsStarted)
            return;
        mIsStarted = false;
        mCallbacks = null;
        mContext.unregisterReceiver(mReceiver);
    }

    private void onConnectivityChanged() {
        boolean connected = (getConnectionState() == ConnectionState.OK);
        WaveDataConnectionListener.WaveDataConnectionInfo info = getDataConnectionInfo();
        boolean changed = (connected != mWasConnected) || (connected && (info.getType() != mLastType));
        WtcLog.info(TAG, "onConnectivityChanged: connected=" + connected + ", info=" + info + ", changed=" + changed);
        mWasConnected = connected;
        mLastType = info.getType();
        if (!changed || (mCallbacks == null))
            return;
        if (connected)
            mCallbacks.onDataConnected(info);
        else
            mCallbacks.onDataDisconnected(info);
    }

    @Override
    public String toString() {
        return "{started=" + mIsStarted + ", connected=" + mWasConnected + ", info=" + getDataConnectionInfo() + '}';
    }
}
