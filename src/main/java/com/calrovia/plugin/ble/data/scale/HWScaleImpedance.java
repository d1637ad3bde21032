/*
 * Decodes an impedance frame from a scale: one command byte followed by little-endian 16-bit
 * readings, each scaled by 0.1 into a float field. The constructor does all the parsing once, the
 * setters only overwrite the decoded values afterwards, and toString prints the raw frame as hex
 * next to them.
 */
package com.calrovia.plugin.ble.data.scale;

import com.calrovia.plugin.ble.data.IDeviceData;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class HWScaleImpedance extends IDeviceData {
    /**
     * Taken from the first 16-bit reading after the command byte; impedance1 to impedance4 follow
     * it in order.
     */
    private float impedance;


    private float impedance1;
    private float impedance2;
    private float impedance3;
    private float impedance4;
    private float impedance5;

    public float getImpedance1() {
        return impedance1;
    }

    public void setImpedance1(float impedance1) {
        this.impedance1 = impedance1;
    }

    public float getImpedance2() {
        return impedance2;
    }

    public void setImpedance2(float impedance2) {
        this.impedance2 = impedance2;
    }

    public float getImpedance3() {
        return impedance3;
    }

    public void setImpedance3(float impedance3) {
        this.impedance3 = impedance3;
    }

    public float getImpedance4() {
        return impedance4;
    }

    public void setImpedance4(float impedance4) {
        this.impedance4 = impedance4;
    }

    public float getImpedance5() {
        return impedance5;
    }

    public void setImpedance5(float impedance5) {
        this.impedance5 = impedance5;
    }


    public float getImpedance() {
        return impedance;
    }

    public void setImpedance(float impedance) {
        this.impedance = impedance;
    }

    @Override
    public String toString() {
        return "HWScaleImpedance{" +
                ", srcData=" + ByteUtils.toHexString(srcData) +
                ", impedance=" + impedance +
                ", impedance1=" + impedance1 +
                ", impedance2=" + impedance2 +
                ", impedance3=" + impedance3 +
                ", impedance4=" + impedance4 +
                ", impedance5=" + impedance5 +
                '}';
    }

    /**
     * Reads 1 + 5*2 = 11 bytes, so a non-empty array shorter than that makes ByteBuffer throw
     * BufferUnderflowException; null or empty input skips parsing and leaves every reading at 0.
     */
    public HWScaleImpedance(byte[] bytes) {
        srcData = bytes;
        if (srcData != null && srcData.length > 0) {
            ByteBuffer byteBuffer = ByteBuffer.wrap(srcData).order(ByteOrder.LITTLE_ENDIAN);
            cmd = toUnsignedInt(byteBuffer.get());
            // Example: bytes F4 01 read little-endian give 0x01F4 = 500, which becomes 50.0.
            impedance = (float) (toUnsignedInt(byteBuffer.getShort()) * 0.1);
            impedance1 = (float) (toUnsignedInt(byteBuffer.getShort()) * 0.1);
            impedance2 = (float) (toUnsignedInt(byteBuffer.getShort()) * 0.1);
            impedance3 = (float) (toUnsignedInt(byteBuffer.getShort()) * 0.1);
            impedance4 = (float) (toUnsignedInt(byteBuffer.getShort()) * 0.1);
        }
    }

}
