/*
 * Decodes a version frame from a scale into dotted version strings and hex MAC strings. The
 * constructor reads fixed-width fields in order from a little-endian buffer, turning each 4-byte
 * version block into text with toVersionString. Frames that fail the length check leave every
 * string null, which toString prints as the text null.
 */
package com.calrovia.plugin.ble.data.scale;

import com.calrovia.plugin.ble.data.IDeviceData;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class HWScaleVersion extends IDeviceData {

    /**
     * socVer, bleVer, wifiVer, hardVer and allVer hold four-part dotted strings built by
     * toVersionString.
     */
    private String socVer;
    private String bleVer;
    private String wifiVer;
    private String hardVer;// 硬件版本号

    private String allVer;
    /**
     * bleMac and wifiMac are hex strings of 6 raw bytes, taken in the order received.
     */
    private String bleMac;
    private String wifiMac;

    public String getHardVer() {
        return hardVer;
    }

    public void setHardVer(String hardVer) {
        this.hardVer = hardVer;
    }

    public String getSocVer() {
        return socVer;
    }

    public void setSocVer(String socVer) {
        this.socVer = socVer;
    }

    public String getBleVer() {
        return bleVer;
    }

    public void setBleVer(String bleVer) {
        this.bleVer = bleVer;
    }

    public String getWifiVer() {
        return wifiVer;
    }

    public void setWifiVer(String wifiVer) {
        this.wifiVer = wifiVer;
    }

    public String getAllVer() {
        return allVer;
    }

    public void setAllVer(String allVer) {
        this.allVer = allVer;
    }

    public String getBleMac() {
        return bleMac;
    }

    public void setBleMac(String bleMac) {
        this.bleMac = bleMac;
    }

    public String getWifiMac() {
        return wifiMac;
    }

    public void setWifiMac(String wifiMac) {
        this.wifiMac = wifiMac;
    }

    @Override
    public String toString() {
        return "HWScaleVersion{" +
                ", socVer='" + socVer + '\'' +
                ", bleVer='" + bleVer + '\'' +
                ", wifiVer='" + wifiVer + '\'' +
                ", allVer='" + allVer + '\'' +
                ", bleMac='" + bleMac + '\'' +
                ", wifiMac='" + wifiMac + '\'' +
                '}';
    }

    /**
     * Frames shorter than 33 bytes are ignored and every field stays null. The fields below use 1
     * + 4*4 + 6 + 6 + 4 = 33 bytes.
     */
    public HWScaleVersion(byte[] bytes) {
        srcData = bytes;
        if (srcData != null && srcData.length >= 33) {
            ByteBuffer byteBuffer = ByteBuffer.wrap(srcData).order(ByteOrder.LITTLE_ENDIAN);
            // The read order below fixes the offsets: command at 0, versions at 1, 5, 9 and 13,
            // MACs at 17 and 23, allVer at 29; any bytes past 33 are ignored.
            cmd = toUnsignedInt(byteBuffer.get());

            byte[] socBytes = new byte[4];
            byteBuffer.get(socBytes, 0, socBytes.length);
            socVer = toVersionString(socBytes);


            byte[] bleBytes = new byte[4];
            byteBuffer.get(bleBytes, 0, bleBytes.length);
            bleVer = toVersionString(bleBytes);

            byte[] wifiBytes = new byte[4];
            byteBuffer.get(wifiBytes, 0, wifiBytes.length);
            wifiVer = toVersionString(wifiBytes);

            byte[] hardBytes = new byte[4];
            byteBuffer.get(hardBytes, 0, hardBytes.length);
            hardVer = toVersionString(hardBytes);

            byte[] bleMacBytes = new byte[6];
            byteBuffer.get(bleMacBytes, 0, bleMacBytes.length);
            // Unlike the version blocks, MAC bytes are passed on without reordering.
            bleMac = ByteUtils.toHexString(bleMacBytes);

            byte[] wifiMacBytes = new byte[6];
            byteBuffer.get(wifiMacBytes, 0, wifiMacBytes.length);
            wifiMac = ByteUtils.toHexString(wifiMacBytes);


            byte[] allBytes = new byte[4];
            byteBuffer.get(allBytes, 0, allBytes.length);
            allVer = toVersionString(allBytes);
        }

    }

    private String toVersionString(byte[] bytes) {
        return String.format("%d.%d.%d.%d", toUnsignedInt(bytes[3]), toUnsignedInt(bytes[2]), toUnsignedInt(bytes[1]), toUnsignedInt(bytes[0]));
    }

}
