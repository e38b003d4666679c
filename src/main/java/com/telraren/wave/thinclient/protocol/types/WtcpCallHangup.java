package com.telraren.wave.thinclient.protocol.types;

import com.telraren.wave.thinclient.util.IWtcMemoryStream;

/**
 * The end of a call, with its reason. Laid out as WtcpCallInfo.
 */
public class WtcpCallHangup extends WtcpCallInfo {
    public WtcpCallHangup(WtcpErrorCode errorCode, int callId) {
        super(errorCode, callId);
    }

    public WtcpCallHangup(IWtcMemoryStream stream) {
        super(stream);
    }
}
