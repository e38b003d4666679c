/*
 * Tracks private calls by call id, and pending call and DTMF requests by transaction id, so that
 * replies arriving from a line's stack can be matched to the call they concern. The send methods
 * find the call's line and send on that line's stack, keeping the arguments of any request whose
 * reply does not repeat them. The on* handlers take the decoded replies and unsolicited messages,
 * update the call table, and offer the listener an event built around a WtcClientPhoneCall; the
 * raw protocol event follows when that returns false or no call is known. A call enters mCalls on
 * a successful make reply or an offer, and leaves it only on a hangup.
 */
package com.telraren.wave.thinclient;

import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.protocol.headers.WtcpControlHeader;
import com.telraren.wave.thinclient.protocol.types.WtcpCallAnswer;
import com.telraren.wave.thinclient.protocol.types.WtcpCallDtmf;
import com.telraren.wave.thinclient.protocol.types.WtcpCallHangup;
import com.telraren.wave.thinclient.protocol.types.WtcpCallInfo;
import com.telraren.wave.thinclient.protocol.types.WtcpCallOffer;
import com.telraren.wave.thinclient.protocol.types.WtcpCallProgress;
import com.telraren.wave.thinclient.protocol.types.WtcpErrorCode;
import com.telraren.wave.thinclient.util.WtcInt32;

import java.util.Hashtable;

/**
 * Keeps the private calls of a client's phone lines: sends the call requests on the line's stack
 * and turns their replies into WtcClientPhoneCall events, the rich event first and the raw one
 * when the rich one returns false, as WtcClientPhoneLineManager does.
 */
public class WtcClientPhoneCallManager {
    private static final String TAG = WtcLog.TAG(WtcClientPhoneCallManager.class);

    /** The arguments of a call request, kept until its reply. */
    private static class CallRequest {
        /**
         * callType is kept only for the error event, which reports the failed request's arguments;
         * a successful reply builds the call from phoneLine, destination and destinationName
         * instead.
         */
        final byte callType;
        final WtcClientPhoneLine phoneLine;
        final String destination;
        final String destinationName;

        CallRequest(byte callType, WtcClientPhoneLine phoneLine, String destination, String destinationName) {
            this.callType = callType;
            this.phoneLine = phoneLine;
            this.destination = destination;
            this.destinationName = destinationName;
        }
    }

    private final WtcClient mClient;
    private final WtcClientListener mListener;
    /**
     * Live calls keyed by the call id from a make reply or an offer; onCallMake and onCallOffer
     * add entries, and only onCallHangup removes them.
     */
    private final Hashtable<Integer, WtcClientPhoneCall> mCalls = new Hashtable<Integer, WtcClientPhoneCall>();
    /**
     * Pending make requests keyed by transaction id; each is removed by the matching onCallMake,
     * whether that reply reports success or failure.
     */
    private final Hashtable<Integer, CallRequest> mCallRequests = new Hashtable<Integer, CallRequest>();
    /**
     * Pending DTMF requests keyed by transaction id, holding the call id and digits that the reply
     * itself does not carry.
     */
    private final Hashtable<Integer, WtcpCallDtmf> mDtmfRequests = new Hashtable<Integer, WtcpCallDtmf>();

    public WtcClientPhoneCallManager(WtcClient client, WtcClientListener listener) {
        mClient = client;
        mListener = listener;
    }

    /**
     * Resolves the source number to its line and sends on that line's stack; the transaction id
     * returned is the key of the kept request until its reply arrives.
     */
    public Integer call(byte callType, String source, String destination, String destinationName) {
        WtcClientPhoneLine phoneLine = mClient.getPhoneLineManager().getPhoneLine(source);
        // Held until the request is kept, so a reply read at once still finds it: the reply's
        // remove waits on the same lock, the Hashtable's own.
        synchronized (mCallRequests) {
            Integer transactionId = phoneLine.getStack().sendCallMake(callType, source, destination, destinationName);
            mCallRequests.put(transactionId, new CallRequest(callType, phoneLine, destination, destinationName));
            return transactionId;
        }
    }

    /** @return the stack of the call's line, or null for an unknown call. */
    private WtcStack getStack(int callId) {
        WtcClientPhoneCall call = mCalls.get(callId);
        if (call == null) {
            WtcLog.warn(TAG, "unknown callId=" + callId);
            return null;
        }
        return call.mPhoneLine.getStack();
    }

    /**
     * answer, hangup and pushToTalk send nothing for an unknown call and return null instead of a
     * transaction id; nothing is kept for their replies, which carry the call id themselves.
     */
    public Integer answer(int callId) {
        WtcStack stack = getStack(callId);
        return (stack != null) ? stack.sendCallAnswer(callId) : null;
    }

    public Integer hangup(int callId) {
        WtcStack stack = getStack(callId);
        return (stack != null) ? stack.sendCallHangup(callId) : null;
    }

    public Integer dtmf(int callId, String digits) {
        WtcStack stack = getStack(callId);
        if (stack == null) {
            return null;
        }
        // Uses the same locking as call, so the reply's remove cannot run between the send and the
        // put.
        synchronized (mDtmfRequests) {
            Integer transactionId = stack.sendCallDtmf(callId, digits);
            mDtmfRequests.put(transactionId, new WtcpCallDtmf(callId, digits));
            return transactionId;
        }
    }

    public Integer pushToTalk(int callId, boolean on) {
        WtcStack stack = getStack(callId);
        return (stack != null) ? stack.sendCallPushToTalk(callId, on) : null;
    }

    /**
     * On success this builds an outgoing call (the true argument) from the requested destination
     * and name; only the call id is taken from the reply.
     */
    public void onCallMake(WtcpControlHeader controlHeader, WtcpCallInfo callInfo) {
        int opType = controlHeader.getOpType();
        int transactionId = controlHeader.transactionId;
        CallRequest request = mCallRequests.remove(transactionId);
        boolean handled = false;
        // A reply with no kept request, e.g. a second reply to a transaction whose request the
        // first already removed, goes only to the raw event.
        if (request == null) {
            WtcLog.warn(TAG, "onCallMake: no request for " + controlHeader);
        } else if (callInfo.errorCode.isOK()) {
            WtcClientPhoneCall call = new WtcClientPhoneCall(this, request.phoneLine, callInfo.callId, true, request.destination, request.destinationName);
            mCalls.put(callInfo.callId, call);
            handled = mListener.onCallMake(mClient, opType, transactionId, call);
        } else {
            handled = mListener.onCallMakeError(mClient, opType, transactionId, request.callType, request.phoneLine, request.destination, request.destinationName, callInfo.errorCode);
        }
        // handled stays false when the request is unknown, so the raw event always follows in that
        // case; otherwise it depends on the listener's answer.
        if (!handled) {
            mListener.onCallMake(mClient, opType, transactionId, callInfo);
        }
    }

    public void onCallProgress(WtcpControlHeader controlHeader, WtcpCallProgress callProgress) {
        int opType = controlHeader.getOpType();
        int transactionId = controlHeader.transactionId;
        // Progress for an unknown call, or a progress value other than the three handled below,
        // leaves handled false and goes out only as the raw event.
        WtcClientPhoneCall call = mCalls.get(callProgress.callId);
        boolean handled = false;
        if (call != null) {
            switch (callProgress.progress) {
                case WtcpCallProgress.PROGRESS_PROCEEDING:
                    handled = mListener.onCallProceeding(mClient, opType, transactionId, call);
                    break;
                case WtcpCallProgress.PROGRESS_RINGING:
                    handled = mListener.onCallRinging(mClient, opType, transactionId, call);
                    break;
                case WtcpCallProgress.PROGRESS_CONNECTED:
                    // Set before the listener is called, so the listener already sees the call as
                    // connected; onCallHangup clears it.
                    call.mIsCallConnected = true;
                    handled = mListener.onCallConnected(mClient, opType, transactionId, call);
                    break;
            }
        }
        if (!handled) {
            mListener.onCallProgress(mClient, opType, transactionId, callProgress);
        }
    }

    public void onCallOffer(WtcpControlHeader controlHeader, WtcpCallOffer callOffer) {
        int opType = controlHeader.getOpType();
        int transactionId = controlHeader.transactionId;
        WtcClientPhoneLine phoneLine = mClient.getPhoneLineManager().getPhoneLine(callOffer.phoneLine);
        // An offer always creates and stores an incoming call (the false argument) from the
        // offered remote number and name, whether or not the listener handles it; an entry with
        // the same call id is replaced.
        WtcClientPhoneCall call = new WtcClientPhoneCall(this, phoneLine, callOffer.callId, false, callOffer.remoteNumber, callOffer.remoteName);
        mCalls.put(callOffer.callId, call);
        if (!mListener.onCallOffer(mClient, opType, transactionId, call)) {
            mListener.onCallOffer(mClient, opType, transactionId, callOffer);
        }
    }

    public void onCallAnswer(WtcpControlHeader controlHeader, WtcpCallAnswer callAnswer) {
        int opType = controlHeader.getOpType();
        int transactionId = controlHeader.transactionId;
        WtcClientPhoneCall call = mCalls.get(callAnswer.callId);
        boolean handled = false;
        if (call != null) {
            // The error code picks either the answered event or the answer-error event; if the
            // chosen one returns false, the raw event follows.
            handled = callAnswer.errorCode.isOK() ? mListener.onCallAnswered(mClient, opType, transactionId, call)
                    : mListener.onCallAnswerError(mClient, opType, transactionId, call, callAnswer.errorCode);
        }
        if (!handled) {
            mListener.onCallAnswer(mClient, opType, transactionId, callAnswer);
        }
    }

    public void onCallHangup(WtcpControlHeader controlHeader, WtcpCallHangup callHangup) {
        int opType = controlHeader.getOpType();
        int transactionId = controlHeader.transactionId;
        // Removed before the listener is told, so the call is already gone from the table while
        // the hangup is handled, and later requests for this id return null.
        WtcClientPhoneCall call = mCalls.remove(callHangup.callId);
        if (call != null) {
            call.mIsCallConnected = false;
        }
        if (call == null || !mListener.onCallHangup(mClient, opType, transactionId, call)) {
            mListener.onCallHangup(mClient, opType, transactionId, callHangup);
        }
    }

    /** The reply to a DTMF request; a null errorCode is an OK reply. */
    public void onCallDtmf(WtcpControlHeader controlHeader, WtcpErrorCode errorCode) {
        int opType = controlHeader.getOpType();
        int transactionId = controlHeader.transactionId;
        WtcpCallDtmf request = mDtmfRequests.remove(transactionId);
        WtcClientPhoneCall call = (request != null) ? mCalls.get(request.callId) : null;
        // A reply whose request is unknown, or whose call has hung up since, goes only to the raw
        // event; the rich event gets OK in place of a null code, while the raw event gets the code
        // as received.
        if (call == null || !mListener.onCallDtmf(mClient, opType, transactionId, call, request.digits, (errorCode == null) ? WtcpErrorCode.OK : errorCode)) {
            mListener.onCallDtmf(mClient, opType, transactionId, errorCode);
        }
    }

    /** DTMF digits from the remote side of a call. */
    public void onCallDtmf(WtcpControlHeader controlHeader, WtcpCallDtmf callDtmf) {
        int opType = controlHeader.getOpType();
        int transactionId = controlHeader.transactionId;
        WtcClientPhoneCall call = mCalls.get(callDtmf.callId);
        if (call == null || !mListener.onCallDtmf(mClient, opType, transactionId, call, callDtmf.digits)) {
            mListener.onCallDtmf(mClient, opType, transactionId, callDtmf);
        }
    }

    public void onCallPushToTalkOn(WtcpControlHeader controlHeader, WtcInt32 callId, WtcpErrorCode errorCode) {
        int opType = controlHeader.getOpType();
        int transactionId = controlHeader.transactionId;
        // The call id arrives wrapped in WtcInt32; its value keys the lookup, and the raw event
        // gets the wrapper unchanged.
        WtcClientPhoneCall call = mCalls.get(callId.value);
        if (call == null || !mListener.onCallPushToTalkOn(mClient, opType, transactionId, call, errorCode)) {
            mListener.onCallPushToTalkOn(mClient, opType, transactionId, callId, errorCode);
        }
    }

    public void onCallPushToTalkOff(WtcpControlHeader controlHeader, WtcInt32 callId, WtcpErrorCode errorCode) {
        int opType = controlHeader.getOpType();
        int transactionId = controlHeader.transactionId;
        WtcClientPhoneCall call = mCalls.get(callId.value);
        if (call == null || !mListener.onCallPushToTalkOff(mClient, opType, transactionId, call, errorCode)) {
            mListener.onCallPushToTalkOff(mClient, opType, transactionId, callId, errorCode);
        }
    }
}
