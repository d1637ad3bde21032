/*
 * Holds a transfer progress value that callers set and read; it has no wire form, so parse ignores
 * its input and toBytes returns null.
 */
package com.calrovia.plugin.ble.data.tracker.file;

/**
 * 文件传输进度.
 */
public class ATFileProgress extends ATFileData {

    private int progress;

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public ATFileProgress(byte[] raws) {
        super(raws);
    }

    public ATFileProgress(ATFileCmd fileCmd) {
        super(fileCmd);
    }

    @Override
    public void parse(byte[] bytes) {
    }

    @Override
    public byte[] toBytes() {
        return null;
    }


    @Override
    public String toString() {
        // Prints only progress, not the inherited session id or state.
        return "ATFileProgress{" +
                "progress=" + progress +
                '}';
    }
}
