package com.telraren.wave.thinclient.protocol.types;

import com.telraren.wave.thinclient.util.IWtcMemoryStream;
import com.telraren.wave.thinclient.util.WtcInt32;

import java.util.Hashtable;
import java.util.Map;

/**
 * The result of a channel operation per channel id: a uint16 count, then each int32 id and its
 * error code.
 */
public class WtcpChannelIdErrorDictionary extends Hashtable<WtcInt32, WtcpErrorCode> implements IWtcpSendable {
    private static final long serialVersionUID = 1L;

    public WtcpChannelIdErrorDictionary() {
    }

    public WtcpChannelIdErrorDictionary(IWtcMemoryStream stream) {
        for (int count = stream.readUInt16(); count > 0; count--) {
            put(WtcInt32.valueOf(stream.readInt32(), true), new WtcpErrorCode(stream));
        }
    }

    public void dumpHostToNetworkOrder(IWtcMemoryStream stream) {
        stream.writeUInt16(size());
        for (Map.Entry<WtcInt32, WtcpErrorCode> entry : entrySet()) {
            stream.writeInt32(entry.getKey().value);
            entry.getValue().dumpHostToNetworkOrder(stream);
        }
    }
}
