/*
 * Builds the outgoing command for a blood-pressure monitor sync setting: the chosen BPMConfigType
 * decides both the command number reported by getCmd and the two-byte payload that encodeCmdBytes
 * wraps in a SettingMsg. Both methods read config and userNumber at call time, so setters may
 * change them between calls.
 */
package com.calrovia.plugin.ble.data.bpm;

import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;
import com.calrovia.plugin.ble.data.scale.LSScaleCmd;
import com.calrovia.plugin.ble.device.proto.a6.packet.SettingMsg;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * 蓝牙同步测量数据、开始测量
 */

public class BPMConfigSetting extends LSDeviceSyncSetting {
    /**
     * Null is allowed; it makes encodeCmdBytes return null and getCmd return 0.
     */
    private BPMConfigType config;
    private int userNumber;

    public BPMConfigType getConfig() {
        return config;
    }

    public void setConfig(BPMConfigType config) {
        this.config = config;
    }

    public int getUserNumber() {
        return userNumber;
    }

    public void setUserNumber(int userNumber) {
        this.userNumber = userNumber;
    }

    public BPMConfigSetting(BPMConfigType config) {
        this.config = config;
    }

    public BPMConfigSetting(BPMConfigType config, int userNumber) {
        this.config = config;
        this.userNumber = userNumber;
    }



    @Override
    public byte[] encodeCmdBytes() {
        byte[] dest = null;
        if (config == null)
            return dest;

        // The payload is userNumber followed by a mode byte, which is 0 here and 1 for SyncData.
        // The 20-byte buffer is trimmed to its position, so bb is exactly 2 bytes. The cast keeps
        // only the low 8 bits, so a userNumber of 300 is sent as 44.
        if (config == BPMConfigType.StartMeasuring) {
            ByteBuffer byteBuffer = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
            byteBuffer.put((byte) userNumber);
            byteBuffer.put((byte) 0);

            byte[] bb = byteBuffer.array();
            bb = Arrays.copyOf(bb, byteBuffer.position());
            SettingMsg msg = new SettingMsg(LSScaleCmd.StartMeasuring, bb);
            return msg.encode(null);
        }else if (config == BPMConfigType.SyncData) {
            ByteBuffer byteBuffer = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
            byteBuffer.put((byte) userNumber);
            byteBuffer.put((byte) 1);

            byte[] bb = byteBuffer.array();
            bb = Arrays.copyOf(bb, byteBuffer.position());
            SettingMsg msg = new SettingMsg(LSScaleCmd.SyncingDataBpm, bb);
            return msg.encode(null);
        }

        return dest;
    }

    @Override
    public int getCmd() {
        if (config != null)
            cmd = config.getCmd();
        else
            cmd = 0;

        return cmd;
    }
}
