package com.telraren.wave.thinclient.session;

import android.os.Bundle;

import com.telraren.wave.thinclient.data.WavePreferences;
import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.protocol.types.WtcpProfileInfo;
import com.telraren.wave.thinclient.protocol.types.WtcpProfileInfoList;
import com.telraren.wave.thinclient.util.WtcString;

/**
 * Holds the input from the UI to connect to the server with and checks that the required fields
 * are present prior to connection.  Also provides access to the currently-selected profile and
 * some other algorithm parameters (keyExchangeSize, sessionTimeout, audio codec/scale).
 */
public class WaveConnectInfo {
    private static final String TAG = WtcLog.TAG(WaveConnectInfo.class);
    private WavePreferences mPreferences;
    private String mServer;
    private String mUsername;
    private String mPassword;
    private String mProfileId;
    private final WtcpProfileInfoList mProfilesSorted;

    /**
     * Constructs a WaveConnectInfo object.
     *
     * @param preferences The current preferences.
     * @param bundle      Optional information about what was previously selected.  Null if there is
     *                    no new information.
     */
    public WaveConnectInfo(WavePreferences preferences, Bundle bundle) {
        if (preferences == null) {
            throw new IllegalArgumentException("preferences cannot be null");
        }

        mPreferences = preferences;

        // Runs before fields are loaded, so mPassword from preferences is null unless the password
        // is remembered.
        if (!mPreferences.getRememberPassword()) {
            // never keep a stored password unless it should be remembered
            mPreferences.setPassword(null);
        }

        if (bundle == null) {
            mServer = mPreferences.getServer();
            mUsername = mPreferences.getUsername();
            mPassword = mPreferences.getPassword();
            mProfileId = mPreferences.getSelectedProfileId();

        } else {
            mServer = bundle.getString(WaveSessionManager.Extras.SERVER);
            mUsername = bundle.getString(WaveSessionManager.Extras.USERNAME);
            mPassword = bundle.getString(WaveSessionManager.Extras.PASSWORD);

            boolean sameUserServer;

            // if this is the same user as previously logged in, then we can use the
            // user-specific preferences, otherwise we reset the user preferences
            String oldUsername = mPreferences.getUsername();
            String oldServer = mPreferences.getServer();

            // An empty stored username or server counts as a match. For example, stored "" with
            // new "bob" is treated as the same user, as on a first login.
            if (((WtcString.isNullOrEmpty(oldUsername) || oldUsername.equals(mUsername)) &&
                    (WtcString.isNullOrEmpty(oldServer) || oldServer.equals(mServer)))) {
                sameUserServer = true;
            } else {
                sameUserServer = false;
            }

            if (sameUserServer) {
                // Otherwise mProfileId stays null, and onProfileListReceived falls back to the
                // first profile.
                mProfileId = bundle.getString(WaveSessionManager.Extras.PROFILE_ID);

            } else {
                WtcLog.warn(TAG,
                        "username or server changed; resetting user preferences and clearing last profileId");
                mPreferences.resetUser();
            }
        }

        // This instance is final and returned by getProfilesSorted. setProfilesSorted replaces its
        // contents instead of swapping the reference.
        mProfilesSorted = new WtcpProfileInfoList();
    }

    /**
     * Preferences are shared with src, but profile entries are copied into this object's own list.
     */
    public void initialize(WaveConnectInfo src) {
        mPreferences = src.mPreferences;
        mServer = src.mServer;
        mUsername = src.mUsername;
        mPassword = src.mPassword;
        mProfileId = src.mProfileId;
        setProfilesSorted(src.mProfilesSorted);
    }

    @Override
    public String toString() {
        // The password is never written out, even when it is set.
        String password = "*CENSORED*";
        // The preference value may differ from mProfileId until onProfileListReceived stores a
        // selection.
        String profileId = getSelectedProfileId();
        return "{mServer=" + WtcString.quote(mServer) + ", mUsername=" + WtcString.quote(mUsername)
                + ", mPassword=" + password + ", mProfileId=" + WtcString.quote(mProfileId)
                + ", getSelectedProfileId()=" + WtcString.quote(profileId) + "}";
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(WaveSessionManager.Extras.SERVER, mServer);
        bundle.putString(WaveSessionManager.Extras.USERNAME, mUsername);
        // The password goes into the bundle whether or not it is remembered.
        bundle.putString(WaveSessionManager.Extras.PASSWORD, mPassword);
        bundle.putString(WaveSessionManager.Extras.PROFILE_ID, mProfileId);
        return bundle;
    }

    public String getServer() {
        return mServer;
    }

    public void setServer(String server) {
        mServer = server;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public String getProfileId() {
        return mProfileId;
    }

    public void setProfileId(String profileId) {
        mProfileId = profileId;
    }

    public String getSelectedProfileId() {
        return mPreferences.getSelectedProfileId();
    }

    public void setSelectedProfile(WtcpProfileInfo selectedProfile) {
        mPreferences.setSelectedProfile(selectedProfile);
    }

    public int getKeyExchangeSize() {
        return mPreferences.getKeyExchangeSize();
    }

    /**
     * The preferred sessionTimeout value.
     *
     * @return The value to use for sessionTimeout.
     */
    public byte getSessionTimeout() {
        return mPreferences.getSessionTimeout();
    }

    public byte getAudioCodec() {
        return mPreferences.getAudioCodec();
    }

    public byte getAudioScale() {
        return mPreferences.getAudioScale();
    }

    /**
     * Validates required fields for connection. If everything is there it returns null, otherwise
     * it returns the missing field name. Does not validate the fields for correctness, solely that
     * things were actually supplied.
     *
     * @return Null if all required fields are present, name of missing field if not
     */
    public String validate() {
        // Fields are checked in order, and only the first missing one is reported. Missing both
        // server and password returns "SERVER".
        String res;

        if (WtcString.isNullOrEmpty(mServer)) {
            res = WaveSessionManager.Extras.SERVER;

        } else if (WtcString.isNullOrEmpty(mUsername)) {
            res = WaveSessionManager.Extras.USERNAME;

        } else if (WtcString.isNullOrEmpty(mPassword)) {
            res = WaveSessionManager.Extras.PASSWORD;

        } else {
            res = null;
        }

        return res;
    }

    protected WtcpProfileInfo onProfileListReceived(byte selectedProfileIndex,
                                                    WtcpProfileInfoList profilesSorted) {
        // we persist the server and username, and password if it should be remembered
        mPreferences.setServer(mServer);
        mPreferences.setUsername(mUsername);

        // Storing null when not remembered overwrites any password saved earlier.
        if (mPreferences.getRememberPassword()) {
            mPreferences.setPassword(mPassword);
        } else {
            mPreferences.setPassword(null);
        }

        // -1 means no index was supplied. The entry whose id equals mProfileId is chosen,
        // otherwise index 0. For example, with ids [a, b, c], "c" gives 2 and "z" gives 0.
        if (selectedProfileIndex == -1) {
            selectedProfileIndex = 0;
            String selectedProfileId = mProfileId;
            if (!WtcString.isNullOrEmpty(selectedProfileId)) {
                for (byte i = 0; i < profilesSorted.size(); i++) {
                    WtcpProfileInfo profile = profilesSorted.elementAt(i);
                    if (profile.id.equals(selectedProfileId)) {
                        selectedProfileIndex = i;
                        break;
                    }
                }
            }
        }

        // Requires a non-empty list, because elementAt throws when the index is out of range.
        WtcpProfileInfo selectedProfile = profilesSorted.elementAt(selectedProfileIndex);
        setSelectedProfile(selectedProfile);
        // The selection is stored before the list is copied, so selectedProfile is an entry of the
        // caller's list.
        setProfilesSorted(profilesSorted);
        return selectedProfile;
    }

    /**
     * Resets the information we gathered during this connection; on a hard reset, if the
     * preferences have rememberPassword set to false, the password is cleared.
     *
     * @param hard if true clear password
     */
    protected void reset(boolean hard) {
        WtcLog.info(TAG, "+reset()");

        // A soft reset, or a hard one with the password remembered, keeps the password.
        if (hard && !mPreferences.getRememberPassword()) {
            mPreferences.setPassword(null);
            mPassword = null;
        }

        setProfilesSorted(null);

        WtcLog.info(TAG, "-reset()");
    }

    public WtcpProfileInfoList getProfilesSorted() {
        return mProfilesSorted;
    }

    /**
     * Clears first, so passing null leaves the list empty.
     */
    private void setProfilesSorted(WtcpProfileInfoList value) {
        mProfilesSorted.removeAllElements();
        if (value != null) {
            mProfilesSorted.addElements(value);
        }
    }
}
