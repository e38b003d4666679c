/*
 * Manages a group of Android event sources as one unit: a receiver for the Motorola R2 button
 * intent, the media-button component registered with AudioManager, a headset receiver with its own
 * filter, and an observer on the system media_button_receiver setting. start() and stop() are
 * guarded by mIsRegistered, so repeated calls do nothing, and restart() acts only while
 * registered. When the observed setting names another component, the observer calls restart(),
 * which registers this component again.
 */
package com.telraren.wave.thinclient.session;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;

import com.telraren.wave.thinclient.logging.WtcLog;

public class WaveBroadcastReceiverManager {
    public interface WaveBroadcastReceiverCallbacks {
        void onError(int errorCode);

        void onHeadsetButtonPress(int keyCode);

        void onHeadsetButtonRelease(int keyCode);

        void onHeadsetInserted();

        void onHeadsetRemoved();

        void onMotorolaButtonR2(boolean pressed);

        void onScreenOff();

        void onScreenOn();
    }

    private static final String TAG = WtcLog.TAG(WaveBroadcastReceiverManager.class);

    /**
     * Intent category that signifies a Motorola button event.
     */
    public static final String INTENT_CATEGORY_MOTOROLA_BUTTON = "com.motorolasolutions.button";

    /**
     * Motorola programmable button R2 intent action.
     */
    public static final String INTENT_ACTION_MOTOROLA_BUTTON_R2 = "com.motorolasolutions.button.R2";

    private final WaveInputReceiver mInputReceiver;
    private final WaveMediaHeadsetReceiver mHeadsetReceiver;
    private final Context mContext;
    private final ComponentName mMediaButtonComponentName;
    private final AudioManager mAudioManager;
    private final IntentFilter mRequestFilter;
    private final SettingsObserver mSettingsObserver;

    /**
     * True from start() until the next stop(). It keeps receivers from being registered twice or
     * unregistered when they were never registered.
     */
    private boolean mIsRegistered;

    public WaveBroadcastReceiverManager(WavePlatformManager platformManager,
                                        WaveBroadcastReceiverCallbacks listener) {
        if (platformManager == null) {
            throw new IllegalArgumentException("platformManager cannot be null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null");
        }

        mContext = platformManager.getContext();
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mInputReceiver = new WaveInputReceiver(listener);
        mHeadsetReceiver = new WaveMediaHeadsetReceiver(listener);
        // Names WaveMediaHeadsetReceiver within this package. SettingsObserver compares the
        // flattened form of this same name with the system setting.
        mMediaButtonComponentName =
                new ComponentName(mContext.getPackageName(),
                        WaveMediaHeadsetReceiver.class.getName());

        mSettingsObserver = new SettingsObserver(mContext, mMediaButtonComponentName);

        // An intent matches this filter only if its action is the R2 action and each of its
        // categories appears in the filter.
        mRequestFilter = new IntentFilter();
        mRequestFilter.addCategory(INTENT_CATEGORY_MOTOROLA_BUTTON);
        mRequestFilter.addAction(INTENT_ACTION_MOTOROLA_BUTTON_R2);
    }

    public void start() {
        if (!mIsRegistered) {
            // register to get the Motorola keypresses
            mContext.registerReceiver(mInputReceiver, mRequestFilter);

            // register to receive android.intent.action.MEDIA_BUTTON
            mAudioManager.registerMediaButtonEventReceiver(mMediaButtonComponentName);

            mContext.registerReceiver(mHeadsetReceiver, mHeadsetReceiver.getFilter());

            mSettingsObserver.start();

            mIsRegistered = true;
        }
    }

    public void stop() {
        if (mIsRegistered) {
            // The flag is cleared before unregistering, so if one of the unregister calls throws,
            // a later stop() will not repeat them.
            mIsRegistered = false;

            mAudioManager.unregisterMediaButtonEventReceiver(mMediaButtonComponentName);
            mContext.unregisterReceiver(mHeadsetReceiver);
            mSettingsObserver.stop();
            mContext.unregisterReceiver(mInputReceiver);
        }
    }

    /**
     * Does nothing while stopped, so a late observer callback cannot turn back on the receivers
     * that stop() turned off.
     */
    public void restart() {
        if (mIsRegistered) {
            stop();
            start();
        }
    }

    public boolean getIsHeadsetInserted() {
        return mHeadsetReceiver.getIsHeadsetInserted();
    }

    private class SettingsObserver extends ContentObserver {
        private static final String MEDIA_BUTTON_RECEIVER = "media_button_receiver";

        private final Context mContext;
        private final ContentResolver mContentResolver;
        private final ComponentName mComponentName;

        SettingsObserver(Context context, ComponentName componentName) {
            // new Handler() binds to the Looper of the thread that constructs the observer, so
            // onChange is delivered on that thread.
            super(new Handler());

            mContext = context;
            mContentResolver = mContext.getContentResolver();
            mComponentName = componentName;
        }

        public void start() {
            Uri uri = Settings.System.getUriFor(MEDIA_BUTTON_RECEIVER);
            // With notifyForDescendants set to false, only changes to this exact setting URI are
            // reported.
            mContentResolver.registerContentObserver(uri, false, this);
        }

        public void stop() {
            mContentResolver.unregisterContentObserver(this);
        }

        @Override
        public void onChange(boolean selfChange) {
            WtcLog.debug(TAG, "onChange(selfChange=" + selfChange + ")");

            String currentReceiver =
                    Settings.System.getString(mContentResolver, MEDIA_BUTTON_RECEIVER);
            String componentNameStr = mComponentName.flattenToString();

            // For example, if the setting holds another package's flattened component, or is null,
            // it does not equal componentNameStr, so restart() registers this component again.
            // Once the setting equals componentNameStr, later changes cause no further restart.
            if (!selfChange && !componentNameStr.equals(currentReceiver)) {
                WtcLog.warn(TAG, componentNameStr + " stealing MEDIA_BUTTON_RECEIVER"
                        + " from " + currentReceiver);
                restart();
            }
        }
    }
}
