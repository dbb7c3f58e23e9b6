/*
 * Converts between byte arrays and lower-case hex, two digits per byte.
 */
package com.zallelix.xcahost.util;

public class Util {

    public static byte[] toByte(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; ++i) {
            // Pairs are parsed in order, e.g. "0aff" gives {10, -1}; an odd last digit is dropped.
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    public static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
