/*
 * Models an on/off reminder setting that is built from a setting tag or decoded from a device
 * payload, and encoded into a three-byte record of type, length 1 and state. Every constructor
 * sets the type field inherited from ATConfigItem, taking it from the tag or the given code, so
 * encodeCmdBytes writes that code. The int value lives only on the object, because encoding writes
 * the boolean state alone.
 */
package com.calrovia.plugin.ble.data.tracker.config;

import com.calrovia.plugin.ble.data.tracker.setting.ATSettingTag;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * 提醒开关
 */
public class ATReminderSwitch extends ATConfigItem {
    // opened or closed
    private boolean state;

    private int value;

    private ATSettingTag tag;

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public ATSettingTag getTag() {
        return tag;
    }

    public void setTag(ATSettingTag tag) {
        this.tag = tag;
    }

    public boolean isState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return "ATReminderSwitch{" +
                ", tag=" + tag +
                ", state=" + state +
                ", value=" + value +
                '}';
    }

    public ATReminderSwitch(ATSettingTag tag, boolean state) {
        this.type = tag.getValue();
        this.state = state;
        this.tag = tag;
    }

    /**
     * This constructor leaves state false, so encoding an object built here sends an off switch
     * whatever value holds.
     */
    public ATReminderSwitch(ATSettingTag tag, int value) {
        this.type = tag.getValue();
        this.value = value;
        this.tag = tag;
    }

    public ATReminderSwitch(int type, byte[] bytes) {
        this.tag = ATSettingTag.getTag(type);
        this.type = type;
        // A null or empty payload returns here with state false, but tag and type are already
        // assigned.
        if (bytes == null || bytes.length <= 0) return;
        try {
            ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
            // Only a first byte of exactly 1 counts as on: 0, 2 and 255 all give false, and any
            // bytes after the first are ignored.
            this.state = ByteUtils.toUnsigned(buffer.get()) == 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public byte[] encodeCmdBytes() {
        // The 20-byte buffer is scratch space, and copyOf trims it to the three bytes written. The
        // cast keeps only the low 8 bits of type.
        ByteBuffer buffer = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
        buffer.put((byte) type);
        buffer.put((byte) 0x01);
        buffer.put((byte) (state ? 1 : 0));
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
