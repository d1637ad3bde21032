/*
 * Builds a read request for a glucose meter from a BGQueryCmd, which is HistoricalData when the
 * object is built without arguments.
 */
package com.calrovia.plugin.ble.data.bgm;

import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;
import com.calrovia.plugin.ble.utils.ByteUtils;

/**
 * 查询数据列表
 */
public class BGQuerySetting extends LSDeviceSyncSetting {
    private BGQueryCmd queryCmd;

    public BGQueryCmd getQueryCmd() {
        return queryCmd;
    }

    public void setQueryCmd(BGQueryCmd queryCmd) {
        this.queryCmd = queryCmd;
    }

    public BGQuerySetting() {
        super();
        queryCmd = BGQueryCmd.HistoricalData;
    }

    public BGQuerySetting(BGQueryCmd queryCmd) {
        super();
        this.queryCmd = queryCmd;
    }

    /**
     * Returns a fixed, prebuilt frame for each command rather than assembling one; a null command,
     * or any constant without a branch here, yields null, so a new BGQueryCmd needs its own frame
     * added here.
     */
    @Override
    public byte[] encodeCmdBytes() {
        if(queryCmd == null){
            return null;
        }

        if(queryCmd == BGQueryCmd.SN){
            return ByteUtils.hexToBytes("7B0110012077550000010B0B047D");
        }else if(queryCmd == BGQueryCmd.Unit){
            return ByteUtils.hexToBytes("7B01100120AA55000002010D087D");
        }else if(queryCmd == BGQueryCmd.Version){
            return ByteUtils.hexToBytes("7B0110012066550000010E08087D");
        }else if(queryCmd == BGQueryCmd.HistoricalData){
            return ByteUtils.hexToBytes("7B01100120DD550000030A060C7D");
        }
        return null;
    }

    /**
     * Writes the inherited cmd field as a side effect, setting it to the command's value or to 0
     * when no command is set.
     */
    @Override
    public int getCmd() {
        if(queryCmd != null){
            this.cmd = queryCmd.getValue();
        }
        else{
            this.cmd = 0;
        }
        return this.cmd;
    }
}
