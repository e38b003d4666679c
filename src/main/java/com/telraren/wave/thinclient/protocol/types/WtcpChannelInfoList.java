/*
 * A list of channel descriptions. Elements are read and written through WtcpList's methods, each
 * one delegated to WtcpChannelInfo, and sort orders the list in place by name.
 */
package com.telraren.wave.thinclient.protocol.types;

import com.telraren.wave.thinclient.util.IWtcMemoryStream;

import java.util.Collections;
import java.util.Comparator;

public class WtcpChannelInfoList extends WtcpList<WtcpChannelInfo> {
    private static final long serialVersionUID = 1L;

    public WtcpChannelInfoList() {
    }

    public WtcpChannelInfoList(IWtcMemoryStream stream) {
        loadNetworkToHostOrder(stream);
    }

    protected void dump(WtcpChannelInfo channel, IWtcMemoryStream stream) {
        channel.dumpHostToNetworkOrder(stream);
    }

    protected WtcpChannelInfo load(IWtcMemoryStream stream) {
        return new WtcpChannelInfo(stream);
    }

    /** Sorts by name, ignoring case. */
    public synchronized void sort() {
        // Collections.sort is stable, so channels whose names differ only in case, such as "Ops"
        // and "ops", keep their received order.
        Collections.sort(this, new Comparator<WtcpChannelInfo>() {
            public int compare(WtcpChannelInfo a, WtcpChannelInfo b) {
                return a.name.compareToIgnoreCase(b.name);
            }
        });
    }
}
