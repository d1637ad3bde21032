/*
 * Models device-ID registration. The two-argument constructor prepares an outgoing message with
 * command 0x01. Its content is the command, the bytes ByteUtils.hexStringToBytes returns for
 * deviceId, and a status byte, wrapped in one packet. A decoded reply keeps only its first payload
 * byte, as results.
 */
package com.calrovia.plugin.ble.device.proto.A6.parser;

import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class A6RegisterMsg extends A6ScaleMsg {
    private int results;

    private String deviceId;

    private int status;


    public int getResults() {
        return results;
    }

    public void setResults(int results) {
        this.results = results;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "A6RegisterMsg{" +
                "cmd=" + cmd +
                ", results=" + results +
                ", deviceId='" + deviceId + '\'' +
                ", status=" + status +
                '}';
    }

    public A6RegisterMsg(String deviceId, int status) {
        super((byte[]) null);
        this.deviceId = deviceId;
        this.status = status;
        this.cmd = 0x01;
    }

    public A6RegisterMsg(byte[] srcData) {
        super(srcData);
    }

    @Override
    public byte[] encode() {
        ByteBuffer buf = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
        buf.putShort((short) cmd);
        // The content is 3 bytes plus the converted ID, so the ID may take at most 15 bytes to
        // stay within the 18 content bytes A6ScalePacket.encode accepts.
        byte[] mac = ByteUtils.hexStringToBytes(deviceId);
        buf.put(mac);
        buf.put((byte) this.status);
        byte[] content = Arrays.copyOf(buf.array(), buf.position());
        A6ScalePacket scalePacket = new A6ScalePacket(false);
        scalePacket.setContent(content);
        scalePacket.setFrameCount(1);
        return scalePacket.encode();

    }

    @Override
    public void decode(byte[] srcData) {
        // Needs at least one payload byte. deviceId and status stay unset on a decoded reply.
        this.results = toUnsignedInt(srcData[0]);
    }


}
