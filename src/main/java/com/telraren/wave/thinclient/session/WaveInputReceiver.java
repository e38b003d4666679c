/*
 * Forwards key-event broadcasts to a required listener as a pressed/released flag. onReceive logs
 * its entry, reads the KeyEvent from the intent extras and passes ACTION_DOWN as
 * onMotorolaButtonR2(true) and ACTION_UP as onMotorolaButtonR2(false), then logs its exit.
 */
package com.telraren.wave.thinclient.session;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.util.WtcUtilsPlatform;

public class WaveInputReceiver extends BroadcastReceiver {
    private static final String TAG = WtcLog.TAG(WaveInputReceiver.class);

    private WaveBroadcastReceiverManager.WaveBroadcastReceiverCallbacks mListener;

    /**
     * A null listener is rejected here, so onReceive can call mListener without a null check.
     */
    public WaveInputReceiver(WaveBroadcastReceiverManager.WaveBroadcastReceiverCallbacks listener) {
        if (listener == null)
            throw new IllegalArgumentException("Fail: Expected non-null listener. Who should be listening to these events?");
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            WtcLog.info(TAG, "+onReceive(..., intent=" + WtcUtilsPlatform.toString(intent) + ")");

            // Intents without extras or without a key event are dropped silently, but the exit log
            // still runs.
            Bundle extras = intent.getExtras();
            if (extras == null)
                return;

            KeyEvent keyEvent = (KeyEvent) extras.get(Intent.EXTRA_KEY_EVENT);
            if (keyEvent == null)
                return;

            WtcLog.info(TAG, "Received keyEvent event:" + keyEvent);

            // Only down and up are forwarded; any other action is ignored. Auto-repeat key events
            // also arrive as ACTION_DOWN, so a held key reports true again on each repeat.
            switch (keyEvent.getAction()) {
                case KeyEvent.ACTION_DOWN: {
                    mListener.onMotorolaButtonR2(true);
                    break;
                }

                case KeyEvent.ACTION_UP:
                    mListener.onMotorolaButtonR2(false);
                    break;

                default:
                    break;
            }
        } finally {
            WtcLog.info(TAG, "-onReceive(...)");
        }
    }
}
