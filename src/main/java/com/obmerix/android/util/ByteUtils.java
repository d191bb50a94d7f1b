package com.obmerix.android.util;

import java.util.Arrays;
import java.util.Random;

/**
 * Conversions between bytes and the values the protocol carries.
 */
public final class ByteUtils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private static final Random RANDOM = new Random();

    private ByteUtils() {
    }

    /**
     * The weak hash code that keys peers and channels by UUID.
     */
    public static int uuidToHashCode(byte[] uuid) {
        return Arrays.hashCode(uuid);
    }

    /**
     * Bytes as text that JSON carries safely (hexadecimal).
     */
    public static String byteArrayToSafeString(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
        }
        return sb.toString();
    }

    public static byte[] safeStringToByteArray(String text) {
        byte[] data = new byte[text.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    /**
     * The two low bytes of the value, high byte first.
     */
    public static byte[] smallIntToByteArray(int value) {
        return new byte[] { (byte) (value >> 8), (byte) value };
    }

    public static int byteArrayToSmallInt(byte[] data) {
        return ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
    }

    /**
     * A random number from min (included) to max (excluded).
     */
    public static int randomInt(int min, int max) {
        return min + RANDOM.nextInt(max - min);
    }
}
