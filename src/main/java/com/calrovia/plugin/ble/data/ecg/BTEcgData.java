package com.calrovia.plugin.ble.data.ecg;

import com.calrovia.plugin.ble.data.IDeviceData;
import com.calrovia.plugin.ble.device.proto.ecg.EcgPacket;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * 心电监测
 */

public class BTEcgData extends IDeviceData {

    /** 是否过滤信号 */
    private static final boolean DCG_FILTER_ENABLE = true;
    /** 原始数据 */
    private byte[] srcData;

    /** 12导联数据 */
    private Map<BTEcgDataType, List<BTEcgItem>> items;

    /** 极板状态 */
    private List<BTElectrodeState> states;

    /** 电量 */
    private int battery;

    /** 触发事件 */
    private int keyEvent;

    /** 起搏信号 */
    private List<Object> pacingSignal;

    /** 数据包 */
    private EcgPacket ecgPacket;

    public EcgPacket getEcgPacket() {
        return ecgPacket;
    }

    public void setEcgPacket(EcgPacket ecgPacket) {
        this.ecgPacket = ecgPacket;
    }

    public List<Object> getPacingSignal() {
        return pacingSignal;
    }

    public void setPacingSignal(List<Object> pacingSignal) {
        this.pacingSignal = pacingSignal;
    }


    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public int getKeyEvent() {
        return keyEvent;
    }

    public void setKeyEvent(int keyEvent) {
        this.keyEvent = keyEvent;
    }

    public List<BTElectrodeState> getStates() {
        return states;
    }

    public void setStates(List<BTElectrodeState> states) {
        this.states = states;
    }

    public byte[] getSrcData() {
        return srcData;
    }

    public void setSrcData(byte[] srcData) {
        this.srcData = srcData;
    }

    public Map<BTEcgDataType, List<BTEcgItem>> getItems() {
        return items;
    }

    public void setItems(Map<BTEcgDataType, List<BTEcgItem>> items) {
        this.items = items;
    }


    @Override
    public String toString() {
        return "BTEcgData{" +
                ", srcData=" + Arrays.toString(srcData) +
                ", items=" + items +
                ", states=" + states +
                ", battery=" + battery +
                ", keyEvent=" + keyEvent +
                ", pacingSignal=" + pacingSignal +
                '}';
    }

    public BTEcgData(EcgPacket ecgPacket, byte[] srcData) {
        this.ecgPacket = ecgPacket;
        this.srcData = srcData;
        // This empty map is replaced by the result of the next line.
        this.items = new ConcurrentSkipListMap<>();

        // The result is null when srcData has fewer than 12 bytes, because no full frame of 8
        // values forms.
        this.items = formatEcgItem(parseEcgItem(srcData));
    }

    /**
     * 格式化一个完整心电数据包的全部值
     */
    private Map<BTEcgDataType, List<BTEcgItem>> formatEcgItem(List<BTEcgItem> items) {
        // Every lead type gets an entry, which may be an empty list; null or empty input returns
        // null instead of a map.
        if (items == null || items.size() == 0) {
            return null;
        }

        Map<BTEcgDataType, List<BTEcgItem>> typeList = new ConcurrentSkipListMap<>();
        BTEcgDataType[] types = BTEcgDataType.values();

        // 按导联类型分组
        for (BTEcgDataType type : types) {
            List<BTEcgItem> list = filterEcgItem(type, items);
            typeList.put(type, list);
        }

        return typeList;
    }


    /**
     * 根据导联类型获取一组导联数据
     */
    private List<BTEcgItem> filterEcgItem(BTEcgDataType type, List<BTEcgItem> items) {
        // Keeps the packet order of the matching items.
        List<BTEcgItem> list = new ArrayList<>();
        for (BTEcgItem item : items) {
            if (item.getType() == type) {
                list.add(item);
            }
        }

        return list;
    }

    /**
     * 转换原始数据成实际数据
     */
    private List<BTEcgItem> parseEcgItem(byte[] srcData) {
        List<BTEcgItem> items = new ArrayList<>();
        int index = 0;
        // Collects one frame of 8 decoded values; the index within the frame decides the lead.
        short[] ii = new short[8];
        int iiIndex = 0;

        short rd1, rd2;

        // 每3个字节含两个12位采样值
        for (int i = 0; i + 2 < srcData.length; i += 3) {
            byte[] values = new byte[3];
            values[0] = srcData[i];
            values[1] = srcData[i + 1];
            values[2] = srcData[i + 2];

            // For the first sample, the low nibble of byte 1 gives the high 4 bits and byte 0
            // gives the low 8 bits. Example: bytes 0x34, 0x12, 0xAB give 0x234 = 564, and 564 -
            // 2048 = -1484.
            rd1 = (short) (((ByteUtils.toUnsignedInt(values[1]) & 0x0F) << 8) | ByteUtils.toUnsignedInt(values[0]));
            ii[iiIndex] = (short) (rd1 - 2048);
            iiIndex++;

            // For the second sample, byte 2 gives the high 8 bits and the high nibble of byte 1
            // gives the low 4 bits. With the same bytes, 0xAB1 = 2737, and 2737 - 2048 = 689;
            // subtracting 2048 maps 0..4095 onto -2048..2047.
            int value = (((ByteUtils.toUnsignedInt(values[1]) & 0xF0) >> 4) | (ByteUtils.toUnsignedInt(values[2]) << 4));
            rd2 = (short) (value - 2048);
            ii[iiIndex] = rd2;
            iiIndex++;

            // Every 4 triplets complete a frame; a trailing partial frame and any 1 or 2 leftover
            // bytes are dropped.
            if (iiIndex == 8) {
                iiIndex = 0;
                short[] temp = ii;
                // filterData returns its argument, so each item here gets the same number for
                // srcValue and value.
                if (DCG_FILTER_ENABLE) {
                    temp = filterData(temp);
                }

                int n = 0;
                for (short value1 : temp) {
                    // The position n in the frame is the lead code, so 0 becomes I, 1 becomes II,
                    // and 2 to 7 become V1 to V6.
                    BTEcgItem item = new BTEcgItem(n, ii[n], value1);
                    items.add(item);

                    n++;
                }

                ii = new short[8];
            }
        }

        // Derived leads are appended after all measured items, four per frame.
        List<BTEcgItem> list = calculateOtherEcgData(items);
        if (list != null && list.size() > 0) {

            for (BTEcgItem item : list) {
                items.add(item);
            }
        }

        return items;
    }


    /**
     * 根据I和II导联数据计算其他导联数据
     */
    private List<BTEcgItem> calculateOtherEcgData(List<BTEcgItem> items) {
        if (items == null || items.size() == 0) {
            return null;
        }

        List<BTEcgItem> list = new ArrayList<>();
        for (int i = 0; i < items.size(); i += 2) {
            BTEcgItem itemI = items.get(i);
            BTEcgItem itemII = items.get(i + 1);

            if (itemI.getType() == BTEcgDataType.I && itemII.getType() == BTEcgDataType.II) {
                int value = 0;
                value = itemII.getSrcValue() - itemI.getSrcValue();
                int mappingValue = itemII.getValue() - itemI.getValue();
                BTEcgItem itemIII = new BTEcgItem(8, value, mappingValue);
                list.add(itemIII);

                value = -(itemI.getSrcValue() + itemII.getSrcValue()) / 2;
                mappingValue = -(itemI.getValue() + itemII.getValue()) / 2;
                BTEcgItem itemAvr = new BTEcgItem(9, value, mappingValue);
                list.add(itemAvr);

                value = (itemI.getSrcValue() - (itemII.getSrcValue() / 2));
                mappingValue = (itemI.getValue() - (itemII.getValue() / 2));
                BTEcgItem itemAvl = new BTEcgItem(10, value, mappingValue);
                list.add(itemAvl);

                value = (itemII.getSrcValue() - (itemI.getSrcValue() / 2));
                mappingValue = (itemII.getValue() - (itemI.getValue() / 2));
                BTEcgItem itemAvf = new BTEcgItem(11, value, mappingValue);
                list.add(itemAvf);
            }

        }

        return list;
    }


    /**
     * Applied to each 8-value frame when DCG_FILTER_ENABLE is set. Its result is read item by item
     * against ii[n], so it must return a non-null array with no more than 8 entries.
     */
    private short[] filterData(short[] srcData) {
        if (srcData == null || srcData.length == 0) {
            return null;
        }

        return srcData;
    }

    /**
     * Appends a comma after each value; for example, {1, -2} gives "1,-2,".
     */
    private String arrayToString(short[] s) {
        StringBuffer buffer = new StringBuffer();
        for (short n : s) {
            buffer.append(n + ",");
        }

        return buffer.toString();
    }
}
