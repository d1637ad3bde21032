/*
 * Decodes a binary temperature record into an IDeviceData object and prints its fields for
 * logging. The byte-array constructor does all the parsing: it reads a 16-bit flag word and a
 * 16-bit history field, then reads only the optional fields whose flag bits are set, in a fixed
 * order. The setters let the fields be filled or changed by hand afterwards.
 */
package com.calrovia.plugin.ble.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class LSTemperature extends IDeviceData {
    /**
     * Unsigned 16-bit field bits: bit 0 mode, 1 battery, 2 value, 3 unit, 4 error, 5 rssi, 6 utc.
     */
    private int flag;
    private int history;
    /**
     * Degrees from a raw unsigned 16-bit count scaled by 0.01.
     */
    private float value;
    /**
     * True only when the record carried a value field.
     */
    private boolean state;
    private int battery;
    /**
     * Stored as a negative number, since the record holds its magnitude.
     */
    private int rssi;
    private int mode;
    private int unit;
    private int error;
    private int utc;

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public int getHistory() {
        return history;
    }

    public void setHistory(int history) {
        this.history = history;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public boolean isState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }

    @Override
    public String toString() {
        return "LSTemperature{" +
                ", flag=" + flag +
                ", history=" + history +
                ", value=" + value +
                ", state=" + state +
                ", battery=" + battery +
                ", rssi=" + rssi +
                ", mode=" + mode +
                ", unit=" + unit +
                ", error=" + String.format("%X",error) +
               ", utc=" + utc +
                ", measureTime=" + measureTime +
                '}';
    }

    /**
     * A null or empty array leaves every field at zero or false. Fields are read big-endian with
     * no gaps, so each present field shifts the position of all later ones. If the flags claim
     * more fields than the array holds, ByteBuffer throws BufferUnderflowException. Example: flag
     * 0x0006 sets battery and value, so the layout is flag(2) history(2) battery(1) value(2). A
     * raw value of 3650 becomes 36.5.
     */
    public LSTemperature(byte[] srcData) {
        this.srcData = srcData;
        if (srcData != null && srcData.length > 0) {
            ByteBuffer buffer = ByteBuffer.wrap(this.srcData);
            buffer = buffer.order(ByteOrder.BIG_ENDIAN);
            this.flag = toUnsignedInt(buffer.getShort());
            boolean hasMode = ((this.flag >> 0) & 0x01) == 0x01;
            boolean hasBattery = ((this.flag >> 1) & 0x01) == 0x01;
            boolean hasValue = ((this.flag >> 2) & 0x01) == 0x01;
            boolean hasUnit = ((this.flag >> 3) & 0x01) == 0x01;
            boolean hasError = ((this.flag >> 4) & 0x01) == 0x01;
            boolean hasRssi = ((this.flag >> 5) & 0x01) == 0x01;
            boolean hasUtc = ((this.flag >> 6) & 0x01) == 0x01;
            // History is read unconditionally, right after the flag, whatever the flag bits say.
            this.history = toUnsignedInt(buffer.getShort());
            if (hasMode) {
                this.mode = toUnsignedInt(buffer.get());
            }
            if (hasBattery) {
                this.battery = toUnsignedInt(buffer.get());
            }
            this.state = hasValue;
            if (hasValue) {
                this.value = (float) (toUnsignedInt(buffer.getShort()) * 0.01);
            }
            if (hasUnit) {
                this.unit = toUnsignedInt(buffer.get());
            }
            if (hasError) {
                this.error = toUnsignedInt(buffer.get());
            }
            if (hasRssi) {
                // Negating the unsigned byte turns a raw 70 into -70.
                this.rssi = -toUnsignedInt(buffer.get());
            }
            if (hasUtc) {
                // A signed 4-byte read, unlike the other fields. The same number is also formatted
                // into measureTime.
                this.utc = buffer.getInt();
                measureTime = formatUtcTime(utc);
            }
        }
    }
}
