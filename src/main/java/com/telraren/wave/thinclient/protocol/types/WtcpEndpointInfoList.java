/*
 * A list of endpoints that reads and writes through WtcpList, delegating each element to
 * WtcpEndpointInfo. It can also be built from an Enumeration or sorted by display name.
 */
package com.telraren.wave.thinclient.protocol.types;

import com.telraren.wave.thinclient.util.IWtcMemoryStream;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;

public class WtcpEndpointInfoList extends WtcpList<WtcpEndpointInfo> {
    private static final long serialVersionUID = 1L;

    public WtcpEndpointInfoList() {
    }

    public WtcpEndpointInfoList(Enumeration<?> endpoints) {
        while (endpoints.hasMoreElements()) {
            // Elements keep the enumeration's order. Each element is cast, so an enumeration
            // holding any other type throws ClassCastException and the constructor fails.
            addElement((WtcpEndpointInfo) endpoints.nextElement());
        }
    }

    public WtcpEndpointInfoList(IWtcMemoryStream stream) {
        loadNetworkToHostOrder(stream);
    }

    protected void dump(WtcpEndpointInfo endpoint, IWtcMemoryStream stream) {
        endpoint.dumpHostToNetworkOrder(stream);
    }

    protected WtcpEndpointInfo load(IWtcMemoryStream stream) {
        return new WtcpEndpointInfo(stream);
    }

    /** Sorts by display name, ignoring case. */
    public synchronized void sort() {
        // The sort is stable, so equal names (ignoring case) keep their received order; a null
        // display name makes compareToIgnoreCase throw NullPointerException.
        Collections.sort(this, new Comparator<WtcpEndpointInfo>() {
            public int compare(WtcpEndpointInfo a, WtcpEndpointInfo b) {
                return a.getDisplayName().compareToIgnoreCase(b.getDisplayName());
            }
        });
    }
}
