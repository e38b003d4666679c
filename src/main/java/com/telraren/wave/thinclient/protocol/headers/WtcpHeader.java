package com.telraren.wave.thinclient.protocol.headers;

import com.telraren.wave.thinclient.util.IWtcMemoryStream;
import com.telraren.wave.thinclient.util.WtcString;

/**
 * The main header that starts every WTCP message. <br>
 *
 * This header contains the following layout: <br>
 * [1 byte: Message Type] <br>
 * [1 byte: Sequence Number] <br>
 * [2 bytes: Payload Length, the bytes after this header] <br>
 *
 * All fields are written in network byte order.
 */
public class WtcpHeader extends IWtcpHeader {
    /** Size of the WtcpHeader in bytes. */
    public static final int SIZE = 4;

    /** The number of bits used to encode the sequence number. */
    public static final int SEQUENCE_NUMBER_BITS = 8;

    private byte messageType;

    public int sequenceNumber;

    private int payloadLength;

    public WtcpHeader() {
    }

    public WtcpHeader(byte messageType, int sequenceNumber, int payloadLength) {
        this.messageType = messageType;
        this.sequenceNumber = sequenceNumber;
        this.payloadLength = payloadLength;
    }

    @Override
    public int getOffset() {
        return 0;
    }

    @Override
    public int getSize() {
        return SIZE;
    }

    @Override
    public int getSequenceNumberBits() {
        return SEQUENCE_NUMBER_BITS;
    }

    public byte getMessageType() {
        return messageType;
    }

    public void setMessageType(int value) {
        messageType = (byte) value;
    }

    public int getPayloadLength() {
        return payloadLength;
    }

    public void setPayloadLength(int value) {
        payloadLength = value;
    }

    public void copyFrom(WtcpHeader value) {
        messageType = value.messageType;
        sequenceNumber = value.sequenceNumber;
        payloadLength = value.payloadLength;
    }

    @Override
    public void dumpHostToNetworkOrder(IWtcMemoryStream buffer) {
        super.dumpHostToNetworkOrder(buffer);

        buffer.writeInt8(messageType);
        buffer.writeUInt8((short) normalizeSequenceNumber(sequenceNumber));
        buffer.writeUInt16(payloadLength);
    }

    @Override
    public boolean loadNetworkToHostOrder(IWtcMemoryStream buffer) {
        if (!super.loadNetworkToHostOrder(buffer)) {
            return false;
        }

        messageType = buffer.readInt8();
        sequenceNumber = buffer.readUInt8();
        payloadLength = buffer.readUInt16();

        return true;
    }

    @Override
    public void reset() {
        messageType = 0;
        sequenceNumber = 0;
        payloadLength = 0;
    }

    @Override
    public String toString(char style) {
        return "{t=" + messageType + ",s=" + sequenceNumber + ",l=" + WtcString.formatNumber(payloadLength, 1) + '}';
    }
}
