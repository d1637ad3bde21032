/*
 * Builds the outgoing command for a scale setting from a HWScaleCmd, optionally with a display
 * mode or a prebuilt byte array. encodeCmdBytes picks the payload, and getCmd re-reads the code
 * from scaleCmd each time, so a later setScaleCmd changes both the code and the chosen payload.
 */
package com.calrovia.plugin.ble.data.scale;

import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;

public class HWScaleSetting extends LSDeviceSyncSetting {

    private HWScaleCmd scaleCmd;
    private byte[] cmdBytes;

    private boolean isEncrypt;
    private HWScaleDisplay display;

    public HWScaleDisplay getDisplay() {
        return display;
    }

    public void setDisplay(HWScaleDisplay display) {
        this.display = display;
    }

    public boolean isEncrypt() {
        return isEncrypt;
    }

    public void setEncrypt(boolean encrypt) {
        isEncrypt = encrypt;
    }

    public byte[] getCmdBytes() {
        return cmdBytes;
    }

    public void setCmdBytes(byte[] cmdBytes) {
        this.cmdBytes = cmdBytes;
    }


    public HWScaleCmd getScaleCmd() {
        return scaleCmd;
    }

    public void setScaleCmd(HWScaleCmd scaleCmd) {
        this.scaleCmd = scaleCmd;
    }

    /**
     * scaleCmd must be non-null, because its code is read here and again in every getCmd call.
     */
    public HWScaleSetting(HWScaleCmd scaleCmd) {
        this.cmd = scaleCmd.getCmd();
        this.scaleCmd = scaleCmd;
        this.isEncrypt = false;

    }

    @Override
    public byte[] encodeCmdBytes() {
        // Preset bytes win over every command-specific branch; an empty array counts as unset.
        if (getCmdBytes() != null && getCmdBytes().length > 0) {
            return cmdBytes;
        }
        if (scaleCmd == HWScaleCmd.UserMode) {
            return new byte[]{(byte)getCmd(),0x01};
        }
        if (scaleCmd == HWScaleCmd.TestMode) {
            return new byte[]{(byte)getCmd(),0x00};
        }
        if (scaleCmd == HWScaleCmd.DisplayTesting) {
            // With no display set, the second byte is the value of HWScaleDisplay.Normal.
            int value =  HWScaleDisplay.Normal.getValue();
            if (display!=null) {
                value = display.getValue();
            }
            return new byte[]{(byte)getCmd(),(byte)value};
        }
        // Any other command is sent as its single code byte.
        return new byte[]{(byte) getCmd()};
    }

    @Override
    public int getCmd() {
        //returns the command code of the device setting
        cmd = scaleCmd.getCmd();
        return cmd;
    }

}
