/*
 * Reports how far an outgoing call has come, as an int32 call id followed by one int8 progress
 * byte whose known values are the PROGRESS_ constants. The stream constructor reads back exactly
 * the two fields dumpHostToNetworkOrder writes.
 */
package com.telraren.wave.thinclient.protocol.types;

import com.telraren.wave.thinclient.util.IWtcMemoryStream;

/**
 * How far an outgoing call has come: call id and one of the PROGRESS_ values.
 */
public class WtcpCallProgress implements IWtcpSendable {
    /**
     * The values run 1 to 3 in the order proceeding, ringing, connected; the read and write paths
     * pass any other byte through unchanged.
     */
    public static final byte PROGRESS_PROCEEDING = 1;
    public static final byte PROGRESS_RINGING = 2;
    public static final byte PROGRESS_CONNECTED = 3;

    public int callId;
    public byte progress;

    public WtcpCallProgress(int callId, byte progress) {
        this.callId = callId;
        this.progress = progress;
    }

    public WtcpCallProgress(IWtcMemoryStream stream) {
        this(stream.readInt32(), stream.readInt8());
    }

    public void dumpHostToNetworkOrder(IWtcMemoryStream stream) {
        stream.writeInt32(callId);
        stream.writeInt8(progress);
    }

    @Override
    public String toString() {
        return "{callId=" + callId + ",progress=" + progress + "}";
    }
}
