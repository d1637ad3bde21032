package com.calrovia.plugin.ble.device.proto.blufi.security;

/**
 * The BluFi frame checksum: CRC-16 with polynomial 0x1021, most significant bit first, with the
 * register complemented on the way in and on the way out. Because of the two complements a
 * result can be passed back in as crc to continue over more data, so
 * calculate(calculate(0, a), b) equals calculate(0, a followed by b).
 */
public class ChecksumUtils {

    public static int calculate(int crc, byte[] data) {
        // Complementing on the way in undoes the complement on the way out, which is what lets a
        // previous result carry on over more data.
        crc = ~crc & 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            // Eight left shifts push bits as high as bit 23, so the register is cut back to 16
            // bits after every byte.
            crc &= 0xFFFF;
        }
        return ~crc & 0xFFFF;
    }
}
