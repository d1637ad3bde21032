/*
 * Converts between the plugin's generic tracker settings and the byte frames of the Cavo protocol,
 * in both directions. Outgoing frames share one shape: a command byte, a big-endian two-byte
 * payload length, then the payload. They are wrapped in an ATCavoSetting together with either the
 * Setting or the Exercise control command value. initConfigQuery, createSetting, toSetting,
 * toReminderSetting and toAlarmSetting build frames, while parseConfig and the parse methods turn
 * response payloads back into config items. Several encoders and parsers mirror each other's bit
 * layouts, so a change on one side must be matched on the other.
 */
package com.calrovia.plugin.ble.data.tracker.m6;

import com.calrovia.plugin.ble.data.tracker.ATConfigItemData;
import com.calrovia.plugin.ble.data.tracker.ATControlCmd;
import com.calrovia.plugin.ble.data.tracker.ATControlData;
import com.calrovia.plugin.ble.data.tracker.ATDataProfile;
import com.calrovia.plugin.ble.data.tracker.ATDialStyleData;
import com.calrovia.plugin.ble.data.tracker.config.ATBloodOxygenMonitor;
import com.calrovia.plugin.ble.data.tracker.config.ATBrightness;
import com.calrovia.plugin.ble.data.tracker.config.ATBrightnessTime;
import com.calrovia.plugin.ble.data.tracker.config.ATConfigItem;
import com.calrovia.plugin.ble.data.tracker.config.ATDisturbMode;
import com.calrovia.plugin.ble.data.tracker.config.ATHeartRateAlert;
import com.calrovia.plugin.ble.data.tracker.config.ATHeartRateDetection;
import com.calrovia.plugin.ble.data.tracker.config.ATManuallyConfig;
import com.calrovia.plugin.ble.data.tracker.config.ATMessageItem;
import com.calrovia.plugin.ble.data.tracker.config.ATMessageSwitches;
import com.calrovia.plugin.ble.data.tracker.config.ATReminderSwitch;
import com.calrovia.plugin.ble.data.tracker.config.ATTemperatureUnit;
import com.calrovia.plugin.ble.data.tracker.setting.ATConfigQueryCmd;
import com.calrovia.plugin.ble.data.tracker.setting.ATDisturbItem;
import com.calrovia.plugin.ble.data.tracker.setting.ATEventClockItem;
import com.calrovia.plugin.ble.data.tracker.setting.ATEventClockSetting;
import com.calrovia.plugin.ble.data.tracker.setting.ATEventClockState;
import com.calrovia.plugin.ble.data.tracker.setting.ATEventReminderType;
import com.calrovia.plugin.ble.data.tracker.setting.ATMessageRemindType;
import com.calrovia.plugin.ble.data.tracker.setting.ATReminderItem;
import com.calrovia.plugin.ble.data.tracker.setting.ATSedentaryItem;
import com.calrovia.plugin.ble.data.tracker.setting.ATSettingTag;
import com.calrovia.plugin.ble.data.tracker.setting.ATWeekDay;
import com.calrovia.plugin.ble.device.proto.A5.parser.CommandEncoder;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds only static helpers and no fields, so no call depends on an earlier one.
 */
public class ATCavoSettingProfile {


    /**
     * Builds the query frames to send for one query category, each from createSetting with an
     * empty payload. Settings yields six queries. AlarmClock and EventClock share the single
     * alarm-clock query. SedentaryRemind asks for quiet mode before the sedentary reminder. Any
     * other value, null included, falls through to the message-switch query alone. The list keeps
     * the order in which frames are added.
     */
    public static List<byte[]> initConfigQuery(ATConfigQueryCmd queryCmd) {
        List<byte[]> commands = new ArrayList<>();
        if (queryCmd == ATConfigQueryCmd.Settings) {
            commands.add(createSetting(ATCavoConfigCmd.GetQuietMode)
                    .encodeCmdBytes()
            );
            commands.add(createSetting(ATCavoConfigCmd.GetMessageSwitch)
                    .encodeCmdBytes()
            );
            commands.add(createSetting(ATCavoConfigCmd.GetSedentaryReminder)
                    .encodeCmdBytes()
            );
            commands.add(createSetting(ATCavoConfigCmd.GetHeartRateWarnging)
                    .encodeCmdBytes()
            );
            commands.add(createSetting(ATCavoConfigCmd.GetHeartRrateSwitch)
                    .encodeCmdBytes()
            );
            commands.add(createSetting(ATCavoConfigCmd.GetContinuousSpo2)
                    .encodeCmdBytes()
            );
        } else if (queryCmd == ATConfigQueryCmd.AlarmClock || queryCmd == ATConfigQueryCmd.EventClock) {
            commands.add(createSetting(ATCavoConfigCmd.GetAlarmClocks)
                    .encodeCmdBytes()
            );
        } else if (queryCmd == ATConfigQueryCmd.SedentaryRemind) {
            commands.add(createSetting(ATCavoConfigCmd.GetQuietMode)
                    .encodeCmdBytes()
            );
            commands.add(createSetting(ATCavoConfigCmd.GetSedentaryReminder)
                    .encodeCmdBytes()
            );
        } else {
            commands.add(createSetting(ATCavoConfigCmd.GetMessageSwitch)
                    .encodeCmdBytes()
            );
        }
        return commands;
    }

    /**
     * Encodes one generic setting into a frame. Only items.get(0) is used, so an empty list throws
     * IndexOutOfBoundsException and further items are ignored. The branch is chosen by comparing
     * the item's type with ATSettingTag values, and the item is then cast to the class that branch
     * expects, so a mismatched type and class throws ClassCastException. A type no branch handles
     * returns null. Each branch writes into a 20-byte scratch buffer and copies out only the bytes
     * written.
     */
    public static ATCavoSetting toSetting(List<ATConfigItem> items) {

        ATConfigItem configItem = items.get(0);
        if (ATSettingTag.BloodOxygen.getValue() == configItem.getType()) {
            ATBloodOxygenMonitor setting = (ATBloodOxygenMonitor) configItem;
            // Here the frame is command 51, length 2, the enable flag as 0 or 1, then a fixed 10,
            // so an enabled monitor encodes as 33 00 02 01 0A under the Exercise control command.
            ByteBuffer buffer = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
            buffer.put((byte) 51);
            buffer.putShort((short) 2);
            buffer.put((byte) (setting.isEnable() ? 1 : 0));
            buffer.put((byte) 10);
            byte[] cmdBytes = Arrays.copyOf(buffer.array(), buffer.position());
            return new ATCavoSetting(ATCavoControlCmd.Exercise.getValue(), cmdBytes);

        } else if (ATSettingTag.HeartRateEnable.getValue() == configItem.getType() || ATSettingTag.HeartRateWarning.getValue() == configItem.getType()) {

            // Both the heart-rate enable tag and the heart-rate warning tag produce the same frame
            // from isEnableAll alone: command 14, length 2, the flag, then a fixed 1.
            ATHeartRateAlert setting = (ATHeartRateAlert) configItem;
            ByteBuffer buffer = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
            buffer.put((byte) 14);
            buffer.putShort((short) 2);
            buffer.put((byte) (setting.isEnableAll() ? 1 : 0));
            buffer.put((byte) 1);
            byte[] cmdBytes = Arrays.copyOf(buffer.array(), buffer.position());
            return new ATCavoSetting(ATCavoControlCmd.Exercise.getValue(), cmdBytes);

        } else if (ATSettingTag.SportHrWarning.getValue() == configItem.getType()) {

            // Sends isEnableMaxAlert and the maximum rate; the (byte) cast keeps only the low 8
            // bits, so a rate of 300 goes out as 44.
            ATHeartRateAlert setting = (ATHeartRateAlert) configItem;
            ByteBuffer buffer = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
            buffer.put((byte) 117);
            buffer.putShort((short) 2);
            buffer.put((byte) (setting.isEnableMaxAlert() ? 1 : 0));
            buffer.put((byte) setting.getMaxHeartRate());
            byte[] cmdBytes = Arrays.copyOf(buffer.array(), buffer.position());
            return new ATCavoSetting(ATCavoControlCmd.Setting.getValue(), cmdBytes);

        } else if (ATSettingTag.NoDisturb.getValue() == configItem.getType()) {

            ATDisturbMode setting = (ATDisturbMode) configItem;

            // Do-not-disturb encoding is left entirely to ATDisturbItem.formatNoDisturbSetting,
            // whose result is returned as is.
            return new ATDisturbItem(setting.isStatus(), setting.getStartTime(), setting.getEndTime())
                    .formatNoDisturbSetting();

        } else if (ATSettingTag.Brightness.getValue() == configItem.getType()) {

            ATBrightness setting = (ATBrightness) configItem;
            ByteBuffer buffer = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
            // Brightness and brightness-time frames carry a single payload byte, so the declared
            // length is 1 and larger values lose all but their low 8 bits.
            buffer.put((byte) ATCavoConfigCmd.SetBrightness.getValue());
            buffer.putShort((short) 1);
            buffer.put((byte) setting.getValue());
            byte[] cmdBytes = Arrays.copyOf(buffer.array(), buffer.position());
            return new ATCavoSetting(ATCavoControlCmd.Setting.getValue(), cmdBytes);

        } else if (ATSettingTag.BrightnessTime.getValue() == configItem.getType()) {

            ATBrightnessTime setting = (ATBrightnessTime) configItem;
            ByteBuffer buffer = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
            buffer.put((byte) ATCavoConfigCmd.SetBrightnessTime.getValue());
            buffer.putShort((short) 1);
            buffer.put((byte) setting.getTime());
            byte[] cmdBytes = Arrays.copyOf(buffer.array(), buffer.position());
            return new ATCavoSetting(ATCavoControlCmd.Setting.getValue(), cmdBytes);

        } else if (ATSettingTag.Temperature.getValue() == configItem.getType()) {

            ATTemperatureUnit setting = (ATTemperatureUnit) configItem;
            ByteBuffer buffer = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
            buffer.put((byte) ATCavoConfigCmd.SetTemperatureUnit.getValue());
            buffer.putShort((short) 4);
            // The 4-byte payload puts the unit above two low bits that are always set: unit 1
            // gives (1 << 2) | 3 = 7, written as 00 00 00 07 after length 00 04.
            buffer.putInt((setting.getUnit() << 2) | 3);
            byte[] cmdBytes = Arrays.copyOf(buffer.array(), buffer.position());
            return new ATCavoSetting(ATCavoControlCmd.Exercise.getValue(), cmdBytes);

        } else if (ATSettingTag.ManuallyTurnOnBloodOxygen.getValue() == configItem.getType()) {

            ATManuallyConfig setting = (ATManuallyConfig) configItem;

            ByteBuffer buffer = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
            // Sends command 45 with a one-byte 0/1 enable flag under the Exercise control command.
            buffer.put((byte) 45);
            buffer.putShort((short) 1);
            buffer.put((byte) (setting.isEnable() ? 1 : 0));
            byte[] cmdBytes = Arrays.copyOf(buffer.array(), buffer.position());
            return new ATCavoSetting(ATCavoControlCmd.Exercise.getValue(), cmdBytes);
        }
        return null;

    }

    /**
     * Encodes a reminder from items.get(0) only, so an empty list throws
     * IndexOutOfBoundsException; remind types other than Sedentary and NoDisturb return null.
     */
    public static ATCavoSetting toReminderSetting(ATEventReminderType remindType, boolean isBatch, List<ATReminderItem> items) {
        if (ATEventReminderType.Sedentary == remindType) {
            ATReminderItem item = items.get(0);
            int cycle = item.getRemindCycle();
            ByteBuffer buffer = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
            // The payload is a zero byte, the enable flag, the cycle as two bytes, the cycle again
            // as one byte, start hour, end hour and the encoded repeat days, the order
            // parseSedentary reads. Only hours are sent: captureHour("09:45") gives 9 and the
            // minutes are dropped.
            buffer.put((byte) 33);
            buffer.putShort((short) 8);
            buffer.put((byte) 0);
            buffer.put((byte) (item.isEnable() ? 1 : 0));
            buffer.putShort((short) cycle);
            buffer.put((byte) item.getRemindCycle());
            buffer.put((byte) captureHour(item.getStartTime()));
            buffer.put((byte) captureHour(item.getEndTime()));
            buffer.put(CommandEncoder.encodeRepeatDay(item.getRepeatDay()));
            byte[] cmdBytes = Arrays.copyOf(buffer.array(), buffer.position());
            return new ATCavoSetting(ATCavoControlCmd.Setting.getValue(), cmdBytes);

        } else if (ATEventReminderType.NoDisturb == remindType) {
            ATReminderItem item = items.get(0);
            boolean isOpen = item.getDisturb().isEnable();
            int startHour = captureHour(item.getDisturb().getStartTime());
            int startMinutes = captureMinute(item.getDisturb().getStartTime());
            int endHour = captureHour(item.getDisturb().getEndTime());
            int endMinutes = captureMinute(item.getDisturb().getEndTime());

            // The three bytes form a bit stream that parseNoDistrubSetting unpacks. Byte one holds
            // the switch at bit 6, start hour in bits 5..1 and the top bit of start minutes in bit
            // 0. Byte two holds the low five bits of start minutes and the top three bits of end
            // hour. Byte three holds the low two bits of end hour and the end minutes. The byte
            // casts below discard what the shifts push past bit 7.
            int result1 = 0 | ((isOpen ? 1 : 0) << 6) | ((startHour & 0b11111) << 1) |
                    (startMinutes & 0b111111) >> 5;
            int result2 = 0 | ((startMinutes & 0b111111) << 3) | ((endHour & 0b11111) >> 2);
            int result3 = 0 | ((endHour & 0b11111) << 6) | (endMinutes & 0b111111);

            ByteBuffer buffer = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
            buffer.put((byte) 71);
            buffer.putShort((short) 3);
            // For an enabled 22:30 to 07:15 window, result1 = 64 | 44 | 0 = 108 (0x6C) and result2
            // = 240 | 1 = 241 (0xF1). result3 = 448 | 15 = 463, which the cast cuts to 0xCF. The
            // parser recovers 22, 30, 7 and 15.
            buffer.put((byte) result1);
            buffer.put((byte) result2);
            buffer.put((byte) result3);
            byte[] cmdBytes = Arrays.copyOf(buffer.array(), buffer.position());
            return new ATCavoSetting(ATCavoControlCmd.Setting.getValue(), cmdBytes);
        }
        return null;
    }

    /**
     * Returns the number before the last colon, so "08:30" gives 8. Null or a string without a
     * colon gives 0. Non-numeric text, such as "1:2" from "1:2:3", throws NumberFormatException.
     */
    public static int captureHour(String time) {
        if (time == null || time.lastIndexOf(":") == -1) return 0;
        return Integer.parseInt(time.substring(0, time.lastIndexOf(":")));
    }

    /**
     * Returns the number after the last colon, so "08:30" gives 30, with the same 0 fallback and
     * the same NumberFormatException on non-numeric text.
     */
    public static int captureMinute(String time) {
        if (time == null || time.lastIndexOf(":") == -1) return 0;
        return Integer.parseInt(time.substring(time.lastIndexOf(":") + 1, time.length()));
    }

    /**
     * Builds a query frame of three bytes: the command byte and a zero length. The heart-rate
     * switch and continuous SpO2 queries go under the Exercise control command, and the default
     * path sends the rest under Setting.
     */
    public static ATCavoSetting createSetting(ATCavoConfigCmd settingCmd) {
        ByteBuffer buffer = ByteBuffer.allocate(3).order(ByteOrder.BIG_ENDIAN);
        buffer.put((byte) settingCmd.getValue());
        buffer.putShort((short) 0);
        byte[] cmdBytes = buffer.array();

        if (ATCavoConfigCmd.GetHeartRrateSwitch == settingCmd || ATCavoConfigCmd.GetContinuousSpo2 == settingCmd) {
            return new ATCavoSetting(ATCavoControlCmd.Exercise.getValue(), cmdBytes);

        } else if (ATCavoConfigCmd.GetExerciseHeartRrateSwitch == settingCmd) {
            // The exercise heart-rate switch query carries a payload of length 1 holding a single
            // 1, giving a 4-byte frame under Exercise.
            buffer = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN);
            buffer.put((byte) settingCmd.getValue());
            buffer.putShort((short) 1);
            buffer.put((byte) 1);
            cmdBytes = buffer.array();
            return new ATCavoSetting(ATCavoControlCmd.Exercise.getValue(), cmdBytes);
        }
        return new ATCavoSetting(ATCavoControlCmd.Setting.getValue(), cmdBytes);
    }


    /**
     * Reads a sedentary payload of at least eight bytes, laid out as toReminderSetting writes it;
     * a shorter array throws BufferUnderflowException. The leading byte and both cycle fields are
     * read only to advance the position. Minutes are always 0, and the result always carries index
     * 1 and a sedentary time of 60 whatever the device sent.
     */
    public static ATSedentaryItem parseSedentary(byte[] protoBytes) {
        ByteBuffer buffer = ByteBuffer.wrap(protoBytes).order(ByteOrder.BIG_ENDIAN);
        buffer.get();
        ATSedentaryItem setting = new ATSedentaryItem();
        setting.setEnable(ByteUtils.unsigned(buffer.get()) == 1);
        ByteUtils.unsigned(buffer.getShort());
        ByteUtils.unsigned(buffer.get());

        int startHour = ByteUtils.unsigned(buffer.get());
        int startMinute = 0;

        int endHour = ByteUtils.unsigned(buffer.get());
        int endMinute = 0;
        int weekDay = ByteUtils.unsigned(buffer.get());

        //默认值
        if (!setting.isEnable() && startHour == 0 && startMinute == 0 && endHour == 0 && endMinute == 0) {
            // A reminder that is off with both hours zero is reported as 08:00 to 20:00 rather
            // than 00:00 to 00:00.
            startHour = 8;
            startMinute = 0;
            endHour = 20;
            endMinute = 00;
        }

        setting.setIndex(1);
        setting.setSedentaryTime(60);
        setting.setStartTime(formatTime(startHour, startMinute));
        setting.setEndTime(formatTime(endHour, endMinute));
        setting.setRepeatDay(ATWeekDay.toWeekDay(weekDay));

        return setting;
    }


    /**
     * Unpacks the three-byte layout written by toReminderSetting, so a shorter array throws
     * ArrayIndexOutOfBoundsException. Shifts work on sign-extended bytes, but every field is
     * masked afterwards, so bytes 6C F1 CF still decode to on, 22:30 and 07:15.
     */
    public static ATConfigItem parseNoDistrubSetting(byte[] protoBytes) {
        byte temp1 = protoBytes[0];
        byte temp2 = protoBytes[1];
        byte temp3 = protoBytes[2];

        boolean isSwitchOn = ((temp1 >> 6) & 0x01) == 1;
        int startHour = (temp1 >> 1) & 0b11111;
        int startMinutes = ((temp1 & 0x01) << 5) | ((temp2 >> 3) & 0b11111);
        int endHour = ((temp2 & 0b111) << 2) | ((temp3 >> 6) & 0b11);
        int endMinutes = temp3 & 0b111111;

        // An off switch with an all-zero window is reported as 12:00 to 14:00.
        if (!isSwitchOn && startHour == 0 && startMinutes == 0 && endHour == 0 && endMinutes == 0) {
            startHour = 12;
            startMinutes = 0;
            endHour = 14;
            endMinutes = 0;
        }

        ATDisturbMode item = new ATDisturbMode();
        item.setStatus(isSwitchOn);
        item.setStartTime(formatTime(startHour, startMinutes));
        item.setEndTime(formatTime(endHour, endMinutes));
        return item;
    }


    /**
     * Reads the first four bytes as one big-endian int; fewer than four bytes throws
     * BufferUnderflowException. The constant value yields only an enabled All item, and zero
     * yields only a disabled All item. Any other value is expanded bit by bit by
     * parseMessageStateSummary, and an enabled All item is appended after the per-app items.
     */
    public static ATMessageSwitches parseMessageSwitch(byte[] protoBytes) {
        List<ATMessageItem> messageItems = new ArrayList<>();
        int switchState = ByteBuffer.wrap(protoBytes).order(ByteOrder.BIG_ENDIAN).getInt();
        if (switchState == -2143289345) {
            messageItems.add(new ATMessageItem(true, ATMessageRemindType.All));
        } else if (switchState == 0) {
            messageItems.add(new ATMessageItem(false, ATMessageRemindType.All));
        } else {
            messageItems = parseMessageStateSummary(protoBytes);
            messageItems.add(new ATMessageItem(true, ATMessageRemindType.All));
        }
        ATMessageSwitches items = new ATMessageSwitches(null);
        items.setItems(messageItems);
        return items;
    }

    /**
     * Reads the active dial as a zero-based byte and the dial count from the next byte. It reports
     * dials numbered 1..total with a one-based active index, so bytes 02 05 give styles 1 to 5 and
     * index 3.
     */
    public static ATDialStyleData parseWatchFace(byte[] protoBytes) {
        ATDialStyleData data = new ATDialStyleData(null);
        ByteBuffer buffer = ByteBuffer.wrap(protoBytes).order(ByteOrder.BIG_ENDIAN);
        int activeIndex = ByteUtils.unsigned(buffer.get());
        int total = ByteUtils.unsigned(buffer.get());
        List<Integer> dialStyles = new ArrayList<>();
        for (int i = 0; i < total; i++) {
            dialStyles.add(i + 1);
        }
        int index = activeIndex + 1;
        data.setLen(total);
        data.setDialStyles(dialStyles);
        data.setIndex(index);
        return data;
    }

    /**
     * A first byte of 1 enables the warning, and the second byte, read unsigned, is the maximum
     * rate (0xB4 is 180). The same flag is stored as both enable-all and enable-max-alert.
     */
    public static ATConfigItem parseHeartRateWarning(byte[] protoBytes) {
        ByteBuffer buffer = ByteBuffer.wrap(protoBytes).order(ByteOrder.BIG_ENDIAN);
        boolean isEnable = ByteUtils.unsigned(buffer.get()) == 1;
        int value = ByteUtils.unsigned(buffer.get());

        ATHeartRateAlert heartRateWarn = new ATHeartRateAlert(ATSettingTag.HeartRateWarning.getValue(), null);
        heartRateWarn.setEnableAll(isEnable);
        heartRateWarn.setMaxHeartRate(value);

        heartRateWarn.setEnableMaxAlert(isEnable);
        return heartRateWarn;
    }

    /**
     * Only the first byte is read from the payload, unsigned, and passed to the
     * ATHeartRateDetection constructor.
     */
    public static ATConfigItem parseExerciseHeartRateSwitch(byte[] protoBytes) {
        ByteBuffer buffer = ByteBuffer.wrap(protoBytes).order(ByteOrder.BIG_ENDIAN);
        int heartInterval = ByteUtils.unsigned(buffer.get());
        // fixed boundaries of the five heart rate levels
        int z1 = 96;
        int z2 = 115;
        int z3 = 134;
        int z4 = 153;
        int z5 = 174;
        ATHeartRateDetection heartRateConfig = new ATHeartRateDetection(heartInterval);
        heartRateConfig.setLevel0(z1);
        heartRateConfig.setLevel1(z2);
        heartRateConfig.setLevel2(z3);
        heartRateConfig.setLevel3(z4);
        heartRateConfig.setLevel4(z5);
        return heartRateConfig;
    }

    /**
     * A first byte of 1 means enabled. A second byte is read and discarded, so a one-byte payload
     * throws BufferUnderflowException.
     */
    public static ATConfigItem parseHeartRateSwitch(byte[] protoBytes) {
        ByteBuffer buffer = ByteBuffer.wrap(protoBytes).order(ByteOrder.BIG_ENDIAN);
        boolean isEnable = ByteUtils.unsigned(buffer.get()) == 1;
        ByteUtils.unsigned(buffer.get());

        return new ATReminderSwitch(ATSettingTag.HeartRateEnable, isEnable);
    }

    /**
     * A first byte of 1 sets enable, and the second byte is stored unsigned as the mode.
     */
    public static ATConfigItem parseSpo2State(byte[] protoBytes) {
        ATBloodOxygenMonitor setting = new ATBloodOxygenMonitor(null);
        ByteBuffer buffer = ByteBuffer.wrap(protoBytes).order(ByteOrder.BIG_ENDIAN);
        boolean isEnable = ByteUtils.unsigned(buffer.get()) == 1;
        int mode = ByteUtils.unsigned(buffer.get());
        setting.setEnable(isEnable);
        setting.setMode(mode);
        return setting;
    }

    /**
     * Wraps the control command in an ATControlData without any payload.
     */
    public static ATControlData createControl(ATControlCmd controlCmd) {

        ATControlData controlData = new ATControlData(null);
        controlData.setControlCmd(controlCmd);

        return controlData;
    }

    /**
     * Leaves all decoding of the summary bytes to the ATCavoSwitchSummary constructor.
     */
    public static ATCavoSwitchSummary parseSwitchSummary(byte[] protoBytes) {
        return new ATCavoSwitchSummary(protoBytes);
    }

    /**
     * Zero-pads both fields to two digits, so (8, 0) gives "08:00".
     */
    private static String formatTime(int hour, int minute) {
        return String.format("%02d:%02d", hour, minute);
    }

    /**
     * Only 1 counts as on; 0, -1 or any other value gives a disabled item.
     */
    private static ATMessageItem formatMessageRemind(int number, ATMessageRemindType remindType) {
        return new ATMessageItem(number == 1, remindType);
    }

    /**
     * Expands the four-byte switch word into 20 per-app items in a fixed order: byte 3 bits 0..7,
     * byte 2 bits 0..6, byte 1 bits 2..5, then byte 0 bit 7 for Other. Bits outside these are not
     * read. Shifts act on sign-extended bytes, but the 0x01 mask keeps only the wanted bit, so
     * 0x80 in byte 3 still gives Messenger enabled. At least four bytes are required.
     */
    private static List<ATMessageItem> parseMessageStateSummary(byte[] protoBytes) {

        List<ATMessageItem> messageDists = new ArrayList<>();
        int temp = protoBytes[3] & 0x01;
        messageDists.add(formatMessageRemind(temp, ATMessageRemindType.IncomingCall));//来电

        temp = (temp = protoBytes[3] >> 1) & 0x01;
        messageDists.add(formatMessageRemind(temp, ATMessageRemindType.QQ));//qq

        temp = (temp = protoBytes[3] >> 2) & 0x01;
        messageDists.add(formatMessageRemind(temp, ATMessageRemindType.Wechat));//微信

        temp = (temp = protoBytes[3] >> 3) & 0x01;
        messageDists.add(formatMessageRemind(temp, ATMessageRemindType.Sms));//短信

        temp = (temp = protoBytes[3] >> 4) & 0x01;
        messageDists.add(formatMessageRemind(temp, ATMessageRemindType.Line));//Line

        temp = (temp = protoBytes[3] >> 5) & 0x01;
        messageDists.add(formatMessageRemind(temp, ATMessageRemindType.Twitter));//Twitter

        temp = (temp = protoBytes[3] >> 6) & 0x01;
        messageDists.add(formatMessageRemind(temp, ATMessageRemindType.FaceBook));//facebook

        temp = (temp = protoBytes[3] >> 7) & 0x01;
        messageDists.add(formatMessageRemind(temp, ATMessageRemindType.Messenger));//Messenger


        //third byte
        temp = protoBytes[2] & 0x01;
        messageDists.add(formatMessageRemind(temp, ATMessageRemindType.WhatsApp));//WhatsApp

        temp = (temp = protoBytes[2] >> 1) & 0x01;
        messageDists.add(formatMessageRemind(temp, ATMessageRemindType.LinkedIn));//LinkedIn

        temp = (temp = protoBytes[2] >> 2) & 0x01;
        messageDists.add(formatMessageRemind(temp, ATMessageRemindType.Instagram));//Instagram

        temp = (temp = protoBytes[2] >> 3) & 0x01;
        messageDists.add(formatMessageRemind(temp, ATMessageRemindType.Skype));//Skype

        temp = (temp = protoBytes[2] >> 4) & 0x01;
        messageDists.add(formatMessageRemind(temp, ATMessageRemindType.Viber));//Viber

        temp = (temp = protoBytes[2] >> 5) & 0x01;
        messageDists.add(formatMessageRemind(temp, ATMessageRemindType.Kakao));//Kakao

        temp = (temp = protoBytes[2] >> 6) & 0x01;
        messageDists.add(formatMessageRemind(temp, ATMessageRemindType.VK));//VK

        //second byte
        temp = (temp = protoBytes[1] >> 2) & 0x01;
        messageDists.add(formatMessageRemind(temp, ATMessageRemindType.Tiktok));//TikTok

        temp = (temp = protoBytes[1] >> 3) & 0x01;
        messageDists.add(formatMessageRemind(temp, ATMessageRemindType.Gmail));//Gmail

        temp = (temp = protoBytes[1] >> 4) & 0x01;
        messageDists.add(formatMessageRemind(temp, ATMessageRemindType.Dingding));//钉钉

        temp = (temp = protoBytes[1] >> 5) & 0x01;
        messageDists.add(formatMessageRemind(temp, ATMessageRemindType.WorkWechat));

        //first byte
        temp = (temp = protoBytes[0] >> 7) & 0x01;
        messageDists.add(formatMessageRemind(temp, ATMessageRemindType.Other));

        return messageDists;
    }


    /**
     * Encodes up to eight alarm clocks into one SetAlarmClock frame; null or empty input returns
     * null, and clocks past the eighth are dropped. The buffer is sized 5 × count, so an item
     * returning more than five bytes throws BufferOverflowException. Three clocks give 15 value
     * bytes and an 18-byte frame of command, length 00 0F and values. Unlike the other encoders,
     * this returns raw bytes rather than an ATCavoSetting.
     */
    public static byte[] toAlarmSetting(List<ATEventClockItem> alaratList) {
        if (alaratList == null || alaratList.size() == 0) {
            return null;
        }
        int count = alaratList.size() > 8 ? 8 : alaratList.size();
        ByteBuffer buffer = ByteBuffer.allocate(5 * count).order(ByteOrder.BIG_ENDIAN);
        // only the first 8 clocks fit into the buffer
        for (ATEventClockItem item : alaratList.subList(0, count)) {
            byte[] itemBytes = item.toCavoProtoBytes();
            buffer.put(itemBytes);
        }

        // Copying only up to the position trims the frame when items return fewer than five bytes
        // each.
        byte[] valueBytes = Arrays.copyOf(buffer.array(), buffer.position());

        //setting array
        ByteBuffer settingBuffer = ByteBuffer.allocate(valueBytes.length + 3).order(ByteOrder.BIG_ENDIAN);
        settingBuffer.put((byte) ATCavoConfigCmd.SetAlarmClock.getValue());
        settingBuffer.putShort((short) valueBytes.length);
        settingBuffer.put(valueBytes);
        return Arrays.copyOf(settingBuffer.array(), settingBuffer.position());
    }


    /**
     * Splits the payload into five-byte records for parseClockItem; null or empty input returns
     * null. The do-while reads one record before checking the length, so a payload of 1 to 4 bytes
     * throws BufferUnderflowException. Trailing bytes that do not fill a record are ignored, so 12
     * bytes give two clocks. A record parseClockItem cannot decode is added as null.
     */
    public static ATConfigItemData parseAlarmClock(byte[] protoBytes) {
        if (protoBytes == null || protoBytes.length == 0) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(protoBytes).order(ByteOrder.BIG_ENDIAN);
        List<ATEventClockItem> itemList = new ArrayList<>();

        byte[] valueBytes;
        do {
            valueBytes = new byte[5];
            buffer.get(valueBytes, 0, valueBytes.length);
            ATEventClockItem setting = parseClockItem(valueBytes);
            itemList.add(setting);
        } while (buffer.position() + 5 <= protoBytes.length);

        ATEventClockSetting clockSetting = new ATEventClockSetting();
        clockSetting.setClocks(itemList);
        ATConfigItemData result = new ATConfigItemData(null);
        result.setSetting(clockSetting);
        return result;
    }

    /**
     * Unpacks a five-byte record as a bit stream. Byte 0 bits 7..2 hold the year offset from 2000.
     * Then come four bits of month, five of day, five of hour and six of minutes. Byte 3 bits 5..3
     * hold the clock index, and byte 4 bits 6..0 hold the repeat days. Seconds are always 0. Any
     * exception, including one from a record under five bytes, is printed and null is returned.
     */
    public static ATEventClockItem parseClockItem(byte[] protoBytes) {
        try {
            int year = ((protoBytes[0] >> 2) & 0b111111) + 2000;
            int temp = ((protoBytes[0] << 2) & (0b1111)) | ((protoBytes[1] >> 6) & 0b11);
            int month = ((temp) & 0b1111);

            int day = ((protoBytes[1] >> 1) & 0b11111);
            // For example, byte 1 = 0x0B gives day (0x0B >> 1) & 31 = 5 and supplies its bit 0 as
            // hour bit 4, so with 0x2? in byte 2 the hour is 16 | 2 = 18.
            temp = ((protoBytes[1] << 4) & 0b10000) | ((protoBytes[2] >> 4) & 0b1111);
            int hour = temp & 0b11111;

            temp = ((protoBytes[2] << 2) & 0b111111) | ((protoBytes[3] >> 6) & 0b11);
            int minutes = (temp & 0b111111);
            int second = 0;

            temp = ((protoBytes[3] >> 3) & 0b111);

            int clockIndex = temp;

            byte weeks = (byte) (protoBytes[4] & 0b1111111);

            ATEventClockItem item = new ATEventClockItem();
            String dateTime = String.format("%04d-%02d-%02d %02d:%02d:%02d", year,
                    month, day, hour, minutes, second);
            // The formatted text is parsed with ATDataProfile.timeDateFormat, and the milliseconds
            // are divided by 1000 to store epoch seconds.
            long timeStamp = ATDataProfile.timeDateFormat.parse(dateTime).getTime() / 1000;

            // Each decoded clock is also printed to standard error with its timestamp.
            System.err.println("toClock >>" + dateTime + "; utc=" + timeStamp);
            item.setClockTime(timeStamp);

            item.setIndex(clockIndex);
            item.setRepeatDay(ATWeekDay.toWeekDay(weeks));

            item.setState(ATEventClockState.Enable);

            // A clock with no repeat days whose time has already passed becomes Disable; repeating
            // clocks stay Enable whatever their time.
            long nowDateTime = System.currentTimeMillis() / 1000;
            if (weeks == 0 && nowDateTime > timeStamp) {
                item.setState(ATEventClockState.Disable);
            }
            return item;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Routes a response payload to its parser by command value, checking in this order: sedentary,
     * heart-rate warning, exercise heart rate, heart-rate switch, SpO2, quiet mode, brightness,
     * brightness time and message switch. The values come from both ATCavoConfigCmd and
     * ATCavoDataCmd, and an unmatched value returns null. Brightness and brightness-time items
     * decode their own bytes in their constructors.
     */
    public static ATConfigItem parseConfig(int cmdValue, byte[] protoBytes) {

        if (cmdValue == ATCavoConfigCmd.RespSedentaryReminder.getValue()) {
            return parseSedentary(protoBytes);
        } else if (cmdValue == ATCavoConfigCmd.RespHeartRateWarnging.getValue()) {
            return parseHeartRateWarning(protoBytes);
        } else if (cmdValue == ATCavoDataCmd.RespExerciseHeartRate.getValue()) {
            return parseExerciseHeartRateSwitch(protoBytes);
        } else if (cmdValue == ATCavoDataCmd.RespHeartRateSwitch.getValue()) {
            return parseHeartRateSwitch(protoBytes);
        } else if (cmdValue == ATCavoDataCmd.RespContinuousSpo2.getValue()) {
            return parseSpo2State(protoBytes);
        } else if (cmdValue == ATCavoConfigCmd.RespQuietMode.getValue()) {
            return parseNoDistrubSetting(protoBytes);
        } else if (cmdValue == ATCavoConfigCmd.RespBrightness.getValue()) {
            return new ATBrightness(protoBytes);
        } else if (cmdValue == ATCavoConfigCmd.RespBrightnessTime.getValue()) {
            return new ATBrightnessTime(protoBytes);
        } else if (cmdValue == ATCavoConfigCmd.RespMessageSwitch.getValue()) {
            return parseMessageSwitch(protoBytes);
        }
        return null;
    }
}
