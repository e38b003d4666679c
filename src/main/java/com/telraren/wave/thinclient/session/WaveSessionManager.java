/*
 * Runs one client session with the thin-client server: it connects, selects a profile, activates
 * channels and the phone line, loads the address book, and reconnects or stops after a disconnect.
 * Callers start the session through start(); the client listener then posts session events to a
 * private handler, and handleMessage() updates internal state before passing each message to the
 * handlers registered with attach(). Readiness is tracked by two flags, for channels and for
 * endpoints, which checkIfChannelsAndEndpointsReady() latches together. Loss of data or a
 * recoverable disconnect calls pause(), which does a soft reset and either waits for
 * onDataConnected() or schedules a growing-delay retry of start(). A fatal error calls stop()
 * instead, which does a hard reset.
 */
package com.telraren.wave.thinclient.session;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;

import com.telraren.wave.thinclient.R;
import com.telraren.wave.thinclient.WaveNotification;
import com.telraren.wave.thinclient.WtcClient;
import com.telraren.wave.thinclient.WtcClientChannel;
import com.telraren.wave.thinclient.WtcClientChannelManager;
import com.telraren.wave.thinclient.WtcClientException;
import com.telraren.wave.thinclient.WtcClientPhoneLine;
import com.telraren.wave.thinclient.WtcClientPhoneLineManager;
import com.telraren.wave.thinclient.WtcConnectionStatistics;
import com.telraren.wave.thinclient.WtcLocator;
import com.telraren.wave.thinclient.WtcWeakReferenceHandler;
import com.telraren.wave.thinclient.data.WaveChannelModel;
import com.telraren.wave.thinclient.data.WavePreferences;
import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.media.WtcMediaDeviceMicrophone;
import com.telraren.wave.thinclient.media.WtcMediaDeviceSpeaker;
import com.telraren.wave.thinclient.net.WtcUri;
import com.telraren.wave.thinclient.protocol.WtcpConstants;
import com.telraren.wave.thinclient.protocol.types.WtcpAddressBookInfo;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelIdList;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelInfoList;
import com.telraren.wave.thinclient.protocol.types.WtcpErrorCode;
import com.telraren.wave.thinclient.protocol.types.WtcpProfileInfo;
import com.telraren.wave.thinclient.protocol.types.WtcpProfileInfoList;
import com.telraren.wave.thinclient.protocol.types.WtcpStringList;
import com.telraren.wave.thinclient.session.WaveSessionEvent.WaveSessionEventAddressBook;
import com.telraren.wave.thinclient.session.WaveSessionEvent.WaveSessionEventChannelActivated;
import com.telraren.wave.thinclient.session.WaveSessionEvent.WaveSessionEventChannelActivity;
import com.telraren.wave.thinclient.session.WaveSessionEvent.WaveSessionEventChannelDeactivated;
import com.telraren.wave.thinclient.session.WaveSessionEvent.WaveSessionEventChannelMuteOn;
import com.telraren.wave.thinclient.session.WaveSessionEvent.WaveSessionEventChannelProperties;
import com.telraren.wave.thinclient.session.WaveSessionEvent.WaveSessionEventChannelTalkStarted;
import com.telraren.wave.thinclient.session.WaveSessionEvent.WaveSessionEventChannelTalkStopped;
import com.telraren.wave.thinclient.session.WaveSessionEvent.WaveSessionEventConfigChange;
import com.telraren.wave.thinclient.session.WaveSessionEvent.WaveSessionEventNoChannelSelectedError;
import com.telraren.wave.thinclient.session.WaveSessionEvent.WaveSessionEventPhoneCallConnected;
import com.telraren.wave.thinclient.session.WaveSessionEvent.WaveSessionEventPhoneCallHangup;
import com.telraren.wave.thinclient.session.WaveSessionEvent.WaveSessionEventPhoneCallMake;
import com.telraren.wave.thinclient.session.WaveSessionEvent.WaveSessionEventPhoneCallMakeError;
import com.telraren.wave.thinclient.session.WaveSessionEvent.WaveSessionEventPhoneCallOffer;
import com.telraren.wave.thinclient.session.WaveSessionEvent.WaveSessionEventPhoneCallPushToTalk;
import com.telraren.wave.thinclient.session.WaveSessionEvent.WaveSessionEventPhoneLineActivated;
import com.telraren.wave.thinclient.session.WaveSessionEvent.WaveSessionEventPhoneLineActivating;
import com.telraren.wave.thinclient.session.WaveSessionEvent.WaveSessionEventPhoneLineDeactivated;
import com.telraren.wave.thinclient.session.WaveSessionEvent.WaveSessionEventPing;
import com.telraren.wave.thinclient.session.WaveSessionEvent.WaveSessionEventPingRequestRxTimeout;
import com.telraren.wave.thinclient.session.WaveSessionEvent.WaveSessionEventProfileListReceived;
import com.telraren.wave.thinclient.session.WaveSessionEvent.WaveSessionEventProfileSelected;
import com.telraren.wave.thinclient.session.WaveSessionEvent.WaveSessionEventSessionOpen;
import com.telraren.wave.thinclient.session.WaveSessionEvent.WaveSessionEventSetCredentialsError;
import com.telraren.wave.thinclient.util.StereoVolume;
import com.telraren.wave.thinclient.util.WaveUtils;
import com.telraren.wave.thinclient.util.WtcString;
import com.telraren.wave.thinclient.util.WtcVersionString;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Receives callbacks from the data connection manager and the broadcast receiver manager, and
 * processes client events on the looper given to its constructor. Most state is read and written
 * from that looper's thread. The only lock is the one on mHandlers, which guards the set of
 * registered handlers.
 */
@SuppressWarnings("SameParameterValue")
public class WaveSessionManager
    implements WaveDataConnectionListener.WaveDataConnectionCallbacks,
               WaveBroadcastReceiverManager.WaveBroadcastReceiverCallbacks
{
    private static final String TAG = WtcLog.TAG(WaveSessionManager.class);

    /**
     * Retry delay is 1000 ms plus 4% of the time already spent reconnecting, capped at 60000 ms.
     * The cap is reached once about 1,475,000 ms of reconnect time has built up, because 1000 +
     * 1,475,000 × 0.04 = 60000.
     */
    private static final int RECONNECT_DELAY_MIN_MILLIS   =  1000; // 1 Second
    private static final int RECONNECT_DELAY_MAX_MILLIS   = 60000; // 1 Minute
    private static final float RECONNECT_SCALING_FACTOR = 0.04f;

    //--------------------------- INTERFACES --------------------------

    public abstract static class Messages
    {
        /**
         * Values in the 100s are session events posted by the client listener or by this class.
         * The 200 to 500 groups are device, headset and speaker signals. Every value is passed on
         * to the attached handlers, whether or not it has an internal case.
         */
        public static final int CLIENT_DISCONNECTED         = 101;
        public static final int SESSION_OPEN               = 102;

        public static final int PROFILE_LIST_RECEIVED       = 103;
        public static final int PROFILE_SELECTED            = 104;
        public static final int CONFIG_CHANGE               = 105;

        public static final int CHANNEL_PROPERTIES          = 106;
        public static final int CHANNEL_ACTIVATED           = 107;
        public static final int CHANNEL_DEACTIVATED         = 108;
        public static final int CHANNELS_AND_ENDPOINTS_READY = 109;

        public static final int CHANNEL_MUTE_ON             = 110;
        public static final int CHANNEL_MUTE_OFF            = 111;
        public static final int CHANNEL_TALK_STARTED        = 112;
        public static final int CHANNEL_TALK_STOPPED        = 113;
        public static final int CHANNEL_ACTIVITY            = 114;

        public static final int PHONE_LINE_ACTIVATING       = 115;
        public static final int PHONE_LINE_ACTIVATED        = 116;
        public static final int PHONE_LINE_DEACTIVATED      = 117;

        public static final int PHONE_CALL_MAKE             = 118;
        public static final int PHONE_CALL_MAKE_ERROR       = 119;
        public static final int PHONE_CALL_CONNECTED        = 120;

        public static final int PHONE_CALL_OFFER            = 121;
        public static final int PHONE_CALL_HANGUP           = 122;
        public static final int PHONE_CALL_PUSH_TO_TALK     = 123;

        public static final int ADDRESS_BOOK_RECEIVED       = 124;
        public static final int PING                        = 125;

        public static final int PUSH_TO_TALK_STATE_CHANGE    = 200;
        public static final int DEVICE_CONNECTION_STATE_CHANGE = 300;
        public static final int HEADSET_STATE_CHANGED       = 400;

        public static final int SPEAKER_OPENING             = 500;
        public static final int SPEAKER_CLOSED              = 501;

        /**
         * Maps a message code to a readable name for logging. Any code not listed returns "?".
         */
        public static String getName(int what)
        {
            switch (what)
            {
                case CLIENT_DISCONNECTED    : return "CLIENT_DISCONNECTED";
                case SESSION_OPEN           : return "SESSION_OPEN";

                case PROFILE_LIST_RECEIVED  : return "PROFILE_LIST_RECEIVED";
                case PROFILE_SELECTED       : return "PROFILE_SELECTED";

                case CONFIG_CHANGE          : return "CONFIG_CHANGE";
                case CHANNEL_PROPERTIES     : return "CHANNEL_PROPERTY";
                case CHANNEL_ACTIVATED      : return "CHANNEL_ACTIVATED";
                case CHANNEL_DEACTIVATED    : return "CHANNEL_DEACTIVATED";
                case CHANNELS_AND_ENDPOINTS_READY : return "CHANNELS_AND_ENDPOINTS_READY";

                case CHANNEL_MUTE_ON        : return "CHANNEL_MUTE_ON";
                case CHANNEL_MUTE_OFF       : return "CHANNEL_MUTE_OFF";
                case CHANNEL_TALK_STARTED   : return "CHANNEL_TALK_STARTED";
                case CHANNEL_TALK_STOPPED   : return "CHANNEL_TALK_STOPPED";
                case CHANNEL_ACTIVITY       : return "CHANNEL_ACTIVITY";

                case PHONE_LINE_ACTIVATING   : return "PHONE_LINE_ACTIVATING";
                case PHONE_LINE_ACTIVATED    : return "PHONE_LINE_ACTIVATED";
                case PHONE_LINE_DEACTIVATED  : return "PHONE_LINE_DEACTIVATED";
                case PHONE_CALL_MAKE         : return "PHONE_CALL_MAKE";
                case PHONE_CALL_MAKE_ERROR   : return "PHONE_CALL_MAKE_ERROR";
                case PHONE_CALL_CONNECTED    : return "PHONE_CALL_CONNECTED";
                case PHONE_CALL_OFFER        : return "PHONE_CALL_OFFER";
                case PHONE_CALL_HANGUP       : return "PHONE_CALL_HANGUP";
                case PHONE_CALL_PUSH_TO_TALK : return "PHONE_CALL_PUSH_TO_TALK";

                case ADDRESS_BOOK_RECEIVED  : return "ADDRESS_BOOK_RECEIVED";
                case PING                   : return "PING";

                case PUSH_TO_TALK_STATE_CHANGE    : return "PUSH_TO_TALK_STATE_CHANGE";
                case DEVICE_CONNECTION_STATE_CHANGE : return "DEVICE_CONNECTION_STATE_CHANGE";
                case HEADSET_STATE_CHANGED        : return "HEADSET_STATE_CHANGED";

                case SPEAKER_OPENING        : return "SPEAKER_OPENING";
                case SPEAKER_CLOSED         : return "SPEAKER_CLOSED";
                default                     : return "?";
            }
        }

        public static String toString(int what)
        { return toString(what, 'd'); }

        /**
         * Format 'd' prints the quoted name followed by the decimal code. Any other format
         * character prints the code in hex after "0x". For example, toString(102) gives the quoted
         * SESSION_OPEN name followed by its number.
         */
        public static String toString(int what, char format)
        {
            switch (format)
            {
                case 'd':
                    return '"' + getName(what) + '"' + '(' + WtcString.formatNumber(what, 1) + ')';
            }

            return '"' + getName(what) + '"' + "(0x" + WtcString.toHexString(what, 1) + ')';
        }
    }

    /**
     * IDs of platform notifications. ONGOING holds the connection progress text and is rewritten
     * in place as the session moves on.
     */
    public interface Notifications {
        public static final int ONGOING        = 101;
        public static final int DISCONNECTED   = 201;

        public static final int PRIVATE_LINE_STATUS  = 301;
        public static final int PRIVATE_CALL_STATUS  = 302;
        public static final int PRIVATE_CALL_DTMF    = 303;
        public static final int PRIVATE_CALL_MISSED  = 304;

        public static final int CHANNEL_CHANGED      = 401;

        public static final int DEBUG_ERROR       = 501;
        public static final int DEBUG_PING        = 503;
        public static final int DEBUG_STATISTICS  = 504;

        /**
         * Cancelled on every reset by cancelNotifications(), whether the reset is soft or hard.
         * DEBUG_ERROR, DEBUG_STATISTICS and DISCONNECTED are left out so that they can survive a
         * hard stop.
         */
        public static final int TRIVIALS[] = {
            PRIVATE_LINE_STATUS,
            PRIVATE_CALL_STATUS,
            PRIVATE_CALL_DTMF,
            PRIVATE_CALL_MISSED,
            CHANNEL_CHANGED,
            DEBUG_PING,
        };
    }

    /**
     * Names returned by WaveConnectInfo.validate() for an invalid field. start() turns SERVER,
     * USERNAME and PASSWORD into specific error strings. ERROR_FATAL is the default error value
     * inside start().
     */
    public interface Extras {
        public static final String SERVER            = "SERVER";
        public static final String USERNAME          = "USERNAME";
        public static final String PASSWORD          = "PASSWORD";
        public static final String PROFILE_ID        = "PROFILE_ID";

        public static final String ERROR_FATAL       = "ERROR_FATAL";
        public static final String ERROR_MESSAGE     = "ERROR_MESSAGE";
    }

    //---------------------------- MEMBERS ----------------------------

    private final WaveSessionErrorHandler mSessionErrorHandler;
    /**
     * Source of strings, notifications, sounds, media devices, preferences and the data connection
     * manager.
     */
    protected final WavePlatformManager mPlatformManager;
    private final WaveDataConnectionManager mDataConnectionManager;

    /**
     * Receives every session message. Its handleMessage forwards to this instance's handleMessage
     * on the looper given to the constructor.
     */
    private final WtcWeakReferenceHandler<WaveSessionManager> mHandler;
    /**
     * Outside handlers that receive each message after internal handling. Because this is a
     * LinkedHashSet, they are called in the order they were attached, and a second attach of the
     * same handler has no effect.
     */
    private final Set<WtcWeakReferenceHandler<?>> mHandlers;
    /**
     * Attach and detach requests made while mHandlers is being iterated are queued here. They are
     * applied after the loop, so the set is never changed while it is being iterated.
     */
    private final Set<WtcWeakReferenceHandler<?>> mHandlersDeferredAttach;
    private final Set<WtcWeakReferenceHandler<?>> mHandlersDeferredDetach;
    /**
     * True only while handleMessage() is looping over mHandlers, and guarded by the mHandlers
     * lock. Because that lock is reentrant, a handler that attaches or detaches from inside its
     * callback lands in the deferred sets.
     */
    private boolean mTraversingHandlers;

    private final WtcConnectionStatistics mConnectionStatistics;
    private final PushToTalkManager mPushToTalkManager;
    private final WaveBroadcastReceiverManager mBroadcastReceiverManager;

    private final String PLATFORM_DESCRIPTION;
    private final String APP_VERSION;
    /**
     * One object, reused for every session. start() with no arguments reconnects with it, and it
     * is updated after each successful connect and when a server reports an invalid profile.
     */
    private final WaveConnectInfo mLastStartConnectInfo;

    /**
     * mIsStarted stays true while paused. Only stop() clears it, so reset() and pause() work on a
     * started session until a full stop.
     */
    private boolean mIsStarted;
    private boolean mIsPaused;
    private WaveSessionManagerClientListener mClientListener;
    /**
     * Retry bookkeeping. mReconnectAttempts counts retries that have run, and
     * mReconnectTimeElapsedMillis adds up the time spent between timer starts. All three are
     * cleared when channels and endpoints become ready.
     */
    private int mReconnectAttempts;
    private long mReconnectTimeElapsedMillis;
    private long mReconnectTimeStartMillis;
    private Runnable mReconnectRunnable;

    private WtcMediaDeviceMicrophone mMicrophone;
    private WtcMediaDeviceSpeaker mSpeaker;

    private WtcClient mClient;
    private WtcVersionString mProxyVersionString;
    private WaveSessionChannelManager mChannelManager;
    /**
     * Latched copies of readiness, set only in checkIfChannelsAndEndpointsReady() and cleared in
     * reset(). getChannelsAndEndpointsReady() reads these copies rather than the live checks.
     */
    private boolean mAreChannelsReady;
    private boolean mAreEndpointsReady;
    /**
     * Set when a session first becomes fully ready, and cleared only by a hard reset. It makes
     * start() do a soft reset, and it lets onClientDisconnected() reconnect after an unsolicited
     * drop.
     */
    private boolean mWereChannelsAndEndpointsEverReady;
    /**
     * Address book keyed by item phone number. A null map means no reply has arrived yet. An empty
     * map still counts as endpoints being ready.
     */
    private Map<String, WtcpAddressBookInfo> mMapCallerIdToAddressBookInfo;

    /* For reachability debug speech */
    private long mTimeConnectedMs = -1;
    /**
     * Times in milliseconds used for reachability speech. The value -1 means the event has not
     * been recorded.
     */
    private long mTimeDataDisconnectedMs = -1;
    private long mTimeScreenOffMs = -1;

    //--------------------------- CONSTRUCTION ------------------------

    public WaveSessionManager(PushToTalkManager.EndpointModeManager endpointModeManager,
                              WavePlatformManager platformManager,
                              WaveSessionErrorHandler sessionErrorHandler)
    { this(endpointModeManager, platformManager, sessionErrorHandler, Looper.getMainLooper()); }

    /**
     * Rejects null collaborators. The looper decides which thread runs handleMessage() and the
     * reconnect timer; the three-argument form uses the main looper.
     */
    public WaveSessionManager(PushToTalkManager.EndpointModeManager endpointModeManager,
                              WavePlatformManager platformManager,
                              WaveSessionErrorHandler sessionErrorHandler,
                              Looper looper)
    {
        if (null == endpointModeManager) throw new IllegalArgumentException("endpointModeManager cannot be null");
        if (null == platformManager) throw new IllegalArgumentException("platformManager cannot be null");
        if (null == sessionErrorHandler) throw new IllegalArgumentException("sessionErrorHandler cannot be null");

        mPlatformManager = platformManager;
        mDataConnectionManager = platformManager.getDataConnectionManager();

        mSessionErrorHandler = sessionErrorHandler;
        // Every message posted through sendMessage(), including those from the client listener and
        // the reconnect runnable, is handled here on the looper thread.
        mHandler = new WtcWeakReferenceHandler<WaveSessionManager>(looper, this) {
            @Override
            protected void handleMessage(WaveSessionManager sessionManager, Message msg)
            { sessionManager.handleMessage(msg); }
        };

        mHandlers = new LinkedHashSet<>();
        mHandlersDeferredAttach = new LinkedHashSet<>();
        mHandlersDeferredDetach = new LinkedHashSet<>();
        mConnectionStatistics = new WtcConnectionStatistics();

        PLATFORM_DESCRIPTION = mPlatformManager.getAppDescription();
        APP_VERSION = mPlatformManager.getAppVersion();

        // The push-to-talk manager shares this looper and is given this session manager, so its
        // callbacks run on the same thread.
        mPushToTalkManager = new PushToTalkManager(endpointModeManager, platformManager, this, looper);

        // Seeded from the stored preferences, so start() can connect before any explicit connect
        // info has been given.
        mLastStartConnectInfo = new WaveConnectInfo(getPreferences(), null);

        mBroadcastReceiverManager = new WaveBroadcastReceiverManager(platformManager, this);
    }

    //---------------------------- ACCESSORS --------------------------

    public WtcClient getClient() { return mClient; }

    //-------------------------- METHODS - Handler --------------------

    public void attach(WtcWeakReferenceHandler<?> handler)
    {
        // A null handler is ignored rather than stored.
        if (handler == null)
            return;

        synchronized(mHandlers)
        {
            // Outside a traversal the set changes at once. During a traversal, handleMessage()
            // applies the deferred attach when it finishes looping.
            if (mTraversingHandlers)
                mHandlersDeferredAttach.add(handler);
            else
                mHandlers.add(handler);
        }
    }

    public void detach(WtcWeakReferenceHandler<?> handler)
    {
        if (handler == null)
            return;

        synchronized(mHandlers)
        {
            // A detach made during a traversal takes effect after the current message, so the
            // handler still receives that message.
            if (!mTraversingHandlers)
                mHandlers.remove(handler);
            else
                mHandlersDeferredDetach.add(handler);
        }
    }

    //-------------------------- METHODS - sendMessage --------------------

    public void sendMessage(int what, int arg1, int arg2, Object obj)
    { sendMessage(mHandler, what, arg1, arg2, obj); }

    /**
     * Enqueues a message on the handler's looper, so it is handled after the current call returns
     * and not inside it. A null handler makes this a no-op.
     */
    public static void sendMessage(Handler handler, int what, int arg1, int arg2, Object obj)
    {
        if (null != handler)
        {
            Message.obtain(handler, what, arg1, arg2, obj)
                   .sendToTarget();
        }
    }

    //--------------------------- METHODS - Translate -----------------------------

    public String getConnectionProgressText()
    {
        // The values are read once into locals, so the logs and the branches below agree even if a
        // callback changes the fields.
        boolean paused = mIsPaused;
        WtcLog.info(TAG, "getConnectionProgressText: mIsPaused=" + paused);

        boolean started = mIsStarted;
        WtcLog.info(TAG, "getConnectionProgressText: mIsStarted=" + started);

        boolean channelsAndEndpointsReady = getChannelsAndEndpointsReady();
        WtcLog.info(TAG, "getConnectionProgressText: areChannelsAndEndpointsReady=" + channelsAndEndpointsReady);

        String progressText;
        // Paused wins over started because a paused session is still started. The text then
        // describes why it is waiting rather than the connection it is making.
        if (paused)
        {
            WaveDataConnectionManager.ConnectionState connectionState = mDataConnectionManager.getConnectionState();
            WtcLog.info(TAG, "getConnectionProgressText: connectionState=" + connectionState);

            // When data is up, the pause is waiting on the reconnect timer, so the text names the
            // network type being reconnected over.
            if (connectionState == WaveDataConnectionManager.ConnectionState.OK)
            {
                String connectionTypeText = getConnectionTypeText();
                String reconnectFormat = mPlatformManager.getString(R.string.reconnecting_over_formatted);
                progressText = String.format(reconnectFormat, connectionTypeText);
            }
            else
            {
                // Any other state gets an untranslated text that includes the state name.
                switch (connectionState)
                {
                    case NetworkDisconnected:
                        progressText = mPlatformManager.getString(R.string.ERROR_LOGIN_WAITING_FOR_NETWORK_CONNECTION);
                        break;

                    case PhoneOffHook:
                        progressText = mPlatformManager.getString(R.string.ERROR_LOGIN_WAITING_FOR_PHONE_CALL_TO_END);
                        break;

                    default:
                        WtcLog.error(TAG, "getConnectionProgressText: unhandled connectionState=" + connectionState);
                        progressText = "Unhandled Network Connection State (" + connectionState + ')';
                        break;
                }
            }
        }
        else if (started)
        {
            String connectionTypeText = getConnectionTypeText();
            // The text says "connected" only once both readiness flags have latched. Until then it
            // says "connecting", even after the client socket is up.
            int connectFormatId = (channelsAndEndpointsReady) ? R.string.connected_over_formatted : R.string.connecting_over_formatted;
            String connectFormat = mPlatformManager.getString(connectFormatId);
            progressText = String.format(connectFormat, connectionTypeText);
        }
        else
        {
            // Neither paused nor started means the session is shut down or shutting down.
            progressText = mPlatformManager.getString(R.string.disconnecting);
        }

        WtcLog.info(TAG, "getConnectionProgressText: progressText=" + WtcString.quote(progressText));
        return progressText;
    }

    private String getConnectionTypeText()
    {
        WaveDataConnectionListener.WaveDataConnectionInfo deviceConnectionInfo = mDataConnectionManager.getDataConnectionInfo();

        return getConnectionTypeText(deviceConnectionInfo);
    }

    /**
     * The resource ID comes from the connection info, and the debug flag decides which variant is
     * chosen. The string is then loaded from resources.
     */
    private String getConnectionTypeText(WaveDataConnectionListener.WaveDataConnectionInfo deviceConnectionInfo)
    {
        int connectionTypeId = deviceConnectionInfo.getNetworkTypeResourceId(mPlatformManager.getDebugEnabled());
        String connectionTypeText = mPlatformManager.getString(connectionTypeId);
        WtcLog.info(TAG, "getConnectionTypeText: connectionTypeText=" + WtcString.quote(connectionTypeText));

        return connectionTypeText;
    }

    /**
     * Empty until the SESSION_OPEN event delivers the proxy version, and empty again after each
     * reset.
     */
    public String getProxyVersionText()
    { return (mProxyVersionString != null) ? mProxyVersionString.toString() : ""; }

    //---------------------- METHODS - Accessors -----------------------

    public WavePlatformManager getPlatformManager()
    { return mPlatformManager; }

    public WavePreferences getPreferences()
    { return mPlatformManager.getPreferences(); }

    public WaveSessionChannelManager getChannelManager()
    { return mChannelManager; }

    public PushToTalkManager getPushToTalkManager()
    { return mPushToTalkManager; }

    public WaveBroadcastReceiverManager getHeadsetManager()
    { return mBroadcastReceiverManager; }

    /**
     * Live check on the channel manager. It is false before a profile with channels is selected,
     * and after a reset.
     */
    public boolean getAreChannelsReady()
    { return (null != mChannelManager) && mChannelManager.isReady(); }

    public Enumeration<WtcClientChannel> getActivatedChannels()
    { return (null == mChannelManager) ? null : mChannelManager.getActivatedChannels(); }

    /**
     * True as soon as any address book reply has arrived, even one that carried an error code.
     */
    public boolean getAreEndpointsReady()
    { return (null != mMapCallerIdToAddressBookInfo); }

    public Enumeration<WtcpAddressBookInfo> getAddressBookInfoList()
    { return (null == mMapCallerIdToAddressBookInfo) ? null : Collections.enumeration(mMapCallerIdToAddressBookInfo.values()); }

    /**
     * Reads the latched flags. It turns true only after checkIfChannelsAndEndpointsReady() has
     * seen both live checks pass.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean getChannelsAndEndpointsReady()
    { return mAreChannelsReady && mAreEndpointsReady; }

    /**
     * Returns null both when no address book has arrived and when the caller ID is not in it.
     */
    public WtcpAddressBookInfo getAddressBookInfo(String callerId)
    {
        WtcpAddressBookInfo addressBookInfo = null;
        if (null != mMapCallerIdToAddressBookInfo)
        { addressBookInfo = mMapCallerIdToAddressBookInfo.get(callerId); }

        return addressBookInfo;
    }

    /**
     * Only phone line index 0 is read. The result is null when there is no client or no phone line
     * manager.
     */
    public WtcClientPhoneLine getPhoneLine()
    {
        WtcClientPhoneLine phoneLine = null;

        WtcClient client = mClient;
        if (null != client)
        {
            WtcClientPhoneLineManager phoneLineManager = client.getPhoneLineManager();
            if (null != phoneLineManager)
                phoneLine = phoneLineManager.getPhoneLine(0); // The only phone line
        }

        return phoneLine;
    }

    /**
     * Also true while paused, since pause leaves mIsStarted set and reset clears the ready flags.
     */
    public boolean isConnecting()
    { return mIsStarted && !getChannelsAndEndpointsReady(); }

    public boolean isStarted()
    { return mIsStarted; }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean isPaused()
    { return mIsPaused; }

    //-------------------------- METHODS - Session -------------------------

    public void pause()
    { pause(mDataConnectionManager.getDataConnectionInfo(), null); }

    /**
     * Only the first call in a row resets the session. A repeated pause skips the reset but still
     * restarts the retry timer. The timer carries over the elapsed time, so the next delay grows.
     */
    private void pause(WaveDataConnectionListener.WaveDataConnectionInfo deviceConnectionInfo,
                       String reason)
    {
        WtcLog.info(TAG, "+pause(deviceConnectionInfo=" + deviceConnectionInfo + ", reason=" + WtcString.quote(reason) + ')');

        // mIsPaused is set before reset(), so cancelNotifications() inside reset() sees the paused
        // state and clears the disconnect and debug notifications.
        if (!mIsPaused)
        {
            mIsPaused = true;

            reset(true, deviceConnectionInfo, reason);
        }

        if (mIsStarted)
        {
            WtcLog.info(TAG, "pause: mDataConnectionManager=" + mDataConnectionManager);
            WaveDataConnectionManager.ConnectionState connectionState = mDataConnectionManager.getConnectionState();
            WtcLog.info(TAG, "pause: connectionState=" + connectionState);

            // With data up, a retry is scheduled. Otherwise nothing is scheduled, and
            // onDataConnected() later calls start() directly.
            if (connectionState == WaveDataConnectionManager.ConnectionState.OK)
            {
                WtcLog.info(TAG, "pause: connectionState == ConnectionState.OK; reconnecting via startReconnectTimer()");

                startReconnectTimer();
            }
            else
            {
                WtcLog.info(TAG, "pause: connectionState != ConnectionState.OK; waiting for onDataConnected(...)");
                mPlatformManager.debugSpeakReachability("Waiting for data connection");
            }
        }

        WtcLog.info(TAG, "-pause(deviceConnectionInfo=" + deviceConnectionInfo + ", reason=" + WtcString.quote(reason) + ')');
    }

    /**
     * Does nothing on a session that is not started. Otherwise it resets and tells listeners with
     * a CLIENT_DISCONNECTED message that carries no event.
     */
    public void stop()
    {
        WtcLog.info(TAG, "+stop()");

        if (mIsStarted)
        {
            WtcLog.warn(TAG, "stop: FULL STOP!");

            // Clearing the pause first means the hard reset below leaves DISCONNECTED and the
            // debug notifications in place. mIsStarted is still true at that point, so a
            // notification just shown by onClientDisconnected() stays visible.
            mIsPaused = false;

            reset(false, null, "Hard Stop");

            mIsStarted = false;
            // Because the event is null, onClientDisconnected() treats this message as solicited.
            // mIsStarted is already false when it arrives, so only the attached handlers react to
            // it.
            sendMessage(Messages.CLIENT_DISCONNECTED, 0, 0, null);
        }

        WtcLog.info(TAG, "-stop()");
    }

    /**
     * A soft reset, used by pause and by reconnecting starts, tears down the client but keeps the
     * ongoing notification and the ever-ready flag. A hard reset also clears those and passes
     * hardReset on to the data manager and the connect info. Nothing happens unless the session is
     * started.
     */
    private void reset(boolean soft,
                       WaveDataConnectionListener.WaveDataConnectionInfo deviceConnectionInfo,
                       String reason)
    {
        WtcLog.info(TAG, "+reset(soft=" + soft +
                             ", dataConnectionInfo=" + deviceConnectionInfo +
                             ", reason=" + WtcString.quote(reason) + ')');

        if (mIsStarted)
        {
            boolean hardReset = !soft;

            // Devices are released and their fields cleared only when they report open. start()
            // fetches them again from the platform manager.
            if ((null != mMicrophone) && mMicrophone.isOpen())
            {
                mMicrophone.close(false, null);
                mMicrophone = null;
            }

            if ((null != mSpeaker) && mSpeaker.isOpen())
            {
                mSpeaker.close(false);
                mSpeaker = null;
            }

            // The listener is closed before the client disconnects.
            if (null != mClientListener)
            {
                mClientListener.close();
                mClientListener = null;
            }

            if (mClient != null)
            {
                mClient.disconnect();
                mClient = null;
            }

            // Runs before onDisconnected(), so notifications are cleared before the platform
            // reports the disconnect.
            cancelNotifications(hardReset);

            mPlatformManager.onDisconnected(deviceConnectionInfo, reason);
            mDataConnectionManager.stop(hardReset);

            // After a hard reset, the next failure before readiness counts as a first-connect
            // failure, which onClientDisconnected() does not retry.
            if (hardReset)
            { mWereChannelsAndEndpointsEverReady = false; }

            mPushToTalkManager.reset();

            // The readiness flags, channel manager and address book are cleared here, so the next
            // session rebuilds all three from new server events.
            mLastStartConnectInfo.reset(hardReset);

            mProxyVersionString = null;
            mAreChannelsReady = false;
            mAreEndpointsReady = false;
            mChannelManager = null;
            mMapCallerIdToAddressBookInfo = null;

            mBroadcastReceiverManager.stop();

            // Speaks how long the session was connected, only if it ever became ready, and then
            // clears the start time.
            if (mTimeConnectedMs != -1)
            {
                mPlatformManager.debugSpeakReachability(getConnectedDurationSpeech());
                mTimeConnectedMs = -1;
            }
        }

        WtcLog.info(TAG, "-reset(soft=" + soft + ", ...)");
    }

    /**
     * Builds text such as "Connected for ..." plus "; Screen Off for ..." from the two timestamps.
     * When neither is set, the empty result is returned as null.
     */
    private String getConnectedDurationSpeech()
    {
        String speech = "";

        long nowMs = System.currentTimeMillis();

        if (mTimeConnectedMs != -1)
        {
            long durationMs = nowMs - mTimeConnectedMs;
            speech += "Connected for " + WaveUtils.getDurationString(durationMs);
        }

        if (mTimeScreenOffMs != -1)
        {
            long durationMs = nowMs - mTimeScreenOffMs;
            speech += "; Screen Off for " + WaveUtils.getDurationString(durationMs);
        }

        speech = speech.trim();

        if (WtcString.isNullOrEmpty(speech))
        {
            speech = null;
        }

        return speech;
    }

    /**
     * The trivial notifications are always cancelled, ONGOING only on a hard reset, and the
     * disconnect and debug notifications only when paused or not started.
     */
    public void cancelNotifications(boolean hardReset)
    {
        for (int notificationId : Notifications.TRIVIALS)
        { mPlatformManager.cancelNotification(notificationId); }

        if (hardReset)
        { mPlatformManager.cancelNotification(Notifications.ONGOING); }

        if (mIsPaused || !mIsStarted)
        {
            mPlatformManager.cancelNotification(Notifications.DISCONNECTED);
            mPlatformManager.cancelNotification(Notifications.DEBUG_ERROR);
            mPlatformManager.cancelNotification(Notifications.DEBUG_STATISTICS);
        }
    }

    public WaveConnectInfo getLastStartConnectInfo()
    { return mLastStartConnectInfo; }

    //--------------------------- METHODS - start ------------------------------

    private void startReconnectTimer()
    {
        WtcLog.info(TAG, "+startReconnectTimer()");

        // Only one retry is pending at a time. Any earlier runnable is removed before a new one is
        // posted.
        stopReconnectTimer();

        // Adds the time since the previous timer start to the running total. Zero marks the first
        // attempt since the last ready session, so nothing is added then.
        if (mReconnectTimeStartMillis > 0)
            mReconnectTimeElapsedMillis += (System.currentTimeMillis() - mReconnectTimeStartMillis);

        mReconnectTimeStartMillis = System.currentTimeMillis();

        // Each run counts an attempt and calls start(), which uses mLastStartConnectInfo. If that
        // attempt fails with a client disconnect, onClientDisconnected() can pause again and
        // schedule the next retry.
        mReconnectRunnable = new Runnable()
        {
            @Override public void run()
            {
                ++mReconnectAttempts;

                WtcLog.warn(TAG, "ReconnectTimer: mReconnectAttempts=" + mReconnectAttempts +
                                         "; mReconnectTimeElapsedMillis=" + mReconnectTimeElapsedMillis);

                start();
            }
        };

        // Example: after 50,000 ms of reconnecting, the delay is min(1000 + 2000, 60000) = 3000
        // ms. On the first attempt the elapsed time is 0, so the delay is 1000 ms.
        long reconnectDelayMillis = Math.min((long)(RECONNECT_DELAY_MIN_MILLIS +
                                                    (mReconnectTimeElapsedMillis * RECONNECT_SCALING_FACTOR)),
                                             RECONNECT_DELAY_MAX_MILLIS);

        WtcLog.info(TAG, "ReconnectTimer: mHandler.postDelayed(mReconnectRunnable, " + reconnectDelayMillis + ')');

        // Restamped just before posting, so the next call measures from the moment this retry was
        // scheduled.
        mReconnectTimeStartMillis = System.currentTimeMillis();
        mHandler.postDelayed(mReconnectRunnable, reconnectDelayMillis);

        WtcLog.info(TAG, "-startReconnectTimer()");
    }

    private void stopReconnectTimer()
    {
        WtcLog.info(TAG, "+stopReconnectTimer()");

        // Safe to call when no timer is pending. The null runnable makes this a no-op.
        if (null != mReconnectRunnable)
        {
            WtcLog.info(TAG, "ReconnectTimer: mHandler.removeCallbacks(mReconnectRunnable)");
            mHandler.removeCallbacks(mReconnectRunnable);
            mReconnectRunnable = null;
        }

        WtcLog.info(TAG, "-stopReconnectTimer()");
    }

    public String start()
    { return start(mLastStartConnectInfo); }

    /* If we disconnect, we'll retry the last connection's information */
    public String start(WaveConnectInfo connectInfo)
    {
        WtcLog.info(TAG, "+start(connectInfo=" + connectInfo + ')');

        // Returns null on success, or an error string on failure. The value starts as ERROR_FATAL
        // so that any path out without a specific message still counts as a failure.
        String errorMessage = Extras.ERROR_FATAL;

        try
        {
            // validate() names the first invalid field. SERVER, USERNAME and PASSWORD get their
            // own strings, and any other name is put into a general format string.
            String invalidExtra = connectInfo.validate();
            if (!WtcString.isNullOrEmpty(invalidExtra))
            {
                int errorMessageId = -1;
                if (Extras.SERVER.equals(invalidExtra))
                { errorMessageId = R.string.ERROR_INVALID_SERVER; }
                else if (Extras.USERNAME.equals(invalidExtra))
                { errorMessageId = R.string.ERROR_INVALID_USERNAME; }
                else if (Extras.PASSWORD.equals(invalidExtra))
                { errorMessageId = R.string.ERROR_INVALID_PASSWORD; }

                if (errorMessageId == -1)
                {
                    String errorMessageFormat = mPlatformManager.getString(R.string.ERROR_INVALID_CONNECTION_INFORMATION_FORMATTED);
                    errorMessage = String.format(errorMessageFormat, invalidExtra);
                }
                else
                {
                    errorMessage = mPlatformManager.getString(errorMessageId);
                }
                return errorMessage;
            }

            // Connecting is not attempted without a usable data connection. The data manager
            // callbacks bring the session back later.
            WaveDataConnectionManager.ConnectionState connectionState = mDataConnectionManager.getConnectionState();
            if (connectionState != WaveDataConnectionManager.ConnectionState.OK)
            {
                WtcLog.warn(TAG, "start: connectionState=" + connectionState);

                // A paused session returns null, so the finally block does not stop it. It keeps
                // waiting for onDataConnected().
                if (mIsPaused)
                {
                    WtcLog.warn(TAG, "start: mIsPaused=" + mIsPaused);
                    errorMessage = null;
                    return errorMessage;
                }

                // A data state without a specific message leaves errorMessage as ERROR_FATAL,
                // which leads to stop().
                switch (connectionState)
                {
                    case NetworkDisconnected:
                        errorMessage = mPlatformManager.getString(R.string.ERROR_LOGIN_WAITING_FOR_NETWORK_CONNECTION);
                        break;

                    case PhoneOffHook:
                        errorMessage = mPlatformManager.getString(R.string.ERROR_LOGIN_WAITING_FOR_PHONE_CALL_TO_END);
                        break;

                    default:
                        WtcLog.warn(TAG, "start: unhandled connectionState=" + connectionState);
                        break;
                }
                return errorMessage;
            }

            // Soft-resets a session that has been ready before, keeping the ongoing notification.
            // Otherwise it hard-resets. When not yet started, reset() does nothing.
            reset(mWereChannelsAndEndpointsEverReady, null, null);

            try
            {
                String server = connectInfo.getServer();
                String username = connectInfo.getUsername();
                String password = connectInfo.getPassword();
                String profileId = connectInfo.getProfileId();
                int keyExchangeSize = connectInfo.getKeyExchangeSize();
                byte sessionTimeout = connectInfo.getSessionTimeout();
                byte audioCodec = connectInfo.getAudioCodec();
                byte audioScale = connectInfo.getAudioScale();
                boolean ssl = false;

                String useCode = mPlatformManager.getString(R.string.oem_package_code);
                // A single locator URI is built from the server string, with SSL off and the
                // package code from resources.
                WtcUri[] servers = new WtcUri[]{ WtcLocator.createLocatorUri(server, ssl, useCode, null) };
                String launchCode = "{00000000-0000-0000-0000-000000000000}";

                // The codec is applied before the microphone and speaker are fetched, so the
                // devices are obtained with this codec set.
                mPlatformManager.setAudioCodec(audioCodec);

                mMicrophone = mPlatformManager.getMicrophone();
                mSpeaker = mPlatformManager.getSpeaker();
                // Incoming audio is ignored until onChannelsAndEndpointsReady() turns it back on.
                mSpeaker.setIgnoreRx(true);

                // Statistics are zeroed, and the data and broadcast managers start, before
                // mIsStarted is set. A failure before this point therefore leaves stop() with
                // nothing to undo.
                mConnectionStatistics.reset();
                mDataConnectionManager.start(this);
                mBroadcastReceiverManager.start();
                // Set once the managers are started, so a failure from here on is torn down by
                // the stop() in the finally block.
                mIsStarted = true;

                // A start from the paused state is reported as reconnecting and clears the pause.
                // Any other start is reported as a first connect.
                WaveDataConnectionListener.WaveDataConnectionInfo deviceConnectionInfo = mDataConnectionManager.getDataConnectionInfo();

                if (mIsPaused)
                {
                    mIsPaused = false;
                    mPlatformManager.onReconnecting(deviceConnectionInfo);
                }
                else
                { mPlatformManager.onConnecting(deviceConnectionInfo); }

                try
                {
                    mClient = new WtcClient(mMicrophone, mSpeaker, APP_VERSION);

                    /* Warning: We need to create the Client Listener AFTER creating the client
                     * or the client listener will get a null client, which it needs. */
                    mClientListener = new WaveSessionManagerClientListener(mClient, mHandler);

                    // The ongoing notification shows a signing-in text until later events replace
                    // it.
                    mPlatformManager.showNotification(Notifications.ONGOING, R.string.signing_in);

                    // The profile ID comes from the connect info, so a profile chosen after an
                    // invalid-profile error is sent on the next attempt.
                    mClient.connect(mClientListener,
                            mConnectionStatistics,
                            PLATFORM_DESCRIPTION,
                            keyExchangeSize,
                            servers,
                            username,
                            password,
                            sessionTimeout,
                            audioCodec,
                            audioScale,
                            launchCode,
                            profileId,
                            0, // No Endpoint
                            null,
                            mPlatformManager.getDeviceId());
                }
                catch (WtcClientException.WtcClientUnsupportedCodecException e)
                {
                    // mClient is cleared. The non-empty message makes the finally block call
                    // stop(), which releases mClientListener and the data and broadcast managers.
                    WtcLog.error(TAG, "clientConnect: WtcClientUnsupportedCodecException audioCodec=" + audioCodec);

                    mClient = null;
                    mPlatformManager.cancelNotification(Notifications.ONGOING);
                    errorMessage = mPlatformManager.getString(R.string.ERROR_INVALID_AUDIO_CODEC);
                    return errorMessage;
                }

                // The speaker's state changes reach the client listener only after the connect
                // call has returned without an exception.
                mSpeaker.setStateListener(mClientListener);

                // Saves these settings as the ones later retries will use. When start() was called
                // with no arguments, the object copies from itself.
                mLastStartConnectInfo.initialize(connectInfo);

                errorMessage = null;
            }
            catch (Exception e)
            {
                WtcLog.error(TAG, "EXCEPTION: start", e);
                // Any other exception becomes ERROR_FATAL, which the finally block handles with
                // stop().
                errorMessage = Extras.ERROR_FATAL;
            }
        }
        finally
        {
            // Every non-empty error, including validation failures, ends in stop(). stop() only
            // acts when mIsStarted is true, and mIsStarted is set once the managers are started.
            if (!WtcString.isNullOrEmpty(errorMessage))
            {
                // Validation errors and data-state errors also reach stop() here, but stop() does
                // nothing unless mIsStarted is true.
                WtcLog.warn(TAG, "start errorMessage=" + WtcString.quote(errorMessage));
                stop();
            }

            WtcLog.info(TAG, "-start(connectInfo=" + connectInfo + ')');
        }

        return errorMessage;
    }

    //------------------- METHODS - WaveConnectionListener ----------------------

    @Override public void onDataConnected(WaveDataConnectionListener.WaveDataConnectionInfo deviceConnectionInfo)
    {
        WtcLog.info(TAG, "onDataConnected(" + deviceConnectionInfo + ')');

        // Speaks how long data was missing, if a disconnect time was recorded, and then clears the
        // timestamp.
        if (mTimeDataDisconnectedMs != -1)
        {
            long timeSinceDataDisconnectedMs = System.currentTimeMillis() - mTimeDataDisconnectedMs;
            mPlatformManager.debugSpeakReachability("Data was disconnected for " + WaveUtils.getDurationString(timeSinceDataDisconnectedMs));
            mTimeDataDisconnectedMs = -1;
        }

        // The ongoing notification switches to a reconnecting text for the new network type before
        // start() runs.
        String connectionTypeText = getConnectionTypeText(deviceConnectionInfo);
        String reconnectFormat = mPlatformManager.getString(R.string.reconnecting_over_formatted);
        String reconnectProgressText = String.format(reconnectFormat, connectionTypeText);

        mPlatformManager.showNotification(Notifications.ONGOING, reconnectProgressText);

        // Any pending retry is dropped, and start() runs at once on the new connection. start()
        // handles its own failure, so its return value is not used here.
        stopReconnectTimer();
        start();
        // Posted after start(), so attached handlers see the state that start() left behind.
        sendMessage(Messages.DEVICE_CONNECTION_STATE_CHANGE, 0, 0, null);
    }

    @Override public void onDataDisconnected(WaveDataConnectionListener.WaveDataConnectionInfo deviceConnectionInfo)
    {
        WtcLog.info(TAG, "onDataDisconnected(" + deviceConnectionInfo + ')');

        // The time is stamped before pausing so onDataConnected() can speak how long data was
        // gone.
        mTimeDataDisconnectedMs = System.currentTimeMillis();

        // A pending retry is cancelled first. pause() then sees a data state other than OK and
        // waits instead of scheduling a new retry.
        stopReconnectTimer();
        pause(deviceConnectionInfo, "Data Disconnected");

        // Computed after pause(), so the text reflects the paused, waiting state.
        String progressText = getConnectionProgressText();
        mPlatformManager.showNotification(Notifications.ONGOING, progressText);
        sendMessage(Messages.DEVICE_CONNECTION_STATE_CHANGE, 0, 0, null);
    }

    //-------------------- METHODS - WaveBroadcastReceiverManager ----------------------

    @Override public void onHeadsetInserted()
    {
        WtcLog.info(TAG, "onHeadsetInserted");
        // Plugging in a headset ends an active push-to-talk by releasing it as a touch-screen
        // input. Removing it releases it as an external-button input.
        if (mPushToTalkManager.getIsTalking())
            mPushToTalkManager.doPushToTalk(PushToTalkManager.PushToTalkInputSource.TouchScreenUiView, false);

        mPlatformManager.soundPlayHeadphonesConnected();
        sendMessage(Messages.HEADSET_STATE_CHANGED, 0, 0, null);
    }

    @Override public void onHeadsetRemoved()
    {
        WtcLog.info(TAG, "onHeadsetRemoved");
        if (mPushToTalkManager.getIsTalking())
            mPushToTalkManager.doPushToTalk(PushToTalkManager.PushToTalkInputSource.ExternalButton, false);

        sendMessage(Messages.HEADSET_STATE_CHANGED, 0, 0, null);
    }

    @Override public void onScreenOff()
    {
        WtcLog.info(TAG, "onScreenOff");
        // The screen-off time is also used by getConnectedDurationSpeech() until the screen comes
        // back on.
        mTimeScreenOffMs = System.currentTimeMillis();

        mPlatformManager.debugSpeakReachability("Screen Off");
    }

    @Override public void onScreenOn()
    {
        WtcLog.info(TAG, "onScreenOn");
        String speech = "Screen On";
        // Example: with the screen off for 30 s, the speech is "Screen On; Screen Was Off For "
        // plus the duration text. The timestamp is then cleared.
        if (mTimeScreenOffMs != -1)
        {
            long timeScreenWasOffMs = System.currentTimeMillis() - mTimeScreenOffMs;
            speech += "; Screen Was Off For " + WaveUtils.getDurationString(timeScreenWasOffMs);
            mTimeScreenOffMs = -1L;
        }

        mPlatformManager.debugSpeakReachability(speech);
    }

    /**
     * Returns true when the headset or the A2DP profile reports a connected device. Without an
     * adapter it returns false.
     */
    @SuppressLint("NewApi")
    private boolean areBluetoothDevicesBonded()
    {
        boolean areBluetoothDevicesBonded = false;

        /* Ignore a headset if we have a bonded bluetooth device. */
        int bluetoothProfilesToWatch[] = new int[]{ BluetoothProfile.HEADSET, BluetoothProfile.A2DP };
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (null != btAdapter)
        {
            // Profile connection states are only queried on API 14 and above. Below that, a
            // present adapter counts as connected.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {
                for (int profileId : bluetoothProfilesToWatch)
                {
                    int btState = btAdapter.getProfileConnectionState(profileId);
                    if (btState == BluetoothProfile.STATE_CONNECTED)
                    {
                        areBluetoothDevicesBonded = true;
                        break;
                    }
                }
            }
            else
            {
                /* If we're not sure, assume the worst. */
                areBluetoothDevicesBonded = true;
            }
        }

        return areBluetoothDevicesBonded;
    }

    /**
     * Pressing the wired headset button starts push-to-talk only when a headset is inserted and no
     * Bluetooth headset or A2DP device is connected. The key code is not used.
     */
    @Override public void onHeadsetButtonPress(@SuppressWarnings("unused") int keyCode)
    {
        WtcLog.info(TAG, "onHeadsetButtonPress");

        /* N.B.: If a bluetooth device is paired, we'll focus on that device's call/endcall button. */
        if (mBroadcastReceiverManager.getIsHeadsetInserted() && !areBluetoothDevicesBonded())
            mPushToTalkManager.doPushToTalk(PushToTalkManager.PushToTalkInputSource.ExternalButton, true);
    }

    /**
     * Releases push-to-talk under the same conditions as the press, so a press and release that
     * were both allowed come as a pair.
     */
    @Override public void onHeadsetButtonRelease(@SuppressWarnings("unused") int keyCode)
    {
        WtcLog.info(TAG, "onHeadsetButtonRelease");

        /* N.B.: If a bluetooth device is paired, we'll focus on that device's call/endcall button. */
        if (mBroadcastReceiverManager.getIsHeadsetInserted() && !areBluetoothDevicesBonded())
            mPushToTalkManager.doPushToTalk(PushToTalkManager.PushToTalkInputSource.ExternalButton, false);
    }

    /**
     * Only the headset hook key gives feedback, an error sound with vibration. Other key codes are
     * ignored.
     */
    @Override public void onError(int keyCode)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_HEADSETHOOK:
                mPlatformManager.soundPlayPttErrorAndVibrate(false);
                break;
        }
    }

    /**
     * The press flag maps straight to push-to-talk on or off as an external-button input, with no
     * headset or Bluetooth checks.
     */
    @Override public void onMotorolaButtonR2(boolean press)
    { mPushToTalkManager.doPushToTalk(PushToTalkManager.PushToTalkInputSource.ExternalButton, press); }

    public boolean getIsHeadsetInserted()
    { return mBroadcastReceiverManager.getIsHeadsetInserted(); }

    //-------------------- METHODS - Messages ---------------------------------

    private void handleMessage(Message msg)
    {
        // The name lookup runs only when logging is enabled.
        if (WtcLog.isEnabled())
            WtcLog.info(TAG, "handleMessage: msg.what=" + Messages.toString(msg.what));

        // Internal handling
        switch(msg.what)
        {
            // This is the only case that can replace the message. The returned message carries
            // arg1 (0 for reconnect, 1 for stop) to the outside handlers.
            case Messages.CLIENT_DISCONNECTED:
                msg = onClientDisconnected(msg);
                break;

            case Messages.SESSION_OPEN:
                WaveSessionEventSessionOpen waveSessionEventSessionOpen = (WaveSessionEventSessionOpen)msg.obj;
                onSessionConnectReceived(waveSessionEventSessionOpen);
                break;

            case Messages.PROFILE_LIST_RECEIVED:
                WaveSessionEventProfileListReceived profileListReceivedEvent = (WaveSessionEventProfileListReceived)msg.obj;
                onProfileListReceived(profileListReceivedEvent);
                break;

            case Messages.PROFILE_SELECTED:
                WaveSessionEventProfileSelected profileSelectedEvent = (WaveSessionEventProfileSelected)msg.obj;
                onProfileSelected(profileSelectedEvent);
                break;

            case Messages.CONFIG_CHANGE:
                WaveSessionEventConfigChange configChangeEvent = (WaveSessionEventConfigChange) msg.obj;
                onConfigChange(configChangeEvent);
                break;

            case Messages.CHANNEL_PROPERTIES:
                WaveSessionEventChannelProperties channelPropertiesEvent = (WaveSessionEventChannelProperties)msg.obj;
                onChannelProperties(channelPropertiesEvent);
                break;

            case Messages.CHANNEL_ACTIVATED:
                WaveSessionEventChannelActivated channelActivatedEvent = (WaveSessionEventChannelActivated)msg.obj;
                onChannelActivated(channelActivatedEvent);
                break;

            case Messages.CHANNEL_DEACTIVATED:
                WaveSessionEventChannelDeactivated channelDeactivatedEvent = (WaveSessionEventChannelDeactivated)msg.obj;
                onChannelDeactivated(channelDeactivatedEvent);
                break;

            // Posted by checkIfChannelsAndEndpointsReady(), with the event that completed
            // readiness as its payload.
            case Messages.CHANNELS_AND_ENDPOINTS_READY:
                onChannelsAndEndpointsReady((WaveSessionEvent)msg.obj);
                break;

            case Messages.CHANNEL_MUTE_ON:
                WaveSessionEventChannelMuteOn channelMuteEvent = (WaveSessionEventChannelMuteOn)msg.obj;
                onChannelMuted(channelMuteEvent);
                break;

            case Messages.CHANNEL_TALK_STARTED:
                WaveSessionEventChannelTalkStarted channelTalkStartedEvent = (WaveSessionEventChannelTalkStarted)msg.obj;
                onChannelTalkStarted(channelTalkStartedEvent);
                break;

            case Messages.CHANNEL_TALK_STOPPED:
                WaveSessionEventChannelTalkStopped channelTalkStoppedEvent = (WaveSessionEventChannelTalkStopped)msg.obj;
                onChannelTalkStopped(channelTalkStoppedEvent);
                break;

            case Messages.CHANNEL_ACTIVITY:
                WaveSessionEventChannelActivity channelActivityEvent = (WaveSessionEventChannelActivity)msg.obj;
                onChannelActivity(channelActivityEvent);
                break;

            case Messages.PHONE_LINE_ACTIVATING:
                WaveSessionEventPhoneLineActivating phoneLineActivatingEvent = (WaveSessionEventPhoneLineActivating)msg.obj;
                onPhoneLineActivating(phoneLineActivatingEvent);
                break;

            case Messages.PHONE_LINE_ACTIVATED:
                WaveSessionEventPhoneLineActivated phoneLineActivatedEvent = (WaveSessionEventPhoneLineActivated)msg.obj;
                onPhoneLineActivated(phoneLineActivatedEvent);
                break;

            case Messages.PHONE_LINE_DEACTIVATED:
                WaveSessionEventPhoneLineDeactivated phoneLineDeactivatedEvent = (WaveSessionEventPhoneLineDeactivated)msg.obj;
                onPhoneLineDeactivated(phoneLineDeactivatedEvent);
                break;

            case Messages.PHONE_CALL_MAKE:
                WaveSessionEventPhoneCallMake phoneCallMakeEvent = (WaveSessionEventPhoneCallMake)msg.obj;
                onPhoneCallMake(phoneCallMakeEvent);
                break;

            case Messages.PHONE_CALL_MAKE_ERROR:
                WaveSessionEventPhoneCallMakeError phoneCallMakeErrorEvent = (WaveSessionEventPhoneCallMakeError)msg.obj;
                onPhoneCallMakeError(phoneCallMakeErrorEvent);
                break;

            case Messages.PHONE_CALL_CONNECTED:
                WaveSessionEventPhoneCallConnected phoneCallConnectedEvent = (WaveSessionEventPhoneCallConnected)msg.obj;
                onPhoneCallConnected(phoneCallConnectedEvent);
                break;

            case Messages.PHONE_CALL_OFFER:
                WaveSessionEventPhoneCallOffer phoneCallOfferEvent = (WaveSessionEventPhoneCallOffer)msg.obj;
                onPhoneCallOffer(phoneCallOfferEvent);
                break;

            case Messages.PHONE_CALL_HANGUP:
                WaveSessionEventPhoneCallHangup phoneCallHangupEvent = (WaveSessionEventPhoneCallHangup)msg.obj;
                onPhoneCallHangup(phoneCallHangupEvent);
                break;

            // arg1 carries the push-to-talk state, and any nonzero value means on.
            case Messages.PHONE_CALL_PUSH_TO_TALK:
                WaveSessionEventPhoneCallPushToTalk phoneCallPushToTalk = (WaveSessionEventPhoneCallPushToTalk)msg.obj;
                onPhoneCallPushToTalk(phoneCallPushToTalk, (msg.arg1 != 0));
                break;

            case Messages.ADDRESS_BOOK_RECEIVED:
                WaveSessionEventAddressBook addressBookReceivedEvent = (WaveSessionEventAddressBook)msg.obj;
                onAddressBook(addressBookReceivedEvent);
                break;

            case Messages.PING:
                WaveSessionEvent pingEvent = (WaveSessionEvent)msg.obj;
                onPing(pingEvent);
                break;

            // Listed so the message skips the unhandled-message warning. It still reaches the
            // outside handlers.
            case Messages.PUSH_TO_TALK_STATE_CHANGE:
                break;

            case Messages.SPEAKER_OPENING:
                mPlatformManager.debugSpeak("Speaker open");
                // The receive intro sound plays only when the preference allows it and no private
                // call is active.
                if (getPreferences().getPlaySoundPttRxIntro() && !mPushToTalkManager.getIsInPrivateCall())
                { mPlatformManager.soundPlayPttRxIntro(); }
                break;

            case Messages.SPEAKER_CLOSED:
                mPlatformManager.debugSpeak("Speaker closed");
                break;

            // Messages without an internal case, such as CHANNEL_MUTE_OFF or
            // HEADSET_STATE_CHANGED, log a warning here but still reach the outside handlers.
            default:
                WtcLog.warn(TAG, "handleMessage: Unhandled msg.what=" + Messages.toString(msg.what));
                break;
        }

        // External handling
        synchronized(mHandlers)
        {
            // Outside handlers run after internal handling, so they see updated readiness, paused
            // and started state. They are called directly on this thread, not posted.
            mTraversingHandlers = true;

            for (WtcWeakReferenceHandler<?> handler : mHandlers)
            {
                // An exception from one handler is logged and the loop moves on to the next, so
                // one failing handler cannot block the rest.
                try
                { handler.handleMessage(msg); }
                catch (Exception ex)
                { WtcLog.error(TAG, "handleMessage: EXCEPTION in handler=" + handler, ex); }
            }

            mTraversingHandlers = false;

            // Deferred attaches are applied before deferred detaches. A handler that was both
            // attached and detached during one traversal therefore ends up detached.
            if (mHandlersDeferredAttach.size() > 0)
            {
                for (WtcWeakReferenceHandler<?> handler : mHandlersDeferredAttach)
                {
                    mHandlers.add(handler);
                }

                mHandlersDeferredAttach.clear();
            }

            if (mHandlersDeferredDetach.size() > 0)
            {
                for (WtcWeakReferenceHandler<?> handler : mHandlersDeferredDetach)
                {
                    mHandlers.remove(handler);
                }

                mHandlersDeferredDetach.clear();
            }
        }
    }

    //---------------------------- METHODS - Client -----------------------------------

    protected Message onClientDisconnected(Message msg)
    {
        // The finally block logs the exit even when handling throws.
        try
        {
            WtcLog.info(TAG, "+onClientDisconnected(msg=" + msg + ')');

            // Does nothing after a full stop. stop() posts this message after clearing mIsStarted,
            // which ends the cycle.
            if (mIsStarted)
            {
                // The payload is the server or client event that caused the drop, or null when the
                // disconnect came from stop().
                WaveSessionEvent waveSessionEvent = (WaveSessionEvent)msg.obj;

                boolean started = mIsStarted;
                WtcLog.info(TAG, "onClientDisconnected: mIsStarted=" + started);

                boolean paused = mIsPaused;
                WtcLog.info(TAG, "onClientDisconnected: isPaused=" + paused);

                boolean channelsAndEndpoints = getChannelsAndEndpointsReady();
                WtcLog.info(TAG, "onClientDisconnected: areChannelsAndEndpointsReady=" + channelsAndEndpoints);

                boolean wereChannelsAndEndpointsEverReady = mWereChannelsAndEndpointsEverReady;
                WtcLog.info(TAG, "onClientDisconnected: wereChannelsAndEndpointsEverReady=" + wereChannelsAndEndpointsEverReady);

                /* If we had a message sent to us, it was 'unsolicited,' not user requested. */
                boolean unsolicited = (null != waveSessionEvent);
                WtcLog.info(TAG, "onClientDisconnected: isUnsolicited=" + unsolicited);

                // The error handler turns the event into a user message, a notification, debug
                // speech, and flags for a full stop and for clearing the password.
                WaveSessionErrorHandler.WaveSessionErrorInfo errorInfo =
                        mSessionErrorHandler.toErrorInfo(waveSessionEvent, wereChannelsAndEndpointsEverReady);
                WtcLog.warn(TAG, "onClientDisconnected: errorInfo=" + errorInfo);

                boolean fullStopRequired = errorInfo.isStopRequired();
                WtcLog.info(TAG, "onClientDisconnected: isStopRequired=" + fullStopRequired);

                if (errorInfo.getClearPasswordRequired())
                { getPreferences().setPassword(null); }

                String debugSpeechText = errorInfo.getDebugSpeech();

                boolean invalidProfile = false;
                // On an invalid-profile credentials error that does not force a stop, the first
                // profile from the server's list is saved for the next start(). This assumes the
                // list holds at least one profile.
                if (waveSessionEvent instanceof WaveSessionEventSetCredentialsError)
                {
                    WaveSessionEventSetCredentialsError setCredentialsError = (WaveSessionEventSetCredentialsError)waveSessionEvent;
                    int wtcErrorCode = setCredentialsError.mErrorCode.getErrorCode();
                    WtcLog.info(TAG, "onClientDisconnected: errorCode=" + wtcErrorCode);

                    if ((wtcErrorCode == WtcpErrorCode.CODE_INVALID_PROFILE) && !errorInfo.isStopRequired())
                    { invalidProfile = true; }

                    WtcLog.info(TAG, "onClientDisconnected: isInvalidProfile=" + invalidProfile);

                    if (invalidProfile)
                    {
                        WtcpProfileInfoList profiles = setCredentialsError.mProfiles;

                        // Choose first profile as default
                        WtcpProfileInfo defaultProfile = profiles.elementAt(0);
                        String profileId = defaultProfile.id;

                        WtcLog.info(TAG, "onClientDisconnected: mLastStartConnectInfo.setProfileId(" + WtcString.quote(profileId) + ')');
                        mLastStartConnectInfo.setProfileId(profileId);
                    }
                }

                // Reconnect if already paused, or after an unsolicited drop from a session that
                // was once ready and has no stop flag, or to retry with a new profile. Example: a
                // first login with a wrong password, never ready, leads to stop().
                boolean reconnect = (paused || (wereChannelsAndEndpointsEverReady && unsolicited && !fullStopRequired) || invalidProfile);
                WtcLog.info(TAG, "onClientDisconnected: reconnect=" + reconnect);
                // Outside handlers read arg1 to tell a coming retry (0) from a final stop (1).
                msg.arg1 = reconnect ? 0 : 1;

                WtcLog.info(TAG, "onClientDisconnected: msg.arg1=" + msg.arg1);

                String toastMessage = errorInfo.getMessageUser();
                // The toast is shown only for failures while connecting, that is when not paused
                // and not yet ready. Drops from an established session only use the notification.
                if (!paused && !channelsAndEndpoints && !WtcString.isNullOrEmpty(toastMessage))
                    mPlatformManager.showToastLong(toastMessage, false);

                WaveNotification notification = errorInfo.getNotification();
                // The error notification is shown only for unsolicited disconnects.
                if (unsolicited && (null != notification))
                { mPlatformManager.showNotification(notification); }

                if (mPlatformManager.getDebugEnabled())
                {
                    String reconnectAttemptsText = "mReconnectAttempts=" + mReconnectAttempts;
                    mPlatformManager.showNotification(Notifications.DEBUG_STATISTICS, reconnectAttemptsText);
                }

                // pause() passes the debug speech on as the reason given to the platform on
                // disconnect.
                if (reconnect)
                { pause(mDataConnectionManager.getDataConnectionInfo(), debugSpeechText); }
                else
                { stop(); }
            }
        }
        finally
        {
            WtcLog.info(TAG, "-onClientDisconnected(...)");
        }

        // Returns the same message object, with arg1 set when the session was started.
        return msg;
    }

    //---------------------------- METHODS - Session -----------------------------------

    private void onSessionConnectReceived(WaveSessionEventSessionOpen waveSessionEventSessionOpen)
    { mProxyVersionString = waveSessionEventSessionOpen.mProxyVersionString; }

    /**
     * Sent when the server has not chosen a profile, so the index should be -1. The connect info
     * chooses a profile, and setProfile() makes the server answer with PROFILE_SELECTED.
     */
    private void onProfileListReceived(WaveSessionEventProfileListReceived waveSessionEventProfileListReceived)
    {
        WtcClient client = waveSessionEventProfileListReceived.mClient;
        byte profileIndex = waveSessionEventProfileListReceived.mProfileIndex;
        WtcpProfileInfoList profiles = waveSessionEventProfileListReceived.mProfilesSorted;

        if (profileIndex != -1)
        {
            WtcLog.error(TAG, "onProfileListReceived: Unexpected selectedProfileIndex != -1; onProfileSelected should have been called instead");
        }

        // The same selection routine also serves onProfileSelected(). The connect info decides
        // between the server's index and the stored profile ID.
        WtcpProfileInfo profile = mLastStartConnectInfo.onProfileListReceived(profileIndex, profiles);

        WtcLog.info(TAG, "onProfileListReceived: Selecting Profile " + WtcString.quote(profile.name));
        client.setProfile(profile.id); // We'll receive a PROFILE_SELECTED message shortly
    }

    /**
     * Readiness has two parts, and both are started here: the address book request fills the
     * endpoints, and channel activation fills the channels.
     */
    @SuppressLint("UseSparseArrays")
    private void onProfileSelected(WaveSessionEventProfileSelected waveSessionEventProfileSelected)
    {
        WtcClient client = waveSessionEventProfileSelected.mClient;
        byte profileIndex = waveSessionEventProfileSelected.mProfileIndex;
        WtcpProfileInfoList profiles = waveSessionEventProfileSelected.mProfilesSorted;

        // A selected profile should carry a real index. -1 is only logged, and processing goes on.
        if (profileIndex == -1)
        {
            WtcLog.error(TAG, "onProfileSelected: Unexpected selectedProfileIndex == -1; onProfileListReceived should have been called instead");
        }

        WtcpProfileInfo profile = mLastStartConnectInfo.onProfileListReceived(profileIndex, profiles);

        WtcLog.info(TAG, "onProfileListReceived: Selected Profile " + WtcString.quote(profile.name));

        String oem = "*";
        WtcLog.info(TAG, "sessionEvent.mClient.getAddressBook(WtcpAddressBookInfoList.VERSION, \"*\");");
        // Requests address book version 1 for all entries. The reply comes back as
        // ADDRESS_BOOK_RECEIVED and is handled by onAddressBook().
        client.getAddressBook((short) 1, oem);

        WtcpChannelInfoList channels = waveSessionEventProfileSelected.mChannels;
        // A null channel list counts as zero channels.
        int channelCount = (null == channels) ? 0 : channels.size();

        if (channelCount <= 0)
        {
            WtcLog.warn(TAG, "onProfileSelected: channelCount <= 0");
            checkIfChannelsAndEndpointsReady(waveSessionEventProfileSelected);
        }
        else
        {
            WtcClientChannelManager clientChannelManager = client.getChannelManager();
            WavePreferences preferences = getPreferences();

            WtcLog.info(TAG, "onProfileSelected: Creating WaveSessionChannelManager with channels=" + channels);
            // The channel manager is built before activation is requested, so activation events
            // always find it.
            mChannelManager = new WaveSessionChannelManager(preferences, clientChannelManager, channels);
            // If the preferences still have no selected channel after the manager is built, the
            // session is dropped through CLIENT_DISCONNECTED with a no-channel error. That event
            // is non-null and so counts as unsolicited. Phone line activation is skipped.
            if (null == preferences.getSelectedChannel())
            {
                WtcLog.error(TAG, "Error initializing WaveSessionChannelManager. Disconnecting due to null selected channel. channels=" + channels);
                WaveSessionEventNoChannelSelectedError noChannelSelectedErrorEvent =
                        new WaveSessionEventNoChannelSelectedError(mClient, 0, 0);
                sendMessage(Messages.CLIENT_DISCONNECTED, 0, 0, noChannelSelectedErrorEvent);
                return;
            }

            // Only the preferred channels are activated. The debug notification shows their count
            // using the plural resource.
            WtcpChannelIdList activatedChannels = mChannelManager.getPreferredChannelsIdList();
            if (mPlatformManager.getDebugEnabled())
            {
                String channelsText;
                int numChannels = activatedChannels.size();
                channelsText = mPlatformManager.getQuantityString(R.plurals.oem_num_channels, numChannels, numChannels);

                String channelsActivatingFormat = mPlatformManager.getString(R.string.channels_activating_formatted);
                String channelsActivatingText = String.format(channelsActivatingFormat, channelsText);
                mPlatformManager.showNotification(Notifications.ONGOING, channelsActivatingText);
            }

            // Activation replies arrive as CHANNEL_ACTIVATED or CHANNEL_DEACTIVATED messages,
            // which drive the readiness check.
            clientChannelManager.activate(activatedChannels, true); // We'll receive a CHANNEL_ACTIVATED or CHANNEL_DEACTIVATED message shortly
        }

        WtcpStringList phoneLines = waveSessionEventProfileSelected.mPhoneLines;
        int phoneLineCount = (null == phoneLines) ? 0 : phoneLines.size();

        if (phoneLineCount <= 0)
        {
            WtcLog.warn(TAG, "onProfileSelected: phoneLinesCount <= 0");
            checkIfChannelsAndEndpointsReady(waveSessionEventProfileSelected);
        }
        else
        {
            WtcClientPhoneLineManager phoneLineManager = client.getPhoneLineManager();

            if (phoneLineManager != null)
            {
                WtcClientPhoneLine phoneLine = phoneLineManager.getPhoneLine(0); // The only phone line
                if (phoneLine != null)
                    phoneLine.activate(true);
            }
        }
    }

    /**
     * Channel, profile and phone line changes are passed to the channel manager. Other change
     * types are only logged.
     */
    private void onConfigChange(WaveSessionEventConfigChange waveSessionEventConfigChange)
    {
        int changeType = waveSessionEventConfigChange.mChangeType;

        WtcLog.info(TAG, "onConfigChange: changeType=" + WtcpConstants.WtcpConfigChange.toString(changeType));

        switch(changeType)
        {
            case WtcpConstants.WtcpConfigChange.ChannelAdded:
            case WtcpConstants.WtcpConfigChange.ChannelRemoved:
            case WtcpConstants.WtcpConfigChange.ProfileChanged:
            case WtcpConstants.WtcpConfigChange.PhoneLinesChanged:
                mChannelManager.onConfigChange(waveSessionEventConfigChange);
                break;
        }
    }

    /**
     * Property updates only matter until readiness has latched. Each one re-runs the readiness
     * check.
     */
    private void onChannelProperties(WaveSessionEventChannelProperties waveSessionEventChannelProperties)
    {
        if (!mAreChannelsReady)
            checkIfChannelsAndEndpointsReady(waveSessionEventChannelProperties);
    }

    /**
     * Before readiness, each activated channel is brought in line with its stored mute and volume
     * preferences, and then readiness is checked. Once readiness has latched, this adjustment is
     * skipped.
     */
    private void onChannelActivated(WaveSessionEventChannelActivated waveSessionEventChannelActivated)
    {
        if (!mAreChannelsReady)
        {
            WtcClientChannel channel = waveSessionEventChannelActivated.mChannel;

            WtcLog.info(TAG, "onChannelActivated: Checking channel=" + channel);

            int channelId = channel.getIdSession().value;

            // Preferences are looked up by the channel's session ID. A channel with no stored
            // entry keeps the server's settings.
            WaveChannelModel channelModelPreferences = getPreferences().getChannel(channelId);

            if (channelModelPreferences == null)
            {
                WtcLog.warn(TAG, "onChannelActivated: channelId=" + channelId + " has no Preferences");
            }
            else
            {
                boolean mutePreferences = channelModelPreferences.getIsMuted();
                boolean muteActual = channel.isMuted();
                // Mute is changed only when the server state differs from the stored preference,
                // which avoids sending a request that changes nothing.
                if (muteActual != mutePreferences)
                {
                    WtcLog.warn(TAG, "onChannelActivated: channelId=" + channelId + " mutedActual(" + muteActual + ") != mutedPreference(" + mutePreferences +
                            "); channel.mute(" + mutePreferences + ')');
                    channel.mute(mutePreferences);
                }

                StereoVolume volumePreferences = channelModelPreferences.getVolume();
                if (volumePreferences == null)
                {
                    WtcLog.warn(TAG, "onChannelActivated: channelId=" + channelId + " has no Volume Preferences");
                }
                else
                {
                    StereoVolume volumeActual = channel.getVolume();
                    // Volume is reapplied only when the left/right pair differs from the stored
                    // stereo volume.
                    if (!volumeActual.equals(volumePreferences))
                    {
                        int volumePreferencesLeft = volumePreferences.getLeft();
                        int volumePreferencesRight = volumePreferences.getRight();
                        WtcLog.warn(TAG, "onChannelActivated: channelId=" + channelId +
                                         " volumeActual(" + volumeActual +
                                         ") != volumePreference(" + volumePreferences +
                                         "); channel.setVolume(" + volumePreferencesLeft + ", " + volumePreferencesRight + ')');
                        channel.setVolume(volumePreferencesLeft, volumePreferencesRight);
                    }
                }
            }

            checkIfChannelsAndEndpointsReady(waveSessionEventChannelActivated);
        }

        // Always forwarded, both before and after readiness, while there is a channel manager: it
        // is built in onProfileSelected() before activation is requested, and is gone after
        // stop(), which an activation queued before it can arrive after.
        if (null == mChannelManager) return;
        mChannelManager.onChannelActivated(waveSessionEventChannelActivated);
    }

    /**
     * Deactivations need no readiness check. They are only passed to the channel manager.
     */
    private void onChannelDeactivated(WaveSessionEventChannelDeactivated waveSessionEventChannelDeactivated)
    {
        if (null == mChannelManager) return; // an event queued before stop() arrives after it
        mChannelManager.onChannelDeactivated(waveSessionEventChannelDeactivated);
    }

    /**
     * Empty here. Subclasses can override this to react to channel activity.
     */
    protected void onChannelActivity(@SuppressWarnings("unused") WaveSessionEventChannelActivity waveSessionEventChannelActivity) {}

    /**
     * A mute report before readiness is another chance for the readiness check to latch.
     */
    private void onChannelMuted(WaveSessionEventChannelMuteOn waveSessionEventChannelMuteOn)
    {
        if (!mAreChannelsReady)
            checkIfChannelsAndEndpointsReady(waveSessionEventChannelMuteOn);
    }

    /**
     * Once both flags are latched, this returns at once, so CHANNELS_AND_ENDPOINTS_READY is posted
     * only once per session. reset() clears the flags for the next session.
     */
    private void checkIfChannelsAndEndpointsReady(WaveSessionEvent waveSessionEvent)
    {
        if (!getChannelsAndEndpointsReady())
        {
            // The latched fields are refreshed from the live checks on each call until both are
            // true. One part being ready stays recorded while the other is still pending.
            mAreChannelsReady = getAreChannelsReady();
            mAreEndpointsReady = getAreEndpointsReady();

            if (mAreChannelsReady && mAreEndpointsReady)
            {
                WtcLog.warn(TAG, "checkIfChannelsAndEndpointsReady: areChannelsReady && areEndpointsReady");

                WtcLog.warn(TAG, "checkIfChannelsAndEndpointsReady: mWereChannelsAndEndpointsEverReady=true");
                mWereChannelsAndEndpointsEverReady = true;

                WtcLog.warn(TAG, "checkIfChannelsAndEndpointsReady: sendMessage(CHANNELS_AND_ENDPOINTS_READY, ...)");
                // The triggering event is posted rather than handled now.
                // onChannelsAndEndpointsReady() reads the client from it.
                sendMessage(Messages.CHANNELS_AND_ENDPOINTS_READY, 0, 0, waveSessionEvent);
            }
        }
    }

    /**
     * Marks the session connected. It records the connect time, tells the platform and the
     * push-to-talk manager, and clears the reconnect backoff so the next drop starts again at the
     * minimum delay.
     */
    protected void onChannelsAndEndpointsReady(WaveSessionEvent waveSessionEvent)
    {
        mTimeConnectedMs = System.currentTimeMillis();

        WaveDataConnectionListener.WaveDataConnectionInfo dataConnectionInfo = mDataConnectionManager.getDataConnectionInfo();
        mPlatformManager.onConnected(dataConnectionInfo);

        WtcClient client = waveSessionEvent.mClient;
        mPushToTalkManager.onChannelsAndEndpointsReady(client.getChannelManager());

        mReconnectAttempts = 0;
        mReconnectTimeElapsedMillis = 0;
        mReconnectTimeStartMillis = 0;

        // Incoming audio, ignored since start(), is allowed again.
        mSpeaker.setIgnoreRx(false);

        // The debug text is written to the same ongoing notification and is replaced at once by
        // the progress text below.
        if (mPlatformManager.getDebugEnabled())
        {
            String channelsText = mPlatformManager.getString(R.string.oem_channels);
            String channelsActivatedFormat = mPlatformManager.getString(R.string.channels_activated_formatted);
            String channelsActivatedText = String.format(channelsActivatedFormat, channelsText);
            mPlatformManager.showNotification(Notifications.ONGOING, channelsActivatedText);
        }

        // Both readiness flags are now set, so the text says "connected" over the current network
        // type.
        String connectionProgressText = getConnectionProgressText();
        mPlatformManager.showNotification(Notifications.ONGOING, connectionProgressText);
    }

    private void onChannelTalkStarted(WaveSessionEventChannelTalkStarted waveSessionEventChannelTalkStarted)
    { mPushToTalkManager.onChannelTalkStarted(waveSessionEventChannelTalkStarted); }

    private void onChannelTalkStopped(WaveSessionEventChannelTalkStopped waveSessionEventChannelTalkStopped)
    { mPushToTalkManager.onChannelTalkStopped(waveSessionEventChannelTalkStopped); }

    /**
     * Only produces a debug notification. The text shows "Activating" when the error code is OK
     * and the error code otherwise.
     */
    private void onPhoneLineActivating(WaveSessionEventPhoneLineActivating waveSessionEventPhoneLineActivating)
    {
        if (mPlatformManager.getDebugEnabled())
        {
            WtcClientPhoneLine phoneLine = waveSessionEventPhoneLineActivating.mPhoneLine;
            WtcpErrorCode errorCode = waveSessionEventPhoneLineActivating.mErrorCode;

            String phoneLineId = phoneLine.getNumber();
            String phoneLineText = "DEBUG: Phone Line " + WtcString.quote(phoneLineId);
            if (errorCode.isOK())
                phoneLineText += " Activating";
            else
                phoneLineText += " Activate Error: " + errorCode;

            mPlatformManager.showNotification(Notifications.PRIVATE_LINE_STATUS, phoneLineText);
        }
    }

    /**
     * Debug notification only. All phone line status texts share one ID, so each one replaces the
     * previous.
     */
    private void onPhoneLineActivated(WaveSessionEventPhoneLineActivated waveSessionEventPhoneLineActivated)
    {
        if (mPlatformManager.getDebugEnabled())
        {
            WtcClientPhoneLine phoneLine = waveSessionEventPhoneLineActivated.mPhoneLine;

            String phoneLineId = phoneLine.getNumber();
            String phoneLineText = "DEBUG: Phone Line " + WtcString.quote(phoneLineId) + " Activated";

            mPlatformManager.showNotification(Notifications.PRIVATE_LINE_STATUS, phoneLineText);
        }
    }

    private void onPhoneLineDeactivated(WaveSessionEventPhoneLineDeactivated waveSessionEventPhoneLineDeactivated)
    {
        if (mPlatformManager.getDebugEnabled())
        {
            WtcClientPhoneLine phoneLine = waveSessionEventPhoneLineDeactivated.mPhoneLine;

            String phoneLineId = phoneLine.getNumber();
            String phoneLineText = "DEBUG: Phone Line " + WtcString.quote(phoneLineId) + " Deactivated";

            mPlatformManager.showNotification(Notifications.PRIVATE_LINE_STATUS, phoneLineText);
        }
    }

    private void onPhoneCallMake(WaveSessionEventPhoneCallMake waveSessionEventPhoneCallMake)
    { mPushToTalkManager.onPhoneCallMake(waveSessionEventPhoneCallMake); }

    private void onPhoneCallMakeError(WaveSessionEventPhoneCallMakeError waveSessionEventPhoneCallMakeError)
    { mPushToTalkManager.onPhoneCallMakeError(waveSessionEventPhoneCallMakeError); }

    /**
     * Channels are muted without saving to preferences before the push-to-talk manager hears of
     * the call. The stored states stay intact for the hangup.
     */
    protected void onPhoneCallConnected(WaveSessionEventPhoneCallConnected waveSessionEventPhoneCallConnected)
    {
        mChannelManager.muteAllChannelsWithoutSaving();
        mPushToTalkManager.onPhoneCallConnected(waveSessionEventPhoneCallConnected);
    }

    private void onPhoneCallOffer(WaveSessionEventPhoneCallOffer waveSessionEventPhoneCallOffer)
    { mPushToTalkManager.onPhoneCallOffer(waveSessionEventPhoneCallOffer); }

    /**
     * Channel mute states are restored from the preferences left untouched when the call
     * connected.
     */
    protected void onPhoneCallHangup(WaveSessionEventPhoneCallHangup waveSessionEventPhoneCallHangup)
    {
        mChannelManager.restoreChannelMuteStatesFromPreferences();
        mPushToTalkManager.onPhoneCallHangup(waveSessionEventPhoneCallHangup);
    }

    private void onPhoneCallPushToTalk(WaveSessionEventPhoneCallPushToTalk waveSessionEventPhoneCallPushToTalk,
                                       boolean on)
    { mPushToTalkManager.onPhoneCallPushToTalk(waveSessionEventPhoneCallPushToTalk, on); }

    //---------------------------------- METHODS - Address Book -----------------------------------

    public void updateAddressBookInfoList(short version, String oem)
    {
        // Reads the client into a local, so a reset in between cannot null it after the check.
        // Without a client the request is dropped.
        WtcClient client = mClient;
        if (null != client)
            client.getAddressBook(version, oem);
    }

    /**
     * Each reply replaces the whole address book. The map is created before the error check, so
     * even a failed or wrong-version reply leaves an empty map and marks endpoints ready.
     */
    private void onAddressBook(WaveSessionEventAddressBook waveSessionEventAddressBook)
    {
        int version = waveSessionEventAddressBook.mVersion.value;
        WtcpErrorCode errorCode = waveSessionEventAddressBook.mErrorCode;

        mMapCallerIdToAddressBookInfo = new HashMap<>();

        if (errorCode.isOK())
        {
            WtcpAddressBookInfo addressBookInfo;
            // Only version 1 entries are read. Any other version is logged and leaves the map
            // empty.
            switch (version)
            {
                case 1:
                    for (Enumeration<WtcpAddressBookInfo> e = waveSessionEventAddressBook.mAddressBookInfoList.elements(); e.hasMoreElements(); )
                    {
                        addressBookInfo = e.nextElement();
                        // Keyed by phone number. If two entries share a number, the later one
                        // replaces the earlier.
                        mMapCallerIdToAddressBookInfo.put(addressBookInfo.itemPhoneNumber, addressBookInfo);
                    }
                    break;

                default:
                    WtcLog.warn(TAG, "onAddressBook: version=" + version + "; expected version=1");
                    break;
            }
        }
        else
        { WtcLog.warn(TAG, "onAddressBook: errorCode=" + errorCode); }

        // Runs on every reply. It can complete readiness only the first time, since the flags stay
        // latched after that.
        checkIfChannelsAndEndpointsReady(waveSessionEventAddressBook);
    }

    //---------------------------------- METHODS - Ping -----------------------------------

    private void onPing(WaveSessionEvent sessionEvent)
    {
        // Speech stays null for ping events other than the two handled types.
        String speech = null;
        if (sessionEvent instanceof WaveSessionEventPingRequestRxTimeout)
        {
            WaveSessionEventPingRequestRxTimeout sessionEventPingRxTimeout = (WaveSessionEventPingRequestRxTimeout)sessionEvent;

            // Example: an elapsed time of 45,900 ms becomes 45 seconds, because of the floor.
            int elapsedSeconds = (int)Math.floor(sessionEventPingRxTimeout.mElapsedMs / 1000d);
            speech = "No Ping Request Received In Over " + elapsedSeconds + " seconds";
            speech += "; Making Ping Request";

            String connectedDurationSpeech = getConnectedDurationSpeech();
            if (!WtcString.isNullOrEmpty(connectedDurationSpeech))
            {
                speech += "; " + connectedDurationSpeech;
            }
        }
        else if (sessionEvent instanceof WaveSessionEventPing)
        {
            WaveSessionEventPing sessionEventPing = (WaveSessionEventPing)sessionEvent;

            int opType = sessionEventPing.mOpType;
            int pingId = sessionEventPing.mPingId;

            // The speech names the operation type and the ping ID, then adds the connected
            // duration text when there is one.
            speech = "Received Ping " + WtcpConstants.WtcpOpType.getName(opType) + ' ' + pingId;
            speech += "; Responding";

            String connectedDurationSpeech = getConnectedDurationSpeech();
            if (!WtcString.isNullOrEmpty(connectedDurationSpeech))
            {
                speech += "; " + connectedDurationSpeech;
            }
        }

        // The speech may be null here, when the event is neither a ping nor a ping timeout.
        mPlatformManager.debugSpeakReachability(speech);
    }
}
