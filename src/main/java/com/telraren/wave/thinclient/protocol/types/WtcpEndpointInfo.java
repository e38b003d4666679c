/*
 * Describes one endpoint on a channel, encoded as two strings (id and display name) followed by a
 * uint8 flags byte. The fields are final, so an endpoint's state changes only by replacing the
 * object. isVisible, isSpeaking and isSelf each test one independent bit of the stored flags.
 */
package com.telraren.wave.thinclient.protocol.types;

import com.telraren.wave.thinclient.util.IWtcMemoryStream;

/**
 * An endpoint (a user) on a channel: id, display name, then a uint8 of flags.
 */
public class WtcpEndpointInfo implements IWtcpSendable {
    /**
     * Bits combine: 3 means visible and speaking, and 7 adds self.
     */
    public static final int FLAG_VISIBLE = 1;
    public static final int FLAG_SPEAKING = 2;
    /** The endpoint is the receiving client itself. */
    public static final int FLAG_SELF = 4;

    private final String mId;
    private final String mDisplayName;
    private final int mFlags;

    public WtcpEndpointInfo(String id, String displayName, int flags) {
        mId = id;
        mDisplayName = displayName;
        mFlags = flags;
    }

    public WtcpEndpointInfo(IWtcMemoryStream stream) {
        // The flags are read as an unsigned byte, so 0 to 255 arrive unchanged; e.g. 6 means
        // speaking and self but not visible.
        this(stream.readString(), stream.readString(), stream.readUInt8());
    }

    public void dumpHostToNetworkOrder(IWtcMemoryStream stream) {
        stream.writeString(mId);
        stream.writeString(mDisplayName);
        stream.writeUInt8((short) mFlags);
    }

    public String getId() {
        return mId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public boolean isVisible() {
        return (mFlags & FLAG_VISIBLE) != 0;
    }

    public boolean isSpeaking() {
        return (mFlags & FLAG_SPEAKING) != 0;
    }

    public boolean isSelf() {
        return (mFlags & FLAG_SELF) != 0;
    }

    @Override
    public String toString() {
        return "{id=\"" + mId + "\",name=\"" + mDisplayName + "\",flags=" + mFlags + "}";
    }
}
