/*
 * Plain mutable bag of user profile, target and detection settings, filled through setters. No
 * value is checked or converted here, so ranges and units are up to the caller. Primitives start
 * at 0 or false, and object fields at null. Boolean getters differ in style: athlete uses
 * isAthlete, while clearData and enableHeartRateDetect use get-prefixed getters, which matters to
 * code that finds getters by name.
 */
package com.calrovia.plugin.ble.data.tracker;

import com.calrovia.plugin.ble.data.LSUserGender;
import com.calrovia.plugin.ble.data.tracker.setting.ATEncourageType;

/**
 * User profile and targets of a tracker user; CommandEncoder.formatUserInfo encodes it (0x50), with
 * weight in kg and height in m.
 */
public class ATUserInfo {

    private float weight;
    private float height;
    /**
     * Stored as a plain int with no bound applied.
     */
    private int age;
    private boolean athlete;
    /**
     * Kept separately from athlete, and setting one does not change the other.
     */
    private int athleteActivityLevel;
    /**
     * Null until setUserGender runs.
     */
    private LSUserGender userGender;
    private int productUserNumber;
    /**
     * A free-form string, null until set.
     */
    private String userId;
    /**
     * An ATEncourageType value or null; this class picks no default.
     */
    private ATEncourageType targetState;
    private int weekTarget;
    /**
     * Stored as given; nothing here adds it to any other count.
     */
    private int previousDeviceSteps;
    private boolean clearData;
    private boolean enableHeartRateDetect;
    /**
     * Both detection times are kept as strings and not parsed here, so their format is unchecked.
     * Both are null until set, and nothing requires the start to come before the end.
     */
    private String disableDetectStartTime;
    private String disableDetectEndTime;

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public boolean isAthlete() {
        return athlete;
    }

    public void setAthlete(boolean athlete) {
        this.athlete = athlete;
    }

    public int getAthleteActivityLevel() {
        return athleteActivityLevel;
    }

    public void setAthleteActivityLevel(int athleteActivityLevel) {
        this.athleteActivityLevel = athleteActivityLevel;
    }

    public LSUserGender getUserGender() {
        return userGender;
    }

    public void setUserGender(LSUserGender userGender) {
        this.userGender = userGender;
    }

    public int getProductUserNumber() {
        return productUserNumber;
    }

    public void setProductUserNumber(int productUserNumber) {
        this.productUserNumber = productUserNumber;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public ATEncourageType getTargetState() {
        return targetState;
    }

    public void setTargetState(ATEncourageType targetState) {
        this.targetState = targetState;
    }

    public int getWeekTarget() {
        return weekTarget;
    }

    public void setWeekTarget(int weekTarget) {
        this.weekTarget = weekTarget;
    }

    public int getPreviousDeviceSteps() {
        return previousDeviceSteps;
    }

    public void setPreviousDeviceSteps(int previousDeviceSteps) {
        this.previousDeviceSteps = previousDeviceSteps;
    }

    /**
     * Returns the primitive directly, so an unset flag reads as false.
     */
    public boolean getClearData() {
        return clearData;
    }

    public void setClearData(boolean clearData) {
        this.clearData = clearData;
    }

    public boolean getEnableHeartRateDetect() {
        return enableHeartRateDetect;
    }

    public void setEnableHeartRateDetect(boolean enableHeartRateDetect) {
        this.enableHeartRateDetect = enableHeartRateDetect;
    }

    public String getDisableDetectStartTime() {
        return disableDetectStartTime;
    }

    public void setDisableDetectStartTime(String disableDetectStartTime) {
        this.disableDetectStartTime = disableDetectStartTime;
    }

    public String getDisableDetectEndTime() {
        return disableDetectEndTime;
    }

    public void setDisableDetectEndTime(String disableDetectEndTime) {
        this.disableDetectEndTime = disableDetectEndTime;
    }

    @Override
    public String toString() {
        return "ATUserInfo{" +
                "weight=" + weight +
                ", height=" + height +
                ", age=" + age +
                ", athlete=" + athlete +
                ", athleteActivityLevel=" + athleteActivityLevel +
                ", userGender=" + userGender +
                ", productUserNumber=" + productUserNumber +
                ", userId=" + userId +
                ", targetState=" + targetState +
                ", weekTarget=" + weekTarget +
                ", previousDeviceSteps=" + previousDeviceSteps +
                ", clearData=" + clearData +
                ", enableHeartRateDetect=" + enableHeartRateDetect +
                ", disableDetectStartTime=" + disableDetectStartTime +
                ", disableDetectEndTime=" + disableDetectEndTime +
                '}';
    }
}
