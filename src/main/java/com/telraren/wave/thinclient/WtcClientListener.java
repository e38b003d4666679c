/*
 * Declares the callbacks that a client implementation overrides: proxy and session setup,
 * disconnect, credentials, channels, endpoints, phone lines, calls, the address book, pings and
 * media. Most callbacks carry the opType and transactionId of the message that caused them; the
 * connection, proxy, media and ping-timeout callbacks carry neither. Overloads share names, such
 * as onCallDtmf and onCallPushToTalkOn, and are told apart only by their parameter types, so an
 * implementation must override every one.
 */
package com.telraren.wave.thinclient;

import com.telraren.wave.thinclient.net.WtcInetSocketAddressPlatform;
import com.telraren.wave.thinclient.net.WtcUri;
import com.telraren.wave.thinclient.protocol.headers.WtcpMediaHeader;
import com.telraren.wave.thinclient.protocol.types.WtcpAddressBookInfoList;
import com.telraren.wave.thinclient.protocol.types.WtcpCallAnswer;
import com.telraren.wave.thinclient.protocol.types.WtcpCallDtmf;
import com.telraren.wave.thinclient.protocol.types.WtcpCallHangup;
import com.telraren.wave.thinclient.protocol.types.WtcpCallInfo;
import com.telraren.wave.thinclient.protocol.types.WtcpCallOffer;
import com.telraren.wave.thinclient.protocol.types.WtcpCallProgress;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelActivity;
import com.telraren.wave.thinclient.protocol.types.WtcpEndpointInfoList;
import com.telraren.wave.thinclient.protocol.types.WtcpEndpointProperties;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelInfoList;
import com.telraren.wave.thinclient.protocol.types.WtcpErrorCode;
import com.telraren.wave.thinclient.protocol.types.WtcpKeyValueList;
import com.telraren.wave.thinclient.protocol.types.WtcpProfileInfoList;
import com.telraren.wave.thinclient.protocol.types.WtcpStringList;
import com.telraren.wave.thinclient.util.WtcInt16;
import com.telraren.wave.thinclient.util.WtcInt32;
import com.telraren.wave.thinclient.util.WtcVersionString;

/**
 * The events of a WtcClient and its channel, phone line and phone call managers. opType is the
 * op type of the message behind the event. A boolean event comes first; when it returns false,
 * the raw event with the message's own payload follows.
 */
public abstract class WtcClientListener {
    /**
     * Reports the proxy address, the exception and the connection statistics rather than an opType
     * or transactionId.
     */
    protected abstract void onDisconnected(WtcClient client, WtcInetSocketAddressPlatform proxyAddress, Exception ex, WtcConnectionStatistics connectionStatistics);

    /**
     * Void, so it has no boolean form; every listener handles it directly.
     */
    protected abstract void onSetCredentials(WtcClient client, int opType, int transactionId, String localEndpointId, byte profileIndex, WtcpProfileInfoList profiles, WtcpChannelInfoList channels, WtcpStringList phoneLines);

    /**
     * Error events of the boolean kind pass the WtcpErrorCode along with the affected call.
     */
    protected abstract boolean onCallAnswerError(WtcClient client, int opType, int transactionId, WtcClientPhoneCall phoneCall, WtcpErrorCode errorCode);

    protected abstract boolean onCallAnswered(WtcClient client, int opType, int transactionId, WtcClientPhoneCall phoneCall);

    protected abstract boolean onCallConnected(WtcClient client, int opType, int transactionId, WtcClientPhoneCall phoneCall);

    /**
     * One boolean onCallDtmf overload takes the digits and an error code; the other takes a result
     * string. The void overloads take a WtcpCallDtmf or an error code alone.
     */
    protected abstract boolean onCallDtmf(WtcClient client, int opType, int transactionId, WtcClientPhoneCall phoneCall, String digits, WtcpErrorCode errorCode);

    protected abstract boolean onCallDtmf(WtcClient client, int opType, int transactionId, WtcClientPhoneCall phoneCall, String result);

    protected abstract boolean onCallHangup(WtcClient client, int opType, int transactionId, WtcClientPhoneCall phoneCall);

    protected abstract boolean onCallMake(WtcClient client, int opType, int transactionId, WtcClientPhoneCall phoneCall);

    /**
     * Gets the call type, line, remote link and display name of the request, rather than a
     * WtcClientPhoneCall object.
     */
    protected abstract boolean onCallMakeError(WtcClient client, int opType, int transactionId, byte callType, WtcClientPhoneLine phoneLine, String remoteEndpointLink, String displayName, WtcpErrorCode errorCode);

    protected abstract boolean onCallOffer(WtcClient client, int opType, int transactionId, WtcClientPhoneCall phoneCall);

    protected abstract boolean onCallProceeding(WtcClient client, int opType, int transactionId, WtcClientPhoneCall phoneCall);

    /**
     * Push-to-talk events come in two forms: keyed by the WtcClientPhoneCall object, or by a raw
     * WtcInt32 id.
     */
    protected abstract boolean onCallPushToTalkOff(WtcClient client, int opType, int transactionId, WtcClientPhoneCall phoneCall, WtcpErrorCode errorCode);

    protected abstract boolean onCallPushToTalkOff(WtcClient client, int opType, int transactionId, WtcInt32 id, WtcpErrorCode errorCode);

    protected abstract boolean onCallPushToTalkOn(WtcClient client, int opType, int transactionId, WtcClientPhoneCall phoneCall, WtcpErrorCode errorCode);

    protected abstract boolean onCallPushToTalkOn(WtcClient client, int opType, int transactionId, WtcInt32 id, WtcpErrorCode errorCode);

    protected abstract boolean onCallRinging(WtcClient client, int opType, int transactionId, WtcClientPhoneCall phoneCall);

    /**
     * Passes the parsed WtcpChannelActivity; the void overload below gets the channel flags and
     * the endpoint list instead.
     */
    protected abstract boolean onChannelActivity(WtcClient client, int opType, int transactionId, WtcClientChannel channel, WtcpChannelActivity channelActivity);

    protected abstract boolean onPhoneLineActivated(WtcClient client, int opType, int transactionId, WtcClientPhoneLine phoneLine);

    protected abstract boolean onPhoneLineActivating(WtcClient client, int opType, int transactionId, WtcClientPhoneLine phoneLine, WtcpErrorCode errorCode);

    protected abstract boolean onPhoneLineDeactivated(WtcClient client, int opType, int transactionId, WtcClientPhoneLine phoneLine, WtcpErrorCode errorCode);

    /**
     * The only event returning a short; its inputs are the ping interval, the time elapsed and the
     * id of the last ping request sent.
     */
    protected abstract short onPingRequestRxTimeout(WtcClient client, long pingIntervalMs, long elapsedTimeMs, short pingRequestTxId);

    /**
     * Carries the address book version as a WtcInt16 together with the error code and the entry
     * list.
     */
    protected abstract void onAddressBook(WtcClient client, int opType, int transactionId, WtcInt16 version, WtcpErrorCode errorCode, WtcpAddressBookInfoList addressBookInfoList);

    protected abstract void onCallAnswer(WtcClient client, int opType, int transactionId, WtcpCallAnswer callAnswer);

    protected abstract void onCallDtmf(WtcClient client, int opType, int transactionId, WtcpCallDtmf callDtmf);

    protected abstract void onCallDtmf(WtcClient client, int opType, int transactionId, WtcpErrorCode errorCode);

    protected abstract void onCallHangup(WtcClient client, int opType, int transactionId, WtcpCallHangup callHangup);

    protected abstract void onCallMake(WtcClient client, int opType, int transactionId, WtcpCallInfo callInfo);

    protected abstract void onCallOffer(WtcClient client, int opType, int transactionId, WtcpCallOffer callOffer);

    protected abstract void onCallProgress(WtcClient client, int opType, int transactionId, WtcpCallProgress callProgress);

    protected abstract void onChannelActivated(WtcClient client, int opType, int transactionId, WtcClientChannel channel);

    /**
     * The raw channel activity form, with the flags as an int and the active endpoints.
     */
    protected abstract void onChannelActivity(WtcClient client, int opType, int transactionId, WtcClientChannel channel, int channelFlags, WtcpEndpointInfoList activityEndpoints);

    protected abstract void onChannelActivityError(WtcClient client, int opType, int transactionId, WtcpErrorCode errorCode);

    protected abstract void onChannelDeactivated(WtcClient client, int opType, int transactionId, WtcClientChannel channel, WtcpErrorCode errorCode);

    protected abstract void onChannelMuteOff(WtcClient client, int opType, int transactionId, WtcClientChannel channel, WtcpErrorCode errorCode);

    protected abstract void onChannelMuteOn(WtcClient client, int opType, int transactionId, WtcClientChannel channel);

    protected abstract void onChannelPropertiesGet(WtcClient client, int opType, int transactionId, WtcClientChannel channel, WtcpKeyValueList channelProperties);

    protected abstract void onChannelPropertiesGetError(WtcClient client, int opType, int transactionId, WtcClientChannel channel, WtcpErrorCode errorCode);

    protected abstract void onChannelPropertiesSet(WtcClient client, int opType, int transactionId, WtcClientChannel channel, WtcpErrorCode errorCode);

    protected abstract void onChannelTalkStarted(WtcClient client, int opType, int transactionId, WtcClientChannel channel);

    protected abstract void onChannelTalkStopped(WtcClient client, int opType, int transactionId, WtcClientChannel channel, WtcpErrorCode errorCode);

    /**
     * Reports a reconnect flag, the changed channel, the profile name and the new phone line list
     * in a single event.
     */
    protected abstract void onConfigChange(WtcClient client, int opType, int transactionId, boolean reconnect, int configChange, int channelId, String profileName, WtcpStringList phoneLineList);

    /**
     * Lookup results arrive page by page; pageNumber and numberOfPages let an implementation
     * collect all the pages for channelId.
     */
    protected abstract void onEndpointLookup(WtcClient client, int opType, int transactionId, int channelId, short pageNumber, short numberOfPages, WtcpEndpointInfoList endpoints);

    protected abstract void onEndpointLookupError(WtcClient client, int opType, int transactionId, int channelId, WtcpErrorCode errorCode);

    protected abstract void onEndpointPropertiesGet(WtcClient client, int opType, int transactionId, WtcpEndpointProperties endpointProperties);

    protected abstract void onEndpointPropertiesGetError(WtcClient client, int opType, int transactionId, WtcpErrorCode errorCode);

    protected abstract void onEndpointPropertiesSet(WtcClient client, int opType, int transactionId, WtcpErrorCode errorCode);

    protected abstract void onEndpointPropertyFilterSet(WtcClient client, int opType, int transactionId, WtcpErrorCode errorCode);

    /**
     * Media events carry only the parsed header and the payload length.
     */
    protected abstract void onMessageReceivedMedia(WtcClient client, WtcpMediaHeader mediaHeader, int payloadLength);

    protected abstract void onPhoneLineSetActive(WtcClient client, int opType, int transactionId, WtcpErrorCode errorCode);

    protected abstract void onPhoneLineStatus(WtcClient client, int opType, int transactionId, String remoteEndpointLink, WtcpErrorCode errorCode);

    protected abstract void onPing(WtcClient client, int opType, int transactionId, short pingId);

    /**
     * Gets both the chosen proxy's info and the socket address it connected to.
     */
    protected abstract void onProxyConnected(WtcClient client, WtcProxyInfo proxyInfo, WtcInetSocketAddressPlatform addressProxy);

    protected abstract void onProxyConnecting(WtcClient client, WtcInetSocketAddressPlatform addressProxy);

    /**
     * Receives every proxy found, as an array.
     */
    protected abstract void onProxyLocated(WtcClient client, WtcProxyInfo[] proxyInfo);

    protected abstract void onProxyLocating(WtcClient client, WtcUri uri);

    /**
     * Both securing events carry the key exchange size.
     */
    protected abstract void onProxySecured(WtcClient client, int kexSize);

    protected abstract void onProxySecuring(WtcClient client, int kexSize);

    protected abstract void onSessionClose(WtcClient client, int opType, int transactionId, WtcpErrorCode errorCode);

    /**
     * Passes the session id, the server time and the server version string.
     */
    protected abstract void onSessionOpen(WtcClient client, int opType, int transactionId, String sessionId, WtcInt32 serverTime, WtcVersionString version);

    protected abstract void onSessionOpenError(WtcClient client, int opType, int transactionId, WtcpErrorCode errorCode);

    /**
     * Takes the error code first and the session id after it, the reverse of onSessionOpen.
     */
    protected abstract void onSessionResume(WtcClient client, int opType, int transactionId, WtcpErrorCode errorCode, String sessionId);

    /**
     * Also passes the profile list along with the error.
     */
    protected abstract void onSetCredentialsError(WtcClient client, int opType, int transactionId, WtcpErrorCode errorCode, WtcpProfileInfoList profiles);
}
