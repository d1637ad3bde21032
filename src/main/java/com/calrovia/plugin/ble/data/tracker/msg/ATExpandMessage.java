/*
 * Turns an LSDeviceMessage into the byte packet sent to a device. For an ATCustomMessage,
 * toSubMessage splits the fields into tagged ATSubMessage items, and formatSubMessages joins their
 * encodings into one body. For an ATUserMessage, the message's own toBytes becomes the body.
 * toMessagePacket then wraps the body between a CRC-protected header and a repeated copy of that
 * header. msgId, msgItems and msgBytes hold the results for callers to read.
 */
package com.calrovia.plugin.ble.data.tracker.msg;

import com.calrovia.plugin.ble.data.LSDeviceMessage;
import com.calrovia.plugin.ble.utils.ByteUtils;
import com.calrovia.plugin.ble.utils.ImageUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 *  message format.
 */
public class ATExpandMessage {
    /**消息ID*/
    private int msgId;
    /** 消息包 */
    private byte []msgBytes;
    /** 消息项目 */
    private List<ATSubMessage> msgItems = null;


    public int getMsgId() {
        return msgId;
    }

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    public byte[] getMsgBytes() {
        return msgBytes;
    }

    public void setMsgBytes(byte[] msgBytes) {
        this.msgBytes = msgBytes;
    }

    public List<ATSubMessage> getMsgItems() {
        return msgItems;
    }

    public void setMsgItems(List<ATSubMessage> msgItems) {
        this.msgItems = msgItems;
    }

    @Override
    public String toString() {
        return "ATExpandMessage{," +
                "msgItems=" + msgItems +
                '}';
    }
    /**
     * A null message, or a type other than these two, leaves msgBytes null and msgId 0.
     */
    public ATExpandMessage(LSDeviceMessage msg) {
        if(msg == null) {
            return;
        }
        if (msg instanceof ATCustomMessage) {
            ATCustomMessage src = (ATCustomMessage)msg;
            msgId   = src.getMsgId();
            msgItems= toSubMessage(src);
            byte[] body = formatSubMessages(msgItems);
            // Type 1 marks a custom message. The long utc is cast to int, keeping only its low 32
            // bits.
            msgBytes = toMessagePacket(1, (int) src.getUtc(), src.getMsgId(), body);
        } else if (msg instanceof ATUserMessage) {
            ATUserMessage src = (ATUserMessage)msg;
            msgId   = src.getMsgId();
            // Type 0 marks a user message. msgItems stays null on this path.
            msgBytes = toMessagePacket(0, (int) src.getUtc(), src.getMsgId(), src.toBytes());
        }
    }

    /**
     * 消息包：包头校验 + 包头 + 包内容，之后再重复一次包头校验 + 包头
     */
    public byte []toMessagePacket(int type, int utc, int msgId, byte []body) {
        // An empty or null body yields null, with no packet. This covers a custom message whose
        // fields are all null, because formatSubMessages then returns null.
        if(body == null || body.length == 0) {
            return null;
        }
        // The header is nine little-endian ints: utc, type, msgId, body length, the body's CRC32,
        // then four zero ints. It takes 36 bytes of the 120 allocated, and the copy below keeps
        // only those 36.
        ByteBuffer buffer = ByteBuffer.allocate(4 * 30).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(utc);
        buffer.putInt(type);
        buffer.putInt(msgId);
        buffer.putInt(body.length);
        buffer.putInt((int) ByteUtils.crc32(body));
        buffer.putInt(0);
        buffer.putInt(0);
        buffer.putInt(0);
        buffer.putInt(0);
        byte []head = Arrays.copyOf(buffer.array(), buffer.position());
        // The packet is CRC(4) + header(36) + body, then CRC(4) + header(36) again, which is 80
        // bytes plus the body. A 10-byte body gives a 90-byte packet.
        ByteBuffer packet = ByteBuffer.allocate(2 * (head.length + 4) + body.length).order(ByteOrder.LITTLE_ENDIAN);

        // This CRC covers the header alone. The header in turn carries the body's CRC, so the two
        // together cover both parts.
        int crc32 = (int) ByteUtils.crc32(head);

        packet.putInt(crc32);
        packet.put(head);
        packet.put(body);

        packet.putInt(crc32);
        packet.put(head);
        return packet.array();
    }

    /**
     *   拼接各消息项目的编码
     */
    public byte []formatSubMessages(List<ATSubMessage> msgItems) {
        // Returns null for a null or empty list, and toMessagePacket then returns null.
        if(msgItems == null || msgItems.size() == 0) {
            return null;
        }
        int size = 0;
        List<byte[]> data_items = new ArrayList<>();
        // Items whose toBytes is null or empty are dropped. The total size is summed first so the
        // buffer is allocated exactly, and the item order is kept in the output.
        for(ATSubMessage item : msgItems) {
            byte [] bytes = item.toBytes();
            if(bytes != null && bytes.length > 0) {
                data_items.add(bytes);
                size += bytes.length;
            }
        }
        ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        for(byte []item : data_items) {
            buffer.put(item);
        }
        return buffer.array();
    }

    /**
     * Text fields are encoded with ByteUtils.stringToBytes. A null field adds nothing, and an
     * empty string still adds an element.
     */
    public List<ATSubMessage> toSubMessage(ATCustomMessage src) {
        List<ATSubMessage> msgItems = new ArrayList<>();
        if(src.getTitle() != null) {
            ATSubMessage subMessage = new ATSubMessage(ATMsgElement.Title);
            subMessage.setMsgBytes(ByteUtils.stringToBytes(src.getTitle()));
            msgItems.add(subMessage);
        }
        if(src.getSubTitle() != null) {
            ATSubMessage subMessage = new ATSubMessage(ATMsgElement.SubTitle);
            subMessage.setMsgBytes(ByteUtils.stringToBytes(src.getSubTitle()));
            msgItems.add(subMessage);
        }
        if(src.getContent() != null) {
            ATSubMessage subMessage = new ATSubMessage(ATMsgElement.Content);
            subMessage.setMsgBytes(ByteUtils.stringToBytes(src.getContent()));
            msgItems.add(subMessage);
        }
        if(src.getImage() != null) {
            ATSubMessage subMessage = new ATSubMessage(ATMsgElement.Image);
            subMessage.setMsgBytes(ImageUtils.image2RGBBmp(src.getImage()));
            msgItems.add(subMessage);
        }
        if(src.getClientName() != null) {
            ATSubMessage subMessage = new ATSubMessage(ATMsgElement.ClientName);
            subMessage.setMsgBytes(ByteUtils.stringToBytes(src.getClientName()));
            msgItems.add(subMessage);
        }
        // A QR item adds its title element before its data element, so a list of two full items
        // adds four elements in that order.
        if(src.getQrCodes() != null) {
            for(ATQrCodeItem qrCode : src.getQrCodes()) {
                if(qrCode.getTitle() != null) {
                    ATSubMessage subMessage = new ATSubMessage(ATMsgElement.QrCodeTitle);
                    subMessage.setMsgBytes(ByteUtils.stringToBytes(qrCode.getTitle()));
                    msgItems.add(subMessage);
                }
                if(qrCode.getContent() != null) {
                    ATSubMessage subMessage = new ATSubMessage(ATMsgElement.QrCodeData);
                    subMessage.setMsgBytes(ByteUtils.stringToBytes(qrCode.getContent()));
                    msgItems.add(subMessage);
                }
            }
        }
        return msgItems;
    }

}
