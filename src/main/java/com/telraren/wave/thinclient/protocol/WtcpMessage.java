package com.telraren.wave.thinclient.protocol;

import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.protocol.headers.IWtcpSubHeader;
import com.telraren.wave.thinclient.protocol.headers.WtcpControlHeader;
import com.telraren.wave.thinclient.protocol.headers.WtcpHeader;
import com.telraren.wave.thinclient.protocol.headers.WtcpMediaHeader;
import com.telraren.wave.thinclient.protocol.types.IWtcpSendable;
import com.telraren.wave.thinclient.util.IWtcMemoryStream;
import com.telraren.wave.thinclient.util.WtcInt16;
import com.telraren.wave.thinclient.util.WtcInt32;
import com.telraren.wave.thinclient.util.WtcInt8;
import com.telraren.wave.thinclient.util.WtcMemoryStream;
import com.telraren.wave.thinclient.util.WtcScalar;
import com.telraren.wave.thinclient.util.WtcString;
import com.telraren.wave.thinclient.util.WtcUInt16;
import com.telraren.wave.thinclient.util.WtcUInt32;
import com.telraren.wave.thinclient.util.WtcUInt8;

import junit.framework.Assert;

/**
 * The WtcpMessage class is the top level object of encapsulation for the WTC
 * Protocol.
 */
public class WtcpMessage {
    /** The Tag for this class. */
    private final static String TAG = WtcLog.TAG(WtcpMessage.class);

    /**
     * Holds the whole message: the 4-byte main header, then any sub-header, then the payload. It
     * is public so callers can position and write to it directly.
     */
    public final IWtcMemoryStream stream;
    /**
     * These header objects belong to this message and are reused for every use of it. getSubHeader
     * reloads them from the stream instead of allocating new ones.
     */
    private final WtcpHeader header;
    private final WtcpControlHeader subHeaderControl;
    private final WtcpMediaHeader subHeaderMedia;

    // The WtcpMessage() constructor is 'protected' so that instances are
    // normally obtained through the WtcpMessagePool.
    protected WtcpMessage() {
        stream = new WtcMemoryStream();
        header = new WtcpHeader();
        subHeaderControl = new WtcpControlHeader();
        subHeaderMedia = new WtcpMediaHeader();

        // Leaves an empty message that has room for the 4-byte main header and a position of 0.
        reset();
    }

    @Override
    public String toString() {
        return toString('a');
    }

    /**
     * Style 'x' gives hexadecimal, 'a' ASCII and 'd' decimal, in any letter case. Reading the
     * sub-header moves the stream position, and that position is restored before returning.
     */
    public String toString(char style) {
        style = Character.toLowerCase(style);

        final byte[] buffer = stream.getBuffer();
        int lengthBuffer = stream.getLength();
        final int lengthHeader = header.getSize();

        int offsetPayload = lengthHeader;
        int lengthPayload;

        final StringBuffer sb = new StringBuffer();
        sb.append("{h");
        if (header == null) {
            sb.append("=NULL");
        } else {
            sb.append('(').append(lengthHeader).append(")=").append(header.toString(style));

            // Reading the sub-header moves the stream position, so it is saved
            // here and restored after the sub-header has been displayed.
            final int position = stream.getPosition();

            // Type 4 carries a control sub-header and type 5 a media sub-header. Any other type
            // shows only the header and the payload.
            switch (header.getMessageType()) {
            case WtcpConstants.WtcpMessageType.Control: {
                // Null means the stream is too short to hold the whole sub-header, and it is shown
                // as "=NULL".
                final WtcpControlHeader subHeaderControl = (WtcpControlHeader) getSubHeader();
                sb.append(",c");
                if (subHeaderControl == null) {
                    sb.append("=NULL");
                } else {
                    final int lengthSubHeader = subHeaderControl.getSize();

                    sb.append('(').append(lengthSubHeader).append(")=").append(subHeaderControl.toString(style));
                    offsetPayload += lengthSubHeader;
                }
                break;
            }
            case WtcpConstants.WtcpMessageType.Media: {
                final WtcpMediaHeader subHeaderMedia = (WtcpMediaHeader) getSubHeader();
                sb.append(",m");
                if (subHeaderMedia == null) {
                    sb.append("=NULL");
                } else {
                    final int lengthSubHeader = subHeaderMedia.getSize();

                    sb.append('(').append(lengthSubHeader).append(")=").append(subHeaderMedia.toString(style));
                    offsetPayload += lengthSubHeader;
                }

                // Show no more than the first 16 bytes of a media payload.
                lengthBuffer = Math.min(offsetPayload + 16, lengthBuffer);
                break;
            }
            }

            stream.setPosition(position);

            // Counts the bytes after the header and any sub-header. For media this is at most 16
            // because of the cap above.
            lengthPayload = lengthBuffer - offsetPayload;
            sb.append(",p");
            if (lengthPayload == 0) {
                sb.append("=NULL");
            } else {
                sb.append('(').append(lengthPayload).append(")=");

                // ASCII and decimal formats are printed byte by byte from the
                // buffer; every other format falls through to hexadecimal.
                switch (style) {
                default:
                case 'x': // HEXADECIMAL format
                    sb.append(WtcString.toHexString(buffer, offsetPayload, lengthPayload, true));
                    break;

                case 'a': // ASCII format
                case 'd': // Decimal format
                    for (int i = offsetPayload; i < lengthBuffer; ++i) {
                        switch (style) {
                        case 'a':
                            final byte chrLocal = buffer[i];
                            // Printable ASCII (0x20 to 0x7e) is shown as is, with a backslash
                            // doubled. Any other byte is shown as a backslash and its signed
                            // value, so 0x0A prints as "\10" and 0xFF as "\-1".
                            if (0x20 <= chrLocal && chrLocal < 0x7f) {
                                if (chrLocal == '\\') {
                                    sb.append("\\\\");
                                } else {
                                    sb.append(WtcString.getString(buffer, i, 1));
                                }
                            } else {
                                sb.append('\\').append(chrLocal);
                            }
                            break;
                        case 'd': // Decimal format
                            // Together with the space added below, the first value gets one
                            // leading space and every later value gets two.
                            if (i != offsetPayload) {
                                sb.append(' ');
                            }

                            sb.append(' ').append(WtcString.formatNumber(buffer[i], 3));
                            break;
                        }
                    }
                    break;
                }
            }
        }

        return sb.append('}').toString();
    }

    public void dumpHeaderHostToNetworkOrder() {
        header.dumpHostToNetworkOrder(this.stream);
    }

    /**
     * Tests the position, not the length. A freshly reset message has position 0, so it reports no
     * header until something moves the position past byte 4.
     */
    public boolean getHasHeader() {
        return stream.getPosition() >= WtcpHeader.SIZE;
    }

    /**
     * This loads the sub-header, which moves the stream position.
     */
    public boolean getHasSubHeader() {
        return getSubHeader() != null;
    }

    public byte getMessageType() {
        return header.getMessageType();
    }

    public void setMessageType(final byte value) {
        header.setMessageType(value);
    }

    /**
     * Predicate that accounts for messages without headers.
     *
     * @param messageType
     *            The type of message to check against.
     * @return true if this object is a message of the provided type; false if
     *         not or if there is no header.
     */
    public boolean getIsMessageType(final int messageType) {
        // The header check comes first, so a message without a header never matches any type.
        return getHasHeader() && getMessageType() == messageType;
    }

    /**
     * Answer if the contents of this message should be cryptographically
     * secured.
     * 
     * @return true if the message should encrypted; false if it should not be
     *         encrypted.
     */
    public boolean getShouldBeCrypted() {
        // Only control (4) and media (5) messages are marked for encryption.
        return getIsMessageType(WtcpConstants.WtcpMessageType.Control) || getIsMessageType(WtcpConstants.WtcpMessageType.Media);
    }

    /**
     * The length is set to 0 before 4 so that no earlier content length is kept. Returns the
     * resulting length.
     */
    public int reset() {
        stream.setPosition(0);
        stream.setLength(0);
        stream.setLength(WtcpHeader.SIZE);
        return stream.getLength();
    }

    public WtcpHeader getHeader() {
        return header;
    }

    /**
     * Discards every buffered byte. The owned header instance stays the same, and its fields are
     * taken from value through copyFrom.
     */
    public void setHeader(final WtcpHeader value) {
        if (value == null) {
            throw new IllegalArgumentException("value cannot be null");
        }

        stream.setLength(0);

        header.copyFrom(value);
    }

    /**
     * Returns this message's own shared sub-header, refreshed from the stream, so the stream
     * position moves. It returns null for types other than 4 and 5, or when the stream is shorter
     * than the sub-header's payload offset (a control message needs 4 + 8 = 12 bytes).
     */
    public IWtcpSubHeader getSubHeader() {
        IWtcpSubHeader result = null;

        switch (getMessageType()) {
        case WtcpConstants.WtcpMessageType.Control:
            result = this.subHeaderControl;
            break;

        case WtcpConstants.WtcpMessageType.Media:
            result = this.subHeaderMedia;
            break;
        }

        if (result != null) {
            if (this.stream.getLength() >= result.getPayloadOffset()) {
                result.loadNetworkToHostOrder(stream);
            } else {
                result = null;
            }
        }

        return result;
    }

    /**
     * The sub-header is dumped first. That lengthens the stream to its payload offset if needed
     * and leaves the position just after it, which is where payloadAppend then writes.
     */
    public void setSubHeader(final IWtcpSubHeader value) {
        if (value == null) {
            throw new IllegalArgumentException("value cannot be null");
        }

        value.dumpHostToNetworkOrder(this.stream);

        // Fails if the dump did not end exactly at the sub-header's payload offset.
        Assert.assertEquals("buffer.getPosition() != value.getOffsetPayload()", stream.getPosition(),
                value.getPayloadOffset());

        // The main header takes its type from the sub-header, so getSubHeader later selects the
        // same kind.
        header.setMessageType(value.getMessageType());

        // Adjust the header so that it properly reflects the length equal to all
        // bytes BUT the header.
        header.setPayloadLength(stream.getLength() - WtcpHeader.SIZE);
    }

    /***
     * Writes a chunk of bytes at the start of the current Wtcp Message payload,
     * which begins right after the sub-header if there is one, otherwise right
     * after the header.
     * 
     * @param buffer
     *            The buffer to use to assign data into the payload.
     * 
     * @param offset
     *            The offset within the current buffer for where to start
     *            copying from.
     * 
     * @param length
     *            The number of bytes to copy into the payload.
     */
    public void payloadSet(final byte[] buffer, final int offset, final int length) {
        // Writes over the start of the payload instead of after any existing payload. The position
        // is left just past the written bytes.
        final IWtcpSubHeader subHeader = getSubHeader();
        int newPosition;

        if (subHeader == null) {
            newPosition = header.getPayloadOffset();
        } else {
            newPosition = subHeader.getPayloadOffset();
        }

        stream.setPosition(newPosition);
        stream.write(buffer, offset, length);
    }

    /***
     * Adds an array of payload data to the current Wtcp Message.
     * 
     * @param values
     *            The values to append, in order; each is handled as by
     *            payloadAppend(Object). A null array appends nothing.
     */
    public void payloadAppend(final Object[] values) {
        if (values == null) {
            return;
        }

        for (int i = 0; i < values.length; ++i) {
            payloadAppend(values[i]);
        }
    }

    /***
     * Adds an object to the end of the current payload. Automatically increases
     * its size.
     * 
     * @param value
     *            The object or value to add at the end of the current payload.
     */
    public void payloadAppend(final Object value) {
        // Null is rejected rather than skipped, unlike a null array.
        if (value == null) {
            throw new IllegalArgumentException(
                    "payloadAppend: null values are not allowed; try using a \"EMPTY\" property");
        }

        // Every IWtcpSendable knows how to turn itself into a byte stream.
        if (value instanceof IWtcpSendable) {
            ((IWtcpSendable) value).dumpHostToNetworkOrder(this.stream);

            // For memory streams, the bytes from their position to their
            // length are copied.
        } else if (value instanceof IWtcMemoryStream) {
            final IWtcMemoryStream valueMemStream = (IWtcMemoryStream) value;
            final byte[] valueBuffer = valueMemStream.getBuffer();
            final int valuePosition = valueMemStream.getPosition();
            // Only the bytes from the source's position to its length are copied. The source
            // position itself is not moved here.
            final int valueLength = valueMemStream.getLength() - valuePosition;

            this.stream.write(valueBuffer, valuePosition, valueLength);
        } else if (value instanceof String) {
            stream.writeString((String) value);
        } else if (value instanceof WtcScalar) {
            // Each scalar is written with its own width. A WtcScalar subtype not listed here is
            // rejected.
            if (value instanceof WtcInt8) {
                stream.writeInt8(((WtcInt8) value).value);
            } else if (value instanceof WtcUInt8) {
                stream.writeUInt8(((WtcUInt8) value).value);
            } else if (value instanceof WtcInt16) {
                stream.writeInt16(((WtcInt16) value).value);
            } else if (value instanceof WtcUInt16) {
                stream.writeUInt16(((WtcUInt16) value).value);
            } else if (value instanceof WtcInt32) {
                stream.writeInt32(((WtcInt32) value).value);
            } else if (value instanceof WtcUInt32) {
                stream.writeUInt32(((WtcUInt32) value).value);
            } else {
                throw new IllegalArgumentException("unhandled WtcScalar type");
            }
        } else {
            throw new IllegalArgumentException("unhandled type");
        }
    }
}
