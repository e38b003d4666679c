/*
 * Turns push-to-talk presses and releases into talk requests, and drives the request through the
 * server's replies to a settled state. A press targets the selected channel, or in endpoint mode a
 * private call that is first placed if it does not exist yet. Server replies come in through the
 * protected on* methods and move a shared set of flags: mIsPressed, mIsPushToTalkOningOrOn,
 * mIsPushToTalkOffing and mIsMicrophoneOpeningOrOpen. A grant plays a success tone, then opens the
 * microphone, then enters Speaking. A release or stop closes the microphone, waits
 * PTT_OFF_DELAY_MS if it had opened, sends talk-off, and settles the state when the server
 * confirms. Sound and microphone completions are posted back as handler messages on the given
 * looper, so these steps run one at a time on that thread. onChannelsAndEndpointsReady moves the
 * state out of Disconnected.
 */
package com.telraren.wave.thinclient.session;

import android.os.Looper;
import android.os.Message;

import com.telraren.wave.thinclient.R;
import com.telraren.wave.thinclient.WtcClientChannel;
import com.telraren.wave.thinclient.WtcClientChannelManager;
import com.telraren.wave.thinclient.WtcClientPhoneCall;
import com.telraren.wave.thinclient.WtcClientPhoneLine;
import com.telraren.wave.thinclient.WtcWeakReferenceHandler;
import com.telraren.wave.thinclient.data.WaveChannelModel;
import com.telraren.wave.thinclient.data.WaveEndpointModel;
import com.telraren.wave.thinclient.data.WavePreferences;
import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.media.WaveSoundPool;
import com.telraren.wave.thinclient.protocol.WtcpConstants;
import com.telraren.wave.thinclient.protocol.types.WtcpAddressBookInfo;
import com.telraren.wave.thinclient.protocol.types.WtcpErrorCode;
import com.telraren.wave.thinclient.util.WaveUtils;
import com.telraren.wave.thinclient.util.WtcString;

public class PushToTalkManager {

    private static final String TAG = WtcLog.TAG(PushToTalkManager.class);

    private static final String LINEFEED = WaveUtils.LINEFEED;

    /**
     * Delay after entering Ptt_Trying or Calling before the first trying tone plays;
     * setPushToTalkState schedules it.
     */
    private static final int PTT_TRYING_DELAY_MS = 1000;
    /**
     * Gap between trying tones. mOnSoundPttTryingComplete schedules the next
     * MSG_SOUND_PTT_TRYING_PLAY this many ms after each tone ends.
     */
    private static final int PTT_TRYING_PERIOD_MS = 1000;
    /**
     * Hold-back before talk-off is sent once the microphone has been opened. onPushToTalkStopped
     * uses it only when mWasMicrophoneOpened is true; otherwise the off request goes out at once.
     */
    private static final int PTT_OFF_DELAY_MS = 150;

    /**
     * Handler message codes. For 102 to 105 the senders put the unsolicited flag in arg1 as 1 or
     * 0, and the PushToTalkObject in obj.
     */
    private static final int MSG_SOUND_PTT_TRYING_PLAY = 101;
    private static final int MSG_SOUND_PTT_SUCCESS_COMPLETED = 102;
    private static final int MSG_MICROPHONE_OPENED = 103;
    private static final int MSG_MICROPHONE_CLOSED = 104;
    private static final int MSG_PTT_OFF_DELAY_ELAPSED = 105;
    private static final int MSG_SOUND_HANGUP_COMPLETED = 106;

    private final EndpointModeManager mEndpointModeManager;
    private final WavePlatformManager mPlatformManager;
    private final WaveSessionManager mSessionManager;
    private final WavePreferences mPreferences;

    /**
     * Tells presses whether to go to private calls or to channels. getIsInEndpointMode asks it on
     * every call and does not keep the answer.
     */
    public interface EndpointModeManager {

        boolean getIsInEndpointMode();

    }

    /**
     * Runs the handler on the main looper, so every handler-posted step of the press and release
     * chain runs on the main thread.
     */
    public PushToTalkManager(final EndpointModeManager endpointModeManager, final WavePlatformManager platformManager, final WaveSessionManager sessionManager) {
        this(endpointModeManager, platformManager, sessionManager, Looper.getMainLooper());
    }

    /**
     * platformManager is not checked, but its preferences are read at once, so it must be non-null
     * as well. The handler and listeners are created before reset(), because reset uses the
     * handler.
     */
    public PushToTalkManager(final EndpointModeManager endpointModeManager, final WavePlatformManager platformManager, final WaveSessionManager sessionManager, final Looper looper) {
        if (endpointModeManager == null) {
            throw new IllegalArgumentException("endpointModeManager cannot be null");
        }
        if (sessionManager == null) {
            throw new IllegalArgumentException("sessionManager cannot be null");
        }
        if (looper == null) {
            throw new IllegalArgumentException("looper cannot be null");
        }
        mEndpointModeManager = endpointModeManager;
        mPlatformManager = platformManager;
        mSessionManager = sessionManager;
        mPreferences = mPlatformManager.getPreferences();
        // Forwards every message to the instance handleMessage(Message) of the manager passed in
        // here.
        mHandler = new WtcWeakReferenceHandler<PushToTalkManager>(looper, this) {
            @Override
            protected void handleMessage(PushToTalkManager reference, Message msg) {
                reference.handleMessage(msg);
            }
        };
        // Keeps the trying tone looping. Each completion schedules the next play 1000 ms later.
        // handleMessage plays it only while the state is still Ptt_Trying or Calling, so leaving
        // those states ends the loop.
        mOnSoundPttTryingComplete = new WaveSoundPool.OnSoundCompleteListener() {
            @Override
            public void onSoundComplete() {
                mHandler.sendEmptyMessageDelayed(MSG_SOUND_PTT_TRYING_PLAY, PTT_TRYING_PERIOD_MS);
            }
        };
        // Both holders are created once and reused. reset clears their fields instead of replacing
        // them, so the objects carried in handler messages stay the same instances that the
        // instanceof checks look at.
        mPushToTalkChannel = new PushToTalkChannel();
        mPushToTalkEndpoint = new PushToTalkEndpoint();
        // At construction no private call or selected channel exists yet, so reset plays no error
        // tone; it only sets every field and enters Disconnected.
        reset();
    }

    /**
     * Order matters. Pending timers are cancelled first. Then the error tone plays if a private
     * call exists in endpoint mode, or if the selected channel is being talked on; these checks
     * read the old fields. Only after that are all fields cleared and the state set to
     * Disconnected, which also notifies the session manager.
     */
    public void reset() {
        WtcLog.info(TAG, "+reset()");
        // Cancels the delayed talk-off, the trying-tone loop and the hangup-tone follow-up, so
        // none of them fires after the reset.
        mHandler.removeMessages(MSG_PTT_OFF_DELAY_ELAPSED);
        mHandler.removeMessages(MSG_SOUND_PTT_TRYING_PLAY);
        mHandler.removeMessages(MSG_SOUND_HANGUP_COMPLETED);
        if (getIsInEndpointMode()) {
            // In endpoint mode the error tone plays for any private call, talking or not. In
            // channel mode it plays only while in Ptt_Trying or Speaking on the selected channel.
            if (getIsInPrivateCall()) {
                mPlatformManager.soundPlayPttErrorAndVibrate(mIsPressed);
            }
        } else if (mSelectedChannel != null) {
            if (getIsTalkingOnChannel(mSelectedChannel)) {
                mPlatformManager.soundPlayPttErrorAndVibrate(mIsPressed);
            }
        }
        mPushToTalkChannel.mChannel = null;
        mPushToTalkEndpoint.mPrivateLine = null;
        mPushToTalkEndpoint.mPrivateCall = null;
        mPushToTalkEndpoint.mIsCallMakeConnected = false;
        mPushToTalkEndpoint.mWasCallOfferConnected = false;
        mCurrentPttOnInputSource = PushToTalkInputSource.None;
        mCurrentPushToTalkObject = null;
        mPushToTalkStateText = null;
        mIsPressed = false;
        mTimePushToTalkPressStartMs = null;
        mIsPushToTalkOningOrOn = false;
        mIsMicrophoneOpeningOrOpen = false;
        mWasMicrophoneOpened = false;
        mTimePushToTalkReleaseStartMs = null;
        mIsPushToTalkOffing = false;
        mSelectedChannel = null;
        mSelectedEndpoint = null;
        // The text is null, and Disconnected has no default text, so mPushToTalkStateText stays
        // null.
        setPushToTalkState(PushToTalkState.Disconnected, null);
        WtcLog.info(TAG, "-reset()");
    }

    @Override
    public String toString() {
        // Logged before and after every state change and on each doPushToTalk and
        // onPushToTalkStopped, so the log shows the whole set of flags at each step.
        return WtcString.getShortClassName(this)+LINEFEED
                + "{" + LINEFEED
                + "  mLastPttOnInputSource         = " + mCurrentPttOnInputSource + ";" + LINEFEED
                + "  mCurrentPushToTalkObject      = " + mCurrentPushToTalkObject + ";" + LINEFEED
                + "  mPushToTalkState              = " + mPushToTalkState + ";" + LINEFEED
                + "  mPushToTalkStateText          = " + WtcString.quote(mPushToTalkStateText) + ";" + LINEFEED
                + "  mIsPressed                    = " + mIsPressed + ";" + LINEFEED
                + "  mTimePushToTalkPressStartMs   = " + mTimePushToTalkPressStartMs + ";" + LINEFEED
                + "  mIsPushToTalkOningOrOn        = " + mIsPushToTalkOningOrOn + ";" + LINEFEED
                + "  mIsMicrophoneOpeningOrOpen    = " + mIsMicrophoneOpeningOrOpen + ";" + LINEFEED
                + "  mWasMicrophoneOpened          = " + mWasMicrophoneOpened + ";" + LINEFEED
                + "  mTimePushToTalkReleaseStartMs = " + mTimePushToTalkReleaseStartMs + ";" + LINEFEED
                + "  mIsPushToTalkOffing           = " + mIsPushToTalkOffing + ";" + LINEFEED
                + "  getIsInEndpointMode()         = " + getIsInEndpointMode() + ";" + LINEFEED
                + "  mSelectedChannel              = " + mSelectedChannel + ";" + LINEFEED
                + "  mSelectedEndpoint             = " + mSelectedEndpoint + ";" + LINEFEED
                + "};" + LINEFEED;
    }

    /**
     * Channel model that presses target when the endpoint branch is not taken.
     * onChannelsAndEndpointsReady restores it from preferences.
     */
    private WaveChannelModel mSelectedChannel;

    public WaveChannelModel getChannel() {
        return mSelectedChannel;
    }

    /**
     * Changes no state and sends nothing to the server; it only notifies the session manager. A
     * change during a talk does not redirect the talk-off: that goes to
     * mPushToTalkChannel.mChannel, which was captured at press time.
     */
    public void setChannel(final WaveChannelModel channel) {
        mSelectedChannel = channel;
        mSessionManager.sendMessage(WaveSessionManager.Messages.PUSH_TO_TALK_STATE_CHANGE, 0, 0, null);
    }

    private WaveEndpointModel mSelectedEndpoint;

    /**
     * For an outgoing private call the endpoint comes from preferences. For an incoming call, or
     * with no call, mSelectedEndpoint is returned; onPhoneCallConnected replaces it with the
     * address-book entry for an incoming caller.
     */
    public WaveEndpointModel getEndpoint() {
        final WtcClientPhoneCall privateCall = mPushToTalkEndpoint.mPrivateCall;
        if (privateCall != null && privateCall.getIsOutgoingCall()) {
            return mPreferences.getSelectedEndpoint();
        } else {
            return mSelectedEndpoint;
        }
    }

    /**
     * Like setChannel, this only stores the value and notifies the session manager.
     * onPhoneCallConnected and onPhoneCallHangup overwrite the field directly, without notifying.
     */
    public void setEndpoint(final WaveEndpointModel endpoint) {
        mSelectedEndpoint = endpoint;
        mSessionManager.sendMessage(WaveSessionManager.Messages.PUSH_TO_TALK_STATE_CHANGE, 0, 0, null);
    }

    public boolean getIsInEndpointMode() {
        return mEndpointModeManager.getIsInEndpointMode();
    }

    /**
     * True when presses would be routed to a private call: either the mode says so or a call
     * object already exists.
     */
    public boolean getIsInEndpointModeOrIsInPrivateCall() {
        return getIsInEndpointMode() || getIsInPrivateCall();
    }

    /**
     * Ready when there is an endpoint to dial or a connected call to talk on. A call that exists
     * but has not connected, with no endpoint selected, does not count.
     */
    public boolean getIsReadyToPttInPrivateCall() {
        return (mSelectedEndpoint != null) || getIsInConnectedPrivateCall();
    }

    public boolean getIsInPrivateCall() {
        return mPushToTalkEndpoint.mPrivateCall != null;
    }

    /**
     * A call object alone is not enough; the call must also report itself connected.
     */
    public boolean getIsInConnectedPrivateCall() {
        return (mPushToTalkEndpoint.mPrivateCall != null) && mPushToTalkEndpoint.mPrivateCall.getIsCallConnected();
    }

    public WtcClientPhoneCall getPrivateCall() {
        return mPushToTalkEndpoint.mPrivateCall;
    }

    /**
     * Covers a pending request and an active transmission. Calling, InPrivateCall and Error do not
     * count as talking.
     */
    public boolean getIsTalking() {
        return (mPushToTalkState == PushToTalkState.Ptt_Trying) || (mPushToTalkState == PushToTalkState.Speaking);
    }

    public boolean getIsNormal() {
        return (mPushToTalkState == PushToTalkState.Normal);
    }

    /**
     * Compares with equals, so a different model instance of the same channel also matches if
     * WaveChannelModel.equals says so.
     */
    private boolean getIsTalkingOnChannel(final WaveChannelModel channel) {
        return (mSelectedChannel != null) && mSelectedChannel.equals(channel) && getIsTalking();
    }

    /**
     * Muting is refused while talking on that channel, and while any private call exists,
     * connected or not.
     */
    public boolean getIsChannelMuteAllowed(final WaveChannelModel channel) {
        return !getIsTalkingOnChannel(channel) && !getIsInPrivateCall();
    }

    /**
     * True only when neither a request is outstanding nor a talk-off is pending. Both stop
     * handlers use it to drop server stop events that arrive when nothing is outstanding.
     */
    private boolean getIsPushToTalkOff() {
        return !mIsPushToTalkOningOrOn && !mIsPushToTalkOffing;
    }

    private final WtcWeakReferenceHandler<PushToTalkManager> mHandler;
    /**
     * Base class with no state. The runtime subclass tells onPushToTalkStopped and
     * onPttOffDelayElapsed whether to act on a channel or on a private call, and picks the failure
     * text.
     */
    private class PushToTalkObject {
        protected PushToTalkObject() {
        }
    }
    private class PushToTalkChannel extends PushToTalkObject {

        /**
         * Client channel that talk(true) was sent on. It is set just before the send and matched
         * against incoming channel events; talk-off uses it later.
         */
        private WtcClientChannel mChannel;

        @Override
        public String toString() {
            return WtcString.getShortClassName(this)+"{mChannel="+mChannel+"}";
        }

    }// private class PushToTalkChannel extends PushToTalkObject {
    /**
     * Single endpoint holder. Its fields live as long as one private call and are cleared by
     * onPhoneCallHangup and reset.
     */
    private final PushToTalkEndpoint mPushToTalkEndpoint;
    private class PushToTalkEndpoint extends PushToTalkObject {

        /**
         * Phone line from the session manager, taken in onChannelsAndEndpointsReady. While it is
         * null or not activated, no call can be placed.
         */
        private WtcClientPhoneLine mPrivateLine;
        /**
         * Set from the make response in onPhoneCallMake, or in onPhoneCallOffer once an answer is
         * sent. Cleared on hangup of that same call.
         */
        private WtcClientPhoneCall mPrivateCall;
        /**
         * True once an outgoing call has connected. An unsolicited stop on the call counts as an
         * error only while this is false.
         */
        private boolean mIsCallMakeConnected;
        /**
         * True once an incoming call has connected. Either this flag or mIsCallMakeConnected makes
         * hangup play the hangup tone.
         */
        private boolean mWasCallOfferConnected;

        @Override
        public String toString() {
            return WtcString.getShortClassName(this)+"{"
                    + "mPrivateLine="+mPrivateLine
                    + ", mPrivateCall="+mPrivateCall
                    + ", mIsCallMakeConnected="+mIsCallMakeConnected
                    + ", mWasCallOfferConnected="+mWasCallOfferConnected
                    + "}";
        }

    }// private class PushToTalkEndpoint extends PushToTalkObject {
    private final PushToTalkChannel mPushToTalkChannel;
    /**
     * The holder the outstanding request was sent for. Release passes it to onPushToTalkStopped;
     * it is null after a failed press.
     */
    private PushToTalkObject mCurrentPushToTalkObject;

    public static enum PushToTalkState {
        Disconnected, //! Not currently connected to the IP Direct server
        Normal, //! The normal "connected" state (push to talk is enabled and working normally)
        Ptt_Trying, //! PushToTalk request pending grant/deny response from server
        Speaking, //! PushToTalk granted and successfully transmitting
        InPrivateCall, //! In Private Call and PushToTalk is (or should be) enabled
        Calling, //! In a Private Call, but actively making a call
        Error, //! Last PTT request failed (denied) or an error occurred
    }// public static enum PushToTalkState
    /**
     * Current state, read by getIsTalking, by the handler's tone checks and as the default state
     * in onPushToTalkStopped.
     */
    private PushToTalkState mPushToTalkState;
    /**
     * Text shown with the state. A non-empty text passed in wins; otherwise setPushToTalkState
     * picks a default for the state.
     */
    private String mPushToTalkStateText;

    /**
     * One listener instance serves every trying tone, so the loop needs no per-request object.
     */
    private final WaveSoundPool.OnSoundCompleteListener mOnSoundPttTryingComplete;

    public PushToTalkState getPushToTalkState() {
        return mPushToTalkState;
    }

    public PushToTalkInputSource getCurrentPushToTalkSource() {
        return mCurrentPttOnInputSource;
    }

    public String getPushToTalkStateText() {
        return mPushToTalkStateText;
    }

    /**
     * The value -1 means no text. Any other value is a string resource id, resolved through the
     * platform manager before delegating.
     */
    private void setPushToTalkState(final PushToTalkState pushToTalkState, final int pushToTalkStateText) {
        setPushToTalkState(pushToTalkState, ((pushToTalkStateText != -1) ? mPlatformManager.getString(pushToTalkStateText) : null));
    }

    /**
     * Sets state and text, then runs side effects. Ptt_Trying and Calling schedule the first
     * trying tone. Error plays the error tone, passing whether the button is held. Other states
     * stop looping sounds only when the button is up. Calling again with the same state reruns
     * these effects; doPushToTalkRelease and MSG_SOUND_HANGUP_COMPLETED do this on purpose.
     */
    private void setPushToTalkState(final PushToTalkState pushToTalkState, String pushToTalkStateText) {
        WtcLog.debug(TAG, "setPushToTalkState(pushToTalkState="+pushToTalkState+", pushToTalkStateText="+WtcString.quote(pushToTalkStateText)+")");
        mPlatformManager.debugSpeak("State "+pushToTalkState.name());
        WtcLog.verbose(TAG, "setPushToTalkState: BEFORE "+this);
        mPushToTalkState = pushToTalkState;
        // An empty string also gets the default. Example: Speaking with null text becomes
        // R.string.ptt_talking; Error with null text stays null.
        if (WtcString.isNullOrEmpty(pushToTalkStateText)) {
            int pttState;
            switch (mPushToTalkState) {
                default:
                    pttState = -1;
                    break;
                case Normal:
                case InPrivateCall:
                    pttState = R.string.push_to_talk;
                    break;
                case Ptt_Trying:
                case Calling:
                    pttState = R.string.ptt_on_requesting;
                    break;
                case Speaking:
                    pttState = R.string.ptt_talking;
                    break;
            }
            if (pttState != -1) {
                pushToTalkStateText = mPlatformManager.getString(pttState);
            } else {
                pushToTalkStateText = null;
            }
        }
        mPushToTalkStateText = pushToTalkStateText;
        WtcLog.verbose(TAG, "setPushToTalkState: AFTER "+this);
        // Runs for every call, even when the state did not change.
        switch (mPushToTalkState) {
            case Ptt_Trying:
            case Calling:
                mHandler.sendEmptyMessageDelayed(MSG_SOUND_PTT_TRYING_PLAY, PTT_TRYING_DELAY_MS);
                break;
            case Error:
                mPlatformManager.soundPlayPttErrorAndVibrate(mIsPressed);
                break;
            default:
                // While the button is held, looping sound is left playing, so a change such as
                // entering InPrivateCall mid-press does not cut it.
                if (!mIsPressed) {
                    mPlatformManager.stopAllLoopingSoundAndVibration();
                }
                break;
        }
        // PUSH_TO_TALK_STATE_CHANGE goes to the session manager after every state change, the same as in
        // setChannel and setEndpoint.
        mSessionManager.sendMessage(WaveSessionManager.Messages.PUSH_TO_TALK_STATE_CHANGE, 0, 0, null);
    }

    /**
     * Source of the last accepted press. While it is not None, a release from any other source is
     * ignored.
     */
    private PushToTalkInputSource mCurrentPttOnInputSource;
    /**
     * Set true on any press that was not already pressed, even when the press is refused as busy,
     * so the matching release clears it.
     */
    private boolean mIsPressed;
    /**
     * Used only to log how long it took from press to microphone open.
     */
    private Long mTimePushToTalkPressStartMs;
    /**
     * True from the moment a talk-on request is sent, or faked with -1, until a stop ends it. A
     * grant is honoured only while this is true.
     */
    private boolean mIsPushToTalkOningOrOn;
    /**
     * Set when opening the microphone is requested after a grant, and cleared only when the close
     * completes. onPushToTalkStopped closes the microphone first while this is set.
     */
    private boolean mIsMicrophoneOpeningOrOpen;
    private boolean mWasMicrophoneOpened; // became true if open microphone succeeded at any point
    /**
     * Used only to log how long the microphone close and the delayed talk-off took.
     */
    private Long mTimePushToTalkReleaseStartMs;
    /**
     * Marks that talk-off is in progress: set before the delayed off, kept while waiting for the
     * server's stop event, cleared on each onPushToTalkStopped.
     */
    private boolean mIsPushToTalkOffing;

    /**
     * Runs on the looper thread. It unpacks arg1 and obj in the same way the senders pack them, so
     * the chain continues with the holder and unsolicited flag of the request that started it.
     */
    protected void handleMessage(final Message msg) {
        switch (msg.what) {
            case MSG_SOUND_PTT_TRYING_PLAY:
                if ((mPushToTalkState == PushToTalkState.Ptt_Trying) || (mPushToTalkState == PushToTalkState.Calling)) {
                    mPlatformManager.soundPlayPttTryingAndVibrate(mOnSoundPttTryingComplete);
                }
                break;
            case MSG_SOUND_PTT_SUCCESS_COMPLETED: {
                // Senders only use 1 for unsolicited and 0 otherwise.
                final boolean unsolicited = (msg.arg1 == 0) ? false : true;
                final PushToTalkObject pushToTalkObject = (PushToTalkObject) msg.obj;
                onPttOnSoundSuccessCompleted(unsolicited, pushToTalkObject);
                break;}
            case MSG_MICROPHONE_OPENED: {
                final boolean unsolicited = (msg.arg1 == 0) ? false : true;
                final PushToTalkObject pushToTalkObject = (PushToTalkObject) msg.obj;
                onMicrophoneOpened(unsolicited, pushToTalkObject);
                break;}
            case MSG_MICROPHONE_CLOSED: {
                final boolean unsolicited = (msg.arg1 == 0) ? false : true;
                final PushToTalkObject pushToTalkObject = (PushToTalkObject) msg.obj;
                onMicrophoneClosed(unsolicited, pushToTalkObject);
                break;}
            case MSG_PTT_OFF_DELAY_ELAPSED: {
                final boolean unsolicited = (msg.arg1 == 0) ? false : true;
                final PushToTalkObject pushToTalkObject = (PushToTalkObject) msg.obj;
                onPttOffDelayElapsed(unsolicited, pushToTalkObject);
                break;}
            case MSG_SOUND_HANGUP_COMPLETED:
                // Setting the same Error state again reruns its side effect, so the error tone
                // plays after the hangup tone has finished.
                if (mPushToTalkState == PushToTalkState.Error) {
                    setPushToTalkState(mPushToTalkState, mPushToTalkStateText);
                }
                break;
        }// switch (msg.what)
    }

    public static enum PushToTalkInputSource {
        None,
        TouchScreenUiView,
        ExternalButton
    }// public static enum PushToTalkInputSource

    /**
     * Restores the saved channel, refreshed from the live client channel with the same id, and the
     * saved endpoint. It then takes the phone line and enters Normal. The saved channel from
     * preferences must be non-null, because its id is read.
     */
    public void onChannelsAndEndpointsReady(final WtcClientChannelManager clientChannelManager) {
        final WaveChannelModel persistedSelectedChannel = mPreferences.getSelectedChannel();
        final WtcClientChannel channel = clientChannelManager.getChannel(persistedSelectedChannel.getId());
        persistedSelectedChannel.update(channel);
        setChannel(persistedSelectedChannel);
        mPushToTalkEndpoint.mPrivateLine = mSessionManager.getPhoneLine();
        setEndpoint(mPreferences.getSelectedEndpoint());
        setPushToTalkState(PushToTalkState.Normal, null);
    }

    /**
     * Single entry point for button input: on true routes to press handling, on false to release
     * handling. The finally block logs the exit even if a handler throws.
     */
    public void doPushToTalk(final PushToTalkInputSource source, final boolean on) {
        try {
            WtcLog.debug(TAG, "+doPushToTalk(source="+source+", on="+on+")");
            WtcLog.verbose(TAG, "doPushToTalk: "+this);
            if (on) {
                doPushToTalkPress(source);
            } else {
                doPushToTalkRelease(source);
            }
        } finally {
            WtcLog.debug(TAG, "-doPushToTalk(source="+source+", on="+on+")");
        }
    }

    /**
     * A repeated press while pressed does nothing. A press while a request is on or a talk-off is
     * pending shows busy (or only the error tone when Disconnected), and sends nothing. Otherwise
     * it routes to a private call or a channel. Example: endpoint mode, no call, an endpoint
     * selected and the line active gives Calling and callNumber; the non-null id keeps the request
     * pending, so onPhoneCallConnected sends pushToTalk(true).
     */
    private void doPushToTalkPress(final PushToTalkInputSource source) {
        if (mIsPressed) {
            WtcLog.warn(TAG, "doPushToTalkPress: mIsPressed == true; ignoring PushToTalk Press");
            mPlatformManager.debugSpeak("Already pressed; ignoring press");
        } else {
            mPlatformManager.debugSpeak("Press");
            mIsPressed = true;
            // mIsPressed is already true here, so the later release clears it even though this
            // press is refused.
            if (mIsPushToTalkOningOrOn || mIsPushToTalkOffing) {
                WtcLog.warn(TAG, "doPushToTalkPress: mIsPushToTalkOningOrOn("+mIsPushToTalkOningOrOn+") or mIsPushToTalkOffing("+mIsPushToTalkOffing+"); ignoring PushToTalk Press");
                mPlatformManager.debugSpeak((mIsPushToTalkOningOrOn ? "Oning or On;" : "")+(mIsPushToTalkOffing ? "Offing;" : "")+" ignoring press");
                if (mPushToTalkState != PushToTalkState.Disconnected) {
                    setPushToTalkState(PushToTalkState.Error, R.string.busy);
                } else {
                    mPlatformManager.soundPlayPttErrorAndVibrate(false);
                }
            } else {
                mCurrentPttOnInputSource = source;
                mTimePushToTalkPressStartMs = System.currentTimeMillis();
                Integer transactionId = null;
                PushToTalkObject pushToTalkObject;
                final WtcClientPhoneCall privateCall = mPushToTalkEndpoint.mPrivateCall;
                // Both endpoint mode and either a call or a selected endpoint are needed. Endpoint
                // mode with neither falls through to the channel branch below.
                if (getIsInEndpointMode() && ((privateCall != null) || (mSelectedEndpoint != null))) {
                    pushToTalkObject = mPushToTalkEndpoint;
                    if (privateCall == null) {
                        final WtcClientPhoneLine privateLine = mPushToTalkEndpoint.mPrivateLine;
                        if (privateLine == null) {
                            WtcLog.warn(TAG, "doPushToTalkPress: privateLine=null; cannot make call");
                            setPushToTalkState(PushToTalkState.Error, R.string.private_calls_not_available);
                        } else if (!privateLine.getIsActivated()) {
                            WtcLog.warn(TAG, "doPushToTalkPress: privateLine.getIsActivated() == false; cannot make call");
                            setPushToTalkState(PushToTalkState.Error, R.string.private_calls_temporarily_unavailable);
                        } else {
                            WtcLog.info(TAG, "doPushToTalkPress: privateCall == null; making call...");
                            final WaveEndpointModel endpoint = getEndpoint();
                            String remoteNumber = endpoint.getPhoneNumber();
                            final String remoteName = endpoint.getName();
                            // When the fake address book preference is on, a fixed literal number
                            // replaces the endpoint's number; the name is kept.
                            if (mPreferences.getFakeAddressBook()) {
                                remoteNumber = "5550123";
                            }
                            // Calling is set before callNumber, so the trying tone is already
                            // scheduled while the call is placed.
                            setPushToTalkState(PushToTalkState.Calling, null);
                            transactionId = privateLine.callNumber(remoteNumber, remoteName);
                            WtcLog.info(TAG, "doPushToTalkPress: mPrivateLine.callNumber("+WtcString.quote(remoteNumber)+", "+WtcString.quote(remoteName)+"); transactionId="+transactionId);
                        }
                    } else if (!privateCall.getIsCallConnected()) {
                        WtcLog.warn(TAG, "doPushToTalkPress: privateCall.getIsCallConnected() == false; Faking transactionId = -1");
                        // The -1 id marks the request as on without sending anything. On release
                        // the chain reaches onPttOffDelayElapsed, which also uses -1 for a call
                        // that is not connected, so mIsPushToTalkOffing becomes true and waits for
                        // a stop event.
                        transactionId = -1; // Fake something to call onPushToTalkStopped
                    } else {
                        // The private-call path enters Ptt_Trying before sending, unlike the
                        // channel path.
                        setPushToTalkState(PushToTalkState.Ptt_Trying, null);
                        transactionId = privateCall.pushToTalk(true);
                        WtcLog.info(TAG, "doPushToTalkPress: privateCall.pushToTalk(true); transactionId="+transactionId);
                    }
                    WtcLog.debug(TAG, "doPushToTalkPress: transactionId="+transactionId);
                    // A null id means nothing was sent, which includes the null-line and
                    // inactive-line cases above. The failure call passes Error with a null holder,
                    // so onPushToTalkStopped replaces the earlier text with
                    // R.string.ptt_failed_generic while the button is held.
                    mIsPushToTalkOningOrOn = (transactionId != null);
                    if (mIsPushToTalkOningOrOn) {
                        mCurrentPushToTalkObject = pushToTalkObject;
                    } else {
                        WtcLog.warn(TAG, "doPushToTalkPress: PTT ON Failed");
                        mCurrentPushToTalkObject = null;
                        onPushToTalkStopped(false, null, PushToTalkState.Error, mCurrentPushToTalkObject);
                    }
                } else {
                    // With no selected channel the press only records the source and start time;
                    // no state changes and no request is sent.
                    if (mSelectedChannel != null) {
                        pushToTalkObject = mPushToTalkChannel;
                        final int idSession = mSelectedChannel.getId();
                        final WaveSessionChannelManager channelManager = mSessionManager.getChannelManager();
                        // A missing channel manager or channel leaves the id null, and the failure
                        // path below enters Error.
                        if (channelManager == null) {
                            WtcLog.warn(TAG, "doPushToTalkPress: mSessionManager.getChannelManager() returned null; not connected?");
                        } else {
                            final WtcClientChannel channel = channelManager.getChannel(idSession);
                            if (channel == null) {
                                WtcLog.warn(TAG, "doPushToTalkPress: channelManager.getChannel("+idSession+") returned null");
                            } else if (!channel.getTXable()) {
                                WtcLog.warn(TAG, "doPushToTalkPress: channel idSession="+idSession+" is listenOnly; ignoring PTT request");
                                String text = mPlatformManager.getString(R.string.PTT_TOAST_DENIED_READONLY_CHANNEL_FORMATTED);
                                final String oemChannelText = mPlatformManager.getString(R.string.oem_channel);
                                // String.format puts the channel word from R.string.oem_channel
                                // into the denial template.
                                text = String.format(text, oemChannelText);
                                setPushToTalkState(PushToTalkState.Error, text);
                            } else {
                                // Talking on a muted channel unmutes the model and saves it to
                                // preferences before the request goes out.
                                if (channel.isMuted()) {
                                    final int channelId = channel.getIdSession().value;
                                    WtcLog.info(TAG, "doPushToTalkPress: channelId="+channelId+" is muted and we are trying to talk; un-muting the channel.");
                                    mSelectedChannel.setIsMuted(false);
                                    mPreferences.saveChannel(mSelectedChannel);
                                }
                                // mChannel is set before talk(true) so that the started event for
                                // this channel is accepted and the later talk-off has a target.
                                mPushToTalkChannel.mChannel = channel;
                                transactionId = channel.talk(true);
                                WtcLog.info(TAG, "doPushToTalkPress: channel.talk(true); transactionId="+transactionId);
                            }
                        }
                        WtcLog.debug(TAG, "doPushToTalkPress: transactionId="+transactionId);
                        mIsPushToTalkOningOrOn = (transactionId != null);
                        if (mIsPushToTalkOningOrOn) {
                            mCurrentPushToTalkObject = pushToTalkObject;
                            // Ptt_Trying is set only after the request went out, which also starts
                            // the trying tone.
                            setPushToTalkState(PushToTalkState.Ptt_Trying, null);
                        } else {
                            WtcLog.warn(TAG, "doPushToTalkPress: PTT ON Failed");
                            mCurrentPushToTalkObject = null;
                            onPushToTalkStopped(false, null, PushToTalkState.Error, mCurrentPushToTalkObject);
                        }
                    }// if (mSelectedChannel != null)
                }// else ((privateCall != null) || (mSelectedEndpoint != null))
            }// else !(mIsPushToTalkOningOrOn || mIsPushToTalkOffing)
        }// else !mIsPressed
    }// private void doPushToTalkPress(final PushToTalkInputSource source)

    /**
     * While a press source is recorded, a release from another source is ignored, so a touch and a
     * button cannot end each other's press. With None recorded, a release from any source is
     * accepted.
     */
    private void doPushToTalkRelease(final PushToTalkInputSource source) {
        if ((mCurrentPttOnInputSource != PushToTalkInputSource.None) && (source != mCurrentPttOnInputSource)) {
            WtcLog.warn(TAG, "doPushToTalkRelease: source("+source+") != mCurrentPttOnInputSource("+mCurrentPttOnInputSource+"); ignoring PushToTalk Release");
            mPlatformManager.debugSpeak("Source not equal to "+mCurrentPttOnInputSource+"; ignoring");
        } else {
            mPlatformManager.debugSpeak("Release");
            mIsPressed = false;
            mCurrentPttOnInputSource = PushToTalkInputSource.None;
            // The state returns to InPrivateCall or Normal at once, without waiting for the
            // server. Disconnected is left unchanged.
            if (mPushToTalkState != PushToTalkState.Disconnected) {
                if (getIsInConnectedPrivateCall()) {
                    setPushToTalkState(PushToTalkState.InPrivateCall, null);
                } else {
                    setPushToTalkState(PushToTalkState.Normal, null);
                }
            }
            // The release time is recorded before the stop chain starts, so the log times cover
            // the whole chain.
            if (mIsPushToTalkOningOrOn) {
                WtcLog.info(TAG, "doPushToTalkRelease: mIsPushToTalkOningOrOn == true; onPushToTalkStopped(..., mCurrentPushToTalkObject)");
                mTimePushToTalkReleaseStartMs = System.currentTimeMillis();
                onPushToTalkStopped(false, null, mPushToTalkState, mCurrentPushToTalkObject);
            } else if (mIsPushToTalkOffing) {
                WtcLog.warn(TAG, "doPushToTalkRelease: mIsPushToTalkOffing == true; waiting for onPushToTalkStopped");
                // A talk-off is already under way. Setting the same state again reruns its side
                // effect, which now stops the looping sound because the button is up.
                setPushToTalkState(mPushToTalkState, mPushToTalkStateText);
            }
        }
    }// private void doPushToTalkRelease(final PushToTalkInputSource source)

    /**
     * Called on a grant for a channel or a call. The trying-tone loop stops first. A grant that
     * arrives after the release has ended the request is ignored. The success tone's completion
     * removes any queued completion before posting its own, so at most one is pending.
     */
    private void onPushToTalkSuccess(final boolean unsolicited, final PushToTalkObject pushToTalkObject) {
        mHandler.removeMessages(MSG_SOUND_PTT_TRYING_PLAY);
        if (!mIsPushToTalkOningOrOn) {
            WtcLog.warn(TAG, "onPushToTalkSuccess: mIsPushToTalkOningOrOn == false; ignoring");
            mPlatformManager.debugSpeak("Granted but not Requesting; ignoring");
        } else {
            mPlatformManager.debugSpeak("Granted");
            WtcLog.info(TAG, "onPushToTalkSuccess: soundPlayPttSuccessAndVibrate(new Runnable(request.onPushToTalkOnSuccess(unsolicited="+unsolicited+")))");
            mPlatformManager.soundPlayPttSuccessAndVibrate(new WaveSoundPool.OnSoundCompleteListener() {
                @Override
                public void onSoundComplete() {
                    final int arg1 = (unsolicited ? 1 : 0);
                    final int arg2 = (0);
                    final PushToTalkObject obj = pushToTalkObject;
                    mHandler.removeMessages(MSG_SOUND_PTT_SUCCESS_COMPLETED);
                    mHandler.obtainMessage(MSG_SOUND_PTT_SUCCESS_COMPLETED, arg1, arg2, obj).sendToTarget();
                }
            });
        }
    }

    /**
     * Checks again, because the button may have been released while the success tone played. The
     * microphone flag is set before opening so that a stop arriving meanwhile closes it. The
     * speaker ignores received audio and closes before the microphone opens; the open callback
     * posts MSG_MICROPHONE_OPENED.
     */
    private void onPttOnSoundSuccessCompleted(final boolean unsolicited, final PushToTalkObject pushToTalkObject) {
        if (!mIsPushToTalkOningOrOn) {
            WtcLog.warn(TAG, "onPttOnSoundSuccessCompleted: mIsPushToTalkOningOrOn == false; ignoring");
            mPlatformManager.debugSpeak("Not Requesting; ignoring");
        } else {
            mIsMicrophoneOpeningOrOpen = true;
            final Runnable runAfterMicOpened = new Runnable() {
                @Override
                public void run() {
                    final int arg1 = (unsolicited ? 1 : 0);
                    final int arg2 = (0);
                    final PushToTalkObject obj = pushToTalkObject;
                    mHandler.removeMessages(MSG_MICROPHONE_OPENED);
                    mHandler.obtainMessage(MSG_MICROPHONE_OPENED, arg1, arg2, obj).sendToTarget();
                }
            };
            mPlatformManager.getSpeaker().setIgnoreRx(true);
            mPlatformManager.getSpeaker().close(false);
            mPlatformManager.getMicrophone().open(runAfterMicOpened);
        }
    }

    /**
     * Logs the time from press to microphone open and records that the microphone opened, which
     * makes the later talk-off wait PTT_OFF_DELAY_MS. If a talk-off is already pending, the stop
     * chain runs again; otherwise the state becomes Speaking.
     */
    private void onMicrophoneOpened(final boolean unsolicited, final PushToTalkObject pushToTalkObject) {
        {
            if (mTimePushToTalkPressStartMs == null) {
                WtcLog.warn(TAG, "onMicrophoneOpened: mTimePushToTalkPressStartMs == null");
            } else {
                final long timeElapsedMs = (System.currentTimeMillis() - mTimePushToTalkPressStartMs);
                WtcLog.info(TAG, "mTimePushToTalkPressStartMs->onMicrophoneOpened took "+timeElapsedMs+"ms");
            }
        }
        mWasMicrophoneOpened = true;
        mPlatformManager.debugSpeak("Mike Opened");
        if (mIsPushToTalkOffing) {
            onPushToTalkStopped(false, null, mPushToTalkState, mCurrentPushToTalkObject);
        } else {
            setPushToTalkState(PushToTalkState.Speaking, null);
        }
    }

    /**
     * Called several times for one stop. Example for a channel: the first call closes the
     * microphone. onMicrophoneClosed calls again; the request is still on, so the talk-off is
     * scheduled 150 ms later and onPttOffDelayElapsed sends talk(false). The server's stop event
     * calls a third time, and with nothing left it settles to Normal.
     */
    private void onPushToTalkStopped(final boolean unsolicited, final WtcpErrorCode errorCode_orNull, final PushToTalkState pushToTalkState_orNull, final PushToTalkObject pushToTalkObject) {
        WtcLog.debug(TAG, "+onPushToTalkStopped(unsolicited="+unsolicited+", errorCode="+errorCode_orNull+", pushToTalkState="+pushToTalkState_orNull+", pushToTalkObject="+pushToTalkObject+")");
        WtcLog.verbose(TAG, "onPushToTalkStopped: "+this);
        // A null error code counts as OK, and a null state means the current state.
        final WtcpErrorCode errorCode = (errorCode_orNull != null) ? errorCode_orNull : WtcpErrorCode.OK;
        PushToTalkState pushToTalkState = (pushToTalkState_orNull != null) ? pushToTalkState_orNull : mPushToTalkState;
        String errorText;
        {
            WtcLog.debug(TAG, "onPushToTalkStopped: unsolicited="+unsolicited);
            if (errorCode.isOK()) {
                WtcLog.debug(TAG, "onPushToTalkStopped: errorCode="+errorCode);
            } else {
                WtcLog.warn(TAG, "onPushToTalkStopped: errorCode="+errorCode);
            }
        }
        // Every call stops looping sound and cancels pending timers, including a delayed talk-off
        // scheduled by an earlier call.
        mPlatformManager.stopAllLoopingSoundAndVibration();
        mHandler.removeMessages(MSG_PTT_OFF_DELAY_ELAPSED);
        mHandler.removeMessages(MSG_SOUND_PTT_TRYING_PLAY);
        mHandler.removeMessages(MSG_SOUND_HANGUP_COMPLETED);
        {
            mIsPushToTalkOffing = false;
            // An unsolicited or error stop ends the request at once, so no talk-off is sent for
            // it. An OK stop that was asked for leaves mIsPushToTalkOningOrOn set, so the branch
            // below sends the off.
            if (unsolicited || errorCode.isError()) {
                mIsPushToTalkOningOrOn = false;
            }
            if (mIsMicrophoneOpeningOrOpen) {
                WtcLog.info(TAG, "onPushToTalkStopped: mIsMicrophoneOpeningOrOpen == true; Closing microphone...");
                mPlatformManager.debugSpeak("Mike Closing");
                final Runnable runAfterMicClosed = new Runnable() {
                    @Override
                    public void run() {
                        final int arg1 = (unsolicited ? 1 : 0);
                        final int arg2 = (0);
                        final PushToTalkObject obj = pushToTalkObject;
                        mHandler.removeMessages(MSG_MICROPHONE_CLOSED);
                        mHandler.obtainMessage(MSG_MICROPHONE_CLOSED, arg1, arg2, obj).sendToTarget();
                    }
                };
                {
                    // An unsolicited stop has no release, so timing starts here for the close log.
                    if (unsolicited) {
                        mTimePushToTalkReleaseStartMs = System.currentTimeMillis();
                    }
                }
                mPlatformManager.getMicrophone().close(false, runAfterMicClosed);
            } else {
                // The request is still on, so it moves into the talk-off phase. The delay applies
                // only if the microphone opened, and mWasMicrophoneOpened is cleared so the delay
                // is used once.
                if (mIsPushToTalkOningOrOn && !mIsPushToTalkOffing) {
                    WtcLog.info(TAG, "onPushToTalkStopped: mIsPushToTalkOningOrOn == true && mIsPushToTalkOffing == false; Sending [delayed?] PTT off...");
                    mIsPushToTalkOningOrOn = false;
                    mIsPushToTalkOffing = true;
                    if (mWasMicrophoneOpened) {
                        mWasMicrophoneOpened = false;
                        final int arg1 = (unsolicited ? 1 : 0);
                        final int arg2 = 0;
                        final Object obj = pushToTalkObject;
                        mHandler.removeMessages(MSG_PTT_OFF_DELAY_ELAPSED);
                        final Message delayedMsgPttOff = mHandler.obtainMessage(MSG_PTT_OFF_DELAY_ELAPSED, arg1, arg2, obj);
                        mHandler.sendMessageDelayed(delayedMsgPttOff, PTT_OFF_DELAY_MS);
                    } else {
                        onPttOffDelayElapsed(unsolicited, pushToTalkObject);
                    }
                } else {
                    // Nothing is outstanding any more, so only the resulting text and state are
                    // worked out here.
                    WtcLog.info(TAG, "onPushToTalkStopped: mIsMicrophoneOpeningOrOpen == false && (mIsPushToTalkOningOrOn && !mIsPushToTalkOffing) == false; Updating mPushToTalkState");
                    mIsPushToTalkOffing = false;
                    boolean isError;
                    // An Error state passed in, as from a failed press or a failed talk-off, wins
                    // over the error code and the unsolicited flag.
                    if (pushToTalkState == PushToTalkState.Error) {
                        isError = true;
                        int pttFailedText;
                        if (pushToTalkObject instanceof PushToTalkChannel) {
                            pttFailedText = R.string.oem_channel_ptt_failed;
                        } else {
                            pttFailedText = R.string.ptt_failed_generic;
                        }
                        errorText = mPlatformManager.getString(pttFailedText);
                    } else if (unsolicited) {
                        // An unsolicited end on a private call is an error only if the outgoing
                        // call never connected; an incoming call always counts as not connected
                        // here. An unsolicited end on a channel is always an error.
                        if (pushToTalkObject instanceof PushToTalkEndpoint) {
                            final PushToTalkEndpoint pushToTalkEndpoint = (PushToTalkEndpoint) pushToTalkObject;
                            final boolean isCallMakeConnected = pushToTalkEndpoint.mIsCallMakeConnected;
                            if (!isCallMakeConnected) {
                                isError = true;
                                errorText = mPlatformManager.getString(R.string.private_call_endpoint_not_available);
                            } else {
                                isError = false;
                                errorText = null;
                            }
                        } else {
                            isError = true;
                            errorText = mPlatformManager.getString(R.string.PTT_TOAST_OFF_UNSOLICITED);
                        }
                        mPlatformManager.debugSpeak("Unsolicited PTT Off");
                    } else if (errorCode.isError()) {
                        isError = true;
                        // CODE_PUSH_TO_TALK_DENIED and codes 59 and 63 share the denied text. Any
                        // other code gets the failure text for the holder type, with the code
                        // appended when debug is enabled.
                        switch (errorCode.getErrorCode()) {
                            case WtcpErrorCode.CODE_PUSH_TO_TALK_DENIED:
                            case 59:
                            case 63:
                                errorText = mPlatformManager.getString(R.string.PTT_TOAST_DENIED);
                                break;
                            default:
                                int pttFailedText;
                                if (pushToTalkObject instanceof PushToTalkChannel) {
                                    pttFailedText = R.string.oem_channel_ptt_failed;
                                } else {
                                    pttFailedText = R.string.ptt_failed_generic;
                                }
                                errorText = mPlatformManager.getString(pttFailedText);
                                if (mPlatformManager.getDebugEnabled()) {
                                    errorText += " UNHANDLED errorCode="+errorCode;
                                }
                                break;
                        }
                    } else {
                        isError = false;
                        errorText = null;
                    }
                    // Error is shown only while the button is still held. After release, any error
                    // is dropped and the state returns to InPrivateCall or Normal. An empty error
                    // text keeps the current text.
                    if (mIsPressed && (isError || (mPushToTalkState == PushToTalkState.Error))) {
                        pushToTalkState = PushToTalkState.Error;
                        setPushToTalkState(pushToTalkState, (WtcString.isNullOrEmpty(errorText) ? mPushToTalkStateText : errorText));
                    } else {
                        pushToTalkState = getIsInConnectedPrivateCall() ? PushToTalkState.InPrivateCall : PushToTalkState.Normal;
                        setPushToTalkState(pushToTalkState, null);
                    }
                }
            }
        }
        WtcLog.debug(TAG, "-onPushToTalkStopped(unsolicited="+unsolicited+", errorCode="+errorCode+", pushToTalkState="+pushToTalkState+", pushToTalkObject="+pushToTalkObject+")");
    }

    /**
     * The microphone flag is cleared before the stop chain runs again, so the next
     * onPushToTalkStopped takes the non-microphone branch. The speaker takes received audio again,
     * and the current state is passed on.
     */
    private void onMicrophoneClosed(final boolean unsolicited, final PushToTalkObject pushToTalkObject) {
        WtcLog.debug(TAG, "onMicrophoneClosed(...)");
        {
            if (mTimePushToTalkReleaseStartMs == null) {
                WtcLog.warn(TAG, "onMicrophoneClosed: mTimePushToTalkReleaseStartMs == null");
            } else {
                final long timeElapsedMs = (System.currentTimeMillis() - mTimePushToTalkReleaseStartMs);
                WtcLog.info(TAG, "mTimePushToTalkReleaseStartMs->onMicrophoneClosed took "+timeElapsedMs+"ms");
            }
        }
        mIsMicrophoneOpeningOrOpen = false;
        mPlatformManager.debugSpeak("Mike Closed");
        mPlatformManager.getSpeaker().setIgnoreRx(false);
        onPushToTalkStopped(unsolicited, null, mPushToTalkState, pushToTalkObject);
    }

    /**
     * Sends the talk-off for the holder's type. The channel path uses the channel captured at
     * press time. A call that is not connected gets -1, and a missing call with no request on gets
     * no id. A null id, which also covers a null holder, ends the chain in Error.
     */
    private void onPttOffDelayElapsed(final boolean unsolicited, final PushToTalkObject pushToTalkObject) {
        WtcLog.debug(TAG, "onPttOffDelayElapsed(...)");
        WtcLog.verbose(TAG, "onPttOffDelayElapsed: "+this);
        {
            if (mTimePushToTalkReleaseStartMs == null) {
                WtcLog.warn(TAG, "onPttOffDelayElapsed: mTimePushToTalkReleaseStartMs == null");
            } else {
                final long timeElapsedMs = (System.currentTimeMillis() - mTimePushToTalkReleaseStartMs);
                WtcLog.info(TAG, "mTimePushToTalkReleaseStartMs->onPttOffDelayElapsed took "+timeElapsedMs+"ms");
            }
        }
        mPlatformManager.debugSpeak("Off-ing");
        Integer transactionId = null;
        if (pushToTalkObject instanceof PushToTalkChannel) {
            final PushToTalkChannel pushToTalkChannel = (PushToTalkChannel) pushToTalkObject;
            final WtcClientChannel channel = pushToTalkChannel.mChannel;
            transactionId = channel.talk(false);
            WtcLog.info(TAG, "onPttOffDelayElapsed: channel.talk(false); transactionId="+transactionId);
        } else if (pushToTalkObject instanceof PushToTalkEndpoint) {
            final PushToTalkEndpoint pushToTalkEndpoint = (PushToTalkEndpoint) pushToTalkObject;
            final WtcClientPhoneCall privateCall = pushToTalkEndpoint.mPrivateCall;
            if (privateCall == null) {
                if (mIsPushToTalkOningOrOn) {
                    WtcLog.warn(TAG, "onPttOffDelayElapsed: (privateCall == null && mIsPushToTalkOningOrOn) == true; Faking transactionId = -1");
                    transactionId = -1;
                } else {
                    WtcLog.warn(TAG, "onPttOffDelayElapsed: privateCall == null; ignoring PTT OFF Request");
                }
            } else if (!privateCall.getIsCallConnected()) {
                WtcLog.warn(TAG, "onPttOffDelayElapsed: privateCall.getIsCallConnected() == false; Faking transactionId = -1");
                transactionId = -1;
            } else {
                transactionId = privateCall.pushToTalk(false);
                WtcLog.info(TAG, "onPttOffDelayElapsed: privateCall.pushToTalk(false); transactionId="+transactionId);
            }
        }
        WtcLog.debug(TAG, "onPttOffDelayElapsed: transactionId="+transactionId);
        // Any non-null id, -1 included, marks the talk-off as sent and leaves the rest to the
        // server's stop event.
        mIsPushToTalkOffing = (transactionId != null);
        if (!mIsPushToTalkOffing) {
            WtcLog.warn(TAG, "onPttOffDelayElapsed: PTT OFF Request failed");
            onPushToTalkStopped(false, null, PushToTalkState.Error, pushToTalkObject);
        }
    }

    @SuppressWarnings("UnusedParameters")
    protected void onChannelTalkStarted(final WaveSessionEvent.WaveSessionEventChannelTalkStarted sessionEvent) {
        WtcLog.debug(TAG, "+onChannelTalkStarted(...)");
        final boolean unsolicited = sessionEvent.isUnsolicited();
        WtcLog.debug(TAG, "onChannelTalkStarted: unsolicited="+unsolicited);
        final int transactionId = sessionEvent.mTransactionId;
        WtcLog.debug(TAG, "onChannelTalkStarted: transactionId="+transactionId);
        final WtcClientChannel channel = sessionEvent.mChannel;
        WtcLog.debug(TAG, "onChannelTalkStarted: channel="+channel);
        if (channel.equals(mPushToTalkChannel.mChannel)) {
            onPushToTalkSuccess(unsolicited, mPushToTalkChannel);
        } else {
            WtcLog.warn(TAG, "onChannelTalkStarted: mPushToTalkChannel.mChannel != channel; ignoring");
        }
        WtcLog.debug(TAG, "-onChannelTalkStarted(...)");
    }

    /**
     * The event is forwarded only for the captured channel and only while a request or talk-off is
     * outstanding. The error code selects the failure text.
     */
    protected void onChannelTalkStopped(final WaveSessionEvent.WaveSessionEventChannelTalkStopped sessionEvent) {
        WtcLog.debug(TAG, "+onChannelTalkStopped(...)");
        final boolean unsolicited = sessionEvent.isUnsolicited();
        final int transactionId = sessionEvent.mTransactionId;
        WtcLog.debug(TAG, "onChannelTalkStopped: transactionId="+transactionId);
        final WtcpErrorCode errorCode = sessionEvent.mErrorCode;
        final WtcClientChannel channel = sessionEvent.mChannel;
        WtcLog.debug(TAG, "onChannelTalkStopped: channel="+channel);
        if (channel.equals(mPushToTalkChannel.mChannel)) {
            if (!getIsPushToTalkOff()) {
                onPushToTalkStopped(unsolicited, errorCode, mPushToTalkState, mPushToTalkChannel);
            }
        } else {
            WtcLog.warn(TAG, "onChannelTalkStopped: mPushToTalkChannel.mChannel != channel; ignoring");
        }
        WtcLog.debug(TAG, "-onChannelTalkStopped(...)");
    }

    /**
     * Placing the call failed. Both request flags are cleared directly, so the next press is not
     * refused as busy. Error is set with the call-failed text, plus the details when debug is
     * enabled. The call object is left unchanged.
     */
    protected void onPhoneCallMakeError(final WaveSessionEvent.WaveSessionEventPhoneCallMakeError sessionEvent) {
        WtcLog.warn(TAG, "+onPhoneCallMakeError(...)");
        final boolean unsolicited = sessionEvent.isUnsolicited();
        WtcLog.debug(TAG, "onPhoneCallMakeError: unsolicited="+unsolicited);
        final int transactionId = sessionEvent.mTransactionId;
        WtcLog.debug(TAG, "onPhoneCallMakeError: transactionId="+transactionId);
        final WtcpErrorCode errorCode = sessionEvent.mErrorCode;
        {
            if (errorCode.isOK()) {
                WtcLog.debug(TAG, "onPhoneCallMakeError: errorCode="+errorCode);
            } else {
                WtcLog.warn(TAG, "onPhoneCallMakeError: errorCode="+errorCode);
            }
        }
        final WtcClientPhoneLine phoneLine = sessionEvent.mPhoneLine;
        WtcLog.debug(TAG, "onPhoneCallMakeError: phoneLine="+phoneLine);
        final byte callType = sessionEvent.mCallType;
        WtcLog.debug(TAG, "onPhoneCallMakeError: callType="+WtcpConstants.WtcpCallType.toString(callType));
        final String remoteNumber = sessionEvent.mRemoteNumber;
        WtcLog.debug(TAG, "onPhoneCallMakeError: remoteNumber="+WtcString.quote(remoteNumber));
        final String remoteName = sessionEvent.mRemoteName;
        WtcLog.debug(TAG, "onPhoneCallMakeError: remoteName="+WtcString.quote(remoteName));
        String text = mPlatformManager.getString(R.string.private_call_failed);
        if (mPlatformManager.getDebugEnabled()) {
            text += ": error="+errorCode
                    +", phoneLine="+phoneLine
                    +", callType="+WtcpConstants.WtcpCallType.toString(callType)
                    +", remoteNumber="+remoteNumber;
        }
        mIsPushToTalkOningOrOn = false;
        mIsPushToTalkOffing = false;
        setPushToTalkState(PushToTalkState.Error, text);
        WtcLog.warn(TAG, "-onPhoneCallMakeError(...)");
    }

    /**
     * Takes the call object from the make response only when none is held. A call answered from an
     * offer in the meantime keeps its place.
     */
    protected void onPhoneCallMake(final WaveSessionEvent.WaveSessionEventPhoneCallMake sessionEvent) {
        WtcLog.debug(TAG, "+onPhoneCallMake(...)");
        final boolean unsolicited = sessionEvent.isUnsolicited();
        WtcLog.debug(TAG, "onPhoneCallMake: unsolicited="+unsolicited);
        final int transactionId = sessionEvent.mTransactionId;
        WtcLog.debug(TAG, "onPhoneCallMake: transactionId="+transactionId);
        final WtcClientPhoneCall phoneCall = sessionEvent.mPhoneCall;
        WtcLog.debug(TAG, "onPhoneCallMake: phoneCall="+phoneCall);
        if (mPushToTalkEndpoint.mPrivateCall == null) {
            WtcLog.info(TAG, "onPhoneCallMake: Setting mPushToTalkEndpoint.mPrivateCall = "+phoneCall);
            mPushToTalkEndpoint.mPrivateCall = phoneCall;
        } else {
            WtcLog.warn(TAG, "onPhoneCallMake: mPushToTalkEndpoint.mPrivateCall != null (RXed CallOffer?); ignoring CallMake Response");
        }
        WtcLog.debug(TAG, "-onPhoneCallMake(...)");
    }

    /**
     * Acts only for the held call and only once it reports connected. It records the call
     * direction and enters InPrivateCall. For an outgoing call with a press still pending it sends
     * pushToTalk(true); with no press pending it plays the connected tone. For an incoming call it
     * looks the caller up in the address book, and plays the tone only if the announce preference
     * is on.
     */
    protected void onPhoneCallConnected(final WaveSessionEvent.WaveSessionEventPhoneCallConnected sessionEvent) {
        WtcLog.debug(TAG, "+onPhoneCallConnected(...)");
        final boolean unsolicited = sessionEvent.isUnsolicited();
        WtcLog.debug(TAG, "onPhoneCallConnected: unsolicited="+unsolicited);
        Integer transactionId = sessionEvent.mTransactionId;
        WtcLog.debug(TAG, "onPhoneCallConnected: transactionId="+transactionId);
        final WtcClientPhoneCall phoneCall = sessionEvent.mPhoneCall;
        WtcLog.debug(TAG, "onPhoneCallConnected: phoneCall="+phoneCall);
        final boolean isOutgoingCall = phoneCall.getIsOutgoingCall();
        WtcLog.debug(TAG, "onPhoneCallConnected: isOutgoingCall="+isOutgoingCall);
        final boolean isCallConnected = phoneCall.getIsCallConnected();
        WtcLog.debug(TAG, "onPhoneCallConnected: isCallConnected="+isCallConnected);
        if (!phoneCall.equals(mPushToTalkEndpoint.mPrivateCall)) {
            WtcLog.warn(TAG, "onPhoneCallConnected: mPushToTalkEndpoint.mPrivateCall != phoneCall; ignoring");
        } else if (!isCallConnected) {
            WtcLog.warn(TAG, "onPhoneCallConnected: isCallConnected == false; ignoring phoneCall="+phoneCall);
        } else {
            mPushToTalkEndpoint.mIsCallMakeConnected = isOutgoingCall;
            mPushToTalkEndpoint.mWasCallOfferConnected = !isOutgoingCall;
            setPushToTalkState(PushToTalkState.InPrivateCall, null);
            if (isOutgoingCall) {
                if (mIsPushToTalkOningOrOn) {
                    WtcLog.info(TAG, "onPhoneCallConnected: mIsPushToTalkOningOrOn == true; calling phoneCall.pushToTalk(true)");
                    transactionId = phoneCall.pushToTalk(true);
                    WtcLog.info(TAG, "onPhoneCallConnected: mPrivateCall.pushToTalk(true); transactionId="+transactionId);
                    // A null id ends the request and enters Error with the call-failed text; the
                    // call stays connected.
                    mIsPushToTalkOningOrOn = (transactionId != null);
                    if (!mIsPushToTalkOningOrOn) {
                        mCurrentPushToTalkObject = null;
                        String text = mPlatformManager.getString(R.string.private_call_failed);
                        if (mPlatformManager.getDebugEnabled()) {
                            text += ": phoneCall.pushToTalk(true) returned null; phoneCall="+phoneCall;
                        }
                        setPushToTalkState(PushToTalkState.Error, text);
                    }
                } else {
                    WtcLog.warn(TAG, "onPhoneCallConnected: mIsPressed == false; not calling mPrivateCall.pushToTalk(true)");
                    mPlatformManager.soundPlayCallConnectedAndVibrate(null); // Make sure they always hear the connected tone and vibration
                }
            } else {
                final String callerId = phoneCall.getRemoteNumber();
                final WtcpAddressBookInfo addressBookInfo = mSessionManager.getAddressBookInfo(callerId);
                if (addressBookInfo != null) {
                    // An unknown caller clears the selected endpoint, so
                    // getIsReadyToPttInPrivateCall then depends on the call being connected.
                    mSelectedEndpoint = new WaveEndpointModel(addressBookInfo);
                } else {
                    mSelectedEndpoint = null;
                }
                if (mPreferences.getAnnounceIncomingPrivateCallEnabled()) {
                    mPlatformManager.soundPlayCallConnectedAndVibrate(null);
                }
            }
        }
        WtcLog.debug(TAG, "-onPhoneCallConnected(...)");
    }

    /**
     * Shared entry for private-call talk replies. Only an on reply with an OK code counts as a
     * grant; a failed on, or any off reply, goes to the stop path.
     */
    protected void onPhoneCallPushToTalk(final WaveSessionEvent.WaveSessionEventPhoneCallPushToTalk sessionEvent, final boolean on) {
        WtcLog.debug(TAG, "+onPhoneCallPushToTalk(..., on="+on+")");
        final WtcClientPhoneCall phoneCall = sessionEvent.mPhoneCall;
        WtcLog.debug(TAG, "onPhoneCallPushToTalk: phoneCall="+phoneCall);
        if (!phoneCall.equals(mPushToTalkEndpoint.mPrivateCall)) {
            WtcLog.warn(TAG, "onPhoneCallPushToTalk: mPushToTalkEndpoint.mPrivateCall != phoneCall; ignoring");
        } else {
            final WtcpErrorCode errorCode = sessionEvent.mErrorCode;
            boolean ok = errorCode.isOK();
            if (ok) {
                WtcLog.debug(TAG, "onPhoneCallPushToTalk: errorCode="+errorCode);
            } else {
                WtcLog.warn(TAG, "onPhoneCallPushToTalk: errorCode="+errorCode);
            }
            if (on && ok) {
                onPhoneCallPushToTalkStarted(sessionEvent);
            } else {
                onPhoneCallPushToTalkStopped(sessionEvent);
            }
        }
        WtcLog.debug(TAG, "-onPhoneCallPushToTalk(..., on="+on+")");
    }

    /**
     * The held endpoint holder is passed, so the success chain later acts on mPushToTalkEndpoint.
     */
    protected void onPhoneCallPushToTalkStarted(final WaveSessionEvent.WaveSessionEventPhoneCallPushToTalk sessionEvent) {
        WtcLog.debug(TAG, "+onPhoneCallPushToTalkStarted(...)");
        final boolean unsolicited = sessionEvent.isUnsolicited();
        WtcLog.debug(TAG, "onPhoneCallPushToTalkStarted: unsolicited="+unsolicited);
        final int transactionId = sessionEvent.mTransactionId;
        WtcLog.debug(TAG, "onPhoneCallPushToTalkStarted: transactionId="+transactionId);
        onPushToTalkSuccess(unsolicited, mPushToTalkEndpoint);
        WtcLog.debug(TAG, "-onPhoneCallPushToTalkStarted(...)");
    }

    protected void onPhoneCallPushToTalkStopped(final WaveSessionEvent.WaveSessionEventPhoneCallPushToTalk sessionEvent) {
        WtcLog.debug(TAG, "+onPhoneCallPushToTalkStopped(...)");
        final boolean unsolicited = sessionEvent.isUnsolicited();
        final int transactionId = sessionEvent.mTransactionId;
        WtcLog.debug(TAG, "onPhoneCallPushToTalkStopped: transactionId="+transactionId);
        final WtcpErrorCode errorCode = sessionEvent.mErrorCode;
        // Dropped when nothing is outstanding, in the same way as onChannelTalkStopped.
        if (!getIsPushToTalkOff()) {
            onPushToTalkStopped(unsolicited, errorCode, mPushToTalkState, mPushToTalkEndpoint);
        }
        WtcLog.debug(TAG, "-onPhoneCallPushToTalkStopped(...)");
    }

    @SuppressWarnings("UnusedParameters")
    protected void onPhoneCallOffer(final WaveSessionEvent.WaveSessionEventPhoneCallOffer sessionEvent) {
        WtcLog.debug(TAG, "+onPhoneCallOffer(...)");
        final WtcClientPhoneCall phoneCall = sessionEvent.mPhoneCall;
        WtcLog.debug(TAG, "onPhoneCallOffer: phoneCall="+phoneCall);
        Integer transactionId;
        if (mPushToTalkEndpoint.mPrivateCall == null) {
            transactionId = phoneCall.answer();
            WtcLog.info(TAG, "onPhoneCallOffer: phoneCall.answer(); transactionId="+transactionId);
            if (transactionId == null) {
                WtcLog.warn(TAG, "onPhoneCallOffer: phoneCall.answer() failed; ignoring");
            } else {
                mPushToTalkEndpoint.mPrivateCall = phoneCall;
            }
        } else {
            // We are already in a call
            transactionId = phoneCall.hangup();
            WtcLog.info(TAG, "onPhoneCallOffer: phoneCall.hangup(); transactionId="+transactionId);
            if (transactionId == null) {
                WtcLog.warn(TAG, "onPhoneCallOffer: phoneCall.hangup() failed; ignoring");
            }
        }
        WtcLog.debug(TAG, "onPhoneCallOffer: transactionId="+transactionId);
        WtcLog.debug(TAG, "-onPhoneCallOffer(...)");
    }

    /**
     * Only the held call is handled. The stop chain runs with an OK code and Normal, whether or
     * not anything is outstanding. The hangup tone plays if either direction had connected, and
     * its completion posts MSG_SOUND_HANGUP_COMPLETED. The call and its flags are cleared only
     * after this, because the unsolicited branch and the tone check read them. The endpoint is
     * then restored from preferences.
     */
    protected void onPhoneCallHangup(final WaveSessionEvent.WaveSessionEventPhoneCallHangup sessionEvent) {
        WtcLog.debug(TAG, "+onPhoneCallHangup(...)");
        final boolean unsolicited = sessionEvent.isUnsolicited();
        final int transactionId = sessionEvent.mTransactionId;
        WtcLog.debug(TAG, "onPhoneCallHangup: transactionId="+transactionId);
        final WtcpErrorCode errorCode = WtcpErrorCode.OK;
        final WtcClientPhoneCall phoneCall = sessionEvent.mPhoneCall;
        WtcLog.debug(TAG, "onPhoneCallHangup: phoneCall="+phoneCall);
        if (!phoneCall.equals(mPushToTalkEndpoint.mPrivateCall)) {
            WtcLog.warn(TAG, "onPhoneCallHangup: mPushToTalkEndpoint.mPrivateCall != phoneCall; possibly rejected; ignoring");
        } else {
            onPushToTalkStopped(unsolicited, errorCode, PushToTalkState.Normal, mPushToTalkEndpoint);
            if (mPushToTalkEndpoint.mWasCallOfferConnected || mPushToTalkEndpoint.mIsCallMakeConnected) {
                mPlatformManager.soundPlayCallHangupAndVibrate(new WaveSoundPool.OnSoundCompleteListener() {
                    @Override
                    public void onSoundComplete() {
                        mHandler.sendEmptyMessage(MSG_SOUND_HANGUP_COMPLETED);
                    }
                });
            }
            mPushToTalkEndpoint.mPrivateCall = null;
            mPushToTalkEndpoint.mIsCallMakeConnected = false;
            mPushToTalkEndpoint.mWasCallOfferConnected = false;
            mSelectedEndpoint = mPreferences.getSelectedEndpoint();
        }
        WtcLog.debug(TAG, "-onPhoneCallHangup(...)");
    }

}// public class PushToTalkManager
