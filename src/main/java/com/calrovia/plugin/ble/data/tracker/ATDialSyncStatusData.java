/*
 * Parses the transfer-state frame at construction into cmd and an ATDialSyncStatus looked up from
 * the second byte.
 */
package com.calrovia.plugin.ble.data.tracker;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Watch-face transfer state (0xB9): cmd, then the ATDialSyncStatus byte.
 */
public class ATDialSyncStatusData extends ATDeviceData {

    private ATDialSyncStatus status;

    public ATDialSyncStatusData(byte[] data) {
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
            // getDialSyncStatus returns null for any byte outside 0 to 4, so getStatus can be null
            // for an unknown state as well as for a frame that lacks the status byte.
            status = ATDialSyncStatus.getDialSyncStatus(toUnsignedInt(buffer.get()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ATDialSyncStatus getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "ATDialSyncStatusData{" +
                "cmd=" + cmd +
                ", status=" + status +
                '}';
    }
}
