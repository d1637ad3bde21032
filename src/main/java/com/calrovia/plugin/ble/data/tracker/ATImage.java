package com.calrovia.plugin.ble.data.tracker;

/**
 * A 1-bit image for the tracker screen: width, height and the packed pixel data.
 */
public class ATImage {

    private final int width;
    private final int height;
    private final byte[] data;

    public ATImage(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        // The array is stored as given, not copied, so later changes by the caller show through
        // getData.
        this.data = data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public byte[] getData() {
        return data;
    }
}
