package com.telraren.wave.thinclient;

/**
 * A private call on a phone line. The manager hands out one instance per call, so the same
 * object comes back in every event of the call.
 */
public class WtcClientPhoneCall {
    private final WtcClientPhoneCallManager mManager;
    protected final WtcClientPhoneLine mPhoneLine;
    protected final int mCallId;
    private final boolean mIsOutgoingCall;
    private final String mRemoteNumber;
    private final String mRemoteName;
    /** Set by the manager when the call connects. */
    protected boolean mIsCallConnected;

    protected WtcClientPhoneCall(WtcClientPhoneCallManager manager, WtcClientPhoneLine phoneLine, int callId, boolean isOutgoingCall, String remoteNumber, String remoteName) {
        mManager = manager;
        mPhoneLine = phoneLine;
        mCallId = callId;
        mIsOutgoingCall = isOutgoingCall;
        mRemoteNumber = remoteNumber;
        mRemoteName = remoteName;
    }

    public boolean getIsOutgoingCall() {
        return mIsOutgoingCall;
    }

    public boolean getIsCallConnected() {
        return mIsCallConnected;
    }

    public String getRemoteNumber() {
        return mRemoteNumber;
    }

    public Integer pushToTalk(boolean on) {
        return mManager.pushToTalk(mCallId, on);
    }

    public Integer answer() {
        return mManager.answer(mCallId);
    }

    public Integer hangup() {
        return mManager.hangup(mCallId);
    }

    @Override
    public String toString() {
        return "{callId=" + mCallId + ",line=" + mPhoneLine + ",outgoing=" + mIsOutgoingCall + ",remote=\"" + mRemoteNumber + "\",name=\"" + mRemoteName
                + "\",connected=" + mIsCallConnected + "}";
    }
}
