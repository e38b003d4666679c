package com.telraren.wave.thinclient.util;

/**
 * A version as the server sends it, such as "1.2.3.4".
 */
public class WtcVersionString {
    private final String mVersion;

    public WtcVersionString(String version) {
        mVersion = version;
    }

    @Override
    public String toString() {
        return mVersion;
    }
}
