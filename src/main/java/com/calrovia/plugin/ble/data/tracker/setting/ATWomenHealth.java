/*
 * Holds the women's health settings (period length, cycle length, last start and end dates, on/off
 * switch) and converts them to and from device bytes. encodeCmdBytes writes a type byte, a length
 * byte and then the payload. The byte-array constructor reads only the payload, starting at the
 * period length without any header. isNewWatch, driven by the inherited model, decides whether the
 * trailing switch byte is written; on decode, that byte is read only when the data still holds it.
 */
package com.calrovia.plugin.ble.data.tracker.setting;

import com.calrovia.plugin.ble.data.IProductSetConfig;
import com.calrovia.plugin.ble.data.tracker.config.ATConfigItem;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Calendar;

/**
 * 女性健康
 */
public class ATWomenHealth extends ATConfigItem {

    /**
     * Written as one byte, so values above 255 wrap when encoded.
     */
    private int menstrualLen;
    private int menstrualCycle;
    /**
     * Seconds since the epoch, not milliseconds; zero or negative means no date and is encoded as
     * three zero bytes.
     */
    private long lastMenstrualDate;
    private long endMenstrualDate;
    private boolean enable;

    public int getMenstrualLen() {
        return menstrualLen;
    }

    public void setMenstrualLen(int menstrualLen) {
        this.menstrualLen = menstrualLen;
    }

    public int getMenstrualCycle() {
        return menstrualCycle;
    }

    public void setMenstrualCycle(int menstrualCycle) {
        this.menstrualCycle = menstrualCycle;
    }

    public long getLastMenstrualDate() {
        return lastMenstrualDate;
    }

    public void setLastMenstrualDate(long lastMenstrualDate) {
        this.lastMenstrualDate = lastMenstrualDate;
    }

    public long getEndMenstrualDate() {
        return endMenstrualDate;
    }

    public void setEndMenstrualDate(long endMenstrualDate) {
        this.endMenstrualDate = endMenstrualDate;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    @Override
    public String toString() {
        return "ATWomenHealth{"
                + ", menstrualLen=" + menstrualLen
                + ", menstrualCycle=" + menstrualCycle
                + ", lastMenstrualDate=" + lastMenstrualDate
                + ", endMenstrualDate=" + endMenstrualDate
                + ", enable=" + enable
                + '}';
    }

    @Override
    public byte[] encodeCmdBytes() {
        // Payload is two count bytes plus two three-byte dates, giving 8; new watches add the
        // switch byte, so the whole array is 10 or 11 bytes with the header.
        int dataLen = 8;
        if (isNewWatch()) {
            dataLen += 1;
        }

        // The two extra bytes hold the type and the payload length ahead of the payload.
        ByteBuffer buffer = ByteBuffer.allocate(dataLen + 2).order(ByteOrder.BIG_ENDIAN);
        buffer.put((byte) this.type);
        buffer.put((byte) dataLen);
        buffer.put((byte) this.menstrualLen);
        buffer.put((byte) this.menstrualCycle);
        Calendar calendar = Calendar.getInstance();
        // The date is split in the default time zone into year offset, 1-based month and day; for
        // example, 10 March 2023 becomes bytes 53, 3, 10.
        if (lastMenstrualDate > 0) {
            calendar.setTimeInMillis(1000L * this.lastMenstrualDate);
            buffer.put((byte) (calendar.get(Calendar.YEAR) - 1970));
            buffer.put((byte) (calendar.get(Calendar.MONTH) + 1));
            buffer.put((byte) calendar.get(Calendar.DATE));
        } else {
            buffer.put((byte) 0);
            buffer.put((byte) 0);
            buffer.put((byte) 0);
        }
        if (endMenstrualDate > 0) {
            calendar.setTimeInMillis(1000L * this.endMenstrualDate);
            buffer.put((byte) (calendar.get(Calendar.YEAR) - 1970));
            buffer.put((byte) (calendar.get(Calendar.MONTH) + 1));
            buffer.put((byte) calendar.get(Calendar.DATE));
        } else {
            buffer.put((byte) 0);
            buffer.put((byte) 0);
            buffer.put((byte) 0);
        }
        // This must match the extra byte counted in dataLen, or the buffer overflows or leaves a
        // byte unused.
        if (isNewWatch()) {
            buffer.put((byte) (this.enable ? 1 : 0));
        }

        byte[] dataBytes = buffer.array();
        // Trims the array to the bytes actually written; with matching sizes this equals the full
        // allocation.
        dataBytes = Arrays.copyOf(dataBytes, buffer.position());
        return dataBytes;
    }

    @Override
    public int getCmd() {
        return 0;
    }

    @Override
    public int countOfItem() {
        return 1;
    }

    public ATWomenHealth(int menstrualLen,
                         int menstrualCycle,
                         long lastMenstrualDate,
                         long endMenstrualDate) {
        this.menstrualLen = menstrualLen;
        this.menstrualCycle = menstrualCycle;
        this.lastMenstrualDate = lastMenstrualDate;
        this.endMenstrualDate = endMenstrualDate;
        this.type = 40;
    }

    public ATWomenHealth() {
        this.type = 40;
    }

    /**
     * Expects the payload only, with no type or length bytes; the field order mirrors
     * encodeCmdBytes.
     */
    public ATWomenHealth(byte[] data) {
        this.type = ATSettingTag.FemaleHealth.getValue();
        try {
            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
            this.menstrualLen = ByteUtils.toUnsignedInt(buffer.get());

            this.menstrualCycle = ByteUtils.toUnsignedInt(buffer.get());

            // The stored year is an offset from 1970 and the month is 1-based, so both are
            // converted back into Calendar's conventions.
            int startYear = 1970 + ByteUtils.toUnsignedInt(buffer.get());
            int startMonth = ByteUtils.toUnsignedInt(buffer.get()) - 1;
            int startDay = ByteUtils.toUnsignedInt(buffer.get());
            // Hour, minute and second are never set, so the decoded timestamps carry the current
            // time of day rather than midnight.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, startYear);
            calendar.set(Calendar.MONTH, startMonth);
            calendar.set(Calendar.DAY_OF_MONTH, startDay);
            // Dividing by 1000 converts back to the seconds unit used by the fields and by
            // encodeCmdBytes.
            this.lastMenstrualDate = calendar.getTime().getTime() / 1000;

            int endYear = 1970 + ByteUtils.toUnsignedInt(buffer.get());
            int endMonth = ByteUtils.toUnsignedInt(buffer.get()) - 1;
            int endDay = ByteUtils.toUnsignedInt(buffer.get());
            calendar.set(Calendar.YEAR, endYear);
            calendar.set(Calendar.MONTH, endMonth);
            calendar.set(Calendar.DAY_OF_MONTH, endDay);
            this.endMenstrualDate = calendar.getTime().getTime() / 1000;

            // The switch byte appears only in longer payloads; a plain 8-byte payload leaves
            // enable false.
            if (buffer.position() < data.length) {
                //女性健康开关
                this.enable = ByteUtils.toUnsignedInt(buffer.get()) == 1;
            }
        } catch (Exception e) {
            // A payload that is too short throws partway through; the exception is only printed,
            // and the fields not yet read keep their defaults.
            e.printStackTrace();
        }
    }

    /**
     * The check depends on the inherited model string; any model containing "460" counts as new.
     */
    private boolean isNewWatch() {
        boolean isNewBand = IProductSetConfig.isNewBand(model);
        return model != null
                && (model.contains("460") || isNewBand);
    }
}
