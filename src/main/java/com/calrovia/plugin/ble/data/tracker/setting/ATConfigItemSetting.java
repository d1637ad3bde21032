/*
 * Carries a list of config items in both directions. When sending, encodeCmdBytes writes the
 * command byte, an item count and then each item's own tag-length-value bytes. When parsing a
 * query reply, the constructor uses the queried item to decide the layout: a Settings reply is a
 * count byte followed by tag-length-value records, each turned into its class by toConfigItem,
 * while a few other queries produce a single item from the whole payload. Query items with no
 * branch leave the list empty.
 */
package com.calrovia.plugin.ble.data.tracker.setting;

import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;
import com.calrovia.plugin.ble.data.tracker.config.ATActiveHours;
import com.calrovia.plugin.ble.data.tracker.config.ATBloodOxygenMonitor;
import com.calrovia.plugin.ble.data.tracker.config.ATBrightness;
import com.calrovia.plugin.ble.data.tracker.config.ATBrightnessTime;
import com.calrovia.plugin.ble.data.tracker.config.ATClockSwitch;
import com.calrovia.plugin.ble.data.tracker.config.ATConfigItem;
import com.calrovia.plugin.ble.data.tracker.config.ATCustomHeartRate;
import com.calrovia.plugin.ble.data.tracker.config.ATDisturbMode;
import com.calrovia.plugin.ble.data.tracker.config.ATExerciseInfo;
import com.calrovia.plugin.ble.data.tracker.config.ATExerciseMinutes;
import com.calrovia.plugin.ble.data.tracker.config.ATHeartRateAlert;
import com.calrovia.plugin.ble.data.tracker.config.ATHeartRateDetection;
import com.calrovia.plugin.ble.data.tracker.config.ATHeartRateSwitch;
import com.calrovia.plugin.ble.data.tracker.config.ATLanguageInfo;
import com.calrovia.plugin.ble.data.tracker.config.ATMenuPage;
import com.calrovia.plugin.ble.data.tracker.config.ATMessageSwitches;
import com.calrovia.plugin.ble.data.tracker.config.ATPhonePosition;
import com.calrovia.plugin.ble.data.tracker.config.ATReminderSwitch;
import com.calrovia.plugin.ble.data.tracker.config.ATSleepPlan;
import com.calrovia.plugin.ble.data.tracker.config.ATSleepRemind;
import com.calrovia.plugin.ble.data.tracker.config.ATSystemPairMsg;
import com.calrovia.plugin.ble.data.tracker.config.ATTemperatureUnit;
import com.calrovia.plugin.ble.data.tracker.config.ATWalkStep;
import com.calrovia.plugin.ble.data.tracker.config.ATWatchFaceSummary;
import com.calrovia.plugin.ble.data.tracker.config.ATWearingState;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ATConfigItemSetting extends LSDeviceSyncSetting {

    private List<ATConfigItem> items;
    /**
     * This is the item the reply answered; it stays null for objects built from a list to send.
     */
    private ATConfigQueryCmd item;

    public List<ATConfigItem> getItems() {
        return items;
    }

    public void setItems(List<ATConfigItem> items) {
        this.items = items;
    }

    public ATConfigItemSetting(List<ATConfigItem> items){
        this.items = items;
    }

    /**
     * Parses the payload of a config reply (0x67) for the queried item. Settings holds a count
     * byte, then {tag, length, value} records; the other items hold one value.
     */
    public ATConfigItemSetting(ATConfigQueryCmd item, byte[] data) {
        this.item = item;
        this.items = new ArrayList<>();
        // Null or empty data leaves an empty list rather than null, so getItems is safe to
        // iterate.
        if (data == null || data.length <= 0) {
            return;
        }
        try {
            if (item == ATConfigQueryCmd.Settings) {
                ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
                // The count byte limits how many records are read; the loop also stops when fewer
                // than 2 bytes remain for a tag and length.
                int count = ByteUtils.toUnsignedInt(buffer.get());
                while (items.size() < count && buffer.remaining() >= 2) {
                    int tag = ByteUtils.toUnsignedInt(buffer.get());
                    // The length byte sets the value size; if fewer bytes remain, get throws, and
                    // the catch below keeps the records already added. For example, {0x02, 0x03,
                    // 0x01, 0x50, 0x01, 0x01, 0x00} yields a brightness of 0x50 and a temperature
                    // unit of 0.
                    byte[] value = new byte[ByteUtils.toUnsignedInt(buffer.get())];
                    buffer.get(value);
                    items.add(toConfigItem(tag, value));
                }
            } else if (item == ATConfigQueryCmd.ClockSwitch) {
                items.add(new ATClockSwitch(data));
            } else if (item == ATConfigQueryCmd.WearingState) {
                items.add(new ATWearingState(data));
            } else if (item == ATConfigQueryCmd.SystemPairState) {
                items.add(new ATSystemPairMsg(data));
            } else if (item == ATConfigQueryCmd.DisplayBrightness) {
                items.add(new ATBrightness(data));
            } else if (item == ATConfigQueryCmd.VibrationIntensity) {
                // Only the first byte is used, passed with the Vibration tag.
                items.add(new ATReminderSwitch(ATSettingTag.Vibration, ByteUtils.toUnsignedInt(data[0])));
            }
        } catch (Exception e) {
            // Any exception ends parsing and is only printed, so callers get a partial list and no
            // error.
            e.printStackTrace();
        }
    }

    /**
     * Maps each record tag to its decoder class and hands it only the value bytes, without the tag
     * or length.
     */
    private static ATConfigItem toConfigItem(int tag, byte[] value) {
        switch (tag) {
            case 0x03: return new ATBrightness(value);
            case 0x01: return new ATTemperatureUnit(value);
            case 0x14: return new ATDisturbMode(value);
            // These three tags share one byte layout, and the tag is passed in so the item encodes
            // back under the same tag.
            case 0x15: case 0x25: case 0x37: return new ATHeartRateAlert(tag, value);
            case 0x16: return new ATSedentaryItem(value);
            case 0x17: return new ATLanguageInfo(value);
            case 0x18: return new ATHeartRateSwitch(value);
            case 0x20: return new ATBloodOxygenMonitor(value);
            case 0x21: return new ATMessageSwitches(value);
            case 0x23: return new ATDrinkItem(value);
            case 0x28: return new ATWomenHealth(value);
            case 0x29: return new ATMenstrualRemind(value);
            case 0x2A: return new ATPregnancyRemind(value);
            case 0x2C: return new ATExerciseMinutes(value);
            case 0x2D: return new ATActiveHours(value);
            case 0x2E: return new ATWalkStep(value);
            case 0x2F: return new ATCustomHeartRate(value);
            // Both menu tags share one class, and the tag is passed so the two stay apart.
            case 0x30: case 0x31: return new ATMenuPage(value, tag);
            case 0x32: return new ATPhonePosition(value);
            case 0x33: return new ATWatchFaceSummary(value);
            case 0x35: return new ATSleepPlan(value);
            case 0x39: return new ATSleepRemind(value);
            case 0x3A: return new ATHeartRateDetection(value);
            case 0x3B: return new ATBrightnessTime(value);
            case 0x3D: return new ATExerciseInfo(tag, value);
            // Any tag not listed still yields an item, a generic switch that keeps the tag, so no
            // record is dropped.
            default: return new ATReminderSwitch(tag, value);
        }
    }

    public ATConfigQueryCmd getItem() {
        return item;
    }

    @Override
    public String toString() {
        return "ATConfigItemSetting{" +
                "item=" + item +
                ", items=" + items +
                '}';
    }

    @Override
    public byte[] encodeCmdBytes() {
        byte[] bytes = null;
        // A null or empty list makes the method return null rather than a frame with only a
        // header.
        if(this.items!=null && this.items.size()>0){

            // The first pass sizes the buffer, skipping items that encode to null or no bytes.
            int itemByteArgsCount = 0;
            for(ATConfigItem item: this.items){

                byte[]  itemBytes = item.encodeCmdBytes();
                if(itemBytes!=null && itemBytes.length>0){

                    itemByteArgsCount+= itemBytes.length;
                }
            }

            // The extra 2 bytes hold the command byte and the count; for example, two three-byte
            // items give an 8-byte frame of {0xFB, 0x02, item1..., item2...}.
            ByteBuffer buffer = ByteBuffer.allocate(itemByteArgsCount + 2).order(ByteOrder.BIG_ENDIAN);
            buffer.put((byte)getCmd());
            // The count is the list size cast to a byte, so 256 items would write 0.
            buffer.put((byte) this.items.size());
            for(ATConfigItem item: this.items){

                buffer.put(item.encodeCmdBytes());
            }
            // Only the written bytes are copied out.
            bytes = Arrays.copyOf(buffer.array(), buffer.position());
        }
        return bytes;
    }

    @Override
    public int getCmd() {
        // 251 is 0xFB and is also stored in the inherited cmd field as a side effect.
        cmd = 251;
        return cmd;
    }


}
