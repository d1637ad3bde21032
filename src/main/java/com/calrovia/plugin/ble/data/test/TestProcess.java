/*
 * Decodes a payload of consecutive big-endian unsigned 16-bit values into a list, together with a
 * sequence number. TestPacket creates it with the packet's frame id as seq. parse rebuilds the
 * values list from scratch each time it runs.
 */
package com.calrovia.plugin.ble.data.test;

import com.calrovia.plugin.ble.data.tracker.ATDeviceData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class TestProcess extends ATDeviceData {
    /**
     * 数据类型
     */
    private int dataType;
    /**
     * 帧号
     */
    private int seq;
    /**
     * 压力值
     */
    private List<Integer> values;

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public List<Integer> getValues() {
        return values;
    }

    public void setValues(List<Integer> values) {
        this.values = values;
    }

    @Override
    public String toString() {
        return "TestProcess{" +
                ",dataType=" + dataType +
                ",seq=" + seq +
                ",values=" + intArrayToString(values) +
                '}';
    }

    public TestProcess(byte[] data) {
        super(data);
    }

    /**
     * The seq is assigned after the superclass constructor returns, so it reflects the caller's
     * value rather than anything taken from the bytes.
     */
    public TestProcess(byte[] data, int seq) {
        super(data);
        this.seq = seq;
    }

    @Override
    public void parse(byte[] input) {
        /**
         * 2*n  byte
         */
        if (input == null || input.length == 0) {
            return;
        }
        values = new ArrayList<>();
        ByteBuffer buffer = ByteBuffer.wrap(input).order(ByteOrder.BIG_ENDIAN);
        // The do-while reads at least one value and continues while bytes remain. Example: bytes
        // 01 2C 00 64 give [300, 100]. An odd-length payload makes the last getShort throw
        // BufferUnderflowException.
        do {
            int value = toUnsignedInt(buffer.getShort());
            values.add(value);
        } while (buffer.position() < input.length);
    }
}
