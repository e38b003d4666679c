/*
 * Describes one channel, written as int32 id, int32 flags and a string name, and read back in that
 * order by the stream constructor. WtcpChannelInfoList.sort compares names, so a null name makes
 * that sort throw NullPointerException.
 */
package com.telraren.wave.thinclient.protocol.types;

import com.telraren.wave.thinclient.util.IWtcMemoryStream;

/**
 * A channel of the user's profile: int32 id, int32 flags, name.
 */
public class WtcpChannelInfo implements IWtcpSendable {
    public int id;
    public int flags;
    public String name;

    public WtcpChannelInfo(int id, int flags, String name) {
        this.id = id;
        this.flags = flags;
        this.name = name;
    }

    public WtcpChannelInfo(IWtcMemoryStream stream) {
        this(stream.readInt32(), stream.readInt32(), stream.readString());
    }

    public void dumpHostToNetworkOrder(IWtcMemoryStream stream) {
        stream.writeInt32(id);
        stream.writeInt32(flags);
        stream.writeString(name);
    }

    @Override
    public String toString() {
        return "{id=" + id + ",flags=" + flags + ",name=\"" + name + "\"}";
    }
}
