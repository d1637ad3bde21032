/*
 * Decodes a list of message reminder switches from a payload made of two-byte pairs: a reminder
 * command byte and an on/off byte. Each pair becomes one ATMessageItem, whose type is resolved
 * through ATMessageRemindType. Nothing is encoded back: encodeCmdBytes returns an empty array.
 */
package com.calrovia.plugin.ble.data.tracker.config;

import com.calrovia.plugin.ble.data.tracker.setting.ATMessageRemindType;
import com.calrovia.plugin.ble.data.tracker.setting.ATSettingTag;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class ATMessageSwitches extends ATConfigItem {

    private List<ATMessageItem> items;

    public List<ATMessageItem> getItems() {
        return items;
    }

    public void setItems(List<ATMessageItem> items) {
        this.items = items;
    }

    @Override
    public String toString() {
        return "ATMessageSwitches{" +
                "items=" + items +
                '}';
    }

    @Override
    public byte[] encodeCmdBytes() {
        return new byte[0];
    }

    @Override
    public int getCmd() {
        return 0;
    }

    @Override
    public int countOfItem() {
        return 0;
    }

    public ATMessageSwitches(byte[] data) {
        type = ATSettingTag.Remind.getValue();
        // The list is created before the empty check, so null or empty input yields an empty list
        // rather than null.
        items = new ArrayList<>();
        if (data == null || data.length <= 0) {
            return;
        }

        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);

        do {
            int cmd = ByteUtils.toUnsigned(buffer.get());
            int flag = ByteUtils.toUnsigned(buffer.get());
            // Only the exact value 0x01 counts as enabled, and any other flag byte is treated as
            // disabled.
            boolean enable = flag == 0x01;
            items.add(new ATMessageItem(enable, ATMessageRemindType.getMessageRemindCmd(cmd)));
        } while (buffer.position() + 1 + 1 <= data.length);
    }
}
