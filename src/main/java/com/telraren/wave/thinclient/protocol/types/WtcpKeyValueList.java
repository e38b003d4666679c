/*
 * Wire form of a string-to-string map. The stream constructor reads the count and then that many
 * key/value pairs, and dumpHostToNetworkOrder writes size() followed by each pair.
 */
package com.telraren.wave.thinclient.protocol.types;

import com.telraren.wave.thinclient.util.IWtcMemoryStream;

import java.util.Hashtable;
import java.util.Map;

/**
 * Properties: a uint16 count, then each key and value string.
 */
public class WtcpKeyValueList extends Hashtable<String, String> implements IWtcpSendable {
    private static final long serialVersionUID = 1L;

    public WtcpKeyValueList() {
    }

    public WtcpKeyValueList(IWtcMemoryStream stream) {
        for (int count = stream.readUInt16(); count > 0; count--) {
            // The key is read before the value because arguments evaluate left to right. A
            // repeated key overwrites its earlier value, so size() can end up smaller than the
            // count that was read.
            put(stream.readString(), stream.readString());
        }
    }

    public void dumpHostToNetworkOrder(IWtcMemoryStream stream) {
        stream.writeUInt16(size());
        // Entries are written in Hashtable iteration order, which need not match the order they
        // were read in.
        for (Map.Entry<String, String> entry : entrySet()) {
            stream.writeString(entry.getKey());
            stream.writeString(entry.getValue());
        }
    }
}
