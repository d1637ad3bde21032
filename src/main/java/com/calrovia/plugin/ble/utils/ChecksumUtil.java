package com.calrovia.plugin.ble.utils;

import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Checksums of packets and firmware blocks. The CRC-16 is the one of ByteUtils.computeChecksum16
 * (CRC-16/CCITT, initial value 0xFFFF).
 */
public class ChecksumUtil {

    /**
     * CRC-16 of the first len bytes.
     */
    public static short crc16(byte[] data, int len) {
        // A len beyond the array is cut to its length, and a negative len counts as 0. Null data
        // is treated as empty.
        byte[] source = data == null ? new byte[0] : Arrays.copyOf(data, Math.max(0, Math.min(len, data.length)));
        byte[] crc = ByteUtils.computeChecksum16(source);
        // crc[1] becomes the high byte and crc[0] the low byte.
        return (short) (((crc[1] & 0xFF) << 8) | (crc[0] & 0xFF));
    }

    /**
     * CRC-16 of the whole payload as an unsigned value; null or empty is allowed.
     */
    public static int calculateCrc(byte[] payload) {
        return crc16(payload, payload == null ? 0 : payload.length) & 0xFFFF;
    }

    /**
     * Sum of the unsigned bytes (it can exceed 0xFF); the byte order does not change a sum.
     */
    public static int checksum(byte[] data, ByteOrder order) {
        // order is ignored.
        return ByteUtils.sumUnsignedBytes(data);
    }

    /**
     * The data followed by one byte: the low byte of the sum of its unsigned bytes.
     */
    public static byte[] withChecksum(byte[] data) {
        // Null data throws. For example, {0x80, 0x90} sums to 0x110, so 0x10 is appended.
        byte[] result = Arrays.copyOf(data, data.length + 1);
        result[data.length] = (byte) ByteUtils.sumUnsignedBytes(data);
        return result;
    }
}
