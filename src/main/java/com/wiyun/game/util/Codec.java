package com.wiyun.game.util;

/**
 * Text forms of binary data for requests.
 */
public class Codec {
    /** Lower-case hexadecimal, two digits per byte. */
    public static String encode(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // The mask keeps 4 bits after the signed shift, so a negative byte still gives two
            // digits: (byte) 0xAB gives "ab".
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
