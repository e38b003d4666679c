/*
 * Count-prefixed list of strings built on WtcpList. It can start empty, be filled from an array,
 * or be read from a stream.
 */
package com.telraren.wave.thinclient.protocol.types;

import com.telraren.wave.thinclient.util.IWtcMemoryStream;

public class WtcpStringList extends WtcpList<String> {
    private static final long serialVersionUID = 1L;

    public WtcpStringList() {
    }

    /**
     * Keeps the array's order, which is also the order dumpHostToNetworkOrder later writes.
     */
    public WtcpStringList(String[] values) {
        for (String value : values) {
            addElement(value);
        }
    }

    public WtcpStringList(IWtcMemoryStream stream) {
        loadNetworkToHostOrder(stream);
    }

    protected void dump(String value, IWtcMemoryStream stream) {
        stream.writeString(value);
    }

    protected String load(IWtcMemoryStream stream) {
        return stream.readString();
    }
}
