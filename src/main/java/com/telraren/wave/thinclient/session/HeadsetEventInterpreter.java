package com.telraren.wave.thinclient.session;

import android.view.KeyEvent;

import com.telraren.wave.thinclient.logging.WtcLog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Interprets headset button events sent from headphones through the Android framework.  This is a
 * thin layer on top of actual android.content.Intent events that filters and summarizes activity
 * from a headset.
 */
public class HeadsetEventInterpreter {
    /**
     * Receives the summarized headset events; all three methods take the key code from the
     * originating KeyEvent.
     */
    public static interface HeadsetInterpreterCallbacks {
        /**
         * Called when the user presses the headset button.
         */
        void onHeadsetButtonPress(int keyCode);

        /**
         * Called when the user releases the headset button.
         */
        void onHeadsetButtonRelease(int keyCode);

        /**
         * Called when an event should be ignored.
         *
         * @param keyCode The key code passed into onEvent()
         */
        void onIgnore(int keyCode);
    }

    private static final String TAG = WtcLog.TAG(HeadsetEventInterpreter.class);

    // set to a large enough delay so that the consecutive events are ignored
    private final long ENABLE_DELAY_MS = 750;
    private final HeadsetInterpreterCallbacks mEventListener;

    private TimerTask mTimerTask;
    private Timer mTimer;
    /**
     * Reset to false in the constructor, so input is accepted as soon as the interpreter exists.
     */
    private boolean mIgnoringInput = true;
    private boolean mPressed = false;
    private final Object mSyncIgnore;

    public HeadsetEventInterpreter(HeadsetInterpreterCallbacks eventListener) {
        if (eventListener == null) {
            throw new IllegalArgumentException("eventListener cannot be null");
        }
        mEventListener = eventListener;
        mIgnoringInput = false;
        mSyncIgnore = new Object();
    }

    /**
     * Processes a headset event.
     *
     * @param keyEvent The event to process.
     */
    public void onEvent(KeyEvent keyEvent) {
        if (keyEvent != null) {
            WtcLog.verbose(TAG, "onEvent: keyCode=" + keyEvent.getKeyCode());

            int keyAction = keyEvent.getAction();
            int keyCode = keyEvent.getKeyCode();

            switch (keyAction) {
                case KeyEvent.ACTION_DOWN:
                    buttonDown(keyCode);
                    break;

                case KeyEvent.ACTION_UP:
                    buttonUp(keyCode, true);
                    break;
            }
        }
    } // end onEvent()

    /**
     * Only one re-enable task may be pending. The old task and timer are cancelled first, and
     * cancelling the Timer also ends its background thread. Input resumes 750 ms after the most
     * recent call. For example, a DOWN arriving 500 ms into the window pushes re-enabling out to
     * 1250 ms after the first call.
     */
    private void doIgnoreTimer() {
        synchronized (mSyncIgnore) {
            if (mTimerTask != null) {
                mTimerTask.cancel();
            }
            if (mTimer != null) {
                mTimer.cancel();
            }

            mIgnoringInput = true;

            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    synchronized (mSyncIgnore) {
                        mIgnoringInput = false;
                    }
                }
            };

            mTimer = new Timer();
            mTimer.schedule(mTimerTask, ENABLE_DELAY_MS);
        }
    }

    /**
     * mPressed is only changed while mSyncIgnore is held, through buttonDown.
     */
    private void doHeadsetPress(int keyCode) {
        mPressed = true;
        mEventListener.onHeadsetButtonPress(keyCode);
    }

    private void doHeadsetRelease(int keyCode) {
        mPressed = false;
        mEventListener.onHeadsetButtonRelease(keyCode);
        doIgnoreTimer();
    }

    private void buttonUp(int keyCode, boolean launchTimer) {
    }

    /**
     * Successive accepted ACTION_DOWNs alternate between press and release, and every release
     * opens an ignore window. Listener callbacks run while mSyncIgnore is held.
     */
    private void buttonDown(int keyCode) {
        synchronized (mSyncIgnore) {
            if (!mIgnoringInput) {
                if (!mPressed) {
                    doHeadsetPress(keyCode);

                } else {
                    // a second ACTION_DOWN toggles the button back to released
                    doHeadsetRelease(keyCode);
                }

            } else {
                // still within the ignore window; extend it
                doIgnoreTimer();
            }
        }
    }
}
