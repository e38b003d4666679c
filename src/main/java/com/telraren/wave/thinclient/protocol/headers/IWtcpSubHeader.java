/*
 * Base for the control and media sub-headers: adds the message type that WtcpMessage uses to
 * select and write the matching sub-header.
 */
package com.telraren.wave.thinclient.protocol.headers;

import com.telraren.wave.thinclient.util.IWtcMemoryStream;

/**
 * Base class of WTCP subheaders.
 */
public abstract class IWtcpSubHeader extends IWtcpHeader {
    protected IWtcpSubHeader() {
    }

    protected IWtcpSubHeader(final IWtcMemoryStream buffer) {
        super(buffer);
    }

    public abstract int getMessageType();
}
