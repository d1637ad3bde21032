/*
 * Decodes one heart-rate packet into its header fields and a list of per-sample values, reading
 * the bytes in order through a big-endian ByteBuffer. parse fills the fields inherited from
 * ATDeviceData (cmd, measureTime) as well as its own. The getters expose the results and the
 * setters let other code overwrite them. When a packet ends early, decoding stops at the read that
 * runs short: fields read before it keep their values and the rest stay at 0 or null.
 */
package com.calrovia.plugin.ble.data.tracker;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Heart-rate series (0x53, 0x89, 0x10, 0x1F): cmd, 4-byte UTC, offset byte in minutes (kept in
 * seconds), 2-byte remain count, 2-byte data size, then one heart-rate byte per value.
 */
public class ATHeartRateData extends ATDeviceData {

    private long utc;
    private int offset;
    private int remainCount;
    private int dataSize;
    private List<Integer> heartRates;

    public ATHeartRateData(byte[] data) {
        super(data);
    }

    @Override
    public void parse(byte[] data) {
        if (data == null || data.length <= 0) {
            return;
        }
        try {
            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
            cmd = toUnsignedInt(buffer.get());
            // The mask keeps the 32-bit time unsigned, so bytes 80 00 00 00 give 2147483648 rather
            // than a negative long.
            utc = buffer.getInt() & 0xFFFFFFFFL;
            measureTime = formatUtcTime(utc);
            // A byte of 5 is stored as 300.
            offset = toUnsignedInt(buffer.get()) * 60;
            remainCount = toUnsignedInt(buffer.getShort());
            dataSize = toUnsignedInt(buffer.getShort());
            heartRates = new ArrayList<>();
            // Stops at dataSize values or at the end of the buffer, whichever comes first. With
            // dataSize 3 and 5 value bytes it keeps 3; with dataSize 10 and 4 bytes it keeps 4.
            // The list can therefore be shorter than dataSize.
            while (buffer.hasRemaining() && heartRates.size() < dataSize) {
                heartRates.add(toUnsignedInt(buffer.get()));
            }
        } catch (Exception e) {
            // Underflow from a short packet is caught here, so parse does not throw on truncated
            // input. A 3-byte packet sets cmd, then getInt fails and heartRates stays null.
            e.printStackTrace();
        }
    }

    public long getUtc() {
        return utc;
    }

    public void setUtc(long utc) {
        this.utc = utc;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getRemainCount() {
        return remainCount;
    }

    public int getDataSize() {
        return dataSize;
    }

    public void setDataSize(int dataSize) {
        this.dataSize = dataSize;
    }

    public List<Integer> getHeartRates() {
        return heartRates;
    }

    public void setHeartRates(List<Integer> heartRates) {
        this.heartRates = heartRates;
    }

    @Override
    public String toString() {
        return "ATHeartRateData{" +
                "cmd=" + cmd +
                ", utc=" + utc +
                ", offset=" + offset +
                ", remainCount=" + remainCount +
                ", dataSize=" + dataSize +
                ", heartRates=" + heartRates +
                '}';
    }
}
