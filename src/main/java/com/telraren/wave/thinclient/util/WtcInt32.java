package com.telraren.wave.thinclient.util;

public class WtcInt32 extends WtcScalar {
    public final int value;

    public WtcInt32(int value) {
        this.value = value;
    }

    /**
     * @param isId true for an id used as a hash key; equality is by value either way, so keys built
     *            here and keys read from the wire always match.
     */
    public static WtcInt32 valueOf(int value, boolean isId) {
        return new WtcInt32(value);
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof WtcInt32) && ((WtcInt32) o).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
