/*
 * Lists the reminder codes a message switch can carry and turns a raw code back into a constant.
 */
package com.calrovia.plugin.ble.data.tracker.setting;

/**
 * Reminder code of one message switch, the type byte of an ATMessageItem in the Remind (0x21) item.
 */
public enum ATMessageRemindType {
    Unknown(0x00),
    DefaultMessage(0x01),
    All(0x02),
    IncomingCall(0x03),
    Sms(0x04),
    Wechat(0x05),
    QQ(0x06),
    FaceBook(0x07),
    Twitter(0x08),
    Line(0x09),
    Gmail(0x0A),
    Kakao(0x0B),
    WhatsApp(0x0C),
    SeWellness(0x0D),
    Instagram(0x0E),
    LinkedIn(0x0F),
    Messenger(0x10),
    Skype(0x11),
    Viber(0x12),
    VK(0x13),
    Tiktok(0x14),
    Dingding(0x15),
    WorkWechat(0x16),
    Other(0x17);

    private final int value;

    ATMessageRemindType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * An unknown code never yields null. A value such as 0x18 or a negative number falls back to
     * Unknown, the same constant as code 0x00, so the two cannot be told apart after lookup.
     */
    public static ATMessageRemindType getMessageRemindCmd(int value) {
        for (ATMessageRemindType item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return Unknown;
    }
}
