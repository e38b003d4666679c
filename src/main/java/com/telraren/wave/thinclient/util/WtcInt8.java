/*
 * Signed 8-bit scalar, written with a one-byte width and printed in decimal.
 */
package com.telraren.wave.thinclient.util;

public class WtcInt8 extends WtcScalar {
    public final byte value;

    public WtcInt8(byte value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
