package com.telraren.wave.thinclient.util;

/**
 * CRC-16/X.25 (the PPP FCS-16 of RFC 1662): initial value 0xFFFF, reflected polynomial 0x8408.
 * The caller complements the result.
 */
public class CRC16Platform {
    public static int update(byte[] buffer, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= buffer[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
            }
        }
        return crc;
    }
}
