package com.telraren.wave.thinclient.protocol.types;

import com.telraren.wave.thinclient.util.IWtcMemoryStream;

/**
 * The end of a call, with its reason.
 */
public class WtcpCallHangup implements IWtcpSendable {
    public WtcpErrorCode errorCode;
    public int callId;

    public WtcpCallHangup(WtcpErrorCode errorCode, int callId) {
        this.errorCode = errorCode;
        this.callId = callId;
    }

    public WtcpCallHangup(IWtcMemoryStream stream) {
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
