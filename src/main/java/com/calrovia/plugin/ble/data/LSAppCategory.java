package com.calrovia.plugin.ble.data;

/**
 * Source app of a message reminder; the value is the category id carried by the ANCS message.
 */
public enum LSAppCategory {
    Unknown(0x00),
    IncomingCall(0x01),
    Sms(0x02),
    Wechat(0x03),
    QQ(0x04),
    Facebook(0x05),
    Twitter(0x06),
    Line(0x07),
    Gmail(0x08),
    KaKao(0x09),
    WhatsApp(0x0A),
    SeWellness(0x0B),
    Instagram(0x0C),
    LinkedIn(0x0D),
    Messenger(0x0E),
    VK(0x0F),
    Skype(0x10),
    Viber(0x11),
    Calendar(0x12),
    Zhifubao(0x13),
    Dingding(0x14),
    WorkWechat(0x15),
    Other(0x16),
    /**
     * All is 0xFF, not the id after Other.
     */
    All(0xFF);

    private final int value;

    LSAppCategory(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Ids with no matching category give Unknown.
     */
    public static LSAppCategory getMessageID(int value) {
        // values() copies the array on every call, and the scan is linear over 24 constants.
        for (LSAppCategory category : LSAppCategory.values()) {
            if (category.getValue() == value) {
                return category;
            }
        }
        // This also covers id 0, which matches Unknown itself.
        return Unknown;
    }
}
