/*
 * Lists the three ways a remove request picks which messages to delete: by id (1), by time range
 * (2), or all (3).
 */
package com.calrovia.plugin.ble.data.tracker.msg;

public enum ATMsgRemove {
    /** 按照消息Id删除 */
    MessageId(0x01),
    /** 按照时间删除 */
    Time(0x02),
    /** 全部删除 */
    All(0x03),
    ;

    public int getValue() {
        return value;
    }

    ATMsgRemove(int value) {
        this.value = value;
    }

    private int value;

}
