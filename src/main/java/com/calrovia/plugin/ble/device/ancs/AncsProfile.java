package com.calrovia.plugin.ble.device.ancs;

import com.calrovia.plugin.ble.utils.ByteUtils;

import java.util.List;

/**
 * Shared helpers of the message-service frames: the checksum and the split into pieces.
 */
public abstract class AncsProfile {

    /**
     * Sum of the unsigned bytes; frames carry its low 16 bits.
     */
    protected int checkSumBytes(byte[] data) {
        // Null data sums to 0.
        if (data == null) {
            return 0;
        }
        // The whole sum is returned; the callers keep its low 16 bits.
        return ByteUtils.sumUnsignedBytes(data);
    }

    /**
     * Splits data into pieces of at most chunk bytes, in order; the last piece may be shorter.
     */
    protected List<byte[]> toByteArrays(byte[] data, int chunk) {
        // Pieces are copies taken in order.
        return ByteUtils.splitIntoChunks(data, chunk);
    }
}
