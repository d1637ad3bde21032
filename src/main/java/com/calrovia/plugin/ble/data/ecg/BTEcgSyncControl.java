/*
 * Holds a history sync request, made of a flag plus start and end offsets, and converts it to and
 * from a 9-byte little-endian payload. The payload is one byte set to 1 for sync, then the start
 * and end offsets as 4-byte signed integers.
 */
package com.calrovia.plugin.ble.data.ecg;

import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * 数据同步控制
 */

public class BTEcgSyncControl {

    /** 是否同步历史数据 */
    private boolean historyDataSync;

    /** 开始位置 */
    private int startOffset;

    /** 结束位置 */
    private int endOffset;

    public boolean isHistoryDataSync() {
        return historyDataSync;
    }

    public void setHistoryDataSync(boolean historyDataSync) {
        this.historyDataSync = historyDataSync;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public void setStartOffset(int startOffset) {
        this.startOffset = startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    public void setEndOffset(int endOffset) {
        this.endOffset = endOffset;
    }

    @Override
    public String toString() {
        return "BTEcgDataControl{" +
                ", historyDataSync=" + historyDataSync +
                ", startOffset=" + startOffset +
                ", endOffset=" + endOffset +
                '}';
    }

    public byte[] toBytes() {
        // 20 bytes are allocated but only 9 are written, and the copy trims the result to the
        // written length. Example: sync on, start 1 and end 256 give 01 01 00 00 00 00 01 00 00.
        ByteBuffer buffer = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) (historyDataSync ? 1 : 0));
        buffer.putInt(startOffset);
        buffer.putInt(endOffset);

        return Arrays.copyOf(buffer.array(), buffer.position());
    }


    public BTEcgSyncControl() {
    }

    public BTEcgSyncControl(byte[] srcBytes) {
        // Fewer than 9 bytes leave all fields at their defaults: no sync and both offsets 0. Only
        // a first byte of exactly 1 reads as sync, and bytes after the ninth are ignored.
        if (srcBytes == null || srcBytes.length < 9) {
            return;
        }

        ByteBuffer buffer = ByteBuffer.wrap(srcBytes).order(ByteOrder.LITTLE_ENDIAN);
        historyDataSync = (ByteUtils.toUnsignedInt(buffer.get()) == 1);
        startOffset = buffer.getInt();
        endOffset = buffer.getInt();
    }
}
