/*
 * A list of channel ids. Each id is written as its raw int32 value and read back through
 * WtcInt32.valueOf, and the stream constructor fills the list through the inherited
 * loadNetworkToHostOrder.
 */
package com.telraren.wave.thinclient.protocol.types;

import com.telraren.wave.thinclient.util.IWtcMemoryStream;
import com.telraren.wave.thinclient.util.WtcInt32;

/**
 * Channel ids, each an int32 on the wire.
 */
public class WtcpChannelIdList extends WtcpList<WtcInt32> {
    private static final long serialVersionUID = 1L;

    public WtcpChannelIdList() {
    }

    public WtcpChannelIdList(IWtcMemoryStream stream) {
        loadNetworkToHostOrder(stream);
    }

    protected void dump(WtcInt32 channelId, IWtcMemoryStream stream) {
        stream.writeInt32(channelId.value);
    }

    protected WtcInt32 load(IWtcMemoryStream stream) {
        return WtcInt32.valueOf(stream.readInt32(), true);
    }
}
