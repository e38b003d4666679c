/*
 * Reads and writes per-user settings, each under its own key in the FILE_NAME_USER preferences
 * file, through the typed get and put helpers inherited from WavePreferences. Each getter passes a
 * default that comes back when its key has never been written. The analytics mode is stored as the
 * enum constant's name and parsed back with valueOf, and its key also drives first-run detection:
 * getIsFirstRun stays true until setAnalyticsMode has been called once.
 */
package com.telraren.wave.communicator.oem.data;

import android.content.Context;

import com.telraren.wave.thinclient.data.WavePreferences;
import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.util.WtcString;

public class PreferencesOem extends WavePreferences
{
    private static final String TAG = WtcLog.TAG(PreferencesOem.class);

    /**
     * These strings are the keys the values are persisted under, so renaming one makes an already
     * stored value unreachable and its getter falls back to its default.
     */
    private static final String KEY_USER_ANALYTICS_MODE                 = "pref_user_analytics_mode";
    private static final String KEY_USER_MANUALLY_SELECTED_TAB_INDEX    = "pref_user_manually_selected_tab_index";
    private static final String KEY_USER_HEADSET_EXCLUSIVE              = "pref_user_headset_exclusive";
    private static final String KEY_USER_CHANNEL_ACTIVITY_ANNOUNCEMENT  = "pref_user_channel_activity_announcement";
    private static final String KEY_USER_LOCATION_SHARING_ENABLED       = "pref_user_location_sharing_enabled";
    private static final String KEY_USER_LOCATION_SHARING_INTERVAL_MS   = "pref_user_location_sharing_interval_ms";
    private static final String KEY_USER_LOCATION_SHARING_ACCURACY_METERS = "pref_user_location_sharing_accuracy_meters";

    /**
     * 60 * 1000 = 60000 ms, one minute, returned by getLocationSharingIntervalMs until an interval
     * is saved.
     */
    public static final int DEFAULT_LOCATION_SHARING_INTERVAL_TIME_MS = 60 * 1000;
    public static final int DEFAULT_LOCATION_SHARING_ACCURACY_METERS = 100;

    /**
     * Constant names are what gets persisted, so renaming or removing a constant makes valueOf
     * throw IllegalArgumentException for a value stored under the old name.
     */
    public static enum AnalyticsMode
    {
        None,
        Anonymous,
        Normal
    }

    /**
     * Constructor
     */
    public PreferencesOem(Context context)
    {
        super(context);
    }

    //! Getter      : Returns the Wave analytics mode
    //! Setter      : Sets the Wave analytics mode
    public AnalyticsMode getAnalyticsMode()
    {
        // The empty-string default marks a missing key, which the check below turns into Normal.
        String value =
            getString(
                mContext,
                FILE_NAME_USER,
                KEY_USER_ANALYTICS_MODE,
                ""
            );

        if(WtcString.isNullOrEmpty(value))
        {
            value = AnalyticsMode.Normal.name();
        }

        // A stored string that matches no constant name exactly, case included, makes valueOf
        // throw IllegalArgumentException.
        return AnalyticsMode.valueOf(value);
    }

    public void setAnalyticsMode(AnalyticsMode value)
    {
        // value.name() throws NullPointerException on a null mode, so nothing is written in that
        // case.
        putString(
            mContext,
            FILE_NAME_USER,
            KEY_USER_ANALYTICS_MODE,
            value.name()
        );
    }

    public boolean getIsFirstRun()
    {
        // Only the key's presence is tested, not its value, so storing any mode, None included,
        // ends the first run.
        return !getPrivatePreferences(mContext, FILE_NAME_USER).contains(KEY_USER_ANALYTICS_MODE);
    }

    public int getLastManuallySelectedTabIndex()
    {
        // Returns 0, the first tab, until a tab index has been saved.
        return
                getInt(
                        mContext,
                        FILE_NAME_USER,
                        KEY_USER_MANUALLY_SELECTED_TAB_INDEX,
                        0);
    }

    public void setLastManuallySelectedTabIndex(int tabIndex)
    {
        putInt(
                mContext,
                FILE_NAME_USER,
                KEY_USER_MANUALLY_SELECTED_TAB_INDEX,
                tabIndex);
    }

    public boolean getHeadsetExclusive()
    {
        // Off until explicitly enabled.
        return
            getBoolean(
                mContext,
                FILE_NAME_USER,
                KEY_USER_HEADSET_EXCLUSIVE,
                false);
    }

    public void setHeadsetExclusive(boolean newValue)
    {
        putBoolean(
            mContext,
            FILE_NAME_USER,
            KEY_USER_HEADSET_EXCLUSIVE,
            newValue);
    }

    public boolean getChannelActivityAnnouncement() {
        return
            getBoolean(
                mContext,
                FILE_NAME_USER,
                KEY_USER_CHANNEL_ACTIVITY_ANNOUNCEMENT,
                false);
    }

    public void setChannelActivityAnnouncement(boolean newValue) {
        putBoolean(
            mContext,
            FILE_NAME_USER,
            KEY_USER_CHANNEL_ACTIVITY_ANNOUNCEMENT,
            newValue);
    }

    public boolean getLocationSharingEnabled() {
        return
            getBoolean(
                mContext,
                FILE_NAME_USER,
                KEY_USER_LOCATION_SHARING_ENABLED,
                false);
    }

    public void setLocationSharingEnabled(boolean newValue) {
        putBoolean(
            mContext,
            FILE_NAME_USER,
            KEY_USER_LOCATION_SHARING_ENABLED,
            newValue);
    }

    public int getLocationSharingIntervalMs() {
        // An interval that was never saved reads as the one-minute default.
        return
            getInt(
                mContext,
                FILE_NAME_USER,
                KEY_USER_LOCATION_SHARING_INTERVAL_MS,
                DEFAULT_LOCATION_SHARING_INTERVAL_TIME_MS);
    }

    public void setLocationSharingIntervalMs(int newValue) {
        putInt(
            mContext,
            FILE_NAME_USER,
            KEY_USER_LOCATION_SHARING_INTERVAL_MS,
            newValue);
    }

    public int getLocationSharingAccuracyMeters() {
        // Reads as 100 meters until a value is saved.
        return
            getInt(
                mContext,
                FILE_NAME_USER,
                KEY_USER_LOCATION_SHARING_ACCURACY_METERS,
                DEFAULT_LOCATION_SHARING_ACCURACY_METERS);
    }

    public void setLocationSharingAccuracyMeters(int newValue) {
        putInt(
            mContext,
            FILE_NAME_USER,
            KEY_USER_LOCATION_SHARING_ACCURACY_METERS,
            newValue);
    }
}
