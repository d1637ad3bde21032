/*
 * Holds one message-reminder switch: a remind type paired with an on or off flag. It is created
 * only from its two values, not from bytes, and encodes as a four-byte item under the Remind tag.
 */
package com.calrovia.plugin.ble.data.tracker.config;

import com.calrovia.plugin.ble.data.tracker.setting.ATMessageRemindType;
import com.calrovia.plugin.ble.data.tracker.setting.ATSettingTag;

/**
 * One message switch of the Remind (0x21) item: [0x21, 2, remind type, enable].
 */
public class ATMessageItem extends ATConfigItem {

    private boolean enable;
    private ATMessageRemindType remindType;

    public ATMessageItem(boolean enable, ATMessageRemindType remindType) {
        this.type = ATSettingTag.Remind.getValue();
        this.enable = enable;
        this.remindType = remindType;
    }

    public boolean isEnable() {
        return enable;
    }

    public ATMessageRemindType getRemindType() {
        return remindType;
    }

    @Override
    public String toString() {
        return "ATMessageItem{" +
                "enable=" + enable +
                ", remindType=" + remindType +
                '}';
    }

    @Override
    public byte[] encodeCmdBytes() {
        // A null remind type falls back to the Unknown value, so encoding never dereferences null.
        int remindCmd = remindType == null ? ATMessageRemindType.Unknown.getValue() : remindType.getValue();
        // The remind type comes before the enable byte; for example, a remind value of 3 that is
        // enabled gives {type, 0x02, 0x03, 0x01}.
        return new byte[]{(byte) type, 0x02, (byte) remindCmd, (byte) (enable ? 1 : 0)};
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
