/*
 * Count-prefixed list of WtcpProfileInfo. Each profile's own stream constructor and
 * dumpHostToNetworkOrder serve as WtcpList's load and dump.
 */
package com.telraren.wave.thinclient.protocol.types;

import com.telraren.wave.thinclient.util.IWtcMemoryStream;

public class WtcpProfileInfoList extends WtcpList<WtcpProfileInfo> {
    private static final long serialVersionUID = 1L;

    public WtcpProfileInfoList() {
    }

    public WtcpProfileInfoList(IWtcMemoryStream stream) {
        loadNetworkToHostOrder(stream);
    }

    protected void dump(WtcpProfileInfo profile, IWtcMemoryStream stream) {
        profile.dumpHostToNetworkOrder(stream);
    }

    protected WtcpProfileInfo load(IWtcMemoryStream stream) {
        return new WtcpProfileInfo(stream);
    }

    /**
     * Appends the given profiles after any already held, in their order; duplicates are kept.
     */
    public void addElements(WtcpProfileInfoList profiles) {
        addAll(profiles);
    }
}
