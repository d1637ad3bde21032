/*
 * Decodes an exercise notification packet from the device into command, flag, status and exercise
 * category. The constructor hands the raw bytes to the base class, and parse then reads four
 * big-endian single bytes in that order from the stored buffer.
 */
package com.calrovia.plugin.ble.data.tracker;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ATExerciseNotify extends ATDeviceData {
    private int flag;
    private int status;
    /**
     * Resolved from the fourth byte through ATExerciseType.getDataType, so an unlisted code such
     * as 26 becomes Unknown rather than null.
     */
    private ATExerciseType category;

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public ATExerciseType getCategory() {
        return category;
    }

    public void setCategory(ATExerciseType category) {
        this.category = category;
    }

    @Override
    public String toString() {
        return "ATExerciseNotify{" +
                "flag=" + flag +
                ", status=" + status +
                ", category=" + category +
                ", cmd=" + cmd +
                '}';
    }

    public ATExerciseNotify(byte[] srcData) {
        super(srcData);
    }

    @Override
    public void parse(byte[] srcData) {
        // Parses from the inherited srcData field, not the argument. A null or empty buffer
        // returns early and leaves every field at its default.
        if (this.srcData == null || this.srcData.length <= 0) {
            return;
        }

        try {
            ByteBuffer byteBuffer = ByteBuffer.wrap(this.srcData).order(ByteOrder.BIG_ENDIAN);
            this.cmd = toUnsignedInt(byteBuffer.get());
            this.flag = toUnsignedInt(byteBuffer.get());
            this.status = toUnsignedInt(byteBuffer.get());

            this.category = ATExerciseType.getDataType(toUnsignedInt(byteBuffer.get()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
