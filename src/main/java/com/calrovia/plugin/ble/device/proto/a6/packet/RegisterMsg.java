/*
 * Device ID message. The outgoing form, command 1, sends a device ID and a status. The decoded
 * reply keeps only a result code, taken from its first content byte.
 */
package com.calrovia.plugin.ble.device.proto.a6.packet;

import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class RegisterMsg extends ScaleMsg {
    private int results;
    private String deviceId;
    private int status;

    public int getResults() {
        return results;
    }

    public String getDeviceId() {
        return deviceId;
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

    public RegisterMsg(String deviceId, int status) {
        super(null);
        this.deviceId = deviceId;
        this.status = status;
        this.cmd = 1;
    }

    public RegisterMsg(byte[] raw) {
        super(raw);
    }

    /**
     * Content is the 2-byte command, the device ID converted from hex to bytes, then the status
     * byte; for example, ID "0A0B0C" gives 3 bytes and 6 in all. The ID must yield at most 17
     * bytes to fit the 20-byte buffer.
     */
    public byte[] encode(byte[] key) {
        ByteBuffer buf_content = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
        buf_content.putShort((short) cmd);
        byte[] ds = ByteUtils.hexToBytes(this.deviceId);
        buf_content.put(ds);
        buf_content.put((byte) status);
        byte[] bs = Arrays.copyOf(buf_content.array(), buf_content.position());

        ScalePacket packet = new ScalePacket(false);
        packet.setContent(bs);
        packet.setFrameCount(1);
        return packet.encode(key);
    }


    @Override
    public void decode(byte[] raw) {
        // The first content byte is read as an unsigned result, 0 to 255.
        results = toUnsigned(raw[0]);
    }


}
