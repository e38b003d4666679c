/*
 * Holds one address book entry as four strings, written and read in one fixed order: id, display
 * name, type, phone number. The stream constructor relies on Java evaluating the this(...)
 * arguments left to right, so its reads match the order dumpHostToNetworkOrder writes.
 */
package com.telraren.wave.thinclient.protocol.types;

import com.telraren.wave.thinclient.util.IWtcMemoryStream;

/**
 * An address book entry: id, display name, type ("1" user, "2" radio, "3" phone), phone number.
 */
public class WtcpAddressBookInfo implements IWtcpSendable {
    public String itemId;
    public String itemDisplayName;
    public String itemType;
    public String itemPhoneNumber;

    public WtcpAddressBookInfo(String itemId, String itemDisplayName, String itemType, String itemPhoneNumber) {
        this.itemId = itemId;
        this.itemDisplayName = itemDisplayName;
        this.itemType = itemType;
        this.itemPhoneNumber = itemPhoneNumber;
    }

    public WtcpAddressBookInfo(IWtcMemoryStream stream) {
        // Argument position is wire position; swapping two reads would put, for example, the
        // display name into itemId with no error.
        this(stream.readString(), stream.readString(), stream.readString(), stream.readString());
    }

    public void dumpHostToNetworkOrder(IWtcMemoryStream stream) {
        stream.writeString(itemId);
        stream.writeString(itemDisplayName);
        stream.writeString(itemType);
        stream.writeString(itemPhoneNumber);
    }

    @Override
    public String toString() {
        return "{id=\"" + itemId + "\",name=\"" + itemDisplayName + "\",type=" + itemType + ",number=\"" + itemPhoneNumber + "\"}";
    }
}
