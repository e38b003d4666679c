/*
 * Builds the tabbed list screen and the push-to-talk button in onCreate, using the managers that
 * the application object holds. Each onResume attaches the message handler and the endpoint-mode
 * listener, and each onPause detaches them. onResume also opens the sign-in screen whenever the
 * session is not started. A sign-in result is turned into a WaveConnectInfo and passed to the
 * session manager's start; an error sends the user back to sign-in with the form filled in. List
 * selections are forwarded to the PushToTalkManager, and session messages refresh the options menu
 * and the push-to-talk button.
 */
package com.telraren.wave.communicator.oem;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.telraren.wave.communicator.oem.data.PreferencesOem;
import com.telraren.wave.communicator.oem.session.WaveSessionManagerOem;
import com.telraren.wave.communicator.oem.views.PushToTalkButton;
import com.telraren.wave.communicator.util.UtilsOem;
import com.telraren.wave.thinclient.WtcWeakReferenceHandler;
import com.telraren.wave.thinclient.data.GenericListItem;
import com.telraren.wave.thinclient.data.WaveChannelModel;
import com.telraren.wave.thinclient.data.WaveEndpointModel;
import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.protocol.types.WtcpProfileInfo;
import com.telraren.wave.thinclient.session.PushToTalkManager;
import com.telraren.wave.thinclient.session.WaveConnectInfo;
import com.telraren.wave.thinclient.session.WavePlatformManager;
import com.telraren.wave.thinclient.session.WaveSessionManager;
import com.telraren.wave.thinclient.util.WaveLogCat;
import com.telraren.wave.thinclient.util.WtcString;
import com.telraren.wave.thinclient.util.WtcUtilsPlatform;

/**
 * Main screen: the channel, endpoint and history tabs above the push-to-talk button. It shows the
 * sign-in screen whenever the session is not started, and starts and stops the session.
 */
public class ActivityMain extends ActionBarActivity implements
        FragmentListGeneric.GenericListItemListener,
        FragmentDialogSelectProfile.ProfileSelectedListener,
        ApplicationOem.EndpointModeListener {
    /**
     * Log tag for every WtcLog call in this class.
     */
    private static final String TAG = WtcLog.TAG(ActivityMain.class);

    /**
     * ActivitySignIn.RESULT_SIGN_IN and both RESULT_SIGN_OUT codes are 2, so results are told
     * apart by these request codes.
     */
    private static final int REQUEST_SIGN_IN = 1;
    /**
     * Sign-in, select-channels and settings results all return to onActivityResult and are
     * dispatched by these codes.
     */
    private static final int REQUEST_SELECT_CHANNELS = 2;
    private static final int REQUEST_SETTINGS = 3;

    /**
     * Fragment tag that onOptionsItemSelected uses when it shows the profile dialog.
     */
    private static final String TAG_SELECT_PROFILE = "select_profile";

    /**
     * Set once in onCreate from the application object; onResume, onPause and the handlers use the
     * same instances.
     */
    private ApplicationOem mApplication;
    private WavePlatformManager mPlatformManager;
    /**
     * Protected, so subclasses can reach the preferences and the session manager.
     */
    protected PreferencesOem mPreferences;
    protected WaveSessionManagerOem mSessionManager;

    /**
     * Built from createTabs; onTabSelected also asks it for the endpoint tab's position.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    private PushToTalkButton mPushToTalkButton;

    /**
     * True from starting ActivitySignIn until its result arrives, so the screen is never stacked
     * twice (onResume follows onActivityResult).
     */
    private boolean mIsSignInShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        WtcLog.info(TAG, "+onCreate(savedInstanceState=" + WtcUtilsPlatform.toString(savedInstanceState) + ")");
        super.onCreate(savedInstanceState);

        mApplication = (ApplicationOem) getApplication();
        mPlatformManager = mApplication.getPlatformManager();
        mPreferences = mApplication.getPreferences();
        mSessionManager = mApplication.getSessionManager();

        // While this screen is shown, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        UtilsOem.enableDeviceMenuButtonToShowOverflowMenu(this);

        setContentView(R.layout.activity_main);

        // createTabs is called before the pager exists, so a subclass override sets the tabs from
        // the start.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), createTabs());
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // The pager clamps an index that is out of range.
        mViewPager.setCurrentItem(mPreferences.getLastManuallySelectedTabIndex(), false);
        // Records every later page change, whether it comes from a swipe or a tap.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onTabSelected(position);
            }
        });
        // The listener was added after setCurrentItem, so it missed the restored tab; this call
        // records that tab explicitly.
        onTabSelected(mViewPager.getCurrentItem());

        mPushToTalkButton = (PushToTalkButton) findViewById(R.id.push_to_talk_button);
        // The screen may not rotate while talking: that would re-create the button mid-press.
        mPushToTalkButton.setPushToTalkListener(new PushToTalkButton.PushToTalkButtonListener() {
            @Override
            public void onPushToTalkPress() {
                // Locks orientation on press and unlocks it on release, keeping the button alive
                // through the whole press.
                UtilsOem.screenOrientationSensorLock(ActivityMain.this, true);
            }

            @Override
            public void onPushToTalkRelease() {
                UtilsOem.screenOrientationSensorLock(ActivityMain.this, false);
            }
        });

        WtcLog.info(TAG, "-onCreate(...)");
    }

    /**
     * The tabs, in pager order. Subclasses may supply their own.
     */
    protected SectionsPagerAdapter.TabbedFragmentWrapper[] createTabs() {
        // The order of this array is the pager order; onTabSelected finds the endpoint tab by
        // class, not by a fixed index.
        return new SectionsPagerAdapter.TabbedFragmentWrapper[] {
                new SectionsPagerAdapter.TabbedFragmentWrapper(this, R.string.oem_channels, FragmentListChannels.class),
                new SectionsPagerAdapter.TabbedFragmentWrapper(this, R.string.oem_endpoints, FragmentListEndpoints.class),
                new SectionsPagerAdapter.TabbedFragmentWrapper(this, R.string.oem_history, FragmentListHistory.class),
        };
    }

    @Override
    protected void onResume() {
        WtcLog.info(TAG, "+onResume()");
        super.onResume();

        // Each registration here is undone in onPause.
        mPlatformManager.onResume();
        mSessionManager.attach(mHandler);
        mApplication.addEndpointModeListener(this);

        invalidateTitle();
        // The headset-exclusive setting may have changed while this screen was paused.
        updatePushToTalkButtonEnabled();

        // After a cancelled sign-in calls finish(), onResume still runs; isFinishing() stops the
        // sign-in screen from opening again.
        if (!isFinishing() && !mSessionManager.isStarted()) {
            showSignIn(null);
        }

        WtcLog.info(TAG, "-onResume()");
    }

    @Override
    protected void onPause() {
        WtcLog.info(TAG, "+onPause()");
        super.onPause();

        mSessionManager.detach(mHandler);
        mApplication.removeEndpointModeListener(this);
        mPlatformManager.onPause();

        WtcLog.info(TAG, "-onPause()");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // data is not logged: it can hold the password.
        WtcLog.info(TAG, "+onActivityResult(requestCode=" + requestCode + ", resultCode=" + resultCode + ")");
        super.onActivityResult(requestCode, resultCode, data);

        // Any other request code falls through and does nothing.
        switch (requestCode) {
            case REQUEST_SIGN_IN:
                // Cleared first, so a showSignIn from signIn's error path can open the screen
                // again.
                mIsSignInShown = false;
                if (resultCode == ActivitySignIn.RESULT_SIGN_IN) {
                    // The sign-in screen returns the entered connect values as extras.
                    signIn(data.getExtras());
                } else {
                    // Leaving the sign-in screen without signing in leaves the app.
                    finish();
                }
                break;
            case REQUEST_SELECT_CHANNELS:
                if (resultCode == ActivitySelectChannels.RESULT_SIGN_OUT) {
                    signOut();
                }
                break;
            case REQUEST_SETTINGS:
                if (resultCode == ActivitySettings.RESULT_SIGN_OUT) {
                    signOut();
                }
                break;
        }

        WtcLog.info(TAG, "-onActivityResult(...)");
    }

    /**
     * Starts the session; on an error the sign-in screen comes back with the entered values and
     * the message.
     */
    private void signIn(Bundle extras) {
        WaveConnectInfo connectInfo = new WaveConnectInfo(mPreferences, extras);
        String errorMessage = mSessionManager.start(connectInfo);
        if (WaveSessionManager.Extras.ERROR_FATAL.equals(errorMessage)) {
            // start() returns the sentinel, not a text to show.
            errorMessage = getString(com.telraren.wave.thinclient.R.string.ERROR_FATAL);
        }
        // Null or empty means start succeeded, and the session manager's messages drive the screen
        // from here.
        if (!WtcString.isNullOrEmpty(errorMessage)) {
            WtcLog.warn(TAG, "signIn: errorMessage=" + WtcString.quote(errorMessage));
            // Example: a bad password returns a message; the bundle holds the entered values plus
            // ERROR_MESSAGE, so the form reopens filled in with the text shown.
            Bundle errorExtras = connectInfo.toBundle();
            errorExtras.putString(WaveSessionManager.Extras.ERROR_MESSAGE, errorMessage);
            showSignIn(errorExtras);
        }
    }

    private void signOut() {
        // The session is stopped before sign-in opens; null extras make sign-in read the
        // preferences.
        mSessionManager.stop();
        showSignIn(null);
    }

    /**
     * @param extras connect info bundle (plus any ERROR_MESSAGE) for the sign-in screen, or null
     *               to let it read the preferences
     */
    private void showSignIn(Bundle extras) {
        // A second call while sign-in is already open does nothing.
        if (!mIsSignInShown) {
            mIsSignInShown = true;
            Intent intent = new Intent(this, ActivitySignIn.class);
            if (extras != null) {
                intent.putExtras(extras);
            }
            startActivityForResult(intent, REQUEST_SIGN_IN);
        }
    }

    private void onTabSelected(int position) {
        // Saved so the next onCreate restores this tab.
        mPreferences.setLastManuallySelectedTabIndex(position);
        // Example: with the default tabs the endpoints tab is position 1, so position 1 sets true
        // and positions 0 or 2 set false.
        mApplication.setIsEndpointTabManuallySelected(
                position == mSectionsPagerAdapter.getPosition(FragmentListEndpoints.class));
    }

    /**
     * Selections reach PushToTalkManager only from here; the fragments only store them.
     */
    @Override
    public void onListItemSelected(FragmentListGeneric fragment, GenericListItem genericListItem) {
        WtcLog.info(TAG, "onListItemSelected(fragment=" + WtcString.getShortClassName(fragment)
                + ", genericListItem=" + genericListItem + ")");
        PushToTalkManager pushToTalkManager = mSessionManager.getPushToTalkManager();
        // Items from any other fragment, such as history, are ignored. Each cast relies on the
        // fragment passing items of its own model type.
        if (fragment instanceof FragmentListChannels) {
            pushToTalkManager.setChannel((WaveChannelModel) genericListItem);
        } else if (fragment instanceof FragmentListEndpoints) {
            pushToTalkManager.setEndpoint((WaveEndpointModel) genericListItem);
        }
    }

    /**
     * A profile is only chosen when connecting, so the session is started again with it.
     */
    @Override
    public void onProfileSelected(WtcpProfileInfo wtcpProfileInfo) {
        WtcLog.info(TAG, "onProfileSelected(" + WtcString.quote(wtcpProfileInfo.id) + ")");
        // Copies the last connect values, so only the profile id changes for the restart.
        Bundle extras = mSessionManager.getLastStartConnectInfo().toBundle();
        extras.putString(WaveSessionManager.Extras.PROFILE_ID, wtcpProfileInfo.id);
        signIn(extras);
    }

    @Override
    public void onEndpointModeChanged(boolean isInEndpointMode) {
        // Redraws the button so it shows the new mode.
        mPushToTalkButton.refreshDrawableState();
    }

    private void updatePushToTalkButtonEnabled() {
        // With headset exclusive on, only the headset may push to talk while it is inserted.
        mPushToTalkButton.setUiEnabled(
                !(mPreferences.getHeadsetExclusive() && mSessionManager.getIsHeadsetInserted()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        boolean debugEnabled = mPreferences.getDebugEnabled();

        // Every findItem result is null-checked, so a menu resource that lacks an item still
        // works.
        MenuItem selectProfile = menu.findItem(R.id.menu_select_profile);
        if (selectProfile != null) {
            // Re-evaluated when the handler invalidates the menu on CHANNELS_AND_ENDPOINTS_READY
            // or CLIENT_DISCONNECTED.
            selectProfile.setVisible(mSessionManager.getChannelsAndEndpointsReady());
        }

        // ActivitySelectChannels needs the channel manager in its onCreate.
        MenuItem selectChannels = menu.findItem(R.id.menu_select_channels);
        if (selectChannels != null) {
            selectChannels.setVisible(mSessionManager.getChannelManager() != null);
        }

        MenuItem debugClearSettings = menu.findItem(R.id.menu_debug_clear_settings);
        if (debugClearSettings != null) {
            // The three log items follow WtcLog.isEnabled(), while the disable item follows the
            // debug preference.
            debugClearSettings.setVisible(WtcLog.isEnabled());
        }

        MenuItem debugLog = menu.findItem(R.id.menu_debug_log);
        if (debugLog != null) {
            debugLog.setVisible(WtcLog.isEnabled());
        }

        MenuItem debugLogClear = menu.findItem(R.id.menu_debug_clear);
        if (debugLogClear != null) {
            debugLogClear.setVisible(WtcLog.isEnabled());
        }

        MenuItem debugDisable = menu.findItem(R.id.menu_debug_disable);
        if (debugDisable != null) {
            debugDisable.setVisible(debugEnabled);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for every id handled here; only unknown ids fall through to super.
        boolean handled = true;

        int itemId = item.getItemId();
        if (itemId == R.id.menu_select_profile) {
            FragmentDialogSelectProfile dialog = new FragmentDialogSelectProfile();
            // The dialog gets the profiles of the last start plus the current selection; the
            // choice returns through onProfileSelected.
            dialog.setArguments(mSessionManager.getLastStartConnectInfo().getProfilesSorted(),
                    mPreferences.getSelectedProfileId());
            dialog.show(getSupportFragmentManager(), TAG_SELECT_PROFILE);
        }
        else if (itemId == R.id.menu_select_channels) {
            startActivityForResult(new Intent(this, ActivitySelectChannels.class), REQUEST_SELECT_CHANNELS);
        }
        else if (itemId == R.id.menu_settings) {
            startActivityForResult(new Intent(this, ActivitySettings.class), REQUEST_SETTINGS);
        }
        else if (itemId == R.id.menu_sign_out) {
            signOut();
        }
        else if (itemId == R.id.menu_help) {
            startActivity(new Intent(this, ActivityHelp.class));
        }
        else if (itemId == R.id.menu_debug_clear_settings) {
            // Clearing may turn debug off, so the subtitle and the menu are refreshed.
            mPreferences.clearAll();
            invalidateTitle();
            supportInvalidateOptionsMenu();
        }
        else if (itemId == R.id.menu_debug_log) {
            startActivity(new Intent(this, ActivityDebug.class));
        }
        else if (itemId == R.id.menu_debug_clear) {
            WaveLogCat.clear();
        }
        else if (itemId == R.id.menu_debug_disable) {
            mPreferences.setDebugEnabled(false);
            invalidateTitle();
            supportInvalidateOptionsMenu();
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void invalidateTitle() {
        // Shows or hides the debug subtitle to match the preference.
        UtilsOem.showDebugSubtitle(getSupportActionBar(), mPreferences.getDebugEnabled());
    }

    private void handleMessage(Message msg) {
        // Any other message is ignored.
        switch (msg.what) {
            case WaveSessionManager.Messages.CLIENT_DISCONNECTED:
                WtcLog.warn(TAG, "handleMessage: CLIENT_DISCONNECTED arg1=" + msg.arg1);
                // Refreshes the menu so the profile and channel items reflect the lost connection.
                supportInvalidateOptionsMenu();
                // arg1 1 is a full stop (0 pauses to reconnect). The sign-in screen gets the
                // values last signed in with.
                if (msg.arg1 == 1) {
                    showSignIn(mSessionManager.getLastStartConnectInfo().toBundle());
                }
                break;
            case WaveSessionManager.Messages.CHANNELS_AND_ENDPOINTS_READY:
                WtcLog.info(TAG, "handleMessage: CHANNELS_AND_ENDPOINTS_READY");
                supportInvalidateOptionsMenu();
                break;
            case WaveSessionManager.Messages.PUSH_TO_TALK_STATE_CHANGE: // also sent by setChannel/setEndpoint
                // Redraws so the button shows the new talk state.
                mPushToTalkButton.refreshDrawableState();
                break;
            case WaveSessionManager.Messages.HEADSET_STATE_CHANGED:
                WtcLog.info(TAG, "handleMessage: HEADSET_STATE_CHANGED");
                // Re-checks the headset-exclusive rule with the new headset state.
                updatePushToTalkButtonEnabled();
                break;
        }
    }

    /**
     * Attached in onResume and detached in onPause, so messages reach this screen only while it is
     * in front.
     */
    private final WtcWeakReferenceHandler<ActivityMain> mHandler =
            new WtcWeakReferenceHandler<ActivityMain>(this) {
        @Override
        protected void handleMessage(ActivityMain activity, Message msg) {
            // Forwards the message to the activity instance the handler passes in.
            activity.handleMessage(msg);
        }
    };
}
