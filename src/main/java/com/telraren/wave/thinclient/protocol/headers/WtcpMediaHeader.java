package com.telraren.wave.thinclient.protocol.headers;

import com.telraren.wave.thinclient.protocol.WtcpConstants;
import com.telraren.wave.thinclient.util.IWtcMemoryStream;
import com.telraren.wave.thinclient.util.WtcString;

/**
 * Contains the mnemonics for a WTCP media header. <br>
 *
 * This header contains the following layout: <br>
 * [2 bytes: Sequence Number] <br>
 * ... followed by the encoded audio frames.
 *
 * All fields are written in network byte order.
 */
public class WtcpMediaHeader extends IWtcpSubHeader {
    /** Size of the WtcpMediaHeader in bytes. */
    public static final int SIZE = 2;

    /** The number of bits used to encode the sequence number. */
    public static final int SEQUENCE_NUMBER_BITS = 16;

    /** The sequence number of the media message. */
    public int sequenceNumber;

    public WtcpMediaHeader() {
    }

    /** Starts right after the 4-byte main header. */
    @Override
    public int getOffset() {
        return WtcpHeader.SIZE;
    }

    @Override
    public int getSize() {
        return SIZE;
    }

    @Override
    public int getSequenceNumberBits() {
        return SEQUENCE_NUMBER_BITS;
    }

    @Override
    public int getMessageType() {
        return WtcpConstants.WtcpMessageType.Media;
    }

    @Override
    public void dumpHostToNetworkOrder(IWtcMemoryStream buffer) {
        super.dumpHostToNetworkOrder(buffer);

        buffer.writeUInt16(normalizeSequenceNumber(sequenceNumber));
    }

    @Override
    public boolean loadNetworkToHostOrder(IWtcMemoryStream buffer) {
        if (!super.loadNetworkToHostOrder(buffer)) {
            return false;
        }

        sequenceNumber = buffer.readUInt16();

        return true;
    }

    @Override
    public void reset() {
        sequenceNumber = 0;
    }

    @Override
    public String toString(char style) {
        return "{s=" + WtcString.formatNumber(sequenceNumber, 5) + '}';
    }
}
