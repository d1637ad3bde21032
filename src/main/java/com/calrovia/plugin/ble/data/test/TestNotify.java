package com.calrovia.plugin.ble.data.test;

import com.calrovia.plugin.ble.data.tracker.ATDeviceData;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Notify payload (data type 0x20) of the test frame: a notify type byte followed by the data
 * that goes with it, big-endian like the other test payloads.
 */
public class TestNotify extends ATDeviceData {
    /**
     * 通知类型
     */
    private int notifyType;
    /**
     * 通知内容
     */
    private byte[] values;

    public int getNotifyType() {
        return notifyType;
    }

    /**
     * The internal array is returned without copying.
     */
    public byte[] getValues() {
        return values;
    }

    @Override
    public String toString() {
        return "TestNotify{" +
                ",notifyType=" + notifyType +
                ",values=" + ByteUtils.bytesToHexString(values) +
                '}';
    }

    /**
     * parse runs from the super constructor, so the fields are already set when this returns.
     */
    public TestNotify(byte[] data) {
        super(data);
    }

    @Override
    public void parse(byte[] input) {
        /**
         * type  values
         *  1      n    byte
         */
        if (input == null || input.length == 0) {
            // Null or empty input leaves notifyType 0 and values null.
            return;
        }
        ByteBuffer buffer = ByteBuffer.wrap(input).order(ByteOrder.BIG_ENDIAN);
        notifyType = toUnsignedInt(buffer.get());
        // Everything after the type byte is kept. A one-byte input gives an empty array, not null.
        values = new byte[buffer.remaining()];
        buffer.get(values, 0, values.length);
    }
}
