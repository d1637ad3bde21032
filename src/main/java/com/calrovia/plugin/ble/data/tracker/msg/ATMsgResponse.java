/*
 * Parses a message-command response from a device. parse reads, big-endian, a command byte,
 * customer and product bytes, and a two-byte option that is mapped through
 * ATMsgOptions.getMessageOptions. It then reads the message type, a 4-byte message id, the
 * operation command and a state byte. A MessageSummary response stops after the option, so the
 * per-message fields keep their earlier values.
 */
package com.calrovia.plugin.ble.data.tracker.msg;

import com.calrovia.plugin.ble.data.tracker.ATDeviceData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ATMsgResponse extends ATDeviceData {
    /** 消息类型 */
    protected int msgType;
    /** 消息对应ID */
    protected int msgId;
    /**
     * Resolved from the option field with its top two bits masked off, and Unknown for values with
     * no match.
     */
    protected ATMsgOptions options;
    protected int opCmd;
    protected int state;

    protected int customerId;
    protected int productId;

    public int getOpCmd() {
        return opCmd;
    }

    public void setOpCmd(int opCmd) {
        this.opCmd = opCmd;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public int getMsgId() {
        return msgId;
    }

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }


    public ATMsgOptions getOptions() {
        return options;
    }

    public void setOptions(ATMsgOptions options) {
        this.options = options;
    }

    @Override
    public String toString() {
        return "ATMsgResponse{" +
                ", msgType=" + msgType +
                ", msgId=" + msgId +
                ", options=" + options +
                ", opCmd=" + opCmd +
                ", state=" + state +
                '}';
    }

    public ATMsgResponse(byte[] value) {
        super(value);
    }
    @Override
    public void parse(byte[] value) {
        // A null or empty array leaves every field unchanged.
        if(value == null || value.length <= 0) return;
        // A full response is 13 bytes. A shorter one throws BufferUnderflowException partway
        // through. That exception is caught and printed, so the fields read before the end keep
        // their new values and the rest keep their old ones.
        try {
            ByteBuffer buffer = ByteBuffer.wrap(value).order(ByteOrder.BIG_ENDIAN);
            cmd = toUnsignedInt(buffer.get());
            customerId = toUnsignedInt(buffer.get());
            productId = toUnsignedInt(buffer.get());
            int optValue = toUnsignedInt(buffer.getShort());
            options = ATMsgOptions.getMessageOptions(optValue);
            if(options == ATMsgOptions.MessageSummary) return;
            msgType = toUnsignedInt(buffer.get());
            // The message id is read as a signed int, unlike the single-byte fields around it.
            msgId = buffer.getInt();
            opCmd = toUnsignedInt(buffer.get());
            state = toUnsignedInt(buffer.get());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
