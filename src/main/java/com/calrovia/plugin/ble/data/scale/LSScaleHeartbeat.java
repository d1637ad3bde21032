/*
 * Decodes a heartbeat frame from a scale whose content depends on a 16-bit big-endian flag word.
 * Bits 0 to 4 switch on the serial number, MAC, battery, signal strength and time sections, which
 * follow the flag in that order, so each present section shifts the offset of every later one.
 * Sections whose bit is clear keep their default values.
 */
package com.calrovia.plugin.ble.data.scale;

import com.calrovia.plugin.ble.data.IDeviceData;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class LSScaleHeartbeat extends IDeviceData {

    /**
     * flag keeps the raw word so callers can tell which sections were present.
     */
    private int flag;
    private String deviceSN;
    private String deviceMac;// 秤的mac
    private int battery;//电池电量
    private int bleRssi;
    private long utc;


    public long getUtc() {
        return utc;
    }

    public void setUtc(long utc) {
        this.utc = utc;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public String getDeviceSN() {
        return deviceSN;
    }

    public void setDeviceSN(String deviceSN) {
        this.deviceSN = deviceSN;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public int getBleRssi() {
        return bleRssi;
    }

    public void setBleRssi(int bleRssi) {
        this.bleRssi = bleRssi;
    }


    @Override
    public String toString() {
        return "LSScaleHeartbeat{" +
                ", flag=" + flag +
                ", deviceSn='" + deviceSN + '\'' +
                ", deviceMac='" + deviceMac + '\'' +
                ", battery=" + battery +
                ", bleRssi=" + bleRssi +
                ", measureTime='" + measureTime+ '\'' +
                '}';
    }

    public LSScaleHeartbeat(byte[] bytes) {
        srcData = bytes;
        if (srcData != null && srcData.length > 0) {

            // Unlike the HW frames, this one is big-endian.
            ByteBuffer byteBuffer = ByteBuffer.wrap(srcData).order(ByteOrder.BIG_ENDIAN);
            flag = toUnsignedInt(byteBuffer.getShort());
            boolean isDeviceSn = ((flag >> 0) & 0x01) == 1;
            boolean isDeviceMac = ((flag >> 1) & 0x01) == 1;
            boolean isBattery = ((flag >> 2) & 0x01) == 1;
            boolean isRssi = ((flag >> 3) & 0x01) == 1;
            boolean isTime = ((flag >> 4) & 0x01) == 1;

            if (isDeviceSn) {
                //deviceSn
                byte len = byteBuffer.get();
                // The length byte counts the serial plus one trailing byte: a length of 9 gives 8
                // serial bytes, after which one byte is skipped.
                byte[] snBytes = new byte[toUnsignedInt(len) - 1];
                byteBuffer.get(snBytes, 0, snBytes.length);
                deviceSN = ByteUtils.bytesToString(snBytes);
                // skip the terminating byte
                byteBuffer.get();
            }

            if (isDeviceMac) {
                //deviceMac
                byte[] macBytes = new byte[6];
                byteBuffer.get(macBytes, 0, macBytes.length);
                deviceMac = ByteUtils.toHexString(macBytes);
            }

            if (isBattery) {
                //battery
                battery = toUnsignedInt(byteBuffer.get());
            }

            if (isRssi) {
                //Rssi
                bleRssi = -toUnsignedInt(byteBuffer.get());
            }

            if (isTime) {
                //time
                utc = byteBuffer.getInt();
                // measureTime is the inherited field and is set only when the time bit is present.
                measureTime = formatUtc(utc);
            }
        }
    }
}
