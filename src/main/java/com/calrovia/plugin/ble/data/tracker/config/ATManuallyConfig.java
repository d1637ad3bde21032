/*
 * Carries a single on/off flag under a tag the caller chooses, and encodes it as a three-byte
 * tag-length-value command.
 */
package com.calrovia.plugin.ble.data.tracker.config;

public class ATManuallyConfig extends ATConfigItem {

    private boolean enable;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    @Override
    public String toString() {
        return "ATManuallyConfig{" +
                ", type=" + type +
                ", enable=" + enable +
                ", model='" + model + '\'' +
                '}';
    }

    /**
     * The type given here becomes the first byte of the encoded command, so it must fit in one
     * byte.
     */
    public ATManuallyConfig(int type) {
        this.type = type;
    }


    @Override
    public int countOfItem() {
        return 1;
    }

    @Override
    public byte[] encodeCmdBytes() {
        int state = 0x00;
        if (enable) {
            state = 0x01;
        }
        // For example, type 0x20 with enable true encodes as {0x20, 0x01, 0x01}: the tag, a length
        // of one, and then the state.
        return new byte[]{(byte) type, 0x01, (byte) state};
    }

    @Override
    public int getCmd() {
        return 0;
    }
}
