package com.calrovia.plugin.ble.data.scale;

import com.calrovia.plugin.ble.data.IDeviceData;
import com.calrovia.plugin.ble.utils.ByteUtils;

/**
 * BluFi custom-data reply; the data is the source bytes.
 */
public class BFResponse extends IDeviceData {

    /**
     * Has no fields of its own; cmd and srcData are inherited and set from outside.
     */
    public BFResponse() {
    }

    @Override
    public String toString() {
        return "BFResponse{cmd=" + cmd + ", data=" + ByteUtils.bytesToHexString(srcData) + '}';
    }
}
