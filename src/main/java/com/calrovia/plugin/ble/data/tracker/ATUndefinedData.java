/*
 * Keeps a packet that no other parser handles as a hex string of its bytes, set by parse and read
 * through getDataStr.
 */
package com.calrovia.plugin.ble.data.tracker;

import com.calrovia.plugin.ble.utils.ByteUtils;

public class ATUndefinedData extends ATDeviceData {
    private String dataStr;

    public String getDataStr() {
        return dataStr;
    }

    public void setDataStr(String dataStr) {
        this.dataStr = dataStr;
    }

    @Override
    public String toString() {
        return "ATUndefinedData{" +
                "dataStr='" + dataStr + '\'' +
                '}';
    }

    public ATUndefinedData(byte[] data) {
        super(data);
    }

    @Override
    public void parse(byte[] data) {
        // Null or empty input leaves dataStr as it was, which is null unless setDataStr was
        // called.
        if (data != null && data.length > 0) {
            dataStr = ByteUtils.bytesToHexString(data);
        }
    }
}
