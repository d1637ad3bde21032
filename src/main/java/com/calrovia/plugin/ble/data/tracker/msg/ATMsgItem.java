package com.calrovia.plugin.ble.data.tracker.msg;

/**
 * One message of the message summary: its id and state (1 read, 2 unread, or the device byte).
 */
public class ATMsgItem {

    private final int msgId;
    private final int state;

    /**
     * The state is kept as given, so values other than 1 and 2 pass through unchanged.
     */
    public ATMsgItem(int msgId, int state) {
        this.msgId = msgId;
        this.state = state;
    }

    public int getMsgId() {
        return msgId;
    }

    public int getState() {
        return state;
    }

    @Override
    public String toString() {
        return "ATMsgItem{" +
                "msgId=" + msgId +
                ", state=" + state +
                '}';
    }
}
