/*
 * Defines the callbacks a WtcStack reports through, as an abstract class whose methods are all
 * abstract, so a subclass must implement every one. Methods that report a received control message
 * take the stack and its WtcpControlHeader first, then the decoded fields. The connection-progress
 * methods, onDisconnected and onPingRequestRxTimeout take no header; they carry addresses, proxy
 * info, key-exchange sizes or timings instead. Several names are overloaded so that success and
 * failure arrive through different signatures: one overload takes the decoded payload, another a
 * WtcpErrorCode.
 */
package com.telraren.wave.thinclient;

import com.telraren.wave.thinclient.net.WtcInetSocketAddressPlatform;
import com.telraren.wave.thinclient.net.WtcUri;
import com.telraren.wave.thinclient.protocol.headers.WtcpControlHeader;
import com.telraren.wave.thinclient.protocol.headers.WtcpMediaHeader;
import com.telraren.wave.thinclient.protocol.types.WtcpAddressBookInfoList;
import com.telraren.wave.thinclient.protocol.types.WtcpCallAnswer;
import com.telraren.wave.thinclient.protocol.types.WtcpCallDtmf;
import com.telraren.wave.thinclient.protocol.types.WtcpCallHangup;
import com.telraren.wave.thinclient.protocol.types.WtcpCallInfo;
import com.telraren.wave.thinclient.protocol.types.WtcpCallOffer;
import com.telraren.wave.thinclient.protocol.types.WtcpCallProgress;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelActivity;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelIdErrorDictionary;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelInfoList;
import com.telraren.wave.thinclient.protocol.types.WtcpEndpointInfoList;
import com.telraren.wave.thinclient.protocol.types.WtcpEndpointProperties;
import com.telraren.wave.thinclient.protocol.types.WtcpErrorCode;
import com.telraren.wave.thinclient.protocol.types.WtcpKeyValueList;
import com.telraren.wave.thinclient.protocol.types.WtcpProfileInfoList;
import com.telraren.wave.thinclient.protocol.types.WtcpStringList;
import com.telraren.wave.thinclient.util.WtcInt16;
import com.telraren.wave.thinclient.util.WtcInt32;
import com.telraren.wave.thinclient.util.WtcVersionString;

/**
 * The events of a WtcStack: connection progress, and each response or unsolicited message with
 * its decoded payload. Callbacks run on the stack's reader thread.
 */
public abstract class WtcStackListener {
    protected abstract void onAddressBook(WtcStack stack, WtcpControlHeader controlHeader, WtcInt16 version, WtcpErrorCode errorCode, WtcpAddressBookInfoList addressBookInfoList);

    protected abstract void onCallAnswer(WtcStack stack, WtcpControlHeader controlHeader, WtcpCallAnswer callAnswer);

    /**
     * There are three onCallDtmf overloads: header only, a decoded WtcpCallDtmf, or an error code;
     * the header-only form carries nothing beyond the WtcpControlHeader itself.
     */
    protected abstract void onCallDtmf(WtcStack stack, WtcpControlHeader controlHeader);

    protected abstract void onCallDtmf(WtcStack stack, WtcpControlHeader controlHeader, WtcpCallDtmf callDtmf);

    protected abstract void onCallDtmf(WtcStack stack, WtcpControlHeader controlHeader, WtcpErrorCode errorCode);

    protected abstract void onCallHangup(WtcStack stack, WtcpControlHeader controlHeader, WtcpCallHangup callHangup);

    protected abstract void onCallMake(WtcStack stack, WtcpControlHeader controlHeader, WtcpCallInfo callInfo);

    protected abstract void onCallOffer(WtcStack stack, WtcpControlHeader controlHeader, WtcpCallOffer callOffer);

    protected abstract void onCallProgress(WtcStack stack, WtcpControlHeader controlHeader, WtcpCallProgress callProgress);

    /**
     * Push-to-talk results come back as the call id plus an error code in one call, rather than
     * split into success and error overloads.
     */
    protected abstract void onCallPushToTalkOff(WtcStack stack, WtcpControlHeader controlHeader, WtcInt32 callId, WtcpErrorCode errorCode);

    protected abstract void onCallPushToTalkOn(WtcStack stack, WtcpControlHeader controlHeader, WtcInt32 callId, WtcpErrorCode errorCode);

    protected abstract void onChannelActivity(WtcStack stack, WtcpControlHeader controlHeader, WtcpChannelActivity channelActivity);

    protected abstract void onChannelActivity(WtcStack stack, WtcpControlHeader controlHeader, WtcpErrorCode errorCode);

    protected abstract void onChannelMute(WtcStack stack, WtcpControlHeader controlHeader, WtcpChannelIdErrorDictionary channelIdErrors);

    /**
     * Both onChannelPropertiesGet overloads receive the channel id as a plain int, so a result can
     * be matched to its channel whether it carries properties or an error.
     */
    protected abstract void onChannelPropertiesGet(WtcStack stack, WtcpControlHeader controlHeader, int channelId, WtcpErrorCode errorCode);

    protected abstract void onChannelPropertiesGet(WtcStack stack, WtcpControlHeader controlHeader, int channelId, WtcpKeyValueList keyValues);

    protected abstract void onChannelPropertiesSet(WtcStack stack, WtcpControlHeader controlHeader, int channelId, WtcpErrorCode errorCode);

    protected abstract void onChannelPushToTalk(WtcStack stack, WtcpControlHeader controlHeader, WtcpChannelIdErrorDictionary channelIdErrors);

    protected abstract void onChannelSetActive(WtcStack stack, WtcpControlHeader controlHeader, WtcpChannelIdErrorDictionary channelIdErrors);

    /**
     * All configuration-change fields arrive together in one call, with reconnect as a boolean and
     * the kind of change as a bare int changeType.
     */
    protected abstract void onConfigChange(WtcStack stack, WtcpControlHeader controlHeader, boolean reconnect, int changeType, int channelId, String profileName, WtcpStringList phoneLines);

    /**
     * The exception parameter is typed Exception, wider than WtcStackException, so reading a
     * reason's data needs an instanceof check. Examples are
     * WtcStackSessionCloseException.errorCode and
     * WtcStackReadUnknownMessageTypeException.messageType; connection statistics come with it.
     */
    protected abstract void onDisconnected(WtcStack stack, WtcInetSocketAddressPlatform proxyAddress, Exception exception, WtcConnectionStatistics connectionStatistics);

    protected abstract void onEndpointLookup(WtcStack stack, WtcpControlHeader controlHeader, int channelId, WtcpErrorCode errorCode);

    /**
     * A successful lookup arrives as one page of results, with pageNumber and numberOfPages as
     * shorts, so a listener wanting the full endpoint list combines the pages.
     */
    protected abstract void onEndpointLookup(WtcStack stack, WtcpControlHeader controlHeader, int channelId, short pageNumber, short numberOfPages, WtcpEndpointInfoList endpoints);

    protected abstract void onEndpointPropertiesGet(WtcStack stack, WtcpControlHeader controlHeader, WtcpEndpointProperties keyValues);

    protected abstract void onEndpointPropertiesGet(WtcStack stack, WtcpControlHeader controlHeader, WtcpErrorCode errorCode);

    protected abstract void onEndpointPropertiesSet(WtcStack stack, WtcpControlHeader controlHeader, WtcpErrorCode errorCode);

    protected abstract void onEndpointPropertyFilterSet(WtcStack stack, WtcpControlHeader controlHeader, WtcpErrorCode errorCode);

    /**
     * Only the media header and the message length are passed, with no decoded payload object,
     * unlike the control callbacks.
     */
    protected abstract void onMessageReceivedMedia(WtcStack stack, WtcpMediaHeader mediaHeader, int messageLength);

    protected abstract void onPhoneLineStatus(WtcStack stack, WtcpControlHeader controlHeader, String phoneLine, WtcpErrorCode errorCode);

    protected abstract void onPhoneLinesSetActive(WtcStack stack, WtcpControlHeader controlHeader, WtcpErrorCode errorCode);

    protected abstract void onPing(WtcStack stack, WtcpControlHeader controlHeader, short pingId);

    /**
     * Receives one WtcProxyInfo and its address, while onProxyLocated receives the whole located
     * array.
     */
    protected abstract void onProxyConnected(WtcStack stack, WtcProxyInfo proxyInfo, WtcInetSocketAddressPlatform proxyAddress);

    protected abstract void onProxyConnecting(WtcStack stack, WtcInetSocketAddressPlatform addressProxy);

    protected abstract void onProxyLocated(WtcStack stack, WtcProxyInfo[] proxyInfos);

    protected abstract void onProxyLocating(WtcStack stack, WtcUri remoteAddress);

    /**
     * Both securing callbacks report only the key-exchange size as an int.
     */
    protected abstract void onProxySecured(WtcStack stack, int kexSize);

    protected abstract void onProxySecuring(WtcStack stack, int kexSize);

    protected abstract void onSessionClose(WtcStack stack, WtcpControlHeader controlHeader, WtcpErrorCode errorCode);

    /**
     * Success passes the session id, server time and server version; failure goes to the overload
     * below with only an error code.
     */
    protected abstract void onSessionOpen(WtcStack stack, WtcpControlHeader controlHeader, String sessionId, WtcInt32 serverTime, WtcVersionString serverVersion);

    protected abstract void onSessionOpen(WtcStack stack, WtcpControlHeader controlHeader, WtcpErrorCode errorCode);

    /**
     * Unlike onSessionOpen, resume reports the error code and the session id together in one
     * signature.
     */
    protected abstract void onSessionResume(WtcStack stack, WtcpControlHeader controlHeader, WtcpErrorCode errorCode, String sessionId);

    /**
     * The profile index is a byte given alongside the profiles list; the failure overload below
     * still receives a WtcpProfileInfoList besides its error code.
     */
    protected abstract void onSetCredentials(WtcStack stack, WtcpControlHeader controlHeader, String localEndpointId, byte profileIndex, WtcpProfileInfoList profiles, WtcpChannelInfoList channels, WtcpStringList phoneLines);

    protected abstract void onSetCredentials(WtcStack stack, WtcpControlHeader controlHeader, WtcpErrorCode errorCode, WtcpProfileInfoList profiles);

    /**
     * This is the one public method and the one that returns a value. Given the timeout, the time
     * elapsed and the id of the last ping request sent, the implementation returns a short to the
     * stack.
     */
    public abstract short onPingRequestRxTimeout(WtcStack stack, long timeoutMs, long elapsedMs, short lastPingRequestTxId);
}
