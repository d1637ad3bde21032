/*
 * Builds the byte frames sent to the device for message reminders: a switch that turns reminders
 * on or off, or a call or notification text. Each constructor picks a command code from its input,
 * and toBytes branches on that code to choose the frame layout. Every frame starts with the
 * command byte and a two-byte big-endian length, followed by that many body bytes. Switch frames
 * come from the first constructor; text frames come from the second, which reads the category and
 * phone state of the text message.
 */
package com.calrovia.plugin.ble.data.tracker.m6;

import com.calrovia.plugin.ble.data.LSAppCategory;
import com.calrovia.plugin.ble.data.LSPhoneCallState;
import com.calrovia.plugin.ble.data.tracker.ATTextMessage;
import com.calrovia.plugin.ble.data.tracker.setting.ATMessageRemindType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class ATCavoMessage extends ATCavoData {
    private boolean enable;

    private ATMessageRemindType msgType;

    private ATTextMessage txtMsg;

    /**
     * Upper bound, in UTF-8 bytes, for the text body; longer text is cut to this many bytes, so a
     * notification frame is at most 1+2+1+225 = 229 bytes.
     */
    private static final int MAX_LEN = 225;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public ATMessageRemindType getMsgType() {
        return msgType;
    }

    public void setMsgType(ATMessageRemindType msgType) {
        this.msgType = msgType;
    }

    public ATTextMessage getTxtMsg() {
        return txtMsg;
    }

    public void setTxtMsg(ATTextMessage txtMsg) {
        this.txtMsg = txtMsg;
    }

    @Override
    public String toString() {
        return "ATCavoMessage{, enable=" + enable + ", msgType=" + msgType + ", txtMsg=" + txtMsg + '}';
    }

    public ATCavoMessage(boolean enable, ATMessageRemindType msgType) {
        this.enable = enable;
        this.msgType = msgType;
        // Only the All type uses the all-switch command with a 32-bit mask; every other type uses
        // the single switch command with a one-byte state code.
        if (ATMessageRemindType.All == msgType)
            cmd = ATCavoConfigCmd.SetAllMessageSwitch.getValue();
        else
            cmd = ATCavoConfigCmd.SetMessageSwitch.getValue();
    }

    public ATCavoMessage(ATTextMessage txtMsg) {
        this.txtMsg = txtMsg;
        // Calls map by phone state: Ringing sends the caller text, Offhook sends Answer, and any
        // other state, null included, sends Hangup. All other categories become Notify.
        if (txtMsg.getMsgCategory() == LSAppCategory.IncomingCall) {
            if (LSPhoneCallState.Ringing == txtMsg.getPhoneState()) {
                cmd = ATCavoMessageCmd.IncomingCall.getValue();
            } else if (LSPhoneCallState.Offhook == txtMsg.getPhoneState()) {
                cmd = ATCavoMessageCmd.Answer.getValue();
            } else {
                cmd = ATCavoMessageCmd.Hangup.getValue();
            }
        } else {
            cmd = ATCavoMessageCmd.Notify.getValue();
        }
    }

    @Override
    public byte[] toBytes() {
        // Switch commands are tested before txtMsg, so a switch object never takes the text path;
        // with neither, the result is null.
        if (cmd == ATCavoConfigCmd.SetMessageSwitch.getValue())
            return formatMessageSwitch();
        else if (cmd == ATCavoConfigCmd.SetAllMessageSwitch.getValue()) {
            // Enabled sends the fixed mask 0x803FFFFF and disabled sends zero; the 20-byte buffer
            // is trimmed to the 7 bytes written: command, length 4 and the mask.
            int state = enable ? 0x803FFFFF : 0;
            ByteBuffer buf = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
            buf.put((byte) cmd);
            buf.putShort((short) 4);
            buf.putInt(state);
            return Arrays.copyOf(buf.array(), buf.position());
        } else if (txtMsg != null)
            return formatMessage();
        else
            return null;
    }

    private byte[] formatMessageSwitch() {
        // Four bytes: command, length 1 and the state code. ByteBuffer defaults to big-endian, so
        // the length is written as 0x00 0x01; types missing from getMessageState give a state of
        // 0.
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.put((byte) cmd);
        buffer.putShort((short) 1);
        buffer.put((byte) getMessageState(this.msgType, this.enable));
        return buffer.array();
    }

    private byte[] formatMessage() {
        // Answer and Hangup carry no body, only the command and a zero length.
        if (cmd == ATCavoMessageCmd.Answer.getValue() || cmd == ATCavoMessageCmd.Hangup.getValue()) {
            ByteBuffer buffer = ByteBuffer.allocate(3);
            buffer.put((byte) this.cmd);
            buffer.putShort((short) 0);
            return buffer.array();
        } else if (cmd == ATCavoMessageCmd.IncomingCall.getValue()) {
            // The content is used if it is non-empty, otherwise the title; if both are null or
            // empty no frame is built and null is returned.
            byte[] data = getValidContentData(MAX_LEN, txtMsg.getContent());
            if (data == null)
                data = getValidContentData(MAX_LEN, txtMsg.getTitle());
            if (data == null || data.length == 0)
                return null;
            int len = data.length;
            ByteBuffer buffer = ByteBuffer.allocate(1 + 2 + len);
            buffer.put((byte) this.cmd);
            buffer.putShort((short) len);
            buffer.put(data);
            return buffer.array();
        }
        // Notify frames put a category byte before the text, so the length counts it. Example:
        // content "Hi" gives len 3 and six bytes: command, 0x00 0x03, category, 'H', 'i'.
        byte[] data = getValidContentData(MAX_LEN, txtMsg.getContent());
        if (data == null)
            data = getValidContentData(MAX_LEN, txtMsg.getTitle());
        if (data == null || data.length == 0)
            return null;
        int len = 1 + data.length;
        ByteBuffer buffer = ByteBuffer.allocate(1 + 2 + len);
        buffer.put((byte) this.cmd);
        buffer.putShort((short) len);
        buffer.put((byte) getMsgCategory(txtMsg.getMsgCategory()));
        buffer.put(data);
        return buffer.array();
    }

    /**
     * Returns null for null or empty text and when UTF-8 encoding throws; otherwise returns the
     * encoded bytes, cut to the first maxLen bytes if longer.
     */
    private byte[] getValidContentData(int maxLen, String content) {
        if (content == null || content.length() == 0)
            return null;
        try {
            byte[] data = content.getBytes("utf-8");
            if (data.length <= maxLen)
                return data;
            byte[] tmp = new byte[maxLen];
            System.arraycopy(data, 0, tmp, 0, maxLen);
            return tmp;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each reminder type has a pair of codes, the first for enabled and the second for disabled;
     * for example Wechat gives 0x05 or 0x06. Types not listed, All among them, yield 0.
     */
    private int getMessageState(ATMessageRemindType messageType, boolean enable) {
        int value = 0;
        switch (messageType) {
            case IncomingCall:
                value = enable ? 0x01 : 0x02;
                break;
            case QQ:
                value = enable ? 0x03 : 0x04;
                break;
            case Wechat:
                value = enable ? 0x05 : 0x06;
                break;
            case Sms:
                value = enable ? 0x07 : 0x08;
                break;
            case Dingding:
                value = enable ? 0x2a : 0x2b;
                break;
            case WorkWechat:
                value = enable ? 0x2c : 0x2d;
                break;
            case Other:
                value = enable ? 0x36 : 0x37;
                break;
        }
        return value;
    }

    /**
     * Translates the app category into the device's app type code; categories with no case,
     * IncomingCall among them, become 0.
     */
    private int getMsgCategory(LSAppCategory category) {
        int value = 0;
        switch (category) {
            case Sms:
                value = ATCavoAppType.SMS.getValue();
                break;
            case QQ:
                value = ATCavoAppType.QQ.getValue();
                break;
            case Wechat:
                value = ATCavoAppType.Wechat.getValue();
                break;
            case Facebook:
                value = ATCavoAppType.Facebook.getValue();
                break;
            case Twitter:
                value = ATCavoAppType.Twitter.getValue();
                break;
            case Line:
                value = ATCavoAppType.Line.getValue();
                break;
            case Gmail:
                value = ATCavoAppType.Gmail.getValue();
                break;
            case WhatsApp:
                value = ATCavoAppType.WhatsApp.getValue();
                break;
            case Instagram:
                value = ATCavoAppType.Instagram.getValue();
                break;
            case LinkedIn:
                value = ATCavoAppType.Linkedln.getValue();
                break;
            case Messenger:
                value = ATCavoAppType.Messenger.getValue();
                break;
            case VK:
                value = ATCavoAppType.VK.getValue();
                break;
            case Skype:
                value = ATCavoAppType.Skype.getValue();
                break;
            case Viber:
                value = ATCavoAppType.Viber.getValue();
                break;
            case Calendar:
                value = ATCavoAppType.Calendar.getValue();
                break;
            case Zhifubao:
                value = ATCavoAppType.Zhifubao.getValue();
                break;
            case Dingding:
                value = ATCavoAppType.DingTalk.getValue();
                break;
            case WorkWechat:
                value = ATCavoAppType.WorkWechat.getValue();
                break;
            case KaKao:
                value = ATCavoAppType.KakaoTalk.getValue();
                break;
            default:
                value = 0;
                break;
        }
        return value;
    }
}
