/*
 * Serializes an endpoint id followed by its key/value properties. The stream constructor reads the
 * two parts in the same order that dumpHostToNetworkOrder writes them, so an object written and
 * read back has the same id and properties.
 */
package com.telraren.wave.thinclient.protocol.types;

import com.telraren.wave.thinclient.util.IWtcMemoryStream;

/**
 * An endpoint's properties: endpoint id, then the properties asked for.
 */
public class WtcpEndpointProperties implements IWtcpSendable {
    public String endpointId;
    public WtcpKeyValueList properties;

    public WtcpEndpointProperties(String endpointId, WtcpKeyValueList properties) {
        this.endpointId = endpointId;
        this.properties = properties;
    }

    public WtcpEndpointProperties(IWtcMemoryStream stream) {
        // Java evaluates arguments left to right, so the id string is read before the list's
        // count.
        this(stream.readString(), new WtcpKeyValueList(stream));
    }

    public void dumpHostToNetworkOrder(IWtcMemoryStream stream) {
        stream.writeString(endpointId);
        properties.dumpHostToNetworkOrder(stream);
    }

    @Override
    public String toString() {
        return "{endpointId=\"" + endpointId + "\",properties=" + properties + "}";
    }
}
