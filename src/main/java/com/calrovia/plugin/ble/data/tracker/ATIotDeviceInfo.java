/*
 * Decodes a device-list reply into a count and a list of ATIotDevice records. parse reads a
 * big-endian ByteBuffer: one cmd byte, one count byte, then fixed 16-byte records until fewer than
 * 16 bytes remain. Any read error is caught and printed, so the object keeps whatever it decoded
 * before the failure.
 */
package com.calrovia.plugin.ble.data.tracker;

import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * UBS 设备相关信息
 */
public class ATIotDeviceInfo extends ATDeviceData {

    /**
     * UBS 设备数量
     */
    private int count;

    /**
     * 设备列表
     */
    private List<ATIotDevice> iotDevices;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<ATIotDevice> getIotDevices() {
        return iotDevices;
    }

    public void setIotDevices(List<ATIotDevice> iotDevices) {
        this.iotDevices = iotDevices;
    }

    @Override
    public String toString() {
        return "ATIotDeviceInfo{" +
                "count=" + count +
                ", iotDevices=" + iotDevices +
                '}';
    }

    public ATIotDeviceInfo(byte[] srcData) {
        super(srcData);
    }

    @Override
    public void parse(byte[] src) {
        if (src == null || src.length <= 0) {
            return;
        }
        try {
            ByteBuffer wrap = ByteBuffer.wrap(src).order(ByteOrder.BIG_ENDIAN);
            cmd = toUnsignedInt(wrap.get());
            count = toUnsignedInt(wrap.get());
            iotDevices = new ArrayList<>();
            // This is a do-while, so one record is read even when count is zero, and count never
            // limits the loop. Example: 34 bytes hold 2 header bytes and two records, ending at
            // positions 18 and 34.
            do {
                int index = toUnsignedInt(wrap.get());
                int nodeState = toUnsignedInt(wrap.get());
                int workingState = toUnsignedInt(wrap.get());
                byte[] nameBytes = new byte[12];
                wrap.get(nameBytes, 0, nameBytes.length);
                String name = ByteUtils.bytesToString(nameBytes);
                // Discards the byte after the name, making each record 3 state bytes, 12 name
                // bytes and 1 skipped byte.
                wrap.get();
                ATIotDevice iotDevice = new ATIotDevice();
                iotDevice.setIndex(index);
                iotDevice.setNodeState(nodeState);
                iotDevice.setWorkingState(workingState);
                iotDevice.setName(name);
                iotDevices.add(iotDevice);
            } while (srcData.length - wrap.position() >= 16);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
