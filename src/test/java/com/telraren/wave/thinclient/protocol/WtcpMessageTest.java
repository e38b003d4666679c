/*
 * Round-trips protocol messages through bytes. Messages are taken from a pool: a request, a
 * response, an unsolicited message and a media message. toBytes finishes each one by setting the
 * payload length and dumping the header in network order. fromBytes loads the header and
 * sub-header from the bytes, leaving the stream at the payload. The typed values are then read
 * back in the order they were written. A separate test checks the control CRC.
 */
package com.telraren.wave.thinclient.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telraren.wave.thinclient.protocol.WtcpConstants.WtcpMessageType;
import com.telraren.wave.thinclient.protocol.WtcpConstants.WtcpOpCode;
import com.telraren.wave.thinclient.protocol.WtcpConstants.WtcpOpType;
import com.telraren.wave.thinclient.protocol.headers.WtcpControlHeader;
import com.telraren.wave.thinclient.protocol.headers.WtcpHeader;
import com.telraren.wave.thinclient.protocol.headers.WtcpMediaHeader;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelActivity;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelIdErrorDictionary;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelIdList;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelInfo;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelInfoList;
import com.telraren.wave.thinclient.protocol.types.WtcpEndpointInfo;
import com.telraren.wave.thinclient.protocol.types.WtcpEndpointInfoList;
import com.telraren.wave.thinclient.protocol.types.WtcpErrorCode;
import com.telraren.wave.thinclient.protocol.types.WtcpKeyValueList;
import com.telraren.wave.thinclient.protocol.types.WtcpProfileInfo;
import com.telraren.wave.thinclient.protocol.types.WtcpProfileInfoList;
import com.telraren.wave.thinclient.protocol.types.WtcpStringList;
import com.telraren.wave.thinclient.util.IWtcMemoryStream;
import com.telraren.wave.thinclient.util.WtcInt32;
import com.telraren.wave.thinclient.util.WtcInt8;

import org.junit.Test;

import java.util.Arrays;

public class WtcpMessageTest {
    /**
     * One pool per test instance; each fromBytes call takes another message from it.
     */
    private final WtcpMessagePool pool = new WtcpMessagePool();

    /** Finishes a message as it goes on the wire and returns its bytes. */
    private static byte[] toBytes(WtcpMessage message) {
        // The payload length must be set before the header is dumped, because the dumped header
        // bytes include it.
        message.getHeader().setPayloadLength(message.stream.getLength() - WtcpHeader.SIZE);
        message.dumpHeaderHostToNetworkOrder();
        // Only the used length is copied, since the stream's buffer can be longer than the
        // message.
        return Arrays.copyOf(message.stream.getBuffer(), message.stream.getLength());
    }

    /** Reads bytes from the wire into a message, leaving the stream at the payload. */
    private WtcpMessage fromBytes(byte[] bytes) {
        WtcpMessage message = pool.get();
        // The position is reset to 0 so the bytes are written from the start of the pooled stream.
        message.stream.setPosition(0);
        message.stream.write(bytes, 0, bytes.length);
        // The header must load, and its payload length must equal the number of bytes after the
        // fixed header.
        assertTrue(message.getHeader().loadNetworkToHostOrder(message.stream));
        assertEquals(bytes.length - WtcpHeader.SIZE, message.getHeader().getPayloadLength());
        // Called for its effect: it reads the sub-header and leaves the stream at the payload.
        message.getSubHeader();
        return message;
    }

    @Test
    public void requestResponseAndUnsolicitedReadBackEqual() {
        WtcpChannelIdList ids = new WtcpChannelIdList();
        ids.addElement(WtcInt32.valueOf(7, true));
        ids.addElement(WtcInt32.valueOf(-2, true));
        WtcpKeyValueList properties = new WtcpKeyValueList();
        properties.put("@V", "30,70");
        properties.put("LOC", "t=1,la=2");
        WtcpMessage request = pool.get(WtcpOpCode.ChannelPushToTalk, new Object[] { ids, properties, "\u00e9t\u00e9", new WtcInt8((byte) -1) });
        WtcpControlHeader requestHeader = (WtcpControlHeader) request.getSubHeader();
        // The transaction id is set after the message is built, so the sub-header is dumped again
        // to write it into the stream.
        requestHeader.transactionId = 42;
        requestHeader.dumpHostToNetworkOrder(request.stream);

        WtcpMessage read = fromBytes(toBytes(request));
        WtcpControlHeader header = (WtcpControlHeader) read.getSubHeader();
        assertTrue(header.isRequest());
        assertEquals(WtcpOpCode.ChannelPushToTalk, header.getOpCode());
        assertEquals(42, header.transactionId);
        IWtcMemoryStream stream = read.stream;
        assertEquals(ids, new WtcpChannelIdList(stream));
        assertEquals(properties, new WtcpKeyValueList(stream));
        assertEquals("\u00e9t\u00e9", stream.readString());
        assertEquals(-1, stream.readInt8());
        // Position equal to length shows that the four values used up every payload byte.
        assertEquals(stream.getLength(), stream.getPosition());

        // A response: a dictionary keyed by channel id, profiles and channels.
        WtcpChannelIdErrorDictionary errors = new WtcpChannelIdErrorDictionary();
        errors.put(WtcInt32.valueOf(7, true), WtcpErrorCode.OK);
        errors.put(WtcInt32.valueOf(9, true), new WtcpErrorCode(59));
        WtcpProfileInfoList profiles = new WtcpProfileInfoList();
        profiles.addElement(new WtcpProfileInfo("p1", "Day shift"));
        WtcpChannelInfoList channels = new WtcpChannelInfoList();
        channels.addElement(new WtcpChannelInfo(7, 3, "Ops"));
        // Response arguments are read back in the same order: the dictionary, the profiles, the
        // channels, then the strings.
        WtcpMessage response = pool.get(WtcpOpType.Response, WtcpOpCode.SetCredentials, new Object[] { errors, profiles, channels, new WtcpStringList(new String[] { "5551000" }) });

        stream = fromBytes(toBytes(response)).stream;
        WtcpChannelIdErrorDictionary errorsRead = new WtcpChannelIdErrorDictionary(stream);
        assertTrue(errorsRead.get(WtcInt32.valueOf(7, true)).isOK());
        assertEquals(59, errorsRead.get(WtcInt32.valueOf(9, true)).getErrorCode());
        WtcpProfileInfo profile = new WtcpProfileInfoList(stream).elementAt(0);
        assertEquals("p1", profile.id);
        assertEquals("Day shift", profile.name);
        WtcpChannelInfo channel = new WtcpChannelInfoList(stream).elementAt(0);
        assertEquals(7, channel.id);
        assertEquals(3, channel.flags);
        assertEquals("Ops", channel.name);
        assertEquals("5551000", new WtcpStringList(stream).elementAt(0));

        // An unsolicited channel activity.
        WtcpEndpointInfoList endpoints = new WtcpEndpointInfoList();
        endpoints.addElement(new WtcpEndpointInfo("u2", "Bob", WtcpEndpointInfo.FLAG_VISIBLE | WtcpEndpointInfo.FLAG_SPEAKING));
        // The short 2 is the activity's endpoint count, which is carried on its own and read back
        // as 2 even though the list holds one endpoint.
        WtcpMessage unsolicited = pool.get(WtcpOpType.Unsolicited, WtcpOpCode.ChannelActivity, new Object[] { new WtcpChannelActivity(7, 1, (short) 2, endpoints) });

        WtcpMessage unsolicitedRead = fromBytes(toBytes(unsolicited));
        assertTrue(((WtcpControlHeader) unsolicitedRead.getSubHeader()).isUnsolicited());
        WtcpChannelActivity activity = new WtcpChannelActivity(unsolicitedRead.stream);
        assertEquals(7, activity.channelId);
        assertEquals(2, activity.endpointCount);
        WtcpEndpointInfo endpoint = activity.activityEndpoints.elementAt(0);
        assertEquals("Bob", endpoint.getDisplayName());
        assertTrue(endpoint.isVisible() && endpoint.isSpeaking() && !endpoint.isSelf());
    }

    @Test
    public void mediaMessageReadsBackEqual() {
        WtcpMediaHeader mediaHeader = new WtcpMediaHeader();
        // 65537 reads back as 1 below, so only the low 16 bits of the sequence number reach the
        // wire (65537 = 0x10001).
        mediaHeader.sequenceNumber = 65537;
        WtcpMessage media = pool.get(mediaHeader);
        byte[] frame = { 1, 2, 3, (byte) 0xFF };
        media.payloadSet(frame, 0, frame.length);

        WtcpMessage read = fromBytes(toBytes(media));
        assertEquals(WtcpMessageType.Media, read.getMessageType());
        assertEquals(1, ((WtcpMediaHeader) read.getSubHeader()).sequenceNumber);
        byte[] payload = new byte[frame.length];
        read.stream.read(payload, 0, payload.length);
        assertTrue(Arrays.equals(frame, payload));
        // These five bytes load a header, but no sub-header comes back for them.
        assertNull(fromBytes(new byte[] { 5, 0, 0, 1, 0 }).getSubHeader());
    }

    @Test
    public void controlCrcIsX25OverBytesAfterTheCrcField() {
        // "123456789" is the standard CRC check input, and 0x906E is the CRC-16/X-25 check value
        // for it; the six leading bytes stand for the part before and including the CRC field.
        byte[] message = "xxxxxx123456789".getBytes();
        WtcpControlHeader header = new WtcpControlHeader();
        assertEquals(0x906E, header.calculateCrc(message, message.length));
        // Flipping one payload bit changes the CRC, and flipping it back restores it.
        message[message.length - 1] ^= 1;
        assertNotEquals(0x906E, header.calculateCrc(message, message.length));
        message[message.length - 1] ^= 1;
        // Changing bytes 0 and 5 leaves the CRC unchanged, which shows that the first six bytes
        // are left out of it.
        message[0] = 5;
        message[5] = 1;
        assertEquals(0x906E, header.calculateCrc(message, message.length));
    }
}
