package com.telraren.wave.thinclient.util;

import java.util.Vector;

public class WtcString {
    /** @return the value in double quotes, or null unquoted. */
    public static String quote(Object value) {
        return (value == null) ? "null" : '"' + value.toString() + '"';
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static String getShortClassName(Object o) {
        if (o == null) {
            return "null";
        }
        String name = o.getClass().getName();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /** @return the decimal value, zero-padded to at least minDigits characters. */
    public static String formatNumber(long value, int minDigits) {
        return String.format("%0" + minDigits + "d", value);
    }

    /** @return the decimal value, padded on the left with pad to at least width characters. */
    public static String padNumber(long value, char pad, int width) {
        StringBuilder sb = new StringBuilder(String.valueOf(value));
        while (sb.length() < width) {
            sb.insert(0, pad);
        }
        return sb.toString();
    }

    /** @return the value in hexadecimal, zero-padded to at least minBytes bytes. */
    public static String toHexString(long value, int minBytes) {
        String hex = Long.toHexString(value);
        return padHex(hex, minBytes * 2);
    }

    private static String padHex(String hex, int digits) {
        StringBuilder sb = new StringBuilder(hex);
        while (sb.length() < digits) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }

    /** @return each byte as two hex digits, separated by spaces when spaced. */
    public static String toHexString(byte[] buffer, int offset, int length, boolean spaced) {
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < offset + length; i++) {
            if (spaced && i > offset) {
                sb.append(' ');
            }
            sb.append(padHex(Integer.toHexString(buffer[i] & 0xFF), 2));
        }
        return sb.toString();
    }

    /** @return the bytes as ISO-8859-1 characters. */
    public static String getString(byte[] buffer, int offset, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < offset + length; i++) {
            sb.append((char) (buffer[i] & 0xFF));
        }
        return sb.toString();
    }

    /** @return at most max parts; the last one holds the rest of the string. */
    public static String[] split(String value, String separator, int max) {
        Vector<String> parts = new Vector<String>();
        int start = 0;
        int at;
        while (parts.size() < max - 1 && (at = value.indexOf(separator, start)) != -1) {
            parts.addElement(value.substring(start, at));
            start = at + separator.length();
        }
        parts.addElement(value.substring(start));
        return parts.toArray(new String[parts.size()]);
    }
}
