/*
 * Parses setting data from the device, laid out as two-byte pairs of id and state, into reminder
 * switches, and compares raw data. parse walks the pairs in order and formatSwitch maps each known
 * id to a setting tag. Pairs with unknown ids are dropped. compare checks new bytes against the
 * stored source bytes.
 */
package com.calrovia.plugin.ble.data.tracker.m6;

import com.calrovia.plugin.ble.data.tracker.ATDeviceData;
import com.calrovia.plugin.ble.data.tracker.config.ATReminderSwitch;
import com.calrovia.plugin.ble.data.tracker.setting.ATSettingTag;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class ATCavoSwitchSummary extends ATDeviceData {
    private List<ATReminderSwitch> items;

    public List<ATReminderSwitch> getItems() {
        return items;
    }

    public void setItems(List<ATReminderSwitch> items) {
        this.items = items;
    }

    @Override
    public String toString() {
        return "ATCavoSwitchSummary{" +
                "items=" + items +
                '}';
    }

    public ATCavoSwitchSummary(byte[] data) {
        super(data);
    }

    @Override
    public void parse(byte[] data) {
        // Null or empty data returns early and leaves items as it was.
        if (data == null || data.length == 0)
            return;
        System.err.println("");
        items = new ArrayList<>();
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        // The do-while reads one pair first, then continues while a full pair remains. With 5
        // bytes it reads the pairs at offsets 0 and 2 and ignores the last byte.
        do {
            int id = toUnsignedInt(buffer.get());
            int state = toUnsignedInt(buffer.get());
            ATReminderSwitch atrs = formatSwitch(id, state);
            if (atrs != null)
                items.add(atrs);
        } while (buffer.position() + 2 <= data.length);
    }

    private ATReminderSwitch formatSwitch(int id, int state) {
        // TimeFormat and Language keep the raw state value; the other tags become true only for
        // state 0x01. Ids 0x03, 0x07, 0x08 and any id above 0x09 give null.
        if (id == 0x00)
            return new ATReminderSwitch(ATSettingTag.TimeFormat, state);
        else if (id == 0x01)
            return new ATReminderSwitch(ATSettingTag.Language, state);
        else if (id == 0x02)
            return new ATReminderSwitch(ATSettingTag.HeartRateEnable, state == 0x01);
        else if (id == 0x04)
            return new ATReminderSwitch(ATSettingTag.BloodOxygen, state == 0x01);
        else if (id == 0x05)
            return new ATReminderSwitch(ATSettingTag.Temperature, state == 0x01);
        else if (id == 0x06)
            return new ATReminderSwitch(ATSettingTag.TemperatureCompensation, state == 0x01);
        else if (id == 0x09)
            return new ATReminderSwitch(ATSettingTag.BrightScreen, state == 0x01);
        return null;
    }

    public boolean compare(byte[] newData) {
        // Returns false when either side is null or empty; otherwise the two arrays match if their
        // hex strings are equal, ignoring case.
        if (newData == null || newData.length == 0)
            return false;
        if (srcData == null || srcData.length == 0)
            return false;
        return ByteUtils.bytesToHexString(this.srcData).equalsIgnoreCase(ByteUtils.bytesToHexString(newData));
    }
}
