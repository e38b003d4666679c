/*
 * Unsigned 32-bit scalar held in a long so values up to 4294967295 stay positive.
 */
package com.telraren.wave.thinclient.util;

public class WtcUInt32 extends WtcScalar {
    public final long value;

    public WtcUInt32(long value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
