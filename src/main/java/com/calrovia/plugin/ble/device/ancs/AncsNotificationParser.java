package com.calrovia.plugin.ble.device.ancs;

import com.calrovia.plugin.ble.utils.ByteUtils;

import java.util.Arrays;

/**
 * Reads a notification frame of the device's message service, the inverse of the frames
 * {@link AncsPacketSplitter} builds: type byte 1, the length (one byte for text, two bytes
 * big-endian for image frames) counting content and checksum, the content, then the 16-bit sum of
 * the content. The content is the command, the message id, then the command's detail bytes
 * (the call action of 160, the status of an image push response).
 */
public class AncsNotificationParser {

    private final boolean isImage;
    private byte[] rawData;
    private int command;
    private int messageId;
    private byte[] detail;
    private boolean verified;

    public AncsNotificationParser(byte[] data, boolean isImage) {
        this.isImage = isImage;
        this.detail = new byte[0];
        this.rawData = new byte[0];
        // The header is the type byte plus one length byte for text, or plus two length bytes for
        // images.
        int headLength = isImage ? 3 : 2;
        // Null or too short data leaves command and message id at 0, raw data and detail empty,
        // and verified false.
        if (data == null || data.length < headLength) {
            return;
        }
        int length = isImage ? ((data[1] & 0xFF) << 8) | (data[2] & 0xFF) : data[1] & 0xFF;
        // A length that runs past the end of the data is cut to the bytes present, so a truncated
        // frame still yields its content.
        int end = Math.min(data.length, headLength + length);
        // The last two bytes of the counted length are the checksum.
        int contentEnd = Math.max(headLength, end - 2);
        byte[] content = Arrays.copyOfRange(data, headLength, contentEnd);
        // With fewer than two bytes after the content there is no checksum, and verified stays
        // false.
        if (end - contentEnd == 2) {
            int checkSum = ((data[contentEnd] & 0xFF) << 8) | (data[contentEnd + 1] & 0xFF);
            verified = checkSum == (ByteUtils.sumUnsignedBytes(content) & 0xFFFF);
        }
        if (content.length > 0) {
            command = content[0] & 0xFF;
            rawData = Arrays.copyOfRange(content, 1, content.length);
        }
        // Example: content A0 05 01 gives command 160, message id 5, raw data 05 01, detail 01 and
        // action 1 (answer).
        if (content.length > 1) {
            messageId = content[1] & 0xFF;
            detail = Arrays.copyOfRange(content, 2, content.length);
        }
    }

    public int getMessageId() {
        return messageId;
    }

    public int getCommand() {
        return command;
    }

    /**
     * The call action of a 160 notice: 1 answer, 2 mute, other values hang up.
     */
    public int getAction() {
        return detail.length > 0 ? detail[0] & 0xFF : 0;
    }

    /**
     * The content after the command byte: the message id (the category of a call notice) and the
     * detail bytes.
     */
    public byte[] getRawData() {
        return rawData;
    }

    /**
     * A response of the device to a pushed command carries the command with the high bit set.
     */
    public boolean isPushResponse() {
        return (command & 0x80) != 0;
    }

    /**
     * The status of a push response; 2 means the device does not support it.
     */
    public int getStatus() {
        return detail.length > 0 ? detail[0] & 0xFF : 0;
    }

    public String getDetail() {
        return ByteUtils.bytesToHexString(detail);
    }

    public byte[] getDetailBytes() {
        return detail;
    }

    @Override
    public String toString() {
        return "AncsNotificationParser{" +
                "isImage=" + isImage +
                ", command=" + command +
                ", messageId=" + messageId +
                ", detail=" + getDetail() +
                ", verified=" + verified +
                '}';
    }
}
