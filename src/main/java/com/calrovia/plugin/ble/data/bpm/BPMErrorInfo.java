/*
 * Holds a one-byte error code reported by the device, either given directly or read from raw
 * packet bytes.
 */
package com.calrovia.plugin.ble.data.bpm;

import com.calrovia.plugin.ble.data.IDeviceData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BPMErrorInfo extends IDeviceData {
    private int errorCode;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public BPMErrorInfo(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return "BPMErrorInfo{" +
                "errorCode=" + errorCode +
                '}';
    }

    /**
     * srcData is kept even when it is null or empty, and in that case errorCode stays 0. Only the
     * first byte is read; the rest is ignored.
     */
    public BPMErrorInfo(byte[] srcData) {
        this.srcData = srcData;
        if (srcData == null || srcData.length <= 0) {
            return;
        }

        ByteBuffer byteBuffer = ByteBuffer.wrap(srcData).order(ByteOrder.BIG_ENDIAN);
        errorCode = toUnsignedInt(byteBuffer.get());
    }
}
