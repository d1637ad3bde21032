/*
 * Maps the 16-bit option field of message commands to named operations. Outgoing settings write
 * the option with the top two bits set (0xC000 | value). getMessageOptions strips those bits
 * before looking the value up.
 */
package com.calrovia.plugin.ble.data.tracker.msg;

public enum ATMsgOptions {
    /** 未知选项 */
    Unknown(0),
    /** 推送消息   */
    PushMessage(1),
    /** 推送二维码  */
    PushQrCode(2),
    /** RESPONSE  */
    Response(3),
    /** 消息摘要 */
    MessageSummary(0x004),
    /** 消息状态 */
    MessageState(0x005),
    /** 蓝牙名称 */
    BluetoothName(0x006);

    public int getValue() {
        return value;
    }


    ATMsgOptions(int value) {
        this.value = value;
    }

    private int value;

    public static ATMsgOptions getMessageOptions(int optMask) {
        // Keeps the low 14 bits only, so a received 0xC002 becomes 2 and maps to PushQrCode. A
        // value with no match returns Unknown.
        optMask &= 0x3fff;
        for(ATMsgOptions operate : values()) {
            if(operate.getValue() == optMask) {
                return operate;
            }
        }
        return Unknown;
    }

}
