/*
 * Event objects, each with a subclass for one kind of session, channel, phone line, phone call,
 * address book or ping outcome. The base holds the client, op type and transaction id in final
 * fields, and each subclass adds its own payload as final public fields. Every subclass with a
 * payload overrides fields(), and subclasses of subclasses prepend super.fields(). toString()
 * therefore prints one uniform line for logging, with fields running from base to leaf.
 */
package com.telraren.wave.thinclient.session;

import com.telraren.wave.thinclient.WtcClient;
import com.telraren.wave.thinclient.WtcClientChannel;
import com.telraren.wave.thinclient.WtcClientPhoneCall;
import com.telraren.wave.thinclient.WtcClientPhoneLine;
import com.telraren.wave.thinclient.WtcConnectionStatistics;
import com.telraren.wave.thinclient.net.WtcInetSocketAddressPlatform;
import com.telraren.wave.thinclient.protocol.WtcpConstants;
import com.telraren.wave.thinclient.protocol.types.WtcpAddressBookInfoList;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelActivity;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelInfoList;
import com.telraren.wave.thinclient.protocol.types.WtcpErrorCode;
import com.telraren.wave.thinclient.protocol.types.WtcpKeyValueList;
import com.telraren.wave.thinclient.protocol.types.WtcpProfileInfoList;
import com.telraren.wave.thinclient.protocol.types.WtcpStringList;
import com.telraren.wave.thinclient.util.WtcInt16;
import com.telraren.wave.thinclient.util.WtcString;
import com.telraren.wave.thinclient.util.WtcVersionString;

/**
 * What WaveSessionManagerClientListener posts as msg.obj. The second constructor argument is the
 * control header's op type.
 */
public class WaveSessionEvent {
    /**
     * The client whose activity produced the event.
     */
    public final WtcClient mClient;
    /**
     * Raw op type from the control header; -1 for a disconnect, which has no header.
     */
    public final int mOpType;
    /**
     * Transaction id from the control header; -1 for a disconnect.
     */
    public final int mTransactionId;

    public WaveSessionEvent(WtcClient client, int opType, int transactionId) {
        mClient = client;
        mOpType = opType;
        mTransactionId = transactionId;
    }

    /**
     * Op type 3 is unsolicited (see WtcpControlHeader.isUnsolicited()).
     */
    public boolean isUnsolicited() { return mOpType == WtcpConstants.WtcpOpType.Unsolicited; }

    /**
     * The fields after opType and transactionId, each starting with ", ".
     */
    protected String fields() { return ""; }

    @Override
    public String toString() {
        // Example: a WaveSessionEventPing with op type 3, transaction id 7 and ping id 12 prints
        // WaveSessionEventPing{opType=3, transactionId=7, pingId=12}. A subclass with no override
        // prints only the first two fields.
        return getClass().getSimpleName() + "{opType=" + mOpType + ", transactionId=" + mTransactionId + fields() + '}';
    }

    //
    // Session
    //

    public static class WaveSessionEventDisconnected extends WaveSessionEvent {
        public final WtcInetSocketAddressPlatform mProxyAddress;
        /**
         * Null when the connection ended without an exception; WaveSessionErrorHandler then
         * reports a remote connection close.
         */
        public final Exception mException;
        public final WtcConnectionStatistics mConnectionStatistics;

        public WaveSessionEventDisconnected(WtcClient client, WtcInetSocketAddressPlatform proxyAddress, Exception ex,
                                            WtcConnectionStatistics connectionStatistics) {
            // Passes -1 for both ids because a disconnect has no message header; isUnsolicited()
            // is therefore false for it.
            super(client, -1, -1);
            mProxyAddress = proxyAddress;
            mException = ex;
            mConnectionStatistics = connectionStatistics;
        }

        @Override
        protected String fields() {
            return ", proxyAddress=" + WtcString.quote(mProxyAddress) + ", ex=" + mException + ", stats=" + mConnectionStatistics;
        }
    }

    public static class WaveSessionEventSessionOpen extends WaveSessionEvent {
        /**
         * Proxy version as given to the constructor, printed as version= in the log line.
         */
        public final WtcVersionString mProxyVersionString;

        public WaveSessionEventSessionOpen(WtcClient client, int opType, int transactionId, WtcVersionString version) {
            super(client, opType, transactionId);
            mProxyVersionString = version;
        }

        @Override
        protected String fields() { return ", version=" + mProxyVersionString; }
    }

    public static class WaveSessionEventSessionClose extends WaveSessionEvent {
        /**
         * Kept for logging; WaveSessionErrorHandler picks its text from isUnsolicited(), not from
         * this code.
         */
        public final WtcpErrorCode mErrorCode;

        public WaveSessionEventSessionClose(WtcClient client, int opType, int transactionId, WtcpErrorCode errorCode) {
            super(client, opType, transactionId);
            mErrorCode = errorCode;
        }

        @Override
        protected String fields() { return ", errorCode=" + mErrorCode; }
    }

    /**
     * mProfilesSorted stays in the server's order, since mProfileIndex indexes into it.
     */
    public static class WaveSessionEventProfileListReceived extends WaveSessionEvent {
        /**
         * A Java byte, so it is signed: stored values range from -128 to 127.
         */
        public final byte mProfileIndex;
        /**
         * Stored exactly as passed; this class does no sorting.
         */
        public final WtcpProfileInfoList mProfilesSorted;

        public WaveSessionEventProfileListReceived(WtcClient client, int opType, int transactionId,
                                                   byte profileIndex, WtcpProfileInfoList profileInfoList) {
            super(client, opType, transactionId);
            mProfileIndex = profileIndex;
            mProfilesSorted = profileInfoList;
        }

        @Override
        protected String fields() { return ", profileIndex=" + mProfileIndex + ", profiles=" + mProfilesSorted; }
    }

    /**
     * Adds the chosen profile's channels and phone lines to the profile-list fields. toString
     * prints the profile index and list first, then channels and phone lines.
     */
    public static class WaveSessionEventProfileSelected extends WaveSessionEventProfileListReceived {
        public final WtcpChannelInfoList mChannels;
        public final WtcpStringList mPhoneLines;

        public WaveSessionEventProfileSelected(WtcClient client, int opType, int transactionId,
                                               byte profileIndex, WtcpProfileInfoList profileInfoList,
                                               WtcpChannelInfoList channelInfoList, WtcpStringList phoneLineList) {
            super(client, opType, transactionId, profileIndex, profileInfoList);
            mChannels = channelInfoList;
            mPhoneLines = phoneLineList;
        }

        @Override
        protected String fields() { return super.fields() + ", channels=" + mChannels + ", phoneLines=" + mPhoneLines; }
    }

    /**
     * No fields beyond the profile list. WaveSessionErrorHandler always stops the session for this
     * event.
     */
    public static class WaveSessionEventNoChannelsAndNoPhoneLinesError extends WaveSessionEventProfileListReceived {
        public WaveSessionEventNoChannelsAndNoPhoneLinesError(WtcClient client, int opType, int transactionId,
                                                              byte profileIndex, WtcpProfileInfoList profileInfoList) {
            super(client, opType, transactionId, profileIndex, profileInfoList);
        }
    }

    /**
     * The error handler reads mProfiles only when the code is CODE_INVALID_PROFILE. A non-empty
     * list then means reconnect without stopping; a null or empty one means stop.
     */
    public static class WaveSessionEventSetCredentialsError extends WaveSessionEvent {
        public final WtcpErrorCode mErrorCode;
        public final WtcpProfileInfoList mProfiles;

        public WaveSessionEventSetCredentialsError(WtcClient client, int opType, int transactionId,
                                                   WtcpErrorCode errorCode, WtcpProfileInfoList profiles) {
            super(client, opType, transactionId);
            mErrorCode = errorCode;
            mProfiles = profiles;
        }

        @Override
        protected String fields() { return ", errorCode=" + mErrorCode + ", profiles=" + mProfiles; }
    }

    /**
     * No payload; it reaches the error handler's fallback branch, which gives the plain
     * unexpected-error text.
     */
    public static class WaveSessionEventNoChannelSelectedError extends WaveSessionEvent {
        public WaveSessionEventNoChannelSelectedError(WtcClient client, int opType, int transactionId) {
            super(client, opType, transactionId);
        }
    }

    public static class WaveSessionEventConfigChange extends WaveSessionEvent {
        public final boolean mReconnect;
        /**
         * Holds the constructor's configChange argument as given.
         */
        public final int mChangeType;
        public final int mChannelId;
        public final String mProfileName;
        public final WtcpStringList mPhoneLines;

        public WaveSessionEventConfigChange(WtcClient client, int opType, int transactionId, boolean reconnect,
                                            int configChange, int channelId, String profileName, WtcpStringList phoneLineList) {
            super(client, opType, transactionId);
            mReconnect = reconnect;
            mChangeType = configChange;
            mChannelId = channelId;
            mProfileName = profileName;
            mPhoneLines = phoneLineList;
        }

        @Override
        protected String fields() {
            // The profile name goes through WtcString.quote, while the boolean and ints are
            // printed bare.
            return ", reconnect=" + mReconnect + ", changeType=" + mChangeType + ", channelId=" + mChannelId +
                   ", profileName=" + WtcString.quote(mProfileName) + ", phoneLines=" + mPhoneLines;
        }
    }

    //
    // Channels
    //

    public static class WaveSessionEventChannel extends WaveSessionEvent {
        /**
         * The client-side channel the event concerns; every subclass below prints it first.
         */
        public final WtcClientChannel mChannel;

        public WaveSessionEventChannel(WtcClient client, int opType, int transactionId, WtcClientChannel channel) {
            super(client, opType, transactionId);
            mChannel = channel;
        }

        @Override
        protected String fields() { return ", channel=" + mChannel; }
    }

    /**
     * Adds the channel's key/value properties, printed after the channel.
     */
    public static class WaveSessionEventChannelProperties extends WaveSessionEventChannel {
        public final WtcpKeyValueList mChannelProperties;

        public WaveSessionEventChannelProperties(WtcClient client, int opType, int transactionId,
                                                 WtcClientChannel channel, WtcpKeyValueList channelProperties) {
            super(client, opType, transactionId, channel);
            mChannelProperties = channelProperties;
        }

        @Override
        protected String fields() { return super.fields() + ", properties=" + mChannelProperties; }
    }

    /**
     * This and the next four channel classes add no fields. Activation, deactivation, mute on,
     * mute off and talk start are told apart only by the class, and toString prints just the
     * channel.
     */
    public static class WaveSessionEventChannelActivated extends WaveSessionEventChannel {
        public WaveSessionEventChannelActivated(WtcClient client, int opType, int transactionId, WtcClientChannel channel) {
            super(client, opType, transactionId, channel);
        }
    }

    public static class WaveSessionEventChannelDeactivated extends WaveSessionEventChannel {
        public WaveSessionEventChannelDeactivated(WtcClient client, int opType, int transactionId, WtcClientChannel channel) {
            super(client, opType, transactionId, channel);
        }
    }

    public static class WaveSessionEventChannelMuteOn extends WaveSessionEventChannel {
        public WaveSessionEventChannelMuteOn(WtcClient client, int opType, int transactionId, WtcClientChannel channel) {
            super(client, opType, transactionId, channel);
        }
    }

    public static class WaveSessionEventChannelMuteOff extends WaveSessionEventChannel {
        public WaveSessionEventChannelMuteOff(WtcClient client, int opType, int transactionId, WtcClientChannel channel) {
            super(client, opType, transactionId, channel);
        }
    }

    public static class WaveSessionEventChannelTalkStarted extends WaveSessionEventChannel {
        public WaveSessionEventChannelTalkStarted(WtcClient client, int opType, int transactionId, WtcClientChannel channel) {
            super(client, opType, transactionId, channel);
        }
    }

    /**
     * Unlike talk start, this carries an error code, printed after the channel.
     */
    public static class WaveSessionEventChannelTalkStopped extends WaveSessionEventChannel {
        public final WtcpErrorCode mErrorCode;

        public WaveSessionEventChannelTalkStopped(WtcClient client, int opType, int transactionId,
                                                  WtcClientChannel channel, WtcpErrorCode errorCode) {
            super(client, opType, transactionId, channel);
            mErrorCode = errorCode;
        }

        @Override
        protected String fields() { return super.fields() + ", errorCode=" + mErrorCode; }
    }

    /**
     * Adds a channel activity record, printed after the channel.
     */
    public static class WaveSessionEventChannelActivity extends WaveSessionEventChannel {
        public final WtcpChannelActivity mChannelActivity;

        public WaveSessionEventChannelActivity(WtcClient client, int opType, int transactionId,
                                               WtcClientChannel channel, WtcpChannelActivity channelActivity) {
            super(client, opType, transactionId, channel);
            mChannelActivity = channelActivity;
        }

        @Override
        protected String fields() { return super.fields() + ", channelActivity=" + mChannelActivity; }
    }

    //
    // Phone lines
    //

    public static class WaveSessionEventPhoneLine extends WaveSessionEvent {
        /**
         * The phone line the event concerns.
         */
        public final WtcClientPhoneLine mPhoneLine;
        /**
         * Null for WaveSessionEventPhoneLineActivated, which passes no code.
         */
        public final WtcpErrorCode mErrorCode;

        public WaveSessionEventPhoneLine(WtcClient client, int opType, int transactionId,
                                         WtcClientPhoneLine phoneLine, WtcpErrorCode errorCode) {
            super(client, opType, transactionId);
            mPhoneLine = phoneLine;
            mErrorCode = errorCode;
        }

        @Override
        protected String fields() { return ", phoneLine=" + mPhoneLine + ", errorCode=" + mErrorCode; }
    }

    /**
     * Keeps the base's phone line and error code with no additions.
     */
    public static class WaveSessionEventPhoneLineActivating extends WaveSessionEventPhoneLine {
        public WaveSessionEventPhoneLineActivating(WtcClient client, int opType, int transactionId,
                                                   WtcClientPhoneLine phoneLine, WtcpErrorCode errorCode) {
            super(client, opType, transactionId, phoneLine, errorCode);
        }
    }

    public static class WaveSessionEventPhoneLineActivated extends WaveSessionEventPhoneLine {
        public WaveSessionEventPhoneLineActivated(WtcClient client, int opType, int transactionId, WtcClientPhoneLine phoneLine) {
            // Activation passes no error code, so fields() prints errorCode=null for it.
            super(client, opType, transactionId, phoneLine, null);
        }
    }

    public static class WaveSessionEventPhoneLineDeactivated extends WaveSessionEventPhoneLine {
        public WaveSessionEventPhoneLineDeactivated(WtcClient client, int opType, int transactionId,
                                                    WtcClientPhoneLine phoneLine, WtcpErrorCode errorCode) {
            super(client, opType, transactionId, phoneLine, errorCode);
        }
    }

    //
    // Phone calls
    //

    public static class WaveSessionEventPhoneCallMakeError extends WaveSessionEventPhoneLine {
        /**
         * Reuses the phone-line event, so the failing line and error code print first, followed by
         * the call type and remote party.
         */
        public final byte mCallType;
        public final String mRemoteNumber;
        public final String mRemoteName;

        public WaveSessionEventPhoneCallMakeError(WtcClient client, int opType, int transactionId, byte callType,
                                                  WtcClientPhoneLine phoneLine, String remoteEndpointLink, String displayName,
                                                  WtcpErrorCode errorCode) {
            super(client, opType, transactionId, phoneLine, errorCode);
            mCallType = callType;
            // The constructor's remoteEndpointLink is stored under this name, and displayName is
            // stored as mRemoteName.
            mRemoteNumber = remoteEndpointLink;
            mRemoteName = displayName;
        }

        @Override
        protected String fields() {
            return super.fields() + ", callType=" + mCallType +
                   ", remoteNumber=" + WtcString.quote(mRemoteNumber) + ", remoteName=" + WtcString.quote(mRemoteName);
        }
    }

    public static class WaveSessionEventPhoneCall extends WaveSessionEvent {
        /**
         * The client-side call the event concerns.
         */
        public final WtcClientPhoneCall mPhoneCall;

        public WaveSessionEventPhoneCall(WtcClient client, int opType, int transactionId, WtcClientPhoneCall phoneCall) {
            super(client, opType, transactionId);
            mPhoneCall = phoneCall;
        }

        @Override
        protected String fields() { return ", phoneCall=" + mPhoneCall; }
    }

    /**
     * Make, connected, offer and hangup add no fields; only the class tells them apart.
     */
    public static class WaveSessionEventPhoneCallMake extends WaveSessionEventPhoneCall {
        public WaveSessionEventPhoneCallMake(WtcClient client, int opType, int transactionId, WtcClientPhoneCall phoneCall) {
            super(client, opType, transactionId, phoneCall);
        }
    }

    public static class WaveSessionEventPhoneCallConnected extends WaveSessionEventPhoneCall {
        public WaveSessionEventPhoneCallConnected(WtcClient client, int opType, int transactionId, WtcClientPhoneCall phoneCall) {
            super(client, opType, transactionId, phoneCall);
        }
    }

    public static class WaveSessionEventPhoneCallOffer extends WaveSessionEventPhoneCall {
        public WaveSessionEventPhoneCallOffer(WtcClient client, int opType, int transactionId, WtcClientPhoneCall phoneCall) {
            super(client, opType, transactionId, phoneCall);
        }
    }

    public static class WaveSessionEventPhoneCallHangup extends WaveSessionEventPhoneCall {
        public WaveSessionEventPhoneCallHangup(WtcClient client, int opType, int transactionId, WtcClientPhoneCall phoneCall) {
            super(client, opType, transactionId, phoneCall);
        }
    }

    /**
     * The only call event with an error code, printed after the call.
     */
    public static class WaveSessionEventPhoneCallPushToTalk extends WaveSessionEventPhoneCall {
        public final WtcpErrorCode mErrorCode;

        public WaveSessionEventPhoneCallPushToTalk(WtcClient client, int opType, int transactionId,
                                                   WtcClientPhoneCall phoneCall, WtcpErrorCode errorCode) {
            super(client, opType, transactionId, phoneCall);
            mErrorCode = errorCode;
        }

        @Override
        protected String fields() { return super.fields() + ", errorCode=" + mErrorCode; }
    }

    //
    // Address book and ping
    //

    public static class WaveSessionEventAddressBook extends WaveSessionEvent {
        public final WtcInt16 mVersion;
        public final WtcpErrorCode mErrorCode;
        /**
         * Must be non-null, since fields() calls size() on it.
         */
        public final WtcpAddressBookInfoList mAddressBookInfoList;

        public WaveSessionEventAddressBook(WtcClient client, int opType, int transactionId, WtcInt16 version,
                                           WtcpErrorCode errorCode, WtcpAddressBookInfoList addressBookInfoList) {
            super(client, opType, transactionId);
            mVersion = version;
            mErrorCode = errorCode;
            mAddressBookInfoList = addressBookInfoList;
        }

        @Override
        protected String fields() {
            // Logs only the number of address book entries, not their contents.
            return ", version=" + mVersion + ", errorCode=" + mErrorCode + ", addressBookInfoList(" + mAddressBookInfoList.size() + ")=...";
        }
    }

    public static class WaveSessionEventPing extends WaveSessionEvent {
        /**
         * A Java short, so the printed id is signed.
         */
        public final short mPingId;

        public WaveSessionEventPing(WtcClient client, int opType, int transactionId, short pingId) {
            super(client, opType, transactionId);
            mPingId = pingId;
        }

        @Override
        protected String fields() { return ", pingId=" + mPingId; }
    }

    public static class WaveSessionEventPingRequestRxTimeout extends WaveSessionEvent {
        /**
         * Given in milliseconds, together with mElapsedMs.
         */
        public final long mPingIntervalMs;
        public final long mElapsedMs;
        /**
         * The ping id stored from pingRequestTxId, printed last.
         */
        public final short mPingRequestTxId;

        public WaveSessionEventPingRequestRxTimeout(WtcClient client, int opType, int transactionId,
                                                    long pingIntervalMs, long elapsedTimeMs, short pingRequestTxId) {
            super(client, opType, transactionId);
            mPingIntervalMs = pingIntervalMs;
            mElapsedMs = elapsedTimeMs;
            mPingRequestTxId = pingRequestTxId;
        }

        @Override
        protected String fields() {
            return ", pingIntervalMs=" + mPingIntervalMs + ", elapsedMs=" + mElapsedMs + ", pingRequestTxId=" + mPingRequestTxId;
        }
    }
}
