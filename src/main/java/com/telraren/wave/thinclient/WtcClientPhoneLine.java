package com.telraren.wave.thinclient;

import com.telraren.wave.thinclient.protocol.WtcpConstants;

/**
 * A phone line of the signed-in profile, on which private calls are made and received.
 */
public class WtcClientPhoneLine {
    private final WtcStack mStack;
    private final WtcClientPhoneLineManager mManager;
    private final String mNumber;

    /** Written by the manager as activation responses and status messages arrive. */
    protected boolean mIsActivated;

    public WtcClientPhoneLine(WtcStack stack, WtcClientPhoneLineManager manager, String number) {
        mStack = stack;
        mManager = manager;
        mNumber = number;
    }

    public String getNumber() {
        return mNumber;
    }

    public WtcStack getStack() {
        return mStack;
    }

    public boolean getIsActivated() {
        return mIsActivated;
    }

    public Integer activate(boolean on) {
        return mManager.activate(this, on);
    }

    /** Calls a number from this line. @return the transaction id of the request. */
    public Integer callNumber(String remoteNumber, String remoteName) {
        return mManager.getPhoneCallManager().call(WtcpConstants.WtcpCallType.Phone, mNumber, remoteNumber, remoteName);
    }

    @Override
    public String toString() {
        return "{number=\"" + mNumber + "\",activated=" + mIsActivated + "}";
    }
}
