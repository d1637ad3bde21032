/*
 * Decodes a weight frame from a scale: one command byte, then a little-endian 16-bit weight scaled
 * by 0.01.
 */
package com.calrovia.plugin.ble.data.scale;

import com.calrovia.plugin.ble.data.IDeviceData;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class HWScaleWeight extends IDeviceData {
    private float weight;

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    @Override
    public String toString() {
        return "HWScaleWeight{" +
                ", cmd=" + cmd +
                ", srcData=" + ByteUtils.toHexString(srcData) +
                ", weight=" + weight +
                '}';
    }

    public HWScaleWeight(byte[] bytes) {
        srcData = bytes;
        if (srcData != null && srcData.length > 0) {

            ByteBuffer byteBuffer = ByteBuffer.wrap(srcData).order(ByteOrder.LITTLE_ENDIAN);
            cmd = toUnsignedInt(byteBuffer.get());
            // Needs 3 bytes; for example bytes 64 19 give 0x1964 = 6500, stored as 65.0. A shorter
            // non-empty array throws BufferUnderflowException.
            weight = (float) (toUnsignedInt(byteBuffer.getShort()) * 0.01);
        }
    }
}
