/*
 * Builds either a full device reset or a selective data clear, chosen by state. When state is true
 * it sends a bare ScalePacket with a fixed two-byte content and one frame. Otherwise it sends a
 * SettingMsg for PushClearData that names a user and a WSResetType. getCmd branches on the same
 * flag, so the reported command matches the bytes only if state is not changed between the two
 * calls.
 */
package com.calrovia.plugin.ble.data.scale;

import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;
import com.calrovia.plugin.ble.device.proto.a6.packet.ScalePacket;
import com.calrovia.plugin.ble.device.proto.a6.packet.SettingMsg;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class WSResetSetting extends LSDeviceSyncSetting {
    private int userNumber;
    private WSResetType type;
    private boolean state;

    public int getUserNumber() {
        return userNumber;
    }

    public void setUserNumber(int userNumber) {
        this.userNumber = userNumber;
    }

    public WSResetType getType() {
        return type;
    }

    public void setType(WSResetType type) {
        this.type = type;
    }

    public boolean isState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return "WSResetSetting{" +
                "userNumber=" + userNumber +
                ", type=" + type +
                ", state=" + state +
                '}';
    }

    @Override
    public byte[] encodeCmdBytes() {
        if(state){
            ByteBuffer buffer = ByteBuffer.allocate(10).order(ByteOrder.BIG_ENDIAN);
            // putShort writes big-endian, so this fixed value fills two content bytes, high byte
            // first.
            buffer.putShort((short) 0x100A);
            final byte[] content = Arrays.copyOf(buffer.array(), buffer.position());
            final ScalePacket packet = new ScalePacket(false);
            packet.setContent(content);
            packet.setFrameCount(1);
            return packet.encode(null);
        }else {
            ByteBuffer buffer = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
            buffer.put((byte) userNumber);
            // type must be set on this branch, because getValue is called on it. Its value goes
            // out as four big-endian bytes after the one-byte user number, giving five content
            // bytes.
            buffer.putInt(type.getValue());
            final byte[] content = Arrays.copyOf(buffer.array(), buffer.position());
            return new SettingMsg(LSScaleCmd.PushClearData, content).encode(null);
        }

    }

    @Override
    public int getCmd() {
        if(state){
            return LSScaleCmd.PushReset.getValue();
        }else{
            return LSScaleCmd.PushClearData.getValue();
        }
    }
}
