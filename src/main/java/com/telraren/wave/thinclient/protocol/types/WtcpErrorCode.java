package com.telraren.wave.thinclient.protocol.types;

import com.telraren.wave.thinclient.util.IWtcMemoryStream;

/**
 * The result of a request, a uint16 on the wire; 0 is OK.
 */
public class WtcpErrorCode implements IWtcpSendable {
    public static final int CODE_OK = 0;
    /** The request is not known or not allowed. */
    public static final int CODE_INVALID_REQUEST = 1;
    public static final int CODE_INCORRECT_USERNAME_OR_PASSWORD = 5;
    /** The profile asked for is not the user's; the client retries with the first profile. */
    public static final int CODE_INVALID_PROFILE = 8;
    /** The talk floor is denied (so are 59 and 63). */
    public static final int CODE_PUSH_TO_TALK_DENIED = 10;
    public static final int CODE_NOT_FOUND = 20;
    /** The phone line is to be activated again later. */
    public static final int CODE_TRY_AGAIN_LATER = 26;

    public static final WtcpErrorCode OK = new WtcpErrorCode(CODE_OK);

    private final int mErrorCode;

    public WtcpErrorCode(int errorCode) {
        mErrorCode = errorCode;
    }

    public WtcpErrorCode(IWtcMemoryStream stream) {
        this(stream.readUInt16());
    }

    public boolean isOK() {
        return mErrorCode == CODE_OK;
    }

    public boolean isError() {
        return !isOK();
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public void dumpHostToNetworkOrder(IWtcMemoryStream stream) {
        stream.writeUInt16(mErrorCode);
    }

    @Override
    public String toString() {
        return isOK() ? "OK" : "ERROR(" + mErrorCode + ")";
    }
}
