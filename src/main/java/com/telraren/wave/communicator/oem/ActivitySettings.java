/*
 * Shows the app's settings screen: the activity only sets orientation, volume stream and the up
 * button, then puts a FragmentSettings in its content view, and that fragment does the real work.
 * The fragment inflates the preference XML, finds each preference by key, sets its initial state
 * from PreferencesOem or live objects, and attaches a listener. Each listener writes changes back
 * to PreferencesOem, the session manager, the platform manager or static flags. updatePreferences
 * then adds or removes the location-sharing, advanced and debug groups, so it must run after all
 * held preference fields are assigned. A sign-out menu item reports back to the caller through the
 * result code RESULT_SIGN_OUT.
 */
package com.telraren.wave.communicator.oem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.github.machinarius.preferencefragment.PreferenceFragment;
import com.telraren.wave.communicator.oem.data.PreferencesOem;
import com.telraren.wave.communicator.oem.location.LocationManagerOem;
import com.telraren.wave.communicator.oem.session.WaveSessionManagerOem;
import com.telraren.wave.communicator.util.UtilsOem;
import com.telraren.wave.thinclient.WtcClientChannel;
import com.telraren.wave.thinclient.WtcStack;
import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.session.WavePlatformManager;
import com.telraren.wave.thinclient.session.WaveSessionManager;
import com.telraren.wave.thinclient.util.WaveLogCat;
import com.telraren.wave.thinclient.util.WtcUtilsPlatform;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Hosts FragmentSettings as its whole content, finishes on the up button, and lets the fragment
 * set a sign-out result for the caller.
 */
public class ActivitySettings extends ActionBarActivity {
    /**
     * Used for log lines, and also by the nested fragment as the fragment tag of the location
     * prompt dialog.
     */
    private static final String TAG = WtcLog.TAG(ActivitySettings.class);

    /**
     * Fragment tag for the settings fragment in the support fragment manager.
     */
    public static final String TAG_PREFERENCES = "preferences";
    /**
     * Activity.RESULT_FIRST_USER is 1, so this is 2, which cannot be confused with RESULT_OK (-1)
     * or RESULT_CANCELED (0).
     */
    public static final int RESULT_SIGN_OUT = Activity.RESULT_FIRST_USER + 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        WtcLog.info(TAG, "+onCreate(savedInstanceState = " + savedInstanceState + ")");
        super.onCreate(savedInstanceState);


        // Ignore the orientation sensor on phones
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE means the device has no telephony radio, so only devices reporting a
        // radio type are locked to an orientation chosen without the sensor; devices without one
        // keep rotating.
        if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }

        // The volume keys adjust STREAM_MUSIC while this activity is in front, the same stream the
        // debug speaker option selects when it is unchecked.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        UtilsOem.enableDeviceMenuButtonToShowOverflowMenu(this);
        ActionBar actionBar = getSupportActionBar();

        // Setup up button on action bar
        actionBar.setDisplayHomeAsUpEnabled(true);


        // replace swaps out any fragment already in the content view, so after the activity is
        // recreated a fresh FragmentSettings takes the place of the restored one instead of
        // stacking on top of it.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, new FragmentSettings(), TAG_PREFERENCES)
                .commit();
        WtcLog.info(TAG, "-onCreate");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        int itemId = item.getItemId();
        switch (itemId) {
            // Finishing without calling setResult leaves the default result, RESULT_CANCELED, for
            // a caller that started this activity for a result.
            case android.R.id.home: // up button on action bar
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Static and with a public no-argument constructor so the fragment manager can recreate it
     * after a configuration change without an enclosing activity instance.
     */
    public static class FragmentSettings extends PreferenceFragment {
        /**
         * These four are fetched from the application in onCreate; every listener below depends on
         * them being set first.
         */
        private ApplicationOem mApplication;
        private WavePlatformManager mPlatformManager;
        private WaveSessionManagerOem mSessionManager;
        private PreferencesOem mPreferences;

        /**
         * Held because updatePreferences removes these from the hierarchy and re-adds them; once
         * removed, findPreference on the screen can no longer return them, so these references are
         * the only way back.
         */
        private PreferenceScreen mScreenTop;
        private PreferenceScreen mScreenAdvanced;
        private PreferenceCategory mCategoryDebug;

        private CheckBoxPreference mPrefLocationSharingEnabled;
        private ListPreference mPrefLocationSharingIntervalMs;


        /**
         * Required empty constructor for fragment re-instantiation.
         */
        public FragmentSettings() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FragmentActivity activity = getActivity();
            // The cast requires the application class to be ApplicationOem; any other class throws
            // ClassCastException here.
            mApplication = (ApplicationOem) activity.getApplication();
            mPlatformManager = mApplication.getPlatformManager();
            mSessionManager = mApplication.getSessionManager();
            mPreferences = mApplication.getPreferences();
            // Without this the framework would not call onCreateOptionsMenu or
            // onPrepareOptionsMenu on this fragment.
            setHasOptionsMenu(true);

            // Every findPreference call below depends on this inflation having run first.
            addPreferencesFromResource(R.xml.preferences);

            // Root screen that showPreference adds children to and removes them from;
            // showPreference throws IllegalArgumentException if this lookup returns null.
            mScreenTop = (PreferenceScreen) findPreference("screen_top");

            CheckBoxPreference prefRememberPassword = (CheckBoxPreference) findPreference("pref_remember_password");
            if (prefRememberPassword != null) {
                prefRememberPassword.setChecked(mPreferences.getRememberPassword());
                prefRememberPassword.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // For a CheckBoxPreference the proposed value arrives as a Boolean,
                        // unboxed by this cast.
                        boolean rememberPassword = (boolean) newValue;
                        String password = null;
                        // Turning the option on copies the password used by the last connect into
                        // storage; turning it off leaves password null, so the stored password is
                        // overwritten with null.
                        if (rememberPassword) {
                            password = mSessionManager.getLastStartConnectInfo().getPassword();
                        }
                        mPreferences.setRememberPassword(rememberPassword);
                        mPreferences.setPassword(password);

                        // Returning true lets the checkbox take its new checked state.
                        return true;
                    }
                });
            }


            mPrefLocationSharingEnabled = (CheckBoxPreference) findPreference("pref_location_sharing");
            if (mPrefLocationSharingEnabled != null) {
                mPrefLocationSharingEnabled.setChecked(mPreferences.getLocationSharingEnabled());
                mPrefLocationSharingEnabled.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        boolean isEnabled = (boolean) newValue;
                        boolean prefUpdated;

                        LocationManagerOem locationManager = mSessionManager.getLocationManager();
                        // Turning sharing on while device location is off only shows a prompt and
                        // returns false, so the checkbox stays unchecked; the user must enable
                        // location in system settings and tap again. Turning it off, or on with
                        // location already enabled, goes straight to the session manager.
                        if (isEnabled && !locationManager.getIsLocationEnabled()) {
                            // A ResultReceiver built with a null Handler runs onReceiveResult
                            // directly on whichever thread sends the result.
                            FragmentDialogPrompt fragment = FragmentDialogPrompt.newInstance(
                                            android.R.drawable.ic_menu_mylocation,
                                            R.string.settings_share_location,
                                            R.string.settings_location_sharing_enable_device_prompt,
                                            R.string.yes,
                                            R.string.no,
                                            new ResultReceiver(null) {
                                                @Override
                                                protected void onReceiveResult(int resultCode, Bundle resultData) {
                                                    // Only RESULT_POSITIVE opens the system location
                                                    // settings. Any other result does nothing, and
                                                    // sharing stays off either way.
                                                    if (resultCode == FragmentDialogPrompt.RESULT_POSITIVE) {
                                                        String action = Settings.ACTION_LOCATION_SOURCE_SETTINGS;
                                                        Intent intent = new Intent(action);
                                                        // This is the fragment's startActivity, so the
                                                        // fragment must still be attached when the dialog
                                                        // result arrives.
                                                        startActivity(intent);
                                                    }
                                                }

                                            }
                            );

                            FragmentActivity activity = getActivity();
                            fragment.show(activity.getSupportFragmentManager(), TAG);
                            // Rejecting the change keeps the checkbox unchecked while the prompt
                            // is showing.
                            prefUpdated = false;
                        } else {
                            mSessionManager.setLocationSharingEnabled(isEnabled);
                            prefUpdated = true;
                        }

                        return prefUpdated;
                    }
                });
            }


            CheckBoxPreference prefIncomingChannelAudioSound = (CheckBoxPreference) findPreference("pref_announce_incoming_channel_audio_sound");
            if (prefIncomingChannelAudioSound != null) {
                // Initial state comes from storage; the listener only writes the new value back
                // and returns true to accept it.
                prefIncomingChannelAudioSound.setChecked(mPreferences.getPlaySoundPttRxIntro());
                prefIncomingChannelAudioSound.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        boolean incomingAudioSoundEnabled = (boolean) newValue;
                        mPreferences.setPlaySoundPttRxIntro(incomingAudioSoundEnabled);
                        return true;
                    }
                });
            }


            CheckBoxPreference prefIncomingAudioSound = (CheckBoxPreference) findPreference("pref_announce_incoming_private_call_sound");
            if (prefIncomingAudioSound != null) {
                // Same pattern as above: read from storage, write back on change, always accept.
                prefIncomingAudioSound.setChecked(mPreferences.getAnnounceIncomingPrivateCallEnabled());
                prefIncomingAudioSound.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        boolean incomingAudioSoundEnabled = (boolean) newValue;
                        mPreferences.setAnnounceIncomingPrivateCallEnabled(incomingAudioSoundEnabled);
                        return true;
                    }
                });
            }

            CheckBoxPreference prefHeadsetExclusive = (CheckBoxPreference) findPreference("pref_headset_exclusive");
            if (prefHeadsetExclusive != null) {
                prefHeadsetExclusive.setChecked(mPreferences.getHeadsetExclusive());
                prefHeadsetExclusive.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        boolean exclusive = (boolean) newValue;
                        // The preference is written before the message is sent, so a handler of
                        // HEADSET_STATE_CHANGED that reads this preference sees the new value; the
                        // two int arguments and the object are passed as zero and null.
                        mPreferences.setHeadsetExclusive(exclusive);

                        mSessionManager.sendMessage(
                                WaveSessionManager.Messages.HEADSET_STATE_CHANGED,
                                0,
                                0,
                                null);
                        return true;
                    }
                });
            }

            // The About section is filled only when the XML defines screen_about; the lookups
            // inside it use their results without a null check, so those child keys must exist
            // whenever screen_about does.
            PreferenceScreen screenAbout = (PreferenceScreen) findPreference("screen_about");
            if (screenAbout != null) {
                String version = mPlatformManager.getAppVersion();
                // The app version string is inserted into the formatted resource, and the same
                // text is used as the screen summary and the version item's title.
                String summary = String.format(getString(R.string.settings_about_version_formatted), version);
                screenAbout.setSummary(summary);

                Preference prefAboutVersion = findPreference("screen_about_version");
                prefAboutVersion.setTitle(summary);

                prefAboutVersion.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        WtcUtilsPlatform.toastShort(preference.getContext(), "TODO: Check for updates...");
                        return true;
                    }
                });

                // The proxy version text comes from the session manager and fills a second
                // formatted string shown as the proxy item's title.
                String proxyVersionRelease = mSessionManager.getProxyVersionText();

                String wave_version_formatted = String.format(getString(R.string.settings_about_proxy_version_formatted), proxyVersionRelease);
                screenAbout.setSummary(summary);

                Preference prefAboutProxy = findPreference("screen_about_proxy");
                prefAboutProxy.setTitle(wave_version_formatted);

                //Update "Copyright" text
                String copyright = String.format(
                        getString(R.string.settings_about_copyright_description_company_name_formatted),
                        getString(R.string.oem_copyright_year),
                        getString(R.string.oem_company_name));
                Preference prefAboutCopyright = findPreference("screen_about_copyright");
                prefAboutCopyright.setSummary(copyright);

                //Update "Trademark" text
                String trademark = String.format(getString(R.string.settings_about_trademark_description_formatted),
                        getString(R.string.oem_app_full_name),
                        getString(R.string.oem_app_full_name),
                        getString(R.string.oem_company_name));
                // The trademark format takes the app's full name twice, then the company name,
                // filling its placeholders by position.
                Preference prefAboutTrademark = findPreference("screen_about_trademark");
                prefAboutTrademark.setSummary(trademark);
            }

            // Held for updatePreferences, which hides this screen together with the
            // location-sharing checkbox.
            mScreenAdvanced = (PreferenceScreen) findPreference("screen_advanced");

            mPrefLocationSharingIntervalMs = (ListPreference) findPreference("pref_advanced_location_sharing_interval_ms");
            if (mPrefLocationSharingIntervalMs != null) {
                // The stored int becomes the list value as a string, for example 60000 becomes
                // "60000"; calling the handler with reset false stores the same value again and
                // sets the summary without touching the session.
                int locationUpdateIntervalMs = mPreferences.getLocationSharingIntervalMs();
                mPrefLocationSharingIntervalMs.setValue(String.valueOf(locationUpdateIntervalMs));
                onLocationSharingIntervalMs(mPrefLocationSharingIntervalMs, locationUpdateIntervalMs, false);
                // Entries are loaded after the value is set, so this call can check the stored
                // value against the real entry list and fall back to the default if it is missing.
                initPrefLocationIntervalMsValues(mPrefLocationSharingIntervalMs);

                mPrefLocationSharingIntervalMs.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // ListPreference stores its entry values as strings, so the proposed value
                        // is parsed back to an int; a non-numeric entry value would throw
                        // NumberFormatException.
                        int newLocationUpdateIntervalMs = Integer.valueOf((String) newValue);
                        return onLocationSharingIntervalMs(preference, newLocationUpdateIntervalMs, true);
                    }
                });
            }

            Preference prefOpenSourceSoftware = findPreference("screen_oss_list");
            if (prefOpenSourceSoftware != null) {
                prefOpenSourceSoftware.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Context context = preference.getContext();
                        // A short toast is shown before the open-source list activity starts.
                        WtcUtilsPlatform.toastShort(context, R.string.please_wait);
                        Intent intent = new Intent(context, ActivityOpenSourceSoftware.class);
                        context.startActivity(intent);
                        return true;
                    }
                });
            }

            // Held so updatePreferences can show this category only while the stored debug flag is
            // set.
            mCategoryDebug = (PreferenceCategory) findPreference("category_debug");

            CheckBoxPreference prefDebugSpeakerStreamVoiceCall = (CheckBoxPreference) findPreference("pref_debug_speaker_stream_voice_call");
            if (prefDebugSpeakerStreamVoiceCall != null) {
                // The checked state reflects the speaker's current stream type rather than any
                // stored preference, and the listener writes only to the speaker, so this choice
                // is not persisted here.
                boolean streamingVocalCall = mPlatformManager.getSpeaker().getStreamType() == AudioManager.STREAM_VOICE_CALL;
                prefDebugSpeakerStreamVoiceCall.setChecked(streamingVocalCall);

                prefDebugSpeakerStreamVoiceCall.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        boolean value = (boolean) newValue;
                        // Checked selects STREAM_VOICE_CALL and unchecked selects STREAM_MUSIC,
                        // applied to the speaker at once.
                        int streamType = value ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
                        mPlatformManager.getSpeaker().setStreamType(streamType);
                        return true;
                    }
                });
            }

            CheckBoxPreference prefDebugSpeakEnabled = (CheckBoxPreference) findPreference("pref_debug_speak_enabled");
            if (prefDebugSpeakEnabled != null) {
                prefDebugSpeakEnabled.setChecked(mPreferences.getDebugSpeakEnabled());
                prefDebugSpeakEnabled.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        boolean value = (boolean) newValue;
                        // Speaks "Hello!" when turning the option on and "Goodbye!" when turning
                        // it off, before the new value is stored.
                        mPlatformManager.speak(value ? "Hello!" : "Goodbye!");
                        mPreferences.setDebugSpeakEnabled(value);
                        return true;
                    }
                });
            }


            CheckBoxPreference prefDebugSpeakReachabilityEnabled = (CheckBoxPreference) findPreference("pref_debug_speak_reachability_enabled");
            if (prefDebugSpeakReachabilityEnabled != null) {
                prefDebugSpeakReachabilityEnabled.setChecked(mPreferences.getDebugSpeakReachabilityEnabled());
                prefDebugSpeakReachabilityEnabled.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        boolean value = (boolean) newValue;
                        // Same spoken feedback as the option above, then the reachability flag is
                        // stored.
                        mPlatformManager.speak(value ? "Hello!" : "Goodbye!");
                        mPreferences.setDebugSpeakReachabilityEnabled(value);
                        return true;
                    }
                });
            }


            CheckBoxPreference prefDebugLogVerboseChannelActivity = (CheckBoxPreference) findPreference("pref_debug_log_verbose_channel_activity");
            if (prefDebugLogVerboseChannelActivity != null) {
                // Reads and writes a static field on WtcClientChannel with no persistence, so the
                // setting lasts only as long as the process.
                prefDebugLogVerboseChannelActivity.setChecked(WtcClientChannel.VERBOSE_LOG_CHANNEL_ACTIVITY);
                prefDebugLogVerboseChannelActivity.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        boolean value = (boolean) newValue;
                        WtcClientChannel.VERBOSE_LOG_CHANNEL_ACTIVITY = value;
                        return true;
                    }
                });
            }

            CheckBoxPreference prefFakeAddressBook = (CheckBoxPreference) findPreference("pref_fake_address_book");
            if (prefFakeAddressBook != null) {
                prefFakeAddressBook.setChecked(mPreferences.getFakeAddressBook());
                prefFakeAddressBook.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        boolean value = (boolean) newValue;
                        mPreferences.setFakeAddressBook(value);
                        // The value is both stored and mirrored into the static WtcStack flag
                        // before the address book refresh is requested through the session
                        // manager.
                        WtcStack.FAKE_ADDRESS_BOOK = value;
                        // Refresh new address book
                        ((ApplicationOem) getActivity().getApplication()).getSessionManager().updateAddressBookInfoList((short) 1, "*");
                        return true;
                    }
                });
            }

            CheckBoxPreference prefChannelActivityAnnouncement = (CheckBoxPreference) findPreference("pref_channel_activity_announcement");
            if (prefChannelActivityAnnouncement != null) {
                prefChannelActivityAnnouncement.setChecked(mPreferences.getChannelActivityAnnouncement());
                prefChannelActivityAnnouncement.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        boolean value = (boolean) newValue;
                        mPreferences.setChannelActivityAnnouncement(value);
                        return true;
                    }
                });
            }

            // Debug action: logs at error level, then dereferences null, which throws
            // NullPointerException and crashes the app; the return statement is never reached.
            Preference prefCrash = findPreference("pref_debug_crash");
            if (prefCrash != null) {
                prefCrash.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        WtcLog.error(TAG, "Forcing crash...");
                        Object temp = null;
                        temp.toString();
                        return true;
                    }
                });
            }

            // Must come after every held preference field above is assigned, because
            // showPreference rejects null arguments.
            updatePreferences();
        }

        @Override
        public void onResume() {
            super.onResume();
            // Refreshes the debug subtitle each time the fragment returns to the foreground, so it
            // matches the stored debug flag.
            invalidateTitle();
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            // Add the menu items.
            inflater.inflate(R.menu.activity_settings, menu);

            super.onCreateOptionsMenu(menu, inflater);
        }

        @Override
        public void onPrepareOptionsMenu(Menu menu) {
            // The three log-related items follow WtcLog.isEnabled(), while the disable item
            // follows the stored debug flag; the null checks let the menu resource omit any of
            // these items.
            super.onPrepareOptionsMenu(menu);

            boolean debugEnabled = mPreferences.getDebugEnabled();

            MenuItem debugClearSettings = menu.findItem(R.id.menu_debug_clear_settings);
            if (debugClearSettings != null) {
                // Visible only when logging is enabled
                debugClearSettings.setVisible(WtcLog.isEnabled());
            }

            MenuItem debugLog = menu.findItem(R.id.menu_debug_log);
            if (debugLog != null) {
                // Visible only when logging is enabled
                debugLog.setVisible(WtcLog.isEnabled());
            }

            MenuItem debugLogClear = menu.findItem(R.id.menu_debug_clear);
            if (debugLogClear != null) {
                // Visible only when logging is enabled
                debugLogClear.setVisible(WtcLog.isEnabled());
            }

            MenuItem debugDisable = menu.findItem(R.id.menu_debug_disable);
            if (debugDisable != null) {
                debugDisable.setVisible(debugEnabled);
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            boolean result;
            int itemId = item.getItemId();
            switch (itemId) {
                // Sign-out hands the caller RESULT_SIGN_OUT with an intent naming the main
                // activity class, then finishes; the result is delivered only if this activity was
                // started for a result.
                case R.id.menu_sign_out:
                    FragmentActivity activity = getActivity();
                    Intent intent = new Intent(activity, mApplication.getActivityMainClass());
                    activity.setResult(RESULT_SIGN_OUT, intent);
                    activity.finish();
                    result = true;
                    break;
                case R.id.menu_help:
                    Intent helpIntent = new Intent(getActivity(), ActivityHelp.class);
                    startActivity(helpIntent);
                    result = true;
                    break;
                case R.id.menu_debug_clear_settings:
                    // After clearing everything, the subtitle, the options menu and the visible
                    // preference groups are refreshed, since the debug flag may now read
                    // differently.
                    mPreferences.clearAll();
                    invalidateTitle();
                    getActivity().supportInvalidateOptionsMenu();
                    updatePreferences();
                    result = true;
                    break;
                case R.id.menu_debug_log:
                    FragmentActivity debugActivity = getActivity();
                    Intent debugIntent = new Intent(debugActivity, ActivityDebug.class);
                    startActivity(debugIntent);
                    result = true;
                    break;
                case R.id.menu_debug_clear:
                    // Clears the log buffer without any confirmation step.
                    WaveLogCat.clear();
                    result = true;
                    break;
                case R.id.menu_debug_disable:
                    setDebugEnabled(false);
                    result = true;
                    break;
                default:
                    result = super.onOptionsItemSelected(item);
                    break;
            }

            return result;
        }

        /**
         * Stores the debug flag, then refreshes the subtitle, the options menu and the debug
         * category, in the same order as clear-settings.
         */
        private void setDebugEnabled(boolean value) {
            mPreferences.setDebugEnabled(value);
            invalidateTitle();
            getActivity().supportInvalidateOptionsMenu();
            updatePreferences();
        }

        private void invalidateTitle() {
            // Assumes the host activity is an ActionBarActivity, which ActivitySettings is.
            ActionBarActivity activity = (ActionBarActivity) getActivity();
            UtilsOem.showDebugSubtitle(activity.getSupportActionBar(), mPreferences.getDebugEnabled());
        }

        private void updatePreferences() {
            // A true meta-data flag hides both the location-sharing checkbox and the whole
            // advanced screen; with the default false, showLocationSharing is true and both are
            // re-added if absent.
            boolean showLocationSharing = !WtcUtilsPlatform.getMetaDataBoolean(getActivity(), "preferencesLocationSharingHidden", false);
            showPreference(mScreenTop, mPrefLocationSharingEnabled, showLocationSharing);
            showPreference(mScreenTop, mScreenAdvanced, showLocationSharing);

            if (showLocationSharing) {
                // Reloads the interval entries each time location sharing is shown, resetting the
                // value to the default if it is not one of the entries.
                initPrefLocationIntervalMsValues(mPrefLocationSharingIntervalMs);
            }

            boolean debugEnabled = mPreferences.getDebugEnabled();
            // The debug category appears only while the stored debug flag is set.
            showPreference(mScreenTop, mCategoryDebug, debugEnabled);
        }

        /**
         * Idempotent toggle: with show true it adds the preference only when the parent cannot
         * find its key, so repeated calls do not add duplicates; with show false it removes the
         * preference directly.
         */
        private void showPreference(PreferenceScreen parent, Preference preference, boolean show) {

            if (parent == null) {
                throw new IllegalArgumentException("parent cannot be null");
            }

            if (preference == null) {
                throw new IllegalArgumentException("preference cannot be null");
            }

            if (show) {
                // Lookup is by key, so the preference must have a key for the presence check to
                // match it.
                Preference found = parent.findPreference(preference.getKey());
                if (found == null) {
                    parent.addPreference(preference);
                }
            } else {
                parent.removePreference(preference);
            }
        }

        /**
         * Replaces the list's entries and entry values from two string arrays; the arrays must be
         * the same length and aligned by index, because ListPreference pairs them by position.
         */
        private void initPrefLocationIntervalMsValues(ListPreference listPreference) {
            int defaultLocationUpdateIntervalMs = PreferencesOem.DEFAULT_LOCATION_SHARING_INTERVAL_TIME_MS;

            // Read before the entries are replaced so it can be checked against the new entry
            // values below.
            String locationUpdateIntervalMs = listPreference.getValue();

            Resources resources = getResources();
            List<CharSequence> nameList = new LinkedList<>(Arrays.asList(resources.getStringArray(R.array.location_sharing_interval_ms_names)));
            CharSequence[] names = new CharSequence[nameList.size()];
            nameList.toArray(names);
            listPreference.setEntries(names);

            List<CharSequence> valueList = new LinkedList<>(Arrays.asList(resources.getStringArray(R.array.location_sharing_interval_ms_values)));
            CharSequence[] values = new CharSequence[valueList.size()];
            valueList.toArray(values);
            listPreference.setEntryValues(values);

            // findIndexOfValue returns -1 when the value is null or not among the entry values;
            // for example, a stored "45000" with no such entry is replaced by the default, which
            // is stored and applied to the session.
            if (listPreference.findIndexOfValue(locationUpdateIntervalMs) == -1) {
                listPreference.setValue(String.valueOf(defaultLocationUpdateIntervalMs));
                onLocationSharingIntervalMs(listPreference, defaultLocationUpdateIntervalMs, true);
            }
        }

        /**
         * Stores the interval, then builds the summary from a duration text produced by
         * UtilsOem.getTimeDiff; with reset true it also passes the stored sharing-enabled flag
         * back to the session manager. It always returns true, so the list accepts the change.
         */
        private boolean onLocationSharingIntervalMs(Preference preference, int locationSharingIntervalMs, boolean reset) {
            Context context = preference.getContext();
            mPreferences.setLocationSharingIntervalMs(locationSharingIntervalMs);
            String duration = UtilsOem.getTimeDiff(context, locationSharingIntervalMs, false, true);
            String summary = getString(R.string.settings_advanced_location_sharing_interval_description_formatted);
            summary = String.format(summary, duration);
            preference.setSummary(summary);

            if (reset) {
                mSessionManager.setLocationSharingEnabled(mPreferences.getLocationSharingEnabled());
            }

            return true;
        }
    }
}
