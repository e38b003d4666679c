/*
 * A list of address book entries. The stream constructor fills it through the inherited
 * loadNetworkToHostOrder, while dump and load supply the per-entry encoding by delegating to
 * WtcpAddressBookInfo.
 */
package com.telraren.wave.thinclient.protocol.types;

import com.telraren.wave.thinclient.util.IWtcMemoryStream;

public class WtcpAddressBookInfoList extends WtcpList<WtcpAddressBookInfo> {
    private static final long serialVersionUID = 1L;

    public WtcpAddressBookInfoList() {
    }

    public WtcpAddressBookInfoList(IWtcMemoryStream stream) {
        loadNetworkToHostOrder(stream);
    }

    protected void dump(WtcpAddressBookInfo item, IWtcMemoryStream stream) {
        item.dumpHostToNetworkOrder(stream);
    }

    protected WtcpAddressBookInfo load(IWtcMemoryStream stream) {
        return new WtcpAddressBookInfo(stream);
    }
}
