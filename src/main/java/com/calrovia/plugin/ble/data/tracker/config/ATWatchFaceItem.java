/*
 * Pairs a watchface configuration type with an integer value and serialises the pair into a
 * two-byte payload.
 */
package com.calrovia.plugin.ble.data.tracker.config;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/***
 *	A watchface configuration item with its value
 */
public class ATWatchFaceItem {
    private ATWatchFaceConfig config;
    private int value;

    public ATWatchFaceItem() {
        config = ATWatchFaceConfig.Unknown;
    }

    public ATWatchFaceItem(ATWatchFaceConfig config, int value) {
        this.config = config;
        this.value = value;
        // Only this constructor replaces a null config with Unknown; setConfig stores whatever it
        // is given.
        if (config == null) {
            this.config = ATWatchFaceConfig.Unknown;
        }
    }

    public ATWatchFaceConfig getConfig() {
        return config;
    }

    public void setConfig(ATWatchFaceConfig config) {
        this.config = config;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "ATWatchFaceItem{" +
                "config=" + config +
                ", value=" + value +
                '}';
    }

    /**
     * Writes the config code and then the value, each cast to its low 8 bits; RealtimeData with
     * value 300 gives {0x01, 0x2C}. The config must be non-null when this runs.
     */
    public byte[] toBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN);
        byte data = (byte) ATWatchFaceItem.this.config.getValue();
        buffer.put(data);
        data = (byte) ATWatchFaceItem.this.value;
        buffer.put(data);
        return Arrays.copyOf(buffer.array(), buffer.position());
    }
}
