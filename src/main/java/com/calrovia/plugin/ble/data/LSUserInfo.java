/*
 * Holds a user profile and serializes it into a fixed 15-byte record for a device. Setters only
 * guard number and age; the other fields are stored as given. getBytes reads the current fields,
 * so the record reflects whatever was set before the call. Gender and athlete status are combined
 * into a single code byte.
 */
package com.calrovia.plugin.ble.data;

import com.calrovia.plugin.ble.utils.ByteUtils;

public class LSUserInfo extends IDeviceData {
    private String userName;
    private int userNumber;
    private int userGender;
    private int age;
    /**
     * Only the two-argument constructor keeps this 1.0. The default constructor replaces it with
     * 1.7.
     */
    private float height = (float) 1.0;
    private boolean isAthlete;
    private int athleteActivityLevel;
    private int unit;
    private float goalWeight;
    private float waistline;
    private float weight;
    /**
     * Default flag byte, exposed through its getter and setter.
     */
    private byte flags = (byte) 0xDF;

    /// <summary>
    /// Default Constructor
    /// </summary>
    public LSUserInfo() {
        userNumber = 1;
        userGender = 0;
        age = 22;
        height = (float) 1.7;
        isAthlete = false;
        athleteActivityLevel = 0;
        weight = (float) 60.0;
    }

    /**
     * Only sets number and name. Gender and age stay 0, height stays 1.0 and weight stays 0.
     */
    public LSUserInfo(int userNumber, String userName) {
        this.userNumber = userNumber;
        this.userName = userName;
    }

    /**
     * Combines gender and athlete status into one code. Gender 0 gives 1, or 3 for an athlete.
     * Gender 1 gives 2, or 4 for an athlete. Any other gender gives 1.
     */
    private int getUserGenderValue(int userGender, boolean isAthlete) {
        if (userGender == 0) {
            if (isAthlete) {
                return 3;
            } else {
                return 1;
            }
        } else if (userGender == 1) {
            if (isAthlete) {
                return 4;
            } else {
                return 2;
            }
        }
        return 1;
    }


    /**
     * Layout: bytes 0 and 1 are fixed constants. Then come user number, gender code, age, two
     * height bytes from ByteUtils, activity level, unit, and four goal-weight bytes. The last two
     * bytes stay zero.
     */
    public byte[] getBytes() {
        byte[] bytes = new byte[15];
        bytes[0] = (byte) 81;
        bytes[1] = (byte) -33;
        // The cast keeps only the low 8 bits, so user number 300 is sent as 44, and the same
        // truncation applies to age, level and unit.
        bytes[2] = (byte) this.userNumber;
        bytes[3] = (byte) getUserGenderValue(userGender, isAthlete);
        bytes[4] = (byte) age;
        byte[] heigthBytes = ByteUtils.encodeFloatTwoBytes(this.height);
        bytes[5] = heigthBytes[0];
        bytes[6] = heigthBytes[1];
        bytes[7] = (byte) athleteActivityLevel;
        bytes[8] = (byte) unit;
        byte[] goalWeightBytes = ByteUtils.encodeFloatFourBytes(this.goalWeight);
        bytes[9] = goalWeightBytes[0];
        bytes[10] = goalWeightBytes[1];
        bytes[11] = goalWeightBytes[2];
        bytes[12] = goalWeightBytes[3];
        return bytes;
    }

    /// <summary>
    /// Athlete flag
    /// </summary>
    public boolean isAthlete() {
        return isAthlete;
    }

    public void setAthlete(boolean athlete) {
        isAthlete = athlete;
    }

    public byte getFlags() {
        return flags;
    }

    public void setFlags(byte flags) {
        this.flags = flags;
    }

    ///<summary>
    /// User number, negative values are ignored when set
    ///</summary>
    public int getUserNumber() {
        return userNumber;
    }

    public void setUserNumber(int userNumber) {
        if (userNumber >= 0)
            this.userNumber = userNumber;
    }

    /// <summary>
    /// User gender
    /// </summary>
    public int getUserGendr() {
        return userGender;
    }

    /**
     * Any int is accepted. Values other than 0 and 1 serialize as code 1 in getBytes.
     */
    public void setUserGender(int userGender) {
        this.userGender = userGender;
    }

    /// <summary>
    /// User age, between 1 ~ 150(Excluding); other values are ignored when set
    /// </summary>
    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        if (age > 0 && age < 150) {

            this.age = age;
        }
    }

    /// <summary>
    /// User height
    /// </summary>
    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        // Height is not range-checked, and its encoding depends on ByteUtils.encodeFloatTwoBytes.
        this.height = height;
    }


    /// <summary>
    /// User AthleteActivityLevel
    /// </summary>
    public int getAthleteActivityLevel() {
        return athleteActivityLevel;
    }

    public void setAthleteActivityLevel(int athleteActivityLevel) {
        this.athleteActivityLevel = athleteActivityLevel;
    }



    /// <summary>
    /// unit
    /// </summary>
    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    /// <summary>
    /// goal weight,The default value is 0
    /// </summary>
    public float getGoalWeight() {
        return goalWeight;
    }

    public void setGoalWeight(float goalWeight) {
        this.goalWeight = goalWeight;
    }

    /// <summary>
    /// waistline ,The default value is 0
    /// </summary>
    public float getWaistline() {
        return waistline;
    }

    public void setWaistline(float waistline) {
        this.waistline = waistline;
    }

    /// <summary>
    /// weight
    /// </summary>
    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    /// <summary>
    /// User name
    /// </summary>
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Leaves out goal weight, waistline, weight and flags.
     */
    @Override
    public String toString() {
        return "LSUserInfo{" +
                ", userName='" + userName + '\'' +
                ", userNumber=" + userNumber +
                ", userGender=" + userGender +
                ", age=" + age +
                ", height=" + height +
                ", isAthlete=" + isAthlete +
                ", athleteLevel=" + athleteActivityLevel +
                ", unit=" + unit +
                '}';
    }
}
