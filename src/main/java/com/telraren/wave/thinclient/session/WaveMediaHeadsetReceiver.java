/*
 * Routes screen on/off, headset plug and media-button broadcasts to one listener held in a static
 * field, so all instances share the listener, the key-event interpreter and the plug state.
 * Media-button key events go to the shared HeadsetEventInterpreter, which calls back into the
 * press, release and ignore methods here. Those methods then forward to the listener. The
 * interpreter exists only after the no-arg constructor has run once, and the listener only after
 * the one-argument constructor has run.
 */
package com.telraren.wave.thinclient.session;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;

import com.telraren.wave.thinclient.logging.WtcLog;

/**
 * Receives headset and media button events, as well as notifications for when
 * headsets are inserted or removed and when the screen is turned off or on.
 */
public class WaveMediaHeadsetReceiver extends BroadcastReceiver implements HeadsetEventInterpreter.HeadsetInterpreterCallbacks {
    private static final String TAG = WtcLog.TAG(WaveMediaHeadsetReceiver.class);

    /**
     * The interpreter is built with the first no-arg instance as its callback target. This works
     * for every instance because each callback reads the static sListener.
     */
    private static HeadsetEventInterpreter sInterpreter;
    private static WaveBroadcastReceiverManager.WaveBroadcastReceiverCallbacks sListener;
    private static boolean sIsHeadsetInserted;

    // Creates the shared interpreter on first instantiation.
    public WaveMediaHeadsetReceiver() {
        if (sInterpreter == null) {
            sInterpreter = new HeadsetEventInterpreter(this);
        }
    }

    /**
     * Replaces any earlier static listener for all instances, but does not create the interpreter.
     */
    public WaveMediaHeadsetReceiver(WaveBroadcastReceiverManager.WaveBroadcastReceiverCallbacks listener) {
        sListener = listener;
    }

    /**
     * Media-button intents are not matched by this filter; only screen and plug actions are.
     */
    public IntentFilter getFilter() {
        IntentFilter f = new IntentFilter();
        f.addAction(Intent.ACTION_SCREEN_OFF);
        f.addAction(Intent.ACTION_SCREEN_ON);
        f.addAction(Intent.ACTION_HEADSET_PLUG);
        return f;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The static listener is read once into a local, so the null check and the call use the
        // same reference.
        WaveBroadcastReceiverManager.WaveBroadcastReceiverCallbacks listener = sListener;

        // Events from the button on the headset (which cause media button behaviour to be invoked.)
        if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            // Media-button events are dropped until an interpreter exists.
            if (sInterpreter != null && intent.hasExtra(Intent.EXTRA_KEY_EVENT)) {
                sInterpreter.onEvent((KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT));
            }

        // Screen is turned off.
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            if (listener != null) {
                listener.onScreenOff();
            }

        // Screen is turned on.
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            if (listener != null) {
                listener.onScreenOn();
            }

        } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
            // Headset is inserted or removed.
            if (listener != null && intent.hasExtra("state")) {
                if (intent.getIntExtra("state", 0) == 0) {
                    sIsHeadsetInserted = false;
                    listener.onHeadsetRemoved();
                } else {
                    sIsHeadsetInserted = true;
                    listener.onHeadsetInserted();
                }
            }
        }
    }

    @Override
    public void onHeadsetButtonPress(int keycode) {
        WaveBroadcastReceiverManager.WaveBroadcastReceiverCallbacks listener = sListener;
        if (listener != null) {
            listener.onHeadsetButtonPress(keycode);
        }
    }

    @Override
    public void onHeadsetButtonRelease(int keycode) {
        WaveBroadcastReceiverManager.WaveBroadcastReceiverCallbacks listener = sListener;
        if (listener != null) {
            listener.onHeadsetButtonRelease(keycode);
        }
    }

    /**
     * Only an ignored KEYCODE_HEADSETHOOK is reported, as onError; other ignored keycodes are
     * dropped.
     */
    @Override
    public void onIgnore(int keycode) {
        WaveBroadcastReceiverManager.WaveBroadcastReceiverCallbacks listener = sListener;
        if (listener != null) {
            switch(keycode) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    listener.onError(keycode);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns the state from the last plug broadcast handled with a listener set. It is false
     * until such a broadcast arrives.
     */
    public boolean getIsHeadsetInserted() {
        return sIsHeadsetInserted;
    }
}
