/*
 * Gives the session layer one place for Android services: vibration patterns, two sound pools,
 * text-to-speech, notifications, toasts, device identity, and a microphone and speaker that are
 * created lazily from a media device factory. The connection callbacks can speak the connection
 * state and vibrate, each gated by a preference. onResume and onPause keep a foreground flag, and
 * toasts asked for "only in background" check it. Text-to-speech starts asynchronously, so text
 * passed to speak before onInit reports success is queued and replayed in order. Codec, microphone
 * and speaker access all synchronise on the factory object, and onTerminate shuts the speech
 * engine down.
 */
package com.telraren.wave.thinclient.session;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import com.telraren.wave.thinclient.R;
import com.telraren.wave.thinclient.WaveNotification;
import com.telraren.wave.thinclient.WaveService;
import com.telraren.wave.thinclient.data.WavePreferences;
import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.media.WaveSoundPool;
import com.telraren.wave.thinclient.media.WtcMediaDeviceFactory;
import com.telraren.wave.thinclient.media.WtcMediaDeviceFactoryPlatform;
import com.telraren.wave.thinclient.media.WtcMediaDeviceMicrophonePlatform;
import com.telraren.wave.thinclient.media.WtcMediaDeviceSpeakerPlatform;
import com.telraren.wave.thinclient.util.WaveUtils;
import com.telraren.wave.thinclient.util.WtcString;
import com.telraren.wave.thinclient.util.WtcUtilsPlatform;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Responsible for platform-specific actions such as vibrating, playing sounds,
 * showing notifications, etc...
 */
public class WavePlatformManager
        implements TextToSpeech.OnInitListener {

    private static final String TAG = WtcLog.TAG(WavePlatformManager.class);

    /**
     * Each pattern starts with a wait before the vibrator turns on, then alternates on and off
     * times in milliseconds. Touch is a 10 ms buzz with no delay, trying is 75 ms, and success is
     * 250 ms.
     */
    private static long[] VIBRATE_PTT_TOUCH = new long[] {0, 10};
    private static long[] VIBRATE_PTT_TRYING = new long[] {0, 75};
    private static long[] VIBRATE_PTT_SUCCESS = new long[] {0, 250};
    /**
     * The error pattern is two 250 ms buzzes 100 ms apart, then 400 ms off. When vibrateError
     * repeats from index 0, that final 400 ms is the gap between repeats.
     */
    private static long[] VIBRATE_PTT_ERROR = new long[] {0, 250, 100, 250, 400};

    private final Context mContext;
    private final Class<?> mClassActivityMain;
    private final WavePreferences mPreferences;
    private final NotificationManager mNotificationManager;
    private final WaveDataConnectionManager mDataConnectionManager;
    private final Vibrator mVibrator;
    private final WaveSoundPool mSoundPool;
    /**
     * Looping sounds use their own pool, so soundStopLooping can stop them without touching
     * one-shot sounds in mSoundPool.
     */
    private final WaveSoundPool mLoopingSoundPool;
    private final WtcMediaDeviceFactory mMediaDeviceFactory;
    /**
     * Created on first request under the mMediaDeviceFactory monitor and then reused. No other
     * code in this class assigns it.
     */
    private WtcMediaDeviceMicrophonePlatform mMicrophone;
    private WtcMediaDeviceSpeakerPlatform mSpeaker;
    private final TextToSpeech mTextToSpeech;
    /**
     * Stays false until onInit reports SUCCESS, and onTerminate clears it again. While it is
     * false, speak adds text to mTextToSpeechQueue.
     */
    private boolean mIsTextToSpeechInitialized;
    /**
     * Holds text passed to speak before the engine was ready. onInit empties it in insertion
     * order.
     */
    private final List<String> mTextToSpeechQueue;
    /**
     * Written by onResume and onPause and read only by the showToast methods.
     */
    private boolean mIsInForeground;

    public static final String BUILD_MODEL_TC55 = "TC55";

    public WavePlatformManager(Context context, WavePreferences preferences, Class<?> classActivityMain) {
        // Passing a null factory makes the main constructor create a default
        // WtcMediaDeviceFactoryPlatform.
        this(context, preferences, classActivityMain, null);
    }

    public WavePlatformManager(Context context, WavePreferences preferences, Class<?> classActivityMain,
                               WtcMediaDeviceFactoryPlatform mediaDeviceFactory) {
        // Pre-conditions...
        if (context == null)
            throw new IllegalArgumentException("context cannot be null");
        // classActivityMain is not checked. If it is null, showNotification(int, String) shows
        // nothing and returns false.
        if (preferences == null)
            throw new IllegalArgumentException("preferences cannot be null");
        if (mediaDeviceFactory == null)
            mediaDeviceFactory = new WtcMediaDeviceFactoryPlatform();

        // Keep Us Some Values...
        mContext = context;
        mPreferences = preferences;
        mClassActivityMain = classActivityMain;
        mMediaDeviceFactory = mediaDeviceFactory;

        // Get Us Some System Services...
        mNotificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mDataConnectionManager = new WaveDataConnectionManager(mContext);
        mVibrator = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);

        // Create Some Sounds Players...
        mSoundPool = new WaveSoundPool(mContext);
        mLoopingSoundPool = new WaveSoundPool(mContext);

        // Busy-Work...
        mTextToSpeech = new TextToSpeech(mContext, this);
        mTextToSpeechQueue = new ArrayList<>();
        mIsTextToSpeechInitialized = false;

        mIsInForeground = false;
    }

    public Context getContext() { return mContext; }
    public WavePreferences getPreferences() { return mPreferences; }

    public boolean getDebugEnabled() { return mPreferences.getDebugEnabled(); }

    public String getString(int resId) {
        return mContext.getString(resId);
    }

    public String getQuantityString(int resId, int quantity, Object... args) {
        return mContext.getResources().getQuantityString(resId, quantity, args);
    }

    public String getAppDescription() {
        return mContext.getString(R.string.oem_package_code);
    }

    public String getPackageName() {
        return mContext.getPackageName();
    }

    public String getDeviceId() {
        TelephonyManager telephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // A null id, or an id made of a single repeated character, falls back to Build.SERIAL.
        String deviceId = telephonyManager.getDeviceId();
        // Fall back to the serial number when there is no device id or it is one repeated character
        if (deviceId == null ||
                deviceId.matches("((.)\\2+)"))
            deviceId = Build.SERIAL;
        return deviceId;
    }

    public String getAppVersion() {
        return WaveUtils.getVersionName(mContext, /*unknownVersionDefault*/ "0.0.0.1");
    }

    public WtcMediaDeviceFactory getMediaDeviceFactory() { return mMediaDeviceFactory; }

    public void setAudioCodec(byte audioCodec) {
        // Locking on the factory keeps a codec change from interleaving with getMicrophone or
        // getSpeaker creating a device. The setter is skipped when the codec is unchanged.
        synchronized (mMediaDeviceFactory) {
            if (audioCodec != mMediaDeviceFactory.getAudioCodec())
                mMediaDeviceFactory.setAudioCodec(audioCodec);
        }
    }

    public WtcMediaDeviceMicrophonePlatform getMicrophone() {
        synchronized (mMediaDeviceFactory) {
            // The first call creates the microphone, and later calls return that same instance
            // even after setAudioCodec changes the codec.
            if (mMicrophone == null)
                mMicrophone = mMediaDeviceFactory.createMicrophone();
            return mMicrophone;
        }
    }

    public WtcMediaDeviceSpeakerPlatform getSpeaker() {
        synchronized (mMediaDeviceFactory) {
            // The model check runs only once, when the speaker is created. On every model other
            // than TC55, the speaker keeps whatever stream type the factory gave it.
            if (mSpeaker == null) {
                mSpeaker = mMediaDeviceFactory.createSpeaker();
                // TC55 devices play through the voice call stream
                WtcLog.info(TAG, "Running on a " + WtcString.quote(Build.MANUFACTURER) + " " + WtcString.quote(getModel()) + " device");
                if (getModel().equals(BUILD_MODEL_TC55)) {
                    WtcLog.info(TAG, "Build.MODEL.equals(" + WtcString.quote(BUILD_MODEL_TC55) + "): Setting mSpeaker StreamType to AudioManager.STREAM_VOICE_CALL");
                    mSpeaker.setStreamType(AudioManager.STREAM_VOICE_CALL);
                }
            }
            return mSpeaker;
        }
    }

    public WaveDataConnectionManager getDataConnectionManager() { return mDataConnectionManager; }

    public boolean showNotification(int requestCode, int resIdContentText) {
        return showNotification(requestCode, getString(resIdContentText));
    }

    public boolean showNotification(int requestCode, String contentText) {
        // Stays false when there is no main activity class. Otherwise it becomes the result of
        // showNotification(WaveNotification).
        boolean result = false;
        if (mClassActivityMain != null) {
            String contentTitle = mContext.getString(R.string.oem_app_full_name);
            String tickerText = contentText;
            int iconSmall = R.drawable.ic_stat_connected;
            // The small icon depends on the request code: PRIVATE_LINE_STATUS gives info,
            // PRIVATE_CALL_STATUS gives call, and anything else the connected icon.
            switch (requestCode) {
                case WaveSessionManager.Notifications.PRIVATE_LINE_STATUS:
                    iconSmall = R.drawable.ic_stat_info;
                    break;
                case WaveSessionManager.Notifications.PRIVATE_CALL_STATUS:
                    iconSmall = R.drawable.ic_stat_call;
                    break;
            }
            Bitmap iconLarge = null;
            // Only request code ONGOING is ongoing, and showNotification(WaveNotification) routes it
            // to WaveService.
            boolean ongoing = requestCode == WaveSessionManager.Notifications.ONGOING;
            boolean onlyAlertOnce = true;
            boolean showInProgress = false;
            long when = -1;
            boolean showTimeInContentView = false;
            Intent notificationIntent = new Intent(mContext, mClassActivityMain);
            // FLAG_ACTIVITY_NEW_TASK is needed because mContext may not be an Activity, and
            // Android requires it when starting an activity from a non-activity context.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // PendingIntents that differ only in request code are distinct, so using the
            // notification's request code gives each notification its own tap intent.
            PendingIntent contentIntent = PendingIntent.getActivity(mContext, requestCode, notificationIntent, 0);
            PendingIntent deleteIntent = null;
            WaveNotification notification = new WaveNotification(mContext, requestCode,
                    contentTitle, contentText, tickerText, iconSmall, iconLarge, ongoing, onlyAlertOnce, showInProgress,
                    when, showTimeInContentView, contentIntent, deleteIntent);
            result = showNotification(notification);
        }
        return result;
    }

    public boolean showNotification(WaveNotification notification) {
        // The dismissable path always reports true, because NotificationManager.notify returns
        // nothing. For the ongoing path, startService returns null when the service cannot be
        // started, which gives false.
        boolean result = true;
        // The check is repeated here, so a WaveNotification built elsewhere with code ONGOING also
        // goes to the service.
        boolean ongoing = notification.getRequestCode() == WaveSessionManager.Notifications.ONGOING;
        if (ongoing) {
            // user can't dismiss the notification, run as a service:
            WtcLog.info(TAG, "showNotification: ongoing==true; Sending non-dismissable notification to WaveService: " + notification);
            Intent intentService = new Intent(mContext, WaveService.class);
            // The whole notification travels to WaveService as an intent extra under the key
            // "notification".
            intentService.putExtra("notification", notification);
            ComponentName serviceResult = mContext.startService(intentService);
            result = (serviceResult != null);
        }
        else {
            // user can dismiss the notification, run as a normal notification:
            WtcLog.info(TAG, "showNotification: ongoing==false; Showing dismissable notification: " + notification);
            // Posting again with the same request code replaces that notification instead of
            // adding a second one.
            mNotificationManager.notify(notification.getRequestCode(), notification.getNotification());
        }
        return result;
    }

    public boolean cancelNotification(int requestCode) {
        boolean result = true;
        // Must match the ONGOING routing in showNotification. stopService returns true only if the
        // service was running.
        if (requestCode == WaveSessionManager.Notifications.ONGOING) {
            // user couldn't dismiss, therefore service started, now stop the service:
            Intent intentService = new Intent(mContext, WaveService.class);
            result = mContext.stopService(intentService);
        }
        else {
            // user could dismiss, therefore a normal notification, now cancel the notification:
            mNotificationManager.cancel(requestCode);
        }
        return result;
    }

    public void showToastLong(String message, boolean onlyIfInBackground) {
        // A toast is shown when onlyIfInBackground is false or the app is not in the foreground.
        // For example, passing true after onResume and before onPause suppresses it.
        if (!onlyIfInBackground || !mIsInForeground)
            WtcUtilsPlatform.toastLong(mContext, message);
    }

    public void showToastLong(int message, boolean onlyIfInBackground) {
        if (!onlyIfInBackground || !mIsInForeground)
            WtcUtilsPlatform.toastLong(mContext, message);
    }

    public void showToastShort(String message, boolean onlyIfInBackground) {
        if (!onlyIfInBackground || !mIsInForeground)
            WtcUtilsPlatform.toastShort(mContext, message);
    }

    public void showToastShort(int message, boolean onlyIfInBackground) {
        if (!onlyIfInBackground || !mIsInForeground)
            WtcUtilsPlatform.toastShort(mContext, message);
    }

    public void onResume() {
        mIsInForeground = true;
    }

    public void onPause() {
        mIsInForeground = false;
    }

    /**
     * Only an engine that finished initialising is stopped; the engine is shut down in any case.
     * Texts still waiting stay in mTextToSpeechQueue.
     */
    public void onTerminate() {
        // stop is called only on an engine that finished starting. Clearing the flag sends any
        // later speak calls to mTextToSpeechQueue.
        if (mIsTextToSpeechInitialized) {
            mTextToSpeech.stop();    // Stop anything currently being spoken
            mIsTextToSpeechInitialized = false;
        }
        mTextToSpeech.shutdown();
    }

    public void onConnecting(WaveDataConnectionListener.WaveDataConnectionInfo dataConnectionInfo) {
        String msg = "Connecting over " + dataConnectionInfo.toSpeech(mContext);
        // Speech happens only if reachability speech is enabled in preferences, while the
        // vibration depends on the separate debug flag.
        debugSpeakReachability(msg);
        if (getDebugEnabled())
            vibrateTrying();
    }

    public void onReconnecting(WaveDataConnectionListener.WaveDataConnectionInfo dataConnectionInfo) {
        String msg = "Ree-connecting over " + dataConnectionInfo.toSpeech(mContext);
        debugSpeakReachability(msg);
        if (getDebugEnabled())
            vibrateTrying();
    }

    public void onConnected(WaveDataConnectionListener.WaveDataConnectionInfo dataConnectionInfo) {
        String msg = "Connected over " + dataConnectionInfo.toSpeech(mContext);
        debugSpeakReachability(msg);
        if (getDebugEnabled())
            vibrateSuccess();
    }

    public void onDisconnected(WaveDataConnectionListener.WaveDataConnectionInfo dataConnectionInfo, String specialMessageOrNull) {
        // Looping error sound and repeating vibration are stopped first, so a disconnect never
        // leaves an alarm running.
        stopAllLoopingSoundAndVibration();
        // The message is built from the parts that exist. With both inputs null or empty, msg
        // stays empty and nothing is spoken. With only a special message of "timeout", the result
        // is "Disconnected  due to timeout", with two spaces.
        String msg = "";
        if (dataConnectionInfo != null)
            msg += "from " + dataConnectionInfo.toSpeech(mContext);
        if (!WtcString.isNullOrEmpty(specialMessageOrNull))
            msg += " due to " + specialMessageOrNull;
        if (!WtcString.isNullOrEmpty(msg)) {
            msg = "Disconnected " + msg;
            debugSpeakReachability(msg);
        }
        if (getDebugEnabled())
            vibrateError(/*repeat*/false);
    }

    public void stopAllLoopingSoundAndVibration() {
        WtcLog.info(TAG, "+stopAllLoopingSoundAndVibration()");
        soundStopLooping();
        vibrateCancel();
        WtcLog.info(TAG, "-stopAllLoopingSoundAndVibration()");
    }

    public void soundStopLooping() {
        // Only the looping pool is stopped, and raiseOnComplete is false.
        mLoopingSoundPool.stop(/*raiseOnComplete*/false);
    }

    public void soundPlayPttTouchAndVibrate() {
        vibrateTouch();
        mSoundPool.playSound(R.raw.ptt_touch_tps, /*loop*/false);
    }

    public void soundPlayPttTryingAndVibrate(WaveSoundPool.OnSoundCompleteListener soundCompleteListener) {
        vibrateTrying();
        mSoundPool.playSound(R.raw.ptt_trying_tps, soundCompleteListener);
    }

    public void soundPlayPttErrorAndVibrate(boolean loop) {
        // With loop true, the vibration repeats as well. The sound goes to mLoopingSoundPool so
        // that soundStopLooping and stopAllLoopingSoundAndVibration can end both.
        vibrateError(loop);
        if (loop)
            mLoopingSoundPool.playSound(R.raw.ptt_error_tps, loop);
        else
            mSoundPool.playSound(R.raw.ptt_error_tps, loop);
    }

    public void soundPlayPttErrorAndVibrate(boolean loop, int toastMessage, boolean toastOnlyIfInBackground) {
        // A toastMessage of -1 means no string resource, and null is passed on as the toast text.
        soundPlayPttErrorAndVibrate(loop,
                (toastMessage == -1) ? null : mContext.getString(toastMessage),
                toastOnlyIfInBackground);
    }

    public void soundPlayPttErrorAndVibrate(boolean loop, String toastMessage, boolean toastOnlyIfInBackground) {
        WtcLog.info(TAG, "+soundPlayPttErrorAndVibrate(...)");
        soundPlayPttErrorAndVibrate(loop);
        showToastLong(toastMessage, toastOnlyIfInBackground);
        WtcLog.info(TAG, "-soundPlayPttErrorAndVibrate(...)");
    }

    public void soundPlayPttSuccessAndVibrate(WaveSoundPool.OnSoundCompleteListener soundCompleteListener) {
        vibrateSuccess();
        mSoundPool.playSound(R.raw.ptt_success_tps, soundCompleteListener);
    }

    public void soundPlayCallConnectedAndVibrate(WaveSoundPool.OnSoundCompleteListener soundCompleteListener) {
        // Connecting and hanging up reuse the receive intro and outro sounds with the success
        // vibration. The listener is handed to the sound pool.
        vibrateSuccess();
        mSoundPool.playSound(R.raw.ptt_rx_intro_tps, soundCompleteListener);
    }

    public void soundPlayCallHangupAndVibrate(WaveSoundPool.OnSoundCompleteListener soundCompleteListener) {
        vibrateSuccess();
        mSoundPool.playSound(R.raw.ptt_rx_outro_tps, soundCompleteListener);
    }

    public void soundPlayHeadphonesConnected() {
        mSoundPool.playSound(R.raw.headphones_connected, /*loop*/false);
    }

    public void soundPlayPttRxIntro() {
        mSoundPool.playSound(R.raw.ptt_rx_intro_tps, /*loop*/false);
    }

    public void vibrateCancel() {
        mVibrator.cancel();
    }

    public void vibrateTouch() {
        // Each vibrate method cancels first, so a new pattern replaces any running one, including
        // a repeating error pattern.
        vibrateCancel();
        mVibrator.vibrate(VIBRATE_PTT_TOUCH, /*noRepeat*/ -1);
    }

    public void vibrateTrying() {
        vibrateCancel();
        mVibrator.vibrate(VIBRATE_PTT_TRYING, /*noRepeat*/ -1);
    }

    public void vibrateSuccess() {
        vibrateCancel();
        mVibrator.vibrate(VIBRATE_PTT_SUCCESS, /*noRepeat*/ -1);
    }

    public void vibrateError(boolean repeat) {
        vibrateCancel();
        // vibrate(long[] pattern, int repeat)
        // parameter repeat:  Set to 0 to cause the pattern to repeat indefinitely,
        // or -1 to play the pattern once and never repeat.
        mVibrator.vibrate(VIBRATE_PTT_ERROR, repeat ? 0 : -1);
    }

    @Override
    public void onInit(int status) {
        // On failure the flag stays false, so the queue is kept and later speak calls keep adding
        // to it.
        mIsTextToSpeechInitialized = (status == TextToSpeech.SUCCESS);
        if (mIsTextToSpeechInitialized) {
            mTextToSpeech.setLanguage(Locale.getDefault());
            // Removing through the iterator empties the queue while walking it. QUEUE_ADD keeps
            // each queued text from flushing the one before it, so all of them are spoken in
            // order.
            for (Iterator<String> ittr = mTextToSpeechQueue.iterator(); ittr.hasNext();) {
                String text = ittr.next();
                ittr.remove();
                mTextToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null);
            }
        }
    }

    public void speak(String text) {
        // The default flushes, so this text interrupts whatever is being spoken. The debug
        // variants pass false so their messages wait their turn.
        speak(text, /*flush*/true);
    }

    public void speak(String text, boolean flush) {
        // Null or empty text is dropped and is not even queued.
        if (!WtcString.isNullOrEmpty(text)) {
            // The flush choice applies only once the engine is ready. Text queued before that is
            // later replayed with QUEUE_ADD whatever flush was passed.
            if (mIsTextToSpeechInitialized)
                mTextToSpeech.speak(text, flush ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null);
                // ...meaning THIS text will be the first thing spoken aloud, and all previously "spoken
                // aloud"(or queued up to be spoken) will be discarded, flushed out...
                //
                // ...or TextToSpeech.QUEUE_ADD -- meaning THIS text will be queued up to be spoken once
                // all previous "spoken aloud" texts are done.
            else
                mTextToSpeechQueue.add(text);
        }
    }

    public void debugSpeak(String text) {
        // Text spoken here will ONLY occur if debug speech has been enabled
        // in the preferences.
        //
        if (mPreferences.getDebugSpeakEnabled())
            speak(text, /*flush*/false);
    }

    public void debugSpeakReachability(String text) {
        // Text spoken here will ONLY occur if reachability speech has been enabled
        // in the preferences.
        //
        if (mPreferences.getDebugSpeakReachabilityEnabled())
            speak(text, /*flush*/false);
    }

    public String getModel() {
        // This is the value getSpeaker compares with BUILD_MODEL_TC55.
        return Build.MODEL;
    }

}
