/*
 * Signed 16-bit scalar; the constructor truncates, so 40000 is stored as -25536.
 */
package com.telraren.wave.thinclient.util;

public class WtcInt16 extends WtcScalar {
    public final short value;

    public WtcInt16(int value) {
        this.value = (short) value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
