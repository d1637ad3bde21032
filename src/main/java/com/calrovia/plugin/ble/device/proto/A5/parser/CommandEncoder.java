/*
 * Builds the byte packets a phone sends to a BLE tracker, and converts related values such as time
 * zones, repeat days, reminder types and device serial numbers. Most packets are made in one of
 * two ways: bytes are written into a fixed-size array, or hex text is joined and then turned into
 * bytes with ByteUtils.decodeHex. getCurrentUtcBytes supplies the clock field for the user-info,
 * login and pair-confirm packets. hourOf and minuteOf parse the "hour:minute" strings for
 * formatUserInfo and getMaxTimeValue. Every method is static, and the class keeps no state beyond
 * its constants.
 */
package com.calrovia.plugin.ble.device.proto.A5.parser;

import android.text.TextUtils;

import com.calrovia.plugin.ble.data.LSAppCategory;
import com.calrovia.plugin.ble.data.tracker.ATControlStatus;
import com.calrovia.plugin.ble.data.tracker.ATExerciseNotify;
import com.calrovia.plugin.ble.data.tracker.ATUserInfo;
import com.calrovia.plugin.ble.data.tracker.setting.ATEncourageType;
import com.calrovia.plugin.ble.data.tracker.setting.ATGpsStatus;
import com.calrovia.plugin.ble.data.tracker.setting.ATMessageRemindType;
import com.calrovia.plugin.ble.data.tracker.setting.ATWeekDay;
import com.calrovia.plugin.ble.utils.ByteUtils;
import com.calrovia.plugin.ble.utils.UuidUtils;

import java.util.Calendar;
import java.util.List;

public class CommandEncoder {
    public static final String          DEFAULT_TIME_ZONE     = "08";             // 默认时区
    /**
     * Added as the last field of the login response and as the platform field of the pair-confirm
     * response.
     */
    public static final String          DEFAULT_PHONE_PLATFORM = "02";            // 手机操作系统类型
    /**
     * isFactoryMode compares input against these entries, ignoring case.
     */
    public static final String[] FACTORY_MODE = {"factory mode","check mode","test mode"};    // 工厂模式设置指令


    public CommandEncoder(){

    }

    /**
     * 返回计步手环和手表的默认用户信息
     * 
     * @return ATUserInfo
     */
    public static ATUserInfo getDefaultUserInfo() {
        // These defaults fall inside formatUserInfo's limits, so nothing is clamped: weight 60 is
        // within 5..300 and height 1.7 within 0.5..3. The Step target of 10000 is encoded as the
        // integer 0x2710.
        ATUserInfo defaultUserInfo = new ATUserInfo();
        defaultUserInfo.setWeight(60);
        defaultUserInfo.setHeight(1.7f);
        defaultUserInfo.setTargetState(ATEncourageType.Step);
        defaultUserInfo.setWeekTarget(10000);
        defaultUserInfo.setPreviousDeviceSteps(0);
        defaultUserInfo.setClearData(false);
        defaultUserInfo.setEnableHeartRateDetect(true);
        defaultUserInfo.setDisableDetectStartTime("08:00");
        defaultUserInfo.setDisableDetectEndTime("22:00");
        return defaultUserInfo;
    }

    /**
     * 格式化步测用户信息数据包
     * 
     * @param pedometerUserInfo
     *            用户信息设置参数
     * @return byte[]
     */
    public static byte[] formatUserInfo(ATUserInfo pedometerUserInfo) {
        if (pedometerUserInfo != null) {
            // Layout: byte 0 command 0x50, 1-4 UTC seconds, 5-8 weight, 9-12 height, 13 target
            // type, 14-17 target value, 18-21 with the clear flag in 21, 22-23 with the heart-rate
            // flag in 23, 24-27 start and end hour/minute. Bytes not set stay zero from array
            // creation.
            byte[] userInfoByte = new byte[28];

            userInfoByte[0] = (byte) 0x50;
            byte[] utcBytes = getCurrentUtcBytes();
            userInfoByte[1] = utcBytes[0];
            userInfoByte[2] = utcBytes[1];
            userInfoByte[3] = utcBytes[2];
            userInfoByte[4] = utcBytes[3];

            // Weight is clamped to 5..300, so 350 becomes 300 and 2 becomes 5. A non-positive
            // weight skips encoding and gets the fixed four bytes in the else branch.
            if (pedometerUserInfo.getWeight() > 0) {
                float weightValue = pedometerUserInfo.getWeight();
                if (weightValue > 300) {
                    weightValue = 300;
                }
                if (weightValue < 5) {
                    weightValue = 5;
                }

                // Only the first four decoded bytes are copied, so the float hex string must give
                // at least four bytes.
                String weightStr = ByteUtils.floatToHexString(weightValue);
                byte[] weightBytes = ByteUtils.hexStringToBytes(weightStr);
                userInfoByte[5] = weightBytes[0];
                userInfoByte[6] = weightBytes[1];
                userInfoByte[7] = weightBytes[2];
                userInfoByte[8] = weightBytes[3];
            } else {
                userInfoByte[5] = (byte) 0xFF;
                userInfoByte[6] = 0x00;
                userInfoByte[7] = 0x02;
                userInfoByte[8] = 0x58;
            }

            if (pedometerUserInfo.getHeight() > 0) {
                float heightValue = pedometerUserInfo.getHeight();
                if (heightValue > 3) {
                    heightValue = 3;
                }
                // Height is clamped to 0.5..3, for example 3.2 to 3 and 0.3 to 0.5. A non-positive
                // height gets the fixed bytes below.
                if (heightValue < 0.5) {
                    heightValue = (float) 0.5;
                }
                
                String heightStr = ByteUtils.floatToHexString(heightValue);
                byte[] heightBytes = ByteUtils.hexStringToBytes(heightStr);
                userInfoByte[9] = heightBytes[0];
                userInfoByte[10] = heightBytes[1];
                userInfoByte[11] = heightBytes[2];
                userInfoByte[12] = heightBytes[3];
            } else {
                userInfoByte[9] = (byte) 0xFE;
                userInfoByte[10] = 0x00;
                userInfoByte[11] = 0x00;
                userInfoByte[12] = (byte) 0xAF;
            }

            // A null target state writes 0x00 here, and no branch below matches it, so bytes 14-17
            // stay zero.
            int targetState = (pedometerUserInfo.getTargetState() == null ? 0x00 : pedometerUserInfo.getTargetState().getValue());
            userInfoByte[13] = (byte) targetState;

            byte[] targetValueByte = new byte[] { 0x00, 0x00, 0x00, 0x00 };

            String tempStr = "";                
            // Step targets are encoded as an integer. For example, 10000 gives "2710", padded to
            // "00002710", which gives 00 27 10 00? no: 00 00 27 10. Other target types encode the
            // target in float hex form. A negative step count widens to a 16-digit hex string, and
            // only its first four bytes, all 0xFF, are kept.
            if(pedometerUserInfo.getTargetState() == ATEncourageType.Step){
            	int weekTargetSteps = pedometerUserInfo.getWeekTarget();
                tempStr = Long.toHexString(weekTargetSteps);//step
                tempStr = ByteUtils.padLeftWithZeros(tempStr, 8);
            } else if(pedometerUserInfo.getTargetState() == ATEncourageType.Calories){
            	float weekTargetCalories = pedometerUserInfo.getWeekTarget();
                tempStr = ByteUtils.floatToHexString(weekTargetCalories);//kcal
            } else if(pedometerUserInfo.getTargetState() == ATEncourageType.Distance){
            	float weekTargetDistance = pedometerUserInfo.getWeekTarget();
                tempStr = ByteUtils.floatToHexString(weekTargetDistance);//km
            } else if(pedometerUserInfo.getTargetState() == ATEncourageType.ExerciseAmount){
            	float weekTargetExerciseAmount = pedometerUserInfo.getWeekTarget();
                tempStr = ByteUtils.floatToHexString(weekTargetExerciseAmount);//minute
            }
            // The zero default is replaced only when a branch produced text, so an unlisted target
            // state keeps four zero bytes.
            if (tempStr != null && tempStr.length() > 1) {
                targetValueByte = ByteUtils.hexStringToBytes(tempStr);
            }

            userInfoByte[14] = targetValueByte[0];
            userInfoByte[15] = targetValueByte[1];
            userInfoByte[16] = targetValueByte[2];
            userInfoByte[17] = targetValueByte[3];
            
            userInfoByte[18] = 0x00;
            userInfoByte[19] = 0x00;
            userInfoByte[20] = 0x00;
            userInfoByte[21] = 0x00;
            // Byte 21 is 1 when clearing data is requested, otherwise 0.
            if (pedometerUserInfo.getClearData()) {
                userInfoByte[21] = 0x01;
            }
            
            userInfoByte[22] = 0x00;
            userInfoByte[23] = 0x01;
            // Heart-rate detection defaults to on (1), and only an explicit false writes 0.
            if (!pedometerUserInfo.getEnableHeartRateDetect()) {
                userInfoByte[23] = 0x00;
            }
            
            // Null or colon-less times give 0. For example, "22:00" writes 22 and 0. Text that
            // does not parse as an int throws NumberFormatException out of this method.
            userInfoByte[24] = (byte) hourOf(pedometerUserInfo.getDisableDetectStartTime());
            userInfoByte[25] = (byte) minuteOf(pedometerUserInfo.getDisableDetectStartTime());
            userInfoByte[26] = (byte) hourOf(pedometerUserInfo.getDisableDetectEndTime());
            userInfoByte[27] = (byte) minuteOf(pedometerUserInfo.getDisableDetectEndTime());

            return userInfoByte;
        }
        return null;
    }
    /**
     * 获取步测类产品的UTC时间值, 4个字节
     * @return byte[]
     */
    public static byte[] getCurrentUtcBytes() {
        String utcStr = "";
        Calendar cal = Calendar.getInstance();
        // Seconds since the epoch, in hex and padded to eight digits, become four bytes in digit
        // order. For example, 1000000000 gives "3b9aca00", which gives 3B 9A CA 00.
        utcStr = Long.toHexString(cal.getTimeInMillis() / 1000);
        utcStr = ByteUtils.padLeftWithZeros(utcStr, 8);
        return ByteUtils.decodeHex(utcStr.toCharArray());
    }

    /**
     * 获取小时对应的int值
     * 
     * @param time should be format as "hour:minute"
     * @return int
     */
    public static int hourOf(String time) {
        if (time != null && time.lastIndexOf(":") != -1) {
            // The text before the last colon must parse as an int, so "08:30" gives 8.
            String hourStr = time.substring(0, time.lastIndexOf(":"));
            return Integer.parseInt(hourStr);
        } else {
            return 0;
        }
    }

    /**
     * 获取分钟对应的int值
     * 
     * @param time should be format as "hour:minute"
     * @return int
     */
    public static int minuteOf(String time) {
        if (time != null && time.lastIndexOf(":") != -1) {
            // The text after the last colon is parsed, so "08:30" gives 30. An empty minute part,
            // as in "8:", throws NumberFormatException.
            String minuteStr = time.substring(time.lastIndexOf(":") + 1, time.length());
            return Integer.parseInt(minuteStr);
        } else {
            return 0;
        }
    }

    /**
     * 获取按照年龄所对应的心跳范围
     * 
     * @param age
     *            用户设置的年龄
     * @return 返回长度为6的数组
     */
    public static int[] getHearRange(int age) {
        int hearRange[] = new int[6];
        // The maximum is 220 minus age, and the zone bounds are 60-70%, 70-85% and 85-100% of it,
        // with integer truncation. For age 30 the maximum is 190, giving 114, 133, 133, 161, 161,
        // 190.
        int maxHear = 220 - age;
        hearRange[0] = maxHear * 60 / 100;
        hearRange[1] = maxHear * 70 / 100;
        hearRange[2] = maxHear * 70 / 100;
        hearRange[3] = maxHear * 85 / 100;
        hearRange[4] = maxHear * 85 / 100;
        hearRange[5] = maxHear;
        return hearRange;
    }
    
    /**
     * 封装一般命令回复包: 原命令类型 + 回复码
	 * @param responseCode 回复码
	 * @param packetCommand 回复的原命令类型
     * @return byte[] 回复包
     */
    public static byte[] formatCommonResponse(String responseCode, String packetCommand) {
        // The command goes first and the code second. Both are expected as hex text, so "A0" plus
        // "01" decodes to A0 01.
        StringBuffer responseBuffer = new StringBuffer();
        responseBuffer.append(packetCommand);
        responseBuffer.append(responseCode);

        return ByteUtils.decodeHex(responseBuffer.toString().toCharArray());
	}

    /**
     * 编码运动模式回复包
     * 
     * @param sportNotify
     *            锻炼模式参数
     * @param gpsStatus
     *            GPS状态, 为空时按Unavailable处理
     * @return byte[]
     */
    public static byte[] formatSportsResponse(ATExerciseNotify sportNotify, ATGpsStatus gpsStatus) {
        if (sportNotify == null) {
            return null;
        }
        // Ten bytes: 0xE1 (225), the flag, a status byte, then seven zero bytes. The loops rewrite
        // zeros the new array already holds.
        byte[] sportModeByte = new byte[10];
        sportModeByte[0] = (byte) 225;
        
        // Only the low 8 bits of the flag are kept.
        sportModeByte[1] = (byte) sportNotify.getFlag();
        
        // With flag 1, byte 2 is the GPS status, and a null status is sent as Unavailable. Any
        // other flag writes 0x01 instead.
        if (sportNotify.getFlag() == 1) {
            if (gpsStatus == null) {
                sportModeByte[2] = (byte) ATGpsStatus.Unavailable.getGpsStatus();
            } else {
                sportModeByte[2] = (byte) gpsStatus.getGpsStatus();
            }

            for (int i = 0; i < 7; i++) {
                sportModeByte[3 + i] = 0;
            }
        } else {
            sportModeByte[2] = 0x01;

            for (int i = 0; i < 7; i++) {
                sportModeByte[3 + i] = 0;
            }
        }

        return sportModeByte;
    }
    /**
     * 返回鉴权等回复包<br>
     * @param loginResults 鉴权结果
     * @return
     */
    public static byte[] encodeLoginResponse(String loginResults, String cmdVersion) {
        String timeZoneHexStr = null;
        // A cmdVersion longer than two characters selects the quarter-hour code from
        // getTimezoneCode, with "50" used when that gives nothing. Shorter or null versions use
        // whole hours.
        if(cmdVersion != null && cmdVersion.length() > 2){
            timeZoneHexStr = getTimezoneCode(UuidUtils.getCurrentTimezoneOffset());
            if(timeZoneHexStr == null || timeZoneHexStr.length() == 0)
                timeZoneHexStr = "50";
        } else {
            // Division truncates toward zero, so +5:30 gives 5. For -5 hours, toHexString gives
            // "fffffffb", %02X gives "FFFFFFFB", and the trim below keeps "FB". For +8 hours the
            // result is "08".
            int timeZone = UuidUtils.getCurrentTimezoneOffsetInMillis() / 1000 / 3600;
            String timeZoneStr = Integer.toHexString(timeZone);
            timeZoneHexStr = String.format("%02X", Long.parseLong(timeZoneStr, 16));
            if (timeZoneHexStr != null && timeZoneHexStr.length() > 2) {
                timeZoneHexStr = timeZoneHexStr.substring(timeZoneHexStr.length() - 2, timeZoneHexStr.length());
            }
        }
        byte[] utcBytes = getCurrentUtcBytes();
        String utcString = ByteUtils.byte2hexString(utcBytes);
        StringBuffer authResponsePacket = new StringBuffer();
        // Packet text is loginResults, then eight UTC hex digits, two time-zone digits and the
        // platform code.
        authResponsePacket.append(loginResults);
        authResponsePacket.append(utcString);//UTC
        authResponsePacket.append(timeZoneHexStr);//TIME_ZONE
        authResponsePacket.append(DEFAULT_PHONE_PLATFORM);//PHONE_PLATFORM
        return ByteUtils.decodeHex(authResponsePacket.toString().toCharArray());
    }
    public static byte[] encodeAuthResponse(String cmdVersion, int bindMode) {
        StringBuffer authResponsePacket = new StringBuffer();
        // The packet is just bindMode as hex, so 1 gives "01" and one byte. Values above 255
        // produce more digits and more bytes.
        authResponsePacket.append(String.format("%02X", bindMode));//bindMode
        return ByteUtils.decodeHex(authResponsePacket.toString().toCharArray());
    }
    
    /**
     * 
     * @param timezoneId
     * @return timezoneCode
     */
    public static String getTimezoneCode(String timezoneId){
        // The id is read by position: hours at characters 4-5 and minutes from character 7. For
        // "GMT+05:30", that is 5 and 30. Null, empty or unparsable input gives null, because the
        // catch leaves timezoneCode unset.
        if(timezoneId == null || timezoneId.length() == 0)return null;
        
        String timezoneCode = null;
        try{
            // A "-" anywhere in the id makes both parts negative.
            boolean symbolNegative = timezoneId.contains("-");
            int hour = Integer.parseInt(timezoneId.substring(4, 6));
            int minute = Integer.parseInt(timezoneId.substring(7));
            
            if (symbolNegative) {
                hour = -hour;
                minute = -minute;
            }
            // The offset is counted in quarter hours shifted by 48. For +05:30, 330/15 = 22, and
            // 22+48 = 70 gives "46". For -03:30, -210/15 = -14, and -14+48 = 34 gives "22".
            // Offsets below -12:00 give a negative count and null.
            int quaters = (hour * 60 + minute) / 15;
            quaters = quaters + 48;
            if(quaters < 0)return null;
            
            timezoneCode = Integer.toHexString(quaters);
            // Single hex digits are padded, so a count of 5 becomes "05".
            if(timezoneCode.length() < 2) timezoneCode = "0" + timezoneCode;
            
        } catch(Exception e){
            
        }
        return timezoneCode;
    }

    public static byte[] encodeRandomCheckResult(String userRandom, boolean matchingSuccess) {
        // Layout: byte 123, then 0 on match or 1 otherwise, then the bytes of userRandom in the
        // platform default charset.
        byte[] random = userRandom.getBytes();
        byte[] data = new byte[2 + random.length];
        int cursor = 0;
        data[cursor++] = (byte) 123;
        data[cursor++] = (byte) (matchingSuccess ? 0x00 : 0x01);
        System.arraycopy(random, 0, data, cursor, random.length);
        return data;
    }

    /**
     * The hex text is "e3", then "00" or "01", UTC, time zone (falling back to "50"), platform,
     * weight and height. Weight and height use the same 5..300 and 0.5..3 clamps as
     * formatUserInfo, so 400 kg is sent as 300.
     */
    public static byte[] encodePairConfirmResult(boolean success, float weightValue, float heightValue) {
        int cmd = 0xe3;
        String timeZoneHexStr = getTimezoneCode(UuidUtils.getCurrentTimezoneOffset());
        if(timeZoneHexStr == null || timeZoneHexStr.length() == 0)
            timeZoneHexStr = "50";
        byte[] utcBytes = getCurrentUtcBytes();
        String utcString = ByteUtils.byte2hexString(utcBytes);
        
        if (weightValue > 300) {
            weightValue = 300;
        }
        if (weightValue < 5) {
            weightValue = 5;
        }
        String weightStr = ByteUtils.floatToHexString(weightValue);
        if (heightValue > 3) {
            heightValue = 3;
        }
        if (heightValue < 0.5) {
            heightValue = (float) 0.5;
        }
        String heightStr = ByteUtils.floatToHexString(heightValue);
        
        StringBuffer authResponsePacket = new StringBuffer();
        authResponsePacket.append(Integer.toHexString(cmd));
        authResponsePacket.append(success?"00":"01");
        authResponsePacket.append(utcString);//UTC
        authResponsePacket.append(timeZoneHexStr);//TIME_ZONE
        authResponsePacket.append(DEFAULT_PHONE_PLATFORM);//PHONE_PLATFORM
        authResponsePacket.append(weightStr);//weight
        authResponsePacket.append(heightStr);//height
        return ByteUtils.decodeHex(authResponsePacket.toString().toCharArray());
    }

    /**
     * Six bytes: 0xA9, four zero bytes skipped by the cursor, then the work status.
     */
    public static byte[] getPedometerControlStatusCommand(ATControlStatus controlStatus) {
        int cmd = 0xa9;
        byte[] data = new byte[6];
        int cursor = 0;
        data[cursor++] = (byte) cmd;
        cursor += 4; // 跳过4个字节, 保持为0
        data[cursor++] = (byte) controlStatus.getWorkStaus();
        return data;
    }
    /**
     * Ten bytes: 0xA7, 1, then 1 or 0 for the GPS state. The remaining seven bytes stay zero.
     */
    public static byte[] getPedometerGpsStateCommand(boolean gpsState) {
        int cmd = 0xa7;
        byte[] data = new byte[10];
        int cursor = 0;
        data[cursor++] = (byte) cmd;
        data[cursor++] = (byte) 1;
        data[cursor++] = (byte) (gpsState ? 1 : 0);
        return data;
    }
    /**
     * SN转id
     * 
     */
    public static String toDeviceId(String sn) {
        // The first eight digits and the rest are read as decimal, and each is printed as at least
        // six uppercase hex digits. For example, "0000001200000034" gives "00000C" and "000022",
        // so "00000C000022". A parse error is printed and null returned. Parts above 0xFFFFFF
        // print longer.
        if(sn == null || sn.length() < 16){
            return null;
        }
        String res = null;
        try{
            String highStr = sn.substring(0, 8);
            String lowStr = sn.substring(8, sn.length());
            long h = Long.parseLong(highStr, 10);
            long l = Long.parseLong(lowStr, 10);
            String hightHex = String.format("%06X", h);
            String lowHex = String.format("%06X", l);
            res = hightHex + lowHex;
        } catch(Exception e){
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 把DeviceId转成SN号　12->16
     */
    public static String toDeviceSNWithID(String deviceId) {
        // Reverses toDeviceId: six hex digits and the rest are read as base 16, and each is
        // printed as at least eight decimal digits. So "00000C000022" gives "0000001200000034".
        String res = null;
        if(deviceId == null || deviceId.length() < 12){
            return null;
        }
        try{
            String highStr = deviceId.substring(0, 6);
            String lowStr = deviceId.substring(6, deviceId.length());
            long h = Long.parseLong(highStr, 16);
            long l = Long.parseLong(lowStr, 16);
            String hightHex = String.format("%08d", h);
            String lowHex = String.format("%08d", l);
            res = hightHex + lowHex;
        } catch(Exception e){
            e.printStackTrace();
        }
        return res;
    }

    public static String parseDeviceId(String burnCodeId, String macAddress) {
        try {
            // Gives null when either value is empty, or when the burn code equals the MAC without
            // colons, ignoring case. "aabbccddeeff" against "AA:BB:CC:DD:EE:FF" is null. Otherwise
            // the burn code is returned in upper case.
            if (TextUtils.isEmpty(burnCodeId) || TextUtils.isEmpty(macAddress)) {
                return null;
            }
            if (burnCodeId.equalsIgnoreCase(macAddress.replace(":", ""))) {
                return null;
            }
            return burnCodeId.toUpperCase();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    
    public static ATMessageRemindType toMessageRemindCmd(LSAppCategory type) {
        // Both null and All map to DefaultMessage. Categories not listed map to Unknown.
        if (type == null)
            return ATMessageRemindType.DefaultMessage;
        switch (type) {
            case All:
                return ATMessageRemindType.DefaultMessage;
            case IncomingCall:
                return ATMessageRemindType.IncomingCall;
            case Sms:
                return ATMessageRemindType.Sms;
            case Wechat:
                return ATMessageRemindType.Wechat;
            case QQ:
                return ATMessageRemindType.QQ;
            case Facebook:
                return ATMessageRemindType.FaceBook;
            case Twitter:
                return ATMessageRemindType.Twitter;
            case Line:
                return ATMessageRemindType.Line;
            case Gmail:
                return ATMessageRemindType.Gmail;
            case KaKao:
                return ATMessageRemindType.Kakao;
            case WhatsApp:
                return ATMessageRemindType.WhatsApp;
            case SeWellness:
                return ATMessageRemindType.SeWellness;
            case Instagram:
                return ATMessageRemindType.Instagram;
            default:
                return ATMessageRemindType.Unknown;
        }
    }
    public static byte encodeRepeatDay(List<ATWeekDay> repeatDay) {
        if (repeatDay == null || repeatDay.size() <= 0)
            return 0;
        // Monday is bit 0 through Sunday at bit 6, so Monday, Wednesday and Sunday give 0x45.
        // Repeated days change nothing because of the OR.
        byte day = 0;
        for (ATWeekDay oneDay : repeatDay) {
            switch (oneDay) {
                case Monday:
                    day = (byte) (day | 0x01);
                    break;
                case Tuesday:
                    day = (byte) (day | 0x02);
                    break;
                case Wednesday:
                    day = (byte) (day | 0x04);
                    break;
                case Thursday:
                    day = (byte) (day | 0x08);
                    break;
                case Friday:
                    day = (byte) (day | 0x10);
                    break;
                case Saturday:
                    day = (byte) (day | 0x20);
                    break;
                case Sunday:
                    day = (byte) (day | 0x40);
                    break;
                default:
                    break;
            }
        }
        return day;
    }
    public static int getMaxTimeValue(String startTme, String endTime) {
        // Either time being null or colon-less gives 0, as equal times do.
        if (startTme == null || startTme.lastIndexOf(":") == -1) {
            return 0;
        }
        if (endTime == null || endTime.lastIndexOf(":") == -1) {
            return 0;
        }
        int startMinutes = CommandEncoder.hourOf(startTme) * 60 + CommandEncoder.minuteOf(startTme);
        int endMinutes = CommandEncoder.hourOf(endTime) * 60 + CommandEncoder.minuteOf(endTime);
        // The result is not wrapped past midnight: "22:00" to "08:00" gives 480 - 1320 = -840.
        return endMinutes - startMinutes;
    }
    public static boolean isFactoryMode(String str){
        if(str==null||str.length()==0)
            return false;
        
        // Only whole-string matches count, ignoring case, so "Test Mode" is true and "test" is
        // false.
        for (String item : FACTORY_MODE) {
            if(item.equalsIgnoreCase(str)){
                return true;
            }
        }
        return false;
    }
    
    public static String parseDeviceSn(byte[] srcData) {
        if (srcData == null || srcData.length < 6)
            return null;
        // The first six bytes are rendered as twelve hex digits and turned into the 16-digit
        // serial form. Input shorter than six bytes gives null.
        byte[] idBytes = new byte[6];
        System.arraycopy(srcData, 0, idBytes, 0, idBytes.length);
        String idStr = ByteUtils.byte2hexString(idBytes);
        return toDeviceSNWithID(idStr);
    }
}
