/*
 * Turns callbacks from a WtcClient stack and from a media speaker into messages on an Android
 * Handler. Each client callback first logs its arguments. It then compares the client it was given
 * with the one held in mClient: a mismatch ends the call, and otherwise the arguments are wrapped
 * in a WaveSessionEvent subtype and passed with a message code through sendMessageToHandler to
 * WaveSessionManager.sendMessage. close() clears both held references, so from then on
 * client-tagged callbacks fail the comparison and post nothing. The two speaker callbacks carry no
 * client and skip the comparison.
 */
package com.telraren.wave.thinclient.session;

import android.os.Handler;

import com.telraren.wave.thinclient.WtcClient;
import com.telraren.wave.thinclient.WtcClientChannel;
import com.telraren.wave.thinclient.WtcClientListener;
import com.telraren.wave.thinclient.WtcClientPhoneCall;
import com.telraren.wave.thinclient.WtcClientPhoneLine;
import com.telraren.wave.thinclient.WtcConnectionStatistics;
import com.telraren.wave.thinclient.WtcProxyInfo;
import com.telraren.wave.thinclient.WtcStackException;
import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.media.WtcMediaDeviceSpeaker;
import com.telraren.wave.thinclient.net.WtcInetSocketAddressPlatform;
import com.telraren.wave.thinclient.net.WtcUri;
import com.telraren.wave.thinclient.protocol.WtcpConstants;
import com.telraren.wave.thinclient.protocol.headers.WtcpMediaHeader;
import com.telraren.wave.thinclient.protocol.types.WtcpAddressBookInfoList;
import com.telraren.wave.thinclient.protocol.types.WtcpCallAnswer;
import com.telraren.wave.thinclient.protocol.types.WtcpCallDtmf;
import com.telraren.wave.thinclient.protocol.types.WtcpCallHangup;
import com.telraren.wave.thinclient.protocol.types.WtcpCallInfo;
import com.telraren.wave.thinclient.protocol.types.WtcpCallOffer;
import com.telraren.wave.thinclient.protocol.types.WtcpCallProgress;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelActivity;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelInfoList;
import com.telraren.wave.thinclient.protocol.types.WtcpEndpointInfoList;
import com.telraren.wave.thinclient.protocol.types.WtcpEndpointProperties;
import com.telraren.wave.thinclient.protocol.types.WtcpErrorCode;
import com.telraren.wave.thinclient.protocol.types.WtcpKeyValueList;
import com.telraren.wave.thinclient.protocol.types.WtcpProfileInfoList;
import com.telraren.wave.thinclient.protocol.types.WtcpStringList;
import com.telraren.wave.thinclient.util.WtcInt16;
import com.telraren.wave.thinclient.util.WtcInt32;
import com.telraren.wave.thinclient.util.WtcString;
import com.telraren.wave.thinclient.util.WtcVersionString;

/**
 * Bridges stack callbacks onto an Android Handler. Each callback that matters becomes a
 * WaveSessionEvent posted under a WaveSessionManager.Messages code, and the rest are logged and
 * dropped. Some codes are shared: CLIENT_DISCONNECTED covers disconnect, session close,
 * set-credentials error and the no-channels case; PHONE_CALL_PUSH_TO_TALK covers push-to-talk on
 * and off; PING covers ping and ping timeout. The handler has to
 * use the type of obj, or arg1 for push-to-talk, to tell those apart.
 */
public class WaveSessionManagerClientListener extends WtcClientListener implements WtcMediaDeviceSpeaker.IWtcMediaSpeakerStateListener {
    /**
     * Log tag built from this class and shared by every log line in the listener, so all of its
     * output can be filtered under one tag.
     */
    private static final String TAG = WtcLog.TAG(WaveSessionManagerClientListener.class);

    /**
     * The only client whose events are forwarded. Every client callback calls equals on its
     * argument with this field, so events from any other client instance are logged and dropped.
     * Set once in the constructor and cleared by close().
     */
    private WtcClient mClient;
    /**
     * Destination of every posted message. It is read only inside sendMessageToHandler, so each
     * event picks up whatever value the field holds at the moment it is posted.
     */
    private Handler mHandler;

    /**
     * Both arguments are required. A null for either throws IllegalArgumentException before any
     * field is assigned, so a constructed listener always starts with a non-null client and
     * handler.
     */
    public WaveSessionManagerClientListener(WtcClient client, Handler handler) {
        if (client == null) {
            throw new IllegalArgumentException("client cannot be null");
        }

        if (handler == null) {
            throw new IllegalArgumentException("handler cannot be null");
        }

        mClient = client;
        mHandler = handler;
    }

    /**
     * Detaches the listener. Afterwards mClient is null, and by the equals contract
     * client.equals(null) is false, so every callback with the current-client check logs its entry
     * and warning and then returns without posting.
     */
    public void close() {
        WtcLog.info(TAG, "+close()");

        // Clearing mClient is what silences the client callbacks. Clearing mHandler drops this
        // object's reference to the handler. No other state is held here, so nothing else needs
        // releasing.
        mClient = null;
        mHandler = null;

        WtcLog.info(TAG, "-close()");
    }

    /**
     * The single point where events leave this class: every forwarded event, client or speaker,
     * passes through here. arg1 and arg2 are 0 at every call site except push-to-talk on, which
     * passes 1 in arg1.
     */
    private void sendMessageToHandler(int what, int arg1, int arg2, Object obj) {
        WaveSessionManager.sendMessage(mHandler, what, arg1, arg2, obj);
    }

    /**
     * The log level follows the cause. No exception, or a session-close exception whose error code
     * is null or not an error, logs at info. Any other exception, or a session-close error code
     * that is an error, logs at warn. The event is posted under CLIENT_DISCONNECTED.
     */
    @Override
    protected void onDisconnected(
            WtcClient client, WtcInetSocketAddressPlatform proxyAddress, Exception ex, WtcConnectionStatistics connectionStatistics)
    {
        // Starts false so that the exit log in finally uses info when ex is null. It is declared
        // outside try because the finally block reads it, and the entry and exit lines stay at the
        // same level.
        boolean logAsError = false;
        // Built once for the entry log. The exit line in finally prints only the short form
        // "-onDisconnected(...)".
        String signature = "onDisconnected(...," +
                " " + WtcString.quote(proxyAddress) +
                ", " + ex +
                ", " + connectionStatistics +
                ")";

        try {
            if (ex != null) {
                if (ex instanceof WtcStackException.WtcStackSessionCloseException) {
                    WtcStackException.WtcStackSessionCloseException sessionCloseException =
                            (WtcStackException.WtcStackSessionCloseException) ex;
                    WtcpErrorCode errorCode = sessionCloseException.errorCode;

                    // The null check runs first, so isError() is never called on a missing code. A
                    // session-close exception with no code therefore counts as a normal close and
                    // logs at info.
                    logAsError = (errorCode != null) && errorCode.isError();
                } else {
                    logAsError = true;
                }
            }

            if (logAsError) {
                WtcLog.warn(TAG, "+" + signature);
            } else {
                WtcLog.info(TAG, "+" + signature);
            }

            // This return still runs the finally block, so a disconnect from a stale client logs
            // both entry and exit, plus the warning, at the level chosen above.
            if (!client.equals(mClient)) {
                WtcLog.warn(TAG, "Got event for non-current client");
                return;
            }

            // The event keeps the proxy address, the exception and the connection statistics. This
            // lets the handler read the cause and the counters from obj, not only the fact that a
            // disconnect happened.
            WaveSessionEvent.WaveSessionEventDisconnected obj =
                    new WaveSessionEvent.WaveSessionEventDisconnected(client, proxyAddress, ex, connectionStatistics);
            sendMessageToHandler(WaveSessionManager.Messages.CLIENT_DISCONNECTED, 0, 0, obj);
        } finally {
            if (logAsError) {
                WtcLog.warn(TAG, "-onDisconnected(...)");
            } else {
                WtcLog.info(TAG, "-onDisconnected(...)");
            }
        }
    }

    // onProxyLocating

    /**
     * Callback to indicate the stack is locating a suitable Wave-Proxy to connect to based upon the specified address "uri"
     *
     * @param uri Address to locate
     */
    @Override
    protected void onProxyLocating(WtcClient client, WtcUri uri) {
        // Logging happens before the current-client check, so stale events still show up in the
        // log. In this callback the check only decides whether a warning is also written, since
        // nothing is posted either way.
        WtcLog.info(TAG, "onProxyLocating(..., " + uri + ")");

        if (!client.equals(mClient)) {
            WtcLog.warn(TAG, "Got event for non-current client; ignoring");
            return;
        }

        // NOTE: Intentionally ignored; don't care
    }

    // onProxyLocated

    /**
     * Callback to provide the proxyInfo's found for the address being located
     */
    @Override
    protected void onProxyLocated(WtcClient client, WtcProxyInfo[] proxyInfo) {
        // WtcProxyInfo.toString formats the whole array for the log line. The located proxies are
        // not stored or forwarded, so the handler gets no message at this stage.
        WtcLog.info(TAG, "onProxyLocated(..., " + WtcProxyInfo.toString(proxyInfo) + ")");

        if (!client.equals(mClient)) {
            WtcLog.warn(TAG, "Got event for non-current client; ignoring");
            return;
        }

        // NOTE: Intentionally ignored; don't care
    }

    // onProxyConnecting

    /**
     * Callback to indicate the stack is currently connecting to a WAVE proxy.
     *
     * @param addressProxy The address of the WAVE proxy being connected to
     */
    @Override
    protected void onProxyConnecting(WtcClient client, WtcInetSocketAddressPlatform addressProxy) {
        // The proxy address is passed through WtcString.quote only for the log. Connection
        // attempts produce no handler message.
        WtcLog.info(TAG, "onProxyConnecting(..., " + WtcString.quote(addressProxy) + ")");

        if (!client.equals(mClient)) {
            WtcLog.warn(TAG, "Got event for non-current client; ignoring");
            return;
        }

        // NOTE: Intentionally ignored; don't care
    }

    // onProxyConnected

    /**
     * Callback to indicate the stack is currently connected to a WAVE proxy.
     *
     * @param addressProxy The address of the WAVE proxy being connected to
     */
    @Override
    protected void onProxyConnected(WtcClient client, WtcProxyInfo proxyInfo, WtcInetSocketAddressPlatform addressProxy) {
        // Neither proxyInfo nor the address reaches the handler. After the log and the client
        // check, the method returns with nothing posted.
        WtcLog.info(TAG, "onProxyConnected(..., " + proxyInfo + ", " + WtcString.quote(addressProxy) + ")");

        if (!client.equals(mClient)) {
            WtcLog.warn(TAG, "Got event for non-current client; ignoring");
            return;
        }

        // NOTE: Intentionally ignored; don't care
    }

    // onProxySecuring

    @Override
    protected void onProxySecuring(WtcClient client, int kexSize) {
        // kexSize appears only in this log line. Securing the connection produces no handler
        // message, whether or not the client is current.
        WtcLog.info(TAG, "onProxySecuring(..., " + kexSize + ")");

        if (!client.equals(mClient)) {
            WtcLog.warn(TAG, "Got event for non-current client; ignoring");
            return;
        }

        // NOTE: Intentionally ignored; don't care
    }

    // onProxySecured

    @Override
    protected void onProxySecured(WtcClient client, int kexSize) {
        // As in onProxySecuring, the key-exchange size is logged and then dropped once the client
        // check passes.
        WtcLog.info(TAG, "onProxySecured(..., " + kexSize + ")");

        if (!client.equals(mClient)) {
            WtcLog.warn(TAG, "Got event for non-current client; ignoring");
            return;
        }

        // NOTE: Intentionally ignored; don't care
    }

    /**
     * No log line and no client check, unlike the other callbacks. The media header and payload
     * length are discarded immediately.
     */
    @Override
    protected void onMessageReceivedMedia(WtcClient client, WtcpMediaHeader mediaHeader, int payloadLength) {
        // NOTE: Intentionally ignored; don't care
    }


    //
    // WtcpSessionOpenResponse
    //

    @Override
    protected void onSessionOpen(WtcClient client, int opType, int transactionId, String sessionId, WtcInt32 serverTime, WtcVersionString version) {
        // The session id is not logged; it is a session credential
        WtcLog.info(TAG, "onSessionOpen(..., " + (sessionId == null ? "null" : "\"<redacted>\"") + ", " + serverTime + ", " + version + ")");
        if (!client.equals(mClient)) {
            WtcLog.warn(TAG, "Got event for non-current client; ignoring");
            return;
        }

        // Neither the session id nor serverTime is put in the event. Only opType, transactionId
        // and version reach the handler under SESSION_OPEN.
        WaveSessionEvent.WaveSessionEventSessionOpen obj =
                new WaveSessionEvent.WaveSessionEventSessionOpen(client, opType, transactionId, version);
        sendMessageToHandler(WaveSessionManager.Messages.SESSION_OPEN, 0, 0, obj);
    }

    @Override
    protected void onSessionOpenError(WtcClient client, int opType, int transactionId, WtcpErrorCode errorCode) {
        // Logged at error level and then dropped, even for the current client. The handler gets no
        // message from this listener when a session fails to open.
        WtcLog.error(TAG, "onSessionOpenError(..., errorCode=" + errorCode + ")");
        if (!client.equals(mClient)) {
            WtcLog.warn(TAG, "Got event for non-current client; ignoring");
            return;
        }

        // NOTE: Intentionally ignored; don't care
    }

    @Override
    protected void onSessionResume(WtcClient client, int opType, int transactionId, WtcpErrorCode errorCode, String sessionId) {
        // The session id is replaced by a marker in the log, as in onSessionOpen. The resume
        // result, errorCode included, is not posted after the client check.
        WtcLog.info(TAG, "onSessionResume(..., errorCode=" + errorCode + ", sessionId=" + (sessionId == null ? "null" : "<redacted>") + ")");
        if (!client.equals(mClient)) {
            WtcLog.warn(TAG, "Got event for non-current client; ignoring");
            return;
        }

        // NOTE: Intentionally ignored; don't care
    }

    /**
     * Posted under CLIENT_DISCONNECTED, the same code as onDisconnected, carrying the close error code.
     */
    @Override
    protected void onSessionClose(WtcClient client, int opType, int transactionId, WtcpErrorCode errorCode) {
        // Logged at warn whatever the error code holds. This differs from onDisconnected, which
        // chooses its log level from the code.
        WtcLog.warn(TAG, "onSessionClose(...," +
                " opType=" + opType +
                ", transactionId=" + transactionId +
                ", errorCode=" + errorCode +
                ")");
        if (!client.equals(mClient)) {
            WtcLog.warn(TAG, "Got event for non-current client; ignoring");
            return;
        }

        WaveSessionEvent.WaveSessionEventSessionClose obj = new WaveSessionEvent.WaveSessionEventSessionClose(client, opType, transactionId, errorCode);
        sendMessageToHandler(WaveSessionManager.Messages.CLIENT_DISCONNECTED, 0, 0, obj);
    }

    /**
     * Splits the credentials result three ways by message code: PROFILE_LIST_RECEIVED when the
     * server sent only a profile list to choose from, PROFILE_SELECTED when a profile is in force
     * with at least one channel or phone line, and CLIENT_DISCONNECTED when a profile is in force
     * but has neither. All three events are
     * assigned to one WaveSessionEventProfileListReceived variable, so the other two event types
     * must stay assignable to that type.
     */
    @Override
    protected void onSetCredentials(
            WtcClient client,
            int opType,
            int transactionId,
            String endpointLink,
            byte profileIndex,
            WtcpProfileInfoList profileInfoList,
            WtcpChannelInfoList channelInfoList,
            WtcpStringList phoneLineList)
    {
        // All three lists are logged in full before the client check. A large profile or channel
        // list therefore lands in the log even when the event is then dropped.
        WtcLog.info(TAG, "onSetCredentials(...," +
                " " + WtcString.quote(endpointLink) +
                ", " + profileIndex +
                ", " + profileInfoList +
                ", " + channelInfoList +
                ", " + phoneLineList +
                ")");
        if (!client.equals(mClient)) {
            WtcLog.warn(TAG, "Got event for non-current client; ignoring");
            return;
        }

        // cmd and obj are assigned on every branch below, so the single send at the end always has
        // both. Java's definite-assignment rule would reject a branch that left either unset.
        int cmd;
        WaveSessionEvent.WaveSessionEventProfileListReceived obj;

        // Profile-Selection-List?
        if (profileIndex == -1) {
            // A profileIndex of -1 means no profile is in force yet. In this branch the channel
            // and phone line lists are neither examined nor forwarded, even if the server sent
            // them.
            cmd = WaveSessionManager.Messages.PROFILE_LIST_RECEIVED;
            obj = new WaveSessionEvent.WaveSessionEventProfileListReceived(client, opType, transactionId, profileIndex, profileInfoList);
        } else {
            // Null lists count as zero. Example: channelInfoList null and phoneLineList with 2
            // entries gives counts 0 and 2, so the else branch posts PROFILE_SELECTED. Both null
            // or both empty gives 0 and 0 and takes the error branch.
            int channelCount = (channelInfoList == null) ? 0 : channelInfoList.size();
            int phoneLinesCount = (phoneLineList == null) ? 0 : phoneLineList.size();

            if ((channelCount == 0) && (phoneLinesCount == 0)) {
                // Neither channels nor phone lines were received; this is not supported and
                // is reported to the handler as a disconnect error.
                WtcLog.error(TAG, "onSetCredentials: channelCount == 0 && phoneLinesCount == 0; not supported");

                // This reuses the disconnect code CLIENT_DISCONNECTED, so the handler has to tell this case apart
                // from a real disconnect by the type of obj.
                cmd = WaveSessionManager.Messages.CLIENT_DISCONNECTED;

                // The error event carries the profile index and profile list, but not the channel
                // or phone line lists, which are null or empty on this path.
                obj = new WaveSessionEvent.WaveSessionEventNoChannelsAndNoPhoneLinesError(
                        client,
                        opType,
                        transactionId,
                        profileIndex,
                        profileInfoList);
            } else {
                // Any profileIndex other than -1 reaches this point, including other negative byte
                // values. Example: profileIndex 0 with three channels and no phone lines posts
                // PROFILE_SELECTED with all three lists.
                cmd = WaveSessionManager.Messages.PROFILE_SELECTED;

                obj = new WaveSessionEvent.WaveSessionEventProfileSelected(
                        client,
                        opType,
                        transactionId,
                        profileIndex,
                        profileInfoList,
                        channelInfoList,
                        phoneLineList);
            }
        }

        // One post serves all three branches. Only cmd and the event type differ, and arg1 and
        // arg2 stay 0.
        sendMessageToHandler(cmd, 0, 0, obj);
    }

    @Override
    protected void onSetCredentialsError(WtcClient client, int opType, int transactionId, WtcpErrorCode errorCode, WtcpProfileInfoList profiles) {
        // Posted under CLIENT_DISCONNECTED together with the profile list sent with the error.
        WtcLog.error(TAG, "onSetCredentialsError(..., errorCode=" + errorCode + ", profiles=" + profiles + ")");
        if (!client.equals(mClient)) {
            WtcLog.warn(TAG, "Got event for non-current client; ignoring");
            return;
        }

        // Both errorCode and the profile list returned with the error go into the event unchanged,
        // after the client check passes.
        WaveSessionEvent.WaveSessionEventSetCredentialsError obj =
                new WaveSessionEvent.WaveSessionEventSetCredentialsError(client, opType, transactionId, errorCode, profiles);
        sendMessageToHandler(WaveSessionManager.Messages.CLIENT_DISCONNECTED, 0, 0, obj);
    }

    @Override
    protected void onConfigChange(WtcClient client, int opType, int transactionId, boolean reconnect, int configChange, int channelId, String profileName, WtcpStringList phoneLineList) {
        // The change type is logged through WtcpConstants.WtcpConfigChange.toString for a readable
        // name, but the event keeps the raw int. The handler therefore has to decode configChange
        // itself.
        WtcLog.info(TAG, "onConfigChange(...," +
                " reconnect=" + reconnect +
                ", changeType=" + WtcpConstants.WtcpConfigChange.toString(configChange) +
                ", channelId=" + channelId +
                ", profileName=" + WtcString.quote(profileName) +
                ", phoneLines=" + phoneLineList +
                ")");
        if (!client.equals(mClient)) {
            WtcLog.warn(TAG, "Got event for non-current client; ignoring");
            return;
        }

        // Posted under CONFIG_CHANGE with every field, including the reconnect flag and the raw configChange
        // value.
        WaveSessionEvent.WaveSessionEventConfigChange obj =
                new WaveSessionEvent.WaveSessionEventConfigChange(client, opType, transactionId, reconnect, configChange, channelId, profileName, phoneLineList);
        sendMessageToHandler(WaveSessionManager.Messages.CONFIG_CHANGE, 0, 0, obj);
    }

    @Override
    protected void onChannelActivated(WtcClient client, int opType, int transactionId, WtcClientChannel channel) {
        // Logged at info, then, for the current client, posted under CHANNEL_ACTIVATED with the
        // channel object as given by the stack.
        WtcLog.info(TAG, "onChannelActivated(...," +
                " opType=" + opType +
                ", transactionId=" + transactionId +
                ", channel=" + channel +
                ")");
        if (!client.equals(mClient)) {
            WtcLog.warn(TAG, "Got event for non-current client; ignoring");
            return;
        }

        WaveSessionEvent.WaveSessionEventChannelActivated obj =
                new WaveSessionEvent.WaveSessionEventChannelActivated(client, opType, transactionId, channel);
        sendMessageToHandler(WaveSessionManager.Messages.CHANNEL_ACTIVATED, 0, 0, obj);
    }

    @Override
    protected void onChannelDeactivated(WtcClient client, int opType, int transactionId, WtcClientChannel channel, WtcpErrorCode errorCode) {
        WtcLog.info(TAG, "onChannelDeactivated(...," +
                " opType=" + opType +
                ", transactionId=" + transactionId +
                ", channel=" + channel +
                ", errorCode=" + errorCode +
                ")");
        if (!client.equals(mClient)) {
            WtcLog.warn(TAG, "Got event for non-current client; ignoring");
            return;
        }

        // errorCode is logged above but not passed into WaveSessionEventChannelDeactivated, so the
        // handler receives only the channel and the transaction fields.
        WaveSessionEvent.WaveSessionEventChannelDeactivated obj =
                new WaveSessionEvent.WaveSessionEventChannelDeactivated(client, opType, transactionId, channel);
        sendMessageToHandler(WaveSessionManager.Messages.CHANNEL_DEACTIVATED, 0, 0, obj);
    }

    /**
     * This overload, with channel flags and an endpoint list, is dropped without logging or a
     * client check. Only the WtcpChannelActivity overload below forwards activity.
     */
    @Override
    protected void onChannelActivity(WtcClient client, int opType, int transactionId, WtcClientChannel channel, int channelFlags, WtcpEndpointInfoList activityEndpoints) {
        // Note: Intentionally ignored; don't care; see other "onChannelActivity"
    }

    @Override
    protected boolean onChannelActivity(WtcClient client, int opType, int transactionId, WtcClientChannel channel, WtcpChannelActivity channelActivity) {
        WtcLog.info(TAG, "onChannelActivity(...," +
                " opType=" + opType +
                ", transactionId=" + transactionId +
                ", channel=" + channel +
                ", channelActivity=" + channelActivity +
                ")");
        // Returns true on both paths, including for a non-current client. The phone-line and call
        // callbacks that post events return false in that case instead.
        if (!client.equals(mClient)) {
            WtcLog.warn(TAG, "Got event for non-current client; ignoring");
            return true;
        }

        WaveSessionEvent.WaveSessionEventChannelActivity obj =
                new WaveSessionEvent.WaveSessionEventChannelActivity(client, opType, transactionId, channel, channelActivity);
        sendMessageToHandler(WaveSessionManager.Messages.CHANNEL_ACTIVITY, 0, 0, obj);

        return true;
    }

    @Override
    protected void onChannelActivityError(WtcClient client, int opType, int transactionId, WtcpErrorCode errorCode) {
        // Logged at error level and dropped. No CHANNEL_ACTIVITY message follows a failed activity
        // request.
        WtcLog.error(TAG, "onChannelActivityError(..., errorCode=" + errorCode + ")");
        if (!client.equals(mClient)) {
            WtcLog.warn(TAG, "Got event for non-current client; ignoring");
            return;
        }

        // Note: Intentionally ignored; don't care; see "onChannelActivity"
    }

    @Override
    protected void onChannelMuteOn(WtcClient client, int opType, int transactionId, WtcClientChannel channel) {
        // Logged at info, then posted under CHANNEL_MUTE_ON with the channel when the client is
        // current.
        WtcLog.info(TAG, "onChannelMuteOn(...," +
                " opType=" + opType +
                ", transactionId=" + transactionId +
                ", channel=" + channel +
                ")");
        if (!client.equals(mClient)) {
            WtcLog.warn(TAG, "Got event for non-current client; ignoring");
            return;
        }

        WaveSessionEvent.WaveSessionEventChannelMuteOn obj =
                new WaveSessionEvent.WaveSessionEventChannelMuteOn(client, opType, transactionId, channel);
        sendMessageToHandler(WaveSessionManager.Messages.CHANNEL_MUTE_ON, 0, 0, obj);
    }

    @Override
    protected void onChannelMuteOff(WtcClient client, int opType, int transactionId, WtcClientChannel channel, WtcpErrorCode errorCode) {
        WtcLog.info(TAG, "onChannelMuteOff(...," +
                " opType=" + opType +
                ", transactionId=" + transactionId +
                ", channel=" + channel +
                ", errorCode=" + errorCode +
                ")");
        if (!client.equals(mClient)) {
            WtcLog.warn(TAG, "Got event for non-current client; ignoring");
            return;
        }

        // As with channel deactivation, errorCode is logged but not placed in the mute-off event.
        WaveSessionEvent.WaveSessionEventChannelMuteOff obj =
                new WaveSessionEvent.WaveSessionEventChannelMuteOff(client, opType, transactionId, channel);
        sendMessageToHandler(WaveSessionManager.Messages.CHANNEL_MUTE_OFF, 0, 0, obj);
    }

    @Override
    protected void onChannelTalkStarted(WtcClient client, int opType, int transactionId, WtcClientChannel channel) {
        WtcLog.info(TAG, "onChannelTalkStarted(...," +
                " opType=" + opType +
                ", transactionId=" + transactionId +
                ", channel=" + channel +
                ")");
        if (!client.equals(mClient)) {
            WtcLog.warn(TAG, "Got event for non-current client; ignoring");
            return;
        }

        // Posted under CHANNEL_TALK_STARTED with the channel object and the transaction fields.
        WaveSessionEvent.WaveSessionEventChannelTalkStarted obj =
                new WaveSessionEvent.WaveSessionEventChannelTalkStarted(client, opType, transactionId, channel);
        sendMessageToHandler(WaveSessionManager.Messages.CHANNEL_TALK_STARTED, 0, 0, obj);
    }

    @Override
    protected void onChannelTalkStopped(WtcClient client, int opType, int transactionId, WtcClientChannel channel, WtcpErrorCode errorCode) {
        WtcLog.info(TAG, "onChannelTalkStopped(...," +
                " opType=" + opType +
                ", transactionId=" + transactionId +
                ", channel=" + channel +
                ", errorCode=" + errorCode +
                ")");
        if (!client.equals(mClient)) {
            WtcLog.warn(TAG, "Got event for non-current client; ignoring");
            return;
        }

        // Talk-stopped keeps errorCode in its event, unlike mute-off and channel deactivation, so
        // the handler can see why talking ended.
        WaveSessionEvent.WaveSessionEventChannelTalkStopped obj =
                new WaveSessionEvent.WaveSessionEventChannelTalkStopped(client, opType, transactionId, channel, errorCode);
        sendMessageToHandler(WaveSessionManager.Messages.CHANNEL_TALK_STOPPED, 0, 0, obj);
    }

    @Override
    protected void onChannelPropertiesGet(WtcClient client, int opType, int transactionId, WtcClientChannel channel, WtcpKeyValueList channelProperties) {
        WtcLog.info(TAG, "onChannelPropertiesGet(...," +
                " opType=" + opType +
                ", transactionId=" + transactionId +
                ", channel=" + channel +
                ", keyValues=" + channelProperties +
                ")");
        if (!client.equals(mClient)) {
            WtcLog.warn(TAG, "Got event for non-current client; ignoring");
            return;
        }

        // The key-value list goes to the handler as received, under CHANNEL_PROPERTIES, with the
        // channel it belongs to.
        WaveSessionEvent.WaveSessionEventChannelProperties obj =
                new WaveSessionEvent.WaveSessionEventChannelProperties(client, opType, transactionId, channel, channelProperties);
        sendMessageToHandler(WaveSessionManager.Messages.CHANNEL_PROPERTIES, 0, 0, obj);
    }

    @Override
    protected void onChannelPropertiesGetError(WtcClient client, int opType, int transactionId, WtcClientChannel channel, WtcpErrorCode errorCode) {
        // A failure to read channel properties is logged at error level and not posted, so no
        // CHANNEL_PROPERTIES message follows it.
        WtcLog.error(TAG, "onChannelPropertiesGetError(..., channel=" + channel + ", errorCode=" + errorCode + ")");
        if (!client.equals(mClient)) {
            WtcLog.warn(TAG, "Got event for non-current client; ignoring");
            return;
        }

        // NOTE: Intentionally ignored (for now); TODO WaveSessionEvent
    }

    @Override
    protected void onChannelPropertiesSet(WtcClient client, int opType, int transactionId, WtcClientChannel channel, WtcpErrorCode errorCode) {
        // The result of setting channel properties is logged at info with its error code. Nothing
        // is posted for either outcome.
        WtcLog.info(TAG, "onChannelPropertiesSet(..., channel=" + channel + ", errorCode=" + errorCode + ")");
        if (!client.equals(mClient)) {
            WtcLog.warn(TAG, "Got event for non-current client; ignoring");
            return;
        }

        // NOTE: Intentionally ignored (for now); TODO WaveSessionEvent
    }

    @Override
    protected void onEndpointPropertiesSet(WtcClient client, int opType, int transactionId, WtcpErrorCode errorCode) {
        // Logged at error level whatever errorCode holds, then dropped after the client check.
        WtcLog.error(TAG, "onEndpointPropertiesSet(..., errorCode=" + errorCode + ")");
        if (!client.equals(mClient)) {
            WtcLog.warn(TAG, "Got event for non-current client; ignoring");
            return;
        }

        // NOTE: Intentionally ignored (for now); TODO WaveSessionEvent
    }

    @Override
    protected void onEndpointLookup(WtcClient client, int opType, int transactionId, int channelId, short pageNumber, short numberOfPages, WtcpEndpointInfoList endpoints) {
        // The paging fields are logged, but the endpoints of each page are not forwarded. No
        // multi-page lookup result is assembled here.
        WtcLog.info(TAG, "onEndpointLookup(...," +
                " channelId=" + channelId +
                ", pageNumber=" + pageNumber +
                ", numberOfPages=" + numberOfPages +
                ", endpoints=" + endpoints +
                ")");
        if (!client.equals(mClient)) {
            WtcLog.warn(TAG, "Got event for non-current client; ignoring");
            return;
        }

        // NOTE: Intentionally ignored (for now); TODO WaveSessionEvent
    }

    @Override
    protected void onEndpointLookupError(WtcClient client, int opType, int transactionId, int channelId, WtcpErrorCode errorCode) {
        // Lookup failures are logged at error level and dropped.
        WtcLog.error(TAG, "onEndpointLookupError(..., errorCode=" + errorCode + ")");
        if (!client.equals(mClient)) {
            WtcLog.warn(TAG, "Got event for non-current client; ignoring");
            return;
        }

        // NOTE: Intentionally ignored (for now); TODO WaveSessionEvent
    }

    @Override
    protected void onEndpointPropertiesGet(WtcClient client, int opType, int transactionId, WtcpEndpointProperties endpointProperties) {
        // The endpoint properties are logged in full at info and then dropped after the client
        // check.
        WtcLog.info(TAG, "onEndpointPropertiesGet(..., opType=" + opType + ", transactionId=" + transactionId + ", properties=" + endpointProperties + ")");
        if (!client.equals(mClient)) {
            WtcLog.warn(TAG, "Got event for non-current client; ignoring");
            return;
        }

        // NOTE: Intentionally ignored (for now); TODO WaveSessionEvent
    }

    @Override
    protected void onEndpointPropertiesGetError(WtcClient client, int opType, int transactionId, WtcpErrorCode errorCode) {
        // Logged at error level and dropped after the client check.
        WtcLog.error(TAG, "onEndpointPropertiesGetError(..., errorCode=" + errorCode + ")");
        if (!client.equals(mClient)) {
            WtcLog.warn(TAG, "Got event for non-current client; ignoring");
            return;
        }

        // NOTE: Intentionally ignored (for now); TODO WaveSessionEvent
    }

    @Override
    protected void onEndpointPropertyFilterSet(WtcClient client, int opType, int transactionId, WtcpErrorCode errorCode) {
        // Logged at error level whatever errorCode holds. The filter result is not posted.
        WtcLog.error(TAG, "onEndpointPropertyFilterSet(..., errorCode=" + errorCode + ")");
        if (!client.equals(mClient)) {
            WtcLog.warn(TAG, "Got event for non-current client; ignoring");
            return;
        }

        // NOTE: Intentionally ignored (for now); TODO WaveSessionEvent
    }

    /**
     * Forwards the timeout under PING, the same as onPing, with opType and transactionId
     * set to -1 because no received message is tied to a timeout. The return value is -1 on both
     * paths, whether or not the client is current.
     */
    @Override
    protected short onPingRequestRxTimeout(WtcClient client, long pingIntervalMs, long elapsedTimeMs, short pingRequestTxId) {
        // The log labels pingIntervalMs as timeoutMs and pingRequestTxId as lastPingRequestTxId,
        // so search logs for those labels.
        WtcLog.info(TAG, "onPingRequestRxTimeout(..." +
                ", timeoutMs=" + pingIntervalMs +
                ", elapsedMs=" + elapsedTimeMs +
                ", lastPingRequestTxId=" + pingRequestTxId +
                ")");
        if (!client.equals(mClient)) {
            WtcLog.warn(TAG, "Got event for non-current client; ignoring");
            return -1;
        }

        WaveSessionEvent.WaveSessionEventPingRequestRxTimeout obj =
                new WaveSessionEvent.WaveSessionEventPingRequestRxTimeout(client, -1, -1, pingIntervalMs, elapsedTimeMs, pingRequestTxId);
        sendMessageToHandler(WaveSessionManager.Messages.PING, 0, 0, obj);

        return -1;
    }

    @Override
    protected void onPing(WtcClient client, int opType, int transactionId, short pingId) {
        WtcLog.info(TAG, "onPing(...," +
                " opType=" + opType +
                ", transactionId=" + transactionId +
                ", pingId=" + pingId +
                ")");
        if (!client.equals(mClient)) {
            WtcLog.warn(TAG, "Got event for non-current client; ignoring");
            return;
        }

        // Unlike the timeout event, this one keeps the received opType and transactionId, together
        // with the pingId.
        WaveSessionEvent.WaveSessionEventPing obj =
                new WaveSessionEvent.WaveSessionEventPing(client, opType, transactionId, pingId);
        // Shares PING with the ping-timeout event above.
        sendMessageToHandler(WaveSessionManager.Messages.PING, 0, 0, obj);
    }


    //
    // WtcpPhoneLine
    //

    @Override
    protected boolean onPhoneLineActivating(WtcClient client, int opType, int transactionId, WtcClientPhoneLine phoneLine, WtcpErrorCode errorCode) {
        // The log line names this callback onPhoneLineSettingActive rather than
        // onPhoneLineActivating, so search logs for that text.
        WtcLog.info(TAG, "onPhoneLineSettingActive(..., phoneLine=" + phoneLine + ", errorCode=" + errorCode + ")");
        if (!client.equals(mClient)) {
            WtcLog.warn(TAG, "Got event for non-current client; ignoring");
            // Returns false for a non-current client and true once the event is posted. The
            // phone-line and call callbacks below that post events follow the same split.
            return false;
        }

        // errorCode goes into the activating event, so the handler can see a failure at this step.
        WaveSessionEvent.WaveSessionEventPhoneLineActivating obj =
                new WaveSessionEvent.WaveSessionEventPhoneLineActivating(client, opType, transactionId, phoneLine, errorCode);
        sendMessageToHandler(WaveSessionManager.Messages.PHONE_LINE_ACTIVATING, 0, 0, obj);

        return true;
    }

    /**
     * Dropped with no log line and no client check.
     */
    @Override
    protected void onPhoneLineSetActive(WtcClient client, int opType, int transactionId, WtcpErrorCode errorCode) {
        // Intentionally ignored; don't care
    }

    @Override
    protected boolean onPhoneLineActivated(WtcClient client, int opType, int transactionId, WtcClientPhoneLine phoneLine) {
        WtcLog.info(TAG, "onPhoneLineActivated(..., phoneLine=" + phoneLine + ")");
        if (!client.equals(mClient)) {
            WtcLog.warn(TAG, "Got event for non-current client; ignoring");
            return false;
        }

        // Posted under PHONE_LINE_ACTIVATED with the phone line object for the current client.
        WaveSessionEvent.WaveSessionEventPhoneLineActivated obj =
                new WaveSessionEvent.WaveSessionEventPhoneLineActivated(client, opType, transactionId, phoneLine);
        sendMessageToHandler(WaveSessionManager.Messages.PHONE_LINE_ACTIVATED, 0, 0, obj);

        return true;
    }

    @Override
    protected boolean onPhoneLineDeactivated(WtcClient client, int opType, int transactionId, WtcClientPhoneLine phoneLine, WtcpErrorCode errorCode) {
        WtcLog.info(TAG, "onPhoneLineDeactivated(..., phoneLine=" + phoneLine + ", errorCode=" + errorCode + ")");
        if (!client.equals(mClient)) {
            WtcLog.warn(TAG, "Got event for non-current client; ignoring");
            return false;
        }

        // errorCode is kept in the phone-line deactivated event, unlike channel deactivation.
        WaveSessionEvent.WaveSessionEventPhoneLineDeactivated obj =
                new WaveSessionEvent.WaveSessionEventPhoneLineDeactivated(client, opType, transactionId, phoneLine, errorCode);
        sendMessageToHandler(WaveSessionManager.Messages.PHONE_LINE_DEACTIVATED, 0, 0, obj);

        return true;
    }

    /**
     * The status of a remote endpoint is dropped without logging or a client check.
     */
    @Override
    protected void onPhoneLineStatus(WtcClient client, int opType, int transactionId, String remoteEndpointLink, WtcpErrorCode errorCode) {
        // Intentionally ignored
    }


    //
    // WtcpCall
    //

    @Override
    protected boolean onCallMake(WtcClient client, int opType, int transactionId, WtcClientPhoneCall phoneCall) {
        // This WtcClientPhoneCall overload is the one that posts PHONE_CALL_MAKE. The WtcpCallInfo
        // overload below is ignored.
        WtcLog.info(TAG, "onCallMake(..., phoneCall=" + phoneCall + ")");
        if (!client.equals(mClient)) {
            WtcLog.warn(TAG, "Got event for non-current client; ignoring");
            return false;
        }

        WaveSessionEvent.WaveSessionEventPhoneCallMake obj =
                new WaveSessionEvent.WaveSessionEventPhoneCallMake(client, opType, transactionId, phoneCall);
        sendMessageToHandler(WaveSessionManager.Messages.PHONE_CALL_MAKE, 0, 0, obj);

        return true;
    }

    @Override
    protected boolean onCallMakeError(WtcClient client, int opType, int transactionId, byte callType, WtcClientPhoneLine phoneLine, String remoteEndpointLink, String displayName, WtcpErrorCode errorCode) {
        // Logged at warn, with the phone line, remote number and display name each passed through
        // WtcString.quote.
        WtcLog.warn(TAG, "onCallMakeError("
                + "..."
                + ", callType=" + WtcpConstants.WtcpCallType.toString(callType)
                + ", phoneLine=" + WtcString.quote(phoneLine)
                + ", remoteNumber=" + WtcString.quote(remoteEndpointLink)
                + ", remoteName=" + WtcString.quote(displayName)
                + ", errorCode=" + errorCode
                + ")");
        if (!client.equals(mClient)) {
            WtcLog.warn(TAG, "Got event for non-current client; ignoring");
            return false;
        }

        // Every argument reaches the event unchanged, with callType still the raw byte that the
        // log line decodes through WtcpConstants.WtcpCallType.
        WaveSessionEvent.WaveSessionEventPhoneCallMakeError obj =
                new WaveSessionEvent.WaveSessionEventPhoneCallMakeError(
                        client,
                        opType,
                        transactionId,
                        callType,
                        phoneLine,
                        remoteEndpointLink,
                        displayName,
                        errorCode);
        sendMessageToHandler(WaveSessionManager.Messages.PHONE_CALL_MAKE_ERROR, 0, 0, obj);

        return true;
    }

    @Override
    protected void onCallMake(WtcClient client, int opType, int transactionId, WtcpCallInfo callInfo) {
        // Intentionally ignored; handled via the other "onCall<SomeAction>(...)" callbacks
    }

    /**
     * Proceeding, ringing and answered are logged and answered with true, but they post nothing.
     * Among the call-progress steps, only connected posts an event, under PHONE_CALL_CONNECTED.
     */
    @Override
    protected boolean onCallProceeding(WtcClient client, int opType, int transactionId, WtcClientPhoneCall phoneCall) {
        WtcLog.info(TAG, "onCallProceeding(..., phoneCall=" + phoneCall + ")");
        if (!client.equals(mClient)) {
            WtcLog.warn(TAG, "Got event for non-current client; ignoring");
            return false;
        }

        // Intentionally ignored; don't care (for now)
        return true;
    }

    @Override
    protected boolean onCallRinging(WtcClient client, int opType, int transactionId, WtcClientPhoneCall phoneCall) {
        WtcLog.info(TAG, "onCallRinging(..., phoneCall=" + phoneCall + ")");
        if (!client.equals(mClient)) {
            WtcLog.warn(TAG, "Got event for non-current client; ignoring");
            return false;
        }

        // Intentionally ignored; don't care (for now)
        return true;
    }

    @Override
    protected boolean onCallConnected(WtcClient client, int opType, int transactionId, WtcClientPhoneCall phoneCall) {
        WtcLog.info(TAG, "onCallConnected(..., phoneCall=" + phoneCall + ")");
        if (!client.equals(mClient)) {
            WtcLog.warn(TAG, "Got event for non-current client; ignoring");
            return false;
        }

        WaveSessionEvent.WaveSessionEventPhoneCallConnected obj =
                new WaveSessionEvent.WaveSessionEventPhoneCallConnected(client, opType, transactionId, phoneCall);
        sendMessageToHandler(WaveSessionManager.Messages.PHONE_CALL_CONNECTED, 0, 0, obj);

        return true;
    }

    @Override
    protected void onCallProgress(WtcClient client, int opType, int transactionId, WtcpCallProgress callProgress) {
        // Intentionally ignored; see "onCallProceeding", "onCallRinging", and "onCallConnected" for actionable items
    }

    @Override
    protected boolean onCallOffer(WtcClient client, int opType, int transactionId, WtcClientPhoneCall phoneCall) {
        // An incoming offer is posted under PHONE_CALL_OFFER with the phone call object. The
        // WtcpCallOffer overload below stays silent.
        WtcLog.info(TAG, "onCallOffer(..., phoneCall=" + phoneCall + ")");
        if (!client.equals(mClient)) {
            WtcLog.warn(TAG, "Got event for non-current client; ignoring");
            return false;
        }

        WaveSessionEvent.WaveSessionEventPhoneCallOffer obj =
                new WaveSessionEvent.WaveSessionEventPhoneCallOffer(client, opType, transactionId, phoneCall);
        sendMessageToHandler(WaveSessionManager.Messages.PHONE_CALL_OFFER, 0, 0, obj);

        return true;
    }

    @Override
    protected void onCallOffer(WtcClient client, int opType, int transactionId, WtcpCallOffer callOffer) {
        // Intentionally ignored; don't care; see other "onCallOffer"
    }

    @Override
    protected boolean onCallAnswered(WtcClient client, int opType, int transactionId, WtcClientPhoneCall phoneCall) {
        WtcLog.info(TAG, "onCallAnswered(..., phoneCall=" + phoneCall + ")");
        if (!client.equals(mClient)) {
            WtcLog.warn(TAG, "Got event for non-current client; ignoring");
            return false;
        }

        // Intentionally ignored for now
        return true;
    }

    @Override
    protected boolean onCallAnswerError(WtcClient client, int opType, int transactionId, WtcClientPhoneCall phoneCall, WtcpErrorCode errorCode) {
        // Logged at warn and answered with true for the current client. Nothing is posted, so the
        // handler gets no message for a failed answer.
        WtcLog.warn(TAG, "onCallAnswerError(..., phoneCall=" + phoneCall + ")");
        if (!client.equals(mClient)) {
            WtcLog.warn(TAG, "Got event for non-current client; ignoring");
            return false;
        }

        // Intentionally ignored for now
        return true;
    }

    @Override
    protected void onCallAnswer(WtcClient client, int opType, int transactionId, WtcpCallAnswer callAnswer) {
        // Intentionally ignored; don't care; see "onCallAnswered"
    }

    @Override
    protected boolean onCallHangup(WtcClient client, int opType, int transactionId, WtcClientPhoneCall phoneCall) {
        // Posted under PHONE_CALL_HANGUP with the phone call. The WtcpCallHangup overload below is
        // ignored.
        WtcLog.info(TAG, "onCallHangup(..., phoneCall=" + phoneCall + ")");
        if (!client.equals(mClient)) {
            WtcLog.warn(TAG, "Got event for non-current client; ignoring");
            return false;
        }

        WaveSessionEvent.WaveSessionEventPhoneCallHangup obj =
                new WaveSessionEvent.WaveSessionEventPhoneCallHangup(client, opType, transactionId, phoneCall);
        sendMessageToHandler(WaveSessionManager.Messages.PHONE_CALL_HANGUP, 0, 0, obj);

        return true;
    }

    @Override
    protected void onCallHangup(WtcClient client, int opType, int transactionId, WtcpCallHangup callHangup) {
        // Intentionally ignored; don't care; see other "onCallHangup"
    }

    /**
     * Both WtcClientPhoneCall DTMF overloads return false without logging or a client check, where
     * the other call callbacks return true after handling.
     */
    @Override
    protected boolean onCallDtmf(WtcClient client, int opType, int transactionId, WtcClientPhoneCall phoneCall, String digits, WtcpErrorCode errorCode) {
        // Intentionally ignored; don't care
        return false;
    }

    @Override
    protected boolean onCallDtmf(WtcClient client, int opType, int transactionId, WtcClientPhoneCall phoneCall, String result) {
        // Intentionally ignored; don't care
        return false;
    }

    @Override
    protected void onCallDtmf(WtcClient client, int opType, int transactionId, WtcpCallDtmf callDtmf) {
        // Logged at error level and dropped after the client check. No DTMF event reaches the
        // handler.
        WtcLog.error(TAG, "onCallDtmf(..., callDtmf=" + callDtmf + ")");
        if (!client.equals(mClient)) {
            WtcLog.warn(TAG, "Got event for non-current client; ignoring");
            return;
        }

        // Intentionally ignored; don't care
    }

    @Override
    protected void onCallDtmf(WtcClient client, int opType, int transactionId, WtcpErrorCode errorCode) {
        // The log labels this error-code overload onCallDtmfError so it can be told apart from the
        // WtcpCallDtmf overload above.
        WtcLog.error(TAG, "onCallDtmfError(..., errorCode=" + errorCode + ")");
        if (!client.equals(mClient)) {
            WtcLog.warn(TAG, "Got event for non-current client; ignoring");
            return;
        }

        // Intentionally ignored; don't care
    }

    @Override
    protected boolean onCallPushToTalkOn(WtcClient client, int opType, int transactionId, WtcClientPhoneCall phoneCall, WtcpErrorCode errorCode) {
        // errorCode is both logged and kept in the event. A failed push-to-talk-on request is
        // therefore still posted under the same code, and the handler has to inspect the error
        // itself.
        WtcLog.info(TAG, "onCallPushToTalkOn(..., phoneCall=" + phoneCall + ", errorCode=" + errorCode + ")");
        if (!client.equals(mClient)) {
            WtcLog.warn(TAG, "Got event for non-current client; ignoring");
            return false;
        }

        WaveSessionEvent.WaveSessionEventPhoneCallPushToTalk obj =
                new WaveSessionEvent.WaveSessionEventPhoneCallPushToTalk(client, opType, transactionId, phoneCall, errorCode);
        // arg1: 1 = push-to-talk on
        sendMessageToHandler(WaveSessionManager.Messages.PHONE_CALL_PUSH_TO_TALK, 1, 0, obj);

        return true;
    }

    /**
     * Returns true without logging or a client check, whatever the id and errorCode.
     */
    @Override
    protected boolean onCallPushToTalkOn(WtcClient client, int opType, int transactionId, WtcInt32 id, WtcpErrorCode errorCode) {
        // Intentionally ignored; see the WtcClientPhoneCall overload of "onCallPushToTalkOn"
        return true;
    }

    @Override
    protected boolean onCallPushToTalkOff(WtcClient client, int opType, int transactionId, WtcClientPhoneCall phoneCall, WtcpErrorCode errorCode) {
        // As with push-to-talk on, the event is posted whatever errorCode holds, and errorCode
        // travels inside it.
        WtcLog.info(TAG, "onCallPushToTalkOff(..., phoneCall=" + phoneCall + ", errorCode=" + errorCode + ")");
        if (!client.equals(mClient)) {
            WtcLog.warn(TAG, "Got event for non-current client; ignoring");
            return false;
        }

        WaveSessionEvent.WaveSessionEventPhoneCallPushToTalk obj =
                new WaveSessionEvent.WaveSessionEventPhoneCallPushToTalk(client, opType, transactionId, phoneCall, errorCode);
        // arg1 0 marks push-to-talk off. The same event type and code are used for
        // push-to-talk on, which passes 1.
        sendMessageToHandler(WaveSessionManager.Messages.PHONE_CALL_PUSH_TO_TALK, 0, 0, obj);

        return true;
    }

    /**
     * Returns true without logging or a client check, whatever the id and errorCode.
     */
    @Override
    protected boolean onCallPushToTalkOff(WtcClient client, int opType, int transactionId, WtcInt32 id, WtcpErrorCode errorCode) {
        // Intentionally ignored; see the WtcClientPhoneCall overload of "onCallPushToTalkOff"
        return true;
    }


    //
    // Address-Book
    //

    @Override
    protected void onAddressBook(WtcClient client, int opType, int transactionId, WtcInt16 version, WtcpErrorCode errorCode, WtcpAddressBookInfoList addressBookInfoList) {
        // addressBookInfoList.size() runs in the log line before the client check, so the list
        // must be non-null even for a stale client's event. The version and errorCode travel with
        // the list under ADDRESS_BOOK_RECEIVED.
        WtcLog.info(TAG, "onAddressBook(..., version=" + version + ", errorCode=" + errorCode + ", addressBookInfoList(" + addressBookInfoList.size() + ")=...)");
        if (!client.equals(mClient)) {
            WtcLog.warn(TAG, "Got event for non-current client; ignoring");
            return;
        }

        // This method hands over the list object as received and makes no copy, so the handler
        // sees the same instance the stack passed in.
        WaveSessionEvent.WaveSessionEventAddressBook obj =
                new WaveSessionEvent.WaveSessionEventAddressBook(
                        client,
                        opType,
                        transactionId,
                        version,
                        errorCode,
                        addressBookInfoList);
        sendMessageToHandler(WaveSessionManager.Messages.ADDRESS_BOOK_RECEIVED, 0, 0, obj);
    }


    //
    // Media-Callbacks
    //

    @Override
    public void onSpeakerOpening() {
        // Speaker callbacks carry no client, so no current-client check is made. They post
        // SPEAKER_OPENING and SPEAKER_CLOSED with a null obj.
        WtcLog.info(TAG, "onSpeakerOpening()");

        sendMessageToHandler(WaveSessionManager.Messages.SPEAKER_OPENING, 0, 0, null);
    }

    @Override
    public void onSpeakerClosed(boolean readError) {
        // readError only reaches the log; SPEAKER_CLOSED is posted the same way whether or not the
        // speaker closed on an error.
        WtcLog.info(TAG, "onSpeakerClosed(error=" + readError + ")");

        sendMessageToHandler(WaveSessionManager.Messages.SPEAKER_CLOSED, 0, 0, null);
    }
}
