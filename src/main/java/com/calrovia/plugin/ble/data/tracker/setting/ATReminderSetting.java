/*
 * Builds the frame that sets a list of sedentary or no-disturb reminders, choosing the encoding by
 * isNewTracker. For a new tracker, ATCavoSettingProfile.toReminderSetting does the work and its
 * message key is copied into msgKey, which getMsgKey returns. For other trackers the 7-byte-item
 * frame is built here, and getMsgKey uses the superclass key. On a new tracker, msgKey comes from
 * this frame only after encodeCmdBytes has run.
 */
package com.calrovia.plugin.ble.data.tracker.setting;

import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;
import com.calrovia.plugin.ble.data.tracker.m6.ATCavoSetting;
import com.calrovia.plugin.ble.data.tracker.m6.ATCavoSettingProfile;
import com.calrovia.plugin.ble.device.proto.A5.parser.CommandEncoder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

/**
 * Sedentary or no-disturb reminders. A new tracker gets the Cavo frame of
 * ATCavoSettingProfile.toReminderSetting. Otherwise the frame is [0xA3, type, count, items], each
 * item: enable, cycle in minutes, start hour, start minute, end hour, end minute, weekday mask; a
 * no-disturb item takes its switch and window from its disturb part and carries no cycle or days.
 */
public class ATReminderSetting extends LSDeviceSyncSetting {

    /**
     * Chooses both the type byte of the frame and which fields each item contributes.
     */
    private ATEventReminderType type;
    /**
     * Only the new-tracker path reads this flag.
     */
    private boolean isBatch;
    private List<ATReminderItem> items;
    /**
     * Stored and exposed with packetSeq; neither encoding path reads them.
     */
    private String packetKey;
    private int packetSeq;

    public ATReminderSetting(ATEventReminderType type, boolean isBatch, List<ATReminderItem> items) {
        this.type = type;
        this.isBatch = isBatch;
        this.items = items;
    }

    public ATEventReminderType getType() {
        return type;
    }

    public boolean isBatch() {
        return isBatch;
    }

    public List<ATReminderItem> getItems() {
        return items;
    }

    public String getPacketKey() {
        return packetKey;
    }

    public void setPacketKey(String packetKey) {
        this.packetKey = packetKey;
    }

    public int getPacketSeq() {
        return packetSeq;
    }

    public void setPacketSeq(int packetSeq) {
        this.packetSeq = packetSeq;
    }

    @Override
    public String toString() {
        return "ATReminderSetting{" +
                "type=" + type +
                ", isBatch=" + isBatch +
                ", items=" + items +
                '}';
    }

    @Override
    public byte[] encodeCmdBytes() {
        // Null means nothing to send: no type, or a null or empty list.
        if (type == null || items == null || items.size() <= 0) {
            return null;
        }
        if (isNewTracker()) {
            ATCavoSetting cavoSetting = ATCavoSettingProfile.toReminderSetting(type, isBatch, items);
            // A null Cavo setting is passed on as a null frame.
            if (cavoSetting == null) {
                return null;
            }
            // The Cavo setting gets this setting's device address before it is encoded and its key
            // is read.
            cavoSetting.setDeviceMac(this.getDeviceMac());
            this.msgKey = cavoSetting.getMsgKey();
            return cavoSetting.encodeCmdBytes();
        }
        // Three header bytes plus 7 per item; two items give 17 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(3 + items.size() * 7).order(ByteOrder.BIG_ENDIAN);
        buffer.put((byte) getCmd());
        buffer.put((byte) type.getValue());
        buffer.put((byte) items.size());
        for (ATReminderItem item : items) {
            // A type check per item; the list is never mixed, since type is fixed for the whole
            // setting.
            if (ATEventReminderType.NoDisturb == type) {
                ATDisturbItem disturb = item.getDisturb();
                // A missing disturb part writes 0 for the switch and passes null times to putTime.
                buffer.put((byte) (disturb != null && disturb.isEnable() ? 1 : 0));
                // The cycle slot is zero for no-disturb items.
                buffer.put((byte) 0);
                putTime(buffer, disturb == null ? null : disturb.getStartTime());
                putTime(buffer, disturb == null ? null : disturb.getEndTime());
                // The weekday-mask slot is zero for no-disturb items.
                buffer.put((byte) 0);
            } else {
                buffer.put((byte) (item.isEnable() ? 1 : 0));
                // The cast keeps only the low 8 bits of the cycle.
                buffer.put((byte) item.getRemindCycle());
                putTime(buffer, item.getStartTime());
                putTime(buffer, item.getEndTime());
                buffer.put(CommandEncoder.encodeRepeatDay(item.getRepeatDay()));
            }
        }
        // Both branches write exactly 7 bytes per item, so the copy is always 3 + 7 × count bytes
        // long.
        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    /**
     * Writes the hour byte, then the minute byte; the string parsing is left to
     * ATCavoSettingProfile.
     */
    private static void putTime(ByteBuffer buffer, String time) {
        buffer.put((byte) ATCavoSettingProfile.captureHour(time));
        buffer.put((byte) ATCavoSettingProfile.captureMinute(time));
    }

    @Override
    public String getMsgKey() {
        // Returns the key copied from the Cavo setting by encodeCmdBytes.
        if (isNewTracker()) {
            return msgKey;
        }
        return super.getMsgKey();
    }

    @Override
    public int getCmd() {
        // Also sets the inherited cmd field as a side effect.
        cmd = 0xA3;
        return cmd;
    }
}
