/*
 * Decodes a fixed 28-byte big-endian result record into blood-pressure and calibration fields.
 * parse reads every field in one fixed order with no optional parts. Each offset therefore depends
 * on all the reads before it, and adding or resizing a field shifts everything after it.
 * TestPacket builds this class for Report packets, and the utc value is also formatted into the
 * inherited measureTime.
 */
package com.calrovia.plugin.ble.data.test;

import com.calrovia.plugin.ble.data.tracker.ATDeviceData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TestResults extends ATDeviceData {
    /**
     * 收缩压
     */
    private int systolic;
    /**
     * 舒张压
     */
    private int diastolic;
    /**
     * 平均脉压
     */
    private int avgPulsePressure;
    /**
     * 脉率
     */
    private int pulseRate;
    /**
     * 测试结果
     */
    private int errorCode;
    /**
     * 握手次数
     */
    private int handShakes;
    /**
     * 预测压力
     */
    private int predictPressure;

    /**
     * 当前压力
     */
    private int currentPressure;

    /**
     * 用户编号
     */
    private int userNumber;
    /**
     * 工作模式
     */
    private int mode;
    /**
     * AD值
     */
    private int ad;
    /**
     * 标定AD值
     */
    private int calibrationAd;
    /**
     * 标定压力
     */
    private int calibration;
    /**
     * 标定标记 true:完成 false:未完成
     */
    private boolean isCalibration;
    /**
     * utc时间
     */
    private long utc;
    /**
     * 耗时
     */
    private int consumedTime;

    public int getConsumedTime() {
        return consumedTime;
    }

    public void setConsumedTime(int consumedTime) {
        this.consumedTime = consumedTime;
    }

    public int getAvgPulsePressure() {
        return avgPulsePressure;
    }

    public void setAvgPulsePressure(int avgPulsePressure) {
        this.avgPulsePressure = avgPulsePressure;
    }

    public int getSystolic() {
        return systolic;
    }

    public void setSystolic(int systolic) {
        this.systolic = systolic;
    }

    public int getDiastolic() {
        return diastolic;
    }

    public void setDiastolic(int diastolic) {
        this.diastolic = diastolic;
    }

    public int getPulseRate() {
        return pulseRate;
    }

    public void setPulseRate(int pulseRate) {
        this.pulseRate = pulseRate;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getHandShakes() {
        return handShakes;
    }

    public void setHandShakes(int handShakes) {
        this.handShakes = handShakes;
    }

    public int getPredictPressure() {
        return predictPressure;
    }

    public void setPredictPressure(int predictPressure) {
        this.predictPressure = predictPressure;
    }

    public int getCurrentPressure() {
        return currentPressure;
    }

    public void setCurrentPressure(int currentPressure) {
        this.currentPressure = currentPressure;
    }

    public int getUserNumber() {
        return userNumber;
    }

    public void setUserNumber(int userNumber) {
        this.userNumber = userNumber;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getAd() {
        return ad;
    }

    public void setAd(int ad) {
        this.ad = ad;
    }

    public int getCalibrationAd() {
        return calibrationAd;
    }

    public void setCalibrationAd(int calibrationAd) {
        this.calibrationAd = calibrationAd;
    }

    public int getCalibration() {
        return calibration;
    }

    public void setCalibration(int calibration) {
        this.calibration = calibration;
    }

    public boolean isCalibration() {
        return isCalibration;
    }

    /**
     * Overloads setCalibration(int). A boolean argument sets the calibrated flag and an int sets
     * the calibration pressure, so the argument type alone decides which field changes.
     */
    public void setCalibration(boolean calibration) {
        isCalibration = calibration;
    }

    public long getUtc() {
        return utc;
    }

    public void setUtc(long utc) {
        this.utc = utc;
    }

    @Override
    public String toString() {
        return "TestResults{" +
                ", systolic=" + systolic +
                ", diastolic=" + diastolic +
                ", avgPulsePressure=" + avgPulsePressure +
                ", pulseRate=" + pulseRate +
                ", errorCode=" + errorCode +
                ", handShakes=" + handShakes +
                ", predictPressure=" + predictPressure +
                ", currentPressure=" + currentPressure +
                ", userNumber=" + userNumber +
                ", mode=" + mode +
                ", ad=" + ad +
                ", calibrationAd=" + calibrationAd +
                ", calibration=" + calibration +
                ", isCalibration=" + isCalibration +
                ", utc=" + utc +
                ", measureTime=" + measureTime +
                '}';
    }

    public TestResults(byte[] data) {
        super(data);
    }

    @Override
    public void parse(byte[] input) {
        // Null or empty input leaves all fields at their defaults. Any other input shorter than 28
        // bytes makes a read throw BufferUnderflowException partway, after the earlier fields are
        // already set.
        if (input == null || input.length == 0) {
            return;
        }
        ByteBuffer buffer = ByteBuffer.wrap(input).order(ByteOrder.BIG_ENDIAN);

        // Offsets: three unsigned 16-bit pressures fill bytes 0 to 5, then pulse rate, error code
        // and handshake count take single bytes 6 to 8.
        systolic = toUnsignedInt(buffer.getShort());
        diastolic = toUnsignedInt(buffer.getShort());
        avgPulsePressure = toUnsignedInt(buffer.getShort());
        pulseRate = toUnsignedInt(buffer.get());
        errorCode = toUnsignedInt(buffer.get());
        handShakes = toUnsignedInt(buffer.get());
        // Predicted and current pressure occupy bytes 9 to 12, and user number and mode take bytes
        // 13 and 14.
        predictPressure = toUnsignedInt(buffer.getShort());
        currentPressure = toUnsignedInt(buffer.getShort());
        userNumber = toUnsignedInt(buffer.get());
        mode = toUnsignedInt(buffer.get());
        // AD, calibration AD and calibration pressure fill bytes 15 to 20 as unsigned 16-bit
        // values in the range 0 to 65535.
        ad = toUnsignedInt(buffer.getShort());
        calibrationAd = toUnsignedInt(buffer.getShort());
        calibration = toUnsignedInt(buffer.getShort());
        int cal = toUnsignedInt(buffer.get());
        // Only the exact value 0x01 counts as calibrated; 0x00, 0x02 or any other byte gives
        // false.
        isCalibration = cal == 0x01;
        // Bytes 22 to 25 are read as a signed int and widened to long. A set high bit therefore
        // gives a negative utc rather than a value above 2^31, and formatUtcTime receives that
        // same value.
        utc = buffer.getInt();
        measureTime = formatUtcTime(utc);
        // The last two bytes, 26 and 27, hold the consumed time as an unsigned 16-bit value.
        consumedTime = toUnsignedInt(buffer.getShort());
    }
}
