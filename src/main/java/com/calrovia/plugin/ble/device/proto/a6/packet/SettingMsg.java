/*
 * Setting message. The outgoing form sends a command and its data, split over several frames when
 * they do not fit in one. The incoming form reads the echoed command and a state byte.
 */
package com.calrovia.plugin.ble.device.proto.a6.packet;

import com.calrovia.plugin.ble.data.scale.LSScaleCmd;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

public class SettingMsg extends ScaleMsg {
    private LSScaleCmd pushCmd;
    private byte[] pushData;
    private int state;

    public LSScaleCmd getPushCmd() {
        return pushCmd;
    }

    public int getState() {
        return state;
    }

    @Override
    public String toString() {
        return "A6SettingMsg{" +
                "pushCmd=" + pushCmd +
                ", pushData=" + Arrays.toString(pushData) +
                ", state=" + state +
                '}';
    }

    /**
     * cmd stays at 0 here; encode writes pushCmd's value as the command instead.
     */
    public SettingMsg(LSScaleCmd pushCmd, byte[] pushData) {
        super(null);
        this.pushCmd = pushCmd;
        this.pushData = pushData;
    }


    public SettingMsg(byte[] raw) {
        super(raw);
    }

    /**
     * Content needs at least 3 bytes: a 2-byte command mapped through LSScaleCmd.getScaleCmd, then
     * the state.
     */
    @Override
    public void decode(byte[] raw) {
        if (null == raw || raw.length <= 0) {
            return;
        }

        ByteBuffer buffer = ByteBuffer.wrap(raw).order(ByteOrder.BIG_ENDIAN);
        this.pushCmd = LSScaleCmd.getScaleCmd(toUnsigned(buffer.getShort()));
        this.state = toUnsigned(buffer.get());
    }


    /**
     * Returns null when there is no data or no command.
     */
    public byte[] encode(byte[] key) {
        if (null == pushData || pushData.length <= 0) {
            return null;
        }

        if (null == pushCmd)
            return null;

        ByteBuffer buf = ByteBuffer.allocate(pushData.length + 20).order(ByteOrder.BIG_ENDIAN);
        buf.putShort((short) pushCmd.getValue());
        buf.put(pushData);

        byte[] bs = Arrays.copyOf(buf.array(), buf.position());

        // Above 18 bytes, the command plus data are cut into 18-byte chunks, one frame each.
        // Frames are numbered from 0, the chunk count is the frame count, and only the first chunk
        // carries the command. For example, 30 data bytes make 32 bytes in total, split 18 + 14
        // into frames with control 0x20 and 0x21.
        if (bs.length > 18) {
            // 数据描述符号和数据内容分包处理
            List<byte[]> list = ByteUtils.splitBytes(bs, 18);
            // Each encoded frame is at most 20 bytes, so 20 per chunk is enough room.
            ByteBuffer trunk_buf = ByteBuffer.allocate(list.size() * 20).order(ByteOrder.BIG_ENDIAN);
            // 注意,数据包序号是从0开始的
            int index = 0;
            for (byte[] buffer : list) {
                ScalePacket packet = new ScalePacket(false);
                packet.setContent(buffer);
                packet.setFrameCount(list.size());
                packet.setFrameNum(index++);
                trunk_buf.put(packet.encode(key));
            }
            return Arrays.copyOf(trunk_buf.array(), trunk_buf.position());

        } else {
            ScalePacket packet = new ScalePacket(false);
            packet.setContent(bs);
            packet.setFrameCount(1);
            return packet.encode(key);
        }
    }


}
