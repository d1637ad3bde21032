package com.calrovia.plugin.ble.data.tracker;

import com.calrovia.plugin.ble.data.IDeviceData;

/**
 * Battery read result. Not an ATDeviceData, so push code that tests ATDeviceData first still
 * reaches its battery branch.
 * A one-byte value (standard battery level, Cavo) is the level. A longer value (A5 read) is flag,
 * level, voltage byte, with the voltage decoded as ATStepSummary does: byte * 0.01 + 1.6 V.
 * Null data gives level 0, flag 0, voltage 0.
 */
public class ATBatteryInfo extends IDeviceData {

    private int battery;
    private int flag;
    private float voltage;

    public ATBatteryInfo(byte[] data) {
        this.srcData = data;
        if (data == null || data.length <= 0) {
            return;
        }
        // A single byte is the level alone, and flag stays 0.
        if (data.length == 1) {
            battery = toUnsignedInt(data[0]);
            return;
        }
        flag = toUnsignedInt(data[0]);
        battery = toUnsignedInt(data[1]);
        // A two-byte value gives flag and level only, with voltage left at 0.
        if (data.length > 2) {
            // For example, byte 0xB4 (180) gives 180 * 0.01 + 1.6 = 3.4 V.
            voltage = (float) (toUnsignedInt(data[2]) * 0.01 + 1.6);
        }
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public float getVoltage() {
        return voltage;
    }

    @Override
    public String toString() {
        return "ATBatteryInfo{" +
                "battery=" + battery +
                ", flag=" + flag +
                ", voltage=" + voltage +
                '}';
    }
}
