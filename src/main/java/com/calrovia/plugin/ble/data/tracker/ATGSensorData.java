/*
 * Decodes a G-sensor response packet of five single bytes: command, response code, then the x, y
 * and z readings. Each byte is passed through toUnsignedInt.
 */
package com.calrovia.plugin.ble.data.tracker;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ATGSensorData extends ATDeviceData {
    private int rspCode;
    private int x;
    private int y;
    private int z;

    public int getRspCode() {
        return rspCode;
    }

    public void setRspCode(int rspCode) {
        this.rspCode = rspCode;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getZ() {
        return z;
    }

    public void setZ(int z) {
        this.z = z;
    }

    @Override
    public String toString() {
        return "ATGSensorData{" +
                ", rspCode=" + rspCode +
                ", xVal=" + x +
                ", yVal=" + y +
                ", zVal=" + z +
                '}';
    }

    public ATGSensorData(byte[] srcData) {
        super(srcData);
    }

    @Override
    public void parse(byte[] srcData) {
        // Unlike the exercise parsers, this one checks and wraps the srcData argument rather than
        // the inherited field.
        if (srcData == null || srcData.length <= 0) {
            return;
        }

        try {
            // Little-endian order is set but does not affect the single-byte reads below. A packet
            // shorter than five bytes throws BufferUnderflowException, which the catch prints,
            // leaving the later fields at their prior values.
            ByteBuffer byteBuffer = ByteBuffer.wrap(srcData).order(ByteOrder.LITTLE_ENDIAN);
            this.cmd = toUnsignedInt(byteBuffer.get());
            this.rspCode = toUnsignedInt(byteBuffer.get());
            this.x = toUnsignedInt(byteBuffer.get());
            this.y = toUnsignedInt(byteBuffer.get());
            this.z = toUnsignedInt(byteBuffer.get());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
