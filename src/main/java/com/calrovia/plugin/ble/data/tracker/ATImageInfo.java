/*
 * Reads an image's width and height from the first four bytes of a device reply. Input that is
 * null or shorter than four bytes leaves both at 0, and bytes after the fourth are ignored.
 */
package com.calrovia.plugin.ble.data.tracker;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Image info read from the device: 2-byte width and 2-byte height, big-endian.
 */
public class ATImageInfo {

    private int width;
    private int height;

    public ATImageInfo(byte[] data) {
        if (data == null || data.length < 4) {
            return;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        // Masking with 0xFFFF keeps the short unsigned, so bytes FF FF give 65535 rather than -1.
        width = buffer.getShort() & 0xFFFF;
        height = buffer.getShort() & 0xFFFF;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return "ATImageInfo{" +
                "width=" + width +
                ", height=" + height +
                '}';
    }
}
