/*
 * Decodes a big-endian weight record from a scale: a stored-record count, a 32-bit flag word and a
 * weight, followed by optional sections that the flag bits select. The byte constructor parses
 * everything once into fields. The no-argument constructor and the setters let callers build or
 * adjust a record by hand, and they are the only way fatData, hasExtraData and voltageValue get
 * values here. toString prints every field, including the nested fat data when present.
 */
package com.calrovia.plugin.ble.data.scale;

import android.annotation.SuppressLint;

import com.calrovia.plugin.ble.data.IDeviceData;
import com.calrovia.plugin.ble.device.proto.a6.packet.ScalePacket;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class LSScaleWeight extends IDeviceData {
    private int userNumber;
    private double weight;
    private int remainCount;//剩余存储值
    private int timeZone;//时区
    private int heartRate;
    private double babyWeight;//baby体重
    private long utc;
    /**
     * This field hides the inherited measureTime, and the overridden getMeasureTime and
     * setMeasureTime read and write this copy, not the parent's.
     */
    private String measureTime;
    private double impedance;
    private boolean hasExtraData;
    /**
     * Null until setFat is called; toString prints null for it then.
     */
    private LSScaleFat fatData;
    private double voltageValue;//电压
    private boolean isRealtimeData;//是否是实时数据
    private int unit;


    public LSScaleFat getFatData() {
        return fatData;
    }

    public void setFat(LSScaleFat fatData) {
        this.fatData = fatData;
    }

    public boolean isHasExtraData() {
        return hasExtraData;
    }

    public void setHasExtraData(boolean hasExtraData) {
        this.hasExtraData = hasExtraData;
    }

    public int getUserNumber() {
        return userNumber;
    }

    public void setUserNumber(int userNumber) {
        this.userNumber = userNumber;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public int getRemainCount() {
        return remainCount;
    }

    public void setRemainCount(int remainCount) {
        this.remainCount = remainCount;
    }

    public int getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(int timeZone) {
        this.timeZone = timeZone;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public double getBabyWeight() {
        return babyWeight;
    }

    public void setBabyWeight(double babyWeight) {
        this.babyWeight = babyWeight;
    }

    public long getUtc() {
        return utc;
    }

    public void setUtc(long utc) {
        this.utc = utc;
    }

    @Override
    public String getMeasureTime() {
        return measureTime;
    }

    @Override
    public void setMeasureTime(String measureTime) {
        this.measureTime = measureTime;
    }

    public double getImpedance() {
        return impedance;
    }

    public void setImpedance(double impedance) {
        this.impedance = impedance;
    }

    public double getVoltageValue() {
        return voltageValue;
    }

    public void setVoltageValue(double voltageValue) {
        this.voltageValue = voltageValue;
    }

    public boolean isRealtimeData() {
        return isRealtimeData;
    }

    public void setRealtimeData(boolean realtimeData) {
        isRealtimeData = realtimeData;
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    @Override
    public String toString() {
        return "ScaleWeight{" +
                ", userNumber=" + userNumber +
                ", weight=" + weight +
                ", remainCount=" + remainCount +
                ", timeZone=" + timeZone +
                ", heartRate=" + heartRate +
                ", babyWeight=" + babyWeight +
                ", utc=" + utc +
                ", measureTime='" + measureTime + '\'' +
                ", impedance=" + impedance +
                ", voltageValue=" + voltageValue +
                ", isRealtimeData=" + isRealtimeData +
                ", unit=" + unit +
                ", fat=" + (fatData!=null?fatData.toString():"null") +
                '}';
    }

    /**
     * Leaves every field at its default, for records built with the setters.
     */
    public LSScaleWeight() {
    }

    @SuppressLint("DefaultLocale")
    public LSScaleWeight(byte[] data) {
        // There is no null or length check: the fixed part needs 2 + 4 + 2 = 8 bytes and each
        // flagged section adds more, so a short array throws BufferUnderflowException and null
        // input fails in ByteBuffer.wrap.
        srcData = data;

        ByteBuffer byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        remainCount = ScalePacket.toUnsigned(byteBuffer.getShort());
        int flag = byteBuffer.getInt();
        // Example: flag 0x0000800D gives unit 1 from the low two bits, user number and utc present
        // from bits 2 and 3, and realtime data from bit 15. Bits 6 to 13 are not examined.
        unit = flag & 0x03;
        boolean hasUserCount = ((flag >> 2) & 0x01) == 1;
        boolean hasUtc = ((flag >> 3) & 0x01) == 1;
        // This local boolean shadows the timeZone field, which is why the assignment below uses
        // this.timeZone.
        boolean timeZone = ((flag >> 4) & 0x01) == 1;

        boolean hasTime = ((flag >> 5) & 0x01) == 1;
        boolean hasResistance = ((flag >> 14) & 0x01) == 1;
        isRealtimeData = ((flag >> 15) & 0x01) == 1;
        boolean hasHeartRate = ((flag >> 16) & 0x01) == 1;
        boolean hasBabyWeight = ((flag >> 17) & 0x01) == 1;

        // A raw value of 6500 becomes 65.0 after the 0.01 scale, then is rounded to two decimals.
        weight = ScalePacket.toUnsigned(byteBuffer.getShort()) * 0.01;
        weight = ByteUtils.roundToScale(2,weight);
        if (hasUserCount) {
            userNumber = ScalePacket.toUnsigned(byteBuffer.get());
        }

        if (hasUtc) {
            utc = byteBuffer.getInt();
        }
        if (timeZone) {
            this.timeZone = ScalePacket.toUnsigned(byteBuffer.get());
        }
        // The year is sent as an offset from 2000 in two bytes; the explicit date fields take
        // priority over utc for measureTime.
        if (hasTime) {
            int year = 2000 + ScalePacket.toUnsigned(byteBuffer.getShort());
            int month = ScalePacket.toUnsigned(byteBuffer.get());
            int day = ScalePacket.toUnsigned(byteBuffer.get());
            int hour = ScalePacket.toUnsigned(byteBuffer.get());
            int min = ScalePacket.toUnsigned(byteBuffer.get());
            int sec = ScalePacket.toUnsigned(byteBuffer.get());
            measureTime = String.format("%02d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, min, sec);
        } else {
            //use utc
            measureTime = formatUtcTime(utc);
        }
        // The remaining reads follow the flag order; moving one would shift the offset of every
        // section after it.
        if (hasResistance) {
            // Stored as read, with no scale factor, unlike the weights.
            impedance = ScalePacket.toUnsigned(byteBuffer.getShort());
        }
        if (hasHeartRate) {
            heartRate = ScalePacket.toUnsigned(byteBuffer.get());
        }
        if (hasBabyWeight) {
            // Baby weight uses the same 0.01 scale and two-decimal rounding as weight.
            babyWeight = ScalePacket.toUnsigned(byteBuffer.getShort()) * 0.01;
            babyWeight = ByteUtils.roundToScale(2,babyWeight);
        }
    }

}
