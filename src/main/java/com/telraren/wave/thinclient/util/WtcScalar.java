package com.telraren.wave.thinclient.util;

/**
 * Base of the fixed-width integers that a WtcpMessage payload accepts; each is written with its own
 * width.
 */
public abstract class WtcScalar {
}
