/*
 * Sends one user's profile to the scale as a SettingMsg for PushUserInfo. encodeCmdBytes packs
 * seven fields into a nine-byte big-endian payload in a fixed order: user number, gender code,
 * age, height, athlete flag, athlete level and weight. getCmd returns the same command.
 */
package com.calrovia.plugin.ble.data.scale;

import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;
import com.calrovia.plugin.ble.data.LSUserGender;
import com.calrovia.plugin.ble.device.proto.a6.packet.SettingMsg;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class WSUserInfoSetting extends LSDeviceSyncSetting {
    private int userNumber;
    /**
     * Defaults to Male so that encoding works even if setGender is never called. Setting it to
     * null makes encodeCmdBytes fail on getCommand.
     */
    private LSUserGender gender = LSUserGender.Male;
    private int age;
    private float height;
    private boolean isAthlete;
    private int athleteLevel;
    private float weight;

    public int getUserNumber() {
        return userNumber;
    }

    public void setUserNumber(int userNumber) {
        this.userNumber = userNumber;
    }

    public LSUserGender getGender() {
        return gender;
    }

    public void setGender(LSUserGender gender) {
        this.gender = gender;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public boolean isAthlete() {
        return isAthlete;
    }

    public void setAthlete(boolean athlete) {
        isAthlete = athlete;
    }

    public int getAthleteLevel() {
        return athleteLevel;
    }

    public void setAthleteLevel(int athleteLevel) {
        this.athleteLevel = athleteLevel;
    }

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    @Override
    public String toString() {
        return "ScaleUserSetting{" +
                "userNumber=" + userNumber +
                ", gender=" + gender +
                ", age=" + age +
                ", height=" + height +
                ", isAthlete=" + isAthlete +
                ", athleteLevel=" + athleteLevel +
                ", weight=" + weight +
                '}';
    }


    @Override
    public byte[] encodeCmdBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
        buffer.put((byte) userNumber);

        // The gender's getCommand value is sent, cut to one byte.
        buffer.put((byte) gender.getCommand());
        buffer.put((byte) age);
        // Height is multiplied by 100 and truncated to a short, so 175.5 becomes 17550. Anything
        // above 327.67 exceeds the short range.
        buffer.putShort((short) (height * 100));

        // True becomes 1 and false becomes 0.
        buffer.put((byte) (isAthlete ? 1 : 0));
        buffer.put((byte) athleteLevel);
        // Weight uses the same scaling, so 70.25 becomes 7025. After the copy below, the content
        // is 1+1+1+2+1+1+2 = 9 bytes.
        buffer.putShort((short) (weight * 100));

        byte[] content = Arrays.copyOf(buffer.array(), buffer.position());
        return new SettingMsg(LSScaleCmd.PushUserInfo, content).encode(null);
    }

    @Override
    public int getCmd() {
        return LSScaleCmd.PushUserInfo.getValue();
    }
}
