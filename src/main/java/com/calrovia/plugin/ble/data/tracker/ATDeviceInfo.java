package com.calrovia.plugin.ble.data.tracker;

import com.calrovia.plugin.ble.data.LSDeviceInfo;
import java.nio.charset.StandardCharsets;

/**
 * Device info (0x50): cmd, then the model number in ASCII, padded with zero bytes.
 * Also built from the connected device's info when no frame is received.
 */
public class ATDeviceInfo extends ATDeviceData {

    private String model;
    private String firmwareVersion;
    private String hardwareVersion;
    private String macAddress;
    private boolean stateOfBond;

    public ATDeviceInfo(byte[] data) {
        super(data);
    }

    public ATDeviceInfo(LSDeviceInfo deviceInfo, String mac) {
        super(null);
        this.macAddress = mac;
        this.broadcastId = mac;
        if (deviceInfo != null) {
            this.model = deviceInfo.getModelNumber();
            this.firmwareVersion = deviceInfo.getFirmwareVersion();
            this.hardwareVersion = deviceInfo.getHardwareVersion();
        }
    }

    @Override
    public void parse(byte[] data) {
        if (data == null || data.length <= 0) {
            return;
        }
        try {
            cmd = toUnsignedInt(data[0]);
            model = new String(data, 1, data.length - 1, StandardCharsets.US_ASCII).replace("\u0000", "").trim();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getModel() {
        return model;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public boolean isStateOfBond() {
        return stateOfBond;
    }

    public void setStateOfBond(boolean stateOfBond) {
        this.stateOfBond = stateOfBond;
    }

    @Override
    public String toString() {
        return "ATDeviceInfo{" +
                "cmd=" + cmd +
                ", model=" + model +
                ", firmwareVersion=" + firmwareVersion +
                ", hardwareVersion=" + hardwareVersion +
                ", macAddress=" + macAddress +
                ", stateOfBond=" + stateOfBond +
                '}';
    }
}
