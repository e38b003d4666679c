/*
 * Holds a left and right volume as two ints, 100 each by default, and compares, hashes and prints
 * them by value, so two pairs with the same levels count as equal.
 */
package com.telraren.wave.thinclient.util;

/**
 * A left and right volume pair, as the "@V" channel property carries it ("left,right").
 */
public class StereoVolume {
    private int mLeft;
    private int mRight;

    public StereoVolume() {
        this(100, 100);
    }

    public StereoVolume(int left, int right) {
        set(left, right);
    }

    public int getLeft() {
        return mLeft;
    }

    public int getRight() {
        return mRight;
    }

    public void set(int left, int right) {
        mLeft = left;
        mRight = right;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof StereoVolume) && ((StereoVolume) o).mLeft == mLeft && ((StereoVolume) o).mRight == mRight;
    }

    @Override
    public int hashCode() {
        return mLeft * 31 + mRight;
    }

    @Override
    public String toString() {
        // Prints with a bare comma and no spaces, so left 80 and right 100 give "80,100", the
        // property's own format.
        return mLeft + "," + mRight;
    }
}
