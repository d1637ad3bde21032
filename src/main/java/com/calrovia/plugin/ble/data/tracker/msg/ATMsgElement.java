/*
 * Lists the tag values that mark each sub-message kind in a custom message body: title, subtitle,
 * client name, content, image, QR code title and QR code data, numbered 0 to 6.
 */
package com.calrovia.plugin.ble.data.tracker.msg;

public enum ATMsgElement {
    /** 标题 */
    Title(0),
    /** 标题2 */
    SubTitle(1),
    /** 客户端名称 */
    ClientName(2),
    /** 消息内容 */
    Content(3),
    /** 消息图标 */
    Image(4),
    /** 二维码标题 */
    QrCodeTitle(5),
    /** 二维码内容 */
    QrCodeData(6),
    ;

    ATMsgElement(int value) {
        this.value = value;
    }

    private int value;

    public int getValue() {
        return value;
    }

}
