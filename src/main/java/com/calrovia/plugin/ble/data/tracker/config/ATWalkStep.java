/*
 * Holds a step target under fixed type 46. It decodes the target from a two-byte big-endian
 * payload and encodes it as type, length 2 and the target as a short.
 */
package com.calrovia.plugin.ble.data.tracker.config;

import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * 计步目标
 */
public class ATWalkStep extends ATConfigItem {
    private int targetStep;

    public int getTargetStep() {
        return targetStep;
    }

    /**
     * Both this setter and the constructor take a short, so values set here fall in -32768..32767.
     * Decoding instead reads unsigned into 0..65535.
     */
    public void setTargetStep(short targetStep) {
        this.targetStep = targetStep;
    }

    @Override
    public String toString() {
        return "ATWalkStep{" + "targetStep=" + targetStep +
                '}';
    }

    public ATWalkStep(short targetStep) {

        this.targetStep = targetStep;
        this.type = 46;
    }

    public ATWalkStep(byte[] bytes) {
        // A null or empty payload returns before type is assigned, so type keeps its default and
        // targetStep stays 0.
        if (bytes == null || bytes.length <= 0) return;
        this.type = 46;
        try {
            ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
            // The bytes 0x27 0x10 give 10000, and 0xC3 0x50 give 50000, a value the short-typed
            // setter cannot pass in.
            this.targetStep = ByteUtils.toUnsigned(buffer.getShort());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public byte[] encodeCmdBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
        buffer.put((byte) type);
        buffer.put((byte) 0x02);
        // The cast back to short keeps the low 16 bits, so a decoded 50000 is written again as
        // 0xC3 0x50.
        buffer.putShort((short) targetStep);
        return Arrays.copyOf(buffer.array(), buffer.position());
    }

	@Override
	public int getCmd() {
		return 0;
	}

	@Override
	public int countOfItem() {
		return 1;
	}

}
