/*
 * Decodes a glucose meter status packet: the first byte picks a BGStatus, and the rest becomes a
 * BGErrorCode for Alarm or a real-time BloodGlucose for Result, while other statuses leave both
 * fields null.
 */
package com.calrovia.plugin.ble.data.bgm;

import com.calrovia.plugin.ble.data.IDeviceData;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 血糖仪状态
 */
public class BGStatusInfo extends IDeviceData {

    // 测试状态
    private BGStatus status;
    //错误码
    private BGErrorCode errorCode;
    // 血糖
    private BloodGlucose glucose;

    public BloodGlucose getGlucose() {
        return glucose;
    }

    public void setGlucose(BloodGlucose glucose) {
        this.glucose = glucose;
    }

    public BGErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(BGErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public BGStatus getStatus() {
        return status;
    }

    public void setStatus(BGStatus status) {
        this.status = status;
    }


    @Override
    public String toString() {
        return "BGStatusInfo{" +
                ", status=" + status +
                ", errorCode=" + errorCode +
                ", glucose=" + glucose +
                '}';
    }

    /**
     * A null array leaves every field null, and an unknown status byte becomes InsertStrip through
     * BGStatus.getStatus.
     */
    public BGStatusInfo(byte[] srcData, String unit) {
        this.srcData = srcData;
        if(srcData != null){
            ByteBuffer buffer = ByteBuffer.wrap(srcData).order(ByteOrder.BIG_ENDIAN);
            // 第一个字节为状态码(status)，之后为错误码(errorCode)或血糖数据
            status = BGStatus.getStatus(ByteUtils.toUnsignedInt(buffer.get()));
            if(status == BGStatus.Alarm && srcData.length >= 2){
                // The absolute get(1) reads the second byte without moving the position, which is
                // already 1 after the status read.
                errorCode = BGErrorCode.getErrorCode((ByteUtils.toUnsignedInt(buffer.get(1))));
            }
            else if(status == BGStatus.Result && srcData.length >= 5){
                // Copies the bytes after the status byte; the length check of 5 leaves at least 4,
                // which BloodGlucose needs to take its real-time path.
                byte[] ary = new byte[srcData.length - 1];
                buffer.get(ary, 0, ary.length);
                glucose = new BloodGlucose(ary, unit, true);
            }
        }
    }
}
