/*
 * Holds an unsigned 8-bit value, widened into a short so it can hold the range 0 to 255, and
 * prints it as that decimal number.
 */
package com.telraren.wave.thinclient.util;

public class WtcUInt8 extends WtcScalar {
    public final short value;

    public WtcUInt8(short value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
