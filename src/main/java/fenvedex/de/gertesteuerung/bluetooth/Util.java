/*
 * Decodes packet fields from byte arrays at a given offset. Integers are read big-endian through
 * toULong, and signed variants truncate the unsigned result. Floating-point values are read
 * little-endian through ByteBuffer. Text is decoded as US-ASCII.
 */
package fenvedex.de.gertesteuerung.bluetooth;

import fenvedex.de.gertesteuerung.exceptions.ParseException;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class Util {

    private static long byteToULong(byte b, long twoToThe) {
        if (twoToThe >= 56) throw new RuntimeException("Java does not support unsigned 64-bit (or bigger) values.");
        // Masking with 0xFF stops sign extension, so byte 0x80 becomes 128 and not -128.
        return ((long) b & 0xFF) << twoToThe;
    }
    private static long toULong(byte[] bytes, int offset, int count) {
        if (count >= 8) throw new RuntimeException("Java does not support unsigned 64-bit (or bigger) values.");

        long value = 0;

        for (int i = 0; i < count; i++) {
            // Big-endian: the first byte gets the highest shift, e.g. {0x01, 0x02} with count 2
            // gives 0x0102 = 258.
            value |= byteToULong(bytes[offset + i], (count - i - 1) * 8);
        }

        return value;
    }

    public static double toDouble(byte[] bytes, int offset) {
        // ByteBuffer.wrap throws IndexOutOfBoundsException when fewer than 8 bytes follow offset.
        return ByteBuffer.wrap(bytes, offset, 8).order(ByteOrder.LITTLE_ENDIAN).getDouble();
    }
    public static float toFloat(byte[] bytes, int offset) {
        return ByteBuffer.wrap(bytes, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
    }


    public static long toUInt32(byte[] bytes, int offset) { return toULong(bytes, offset, 4); }
    public static int toInt32(byte[] bytes, int offset) {
        return (int) toUInt32(bytes, offset);
    }

    public static int toUInt16(byte[] bytes, int offset) { return (int) toULong(bytes, offset, 2); }
    /**
     * Narrowing reinterprets the top bit as a sign, e.g. 0xFF 0xFE gives 65534 unsigned and -2
     * here.
     */
    public static short toInt16(byte[] bytes, int offset) {
        return (short) toUInt16(bytes, offset);
    }

    public static short toUInt8(byte[] bytes, int offset) { return (short) toULong(bytes, offset, 1); }
    public static byte toInt8(byte[] bytes, int offset) {
        return (byte) toUInt8(bytes, offset);
    }

    public static boolean toBoolean(byte[] bytes, int offset) {
        return bytes[offset] != 0;
    }

    public static String toASCII(byte[] bytes, int offset, int length) throws ParseException {
        try {
            // If offset + length passes the end of the array, copyOfRange pads the result with
            // zero bytes.
            return new String(Arrays.copyOfRange(bytes, offset, length+offset), "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            throw new ParseException("Unsupported encoding.");
        }
    }
    public static String toASCII(byte[] bytes, int offset) throws ParseException {
        return toASCII(bytes, offset, bytes.length - offset);
    }

}
