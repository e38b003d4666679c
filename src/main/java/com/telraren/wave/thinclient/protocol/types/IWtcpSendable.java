package com.telraren.wave.thinclient.protocol.types;

import com.telraren.wave.thinclient.util.IWtcMemoryStream;

/**
 * A payload value that writes itself to a message stream, in network byte order. Each such type
 * also has a constructor that reads it back from a stream.
 */
public interface IWtcpSendable {
    void dumpHostToNetworkOrder(IWtcMemoryStream stream);
}
