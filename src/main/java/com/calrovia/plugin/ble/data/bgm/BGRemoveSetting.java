/*
 * Requests deletion of stored readings on a glucose meter, choosing between two fixed frames by
 * the removeAll flag.
 */
package com.calrovia.plugin.ble.data.bgm;

import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;
import com.calrovia.plugin.ble.utils.ByteUtils;

/**
 * 移除数据
 */
public class BGRemoveSetting extends LSDeviceSyncSetting {
    /**
     * 移除所有数据
     */
    private boolean removeAll = false;

    public boolean isRemoveAll() {
        return removeAll;
    }

    public void setRemoveAll(boolean removeAll) {
        this.removeAll = removeAll;
    }

    public BGRemoveSetting() {
        super();
    }

    /**
     * Both branches return a prebuilt frame, so the result is never null.
     */
    @Override
    public byte[] encodeCmdBytes() {
        if(removeAll){
            return ByteUtils.hexToBytes("7B0110012055660001110C020D047D");
        }
        else{
            return ByteUtils.hexToBytes("7B01100120566600011108060D047D");
        }
    }

    /**
     * Also stores the code in the inherited cmd field, 0x55 when removeAll is set and 0x56
     * otherwise.
     */
    @Override
    public int getCmd() {
        if(removeAll){
            cmd = 0x55;
        }
        else{
            cmd = 0x56;
        }
        return cmd;
    }
}
