package com.calrovia.plugin.ble.data.scale;

import com.calrovia.plugin.ble.data.IDeviceData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Registration state of an A6 scale, read from its feature characteristic: a big-endian 32-bit
 * word whose bit 15 is clear while the scale is unregistered (reset).
 */
public class LSScaleState extends IDeviceData {

    private int feature;
    private boolean reset;

    public LSScaleState(byte[] featureBytes) {
        // The raw bytes are kept even when they are too short to parse.
        srcData = featureBytes;
        // With fewer than 4 bytes, feature stays 0 and reset stays false, although a parsed 0
        // would mean reset.
        if (featureBytes != null && featureBytes.length >= 4) {
            feature = ByteBuffer.wrap(featureBytes).order(ByteOrder.BIG_ENDIAN).getInt();
            // Example: 00 00 80 00 sets bit 15, so reset is false; 00 00 00 01 gives reset true.
            reset = (feature & 0x8000) == 0;
        }
    }

    public int getFeature() {
        return feature;
    }

    public boolean isReset() {
        return reset;
    }

    public void setReset(boolean reset) {
        this.reset = reset;
    }

    @Override
    public String toString() {
        return "LSScaleState{feature=" + feature + ", reset=" + reset + ", broadcastId=" + broadcastId + '}';
    }
}
