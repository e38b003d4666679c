/*
 * Reads and writes the app's settings in three private SharedPreferences files: an app file (debug
 * flag, channels preferences version, fake address book flag), a user file (login, selections,
 * sound and debug-speak flags) and a user channels file holding one JSON string per channel keyed
 * by session id. The constructor compares a channels version from manifest meta-data with the
 * stored one, clears the channels file when it rose, then reads the activation settings once. The
 * static put and delete helpers commit synchronously and then notify a BackupManager created
 * lazily on the first file access. resetUser clears both user files and then calls the listener.
 */
package com.telraren.wave.thinclient.data;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.protocol.types.WtcpProfileInfo;
import com.telraren.wave.thinclient.util.WtcString;
import com.telraren.wave.thinclient.util.WtcUtilsPlatform;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class WavePreferences {
	private static final String TAG = WtcLog.TAG(WavePreferences.class);

	// ======================================================================
	// CONSTANTS

	public static final String APP_META_DATA_PREFERENCES_VERSION_CHANNELS = "preferencesVersionChannels";

	/**
	 * Meta-data key read once in the constructor; the DEFAULT value is passed as the fallback.
	 */
	public static final String APP_META_DATA_ACTIVATE_ALL_CHANNELS = "activateAllChannels";
	public static final boolean DEFAULT_ACTIVATE_ALL_CHANNELS = false;

	public static final String APP_META_DATA_CHANNELS_TO_ACTIVATE_MAX = "channelsToActivateMax";
	public static final int DEFAULT_CHANNELS_TO_ACTIVATE_MAX = 16;

	// ======================================================================
	// main SharedPreferences files

	public static final String FILE_NAME_APP = "pref_file_app";
	/**
	 * Holds per-user settings; cleared by resetUser together with the channels file.
	 */
	public static final String FILE_NAME_USER = "pref_file_user";

	// ----------------------------------------------------------------------

	private static final String TEMP_KEY_FAKE_ADDRESS_BOOK = "pref_fake_address_book2";

	/**
	 * Stored in the app file, so it survives resetUser but is removed by clearAll.
	 */
	public boolean getFakeAddressBook() {
		return getBoolean(mContext, FILE_NAME_APP, TEMP_KEY_FAKE_ADDRESS_BOOK, false);
	}

	public void setFakeAddressBook(boolean value) {
		putBoolean(mContext, FILE_NAME_APP, TEMP_KEY_FAKE_ADDRESS_BOOK, value);
	}

	// ======================================================================
	// separate SharedPreferences files

	/**
	 * Separate file from main SharedPreferences FILE_NAME_USER, which stores
	 * users' channel information.
	 */
	public static final String FILE_NAME_USER_CHANNELS = "pref_file_user_channels";

	// ======================================================================
	// for storing in FILE_NAME_APP

	private static final String KEY_APP_DEBUG_ENABLED = "pref_app_debug_enabled";

	// ----------------------------------------------------------------------
	// for storing in FILE_NAME_USER

	private static final String KEY_USER_DEBUG_SPEAK_ENABLED = "pref_user_debug_speak_enabled";
	private static final String KEY_USER_DEBUG_SPEAK_REACHABILITY_ENABLED = "pref_user_debug_speak_reachability_enabled";
	private static final String KEY_USER_PASSWORD = "pref_user_password";
	private static final String KEY_USER_SELECTED_CHANNEL_ID = "pref_user_selected_channel_id";
	private static final String KEY_USER_SELECTED_ENDPOINT = "pref_user_selected_endpoint";
	private static final String KEY_USER_SELECTED_PROFILE = "pref_user_selected_profile";
	private static final String KEY_USER_SERVER = "pref_user_server";
	private static final String KEY_USER_USERNAME = "pref_user_username";

	private static final String KEY_USER_REMEMBER_PASSWORD = "pref_user_remember_password";
	private static final String KEY_PLAY_SOUND_PTT_RX_INTRO = "pref_user_play_sound_ptt_rx_intro";

	private static final String KEY_ANNOUNCE_INCOMING_PRIVATE_CALL_ENABLED = "pref_announce_incoming_private_call_enabled";

	// ======================================================================
	// MEMBERS

	protected final Context mContext;
	/**
	 * At most one listener; setResetUserListener replaces it, and null means resetUser notifies no
	 * one.
	 */
	private ResetUserListener mResetUserListener;

	/**
	 * Both activation settings are final, so a meta-data change only takes effect in a new
	 * instance.
	 */
	private final boolean mActivateAllChannels;
	private final int mChannelsToActivateMax;

	// ======================================================================
	// PREFERENCES

	public WavePreferences(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context cannot be null");
		}
		mContext = context;

		// Example: stored version 1 and meta-data version 2 clears saved channels; on first run
		// the stored value defaults to 0, so with meta-data 0 nothing is cleared.
		int newPreferencesVersion = WtcUtilsPlatform.getMetaDataInt(mContext, APP_META_DATA_PREFERENCES_VERSION_CHANNELS, 0);
		int previousPreferencesVersion = getPreferencesVersionChannels();
		if (previousPreferencesVersion < newPreferencesVersion) {
			// Clear out saved USER channel information when the
			// channels preferences version has increased.
			clear(mContext, FILE_NAME_USER_CHANNELS);
		}
		// Written on every construction, so a lower meta-data version also replaces the stored
		// value, and raising it again later clears the channels once more.
		putInt(mContext, FILE_NAME_APP, APP_META_DATA_PREFERENCES_VERSION_CHANNELS, newPreferencesVersion);

		mActivateAllChannels = WtcUtilsPlatform.getMetaDataBoolean(mContext, APP_META_DATA_ACTIVATE_ALL_CHANNELS, DEFAULT_ACTIVATE_ALL_CHANNELS);

		mChannelsToActivateMax = WtcUtilsPlatform.getMetaDataInt(mContext, APP_META_DATA_CHANNELS_TO_ACTIVATE_MAX, DEFAULT_CHANNELS_TO_ACTIVATE_MAX);
	}


	// ----------------------------------------------------------------------
	// INTERFACE

	public interface ResetUserListener {
		void onResetUser();
	}

	// ----------------------------------------------------------------------
	// METHODS

	public int getPreferencesVersionChannels() {
		return getInt(mContext, FILE_NAME_APP, APP_META_DATA_PREFERENCES_VERSION_CHANNELS, 0);
	}

	public void setResetUserListener(ResetUserListener resetUserListener) {
		mResetUserListener = resetUserListener;
	}

	/**
	 * Order matters: the app file is wiped first, then the user files, then setDebugEnabled writes
	 * false back into the app file and turns WtcLog off.
	 */
	public void clearAll() {
		clear(mContext, FILE_NAME_APP);
		resetUser();
		setDebugEnabled(false);
	}

	/**
	 * The listener runs only after both files are committed empty, so it sees the reset state.
	 */
	public void resetUser() {
		clear(mContext, FILE_NAME_USER);
		clear(mContext, FILE_NAME_USER_CHANNELS);
		if (mResetUserListener != null) {
			mResetUserListener.onResetUser();
		}
	}


	// ----------------------------------------------------------------------
	// for storing in FILE_NAME_APP

	public boolean getDebugEnabled() {
		return getBoolean(mContext, FILE_NAME_APP, KEY_APP_DEBUG_ENABLED, false);
	}

	/**
	 * Besides storing the flag, it switches WtcLog logging on or off immediately.
	 */
	public void setDebugEnabled(boolean value) {
		putBoolean(mContext, FILE_NAME_APP, KEY_APP_DEBUG_ENABLED, value);
		WtcLog.setEnabled(value);
	}


	// ----------------------------------------------------------------------
	// for storing in FILE_NAME_USER

	public boolean getRememberPassword() {
		// Defaults to true when never set or after resetUser.
		return getBoolean(mContext, FILE_NAME_USER, KEY_USER_REMEMBER_PASSWORD, true);
	}

	public void setRememberPassword(boolean value) {
		putBoolean(mContext, FILE_NAME_USER, KEY_USER_REMEMBER_PASSWORD, value);
	}

	public boolean getAnnounceIncomingPrivateCallEnabled() {
		return getBoolean(mContext, FILE_NAME_USER, KEY_ANNOUNCE_INCOMING_PRIVATE_CALL_ENABLED, true);
	}

	public void setAnnounceIncomingPrivateCallEnabled(boolean value) {
		putBoolean(mContext, FILE_NAME_USER, KEY_ANNOUNCE_INCOMING_PRIVATE_CALL_ENABLED, value);
	}

	public String getUsername() {
		return getString(mContext, FILE_NAME_USER, KEY_USER_USERNAME, "");
	}

	public void setUsername(String value) {
		putString(mContext, FILE_NAME_USER, KEY_USER_USERNAME, value);
	}


	public String getPassword() {
		return getString(mContext, FILE_NAME_USER, KEY_USER_PASSWORD, "");
	}

	public void setPassword(String value) {
		putString(mContext, FILE_NAME_USER, KEY_USER_PASSWORD, value);
	}


	public String getServer() {
		return getString(mContext, FILE_NAME_USER, KEY_USER_SERVER, "");
	}

	public void setServer(String value) {
		putString(mContext, FILE_NAME_USER, KEY_USER_SERVER, value);
	}

	/**
	 * These four values are constants and are not stored in any preferences file.
	 */
	public int getKeyExchangeSize() {
		return 2048;
	}

	public byte getSessionTimeout() {
		return 120;
	}

	public byte getAudioCodec() {
		return 10;
	}

	public byte getAudioScale() {
		return 2;
	}

	public String getSelectedProfileId() {
		return getString(mContext, FILE_NAME_USER, KEY_USER_SELECTED_PROFILE, "");
	}

	/**
	 * Null is stored as "", the same value getSelectedProfileId returns when nothing is saved.
	 */
	public void setSelectedProfile(WtcpProfileInfo value) {
		putString(mContext, FILE_NAME_USER, KEY_USER_SELECTED_PROFILE,
				value == null ? "" : value.id);
	}

	public WaveChannelModel getSelectedChannel() {
		// -1 marks no selection; getChannel then looks up key "-1" in the channels file and
		// normally returns null.
		int channelId = getInt(mContext, FILE_NAME_USER, KEY_USER_SELECTED_CHANNEL_ID, -1);
		return getChannel(channelId);
	}

	public void setSelectedChannel(WaveChannelModel value) {
		setSelectedChannel(value, true);
	}

	/**
	 * saveChannel ignores null, so clearing the selection writes -1 without touching the channels
	 * file.
	 */
	public void setSelectedChannel(WaveChannelModel value, boolean saveChannel) {
		int channelId = (value == null ? -1 : value.getId());
		putInt(mContext, FILE_NAME_USER, KEY_USER_SELECTED_CHANNEL_ID, channelId);
		if (saveChannel) {
			saveChannel(value);
		}
	}

	/**
	 * Returns null when the key is missing or empty or the stored JSON cannot be parsed; parse
	 * errors are dropped without logging.
	 */
	public WaveChannelModel getChannel(int channelId) {
		WaveChannelModel channel = null;
		String channelAsJsonString = getString(mContext, FILE_NAME_USER_CHANNELS, String.valueOf(channelId), null);
		if (!WtcString.isNullOrEmpty(channelAsJsonString)) {
			try {
				channel = new WaveChannelModel(channelAsJsonString);
			} catch (JSONException e) {
			}
		}
		return channel;
	}

	public void saveChannel(WaveChannelModel channel) {
		if (channel != null) {
			try {
				JSONObject jsonChannel = channel.toJsonObject();
				int channelId = channel.getId();
				String channelAsJsonString = jsonChannel.toString();

				// Keyed by the decimal session id, so saving a channel with the same id overwrites
				// the previous entry.
				putString(mContext, FILE_NAME_USER_CHANNELS, String.valueOf(channelId), channelAsJsonString);
			} catch (JSONException e) {
				WtcLog.error(TAG, "saveChannel: UNEXPECTED EXCEPTION saving channel=" + channel, e);
			}
		}
	}

	public void deleteChannel(int channelIdSession) {
		String key = String.valueOf(channelIdSession);
		deleteKey(mContext, FILE_NAME_USER_CHANNELS, key);
	}

	public boolean getActivateAllChannels() {
		return mActivateAllChannels;
	}

	public int getChannelsToActivateMax() {
		return mChannelsToActivateMax;
	}

	/**
	 * Rebuilds every saved channel; entries whose JSON fails to parse are skipped. The map key is
	 * the id read from the JSON, not the file key, and if two entries carry the same id, whichever
	 * is iterated last wins.
	 */
	public Map<Integer, WaveChannelModel> getChannels() {
		SharedPreferences sharedPreferences =
			getPrivatePreferences(mContext, FILE_NAME_USER_CHANNELS);
		Map<String, ?> savedChannels = sharedPreferences.getAll();
		Set<String> channelKeySet = savedChannels.keySet();
		Map<Integer, WaveChannelModel> channels = new HashMap<Integer, WaveChannelModel>(channelKeySet.size());
		Iterator<String> channelKeyIt = channelKeySet.iterator();
		while (channelKeyIt.hasNext()) {
			String channelKey = channelKeyIt.next();
			Object savedChannelAsJsonString = savedChannels.get(channelKey);
			WaveChannelModel channel = null;
			try {
				channel = new WaveChannelModel(savedChannelAsJsonString.toString());
			} catch (JSONException e) {
			}
			if (channel != null) {
				channels.put(channel.getId(), channel);
			}
		}
		return channels;
	}

	// ----------------------------------------------------------------------
	// ENDPOINTS

	public WaveEndpointModel getSelectedEndpoint() {
		WaveEndpointModel endpoint = null;
		// The selected endpoint is a whole JSON object in the user file; "" means none.
		String jsonEndpointAsString = getString(mContext, FILE_NAME_USER, KEY_USER_SELECTED_ENDPOINT, "");
		if (!WtcString.isNullOrEmpty(jsonEndpointAsString)) {
			try {
				endpoint = new WaveEndpointModel(jsonEndpointAsString);
			} catch (JSONException e) {
			}
		}
		return endpoint;
	}

	/**
	 * A serialization failure also writes "", so a failed save clears the selection instead of
	 * leaving the previous one.
	 */
	public void setSelectedEndpoint(WaveEndpointModel endpoint) {
		String jsonEndpointAsString = "";
		if (endpoint != null) {
			try {
				JSONObject jsonEndpoint = endpoint.toJsonObject();
				jsonEndpointAsString = jsonEndpoint.toString();
			} catch (JSONException e) {
				WtcLog.error(TAG, "setSelectedEndpoint: UNEXPECTED EXCEPTION saving endpoint=" + endpoint, e);
				jsonEndpointAsString = "";
			}
		}
		putString(mContext, FILE_NAME_USER, KEY_USER_SELECTED_ENDPOINT, jsonEndpointAsString);
	}

	public boolean getPlaySoundPttRxIntro() {
		return getBoolean(mContext, FILE_NAME_USER, KEY_PLAY_SOUND_PTT_RX_INTRO, false);
	}

	public void setPlaySoundPttRxIntro(boolean value) {
		putBoolean(mContext, FILE_NAME_USER, KEY_PLAY_SOUND_PTT_RX_INTRO, value);
	}

	public boolean getDebugSpeakEnabled() {
		return getBoolean(mContext, FILE_NAME_USER, KEY_USER_DEBUG_SPEAK_ENABLED, false);
	}

	public void setDebugSpeakEnabled(boolean value) {
		putBoolean(mContext, FILE_NAME_USER, KEY_USER_DEBUG_SPEAK_ENABLED, value);
	}

	public boolean getDebugSpeakReachabilityEnabled() {
		return getBoolean(mContext, FILE_NAME_USER, KEY_USER_DEBUG_SPEAK_REACHABILITY_ENABLED, false);
	}

	public void setDebugSpeakReachabilityEnabled(boolean value) {
		putBoolean(mContext, FILE_NAME_USER, KEY_USER_DEBUG_SPEAK_REACHABILITY_ENABLED, value);
	}

	// ----------------------------------------------------------------------
	// static helper methods to directly access SharedPreferences

	private static BackupManager sBackupManager = null;

	/**
	 * Every helper reaches the file through here first, so sBackupManager is non-null by the time
	 * the put and delete helpers call dataChanged.
	 */
	protected static SharedPreferences getPrivatePreferences(Context context, String name) {
		if (sBackupManager == null) {
			// Created lazily on first access to any preferences file.
			// TODO Should be put in application eventually.
			sBackupManager = new BackupManager(context);
		}
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}


	private static void clear(Context context, String name) {
		clear(getPrivatePreferences(context, name));
	}
	/**
	 * Commits synchronously but, unlike the put helpers, does not call dataChanged.
	 */
	private static void clear(SharedPreferences preferences) {
		Editor editor = preferences.edit();
		editor.clear();
		editor.commit();
	}


	protected static String getString(Context context, String name, String key,
			String defaultValue) {
		return getPrivatePreferences(context, name).getString(key, defaultValue);
	}
	protected static void putString(Context context, String name, String key, String value) {
		SharedPreferences preferences = getPrivatePreferences(context, name);
		Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
		// Runs after the commit, so a backup requested now sees the new value.
		sBackupManager.dataChanged();
	}
	protected static void deleteKey(Context context, String name, String key) {
		SharedPreferences preferences = getPrivatePreferences(context, name);
		Editor editor = preferences.edit();
		editor.remove(key);
		editor.commit();
		// A key that is absent still gets a commit and a dataChanged call.
		sBackupManager.dataChanged();
	}

	protected static boolean getBoolean(Context context, String name, String key,
			boolean defaultValue) {
		return getPrivatePreferences(context, name).getBoolean(key, defaultValue);
	}
	protected static void putBoolean(Context context, String name, String key, boolean value) {
		SharedPreferences preferences = getPrivatePreferences(context, name);
		Editor editor = preferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
		sBackupManager.dataChanged();
	}

	protected static int getInt(Context context, String name, String key, int defaultValue) {
		return getPrivatePreferences(context, name).getInt(key, defaultValue);
	}
	protected static void putInt(Context context, String name, String key, int value) {
		SharedPreferences preferences = getPrivatePreferences(context, name);
		Editor editor = preferences.edit();
		editor.putInt(key, value);
		editor.commit();
		sBackupManager.dataChanged();
	}
}
