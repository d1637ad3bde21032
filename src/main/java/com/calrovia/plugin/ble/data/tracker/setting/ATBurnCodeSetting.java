/*
 * Builds the command that writes a device type, a device id and manufacture data to a tracker.
 * encodeCmdBytes first emits the command byte from getCmd. It then adds the type and id, converted
 * to fixed-length fields, followed by the manufacture data decoded from hex.
 */
package com.calrovia.plugin.ble.data.tracker.setting;

import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * 写入 deviceId
 */
public class ATBurnCodeSetting extends LSDeviceSyncSetting {
    /**
     * Field lengths passed to stringToFixedBytes for the device type and the device id.
     */
    private static final int LEN_DEVICE_TYPE = 15;
    private static final int LEN_DEVICE_ID = 12;
    private static final int LEN_MANUFACTURE_DATA = 6;
    /**
     * The class has no setter for this private field, so it is encoded with this value.
     */
    private String deviceType = "gh_000000000000";
    private String deviceId;
    private String manufactureData;

    public String getDeviceType() {
        return deviceType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getManufactureData() {
        return manufactureData;
    }

    public void setManufactureData(String manufactureData) {
        this.manufactureData = manufactureData;
    }

    @Override
    public String toString() {
        return "ATBurnCodeSetting{" +
                ", deviceType='" + deviceType + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", manufactureData='" + manufactureData + '\'' +
                '}';
    }

    @Override
    public byte[] encodeCmdBytes() {
        // A null or empty id, or null manufacture data, makes the method return null, so no
        // command is produced.
        if (this.deviceId == null || this.deviceId.length() == 0) {
            return null;
        }
        if (this.manufactureData == null) {
            return null;
        }

        byte[] farmName = ByteUtils.stringToFixedBytes(this.deviceType, LEN_DEVICE_TYPE);
        byte[] bt_mac = ByteUtils.stringToFixedBytes(this.deviceId, LEN_DEVICE_ID);
        // Manufacture data
        byte[] manufacture_data = ByteUtils.hexToBytes(this.manufactureData);

        // Sized as 1 command byte plus the three parts, so the copy at the end returns the whole
        // buffer.
        ByteBuffer dataBuffer = ByteBuffer.allocate(farmName.length + bt_mac.length + manufacture_data.length + 1);
        dataBuffer.put((byte) this.getCmd());
        dataBuffer.put(farmName);
        dataBuffer.put(bt_mac);
        dataBuffer.put(manufacture_data);

        return Arrays.copyOf(dataBuffer.array(), dataBuffer.position());
    }

    @Override
    public int getCmd() {
        // Assigns the inherited cmd field as well as returning 98, so the command byte is 98
        // whenever encodeCmdBytes runs.
        cmd = 98;
        return cmd;
    }
}
