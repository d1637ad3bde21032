/*
 * Parses a fixed-layout error record from the device: one code byte, one status byte, a 7-byte
 * timestamp and one flag byte, ten bytes in all. Parsing happens only in the constructor, and the
 * setters let callers overwrite any field afterwards.
 */
package com.calrovia.plugin.ble.data.bpm;

import com.calrovia.plugin.ble.utils.ByteUtils;

public class BPMErrorData {
    private int code;
    private int measurementStatus;
    private String timestamp;
    private boolean isTimeValid;
    private boolean is24hMeasurement;
    private boolean is24hStartMeasurement;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getMeasurementStatus() {
        return measurementStatus;
    }

    public void setMeasurementStatus(int measurementStatus) {
        this.measurementStatus = measurementStatus;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isTimeValid() {
        return isTimeValid;
    }

    public void setTimeValid(boolean timeValid) {
        isTimeValid = timeValid;
    }

    public boolean isIs24hMeasurement() {
        return is24hMeasurement;
    }

    public void setIs24hMeasurement(boolean is24hMeasurement) {
        this.is24hMeasurement = is24hMeasurement;
    }

    public boolean isIs24hStartMeasurement() {
        return is24hStartMeasurement;
    }

    public void setIs24hStartMeasurement(boolean is24hStartMeasurement) {
        this.is24hStartMeasurement = is24hStartMeasurement;
    }

    @Override
    public String toString() {
        return "BMPErrorData [code=" + code + ", measurementStatus=" + measurementStatus + ", timestamp=" + timestamp
                + ", isTimeValid=" + isTimeValid + ", is24hMeasurement=" + is24hMeasurement + ", is24hStartMeasurement="
                + is24hStartMeasurement + "]";
    }

    public BPMErrorData(byte[] srcData) {
        // Fewer than ten bytes leave every field at its default, with timestamp null. Bytes after
        // the tenth are ignored.
        if (srcData == null || srcData.length < 10) {
            return;
        }
        int index = 0;
        code = ByteUtils.toUnsigned(srcData[index]);

        // the status field follows the code byte
        // Byte 1 holds the status.
        measurementStatus = ByteUtils.toUnsigned(srcData[index + 1]);

        index += 2;
        // The 7 timestamp bytes are passed unchanged to ByteUtils.bytesToString, so the form of
        // the string depends on that helper.
        byte[] bb3 = new byte[7];
        System.arraycopy(srcData, index, bb3, 0, 7);
        timestamp = ByteUtils.bytesToString(bb3);

        index += 7;
        // Byte 9 carries three bit flags: bit 0 is time valid, bit 1 is 24-hour measurement and
        // bit 2 is 24-hour start. For example, 0x05 sets isTimeValid and is24hStartMeasurement and
        // leaves is24hMeasurement false. Higher bits are ignored.
        byte temp = srcData[index];
        isTimeValid = (temp & 0x01) == 0x01;
        is24hMeasurement = ((temp & 0x02) >> 1) == 0x01;
        is24hStartMeasurement = ((temp & 0x04) >> 2) == 0x01;
    }
}
