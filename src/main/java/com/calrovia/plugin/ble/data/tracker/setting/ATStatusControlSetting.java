/*
 * Builds the status-control command (0xA9), whose state field picks a device action, and encodes
 * it differently for each device family. On new trackers, reset and unbind go out as a Cavo unbind
 * setting, and the position-start state is sent as a lone alert byte. Other devices get a six-byte
 * frame of command, flag and state. encodeCmdBytes stores the message key that getMsgKey later
 * returns for new trackers, so encoding has to run first.
 */
package com.calrovia.plugin.ble.data.tracker.setting;

import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;
import com.calrovia.plugin.ble.data.tracker.m6.ATCavoBind;
import com.calrovia.plugin.ble.data.tracker.m6.ATCavoBindCmd;
import com.calrovia.plugin.ble.data.tracker.m6.ATCavoControlCmd;
import com.calrovia.plugin.ble.data.tracker.m6.ATCavoSetting;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class ATStatusControlSetting extends LSDeviceSyncSetting {
    /**
     * flag is only ever set to 0, by the constructor, and is written as the four big-endian bytes
     * after the command byte.
     */
    private int flag, state;
    private String factoryMode;
    /**
     * Message key reported for the position-start alert on new trackers.
     */
    private final static  String ALERT_LEVEL_MAX="High Alert";

    public String getFactoryMode() {
        return factoryMode;
    }

    public void setFactoryMode(String factoryMode) {
        this.factoryMode = factoryMode;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
    public ATStatusControlSetting(int state){
        // flag：默认置为 0
        this.state = state;
        this.flag = 0;
    }

    @Override
    public String toString() {
        return "ATStatusControlSetting{" +
                ", flag=" + flag +
                ", state=" + state +
                ", factoryMode='" + factoryMode + '\'' +
                '}';
    }

    @Override
    public byte[] encodeCmdBytes() {
        try{
            byte[] bytes = null;
            if(isNewTracker()){
                if(isDeviceReset()) { //解绑，用Cavo的指令
                    ATCavoBind bindItem = new ATCavoBind(ATCavoBindCmd.Unbind,null);
                    ATCavoSetting setting = new ATCavoSetting(ATCavoControlCmd.Bind,bindItem);
                    //必须提前设置
                    setting.setDeviceMac(this.getDeviceMac());
                    // The key is taken from the Cavo setting, so getMsgKey reports the key of the
                    // unbind command that is actually sent.
                    msgKey =  setting.getMsgKey();
                    return  setting.encodeCmdBytes();
                }else if(ATControlState.StartDevicePosition.getState()==state){
                    // The single byte 2 is the shape isAlertSetting recognises. Any other state on
                    // a new tracker leaves bytes null, so null is returned.
                    msgKey = ALERT_LEVEL_MAX;
                    return new byte[]{2};
                }
            }
            else if(isNewBand8()&&ATControlState.Unbind.getState()==state){
                // On Band8 devices an unbind is sent as a reset, so the frame carries the Reset
                // state instead of Unbind.
                ByteBuffer buffer = ByteBuffer.allocate(6).order(ByteOrder.BIG_ENDIAN);
                buffer.put((byte)getCmd());
                buffer.putInt(flag);
                buffer.put((byte) ATControlState.Reset.getState());
                bytes = Arrays.copyOf(buffer.array(), buffer.position());
            }
            else {
                // Six bytes of command, four-byte flag and state. With flag 0 and state 1 this
                // gives A9 00 00 00 00 01. The position is 6, so the copy keeps the whole buffer.
                ByteBuffer buffer = ByteBuffer.allocate(6).order(ByteOrder.BIG_ENDIAN);
                buffer.put((byte)getCmd());
                buffer.putInt(flag);
                buffer.put((byte) state);
                bytes = Arrays.copyOf(buffer.array(), buffer.position());
            }
            return bytes;
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
    @Override
    public String getMsgKey() {
        // For new trackers this is whatever the last encodeCmdBytes call stored.
        if(isNewTracker()) {
            return msgKey;
        }
        return super.getMsgKey();
    }
    @Override
    public int getCmd() {
        // Writes 0xA9 into the inherited cmd field on every call, before returning it.
        cmd = 0xA9;
        return cmd;
    }
    private boolean isDeviceReset(){
        return ATControlState.Reset.getState()==state
                ||ATControlState.Unbind.getState()==state;
    }
    /**
     * True only for a one-byte payload whose value is 2, the frame sent for the new-tracker
     * position alert.
     */
    public static boolean isAlertSetting(byte[] data){
        if(data == null || data.length==0)
            return false;
        if(data.length!=1)
            return false;
        return ByteUtils.toUnsignedInt(data[0]) == 2;
    }
}
