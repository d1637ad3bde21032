package com.calrovia.plugin.ble.data.tracker.m6;

/**
 * Maps app kinds to the numeric codes 0 to 24, read through getValue, with Other as 0.
 */
public enum ATCavoAppType {
    Other(0),
    QQ(1),
    Wechat(2),
    Tim(3),
    SMS(4),
    Gmail(5),
    DingTalk(6),
    WorkWechat(7),
    Line(8),
    Twitter(9),
    Facebook(10),
    Messenger(11),
    WhatsApp(12),
    Linkedln(13),
    Instagram(14),
    Skype(15),
    Viber(16),
    KakaoTalk(17),
    VK(18),
    Zhifubao(19),
    Lianjia(20),
    Beike(21),
    Link(22),
    Mail(23),
    Calendar(24)
    ;

    private int value;

    public int getValue() {
        return value;
    }

    private ATCavoAppType(int val) {
        this.value = val;
    }
}
