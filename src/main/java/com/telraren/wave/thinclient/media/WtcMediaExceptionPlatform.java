package com.telraren.wave.thinclient.media;

/** Raised when the speaker cannot be opened or written. */
@SuppressWarnings("serial")
public class WtcMediaExceptionPlatform extends Exception {
}
