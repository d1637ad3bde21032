/*
 * Parses a 20-byte heartbeat packet into serial number, MAC, battery, signal strength and
 * measurement time, all read in a fixed little-endian order by the constructor. The last six bytes
 * go through formatTime and are stored in the inherited measureTime.
 */
package com.calrovia.plugin.ble.data.bpm;

import com.calrovia.plugin.ble.data.IDeviceData;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BPMHeartbeat extends IDeviceData {
    /**
     * 设备sn：6 字节
     */
    private String deviceSN;

    /**
     * 设备mac：6 字节
     */
    private String deviceMac;

    /**
     * 电池
     */
    private int battery;

    /**
     * 蓝牙信号强度
     */
    private int bleRssi;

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
        return "BPMHeartbeat{" + ", deviceSn='" + deviceSN + '\'' + ", deviceMac='" + deviceMac + '\'' + ", battery=" + battery + ", bleRssi=" + bleRssi + ", measureTime=" + measureTime + '}';
    }

    public BPMHeartbeat(byte[] srcData) {
        this.srcData = srcData;
        // Null or short input keeps srcData but leaves every parsed field unset. Bytes after the
        // twentieth are ignored.
        if (srcData == null || srcData.length < 20) {
            return;
        }

        ByteBuffer byteBuffer = ByteBuffer.wrap(srcData).order(ByteOrder.LITTLE_ENDIAN);

        // The layout is serial 6 bytes, MAC 6 bytes, battery 1, RSSI 1 and time 6, which sums to
        // exactly the 20 bytes the length check requires. Both 6-byte text fields are converted by
        // ByteUtils.bytesToString.
        byte[] bb = new byte[6];
        byteBuffer.get(bb, 0, bb.length);
        deviceSN = ByteUtils.bytesToString(bb);

        bb = new byte[6];
        byteBuffer.get(bb, 0, bb.length);
        deviceMac = ByteUtils.bytesToString(bb);

        battery = toUnsignedInt(byteBuffer.get());
        // The RSSI byte is stored as a magnitude and negated here, so a byte of 60 becomes -60.
        bleRssi = -toUnsignedInt(byteBuffer.get());

        bb = new byte[6];
        byteBuffer.get(bb, 0, bb.length);
        measureTime = formatTime(bb);
    }

    /**
     * Reads year, month, day, hour, minute and second as single bytes and adds 2000 to the year,
     * so a year byte of n gives 2000 + n. The result is zero-padded as yyyy-MM-dd HH:mm:ss. Any
     * length other than six returns the text "null".
     */
    private String formatTime(byte[] srcData) {
        if (srcData == null || srcData.length != 6) {
            return "null";
        }

        ByteBuffer byteBuffer = ByteBuffer.wrap(srcData).order(ByteOrder.LITTLE_ENDIAN);
        int year = toUnsignedInt(byteBuffer.get()) + 2000;
        int month = toUnsignedInt(byteBuffer.get());
        int day = toUnsignedInt(byteBuffer.get());
        int hour = toUnsignedInt(byteBuffer.get());
        int minute = toUnsignedInt(byteBuffer.get());
        int second = toUnsignedInt(byteBuffer.get());
        return String.format("%04d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, minute, second);
    }
}
