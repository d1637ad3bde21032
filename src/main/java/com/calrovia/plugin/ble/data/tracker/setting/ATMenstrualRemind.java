/*
 * Holds a period reminder setting: an enabled flag, how many days in advance to remind, and an
 * hh:mm time. It converts the setting to and from a short byte record. Encoding writes six bytes:
 * the type, a fixed 0x04 length byte, then enable, advance days, hour and minute. The byte-array
 * constructor reads back only the four payload bytes, starting at the enable flag.
 */
package com.calrovia.plugin.ble.data.tracker.setting;

import com.calrovia.plugin.ble.data.tracker.config.ATConfigItem;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class ATMenstrualRemind extends ATConfigItem {

    private boolean enable;
    private int advanceDays;
    private String time;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getAdvanceDays() {
        return advanceDays;
    }

    public void setAdvanceDays(int advanceDays) {
        this.advanceDays = advanceDays;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    @Override
    public String toString() {
        return "ATMenstrualRemind{" +
                "enable=" + enable +
                ", advanceDays=" + advanceDays +
                ", time='" + time + '\'' +
                '}';
    }

    public ATMenstrualRemind(){
        // The type set here is written as the first byte of the encoded item.
        this.type = 41;
    }

    @Override
    public int countOfItem() {
        return 1;
    }

    @Override
    public int getCmd() {
        return 0;
    }

    @Override
    public byte[] encodeCmdBytes() {
        // Six bytes go into a seven-byte buffer, and copying up to position() trims the unused
        // tail.
        ByteBuffer buffer=ByteBuffer.allocate(7).order(ByteOrder.BIG_ENDIAN);
        buffer.put((byte)this.type);
        // 0x04 counts the four bytes that follow: enable, advance days, hour and minute.
        buffer.put( (byte) 0x04);
        buffer.put( (byte) (enable?0x01:0x00));
        buffer.put((byte) this.advanceDays);

        buffer.put((byte) captureHour(this.time));

        buffer.put((byte) captureMinute(this.time));

        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    public ATMenstrualRemind(byte[] value){
        this.type = ATSettingTag.PeriodReminder.getValue();
        try {

            ByteBuffer byteBuffer = ByteBuffer.wrap(value).order(ByteOrder.BIG_ENDIAN);
            // Only a byte of exactly 1 counts as enabled.
            this.enable = ByteUtils.toUnsignedInt(byteBuffer.get())==1;

            int advanceDays = ByteUtils.toUnsignedInt(byteBuffer.get());
            this.advanceDays= advanceDays;

            int hour = ByteUtils.toUnsignedInt(byteBuffer.get());
            int minutes = ByteUtils.toUnsignedInt(byteBuffer.get());
            // Bytes 07 05 give "07:05". With fewer than four input bytes, get() throws and the
            // exception is printed; fields read before that keep their values and time stays null.
            time = String.format("%02d:%02d",hour,minutes);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
