package com.calrovia.plugin.ble.data.tracker.setting;

import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;

import java.io.File;
import java.util.List;

/**
 * A file to push (firmware, watch face). The file goes out through the upgrade flow in blocks, so
 * the setting itself has no single frame; its command is PushFile (0xFFFF).
 */
public class ATFileSetting extends LSDeviceSyncSetting {

    private File file;
    /**
     * Null until set, and toString then reports 0 blocks.
     */
    private List<byte[]> blocks;

    public ATFileSetting() {
    }

    public ATFileSetting(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public List<byte[]> getBlocks() {
        return blocks;
    }

    public void setBlocks(List<byte[]> blocks) {
        this.blocks = blocks;
    }

    @Override
    public String toString() {
        return "ATFileSetting{" +
                "file=" + file +
                ", blocks=" + (blocks == null ? 0 : blocks.size()) +
                '}';
    }

    @Override
    public byte[] encodeCmdBytes() {
        // Null because this setting has no single frame; its file goes out in blocks.
        return null;
    }

    @Override
    public int getCmd() {
        // Wider than one byte, unlike commands written as a frame's first byte.
        cmd = 0xFFFF;
        return cmd;
    }
}
