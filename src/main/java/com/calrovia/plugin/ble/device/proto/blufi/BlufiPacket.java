/*
 * Collects one BluFi frame while it is decoded: the header fields are set once and payload
 * fragments are appended in arrival order until the frame is complete.
 */
package com.calrovia.plugin.ble.device.proto.blufi;

import java.io.ByteArrayOutputStream;

public class BlufiPacket {

    private int type;
    private int frameFlags;
    private int sequence;
    /**
     * Stored, but nothing here reads it back.
     */
    private int length;
    private ByteArrayOutputStream payloadStream = new ByteArrayOutputStream();

    int getType() {
        return type;
    }

    void setType(int type) {
        this.type = type;
    }

    int getSequence() {
        return sequence;
    }

    void setSequence(int sequence) {
        this.sequence = sequence;
    }

    int getFrameFlags() {
        return frameFlags;
    }

    void setFrameFlags(int frameFlags) {
        this.frameFlags = frameFlags;
    }

    void setLength(int length) {
        this.length = length;
    }

    /**
     * Copies from start to the end of the array; start must lie between 0 and data.length.
     */
    void appendPayload(byte[] data, int start) {
        payloadStream.write(data, start, data.length - start);
    }

    byte[] getPayload() {
        return payloadStream.toByteArray();
    }

}
