package com.calrovia.plugin.ble.data.spo2;

import com.calrovia.plugin.ble.data.IDeviceData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Plethysmogram (pulse wave) frame, big-endian, with the header of the blood oxygen frame: a
 * 16-bit flag word whose bit 0 selects realtime (1: sampling frequency and data index, one byte
 * each) or history (0: two-byte history range), followed by one unsigned byte per wave sample.
 */
public class LSPulseWave extends IDeviceData {

    private int flag;
    private int type;
    private int history;
    private int frequency;
    private int index;
    private List<Integer> waves = new ArrayList<>();

    public LSPulseWave(byte[] data) {
        srcData = data;
        // Four bytes cover the flag word plus either two-byte header variant, so the header reads
        // cannot underflow. Null or shorter data leaves every field 0 and waves empty.
        if (srcData != null && srcData.length >= 4) {
            ByteBuffer buffer = ByteBuffer.wrap(srcData).order(ByteOrder.BIG_ENDIAN);
            flag = toUnsignedInt(buffer.getShort());
            // Only bit 0 picks the layout. The other flag bits stay in flag undecoded.
            type = flag & 0x01;
            if (type == 0) {
                history = toUnsignedInt(buffer.getShort());
            } else {
                frequency = toUnsignedInt(buffer.get());
                index = toUnsignedInt(buffer.get());
            }
            // Every byte after the header is one sample. For example, 00 01 19 05 7F 80 gives type
            // 1, frequency 25, index 5 and waves [127, 128].
            while (buffer.hasRemaining()) {
                waves.add(toUnsignedInt(buffer.get()));
            }
        }
    }

    public int getFlag() {
        return flag;
    }

    public int getType() {
        return type;
    }

    public int getHistory() {
        return history;
    }

    public int getFrequency() {
        return frequency;
    }

    public int getIndex() {
        return index;
    }

    /**
     * This returns the live list, so callers' changes show up in this frame.
     */
    public List<Integer> getWaves() {
        return waves;
    }

    @Override
    public String toString() {
        return "LSPulseWave{" +
                "flag=" + flag +
                ", type=" + type +
                ", history=" + history +
                ", frequency=" + frequency +
                ", index=" + index +
                ", waves=" + waves +
                ", broadcastId=" + broadcastId +
                '}';
    }
}
