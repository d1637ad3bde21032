/*
 * Parses one packet of a raw measurement stream. A header packet, marked by 0xFFFF in its first
 * two bytes, carries a sample count and a timestamp; any other packet is a run of 16-bit samples.
 * The constructor flag tells a header packet whether its time is the start time or the end time,
 * so a caller builds one object per packet. All reads are little-endian.
 */
package com.calrovia.plugin.ble.data.bpm;

import com.calrovia.plugin.ble.data.IDeviceData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class BPMRowData extends IDeviceData {
    /**
     * 测量开始时间
     */
    private String startTime;

    /**
     * 测量结束时间
     */
    private String endTime;

    /**
     * 测量rowdata索引
     */
    private int index;

    /**
     * 测量rowdata数量
     */
    private int count;

    /**
     * 测量值列表
     */
    private List<Integer> values;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public List<Integer> getValues() {
        return values;
    }

    public void setValues(List<Integer> values) {
        this.values = values;
    }

    private String formatValues() {
        if (values == null || values.size() == 0) {
            return "null";
        }

        StringBuffer sb = new StringBuffer();
        for (Integer val : values) {
            sb.append(val + ";");
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return "BPMRowData{" + ", startTime='" + startTime + '\'' + ", endTime='" + endTime + '\'' + ", index=" + index + ", count=" + count + ", values=" + formatValues() + '}';
    }

    public BPMRowData(byte[] srcData, boolean flag) {
        this.srcData = srcData;
        parsePacket(srcData, flag);
    }

    private void parsePacket(byte[] srcData, boolean flag) {
        // Null or empty input leaves every field unset. A one-byte packet throws on the header
        // read, and the catch below prints and swallows the exception.
        if (srcData == null || srcData.length == 0) {
            return;
        }

        try {
            ByteBuffer byteBuffer = ByteBuffer.wrap(srcData).order(ByteOrder.LITTLE_ENDIAN);
            // A header packet is 10 bytes: 2 marker bytes, 1 count byte and 7 time bytes. A
            // shorter one throws part way through and keeps whatever fields were already set.
            int header= toUnsignedInt(byteBuffer.getShort());
            if(header==0xFFFF) {
                count = toUnsignedInt(byteBuffer.get());

                byte[] bb = new byte[7];
                byteBuffer.get(bb, 0, bb.length);
                // When flag is true the time is stored as startTime, and when false as endTime;
                // the other field stays null.
                if (flag) {
                    startTime = formatTime(bb);
                } else {
                    endTime = formatTime(bb);
                }
            } else {
                values = parseRowData(srcData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The year is a 2-byte little-endian value, low byte first, followed by single bytes for
     * month, day, hour, minute and second. The result is zero-padded as yyyy-MM-dd HH:mm:ss.
     */
    private String formatTime(byte[] srcData) {
        if (srcData == null || srcData.length != 7) {
            return "null";
        }

        ByteBuffer byteBuffer = ByteBuffer.wrap(srcData).order(ByteOrder.LITTLE_ENDIAN);
        int year = toUnsignedInt(byteBuffer.getShort());
        int month = toUnsignedInt(byteBuffer.get());
        int day = toUnsignedInt(byteBuffer.get());
        int hour = toUnsignedInt(byteBuffer.get());
        int minute = toUnsignedInt(byteBuffer.get());
        int second = toUnsignedInt(byteBuffer.get());
        return String.format("%04d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, minute, second);
    }

    /**
     * Rereads the whole packet from offset 0, so its first two bytes become the first sample.
     * Values are signed 16-bit, so the bytes 0x00 0x80 give -32768. A 6-byte packet yields 3
     * samples, and a 5-byte packet yields 2 because the odd last byte is dropped.
     */
    private List<Integer> parseRowData(byte[] srcData) {
        List<Integer> rowData = new ArrayList<>();
        ByteBuffer byteBuffer = ByteBuffer.wrap(srcData).order(ByteOrder.LITTLE_ENDIAN);
        do {
            int val = byteBuffer.getShort();
            rowData.add(val);
        } while (byteBuffer.position() + 2 <= srcData.length);

        return rowData;
    }
}
