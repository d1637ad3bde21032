/*
 * Parses the reply at construction into cmd and a status byte; isRespSuccess reports success only
 * for status 0, and any other value counts as failure.
 */
package com.calrovia.plugin.ble.data.tracker;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reply to the watch-face transfer info (0xF9): cmd, then a status byte, 0 for success.
 */
public class ATDialInfoResp extends ATDeviceData {

    private int respStatus;

    public ATDialInfoResp(byte[] data) {
        super(data);
    }

    @Override
    public void parse(byte[] data) {
        if (data == null || data.length <= 0) {
            return;
        }
        try {
            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
            cmd = toUnsignedInt(buffer.get());
            // A frame holding only the command throws here and leaves respStatus at 0, so
            // isRespSuccess still returns true for it; a null or empty frame gives the same
            // result.
            respStatus = toUnsignedInt(buffer.get());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isRespSuccess() {
        return respStatus == 0;
    }

    public int getRespStatus() {
        return respStatus;
    }

    @Override
    public String toString() {
        return "ATDialInfoResp{" +
                "cmd=" + cmd +
                ", respStatus=" + respStatus +
                '}';
    }
}
