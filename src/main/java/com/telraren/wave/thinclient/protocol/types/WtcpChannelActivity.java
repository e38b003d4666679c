/*
 * Reports activity on one channel, encoded as int32 id, int32 flags, uint16 member count, then the
 * changed endpoints as a WtcpEndpointInfoList. The count and the list are independent:
 * endpointCount counts all members, while the list holds only the endpoints that changed. The
 * list's size is therefore not the member count.
 */
package com.telraren.wave.thinclient.protocol.types;

import com.telraren.wave.thinclient.util.IWtcMemoryStream;

/**
 * Who is on a channel and who talks: int32 channel id, int32 flags, uint16 endpoint count (all
 * members), then the endpoints whose state changed.
 */
public class WtcpChannelActivity implements IWtcpSendable {
    public int channelId;
    public int channelFlags;
    /**
     * Kept as a short, so a count from 32768 to 65535 reads back negative; e.g. 40000 becomes
     * -25536.
     */
    public short endpointCount;
    public WtcpEndpointInfoList activityEndpoints;

    public WtcpChannelActivity(int channelId, int channelFlags, short endpointCount, WtcpEndpointInfoList activityEndpoints) {
        this.channelId = channelId;
        this.channelFlags = channelFlags;
        this.endpointCount = endpointCount;
        this.activityEndpoints = activityEndpoints;
    }

    public WtcpChannelActivity(IWtcMemoryStream stream) {
        // The endpoint list follows the three fixed fields on the wire, so it is read last.
        this(stream.readInt32(), stream.readInt32(), (short) stream.readUInt16(), new WtcpEndpointInfoList(stream));
    }

    public void dumpHostToNetworkOrder(IWtcMemoryStream stream) {
        stream.writeInt32(channelId);
        stream.writeInt32(channelFlags);
        stream.writeUInt16(endpointCount);
        activityEndpoints.dumpHostToNetworkOrder(stream);
    }

    @Override
    public String toString() {
        return "{channelId=" + channelId + ",flags=" + channelFlags + ",count=" + endpointCount + ",endpoints=" + activityEndpoints + "}";
    }
}
