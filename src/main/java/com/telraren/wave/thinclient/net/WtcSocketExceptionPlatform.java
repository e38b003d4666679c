/*
 * SocketException subtype, created with or without a detail message.
 */
package com.telraren.wave.thinclient.net;

import java.net.SocketException;

public class WtcSocketExceptionPlatform extends SocketException {
    public WtcSocketExceptionPlatform() {
    }

    public WtcSocketExceptionPlatform(String detailMessage) {
        super(detailMessage);
    }
}
