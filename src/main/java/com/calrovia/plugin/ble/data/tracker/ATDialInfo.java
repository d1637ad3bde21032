/*
 * Parses the watch-face notice at construction into cmd and the active index, which are the first
 * and second bytes of the frame.
 */
package com.calrovia.plugin.ble.data.tracker;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Watch-face info notice (0xBA): cmd, then the index of the active watch face.
 */
public class ATDialInfo extends ATDeviceData {

    private int index;

    public ATDialInfo(byte[] data) {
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
            // With a one-byte frame this get throws; the catch prints the trace and index keeps
            // its default 0, which getIndex can't tell apart from an index 0 sent by the device.
            index = toUnsignedInt(buffer.get());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getIndex() {
        return index;
    }

    @Override
    public String toString() {
        return "ATDialInfo{" +
                "cmd=" + cmd +
                ", index=" + index +
                '}';
    }
}
