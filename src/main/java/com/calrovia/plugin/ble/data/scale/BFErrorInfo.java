package com.calrovia.plugin.ble.data.scale;

import com.calrovia.plugin.ble.data.IDeviceData;

/**
 * BluFi error report; 0xFF when the device sent no code.
 */
public class BFErrorInfo extends IDeviceData {

    private int errorCode;

    /**
     * The code is kept as given; nothing here substitutes 0xFF.
     */
    public BFErrorInfo(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "BFErrorInfo{errorCode=" + errorCode + '}';
    }
}
