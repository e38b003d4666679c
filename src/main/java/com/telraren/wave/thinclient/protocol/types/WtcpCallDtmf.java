/*
 * Carries DTMF digits for one call as an int32 call id followed by a string. The stream
 * constructor reads the fields in the same order that dumpHostToNetworkOrder writes them.
 */
package com.telraren.wave.thinclient.protocol.types;

import com.telraren.wave.thinclient.util.IWtcMemoryStream;

/**
 * DTMF digits sent on a call.
 */
public class WtcpCallDtmf implements IWtcpSendable {
    public int callId;
    public String digits;

    public WtcpCallDtmf(int callId, String digits) {
        this.callId = callId;
        this.digits = digits;
    }

    public WtcpCallDtmf(IWtcMemoryStream stream) {
        // Arguments are evaluated left to right, so the call id is read before the digits,
        // matching the write order.
        this(stream.readInt32(), stream.readString());
    }

    public void dumpHostToNetworkOrder(IWtcMemoryStream stream) {
        stream.writeInt32(callId);
        stream.writeString(digits);
    }

    @Override
    public String toString() {
        return "{callId=" + callId + ",digits=" + digits + "}";
    }
}
