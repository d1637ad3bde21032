/*
 * Holds one Wi-Fi network entry as plain fields with getters and setters; nothing here parses
 * bytes or checks values, so every field is whatever a caller last set, with 0 or null as
 * defaults.
 */
package com.calrovia.plugin.ble.data.scale;

public class LSScaleWifiInfo {
    /**
     * cmd is a field of its own, because this class does not extend IDeviceData.
     */
    private int cmd;
    /**
     * len is stored as given and is not checked against the length of ssid.
     */
    private int len;
    private String ssid;
    private String apAddress;// mac address

    private int authMode;// 模式
    private int rssi;//信号强度
    private int connectFlag;//联网标记

    public int getCmd() {
        return cmd;
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public int getLen() {
        return len;
    }

    public void setLen(int len) {
        this.len = len;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getApAddress() {
        return apAddress;
    }

    public void setApAddress(String apAddress) {
        this.apAddress = apAddress;
    }

    public int getAuthMode() {
        return authMode;
    }

    public void setAuthMode(int authMode) {
        this.authMode = authMode;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getConnectFlag() {
        return connectFlag;
    }

    public void setConnectFlag(int connectFlag) {
        this.connectFlag = connectFlag;
    }

    /**
     * Unlike the scale data classes, this toString starts directly with cmd and prints no raw
     * frame.
     */
    @Override
    public String toString() {
        return "ScaleWifiInfo{" +
                "cmd=" + cmd +
                ", len=" + len +
                ", ssid='" + ssid + '\'' +
                ", apAddress='" + apAddress + '\'' +
                ", authMode=" + authMode +
                ", rssi=" + rssi +
                ", connectFlag=" + connectFlag +
                '}';
    }
}
