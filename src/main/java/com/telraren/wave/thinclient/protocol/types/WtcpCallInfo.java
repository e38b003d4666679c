package com.telraren.wave.thinclient.protocol.types;

import com.telraren.wave.thinclient.util.IWtcMemoryStream;

/**
 * The reply to a call request: its result and the call id the server gave it.
 */
public class WtcpCallInfo implements IWtcpSendable {
    public WtcpErrorCode errorCode;
    public int callId;

    public WtcpCallInfo(WtcpErrorCode errorCode, int callId) {
        this.errorCode = errorCode;
        this.callId = callId;
    }

    public WtcpCallInfo(IWtcMemoryStream stream) {
        this(new WtcpErrorCode(stream), stream.readInt32());
    }

    public void dumpHostToNetworkOrder(IWtcMemoryStream stream) {
        errorCode.dumpHostToNetworkOrder(stream);
        stream.writeInt32(callId);
    }

    @Override
    public String toString() {
        return "{errorCode=" + errorCode + ",callId=" + callId + "}";
    }
}
