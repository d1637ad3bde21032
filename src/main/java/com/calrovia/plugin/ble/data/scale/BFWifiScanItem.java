/*
 * Mutable record for one scanned network, filled through setters. It is not device data itself;
 * instances are collected into the list that the scan summary wraps.
 */
package com.calrovia.plugin.ble.data.scale;

/**
 * One network of a BluFi Wi-Fi scan.
 */
public class BFWifiScanItem {

    private int type;
    /**
     * The signal strength is kept as a signed byte, so negative readings are stored without any
     * conversion.
     */
    private byte rssi;
    private String ssid;

    public BFWifiScanItem() {
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public byte getRssi() {
        return rssi;
    }

    public void setRssi(byte rssi) {
        this.rssi = rssi;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    @Override
    public String toString() {
        return "BFWifiScanItem{type=" + type + ", rssi=" + rssi + ", ssid='" + ssid + "'}";
    }
}
