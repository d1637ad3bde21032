/*
 * Turns a log packet into text: the first byte becomes cmd, and every byte after it is decoded as
 * UTF-8 and trimmed.
 */
package com.calrovia.plugin.ble.data.tracker;

import java.nio.charset.StandardCharsets;

/**
 * Device log (0xEA): cmd, then the log text in UTF-8.
 */
public class ATLogData extends ATDeviceData {

    private String log;

    public ATLogData(byte[] data) {
        super(data);
    }

    @Override
    public void parse(byte[] data) {
        // An empty or null packet returns early and leaves log null.
        if (data == null || data.length <= 0) {
            return;
        }
        try {
            cmd = toUnsignedInt(data[0]);
            // A one-byte packet yields an empty string. trim also drops leading and trailing
            // whitespace and control characters.
            log = new String(data, 1, data.length - 1, StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getLog() {
        return log;
    }

    @Override
    public String toString() {
        return "ATLogData{" +
                "cmd=" + cmd +
                ", log=" + log +
                '}';
    }
}
