package com.telraren.wave.thinclient.protocol.types;

import com.telraren.wave.thinclient.util.IWtcMemoryStream;

/**
 * The result of answering a call.
 */
public class WtcpCallAnswer implements IWtcpSendable {
    public WtcpErrorCode errorCode;
    public int callId;

    public WtcpCallAnswer(WtcpErrorCode errorCode, int callId) {
        this.errorCode = errorCode;
        this.callId = callId;
    }

    public WtcpCallAnswer(IWtcMemoryStream stream) {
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
