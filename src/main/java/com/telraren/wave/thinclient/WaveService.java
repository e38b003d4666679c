/*
 * Runs as a start-only Android service whose only job is to go foreground with a notification
 * passed in its start intent. onStartCommand reads a WaveNotification parcel from the extras and
 * calls startForeground with it. onDestroy drops foreground state and removes the notification.
 * Binding returns null.
 */
package com.telraren.wave.thinclient;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.util.WtcUtilsPlatform;

public class WaveService extends Service {

    private static final String TAG = WtcLog.TAG(WaveService.class);

    /** Parameter to startup intent for initial notification details. It must be a <code>WaveNotification</code> parcel. */
    public final static String EXTRA_NOTIFICATION = "notification";
    
    @Override
    public void onCreate() {
        WtcLog.debug(TAG, "+onCreate()");

        super.onCreate();

        WtcLog.debug(TAG, "-onCreate()");
    }

    @Override
    public IBinder onBind(Intent intent) {
        try {
            WtcLog.debug(TAG, "+onBind(intent=" + WtcUtilsPlatform.toString(intent) + ")");
        } finally {
            WtcLog.debug(TAG, "-onBind(intent=" + WtcUtilsPlatform.toString(intent) + ")");
        }

        // Binding is not supported.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            WtcLog.info(TAG, "+onStartCommand(intent=" + WtcUtilsPlatform.toString(intent) + ", flags=" + flags + ", startId=" + startId + ")");

            // check for a flag to put up the notification
            Bundle extras = intent.getExtras();

            // Without this extra the service keeps running in the background, and no error is
            // raised.
            if (extras != null && extras.containsKey(EXTRA_NOTIFICATION)) {
                // we have a notification
                WaveNotification waveNotification = extras.getParcelable(EXTRA_NOTIFICATION);

                // turn into a foreground service
                startForeground(waveNotification.getRequestCode(), waveNotification.getNotification());
            }
        } finally {
            WtcLog.info(TAG, "-onStartCommand(intent=" + WtcUtilsPlatform.toString(intent) + ", flags=" + flags + ", startId=" + startId + ")");
        }

        // If the process is killed, the system does not recreate the service until a new start
        // call arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        WtcLog.info(TAG, "+onDestroy()");

        super.onDestroy();

        stopForeground(true); // true = remove notification

        WtcLog.info(TAG, "-onDestroy()");
    }
}
