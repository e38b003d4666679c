/*
 * Implements the big-endian stream over one byte array, which is replaced by a larger one when
 * data goes past its capacity. Every read and write claims its span through advance, which moves
 * the position and either grows the length for writes or throws for reads past it. Fixed-width
 * values share writeBits and readBits, which differ only in byte count.
 */
package com.telraren.wave.thinclient.util;

import java.io.UnsupportedEncodingException;

public class WtcMemoryStream implements IWtcMemoryStream {
    /**
     * Starts at 64 bytes; the bytes between length and buffer.length are spare capacity, and
     * setLength zeroes them before they come into use.
     */
    private byte[] buffer = new byte[64];
    private int length = 0;
    private int position = 0;

    public byte[] getBuffer() {
        return buffer;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        if (length > buffer.length) {
            // Doubling keeps many small writes cheap: a 64-byte buffer that needs 70 becomes 128,
            // but one that needs 300 goes straight to 300. Only the first length bytes are copied,
            // and the new array's remaining bytes start as zero.
            byte[] bigger = new byte[Math.max(length, buffer.length * 2)];
            System.arraycopy(buffer, 0, bigger, 0, this.length);
            buffer = bigger;
        } else if (length > this.length) {
            // After a truncate, old bytes remain in the reused capacity, so they are cleared here
            // and regrowing shows zeros.
            java.util.Arrays.fill(buffer, this.length, length, (byte) 0);
        }
        this.length = length;
        if (position > length) {
            position = length;
        }
    }

    public int getPosition() {
        return position;
    }

    /** A position past the length grows the stream to it, as WtcpMessagePool.get(WtcpHeader) needs. */
    public void setPosition(int position) {
        if (position < 0) {
            throw new IndexOutOfBoundsException("position=" + position + ", length=" + length);
        }
        if (position > length) {
            setLength(position);
        }
        this.position = position;
    }

    private int advance(int count, boolean writing) {
        int start = position;
        if (start + count > length) {
            if (!writing) {
                throw new IndexOutOfBoundsException("read of " + count + " at " + start + ", length=" + length);
            }
            setLength(start + count);
        }
        position = start + count;
        return start;
    }

    public void write(byte[] source, int offset, int count) {
        int at = advance(count, true);
        System.arraycopy(source, offset, buffer, at, count);
    }

    public void writeString(String value) {
        byte[] bytes;
        try {
            bytes = value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        writeUInt16(bytes.length);
        write(bytes, 0, bytes.length);
    }

    private void writeBits(long value, int count) {
        int at = advance(count, true);
        for (int i = count - 1; i >= 0; i--) {
            // Fills from the last byte back, taking the low 8 bits each time, so 0x1234 with count
            // 2 stores 0x12 then 0x34; any bits above count bytes are dropped.
            buffer[at + i] = (byte) value;
            value >>= 8;
        }
    }

    public void writeInt8(byte value) {
        writeBits(value, 1);
    }

    public void writeUInt8(short value) {
        writeBits(value, 1);
    }

    public void writeInt16(short value) {
        writeBits(value, 2);
    }

    public void writeUInt16(int value) {
        writeBits(value, 2);
    }

    public void writeInt32(int value) {
        writeBits(value, 4);
    }

    public void writeUInt32(long value) {
        writeBits(value, 4);
    }

    public void read(byte[] target, int offset, int count) {
        System.arraycopy(buffer, advance(count, false), target, offset, count);
    }

    public String readString() {
        int count = readUInt16();
        try {
            return new String(buffer, advance(count, false), count, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private long readBits(int count) {
        int at = advance(count, false);
        long value = 0;
        for (int i = 0; i < count; i++) {
            // Each byte is masked to 0..255, so the sum is unsigned; the signed readers get their
            // sign back from the narrowing cast, so 0xFFFF read as Int16 gives -1.
            value = (value << 8) | (buffer[at + i] & 0xFF);
        }
        return value;
    }

    public byte readInt8() {
        return (byte) readBits(1);
    }

    public short readUInt8() {
        return (short) readBits(1);
    }

    public short readInt16() {
        return (short) readBits(2);
    }

    public int readUInt16() {
        return (int) readBits(2);
    }

    public int readInt32() {
        return (int) readBits(4);
    }

    public long readUInt32() {
        return readBits(4);
    }
}
