/*
 * Describes an incoming call, encoded as int32 call id, int8 call type, then three strings: phone
 * line, remote number and remote name. The stream constructor and dumpHostToNetworkOrder must keep
 * this same order, so a change to one has to be made in the other.
 */
package com.telraren.wave.thinclient.protocol.types;

import com.telraren.wave.thinclient.util.IWtcMemoryStream;

/**
 * An incoming call: call id, call type, the called phone line, the caller's number and name.
 */
public class WtcpCallOffer implements IWtcpSendable {
    public int callId;
    /**
     * Stored as one signed byte on the wire, so a value above 127 reads back negative.
     */
    public byte callType;
    public String phoneLine;
    public String remoteNumber;
    public String remoteName;

    public WtcpCallOffer(int callId, byte callType, String phoneLine, String remoteNumber, String remoteName) {
        this.callId = callId;
        this.callType = callType;
        this.phoneLine = phoneLine;
        this.remoteNumber = remoteNumber;
        this.remoteName = remoteName;
    }

    public WtcpCallOffer(IWtcMemoryStream stream) {
        // The three readString calls map to phoneLine, remoteNumber and remoteName purely by
        // position.
        this(stream.readInt32(), stream.readInt8(), stream.readString(), stream.readString(), stream.readString());
    }

    public void dumpHostToNetworkOrder(IWtcMemoryStream stream) {
        stream.writeInt32(callId);
        stream.writeInt8(callType);
        stream.writeString(phoneLine);
        stream.writeString(remoteNumber);
        stream.writeString(remoteName);
    }

    @Override
    public String toString() {
        return "{callId=" + callId + ",callType=" + callType + ",phoneLine=" + phoneLine + ",remoteNumber=" + remoteNumber + ",remoteName=" + remoteName + "}";
    }
}
