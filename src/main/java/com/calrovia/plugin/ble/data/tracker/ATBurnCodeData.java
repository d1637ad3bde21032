/*
 * Decodes a device's reply to a serial-number burn. After a one-byte command, the payload is a run
 * of type-length-value entries, which parse collects into a map keyed by type. parseTlvMap then
 * turns types 0 to 3 into the battery level, the model, the device id and a hex copy of the
 * advertising data. Both the raw input and each entry are printed to standard error as they are
 * read.
 */
package com.calrovia.plugin.ble.data.tracker;

import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

/**
 * 烧录sn
 */

public class ATBurnCodeData extends ATDeviceData {

    private boolean state;//状态
    private String deviceType;//设备型号
    private String deviceId;//设备Id(蓝牙名称)
    private String manufactureData;//广播包数据
    private int battery;//电量

    public boolean isState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getManufactureData() {
        return manufactureData;
    }

    public void setManufactureData(String manufactureData) {
        this.manufactureData = manufactureData;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    @Override
    public String toString() {
        return "ATBurnCodeData{" +
                ", deviceType='" + deviceType + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", manufactureData='" + manufactureData + '\'' +
                ", battery=" + battery +
                '}';
    }

    public ATBurnCodeData(byte[] bytes) {
        super(bytes);
    }

    @Override
    public void parse(byte[] bytes) {
        if (null == bytes || bytes.length <= 0)
            return;

        try {
            System.err.println("srcBytes = " + ByteUtils.bytesToHexString(bytes) + ";len=" + bytes.length);
            ByteBuffer byteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
            cmd = toUnsignedInt(byteBuffer.get());

            Map<Integer, byte[]> map = new HashMap<>();

            // TLV entries: one type byte, one length byte, then the value
            do {
                // The loop condition needs at least two bytes left for the next type and length.
                // For example, 10 bytes holding cmd plus two 3-byte entries end at position 10,
                // and 11 < 10 stops the loop.
                int type = toUnsignedInt(byteBuffer.get());
                int size = toUnsignedInt(byteBuffer.get());

                byte[] itemByte = new byte[size];
                // If a length byte is larger than the bytes that remain, this get throws. The
                // catch then skips parseTlvMap, so no field is set.
                byteBuffer.get(itemByte, 0, itemByte.length);

                System.err.println("pos=" + byteBuffer.position() + "; itemByte" + "=" + ByteUtils.bytesToHexString(itemByte) + "; itemSize" + "=" + size);

                // When a type repeats, the later value overwrites the earlier one, so the last
                // entry wins.
                map.put(type, itemByte);
            } while (byteBuffer.position()+1 < bytes.length);

            parseTlvMap(map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void parseTlvMap(Map<Integer, byte[]> map) {
        if (map.size() == 0)
            return;

        // Types other than 0 to 3 are ignored.
        for (int type : map.keySet()) {
            if (type == 0) {
                // Battery is the first byte of the value, read as unsigned. An empty value throws
                // here, and the exception reaches the catch in parse.
                battery = toUnsignedInt(map.get(type)[0]);
            } else if (type == 1) {
                deviceType = ByteUtils.bytesToString(map.get(type));
            } else if (type == 2) {
                deviceId = ByteUtils.bytesToString(map.get(type));
            } else if (type == 3) {
                // Unlike types 1 and 2, this value is kept as a hex string rather than decoded as
                // text.
                manufactureData = ByteUtils.bytesToHexString(map.get(type));
            }
        }
    }
}
