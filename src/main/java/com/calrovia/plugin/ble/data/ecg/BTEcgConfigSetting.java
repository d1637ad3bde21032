/*
 * Builds and parses command frames for the ECG device. encodeCmdBytes picks a payload according to
 * the config command: the user id, a nested control object's bytes, the realtime switch with a
 * start time, or the sample rate. formatBytes then wraps that payload as a 0xFF header byte, the
 * command code, a little-endian 16-bit length, the payload and a one-byte sum. The byte[]
 * constructor reverses this layout, checks the sum, and fills syncControl, stateOfRealtime or
 * saveConfig for the matching command. getCmd keeps the inherited cmd field in step with config.
 */
package com.calrovia.plugin.ble.data.ecg;

import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class BTEcgConfigSetting extends LSDeviceSyncSetting {


    /** 设备配置命令 */
    private BTEcgConfigCmd config;
    /** 采样率 */
    private int sampleRate;

    /** 保存数据设置 */
    private BTEcgSaveConfig saveConfig;

    /** 实时数据开关 */
    private boolean stateOfRealtime;

    /** 同步控制 */
    private BTEcgSyncControl syncControl;

    /** 删除控制 */
    private BTEcgRemoveControl removeControl;

    /** 用户ID */
    private String userId;

    /** 开始时间 */
    private long startTime;

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public BTEcgSyncControl getSyncControl() {
        return syncControl;
    }

    public void setSyncControl(BTEcgSyncControl syncControl) {
        this.syncControl = syncControl;
    }

    public BTEcgRemoveControl getRemoveControl() {
        return removeControl;
    }

    public void setRemoveControl(BTEcgRemoveControl removeControl) {
        this.removeControl = removeControl;
    }

    public boolean isStateOfRealtime() {
        return stateOfRealtime;
    }

    public void setStateOfRealtime(boolean stateOfRealtime) {
        this.stateOfRealtime = stateOfRealtime;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public BTEcgSaveConfig getSaveConfig() {
        return saveConfig;
    }

    public void setSaveConfig(BTEcgSaveConfig saveConfig) {
        this.saveConfig = saveConfig;
    }

    public BTEcgConfigCmd getConfig() {
        return config;
    }

    public void setConfig(BTEcgConfigCmd config) {
        this.config = config;
    }

    @Override
    public String toString() {
        return "BTEcgConfigSetting{" +
                ", config=" + config +
                ", sampleRate=" + sampleRate +
                ", saveConfig=" + saveConfig +
                ", stateOfRealtime=" + stateOfRealtime +
                ", syncControl=" + syncControl +
                ", removeControl=" + removeControl +
                '}';
    }


    public BTEcgConfigSetting() {
    }

    public BTEcgConfigSetting(BTEcgConfigCmd config) {
        this.config = config;
    }

    @Override
    public byte[] encodeCmdBytes() {
        // Stays null for commands with no payload branch, such as QueryState or FindDevice;
        // formatBytes then writes a zero length and no payload.
        byte[] items = null;
        if (config == BTEcgConfigCmd.AddUser) {   //绑定用户时，
            // A null return means the frame cannot be built; the other nested payloads below
            // follow the same rule.
            if (userId == null) {
                return null;
            }
            // The user id field is fixed at 14 bytes, so a shorter id is zero-padded and a longer
            // one is cut to 14 bytes.
            items = new byte[14];
            byte[] userIdBytes = ByteUtils.stringToBytes(userId);
            System.arraycopy(userIdBytes, 0, items, 0, (userIdBytes.length > items.length ? items.length : userIdBytes.length));
        } else if (config == BTEcgConfigCmd.RemoveData) {
            if (removeControl == null) {
                return null;
            }
            items = removeControl.toBytes();
        } else if (config == BTEcgConfigCmd.SampleSwitch) {
            if (saveConfig == null) {
                return null;
            }
            items = saveConfig.toBytes();
        } else if (config == BTEcgConfigCmd.SyncHistoryData) {
            if (syncControl == null) {
                return null;
            }
            items = syncControl.toBytes();
        } else if (config == BTEcgConfigCmd.RealtimeData) {
            // A zero start time is replaced by the current epoch milliseconds, and the field keeps
            // that value for later calls.
            if (startTime == 0) {
                startTime = System.currentTimeMillis();
            }

            // The payload is a one-byte on/off flag followed by the start time as decimal ASCII
            // digits, so a 13-digit time gives a 14-byte payload; the 20-byte buffer is trimmed to
            // what was written.
            byte[] psrIdBytes = String.format("%d", startTime).getBytes();
            ByteBuffer buffer = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
            buffer.put((byte) (stateOfRealtime ? 1 : 0));
            buffer.put(psrIdBytes);
            items = Arrays.copyOf(buffer.array(), buffer.position());
        } else if (config == BTEcgConfigCmd.SampleRate) {
            // Only the low 8 bits of sampleRate are sent.
            items = new byte[1];
            items[0] = (byte) sampleRate;
        }

        return formatBytes(items);
    }

    @Override
    public int getCmd() {
        // Also stores the code in the inherited cmd field so later reads of cmd match config; with
        // no config, the field is left unchanged and 0 is returned.
        if (config != null) {
            cmd = config.getCmd();
            return cmd;
        }

        return 0;
    }


    /**
     * Requires config to be non-null. Frame layout is 0xFF, the command byte, the payload length,
     * the payload, then the low byte of the sum of all preceding bytes. Example: a 9-byte
     * SyncHistoryData payload gives 1 + 1 + 2 + 9 + 1 = 14 bytes.
     */
    private byte[] formatBytes(byte[] items) {
        // Allocates 20 spare bytes beyond the payload, more than the 5 framing bytes need; the
        // result is trimmed to the written position at the end.
        int EXTRA_LENGTH = 20;
        if (items != null && items.length > 0) {
            EXTRA_LENGTH += items.length;
        }

        ByteBuffer buffer = ByteBuffer.allocate(EXTRA_LENGTH).order(ByteOrder.LITTLE_ENDIAN);

        // 固定字头
        buffer.put((byte) -1);

        // 命令字
        int cmdCode = config.getCmd();
        buffer.put((byte) cmdCode);

        if (items != null && items.length > 0) {
            int len = items.length;
            buffer.putShort((short) len);
            buffer.put(items);
        } else {
            buffer.putShort((short) 0);
        }

        // 求和
        byte[] checkBytes = Arrays.copyOf(buffer.array(), buffer.position());
        // The sum covers the header, command, length and payload; only its low 8 bits are written
        // as the checksum.
        int crc = ByteUtils.sumUnsignedBytes(checkBytes);


        buffer.put((byte) (crc & 0xFF));

        return Arrays.copyOf(buffer.array(), buffer.position());
    }


    /**
     * Parses a device frame in the layout that formatBytes writes. Null or empty input leaves
     * every field at its default.
     */
    public BTEcgConfigSetting(byte[] srcBytes) {


        if (srcBytes == null || srcBytes.length == 0) {
            return;
        }

        ByteBuffer buffer = ByteBuffer.wrap(srcBytes).order(ByteOrder.LITTLE_ENDIAN);

        // 字头
        ByteUtils.toUnsignedInt(buffer.get());

        // 命令字
        int cmd = ByteUtils.toUnsignedInt(buffer.get());
        // Stored in the inherited cmd field even if the checksum later fails.
        this.cmd = cmd;

        // 长度
        int length = ByteUtils.toUnsignedShort(buffer.getShort());
        byte[] items = null;
        if (length > 0) {
            items = new byte[length];

            // 数据
            buffer.get(items, 0, items.length);
        }

        // 求和校验
        byte[] checkBytes = new byte[srcBytes.length - 1];
        // The expected sum covers every byte except the last, so the last byte of srcBytes is
        // treated as the checksum; it equals the byte read next only when no bytes follow the
        // checksum.
        System.arraycopy(srcBytes, 0, checkBytes, 0, checkBytes.length);
        int crcCheck = (ByteUtils.sumUnsignedBytes(checkBytes) & 0xFF);
        int crc = ByteUtils.toUnsignedInt(buffer.get());

        // Fields are filled only when the checksum matches and a payload is present; other
        // commands, such as AddUser or RemoveData, are recorded through cmd alone.
        if (crc == crcCheck && items != null) {
            if (cmd == BTEcgConfigCmd.SyncHistoryData.getCmd()) {
                syncControl = new BTEcgSyncControl(items);
            } else if (cmd == BTEcgConfigCmd.RealtimeData.getCmd()) {
                // The realtime flag is the first payload byte, and only the value 1 counts as on.
                stateOfRealtime = (ByteUtils.toUnsignedInt(items[0]) == 1);
            } else if (cmd == BTEcgConfigCmd.SampleSwitch.getCmd()) {
                saveConfig = new BTEcgSaveConfig(items);
            }
        }
    }
}
