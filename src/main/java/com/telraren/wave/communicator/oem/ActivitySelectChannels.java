/*
 * Shows every channel from the session's channel manager, in sorted order, as a checkable list and
 * lets the user choose which ones are active. The number of checked channels must stay between
 * CHANNELS_TO_ACTIVATE_MIN and a maximum taken from preferences or from an intent extra. onCreate
 * collects the managers from the application object, sets that maximum and wires a click listener.
 * The listener toggles an item, checks the new count against both bounds and writes the result to
 * the ListView and to the channel manager. onResume rebuilds the list each time and attaches a
 * handler that closes the screen on disconnect, and onPause detaches it. The options menu covers
 * up navigation, sign-out through a result code, help, and debug actions.
 */
package com.telraren.wave.communicator.oem;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.telraren.wave.communicator.util.UtilsOem;
import com.telraren.wave.thinclient.WtcWeakReferenceHandler;
import com.telraren.wave.thinclient.data.WaveChannelModel;
import com.telraren.wave.thinclient.data.WavePreferences;
import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelInfo;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelInfoList;
import com.telraren.wave.thinclient.session.WavePlatformManager;
import com.telraren.wave.thinclient.session.WaveSessionChannelManager;
import com.telraren.wave.thinclient.session.WaveSessionManager;
import com.telraren.wave.thinclient.util.WaveLogCat;
import com.telraren.wave.thinclient.util.WtcString;
import com.telraren.wave.thinclient.util.WtcUtilsPlatform;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 *  Lets the user choose which channels they want to use.
 */
public class ActivitySelectChannels extends ActionBarActivity {
    /**
     * Set along with an intent naming the main activity class when sign-out is chosen, so the
     * launching activity receives it as the result code.
     */
    public static final int RESULT_SIGN_OUT = 2;
    
    /**
     * Intent extra key; when present, its int value replaces the preference maximum for this
     * screen only.
     */
    public static final String EXTRAS_CHANNELS_TO_ACTIVATE_MAX = "channels_to_activate_max";
    /**
     * Lower bound on checked channels; at 1, the click listener refuses to uncheck the last
     * checked channel.
     */
    public static final int CHANNELS_TO_ACTIVATE_MIN = 1;
    
    private static final String TAG = WtcLog.TAG(ActivitySelectChannels.class);


    /**
     * All five references are obtained once in onCreate from ApplicationOem and reused by the
     * lifecycle and click code.
     */
    private ApplicationOem mApplicationOem;
    private WavePlatformManager mPlatformManager;
    private WavePreferences mPreferences;
    private WaveSessionChannelManager mChannelManager;
    private WaveSessionManager mSessionManager;
    
    /**
     * Upper bound on checked channels: the preference value unless the intent extra overrides it.
     */
    private int mChannelsActivateMax;
    
    private ListView mListView;
    /**
     * Holds the CheckableItem objects; their mIsChecked fields are what getCheckedItemCount counts
     * and what getView draws.
     */
    private CheckedItemArrayAdapter<CheckableItem> mAdapter;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        WtcLog.info(TAG, "+onCreate(savedInstanceState=" + savedInstanceState + ")");
        super.onCreate(savedInstanceState);

        
        // Don't allow orientation changes if we're a phone
        TelephonyManager telephonyManager =
                (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // Devices that report no telephony radio keep sensor-driven rotation.
        if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            // Don't allow screen rotation on phones
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }
        
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Enable the overflow menu even with device buttons
        UtilsOem.enableDeviceMenuButtonToShowOverflowMenu(this);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // Get the things we need 
        mApplicationOem = (ApplicationOem) getApplication();
        
        mPlatformManager = mApplicationOem.getPlatformManager();
        mPreferences = mApplicationOem.getPreferences();
        mSessionManager = mApplicationOem.getSessionManager();
        mChannelManager = mSessionManager.getChannelManager();
        
        // Default limit, possibly overridden from the extras below.
        mChannelsActivateMax = mPreferences.getChannelsToActivateMax();
        
        // Get parameters
        Intent intent = getIntent();
        WtcLog.info(TAG, "onCreate: intent=" + WtcUtilsPlatform.toString(intent));
        
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            // A missing key falls back to the preference value passed as the default.
            mChannelsActivateMax = extras.getInt(EXTRAS_CHANNELS_TO_ACTIVATE_MAX, mChannelsActivateMax);
        }
        
        // Setup UI
        mAdapter = new CheckedItemArrayAdapter<CheckableItem>(this);
        
        setContentView(R.layout.activity_channel_selection);
        mListView = (ListView) this.findViewById(R.id.listViewItems);
        mListView.setAdapter(mAdapter);

        // List View
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        
        // The item is toggled first and then compared with both bounds and reverted if out of
        // range. After that, the final state goes to the ListView and to the channel manager, and
        // the manager is called even when the tap was undone.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CheckableItem item = (CheckableItem) mListView.getItemAtPosition(position);
                WtcLog.info(TAG, "onItemClick: item=" + item.toDebugString());
                
                // Taken before the toggle so the max branch can tell whether the limit is being
                // crossed by this tap.
                int checkedItemCountBefore = getCheckedItemCount();
                
                // Update item state
                item.mIsChecked = !item.mIsChecked;
                
                int checkedItemCountAfter = getCheckedItemCount();
                WtcLog.info(TAG, "onItemClick: checkedItemCountAfter=" + checkedItemCountAfter);
                
                // Example: with one channel checked, tapping it gives after=0, which is below the
                // minimum of 1, so the error vibrates, a toast appears and the item is re-checked.
                if (checkedItemCountAfter < ActivitySelectChannels.CHANNELS_TO_ACTIVATE_MIN) {
                    // Vibrate device error to indicate this action is not allowed
                    mPlatformManager.vibrateError(false);
                    
                    // Plural resources picked by the bound itself, so the message agrees in number
                    // with it.
                    String textNumChannels = getResources().getQuantityString(
                            R.plurals.oem_num_channels,
                            ActivitySelectChannels.CHANNELS_TO_ACTIVATE_MIN, 
                            ActivitySelectChannels.CHANNELS_TO_ACTIVATE_MIN);
                    
                    String textIs = getResources().getQuantityString(
                            R.plurals.is,
                            ActivitySelectChannels.CHANNELS_TO_ACTIVATE_MIN, 
                            ActivitySelectChannels.CHANNELS_TO_ACTIVATE_MIN);

                    String text = String.format(
                            getString(R.string.select_channels_a_minimum_of_X_are_required),
                            textNumChannels,
                            textIs);
                    
                    // Show an error message
                    WtcUtilsPlatform.toastShort(ActivitySelectChannels.this, text);
                    
                    // Undo item click
                    item.mIsChecked = true;
                }
                else if (checkedItemCountAfter > mChannelsActivateMax) {
                    // Example with max 3: three checked and a fourth tapped gives before=3 and
                    // after=4, so the error is shown. If before already exceeds the max, no error
                    // is shown, but the item still ends up unchecked.
                    if (checkedItemCountBefore <= mChannelsActivateMax) {
                        // Vibrate device error to indicate this action is not allowed
                        mPlatformManager.vibrateError(false);
                        
                        String textNumChannels = getResources().getQuantityString(
                                R.plurals.oem_num_channels,
                                mChannelsActivateMax, 
                                mChannelsActivateMax);
                        
                        String textIs = getResources().getQuantityString(
                                R.plurals.is,
                                mChannelsActivateMax, 
                                mChannelsActivateMax);

                        String text = String.format(
                                getString(R.string.select_channels_a_maxmum_of_X_are_allowed),
                                textNumChannels,
                                textIs);

                        // Show an error message
                        WtcUtilsPlatform.toastShort(ActivitySelectChannels.this, text);
                    }
                    
                    // Forcing unchecked means a tap can never raise the count above
                    // mChannelsActivateMax; a check is undone, and an uncheck stays an uncheck.
                    item.mIsChecked = false;
                }
                
                // Update displayed state
                mListView.setItemChecked(position, item.mIsChecked);
                
                // Update backing store
                mSessionManager.getChannelManager().activate(item.mId, item.mIsChecked);
            }
        });
        WtcLog.info(TAG, "-onCreate(savedInstanceState=" + savedInstanceState + ")");
    }
    
    @Override
    protected void onResume() {
        WtcLog.info(TAG, "+onResume()");
        super.onResume();

        // The subtitle follows the current debug preference each time the screen returns.
        invalidateTitle();
        
        // While attached, CLIENT_DISCONNECTED reaches handleMessage; onPause detaches the handler.
        mSessionManager.attach(mHandler);

        // Rebuilt from scratch on every resume, so changes to channels or preferences made while
        // paused appear here.
        mAdapter.clear();
        
        // Keyed by channel id; a key being present marks that channel as activated.
        Map<Integer, WaveChannelModel> channelPreferences = mPreferences.getChannels();
        WtcpChannelInfoList channelsAllSorted = mChannelManager.getAllChannelsInfosSorted();
        
        // Index i equals the adapter position because items are appended in order after the clear
        // above, which setItemChecked(i, ...) relies on.
        for (int i = 0; i < channelsAllSorted.size(); ++i) {
            WtcpChannelInfo channelInfo = channelsAllSorted.elementAt(i);
            
            int channelId = channelInfo.id;
            CheckableItem channelItem = new CheckableItem(channelId, channelInfo.name);
            
            // It's checked if it's in the activated channels preference
            channelItem.mIsChecked = channelPreferences.containsKey(channelId);
            
            // Clear any channels we can't activate
            if (channelItem.mIsChecked && getCheckedItemCount() >= mChannelsActivateMax) {
                // Only the first mChannelsActivateMax checked channels, in sorted order, may stay
                // checked. A checked channel beyond them is deactivated in the channel manager as
                // well as in the list. For example, with a max of 2, a third checked channel is
                // cleared.
                WtcLog.warn(TAG, "onResume: i=" + i + 
                                 ", mChannelsActivateMax would exceed " + mChannelsActivateMax +
                                 "; deactivating channel");
                mSessionManager.getChannelManager().activate(channelId, false);
                channelItem.mIsChecked = false;
            }

            mAdapter.add(channelItem);
            // Keeps the ListView's own checked flag in step with the item's mIsChecked.
            mListView.setItemChecked(i, channelItem.mIsChecked);
        }
        
        WtcLog.info(TAG, "-onResume()");
    }

    @Override
    protected void onPause() {
        WtcLog.info(TAG, "+onPause()");
        super.onPause();
        
        // Guarded for null before detaching.
        if (mSessionManager != null) {
            mSessionManager.detach(mHandler);
        }
        
        WtcLog.info(TAG, "-onPause()");
    }

    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.activity_select_channels, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        
        // The debug-disable item follows the debug preference, while the other three debug items
        // follow whether logging is enabled.
        boolean debugEnabled = mPreferences.getDebugEnabled();
        
        MenuItem debugClearSettings = menu.findItem(R.id.menu_debug_clear_settings);
        if (debugClearSettings != null) {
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
        // Every explicit branch below counts as handled; only the fallback asks the superclass.
        boolean handled = true;
        
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // Act like back 
            finish();
        }
        else if (itemId == R.id.menu_sign_out) {
            // Sign-out itself is left to the launching activity through RESULT_SIGN_OUT; this
            // screen only sets the result and finishes.
            Intent intent = new Intent(this, mApplicationOem.getActivityMainClass());
            setResult(RESULT_SIGN_OUT, intent);
            finish();
        }
        else if (itemId == R.id.menu_help) {
            startActivity(new Intent(this, ActivityHelp.class));
        }
        else if (itemId == R.id.menu_debug_clear_settings) {
            // The subtitle and menu are redrawn afterwards because both read the debug preference
            // that was just cleared.
            mPreferences.clearAll();
            invalidateTitle();
            supportInvalidateOptionsMenu();
        }
        else if (itemId == R.id.menu_debug_log) {
            Intent intent = new Intent(this, ActivityDebug.class);
            startActivity(intent);
        }
        else if (itemId == R.id.menu_debug_clear) {
            WaveLogCat.clear();
        }
        else if (itemId == R.id.menu_debug_disable) {
            setDebugEnabled(false);
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }
        
        return handled;
    }

    /**
     * Persists the flag, then refreshes the subtitle and the menu, since both depend on it.
     */
    private void setDebugEnabled(boolean enabled) {
        mPreferences.setDebugEnabled(enabled);
        invalidateTitle();
        supportInvalidateOptionsMenu();
    }

    private void invalidateTitle() {
        UtilsOem.showDebugSubtitle(getSupportActionBar(), mPreferences.getDebugEnabled());
    }

    /**
     * Counts the items' mIsChecked fields rather than the ListView's checked positions. In the
     * click listener it runs after the toggle, so it sees the new state. An empty list gives 0.
     */
    private int getCheckedItemCount() {
        int count = 0;
        for (int i = 0; i < mListView.getCount(); ++i) {
            CheckableItem channelItem = (CheckableItem) mListView.getItemAtPosition(i);
            if (channelItem.mIsChecked) {
                ++count;
            }
        }
        return count;
    }
    
    /**
     * One row: channel id, display name and checked state. toString supplies the normal row text,
     * and toDebugString prefixes the id for debug mode.
     */
    private static final class CheckableItem {
        public final int mId;
        public final String mName;
        public boolean mIsChecked;
        
        public CheckableItem(int id, String name) {
            mId = id;
            mName = name;
        }

        @Override
        public String toString() {
            return mName;
        }
        
        public String toDebugString() {
            return mId + ":" + WtcString.quote(mName);
        }
    }
    
    /**
     * Minimal adapter over an in-memory list; each add or clear notifies observers so the attached
     * ListView refreshes.
     */
    public static class CheckedItemArrayAdapter<T extends CheckableItem>
                extends BaseAdapter {
        private final Context mContext;
        private final List<T> mItems;
        private final LayoutInflater mInflater;
        
        public CheckedItemArrayAdapter(Context context) {
            mContext = context;
            mItems = new ArrayList<T>();
            mInflater = LayoutInflater.from(context);
        }
        
        protected ApplicationOem getApplication() {
            return (ApplicationOem) mContext.getApplicationContext();
        }
        
        public void add(T item) {
            mItems.add(item);
            notifyDataSetChanged();
        }
        
        public void clear() {
            mItems.clear();
            notifyDataSetChanged();
        }
        
        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public T getItem(int position) {
            return mItems.get(position);
        }

        /**
         * The position doubles as the id, so ids change whenever the list is rebuilt in a
         * different order.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses the recycled view when one is given, otherwise inflates the platform
         * multiple-choice row. The text shows the id and quoted name while the application's debug
         * flag is on.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = mInflater.inflate(android.R.layout.simple_list_item_multiple_choice,
                                         parent, false);
            }
    
            // Convenience for getting item content
            T item = getItem(position);

            boolean debugEnabled = getApplication().getDebugEnabled();
            
            // Set the content
            CheckedTextView textView = UtilsOem.ViewHolder.get(view, android.R.id.text1);
            textView.setText(debugEnabled ? item.toDebugString() : item.toString());
            // The check mark is drawn from the item's own state on every bind.
            textView.setChecked(item.mIsChecked);
            
            return view;
        }
    }
    
    /**
     * Only CLIENT_DISCONNECTED is acted on, by finishing the activity; other message codes are
     * ignored.
     */
    private void handleMessage(Message msg) {
        switch (msg.what) {
            case WaveSessionManager.Messages.CLIENT_DISCONNECTED: {
                WtcLog.warn(TAG, "handleMessage: CLIENT_DISCONNECTED");
                finish();
                break;
            } 
        }
    }

    /**
     * Forwards each message to this activity's handleMessage, where CLIENT_DISCONNECTED closes the
     * screen.
     */
    private WtcWeakReferenceHandler<ActivitySelectChannels> mHandler =
            new WtcWeakReferenceHandler<ActivitySelectChannels>(this) {
        @Override
        protected void handleMessage(ActivitySelectChannels activity, android.os.Message msg) {
            activity.handleMessage(msg);
        }
    };

}
