package com.telraren.wave.thinclient;

/**
 * The state of one channel action (active, talk or mute): on as the server last confirmed it,
 * and whether a request to turn it on (oning) or off (offing) is in flight. on and offing can both
 * hold while an off request is awaited.
 */
public class WtcClientChannelAction {
    private boolean mOning;
    private boolean mOn;
    private boolean mOffing;

    public boolean isAnyTrue() {
        return mOning || mOn || mOffing;
    }

    public boolean isOn() {
        return mOn;
    }

    /** Confirms the state and ends any request in flight. @return the previous on state. */
    public boolean setOn(boolean on) {
        boolean wasOn = mOn;
        mOn = on;
        mOning = false;
        mOffing = false;
        return wasOn;
    }

    public void setOning() {
        mOning = true;
        mOffing = false;
    }

    public void setOffing() {
        mOffing = true;
        mOning = false;
    }

    public boolean isOffing() {
        return mOffing;
    }

    public boolean isOningOrOn() {
        return mOning || mOn;
    }

    @Override
    public String toString() {
        return "{oning=" + mOning + ",on=" + mOn + ",offing=" + mOffing + "}";
    }
}
