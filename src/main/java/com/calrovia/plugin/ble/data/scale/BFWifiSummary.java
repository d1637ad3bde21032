/*
 * Mutable result of a Wi-Fi state report, filled field by field through setters. Any field that is
 * never set keeps its Java default (null strings, zero ints, false). Because of this, a reported
 * zero cannot be told apart from a field the report left out.
 */
package com.calrovia.plugin.ble.data.scale;

import com.calrovia.plugin.ble.data.IDeviceData;

/**
 * BluFi Wi-Fi state report: op mode, station connection state and SoftAP connection count,
 * then the optional station and SoftAP fields.
 */
public class BFWifiSummary extends IDeviceData {

    /**
     * This holds the raw op-mode code as set by the caller; no mapping to named modes is done
     * here.
     */
    private int opMode;
    private int staConnectionStatus;
    private int softAPConnectionCount;
    /**
     * Nothing in this class derives this flag. It defaults to false and changes only through its
     * setter.
     */
    private boolean invalidData;
    private String staBSSID;
    private String staSSID;
    /**
     * toString prints neither this field nor the SoftAP password, though both can be read through
     * their getters.
     */
    private String staPassword;
    private String softAPSSID;
    private String softAPPassword;
    private int softAPMaxConnectionCount;
    /**
     * The SoftAP authentication mode is kept as a raw int under this field name, with no check
     * against known modes.
     */
    private int softAPSecrity;
    /**
     * A channel of 0 may mean the report gave no channel, since that is the default value.
     */
    private int softAPChannel;

    public BFWifiSummary() {
    }

    public int getOpMode() {
        return opMode;
    }

    public void setOpMode(int opMode) {
        this.opMode = opMode;
    }

    public int getStaConnectionStatus() {
        return staConnectionStatus;
    }

    public void setStaConnectionStatus(int staConnectionStatus) {
        this.staConnectionStatus = staConnectionStatus;
    }

    public int getSoftAPConnectionCount() {
        return softAPConnectionCount;
    }

    public void setSoftAPConnectionCount(int softAPConnectionCount) {
        this.softAPConnectionCount = softAPConnectionCount;
    }

    public boolean isInvalidData() {
        return invalidData;
    }

    public void setInvalidData(boolean invalidData) {
        this.invalidData = invalidData;
    }

    public String getStaBSSID() {
        return staBSSID;
    }

    public void setStaBSSID(String staBSSID) {
        this.staBSSID = staBSSID;
    }

    public String getStaSSID() {
        return staSSID;
    }

    public void setStaSSID(String staSSID) {
        this.staSSID = staSSID;
    }

    public String getStaPassword() {
        return staPassword;
    }

    public void setStaPassword(String staPassword) {
        this.staPassword = staPassword;
    }

    public String getSoftAPSSID() {
        return softAPSSID;
    }

    public void setSoftAPSSID(String softAPSSID) {
        this.softAPSSID = softAPSSID;
    }

    public String getSoftAPPassword() {
        return softAPPassword;
    }

    public void setSoftAPPassword(String softAPPassword) {
        this.softAPPassword = softAPPassword;
    }

    public int getSoftAPMaxConnectionCount() {
        return softAPMaxConnectionCount;
    }

    public void setSoftAPMaxConnectionCount(int softAPMaxConnectionCount) {
        this.softAPMaxConnectionCount = softAPMaxConnectionCount;
    }

    public int getSoftAPSecrity() {
        return softAPSecrity;
    }

    public void setSoftAPSecrity(int softAPSecrity) {
        this.softAPSecrity = softAPSecrity;
    }

    public int getSoftAPChannel() {
        return softAPChannel;
    }

    public void setSoftAPChannel(int softAPChannel) {
        this.softAPChannel = softAPChannel;
    }

    /**
     * Prints every field except the station and SoftAP passwords. Strings are quoted, so a null
     * field shows as 'null'.
     */
    @Override
    public String toString() {
        return "BFWifiSummary{opMode=" + opMode + ", staConnectionStatus=" + staConnectionStatus
                + ", softAPConnectionCount=" + softAPConnectionCount + ", invalidData=" + invalidData
                + ", staBSSID='" + staBSSID + "', staSSID='" + staSSID + "', softAPSSID='" + softAPSSID
                + "', softAPMaxConnectionCount=" + softAPMaxConnectionCount + ", softAPSecrity=" + softAPSecrity
                + ", softAPChannel=" + softAPChannel + '}';
    }
}
