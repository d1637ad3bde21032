/*
 * Holds body-composition values for one measurement as plain fields with getters and setters;
 * nothing here computes or checks them, so values are stored exactly as given. LSScaleWeight keeps
 * one through setFat and getFatData and prints it inside its own toString, but its byte
 * constructor never fills it, so it stays null until setFat is called.
 */
package com.calrovia.plugin.ble.data.scale;

public class LSScaleFat {
    private float basalMetabolism;//基础代谢
    private float bodyFatRatio;//体脂
    private float bodyWaterRatio;//水份
    private float visceralFatLevel;//内脏脂肪
    private float muscleMassRatio;//肌肉量
    private float boneDensity;//骨量
    /**
     * battery is the only integer field; every other measure is a float.
     */
    private int battery;// 电量
    /**
     * bmi is not derived from other fields here; it holds whatever setBmi last stored, or 0.
     */
    private float bmi;
    public float getBmi() {
        return bmi;
    }

    public void setBmi(float bmi) {
        this.bmi = bmi;
    }
    public float getBasalMetabolism() {
        return basalMetabolism;
    }

    public void setBasalMetabolism(float basalMetabolism) {
        this.basalMetabolism = basalMetabolism;
    }

    public float getBodyFatRatio() {
        return bodyFatRatio;
    }

    public void setBodyFatRatio(float bodyFatRatio) {
        this.bodyFatRatio = bodyFatRatio;
    }

    public float getBodyWaterRatio() {
        return bodyWaterRatio;
    }

    public void setBodyWaterRatio(float bodyWaterRatio) {
        this.bodyWaterRatio = bodyWaterRatio;
    }

    public float getVisceralFatLevel() {
        return visceralFatLevel;
    }

    public void setVisceralFatLevel(float visceralFatLevel) {
        this.visceralFatLevel = visceralFatLevel;
    }

    public float getMuscleMassRatio() {
        return muscleMassRatio;
    }

    public void setMuscleMassRatio(float muscleMassRatio) {
        this.muscleMassRatio = muscleMassRatio;
    }

    public float getBoneDensity() {
        return boneDensity;
    }

    public void setBoneDensity(float boneDensity) {
        this.boneDensity = boneDensity;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    /**
     * Prints all eight fields in declaration order, with bmi last.
     */
    @Override
    public String toString() {
        return "LSScaleFat{" +
                ", basalMetabolism=" + basalMetabolism +
                ", bodyFatRatio=" + bodyFatRatio +
                ", bodyWaterRatio=" + bodyWaterRatio +
                ", visceralFatLevel=" + visceralFatLevel +
                ", muscleMassRatio=" + muscleMassRatio +
                ", boneDensity=" + boneDensity +
                ", battery=" + battery +
                ", bmi=" + bmi +
                '}';
    }
}
