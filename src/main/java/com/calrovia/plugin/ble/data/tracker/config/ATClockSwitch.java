/*
 * Holds an alarm index and an on/off flag decoded from a two-byte payload, index first.
 * encodeCmdBytes returns null and countOfItem returns 0, so nothing here builds a command.
 */
package com.calrovia.plugin.ble.data.tracker.config;

import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * PH2内单独配置闹钟开关
 */
public class ATClockSwitch extends ATConfigItem  {
    private int index; // 闹钟 Id
    private boolean enable;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    @Override
    public byte[] encodeCmdBytes() {
        return null;
    }

    @Override
    public int getCmd() {
        return 0;
    }

    @Override
    public int countOfItem() {
        return 0;
    }

    public ATClockSwitch(byte[] payload) {
        this.type = 26382;

        // A null or too-short payload throws inside the try; the exception is printed, fields not
        // yet read stay 0 or false, and type is already set.
        try{
            ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN);
            index = ByteUtils.toUnsignedInt(buffer.get());
            // Only a byte equal to exactly 1 means enabled; 0 or 2 both give false.
            enable = ByteUtils.toUnsignedInt(buffer.get()) == 1;
        }catch (Exception exp){
            exp.printStackTrace();
        }
    }

    public ATClockSwitch(boolean enable){
        this.enable = enable;
        this.type = 26382;
    }

    @Override
    public String toString() {
        return "ATClockSwitch{" +
                ", index=" + index +
                ", enable=" + enable +
                '}';
    }
}
