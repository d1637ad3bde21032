/*
 * Parses the device's state reply into version, monitoring and sync flags, start time text, user
 * bytes, record size and last sync position. The constructor reads in a fixed little-endian order:
 * command byte, version byte scaled by 0.01, a flag byte, 13 time bytes, 14 user bytes and a
 * 4-byte record size. An optional 4-byte last record follows when enough bytes remain. The same
 * flag byte also gives the record mode, but only while monitoring is on.
 */
package com.calrovia.plugin.ble.data.ecg;

import com.calrovia.plugin.ble.data.IDeviceData;
import com.calrovia.plugin.ble.device.proto.ecg.SampleRate;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 设备状态信息
 */

public class BTEcgStateInfo extends IDeviceData {

    /** 版本号 */
    private String version;

    /** 心电监测状态 false：未开启 true：正在开启 */
    private boolean monitorState;

    /** 同步状态 false：未开始 true：正在同步 */
    private boolean syncState;

    /** 监测模式 false：实时模式 true：预览模式 */
    @Deprecated
    private boolean previewMode;

    /** 时区时间 */
    private String startTime;

    /** 用户ID */
    private byte[] userBytes;

    /** 记录大小 */
    private int recordSize;

    /** 最后一次同步位置 */
    private int lastRecord;

    /**
     * Derived from recordSize through SampleRate.fromCode rather than read from a separate byte.
     */
    private SampleRate sampleRate;

    private EcgRecordMode recordMode;

    /**
     * Raw flag byte: bit 0 means monitoring, bit 1 means syncing, bit 2 means preview, and bits 2
     * and 3 together give the record mode.
     */
    private int flag;

    public EcgRecordMode getRecordMode() {
        return recordMode;
    }

    public void setRecordMode(EcgRecordMode recordMode) {
        this.recordMode = recordMode;
    }

    public int getLastRecord() {
        return lastRecord;
    }

    public void setLastRecord(int lastRecord) {
        this.lastRecord = lastRecord;
    }

    public SampleRate getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(SampleRate sampleRate) {
        this.sampleRate = sampleRate;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isMonitorState() {
        return monitorState;
    }

    public void setMonitorState(boolean monitorState) {
        this.monitorState = monitorState;
    }

    public boolean isSyncState() {
        return syncState;
    }

    public void setSyncState(boolean syncState) {
        this.syncState = syncState;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }


    public byte[] getUserBytes() {
        return userBytes;
    }

    public void setUserBytes(byte[] userBytes) {
        this.userBytes = userBytes;
    }

    public int getRecordSize() {
        return recordSize;
    }

    public void setRecordSize(int recordSize) {
        this.recordSize = recordSize;
    }

    @Deprecated
    public boolean isPreviewMode() {
        return previewMode;
    }

    @Deprecated
    public void setPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public BTEcgStateInfo() {
    }

    @Override
    public String toString() {
        return "BTEcgStateInfo{" +
                ", version='" + version + '\'' +
                ", monitorState=" + monitorState +
                ", syncState=" + syncState +
                ", previewMode=" + previewMode +
                ", startTime='" + startTime + '\'' +
                ", userBytes=" + ByteUtils.bytesToString(userBytes) +
                ", recordSize=" + recordSize +
                ", lastRecord=" + lastRecord +
                ", recordMode=" + recordMode +
                '}';
    }

    public  BTEcgStateInfo(byte[] bytes){
        // srcData is set even for null or empty input, in which case every other field keeps its
        // default.
        srcData = bytes;
        if (bytes == null || bytes.length <= 0) {
            return;
        }

        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);

        //命令字
        cmd = toUnsignedInt(buffer.get());
        // 版本号
        int value = toUnsignedInt(buffer.get());
        // Example: a version byte of 123 becomes "1.23", formatted with the default locale.
        double v = value * 0.01;
        version = String.format("%.2f", v);

        // 心电监测状态
        flag = toUnsignedInt(buffer.get());
        // Example: flag 0x05 gives monitoring on, sync off and preview on.
        monitorState = ((flag & 0x01) == 1);

        // 同步状态
        syncState = ((flag & 0x02) == 2);

        // 监测模式
        previewMode = ((flag & 0x04) == 4);

        // 时区时间
        byte[] timeArray = new byte[13];
        buffer.get(timeArray, 0, timeArray.length);
        startTime = ByteUtils.bytesToString(timeArray);

        // 用户标识
        userBytes = new byte[14];
        buffer.get(userBytes, 0, userBytes.length);

        // 记录大小
        recordSize = buffer.getInt();
        // recordSize also serves as the code passed to SampleRate.fromCode.
        sampleRate = SampleRate.fromCode(recordSize);
        // The fixed part is 1 + 1 + 1 + 13 + 14 + 4 = 34 bytes, so a 34-byte reply leaves
        // lastRecord at 0 and a 38-byte reply fills it.
        if ((buffer.position() + 4) <= bytes.length) {
            // 最后一次同步位置
            lastRecord = buffer.getInt();
        }

        if (monitorState) {
            // Bits 2 and 3 give a mode from 0 to 3; for example, flag 0x09 gives 0x08 >> 2 = 2.
            // Bit 2 is shared with the preview flag.
            int m = (flag & 0x0C) >> 2;
            recordMode = EcgRecordMode.getMode(m);
        } else {
            // When monitoring is off, the mode is Undefined whatever bits 2 and 3 hold.
            recordMode = EcgRecordMode.Undefined;
        }
    }
}
