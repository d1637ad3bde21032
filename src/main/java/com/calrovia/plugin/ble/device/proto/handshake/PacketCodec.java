package com.calrovia.plugin.ble.device.proto.handshake;

import com.calrovia.plugin.ble.data.LSUserInfo;
import com.calrovia.plugin.ble.data.bpm.LSBloodPressure;
import com.calrovia.plugin.ble.data.scale.LSScaleFat;
import com.calrovia.plugin.ble.data.scale.LSScaleWeight;
import com.calrovia.plugin.ble.data.tracker.ATStepSummary;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Frames of the A2/A3 handshake devices (pairing and sync). Multi-byte values are little-endian;
 * FLOAT and SFLOAT are the 4- and 2-byte exponent formats of ByteUtils.decodeIntToFloat and
 * decodeShortToFloat, which the 0x51 user-info frame of LSUserInfo.getBytes also uses.
 * <p>
 * Written by the app:
 * <ul>
 * <li>0x20 XOR result: 4 bytes, password XOR random number</li>
 * <li>0x21 broadcast id: 4 bytes</li>
 * <li>0x22 bind user: user number (1), user name (16, UTF-8, zero padded)</li>
 * <li>0x23 disconnect: no data</li>
 * <li>0x02 UTC time: unix seconds (4)</li>
 * </ul>
 * Sent by the device, besides 0xA0 password and 0xA1 random number:
 * <ul>
 * <li>0x83 user: the layout of the bind-user frame</li>
 * <li>0xC0 user info: the layout of the 0x51 frame of LSUserInfo.getBytes</li>
 * <li>weight measurement: flags (1; bit 0 lb, bit 1 UTC, bit 2 user number, bit 3 impedance,
 * bit 4 an append frame follows), weight FLOAT, then UTC (4), user number (1) and impedance
 * FLOAT, each only when its flag is set</li>
 * <li>weight append: flags (1; bit 0 body composition present), then body fat %, water %,
 * muscle %, bone mass (SFLOAT each), basal metabolism FLOAT, visceral fat level SFLOAT, and an
 * optional battery byte</li>
 * <li>blood pressure: the layout of LSBloodPressure(byte[], true); steps: that of ATStepSummary</li>
 * </ul>
 */
public class PacketCodec {

    static final int CMD_XOR_RESULT = 0x20;
    static final int CMD_BROADCAST_ID = 0x21;
    static final int CMD_BIND_USER = 0x22;
    static final int CMD_DISCONNECT = 0x23;
    static final int CMD_UTC_TIME = 0x02;
    static final int USER_NAME_LENGTH = 16;

    /**
     * Null when the password or the random number has not arrived yet.
     */
    public static byte[] buildXorResult(String password, byte[] randomNumber) {
        // The password is hex text; null comes back when it cannot be turned into bytes.
        byte[] passwordBytes = ByteUtils.hexStringToBytes(password);
        if (passwordBytes == null || randomNumber == null) {
            return null;
        }
        // The result is as long as the random number. Example: password "01020304" and random 10
        // 20 30 40 give 20 11 22 33 44.
        byte[] packet = new byte[1 + randomNumber.length];
        packet[0] = (byte) CMD_XOR_RESULT;
        for (int i = 0; i < randomNumber.length; i++) {
            // A password shorter than the random number leaves the remaining random bytes as they
            // are (XOR with 0); extra password bytes are ignored.
            byte key = i < passwordBytes.length ? passwordBytes[i] : 0;
            packet[i + 1] = (byte) (key ^ randomNumber[i]);
        }
        return packet;
    }

    public static byte[] buildBroadcastIdPacket(byte[] broadcastId) {
        ByteBuffer buffer = ByteBuffer.allocate(1 + broadcastId.length);
        buffer.put((byte) CMD_BROADCAST_ID);
        // The id is written as given, with no check of its length.
        buffer.put(broadcastId);
        return buffer.array();
    }

    public static byte[] buildBindUserPacket(int userNumber, String userName) {
        byte[] name = userName != null ? userName.getBytes(StandardCharsets.UTF_8) : new byte[0];
        ByteBuffer buffer = ByteBuffer.allocate(2 + USER_NAME_LENGTH);
        buffer.put((byte) CMD_BIND_USER);
        // Only the low 8 bits of the user number are written.
        buffer.put((byte) userNumber);
        // Names are cut at 16 bytes, which can split a multi-byte UTF-8 character, and shorter
        // ones are zero-padded.
        buffer.put(Arrays.copyOf(name, USER_NAME_LENGTH));
        return buffer.array();
    }

    public static byte[] buildUtcTimePacket() {
        ByteBuffer buffer = ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) CMD_UTC_TIME);
        buffer.putInt((int) (System.currentTimeMillis() / 1000));
        return buffer.array();
    }

    public static byte[] buildDisconnectPacket() {
        return new byte[]{(byte) CMD_DISCONNECT};
    }

    public static int parseUserNumber(byte[] packet) {
        // The user number is the byte after the command.
        return ByteUtils.toUnsignedInt(packet[1]);
    }

    public static String parseUserName(byte[] packet) {
        // The zero padding is dropped; a name without padding is read to the end of the frame.
        byte[] name = ByteUtils.trimTrailingZeros(Arrays.copyOfRange(packet, 2, packet.length));
        return new String(name, StandardCharsets.UTF_8);
    }

    /**
     * Nothing in the firmware version tells how many users are registered, so the count is
     * unknown (-1) and PairingDevice collects users until none arrives for 2 s.
     */
    public static int getRegisterUserCount(String firmwareVersion) {
        return -1;
    }

    public static LSScaleWeight parseWeightMeasurement(byte[] value) {
        ByteBuffer buffer = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
        int flags = ByteUtils.toUnsignedInt(buffer.get());
        LSScaleWeight weight = new LSScaleWeight();
        // Bit 0 is stored as the unit: 1 for lb, 0 otherwise.
        weight.setUnit(flags & 0x01);
        // The weight is rounded to 2 decimals.
        weight.setWeight(ByteUtils.roundToScale(2, ByteUtils.decodeIntToFloat(buffer.getInt())));
        if ((flags & 0x02) != 0) {
            // The optional fields are read in flag order, so UTC, user number and impedance must
            // stay in this sequence.
            long utc = buffer.getInt() & 0xFFFFFFFFL;
            weight.setUtc(utc);
            // The time is read unsigned and formatted in the phone's default time zone.
            weight.setMeasureTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(utc * 1000L)));
        }
        if ((flags & 0x04) != 0) {
            weight.setUserNumber(ByteUtils.toUnsignedInt(buffer.get()));
        }
        if ((flags & 0x08) != 0) {
            weight.setImpedance(ByteUtils.decodeIntToFloat(buffer.getInt()));
        }
        // Bit 4 only marks that an append frame follows; its data is added by appendWeightData.
        weight.setHasExtraData((flags & 0x10) != 0);
        return weight;
    }

    /**
     * Adds the body composition of an append frame to the weight measured before it. The BMI
     * comes from that weight and the user's height in metres.
     */
    public static LSScaleWeight appendWeightData(LSScaleWeight weight, byte[] value, LSUserInfo userInfo) {
        ByteBuffer buffer = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
        int flags = ByteUtils.toUnsignedInt(buffer.get());
        // Without bit 0 the append frame has no body composition, and the weight is marked as
        // having none.
        if ((flags & 0x01) == 0) {
            weight.setHasExtraData(false);
            return weight;
        }
        LSScaleFat fat = new LSScaleFat();
        fat.setBodyFatRatio(ByteUtils.decodeShortToFloat(buffer.getShort()));
        fat.setBodyWaterRatio(ByteUtils.decodeShortToFloat(buffer.getShort()));
        fat.setMuscleMassRatio(ByteUtils.decodeShortToFloat(buffer.getShort()));
        fat.setBoneDensity(ByteUtils.decodeShortToFloat(buffer.getShort()));
        fat.setBasalMetabolism(ByteUtils.decodeIntToFloat(buffer.getInt()));
        fat.setVisceralFatLevel(ByteUtils.decodeShortToFloat(buffer.getShort()));
        // The battery byte is read only when the frame is long enough.
        if (buffer.hasRemaining()) {
            fat.setBattery(ByteUtils.toUnsignedInt(buffer.get()));
        }
        if (userInfo != null && userInfo.getHeight() > 0) {
            // A weight in lb is turned into kg first. Example: 70 kg and 1.75 m give 70 / 3.0625 =
            // 22.86, so a BMI of 22.9.
            fat.setBmi((float) ByteUtils.roundToScale(1, (weight.getUnit() == 1 ? weight.getWeight() * 0.45359237f : weight.getWeight()) / (userInfo.getHeight() * userInfo.getHeight())));
        }
        weight.setFat(fat);
        weight.setHasExtraData(true);
        return weight;
    }

    public static LSBloodPressure parseBloodPressure(byte[] value) {
        return new LSBloodPressure(value, true);
    }

    public static ATStepSummary parseStepSummary(byte[] value) {
        return new ATStepSummary(value);
    }

    /**
     * Inverse of LSUserInfo.getBytes, from the byte after the command and flag bytes.
     */
    public static LSUserInfo parseWeightData(byte[] value) {
        ByteBuffer buffer = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
        // Skips the command and flag bytes.
        buffer.position(2);
        LSUserInfo userInfo = new LSUserInfo();
        userInfo.setUserNumber(ByteUtils.toUnsignedInt(buffer.get()));
        int gender = ByteUtils.toUnsignedInt(buffer.get());
        // Codes 2 and 4 give gender 1 and every other code gives 0; codes 3 and 4 mark an athlete,
        // so 4 sets both.
        userInfo.setUserGender(gender == 2 || gender == 4 ? 1 : 0);
        userInfo.setAthlete(gender == 3 || gender == 4);
        userInfo.setAge(ByteUtils.toUnsignedInt(buffer.get()));
        userInfo.setHeight(ByteUtils.decodeShortToFloat(buffer.getShort()));
        userInfo.setAthleteActivityLevel(ByteUtils.toUnsignedInt(buffer.get()));
        userInfo.setUnit(ByteUtils.toUnsignedInt(buffer.get()));
        userInfo.setGoalWeight(ByteUtils.decodeIntToFloat(buffer.getInt()));
        return userInfo;
    }
}
