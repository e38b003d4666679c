package com.telraren.wave.thinclient.protocol.headers;

import com.telraren.wave.thinclient.util.IWtcMemoryStream;

/**
 * Contains the mnemonics of a WTCP header. <br>
 * This header is used for - the main WTCP header. - the WTCP sub-header of
 * control messages. - the WTCP sub-header of media messages.
 */
public abstract class IWtcpHeader {
    /**
     * Called from the base constructor before a subclass's own constructor body has run, so
     * implementations must cope with fields that are still unset.
     */
    public abstract void reset();

    public abstract int getOffset();

    /**
     * Retrieves the header data in hexadecimal format.
     *
     * @return A String containing the header data.
     */
    @Override
    public String toString() {
        return toString('x');
    }

    public abstract String toString(char style);

    /** The number of bits used to encode the sequence number. */
    public abstract int getSequenceNumberBits();

    /**
     * With 16 bits this gives 65535.
     */
    public int getSequenceNumberMaximum() {
        return (1 << getSequenceNumberBits()) - 1;
    }

    /***
     * Maps a 64-bit sequence number to the encoded header numeric
     * representation by truncating it if necessary.
     *
     */
    public int normalizeSequenceNumber(long sequenceNumber) {
        // With 16 bits, 65536 maps to 0, 70000 maps to 4464, and -1 maps to 65535.
        final int maximum = getSequenceNumberMaximum();
        return (int) (sequenceNumber & maximum);
    }

    /** The number of bytes used to encode this header. */
    public abstract int getSize();

    /** Computes the offset where the payload begins. */
    public int getPayloadOffset() {
        // A control header at offset 4 with size 8 puts the payload at 12.
        return getOffset() + getSize();
    }

    protected IWtcpHeader() {
        reset();
    }

    protected IWtcpHeader(final IWtcMemoryStream buffer) {
        loadNetworkToHostOrder(buffer);
    }

    /**
     * Prepares the given buffer for dumping the header, in network byte order:
     * the buffer is lengthened to hold the whole header if needed, and its
     * position is set to the header offset.<br>
     * The payload doesn't need to be present.
     *
     * @param buffer
     *            The buffer to dump the header into.
     */
    public void dumpHostToNetworkOrder(IWtcMemoryStream buffer) {
        // The buffer only ever grows here, so payload bytes already past the header are kept.
        if (buffer.getLength() < getPayloadOffset()) {
            buffer.setLength(getPayloadOffset());
        }
        buffer.setPosition(getOffset());
    }

    /**
     * Prepares the given buffer for loading the header: if it is long enough
     * to hold the whole header, its position is set to the header offset.
     *
     * @param buffer
     *            The WTC Protocol buffer to read the header from.
     *
     * @return True for success; otherwise - False.
     */
    public boolean loadNetworkToHostOrder(IWtcMemoryStream buffer) {
        // Overrides must call this first and stop on false. Otherwise they would read past the end
        // of a short buffer.
        if (buffer.getLength() < getPayloadOffset()) {
            return false;
        }

        buffer.setPosition(getOffset());
        return true;
    }
}
