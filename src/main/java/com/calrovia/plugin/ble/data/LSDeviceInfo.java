/*
 * Keeps each field exactly as its setter last stored it, with no checks or copies, and answers the
 * DeviceConnectParams overrides (MAC, advertisement data, connection interval, working mode) from
 * those fields. The MAC, encryption key and firmware number are worked out again on every call
 * from the stored strings, so they follow any later setter call. toInfo and toString only turn
 * fields into text.
 */
package com.calrovia.plugin.ble.data;

import com.calrovia.plugin.ble.data.tracker.ATBurnCodeData;
import com.calrovia.plugin.ble.data.tracker.ATUserInfo;
import com.calrovia.plugin.ble.link.gatt.DeviceConnectParams;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A device as the app and the workers see it: identity from the scan, the device-information
 * values read at connect, and the options the app sets for pairing and syncing. It is also the
 * connection input of GattConnectionWorker.
 */
public class LSDeviceInfo extends DeviceConnectParams {

    /**
     * Preferred identity in getEncryptKey; when null, the key is built from the MAC instead.
     */
    private String broadcastID;
    /**
     * May be null: getMacAddress returns it as stored, while getDeviceMac turns null into an empty
     * string.
     */
    private String macAddress;
    private String deviceName;
    private String deviceId;
    private String deviceSn;
    private String deviceType;
    private String protocolType;
    private String modelNumber;
    private String manufactureName;
    private String systemId;
    private String hardwareVersion;
    private String firmwareVersion;
    private String softwareVersion;
    private String password;
    private String deviceUnit;
    private int deviceUserNumber;
    private boolean syncAllData;
    private int registerStatus;
    private int pairMode;
    private boolean systemPairConfirm;
    private boolean delayDisconnect;
    private boolean syncConfig;
    /**
     * Stays 0 until setBattery is called; nothing here checks its range.
     */
    private int battery;
    private boolean charging;
    /**
     * Stored text is handed back unchanged as the working mode, with no check that it names an
     * ATDeviceMode value.
     */
    private String deviceMode;
    private ATBurnCodeData burnCodeData;
    private ATUserInfo userInfo;
    private String advertisementData;
    /**
     * Stays 0 when never set, and getConnectionInterval then reports 0.
     */
    private int connectionInterval;

    public LSDeviceInfo() {
    }

    @Override
    public String getDeviceMac() {
        // Connection code that calls getDeviceMac never gets null, but it cannot tell an unset MAC
        // apart from an empty one.
        return macAddress != null ? macAddress : "";
    }

    @Override
    public String getAdvertisementData() {
        return advertisementData;
    }

    public void setAdvertisementData(String advertisementData) {
        this.advertisementData = advertisementData;
    }

    @Override
    public int getConnectionInterval() {
        return connectionInterval;
    }

    public void setConnectionInterval(int connectionInterval) {
        this.connectionInterval = connectionInterval;
    }

    /**
     * The working mode is the device mode (ATDeviceMode value) set for this connection.
     */
    @Override
    public String getWorkingMode() {
        return deviceMode;
    }

    public void setDeviceMode(String deviceMode) {
        this.deviceMode = deviceMode;
    }

    /**
     * AES key for the encrypted A6 frames: the MD5 (16 bytes) of the seed followed by the
     * broadcast ID (or the MAC when no broadcast ID is set).
     */
    public byte[] getEncryptKey(String seed) {
        // A MAC of "a1:b2:c3:d4:e5:f6" gives the id "A1B2C3D4E5F6": colons are removed and letters
        // upper-cased. A set broadcast ID is used exactly as stored, with no case change.
        String id = broadcastID != null ? broadcastID : getDeviceMac().replace(":", "").toUpperCase();
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // The seed text is followed directly by the id, with no separator, before hashing as
            // UTF-8. A null seed is joined as the text "null", as Java string concatenation does.
            return md5.digest((seed + id).getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when the runtime has no MD5 digest, so callers must cope with a null key.
        return null;
    }

    /**
     * The number at the end of the firmware version ("T029" gives 29); 0 when there is none.
     */
    public int toFirmwareNumber() {
        if (firmwareVersion == null) {
            return 0;
        }
        // Trimming first keeps trailing spaces from hiding the final digits: " V1.2.05 " becomes
        // "V1.2.05".
        String version = firmwareVersion.trim();
        int end = version.length();
        int start = end;
        // Steps back from the end over digits only and stops at the first non-digit. For "V1.2.05"
        // it stops after the '.', so only "05" is taken and the result is 5; earlier number groups
        // are ignored.
        while (start > 0 && Character.isDigit(version.charAt(start - 1))) {
            start--;
        }
        // No trailing digit, as in "1.0A" or an empty string after trimming, gives 0.
        if (start == end) {
            return 0;
        }
        try {
            return Integer.parseInt(version.substring(start, end));
        } catch (NumberFormatException e) {
            // A digit run too long for an int, such as "T12345678901", overflows parseInt and also
            // gives 0.
            return 0;
        }
    }

    /**
     * Uses only identity, version and battery fields; null fields appear as the text "null".
     */
    public String toInfo() {
        return "[mac=" + macAddress + ", broadcastID=" + broadcastID + ", model=" + modelNumber
                + ", protocol=" + protocolType + ", firmware=" + firmwareVersion
                + ", software=" + softwareVersion + ", battery=" + battery + ", charging=" + charging + "]";
    }

    public String getBroadcastID() {
        return broadcastID;
    }

    public void setBroadcastID(String broadcastID) {
        this.broadcastID = broadcastID;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceSn() {
        return deviceSn;
    }

    public void setDeviceSn(String deviceSn) {
        this.deviceSn = deviceSn;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getProtocolType() {
        return protocolType;
    }

    public void setProtocolType(String protocolType) {
        this.protocolType = protocolType;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getManufactureName() {
        return manufactureName;
    }

    public void setManufactureName(String manufactureName) {
        this.manufactureName = manufactureName;
    }

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDeviceUnit() {
        return deviceUnit;
    }

    public void setDeviceUnit(String deviceUnit) {
        this.deviceUnit = deviceUnit;
    }

    public int getDeviceUserNumber() {
        return deviceUserNumber;
    }

    public void setDeviceUserNumber(int deviceUserNumber) {
        this.deviceUserNumber = deviceUserNumber;
    }

    public boolean isSyncAllData() {
        return syncAllData;
    }

    public void setSyncAllData(boolean syncAllData) {
        this.syncAllData = syncAllData;
    }

    public int getRegisterStatus() {
        return registerStatus;
    }

    public void setRegisterStatus(int registerStatus) {
        this.registerStatus = registerStatus;
    }

    public int getPairMode() {
        return pairMode;
    }

    public void setPairMode(int pairMode) {
        this.pairMode = pairMode;
    }

    public boolean isSystemPairConfirm() {
        return systemPairConfirm;
    }

    public void setSystemPairConfirm(boolean systemPairConfirm) {
        this.systemPairConfirm = systemPairConfirm;
    }

    public boolean isDelayDisconnect() {
        return delayDisconnect;
    }

    public void setDelayDisconnect(boolean delayDisconnect) {
        this.delayDisconnect = delayDisconnect;
    }

    public boolean isSyncConfig() {
        return syncConfig;
    }

    public void setSyncConfig(boolean syncConfig) {
        this.syncConfig = syncConfig;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public boolean isCharging() {
        return charging;
    }

    public void setCharging(boolean charging) {
        this.charging = charging;
    }

    public ATBurnCodeData getBurnCodeData() {
        return burnCodeData;
    }

    public void setBurnCodeData(ATBurnCodeData burnCodeData) {
        this.burnCodeData = burnCodeData;
    }

    public ATUserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(ATUserInfo userInfo) {
        this.userInfo = userInfo;
    }

    @Override
    public String toString() {
        // Leaves out the password, user info, burn-code data, advertisement data, connection
        // interval and the sync and pair flags, so none of these show in this text.
        return "LSDeviceInfo [broadcastID=" + broadcastID + ", macAddress=" + macAddress + ", deviceName=" + deviceName + ", deviceId=" + deviceId
                + ", deviceSn=" + deviceSn + ", deviceType=" + deviceType + ", protocolType=" + protocolType
                + ", modelNumber=" + modelNumber + ", manufactureName=" + manufactureName + ", systemId=" + systemId
                + ", hardwareVersion=" + hardwareVersion + ", firmwareVersion=" + firmwareVersion
                + ", softwareVersion=" + softwareVersion + ", deviceUnit=" + deviceUnit
                + ", deviceUserNumber=" + deviceUserNumber + ", registerStatus=" + registerStatus
                + ", pairMode=" + pairMode + ", battery=" + battery + ", charging=" + charging
                + ", deviceMode=" + deviceMode + "]";
    }
}
