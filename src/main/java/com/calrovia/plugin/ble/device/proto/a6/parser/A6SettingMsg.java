/*
 * Carries settings. The two-argument constructor builds an outgoing message whose content is
 * pushCmd's 2-byte value followed by pushData, wrapped in one packet. A decoded reply reads from
 * its payload an echoed 2-byte command, looked up with LSScaleCmd.getScaleCmd, and a state byte.
 */
package com.calrovia.plugin.ble.device.proto.A6.parser;

import com.calrovia.plugin.ble.data.scale.LSScaleCmd;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class A6SettingMsg extends A6ScaleMsg {
    private LSScaleCmd pushCmd;
    private byte[] pushData;
    private int state;

    public LSScaleCmd getPushCmd() {
        return pushCmd;
    }

    public void setPushCmd(LSScaleCmd pushCmd) {
        this.pushCmd = pushCmd;
    }

    public byte[] getPushData() {
        return pushData;
    }

    public void setPushData(byte[] pushData) {
        this.pushData = pushData;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return "A6SettingMsg{" +
                "pushCmd=" + pushCmd +
                ", pushData=" + Arrays.toString(pushData) +
                ", state=" + state +
                '}';
    }

    public A6SettingMsg(LSScaleCmd pushCmd, byte[] pushData) {
        // cmd stays 0 here, because encode writes pushCmd's value in its place.
        super((byte[]) null);
        this.pushCmd = pushCmd;
        this.pushData = pushData;
    }

    public A6SettingMsg(byte[] srcData) {
        super(srcData);
    }

    @Override
    public void decode(byte[] srcData) {
        if (srcData == null || srcData.length == 0) {
            return;
        }
        ByteBuffer buf = ByteBuffer.wrap(srcData).order(ByteOrder.BIG_ENDIAN);
        this.pushCmd = LSScaleCmd.getScaleCmd(toUnsignedInt(buf.getShort()));
        // A non-empty payload needs at least 3 bytes, or BufferUnderflowException is thrown.
        this.state = toUnsignedInt(buf.get());
    }

    @Override
    public byte[] encode() {
        if (pushData == null || pushData.length <= 0) {
            return null;
        }
        if (pushCmd == null) {
            return null;
        }
        // The extra 20 bytes leave room for the command, so this buffer never overflows.
        // A6ScalePacket.encode still accepts at most 18 content bytes, so pushData may be at most
        // 16 bytes.
        int maxLen = pushData.length + 20;
        ByteBuffer buf = ByteBuffer.allocate(maxLen).order(ByteOrder.BIG_ENDIAN);
        buf.putShort((short) pushCmd.getValue());
        buf.put(pushData);
        byte[] content = Arrays.copyOf(buf.array(), buf.position());
        A6ScalePacket scalePacket = new A6ScalePacket(false);
        scalePacket.setContent(content);
        scalePacket.setFrameCount(1);
        return scalePacket.encode();
    }
}
