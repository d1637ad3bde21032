/*
 * Decodes one big-endian blood-oxygen record from a byte array into readable fields, all inside
 * the constructor. A 16-bit flag word comes first. Its lowest bit chooses between a history header
 * and a real-time header, and bits 1 to 7 each say whether one optional field follows. Present
 * fields are packed back to back in bit order, so the read sequence in the constructor must match
 * that bit order exactly. The getters and setters only expose the decoded values.
 */
package com.calrovia.plugin.ble.data.spo2;

import com.calrovia.plugin.ble.data.IDeviceData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class LSBloodOxygen extends IDeviceData {
    /**
     * 数据格式标识
     */
    private int flag;
    /**
     * 测量时间  UTC时间
     */
    private int utc;
    /**
     *  实时数据类型
     */
    private int type;
    /**
     * 历史记录范围
     */
    private int history;
    /**
     * 当前采样频率Hz
     */
    private int frequency;
    /**
     *     当前数据下标
     */
    private int index;
    /**
     * 血氧值
     */
    private int value;
    /**
     * 脉率
     */
    private int pulseRate;
    /**
     *   灌注指数
     */
    private float pi;
    /**
     *   信号强度指示
     */
    private int state;
    /**
     * 当前设备电量
     */
    private int battery;
    /**
     * 设备端接收信号强度
     */
    private int rssi;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public int getHistory() {
        return history;
    }

    public void setHistory(int history) {
        this.history = history;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getPulseRate() {
        return pulseRate;
    }

    public void setPulseRate(int pulseRate) {
        this.pulseRate = pulseRate;
    }

    public float getPi() {
        return pi;
    }

    public void setPi(float pi) {
        this.pi = pi;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getUtc() {
        return utc;
    }

    public void setUtc(int utc) {
        this.utc = utc;
    }

    @Override
    public String toString() {
        return "LSBloodOxygen{" +
                ", type=" + type +
                ", history=" + history +
                ", frequency=" + frequency +
                ", index=" + index +
                ", value=" + value +
                ", pulseRate=" + pulseRate +
                ", pi=" + pi +
                ", state=" + state +
                ", battery=" + battery +
                ", rssi=" + rssi +
                ", utc=" + utc +
                ", measureTime=" + measureTime +
                '}';
    }

    /**
     * A null or empty array leaves every field at zero and measureTime untouched. Input shorter
     * than the flag word demands makes a ByteBuffer read throw BufferUnderflowException partway,
     * after the earlier fields are already set.
     */
    public LSBloodOxygen(byte[] data) {
        srcData = data;
        if (srcData != null && srcData.length > 0) {
            ByteBuffer byteOrder = ByteBuffer.wrap(srcData)
                    .order(ByteOrder.BIG_ENDIAN);

            // Read as unsigned 16 bits, but only bits 0 to 7 are tested below, so the upper byte
            // has no effect on decoding.
            flag = toUnsignedInt(byteOrder.getShort());
            type = flag & 0x01;
            boolean existOxy = ((flag >> 1) & 0x01) == 1;
            boolean existPr = ((flag >> 2) & 0x01) == 1;
            boolean existPi = ((flag >> 3) & 0x01) == 1;
            boolean existState = ((flag >> 4) & 0x01) == 1;
            boolean existBattery = ((flag >> 5) & 0x01) == 1;
            boolean existRssi = ((flag >> 6) & 0x01) == 1;
            boolean existTime = ((flag >> 7) & 0x01) == 1;
            // Type 0 takes a two-byte history range; otherwise one byte of sample rate and one
            // byte of index follow, so either way the header is two bytes. Example: flag 0x0007
            // gives type 1 with oxygen and pulse rate present, so the record is 2+1+1+1+1 = 6
            // bytes.
            if (type == 0) {
                history = toUnsignedInt(byteOrder.getShort());
            } else {
                frequency = toUnsignedInt(byteOrder.get());
                index = toUnsignedInt(byteOrder.get());
            }
            if (existOxy) {
                value = toUnsignedInt(byteOrder.get());
            }
            if (existPr) {
                pulseRate = toUnsignedInt(byteOrder.get());
            }
            if (existPi) {
                // The byte carries tenths, so a raw 25 becomes 2.5.
                pi = (float) (toUnsignedInt(byteOrder.get()) * 0.1);
            }
            if (existState) {
                // Unlike its neighbours this field takes two bytes, which shifts every later field
                // by one extra byte.
                state = toUnsignedInt(byteOrder.getShort());
            }
            if (existBattery) {
                battery = toUnsignedInt(byteOrder.get());
            }
            if (existRssi) {
                // The byte holds only the magnitude and is negated, so a raw 60 is stored as -60.
                rssi = -toUnsignedInt(byteOrder.get());
            }
            if (existTime) {
                // Read as a signed 32-bit value and also turned into the inherited measureTime
                // text by formatUtcTime.
                utc = byteOrder.getInt();
                measureTime = formatUtcTime(utc);
            }

        }
    }
}
