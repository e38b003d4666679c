package com.telraren.wave.thinclient.protocol.headers;

import com.telraren.wave.thinclient.protocol.WtcpConstants;
import com.telraren.wave.thinclient.util.CRC16Platform;
import com.telraren.wave.thinclient.util.IWtcMemoryStream;
import com.telraren.wave.thinclient.util.WtcString;

/**
 * Contains the mnemonics for a WTCP control header. <br>
 *
 * This header contains the following layout: <br>
 * [2 bytes: CRC] <br>
 * [2 bytes: Sequence Number] <br>
 * [2 bytes: Versioned Op Code] <br>
 * [2 bytes: Transaction ID] <br>
 * ...
 *
 * All fields are written in network byte order.
 */
public class WtcpControlHeader extends IWtcpSubHeader {
    /** The number of bits used to encode the transaction ID. */
    public static final int TRANSACTION_ID_NUMBER_BITS = 16;

    /** The maximum value used for transaction IDs. */
    public static final int TRANSACTION_ID_MAX = (1 << TRANSACTION_ID_NUMBER_BITS) - 1;

    /***
     *
     * @param currentTransactionId
     *            The current, or last, transaction ID.
     *
     * @return The next transaction ID after the one given.
     */
    public static int getNextTransactionId(final int currentTransactionId) {
        // 5 gives 6, and 65534 wraps to 0 because of the modulo by TRANSACTION_ID_MAX.
        return (currentTransactionId + 1) % TRANSACTION_ID_MAX;
    }

    /**
     * Offset in the message buffer where the CRC calculation starts, just past
     * the CRC field itself.
     */
    public static final int OFFSET_START_CRC_CALCULATION = 6;

    /** Size of the WtcpControlHeader in bytes. */
    public static final int SIZE = 8;

    /** The number of bits used to encode the sequence number. */
    public static final int SEQUENCE_NUMBER_BITS = 16;

    /** The CRC of the message; see calculateCrc(). */
    public int crc;

    /** The protocol version, operation type and operation code. */
    public WtcpVersionedOpCode verOpCode;

    /** A value meant to identify the transaction from within the current session. */
    public int transactionId;

    /** The sequence number of the message. */
    public int sequenceNumber;

    /**
     * Starts right after the 4-byte main header.
     */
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
        return WtcpConstants.WtcpMessageType.Control;
    }

    public WtcpControlHeader() {
        this(new WtcpVersionedOpCode());
    }

    public WtcpControlHeader(final WtcpVersionedOpCode verOpCode) {
        this(0, 0, verOpCode);
    }

    public WtcpControlHeader(int crc, int sequenceNumber, int opType, int opCode) {
        this(crc, sequenceNumber, new WtcpVersionedOpCode(opType, opCode));
    }

    /**
     * The given verOpCode is kept as is, not copied, so later changes to it by the caller show
     * through.
     */
    public WtcpControlHeader(int crc, int sequenceNumber, final WtcpVersionedOpCode verOpCode) {
        if (verOpCode == null) {
            throw new IllegalArgumentException("verOpCode cannot be null");
        }

        // The transaction ID starts at 0 and has to be set by the caller.

        this.crc = crc;
        this.sequenceNumber = sequenceNumber;
        this.verOpCode = verOpCode;
        transactionId = 0;
    }

    public WtcpControlHeader(final IWtcMemoryStream buffer) {
        super(buffer);
    }

    /** Calculates the CRC of the given message buffer. */
    public int calculateCrc(byte[] buffer, int length) {
        // The calculation skips the first 6 bytes: the main header and the CRC field at bytes 4 to
        // 5. The sequence number and everything after it are covered, so a 20-byte message checks
        // 14 bytes.
        int result = CRC16Platform.update(buffer, OFFSET_START_CRC_CALCULATION, length
                - OFFSET_START_CRC_CALCULATION);
        // Inverts the low 16 bits of the result.
        result = result ^ 0xFFFF;
        return result;
    }

    @Override
    public void dumpHostToNetworkOrder(IWtcMemoryStream buffer) {
        // Lengthens the buffer to at least 12 and positions it at 4. The four 2-byte fields then
        // fill the 8 bytes in layout order.
        super.dumpHostToNetworkOrder(buffer);

        buffer.writeUInt16(crc);
        buffer.writeUInt16(sequenceNumber);
        verOpCode.dumpHostToNetworkOrder(buffer);
        buffer.writeUInt16(transactionId);
    }

    @Override
    public boolean loadNetworkToHostOrder(IWtcMemoryStream buffer) {
        // On a short buffer no field is changed.
        if (!super.loadNetworkToHostOrder(buffer)) {
            return false;
        }

        // Read order must match the write order in dumpHostToNetworkOrder.
        this.crc = buffer.readUInt16();
        this.sequenceNumber = buffer.readUInt16();
        verOpCode.loadNetworkToHostOrder(buffer);
        transactionId = buffer.readUInt16();

        return true;
    }

    /**
     * verOpCode is still null on the first call, made by the base constructor before this class
     * assigns any field.
     */
    public void reset() {
        transactionId = 0;
        sequenceNumber = 0;
        crc = 0;

        if (verOpCode == null) {
            verOpCode = new WtcpVersionedOpCode();
        } else {
            verOpCode.reset();
        }
    }

    public String toString(char style) {
        style = Character.toLowerCase(style);

        final StringBuffer sb = new StringBuffer().append('{');

        // 'd' gives decimal. Every other style falls through to hexadecimal.
        switch (style) {
        case 'd':
            sb.append("c=").append(WtcString.formatNumber(crc, 5)).append(",s=")
                    .append(WtcString.formatNumber(sequenceNumber, 5)).append(",o=").append(verOpCode.toString(style))
                    .append(",t=").append(WtcString.formatNumber(transactionId, 5));
            break;
        default:
        case 'x':
            sb.append("c=0x").append(WtcString.toHexString(crc, 2)).append(",s=0x")
                    .append(WtcString.toHexString(sequenceNumber, 2)).append(",o=").append(verOpCode.toString(style))
                    .append(",t=0x").append(WtcString.toHexString(transactionId, 2));
            break;
        }

        return sb.append('}').toString();
    }

    //
    // Helper methods
    //

    public int getOpType() {
        return verOpCode.getOpType();
    }

    public int getOpCode() {
        return verOpCode.getOpCode();
    }

    /**
     * Op types 1 to 4 are request, response, unsolicited and error.
     */
    public boolean isRequest() {
        return getOpType() == WtcpConstants.WtcpOpType.Request;
    }

    public boolean isResponse() {
        return getOpType() == WtcpConstants.WtcpOpType.Response;
    }

    public boolean isUnsolicited() {
        return getOpType() == WtcpConstants.WtcpOpType.Unsolicited;
    }

    public boolean isError() {
        return getOpType() == WtcpConstants.WtcpOpType.Error;
    }

    /**
     * Packs version, op type and op code into the single 16-bit field written between the sequence
     * number and the transaction ID.
     */
    public static class WtcpVersionedOpCode {

        public static final int CURRENT_VERSION = 1;

        // Packed 16-bit value:
        // bits 13-15: version - 1
        // bits 10-12: operation type
        // bits 0-9: operation code
        private int packedValue;

        /** The version of the protocol. */
        public int getVersion() {
            // The version is stored minus 1, so 3 bits cover versions 1 to 8. Packed 0x0401 reads
            // as version 1, type 1, code 1.
            return ((packedValue & 0xE000) >> 13) + 1;
        }

        public void setVersion(int value) {
            int valueShifed = value - 1;
            int mask = 0x07 << 13;
            // Only 3 bits are kept after subtracting 1, so version 9 is stored as 0 and reads back
            // as 1.
            packedValue = (packedValue & ~(0x07 << 13)) | (valueShifed << 13 & mask);
        }

        /** Whatever operation is being defined for communication. */
        public int getOpType() {
            return (packedValue & 0x1C00) >> 10;
        }

        public void setOpType(int value) {
            int mask = 0x07 << 10;
            // Only the low 3 bits are kept, so op type 9 is stored as 1.
            packedValue = (packedValue & ~(0x07 << 10)) | ((byte) value << 10 & mask);
        }

        /**
         * The ID classification to communicate to the receiving party exactly
         * what the message intends to do.
         */
        public int getOpCode() {
            return (packedValue & 0x03FF) >> 0;
        }

        public void setOpCode(int value) {
            int mask = 0x03FF << 0;
            // Only the low 10 bits are kept, giving codes 0 to 1023. Code 1025 is stored as 1.
            packedValue = (packedValue & ~(0x03FF << 0)) | (value << 0 & mask);
        }

        //
        // Constructors
        //

        protected WtcpVersionedOpCode() {
            // With every bit zero, the version reads as 1 and the op type and op code read as 0.
            reset();
        }

        public WtcpVersionedOpCode(int opType, int opCode) {
            this(CURRENT_VERSION, opType, opCode);
        }

        protected WtcpVersionedOpCode(int version, int opType, int opCode) {
            setVersion(version);
            setOpType(opType);
            setOpCode(opCode);
        }

        public void dumpHostToNetworkOrder(IWtcMemoryStream buffer) {
            buffer.writeUInt16(packedValue);
        }

        public void loadNetworkToHostOrder(IWtcMemoryStream buffer) {
            this.packedValue = buffer.readUInt16();
        }

        public void reset() {
            packedValue = 0;
        }

        @Override
        public String toString() {
            return toString('x');
        }

        public String toString(char style) {
            style = Character.toLowerCase(style);

            final StringBuffer sb = new StringBuffer().append('{').append("v=")
                    .append(WtcString.formatNumber(getVersion(), 1)).append(',').append("t=")
                    .append(WtcpConstants.WtcpOpType.toString(getOpType(), style)).append(",c=")
                    .append(WtcpConstants.WtcpOpCode.toString(getOpCode(), style));
            return sb.append('}').toString();
        }
    }
}
