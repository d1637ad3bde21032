package com.calrovia.plugin.ble.device.ancs;

import com.calrovia.plugin.ble.data.LSAppCategory;
import com.calrovia.plugin.ble.data.tracker.ATImage;
import com.calrovia.plugin.ble.link.gatt.GattConnectionWorker;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A phone notification or call to be shown on a tracker, with the payloads sent for it on the
 * device's message service. Each payload is content plus its 16-bit sum, ready for
 * {@link AncsPacketSplitter}. A text message is announced with command 0x21 (message id,
 * category); the device asks for its attributes with 0xA1, answered by {@link #getTextResponses}
 * (attribute 1 title, 2 content). An image message is announced with 0x22 and its data follows
 * the device's 0xA2 response. A call uses command 1 and message id 0.
 */
public class AncsMessage extends AncsProfile {

    public static final int CMD_CALL = 0x01;
    public static final int CMD_TEXT = 0x21;
    public static final int CMD_IMAGE = 0x22;

    private static final int MAX_TITLE_BYTES = 32;
    private static final int MAX_CONTENT_BYTES = 200;

    private static final AtomicInteger WHAT_COUNTER = new AtomicInteger(1000);
    private static final AtomicInteger ID_COUNTER = new AtomicInteger(0);

    private final String title;
    private final String content;
    private final int category;
    private final int what;
    private final int messageId;
    private String deviceMac;
    private GattConnectionWorker worker;
    private int callState;
    private int resendCount;
    private ATImage image;

    public AncsMessage(String title, String content, int appCategory) {
        this.title = title;
        this.content = content;
        this.category = appCategory;
        this.what = WHAT_COUNTER.incrementAndGet();
        if (appCategory == LSAppCategory.IncomingCall.getValue()) {
            this.messageId = 0;
        } else {
            // Ids 1..255 in turn; 0 is kept for calls.
            this.messageId = ID_COUNTER.getAndIncrement() % 255 + 1;
        }
    }

    /**
     * The same message for one more device, with its own address, link, resend count and
     * timeouts.
     */
    public AncsMessage(AncsMessage message) {
        this.title = message.title;
        this.content = message.content;
        this.category = message.category;
        this.what = WHAT_COUNTER.incrementAndGet();
        this.messageId = message.messageId;
        this.callState = message.callState;
        this.image = message.image;
    }

    /**
     * The key under which a message and the device's reply to it meet, e.g. "0001" for a call.
     */
    public static String createMessageKey(boolean isImage, int msgId, int cmd) {
        return String.format("%s%02X%02X", isImage ? "I" : "", msgId & 0xFF, cmd & 0xFF);
    }

    public String getMsgKey() {
        int cmd = CMD_TEXT;
        if (category == LSAppCategory.IncomingCall.getValue()) {
            cmd = CMD_CALL;
        } else if (image != null) {
            cmd = CMD_IMAGE;
        }
        return createMessageKey(image != null, messageId, cmd);
    }

    public int getWhat() {
        return what;
    }

    public int getMessageId() {
        return messageId;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public GattConnectionWorker getWorker() {
        return worker;
    }

    public void setWorker(GattConnectionWorker worker) {
        this.worker = worker;
    }

    public void setPhoneState(int state) {
        this.callState = state;
    }

    public int getCallState() {
        return callState;
    }

    public int getResendCount() {
        return resendCount;
    }

    public void setResendCount(int resendCount) {
        this.resendCount = resendCount;
    }

    public String getTitle() {
        return title;
    }

    public int getCategory() {
        return category;
    }

    public ATImage getImage() {
        return image;
    }

    /**
     * The announcement of a text message: 0x21, message id, category.
     */
    public byte[] getTextData() {
        return withCheckSum(new byte[]{(byte) CMD_TEXT, (byte) messageId, (byte) category});
    }

    /**
     * The announcement of an image message: 0x22, message id, category, width and height (2 bytes
     * each) and the data length (4 bytes), big-endian. Null without an image.
     */
    public byte[] getImageSummary() {
        if (image == null || image.getData() == null) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.allocate(11).order(ByteOrder.BIG_ENDIAN);
        buffer.put((byte) CMD_IMAGE);
        buffer.put((byte) messageId);
        buffer.put((byte) category);
        buffer.putShort((short) image.getWidth());
        buffer.putShort((short) image.getHeight());
        buffer.putInt(image.getData().length);
        return withCheckSum(buffer.array());
    }

    /**
     * The image data asked for by the device's response; null without an image.
     */
    public byte[] getImageData(AncsNotificationParser notification) {
        if (image == null || notification == null || notification.getMessageId() != messageId) {
            return null;
        }
        return image.getData();
    }

    /**
     * The attributes the device asks for with 0xA1: the detail bytes list attribute ids (1 title,
     * 2 content); none listed means both. Each answer is 0x21, message id, attribute id, length,
     * UTF-8 text.
     */
    public List<byte[]> getTextResponses(AncsNotificationParser notification) {
        List<byte[]> list = new ArrayList<byte[]>();
        if (notification == null) {
            return list;
        }
        byte[] requested = notification.getDetailBytes();
        if (requested == null || requested.length == 0) {
            requested = new byte[]{1, 2};
        }
        for (byte attr : requested) {
            String text = null;
            if (attr == 1) {
                text = ByteUtils.truncateToByteLength(title, MAX_TITLE_BYTES);
            } else if (attr == 2) {
                text = ByteUtils.truncateToByteLength(content, MAX_CONTENT_BYTES);
            }
            if (text == null) {
                continue;
            }
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            ByteBuffer buffer = ByteBuffer.allocate(4 + bytes.length).order(ByteOrder.BIG_ENDIAN);
            buffer.put((byte) CMD_TEXT);
            buffer.put((byte) messageId);
            buffer.put(attr);
            buffer.put((byte) bytes.length);
            buffer.put(bytes);
            list.add(withCheckSum(buffer.array()));
        }
        return list;
    }

    private byte[] withCheckSum(byte[] data) {
        byte[] result = Arrays.copyOf(data, data.length + 2);
        int checkSum = checkSumBytes(data);
        result[data.length] = (byte) (checkSum >> 8);
        result[data.length + 1] = (byte) checkSum;
        return result;
    }

    @Override
    public String toString() {
        return "AncsMessage{" +
                "title='" + title + '\'' +
                ", category=" + category +
                ", what=" + what +
                ", messageId=" + messageId +
                ", deviceMac='" + deviceMac + '\'' +
                ", callState=" + callState +
                ", resendCount=" + resendCount +
                ", msgKey=" + getMsgKey() +
                '}';
    }
}
