/*
 * Profile id and name, written as two strings in that order. The stream constructor reads them
 * back in the same order.
 */
package com.telraren.wave.thinclient.protocol.types;

import com.telraren.wave.thinclient.util.IWtcMemoryStream;

/**
 * A profile the user may sign in with: id and name.
 */
public class WtcpProfileInfo implements IWtcpSendable {
    public String id;
    public String name;

    public WtcpProfileInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public WtcpProfileInfo(IWtcMemoryStream stream) {
        // The first readString() becomes id and the second becomes name, since arguments evaluate
        // left to right.
        this(stream.readString(), stream.readString());
    }

    public void dumpHostToNetworkOrder(IWtcMemoryStream stream) {
        stream.writeString(id);
        stream.writeString(name);
    }

    @Override
    public String toString() {
        return "{id=\"" + id + "\",name=\"" + name + "\"}";
    }
}
