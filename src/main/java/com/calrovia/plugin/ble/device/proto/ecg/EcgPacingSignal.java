package com.calrovia.plugin.ble.device.proto.ecg;

/**
 * One pacing-signal bit of an ECG packet: the sample index and whether a pacing pulse was marked.
 */
public class EcgPacingSignal {
    /**
     * Both fields are final, so a signal cannot change after it is built.
     */
    private final int index;
    private final boolean flag;

    public EcgPacingSignal(int index, boolean flag) {
        this.index = index;
        this.flag = flag;
    }

    public int getIndex() {
        return index;
    }

    public boolean isFlag() {
        return flag;
    }

    @Override
    public String toString() {
        return "EcgPacingSignal{" +
                "index=" + index +
                ", flag=" + flag +
                '}';
    }
}
