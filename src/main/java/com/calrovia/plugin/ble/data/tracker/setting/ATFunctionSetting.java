/*
 * Builds the command that switches one device feature on or off, with two encodings chosen by
 * isNewTracker. Newer trackers get a length-prefixed config entry wrapped in an ATCavoSetting,
 * whose message key is kept for getMsgKey. Older trackers get a fixed 10-byte frame holding the
 * feature code and a flag bit. On newer trackers getMsgKey gives the wrapper's key only after
 * encodeCmdBytes has run.
 */
package com.calrovia.plugin.ble.data.tracker.setting;

import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;
import com.calrovia.plugin.ble.data.tracker.m6.ATCavoConfigCmd;
import com.calrovia.plugin.ble.data.tracker.m6.ATCavoControlCmd;
import com.calrovia.plugin.ble.data.tracker.m6.ATCavoSetting;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class ATFunctionSetting extends LSDeviceSyncSetting {

    private ATFunctionType type;
    private boolean enable;

    public ATFunctionType getType() {
        return type;
    }

    public void setType(ATFunctionType type) {
        this.type = type;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    private ATFunctionSetting() {

    }

    public ATFunctionSetting(boolean enable, ATFunctionType type) {
        this.type = type;
        this.enable = enable;
    }

    @Override
    public byte[] encodeCmdBytes() {
        if (isNewTracker()) {
            if (ATFunctionType.ScreenPowerOn == type) {
                // The payload is the config command, a big-endian length of 1, then the enable
                // byte, four bytes in all. Other feature types are not encoded on this path and
                // return null.
                ByteBuffer buffer = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
                buffer.put((byte) ATCavoConfigCmd.SetScreenPowerOn.getValue());
                buffer.putShort((short) 1);
                buffer.put((byte) (enable ? 1 : 0));

                byte[] b = Arrays.copyOf(buffer.array(), buffer.position());
                ATCavoSetting cavoSetting = new ATCavoSetting(ATCavoControlCmd.Setting.getValue(), b);
                // The wrapper gets this setting's MAC, and its message key is copied into msgKey,
                // which getMsgKey returns for newer trackers.
                cavoSetting.setDeviceMac(this.getDeviceMac());
                this.msgKey = cavoSetting.getMsgKey();
                return cavoSetting.encodeCmdBytes();
            }
            return null;
        } else {
            // The older frame is a command byte, a two-byte big-endian feature code, then seven
            // extra bytes: 1 + 2 + 7 = 10.
            byte[] dataBytes = new byte[10];
            int beginIndex = 0;

            dataBytes[beginIndex] = (byte) getCmd();
            beginIndex += 1;

            byte[] codeBytes = ByteUtils.shortToBytesBigEndian((short) getType().command);
            System.arraycopy(codeBytes, 0, dataBytes, beginIndex, codeBytes.length);
            beginIndex += codeBytes.length;

            byte[] extraBytes = new byte[7];
            // Only the last extra byte holds a flag, with one bit per feature: heartbeat 1, screen
            // 2, manual exercise 4, low battery 8, scroll 16. For example, enabling ScreenPowerOn
            // puts 0x02 in dataBytes[9].
            if (getType() == ATFunctionType.ScreenPowerOn) {
                extraBytes[6] |= isEnable() ? 2 : 0;
            }

            //Manual exercise mode
            if (getType() == ATFunctionType.ManualExerciseMode) {
                extraBytes[6] |= isEnable() ? 4 : 0;
            }

            if (getType() == ATFunctionType.LowBatteryReminder) {
                extraBytes[6] |= isEnable() ? 8 : 0;
            }

            if (getType() == ATFunctionType.HeartbeatDataCollect) {
                extraBytes[6] |= isEnable() ? 1 : 0;
            }


            if (getType() == ATFunctionType.ScrollDisplay) {
                extraBytes[6] |= isEnable() ? 16 : 0;
            }

            System.arraycopy(extraBytes, 0, dataBytes, beginIndex, extraBytes.length);
            return dataBytes;
        }
    }

    @Override
    public int getCmd() {
        cmd = 0xAD;
        return cmd;
    }

    @Override
    public String getMsgKey() {
        if (isNewTracker()) {
            return this.msgKey;
        }
        return super.getMsgKey();
    }
}
