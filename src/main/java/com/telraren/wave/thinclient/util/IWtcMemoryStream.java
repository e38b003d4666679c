package com.telraren.wave.thinclient.util;

/**
 * A growable byte buffer with a position and a length. Values are written and read at the position
 * in network byte order (big-endian); a string is its UTF-8 byte count as a uint16, then the bytes.
 */
public interface IWtcMemoryStream {
    byte[] getBuffer();

    int getLength();

    /** Grows (zero-filled) or truncates the stream; the position is kept within the new length. */
    void setLength(int length);

    int getPosition();

    void setPosition(int position);

    void write(byte[] buffer, int offset, int length);

    void writeString(String value);

    void writeInt8(byte value);

    void writeUInt8(short value);

    void writeInt16(short value);

    void writeUInt16(int value);

    void writeInt32(int value);

    void writeUInt32(long value);

    void read(byte[] buffer, int offset, int length);

    String readString();

    byte readInt8();

    short readUInt8();

    short readInt16();

    int readUInt16();

    int readInt32();

    long readUInt32();
}
