package com.calrovia.plugin.ble.device.proto.hw;

/**
 * Frame check of the HW scale frames: CRC-16/MODBUS (polynomial 0xA001 reflected, initial value
 * 0xFFFF). HWPacket writes it low byte first after the frame.
 */
public class HwUtils {

    /**
     * Only the first len bytes are checked, so len must not exceed data.length but the buffer may
     * be longer.
     */
    public static int getCRC16(byte[] data, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            // The mask stops a negative byte from sign-extending into the upper bits of crc.
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc & 0xFFFF;
    }
}
