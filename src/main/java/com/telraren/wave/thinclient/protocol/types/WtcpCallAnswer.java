package com.telraren.wave.thinclient.protocol.types;

import com.telraren.wave.thinclient.util.IWtcMemoryStream;

/**
 * The result of answering a call. Laid out as WtcpCallInfo.
 */
public class WtcpCallAnswer extends WtcpCallInfo {
    public WtcpCallAnswer(WtcpErrorCode errorCode, int callId) {
        super(errorCode, callId);
    }

    public WtcpCallAnswer(IWtcMemoryStream stream) {
        super(stream);
    }
}
