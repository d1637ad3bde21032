/*
 * Decodes a device reply that carries one configuration item: a command byte, an item byte, then
 * bytes specific to that item. parseData reads the two header bytes, maps the item byte to an
 * ATConfigQueryCmd and copies the remaining bytes. It then picks the LSDeviceSyncSetting subclass
 * that decodes them and stores the result in item and setting for the getters. ATDataProfile
 * builds this class for packets whose first byte is 0x67.
 */
package com.calrovia.plugin.ble.data.tracker;

import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;
import com.calrovia.plugin.ble.data.tracker.config.ATExerciseInfo;
import com.calrovia.plugin.ble.data.tracker.setting.ATConfigItemSetting;
import com.calrovia.plugin.ble.data.tracker.setting.ATConfigQueryCmd;
import com.calrovia.plugin.ble.data.tracker.setting.ATEventClockSetting;
import com.calrovia.plugin.ble.data.tracker.setting.ATExerciseSetting;
import com.calrovia.plugin.ble.data.tracker.setting.ATFlashSetting;
import com.calrovia.plugin.ble.data.tracker.setting.ATMessageReminder;
import com.calrovia.plugin.ble.data.tracker.setting.ATSedentarySetting;
import com.calrovia.plugin.ble.data.tracker.setting.ATUserInfoSetting;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ATConfigItemData extends ATDeviceData {

    private ATConfigQueryCmd item;//配置项目

    /**
     * Stays null when parse returns early, throws before this point, or the item matches none of
     * the branches in parse.
     */
    private LSDeviceSyncSetting setting; //配置内容

    public ATConfigQueryCmd getItem() {
        return item;
    }

    public void setItem(ATConfigQueryCmd item) {
        this.item = item;
    }

    public LSDeviceSyncSetting getSetting() {
        return setting;
    }

    public void setSetting(LSDeviceSyncSetting setting) {
        this.setting = setting;
    }

    @Override
    public String toString() {
        return "ATConfigItemData{" +
                "item=" + item +
                ", setting=" + setting +
                '}';
    }

    public ATConfigItemData(byte[] data) {
        super(data);
    }

    @Override
    public void parse(byte[] data) {

        // Null or empty input leaves cmd, item and setting unchanged.
        if (data == null || data.length <= 0) return;

        try {
            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);

            // Each get() moves the position on by one, so after the two header reads the position
            // is 2.
            cmd = toUnsignedInt(buffer.get());
            item = ATConfigQueryCmd.getConfigQueryItem(toUnsignedInt(buffer.get()));

            // Holds every byte after the two header bytes, so a 6-byte packet gives 4. A one-byte
            // packet makes the second get() throw BufferUnderflowException, which the catch below
            // absorbs.
            byte[] settingData = new byte[data.length - buffer.position()];
            buffer.get(settingData, 0, settingData.length);

            // Items are compared with ==, and several of them share the generic
            // ATConfigItemSetting, which receives the item together with its bytes.
            if (item == ATConfigQueryCmd.Flash) {
                setting = new ATFlashSetting(settingData);
            } else if (item == ATConfigQueryCmd.UserInfo) {
                setting = new ATUserInfoSetting(settingData);
            } else if (item == ATConfigQueryCmd.SedentaryRemind) {
                setting = new ATSedentarySetting(settingData);
            } else if (item == ATConfigQueryCmd.IncomingCallRemind) {
                setting = new ATMessageReminder(settingData);
            } else if (item == ATConfigQueryCmd.VibrationIntensity) {
                setting = new ATConfigItemSetting(item, settingData);

            } else if (item == ATConfigQueryCmd.DisplayBrightness) {
                setting = new ATConfigItemSetting(item, settingData);

            } else if (item == ATConfigQueryCmd.AlarmClock || item == ATConfigQueryCmd.EventClock) {

                // Alarm and event clocks share one decoder, which is passed the item's numeric
                // value instead of the item itself.
                setting = new ATEventClockSetting(item.getValue(), settingData);

            } else if (item == ATConfigQueryCmd.Settings) {
                setting = new ATConfigItemSetting(item, settingData);
            } else if (item == ATConfigQueryCmd.SystemPairState) {
                setting = new ATConfigItemSetting(item, settingData);
            } else if (item == ATConfigQueryCmd.ExerciseInfo) {

                // ATExerciseInfo parses the bytes, and only its list of exercise items is kept in
                // the setting.
                ATExerciseInfo exerciseInfo = new ATExerciseInfo(settingData);

                setting = new ATExerciseSetting(exerciseInfo.getExerciseItems());
            } else if (item == ATConfigQueryCmd.ClockSwitch) {
                setting = new ATConfigItemSetting(item, settingData);
            } else if (item == ATConfigQueryCmd.WearingState) {
                setting = new ATConfigItemSetting(item, settingData);
            }


        } catch (Exception e) {
            // A decoding failure is printed and then swallowed. Fields assigned before the failure
            // keep their values, so cmd may be set while item or setting is not.
            e.printStackTrace();
        }
    }
}
