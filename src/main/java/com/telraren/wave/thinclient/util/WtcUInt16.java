/*
 * Unsigned 16-bit scalar held in an int so values up to 65535 stay positive.
 */
package com.telraren.wave.thinclient.util;

public class WtcUInt16 extends WtcScalar {
    public final int value;

    public WtcUInt16(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
