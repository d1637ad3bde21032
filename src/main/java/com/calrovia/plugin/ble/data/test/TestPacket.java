/*
 * Parses a framed packet made of a marker byte, a big-endian 16-bit length, a 32-bit frame id, a
 * type byte, the payload and a trailing checksum byte. parse fills the header fields, then hands
 * the payload to parsePayload. parsePayload chooses TestProcess, TestNotify or TestResults from
 * the TestDataType of the type byte and stores the result in data.
 */
package com.calrovia.plugin.ble.data.test;

import com.calrovia.plugin.ble.data.tracker.ATDeviceData;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class TestPacket extends ATDeviceData {
    /**
     * 长度
     */
    private int len;
    /**
     * 帧号
     */
    private int frameId;
    /**
     * 数据类型
     */
    private int dataType;
    /**
     * 数据内容
     */
    private byte[] payload;
    /**
     * 校验和
     */
    private int checkSum;

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /**
     * 数据对象
     */
    private Object data;

    public int getLen() {
        return len;
    }

    public void setLen(int len) {
        this.len = len;
    }

    public int getFrameId() {
        return frameId;
    }

    public void setFrameId(int frameId) {
        this.frameId = frameId;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public int getCheckSum() {
        return checkSum;
    }

    public void setCheckSum(int checkSum) {
        this.checkSum = checkSum;
    }

    @Override
    public String toString() {
        return "TestPacket{" +
                ", len=" + len +
                ", frameId=" + frameId +
                ", dataType=" + dataType +
                ", payload=" + Arrays.toString(payload) +
                ", checkSum=" + checkSum +
                '}';
    }

    public TestPacket(byte[] data) {
        super(data);
    }

    @Override
    public void parse(byte[] input) {
        /**
         * marker len frameId dataType payload check
         *   1     2     4       1       n        1     byte
         */
        if (input == null || input.length == 0) {
            return;
        }
        ByteBuffer buffer = ByteBuffer.wrap(input).order(ByteOrder.BIG_ENDIAN);
        // marker byte, read and discarded
        ByteUtils.toUnsigned(buffer.get());
        // Read as unsigned, so lengths up to 65535 stay positive.
        len = ByteUtils.toUnsigned(buffer.getShort());
        frameId = buffer.getInt();
        // Read as a signed byte, so type codes of 0x80 and above come out negative and map to
        // Undefined.
        dataType = buffer.get();
        // len counts the frame id, type byte, payload and checksum, and the six fixed bytes are
        // subtracted. Example: len 10 leaves a 4-byte payload in a 13-byte packet.
        int payLoadLength = len - 4 - 1 - 1;
        if (len > 0) {
            // A negative payload length, or one longer than the bytes remaining, stops parsing
            // here and leaves payload, data and checkSum as they were.
            if (payLoadLength < 0 || payLoadLength > buffer.remaining()) {
                return;
            }
            payload = new byte[payLoadLength];
            buffer.get(payload, 0, payLoadLength);
            data = parsePayload(dataType, payload, frameId);
        }
        checkSum = ByteUtils.toUnsigned(buffer.get());

    }

    private Object parsePayload(int dataType, byte[] bytes, int frameId) {
        TestDataType testDataType= TestDataType.getDataType(dataType);
        Object testData = null;
        switch (testDataType) {
            // The frame id is passed on so that TestProcess keeps it as its seq.
            case Process:
                testData = new TestProcess(bytes, frameId);
                break;
            case Notify:
                 testData =new TestNotify(bytes);
                break;
            case Report:
                testData= new TestResults(bytes);
                break;
            // Upload, Undefined and any unknown code leave data null.
            default:
                testData = null;
                break;
        }
        return testData;
    }

}
