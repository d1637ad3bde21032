/*
 * Holds the parameters of a request to remove stored ECG history and turns them into the command's
 * payload bytes. The setters fill the three fields in any order, and toBytes reads them once,
 * packing them in field order.
 */
package com.calrovia.plugin.ble.data.ecg;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Payload of the RemoveData command: the same 9-byte layout as BTEcgSyncControl, a flag for
 * removing all history, then little-endian 32-bit start and end offsets.
 */
public class BTEcgRemoveControl {

    /** 是否删除全部历史数据 */
    private boolean removeAll;

    /** 开始位置 */
    private int startOffset;

    /** 结束位置 */
    private int endOffset;

    public BTEcgRemoveControl() {
    }

    public boolean isRemoveAll() {
        return removeAll;
    }

    public void setRemoveAll(boolean removeAll) {
        this.removeAll = removeAll;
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

    /**
     * The 20-byte buffer is larger than needed, and the copy keeps only the 9 bytes written. For
     * example, removeAll false, start 1 and end 256 give 00 01 00 00 00 00 01 00 00.
     */
    public byte[] toBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) (removeAll ? 1 : 0));
        buffer.putInt(startOffset);
        buffer.putInt(endOffset);
        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    @Override
    public String toString() {
        return "BTEcgRemoveControl{removeAll=" + removeAll + ", startOffset=" + startOffset
                + ", endOffset=" + endOffset + '}';
    }
}
